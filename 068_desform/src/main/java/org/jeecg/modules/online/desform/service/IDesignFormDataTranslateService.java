package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;

/**
 * 表单数据翻译服务接口
 */
public interface IDesignFormDataTranslateService {

    /**
     * 翻译单条表单数据
     *
     * @param designForm 表单配置信息
     * @param data       单条表单数据
     *
     * @return 翻译后的数据对象
     */
    JSONObject translateOneData(DesignForm designForm, DesignFormData data);

    /**
     * 翻译表单数据列表
     *
     * @param designForm 表单配置信息
     * @param dataList   表单数据列表
     *
     * @return 翻译后的数据列表
     */
    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList);

    /**
     * 翻译列数据
     *
     * @param transItemList 翻译项列表
     *
     * @return
     */
    Map<String, List<DictModel>> translateColumns(List<TranslateItem> transItemList);

    /**
     * 获取包含字典值的表单数据（依赖数据字典表）
     *
     * @param desformCode 表单编码
     * @param dataId      数据标识
     */
    DesignFormData getDataWithDictText(String desformCode, String dataId);
}
