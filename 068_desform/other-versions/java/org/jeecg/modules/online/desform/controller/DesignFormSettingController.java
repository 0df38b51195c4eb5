/*
 * Serves form-designer settings over HTTP. One GET returns the settings list for a form code, and
 * two POSTs persist either a single setting or a list of them. Every endpoint passes its input
 * straight to the injected settings service and wraps the service's return value in a success
 * Result.
 */
package org.jeecg.modules.online.desform.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequestMapping("/desform/setting")
@RestController("designFormSettingController")
public class DesignFormSettingController {
    @Autowired
    IDesignFormSettingService settingService;

    @GetMapping("/getAllSetting")
    public Result<List<DesformSetting>>
        listSettings(@RequestParam(name = "desformCode") String desformCode) {
        // desformCode is mandatory, and the list from listWithDefault is passed through unchanged.
        return Result.OK(settingService.listWithDefault(desformCode));
    }

    @PostMapping("/save")
    public Result<DesformSetting> saveSetting(@RequestBody DesformSetting settingData) {
        return Result.OK(settingService.saveOrUpdate(settingData));
    }

    @PostMapping("/saveBatch")
    public Result<List<DesformSetting>> saveSettings(@RequestBody List<DesformSetting> settingList) {
        // The whole JSON array is bound in one go, and the client receives the list the service
        // returns, not the request list.
        return Result.OK(settingService.saveBatch(settingList));
    }

}
