package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * The form data rows read by SQL carry their values as the JSON text {@code desformDataJson}:
 * this fills each row's parsed values ({@code desformData}), which the translation and the
 * callers read.
 */
public class FormDataDelegate {

    private FormDataDelegate() {
    }

    public static void saveFormDataList(List<DesignFormData> dataList) {
        if (dataList == null) {
            return;
        }
        for (DesignFormData data : dataList) {
            if (data.getDesformData() == null && data.getDesformDataJson() != null) {
                data.setDesformData(JSONObject.parseObject(data.getDesformDataJson()));
            }
        }
    }
}
