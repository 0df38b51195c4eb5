/*
 * Declares translation of form data for display. One DesignFormData or a list becomes a
 * JSONObject, and WidgetDataItem lists become String-keyed DictModel lists. It also fetches one
 * record by form code or id and mark id.
 */
package org.jeecg.modules.online.desform.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.widgetdata.WidgetDataItem;

public interface IDesignFormDataTranslateService {


    JSONObject translateOneData(DesignForm designForm, DesignFormData one);

    JSONObject translateListData(DesignForm designForm, List<DesignFormData> dataList);

    Map<String,List<DictModel>> translateColumns(List<WidgetDataItem> widgetDataWithDicts);

    DesignFormData getDataWithDictText(String desformCodeOrId, String markId);
}
