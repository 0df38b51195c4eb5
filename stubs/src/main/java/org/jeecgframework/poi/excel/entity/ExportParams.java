// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.entity;

import lombok.Data;
import lombok.NoArgsConstructor;
import org.jeecgframework.poi.excel.entity.enmus.ExcelType;

/**
 * Title rows, sheet name and file type of an export.
 */
@Data
@NoArgsConstructor
public class ExportParams {
    /** first row, merged over all columns; none when null */
    private String title;
    /** second row, merged over all columns; none when null */
    private String secondTitle;
    private String sheetName;
    private ExcelType type = ExcelType.HSSF;
    /** folder that image paths are relative to */
    private String imageBasePath;

    public ExportParams(String title, String sheetName) {
        this.title = title;
        this.sheetName = sheetName;
    }

    public ExportParams(String title, String secondTitle, String sheetName) {
        this(title, sheetName);
        this.secondTitle = secondTitle;
    }
}
