/*
 * Data holder pairing a field name with a function name and decimal places.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import lombok.Data;

@Data
public class FuncField {
    private String fieldName; // 字段名
    private String funcName; // function的名称
    private Integer decimalPlaces; // 小数位
}
