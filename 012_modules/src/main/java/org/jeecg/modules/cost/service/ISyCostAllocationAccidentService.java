/*
 * Generic IService operations on accident lines, plus a lookup by header id.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;

import java.util.List;

/**
 * 成本分配子表_事故单
 */
public interface ISyCostAllocationAccidentService extends IService<SyCostAllocationAccident> {

    /**
     * mainId is the id of the owning SyCostAllocation header.
     */
    List<SyCostAllocationAccident> selectByMainId(String mainId);
}
