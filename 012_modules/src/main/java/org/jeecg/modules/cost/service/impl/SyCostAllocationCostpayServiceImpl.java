/*
 * Spring service over the expense lines of a cost allocation. ServiceImpl gives the generic CRUD
 * through baseMapper, and the one added query is delegated to that mapper.
 */
package org.jeecg.modules.cost.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;
import org.jeecg.modules.cost.mapper.SyCostAllocationCostpayMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationCostpayService;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 成本分配子表_费用支出
 */
@Service
public class SyCostAllocationCostpayServiceImpl extends ServiceImpl<SyCostAllocationCostpayMapper, SyCostAllocationCostpay> implements ISyCostAllocationCostpayService {

    @Override
    public List<SyCostAllocationCostpay> selectByMainId(String mainId) {
        // The mapper's list goes back as it is. Any handling of null, empty or unknown mainId is
        // left to the mapper's query.
        return baseMapper.selectByMainId(mainId);
    }
}
