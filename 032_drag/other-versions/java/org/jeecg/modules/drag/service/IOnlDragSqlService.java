package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Only querySqlData declares throws Exception. The isLink and isTotal flags are boxed Booleans and
 * may arrive as null.
 */
public interface IOnlDragSqlService {

    /**
     * 通过外置数据库数据
     *
     * @param dbKey
     * @param sql
     * @param type
     * @return
     * @throws Exception
     */
    Map<String, Object> querySqlData(String dbKey, String sql, JSONObject type, JSONObject filterCriteria, Boolean isLink) throws Exception;


    /**
     * 在线配置sql数组 拼装字段
     * @param tableName
     * @param countField
     * @param type
     *
     * @return
     */
    Map<String, Object> handleOnlineForm(String tableName, String countField, JSONObject type, JSONObject filtersCriteria, List<Map<String, String>> groupByList, Boolean isTotal);

    /**
     * 在线配置sql 拼装字段 通用总览
     * @param tableName
     * @param countField
     * @param isTotal
     * @return
     */
    Map<String, Object> getTableTotalData(String tableName, JSONObject countField, JSONObject filtersCriteria,Boolean isTotal);

    /**
     * 明细表数据填充
     * @param tableName
     * @param countField
     * @param linkageParams
     * @return
     */
    Map<String, Object> getRawTableData(String tableName, JSONObject countField, JSONArray linkageParams);
}
