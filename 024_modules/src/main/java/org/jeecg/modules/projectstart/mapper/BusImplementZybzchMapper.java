/*
 * Gives BusImplementZybzch, besides BaseMapper's CRUD, a delete and a single-object read, each by
 * project id bound as projectId.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusImplementZybzch;

public interface BusImplementZybzchMapper extends BaseMapper<BusImplementZybzch> {

    void deleteByProjectId(@Param("projectId") String projectId);

    BusImplementZybzch getByProjectId(@Param("projectId") String projectId);
}
