package org.jeecg.modules.jmreport.word.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class WordTableRow {

	private int rowIndex;

	private List<WordTableCell> cellList = new ArrayList<>();

	private int height;// 当前行的expr占用行数，主要用于模板上合并行计算使用
	private int mergeHeight;// 模板单元格配置的mergeHeight值
	private int actualRowHeight;// 实际行高度（主要用于自动高度计算时无须在进行计算的场景）
	private Boolean autoHeight;// 是否为自动高度
	private int startRow;// 当前行实际的start row
	private int startCol;// 当前行实际的start col
	private int endRow;// 当前行实际的end row
	private int endCol;// 当前行实际的end col
	private int calculateHeight;// 计算后的行高

	public WordTableRow() {}

	public WordTableRow(List<WordTableCell> cellList, int height, int mergeHeight, int actualRowHeight, boolean autoHeight, int calculateHeight) {
		this.cellList = cellList;
		this.height = height;
		this.mergeHeight = mergeHeight;
		this.autoHeight = autoHeight;
		this.actualRowHeight = actualRowHeight;
		this.calculateHeight = calculateHeight;
	}

	/**
	 * autoHeight is a Boolean and the no-arg constructor leaves it null, which counts as false.
	 * When it is true, the row takes the larger of the measured height and the template expr
	 * height. Otherwise it takes the expr height alone.
	 */
	public int getRealRowHeight() {
		if (Boolean.TRUE.equals(this.autoHeight)) {
			return Math.max(this.actualRowHeight, this.height);
		}
		return this.height;
	}
}
