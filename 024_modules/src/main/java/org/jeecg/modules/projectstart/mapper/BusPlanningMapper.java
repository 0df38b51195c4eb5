package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningQuery;

/**
 * In queryPlanningAll and queryPlanning the Java parameter getContractYear is seen by the SQL only
 * as whereSql. Results come back as maps keyed by column labels.
 */
public interface BusPlanningMapper extends BaseMapper<BusPlanning> {

    /**
     * 不是基本盘的列表分页查询
     *
     * @param page
     * @param bc
     * @param whereSql
     * @return
     */
    Page<BusPlanningQuery> pageByParams(Page<BusPlanningQuery> page, @Param("b") BusPlanningQuery bc, @Param("whereSql") String whereSql);


    /**
    * @Description ： 盘点列表查询 planning.status 1 9 
    * @param orgCode 登录人所在组织架构
    * @return : java.util.List<java.util.Map>
    */
    List<Map> queryPlanningAll(@Param("orgCode") String orgCode, @Param("whereSql") String getContractYear);

    /**
    * @Description ： 基本盘点列表查询 planning.status 3
    * @param orgCode 登录人所在组织架构
    * @return : java.util.List<java.util.Map>
    */
    List<Map> queryPlanning(@Param("orgCode") String orgCode, @Param("whereSql") String getContractYear);

    /**
     * Returns one object; MyBatis throws if several rows match.
     */
    BusPlanning getByProJectId(@Param("projectId") String projectId);
}
