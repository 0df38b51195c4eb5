/*
 * Ingredient lines: inherited IService operations plus a per-header lookup.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;

import java.util.List;

/**
 * 成本分配子表_辅料
 */
public interface ISyCostAllocationIngredientService extends IService<SyCostAllocationIngredient> {

    /**
     * mainId is the id of the owning header.
     */
    List<SyCostAllocationIngredient> selectByMainId(String mainId);
}
