package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocation;

/**
 * sy_cost_allocation
 */
public interface SyCostAllocationMapper extends BaseMapper<SyCostAllocation> {
}
