/*
 * Holds one column's metadata; Lombok generates accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.chat2bi.meta.vo;

import lombok.Data;

@Data
public class ColumnMetadata {
    private String columnName;
    private String columnComment;
    private String dataType;
    /**
     * Lombok names this boolean's accessors isPrimaryKey() and setPrimaryKey().
     */
    private boolean isPrimaryKey;
    private boolean nullable;
    /**
     * Columns start enabled unless a caller sets this to false.
     */
    private boolean enabled = true;
    private String disabledReason;
}
