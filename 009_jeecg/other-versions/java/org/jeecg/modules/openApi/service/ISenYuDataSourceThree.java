package org.jeecg.modules.openApi.service;

import java.util.List;
import java.util.Map;

/**
 * Takes complete SQL text; the second queryForList binds its values to the ? placeholders.
 */
public interface ISenYuDataSourceThree {

    /**
     * 查询数据库返回数组
     * @param sql
     * @return
     */
    List<Map<String, Object>> queryForList(String sql);

    /**
     * 查询，值以参数绑定（? 占位）
     */
    List<Map<String, Object>> queryForList(String sql, Object... args);

    /**
     * 更新数据库
     * @param sql
     * @return
     */
    boolean update(String sql);

}
