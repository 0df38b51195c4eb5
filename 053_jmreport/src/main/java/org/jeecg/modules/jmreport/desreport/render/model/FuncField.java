package org.jeecg.modules.jmreport.desreport.render.model;

import lombok.Data;

/**
 * 函数字段导出字段
 */
@Data
public class FuncField {
    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 函数名
     */
    private String funcName;
    /**
     * 小数位数
     */
    private Integer decimalPlaces;
}
