// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.export.ExcelColumn;

/**
 * Reads the rows of an .xls/.xlsx sheet below its title and head rows.
 */
public final class ExcelImportUtil {

    private ExcelImportUtil() {
    }

    /**
     * For an entity class the cells fill the {@code @Excel} fields whose names head their columns;
     * for a {@link Map} class each row is a map from head text to the cell (String, Double, Boolean
     * or Date). Rows whose cells are all empty are skipped.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> importExcel(InputStream inputstream, Class<?> pojoClass, ImportParams params) {
        List<T> result = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(inputstream)) {
            Sheet sheet = params.getSheetName() == null ? workbook.getSheetAt(0) : workbook.getSheet(params.getSheetName());
            int headIndex = params.getTitleRows() + params.getHeadRows() - 1;
            if (sheet == null || sheet.getRow(headIndex) == null) {
                return result;
            }
            Row head = sheet.getRow(headIndex);
            List<String> names = new ArrayList<>();
            for (int c = 0; c < head.getLastCellNum(); c++) {
                names.add(headText(sheet, headIndex, c));
            }
            boolean toMap = Map.class.isAssignableFrom(pojoClass);
            Map<String, ExcelColumn> columns = new LinkedHashMap<>();
            if (!toMap) {
                ExcelColumn.ofClass(pojoClass).forEach(column -> columns.put(column.getName(), column));
            }
            for (int r = headIndex + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, Object> values = new LinkedHashMap<>();
                for (int c = 0; row != null && c < names.size(); c++) {
                    Object value = cellValue(row.getCell(c));
                    if (value != null && !names.get(c).isEmpty()) {
                        values.put(names.get(c), value);
                    }
                }
                if (values.isEmpty()) {
                    continue;
                }
                if (toMap) {
                    result.add((T) values);
                    continue;
                }
                Object entity = pojoClass.getDeclaredConstructor().newInstance();
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    ExcelColumn column = columns.get(value.getKey());
                    if (column != null) {
                        column.importValue(entity, value.getValue());
                    }
                }
                result.add((T) entity);
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException("Excel import failed: " + e.getMessage(), e);
        }
    }

    /** a head cell's text; a cell inside a merged head region has the region's text */
    private static String headText(Sheet sheet, int rowIndex, int column) {
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            if (region.isInRange(rowIndex, column)) {
                rowIndex = region.getFirstRow();
                column = region.getFirstColumn();
                break;
            }
        }
        Object value = cellValue(sheet.getRow(rowIndex).getCell(column));
        return value == null ? "" : value.toString().trim();
    }

    private static Object cellValue(Cell cell) {
        if (cell == null) {
            return null;
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                return DateUtil.isCellDateFormatted(cell) ? cell.getDateCellValue() : (Object) cell.getNumericCellValue();
            case STRING:
                String text = cell.getStringCellValue();
                return text.trim().isEmpty() ? null : text;
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return null;
        }
    }
}
