/*
 * Converts a report definition held as JSON (rows with cells, column widths, styles, merges, image
 * and chart layers, background and print settings) into a PDF written to an HTTP response with
 * OpenPDF. The constructor parses the JSON and loads print settings, layers and the background.
 * export then runs prepare, which finds the filled range, drops trailing blank rows and turns
 * column widths into points, before renderTable walks the rows. Each row passes through
 * computeRowLayout, buildRow and buildCell into a PdfPTable, which is flushed whenever the next
 * row would pass paperHeight, after which a new page and the background are added. State such as
 * mergesIndex, mergeCellMap, lastTop, virtualMap and layerMap is shared and changed across these
 * calls, pixel sizes become points through ratio (72 divided by dpi), and layerData is assigned
 * only in loadLayerData, which layer drawing and release both read, so that call belongs before
 * export.
 */
package org.jeecg.modules.jmreport.desreport.table;

import com.alibaba.fastjson.JSON;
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
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.DateFormatUtil;
import org.jeecg.modules.jmreport.common.util.ImageUtils;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.render.BackgroundImage;
import org.jeecg.modules.jmreport.desreport.render.CellRange;
import org.jeecg.modules.jmreport.desreport.render.LayerItem;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.jeecg.modules.jmreport.desreport.util.FunctionAnalysisUtils;
import org.jeecg.modules.jmreport.desreport.util.HttpUtils;
import org.jeecg.modules.jmreport.desreport.util.TextImageUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriUtils;

/**
 * PDF表格渲染器
 */
@Data
public class OpenPdfTableRender {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpenPdfTableRender.class);
    /**
     * buffer space after each row  （行间距）
     */
    private static final int ROW_PADDING = 4;
    /**
     * 渲染是否成功
     */
    private boolean success;
    /**
     * 渲染错误信息
     */
    private String error;
    /**
     * 所有的行
     */
    private JSONObject rows;
    /**
     * 所有的列
     */
    private JSONObject cols;
    /**
     * 所有的样式
     */
    private JSONArray styles;
    /**
     * 渲染时显示的样式配置，如二维码配置，图片样式配置
     */
    private JSONObject displayConfig;
    /**
     * 打印配置
     */
    private PrintConfig printConfig;
    /**
     * 所有合并的静态索引范围
     */
    private List<CellRange> mergesIndex ;
    /**
     * 表格的有效范围：存在内容的区域
     */
    private CellRange allRange;
    /**
     * 清理空列
     */
    private boolean clearEmpty;
    /**
     * 每一列的宽度列表，pt为单位
     */
    private List<Float> columnsWidth = new ArrayList<>();
    /**
     * 表格的宽度，pt为单位
     */
    private float tableWidth;
    /**
     * 默认列宽
     */
    private int defaultColWidth;
    /**
     * 默认行高
     */
    private int defaultRowHeight;
    /**
     * 页面大小
     */
    private Rectangle pageSize;
    /**
     * 打印范围高度，单位像素
     */
    private int paperHeight;
    /**
     * 渲染的分辨率
     */
    private float dpi;
    /**
     * 每个像素点的大小（pt）
     */
    private float ratio;
    /**
     * 背景图片
     */
    private BackgroundImage background;
    /**
     * 图层
     */
    private Map<String, LayerItem> layerMap;
    /**
     * 图层的实际数据
     */
    private Map<String, String> layerData;
    /**
     * 每一列左侧距离表格左侧的距离
     */
    private Map<Integer, Float> columnLeftMap = new HashMap<>(5);
    /**
     * 每一列的边框宽度
     */
    private Map<Integer, Float> cellBorderWidthMap = new HashMap<>(5);
    /**
     * 行列合并单元格内容
     */
    private Map<String, JSONObject> mergeCellMap =  new HashMap<>(5);
    /**
     * 表格中最后一行距离Top的位置
     */
    private int lastTop;
    /**
     * 最后一列的索引
     */
    private int maxColumnIndex = -1;
    /**
     * 虚拟格子
     */
    private Map<String, Integer> virtualCellMap;
    //字体
    Font font;
    //存放虚拟格子
    private Map<String,String> virtualMap = new HashMap<>(5); //背景图对应
    /**
     * Layer keys that markVirtualCells treats as already handled; it returns at once for any key
     * held here.
     */
    private List<String> virtualList = new ArrayList<>();

    /**
     * Set once a background image has been added to the document; renderTable uses it so the first
     * page gets the background a single time, while later pages add it straight after each page
     * break.
     */
    private java.lang.Boolean izBackGroundGenerate=false; //背景是否生成
    /**
     * 空行
     */
    public static final String COMPLETE_BLANK_STATUS_KEY = "completeBlankStatus";

    /**
     * Pixel to point conversion: with dpi 96 the ratio is 0.75, so a 100 px column becomes 75 pt.
     */
    private float toPoints(int x) {
        return this.ratio * x;
    }


    public OpenPdfTableRender(String json, float dpi) {
        JSONObject object = JSON.parseObject(json);
        this.rows = normalize(object.getJSONObject("rows"));
        this.cols = object.getJSONObject("cols");
        this.styles = object.getJSONArray("styles");
        this.displayConfig = object.getJSONObject("displayConfig");
        // Default column width and row height are in pixels; getColumnWidth falls back to the
        // first for columns absent from cols, and buildRow and computeMergedHeight fall back to
        // the second for rows without a height.
        this.defaultColWidth = 100;
        this.defaultRowHeight = 25;
        this.virtualCellMap = new HashMap<>(5);

        this.dpi = dpi;
        // The ratio must be set before initPrintConfig runs, because paperHeight is computed there
        // by dividing the printable page height by it.
        this.ratio = 72f / dpi;
        // A4 is only a starting value; initPrintConfig replaces pageSize with the size from the
        // print configuration.
        this.pageSize = PageSize.A4;
        // success is cleared only by export, when there are no rows to write.
        this.success = true;
        //加载打印配置
        this.initPrintConfig(object);
        //初始化图层
        this.initLayers(object);
        // 初始化背景
        this.initBackground(object);

    }

    /*
    * 加载图层数据
    **/
    public void loadLayerData(JSONArray imgs) {
        // Each call replaces the map. Entries map a layer id to its base64 image text, which
        // drawLayerImage decodes after removing a PNG data URL prefix; a null or empty array
        // leaves the map empty, and then drawLayerImage draws nothing.
        layerData = new HashMap<>(5);
        if (imgs != null && imgs.size() > 0) {
            for (int i = 0; i < imgs.size(); i++) {
                JSONObject imgJson = imgs.getJSONObject(i);
                String id = imgJson.getString("id");
                String base64 = imgJson.getString("base64");
                layerData.put(id, base64);
            }
        }
    }

    /*
    * 渲染表格对象
    @param document: pdf对象
    @param writer： PdfWriter
    @return Document
    **/
    private Document renderTable(Document document,PdfWriter writer) {

        // The font has to exist before any row is built, since measureWrappedHeight and the text
        // clipping in buildCell measure strings with its base font.
        this.initFont();
        // The background is built once and the same Image is added again on every new page.
        Image backgroundImage = getBackgroundImage();
        //临时表格对象
        PdfPTable tempTable = null;
        // 当前页面已使用的高度
        int currentUsedHeight = 0;
        // lastTop counts pixels from the top of the current page down to the current row, and
        // recordVirtualLayer copies it into layer positions.
        lastTop =0;
        // Besides returning widths in points, getColumnWidthArray fills columnLeftMap and sets
        // tableWidth and maxColumnIndex, which buildRow, buildCell and recordVirtualLayer read, so
        // it must run before the loop.
        float[] columnsWidth = getColumnWidthArray();
        // childWidth stays 1 and is only handed through buildRow to recordVirtualLayer, which
        // passes it on to LayerItem.setPosition.
        int childWidth = 1;
        for (String rowIndex : this.rows.keySet()) {
            JSONObject rowConfig = this.rows.getJSONObject(rowIndex);
            JSONObject cells = rowConfig.getJSONObject("cells");
            Integer height = rowConfig.getInteger("height");
            int curRowIndex = Integer.parseInt(rowIndex);
            //当前行超出表格有效范围，结束渲染
            if (curRowIndex > this.allRange.getEri()) {
                // Rows are visited in the key order of rows; the first key past the end row of
                // allRange ends the loop.
                break;
            }
            //当前行构建完成的行信息
            RowResult rowResult = this.buildRow(curRowIndex, cells, height, currentUsedHeight ,childWidth,document,font,writer);

            // 到下一页了
            if (tempTable != null && currentUsedHeight + rowResult.getMergeHeight() + ROW_PADDING > paperHeight) {
                //临时表格提交
                tempTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                // The rows collected so far fill this page, so that table is written before the
                // current row starts a new one. The test adds the height used before this row, the
                // row's merge height and ROW_PADDING: 1000 used, 60 needed and 4 padding overflow
                // a paperHeight of 1060.
                document.add(tempTable);
                //剩余高度
                int yRemain = this.paperHeight - currentUsedHeight;
                // 已使用高度重置
                currentUsedHeight = 0;
                // 有剩余，可能到顶了
                if (yRemain > 0) {
                    //需要自动翻页
                    document.newPage();
                    // A new page is started only when the remaining height is positive; marking it
                    // as not empty makes the writer keep the page even if nothing else is drawn
                    // there.
                    writer.setPageEmpty(false);

                    if (null != backgroundImage) {
                        // Every page after a break receives the background again, so the
                        // background repeats per page.
                        document.add(backgroundImage);
                        izBackGroundGenerate=true;
                    }
                }
            }
            // 新页开始时初始化表格
            if (currentUsedHeight == 0) {
                // A fresh page resets lastTop, so layer tops recorded from here on are measured
                // from this page's top.
                this.lastTop = 0;
                //初始化表格
                tempTable = new PdfPTable(columnsWidth.length);

                // The widths are in points; locking the width makes the table use these absolute
                // widths instead of spreading them over the page width.
                tempTable.setTotalWidth(columnsWidth);
                tempTable.setWidths(columnsWidth);
                tempTable.setLockedWidth(true);
            }
            // Covers the first page, where no page break has added the background yet.
            if (null != backgroundImage && !izBackGroundGenerate ) {
                document.add(backgroundImage);
                izBackGroundGenerate=true;
            }

            // 将行的所有单元格添加到表格中
            for (PdfPCell cell : rowResult.getCellList()) {
                //塞虚拟表格
                Phrase rs = cell.getPhrase();
                // buildCell marks layer cells with a phrase jimu_virtual_row_col, or
                // jimu_virtual_row_col_text for multi-column cells that carry text. For
                // jimu_virtual_3_2_Total the key becomes 3_2 and the visible text Total; without a
                // third part the cell text is cleared. The key is then looked up in virtualMap to
                // draw that cell's layer image.
                if(null != rs){
                    if(rs.getContent().contains("jimu_virtual_")){
                        String tmp = rs.getContent();
                        tmp = tmp.replace("jimu_virtual_","");
                        String[] sp = tmp.split("_");
                        //区分合并情况
                        if(sp.length > 2){
                            tmp = tmp.replace("_"+sp[2],"");
                            // The marker chunk is removed and the text part put in its place, so
                            // the marker itself never shows in the PDF.
                            rs.remove(0);
                            rs.add(sp[2]);//塞入表格内容
                            cell.setPhrase(rs);
                        }else{
                            //表格内容为空
                            cell.setPhrase(new Phrase(""));
                        }
                        //塞图层元素
                        drawLayerImage(document,this.virtualMap.get(tmp));
                    }
                }
                // 当前行单元格绘制到表格当中
                tempTable.addCell(cell);
            }

            // 计算当前行使用高度， 偏移高度
            int realRowHeight = rowResult.getRealRowHeight();
            // The real row height is added both to lastTop, used for layer positions, and to the
            // page's used height, which drives the next page-break test.
            this.lastTop = this.lastTop + realRowHeight;
            // 当前已使用高度 高度累加
            currentUsedHeight += realRowHeight;
        }

        // 临时表格不为空的时候，最后的表格内容到documnet当中
        if (null != tempTable) {
            // The last, partly filled page still holds an unwritten table; if no row was rendered
            // at all, the else branch forces a non-empty page so the document has a page to close.
            try {
                tempTable.setHorizontalAlignment(Element.ALIGN_LEFT);
                document.add(tempTable);
            } catch (DocumentException e) {
                e.printStackTrace();
            }
        } else {
            //自动翻页
            document.newPage();
            writer.setPageEmpty(false);
        }
        return document;
    }

    /*
    * 生成导出文件
    **/
    public  void export(HttpServletResponse response) throws  IOException {
        // prepare must come first: it computes allRange, mergesIndex and columnsWidth, all of
        // which renderTable depends on, and removes trailing blank rows, which can leave rows
        // empty.
        this.prepare();
        // Nothing is written to the response when there is no data; the caller learns of it
        // through isSuccess and the error text.
        if (this.rows == null || this.rows.keySet().size() == 0) {
            this.success = false;
            this.error = "无导出数据!";
            return;
        }
        //设置response参数，可以打开下载页面
        response.setContentType("text/plain;charaset=utf-8");
        // This call replaces the content type set just before; the attachment header asks the
        // browser to save the file as export.pdf.
        response.setContentType("application/vnd.ms-pdf");
        response.setHeader("Content-Disposition", "attachment; filename=export.pdf");
        OutputStream outputStream = response.getOutputStream();

        //创建document对象
        Document document = new Document(pageSize);
        // 背景图是否为平铺模式
        boolean isNotCoverModel = true;// 除了（cover）模式之外都为平铺
        if (null != background) {
            // Only the cover mode turns off the page margins, letting getCoverImage place its
            // image from the page corner; every other background mode, and no background at all,
            // keeps the configured margins.
            isNotCoverModel = !background.isCover();
        }
        if (isNotCoverModel) {
            // Print margins are used directly as points here, the same way getColumnWidthArray and
            // initPrintConfig subtract them from the page size.
            int paddingX = this.printConfig.getMarginX();
            int paddingY = this.printConfig.getMarginY();
            //间距设置（左右，上下）
            document.setMargins(paddingX, paddingX, paddingY, paddingY);
        } else {
            document.setMargins(0, 0, 0, 0);
        }
        //pdfWriter对象
        PdfWriter pdfWriter = null;
        //获取pdfWriter对象
        try {
            // The writer must be bound to the document before open, so that added elements are
            // written to the response stream.
            pdfWriter = PdfWriter.getInstance(document, outputStream);
        } catch (DocumentException e1) {
            e1.printStackTrace();
        }
        // Opening the document is required before renderTable adds tables, images and pages.
        document.open();
        this.renderTable(document, pdfWriter);
        //释放内存
        try {
            // release empties all JSON and map state after rendering, before the document is
            // closed and the stream flushed; afterwards the instance cannot render again because
            // rows is null.
            this.release();
            //文档关闭
            document.close();
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /*
    * 释放内存
    **/
    public void release(){
        // Clearing before nulling empties the shared JSON objects themselves, not only this
        // instance's references. layerData is cleared too, so release relies on loadLayerData
        // having created it.
        this.rows.clear();
        this.cols.clear();
        this.styles.clear();
        if (this.displayConfig != null) {
            this.displayConfig.clear();
        }
        this.layerMap.clear();
        this.layerData.clear();
        this.columnLeftMap.clear();
        this.cellBorderWidthMap.clear();
        this.mergeCellMap.clear();
        this.virtualCellMap.clear();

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
        this.font = null;
    }
    /*
    * 初始化字体
    **/
    private void initFont() {
        //宋体
        String fontName = "宋体";
        //注册字体
        FontFactory.register("jmreport/font/SIMSUN.TTC,0", fontName);
        //实例化字体
        font = FontFactory.getFont(fontName, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
    }

    /*
    * 计算行信息： 行高 ， 是否有虚拟单元格， 是否文字换行
    @return 0：行高 1：是否有虚拟单元格（-1 表示有）  2:是否文字换行
    **/
    private int[] computeRowLayout(JSONObject cells, Integer height, int curRowIndex) {
        // The height starts from the value buildRow already defaulted and is only raised or
        // replaced below; index 1 of the result is -1 when any visited cell names a layer, and
        // index 2 is 1 when wrapped text made the row taller.
        int rowHeightResult = height;
        int[] rowLayout = new int[3];
        rowLayout[2] = 0;

        boolean virtualFlag = false; // 是否有虚拟格子
        // Cells are scanned in key order, so a later cell can overwrite the height chosen by an
        // earlier one.
        for (String col : cells.keySet()) {
            int i = Integer.parseInt(col);
            //当前行是否被合并占用
            boolean isMergedUsed = isCoveredByMerge(curRowIndex, i);
            //如果已被合并占用行高，则跳过本次计算
            if (isMergedUsed) {
                // Cells covered by a merge whose anchor is elsewhere do not drive this row's
                // height.
                continue;
            }
            JSONObject cellConfig = cells.getJSONObject(col);
            // 处理是否有虚拟格子
            if (cellConfig.containsKey("virtual")) {
                String key = cellConfig.getString("virtual");
                // A known layer replaces the row height with its own pixel height, larger or
                // smaller; an unknown layer still marks the row as having a layer.
                LayerItem layerItem = this.layerMap.get(key);
                // 是否有设置行高
                if (ObjectUtil.isNotEmpty(layerItem)) {
                    rowHeightResult = layerItem.getHeight();
                }
                virtualFlag = true;
            }
            //如果单元格已合并渲染，则需要计算渲染的 总行高
            if (cellConfig.containsKey("rendered") && ObjectUtil.isNotEmpty(cellConfig.get("rendered"))) {
                if (cellConfig.containsKey("merge")) {
                    // A merge anchor flagged as rendered takes the summed height of all rows it
                    // spans from computeMergedHeight.
                    rowHeightResult = this.computeMergedHeight(cellConfig, curRowIndex);
                }
            }
            //如果当前单元格是被合并的，则需要从单元格config配置中设置，实际行的高度
            if (cellConfig.containsKey("merge") && cellConfig.containsKey("height")) {
                // An explicit height on a merged cell only raises the row height: 40 against a row
                // of 25 gives 40.
                int ceilHeightResult = cellConfig.getInteger("height");
                // 合并单元格的行高与行高取大值
                if (ceilHeightResult > rowHeightResult) {
                    rowHeightResult = ceilHeightResult;
                }
            }
            //判断是否单元格内文字换行
            if(this.isTextWrap(cellConfig)){
                String cellText = cellConfig.getString("text");
                int fontSize = 10;
                Integer styleIndex = cellConfig.getInteger("style");
                // isTextWrap returns true only when a style index exists, so styleIndex is not
                // null here; the font size defaults to 10 when the style gives none.
                JSONObject style = this.styles.getJSONObject(styleIndex);
                //读取字号
                if(style.containsKey("font")){
                    JSONObject fontObj = style.getJSONObject("font");
                    if(fontObj.containsKey("size")){
                        fontSize = fontObj.getInteger("size");
                    }
                }
                //获取内容换行高度
                int textHeight = (int)(this.measureWrappedHeight(cellConfig,fontSize,i) / this.ratio) + 1;
                // measureWrappedHeight gives points, so dividing by ratio turns it back into
                // pixels and one is added: 3 wrapped lines at size 10 are 36 pt, which at ratio
                // 0.75 is 48 px, giving 49.
                if(textHeight > rowHeightResult){
                    rowHeightResult = textHeight;
                    rowLayout[2] = 1;
                }
            }

        }

        rowLayout[0] = rowHeightResult;
        rowLayout[1] = (virtualFlag ? -1 : 0);
        return rowLayout;
    }

    /*
    计算合并行高
    */
    private int computeMergedHeight(JSONObject cellConfig,Integer curRowIndex){
        // merge[0] is the number of extra rows, so the loop runs from the anchor row through
        // curRowIndex plus that count, inclusive. For an anchor at row 5 with merge [2,0] and
        // heights 30, none and 20, the total is 30 + 25 + 20 = 75 with the default height 25.
        int mergeRowCount = cellConfig.getJSONArray("merge").getIntValue(0);
        int maxi = curRowIndex + mergeRowCount; //单元格合并后的最大行号
        int totalHeight = 0; //合并后单元格总高度
        for (int rm = curRowIndex; rm <= maxi; rm++) {
            JSONObject tmpRow = this.rows.getJSONObject(String.valueOf(rm));
            if(null == tmpRow){
                // A row absent from rows ends the sum early with one default row height added for
                // it, even if more spanned rows follow.
                return totalHeight + this.defaultRowHeight;
            }
            if(tmpRow.containsKey("height")){
                totalHeight += tmpRow.getIntValue("height");
            }else{
                totalHeight += this.defaultRowHeight;
            }

        }
        return totalHeight;
    }

    /*
    判断单元格内是否自动换行
    */
    private boolean isTextWrap(JSONObject cellObj){
        // Without a style index, or with a style lacking textwrap, the cell does not wrap;
        // otherwise the style's textwrap value decides.
        if(cellObj.containsKey("style")){
            Integer styleIndex = cellObj.getInteger("style");
            JSONObject style = this.styles.getJSONObject(styleIndex); //单元格样式
            if(style != null && style.containsKey("textwrap")){
                return style.getBoolean("textwrap");
            }
        }
        return false;
    }

    /*
    计算全文字换行所需要的高度
    */
    private float measureWrappedHeight(JSONObject cellConfig,int fontSize,int curColIndex){
        // Returns points: the number of wrapped lines times the font size plus 2.
        float returnHeight = 0f;
        String text = cellConfig.getString("text");
        String format = ""; //数据格式化
        Integer styleIndex = cellConfig.getInteger("style");
        if(styleIndex != null){
            JSONObject style = this.styles.getJSONObject(styleIndex); //单元格样式
            if(style.containsKey("format")){
                format = style.getString("format"); //格式化
            }
        }
        // Measuring the formatted text keeps the height in step with what buildCell prints, such
        // as currency symbols or reformatted dates; null or empty text formats to an empty string
        // and yields 0.
        text = this.formatValue(cellConfig, format , text);//格式化内容
        //本单元格最大允许宽度
        float maxCellWidth = this.getMergedWidth(cellConfig,curColIndex);
        //本行行高
        int rowHeight = 0;
        int tmpRowNum = 0; //换行数量
        String tmpText = "";
        // Characters are appended one at a time; each time the measured width passes the cell
        // width the buffer is cleared and one line is counted. Text that never passes the width
        // counts no lines.
        for (int i=0; i < text.length(); i++) {
            tmpText += String.valueOf(text.charAt(i));
            float fontWidth = this.font.getBaseFont().getWidthPoint(tmpText,fontSize);
            if(fontWidth > maxCellWidth){
                //重置为空，进入下一行
                tmpText = "" ;
                tmpRowNum += 1;
            }
        }
        // For 3 counted lines at font size 10 this gives 3 * 12 = 36.
        rowHeight = tmpRowNum * ( fontSize + 2 );
        return rowHeight;
    }

    /**
     * 计算合并单元格总宽
     * @param cellConfig 单元格配置
     * @param curColIndex 当前列索引
     * @return 单元格宽度
     */
    private float getMergedWidth(JSONObject cellConfig,int curColIndex){
        //当前单元格合并行列数
        JSONArray mergeRangeRowCol = cellConfig.getJSONArray("merge");
        // The count starts at 1 for the cell itself, and merge[1] adds the extra columns.
        int mergeColCount = 1;//合并后的列数量
        float result = 0;
        if (mergeRangeRowCol != null) {
            mergeColCount += mergeRangeRowCol.getInteger(1);
            //判断是否到了行尾
            if (this.maxColumnIndex > 0) {
                // When the page cut off columns, maxColumnIndex is positive and the span is
                // clamped to it: starting at column 5 with 4 columns and a maximum of 6, the end 8
                // is 2 too far, leaving 2 columns.
                int endColIndex = curColIndex + mergeColCount - 1;
                //结束的理论列号超过了最大列号
                if (endColIndex > this.maxColumnIndex) {
                    int sub = endColIndex - this.maxColumnIndex;
                    mergeColCount = mergeColCount - sub;
                }
            }
            //列合并
            if (mergeColCount > 1) {
                // The loop adds the widths of curColIndex up to curColIndex plus the count minus
                // 1: with 3 columns, j takes 3, 2, 1 and k takes 0, 1, 2, so three widths are
                // summed.
                int j = mergeColCount;
                int k = 0;
                // sum is an int, so each addition drops the fraction: two columns of 75.5 pt give
                // 75 and then 150.
                int sum = 0;
                while (j > 1) {
                    j = mergeColCount - k;
                    sum += this.columnsWidth.get(curColIndex + k);
                    k++;
                }
                result = sum;
            } else {
                result = this.columnsWidth.get(curColIndex);
            }
        }else {
            // Cells without a merge use their own column width in points.
            result = this.columnsWidth.get(curColIndex);
        }
        return  result;
    }

    /*
    * 渲染行
    @param cells 行格子列表
    @param height 行高
    @param childWidth 图层位置参数
    @param curUsedHeight 表格当前行的高度
    @param curRowIndex 当前行索引
    @param document itext对象
    @param font 字体
    @param pdfWriter writer 对象
    **/
    private RowResult buildRow(int curRowIndex, JSONObject cells, Integer height, int curUsedHeight, int childWidth , Document document,Font font,PdfWriter writer) {
        // Only real PdfPCells are collected; cells that a merge covers come back from buildCell as
        // null and are left out.
        List<PdfPCell> cellList = new ArrayList<>();

        // 当前行高，行高为空的情况使用默认行高
        if (null == height) {
            // A row without a height uses defaultRowHeight.
            height = this.defaultRowHeight;
        }
        //返回计算后的行信息
        int[] rowIfno = this.computeRowLayout(cells,height,curRowIndex);
        // rowHeight may differ from height: it includes merged spans, layer heights and wrapped
        // text from computeRowLayout.
        int rowHeight = rowIfno[0]; //当前行高

        int isVirtual = rowIfno[1];//是否有虚拟单元格（-1 表示有）
        // Set when this row will not fit on the current page; buildCell then re-creates merged
        // cells that began on earlier rows, whose anchors stay on the previous page. lastTop is
        // reset at the same time because the row begins the next page.
        boolean nextPageReRenderMerge = false;
        // 当前已经使用的高度 + 当前行需要占用的高度 如果超过了一页可用的高度
        if (curUsedHeight + rowHeight + ROW_PADDING > this.paperHeight) {
            //重设最后的top定位
            this.lastTop = 0;
            //行被分割，合并的单元格需要各自处理
            nextPageReRenderMerge = true;
        }

        boolean izTextWarp = false; //文字换行

        // Widths reported by the built cells are summed, and the row stops before adding the cell
        // that makes the sum pass tableWidth.
        float tempCellStart = 0f;
        //遍历当前一行所占列
        for (String col : cells.keySet()) {
            int i = Integer.parseInt(col);
            //计算到了最大有效列，结束
            if (this.maxColumnIndex > 0 && i > this.maxColumnIndex) {
                // Columns beyond maxColumnIndex were dropped by getColumnWidthArray, so the table
                // has no slots for them.
                break;
            }
            //col标记为无效列，跳过
            if (i == -1) {
                // A key of -1 marks a column as invalid and produces no cell.
                continue;
            }

            JSONObject cellConfig = cells.getJSONObject(col);
            //渲染生成一个单元格
            PdfPCell cell = this.buildCell(curRowIndex, i, cellConfig, height, rowHeight, nextPageReRenderMerge,writer,isVirtual);

            //合并的单元格返回空
            if(cell != null){
                tempCellStart += cell.getWidth();
                if(tempCellStart > this.tableWidth){
                    break;
                }
                //当前单元格渲染对象加入列集合
                cellList.add(cell);
            }

            //获取样式
            if (!izTextWarp) {
                // izTextWarp here becomes true at the first cell whose style has a border and
                // stays true; it is passed to recordVirtualLayer as the left border flag and
                // stored in RowResult.
                izTextWarp = this.newCellStyle(cellConfig.getInteger("style")).hasBorder();
            }

            //收集有虚拟格子的元素
            this.recordVirtualLayer(cellConfig,curRowIndex,i,childWidth,izTextWarp);
        }

        int layerRenderRowHeight = rowIfno[1];
        if (layerRenderRowHeight > rowHeight) {
            rowHeight = layerRenderRowHeight;
        }
        // The result carries the cells, the original height and the computed rowHeight;
        // renderTable reads getMergeHeight and getRealRowHeight from it for page breaks and for
        // advancing lastTop.
        RowResult result = new RowResult(cellList, height, rowHeight, izTextWarp);

        if(rowIfno[2] == 1){
            result.setHasTextWarpCell(true);
            // A row whose height came from wrapped text is flagged and its stored height raised by
            // 10 px.
            result.setHeight(height + 10);
        }
        return result;
    }

    /*
    * 根据单元格信息renderCell对象
    **/
    private PdfPCell buildCell(int curRowIndex, int curColIndex, JSONObject cellConfig, Integer height, int rowHeight, boolean nextPageReRenderMerge
                               ,PdfWriter writer,int isVirtual) {
        //纵坐标索引,宽高
        int markRowIndex = curRowIndex, markColIndex = curColIndex;
        // Sizes in this method are in points, except lineHeight, which stays in pixels for the
        // diagonal header and rich text paths.
        float cellWidth = 0, cellHeight = 0;
        int newRowSpan = 1,newColSpan = 1;

        // False only for a copy made by splitMergeCell, so that copy is not stored again as an
        // anchor.
        boolean firstMergeCell = true;//是否为合并的第一个单元格
        //判断单元格是否为合并单元格
        CellRange cellRange = this.findMergeRange(curRowIndex, curColIndex);
        // findMergeRange returns a range only for a non-anchor cell inside a merge, and
        // markRowIndex and markColIndex then point at that range's anchor.
        if (cellRange != null) {
            markRowIndex = cellRange.getSri();
            markColIndex = cellRange.getSci();
            //需要将当前单元格的内容拆分出来，
            //如果单元格已被渲染
            if (nextPageReRenderMerge && curRowIndex > markRowIndex) {
                // On a row that starts a new page, a covered cell below the anchor becomes the top
                // of the rest of the merge, built from a copy of the anchor config with fewer
                // spanned rows; a null copy gives no cell. In every other case a covered cell
                // returns null, since the anchor's rowspan and colspan already fill its slot.
                cellConfig = this.splitMergeCell(markRowIndex, markColIndex, curRowIndex, cellRange);
                if (cellConfig == null) {
                    return null;
                }
                firstMergeCell = false;
            } else {
                //如果当前单元格为合并单元，则此单元格可跳过。
                return  null;
            }
        }

        // The style index may be null; newCellStyle then builds a style without a JSON definition.
        Integer styleIndex = cellConfig.getInteger("style");
        //单元格样式对象

        CellStyle2 cellStyle = this.newCellStyle(styleIndex);
        String cellText = cellConfig.getString("text");
        // display picks the renderer below: img, qrcode and barcode become images, and other cells
        // go to the diagonal header, rich text or plain text paths.
        String tempType = cellConfig.getString("display");



        //   格式化内容
        String textFormatType = cellStyle.getFormat();

        JSONArray tempMergeCellInfoArr = cellConfig.getJSONArray("merge");
        if (tempMergeCellInfoArr != null) {
            // Spans start at 1 and merge holds the extra rows and columns, so merge [2,1] gives a
            // rowspan of 3 and a colspan of 2.
            newRowSpan += tempMergeCellInfoArr.getInteger(0);
            newColSpan += tempMergeCellInfoArr.getInteger(1);
            //判断是否到了行尾
            if (this.maxColumnIndex > 0) {
                // The column span is clamped to maxColumnIndex as in getMergedWidth, so the cell
                // never reaches past the table's last column.
                int endColIndex = curColIndex + newColSpan - 1;
                //结束的理论列号超过了最大列号
                if (endColIndex > this.maxColumnIndex) {
                    int sub = endColIndex - this.maxColumnIndex;
                    newColSpan = newColSpan - sub;
                }
            }
            //列合并
            if (newColSpan > 1) {
                int j = newColSpan;
                int k = 0;
                // Same width summation as getMergedWidth, with the int sum dropping fractions
                // after each column.
                int sum = 0;
                while (j > 1) {
                    j = newColSpan - k;
                    sum += this.columnsWidth.get(curColIndex + k);
                    k++;
                }
                cellWidth = sum;
            } else {
                cellWidth = this.columnsWidth.get(curColIndex);
            }

            // Only original anchors are recorded, keyed by row and column, so splitMergeCell can
            // later find the full config when the merge crosses a page.
            if(firstMergeCell){
                //用于分页的合并单元格数据提取
                this.putMergeCell(curRowIndex,curColIndex,cellConfig);
            }

        } else {
            cellWidth = this.columnsWidth.get(curColIndex);

        }

        // Wrapping is a style property; it decides both the height below and whether plain text is
        // clipped or allowed to wrap.
        boolean izTextWarp = this.isTextWrap(cellConfig);
        //内容绘制使用的高度（像素）
        float lineHeight;
        //纵向合并
        if (newRowSpan > 1) {
            //合并单元格高度且大于当前最大行高度
            if (cellConfig.containsKey("merge") && cellConfig.containsKey("height")) {
                // For a vertical merge the cell's own height raises rowHeight only if it beats the
                // row's original height; rowHeight already holds the spanned rows when
                // computeRowLayout saw the anchor marked as rendered.
                int ceilHeightResult = cellConfig.getInteger("height");
                // 合并单元格的行高与行高取大值
                if (ceilHeightResult > height) {
                    rowHeight = ceilHeightResult;
                }
            }
            // A vertical merge sizes to the merged height, converted to points.
            cellHeight = this.toPoints(rowHeight);
            lineHeight = rowHeight;
        } else {
            // Non-wrapping single-row cells use the row's own height as their minimum height.
            if(!izTextWarp){
                cellHeight = this.toPoints(height);
                lineHeight = height;
            }else{
                int fontSize = 10;
                // styleIndex is not null here because isTextWrap returned true, which needs a
                // style.
                JSONObject style = this.styles.getJSONObject(styleIndex);
                //读取字号
                if(style.containsKey("font")){
                    JSONObject fontObj = style.getJSONObject("font");
                    if(fontObj.containsKey("size")){
                        fontSize = fontObj.getInteger("size");
                    }
                }
                //获取内容换行高度
                cellHeight = this.measureWrappedHeight(cellConfig,fontSize,curColIndex);
                // Wrapped cells get the measured wrapped height in points, so short text may yield
                // 0 and leave the height to other cells in the row.
                lineHeight = rowHeight;
            }
        }

        // 行内有虚拟单元格时，单元格高度使用原始行高
        if(isVirtual == -1 ){
            // Rows that hold a layer keep each cell at the row's original height, not the layer
            // height computeRowLayout may have put into rowHeight.
            cellHeight = this.toPoints(height);
        }


        // 构建单元格
        PdfPCell cell = new PdfPCell();
        //单元格合并
        cell.setColspan(newColSpan);
        cell.setRowspan(newRowSpan);

        // Borders start off and padding at zero; applyBorder then sets the styled borders and
        // returns their widths, of which the first is stored per column.
        cell.setBorder(cell.NO_BORDER);
        cell.setPadding(0);  //cellPadding=0
        //设置cell的高度
        cell.setMinimumHeight(cellHeight);
        //多格式样式设置
        float[] cellBorder = cellStyle.applyBorder(cell);
        this.cellBorderWidthMap.put(curColIndex,cellBorder[0]);


        // The font from the style is used by the plain text paragraph and by the diagonal header
        // template.
        Font cellDrawFont = cellStyle.applyFont(cell,rowHeight);

        // Stays an empty paragraph unless the plain text path fills it; the multi-column layer
        // marker below replaces its first element.
        Paragraph rsParagraph = new Paragraph();
        //根据类型进行渲染
        if ("img".equals(tempType)) {
            if (ObjectUtil.isNotEmpty((Object) cellText)) {
                // The cell text is the image source, read through loadBytes; an empty source
                // leaves the cell blank.
                this.setImageCell(cell, cellText, cellWidth, cellHeight);
            }
        } else if ("qrcode".equals(tempType)) {
            this.setQrCodeCell(cell, cellConfig, cellWidth, cellHeight);
        } else if ("barcode".equals(tempType)) {
            this.setGeneratedImageCell(cell, cellConfig, cellWidth, cellHeight);
        } // 斜线表头单元格
        else if (cellConfig.containsKey("lineStart")) {
            // lineStart holds the diagonal direction; the height passed is lineHeight in pixels,
            // not cellHeight in points.
            this.setLineStartCell(cell, cellText, cellConfig.get("lineStart"), cellWidth, lineHeight, cellStyle,cellDrawFont,writer);
        } // 富文本格式单元格
        else if ("richText".equals(cellStyle.getFormat()) || "richText".equals(tempType)) {
            //单元格高度为空时，使用原始高度的四分之三
            if (cellHeight == 0) {
                // A cell without a height falls back to three quarters of the pixel height: 40 px
                // becomes 30.
                cellHeight = lineHeight * 3f / 4f;
            }
            // The rich text is URL-decoded and drawn into an image whose width is the single
            // column's width in points truncated to an int, even when the cell spans more columns.
            byte[] imgBytes = TextImageUtils.textToImage(UriUtils.decode(cellText, "UTF-8"), "",  BigDecimal.valueOf(this.columnsWidth.get(curColIndex)).intValue(), (int)cellHeight);
            this.setImageBytes(cell, cellWidth, cellHeight, imgBytes);
        } // 普通循环单元格
        else {
            if (null == cellText) {
                cellText = "";
            }
            //格式化行内容
            String formattedText = this.formatValue(cellConfig, textFormatType, cellText);
            Paragraph paragraph = new Paragraph();
            paragraph.setFont(cellDrawFont);//设置字体
            //不换行文本
            if(!izTextWarp){
                cell.setNoWrap(true);
                if (cellStyle.hasBorder()) {
                    // A bordered cell loses 4 pt of usable width.
                    cellWidth = cellWidth - 8f / 2;
                }
                //字符串截取
                String tmpText1 = "";
                float fontWidth2 = 0;
                // The limit is also reduced by the width of two spaces at the style's font size:
                // at 60 pt with a border and a 2.5 pt space, the limit is 56 - 5 = 51 pt.
                fontWidth2 -= this.font.getBaseFont().getWidthPoint(" ", cellStyle.getFontSize()) * 2;
                // Characters are added until the measured width first passes the limit; the
                // character that crosses the limit is kept, and text that fits is kept whole.
                for (int j = 0; j < formattedText.length(); j++) {
                    tmpText1 += String.valueOf(formattedText.charAt(j));
                    float fontWidth = this.font.getBaseFont().getWidthPoint(tmpText1, cellStyle.getFontSize());
                    if (fontWidth > cellWidth + fontWidth2 ) {//超出宽度，截断
                        break;
                    }
                }
                paragraph.add(tmpText1);
            }
            //换行
            else{
                cell.setNoWrap(false);
                // Wrapped text uses a leading one point above the font size and 5 pt of bottom
                // padding.
                paragraph.setLeading(cellStyle.getFontSize() + 1);
                paragraph.add(formattedText);
                //设置单元格底部间距
                cell.setPaddingBottom(5f);
            }
            cell.setPhrase(new Phrase(paragraph));
            rsParagraph = paragraph;
        }

        //虚实表格渲染问题
        String virtual = cellConfig.getString("virtual");
        // Trimming lets text made only of spaces, such as the single space filled into merged and
        // virtual cells, count as empty in the checks below.
        cellText = cellText.trim();
        if (ObjectUtil.isNotEmpty((Object) virtual) && ObjectUtil.isEmpty((Object) cellText)) {
            // An empty layer cell is replaced by the marker jimu_virtual_row_col, and virtualMap
            // maps row_col to the layer key, which renderTable uses to draw the layer image when
            // it adds this cell; the background colour is removed.
            cell.setPhrase(new Phrase("jimu_virtual_"+curRowIndex+"_"+curColIndex)) ;
            this.virtualMap.put(curRowIndex+"_"+curColIndex,virtual);
            cell.setBackgroundColor(null);

            // markVirtualCells prefixes the texts of the other cells under the layer, which the
            // third branch strips when those cells are built.
            this.markVirtualCells(virtual, curRowIndex, curColIndex);
        }else if(ObjectUtil.isNotEmpty((Object) virtual) && ObjectUtil.isNotEmpty((Object) cellText) && newColSpan > 1){
            // A layer cell spanning columns with text carries that text after the row and column
            // in the marker, which renderTable splits off and restores.
            rsParagraph.set(0,new Paragraph("jimu_virtual_"+curRowIndex+"_"+curColIndex+"_"+cellText)) ;
            cell.setPhrase(new Phrase(rsParagraph)) ;
            this.virtualMap.put(curRowIndex+"_"+curColIndex,virtual); //主要是取背景图
            cell.setBackgroundColor(null);
            this.markVirtualCells(virtual, curRowIndex, curColIndex);
        }else if(ObjectUtil.isNotEmpty((Object) cellText) && cellText.contains("jimu_virtual_")){
            // A cell prefixed by markVirtualCells shows its text without the prefix:
            // jimu_virtual_abc appears as abc, and a bare prefix as an empty cell.
            cell.setPhrase(new Phrase(cellText.replace("jimu_virtual_","")));
            cell.setBackgroundColor(null);
        }

        // 无边距
        if (this.printConfig.getMarginX() == 0) {
            // These run after the type-specific paths, so a zero margin also overrides the padding
            // of 2 set for images and the 5 pt bottom padding of wrapped text.
            cell.setPaddingLeft(0);
            cell.setPaddingRight(0);
        }
        if (this.printConfig.getMarginY() == 0) {
            cell.setPaddingTop(0);
            cell.setPaddingBottom(0);
        }
        return cell;
    }

    /**
     * 合并单元格数据收集
     * 以行+列作为键
     * @param curRowIndex
     * @param curColIndex
     * @param cellConfig
     */
    private void putMergeCell(int curRowIndex,int curColIndex,JSONObject cellConfig) {
        // Keys look like row4col2; the stored object is the live cell config, not a copy.
        this.mergeCellMap.put("row"+curRowIndex+"col"+curColIndex,cellConfig);
    }

    /**
     * 合并的单元格数据复制
     * @param markRowIndex
     * @param markColIndex
     * @param curRowIndex
     * @param cellRange
     * @return
     */
    private JSONObject splitMergeCell(int markRowIndex,int markColIndex,int curRowIndex,CellRange cellRange) {
        // Looks up the anchor config that putMergeCell stored when the merge was first built; the
        // same config is then also stored under the current row, so a later page break can split
        // it again.
        JSONObject mergeCell = this.mergeCellMap.get("row"+markRowIndex+"col"+markColIndex);
        // subRow counts the rows of the merge already placed on earlier pages: an anchor at row 10
        // split at row 13 gives 3.
        int subRow = curRowIndex - markRowIndex; //第二页需要减去被占用的行
        // The rest of the merge, from the current row to the original end, is added as a new
        // range. findMergeRange keeps the last containing range, so later covered rows now resolve
        // to this new anchor row.
        CellRange tmpRange = new CellRange(curRowIndex, cellRange.getEri(), markColIndex, cellRange.getEci());
        this.mergesIndex.add(tmpRange);

        //赋值渲染
        this.mergeCellMap.put("row"+curRowIndex+"col"+markColIndex,mergeCell);

        JSONArray mergeInfo = mergeCell.getJSONArray("merge");
        //深复制
        JSONObject mergeCellCopy = JSONObject.parseObject(mergeCell.toJSONString());
        // The decrement is made on the merge array of the stored anchor config, and that same
        // array is put in the copy: merge [5,1] anchored at row 10 and split at row 13 becomes
        // [2,1], spanning rows 13 to 15.
        mergeInfo.set(0,mergeInfo.getInteger(0) - subRow);
        mergeCellCopy.put("merge",mergeInfo);
        return mergeCellCopy;
    }


    /**
     * 收集渲染虚拟单元格对应图层位置
     */
    private void recordVirtualLayer(JSONObject cellConfig,int curRowIndex,int curColIndex,int row,boolean strLen) {
        // Only cells that name a layer are recorded.
        if (cellConfig.containsKey("virtual")) {
            String layerKey = cellConfig.getString("virtual");
            boolean putFlag = false;
            LayerItem layerItem = this.layerMap.get(layerKey);
            if (layerItem == null) {
                // A layer key with no configured item gets a new LayerItem, which is always
                // positioned; a known item decides through acceptCell whether this cell sets its
                // position.
                putFlag = true;
                layerItem = new LayerItem();
            } else {
                putFlag = layerItem.acceptCell(curRowIndex, curColIndex, layerKey);
            }

            if(putFlag){
                //单元格左上角距Table右边距的距离
                float tempTop = 0f;
                // tempLeft is the column's offset in points from the table's left edge, and adding
                // tempTop, which is 0, leaves it unchanged; the top passed to setPosition is
                // lastTop, in pixels from the current page top.
                Float tempLeft = this.columnLeftMap.get(curColIndex);
                if(tempLeft == null){
                    // Columns absent from columnLeftMap are placed at the table's left edge.
                    tempLeft = 0f; //（表格过滤列位置问题，excel只读某列的内容）
                }
                //单元格左上角在pdf中相对左边距的距离 = 所有单元格横坐标偏移 + 当前单元格横坐标 （template中x坐标参照）
                tempLeft = tempLeft.floatValue() + tempTop;
                //图层左上角在pdf中相对上边距的距离 = 所有单元格纵坐标偏移 + 当前单元格行高
                layerItem.setPosition(tempLeft.floatValue(), this.lastTop, curRowIndex, curColIndex, row);
                //设置是否有左边框
                layerItem.setLeftBorder(strLen);
                //虚拟唯一标识
                layerItem.setVirtual(layerKey);
                // The item is stored back so layers created here are found later by drawLayerImage
                // and markVirtualCells.
                this.layerMap.put(layerKey, layerItem);
            }
        }
    }

    /**
     * 评估表达式
     * @param cellText
     * @param cellConfig
     * @param row
     * @param curRow
     * @param curCol
     * @return
     */
    private String evaluateFormula(Object cellText, JSONObject cellConfig, JSONObject row, int curRow, int curCol) {
        // The formula text is evaluated against all rows, and the result replaces the cell's text
        // in place.
        String formulaResult =  FunctionAnalysisUtils.analyze(cellText.toString(),this.rows);
        cellConfig.put("text",formulaResult);
        //更新计算结果
        row.put(String.valueOf(curCol),cellConfig);
        //更新行里面的数据
        JSONObject rowObj = new JSONObject();
        JSONObject TempObj = (JSONObject)this.rows.get(curRow);
        // The row is rebuilt with only its cells and height, so any other keys of the original row
        // object are not carried into rows.
        rowObj.put("cells",row);
        rowObj.put("height",TempObj.get("height"));
        //重新赋值
        this.rows.put(String.valueOf(curRow),rowObj);
        return formulaResult;
    }

    /**
     * 设置图片单元格
     * @param cell
     * @param src
     * @param cellWidth
     * @param cellHeight
     */
    private void setImageCell(PdfPCell cell, String src, float cellWidth, float cellHeight) {
        byte[] imgBytes  = this.loadBytes(src);
        // loadBytes returns null when a local file cannot be read and an empty array when a remote
        // download fails; only null is stopped here.
        if(null == imgBytes){
            return;
        }
        this.setImageBytes(cell,cellWidth,cellHeight,imgBytes);
    }

    /**
     * 本单元格图片渲染
     * @param cell
     * @param cellWidth
     * @param cellHeight
     * @param imgBytes
     */
    private  void setImageBytes(PdfPCell cell, float cellWidth, float cellHeight,byte[] imgBytes){
        // If the bytes cannot be decoded into an image, the cell keeps no image.
        Image imgContainer = null;
        try {
            //步骤1  根据图片字节构造imgContainer
            imgContainer = Image.getInstance(imgBytes);
        } catch (BadElementException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (imgContainer == null) {
            return;
        }
        //步骤2  缩放图片
        imgContainer.scaleAbsoluteWidth(cellWidth);
        // The image is stretched to the exact cell size, ignoring its aspect ratio, and the fixed
        // height keeps the row from growing around it.
        imgContainer.scaleAbsoluteHeight(cellHeight);
        //步骤3 将imgContainer添加到cell中
        cell.setPadding(2);
        cell.setImage(imgContainer);
        //步骤4  限制图片容器的高度，使得imgContainer对象的高和cell的高一样
        cell.setFixedHeight(cellHeight);
    }

    /*
    * 条形码单元格
    **/
    private void setGeneratedImageCell(PdfPCell cell, JSONObject cellConfig, float cellWidth, float cellHeight) {
        // The text is encoded as a barcode; the optional config index points into displayConfig
        // for the generator's settings, and an empty entry leaves them empty.
        String code = cellConfig.getString("text");
        Integer configIndex = cellConfig.getInteger("config");
        JSONObject arg = new JSONObject();
        if (configIndex != null) {
            Object obj = this.displayConfig.get(configIndex);
            if (ObjectUtil.isNotEmpty(obj)) {
                arg = JSONObject.parseObject(obj.toString());
            }
        }
        // The requested barcode height is the cell height in points truncated to an int.
        byte[] barCodeData = ImageUtils.generateBarcode(code, arg, (int) cellHeight);
        Image imgContainer = null;
        try {
            //步骤1  根据条形码数据构造imgContainer
            imgContainer = Image.getInstance(barCodeData);
        } catch (BadElementException | IOException e1) {
            e1.printStackTrace();
        }
        //步骤2  缩放图片
        imgContainer.scaleAbsoluteWidth(cellWidth);
        imgContainer.scaleAbsoluteHeight(cellHeight);
        //步骤3 将imgContainer添加到cell中
        cell.setPadding(0);
        cell.setImage(imgContainer);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        //步骤4  限制图片容器的高度，使得imgContainer对象的高和cell的高一样
        cell.setFixedHeight(cellHeight);
    }
    /*
    * 单元格渲染成二维码
    **/
    private void setQrCodeCell(PdfPCell cell, JSONObject cellConfig, float cellWidth, float cellHeight) {
        // With a config the code size is the smaller of its pixel width and height, in points;
        // without one it is the smaller of the cell's width and height, already in points.
        int width = 0;
        int height = 0;
        float codeSize = 0;
        String code = cellConfig.getString("text");
        Integer configIndex = cellConfig.getInteger("config");
        if (configIndex != null) {
            Object obj = this.displayConfig.get(configIndex);
            if (ObjectUtil.isNotEmpty(obj)) {
                JSONObject config = JSONObject.parseObject(obj.toString());
                width = config.getInteger("width");
                height = config.getInteger("height");
                //取宽高中的较小值
                if (width > height) {
                    // For width 120 and height 100 the size is 100 px, which is 75 pt at ratio
                    // 0.75.
                    width = height;
                }
                //二维码
                codeSize = this.toPoints(width);
            }
        } else {
            //没有配置时取单元格宽高的较小值
            codeSize = Math.min(cellWidth, cellHeight);
        }
        // The code is generated square at the chosen size, then scaled to that width and to the
        // full cell height.
        byte[] qrcodeData = ImageUtils.generateCode(code, "qrcode", (int) codeSize, (int) codeSize);

        Image imgContainer = null;
        try {
            //步骤1  根据二维码数据构造imgContainer
            imgContainer = Image.getInstance(qrcodeData);
            //步骤2  缩放图片
            imgContainer.scaleAbsoluteWidth(codeSize);
            imgContainer.scaleAbsoluteHeight(cellHeight);
            //步骤3 将imgContainer添加到cell中
            cell.setPadding(2);
            cell.setImage(imgContainer);
            //步骤4  限制图片容器的高度，使得imgContainer对象的高和cell的高一样
            cell.setFixedHeight(cellHeight);

        } catch (BadElementException | IOException e1) {
            e1.printStackTrace();
        }
    }

    private void setLineStartCell(PdfPCell cell, String cellTxt, Object lineStartConfig, float cellWidth, float cellHeight, CellStyle2 cellStyle,Font cellfont, PdfWriter writer) {
        // The lineStart value selects the drawing variant; only lefttop is told apart.
        String tmpLineDirection = lineStartConfig.toString();
        //分割字符串 name|code|type
        String[] cellVal = cellTxt.split("\\|");
        // The cell text holds the header labels separated by |; only two or three parts are drawn.
        PdfTemplate template = null; //模板 tpl

        // Labels are drawn two sizes larger than the style's font size.
        int fontSize = cellStyle.getFontSize() + 2;

        // cellWidth is in points and is scaled by dpi/72 back to pixels, the unit of the height
        // passed in: 75 pt at dpi 96 gives 100.
        float tempWidth = cellWidth*this.dpi/72;
        template = writer.getDirectContent().createTemplate(tempWidth, cellHeight);

        template.setFontAndSize(cellfont.getBaseFont(),fontSize);

        if ("lefttop".equals(tmpLineDirection)) {
            // Casting to PdfContentByte selects the first drawDiagonalHeader overload; without the
            // cast the more specific PdfTemplate overload is chosen, as in the else branch.
            this.drawDiagonalHeader(cellVal,tempWidth,cellHeight,cellStyle,(PdfContentByte) template);
        } else {
            this.drawDiagonalHeader(cellVal,tempWidth,cellHeight,cellStyle,template);
        }

        //本单元格图片渲染
        Image imgContainer = null;
        try {
            //步骤1  构造imgContainer
            imgContainer = Image.getInstance(template);
        } catch (BadElementException e1) {
            e1.printStackTrace();
        }

        //步骤2  缩放图片
        imgContainer.scaleAbsoluteWidth(tempWidth);
        // The template becomes an image at the template's own size and is placed in the cell
        // without a border.
        imgContainer.scaleAbsoluteHeight(cellHeight);
        imgContainer.setBorder(0);
        //步骤3 将imgContainer添加到cell中
        cell.setImage(imgContainer);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        cell.setPadding(2);
    }

    /**
     * 绘制斜线表头
     * @param data
     * @param tempWidth
     * @param cellHeight
     * @param cellStyle
     * @param template
     */
    private void drawDiagonalHeader(String[] data,float tempWidth, float cellHeight,CellStyle2 cellStyle,PdfContentByte template) {

        //色值
        int[] colorVal = this.parseColor(cellStyle.getColor());
        // An empty colour parse leaves black; text and lines share the same colour.
        Color drawColor = new Color(0,0,0);
        if(colorVal != null && colorVal.length >2){
            drawColor = new Color(colorVal[0],colorVal[1],colorVal[2]);
        }

        //设置边框的颜色
        template.setColorStroke(drawColor);
        //设置填充的颜色
        template.setColorFill(drawColor);

        // 两段表头
        if (data.length == 2) {
            // PDF coordinates start at the lower left, so this variant works from the top-left
            // corner: the second label goes upper right, the first lower left, split by one line
            // to the lower-right corner. Each label's x moves left by 2 per character: width 100
            // and a 3-character label give 74.
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.8 - 2 * data[1].length()), (float) (cellHeight * 0.7));
            //字体内容
            template.showText(data[1]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.1), (float) (cellHeight * 0.1));
            //字体内容
            template.showText(data[0]);
            template.endText();
            //画Cell边框  （x,y）起点（x,y）终点  画1条直线
            //边框的宽度
            template.setLineWidth(1.0f);
            template.moveTo(0f, cellHeight);
            template.lineTo(tempWidth, 0f);
            template.stroke();
        }
        // 三段表头
        if (data.length == 3) {
            // With three labels the first sits lower left, the third upper right and the second
            // lower middle, separated by two lines from the top-left corner to 30% up the right
            // edge and to 70% along the bottom.
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.8 - 2 * data[2].length()), (float) (cellHeight * 0.7));
            //字体内容
            template.showText(data[2]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.1), (float) (cellHeight * 0.1));
            //字体内容
            template.showText(data[0]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.7 - 2 * data[1].length()), (float) (cellHeight * 0.1));
            //字体内容
            template.showText(data[1]);
            template.endText();
            //画Cell边框  （x,y）起点（x,y）终点  画1条直线
            //边框的宽度
            template.setLineWidth(0.5f);
            template.moveTo(0f, cellHeight);
            template.lineTo(tempWidth, (float) (cellHeight * 0.3));
            template.stroke();
            //画Cell边框  （x,y）起点（x,y）终点  画1条直线
            template.moveTo(0f, cellHeight);
            template.lineTo((float) (tempWidth * 0.7), 0f);
            template.stroke();
        }
    }

    /**
     * Mirror of the overload above, with lines rising from the lower-left corner instead of
     * falling from the top-left.
     */
    private void drawDiagonalHeader(String[] data,float tempWidth, float cellHeight,CellStyle2 cellStyle,PdfTemplate template) {

        //色值
        int[] colorVal = this.parseColor(cellStyle.getColor());
        Color drawColor = new Color(0,0,0);
        if(colorVal != null && colorVal.length >2){
            drawColor = new Color(colorVal[0],colorVal[1],colorVal[2]);
        }

        //设置边框的颜色
        template.setColorStroke(drawColor);
        //设置填充的颜色
        template.setColorFill(drawColor);

        // 两段表头
        if (data.length == 2) {
            // With two labels the first goes upper left and the second lower right, divided by a
            // line from the lower-left to the upper-right corner.
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.1), (float) (cellHeight * 0.7));
            //字体内容
            template.showText(data[0]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.8 - 2 * data[1].length()), (float) (cellHeight * 0.3));
            //字体内容
            template.showText(data[1]);
            template.endText();
            //画Cell边框  （x,y）起点（x,y）终点  画1条直线
            //边框的宽度
            template.setLineWidth(0.5f);
            template.moveTo(0f, 0f);
            template.lineTo(tempWidth, cellHeight);
            template.stroke();
        }
        // 三段表头
        if (data.length == 3) {
            // With three labels the first and second sit near the top and the third low on the
            // right, separated by lines from the lower-left corner to 70% along the top and 70% up
            // the right edge.
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.8 - 2 * data[1].length()), (float) (cellHeight * 0.8));
            //字体内容
            template.showText(data[1]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.7 - 2 * data[2].length()), (float) (cellHeight * 0.1));
            //字体内容
            template.showText(data[2]);
            template.endText();
            template.beginText();
            //X坐标 Y坐标， cellWidth，cellHeight ：单元格的宽高
            template.setTextMatrix((float) (tempWidth * 0.1), (float) (cellHeight * 0.8));
            //字体内容
            template.showText(data[0]);
            template.endText();
            //画Cell边框  （x,y）起点（x,y）终点  下起笔表头
            //边框的宽度
            template.setLineWidth(0.5f);
            template.moveTo(0f, 0f);
            template.lineTo((float) (tempWidth * 0.7), cellHeight);
            template.stroke();
            //画Cell边框  （x,y）起点（x,y）终点  画1条直线
            template.moveTo(0f, 0f);
            template.lineTo(tempWidth, (float) (cellHeight * 0.7));
            template.stroke();
        }
    }


    /**
     * Returns red, green and blue from the comma-separated text FormatUtils.colorToRgb yields, or
     * an empty array when there is no colour; callers check the length before use.
     */
    private int[] parseColor(String colorstr){
        int[] rs = new int[0];
        String colorVal = FormatUtils.colorToRgb(colorstr);
        if(ObjectUtil.isNotEmpty((Object) colorVal)){
            String[] tmpArr = colorVal.split(",");
            rs = new int[]{Integer.parseInt(tmpArr[0]),Integer.parseInt(tmpArr[1]),Integer.parseInt(tmpArr[2])};
        }
        return rs;
    }
    /*
    * 生成单元格自定义格式化类
    @styleIndex 样式索引，可能为空值
    **/
    private CellStyle2 newCellStyle(Integer styleIndex) {
        // A null index gives a style with no definition rather than a lookup in styles.
        if (styleIndex == null) {
            return new CellStyle2(this.ratio, null);
        } else {
            JSONObject cellStyle = this.styles.getJSONObject(styleIndex);
            return new CellStyle2(this.ratio, cellStyle);
        }
    }


    /**
     * 处理一些空字符串出来
     * @param row
     */
    public JSONObject normalize(JSONObject row) {
        // Delegates to FormatUtils.normalizeKeys; it is applied to rows and to each row's cells
        // after they change.
        return FormatUtils.normalizeKeys(row);
    }

    /*
    * 获取列的宽度数组
    * 同时填充columnLeftMap（前置N列的宽度总和）
    @return 每列宽度（pt）
    **/
    private float[] getColumnWidthArray() {

        //可利用表格宽度减去边距宽度
        float tWidth = this.pageSize.getWidth() - this.printConfig.getMarginX() * 2;
        //因为每一行都是一样的列配置，所以此处直接用长度
        int width = this.columnsWidth.size();
        // Only columns that fit inside the page width minus both side margins are returned.
        List<Float> result = new ArrayList<>();
        float total = 0;
        // Each column's left offset is recorded before the fit test, so the first dropped column
        // also gets an entry. With 555 pt available and 75 pt columns, seven fit for 525 pt and
        // the eighth would make 600, so maxColumnIndex becomes 6; when every column fits it stays
        // -1.
        for (int i = 0; i < width; i++) {
            // 记录当前列距离表格左侧的宽度
            this.columnLeftMap.put(i,total);
            //当前列的宽度
            float cellWidth = this.columnsWidth.get(i);
            total += cellWidth;
            if (total > tWidth) {
                //跳过此列，总宽度回撤，并获取了最终列长度
                total -= cellWidth;
                this.maxColumnIndex = i - 1;
                break;
            }
            result.add(cellWidth);
        }
        // tableWidth is the summed width of the kept columns, which buildRow compares against.
        this.tableWidth = total;
        float[] rs = new float[result.size()];
        for (int i = 0; i < result.size(); i++) {
            rs[i] = result.get(i);
        }
        return rs;
    }

    /**
     * 加载打印配置
     *
     * @param json
     */
    private void initPrintConfig(JSONObject json) {
        //加载打印配置
        JSONObject printConfigJson = json.getJSONObject("printConfig");
        // Without a printConfig entry, the defaults of PrintConfig apply.
        if (printConfigJson != null) {
            this.printConfig = new PrintConfig(printConfigJson);
        } else {
            this.printConfig = new PrintConfig();
        }
        // paperHeight is the printable page height in pixels: an 842 pt page with a margin of 20
        // leaves 802 pt, which at ratio 0.75 rounds to 1069 px.
        this.pageSize = this.printConfig.getPdfPageSize();
        //纸张可写入高度
        this.paperHeight = Math.round((this.pageSize.getHeight() - this.printConfig.getMarginY() * 2) / ratio);
    }

    /*
    * 记录合并信息
    **/
    private int[] recordMergeRange(JSONArray mergeRangeRowCol,int startRow,int startCol) {
        //合并行消耗数
        int rowSpan = startRow + mergeRangeRowCol.getInteger(0);
        //合并列消耗数
        int colSpan = startCol + mergeRangeRowCol.getInteger(1);
        // End indices are inclusive: merge [2,1] at row 3, column 4 covers rows 3 to 5 and columns
        // 4 to 5. The ends are returned so computeRange can widen the used range.
        CellRange cellRange = new CellRange(startRow, rowSpan, startCol, colSpan);
        this.mergesIndex.add(cellRange);
        return new int[]{rowSpan,colSpan};
    }

    /**
     * 判断当前单元格是否隶属于合并单元，非主格子
     * @param curRowIndex
     * @param colIndex
     * @return
     */
    private boolean isCoveredByMerge(int curRowIndex,int colIndex) {
        // Ranges are checked in list order: the first range anchored at this cell gives false and
        // the first range containing it gives true, so an anchor counts as covered only when an
        // earlier range already contains it.
        boolean rs = false;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange cellRange = this.mergesIndex.get(i);
            int mergeStartColIndex = cellRange.getSci();
            int mergeEndColIndex = cellRange.getEci();
            int mergeStartRowIndex = cellRange.getSri();
            int mergeEndRowIndex = cellRange.getEri();
            if (mergeStartRowIndex == curRowIndex && mergeStartColIndex == colIndex) {
                rs = false;
                break;
            }
            if (mergeStartRowIndex <= curRowIndex && mergeEndRowIndex >= curRowIndex) {
                if (mergeStartColIndex <= colIndex && mergeEndColIndex >= colIndex) {
                    rs = true;
                    break;
                }
            }
        }
        return rs;
    }

    /*
    * 单元格是合并的一部分（非主格子），则返回合并的范围
    **/
    private CellRange findMergeRange(int curRowIndex,int colIndex) {
        // Unlike isCoveredByMerge, the scan continues after a match, returning the last containing
        // range seen before any range anchored at this cell; such an anchor stops the scan.
        CellRange rs = null;
        for (int i = 0; i < this.mergesIndex.size(); i++) {
            CellRange cellRange = this.mergesIndex.get(i);
            int mergeStartColIndex = cellRange.getSci();
            int mergeEndColIndex = cellRange.getEci();
            int mergeStartRowIndex = cellRange.getSri();
            int mergeEndRowIndex = cellRange.getEri();
            //合并的主格子
            if (mergeStartRowIndex == curRowIndex && mergeStartColIndex == colIndex) {
                break;
            }
            // 合并的一部分
            if (mergeStartRowIndex <= curRowIndex && mergeEndRowIndex >= curRowIndex) {
                if (mergeStartColIndex <= colIndex && mergeEndColIndex >= colIndex) {
                    rs = cellRange;
                }
            }
        }
        return rs;
    }


    /*
    * 准备工作：计算table渲染的范围 ，所有行 ，所有列
    **/
    private void prepare() {
        //计算sheet表格的有效渲染范围
        this.computeRange();
        //去除无效的空行
        this.cleanRows();
        //计算所有列宽
        this.computeColumnWidths();
    }

    private boolean isEmptyRow(JSONObject row) {
        // A row is empty when it is null, an empty object, lacks cells, or has no cell whose text
        // counts as content.
        if (row == null) {
            return  true;
        }
        //空行
        if ("{}".equals(row.toJSONString())) {
            return true;
        }
        if (row.containsKey("cells")) {
            JSONObject cells = row.getJSONObject("cells");
            if (cells != null && !"{}".equals(cells.toJSONString())) {
                boolean rs = true;
                // Once a cell with a virtual key has been seen in this row, later empty texts
                // count as a space, so a row of layer cells is kept.
                boolean iZVirtual = false; //含有虚拟单元格
                boolean completeBlankStatus = false;
                for (String c : cells.keySet()) {
                    JSONObject cell = cells.getJSONObject(c);
                    if (cell.containsKey("virtual")) {
                        iZVirtual = true;
                    }
                    // Cells without a text key never keep the row, even with a style.
                    if (!cell.containsKey("text")) {
                        continue;
                    }
                    String text = cell.getString("text");
                    if (iZVirtual && "".equals(text)) {
                        text = " ";
                    }
                    if (cell.containsKey(COMPLETE_BLANK_STATUS_KEY)) {
                        completeBlankStatus = cell.getBoolean(COMPLETE_BLANK_STATUS_KEY);
                    }
                    // Any non-empty text, a single space included, keeps the row, as does a
                    // completeBlankStatus of true met on any earlier cell with a text key.
                    if (text != null && !"".equals(text)  || completeBlankStatus) {
                        rs = false;
                        break;
                    }
                }

                return  rs;
            } else {
                return  true;
            }
        }
        return  true;
    }

    private void cleanRows() {
        // removedRows only ends up holding empty rows after the last non-empty row: each non-empty
        // row i keeps only entries above i, and there are none. For rows 0 to 5 with 2, 4 and 5
        // empty, only 4 and 5 are removed.
        Set<Integer> removedRows = new HashSet<>();
        for (int i = 0; i <= this.allRange.getEri(); i++) {
            String row = String.valueOf(i);
            JSONObject rowObj = this.rows.getJSONObject(row);
            //当前行为空行
            if (this.isEmptyRow(rowObj)) {
                removedRows.add(i);
            } else {
                //清理无效的空行
                Set<Integer> removedChildRows = new HashSet<>();
                for (Integer j : removedRows) {
                    //不存在相同的空行
                    if (j > i ) {
                        removedChildRows.add(j);
                    }
                }
                removedRows = removedChildRows;
            }

            if (rowObj == null) {
                // Absent rows inside the range are created so fillRowCells can give them cells;
                // trailing ones are still removed afterwards.
                this.rows.put(row,new JSONObject());
            }
            //填充空行
            this.fillRowCells(this.rows.getJSONObject(row), i);

        }

        for (Integer removeRow :removedRows) {
            //去除无效的空行
            this.rows.remove(String.valueOf(removeRow));
        }
        //填充虚拟格子的列
        this.fillVirtualCells();
        //规范化行配置
        this.rows = this.normalize(this.rows);
    }

    private void fillVirtualCells() {
        // Keys written by fillRowCells have the form row_col; each gets a row, a cells object and
        // a cell created when absent, and a space as text when none is set. This runs after blank
        // rows were removed, so a removed row can be recreated here.
        for (String key : this.virtualCellMap.keySet()) {
            String[] arr = key.split("_");
            String row = arr[0];
            String col = arr[1];
            JSONObject rowObj = this.rows.getJSONObject(row);
            if (rowObj == null) {
                rowObj = new JSONObject();
                this.rows.put(row,rowObj);
            }
            JSONObject cells = rowObj.getJSONObject("cells");
            if (cells == null) {
                cells = new JSONObject();
                rowObj.put("cells",cells);
            }
            JSONObject cellObj = cells.getJSONObject(col);
            if (cellObj == null) {
                cellObj = new JSONObject();
                cells.put(col,cellObj);
            }
            //默认填充空格子
            if (cellObj.getString("text") == null) {
                cellObj.put("text"," ");
            }
        }
    }

    /*
    * 填充行空的格子
    **/
    private void fillRowCells(JSONObject row, int rowIndex) {
        if (!row.containsKey("cells")) {
            // Every column from the range start to its end gets a cell, with empty text when
            // absent.
            row.put("cells",new JSONObject());
        }
        //填充空的格子
        for (int i = this.allRange.getSci(); i <= this.allRange.getEci(); i++) {
            String key = String.valueOf(i);
            JSONObject cell = row.getJSONObject("cells").getJSONObject(key);
            //格子为空，新建空格子
            if (cell == null) {
                cell = new JSONObject();
                cell.put("text","");
                row.getJSONObject("cells").put(key,cell);
            } else {
                //格子存在，但没有文字，具有合并范围，填充空字符串
                if (cell.get("text") == null && cell.containsKey("merge")) {
                    // A merged cell without text gets a space so later text checks treat it as
                    // filled.
                    cell.put("text"," ");
                }

                // 需要为虚拟格子下方的格子填充空格子
                if (cell.containsKey("virtual")) {
                    String virtualKey = cell.getString("virtual");
                    LayerItem layerItem = this.layerMap.get(virtualKey);
                    if (layerItem != null) {
                        // The cell just below a layer's span is recorded: a layer with rowspan 3
                        // on row 2 in column 4 gives the key 5_4.
                        int itemRow = rowIndex + layerItem.getRowspan();
                        this.virtualCellMap.put(itemRow + "_" + key, 1);
                    }
                }
            }


        }

        //不清理空列时，再次填充空列直到A0
        if (row.containsKey("cells") && !this.clearEmpty) {
            Set<String> key = row.getJSONObject("cells").keySet();
            // When the clearEmpty field is false, the lowest column key is found, starting from
            // 99, and columns from there down to 0 are filled with empty cells: a lowest key of 3
            // adds 2, 1 and 0.
            int position = 99;
            for (String k : key) {
                int temp = Integer.parseInt(k);
                if (temp < position) {
                    position = temp;
                }
            }
            while (position > 0) {
                JSONObject emptyCell = new JSONObject();
                emptyCell.put("text", "");
                String tempIndex = "" + (--position);
                row.getJSONObject("cells").put(tempIndex, emptyCell);
            }
        }

        // 规范化
        row.put("cells",this.normalize(row.getJSONObject("cells")));
    }

    /*
    * 清理空格子， 计算出有效范围
    **/
    private void computeRange() {
        Set<String> rowKeys = this.rows.keySet();
        // mergesIndex is rebuilt here as rows are scanned in key order, so a covered cell is
        // recognised only after its anchor's row has been seen.
        this.mergesIndex = new ArrayList<>();
        //是否清空
        boolean clearEmpty = true;

        // The bounds start inverted, so with no counted cell the range stays from 999 to 0 for
        // both rows and columns.
        int minRowKey = 999;
        int maxRowKey = 0;

        int minColKey = 999;
        int maxColKey = 0;

        for (String rkey : rowKeys) {
            JSONObject row = this.rows.getJSONObject(rkey);
            if (row == null) {
                continue;
            }
            if (!row.containsKey("cells")) {
                continue;
            }
            //格式化后的cell列
            JSONObject rowcells = this.normalize(row.getJSONObject("cells"));
            row.put("cells", rowcells);
            if (rowcells == null) {
                continue;
            }

            Set<String> rowCellsColumnKeys = rowcells.keySet();
            Set<String> removedColumns = new HashSet<>();
            for (String key : rowCellsColumnKeys) {
                JSONObject cell = rowcells.getJSONObject(key);
                //终止行
                int rangeEnd = 0;
                //终止列
                int colEnd =0;

                int rowIndex = Integer.parseInt(rkey);
                int colIndex = Integer.parseInt(key);

                boolean passed = true;
                if (cell != null) {
                    // A cell holding only a style gets a space as text, which sends it down the
                    // text path below.
                    if (cell.size() == 1 && cell.containsKey("style")) {
                        cell.put("text", " ");
                    }
                    if (cell.containsKey("text")) {
                        String text = cell.getString("text");
                        // Besides the shared formula pattern, text starting with = followed by (
                        // or a capital letter, then only characters outside the common CJK range,
                        // counts as a formula, as in =SUM(A1:A3).
                        Pattern pattern = Pattern.compile("^[=][(A-Z][^\\u4e00-\\u9fa5]+$");
                        Matcher rsMatcher = pattern.matcher(String.valueOf(text));
                        //设置合并的范围
                        if (cell.containsKey("merge")) {
                            // Merge anchors with text record their range and widen the bounds to
                            // its end.
                            JSONArray mergeRangeRowCol = cell.getJSONArray("merge");
                            //记录合并信息
                            int[] mergePosition = this.recordMergeRange(mergeRangeRowCol,rowIndex,colIndex);
                            rangeEnd = mergePosition[0];
                            colEnd = mergePosition[1];
                            //空文本
                        } else if (text.trim().length() == 0) {
                            //判断是不是被合并的单元格
                            if (this.isCoveredByMerge(rowIndex, colIndex)) {
                                //被合并的单元格可整体移除 标记无效列
                                removedColumns.add(key);
                                // Blank cells covered by an earlier merge are removed from the row
                                // and do not widen the range.
                                passed = false;
                            }
                        } else if (DateFormatUtil
                                .isMatch(CommonConstant.FORMULA_PATTERN, String.valueOf(text))
                                || rsMatcher.matches()) {

                            //计算表达式
                            this.evaluateFormula(text,cell,rowcells,rowIndex,colIndex);
                        }
                    } else {

                        // A textless merge anchor still records its range and gets a space as
                        // text.
                        if (cell.containsKey("merge")) {
                            //记录合并信息
                            JSONArray mergeRangeRowCol = cell.getJSONArray("merge");
                            int[] mergePosition = this.recordMergeRange(mergeRangeRowCol,rowIndex,colIndex);
                            rangeEnd = mergePosition[0];
                            colEnd = mergePosition[1];
                            //不覆盖源数据
                            cell.put("text", " ");
                        }

                        // 判断如果是合并单元格， 则不清理该列下的格子
                        if (clearEmpty && !cell.containsKey("merge")) {
                            // The local clearEmpty is always true, so every textless cell without
                            // a merge is dropped from the row and not counted.
                            passed = false;
                            removedColumns.add(key);
                        } else {
                            //剔除的空行判断条件，格子为空，格子样式不为空
                            Set<String> cellColumnKeys = cell.keySet();
                            //格子样式被剔除掉
                            if (cellColumnKeys.size() == 1 && cellColumnKeys.contains("style")) {
                                removedColumns.add(key);
                                passed = false;
                            }
                        }
                    }
                    // Counted cells widen the range to their own position and to the end of any
                    // merge they anchor.
                    if (passed) {
                        //计算有值范围
                        if (minRowKey > rowIndex) {
                            minRowKey = rowIndex;
                        }
                        if (maxRowKey < rowIndex) {
                            maxRowKey = rowIndex;
                        }
                        if (maxRowKey < rangeEnd) {
                            maxRowKey = rangeEnd;
                        }
                        if (minColKey > colIndex) {
                            minColKey = colIndex;
                        }
                        if (maxColKey < colIndex) {
                            maxColKey = colIndex;
                        }
                        if (maxColKey < colEnd) {
                            maxColKey = colEnd;
                        }
                    }
                }
            }
            //去掉无效格子
            if (removedColumns.size() > 0) {
                for (String removedCol :removedColumns) {
                    rowcells.remove(removedCol);
                }
            }
        }
        // allRange holds start and end rows and columns, all inclusive, read by cleanRows,
        // fillRowCells, computeColumnWidths and renderTable.
        this.allRange = new CellRange(minRowKey, maxRowKey, minColKey, maxColKey);
    }

    /*
    * 计算所有列宽 , 由像素换算为pt
    **/
    private void computeColumnWidths() {
        List<Float> widths = new ArrayList<>();
        float width;
        // Widths run from column 0, not from the range start, so list positions match the absolute
        // column indexes used elsewhere.
        for (int i = 0; i <= this.allRange.getEci(); i++) {
            width = this.toPoints(this.getColumnWidth(String.valueOf(i)));
            widths.add(width);
        }
        this.columnsWidth = widths;
    }


    /*
    * 根据列号获取列宽
    **/
    private int getColumnWidth(String key) {
        int width = this.defaultColWidth;
        // A column present in cols takes its pixel width from there; others use defaultColWidth.
        if (this.cols.containsKey(key)) {
            width = this.cols.getJSONObject(key).getInteger("width");
        }
        return width;
    }

    /**
     * 初始化背景
     *
     * @param object
     */
    private void initBackground(JSONObject object) {
        // initBackground runs after initLayers in the constructor, so an object-valued background
        // here replaces one set from a layer flagged isBackend.
        if(object.containsKey("background") && object.get("background") instanceof JSONObject) {
            this.background = new BackgroundImage(object.getJSONObject("background"));
        }
    }

    /**
     * 初始化图层
     * @param json
     */
    private void initLayers(JSONObject json) {
        // All four lists feed one map keyed by layer_id, so a later list overwrites an earlier
        // entry with the same id.
        this.layerMap = new HashMap<>(5);
        if (json.containsKey("chartList")) {
            this.loadLayers(json.getJSONArray("chartList"));
        }
        if (json.containsKey("barcodeList")) {
            this.loadLayers(json.getJSONArray("barcodeList"));
        }
        if (json.containsKey("qrcodeList")) {
            this.loadLayers(json.getJSONArray("qrcodeList"));
        }
        if (json.containsKey("imgList")) {
            this.loadLayers(json.getJSONArray("imgList"));
        }
    }

    /**
     * 初始化图层（编辑器）
     *
     * @param chList
     */
    private void loadLayers(JSONArray chList) {
        if (chList != null && chList.size() > 0) {
            for (int i = 0; i < chList.size(); i++) {
                JSONObject chartConfig = chList.getJSONObject(i);
                String w = chartConfig.getString("width");
                //编辑器标注背景图的格式为： "width":"624px","height":"832px",
                if (w != null && w.indexOf("px") > 0) {
                    // Sizes may arrive as text such as 624px; the suffix is removed and the number
                    // truncated, so 624.8px becomes 624.
                    w = w.replace("px", "");
                }
                Integer width = Double.valueOf(Double.parseDouble(w)).intValue();
                String h = chartConfig.getString("height");
                if (h != null && h.indexOf("px") > 0) {
                    h = h.replace("px", "");
                }
                Integer height = Double.valueOf(Double.parseDouble(h)).intValue();

                Object isBackend = chartConfig.get("isBackend");
                String id = chartConfig.getString("layer_id");
                Integer colSpan = chartConfig.getInteger("colspan");
                Integer rowSpan = chartConfig.getInteger("rowspan");
                // 初始化图表的背景图
                if(ObjectUtil.isNotEmpty(isBackend) && (boolean)isBackend) {
                    // A layer flagged isBackend becomes the background, with its src as the path,
                    // instead of a layer entry.
                    chartConfig.put("path", chartConfig.get("src"));
                    this.background = new BackgroundImage(chartConfig,true);
                } else {
                    width = width == null? -1: width;
                    height = height == null? -1: height;
                    colSpan = colSpan == null? 0 : colSpan;
                    rowSpan = rowSpan == null? 0 : rowSpan;
                    LayerItem item = new LayerItem(width, height ,rowSpan,colSpan);
                    this.layerMap.put(id, item);
                }
            }
        }
    }

    /**
     * 图层画出图片
     * @param document
     * @param virtual
     */
    private void drawLayerImage(Document document,String virtual) {
        Image imgContainer = null;
        // Nothing is drawn without layer data or a layer key, and each layer is drawn at most
        // once, guarded by isRendered.
        if(this.layerData.keySet().size() > 0 && ObjectUtil.isNotEmpty((Object) virtual)) {
            LayerItem layerItem = this.layerMap.get(virtual);
            if (null != layerItem && !layerItem.isRendered()) {
                if (layerItem.getHeight() < 0) {
                    System.err.println("图层没有高度!");
                }
                // Units differ: the layer height and top are pixels converted here, while the left
                // offset from columnLeftMap is already in points.
                float layerHeight = this.toPoints(layerItem.getHeight());
                //图层在pdf中相对下边距的距离 = （当前页面总行高 - 图层索引相对Top的 的距离 ）
                float layerTop = this.pageSize.getHeight() - this.toPoints(layerItem.getTop()) - this.printConfig.getMarginY() - layerHeight;
                //图层在pdf中的高度 - 图片顶部位置所在行 > 当前页面的可用行
                if (layerTop < 0) {
                    // PDF y grows upward, so layerTop is the image's bottom edge: on an 842 pt
                    // page with a 20 pt margin, a top of 200 px and a height of 100 px at ratio
                    // 0.75 give 842 - 150 - 20 - 75 = 597. A negative value means the layer would
                    // pass the page bottom, so it is marked overflowing and not drawn.
                    layerItem.markOverflow();
                } else {
                    String imgData = this.layerData.get(virtual);
                    if (ObjectUtil.isEmpty((Object) imgData)) {
                        // An entry without data is removed from layerData.
                        this.layerData.remove(virtual);
                        return;
                    }
                    // The PNG data URL prefix is stripped before base64 decoding.
                    byte[] imgBytes = ObjectUtil.decodeBase64(imgData.replace("data:image/png;base64,", ""));
                    try {
                        imgContainer = Image.getInstance(imgBytes);
                        imgContainer.scaleAbsoluteHeight(layerHeight);
                        //设置宽度
                        if (layerItem.getWidth() > 0) {
                            //图层在pdf中的宽度
                            float pieceWidth = this.toPoints(layerItem.getWidth());
                            // Without a positive width the image keeps its own width while its
                            // height is scaled to the layer height.
                            imgContainer.scaleAbsoluteWidth(pieceWidth);
                        }
                        //图层在pdf中相对左边边距的距离 = 左边距 + 图层相对表格左侧的距离
                       float layerLeft = this.printConfig.getMarginX() + layerItem.getLeft();
                        if (layerItem.hasLeftBorder()) {
                            // With a left border the offset loses one point and the position below
                            // adds one back, so bordered layers sit at margin plus left and others
                            // one point further right.
                            layerLeft -= 1f;
                        }
                        //设置位置 --X,Y 当做给生成的图片设置下左上角位置:x方向表示距离左侧位置，y方向表示相对于左下角向上移动
                        imgContainer.setAbsolutePosition(layerLeft+1, layerTop);
                        // The layer is marked successful before document.add, so the mark stays
                        // even if adding then fails.
                        layerItem.setSuccess(true);
                        document.add(imgContainer);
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

    /*
    * 格式化单元格内容
    **/
    public String formatValue(JSONObject cell,String format, String text){
        if (null == text || "".equals(text)) {
            // Null or empty text formats to an empty string regardless of format.
            return "";
        }
        // 获取样式
        cell.getString("style");
        Integer decimalPlaces = ObjectUtil.toInteger(cell.get("decimalPlaces"));
        String cellType = cell.getString("display");
        if (ObjectUtil.isNotEmpty((Object) format) || ObjectUtil.isNotEmpty((Object) cellType)) {
            // Currency formats prefix their symbol to FormatUtils.formatMoney with the cell's
            // decimalPlaces; number can be chosen by the style format or by the display type.
            if ("rmb".equals(format)) {
                // 按小数位格式化
                text = "￥" + FormatUtils.formatMoney(text, decimalPlaces);
            } else if ("eur".equals(format)) {
                // 按小数位格式化
                text = "€" + FormatUtils.formatMoney(text, decimalPlaces);
            } else if ("usd".equals(format)) {
                // 按小数位格式化
                text = "$" + FormatUtils.formatMoney(text, decimalPlaces);
            } else if("number".equals(format) ||"number".equals(cellType)) {
                //千分位，按小数位格式化
                text = FormatUtils.formatThousands(text, decimalPlaces);
            } else if("percent".equals(format)) {
                //百分比，按小数位格式化；不是数字的文本原样显示
                try {
                    // Percent multiplies by 100 and drops trailing zeros before formatPercent:
                    // 0.125 becomes 12.5. Text that is not a number is returned unchanged.
                    text = new BigDecimal(text).multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                    text = FormatUtils.formatPercent(text, decimalPlaces);
                } catch (NumberFormatException e) {
                    return text;
                }
            } else if("richText".equals(format) || "richText".equals(cellType)) {
                //富文本解码展示
                text = UriUtils.decode(text, "UTF-8");
            }else if(ObjectUtil.isNotEmpty((Object) format) &&(format.contains("date") || "time".equals(format) || format.toLowerCase().contains("month") || "year".equals(format))) {
                //日期统一进行格式化
                SimpleDateFormat formatStr = DateFormatUtil.getDateFormat(format);
                if (null != formatStr && ObjectUtil.isNotEmpty((Object) text)) {
                    //13位文本按时间戳处理
                    Date date = DateFormatUtil.parseDate(text);
                    // Text that parses as a date and is not 13 characters long is formatted
                    // directly; 13-character text and text that does not parse go through
                    // FormatUtils.formatDate, and if that yields nothing, through the Date string
                    // constructor.
                    if (null != date && text.length() != 13) {
                        try {
                            text = formatStr.format(date);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String result = FormatUtils.formatDate(text, formatStr);
                        if (ObjectUtil.isNotEmpty((Object) result)) {
                            text = result;
                        } else {
                            try {
                                text = formatStr.format(new Date(text));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        return text;
    }


    /**
     * 记录虚拟单元格（图层）的坐标情况
     * @param layerKey
     * @param row
     * @param col
     */
    private void markVirtualCells(String layerKey, int row, int col) {
        if(this.virtualList.contains(layerKey)){
            return ;
        }
        // Layers absent from layerMap are ignored.
        LayerItem layerItem = this.layerMap.get(layerKey);
        if (null == layerItem) {
            return ;
        }
        //参照位置
        int startRow, endRow, startCol, endCol, tempStartRow, tempStartCol;
        tempStartRow = layerItem.getRowIndex();
        tempStartCol = layerItem.getColIndex();
        // A stored position above 0 wins over the given cell; otherwise the given row and column
        // are the layer's start.
        if (tempStartRow > 0) {
            startRow = tempStartRow;
        } else {
            startRow = row;
        }
        if (tempStartCol > 0) {
            startCol = tempStartCol;
        } else {
            startCol = col;
        }
        //根据对应行列跨度计算
        endRow = startRow + layerItem.getRowspan() - 1;
        // Ends are inclusive: rowspan 2 and colspan 3 starting at row 4, column 1 cover rows 4 to
        // 5 and columns 1 to 3; a span of 0 covers nothing.
        endCol = startCol + layerItem.getColspan() - 1;
        Iterator it = rows.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            // Only existing rows and cells inside the span are touched; their texts gain the
            // jimu_virtual_ prefix, or become the bare prefix when they had none, which buildCell
            // strips for display.
            if(startRow > Integer.parseInt(key) || Integer.parseInt(key) > endRow ){
                continue;
            }
            JSONObject rowObj = this.rows.getJSONObject(key);
            JSONObject cells = rowObj.getJSONObject("cells");
            if (cells == null) {
                continue;
            }
            Iterator it2 = cells.keySet().iterator();
            while (it2.hasNext()) {
                String colKey = (String) it2.next();
                if(startCol > Integer.parseInt(colKey) || Integer.parseInt(colKey) > endCol ){
                    continue;
                }
                JSONObject cell = cells.getJSONObject(colKey);
                if (cell.containsKey("text")) {
                    cell.put("text", "jimu_virtual_" + cell.get("text"));
                } else {
                    cell.put("text","jimu_virtual_");
                }

            }
        }
    }

    /**
     * False only after export found no rows.
     */
    public boolean isSuccess() {
        return success;
    }

    private Image getBackgroundImage(){
        Image imgContainer = null;

        try {
            if (null == this.background) {
                // No background means no image is drawn on any page.
                return null;
            }
            if (this.background.isCover()) {
                // Cover backgrounds skip the margin and repeat handling below.
                return this.getCoverImage();
            }
            String tmpPath = this.background.getPath();
            // A leading /jmreport/img or jmreport/img is removed before loading, so such paths are
            // read as files under the upload directory.
            if (tmpPath.startsWith("/jmreport/img")) {
                tmpPath = tmpPath.replaceFirst("/jmreport/img","");
            } else if (tmpPath.startsWith("/jmreport/img".substring(1))) {
                tmpPath = tmpPath.replaceFirst("/jmreport/img".substring(1),"");
            }

            byte[] imgBytes = this.loadBytes(tmpPath);
            // If building the image fails, the catch below returns the image still null.
            imgContainer = Image.getInstance(imgBytes);

            String backgroundRepeat = this.background.getRepeat();

            //背景图可绘制区域 = 页面 - 页边距
            float backgroundWidth = this.pageSize.getWidth() - this.printConfig.getMarginX() * 2;
            // The drawable area is the page minus both margins on each axis, in points.
            float backgroundHeight = this.pageSize.getHeight() - this.printConfig.getMarginY() * 2;

            //缩放原点位置
            float pointX = this.printConfig.getMarginX();
            float pointY = this.printConfig.getMarginY();

            if("no-repeat".equals(backgroundRepeat)){
                // The configured pixel size is used when set, else the image's own size.
                int imgHeight = ObjectUtil.defaultIfNull(this.background.getHeight(), ObjectUtil.toInteger(imgContainer.getHeight()).intValue());
                int imgWidth = ObjectUtil.defaultIfNull(this.background.getWidth(), ObjectUtil.toInteger(imgContainer.getWidth()).intValue());

                float tMgHeight = this.toPoints(imgHeight);
                float tMgWidth = this.toPoints(imgWidth);

                //背景图绘制距离左下角原点距离
                if(tMgHeight > backgroundHeight){ //图片的宽或者高大于页面，则进行瘦身
                    imgContainer.scaleAbsoluteHeight(backgroundHeight);
                }else{
                    imgContainer.scaleAbsoluteHeight(tMgHeight);
                    float positionY = backgroundHeight - tMgHeight;
                    // An image shorter than the area is lifted so its top meets the top margin:
                    // with an area of 802 pt, a 20 pt margin and a 400 px image at ratio 0.75, y
                    // becomes 20 + 502 = 522. A taller image is shrunk to the area and placed at
                    // the bottom margin.
                    pointY = pointY+positionY;
                }
                if(tMgWidth > backgroundWidth){
                    // Width is capped at the drawable width but not shifted, so the image stays
                    // against the left margin.
                    imgContainer.scaleAbsoluteWidth(backgroundWidth);
                }else{
                    imgContainer.scaleAbsoluteWidth(tMgWidth);
                }
                imgContainer.setAbsolutePosition(pointX,pointY);//设置位置
            }else {
                //全部展示  绘制图片
                imgContainer.scaleAbsoluteWidth(backgroundWidth);
                // Every other repeat value stretches the image over the whole drawable area.
                imgContainer.scaleAbsoluteHeight(backgroundHeight);
                imgContainer.setAbsolutePosition(pointX,pointY);//设置位置
            }
        } catch (Exception e){
            // Any failure is printed, and whatever image was built so far, possibly null, is
            // returned.
            e.printStackTrace();
        }
        return imgContainer;
    }

    private Image getCoverImage(){
        //本单元格图片渲染
        Image imgContainer = null;

        // The cover path goes to loadBytes as it stands, without the prefix removal used for other
        // backgrounds.
        byte[] imgBytes = this.loadBytes(this.background.getPath());
        imgContainer = null;
        try {
            //步骤1  构造imgContainer
            imgContainer = Image.getInstance(imgBytes);
        } catch (BadElementException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        float tmpImgHeight = this.toPoints((int)imgContainer.getHeight());
        // The image's own size is treated as pixels and converted to points.
        float tmpImgWidth = this.toPoints((int)imgContainer.getWidth());

        //步骤2  缩放图片
        imgContainer.scaleAbsoluteWidth(tmpImgWidth);
        // Placed at x 0 with its top on the page's top edge: a 1123 px tall image at ratio 0.75 is
        // 842.25 pt, so on an 842 pt page it starts at y -0.25.
        imgContainer.scaleAbsoluteHeight(tmpImgHeight);
        //图片保持 背景顶部与页顶部对齐
        imgContainer.setAbsolutePosition(0,this.pageSize.getHeight() - tmpImgHeight);
        return imgContainer;
    }

    public byte[] loadBytes(String tmpPath){
        // Remote failures return this empty array, while local reads return null on failure, so
        // callers can see either.
        byte[] tmpBytes = new byte[0];
        URL imgUrl = null;
        // Paths containing /jmreport/img/ are read from the upload directory: the part after
        // /jmreport/img, keeping its slash, is URL-decoded, so /x/jmreport/img/a%20b.png reads /a
        // b.png.
        if(tmpPath.contains("/jmreport/img/")){
            //本系统上传的图片，从上传目录读取
            return this.readLocalFile(URLDecoder.decode(tmpPath.substring(tmpPath.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
        }
        if(tmpPath.contains("http")){
            try {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(tmpPath);
                // The URL must pass SsrfFileTypeFilter.checkSsrfHttpUrl before it is parsed or
                // opened; a rejection or a malformed URL returns the empty array.
                imgUrl = new URL(tmpPath);
            } catch (MalformedURLException | RuntimeException e) {
                e.printStackTrace();
                return tmpBytes;
            }

            // Any path containing https is fetched through HttpUtils.download; the rest open a
            // plain GET connection.
            if(tmpPath.contains("https")){
                try {
                    tmpBytes = HttpUtils.download(tmpPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                try {
                    HttpURLConnection conn = (HttpURLConnection)imgUrl.openConnection();
                    conn.setRequestMethod("GET");
                    // The connect timeout is in milliseconds, so 50 * 1000 is 50 seconds.
                    conn.setConnectTimeout(50 * 1000);
                    //输入流
                    InputStream inputStream = conn.getInputStream();
                    //得到图片的二进制数据
                    tmpBytes = this.readStream(inputStream);
                } catch (Exception e) {
                    // A failed plain HTTP read is printed and leaves the empty array.
                    e.printStackTrace();
                }
            }
        }else{
            //读取本地文件
            tmpBytes = this.readLocalFile(tmpPath);
        }
        return tmpBytes;
    }

    /*
    * 读取本地文件
    **/
    private  byte[] readLocalFile(String imgPath) {
        //用于共享的目录
        JmReportUploadConfig uploadConfig = ApiConvertUtil.getBean(JmReportUploadConfig.class);
        // The file is resolved under the upload path from the JmReportUploadConfig bean.
        File f = new File(uploadConfig.getPath().getUpload()+ File.separator + imgPath);
        Path basePath = new File(uploadConfig.getPath().getUpload() + File.separator).toPath().toAbsolutePath().normalize();
        Path filePath = f.toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalized, so a path such as ../other.png that
        // resolves outside the upload directory is refused with null.
        if (!filePath.startsWith(basePath)) {
            LOGGER.error("文件路径不在上传目录内:::" + imgPath);
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(filePath);
            return data;
        } catch (NoSuchFileException e) {
            // A nonexistent file is logged with its full path; this and other read errors return
            // null.
            LOGGER.error("下载文件路径未找到:::"+uploadConfig.getPath().getUpload()+ File.separator + imgPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes the input stream
     * and returns the collected bytes.
     */
    private  byte[] readStream(InputStream inputStream) throws Exception {
        //创建一个Buffer字符串
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // 每次读取的长度，如果为-1，代表全部读取完毕
        int len = 0;
        //缓冲区
        byte[] buffer = new byte[1024];
        //将inputStream流中的数据全部读取
        while ((len = inputStream.read(buffer)) != -1) {
            //把缓冲区写进bout中
            bout.write(buffer, 0, len);
        }
        inputStream.close();
        //使用toByteArray()方法转换成字节数组
        return bout.toByteArray();
    }


}
