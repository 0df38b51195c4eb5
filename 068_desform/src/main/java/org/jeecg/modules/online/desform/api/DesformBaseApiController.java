/*
 * Exposes design-form records, value translation, form deletion and low-code app copy operations
 * as HTTP endpoints under /desform/api, mostly for other services to call. Every handler passes
 * its request parameters or body unchanged to the one injected DesformBaseApiImpl and returns that
 * result as the response. The controller holds no state of its own, so the only thing handlers
 * share is that service, and no endpoint depends on another being called first.
 */
package org.jeecg.modules.online.desform.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.modules.online.desform.service.impl.DesformBaseApiImpl;
import org.springframework.beans.factory.annotation.Autowired;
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
 * @Description: 低代码设计器 API 接口控制器
 */
@RestController("desformBaseApiController")
@RequestMapping("/desform/api")
public class DesformBaseApiController {

    /**
     * Injected by Spring when the controller is created; every handler below delegates to this one
     * service instance, so any behaviour change belongs in the service rather than here.
     */
    @Autowired
    DesformBaseApiImpl desformBaseApi;

    /**
     * 根据code、data id 查询表单数据data
     * @param desformCode form_code
     * @param id data_id
     */
    @GetMapping("/getDataById")
    public DesignFormDataVo getDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id) {
        // The returned value object is written straight into the response body as JSON because the
        // class is a REST controller; no null check or wrapping happens here.
        return desformBaseApi.getDataById(desformCode, id);
    }

    /**
     * 根据code、data id 查询表单字段值
     * @param desformCode
     * @param dataId
     * @param fieldNames
     */
    @GetMapping("/getFieldDataById")
    public JSONObject getFieldDataById(@RequestParam("desformCode") String desformCode,
                                      @RequestParam("dataId") String dataId, @RequestParam(name = "fieldNames", required = false) Collection<String> fieldNames) {
        // fieldNames is bound as a named query parameter; without it the whole record comes back.
        return desformBaseApi.getFieldDataById(desformCode, dataId, fieldNames);
    }

    /**
     * 根据code、data id 查询表单数据data，并进行值转换
     * @param desformCode form_code
     * @param id data_id
     */
    @GetMapping("/getTranslateDataById")
    public DesignFormDataVo getTranslateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id) {
        // Same lookup as getDataById, but the translated variant of the service call is used, so
        // callers pick the endpoint by whether they want raw or converted values.
        return desformBaseApi.getTranslateDataById(desformCode, id);
    }

    /**
     * 根据code、data ids 查询表单数据data
     * @param desformCode form_code
     * @param ids data_ids
     */
    @GetMapping("/getDataByIds")
    public List<DesignFormDataVo> getDataByIds(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids) {
        // The ids arrive as one raw string and are forwarded unsplit, so the separator format is
        // whatever the service expects.
        return desformBaseApi.getDataByIds(desformCode, ids);
    }

    /**
     * 根据code、data id 更新表单数据data
     * @param desformCode form_code
     * @param id data_id
     * @param jsonData
     */
    @PutMapping("/updateDataById")
    public boolean updateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id, @RequestBody JSONObject jsonData) {
        // The whole request body is bound into a JSONObject and forwarded as the new data, while
        // the form code and record id stay in the query string.
        return desformBaseApi.updateDataById(desformCode, id, jsonData);
    }

    /**
     * 根据code、data ids 删除表单数据data
     * @param desformCode form_code
     * @param ids data_ids
     */
    @DeleteMapping("/deleteDataById")
    public boolean deleteDataById(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids) {
        // Despite the singular name, this takes the same single ids string as getDataByIds, so one
        // call can cover several records.
        return desformBaseApi.deleteDataById(desformCode, ids);
    }

    /**
     * 根据 code 值转换列表数据
     * @param desformCode
     * @param dataList json数组
     */
    @PostMapping("/translateData/{desformCode}")
    JSONObject translateData(@PathVariable("desformCode") String desformCode,
                                              @RequestBody JSONArray dataList) {
        // Here the form code comes from the URL path segment, unlike translateData2, which takes
        // it as a query parameter.
        return desformBaseApi.translateListDataByJsonArray(desformCode, dataList);
    }

    /**
     * 根据 code 值转换列表数据
     * @param desformCode
     * @param onlyFields 包含的字段
     * @param dataList json数组
     */
    @PostMapping("/translateData2")
    JSONObject translateDataWithFields(@RequestParam("desformCode") String desformCode,
                                  @RequestParam(name="onlyFields", required = false)  String onlyFields,
                                  @RequestBody JSONArray dataList) {
        // onlyFields is optional, so Spring passes null when it is omitted and the service gets no
        // field restriction from this layer.
        return desformBaseApi.translateListDataByJsonArray2(desformCode, onlyFields, dataList);
    }

    /**
     * 删除表单设计信息
     * @param designFormCode
     */
    @DeleteMapping("/deleteDesignForm")
    public boolean deleteDesignForm(@RequestParam("designFormCode") String designFormCode) {
        // The query parameter here is named designFormCode rather than desformCode, so callers
        // must send that exact name or Spring rejects the request.
        return desformBaseApi.deleteDesignForm(designFormCode);
    }

    /**
     * 删除表单设计信息（物理删除）
     * @param desformCode
     */
    @DeleteMapping("/realDeleteDesignForm")
    public boolean realDeleteDesignForm(@RequestParam("desformCode") String desformCode) {
        // Separate from deleteDesignForm so that callers choose the physical delete explicitly by
        // endpoint.
        return desformBaseApi.realDeleteDesignForm(desformCode);
    }

    /**
     * 低码应用--功能菜单--复制表单
     * @param lowAppCopyMenu
     */
    @PutMapping("/copyDesignForm")
    public LowAppCopyMenu copyDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // The menu object returned by the service is sent back to the caller, so the response
        // carries whatever the copy step filled in.
        return desformBaseApi.copyDesignForm(lowAppCopyMenu);
    }

    /**
     * 低码应用--功能菜单--更新表单设计json数据
     * @param lowAppCopyMenu
     */
    @PutMapping("/desform/api/updateDesignFormJson")
    void updateDesignFormJson(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // Spring joins the class prefix with this path, so the endpoint answers at
        // /desform/api/desform/api/updateDesignFormJson; with a void return the response has no
        // body.
        desformBaseApi.updateDesignFormJson(lowAppCopyMenu);
    }

    /**
     * 低码应用--功能菜单--禁用其他租户的表单数据关联
     * @param lowAppCopyMenu
     */
    @PutMapping("/desform/api/batchDisabledOtherTenantLinkRecords")
    void batchDisableOtherTenantLinkRecords(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // The full path likewise carries the /desform/api prefix twice because the class mapping
        // is prepended.
        desformBaseApi.batchDisabledOtherTenantLinkRecords(lowAppCopyMenu);
    }

    /**
     * 低码应用--功能菜单--覆盖表单
     * @param lowAppCopyMenu
     */
    @PutMapping("/desform/api/coverDesignForm")
    void coverDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // The full path again repeats the /desform/api prefix, and the void return leaves the
        // response body empty.
        desformBaseApi.coverDesignForm(lowAppCopyMenu);
    }

    /**
     * 根据表单code查询视图列表
     * @param desformCode
     */
    @GetMapping("/getViewListByCode")
    List<JSONObject> getViewListByCode(@RequestParam("desformCode") String desformCode) {
        // The list of view JSON objects from the service is returned as a JSON array.
        return desformBaseApi.getViewListByCode(desformCode);
    }

    /**
     * 更新按钮关联的流程ID processId
     * @param lowAppCopyMenu
     */
    @PutMapping("/updateLowAppButtonProcessId")
    public void updateLowAppButtonProcessId(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // The whole menu object is the request body; the controller does not read any field of it.
        desformBaseApi.updateLowAppButtonProcessId(lowAppCopyMenu);
    }

    /**
     * 复制图表配置数据
     * @param lowAppCopyMenu
     */
    @PutMapping("/copyLowAppChart")
    void copyLowAppChart(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        // Like the other low-code copy endpoints, it takes the shared LowAppCopyMenu body and
        // returns nothing.
        desformBaseApi.copyLowAppChart(lowAppCopyMenu);
    }

    /**
     * 删除低码应用功能菜单设计表单
     * @param menuUrl 低码应用 功能链接
     * @param deleteMongo 是否需要删除MongoDB数据
     */
    @DeleteMapping("/deleteDesignFormForAppCopy")
    void deleteDesignFormForAppCopy(@RequestParam("menuUrl") String menuUrl, @RequestParam("deleteMongo") Boolean deleteMongo) {
        // deleteMongo is a required parameter, so a request without it fails parameter binding
        // before the service runs; the boxed Boolean is forwarded as received.
        desformBaseApi.deleteDesignFormForAppCopy(menuUrl, deleteMongo);
    }

    /**
     * OA请假接口 - 查询指定用户在指定时间范围内的请假记录
     * @param usernames      用户账号
     * @param rangeBeginTime 开始时间
     * @param rangeEndTime   结束时间
     * @param bizStatus      表单业务状态
     */
    @GetMapping("/desform/api/oa/queryUsersLeaveListByRange")
    List<JSONObject> queryUsersLeaveListByRange(@RequestParam("usernames") String usernames,
                                                     @RequestParam("rangeBeginTime") String rangeBeginTime,
                                                     @RequestParam("rangeEndTime") String rangeEndTime,
                                                     @RequestParam(value = "bizStatus", required = false) String bizStatus) {
        // The usernames and both range bounds are forwarded as raw strings, so parsing and
        // validation happen in the service; bizStatus is null when omitted.
        return desformBaseApi.oaQueryUsersLeaveListByRange(usernames, rangeBeginTime, rangeEndTime, bizStatus);
    }

    /**
     * 根据已关联的online表单dataId 查询对应的低代码表单dataId
     * @param cgformCode
     * @param onlineDataIds  在线表单dataId
     */
    @GetMapping("/desform/api/queryDesformDataIdByOnlineDataId")
    Map<String,String> queryDesformDataIdByOnlineDataId(@RequestParam("cgformCode") String cgformCode,
                                                        @RequestParam("onlineDataIds") String onlineDataIds) {
        // The online data ids come as one string and the service's map is serialized as a JSON
        // object keyed by string.
        return desformBaseApi.queryDesformDataIdByOnlineDataId(cgformCode, onlineDataIds);
    }
}
