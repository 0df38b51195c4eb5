/*
 * Registers a bean named designFormDataTranslateService for the data translation interface. Each
 * of its four methods returns null whatever the arguments: one record, a record list, a column
 * list, or a form code and data id. Callers therefore receive null and have to cope with it.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataTranslateService;
import org.jeecg.modules.online.desform.widgetdata.WidgetDataItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("designFormDataTranslateService")
public class DesignFormDataTranslateServiceImpl implements IDesignFormDataTranslateService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormDataTranslateServiceImpl.class);

    @Override
    public JSONObject translateOneData(DesignForm designForm, DesignFormData designFormData) {
        return null;
    }

    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> designFormData) {
        return null;
    }

    @Override
    public Map<String, List<DictModel>> translateColumns(List<WidgetDataItem> columns) {
        return null;
    }

    /**
     * Returns null even for a valid form code and data id; no lookup is made.
     */
    @Override
    public DesignFormData getDataWithDictText(String designFormCode, String designFormDataId) {
        return null;
    }


}
