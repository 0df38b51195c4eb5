/*
 * Declares query operations for the Mongodb service, most of them taking a basic config and a
 * component config as fastjson values, and most also taking the current user. The three handle
 * methods and translateData return nothing and instead take the caller's result map.
 * queryMongodbData, getTableTotalData and getRawTableData each return a map of their own.
 * getRawTableData alone takes its config as a JSONArray.
 */
package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;

public interface IOnlDragMongodbService {

    Map<String, Object> queryMongodbData(String type, String id, JSONObject basicConfig, JSONObject config, OnlDragLoginUserVo user);

    void handleAggregationForm(String viewId, String pageCompId, JSONObject basicConfig, JSONObject config, Map<String, Object> result, OnlDragLoginUserVo user);

    void handleTableAggregationForm(String tableName, JSONObject basicConfig, JSONObject config, Map<String, Object> result, OnlDragLoginUserVo user);

    void handleDesignForm(String type, String id, JSONObject basicConfig, JSONObject config, Map<String, Object> result, OnlDragLoginUserVo user);

    Map<String, Object> getTableTotalData(String tableName, JSONObject basicConfig, JSONObject config, OnlDragLoginUserVo user);

    Map<String, Object> getRawTableData(String type, JSONObject basicConfig, JSONArray config);

    void translateData(List<Map<String, Object>> maps, String formId, Map<String, Object> result);
}
