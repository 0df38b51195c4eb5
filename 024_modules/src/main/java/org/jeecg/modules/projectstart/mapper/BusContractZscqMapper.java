/*
 * Adds to BaseMapper's BusContractZscq CRUD a list read and a delete, both scoped to a project id
 * bound as projectId.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusContractZscq;

public interface BusContractZscqMapper extends BaseMapper<BusContractZscq> {


    public List<BusContractZscq> getByProjectId(@Param("projectId") String projectId);

    void deleteByProjectId(@Param("projectId") String projectId);
}
