/*
 * Spring service over the trim lines of a cost allocation. It reuses ServiceImpl for saving,
 * updating and removing, and it passes the header-id query through to its mapper unchanged.
 */
package org.jeecg.modules.cost.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;
import org.jeecg.modules.cost.mapper.SyCostAllocationIngredientMapper;
import org.jeecg.modules.cost.service.ISyCostAllocationIngredientService;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * 成本分配子表_辅料
 */
@Service
public class SyCostAllocationIngredientServiceImpl extends ServiceImpl<SyCostAllocationIngredientMapper, SyCostAllocationIngredient> implements ISyCostAllocationIngredientService {

    @Override
    public List<SyCostAllocationIngredient> selectByMainId(String mainId) {
        // The mapper's list comes back unchanged. Ordering, filtering by deletion flag and the
        // result for a null mainId all depend on that query.
        return baseMapper.selectByMainId(mainId);
    }
}
