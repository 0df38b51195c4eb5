/*
 * Adds to BaseMapper's BusImplementGoals CRUD a read and a delete keyed by project id. The read
 * returns one object, so MyBatis raises an error if the project matches several rows.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusImplementGoals;

public interface BusImplementGoalsMapper extends BaseMapper<BusImplementGoals> {


    /**
    * @Description ： 根据projectId获取实施目标策划表
    * @param projectId 项目id
    * @return : org.jeecg.modules.projectstart.entity.BusImplementGoals
    */
    public BusImplementGoals getByProjectId(@Param("projectId") String projectId);

    void deleteByProjectId(@Param("projectId") String projectId);
}
