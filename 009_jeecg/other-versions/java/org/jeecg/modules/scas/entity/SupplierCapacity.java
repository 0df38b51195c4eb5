package org.jeecg.modules.scas.entity;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/**
 * @Description: 供应商产能报表
 */
@ApiModel(description = "供应商产能报表")
@Data
public class SupplierCapacity {
    /** 供应商商名称*/
    private String csrccode;

    /** 计划批号-批次*/
    private String cPlanLotNumber;

    /** 部门*/
    private String cDepCode;

    /** 业务员*/
    private String cPersonCode;

    /** 供应商编码*/
    private String cVenCode;

    /** 供应商类型*/
    private String cVenCodeType;

    /** 类型*/
    private String iOrderType;

    /** 数量*/
    private BigDecimal iQuantity;

    /** 累计入库*/
    private BigDecimal iReceivedQTY;

    /** 单位*/
    private String unit;

    /** 抵达月份*/
    private Integer arriveMonth;

    /** 预计到货日期*/
    private Date dArriveDate;

    /**计算系数*/
    private BigDecimal coefficient;
}
