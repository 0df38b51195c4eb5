/*
 * Applies change events that arrive as JSON strings on the stream binding "input", turning them
 * into SQL text and running it through DataSyncMapper. receive reads the "type" field and passes
 * the body to one builder. UPDATE, DELETE and INSERT build one statement per element of "data"
 * from "table" and "pkNames", while the schema types reuse the event's own "sql". Several rows
 * give several statements joined into one string for a single executeSql call.
 */
package com.selbelor.modules.data.listener;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selbelor.modules.data.mapper.DataSyncMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.stereotype.Component;

@Component
public class DataSyncConsumer {

    private final static Logger log = LoggerFactory.getLogger(DataSyncConsumer.class);

    @Autowired
    private DataSyncMapper dataSyncMapper;

    @StreamListener("input")
    public void receive(String msgBody) {
        log.debug("msgBody: " + msgBody);
        String executeSql = null;
        try {
            if(StrUtil.isBlank(msgBody)){
                return;
            }
            JSONObject body = JSONObject.parseObject(msgBody);
            String type = body.getString("type");
            if ("UPDATE".equals(type)) {
                executeSql = getUpdateSql(body);
            } else if ("DELETE".equals(type)) {
                executeSql = getDeleteSql(body);
            } else if ("INSERT".equals(type)) {
                executeSql = getInsertSql(body);
            } else if ("ALTER".equals(type) || "CREATE".equals(type) || "ERASE".equals(type) || "CINDEX".equals(type) || "DINDEX".equals(type)) {
                executeSql = getAlterSql(body);
            }
            log.debug("executeSql:" + executeSql);
            if (executeSql != null) {
                dataSyncMapper.executeSql(executeSql);
            }
        } catch(Exception e) {
            log.error("DataSyncConsumer_receive_msgBody:" + msgBody, e);
            throw e;
        }
    }

    /**
     * The "old" array must be index-aligned with "data", and only columns present in the old
     * object are set, using their new values from data. For example, table t, data [{id:7,
     * name:a"b}], old [{name:x}] and pkNames [id] give UPDATE t SET name="a\"b"  WHERE id = "7" ;
     */
    private String getUpdateSql(JSONObject body) {
        JSONArray dataArray = body.getJSONArray("data");
        JSONArray oldArray = body.getJSONArray("old");
        JSONArray pkNames = body.getJSONArray("pkNames");
        String tableName = body.getString("table");
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            JSONObject oldObj = (JSONObject) oldArray.get(i);
            sql.append("UPDATE ").append(tableName).append(" SET ");
            StringBuilder setSql = new StringBuilder();
            for (String filed : oldObj.keySet()) {
                if (setSql.length() != 0) {
                    setSql.append(" , ");
                }
                String value = dataObj.getString(filed);
                // A non-blank value is escaped and double-quoted, a null appends the word null to
                // give SQL NULL, and a blank value, including a whitespace-only one, becomes an
                // empty string.
                if (StrUtil.isNotBlank(value)) {
                    // 转义反斜杠和双引号
                    value = value.replaceAll("\\\\", "\\\\\\\\");
                    value = value.replaceAll("\"", "\\\\\"");
                    setSql.append(filed).append("=").append("\"").append(value).append("\" ");
                } else if(value == null) {
                    setSql.append(filed).append("=").append(value);
                } else {
                    setSql.append(filed).append("=").append("\"\"");
                }
            }
            sql.append(setSql);
            sql.append(" WHERE ");
            StringBuilder whereSql = new StringBuilder();
            // Key values come from the new data and are quoted but not escaped, then joined with
            // AND, and a missing key value becomes the text "null" inside quotes.
            for (Object pkName : pkNames) {
                String pk = (String) pkName;
                if (whereSql.length() == 0) {
                    whereSql.append(pk).append(" = ").append("\"").append(dataObj.getString(pk)).append("\" ");
                } else {
                    whereSql.append(" AND ").append(pk).append(" = ").append("\"").append(dataObj.getString(pk)).append("\" ");
                }
            }
            sql.append(whereSql).append(";");
        }
        return sql.toString();
    }

    private String getDeleteSql(JSONObject body) {
        JSONArray dataArray = body.getJSONArray("data");
        JSONArray pkNames = body.getJSONArray("pkNames");
        String tableName = body.getString("table");
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            sql.append("DELETE FROM ").append(tableName).append(" WHERE ");
            StringBuilder whereSql = new StringBuilder();
            for (Object pkName : pkNames) {
                String pk = (String) pkName;
                if (whereSql.length() == 0) {
                    whereSql.append(pk).append(" = ").append("\"").append(dataObj.getString(pk)).append("\" ");
                } else {
                    whereSql.append(" AND ").append(pk).append(" = ").append("\"").append(dataObj.getString(pk)).append("\" ");
                }
            }
            sql.append(whereSql).append(";");
        }
        return sql.toString();
    }

    private String getInsertSql(JSONObject body) {
        JSONArray dataArray = body.getJSONArray("data");
        String tableName = body.getString("table");
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject dataObj = (JSONObject) dataArray.get(i);
            // REPLACE INTO overwrites a row with the same key instead of failing, and null columns
            // are left out of both lists. For example, {id:1, name:null, code:A} in table t gives
            // REPLACE INTO t ( id,code) VALUES ("1" ,"A" );
            sql.append("REPLACE INTO ").append(tableName).append(" ( ");
            StringBuilder filedSql = new StringBuilder();
            StringBuilder valueSql = new StringBuilder();
            for (String filed : dataObj.keySet()) {
                String value = dataObj.getString(filed);
                if(value == null){
                    continue;
                }
                // 转义反斜杠和双引号
                value = value.replaceAll("\\\\", "\\\\\\\\");
                value = value.replaceAll("\"", "\\\\\"");
                if (filedSql.length() == 0) {
                    filedSql.append(filed);
                    valueSql.append("\"").append(value).append("\" ");
                } else {
                    filedSql.append(",").append(filed);
                    valueSql.append(",").append("\"").append(value).append("\" ");
                }
            }
            sql.append(filedSql).append(") VALUES (");
            sql.append(valueSql).append(");");
        }
        return sql.toString();
    }

    private String getAlterSql(JSONObject body) {
        String sql = body.getString("sql");
        String database = body.getString("database");
        // Backticks are stripped first so that a prefix like `db`.`t` turns into db.t, which lets
        // the next step cut "db." from it and leave just t.
        sql = sql.replaceAll("`", "");
        // 去掉库名前缀，按字面匹配
        sql = sql.replace(database + ".", "");
        return sql;
    }
}
