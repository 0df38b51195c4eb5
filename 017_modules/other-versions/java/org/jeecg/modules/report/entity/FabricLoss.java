/*
 * Holds the header of a fabric-loss report: style and order identifiers, quantities, prices kept
 * as strings, a delivery date, and lists for purchase, issue, return, expense, invoice,
 * garment-stock and auxiliary-cost lines. Lombok generates accessors, equals, hashCode and
 * toString, and its setters return the object so calls can chain.
 */
package org.jeecg.modules.report.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 面料损耗==表头
 */
@ApiModel(value = "面料损耗-表头", description = "面料损耗-表头")
@Data
@Accessors(chain = true)
@ToString
public class FabricLoss {
    // 款号
    private String cCode;
    // 客户货号
    private String cDefine22;
    private String cPersonName;
    // 跟单人员
    private String planner;
    // 数量
    private double number;
    // 出库数量
    private double outboundNumber;
    // 做货人
    private String makingPeople;
    // 实际价格
    private String actualPrice;
    // 单价
    private String price;
    /**
     * The contract number and order code are plain strings with no format annotations, so JSON
     * binding passes them through as-is.
     */
    private String contractNo;
    private String orderCode;
    // 交货时间date
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date dateTime;
    // 采购单
    List<FabricPoOrder> fabricPoOrderList;
    // 领料单
    List<FabricOMOrder> fabricOMOrderList1;
    // 退料单
    List<FabricOMOrder> fabricOMOrderList2;
    // 费用说明
    List<FabricExpenses> fabricExpensesList;
    // 发票明细
    List<FabricCostInvoice> fabricCostInvoiceList;
    // 成衣备货
    List<FabricCostClothes> fabricCostClothesList;
    // 辅助成本
    List<FabricCostAssist> fabricCostAssistList;

}
