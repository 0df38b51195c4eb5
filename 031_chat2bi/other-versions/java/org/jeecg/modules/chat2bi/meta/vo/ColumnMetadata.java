package org.jeecg.modules.chat2bi.meta.vo;

import lombok.Data;

/**
 * 字段元数据 VO
 */
@Data
public class ColumnMetadata {
    /** 字段名 */
    private String columnName;
    /** 字段注释 */
    private String columnComment;
    /** 数据类型（如 varchar, int, datetime） */
    private String dataType;
    /** 是否主键 */
    private boolean isPrimaryKey;
    /** 是否允许为空 */
    private boolean nullable;
}
