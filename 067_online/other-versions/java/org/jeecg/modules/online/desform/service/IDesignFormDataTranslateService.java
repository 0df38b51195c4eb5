/*
 * Interface only: it turns one or many design-form data records into a JSONObject for a given
 * form, maps translate items to dictionary lists, and fetches a record by form code and id.
 */
package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;

public interface IDesignFormDataTranslateService {
    JSONObject translateOneData(DesignForm designForm, DesignFormData requestData);

    JSONObject translateListData(DesignForm designForm, List<DesignFormData> requestData);

    /**
     * Each string key maps to its own list of DictModel entries.
     */
    Map<String, List<DictModel>> translateColumns(List<TranslateItem> translateItems);

    DesignFormData getDataWithDictText(String formCode,String id);
}
