/*
 * Registers the form-data translation service under the bean name designFormDataTranslateService.
 * Each of its four methods ignores its arguments and returns null, so callers get null in place of
 * translated JSON, a dictionary map or a data object.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataTranslateService;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.springframework.stereotype.Service;

/**
 * 表单数据翻译服务
 */
@Slf4j
@Service("designFormDataTranslateService")
public class DesignFormDataTranslateServiceImpl implements IDesignFormDataTranslateService {

    @Override
    public JSONObject translateOneData(DesignForm designForm, DesignFormData designFormData) {
        return null;
    }

    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> designFormDataList) {
        return null;
    }

    @Override
    public Map<String, List<DictModel>> translateColumns(List<TranslateItem> translateDataList) {
        return null;
    }

    /**
     * Returns null for any form code and id, so a caller that dereferences the result must handle
     * null.
     */
    @Override
    public DesignFormData getDataWithDictText(String desformCode, String id) {
        return null;
    }
}
