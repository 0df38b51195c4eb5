/*
 * Carries one cost allocation header and its five kinds of child lines between the page, the Excel
 * export and the services. Lombok @Data generates the accessors plus equals and hashCode over
 * every field, the lists included.
 */
package org.jeecg.modules.cost.vo;

import lombok.Data;
import org.jeecg.modules.cost.entity.SyCostAllocationAccident;
import org.jeecg.modules.cost.entity.SyCostAllocationCostpay;
import org.jeecg.modules.cost.entity.SyCostAllocationFabric;
import org.jeecg.modules.cost.entity.SyCostAllocationIngredient;
import org.jeecg.modules.cost.entity.SyCostAllocationShipdetail;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.util.ArrayList;
import java.util.List;

/**
 * 成本分配 as the page sends and exports it: the header's fields and its lines (none when a sheet
 * row brings only the header).
 */
@Data
public class SyCostAllocationPage {

    private String id;
    @Excel(name = "计划号", width = 15)
    private String planNum;
    @Excel(name = "款号", width = 15)
    private String poStyleNum;
    @Excel(name = "外销员", width = 15)
    private String exportSales;
    @Excel(name = "成衣合同号", width = 15)
    private String garmentContractno;
    @Excel(name = "部门", width = 15)
    private String department;
    @Excel(name = "客户简称", width = 15)
    private String customerShortame;
    @Excel(name = "加工单位", width = 15)
    private String processUnit;
    /**
     * outdata is a String, so the date is exported and read back as whatever text it holds, with
     * no date format applied.
     */
    @Excel(name = "出运日期", width = 15)
    private String outdata;
    private Integer billstatus;
    private String delFlag;

    /**
     * Each list starts empty rather than null, so callers can loop or add without a null check
     * unless a setter replaces the list with null.
     */
    private List<SyCostAllocationAccident> syCostAllocationAccidentList = new ArrayList<>();
    private List<SyCostAllocationCostpay> syCostAllocationCostpayList = new ArrayList<>();
    private List<SyCostAllocationFabric> syCostAllocationFabricList = new ArrayList<>();
    private List<SyCostAllocationIngredient> syCostAllocationIngredientList = new ArrayList<>();
    private List<SyCostAllocationShipdetail> syCostAllocationShipdetailList = new ArrayList<>();
}
