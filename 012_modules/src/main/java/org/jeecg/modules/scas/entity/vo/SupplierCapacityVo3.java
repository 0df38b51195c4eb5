/*
 * Same columns as SupplierCapacityVo1 except the department column, so each row is keyed only by
 * supplier code.
 */
package org.jeecg.modules.scas.entity.vo;

import java.math.BigDecimal;

import org.jeecgframework.poi.excel.annotation.Excel;

import lombok.Data;

@Data
public class SupplierCapacityVo3 {
    @Excel(name = "供应商", width = 30)
    private String cVenCode;

    @Excel(name = "统计数量", width = 30)
    private BigDecimal iQuantity;

    @Excel(name = "累计入库数量", width = 30)
    private BigDecimal iReceivedQTY;

    /**
     * Boxed Integer, so the month may be null.
     */
    @Excel(name = "计划到货月份", width = 15)
    private Integer arriveMonth;

    @Excel(name = "能耗", width = 15)
    private BigDecimal coefficient;
}
