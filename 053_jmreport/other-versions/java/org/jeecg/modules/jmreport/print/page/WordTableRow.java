/*
 * Describes one row of a Word table: its cells, its merge range and several height values.
 * getRealRowHeight decides which height applies.
 */
package org.jeecg.modules.jmreport.print.page;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * WORD表格行
 *
 */
@Data
public class WordTableRow {
    private int rowIndex;
    private List<WordTableCell> cellList = new ArrayList<>();
    private int height;
    private int mergeHeight;
    private int actualRowHeight;
    private Boolean autoHeight;
    /** 合并单元格开始行 */
    private int startRow;
    /** 合并单元格开始列 */
    private int startCol;
    /** 合并单元格结束行 */
    private int endRow;
    /** 合并单元格结束列 */
    private int endCol ;

    /** 计算后的行高 */
    private int calculateHeight;

    public WordTableRow(){
    }

    /**
     * Stores the given cell list itself rather than a copy. rowIndex and the merge bounds keep
     * their zero defaults.
     */
    public WordTableRow(List<WordTableCell> cellList, int height, int mergeHeight, int actualRowHeight, boolean isAutoHeight, int calculateHeight){
        this.cellList = cellList;
        this.height = height;
        this.mergeHeight = mergeHeight;
        this.autoHeight = isAutoHeight;
        this.actualRowHeight = actualRowHeight;
        this.calculateHeight = calculateHeight;
    }

    /** 自动行高时取实际行高与设置行高中的较大值，否则取设置行高 */
    public int getRealRowHeight(){
        // For example, autoHeight true with actualRowHeight 30 and height 20 gives 30. A null or
        // false autoHeight gives 20.
        return Boolean.TRUE.equals(autoHeight) ? Math.max(actualRowHeight, height) : height;
    }
}
