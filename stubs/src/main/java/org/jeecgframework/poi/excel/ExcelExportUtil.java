// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.enmus.ExcelType;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.jeecgframework.poi.excel.export.ExcelColumn;
import org.jeecgframework.poi.excel.export.ExcelExportServer;

/**
 * A new workbook (.xls, or .xlsx for {@link ExcelType#XSSF}) with one sheet of rows.
 */
public final class ExcelExportUtil {

    private ExcelExportUtil() {
    }

    /** columns from the {@code @Excel} fields of the entity class */
    public static Workbook exportExcel(ExportParams params, Class<?> pojoClass, Collection<?> dataSet) {
        Workbook workbook = newWorkbook(params);
        new ExcelExportServer().createSheet(workbook, params, ExcelColumn.ofClass(pojoClass), dataSet);
        return workbook;
    }

    /** columns from the entries, values by their keys */
    public static Workbook exportExcel(ExportParams params, List<ExcelExportEntity> entityList,
                                       Collection<? extends Map<?, ?>> dataSet) {
        Workbook workbook = newWorkbook(params);
        new ExcelExportServer().createSheetForMap(workbook, params, entityList, dataSet);
        return workbook;
    }

    private static Workbook newWorkbook(ExportParams params) {
        return params.getType() == ExcelType.XSSF ? new XSSFWorkbook() : new HSSFWorkbook();
    }
}
