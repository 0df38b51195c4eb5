/*
 * Declares design-time data reads keyed by a database id: form data by SQL id, table data from a
 * JSON request plus its original params, and raw table data with calculated columns.
 */
package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;

public interface IOnlDragDesignSqlService {
    Map<String, Object> queryDesignFormData(String dbId, String sqlId, JSONObject params, JSONObject control, OnlDragLoginUserVo userInfo);
    Map<String,Object> getDesignTableData(String dbId, JSONObject jsonObj, JSONObject originalParams, OnlDragLoginUserVo userInfo);

    Map<String,Object> getRawTableData(String dbId,JSONObject params, JSONArray calcColumn);
}
