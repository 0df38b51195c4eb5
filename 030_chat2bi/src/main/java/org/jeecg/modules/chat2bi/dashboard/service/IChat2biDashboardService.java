package org.jeecg.modules.chat2bi.dashboard.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 「转入仪表盘」服务：校验问数结果，准备写入积木BI 数据集所需的定义。
 */
public interface IChat2biDashboardService {

    /**
     * 校验并准备转入，返回：
     * <ul>
     *   <li>dbSource / dbSourceName：积木数据源 id 与名称</li>
     *   <li>querySql：校验并展开后的 SQL</li>
     *   <li>fields：{fieldName, dictCode}</li>
     * </ul>
     *
     * @param domainId          数据域
     * @param sql               问数 SQL，可为 SELECT * FROM ( ... ) c2b_sub WHERE ... 的包装形式
     * @param columns           要转入的结果列（为空时取 SQL 全部输出列）
     * @param username          当前用户
     * @param roles             当前用户角色集
     * @param tenantId          当前租户（创建默认数据源时用）
     */
    Map<String, Object> prepare(String domainId, String sql, List<String> columns, String username,
                                Set<String> roles, String tenantId);
}
