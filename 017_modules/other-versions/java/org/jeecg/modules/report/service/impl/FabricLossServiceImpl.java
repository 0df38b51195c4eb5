/*
 * Builds a fabric-loss report for one order code by running the mapper's queries and merging their
 * rows in memory. getFabricLossData first folds the header rows into a single FabricLoss of
 * comma-joined distinct values. It then gives each fabric purchase line its outbound total,
 * matched by inventory code and colour, its leftover quantity and rate, and its receipt rows.
 * After that it appends extra material lines, splits O/M orders into two groups and totals invoice
 * cost per vendor. getFabricLossDatas instead delegates to the purchase-order and O/M order
 * services and returns both lists in a map.
 */
package org.jeecg.modules.report.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.FabricCostAssist;
import org.jeecg.modules.report.entity.FabricCostClothes;
import org.jeecg.modules.report.entity.FabricCostInvoice;
import org.jeecg.modules.report.entity.FabricExpenses;
import org.jeecg.modules.report.entity.FabricLoss;
import org.jeecg.modules.report.entity.FabricOMOrder;
import org.jeecg.modules.report.entity.FabricPoOrder;
import org.jeecg.modules.report.entity.FabricPoOrderIn;
import org.jeecg.modules.report.mapper.FabricLossMapper;
import org.jeecg.modules.report.service.IFabricLossService;
import org.jeecg.modules.report.service.IFabricOmOrderService;
import org.jeecg.modules.report.service.IFabricPoOrderService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean that inherits MyBatis-Plus CRUD for FabricLoss through ServiceImpl, while the report
 * queries go through the injected mapper.
 */
@Service
public class FabricLossServiceImpl extends ServiceImpl<FabricLossMapper, FabricLoss> implements IFabricLossService {

    private static final Logger log = LoggerFactory.getLogger(FabricLossServiceImpl.class);

    @Autowired
    private FabricLossMapper fabricLossMapper;

    /**
     * Used only by getFabricLossDatas, not by the single-object report.
     */
    @Autowired
    private IFabricPoOrderService fabricPoOrderService;// 布料采购订单

    @Autowired
    private IFabricOmOrderService fabricOmOrderService;// O/M发外订单


    /**
     * Returns null for an empty code; otherwise returns a FabricLoss assembled only in memory, and
     * nothing is written back.
     */
    @Override
    public FabricLoss getFabricLossData(String code) {
        if (oConvertUtils.isNotEmpty(code)) {
            FabricLoss ret = new FabricLoss();
            ret.setCCode(code);

            // The lists keep first-seen order and drop repeats through contains, so rows with
            // contract numbers "A", "", "A", "B" give "A,B".
            List<String> lstContractNo = new ArrayList<>();
            List<String> lstCdefine22 = new ArrayList<>();
            List<String> lstCpersonName = new ArrayList<>();

            List<FabricLoss> fabricLossList = fabricLossMapper.getFabricLossData(code);
            for(FabricLoss fabricLoss : fabricLossList) {
                if (oConvertUtils.isNotEmpty(fabricLoss.getContractNo())) {
                    if (!lstContractNo.contains(fabricLoss.getContractNo())) {
                        lstContractNo.add(fabricLoss.getContractNo());
                    }
                }
                if (oConvertUtils.isNotEmpty(fabricLoss.getCDefine22())) {
                    if (!lstCdefine22.contains(fabricLoss.getCDefine22())) {
                        lstCdefine22.add(fabricLoss.getCDefine22());
                    }
                }
                if (oConvertUtils.isNotEmpty(fabricLoss.getCPersonName())) {
                    if (!lstCpersonName.contains(fabricLoss.getCPersonName())) {
                        lstCpersonName.add(fabricLoss.getCPersonName());
                    }
                }
            }

            // Each joined field stays unset when no row had a non-empty value for it.
            if (lstContractNo.size() > 0) {
                ret.setContractNo(String.join(",", lstContractNo));
            }

            if (lstCdefine22.size() > 0) {
                ret.setCDefine22(String.join(",", lstCdefine22));
            }

            if (lstCpersonName.size() > 0) {
                ret.setCPersonName(String.join(",", lstCpersonName));
            }

            List<String> makingPeople = fabricLossMapper.getMakingPeople(code);
            if (oConvertUtils.listIsNotEmpty(makingPeople)) {
                ret.setMakingPeople(String.join(",", makingPeople));
            }

            List<String> planner = fabricLossMapper.getPlanner(code);
            if (oConvertUtils.listIsNotEmpty(planner)) {
                ret.setPlanner(String.join(",", planner));
            }

            // The report date is the moment of generation, not a value stored with the order.
            ret.setDateTime(DateUtils.getDate());// 现在时间
            // 成品采购数量
            ret.setNumber(oConvertUtils.getDouble(fabricLossMapper.getNumber(code), 0.00));
            // 成品出货数量
            ret.setOutboundNumber(oConvertUtils.getDouble(fabricLossMapper.getSaleOutSum(code), 0.00));

            // These three lists are fetched once and then filtered in memory for every purchase
            // line in the loop below.
            List<FabricPoOrder> fabricPoOrderList = fabricLossMapper.getPurchaseList(code);
            List<Map<String, Object>> fabricOmOutList = fabricLossMapper.getOmOutList(code);
            List<Map<String, Object>> fabricAssemVouchList = fabricLossMapper.getAssemVouchList(code);


            List<FabricPoOrderIn> fabricPoOrderInList = fabricLossMapper.getPurchaseInList(code);
            // Per receipt, quantity not yet invoiced = received − invoiced and not yet settled =
            // received − settled, e.g. 100.5 − 40.25 = 60.25, rounded half-up to 4 decimals to
            // strip double noise.
            for(FabricPoOrderIn fabricPoOrderIn : fabricPoOrderInList) {
                BigDecimal bNum = new BigDecimal(fabricPoOrderIn.getIQuantity() - fabricPoOrderIn.getIQuantityInvoice());
                fabricPoOrderIn.setIQuantityNInvoice(bNum.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());

                bNum = new BigDecimal(fabricPoOrderIn.getIQuantity() - fabricPoOrderIn.getIQuantitySettle());
                fabricPoOrderIn.setIQuantityNSettle(bNum.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
            }

            // Each purchase line is enriched in place, so the list passed to ret later already
            // carries these totals.
            for(FabricPoOrder fabricPoORder : fabricPoOrderList) {

                // Assembly-voucher rows for this fabric, matched on code and colour read from the
                // map keys "cInvCode" and "cColor".
                List<Map<String, Object>> tmpAssemVouchList = fabricAssemVouchList.stream()
                        .filter(e -> oConvertUtils.getString(e.get("cInvCode")).equals(fabricPoORder.getCInvCode()) && oConvertUtils.getString(e.get("cColor")).equals(fabricPoORder.getCColor()))
                        .collect(Collectors.toList());

                List<Map<String, Object>> tmpOmOutList1 = fabricOmOutList.stream()
                        .filter(e -> oConvertUtils.getString(e.get("cInvCode")).equals(fabricPoORder.getCInvCode()) && oConvertUtils.getString(e.get("cColor")).equals(fabricPoORder.getCColor()))
                        .collect(Collectors.toList());

                // Adds outbound rows whose code and colour equal the "cInvCode2"/"cColor2" of any
                // matched assembly row, so quantities issued under the paired item count toward
                // this fabric too.
                List<Map<String, Object>> tmpOmOutList2 = fabricOmOutList.stream()
                        .filter(out1 -> tmpAssemVouchList.stream().filter(e -> oConvertUtils.getString(e.get("cInvCode2")).equals(oConvertUtils.getString(out1.get("cInvCode"))) &&
                                oConvertUtils.getString(e.get("cColor2")).equals(oConvertUtils.getString(out1.get("cColor")))).count() > 0)
                        .collect(Collectors.toList());

                tmpOmOutList1.addAll(tmpOmOutList2);

                List<String> omcVenAbbNameList =  new ArrayList<>();
                double outSum = 0;

                // Sums the "iQuantity" of every collected outbound row and gathers the distinct
                // vendor short names in first-seen order.
                for(Map<String, Object> out : tmpOmOutList1) {
                    outSum += oConvertUtils.getDouble(out.get("iQuantity").toString(), 0.00);

                    String omcVenAbbName = oConvertUtils.getString(out.get("cVenAbbName"));
                    if (!omcVenAbbNameList.contains(omcVenAbbName)) {
                        omcVenAbbNameList.add(omcVenAbbName);
                    }
                }
                // The outsourcing vendor field stays unset when no outbound row matched.
                if (omcVenAbbNameList.size() > 0) {
                    fabricPoORder.setOmcVenAbbName(String.join(",", omcVenAbbNameList));
                }

                BigDecimal bOutSum = new BigDecimal(outSum);
                outSum = bOutSum.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

                fabricPoORder.setIQuantityOut(outSum);

                // Leftover = received − issued, and rate = leftover / received, e.g. 200 in and
                // 185 out give 15 and 0.075; the rate stays 0 when nothing was received, avoiding
                // division by zero.
                double leftSum = fabricPoORder.getIQuantityIn() - fabricPoORder.getIQuantityOut();
                BigDecimal bLeftSum = new BigDecimal(leftSum);
                leftSum = bLeftSum.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

                fabricPoORder.setIQuantityLeft(leftSum);

                double leftRate = 0.00;
                if (fabricPoORder.getIQuantityIn() != 0.00) {
                    leftRate = leftSum / fabricPoORder.getIQuantityIn();
                }
                BigDecimal bLeftRate = new BigDecimal(leftRate);
                leftRate = bLeftRate.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

                fabricPoORder.setIQuantityLeftRate(leftRate);

                // Attaches this fabric's receipt rows, computed above; colour is compared via
                // getString on both sides.
                List<FabricPoOrderIn> tmpFabricPoOrderInList = fabricPoOrderInList.stream()
                        .filter(e -> e.getCInvCode().equals(fabricPoORder.getCInvCode()) && oConvertUtils.getString(e.getCColor()).equals(oConvertUtils.getString(fabricPoORder.getCColor()))).collect(Collectors.toList());

                fabricPoORder.setFabricPoOrderInList(tmpFabricPoOrderInList);
            }

            // 其它物料(剥面)
            List<FabricPoOrder> fabricPoOrderTempList = fabricLossMapper.getPurchaseListOtherPurInList(code);
            // Collapses the other-material rows into the first one by adding up their received
            // quantities (10, 5 and 2.5 give 17.5). That row skipped the enrichment loop, so its
            // outbound and leftover fields are as the query returned them.
            if (fabricPoOrderTempList.size() > 0) {

                // 第一个订单
                FabricPoOrder fabricPoOrderFirst = fabricPoOrderTempList.get(0);
                // 将其余订单入库数量累加
                for(int i=1; i < fabricPoOrderTempList.size(); i++) {
                    fabricPoOrderFirst.setIQuantityIn(fabricPoOrderFirst.getIQuantityIn() + fabricPoOrderTempList.get(i).getIQuantityIn());
                }

                fabricPoOrderList.add(fabricPoOrderFirst);

            }
            // 其它物料(举证)
            fabricPoOrderTempList = fabricLossMapper.getPurchaseListOtherInList(code);
            // Only the first row of this query is appended; any later rows are dropped.
            if (fabricPoOrderTempList.size() > 0) {
                fabricPoOrderList.add(fabricPoOrderTempList.get(0));
            }

            ret.setFabricPoOrderList(fabricPoOrderList);


            // O/M发外订单
            List<FabricOMOrder> fabricOMOrderList1 = fabricLossMapper.getOmOrderListAll(code);
            // Loss % = (1 − in / out) × 100, written to 2 decimals with "%", e.g. out 100 and in
            // 97 give "3.00%"; "0.00%" when nothing went out.
            for(FabricOMOrder fabricOMOrder : fabricOMOrderList1) {

                double dLoss = 0.00;
                if (fabricOMOrder.getIQuantityOut() != 0.00) {
                    dLoss = (1 - fabricOMOrder.getIQuantityIn() / fabricOMOrder.getIQuantityOut()) * 100;
                }
                BigDecimal bDLoss = new BigDecimal(dLoss);

                fabricOMOrder.setCQuantityLoss(bDLoss.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%");

                // Over/short = received − ordered, e.g. 97 − 100 = −3, rounded to 4 decimals.
                double dMoreLess = fabricOMOrder.getIQuantityIn() - fabricOMOrder.getIQuantity();
                BigDecimal bDMoreLess = new BigDecimal(dMoreLess);

                fabricOMOrder.setIQuantityMoreLess(bDMoreLess.setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue());
            }
            // O/M发外订单(膏卧)
            List<FabricOMOrder> fabricOMOrderList2 = fabricLossMapper.getOmOrderListGw(code);
            // Splits all O/M orders by whether the second query has a row with the same code and
            // colour; each order lands in exactly one of the two lists.
            List<FabricOMOrder> fabricOMOrderListGn = fabricOMOrderList1.stream().filter(all ->
                    fabricOMOrderList2.stream().filter(gw ->
                            all.getCInvCode().equals(gw.getCInvCode()) && all.getCColor().equals(gw.getCColor())).count() == 0).collect(Collectors.toList());
            List<FabricOMOrder> fabricOMOrderListGw = fabricOMOrderList1.stream().filter(all ->
                    fabricOMOrderList2.stream().filter(gw ->
                            all.getCInvCode().equals(gw.getCInvCode()) && all.getCColor().equals(gw.getCColor())).count() > 0).collect(Collectors.toList());

            ret.setFabricOMOrderList1(fabricOMOrderListGn);// 非膏卧

            ret.setFabricOMOrderList2(fabricOMOrderListGw);// 膏卧

            // 费用支出 - 费用支出表
            List<FabricExpenses> fabricExpensesList = fabricLossMapper.getExpensesList(code);

            // Expense rows are passed through unchanged.
            ret.setFabricExpensesList(fabricExpensesList);

            // 销售发票 -> 布料采购发票
            List<FabricCostInvoice> fabricCostInvoiceList1 = fabricLossMapper.getPurchuseInPriceList(code);

            List<FabricCostInvoice> fabricCostInvoiceList = new ArrayList<>();

            // Groups purchase-invoice rows by vendor name plus short name. The first row of a
            // group fixes its vendor name and unit cost, and each row then adds cost for the O/M
            // orders with the same vendor and inventory code.
            for(FabricCostInvoice fabricCostInvoice : fabricCostInvoiceList1) {
                Optional<FabricCostInvoice> findItem = fabricCostInvoiceList.stream()
                        .filter(e -> e.getCVCName().equals(fabricCostInvoice.getCVCName()) && e.getCVenAbbName().equals(fabricCostInvoice.getCVenAbbName())).findFirst();

                FabricCostInvoice newItem = new FabricCostInvoice();

                if (findItem.isPresent()) {
                    newItem = findItem.get();
                } else {
                    newItem.setIMoney(new Double(0.00));// 发票成本
                    newItem.setCVCName(fabricCostInvoice.getCVCName());// 供应商名称
                    newItem.setCVenName(fabricCostInvoice.getCVenName());// 供应商
                    newItem.setCVenAbbName(fabricCostInvoice.getCVenAbbName());// 供应商简称
                    newItem.setIUnitCost(fabricCostInvoice.getIUnitCost());// 单价
                    fabricCostInvoiceList.add(newItem);
                }

                // Sums outbound quantity over all O/M orders of both groups, which already hold
                // the loss fields set above.
                double outSum = fabricOMOrderList1.stream().filter(e -> e.getCVCName().equals(fabricCostInvoice.getCVCName()) &&
                        e.getCVenAbbName().equals(fabricCostInvoice.getCVenAbbName()) &&
                        e.getCInvCode().equals(fabricCostInvoice.getCInvCode())).mapToDouble(FabricOMOrder::getIQuantityOut).sum();

                // Uses the group's unit cost, not this row's, e.g. 12.5 × (40 + 20) = 750 added to
                // the running money.
                outSum = outSum * newItem.getIUnitCost() + newItem.getIMoney();

                newItem.setIMoney(outSum);
            }

            List<FabricCostInvoice> fabricCostInvoiceList2 = fabricLossMapper.getOmInvoiceMoneyList(code);

            // O/M invoice rows are appended as returned, after the aggregated rows, without
            // merging into them.
            fabricCostInvoiceList.addAll(fabricCostInvoiceList2);

            ret.setFabricCostInvoiceList(fabricCostInvoiceList);

            List<FabricCostClothes> fabricCostClothesList  = fabricLossMapper.getCostClothesList(code);
            ret.setFabricCostClothesList(fabricCostClothesList);

            // 出货时间只保留日期部分
            for(FabricCostClothes fabricCostClothes : fabricCostClothesList) {
                // Cuts ship times longer than 10 characters to their first 10, e.g. "yyyy-MM-dd
                // HH:mm:ss" becomes "yyyy-MM-dd". It still works after setFabricCostClothesList
                // because ret holds this same list.
                if (fabricCostClothes.getCShipTime() != null && fabricCostClothes.getCShipTime().length() > 10) {
                    fabricCostClothes.setCShipTime(fabricCostClothes.getCShipTime().substring(0, 10));
                }
            }

            List<FabricCostAssist> fabricCostAssistList = fabricLossMapper.getCostAssistList(code);
            ret.setFabricCostAssistList(fabricCostAssistList);

            return ret;
        }
        return null;
    }

    @Override
    public Map<String, Object> getFabricLossDatas(String code) {
        Map<String, Object> map = new HashMap<>();
        if (oConvertUtils.isNotEmpty(code)) {

            // 布料采购订单
            List<FabricPoOrder> poOrderData = fabricPoOrderService.getPoOrderData(code);

            // O/M发外订单
            List<FabricOMOrder> fabricOMOrderData = fabricOmOrderService.getFabricOMOrderData(code);

            map.put("poOrder", poOrderData);
            map.put("omOrder", fabricOMOrderData);

        }
        return map;
    }

}
