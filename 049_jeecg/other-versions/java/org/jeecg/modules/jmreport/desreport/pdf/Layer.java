/*
 * Tracks a block's size and spans, set by the sized constructor, and its place (left, top, row,
 * column, page), set later by setPosition; nextPage shifts it to the top of the next page.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class Layer {
    private int top;
    private float left;

    private int rowIndex;

    private int colIndex;

    private boolean leftBorder;

    private int width;
    private int height;

    private int pageNo;

    private int colspan;

    private int rowspan;

    //虚拟id
    private String virtual;

    private boolean success;

    public Layer(int width, int height, int rowspan, int colspan) {
        this.width = width;
        this.height = height;
        this.rowspan = rowspan;
        this.colspan = colspan;
        this.success = false;
    }

    public void setPosition(float left, int top, int rowIndex, int colIndex, int pageNo) {
        this.top = top;
        this.left = left;
        this.rowIndex = rowIndex;
        this.colIndex = colIndex;
        this.pageNo = pageNo;
    }

    public Layer() {
        this.rowIndex = 0;
        this.colIndex = 0;
        this.success = false;
    }

    /**
     * A layer still at row 0, column 0 matches every cell unless its virtual id equals name;
     * otherwise a cell matches when row >= rowIndex and col <= colIndex, e.g. with rowIndex 3 and
     * colIndex 2, cell (4,1) matches and (2,1) does not.
     */
    public boolean isInRange(int row, int col, String name) {
        if (rowIndex == 0 && colIndex == 0 && OkConvertUtils.isNotEmpty(virtual) && virtual.equals(name)) {
            return false;
        }

        if (rowIndex == 0 && colIndex == 0) {
            return true;
        }
        return row >= rowIndex && col <= colIndex;
    }

    public void nextPage() {
        this.pageNo++;
        this.top = 0;
    }
}
