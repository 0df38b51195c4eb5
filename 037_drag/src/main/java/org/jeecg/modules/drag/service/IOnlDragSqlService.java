/*
 * Declares SQL query operations shaped like the Mongodb ones: every method returns a map and takes
 * a basic config plus a component config, a JSONArray for getRawTableData and a JSONObject
 * elsewhere, with no user argument.
 */
package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface IOnlDragSqlService {

    Map<String, Object> querySqlData(String id, String type, JSONObject basicConfig, JSONObject config);

    Map<String, Object> handleOnlineForm(String formId, String type, JSONObject basicConfig, JSONObject config);

    Map<String, Object> getTableTotalData(String tableCode, JSONObject basicConfig, JSONObject config);

    Map<String, Object> getRawTableData(String tableCode, JSONObject basicConfig, JSONArray config);
}
