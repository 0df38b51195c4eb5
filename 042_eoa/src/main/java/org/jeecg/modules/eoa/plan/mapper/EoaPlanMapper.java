/*
 * Gives EoaPlan the CRUD queries that MyBatis-Plus BaseMapper provides.
 */
package org.jeecg.modules.eoa.plan.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.eoa.plan.entity.EoaPlan;

public interface EoaPlanMapper extends BaseMapper<EoaPlan> {
}
