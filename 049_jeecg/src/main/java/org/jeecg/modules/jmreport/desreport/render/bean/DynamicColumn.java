/*
 * Pairs a name with a style string; Lombok generates the accessors.
 */
package org.jeecg.modules.jmreport.desreport.render.bean;

import lombok.Data;

/**
 * 单元格样式对象；
 *
 */
@Data
public class DynamicColumn {
    private String name;
    private String style;
}
