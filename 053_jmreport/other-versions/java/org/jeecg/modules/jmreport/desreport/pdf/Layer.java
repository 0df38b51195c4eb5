/*
 * Records where one block of a report lands when the output is split across pages: its size and
 * spans, a position and page number set together by setPosition, and a success flag that starts
 * false. The covers method decides whether a cell falls under this layer. The advancePage method
 * moves the layer to the top of the next page.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 报表多页模式辅助布局信息
 * <pre>
 * left 左边距
 * top 上边距
 * rowIndex 行索引 -- 超行时的定位
 * colIndex 列索引 -- 超列时的定位
 * leftBorder 是否要显示左边框
 * 行数，列数
 * 高度，宽度
 * </pre>
 */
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
     * At index (0,0) the layer covers every cell, except when virtual is non-empty and equals id,
     * in which case it covers none. Otherwise it covers cells at or below rowIndex and at or left
     * of colIndex: with rowIndex 2 and colIndex 3, cell (4,1) gives true and cell (1,1) gives
     * false.
     */
    public boolean covers(int row, int column, String id) {
        if (this.rowIndex == 0 && this.colIndex == 0 && OkConvertUtils.isNotEmpty(this.virtual)
                && this.virtual.equals(id)) {
            return false;
        }
        if (this.rowIndex == 0 && this.colIndex == 0) {
            return true;
        }
        return (row >= this.rowIndex && column <= this.colIndex);
    }

    /**
     * 跨页后设置重置页码和顶坐标
     */
    public void advancePage() {
        this.pageNo++;
        // The new page is filled from its top edge, so the vertical offset starts again at 0.
        this.top = 0;
    }
}
