package org.jeecg.modules.airag.flow.vo.schema;

import lombok.Data;

/**
 * A column: its name, comment, type with size ("varchar(32)") and whether it is in the primary key.
 */
@Data
public class ColumnMetadata {

    private String columnName;

    private String columnComment;

    private String dataType;

    private boolean primaryKey;
}
