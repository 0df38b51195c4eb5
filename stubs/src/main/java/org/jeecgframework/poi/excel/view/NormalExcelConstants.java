// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.view;

/**
 * The model keys that {@link JeecgEntityExcelView} reads (the names the controllers put).
 */
public interface NormalExcelConstants {
    /** file name without extension */
    String FILE_NAME = "fileName";
    /** the entity class whose {@code @Excel} fields are the columns */
    String CLASS = "entity";
    /** the ExportParams */
    String PARAMS = "params";
    /** the rows */
    String DATA_LIST = "data";
}
