/*
 * Builds an .xlsx export from a stored report design. It first scans the design's cell expressions
 * to find which of the report's datasets are used, then asks the design service to render the
 * report once, or once per page for paged datasets. Each rendered JSON document becomes its own
 * sheet, named "sheet" plus a counter that every writer returns incremented, so sheets are created
 * strictly in order from 1. Rendering a sheet writes cells and styles first, filling position maps
 * for merges, layer cells, diagonal-label cells and code cells, which later passes read to add
 * borders, diagonal lines, images, charts, codes and a background. One CellStyle cache keyed by
 * style id is shared by every sheet of the export.
 */
package org.jeecg.modules.jmreport.desreport.service.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.GoogleBarCodeUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.DbModel;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;
import org.jeecg.modules.jmreport.desreport.util.HttpDownloadUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 导出excel
 */
@Service("jmReportExportExcelImpl")
public class JmReportExcelExporter implements IJmReportExportExcel {

    private static final Logger log = LoggerFactory.getLogger(JmReportExcelExporter.class);

    /**
     * Renders a report (show) for given query JSON and dataset code, and loads the stored design
     * by id.
     */
    @Autowired
    private JimuReportServiceImpl jmReportDesignService;

    /**
     * Supplies the page size for paged export, the export pattern that chooses the sheet type, and
     * the excelStyleRow threshold above which per-cell styling is skipped.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Its upload path is the base directory that all file-based image reads are resolved against
     * and confined to.
     */
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;
    @Autowired
    private JimuReportDbDao jimuReportDbDao;
    /**
     * excel数据导出
     *
     * @param excelConfigId 我的模板id
     * @return
     */
    @Override
    public Map<String, Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase) {
        //声明一个工作薄
        XSSFWorkbook workBook = new XSSFWorkbook();
        // The streaming workbook wraps the XSSF one with a row window of -1, so rows are kept in
        // memory rather than flushed as they are written. Sheets are created on one object or the
        // other depending on the export pattern, but only the streaming wrapper is returned to the
        // caller.
        SXSSFWorkbook newBook = new SXSSFWorkbook(workBook, -1, Boolean.FALSE, Boolean.TRUE);

        // Each render returns the report's name, so the name used for the file is the one from the
        // last render.
        String name = "";
        //改造多sheet
        Map result = collectDbModels(excelConfigId);
        Object dbList = result.get("dbList");
        Object moredbSource = result.get("moredbSource");
        int sheetKey = 1;
        Map<String, CellStyle> cellStyles = new HashMap<>();
        // Cached under "generalStyle" so large streaming sheets can give every cell this one style
        // instead of building per-cell styles.
        cellStyles.put("generalStyle", createGeneralStyle(newBook));
        // Three paths: no referenced datasets renders the whole report once; datasets of which
        // none is paged also renders once (on the first loop pass) and returns at once; any paged
        // dataset gives each dataset its own sheets.
        if (oConvertUtils.isNotEmpty(dbList)) {
            List<DbModel> dbModels = (List<DbModel>) dbList;
            boolean moreDb = (boolean) moredbSource;
            for (DbModel dbModel : dbModels) {
                Boolean aBoolean = dbModel.getPage();
                String code = dbModel.getCode();
                // Example: datasets a and b, neither paged, give moreDb false, so the first pass
                // renders with a null code, which is how the whole report is asked for, writes
                // sheet1 and returns without looking at b.
                if (!moreDb) {
                    //没有分页多sheet写入
                    Map<String, Object> map = writeReportSheet(excelConfigId, queryParam, null, name, echartBase, workBook, newBook, sheetKey, cellStyles);
                    name = String.valueOf(map.get("name"));
                    sheetKey = Integer.valueOf(String.valueOf(map.get("sheetKey")));
                    map.put("name", name + ".xlsx");
                    map.put("workbook", newBook);
                    return map;
                } else {
                    //存在分页多sheet写入
                    if (aBoolean) {
                        Map<String, Object> map = writePagedSheets(queryParam, excelConfigId, name, echartBase, workBook, newBook, cellStyles, sheetKey, code);
                        name = String.valueOf(map.get("name"));
                        sheetKey = Integer.valueOf(map.get("sheetKey").toString());
                    } else {
                        Map<String, Object> map = writeReportSheet(excelConfigId, queryParam, code, name, echartBase, workBook, newBook, sheetKey, cellStyles);
                        name = String.valueOf(map.get("name"));
                        sheetKey = Integer.valueOf(String.valueOf(map.get("sheetKey")));
                    }
                }
            }
        } else {
            // No design cell names a known dataset, so the report is rendered once with a null
            // code into sheet1.
            Map<String, Object> map = writeReportSheet(excelConfigId, queryParam, null, name, echartBase, workBook, newBook, sheetKey, cellStyles);
            name = String.valueOf(map.get("name"));
            sheetKey = Integer.valueOf(String.valueOf(map.get("sheetKey")));
        }
        // Result keys: "name" holds the report name plus ".xlsx", and "workbook" holds the
        // streaming workbook that is still to be written out.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("name", name + ".xlsx");
        resultMap.put("workbook", newBook);
        return resultMap;
    }

    /**
     * Renders the report for one dataset code (or all when code is null) into the sheet at index
     * sheetKey - 1 and returns the next sheetKey with the report name. queryParam must be
     * non-null, since toJSONString is called on it directly. The caller has to pass the returned
     * sheetKey to the next writer, or the next sheet lookup would hit the wrong index.
     */
    private Map<String, Object> writeReportSheet(String excelConfigId, JSONObject queryParam, String code, String name, List echartBase, XSSFWorkbook workBook, SXSSFWorkbook newBook, int sheetKey, Map<String, CellStyle> cellStyles) {
        JimuReport jimuReport = (JimuReport) jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), code).getResult();
        name = jimuReport.getName();
        JSONObject jsonObject = JSON.parseObject(jimuReport.getJsonStr());
        //渲染sheet页
        this.renderSheet(jsonObject, echartBase, newBook, workBook, sheetKey, cellStyles);
        sheetKey++;
        Map<String, Object> map = new HashMap<>();
        map.put("sheetKey", sheetKey);
        map.put("name", name);
        return map;
    }

    /**
     * Requests the report page by page for one paged dataset and writes each page into its own
     * sheet. It stops after the first page that returns fewer rows than the page size.
     */
    private Map<String, Object> writePagedSheets(JSONObject queryParam, String excelConfigId, String name, List echartBase, XSSFWorkbook workBook, SXSSFWorkbook newBook, Map<String, CellStyle> cellStyles, int sheetKey, String code) {
        int morePages = 1;
        int pageNo = 1;
        Map<String,Object> map = new HashMap<>();
        JimuReport jimuReport;
        JSONObject jsonObject;
        JSONObject rows;
        // A missing or zero page size is replaced by 10000 before each request, so the loop always
        // asks for a positive page size.
        Integer pageSizeNumber = jmBaseConfig.getPageSizeNumber();
        // A null or empty query is replaced by a new object; a non-empty one belongs to the caller
        // and is changed in place, so it keeps the last pageNo and pageSize after this method
        // returns.
        if(null == queryParam || queryParam.size()==0){
            queryParam = new JSONObject();
        }
        while (morePages != 0) {
            if (oConvertUtils.isEmpty(pageSizeNumber)) {
                pageSizeNumber = 10000;
            }
            if (oConvertUtils.isNotEmpty(pageSizeNumber)) {
                if ("0".equals(String.valueOf(pageSizeNumber))) {
                    pageSizeNumber = 10000;
                }
            }
            // Post-increment: the first request asks for page 1, the next for page 2, and so on.
            queryParam.put("pageNo", pageNo++);
            queryParam.put("pageSize", pageSizeNumber);
            jimuReport = (JimuReport) jmReportDesignService.show(excelConfigId, queryParam.toJSONString(),code).getResult();
            jsonObject = JSON.parseObject(jimuReport.getJsonStr());
            // Only the row entries are meant to be counted here, so the "-1" and "len" keys are
            // removed before taking the size.
            rows = jsonObject.getJSONObject("rows");
            if(rows.containsKey("-1")){
                rows.remove("-1");
            }
            if(rows.containsKey("len")){
                rows.remove("len");
            }
            // Example: with a page size of 10000, a page of 10000 rows asks for another page,
            // while a page of 4321 rows ends the loop once it has been written.
            if (rows.size() < pageSizeNumber) {
                morePages = 0;
            }
            name = jimuReport.getName();
            //渲染sheet页
            renderSheet(JSON.parseObject(jimuReport.getJsonStr()), echartBase, newBook, workBook, sheetKey, cellStyles);

            sheetKey++;
        }
        map.put("name",name);
        map.put("sheetKey", sheetKey);
        return map;
    }

    /**
     * Finds which of the report's datasets the design uses and whether each one is paged. It looks
     * only at cell texts with ${ or #{ markers. A name is kept only if it is also among the
     * dataset codes stored for this report, and names keep the order in which they first appear,
     * scanning rows and then cells in ascending numeric order.
     */
    private Map<String, Object> collectDbModels(String excelConfigId) {
        //查出主表
        JimuReport byId = jmReportDesignService.getById(excelConfigId);
        List<JmReportDb> jmReportDbs = jimuReportDbDao.selectList(excelConfigId);
        List<String> dbCodeList = new ArrayList<>();
        for (JmReportDb jmReportDb : jmReportDbs) {
            dbCodeList.add(jmReportDb.getDbCode());
        }
        String jsonStr = byId.getJsonStr();
        //先获取使用数据集及分页状态,
        //是否存在2个及以上分页,拷贝多sheet
        List<String> dbNames = new ArrayList<>();
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        JSONObject rows = jsonObject.getJSONObject("rows");
        // Numeric sorting makes first-appearance order follow the sheet layout: row "10" comes
        // after row "2", which a plain string order would not give.
        rows = sortRowsByIndex(rows);
        Set<String> strings = rows.keySet();
        for (String rowIndex : strings) {
            if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex) || "-1".equals(rowIndex)) {
                continue;
            }
            // Negative row keys are not real rows and are skipped.
            if (Integer.parseInt(rowIndex) < 0) {
                continue;
            }
            JSONObject jsonObject1 = rows.getJSONObject(rowIndex);
            JSONObject cells = jsonObject1.getJSONObject("cells");
            //遍历这一行的格子
            cells = sortRowsByIndex(cells);
            Set<String> cellIndex = cells.keySet();
            for (String cell : cellIndex) {
                if ("-1".equals(cell)) {
                    continue;
                }
                JSONObject obj = cells.getJSONObject(cell);
                Object text = obj.get("text");
                // Example: "${orders.amount}" becomes "orders.amount}" and yields "orders";
                // "#{sum(a.b)}" yields "sum(a", which is kept only if it matches a dataset code. A
                // marked text with no dot makes indexOf return -1, and substring then throws.
                if (oConvertUtils.isNotEmpty(text) && (text.toString().contains("#{") || text.toString().contains("${"))) {
                    String db_data = text.toString().replace("${", "").replace("#{", "");
                    String db_name = db_data.substring(0, db_data.indexOf("."));
                    if (!dbNames.contains(db_name)) {
                        if (dbCodeList.contains(db_name)) {
                            dbNames.add(db_name);
                        }
                    }
                }
            }
        }
        List<DbModel> dbList = new ArrayList<>();
        int i = 0;
        Map<String, Object> map = new HashMap<>();
        boolean moredbSource = false;
        // i counts only datasets that were found, so order values stay consecutive. The paging
        // flag counts as on only when isPage is exactly the string "1".
        for (String dbName : dbNames) {
            //查询分页状态
            JmReportDb reportDb = jimuReportDbDao.getReportDb(excelConfigId, dbName);
            if (null == reportDb) {
                dbNames.remove(dbName);
            } else {
                DbModel dbModel = new DbModel();
                dbModel.setCode(dbName);
                dbModel.setOrder(i);
                if ("1".equals(reportDb.getIsPage())) {
                    if (moredbSource == false) {
                        moredbSource = true;
                    }
                    dbModel.setPage(true);
                } else {
                    dbModel.setPage(false);
                }
                dbList.add(dbModel);
                dbModel = null;
                i++;
            }
        }
        map.put("dbList", dbList);
        map.put("moredbSource", moredbSource);
        return map;
    }

    /**
     * 通用的单元格样式
     *
     * @param wb
     * @return
     */
    private XSSFCellStyle createGeneralStyle(SXSSFWorkbook wb) {
        // The style is created through the streaming workbook, with a font name set and centered
        // horizontal and vertical alignment, and no borders, fill or number format.
        XSSFCellStyle style = (XSSFCellStyle) wb.createCellStyle();
        //设置字体
        XSSFFont font = (XSSFFont) wb.createFont();
        font.setFontName("宋体");
        style.setFont(font);
        //水平居中垂直居中
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    /**
     * Writes one rendered report document into a new sheet: it reads the layer lists, sets column
     * widths and the default row height, builds styles and writes the cells. It then runs the
     * passes that need finished cells, in this order: merged borders, diagonal-label cells,
     * images, charts, bar codes, QR codes, background and code cells. It returns the same workbook
     * it was given.
     */
    private SXSSFWorkbook renderSheet(JSONObject jo, List echartBase, SXSSFWorkbook wb, XSSFWorkbook workBook, Integer sheetKey, Map<String, CellStyle> cellStyles) {
        //取出全局信息
        JSONArray imgList = null;
        JSONArray chartList = null;
        JSONArray barcodeList = null;
        JSONArray qrcodeList = null;
        JSONObject background = null;
        if (jo.containsKey("imgList")) {
            imgList = jo.getJSONArray("imgList");
        }
        if (jo.containsKey("chartList")) {
            chartList = jo.getJSONArray("chartList");
        }
        if (jo.containsKey("barcodeList")) {
            barcodeList = jo.getJSONArray("barcodeList");
        }
        if (jo.containsKey("qrcodeList")) {
            qrcodeList = jo.getJSONArray("qrcodeList");
        }
        if (jo.containsKey("background") && jo.get("background") instanceof JSONObject) {
            background = jo.getJSONObject("background");
        }
        //处理echarts图片
        if (chartList != null && chartList.size() > 0) {
            if (echartBase.size() > 0) {
                for (int i = 0; i < chartList.size(); i++) {
                    JSONObject obj = chartList.getJSONObject(i);
                    String layer_id = (String) obj.get("layer_id");
                    List echartList = echartBase;
                    String base64 = "";
                    for (int h = 0; h < echartList.size(); h++) {
                        Map echartObj = (Map) echartList.get(h);
                        String idd = (String) echartObj.get("id");
                        if (idd.equals(layer_id)) {
                            base64 = (String) echartObj.get("base64");
                        }
                    }
                    // Every chart layer needs a matching entry whose value contains "base64,";
                    // with no match base64 stays empty, the split has one element, and split[1]
                    // throws.
                    String[] split = base64.split("base64,");
                    obj.put("url", split[1]);
                }
            }
        }
        JSONObject rows = jo.getJSONObject("rows");
        JSONObject cols = jo.getJSONObject("cols");
        // "len" is removed so that setColumnWidths sees only numeric column keys, and the "-1" row
        // is removed so the row writers never see it.
        if (cols.containsKey("len")) {
            cols.remove("len");
        }
        if (rows.containsKey("-1")) {
            rows.remove("-1");
        }
        jo.getString("name");
        Object styles = jo.get("styles");
        Map<String, JSONObject> styleMap = new HashMap<>();
        // An array of styles is keyed by position from "0". An object is read for integer keys 1
        // to size, so three entries are stored under "1", "2" and "3". In both cases the keys
        // match the ids that cells give in their "style" field.
        if (styles instanceof JSONArray) {
            JSONArray styles0 = jo.getJSONArray("styles");
            for (int i = 0; i < styles0.size(); i++) {
                Object obj = styles0.get(i);
                styleMap.put(String.valueOf(i), (JSONObject) obj);
            }
        }
        if (styles instanceof JSONObject) {//记录了哪些样式
            JSONObject styles0 = (JSONObject) styles;
            for (int i = 1; i <= styles0.size(); i++) {
                JSONObject objJ = (JSONObject) styles0.get(i);
                styleMap.put(String.valueOf(i), objJ);
            }
        }
        // 2.创建sheet
        Sheet sheet = null;
        // An empty or "fast" pattern creates the sheet on the streaming workbook, and "primary"
        // creates it on the XSSF workbook. Any other value leaves sheet null and the calls that
        // follow fail. The getSheetAt(sheetKey - 1) lookup holds only when sheets are created in
        // order with no gaps.
        String exportExcelPattern = this.jmBaseConfig.getExportExcelPattern();
        if (oConvertUtils.isEmpty(exportExcelPattern) || "fast".equals(exportExcelPattern)) {
            wb.createSheet("sheet" + sheetKey);
            sheet = wb.getSheetAt(sheetKey - 1);
        }
        //primary模式使用XSSF工作簿
        if ("primary".equals(exportExcelPattern)) {
            workBook.createSheet("sheet" + sheetKey);
            sheet = workBook.getSheetAt(sheetKey - 1);
        }
        //读取设置列宽属性
        this.setColumnWidths(sheet, cols);
        //默认高度
        sheet.setDefaultRowHeightInPoints(19.5f);
        // Maps filled while cells are written and read by the later passes, all keyed by
        // "row,col". lineStarts holds the diagonal direction, lineStyles the style JSON, lineCells
        // the row and column strings, and mergeEnds the "endRow,endCol" of each merge.
        // mergedBorders is keyed "r1,r2,c1,c2". virtualCells maps a layer id to its first cell.
        Map<String, String> lineStarts = new HashMap<>();
        Map<String, JSONObject> lineStyles = new HashMap<>();
        Map<String, List<String>> lineCells = new HashMap<>();
        List<Map<String, Object>> codeCells = new ArrayList<>();
        Map<String, JSONObject> mergedBorders = new HashMap<>();
        Map<String, Object> formulaCells = collectFormulaCells(rows);
        Map<String, Object> virtualCells = new HashMap<>();
        //记录循环时间
        long startTime = System.currentTimeMillis();
        Map<String, String> mergeEnds = new HashMap<>();
        // Styles must exist before any cell is written, because the row writers look them up by
        // id. Ids already cached from an earlier sheet are kept as they are.
        this.buildCellStyles(styleMap, wb, cellStyles);
        //循环横和列
        if (sheet instanceof SXSSFSheet) {
            //具体设置内容过程
            this.createStreamingRows(wb, rows, styleMap, (SXSSFSheet) sheet, lineStarts, lineStyles, lineCells, codeCells, formulaCells, virtualCells, mergeEnds, sheetKey, cellStyles);
        }
        if (sheet instanceof XSSFSheet) {
            this.createXssfRows(workBook, rows, styleMap, (XSSFSheet) sheet, lineStarts, lineStyles, lineCells, codeCells, formulaCells, virtualCells, mergeEnds, sheetKey, cellStyles);
        }
        long endTime = System.currentTimeMillis();
        log.info("循环数据运行时间：" + (endTime - startTime) + "ms");
        // Border work on merged regions runs only for sheets with fewer row entries than
        // excelStyleRow, or always in primary mode. This mirrors the streaming writer, which drops
        // per-cell styles at that size. The count includes non-row keys such as "len".
        if (rows.size() < jmBaseConfig.excelStyleRow || sheet instanceof XSSFSheet) {
            //合并边框备份
            this.applyMergedBorders(rows, sheet, wb, styleMap, mergeEnds, mergedBorders);
            //添加边框
            this.applyCellBorders(sheet, wb, mergedBorders);
        }
        //对斜线进行处理
        this.renderMultiLineCells(wb, sheet, lineStarts, mergeEnds, lineStyles, lineCells);
        //添加图片
        if (imgList != null) {
            //图片位移
            this.addImagesXssf(sheet, workBook, imgList, mergeEnds, virtualCells);
        }
        //添加echarts图表
        if (chartList != null) {
            //图片位移
            this.addPicturesWithOffset(sheet, wb, chartList, virtualCells, cols, rows);
        }
        // Bar code and QR layers both take their pictures from echartBase by layer id, so they
        // share one method.
        if (barcodeList != null) {
            this.addPicturesFromBase64(sheet, wb, barcodeList, echartBase, virtualCells);
        }
        if (qrcodeList != null) {
            this.addPicturesFromBase64(sheet, wb, qrcodeList, echartBase, virtualCells);
        }
        if (background != null) {
            this.addBackgroundImage(sheet, workBook, background);
        }
        // Cells whose display is barcode, qrcode or img get their pictures last, sized from the
        // cell or merged region they sit in.
        if (null != codeCells && codeCells.size() > 0) {
            this.addBarcodeImages(sheet, wb, codeCells, mergeEnds, virtualCells);
        }
        return wb;
    }

    /**
     * Collects the texts of cells that look like formulas, keyed by "row,col". A text counts when
     * ExcelUtil.isHave finds it in the function list, or when the regex matches. The regex needs
     * "=", one or two capital letters, and at least one more character outside the CJK range:
     * "=A1+B2" and "=SUM(A1)" match, "=AB" does not.
     */
    private Map<String, Object> collectFormulaCells(JSONObject rows) {
        Map<String, Object> formulaCells = new HashMap<>();
        Set<String> rowStrings = rows.keySet();
        // 计算表达式
        for (String rowIndex : rowStrings) {
            if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex) || "height".equals(rowIndex)) {
                continue;
            }
            // The "-1" row is not among the skipped keys, but parseInt gives a negative number and
            // it is dropped here; any other non-numeric key would make parseInt throw.
            if (Integer.parseInt(rowIndex) < 0) {
                continue;
            }
            JSONObject jsonObject = rows.getJSONObject(rowIndex);
            JSONObject cells = jsonObject.getJSONObject("cells");
            //遍历这一行的格子
            cells = sortRowsByIndex(cells);
            Set<String> cellIndex = cells.keySet();
            for (String cell : cellIndex) {
                if ("-1".equals(cell)) {
                    continue;
                }
                JSONObject obj = cells.getJSONObject(cell);
                if (obj.containsKey("text")) {
                    String text = obj.getString("text");
                    Pattern pattern = Pattern.compile("^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$");
                    Matcher matcher = pattern.matcher(text);
                    if (ExcelUtil.isHave(CommonConstant.JIMUREPORT_FUNCTION, text) || matcher.matches()) {
                        formulaCells.put(rowIndex + "," + cell, text);
                    }
                }
            }
        }
        return formulaCells;
    }

    /**
     * 使用SXSSF流式写入行数据
     *
     * @param wb
     * @param rows
     * @param cellStyles
     * @param sheet
     * @param sheetNo
     */
    private void createStreamingRows(SXSSFWorkbook wb, JSONObject rows, Map<String, JSONObject> cellStyles, SXSSFSheet sheet, Map<String, String> lineStarts, Map<String, JSONObject> lineStyles, Map<String, List<String>> lineCells, List<Map<String, Object>> codeCells, Map<String, Object> formulaCells, Map<String, Object> virtualCells, Map<String, String> mergeEnds, Integer sheetNo, Map<String, CellStyle> styles) {
        //创建行,每循环一次创建一行
        rows = sortRowsByIndex(rows);
        Set<String> rowStrings = rows.keySet();
        for (String rowIndex : rowStrings) {
            if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex)) {
                continue;
            }
            if (Integer.parseInt(rowIndex) < 0) {
                continue;
            }
            SXSSFRow row = sheet.createRow(Integer.parseInt(rowIndex));
            //设置行高
            if (rows.getJSONObject(rowIndex).containsKey("height")) {
                // Design heights are reduced by 9.5 points; for example, 25 becomes 15.5 points.
                row.setHeightInPoints(rows.getJSONObject(rowIndex).getInteger("height") - 9.5f);//相差的大致数值
            }
            JSONObject jsonObject = rows.getJSONObject(rowIndex);
            JSONObject cells = jsonObject.getJSONObject("cells");
            //遍历这一行的格子
            cells = sortRowsByIndex(cells);
            Set<String> cellIndex = cells.keySet();
            for (String cell : cellIndex) {
                if ("-1".equals(cell)) {
                    continue;
                }
                JSONObject obj = cells.getJSONObject(cell);
                SXSSFCell cell2 = row.createCell(Integer.parseInt(cell));
                //设置单元格样式
                if (obj.containsKey("style") && rows.size() < jmBaseConfig.excelStyleRow) {
                    cell2.setCellStyle(styles.get(obj.getString("style")));
                }
                if (rows.size() >= jmBaseConfig.excelStyleRow) {
                    cell2.setCellStyle(styles.get("generalStyle"));
                }
                //向单元格写值
                this.fillCell(wb, obj, rowIndex, cell, sheet, cell2, cellStyles, mergeEnds, codeCells, lineStarts, formulaCells, styles, lineStyles, lineCells, row, virtualCells);
            }
        }
    }

    /**
     * 通过XSSF组件导出
     */
    private void createXssfRows(XSSFWorkbook workbook, JSONObject rows, Map<String, JSONObject> cellStyles, XSSFSheet sheet, Map<String, String> lineStarts, Map<String, JSONObject> lineStyles, Map<String, List<String>> lineCells, List<Map<String, Object>> codeCells, Map<String, Object> formulaCells, Map<String, Object> virtualCells, Map<String, String> mergeEnds, Integer sheetNo, Map<String, CellStyle> styles) {
        int startRow = 1;
        rows = sortRowsByIndex(rows);
        Set<String> rowStrings = rows.keySet();
        for (String rowIndex : rowStrings) {
            if ("cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "len".equals(rowIndex)) {
                continue;
            }
            if (Integer.parseInt(rowIndex) < 0) {
                continue;
            }
            XSSFRow row = sheet.createRow(Integer.parseInt(rowIndex));
            //设置行高
            if (rows.getJSONObject(rowIndex).containsKey("height")) {
                row.setHeightInPoints(rows.getJSONObject(rowIndex).getInteger("height") - 9.5f);//相差的大致数值
            }
            JSONObject jsonObject = rows.getJSONObject(rowIndex);
            JSONObject cells = jsonObject.getJSONObject("cells");
            //遍历这一行的格子
            cells = sortRowsByIndex(cells);
            Set<String> cellIndex = cells.keySet();
            for (String cell : cellIndex) {
                if ("-1".equals(cell)) {
                    continue;
                }
                JSONObject obj = cells.getJSONObject(cell);
                XSSFCell cell2 = row.createCell(Integer.parseInt(cell));
                //设置单元格样式
                if (obj.containsKey("style")) {
                    cell2.setCellStyle(styles.get(obj.getString("style")));
                }
                //向单元格写值
                this.fillCell(workbook, obj, rowIndex, cell, sheet, cell2, cellStyles, mergeEnds, codeCells, lineStarts, formulaCells, styles, lineStyles, lineCells, row, virtualCells);
            }
        }
    }

    /**
     * @param workbook
     * @param cellProp     当前格子的属性
     * @param rowIndex     单元格行数
     * @param cellIndex    单元格列数
     * @param sheet        Sheet
     * @param cell2        原生单元格
     * @param styles       样式Map
     * @param codeCells
     * @param formulaCells
     * @param cellStyles
     * @param lineStyles
     * @param lineCells
     * @param row          行
     */
    private void fillCell(Workbook workbook, JSONObject cellProp, String rowIndex, String cellIndex, Sheet sheet, Cell cell2, Map<String, JSONObject> styles, Map<String, String> mergeEnds, List<Map<String, Object>> codeCells, Map<String, String> lineStarts, Map<String, Object> formulaCells, Map<String, CellStyle> cellStyles, Map<String, JSONObject> lineStyles, Map<String, List<String>> lineCells, Row row, Map<String, Object> virtualCells) {
        //合并格子
        String merge = cellProp.getString("merge");
        // Only the first cell seen for a layer id is kept. Since cells are visited in row-major
        // ascending order, later image, chart and code passes anchor that layer at its top-left
        // cell.
        if (cellProp.containsKey("virtual")) {
            String layer_id = cellProp.getString("virtual");
            if (virtualCells.get(layer_id) == null) {
                virtualCells.put(layer_id, rowIndex + "," + cellIndex);
            }
        }
        // "merge" holds "[rows,cols]" of extra span: split[0] is added to the row and split[1] to
        // the column. Example: a cell at 4,1 with "[2,3]" merges rows 4 to 6 and columns 1 to 4,
        // and mergeEnds maps "4,1" to "6,4".
        if (merge != null && !"".equals(merge)) {
            String substring = substringBetween(merge, "[", "]");
            String[] split = substring.split(",");
            int rowStart = Integer.parseInt(split[0]);
            int rowEnd = Integer.parseInt(split[1]);
            int start = Integer.parseInt(rowIndex);
            int end = rowStart + start;

            int startColumn = Integer.parseInt(cellIndex);
            int endColumn = rowEnd + startColumn;
            CellRangeAddress address = new CellRangeAddress(start, end, startColumn, endColumn);
            // POI rejects a region that overlaps an existing one. The failure is logged and export
            // continues, but mergeEnds still records the end, so later passes size pictures as if
            // the merge had succeeded.
            try {
               sheet.addMergedRegion(address);
            } catch (IllegalStateException e) {
                log.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", e.getMessage());
            } catch (IllegalArgumentException ex) {
                log.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", ex.getMessage());
            }
            mergeEnds.put(start + "," + startColumn, end + "," + endColumn);
        }
        //处理图码号
        if (cellProp.containsKey("display")) {
            String display = cellProp.getString("display");
            if ("barcode".equals(display) || "qrcode".equals(display) || "img".equals(display)) {
                Map<String, Object> map = new HashMap<>();
                String displayMark = cellProp.getString("display");
                String text = cellProp.getString("text");
                String styleId = cellProp.getString("style");
                String layer_id = cellProp.getString("rendered");
                JSONObject styleObj = styles.get(styleId);
                map.put("style", styleObj);
                map.put("text", text);
                map.put("display", displayMark);
                map.put("row", cell2.getRowIndex());
                map.put("cell", cell2.getColumnIndex());
                map.put("layer_id", layer_id);
                codeCells.add(map);
            }
        }
        //处理text 以及格式
        String text;
        // formatCellText gives a reformatted date string or "". Its exceptions are printed and
        // leave textF empty, so the raw text is written instead.
        if (cellProp.containsKey("text")) {
            text = cellProp.getString("text");
            //处理日期格式化
            String textF = "";
            try {
                //做一次日期格式判断
                textF = this.formatCellText(cellProp, styles, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only cells with "|" in their text and a lineStart value are recorded;
            // renderMultiLineCells later replaces their text with the diagonal-split layout.
            if (text.contains("|")) {
                //斜线配置
                Object lineStart = cellProp.get("lineStart");
                if (null != lineStart) {
                    lineStarts.put(rowIndex + "," + cellIndex, lineStart.toString());
                    String style0 = cellProp.getString("style");
                    lineStyles.put(rowIndex + "," + cellIndex, styles.get(style0));
                    List<String> cellIds = new ArrayList<>();
                    cellIds.add(rowIndex);
                    cellIds.add(cellIndex);
                    lineCells.put(rowIndex + "," + cellIndex, cellIds);
                }
            }

            //判断格式有没有
            String format = "";
            //判断 字符还是数字
            String style = cellProp.getString("style");
            //如果style是null
            if (oConvertUtils.isNotEmpty(style)) {
                // A non-empty style id must be in the style map, since containsKey is called on
                // the lookup result without a null check.
                JSONObject a = styles.get(style);
                if (a.containsKey("format")) {
                    format = a.getString("format");
                }
            }
            // Numeric handling applies when the format is in JmConst.NUMBER_FUNCTION and the text
            // is non-empty. The text must then parse as a double; otherwise parseDouble throws and
            // the exception leaves renderSheet.
            if (oConvertUtils.isNotEmpty(format) && oConvertUtils.isNotEmpty(text) && ExcelUtil.isHave(JmConst.NUMBER_FUNCTION, format)) {
                //###,##0.00
                String formatString = "#,##0.00";
                Object decimalPlaces = cellProp.get("decimalPlaces");
                // Example: decimalPlaces 3 gives "#,##0.000", and 0 or a negative value gives
                // "#,##0". With no decimalPlaces, "#,##0.00" is used.
                if ("number".equals(format)) {
                    if (oConvertUtils.isNotEmpty(decimalPlaces)) {
                        Integer integer = Integer.valueOf(decimalPlaces.toString());
                        if (integer > 0) {
                            formatString = "#,##0.";
                            for (int j = 0; j < integer; j++) {
                                formatString += "0";
                            }
                        } else {
                            formatString = "#,##0";
                        }
                    }
                    cell2.setCellStyle(formattedStyle(workbook, cellStyles, style, formatString));
                } else if ("percent".equals(format)) {
                    // Percent cells are written as text and return early without a numeric value.
                    // Example: "12.345" is rounded half-up to "12.35%", and "12" becomes "12.00%".
                    String text1;
                    if (text.indexOf(".") != -1) {
                        BigDecimal setScale = new BigDecimal(text).setScale(2, BigDecimal.ROUND_HALF_UP);
                        text1 = setScale.toString() + "%";
                    } else {
                        text1 = text + ".00%";
                    }
                    cell2.setCellValue(text1);
                    return;
                } else {
                    // Other numeric formats, such as the currency ones, get a pattern whose
                    // decimal count follows the text itself.
                    cell2.setCellStyle(formattedStyle(workbook, cellStyles, style, formatNumberPattern(text, format)));
                }
                cell2.setCellValue(Double.parseDouble(text));
                return;
            } else {
                // Cells without a numeric format are written as strings, even when the text is a
                // number.
                cell2.setCellValue(oConvertUtils.isNotEmpty(textF) ? textF : text);
            }
        }
    }

    /**
     * Returns a copy of the cell's base style with the given number pattern, made once per
     * combination and cached under style id, "#" and pattern. Example: style "3" with "#,##0.00"
     * is cached as "3##,##0.00". The base style must already be cached under the id, since it is
     * cloned.
     */
    private CellStyle formattedStyle(Workbook workbook, Map<String, CellStyle> cellStyles, String style, String formatString) {
        String key = style + "#" + formatString;
        CellStyle cellStyle = cellStyles.get(key);
        if (cellStyle == null) {
            cellStyle = workbook.createCellStyle();
            cellStyle.cloneStyleFrom(cellStyles.get(style));
            cellStyle.setDataFormat(workbook.createDataFormat().getFormat(formatString));
            cellStyles.put(key, cellStyle);
        }
        return cellStyle;
    }

    /**
     * Builds a number pattern with a currency prefix for "rmb", "usd" or "eur", and one zero per
     * decimal digit in the text. Example: "12.5" with "usd" gives "$#,##0.0", and "100" with "rmb"
     * gives "￥#,##0.00". Any other format gets no prefix, such as ".00".
     */
    private String formatNumberPattern(String text, String format) {
        String num = "";
        if (text.indexOf(".") != -1) {
            num = text.substring(text.indexOf(".") + 1, text.length());
        }
        //货币符号格式
        String cnPattern = "";
        if ("rmb".equals(format)) {
            cnPattern = "￥#,##0";
        }
        if ("usd".equals(format)) {
            cnPattern = "$#,##0";
        }
        if ("eur".equals(format)) {
            cnPattern = "€#,##0";
        }
        if (num.length() > 0) {
            cnPattern += ".";
            for (int i1 = 0; i1 < num.length(); i1++) {
                cnPattern += "0";
            }
        } else {
            cnPattern += ".00";
        }
        return cnPattern;
    }

    /**
     * Reports whether the cell at this row and column is named in any collected formula. The cell
     * is turned into an A1 reference; CellReference gives a 1-based row. Tokens that
     * ExcelUtil.isHave finds in the function list are dropped. Example: current "C3" matches
     * "=SUM(C1,C3)" through the comma list, and also "=SUM(C1:C5)" because column C and row 3 lie
     * within the range.
     */
    private boolean isCellReferenced(Row row, Integer col, Map<String, Object> formulaCells) {
        String[] cellRefs = new CellReference(row.getRowNum(), col).getCellRefParts();
        String rowIndex = cellRefs[1];
        String cellIndex = cellRefs[2];
        String current = cellIndex + rowIndex;
        for (Map.Entry<String, Object> entry : formulaCells.entrySet()) {
            String formulaCell = String.valueOf(entry.getValue());
            String[] split2 = formulaCell.split("[^A-Z0-9]");
            StringBuilder formulaValue = new StringBuilder();
            for (int i = 0; i < split2.length; i++) {
                if (!ExcelUtil.isHave(JmConst.JIMUREPORT_FUNCTION, split2[i]) && oConvertUtils.isNotEmpty(split2[i])) {
                    formulaValue.append(split2[i]).append(",");
                }
            }
            String[] split = formulaValue.toString().split(",");
            //这种拼情况的如： =SUM(C1,C2)
            if (formulaCell.contains(",")) {
                for (int j = 0; j < split.length; j++) {
                    if (current.equals(split[j])) {
                        return true;
                    }
                }
            }
            //这种拼情况的如： =SUM(C1:C2)
            if (formulaCell.contains(":") && split.length == 2) {
                String fstart = split[0];
                String fend = split[1];
                String fristColl = fstart.replaceAll("[^a-zA-Z].*", "");
                String lastColl = fend.replaceAll("[^a-zA-Z].*", "");
                String fRow = split[0].replaceAll("[^0-9]", "");
                String lRow = split[1].replaceAll("[^0-9]", "");
                int frint = ExcelColumn.columnToNumber(fristColl, fristColl.length());
                int last = ExcelColumn.columnToNumber(lastColl, lastColl.length());
                int cexx = ExcelColumn.columnToNumber(cellIndex, cellIndex.length());
                if (Integer.parseInt(fRow) <= Integer.parseInt(rowIndex) && Integer.parseInt(rowIndex) <= Integer.parseInt(lRow)) {
                    if (frint <= cexx && cexx <= last) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 创建单元格样式
     *
     * @param styles
     * @param workbook
     * @return
     */
    private void buildCellStyles(Map<String, JSONObject> styles, Workbook workbook, Map<String, CellStyle> cellStyles) {
        //创建所有的样式
        for (Map.Entry<String, JSONObject> entry : styles.entrySet()) {
            //开始循环设置样式
            CellStyle style0 = cellStyles.get(entry.getKey());
            if (null != style0) {
                continue;
            }
            JSONObject styleOne = entry.getValue();
            if (styleOne == null || "null".equals(styleOne)) {
                continue;
            }
            XSSFCellStyle style = (XSSFCellStyle) workbook.createCellStyle();
            //水平对齐方式
            if (null != styleOne) {
                // "align" is uppercased and must name a HorizontalAlignment constant; for example,
                // "center" becomes CENTER. Without it, text is aligned left.
                if (!styleOne.containsKey("align")) {
                    style.setAlignment(HorizontalAlignment.LEFT);
                } else {
                    String aalign = styleOne.getString("align").toUpperCase();
                    style.setAlignment(HorizontalAlignment.valueOf(aalign));
                }
                //垂直对齐方式
                if (null != styleOne && !styleOne.containsKey("valign")) {
                    style.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));
                } else {
                    String valign = styleOne.getString("valign").toUpperCase();
                    if ("MIDDLE".equals(valign)) {
                        valign = "center".toUpperCase();
                    }
                    style.setVerticalAlignment(VerticalAlignment.valueOf(valign));
                }
                //背景色
                if (null == styleOne || styleOne.containsKey("bgcolor")) {
                    // Only a "#rrggbb" value sets the color; for example, "#ff8800" gives 255,
                    // 136, 0. Shorter or non-hex values keep an empty color, yet the fill pattern
                    // is still applied.
                    String bgcolor = styleOne.getString("bgcolor");
                    XSSFColor backColor = new XSSFColor();
                    if (bgcolor.indexOf("#") != -1) {
                        if (bgcolor.length() > 6) {
                            bgcolor = bgcolor.replaceAll("#", "");
                            if (bgcolor.length() == 6) {
                                int a = Integer.parseInt(bgcolor.substring(0, 2), 16);
                                int b = Integer.parseInt(bgcolor.substring(2, 4), 16);
                                int c = Integer.parseInt(bgcolor.substring(4, 6), 16);
                                backColor.setRGB(new byte[]{(byte) a, (byte) b, (byte) c});
                            }
                        }
                    }
                    style.setFillForegroundColor(backColor);
                    style.setFillBackgroundColor(backColor);
                    style.setFillPattern(FillPatternType.BIG_SPOTS);
                }
                //字体
                if (null != styleOne && styleOne.containsKey("font") || styleOne.containsKey("underline") || styleOne.containsKey("strike") || styleOne.containsKey("color")) {
                    XSSFFont font = (XSSFFont) workbook.createFont();
                    JSONObject fontAA = (JSONObject) styleOne.get("font");
                    Object underline = styleOne.get("underline");//下划线
                    Object strike = styleOne.get("strike");//删除线
                    if (null != fontAA) {
                        if (fontAA.containsKey("name")) {
                            font.setFontName(fontAA.getString("name")); //设置字体
                        }
                        if (fontAA.containsKey("italic")) {
                            font.setItalic(true); //设置是否为斜体字
                        }
                        if (fontAA.containsKey("size")) {
                            font.setFontHeightInPoints(fontAA.getShort("size"));//这里设置字体大小
                        }
                        if (fontAA.containsKey("bold")) {
                            font.setBold(fontAA.getBoolean("bold")); //字体是否加粗
                        }
                    }
                    if (null != underline) {
                        font.setUnderline((byte) 1); //设置下划线
                    }
                    if (null != strike) {
                        font.setStrikeout(true); //设置删除线
                    }
                    //字体颜色
                    if (null != styleOne && styleOne.containsKey("color")) {
                        String color = styleOne.getString("color");
                        XSSFColor ccolor = new XSSFColor();
                        // Colors of six characters or fewer, such as a three-digit hex, leave the
                        // font color empty. The rgb form must give exactly three comma-separated
                        // integers, for example "rgb(255,0,0)".
                        if (color.length() > 6) {
                            //ff0000
                            //rgb(255, 0, 0) rgb(255,0,0)
                            if (color.contains("rgb")) {
                                color = color.replace("rgb", "");
                                color = color.replace("(", "");
                                color = color.replace(")", "");
                                String[] split = color.split(",");
                                if (split.length == 3) {
                                    byte[] bytes = new byte[3];
                                    int red = Integer.parseInt(split[0]);
                                    int green = Integer.parseInt(split[1]);
                                    int blue = Integer.parseInt(split[2]);
                                    bytes[0] = (byte) red;
                                    bytes[1] = (byte) green;
                                    bytes[2] = (byte) blue;
                                    ccolor.setRGB(bytes);
                                }
                            } else if (color.contains("#")) {
                                int a = Integer.parseInt(color.substring(1, 3), 16);
                                int b = Integer.parseInt(color.substring(3, 5), 16);
                                int c = Integer.parseInt(color.substring(5, 7), 16);
                                byte[] bytes = new byte[3];
                                bytes[0] = (byte) a;
                                bytes[1] = (byte) b;
                                bytes[2] = (byte) c;
                                ccolor.setRGB(bytes);
                            }
                        }
                        font.setColor(ccolor); //颜色
                    }
                    style.setFont(font);
                }
                //单元格边框
                if (styleOne.containsKey("border")) {
                    JSONObject border = styleOne.getJSONObject("border");
                    JSONArray right = border.getJSONArray("right"); //右边框
                    JSONArray top = border.getJSONArray("top"); //上边框
                    JSONArray left = border.getJSONArray("left");//左边框
                    JSONArray bottom = border.getJSONArray("bottom");//下边框
                    //设置上边框
                    if (null != top && top.size() > 1) {
                        style.setBorderTop(BorderStyle.THIN);
                        style.setTopBorderColor(parseColor(top.get(1).toString()));
                    }
                    //设置下边框
                    if (null != bottom && bottom.size() > 1) {
                        style.setBorderBottom(BorderStyle.THIN);
                        style.setBottomBorderColor(parseColor(bottom.get(1).toString()));
                    }
                    //设置左边框
                    if (null != left && left.size() > 1) {
                        style.setBorderLeft(BorderStyle.THIN);
                        style.setLeftBorderColor(parseColor(left.get(1).toString()));
                    }

                    if (null != right && right.size() > 1) {
                        style.setBorderRight(BorderStyle.THIN);
                        style.setRightBorderColor(parseColor(right.get(1).toString()));
                    }
                }
                style.setWrapText(true);
                cellStyles.put(entry.getKey(), style);
            }
        }
    }

    /**
     * 设置列宽
     *
     * @param sheet
     * @param cols
     * @return
     */
    private void setColumnWidths(Sheet sheet, JSONObject cols) {
        //默认列宽
        sheet.setDefaultColumnWidth(12);
        //读取自定义列宽
        Set<String> colNum = cols.keySet();
        for (String k : colNum) {
            JSONObject col = (JSONObject) cols.get(k);
            int index = Integer.parseInt(k);
            double width = col.getInteger("width");
            width += 0.8;
            int w = (int) width;
            sheet.setColumnWidth(index, w * 35);
        }
    }

    /**
     * 对JSONObject进行排序
     *
     * @param obj
     * @return
     */
    private JSONObject sortRowsByIndex(JSONObject obj) {
        //获取前面所有的key
        List<Integer> keys = new ArrayList<Integer>();
        Set<String> key = obj.keySet();
        for (String k : key) {
            try {
                if (oConvertUtils.isNotEmpty(k) && !"NaN".equals(k) && !"len".equals(k) && !k.equals("cells")) {
                    keys.add(Integer.parseInt(k));
                }
            } catch (Exception e) {
                log.error("数值转换异常");
            }

        }
        //对int类型的keys进行排序
        Collections.sort(keys);
        //定义一个新的JSONObject并保证顺序使用LinkedHashMap
        JSONObject r = new JSONObject(true);
        for (Integer k : keys) {
            JSONObject data = obj.getJSONObject(String.valueOf(k));
            r.put(String.valueOf(k), data);
            data = null;
        }
        return r;
    }

    /**
     * 合并单元格备份边框
     *
     * @param sheet
     * @param wb
     * @param styles
     */
    private void applyMergedBorders(JSONObject rows, Sheet sheet, SXSSFWorkbook wb, Map<String, JSONObject> styles, Map<String, String> mergeEnds, Map<String, JSONObject> mergedBorders) {
        Set<String> rowss = rows.keySet();
        for (String rowIndex : rowss) {
            if ("len".equals(rowIndex) || "cells".equals(rowIndex) || "isDrag".equals(rowIndex) || "height".equals(rowIndex)) {
                continue;
            }
            JSONObject jsonObject = rows.getJSONObject(rowIndex);
            JSONObject cells = jsonObject.getJSONObject("cells");
            if (null == cells) {
                continue;
            }
            Set<String> cellss = cells.keySet();
            for (String cellIndex : cellss) {
                JSONObject cellObj = cells.getJSONObject(cellIndex);
                if (!cellObj.containsKey("merge")) {
                    continue;
                }
                String merge = cellObj.getString("merge");
                String substring = substringBetween(merge, "[", "]");
                String[] split = substring.split(",");
                int rowStart = Integer.parseInt(split[0]);
                int rowEnd = Integer.parseInt(split[1]);
                if (merge != null && !"".equals(merge)) {
                    JSONObject bjson = new JSONObject();
                    //merge
                    int start = Integer.parseInt(rowIndex);
                    int end = rowStart + start;

                    int startColumn = Integer.parseInt(cellIndex);
                    int endColumn = rowEnd + startColumn;
                    CellRangeAddress address = new CellRangeAddress(start, end, startColumn, endColumn);
                    if (!cellObj.containsKey("style")) {
                        continue;
                    }
                    JSONObject styleObj = styles.get(cellObj.getString("style"));
                    if (null != styleObj && styleObj.containsKey("border")) {
                        JSONObject border = styleObj.getJSONObject("border");
                        Set<String> borderText = border.keySet();
                        //右边框
                        JSONArray right = border.getJSONArray("right");
                        //上边框
                        JSONArray top = border.getJSONArray("top");
                        if (null != top && top.size() > 1) {
                            RegionUtil.setBorderTop(BorderStyle.THIN, address, sheet);
                            bjson.put("top", top.get(1).toString());
                        }
                        if (null != right && right.size() > 1) {
                            RegionUtil.setBorderRight(BorderStyle.THIN, address, sheet);
                            bjson.put("right", right.get(1).toString());
                        }
                        JSONArray left = border.getJSONArray("left");
                        if (null != left && left.size() > 1) {
                            RegionUtil.setBorderLeft(BorderStyle.THIN, address, sheet);
                            bjson.put("left", left.get(1).toString());
                        }
                        JSONArray bottom = border.getJSONArray("bottom");
                        if (null != bottom && bottom.size() > 1) {
                            RegionUtil.setBorderBottom(BorderStyle.THIN, address, sheet);
                            bjson.put("bottom", bottom.get(1).toString());
                        }
                    }
                    mergedBorders.put(start + "," + end + "," + startColumn + "," + endColumn, bjson);
                }
            }
        }
    }

    /**
     * 处理单元格边框
     *
     * @param sheet
     * @param wb
     * @param mergedBorders
     */
    private void applyCellBorders(Sheet sheet, SXSSFWorkbook wb, Map<String, JSONObject> mergedBorders) {
        Set<String> borderKeys = mergedBorders.keySet();
        for (String key : borderKeys) {
            JSONObject border = JSONObject.parseObject(String.valueOf(mergedBorders.get(key)));
            String[] ss = key.split(",");
            if (ss.length == 4) {
                int rs = Integer.valueOf(ss[0]);
                int re = Integer.valueOf(ss[1]);
                int cs = Integer.valueOf(ss[2]);
                int ce = Integer.valueOf(ss[3]);
                //单元格样式
                for (int i = rs; i < re + 1; i++) {
                    Row row = sheet.getRow(i);
                    for (int j = cs; j < ce + 1; j++) {
                        try {
                            Cell cell = row.getCell(j);
                            if (null != cell) {
                                XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
                                Object top0 = border.get("top");
                                Object left0 = border.get("left");
                                Object right0 = border.get("right");
                                Object bottom0 = border.get("bottom");
                                if (null != top0) {
                                    cellStyle.setTopBorderColor(parseColor(top0.toString()));
                                }
                                if (null != left0) {
                                    cellStyle.setLeftBorderColor(parseColor(left0.toString()));
                                }
                                if (null != right0) {
                                    cellStyle.setRightBorderColor(parseColor(right0.toString()));
                                }
                                if (null != bottom0) {
                                    cellStyle.setBottomBorderColor(parseColor(bottom0.toString()));
                                }
                                cell.setCellStyle(cellStyle);
                            }
                        } catch (NullPointerException e) {
                            log.debug("单元格为空", e.getMessage());
                        }
                    }
                }
            }
        }
    }


    /**
     * Returns the text between the first open marker and the first close marker, or "" if either
     * is absent. For example, "[2,3]" gives "2,3". If the close marker comes before the open one,
     * substring throws.
     */
    public static String substringBetween(String str, String open, String close) {
        int start = str.indexOf(open);
        int end = str.indexOf(close);
        if (start < 0) {
            return "";
        } else if (end < 0) {
            return "";
        } else {
            return str.substring(start, end).substring(open.length());
        }
    }

    /**
     * 处理图片
     *
     * @param sheet
     * @param workbook
     * @param imgList
     */
    private void addImagesXssf(Sheet sheet, XSSFWorkbook workbook, JSONArray imgList, Map<String, String> mergeEnds, Map<String, Object> virtualCells) {
        //获取画板
        Drawing<?> patriarch = sheet.createDrawingPatriarch();
        ClientAnchor anchor = null;
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int c = 0;
                int r = 0;
                String w = "";
                String h = "";
                String srcPath = "";
                JSONObject obj = imgList.getJSONObject(i);
                c = Integer.valueOf(obj.getString("col"));
                r = Integer.valueOf(obj.getString("row"));
                // width, height and src are cast straight to String, so these layer fields must
                // hold strings.
                w = (String) obj.get("width");
                h = (String) obj.get("height");
                srcPath = (String) obj.get("src");
                String layer_id = obj.getString("layer_id");
                byte[] b = new byte[0];
                Object obj1 = obj.get("colspan");
                Object obj2 = obj.get("rowspan");
                Object obj3 = virtualCells.get(layer_id);
                if (null != obj3) {
                    String[] split = String.valueOf(obj3).split(",");
                    r = Integer.parseInt(split[0]);
                    c = Integer.parseInt(split[1]);
                }
                //这里需要转一次单位从px到数字
                if (h.contains("px") && w.contains("px")) {
                    h = h.substring(0, h.lastIndexOf("px"));
                    w = w.substring(0, w.lastIndexOf("px"));
                }
                // Checked before "http", so even a full URL to this service's image path is read
                // from disk. The part after "/jmreport/img" keeps its leading slash and is
                // URL-decoded, so ".../jmreport/img/a%20b.png" is read as "/a b.png" under the
                // upload path.
                if (srcPath.contains("/jmreport/img/")) {
                    //本系统上传的图片，从上传目录读取
                    b = loadUploadedFile(URLDecoder.decode(srcPath.substring(srcPath.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
                } else if (srcPath.contains("http")) {
                    //只取公网地址的图片，不访问本机及内网地址
                    SsrfFileTypeFilter.checkSsrfHttpUrl(srcPath);
                    URL url;
                    url = new URL(srcPath);
                    //url.openConnection()：<br>
                    //返回一个 URLConnection 对象，它表示到 URL 所引用的远程对象的连接。
                    URLConnection urlConnection;
                    if (srcPath.contains("https")) {
                        b = HttpDownloadUtil.download(srcPath);
                    } else {
                        urlConnection = url.openConnection();
                        HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                        httpUrlConnection.setRequestMethod("GET");
                        httpUrlConnection.setConnectTimeout(50000);
                        //开始读取
                        InputStream in = httpUrlConnection.getInputStream();
                        b = this.readAllBytes(in);
                    }
                } else {
                    //文件路径
                    b = loadUploadedFile(srcPath);
                }
                // An image whose bytes could not be read is skipped, and the rest are still
                // processed.
                if (null == b) {
                    continue;
                }
                int endRow = 0;
                int endColSpan = 0;

                String spanMerge = mergeEnds.get(r + "," + c);
                //读取行
                if (null != obj1 && null != obj2) {
                    endRow = r + Integer.parseInt(obj2.toString());
                    endColSpan = c + Integer.parseInt(obj1.toString());
                } else {
                    //行跨度高度
                    int rowh = 0;
                    //如果是合并单元格，需要设置一下
                    if (oConvertUtils.isNotEmpty(spanMerge)) {
                        // For a merged start cell, rowh is set to the merge's end row number, not
                        // to its span, and is used only when findRowAtHeight finds nothing.
                        rowh = Integer.parseInt(spanMerge.split(",")[0]);
                    } else {
                        // Example without a merge: h "120" gives rowh = round(4.8) = 5, and w
                        // "250" gives round(2.5) = 3 columns, because String.format rounds
                        // half-up. So the image ends three columns right of c.
                        rowh = Integer.parseInt(String.format("%.0f", Float.parseFloat(h) / 25));
                    }


                    // A positive answer from the row-height search overrides rowh; 0 means no row
                    // was found and r + rowh is used.
                    Integer rowIndex = this.findRowAtHeight(sheet, r, Integer.parseInt(h));
                    if (rowIndex > 0) {
                        endRow = rowIndex;
                    } else {
                        endRow = r + rowh;
                    }
                    int cellspan = Integer.parseInt(String.format("%.0f", Float.parseFloat(w) / 100));
                    endColSpan = c + cellspan;
                }

                //水印信息
                Object isBackend = obj.get("isBackend");
                // Background ("isBackend") images are attached as a picture element of every sheet
                // in the XSSF workbook. If that throws, the image is placed as an ordinary
                // anchored picture instead.
                if (null != isBackend && (boolean) isBackend) {
                    //添加水印
                    int num = workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_PNG);
                    XSSFPictureData workbookPictureData = workbook.getAllPictures().get(num);
                    //设置每个sheet页的背景
                    try {
                        for (int k = 0; k < workbook.getNumberOfSheets(); k++) {
                            XSSFSheet xssfSheet = workbook.getSheetAt(k);
                            PackagePartName ppn = workbookPictureData.getPackagePart().getPartName();
                            String relType = XSSFRelation.IMAGES.getRelation();
                            PackageRelationship pr = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                            xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
                        }
                    } catch (Exception e) {
                        //添加水印
                        anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(w), Integer.parseInt(h), c, r, endColSpan, endRow);

                        patriarch.createPicture(anchor, workbook.addPicture(b, Workbook.PICTURE_TYPE_JPEG));
                    }
                } else {
                    //添加图片
                    anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(w), Integer.parseInt(h), c, r, endColSpan, endRow);
                    patriarch.createPicture(anchor, workbook.addPicture(b, Workbook.PICTURE_TYPE_JPEG));
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //导出excel加载上传文件获取文件字节数组
    private byte[] loadUploadedFile(String srcPath) {
        //文件路径
        String uploadPath = jimuReportUploadConfig.getPath().getUpload();
        String path = uploadPath + File.separator + srcPath;
        File file = new File(path);
        try {
            File baseDir = new File(uploadPath + File.separator).getCanonicalFile();
            if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                log.warn("文件路径不在上传目录内：" + srcPath);
                return null;
            }
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 处理背景
     *
     * @param sheet
     * @param workbook
     * @param background
     */
    private void addBackgroundImage(Sheet sheet, XSSFWorkbook workbook, JSONObject background) {
        //获取画板
        Drawing<?> patriarch = sheet.createDrawingPatriarch();
        ClientAnchor anchor = null;
        int c = 0;
        int r = 0;
        String path = "";
        background.get("width");
        background.get("height");
        byte[] b = this.loadImageBytes(background.getString("path"));
        XSSFPictureData workbookPictureData = null;
        int num = 0;
        try {
            num = workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_PNG);
            workbookPictureData = workbook.getAllPictures().get(num);
        } catch (NullPointerException e) {
            log.debug("数据为空", e.getMessage());
        }
        //设置每个sheet页的背景
        if (workbookPictureData != null) {
            // The loop starts at the last index, so it runs exactly once, for the newest sheet
            // only.
            for (int i = workbook.getNumberOfSheets() - 1; i < workbook.getNumberOfSheets(); i++) {
                XSSFSheet xssfSheet = workbook.getSheetAt(i);
                PackagePartName ppn = workbookPictureData.getPackagePart().getPartName();
                String relType = XSSFRelation.IMAGES.getRelation();
                PackageRelationship pr = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
            }
        }
    }

    /**
     * 发现了偏移。需要修正
     *
     * @param sheet
     * @param workbook
     * @param imgList
     */
    private void addPicturesWithOffset(Sheet sheet, SXSSFWorkbook workbook, JSONArray imgList, Map<String, Object> virtualCells, JSONObject cols, JSONObject rows) {
        //获取画板
        Drawing<?> patriarch = sheet.createDrawingPatriarch();
        ClientAnchor anchor = null;
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int c = 0;
                int r = 0;
                String w = "";
                String h = "";
                String srcPath = "";
                JSONObject obj = imgList.getJSONObject(i);
                c = Integer.valueOf(obj.getString("col"));
                r = Integer.valueOf(obj.getString("row"));
                w = String.valueOf(obj.get("width"));
                h = String.valueOf(obj.get("height"));
                srcPath = (String) obj.get("url");
                //排除虚拟格子
                String layer_id = obj.getString("layer_id");
                Object obj3 = virtualCells.get(layer_id);
                if (null != obj3) {
                    String[] split = String.valueOf(obj3).split(",");
                    r = Integer.parseInt(split[0]);
                    c = Integer.parseInt(split[1]);
                }
                byte[] b = new byte[0];
                b = oConvertUtils.decodeBase64(srcPath);
                Object obj1 = obj.get("colspan");
                Object obj2 = obj.get("rowspan");
                //读取行高
                int rowNum = 0;
                float hei = Float.parseFloat(h);
                // Subtracts the heights of up to 99 existing rows from r onward, stopping at the
                // first missing row; rowNum counts how many were subtracted.
                for (int a = r; a < r + 99; a++) {
                    Row row = sheet.getRow(a);
                    if (row == null) {
                        break;
                    }
                    rowNum++;
                    hei = hei - row.getHeightInPoints();
                }
                int endRow = 0;
                int endColSpan = 0;
                if (null != obj1 && null != obj2) {
                    endRow = r + Integer.parseInt(obj2.toString());
                    endColSpan = c + Integer.parseInt(obj1.toString());
                } else {
                    // Without spans the end row is rowNum, a count rather than a row index, plus
                    // the remaining height over 25, rounded. Example: r=2, h=300, rows 2 to 5 at
                    // 20 points each and row 6 missing give rowNum 4 and 220 left, so endRow = 4 +
                    // 9 = 13.
                    endRow = rowNum + Integer.parseInt(String.format("%.0f", hei / 25));
                    endColSpan = c + Integer.parseInt(String.format("%.0f", Float.parseFloat(w) / 100));
                }

                int w1 = 0;
                // Column widths come from the design, with 100 for columns it does not list. Only
                // the excess over the chart width is kept, times 3/4. Example: widths 100, 120 and
                // 100 against w 250 leave 70, which becomes 52.
                for (int cs = c; cs < endColSpan; cs++) {
                    Object obj0 = cols.get(cs);
                    if (oConvertUtils.isNotEmpty(obj0)) {
                        w1 += Integer.valueOf(String.valueOf(((JSONObject) obj0).get("width")));
                    } else {
                        w1 += 100;
                    }
                }
                if (w1 > Integer.parseInt(w)) {
                    w1 = w1 - Integer.parseInt(w);
                } else {
                    w1 = 0;
                }
                w1 = w1 * 3 / 4;

                int h1 = 0;
                // Rows are measured the same way, with 25 for rows or heights not given, and the
                // excess over h is scaled by 3/4.
                for (int rs = r; rs < endRow; rs++) {
                    Object obj0 = rows.get(rs);
                    if (oConvertUtils.isNotEmpty(obj0)) {
                        Object height = ((JSONObject) obj0).get("height");
                        if (oConvertUtils.isNotEmpty(height)) {
                            h1 += Integer.parseInt(height.toString());
                        } else {
                            h1 += 25;
                        }
                    } else {
                        h1 += 25;
                    }
                }
                if (h1 > Integer.parseInt(h)) {
                    h1 = h1 - Integer.parseInt(h);
                } else {
                    h1 = 0;
                }
                h1 = h1 * 3 / 4;


                // The excess values, times 12700 and negated, become the end offsets, pulling the
                // bottom-right corner back inside the end cell by that amount.
                anchor = new XSSFClientAnchor(0, 0, -w1 * 12700, -h1 * 12700, c, r, endColSpan, endRow);
                patriarch.createPicture(anchor, workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_JPEG));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理图表或其它图片生成
     *
     * @param sheet
     * @param workbook
     * @param barcodeList
     */
    private void addPicturesFromBase64(Sheet sheet, Workbook workbook, JSONArray barcodeList, List echartBase, Map<String, Object> virtualCells) {
        //获取画板
        Drawing<?> patriarch = sheet.createDrawingPatriarch();
        ClientAnchor anchor = null;
        for (int i = 0; i < barcodeList.size(); i++) {
            JSONObject obj = barcodeList.getJSONObject(i);
            int c = 0;
            int r = 0;
            String w = "";
            String h = "";
            String layer_id = "";
            String base64 = "";
            c = Integer.valueOf(obj.getString("col"));
            r = Integer.valueOf(obj.getString("row"));
            w = String.valueOf(obj.get("width"));
            h = String.valueOf(obj.get("height"));
            layer_id = (String) obj.get("layer_id");
            Object obj3 = virtualCells.get(layer_id);
            if (null != obj3) {
                String[] split = String.valueOf(obj3).split(",");
                r = Integer.parseInt(split[0]);
                c = Integer.parseInt(split[1]);
            }
            for (int j = 0; j < echartBase.size(); j++) {
                Map echartObj = (Map) echartBase.get(j);
                if (layer_id.equals(echartObj.get("id").toString())) {
                    base64 = (String) echartObj.get("base64");
                }
            }
            byte[] b = new byte[0];
            b = oConvertUtils.decodeBase64(base64.replace("data:image/png;base64,", ""));
            Object obj1 = obj.get("colspan");
            Object obj2 = obj.get("rowspan");
            int endRow = 0;
            int endColSpan = 0;
            int rowh = 0;
            float hei = Float.parseFloat(h);
            if (null != obj1 && null != obj2) {
                endRow = r + Integer.parseInt(obj2.toString());
                endColSpan = c + Integer.parseInt(obj1.toString());
            } else {
                // Without spans the end cell is derived from size alone: rows = round(h/25) and
                // columns = round(w/100), with no merge or row-height lookup.
                rowh = Integer.parseInt(String.format("%.0f", Float.parseFloat(h) / 25));
                endRow = r + rowh;
                endColSpan = c + Integer.parseInt(String.format("%.0f", Float.parseFloat(w) / 100));
            }
            // width and height must be whole numbers, since Integer.parseInt is applied to their
            // text.
            anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(w), Integer.parseInt(h), c, r, endColSpan, endRow);
            patriarch.createPicture(anchor, workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_JPEG));
        }
    }

    /**
     * 读取输入流为字节数组
     */
    private static byte[] readAllBytes(InputStream is) throws Exception {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        while ((rc = is.read(buff, 0, 1024)) != -1) {
            swapStream.write(buff, 0, rc);
        }
        is.close();
        return swapStream.toByteArray();
    }

    /**
     * 寻找到高度的行
     *
     * @param sheet
     * @param rowIndex
     * @param rowspan
     * @return
     */
    public Integer findRowAtHeight(Sheet sheet, Integer rowIndex, float rowspan) {
        Iterator<Row> rowIterator = sheet.iterator();
        int f = 0;
        Double heightTotal = 0d;
        //获取行的高度
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            if (rowIndex <= f) {
                heightTotal += row.getHeightInPoints();
            }
            //超过多少找那一行 有一点误差
            if (heightTotal != 0 && rowspan - heightTotal <= 10 && f > 0) {
                return f;
            }
            if (heightTotal >= rowspan && f > 0) {
                return f;
            }
            f++;
        }
        return 0;
    }

    /**
     * Starting at column colspan0 of the given row, which must exist, this adds the pixel widths
     * of the row's existing cells. It returns the first column whose running total reaches the
     * target or comes within 30 pixels of it, and 0 if none does.
     */
    public Integer findColumnAtWidth(Sheet sheet, Integer rowIndex, Integer colspan0, float colspan) {
        //获取行信息
        float width = 0;
        Row row = sheet.getRow(rowIndex);
        Iterator<Cell> cellIterator = row.iterator();
        while (cellIterator.hasNext()) {
            Cell cell = cellIterator.next();
            if (cell.getColumnIndex() >= colspan0) {
                width += sheet.getColumnWidthInPixels(cell.getColumnIndex());
                if (width >= colspan) {
                    return cell.getColumnIndex();
                } else if (colspan - width < 30) {
                    return cell.getColumnIndex();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the text re-rendered in the date pattern of the cell style's format, or "" when
     * there is no style, no format, or no date pattern for it. Text whose pattern
     * ExcelUtil.getDataFormat recognises is parsed and re-formatted; otherwise
     * DateFormatUtil.formatText is tried. A parse failure is thrown to the caller, which keeps the
     * raw text.
     */
    public String formatCellText(JSONObject obj, Map<String, JSONObject> styles, String text) throws Exception {
        String style0 = obj.getString("style");
        JSONObject styleO = styles.get(style0);
        if (null == styleO || null == style0 || "null".equals(style0)) {
            return "";
        }
        if (styleO.containsKey("format")) {
            Object format = styleO.get("format");
            if (null != format) {
                SimpleDateFormat simpleDateFormat = ExcelUtil.getFormat(format.toString());
                if (null != simpleDateFormat) {
                    //获取日期格式
                    if (oConvertUtils.isNotEmpty(text)) {
                        SimpleDateFormat instance = ExcelUtil.getDataFormat(text);
                        if (null != instance) {
                            Date date = instance.parse(text);
                            try {
                                String format1 = simpleDateFormat.format(date);
                                log.info("日期格式化之后的文本：" + format1);
                                return format1;
                            } catch (Exception e) {
                                log.info("日期格式不正确：" + e.getMessage());
                                return "";
                            }
                        } else {
                            String textF = DateFormatUtil.formatText(text, simpleDateFormat);
                            if (oConvertUtils.isNotEmpty(textF)) {
                                return textF;
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * 多行文本处理
     *
     * @param wb
     * @param sheet
     * @param lineStarts
     * @param mergeEnds
     * @param lineStyles
     * @param lineCells
     */
    private void renderMultiLineCells(Workbook wb, Sheet sheet, Map<String, String> lineStarts, Map<String, String> mergeEnds, Map<String, JSONObject> lineStyles, Map<String, List<String>> lineCells) {
        Set<String> keys = lineCells.keySet();
        for (String key : keys) {
            List<String> strings = lineCells.get(key);
            String rowStr = strings.get(0);
            String colStr = strings.get(1);
            Row row = sheet.getRow(Integer.parseInt(rowStr));
            Cell cell = row.getCell(Integer.parseInt(colStr));
            String content = ExcelUtil.getCellValueByCell(cell);
            if (content.contains("|")) {
                String labels = lineStarts.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                String textEnd = mergeEnds.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                JSONObject lineStyle = lineStyles.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                row = sheet.getRow(Integer.parseInt(rowStr));
                int rowHeight = (int) row.getHeightInPoints();
                int textWidth = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
                if (oConvertUtils.isNotEmpty(labels)) {
                    int widthSum = 0;
                    int heightSum = 0;
                    int endRow = Integer.parseInt(rowStr);
                    int endCol = Integer.parseInt(colStr);
                    if (oConvertUtils.isNotEmpty(textEnd)) {
                        String[] s = textEnd.split(",");
                        //合并行
                        int end0 = Integer.parseInt(s[0]);
                        //合并列
                        int end1 = Integer.parseInt(s[1]);
                        endRow = end0;
                        endCol = end1;
                        //获取行高度
                        int startRow = row.getRowNum();
                        // Rows missing within the merge add no height. Example: a label at 3,1
                        // merged to 4,2 measures rows 3 and 4 and columns 1 and 2.
                        for (int sr = startRow + 1; sr < end0 + 1; sr++) {
                            if (sheet.getRow(sr) != null) {
                                heightSum += (int) sheet.getRow(sr).getHeightInPoints();
                            }
                        }
                        //获取列宽
                        int startCol = cell.getColumnIndex();
                        for (int sc = startCol + 1; sc < end1 + 1; sc++) {
                            widthSum += (int) sheet.getColumnWidthInPixels(sc);
                        }
                    }
                    int colWidth = textWidth + widthSum;
                    int rowse = rowHeight + heightSum;
                    cell.setCellValue("");
                    if (sheet instanceof SXSSFSheet) {
                        //生成图片
                        try {
                            byte[] imageBytes = ExcelUtil.getImage(content, labels, colWidth, rowse, lineStyle);
                            Drawing patriarch = sheet.createDrawingPatriarch();
                            // The picture covers the cell or merged area up to endCol + 1 and
                            // endRow + 1, inset by 12700 on each corner, and moves and resizes
                            // with the cells.
                            XSSFClientAnchor anchor = new XSSFClientAnchor(12700, 12700, -12700, -12700, Integer.parseInt(colStr), Integer.parseInt(rowStr), endCol + 1, endRow + 1);
                            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            patriarch.createPicture(anchor, wb.addPicture(imageBytes, Workbook.PICTURE_TYPE_JPEG));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (sheet instanceof XSSFSheet) {
                        //直接绘制
                        try {
                            paintDiagonalLines(content, wb, sheet, colWidth, rowse, labels, Integer.parseInt(rowStr), Integer.parseInt(colStr), endRow + 1, endCol + 1, lineStyle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * lefttop---左上边  右下边-rightbottom
     *
     * @param text      单元格文本，以|分隔
     * @param wb
     * @param sheet
     * @param textWidth
     * @param rowHeight
     * @param labels
     * @param row
     * @param col
     * @param endRow
     * @param endColumn
     * @param lineStyle
     */
    public static void paintDiagonalLines(String text, Workbook wb, Sheet sheet, int textWidth, int rowHeight, String labels, int row, int col, int endRow, int endColumn, JSONObject lineStyle) {
        String[] split = text.split("\\|");
        int scount = split.length;
        Row row0 = sheet.getRow(row);
        Cell cell = row0.getCell(col);
        CellStyle cellStyle = cell.getCellStyle();
        //字体设置
        cellStyle.setWrapText(true);
        int fontIndex = cellStyle.getFontIndex();
        Font fontAt = wb.getFontAt(fontIndex);
        fontAt.setFontName("Microsoft YaHei");
        fontAt.setFontHeightInPoints((short) 10);
        CreationHelper creationHelper = wb.getCreationHelper();
        String color = "";
        if (null != lineStyle && lineStyle.containsKey("color")) {
            color = lineStyle.getString("color");
        }
        if (labels.equals("lefttop")) {
            cell.setCellValue(buildTopLeftText(split, textWidth, rowHeight));
            //字体大小根据计算得出
            Drawing<?> patriarch = sheet.createDrawingPatriarch();
            ClientAnchor anchor = null;
            // Two parts draw one line across the whole area. Three parts draw two lines: one
            // ending (int)(rowHeight/2.5) times 12700 above the bottom-right corner, the other
            // textWidth/4 times 12700 left of it. Example: rowHeight 40 gives 16 × 12700.
            if (split.length == 2) {
                anchor = patriarch.createAnchor(0, 0, 0, 0, col, row, endColumn, endRow);
                ExcelUtil.paintLine(patriarch, anchor, labels, color);
            } else if (split.length == 3) {
                anchor = patriarch.createAnchor(0, 0, 0, -(int) (rowHeight / 2.5) * 12700, col, row, endColumn, endRow);
                ExcelUtil.paintLine(patriarch, anchor, labels, color);
                anchor = patriarch.createAnchor(0, 0, -textWidth / 4 * 12700, 0, col, row, endColumn, endRow);
                ExcelUtil.paintLine(patriarch, anchor, labels, color);
            }
        } else {
            cell.setCellValue(buildBottomRightText(split, textWidth, rowHeight));
            paintDiagonalLine(sheet, creationHelper, col, row, endColumn, endRow, rowHeight, textWidth, scount - 1, labels, color);
        }
        cellStyle.setFont(fontAt);
        //重新设置
        cell.setCellStyle(cellStyle);
    }

    /**
     * Lays out "a|b" or "a|b|c" with spaces and newlines: the last part at the top right, then
     * height/20 newlines, then the first part at the bottom left, and for three parts the middle
     * part after a gap. Any part count other than two is handled as three. Example:
     * ["Item","Date"], width 200, height 40 gives 46 spaces, "Date", two newlines, "Item".
     */
    public static String buildTopLeftText(String[] split, int width, int height) {
        int len = split.length;
        if (len < 1 && len > 3) {
            return "";
        }
        int wwidth = width / 4;
        //右上空格数
        int rightTopX = 0;
        // The right-side padding starts at a quarter of the width, less the label length, with
        // extra cuts for narrow cells or long labels. A negative result just adds no spaces.
        if (len == 2) {
            rightTopX = wwidth - split[1].length();
            if (width < 150) {
                rightTopX = rightTopX - split[1].length() * 3;
            }
        } else {
            if (width < 186) {
                wwidth -= split[2].length();
            }
            if (width < 160) {
                if (split[2].length() == 2) {
                    wwidth -= split[2].length() * 2;
                } else if (split[2].length() > 2) {
                    wwidth -= split[2].length();
                }
            }
            rightTopX = wwidth - split[2].length();
            if (split[2].length() > 3) {
                rightTopX = rightTopX - split[2].length();
            }
        }
        String rightTopXStr = "";
        for (int jx = 0; jx < rightTopX; jx++) {
            rightTopXStr += " ";
        }
        //右上换行符
        int h = height / 20;
        //构造空格
        String res = "";
        if (len == 2) {
            res = rightTopXStr + split[1];
        } else {
            res = rightTopXStr + split[2];
        }
        for (int ix = 0; ix < h; ix++) {
            res += "\n";
        }
        if (len == 2) {
            res += split[0];
        }
        if (len == 3) {
            res += split[0];
            //两个斜线间的空格数
            wwidth = width / 4;
            if (width < 270) {
                wwidth = wwidth - split[0].length() * 2 - split[1].length() * 2;
            }
            if (width < 160) {
                wwidth = wwidth - split[0].length() - split[1].length();
            }
            wwidth = wwidth - split[0].length() - split[1].length();
            if (split[0].length() > 3) {
                //再去掉一个空格数
                wwidth = wwidth - split[0].length();
            }
            if (split[1].length() > 3) {
                //再去掉一个空格数
                if (width > 270) {
                    wwidth = wwidth - split[1].length() * 2;
                } else {
                    wwidth = wwidth - split[1].length();
                }
            }
            String betweenXStr = "";
            for (int jx = 0; jx < wwidth; jx++) {
                betweenXStr += " ";
            }
            res += betweenXStr + split[1];
        }
        return res;
    }


    /**
     * 构造左下-右上字符串
     *
     * @param split  切割后的文本数组
     * @param width
     * @param height
     * @return
     */
    public static String buildBottomRightText(String[] split, int width, int height) {
        int len = split.length;
        if (len < 1 && len > 3) {
            return "";
        }
        //右上空格数
        int rightTopX = 0;
        //右上总空格数
        int wwidth = width / 4;
        //2个及以下的情况
        if (len == 2) {
            rightTopX = wwidth - split[1].length();
            if (width < 240) {
                if (split[1].length() > 3) {
                    rightTopX = rightTopX - split[1].length();
                }
                rightTopX = rightTopX - split[1].length();
            }
        } else {
            if (width < 240) {
                if (split[2].length() > 3) {
                    wwidth -= split[2].length();
                }
                wwidth -= split[2].length();
            }
            rightTopX = wwidth - split[2].length();
        }
        String res = "";
        //换行符
        int h = height / 20;
        res += split[0];
        //左下-右上  部件 左上角文本换行
        if (len == 2) {
            for (int ix = 0; ix < h; ix++) {
                res += "\n";
            }
            for (int ix = 0; ix < rightTopX; ix++) {
                res += " ";
            }
            res = res + split[1];
        }
        //添加部件中间那块
        if (len == 3) {
            //两个斜线间的空格数
            int widthXx = width / 4;
            // rightTopX is recomputed here for the middle gap and then reused as the padding
            // before the third part. betweenXStr starts with one space, so at least one space
            // separates the parts even when the count is negative.
            rightTopX = widthXx - split[0].length() * 2 - split[1].length() * 2;
            if (width < 150) {
                rightTopX = rightTopX - split[0].length() * 2 - split[1].length() * 2;
            }
            if (split[1].length() > 2) {
                if (width < 260) {
                    rightTopX = rightTopX - split[1].length();
                }
                rightTopX = rightTopX - split[1].length();
            }

            if (split[0].length() > 3) {
                rightTopX = rightTopX - split[0].length();
            }
            String betweenXStr = " ";
            for (int jx = 0; jx < rightTopX; jx++) {
                betweenXStr += " ";
            }
            res += betweenXStr + split[1];
            for (int ix = 0; ix < h; ix++) {
                res += "\n";
            }
            for (int ix = 0; ix < rightTopX; ix++) {
                res += " ";
            }
            res = res + split[2];
        }
        return res;
    }

    /**
     * 绘制斜线
     *
     * @param sheet
     * @param helper
     * @param startColumn0
     * @param startRow0
     * @param endColumn0
     * @param endRow0
     * @param height
     * @param width
     * @param scount
     */
    public static void paintDiagonalLine(Sheet sheet, CreationHelper helper, int startColumn0, int startRow0, int endColumn0, int endRow0, int height, int width, int scount, String labels, String color) {
        if (scount == 1) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(startColumn0);
            anchor.setRow1(startRow0);
            anchor.setCol2(endColumn0);
            anchor.setRow2(endRow0);
            ExcelUtil.paintLine(drawing, anchor, labels, color);
        } else if (scount == 2) {
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(startColumn0);
            anchor.setRow1(startRow0);
            anchor.setCol2(endColumn0);
            anchor.setRow2(endRow0);
            anchor.setDx2(-width / 4 * 12700);
            ExcelUtil.paintLine(drawing, anchor, labels, color);


            ClientAnchor anchor0 = helper.createClientAnchor();
            Drawing<?> drawing0 = sheet.createDrawingPatriarch();
            anchor0.setCol1(startColumn0);
            anchor0.setRow1(startRow0);
            anchor0.setCol2(endColumn0);
            anchor0.setRow2(endRow0);
            anchor0.setDy1((int) (height / 2.5) * 12700);
            ExcelUtil.paintLine(drawing0, anchor0, labels, color);
        }
    }

    /**
     * Draws each queued barcode, QR or image cell over its cell, or over its merged region when
     * the start cell is a merge start. Images are loaded from the cell text as a path or URL, and
     * codes are generated at the measured size. The size is measured at the cell's own position
     * before any move to its layer's virtual cell, and measuring also clears the cell's text.
     */
    private void addBarcodeImages(Sheet sheet, SXSSFWorkbook workbook, List<Map<String, Object>> codeCells, Map<String, String> mergeEnds, Map<String, Object> virtualCells) {
        //获取画板
        Drawing patriarch = sheet.createDrawingPatriarch();

        for (int i = 0; i < codeCells.size(); i++) {
            Map codeCell = codeCells.get(i);
            int c = 0;
            int r = 0;
            c = Integer.valueOf(codeCell.get("cell").toString());
            r = Integer.valueOf(codeCell.get("row").toString());
            String text = codeCell.get("text").toString();
            String displayMark = codeCell.get("display").toString();
            Map<String, Integer> stringIntegerMap = measureCell(sheet, mergeEnds, r, c);
            Integer w = stringIntegerMap.get("width");
            Integer h = stringIntegerMap.get("height");
            String layer_id = "";
            byte[] b = null;
            layer_id = (String) codeCell.get("layer_id");
            Object obj3 = virtualCells.get(layer_id);
            if (null != obj3) {
                String[] split = String.valueOf(obj3).split(",");
                r = Integer.parseInt(split[0]);
                c = Integer.parseInt(split[1]);
            }
            if (oConvertUtils.isNotEmpty(text)) {
                if ("img".equals(displayMark)) {
                    b = this.loadImageBytes(text);
                } else {
                    // Width and height are the measured pixel width and point height of the area,
                    // which GoogleBarCodeUtils gets as the code's size and which are also passed
                    // as the anchor's end offsets.
                    b = GoogleBarCodeUtils.createCodeToFile(text, displayMark, w, h);
                }
                if (null != b) {
                    String spanMerge = mergeEnds.get(r + "," + c);
                    if (oConvertUtils.isNotEmpty(spanMerge)) {
                        String[] split = spanMerge.split(",");
                        //2行范围
                        int rs = Integer.parseInt(split[0]);
                        //2列范围
                        int cs = Integer.parseInt(split[1]);
                        patriarch.createPicture(new XSSFClientAnchor(0, 0, w, h, c, r, cs + 1, rs + 1), workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_JPEG));
                    } else {
                        patriarch.createPicture(new XSSFClientAnchor(0, 0, w, h, c, r, c + 1, r + 1), workbook.addPicture(b, SXSSFWorkbook.PICTURE_TYPE_JPEG));
                    }
                }
            }
        }
    }

    //获取字节数组
    public byte[] loadImageBytes(String path) {
        //存在url和文件名的情况
        HttpURLConnection httpUrlConnection = null;
        URLConnection urlConnection;
        byte[] b = null;
        try {
            if (path.contains("/jmreport/img/")) {
                //本系统上传的图片，从上传目录读取
                return this.loadUploadedFile(URLDecoder.decode(path.substring(path.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
            }
            if (path.contains("http")) {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                URL url = new URL(path);
                if (path.contains("https")) {
                    b = HttpDownloadUtil.download(path);
                } else {
                    urlConnection = url.openConnection();
                    httpUrlConnection = (HttpURLConnection) urlConnection;
                    httpUrlConnection.setRequestMethod("GET");
                    httpUrlConnection.setConnectTimeout(50000);
                    //开始读取
                    InputStream in = httpUrlConnection.getInputStream();
                    b = this.readAllBytes(in);
                    return b;
                }
            }else{
                b = this.loadUploadedFile(path);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Returns "width" as the column's pixel width plus the widths of the columns merged to its
     * right, and "height" as the row's height in points plus that of the merged rows below;
     * missing rows add nothing. The row and cell must exist. The cell's text is set to "" as a
     * side effect. Example: a merge from 2,1 to 3,3 adds columns 1 to 3 and rows 2 and 3.
     */
    public Map<String, Integer> measureCell(Sheet sheet, Map<String, String> mergeEnds, Integer startRow0, Integer startColumn0) {
        //根据指定的行列 获取宽高
        Map<String, Integer> map = new HashMap<>();
        String spanMerge = mergeEnds.get(startRow0 + "," + startColumn0);
        Row row = sheet.getRow(startRow0);
        Cell cell = row.getCell(startColumn0);
        //合并的格子获取宽高
        String text = "";
        cell.setCellValue(text);
        int textWidth = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
        int rowHeight = (int) row.getHeightInPoints();
        int widthSum = 0;
        int heightSum = 0;
        int endRow = startRow0;
        int endCol = startColumn0;
        if (oConvertUtils.isNotEmpty(spanMerge)) {
            String[] s = spanMerge.split(",");
            //合并行
            int end0 = Integer.parseInt(s[0]);
            //合并列
            int end1 = Integer.parseInt(s[1]);
            endRow = end0;
            endCol = end1;
            //获取行高度
            int startRow = row.getRowNum();
            for (int sr = startRow + 1; sr < end0 + 1; sr++) {
                if (sheet.getRow(sr) != null) {
                    heightSum += (int) sheet.getRow(sr).getHeightInPoints();
                }
            }
            //获取列宽
            int startCol = cell.getColumnIndex();
            for (int sc = startCol + 1; sc < end1 + 1; sc++) {
                widthSum += (int) sheet.getColumnWidthInPixels(sc);
            }
        }
        int colWidth = textWidth + widthSum;
        int rowse = rowHeight + heightSum;
        map.put("width", colWidth);
        map.put("height", rowse);
        return map;
    }

    /**
     * string转XSSFColor
     *
     * @param str
     * @return
     */
    public XSSFColor parseColor(String str) {
        XSSFColor xc = new XSSFColor();
        if (str.contains("rgb")) {
            str = str.replace("rgb", "").replace("(", "").replace(")", "");
            String[] sp = str.split(",");
            if (sp.length == 3) {
                byte[] colorCode = new byte[]{(byte) Integer.parseInt(sp[0]), (byte) Integer.parseInt(sp[1]), (byte) Integer.parseInt(sp[2])};
                xc.setRGB(colorCode);
            }
        } else if (str.contains("#") && str.length() > 6) {
            int a = Integer.parseInt(str.substring(1, 3), 16);
            int b = Integer.parseInt(str.substring(3, 5), 16);
            int c = Integer.parseInt(str.substring(5, 7), 16);
            byte[] colorCode = new byte[]{(byte) a, (byte) b, (byte) c};
            xc.setRGB(colorCode);
        }
        return xc;
    }
}
