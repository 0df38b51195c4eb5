/*
 * Provides BusFinance only the generic CRUD inherited from BaseMapper.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.projectstart.entity.BusFinance;

public interface BusFinanceMapper extends BaseMapper<BusFinance> {


}
