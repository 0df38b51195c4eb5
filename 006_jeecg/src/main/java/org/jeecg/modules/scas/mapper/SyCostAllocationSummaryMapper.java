package org.jeecg.modules.scas.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.scas.entity.SyCostAllocationSummary;

/**
 * 成本分配汇总
 */
public interface SyCostAllocationSummaryMapper extends BaseMapper<SyCostAllocationSummary> {
}
