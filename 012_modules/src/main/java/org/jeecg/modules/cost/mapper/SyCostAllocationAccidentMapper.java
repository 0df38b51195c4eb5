/*
 * Deletes or lists one cost allocation's accident lines by matching column sy_cost_allocation_id
 * to the header id.
 */
package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;

import java.util.List;

/**
 * sy_cost_allocation_accident: the lines of a cost allocation, found by its id.
 */
public interface SyCostAllocationAccidentMapper extends BaseMapper<SyCostAllocationAccident> {

    /**
     * Returns the count of rows removed; zero when the header has none.
     */
    default int deleteByMainId(String mainId) {
        return delete(new QueryWrapper<SyCostAllocationAccident>().eq("sy_cost_allocation_id", mainId));
    }

    /**
     * Yields an empty list, not null, when nothing matches.
     */
    default List<SyCostAllocationAccident> selectByMainId(String mainId) {
        return selectList(new QueryWrapper<SyCostAllocationAccident>().eq("sy_cost_allocation_id", mainId));
    }
}
