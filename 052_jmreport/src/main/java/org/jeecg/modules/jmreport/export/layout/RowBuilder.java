/*
 * Converts one row of a report sheet's JSON into a WordTableRow of WordTableCell objects for Word
 * export. The row JSON holds cells keyed by column index, each with optional height, merge, style
 * and text settings. buildRow first sizes the row with computeRowHeight and compares the running
 * height with the page height to decide whether the row opens a new page. It then walks each cell
 * to set its width from the column widths, its style, its merge spans and any measured auto
 * height. All merge bookkeeping lives in the shared WordExportContext: sheet-wide merge ranges,
 * ranges for the current page's table, ranges carried across a page break, and a map of parent
 * merge cells keyed by row and column. Because a child row on a new page copies its parent from
 * that map, rows must be built in ascending order so each parent is recorded before its children.
 */
package org.jeecg.modules.jmreport.export.layout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.print.config.WordExportContext;
import org.jeecg.modules.jmreport.print.config.WordTableCell;
import org.jeecg.modules.jmreport.print.config.WordTableRow;
import org.jeecg.modules.jmreport.print.config.WordStyle;
import org.jeecg.modules.jmreport.export.word.layout.measure.TextMeasure;
import org.jeecg.modules.jmreport.desreport.pdf.Range;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.springframework.util.CollectionUtils;

/**
 * 负责构建表格行
 */
public class RowBuilder {

    /**
     * Every method here reads and writes this shared export state: rows, styles, column widths,
     * default row height, DPI, the merge range lists, the parent cell map, nowRowIndex and
     * lastTop. The builder keeps no state of its own, so builders that share one context see each
     * other's changes.
     */
    private WordExportContext renderContext;

    public RowBuilder(WordExportContext renderContext) {
        this.renderContext = renderContext;
    }

    /**
     * allHeight is the height already placed on the page and pageHeight is the limit. pagingRow
     * forces cross-page merge recording even when this row does not itself cause a break. The
     * result carries the declared height, the largest merged-span height, the largest measured
     * auto height, an auto-height flag and the height from computeRowHeight.
     */
    public WordTableRow buildRow(String rIndex, JSONObject row,
                                 int allHeight, int pageHeight, boolean pagingRow) {
        int ri = Integer.parseInt(rIndex);
        JSONObject cells = row.getJSONObject("cells");
        Integer rowHeight = row.getInteger("height");
        if (rowHeight == null) {
            rowHeight = renderContext.getDefaultRowHeight();
        }
        boolean rowAutoHeight = false;
        // Both start at the declared height and only grow, so the row never reports less than its
        // declared height.
        int mergeRowHeight = rowHeight; //合并单元格的行高度
        int actualRowHeight = rowHeight; //实际行高度
        List list = new ArrayList();
        // 处理当前行，如果这一行出现分页等其他情况 需要计算
        int height = this.computeRowHeight(cells, rowHeight, ri);
        // 处理分页，一行跨页的情况，就是一行需要拆成两行，allHeight 上一行的总高度，height这一行的总高度
        boolean isFirstRow = false;
        // Example: with 700 already placed, a computed height of 60, an offset of 20 and a page
        // height of 760, 700+60+20 = 780 exceeds 760. lastTop is reset and this row becomes the
        // first row of a new page.
        if (allHeight + height + renderContext.getPaperHeightOffset() > pageHeight) {
            // 开始分页，重置 lastTop，当前行作为新页的第一行
            renderContext.setLastTop(0);
            isFirstRow = true;
        }
        for (String cIndex : cells.keySet()) {
            int ci = Integer.parseInt(cIndex);
            // 跳过索引为-1的列
            if (ci == -1) {
                continue;
            }
            JSONObject col = cells.getJSONObject(cIndex);
            if (col == null) {
                continue;
            }
            // This runs for every cell, so the largest span height among the row's merged cells
            // wins.
            mergeRowHeight = mergedRowHeight(col, rowHeight, ri, mergeRowHeight);
            boolean needRecordMergeCell = true; //当跨页表格，父单元格行渲染处理后，下一页子行不需要在记录父单元格信息
            Range mergeRange = findMergeRange(ri, ci);
            if (mergeRange != null) {
                int sri = mergeRange.getSri();
                int sci = mergeRange.getSci();
                // Only a child row that opens a new page, meaning a row past the merge's start
                // row, is rewritten from the stored parent. The reduced copy is not recorded, so
                // the map entry for this key stays the parent object that copyMergeCell put there.
                if (isFirstRow && ri > sri) { // 跨页，并且的本行是被合并的子行
                    //当前子行，应该和父行保持列大小一致
                    col = copyMergeCell(sri, sci, ri);
                    //调整跨页表格merge行信息
                    adjustNowTableMerges(col, mergeRange, ri);
                    needRecordMergeCell = false;
                }
            }
            // On a new page's first row, or on a row the caller marks as paging, every merged cell
            // adds a range starting at row 0 to the carried-over list.
            if(isFirstRow || pagingRow){
                //跨页表格，记录跨行merge信息
                addBeyondRowMerge(col, ci);
            }
            Object merge = col.get("merge");
            //表格跨行，且跨行列值不为空，记录被跨行的单元格的原始信息
            if(needRecordMergeCell && col.containsKey("merge") && null != merge){
                putMergeCell(ri, ci, col);
            }
            //调整跨页表格merge行信息
            if(null != merge){
                // Every merged cell gets a range on the current page's table, including a copied
                // child with its reduced span.
                addNowTableMerge(ci, col.getJSONArray("merge"));
            }
            WordTableCell cell = newTableCell(ri, ci, col);
            Integer styleIndex = col.getInteger("style");
            WordStyle cellStyle = getCellStyle(styleIndex);
            cell.setWordStyle(cellStyle);
            boolean isTextWrapCell = isTextWrap(col);
            boolean isCellAutoHeight = isAutoHeight(col,isTextWrapCell);
            // 自动高度：按单元格内容测算实际行高
            if (isCellAutoHeight) {
                rowAutoHeight = true;
                // The row keeps the largest measured height among its auto-height cells.
                int tempActualRowHeight = measureCellHeight(cell);
                if (tempActualRowHeight > actualRowHeight) {
                    actualRowHeight = tempActualRowHeight;
                }
                // 当单元格自动高度高于纸张高度时，需要调整.
                if(actualRowHeight>pageHeight){
                    // Flags the context when the measured row height is taller than a whole page.
                    renderContext.setIzHeightPaper(true);
                }
            }
            //单元格的imgSize属性
            String imgSize = "4";
            if (col.containsKey("imgSize")) {
                imgSize = col.getString("imgSize");
            }
            cell.setImgSize(imgSize);
            // 取消四舍五入属性
            Boolean noHalfUp = false;
            // Stays false when the key is absent.
            if (col.containsKey("noHalfUp")) {
                noHalfUp = col.getBoolean("noHalfUp");
            }
            cell.setNoHalfUp(noHalfUp);
            list.add(cell);
        }
        return new WordTableRow(list, rowHeight, mergeRowHeight, actualRowHeight, rowAutoHeight, height);
    }

    /**
     * 跨页场景，记录跨行merge信息
     * @param col excel单元格json信息
     * @param ci excel列索引
     */
    private void addBeyondRowMerge(JSONObject col, int ci) {
        // A fresh list is stored back only when the cell has a merge, because the early return
        // comes first.
        List beyondRowMergesIndex = renderContext.getBeyondRowMergesIndex();
        if(null == beyondRowMergesIndex){
            beyondRowMergesIndex = new ArrayList();
        }
        JSONArray jsonArray = col.getJSONArray("merge");
        if(null == jsonArray){
            return;
        }
        Integer rowSpan = jsonArray.getInteger(0);
        Integer colSpan = jsonArray.getInteger(1);
        // Rows are relative to the new page's table. For example, a merge [2,1] at column 3
        // becomes rows 0 to 2 and columns 3 to 4.
        Range beyondRowRange = new Range(0,
                rowSpan, ci, ci + colSpan);
        beyondRowMergesIndex.add(beyondRowRange);
        renderContext.setBeyondRowMergesIndex(beyondRowMergesIndex);
    }


    /**
     * 调整当前页合并列信息
     * @param ci excel列索引
     * @param merge 当前行的merge信息
     */
    private void addNowTableMerge(int ci, JSONArray merge) {
        //当前表格的merges信息
        Integer rowspan = merge.getInteger(0);
        Integer colspan = merge.getInteger(1);
        // Example: with nowRowIndex 5 and merge [2,1] at column 3, the range covers rows 5 to 7
        // and columns 3 to 4. Merge values count the cells beyond the first, so the end indexes
        // are inclusive.
        int eri = renderContext.getNowRowIndex() + rowspan; //结束行
        int eci = ci + colspan; //结束列
        Range range = new Range(renderContext.getNowRowIndex(),
                eri, ci, eci);
        List nowTableMergesIndex = renderContext.getNowTableMergesIndex();
        if(null == nowTableMergesIndex){
            nowTableMergesIndex = new ArrayList();
        }
        nowTableMergesIndex.add(range);
        renderContext.setNowTableMergesIndex(nowTableMergesIndex);
    }

    /**
     * 计算合并单元格所跨各行的总高度，取与当前最大行高中的较大值
     * @param col  当前cell json参数
     * @param rowHeight 默认行高
     * @param ri 行 index
     * @param mergeRowHeight 最大行高
     * @return
     */
    private int mergedRowHeight(JSONObject col, Integer rowHeight, int ri, int mergeRowHeight) {
        // Starts from this row's height and adds each following row in the span, using the default
        // height where a row has none. Example: rowHeight 25, span 2, following rows of 30 and no
        // height with a default of 25 gives 80. That sum is kept only if it beats the current
        // maximum.
        JSONArray merge = col.getJSONArray("merge");
        if (merge != null) {
            int rowspan = merge.getInteger(0);
            if (rowspan > 0) {
                int tempHeight = rowHeight;
                JSONObject rows = renderContext.getRows();
                for (int i = 1; i < rowspan+1; i++) {
                    JSONObject mergeRow = rows.getJSONObject((ri + i) + "");
                    if(null == mergeRow){
                        // If a spanned row is missing from the sheet's rows, the partial sum is
                        // dropped and the maximum is returned unchanged.
                        return mergeRowHeight;
                    }
                    Integer tempMergeRowHeight = mergeRow.getInteger("height");
                    if (tempMergeRowHeight == null) {
                        tempMergeRowHeight = renderContext.getDefaultRowHeight();
                    }
                    tempHeight += tempMergeRowHeight;
                }
                if (tempHeight > mergeRowHeight) {
                    mergeRowHeight = tempHeight;
                }
            }
        }
        return mergeRowHeight;
    }

    /**
     * 测算单元格内容的高度（以像素为单位）
     *
     * @param cell
     * @return
     */
    private int measureCellHeight(WordTableCell cell) {
        String text = cell.getDataFormatText();
        WordStyle cellStyle =  cell.getWordStyle();
        int cellWidth = cell.getWidth();
        float fontSize = cellStyle.getFontSize();
        boolean isTextWrapCell = cellStyle.getTextwrap();
        // 非自动换行 且包含可以换行 则按换行符行数 算多少行
        if (!isTextWrapCell && text.contains("\n")) {
            String[] splitLines = text.split("\\n", -1);
            int lineCount = splitLines.length;
            return TextMeasure.lineHeight(cellStyle.getFontName(), fontSize, lineCount, renderContext.getDpi());
        }
        // 开启自动换行 则根据字体计算实际行数
        String[] lines = text.split("\\n", -1); // Excel 换行
        int totalLines = 0;
        for (String line : lines) {
            // Here a non-wrapping cell has no line break, so it always counts exactly one line.
            if (!isTextWrapCell) {
                totalLines += 1;
            } else {
                // 如果需要开启自动换行
                StringBuilder tempLine = new StringBuilder();
                int lineWidth = 0;
                // Characters are added one at a time and the prefix is remeasured each time. Once
                // the prefix is wider than the cell, a line is counted and the next line starts
                // with the character that overflowed. Example: if the seventh character pushes the
                // width over, the count becomes 1 and the prefix restarts with that character.
                for (int i = 0; i < line.length(); i++) {
                    tempLine.append(line.charAt(i));
                    lineWidth = TextMeasure.textWidth(tempLine.toString(), cellStyle.getFontName(), fontSize,
                            renderContext.getDpi());
                    if (lineWidth > cellWidth) {
                        totalLines += 1;
                        tempLine = new StringBuilder(String.valueOf(line.charAt(i)));
                    }
                }
                // Counts the last partial line, so an empty source line still counts as one.
                totalLines += 1;
            }
        }
        // TextMeasure turns the line count into pixels using the font, size and DPI.
        return TextMeasure.lineHeight(cellStyle.getFontName(), fontSize,
                totalLines, renderContext.getDpi());
    }

    /**
     * 根据单元格json信息创建表格单元格，宽度按合并列累加
     *
     * @param ri 行 index
     * @param ci 列 index
     * @param col 单元格json信息
     * @return
     */
    private WordTableCell newTableCell(int ri, int ci, JSONObject col) {
        List columnsWidth = renderContext.getColumnsWidth();
        WordTableCell wordTableCell = new WordTableCell();

        wordTableCell.setCellIndex(ci);
        JSONArray merge = col.getJSONArray("merge");
        int cellWidth = 0;
        if (merge != null) {
            int colspan = merge.getInteger(1);
            if (colspan > 0) {
                // Sums the start column and the following columns while they exist in the width
                // list. Example: widths [80,100,120], ci 1 and colspan 2 add 100 and 120, then
                // stop because index 3 is past the list, giving 220.
                int mergedWidth = (int) columnsWidth.get(ci);
                for (int i = 1; i < colspan+1; i++) {
                    if( columnsWidth.size() >  ci + i){
                        mergedWidth += (int) columnsWidth.get((ci + i));
                    }else {
                        break;
                    }
                }
                cellWidth = mergedWidth;
            } else {
                cellWidth = (int) columnsWidth.get(ci);
            }
        } else {
            cellWidth = (int) columnsWidth.get(ci);
        }
        wordTableCell.setWidth(cellWidth);
        String text = col.getString("text");
        wordTableCell.setText(text);
        String display = col.getString("display");
        wordTableCell.setDisplay(display);
        // Optional keys are copied only when present, so the cell's defaults stay otherwise.
        if(col.containsKey("config")){
            wordTableCell.setConfig(col.getInteger("config"));
        }
        if (col.containsKey("decimalPlaces")) {
            wordTableCell.setDecimalPlaces(col.getString("decimalPlaces"));
        }
        if (col.containsKey("lineStart")) {
            wordTableCell.setLineStart(col.getString("lineStart"));
        }
        if (col.containsKey("virtual")) {
            wordTableCell.setVirtual(col.getString("virtual"));
        }
        Integer styleIndex = col.getInteger("style");
        WordStyle cellStyle = getCellStyle(styleIndex);
        wordTableCell.setWordStyle(cellStyle);
        return wordTableCell;
    }

    private WordStyle getCellStyle(Integer styleIndex) {
        // A missing style index gives a WordStyle built from null. Otherwise the style is taken by
        // position from the context's style array.
        if(styleIndex == null){
            return new WordStyle(null);
        }
        JSONObject json = this.renderContext.getStyles().getJSONObject(styleIndex);
        return new WordStyle(json);
    }

    /**
     * 找到 该 行列 头 是否有合并单元格
     *
     * @param ri，行
     * @param ci，列
     * @return
     */
    private Range findMergeRange(int ri, int ci) {
        // Scans the sheet-wide ranges in order and remembers the last range that contains the cell
        // without starting at it. Scanning stops once a range starts exactly at this cell, so
        // ranges listed after that one are never checked. Returns null when no covering range is
        // found before the stop.
        Range result = null;
        // 整个表格有
        List mergesIndex = renderContext.getMergesIndex();
        for (int i = 0; i < mergesIndex.size(); i++) {
            Range range = (Range) mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            if (sri == ri && sci == ci) { // 开始和结束 相同为一个合并单元格
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) { // 记录当前行所处的合并单元格
                result = range;
            }
        }
        return result;
    }

    /**
     * 根据单元格样式，算row高度， row 以 最大高度单元格为准
     *
     * @param rowHeight，行高
     * @param ri         行 index
     * @return
     */
    private int computeRowHeight(JSONObject cells, Integer rowHeight, int ri) {
        // Starts at the declared height and only grows as cells are checked.
        int mergeHeight = rowHeight;
        for (String cIndex : cells.keySet()) {
            int ci = Integer.parseInt(cIndex);
            // 是否跳过被合并单元格
            if (isCovered(ri, ci)) {
                continue;
            }
            JSONObject col = cells.getJSONObject(cIndex);
            // This takes the maximum, so any larger height found from earlier cells in the loop
            // is kept.
            if (col.containsKey("rendered") && OkConvertUtils.isNotEmpty(col.get("rendered")) && col.containsKey("merge")) {
                // A rendered merged cell needs the combined height of this row through the last
                // row it spans.
                mergeHeight = Math.max(mergeHeight, cellMergedRowsHeight(col, ri));
            }
            //边框扩展页面：针对当前行存在“合并单元格”场景的情况下，数据临时处理
            if (col.containsKey("merge") && col.containsKey("height")) {
                int tempMergeHeight = col.getInteger("height");
                if (tempMergeHeight > mergeHeight) {
                    mergeHeight = tempMergeHeight;
                }
            }
            boolean isTextWrapCell = isTextWrap(col);
            boolean isCellAutoHeight = isAutoHeight(col,isTextWrapCell);
            if(isCellAutoHeight){
                //如果当前行的“行高”属性依然不起效，需要检查当前单元格的“自动换行”“自动高度”是否均为“是”的情况
                String tempText = col.getString("text");
                // Blank or whitespace-only text is skipped, so empty auto-height cells do not size
                // the row.
                if(!OkConvertUtils.isNotEmpty(tempText) || !OkConvertUtils.isNotEmpty(tempText.trim())){
                    //空字符
                    continue;
                }
                // Row 0 is passed because the width comes only from the column index and the cell
                // JSON.
                WordTableCell tableCell = newTableCell(0,ci,col);
                int cellHeight = measureCellHeight(tableCell);
                // One pixel is added to the measured height before the comparison.
                int tempMergeHeight = (cellHeight + 1);
                if (tempMergeHeight > mergeHeight) {
                    mergeHeight = tempMergeHeight;
                }
            }
        }
        return mergeHeight;
    }

    /**
     * 合并单元格占的多行高度
     *
     * @param col
     * @param row
     * @return
     */
    private int cellMergedRowsHeight(JSONObject col, Integer row) {
        // Sums the rows from this row through row plus span, inclusive. Example: row 4 with span 2
        // and heights 20, none (default 25) and 30 gives 75. A row missing from the sheet adds one
        // default height and ends the sum at once.
        JSONArray merge = col.getJSONArray("merge");
        int mergeRow = merge.getIntValue(0);
        int endRow = row + mergeRow;
        int mergeHeight = 0;
        for (int i = row; i <= endRow; i++) {
            JSONObject rowsJson = renderContext.getRows().getJSONObject(String.valueOf(i));
            if(null == rowsJson){
                mergeHeight = mergeHeight + renderContext.getDefaultRowHeight();
                return mergeHeight;
            }
            if (rowsJson.containsKey("height")) {
                int intValue = rowsJson.getIntValue("height");
                mergeHeight += intValue;
            } else {
                mergeHeight = mergeHeight + renderContext.getDefaultRowHeight();
            }
        }
        return mergeHeight;
    }

    /**
     * 跨页表格，父单元格行渲染处理后，下一页子行应该和父行保持列大小一致
     *
     * @return
     */
    private JSONObject copyMergeCell(int sri, int sci, int ri) {
        // The parent was stored by putMergeCell when its own row was built.
        JSONObject col = (JSONObject)renderContext.getMergeCellMap().get("row" + sri + "col" + sci);
        //当前子行作用行号
        int offset = ri - sri;
        //当前子行信息，应该和父单元格一致
        renderContext.getMergeCellMap().put("row" + ri + "col" + sci, col);
        // A round trip through JSON text gives an independent copy that can be changed without
        // touching the stored parent.
        JSONObject newCol = JSONObject.parseObject(col.toJSONString());
        JSONArray merge = newCol.getJSONArray("merge");
        // This writes to the merge array of the copy only, so the stored parent cell keeps its
        // original row span. Example: a parent at row 3 with row span 4 reached on a new page
        // at row 5 gives offset 2 and a remaining span of 2.
        merge.set(0, merge.getInteger(0) - offset);
        newCol.put("merge", merge);
        return newCol;
    }

    /**
     * 记录被跨行的单元格的原始信息
     *
     * @return
     */
    private void putMergeCell(int ri, int ci, JSONObject col) {
        // The map is created on first use and stored back. A later cell with the same row and
        // column replaces the earlier entry.
        Map mergeCellMap = renderContext.getMergeCellMap();
        if(null == mergeCellMap){
            mergeCellMap = new HashMap();
        }
        mergeCellMap.put("row" + ri + "col" + ci, col);
        renderContext.setMergeCellMap(mergeCellMap);
    }

    /**
     * 判断单元格是否位于合并单元格中
     *
     * @param ri
     * @param ci
     * @return
     */
    public boolean isCovered(int ri, int ci) {
        // Stops at the first range that either starts at this cell, giving false, or contains it,
        // giving true. Unlike findMergeRange it does not keep scanning. A cell in no range gives
        // false.
        boolean flag = false;
        for (int i = 0; i < renderContext.getMergesIndex().size(); i++) {
            Range range = (Range) renderContext.getMergesIndex().get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            if (sri == ri && sci == ci) { // 开始和结束 相同为一个合并单元格 增加减少
                flag = false;
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) { // 记录当前行所处的合并单元格
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 调整当前页合并列信息
     *
     * @return
     */
    public void adjustNowTableMerges(JSONObject col, Range mergeRange, int ri) {
        // Looks for the current-page range that matches the sheet merge in start row, start
        // column, end row and end column, and that spans more than one row. Only the first match
        // is handled.
        int sri = mergeRange.getSri();
        int sci = mergeRange.getSci();
        int eri = mergeRange.getEri();
        List<Range> rangeList = renderContext.getNowTableMergesIndex();
        int nowRowIndex = renderContext.getNowRowIndex(); //子行起始行号
        JSONArray jsonArray = col.getJSONArray("merge");
        for (Range range : rangeList) {
            int tempSci = range.getSci();
            int tempSri = range.getSri();
            // When the child is not the row right after the parent, the parent's range is cut to
            // end just before nowRowIndex. A new range for the remaining span is added from
            // nowRowIndex, together with a row-0 range in the carried-over list. Example:
            // nowRowIndex 8 and a remaining span of 2 cut the old range to end at 7 and add rows 8
            // to 10.
            if (tempSci == sci && tempSri == sri && range.getEci() == mergeRange.getEci() && range.getEri() == mergeRange.getEri() && range.getSri() < range.getEri()) {
                // 表格单元格合并的第一行跨页到第二页产生的合并单元格，需要调整当前页合并单元格eri为子行结尾
                if (sri != ri - 1) {
                    // 父单元格跨页，子行占一行表头时，不调整父合并行
                    range.setEri(nowRowIndex - 1);

                    //重新计算 子节点跨行
                    if(null != jsonArray && jsonArray.size() == 2){
                        //当前表格的merges信息
                        Integer rowSpan = jsonArray.getInteger(0);
                        Range newRange = new Range(
                                nowRowIndex, nowRowIndex + rowSpan, sci, mergeRange.getEci());
                        rangeList.add(newRange);

                        //调整跨页信息
                        List beyondRowMergesIndex = renderContext.getBeyondRowMergesIndex();
                        if(CollectionUtils.isEmpty(beyondRowMergesIndex)){
                            beyondRowMergesIndex = new ArrayList();
                        }
                        Range beyondRowRange = new Range(0,
                                rowSpan, sci, mergeRange.getEci());
                        beyondRowMergesIndex.add(beyondRowRange);
                        renderContext.setBeyondRowMergesIndex(beyondRowMergesIndex);
                    }
                }
                break;
            }
        }
        // 重新排序
        rangeList.sort(Comparator.comparing(Range::getSri));
        // The list is sorted by start row, after any addition, before it is stored back, so later
        // scans see the ranges in row order.
        renderContext.setNowTableMergesIndex(rangeList);
    }


    /**
     * 获取当前行是否是自动高度
     *
     * @param cell
     * @param isTextWrapCell
     * @return
     */
    private boolean isAutoHeight(JSONObject cell, boolean isTextWrapCell) {
        // An explicit autoHeight setting wins over wrapping, even when it is false.
        if(cell.containsKey("autoHeight")){
            return cell.getBoolean("autoHeight");
        }
        if(isTextWrapCell){
            return true;
        }
        return false;
    }


    /**
     * 获取当前行是否开启自动换行 来判断是否为自动高度
     *
     * @param cell
     * @return
     */
    private boolean isTextWrap(JSONObject cell) {
        // Returns true only when the cell names a style, that style exists in the context, and its
        // textwrap is true.
        if (cell.containsKey("style")) {
            Integer styleIndex = cell.getInteger("style");
            JSONObject json = this.renderContext.getStyles().getJSONObject(styleIndex);
            if (json == null) {
                return false;
            }
            if (json.containsKey("textwrap")) {
                boolean textwrap = json.getBoolean("textwrap");
                if (textwrap) {
                    return true;
                }
            }
        }
        return false;
    }
}
