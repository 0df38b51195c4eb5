/*
 * Lays out one template row of a report sheet as a list of Word table cells and works out the
 * heights needed to place it. layoutRow drives the work: it computes a minimum row height from
 * merges and auto-height text, decides whether the row starts a new page, then builds a
 * WordTableCell with width, text and style for each cell while recording merge ranges. All merge
 * bookkeeping lives in the shared SheetContext: template merges (mergesIndex), merges in the
 * output table (nowTableMergesIndex), merges relative to a new page (beyondRowMergesIndex) and
 * cached merged cells (mergeCellMap). A merge's origin row has to be laid out before the rows it
 * covers, since those rows read its cached cell.
 */
package org.jeecg.modules.jmreport.word.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.word.export.table.model.CellStyle;
import org.jeecg.modules.jmreport.word.export.table.model.RowLayoutResult;
import org.jeecg.modules.jmreport.word.export.table.model.SheetContext;
import org.jeecg.modules.jmreport.word.export.table.model.WordTableCell;
import org.jeecg.modules.jmreport.render.export.util.text.TextMeasure;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.springframework.util.CollectionUtils;

public class TableRowLayout {
	
	/**
	 * 上下文变量
	 */
	private SheetContext context;

	/**
	 * The context is read and mutated by every layout call; the lists and map it holds carry merge
	 * state from one row to the next.
	 */
	public TableRowLayout(SheetContext context) {
		this.context = context;
	}
	
	/**
	 * 对表格某一行单元格渲染计算布局
	 * 
	 * @param rIndex
	 * @param row
	 * @param allHeight
	 * @param pageHeight
	 * @param pagingRow
	 * @return result
	 */
	public RowLayoutResult layoutRow(String rIndex, JSONObject row, int allHeight,
			int pageHeight, boolean pagingRow) {
		// Row and column keys are decimal strings in the template JSON; a non-numeric key throws
		// NumberFormatException.
		int ri = Integer.parseInt(rIndex);
		JSONObject cells = row.getJSONObject("cells");
		Integer rowHeight = row.getInteger("height");
		if (rowHeight == null) {
			rowHeight = this.context.getDefaultRowHeight();
		}
		// 行内是否包含自动行高的单元格
		boolean rowAutoHeight = false;
		int mergeRowHeight = rowHeight.intValue();
		// Three heights are tracked separately: the declared row height, the height spanned by
		// merges starting in this row, and the height that auto-height text actually needs. Each
		// of the last two starts at the declared height and only grows.
		int actualRowHeight = rowHeight;
		List<WordTableCell> list = new ArrayList<WordTableCell>();
		// 行最小高度(合并单元格分配)，比如合并行占6行，自动行高文本内容左边高度50，那行最小高度为50
		int height = computeRowMinHeight(cells, rowHeight, ri);
		// height comes from computeRowMinHeight before the page check, so a row whose merged or
		// wrapped content is taller than its declared height moves to a new page as a whole.
		boolean isFirstRow = false;
		// 分页判断
		if (!Boolean.TRUE.equals(this.context.getIzHeightPaper())) {
			// 当前行是否需要跨页
			if (allHeight + height + this.context.getPaperHeightOffset() > pageHeight) {
				// Example: allHeight 700, height 40 and offset 20 against pageHeight 750 give 760
				// > 750, so the row becomes the first on a new page and the top position resets to
				// 0. Once izHeightPaper is set, no page break is decided here.
				this.context.setLastTop(0);
				isFirstRow = true;
			}
		}
		
		for (String cIndex : cells.keySet()) {
			int ci = Integer.parseInt(cIndex);
			// A column key of -1 is skipped and never turned into a cell.
			if (ci == -1) {
				continue;
			}
			JSONObject col = cells.getJSONObject(cIndex);
			if (col == null) {
				continue;
			}
			// 计算合并单元格后行高
			mergeRowHeight = computeMergeRowHeight(col, rowHeight, ri, mergeRowHeight);

			// 默认计算合并行元格，即跨页情况下有哪些没计算过模板合并信息的cell
			boolean needRecordMergeCell = true;
			// 判断当前map中是否有模板合并前的信息
			CellRange mergeRange = findMergeRange(ri, ci);
			
			// mergeRange is a template merge containing this cell. When a page break falls inside
			// it, the cell on the new page becomes a copy of the origin cell with a reduced
			// rowspan, and the output-table ranges are split at this row.
			if (mergeRange != null){
				int sri = mergeRange.getSri();
	        	int sci = mergeRange.getSci();
				// 跨页跨行情况，如果是跨行进行缓存模板合并行信息
				if (isFirstRow && ri > sri) {
					// 提取之前生成好合并行后cell对象
					col = copyMergedCellToRow(sri, sci, ri);
					// 根据当前得到合并操作后范围排序修改nowTableMergesIndex的范围
					mergeNowTableRange(col, mergeRange, ri);
					needRecordMergeCell = false;
				}
			}
			// 处理跨行分页
			if (isFirstRow || pagingRow) {
				// On the first row of a page, or a row flagged as paging, each merge in the row is
				// also recorded relative to the page's first row.
				addBeyondRowMerge(col, ci);
			}
			
			Object merge = col.get("merge");
			// 处理合并单元格
			// 将合并行信息缓存之前的生成好合并行后cell对象缓存
			if (needRecordMergeCell && col.containsKey("merge") && null != merge) {
				// The continuation copy made above is not cached here, because copyMergedCellToRow
				// already registered the origin cell under this row's key.
				cacheMergeCell(ri, ci, col);
			}

			if (null != merge) {
				// Every merged cell, including a continuation copy, adds its span to the
				// output-table merges starting at the current output row index.
				addNowTableMerge(ci, col.getJSONArray("merge"));
			}
			
			// 创建单元格对象，加入到集合中
			WordTableCell cell = buildCell(ri, ci, col);
			// 处理单元格样式
			Integer styleIndex = col.getInteger("style");
			CellStyle cellStyle = resolveStyle(styleIndex);
			cell.setWordStyle(cellStyle);
			// 判断该cell是否是自动高度
			boolean isTextWrapCell = isTextWrap(col);
			boolean isCellAutoHeight = isAutoHeight(col, isTextWrapCell);
			// Only auto-height cells raise actualRowHeight, using the measured text height; for
			// example, a declared height of 25 and a measured 48 give 48.
			if (isCellAutoHeight) {
				rowAutoHeight = true;
				int tempActualRowHeight = measureCellHeight(cell);
				if (tempActualRowHeight > actualRowHeight) {
					actualRowHeight = tempActualRowHeight;
				}
				if (actualRowHeight > pageHeight) {
					// A single cell taller than the page sets izHeightPaper, which turns off the
					// page-break check at the top of this method for later rows.
					this.context.setIzHeightPaper(true);
				}
			}
			// 图片配置
			String imgSize = "4";
			if (col.containsKey("imgSize")) {
				imgSize = col.getString("imgSize");
			}
			cell.setImgSize(imgSize);
			Boolean noHalfUp = false;
			if (col.containsKey("noHalfUp")) {
				noHalfUp = col.getBoolean("noHalfUp");
			}
			cell.setNoHalfUp(noHalfUp);
			list.add(cell);
		}
		// rowHeight here is the declared or default height, never the measured one; the minimum
		// height is returned alongside the declared, merged and measured heights.
		return new RowLayoutResult(list, rowHeight.intValue(), mergeRowHeight, actualRowHeight, rowAutoHeight, height);
	}

	// 添加跨行合并信息
	private void addBeyondRowMerge(JSONObject col, int ci) {
		// 获取跨行合并集合，不存在则新建
		List<CellRange> beyondRowMergesIndex = this.context.getBeyondRowMergesIndex();
		// The list is created when absent and written back to the context, so the first call
		// installs it.
		if (null == beyondRowMergesIndex) {
			beyondRowMergesIndex = new ArrayList<>();
		}
		// 获取合并信息
		JSONArray jsonArray = col.getJSONArray("merge");
		// Cells without a merge add nothing.
		if (null == jsonArray) {
			return;
		}
		// 取合并的行数和列数
		Integer rowSpan = jsonArray.getInteger(0);
		// merge holds [rowspan, colspan] as extra rows and columns beyond the cell itself. The
		// range starts at row 0, the page's first row; for example, [2,1] at column 3 gives rows 0
		// to 2 and columns 3 to 4.
		Integer colSpan = jsonArray.getInteger(1);
		// 利用该对象存储 单元格相交信息
		CellRange beyondRowRange = new CellRange(0,
				rowSpan,ci, ci + colSpan);
		// 再存入集合中存储
		beyondRowMergesIndex.add(beyondRowRange);
		this.context.setBeyondRowMergesIndex(beyondRowMergesIndex);
	}

	// 添加当前表格行合并信息
	private void addNowTableMerge(int ci, JSONArray array) {
		// Coordinates are in the output table: the range starts at the context's current row index
		// and each end is start plus span. For example, nowRowIndex 10 and merge [1,2] at column 0
		// give rows 10 to 11 and columns 0 to 2.
		Integer rowspan = array.getInteger(0);
		Integer colspan = array.getInteger(1);
		// 计算下结束行坐标和列坐标
		int eri = this.context.getNowRowIndex() + rowspan;
		int eci = ci + colspan;
		// 利用该对象存储 单元格相交信息
		CellRange range = new CellRange(this.context.getNowRowIndex(),
				eri, ci, eci);
		// 获取当前所有合并集合
		List<CellRange> nowTableMergesIndex = this.context.getNowTableMergesIndex();
		if (null == nowTableMergesIndex) {
			nowTableMergesIndex = new ArrayList<>();
		}
		// 将该对象存储在集合中
		nowTableMergesIndex.add(range);
		this.context.setNowTableMergesIndex(nowTableMergesIndex);
	}
	
	// 合并后计算多行后行高
	private int computeMergeRowHeight(JSONObject col, Integer rowHeight, int ri, int mergeRowHeight) {
		// Adds the heights of the rowspan rows below ri to the declared height and keeps the
		// larger of that and the previous value. If any following row is missing from the template
		// rows, the previous value is returned unchanged. Example: declared 25, merge [2,0], row
		// ri+1 of height 30 and row ri+2 without a height (default 25) give 80.
		JSONArray merge = col.getJSONArray("merge");
		if (merge != null) {
			int rowspan = merge.getInteger(0);
			if (rowspan > 0) {
				int tempHeight = rowHeight.intValue();
				JSONObject rows = this.context.getRows();
				// 行集合内存在比设置行高还大的单元格内容多行合并，就以如下最大行高算
				for (int i = 1; i < rowspan + 1; i++) {
					JSONObject mergeRow = rows.getJSONObject("" + (ri + i));
					if (null == mergeRow) {
						return mergeRowHeight;
					}
					Integer tempMergeRowHeight = mergeRow.getInteger("height");
					if (tempMergeRowHeight == null) {
						tempMergeRowHeight = this.context.getDefaultRowHeight();
					}
					tempHeight += tempMergeRowHeight.intValue();
				}
				if (tempHeight > mergeRowHeight) {
					mergeRowHeight = tempHeight;
				}
			}
		}
		return mergeRowHeight;
	}


	
	// 计算单元格实际行高
	private int measureCellHeight(WordTableCell cell) {
		String text = cell.getDataFormatText();
		CellStyle cellStyle = cell.getWordStyle();
		int cellWidth = cell.getWidth();
		float fontSize = cellStyle.getFontSize();
		boolean isTextWrapCell = cellStyle.isTextWrap();
		// Wrapping cells count wrapped lines for each newline-separated segment from the font
		// metrics and cell width. Non-wrapping cells count one line per segment, so both paths for
		// non-wrapping text give the segment count. Splitting with limit -1 keeps trailing empty
		// segments, so "a\n" counts as two lines.
		if (isTextWrapCell || !text.contains("\n")) {
			String[] lines = text.split("\\n", -1);
			int totalLines = 0;
			for (String line : lines) {
				if (!isTextWrapCell) {
					totalLines++;
				} else {
					totalLines += TextMeasure.countWrappedLines(line, cellWidth, cellStyle.getFontName(), fontSize,
							cellStyle.getFontStyle(), this.context.getDpi());
				}
			}
			// The line count is converted to a pixel height at the context's DPI for the cell's
			// font and size.
			return TextMeasure.measureTextHeight(cellStyle.getFontName(), fontSize, totalLines, this.context.getDpi());
		} else {
			String[] splitLines = text.split("\\n", -1);
			int lineCount = splitLines.length;
			return TextMeasure.measureTextHeight(cellStyle.getFontName(), fontSize, lineCount, this.context.getDpi());
		}
	}
	
	/**
	 * 创建cell对象
	 * 
	 * @param ri
	 * @param ci
	 * @param col
	 * @return wordTableCell
	 */
	private WordTableCell buildCell(int ri, int ci, JSONObject col) {
		// 获取列宽信息
		List<Integer> columnsWidth = this.context.getColumnsWidth();

		WordTableCell wordTableCell = new WordTableCell();
		wordTableCell.setCellIndex(ci);
		// 获取该单元格合并信息，在取宽
		// 判断该单元格是否存在合并信息
		JSONArray merge = col.getJSONArray("merge");
		int cellWidth = 0;
		// Width is the column's width plus the next colspan columns, stopping at the end of the
		// width list. With widths [100,80,60], ci 0 and colspan 2 give 240, while ci 1 and colspan
		// 3 give 140.
		if (merge != null) {
			int colspan = merge.getInteger(1);
			if (colspan > 0) {
				int tempWidth = columnsWidth.get(ci);
				for (int i = 1; i < colspan + 1; i++) {
					// 为防止列宽度信息不精准导致报错
					if (columnsWidth.size() <= ci + i) {
						break;
					}
					tempWidth += columnsWidth.get(ci + i);
				}
				cellWidth = tempWidth;
			} else {
				cellWidth = columnsWidth.get(ci);
			}
		} else {
			cellWidth = columnsWidth.get(ci);
		}
		wordTableCell.setWidth(cellWidth);
		// 获取单元格内容
		String text = col.getString("text");
		wordTableCell.setText(text);
		// 获取单元格展示内容
		String display = col.getString("display");
		wordTableCell.setDisplay(display);
		//判断是否有config配置
        if (col.containsKey("config")) {
        	// The optional keys config, decimalPlaces, lineStart and virtual are set only when
        	// present, so otherwise the cell keeps its own defaults.
        	wordTableCell.setConfig(col.getInteger("config"));
        }
        // 判断保留小数位
		if (col.containsKey("decimalPlaces")) {
			wordTableCell.setDecimalPlaces(col.getString("decimalPlaces"));
		}
		// 判断前缀
        if (col.containsKey("lineStart")) {
        	wordTableCell.setLineStart(col.getString("lineStart"));
        }
        if (col.containsKey("virtual")) {
        	wordTableCell.setVirtual(col.getString("virtual"));
        }
		// 处理单元格样式
		Integer styleIndex = col.getInteger("style");
		CellStyle cellStyle = resolveStyle(styleIndex);
		wordTableCell.setWordStyle(cellStyle);
		return wordTableCell;
	}
	
	/**
	 * 处理样式对象
	 * 
	 * @param styleIndex
	 * @return
	 */
	private CellStyle resolveStyle(Integer styleIndex) {
		// A missing style index gives a CellStyle built from null; otherwise the index selects an
		// entry from the context's styles array.
		if (styleIndex == null) {
			return new CellStyle(null);
		}
		JSONObject json = this.context.getStyles().getJSONObject(styleIndex);
		return new CellStyle(json);
	}

	/**
	 * 在合并集合里找模板合并前合并信息
	 * 
	 * @param ri
	 * @param ci
	 * @return range
	 */
	private CellRange findMergeRange(int ri, int ci) {
		CellRange result = null;
		List<CellRange> mergesIndex = this.context.getMergesIndex();
		// Scans the template merges in list order. A range that starts exactly at (ri, ci) stops
		// the scan, and before that point the last range containing the cell (inclusive bounds) is
		// kept. So a merge's origin cell yields null unless a range listed earlier already
		// contained it.
		for (int i = 0; i < mergesIndex.size(); i++) {
			CellRange range = mergesIndex.get(i);
			int sci = range.getSci();
			int eci = range.getEci();
			int sri = range.getSri();
			int eri = range.getEri();
			if (sri == ri && sci == ci) {
				break;
			}
			if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
				result = range;
			}
		}
		return result;
	}
	
	/**
	 * 多个合并行最小行高（合并单元格分配） 比如合并行占6行，自动行高文本内容左边高度50，那行最小高度为50
	 * 
	 * @param cells
	 * @param rowHeight
	 * @param ri
	 * @return mergeHeight
	 */
	private int computeRowMinHeight(JSONObject cells, Integer rowHeight, int ri) {
		int mergeHeight = rowHeight.intValue();
		for (String cIndex : cells.keySet()) {
			int ci = Integer.parseInt(cIndex);
			// Cells inside another template merge are ignored; only origin cells and unmerged
			// cells count toward the minimum.
			if (isCovered(ri, ci)) {
				continue;
			}
			JSONObject col = cells.getJSONObject(cIndex);
			// 单元格存在合并信息，取最小高度
			if (col.containsKey("rendered") && OkConvertUtils.isNotEmpty(col.get("rendered"))) {
				// A rendered merged cell replaces the running value with the summed height of the
				// rows it spans, rather than taking a maximum.
				if (col.containsKey("merge")) {
					mergeHeight = sumRowHeights(col, ri);
				}
			}
			// An explicit height on a merged cell raises the minimum when it is larger.
			if (col.containsKey("merge") && col.containsKey("height")) {
				int tempMergeHeight = col.getInteger("height");
				if (tempMergeHeight > mergeHeight) {
					mergeHeight = tempMergeHeight;
				}
			}
			// 判断自适应cell
			boolean isTextWrapCell = isTextWrap(col);
			boolean isCellAutoHeight = isAutoHeight(col, isTextWrapCell);
			if (isCellAutoHeight) {
				String tempText = col.getString("text");
				// Blank text is skipped. Otherwise the cell is built with row index 0, measured,
				// and one unit is added, so a measured 49 raises a minimum of 25 to 50.
				if (OkConvertUtils.isNotEmpty(tempText) && OkConvertUtils.isNotEmpty(tempText.trim())) {
					WordTableCell tableCell = buildCell(0, ci, col);
					int cellHeight = measureCellHeight(tableCell);
					int tempMergeHeight = cellHeight + 1;
					if (tempMergeHeight > mergeHeight) {
						mergeHeight = tempMergeHeight;
					}
				}
			}
		}
		return mergeHeight;
	}

	/**
	 * 计算行合并单元格最小高度
	 * @param col
	 * @param row
	 * @return mergeHeight
	 */
	private int sumRowHeights(JSONObject col, Integer row) {
		// 获取合并信息，取当前行和结束行
        JSONArray merge = col.getJSONArray("merge");
        // Sums rows row through row+rowspan inclusive, using the default for rows without a
        // height; a missing row adds one default height and stops the sum. Example: row 3 with
        // merge [2,0] sums rows 3, 4 and 5, and if row 4 is absent the result is height(3) plus
        // the default.
        int mergeRow = merge.getIntValue(0);
        int endRow = row + mergeRow;
        // 计算最小高度
        int mergeHeight = 0;
        for (int i = row; i <= endRow; i++) {
            JSONObject rowsJson = this.context.getRows().getJSONObject(String.valueOf(i));
            if (null == rowsJson) {
            	mergeHeight += this.context.getDefaultRowHeight();
            	return mergeHeight;
            }
            if (rowsJson.containsKey("height")) {
            	int intValue = rowsJson.getIntValue("height");
                mergeHeight += intValue;
            } else {
                mergeHeight += this.context.getDefaultRowHeight();
            }
        }
        return mergeHeight;
	}

	/**
	 * 模板行合并信息，生成最新一行表格后提取行合并对象
	 * @param sri
	 * @param sci
	 * @param ri
	 * @return col
	 */
	private JSONObject copyMergedCellToRow(int sri, int sci, int ri) {
		// Reads the cell cached under the merge origin's key and registers that same object under
		// the current row's key. It then works on a deep copy made by a JSON round trip, so the
		// cached cell keeps its original rowspan.
		JSONObject col = this.context.getMergeCellMap().get("row" + sri + "col" + sci);
		int offset = ri - sri;
		this.context.getMergeCellMap().put("row" + ri + "col" + sci, col);
		// 复制当前行对象列头数据
        JSONObject newCol = JSONObject.parseObject(col.toJSONString());
		// The rowspan shrinks by the rows already passed: an origin at row 5 with [4,0], continued
		// at row 7, gives offset 2 and rowspan 2, covering rows 7 to 9.
		JSONArray merge = newCol.getJSONArray("merge");
        // 设置新的合并信息行数
        merge.set(0, merge.getInteger(0) - offset);
        newCol.put("merge", merge);
		return newCol;
	}

	/**
	 * 缓存表格合并单元格对象
	 * @param ri
	 * @param ci
	 * @param col
	 */
	private void cacheMergeCell(int ri, int ci, JSONObject col) {
		// Keys have the form row<ri>col<ci>, and a later entry for the same key replaces the
		// earlier one. The map is created on first use and stored back in the context.
		Map<String, JSONObject> mergeCellMap = this.context.getMergeCellMap();
		if (null == mergeCellMap) {
			mergeCellMap = new HashMap<>();
		}
		mergeCellMap.put("row" + ri + "col" + ci, col);
		this.context.setMergeCellMap(mergeCellMap);
	}

	/**
	 * 判断单元格在合并单元格内
	 * @param ri
	 * @param ci
	 * @return false/true
	 */
	public boolean isCovered(int ri, int ci) {
		boolean flag = false;
        // The first range in list order that either starts at the cell or contains it decides:
        // starting there means not covered, containing it means covered. No match means not
        // covered.
        for (int i = 0; i < this.context.getMergesIndex().size(); i++) {
        	CellRange range = this.context.getMergesIndex().get(i);
        	int sci = range.getSci();
        	int eci = range.getEci();
        	int sri = range.getSri();
        	int eri = range.getEri();
            if (sri == ri && sci == ci) {
                flag = false;
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
                flag = true;
                break;
            }
        }
		return flag;
	}

	/**
	 * 修改当前表格行合并范围集合的范围
	 * @param col
	 * @param mergeRange
	 * @param ri
	 */
	public void mergeNowTableRange(JSONObject col, CellRange mergeRange, int ri) {
		int sri = mergeRange.getSri();
    	int sci = mergeRange.getSci();
    	mergeRange.getEri();
    	List<CellRange> rangeList = this.context.getNowTableMergesIndex();
    	int nowRowIndex = this.context.getNowRowIndex();
		JSONArray jsonArray = col.getJSONArray("merge");
    	// Looks for the output-table range with exactly the same four bounds as the template range
    	// and a start row below its end row; only the first match is handled.
    	for (CellRange range : rangeList) {
        	if (range.getSci() != sci) {
        		continue;
        	}
        	if(range.getSri() != sri) {
        		continue;
        	}
        	if (range.getEci() != mergeRange.getEci()) {
        		continue;
        	}
        	if (range.getEri() != mergeRange.getEri()) {
        		continue;
        	}
        	if (range.getSri() >= range.getEri()) {
        		continue;
        	}
        	// 处理当前行范围，再把下一行的数据合并进来
        	if (sri != ri - 1) {
        		// When the merge started more than one row above, the matched range is cut to end
        		// just before the current output row. The continuation is added as a new range
        		// from the current row using the reduced rowspan from col, plus a page-relative
        		// range from row 0. When sri equals ri - 1 the match is left unchanged.
        		range.setEri(nowRowIndex - 1);
    			// 跨行情况，需要计算跨行信息，然后下一次就不会再次分别处理了
    			// 计算新的合并范围
    			if (null != jsonArray && jsonArray.size() == 2) {
	    			// 取合并的行数
	    			Integer rowSpan = jsonArray.getInteger(0);
	    			// 利用该对象存储 单元格相交信息
	    			CellRange newRange = new CellRange(nowRowIndex,
	    					nowRowIndex + rowSpan, sci, mergeRange.getEci());
	    			// 往集合中添加该合并单元格范围
	    			rangeList.add(newRange);
	    			// 设置跨行集合
	    			List<CellRange> beyondRowMergesIndex = this.context.getBeyondRowMergesIndex();
	    			if (CollectionUtils.isEmpty(beyondRowMergesIndex)) {
	    				beyondRowMergesIndex = new ArrayList<>();
	    			}
	    			// 利用该对象存储 单元格相交信息
	    			CellRange beyondRowRange = new CellRange(0,
	    					rowSpan, sci, mergeRange.getEci());
	    			// 再存入集合中存储
	    			beyondRowMergesIndex.add(beyondRowRange);
	    			this.context.setBeyondRowMergesIndex(beyondRowMergesIndex);
    			}
        	}
        	break;
    	}

		// 重新按起始行排序
		rangeList.sort(Comparator.comparing(CellRange::getSri));
		// Sorting by start row keeps the list ordered after appends; List.sort is stable, so
		// ranges with equal start rows keep their relative order.
		this.context.setNowTableMergesIndex(rangeList);
	}

	/**
	 * 判断单元格是否自动高度，需要或者textwrap自动换行
	 *
	 * @param cell
	 * @return true/false
	 */
	private boolean isAutoHeight(JSONObject cell, boolean isTextWrapCell) {
		// An explicit autoHeight key wins, so false overrides a wrapping style; otherwise wrapping
		// text alone makes the cell auto-height.
		if (cell.containsKey("autoHeight")){
			return cell.getBoolean("autoHeight");
		}
		if (isTextWrapCell) {
			return true;
		}
		return false;
	}

	/**
	 * 判断单元格是否自动换行
	 * @param cell
	 * @return
	 */
	private boolean isTextWrap(JSONObject cell) {
		// True only when the cell's style entry exists and has textwrap set to true; a cell
		// without a style key never counts as wrapping.
		if(cell.containsKey("style")) {
			Integer styleIndex = cell.getInteger("style");
			JSONObject json = this.context.getStyles().getJSONObject(styleIndex);
			if (json != null) {
				if (json.containsKey("textwrap")) {
					// 自动换行为自适应高度
	                boolean textwrap = json.getBoolean("textwrap");
					if (textwrap) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
