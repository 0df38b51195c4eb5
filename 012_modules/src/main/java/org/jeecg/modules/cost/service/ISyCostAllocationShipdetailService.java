/*
 * Declares a MyBatis-Plus service over SyCostAllocationShipdetail rows and adds one query keyed by
 * a header id.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;

import java.util.List;

/**
 * 成本分配子表_发运明细
 */
public interface ISyCostAllocationShipdetailService extends IService<SyCostAllocationShipdetail> {

    List<SyCostAllocationShipdetail> selectByMainId(String mainId);
}
