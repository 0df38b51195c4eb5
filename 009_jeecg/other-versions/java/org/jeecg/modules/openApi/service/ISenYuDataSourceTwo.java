package org.jeecg.modules.openApi.service;

import java.util.List;
import java.util.Map;

/**
 * Same contract as ISenYuDataSourceThree: full SQL text, boolean update result.
 */
public interface ISenYuDataSourceTwo {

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
