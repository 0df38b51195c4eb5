/*
 * Deletes or lists one cost allocation's shipment detail lines, each tied to its header through
 * sy_cost_allocation_id.
 */
package org.jeecg.modules.cost.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;

import java.util.List;

/**
 * sy_cost_allocation_shipdetail: the lines of a cost allocation, found by its id.
 */
public interface SyCostAllocationShipdetailMapper extends BaseMapper<SyCostAllocationShipdetail> {

    /**
     * Removes all the header's shipment rows at once and returns their count.
     */
    default int deleteByMainId(String mainId) {
        return delete(new QueryWrapper<SyCostAllocationShipdetail>().eq("sy_cost_allocation_id", mainId));
    }

    /**
     * Returns an empty list when the header has no shipment rows.
     */
    default List<SyCostAllocationShipdetail> selectByMainId(String mainId) {
        return selectList(new QueryWrapper<SyCostAllocationShipdetail>().eq("sy_cost_allocation_id", mainId));
    }
}
