/*
 * Lays out one row of a report sheet for Word export. It turns the row's JSON (a "cells" map plus
 * an optional "height") into a WordTableRow of styled WordTableCell objects and computes the row's
 * base, merged, text-driven and pre-measured heights. Before any cell is built, maxRowHeight
 * measures the row to decide whether it starts a new table page. Merge bookkeeping is shared
 * through the WordExportContext: the sheet-wide merge index, the current table's merge list, the
 * merges carried onto the next page, and a cache of merge-start cells keyed "row{r}col{c}". The
 * context's current row index is read as the row's position in the current table, so it must match
 * the row being laid out.
 */
package org.jeecg.modules.jmreport.pagelayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.word.config.WordExportContext;
import org.jeecg.modules.jmreport.word.config.WordTableCell;
import org.jeecg.modules.jmreport.word.config.WordTableRow;
import org.jeecg.modules.jmreport.word.config.WordStyle;
import org.jeecg.modules.jmreport.word.measure.TextMeasurer;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.springframework.util.CollectionUtils;

/**
 * 计算Word导出表格的行布局：行高、合并单元格及分页处理
 */
public class RowLayoutBuilder {
    /**
     * Context shared with the caller; every cache and list this class updates is read from and
     * written back to it.
     */
    private WordExportContext sheet;

    public RowLayoutBuilder(WordExportContext sheet) {
        this.sheet = sheet;
    }

    /**
     * The row key must parse as an int. top is the vertical offset already used on the page and
     * height is the page height. Example: top 900, measured height 40, paper offset 10 and height
     * 940 give 950 > 940, so the row opens a new table page and lastTop resets to 0.
     */
    public WordTableRow layoutRow(String row, JSONObject rowObject, int top, int height, boolean modifiedRightBottomCellLocation) {
        int rowNo = Integer.parseInt(row);
        JSONObject cellsObject = rowObject.getJSONObject("cells");

        Integer cRowHeight = rowObject.getInteger("height");
        if (cRowHeight == null) {
            cRowHeight = sheet.getDefaultRowHeight();
        }

        boolean isAutoHeight = false;
        /* 1.计算行高
         合并单元格所有行都要加上*/
        int initRowHeight =  cRowHeight;
        // Starting at the base height means only text taller than the row can raise this value.
        int textRowHeight = cRowHeight;//文字也要计算文字行高
        List<WordTableCell> cellList = new ArrayList<>();

        // 预检查是否需要换页（基于实际行高计算）
        int actualRowHeight = maxRowHeight(cellsObject, cRowHeight, rowNo);
        // 只有当实际行高会超过页面高度时才换页（加上配置的偏移）
        boolean isNextTablePage = false;
        if (top + actualRowHeight + sheet.getPaperHeightOffset() > height) {
            sheet.setLastTop(0);
            isNextTablePage = true;
        }

        // Cell keys are parsed as ints, so a non-numeric key throws NumberFormatException; key -1
        // is skipped.
        for (String cell : cellsObject.keySet()) {
            int column = Integer.parseInt(cell);
            if (column == -1) {
                continue;
            }

            JSONObject cellJsonObject = cellsObject.getJSONObject(cell);
            if (cellJsonObject == null) {
                continue;
            }

            //2.计算行高
            initRowHeight =  mergedRowHeight(cellJsonObject, cRowHeight, rowNo, initRowHeight);
            // 3.处理合并单元格
            boolean goon = true;
            // Returns a range only when this cell lies inside a merge without being that merge's
            // top-left cell.
            CellRange mergeRangeObject = findMergeAt(rowNo, column);
            if (null != mergeRangeObject){
                int sri = mergeRangeObject.getSri();//合并单元格起始行
                int sci = mergeRangeObject.getSci();//合并单元格起始列
                // Only continuation rows of a merge that land on a new page take their data from
                // the cached start cell. The start row itself goes through the normal path.
                if (isNextTablePage && rowNo > sri) {
                    //换页了，从已缓存的合并单元格复制属性
                    cellJsonObject = copyMergeCell(sri, sci, rowNo);
                    adjustMergeRange(cellJsonObject, mergeRangeObject, rowNo);
                    goon = false;//已取自缓存，不再写入合并单元格缓存
                }
            }
            // On a new page, or when the caller sets the flag, the cell's merge is also recorded
            // relative to the new table's first row.
            if (isNextTablePage || modifiedRightBottomCellLocation) {
                // 补充超出行的合并单元格
                addBeyondRowMerge(cellJsonObject, column);
            }
            Object object = cellJsonObject.get("merge");
            // When goon is false, copyMergeCell has already cached the original start cell under
            // this row's key. Skipping putMergeCell keeps that entry from being replaced by the
            // shortened copy.
            if (goon && cellJsonObject.containsKey("merge") && null != object) {
                putMergeCell(rowNo,column,cellJsonObject);
            }

            //4.合并 单元格
            if (null != object) {
                addNowTableMerge(column, cellJsonObject.getJSONArray("merge"));
            }

            WordTableCell cellObject = buildCell(rowNo, column, cellJsonObject);
            cellObject.setWordStyle(this.buildWordStyle(cellJsonObject.getInteger("style")));
            //判断是否是换行的
            boolean isWrapLine = isTextWrap(cellJsonObject);
            int cellTextHeight = 0;
            // Text is measured only for cells flagged for auto height, either explicitly or
            // through their style's textwrap. The tallest measured cell sets textRowHeight.
            if(isAutoHeight(cellJsonObject, isWrapLine)){
                isAutoHeight = true;
                cellTextHeight = measureTextHeight(cellObject);

                if (cellTextHeight > textRowHeight) {
                    textRowHeight = cellTextHeight;
                }
                // Text taller than the whole page sets a context flag so the row can be split
                // across pages.
                if(textRowHeight > height){
                    //行比页面还高，用于切割展示
                    sheet.setIzHeightPaper(true);
                }
            }
            //单元格图片缩放级别，默认为4
            String imgSize = "4";
            // The image scale level defaults to "4" when the cell has no imgSize.
            if(cellJsonObject.containsKey("imgSize")){
                imgSize = cellJsonObject.getString("imgSize");
            }
            cellObject.setImgSize(imgSize);

            //是否不做四舍五入
            Boolean noHalfUp = false;
            if(cellJsonObject.containsKey("noHalfUp")){
                noHalfUp = cellJsonObject.getBoolean("noHalfUp");
            }
            cellObject.setNoHalfUp(noHalfUp);

            cellList.add(cellObject);
        }
        // Argument order is the base height, the height including row spans, the text height, the
        // auto-height flag, and the height measured before the page-break check.
        return new WordTableRow(cellList, cRowHeight, initRowHeight,textRowHeight,isAutoHeight,actualRowHeight);
    }

    /**
     * 记录超出行的合并单元格
     * @param object 单元格属性
     * @param column 起始列
     */
    private void addBeyondRowMerge(JSONObject object, int column) {
        // Creates the list when the context has none and stores it back. Example: merge [2,1] at
        // column 3 adds rows 0..2 and columns 3..4.
        List<CellRange> beyondRowMergesIndex = sheet.getBeyondRowMergesIndex();

        if (null == beyondRowMergesIndex) {
            beyondRowMergesIndex = new ArrayList<CellRange>();
        }
        JSONArray object1 = object.getJSONArray("merge");
        if (null == object1) {
            return;
        }
        //合并的行数
        Integer index =  object1.getInteger(0);
        //合并的列数
        Integer index2 =  object1.getInteger(1);
        //行位置从0起算
        beyondRowMergesIndex.add(new CellRange(0,index, column, column +  index2));
        sheet.setBeyondRowMergesIndex(beyondRowMergesIndex);

    }

    /**
     * 记录当前表格内的合并单元格
     * @param col 第[col]列
     * @param object2 合并的单元格[行数,列数]
     */
    private void addNowTableMerge(int col, JSONArray object2) {
        // Places the merge at the context's current row. Example: row index 5, merge [2,1] and
        // column 3 give rows 5..7 and columns 3..4.
        Integer index =  object2.getInteger(0);
        Integer index2 =  object2.getInteger(1);
        int sri = sheet.getNowRowIndex();
        int eri = sri + index;
        int sci = col;
        int eci = col + index2;
        CellRange range = new CellRange(sri, eri, sci, eci);
        List<CellRange> nowTableMergesIndex = sheet.getNowTableMergesIndex();
        if (null == nowTableMergesIndex) {
            nowTableMergesIndex = new ArrayList<CellRange>();
        }
        nowTableMergesIndex.add(range);
        sheet.setNowTableMergesIndex(nowTableMergesIndex);
    }


    /**
     * Adds the heights of the merge[0] rows below this one to the base height and keeps the larger
     * of that sum and originRowHeight. Example: base 25 with merge [2,0], where the next rows have
     * height 30 and no height (default 25), gives 80. If any spanned row is absent from the sheet,
     * originRowHeight is returned unchanged.
     */
    private int mergedRowHeight(JSONObject currentRow, Integer cRowHeight, int cRowNo, int originRowHeight) {
        JSONArray object = currentRow.getJSONArray("merge");
        if (object != null) {
            int index = object.getInteger(0);
            if (index > 0) {    //rowspan
                int rowHeight = cRowHeight;
                JSONObject rows = sheet.getRows();
                for (int i = 1; i < index + 1; i++) {
                    JSONObject row2 = rows.getJSONObject("" + (cRowNo + i));
                    if (null == row2) {
                        return originRowHeight;
                    }
                    Integer height = row2.getInteger("height");
                    if (height == null) {
                        height = sheet.getDefaultRowHeight();
                    }
                    rowHeight = rowHeight + height;
                }
                if (rowHeight > originRowHeight) {
                    originRowHeight = rowHeight;
                }
            }
        }
        return originRowHeight;
    }

    /**
     * Counts the text's lines and converts the count to a height with the style's font and the
     * sheet DPI.
     */
    private int measureTextHeight(WordTableCell tableCell) {
        int textRowHeight = 0;
        final String text = tableCell.getDataFormatText();
        WordStyle style = tableCell.getWordStyle();
        int cellWidth = tableCell.getWidth();

        float fontSize = style.getFontSize();
        boolean textWrap = style.getTextwrap();
        // Without wrapping, explicit newlines alone decide the line count.
        if(!textWrap && text.contains("\n")){
            // 不自动换行时按换行符计算行数
            String[] arr = text.split("\\n", -1);
            return TextMeasurer.measureLineHeight(style.getFontName(),fontSize, arr.length, sheet.getDpi());
        }
        // The -1 limit keeps trailing empty segments, so a trailing newline still counts as a
        // line.
        String[] arr = text.split("\\n", -1);
        int num = 0;
        for (String str : arr) {
            // Without wrapping and without newlines, this adds exactly one line.
            if(!textWrap){
                num += 1;
                continue;
            }

            // 按单元格宽度逐字计算换行
            StringBuilder sb = new StringBuilder();
            int k = 0;
            // Greedy character-by-character fitting: when the accumulated width exceeds the cell
            // width, one line is counted and the buffer restarts with the overflowing character.
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                sb.append(c);
                float len = TextMeasurer.measureTextWidth(sb.toString(),style.getFontName(), fontSize, sheet.getDpi());
                if (len > cellWidth) {
                    num = num + 1;
                    sb = new StringBuilder(String.valueOf(str.charAt(i)));
                }
            }
            // Counts the last, partly filled line of each segment, so an empty segment still takes
            // one line.
            num = num + 1;
        }
        textRowHeight = TextMeasurer.measureLineHeight(style.getFontName(), fontSize, num, sheet.getDpi());
        return textRowHeight;
    }


    /**
     * The row argument is not used for the result. The width is the column's width plus the widths
     * of the next merge[1] columns.
     */
    private WordTableCell buildCell(int row, int column, JSONObject cellObj) {
        int width = 0;
        List<Integer> columnsWidth = sheet.getColumnsWidth();
        WordTableCell cellObject = new WordTableCell();
        cellObject.setCellIndex(column);
        JSONArray object = cellObj.getJSONArray("merge");
        if (object != null) {
            int index = object.getInteger(1);
            if (index > 0) {
                // The starting column must be an index of columnsWidth. Columns past the list end
                // are skipped: widths [100,80,60], column 1 and merge [0,3] give 80+60=140.
                int index2 = columnsWidth.get(column);
                for (int j = 1; j < index + 1; j++) {
                    if (columnsWidth.size() > column + j) {
                        index2 = index2 + columnsWidth.get(column + j);
                    }
                }
                width = index2;
            } else {//one col
                width = columnsWidth.get(column);
            }
        } else {//one col
            width = columnsWidth.get(column);
        }
        cellObject.setWidth(width);
        cellObject.setText(cellObj.getString("text"));
        cellObject.setDisplay(cellObj.getString("display"));
        if (cellObj.containsKey("config")) {
            cellObject.setConfig(cellObj.getInteger("config"));
        }
        if (cellObj.containsKey("decimalPlaces")) {
            cellObject.setDecimalPlaces(cellObj.getString("decimalPlaces"));
        }
        if (cellObj.containsKey("lineStart")) {
            cellObject.setLineStart(cellObj.getString("lineStart"));
        }
        if (cellObj.containsKey("virtual")) {
            cellObject.setVirtual(cellObj.getString("virtual"));
        }

        cellObject.setWordStyle(this.buildWordStyle(cellObj.getInteger("style")));
        return cellObject;
    }


    /**
     * A missing style index yields a WordStyle built from null; otherwise the entry at that index
     * in the sheet's styles array is used.
     */
    private WordStyle buildWordStyle(Integer styleExpr) {
        if (styleExpr == null) {
            return new WordStyle(null);
        }
        JSONArray styles = sheet.getStyles();
        JSONObject styleObject = styles.getJSONObject(styleExpr);
        return new WordStyle(styleObject);
    }

    /**
     * Scans the merge index in order. It stops at the first range whose top-left is this cell and
     * returns any earlier covering range, usually null. Otherwise it returns the last range that
     * covers the cell.
     */
    private CellRange findMergeAt(int row, int col) {
        CellRange mergeRange = null;
        List<CellRange> mergeRangeList = sheet.getMergesIndex();
        for (int i = 0; i < mergeRangeList.size(); i++) {
            CellRange cellRange = mergeRangeList.get(i);
            int sci = cellRange.getSci();
            int eci = cellRange.getEci();
            int sri = cellRange.getSri();
            int eri = cellRange.getEri();
            if (sri == row && sci == col){
                break;
            }
            if (sri <= row && eri >= row) {
                if (sci <= col && eci >= col) {
                    mergeRange = cellRange;
                }
            }
        }
        return mergeRange;
    }

    /**
     * Sums the heights of rows row through row+merge[0] inclusive, using the default for rows
     * without a height. At the first row missing from the sheet it adds one default height and
     * returns. Example: span 1 with heights 30 and a missing row gives 30 plus the default.
     */
    private int sumRowHeights(JSONObject cell, Integer row) {
        int rowSpan = cell.getJSONArray("merge").getIntValue(0);
        int endRowIndex = row + rowSpan;
        int height = 0;
        for (int i = row; i <= endRowIndex; i++) {
            JSONObject cellRow = sheet.getRows().getJSONObject(String.valueOf(i));
            if (null == cellRow) {
                return height + sheet.getDefaultRowHeight();
            }
            if (cellRow.containsKey("height")) {
                height += cellRow.getIntValue("height");
            } else {//默认高度
                height += sheet.getDefaultRowHeight();
            }
        }
        return height;
    }

    /**
     * Pre-measures the row: it starts from the defined height and raises it for merged cells and
     * auto-height text. Cells covered by another cell's merge are ignored.
     */
    private int maxRowHeight(JSONObject row, Integer rowHeightDefine, int rowIndex) {
        int max = rowHeightDefine;
        for (String cellKey : row.keySet()) {
            int cellIndex = Integer.parseInt(cellKey);
            if (isInsideMerge(rowIndex, cellIndex)) {//合并的非左上角
                continue;
            }
            JSONObject cell = row.getJSONObject(cellKey);
            // For an already rendered merge cell, the running value is overwritten by the spanned
            // rows' total rather than compared with it.
            if (cell.containsKey("rendered") && OkConvertUtils.isNotEmpty(cell.get("rendered"))) {//已渲染
                if (cell.containsKey("merge")) {
                    max = sumRowHeights(cell, rowIndex);
                }
            }
            // A cell's own height counts only when the cell also carries a merge.
            if (cell.containsKey("merge") && cell.containsKey("height")) {
                int cellHeight = cell.getInteger("height");
                if (cellHeight > max) {
                    max = cellHeight;
                }
            }
            //autoHeight 或 textwrap 时需按文字计算行高，并多加1
            boolean isWrapLine = isTextWrap(cell);
            // Measured text height gets one extra unit before it is compared, so blank or
            // whitespace-only text never raises the row.
            if(isAutoHeight(cell,isWrapLine)){
                String text = cell.getString("text");
                if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
                    int cellTextHeight = 0;
                    WordTableCell tableCell = buildCell(0, cellIndex, cell);
                    cellTextHeight = measureTextHeight(tableCell) + 1;
                    if (cellTextHeight > max) {
                        max = cellTextHeight;
                    }
                }
            }
        }
        return max;
    }

    /**
     * 从已缓存的合并单元格复制属性，并重新计算剩余合并行数<br/>
     * @param sri 合并单元格起始行<br/>
     * @param sci 合并单元格起始列<br/>
     * @param row 当前行
     */
    private JSONObject copyMergeCell(int sri, int sci, int row) {
        // Reads the cached start cell of the merge and also registers it under the current row's
        // key, so later lookups for this row find it.
        JSONObject cellJsonObject = (JSONObject) sheet.getMergeCellMap().get("row" + sri + "col" + sci);
        //行下标
        int step = row - sri;
        sheet.getMergeCellMap().put("row" + row + "col" + sci,cellJsonObject);

        // The JSON round-trip makes a separate copy, so decrementing its merge count leaves the
        // cached original unchanged. Example: a merge [4,0] starting at row 10, copied at row 12,
        // becomes [2,0].
        JSONObject object = JSONObject.parseObject(cellJsonObject.toJSONString());
        JSONArray object1 = object.getJSONArray("merge");
        //需要重新计算行【合并单元格剩余行数】
        object1.set(0, object1.getInteger(0) - step);

        object.put("merge", object1);
        return object;
    }

    /**
     * The key format "row{r}col{c}" must match the lookups in copyMergeCell. A missing map is
     * created and stored back.
     */
    private void putMergeCell(int row, int col, JSONObject cellJsonObject) {
        Map<String, JSONObject> map1 = sheet.getMergeCellMap();
        if (null == map1) {
            map1 = new HashMap<>();
        }
        map1.put("row" + row + "col" + col, cellJsonObject);
        sheet.setMergeCellMap(map1);
    }

    /**
     * Returns true only for a cell covered by a merge without being its top-left cell. The scan
     * stops with false at the first range starting at this cell, or with true at the first range
     * containing it.
     */
    public boolean isInsideMerge(int x, int y) {
        boolean isTransfer = false;
        for (int i = 0; i < sheet.getMergesIndex().size(); i++) {
            CellRange cellRange = sheet.getMergesIndex().get(i);
            int sci = cellRange.getSci();
            int eci = cellRange.getEci();
            int sri = cellRange.getSri();
            int eri = cellRange.getEri();
            if (sri == x && sci == y){ //左上角
                isTransfer = false;
                break;
            }
            if (sri <= x && eri >= x) {
                if (sci <= y && eci >= y) {
                    isTransfer = true;
                    break;
                }
            }
        }
        return isTransfer;
    }

    /**
     * 跨页时拆分合并单元格：本页部分截止到上一行，剩余行数在新页重新合并
     * @param cellJsonObject 合并单元格属性
     * @param range 合并单元格范围
     * @param row 当前行
     */
    public void adjustMergeRange(JSONObject cellJsonObject, CellRange range, int row) {
        // Expects the merge array in cellJsonObject to hold the remaining row count already
        // reduced by copyMergeCell.
        int sri = range.getSri();//合并单元格起始行
        int sci = range.getSci();//合并单元格起始列
        int eri = range.getEri();//合并单元格结束行
        List<CellRange> nowMergeList = sheet.getNowTableMergesIndex();
        int targetMergeIndex = sheet.getNowRowIndex();
        JSONArray object1 = cellJsonObject.getJSONArray("merge");
        for (CellRange cellRange : nowMergeList) {
            //是不是这个合并单元格
            if(cellRange.getSci() == sci && cellRange.getSri() == sri && cellRange.getEci() == range.getEci() && cellRange.getEri() == range.getEri()){
                //跨多行的合并单元格
                if(cellRange.getSri() < cellRange.getEri()){
                    // When the merge began on the row just above, no split is made.
                    if(sri != row - 1){
                        // Ends the current-page part on the row before this one, then appends the
                        // remainder starting at this row. It also appends a page-relative copy
                        // that starts at row 0.
                        cellRange.setEri(targetMergeIndex - 1);

                        if(null != object1 && object1.size() == 2) {
                            //合并行
                            Integer index = object1.getInteger(0);
                            nowMergeList.add(new CellRange(targetMergeIndex, targetMergeIndex + index, sci, range.getEci()));//当前行 + 合并单元格剩余行数
                            //超过本页
                            List<CellRange> beyondRowMergesIndex = sheet.getBeyondRowMergesIndex();
                            if(CollectionUtils.isEmpty(beyondRowMergesIndex)){
                                beyondRowMergesIndex = new ArrayList<>();
                            }
                            beyondRowMergesIndex.add(new CellRange(0, index, sci, range.getEci()));//合并单元格剩余行数
                            sheet.setBeyondRowMergesIndex(beyondRowMergesIndex);
                        }
                    }
                    // Leaving the loop right after a match also stops iteration of a list that was
                    // just appended to, which would otherwise throw
                    // ConcurrentModificationException.
                    break;
                }
            }
        }
        // Sorting by start row puts the appended remainder in row order with the other merges.
        nowMergeList.sort(Comparator.comparing(CellRange::getSri));
        sheet.setNowTableMergesIndex(nowMergeList);
    }

    /**
     * An explicit autoHeight value wins even when it is false; only without it does the style's
     * textwrap decide.
     */
    private boolean isAutoHeight(JSONObject cellObj, boolean isWrapLine) {
        //优先取 autoHeight 属性，未设置时按 textwrap 决定
        if(cellObj.containsKey("autoHeight")){
            return cellObj.getBoolean("autoHeight");
        }
        if(isWrapLine){
            return true;
        }
        return false;
    }

    /**
     * Looks up the cell's style index in the sheet's styles array. A missing style, a missing
     * style entry or a missing textwrap key means no wrapping.
     */
    private boolean isTextWrap(JSONObject cellObj) {
        if(cellObj.containsKey("style")){
            Integer styleExpr = cellObj.getInteger("style");
            JSONArray styles = sheet.getStyles();
            JSONObject styleObject = styles.getJSONObject(styleExpr);
            if(styleObject != null && styleObject.containsKey("textwrap")){
                return styleObject.getBoolean("textwrap");
            }
        }
        return false;
    }

}
