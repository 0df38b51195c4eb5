/*
 * Holds a field name, a function name and a decimal-place count, with Lombok-generated accessors.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import lombok.Data;

@Data
public class FuncField {

    private String fieldName;
    private String funcName;
    private Integer decimalPlaces;

}
