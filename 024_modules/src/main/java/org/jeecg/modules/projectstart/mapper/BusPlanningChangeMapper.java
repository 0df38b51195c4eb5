package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusPlanningChange;
import org.jeecg.modules.projectstart.entity.BusPlanningChangeList;

/**
 * findByPage and findByPageTotal must get the same criteria object so the total matches the rows.
 * getByProJectId returns one object, so MyBatis throws if a project has several rows, while
 * queryPlanningChangeByProjectId returns them all. Map results are keyed by column labels.
 */
public interface BusPlanningChangeMapper extends BaseMapper<BusPlanningChange> {


    /**
    * @Description ： 实施策划列表查询
    * @param queryList 查询条件
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusPlanningChange>
    */
    List<BusPlanningChange> findByPage(BusPlanningChangeList queryList);

    /**
     * 获取总数
     *
     * @param busPlanningChangeList
     * @return
     */
    Integer findByPageTotal(BusPlanningChangeList busPlanningChangeList);

    /**
     * 查询项目计划变更记录
     *
     * @param orgCode
     * @return List<Map>
     */
    List<Map> queryPlanningChangeAll(@Param("orgCode") String orgCode);

    /**
     * 查询变更中的实施策划案列表
     * @param orgCode
     * @return List<Map>
     */
    List<Map> queryPlanningChange(@Param("orgCode") String orgCode);

    /**
    * @Description ： 根据项目id活动所有做过变更的表单
    * @param projectId 项目id
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusPlanningChange>
    */
    List<BusPlanningChange> queryPlanningChangeByProjectId(@Param("projectId") String projectId);

    /**
    * @Description ： 根据projectId获得变更实施策划案
    * @param projectId 项目id
    * @return : org.jeecg.modules.projectstart.entity.BusPlanningChange
    */
    BusPlanningChange getByProJectId(@Param("projectId") String projectId);

    /**
    * @Description ： 分页查询
    * @param page 查询条件 page
    * @param b 查询条件 b
    * @param whereSql 机构条件
    * @return : IPage[org.jeecg.modules.projectstart.entity.BusPlanningChange]
    */
    Page<BusPlanningChange> pageByParams(Page<BusPlanningChange> page, @Param("b") BusPlanningChange b, @Param("whereSql") String whereSql);

}
