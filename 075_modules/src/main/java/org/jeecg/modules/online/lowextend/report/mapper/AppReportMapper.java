/*
 * MyBatis query methods for the report service, with parameter names bound by @Param.
 */
package org.jeecg.modules.online.lowextend.report.mapper;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppReportMapper {

    /**
     * Counts runs for one user and tenant between the two instants.
     */
    Long getExecuteNumber(@Param("username") String username, @Param("tenantId") Integer tenantId, @Param("firstDay") Date firstDay, @Param("lastDay") Date lastDay);

    /**
     * The names it returns are used as queue names.
     */
    List<String> getStartSignalName(@Param("tenantId") int tenantId);

}
