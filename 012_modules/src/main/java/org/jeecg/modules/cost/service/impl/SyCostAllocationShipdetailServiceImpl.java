/*
 * Spring service over the shipping-detail lines of a cost allocation. ServiceImpl provides the
 * standard operations, and selectByMainId forwards its argument to the mapper and returns what it
 * gets.
 */
package org.jeecg.modules.cost.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;
import org.jeecg.modules.cost.mapper.SyCostAllocationShipdetailMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationShipdetailService;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 成本分配子表_发运明细
 */
@Service
public class SyCostAllocationShipdetailServiceImpl extends ServiceImpl<SyCostAllocationShipdetailMapper, SyCostAllocationShipdetail> implements ISyCostAllocationShipdetailService {

    @Override
    public List<SyCostAllocationShipdetail> selectByMainId(String mainId) {
        // This method adds no checks or caching, so each call runs the mapper query again and
        // returns its list as is.
        return baseMapper.selectByMainId(mainId);
    }
}
