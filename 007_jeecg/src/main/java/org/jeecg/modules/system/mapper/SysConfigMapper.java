package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.system.entity.SysConfig;

public interface SysConfigMapper extends BaseMapper<SysConfig> {

    /** The setting of that code, or null. */
    SysConfig getByParamCode(@Param("paramCode") String paramCode);
}
