/*
 * Turns a report designer's JSON configuration into a WordExportContext that describes one sheet
 * for Word export. createSheet builds the context once and caches it. The layer pass renders
 * charts, barcodes, QR codes and images into base64 strings kept in the context's layer data, and
 * it may also replace the background. computeRange then prunes empty cells, registers merges and
 * records the used cell range; fillEmptyRows and computeColumnsWidth read that range, so the three
 * must run in that order. fillEmptyRows pads missing rows and cells, reserves rows taken by
 * vertical merges, marks cells covered by layers and drops trailing blank rows.
 */
package org.jeecg.modules.jmreport.pagelayout;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.word.config.WordExportContext;
import org.jeecg.modules.jmreport.word.config.WordPrintConfig;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.BarcodeUtil;
import org.jeecg.modules.jmreport.desreport.pdf.Background;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.desreport.pdf.Layer;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.util.FormCellFiller;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.springframework.util.CollectionUtils;

/**
 * 报表sheet元素转换器
 */
public class SheetConverter {

    /**
     * Cell key read by isBlankRow; when true it keeps a row counted as non-blank even if its text
     * is empty.
     */
    public static final String COMPLETE_BLANK_STATUS = "completeBlankStatus";
    /**
     * Cached context; once set, createSheet returns it unchanged and ignores any new
     * configuration, dpi, images or page settings.
     */
    WordExportContext builder;

    /**
     * 从excel报表的配置JSON，构建Sheet的对象模型
     * 已经构建过的情况下直接返回已有的对象
     *
     * @param configJson         报表设计器的整体配置
     * @param dpi                dpi
     * @param imageArray         图片数组
     * @param wordPageConfigJson word生成时候的page属性
     * @return
     */
    public WordExportContext createSheet(JSONObject configJson, int dpi, JSONArray imageArray, JSONObject wordPageConfigJson) {
        // Only the first call builds the context; a second call with a different configJson still
        // returns the first result.
        if (this.builder == null) {
            builder = WordExportContext.builder()
                    .defaultColWidth(100)
                    .defaultRowHeight(25)
                    .dpi(dpi)
                    .rows(ApiUrlUtil.sortKeys(configJson.getJSONObject("rows")))
                    .cols(configJson.getJSONObject("cols"))
                    .styles(configJson.getJSONArray("styles"))
                    .displayConfig(configJson.getJSONObject("displayConfig"))
                    .printConfig(this.buildPrintConfig(configJson))
                    .mergesIndex(new ArrayList(4))
                    .virtualCellMap(new HashMap(5))
                    .fixedPrintHeadMap(new LinkedHashMap(5))
                    .fixedPrintTailMap(new LinkedHashMap(5))
                    .fixedPrintFooterVirtual(new ArrayList<>())
                    .imageMap(parseImageMap(imageArray))
                    .pageConfig(wordPageConfigJson)
                    .cellPadding(4)
                    .paginated(false)
                    .build();
            // The layer pass runs after build() because putLayerList, putLayerData and renderChart
            // read and write the builder's background and layer data; run earlier, they would
            // dereference a null builder.
            builder.setLayerMap(buildLayerMap(configJson));
            // A background object in the configuration is applied after the layers, so it replaces
            // any background set by a layer flagged isBackend; when it is absent, the layer
            // background stays.
            Background background = buildBackground(configJson);
            if (null != background) {
                builder.setBackground(background);
            }
            //初始化全部单元格个数
            computeRange();
            // Needs the range set by computeRange just before, since it loops rows up to the
            // range's end row and columns across its span.
            fillEmptyRows();
            // Runs last so that widths cover every column up to the final end column.
            computeColumnsWidth();
        }
        return builder;
    }

    /**
     * 背景色和背景图
     * 对应着json里面的background字段
     *
     * @param configJson
     * @return
     */
    private Background buildBackground(JSONObject configJson) {
        // Returns null when the key is missing or holds a non-object such as a string, which
        // leaves the context's background untouched.
        if (configJson.containsKey("background") && configJson.get("background") instanceof JSONObject) {
            Background background = new Background(configJson.getJSONObject("background"));
            return background;
        }
        return null;
    }

    /**
     * 打印配置，对应着JSON打印配置的printConfig字段
     *
     * @param configJson
     * @return
     */
    private WordPrintConfig buildPrintConfig(JSONObject configJson) {
        // A missing printConfig still yields a default WordPrintConfig, so the context never gets
        // a null print config from here.
        JSONObject config = configJson.getJSONObject("printConfig");
        if (config != null) {
            return new WordPrintConfig(config);
        } else {
            return new WordPrintConfig();
        }
    }

    /**
     * 组件图层
     *
     * @param configJson 整个报表设计配置
     * @return
     */
    private Map<String, Layer> buildLayerMap(JSONObject configJson) {
        // Lists are handled in the order charts, barcodes, QR codes, images. A layer id that
        // repeats across lists overwrites the earlier Layer in this map, while base64 data already
        // cached for that id is kept, because putLayerData and renderChart skip cached ids.
        Map<String, Layer> layerMap = new HashMap<>(5);
        //图表
        if (configJson.containsKey("chartList")) {
            JSONArray chartArray = configJson.getJSONArray("chartList");
            this.putLayerList(layerMap, chartArray);
        }
        //条形码
        if (configJson.containsKey("barcodeList")) {
            JSONArray barcodeArray = configJson.getJSONArray("barcodeList");
            this.putLayerList(layerMap, barcodeArray);
        }
        //二维码
        if (configJson.containsKey("qrcodeList")) {
            JSONArray qrcodeArray = configJson.getJSONArray("qrcodeList");
            this.putLayerList(layerMap, qrcodeArray);
        }
        //图片
        if (configJson.containsKey("imgList")) {
            JSONArray imgArray = configJson.getJSONArray("imgList");
            this.putLayerList(layerMap, imgArray);
        }
        return layerMap;
    }

    /**
     * 把各种各样的对象放入到图层中去
     *
     * @param layerMap   图层Map
     * @param layerArray json格式的图层列表
     */
    private void putLayerList(Map<String, Layer> layerMap, JSONArray layerArray) {
        // A null or empty list adds nothing.
        if (layerArray == null || layerArray.isEmpty()) {
            return;
        }
        for (int i = 0; i < layerArray.size(); i++) {
            JSONObject layerJson = layerArray.getJSONObject(i);
            //这里注意，去掉px的字符
            String widthPx = layerJson.getString("width");
            // The unit is stripped only when "px" follows at least one character, and the cleaned
            // value is written back into the layer JSON, e.g. "120px" becomes "120".
            if (widthPx != null && widthPx.indexOf("px") > 0) {
                widthPx = widthPx.replace("px", "");
                layerJson.put("width", widthPx);
            }
            // Parsed as a double and truncated, so "120.7" gives 120; a value that is still not
            // numeric after stripping throws NumberFormatException and stops the whole build.
            Integer width = widthPx == null ? null : Double.valueOf(Double.parseDouble(widthPx)).intValue();
            String heightPx = layerJson.getString("height");
            if (heightPx != null && heightPx.indexOf("px") > 0) {
                heightPx = heightPx.replace("px", "");
                layerJson.put("height", heightPx);
            }
            //double转成int
            Integer height = heightPx == null ? null : Double.valueOf(Double.parseDouble(heightPx)).intValue();
            //是否背景
            Object isBackend = layerJson.get("isBackend");
            String layerId = layerJson.getString("layer_id");
            Integer colspan = layerJson.getInteger("colspan");
            Integer rowspan = layerJson.getInteger("rowspan");

            //先判断是否背景图
            if (OkConvertUtils.isNotEmpty(isBackend) && (Boolean) isBackend) {
                //背景图，直接设置为报表背景
                layerJson.put("path", layerJson.get("src"));
                // A background layer sets the report background from its src and skips the layer
                // map and the data caching below, so it takes no space in the grid; with several
                // such layers the last one wins.
                Background background = new Background(layerJson, true);
                builder.setBackground(background);
                continue;
            }
            //其他图片能走到这里
            // imgList
            Object path = layerJson.get("src");
            // Images are recognised by a src path; the file is read and cached as base64 under the
            // layer id.
            if (null != path) {
                //图片这里有路径，直接读文件，然后转base64
                //缓存图片数据
                this.putLayerData("img", path, layerId);
            }
            // code list, 二维码 or 条形码 用的是jsonString
            Object jsonString = layerJson.get("jsonString");
            // Barcodes and QR codes carry their settings as a JSON string, which putLayerData
            // parses to choose the encoder.
            if (null != jsonString) {
                //二维码，或者条形码
                this.putLayerData("code", jsonString, layerId);
            }
            //chart图表
            if (OkConvertUtils.isNotEmpty(layerId) && layerJson.containsKey("config") && layerJson.containsKey("extData")) {
                // A layer counts as a chart only with a non-empty id plus both config and extData;
                // a layer that matches several of these checks runs each matching one.
                this.renderChart(layerId, layerJson);
            }
            // Missing sizes become -1 and missing spans 0, so the Layer always gets concrete
            // numbers.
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
            Layer layer = new Layer(width, height, rowspan, colspan);
            // Keyed by layer_id, which cells reference through their virtual value in
            // fillRowCells.
            layerMap.put(layerId, layer);
        }
    }

    /**
     * 报表的整体尺寸对应的范围
     */
    private void computeRange() {
        // The start indexes begin at 999 and the end indexes at 0, and only active cells move
        // them; a sheet with no active cell ends with the range 999..0 for both rows and columns.
        JSONObject rows = builder.getRows();
        Set<String> rowKeys = rows.keySet();
        int minCol = 1;
        int sri = 999;
        int eri = 0;
        int sci = 999;
        int eci = 0;
        for (String rowKey : rowKeys) {
            JSONObject row = rows.getJSONObject(rowKey);
            if (row == null || !row.containsKey("cells")) {
                continue;
            }
            JSONObject cells = row.getJSONObject("cells");
            // The cells are re-sorted with ApiUrlUtil.sortKeys and stored back; isInMerge only
            // knows merges registered by cells visited earlier, so this visiting order decides
            // whether a covered cell is recognised.
            cells = ApiUrlUtil.sortKeys(cells);
            row.put("cells", cells);
            if (cells == null) {
                continue;
            }
            Set<String> cellKeys = cells.keySet();
            Set<String> emptyKeys = new HashSet<>();
            int principalRows = 0, principalCols = 0;
            for (String cellKey : cellKeys) {
                JSONObject cell = cells.getJSONObject(cellKey);
                int subRows = 0, subCols = 0;
                boolean active = true;
                // Row and cell keys must be numeric; a non-numeric cell key throws
                // NumberFormatException here.
                int ci = Integer.parseInt(cellKey), ri = Integer.parseInt(rowKey);
                if (cell != null) {
                    FormCellFiller.fill(cell);
                    //只有style属性的单元格补一个空白文本
                    if (cell.size() == 1 && cell.containsKey("style")) {
                        // A style-only cell gets a single space, so it stays active and widens the
                        // range, unless it lies inside a merge registered earlier, in which case
                        // the blank-text check below drops it.
                        cell.put("text", " ");
                    }
                    if (cell.containsKey("text")) {
                        String text = cell.getString("text");
                        String formate = "^[=][(A-Z][^\\u4e00-\\u9fa5]+$";
                        Pattern valueStr = Pattern.compile(formate);
                        Matcher matcher = valueStr.matcher(String.valueOf(text));
                        if (cell.containsKey("merge")){
                            JSONArray merge = cell.getJSONArray("merge");
                            // A merge anchor keeps its place and reports the merge's end row and
                            // column, which can push the range past its own position.
                            int[] jointCell = registerMerge(merge, ri, ci);
                            subRows = jointCell[0];
                            subCols = jointCell[1];
                        }else if((OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(text.trim()))&& isInMerge(ri, ci)){
                            emptyKeys.add(cellKey);
                            active = false;
                        }
                    } else {
                        //如果有合并单元的情况，一些单元格是空的
                        if (cell.containsKey("merge")) {
                            JSONArray merge = cell.getJSONArray("merge");
                            int[] jointCell = registerMerge(merge, ri, ci);
                            subRows = jointCell[0];
                            subCols = jointCell[1];
                            // A merge anchor without text gets a single space so it is not dropped
                            // as empty.
                            cell.put("text", " ");
                        }
                        // Because minCol stays 1, any textless cell with none of merge, virtual or
                        // rendered is removed here; only cells carrying one of those keys reach
                        // the else branch.
                        if (minCol == 1 && !cell.containsKey("merge") && !cell.containsKey("virtual") && !cell.containsKey("rendered")) {
                            emptyKeys.add(cellKey);
                            active = false;
                        } else {
                            //这里是为了防止一种极端情况，只有style属性,没有值的情况，也要排除在外
                            Set<String> ceil = cell.keySet();
                            if (ceil.size() == 1 && ceil.contains("style")) {
                                emptyKeys.add(cellKey);
                                active = false;
                            }
                        }
                    }
                    // Example: an active cell at row 2, column 3 with merge [1, 2] sets subRows 3
                    // and subCols 5, so the range end grows to at least row 3 and column 5.
                    if (active) {
                        //判断sri
                        if (sri > ri) {
                            sri = ri;
                        }
                        //判断eri
                        if (eri < ri) {
                            eri = ri;
                        }
                        if (eri < subRows) {
                            eri = subRows;
                        }
                        //判断sci
                        if (sci > ci) {
                            sci = ci;
                        }
                        //判断eci
                        if (eci < ci) {
                            eci = ci;
                        }
                        if (eci < subCols) {
                            eci = subCols;
                        }
                    }
                }
            }
            // Removal waits until the loop ends, because removing from the map while iterating its
            // key set would break the iteration.
            if (emptyKeys.size() > 0) {
                for (String emptyKey : emptyKeys) {
                    cells.remove(emptyKey);
                }
            }
        }
        // Rows with an index greater than the end row are dropped in a second pass, with keys
        // collected first because rowKeys is a live view of rows; keys that do not parse as
        // numbers are kept.
        Set<String> removeRowKeys = new HashSet<>();
        for (String rowKey : rowKeys) {
            // 记录应删除的空白行索引
            if (OkConvertUtils.isNotEmpty(rowKey)) {
                try {
                    // 只要最大行下面才有可能需要删除，所以提高性能
                    if (Integer.parseInt(rowKey) > eri) {
                        removeRowKeys.add(rowKey);
                    }
                } catch (NumberFormatException e) {
                    // 非数字的行号忽略
                }
            }
        }
        for (String removeRowKey : removeRowKeys) {
            rows.remove(removeRowKey);
        }
        //设置计算后的范围常量
        builder.setAllRange(new CellRange(sri, eri, sci, eci));
    }

    /**
     * 记录合并区域，返回合并区域的结束行号和结束列号
     */
    private int[] registerMerge(JSONArray mergeArray, int ri, int ci) {
        // The merge array holds the extra rows and columns, e.g. ri 2, ci 3 and merge [1, 2] give
        // rows 2..3 and columns 3..5 and return {3, 5}; each call appends to mergesIndex without
        // checking for duplicates.
        int jointRow = ri + mergeArray.getInteger(0);
        int jointCol = ci + mergeArray.getInteger(1);
        CellRange cellRange = new CellRange(ri, jointRow, ci, jointCol);
        builder.getMergesIndex()
                .add(cellRange);
        return new int[]{jointRow, jointCol};
    }

    /**
     * 判断当前单元格是否位于一个数据合并区域的内部
     *
     * @param ri 行号
     * @param ci 列号
     * @return
     */
    private boolean isInMerge(int ri, int ci) {
        // Ranges are checked in registration order and the first match decides, so the anchor of a
        // range returns false at once even if a later range also covers it. With only a merge over
        // rows 2..3 and columns 3..5 registered, (2, 3) gives false, (3, 4) true and (4, 4) false.
        boolean inMerge = false;
        for (int i = 0; i < builder.getMergesIndex().size(); i++) {
            CellRange mergeRange = builder.getMergesIndex().get(i);
            int sci = mergeRange.getSci();
            int eci = mergeRange.getEci();
            int sri = mergeRange.getSri();
            int eri = mergeRange.getEri();
            if (sri == ri && sci == ci) {
                inMerge = false;
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
                inMerge = true;
                break;
            }
        }
        return inMerge;
    }

    /**
     * 补齐空行和缺失的单元格，并删除多余的空白行
     */
    private void fillEmptyRows() {
        // Rows are visited from 0 to the range's end row; rows already present keep their object
        // and only gain cells.
        JSONObject rows = builder.getRows();
        //虚拟行记录
        Set<Integer> rowRecords = new HashSet<>();
        //把空行虚拟出来，然后把记录虚拟行补偿得逻辑放在这里来实现
        Map<String, JSONObject> fillRowMap = new HashMap<>();
        for (int i = 0; i <= builder.getAllRange().getEri(); i++) {
            //如果是空行
            String key = String.valueOf(i);
            JSONObject row = rows.getJSONObject(key);
            // Rows reserved by a merge above are never counted as blank, even when they are
            // missing or empty.
            if ((row == null || isBlankRow(row)) && !fillRowMap.containsKey(key)) {
                rowRecords.add(i);
            } else {
                //删除小于当前行的row，减少循环次数
                Set<Integer> newRecords = new HashSet<>();
                // Every recorded index is below the current one, so this empties the set; only the
                // blank rows after the last non-blank row remain to be removed at the end.
                for (Integer record : rowRecords) {
                    if (record > i)
                        newRecords.add(record);
                }
                rowRecords = newRecords;
            }
            // 补齐缺失的行
            if (row == null) {
                // A missing row becomes an empty object, or the row that fillRowCells prepared for
                // it when a merge above reserved it, which may carry a computed height.
                JSONObject fillRow = new JSONObject();
                if (fillRowMap.containsKey(key)) {
                    fillRow = fillRowMap.get(key);
                }
                rows.put(key, fillRow);
            }
            // 填充缺失的单元格属性
            fillRowCells(rows.getJSONObject(key), i, fillRowMap);
            // 同步固定打印行的数据
            Map<String, JSONObject> fixedPrintHeadMap = builder.getFixedPrintHeadMap();
            // The fixed print head and tail maps are refreshed only for rows they already list,
            // and then point at the padded row object.
            if (fixedPrintHeadMap.containsKey(key)) {
                fixedPrintHeadMap.put(key, rows.getJSONObject(key));
            }
            Map<String, JSONObject> fixedPrintTailMap = builder.getFixedPrintTailMap();
            if (fixedPrintTailMap.containsKey(key)) {
                fixedPrintTailMap.put(key, rows.getJSONObject(key));
            }
        }
        //已经处理过的空行，就可以直接删除了
        for (Integer rowNum : rowRecords) {
            // Trailing blank rows are removed only after the loop, so they were still padded and
            // passed through fillRowCells.
            rows.remove(String.valueOf(rowNum));
        }
        // Must follow the loop, because the virtual cell positions it fills are recorded by
        // fillRowCells.
        fillVirtualCells();
        // Rows added while padding are put back in order with ApiUrlUtil.sortKeys.
        builder.setRows(ApiUrlUtil.sortKeys(rows));
    }


    /**
     * 判断当前报表的行元素，是否是空行
     *
     * @param row 行
     * @return
     */
    private boolean isBlankRow(JSONObject row) {
        // Text of "" or null counts as empty but a single space does not, so padded cells holding
        // "" keep a row blank while merge anchors given " " do not.
        if (row == null) {
            return true;
        } else if ("{}".equals(row.toJSONString())) {
            return true;
        } else if (row.containsKey("cells")) {
            JSONObject cells = row.getJSONObject("cells");
            if (cells == null || "{}".equals(cells.toJSONString())) {
                return true;
            } else {
                Set<String> keys = cells.keySet();
                // 对于行的附加属性，不进行判断，只判断行单元格
                boolean isEmpty = true;
                boolean isVirtual = false;
                boolean completeBlankStatus = false;
                for (String key : keys) {
                    // The virtual and completeBlankStatus flags are not reset per cell; once a
                    // cell sets one, it also applies to the cells after it in the row. Example:
                    // cells 0 {text ""} and 1 {virtual, text ""} make the row non-blank, because
                    // the second text becomes a space.
                    JSONObject cell = cells.getJSONObject(key);
                    if (cell.containsKey("virtual")) {
                        isVirtual = true;
                    }
                    if (cell.containsKey("text")) {
                        String text = cell.getString("text");
                        if (isVirtual && "".equals(text)) {
                            text = " ";
                        }
                        if (cell.containsKey(COMPLETE_BLANK_STATUS)) {
                            completeBlankStatus = cell.getBoolean(COMPLETE_BLANK_STATUS);
                        }
                        // 当前cell有内容，代表是有效行，跳出循环
                        if ((text != null && !"".equals(text)) || completeBlankStatus) {
                            isEmpty = false;
                            break;
                        }
                    }
                }
                return isEmpty;
            }
        } else {
            // A row with attributes such as height but no cells key counts as blank.
            return true;
        }
    }

    /**
     * 填充指定行的缺失的单元格属性
     *
     * @param row    代表每一行
     * @param ri     当前行索引
     * @param rowMap 行序列
     */
    private void fillRowCells(JSONObject row, int ri, Map<String, JSONObject> rowMap) {
        // Guarantees a cells object so the padding below can write into it.
        if (!row.containsKey("cells")) {
            row.put("cells", new JSONObject());
        }
        // Every column from the range's start column to its end column gets at least a cell with
        // empty text, so every kept row covers the same span.
        for (int i = builder.getAllRange().getSci(); i <= builder.getAllRange().getEci(); i++) {
            String key = String.valueOf(i);
            JSONObject cell = row.getJSONObject("cells").getJSONObject(key);
            if (cell == null) {
                JSONObject newCell = new JSONObject();
                newCell.put("text", "");
                row.getJSONObject("cells").put(key, newCell);
            } else {
                //合并时存在单元格不存在text属性的现象，需要补充一个空白的
                if (cell.get("text") == null) {
                    // Textless merge anchors get a space, as in computeRange.
                    if (cell.containsKey("merge")) {
                        cell.put("text", " ");
                    }
                }
                //表示当前单元格已经被算作是虚拟单元格
                if (cell.containsKey("virtual")) {
                    //virtual的值就是对应图层的layer_id
                    String layerId = cell.getString("virtual");
                    // The virtual value is used as a layer id; ids with no Layer are ignored.
                    Layer layer = builder.getLayerMap().get(layerId);
                    if (layer != null) {
                        // The covered position is the row index plus the layer's row span, stored
                        // as "row_col", e.g. row 4, span 2 and column 7 give "6_7".
                        int _ri = ri + layer.getRowspan();
                        //记录虚拟单元格的位置
                        builder.getVirtualCellMap().put(_ri + "_" + key, 1);
                        if (cell.containsKey("fixedTail") && null != cell.get("fixedTail")) {
                            // Layer ids marked fixedTail are appended to the footer list once per
                            // matching cell, so one layer can appear more than once.
                            builder.getFixedPrintFooterVirtual().add(layerId);
                        }
                    }
                }
                //把合并占用的行填充
                if (cell.containsKey("merge") && null != cell.get("merge")) {
                    JSONArray merge = cell.getJSONArray("merge");
                    Integer subRows = merge.getInteger(0);
                    // Only merges spanning extra rows matter; a row count of zero reserves
                    // nothing.
                    if (null != subRows && subRows > 0) {
                        //需要额外加行
                        Integer cellHeight = cell.getInteger("height");
                        // Rows ri+1 through ri+subRows are reserved; a row already reserved by an
                        // earlier merge keeps its first entry.
                        int end = ri + subRows;
                        for (int rii = ri + 1; rii <= end; rii++) {
                            if (!rowMap.containsKey(String.valueOf(rii))) {
                                JSONObject fillRow = null;
                                // An existing row object is reused, so its content is kept.
                                if (builder.getRows().containsKey(String.valueOf(rii))) {
                                    fillRow = builder.getRows().getJSONObject(String.valueOf(rii));
                                } else {
                                    //空行的高度为单元格高度减去行高度，再除以占用行数
                                    fillRow = new JSONObject();
                                    // Without a height on the merged cell the reserved row gets no
                                    // height. Otherwise the cell height minus this row's height
                                    // (default 25) is split across the extra rows, e.g. 100 on a
                                    // 25 row spanning 3 extra rows gives (100 - 25) / 3 = 25; a
                                    // result of 0 or less falls back to the default row height.
                                    if (null != cellHeight) {
                                        Integer rowHeight = row.getInteger("height");
                                        if (rowHeight == null) {
                                            rowHeight = builder.getDefaultRowHeight();
                                        }
                                        cellHeight = (cellHeight - rowHeight) / subRows;
                                        if (cellHeight <= 0) {
                                            cellHeight = builder.getDefaultRowHeight();
                                        }
                                        fillRow.put("height", cellHeight);
                                    }
                                }
                                // Stored by row index; fillEmptyRows picks this up when it reaches
                                // that index, both to keep the row from being counted as blank and
                                // to create the row if it is missing.
                                rowMap.put(String.valueOf(rii), fillRow);
                            }
                        }

                    }
                }
            }
        }
        //补齐最小列之前的空白列
        if (row.containsKey("cells")) {
            Set<String> cells = row.getJSONObject("cells").keySet();
            // The lowest column key is found from a start of 99, and the columns below it are
            // filled down to 0, e.g. a lowest key of 2 adds "1" and "0"; an empty cells object
            // keeps 99 and so gains columns 0 to 98.
            int minJoinCol = 99;
            for (String key : cells) {
                int col = Integer.parseInt(key);
                if (col < minJoinCol) {
                    minJoinCol = col;
                }
            }
            while (minJoinCol > 0) {
                JSONObject newCell = new JSONObject();
                newCell.put("text", "");
                row.getJSONObject("cells").put("" + --minJoinCol, newCell);
            }
        }
        //这个排序是保证 cells的数列是顺序的
        row.put("cells", ApiUrlUtil.sortKeys(row.getJSONObject("cells")));
    }
    /**
     * 填充虚拟单元格
     * 所谓虚拟单元格，就是被图表，条形码，二维码，之类所占用的区域。
     */
    private void fillVirtualCells() {
        // Each position in the virtual cell map gets a row, a cells object and a cell as needed,
        // even past the range's end row, and a null text becomes a single space.
        JSONObject rows = builder.getRows();
        for (String key : builder.getVirtualCellMap().keySet()) {
            // Keys have the form "row_col" as written by fillRowCells.
            String[] ris = key.split("_");
            String ri = ris[0];
            String ci = ris[1];
            JSONObject row = rows.getJSONObject(ri);
            if (row == null) {
                row = new JSONObject();
                rows.put(ri, row);
            }
            JSONObject cells = row.getJSONObject("cells");
            if (cells == null) {
                cells = new JSONObject();
                row.put("cells", cells);
            }
            JSONObject cell = cells.getJSONObject(ci);
            if (cell == null) {
                cell = new JSONObject();
                cells.put(ci, cell);
            }
            if (cell.getString("text") == null) {
                cell.put("text", " ");
            }
        }
    }

    /**
     * 计算列宽
     * 还要考虑定义元素的列宽
     */
    private void computeColumnsWidth() {
        // Columns are measured from 0, not from the range's start column, and each column's left
        // edge is the sum of the widths before it, e.g. widths 100, 80 and 100 give lefts 0, 100
        // and 180.
        List<Integer> colsWidth = new ArrayList<>();
        float left = 0;
        for (int i = 0; i <= builder.getAllRange().getEci(); i++) {
            String colIdx = String.valueOf(i);
            int width = getColWidth(colIdx);
            builder.putColumnLeft(i, left);
            left += (float) width;
            colsWidth.add(width);
        }
        builder.setColumnsWidth(colsWidth);
    }

    /**
     * Columns without an entry in cols use the default width of 100 set in createSheet.
     */
    private int getColWidth(String colIdx) {
        //默认列宽
        int width = builder.getDefaultColWidth();
        if (builder.getCols().containsKey(colIdx)) {
            width = builder.getCols().getJSONObject(colIdx).getInteger("width");
        }
        return width;
    }

    /**
     * 解析图片集合，返回一个Map
     *
     * @param imageArray json数组
     * @return
     */
    public Map<String, String> parseImageMap(JSONArray imageArray) {
        // Maps each image id to its base64 text; a null or empty array gives an empty map, and a
        // repeated id keeps the last value.
        Map<String, String> imageMap = new HashMap<>(5);
        if (imageArray == null || imageArray.isEmpty()) {
            return imageMap;
        }
        for (int i = 0; i < imageArray.size(); i++) {
            JSONObject img = imageArray.getJSONObject(i);
            imageMap.put(img.getString("id"), img.getString("base64"));
        }
        return imageMap;
    }


    /**
     * 把图表，条形码，二维码的base64字节放进去
     *
     * @param type    类型
     * @param data    数据
     * @param layerId
     */
    private void putLayerData(String type, Object data, String layerId) {
        //先从缓存里面看一下能不能取到
        Map<String, String> layerData = builder.getLayerData();
        // A layer id that is already cached is not encoded again.
        if (!CollectionUtils.isEmpty(layerData)) {
            if (layerData.containsKey(layerId)) {
                return;
            }
        }
        // Stays empty when the code JSON has neither barcodeContent nor text, and that empty
        // string is still cached under the id.
        String baseData = "";
        if ("img".equals(type)) {
            baseData = encodeImage(data.toString());
        } else {
            JSONObject code = JSONObject.parseObject(data.toString());
            //说明是条形码
            if (code.containsKey("barcodeContent")) {
                // barcodeContent is checked first, so a config with both keys is encoded as a
                // barcode.
                baseData = encodeBarcode(code);
            } else if (code.containsKey("text")) {
                baseData = encodeQrcode(code);
            }
        }
        // Adds to the existing map, or starts a new one when the map is null or empty, and then
        // stores the map back on the context.
        if (!CollectionUtils.isEmpty(layerData) && !layerData.containsKey(layerId)) {
            layerData.put(layerId, baseData);
        } else if (CollectionUtils.isEmpty(layerData)) {
            layerData = new HashMap<>();
            layerData.put(layerId, baseData);
        }
        builder.setLayerData(layerData);
    }

    /**
     * 处理图片原始数据，返回base64字节
     *
     * @param path 图片路径
     * @return
     */
    public String encodeImage(String path) {
        // Reads the file at the given path with FileUtil and returns its bytes in standard Base64.
        byte[] bytes = FileUtil.readBytes(path);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 处理条形码，返回base64字节
     *
     * @param json 条形码的json配置
     * @return
     */
    public String encodeBarcode(JSONObject json) {
        //用容器的宽和高作为条形码的宽和高
        Integer height = json.getInteger("containerHeight");
        // The container size is copied into the width and height keys of the passed JSON, changing
        // it, before the barcode is created.
        Integer width = json.getInteger("containerWidth");
        json.put("width", width);
        json.put("height", height);
        byte[] bytes = BarcodeUtil.createBarcode(json.getString("barcodeContent"), json, height);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 处理二维码，返回base64字节
     *
     * @param json 二维码的json配置
     * @return
     */
    public String encodeQrcode(JSONObject json) {
        int width = json.getInteger("width");
        int height = json.getInteger("height");
        // The QR code is square, using the shorter side, e.g. 120 by 80 gives 80 by 80.
        int minSize = width > height ? height : width;
        String text = json.getString("text");
        float quality = 0f;
        byte[] bytes = BarcodeUtil.createCode(text, "qrcode", (int) minSize, (int) minSize);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 渲染ECHARTS图表为base64数据
     *
     * @param layerId
     * @param chartJson
     */
    private void renderChart(String layerId, JSONObject chartJson) {
        JSONObject config = chartJson.getJSONObject("config");
        JSONObject extData = chartJson.getJSONObject("extData");
        JSONObject backgroud = chartJson.getJSONObject("backgroud");
        // A chart without config or extData is skipped, and nothing is cached for it.
        if (CollectionUtils.isEmpty(config) || CollectionUtils.isEmpty(extData)) {
            return;
        }
        Map<String, String> layerData = builder.getLayerData();

        // A chart already cached under this id is not rendered again; when no map exists yet, a
        // new one is started.
        if (CollectionUtils.isEmpty(builder.getLayerData())) {
            layerData = new HashMap<>();
        } else {
            if (layerData.containsKey(layerId)) {
                return;
            }
        }

        Integer width = chartJson.getInteger("width");
        Integer height = chartJson.getInteger("height");

        // The renderer is looked up from the Spring context on each call and is given the
        // builder's query parameters along with the chart's size and configuration.
        IJimuEchartsRender jimuEchartsRender = JimuSpringContextUtils.getBean(IJimuEchartsRender.class);
        JimuEchartsRenderParams params = new JimuEchartsRenderParams();
        params.setBackground(backgroud);
        params.setConfig(config);
        params.setDataConfig(extData);
        params.setWidth(width);
        params.setHeight(height);
        params.setQueryParam(builder.getQueryParam());
        String base64 = jimuEchartsRender.render(params);
        // Storing the map back is what makes a newly created map visible on the context.
        layerData.put(layerId, base64);
        builder.setLayerData(layerData);
    }

}
