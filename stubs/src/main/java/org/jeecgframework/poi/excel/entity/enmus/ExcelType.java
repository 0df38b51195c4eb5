// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.entity.enmus;

/**
 * HSSF writes .xls, XSSF writes .xlsx.
 */
public enum ExcelType {
    HSSF, XSSF
}
