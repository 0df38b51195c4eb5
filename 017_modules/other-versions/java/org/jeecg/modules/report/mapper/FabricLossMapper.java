/*
 * Declares the MyBatis-Plus mapper behind the fabric-loss report: besides the CRUD inherited from
 * BaseMapper, each method runs one query keyed by an order code, bound as the named parameter
 * "code". The @DS annotation picks the dynamic datasource for each call, with "multi-three" on
 * every method except getOrderCode, which uses "multi-two". FabricLossServiceImpl runs these
 * queries one after another and joins their rows in memory, so the rows must carry the inventory
 * code, colour and vendor fields it matches on.
 */
package org.jeecg.modules.report.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.report.entity.FabricCostAssist;
import org.jeecg.modules.report.entity.FabricCostClothes;
import org.jeecg.modules.report.entity.FabricCostInvoice;
import org.jeecg.modules.report.entity.FabricExpenses;
import org.jeecg.modules.report.entity.FabricLoss;
import org.jeecg.modules.report.entity.FabricOMOrder;
import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.entity.FabricPoOrderIn;

/**
 * @Description: 布料损耗
 */
public interface FabricLossMapper extends BaseMapper<FabricLoss> {

    /**
     * The service folds these rows into one header and reads only the contract number, cDefine22
     * and person name from each row.
     */
    @DS("multi-three")
    List<FabricLoss> getFabricLossData(@Param(value = "code") String code);

    /**
     * The service comma-joins the returned names in the order given and does not remove
     * duplicates.
     */
    @DS("multi-three")
    List<String> getPlanner(@Param(value = "code") String code);

    @DS("multi-three")
    List<String> getMakingPeople(@Param(value = "code") String code);

    /**
     * The service parses this single value into a double and uses 0 when it is null or not
     * numeric.
     */
    @DS("multi-three")
    String getNumber(@Param(value = "code") String code);

    @DS("multi-three")
    String getPrice(@Param(value = "code") String code);

    @DS("multi-two")
    String getOrderCode(@Param(value = "code") String code);

    /**
     * The service also reads this as a double with a default of 0, as the shipped finished-goods
     * quantity.
     */
    @DS("multi-three")
    String getSaleOutSum(@Param(value = "code") String code);

    // 布料采购单
    @DS("multi-three")
    List<FabricPoOrder> getPurchaseList(@Param(value = "code") String code);

    // 布料采购单(第二个布料)
    @DS("multi-three")
    List<FabricPoOrder> getPurchaseListOtherInList(@Param(value = "code") String code);
    /**
     * The service adds the iQuantityIn of every returned row onto the first row, so row order
     * decides which row's other fields appear in the report.
     */
    @DS("multi-three")
    List<FabricPoOrder> getPurchaseListOtherPurInList(@Param(value = "code") String code);

    // O/M发外订单
    @DS("multi-three")
    List<FabricOMOrder> getOmOrderListAll(@Param(value = "code") String code);

    // O/M发外订单(膏卧)
    @DS("multi-three")
    List<FabricOMOrder> getOmOrderListGw(@Param(value = "code") String code);

    // O/M发外出库单
    @DS("multi-three")
    List<Map<String, Object>> getOmOutList(@Param(value = "code") String code);

    // 款式对照表
    @DS("multi-three")
    List<Map<String, Object>> getAssemVouchList(@Param(value = "code") String code);

    // 布料采购入库单
    @DS("multi-three")
    List<FabricPoOrderIn> getPurchaseInList(@Param(value = "code") String code);

    // 费用支出表
    @DS("multi-three")
    List<FabricExpenses> getExpensesList(@Param(value = "code") String code);

    // 布料采购发票
    @DS("multi-three")
    List<FabricCostInvoice> getPurchuseInPriceList(@Param(value = "code") String code);

    // O/M发外日结出货发票
    @DS("multi-three")
    List<FabricCostInvoice> getOmInvoiceMoneyList(@Param(value = "code") String code);

    // 成品出货表
    @DS("multi-three")
    List<FabricCostClothes> getCostClothesList(@Param(value = "code") String code);

    // 辅料出货表
    @DS("multi-three")
    List<FabricCostAssist> getCostAssistList(@Param(value = "code") String code);

}
