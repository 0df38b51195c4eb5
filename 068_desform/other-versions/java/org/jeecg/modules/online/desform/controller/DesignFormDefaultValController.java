/*
 * Exposes one read-only HTTP GET endpoint that looks up the stored default value for a single
 * widget of a designed form. It hands the lookup to the injected service and wraps whatever comes
 * back, including null, in a success Result.
 */
package org.jeecg.modules.online.desform.controller;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.mongo.model.DesignFormRefTableDefVal;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormRefTableDefValService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RequestMapping("/desform/defaultVal")
@RestController("designFormRefTableDefValController")
public class DesignFormDefaultValController {

    @Autowired
    IDesignFormRefTableDefValService defaultValService;

    @GetMapping("/query")
    public Result<DesignFormRefTableDefVal> queryDefaultVal(
        @RequestParam(name = "desformCode") String desformCode,
        @RequestParam(name = "widgetKey") String widgetKey) {
        // Both request parameters are required, so Spring rejects a request missing either one
        // before the service is called.
        return Result.OK(defaultValService.getOne(desformCode, widgetKey));
    }
}
