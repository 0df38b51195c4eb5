/*
 * Carries one table's name, comment and column metadata together.
 */
package org.jeecg.modules.chat2bi.meta.vo;

import java.util.List;

import lombok.Data;

/**
 * 表元数据：表名、注释与字段。
 */
@Data
public class TableMetadata {

    private String tableName;

    private String tableComment;

    private List<ColumnMetadata> columns;
}
