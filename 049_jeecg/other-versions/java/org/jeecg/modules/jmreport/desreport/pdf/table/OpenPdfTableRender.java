/*
 * Turns a report's JSON layout (rows of cells, column widths, styles, print settings and floating
 * layers) into PDF bytes with OpenPDF. The constructor loads layer images, print settings and the
 * background; each export then runs prepareData to register merges, trim trailing empty rows and
 * size the columns, and renderTable walks the rows in key order, building one PdfPTable per page
 * through buildRow and buildCell. Page breaks come from comparing an accumulated height in report
 * pixels against paperHeight, and rows flagged fixedHead or fixedTail are rebuilt around each
 * break. Charts, images and codes are drawn at absolute positions by addLayerImage once the table
 * they belong to has been added, and a second PdfStamper pass adds page numbers and watermarks.
 * clearData empties and drops most collections at the end of an export.
 */
package org.jeecg.modules.jmreport.desreport.pdf.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.BadElementException;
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
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import javax.servlet.http.HttpServletResponse;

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

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.common.util.BarcodeUtil;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.pdf.Background;
import org.jeecg.modules.jmreport.desreport.pdf.CellRange;
import org.jeecg.modules.jmreport.desreport.pdf.Layer;
import org.jeecg.modules.jmreport.desreport.pdf.enums.PdfFontEnum;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.desreport.util.FormCellFiller;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HtmlImageRenderer;
import org.jeecg.modules.jmreport.desreport.util.HttpsClientUtil;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriUtils;

@Data
@Slf4j
public class OpenPdfTableRender {

    /**
     * Starts true; both export methods set it to false, with a message in error, only when no rows
     * remain after prepareData.
     */
    private boolean success; // 是否渲染成功
    private String error; // 错误信息

    /**
     * Row index string to a row object holding cells, height and an optional pagingRow flag;
     * renderTable iterates its keys in stored order, which is why it is passed through formatRows
     * again after each reshaping step.
     */
    private JSONObject rows;
    private JSONObject cols;
    private JSONArray styles;
    private JSONObject displayConfig;
    private OpenPdfPrintConfig printConfig;
    /**
     * Rebuilt from scratch by each computeRange call; each range is inclusive, from the merge's
     * top-left cell to sri plus merge[0] and sci plus merge[1]. isInsideMerge and findMergeRange
     * scan it in insertion order, so that order affects their answers.
     */
    private List<CellRange> mergesIndex; // 每次渲染计算合并层级
    /**
     * Bounding box of every kept cell, widened by merge end indices; trimEmptyRows,
     * processRowCells, computeColumnWidths and renderTable all read it, so computeRange has to run
     * first.
     */
    private CellRange allRange;
    /**
     * When false, which is its default, processRowCells pads each row with empty cells from its
     * lowest column down to column 0.
     */
    private boolean clearEmpty; // 是否清空空行

    /**
     * Widths in PDF points, one per column from 0 to the range's last column, filled by
     * computeColumnWidths; getColumnWidthArray, measureMergedWidth and buildCell index it by
     * absolute column number.
     */
    private List<Float> columnsWidth = new ArrayList<>(); // 每个格子的宽度
    /**
     * Sum of the column widths that fit between the horizontal margins, set by
     * getColumnWidthArray; buildRow stops adding cells to a row once their running width passes
     * it.
     */
    private float tableWidth;
    private int defaultColWidth;
    private int defaultRowHeight;
    private Rectangle pageSize;

    /**
     * Printable height in report pixels, computed in initPrintConfig; every page-break test in
     * renderTable and buildRow compares accumulated pixel heights against it.
     */
    private int paperHeight; // 纸张高度
    private float dpi;
    /**
     * 72 divided by dpi, so report pixels times ratio gives PDF points; at 96 dpi it is 0.75,
     * turning a 100-pixel column into 75 points.
     */
    private float ratio;
    /**
     * Either a cover, drawn at natural size at the top-left with margins dropped, or a page
     * background; set by initBackground or by a layer marked isBackend.
     */
    private Background background;
    /**
     * Layer id to a Layer carrying size, spans, page position and a success flag; the flag makes
     * addLayerImage draw a layer only once until something resets it.
     */
    private Map<String, Layer> layerMap; // 浮动图的集合
    /**
     * Layer id to base64 image text, seeded from the caller's layer array and completed by
     * loadLayerImage and renderChartLayer; an empty value makes addLayerImage drop the entry.
     */
    private Map<String, String> layerData; // 传Layer的数据
    /**
     * Column index to its left offset in points from the table's left edge, filled by
     * getColumnWidthArray and used to place absolute images and layers.
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);
    private Map<Integer, Float> cellBorderWidthMap = new HashMap<>(5);
    /**
     * Merged cells keyed as row index then col index (for example row10col2), so a page break can
     * recover the top-left cell of a merge that began on the previous page.
     */
    private Map<String, JSONObject> mergeCellMap = new HashMap<>(5);
    /**
     * Top of the next row, in report pixels, within the current page's table; renderTable adds a
     * row's height only after buildRow returns, so layers and images positioned during buildRow
     * land at that row's top.
     */
    private int lastTop; // 最后一个表格的top位置
    /**
     * Last column that fits the page width, set by getColumnWidthArray only when a column
     * overflows; -1 means every column fits, and rows and merges are clipped against it only when
     * it is positive.
     */
    private int maxColumnIndex = -1;
    /**
     * Keys of the form row_col naming the cell just below each layer's row span; fillVirtualCells
     * makes sure those cells exist and hold at least a space.
     */
    private Map<String, Integer> virtualCellMap;
    /**
     * Position row_col of a cell carrying a layer marker to that layer's id, written by buildCell
     * and read by addRowCells.
     */
    private Map<String, String> virtualMap = new HashMap<>(5);
    /**
     * Layer ids met in cells added to the current table; they are drawn right after that table is
     * added to the document, then the list is replaced with an empty one.
     */
    private List<String> virtualList = new ArrayList<>();
    
    /**
     * 固定打印或打印指定行
     */
    private Map<String, JSONObject> fixedPrintHeadMap = new LinkedHashMap<>();
    /**
     * Rows holding a fixedTail cell, in insertion order, rebuilt at the bottom of a page before
     * each break; trimEmptyRows swaps each entry for the processed row object.
     */
    private Map<String, JSONObject> fixedPrintTailMap = new LinkedHashMap<>();
    /**
     * Layer ids found in blanked cells of fixed head rows, redrawn each time the head is reprinted
     * on a new page.
     */
    private List<String> fixedPrintHeadVirtual = new ArrayList<>();
    /**
     * Layer ids of fixedTail cells, redrawn by setFooterImage at the end of each page.
     */
    private List<String> fixedPrintFooterVirtual = new ArrayList<>();
    /**
     * Set once the background image has been added, so renderTable puts it onto the first page
     * just once; later pages add it in the page-break branch.
     */
    private Boolean izBackGroundGenerate = false; // 背景图片是否生成
    /**
     * Extra pixels added to a row's height before comparing against paperHeight. Example: with
     * paperHeight 1069 and 1040 used, a 25-pixel row gives 1069, which alone would fit, but 1073
     * with the padding moves it to the next page.
     */
    private static final int CELL_PADDING = 4; //单元格默认Padding大小
    /**
     * Cell flag; when true, isEmptyRow treats the cell as content even with empty text, so
     * trimEmptyRows keeps the row.
     */
    public static final String COMPLETE_BLANK_STATUS = "completeBlankStatus"; // 是否完全空格内容

    /**
     * buildCell writes this text plus row_col (and optionally an underscore and the cell text)
     * into a cell's phrase; addRowCells later strips it, restores any text and queues the layer.
     */
    public static final String VIRTUAL_PREFIX = "jimu_virtual_";
    
    /**
     * Rows already covered by collectSplitCells; buildRow does not split merges starting on these
     * rows a second time.
     */
    public Map<Integer, Object> splitRowMap = new HashMap<>();
    public JSONObject queryParam; // 查询参数


    /**
     * Despite the name, converts report pixels to PDF points; with ratio 0.75, 25 pixels become
     * 18.75 points.
     */
    private float toPixels(final int pixels) {
        return ratio * pixels;
    }

    /**
     * Static, so shared by every instance; renderTable fills it only while it is empty, and the
     * lookups in this class fall back to the SONG_TI entry for an unknown family.
     */
    public static Map<String, Font> fontCache = new HashMap<>(5);

    /**
     * Call order matters: loadLayerData runs before loadImageLayers so images supplied by the
     * caller are not fetched again; initPrintConfig replaces the A4 default and sets paperHeight;
     * initBackground runs last and replaces a background set by an isBackend layer when renderData
     * holds its own background object.
     */
    public OpenPdfTableRender(final JSONObject renderData, final float dpi, final JSONArray layerData, JSONObject queryParam) {
        // Rows go through formatRows here, and renderTable later iterates them in the resulting
        // key order.
        this.rows = this.formatRows(renderData.getJSONObject("rows"));
        this.cols = renderData.getJSONObject("cols");
        this.styles = renderData.getJSONArray("styles");
        this.displayConfig = renderData.getJSONObject("displayConfig");
        this.defaultColWidth = 100;
        this.defaultRowHeight = 25;
        this.virtualCellMap = new HashMap<>(5);
        this.dpi = dpi;
        this.ratio = 72.0f / dpi;
        pageSize = PageSize.A4;
        this.success = true;
        this.queryParam = queryParam;
        this.loadLayerData(layerData);
        this.initPrintConfig(renderData);
        this.loadImageLayers(renderData);
        this.initBackground(renderData);
    }

    /**
     * 处理图层数据
     * @param layerData
     */
    public void loadLayerData(JSONArray layerData) {
        // Maps each layer id to its base64 text; a null or empty array gives an empty map, and a
        // repeated id keeps its last entry.
        this.layerData = new HashMap<>(5);
        if (layerData != null && layerData.size() > 0) {
            for (int i = 0; i < layerData.size(); i++) {
                JSONObject layer = layerData.getJSONObject(i);
                String layerId = layer.getString("id");
                String base64 = layer.getString("base64");
                this.layerData.put(layerId, base64);
            }
        }
    }


    /**
     * Lays out all rows into tables and pages. currentHeight counts pixels used on the page and
     * lastTop the table's running top; when a row will not fit, or is flagged pagingRow, it prints
     * fixed tail rows, adds the table to the document, draws queued layers, opens a new page with
     * background and fixed head rows, then starts a new table. Heights are in report pixels,
     * widths in points.
     */
    private Document renderTable(Document document, PdfWriter pdfWriter){
        // Fonts load once per JVM into the static cache; a font that fails is logged and left out,
        // so later lookups for it fall back to SONG_TI.
        if (OkConvertUtils.isEmpty(fontCache)) {
            for (PdfFontEnum pfe : PdfFontEnum.allFonts()) {
                try {
                    Font font = loadFont(pfe.getValue(), pfe.getPath());
                    fontCache.put(pfe.getValue(), font);
                } catch (Exception e) {
                    log.error(pfe.getName() + "初始化失败，原因：" + e.getMessage());
                }
            }
        }
        Image backgroundImage = this.getBackgroundImage();

        PdfPTable pdfPTable = null;
        int currentHeight = 0; // 当前页已经占据的高度
        this.lastTop = 0;
        // Also fills columnLeftMap, tableWidth and maxColumnIndex, which buildRow and the image
        // code read, so it has to run before any row is built.
        float[] columnWidthArray = this.getColumnWidthArray();
        int openNewPage;
        int fixedTailHeight = 0;
        if (!CollectionUtils.isEmpty(fixedPrintTailMap)) {
            // Total pixel height of all fixed tail rows, reserved at the bottom of every page when
            // deciding whether a row still fits.
            fixedTailHeight = this.getFixedTailHeight();
        }
        for (String key : this.rows.keySet()) {
            final JSONObject rowObj = this.rows.getJSONObject(key);
			final JSONObject cells = rowObj.getJSONObject("cells");
            Integer height = rowObj.getInteger("height");
            int currentRowIndex = Integer.parseInt(key);
            // A row past the last row of the computed range ends the whole loop, so any key after
            // it is not rendered either.
            if(currentRowIndex > this.allRange.getEri()){
                break;
            }
            // openNewPage 1 marks that fixed tail rows were just printed; renderFixedHeadAhead 1
            // marks that head rows were rebuilt, which leaves pdfTableRow pointing at the last
            // head row.
            openNewPage = 0;
            int renderFixedHeadAhead = 0;
            // 构建当前行对象
            PdfTableRow pdfTableRow = this.buildRow(currentRowIndex, cells, height, currentHeight, 1, document, pdfWriter, false, false, fixedTailHeight);
            // Keeps the current row, because pdfTableRow is reused below for tail and head rows.
            PdfTableRow pdfTableHeadRow = pdfTableRow;
            PdfTableRow pdfTableTailRow = null;
            int mergeHeight = pdfTableRow.getMergeHeight();
            Boolean izHeightPaper = pdfTableRow.getIzHeightPaper();
            boolean pagingRow = false;
            // A row flagged pagingRow forces a page break before it even when it would fit.
            if(rowObj.containsKey("pagingRow")){
                pagingRow = rowObj.getBoolean("pagingRow");
            }
            // Tail rows are printed when some exist, the current row is not one of them, and the
            // row plus the reserved tail height plus padding overflows or a break is forced.
            // Example: paperHeight 1069, 1000 used, row 25, tail 50 gives 1079, so the tail goes
            // out first.
            if(!CollectionUtils.isEmpty(fixedPrintTailMap)
                    && (currentHeight + mergeHeight + fixedTailHeight + CELL_PADDING > this.paperHeight || pagingRow)
                    && !this.fixedPrintTailMap.containsKey(key)){
                // 先把尾打印了
                pdfTableTailRow = pdfTableRow;
                for(String keyTail: this.fixedPrintTailMap.keySet()){
                    if(keyTail.equals(key)){ // 本行不处理
                        continue;
                    }
                    JSONObject fixedRowObj = this.fixedPrintTailMap.get(keyTail);
                    JSONObject tailCells = fixedRowObj.getJSONObject("cells");
                    Integer tailHeight = fixedRowObj.getInteger("height");
                    // Built with izFixedTail true, so only fixedTail cells keep their content and
                    // the rest become blanks; a fixedTailHeight of 0 keeps buildRow from splitting
                    // merges inside the tail rows themselves.
                    pdfTableRow = this.buildRow(Integer.parseInt(keyTail), tailCells, tailHeight, currentHeight, 1, document, pdfWriter, false, true, 0);
                    this.addRowCells(pdfTableRow, pdfPTable);
                    int realRowHeight = pdfTableRow.getRealRowHeight();
                    this.lastTop += realRowHeight;
                    currentHeight += realRowHeight;
                }
                if(!this.fixedPrintTailMap.containsKey(String.valueOf(currentRowIndex))){
                    this.setFooterImage(pdfWriter);
                }
                openNewPage = 1; // 前页结束
            }
            // 结果 > 0 说明超出去边界了
            if(currentHeight + mergeHeight + CELL_PADDING > this.paperHeight || pagingRow){

                //add pdf table to document when offset > side height
                if (null != pdfPTable) {
                    pdfPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                    document.add(pdfPTable);
                }
                //根据虚拟节点渲染图片
                for (String vId : this.virtualList) {
                    this.addLayerImage(vId, pdfWriter);
                }
                this.virtualList = new ArrayList<>();
                // Remaining pixels on the page; a new page and head reprint happen only when it is
                // positive, while currentHeight is reset either way.
                int wholePages = (this.paperHeight - currentHeight);
                currentHeight = 0;
                if(wholePages > 0){ // TODO 判断剩余空间是否够渲染头部图层和头部
                    // A row taller than the paper skips newPage and lets the table split it across
                    // pages instead.
                    if(!izHeightPaper){
                        document.newPage();
                        // Marks the fresh page as non-empty so OpenPDF keeps it even when nothing
                        // else is drawn on it.
                        pdfWriter.setPageEmpty(false);
                    }
                    // The background image is added again on each new page.
                    if (backgroundImage != null) {
                        document.add(backgroundImage);
                        this.izBackGroundGenerate = true;
                    }
                    // 重新打印头
                    if (!CollectionUtils.isEmpty(this.fixedPrintHeadMap)) {
                        // Head rows are built into a new table with izFixedHead true, so only
                        // fixedHead cells keep content; their heights count toward lastTop and
                        // currentHeight, which keeps currentHeight above 0 so the block below does
                        // not replace this table.
                        this.lastTop = 0;
                        pdfPTable = new PdfPTable(columnWidthArray.length);
                        pdfPTable.setTotalWidth(columnWidthArray);
                        pdfPTable.setWidths(columnWidthArray);
                        pdfPTable.setLockedWidth(true);
                        pdfPTable.flushContent();
                        renderFixedHeadAhead = 1; // 需要提前渲染头
                        for (String headRowKey : this.fixedPrintHeadMap.keySet()) {
                            JSONObject headRowObj = this.fixedPrintHeadMap.get(headRowKey);
                            JSONObject headCells = headRowObj.getJSONObject("cells");
                            Integer headHeight = headRowObj.getInteger("height");
                            pdfTableRow = this.buildRow(Integer.parseInt(headRowKey), headCells, headHeight, currentHeight, 1, document, pdfWriter, true, false, 0);
                            this.addRowCells(pdfTableRow, pdfPTable);
                            int realRowHeight = pdfTableRow.getRealRowHeight();
                            this.lastTop += realRowHeight;
                            currentHeight += realRowHeight;
                        }
                        for (String headVId : this.fixedPrintHeadVirtual) {
                            // Clearing the success flag lets addLayerImage draw the head's layers
                            // again on this page.
                            Layer layer = this.layerMap.get(headVId);
                            if (null != layer) {
                                layer.setSuccess(false);
                                this.layerMap.put(headVId, layer);
                                this.addLayerImage(headVId, pdfWriter);
                            }
                        }
                    }
                }
            }
            // currentHeight is 0 only for the first row or after a break without fixed head rows,
            // and a new table starts with the same column widths. For rows taller than the paper,
            // setSplitLate(false) and setSplitRows(true) let OpenPDF split the row on the current
            // page instead of moving it whole.
            if (currentHeight == 0) { // 新页之后才有
                pdfPTable = new PdfPTable(columnWidthArray.length);
                pdfPTable.setTotalWidth(columnWidthArray);
                pdfPTable.setWidths(columnWidthArray);
                pdfPTable.setLockedWidth(true);
                if (izHeightPaper) {
                	pdfPTable.setSplitLate(false);
                	pdfPTable.setSplitRows(true);
                }
                this.lastTop = 0;
            }
            // Puts the background onto the first page before any table is added.
            if (backgroundImage != null && !this.izBackGroundGenerate) {
                document.add(backgroundImage);
                this.izBackGroundGenerate = true;
            }

            // Normal case: the built row is appended and its real height advances both lastTop and
            // currentHeight.
            if(openNewPage == 0){
                int rowRealHeight = pdfTableRow.getRealRowHeight();
                if(renderFixedHeadAhead == 0){ // 没有要提前处理的动作
                    this.addRowCells(pdfTableRow, pdfPTable);
                }else{
                    this.addRowCells(pdfTableHeadRow, pdfPTable);
                    rowRealHeight = pdfTableHeadRow.getRealRowHeight();
                }
                this.lastTop += rowRealHeight;
                currentHeight += rowRealHeight;
            }else{
                // Tail rows were printed: when the page broke without fixed heads, lastTop is 0
                // and the current row opens the new table; with fixed heads it follows them.
                if(this.lastTop == 0){ // 说明是新页尾部需要新生成table
                    this.addRowCells(pdfTableTailRow, pdfPTable);
                    this.lastTop += pdfTableTailRow.getRealRowHeight();
                    currentHeight += pdfTableTailRow.getRealRowHeight();
                }else{ // 在同一页之中
                    if(!this.fixedPrintHeadMap.isEmpty()){ // 这个处理专门给打印行提前打印使用
                        if(null != pdfTableHeadRow ){
                            this.addRowCells(pdfTableHeadRow, pdfPTable);
                            this.lastTop += pdfTableHeadRow.getRealRowHeight();
                            currentHeight += pdfTableHeadRow.getRealRowHeight();
                        }
                    }
                }
            }
        }
        // The last table goes on the final page, followed by its queued layers and the footer
        // layers.
        if (pdfPTable != null) {
            try {
                pdfPTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                document.add(pdfPTable);
                //根据虚拟节点渲染图片
                for (String vId : this.virtualList) {
                    this.addLayerImage(vId, pdfWriter);
                }
                this.virtualList = new ArrayList<>();
				this.setFooterImage(pdfWriter);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        } else {
            // No table was ever built, so an empty page is forced to give the document at least
            // one page.
            document.newPage();
            pdfWriter.setPageEmpty(false);
        }
        return document;
    }
    
    /**
     * 打印页尾图片
     */
	private void setFooterImage(PdfWriter pdfWriter) {
		// Clears each footer layer's success flag before drawing, so the same layer is placed
		// again at the end of every page; ids without a Layer are skipped.
		for (String tailVId : this.fixedPrintFooterVirtual) {
			Layer layerTail = this.layerMap.get(tailVId);
			if (null != layerTail) {
				layerTail.setSuccess(false);
				this.layerMap.put(tailVId, layerTail);
				this.addLayerImage(tailVId, pdfWriter);
			}
		}
	}

    /**
     * Renders the PDF into memory, then rereads it with PdfStamper to add page numbers and the
     * watermark. Returns null when there are no rows (with success false and an error message) or
     * when an I/O error occurs during stamping.
     */
    public byte[] exportPdfBytes() {
        // prepareData has to run before the row check, since trimming can remove rows.
        this.prepareData();
        if(this.rows == null || this.rows.keySet().size() == 0)  {
            this.success = false;
            this.error = "无导出数据!";
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Document document = new Document(this.pageSize);
        boolean izMargin = true;
        // A cover background drops all margins so the cover image can reach the page edges.
        if((this.background != null && this.background.isCover())){
        	izMargin = false;
        }
        if(izMargin){
        	// marginX feeds left and right, marginY top and bottom, matching setMargins(left,
        	// right, top, bottom).
        	int verticalMarging = this.printConfig.getMarginX();
        	int horizontalMarging = this.printConfig.getMarginY();
        	document.setMargins(verticalMarging, verticalMarging, horizontalMarging, horizontalMarging);
        }else{
        	document.setMargins(0, 0, 0, 0);
        }

        PdfWriter pdfWriter = null;
        try {
            pdfWriter = PdfWriter.getInstance(document, os);
        } catch (DocumentException e1) {
            e1.printStackTrace();
        }
        document.open();
        document = this.renderTable(document, pdfWriter);

        try {
            if (null == pdfWriter) {
                return null;
            }
			// Page width and margins are read before close because they place the page numbers in
			// the stamping pass.
			float pageWidth = document.getPageSize().getWidth();
			float bs = document.bottomMargin();
			float re = document.rightMargin();
			float le = document.leftMargin();
            document.close();

            //=========处理分页 ========
            int t = pdfWriter.getPageNumber() - 1;

            byte[] bytes = os.toByteArray();
            PdfReader reader = new PdfReader(bytes);

            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 DataOutputStream dos = new DataOutputStream(baos)) {
                Document doc = new Document();
                doc.open();
                PdfStamper ps = new PdfStamper(reader, dos);
                // 判断是否打印页码和水印
                if(printConfig.getPaginationShow() || printConfig.getWatermarkShow()) {
                    // j is the printed page number; pages before paginationStart are skipped and
                    // not counted. Example: t 5 and start 2 give 1/4 on page 2 up to 4/4 on page
                    // 5. A null or 0 start means 1.
                    int j = 1;
                    for (int i = 1; i <= t; i++) {
                        PdfContentByte over = ps.getOverContent(i);
                        // 页码
                        if(printConfig.getPaginationShow()) {
                            Integer paginationStart = printConfig.getPaginationStart();
                            if(null == paginationStart || 0 == paginationStart) {
                                paginationStart = 1;
                            }
                            if (i >= paginationStart) {
                                String text1 = j + "/" + ((t - paginationStart + 1));
                                over.beginText();
                                // Page numbers use the SONG_TI font at 10 points, so that font has
                                // to be in the cache.
                                over.setFontAndSize(fontCache.get(PdfFontEnum.SONG_TI.getValue()).getBaseFont(), 10); // 设置字体及字号
                                // Text sits 8 points below the bottom margin line. middle uses x =
                                // (pageWidth - 18) / 2, which is 288.5 on an A4 width of 595;
                                // right uses pageWidth minus both margins; any other location sets
                                // no position.
                                if ("left".equals(printConfig.getPaginationLocation())) {
                                    over.setTextMatrix(le, bs - 8);
                                } else if ("middle".equals(printConfig.getPaginationLocation())) {
                                    over.setTextMatrix((pageWidth - 18) / 2, bs - 8);
                                } else if ("right".equals(printConfig.getPaginationLocation())) {
                                    over.setTextMatrix(pageWidth - le - re, bs - 8);
                                }
                                over.showText(text1);  // 向PDF添加文字
                                over.endText();
                                j++;
                            }
                        }
                        // 水印
                        if(printConfig.getWatermarkShow()) {
                            // The watermark is drawn over the content of every stamped page.
                            this.drawWatermark(over);
                        }
                    }
                }
                ps.close();
                bytes = baos.toByteArray();
                os.flush();
                os.close();
                // Releases the report data once the bytes are ready.
                this.clearData();
                doc.close();
                return bytes;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    /**
     * Same pipeline as exportPdfBytes, but the stamped bytes are written to the response as an
     * attachment named export.pdf and the response stream is closed. With no rows it returns
     * before touching the response, leaving success false.
     */
    public void writePdfToResponse(final HttpServletResponse response) throws IOException {
        this.prepareData();
        if(this.rows == null || this.rows.keySet().size() == 0)  {
            this.success = false;
            this.error = "无导出数据!";
            return;
        }
        response.setContentType("text/plain;charaset=utf-8");
        // This second call replaces the content type set just before.
        response.setContentType("application/vnd.ms-pdf");
        // 设置文件头
        response.setHeader("Content-Disposition", "attachment; filename=" + "export.pdf");
        OutputStream os = response.getOutputStream();

        ByteArrayOutputStream bt = new ByteArrayOutputStream();
        Document fdoc = null;

        fdoc = new Document(this.pageSize);
        boolean izMargin = true;
        if((this.background != null && this.background.isCover())){
            izMargin = false;
        }
        if(izMargin){
            int verticalMarging = this.printConfig.getMarginX();
            int horizontalMarging = this.printConfig.getMarginY();
            fdoc.setMargins(verticalMarging, verticalMarging, horizontalMarging, horizontalMarging);
        }else{
            fdoc.setMargins(0, 0, 0, 0);
        }
        PdfWriter pdfWriter = null;
        try {
            pdfWriter = PdfWriter.getInstance(fdoc, bt);
        } catch (DocumentException e1) {
            e1.printStackTrace();
        }
        fdoc.open();
        fdoc = this.renderTable(fdoc, pdfWriter);

        try {
            if (null != pdfWriter) {
                //=========  处理分页 ============
                float pageWidth = fdoc.getPageSize().getWidth();
                float bs = fdoc.bottomMargin();
                float re = fdoc.rightMargin();
                float le = fdoc.leftMargin();
                fdoc.close();
                int t = pdfWriter.getPageNumber() - 1;
                byte[] bytes = bt.toByteArray();
                PdfReader reader = new PdfReader(bytes);

                try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     DataOutputStream dos = new DataOutputStream(baos)) {
                    Document doc = new Document();
                    doc.open();
                    PdfStamper ps = new PdfStamper(reader, dos);
                    // 判断是否打印页码和水印
                    if(printConfig.getPaginationShow() || printConfig.getWatermarkShow()) {
                        int j = 1;
                        for (int i = 1; i <= t; i++) {
                            PdfContentByte over = ps.getOverContent(i);
                            // 页码
                            if(printConfig.getPaginationShow()) {
                                Integer paginationStart = printConfig.getPaginationStart();
                                if(null == paginationStart || 0 == paginationStart) {
                                    paginationStart = 1;
                                }
                                if (i >= paginationStart) {
                                    String text1 = j + "/" + ((t - paginationStart + 1));
                                    over.beginText();
                                    over.setFontAndSize(fontCache.get(PdfFontEnum.SONG_TI.getValue()).getBaseFont(), 10); // 设置字体及字号
                                    if ("left".equals(printConfig.getPaginationLocation())) {
                                        over.setTextMatrix(le, bs - 8);
                                    } else if ("middle".equals(printConfig.getPaginationLocation())) {
                                        over.setTextMatrix((pageWidth - 18) / 2, bs - 8);
                                    } else if ("right".equals(printConfig.getPaginationLocation())) {
                                        over.setTextMatrix(pageWidth - le - re, bs - 8);
                                    }
                                    over.showText(text1);  // 向PDF添加文字
                                    over.endText();
                                    j++;
                                }
                            }
                            // 水印
                            if(printConfig.getWatermarkShow()) {
                                this.drawWatermark(over);
                            }
                        }
                    }
                    ps.close();
                    os.write(baos.toByteArray());
                    bt.flush();
                    bt.close();
                    this.clearData();
                    doc.close();
                    os.flush();
                    os.close();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Empties each collection and then drops the reference; displayConfig and layerData are
     * checked first because they can be null, the others are cleared directly.
     */
    public void clearData(){
        this.rows.clear();
        this.cols.clear();
        this.styles.clear();
        if(this.displayConfig != null){
            this.displayConfig.clear();
        }
        this.layerMap.clear();
        if(!CollectionUtils.isEmpty(this.layerData)){
            this.layerData.clear();
        }
        this.columnLeftMap.clear();
        this.cellBorderWidthMap.clear();
        this.mergeCellMap.clear();
        this.virtualCellMap.clear();
        this.fixedPrintHeadVirtual.clear();
        this.fixedPrintFooterVirtual.clear();
        this.splitRowMap.clear();

        this.rows = null;
        this.cols = null;
        this.styles = null;
        this.displayConfig = null;
        this.layerMap = null;
        this.layerData = null;
        this.columnLeftMap = null;
        this.cellBorderWidthMap = null;
        this.mergeCellMap = null;
        this.virtualCellMap = null;
        this.fixedPrintHeadVirtual = null;
        this.fixedPrintFooterVirtual = null;
        this.splitRowMap = null;
    }

    /**
     * 字体样式渲染
     *
     * @param fontFamilyName
     * @param fontPathPath
     * @return
     */
    private Font loadFont(String fontFamilyName, String fontPathPath) throws IOException {
        // Registers the font file under the family alias, then requests it with Identity-H
        // encoding and embedding on, so Unicode text, including CJK glyphs, renders from the
        // embedded font.
        FontFactory.register(fontPathPath, fontFamilyName);
        return FontFactory.getFont(fontFamilyName, "Identity-H", true);
    }

    /**
     * 当前行开始高度
     *
     * @param cellObjs
     * @param currentHeight
     * @return
     */
    private int[] measureRowHeight(final JSONObject cellObjs, final Integer currentHeight, int rowIndex, List<String> rowpans) {

        // Returns three values: [0] the row height in report pixels, starting from the given
        // height and only growing, except that a layer cell sets it to the layer height; [1] -1
        // when any cell carries a layer, else 0; [2] 1 when wrapped text made the row taller. When
        // rowpans is not null, rows spanned by layers and merges starting here are collected into
        // it.
        int rowHeight = currentHeight;
        int[] tabalArr = new int[3];
        tabalArr[2] = 0;
        int renderVirtual = 0;
        for (String key : cellObjs.keySet()) {
            int colIndex = Integer.parseInt(key);
            // 判断是否在合并单元格内部
            if (this.isInsideMerge(rowIndex, colIndex)) {
                continue;
            }

            JSONObject cellObj = cellObjs.getJSONObject(key);
            if(cellObj.containsKey("virtual")){ // 处理图层
            	String virtual = cellObj.getString("virtual");
            	Layer layer = this.layerMap.get(virtual);
            	if(OkConvertUtils.isNotEmpty(layer)){
                    // Unlike the other cases this assigns rather than takes a maximum, so a layer
                    // cell replaces any height found in earlier cells.
                    rowHeight = layer.getHeight();
                    collectRowRange(rowIndex, layer.getRowspan(), rowpans);
            	}
                renderVirtual = -1;
            }
            
            if(cellObj.containsKey("rendered") && OkConvertUtils.isNotEmpty(cellObj.get("rendered")) && cellObj.containsKey("merge")){ // 处理图层--图片合并单元格
            	// Image-like merged cells count the summed heights of all rows they cover.
            	rowHeight = Math.max(rowHeight, this.sumMergedRowHeight(cellObj, rowIndex));
                collectRowRange(rowIndex, cellObj.getJSONArray("merge").getIntValue(0), rowpans);
            }
            
            if(cellObj.containsKey("merge") && cellObj.containsKey("height")){ // 处理单元格行合并
				int height = cellObj.getInteger("height");
				if(height > rowHeight){
					rowHeight = height;
				}
                collectRowRange(rowIndex, cellObj.getJSONArray("merge").getIntValue(0), rowpans);
            }
            // Wrapped text is measured in points, converted back to pixels and bumped by 1; 36
            // points at ratio 0.75 gives 49 pixels.
            boolean textwrapStatus = this.isWrapText(cellObj);
			if (textwrapStatus) {
				String text = cellObj.getString("text");
				int fontSize = 10;
				Integer styleIndex = cellObj.getInteger("style");
				// isWrapText only returns true for a cell whose style index resolves, so this
				// lookup finds a style.
				JSONObject style = this.styles.getJSONObject(styleIndex);
				if(style.containsKey("font")){
					JSONObject jimuFont = style.getJSONObject("font");
					if(jimuFont.containsKey("size")){
						fontSize = jimuFont.getInteger("size");
					}
				}
				// This repeats the wrap check, so here hasRowSpan is always true and autoHeight is
				// true unless the cell sets autoHeight false.
				boolean hasRowSpan = this.isWrapText(cellObj);
				boolean autoHeight = this.isAutoHeight(cellObj, hasRowSpan);
				if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
					int tmpHeight = (int)(this.measureTextHeight(cellObj, fontSize, colIndex, currentHeight, autoHeight, hasRowSpan) / this.ratio) + 1;
					if(tmpHeight > rowHeight){
						rowHeight = tmpHeight;
                        tabalArr[2] = 1;
					}
				}
			}
        }
        tabalArr[0] = rowHeight;
        tabalArr[1] = renderVirtual;
        return tabalArr;
    }

    private void collectRowRange(int startRow, int span, List<String> rowpans) {
        // Adds startRow through startRow + span inclusive, skipping rows already present; start 3
        // and span 2 add "3", "4" and "5". A null list means the caller is not collecting.
        if (null == rowpans) {
            return;
        }
        int endRow = startRow + span;
        for (int row = startRow; row <= endRow; row++) {
            String value = String.valueOf(row);
            if (!rowpans.contains(value)) {
                rowpans.add(value);
            }
        }
    }

    private int sumMergedRowHeight(JSONObject cell, Integer rowIndex) {
        // Adds the heights of rows rowIndex to rowIndex + merge[0] inclusive, using
        // defaultRowHeight for rows without one; a missing row adds one default height and ends
        // the sum. Example: merge[0] 1 over a row of height 30 and one without height gives 55.
        int rowspan = cell.getJSONArray("merge").getIntValue(0);
        int rowEnd = rowIndex + rowspan;
        int height = 0;
        for (int row = rowIndex; row <= rowEnd; row++) {
            JSONObject rowObject = this.rows.getJSONObject(String.valueOf(row));
            if (rowObject == null) {
                height += defaultRowHeight;
                return height;
            }
            if (rowObject.containsKey("height")) {
                height += rowObject.getIntValue("height");
            } else {
                height += defaultRowHeight;
            }
        }
        return height;
    }

	/**
	 * 是否为自动换行
	 * 
	 * @param cellObj
	 * @return
	 */
	private boolean isWrapText(JSONObject cellObj) {
		// True only when the cell's style index points at a style whose textwrap is true; a cell
		// without style or with an unknown index is not wrapped.
		if (cellObj.containsKey("style")) {
			Integer styleIndex = cellObj.getInteger("style");
			JSONObject style = this.styles.getJSONObject(styleIndex);
			if (style != null && style.containsKey("textwrap") && style.getBoolean("textwrap")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否自动增加高度
	 * 
	 * @param cellObj
	 * @param isWrapText
	 * @return
	 */
	private boolean isAutoHeight(JSONObject cellObj, boolean isWrapText) {
		// An explicit autoHeight on the cell wins; without it, wrapped cells grow and others keep
		// their height.
		if (cellObj.containsKey("autoHeight")) {
			return cellObj.getBoolean("autoHeight");
		} else {
			if (isWrapText) {
				return true;
			}
		}
		return false;
	}

    /**
     * Estimates the text height in PDF points, returning the row's own height in points when the
     * cell does not auto-grow or has neither wrap nor a line break. The text is formatted first so
     * widths match what is displayed, and is measured with the style's font or SONG_TI.
     */
    private float measureTextHeight(JSONObject cellObj, int fontSize, int colIndex, Integer rowHeight, boolean autoHeight, boolean isWrapText) {

        if (!autoHeight){
            return toPixels(rowHeight);
        }

        String cellText = cellObj.getString("text");
        if ((!isWrapText && !cellText.contains("\n"))) {
            return toPixels(rowHeight);
        }
        String format = "";
        String fontFamily = PdfFontEnum.SONG_TI.getValue();

        Integer styleIndex = cellObj.getInteger("style");
        if (styleIndex != null) {
            JSONObject style = this.styles.getJSONObject(styleIndex);
            if (style.containsKey("format")) {
                format = style.getString("format");
            }
            if (style.containsKey("name")) {
                fontFamily = style.getString("name");
            }
        }

        Font font = null;
        if (fontCache.containsKey(fontFamily)) {
            font = fontCache.get(fontFamily);
        } else{
            font = fontCache.get(PdfFontEnum.SONG_TI.getValue());
        }
        String formatText = this.formatCellValue(cellObj, format, cellText);
        float columnWidth = measureMergedWidth(cellObj, colIndex);

        int lineNum = 0;
        String temp = "";
        float currentWidth = 0;
        float singleRowHeight = 0;
        // For unwrapped multi-line text the height is the first line count whose lines of fontSize
        // + 2 points reach the row height. Example: size 10 and a 25-pixel row (18.75 points at
        // 0.75): one line gives 12 and continues, two give 24, which is returned.
        if (formatText.contains("\n")) {
            String[] array = formatText.split("\\n");
            for (int ii = 0; ii <= array.length; ii++) {
                lineNum++;
                if (!isWrapText) {
                    float height = lineNum * (fontSize + 2);
                    if(height < toPixels(rowHeight)){ //本行高度小于上行，不需要操作
                        continue;
                    }
                    return height;
                }
            }
            // 粗略测算换行高度
            for (int k = 0; k < array.length; k++) {
                String currentText = array[k];
                boolean izExcceded = font.getBaseFont().getWidthPoint(currentText, fontSize) <= columnWidth;
                if (izExcceded) {
                    continue;
                } else {
                    for (int ac = 0; ac < currentText.length(); ac++) {
                        if (formatText.charAt(k) != '\n') {
                            temp = temp + String.valueOf(formatText.charAt(k));
                            currentWidth = font.getBaseFont().getWidthPoint(temp, fontSize);
                        }
                        if (currentWidth > columnWidth) {
                            lineNum++;
                            temp = "";
                        }
                    }
                }
            }

        } else {
            // Single-line wrapped text: characters are accumulated and measured at fontSize + 2;
            // each time the width passes the column width a line is counted and accumulation
            // restarts. Example: a 75-point column and characters 10 points wide break at every
            // eighth character, so 20 characters count 3 lines, giving 3 × 12 = 36 points at size
            // 10.
            lineNum = 1;
            for (int k = 0; k < formatText.length(); k++) {
                if (formatText.charAt(k) != '\n') {
                    temp = temp + String.valueOf(formatText.charAt(k));
                    currentWidth = font.getBaseFont().getWidthPoint(temp, fontSize + 2);
                }
                if (currentWidth > columnWidth) {
                    lineNum++;
                    temp = "";
                }
            }
        }
        singleRowHeight = (float) (lineNum * (fontSize + 2));
        return singleRowHeight;
    }

    /**
     * 当前单元格宽度
     *
     * @param cellObj
     * @param colIndex
     * @return
     */
    private float measureMergedWidth(JSONObject cellObj, int colIndex) {
        // Width in points of a cell, summed over its merged columns after clipping to
        // maxColumnIndex. Example: column 5 with merge[1] 3 gives colspan 4 ending at column 8;
        // with maxColumnIndex 6 the span drops to 2. The loop adds exactly colspan widths, and
        // because currentWidth is an int each addition drops the fraction.
        JSONArray merge = cellObj.getJSONArray("merge");
        int colspan = 1;
        float cellWidth = 0;
        if (merge != null) {
            colspan = colspan + merge.getInteger(1);

            // 防止单元格右边超出一页
            if (maxColumnIndex > 0) {
                int tempSlot = colIndex + colspan - 1;
                if (tempSlot > maxColumnIndex) {
                    colspan -= (tempSlot - maxColumnIndex);
                }
            }

            if (colspan > 1) {
                int subSpan = colspan;
                int item = 0;
                int currentWidth = 0;
                while (subSpan > 1) {
                    subSpan = colspan - item;
                    currentWidth += this.columnsWidth.get(colIndex + item);
                    item++;
                }
                cellWidth = currentWidth;
            } else {
                cellWidth = this.columnsWidth.get(colIndex);
            }
        } else {
            cellWidth = this.columnsWidth.get(colIndex);
        }
        return cellWidth;
    }

    /**
     * Builds the PdfPCells for one row and returns them with their heights. top is the height
     * already used on the page, in pixels; izFixedHead and izFixedTail blank out cells not flagged
     * for the fixed region, and a positive fixedTailHeight lets merged blocks be split ahead of
     * the tail area.
     */
    private PdfTableRow buildRow(final int currentRowIndex, final JSONObject cells, Integer height, final int top, final int addRowPaperNum, Document document, PdfWriter pdfWriter, boolean izFixedHead, boolean izFixedTail, int fixedTailHeight) {
        final List<PdfPCell> pdfCellsList = new ArrayList<>();

        // 创建cell
        if(height == null) {
            // Rows without a height use the 25-pixel default.
            height = this.defaultRowHeight;
        }
        // 测算当前行高
        int[] currentRowHeightArr = this.measureRowHeight(cells, height, currentRowIndex, null);
        // 动态行高处理
        int currentRowHeight = currentRowHeightArr[0];
        int currentRowRenderVirtual = currentRowHeightArr[1];
        
        boolean splitRowFlag = false;
        // A row that does not fit in the rest of the page resets lastTop and passes splitRowFlag,
        // so buildCell re-emits merges that began above as shortened cells at the new page's top.
        if ((top + currentRowHeight) + 4 > this.paperHeight) {
            this.lastTop = 0; // 强制刷新
            splitRowFlag = true;
        }
        
        // Splits merged blocks, once per row, when their estimated height would run into the
        // reserved tail area; the safe height is what is left on the page minus the padding.
        if(fixedTailHeight > 0 && (top + sumMergedHeight(cells, currentRowIndex, height)) + fixedTailHeight + 4.0F > this.paperHeight && !this.splitRowMap.containsKey(currentRowIndex)){ // 要区分是否有合并，分解行定位不精准
            splitMergedRows(cells, fixedTailHeight, currentRowIndex, (this.paperHeight - top) - CELL_PADDING);
        }

        boolean hasRowSpan = false;
        float offset = 0;
        Map<String, Boolean> pdfWriterOptions = new HashMap<>();
        for (String key : cells.keySet()) {
            int colIndex = Integer.parseInt(key);
            // Columns past the last one that fits the page width end the row; column -1 is
            // skipped.
            if(this.maxColumnIndex > 0 && colIndex > this.maxColumnIndex){
                break;
            }
            if(colIndex == -1){
                continue;
            }
            JSONObject cellObj = cells.getJSONObject(key);
            PdfPCell pdfCell = this.buildCell(currentRowIndex, colIndex, cellObj, height,
                    currentRowHeight, splitRowFlag, pdfWriter, currentRowRenderVirtual, izFixedHead, izFixedTail, pdfWriterOptions);

            if(pdfCell != null){
                // Cell widths are summed and the row is cut once they exceed tableWidth; cells
                // covered by a merge return null and add nothing.
                offset += pdfCell.getWidth();
                if(offset > this.tableWidth){
                    break;
                }
                pdfCellsList.add(pdfCell);
            }

            // hasRowSpan turns true once any cell so far has a bordered style and is passed on as
            // the layer's left-border flag.
            if(!hasRowSpan) {
                if(this.createStyle(cellObj.getInteger("style")).hasBorder()) {
                    hasRowSpan = true;
                }
            }
            // Runs for every cell, including covered cells that produced no PdfPCell, so layers
            // anchored on them still get positioned.
            this.registerVirtualCell(cellObj, currentRowIndex, colIndex, addRowPaperNum, hasRowSpan);
        }

        int finalCurrentRowHeight = currentRowHeightArr[0];
        if(currentRowRenderVirtual > finalCurrentRowHeight) {
            finalCurrentRowHeight = currentRowRenderVirtual;
        }
        boolean izHeightPaper = false;
        if(pdfWriterOptions.containsKey("izHeightPaper")) {//超出纸张高度
        	izHeightPaper = true;
        }
        PdfTableRow pdfTableRow = new PdfTableRow(pdfCellsList, height, finalCurrentRowHeight, hasRowSpan, izHeightPaper);
        // Rows grown by wrapped text are flagged and their nominal height raised by 10 pixels.
        if(currentRowHeightArr[2] == 1){
            pdfTableRow.setHasTextWarpCell(true);
            pdfTableRow.setHeight(height + 10);
        }
        return pdfTableRow;
    }

    /**
     * 构建cell
     *
     * @param currentRowIndex
     * @param colIndex
     * @param cellObj
     * @param height
     * @param currentRowHeight
     * @param splitRowFlag
     * @param pdfWriter
     * @param currentRowRenderVirtual
     * @param izFixedHead
     * @return
     */
    private PdfPCell buildCell(final int currentRowIndex, final int colIndex, JSONObject cellObj,
                               Integer height, int currentRowHeight, boolean splitRowFlag,
                               PdfWriter pdfWriter, int currentRowRenderVirtual, boolean izFixedHead, boolean izFixedTail,
                               Map<String, Boolean> pdfWriterOptions) {
        // Turns one cell into a PdfPCell, or null when a merge above already spans it. Handles
        // merge splitting across pages, the height choice, blanking for fixed head and tail rows,
        // and the display types: images, QR codes, barcodes, diagonal-line cells, rich text,
        // base64 images and formatted text. Image and base64 image cells are drawn straight onto
        // the page at lastTop rather than into the cell.
        boolean splitSecond = true;
        // For a cell covered by a merge this is the covering range; for a merge's own top-left
        // cell the scan normally stops at its range and gives null.
        CellRange cellRange = this.findMergeRange(currentRowIndex, colIndex);
        if (cellRange != null) {
            int sri = cellRange.getSri();
            int sci = cellRange.getSci();
            // On a row that starts a new page, a covered cell below the merge's top row stands in
            // for the merge as a copy of the top-left cell with the remaining rowspan. Example: a
            // merge from row 10 with merge[0] 4 reaching a new page at row 12 becomes a cell with
            // merge[0] 2.
            if(splitRowFlag && currentRowIndex > sri && !cellObj.containsKey("izSplit")){// 分割的行
                cellObj = this.splitMergedCell(sri, sci, currentRowIndex, cellRange);
                if(null == cellObj){
                    return null;
                }
                splitSecond = false;
            }else{
                // Covered cells are skipped unless splitMergedRows marked them izSplit, in which
                // case they carry their own shortened merge.
                if(!cellObj.containsKey("izSplit")){
                    return null;
                }
            }

        }
        Integer styleIndex = cellObj.getInteger("style");
        final OpenPdfStyle style = this.createStyle(styleIndex);
        String text = cellObj.getString("text");
        
        String currentValue = cellObj.getString("display");

        int rowspan = 1;
        int colspan = 1;
		float columnWidth = 0;

        float cellWidth = 0;

        JSONArray merge = cellObj.getJSONArray("merge");
        if (merge != null) {
            // merge holds extra rows and extra columns, so each span is one more than its value.
            rowspan = rowspan + merge.getInteger(0);
            colspan = colspan + merge.getInteger(1);

            // 防止单元格右边超出一页
            if (maxColumnIndex > 0
                    && (colIndex + colspan - 1) > maxColumnIndex) {
                colspan -= (colIndex + colspan - 1 - maxColumnIndex);
            }

            if (colspan > 1) {
                int subSpan = colspan;
                int item = 0;
                int currentWidth = 0;
                while (subSpan > 1) {
                    subSpan = colspan - item;
                    currentWidth += this.columnsWidth.get(colIndex + item);
                    item++;
                }
                cellWidth = currentWidth;
            } else {
                cellWidth = this.columnsWidth.get(colIndex);
            }

            // Only cells built from their own data are cached; a split copy is stored by
            // splitMergedCell under its new row instead.
            if(splitSecond){
                this.cacheMergeCell(currentRowIndex, colIndex, cellObj);
            }
        } else {
            cellWidth = this.columnsWidth.get(colIndex);
        }
        boolean hasRowSpan = this.isWrapText(cellObj);
        boolean autoHeight = this.isAutoHeight(cellObj, hasRowSpan);
        float currentHeight;
        float rowHeight;
        // 计算单元格高度
		if (rowspan > 1) {
			if (cellObj.containsKey("merge") && cellObj.containsKey("height")) {
				int mergeHeight = cellObj.getInteger("height");
				if (mergeHeight > height) {
					currentRowHeight = mergeHeight;
				}
			}
			if (hasRowSpan) {
				currentHeight = this.measureCellHeight(styleIndex, cellObj, colIndex, currentRowHeight, columnWidth, autoHeight, hasRowSpan);
			} else {
				currentHeight = this.toPixels(currentRowHeight);
			}
			rowHeight = currentRowHeight;
		} else if (!hasRowSpan && !autoHeight) {
			currentHeight = this.toPixels(height);
			rowHeight = height;
		} else {
			currentHeight = this.measureCellHeight(styleIndex, cellObj, colIndex, height, columnWidth, autoHeight, hasRowSpan);
			rowHeight = currentRowHeight;
		}
		// Rows that carry a layer use their nominal height for every cell.
		if (currentRowRenderVirtual == -1) {
			currentHeight = this.toPixels(height);
		}
        final PdfPCell pdfCell = new PdfPCell();
        pdfCell.setColspan(colspan);
        pdfCell.setRowspan(rowspan);
        pdfCell.setBorder(Rectangle.NO_BORDER);
        pdfCell.setPadding(0);
        // Heights below the print config height become the cell's minimum, and are fixed when the
        // cell does not auto-grow; a taller wrapped cell leaves the height open and marks the row
        // as splittable.
        if(currentHeight < this.printConfig.getHeight()){
            pdfCell.setMinimumHeight(currentHeight);
            if(!autoHeight){ // 不自适高
                pdfCell.setFixedHeight(currentHeight);
            }
        }else{ // 处理单元格内容高度大于纸张高度
        	if(hasRowSpan){
        		pdfWriterOptions.put("izHeightPaper", true); //设置可分割表格
        	}
        }
        float[] borders = style.applyToCell(pdfCell);
        // The first border width returned by applyToCell is recorded per column.
        this.cellBorderWidthMap.put(colIndex, borders[0]);
		final Font font = style.createFont(pdfCell, currentRowHeight, fontCache);
        // When rebuilding fixed head rows, cells without fixedHead become a single space so the
        // table keeps its shape; any layer on them is recorded so renderTable can redraw it.
        if(izFixedHead && !cellObj.containsKey("fixedHead")){// 空行
            pdfCell.setPhrase(new Phrase(" ")); // 用空格填充
            String currentVid = cellObj.getString("virtual"); // 如果带有图层要记录之，防止图层丢失
            if(OkConvertUtils.isNotEmpty(currentVid)){
                if(!this.fixedPrintHeadVirtual.contains(currentVid)){
                    this.fixedPrintHeadVirtual.add(currentVid);
                }
            }
            return pdfCell;
        }else if(izFixedTail && !cellObj.containsKey("fixedTail")){// 空行
            pdfCell.setPhrase(new Phrase(" ")); // 用空格填充
            return pdfCell;
        }
        Paragraph paragraph = new Paragraph();
        // Each image-like type is skipped when its text is blank, leaving an empty cell.
        if ("img".equals(currentValue)) {
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
				// imgSize defaults to 4, which addImage2 centres both ways.
				String imgSize = "4";
				if (cellObj.containsKey("imgSize")) {
					imgSize = cellObj.getString("imgSize");
				}
				// Draws the image on the page at the cell's position instead of placing it inside
				// the cell.
				this.addImageCell(pdfCell, text, cellWidth, currentHeight, imgSize, pdfWriter, colIndex);
			}
		} else if ("qrcode".equals(currentValue)) {
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
			    this.addQrCodeCell(pdfCell, cellObj, cellWidth, currentHeight);
            }
		} else if ("barcode".equals(currentValue)) {
			if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
			    this.addBarcodeCell(pdfCell, cellObj, cellWidth, currentHeight);
            }
		} else if (cellObj.containsKey("lineStart")) {
			if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
			    this.addLineCell(pdfCell, text, cellObj.get("lineStart"), cellWidth, rowHeight, style, font, pdfWriter);
            }
		}else if("richText".equals(style.getFormat()) || ("richText".equals(currentValue))){
		    if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())){
                // A zero height falls back to three quarters of the row height.
                if(currentHeight == 0){
                    currentHeight = rowHeight * 3.0F / 4.0F;
                }
                // 将html内容转换为图片
                this.setCellImage(pdfCell, cellWidth, currentHeight,
                        HtmlImageRenderer.renderHtmlToPng(UriUtils.decode(text, "UTF-8"), "",
                                BigDecimal.valueOf(this.columnsWidth.get(colIndex)).intValue(), (int) currentHeight));
            }
        } else if ("base64Img".equals(currentValue)) {
		    if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                // Strips the PNG and JPEG data-URI prefixes before decoding; the image is drawn on
                // the page like img cells.
                byte[] data = OkConvertUtils.decodeBase64(text.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""));
                String imgSize = "4";
                if (cellObj.containsKey("imgSize")) {
                    imgSize = cellObj.getString("imgSize");
                }
                this.addImage2(cellWidth, currentHeight, imgSize, data, colIndex, pdfWriter);
            }
		}else {
			if (text == null) {
				text = "";
			}
			final String formatText = this.formatCellValue(cellObj, style.getFormat(), text);
			Paragraph paragraph2 = new Paragraph();
			paragraph2.setFont(font);
			// Unwrapped text is cut to fit: maxWidth is the cell width (less 4 when bordered)
			// minus two spaces. Characters are copied until the running width passes maxWidth;
			// text without line breaks stops there, while multi-line text may skip characters
			// until the next line break and then resume copying.
			if (!hasRowSpan) {
				pdfCell.setNoWrap(true);
				if (style.hasBorder()) {
					cellWidth -= 4;
				}
				String currentText = "";
				Font currentFont = null;
				if (fontCache.containsKey(style.getFontFamily())) {
					currentFont = fontCache.get(style.getFontFamily());
				} else {
					currentFont = fontCache.get(PdfFontEnum.SONG_TI.getValue());
				}
				float maxWidth = cellWidth - currentFont.getBaseFont().getWidthPoint(" ", style.getFontSize()) * 2;
				boolean appending = true;
				String allText = "";
				// 超出宽度的部分截掉，遇到换行后继续追加
				for (int i = 0; i < formatText.length(); i++) {
					if (appending) {
						currentText = currentText + String.valueOf(formatText.charAt(i));
						allText = allText + String.valueOf(formatText.charAt(i));
					}
					if (!appending && formatText.charAt(i) == '\n') {
						currentText = currentText + String.valueOf(formatText.charAt(i));
						allText = allText + String.valueOf(formatText.charAt(i));
						appending = true;
					}
					if (currentFont.getBaseFont().getWidthPoint(currentText, style.getFontSize()) > maxWidth) {
						if (!formatText.contains("\n")) {
							break;
						}
						if (!currentText.contains("\n")) {
							appending = false;
						}
						currentText = "";
					}
				}
				// Auto-height cells get 5 points of bottom padding.
				if (autoHeight) {
					pdfCell.setPaddingBottom(5);
				}
				paragraph2.add(allText);
			} else {
				pdfCell.setNoWrap(false);
				paragraph2.add(formatText);
				// Leading of 1 point plus 1 times the font size, except for bottom-aligned cells.
				if (OkConvertUtils.isEmpty(style.getValign()) || !"bottom".equals(style.getValign())) {
					pdfCell.setLeading(1, 1);
				}
				// 高度被撑开时增加底部边距
				if (this.toPixels(height) != currentHeight) {
					pdfCell.setPaddingBottom(5);
				}
			}
			pdfCell.setPhrase(new Phrase(paragraph2));
			paragraph = paragraph2;
		}

        // A layer cell with blank text gets the marker phrase jimu_virtual_row_col; with text and
        // more than one column the marker also carries the text, for example
        // jimu_virtual_3_2_Total. virtualMap links the position to the layer for addRowCells.
        String vId = cellObj.getString("virtual"); // 设置图层
        final String tempText = OkConvertUtils.getString(text, "").trim();
        if(OkConvertUtils.isNotEmpty(vId) && OkConvertUtils.isEmpty(tempText)){
            pdfCell.setPhrase(new Phrase(VIRTUAL_PREFIX + currentRowIndex + "_" + colIndex));
            this.virtualMap.put(currentRowIndex + "_" + colIndex, vId);
        }else if(OkConvertUtils.isNotEmpty(vId) && OkConvertUtils.isNotEmpty(tempText) && colspan > 1){
            paragraph.set(0,  new Paragraph(VIRTUAL_PREFIX + currentRowIndex + "_" + colIndex + "_" + tempText));
            pdfCell.setPhrase(new Phrase(paragraph));
            this.virtualMap.put(currentRowIndex + "_" + colIndex, vId);
        }

        // Zero margins also remove the cell padding on that axis.
        if(this.printConfig.getMarginX() == 0){
            pdfCell.setPaddingLeft(0);
            pdfCell.setPaddingRight(0);
        }
        if(this.printConfig.getMarginY() == 0){
            pdfCell.setPaddingTop(0);
            pdfCell.setPaddingBottom(0);
        }
        return pdfCell;
    }

    /**
     * Returns the measured text height in points only when it is taller than the row and the cell
     * auto-grows; otherwise the row's height in points. A cell without style is never measured,
     * and the font size defaults to 10 unless the style's font has a size.
     */
    private float measureCellHeight(final Integer styleIndex, final JSONObject cellObj, final int colIndex,
                                    final Integer height, float columnWidth, boolean autoHeight, boolean isWrapText) {
        float singleRowHeight = 0;
        int fontSize = 10;
        if (null == styleIndex) {
            return toPixels(height);
        }
        JSONObject style = this.styles.getJSONObject(styleIndex);
        if(style.containsKey("font")){
            JSONObject fontJson = style.getJSONObject("font");
            if(fontJson.containsKey("size")){
                fontSize = fontJson.getInteger("size");
            }
        }
        singleRowHeight = measureTextHeight(cellObj, fontSize, colIndex, height, autoHeight, isWrapText);
        if (singleRowHeight > toPixels(height) && autoHeight) {
            return singleRowHeight;
        }
        return (float) this.toPixels(height);
    }

    /**
     * 缓存合并单元格
     *
     * @param currentRowIndex
     * @param colIndex
     * @param cellObj
     */
    private void cacheMergeCell(int currentRowIndex, int colIndex, JSONObject cellObj) {
        // Stores a merged cell under row{r}col{c}, for example row10col2, so splitMergedCell can
        // find it when the merge crosses a page.
        String key = "row" + currentRowIndex + "col" + colIndex;
        this.mergeCellMap.put(key, cellObj);
    }

    /**
     * 对合并单元格数据进行校正
     *
     * @param currentRowIndex
     * @param colIndex
     * @param tempRowIndex
     * @param mergeIndex
     * @return
     */
    private JSONObject splitMergedCell(int currentRowIndex, int colIndex, int tempRowIndex, CellRange mergeIndex) {
        // currentRowIndex and colIndex here are the merge's top-left; tempRowIndex is the row
        // starting the new page. The cached cell is also stored under the new row, and a deep copy
        // made through a JSON round trip gets the rowspan reduced by the rows already drawn,
        // leaving the cached cell as it was. Example: merge[0] 4 from row 10 split at row 12 gives
        // 2.
        String key = "row" + currentRowIndex + "col" + colIndex;
        JSONObject cell = this.mergeCellMap.get(key);
        int deltaRow = tempRowIndex - currentRowIndex;

        key = "row" + tempRowIndex + "col" + colIndex;
        this.mergeCellMap.put(key, cell);
        JSONObject cloneCell = JSONObject.parseObject(cell.toJSONString());
        JSONArray merge = cloneCell.getJSONArray("merge");

        int originRowSpan = merge.getInteger(0);
        merge.set(0, originRowSpan - deltaRow);
        cloneCell.put("merge", merge);
        return cloneCell;
    }

    /**
     * 保存虚拟节点信息
     *
     * @param cellObj
     * @param rowIndex
     * @param colIndex
     * @param addRowPaperNum
     */
    private void registerVirtualCell(JSONObject cellObj, int rowIndex, int colIndex, int addRowPaperNum, boolean leftBorder) {
        // 处理图层
        if (cellObj.containsKey("virtual")) {
            // Creates a Layer on first sight of an id; otherwise needsUpdate decides whether to
            // move it. The position is the column's left offset in points (0 when unknown) and
            // lastTop, which still holds this row's top because renderTable adds the row height
            // after buildRow.
            String vId = cellObj.getString("virtual");
            boolean flag = false;
            Layer layer = this.layerMap.get(vId);
            if (layer == null) {
                layer = new Layer();
                flag = true;
            } else {
                flag = layer.needsUpdate(rowIndex, colIndex, vId);
            }
            if (flag) {
                Float columnLeft = this.columnLeftMap.get(colIndex);
                if (columnLeft == null) {
                    columnLeft = (float) 0;
                }
                layer.updatePosition(columnLeft + 0,
                        this.lastTop, rowIndex, colIndex, addRowPaperNum);
                layer.setLeftBorder(leftBorder); // 有无左边框
                layer.setVirtual(vId);
                this.layerMap.put(vId, layer);
            }
        }
    }
    
    /**
     * 渲染图片边框
     */
    private void addImageCell(PdfPCell pdfCell, String text, float cellWidth,
                              float currentHeight, String imgSize, PdfWriter pdfWriter, int colIndex) {
		// Loads the bytes from a path or URL; nothing is drawn when they cannot be read, and the
		// passed cell is left as it is.
		byte[] data = this.loadImageBytes(text);
		if(OkConvertUtils.isEmpty(data)){
			return;
		}
    	addImage2(cellWidth, currentHeight, imgSize, data, colIndex, pdfWriter);
    }
    
    /**
     * 渲染图片边框
     */
    private void addImage2(float cellWidth, float currentHeight, String imgSize, byte[] data, int colIndex, PdfWriter pdfWriter) {
    	// Sizes the image with calcImageSize, falling back to the full cell when it does not
    	// return two values, and draws it at an absolute position. y measures from the page top
    	// down: page height minus lastTop in points minus the top margin minus the cell height.
    	// Example: 842 - 75 (100 pixels) - 20 - 30 = 717.
    	float[] imgSizeArr = ApiUrlUtil.calcImageSize(imgSize, cellWidth, currentHeight, data);
    	float width = cellWidth;
    	float height = currentHeight;
    	if(imgSizeArr.length == 2){
    		width = imgSizeArr[0];
    		height = imgSizeArr[1];
    	}
		Image image = null;
		try {
			image = Image.getInstance(data);
		} catch (IOException e) {
			// An unreadable image aborts the export with a RuntimeException.
			throw new RuntimeException(e);
		}
		image.scaleAbsoluteWidth(width);
		image.scaleAbsoluteHeight(height);
		float y2 = this.pageSize.getHeight() - this.toPixels(this.lastTop) - this.printConfig.getMarginY() - currentHeight;
        float x2 = this.printConfig.getMarginX() + this.columnLeftMap.get(colIndex);
        // imgSize 3 and 4 centre horizontally, 2 and 4 vertically, when the image is smaller than
        // the cell; otherwise it sits at the cell's bottom-left. Example: a 20-point image in a
        // 30-point cell with imgSize 4 moves up by 5.
        if("2".equals(imgSize) || "3".equals(imgSize) || "4".equals(imgSize)){
        	if(("4".equals(imgSize) || "3".equals(imgSize))){
	        	if(width < cellWidth){
	        		x2 = x2 + (cellWidth - width) / 2;
	        	}
        	}
        	if(("4".equals(imgSize) || "2".equals(imgSize))){
	        	if(height < currentHeight){
	        		y2 = y2 + (currentHeight - height) / 2;
	        	}
        	}
		}
        
        image.setAbsolutePosition(x2 + 1, y2);
        pdfWriter.getDirectContent().addImage(image);
    }

    /**
     * 单元格设置图片
     */
    private void setCellImage(PdfPCell pdfCell, float cellWidth, float currentHeight, byte[] data) {
        // Stretches the image over the whole cell with 2 points of padding and fixes the cell
        // height; null data leaves the cell unchanged.
        Image image = null;
        if(data == null){
            return;
        }
        try {
            image = Image.getInstance(data);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        image.scaleAbsoluteWidth(cellWidth);
        image.scaleAbsoluteHeight(currentHeight);
        pdfCell.setPadding(2);
        pdfCell.setImage(image);
        pdfCell.setFixedHeight(currentHeight);
    }

    /**
     * 构造条形码
     */
    private void addBarcodeCell(PdfPCell pdfCell, final JSONObject cellObj, final float cellWidth, final float currentHeight) {

        // Barcode settings come from displayConfig under the cell's config value, parsed as JSON;
        // without them an empty config is passed. The image is stretched to the cell and centred,
        // and nothing is placed when generation returns null.
        String text = cellObj.getString("text");
        Integer configIndex = cellObj.getInteger("config");
        JSONObject config = new JSONObject();
        if (configIndex != null) {
            Object obj = this.displayConfig.get(configIndex);
            if(OkConvertUtils.isNotEmpty(obj)){
                config = JSONObject.parseObject(obj.toString());
            }
        }
        byte[] data = BarcodeUtil.createBarcode(text, config, (int) currentHeight);
        if(data == null){
            return;
        }
        Image image = null;
        try {
            image = Image.getInstance(data);
        } catch (BadElementException | IOException e) {
            e.printStackTrace();
        }
        image.scaleAbsoluteWidth(cellWidth);
        image.scaleAbsoluteHeight(currentHeight);
        pdfCell.setPadding(0);
        pdfCell.setImage(image);
        pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        pdfCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        pdfCell.setFixedHeight(currentHeight);
    }

    /**
     * 构造二维码
     */
    private void addQrCodeCell(PdfPCell pdfCell, final JSONObject cellObj, final float cellWidth, final float currentHeight) {
        // The QR size comes from the config's smaller dimension converted to points, so 120 by 100
        // pixels gives 75 points at ratio 0.75; without a config index it is the smaller of cell
        // width and height. The image is scaled to that width and the full cell height.
        int qrWidth = 0, qrHeight = 0;
        float qrCodeSize = 0;
        String text = cellObj.getString("text");
        Integer configIndex = cellObj.getInteger("config");
        if (configIndex != null) {
            Object obj = this.displayConfig.get(configIndex);
            if(OkConvertUtils.isNotEmpty(obj)){
                JSONObject config = JSONObject.parseObject(obj.toString());
                qrWidth = config.getInteger("width");
                qrHeight = config.getInteger("height");
                if (qrWidth > qrHeight) {
                    qrWidth = qrHeight;
                }
                qrCodeSize = this.toPixels(qrWidth);
            }
        } else {
            qrCodeSize = (float) Math.min(cellWidth, currentHeight);
        }
        byte[] data = BarcodeUtil.createQrOrBarcode(text, "qrcode", (int) qrCodeSize, (int) qrCodeSize);
        Image image = null;
        try {
            image = Image.getInstance(data);
            image.scaleAbsoluteWidth(qrCodeSize);
            image.scaleAbsoluteHeight(currentHeight);
            pdfCell.setPadding(2);
            pdfCell.setImage(image);
            pdfCell.setFixedHeight(currentHeight);
        } catch (BadElementException | IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 构造斜线单元格
     *
     * @param pdfCell
     * @param text         文本，以 | 分隔
     * @param lineStartObj 斜线起点
     */
    private void addLineCell(PdfPCell pdfCell, String text, Object lineStartObj, float cellWidth, float currentRowHeight, OpenPdfStyle style, Font font, PdfWriter pdfWriter) {

        // Draws a diagonal-header cell: the text, split on | into two or three labels, is written
        // with lines on a template that becomes the cell image. The template width turns points
        // back into pixels (75 points at 96 dpi is 100), and the font size is the style size plus
        // 2. lefttop starts the lines at the top-left corner, any other value at the bottom-left;
        // other label counts draw nothing.
        String lineStart = lineStartObj.toString();
        String[] array = text.split("\\|");
        int fontSize = style.getFontSize() + 2;
        float nwidth = (cellWidth * this.dpi) / 72;
        PdfTemplate template = pdfWriter.getDirectContent().createTemplate(nwidth, currentRowHeight);
        template.setFontAndSize(font.getBaseFont(), fontSize);
        if ("lefttop".equals(lineStart)) {
            this.drawDiagonalText(array, nwidth, currentRowHeight, style, template);
        } else {
            this.drawDiagonalTextOnTemplate(array, nwidth, currentRowHeight, style, template);
        }
        Image image = null;
        try {
            image = Image.getInstance(template);
        } catch (BadElementException e1) {
            e1.printStackTrace();
        }
        image.scaleAbsoluteWidth(nwidth);
        image.scaleAbsoluteHeight(currentRowHeight);
        image.setBorder(Rectangle.NO_BORDER);
        pdfCell.setImage(image);
        pdfCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        pdfCell.setPadding(2);
    }

    /**
     * The template origin is bottom-left. With two labels the second sits near the top-right,
     * shifted left 2 units per character, and the first near the bottom-left, split by one line
     * from top-left to bottom-right; three labels get two lines fanning from the top-left corner.
     * The colour is the style colour or black.
     */
    private void drawDiagonalText(String[] array, float nwidth, float currentRowHeight, OpenPdfStyle style, PdfContentByte template) {
        int[] rgb = parseRgbColor(style.getColor());
        Color color = new Color(0, 0, 0);
        if (null != rgb && rgb.length > 2) {
            color = new Color(rgb[0], rgb[1], rgb[2]);
        }
        // 设置画笔颜色
        template.setColorStroke(color);
        template.setColorFill(color);
        if (array.length == 2) {
            // 设置文字内容和坐标
            template.beginText();			// 开始写入文本
            template.setTextMatrix((float) (nwidth * 0.8 - (int) (array[1].length() * 2)), (float) (currentRowHeight * 0.7));
            template.showText(array[1]);	// 显示文本
            template.endText();				// 结束写入

            template.beginText();			// 开始写入文本
            template.setTextMatrix((float) (nwidth * 0.1), (float) (currentRowHeight * 0.1));
            template.showText(array[0]);	// 显示文本
            template.endText();				// 结束写入
            // 画斜线
            template.setLineWidth(1);      //宽1
            template.moveTo(0, currentRowHeight);
            template.lineTo(nwidth, 0);
            template.stroke();
        }
        if (array.length == 3) {

            template.beginText();			// 开始写入文本
            template.setTextMatrix((float) (nwidth * 0.8 - (int) (array[2].length() * 2)), (float) (currentRowHeight * 0.7));
            template.showText(array[2]);	// 显示文本
            template.endText();				// 结束写入

            template.beginText();			// 开始写入文本
            template.setTextMatrix((float) (nwidth * 0.1), (float) (currentRowHeight * 0.1));
            template.showText(array[0]);	// 显示文本
            template.endText();				// 结束写入

            template.beginText();			// 开始写入文本
            template.setTextMatrix((float) (nwidth * 0.7 - (int) (array[1].length() * 2)), (float) (currentRowHeight * 0.1));
            template.showText(array[1]);	// 显示文本
            template.endText();				// 结束写入

            // 画斜线
            template.setLineWidth(0.5f); //宽
            template.moveTo(0, currentRowHeight);
            template.lineTo(nwidth, (float) (currentRowHeight * 0.3));
            template.stroke();

            template.moveTo(0, currentRowHeight);
            template.lineTo((float) (nwidth * 0.7), 0);
            template.stroke();

        }
    }


    /**
     * 绘制斜线文本
     *
     * @param array
     * @param cellWidth
     * @param currentRowHeight
     * @param template
     */
    private void drawDiagonalTextOnTemplate(String[] array, float cellWidth, float currentRowHeight, OpenPdfStyle style, PdfTemplate template) {


        // Lines start at the bottom-left corner: two labels sit top-left and lower-right across
        // one line to the top-right corner; three labels sit top-left, top-right and bottom-right
        // with two fanned lines between them. The colour is the style colour or black.
        int[] rgb = parseRgbColor(style.getColor());
        Color color = new Color(0, 0, 0);
        if (null != rgb && rgb.length > 2) {
            color = new Color(rgb[0], rgb[1], rgb[2]);
        }

        // 设置画笔颜色
        template.setColorStroke(color);
        template.setColorFill(color);

        // 设置文字内容和坐标
		if(array.length == 2){
			template.beginText();			// 开始写入文本
			template.setTextMatrix((float) (cellWidth * 0.1), (float) (currentRowHeight * 0.7));
			template.showText(array[0]);	// 显示文本
			template.endText();				// 结束写入

			template.beginText();			// 开始写入文本
			template.setTextMatrix((float) (cellWidth * 0.8 - (int) (array[1].length() * 2)), (float) (currentRowHeight * 0.3));
			template.showText(array[1]);	// 显示文本
			template.endText();

			// 画斜线
			template.setLineWidth(0.5f); //宽
			template.moveTo(0, 0);
			template.lineTo(cellWidth, currentRowHeight);
			template.stroke();
		}

        if (array.length == 3) {
			template.beginText();			// 开始写入文本
			template.setTextMatrix((float) (cellWidth * 0.8 - (int) (array[1].length() * 2)), (float) (currentRowHeight * 0.8));
			template.showText(array[1]);	// 显示文本
			template.endText();				// 结束写入

			template.beginText();			// 开始写入文本
			template.setTextMatrix((float) (cellWidth * 0.7 - (int) (array[2].length() * 2)), (float) (currentRowHeight * 0.1));
			template.showText(array[2]);	// 显示文本
			template.endText();				// 结束写入
			
			template.beginText();			// 开始写入文本
			template.setTextMatrix((float) (cellWidth * 0.1), (float) (currentRowHeight * 0.8));
			template.showText(array[0]);	// 显示文本
			template.endText();				// 结束写入

			// 画斜线
			template.setLineWidth(0.5f); //宽
			template.moveTo(0, 0);
			template.lineTo((float) (cellWidth * 0.7), currentRowHeight);
			template.stroke();

			template.moveTo(0, 0);
			template.lineTo(cellWidth, (float) (currentRowHeight * 0.7));
			template.stroke();
        }
    }

    /**
     * Converts the colour through toRgb to an r,g,b string and parses three ints; an empty result
     * gives an empty array, and callers then keep their default colour.
     */
    private int[] parseRgbColor(String config) {
        int[] rgb = new int[0];

        String config2 = ApiUrlUtil.toRgb(config);
        if(OkConvertUtils.isNotEmpty(config2)){
            String[] rgbArr = config2.split(",");
			rgb = new int[] {Integer.parseInt(rgbArr[0]), Integer.parseInt(rgbArr[1]), Integer.parseInt(rgbArr[2])};
        }
        return rgb;
    }

    /**
     * A null index yields a style built from null JSON, so cells without style still get an
     * OpenPdfStyle.
     */
    private OpenPdfStyle createStyle(final Integer styleIndex) {
        if (styleIndex == null) {
            return new OpenPdfStyle(this.ratio, null);
        }
        JSONObject jsonStyle = this.styles.getJSONObject(styleIndex);
        return new OpenPdfStyle(this.ratio, jsonStyle);
    }

    /**
     * 对单元格数据排序，行列全部升序
     *
     * @param jsonDatas
     * @return
     */
    public JSONObject formatRows(JSONObject jsonDatas) {
    	// Delegates to sortJson; it is used on rows and on each row's cells, whose keys are then
    	// iterated in the returned order.
    	return ApiUrlUtil.sortJson(jsonDatas);
    }

    /**
     * 列的宽度信息
     *
	 * @return
	 */
	private float[] getColumnWidthArray() {
		// 列宽缓存
		float pseudoTableWidth = this.pageSize.getWidth() - 2 * this.printConfig.getMarginX();
		// Accumulates column widths until the next one would pass the page width minus both
		// horizontal margins; each column's left offset is recorded before its width is added,
		// including the first one that overflows. Example: width 595 and margin 20 leave 555; with
		// 75-point columns seven fit (525) and the eighth reaches 600, so maxColumnIndex becomes 6
		// and tableWidth 525.
		int cols = this.columnsWidth.size();
		List<Float> temp = new ArrayList<Float>();
		float acuTargetWidth = 0;
		for (int colIndex = 0; colIndex < cols; colIndex++) {
			this.columnLeftMap.put(colIndex, acuTargetWidth);
			float currentWidth = this.columnsWidth.get(colIndex);
			acuTargetWidth = acuTargetWidth + currentWidth;
			if (acuTargetWidth > pseudoTableWidth) {
				acuTargetWidth -= currentWidth;
				this.maxColumnIndex = colIndex - 1;
				break;
			}
			temp.add(currentWidth);
		}
		this.tableWidth = acuTargetWidth;
		final float[] columnWidthArray = new float[temp.size()];
		for (int columnIndex = 0; columnIndex < temp.size(); columnIndex++) {
			columnWidthArray[columnIndex] = temp.get(columnIndex);
		}
		return columnWidthArray;
	}

	/**
	 * 初始化打印配置信息，仅在init时被调用
	 */
    private void initPrintConfig(final JSONObject data) {
        // A missing printConfig falls back to defaults. paperHeight is the page height less two
        // vertical margins, in pixels: A4 at 842 points with margin 20 at ratio 0.75 gives
        // round(802 / 0.75) = 1069.
        final JSONObject print = data.getJSONObject("printConfig");
        if(print != null){
            this.printConfig = new OpenPdfPrintConfig(print);
        }else{
            this.printConfig = new OpenPdfPrintConfig();
        }

        this.pageSize = this.printConfig.getPdfPageSize();
        this.paperHeight = Math.round((this.pageSize.getHeight() - this.printConfig.getMarginY() * 2)
                / this.ratio);
    }

    /**
     * 添加一个合并单元格：做数据矫正
     *
     * @param value    例如：{"merge":[2,2]}
     * @param rowIndex row index
     * @param colIndex columnIndex
     * @return 生成合并单元格对应的结束行列
     */
    private int[] addMergeRange(JSONArray value, int rowIndex, int colIndex) {
        // End indices are inclusive: merge [2,2] at row 2, column 1 records rows 2 to 4 and
        // columns 1 to 3.
        int eri = rowIndex + value.getInteger(0);
        int eci = colIndex + value.getInteger(1);
        CellRange range = new CellRange(rowIndex, eri, colIndex, eci);
        this.mergesIndex.add(range);
        return new int[]{eri, eci};
    }

    /**
     * True when some range covers the cell and no earlier range starts exactly at it; a range's
     * own top-left therefore reads as outside when its range comes first in the list.
     */
    private boolean isInsideMerge(final int rowIndex, final int columnIndex) {
        int sri;
        int sci;
        int eri;
        int eci;
        boolean result = false;

        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange d = this.mergesIndex.get(i);
            sci = d.getSci();
            eci = d.getEci();
            sri = d.getSri();
            eri = d.getEri();
            if (sri == rowIndex && sci == columnIndex) {
                result = false;
                break;
            }
            if (sri <= rowIndex && eri >= rowIndex && sci <= columnIndex && eci >= columnIndex) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the last covering range seen before a range that starts at this cell, or null; the
     * scan does not stop at a match, so with overlapping ranges the later one wins.
     */
    private CellRange findMergeRange(final int rowIndex, final int columnIndex) {
        int sri;
        int sci;
        int eri;
        int eci;
        CellRange result = null;

        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange d = this.mergesIndex.get(i);
            sci = d.getSci();
            eci = d.getEci();
            sri = d.getSri();
            eri = d.getEri();
            if (sri == rowIndex && sci == columnIndex) {
                break;
            }
            if (sri <= rowIndex && eri >= rowIndex && sci <= columnIndex && eci >= columnIndex) {
                result = d;
            }
        }
        return result;
    }

    /**
     * Order matters: computeRange sets mergesIndex and allRange, which trimEmptyRows and
     * computeColumnWidths read.
     */
    private void prepareData() {
        this.computeRange();
        this.trimEmptyRows();
        this.computeColumnWidths();
    }


	/**
	 * 判断本行是否为空行 返回: boolean
	 */
	private boolean isEmptyRow(JSONObject rowData) {
		// A row is empty without cells, or when no cell has non-empty text or a true
		// completeBlankStatus; cells without a text key are ignored. From the first layer cell on,
		// empty texts count as a space, so rows with layers are kept.
		if (rowData == null) {
			return true;
		}
		if ("{}".equals(rowData.toJSONString())) {
			return true;
		}
		if(rowData.containsKey("cells")){
			JSONObject cells = rowData.getJSONObject("cells");
			if(cells == null || "{}".equals(cells.toJSONString())){
				return true;
			}
		}else{
			return true;
		}
		boolean izEmpty = true;
		boolean izVirtual = false; //图层
		boolean izBlank = false; //是否补空白
		String text = null;
		JSONObject cellJson = null;
		for(String key : rowData.getJSONObject("cells").keySet()){
			cellJson = rowData.getJSONObject("cells").getJSONObject(key);
		    if (cellJson.containsKey("virtual")) { // 点缀图层
                izVirtual = true;
            }
			if (!cellJson.containsKey("text")) { // 在此行之中有空单元格
				continue;
			}
			// 用于处理有图层和单元格没有设置样式，清空行
			text  = cellJson.getString("text");
			if (izVirtual && "".equals(text)) {
				text = " ";
			}
			if(cellJson.containsKey(COMPLETE_BLANK_STATUS)){ // 表格空白则需要补空白行
				izBlank = cellJson.getBoolean(COMPLETE_BLANK_STATUS);
			}
			if(text != null && !"".equals(text)){
				izEmpty = false;
				break;
            }else if(izBlank){ // 如果空白就有内容，不能屏蔽！！！
				izEmpty = false;
				break;
			}
        }
		return izEmpty;
	}

	/**
	 * 修剪空行
	 */
	private void trimEmptyRows() {
		// Walks rows 0 to the last row, filling each through processRowCells and collecting empty
		// ones; each non-empty row, or one held by an image merge in temp, clears the pending set,
		// so only empty rows after the last non-empty one are removed. Example: content in rows 0
		// and 3 of rows 0 to 5 removes 4 and 5 but keeps 1 and 2.
		Integer rowIndex = 0;
		JSONObject rowData = null;
		Set<Integer> needRemove = new HashSet<>();
		String rowIndex_s = null;
		List<String> temp = new ArrayList<>();
		for (; rowIndex <= this.allRange.getEri(); rowIndex++) {
			rowIndex_s = String.valueOf(rowIndex);
			rowData = this.rows.getJSONObject(rowIndex_s);
			if ((rowData != null && !this.isEmptyRow(rowData))  || (temp.contains(rowIndex_s))) {
				Set<Integer> removeRow = new HashSet<>();
				for (Integer row : needRemove) {
					if (row > rowIndex) {
						removeRow.add(row);
					}
				}
				needRemove = removeRow;
			} else {
				needRemove.add(rowIndex);
			}
			// Missing rows inside the range are created so every row gets cells.
			if (rowData == null) {
				this.rows.put(rowIndex_s, new JSONObject());
			}
			this.processRowCells(this.rows.getJSONObject(rowIndex_s), rowIndex, temp);
			// The fixed head and tail maps are pointed at the processed row objects so they render
			// the filled cells.
			if(this.fixedPrintHeadMap.containsKey(rowIndex_s)){
				this.fixedPrintHeadMap.put(rowIndex_s, this.rows.getJSONObject(rowIndex_s));
			}
			if(this.fixedPrintTailMap.containsKey(rowIndex_s)){
				this.fixedPrintTailMap.put(rowIndex_s, this.rows.getJSONObject(rowIndex_s));
			}
		}

		for (Integer row : needRemove) {
			this.rows.remove(String.valueOf(row));
		}
		// Runs after removal, so a trailing row below a layer can come back holding only its
		// placeholder cell; rows are then re-sorted.
		this.fillVirtualCells();
		this.rows = this.formatRows(this.rows);
	}

    /**
     * Makes sure each cell just below a layer exists with at least a space, creating the row and
     * cells objects when missing; existing text is kept.
     */
    private void fillVirtualCells() {
        for (final String location : this.virtualCellMap.keySet()) {
            final String[] parts = location.split("_");
            final String rowIndex = parts[0];
            final String colIndex = parts[1];

            JSONObject rowData = this.rows.getJSONObject(rowIndex);
            if (rowData == null) {
                rowData = new JSONObject();
                this.rows.put(rowIndex, rowData);
            }
            JSONObject cellsData = rowData.getJSONObject("cells");
            if (cellsData == null) {
                cellsData = new JSONObject();
                rowData.put("cells", cellsData);
            }
            JSONObject cellObj = cellsData.getJSONObject(colIndex);
            if (cellObj == null) {
                cellObj = new JSONObject();
                cellsData.put(colIndex, cellObj);
            }
            // 默认追加空格
            if (cellObj.getString("text") == null) {
                cellObj.put("text", " ");
            }
        }
    }

    /**
     * 处理
     * 1、图层： 记录一个行尾执行位置
     * 2、单元格数据处理：正确的重新排序
     */
    private void processRowCells(JSONObject row, int rowIndex, List<String> temp) {
        // Fills every column in the range with a cell (new ones get empty text), gives merged
        // cells without text a space, and records layer and image-merge rows. For a layer at row 5
        // with rowspan 3 in column 2, the key 8_2 goes to virtualCellMap.
        if (!row.containsKey("cells")) {
            row.put("cells", new JSONObject());
        }
        for (int colIndex = this.allRange.getSci(); colIndex <= this.allRange.getEci(); colIndex++) {
            String colKey = String.valueOf(colIndex);
            JSONObject cellObj = row.getJSONObject("cells").getJSONObject(colKey);

            if (cellObj == null) {
                cellObj = new JSONObject();
                cellObj.put("text", "");
                row.getJSONObject("cells").put(colKey, cellObj);
            } else {
                if (cellObj.get("text") == null) {
                    if (cellObj.containsKey("merge")) {
                        cellObj.put("text", " ");
                    }
                }
                // 判断是否为虚拟节点
                if (cellObj.containsKey("virtual")) {
                    String vId = cellObj.getString("virtual");
                    Layer layer = this.layerMap.get(vId);
                    if (layer != null) {
                        int vRowIndex = rowIndex + layer.getRowspan();
                        this.virtualCellMap.put(vRowIndex + "_" + colKey, 1);
                        if(cellObj.containsKey("fixedTail") && null != cellObj.get("fixedTail")){ // 固定打印功能处理逻辑
                            this.fixedPrintFooterVirtual.add(vId);
                        }
                    }
                }

                // 判断是否为图片类渲染
                if(cellObj.containsKey("merge") && (cellObj.containsKey("display") || cellObj.containsKey("rendered"))){
                    String display = OkConvertUtils.getString(cellObj.get("display"), OkConvertUtils.getString(cellObj.get("rendered"), ""));
                    if(OkConvertUtils.isNotEmpty(display) && "base64Img,img,qrcode,barcode,richText".contains(display) && null != cellObj.get("merge")){
                        int mergeRows = cellObj.getJSONArray("merge").getInteger(0) + rowIndex;
                        for(int rowIndexTmp = rowIndex; rowIndexTmp < mergeRows; rowIndexTmp ++){
                            if(!temp.contains(String.valueOf(rowIndexTmp))){
                                temp.add(String.valueOf(rowIndexTmp));
                            }
                        }

                    }
                }
            }
        }
        // Unless clearEmpty is set, empty cells are added from the lowest existing column down to
        // 0; firstIndex starts at 99, so a row with no cells would get columns 0 to 98.
        if (row.containsKey("cells") && !this.clearEmpty) {
            Set<String> keys = row.getJSONObject("cells").keySet();
            int firstIndex = 99;
            for (String key : keys) {
                int tempIndex = Integer.parseInt(key);
                if (tempIndex < firstIndex) {
                    firstIndex = tempIndex;
                }
            }
            while (firstIndex > 0) {
                JSONObject cellObj = new JSONObject();
                cellObj.put("text", "");
                row.getJSONObject("cells").put("" + (--firstIndex), cellObj);
            }
        }
        // Cells are re-sorted after the inserts.
        row.put("cells", this.formatRows(row.getJSONObject("cells")));
    }

    /**
     * 按照渲染原理，逐行解析，计算合并单元格与整体范围
     */
    private void computeRange() {
        // Scans every cell once to register merges, evaluate formula text, drop cells that carry
        // nothing, note fixed head and tail rows, and widen the bounding box. The starting values
        // 999 and 0 mean a report with no kept cells gets a range from 999 to 0.
        int allSri, allEri, allSci, allEci; // 判断是否为空行与数据大小

        Set<String> rowSet = this.rows.keySet();
        this.mergesIndex = new ArrayList<>();

        int cRow = 1;
        allSri = 999;
        allEri = 0;
        allSci = 999;
        allEci = 0;
        
        for (String key : rowSet) {
        	JSONObject row = this.rows.getJSONObject(key);
        	if (row == null || !row.containsKey("cells")) {
        		continue;
        	}
        	JSONObject cells = this.formatRows(row.getJSONObject("cells"));
        	row.put("cells", cells);
            if (cells == null) {
                continue;
            }
            Set<String> colSet = cells.keySet();
            Set<String> needRemove = new HashSet<>();
            boolean saved = false;
            boolean fixedTail = false;
            for (String colKey : colSet) {

                JSONObject cell = cells.getJSONObject(colKey);
                // 处理公式
                FormCellFiller.fillFormText(cell);
                int mRowspan = 0; // 记录合并的最大行
                int mColspan = 0; // 记录合并的最大列
                boolean unRemove = true;
                int cIndex = Integer.parseInt(colKey);
                int rIndex = Integer.parseInt(key);
                if (cell != null) {
                    // A cell with fixedHead but no fixedTail marks its row as a fixed head row;
                    // fixedTail alone marks a tail row; a cell with both keys marks neither.
                    if(cell.containsKey("fixedHead") && null != cell.get("fixedHead") && !cell.containsKey("fixedTail")){
                        saved = true;
                    }
                    if(cell.containsKey("fixedTail") && null != cell.get("fixedTail") && !cell.containsKey("fixedHead")){
                        fixedTail = true;
                    }
                    // 修改样式后text丢失
                    if (cell.size() == 1 && cell.containsKey("style")) {
                        cell.put("text", " ");
                    }
                    if (cell.containsKey("text")) {
                        String text = cell.getString("text");
                        // Matches = followed by an uppercase letter or an opening parenthesis,
                        // with no CJK ideographs after it, as in =SUM(A1:A3).
                        Pattern mPattern = Pattern.compile("^[=][(A-Z][^\\u4e00-\\u9fa5]+$");
                        Matcher mMatcher = mPattern.matcher(String.valueOf(text));

                        if (cell.containsKey("merge")) {
                            JSONArray value = cell.getJSONArray("merge");
                            int[] mergeArr = this.addMergeRange(value, rIndex, cIndex);
                            mRowspan = mergeArr[0];
                            mColspan = mergeArr[1];
                        } else {
                            // 判断是否为空或为空格时
                            if (!OkConvertUtils.isEmpty(text) && !OkConvertUtils.isEmpty(text.trim())) {
                                // 处理有特殊标记的公式
                                if (ReportUtil3.containsAny(DelFlagConstant.FORMULA_KEYWORDS, String.valueOf(text))
                                        || mMatcher.matches()) {
                                    // Non-blank text containing a formula keyword or matching the
                                    // pattern is replaced by its evaluated result.
                                    this.evaluateFormulaCell(text, cell, cells, rIndex, cIndex);
                                }
                            } else { // 删除读取的非法节点
                                // Blank cells lying inside another merge are dropped.
                                if (isInsideMerge(rIndex, cIndex)) {
                                    needRemove.add(colKey);
                                    unRemove = false;
                                }
                            }
                        }
                    } else {
                        if (cell.containsKey("merge")) {
                            JSONArray value = cell.getJSONArray("merge");
                            int[] mergeArr = this.addMergeRange(value, rIndex, cIndex);
                            mRowspan = mergeArr[0];
                            mColspan = mergeArr[1];
                            cell.put("text", " ");
                        }
                        // cRow stays 1, so any text-less cell without merge, layer or rendered
                        // content is dropped.
                        if (cRow == 1 && !cell.containsKey("merge")
                                && !cell.containsKey("virtual") && !cell.containsKey("rendered")) {
                            needRemove.add(colKey);
                            unRemove = false;
                        } else {
                            // 只有样式的单元格不保存
                            Set<String> keys = cell.keySet();
                            if (keys.size() == 1 && keys.contains("style")) {
                                needRemove.add(colKey);
                                unRemove = false;
                            }
                        }
                    }

                    // Kept cells widen the bounding box, including their merge's end row and
                    // column.
                    if (unRemove) {
                        allSri = allSri > rIndex ? rIndex : allSri;
                        allEri = allEri < rIndex ? rIndex : allEri;
                        allEri = allEri < mRowspan ? mRowspan : allEri;
                        allSci = allSci > cIndex ? cIndex : allSci;
                        allEci = allEci < cIndex ? cIndex : allEci;
                        allEci = allEci < mColspan ? mColspan : allEci;
                    }
                }
            }
            // Removal waits until after the loop because the cell keys are being iterated.
            if (needRemove.size() > 0) {
                for (String removeStr : needRemove) {
                    cells.remove(removeStr);
                }
            }
            if(saved){ // 固定打印
                this.fixedPrintHeadMap.put(key, row);
            }
            if(fixedTail){// 固定打印尾部
                this.fixedPrintTailMap.put(key, row);
            }
        }
        this.allRange = new CellRange(allSri, allEri, allSci, allEci);
    }

    /**
     * Columns 0 to the last column each get a width in points, whether or not the range starts at
     * 0; a configured 120 becomes 90 at ratio 0.75.
     */
    private void computeColumnWidths() {
        List<Float> tempWidth = new ArrayList<>();
        for (int colNum = 0; colNum <= this.allRange.getEci(); colNum++) {
            tempWidth.add(this.toPixels(this.getColumnWidth(String.valueOf(colNum))));
        }
        this.columnsWidth = tempWidth;
    }

    /**
     * A column entry in cols supplies its width; other columns use the 100-pixel default.
     */
    private int getColumnWidth(String key) {
        int defaultWidth = this.defaultColWidth;
        if (this.cols.containsKey(key)) {
            defaultWidth = this.cols.getJSONObject(key).getInteger("width");
        }
        return defaultWidth;
    }

    /**
     * Only an object-valued background is used; anything else leaves the current background in
     * place.
     */
    private void initBackground(final JSONObject data) {
        if(data.containsKey("background")){
            if(data.get("background") instanceof JSONObject){
                JSONObject background = data.getJSONObject("background");
                this.background = new Background(background);
            }
        }
    }

    /**
     * 导出PDF的时候使用得到的是后端图片
     *
     * @param data
     */
    private void loadImageLayers(final JSONObject data) {
        // layerMap is recreated here, and charts, barcodes, QR codes and images all go through one
        // loader.
        this.layerMap = new HashMap<>(5);
        if (data.containsKey("chartList")) {
            this.loadLayerList(data.getJSONArray("chartList"));
        }
        if (data.containsKey("barcodeList")) {
            this.loadLayerList(data.getJSONArray("barcodeList"));
        }
        if (data.containsKey("qrcodeList")) {
            this.loadLayerList(data.getJSONArray("qrcodeList"));
        }
        if (data.containsKey("imgList")) {
            this.loadLayerList(data.getJSONArray("imgList"));
        }
    }

    /**
     * 处理新建layer
     *
     * @param array
     */
    private void loadLayerList(JSONArray array) {
        // Reads each layer's size, stripping a px suffix and dropping decimals, so 120.5px gives
        // 120; missing sizes become -1 and missing spans 0. Entries marked isBackend become the
        // background, with src copied to path; others get their image loaded or rendered and a
        // Layer keyed by layer_id.
        if (array != null && array.size() > 0) {
            for (int j = 0; j < array.size(); j++) {
                JSONObject cell = array.getJSONObject(j);
                String width = cell.getString("width");
                if (width != null && width.indexOf("px") > 0) {
                    width = width.replace("px", "");
                    cell.put("width", width);
                }
                Integer w = width == null ? null : Double.valueOf(Double.parseDouble(width)).intValue();
                String height = cell.getString("height");
                if (height != null && height.indexOf("px") > 0) {
                    height = height.replace("px", "");
                    cell.put("height", height);
                }
                Integer h = height == null ? null : Double.valueOf(Double.parseDouble(height)).intValue();
                Object tem = cell.get("isBackend");
                String layerId = cell.getString("layer_id");
                Integer colspan = cell.getInteger("colspan");
                Integer rowspan = cell.getInteger("rowspan");
                if (OkConvertUtils.isNotEmpty(tem) && (Boolean) tem) {
                    cell.put("path", cell.get("src")); // 兼容代码
                    this.background = new Background(cell, true);
                } else {
                    Object cellObject = cell.get("src");

                    if(null != cellObject){
                        this.loadLayerImage("img", cellObject, layerId);
                    }

                    cellObject = cell.get("jsonString");
                    if(null != cellObject){
                        this.loadLayerImage("code", cellObject, layerId);
                    }
                    // 是图表的情况
                    if(OkConvertUtils.isNotEmpty(layerId) && cell.containsKey("config") && cell.containsKey("extData")){
                        this.renderChartLayer(layerId, cell);
                    }
                    if (w == null) {
                        w = -1;
                    }
                    if (h == null) {
                        h = -1;
                    }
                    if (colspan == null) {
                        colspan = 0;
                    }
                    if (rowspan == null) {
                        rowspan = 0;
                    }
                    this.layerMap.put(layerId, new Layer(w, h, rowspan, colspan));
                }
            }
        }
    }

    /**
     * Skips ids already in layerData, so images supplied by the caller win. img sources are
     * fetched and encoded; other data is parsed as JSON and becomes a barcode when it has
     * barcodeContent, a QR code when it has text, and otherwise an empty string that addLayerImage
     * later drops.
     */
    private void loadLayerImage(String type, Object data, String layerId) {
        if(!CollectionUtils.isEmpty(this.layerData) && this.layerData.containsKey(layerId)){
            return;
        }
        String base64Img = "";
        if("img".equals(type)){
            // 图片和条码产生的图片
            base64Img = encodeImageBase64(data.toString());
        }else{
            JSONObject cellObject = JSONObject.parseObject(data.toString());
            if(cellObject.containsKey("barcodeContent")){ // 条形码
                base64Img = encodeBarcodeBase64(cellObject);
            }else if(cellObject.containsKey("text")){ // 二维码
                base64Img = encodeQrCodeBase64(cellObject);
            }
        }
        if(!CollectionUtils.isEmpty(this.layerData) && !this.layerData.containsKey(layerId)){
            this.layerData.put(layerId, base64Img);
        }else if(CollectionUtils.isEmpty(this.layerData)){
            this.layerData = new HashMap<>();
            this.layerData.put(layerId, base64Img);
        }
    }

    /**
     * 渲染图表图层
     * @param layerId
     * @param cellObject
     */
    private void renderChartLayer(String layerId, JSONObject cellObject) {
        // 生成图表图片后直接丢入layerData即可，会在后续的 addLayerImage 方法中添加上去
        JSONObject config = cellObject.getJSONObject("config");
        // Charts are rendered through the IJimuEchartsRender bean with the cell's size and the
        // query parameters, and the result is stored as the layer's image text. Nothing happens
        // when config or extData is empty, when an image already exists, or when no renderer bean
        // is returned; failures are logged and the export goes on.
        JSONObject extData = cellObject.getJSONObject("extData");
        JSONObject background = cellObject.getJSONObject("backgroud");
        if(CollectionUtils.isEmpty(config) || CollectionUtils.isEmpty(extData)){
            return;
        }

        if(CollectionUtils.isEmpty(this.layerData)){
            this.layerData = new HashMap<>();
        }
        if(!this.layerData.containsKey(layerId)){
            Integer width = cellObject.getInteger("width");
            Integer height = cellObject.getInteger("height");
            try{
                IJimuEchartsRender echartRender = JimuSpringContextUtils.getBean(IJimuEchartsRender.class);
                if(null != echartRender) {
                    JimuEchartsRenderParams echartsRenderParams = new JimuEchartsRenderParams();
                    echartsRenderParams.setBackground(background);
                    echartsRenderParams.setConfig(config);
                    echartsRenderParams.setDataConfig(extData);
                    echartsRenderParams.setWidth(width);
                    echartsRenderParams.setHeight(height);
                    echartsRenderParams.setQueryParam(this.queryParam);
                    String renderResult = echartRender.render(echartsRenderParams);
                    this.layerData.put(layerId, renderResult);
                }
            }catch (Exception e){
                log.error(e.getMessage(), e); // 记录错误，不中断导出
            }
        }
    }

    /**
     * 添加图像层，原始数据为base64的格式
     *
     * @param vId       图层id
     * @param pdfWriter 图层
     */
    private void addLayerImage(String vId, PdfWriter pdfWriter) {
    	// Draws a layer once, measuring from the page top: y is page height minus the layer top
    	// and height in points minus the top margin. Example: top 200 and height 100 pixels give
    	// 842 - 150 - 20 - 75 = 597. A negative y marks the layer as overflowed instead of drawing
    	// it. Height is always scaled, width only when positive.
    	if(CollectionUtils.isEmpty(this.layerData)){
    		return;
		}
        if (this.layerData.keySet().size() > 0) {
            if (OkConvertUtils.isNotEmpty(vId)) {
                Layer layer = this.layerMap.get(vId);
                if (null != layer && !layer.isSuccess()) { // 图层不存在 || 已经渲染了
                	if(layer.getHeight() < 0){
                		System.err.println("图层没有高度!");
					}
                    float currentRowHeight = toPixels(layer.getHeight());
                    float y2 = this.pageSize.getHeight() - this.toPixels(layer.getTop())
                            - this.printConfig.getMarginY() - currentRowHeight;
                    Image image = null;
                    if (y2 < 0) { // 超出高度不打印
                        layer.markOverflow();
                    } else {
                        String base64Data = this.layerData.get(vId);
                        if (OkConvertUtils.isEmpty(base64Data)) {
                        	this.layerData.remove(vId);
                        	return;
                        }
                        // Only the PNG data-URI prefix is removed before decoding.
                        final byte[] data = OkConvertUtils.decodeBase64(base64Data.replace("data:image/png;base64,", ""));
                        try {
                            image = Image.getInstance(data);
                            image.scaleAbsoluteHeight(currentRowHeight);
                            if (layer.getWidth() > 0) {

                                image.scaleAbsoluteWidth(this.toPixels(layer.getWidth()));
                            }
                            // The layer's left is already in points; the left-border shift of -1
                            // cancels the +1 below, so bordered layers sit exactly at the column
                            // edge.
                            float x2 = this.printConfig.getMarginX() + layer.getLeft();
                            if (layer.isLeftBorder()) {
                                x2 -= 1;
                            }
                            image.setAbsolutePosition(x2 + 1, y2);
                            pdfWriter.getDirectContent().addImage(image);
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
            }
        }
    }

    /**
     * Evaluates the text against all rows, stores the result as the cell's text, and replaces the
     * row in rows with a new object holding only the cells and the height.
     */
    private String evaluateFormulaCell(final Object item, JSONObject cell, JSONObject cells, int sri, int sci) {
        String result = FunctionAnalysisUtils.evaluateFormula(item.toString(), this.rows);
        cell.put("text", result);
        cells.put(String.valueOf(sci), cell);
        JSONObject tmp = new JSONObject();
        JSONObject row = (JSONObject) this.rows.get(sri);
        tmp.put("cells", cells);
        tmp.put("height", row.get("height"));
        this.rows.put(String.valueOf(sri), tmp);
        return result;
    }

    /**
     * 处理背景图片单元情况
     *
     * @return
     */
    private Image getBackgroundImage(){
        // Cover backgrounds go to getCoverImage. Other paths lose a leading /jmreport/img prefix,
        // with or without its slash, before loading. no-repeat keeps the configured or natural
        // size, scales a missing side to keep the aspect ratio, caps to the printable area and
        // lifts short images to the top margin; other repeat values stretch the image over the
        // printable area.
        Image bgImage = null;
        try{
            if(background == null) {
                return null;
            }
            if(this.background.isCover() == true){ // 封面
                return this.getCoverImage();
            }
            // 加载背景图片
            String backgroundPath = this.background.getPath();
            if (backgroundPath.startsWith("/jmreport/img")) {
                backgroundPath = backgroundPath.replaceFirst("/jmreport/img", "");
            } else if (backgroundPath.startsWith("/jmreport/img".substring(1))) {
                backgroundPath = backgroundPath.replaceFirst("/jmreport/img".substring(1), "");
            }
            final byte[] byteFromFile = this.loadImageBytes(backgroundPath);
            if(null == byteFromFile){
                return null;
            }
            // 得到图片
            bgImage = Image.getInstance(byteFromFile);
            String repeat = this.background.getRepeat();
            float pageW = this.pageSize.getWidth() - this.printConfig.getMarginX() * 2;
            float pageH = pageSize.getHeight() - this.printConfig.getMarginY() * 2 ;
            float x = this.printConfig.getMarginX();
            float y = this.printConfig.getMarginY();
            if("no-repeat".equals(repeat)){ // 不铺满
                int height = OkConvertUtils.getInt(background.getHeight(), OkConvertUtils.getInt(bgImage.getHeight()));
                int width = OkConvertUtils.getInt(background.getWidth(), OkConvertUtils.getInt(bgImage.getWidth()));
                if(OkConvertUtils.isNotEmpty(background.getHeight()) && OkConvertUtils.isEmpty(background.getWidth())){ // 没有宽度
                    width = (int)(bgImage.getWidth() * (background.getHeight() / bgImage.getHeight()));
                }
                if(OkConvertUtils.isNotEmpty(background.getWidth()) && OkConvertUtils.isEmpty(background.getHeight())){
                    height = (int)(bgImage.getHeight() * (background.getWidth() / bgImage.getWidth()));
                }
                float heightPix = toPixels(height);
                float widthPix = toPixels(width);
                // Example: printable height 802, image 300 points, margin 20 gives y = 802 - 300 +
                // 20 = 522, so the image top meets the top margin at 822.
                if(heightPix > pageH){
                    bgImage.scaleAbsoluteHeight(pageH);
                }else{
                    bgImage.scaleAbsoluteHeight(heightPix);
                    y = pageH - heightPix + y;
                }
                if(widthPix > pageW){
                    bgImage.scaleAbsoluteWidth(pageW);
                }else{
                    bgImage.scaleAbsoluteWidth(widthPix);
                }
                bgImage.setAbsolutePosition(x,y);
            }else{ // 默认全部平铺
                bgImage.scaleAbsoluteWidth(pageW);
                bgImage.scaleAbsoluteHeight(pageH);
                bgImage.setAbsolutePosition(x, y);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return bgImage;
    }

    /**
     * The cover keeps its natural size converted to points and is anchored at the page's top-left
     * corner, ignoring margins.
     */
    private Image getCoverImage() {
        byte[] byteFromFile = this.loadImageBytes(this.background.getPath());
        if(null == byteFromFile){
            return null;
        }
        Image  bgImage = null;
        try {
            bgImage = Image.getInstance(byteFromFile);
        } catch (BadElementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        float imgHeight = toPixels((int)bgImage.getHeight());
        bgImage.scaleAbsoluteWidth(toPixels((int)bgImage.getWidth()));
        bgImage.scaleAbsoluteHeight(imgHeight);
        bgImage.setAbsolutePosition(0, this.pageSize.getHeight() - imgHeight);
        return bgImage;
    }

    /**
     * Three sources: a path containing /jmreport/img/ is read from the upload folder using the
     * URL-decoded remainder (/a%20b.png becomes /a b.png); text containing http is fetched after
     * the SSRF check, through HttpsClientUtil when it contains https, else with a GET and a
     * 50-second connect timeout; anything else is read from the upload folder. Each failure
     * returns null.
     */
    public byte[] loadImageBytes(String imagePath){
        byte[] byteData = null;
        if(imagePath.contains("/jmreport/img/")){ // 本系统上传的图片，从上传目录读取
            return readUploadedFile(URLDecoder.decode(imagePath.substring(imagePath.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
        }
        if(imagePath.contains("http")){
            URL url = null;
            try {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(imagePath);
                url = new URL(imagePath);
            } catch (MalformedURLException | RuntimeException e1) {
                e1.printStackTrace();
                return null;
            }
            if(imagePath.contains("https")){ // https
                try {
                    byteData = HttpsClientUtil.httpGetBytes(imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }else {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(50000);
                    byteData = readStream(conn.getInputStream());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }else{ // 本地路径
            byteData = readUploadedFile(imagePath);
        }
        return byteData;
    }

    /**
     * Resolves the path against the upload folder and refuses any that normalizes outside it, such
     * as one climbing out with ..; a missing file is logged and null returned.
     */
    private byte[] readUploadedFile(String imagePath) {
		byte [] body = null;
		JmReportUploadConfig uploadConfgi = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        File downloadParam = new File(uploadConfgi.getPath().getUpload() + File.separator + imagePath);
        Path uploadBase = new File(uploadConfgi.getPath().getUpload() + File.separator).toPath().toAbsolutePath().normalize();
        if (!downloadParam.toPath().toAbsolutePath().normalize().startsWith(uploadBase)) {
            log.error("文件路径不在上传目录内:::" + imagePath);
            return null;
        }
        try {
			body = Files.readAllBytes(downloadParam.toPath());
		}  catch (NoSuchFileException e) {
			log.error("下载文件路径未找到:::" + uploadConfgi.getPath().getUpload() + File.separator + imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return body;
	}

	/**
	 * Copies the stream in 1024-byte chunks until end of stream, then closes it.
	 */
	private byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            bout.write(buffer, 0, len);
        }
        inputStream.close();
        return bout.toByteArray();
    }

    /**
     * 格式化单元格值
     *
     * @param styleData
     * @param format
     * @param val
     * @return
     */
    public String formatCellValue(final JSONObject styleData, final String format, final String val) {
        // Empty values become 0 for number format or display and an empty string otherwise.
        // Currency formats prefix ￥, € or $; number applies only to numeric text, passing noHalfUp
        // on; percent multiplies by 100 first, so 0.125 becomes 12.5 before formatPercent, and
        // non-numeric text comes back unchanged; richText is URL-decoded; date-like formats try
        // several parses. Unmatched formats return the value as is.
        String value = val;
        String currentValue = styleData.getString("display");
        if (value == null || "".equals(value)) {
            if (OkConvertUtils.isNotEmpty(format) && "number".equals(format)) {
                value = "0";
            } else if(OkConvertUtils.isNotEmpty(currentValue) && "number".equals(currentValue)){
		        value = "0";
            } else {
                return "";
            }
        }
        styleData.getString("style");
        Integer decimalPlaces = OkConvertUtils.getInt(styleData.get("decimalPlaces"));
        if (OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(currentValue)) {
            if ("rmb".equals(format)){
                return "￥" + ApiUrlUtil.formatAmount(value, decimalPlaces);
            }else if ("eur".equals(format)){
                return "€" + ApiUrlUtil.formatAmount(value, decimalPlaces);
            }else if ("usd".equals(format)){
                return "$" + ApiUrlUtil.formatAmount(value, decimalPlaces);
            }else if (("number".equals(format) || "number".equals(currentValue)) && ApiUrlUtil.isNumeric(value)){
		        Boolean housever = false;
		        if(styleData.containsKey("noHalfUp")){//不四舍五入显示
			        housever = styleData.getBoolean("noHalfUp");
			    }
                return ApiUrlUtil.formatNumber(value, decimalPlaces, housever);
            }else if ("percent".equals(format)){
                try {
                    return ApiUrlUtil.formatPercent(new BigDecimal(value).multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString(), decimalPlaces);
                } catch (NumberFormatException e) {
                    return value;
                }
            }else if("richText".equals(format) || "richText".equals(currentValue)){
		        return UriUtils.decode(value, "UTF-8");
		    }else if (OkConvertUtils.isNotEmpty(format) && (format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))){
                SimpleDateFormat sdf = ReportUtil3.getDateFormat(format);
                if (null != sdf && OkConvertUtils.isNotEmpty(value)) {
                    //时间值错误时原值显示
                    Date date = ReportUtil3.parseDate(value);
                    if (null != date && value.length() != 13) {
                        try {
                            return sdf.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return value;
                        }
                    }
                    String dateText = ApiUrlUtil.formatDate(value, sdf);
                    if (OkConvertUtils.isNotEmpty(dateText)) {
                        return dateText;
                    }
                    try {
                        return sdf.format(new Date(value));
                    }catch (IllegalArgumentException e){
                        log.warn("参数错误: " + e.getMessage());
                        return value;
                    }
                }
            }
        }
        return value;
    }

    /**
     * 添加单元格图层序列
     *
     * @param tableRow
     * @param table
     */
	public void addRowCells(final PdfTableRow tableRow, PdfPTable table) {
		// Adds each cell to the table, first turning marker phrases back into their text. Example:
		// jimu_virtual_3_2_Total becomes 3_2_Total, split into three parts, so the phrase becomes
		// Total and the position 3_2; a two-part marker leaves an empty phrase. The layer id for
		// that position is queued once for drawing after the table.
		List<PdfPCell> cellList = tableRow.getCellList();
		for (PdfPCell cell : cellList) {
			Phrase phrase = cell.getPhrase();
			if (null != phrase && phrase.getContent().contains(VIRTUAL_PREFIX)) {
				String pos = phrase.getContent().replace(VIRTUAL_PREFIX, "");
				String[] posArr = pos.split("_");
				if (posArr.length > 2) {
					pos = pos.replace("_" + posArr[2], "");
					phrase.remove(0);
					phrase.add(posArr[2]);
					cell.setPhrase(phrase);
				} else {
					cell.setPhrase(new Phrase(""));
				}
				if (OkConvertUtils.isNotEmpty(pos) && !this.virtualList.contains(this.virtualMap.get(pos))) {
					this.virtualList.add(this.virtualMap.get(pos));
				}
			}
			table.addCell(cell);
		}
	}
	
    /**
     * 得到最后固定打印行的高度
     * @return
     */
    private int getFixedTailHeight(){
        // Sums the measured heights of the tail rows in pixels; rows already covered by an earlier
        // tail row's merged cell or layer, collected through temp, are not counted twice. Example:
        // tail row 20 with a merged cell of merge[0] 1 and its own height covers 20 and 21, so a
        // tail row 21 adds nothing.
        int fixedTailHeight = 0;
        List<String> temp = new ArrayList<>();
        for(String key: this.fixedPrintTailMap.keySet()){
        	if(temp.contains(key)){
        		continue;
        	}
            JSONObject fixedPrintObj = this.fixedPrintTailMap.get(key);
            int fixedHeight = 0;
            if(fixedPrintObj.containsKey("height")){
                fixedHeight = fixedPrintObj.getInteger("height");
            }else{
                fixedHeight = this.defaultRowHeight;
            }
            if(fixedPrintObj.containsKey("cells")){
				int[] fixedRowHeightArr = this.measureRowHeight(fixedPrintObj.getJSONObject("cells"), fixedHeight, Integer.parseInt(key), temp);
                fixedHeight = fixedRowHeightArr[0];
            }
            fixedTailHeight += fixedHeight;
        }
        return fixedTailHeight;
    }

	/**
	 * Writes the watermark text at 50% fill opacity on a grid every 200 points across and 150 up,
	 * covering the whole page; the size is the configured size times 3/4 (16 becomes 12), the
	 * colour is the configured one or gray, and the text is rotated by the negated angle.
	 */
	private void drawWatermark(PdfContentByte cb) {
		int[] rgb = this.parseRgbColor(this.printConfig.getWatermarkColor());
		Color color = new Color(128, 128, 128);
		if (null != rgb && rgb.length > 2) {
			color = new Color(rgb[0], rgb[1], rgb[2]);
		}
		cb.setColorFill(color);
		cb.setColorStroke(color);
		cb.beginText();

		PdfGState gs = new PdfGState();
		gs.setFillOpacity(0.5f);
		cb.setGState(gs);

		cb.setFontAndSize(fontCache.get(PdfFontEnum.SONG_TI.getValue()).getBaseFont(),
				this.printConfig.getFontsize() * 3 / 4f);

		// 循环添加等间距的水印
		for (int x = 0; x <= this.pageSize.getWidth(); x += 200) {
			for (int y = 0; y <= this.pageSize.getHeight(); y += 150) {
				cb.showTextAligned(Element.ALIGN_CENTER, this.printConfig.getWatermarkText(), x, y,
						-this.printConfig.getRotationAngle());
			}
		}
		cb.endText();
		cb.stroke();
	}

    /**
     * 计算带行合并时本行的估算高度
     * @return
     */
	private float sumMergedHeight(JSONObject cells, int rowIndex, Integer height) {
		// Rough estimate: the row height plus, for the first cell with a positive rowspan, the row
		// height once per covered row. Height 25 and rowspan 2 give 25 + 3 × 25 = 100.
		int sum = height;
		
		for (String key : cells.keySet()) {
			int colIndex = Integer.parseInt(key);
			if(colIndex == -1){
				continue;
			}
			JSONObject cell = cells.getJSONObject(key);
			if(cell.containsKey("merge")){
				Integer rowspan = cell.getJSONArray("merge").getInteger(0);
				if(rowspan > 0){ //只要有一个单元格有合并就代表合并的是本行
					int aimRow = rowIndex + rowspan;
					for(int row = rowIndex; row <= aimRow; row++){
						sum += height;
					}
					break;
				}
			}
		}
		return sum;
	}
	
	/**
	 * 分割有合并得行
	 */
	private void splitMergedRows(JSONObject cells, int fixedTailHeight, int startRow, float safeHeight) {
		// Two passes: the first, on this row's cells, finds the first merged column and the last
		// row any merge reaches; the second walks those rows for columns after that one, sharing
		// accumulated heights per column. The cut pieces in splitResult are merged into the cells
		// at their new rows and marked izSplit, so buildCell emits them on the next page.
		Map<String, JSONObject> splitResult = new LinkedHashMap<>();
		Map<String, Integer> pageBreakInfo = this.collectSplitCells(cells, fixedTailHeight, startRow, safeHeight, splitResult, new LinkedHashMap<>(), -1);
		Map<String, Integer> accumulatedHeights = new LinkedHashMap<>();
		if(pageBreakInfo.containsKey("startCell") && pageBreakInfo.containsKey("endRow")){
			Integer startIndex = pageBreakInfo.get("startCell");
			int endRow = pageBreakInfo.get("endRow");
			for(int rowIndexTmp = startRow; rowIndexTmp <= endRow; rowIndexTmp ++){
				JSONObject rowTmp = this.rows.getJSONObject(String.valueOf(rowIndexTmp));
				if(rowTmp.containsKey("cells")){
					this.collectSplitCells(rowTmp.getJSONObject("cells"), fixedTailHeight, rowIndexTmp, safeHeight, splitResult, accumulatedHeights, startIndex);
				}
			}
		}
		
		for(String key: splitResult.keySet()){
			String[] keys = key.split("_");
			String keyRowIndex = keys[0];
			String keyColIndex = keys[1];
			JSONObject rowTmp = this.rows.getJSONObject(keyRowIndex);
			if(rowTmp.containsKey("cells")){
				JSONObject cellsTmp = rowTmp.getJSONObject("cells");
				JSONObject cellTmp = splitResult.get(key);
				if(cellsTmp.containsKey(keyColIndex)){
					JSONObject objTmp = cellsTmp.getJSONObject(keyColIndex);
					objTmp.putAll(cellTmp);
					objTmp.put("izSplit", true);
				}
			}
		}
	}
	
	/**
	 * For merged cells with a rowIndex key and a column after startIndex, adds up the measured
	 * heights of the rows they cover; when the running height plus the tail height passes
	 * safeHeight, the cell is cut before that row and a copy with the remaining span is stored for
	 * it. After a cut the budget becomes a full page. Returns the first processed column and the
	 * furthest row reached.
	 */
	private Map<String, Integer> collectSplitCells(JSONObject cells, int fixedTailHeight, int currentRow, float safeHeight, Map<String, JSONObject> splitResult, Map<String, Integer> pageBreakInfo, int startIndex) {
		int accumulator = 0;
		int maxRow = 0;
		int calculatedColIndex = -1;

		Map<String, Integer> pageBreakInfoItem = new HashMap<>();
		Map<String, Integer> heightCache = new HashMap<>();
		for (String key : cells.keySet()) {
			accumulator = 0;
			if("-1".equals(key)){
				continue;
			}
			JSONObject cellTmp = cells.getJSONObject(key);
			if (cellTmp.containsKey("merge") && cellTmp.containsKey("rowIndex")) {
				if(Integer.parseInt(key) <= startIndex){
					continue;
				}
				JSONArray mergeInfo = cellTmp.getJSONArray("merge");
				Integer rowspan = mergeInfo.getInteger(0);
				Integer colspan = mergeInfo.getInteger(1);
				
				if (pageBreakInfo.containsKey(key)) {
					accumulator = pageBreakInfo.get(key);
				}
				
				if (rowspan > 0) {
					int aimRow = currentRow + rowspan;
					for (int row = currentRow; row <= aimRow; row++) {
						// Every covered row is recorded so buildRow will not split merges starting
						// on it again.
						splitRowMap.put(row, 0);		
						// A row already counted for this column is not added twice.
						if(!heightCache.containsKey(row + "_" + key)){ //跳过重复
							heightCache.put(row + "_" + key, 0);
						}else{//目标单元格已经处理，跳过统计
							continue;
						}

						JSONObject rowTmp = this.rows.getJSONObject(String.valueOf(row));
						int height = defaultRowHeight;

						if (rowTmp.containsKey("height")) {
							height = rowTmp.getInteger("height");
						}

						int cacheHeightArr[] = this.measureRowHeight(rowTmp.getJSONObject("cells"), height, currentRow, null);
						accumulator += cacheHeightArr[0];
						// Example: merge from row 10 with merge[0] 4, rows of 30, tail 50 and
						// safeHeight 150: row 13 brings 120 + 50 = 170, so the cell keeps merge[0]
						// 2 (rows 10 to 12) and 13_col gets a copy with merge[0] 1.
						if ((accumulator + fixedTailHeight) > safeHeight) {
							JSONArray newMergeInfo = new JSONArray();
							newMergeInfo.add(row - currentRow - 1);
							newMergeInfo.add(colspan);
							cellTmp.put("merge", newMergeInfo);
							cellTmp.put("izSplit", true);

							JSONObject cloneCellTmp = new JSONObject();
							newMergeInfo = new JSONArray();
							newMergeInfo.add(aimRow - row);
							newMergeInfo.add(colspan);
							cloneCellTmp.putAll(cellTmp);
							cloneCellTmp.put("merge", newMergeInfo);

							splitResult.put(row + "_" + key, cloneCellTmp);
							accumulator = 0;
							safeHeight = this.paperHeight;
						}
						pageBreakInfo.put(key, accumulator);
						if (calculatedColIndex == -1) {
							calculatedColIndex = Integer.parseInt(key);
						}
					}

					if (aimRow > maxRow) {
						maxRow = aimRow;
					}
				}
			}
		}
		
		pageBreakInfoItem.put("startCell", calculatedColIndex);
		pageBreakInfoItem.put("endRow", maxRow);
		return pageBreakInfoItem;
	}

    /**
     * 获取图片
     *
     * @param imagePath
     * @return
     */
    public String encodeImageBase64(String imagePath) {
        // Returns an empty string when the image cannot be loaded, which addLayerImage treats as
        // no image.
        byte[] byteFromFile = this.loadImageBytes(imagePath);
        if(null == byteFromFile){
            return "";
        }
        return Base64.getEncoder().encodeToString(byteFromFile);
    }

    /**
     * The container size is written back into config as the barcode's width and height, and the
     * barcode is generated at the container height.
     */
    public String encodeBarcodeBase64(JSONObject config) {
        Integer height = config.getInteger("containerHeight");
        config.put("width", config.getInteger("containerWidth"));
        config.put("height", height);
        byte[] barCode = BarcodeUtil.createBarcode(config.getString("barcodeContent"), config, height);
        return Base64.getEncoder().encodeToString(barCode);
    }

    /**
     * Square code sized from the smaller of width and height converted to points; 150 by 120
     * pixels gives 90 at ratio 0.75.
     */
    public String encodeQrCodeBase64(JSONObject config){
        int width = config.getInteger("width");
        int height = config.getInteger("height");
        float qrCodeSize = 0;
        String content = config.getString("text");
        if (width > height) {
            width = height;
        }
        qrCodeSize = this.toPixels(width);
        byte[] qrcode = BarcodeUtil.createQrOrBarcode(content, "qrcode", (int) qrCodeSize, (int) qrCodeSize);
        return Base64.getEncoder().encodeToString(qrcode);
    }
}
