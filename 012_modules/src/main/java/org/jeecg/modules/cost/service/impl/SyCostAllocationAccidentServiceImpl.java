/*
 * Spring service over the accident lines of a cost allocation. The inherited ServiceImpl supplies
 * the CRUD operations, and selectByMainId hands off to the mapper.
 */
package org.jeecg.modules.cost.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;
import org.jeecg.modules.cost.mapper.SyCostAllocationAccidentMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationAccidentService;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 成本分配子表_事故单
 */
@Service
public class SyCostAllocationAccidentServiceImpl extends ServiceImpl<SyCostAllocationAccidentMapper, SyCostAllocationAccident> implements ISyCostAllocationAccidentService {

    @Override
    public List<SyCostAllocationAccident> selectByMainId(String mainId) {
        // The mapper's result for mainId reaches the caller unchanged, with no filtering or
        // defaulting here, even for null or an unknown id.
        return baseMapper.selectByMainId(mainId);
    }
}
