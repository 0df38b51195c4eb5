/*
 * Exposes the form-data service as internal HTTP endpoints under /desform/inner/api, and is
 * registered only when the class org.jeecg.config.JeecgCloudBaseConfig is on the classpath. Each
 * handler binds query, path or body values and passes them unchanged to one method of the injected
 * DesformBaseApiImpl. It returns that method's result as the response body, with no Result wrapper
 * and no extra checks. The controller holds no state beyond that delegate, so all validation and
 * behaviour live in the implementation.
 */
package org.jeecg.modules.online.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.modules.online.desform.service.impl.DesformBaseApiImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 表单底层数据接口
 */

@RestController("desformBaseApiController")
@ConditionalOnClass(name = "org.jeecg.config.JeecgCloudBaseConfig")
@RequestMapping("/desform/inner/api")
public class DesformBaseApiController{

    /**
     * The concrete implementation is injected by type, and every endpoint below only forwards to
     * it, so any change to its method signatures must be mirrored here.
     */
    @Autowired
    DesformBaseApiImpl desformBaseApi;

    /**
     * Returns the implementation's value object directly; both parameters are required, so Spring
     * rejects a call missing either one with a 400 before this runs.
     */
    @GetMapping("/getDataById")
    public DesignFormDataVo getDataById(@RequestParam(name = "desformCode")String desformCode,
                                        @RequestParam(name = "id")String id){
        return this.desformBaseApi.getDataById(desformCode, id);
    }


    /**
     * fieldNames is optional, and when it is left out null is handed to the implementation. Note
     * that the record id is named dataId here, not id.
     */
    @GetMapping("/getFieldDataById")
    public JSONObject getFieldDataById(@RequestParam(name = "desformCode")String desformCode,
                                       @RequestParam(name = "dataId")String dataId,
                                       @RequestParam(name = "fieldNames", required = false) Collection<String> fieldNames){
        return this.desformBaseApi.getFieldDataById(desformCode, dataId, fieldNames);
    }

    /**
     * Takes the same inputs as getDataById but routes them to a separate implementation method, so
     * callers pick the endpoint by the result they want.
     */
    @GetMapping("/getTranslateDataById")
    public DesignFormDataVo getTranslateDataById(@RequestParam(name = "desformCode")String desformCode,
                                                 @RequestParam(name = "id")String id){
        return this.desformBaseApi.getTranslateDataById(desformCode, id);
    }

    /**
     * ids is forwarded as one raw string; any splitting of a value such as "a,b" happens in the
     * implementation, not here.
     */
    @GetMapping("/getDataByIds")
    public List<DesignFormDataVo> getDataByIds(@RequestParam(name = "desformCode")String desformCode,
                                               @RequestParam(name = "ids")String ids){
        return this.desformBaseApi.getDataByIds(desformCode, ids);
    }

    /**
     * The body is required, so a request without one fails in Spring before delegation; the
     * boolean from the implementation becomes the response body.
     */
    @PutMapping("/updateDataById")
    public boolean updateDataById(@RequestParam(name = "desformCode")String desformCode,
                                       @RequestParam(name = "id")String id,
                                       @RequestBody(required = true)JSONObject jsonData){
        return this.desformBaseApi.updateDataById(desformCode, id, jsonData);
    }

    /**
     * This endpoint takes a string parameter named ids and forwards it whole to deleteDataById.
     */
    @DeleteMapping("/deleteDataById")
    public boolean deleteDataById(@RequestParam(name = "desformCode")String desformCode,
                                       @RequestParam(name = "ids") String ids) {
        return this.desformBaseApi.deleteDataById(desformCode, ids);
    }

    /**
     * The form code comes from the URL path here, while the variant below takes it as a query
     * parameter and adds an optional onlyFields value.
     */
    @PostMapping("/translateData/{desformCode}")
    JSONObject translateListDataByJsonArray(@PathVariable("desformCode")String desformCode, @RequestBody(required = true)JSONArray dataList){
        return this.desformBaseApi.translateListDataByJsonArray(desformCode, dataList);
    }

    @PostMapping("/translateData2")
    JSONObject translateListDataByJsonArrayWithFilter(@RequestParam(name = "desformCode")String desformCode, @RequestParam(name = "onlyFields", required = false) String onlyFields, @RequestBody(required = true)JSONArray dataList){
        // When onlyFields is omitted, null goes to translateListDataByJsonArray2.
        return this.desformBaseApi.translateListDataByJsonArray2(desformCode, onlyFields, dataList);
    }

    /**
     * This delete reads designFormCode, whereas realDeleteDesignForm below reads desformCode, so
     * clients must send exactly those parameter names.
     */
    @DeleteMapping("/deleteDesignForm")
    public boolean deleteDesignForm(@RequestParam(name = "designFormCode")String designFormCode){
        return this.desformBaseApi.deleteDesignForm(designFormCode);
    }

    @DeleteMapping("/realDeleteDesignForm")
    public boolean realDeleteDesignForm(@RequestParam(name = "desformCode")String desformCode){
        return this.desformBaseApi.realDeleteDesignForm(desformCode);
    }

    @PutMapping("/copyDesignForm")
    public LowAppCopyMenu copyDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu){
        // Responds with whatever LowAppCopyMenu object the implementation returns.
        return this.desformBaseApi.copyDesignForm(lowAppCopyMenu);
    }

    /**
     * Void handlers such as this one send an empty body on success, so callers learn of a failure
     * only through an exception raised by the implementation.
     */
    @PutMapping("/updateDesignFormJson")
    void updateDesignFormJson(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        this.desformBaseApi.updateDesignFormJson(lowAppCopyMenu);
    }

    @PutMapping("/batchDisabledOtherTenantLinkRecords")
    void batchDisabledOtherTenantLinkRecords(@RequestBody LowAppCopyMenu lowAppCopyMenu){
        this.desformBaseApi.batchDisabledOtherTenantLinkRecords(lowAppCopyMenu);
    }

    @PutMapping("/coverDesignForm")
    void coverDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu){
        this.desformBaseApi.coverDesignForm(lowAppCopyMenu);
    }

    /**
     * The implementation's list is serialised as a JSON array.
     */
    @GetMapping("/getViewListByCode")
    List<JSONObject> getViewListByCode(@RequestParam(name = "desformCode")String desformCode){
        return this.desformBaseApi.getViewListByCode(desformCode);
    }

    @PutMapping("/updateLowAppButtonProcessId")
    public void updateLowAppButtonProcessId(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        this.desformBaseApi.updateLowAppButtonProcessId(lowAppCopyMenu);
        return;
    }

    @PutMapping("/copyLowAppChart")
    void copyLowAppChart(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        this.desformBaseApi.copyLowAppChart(lowAppCopyMenu);
        return;
    }

    @DeleteMapping("/deleteDesignFormForAppCopy")
    void deleteDesignFormForAppCopy(@RequestParam(name = "menuUrl")String menuUrl, @RequestParam(name = "deleteMongo") Boolean deleteMongo) {
        this.desformBaseApi.deleteDesignFormForAppCopy(menuUrl, deleteMongo);
        return;
    }

    /**
     * @Description OA请假审批中，根据时间校验用户是否请假
     */
    @GetMapping("/oa/queryUsersLeaveListByRange")
    List<JSONObject> queryUsersLeaveListByRange(@RequestParam(name = "usernames") String usernames,
                                                @RequestParam(name = "rangeBeginTime") String rangeBeginTime,
                                                @RequestParam(name = "rangeEndTime") String rangeEndTime,
                                                @RequestParam(value = "bizStatus", required = false) String bizStatus) {
        // The user and time parameters are forwarded as raw strings, usernames is not split here,
        // and bizStatus is null when omitted.
        return this.desformBaseApi.oaQueryUsersLeaveListByRange(usernames, rangeBeginTime, rangeEndTime, bizStatus);
    }

    /**
     * 根据cgformCode和onlineDataId集合，查询desformDataId
     */
    @GetMapping("/queryDesformDataIdByOnlineDataId")
    Map<String, String> queryDesformDataIdByOnlineDataId(@RequestParam(name = "cgformCode")String cgformCode,
                                                         @RequestParam(name = "onlineDataIds") String onlineDataIds) {
        // onlineDataIds arrives as a single raw string, and the returned map goes back to the
        // caller as a JSON object.
        return this.desformBaseApi.queryDesformDataIdByOnlineDataId(cgformCode, onlineDataIds);
    }
}
