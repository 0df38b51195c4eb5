/*
 * The same capacity row keyed by department alone, with no supplier column; each @Excel field is a
 * 15-wide column.
 */
package org.jeecg.modules.scas.entity.vo;

import java.math.BigDecimal;

import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 供应商产能数据
 */
@Data
public class SupplierCapacityVo2 {

    @Excel(name = "部门", width = 15)
    private String cDepCode;

    /**
     * BigDecimal keeps decimal quantities exact.
     */
    @Excel(name = "统计数量", width = 15)
    private BigDecimal iQuantity;

    @Excel(name = "累计入库数量", width = 15)
    private BigDecimal iReceivedQTY;

    @Excel(name = "计划到货月份", width = 15)
    private Integer arriveMonth;

    @Excel(name = "能耗", width = 15)
    private BigDecimal coefficient;
}
