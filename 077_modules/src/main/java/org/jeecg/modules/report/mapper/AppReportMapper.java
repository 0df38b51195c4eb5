package org.jeecg.modules.report.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * App数量统计
 *
 */
public interface AppReportMapper {

    /**
     * 查询当前用户本月应用执行次数
     * @param username
     * @param tenantId
     * @param firstDay
     * @param lastDay
     * @return
     */
    Long getExecuteNumber(@Param("username") String username, @Param("tenantId") Integer tenantId, @Param("firstDay") String firstDay, @Param("lastDay") String lastDay);

    /**
     * 查询列表开始节点ID
     * @param tenantId
     * @return
     */
    List<String> getStartSignalName(@Param("tenantId") int tenantId);
}
