/*
 * Deletes or lists one cost allocation's ingredient lines, selected by equality between
 * sy_cost_allocation_id and the header id.
 */
package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;

import java.util.List;

/**
 * sy_cost_allocation_ingredient: the lines of a cost allocation, found by its id.
 */
public interface SyCostAllocationIngredientMapper extends BaseMapper<SyCostAllocationIngredient> {

    /**
     * Returns the affected row count; a header without ingredient lines yields zero.
     */
    default int deleteByMainId(String mainId) {
        return delete(new QueryWrapper<SyCostAllocationIngredient>().eq("sy_cost_allocation_id", mainId));
    }

    /**
     * Unordered, and empty rather than null when none match.
     */
    default List<SyCostAllocationIngredient> selectByMainId(String mainId) {
        return selectList(new QueryWrapper<SyCostAllocationIngredient>().eq("sy_cost_allocation_id", mainId));
    }
}
