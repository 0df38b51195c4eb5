/*
 * Expense lines get the inherited IService operations and one extra lookup by header.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;

import java.util.List;

/**
 * 成本分配子表_费用支出
 */
public interface ISyCostAllocationCostpayService extends IService<SyCostAllocationCostpay> {

    /**
     * mainId is the owning header's id.
     */
    List<SyCostAllocationCostpay> selectByMainId(String mainId);
}
