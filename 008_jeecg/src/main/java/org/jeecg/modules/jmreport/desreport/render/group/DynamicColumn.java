/*
 * Data holder for a column name and its group style.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import lombok.Data;

@Data
public class DynamicColumn {
    private String name;
    private String style; // 分组样式
}
