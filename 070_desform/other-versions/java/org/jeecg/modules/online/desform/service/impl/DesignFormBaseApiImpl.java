/*
 * Implements the shared IDesformBaseApi by passing calls on to the form and form-data services, so
 * callers that use that API can read, update, delete and translate form records by form code.
 * Reads copy each DesignFormData entity into a DesignFormDataVo with Spring
 * BeanUtils.copyProperties, which copies same-named properties that are readable on the source and
 * writable on the target. Id lists arrive as comma-separated strings and are split before being
 * handed on. The bean is registered under the name desformBaseApiImpl.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 表单解析接口实现类
 */
@Service("desformBaseApiImpl")
public class DesignFormBaseApiImpl implements IDesformBaseApi {

    /**
     * Used only to load a form definition by code and to delete a whole form.
     */
    @Autowired
    IDesignFormService designFormService;
    /**
     * Handles every record read, write and translation in this class.
     */
    @Autowired
    IDesignFormDataService dataService;


    /**
     * 根据id查询表单数据
     *
     * @param desformCode
     * @param id
     * @return
     */
    @Override
    public DesignFormDataVo getDataById(String desformCode, String id) {
        DesignFormData byId = dataService.getById(desformCode, id);
        DesignFormDataVo vo = new DesignFormDataVo();
        // When no record matches, an empty DesignFormDataVo is still returned instead of null, so
        // callers must check its fields to detect a miss.
        if (byId != null) {
            BeanUtils.copyProperties(byId, vo);
        }
        return vo;
    }

    @Override
    public List<DesignFormDataVo> getDataByIds(String desformCode, String ids) {
        // "a,b" gives [a, b], a trailing comma adds nothing, and "a,,b" passes an empty-string id
        // in the middle; a null ids throws NullPointerException.
        List<String> idList = Arrays.asList(ids.split(","));
        List<DesignFormData> byIds = dataService.getByIds(desformCode, idList);
        // Sized to the number of records found; a null result from getByIds would throw here.
        List<DesignFormDataVo> list = new ArrayList<>(byIds.size());
        for (DesignFormData customHtmlDatum : byIds) {
            DesignFormDataVo vo = new DesignFormDataVo();
            BeanUtils.copyProperties(customHtmlDatum, vo);
            list.add(vo);
        }

        return list;
    }

    @Override
    public boolean updateDataById(String desformCode, String id, JSONObject jsonData) {
        // The record is built from the JSON; setting id afterwards selects the row for updateById,
        // and desformCode is set again after construction.
        DesignFormData data = new DesignFormData(desformCode, jsonData);
        data.setId(id);
        data.setDesformCode(desformCode);
        return dataService.updateById(data);
    }

    @Override
    public boolean deleteDataById(String desformCode, String ids) {
        List<String> idList = Arrays.asList(ids.split(","));
        // Same splitting rules as getDataByIds; the service's boolean is returned unchanged.
        return dataService.removeBatchByIds(desformCode, idList);
    }

    /**
     * 转换字典翻译地址类型的数据
     *
     * @param desformCode
     * @param dataList
     * @return
     */
    @Override
    public JSONObject translateData(String desformCode, JSONArray dataList) {
        // The form definition is loaded first because translateData needs it; an unknown code
        // throws JeecgBootException with the code at the start of the message.
        DesignForm byCode = designFormService.getByCode(desformCode);
        if (byCode == null) {
            throw new JeecgBootException(desformCode + " 不存在");
        }
        List<DesignFormData> list = new ArrayList<>();
        // Elements are wrapped in input order, so the list sent for translation matches the array
        // order.
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject jsonObject = dataList.getJSONObject(i);
            list.add(new DesignFormData(desformCode, jsonObject));
        }
        // The whole list is translated in one service call, which returns a single JSONObject.
        return dataService.translateData(byCode, list);
    }

    @Override
    public boolean deleteDesignForm(String designFormCode) {
        return designFormService.deleteAll(designFormCode);
    }


}
