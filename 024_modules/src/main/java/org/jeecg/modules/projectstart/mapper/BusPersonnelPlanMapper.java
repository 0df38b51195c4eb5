package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusPersonnelPlan;

/**
 * The Page argument to pageByParams carries paging. The SQL sees the criteria as bus and whereSql.
 * getByProjectId returns a list here, so several plans per project are allowed, and
 * deleteByProjectId removes them all.
 */
public interface BusPersonnelPlanMapper extends BaseMapper<BusPersonnelPlan> {


    /**
    * @Description ： 分页查询
    * @param page 查询条件 page
    * @param bus 查询条件 bus
    * @param whereSql 机构条件
    * @return : IPage[org.jeecg.modules.projectstart.entity.BusPersonnelPlan]
    */
    Page<BusPersonnelPlan> pageByParams(Page<BusPersonnelPlan> page, @Param("bus") BusPersonnelPlan bus, @Param("whereSql") String whereSql);

    /**
    * @Description ： 根据projectId删除安全、应急人员计划
    * @param projectId 项目id
    * @return : void
    */
    void deleteByProjectId(@Param("projectId") String projectId);

    /**
    * @Description ： 根据projectId查询安全、应急人员计划
    * @param projectId 项目id
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusPersonnelPlan>
    */
    List<BusPersonnelPlan> getByProjectId(@Param("projectId") String projectId);
}
