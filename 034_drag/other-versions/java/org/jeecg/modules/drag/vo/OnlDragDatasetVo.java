/*
 * Carries one dataset query: SQL text, database code and type, and parameters as one string.
 */
package org.jeecg.modules.drag.vo;

import lombok.Data;

@Data
public class OnlDragDatasetVo {
    private String sql;
    private String dbCode;
    private String dbType;
    private String paramArray;
}
