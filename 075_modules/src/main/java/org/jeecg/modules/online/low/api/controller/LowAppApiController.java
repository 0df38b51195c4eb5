/*
 * Exposes three GET endpoints under /online/api that hand their query parameters unchanged to the
 * injected ILowAppBaseApi and return its result as the response body.
 */
package org.jeecg.modules.online.low.api.controller;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("lowAppBaseApiController")
@RequestMapping("/online/api")
public class LowAppApiController {

    /**
     * Injected by type; every endpoint in this class delegates to this one service with no further
     * logic.
     */
    @Autowired
    ILowAppBaseApi LowAppBaseApi;


    /**
     * 获取应用与表单之间权限关联关系
     */
    @GetMapping("/getLowAppReadAuth")
    LowAppFormAuthRecordModel getLowAppReadAuth(@RequestParam("userId")String userId, @RequestParam("appId")String appId, @RequestParam("designFormCode")String designFormCode, @RequestParam("authType")String authType) {
        // Each @RequestParam here is required by default, so a request missing any of the four is
        // rejected by Spring before the service is called.
        return LowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
    }

    /**
     * 获取表单权限
     */
    @GetMapping("/getLowAppFormFieldAllAuth")
    List<JSONObject> getLowAppFormFieldAllAuth(@RequestParam("userId") String userId, @RequestParam("appId") String appId, @RequestParam("designFormCode") String designFormCode){
        // The service's list is returned unchanged; nothing is filtered or mapped here.
        return LowAppBaseApi.getLowAppFormFieldAllAuth(userId, appId, designFormCode);
    }

    /**
     * 根据表单id或code获取应用菜单信息
     * @param lowAppId 应用id
     * @param desformId 表单id
     * @param desformCode 表单code
     * @return 菜单信息
     */
    @GetMapping("/getLowAppMenuByDesformIdOrCode")
    JSONObject getLowAppMenuByDesformIdOrCode(@RequestParam("lowAppId") String lowAppId,
                                              @RequestParam("desformId") String desformId,
                                              @RequestParam("desformCode") String desformCode) {
        // All three parameters are required, even though the menu is looked up by form id or code,
        // so callers must send each of them.
        return LowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, desformId, desformCode);
    }
}
