/*
 * A serializable Lombok bean: @Data generates the getters, setters, equals and hashCode that
 * callers use to read and fill the note.
 */
package org.jeecg.common.api.dto;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A change note on a data row (row of sys_data_log).
 */
@Data
@NoArgsConstructor
public class DataLogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String dataId;
    private String content;
    private String type;
    private String createBy;
    private String createName;

    /**
     * Fills the table, row id, note text and type; createBy and createName stay null until set.
     */
    public DataLogDTO(String tableName, String dataId, String content, String type) {
        this.tableName = tableName;
        this.dataId = dataId;
        this.content = content;
        this.type = type;
    }
}
