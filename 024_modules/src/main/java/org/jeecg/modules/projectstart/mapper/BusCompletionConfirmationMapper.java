package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmation;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmationList;

/**
 * findByPage and findByPageTotal take the same query object, so both must get the same criteria or
 * the total will not match the rows shown. getByProjectId returns one object and MyBatis throws if
 * a project has several rows; queryIdByprojectId returns the list instead. Map results are keyed
 * by the column labels of the SQL. The Page argument to pageByParams is the paging request, and
 * the SQL sees the other two arguments as b and whereSql.
 */
public interface BusCompletionConfirmationMapper extends BaseMapper<BusCompletionConfirmation> {


    /**
    * @Description ：完成情况确认单列表查询
    * @param queryList 查询条件
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusCompletionConfirmation>
    */
    List<BusCompletionConfirmation> findByPage(BusCompletionConfirmationList queryList);

    /**
    * @Description ：列表查询结果总数
    * @param busCompletionConfirmationList 查询条件
    * @return : java.lang.Integer
    */
    Integer findByPageTotal(BusCompletionConfirmationList busCompletionConfirmationList);

    /**
    * @Description ： 根据projectId 获得完成情况确认单
    * @param projectId 项目id
    * @return : org.jeecg.modules.projectstart.entity.BusCompletionConfirmation
    */
    BusCompletionConfirmation getByProjectId(@Param("projectId") String projectId);

    /**
    * @Description ：根据项目id查询完成情况确认单
    * @param projectId 项目ID
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusCompletionConfirmation>
    */
    List<BusCompletionConfirmation> queryIdByprojectId(@Param("projectId") String projectId);

    /**
    * @Description ： 查询变更中列表
    * @param projectId 项目id
    * @return : java.util.List<java.util.Map>
    */
    List<Map> queryPlanningChange(@Param("projectId") String projectId);

    /**
    * @Description ：查询执行中的项目列表 planning.status = 4
    * @param projectId 项目id
    * @return : java.util.List<java.util.Map>
    */
    List<Map> queryPlanning(@Param("projectId") String projectId);

    /**
    * @Description ： 启动令列表 启动令状态为已签发
    * @param projectId 项目id
    * @return : java.util.List<java.util.Map>
    */
    List<Map>  queryOrder(@Param("projectId") String projectId);

    /**
     * @Description ： 分页查询
     * @param page 查询条件 page
     * @param b 查询条件 b
     * @param  whereSql 查询条件 whereSql
     * @return : IPage[org.jeecg.modules.projectstart.entity.BusCompletionConfirmation]
     */
    Page<BusCompletionConfirmation> pageByParams(Page<BusCompletionConfirmation> page, @Param("b") BusCompletionConfirmation b, @Param("whereSql") String whereSql);
}
