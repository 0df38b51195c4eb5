package org.jeecg.modules.scas.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.scas.entity.SyCostAllocationSummary;

/**
 * 成本分配汇总
 */
public interface ISyCostAllocationSummaryService extends IService<SyCostAllocationSummary> {
}
