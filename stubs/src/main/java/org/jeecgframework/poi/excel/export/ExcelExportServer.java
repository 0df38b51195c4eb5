// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
package org.jeecgframework.poi.excel.export;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;

/**
 * Adds a sheet to a workbook: the title rows of the params, the head row(s), then one row per
 * record (a record with sub lists takes as many rows as its longest list, its own cells merged).
 */
public class ExcelExportServer {

    public void createSheetForMap(Workbook workbook, ExportParams params, List<ExcelExportEntity> entityList,
                                  Collection<? extends Map<?, ?>> dataSet) {
        createSheet(workbook, params, ExcelColumn.ofEntities(entityList), dataSet);
    }

    public void createSheet(Workbook workbook, ExportParams params, List<ExcelColumn> columns, Collection<?> dataSet) {
        String sheetName = params.getSheetName();
        Sheet sheet = sheetName == null ? workbook.createSheet() : workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        // leaf columns; a sub list's columns stand under its name
        List<ExcelColumn> leaves = new ArrayList<>();
        List<ExcelColumn> parents = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        for (ExcelColumn column : columns) {
            for (ExcelColumn leaf : column.list == null ? List.of(column) : column.list) {
                leaves.add(leaf);
                parents.add(column.list == null ? null : column);
                groups.add(column.list == null ? column.groupName : column.name);
            }
        }
        int last = Math.max(leaves.size() - 1, 0);
        CellStyle head = headStyle(workbook);
        int r = 0;
        for (String title : new String[]{params.getTitle(), params.getSecondTitle()}) {
            if (title != null) {
                text(sheet.createRow(r), 0, title, head);
                merge(sheet, r, r, 0, last);
                r++;
            }
        }
        boolean grouped = groups.stream().anyMatch(g -> g != null && !g.isEmpty());
        Row groupRow = grouped ? sheet.createRow(r++) : null;
        Row nameRow = sheet.createRow(r++);
        for (int i = 0; i < leaves.size(); i++) {
            ExcelColumn leaf = leaves.get(i);
            sheet.setColumnWidth(i, (int) Math.min(255 * 256, leaf.width * 256));
            text(nameRow, i, leaf.name, head);
            if (grouped) {
                String group = groups.get(i);
                if (group == null || group.isEmpty()) {
                    text(groupRow, i, leaf.name, head);
                    merge(sheet, r - 2, r - 1, i, i);
                } else if (i == 0 || !group.equals(groups.get(i - 1))) {
                    int end = i;
                    while (end + 1 < groups.size() && group.equals(groups.get(end + 1))) {
                        end++;
                    }
                    text(groupRow, i, group, head);
                    merge(sheet, r - 2, r - 2, i, end);
                }
            }
        }
        for (Object record : dataSet) {
            int span = 1;
            for (ExcelColumn column : columns) {
                if (column.list != null && column.valueOf(record) instanceof List) {
                    span = Math.max(span, ((List<?>) column.valueOf(record)).size());
                }
            }
            for (int s = 0; s < span; s++) {
                sheet.createRow(r + s);
            }
            for (int i = 0; i < leaves.size(); i++) {
                ExcelColumn leaf = leaves.get(i);
                ExcelColumn parent = parents.get(i);
                if (parent == null) {
                    write(workbook, sheet, sheet.getRow(r).createCell(i), leaf, leaf.valueOf(record));
                    if (span > 1) {
                        merge(sheet, r, r + span - 1, i, i);
                    }
                } else if (parent.valueOf(record) instanceof List) {
                    List<?> subList = (List<?>) parent.valueOf(record);
                    for (int s = 0; s < subList.size(); s++) {
                        write(workbook, sheet, sheet.getRow(r + s).createCell(i), leaf, leaf.valueOf(subList.get(s)));
                    }
                }
            }
            r += span;
        }
    }

    private void write(Workbook workbook, Sheet sheet, Cell cell, ExcelColumn column, Object value) {
        if (column.height > 0) {
            cell.getRow().setHeightInPoints((float) column.height);
        }
        if (column.image && value != null && picture(workbook, sheet, cell, column, value.toString())) {
            return;
        }
        Object shown = column.exportValue(value);
        if (shown instanceof Number && new BigDecimal(shown.toString()).precision() <= 15) {
            cell.setCellValue(((Number) shown).doubleValue());
        } else if (shown != null) {
            cell.setCellValue(shown.toString());
        }
    }

    /** the first of the comma separated image paths that is a file, placed over the cell */
    private boolean picture(Workbook workbook, Sheet sheet, Cell cell, ExcelColumn column, String paths) {
        for (String path : paths.split(",")) {
            File file = column.imageBasePath == null ? new File(path.trim()) : new File(column.imageBasePath, path.trim());
            if (!file.isFile()) {
                continue;
            }
            try {
                int type = file.getName().toLowerCase().endsWith(".png") ? Workbook.PICTURE_TYPE_PNG : Workbook.PICTURE_TYPE_JPEG;
                int index = workbook.addPicture(Files.readAllBytes(file.toPath()), type);
                Drawing<?> drawing = sheet.getDrawingPatriarch() == null ? sheet.createDrawingPatriarch() : sheet.getDrawingPatriarch();
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(cell.getColumnIndex());
                anchor.setRow1(cell.getRowIndex());
                anchor.setCol2(cell.getColumnIndex() + 1);
                anchor.setRow2(cell.getRowIndex() + 1);
                drawing.createPicture(anchor, index);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    private static void text(Row row, int column, String text, CellStyle style) {
        Cell cell = row.createCell(column);
        cell.setCellValue(text);
        cell.setCellStyle(style);
    }

    private static void merge(Sheet sheet, int firstRow, int lastRow, int firstColumn, int lastColumn) {
        if (firstRow < lastRow || firstColumn < lastColumn) {
            sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn));
        }
    }

    private static CellStyle headStyle(Workbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }
}
