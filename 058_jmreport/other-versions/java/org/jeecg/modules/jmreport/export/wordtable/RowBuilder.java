/*
 * Turns one row of a JSON report sheet into a WordTableRow of WordTableCells for Word table
 * export. It reads column widths, styles, row heights and merge ranges from the ExportContext and
 * writes merge bookkeeping back into it. buildRow first computes the height the row needs from
 * fixed, merged and text-measured cell heights to decide whether the row starts a new page. It
 * then builds each cell, splitting merged regions that cross the page break and recording merges
 * for the current page and for the page top. The context's mergeCellMap, merge lists, lastTop and
 * izHeightPaper carry over between calls, so rows must be built in order: a merge's anchor cell
 * has to be cached before a later row can continue it.
 */
package org.jeecg.modules.jmreport.export.wordtable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ZipDownloadUtils;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.desreport.util.RichTextImageUtil;
import org.jeecg.modules.jmreport.export.word.table.model.ExportContext;
import org.jeecg.modules.jmreport.export.word.table.model.CellStyle2;
import org.jeecg.modules.jmreport.export.word.table.model.WordTableCell;
import org.jeecg.modules.jmreport.export.word.table.model.WordTableRow;
import org.jeecg.modules.jmreport.export.textmeasure.TextMeasure;
import org.springframework.util.CollectionUtils;

/**
 * Row/cell builder for Word table export, operating on the shared ExportContext.
 */
public class RowBuilder {

    /**
     * Shared export state: this builder reads sheet data from it and mutates its merge lists,
     * merge cell map, lastTop and izHeightPaper.
     */
    private ExportContext context;

    public RowBuilder(ExportContext context) {
        this.context = context;
    }

    /**
     * 设置行数据
     * @param rIndex
     * @param row
     * @param allHeight
     * @param h
     * @return
     */
    public WordTableRow buildRow(String rIndex, JSONObject row, int allHeight, int h,boolean pagingRow){
        //行号
        int ri = Integer.parseInt(rIndex);
        // Keys of cells are column indexes as strings, parsed to ints below.
        JSONObject cells = row.getJSONObject("cells");
        // 行高
        Integer rowHeight = row.getInteger("height");
        // A row without its own height falls back to the sheet default, e.g. 25 when "height" is
        // absent and the default is 25.
        if (rowHeight == null) {
            rowHeight = context.getDefaultRowHeight();
        }
        // 自动行高
        boolean rowAutoHeight = false;
        // 合并的行高
        int mergeRowHeight = rowHeight;
        // 实际的行高
        int actualRowHeight = rowHeight;

        // Collects the built cells in the iteration order of cells.keySet(); cast back to
        // WordTableCell when final heights are applied.
        List list = new ArrayList();

        //计算行高(必须提前，后面需要基于行高进行判断是否换页处理)
        int height = computeRowHeight(cells, rowHeight, ri);

        //这一行是否是本页需要的第一行
        boolean isFirstRow = false;

        //如果当前行超出了纸张高度，则不在当前页绘制
        //如果当前是纸张自适应，那么不需要换页,直接绘制就可以了
        if(!Boolean.TRUE.equals(context.getIzHeightPaper()) && allHeight + height + context.getPaperHeightOffset()> h ){
            // Page break: the row overflows when the height already used plus this row's computed
            // height plus the paper offset exceeds h, e.g. 700 + 40 + 20 > 750; lastTop is reset
            // to 0 and the row is marked as the first of the new page. When izHeightPaper is true
            // the paper grows with content and no break is taken.
            context.setLastTop(0);
            // 记录当前是本页中的第一行
            isFirstRow = true;
        }
        // Unlike computeRowHeight, this loop also visits cells covered by a merge.
        for (String cIndex : cells.keySet()) {
            int ci = Integer.parseInt(cIndex);
            if (ci == -1) continue;
            JSONObject col = cells.getJSONObject(cIndex);
            if (col == null) {
                continue;
            }
            // Running maximum over all cells of rowHeight plus the heights of the rows each merged
            // cell spans downward; passed to WordTableRow as the merged row height.
            mergeRowHeight = computeMergeRowHeight(col, rowHeight, ri, mergeRowHeight);
            //校验当前列是否合并了单元格
            CellRange mergeRange = findMergeRange(ri, ci);
            boolean needRecordMergeCell = true;
            // A non-null range means this cell lies inside a merge that began at or before this
            // row; see findMergeRange for the anchor case.
            if (mergeRange != null) {
                //对于跨页的合并单元格，第二页的边框需要重新绘制
                int sri = mergeRange.getSri();
                // On the first row of a new page, a cell inside a merge that started on an earlier
                // row (ri > sri) is rebuilt from the cached anchor cell, so the continuation on
                // this page gets its own borders and rowspan. needRecordMergeCell is then cleared
                // because copyMergeCell already registered the anchor under this row's key.
                int sci = mergeRange.getSci();

                //把第二页边框的单元格及合并的情况计算出来
                if (isFirstRow && ri > sri) {
                    //构建col
                    col = copyMergeCell(sri, sci, ri);
                    //更新本页的合并区域信息
                    updateMergeRanges(col, mergeRange, ri);
                    needRecordMergeCell = false;
                }
            }

            //当前如果是本页的第一行
            if(isFirstRow || pagingRow){
                //记录当前的列需不需要合并到下一页，并记录合并信息
                addBeyondRowMerge(col,ci);
            }
            // merge is read after the possible replacement above, so a continuation cell
            // contributes its reduced rowspan to the caches below.
            Object merge = col.get("merge");
            //判断当前是不是需要合并的单元格
            if(needRecordMergeCell && col.containsKey("merge") && null != merge ) {
                // Cached as an anchor keyed "row{ri}col{ci}"; copyMergeCell reads it back when a
                // page break later splits the merge.
                cacheMergeCell(ri,ci,col);
            }


            //如果当前列有合并的话，记录当前页的合并的信息
            if(null != merge){
                // Every cell carrying merge, continuation cells included, adds a range starting at
                // nowRowIndex to the current page's merge list.
                addNowTableMerge(ci,col.getJSONArray("merge"));
            }

            //根据样式、行列记录创建单元格对象
            WordTableCell cell = createCell(ri, ci, col);
            // Cell height is the cell's own span height. Starting from 0 means a cell without
            // merge, or one whose spanned rows are missing, gets 0 here and is lifted to the real
            // row height after the loop.
            cell.setHeight(computeMergeRowHeight(col, rowHeight, ri, 0));
            // 获取样式
            Integer styleIndex = col.getInteger("style");
            // 默认样式
            CellStyle2 cellStyle = getCellStyle(styleIndex);
            cell.setWordStyle(cellStyle);
            //判断是否设置了单元格自适应
            boolean isTextWrapCell = hasTextWrap(col);
            // An explicit autoHeight flag on the cell wins; otherwise a wrapping style turns auto
            // height on.
            boolean isCellAutoHeight = needsAutoHeight(col, isTextWrapCell);
            if(isCellAutoHeight) {
                rowAutoHeight = true;
                // Measured text height can only raise actualRowHeight above rowHeight, never lower
                // it.
                int tempActualRowHeight = measureCellHeight(cell);
                if (tempActualRowHeight > actualRowHeight) {
                    actualRowHeight = tempActualRowHeight;
                }
                // 当前行高 大于 纸张高度
                if (actualRowHeight > h){
                    // A single row taller than the page cannot be paged, so izHeightPaper is
                    // switched on in the shared context, which disables the page-break test for
                    // later rows.
                    context.setIzHeightPaper(true);
                }
            }
            //图片尺寸显示方式，默认为4
            String imgSize = "4";
            // imgSize defaults to "4" only when the key is absent; a key present with a null value
            // yields null.
            if(col.containsKey("imgSize")) {
                imgSize = col.getString("imgSize");
            }
            cell.setImgSize(imgSize);

            //noHalfUp:取整不进行四舍五入
            Boolean noHalfUp = false;
            // noHalfUp stays false unless the key exists; since it is a boxed Boolean, a key
            // holding null sets it to null.
            if(col.containsKey("noHalfUp")){
                noHalfUp = col.getBoolean("noHalfUp");
            }
            cell.setNoHalfUp(noHalfUp);
            list.add(cell);
        }

        // 行对象
        WordTableRow tableRow = new WordTableRow(list, rowHeight, mergeRowHeight, actualRowHeight, rowAutoHeight, height);
        //列样式的高度设置导致行高增大，单元格的自动高度错乱问题, 这里需要把单元格的高度设置为最终的行高度
        int realRowHeight = tableRow.getRealRowHeight();
        //对行中的每个单元格进行设置行的高度
        for (WordTableCell tableCell : (List<WordTableCell>) list) {
            // WordTableRow picks the final row height from its inputs. Any cell shorter than that
            // is stretched so all cells in the row line up, while taller merged cells keep their
            // span height.
            if (tableCell.getHeight() < realRowHeight) {
                tableCell.setHeight(realRowHeight);
            }
        }

        return tableRow;
    }

    /**
     * 记录当前的列合并信息（origin:0）
     * @param col
     * @param ci
     */
    private void addBeyondRowMerge(JSONObject col,int ci) {
        // Records a merge range relative to the page top (start row 0) so the merge can be redrawn
        // when the table continues on the next page. Example: merge [2,1] at ci 3 gives rows 0..2,
        // columns 3..4. A cell without a merge array returns before the context list is stored, so
        // a null list stays null.
        List beyondRowMergesIndex = context.getBeyondRowMergesIndex();
        if(null == beyondRowMergesIndex){
            beyondRowMergesIndex = new ArrayList();
        }
        JSONArray jsonArray = col.getJSONArray("merge");
        //validity valid the data
        if(null == jsonArray){
            return ;
        }

        // merge[0] and merge[1] are the extra rows and columns spanned beyond the anchor cell, so
        // the end indexes are inclusive.
        Integer rowSpan = jsonArray.getInteger(0);
        Integer colSpan = jsonArray.getInteger(1);

        CellRange beyondRowRange = new CellRange(0,
                rowSpan
                , ci, (ci + colSpan));
        beyondRowMergesIndex.add(beyondRowRange);
        context.setBeyondRowMergesIndex(beyondRowMergesIndex);
    }

    /**
     * 记录当前页的合并信息
     * @param ci
     * @param array
     */
    private void addNowTableMerge(int ci,JSONArray array) {

        // Converts the merge array to an inclusive range starting at the context's current output
        // row; e.g. nowRowIndex 5, ci 0, merge [1,2] gives rows 5..6, columns 0..2. The list is
        // created on first use and stored back.
        Integer rowspan = array.getInteger(0);
        Integer colspan = array.getInteger(1);
        int eri = context.getNowRowIndex() + rowspan;
        int eci = ci + colspan;
        CellRange range = new CellRange(context.getNowRowIndex(),
                eri, ci, eci);
        List nowTableMergesIndex = context.getNowTableMergesIndex();
        if(null == nowTableMergesIndex){
            nowTableMergesIndex = new ArrayList();
        }
        nowTableMergesIndex.add(range);
        context.setNowTableMergesIndex(nowTableMergesIndex);

    }

    /**
     * 计算合并单元格的高度
     *
     * @param col
     * @param rowHeight      行高
     * @param ri
     * @param mergeRowHeight 合并单元格高度
     * @return 行高 merge[0]:代表合并的行数 merge[1]代表合并的列数
     */
    private int computeMergeRowHeight(JSONObject col, Integer rowHeight, int ri, int mergeRowHeight) {
        // A cell spanning rowspan extra rows measures rowHeight plus each following row's height,
        // with the default for rows lacking one; e.g. rowHeight 25, merge [2,0], next rows 30 and
        // unset with default 25 give 80. If any spanned row is absent from the context rows, the
        // incoming mergeRowHeight is returned unchanged; otherwise the larger of the two is
        // returned.
        JSONArray merge = col.getJSONArray("merge");
        if(merge != null){
            //合并的行数
            int rowspan = merge.getInteger(0);
            if(rowspan > 0){
                int tempHeight = rowHeight;
                JSONObject rows = context.getRows();
                for(int i = 1; i < (rowspan + 1); i ++){
                    JSONObject mergeRow = rows.getJSONObject(ri + i + "");
                    if(null == mergeRow){
                        return mergeRowHeight;
                    }
                    Integer tempMergeRowHeight = mergeRow.getInteger("height");
                    if (tempMergeRowHeight == null) {
                        tempMergeRowHeight = context.getDefaultRowHeight();
                    }
                    tempHeight +=tempMergeRowHeight;
                }
                if (tempHeight > mergeRowHeight) {
                    mergeRowHeight = tempHeight;
                }
            }
        }
        return mergeRowHeight;
    }

    /**
     * 计算自动高度单元格的高度
     *
     * @param cell
     * @return actualHeight 实际高度
     */
    private int measureCellHeight(WordTableCell cell) {
        // Height comes from a line count measured with the cell's font and the context dpi; text
        // is split and searched directly, so it must be non-null.
        String text = cell.getDataFormatText();
        CellStyle2 cellStyle = cell.getWordStyle();
        int cellWidth = cell.getWidth();
        float fontSize = cellStyle.getFontSize();
        boolean isTextWrapCell = cellStyle.isTextWrap();

        // 富文本高度计算
        if ("richText".equals(cell.getDisplay()) || "richText".equals(cellStyle.getFormat())) {
            // Rich text, flagged by display or by style format, is measured by RichTextImageUtil
            // with images fetched through ZipDownloadUtils.downloadImage.
            return RichTextImageUtil.calculateRichTextHeight(text, cellWidth, cellStyle.getRichTextBodyCss(), ZipDownloadUtils::downloadImage);
        }

        // 非富文本自动换行处理
        if (!isTextWrapCell && text.contains("\n")) {
            // Without wrapping, only explicit newlines add lines; split with limit -1 keeps
            // trailing empty strings, so "a\nb\n" counts 3 lines.
            String[] splitLines = text.split("\\n", -1);
            int lineCount = splitLines.length;
            return TextMeasure.measureTextHeight(cellStyle.getFontName(), fontSize, lineCount, context.getDpi());
        } else {
            // This branch covers wrapping cells and non-wrapping text without a newline, which
            // counts as one line.
            String[] lines = text.split("\\n", -1);
            int totalLines = 0;
            int fallbackLines = 0;
            for (String line : lines) {
                if (!isTextWrapCell) {
                    totalLines++;
                } else {
                    // Each explicit line is wrapped to the cell width. fallbackLines adds, per
                    // line, the count from countUnsupportedChars capped at that line's wrapped
                    // count; e.g. a line wrapping to 2 lines with 5 such characters adds 2.
                    int lineCount = TextMeasure.countWrappedLines(line, cellWidth, cellStyle.getFontName(), fontSize, cellStyle.getFontStyle(), context.getDpi());
                    totalLines += lineCount;
                    fallbackLines += Math.min(lineCount, TextMeasure.countUnsupportedChars(line, cellStyle.getFontName()));
                }
            }
            return TextMeasure.measureTextHeightWithFallback(cellStyle.getFontName(), fontSize, totalLines, fallbackLines, context.getDpi());
        }
    }

    /**
     * 创建单元格对象
     *
     * @param ri
     * @param ci
     * @param col
     * @return
     */
    private WordTableCell createCell(int ri, int ci, JSONObject col) {
        // Width is the column's own width plus the widths of the colspan columns to its right,
        // stopping at the last known column; e.g. widths [100,80,60], ci 1, colspan 3 gives 80 +
        // 60 = 140. ci itself must be a valid index into columnsWidth.
        List columnsWidth = context.getColumnsWidth();
        WordTableCell wordTableCell = new WordTableCell();
        wordTableCell.setCellIndex(ci);
        JSONArray merge = col.getJSONArray("merge");
        // 单元格宽度
        int cellWidth = 0;
        if (merge != null) {
            // 合并的列数
            int colspan = merge.getInteger(1);
            if (colspan > 0) {
                int tempWidth = (int) columnsWidth.get(ci);
                for (int i = 1; i < (colspan + 1); i++) {
                    if (columnsWidth.size() > ci + i) {
                        tempWidth += (int) columnsWidth.get(ci + i);
                    } else {
                        break;
                    }
                }
                cellWidth = tempWidth;
            } else {
                cellWidth = (int) columnsWidth.get(ci);
            }
        } else {
            cellWidth = (int) columnsWidth.get(ci);
        }
        // 单元格宽度
        wordTableCell.setWidth(cellWidth);
        // 单元格文本
        String text = col.getString("text");
        wordTableCell.setText(text);
        // 单元格显示类型
        String display = col.getString("display");
        wordTableCell.setDisplay(display);
        // 配置
        if (col.containsKey("config")) {
            wordTableCell.setConfig(col.getInteger("config"));
        }
        // 条码文本
        wordTableCell.setBarcodeText(col.getString("barcodeText"));
        // 保留小数位
        if (col.containsKey("decimalPlaces")) {
            wordTableCell.setDecimalPlaces(col.getString("decimalPlaces"));
        }
        if (col.containsKey("lineStart")) {
            wordTableCell.setLineStart(col.getString("lineStart"));
        }
        // 虚拟填充
        if (col.containsKey("virtual")) {
            wordTableCell.setVirtual(col.getString("virtual"));
        }
        // 获取样式
        Integer styleIndex = col.getInteger("style");
        // 默认样式
        CellStyle2 cellStyle = getCellStyle(styleIndex);

        wordTableCell.setWordStyle(cellStyle);

        return wordTableCell;
    }

    // 样式缓存（按样式索引）
    private final Map<Integer, CellStyle2> styleCache = new HashMap<>();

    // 获取样式，按索引缓存
    private CellStyle2 getCellStyle(Integer styleIndex) {
        // 处理null情况
        int key = (styleIndex == null) ? -1 : styleIndex;
        // A null style index maps to key -1 and, like any negative index, yields a CellStyle2
        // built from null. Entries are never evicted, so each index is turned into a CellStyle2
        // once per builder and later changes to context styles are not seen; every cell using an
        // index shares the same instance.
        return styleCache.computeIfAbsent(key, k -> {
            if (k < 0) {
                return new CellStyle2(null);
            } else {
                return new CellStyle2(context.getStyles().getJSONObject(k));
            }
        });
    }

    /**
     * 查找单元格是否有合并
     *
     * @param ri
     * @param ci
     * @return
     */
    private CellRange findMergeRange(int ri, int ci) {
        // Scans merge ranges with inclusive bounds and keeps the last one containing the cell.
        // Reaching a range anchored exactly at (ri, ci) stops the scan, so an anchor cell gets
        // null unless an earlier range in the list already contained it.
        CellRange result = null;
        List mergesIndex = context.getMergesIndex();
        for (int i = 0; i < mergesIndex.size(); i++) {
            CellRange range = (CellRange) mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            // 单元格跟合并同时出现时
            if (sri == ri && sci == ci) {
                break;
            }
            // 判断单元格是否在合并范围内
            if (sri <= ri && eri >= ri &&
                    sci <= ci && eci >= ci) {
                result = range;
            }
        }
        return result;
    }

    /**
     * 计算行高
     *
     * @param cells
     * @param rowHeight 行高
     * @return mergeHeight 合并单元格高度
     */
    private int computeRowHeight(JSONObject cells, Integer rowHeight, int ri) {

        // Starts from the row height and takes the maximum of three things: the full span height
        // of rendered merged cells, an explicit height on merged cells, and measured text height
        // plus 1 for auto-height cells with non-blank text. Cells covered by a merge are skipped,
        // so only anchors and plain cells count.
        int mergeHeight = rowHeight;
        for (String cIndex : cells.keySet()) {
            int ci = Integer.parseInt(cIndex);
            if (isCoveredByMerge(ri, ci)) {
                continue;
            }
            JSONObject col = cells.getJSONObject(cIndex);
            // 数据穿透行高计算
            if (col.containsKey("rendered") && OkConvertUtils.isNotEmpty(col.get("rendered")) && col.containsKey("merge")) {
                // 切换的数据穿透行高计算
                mergeHeight = Math.max(mergeHeight, computeSpanHeight(col, ri));
            }
            if (col.containsKey("merge") && col.containsKey("height")) {
                // 存在合并高度的情况
                int tempMergeHeight = col.getInteger("height");
                if (tempMergeHeight > mergeHeight) {
                    mergeHeight = tempMergeHeight;
                }
            }
            // 单元格自适应
            boolean isTextWrapCell = hasTextWrap(col);
            boolean isCellAutoHeight = needsAutoHeight(col, isTextWrapCell);
            if (isCellAutoHeight) {
                String tempText = col.getString("text");
                // 有值
                if (OkConvertUtils.isNotEmpty(tempText) && OkConvertUtils.isNotEmpty(tempText.trim())) {
                    //实际行高
                    WordTableCell tableCell = createCell(0, ci, col);
                    // createCell is called with row 0 only to obtain width and style for
                    // measurement; the built cell is not kept.
                    int cellHeight = measureCellHeight(tableCell);
                    //单元格之间的距离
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
     * Sums heights of rows row through row + merge[0] inclusive, using the default for rows
     * without a height. At the first row missing from the sheet, one default height is added and
     * the sum returned; e.g. row 4, merge [2], row 4 height 30, row 5 missing, default 25 gives
     * 55.
     */
    private int computeSpanHeight(JSONObject col, Integer row) {
        //得合并的行数
        JSONArray merge = col.getJSONArray("merge");
        int mergeRow = merge.getIntValue(0);
        //合并得单元格得高度之和
        int endRow = row + mergeRow;
        int mergeHeight = 0;
        for (int i = row; i <= endRow; i++) {
            JSONObject rowsJson = context.getRows().getJSONObject(String.valueOf(i));
            if (null == rowsJson) {
                mergeHeight += context.getDefaultRowHeight();
                return mergeHeight;
            }
            if (rowsJson.containsKey("height")) {
                int intValue = rowsJson.getIntValue("height");
                mergeHeight += intValue;
            } else {
                mergeHeight += context.getDefaultRowHeight();
            }
        }
        return mergeHeight;
    }

    /**
     * 把第二页跨页边框的单元格拿出来
     *
     * @param sri
     * @param sci
     * @param ri
     * @return
     */
    private JSONObject copyMergeCell(int sri, int sci, int ri) {
        // Requires the anchor to have been cached by cacheMergeCell on an earlier row; the
        // original anchor object is also registered under the current row's key. The rowspan is
        // cut by ri - sri: an anchor at row 10 with merge [4,1], reached again at row 13, becomes
        // [1,1]. The JSON round trip makes a deep copy, so the cached anchor keeps its full
        // rowspan.
        JSONObject col = (JSONObject) context.getMergeCellMap().get("row" + sri + "col" + sci);
        //上一页有
        int offset = ri - sri;
        context.getMergeCellMap().put("row" + ri + "col" + sci, col);
        // 跨页的时候把合并的单元格行数减去偏移的行数
        JSONObject newCol = JSONObject.parseObject(col.toJSONString());
        JSONArray merge = newCol.getJSONArray("merge");
        merge.set(0, (merge.getInteger(0) - offset));
        newCol.put("merge", merge);
        return newCol;
    }

    /**
     * 记录需要合并的单元格
     *
     * @param ri
     * @param ci
     * @param col
     */
    private void cacheMergeCell(int ri, int ci, JSONObject col) {
        // Stores the cell under "row{ri}col{ci}", creating the shared map on first use; a later
        // cell with the same coordinates replaces the earlier one.
        Map mergeCellMap = context.getMergeCellMap();
        if (null == mergeCellMap) {
            mergeCellMap = new HashMap();
        }
        mergeCellMap.put("row" + ri + "col" + ci, col);
        context.setMergeCellMap(mergeCellMap);
    }
    /**
     * 校验单元格是否被合并单元格覆盖
     * 说明：当循环合并单元格集合时，如果当前扫描到的合并单元格范围包含了正在遍历的单元格坐标，则该单元格被合并覆盖；
     * 即如果该单元格为合并单元格中左上角的主单元格，则可直接显示；否则该单元格不能显示，需要忽略，不需要继续处理该单元格。
     *
     * @param ri 当前单元格所在行索引
     * @param ci 当前单元格所在列索引
     * @return true：说明该单元格处于合并单元格中的填充状态，需要跳过；false：该单元格为合并单元格的主单元格，可以显示
     */
    public boolean isCoveredByMerge(int ri, int ci) {
        // 默认未被覆盖
        boolean flag = false;
        // 遍历所有合并单元格
        for (int i = 0; i < context.getMergesIndex().size(); i++) {
            // The first range in list order that is anchored at the cell (false) or contains it
            // with inclusive bounds (true) decides the result; a cell no range touches is not
            // covered.
            CellRange range = (CellRange) context.getMergesIndex().get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            // 判断当前带校验的单元格是否为合并单元格的主单元格(左上)
            if (sri == ri && sci == ci) {
                flag = false;
                break;
            }
            // 当前遍历的合并单元格范围包含了正在循环的当前单元格，说明是被合并覆盖了，不可显示
            if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 对于合并的单元格范围进行更新并重新记录
     *
     * @param col        当前合并单元格
     * @param mergeRange 合并区域（上一页已处理过的合并区域）
     * @param ri
     */
    public void updateMergeRanges(JSONObject col, CellRange mergeRange, int ri) {
        //上一页中最右一行的合并信息，迭代后保存到当前页的合并信息中
        int sri = mergeRange.getSri();
        // Looks in the current page's merge list for a range equal to mergeRange in all four
        // bounds that spans more than one row. Unless the merge started on the row just before ri,
        // that range is cut to end at nowRowIndex - 1. A new range from nowRowIndex covering the
        // continuation's reduced rowspan is then added, together with a page-top range. Only the
        // first match is handled, and the list is then sorted by start row.
        int sci = mergeRange.getSci();
        mergeRange.getEri();
        List rangeList = context.getNowTableMergesIndex();
        int nowRowIndex = context.getNowRowIndex();
        JSONArray jsonArray = col.getJSONArray("merge");
        for (CellRange range : (List<CellRange>) rangeList) {
            // 校验list中当前range是否已处理完毕
            // 合并单元格的横坐标区间相同 && 合并单元格的前半部分已完成拆分处理
            if (range.getSci() == sci && range.getSri() == sri &&
                    range.getEci() == mergeRange.getEci() && range.getEri() == mergeRange.getEri() &&
                    range.getSri() < range.getEri()) {
                // 校验当前行的合并单元格的起始行号是否等于上一行的合并单元格起始行号
                if (sri != ri - 1) {
                    range.setEri(nowRowIndex - 1);
                    //需要重新设置此行的新的合并信息
                    if (null != jsonArray && jsonArray.size() == 2) {
                        Integer rowSpan = jsonArray.getInteger(0);
                        CellRange newRange = new CellRange(nowRowIndex,
                                (nowRowIndex + rowSpan), sci, mergeRange.getEci());
                        // Adding to the list inside the for-each is followed by the break below,
                        // so iteration never resumes over the modified list.
                        rangeList.add(newRange);
                        //同时跨页的合并处理(第二页)
                        List beyondRowMergesIndex = context.getBeyondRowMergesIndex();
                        if (CollectionUtils.isEmpty(beyondRowMergesIndex)) {
                            beyondRowMergesIndex = new ArrayList();
                        }
                        // Page-relative copy of the continuation starting at row 0, in the same
                        // form addBeyondRowMerge records.
                        CellRange beyondRowRange = new CellRange(0, rowSpan, sci, mergeRange.getEci());
                        beyondRowMergesIndex.add(beyondRowRange);
                        context.setBeyondRowMergesIndex(beyondRowMergesIndex);
                    }
                }
                break;
            }
        }
        //对nowTableMergesIndex进行排序
        rangeList.sort(Comparator.comparing(CellRange::getSri));
        context.setNowTableMergesIndex(rangeList);
    }

    /**
     * 判断当前单元格是否需要设置自动高度
     *
     * @param cell
     * @param isTextWrapCell
     * @return
     */
    private boolean needsAutoHeight(JSONObject cell, boolean isTextWrapCell) {
        // An explicit autoHeight key takes precedence, so autoHeight false disables auto height
        // even on a wrapping style.
        if (cell.containsKey("autoHeight")) {
            return cell.getBoolean("autoHeight");
        }
        if (isTextWrapCell) {
            return true;
        }
        return false;
    }

    /**
     * 判断单元格样式是否设置了换行
     *
     * @param cell
     * @return
     */
    private boolean hasTextWrap(JSONObject cell) {
        // Wrapping is on only when the referenced style exists and its textwrap is true; a cell
        // without a style key, or a style lacking textwrap, does not wrap.
        if (cell.containsKey("style")) {
            Integer styleIndex = cell.getInteger("style");
            JSONObject json = context.getStyles().getJSONObject(styleIndex);
            if (json != null && json.containsKey("textwrap")) {
                boolean textwrap = json.getBoolean("textwrap");
                if (textwrap) {
                    return true;
                }
            }
        }
        return false;
    }
}
