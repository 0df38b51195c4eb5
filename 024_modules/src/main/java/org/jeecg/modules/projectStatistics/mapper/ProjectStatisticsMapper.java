/*
 * Declares the MyBatis-Plus mapper behind the statistics service for ProjectMxStatics, adding
 * department, personnel, project-role and per-month queries. Most list queries return raw Map
 * rows, so the selected column names reach callers unchanged as keys. Many methods take a whereSql
 * string together with other filters such as assemblyPlant, status, year or monthVal. Each @Param
 * name is the placeholder the mapped SQL refers to.
 */
package org.jeecg.modules.projectStatistics.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectStatistics.entity.ProjectMxStatics;

public interface ProjectStatisticsMapper extends BaseMapper<ProjectMxStatics> {

    List<Map> queryDepart();

    List<Map> queryProductServiceByOrdCode(@Param("orgCode") String orgCode, @Param("userId") String userId);

    List<Map> queryAssemblyPlant();

    Integer querTotalSize(@Param("whereSql") String whereSql, @Param("assemblyPlant") String assemblyPlant);

    Integer querStatusTotalSize(@Param("whereSql") String whereSql, @Param("assemblyPlant") String assemblyPlant,
                                @Param("status") String status);

    Integer queryAllMan(@Param("departId") String departId);

    List<Map> queryProject(@Param("whereSql") String whereSql, @Param("startTime") String startTime);

    List<Map> queryProjectLeader(@Param("projectId") String projectId);

    List<Map> queryResponsiblePerson(@Param("projectId") String projectId);

    List<Map> queryInCharge(@Param("projectId") String projectId);

    List<Map> queryName(@Param("projectId") String projectId);

    List<Map> queryZjl(@Param("whereSql") String whereSql);

    Map queryZjlMonth(@Param("whereSql") String whereSql, @Param("monthVal") String monthVal,
                      @Param("year") String year);

    /**
     * Follows the MyBatis-Plus paging convention: the Page argument carries the current page and
     * size, and the returned Page holds that slice of rows with its total. The filter entity's
     * fields are reachable in the SQL under the prefix p.
     */
    Page<ProjectMxStatics> pageByParams(Page<ProjectMxStatics> page, @Param("p") ProjectMxStatics projectMxStatics,
                                        @Param("whereSql") String whereSql);

    List<Map> queryYkfpXm(@Param("whereSql") String whereSql, @Param("year") String year);

    List<Map> queryYdKXm(@Param("whereSql") String whereSql, @Param("year") String year);

    List<Map> queryDepartAll(@Param("orgCode") String orgCode);

    /**
     * Same paging contract as pageByParams, but here and in pageByFinshQyList the filter entity is
     * bound under the prefix b.
     */
    Page<ProjectMxStatics> pageByQyList(Page<ProjectMxStatics> page, @Param("b") ProjectMxStatics projectMxStatics,
                                        @Param("whereSql") String whereSql);

    Page<ProjectMxStatics> pageByFinshQyList(Page<ProjectMxStatics> page, @Param("b") ProjectMxStatics projectMxStatics,
                                             @Param("whereSql") String whereSql);

    List<Map> queryDepartConfig();
}
