/*
 * Turns report JSON (rows, cols, styles, layers, print settings) into a PDF with iText and returns
 * it as Base64. The constructor parses the JSON and reads page size, layers and background.
 * renderPdfBase64 runs prepare to find the used range and merges, pad or trim rows and size
 * columns, then packs rows into one table per page. When a row would pass the printable height,
 * the table is flushed, a page break added and layer images drawn at positions recorded while rows
 * were built. Pixels become points through ratio = 72 / dpi, and loadLayerData must run before
 * rendering.
 */
package org.jeecg.modules.jmreport.desreport.render;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.io.font.PdfEncodings;
import com.itextpdf.io.font.otf.GlyphLine;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.kernel.pdf.xobject.PdfFormXObject;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Div;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.AreaBreakType;
import com.itextpdf.layout.property.HorizontalAlignment;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.UnitValue;
import com.itextpdf.layout.property.VerticalAlignment;
import com.itextpdf.layout.splitting.DefaultSplitCharacters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.GoogleBarCodeUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HttpDownloadUtil;
import org.springframework.util.Base64Utils;

@Data
public class TableRender {
    /**
     * Extra pixels of slack added to a row's height in both page-fit checks, so a row that would
     * end within 4 px of the printable bottom already goes to the next page.
     */
    private static final int CELL_PADDING = 4;
    /** 操作状态 */
    private boolean success;

    /** 错误消息 */
    private String error;

    /** rows */
    private JSONObject rows;

    /**
     * Column settings keyed by column index as a string; an entry's width in pixels replaces
     * defaultColWidth in getColumnWidth.
     */
    private JSONObject cols;

    /**
     * Style objects addressed by the integer index stored in a cell's style field; getCellStyle
     * wraps the chosen entry in a CellStyle2.
     */
    private JSONArray styles;

    /**
     * Per-cell barcode and QR code settings, looked up with the cell's config value; the entries
     * are parsed for width and height in pixels.
     */
    private JSONObject displayConfig;

    /** 打印配置 */
    private PrintConfig printConfig;

    /** mergesIndex */
    private List<CellRange> mergesIndex;

    /**
     * Smallest and largest used row and column found by computeRange, merge ends included;
     * trimRows, computeColumnWidths and the render loop all stop at its end row or end column.
     */
    private CellRange allRange;

    /**
     * When false, initRow fills each row with empty cells from column 0 up to its first cell, so
     * every row starts at column 0.
     */
    private boolean clearEmpty;
    /** 列宽数组(pdf单位) */
    private List<Float> columnsWidth = new ArrayList<>();

    /**
     * Sum in points of the columns that fit the page width, set by getColumnWidthArray; buildRow
     * stops adding cells once their widths pass it.
     */
    private float tableWidth;

    /**
     * Column and row sizes in pixels, used when cols or a row gives none.
     */
    private int defaultColWidth;

    private int defaultRowHeight;

    /** 纸张大小 */
    private PageSize pageSize;

    /** 可打印区域高度 */
    private int paperHeight;

    /** dpi */
    private float dpi;

    /** 比例 */
    private float ratio;

    /** 背景 */
    private BackgroundConfig background;
    /** 扩展的图层(二维码,图片,图表) */
    private Map<String, LayerItem> layerMap;
    /** 扩展图层的base64图片 */
    private Map<String, String> layerData;
    /** 每列左侧到表格左边的距离 */
    private Map<Integer, Float> columnLeftMap = new HashMap<>();

    /** 边框宽度随列index获取 */
    private Map<Integer, Float> cellBorderWidthMap = new HashMap<>();

    /** 合并单元格数据 */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>();

    /** 最后当前页的高度 */
    private int lastTop;

    /** 最大列数index */
    private int maxColumnIndex = -1;

    /** 如果有虚拟图层：虚拟单元格填充,否则无法进行图层定位 */
    private Map<String, Integer> virtualCellMap;

    /**
     * Converts pixels to PDF points; at 96 dpi ratio is 0.75, so 100 px becomes 75 pt.
     */
    private float toPoints(int px) {
        return ratio * px;
    }

    /**
     * Reads everything needed later from the JSON string, with dpi fixing the pixel-to-point
     * ratio. initLayers runs before initBackground, so a background object in the content replaces
     * a background taken from a layer flagged isBackend.
     */
    public TableRender(String content, float dpi) {
        JSONObject contentObject = JSON.parseObject(content);
        this.rows = TableRender.sortRows(contentObject.getJSONObject("rows"));
        this.cols = contentObject.getJSONObject("cols");
        this.styles = contentObject.getJSONArray("styles");
        this.displayConfig = contentObject.getJSONObject("displayConfig");
        // 默认列宽
        defaultColWidth = 100;
        // 默认行高
        defaultRowHeight = 25;
        // Must exist before prepare, since initRow fills it and fillVirtualCells reads it.
        this.virtualCellMap = new HashMap<>();
        this.dpi = dpi;
        this.ratio = 72.0f / dpi;
        // A4 is only a starting value; initPrintConfig replaces it with the configured page size
        // and derives paperHeight from it, which needs ratio to be set first.
        this.pageSize = PageSize.A4;
        //操作状态 默认为true
        this.success = true;
        initPrintConfig(contentObject);

        // Layers are read before rows are prepared because calcRowHeight, initRow and
        // updateVirtualLayer look them up by id.
        initLayers(contentObject);
        /** 背景处理 */
        initBackground(contentObject);

    }

    /**
     * Maps each layer id to its Base64 image, replacing any earlier map. addLayerImages reads this
     * map, so it must be filled before renderPdfBase64; a null or empty array leaves it empty.
     */
    public void loadLayerData(JSONArray jsonArray) {
        layerData = new HashMap<>();
        if (jsonArray != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject layerJson = jsonArray.getJSONObject(i);
                String layerId = layerJson.getString("id");
                String base64 = layerJson.getString("base64");
                layerData.put(layerId, base64);
            }
        }
    }


    /**
     * 渲染PDF 返回Base64字符串
     *
     * @return
     */
    public String renderPdfBase64() {
        // 构建数据到字段框
        this.prepare();
        // prepare can drop every row as empty; in that case success is cleared and the error
        // message set instead of producing a PDF.
        if (this.rows == null || this.rows.keySet().size() == 0) {
            this.success = false;
            this.error = "无导出数据!";
            return null;
        }
        // 输出流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PdfDocument pdfDocument = new PdfDocument(new PdfWriter(baos));

        // Stays null here: applyDocumentFont assigns only its own parameter, so
        // addDiagonalTextCell receives null and loads the font itself.
        PdfFont defaultFont = null;

        Document doc = new Document(pdfDocument, this.pageSize);
        applyDocumentFont(defaultFont, doc);
        // 62: 换行字符属性 所有字符都允许换行
        doc.setProperty(62, new DefaultSplitCharacters() {
            @Override
            public boolean isSplitCharacter(GlyphLine text, int glyphPos) {

                // Returning true for every glyph position lets a line break at any character, so
                // text without spaces still wraps inside a cell.
                return true;
            }
        });
        // A cover background is placed from the page's corner, so its pages drop the print
        // margins.
        boolean useMargins = true;
        if (this.background != null && this.background.isCover()) {
            useMargins = false;
        }

        // 整体控制 页边距
        if (useMargins) {
            // Margins are in points and applied symmetrically, top and bottom from marginY, left
            // and right from marginX.
            int marginX = this.printConfig.getMarginX();
            int marginY = this.printConfig.getMarginY();
            doc.setMargins(marginY, marginX, marginY, marginX);
        } else {
            // 全屏偏移
            doc.setMargins(0, 0, 0, 0);
        }
        // 背景图
        Image pdfImg = this.getBackgroundImage();
        // table的初始高度
        int tableSize = 0;
        // lastTop counts pixels from the top of the current page's table to the current row; layer
        // positions are read from it.
        this.lastTop = 0;
        // 计算表格宽度
        float[] colWidth = this.getColumnWidthArray();
        System.out.println("table的宽度：" + colWidth.toString());
        // table stays null until the first row is handled. getColumnWidthArray above also filled
        // columnLeftMap, tableWidth and maxColumnIndex, which buildRow and buildCell need before
        // the first row.
        Table table = null;
        Cell cell;
        // 第几页
        int pageNo = 1;
        // rows were re-sorted in trimRows, so this visits rows in ascending numeric order.
        for (String rowKey : this.rows.keySet()) {
            // 获取行对象
            JSONObject rowObj = this.rows.getJSONObject(rowKey);
            // 获取行单元格
            JSONObject rowCells = rowObj.getJSONObject("cells");
            // 获取行高px
            Integer rowHeightPx = rowObj.getInteger("height");
            int rowNo = Integer.parseInt(rowKey);
            if(rowNo > this.allRange.getEri()) {
                // 超出数据范围的行不再处理
                break;
            }
            // 单元格Cell对象集合
            RowResult rowResult= this.buildRow(rowNo, rowCells, rowHeightPx, tableSize, pageNo, pdfDocument, defaultFont);
            List<Cell> cells = rowResult.getCellList();
            // Page-fit test in pixels: with paperHeight 1043, tableSize 1020 and a 25 px row, 1020
            // + 25 + 4 = 1049 exceeds 1043. The table built so far is therefore written out, and
            // this row starts the next page.
            if (tableSize + rowResult.getMergeHeight() + CELL_PADDING > this.paperHeight) {
                // 必须用Div 包一层table 写死width 才能解决多个 table自动宽度不一致的问题
                Div div = new Div();
                div.setWidth(this.pageSize.getWidth() - this.printConfig.getMarginX() * 2);
                div.add(table);
                // 添加背景
                if (pdfImg != null) {
                    // The background is added before the table, so the table is drawn over it on
                    // the same page.
                    doc.add(pdfImg);
                }
                doc.add(div);
                // 剩余高度
                int surplusHeight = this.paperHeight - tableSize;
                // 本行写到新的一页 按新页重新记录本行图层位置
                this.lastTop = 0;
                // Called again only for its side effects: with lastTop now 0 and the next page
                // number, it re-records the positions of layers starting in this row. Its result
                // is discarded because rowResult already holds this row's cells.
                this.buildRow(rowNo, rowCells, rowHeightPx, tableSize, pageNo + 1, pdfDocument, defaultFont);
                // 循环覆盖(重置后)
                tableSize = 0;
                // 表格陈列完毕后PDF 一张分页
                if (surplusHeight > 0) {
                    // A break is added only when printable height was left over on the finished
                    // page; the layers recorded for that page are drawn right after, and pageNo
                    // then advances.
                    doc.add(new AreaBreak(AreaBreakType.NEXT_PAGE));
                }
                // 在分页写完后添加 图层,否则有背景图的会被最后添加的背景图覆盖住
                this.addLayerImages(doc, pageNo++);
            }
            // 新的一页 新建table
            if(tableSize == 0) {
                // tableSize is 0 at the first row and right after each flush, so each page gets
                // its own table with the fitting column widths.
                table = new Table(colWidth);
                // Fixed to tableWidth so the table spans exactly the columns that fit.
                table.setWidth(this.tableWidth);
                this.lastTop = 0;
            }

            //循环赋值
            for(int c=0;c<cells.size();c++){
                cell = cells.get(c);
                table.addCell(cell);
            }
            // Row heights are tracked in pixels; the same amount moves lastTop and the page's used
            // height.
            int realHeight = rowResult.getHeight();
            this.lastTop += realHeight;
            // Forces the next cells onto a new table row even when this row added fewer cells than
            // columns, for example when merged positions were skipped.
            table.startNewRow();
            tableSize += realHeight;
        }

        // 最后一页table
        if (table != null) {
            // Writes the last, partly filled page the same way as a flushed one, then draws that
            // page's layers.
            Div div = new Div();
            div.setWidth(this.pageSize.getWidth() - this.printConfig.getMarginX() * 2);
            div.add(table);
            // 添加背景
            if (pdfImg != null) {
                doc.add(pdfImg);
            }
            doc.add(div);
            // 在分页写完后添加 图层,否则有背景图的会被最后添加的背景图覆盖住
            this.addLayerImages(doc, pageNo);
        }

        // Closing the document finishes writing the PDF into baos, so it must come before
        // toByteArray.
        doc.close();
        String res = Base64Utils.encodeToString(baos.toByteArray());
        try {
            baos.flush();
            baos.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        return res;
    }

    /**
     * Loads face 0 (the index after the comma) of the SimSun collection from the classpath with
     * Identity-H encoding and embedding, and sets it as the document font. A missing font resource
     * raises IOException, which is turned into a JimuReportException naming the font dependency to
     * add.
     */
    private void applyDocumentFont(PdfFont defaultFont, Document doc) {
        try {
            defaultFont = PdfFontFactory.createFont("jmreport/font/SIMSUN.TTC,0", PdfEncodings.IDENTITY_H, true);
            doc.setFont(defaultFont);
        } catch (IOException e) {
            throw new JimuReportException("请引入jimureport-font jar包：\n"
                    + "<dependency>\n" + "  <groupId>org.jeecgframework.jimureport</groupId>\n"
                    + "  <artifactId>jimureport-font</artifactId>\n" + "  <version>1.1.0</version>\n" + "</dependency>");
        }
    }

    /**
     * Slot 0 of the result is the row's height in pixels. It starts from the row height, is
     * replaced by the layer height when a cell holds a known virtual layer, and is raised to a
     * merged cell's own height when that is larger. Cells covered by another merge are skipped.
     * Example: a 25 px row with a merged cell of height 40 gives 40.
     */
    private int[] calcRowHeight(JSONObject rowCells, Integer rowHeightPx, int rowNo) {
        float merLength = 0;
        int rowHeight = rowHeightPx;
        int[] res = new int[2];
        for (String colKey : rowCells.keySet()) {
            if (this.isInMerge(rowNo, Integer.parseInt(colKey))) {
                continue;
            }
            JSONObject cellObj = rowCells.getJSONObject(colKey);
            if (cellObj.containsKey("virtual")) {
                // 有图层
                String layerId = cellObj.getString("virtual");
                LayerItem layerItem = this.layerMap.get(layerId);
                if (oConvertUtils.isNotEmpty(layerItem)) {
                    // The layer's height replaces the current value outright, whether larger or
                    // smaller, so the last layer cell in the row decides.
                    rowHeight = layerItem.getHeight();
                }
            }
            if (cellObj.containsKey("merge")) {
                if (cellObj.containsKey("height")) {
                    int meHeight = cellObj.getInteger("height");
                    if (meHeight > rowHeight) {
                        rowHeight = meHeight;
                    }
                }

            }
        }
        res[0] = rowHeight;
        res[1] = (int) merLength;
        return res;
    }

    /**
     * 构造行
     *
     * @param rowNo
     * @param rowCells
     * @param rowHeightPx
     * @return
     */
    private RowResult buildRow(int rowNo, JSONObject rowCells, Integer rowHeightPx, int tableSize, int pageNo,
                               PdfDocument pdfDocument, PdfFont defaultFont) {
        // Builds the iText cells of one row and reports its heights. rowHeightPx is the row's own
        // height; rowHeight comes from calcRowHeight and also decides lastPage. Cells stop at
        // maxColumnIndex or once their summed width passes tableWidth. If any cell's style has
        // CSS, both heights grow by 1 px.
        Cell cell;
        List<Cell> cells = new ArrayList<Cell>();
        //=======计算行高===start
        if (rowHeightPx == null) {
            rowHeightPx = this.defaultRowHeight;
        }
        int[] size = this.calcRowHeight(rowCells, rowHeightPx, rowNo);
        // 行高
        int rowHeight = size[0];
        // 本行写入后是否需要换页
        boolean lastPage = false;
        // Same test as the render loop but using the calcRowHeight height; true means this row
        // opens a new page, so buildCell must rebuild merged cells that began on the previous
        // page.
        if (tableSize + rowHeight + CELL_PADDING > this.paperHeight) {
            lastPage = true;
        }
        boolean hasCellCss = false;
        //=======计算行高===end
        float rowWidth = 0;
        // 遍历循环所有单元格
        for (String colKey : rowCells.keySet()) {

            int colNo = Integer.parseInt(colKey);
            // Cells arrive in ascending column order, so break ends the row at the first column
            // beyond the page; maxColumnIndex -1 means every column fits.
            if (this.maxColumnIndex > 0 && colNo > this.maxColumnIndex) {
                // 超出一页宽度的列不导出
                break;
            }
            // 跳过 -1 列
            if (colNo == -1) {
                continue;
            }
            // 获取单元格对象
            JSONObject cellObj = rowCells.getJSONObject(colKey);
            // Pdf单元格
            cell = this.buildCell(rowNo, colNo, cellObj, rowHeightPx, rowHeight, lastPage, pdfDocument, defaultFont);
            if (cell != null) {
                // Width in points set by buildCell; when the running sum exceeds tableWidth, the
                // row ends and this cell is left out.
                rowWidth += cell.getWidth().getValue();
                if (rowWidth > this.tableWidth) {
                    break;
                }
                cells.add(cell);
            }
            // Once any cell in the row has CSS the flag stays true, so it is also passed to
            // updateVirtualLayer for every later cell in the row.
            if (!hasCellCss) {
                // 获取真正的单元格样式
                CellStyle2 cellStyle = this.getCellStyle(cellObj.getInteger("style"));
                if (cellStyle.hasCss()) {
                    hasCellCss = true;
                }
            }
            // Runs for each cell, including those buildCell returned null for, so layers anchored
            // in covered positions are still positioned.
            this.updateVirtualLayer(cellObj, rowNo, colNo, pageNo, hasCellCss);

        }
        // 有单元格样式时 行高加1
        if (hasCellCss) {
            rowHeightPx = rowHeightPx + 1;
            rowHeight = rowHeight + 1;
        }
        int mergeHeight = size[1];
        if(mergeHeight > rowHeight) {
            rowHeight = mergeHeight;
        }
        return new RowResult(cells, rowHeightPx, rowHeight, hasCellCss);
    }


    //行合并 到一半 另外一半继续写，默认是复制 第一行 合并单元格属性 来实现的
    private Cell buildCell(int rowNo, int colNo, JSONObject cellObj, Integer rowHeightPx, int rowHeight, boolean lastPage,
                           PdfDocument pdfDocument, PdfFont defaultFont) {
        // Builds one iText cell, or returns null when the position is covered by a merged cell
        // drawn elsewhere. Width is the sum of the spanned column widths. Height is rowHeight for
        // row spans and rowHeightPx otherwise, both in points. Content depends on display: image,
        // QR code, barcode, diagonal split text or formatted text. newCetObj stays true unless the
        // cell was rebuilt from the cache.
        boolean newCetObj = true;
        CellRange mergeRange = this.findMergeRange(rowNo, colNo);
        if (mergeRange != null) {
            // 合并单元格左上角的坐标位置
            int sri = mergeRange.getSri();
            int sci = mergeRange.getSci();
            // Covered positions normally produce nothing because the top-left cell spans them.
            // Only when this row opens a new page and lies below the merge's first row is the cell
            // rebuilt as a new top-left cell.
            if (!lastPage || rowNo <= sri) {
                // 未换页时 合并单元格的其余位置不写数据
                return null;
            }
            // 已经换页了 用上一页已经缓存的对象数据
            cellObj = this.cloneMergedCell(sri, sci, rowNo);
            // The clone carries a lowered row span. Example: a merge starting at row 10 with merge
            // [4,0] covers rows 10 to 14; breaking at row 12 gives merge [2,0], so rowspan 3
            // covers rows 12 to 14.
            if (cellObj == null) {
                return null;
            }
            newCetObj = false;
        }
        // 样式
        CellStyle2 cellStyle = this.getCellStyle(cellObj.getInteger("style"));
        String cellText = cellObj.getString("text");
        String disPlay = cellObj.getString("display");
        int rowspan = 1;
        int colspan = 1;
        float width;
        float height;
        float marginTop = 0;
        float marginLeft = 0;
        // ===============  计算宽高 start ===========
        JSONArray merArr = cellObj.getJSONArray("merge");
        // merge holds extra rows then extra columns, so [1,2] gives rowspan 2 and colspan 3.
        if (merArr != null) {
            // 行合并
            rowspan = rowspan + merArr.getInteger(0);
            // 列合并
            colspan = colspan + merArr.getInteger(1);
            // 合并列超出一页宽度时 截断
            if (this.maxColumnIndex > 0) {
                // Index of the last spanned column. Example: colNo 5, colspan 4 and maxColumnIndex
                // 6 give 8, so colspan drops to 2 and the cell covers columns 5 and 6 only.
                int realColspan = colNo + colspan - 1;
                if (realColspan > this.maxColumnIndex) {
                    colspan = colspan - (realColspan - this.maxColumnIndex);
                }
            }
            if (colspan > 1) {
                // 合并列,计算合并单元格宽度
                int i = colspan;
                int diff = 0;
                int myWidth = 0;
                while (i > 1) {
                    i = colspan - diff;
                    myWidth += this.columnsWidth.get(colNo + diff);
                    diff++;
                }
                width = myWidth;
            } else {
                // 合并行,合并单元格宽度和普通单元格宽度一样
                width = this.columnsWidth.get(colNo);
            }
            // Only cells read from the JSON are cached; clones made for a page break leave the
            // cache pointing at the original top-left cell.
            if (newCetObj) {
                // 缓存 合并数据
                this.cacheMergeCell(rowNo, colNo, cellObj);
            }
        } else {
            width = this.columnsWidth.get(colNo);
        }
        // A row-spanning cell takes the computed height; a single-row cell takes the row's own
        // pixel height.
        if (rowspan > 1) {
            height = this.toPoints(rowHeight);
        } else {
            height = this.toPoints(rowHeightPx);
        }
        Cell cell = new Cell(rowspan, colspan);
        // 无边框
        cell.setBorder(Border.NO_BORDER);
        // 去除所有padding
        cell.setPadding(0);
        cell.setWidth(width);
        cell.setHeight(height);
        // 设置边框 返回边框宽度
        float[] borderWidths = cellStyle.applyBorder(cell);
        // Keeps the first width returned by applyBorder per column; a later cell in the same
        // column overwrites it.
        this.cellBorderWidthMap.put(colNo, borderWidths[0]);
        // 设置字体大小/粗体/斜体
        cellStyle.applyFont(cell, rowHeight);

        // =========计算宽高 end ========
        if ("img".equals(disPlay)) {
            // An image cell with no path stays empty but keeps its size and border.
            if (oConvertUtils.isNotEmpty(cellText)) {
                this.addImageCell(cell, cellText, width, height);
            }
        } else if ("qrcode".equals(disPlay)) {
            this.addQrcodeCell(cell, cellObj, width, height);
        } else if ("barcode".equals(disPlay)) {
            this.addBarcodeCell(cell, cellObj, width, height);
        } else if (cellObj.containsKey("lineStart")) {
            this.addDiagonalTextCell(cell, cellText, cellObj.get("lineStart"), width, height, cellStyle, pdfDocument, defaultFont);
        } else {
            if (cellText == null) {
                cellText = "";
            }
            // formatCellText returns an empty string when no format applies or formatting fails,
            // and the raw text is then used below.
            String formattedText = this.formatCellText(cellObj, cellStyle, cellText);
            // 格式化结果为空时 用原文本
            Paragraph paragraph = new Paragraph(oConvertUtils.isNotEmpty(formattedText) ? formattedText : cellText);
            // 去除所有padding
            paragraph.setPadding(0);
            paragraph.setMargin(0);
            // A 3 pt inset on both sides keeps text off the borders, while top and bottom stay
            // flush.
            paragraph.setPaddingLeft(3);
            paragraph.setPaddingRight(3);
            // 必须设定 不能自动调整高度
            paragraph.setWidth(UnitValue.createPercentValue(100));
            cell.add(paragraph);
        }
        return cell;
    }

    /***
     * 合并单元格跨页,缓存合并单元格
     * @param rowNo
     * @param colNo
     * @param cellObj
     */
    private void cacheMergeCell(int rowNo, int colNo, JSONObject cellObj) {
        // The key combines the top-left position, e.g. row 10 and column 3 give row10col3;
        // cloneMergedCell rebuilds the same key from a merge range's start.
        String key = "row" + rowNo + "col" + colNo;
        this.mergeCellMap.put(key, cellObj);
    }

    /***
     * 克隆合并单元对象
     * @param sri 合并单元格左上角行号,决定合并单元格索引值
     * @param sci 合并单元格左上角列号,决定合并单元格索引值
     * @param realRowNo 真正进行分页的单元格所在行号
     * @return  合并数据的json对象
     */
    private JSONObject cloneMergedCell(int sri, int sci, int realRowNo) {
        // Expects the top-left cell to have been cached by buildCell on an earlier page. The copy
        // is made by a JSON round trip, so lowering its row span leaves the cached original intact
        // for later breaks within the same merge.
        String key = "row" + sri + "col" + sci;
        JSONObject cellObj = this.mergeCellMap.get(key);
        // 已经渲染了的行数
        int rowRended = realRowNo - sri;
        // 根据剩余行数调低行合并数
        JSONObject clone = JSONObject.parseObject(cellObj.toJSONString());
        JSONArray merArr = clone.getJSONArray("merge");
        merArr.set(0,merArr.getInteger(0) - rowRended);
        clone.put("merge", merArr);
        return clone;
    }

    /**
     * 记录虚拟图层在pdf中的位置
     *
     * @param cellObj   单元格对象
     * @param rowNo     单元格行号
     * @param colNo     单元格列号
     * @param pageNo    当前页码
     * @param hasCellCss
     */
    private void updateVirtualLayer(JSONObject cellObj, int rowNo, int colNo, int pageNo, boolean hasCellCss) {
        // Records where a layer anchored in this cell goes: left from columnLeftMap in points, top
        // from lastTop in pixels (the top of this row on the current page), plus row, column and
        // page. A known layer is positioned only when isStartCell holds for this cell. An unknown
        // layer id gets a fresh LayerItem stored under that id.
        boolean canTop2Pdf = false;
        if (cellObj.containsKey("virtual")) {
            // 图层处理
            String virtualLayerId = cellObj.getString("virtual");
            int canDealLayer = 0;
            LayerItem layer = this.layerMap.get(virtualLayerId);
            if (layer == null) {
                // 没有对应的图层定义 新建图层对象直接定位
                canTop2Pdf = true;
                layer = new LayerItem();
            } else {
                canTop2Pdf = layer.isStartCell(rowNo, colNo);
            }
            // 只有图层的起始单元格记录图层位置
            if (canTop2Pdf) {
                Float cellLeft = this.columnLeftMap.get(colNo);
                if (cellLeft == null) {
                    cellLeft = 0f;
                }

                layer.setPosition(cellLeft, this.lastTop, rowNo, colNo, pageNo);
                layer.setLeftBorder(hasCellCss);
                // 重新赋值
                this.layerMap.put(virtualLayerId, layer);
            }
        }
    }

    /**
     * Loads the bytes through loadImageBytes and sizes the image to exactly the cell's width and
     * height, centred in the cell.
     */
    private void addImageCell(Cell cell, String imagePath, float width, float height) {
        byte[] imgb = this.loadImageBytes(imagePath);
        Image screenShot = new Image(ImageDataFactory.create(imgb));
        screenShot.setWidth(width);
        screenShot.setHeight(height);
        cell.setPadding(0);
        cell.add(screenShot);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
    }

    /**
     * Barcode height comes from the cell's display config in pixels, converted to points; without
     * a config, or with height 0, the cell height is used. The image is shown 10 pt narrower and
     * shorter than requested, e.g. 150 by 30 becomes 140 by 20, inside a full-width centred
     * paragraph.
     */
    private void addBarcodeCell(Cell cell, JSONObject cellObj, float width, float height) {
        int configHeight = 0;
        float currHeight = 0;
        String text = cellObj.getString("text");
        Integer configKey = cellObj.getInteger("config");
        if (configKey != null) {
            // 条形码高度
            Object barcodeConfig = this.displayConfig.get(configKey);
            if (oConvertUtils.isNotEmpty(barcodeConfig)) {
                JSONObject configObj = JSONObject.parseObject(barcodeConfig.toString());
                configHeight = configObj.getInteger("height");
                currHeight = this.toPoints(configHeight);
            }
        }
        if (configHeight == 0) {
            currHeight = height;
        }
        byte[] imgb = GoogleBarCodeUtils.createCodeToFile(text, "barcode", (int)width,(int)currHeight);
        Image screenShot = new Image(ImageDataFactory.create(imgb));
        screenShot.setWidth(width - 10);
        screenShot.setHeight(currHeight - 10);
        cell.setPadding(0);
        Paragraph p = new Paragraph();
        p.setWidth(UnitValue.createPercentValue(100));
        p.add(screenShot);
        cell.add(p);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
        cell.setTextAlignment(TextAlignment.CENTER);
    }

    /**
     * QR codes are square. With a config entry, the side is the smaller of its width and height in
     * pixels, converted to points. Without a config key, it is the smaller of the cell's width and
     * height in points. A config key whose entry is empty leaves the side at 0.
     */
    private void addQrcodeCell(Cell cell, JSONObject cellObj, float width, float height) {
        String text;
        text = cellObj.getString("text");
        float currWidth = 0;
        Integer configKey = cellObj.getInteger("config");
        if (configKey != null) {
            Object qrcodeConfig = this.displayConfig.get(configKey);
            // 二维码高度
            if (oConvertUtils.isNotEmpty(qrcodeConfig)) {
                JSONObject configObj = JSONObject.parseObject(qrcodeConfig.toString());
                int configWidth = configObj.getInteger("width");
                int configHeight = configObj.getInteger("height");
                if (configWidth > configHeight) {
                    configWidth = configHeight;
                }
                currWidth = this.toPoints(configWidth);
            }
        } else {
            // height and width 比较
            currWidth = width > height ? height : width;
        }
        // The code is generated at the side length truncated to a whole number and then displayed
        // at the exact side.
        byte[] qrcodeBytes = GoogleBarCodeUtils.createCodeToFile(text, "qrcode", (int) currWidth, (int) currWidth);
        Image screenShot = new Image(ImageDataFactory.create(qrcodeBytes));
        screenShot.setWidth(currWidth);
        screenShot.setHeight(currWidth);
        cell.setPadding(0);
        cell.add(screenShot);
        cell.setVerticalAlignment(VerticalAlignment.MIDDLE);
        cell.setHorizontalAlignment(HorizontalAlignment.CENTER);
    }

    /**
     * Draws a cell split by diagonal lines: the labels and lines go onto a form XObject the size
     * of the cell, which is then added as an auto-scaled image. lineStart lefttop starts the lines
     * at the top-left corner; any other value starts them at the bottom-left. Text with one part,
     * or more than three, draws neither labels nor lines.
     */
    private void addDiagonalTextCell(Cell cell, String text, Object lineStart, float width, float height, CellStyle2 cellStyle, PdfDocument pdfDocument, PdfFont defaultFont) {
        String lineStartType = lineStart.toString();
        // The pipe is escaped because split takes a regular expression.
        String[] cellTexts = text.split("\\|");
        int fontSize = cellStyle.getFontSize();
        // PDF coordinates start at the bottom-left, so y = height is the cell's top edge in the
        // drawing code.
        Rectangle rect = new Rectangle(0, 0, width, height);
        PdfFormXObject xObj = new PdfFormXObject(rect);
        xObj.makeIndirect(pdfDocument);
        PdfCanvas canvas = new PdfCanvas(xObj, pdfDocument);
        if (null == defaultFont) {
            try {
                defaultFont = PdfFontFactory.createFont("jmreport/font/SIMSUN.TTC,0", PdfEncodings.IDENTITY_H, true);
            } catch (IOException e) {
                throw new JimuReportException("请引入jimureport-font jar包：\n"
                        + "<dependency>\n" + "  <groupId>org.jeecgframework.jimureport</groupId>\n"
                        + "  <artifactId>jimureport-font</artifactId>\n" + "  <version>1.1.0</version>\n" + "</dependency>");
            }
        }
        canvas.setFontAndSize(defaultFont, fontSize);
        if("lefttop".equals(lineStartType)) {
            this.drawLeftTopTexts(cellTexts, width, height, cellStyle, canvas);
        } else {
            this.drawRightBottomTexts(cellTexts, width, height, cellStyle, canvas);
        }
        Image image = new Image(xObj);
        image.setWidth(width);
        image.setHeight(height);
        image.setAutoScale(true);
        image.setBorder(Border.NO_BORDER);
        cell.add(image);
    }

    /**
     * Lines fan out from the top-left corner (0, height). With two labels, the second sits near
     * the upper right and the first near the lower left. With three, the middle label sits near
     * the bottom between the two lines. Right-side labels shift left by 2 points per character to
     * stay inside the cell.
     */
    private void drawLeftTopTexts(String[] cellTexts, float width, float height, CellStyle2 cellStyle, PdfCanvas canvas) {
        String bgcolor = cellStyle.getBgcolor();
        String color = cellStyle.getColor();
        int[] fgColorRgb = this.parseColor(color);
        this.parseColor(bgcolor);
        DeviceRgb fgColor = new DeviceRgb(0, 0, 0);
        // Colours fall back to black unless parseColor returns at least three components.
        if(null != fgColorRgb && fgColorRgb.length > 2) {
            fgColor = new DeviceRgb(fgColorRgb[0], fgColorRgb[1], fgColorRgb[2]);
        }

        DeviceRgb bgColor = new DeviceRgb(255, 255, 255);

        if(null != fgColorRgb && fgColorRgb.length > 2) {
            bgColor = new DeviceRgb(fgColorRgb[0], fgColorRgb[1], fgColorRgb[2]);
        }

        canvas.setFillColor(bgColor);

        canvas.setColor(fgColor, false);
        canvas.setStrokeColor(fgColor);
        if(cellTexts.length == 2) {
            canvas.beginText().moveText(width * 0.8 - cellTexts[1].length() * 2, height * 0.7);
            canvas.showText(cellTexts[1]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.1);
            canvas.showText(cellTexts[0]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, height).lineTo(width, 0).stroke();
        }
        if(cellTexts.length == 3) {
            canvas.beginText().moveText(width * 0.8 - cellTexts[2].length() * 2, height * 0.7);
            canvas.showText(cellTexts[2]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.1);
            canvas.showText(cellTexts[0]).endText();
            canvas.beginText().moveText(width * 0.7 - cellTexts[1].length() * 2, height * 0.1);
            canvas.showText(cellTexts[1]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, height).lineTo(width, height * 0.3).stroke();
            canvas.moveTo(0, height).lineTo(width * 0.7, 0).stroke();
        }
    }

    /**
     * Lines start at the bottom-left corner (0, 0). With two labels, the first sits upper left and
     * the second lower right of the line rising to the top-right corner. With three, the lines end
     * at (0.7 width, top) and (right, 0.7 height).
     */
    private void drawRightBottomTexts(String[] cellTexts, float width, float height, CellStyle2 cellStyle, PdfCanvas canvas) {
        String bgcolor = cellStyle.getBgcolor();
        String color = cellStyle.getColor();
        int[] rgb = this.parseColor(color);
        this.parseColor(bgcolor);
        DeviceRgb fgColor = new DeviceRgb(0, 0, 0);
        if(null != rgb && rgb.length > 2) {
            fgColor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }
        DeviceRgb bgColor = new DeviceRgb(255, 255, 255);
        if(null != rgb && rgb.length > 2) {
            bgColor = new DeviceRgb(rgb[0], rgb[1], rgb[2]);
        }

        canvas.setFillColor(bgColor);

        canvas.setColor(fgColor, false);
        canvas.setStrokeColor(fgColor);
        
        if(cellTexts.length == 2) {
            canvas.beginText().moveText(width * 0.1, height * 0.7);
            canvas.showText(cellTexts[0]).endText();
            canvas.beginText().moveText(width * 0.8 - cellTexts[1].length() * 2, height * 0.3);
            canvas.showText(cellTexts[1]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, 0).lineTo(width, height).stroke();
        }
        if(cellTexts.length == 3) {
            canvas.beginText().moveText(width * 0.8 - cellTexts[1].length() * 2, height * 0.8);
            canvas.showText(cellTexts[1]).endText();
            canvas.beginText().moveText(width * 0.7 - cellTexts[2].length() * 2, height * 0.1);
            canvas.showText(cellTexts[2]).endText();
            canvas.beginText().moveText(width * 0.1, height * 0.8);
            canvas.showText(cellTexts[0]).endText();
            canvas.setLineWidth(0.5f);
            canvas.moveTo(0, 0).lineTo(width * 0.7, height).stroke();
            canvas.moveTo(0, 0).lineTo(width, height * 0.7).stroke();
        }
    }

    /**
     * Accepts rgb(r,g,b) or #rrggbb and returns the three components, otherwise an empty array.
     * Examples: rgb(12,34,56) gives [12, 34, 56] and #ff8800 gives [255, 136, 0], while #f80 is
     * under 7 characters and gives an empty array.
     */
    private int[] parseColor(String color) {
        int[] rgb = {};
        if(color.contains("rgb")) {
            int r = 0,g = 0,b = 0;
            color = color.replace("rgb", "");
            color = color.replace("(", "");
            color = color.replace(")", "");
            String[] strings = color.split(",");
            if(strings.length == 3) {
                r = Integer.parseInt(strings[0]);
                g = Integer.parseInt(strings[1]);
                b = Integer.parseInt(strings[2]);
                rgb = new int[]{r, g, b};
            }
        }else if(color.contains("#")) {
            if(color.length() > 6) {
                String colorR = color.substring(1, 3);
                String colorG = color.substring(3, 5);
                String colorB = color.substring(5, 7);
                int r = Integer.parseInt(colorR, 16);
                int g = Integer.parseInt(colorG, 16);
                int b = Integer.parseInt(colorB, 16);
                rgb = new int[]{r, g, b};
            }
        }
        return rgb;
    }

    /**
     * 获取单元格样式 没有则返回默认
     *
     * @param styleIndex
     * @return
     */
    private CellStyle2 getCellStyle(Integer styleIndex) {
        // Each call builds a new CellStyle2 with the current ratio, so nothing is cached between
        // cells.
        if (styleIndex == null) {
            return new CellStyle2(this.ratio, null);
        }
        JSONObject styleObj = this.styles.getJSONObject(styleIndex);
        return new CellStyle2(this.ratio, styleObj);
    }

    /**
     * 行排序
     *
     * @param rows
     * @return
     */
    public static JSONObject sortRows(JSONObject rows) {
        // 获取所有的key
        List<Integer> keyIntList = new ArrayList<>();
        // Keeps only numeric keys: empty keys and the markers NaN, len and cells are skipped, and
        // any other non-numeric key makes parseInt throw. Sorting as integers puts 10 after 9, not
        // after 1. JSONObject(true) keeps insertion order, so iterating the result follows row
        // number.
        for (String key : rows.keySet()) {
            if (oConvertUtils.isNotEmpty(key) && !"NaN".equals(key) && !"len".equals(key) && !"cells".equals(key)) {
                // key 转换成int
                keyIntList.add(Integer.parseInt(key));
            }
        }
        // 升序排列
        Collections.sort(keyIntList);
        JSONArray jSONArray = new JSONArray();
        // 有序的JSONObject
        JSONObject rowSorted = new JSONObject(true);
        for (Integer index : keyIntList) {
            JSONObject rowJsonObject = rows.getJSONObject(String.valueOf(index));
            jSONArray.add(rowJsonObject);
            rowSorted.put(String.valueOf(index), rowJsonObject);
        }
        return rowSorted;
    }

    /**
     * Lays columns left to right while they fit the printable width, recording each column's left
     * offset in columnLeftMap. Example: A4 is 595 pt wide, so with marginX 20 the limit is 555.
     * Seven 75 pt columns fit (525), and the eighth would reach 600, setting maxColumnIndex 6 and
     * tableWidth 525. If all columns fit, maxColumnIndex stays -1.
     */
    private float[] getColumnWidthArray() {
        // 页面可用宽度
        float pageWidth = this.pageSize.getWidth() - this.printConfig.getMarginX() * 2;
        // 总共列数
        int totalCol = this.columnsWidth.size();
        List<Float> fittingWidths = new ArrayList<>();
        float accumulatedWidth = 0;
        for (int i = 0; i < totalCol; i++) {
            this.columnLeftMap.put(i, accumulatedWidth);
            float colWidth = this.columnsWidth.get(i);
            accumulatedWidth = accumulatedWidth + colWidth;
            if (accumulatedWidth > pageWidth) {
                accumulatedWidth = accumulatedWidth - colWidth;
                this.maxColumnIndex = i - 1;
                break;
            }
            fittingWidths.add(colWidth);
        }
        this.tableWidth = accumulatedWidth;
        float[] columnsWidthArr = new float[fittingWidths.size()];
        for (int i = 0; i < fittingWidths.size(); i++) {
            columnsWidthArr[i] = fittingWidths.get(i);
        }
        return columnsWidthArr;
    }

    /**
     * 打印配置处理
     *
     * @param contentObject
     */
    private void initPrintConfig(JSONObject contentObject) {
        // Falls back to a default PrintConfig when the JSON has none. paperHeight is the printable
        // height converted back to pixels: A4 is 842 pt high, so marginY 30 and ratio 0.75 give
        // (842 - 60) / 0.75, rounded to 1043.
        JSONObject printConfigObj = contentObject.getJSONObject("printConfig");
        if (printConfigObj != null) {
            this.printConfig = new PrintConfig(printConfigObj);
        } else {
            this.printConfig = new PrintConfig();
        }
        this.pageSize = this.printConfig.getPdfPageSize();
        this.paperHeight = Math.round((this.pageSize.getHeight() - this.printConfig.getMarginY() * 2) / this.ratio);
    }

    /**
     * 登记合并单元格范围
     *
     * @param merArr 两个范围
     * @param startRowNo 起始行号
     * @param startColNo 起始列号
     * @return
     */
    private int[] registerMerge(JSONArray merArr, int startRowNo, int startColNo) {
        // Ends are inclusive: a cell at row 3, column 2 with merge [1,2] registers rows 3 to 4 and
        // columns 2 to 4. The ends are returned so computeRange can widen allRange.
        int endRowNo =  startRowNo + merArr.getInteger(0);
        int endColNo =  startColNo + merArr.getInteger(1);
        CellRange merCellRange = new CellRange(startRowNo, endRowNo, startColNo, endColNo);
        this.mergesIndex.add(merCellRange);
        return new int[]{endRowNo, endColNo};
    }

    /**
     * 判断单元格是否处于合并单元格范围内,若是,则直接跳过不处理
     *
     * @param rowNo
     * @param colNo
     * @return
     */
    private boolean isInMerge(int rowNo, int colNo) {
        // Scans ranges in registration order and stops at the first that decides. A range whose
        // top-left is this cell answers false at once, even if a later range would contain it;
        // otherwise the first range containing the cell answers true.
        boolean inMerg = false;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange merCellRange = this.mergesIndex.get(i);
            int sci = merCellRange.getSci();
            int eci = merCellRange.getEci();
            int sri = merCellRange.getSri();
            int eri = merCellRange.getEri();
            if(sri == rowNo && sci == colNo) {
                inMerg = false;
                break;
            }
            if ((sri <= rowNo && eri >= rowNo) && (sci <= colNo && eci >= colNo)) {
                inMerg = true;
                break;
            }
        }
        return inMerg;
    }

    /**
     * Same scan as isInMerge, but returns the covering range, or null when the cell is a range's
     * top-left or lies in no range.
     */
    private CellRange findMergeRange(int rowNo, int colNo) {
        CellRange many = null;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange merCellRange = this.mergesIndex.get(i);
            int sci = merCellRange.getSci();
            int eci = merCellRange.getEci();
            int sri = merCellRange.getSri();
            int eri = merCellRange.getEri();
            if(sri == rowNo && sci == colNo) {
                break;
            }
            if ((sri <= rowNo && eri >= rowNo) && (sci <= colNo && eci >= colNo)) {
                many = merCellRange;
                break;
            }
        }
        return many;
    }

    /**
     * Order matters: trimRows and initRow use allRange and mergesIndex from computeRange, and
     * computeColumnWidths sizes columns 0 to the end column found there.
     */
    private void prepare() {
        // 计算最大 行和列 coordinate[row,col]
        this.computeRange();
        // 去除空行
        this.trimRows();
        // 计算列宽
        this.computeColumnWidths();
    }

    /**
     * A row counts as empty when it has no cells or no cell with non-empty text. Once a cell with
     * a virtual layer has been seen, empty texts from that cell on count as a space, so a row
     * anchoring a layer is kept.
     */
    private boolean isEmptyRow(JSONObject row) {
        if (row == null) {
            return true;
        }
        if ("{}".equals(row.toJSONString())) {
            return true;
        }
        if (!row.containsKey("cells")) {
            return true;
        }
        JSONObject cells = row.getJSONObject("cells");
        if (cells == null || "{}".equals(cells.toJSONString())) {
            return true;
        }
        boolean allEmpty = true;
        JSONObject colObj;
        boolean hasVirual = false;
        for (String colKey : cells.keySet()) {
            colObj = cells.getJSONObject(colKey);
            if (colObj.containsKey("virtual")) {
                hasVirual = true;
            }
            if (colObj.containsKey("text")) {
                String text = colObj.getString("text");
                // 存在虚拟图层 不能算作空行
                if (hasVirual && "".equals(text)) {
                    text = " ";
                }
                if (text != null && !"".equals(text)) {
                    allEmpty = false;
                    break;
                }
            }
        }
        return allEmpty;
    }

    /**
     * 去除末尾空行 补齐行的单元格
     *
     * @return
     */
    private void trimRows() {

        // Walks rows 0 to allRange's end row, creating missing rows, normalising each with initRow
        // and tracking empty rows. Every non-empty row clears the collected indices, all of which
        // lie below it, so only empty rows after the last non-empty one are removed. Example: rows
        // 0 and 2 empty, 1 and 3 with data, 4 and 5 empty; rows 4 and 5 go, rows 0 and 2 stay.
        JSONObject row;
        Set<Integer> posibaleLosIndex = new HashSet<>();
        for (int i = 0; i <= this.allRange.getEri(); i++) {
            String rowKey = String.valueOf(i);
            row = this.rows.getJSONObject(rowKey);
            if (row == null || this.isEmptyRow(row)) {
                // 空行
                posibaleLosIndex.add(i);
            } else {
                Set<Integer> posibaleLosIndexTmp = new HashSet<>();
                for (Integer integer : posibaleLosIndex) {
                    if (integer > i) {
                        posibaleLosIndexTmp.add(integer);
                    }
                }
                posibaleLosIndex = posibaleLosIndexTmp;
            }
            if (row == null) {
                this.rows.put(rowKey, new JSONObject());
            }
            this.initRow(this.rows.getJSONObject(rowKey), i);
        }
        // 删除最后一个非空行之后的空行
        for (Integer integer : posibaleLosIndex) {
            this.rows.remove(String.valueOf(integer));
        }
        // Runs after trimming, so rows needed only to hold a layer's cells are added back. New
        // keys land at the end of the ordered map, hence the sort that follows.
        this.fillVirtualCells();
        // 需要排序
        this.rows = TableRender.sortRows(this.rows);
    }

    /**
     * 计算虚拟图层占用的单元格
     * 用于保存虚拟单元格 的行号和列号
     * 虚拟单元格的行列设置为空text
     * virtualCellMap存放占据的行
     */
    private void fillVirtualCells() {
        // Keys are row_column, e.g. 5_1. The row and cell are created if absent, and a missing
        // text becomes a single space, so the position exists and has text when rows are rendered.
        for (String key : this.virtualCellMap.keySet()) {
            String[] arrStr = key.split("_");
            String row = arrStr[0];
            String col = arrStr[1];
            JSONObject rowData = this.rows.getJSONObject(row);
            if (rowData == null) {
                rowData = new JSONObject();
                this.rows.put(row, rowData);
            }
            // 保证引用上级作用域中的对象
            JSONObject cells = rowData.getJSONObject("cells");
            if (cells == null) {
                cells = new JSONObject();
                rowData.put("cells", cells);
            }
            JSONObject cellData = cells.getJSONObject(col);
            if (cellData == null) {
                // 无数据时 补一个单元格 用于撑开图层位置
                cellData = new JSONObject();
                cells.put(col, cellData);
            }
            if (cellData.getString("text") == null) {
                cellData.put("text", " ");
            }
        }

    }

    /**
     *
     * 初始化/整理行 对象
     * @param rowObj
     * @param rowNo
     */
    private void initRow(JSONObject rowObj, int rowNo) {
        // Makes every column in allRange present in the row: missing cells get empty text and
        // merged cells without text get a space. For a cell anchoring a known layer, the position
        // rowNo plus the layer's rowspan in the same column goes into virtualCellMap; e.g. row 2
        // with rowspan 3 in column 1 gives 5_1, for fillVirtualCells to create.
        if (!rowObj.containsKey("cells")) {
            rowObj.put("cells", new JSONObject());
        }
        // 遍历定义范围的所有列 以便后面统一处理
        for (int colNo = this.allRange.getSci(); colNo <= this.allRange.getEci(); colNo++) {
            String key = String.valueOf(colNo);
            JSONObject cellObj = rowObj.getJSONObject("cells").getJSONObject(key);
            if (cellObj == null) {
                cellObj = new JSONObject();
                cellObj.put("text", "");
                rowObj.getJSONObject("cells").put(key, cellObj);
            } else {
                if (cellObj.get("text") == null && cellObj.containsKey("merge")) {
                    cellObj.put("text", " ");
                }
                if (cellObj.containsKey("virtual")) {
                    String layerId = cellObj.getString("virtual");
                    LayerItem layerItem = this.layerMap.get(layerId);
                    if (layerItem != null) {
                        int rowspan = layerItem.getRowspan();
                        rowspan += rowNo;
                        this.virtualCellMap.put(rowspan + "_" + key, 1);
                    }
                }
            }
        }
        // Pads from column 0 up to the first present column; e.g. a first column of 2 adds columns
        // 1 and 0 with empty text. The cells are sorted again afterwards because padding appends
        // keys out of order.
        if (rowObj.containsKey("cells") && !this.clearEmpty) {
            // 从第0列补齐到最小列
            Set<String> cellCols = rowObj.getJSONObject("cells").keySet();
            int minCol = 99;
            for (String colStr : cellCols) {
                int col = Integer.parseInt(colStr);
                if (col < minCol) {
                    minCol = col;
                }
            }
            JSONObject pos;
            while (minCol > 0) {
                pos = new JSONObject();
                pos.put("text", "");
                rowObj.getJSONObject("cells").put("" + (--minCol), pos);
            }
        }
        rowObj.put("cells", sortRows(rowObj.getJSONObject("cells")));
    }

    /**
     * 计算行,列范围(startRowNo,endRowNo,startColNo,endColNo)
     * 计算合并单元格范围
     *
     * @param
     * @return
     */
    private void computeRange() {
        // A single pass over all rows sorts each row's cells, registers merges, evaluates formula
        // texts and removes cells that carry nothing. It also widens the row and column bounds
        // with every kept cell and merge end. The minimums start at 999 and the maximums at 0, so
        // any kept cell replaces them.
        Set<String> rowsKeySet = this.rows.keySet();
        this.mergesIndex = new ArrayList<>();
        boolean isFirstPage = true;
        int maxRowNo = 0;
        int minRowNo = 999;
        int minColNo = 999;
        int maxColNo = 0;

        // 临时变量
        JSONObject cellsBackup;
        JSONObject colObj;
        for (String rowKey : rowsKeySet) {
            // 获取行对象
            JSONObject rowObj = this.rows.getJSONObject(rowKey);
            if (rowObj == null || !rowObj.containsKey("cells")) {
                // 可能出现 缺失cells 节点的情况 往下走会抛空指针异常
                continue;
            }
            // 获取行单元格
            cellsBackup = sortRows(rowObj.getJSONObject("cells"));
            // Writes the sorted cells back so later passes see columns in numeric order.
            rowObj.put("cells", cellsBackup);
            // 有的行完全空不存在cells属性
            if (cellsBackup == null) {
                continue;
            }
            Set<String> cellskeys = cellsBackup.keySet();
            // 缓存需要删除的列
            Set<String> hasDelKeys = new HashSet<>();
            for (String colKey : cellskeys) {
                // 获取列对象
                colObj = cellsBackup.getJSONObject(colKey);
                int endRowNo = 0;
                int endColNo = 0;
                boolean dataAdd = true;
                int colNo = Integer.parseInt(colKey);
                int rowNo = Integer.parseInt(rowKey);
                if (colObj != null) {
                    if (colObj.containsKey("text")) {
                        String text = colObj.getString("text");
                        String cs = String.valueOf(text);
                        //表达式
                        String regEx = "^[=][(A-Z][^\\u4e00-\\u9fa5]+$"; //匹配指定字符串
                        // Formula pattern: = followed by an opening bracket or capital letter,
                        // then one or more characters outside the CJK ideograph range 4E00 to
                        // 9FA5, e.g. =SUM(A1:A3).
                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(cs);
                        // A merge is handled first and is registered even when its text is empty
                        // or a formula. Otherwise an empty text inside a known merge is deleted,
                        // and a text matching ExcelUtil.isHave with
                        // CommonConstant.JIMUREPORT_FUNCTION, or the pattern above, is evaluated.
                        if (colObj.containsKey("merge")) {
                            int[] rcInfo = this.registerMerge(colObj.getJSONArray("merge"),rowNo, colNo);
                            endRowNo = rcInfo[0];
                            endColNo = rcInfo[1];
                        } else if (text.trim().length() == 0) {
                            // 空单元格 且 属于合并单元格的 不导出
                            if (this.isInMerge(rowNo, colNo)) {
                                // Merges are registered as the scan reaches them, so only ranges
                                // starting earlier in row and column order can cover this cell
                                // here.
                                hasDelKeys.add(colKey);
                                dataAdd = false;
                            }
                        } else if (ExcelUtil.isHave(CommonConstant.JIMUREPORT_FUNCTION, String.valueOf(text)) || m.matches()) {
                            //表达式
                            this.evaluateFormula(text, colObj, cellsBackup, rowNo, colNo);
                        }
                    } else {
                        /** 此处 colObj 无text属性 */
                        if (colObj.containsKey("merge")) {
                            int[] rcInfo = this.registerMerge(colObj.getJSONArray("merge"),rowNo, colNo);
                            endRowNo = rcInfo[0];
                            endColNo = rcInfo[1];
                            // A merged cell without text gets a space, so later emptiness checks
                            // keep it.
                            colObj.put("text", " ");
                        }
                        // 没有text 没有合并属性 属于冗余数据 应当删除
                        if (isFirstPage && !colObj.containsKey("merge")) {
                            // A cell with neither text nor merge, such as one holding only a
                            // style, is dropped and does not widen the bounds.
                            hasDelKeys.add(colKey);
                            dataAdd = false;
                        } else {
                            //防止rows中存在除style以外的数据为空
                            @SuppressWarnings("unchecked")
                            Set<String> colFiel = colObj.keySet();
                            if (colFiel.size() == 1 && colFiel.contains("style")) {
                                hasDelKeys.add(colKey);
                                dataAdd = false;
                            }
                        }
                    }
                    if (dataAdd) {
                        if (minRowNo > rowNo) {
                            minRowNo = rowNo;
                        }
                        if (maxRowNo < rowNo) {
                            maxRowNo = rowNo;
                        }
                        if (maxRowNo < endRowNo) {
                            maxRowNo = endRowNo;
                        }
                        if (minColNo > colNo) {
                            minColNo = colNo;
                        }
                        if (maxColNo < colNo) {
                            maxColNo = colNo;
                        }
                        if (maxColNo < endColNo) {
                            maxColNo = endColNo;
                        }
                    }
                }

            }
            // Deletion waits until the column loop ends because removing keys from the map while
            // iterating its key set would throw ConcurrentModificationException.
            if (hasDelKeys.size() > 0) {
                for (String colKey : hasDelKeys) {
                    cellsBackup.remove(colKey);
                }
            }
        }
        // CellRange is built in the same start row, end row, start column, end column order that
        // registerMerge uses.
        this.allRange = new CellRange(minRowNo, maxRowNo, minColNo, maxColNo);
    }


    /**
     * 计算每列的宽度
     */
    private void computeColumnWidths() {
        // Sizes every column from 0, not from the range's start column, so indices in columnsWidth
        // match column numbers; widths are stored in points.
        List<Float> colWidthList = new ArrayList<>();
        float width;
        // 表格宽度
        for (int i = 0; i <= this.allRange.getEci(); i++) {
            width = this.toPoints(this.getColumnWidth(String.valueOf(i)));
            colWidthList.add(width);
        }
        this.columnsWidth = colWidthList;
    }

    private int getColumnWidth(String colKey) {
        int width = this.defaultColWidth;
        if (this.cols.containsKey(colKey)) {
            // 覆盖默认列宽
            width = this.cols.getJSONObject(colKey).getInteger("width");
        }
        return width;
    }


    private void initBackground(JSONObject contentObject) {
        // The instanceof test ignores a background given in any non-object form, leaving any
        // background set by parseLayerList in place.
        if (contentObject.containsKey("background") && contentObject.get("background") instanceof JSONObject) {
            JSONObject backgroundObject = contentObject.getJSONObject("background");
            this.background = new BackgroundConfig(backgroundObject);
        }
    }

    /***
     * 扩展图层加载
     * @param contentObject
     */
    private void initLayers(JSONObject contentObject) {
        // Chart, barcode, QR code and image layers share one map keyed by layer_id, so a later
        // list replaces an earlier entry with the same id.
        this.layerMap = new HashMap<>();
        if (contentObject.containsKey("chartList")) {
            this.parseLayerList(contentObject.getJSONArray("chartList"));
        }
        if (contentObject.containsKey("barcodeList")) {
            this.parseLayerList(contentObject.getJSONArray("barcodeList"));
        }
        if (contentObject.containsKey("qrcodeList")) {
            this.parseLayerList(contentObject.getJSONArray("qrcodeList"));
        }
        if (contentObject.containsKey("imgList")) {
            this.parseLayerList(contentObject.getJSONArray("imgList"));
        }
    }

    /**
     * @param chartList 图层列表
     * 将图层列表加入map
     */
    private void parseLayerList(JSONArray chartList) {
        if (chartList != null && chartList.size() > 0) {
            JSONObject chart;
            String layerId;
            Integer width;
            Integer height;
            Integer rowspan;
            Integer colspan;
            for (int i = 0; i < chartList.size(); i++) {
                // 当前图表内容对象
                chart = chartList.getJSONObject(i);
                // Sizes may be given as 300px or as plain numbers. px is stripped only when it
                // follows other characters, and decimals are truncated, so 120.7px becomes 120.
                String widthStr = chart.getString("width");
                if (widthStr != null && widthStr.indexOf("px") > 0) {
                    widthStr = widthStr.replace("px", "");
                }
                width = Double.valueOf(Double.parseDouble(widthStr)).intValue();

                String heightStr = chart.getString("height");
                if (heightStr != null && heightStr.indexOf("px") > 0) {
                    heightStr = heightStr.replace("px", "");
                }
                height = Double.valueOf(Double.parseDouble(heightStr)).intValue();
                Object isBackend = chart.get("isBackend");
                // 图表id
                layerId = chart.getString("layer_id");
                // cell 合并行列数
                colspan = chart.getInteger("colspan");
                rowspan = chart.getInteger("rowspan");
                // 作为背景图的图层
                if (oConvertUtils.isNotEmpty(isBackend) && (Boolean) isBackend) {
                    chart.put("path", chart.get("src"));
                    this.background = new BackgroundConfig(chart, true);
                    continue;
                }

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
                // Missing spans default to 0; initRow adds rowspan to the anchor row to find the
                // cell it must fill.
                LayerItem layerItem = new LayerItem(width, height, rowspan, colspan);
                this.layerMap.put(layerId, layerItem);
            }
        }
    }

    /**
     * 添加扩展图层 条形码 柱状图 图片
     * @param doc
     */
    private void addLayerImages(Document doc, int pageNo) {
        // 图层id
        Set<String> keys = this.layerData.keySet();
        // Draws each layer that has image data on the page recorded for it, once only: success
        // marks it done, so every later call skips it. Heights are pixels converted to points.
        if (keys.size() > 0) {
            for (String layerId : keys) {
                LayerItem layerItem = this.layerMap.get(layerId);
                if (layerItem.isSuccess() || layerItem.getPageNo() != pageNo) {
                    // 已添加或不在当前页的图层 直接跳过
                    continue;
                }

                if (layerItem.getHeight() < 0) {
                    System.err.println("图层没有高度!");
                }
                // 图层高度(pdf单位)
                float top1 = this.toPoints(layerItem.getHeight());
                // PDF y grows upward, so the image's bottom edge is the page height minus the
                // layer's top offset, the top margin and its own height. Example: A4 at 842 pt,
                // top 200 px (150 pt), marginY 30 and height 100 px (75 pt) give 842 - 150 - 30 -
                // 75 = 587.
                float top = this.pageSize.getHeight() - this.toPoints(layerItem.getTop()) - this.printConfig.getMarginY() - top1;
                // A negative bottom means the layer would extend below the page; it is marked
                // through markOverflow and not drawn.
                if(top < 0) {
                    // 超出页面底部 跳过
                    layerItem.markOverflow();
                    continue;
                }
                // Strips the PNG data URL prefix before decoding; other prefixes are left in
                // place.
                String img64Str = layerData.get(layerId).replace("data:image/png;base64,", "");
                byte[] pollLineB64 = oConvertUtils.decodeBase64(img64Str);
                Image screenShot = new Image(ImageDataFactory.create(pollLineB64));
                screenShot.setHeight(top1);
                // setPageNumber ties the fixed position to the recorded page rather than the page
                // being laid out.
                screenShot.setPageNumber(layerItem.getPageNo());
                if (layerItem.getWidth() > 0) {
                    screenShot.setWidth(this.toPoints(layerItem.getWidth()));
                }
                // getLeft is in points because it comes from columnLeftMap. With a left border,
                // the -1 cancels the +1 applied below; otherwise the image starts 1 pt right of
                // the column edge.
                float left1 = this.printConfig.getMarginX() + layerItem.getLeft();
                if(layerItem.isLeftBorder()){
                    // 是否有左边框 拉开点缝隙
                    left1 = left1 - 1;
                }
                screenShot.setFixedPosition(left1 + 1, top);
                layerItem.setSuccess(true);
                doc.add(screenShot);

            }
        }
    }

    /**
     * computeRange passes the formula text as colObj, the cell object as cellsBackup and the row's
     * cells as rowsBackup. FunctionAnalysisUtils.analyze evaluates the text against all rows, and
     * the result is stored as the cell's text. The row entry is then replaced by a new object
     * holding the cells and a height read from this.rows.
     */
    private String evaluateFormula(Object colObj, JSONObject cellsBackup, JSONObject rowsBackup, int rowNo, int colNo) {
        String formuText;
        formuText = colObj.toString();
        String value = FunctionAnalysisUtils.analyze(formuText, this.rows);
        cellsBackup.put("text", value);
        rowsBackup.put(String.valueOf(colNo), cellsBackup);
        JSONObject colObjTmp = new JSONObject();
        JSONObject rowJSONObj = (JSONObject) this.rows.get(rowNo);
        colObjTmp.put("cells", rowsBackup);
        colObjTmp.put("height", rowJSONObj.get("height"));
        this.rows.put(String.valueOf(rowNo), colObjTmp);
        return value;
    }

    /**
     * 获取背景图
     *
     * @return
     */
    private Image getBackgroundImage() {
        // Builds the background image added under each page's table, or returns null without a
        // background. Cover backgrounds go to getCoverImage. no-repeat keeps the configured or
        // natural size, capped at the printable area. Every other repeat value stretches the image
        // over the printable area at the margins.
        if (this.background == null) {
            return null;
        }
        if (this.background.isCover()) {
            // 铺满整页的背景图
            return this.getCoverImage();
        }
        String path = this.background.getPath();
        byte[] imgb = this.loadImageBytes(path);
        Image pdfImg = new Image(ImageDataFactory.create(imgb));
        // repeat
        String repeat = this.background.getRepeat();
        float pageWidth = this.pageSize.getWidth() - this.printConfig.getMarginX() * 2;
        float pageHeight = this.pageSize.getHeight() - this.printConfig.getMarginY() * 2;
        float left = this.printConfig.getMarginX();
        float top = this.printConfig.getMarginY();
        if ("no-repeat".equals(repeat)) {
            // The configured width and height are used, with the image's own pixel size passed as
            // the fallback; both are then converted to points.
            int imgHeight = oConvertUtils.getInt(this.background.getHeight(),
                    oConvertUtils.getInt(pdfImg.getImageHeight()));
            int imgWidth = oConvertUtils.getInt(this.background.getWidth(),
                    oConvertUtils.getInt(pdfImg.getImageWidth()));
            float pdfimgHeight = this.toPoints(imgHeight);
            float pdfimgWidth = this.toPoints(imgWidth);
            if (pdfimgHeight > pageHeight) {
                pdfImg.setHeight(pageHeight);
            } else {
                pdfImg.setHeight(pdfimgHeight);
                // Fixes the lower edge so the image's top sits at the printable height. Example:
                // A4 with marginY 30 gives a printable height of 782, so a 200 pt image has its
                // lower edge at 582.
                top = pageHeight - pdfimgHeight;
            }
            if (pdfimgWidth > pageWidth) {
                pdfImg.setWidth(pageWidth);
            } else {
                pdfImg.setWidth(pdfimgWidth);
            }
            pdfImg.setFixedPosition(left, top);
        } else {
            UnitValue width = UnitValue.createPercentValue(100);
            pdfImg.setWidth(pageWidth);
            pdfImg.setHeight(pageHeight);
            pdfImg.setFixedPosition(left, top);
        }
        return pdfImg;
    }

    /**
     * Places the image at its natural pixel size converted to points, with its top edge on the
     * page's top edge at x 0, matching the zero margins renderPdfBase64 uses for cover
     * backgrounds.
     */
    private Image getCoverImage() {
        String path = this.background.getPath();
        byte[] imgb = this.loadImageBytes(path);
        Image pdfImg = new Image(ImageDataFactory.create(imgb));
        float pdfimgHeight = this.toPoints((int) pdfImg.getImageHeight());
        float pdfimgWidth = this.toPoints((int) pdfImg.getImageWidth());
        pdfImg.setWidth(pdfimgWidth);
        pdfImg.setHeight(pdfimgHeight);
        pdfImg.setFixedPosition(0, this.pageSize.getHeight() - pdfimgHeight);
        return pdfImg;
    }


    /**
     * 加载图片字节: 本系统上传的图片及本地路径读取上传目录下的文件, 其余公网http(s)地址下载
     *
     * @param url
     * @return
     */
    public byte[] loadImageBytes(String url) {
        // Tries three routes in order: a URL containing /jmreport/img/ is read from the upload
        // directory; any other string containing http is downloaded; the rest is read as a path
        // under the upload directory. Failures print a stack trace and return an empty array, or
        // null from the upload routes.
        HttpURLConnection conn = null;
        byte[] imgb = new byte[]{};
        URL httpUrl = null;
            // Keeps the decoded part after /jmreport/img, leading slash included; e.g.
            // /jmreport/img/a%20b.png becomes /a b.png.
            if (url.contains("/jmreport/img/")) {
                //本系统上传的图片，从上传目录读取
                return this.loadUploadedFile(URLDecoder.decode(url.substring(url.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
            }
            if (url.contains("http")) {
                try {
                    //只取公网地址的图片，不访问本机及内网地址
                    SsrfFileTypeFilter.checkSsrfHttpUrl(url);
                    httpUrl = new URL(url);
                } catch (MalformedURLException | RuntimeException e) {
                    e.printStackTrace();
                    return imgb;
                }
                // 转换https
                if (url.contains("https")) {
                    try {
                        // Strings containing https are fetched by HttpDownloadUtil; an IOException
                        // leaves the empty array.
                        imgb = HttpDownloadUtil.download(url);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        // Plain http: a GET with a 50 second connect timeout whose whole body is
                        // read by readStream; any exception leaves the empty array.
                        conn = (HttpURLConnection) httpUrl.openConnection();
                        conn.setRequestMethod("GET");
                        // 时间设置
                        conn.setConnectTimeout(50000);
                        InputStream inStream = conn.getInputStream();
                        imgb =readStream(inStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                imgb = this.loadUploadedFile(url);
            }

        return imgb;
    }

    /***
     * 读取上传目录下的文件
     * @param src
     * @return
     */
    private byte[] loadUploadedFile(String src) {
        // Resolves src against the upload path from the Spring-managed JmReportUploadConfig. It
        // returns null when the resolved file lies outside that directory, and a read error also
        // gives null after printing a stack trace.
        JmReportUploadConfig bean = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        // 相对路径
        String uploadPath = bean.getPath().getUpload();
        File uploadDir = new File(uploadPath + File.separator);
        File imgFile = new File(uploadPath + File.separator + src);
        byte[] bytes = null;
        try {
            if (!isInsideFolder(uploadDir, imgFile)) {
                return null;
            }
            bytes = Files.readAllBytes(imgFile.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        // Canonical paths resolve .. segments and symbolic links before comparing, and
        // Path.startsWith compares whole name elements, so /data/upload2 is not inside
        // /data/upload.
        Path basePath = baseDir.getCanonicalFile().toPath();
        Path filePath = file.getCanonicalFile().toPath();
        return filePath.startsWith(basePath);
    }

    /**
     * 读取输入流的全部字节
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        // Copies the stream in 1 KB chunks until read returns -1, then closes it; the output
        // buffer grows as needed.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        return outStream.toByteArray();
    }


    /**
     * 单元格内容格式化 无法格式化时返回空字符串
     */
    public String formatCellText(JSONObject colObj, CellStyle2 cellStyle, String oldText) {
        // Applies the style's format: rmb, eur and usd prefix a currency sign to the
        // money-formatted value, number uses the cell's decimalPlaces, and any other format is
        // treated as a date pattern. An empty result means no format or a failed format, and
        // buildCell then shows the raw text.
        String cellText;
        if (oldText == null || "".equals(oldText)) {
            return "";
        }
        String style = colObj.getString("style");
        String format = cellStyle.getFormat();
        cellText = "";

        if (oConvertUtils.isNotEmpty(format)) {
            if ("rmb".equals(format)) {
                cellText = "￥" + DateFormatUtil.formatMoney(oldText);
            } else if ("eur".equals(format)) {
                cellText = "€" + DateFormatUtil.formatMoney(oldText);
            } else if ("usd".equals(format)) {
                cellText = "$" + DateFormatUtil.formatMoney(oldText);
            } else if ("number".equals(format)) {
                Object decimalPlaces = colObj.get("decimalPlaces");
                cellText = DateFormatUtil.formatNumber(oldText, decimalPlaces);
            } else {
                // For dates, the source pattern is detected from the text. If ExcelUtil finds one,
                // the text is parsed and reformatted; a parse failure leaves date null, formatting
                // null throws, and the second catch returns an empty string. Without a detected
                // pattern, DateFormatUtil.formatDate does the conversion.
                SimpleDateFormat fmt = ExcelUtil.getFormat(format);
                if (null != fmt && oConvertUtils.isNotEmpty(oldText)) {
                    Date date = null;
                    SimpleDateFormat sim = ExcelUtil.getDataFormat(oldText);
                    if (null != sim) {
                        try {
                            date = sim.parse(oldText);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        try {
                            cellText = fmt.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cellText = "";
                        }
                    } else {
                        cellText = DateFormatUtil.formatDate(oldText, fmt);
                        if (oConvertUtils.isNotEmpty(cellText)) {
                            return cellText;
                        }
                        return "";
                    }
                } else {
                    return "";
                }
            }
        }
        return cellText;
    }

}
