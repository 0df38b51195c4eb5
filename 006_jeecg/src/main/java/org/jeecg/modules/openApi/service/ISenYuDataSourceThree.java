/*
 * Declares the same raw-SQL gateway shape: plain or placeholder-bound list queries, a general
 * update, and three updates binding a float and an id into given SQL.
 */
package org.jeecg.modules.openApi.service;

import java.util.List;
import java.util.Map;

public interface ISenYuDataSourceThree {

    List<Map<String, Object>> queryForList(String sql);

    /**
     * 查询，值以参数绑定（? 占位）
     */
    List<Map<String, Object>> queryForList(String sql, Object... args);

    /**
     * 执行任意SQL
     */
    boolean update(String sql);

    boolean updateMOMain(String sql, float cDefine16, String moId);

    boolean updatePOMain(String sql, float cDefine16, String moId);

    boolean updateRdrecord(String sql, float cDefine16, String id);
}
