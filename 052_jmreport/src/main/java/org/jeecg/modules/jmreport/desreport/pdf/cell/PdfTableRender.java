/*
 * Converts a report described in JSON (rows of cells, column widths, styles, layers, background
 * and print settings) into PDF bytes with OpenPDF. The constructor reads that JSON and preloads
 * layer images. buildPdf or writePdfResponse then call preprocessRows, which finds the used cell
 * range and merges, drops trailing empty rows and turns column widths into points. renderTable
 * then walks the rows in index order, builds each row's PdfPCell list and adds it to a PdfPTable,
 * which is flushed to the document whenever the pixel height used on the page would pass
 * paperHeight. Fixed header and tail rows are rebuilt at each page break, and images, charts and
 * codes held as layers are drawn at absolute positions on the writer's direct content using the
 * per-page offsets lastTop and imageTop. After close, the bytes are reopened with PdfStamper for
 * page numbers and watermarks, and release() clears most collections, so an instance renders one
 * report while the static font cache is shared.
 */
package org.jeecg.modules.jmreport.desreport.pdf.cell;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.BarcodeImageUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.pdf.Background;
import org.jeecg.modules.jmreport.desreport.pdf.Layer;
import org.jeecg.modules.jmreport.desreport.pdf.Range;
import org.jeecg.modules.jmreport.desreport.pdf.enums.PdfFontEnum;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HtmlImageConverter;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportCellFiller;
import org.jeecg.modules.jmreport.desreport.util.RichTextParser;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriUtils;

@Data
@Slf4j
public class PdfTableRender {

    /**
     * Slack in pixels added to every page-fit check against paperHeight; the same number is also
     * taken, as points, from the usable width of bordered cells, and QR code cells use half of it
     * as padding.
     */
    private static final int CELL_PADDING = 4;

    /**
     * Set to false, with error holding a message, when buildPdf finds no rows left to export after
     * preprocessing.
     */
    private boolean success;
    private String error;
    /**
     * Row index string to a row object with "cells" and an optional "height" in pixels; kept
     * sorted by index through normalizeRowJson and replaced wholesale by removeEmptyRows, while
     * evaluateFormula replaces single rows.
     */
    private JSONObject rows;
    private JSONObject cols;
    /**
     * Style objects looked up by the integer "style" of a cell; font size, font name, format and
     * textwrap are read from them by the height and cell builders.
     */
    private JSONArray styles;
    /**
     * Per-cell settings looked up by a cell's integer "config" and parsed as JSON for barcode and
     * QR code cells.
     */
    private JSONObject displayConfig;
    private OpenPdfPrintConfig printConfig;
    /**
     * Merge ranges in row and column indices, filled by scanCellRange and read by isInsideMerge
     * and findMergeRange; their end indices are inclusive.
     */
    private List<Range> mergesIndex;
    /**
     * Bounding box of all kept cells, merges included, computed by scanCellRange; later passes
     * iterate rows 0..eri and columns sci..eci from it.
     */
    private Range allRange;
    /**
     * Defaults to false and only changes through the generated setter, because scanCellRange
     * declares a local variable of the same name; while false, normalizeRow fills every column
     * left of a row's first cell with an empty cell.
     */
    private boolean clearEmpty;
    /**
     * Width in points of each column from 0 to allRange's end column, filled by
     * computeColumnWidths and indexed directly by column number throughout.
     */
    private List<Float> columnsWidth = new ArrayList<>();
    /**
     * Points covered by the columns that fit the page, set by getColumnWidthArray; buildTableRow
     * stops adding cells to a row once their summed width passes it.
     */
    private float tableWidth;
    private int defaultColWidth;
    private int defaultRowHeight;
    private Rectangle pageSize;
    /**
     * Usable page height in pixels: page height minus both vertical margins, converted back
     * through ratio; every page-break test compares accumulated row heights with it.
     */
    private int paperHeight;
    private float dpi;
    /**
     * Points per pixel, 72 divided by dpi; at dpi 96 a 100 px column becomes 75 pt.
     */
    private float ratio;
    private Background background;
    /**
     * Layer id to size, span, position and drawn flag; the flag stops a layer being drawn twice
     * until the code resets it for repeated headers and footers.
     */
    private Map<String, Layer> layerMap;
    /**
     * Layer id to base64 image data, taken first from the constructor's base64Data and then loaded
     * from image sources, code settings or chart rendering.
     */
    private Map<String, String> layerData;
    // 存储每一列的起始位置，即left
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);
    // 存储每一个单元格的边框宽度
    private Map<Integer, Float> cellBorderWidthMap = new HashMap<>(5);
    // 存储合并的单元格
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);
    //上一个cell的Y轴坐标，即最小top
    private int lastTop;
    // 最后一列的索引
    private int maxColumnIndex = -1;
    // 虚拟单元格
    private Map<String, Integer> virtualCellMap;
    /**
     * Maps "row_col" of a cell carrying a layer placeholder to the layer id, so addRowToTable can
     * turn the placeholder back into a layer to draw.
     */
    private Map<String, String> virtualMap = new HashMap<>(5);
    /**
     * Layer ids whose placeholders are in the current table; they are drawn right after that table
     * goes into the document, and the list is then replaced by a new one.
     */
    private List<String> virtualList = new ArrayList<>();
    // 固定表头
    private Map<String, JSONObject> fixedPrintHeadMap = new LinkedHashMap<>();
    // 固定表尾
    private Map<String, JSONObject> fixedPrintTailMap = new LinkedHashMap<>();
    /**
     * Layer ids found in fixed header rows; their drawn flag is reset and they are drawn again on
     * every new page that repeats the header.
     */
    private List<String> fixedPrintHeadVirtual = new ArrayList<>();
    /**
     * Layer ids of fixed tail cells, collected in normalizeRow and drawn again on each page by
     * setFooterImage.
     */
    private List<String> fixedPrintFooterVirtual = new ArrayList<>();
    // 当前cell距离顶部的高度
    private int imageTop;
    /**
     * Images queued by addImageToCanvas for the first row of a page; drawPendingImages places them
     * later using imageTop as it is at that moment.
     */
    private List<Map<String, Object>> lastImages = new ArrayList<>();
    /**
     * Becomes true once the background has been added for the first page; the page-break branch
     * adds the background on each new page regardless of this flag.
     */
    private Boolean izBackGroundGenerate = false;
    public static final String COMPLETE_BLANK_STATUS_KEY = "completeBlankStatus";
    /**
     * Marker text put into a placeholder cell as this prefix plus row, "_", column, optionally
     * followed by "_" and the cell's own text.
     */
    public static final String VIRTUAL_PREFIX = "jimu_virtual_";
    // 单元格拆分行记录map
    public Map<Integer, Object> splitRowMap = new HashMap<>();
    public JSONObject queryParam;
    /**
     * Shared by all instances: font name to Font, filled once by renderTable while it is empty;
     * lookups for names missing here fall back to the SONG_TI entry.
     */
    public static Map<String, Font> fontCache = new HashMap<>(5);

    /**
     * Example: with ratio 0.75, 25 px gives 18.75 pt and 100 px gives 75 pt.
     */
    private float pixelsToPoints(int px) {
        return ratio * (float) px;
    }

    /**
     * 使用样式和数据渲染PDF报表
     *
     * @param json       包含样式信息和报表数据的JSON对象
     * @param dpi        PDF分辨率
     * @param base64Data 包含Base64图像数据的JSON数组
     */
    public PdfTableRender(JSONObject json, float dpi, JSONArray base64Data, JSONObject queryParam) {
        // Rows are sorted by index first because later loops rely on key order, for example the
        // break once a row passes allRange.
        rows = normalizeRowJson(json.getJSONObject("rows"));
        cols = json.getJSONObject("cols");

        styles = json.getJSONArray("styles");
        displayConfig = json.getJSONObject("displayConfig");
        // 默认单元格宽度（默认为100像素）
        defaultColWidth = 100;
        // 默认单元格高度（默认为25像素）
        defaultRowHeight = 25;
        virtualCellMap = new HashMap<>(5);
        this.dpi = dpi;
        // Integer 72 over a float dpi is float division, so dpi 300 gives 0.24 and dpi 0 gives
        // infinity.
        ratio = 72 / dpi;
        // Placeholder only; initPrintConfig replaces it with the configured paper size before
        // paperHeight is computed.
        pageSize = PageSize.A4;
        success = true;
        this.queryParam = queryParam;
        // loadBase64Images
        loadBase64Images(base64Data);
        // init print config
        initPrintConfig(json);
        // init layers
        initLayers(json);
        // init background
        initBackground(json);
    }

    /**
     * A later entry with the same id overwrites an earlier one; a null or empty array leaves an
     * empty map, which loadLayerData and renderEcharts then fill.
     */
    public void loadBase64Images(JSONArray base64Data) {
        layerData = new HashMap<>(5);
        if (base64Data != null && base64Data.size() > 0) {
            for (int i = 0; i < base64Data.size(); i++) {
                JSONObject json = base64Data.getJSONObject(i);
                String id = json.getString("id");
                String base64 = json.getString("base64");
                layerData.put(id, base64);
            }
        }
    }

    /**
     * 使用OpenPDF库渲染表格cellJson元素到PDF文档
     *
     * @param document  要添加内容的PDF文档
     * @param pdfWriter 写入文档的PdfWriter实例
     * @return 更新后的PDF文档
     */
    private Document renderTable(Document document, PdfWriter pdfWriter) {
        // 注册字体
        if (OkConvertUtils.isEmpty(fontCache)) {
            // Fonts are registered only while the static cache is empty; a font that fails is
            // logged at debug level and left out, so text lookups for it fall back to SONG_TI.
            for (PdfFontEnum fontEnum : PdfFontEnum.copyValues()) {
                try {
                    Font font = registerFont(fontEnum.getValue(), fontEnum.getPath());
                    fontCache.put(fontEnum.getValue(), font);
                    String path = fontEnum.getPath();
                    // A ",0" suffix picks a face inside a font collection file; it is removed only
                    // for the log message, the registration above keeps the full path.
                    if (path.endsWith(",0")) {
                        path = path.substring(0, path.lastIndexOf(",0"));
                    }
                    log.info("【PDF字体初始化成功】名称: {}, 路径: {}", fontEnum.getName(), path);
                } catch (Exception e) {
                    log.debug("【PDF字体初始化失败】名称: {}, 路径: {}, 错误: {}; {}", fontEnum.getName(), fontEnum.getPath(), e.getMessage(), "将自动切换为默认字体宋体以确保PDF生成正常");
                }
            }
        }

        // backgroundImage
        Image backgroundImage = getBackgroundImage();
        // Stays null until the first row needs a table; after the loop, null means no row was
        // rendered and a blank page is made instead.
        PdfPTable table = null;
        // 累计单元格高度
        int allHeight = 0;
        lastTop = 0;
        // Also fills columnLeftMap, tableWidth and maxColumnIndex, which buildTableRow, buildCell
        // and the image and layer positions read, so it must run before the first row is built.
        float[] tableColumnWidthArray = getColumnWidthArray();
        // 默认页码为1
        int pageNo = 1;
        // Pixel height reserved at the bottom of every page for the fixed tail rows; zero when
        // there are none, which turns off merge splitting in buildTableRow.
        int fixedTailHeight = 0;
        if (!CollectionUtils.isEmpty(fixedPrintTailMap)) {
            fixedTailHeight = getFixedTailHeight();
        }
        // 按行遍历
        for (String rIndex : rows.keySet()) {
            // Keys are in ascending numeric order after normalizeRowJson, so this walks rows top
            // to bottom.
            JSONObject row = rows.getJSONObject(rIndex);
            JSONObject cells = row.getJSONObject("cells");
            Integer rowHeight = row.getInteger("height");
            // 超出最大行时跳出循环
            int ri = Integer.parseInt(rIndex);
            // Rows past the last used row end the loop; thanks to the key order, breaking is the
            // same as skipping all remaining rows.
            if (ri > allRange.getEri()) {
                break;
            }
            boolean izHeaderFixed = false;
            boolean izFooterFixed = false;
            // The row is built before the page-break test because its height decides the break;
            // building also advances imageTop and resets lastTop when the row no longer fits on
            // the current page.
            PdfTableRow tableRow = buildTableRow(ri, cells, rowHeight, allHeight, pageNo, document, pdfWriter, false,false, fixedTailHeight);
            // tableRow is reused below for header and tail rows, so the data row is kept here to
            // be added after them.
            PdfTableRow copyTableRow = tableRow;
            PdfTableRow pdfTableRow = null;
            // Largest pixel height among the row's cells, merged, layer and auto-height cells
            // included.
            int mergeHeight = tableRow.getMergeHeight();
            Boolean izHeightPaper = tableRow.getIzHeightPaper();
            boolean pagingRow = false;
            // A row flagged pagingRow forces a page break before it even when it would still fit.
            if (row.containsKey("pagingRow")) {
                pagingRow = row.getBoolean("pagingRow");
            }
            // With tail rows configured, the tail is emitted before a break when this row plus the
            // reserved tail would overflow; e.g. paperHeight 1069, allHeight 950, mergeHeight 40,
            // tail 75: 950 + 40 + 75 + 4 = 1069 is not greater, so the tail waits.
            if(!CollectionUtils.isEmpty(fixedPrintTailMap) && (allHeight + mergeHeight + fixedTailHeight + CELL_PADDING > paperHeight || pagingRow)) {
                // A row that is itself part of the tail is laid out like any other row instead.
                if(!fixedPrintTailMap.containsKey(rIndex)) {
                    pdfTableRow = tableRow;
                    for (String key : fixedPrintTailMap.keySet()) {
                        if(key.equals(rIndex)) {
                            continue;
                        }
                        JSONObject jsonObject = fixedPrintTailMap.get(key);
                        cells = jsonObject.getJSONObject("cells");
                        rowHeight = jsonObject.getInteger("height");
                        // Built with izFooterFixed true, so only cells flagged fixedTail keep
                        // content; passing 0 as fixedTailHeight keeps buildTableRow from splitting
                        // merges again.
                        tableRow = buildTableRow(Integer.parseInt(key), cells, rowHeight, allHeight, pageNo, document, pdfWriter, false, true, 0);
                        addRowToTable(tableRow, table);
                        // Tail heights are added to allHeight before the ordinary break test
                        // below, so that test sees the page as fuller.
                        int tableRowHeight = tableRow.getRealRowHeight();
                        // 记录当前Cell距离顶部的高度
                        lastTop += tableRowHeight;
                        // 累计单元格高度
                        allHeight += tableRowHeight;
                    }

                    if(!fixedPrintTailMap.containsKey(String.valueOf(ri))) {
                        // Footer layers are drawn right after the tail rows, while their positions
                        // still refer to the current page.
                        setFooterImage(pdfWriter);
                    }
                    // Tells the add step below that the data row goes in through the tail branch.
                    izFooterFixed = true;
                }
            }
            // 如果所有单元格高度加起来已经大于整页纸高度了，就要换页
            if (allHeight + mergeHeight + CELL_PADDING > paperHeight || pagingRow) {
                // table is null only when no row has been added yet, so nothing is flushed before
                // the first page.
                if (null != table) {
                    // 一张纸的高度已使用完,无法再添加单元格，add表格到文档
                    // 表格左对齐
                    table.setHorizontalAlignment(Element.ALIGN_LEFT);
                    document.add(table);
                }
                // Layers are drawn after the table is added so they land on the page that holds
                // their placeholder cells.
                for (String jiMuVirtual : virtualList) {
                    // 绘制图层
                    drawLayer(jiMuVirtual, pdfWriter);
                }
                // 已经绘制到PDF了，清空集合，防止每行都重复绘制
                virtualList = new ArrayList<>();

                // Remaining pixels on the page; when the rows already fill or overflow it, no
                // explicit new page is requested and only the counters restart.
                int margin = paperHeight - allHeight;
                allHeight = 0;
                if (margin > 0) {
                    // A row marked izHeightPaper is left to the table's own row splitting, so no
                    // explicit page is opened for it.
                    if (!izHeightPaper) {
                        document.newPage();
                        // 确保新页面被创建
                        pdfWriter.setPageEmpty(false);
                    }
                    // The background is repeated on every page opened by this branch.
                    if (backgroundImage != null) {
                        // 添加背景至文档
                        document.add(backgroundImage);
                        izBackGroundGenerate = true;
                    }
                    // 不管高度是否合理，都要绘制表头
                    if(!CollectionUtils.isEmpty(fixedPrintHeadMap)) {
                        // Header rows go into a fresh table whose rows start at the top, so
                        // lastTop restarts, while imageTop starts from the data row's height and
                        // grows with each header row built.
                        lastTop = 0;
                        imageTop = copyTableRow.getRealRowHeight();
                        // 确保新的table
                        table = new PdfPTable(tableColumnWidthArray.length);
                        table.setTotalWidth(tableColumnWidthArray);
                        table.setWidths(tableColumnWidthArray);
                        table.setLockedWidth(true);
                        // Clears any rows so the header is the first content of the new page's
                        // table.
                        table.flushContent();

                        izHeaderFixed = true;
                        // Each header row is rebuilt with izFooterHeader true, which blanks every
                        // cell not flagged fixedHead.
                        for (String key : fixedPrintHeadMap.keySet()) {
                            JSONObject jsonObject = fixedPrintHeadMap.get(key);
                            cells = jsonObject.getJSONObject("cells");
                            rowHeight = jsonObject.getInteger("height");
                            // allHeight passed here is 0 for the first header row and grows with
                            // each one, so later header rows see how much page they have used.
                            tableRow = buildTableRow(Integer.parseInt(key), cells, rowHeight, allHeight, pageNo, document, pdfWriter, true,false, 0);
                            addRowToTable(tableRow, table);
                            int tableRowHeight = tableRow.getRealRowHeight();
                            // 记录当前Cell距离顶部的高度
                            lastTop += tableRowHeight;
                            // 累计单元格高度
                            allHeight += tableRowHeight;
                        }
                        for (String virtual : fixedPrintHeadVirtual) {
                            Layer layer = layerMap.get(virtual);
                            if(null != layer) {
                                // Clearing the drawn flag lets the same header layer be drawn
                                // again on this page.
                                layer.setSuccess(false);
                                layerMap.put(virtual, layer);
                                // 绘制图层
                                drawLayer(virtual, pdfWriter);
                            }
                        }
                    }
                    // Images deferred from the first row of the page are placed now, their
                    // vertical position computed from the current imageTop.
                    drawPendingImages(pdfWriter);
                }
            }
            // allHeight is 0 only for the first row or after a break without header rows, and then
            // a fresh table is started; with header rows the header table is kept.
            if (allHeight == 0) {
                // 确保新的table
                table = new PdfPTable(tableColumnWidthArray.length);
                table.setTotalWidth(tableColumnWidthArray);
                table.setWidths(tableColumnWidthArray);
                table.setLockedWidth(true);
                // For rows taller than the printable limit, the table may split a row at the end
                // of the current page instead of first moving it to a new page.
                if (izHeightPaper) {
                    table.setSplitLate(false);
                    table.setSplitRows(true);
                }
                lastTop = 0;
            }
            // Adds the background once for the first page; later pages get it in the break branch.
            if (backgroundImage != null && !izBackGroundGenerate) {
                // 添加背景至文档
                document.add(backgroundImage);
                izBackGroundGenerate = true;
            }
            // Rows that went through the tail branch are added in the else branch instead.
            if(!izFooterFixed) {
                // 插入单元格
                int tableRowHeight = tableRow.getRealRowHeight();
                // 添加单元格到表格
                if (!izHeaderFixed) {
                    // When a header was just built, tableRow points at the last header row, so the
                    // saved data row is added instead.
                    addRowToTable(tableRow, table);
                } else {
                    addRowToTable(copyTableRow, table);
                    tableRowHeight = copyTableRow.getRealRowHeight();
                }
                // 记录当前Cell距离顶部的高度
                lastTop += tableRowHeight;
                // 累计单元格高度
                allHeight += tableRowHeight;
            } else {
                // lastTop 0 means no header rows were added after the break, so the data row goes
                // first on the new page; pdfTableRow and copyTableRow refer to that same row here.
                if(lastTop == 0) {
                    // 添加单元格到表格
                    addRowToTable(pdfTableRow, table);
                    // 记录当前Cell距离顶部的高度
                    lastTop += pdfTableRow.getRealRowHeight();
                    // 累计单元格高度
                    allHeight += pdfTableRow.getRealRowHeight();
                } else {
                    // 添加表头行到表格
                    if(!fixedPrintHeadMap.isEmpty() && null != copyTableRow) {
                        // Otherwise header rows are already in the table and the data row follows
                        // them.
                        addRowToTable(copyTableRow, table);
                        // 记录当前Cell距离顶部的高度
                        lastTop += copyTableRow.getRealRowHeight();
                        // 累计单元格高度
                        allHeight += copyTableRow.getRealRowHeight();
                    }
                }
            }
        }

        // After the last row the open table is flushed, then its layers, the footer layers and any
        // deferred images are drawn on the final page.
        if (table != null) {
            try {
                // 表格左对齐
                table.setHorizontalAlignment(Element.ALIGN_LEFT);
                document.add(table);

                for (String jiMuVirtual : virtualList) {
                    // 绘制图层
                    drawLayer(jiMuVirtual, pdfWriter);
                }
                // 已经绘制到PDF了，清空集合，防止每行都重复绘制
                virtualList = new ArrayList<>();
                // Footer layers are drawn on the last page too, because no break runs after the
                // final row.
                setFooterImage(pdfWriter);
                drawPendingImages(pdfWriter);
            } catch (DocumentException e) {
                // A failure is only printed; the document is returned either way.
                e.printStackTrace();
            }
        } else {
            // 无内容的情况下，强制创建一个新页面作兜底
            document.newPage();
            // 确保新页面被创建
            pdfWriter.setPageEmpty(false);
        }
        // The same document instance that came in is returned; callers reassign it, but it is not
        // replaced.
        return document;
    }

    /**
     * 绘制上一行需要底部对其的图片
     *
     * @param pdfWriter /
     */
    private void drawPendingImages(PdfWriter pdfWriter) {
        // Each entry holds the image with its left in points and its cell height in points, stored
        // by addImageToCanvas.
        List images = lastImages;
        PdfContentByte contentByte = pdfWriter.getDirectContent();
        if (!CollectionUtils.isEmpty(images)) {
            for (Object obj : images) {
                Map map = (Map) obj;
                Image image = (Image) map.get("image");
                float left = (float) map.get("left");
                float cellHeight = (float) map.get("cellHeight");
                // Same formula as in addImageToCanvas but with imageTop as it is now; e.g. A4 842
                // pt, imageTop 100 px at ratio 0.75 (75 pt), marginY 20 and cellHeight 30 give
                // bottom 717.
                float bottom = pageSize.getHeight() - pixelsToPoints(imageTop) - (float) printConfig.getMarginY() - cellHeight;
                // The extra point matches the offset used when images are drawn directly.
                image.setAbsolutePosition(left + 1, bottom);
                contentByte.addImage(image);
            }
        }
        // A new list replaces the queue so each image is drawn only once.
        lastImages = new ArrayList<>();
    }

    /**
     * 绘制固定打印的图层footer
     *
     * @param pdfWriter /
     */
    private void setFooterImage(PdfWriter pdfWriter) {
        // Every footer layer gets its drawn flag cleared and is drawn again, so each call puts the
        // footer layers on the current page; ids missing from layerMap are skipped.
        for (String virtual : fixedPrintFooterVirtual) {
            Layer layer = layerMap.get(virtual);
            if(null != layer) {
                layer.setSuccess(false);
                layerMap.put(virtual, layer);
                // 绘制图层
                drawLayer(virtual, pdfWriter);
            }
        }
    }

    /**
     * 构建pdf
     * @return PDF字节数组
     */
    public byte[] buildPdf() {
        // Must run before the emptiness check, because it drops empty rows and sets allRange,
        // merges and column widths used by rendering.
        preprocessRows();
        // rows无数据时返回null并记录错误
        if (this.rows == null || this.rows.keySet().size() == 0) {
            // Callers read success and error to learn why null came back.
            success = false;
            this.error = "无导出数据!";
            return null;
        }
        ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();
        // 创建PDF文档并添加元素
        Document document = new Document(pageSize);

        // 设置页边距
        boolean hasMargin = true;
        // A cover background drawn from the page corner needs zero margins; otherwise the
        // configured margins are used on both sides, in points.
        if (background != null && background.isBackend()) {
            hasMargin = false;
        }
        if (hasMargin) {
            int marginX = printConfig.getMarginX();
            int marginY = printConfig.getMarginY();
            document.setMargins(marginX, marginX, marginY, marginY);
        } else {
            document.setMargins(0, 0, 0, 0);
        }

        PdfWriter pdfWriter = null;
        try {
            // If the writer cannot be created the failure is only printed; the check further down
            // then returns null.
            pdfWriter = PdfWriter.getInstance(document, pdfOutputStream);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        // 打开文档
        document.open();

        // 添加表格到文档
        document = renderTable(document, pdfWriter);

        // The first pass wrote to pdfOutputStream; the stamped second pass writes into
        // outputStream through output.
        try (
                // 添加页码和水印
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(outputStream)) {
            if (null == pdfWriter) {
                return null;
            }
            // 获取页面宽度和页边距
            float width = document.getPageSize().getWidth();
            // Margins and width are read from the rendering document before the variable is
            // replaced by a new Document below.
            float bottomMargin = document.bottomMargin();
            float rightMargin = document.rightMargin();
            float leftMargin = document.leftMargin();
            // 关闭文档
            document.close();
            // The writer's page number after closing is taken as one past the last page, so one is
            // subtracted to get the page count.
            int pageCount = pdfWriter.getPageNumber() - 1;
            byte[] bytes = pdfOutputStream.toByteArray();
            // 重新读取字节流以创建 PdfReader
            PdfReader reader = new PdfReader(bytes);
            document = new Document();
            // 打开文档
            document.open();

            // 创建一个新的 PdfStamper 对象来修改现有的PDF文档
            PdfStamper stamper = new PdfStamper(reader, output);
            // With neither option on, the stamper only copies the pages through.
            if (printConfig.getPaginationShow() || printConfig.getWatermarkShow()) {
                // 遍历每一页，添加页码
                int pageNo = 1;
                for (int i = 1; i <= pageCount; i++) {
                    // 将页码添加到页底某个位置
                    PdfContentByte overContent = stamper.getOverContent(i);
                    if (printConfig.getPaginationShow()) {
                        Integer paginationStart = printConfig.getPaginationStart();
                        // A missing or zero start means numbering begins on the first page.
                        if (null == paginationStart || 0 == paginationStart) {
                            paginationStart = 1;
                        }
                        if (i >= paginationStart) {
                            // Numbering starts at 1 on the start page and the total counts only
                            // pages from there; e.g. 5 pages with start 2 print 1/4 on page 2 and
                            // 4/4 on page 5.
                            String text = pageNo + "/" + (pageCount - paginationStart + 1);
                            overContent.beginText();
                            // Page numbers always use the SONG_TI font from the cache, at 10 pt.
                            Font baseFont = fontCache.get(PdfFontEnum.SONG_TI.getValue());
                            overContent.setFontAndSize(baseFont.getBaseFont(), 10);
                            // 设置页码位置
                            if ("left".equals(printConfig.getPaginationLocation())) {
                                // The baseline sits 8 pt below the bottom margin line, inside the
                                // margin area.
                                overContent.setTextMatrix(leftMargin, bottomMargin - 8);
                            } else if ("middle".equals(printConfig.getPaginationLocation())) {
                                // Subtracting 18 from the width roughly centers a short label;
                                // with A4 width 595 the text starts at 288.5.
                                overContent.setTextMatrix((width - 18) / 2, bottomMargin - 8);
                            } else if ("right".equals(printConfig.getPaginationLocation())) {
                                // E.g. width 595 with 20 pt margins starts the text at 555; a
                                // location other than the three names leaves the text matrix
                                // unset.
                                overContent.setTextMatrix(width - leftMargin - rightMargin, bottomMargin - 8);
                            }
                            overContent.showText(text);
                            overContent.endText();
                            // pageNo advances only on numbered pages, so it trails i by
                            // paginationStart minus one.
                            pageNo += 1;
                        }
                    }

                    if (printConfig.getWatermarkShow()) {
                        // The watermark goes on every page, including pages before the numbering
                        // start.
                        drawWatermark(overContent);
                    }

                }
            }
            // Closing the stamper writes the finished PDF into outputStream; its bytes are
            // complete only after this.
            stamper.close();
            // 获取 PDF 文档的字节数组
            byte[] byteArray = outputStream.toByteArray();
            pdfOutputStream.flush();
            pdfOutputStream.close();
            //释放内存
            this.release();
            document.close();
            return byteArray;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * OpenPDF绘制表格
     *
     * @param response servletResponse
     * @throws IOException /
     */
    public void writePdfResponse(HttpServletResponse response) throws IOException {
        // Prepares rows, ranges and widths as in buildPdf before any header is written.
        preprocessRows();
        // The next setContentType call replaces this value, so the response goes out as
        // application/vnd.ms-pdf.
        response.setContentType("text/plain;charaset=utf-8");
        // 设置导出文件头
        response.setContentType("application/vnd.ms-pdf");
        // The download name is always export.pdf.
        response.setHeader("Content-Disposition", "attachment; filename=export.pdf");
        OutputStream out = response.getOutputStream();

        // 输出开始
        ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();

        // 创建PDF文档并添加元素
        Document document = new Document(pageSize);

        // 设置页边距
        boolean hasMargin = true;
        if (background != null && background.isBackend()) {
            hasMargin = false;
        }
        if (hasMargin) {
            int marginX = printConfig.getMarginX();
            int marginY = printConfig.getMarginY();
            document.setMargins(marginX, marginX, marginY, marginY);
        } else {
            document.setMargins(0, 0, 0, 0);
        }

        // rows无数据，编辑界面直接导出PDF
        if (this.rows == null || this.rows.isEmpty()) {
            // With no rows, a single blank page is written straight to the response, without page
            // numbers, watermark or release().
            PdfWriter pdfWriter = PdfWriter.getInstance(document, out);
            document.open();

            document.newPage();
            // 确保新页面被创建
            pdfWriter.setPageEmpty(false);

            // The document is closed before the stream so the PDF is complete when the response
            // ends.
            document.close();
            out.close();
            return;
        }

        PdfWriter pdfWriter = null;
        try {
            // As in buildPdf, a failed writer leaves pdfWriter null, and then nothing is written
            // to the response below.
            pdfWriter = PdfWriter.getInstance(document, pdfOutputStream);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        // 打开文档
        document.open();

        // 添加表格到文档
        document = renderTable(document, pdfWriter);

        try (
                // 添加页码和水印
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(outputStream)) {
            // The whole stamping and writing step is skipped when no writer exists.
            if (null != pdfWriter) {
                // 获取页面宽度和页边距
                float width = document.getPageSize().getWidth();
                float bottomMargin = document.bottomMargin();
                float rightMargin = document.rightMargin();
                float leftMargin = document.leftMargin();
                // 关闭文档
                document.close();
                // Page count derived the same way as in buildPdf.
                int pageCount = pdfWriter.getPageNumber() - 1;

                byte[] bytes = pdfOutputStream.toByteArray();
                // 重新读取字节流以创建 PdfReader
                PdfReader reader = new PdfReader(bytes);

                document = new Document();
                // 打开文档
                document.open();

                // 创建一个新的 PdfStamper 对象来修改现有的PDF文档
                PdfStamper stamper = new PdfStamper(reader, output);
                // Page numbers and watermark follow the same rules as buildPdf: numbering from
                // paginationStart, text 8 pt below the bottom margin, watermark on every page.
                if (printConfig.getPaginationShow() || printConfig.getWatermarkShow()) {
                    // 遍历每一页，添加页码
                    int pageNo = 1;
                    for (int i = 1; i <= pageCount; i++) {
                        // 将页码添加到页底某个位置
                        PdfContentByte overContent = stamper.getOverContent(i);
                        if (printConfig.getPaginationShow()) {
                            Integer paginationStart = printConfig.getPaginationStart();
                            if (null == paginationStart || 0 == paginationStart) {
                                paginationStart = 1;
                            }
                            if (i >= paginationStart) {
                                String text = pageNo + "/" + (pageCount - paginationStart + 1);
                                overContent.beginText();
                                Font baseFont = fontCache.get(PdfFontEnum.SONG_TI.getValue());
                                overContent.setFontAndSize(baseFont.getBaseFont(), 10);
                                // 设置页码位置
                                if ("left".equals(printConfig.getPaginationLocation())) {
                                    overContent.setTextMatrix(leftMargin, bottomMargin - 8);
                                } else if ("middle".equals(printConfig.getPaginationLocation())) {
                                    overContent.setTextMatrix((width - 18) / 2, bottomMargin - 8);
                                } else if ("right".equals(printConfig.getPaginationLocation())) {
                                    overContent.setTextMatrix(width - leftMargin - rightMargin, bottomMargin - 8);
                                }
                                overContent.showText(text);
                                overContent.endText();
                                pageNo += 1;
                            }
                        }

                        if (printConfig.getWatermarkShow()) {
                            drawWatermark(overContent);
                        }

                    }
                }
                stamper.close();

                // 获取 PDF 文档的字节数组
                byte[] bsBytes = outputStream.toByteArray();

                // 将字节数组写入ServletOutputStream输出流中
                out.write(bsBytes);
                // The stamped bytes have already been written to the response at this point.
                pdfOutputStream.flush();
                pdfOutputStream.close();
                //释放内存
                this.release();
                document.close();
                // PDF文件生成完成
                out.flush();
                // Closing the servlet stream completes the download.
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * rows, cols, styles and layerMap are cleared without null checks, so they must be set;
     * displayConfig and layerData are checked first. virtualMap, virtualList and the fixed header
     * and tail maps are not touched.
     */
    public void release() {
        rows.clear();
        cols.clear();
        styles.clear();
        if (displayConfig != null) {
            displayConfig.clear();
        }
        layerMap.clear();
        if (!CollectionUtils.isEmpty(layerData)) {
            layerData.clear();
        }
        columnLeftMap.clear();
        cellBorderWidthMap.clear();
        mergeCellMap.clear();
        virtualCellMap.clear();
        fixedPrintHeadVirtual.clear();
        fixedPrintFooterVirtual.clear();
        splitRowMap.clear();
        lastImages.clear();
        // After clearing, references are nulled, so any later render call on this instance fails.
        rows = null;
        cols = null;
        styles = null;
        displayConfig = null;
        layerMap = null;
        layerData = null;
        columnLeftMap = null;
        cellBorderWidthMap = null;
        mergeCellMap = null;
        virtualCellMap = null;
        fixedPrintHeadVirtual = null;
        fixedPrintFooterVirtual = null;
        splitRowMap = null;
        lastImages = null;
    }

    /**
     * 注册字体
     *
     * @param fontName 字体名称
     * @param path     字体路径
     * @return com.lowagie.text.Font
     */
    private Font registerFont(String fontName, String path) throws IOException {
        // The file is registered under fontName as alias, then fetched with Identity-H encoding
        // and embedding turned on, so any Unicode glyph the font has can be written.
        FontFactory.register(path, fontName);
        return FontFactory.getFont(fontName, BaseFont.IDENTITY_H, true);
    }

    /**
     * 计算每行单元格高度
     *
     * @param cells     例如：{"0":{"baseRowHeights":17,"cells":{"0":{"text":"","style":0},"1":{"text":"","style":0}}}}
     * @param rowHeight 默认行高
     * @param ri        行索引
     * @return int
     */
    private int[] computeRowHeights(JSONObject cells, Integer rowHeight, int ri, List<String> tailRowList) {
        // Starts from the declared row height in pixels and only grows, except that a layer cell
        // sets it to the layer's height outright.
        int mergeHeight = rowHeight;
        // 是否有自适应高度单元格
        int[] arr = new int[5];
        // Returned as a flag meaning a cell made the row taller through wrapped text or an image
        // display.
        boolean hasTextWarpCell = false;
        // layerVirtualHeight
        int layerVirtualHeight = 0;
        // Together with autoHeight this reports a wrapped cell with text, which buildTableRow uses
        // to advance imageTop.
        boolean izAutoHeight = false;
        int autoHeight = 0;
        for (String cIndex : cells.keySet()) {
            int ci = Integer.parseInt(cIndex);
            // Cells covered by another cell's merge add no height; the anchor cell carries it.
            boolean inside = isInsideMerge(ri, ci);
            if (inside) {
                continue;
            }
            JSONObject col = cells.getJSONObject(cIndex);
            // A cell hosting a layer takes the layer's pixel height and, when a tail list is
            // given, marks the rows the layer spans.
            if (col.containsKey("virtual")) {
                String layerId = col.getString("virtual");
                Layer layer = this.layerMap.get(layerId);
                if (OkConvertUtils.isNotEmpty(layer)) {
                    mergeHeight = layer.getHeight();
                    markTailRows(ri, layer.getRowspan(), tailRowList);
                }
                // -1 tells buildCell to size the cell by the plain row height.
                layerVirtualHeight = -1;
            }
            // A rendered merged cell counts the summed heights of all its rows; e.g. merge [2,0]
            // at row 5 with rows of 30, 25 and 40 px gives 95.
            if (col.containsKey("rendered") && OkConvertUtils.isNotEmpty(col.get("rendered")) && col.containsKey("merge")) {
                mergeHeight = Math.max(mergeHeight, computeMergeHeight(col, ri));
                JSONArray merge = col.getJSONArray("merge");
                markTailRows(ri, merge.getIntValue(0), tailRowList);
            }
            // An explicit height on a merged cell raises the row height; for image displays the
            // raise is flagged like wrapped text.
            if (col.containsKey("merge") && col.containsKey("height")) {
                // 取最大高度
                int tempMergeHeight = col.getInteger("height");
                if (tempMergeHeight > mergeHeight) {
                    mergeHeight = tempMergeHeight;
                    if(col.containsKey("display")) {
                        String display = col.getString("display");
                        if("base64Img".equals(display) || "img".equals(display)) {
                            hasTextWarpCell = true;
                        }
                    }
                }
                JSONArray merge = col.getJSONArray("merge");
                // Rows ri through ri+rowspan are marked so getFixedTailHeight does not count them
                // again.
                markTailRows(ri, merge.getIntValue(0), tailRowList);
            }
            // Only wrap cells are measured here, and isTextWrapCell is true only with a style, so
            // the index below is not null.
            if(isTextWrapCell(col)) {
                String tempText = col.getString("text");
                // 10 is used when the style has no font size.
                int fontSize = 10;
                // 获取格式化样式
                Integer styleIndex = col.getInteger("style");
                JSONObject json = styles.getJSONObject(styleIndex);
                if (json.containsKey("font")) {
                    JSONObject font = json.getJSONObject("font");
                    if (font.containsKey("size")) {
                        fontSize = font.getInteger("size");
                    }
                }
                boolean isTextWrapCell = isTextWrapCell(col);
                boolean isAutoHeight = isAutoHeight(col, isTextWrapCell);
                // 计算自适应高度（当自适应高度大于最大单元格高度时，设置最大单元格高度为自适应高度）
                if(OkConvertUtils.isNotEmpty(tempText) && OkConvertUtils.isNotEmpty(tempText.trim())) {
                    // computeTextCellHeight returns points; dividing by ratio gives pixels, e.g.
                    // 38 pt at ratio 0.75 becomes 50.67, rounded to 51 px.
                    float cellHeight = computeTextCellHeight(col, fontSize, ci, rowHeight, isAutoHeight, isTextWrapCell);
                    // 将cell高度 pt转换为像素点
                    cellHeight = cellHeight / ratio;
                    int tempMergeHeight = Math.round(cellHeight);
                    if(tempMergeHeight > mergeHeight) {
                            mergeHeight = tempMergeHeight;
                            hasTextWarpCell = true;
                        }
                    // 判断自适应高度值是否大于基础行高
                    if(rowHeight >= cellHeight) {
                        // autoHeight is the larger of row height and text height in pixels, and
                        // the last measured wrap cell in key order decides it.
                        autoHeight = rowHeight;
                    } else {
                        autoHeight = Math.round(cellHeight);
                    }
                    izAutoHeight = true;
                }
            }
        }

        // Result layout: [0] row height, [1] layer marker 0 or -1, [2] taller-by-content flag, [3]
        // auto height in pixels, [4] auto-height flag.
        arr[0] = mergeHeight;
        arr[1] = layerVirtualHeight;
        arr[2] = hasTextWarpCell ? 1 : 0;
        arr[3] = autoHeight;
        arr[4] = izAutoHeight ? 1 : 0;
        return arr;
    }

    /**
     * 标记尾部行
     * @param ri
     * @param rowspan
     * @param tailRowList
     */
    private void markTailRows(int ri, int rowspan, List<String> tailRowList) {
        // A null list means the caller does not collect tail rows.
        if(null == tailRowList) {
            return;
        }
        // The range is inclusive at both ends: ri 10 with rowspan 2 marks "10", "11" and "12".
        int endRow = ri + rowspan;
        for (int i = ri; i <= endRow; i++) {
            String rowKey = String.valueOf(i);
            // Rows already listed are not added twice.
            if(!tailRowList.contains(rowKey)) {
                tailRowList.add(rowKey);
            }
        }
    }

    /**
     * 计算合并行的高度
     * @param col
     * @param row
     * @return
     */
    private int computeMergeHeight(JSONObject col, Integer row) {
        // merge[0] counts the extra rows, so rows row through row+merge[0] are summed.
        JSONArray merge = col.getJSONArray("merge");
        int mergeRow = merge.getIntValue(0);
        int endRow = row + mergeRow;
        int mergeHeight = 0;
        for (int i = row; i <= endRow; i++) {
            JSONObject rowsJson = rows.getJSONObject(String.valueOf(i));
            // A missing row adds one default height and ends the sum early.
            if (null == rowsJson) {
                mergeHeight += defaultRowHeight;
                return mergeHeight;
            }
            // Rows without a height count as defaultRowHeight, 25 px.
            if (rowsJson.containsKey("height")) {
                int intValue = rowsJson.getIntValue("height");
                mergeHeight += intValue;
            } else {
                mergeHeight += defaultRowHeight;
            }
        }
        return mergeHeight;
    }

    /**
     * 获取是否是自动换行单元格
     *
     * @param cell /
     * @return boolean
     */
    private boolean isTextWrapCell(JSONObject cell) {
        // 单元格高度、文字内容自适应
        if (cell.containsKey("style")) {
            // The style array is indexed by the cell's style number; a cell without style never
            // wraps.
            Integer styleIndex = cell.getInteger("style");
            JSONObject json = styles.getJSONObject(styleIndex);
            if (json != null && json.containsKey("textwrap")) {
                boolean textwrap = json.getBoolean("textwrap");
                if (textwrap) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 单元格是否高度自适应
     *
     * @param cell       /
     * @return boolean
     */
    private boolean isAutoHeight(JSONObject cell, boolean isTextWrapCell) {
        // 单元格高度、文字内容自适应
        if (cell.containsKey("autoHeight")) {
            // An explicit autoHeight on the cell wins, even false on a wrap cell.
            return cell.getBoolean("autoHeight");
        } else if(isTextWrapCell) {
            // Wrap cells without the flag are treated as auto-height.
            return true;
        }
        return false;
    }

    /**
     * 根据文字的长度自适应高度
     *
     * @param cell        /
     * @param fontSize    /
     * @param colIndex    列索引
     * @param rowHeight   最大高度
     * @param isAutoHeight
     * @param isTextWrapCell
     * @return float
     */
    private float computeTextCellHeight(JSONObject cell, int fontSize, int colIndex, Integer rowHeight, boolean isAutoHeight, boolean isTextWrapCell) {
        // Non-auto cells keep the row height, converted to points.
        if(!isAutoHeight) {
            return pixelsToPoints(rowHeight);
        }
        String text = cell.getString("text");
        // An auto-height cell that neither wraps nor holds a line break is still one row high.
        if (!isTextWrapCell && !text.contains("\n")) {
            return pixelsToPoints(rowHeight);
        }
        // Rich text is reduced to its plain text before it is measured.
        Map map = RichTextParser.parse(text);
        if (null != map) {
            text = (String) map.get("text");
        }
        String format = "";
        // Font defaults to SONG_TI; a style "name" absent from fontCache also falls back to it
        // below.
        String fontFamily = PdfFontEnum.SONG_TI.getValue();
        // 获取格式化样式
        Integer styleIndex = cell.getInteger("style");
        if (styleIndex != null) {
            JSONObject json = styles.getJSONObject(styleIndex);
            if (json.containsKey("format")) {
                format = json.getString("format");
            }
            if (json.containsKey("name")) {
                fontFamily = json.getString("name");
            }
        }
        Font font = null;
        if (fontCache.containsKey(fontFamily)) {
            font = fontCache.get(fontFamily);
        } else {
            // 获取失败则使用Identity-H编码的中文字体，避免中文乱码问题
            font = fontCache.get(PdfFontEnum.SONG_TI.getValue());
        }
        // 计算text、样式
        text = formatCellText(cell, format, text);
        // Width in points, summed over the merged columns.
        float cellWidth = computeCellWidth(cell, colIndex);
        PdfCellStyle cellStyle = buildCellStyle(styleIndex);
        // 若有边框情况下， 减去边框的宽度
        if (cellStyle.hasBorder()) {
            // Borders take CELL_PADDING points off the usable width.
            cellWidth -= (CELL_PADDING * 1);
        }
        // 减去两个空格的宽度
        float spaceWidth = font.getBaseFont().getWidthPoint(" ", fontSize);
        // Two space widths and half a point are also removed, close to the trimming buildCell
        // applies to non-wrapping text.
        cellWidth -= spaceWidth * 2;
        cellWidth -= 0.5f;
        float cellHeight = 0.0f;
        String tempText = "";
        float totalWidth = 0.0f;
        float realRowTextWidth = 0.0f;
        // 多少行（包含换行符）
        int rownum = 0;
        // Text with line breaks counts one row per line plus one more, then adds rows for lines
        // wider than the cell.
        if (text.contains("\n")) {
            String[] split = text.split("\\n");
            // The loop runs split.length+1 times; a non-wrap cell returns as soon as its lines
            // reach the row height, e.g. size 10 and row height 18.75 pt returns 24 at the second
            // pass.
            for (int j = 0; j <= split.length; j++) {
                rownum++;
                if(!isTextWrapCell) {
                    cellHeight = rownum * (fontSize + 2);
                    if(cellHeight >= pixelsToPoints(rowHeight)) {
                        return cellHeight;
                    }
                }
            }
            for (int i = 0; i < split.length; i++) {
                String line = split[i];
                // Kerned width of the whole line decides whether it needs extra rows at all.
                float widthPoint = font.getBaseFont().getWidthPointKerned(line, fontSize);
                // 该行文字没有超过最大宽度
                if (widthPoint <= cellWidth) {
                    continue;
                }
                // 计算换算之后的行数
                for (int j = 0; j < line.length(); j++) {
                    // Characters are accumulated and measured one by one; each time the run passes
                    // the width a row is added and the run restarts, the overflowing character
                    // counted in the finished row.
                    if (line.charAt(j) != '\n') {
                        tempText = tempText + line.charAt(j);
                        totalWidth = font.getBaseFont().getWidthPointKerned(tempText, fontSize);
                    }
                    // 文字超过了列的宽度，高度+1行
                    if (totalWidth > cellWidth) {
                        rownum++;
                        tempText = "";
                        totalWidth = 0.0f;
                    }
                }
            }
        } else {
            // Text without line breaks starts at one row; e.g. 30 characters of 6 pt in a 70 pt
            // cell overflow at the 12th and 24th characters, giving 3 rows.
            rownum ++;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) != '\n') {
                    tempText = tempText + text.charAt(i);
                    totalWidth = font.getBaseFont().getWidthPointKerned(tempText, fontSize);
                }
                // 文字超过了列的宽度，高度+1行
                if (totalWidth > cellWidth) {
                    rownum++;
                    tempText = "";
                    totalWidth = 0.0f;
                }
            }
        }
        // Each row is fontSize+2 points, plus 2 points overall; e.g. 3 rows at size 10 give 38 pt.
        cellHeight = rownum * (fontSize + 2);
        cellHeight += 2;
        // Top and bottom borders add 2 points each, so a fully bordered 3-row cell at size 10 is
        // 42 pt.
        if (cellStyle.hasBorder()) {
            JSONObject border = cellStyle.getBorder();
            if (border.containsKey("top")) {
                cellHeight += 2;
            }
            if (border.containsKey("bottom")) {
                cellHeight += 2;
            }
        }
        return cellHeight;
    }

    /**
     * 获取单元格的宽度(pt)
     * @param cell
     * @param colIndex
     * @return
     */
    private float computeCellWidth(JSONObject cell, int colIndex) {
        // merge[1] counts the extra columns, so colspan is 1 plus it.
        JSONArray merge = cell.getJSONArray("merge");
        int colspan = 1;
        float cellWidth = 0;
        if (merge != null) {
            colspan += merge.getInteger(1);
            // maxColumnIndex above 0 means columns were cut at the page edge; a span reaching past
            // the last kept column is shortened, e.g. colIndex 5, colspan 4 and maxColumnIndex 6
            // give colspan 2.
            if(maxColumnIndex > 0) {
                int mergeLastColIndex = colIndex + colspan - 1;
                if(mergeLastColIndex > maxColumnIndex) {
                    int offset = mergeLastColIndex - maxColumnIndex;
                    colspan -=offset;
                }
            }
            if (colspan > 1) {
                int remainingSpan = colspan;
                // mergedWidth is an int, so each addition truncates to whole points: 75.0 + 56.25
                // gives 131.
                int mergedWidth = 0;
                int i =0;
                // The loop adds exactly colspan columns starting at colIndex: for colspan 3 it
                // adds colIndex, colIndex+1 and colIndex+2, stopping once remainingSpan reaches 1.
                while (remainingSpan > 1) {
                    remainingSpan = colspan - i ;
                    mergedWidth += columnsWidth.get(colIndex + i);
                    i++;
                }
                cellWidth = mergedWidth;
            } else {
                // A merge narrowed to one column uses that column's width.
                cellWidth = columnsWidth.get(colIndex);
            }
        } else {
            cellWidth = columnsWidth.get(colIndex);
        }
        return cellWidth;
    }

    /**
     * 记录单个单元格数据行
     *
     * @param ri             /
     * @param cells          /
     * @param rowHeight      /
     * @param allHeight      /
     * @param pageNo         页码
     * @param document       /
     * @param pdfWriter      /
     * @param izFooterHeader 是否表头
     * @param izFooterFixed  是否表尾
     * @return PdfTableRow
     */
    private PdfTableRow buildTableRow(int ri, JSONObject cells, Integer rowHeight, int allHeight, int pageNo, Document document, PdfWriter pdfWriter, boolean izFooterHeader, boolean izFooterFixed, int fixedTailHeight) {
        // 保存本行所有单元格
        List list = new ArrayList<>();
        // Rows without a height use 25 px.
        if (rowHeight == null) {
            rowHeight = defaultRowHeight;
        }

        // 计算该行高度、是否有自适应高度单元格、单元格高度不统一则设置合并最大高度
        int[] heightArray = computeRowHeights(cells, rowHeight, ri, null);
        int mergeHeight = heightArray[0];
        // layer
        int layerVirtualHeight = heightArray[1];

        boolean isFirstRow = false;
        // 如果所有单元格高度加起来已经大于整页纸高度了，就要独立成一行（换页）
        if (allHeight + mergeHeight + CELL_PADDING > paperHeight) {
            // 强制换页了，把上一个Cell距离顶部的高度重新计数
            lastTop = 0;
            // 强制换页，要把imageTop=0
            isFirstRow = true;
            // A row that no longer fits starts a new page: lastTop and imageTop restart, and
            // isFirstRow lets buildCell repeat merges begun on the previous page and defer images.
            imageTop = 0;
        }

        // Only with a fixed tail are merged cells checked for running into the tail area.
        if(fixedTailHeight > 0) {
            // 合并高度
            float cellHeight = computeMergedRowHeight(cells, ri, rowHeight);
            // A merge that would reach into the tail is split once; splitRowMap keeps later rows
            // of that merge from triggering another split.
            if (allHeight + cellHeight + fixedTailHeight + CELL_PADDING > paperHeight && !splitRowMap.containsKey(ri)) {
                // The room left is paperHeight minus used height minus CELL_PADDING, in pixels;
                // e.g. 1069 − 900 − 4 = 165.
                splitMergedRows(cells, fixedTailHeight, ri, (this.paperHeight - allHeight - CELL_PADDING));

            }
        }

        // 如果有边框，最后应该是有右边框的
        boolean hasBorder = false;
        float totalWidth = 0;
        // buildCell writes "izHeightPaper" into this map when a wrap cell is taller than the print
        // height limit.
        Map izHeightPaperMap = new HashMap<>();
        // 单元格逐个遍历处理
        for (String cIndex : cells.keySet()) {
            // Columns past maxColumnIndex end the loop; breaking works because cell keys are
            // sorted.
            int ci = Integer.parseInt(cIndex);
            /**
             * 具有最后一列属性（例如：渲染excel中多个表数据到PDF，多个表之间可能会有空列）
             */
            if(maxColumnIndex > 0 && ci > maxColumnIndex) {
                // 列数大于最后一列则跳过
                break;
            }
            // 跳过索引为-1的列
            if (ci == -1) {
                continue;
            }
            JSONObject col = cells.getJSONObject(cIndex);
            // A null cell means (ri, ci) is covered by a merge whose anchor already spans it.
            PdfPCell cell = buildCell(ri, ci, col, rowHeight, mergeHeight, isFirstRow, pdfWriter, layerVirtualHeight, izFooterHeader, izFooterFixed, izHeightPaperMap);
            if (cell != null) {
                // 求得本行所有单元格的宽度总和
                totalWidth += cell.getWidth();
                // The cell whose running width passes tableWidth is left out together with all
                // later cells.
                if (totalWidth > this.tableWidth) {
                    break;
                }
                list.add(cell);
            }
            // The flag turns true at the first bordered cell and stays true for later layer cells
            // in the row.
            if (!hasBorder) {
                Integer styleIndex = col.getInteger("style");
                PdfCellStyle cellStyle = buildCellStyle(styleIndex);
                if (cellStyle.hasBorder()) {
                    hasBorder = true;
                }
            }

            // Runs for every cell, null or not, so layers in covered cells still get a position.
            updateLayerState(col, ri, ci, pageNo, hasBorder);
        }

        int virtualLayerHeight = heightArray[1];
        // 如果合并高度小于图层高度，修改合并高度为图层高度
        if (virtualLayerHeight > mergeHeight) {
            mergeHeight = virtualLayerHeight;
        }
        boolean izHeightPaper = false;
        // One oversized wrap cell marks the whole row.
        if(izHeightPaperMap.containsKey("izHeightPaper")) {
            izHeightPaper = true;
        }
        // 将保存单元格的list设置为当前行的行高
        PdfTableRow tableRow = new PdfTableRow(list, rowHeight, mergeHeight, hasBorder, izHeightPaper);
        // 来判断是否是自适应行高的单元格
        if (heightArray[2] == 1) {
            // A row grown by content has its declared height raised by 10.
            tableRow.setHasTextWarpCell(true);
            tableRow.setHeight(rowHeight + 10);
        }
        // 累计图片高度
        if(heightArray[4] == 1) {
            // 判断是否是自适应高度
            imageTop += heightArray[3];
        } else {
            // imageTop advances by the auto height when a wrapped cell had text, otherwise by the
            // declared height; e.g. a 25 px row whose text needs 51 px adds 51.
            imageTop += rowHeight;
        }
        return tableRow;
    }

    /**
     * 构建cell
     *
     * @param ri               /
     * @param ci               /
     * @param col              /
     * @param rowHeight        /
     * @param mergeHeight      /
     * @param isFirstRow       /
     * @param pdfWriter        /
     * @param layerVirtualHeight /
     * @param izFooterHeader   /
     * @param izFooterFixed    /
     * @return PdfPCell
     */
    private PdfPCell buildCell(int ri, int ci, JSONObject col, Integer rowHeight, int mergeHeight, boolean isFirstRow, PdfWriter pdfWriter, int layerVirtualHeight, boolean izFooterHeader, boolean izFooterFixed, Map<String, Boolean> izHeightPaperMap) {
        // 是否需要记录该合并单元格
        boolean addMergeCell = true;
        // 判断单元格是否是合并范围内
        Range mergeRange = findMergeRange(ri, ci);
        // findMergeRange returns a range only for a covered cell, not for the anchor.
        if (mergeRange != null) {
            int sri = mergeRange.getSri();
            int sci = mergeRange.getSci();
            // On the first row of a new page, a cell inside a merge that started above is rebuilt
            // from the anchor with the remaining rowspan, so the merged block reappears on this
            // page.
            if (isFirstRow && ri > sri && !col.containsKey("izSplit")) {
                col = buildMergedCol(sri, sci, ri, mergeRange);
                if(col == null) {
                    return null;
                }
                // buildMergedCol already stored the copy under this row, so it is not recorded
                // again.
                addMergeCell = false;
            } else if(!col.containsKey("izSplit")) {
                // Elsewhere covered cells produce no PdfPCell, because the anchor's rowspan and
                // colspan fill their place; cells marked izSplit by splitMergedRows are built
                // normally.
                return null;
            }
        }
        // 获取格式化样式
        Integer styleIndex = col.getInteger("style");
        PdfCellStyle cellStyle = buildCellStyle(styleIndex);
        String text = col.getString("text");
        String display = col.getString("display");
        // Spans start at 1 and add merge[0] and merge[1], the extra rows and columns.
        int rowspan = 1;
        int colspan = 1;
        float cellWidth = 0;
        float cellHeight = 0;
        JSONArray merge = col.getJSONArray("merge");
        if (merge != null) {
            rowspan += merge.getInteger(0);
            colspan += merge.getInteger(1);
            // The column span is clipped at the last kept column as in computeCellWidth, and the
            // width is summed the same way, with int truncation.
            if(maxColumnIndex > 0) {
                int mergeLastColIndex = ci + colspan - 1;
                if(mergeLastColIndex > maxColumnIndex) {
                    int offset = mergeLastColIndex - maxColumnIndex;
                    colspan -=offset;
                }
            }
            if (colspan > 1) {
                int remainingSpan = colspan;
                int mergedWidth = 0;
                int i =0;
                while (remainingSpan > 1) {
                    remainingSpan = colspan - i ;
                    mergedWidth += columnsWidth.get(ci + i);
                    i++;
                }
                cellWidth = mergedWidth;
            } else {
                cellWidth = columnsWidth.get(ci);
            }
            // The anchor's JSON is saved under "row{ri}col{ci}" so buildMergedCol can continue it
            // on a later page.
            if (addMergeCell) {
                // 将合并的单元格保存，留着给下面画其它行的同列使用
                recordMergeCell(ri, ci, col);
            }
        } else {
            // 单元格宽度（包括合并的宽度）
            cellWidth = columnsWidth.get(ci);
        }
        boolean isTextWrapCell = isTextWrapCell(col);
        boolean isAutoHeight = isAutoHeight(col, isTextWrapCell);
        // lineHeight is in pixels and sizes the diagonal-line template and the rich-text fallback
        // height.
        float lineHeight = 0.0f;
        if (rowspan > 1) {
            // An explicit cell height taller than the row replaces mergeHeight for this cell only.
            if(col.containsKey("merge") && col.containsKey("height")) {
                // 取最大高度
                int tempMergeHeight = col.getInteger("height");
                if(tempMergeHeight > rowHeight) {
                    mergeHeight = tempMergeHeight;
                }
            }
            // Wrap cells in a vertical merge are measured against mergeHeight; others take
            // mergeHeight converted to points.
            if(isTextWrapCell) {
                // 获取单元格的高度（单位为pt）
                cellHeight = computeStyledCellHeight(styleIndex, col, ci, mergeHeight, cellHeight, isAutoHeight, isTextWrapCell);
            } else {
                cellHeight = pixelsToPoints(mergeHeight);
            }
            lineHeight = mergeHeight;
        } else {
            // 单行的单元格，需要设置最小高度
            if (isTextWrapCell || isAutoHeight) {
                // 获取单元格的高度（单位为pt）
                cellHeight = computeStyledCellHeight(styleIndex, col, ci, rowHeight, cellHeight, isAutoHeight, isTextWrapCell);
                // Auto-height single rows are measured from the row height but record mergeHeight
                // as line height.
                lineHeight = mergeHeight;
            } else {
                // Plain single rows use exactly the row height.
                cellHeight = pixelsToPoints(rowHeight);
                lineHeight = rowHeight;
            }
        }
        // Cells that host a layer always use the plain row height, ignoring spans and content.
        if (layerVirtualHeight == -1) {
            cellHeight = pixelsToPoints(rowHeight);
        }
        // 创建PDF单元格并设置属性
        PdfPCell cell = new PdfPCell();
        // 设置合并列
        cell.setColspan(colspan);
        // 设置合并行
        cell.setRowspan(rowspan);
        // Borders are applied by cellStyle below; the default border is removed first.
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0);
        // Cells below the print height limit get their height as minimum, and as fixed height
        // unless auto-height; taller wrap cells are left free and flag the row for splitting.
        if (cellHeight < this.printConfig.getHeight()) {
            cell.setMinimumHeight(cellHeight);
            if (!isAutoHeight) {
                cell.setFixedHeight(cellHeight);
            }
        } else if(isTextWrapCell) {
                izHeightPaperMap.put("izHeightPaper", true);
        }
        // Stores the first entry of the returned border widths for this column.
        float[] borderWidth = cellStyle.applyToCell(cell);
        cellBorderWidthMap.put(ci, borderWidth[0]);
        Font fontStyle = cellStyle.createFont(cell, mergeHeight, fontCache);
        // A second font built from the same style; buildRichParagraph resizes subSuperFont to 8 pt
        // for sub- and superscripts.
        Font subSuperFont = cellStyle.createFont(cell, mergeHeight, fontCache);
        // In a repeated header row, cells not flagged fixedHead print a blank; their layer ids are
        // collected so the header layers are redrawn on each page.
        if (izFooterHeader && !col.containsKey("fixedHead")) {
            cell.setPhrase(new Phrase(" "));
            // 记录表头图片及图层防止绘制在其他层
            String virtual = col.getString("virtual");
            if(OkConvertUtils.isNotEmpty(virtual) && !fixedPrintHeadVirtual.contains(virtual)) {
                fixedPrintHeadVirtual.add(virtual);
            }
            return cell;
        }
        // Same for tail rows: cells not flagged fixedTail stay blank.
        if (izFooterFixed && !col.containsKey("fixedTail")) {
            cell.setPhrase(new Phrase(" "));
            return cell;
        }
        // Stays empty for image, code and line cells; only the text branch fills it.
        Paragraph virtualParagraph = new Paragraph();
        if ("img".equals(display)) {
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                // Without imgSize the image uses mode "4", centered both ways by addImageToCanvas.
                String imgSize = "4";
                if (col.containsKey("imgSize")) {
                    imgSize = col.getString("imgSize");
                }
                // The image is drawn on the page canvas, not put inside the cell, which stays
                // empty.
                addImageCell(cell, text, cellWidth, cellHeight, imgSize, pdfWriter, ci, isFirstRow);
            }
        } else if ("qrcode".equals(display)) {
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                // QR and barcode images, unlike img cells, are embedded in the cell itself.
                addQrcodeCell(cell, col, cellWidth, cellHeight);
            }
        } else if ("barcode".equals(display)) {
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                addBarcodeCell(cell, col, cellWidth, cellHeight);
            }
        } else if (col.containsKey("lineStart")) {
            // 单元格双斜线
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                Object lineStart = col.get("lineStart");
                // Diagonal cells draw their labels into a template image sized by lineHeight, not
                // by the point height.
                addLineTextCell(cell, text, lineStart, cellWidth, lineHeight, cellStyle, fontStyle, pdfWriter);
            }
        } else if ("richText".equals(cellStyle.getFormat()) || "richText".equals(display)) {
            // 富文本使用图片渲染
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                if(cellHeight == 0.0f) {
                    // Without a computed height, lineHeight*3/4 is used, the pixel-to-point factor
                    // at 96 dpi, regardless of ratio.
                    cellHeight = lineHeight * 3 / 4;
                }
                // 富文本转图片
                String richText = UriUtils.decode(text, "UTF-8");
                // The HTML is rendered at the width of column ci alone, truncated to whole points,
                // and at the truncated cell height.
                BigDecimal bigDecimal = BigDecimal.valueOf(columnsWidth.get(ci));
                byte[] bytes = HtmlImageConverter.htmlToImage(richText, "", bigDecimal.intValue(), (int)cellHeight);
                setCellImage(cell, cellWidth, cellHeight, bytes);
            }
        } else if ("base64Img".equals(display)) {
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                // Data-URL prefixes for PNG and JPEG are stripped before base64 decoding.
                byte[] imageByte = OkConvertUtils.decodeBase64(text.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""));
                String imgSize = "4";
                if (col.containsKey("imgSize")) {
                    imgSize = col.getString("imgSize");
                }
                // Like img cells, the decoded picture is drawn on the canvas, not inside the cell.
                addImageToCanvas(cellWidth, cellHeight, imgSize, imageByte, ci, pdfWriter, isFirstRow);
            }
        } else {
            if (text == null) {
                text = "";
            }
            // Formatting (currency, number, percent, date) runs first, then rich-text parsing on
            // the formatted text.
            String dataText = formatCellText(col, cellStyle.getFormat(), text);
            Map map = RichTextParser.parse(dataText);
            if (null != map) {
                dataText = (String) map.get("text");
            }
            Paragraph paragraph = new Paragraph();
            if (!isTextWrapCell) {
                // Non-wrapping text is cut so each line fits the cell width.
                cell.setNoWrap(true);
                // 有边框情况下，减去边框的宽度， PDF边框分别向左右 各占 2 px
                if (cellStyle.hasBorder()) {
                    cellWidth -= (CELL_PADDING * 1);
                }
                String tempText = "";
                float totalWidth = 0.0f;
                Font font = null;
                if (fontCache.containsKey(cellStyle.getFontFamily())) {
                    font = fontCache.get(cellStyle.getFontFamily());
                } else {
                    // 获取失败则使用Identity-H编码的中文字体，避免中文乱码问题
                    font = fontCache.get(PdfFontEnum.SONG_TI.getValue());
                }
                // 计算单元格文字的最大宽度 = 单元格 - 前后两个空格的宽度
                float widthPoint = font.getBaseFont().getWidthPoint(" ", cellStyle.getFontSize());
                // Usable width also loses two space widths at the style's font size.
                cellWidth -= widthPoint * 2;
                // 当字符长度超过单元格长度，删除单元格后面的字符
                boolean splicedChar = true;
                String endText = "";
                // Characters are copied until the run exceeds the width; without line breaks the
                // loop stops at the first overflow and keeps the overflowing character, e.g. 6 pt
                // characters in a 20 pt cell keep 4.
                for (int i = 0; i < dataText.length(); i++) {
                    // 添加文字
                    if (splicedChar) {
                        tempText = tempText + dataText.charAt(i);
                        // 填充的文本
                        endText = endText + dataText.charAt(i);
                    }
                    // 如果其后续字符出现了\n，则重新计数
                    if (!splicedChar && (dataText.charAt(i) == '\n')) {
                        // A line break ends the skipping that follows an overflow, and copying
                        // resumes after it.
                        tempText = tempText + dataText.charAt(i);
                        endText = endText + dataText.charAt(i);
                        // 重置起始值
                        splicedChar = true;
                    }
                    totalWidth = font.getBaseFont().getWidthPoint(tempText, cellStyle.getFontSize());
                    // 文字超过了列的宽度
                    if (totalWidth > cellWidth) {
                        // With line breaks in the text, an overflowing run holding no line break
                        // makes later characters be skipped until the next one; the run is
                        // restarted either way.
                        if (dataText.contains("\n")) {
                            if (!tempText.contains("\n")) {
                                // 文字超过宽度，后续字符去除，依然计算换行字符总高度
                                splicedChar = false;
                            }
                            tempText = "";
                            continue;
                        }
                        break;
                    }
                }
                if (isAutoHeight) {
                    // Auto-height cells get 5 pt bottom padding.
                    cell.setPaddingBottom(5);
                }
                if (null != map) {
                    List result = (List) map.get("result");
                    // Sub- and superscript fragments are kept only if they belong to the cut text.
                    paragraph = buildRichParagraph(fontStyle, subSuperFont, result, endText);
                } else {
                    paragraph.setFont(fontStyle);
                    paragraph.add(endText);
                }
            } else {
                // 自动换行
                cell.setNoWrap(false);
                if (null != map) {
                    List result = (List) map.get("result");
                    paragraph = buildRichParagraph(fontStyle, subSuperFont, result, dataText);
                } else {
                    paragraph.setFont(fontStyle);
                    paragraph.add(dataText);
                }
                if (OkConvertUtils.isEmpty(cellStyle.getValign()) || !"bottom".equals(cellStyle.getValign())) {
                    // A leading of 1 pt plus 1 times the font size is set unless the text sits at
                    // the bottom.
                    cell.setLeading(1, 1);
                }
                if(pixelsToPoints(rowHeight) != cellHeight) {
                    // Wrap cells whose height differs from the row height get 5 pt bottom padding.
                    cell.setPaddingBottom(5);
                }
            }
            cell.setPhrase(new Phrase(paragraph));
            virtualParagraph = paragraph;
        }
        String virtual = col.getString("virtual");
        // 处理虚拟字段
        text = OkConvertUtils.getString(text, "");
        text = text.trim();
        // A layer cell without text becomes a marker such as "jimu_virtual_3_2" for row 3, column
        // 2; addRowToTable replaces it and schedules the layer.
        if (OkConvertUtils.isNotEmpty(virtual) && OkConvertUtils.isEmpty(text)) {
            cell.setPhrase(new Phrase(VIRTUAL_PREFIX + ri + "_" + ci));
            virtualMap.put(ri + "_" + ci, virtual);
        } else {
            // 将虚拟字段放置在文本前面
            if(OkConvertUtils.isNotEmpty(virtual) && OkConvertUtils.isNotEmpty(text) && colspan > 1) {
                // In a multi-column layer cell with text, the first paragraph element becomes
                // marker plus text, e.g. "jimu_virtual_3_2_Total", so addRowToTable can restore
                // "Total" while scheduling the layer.
                virtualParagraph.set(0, new Paragraph(VIRTUAL_PREFIX + ri + "_" + ci + "_" + text));
                cell.setPhrase(new Phrase(virtualParagraph));
                virtualMap.put(ri + "_" + ci, virtual);
            }
        }

        // Zero page margins also remove cell padding on that axis.
        if (printConfig.getMarginX() == 0) {
            cell.setPaddingLeft(0);
            cell.setPaddingRight(0);
        }
        if (printConfig.getMarginY() == 0) {
            cell.setPaddingTop(0);
            cell.setPaddingBottom(0);
        }
        return cell;
    }

    /**
     * 标记上标和下标
     *
     * @param fontStyle    正常字体样式
     * @param subSuperFont 标记字体样式
     * @param maps         上标和下标list
     * @param endText      转换后的文本
     * @return Paragraph
     */
    private Paragraph buildRichParagraph(Font fontStyle, Font subSuperFont, List<Map<String, Object>> maps, String endText) {
        // subSuperFont is changed in place to 8 pt.
        subSuperFont.setSize(8);
        Paragraph paragraph = new Paragraph();
        String text = "";
        // 计算下标和上标位置及内容
        for (Map<String, Object> map : maps) {
            String type = String.valueOf(map.get("type"));
            String value = String.valueOf(map.get("value"));
            // text collects the fragments so far; a fragment is kept only while that prefix
            // appears in endText, so fragments lost to truncation are dropped, e.g. "H", "2", "O"
            // with endText "H2" keep "H" and "2".
            text += value;
            if (!endText.contains(text)) {
                continue;
            }
            Chunk chunk = new Chunk(value);
            // Text rise is in points: -2 lowers subscripts and 4 raises superscripts.
            if ("subscript".equals(type)) {
                // 下标
                chunk.setTextRise(-2);
                chunk.setFont(subSuperFont);
            } else if ("superscript".equals(type)) {
                // 上标
                chunk.setTextRise(4);
                chunk.setFont(subSuperFont);
            } else {
                chunk.setFont(fontStyle);
            }
            paragraph.add(chunk);
        }
        return paragraph;
    }

    /**
     * 获取格式化后的cell高度
     *
     * @param styleIndex   styleIndex
     * @param col          col
     * @param ci           列索引
     * @param rowHeight    单元格高度
     * @param cellHeight   单元格高度
     * @param isAutoheight isAutoheight
     * @return float
     */
    private float computeStyledCellHeight(Integer styleIndex, JSONObject col, int ci, Integer rowHeight, float cellHeight, boolean isAutoheight, boolean isTextWrapCell) {
        // Font size defaults to 10 when the style has none; no style at all means the row height.
        int fontSize = 10;
        if (null == styleIndex) {
            return pixelsToPoints(rowHeight);
        }

        JSONObject json = styles.getJSONObject(styleIndex);
        if (json.containsKey("font")) {
            JSONObject font = json.getJSONObject("font");
            if (font.containsKey("size")) {
                fontSize = font.getInteger("size");
            }
        }
        float cellHeightPtValue = computeTextCellHeight(col, fontSize, ci, rowHeight, isAutoheight, isTextWrapCell);

        // 自适应高度值不能小于默认单元格高度
        if(cellHeightPtValue > pixelsToPoints(rowHeight) && isAutoheight) {
            // The measured height is used only when it exceeds the row height for an auto-height
            // cell; the incoming cellHeight is always overwritten.
            cellHeight = cellHeightPtValue;
        } else {
            cellHeight = pixelsToPoints(rowHeight);
        }
        return cellHeight;
    }

    /**
     * 记录合并单元格
     *
     * @param ri  行索引
     * @param ci  列索引
     * @param col 单元格
     */
    private void recordMergeCell(int ri, int ci, JSONObject col) {
        // Keys look like "row4col2"; a later call for the same cell replaces the entry.
        mergeCellMap.put("row" + ri + "col" + ci, col);
    }

    /**
     * 获取合并单元格的数据
     *
     * @param sri /
     * @param sci /
     * @param ri  /
     * @return JSONObject
     */
    private JSONObject buildMergedCol(int sri, int sci, int ri, Range mergeRange) {
        // Reads the anchor saved by recordMergeCell when it was built on an earlier page.
        JSONObject col = mergeCellMap.get("row" + sri + "col" + sci);
        // Number of merged rows already laid out before this row.
        int offset = ri - sri;
        // 该行已处理过了
        mergeCellMap.put("row" + ri + "col" + sci, col);
        // 使用merge合并的属性数填补当前行数
        JSONObject newCol = JSONObject.parseObject(col.toJSONString());
        // The copy, made by JSON round trip, gets a smaller rowspan while the stored anchor keeps
        // its own; e.g. an anchor at row 2 with merge [4,1] and a page starting at row 5 gives
        // [1,1], covering rows 5 and 6.
        JSONArray merge = newCol.getJSONArray("merge");
        merge.set(0, merge.getInteger(0) - offset);
        newCol.put("merge", merge);
        return newCol;
    }

    /**
     * 图层中信息
     *
     * @param col      行
     * @param ri       行索引
     * @param ci       列索引
     * @param pageNo   页码
     * @param hasBorder /
     */
    private void updateLayerState(JSONObject col, int ri, int ci, int pageNo, boolean hasBorder) {
        if (col.containsKey("virtual")) {
            String id = col.getString("virtual");
            boolean resetFlag = false;
            // An id missing from layerMap gets a new Layer that is positioned and stored.
            Layer layer = this.layerMap.get(id);
            if (layer == null) {
                resetFlag = true;
                layer = new Layer();
            } else {
                // For a known layer, matches(ri, ci, id) decides whether its position is updated.
                resetFlag = layer.matches(ri, ci, id);
            }

            if (resetFlag) {
                Float cellLeftInTable = columnLeftMap.get(ci);
                if (cellLeftInTable == null) {
                    cellLeftInTable = 0.0f;
                }
                float borderWidth = 0.0f;
                // top is lastTop in pixels at this row; left is the column offset in points from
                // columnLeftMap, 0 when unknown.
                int top = lastTop;
                layer.setPosition(cellLeftInTable + borderWidth, top, ri, ci, pageNo);
                layer.setLeftBorder(hasBorder);
                layer.setVirtual(id);
                layerMap.put(id, layer);
            }
        }
    }

    /**
     * 单元格插入图片
     *
     * @param cell       单元格
     * @param text       单元格文本
     * @param cellWidth  单元格宽度
     * @param cellHeight 单元格高度
     * @param imgSize    图片大小
     * @param pdfWriter  写入文档的PdfWriter实例
     * @param ci         列索引
     */
    private void addImageCell(PdfPCell cell, String text, float cellWidth, float cellHeight, String imgSize, PdfWriter pdfWriter, int ci, boolean isFirstRow) {
        // Missing or empty image data leaves the cell without a picture.
        byte[] codeToFile = loadImageBytes(text);
        if (OkConvertUtils.isEmpty(codeToFile)) {
            return;
        }
        addImageToCanvas(cellWidth, cellHeight, imgSize, codeToFile, ci, pdfWriter, isFirstRow);
    }

    /**
     * Computes image size and absolute page position from the cell, then draws on the direct
     * content now or queues the image for drawPendingImages.
     */
    private void addImageToCanvas(float cellWidth, float cellHeight, String imgSize, byte[] codeToFile, int ci, PdfWriter pdfWriter, boolean isFirstRow) {
        // A two-element result gives the width and height for the imgSize mode; any other length
        // keeps the cell size.
        float[] imageSize = JmReportUtil.calcImageSize(imgSize, cellWidth, cellHeight, codeToFile);
        float imageWidth = cellWidth;
        float imageHeight = cellHeight;
        if (imageSize.length == 2) {
            imageWidth = imageSize[0];
            imageHeight = imageSize[1];
        }
        // 将字节数组转换为图片
        Image image = null;
        try {
            // An unreadable image aborts rendering with an unchecked exception.
            image = Image.getInstance(codeToFile);
        } catch (IOException e) {
            // 图片加载失败
            throw new RuntimeException(e);
        }
        image.scaleAbsoluteWidth(imageWidth);
        // 图片按照单元格的高度比例缩放
        image.scaleAbsoluteHeight(imageHeight);
        // PDF y grows upward, so the bottom edge is page height minus the top offset in points
        // minus the top margin minus the cell height; e.g. 842 − 75 − 20 − 30 = 717.
        float bottom = pageSize.getHeight() - pixelsToPoints(imageTop) - (float) printConfig.getMarginY() - cellHeight;
        // Left edge is the page margin plus the column's offset inside the table.
        float left = printConfig.getMarginX() + columnLeftMap.get(ci);
        // imgSize为3或4时水平居中，为2或4时垂直居中
        if("2".equals(imgSize) || "3".equals(imgSize) || "4".equals(imgSize)) {
            if("4".equals(imgSize) || "3".equals(imgSize)) {
                // E.g. a 40 pt wide image in a 100 pt cell is shifted 30 pt right.
                left += imageWidth < cellWidth ? (cellWidth - imageWidth)/2 : 0;
            }
            if("4".equals(imgSize) || "2".equals(imgSize)) {
                // Vertical centering raises the bottom by half of the spare height.
                bottom += imageHeight < cellHeight ? (cellHeight - imageHeight)/2 : 0;
            }
        }
        image.setAbsolutePosition(left + 1, bottom);
        // Only the first row of a new page, before imageTop has grown, is deferred.
        if (isFirstRow && imageTop == 0) {
            // 本行暂时绘制不了，下一行时再绘制（因为最底端的高度，需要等待下行的单元格算完才能知道）
            Map map = new HashMap<>();
            map.put("image", image);
            map.put("left", left);
            map.put("cellHeight", cellHeight);
            lastImages.add(map);
            return;
        }
        PdfContentByte contentByte = pdfWriter.getDirectContent();
        contentByte.addImage(image);
    }

    /**
     * 单元格设置图片
     * @param cell
     * @param cellWidth
     * @param cellHeight
     * @param codeToFile
     */
    private void setCellImage(PdfPCell cell, float cellWidth, float cellHeight, byte[] codeToFile) {
        Image image = null;
        if(codeToFile == null) {
            return;
        }
        try {
            image = Image.getInstance(codeToFile);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image is stretched to the full cell size and the cell height is fixed to it.
        image.scaleAbsoluteWidth(cellWidth);
        image.scaleAbsoluteHeight(cellHeight);
        cell.setPadding(2);
        cell.setImage(image);
        cell.setFixedHeight(cellHeight);
    }

    /**
     * 添加条形码单元格
     * @param cell
     * @param col
     * @param cellWidth
     * @param cellHeight
     */
    private void addBarcodeCell(PdfPCell cell, JSONObject col, float cellWidth, float cellHeight) {
        String text = col.getString("text");
        // The config number selects an entry of displayConfig; when it is missing or empty an
        // empty JSON object is passed to the generator.
        Integer config = col.getInteger("config");
        JSONObject barCodeJson = new JSONObject();
        if (config != null) {
            Object configValue = displayConfig.get(config);
            if (OkConvertUtils.isNotEmpty(configValue)) {
                barCodeJson = JSONObject.parseObject(configValue.toString());
            }
        }

        // The barcode is generated at the cell height truncated to an int; a null result leaves
        // the cell empty.
        byte[] codeToFile = BarcodeImageUtil.createBarcodeImage(text, barCodeJson, (int)cellHeight);
        if(codeToFile == null) {
            return;
        }
        Image image = null;
        try {
            image = Image.getInstance(codeToFile);
        } catch (BadElementException | IOException e) {
            e.printStackTrace();
        }
        // Stretched to fill the cell in both directions.
        image.scaleAbsoluteWidth(cellWidth);
        image.scaleAbsoluteHeight(cellHeight);
        cell.setPadding(0);
        cell.setImage(image);
        // 垂直居中对齐
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        // 居中对齐（水平居中）
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setFixedHeight(cellHeight);
    }

    /**
     * 添加二维码单元格
     * @param cell
     * @param col
     * @param cellWidth
     * @param cellHeight
     */
    private void addQrcodeCell(PdfPCell cell, JSONObject col, float cellWidth, float cellHeight) {
        int width = 0;
        int height = 0;
        float widthPt = 0.0f;
        // 二维码
        String text = col.getString("text");
        Integer config = col.getInteger("config");
        if (config != null) {
            Object configValue = displayConfig.get(config);
            if (OkConvertUtils.isNotEmpty(configValue)) {
                JSONObject jsonObject = JSONObject.parseObject(configValue.toString());
                // 设计时宽高
                width = jsonObject.getInteger("width");
                height = jsonObject.getInteger("height");
                // 宽高不等时取较小值
                if (width > height) {
                    width = height;
                }
                // 将像素转换为pt值
                widthPt = pixelsToPoints(width);
            }
        } else {
            // 取单元格宽高的最小值作为二维码的宽高
            widthPt = Math.min(cellWidth, cellHeight);
        }
        // The code image is generated at widthPt truncated, then scaled to widthPt wide and the
        // full cell height tall.
        byte[] codeToFile = BarcodeImageUtil.createCodeImage(text, "qrcode", (int)widthPt, (int)widthPt);
        // 将字节数组转换为图片
        Image image = null;
        try {
            image = Image.getInstance(codeToFile);
            // 图片按照宽高进行缩放
            image.scaleAbsoluteWidth(widthPt);
            image.scaleAbsoluteHeight(cellHeight);
            // Padding is half of CELL_PADDING, 2 pt.
            cell.setPadding((float) CELL_PADDING / 2);
            cell.setImage(image);
            cell.setFixedHeight(cellHeight);
        } catch (BadElementException | IOException e) {
            // Failures are only printed; the cell then stays empty.
            e.printStackTrace();
        }
    }

    /**
     * 添加单元格双斜线
     *
     * @param cell            单元格
     * @param text            单元格文本
     * @param lineStart       lineStart
     * @param width           单元格宽度
     * @param height          单元格高度
     * @param cellStyle       单元格样式
     * @param font            字体
     * @param pdfWriter       写入文档的PdfWriter实例
     */
    private void addLineTextCell(PdfPCell cell, String text, Object lineStart, float width, float height, PdfCellStyle cellStyle, Font font, PdfWriter pdfWriter) {
        String lineStartText = lineStart.toString();
        // Labels are separated by "|"; only two or three labels draw anything.
        String [] split = text.split("\\|");
        // Labels are drawn 2 sizes larger than the style's font.
        int fontSize = cellStyle.getFontSize() + 2;
        // 将宽度转为像素
        width = width * dpi / 72;
        // Width was converted back to pixels just above, so the template, its lines and the scaled
        // image use the same pixel units as height.
        PdfContentByte canvas = pdfWriter.getDirectContent();
        PdfTemplate template = canvas.createTemplate(width, height);

        template.setFontAndSize(font.getBaseFont(), fontSize);
        // "lefttop" draws lines from the top-left corner; any other value draws them from the
        // bottom-left.
        if ("lefttop".equals(lineStartText)) {
            drawCellLines(split, width, height, cellStyle, template);
        } else {
            drawCellLinesOnTemplate(split, width, height, cellStyle, template);
        }
        Image rect = null;
        try {
            rect = Image.getInstance(template);
        } catch (BadElementException e) {
            e.printStackTrace();
        }
        rect.scaleAbsoluteWidth(width);
        rect.scaleAbsoluteHeight(height);
        rect.setBorder(Image.NO_BORDER);
        // The template becomes an image inside the cell, left aligned with 2 pt padding.
        cell.setImage(rect);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPadding(2);
    }

    /**
     * 字符超出左上角，左上角开始区域计算【x，y】坐标值
     * @param text     单元格文本
     * @param width    canvas宽度
     * @param heigth   canvas高度
     * @param cellStyle style
     * @param canvas    PdfContentByte实例
     */
    private void drawCellLines(String [] text, float width, float heigth, PdfCellStyle cellStyle, PdfContentByte canvas) {
        // Template origin is its bottom-left corner; positions are fractions of width and height,
        // with right-hand labels moved 2 units left per character.
        String color = cellStyle.getColor();
        int[] colors = parseRgbColor(color);
        // Falls back to black when the color cannot be parsed.
        Color fontLineColor = new Color(0, 0, 0);
        if (null != colors && colors.length > 2) {
            fontLineColor = new Color(colors[0], colors[1], colors[2]);
        }
        // 设置线颜色
        canvas.setColorStroke(fontLineColor);
        // 设置字体颜色
        canvas.setColorFill(fontLineColor);
        if(text.length == 2) {
            canvas.beginText();
            // E.g. width 100, height 40 and label "ab" put it at x 76, y 28.
            canvas.setTextMatrix((float) (width * 0.8 - text[1].length() * 2), (float) (heigth * 0.7));
            canvas.showText(text[1]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.1), (float) (heigth * 0.1));
            canvas.showText(text[0]);
            canvas.endText();

            canvas.setLineWidth(1f);
            // One diagonal from the top-left to the bottom-right corner splits the cell in two.
            canvas.moveTo(0, heigth);
            canvas.lineTo(width, 0);
            canvas.stroke();

        }
        if(text.length == 3) {
            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.8 - text[2].length() * 2), (float) (heigth * 0.7));
            canvas.showText(text[2]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.1), (float) (heigth * 0.1));
            canvas.showText(text[0]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.7 - text[1].length() * 2), (float) (heigth * 0.1));
            canvas.showText(text[1]);
            canvas.endText();

            // Two lines from the top-left corner, to the right edge at 30% height and to the
            // bottom at 70% width, make three areas.
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, heigth);
            canvas.lineTo(width, (float) (heigth * 0.3));
            canvas.stroke();

            canvas.moveTo(0, heigth);
            canvas.lineTo((float)(width * 0.7), 0);
            canvas.stroke();

        }
    }

    /**
     * 字符开始于左上角之后，左上角开始区域计算【x，y】坐标值
     * @param text
     * @param width
     * @param heigth
     * @param cellStyle
     * @param canvas
     */
    private void drawCellLinesOnTemplate(String [] text, float width, float heigth, PdfCellStyle cellStyle, PdfTemplate canvas) {
        // Mirror of drawCellLines, with the lines starting at the bottom-left corner.
        String color = cellStyle.getColor();
        int[] colors = parseRgbColor(color);
        Color fontLineColor = new Color(0, 0, 0);
        if (null != colors && colors.length > 2) {
            fontLineColor = new Color(colors[0], colors[1], colors[2]);
        }
        // 设置线颜色
        canvas.setColorStroke(fontLineColor);
        // 设置字体颜色
        canvas.setColorFill(fontLineColor);
        if(text.length == 2) {
            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.1), (float) (heigth * 0.7));
            canvas.showText(text[0]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.8 - text[1].length() * 2), (float) (heigth * 0.3));
            canvas.showText(text[1]);
            canvas.endText();

            canvas.setLineWidth(0.5f);
            // A single diagonal from the bottom-left to the top-right corner.
            canvas.moveTo(0, 0);
            canvas.lineTo(width, heigth);
            canvas.stroke();
        }
        if(text.length == 3) {
            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.8 - text[1].length() * 2), (float) (heigth * 0.8));
            canvas.showText(text[1]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.7 - text[2].length() * 2), (float) (heigth * 0.1));
            canvas.showText(text[2]);
            canvas.endText();

            canvas.beginText();
            canvas.setTextMatrix((float) (width * 0.1), (float) (heigth * 0.8));
            canvas.showText(text[0]);
            canvas.endText();

            // Lines to the top edge at 70% width and to the right edge at 70% height make three
            // areas.
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, 0);
            canvas.lineTo((float)(width * 0.7), heigth);
            canvas.stroke();

            canvas.moveTo(0, 0);
            canvas.lineTo(width, (float) (heigth * 0.7));
            canvas.stroke();

        }
    }

    /**
     * 解析字体颜色值
     * @param color #ffffff
     * @return int[]
     */
    private int[] parseRgbColor(String color) {
        // An empty array means no color; callers check for at least three entries.
        int[] rgb = new int[]{};
        String rgbColor = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split = rgbColor.split(",");
            // toRgbColor is expected to give "r,g,b"; e.g. "255,0,0" becomes {255, 0, 0}.
            rgb = new int[]{Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2])};
        }
        return rgb;
    }

    /**
     * 获取单元格样式
     * @param styleIndex 样式index
     * @return PdfCellStyle
     */
    private PdfCellStyle buildCellStyle(Integer styleIndex) {
        // A new style object is built on each call; a null index gives a style with no JSON.
        if (styleIndex == null) {
            return new PdfCellStyle(this.ratio, null);
        }
        JSONObject json = this.styles.getJSONObject(styleIndex);
        return new PdfCellStyle(this.ratio, json);
    }

    /**
     * 获取标准json格式
     * @param rowJson
     * @return
     */
    public JSONObject normalizeRowJson(JSONObject rowJson) {
        // Reorders keys by numeric index; the loops that break on passing a limit depend on this
        // order.
        return JmReportUtil.sortRowJsonByIndex(rowJson);
    }

    /**
     * 构建每列宽度
     */
    private float[] getColumnWidthArray() {
        // Usable width in points between the left and right margins.
        float contentWidth = pageSize.getWidth() - 2 * printConfig.getMarginX();
        // 每一列的像素大小
        int size = columnsWidth.size();
        List ls = new ArrayList<>();
        // 记录表格内容部分累计宽度
        float tableWidth = 0f;
        // 计算每列宽度
        for (int i = 0; i < size; i++) {
            // Each column's left offset is recorded before it is added, including the first one
            // that does not fit.
            columnLeftMap.put(i, tableWidth);
            // 获取列的宽度
            float columnWidth = columnsWidth.get(i);
            // 当前累计宽度加该列
            tableWidth += columnWidth;
            // E.g. content width 555 and eight 75 pt columns: seven make 525, the eighth would
            // reach 600, so maxColumnIndex becomes 6 and only seven widths are returned.
            if (tableWidth > contentWidth) {
                // 表格总宽度大于每页内容宽度
                // 会导致右侧的列被切割而无法继续添加列
                tableWidth -= columnWidth;    // 跳过导致超宽的列（移除当前列）
                // 记录最后一列的索引
                maxColumnIndex = i - 1;
                // 退出循环
                break;
            }
            ls.add(columnWidth);
        }
        // The field gets the fitted width; the local of the same name shadows it inside this
        // method.
        this.tableWidth = tableWidth;
        float[] array = new float[ls.size()];
        for (int i = 0; i < ls.size(); i++) {
            array[i] = (float) ls.get(i);
        }
        return array;
    }

    /**
     * Builds print settings from "printConfig" or from defaults, then derives page size and
     * paperHeight from them.
     */
    private void initPrintConfig(JSONObject json) {
        // printConfig
        JSONObject config = json.getJSONObject("printConfig");
        if (config != null) {
            this.printConfig = new OpenPdfPrintConfig(config);
        } else {
            this.printConfig = new OpenPdfPrintConfig();
        }
        // E.g. A4 is 842 pt high; with marginY 20 and ratio 0.75, paperHeight is round(802 / 0.75)
        // = 1069 px.
        this.pageSize = this.printConfig.getPdfPageSize();
        // 计算每张纸的高度（像素）
        this.paperHeight = Math.round((pageSize.getHeight() - 2f * printConfig.getMarginY()) / ratio);
    }

    /**
     * 记录合并的单元格
     *
     * @param mergeArray 合并单元格
     * @param ri         行号
     * @param ci         列号
     * @return int[]
     */
    private int[] registerMergeRange(JSONArray mergeArray, int ri, int ci) {
        // End indices are inclusive: merge [2,1] at row 4, column 3 covers rows 4 to 6 and columns
        // 3 to 4; they are returned so the scan can widen allRange.
        int eri = ri + mergeArray.getInteger(0);
        int eci = ci + mergeArray.getInteger(1);
        Range range = new Range(ri, eri, ci, eci);
        mergesIndex.add(range);
        return new int[]{eri, eci};
    }

    /**
     * 判断单元格是否在记录的合行合列范围内
     *
     * @param ri /
     * @param ci /
     * @return /
     */
    private boolean isInsideMerge(int ri, int ci) {
        // True only for a cell covered by a merge but not its anchor; the first range in list
        // order that either starts at or contains the cell decides.
        boolean disposable = false;
        for (int i = 0; i < mergesIndex.size(); i++) {
            Range range = mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            if (sri == ri && sci == ci) {
                disposable = false;
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
                disposable = true;
                break;
            }
        }
        return disposable;
    }

    /**
     * 获取单元格所在合并单元格的范围
     *
     * @param ri
     * @param ci
     * @return
     */
    private Range findMergeRange(int ri, int ci) {
        // Keeps the last range containing the cell but stops at a range anchored at the cell, so
        // ranges listed after that one are not checked.
        Range result = null;
        for (int i = 0; i < mergesIndex.size(); i++) {
            Range range = mergesIndex.get(i);
            int sci = range.getSci();
            int eci = range.getEci();
            int sri = range.getSri();
            int eri = range.getEri();
            // 单元格本身也是合并单元格
            if (sri == ri && sci == ci) {
                break;
            } else if (sri <= ri && eri >= ri && sci <= ci && eci >= ci) {
                result = range;
            }
        }
        return result;
    }

    /**
     * 预处理数据
     */
    private void preprocessRows() {
        // Order matters: scanning sets mergesIndex and allRange used by row cleanup, and widths
        // need the final column range.
        scanCellRange();
        removeEmptyRows();
        computeColumnWidths();
    }

    /**
     * 判断行内空值
     * @param row 静态JSON
     * @return boolean
     */
    private boolean isEmptyRow(JSONObject row) {
        // A row is empty when no cell has non-blank text, unless a blank cell carries
        // completeBlankStatus true.
        if (row == null) {
            return true;
        }
        if ("{}".equals(row.toJSONString())) {
            return true;
        }
        if (row.containsKey("cells")) {
            JSONObject cells = row.getJSONObject("cells");
            if (cells == null || "{}".equals(cells.toJSONString())) {
                return true;
            }
            boolean flag = true;
            boolean hasVirtual = false;
            boolean blankStatus = false;
            for (String k : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(k);
                // Once a layer cell has been seen, empty text in it and in later cells counts as
                // content.
                if (cell.containsKey("virtual")) {
                    hasVirtual = true;
                }
                // Cells without a text key are ignored.
                if (!cell.containsKey("text")) {
                    continue;
                }
                String cellText = cell.getString("text");
                if (hasVirtual && "".equals(cellText)) {
                    cellText = " ";
                }
                // blankStatus keeps the value last read, so a later blank cell without the key
                // inherits it.
                if (cell.containsKey(COMPLETE_BLANK_STATUS_KEY)) {
                    blankStatus = cell.getBoolean(COMPLETE_BLANK_STATUS_KEY);
                }
                if (cellText == null || "".equals(cellText)) {
                    if (blankStatus) {
                        flag = false;
                        break;
                    }
                    continue;
                }
                flag = false;
                break;
            }
            return flag;
        } else {
            return true;
        }
    }

    /**
     * 预处理
     */
    private void removeEmptyRows() {
        // Empty row indices are collected, but each non-empty row keeps only indices above itself,
        // which empties the set; so only empty rows after the last non-empty one are removed, e.g.
        // rows 0 data, 1 empty, 2 data, 3 and 4 empty removes 3 and 4.
        Set emptyArray = new HashSet<>();
        List base64MergeRowList = new ArrayList<>();
        // Walks every index up to allRange's last row, so gaps in the row keys are visited as
        // well.
        for (int k = 0; k <= this.allRange.getEri(); k++) {
            String index = String.valueOf(k);
            JSONObject row = this.rows.getJSONObject(index);
            // 新增基于base64的图片分页相关
            if ((row != null && !isEmptyRow(row)) || base64MergeRowList.contains(index)) {
                Set newEmptyArray = new HashSet<>();
                for (Integer x : (Set<Integer>) emptyArray) {
                    if (x > k) {
                        newEmptyArray.add(x);
                    }
                }
                emptyArray = newEmptyArray;
            } else {
                emptyArray.add(k);
            }
            if (row == null) {
                // Missing indices get an empty row so each index up to eri exists afterwards.
                this.rows.put(index, new JSONObject());
            }
            // normalizeRow adds rows spanned by image-type merges to base64MergeRowList, so later
            // rows under such merges count as non-empty.
            normalizeRow(this.rows.getJSONObject(index), k, base64MergeRowList);
            // Fixed header and tail maps are pointed at the normalized row objects.
            if(this.fixedPrintHeadMap.containsKey(index)) {
                this.fixedPrintHeadMap.put(index, this.rows.getJSONObject(index));
            }
            if(this.fixedPrintTailMap.containsKey(index)) {
                this.fixedPrintTailMap.put(index, this.rows.getJSONObject(index));
            }
        }

        for (Integer k : (Set<Integer>) emptyArray) {
            this.rows.remove(String.valueOf(k));
        }

        // 补充虚拟单元格
        fillVirtualCells();
        // Sorted again because removals and fillVirtualCells changed the key set.
        this.rows = normalizeRowJson(this.rows);
    }

    /**
     * 填充虚拟单元格（由于存在删除空行列及item解析，一些单元格可能右键设置空白行及解析为空）
     */
    private void fillVirtualCells() {
        // Keys are "row_col" from normalizeRow, naming the cell just below a layer's row span;
        // that cell and its row are created when missing and get " " as text, e.g. a layer at row
        // 3 with rowspan 2 yields "5_1" for column 1.
        for (String cellKey : virtualCellMap.keySet()) {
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
     * 预处理
     *
     * @param row             静态行标准格式
     * @param rowIndex        行索引
     * @param base64MergeRowList base64合并行列表
     */
    private void normalizeRow(JSONObject row, int rowIndex, List<String> base64MergeRowList) {
        // 单元格填充
        if (!row.containsKey("cells")) {
            // Guarantees a cells object before columns are padded.
            row.put("cells", new JSONObject());
        }
        int min = this.allRange.getSci();
        // Every column from allRange's first to last gets a cell; missing ones get empty text.
        for (int k = min; k <= this.allRange.getEci(); k++) {
            String index = String.valueOf(k);
            JSONObject col = row.getJSONObject("cells").getJSONObject(index);
            if (col == null) {
                JSONObject emptyCell = new JSONObject();
                emptyCell.put("text", "");
                row.getJSONObject("cells").put(index, emptyCell);
            } else {
                // 没有text属性的进行占位
                if (col.get("text") == null && col.containsKey("merge")) {
                    // A merged cell without text gets a space so its borders are drawn.
                    col.put("text", " ");
                }
                if (col.containsKey("virtual")) {
                    String layerId = col.getString("virtual");
                    // 判断虚拟单元格在是否在合并范围内
                    Layer layer = this.layerMap.get(layerId);
                    if(null != layer) {
                        int rowspan = layer.getRowspan();
                        // Records the cell just after the layer's rowspan for fillVirtualCells.
                        int nextRowIndex = rowIndex + rowspan;
                        // 记录图层合并范围之后的下一行单元格
                        this.virtualCellMap.put(nextRowIndex + "_" + index, 1);
                        if (col.containsKey("fixedTail") && null != col.get("fixedTail")) {
                            // Layers in tail cells are redrawn on every page by setFooterImage.
                            this.fixedPrintFooterVirtual.add(layerId);
                        }
                    }
                }
                // 图片、条码、富文本类型的合并单元格，标记其所占的行，用于判断是否需要在此行切分
                if (col.containsKey("merge") && (col.containsKey("display") || col.containsKey("rendered"))) {
                    // display is used, with rendered as fallback; it matches when it appears
                    // anywhere inside the comma-joined list string.
                    String display = OkConvertUtils.getString(col.get("display"), OkConvertUtils.getString(col.get("rendered"), ""));
                    if (OkConvertUtils.isNotEmpty(display) && "base64Img,img,qrcode,barcode,richText".contains(display)) {
                        Object merge = col.get("merge");
                        if(null != merge) {
                            JSONArray mergeArray = col.getJSONArray("merge");
                            Integer rowspan = mergeArray.getInteger(0);
                            int nextRowIndex = rowIndex + rowspan;
                            // Marks rows rowIndex to rowIndex+rowspan−1, e.g. merge [2,0] at row 4
                            // marks "4" and "5", keeping them from being treated as empty.
                            for (int i = rowIndex; i < nextRowIndex; i++) {
                                if (!base64MergeRowList.contains(String.valueOf(i))) {
                                    base64MergeRowList.add(String.valueOf(i));
                                }
                            }
                        }
                    }
                }
            }
        }
        // 防止出现单元格向右偏移行为，补充左侧空单元格存入text空值
        if (row.containsKey("cells") && !clearEmpty) {
            Set colIndexSet = row.getJSONObject("cells").keySet();
            // Starts at 99 and takes the smallest key; every index below it gets an empty cell, so
            // a row starting at column 3 gains cells 0, 1 and 2.
            int index = 99;
            for (String key : (Set<String>) colIndexSet) {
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
        // Re-sorted because padding adds keys out of order.
        row.put("cells", normalizeRowJson(row.getJSONObject("cells")));
    }

    /**
     * 判断哪些行和列有单元格。然后可以扫描出有效的(prol, proc)作为原始数据集。
     * 记录合并单元格的位置信息
     */
    private void scanCellRange() {
        Set set = rows.keySet();
        this.mergesIndex = new ArrayList<>();
        // This local shadows the field, so blank cells are removed during the scan whatever the
        // field holds.
        boolean clearEmpty = true;
        // Start values 999 and 0 act as empty bounds; a report with no kept cell ends with
        // Range(999, 0, 999, 0).
        int sri = 999;
        int eri = 0;
        int sci = 999;
        int eci = 0;
        // 遍历所有行
        for (String rIndex : (Set<String>) set) {
            JSONObject object = this.rows.getJSONObject(rIndex);
            if (object == null || !object.containsKey("cells")) {
                continue;
            }
            // The sorted cells replace the row's original cells object.
            JSONObject cells = normalizeRowJson(object.getJSONObject("cells"));
            object.put("cells", cells);
            if (cells == null) {
                continue;
            }
            // 获取所有单元格
            Set colIndexSet = cells.keySet();
            // 本行需要删除的索引值
            Set deleteColIndex = new HashSet<>();
            boolean izFixedHeader = false;
            boolean izFixedFail = false;
            // 遍历所有单元格
            for (String cIndex : (Set<String>) colIndexSet) {
                JSONObject cell = cells.getJSONObject(cIndex);
                // Cell text is filled in before any of the checks below.
                ReportCellFiller.fillCellText(cell);
                String cellText;
                // 所有单元格循环结束，那些被中间隔开的单元格，要删除
                boolean exist = true;
                int endMergeColIndex = 0;
                int endMergeRowIndex = 0;
                int ci = Integer.parseInt(cIndex);
                int ri = Integer.parseInt(rIndex);

                if (cell != null) {
                    // 表头、尾数据行是否存在
                    if(cell.containsKey("fixedHead") && null != cell.get("fixedHead") && !cell.containsKey("fixedTail")) {
                        // A cell flagged fixedHead but not fixedTail marks its row as a repeated
                        // header, and the reverse marks a tail row; a cell with both flags marks
                        // neither.
                        izFixedHeader = true;
                    }
                    if(cell.containsKey("fixedTail") && null != cell.get("fixedTail") && !cell.containsKey("fixedHead")) {
                        izFixedFail = true;
                    }
                    // 对于无填写内容但设置过底纹的单元格处理
                    if (cell.size() == 1 && cell.containsKey("style")) {
                        // A cell with only a style gets a space so its shading is drawn.
                        cell.put("text", " ");
                    }
                    if (cell.containsKey("text")) {
                        cellText = cell.getString("text");
                        String pattern = "^[=][(A-Z][^\\u4e00-\\u9fa5]+$";
                        //编译正则表达式
                        Pattern compiledPattern = Pattern.compile(pattern);
                        Matcher matcher = compiledPattern.matcher(String.valueOf(cellText));
                        // Merged cells always register their range; cells are scanned in row and
                        // column order, so a merge is known before the cells it covers.
                        if (cell.containsKey("merge")) {
                            JSONArray mergeArray = cell.getJSONArray("merge");
                            int[] maxColAndRow = registerMergeRange(mergeArray, ri, ci);
                            endMergeRowIndex = maxColAndRow[0];
                            endMergeColIndex = maxColAndRow[1];
                        } else if (OkConvertUtils.isEmpty(cellText) || OkConvertUtils.isEmpty(cellText.trim())) {
                            // 单元格无值
                            // 判断该单元格是否在合并行列中
                            boolean flag = isInsideMerge(ri, ci);
                            // A blank cell covered by a registered merge is removed.
                            if (flag) {
                                // 单元格需要删除
                                deleteColIndex.add(cIndex);
                                exist = false;
                            }
                        } else {
                            // 是否是数学函数
                            String function = cellText;
                            // Formula-like text is replaced by its value through evaluateFormula.
                            if (ReportUtil3.containsAny(ExpConstant.FUNCTION, String.valueOf(function)) || matcher.matches()) {
                                this.evaluateFormula(cellText, cell, cells, ri, ci);
                            }
                        }
                    } else {
                        // A merged cell without text registers its range and gets a space.
                        if (cell.containsKey("merge")) {
                            JSONArray mergeArray = cell.getJSONArray("merge");
                            int[] maxColAndRow = registerMergeRange(mergeArray, ri, ci);
                            endMergeRowIndex = maxColAndRow[0];
                            endMergeColIndex = maxColAndRow[1];
                            // 合并单元格无text时默认设置text=" "，保证边框能够渲染
                            cell.put("text", " ");
                        }
                        // 空的单元格没有合并单元格、没有虚拟字段、没有rendered，认为其是空的
                        if (clearEmpty && !cell.containsKey("merge") && !cell.containsKey("virtual") && !cell.containsKey("rendered")) {
                            // 该单元格需要删除
                            deleteColIndex.add(cIndex);
                            // Text-less cells without merge, layer or rendered marker are removed.
                            exist = false;
                        } else {
                            Set cellPropSet = cell.keySet();
                            // 只设置了样式的单元格，认为其是空的
                            if (cellPropSet.size() == 1 && cellPropSet.contains("style")) {
                                // 该单元格需要删除
                                deleteColIndex.add(cIndex);
                                // A text-less cell holding only a style is removed as well.
                                exist = false;
                            }
                        }
                    }
                    // Kept cells widen the bounding box, including the far corner of their merge.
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
            // Removal happens after the loop so the key set is not modified while it is iterated.
            if (deleteColIndex.size() > 0) {
                for (String k : (Set<String>) deleteColIndex) {
                    cells.remove(k);
                }
            }
            // The header and tail maps store the row object; removeEmptyRows later points them at
            // the normalized version.
            if(izFixedHeader) {
                this.fixedPrintHeadMap.put(rIndex, object);
            }
            if(izFixedFail) {
                this.fixedPrintTailMap.put(rIndex, object);
            }
        }
        allRange = new Range(sri, eri, sci, eci);
    }

    /**
     * 构建每列宽度
     */
    private void computeColumnWidths() {
        // 每一列的宽度
        List ls = new ArrayList<>();
        // 计算每列宽度
        for (int i = 0; i <= this.allRange.getEci(); i++) {
            // Widths are produced for columns 0 through eci, even left of sci, so columnsWidth can
            // be indexed by column number; e.g. 100 px becomes 75 pt at ratio 0.75.
            String index = String.valueOf(i);
            // 判断colJson的宽度
            int width = readColumnWidth(index);
                // 将像素转成pt
            float columnWidth = pixelsToPoints(width);
            ls.add(columnWidth);
        }
        this.columnsWidth = ls;
    }

    /**
     * 读取单元格宽度
     * @param colIndex 单元格索引
     * @return int
     */
    private int readColumnWidth(String colIndex) {
        int width = this.defaultColWidth;
        if (this.cols.containsKey(colIndex)) {
            // A column listed in cols uses its own width; others use 100 px.
            width = this.cols.getJSONObject(colIndex).getInteger("width");
        }
        return width;
    }

    /**
     * 初始化背景
     * @param jsonObject 包含背景相关信息的 JSON 对象
     */
    private void initBackground(JSONObject jsonObject) {
        // background
        if (jsonObject.containsKey("background") && (jsonObject.get("background") instanceof JSONObject)) {
            // Only a JSON object value is accepted; anything else keeps any background taken from
            // a layer.
            this.background = new Background(jsonObject.getJSONObject("background"));
        }
    }

    /**
     * 初始化图层
     * @param jsonObject 包含图层相关信息的 JSON 对象
     */
    private void initLayers(JSONObject jsonObject) {
        // Charts, barcodes, QR codes and images share one map, so layer ids must be unique across
        // the lists.
        this.layerMap = new HashMap<>(5);
        // chartList
        if (jsonObject.containsKey("chartList")) {
            JSONArray chartList = jsonObject.getJSONArray("chartList");
            loadLayers(chartList);
        }
        // barcode
        if (jsonObject.containsKey("barcodeList")) {
            JSONArray barCodeList = jsonObject.getJSONArray("barcodeList");
            loadLayers(barCodeList);
        }
        // qrcode
        if (jsonObject.containsKey("qrcodeList")) {
            JSONArray qrCodeList = jsonObject.getJSONArray("qrcodeList");
            loadLayers(qrCodeList);
        }
        // image
        if (jsonObject.containsKey("imgList")) {
            JSONArray imageList = jsonObject.getJSONArray("imgList");
            loadLayers(imageList);
        }
    }

    /**
     * 加载图层
     * @param layerList 包含图层信息的 JSON 数组
     */
    private void loadLayers(JSONArray layerList) {
        if (layerList != null && layerList.size() > 0) {
            for (int i = 0; i < layerList.size(); i++) {
                JSONObject layerJson = layerList.getJSONObject(i);
                // Sizes may come as "120px" or plain numbers; the suffix is stripped and the value
                // parsed as a double and truncated, e.g. "120.5px" gives 120.
                String widthString = layerJson.getString("width");
                if (widthString != null && widthString.indexOf("px") > 0) {
                    widthString = widthString.replace("px", "");
                    layerJson.put("width", widthString);
                }
                Integer width = Double.valueOf(widthString).intValue();
                String heightString = layerJson.getString("height");
                if (heightString != null && heightString.indexOf("px") > 0) {
                    heightString = heightString.replace("px", "");
                    layerJson.put("height", heightString);
                }
                Integer height = Double.valueOf(heightString).intValue();
                Object isBackend = layerJson.get("isBackend");
                String id = layerJson.getString("layer_id");
                Integer colspan = layerJson.getInteger("colspan");
                Integer rowspan = layerJson.getInteger("rowspan");
                // A layer flagged isBackend becomes the cover background and is not added to
                // layerMap.
                if (OkConvertUtils.isNotEmpty(isBackend) && ((Boolean) isBackend)) {
                    // 包含图片Base64格式
                    layerJson.put("path", layerJson.get("src"));
                    // 背景加入背景图层
                    this.background = new Background(layerJson, true);
                } else {
                    // 图片转base64
                    Object src = layerJson.get("src");
                    if(null != src) {
                        // Image layers load their source now, storing base64 under the layer id.
                        loadLayerData("img", src, id);
                    }
                    // 条形码、二维码
                    Object jsonString = layerJson.get("jsonString");
                    if(null != jsonString) {
                        // Barcode and QR code layers generate their image from the JSON settings.
                        loadLayerData("code", jsonString, id);
                    }
                    // 图表数据获取
                    if(OkConvertUtils.isNotEmpty(id) && layerJson.containsKey("config") && layerJson.containsKey("extData")) {
                        // Chart layers need an id plus config and extData to be rendered.
                        renderEcharts(id, layerJson);
                    }
                    if(width == null) {
                        width = -1;
                    }
                    if(height == null) {
                        height = -1;
                    }
                    if(colspan == null) {
                        colspan = 0;
                    }
                    if(rowspan == null) {
                        rowspan = 0;
                    }
                    // Missing spans count as 0 extra rows or columns.
                    this.layerMap.put(id, new Layer(width, height, rowspan, colspan));
                }
            }
        }
    }

    /**
     * 图层渲染（base64,Echart，码值）
     * @param type /
     * @param object /
     * @param id /
     */
    private void loadLayerData(String type, Object object, String id) {
        // Ids already holding data, such as those from the constructor's base64Data, are not
        // loaded again.
        if(!CollectionUtils.isEmpty(layerData) && layerData.containsKey(id)) {
            return;
        }
        String base64 = "";
        // img
        if("img".equals(type)) {
            // A failed image load stores an empty string, which drawLayer later removes.
            base64 = loadImageBase64(object.toString());
        } else {
            // code
            JSONObject jsonObject = JSONObject.parseObject(object.toString());
            // 条形码
            if(jsonObject.containsKey("barcodeContent")) {
                // JSON with barcodeContent is a barcode, otherwise JSON with text is a QR code;
                // with neither the base64 stays empty.
                base64 = barcodeToBase64(jsonObject);
            } else if(jsonObject.containsKey("text")) {
                // 二维码
                base64 = qrcodeToBase64(jsonObject);
            }
        }
        // Stores into the existing map, or into a new one when the map is empty.
        if(!CollectionUtils.isEmpty(layerData) && !layerData.containsKey(id)) {
            layerData.put(id, base64);
        } else if(CollectionUtils.isEmpty(layerData)){
            layerData = new HashMap<>();
            layerData.put(id, base64);
        }
    }

    /**
     * 图表数据获取
     * @param echartId /
     * @param layerJson /
     */
    private void renderEcharts(String echartId, JSONObject layerJson) {
        // 图表数据获取
        JSONObject config = layerJson.getJSONObject("config");
        JSONObject extData = layerJson.getJSONObject("extData");
        JSONObject backgroud = layerJson.getJSONObject("backgroud");
        // Missing or empty config or extData skips rendering, leaving the layer without data.
        if(CollectionUtils.isEmpty(config) || CollectionUtils.isEmpty(extData)) {
            return;
        }

        if(CollectionUtils.isEmpty(layerData)) {
            layerData = new HashMap<>();
        }
        // Charts already present in layerData are not rendered again.
        if(!layerData.containsKey(echartId)) {
            // loadLayers already stripped "px" from these values before calling here.
            Integer width = layerJson.getInteger("width");
            Integer height = layerJson.getInteger("height");
            try {
                // The renderer comes from the Spring context; when absent, nothing is stored.
                IJimuEchartsRender render = JimuSpringContextUtils.getBean(IJimuEchartsRender.class);
                if(null != render) {
                    JimuEchartsRenderParams renderParams = new JimuEchartsRenderParams();
                    renderParams.setBackground(backgroud);
                    renderParams.setConfig(config);
                    renderParams.setDataConfig(extData);
                    renderParams.setWidth(width);
                    renderParams.setHeight(height);
                    renderParams.setQueryParam(this.queryParam);
                    String base64 = render.render(renderParams);
                    layerData.put(echartId, base64);
                }
            } catch (Exception e) {
                // Failures are logged and the chart is left out.
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 绘制图层
     * @param virtual /
     * @param writer /
     */
    private void drawLayer(String virtual, PdfWriter writer) {
        // Nothing is drawn when no layer data exists at all.
        if(CollectionUtils.isEmpty(layerData)) {
            return;
        }

        Set set = layerData.keySet();
        if(set.size() > 0 && OkConvertUtils.isNotEmpty(virtual)) {
            // Unknown layers and layers already drawn are skipped.
            Layer layer = this.layerMap.get(virtual);
            // 图层不存在或已绘制则不进行绘制
            if(null == layer || layer.isSuccess()) {
                return;
            }
            if(layer.getHeight() < 0) {
                System.err.println("图层没有高度!");
            }
            float imageHeight = pixelsToPoints(layer.getHeight());
            // 获取图层所在的单元格Top值
            float bottom = pageSize.getHeight() - pixelsToPoints(layer.getTop()) - (float) printConfig.getMarginY() - imageHeight;
            // The layer stays marked undrawn, so a later drawLayer call for it can still place it.
            if(bottom < 0.0f) {
                // 当前页已装不下，设置下一页继续绘制
                layer.nextPage();
                return;
            }
            String base64 = layerData.get(virtual);
            // Empty data is removed so it is not tried again.
            if(OkConvertUtils.isEmpty(base64)) {
                // 防止下次再进行空base64转换
                layerData.remove(virtual);
                return;
            }
            // Only a PNG data-URL prefix is stripped here.
            byte[] imageByte = OkConvertUtils.decodeBase64(base64.replace("data:image/png;base64,", ""));
            // 将字节数组转换为图片
            Image image = null;
            try {
                image = Image.getInstance(imageByte);
                // 图片按照图层的高度缩放
                image.scaleAbsoluteHeight(imageHeight);
                // Width is scaled only when positive; otherwise the image keeps its own width.
                if(layer.getWidth() > 0) {
                    image.scaleAbsoluteWidth(pixelsToPoints(layer.getWidth()));
                }
                float left = printConfig.getMarginX() + layer.getLeft();
                // With a left border the image moves 1 pt left, cancelling the +1 below.
                if(layer.isLeftBorder()) {
                    left -= 1;
                }
                image.setAbsolutePosition(left + 1, bottom);

                PdfContentByte contentByte = writer.getDirectContent();
                // Marking the layer drawn stops later rows on the same page from drawing it again.
                contentByte.addImage(image);
                // 修改图层绘制状态
                layer.setSuccess(true);
            } catch (BadElementException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (DocumentException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 计算公式值
     *
     * @param text        单元格文本
     * @param cellTextJson     cell
     * @param cellJson        cells（用于存放cell）
     * @param row         二维表格行索引
     * @param col         二维表格列索引
     * @return
     */
    private String evaluateFormula(Object text, JSONObject cellTextJson, JSONObject cellJson, int row, int col) {
        // The formula is evaluated against all rows and its result becomes the cell's text.
        String formulaValue = FunctionAnalysisUtils.evaluateFormula(text.toString(), rows);
        cellTextJson.put("text", formulaValue);
        cellJson.put(String.valueOf(col), cellTextJson);
        // The row is replaced by a new object holding only cells and height, so any other row keys
        // are dropped.
        JSONObject cellsJson = new JSONObject();
        JSONObject rowJson = (JSONObject) this.rows.get(row);
        cellsJson.put("cells", cellJson);
        cellsJson.put("height", rowJson.get("height"));
        this.rows.put(String.valueOf(row), cellsJson);
        return formulaValue;
    }

    /**
     * 获取背景Image
     * @return image
     */
    private Image getBackgroundImage() {
        Image img = null;
        try {
            if(background == null) {
                return null;
            }
            // A cover background is placed from the page corner by getCoverImage.
            if(background.isBackend()) {
                return getCoverImage();
            }
            // 获取背景图片路径
            String backgroundImgPath = background.getPath();
            // The "/jmreport/img" prefix, with or without a leading slash, is removed before the
            // remainder is passed to loadImageBytes.
            if(backgroundImgPath.startsWith("/jmreport/img")) {
                backgroundImgPath = backgroundImgPath.replaceFirst("/jmreport/img", "");
            } else if (backgroundImgPath.startsWith("/jmreport/img".substring(1))) {
                backgroundImgPath = backgroundImgPath.replaceFirst("/jmreport/img".substring(1), "");
            }

            byte[] byteData = loadImageBytes(backgroundImgPath);
            if(null == byteData) {
                return null;
            }
            img = Image.getInstance(byteData);
            String repeat = background.getRepeat();
            // Content area in points inside the margins.
            float paperContentWidth = (pageSize.getWidth()) - ((float) printConfig.getMarginX() * 2);
            float paperContentHeight = pageSize.getHeight() - ((float) printConfig.getMarginY() * 2);
            float left = printConfig.getMarginX();
            float bottom = printConfig.getMarginY();
            // no-repeat keeps the configured or natural size; any other repeat value stretches the
            // image over the content area.
            if("no-repeat".equals(repeat)) {
                // 未指定高度，使用图片默认高度
                int height = OkConvertUtils.getInt(this.background.getHeight(), OkConvertUtils.getInt(img.getHeight()));
                // 未指定宽度，使用图片默认宽度
                int width = OkConvertUtils.getInt(this.background.getWidth(), OkConvertUtils.getInt(img.getWidth()));
                // 等比缩放计算
                if (OkConvertUtils.isNotEmpty(this.background.getHeight()) && OkConvertUtils.isEmpty(this.background.getWidth())) {
                    // When only height is given, width follows the image's aspect ratio, and vice
                    // versa below.
                    width = (int) (img.getWidth() * (this.background.getHeight() / img.getHeight()));
                }
                if (OkConvertUtils.isNotEmpty(this.background.getWidth()) && OkConvertUtils.isEmpty(this.background.getHeight())) {
                    height = (int) (img.getHeight() * (this.background.getWidth() / img.getWidth()));
                }

              // 根据分辨率比例计算像素
                float ptHeight = pixelsToPoints(height);
                float ptWidth = pixelsToPoints(width);
                // Oversized images are clamped to the content area; a shorter image is moved to
                // the top of it, e.g. content height 802, image 300 pt and marginY 20 give bottom
                // 522.
                if(ptHeight > paperContentHeight) {
                    img.scaleAbsoluteHeight(paperContentHeight);
                } else {
                    img.scaleAbsoluteHeight(ptHeight);
                    bottom = paperContentHeight - ptHeight + bottom;

                }
                if(ptWidth > paperContentWidth) {
                    img.scaleAbsoluteWidth(paperContentWidth);
                } else {
                    img.scaleAbsoluteWidth(ptWidth);
                }
                // 设置图片位置
                img.setAbsolutePosition(left, bottom);
            } else {
                // 填补一页
                img.scaleAbsoluteWidth(paperContentWidth);
                img.scaleAbsoluteHeight(paperContentHeight);
                img.setAbsolutePosition(left, bottom);
            }
        } catch (Exception e) {
            // Failures are printed and whatever image was loaded is returned.
            e.printStackTrace();
        }
        return img;
    }

    /**
     * 设置背景封面
     * @return /
     */
    private Image getCoverImage() {
        // The image is drawn at its pixel size converted to points; e.g. 794 px wide at ratio 0.75
        // is 595.5 pt.
        byte[] byteData = loadImageBytes(background.getPath());
        if(null == byteData) {
            return null;
        }
        Image img = null;
        try {
            img = Image.getInstance(byteData);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int height = (int) img.getHeight();
        float ptHeight = pixelsToPoints(height);
        int width = (int) img.getWidth();
        float ptWidth = pixelsToPoints(width);
        img.scaleAbsoluteWidth(ptWidth);
        img.scaleAbsoluteHeight(ptHeight);
        // Bottom is chosen so the image's top edge meets the page's top edge, with no margins.
        float bottom = pageSize.getHeight() - ptHeight;
        img.setAbsolutePosition(0, bottom);
        return img;
    }

    /**
     * 读取图片转byte[]
     *
     * @param srcImg 图片地址或名称
     * @return bytes
     */
    public byte[] loadImageBytes(String srcImg) {
        HttpURLConnection conn = null;
        byte[] byteData = new byte[0];
        URL url = null;
        // Paths are first made absolute by JmReportUtil.toAbsoluteUrl.
        srcImg = JmReportUtil.toAbsoluteUrl(srcImg);
        // Any path containing "/jmreport/img/" is read from the upload directory using the
        // URL-decoded rest after "/jmreport/img".
        if (srcImg.contains("/jmreport/img/")) {
            //本系统上传的图片，从上传目录读取
            return readLocalFile(URLDecoder.decode(srcImg.substring(srcImg.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
        }
        // Any path containing "http" is fetched over the network after checkSsrfHttpUrl; a
        // RuntimeException from that check or a malformed URL returns null.
        if (srcImg.contains("http")) {
          // 网络图片
            try {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
                url = new URL(srcImg);
            } catch (MalformedURLException | RuntimeException e1) {
                e1.printStackTrace();
                return null;
            }
            // URLs containing "https" go through HttpsUtil; others through HttpURLConnection with
            // a 50 second connect timeout.
            if (srcImg.contains("https")) {
                // https请求
                try {
                    byteData = HttpsUtil.httpGet(srcImg);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    return null;
                }
            } else {
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(50 * 1000);

                    InputStream inStream = conn.getInputStream();
                    byteData = readStream(inStream);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return null;
                }
            }
        } else {
            // 本地图片
            byteData = readLocalFile(srcImg);
        }
        // Other values are read from the upload directory; every failure branch returns null.
        return byteData;
    }

    /**
     * 直接读取本地文件
     * @param srcImg
     * @return
     */
    private byte[] readLocalFile(String srcImg) {
        JmReportUploadConfig jmUploadConfig = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        // The name is joined to the configured upload path.
        File imageDir = new File(jmUploadConfig.getPath().getUpload() + File.separator + srcImg);
        try {
            Path basePath = Paths.get(jmUploadConfig.getPath().getUpload() + File.separator).toAbsolutePath().normalize();
            Path filePath = imageDir.toPath().toAbsolutePath().normalize();
            // After normalizing, the file must lie under the upload directory, so names using ".."
            // to leave it return null.
            if (!filePath.startsWith(basePath)) {
                log.error("图片路径不在上传目录内:::" + srcImg);
                return null;
            }
            return Files.readAllBytes(filePath);
        } catch (NoSuchFileException e) {
            log.error("下载文件路径未找到:::" + jmUploadConfig.getPath().getUpload() + File.separator + srcImg);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取网络图片
     * @param inStream
     * @return
     * @throws Exception
     */
    private byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // Copies in 1 KB chunks until end of stream, then closes the stream.
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * 格式化单元格值
     *
     * @param cellTextJson json
     * @param format  format
     * @param text    text
     * @return string
     */
    public String formatCellText(JSONObject cellTextJson, String format, String text) {
        // extend
        String display = cellTextJson.getString("display");
        // Empty text becomes "0" for number format or display and "" otherwise.
        if (text == null || "".equals(text)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                text = "0";
            } else if (OkConvertUtils.isNotEmpty(display) && "number".equals(display)) {
                text = "0";
            } else {
                return "";
            }
        }

        String styleIndex = cellTextJson.getString("style");
        // Read once for all numeric formats below.
        Integer decimalPlaces = OkConvertUtils.getInt(cellTextJson.get("decimalPlaces"));
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display)) {
            // 人民币
            if ("rmb".equals(format)) {
                // Currency formats prefix their symbol to the number formatted with decimalPlaces.
                return "￥" + JmReportUtil.formatNumberText(text, decimalPlaces);
            } else if ("eur".equals(format)) {
                // 欧元
                return "€" + JmReportUtil.formatNumberText(text, decimalPlaces);
            } else if ("usd".equals(format)) {
                // 美元
                return "$" + JmReportUtil.formatNumberText(text, decimalPlaces);
            } else if (("number".equals(format) || "number".equals(display)) && JmReportUtil.isNumericText(text)) {
                // 是否四舍五入 默认true
                Boolean noHalfUp = false;
                // Number formatting applies only to numeric text; the cell's noHalfUp flag, false
                // when absent, is passed along.
                if (cellTextJson.containsKey("noHalfUp")) {
                    noHalfUp = cellTextJson.getBoolean("noHalfUp");
                }
                return JmReportUtil.formatNumberWithRounding(text, decimalPlaces, noHalfUp);
            } else if ("percent".equals(format)) {
                // 百分比
                // stripTrailingZeros 去掉数字小数部分后面的0
                BigDecimal bigDecimal;
                try {
                    bigDecimal = new BigDecimal(text);
                } catch (NumberFormatException e) {
                    // Non-numeric percent text is returned unchanged.
                    return text;
                }
                // E.g. "0.125" becomes "12.5" before formatPercent applies decimalPlaces.
                text = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                return JmReportUtil.formatPercent(text, decimalPlaces);
            } else if ("richText".equals(format) || "richText".equals(display)) {
                return UriUtils.decode(text, "UTF-8");
            } else if (OkConvertUtils.isNotEmpty(format) && (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                // Any format containing "date" or "month", or equal to "time" or "year", is
                // treated as a date format.
                SimpleDateFormat format1 = ReportUtil3.getDateFormat(format);
                if (null != format1 && OkConvertUtils.isNotEmpty(text)) {
                    Date date = ReportUtil3.parseDate(text);
                    // 13-character text, the length of a millisecond timestamp, goes to
                    // formatTimestampText instead of the parsed date.
                    if (null != date && text.length() != 13) {
                        try {
                            return format1.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return text;
                        }
                    } else {
                        String formatted = JmReportUtil.formatTimestampText(text, format1);
                        if (OkConvertUtils.isNotEmpty(formatted)) {
                            return formatted;
                        } else {
                            try {
                                // As a last resort the Date(String) parser is tried; text it
                                // rejects comes back unchanged.
                                date = new Date(text);
                                formatted = format1.format(date);
                                return formatted;
                            } catch (IllegalArgumentException e) {
                                log.warn("参数错误: " + e.getMessage());
                                return text;
                            }
                        }
                    }
                }
            }
        }
        // Formats not recognised leave the text as it is.
        return text;
    }

    /**
     * 添加行单元格到表格中
     *
     * @param tableRow 行单元格
     * @param table PDF表格
     */
    public void addRowToTable(PdfTableRow tableRow, PdfPTable table){
        for (PdfPCell c1 : tableRow.getCellList()) {
            Phrase phrase = c1.getPhrase();
            // Only cells whose phrase contains the marker are rewritten; every cell is added to
            // the table in order.
            if (null != phrase && phrase.getContent().contains(VIRTUAL_PREFIX)) {
                String content = phrase.getContent();
                String jiMuVirtual = content.replace(VIRTUAL_PREFIX, "");
                String[] s = jiMuVirtual.split("_");
                // "3_2" has two parts and empties the cell; "3_2_Total" has three, so the key
                // becomes "3_2" and the first phrase element is swapped for "Total".
                if (s.length > 2) {
                    // 去除虚拟单元格的文本，展示真实数据
                    jiMuVirtual = jiMuVirtual.replace("_" + s[2], "");
                    phrase.remove(0);
                    phrase.add(s[2]);
                    c1.setPhrase(phrase);
                } else {
                    c1.setPhrase(new Phrase(""));
                }

                //记录需要绘制在此页的图层
                if(OkConvertUtils.isNotEmpty(jiMuVirtual) && !virtualList.contains(virtualMap.get(jiMuVirtual))) {
                    // Each layer id is listed once per page; renderTable draws the list after
                    // adding the table to the document.
                    virtualList.add(virtualMap.get(jiMuVirtual));
                }
            }
            table.addCell(c1);
        }
    }

    /**
     * 获取固定表尾高度
     * @return
     */
    private int getFixedTailHeight() {
        // Sums the tail rows' heights in pixels, each from computeRowHeights so merges and layers
        // count.
        int height = 0;
        List tailRowList = new ArrayList<>();
        for (String key : this.fixedPrintTailMap.keySet()) {
            // Rows that markTailRows listed while an earlier tail row was measured are skipped,
            // their height counted with that row.
            if(tailRowList.contains(key)) {
                continue;
            }
            int rowHeight = 0;
            JSONObject jsonObject = this.fixedPrintTailMap.get(key);
            if(jsonObject.containsKey("height")) {
                rowHeight = jsonObject.getInteger("height");
            } else {
                rowHeight = this.defaultRowHeight;
            }
            if(jsonObject.containsKey("cells")) {
                JSONObject cellObject = jsonObject.getJSONObject("cells");
                // 计算该行高度、是否有自适应高度单元格、单元格高度不统一则设置合并最大高度
                int[] heightArray = computeRowHeights(cellObject, rowHeight, Integer.parseInt(key), tailRowList);
                rowHeight = heightArray[0];
            }
            height += rowHeight;
        }
        return height;
    }

    /**
     * 绘制水印
     * @param pdfContentByte /
     */
    private void drawWatermark(PdfContentByte pdfContentByte) {
        // 设置水印的字体和大小以及颜色透明度
        int[] colors = parseRgbColor(printConfig.getWatermarkColor());
        // Grey 128 unless a color is configured.
        Color fontColor = new Color(128, 128, 128);
        if (null != colors && colors.length > 2) {
            fontColor = new Color(colors[0], colors[1], colors[2]);
        }
        pdfContentByte.setColorFill(fontColor);
        pdfContentByte.setColorStroke(fontColor);
        pdfContentByte.beginText();
        PdfGState gs = new PdfGState();
        // Fill opacity 0.5 makes the text half transparent.
        gs.setFillOpacity(0.5f);
        pdfContentByte.setGState(gs);
        Font baseFont = fontCache.get(PdfFontEnum.SONG_TI.getValue());
        // fontsize*3/4 converts pixels to points at 96 dpi.
        pdfContentByte.setFontAndSize(baseFont.getBaseFont(), (float) printConfig.getFontsize() * 3 / 4);
        // 循环添加水印，横向间隔200，纵向间隔150
        for (int x = 0; x <= pageSize.getWidth(); x += 200) {
            for (int y = 0; y <= pageSize.getHeight(); y += 150) {
                // Text repeats every 200 pt across and 150 pt up from the page origin, so A4 (595
                // × 842) gets 3 × 6 = 18 copies; the configured angle is negated.
                pdfContentByte.showTextAligned(Element.ALIGN_CENTER, printConfig.getWatermarkText(), x, y, -printConfig.getRotationAngle());
            }
        }
        pdfContentByte.endText();
        pdfContentByte.stroke();
    }

    /**
     * 计算合并行总高度
     * @param jsonObject /
     * @param ri /
     * @param rowHeight /
     * @return float
     */
    private float computeMergedRowHeight(JSONObject jsonObject, int ri, Integer rowHeight) {
        // Estimates with the declared row height only: the first merged cell with rowspan above 0
        // adds rowHeight for each of its rowspan+1 rows on top of the starting rowHeight, e.g. 25
        // px and rowspan 2 give 100.
        int height = rowHeight;
        for (String cIndex : jsonObject.keySet()) {
            int ci = Integer.parseInt(cIndex);
            if(ci == -1) {
                continue;
            }
            JSONObject col = jsonObject.getJSONObject(cIndex);
            if (col.containsKey("merge")) {
                JSONArray merge = col.getJSONArray("merge");
                Integer rowSpan = merge.getInteger(0);
                if(rowSpan > 0) {
                    int endRow = ri + rowSpan;
                    for (int i = ri; i <= endRow; i++) {
                        height += rowHeight;
                    }
                    return height;
                }
            }
        }
        return height;
    }

    /**
     * 切割合并单元格
     * @param cells 行对应单元格集合
     * @param ri /
     * @param mergeHeight /
     */
    private void splitMergedRows(JSONObject cells, int fixedTailHeight, int ri, float mergeHeight) {
        // mergeMap collects copies keyed "row_col" that must be written into the cells where the
        // remainders of split merges begin.
        Map mergeMap = new LinkedHashMap<>();
        Map heightMap = new LinkedHashMap<>();
        // 计算分割单元格信息
        Map map = computeSplitCells(cells, fixedTailHeight, ri, mergeHeight, mergeMap, heightMap, -1);
        // A fresh height map is used for the second pass so heights from the first pass do not
        // carry over.
        heightMap = new LinkedHashMap<>();

        // 处理合并范围内后续各行的单元格
        if(map.containsKey("startCell") && map.containsKey("endRow")) {
            // The continuation pass over rows ri..endRow looks only at columns right of the first
            // merged column found.
            Integer startCell = (Integer)map.get("startCell");
            int endRow = (int)map.get("endRow");
            for (int i = ri; i <= endRow; i++) {
                JSONObject rowsObject = this.rows.getJSONObject(String.valueOf(i));
                if(rowsObject.containsKey("cells")) {
                    computeSplitCells(rowsObject.getJSONObject("cells"), fixedTailHeight, i, mergeHeight, mergeMap, heightMap, startCell);
                }
            }
        }

        // Each remainder is merged into the existing cell at its position and marked izSplit, so
        // buildCell renders it instead of treating it as covered; positions without a cell are
        // skipped.
        for (String key : (Set<String>)mergeMap.keySet()) {
            String[] split = key.split("_");
            String row = split[0];
            String cell = split[1];
            JSONObject rowsObject = this.rows.getJSONObject(row);
            if(rowsObject.containsKey("cells")) {
                JSONObject cellsObject = rowsObject.getJSONObject("cells");
                JSONObject object = (JSONObject)mergeMap.get(key);
                if(cellsObject.containsKey(cell)) {
                    JSONObject cellTextObject = cellsObject.getJSONObject(cell);
                    cellTextObject.putAll(object);
                    cellTextObject.put("izSplit", true);
                }
            }
        }

    }

    /**
     * 计算被合并行拆开的单元格
     * @param cells 单元格集合
     * @param fixedTailHeight /
     * @param ri /
     * @param mergeHeight /
     * @param mergeMap 被合并行拆开的单元格集合
     * @param heightMap 合并行总高度
     * @param startCell 开始合并行单元格位置
     * @return map
     */
    private Map<String, Integer> computeSplitCells(JSONObject cells, int fixedTailHeight, int ri, float mergeHeight, Map<String, JSONObject> mergeMap, Map<String, Integer> heightMap, int startCell) {
        // Walks merged cells that have a rowIndex key and lie right of startCell, summing row
        // heights down the merge until they plus the tail exceed the room left.
        int endRows = 0;
        int cellIndexs = -1;
        Map map = new HashMap<>();
        Map loopMap = new HashMap<>();
        for (String cellIndex : cells.keySet()) {
            int height;
            if("-1".equals(cellIndex)) {
                continue;
            }
            height = 0;
            JSONObject jsonObject = cells.getJSONObject(cellIndex);
            // rowIndex presence is required; merges without it are never split.
            if(jsonObject.containsKey("merge") && jsonObject.containsKey("rowIndex") && Integer.parseInt(cellIndex) > startCell) {
                JSONArray merge = jsonObject.getJSONArray("merge");
                Integer rowSpan = merge.getInteger(0);
                Integer colSpan = merge.getInteger(1);
                if(heightMap.containsKey(cellIndex)) {
                    height = heightMap.get(cellIndex);
                }
                if(rowSpan > 0) {
                    int endRow = ri + rowSpan;
                    for (int i = ri; i <= endRow; i++) {
                        // 记录已拆分的行
                        this.splitRowMap.put(i, 0);
                        // Each row of the merge is recorded in splitRowMap, and loopMap keeps one
                        // cell from handling the same row twice.
                        if(!loopMap.containsKey(i + "_" + cellIndex)) {
                            loopMap.put(i + "_" + cellIndex, 0);
                            JSONObject object = this.rows.getJSONObject(String.valueOf(i));
                            int rowHeight = this.defaultRowHeight;
                            if(object.containsKey("height")) {
                                rowHeight = object.getInteger("height");
                            }
                            JSONObject cellObject = object.getJSONObject("cells");
                            // Row heights come from computeRowHeights for each row in the span.
                            int[] heightArray = computeRowHeights(cellObject, rowHeight, ri, null);
                            height = height + heightArray[0];
                            // 单元格加上固定表尾高度，超过纸张高度，深拷贝此单元格，在此行进行分割
                            if(height + fixedTailHeight > mergeHeight) {
                                // When the limit is passed at row i, the merge is cut to end at
                                // row i−1 and a copy from row i to endRow is stored; e.g. rows
                                // 10–14 of 25 px, tail 50, room 120: at row 12, 75 + 50 exceeds
                                // 120, giving [1, colSpan] at row 10 and [2, colSpan] at row 12.
                                JSONArray newMerge = new JSONArray();
                                newMerge.add(i - ri - 1);
                                newMerge.add(colSpan);
                                jsonObject.put("merge", newMerge);
                                jsonObject.put("izSplit", true);
                                JSONObject cellTextObject = new JSONObject();
                                newMerge = new JSONArray();
                                newMerge.add(endRow - i);
                                newMerge.add(colSpan);
                                cellTextObject.putAll(jsonObject);
                                cellTextObject.put("merge", newMerge);
                                mergeMap.put(i + "_" + cellIndex, cellTextObject);
                                height = 0;
                                // After a split, the remainder is measured against a whole page.
                                mergeHeight = this.paperHeight;
                            }
                            heightMap.put(cellIndex, height);
                            if(cellIndexs == -1) {
                                cellIndexs = Integer.parseInt(cellIndex);
                            }
                        }
                    }

                    // 获取最后一行的索引
                    if(endRow > endRows) {
                        endRows = endRow;
                    }
                }
            }
        }
        // Returns the first merged column handled and the last row reached by any merge.
        map.put("startCell", cellIndexs);
        map.put("endRow", endRows);
        return map;
    }

    /**
     * 从网络和本地加载图片，并将其读取到内存中，最后将图片数据转换为 Base64 字符串
     * @param path 图片名称或者地址
     * @return String
     */
    public String loadImageBase64(String path) {
        // Returns an empty string when loading fails, otherwise standard base64.
        byte[] imageByte = loadImageBytes(path);
        if(null == imageByte) {
            return "";
        }
        return Base64.getEncoder().encodeToString(imageByte);
    }

    /**
     * barcode 转 Base
     * @param jsonObject barcode 内容
     * @return String
     */
    public String barcodeToBase64(JSONObject jsonObject) {
        Integer containerHeight = jsonObject.getInteger("containerHeight");
        Integer containerWidth = jsonObject.getInteger("containerWidth");
        // Container size becomes the barcode's width and height before generation.
        jsonObject.put("width", containerWidth);
        jsonObject.put("height", containerHeight);
        // 条形码
        byte[] barcodeContents = BarcodeImageUtil.createBarcodeImage(jsonObject.getString("barcodeContent"), jsonObject, containerHeight);
        return Base64.getEncoder().encodeToString(barcodeContents);
    }

    /**
     * qrcode 转 Base
     * @param jsonObject /
     * @return String
     */
    public String qrcodeToBase64(JSONObject jsonObject) {
        // 二维码
        int width = jsonObject.getInteger("width");
        int height = jsonObject.getInteger("height");
        float widthPt = 0.0f;
        String text = jsonObject.getString("text");
        // 宽高不等时取较小值
        if (width > height) {
            width = height;
        }
        // 将像素转换为pt值
        widthPt = pixelsToPoints(width);
        byte[] codeToFile = BarcodeImageUtil.createCodeImage(text, "qrcode", (int)widthPt, (int)widthPt);
        return Base64.getEncoder().encodeToString(codeToFile);
    }

    /**
     * Replaces the Lombok-generated toString; the instance fields are listed through their
     * getters, and the large JSON fields are printed in full.
     */
    @Override
    public String toString() {
        return "OpenPdfTableRender(success=" + isSuccess() + ", error=" + getError() + ", rows=" + getRows() + ", cols="
                + getCols() + ", styles=" + getStyles() + ", displayConfig=" + getDisplayConfig() + ", printConfig="
                + getPrintConfig() + ", mergesIndex=" + getMergesIndex() + ", allRange=" + getAllRange()
                + ", clearEmpty=" + isClearEmpty() + ", columnsWidth=" + getColumnsWidth() + ", tableWidth=" + getTableWidth()
                + ", defaultColWidth=" + getDefaultColWidth() + ", defaultRowHeight=" + getDefaultRowHeight()
                + ", pageSize=" + getPageSize() + ", paperHeight=" + getPaperHeight() + ", dpi=" + getDpi() + ", ratio="
                + getRatio() + ", background=" + getBackground() + ", layerMap=" + getLayerMap() + ", layerData="
                + getLayerData() + ", columnLeftMap=" + getColumnLeftMap() + ", cellBorderWidthMap="
                + getCellBorderWidthMap() + ", mergeCellMap=" + getMergeCellMap() + ", lastTop=" + getLastTop()
                + ", maxColumnIndex=" + getMaxColumnIndex() + ", virtualCellMap=" + getVirtualCellMap()
                + ", virtualMap=" + getVirtualMap() + ", virtualList=" + getVirtualList() + ", fixedPrintHeadMap="
                + getFixedPrintHeadMap() + ", fixedPrintTailMap=" + getFixedPrintTailMap() + ", fixedPrintHeadVirtual="
                + getFixedPrintHeadVirtual() + ", fixedPrintFooterVirtual=" + getFixedPrintFooterVirtual()
                + ", imageTop=" + getImageTop() + ", lastImages=" + getLastImages() + ", izBackGroundGenerate="
                + getIzBackGroundGenerate() + ", splitRowMap=" + getSplitRowMap() + ", queryParam=" + getQueryParam()
                + ")";
    }
}
