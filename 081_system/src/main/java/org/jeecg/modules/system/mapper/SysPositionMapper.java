package org.jeecg.modules.system.mapper;

import org.apache.ibatis.annotations.Param;

public interface SysPositionMapper {

    /** The code of the position (sys_position) of that name, or null. */
    String getOne(@Param("name") String name);
}
