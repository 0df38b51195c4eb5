/*
 * Turns a report's design JSON into the WordExportContext used for Word export. build creates the
 * context once and then works in a fixed order. It registers chart, barcode, QR code and image
 * layers, caching each one's Base64 data in the context. It then computes the occupied cell range
 * while dropping empty cells and the rows past that range. Next it fills every row with cells
 * across the range, and finally it computes column widths and left offsets. All steps read and
 * change the shared context field and the JSON objects inside it, so each helper assumes build has
 * already assigned that field.
 */
package org.jeecg.modules.jmreport.export.word.layout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.BarcodeImageUtil;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.pdf.Background;
import org.jeecg.modules.jmreport.desreport.pdf.Layer;
import org.jeecg.modules.jmreport.desreport.pdf.Range;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportCellFiller;
import org.jeecg.modules.jmreport.print.config.WordExportContext;
import org.jeecg.modules.jmreport.print.config.WordPrintConfig;
import org.springframework.util.CollectionUtils;

public class LayoutBuilder {

    /**
     * 填报状态key值
     */
    public static final String COMPLETE_BLANK_STATUS_KEY = "completeBlankStatus";

    /**
     * Assigned by the first build call and reused afterwards; the private helpers all read or
     * write it, so they work only after build has set it.
     */
    WordExportContext context;

    /**
     * Only the first call does any work; later calls return the cached context and ignore their
     * arguments. computeRange must run before fillRows and computeColumns, because both loop over
     * the range it stores.
     */
    public WordExportContext build(JSONObject originDesignJson, int dpi, JSONArray layerListString, JSONObject queryParam) {
        if (context == null) {
            context = WordExportContext.builder()
                    .defaultColWidth(100)
                    .defaultRowHeight(25)
                    .dpi(dpi)
                    .rows(JmReportUtil.sortRowJsonByIndex(originDesignJson.getJSONObject("rows")))
                    .cols(originDesignJson.getJSONObject("cols"))
                    .styles(originDesignJson.getJSONArray("styles"))
                    .displayConfig(originDesignJson.getJSONObject("displayConfig"))
                    .printConfig(buildPrintConfig(originDesignJson))
                    .mergesIndex(new ArrayList<>(4))
                    .fixedPrintHeadMap(new HashMap<>(5))
                    .fixedPrintTailMap(new LinkedHashMap<>(5))
                    .virtualCellMap(new LinkedHashMap<>(5))
                    .fixedPrintFooterVirtual(new ArrayList<>())
                    .layerData(collectLayerData(layerListString))
                    .queryParam(queryParam)
                    .lastTop(4)
                    .withBorder(false)
                    .build();
            // Runs after the builder has assigned the context, because collectLayers writes a
            // background and layer data into it.
            context.setLayerMap(buildLayerMap(originDesignJson));
            // A null result keeps any background that a backend layer set during buildLayerMap; a
            // "background" object in the design replaces it.
            Background background = buildBackground(originDesignJson);
            if (null != background) {
                context.setBackground(background);
            }
            //计算所有计算单元格范围（计算范围已经反映整个报表数据范围）
            computeRange();
            //填充数据（将位于范围内，非范围内的数据将被过滤掉，避免因数据范围在设置部分显示异常）
            fillRows();
            //计算列的宽度打印排版宽度使用
            computeColumns();
        }

        return context;
    }


    /**
     * Returns null unless "background" is a JSON object, so the caller can keep an earlier
     * background.
     */
    private Background buildBackground(JSONObject jsonObject) {
        Background background = null;
        if (jsonObject.containsKey("background") && jsonObject.get("background") instanceof JSONObject) {
            background = new Background(jsonObject.getJSONObject("background"));
        }
        return background;
    }

    /**
     * Falls back to a default WordPrintConfig when the design has no "printConfig" object, so the
     * context never receives null here.
     */
    private WordPrintConfig buildPrintConfig(JSONObject json) {
        // 页眉页脚 打印居中 重复行
        JSONObject config = json.getJSONObject("printConfig");
        if (config != null) {
            return new WordPrintConfig(config);
        }
        return new WordPrintConfig();
    }

    /**
     * Charts, barcodes, QR codes and images all go through collectLayers, in that order, into one
     * map keyed by layer id; a later list with an id already present overwrites the earlier entry.
     */
    private Map<String, Layer> buildLayerMap(JSONObject jsonObject) {
        Map<String, Layer> layerMap = new HashMap<>(5);
        if (jsonObject.containsKey("chartList")) {
            JSONArray chartList = jsonObject.getJSONArray("chartList");
            collectLayers(layerMap, chartList);
        }
        if (jsonObject.containsKey("barcodeList")) {
            JSONArray barCodeList = jsonObject.getJSONArray("barcodeList");
            collectLayers(layerMap, barCodeList);
        }

        if (jsonObject.containsKey("qrcodeList")) {
            JSONArray qrCodeList = jsonObject.getJSONArray("qrcodeList");
            collectLayers(layerMap, qrCodeList);
        }
        if (jsonObject.containsKey("imgList")) {
            JSONArray imageList = jsonObject.getJSONArray("imgList");
            collectLayers(layerMap, imageList);
        }
        return layerMap;
    }

    /**
     * Sizes such as "120.7px" have the suffix stripped, and the stripped value is written back
     * into the JSON. They are then parsed as a double and truncated, giving 120. A "px" at
     * position 0 is not stripped, because indexOf must be greater than 0.
     */
    private void collectLayers(Map<String, Layer> layerMap, JSONArray layerList) {
        if (layerList != null && !layerList.isEmpty()) {
            for (int i = 0; i < layerList.size(); i++) {
                JSONObject layerJson = layerList.getJSONObject(i);
                String widthString = layerJson.getString("width");
                if (widthString != null && widthString.indexOf("px") > 0) {
                    widthString = widthString.replace("px", "");
                    layerJson.put("width", widthString);
                }
                //后面强转成integer
                Double widthDouble = widthString == null ? null : Double.parseDouble(widthString);
                Integer width = widthDouble == null ? null : widthDouble.intValue();
                String heightString = layerJson.getString("height");
                if (heightString != null && heightString.indexOf("px") > 0) {
                    heightString = heightString.replace("px", "");
                    layerJson.put("height", heightString);
                }
                Double doubleHeight = heightString == null ? null : Double.parseDouble(heightString);
                Integer height = doubleHeight == null ? null : doubleHeight.intValue();
                Object isBackend = layerJson.get("isBackend");
                String id = layerJson.getString("layer_id");
                Integer colspan = layerJson.getInteger("colspan");
                Integer rowspan = layerJson.getInteger("rowspan");
                // A backend layer becomes the context background, with its src copied to "path",
                // and it is not added to layerMap.
                if (OkConvertUtils.isNotEmpty(isBackend) && (Boolean) isBackend) {
                    layerJson.put("path", layerJson.get("src"));
                    context.setBackground(new Background(layerJson, true));
                } else {
                    //缓存（图片、二维码、条形码）到导出上下中
                    Object src = layerJson.get("src");
                    if (null != src) {
                        // For image layers, src is read as a file path and the file is encoded.
                        cacheLayerData("img", src, id);
                    }

                    Object jsonString = layerJson.get("jsonString");
                    if (null != jsonString) {
                        // jsonString holds barcode or QR code settings; cacheLayerData chooses
                        // between them by the keys present.
                        cacheLayerData("code", jsonString, id);
                    }
                    // Only layers with an id, a config and extData are rendered as charts.
                    if (OkConvertUtils.isNotEmpty(id) && layerJson.containsKey("config") && layerJson.containsKey("extData")) {
                        //渲染Echart 缓存base64到
                        this.renderEcharts(id, layerJson);
                    }
                    // Missing sizes become -1 and missing spans become 0 in the stored Layer.
                    if (width == null) {
                        width = -1;
                    }
                    if (height == null) {
                        height = -1;
                    }
                    if (colspan == null) {
                        colspan = 0;
                    }
                    if (rowspan == null) {
                        rowspan = 0;
                    }
                    layerMap.put(id, new Layer(width, height, rowspan, colspan));

                }
            }
        }
    }

    /**
     * Scans every cell to find the smallest and largest row and column in use, widening by merge
     * extents, and deletes cells that carry nothing to print. With no kept cell, the range ends as
     * start 999 and end 0. Example: a kept cell at row 3, column 4 with merge [1,2] pushes the end
     * to at least row 4 and column 6.
     */
    @SuppressWarnings("unchecked")
    private void computeRange() {
        JSONObject rows = context.getRows();
        Set<String> rowNumSet = rows.keySet();

        boolean clearEmpty = true;

        int sri = 999;
        int eri = 0;

        int sci = 999;
        int eci = 0;

        for (String rIndex : rowNumSet) {
            JSONObject object = rows.getJSONObject(rIndex);
            if (object == null || !object.containsKey("cells")) {
                continue;
            }
            // Cells are re-sorted by column index and written back, so later steps see the columns
            // in order.
            JSONObject cells = JmReportUtil.sortRowJsonByIndex(object.getJSONObject("cells"));
            object.put("cells", cells);
            if (cells == null) {
                continue;
            }
            Set<String> colIndexSet = cells.keySet();
            Set<String> deleteColIndex = new HashSet<>();
            boolean izFixedHeader = false;
            boolean izFixedFail = false;
            for (String cIndex : colIndexSet) {
                JSONObject cell = cells.getJSONObject(cIndex);
                int endMergeColIndex = 0;
                int endMergeRowIndex = 0;
                boolean exist = true;
                // Row and column keys must be numeric strings, because parseInt throws otherwise.
                int ci = Integer.parseInt(cIndex);
                int ri = Integer.parseInt(rIndex);
                if (cell != null) {
                    // -----------------处理公式----------------------------------
                    //判断是否是公式，是公式就进行计算
                    ReportCellFiller.fillCellText(cell);
                    //-----------------------------------------------------
                    if (cell.size() == 1 && cell.containsKey("style")) {
                        cell.put("text", " ");
                    }
                    if (cell.containsKey("text")) {
                        String cellText = cell.getString("text");
                        String pattern = "^[=][(A-Z][^\\u4e00-\\u9fa5]+$";
                        Pattern compiledPattern = Pattern.compile(pattern);
                        compiledPattern.matcher(String.valueOf(cellText));

                        // Merge anchors record their extent; registration happens cell by cell, so
                        // isCoveredByMerge only sees merges from cells visited earlier.
                        if (cell.containsKey("merge")) {
                            JSONArray mergeArray = cell.getJSONArray("merge");
                            int[] maxColAndRow = registerMerge(mergeArray, ri, ci);
                            endMergeRowIndex = maxColAndRow[0];
                            endMergeColIndex = maxColAndRow[1];
                        } else if (OkConvertUtils.isEmpty(cellText) || OkConvertUtils.isEmpty(cellText.trim()))//无文字合并内容（剔除）
                        {
                            boolean flag = isCoveredByMerge(ri, ci);
                            if (flag) {
                                deleteColIndex.add(cIndex);
                                exist = false;
                            }
                        }
                    } else {
                        // A merge anchor without text is kept and given blank text, so the merged
                        // area renders.
                        if (cell.containsKey("merge")) {
                            JSONArray mergeArray = cell.getJSONArray("merge");
                            int[] maxColAndRow = registerMerge(mergeArray, ri, ci);
                            endMergeRowIndex = maxColAndRow[0];
                            endMergeColIndex = maxColAndRow[1];
                            cell.put("text", " ");
                        }

                        // clearEmpty is true, so a cell with no text and no merge, virtual or
                        // rendered key is dropped.
                        if (clearEmpty && !cell.containsKey("merge") && !cell.containsKey("virtual")
                                && !cell.containsKey("rendered")) {

                            deleteColIndex.add(cIndex);
                            exist = false;
                        } else {
                            Set<String> cellPropSet = cell.keySet();
                            if (cellPropSet.size() == 1 && cellPropSet.contains("style")) {
                                deleteColIndex.add(cIndex);
                                exist = false;
                            }
                        }
                    }
                    // Only kept cells widen the range, and merges extend the end row and end
                    // column to the merge's last row and column.
                    if (exist) {
                        if (sri > ri) {
                            sri = ri;
                        }
                        if (eri < ri) {
                            eri = ri;
                        }
                        if (eri < endMergeRowIndex) {
                            eri = endMergeRowIndex;
                        }
                        if (sci > ci) {
                            sci = ci;
                        }
                        if (eci < ci) {
                            eci = ci;
                        }

                        if (eci < endMergeColIndex) {
                            eci = endMergeColIndex;
                        }
                    }
                }
            }
            // Removal waits until the loop ends, because the loop iterates the cells' own key set.
            if (deleteColIndex.size() > 0) {
                for (String k : deleteColIndex) {
                    cells.remove(k);
                }
            }
        }
        // Rows whose numeric key is past the final end row are removed; non-numeric keys are left
        // in place.
        Set<String> rowsToRemove = new HashSet<>();
        for (String rowNumStr : rowNumSet) {
            if (OkConvertUtils.isNotEmpty(rowNumStr)) {
                try {
                    int rowNum = Integer.parseInt(rowNumStr);
                    if (rowNum > eri) {
                        rowsToRemove.add(rowNumStr);
                    }
                } catch (NumberFormatException e) {
                    // 忽略无效的行号
                }
            }
        }
        for (String rowKey : rowsToRemove) {
            rows.remove(rowKey);
        }
        context.setAllRange(new Range(sri, eri, sci, eci));
    }

    /**
     * The merge array holds extra rows and extra columns relative to the anchor. Example: anchor
     * (2,1) with [2,0] gives rows 2–4 in column 1. The range is added to mergesIndex and {end row,
     * end column} is returned.
     */
    private int[] registerMerge(JSONArray mergeArray, int ri, int ci) {
        int eri = ri + mergeArray.getInteger(0);
        int eci = ci + mergeArray.getInteger(1);
        Range range = new Range(ri, eri, ci, eci);
        context.getMergesIndex().add(range);
        return new int[]{eri, eci};
    }

    /**
     * Walks the merges in registration order and stops at the first that either starts exactly at
     * (ri, ci), returning false, or contains it, returning true; no match returns false.
     */
    private boolean isCoveredByMerge(int ri, int ci) {
        boolean flag = false;
        for (int i = 0; i < context.getMergesIndex().size(); i++) {
            Range range = context.getMergesIndex().get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            if (sri == ri && sci == ci) {
                flag = false;
                break;
            } else if ((sri <= ri && eri >= ri) && (sci <= ci && eci >= ci)) {
                flag = true;
                break;
            }
        }
        return flag;
    }


    /**
     * 填充数据
     */
    private void fillRows() {
        // Walks rows 0 through the end row and fills each one's cells across the range. emptyArray
        // gathers empty row indices. A non-empty row keeps only indices greater than itself, and
        // none exist yet, so only the trailing run of empty rows is removed. Example: rows 0 and 2
        // filled with 1, 3 and 4 empty removes only rows 3 and 4.
        JSONObject rows = context.getRows();

        Set<Integer> emptyArray = new HashSet<>();
        Map<String, JSONObject> mergedRowMap = new HashMap<>();
        for (int k = 0; k <= context.getAllRange().getEri(); k++) {
            String index = String.valueOf(k);
            JSONObject row = rows.getJSONObject(index);
            // A row that a merge from above reaches counts as non-empty even when blank, so merged
            // areas at the bottom are not cut off.
            if (row != null && !isEmptyRow(row) || mergedRowMap.containsKey(index)) {
                Set<Integer> newEmptyArray = new HashSet<>();
                for (Integer rowIndex : emptyArray) {
                    if (rowIndex > k) {
                        newEmptyArray.add(rowIndex);
                    }
                }
                emptyArray = newEmptyArray;
            } else {
                emptyArray.add(k);
            }
            // A missing row is added so fillRowCells always gets an object; if a merge above
            // prepared one, that row and its computed height are used.
            if (row == null) {
                JSONObject tempRow = new JSONObject();
                if (mergedRowMap.containsKey(index)) {
                    tempRow = mergedRowMap.get(index);
                }
                rows.put(index, tempRow);
            }
            // Filling may register later rows in mergedRowMap, so rows must be visited in
            // ascending order.
            fillRowCells(rows.getJSONObject(index), k, mergedRowMap);
            // Only rows already listed in the fixed head and tail maps are replaced with the
            // filled row object.
            Map<String, JSONObject> fixedPrintHeadMap = context.getFixedPrintHeadMap();
            if (fixedPrintHeadMap.containsKey(index)) {
                fixedPrintHeadMap.put(index, rows.getJSONObject(index));
            }
            Map<String, JSONObject> fixedPrintTailMap = context.getFixedPrintTailMap();
            if (fixedPrintTailMap.containsKey(index)) {
                fixedPrintTailMap.put(index, rows.getJSONObject(index));
            }
        }

        for (Integer k : emptyArray) {
            rows.remove(String.valueOf(k));
        }

        // Virtual cells are added after the empty rows are removed, so they can recreate a removed
        // row.
        fillVirtualCells();
        // Rows are re-sorted because new keys were appended out of order.
        context.setRows(JmReportUtil.sortRowJsonByIndex(rows));
    }


    /**
     * A row is empty when it has no cells or no cell has non-empty text, unless a true
     * completeBlankStatus marks it as filled. Once a virtual cell has been seen during iteration,
     * later empty texts count as a blank space, so the row is kept.
     */
    private boolean isEmptyRow(JSONObject row) {
        if (row == null) {
            return true;
        }
        if ("{}".equals(row.toJSONString())) {
            return true;
        }
        if (row.containsKey("cells")) {
            JSONObject cells = row.getJSONObject("cells");//上面所有的cell也为空的话,为了保留样式该cell至少会有一个样式
            if (cells == null || "{}".equals(cells.toJSONString())) {
                return true;
            }

            boolean flag = true;
            boolean hasVirtual = false;
            boolean blankStatus = false;
            for (String k : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(k);
                if (cell.containsKey("virtual")) {
                    hasVirtual = true;
                }
                if (!cell.containsKey("text")) {
                    continue;
                }
                String cellText = cell.getString("text");
                if (hasVirtual && "".equals(cellText)) {
                    cellText = " ";
                }
                if (cell.containsKey(COMPLETE_BLANK_STATUS_KEY)) {
                    // blankStatus carries over to the following cells until another cell with the
                    // key resets it.
                    blankStatus = cell.getBoolean(COMPLETE_BLANK_STATUS_KEY);
                }
                if ((cellText != null && !"".equals(cellText)) || blankStatus) {
                    flag = false;
                    break;
                }
            }
            return flag;
        } else {
            return true;
        }
    }

    /**
     * Ensures the row has a cell for every column from the start column to the end column, and
     * records virtual-layer positions and the rows spanned by merges. It then pads missing columns
     * below the lowest index down to 0 and re-sorts. mergedRowList is shared across every call
     * from fillRows.
     */
    private void fillRowCells(JSONObject row, int rowIndex, Map<String, JSONObject> mergedRowList) {
        //提前创建空的cells集合
        if (!row.containsKey("cells")) {
            row.put("cells", new JSONObject());
        }

        int min = context.getAllRange().getSci();
        for (int k = min; k <= context.getAllRange().getEci(); k++) {
            String index = String.valueOf(k);
            JSONObject col = row.getJSONObject("cells").getJSONObject(index);
            // A missing column gets an empty-text cell and skips the virtual and merge checks.
            if (col == null) {
                JSONObject emptyCell = new JSONObject();
                emptyCell.put("text", "");
                row.getJSONObject("cells").put(index, emptyCell);
                continue;
            } else if (col.get("text") == null && col.containsKey("merge")) {
                col.put("text", " ");
            }
            // virtual holds a layer id, and the cell rowspan rows below it is recorded for a
            // placeholder. Example: row 5 with rowspan 2 in column 3 gives key "7_3". Cells marked
            // fixedTail also add their layer id to the footer list.
            if (col.containsKey("virtual")) {
                String layerId = col.getString("virtual");
                Layer layer = context.getLayerMap().get(layerId);
                if (layer != null) {
                    int rowspan = layer.getRowspan();
                    int nextRowIndex = (rowIndex + rowspan);
                    context.getVirtualCellMap().put(nextRowIndex + "_" + index, 1);
                    if (col.containsKey("fixedTail") && null != col.get("fixedTail")) {
                        //处理表尾区域单元格
                        context.getFixedPrintFooterVirtual().add(layerId);
                    }
                }
            }

            if (col.containsKey("merge")) {
                Object merge = col.get("merge");
                if (null != merge) {
                    JSONArray mergeArray = col.getJSONArray("merge");
                    Integer rowspan = mergeArray.getInteger(0);
                    // For each row the merge spans below the anchor, the first merge to reach it
                    // decides its row object. An existing row is reused; otherwise a new row gets
                    // a share of the leftover height. Example: cell height 100, row height 25 and
                    // rowspan 3 give (100-25)/3 = 25, and a result of 0 or less falls back to the
                    // default row height.
                    if (null != rowspan && rowspan > 0) {
                        Integer cellHeight = col.getInteger("height");
                        int nextRowIndex = (rowIndex + rowspan);
                        for (int i = rowIndex + 1; i <= nextRowIndex; i++) {
                            if (!mergedRowList.containsKey(String.valueOf(i))) {
                                JSONObject mergedRow = null;

                                if (context.getRows().containsKey(String.valueOf(i))) {
                                    mergedRow = context.getRows().getJSONObject(String.valueOf(i));
                                } else {
                                    mergedRow = new JSONObject();
                                    if (null != cellHeight) {
                                        Integer rowHeight = row.getInteger("height");
                                        if (rowHeight == null) {
                                            rowHeight = context.getDefaultRowHeight();
                                        }
                                        cellHeight = (cellHeight - rowHeight) / rowspan;
                                        if (cellHeight <= 0) {
                                            cellHeight = context.getDefaultRowHeight();
                                        }
                                        mergedRow.put("height", cellHeight);
                                    }

                                }
                                mergedRowList.put(String.valueOf(i), mergedRow);
                            }
                        }
                    }

                }

            }
        }
        //将cells中不是按照index排序的换成正确的排序方式
        if (row.containsKey("cells")) {
            Set<String> colIndexSet = row.getJSONObject("cells").keySet();
            // Starts at 99 to find the smallest column key, then adds empty cells for every column
            // below it down to 0. Example: a smallest key of 2 adds keys "1" and "0".
            int index = 99;
            for (String key : colIndexSet) {
                int colIndex = Integer.parseInt(key);
                if (colIndex < index) {
                    index = colIndex;
                }
            }
            while (index > 0) {
                JSONObject emptyCell = new JSONObject();
                emptyCell.put("text", "");
                row.getJSONObject("cells").put("" + (--index), emptyCell);
            }
        }
        row.put("cells", JmReportUtil.sortRowJsonByIndex(row.getJSONObject("cells")));
    }

    /**
     * 填充虚拟单元格
     */
    private void fillVirtualCells() {
        // For each recorded key, creates the row, its cells and the cell as needed, and gives a
        // missing text a blank, so the position survives export.
        JSONObject rows = context.getRows();
        for (String cellKey : context.getVirtualCellMap().keySet()) {
            // Keys come from fillRowCells as the row index, an underscore, then the column index.
            String[] arr = cellKey.split("_");
            String rIndex = arr[0];
            String cIndex = arr[1];
            JSONObject row = rows.getJSONObject(rIndex);
            if (row == null) {
                row = new JSONObject();
                rows.put(rIndex, row);
            }
            JSONObject cells = row.getJSONObject("cells");
            if (cells == null) {
                cells = new JSONObject();
                row.put("cells", cells);
            }
            JSONObject cell = cells.getJSONObject(cIndex);
            if (cell == null) {
                cell = new JSONObject();
                cells.put(cIndex, cell);
            }
            String text = cell.getString("text");
            if (text == null) {
                cell.put("text", " ");
            }
        }
    }

    /**
     * Covers columns 0 through the end column, not from the start column, and each left offset is
     * the sum of the widths before it. Example: widths 100 and 80 give lefts 0 and 100.
     */
    private void computeColumns() {
        List<Integer> columnsWidth = new ArrayList<>();
        float tableWidth = 0F;
        for (int i = 0; i <= context.getAllRange().getEci(); i++) {
            String index = String.valueOf(i);
            int width = columnWidth(index);
            context.setColumnLeft(i, tableWidth);
            tableWidth += width;
            columnsWidth.add(width);
        }
        context.setColumnsWidth(columnsWidth);
    }

    /**
     * Uses the default width of 100 set in build unless cols has an entry for this index, whose
     * width is then used.
     */
    private int columnWidth(String colIndex) {
        int width = context.getDefaultColWidth();
        if (context.getCols().containsKey(colIndex)) {
            width = context.getCols().getJSONObject(colIndex).getInteger("width");
        }
        return width;
    }

    //解析图片二维码等base64数据
    public Map<String, String> collectLayerData(JSONArray base64Data) {

        // Maps each entry's id to its base64 string, with a repeated id keeping the last value;
        // null or empty input yields an empty map. This map seeds the context, so layers listed
        // here are not encoded again later.
        Map<String, String> layerData = new HashMap<>(5);//Base64字段
        if (base64Data != null && !base64Data.isEmpty()) {

            for (int i = 0; i < base64Data.size(); i++) {
                JSONObject json = base64Data.getJSONObject(i);
                String id = json.getString("id");
                String base64 = json.getString("base64");
                layerData.put(id, base64);
            }
        }
        return layerData;
    }

    /**
     * Encodes a layer only when its id is not yet cached, so Base64 supplied by the caller wins.
     * Type "img" reads the file at the given path. Otherwise the JSON is a barcode when it has
     * barcodeContent or a QR code when it has text, and anything else is stored as an empty
     * string.
     */
    private void cacheLayerData(String type, Object object, String id) {
        Map<String, String> layerData = context.getLayerData();
        //已缓存的图层不再重复生成
        if (!CollectionUtils.isEmpty(layerData) && layerData.containsKey(id)) {
            return;
        }
        String base64 = "";
        if ("img".equals(type)) {
            base64 = encodeImage(object.toString());
        } else {
            JSONObject jsonObject = JSONObject.parseObject(object.toString());
            //判断是否条形码
            if (jsonObject.containsKey("barcodeContent")) {
                base64 = encodeBarcode(jsonObject);
            } else if (jsonObject.containsKey("text")) {
                base64 = encodeQrcode(jsonObject);
            }
        }

        // An empty map is replaced by a new HashMap before storing, and the map is then written
        // back to the context.
        if (!CollectionUtils.isEmpty(layerData) && !layerData.containsKey(id)) {
            layerData.put(id, base64);
        } else if (CollectionUtils.isEmpty(layerData)) {
            layerData = new HashMap<>();
            layerData.put(id, base64);
        }
        context.setLayerData(layerData);

    }

    /**
     * Reads the whole file at the path and returns its bytes as standard Base64.
     */
    public String encodeImage(String path) {
        byte[] imageByte = FileUtil.readBytes(path);
        // Base64编码
        return Base64.getEncoder().encodeToString(imageByte);
    }

    /**
     * Copies the container size into width and height on the passed JSON, changing it, before
     * rendering at the container height.
     */
    public String encodeBarcode(JSONObject jsonObject) {
        Integer containerHeight = jsonObject.getInteger("containerHeight");
        Integer containerWidth = jsonObject.getInteger("containerWidth");
        jsonObject.put("width", containerWidth);
        jsonObject.put("height", containerHeight);
        byte[] barcodeContents = BarcodeImageUtil.createBarcodeImage(jsonObject.getString("barcodeContent"), jsonObject, containerHeight);
        return Base64.getEncoder().encodeToString(barcodeContents);
    }


    /**
     * Renders a square QR code whose side is the smaller of width and height, so 120 by 90 gives
     * 90 by 90. Both keys must be present, because they unbox to int.
     */
    public String encodeQrcode(JSONObject jsonObject) {
        int width = jsonObject.getInteger("width");
        int height = jsonObject.getInteger("height");
        float widthPt = 0f;
        String text = jsonObject.getString("text");
        if (width > height) {
            width = height;
        }
        widthPt = width;
        byte[] codeToFile = BarcodeImageUtil.createCodeImage(text, "qrcode", (int) widthPt, (int) widthPt);
        return Base64.getEncoder().encodeToString(codeToFile);
    }


    /**
     * Returns early when config or extData is empty or the id is already cached. Otherwise it gets
     * the chart renderer bean from the Spring context and passes it the layer's size, config,
     * data, "backgroud" object and query parameters. The returned Base64 is stored under the chart
     * id.
     */
    private void renderEcharts(String echartId, JSONObject layerJson) {
        JSONObject config = layerJson.getJSONObject("config");
        JSONObject extData = layerJson.getJSONObject("extData");
        JSONObject backgroud = layerJson.getJSONObject("backgroud");
        if (CollectionUtils.isEmpty(config) || CollectionUtils.isEmpty(extData)) {
            return;
        }

        Map<String, String> layerData = context.getLayerData();
        if (CollectionUtils.isEmpty(context.getLayerData())) {
            layerData = new HashMap<>();
        }

        if (layerData.containsKey(echartId)) {
            return;
        }

        Integer width = layerJson.getInteger("width");
        Integer height = layerJson.getInteger("height");
        IJimuEchartsRender render = JimuSpringContextUtils.getBean(IJimuEchartsRender.class);
        JimuEchartsRenderParams renderParams = new JimuEchartsRenderParams();
        renderParams.setBackground(backgroud);
        renderParams.setConfig(config);
        renderParams.setDataConfig(extData);
        renderParams.setWidth(width);
        renderParams.setHeight(height);
        renderParams.setQueryParam(context.getQueryParam());
        String base64 = render.render(renderParams);
        layerData.put(echartId, base64);
        context.setLayerData(layerData);
    }
}
