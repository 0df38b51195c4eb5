/*
 * Exposes design-form operations over HTTP under /desform/api. Each handler takes query parameters
 * or a JSON body and passes them unchanged to the injected DesformBaseApiImpl, and the service's
 * return value becomes the response. No handler validates, transforms or catches anything itself,
 * so what happens with unknown codes, missing records or bad ids is decided by the service. The
 * handlers fall into two groups: record-level reads, updates, deletes and translation keyed by a
 * form code, and whole-form operations driven by a LowAppCopyMenu body.
 */
package org.jeecg.modules.online.api.controller;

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

/**
 * @Description: api接口
 */
@RestController("desformBaseApiController")
@RequestMapping("/desform/api")
public class DesformBaseApiController  {

    /**
     * The only collaborator, injected by field; the controller keeps no state of its own between
     * requests.
     */
    @Autowired
    DesformBaseApiImpl desformBaseApi;

    @GetMapping("/getDataById")
    public DesignFormDataVo getDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id) {
        return desformBaseApi.getDataById(desformCode, id);
    }

    /**
     * Same parameters and result type as getDataById, but served by the service's translate
     * variant; the controller adds nothing between the two.
     */
    @GetMapping("/getTranslateDataById")
    public DesignFormDataVo getTranslateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id) {
        return desformBaseApi.getTranslateDataById(desformCode, id);
    }


    /**
     * ids arrives as one raw string and is passed on unsplit, so any parsing of a list out of it
     * is left to the service.
     */
    @GetMapping("/getDataByIds")
    public List<DesignFormDataVo> getDataByIds(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids) {
        return desformBaseApi.getDataByIds(desformCode, ids);
    }

    /**
     * The record id comes from the query string and the new field values from the JSON body, which
     * Spring binds into a fastjson JSONObject.
     */
    @PutMapping("/updateDataById")
    public boolean updateDataById(@RequestParam("desformCode") String desformCode, @RequestParam("id") String id, @RequestBody JSONObject jsonData) {
        return desformBaseApi.updateDataById(desformCode, id, jsonData);
    }

    /**
     * The query parameter is named ids, not id, so callers must send ids even though the path says
     * ById; the boolean result is written as the response body.
     */
    @DeleteMapping("/deleteDataById")
    public boolean deleteDataById(@RequestParam("desformCode") String desformCode, @RequestParam("ids") String ids) {
        return desformBaseApi.deleteDataById(desformCode, ids);
    }
    /**
     * Takes a JSON array of records in the body and returns the single JSONObject built by
     * translateListDataByJsonArray, so a list goes in and one object comes out.
     */
    @PostMapping("/translateData")
    JSONObject translateData(@RequestParam("desformCode")String desformCode,@RequestBody JSONArray dataList)
    {
       return desformBaseApi.translateListDataByJsonArray(desformCode, dataList);
    }

    /**
     * Keyed by a designFormCode parameter rather than the desformCode used by the record endpoints
     * above.
     */
    @DeleteMapping("/deleteDesignForm")
    public boolean deleteDesignForm(@RequestParam("designFormCode") String designFormCode) {
        return desformBaseApi.deleteDesignForm(designFormCode);
    }


    /**
     * The only handler in the LowAppCopyMenu group that returns the service's result; the other
     * handlers in that group are void and send an empty body.
     */
    @PutMapping("/copyDesignForm")
    public LowAppCopyMenu copyDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        return desformBaseApi.copyDesignForm(lowAppCopyMenu);

    }


    /**
     * A void handler gives the caller no result beyond the response status.
     */
    @PutMapping("/updateDesignFormJson")
    void updateDesignFormJson(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        desformBaseApi.updateDesignFormJson(lowAppCopyMenu);
    }


    @PutMapping("/batchDisabledOtherTenantLinkRecords")
    void batchDisabledOtherTenantLinkRecords(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        desformBaseApi.batchDisabledOtherTenantLinkRecords(lowAppCopyMenu);
    }


    @PutMapping("/coverDesignForm")
    void coverDesignForm(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        desformBaseApi.coverDesignForm(lowAppCopyMenu);
    }

    @GetMapping("/getViewListByCode")
    List<JSONObject> getViewListByCode(@RequestParam("desformCode") String desformCode) {
        return desformBaseApi.getViewListByCode(desformCode);
    }
    @PutMapping("/updateLowAppButtonProcessId")
    public void updateLowAppButtonProcessId(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        desformBaseApi.updateLowAppButtonProcessId(lowAppCopyMenu);
    }

    @PutMapping("/copyLowAppChart")
    void copyLowAppChart(@RequestBody LowAppCopyMenu lowAppCopyMenu) {
        desformBaseApi.copyLowAppChart(lowAppCopyMenu);
    }

    /**
     * deleteMongo is a required Boolean bound from the query string, for example deleteMongo=true;
     * if it is absent or not a boolean, Spring fails the request before the service runs.
     */
    @DeleteMapping("/deleteDesignFormForAppCopy")
    void deleteDesignFormForAppCopy(@RequestParam("menuUrl") String menuUrl, @RequestParam("deleteMongo") Boolean deleteMongo) {
        desformBaseApi.deleteDesignFormForAppCopy(menuUrl, deleteMongo);
    }


}
