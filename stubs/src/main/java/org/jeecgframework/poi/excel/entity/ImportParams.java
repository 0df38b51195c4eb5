// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.entity;

import lombok.Data;

/**
 * Which sheet an import reads and how many rows stand above the data.
 */
@Data
public class ImportParams {
    /** rows above the head rows (the titles an export writes) */
    private int titleRows = 0;
    /** head rows; the last one holds the column names */
    private int headRows = 1;
    /** set by callers; the upload is read from the stream and not kept */
    private boolean needSave;
    /** sheet to read; the first sheet when null */
    private String sheetName;
}
