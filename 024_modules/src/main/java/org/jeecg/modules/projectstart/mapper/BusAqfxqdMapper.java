/*
 * Declares the SQL on BusAqfxqd rows beyond the generic CRUD inherited from BaseMapper: a
 * per-project list read and a per-project delete.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusAqfxqd;

public interface BusAqfxqdMapper extends BaseMapper<BusAqfxqd> {


    /**
    * @Description ： 根据projcetId获得 安全风险清单
    * @param projectId 项目id
    * @return : java.util.List<org.jeecg.modules.projectstart.entity.BusAqfxqd>
    */
    public List<BusAqfxqd> getByProjectId(String projectId);

    void deleteByProjectId(@Param("projectId") String projectId);
}
