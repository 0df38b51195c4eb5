/*
 * Removes or fetches one cost allocation's expense lines by equality on sy_cost_allocation_id,
 * which links each line to its header.
 */
package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;

import java.util.List;

/**
 * sy_cost_allocation_costpay: the lines of a cost allocation, found by its id.
 */
public interface SyCostAllocationCostpayMapper extends BaseMapper<SyCostAllocationCostpay> {

    /**
     * Returns the deleted row count, zero if none matched.
     */
    default int deleteByMainId(String mainId) {
        return delete(new QueryWrapper<SyCostAllocationCostpay>().eq("sy_cost_allocation_id", mainId));
    }

    /**
     * A null id matches no rows, since SQL = NULL is never true.
     */
    default List<SyCostAllocationCostpay> selectByMainId(String mainId) {
        return selectList(new QueryWrapper<SyCostAllocationCostpay>().eq("sy_cost_allocation_id", mainId));
    }
}
