/*
 * Deletes or lists one cost allocation's fabric lines by header id; rows also carry the
 * processUnit that the header groups them by.
 */
package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;

import java.util.List;

/**
 * sy_cost_allocation_fabric: the lines of a cost allocation, found by its id.
 */
public interface SyCostAllocationFabricMapper extends BaseMapper<SyCostAllocationFabric> {

    /**
     * One statement removes every matching row and returns the count.
     */
    default int deleteByMainId(String mainId) {
        return delete(new QueryWrapper<SyCostAllocationFabric>().eq("sy_cost_allocation_id", mainId));
    }

    /**
     * No ordering is applied, so rows come back in whatever order the database gives.
     */
    default List<SyCostAllocationFabric> selectByMainId(String mainId) {
        return selectList(new QueryWrapper<SyCostAllocationFabric>().eq("sy_cost_allocation_id", mainId));
    }
}
