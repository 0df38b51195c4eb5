/*
 * Serves form-designer data and design operations over HTTP under /desform/api. Each handler binds
 * its query parameters or JSON body and passes them, unchanged, to the injected
 * DesformBaseApiImpl, then returns that call's result as the response. Data reads, updates and
 * deletes are keyed by a form code plus one id or an ids string. Design copy, cover, relink and
 * chart operations take a LowAppCopyMenu body instead. The controller keeps no state of its own
 * beyond that one collaborator, and its endpoints can be called in any order.
 */
package org.jeecg.modules.online.desform.api;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.modules.online.desform.service.impl.DesformBaseApiImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController("desformBaseApiController")
@RequestMapping("/desform/api")
public class DesformBaseApiController {

    /**
     * Every handler delegates to this implementation and adds no checks or conversion, so
     * validation, missing-record handling and exceptions come only from the implementation.
     */
    @Autowired
    DesformBaseApiImpl desformBaseApi;
    /**
     * 根据表单code，查询表单数据
     * @param desformCode
     * @param id
     * @return
     */
    @GetMapping("/getDataById")
    public DesignFormDataVo getDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id){
        // Returns the stored values as they are; the translated variant below is the one to call
        // when display text is needed.
        return desformBaseApi.getDataById(desformCode, id);
    }
    /**
     * 根据表单code，查询翻译后的表单数据
     * @param desformCode
     * @param id
     * @return
     */
    @GetMapping("/getTranslateDataById")
    public DesignFormDataVo getTranslateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id){
        return desformBaseApi.getTranslateDataById(desformCode, id);
    }

    /**
     * 根据表单code，查询表单数据
     * @param desformCode
     * @param ids 多个id，逗号分隔
     * @return
     */
    @GetMapping("/getDataByIds")
    public List<DesignFormDataVo> getDataByIds(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids){
        return desformBaseApi.getDataByIds(desformCode, ids);
    }

    /**
     * 根据表单code，修改表单中一条数据
     * @param desformCode
     * @param id
     * @param jsonObject
     * @return
     */
    @PutMapping("/updateDataById")
    public boolean updateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id, @RequestBody JSONObject jsonObject){
        // The body must be a JSON object holding the new field values; the boolean from the
        // implementation is returned as the response body.
        return  desformBaseApi.updateDataById(desformCode, id, jsonObject);
    }

    /**
     * 根据表单code，删除表单中的数据
     * @param desformCode
     * @param ids 多个id，逗号分隔
     * @return
     */
    @DeleteMapping("/deleteDataById")
    public boolean deleteDataById(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids){
        // Although the path says ById, the bound parameter is ids, so one request can target
        // several records in the same form.
        return desformBaseApi.deleteDataById(desformCode, ids);
    }

    /**
     * 根据表单code，翻译数据
     * @param desformCode
     * @param array
     * @return 翻译后的数据
     */
    @PostMapping("/translateData")
    JSONObject translateData(@RequestParam("desformCode") String desformCode, @RequestBody JSONArray array){
        // The body must be a JSON array; a JSON object body fails conversion to JSONArray before
        // this method runs.
        return desformBaseApi.translateListDataByJsonArray(desformCode,array);
    }

    /**
     * 根据表单code，删除表单设计器
     * @param designFormCode
     * @return
     */
    @DeleteMapping("/deleteDesignForm")
    public boolean deleteDesignForm(@RequestParam("designFormCode") String designFormCode){
        // This endpoint alone reads designFormCode rather than desformCode, so clients must send
        // that parameter name.
        return desformBaseApi.deleteDesignForm(designFormCode);
    }

    /**
     * 根据表单复制表单
     * @param copyMenu 低代码应用中菜单
     * @return
     */
    @PutMapping("/copyDesignForm")
    public LowAppCopyMenu copyDesignForm(@RequestBody LowAppCopyMenu copyMenu){
        // The response is whatever LowAppCopyMenu the implementation returns, not necessarily the
        // object that was posted.
        return desformBaseApi.copyDesignForm(copyMenu);
    }

    /**
     * 更新表单设计JSON
     * @param copyMenu 低代码应用中菜单
     */
    @PutMapping("/updateDesignFormJson")
    void updateDesignFormJson(@RequestBody LowAppCopyMenu copyMenu){
        // A void handler, so callers see only the status; failures surface only as exceptions from
        // the implementation.
        desformBaseApi.updateDesignFormJson(copyMenu);
    }

    /**
     * 批量禁用其他租户的关联记录
     * @param copyMenu 低代码应用中菜单
     */
    @PutMapping("/batchDisabledOtherTenantLinkRecords")
    void batchDisabledOtherTenantLinkRecords(@RequestBody LowAppCopyMenu copyMenu){
        desformBaseApi.batchDisabledOtherTenantLinkRecords(copyMenu);
    }

    /**
     * 低代码应用覆盖导入表单
     * @param copyMenu 低代码应用中菜单
     */
    @PutMapping("/coverDesignForm")
    void coverDesignForm(@RequestBody LowAppCopyMenu copyMenu){
        desformBaseApi.coverDesignForm(copyMenu);
    }

    /**
     * 根据表单Code，查询视图列表
     * @param code 表单Code
     * @return
     */
    @GetMapping("/getViewListByCode")
    List<JSONObject> getViewListByCode(@RequestParam("desformCode") String code){
        // The query parameter is still named desformCode even though the Java parameter is code.
        return desformBaseApi.getViewListByCode(code);
    }
    /**
     * 低代码应用，导入按钮时，刷新ProcessId
     * @param copyMenu 低代码应用迁移信息
     */
    @PutMapping("/updateLowAppButtonProcessId")
    public void updateLowAppButtonProcessId(@RequestBody LowAppCopyMenu copyMenu) {
        desformBaseApi.updateLowAppButtonProcessId(copyMenu);
    }

    /**
     * Same body type as the other low-code app copy endpoints; the chart copy itself happens
     * entirely in the implementation.
     */
    @PutMapping("/copyLowAppChart")
    void copyLowAppChart(@RequestBody LowAppCopyMenu copyMenu){
        desformBaseApi.copyLowAppChart(copyMenu);
    }

    /**
     * 根据菜单，删除表单设计器
     * @param menuUrl 表单设计器路由
     * @param deleteMongo
     */
    @DeleteMapping("/deleteDesignFormForAppCopy")
    void deleteDesignFormForAppCopy(@RequestParam("menuUrl") String menuUrl, @RequestParam("deleteMongo")Boolean deleteMongo){
        // Both parameters are required; deleteMongo must be sent explicitly as true or false, or
        // Spring rejects the request before this runs.
        desformBaseApi.deleteDesignFormForAppCopy(menuUrl,deleteMongo);
    }
}
