/*
 * Spring service over the fabric lines of a cost allocation. Generic persistence comes from
 * ServiceImpl, and the header-id lookup goes straight to the injected mapper.
 */
package org.jeecg.modules.cost.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;
import org.jeecg.modules.cost.mapper.SyCostAllocationFabricMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationFabricService;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 成本分配子表_面料
 */
@Service
public class SyCostAllocationFabricServiceImpl extends ServiceImpl<SyCostAllocationFabricMapper, SyCostAllocationFabric> implements ISyCostAllocationFabricService {

    @Override
    public List<SyCostAllocationFabric> selectByMainId(String mainId) {
        // There is no extra logic here, so the mapper's query alone decides which rows match
        // mainId and in what order they come back.
        return baseMapper.selectByMainId(mainId);
    }
}
