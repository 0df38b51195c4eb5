/*
 * Tracks where one block of cells lands in the paged PDF output. Its size and spans come from the
 * four-argument constructor, and setPosition later fixes its left and top offsets, grid row and
 * column, and page. nextPage moves it to the top of the following page. matches decides whether a
 * cell at a given row and column falls under it, with a special case when both its row and column
 * are 0. The success flag and the virtual value are plain state, read and written through the
 * accessors.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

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

	/**
	 * Starts false in both constructors; only setSuccess changes it.
	 */
	private boolean success;
	

	/**
	 * Sets size and spans only; top, left, row, column and page stay 0 until setPosition is
	 * called.
	 */
	public Layer(int width, int height, int rowspan, int colspan) {
		this.width = width;
		this.height = height;
		this.rowspan = rowspan;
		this.colspan = colspan;
		this.success = false;
	}
	
	/**
	 * Replaces all five placement values together, leaving width, height and spans as they were.
	 */
	public void setPosition(float left, int top, int rowIndex, int colIndex, int pageNo) {
		this.top = top;
		this.left = left;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
		this.pageNo = pageNo;
	}

	/**
	 * Row and column start at 0, so matches accepts every cell until a position is set, unless
	 * virtual equals the id passed in.
	 */
	public Layer() {
		this.rowIndex = 0;
		this.colIndex = 0;
		this.success = false;
	}

	/**
	 * Returns false when the layer sits at row 0, column 0 and its non-empty virtual value equals
	 * id. Any other layer at row 0, column 0 returns true. Otherwise it returns true when ri is at
	 * or past the layer's row and ci is at or before its column. For a layer at row 3, column 5:
	 * matches(4, 2, x) is true, matches(2, 5, x) is false since 2 < 3, and matches(3, 6, x) is
	 * false since 6 > 5.
	 */
	public boolean matches(int ri, int ci, String id) {
		if(rowIndex == 0 && colIndex == 0 && OkConvertUtils.isNotEmpty(this.virtual) && virtual.equals(id)) {
			return false;
		}
		if(rowIndex == 0 && colIndex == 0) {
			return true;
		}
		return ri >= this.rowIndex && ci <= this.colIndex;
	}

	/**
	 * Advances one page and resets top to 0 so placement restarts at the top edge of the new page;
	 * left, row and column are kept.
	 */
	public void nextPage() {
		this.pageNo++;
		this.top = 0;
	}

	public int getTop() {
		return top;
	}

	public float getLeft() {
		return left;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public int getColIndex() {
		return colIndex;
	}

	public boolean isLeftBorder() {
		return leftBorder;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPageNo() {
		return pageNo;
	}

	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	public String getVirtual() {
		return virtual;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setTop(final int top) {
		this.top = top;
	}

	public void setLeft(final float left) {
		this.left = left;
	}

	public void setRowIndex(final int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public void setColIndex(final int colIndex) {
		this.colIndex = colIndex;
	}

	public void setLeftBorder(final boolean leftBorder) {
		this.leftBorder = leftBorder;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public void setPageNo(final int pageNo) {
		this.pageNo = pageNo;
	}

	public void setColspan(final int colspan) {
		this.colspan = colspan;
	}

	public void setRowspan(final int rowspan) {
		this.rowspan = rowspan;
	}

	public void setVirtual(final String virtual) {
		this.virtual = virtual;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	@Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Layer)) return false;
        final Layer other = (Layer) o;
        if (!other.canEqual(this)) return false;
        if (this.getTop() != other.getTop()) return false;
        // Float.compare is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with the floatToIntBits value used in hashCode.
        if (Float.compare(this.getLeft(), other.getLeft()) != 0) return false;
        if (this.getRowIndex() != other.getRowIndex()) return false;
        if (this.getColIndex() != other.getColIndex()) return false;
        if (this.isLeftBorder() != other.isLeftBorder()) return false;
        if (this.getWidth() != other.getWidth()) return false;
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getPageNo() != other.getPageNo()) return false;
        if (this.getColspan() != other.getColspan()) return false;
        if (this.getRowspan() != other.getRowspan()) return false;
        if (this.isSuccess() != other.isSuccess()) return false;
        final Object this$virtual = this.getVirtual();
        final Object other$virtual = other.getVirtual();
        if (this$virtual == null ? other$virtual != null : !this$virtual.equals(other$virtual)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Layer;
    }

    @Override
    public int hashCode() {
        // Adds every field in turn after multiplying by 59; booleans add 79 or 97, the float left
        // adds its bit pattern, and a null virtual adds 43.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getTop();
        result = result * PRIME + Float.floatToIntBits(this.getLeft());
        result = result * PRIME + this.getRowIndex();
        result = result * PRIME + this.getColIndex();
        result = result * PRIME + (this.isLeftBorder() ? 79 : 97);
        result = result * PRIME + this.getWidth();
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getPageNo();
        result = result * PRIME + this.getColspan();
        result = result * PRIME + this.getRowspan();
        result = result * PRIME + (this.isSuccess() ? 79 : 97);
        final Object $virtual = this.getVirtual();
        result = result * PRIME + ($virtual == null ? 43 : $virtual.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "Layer(top=" + this.getTop() + ", left=" + this.getLeft() + ", rowIndex=" + this.getRowIndex() + ", colIndex=" + this.getColIndex() + ", leftBorder=" + this.isLeftBorder() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", pageNo=" + this.getPageNo() + ", colspan=" + this.getColspan() + ", rowspan=" + this.getRowspan() + ", virtual=" + this.getVirtual() + ", success=" + this.isSuccess() + ")";
    }
}
