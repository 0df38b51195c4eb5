/*
 * Declares the whole-document operations on a cost allocation: its header is saved, updated or
 * deleted together with five kinds of lines, and it can be built from a plan number.
 */
package org.jeecg.modules.cost.service;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.cost.entity.SyCostAllocation;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * 成本分配: the header with its five kinds of lines
 */
public interface ISyCostAllocationService extends IService<SyCostAllocation> {

    /**
     * The five lists travel as separate arguments because the header holds only the accident and
     * expense lists, and even those are not table columns.
     */
    void saveMain(SyCostAllocation syCostAllocation, List<SyCostAllocationAccident> syCostAllocationAccidentList, List<SyCostAllocationCostpay> syCostAllocationCostpayList, List<SyCostAllocationFabric> syCostAllocationFabricList, List<SyCostAllocationIngredient> syCostAllocationIngredientList, List<SyCostAllocationShipdetail> syCostAllocationShipdetailList);

    /**
     * Takes the same argument shape as saveMain.
     */
    void updateMain(SyCostAllocation syCostAllocation, List<SyCostAllocationAccident> syCostAllocationAccidentList, List<SyCostAllocationCostpay> syCostAllocationCostpayList, List<SyCostAllocationFabric> syCostAllocationFabricList, List<SyCostAllocationIngredient> syCostAllocationIngredientList, List<SyCostAllocationShipdetail> syCostAllocationShipdetailList);

    void delMain(String id);

    /**
     * idList holds header ids; this is the batch form of delMain.
     */
    void delBatchMain(Collection<? extends Serializable> idList);

    /** The plan's figures read from the ERP, its lines grouped by processing unit. */
    SyCostAllocation queryByPlanNum(String plannum, String type);
}
