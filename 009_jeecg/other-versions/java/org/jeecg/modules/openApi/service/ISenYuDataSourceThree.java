package org.jeecg.modules.openApi.service;

import java.util.List;
import java.util.Map;

/**
 * Takes complete SQL text; there is no separate parameter binding.
 */
public interface ISenYuDataSourceThree {

    /**
     * 查询数据库返回数组
     * @param sql
     * @return
     */
    List<Map<String, Object>> queryForList(String sql);

    /**
     * 更新数据库
     * @param sql
     * @return
     */
    boolean update(String sql);

}
