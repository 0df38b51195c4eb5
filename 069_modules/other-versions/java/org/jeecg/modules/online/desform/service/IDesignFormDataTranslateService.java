package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.translation.model.TranslateColumn;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * 翻译表单 数据
 *
 */
public interface IDesignFormDataTranslateService{

    /**
     * 数据和数据源翻译文本
     *
     * @param designForm
     * @param design
     * @return
     */
    JSONObject translateOneData(DesignForm designForm, DesignFormData design);

    /**
     * 列表数据和数据源翻译文本
     *
     * @param designForm
     * @param designFormData
     * @return
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> designFormData);


    /**
     * 根据字段和外键字段进行文本翻译
     *
     * @param translateList 字段列表
     * @return key => DictModel
     */
    Map<String, List<DictModel>> translateColumns(List<TranslateColumn> translateList);

    /**
     * Same parameters and return type as getDataWithDictText in IDesignFormDataService. It returns
     * one record of the given form, identified by dataId, as DesignFormData.
     */
    DesignFormData getDataWithDictText(String formCode, String dataId);
}
