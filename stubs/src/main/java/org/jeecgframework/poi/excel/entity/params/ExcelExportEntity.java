// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.entity.params;

import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column of a map export: head text and the map key of its values.
 */
@Data
@NoArgsConstructor
public class ExcelExportEntity {
    private String name;
    private Object key;
    /** in characters */
    private double width = 10;
    /** row height in points, for image columns */
    private double height;
    /** "text_value" pairs: a value is written as its text */
    private String[] replace;
    /** date pattern */
    private String format;
    /** 1: the value is an image path (comma separated paths give the first one that exists) */
    private int type;
    private int exportImageType;
    private String imageBasePath;
    /** head text of a second head row above the columns that share it */
    private String groupName;
    /** the column belongs to a group (see {@link #subColumnList}) */
    private boolean colspan;
    /** keys of the columns this entry stands over as group head; it has no column of its own */
    private List<String> subColumnList;
    /** columns of a sub list: the value under {@link #key} is a list of maps, one row each */
    private List<ExcelExportEntity> list;

    public ExcelExportEntity(String name, Object key) {
        this.name = name;
        this.key = key;
    }

    public ExcelExportEntity(String name, Object key, int width) {
        this(name, key);
        this.width = width;
    }

    public ExcelExportEntity(String name, Object key, boolean colspan) {
        this(name, key);
        this.colspan = colspan;
    }
}
