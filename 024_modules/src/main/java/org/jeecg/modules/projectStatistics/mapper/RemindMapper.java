/*
 * Declares the MyBatis-Plus mapper for Remind rows with four paged queries. The first two filter
 * by orgCode and a nowTime string; the last two take a Remind entity bound as r plus a whereSql
 * string.
 */
package org.jeecg.modules.projectStatistics.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectStatistics.entity.Remind;

public interface RemindMapper extends BaseMapper<Remind> {

    Page<Remind> pageByParams(Page<Remind> page, @Param("orgCode") String orgCode, @Param("nowTime") String nowTime);

    Page<Remind> pageByWdkListParams(Page<Remind> page, @Param("orgCode") String orgCode, @Param("nowTime") String nowTime);

    Page<Remind> pageByYkFpList(Page<Remind> page, @Param("r") Remind remind, @Param("whereSql") String whereSql);

    Page<Remind> pageByYdkList(Page<Remind> page, @Param("r") Remind remind, @Param("whereSql") String whereSql);
}
