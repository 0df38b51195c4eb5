package org.jeecg.modules.cost.entity;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.io.Serializable;
import java.util.List;

/**
 * sy_cost_allocation: 成本分配 of a plan (计划号), saved (billstatus 1) or approved (2), with its lines
 * per processing unit (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_cost_allocation")
public class SyCostAllocation implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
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
    @Excel(name = "出运日期", width = 15)
    private String outdata;
    /** 1 saved, 2 approved */
    private Integer billstatus;
    private String delFlag;

    /** the fabric and ingredient lines grouped by processing unit */
    @TableField(exist = false)
    private List<JSONObject> processUnitList;
    @TableField(exist = false)
    private List<SyCostAllocationAccident> syCostAllocationAccidentList;
    @TableField(exist = false)
    private List<SyCostAllocationCostpay> syCostAllocationCostpayList;
}
