package org.jeecg.modules.airag.flow.vo.schema;

import java.util.List;

import lombok.Data;

/**
 * A table's name, comment and columns.
 */
@Data
public class TableMetadata {

    private String tableName;

    private String tableComment;

    private List<ColumnMetadata> columns;
}
