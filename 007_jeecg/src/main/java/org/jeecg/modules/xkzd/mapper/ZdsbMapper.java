/*
 * Mapper for Zdsbxx rows with one lookup by SBBH.
 */
package org.jeecg.modules.xkzd.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.xkzd.entity.Zdsbxx;

public interface ZdsbMapper extends BaseMapper<Zdsbxx> {
    /**
     * Returns null when no row matches and throws if several rows share the SBBH.
     */
    @Select("select * from tab_xkzd_zdsbxx where SBBH=#{sbbh} ")
    Zdsbxx selectBySbbh(@Param("sbbh")String sbbh);

}
