/*
 * Exposes three GET endpoints under /online/api that pass low-code app authorization and menu
 * lookups straight to the injected ILowAppBaseApi bean and return its result unchanged. Every
 * query parameter is bound as required, so Spring rejects a request missing any of them before the
 * delegate is called.
 */
package org.jeecg.modules.online.low.api;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 应用接口
 */
@RestController("lowAppBaseApiController")
@RequestMapping("/online/api")
public class LowAppApiController {

    /**
     * Field-injected delegate that does all the work; the controller adds no checks or conversion
     * of its own.
     */
    @Autowired
    ILowAppBaseApi LowAppBaseApi;

    @GetMapping("/getLowAppReadAuth")
    LowAppFormAuthRecordModel queryReadAuth(@RequestParam("userId") String userId, @RequestParam("appId") String appId, @RequestParam("designFormCode") String designFormCode, @RequestParam("authType") String authType){
        // Read authorization for one user on one form of one app, narrowed by the given authType.
        return LowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
    }

    @GetMapping("/getLowAppFormFieldAllAuth")
    List<JSONObject> queryFormFieldAuth(@RequestParam("userId") String userId, @RequestParam("appId") String appId, @RequestParam("designFormCode") String designFormCode){
        // Field-level authorization entries for the user on that form, returned as JSON objects.
        return LowAppBaseApi.getLowAppFormFieldAllAuth(userId, appId, designFormCode);
    }

    @GetMapping("/getLowAppMenuByDesformIdOrCode")
    JSONObject queryMenuByDesform(@RequestParam("lowAppId") String lowAppId, @RequestParam("desformId") String desformId, @RequestParam("desformCode") String desformCode){
        // Menu lookup by form id or code; all three parameters must still be present in the
        // request.
        return LowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, desformId, desformCode);
    }

}
