/*
 * Merges cell ranges on a POI sheet and paints borders along a merged region's edges. mergeRegion
 * checks a set of packed row/column keys for overlap, records the region's cells, then adds the
 * region with addMergedRegionUnsafe, so overlap detection depends on this set. Only regions merged
 * through the same instance are known to it. Each border setter passes one edge strip to
 * applyBorder, which reuses styles from a per-instance cache.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;

/**
 * POI 合并单元格（含边框）工具类
 *
 */
public class MergeBorderHelper {

    // 已合并区域集合，用于快速检测重叠
    private final Set<Long> mergedCells = new HashSet<>();

    // 样式缓存，避免重复创建
    private final Map<String, CellStyle> styleCache = new HashMap<>();

    // 将行列号打包成一个long便于存入Set
    private static long cellKey(int row, int col) {
        // Row goes in the high bits and the column in the low 20 bits, so row 3, column 5 gives
        // 3·2^20 + 5 = 3145733; columns below 2^20 never collide.
        return ((long) row << 20) | col;
    }

    /**
     * 合并指定区域（单元格数需 >1），并检测重叠
     */
    public void mergeRegion(Sheet sheet, CellRangeAddress region) {
        // ① 校验至少两个单元格
        if (region.getNumberOfCells() < 2) {
            // A single-cell range such as A1:A1 counts 1 cell and is rejected.
            throw new IllegalArgumentException(
                    "合并区域 " + region.formatAsString() + " 至少要包含2个单元格");
        }

        // ② 检查与已合并区域是否重叠
        for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
            // The whole region is checked before anything is recorded, so a rejected region leaves
            // the set unchanged.
            for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
                if (mergedCells.contains(cellKey(r, c))) {
                    throw new IllegalStateException(
                            "合并区域 " + region.formatAsString() + " 与已有的合并区域重叠，不能合并");
                }
            }
        }

        // ③ 记录本次合并区域
        for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
            for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
                mergedCells.add(cellKey(r, c));
            }
        }

        // ④ 绑定到 Sheet
        sheet.addMergedRegionUnsafe(region);
    }

    /**
     * 给合并区域的上边框设为指定样式
     */
    public void setTopBorder(BorderStyle border, CellRangeAddress region, Sheet sheet) {
        // Only the first row is touched, across every column of the region.
        applyBorder(CellUtil.BORDER_TOP, border, sheet,
                region.getFirstRow(), region.getFirstRow(),
                region.getFirstColumn(), region.getLastColumn());
    }

    /**
     * 给合并区域的下边框设为指定样式
     */
    public void setBottomBorder(BorderStyle border, CellRangeAddress region, Sheet sheet) {
        applyBorder(CellUtil.BORDER_BOTTOM, border, sheet,
                region.getLastRow(), region.getLastRow(),
                region.getFirstColumn(), region.getLastColumn());
    }

    /**
     * 给合并区域的左边框设为指定样式
     */
    public void setLeftBorder(BorderStyle border, CellRangeAddress region, Sheet sheet) {
        // Only the first column is touched, down every row of the region.
        applyBorder(CellUtil.BORDER_LEFT, border, sheet,
                region.getFirstRow(), region.getLastRow(),
                region.getFirstColumn(), region.getFirstColumn());
    }

    /**
     * 给合并区域的右边框设为指定样式
     */
    public void setRightBorder(BorderStyle border, CellRangeAddress region, Sheet sheet) {
        applyBorder(CellUtil.BORDER_RIGHT, border, sheet,
                region.getFirstRow(), region.getLastRow(),
                region.getLastColumn(), region.getLastColumn());
    }

    // 公共方法：给指定行列范围批量加边框，使用缓存来复用样式
    private void applyBorder(String property, BorderStyle border,
                             Sheet sheet, int firstRow, int lastRow,
                             int firstCol, int lastCol) {
        // CellUtil.getRow and getCell create missing rows and cells, so every cell on the edge
        // ends up styled.
        for (int r = firstRow; r <= lastRow; r++) {
            Row row = CellUtil.getRow(r, sheet);
            for (int c = firstCol; c <= lastCol; c++) {
                Cell cell = CellUtil.getCell(row, c);
                // 以原样式索引+边线类型+样式名作为缓存 key
                String key = cell.getCellStyle().getIndex() + "|" + property + "|" + border;
                CellStyle newStyle = styleCache.get(key);
                if (newStyle != null) {
                    cell.setCellStyle(newStyle);
                } else {
                    // This derives the bordered style from the cell's current one, and the
                    // resulting style is cached under the key.
                    CellUtil.setCellStyleProperty(cell, property, border);
                    styleCache.put(key, cell.getCellStyle());
                }
            }
        }
    }
}
