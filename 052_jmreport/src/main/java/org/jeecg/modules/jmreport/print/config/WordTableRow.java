/*
 * Lombok @Data model of one Word-export table row: its cells, several height values and the
 * row/column span it had before merging. getRealRowHeight chooses which height applies.
 */
package org.jeecg.modules.jmreport.print.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class WordTableRow {
    private int rowIndex;

    /**
     * 行的列数据
     */
    private List<WordTableCell> cellList = new ArrayList<>();

    /**
     * 单元格的高度
     */
    private int height;

    /**
     * 行合并高度
     */
    private int mergeHeight;

    /**
     * 计算出来的行内容的真实高度
     */
    private int actualRowHeight;

    /**
     * 是否自适应高度
     */
    private Boolean autoHeight;

    /**
     * 这行数据在合并之前的起始行
     */
    private int startRow;

    /**
     * 这行数据在合并之前的起始列
     */
    private int startCol;
    /**
     * 这行数据在合并之前的结尾行
     */
    private int endRow;
    /**
     * 这行数据在合并之前的结尾列
     */
    private int endCol;

    /**
     * 在输出的word文档中，实际渲染此行的时候设置的高度
     */
    private int calculateHeight;

    public WordTableRow() {

    }

    /**
     * 构造一行数据
     *
     * @param cellList  行的列数据
     * @param height    单元格的高度
     * @param mergeHeight 单元格合并的所占的高度
     * @param actualRowHeight 行的真实高度
     * @param isAutoHeight 是否自适应高度
     * @param calculateHeight 实际渲染此行时设置的高度
     */
    public WordTableRow(List<WordTableCell> cellList, int height, int mergeHeight, int actualRowHeight,
                        boolean isAutoHeight, int calculateHeight) {
        // The list is stored as passed, not copied, and rowIndex plus the start/end span fields
        // stay at 0.
        this.cellList = cellList;
        this.height = height;
        this.mergeHeight = mergeHeight;
        this.autoHeight = isAutoHeight;
        this.actualRowHeight = actualRowHeight;
        this.calculateHeight = calculateHeight;
    }

    /**
     * When autoHeight is TRUE this returns the larger of the measured and configured heights, e.g.
     * height 20 and actualRowHeight 35 give 35; null or false returns height unchanged.
     */
    public int getRealRowHeight() {
        if (Boolean.TRUE.equals(autoHeight)) {
            return Math.max(actualRowHeight, height);
        } else {
            return height;
        }
    }
}
