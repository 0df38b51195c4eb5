package org.jeecg.modules.scas.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.scas.entity.SyCostAllocationSummary;
import org.jeecg.modules.scas.mapper.SyCostAllocationSummaryMapper;
import org.jeecg.modules.scas.service.ISyCostAllocationSummaryService;
import org.springframework.stereotype.Service;

/**
 * 成本分配汇总
 */
@Service
public class SyCostAllocationSummaryServiceImpl extends ServiceImpl<SyCostAllocationSummaryMapper, SyCostAllocationSummary> implements ISyCostAllocationSummaryService {
}
