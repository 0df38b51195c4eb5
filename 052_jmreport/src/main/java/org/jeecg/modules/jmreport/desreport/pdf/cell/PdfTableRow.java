/*
 * Groups the PdfPCell objects of one table row with two candidate heights and some flags.
 * getRealRowHeight picks between the heights: the merged height when the row is flagged as holding
 * a wrapping cell, otherwise the plain height.
 */
package org.jeecg.modules.jmreport.desreport.pdf.cell;

import com.lowagie.text.pdf.PdfPCell;

import java.util.ArrayList;
import java.util.List;

/**
 * 表行
 */
public class PdfTableRow {

    /**
     * 单元格集合
     */
    private List<PdfPCell> cellList = new ArrayList<>();

    /**
     * 不合并高度
     */
    private int height;

    /**
     * 合并行高度
     */
    private int mergeHeight;

    /**
     * 是否有边框
     */
    private boolean hasBorder;

    /**
     * 包含自动换行单元格
     */
    private boolean hasTextWarpCell;

    /**
     * 是否是高度打印行
     */
    private Boolean izHeightPaper;


    /**
     * The wrap flag always starts false, so setHasTextWarpCell must be called after construction,
     * or getRealRowHeight returns the plain height. The cell list is kept by reference, so later
     * changes to it show in the row.
     */
    public PdfTableRow(List<PdfPCell> cellList, int height, int mergeHeight, boolean hasBorder, boolean izHeightPaper) {
        this.cellList = cellList;
        this.height = height;
        this.mergeHeight = mergeHeight;
        this.hasBorder = hasBorder;
        this.hasTextWarpCell = false;
        this.izHeightPaper = izHeightPaper;
    }

    /**
     * 取实际的行高
     */
    public int  getRealRowHeight() {
        // Example: height 18 and mergeHeight 36 give 18 before the wrap flag is set and 36 after;
        // hasBorder and izHeightPaper do not affect the choice.
        if (hasTextWarpCell) {
            return mergeHeight;
        }
        return height;
    }


    public List<PdfPCell> getCellList() {
        return this.cellList;
    }

    public int getHeight() {
        return this.height;
    }

    public int getMergeHeight() {
        return this.mergeHeight;
    }

    public boolean isHasBorder() {
        return this.hasBorder;
    }

    public boolean isHasTextWarpCell() {
        return this.hasTextWarpCell;
    }

    public Boolean getIzHeightPaper() {
        return this.izHeightPaper;
    }

    public void setCellList(final List<PdfPCell> cellList) {
        this.cellList = cellList;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public void setMergeHeight(final int mergeHeight) {
        this.mergeHeight = mergeHeight;
    }

    public void setHasBorder(final boolean hasBorder) {
        this.hasBorder = hasBorder;
    }

    public void setHasTextWarpCell(final boolean hasTextWarpCell) {
        this.hasTextWarpCell = hasTextWarpCell;
    }

    /**
     * The constructor takes a primitive and never stores null, but this setter can; equals,
     * hashCode and toString handle null.
     */
    public void setIzHeightPaper(final Boolean izHeightPaper) {
        this.izHeightPaper = izHeightPaper;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof PdfTableRow)) return false;
        final PdfTableRow other = (PdfTableRow) o;
        if (!other.canEqual(this)) return false;
        // Every field takes part; the cell list is compared through List.equals, element by
        // element, using each cell's own equals.
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getMergeHeight() != other.getMergeHeight()) return false;
        if (this.isHasBorder() != other.isHasBorder()) return false;
        if (this.isHasTextWarpCell() != other.isHasTextWarpCell()) return false;
        final Object this$izHeightPaper = this.getIzHeightPaper();
        final Object other$izHeightPaper = other.getIzHeightPaper();
        if (this$izHeightPaper == null ? other$izHeightPaper != null : !this$izHeightPaper.equals(other$izHeightPaper))
            return false;
        final Object this$cellList = this.getCellList();
        final Object other$cellList = other.getCellList();
        if (this$cellList == null ? other$cellList != null : !this$cellList.equals(other$cellList)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof PdfTableRow;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, with 79 and 97 for true and false and 43 for null;
        // because the heights and cell list are mutable, a row must not change while it is a hash
        // key.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getMergeHeight();
        result = result * PRIME + (this.isHasBorder() ? 79 : 97);
        result = result * PRIME + (this.isHasTextWarpCell() ? 79 : 97);
        final Object $izHeightPaper = this.getIzHeightPaper();
        result = result * PRIME + ($izHeightPaper == null ? 43 : $izHeightPaper.hashCode());
        final Object $cellList = this.getCellList();
        result = result * PRIME + ($cellList == null ? 43 : $cellList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The cell list is printed through its own toString, under the label OpenPdfTableRow.
        return "OpenPdfTableRow(cellList=" + this.getCellList() + ", height=" + this.getHeight() + ", mergeHeight=" + this.getMergeHeight() + ", hasBorder=" + this.isHasBorder() + ", hasTextWarpCell=" + this.isHasTextWarpCell() + ", izHeightPaper=" + this.getIzHeightPaper() + ")";
    }
}
