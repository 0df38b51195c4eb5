/*
 * Fabric lines: standard IService operations plus listing the lines of one header.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;

import java.util.List;

/**
 * 成本分配子表_面料
 */
public interface ISyCostAllocationFabricService extends IService<SyCostAllocationFabric> {

    /**
     * mainId is the SyCostAllocation header's id.
     */
    List<SyCostAllocationFabric> selectByMainId(String mainId);
}
