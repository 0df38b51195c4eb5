/*
 * Builds an .xlsx export of one report. The report design service supplies the rendered report
 * JSON: rows, cols, styles, pictures, charts, barcodes and print settings. exportExcel scans the
 * report's cell texts for data source references. It then writes either one sheet with every row,
 * or a loop of paged sheets, one per data page. Each sheet goes through renderSheet, which builds
 * cell styles, writes rows via writeSxssfRows or writeXssfRows and writeCell, then layers merged
 * borders, split-line text, pictures, charts, codes, background, watermark and freeze panes on
 * top. Two per-thread style caches are shared by these steps, and styles must be built before rows
 * are written because cells look them up by key.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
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
import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.BarcodeImageUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.DbModel;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.ReportCellFiller;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriUtils;

/**
 * 积木报表导出excel服务实现类
 * <p>1：使用缓存，避免一份个style创建多次的问题</p>
 * <p>2：sxssf workbook 创建使用模版化的输出模式，通过参数控制（数据量大的情况下）</p>
 */
@Service("jmReportExportExcelImpl")
public class ExcelExportServiceImpl implements IJmReportExportExcel {

    private static final Logger logger = LoggerFactory.getLogger(ExcelExportServiceImpl.class);

    /**
     * Supplies the rendered report through show and the stored design through getById.
     */
    @Autowired
    private JimuReportServiceImpl jmReportDesignService;

    /**
     * Holds the page size used for paged export and the pattern that picks which workbook the
     * sheets are created in.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Provides the upload directory that local image paths are resolved against and confined to.
     */
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    /**
     * Lists the data sources configured for a report and loads one by report and code.
     */
    @Autowired
    private JimuReportDbDao jimuReportDbDao;

    /**
     * fillInRender turns the rendered report plus the query parameters into the JSON that is
     * actually exported.
     */
    @Autowired
    private IJimuFormService jimuFormService;

    /**
     * Passed through to ReportCellFiller for cells marked fillForm.
     */
    @Autowired
    private IJimuFormApiService apiUrlService;

    /**
     * Renders chart images on the server for charts whose url is still empty.
     */
    @Autowired
    private IJimuEchartsRender jimuEchartsRender;

    /**
     * workbook 缓存
     */
    private ThreadLocal<Map<String, CellStyle>> styleCache = ThreadLocal.withInitial(()-> new HashMap<>(64));

    /**
     * 小数位数缓存
     */
    private ThreadLocal<Map<String, CellStyle>> decimalStyleCache = ThreadLocal.withInitial(()-> new HashMap<>(64));


    /**
     * 导出报表数据的方法
     *
     * @param excelConfigId 报表ID
     * @param queryParam    查询参数
     * @param echartBase    图表数据
     * @param bigDataMode   大数据量模式切换
     * @param sheetId       sheet的ID
     */
    @Override
    public Map<String, Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase, Boolean bigDataMode,String sheetId) {
        // Clears styles left on this thread by an earlier export, since POI rejects a CellStyle
        // that belongs to another workbook.
        clearThreadCaches();
        // A null flag is treated as the normal (non big data) mode.
        if (null == bigDataMode) {
            bigDataMode = false;
        }
        // The plain workbook is wrapped by the streaming one below; in the "primary" pattern
        // sheets and pictures are created directly on it.
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        // A window of -1 keeps every row in memory; in big data mode only the last 1000 rows stay
        // in memory and older ones are flushed to a temporary file.
        int rowAccessWindowSize = -1;
        if (bigDataMode) {
            rowAccessWindowSize = 1000;
        }
        // The two flags ask SXSSF to compress its temporary files and not to use a shared strings
        // table.
        SXSSFWorkbook workbook = new SXSSFWorkbook(xssfWorkbook, rowAccessWindowSize, Boolean.TRUE, Boolean.FALSE);
        //3:获取数据源对应的code,判断是否分页
        String name = "";
        // The returned map carries dbList, moredbSource, pageCode, upCodeList and downCodeList as
        // filled by buildDbModels.
        Map dbModelMap = buildDbModelMap(excelConfigId);
        Object dbList = dbModelMap.get("dbList");
        Object moredbSource = dbModelMap.get("moredbSource");
        int i = 1;
        String pageCode;
        List upCodeList;
        List downCodeList;
        Map<String, CellStyle> style = new HashMap<>(5);
        // In normal mode a bordered, centered default style is cached under "generalStyle"; big
        // data mode creates no styles at all, so cells keep the workbook default.
        if (!bigDataMode) {
            XSSFCellStyle generalStyle = createDefaultCellStyle(workbook);
            styleCache.get().put("generalStyle", generalStyle);
        }
        // Running row total handed to renderSheet; each sheet adds its own row count to it.
        int rowSum = 0;
        // Taken when at least one data source referenced in the cells matched a configured source.
        if (OkConvertUtils.isNotEmpty(dbList)) {
            // True when any referenced source is marked as paged, which selects the page loop
            // below.
            boolean source = (Boolean) moredbSource;
            pageCode = (String) dbModelMap.get("pageCode");
            upCodeList = (List) dbModelMap.get("upCodeList");
            downCodeList = (List) dbModelMap.get("downCodeList");
            List dbModelList = (List) dbList;
            int codeNum = dbModelList.size();
            // No paged source: the whole report goes into a single sheet named sheet1.
            if (!source) {
                //如果全部都是没分页的数据源
                Map map = exportReportSheet(excelConfigId,queryParam,null,name,echartBase,xssfWorkbook,workbook,i,style,
                        rowSum,bigDataMode,sheetId);
                name = String.valueOf(map.get("name"));
            } else {
                // Paged export: one sheet per page of the paged source, built by
                // exportPagedSheets.
                logger.debug("分页数据源的code：" + pageCode);
                Map map = exportPagedSheets(queryParam, excelConfigId, name, echartBase,xssfWorkbook,workbook, style, pageCode, upCodeList, downCodeList, codeNum, rowSum, bigDataMode, sheetId);
                name = String.valueOf(map.get("name"));
            }
        } else {
            //如果编码不存在全部导出
            logger.debug("编码不存在，全部导出");
            Map map = exportReportSheet(excelConfigId,queryParam,null,name,echartBase,xssfWorkbook,workbook,i,style,rowSum,bigDataMode,sheetId);
            name = String.valueOf(map.get("name"));
            i = Integer.valueOf(String.valueOf(map.get("sheetKey")));
        }
        //9:返回数据
        Map map = new HashMap<>(5);
        // The report name (possibly suffixed with the sheet name) becomes the file name, e.g.
        // "Sales" gives "Sales.xlsx".
        map.put("name", name + ".xlsx");
        map.put("workbook", workbook);
        // Cleared again so a pooled thread does not keep styles bound to this workbook; the caller
        // still has to write and close the returned workbook.
        clearThreadCaches();
        return map;
    }

    /**
     * 清空缓存
     * */
    private void clearThreadCaches() {
        decimalStyleCache.get().clear();
        styleCache.get().clear();
        decimalStyleCache.remove();
        styleCache.remove();
    }

    /**
     * Renders the whole report into one sheet. It forces printAll so show returns every row,
     * applies form filtering, names the output from the report, counts rows and calls renderSheet.
     * It returns the next sheet number and the name; the rowSum and i it changes are local copies.
     */
    private Map<String, Object> exportReportSheet(String excelConfigId, JSONObject queryParam, String dbCode, String name,
                                          List echartBase,XSSFWorkbook xssfWorkbook,SXSSFWorkbook workbook,int i,Map<String, CellStyle> style,int rowSum,
                                          boolean bigDataMode,String sheetId) {
        //6:如果全部都是没分页的数据源
        queryParam.put("printAll", true);
        // Passing a null code list asks show for the report with all of its sources; queryParam
        // has just been changed in place, so the caller's object also carries printAll.
        Result show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(),null,sheetId);
        //导出过滤
        JSONObject jsonObject = jimuFormService.fillInRender((JimuReport) show.getResult(), queryParam);
        JimuReport jimuReport = (JimuReport) show.getResult();
        // The filtered JSON replaces the report's own JSON, so every later step reads the filtered
        // content.
        jimuReport.setJsonStrJson(jsonObject);
        name = jimuReport.getName();
        // A non-default current sheet adds its name, e.g. report "Sales" with sheet "Q1" becomes
        // "Sales_Q1".
        if (OkConvertUtils.isNotEmpty(jimuReport.getCurrentSheetId())
                && !"default".equals(jimuReport.getCurrentSheetId())) {
            name = name + "_" + jimuReport.getCurrentSheetName();
        }
        //7:调用渲染方法，渲染数据
        JSONObject excelObject = jimuReport.getJsonStrJson();
        //计算xlsx行数
        int num = countRows(excelObject);
        // countRows also strips the "-1" and "len" keys from the rows object before renderSheet
        // sees it.
        rowSum = rowSum + num;
        renderSheet(excelObject, echartBase,workbook,xssfWorkbook,i, style,rowSum,bigDataMode,queryParam);
        i++;
        //10:整合导出数据
        Map map = new HashMap<>(5);
        map.put("sheetKey", i);
        map.put("name", name);
        return map;
    }

    /**
     * 获取分页数据
     * */
    private Map<String,Object> exportPagedSheets(JSONObject queryParam, String excelConfigId, String name, List echartBase, XSSFWorkbook xssfWorkbook, SXSSFWorkbook workbook, Map<String, CellStyle> style, String dbCode, List<String> upCodeList, List<String> downCodeList, Integer codeNum, int rowSum,
                                                boolean bigDataMode,String sheetId) {
        // The loop runs until a page reports zero pages or the page number reaches the page count.
        boolean pageSizeLoop = true;
        // j is the 1-based page number sent as pageNo.
        int j = 1;
        // i counts rendered pages; the sheet for page i is named sheet(i+1).
        int i = 0;//页数
        // Selects which code list is sent to fetchPageData: downCodeList until it is set,
        // upCodeList afterwards.
        boolean lastPage = false;
        Map map = new HashMap<>(5);
        Map<String, Object> objectMap = new HashMap<>(5);
        // An unset or zero page size falls back to 10000 rows per page inside the loop.
        Integer pageSizeNumber = jmBaseConfig.getPageSizeNumber();
        if (null == queryParam || queryParam.size() == 0) {
            queryParam = new JSONObject();
        }
        while (pageSizeLoop) {
            //如果是分页
            if (OkConvertUtils.isEmpty(pageSizeNumber)) {
                //未配置每页条数时，默认每页1万条数据
                pageSizeNumber = 10000;
            }
            // The String comparison catches a configured value of 0, which would otherwise divide
            // by zero in countPages.
            if (OkConvertUtils.isNotEmpty(pageSizeNumber) && "0".equals(String.valueOf(pageSizeNumber))) {
                //每页条数为0时，默认每页1万条数据
                pageSizeNumber = 10000;
            }
            logger.debug("每页页数：", pageSizeNumber);
            // Page number and size go into the same queryParam that show receives, so each
            // iteration asks for the next page.
            queryParam.put("pageNo", j);
            queryParam.put("pageSize", pageSizeNumber);
            objectMap = new HashMap<>(5);
            // Once lastPage is set (from the page before the last), pages are fetched with the
            // sources that came before the paged source.
            if (lastPage) {
                logger.debug("数据源code长度:", upCodeList.size());
                objectMap = fetchPageData(excelConfigId, queryParam, upCodeList, dbCode, pageSizeNumber, sheetId);
            } else {
                logger.debug("数据源code长度:", downCodeList.size());
                objectMap = fetchPageData(excelConfigId, queryParam, downCodeList, dbCode, pageSizeNumber, sheetId);
            }
            // Page count of the paged source for this request, e.g. 25000 rows at 10000 per page
            // gives 3.
            long pageCount = (long) objectMap.get("pageCount");
            logger.debug("总数量：", pageCount);
            //1:如果为0则停止循环
            if (pageCount == 0) {
                // An empty paged source still renders one sheet, then stops.
                pageSizeLoop = false;
            }
            //2:如果到了最后一页则停止
            if (pageCount == j) {
                // The current page is still rendered below; the loop only ends after it.
                pageSizeLoop = false;
            }
            //3:下一页为最后一页时，切换为分页数据源之前的数据源
            if (j == pageCount - 1 && downCodeList.size() > 0) {
                // With 3 pages this is set on page 2, so page 3 is fetched with upCodeList; it
                // stays false when no source follows the paged one.
                lastPage = true;
            }
            //4:最后一页或者第一次进来时页数为0，查询全部数据源
            boolean flag = pageCount == j || pageCount == (long) 0;
            // Only on the very first iteration, i.e. when everything fits on one page or nothing
            // is found, and only when several sources are referenced: the page is fetched again
            // with no code list so that single sheet carries every source.
            if (flag && i == 0 && codeNum > 1) {
                logger.debug("进入最后一页,或者第一次进入的时候页数为0", i);
                objectMap = fetchPageData(excelConfigId, queryParam, null, dbCode, pageSizeNumber, sheetId);
            }
            // The JSON of the page just fetched, with "-1" and "len" rows already removed by
            // fetchPageData.
            JSONObject excelObject = (JSONObject) objectMap.get("excelObject");
            name = (String) objectMap.get("name");
            //6:渲染当前页数据
            int num = countRows(excelObject);
            rowSum = rowSum + num;
            // Pages become sheet1, sheet2 and so on, because renderSheet finds its sheet at index
            // sheetKey - 1.
            renderSheet(excelObject, echartBase,workbook,xssfWorkbook,i + 1, style,rowSum,bigDataMode, queryParam);
            // Releases the page JSON before the next page is fetched, keeping only one page in
            // memory.
            excelObject.clear();
            System.gc();
            i++;
            j++;
        }
        map.put("name", name);
        return map;
    }


    /**
     * 分页获取，带condition的分页数据
     */
    public Map<String, Object> fetchPageData(String excelConfigId, JSONObject queryParam, List<String> codeList
            , String bandedDbCode, int pageSizeNumber,String sheetId) {
        // Fetches one page of the report for the given code list and returns its page count, the
        // filtered JSON and the output name.
        Map map = new HashMap<>(5);
        logger.debug("数据源集合数据::" + codeList);
        // codeList is passed through to show unchanged; null is used by exportPagedSheets for the
        // all-sources request.
        Result show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(),codeList,sheetId);
        //导出过滤
        JSONObject filledInObject = jimuFormService.fillInRender((JimuReport) show.getResult(), queryParam);
        JimuReport jimuReport = (JimuReport) show.getResult();
        // The filtered JSON replaces the report JSON, and the page count is read afterwards.
        jimuReport.setJsonStrJson(filledInObject);
        // countPages also empties the row list of the paged source, so it runs after fillInRender
        // has received the report with its data.
        long pageCount = countPages(jimuReport, bandedDbCode, pageSizeNumber);
        JSONObject jsonObject = jimuReport.getJsonStrJson();
        JSONObject rowJson = jsonObject.getJSONObject("rows");
        // Drops the "-1" and "len" entries so only numeric row keys are left for rendering.
        if (rowJson.containsKey("-1")) {
            rowJson.remove("-1");
        }
        if (rowJson.containsKey("len")) {
            rowJson.remove("len");
        }
        String name = jimuReport.getName();
        if (OkConvertUtils.isNotEmpty(jimuReport.getCurrentSheetId())
                && !"default".equals(jimuReport.getCurrentSheetId())) {
            name = name + "_" + jimuReport.getCurrentSheetName();
        }
        JSONObject excelObject = jimuReport.getJsonStrJson();
        map.put("pageCount", pageCount);
        map.put("excelObject", excelObject);
        map.put("name", name);
        return map;
    }

    /**
     * 计算分页数据页数
     */
    private long countPages(JimuReport jimuReport, String bandedDbCode, int pageSizeNumber) {
        // Data is looked up under the paged source's code; a missing entry gives 0 pages.
        Map dataList = jimuReport.getDataList();
        Object data = dataList.get(bandedDbCode);
        long pageCount = 0;
        // Page count is the ceiling of count divided by page size, e.g. 25000 rows at 10000 gives
        // 2 remainder 5000, so 3 pages; exactly 20000 gives 2.
        if (OkConvertUtils.isNotEmpty(data)) {
            ReportDbInfo reportDbInfo = (ReportDbInfo) data;
            // The loaded rows are dropped here; only the total count is needed for paging.
            reportDbInfo.getList().clear();
            long count = reportDbInfo.getCount();
            // A source with zero rows keeps pageCount at 0.
            if (count != 0) {
                if (count % pageSizeNumber == 0) {
                    pageCount = count / pageSizeNumber;
                } else {
                    pageCount = count / pageSizeNumber + 1;
                }
            }
        }
        return pageCount;
    }

    /**
     * 构建数据源model的map集合
     */
    private Map<String, Object> buildDbModelMap(String excelConfigId) {
        // The stored design, not the rendered report, is scanned for data source references.
        JimuReport report = jmReportDesignService.getById(excelConfigId);
        //2:获取数据源信息
        List reportDbList = jimuReportDbDao.selectList(excelConfigId);
        // Codes of every configured data source of the report; only texts that name one of these
        // are kept.
        List<String> dbcodeList = new ArrayList<>();
        Iterator dbit = reportDbList.iterator();
        while (dbit.hasNext()) {
            JmReportDb reportDb = (JmReportDb) dbit.next();
            dbcodeList.add(reportDb.getDbCode());
        }
        List list = new ArrayList<>();
        JSONObject jsonObject = report.getJsonStrJson();
        JSONObject rowJson = jsonObject.getJSONObject("rows");
        // Numeric sorting makes codes be collected top to bottom and left to right, which fixes
        // their order for buildDbModels and its up/down split.
        rowJson = sortRowsByIndex(rowJson);
        Iterator rows = rowJson.keySet().iterator();
        Iterator cells;
        while (rows.hasNext()) {
            JSONObject cellJson;
            JSONObject cellTextJson;
            String row = (String) rows.next();
            // Skips bookkeeping keys that are not row numbers.
            if (!"cells".equals(row) && !"isDrag".equals(row) && !"len".equals(row) && !"-1".equals(row)) {
                int rowint = Integer.parseInt(row);
                // Negative row keys hold no data rows and are skipped.
                if (rowint < 0) {
                    continue;
                }
                cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
                // Cells are sorted numerically as well, so column 10 is visited after column 2.
                cellJson = sortRowsByIndex(cellJson);
                cells = cellJson.keySet().iterator();
                while (cells.hasNext()) {
                    String cell = (String) cells.next();
                    // Cell key "-1" is not a real column and is skipped.
                    if ("-1".equals(cell)) {
                        continue;
                    }
                    cellTextJson = cellJson.getJSONObject(cell);
                    //获取text中包含数据源信息的
                    Object text = cellTextJson.get("text");
                    // Only texts with a "#{" or "${" expression carry a data source reference.
                    boolean flag = OkConvertUtils.isNotEmpty(text) && (text.toString().contains("#{") || text.toString().contains("${"));
                    if (flag) {
                        // The code is the text before the first dot once the expression markers
                        // are removed, e.g. "${sales.amount}" becomes "sales.amount}" and then
                        // "sales".
                        String dbcode = text.toString();
                        dbcode = dbcode.replace("${", "");
                        dbcode = dbcode.replace("#{", "");
                        if (dbcode.contains(".")) {
                            dbcode = dbcode.substring(0, dbcode.indexOf("."));
                        }
                        // Each code is kept once, in first-seen order, and only if it is
                        // configured for this report.
                        if (!list.contains(dbcode)) {
                            if (dbcodeList.contains(dbcode)) {
                                list.add(dbcode);
                            }
                        }
                    }
                }
            }
        }
        Map map = new HashMap<>(5);
        // Fills the map with the paging information used by exportExcel.
        buildDbModels(list, excelConfigId, map);
        return map;
    }

    /**
     * Classifies the referenced codes in the order found. Non-paged codes before the first paged
     * one go to upCodeList, and non-paged codes after it go to downCodeList. pageCode ends as the
     * last paged code seen. For codes [a, p, b] with only p paged this gives up=[a], down=[b],
     * pageCode "p" and moredbSource true.
     */
    public void buildDbModels(List<String> list, String excelConfigId, Map<String, Object> map) {
        //4.循环发现没有分页的数据源
        List dbList = new ArrayList<>();
        // Position of each model in dbList.
        int i = 0;
        boolean moredbSource = false;
        String pageCode = "";
        List<String> upCodeList = new ArrayList<>();
        List<String> downCodeList = new ArrayList<>();
        for (String dbCode : list) {
            //根据ID,和数据源ID获取数据
            JmReportDb reportDb = jimuReportDbDao.getReportDb(excelConfigId, dbCode);
            // A code with no stored record for this report is removed from the list and skipped.
            if (null == reportDb) {
                list.remove(dbCode);
                continue;
            }
            DbModel dbModel = new DbModel();
            dbModel.setCode(dbCode);
            dbModel.setOrder(i);
            // An isPage value of "1" marks a paged source.
            if ("1".equals(reportDb.getIsPage())) {
                moredbSource = true;
                pageCode = dbCode;
                dbModel.setPage(true);
            } else {
                dbModel.setPage(false);
            }
            // The split depends on moredbSource at the time the code is seen, so the list position
            // decides up or down.
            if (moredbSource && !"1".equals(reportDb.getIsPage())) {
                downCodeList.add(dbCode);
            } else if (!moredbSource && !"1".equals(reportDb.getIsPage())) {
                upCodeList.add(dbCode);
            }
            dbList.add(dbModel);
            dbModel = null;
            i++;
        }
        // The five keys are always put, even when the list is empty, with dbList then an empty
        // list.
        map.put("moredbSource", moredbSource);
        map.put("downCodeList", downCodeList);
        map.put("upCodeList", upCodeList);
        map.put("pageCode", pageCode);
        map.put("dbList", dbList);
    }

    /**
     * 创建默认的导出样式
     *
     * @param workbook workbook对象
     * @return 默认样式实例
     */
    private XSSFCellStyle createDefaultCellStyle(SXSSFWorkbook workbook) {
        // Default style for the normal mode: a fixed font name, centered both ways, thin borders
        // on all sides and wrapped text.
        XSSFCellStyle cellStyles = (XSSFCellStyle) workbook.createCellStyle();
        XSSFFont font = (XSSFFont) workbook.createFont();
        font.setFontName("宋体");
        //添加默认的字体样式
        cellStyles.setFont(font);
        //设置居中
        cellStyles.setAlignment(HorizontalAlignment.CENTER);
        cellStyles.setVerticalAlignment(VerticalAlignment.CENTER);
        cellStyles.setBorderTop(BorderStyle.THIN);
        cellStyles.setBorderLeft(BorderStyle.THIN);
        cellStyles.setBorderBottom(BorderStyle.THIN);
        cellStyles.setBorderRight(BorderStyle.THIN);
        cellStyles.setWrapText(true);
        return cellStyles;
    }

    /**
     * 渲染excel顶层方法
     *
     * @param jsonObject     报表json数据
     * @param echartBaseList 图表图片数据
     * @return workbook
     */
    private SXSSFWorkbook renderSheet(JSONObject jsonObject,List echartBaseList,SXSSFWorkbook workbook,XSSFWorkbook xssfWorkbook,Integer sheetKey,Map<String, CellStyle> style,int rowSum,boolean bigDataMode,JSONObject queryParam) {
        //获取图片数据
        JSONArray imgList = null;
        // Each optional layer list stays null when its key is missing, which turns off the
        // matching drawing step further down.
        JSONArray chartList = null;
        JSONArray barCodeList = null;
        JSONArray qrcodeList = null;
        JSONObject backgroundJson = null;
        if (jsonObject.containsKey("imgList")) {
            imgList = jsonObject.getJSONArray("imgList");
        }
        if (jsonObject.containsKey("chartList")) {
            chartList = jsonObject.getJSONArray("chartList");
        }
        if (jsonObject.containsKey("barcodeList")) {
            barCodeList = jsonObject.getJSONArray("barcodeList");
        }
        if (jsonObject.containsKey("qrcodeList")) {
            qrcodeList = jsonObject.getJSONArray("qrcodeList");
        }
        // A background given as anything other than a JSON object is ignored.
        if (jsonObject.containsKey("background")) {
            Object rawValue = jsonObject.get("background");
            if (rawValue instanceof JSONObject) {
                backgroundJson = jsonObject.getJSONObject("background");
            }
        }
        JSONObject watermarkObject = null;
        // printConfig carries the watermark settings read by addWatermark.
        if (jsonObject.containsKey("printConfig")) {
            Object rawValue = jsonObject.get("printConfig");
            if (rawValue instanceof JSONObject) {
                watermarkObject = jsonObject.getJSONObject("printConfig");
            }
        }
        //按组件id取出对应的echarts图片
        if (null != chartList && chartList.size() > 0) {
            // Each chart takes the image whose id equals its layer_id; only the part after
            // "base64," is kept, e.g. "data:image/png;base64,iVBOR" gives "iVBOR".
            if (null != echartBaseList && echartBaseList.size() > 0) {
                for (int i = 0; i < chartList.size(); i++) {
                    JSONObject chartObject = chartList.getJSONObject(i);
                    String layerId = (String) chartObject.get("layer_id");
                    //组件id对应的echarts值
                    List echartBasedata = echartBaseList;
                    String echartBase = "";
                    for (int j = 0; j < echartBasedata.size(); j++) {
                        Map echartBaseMap = (Map) echartBasedata.get(j);
                        if (((String) echartBaseMap.get("id")).equals(layerId)) {
                            echartBase = (String) echartBaseMap.get("base64");
                        }
                    }
                    // With no matching id the text stays empty, the split has one element and the
                    // chart url is left unchanged.
                    String[] imgUrlArr = echartBase.split("base64,");
                    if (imgUrlArr.length > 1) {
                        chartObject.put("url", imgUrlArr[1]);
                    }
                }
            }
        }
        // Only when the caller passed no images are barcode and QR code images generated here from
        // each layer's jsonString, building the list later used to place them.
        if (null == echartBaseList) {
            //存储条形码和二维码到图表的数据中
            if (!CollectionUtils.isEmpty(barCodeList)) {
                // The list returned by the barcode step is passed into the QR step, so both kinds
                // end up in one list.
                echartBaseList = appendBarcodeImages(echartBaseList, barCodeList);
            }
            if (!CollectionUtils.isEmpty(qrcodeList)) {
                echartBaseList = appendQrcodeImages(echartBaseList, qrcodeList);
            }
        }
        // Charts that still have no url are rendered on the server before being placed.
        if (!CollectionUtils.isEmpty(chartList)) {
            //如果echarts的base64图表为空，则将他们渲染出来
            renderChartImages(chartList, queryParam);
        }
        //获取行数据
        JSONObject rowJson = jsonObject.getJSONObject("rows");
        //获取列数据
        JSONObject colsJson = jsonObject.getJSONObject("cols");
        //删除不需要的数据
        if (colsJson.containsKey("len")) {
            // The "len" entry of cols is not a column and would break the column width loop.
            colsJson.remove("len");
        }
        if (rowJson.containsKey("-1")) {
            rowJson.remove("-1");
        }
        // The sheet name is read here, but the sheet is named sheetN below.
        jsonObject.getString("name");
        //获取自定义样式
        Object object = jsonObject.get("styles");
        Map mapstyle = new HashMap<>(5);
        // A styles array is keyed by index text "0", "1", and so on, which is what a cell's
        // "style" value refers to.
        if (object instanceof JSONArray) {
            JSONArray styles = jsonObject.getJSONArray("styles");
            for (int i = 0; i < styles.size(); i++) {
                mapstyle.put(String.valueOf(i), styles.get(i));
            }
        }
        // A styles object is read by position starting at 1.
        if (object instanceof JSONObject) {
            JSONObject newObject = (JSONObject) object;
            for (int i = 1; i <= newObject.size(); i++) {
                mapstyle.put(String.valueOf(i), newObject.get(i));
            }
        }
        //渲染excel
        Sheet sheet = null;
        // An empty or "fast" pattern creates the sheet in the streaming workbook, "primary" in the
        // plain workbook.
        String exportExcelPattern = jmBaseConfig.getExportExcelPattern();
        if (OkConvertUtils.isEmpty(exportExcelPattern) || "fast".equals(exportExcelPattern)) {
            // Sheets are created one per call in order, so the new sheet sits at index sheetKey -
            // 1.
            workbook.createSheet("sheet" + sheetKey);
            sheet = workbook.getSheetAt(sheetKey - 1);
        }
        if ("primary".equals(exportExcelPattern)) {
            xssfWorkbook.createSheet("sheet" + sheetKey);
            sheet = xssfWorkbook.getSheetAt(sheetKey - 1);
        }
        //列宽
        applyColumnWidths(sheet, colsJson);
        //设置默认的单元格高度
        sheet.setDefaultRowHeightInPoints((float) 19.5);
        //多行标记 ,key : rownum + "," + cellnum ,value : 标记
        Map lineStartMap = new HashMap<>(5);
        //样式
        Map styleMap = new HashMap<>(5);
        //目的是标记位置，去除多余的数据
        //k:value rownum ,cell
        Map locationMap = new HashMap<>(5);
        //所有条形码二维码的对应的坐标集合
        List<Map<String, Object>> codeList = new ArrayList<>();
        //本阶段给单元格添加边框，收集合并单元格的边框
        Map<String, JSONObject> borderColor = new HashMap<>(5);
        //收集本单元格的表达式数据
        Map<String, Object> cellExpMap = collectFormulaTexts(rowJson);
        //virtual对应的真实行列位置
        Map<String, Object> virtualMap = new HashMap<>(5);
        // Start time for measuring how long the row writing takes.
        long startTime = System.currentTimeMillis();    //获取开始时间
        //保存合并单元格数据
        Map<String, String> cellMap = new HashMap<>(5);
        // Styles must exist in the cache before rows are written, since cells fetch them by key;
        // big data mode writes no styles.
        if (!bigDataMode){
            createCellStyles(mapstyle, workbook, style);
        }
        // Highest column index written, returned by the row writers and used to size the watermark
        // grid.
        int cellnum = 0;
        // The sheet type follows the pattern chosen above, so exactly one of the two writers runs.
        if (sheet instanceof SXSSFSheet) {
            cellnum = writeSxssfRows(workbook, rowJson, mapstyle, (SXSSFSheet) sheet, lineStartMap, styleMap, locationMap, codeList, cellExpMap, virtualMap, cellMap,sheetKey,style,rowSum,bigDataMode,cellnum);
        }
        if (sheet instanceof XSSFSheet) {
            cellnum = writeXssfRows(xssfWorkbook, rowJson, mapstyle, (XSSFSheet) sheet, lineStartMap, styleMap, locationMap, codeList, cellExpMap, virtualMap, cellMap,sheetKey,style,rowSum,bigDataMode,cellnum);
        }
        long endTime = System.currentTimeMillis();    //获取结束时间
        double seconds = (endTime - startTime) / 1000.0;    //转换为秒
        // 保存合并单元格数据
        if (!bigDataMode) {
            // Needs the cells written above, because it reads and changes their styles; skipped in
            // big data mode together with style creation.
            collectMergedBorders(rowJson, sheet, workbook, mapstyle, cellMap, borderColor);
        }
        // 设置合并单元格边框样式
        if (!bigDataMode) {
            // Runs after collectMergedBorders, which fills borderColor with one entry per merged
            // region.
            applyBorderColors(sheet, workbook, borderColor);
        }
        // 处理多行标记文本
        drawLineTexts(workbook, sheet, lineStartMap, cellMap, styleMap, locationMap);

        // 添加图片
        if (null != imgList) {
            // Pictures are added to the plain workbook, where the background picture relationships
            // are also created.
            addImages(sheet, xssfWorkbook, imgList, cellMap, virtualMap);
        }
        // 添加图表
        if (null != chartList) {
            // colsJson and rowJson are used to measure how far a chart extends past its cells.
            addChartImages(sheet, workbook, chartList, virtualMap, colsJson, rowJson);
        }
        //条形码
        if (null != barCodeList) {
            // Barcodes and QR code layers share one placement routine, taking images from
            // echartBaseList by layer id.
            addBarcodeImages(sheet, workbook, barCodeList, echartBaseList, virtualMap);
        }
        //二维码
        if (null != qrcodeList) {
            addBarcodeImages(sheet, workbook, qrcodeList, echartBaseList, virtualMap);
        }
        //背景图片支持
        if (null != backgroundJson) {
            // The background picture is linked to the most recently created sheet only.
            addBackgroundImage(sheet, xssfWorkbook, backgroundJson);
        }
        //添加二维码，条形码
        if (null != codeList && codeList.size() > 0) {
            // displayConfig holds barcode settings keyed by the "config" value of each barcode
            // cell.
            JSONObject displayConfig = jsonObject.getJSONObject("displayConfig");
            addCodeImages(sheet, workbook, codeList, cellMap, virtualMap, displayConfig);
        }

        //添加水印
        if (null != watermarkObject && watermarkObject.size() > 0) {
            // Watermark tiles cover the used rows and up to cellnum columns.
            addWatermark(workbook, watermarkObject, cellnum);
        }

        // A freeze reference such as "C4" sets repeating print rows and columns and a freeze pane.
        if (jsonObject.containsKey("freeze")) {
            String freeze = jsonObject.getString("freeze");
            if (OkConvertUtils.isNotEmpty(freeze)) {
                //H5
                String letter = freeze.replaceAll("[^a-zA-Z].*", "");
                // For "C4" the letters give "C" and the digits give "4", so number is 3 rows above
                // the split.
                String numberStr = freeze.replaceAll("[^0-9]", "");
                // letterNum is the column index from ExcelColumn less one, the count of frozen
                // columns used below.
                int letterNum = ExcelColumn.columnNameToIndex(letter, letter.length()) - 1;
                int number = Integer.parseInt(numberStr) - 1;
                // With "C4" rows 1 to 3 repeat on each printed page.
                if (number > 0) {
                    sheet.setRepeatingRows(CellRangeAddress.valueOf("1:" + number));
                }
                // Repeating columns are only set when at least one column is frozen.
                if (letterNum > 0) {
                    sheet.setRepeatingColumns(new CellRangeAddress(0, number, 0, letterNum - 1));
                }
                // Split and top-left visible cell are the same, so the frozen panes start scrolled
                // to the top.
                sheet.createFreezePane(letterNum, number, letterNum, number);
            }
        }
        try {
            // Flushing writes the sheet's remaining rows to the temporary file, after which SXSSF
            // no longer lets them be read, so this stays after every step that reads rows back.
            if (sheet instanceof SXSSFSheet) {
                ((SXSSFSheet) sheet).flushRows();
            }
            // The row and column JSON is cleared once the sheet is written to free memory before
            // the next page.
            rowJson.clear();
            colsJson.clear();
            System.gc();
            return workbook;
        } catch (IOException e) {
            // A flush failure is rethrown unchecked and ends the export.
            throw new RuntimeException(e);
        }
    }


    /**
     * 添加水印
     */
    private void addWatermark(SXSSFWorkbook workbook, JSONObject watermarkObject, int cellnum) {
        // Drawn only when watermarkShow is present and true.
        if (!watermarkObject.containsKey("watermarkShow")) {
            return;
        }
        // The key was checked above, so the Boolean is unboxed from a present value.
        boolean watermarkShow = watermarkObject.getBoolean("watermarkShow");
        if (!watermarkShow) {
            return;
        }
        String watermarkText = watermarkObject.getString("watermarkText");
        // An empty text falls back to a fixed default text.
        if (OkConvertUtils.isEmpty(watermarkText)) {
            watermarkText = "积木报表";
        }
        String watermarkColor = watermarkObject.getString("watermarkColor");
        Integer fontSize = watermarkObject.getInteger("fontsize");
        Integer rotationAngle = watermarkObject.getInteger("rotationAngle");
        // Without an angle the text is drawn rotated by -45 degrees.
        if (null == rotationAngle) {
            rotationAngle = -45;
        }
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // The text image is rendered and encoded to PNG once, then placed at every tile.
        BufferedImage image = ReportUtil3.createRotatedTextImage(watermarkText, fontSize, watermarkColor, rotationAngle);
        try {
            ImageIO.write(image, "png", byteArrayOut);
            // The loop starts at the last index, so only the sheet just created gets the
            // watermark.
            for (int i = workbook.getNumberOfSheets() - 1; i < workbook.getNumberOfSheets(); i++) {
                SXSSFSheet sheet = workbook.getSheetAt(i);
                Drawing drawing = sheet.createDrawingPatriarch();
                // Row count for tiling, e.g. rows 0 to 40 give 40, so YCount = 40 / 15 + 1 = 3.
                int row = sheet.getFirstRowNum() + sheet.getLastRowNum();
                int YCount = row / 15 + 1;
                // With cellnum 20, XCount = 20 / 15 + 1 = 2, so 3 x 2 = 6 pictures are placed.
                int XCount = cellnum / 15 + 1;
                for (int yCount = 0; yCount < YCount; yCount++) {
                    for (int xCount = 0; xCount < XCount; xCount++) {
                        // Tiles start every 15 columns and every 15 rows, at (0,0), (15,0), (0,15)
                        // and so on.
                        int xIndexInteger = xCount * 15;
                        int yIndexInteger = yCount * 15;
                        // The anchor starts and ends on the same cell, and resize then gives the
                        // picture its natural size.
                        ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, xIndexInteger, yIndexInteger, xIndexInteger, yIndexInteger);
                        Picture pic = drawing.createPicture(anchor, workbook.addPicture(byteArrayOut.toByteArray(), Workbook.PICTURE_TYPE_PNG));
                        pic.resize();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 收集本单元格的表达式数据
     * */
    private Map<String, Object> collectFormulaTexts(JSONObject rowJson) {
        // Maps "row,col" to the cell text for every cell holding a formula or function call.
        Map mergeMap = new HashMap<>(5);
        Iterator rows = rowJson.keySet().iterator();
        for (;rows.hasNext();){
            JSONObject cellJson;
            JSONObject cellTextJson;
            String row = (String) rows.next();
            // Skips bookkeeping keys, including "height", that are not row numbers.
            if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row) || "height".equals(row)) {
                continue;
            }
            // Any other non-numeric key would throw here.
            int rowint = Integer.parseInt(row);
            if (rowint < 0) {
                continue;
            }
            // A row without "cells" gets an empty ordered object from sortRowsByIndex and adds
            // nothing.
            cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
            cellJson = sortRowsByIndex(cellJson);
            Iterator cells = cellJson.keySet().iterator();
            for (;cells.hasNext();){
                String cell = (String) cells.next();
                if ("-1".equals(cell)) {
                    continue;
                }
                cellTextJson = cellJson.getJSONObject(cell);
                // Cells without text, or with only blanks, are not formulas.
                if (!cellTextJson.containsKey("text")) {
                    continue;
                }
                String cellText = cellTextJson.getString("text");
                if (OkConvertUtils.isEmpty(cellText)) {
                    continue;
                }
                if (OkConvertUtils.isEmpty(cellText.trim())) {
                    continue;
                }
                //以=开头的Excel公式
                String pattern = "^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$";
                //创建Pattern对象
                Pattern compiled = Pattern.compile(pattern);
                //创建匹配器对象
                Matcher m = compiled.matcher(cellText);
                // A text counts as a formula if it contains any name from ExpConstant.FUNCTION or
                // matches "=" plus one or two capitals and non-CJK text, e.g. "=A1+B2" or
                // "=SUM(A1:A3)".
                if (ReportUtil3.containsAny(ExpConstant.FUNCTION, cellText) || (null != m && m.matches())) {
                    mergeMap.put(row + "," + cell, cellText);
                }
            }
        }
        return mergeMap;
    }

    /**
     * 设置合并单元格边框样式
     */
    private void applyBorderColors(Sheet sheet, SXSSFWorkbook workbook, Map<String, JSONObject> borderColor) {
        // Each key is "startRow,endRow,startCol,endCol" as written by collectMergedBorders, with
        // colors under top, left, right and bottom.
        for (String key : borderColor.keySet()) {
            JSONObject jsonObject = JSONObject.parseObject(String.valueOf(borderColor.get(key)));
            String[] split = key.split(",");
            // Keys of any other shape are ignored.
            if (split.length == 4) {
                //开始行
                int startRow = Integer.valueOf(split[0]);
                //结束行
                int endRow = Integer.valueOf(split[1]);
                //开始列
                int startCol = Integer.valueOf(split[2]);
                //结束列
                int endCol = Integer.valueOf(split[3]);
                // Bounds are inclusive, e.g. "2,3,1,2" covers rows 2 to 3 and columns 1 to 2, four
                // cells in all.
                for (int i = startRow; i < endRow + 1; i++) {
                    // A row missing from the sheet gives null here, and the resulting
                    // NullPointerException is caught below and logged at debug level.
                    Row row = sheet.getRow(i);
                    for (int j = startCol; j < endCol + 1; j++) {
                        try {
                            Cell cell = row.getCell(j);
                            // Only cells that exist are colored; the color is set on the style the
                            // cell already uses, and each side is set only when it has a color.
                            if (null != cell) {
                                XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
                                Object top = jsonObject.get("top");
                                Object left = jsonObject.get("left");
                                Object right = jsonObject.get("right");
                                Object bottom = jsonObject.get("bottom");
                                if (null != top) {
                                    XSSFColor color = toBorderColor(top.toString());
                                    cellStyle.setTopBorderColor(color);
                                }
                                if (null != left) {
                                    XSSFColor color = toBorderColor(left.toString());
                                    cellStyle.setLeftBorderColor(color);
                                }
                                if (null != right) {
                                    XSSFColor color = toBorderColor(right.toString());
                                    cellStyle.setRightBorderColor(color);
                                }
                                if (null != bottom) {
                                    XSSFColor color = toBorderColor(bottom.toString());
                                    cellStyle.setBottomBorderColor(color);
                                }
                                cell.setCellStyle(cellStyle);
                            }
                        } catch (NullPointerException e) {
                            logger.debug("单元格为空", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 往SXSSF sheet写入行数据
     *
     * @param workbook
     * @param rowJson
     * @param mapstyle
     * @param lineStartMap
     * @param styleMap
     * @param locationMap
     */
    private int writeSxssfRows(SXSSFWorkbook workbook, JSONObject rowJson, Map mapstyle, SXSSFSheet sheet, Map<String, String> lineStartMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap, List<Map<String, Object>> codeList, Map<String, Object> cellExpMap, Map<String, Object> virtualMap, Map<String, String> cellMap,Integer sheetKey,Map<String, CellStyle> style,int rowSum,boolean bigDataMode,int cellNum) {
        // SXSSF only allows rows to be created in increasing order past any flushed rows, so rows
        // are sorted numerically first, e.g. "2" before "10".
        rowJson = sortRowsByIndex(rowJson);
        Iterator rows = rowJson.keySet().iterator();
        for (; rows.hasNext(); ) {
            JSONObject cellJson;
            JSONObject cellTextJson;
            SXSSFCell cellnum;
            String row = (String) rows.next();
            // Bookkeeping keys are skipped; sortRowsByIndex has already dropped non-numeric keys.
            if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row)) {
                continue;
            }
            int rowint = Integer.parseInt(row);
            if (rowint < 0) {
                continue;
            }
            // Every numeric row key gets a row, even one without cells, so its height can still be
            // set.
            SXSSFRow rownum = sheet.createRow(Integer.parseInt(row));
            cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
            cellJson = sortRowsByIndex(cellJson);
            Iterator cells = cellJson.keySet().iterator();
            // Set from the last cell in the row whose style defines textwrap, and used to turn on
            // automatic row height.
            boolean isTextWarp = false;
            for (; cells.hasNext(); ) {
                String cell = (String) cells.next();
                if ("-1".equals(cell)) {
                    continue;
                }
                // Tracks the widest column written across the whole sheet, e.g. cell keys 0..20
                // give 20.
                if (Integer.parseInt(cell) > cellNum) {
                    cellNum = Integer.parseInt(cell);
                }
                cellTextJson = cellJson.getJSONObject(cell);
                cellnum = rownum.createCell(Integer.parseInt(cell));

                // In normal mode the cached style is applied before writeCell, which may later
                // swap in a clone with a number format.
                if (cellTextJson.containsKey("style") && !bigDataMode) {
                    String styleKey = cellTextJson.getString("style");
                    cellnum.setCellStyle(styleCache.get().get(styleKey));
                    // The raw style JSON is read again to find the textwrap flag.
                    Object cellStyle = mapstyle.get(styleKey);
                    //如果当前单元格具有textwrap属性=true，则设置该行单元格自适应
                    if (null != cellStyle) {
                        JSONObject json = JSONObject.parseObject(cellStyle.toString());
                        if (json.containsKey("textwrap")) {
                            //如果这个属性配置成true，那么就设置单元格自适应高度
                            isTextWarp = json.getBoolean("textwrap");
                        }
                    }
                }
                // Big data mode has no styles to read, so every row gets automatic height.
                if (bigDataMode) {
                    isTextWarp = true;
                }
                // Fills the cell value and collects merge, picture and split-line data into the
                // shared maps.
                writeCell(workbook, cellTextJson, row, cell, sheet, cellnum, mapstyle, cellMap, codeList, lineStartMap, cellExpMap, style,styleMap,locationMap,rownum, virtualMap, bigDataMode);
            }
            //设置行高
            if (!rowJson.getJSONObject(row).containsKey("height")) {
                // Without an explicit height, a wrapping row gets height -1, which POI treats as
                // the default height so the row is not pinned to a fixed size.
                if (isTextWarp) {
                    rownum.setHeight((short) -1);
                }
                continue;
            }
            Integer rowHeight = rowJson.getJSONObject(row).getInteger("height");
            // Pixels become points by 3/4 in integer arithmetic, e.g. 25 gives 75 / 4 = 18 points.
            rownum.setHeightInPoints(rowHeight * 3 / 4);
        }
        // Returned so renderSheet can pass the widest column to the watermark.
        return cellNum;
    }

    /**
     * Same row loop as writeSxssfRows for the plain XSSF sheet used by the "primary" pattern;
     * unlike it, big data mode does not force automatic row height here.
     */
    private int writeXssfRows(XSSFWorkbook workbook, JSONObject rowJson, Map mapstyle, XSSFSheet sheet, Map<String, String> lineStartMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap, List<Map<String, Object>> codeList, Map<String, Object> cellExpMap, Map<String, Object> virtualMap, Map<String, String> cellMap,Integer sheetKey,Map<String, CellStyle> style,int rowSum,boolean bigDataMode,int cellNum) {
        // Sorted in the same numeric order as the streaming writer, so both produce the same row
        // sequence.
        rowJson = sortRowsByIndex(rowJson);
        Iterator rows = rowJson.keySet().iterator();
        boolean styleBool = true;
        for (; rows.hasNext(); ) {
            JSONObject cellJson;
            JSONObject cellTextJson;
            XSSFCell cellnum;
            String row = (String) rows.next();
            if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row)) {
                continue;
            }
            int rowint = Integer.parseInt(row);
            if (rowint < 0) {
                continue;
            }
            XSSFRow rownum = sheet.createRow(Integer.parseInt(row));
            boolean isTextWarp = false;
            cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
            cellJson = sortRowsByIndex(cellJson);
            Iterator cells = cellJson.keySet().iterator();
            for (; cells.hasNext(); ) {
                String cell = (String) cells.next();
                if ("-1".equals(cell)) {
                    continue;
                }
                if (Integer.parseInt(cell) > cellNum) {
                    cellNum = Integer.parseInt(cell);
                }
                cellTextJson = cellJson.getJSONObject(cell);
                cellnum = rownum.createCell(Integer.parseInt(cell));
                // The cached style is applied first, as in the streaming writer, and skipped in
                // big data mode.
                if (cellTextJson.containsKey("style") && !bigDataMode) {
                    String styleKey = cellTextJson.getString("style");
                    cellnum.setCellStyle(styleCache.get().get(styleKey));
                    Object cellStyle = mapstyle.get(styleKey);
                    //如果当前单元格具有textwrap属性=true，则设置该行单元格自适应
                    if (null != cellStyle) {
                        JSONObject json = JSONObject.parseObject(cellStyle.toString());
                        if (json.containsKey("textwrap")) {
                            //如果这个属性配置成true，那么就设置单元格自适应高度
                            isTextWarp = json.getBoolean("textwrap");
                        }
                    }
                }
                // Same cell routine as the streaming writer, sharing the same collection maps.
                writeCell(workbook, cellTextJson, row, cell, sheet, cellnum, mapstyle, cellMap, codeList, lineStartMap, cellExpMap, style,styleMap,locationMap,rownum, virtualMap, bigDataMode);
            }
            //设置行高
            if (!rowJson.getJSONObject(row).containsKey("height")) {
                if (isTextWarp) {
                    rownum.setHeight((short) -1);
                }
                continue;
            }
            Integer rowHeight = rowJson.getJSONObject(row).getInteger("height");
            rownum.setHeightInPoints(rowHeight * 3 / 4);
        }
        return cellNum;
    }


    /**
     * 渲染单元格
     *
     * @param workbook     workbook
     * @param cellTextJson 单元格json数据
     * @param row          行
     * @param cell         列
     * @param sheet        单元格实例
     * @param cellnum      当前单元格对象
     * @param mapstyle     带有样式的map数据
     * @param cellMap      merge map
     * @param styleMap     样式数据
     * @param locationMap  坐标数据
     * @param rownum       following the row number
     * @param virtualMap   virtual cell
     */
    private void writeCell(Workbook workbook, JSONObject cellTextJson, String row, String cell, Sheet sheet, Cell cellnum, Map mapstyle, Map cellMap, List codeList, Map lineStartMap, Map cellExpMap, Map<String, CellStyle> style,Map styleMap,Map locationMap,Row rownum, Map virtualMap,Boolean bigDataMode) {
        // A merge value is [extra rows, extra columns] beyond this cell.
        JSONArray cellMerge = cellTextJson.getJSONArray("merge");
        //获取行列的值
        if (cellTextJson.containsKey("virtual")) {
            // The first cell found for each virtual id is kept as "row,col"; later picture, chart
            // and code steps use it in place of their configured position.
            String virtual = cellTextJson.getString("virtual");
            if (virtualMap.get(virtual) == null) {
                virtualMap.put(virtual, row + "," + cell);
            }
        }
        // For merge [1,2] at row 3, column 0 the region is rows 3 to 4 and columns 0 to 2.
        if (null != cellMerge && !cellMerge.isEmpty()) {
            int mergeRows = cellMerge.getIntValue(0);
            int mergeCols = cellMerge.getIntValue(1);
            int startRow = Integer.parseInt(row);
            int endRow = mergeRows + startRow;
            int startCol = Integer.parseInt(cell);
            int endCol = mergeCols + startCol;
            try {
                CellRangeAddress region = new CellRangeAddress(startRow, endRow, startCol, endCol);
                sheet.addMergedRegion(region);
            } catch (java.lang.IllegalStateException e) {
                logger.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", e.getMessage());
            }catch (IllegalArgumentException e) {
                logger.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", e.getMessage());
            }
            // The region end is recorded even when POI refused the merge, and later steps use it
            // to size pictures and split-line text.
            cellMap.put(startRow + "," + startCol, endRow + "," + endCol);
        }
        // Barcode, QR code and picture cells are recorded for addCodeImages with their position,
        // style, layer id and pixel size.
        if (cellTextJson.containsKey("display")) {
            String displayType = cellTextJson.getString("display");
            if ("barcode".equals(displayType) || "qrcode".equals(displayType) || "img".equals(displayType)) {
                Map map = new HashMap<>(5);
                String display = cellTextJson.getString("display");
                String text = cellTextJson.getString("text");
                String cellStyle = cellTextJson.getString("style");
                String rendered = cellTextJson.getString("rendered");
                String barConfig = cellTextJson.getString("config");
                map.put("style", (JSONObject) mapstyle.get(cellStyle));
                map.put("text", text);
                map.put("display", display);
                map.put("row", cellnum.getRowIndex());
                map.put("cell", cellnum.getColumnIndex());
                map.put("layer_id", rendered);
                map.put("config", barConfig);
                // Measured after the merge is recorded above, so a merged cell reports the size of
                // the whole region.
                Map<String, Integer> widthAndHeight = getCellSize(sheet, cellMap, cellnum.getRowIndex(), cellnum.getColumnIndex());
                map.put("WidthAndHeight", widthAndHeight);
                codeList.add(map);
                //添加二维码的时候写个坐标
                cellTextJson.put("text", " ");
            }
        }

        // Cells marked fillForm skip this branch and are filled by ReportCellFiller below.
        if (cellTextJson.containsKey("text") && !cellTextJson.containsKey("fillForm")) {
            String cellText = cellTextJson.getString("text");
            String dataText = "";
            try {
                //大数据模式下使用格式化的日期文本
                if (bigDataMode) {
                   // Big data mode has no date styles, so a date is written as formatted text
                   // rather than as a date value.
                   dataText = formatDateText(cellTextJson,mapstyle,cellText);
                }else {
                    // In normal mode a date value is written and the style's date format shows it;
                    // writing the date ends the method.
                    Date date = parseDateCell(cellTextJson, mapstyle, cellText, workbook, cellnum);
                    if (null != date) {
                        cellnum.setCellValue(date);
                        return;
                    }
                    dataText = cellText;
                }
            } catch (Exception e) {
                // A parse failure is printed and the cell falls through to the number and text
                // handling below.
                e.printStackTrace();
            }
            //支持|多行标记---------begin------------
            if (OkConvertUtils.isNotEmpty(cellText) && cellText.contains("|")) {
                // A text with "|" and a lineStart setting is recorded for drawLineTexts, keyed by
                // row, so one such cell per row is kept.
                Object lineStart = cellTextJson.get("lineStart");
                if (null != lineStart) {
                    lineStartMap.put(row + "," + cell, lineStart.toString());
                    //把样式也放到styleMap
                    String cellStyle = cellTextJson.getString("style");
                    styleMap.put(row + "," + cell, (JSONObject) mapstyle.get(cellStyle));
                    List list = new ArrayList<>();
                    list.add(row);
                    list.add(cell);
                    locationMap.put(row, list);
                }
            }
            //------------------------end----------
            String format = "";
            // The number format name comes from the style JSON of this cell, when it has one.
            String cellStyle = cellTextJson.getString("style");
            if (OkConvertUtils.isNotEmpty(cellStyle)) {
                JSONObject json = (JSONObject) mapstyle.get(cellStyle);
                if (json.containsKey("format")) {
                    format = json.getString("format");
                }
            }
            String display = cellTextJson.getString("display");
            //配置了format
            boolean hasOtherProp = OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display);
            // Number formatting is tried only when the style has a format or the cell has a
            // display value.
            if (hasOtherProp) {
                // A cell is numeric-formatted when format or display contains any
                // JmConst.NUMBER_FUNCTION name, or display is "display".
                boolean isSpecialCell = ReportUtil3.containsAny(JmConst.NUMBER_FUNCTION, format) || ReportUtil3.containsAny(JmConst.NUMBER_FUNCTION, display) || "display".equals(display);
                //如果没有text，走特殊定义设置默认0
                if (isSpecialCell) {
                    // An empty numeric cell is written as 0.
                    if (OkConvertUtils.isEmpty(cellText)) {
                        cellText = "0";
                    }
                }
                boolean isNumber = JmReportUtil.isNumericText(cellText);
                if (OkConvertUtils.isNotEmpty(cellText) && isSpecialCell && isNumber) {
                    // Plain notation removes exponents, e.g. "1.5E+3" becomes "1500", before any
                    // formatting.
                    BigDecimal big = new BigDecimal(cellText);
                    //转化成不带科学计数法的数字
                    cellText = big.toPlainString();
                    // Decimal places come from the cell; a missing value is passed on as whatever
                    // OkConvertUtils.getInt returns.
                    Integer decimal = OkConvertUtils.getInt(cellTextJson.get("decimalPlaces"));
                    if ("percent".equals(format)) {
                        // Percent multiplies by 100 and strips trailing zeros, e.g. "0.2560"
                        // becomes "25.6", then writes the formatted text.
                        BigDecimal bigDecimal = new BigDecimal(cellText);
                        cellText = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
                        cellnum.setCellValue(JmReportUtil.formatPercent(cellText, decimal));
                    } else if ("rmb".equals(format)) {
                        // Currency formats are written as text with the symbol in front, so they
                        // are not numeric in Excel.
                        cellnum.setCellValue("￥" + JmReportUtil.formatNumberText(cellText, decimal));
                    } else if ("eur".equals(format)) {
                        cellnum.setCellValue("€" + JmReportUtil.formatNumberText(cellText, decimal));
                    } else if ("usd".equals(format)) {
                        cellnum.setCellValue("$" + JmReportUtil.formatNumberText(cellText, decimal));
                    } else {
                        // Rounding is half-up unless the cell sets noHalfUp.
                        Boolean noHalfUp = false;
                        if (cellTextJson.containsKey("noHalfUp")) {
                            noHalfUp = cellTextJson.getBoolean("noHalfUp");
                        }
                        // Commas are removed after rounding so the result can be parsed as a
                        // double, e.g. "1,234.09" becomes "1234.09".
                        cellText = JmReportUtil.formatNumberWithRounding(cellText, decimal, noHalfUp);
                        //删除数字中的逗号，支持如1,234.09 读取变成数据类型
                        cellText = cellText.replace(",", "");
                        //位数过长时按文本输出
                        boolean flag2 = cellText.contains(".") && cellText.length() > 16 || !cellText.contains(".") && cellText.length() > 15;
                        // Longer than 15 digits without a dot, or 16 characters with one, is
                        // written as text, since a double keeps only about 15 significant digits;
                        // e.g. "1234567890123456" stays text.
                        if (flag2) {
                            cellnum.setCellValue(cellText);
                        }else{
                            // Without styles, a value such as "12.50" is kept as text to show its
                            // trailing zero, while "12.5" becomes a number.
                            if (bigDataMode) {
                                BigDecimal bigDecimal = new BigDecimal(cellText);
                                //小数末尾为0时按文本输出，保留末尾的0
                                if (cellText.contains(".") && endsWithZeroDecimal(bigDecimal.toPlainString())) {
                                    // The comma-free text is written here, so the stored value
                                    // differs from the rounded display only by its missing
                                    // separators.
                                    cellnum.setCellValue(cellText);
                                }else {
                                    cellnum.setCellValue(Double.parseDouble(cellText));
                                }
                            }else {
                                // Normal mode writes a real number and shows its precision through
                                // a number format on a style cloned per decimal count.
                                String numberFormat = formatNumberPattern(cellText, format, decimal);
                                CellStyle cachedStyle = styleCache.get().get(cellStyle);
                                applyDecimalFormat(decimal, cellStyle, workbook, cachedStyle, "0" + numberFormat, cellnum);
                                cellnum.setCellValue(Double.parseDouble(cellText));
                            }
                        }
                    }
                    return;
                }
                // Rich text is stored URL-encoded and is decoded to plain text for Excel.
                if ("richText".equals(format) || "richText".equals(display)) {
                    cellnum.setCellValue(UriUtils.decode(cellText, "UTF-8"));
                    return;
                }
                // The text itself is a base64 image placed over the cell or its merged area.
                if ("base64Img".equals(display)) {
                    addBase64Image(workbook,sheet,cellText,Integer.valueOf(cell).intValue(),Integer.valueOf(row).intValue(),cellMerge);
                    return;
                }
            }
            //没有配置format
            cellnum.setCellValue(OkConvertUtils.isNotEmpty(dataText)?dataText.trim():OkConvertUtils.getString(cellText," ").trim());
        } else if (cellTextJson.containsKey("fillForm")) {
            //数据填充有style,有值走值
            String styleKey = cellTextJson.getString("style");
            // A style key, when present, lets the filler reuse the cached style for that key.
            if (OkConvertUtils.isNotEmpty(styleKey)) {
                ReportCellFiller.fillCell(cellTextJson, cellnum, bigDataMode, workbook, styleKey, styleCache.get(), apiUrlService, Integer.valueOf(row), Integer.valueOf(cell), cellMerge,sheet);
            }else {
                ReportCellFiller.fillCell(cellTextJson, cellnum, bigDataMode, workbook, null, styleCache.get(), apiUrlService, Integer.valueOf(row), Integer.valueOf(cell), cellMerge,sheet);
            }
        }
    }

    /**
     * 如果当前单元格的style中存在一个format属性，做了特殊的属性算法逻辑
     *
     * @param cellTextJson 单元格json对象
     * @param mapstyle     样式数据
     * @param text         text文本
     * @param workbook     workbook
     * @param cellnum      单元格
     * @return Date 日期
     */
    private Date parseDateCell(JSONObject cellTextJson, Map mapstyle, String text, Workbook workbook, Cell cellnum) {
    //===========处理style里面的时间类型===============
        String cellStyle = cellTextJson.getString("style");
        // Returns null, meaning "not a date", unless the cell has a style whose format maps to a
        // date pattern and the text is not blank.
        JSONObject json = (JSONObject) mapstyle.get(cellStyle);
        // A style key of null or the text "null" means the cell has no style.
        if (null == json || cellStyle == null || "null".equals(cellStyle)) {
            return null;
        }
        Object format = json.get("format");
        if (null == format) {
            return null;
        }
        //时间格式化
        String formatText = ReportUtil3.getDatePattern(format.toString());
        // A format that ReportUtil3 does not map to a date pattern is not treated as a date.
        if (OkConvertUtils.isEmpty(formatText)) {
            return null;
        }

        // Blank text is never a date.
        if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(text.trim())) {
            return null;
        }
        Date date = ReportUtil3.parseDate(text);
        // A 13-character text is not trusted as a parsed date here, because it may be a
        // millisecond count handled next.
        if (null != date && text.length() != 13) {
            return date;
        }
        //处理时间戳格式的文本
        Matcher m = RegexPatterns.DIGITS.matcher(text);
        // Texts that the DIGITS pattern finds digits in are read as epoch milliseconds; a
        // non-numeric text then throws, and writeCell catches it.
        if (m.find()) {
            // Long.valueOf needs the whole text to be digits.
            long parse = Long.valueOf(text);
            return new Date(parse);
        }
        // The last attempt uses the legacy Date(String) parser, which throws
        // IllegalArgumentException for text it cannot read.
        try {
            date = new Date(text);
            return date;
        } catch (IllegalArgumentException e) {
            logger.warn("不合法的参数:" + text);
            return null;
        }
    }

    /**
     * 格式化当前数字可能的值
     *
     * @return 数字格式化的pattern
     */
    private String formatNumberPattern(String cellText, String format, Object decimalPlaces) {
        // Starts from a currency pattern for rmb, usd or eur and an empty one otherwise, then
        // ReportUtil3 adds the decimal places.
        String str = "";
        if ("rmb".equals(format)) {
            str = "￥#,##0";
        }
        if ("usd".equals(format)) {
            str = "$#,##0";
        }
        if ("eur".equals(format)) {
            str = "€#,##0";
        }
        //动态加入小数位数
        str = ReportUtil3.formatWithPrecision(OkConvertUtils.getInt(decimalPlaces), str, cellText);
        // The caller prefixes "0", so an empty pattern still yields a valid number format.
        return str;
    }

    /**
     * 检查单元格是否被表达式引用（直接引用或者在引用的区域之中）
     *
     * @param rownum   行的值
     * @param cellnum  单元格的值
     * @param mergeMap 单元格表达式数据
     * @return true/false 是 还是否
     */
    private boolean isInMergedRegion(Row rownum, Integer cellnum, Map<String, Object> mergeMap) {
        // Checks whether a cell is named by any collected formula, either directly or inside a
        // range.
        CellReference cellRef = new CellReference(rownum.getRowNum(), cellnum);
        // POI returns the parts as sheet name, 1-based row number text and column letters.
        String[] cellRefParts = cellRef.getCellRefParts();
        String cellCoordinate = cellRefParts[1];
        String cellPortrait = cellRefParts[2];
        // Row index 4 and column 1 give "B5", the way formulas name cells.
        String portrait = cellPortrait + cellCoordinate;
        for (Map.Entry entry : mergeMap.entrySet()) {
            String mapValue = String.valueOf(entry.getValue());
            //函数名不进行获取
            String copyMapValue = mapValue;

            // A formula is split on every character outside capitals and digits, e.g.
            // "=SUM(A1:B3)" gives "", "SUM", "A1", "B3".
            String[] split = copyMapValue.split("[^A-Z0-9]");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < split.length; i++) {
                // Tokens that contain a function name from JmConst.JIMUREPORT_FUNCTION are
                // dropped, leaving only cell references.
                if (!ReportUtil3.containsAny(JmConst.JIMUREPORT_FUNCTION, split[i])) {
                    if (OkConvertUtils.isNotEmpty(split[i])) {
                        builder.append(split[i]).append(",");
                    }
                }
            }
            String endValue = builder.toString();
            String[] newSplit = endValue.split(",");
            // A comma-separated list such as "=SUM(A1,B5)" is matched reference by reference.
            if (mapValue.contains(",")) {
                //如A1,A2,A3，挨个检查
                for (int i = 0; i < newSplit.length; i++) {
                    if (portrait.equals(newSplit[i])) {
                        return true;
                    }
                }
            }
            // A range only counts when exactly two references remain after filtering.
            if (mapValue.contains(":") && newSplit.length == 2) {
                String startCoordinates = newSplit[0];
                String endCoordinates = newSplit[1];
                // Column letters are kept from each end of the range, e.g. "B3" gives "B".
                startCoordinates = startCoordinates.replaceAll("[^a-zA-Z].*", "");
                endCoordinates = endCoordinates.replaceAll("[^a-zA-Z].*", "");
                String startLetter = newSplit[0].replaceAll("[^0-9]", "");
                String endLetter = newSplit[1].replaceAll("[^0-9]", "");
                // Columns are compared by index and rows by number, so "B5" is outside "A1:B3"
                // because 5 is greater than 3.
                int startNum = ExcelColumn.columnNameToIndex(startCoordinates, startCoordinates.length());
                int endNum = ExcelColumn.columnNameToIndex(endCoordinates, endCoordinates.length());
                int portraitNums = ExcelColumn.columnNameToIndex(cellPortrait, cellPortrait.length());
                if (Integer.parseInt(startLetter) <= Integer.parseInt(cellCoordinate) &&
                        Integer.parseInt(cellCoordinate) <= Integer.parseInt(endLetter) &&
                        startNum <= portraitNums && portraitNums <= endNum) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Builds one XSSFCellStyle per style key and stores it in styleCache; keys already cached are
     * reused, so a key keeps its first definition for every later sheet of the same export.
     */
    private void createCellStyles(Map<String, JSONObject> mapstyle, Workbook workbook, Map<String, CellStyle> style) {
        for (Map.Entry m : mapstyle.entrySet()) {
            // Keys cached by an earlier sheet of this export are skipped.
            CellStyle cellStyle = styleCache.get().get(m.getKey());
            if (null != cellStyle) {
                continue;
            }
            JSONObject json = (JSONObject) m.getValue();
            // Style slots with no JSON get no style, and cells pointing to them keep the workbook
            // default.
            if (json == null || "null".equals(json)) {
                continue;
            }
            XSSFCellStyle cellStyles = (XSSFCellStyle) workbook.createCellStyle();
            if (null != json) {
                //json的对齐
                if (!json.containsKey("align")) {
                    // Without align the text is left-aligned.
                    cellStyles.setAlignment(HorizontalAlignment.LEFT);
                } else {
                    // Align values map to POI names by upper case, e.g. "center" gives CENTER; an
                    // unknown name throws IllegalArgumentException.
                    String alignment = json.getString("align").toUpperCase();
                    cellStyles.setAlignment(HorizontalAlignment.valueOf(alignment));
                }
                // Without valign the text is centered vertically.
                if (null != json && !json.containsKey("valign")) {
                    cellStyles.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));
                } else {
                    String alignment = json.getString("valign").toUpperCase();
                    // The design value "middle" is mapped to POI's CENTER.
                    if ("middle".toUpperCase().equals(alignment)) {
                        alignment = "center".toUpperCase();
                    }
                    cellStyles.setVerticalAlignment(VerticalAlignment.valueOf(alignment));
                }

                // A background color is applied unless it is one of the JmConst.BG_WHITE values.
                if (null == json || json.containsKey("bgcolor")) {
                    //设置单元格底色
                    String bgcolor = json.getString("bgcolor");
                    //有些背景颜色数值有空格
                    bgcolor = bgcolor == null ? "" : bgcolor.trim();
                    // Blank or white backgrounds leave the cell unfilled, so grid lines stay
                    // visible.
                    if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
                        XSSFColor colorByRgb = toXssfColor(bgcolor);
                        if (OkConvertUtils.isNotEmpty(colorByRgb)) {
                            cellStyles.setFillForegroundColor(colorByRgb);
                            cellStyles.setFillBackgroundColor(colorByRgb);
                            // Foreground and background get the same color, so the BIG_SPOTS
                            // pattern shows as a single solid color.
                            cellStyles.setFillPattern(FillPatternType.BIG_SPOTS);
                        }
                    }
                }
                // A new font is created only when the style sets font, underline, strike or color.
                boolean flag = (null != json && json.containsKey("font")) || json.containsKey("underline") || json.containsKey("strike") || json.containsKey("color");
                if (flag) {
                    // Each style gets its own font object, so changing one never alters another
                    // style's font.
                    XSSFFont font = (XSSFFont) workbook.createFont();
                    JSONObject jsonFont = (JSONObject) json.get("font");
                    Object underline = json.get("underline");
                    Object strike = json.get("strike");
                    if (null != jsonFont) {
                        if (jsonFont.containsKey("name")) {
                            font.setFontName(jsonFont.getString("name"));
                        }
                        if (jsonFont.containsKey("italic")) {
                            Boolean iralic = jsonFont.getBoolean("italic");
                            font.setItalic(iralic);
                        }
                        if (jsonFont.containsKey("size")) {
                            // The font size is read as points.
                            font.setFontHeightInPoints(jsonFont.getShort("size"));
                        }
                        if (jsonFont.containsKey("bold")) {
                            Boolean blob = jsonFont.getBoolean("bold");
                            font.setBold(blob);
                        }
                    }
                    // Underline is applied only when present and true.
                    if (null != underline && json.getBoolean("underline")) {
                        font.setUnderline(Font.U_SINGLE);
                    }
                    // Strike-through follows the boolean value as given.
                    if (null != strike) {
                        Boolean strikeBol = json.getBoolean("strike");
                        font.setStrikeout(strikeBol);
                    }
                    // Text color uses the same rgb conversion as backgrounds.
                    if (null != json && json.containsKey("color")) {
                        String bgcolor = json.getString("color");
                        XSSFColor colorByRgb = toXssfColor(bgcolor);
                        font.setColor(colorByRgb);
                    }
                    cellStyles.setFont(font);
                }
                //设置单元格的边框begin
                if (null != json && json.containsKey("border")) {
                    // Each side holds [line style, color], e.g. top ["thin", "rgb(51,51,51)"].
                    JSONObject borJson = json.getJSONObject("border");
                    //边框颜色
                    //right 右边,border:{top:["thin",rgb(51,51,51)],bottom:["thin",rgb(0,0,0)],left:["thin",rgb(0,0,0)],right:["thin",rgba(0,0,0)]
                    JSONArray right = borJson.getJSONArray("right");
                    JSONArray top = borJson.getJSONArray("top");
                    JSONArray left = borJson.getJSONArray("left");
                    JSONArray bottom = borJson.getJSONArray("bottom");
                    // A side is drawn only when both its line style and its color are given.
                    if (null != top && top.size() > 1) {
                        String borderStyle = top.get(0).toString();
                        cellStyles.setBorderTop(toBorderStyle(borderStyle));
                        XSSFColor color = toBorderColor(top.get(1).toString());
                        cellStyles.setTopBorderColor(color);
                    }
                    if (null != bottom && bottom.size() > 1) {
                        String borderStyle = bottom.get(0).toString();
                        cellStyles.setBorderBottom(toBorderStyle(borderStyle));
                        XSSFColor color = toBorderColor(bottom.get(1).toString());
                        cellStyles.setBottomBorderColor(color);
                    }
                    if (null != left && left.size() > 1) {
                        String borderStyle = left.get(0).toString();
                        cellStyles.setBorderLeft(toBorderStyle(borderStyle));
                        XSSFColor color = toBorderColor(left.get(1).toString());
                        cellStyles.setLeftBorderColor(color);
                    }
                    if (null != right && right.size() > 1) {
                        String borderStyle = right.get(0).toString();
                        cellStyles.setBorderRight(toBorderStyle(borderStyle));
                        XSSFColor color = toBorderColor(right.get(1).toString());
                        cellStyles.setRightBorderColor(color);
                    }
                }
                //end
                if (json.containsKey("textwrap")) {
                    // Wrapping follows the style, and styles without textwrap explicitly do not
                    // wrap.
                    boolean isTextWarp = json.getBoolean("textwrap");
                    cellStyles.setWrapText(isTextWarp);
                }else{
                    cellStyles.setWrapText(false);
                }
                // 给单元格设置时间样式
                if (json.containsKey("format")) {
                    // Only formats that map to a date pattern set a data format here; numeric
                    // formats are applied per cell by applyDecimalFormat.
                    String format = json.getString("format");
                    // The same date pattern lookup is used by parseDateCell, so a date value
                    // written there shows in this format.
                    String formatText = ReportUtil3.getDatePattern(format);
                    if (OkConvertUtils.isNotEmpty(formatText)) {
                        CreationHelper createHelper = workbook.getCreationHelper();
                        cellStyles.setDataFormat(createHelper.createDataFormat().getFormat(formatText));
                    }
                }
                ((Map) styleCache.get()).put(m.getKey(), cellStyles);
            }
        }
        // A plain wrapping style is cached under "textwrap" and replaced on each call.
        XSSFCellStyle cellStyles = (XSSFCellStyle) workbook.createCellStyle();
        cellStyles.setWrapText(true);
        styleCache.get().put("textwrap", cellStyles);

    }

    /**
     * rgb(128,128,128)转成XSS颜色类
     *
     * @param bgcolor 例如：rgb(128,128,128)
     * @return XSSFColor对象
     */
    public XSSFColor toXssfColor(String bgcolor) {
        // Parses a color text into an XSSFColor; a text JmReportUtil cannot convert yields a color
        // with no RGB set.
        XSSFColor xssfColor = new XSSFColor();
        // JmReportUtil.toRgbColor returns "r,g,b", e.g. "128,128,128".
        String rgbColor = JmReportUtil.toRgbColor(bgcolor);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split = rgbColor.split(",");
            // Values above 127 wrap to negative bytes, e.g. 200 becomes -56, which XSSFColor reads
            // back as unsigned 200.
            byte[] arr = new byte[]{(byte) Integer.parseInt(split[0]), (byte) Integer.parseInt(split[1]), (byte) Integer.parseInt(split[2])};
            xssfColor.setRGB(arr);
            return xssfColor;
        }
        // Callers check the result with isNotEmpty before filling a background.
        return xssfColor;
    }

    /***
     * 默认每列宽度
     */
    private void applyColumnWidths(Sheet sheet, JSONObject colsJson) {
        // Columns without a configured width are 12 characters wide.
        sheet.setDefaultColumnWidth(12);
        for (String key : colsJson.keySet()) {
            // Width is set in 1/256 of a character, e.g. width 100 gives 35 * 100 = 3500, about
            // 13.7 characters.
            JSONObject value = (JSONObject) colsJson.get(key);
            //全部都设置宽度数据
            sheet.setColumnWidth(Integer.parseInt(key), 35 * (int) (value.getInteger("width") + 0.8));
        }
    }

    /**
     * @Description 升序排列
     */
    private JSONObject sortRowsByIndex(JSONObject rowJson) {
        // A null object yields an empty ordered object, so callers can iterate without a null
        // check.
        if (null == rowJson) {
            // a row that only has a height has no cells
            return new JSONObject(true);
        }
        /* 升序排列 */
        List list = new ArrayList<>();
        // Only numeric keys survive, so the result never contains "len", "cells", "isDrag" or
        // "NaN".
        Iterator rowI = rowJson.keySet().iterator();
        for (; rowI.hasNext(); ) {
            String row = (String) rowI.next();
            try {
                // Any other non-numeric key fails parsing, is logged and is dropped.
                if(OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)
                        && !"len".equals(row) && !row.equals("cells")){
                    list.add(Integer.parseInt(row));
                }
            } catch (Exception e) {
                logger.error("数值转换异常");
            }
        }
        // Numeric sorting puts "-1", "2", "10" in that order, where string order would put "10"
        // before "2".
        Collections.sort(list);
        // The true flag makes the JSON object keep insertion order, so the sorted order survives
        // iteration.
        JSONObject rowJsonObject = new JSONObject(true);
        for (Integer integer : (List<Integer>) list) {
            JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(integer));
            rowJsonObject.put(String.valueOf(integer), jsonObject);
            jsonObject = null;
        }
        return rowJsonObject;
    }


    /**
     * 保存合并单元格数据
     */
    private void collectMergedBorders(JSONObject rowJson, Sheet sheet, SXSSFWorkbook workbook, Map mapstyle, Map<String, String> cellMap, Map<String, JSONObject> borderColor) {
        // For each merged cell, draws its style's borders around the whole region and records the
        // border colors for applyBorderColors. It also paints the background on the first cell of
        // the merge.
        Iterator rowKeys = rowJson.keySet().iterator();
        for (; rowKeys.hasNext(); ) {
            JSONObject cellsJson;
            JSONObject cellJson;
            String rowKey = (String) rowKeys.next();
            // Skips bookkeeping keys that are not row numbers.
            if ("len".equals(rowKey) || "cells".equals(rowKey) || "isDrag".equals(rowKey) || "height".equals(rowKey)) {
                continue;
            }
            JSONObject rowObject = rowJson.getJSONObject(rowKey);
            cellsJson = rowObject.getJSONObject("cells");
            // Rows without cells have nothing to merge.
            if (null == cellsJson) {
                continue;
            }
            Iterator cellKeys = cellsJson.keySet().iterator();
            for (; cellKeys.hasNext(); ) {
                String cellKey = (String) cellKeys.next();
                cellJson = cellsJson.getJSONObject(cellKey);
                // Only cells with a merge value are processed.
                if (!cellJson.containsKey("merge")) {
                    continue;
                }
                //合并单元格属性取出来
                //5.1:生成合并单元格
                JSONArray cellMerge = cellJson.getJSONArray("merge");
                // The region is computed the same way as in writeCell, e.g. [1,2] at row 3, column
                // 0 spans rows 3 to 4 and columns 0 to 2.
                if (null != cellMerge && !cellMerge.isEmpty()) {
                    int mergeRows = cellMerge.getIntValue(0);
                    int mergeCols = cellMerge.getIntValue(1);
                    JSONObject jsonObject = new JSONObject();
                    //开始行
                    int startRow = Integer.parseInt(rowKey);
                    //结束行
                    int endRow = mergeRows + startRow;
                    //开始列
                    int startCol = Integer.parseInt(cellKey);
                    //结束列
                    int endCol = mergeCols + startCol;
                    // An invalid range stays null, and then the cell is skipped below.
                    CellRangeAddress region = null;
                    try {
                        region = new CellRangeAddress(startRow, endRow, startCol, endCol);
                    } catch (IllegalArgumentException e) {
                        logger.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", e.getMessage());
                    }
                    // Only styled merges are handled, since the border and background come from
                    // the style.
                    if (cellJson.containsKey("style") && null != region) {
                        String cellStyle = cellJson.getString("style");
                        JSONObject json = (JSONObject) mapstyle.get(cellStyle);
                        if (null != json && json.containsKey("border")) {
                            JSONObject borJson = json.getJSONObject("border");
                            borJson.keySet().iterator();
                            JSONArray right = borJson.getJSONArray("right");
                            JSONArray top = borJson.getJSONArray("top");
                            // RegionUtil draws the line along the region's outer edge, so a merged
                            // area gets the border even though only its first cell carries the
                            // style.
                            if (null != top && top.size() > 1) {
                                String borderStyle = top.get(0).toString();
                                try {
                                    // A failure on one side is logged and the other sides are
                                    // still drawn.
                                    RegionUtil.setBorderTop(toBorderStyle(borderStyle), region, sheet);
                                } catch (Exception e) {
                                    logger.warn("合并失败：{}", e.getMessage());
                                }
                                jsonObject.put("top", top.get(1).toString());
                            }
                            if (null != right && right.size() > 1) {
                                String borderStyle = right.get(0).toString();
                                try {
                                    RegionUtil.setBorderRight(toBorderStyle(borderStyle), region, sheet);
                                } catch (Exception e) {
                                    logger.warn("合并失败：{}", e.getMessage());
                                }
                                jsonObject.put("right", right.get(1).toString());
                            }
                            JSONArray left = borJson.getJSONArray("left");
                            if (null != left && left.size() > 1) {
                                String borderStyle = left.get(0).toString();
                                try {
                                    RegionUtil.setBorderLeft(toBorderStyle(borderStyle), region, sheet);
                                } catch (Exception e) {
                                    logger.warn("合并失败：{}", e.getMessage());
                                }
                                jsonObject.put("left", left.get(1).toString());
                            }
                            JSONArray bottom = borJson.getJSONArray("bottom");
                            if (null != bottom && bottom.size() > 1) {
                                String borderStyle = bottom.get(0).toString();
                                try {
                                    RegionUtil.setBorderBottom(toBorderStyle(borderStyle), region, sheet);
                                } catch (Exception e) {
                                    logger.warn("合并失败：{}", e.getMessage());
                                }
                                jsonObject.put("bottom", bottom.get(1).toString());
                            }
                        }
                        // The key is "startRow,endRow,startCol,endCol", e.g. "3,4,0,2", and is
                        // recorded even when no side had a border.
                        String merged = startRow + "," + endRow + "," + startCol + "," + endCol;
                        //放到borderColor里面给合并单元格专门设置边框
                        borderColor.put(merged, jsonObject);
                        // Expects the first cell of the merge to exist, as writeCell created it.
                        Cell cell = sheet.getRow(Integer.parseInt(rowKey)).getCell(Integer.parseInt(cellKey));
                        XSSFCellStyle xssfStyle = (XSSFCellStyle) cell.getCellStyle();
                        // The background is set on the style the cell already uses, with the same
                        // white-skip and solid-fill rules as createCellStyles.
                        if (null != json && json.containsKey("bgcolor")) {
                            //设置单元格底色
                            String bgcolor = json.getString("bgcolor");
                            //有些背景颜色数值有空格
                            bgcolor = bgcolor == null ? "" : bgcolor.trim();
                            if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
                                XSSFColor colorByRgb = toXssfColor(bgcolor);
                                if (OkConvertUtils.isNotEmpty(colorByRgb)) {
                                    xssfStyle.setFillForegroundColor(colorByRgb);
                                    xssfStyle.setFillBackgroundColor(colorByRgb);
                                    xssfStyle.setFillPattern(FillPatternType.BIG_SPOTS);
                                }
                            }
                        }
                        cell.setCellStyle(xssfStyle);
                    }
                }
            }
        }
    }

    /**
     * 获取两个确定字符中间的字符
     */
    public static String substringBetween(String source, String strStart, String strEnd) {//两个指定字符串之间的字符串。
        // Takes the text between the first start marker and the first end marker, e.g.
        // "rgb(1,2,3)" with "(" and ")" gives "1,2,3".
        int strStartIndex = source.indexOf(strStart);
        int strEndIndex = source.indexOf(strEnd);
        if (strStartIndex < 0) {
            return "";
        }
        if (strEndIndex < 0) {
            return "";
        }
        // For that example the cut is "(1,2,3", and dropping the marker gives "1,2,3"; an end
        // marker before the start one throws StringIndexOutOfBoundsException.
        return source.substring(strStartIndex, strEndIndex).substring(strStart.length());
    }

    /**
     * Maps design border names to POI styles.
     */
    private BorderStyle toBorderStyle(String borderStyle) {
        if ("thin".equals(borderStyle)) {
            //设置边框
            return BorderStyle.THIN;
        } else if ("medium".equals(borderStyle)) {
            //设置边框
            return BorderStyle.MEDIUM;
        } else if ("thick".equals(borderStyle)) {
            //设置边框
            return BorderStyle.THICK;
        } else if ("dashed".equals(borderStyle)) {
            return BorderStyle.DASHED;
        } else if ("dotted".equals(borderStyle)) {
            //设置边框
            return BorderStyle.DOTTED;
        }
        // Any unknown name, including null, falls back to a thin line.
        return BorderStyle.THIN;
    }


    /**
     * 添加图片
     *
     * @param virtualMap virtual对应的真实行列位置
     */
    private void addImages(Sheet sheet, XSSFWorkbook workbook, JSONArray imgList, Map<String, String> cellMap,Map<String, Object> virtualMap) {
        // 2.新建一个画板
        Drawing patriarch = sheet.createDrawingPatriarch();
        // Places every entry of imgList on the sheet; position comes from row and col, or from the
        // virtual map when the layer id is found there.
        HttpURLConnection conn = null;
        try {
            for (int idx = 0; idx < imgList.size(); idx++) {
                int row = 0;
                int col = 0;
                String srcImg = "";
                String width = "";
                String height = "";
                JSONObject chartObject = imgList.getJSONObject(idx);
                // Row and column arrive as text and must be integers.
                col = Integer.valueOf(chartObject.getString("col"));
                row = Integer.valueOf(chartObject.getString("row"));
                width = (String) chartObject.get("width");
                height = (String) chartObject.get("height");
                srcImg = (String) chartObject.get("src");
                String layerId = chartObject.getString("layer_id");
                Object colspan = chartObject.get("colspan");
                Object rowspan = chartObject.get("rowspan");
                // A virtual id found in the cells overrides the configured position with that
                // cell's "row,col".
                Object rowAndCol = virtualMap.get(layerId);
                if (null != rowAndCol){
                    String[] split = String.valueOf(rowAndCol).split(",");
                    row = Integer.parseInt(split[0]);
                    col = Integer.parseInt(split[1]);
                }
                // "px" is stripped only when both sizes carry it, e.g. "120px" becomes "120".
                if (height.contains("px") && width.contains("px")) {
                    height = height.substring(0, height.lastIndexOf("px"));
                    width = width.substring(0, width.lastIndexOf("px"));
                }
                // Sizes are truncated to whole pixels, e.g. "120.7" gives 120.
                BigDecimal widthBigDecimal = new BigDecimal(width);
                int widthInt = widthBigDecimal.intValue();
                BigDecimal heightBigDecimal = new BigDecimal(height);
                int heightInt = heightBigDecimal.intValue();

                byte[] byteData;
                // Paths under /jmreport/img/ are read from the upload directory after URL
                // decoding.
                if (srcImg.contains("/jmreport/img/")) {
                    //本系统上传的图片，从上传目录读取
                    byteData = readLocalImage(URLDecoder.decode(srcImg.substring(srcImg.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
                } else if (srcImg.contains("http")) {
                    //只取公网地址的图片，不访问本机及内网地址
                    SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
                    // An http address is checked by SsrfFileTypeFilter before it is opened.
                    URL url = new URL(srcImg);
                    // Any address containing "https" is fetched through HttpsUtil; other http
                    // addresses use a plain GET with a 50 second connect timeout.
                    if (srcImg.contains("https")) {
                        byteData = HttpsUtil.httpGet(srcImg);
                    }else{
                        // HttpURLConnection对象
                        conn = (HttpURLConnection) url.openConnection();
                        // 设置请求方法为GET
                        conn.setRequestMethod("GET");
                        // 超时响应时间为50秒
                        conn.setConnectTimeout(50 * 1000);
                        // 通过输入流获取图片数据
                        InputStream inStream = conn.getInputStream();
                        // 得到图片的二进制数据
                        byteData = readStream(inStream);
                    }
                } else {
                    //本地图片，获取upload服务器中的本地文件
                    byteData = readLocalImage(srcImg);
                }
                // Images that could not be read are skipped.
                if (null == byteData) {
                    continue;
                }
                int endCol = 0;
                // cellMap holds the merge end of this cell as "endRow,endCol" when it starts a
                // merged region.
                String merged = cellMap.get(row + "," + col);
                int endRow = 0;
                // Given spans decide the end cell directly, e.g. row 2 with rowspan 3 ends at row
                // 5.
                if (null != colspan && null != rowspan) {
                    endRow = row + Integer.parseInt(rowspan.toString());
                    endCol = col + Integer.parseInt(colspan.toString());
                } else {
                    // Without spans the end row comes from the merge end, or from height / 25
                    // rounded, e.g. 100 pixels gives 4 rows.
                    if (OkConvertUtils.isNotEmpty(merged)) {
                        String mergedEnd = merged.split(",")[0];
                        endRow = Integer.parseInt(mergedEnd) - row;
                    } else {
                        //float转int防止小数点情况的重复出现。
                        endRow = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                    }
                    // A positive result from findRowAfterHeight overrides that estimate with an
                    // absolute row index.
                    Integer lastRow = findRowAfterHeight(sheet, row, Integer.parseInt(height));
                    if (lastRow > 0) {
                        endRow = lastRow;
                    } else {
                        endRow = row + endRow;
                    }
                    // Columns are estimated at 100 pixels each with half-up rounding, e.g. width
                    // 250 gives "3".
                    endCol = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                    endCol = col + endCol;
                }

                Object isBackendImg = chartObject.get("isBackend");
                // Images marked isBackend become background pictures of the sheets rather than
                // floating pictures.
                if (null != isBackendImg && (Boolean) isBackendImg) {
                    //excel背景图片
                    int pictureIdx = workbook.addPicture(byteData, Workbook.PICTURE_TYPE_PNG);
                    // The picture part is linked to every sheet of the plain workbook through an
                    // image relationship.
                    XSSFPictureData xssfPictureData = workbook.getAllPictures().get(pictureIdx);
                    try {
                        // Any failure while linking falls back to placing the image as a normal
                        // anchored picture.
                        for (int j = 0; j < workbook.getNumberOfSheets(); j++) {
                            XSSFSheet xssfSheet = workbook.getSheetAt(j);
                            PackagePartName ppn = xssfPictureData.getPackagePart().getPartName();
                            String relType = XSSFRelation.IMAGES.getRelation();
                            PackageRelationship pr = xssfSheet.getPackagePart()
                                    .addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                            xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
                        }
                    } catch (Exception e) {
                        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, widthInt, heightInt * 3 / 4, col, row, endCol, endRow);
                        patriarch.createPicture(anchor, workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
                    }
                } else {
                    // The anchor spans from (col, row) to (endCol, endRow), with the width and
                    // height values used as the end offsets.
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, widthInt, heightInt * 3 / 4, col, row, endCol, endRow);
                    patriarch.createPicture(anchor, workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
                }
            }
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (ProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Resolves a path inside the upload directory and returns its bytes, or null when the path
     * leaves that directory or cannot be read.
     */
    private byte[] readLocalImage(String srcImg) {
        // The "/jmreport/img" prefix is removed, with or without its leading slash, leaving a path
        // relative to the upload directory.
        if (srcImg.startsWith("/jmreport/img")) {
            srcImg = srcImg.replaceFirst("/jmreport/img", "");
        } else if (srcImg.startsWith("/jmreport/img".substring(1))) {
            srcImg = srcImg.replaceFirst("/jmreport/img".substring(1), "");
        }
        //本地图片，获取upload服务器中的本地文件
        String uploadPath = jimuReportUploadConfig.getPath().getUpload();
        // Both paths are made absolute and normalized before the check below, so "a/../../x" is
        // resolved first.
        File imageDir = new File(uploadPath + File.separator + srcImg);
        byte[] fileByte = null;
        // The upload directory is normalized the same way, so the startsWith check compares like
        // with like.
        Path basePath = new File(uploadPath + File.separator).toPath().toAbsolutePath().normalize();
        Path imagePath = imageDir.toPath().toAbsolutePath().normalize();
        // A path that resolves outside the upload directory, e.g. through "..", is refused with
        // null.
        if (!imagePath.startsWith(basePath)) {
            logger.warn("图片路径不在上传目录内：" + srcImg);
            return null;
        }
        try {
            // A read error is printed and null is returned.
            fileByte = Files.readAllBytes(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileByte;
    }

    /**
     * 添加背景图片
     */
    private void addBackgroundImage(Sheet sheet, XSSFWorkbook workbook, JSONObject backgroungList) {
        sheet.createDrawingPatriarch();
        HttpURLConnection conn = null;
        String srcImg = "";
        Object width = "";
        Object height = "";
        width = backgroungList.get("width");
        height = backgroungList.get("height");
        srcImg = backgroungList.getString("path");
        // Uses the same loading rules as cell pictures: upload directory, checked http(s) address
        // or local file.
        byte[] byteData = loadImageBytes(srcImg);

        //excel背景图片
        XSSFPictureData xssfPictureData = null;
        int pictureIdx = 0;
        try {
            // A null byte array makes addPicture throw, which is caught and leaves the sheet
            // without a background.
            pictureIdx = workbook.addPicture(byteData, Workbook.PICTURE_TYPE_PNG);
            xssfPictureData = workbook.getAllPictures().get(pictureIdx);
        } catch (NullPointerException e) {
            logger.debug("数据为空", e.getMessage());
        }
        // The picture is linked only when it was added.
        if (xssfPictureData != null) {
            // The loop starts at the last sheet, so only the sheet just created gets this
            // background.
            for (int j = workbook.getNumberOfSheets() - 1; j < workbook.getNumberOfSheets(); j++) {
                XSSFSheet xssfSheet = workbook.getSheetAt(j);
                PackagePartName ppn = xssfPictureData.getPackagePart().getPartName();
                String relType = XSSFRelation.IMAGES.getRelation();
                PackageRelationship pr = xssfSheet.getPackagePart()
                        .addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
            }
        }
    }

    /**
     * Places chart images decoded from each chart's base64 url, trimming the anchor so the picture
     * keeps the chart's own pixel size.
     */
    private void addChartImages(Sheet sheet, SXSSFWorkbook workbook, JSONArray chartList, Map<String, Object> virtualMap, JSONObject colsJson, JSONObject rowJson) {
        // 2.新建一个画板
        Drawing drawing = sheet.createDrawingPatriarch();
        HttpURLConnection conn = null;
        try {
            for (int g = 0; g < chartList.size(); g++) {
                int row = 0;
                int col = 0;
                String srcImg = "";
                String width = "";
                String height = "";
                JSONObject chartObject = chartList.getJSONObject(g);
                col = Integer.valueOf(chartObject.getString("col"));
                row = Integer.valueOf(chartObject.getString("row"));
                width = String.valueOf(chartObject.get("width"));
                height = String.valueOf(chartObject.get("height"));
                srcImg = (String) chartObject.get("url");
                String layerId = chartObject.getString("layer_id");
                // A virtual id found in the cells overrides the configured position.
                Object rowAndCol = virtualMap.get(layerId);
                if (null != rowAndCol){
                    String[] split = String.valueOf(rowAndCol).split(",");
                    row = Integer.parseInt(split[0]);
                    col = Integer.parseInt(split[1]);
                }
                //图表图片为base64数据
                if (!OkConvertUtils.isEmpty(srcImg)) {
                    // Charts without a url are skipped.
                    byte[] imageByte = new byte[0];
                    imageByte = OkConvertUtils.decodeBase64(srcImg);
                    byte[] byteData = imageByte;
                    int i = 0;
                    float resHeight = Float.parseFloat(height);
                    // Counts up to 99 existing rows from the chart's row and subtracts their
                    // heights from the chart height; the count stops at the first missing row.
                    for (int j = row; j < (row + 99); j++) {
                        Row r = sheet.getRow(j);
                        if (r == null) {
                            break;
                        }
                        i++;
                        resHeight = resHeight - r.getHeightInPoints();
                    }
                    Object colspan = chartObject.get("colspan");
                    Object rowspan = chartObject.get("rowspan");

                    int n = 0;
                    // Spans are used when both are present and at least one is non-zero.
                    boolean flag = (null != colspan && null != rowspan && (0 != Integer.parseInt(colspan.toString()) || 0 != Integer.parseInt(rowspan.toString())));
                    // With spans the picture ends at row + rowspan and col + colspan.
                    if (flag) {
                        i = row + Integer.parseInt(rowspan.toString());
                        n = col + Integer.parseInt(colspan.toString());
                    } else {
                        // Otherwise rows left over by the loop are added from the remaining
                        // height, and columns are estimated at 100 pixels each.
                        i = i + Integer.parseInt(String.format("%.0f", resHeight * 3 / 4));
                        n = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                        n = col + n;
                    }
                    //修复图表偏移
                    int xWidth = 0;
                    // Sums the design widths of the covered columns, 100 pixels for a column with
                    // no setting.
                    for (int k = col; k < n; k++) {
                        Object colConfig = colsJson.get(k);
                        //如果设置了列宽度
                        if (OkConvertUtils.isNotEmpty(colConfig)) {
                            JSONObject value = (JSONObject) colConfig;
                            Object newWidth = value.get("width");
                            xWidth = xWidth + Integer.valueOf(String.valueOf(newWidth));
                        } else {
                            //默认宽度为100
                            xWidth = xWidth + 100;
                        }
                    }

                    // Only the integer part of the width is kept, e.g. "300.5" becomes "300".
                    if (OkConvertUtils.isNotEmpty(width)) {
                        if (width.contains(".")) {
                            width = width.substring(0, width.indexOf("."));
                        }
                    }
                    // The excess of the columns over the chart width is what the anchor pulls
                    // back, e.g. 3 columns of 120 against 300 gives 60; a smaller sum gives 0.
                    if (xWidth > Integer.parseInt(width)) {
                        xWidth = xWidth - Integer.parseInt(width);
                    } else {
                        //负数情况设置为0
                        xWidth = 0;
                    }
                    //像素转pt
                    xWidth = xWidth * 3 / 4;
                    // Row heights are summed the same way, 25 pixels for rows with no height.
                    int yHeight = 0;
                    // Iterates from the chart's row up to the end row worked out above.
                    for (int j = row; j < i; j++) {
                        Object rowJ = rowJson.get(j);
                        //如果设置了行数据
                        if (OkConvertUtils.isNotEmpty(rowJ)) {
                            JSONObject rowObject = (JSONObject) rowJ;
                            Object rowHeight = rowObject.get("height");
                            if (OkConvertUtils.isNotEmpty(rowHeight)) {
                                yHeight = yHeight + Integer.parseInt(rowHeight.toString());
                            } else {
                                //默认高度为25
                                yHeight = yHeight + 25;
                            }
                        } else {
                            //默认高度为25
                            yHeight = yHeight + 25;
                        }
                    }
                    if (OkConvertUtils.isNotEmpty(height)) {
                        if (height.contains(".")) {
                            height = height.substring(0, height.indexOf("."));
                        }
                    }
                    // The excess of the rows over the chart height is pulled back, clamped at 0.
                    if (yHeight > Integer.parseInt(height)) {
                        yHeight = yHeight - Integer.parseInt(height);
                    } else {
                        //负数情况设置为0
                        yHeight = 0;
                    }
                    //像素转pt
                    yHeight = yHeight * 3 / 4;
                    //添加图片生成的参数
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, -(12700 * (xWidth)), -(12700 * (yHeight)), col, row, n, i);
                    // The negative end offsets are in EMU at 12700 per point, e.g. 60 pixels gives
                    // 45 points, so the right edge moves back by 571500.
                    drawing.createPicture(anchor, workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places barcode or QR code pictures whose images are found in echartBaseList by layer id.
     */
    private void addBarcodeImages(Sheet sheet, Workbook workbook, JSONArray jsonArray, List echartBaseList, Map<String, Object> virtualMap) {
        // 2.新建一个画板
        Drawing patriarch = sheet.createDrawingPatriarch();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject chartObject = jsonArray.getJSONObject(i);
            int row = 0;
            int col = 0;
            String width = "";
            String height = "";
            col = Integer.valueOf(chartObject.getString("col"));
            row = Integer.valueOf(chartObject.getString("row"));
            width = String.valueOf(chartObject.get("width"));
            height = String.valueOf(chartObject.get("height"));
            String layerId = (String) chartObject.get("layer_id");
            String baseImg = "";
            // A virtual id found in the cells overrides the configured position.
            Object rowAndCol = virtualMap.get(layerId);
            if (null != rowAndCol){
                String[] split = String.valueOf(rowAndCol).split(",");
                row = Integer.parseInt(split[0]);
                col = Integer.parseInt(split[1]);
            }
            //解析base64
            for (int j = 0; j < echartBaseList.size(); j++) {
                // The last entry whose id equals the layer id supplies the base64 image.
                Map echartBase = (Map) echartBaseList.get(j);
                Object id = echartBase.get("id");
                if (layerId.equals(id.toString())) {
                    baseImg = (String) echartBase.get("base64");
                }
            }
            byte[] imageByte = new byte[0];
            // The png data URL prefix is stripped before decoding; generated entries carry no
            // prefix.
            imageByte = OkConvertUtils.decodeBase64(baseImg.replace("data:image/png;base64,", ""));
            byte[] byteData = imageByte;
            // 添加图片生成的参数
            // col1, 自己列的索引
            // row1, 自己行的索引
            // col2, 结束列
            // row2, 结束行
            Object colspan = chartObject.get("colspan");
            Object rowspan = chartObject.get("rowspan");
            int endCol = 0;
            int endRow = 0;
            Float.parseFloat(height);
            // Spans decide the end cell when both are given.
            if (null != colspan && null != rowspan) {
                endRow = row + Integer.parseInt(rowspan.toString());
                endCol = col + Integer.parseInt(colspan.toString());
            } else {
                //float转int防止小数点情况的重复出现。
                endRow = row + Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                endCol = col + Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
            }
            //使用XSSF模式生成
            XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height) * 3 / 4, col, row, endCol, endRow);
            // The anchor's end offsets are the pixel width and three quarters of the height.
            patriarch.createPicture(anchor, workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
        }
    }


    /**
     * 从输入流中获取字节数组
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        // Reads the stream to its end in 1 KB chunks and returns all bytes.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        // The stream is closed here; the caller does not close it.
        inStream.close();
        return outStream.toByteArray();
    }


    /**
     * 获取当前行及下面几行的高度情况
     *
     * @param sheet
     * @param startRow    当前行
     * @param startHeight 当前行高度
     */
    public Integer findRowAfterHeight(Sheet sheet, Integer startRow, float startHeight) {
        // Walks the sheet's existing rows in order, with n counting rows visited, not row numbers.
        // It sums heights in points from position startRow and returns the position where the sum
        // comes within 10 of the target or passes it. Example: 20-point rows with target 60 from
        // row 0 give sums 20, 40, 60, so 2 is returned.
        int n = 0;
        Double endHeight = 0.0;
        // The iterator visits only rows that exist, so n equals the row index only when no rows
        // are missing.
        for (Row row : sheet) {
            // Heights are summed only from the start row onward.
            if (startRow <= n) {
                endHeight = endHeight + row.getHeightInPoints();
            }
            // Position 0 is never returned, so a result of 0 means the target was never reached.
            if (endHeight != 0.0 && (startHeight - endHeight) <= 10 && n > 0) {
                return n;
            }
            // Stops once the summed height reaches or passes the target.
            if (endHeight >= startHeight && n > 0) {
                //返回对应的超过图片宽度的单元格
                return n;
            }
            n++;
        }
        // 0 tells the caller to use its own estimate.
        return 0;
    }

    /**
     * 获取当前单元格下面几列的宽度情况
     *
     * @param width 传入的宽度
     */
    public Integer findColumnAfterWidth(Sheet sheet, Integer startRow, Integer startCol, float width) {
        //像素宽度
        float endWidth = 0;
        // Sums pixel widths of the row's existing cells from startCol; it returns the column where
        // the total reaches the width, or comes within 30 pixels of it, and 0 when neither
        // happens.
        Row row = sheet.getRow(startRow);
        for (Cell cell : row) {
            if (cell.getColumnIndex() >= startCol) {
                float columnWidthInPixels = sheet.getColumnWidthInPixels(cell.getColumnIndex());
                endWidth += columnWidthInPixels;
                if (endWidth >= width) {
                    //返回对应的超过图片宽度的单元格
                    return cell.getColumnIndex();
                }
                // Example: width 200 with 90-pixel columns gives 90, then 180, and 200 - 180 = 20
                // < 30, so the second column is returned.
                float v = width - endWidth;
                if (v < 30) {
                    //返回对应的超过图片宽度的单元格
                    return cell.getColumnIndex();
                }
            }
        }
        return 0;
    }

    /**
     * Text version of parseDateCell for big data mode: it returns the date formatted with the
     * style's SimpleDateFormat, or "" when the cell is not a date cell.
     */
    public String formatDateText(JSONObject cellTextJson, Map mapstyle, String text) throws Exception {
        //===========处理style里面的时间类型===============
        String cellStyle = cellTextJson.getString("style");
        // Without a style, format or date format the result is "", which tells writeCell to use
        // the raw text.
        JSONObject json = (JSONObject) mapstyle.get(cellStyle);
        if (null == json || cellStyle == null || "null".equals(cellStyle)) {
            return "";
        }
        Object format = json.get("format");
        if (null == format) {
            return "";
        }
        //时间格式化
        SimpleDateFormat format1 = ReportUtil3.getDateFormat(format.toString());
        // No SimpleDateFormat for this format means the cell is not a date cell.
        if (null == format1) {
            return "";
        }
        if (OkConvertUtils.isEmpty(text)) {
            return "";
        }
        // As in parseDateCell, a 13-character text is not trusted as a parsed date and is tried as
        // a timestamp next.
        Date date = ReportUtil3.parseDate(text);
        if (null != date && text.length() != 13) {
            try {
                String dateText = format1.format(date);
                logger.debug("日期格式化之后的文本：" + dateText);
                return dateText;
            } catch (Exception e) {
                logger.debug("日期格式不正确：" + e.getMessage());
                return "";
            }

        }
        // JmReportUtil tries the text as a timestamp; a non-empty result is used.
        String formatted = JmReportUtil.formatTimestampText(text, format1);
        if (OkConvertUtils.isNotEmpty(formatted)) {
            return formatted;
        }
        // The last attempt uses the legacy Date(String) parser; failure gives "".
        try {
            date = new Date(text);
            formatted = format1.format(date);
            return formatted;
        } catch (IllegalArgumentException e) {
            logger.debug("不合法的参数:" + e.getMessage());
            return "";
        }
    }

    /**
     * 画多行标记的文本
     *
     * @param workbook    workbook对象
     * @param sheet       sheet对象
     * @param lineStartMap 坐标位置
     * @param styleMap    样式位置
     * @param locationMap 坐标
     */
    private void drawLineTexts(Workbook workbook, Sheet sheet, Map<String, String> lineStartMap, Map<String, String> cellMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap) {
        // For each recorded split-line cell, sizes the cell or its merged area in points and
        // clears the text. It then draws the split either as one rendered image on streaming
        // sheets, or as spaced text plus line shapes on plain sheets.
        Set keySet = locationMap.keySet();
        Iterator<String> iterator = keySet.iterator();
        for (; iterator.hasNext(); ) {
            String str = iterator.next();
            List list = locationMap.get(str);
            String rownum = (String) list.get(0);
            String cellnum = (String) list.get(1);
            // The recorded cell was created by the row writer, so the row and cell exist.
            Cell cell = sheet.getRow(Integer.parseInt(rownum)).getCell(Integer.parseInt(cellnum));
            String cellValueByCell = ReportUtil3.cellToString(cell);
            // The text is read back from the sheet, and only texts still holding "|" are drawn.
            if (cellValueByCell.contains("|")) {
                String line = lineStartMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                String merge = cellMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                JSONObject styleObject = styleMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());
                Row row = sheet.getRow(Integer.parseInt(rownum));
                // Pixels become points by 3/4 after truncation to whole pixels, e.g. 100 pixels
                // gives 75.
                int columnWidthInPixels = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex()) * 3 / 4;
                // The row height is already in points and is scaled by 3/4 again after truncation,
                // e.g. 20.5 gives 20 and then 15.
                int heightInPoints = (int) row.getHeightInPoints() * 3 / 4;
                if (OkConvertUtils.isNotEmpty(line)) {
                    int width = 0;
                    int height = 0;
                    int endRow = Integer.parseInt(rownum);
                    int endCell = Integer.parseInt(cellnum);
                    //合并单元格时累加宽高
                    if (OkConvertUtils.isNotEmpty(merge)) {
                        // The merge end "endRow,endCol" extends the drawing to the whole merged
                        // region.
                        String[] split = merge.split(",");
                        int mergeRow = Integer.parseInt(split[0]);
                        int mergeCol = Integer.parseInt(split[1]);
                        endRow = mergeRow;
                        endCell = mergeCol;

                        // Adds the heights of the merged rows after the first, skipping rows that
                        // do not exist.
                        for (int i = row.getRowNum() + 1; i < mergeRow + 1; i++) {
                            Row nextRow = sheet.getRow(i);
                            if (nextRow != null) {
                                height += (int) sheet.getRow(i).getHeightInPoints() * 3 / 4;
                            }
                        }
                        // Adds the widths of the merged columns after the first.
                        for (int i = cell.getColumnIndex() + 1; i < mergeCol + 1; i++) {
                            width += (int) sheet.getColumnWidthInPixels(i) * 3 / 4;
                        }
                    }
                    // Totals include the first cell plus the merged extra rows and columns.
                    columnWidthInPixels = columnWidthInPixels + width;
                    heightInPoints = heightInPoints + height;
                    //清空单元格内容
                    cell.setCellValue("");
                    // Streaming sheets draw the whole split cell as one picture rendered by
                    // ReportUtil3.
                    if (sheet instanceof SXSSFSheet) {
                        try {
                            // The picture is rendered at the cell's size from the cell text, line
                            // type and style.
                            byte[] image = ReportUtil3.renderTextImage(cellValueByCell, line, columnWidthInPixels, heightInPoints, styleObject);
                            Drawing patriarch = sheet.createDrawingPatriarch();
                            // 起始坐标位置(相对于所在单元格位置)，
                            XSSFClientAnchor anchor = new XSSFClientAnchor(12700, 12700, -12700, -12700, Integer.parseInt(cellnum), Integer.parseInt(rownum), endCell + 1, endRow + 1);
                            // The anchor is inset by 12700 EMU (one point) on each side and moves
                            // and resizes with the cells.
                            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            patriarch.createPicture(anchor, workbook.addPicture(image, Workbook.PICTURE_TYPE_JPEG));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Plain sheets keep the text in the cell and draw the lines as shapes.
                    if (sheet instanceof XSSFSheet) {
                        try {
                            drawLineText(cellValueByCell, workbook, sheet, columnWidthInPixels, heightInPoints, line, Integer.parseInt(rownum), Integer.parseInt(cellnum), endRow + 1, endCell + 1, styleObject);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 画多行标记的文本
     *
     * @param text
     */
    public static void drawLineText(String text, Workbook workbook, Sheet sheet, int width, int height, String lineType, int startRow, int startCell, int endRow, int endCell, JSONObject styleObject) {
        // Splits the text on "|" into two or three parts, writes them padded into the cell, and
        // draws one or two diagonal lines whose ends are offset to separate the parts.
        String[] split = text.split("\\|");
        int length = split.length;
        //获取单元格
        Cell cell = sheet.getRow(startRow).getCell(startCell);

        //设置单元格样式
        CellStyle cellStyle = cell.getCellStyle();
        //设置自动换成
        cellStyle.setWrapText(true);
        //注意：从 workbook 中获取 font对象，而不是创建new font 对象
        Font fontAt = workbook.getFontAt(cellStyle.getFontIndex());
        //设置字体
        fontAt.setFontName("Microsoft YaHei");
        fontAt.setFontHeightInPoints((short) 10);
        // The helper creates anchors for drawLineAnchors.
        CreationHelper helper = workbook.getCreationHelper();
        String color = "";
        //获取line颜色
        if (null != styleObject && styleObject.containsKey("color")) {
            color = styleObject.getString("color");
        }
        // "lefttop" lines start at the top-left corner and use their own text layout.
        if (lineType.equals("lefttop")) {
            cell.setCellValue(buildLeftTopText(split, width, height));

            Drawing drawing = sheet.createDrawingPatriarch();
            // Two parts are split by one diagonal across the whole area.
            if (split.length == 2) {
                //画对角线
                ReportUtil3.addBorderShape(drawing, drawing.createAnchor(0, 0, 0, 0, startCell, startRow, endCell, endRow), lineType, color);
            }
            // Three parts get two lines: one ends 1/2.5 of the height above the bottom, and the
            // other a quarter of the width before the right edge.
            if (split.length == 3) {
                //画对角线
                ReportUtil3.addBorderShape(drawing, drawing.createAnchor(0, 0, 0, -(int) (height / 2.5) * 12700, startCell, startRow, endCell, endRow), lineType, color);
                // Offsets convert points to EMU at 12700 per point, e.g. width 100 gives -25 *
                // 12700 = -317500.
                ReportUtil3.addBorderShape(drawing, drawing.createAnchor(0, 0, -(width / 4) * 12700, 0, startCell, startRow, endCell, endRow), lineType, color);
            }
        } else {
            // Other line types draw one line less than the number of parts.
            cell.setCellValue(buildLineText(split, width, height));
            //创建线条
            drawLineAnchors(sheet, helper, startCell, startRow, endCell, endRow, height, width, length - 1, lineType, color);
        }
        //一定要重新设置样式，因为cell最初的样式和这边设置的font不一样，如果不重新设置的话，
        // 得到cell中style的font和cell中原有的font不一样。
        cellStyle.setFont(fontAt);
        // The style is set back on the cell so it picks up the font changed above.
        cell.setCellStyle(cellStyle);
    }

    /***
     * 画线的模式，left-top [左-上]
     * @param split
     * [起始时间, 终止时间, 状态]
     * [终止时间, 状态]
     * [状态]
     * @param width
     * @param height
     * @return
     */
    public static String buildLeftTopText(String[] split, int width, int height) {
        // Lays out parts for a top-left split using spaces and newlines. Spaces start at width / 4
        // and shrink with part lengths; newlines are height / 20. Two parts put split[1] at the
        // right, then newlines, then split[0]; three parts put split[2] at the right, then
        // split[0] and split[1] on the next line.
        int length = split.length;
        if (length < 1 && length > 3) {
            return "";
        }
        // Example: width 200 starts at 50 spaces.
        int withEmpty = width / 4;
        // Two parts: for width 200 and a one-character split[1], 50 - 2 = 48 spaces; a width under
        // 150 removes three more per character.
        if (length == 2) {
            withEmpty = withEmpty - split[1].length() * 2;
            if (width < 150) {
                withEmpty = withEmpty - split[1].length() * 3;
            }
        } else {
            //3.其他，如果长度为3则减去长度的2倍
            if (width < 186) {
                //如果小于一定宽度，需要移动多一点结束日期
                withEmpty = withEmpty - split[2].length() * 2;
            }
            // Narrow cells remove more spaces before split[2], so the right-hand text does not
            // wrap.
            if (width < 160) {
                if (split[2].length() == 2) {
                    withEmpty = withEmpty - split[2].length() * 2;
                } else if (split[2].length() > 2) {
                    withEmpty = withEmpty - split[2].length();
                }
            }
            // Every three-part layout removes twice the length of split[2], and once more when it
            // is longer than 3.
            withEmpty = withEmpty - split[2].length() * 2;
            if (split[2].length() > 3) {
                withEmpty = withEmpty - split[2].length();
            }
        }
        String empty = "";
        //计算构建结束时间前面空格
        StringBuilder emptyBuilder = new StringBuilder();
        for (int i = 0; i < withEmpty; i++) {
            emptyBuilder.append(" ");
        }
        // Height 40 gives 2 newlines between the upper and lower text.
        int heightEmpty = height / 20;
        //为两个的情况，追加状态
        if (length == 2) {
            emptyBuilder.append(split[1]);
        } else {
            emptyBuilder.append(split[2]);
        }
        // The newlines follow the right-hand text.
        for (int i = 0; i < heightEmpty; i++) {
            emptyBuilder.append("\n");
        }
        // Two parts end with split[0] on the lower line, e.g. 48 spaces, "B", two newlines, "A".
        if (length == 2) {
            emptyBuilder.append(split[0]);
        }
        empty = emptyBuilder.toString();

        //3.其他，如果长度为3则减去长度的2倍
        if (length == 3) {
            //起始时间添加末尾空格，计算其余空格数
            emptyBuilder.append(split[0]);
            // The gap between split[0] and split[1] on the lower line also starts at width / 4.
            int newLength = width / 4;
            if (width < 270) {
                newLength = newLength - split[0].length() * 2 - split[1].length() * 2;
            }
            if (width < 160) {
                newLength = newLength - split[0].length() - split[1].length();
            }
            // Every three-part layout removes the lengths of both lower parts once more.
            newLength = newLength - split[0].length() - split[1].length();
            if (split[0].length() > 3) {
                newLength = newLength - split[0].length();
            }
            if (split[1].length() > 3) {
                if (width > 270) {
                    newLength = newLength - split[1].length() * 2;
                } else {
                    newLength = newLength - split[1].length();
                }
            }
            // A negative count adds no spaces.
            StringBuilder newEmptyBuilder = new StringBuilder();
            for (int j = 0; j < newLength; j++) {
                newEmptyBuilder.append(" ");
            }
            // Result for three parts: spaces, split[2], newlines, split[0], spaces, split[1].
            empty = emptyBuilder.toString() + newEmptyBuilder.toString() + split[1];
        }
        return empty;
    }

    /**
     * 多行标记的文本--目前只能使用到小于3个标记的字符，不然会出现单元格错误
     *
     */
    public static String buildLineText(String[] split, int width, int height) {
        // Lays out parts for the other line types. Two parts become split[0], newlines, spaces,
        // split[1]; three parts become split[0], spaces, split[1] on the first line, then
        // newlines, spaces and split[2].
        int length = split.length;
        if (length < 1 && length > 3) {
            return "";
        }
        // Width 200 starts at 50 spaces.
        int withEmpty = width / 4;
        if (length == 2) {
            withEmpty = withEmpty - split[1].length() * 2;
            if (width < 150) {
                withEmpty = withEmpty - split[1].length() * 3;
            }
        } else {
            // The three-part value computed in this branch is not read later; the three-part
            // layout below uses emptyLength.
            if (width < 240) {
                if (split[2].length() > 3) {
                    withEmpty = withEmpty - split[2].length();

                }
                withEmpty = withEmpty - split[2].length();
            }
            withEmpty = withEmpty - split[2].length();
        }
        String empty = "";
        // Height 40 gives 2 newlines.
        int heightEmpty = height / 20;
        //计算构建结束时间前面空格
        StringBuilder emptyBuilder = new StringBuilder();
        // The first part always starts the text.
        emptyBuilder.append(split[0]);
        // Example: width 200, height 40 and ["A","B"] give "A", two newlines, 48 spaces, "B".
        if (length == 2) {
            //为两个的情况，追加状态
            for (int i = 0; i < heightEmpty; i++) {
                emptyBuilder.append("\n");
            }
            for (int i = 0; i < withEmpty; i++) {
                emptyBuilder.append(" ");
            }
            emptyBuilder.append(split[1]);
        }
        empty = emptyBuilder.toString();

        // Three parts use one gap length, emptyLength, for both lines.
        if (length == 3) {
            int emptyLength = width / 4;
            // Example: width 200 and ["A","B","C"] give 50 - 2 - 2 = 46 spaces.
            emptyLength = emptyLength - split[0].length() * 2 - split[1].length() * 2;
            if (width < 150) {
                emptyLength = emptyLength - split[0].length() * 2 - split[1].length() * 2;
            }
            // A middle part longer than 2 shortens the gap once more, and twice when the width is
            // under 260.
            if (split[1].length() > 2) {
                if (width < 260) {
                    emptyLength = emptyLength - split[1].length();
                }
                emptyLength = emptyLength - split[1].length();
            }
            if (split[0].length() > 3) {
                emptyLength = emptyLength - split[0].length();
            }
            String newEmpty = " ";
            StringBuilder newEmptyBuilder = new StringBuilder();
            for (int j = 0; j < emptyLength; j++) {
                newEmptyBuilder.append(" ");
            }
            // First line: split[0], the gap, split[1].
            emptyBuilder.append(newEmptyBuilder.toString()).append(split[1]);
            for (int j = 0; j < heightEmpty; j++) {
                emptyBuilder.append("\n");
            }
            for (int j = 0; j < emptyLength; j++) {
                emptyBuilder.append(" ");
            }
            // Result for the example: "A", 46 spaces, "B", two newlines, 46 spaces, "C".
            empty = emptyBuilder.toString() + split[2];
        }
        return empty;
    }

    /**
     * 多行标记的文本画线
     *
     * @param sheet     sheet
     * @param helper    帮助类
     * @param startCell 开始列
     * @param startRow  开始行
     * @param endCell   合并之后的结束列
     * @param endRow    合并之后的结束行
     * @param height    单元格高度
     * @param width     单元格宽度
     * @param num       线条数量
     * @param lineType  线条样式
     * @param color     标记颜色
     */
    public static void drawLineAnchors(Sheet sheet, CreationHelper helper, int startCell, int startRow, int endCell, int endRow, int height, int width, int num, String lineType, String color) {
        //画斜线
        if (num == 1) {
            // One line runs corner to corner across the whole cell area.
            Drawing drawing = sheet.createDrawingPatriarch();
            //创建锚点，注意此处创建一定要用helper的，实际上生成一个ClientAnchor的一个实现类
            ClientAnchor anchor = helper.createClientAnchor();
            // Column and row bounds are the cell area as passed, with the ends one past the last
            // cell.
            anchor.setCol1(startCell);
            anchor.setRow1(startRow);
            anchor.setCol2(endCell);
            anchor.setRow2(endRow);
            //画对角线
            ReportUtil3.addBorderShape(drawing, anchor, lineType, color);
        } else if (num == 2) {
            //创建锚点，注意此处创建一定要用helper的，实际上生成一个ClientAnchor的一个实现类
            Drawing drawing = sheet.createDrawingPatriarch();
            // Two lines start from the same corner and end at different points to split the area
            // in three.
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(startCell);
            anchor.setRow1(startRow);
            anchor.setCol2(endCell);
            anchor.setRow2(endRow);
            // The first line ends a quarter of the width before the right edge, in EMU at 12700
            // per point, e.g. width 100 gives -317500.
            anchor.setDx2(-(width / 4) * 12700);
            //画对角线
            ReportUtil3.addBorderShape(drawing, anchor, lineType, color);

            // The second anchor is separate so its offset does not change the first line.
            ClientAnchor anchor1 = helper.createClientAnchor();
            Drawing drawing1 = sheet.createDrawingPatriarch();
            anchor1.setCol1(startCell);
            anchor1.setRow1(startRow);
            anchor1.setCol2(endCell);
            anchor1.setRow2(endRow);
            // The second line starts 1/2.5 of the height down from the top, e.g. height 50 gives
            // 20 points, 254000 EMU.
            anchor1.setDy1((int) (height / 2.5) * 12700);
            //画对角线
            ReportUtil3.addBorderShape(drawing1, anchor1, lineType, color);
        }
    }

    /**
     * 添加单元格中的图片、二维码和条形码
     */
    private void addCodeImages(Sheet sheet, SXSSFWorkbook workbook, List<Map<String, Object>> codeList, Map<String, String> cellMap, Map<String, Object> virtualMap, JSONObject displayConfig) {
        // Draws the pictures, barcodes and QR codes recorded by writeCell, caching picture bytes
        // by address so a repeated address is read once.
        Map httpImgMapCache = new HashMap<>();
        Drawing patriarch = sheet.createDrawingPatriarch();
        for (int i = 0; i < codeList.size(); i++) {
            logger.debug("第" + i + "个二维码或者条形码");
            Map stringObjectMap = codeList.get(i);
            int row = 0;
            int col = 0;
            col = Integer.valueOf(stringObjectMap.get("cell").toString());
            row = Integer.valueOf(stringObjectMap.get("row").toString());
            String text = stringObjectMap.get("text").toString();
            String display = stringObjectMap.get("display").toString();
            Map widthAndHeight = (Map) stringObjectMap.get("WidthAndHeight");
            Integer width = (Integer) widthAndHeight.get("width");
            // The recorded height is in points and is scaled by 3/4 again, e.g. 20 gives 15.
            Integer height = ((Integer) widthAndHeight.get("height")).intValue() * 3 / 4;
            byte[] codeToFile = null;
            String layerId = (String) stringObjectMap.get("layer_id");
            // A virtual id found in the cells overrides the recorded position.
            Object rowAndCol = virtualMap.get(layerId);
            if (null != rowAndCol){
                String[] split = String.valueOf(rowAndCol).split(",");
                row = Integer.parseInt(split[0]);
                col = Integer.parseInt(split[1]);
            }
            // Cells with blank text draw nothing.
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                if ("img".equals(display)) {
                    //同一图片地址只读取一次
                    if (httpImgMapCache.containsKey(text)) {
                        // The cache also stores a null result, so a failing address is not tried
                        // twice.
                        codeToFile = (byte[]) httpImgMapCache.get(text);
                    } else {
                        // Uses the same loading rules as cell images: upload directory, checked
                        // http(s) address or local file.
                        codeToFile = loadImageBytes(text);
                        httpImgMapCache.put(text, codeToFile);
                    }
                } else if ("barcode".equals(display)) {
                    // The cell's config value selects an entry of displayConfig whose JSON
                    // configures the barcode.
                    Object config = stringObjectMap.get("config");
                    JSONObject barCodeJson = new JSONObject();
                    if (null != config) {
                        Object configValue = displayConfig.get(config.toString());
                        if (OkConvertUtils.isNotEmpty(configValue)) {
                            barCodeJson = JSONObject.parseObject(configValue.toString());
                        }
                    }
                    // Barcodes are generated at the scaled cell height.
                    codeToFile = BarcodeImageUtil.createBarcodeImage(text, barCodeJson, height);
                } else {
                    // Any other display, here qrcode, is generated at the cell's width and scaled
                    // height.
                    codeToFile = BarcodeImageUtil.createCodeImage(text, display, width, height);
                }
                if (null != codeToFile) {
                    // A merged cell's picture spans to one past its merge end, so it covers the
                    // whole region.
                    String merged = cellMap.get(row + "," + col);
                    if (OkConvertUtils.isNotEmpty(merged)) {
                        String[] split = merged.split(",");
                        // Merge end "4,2" gives an anchor ending at column 3 and row 5.
                        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row, Integer.parseInt(split[1]) + 1, Integer.parseInt(split[0]) + 1);
                        patriarch.createPicture(anchor, workbook.addPicture(codeToFile, Workbook.PICTURE_TYPE_JPEG));
                    } else {
                        // Otherwise the picture covers exactly its own cell.
                        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row, col + 1, row + 1);
                        patriarch.createPicture(anchor, workbook.addPicture(codeToFile, Workbook.PICTURE_TYPE_JPEG));
                    }
                }
            }
        }
    }

    /**
     * 渲染未生成图片的echarts图表
     */
    private JSONArray renderChartImages(JSONArray chartList, JSONObject queryParam) {
        // Fills in the url of every chart that has none by rendering it on the server, and returns
        // the same array.
        for (int i = 0; i < chartList.size(); i++) {
            JSONObject jsonObject = chartList.getJSONObject(i);
            if (null != jsonObject) {
                String url = jsonObject.getString("url");
                // Charts that already carry an image are left alone.
                if (OkConvertUtils.isEmpty(url)) {
                    Integer width = jsonObject.getInteger("width");
                    Integer height = jsonObject.getInteger("height");
                    JSONObject config = jsonObject.getJSONObject("config");
                    JSONObject extData = jsonObject.getJSONObject("extData");
                    // The "backgroud" key is read as spelled in the chart JSON.
                    JSONObject backgroud = jsonObject.getJSONObject("backgroud");
                    //渲染图表
                    JimuEchartsRenderParams renderParams = new JimuEchartsRenderParams();
                    renderParams.setBackground(backgroud);
                    renderParams.setConfig(config);
                    renderParams.setDataConfig(extData);
                    renderParams.setWidth(width);
                    renderParams.setHeight(height);
                    renderParams.setQueryParam(queryParam);
                    // The query parameters are passed with the chart settings, so the chart is
                    // rendered for the same data as the export.
                    String base64 = jimuEchartsRender.render(renderParams);
                    // The result is stored as url, which addChartImages later decodes as base64.
                    jsonObject.put("url", base64);
                }
            }
        }
        return chartList;
    }


    /**
     * 读取图片二进制数据
     */
    public byte[] loadImageBytes(String srcImg) {
        // Reads an image from the upload directory, a checked http(s) address or a local path;
        // failures return null.
        URL url;
        byte[] byteData = null;
        // A relative address is made absolute first, so the checks below see a full address.
        srcImg = JmReportUtil.toAbsoluteUrl(srcImg);
        // Addresses under /jmreport/img/ are read from the upload directory, never over the
        // network.
        if (srcImg.contains("/jmreport/img/")) {
            //本系统上传的图片，从上传目录读取
            return readLocalImage(URLDecoder.decode(srcImg.substring(srcImg.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
        }
        // Any text containing "http" is treated as a web address.
        if (srcImg.contains("http")) {
            try {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
                // The address is checked by SsrfFileTypeFilter before it is opened.
                url = new URL(srcImg);
                // Any address containing "https" uses HttpsUtil; others use a plain GET with a 50
                // second connect timeout.
                if (srcImg.contains("https")) {
                    byteData = HttpsUtil.httpGet(srcImg);
                    return byteData;
                }else {
                    // HttpURLConnection对象
                    HttpURLConnection conn = null;
                    // readStream closes the input stream after reading it.
                    conn = (HttpURLConnection) url.openConnection();
                    // 设置请求方法为GET
                    conn.setRequestMethod("GET");
                    // 超时响应时间为50秒
                    conn.setConnectTimeout(50 * 1000);
                    // 通过输入流获取图片数据
                    InputStream inStream = conn.getInputStream();
                    // 得到图片的二进制数据
                    byteData = readStream(inStream);
                    return byteData;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }else {
            //本地图片，获取upload服务器中的本地文件
            byteData = readLocalImage(srcImg);
        }
        // Reached with null after a caught error, or with bytes from a local file.
        return byteData;
    }

    /**
     * 获取单元格的高度和宽度
     */
    public Map<String, Integer> getCellSize(Sheet sheet, Map<String, String> cellMap, Integer rownum, Integer cellnum) {

        // Returns the pixel width and point height of a cell, extended over its merged region, and
        // clears the cell's text.
        Map map = new HashMap<>(5);
        // The merge end is "endRow,endCol" when this cell starts a merged region.
        String merge = cellMap.get(rownum + "," + cellnum);
        //行列坐标都是0开始
        Row row = sheet.getRow(rownum);
        // writeCell creates the cell before calling this, so the cell exists.
        Cell cell = row.getCell(cellnum);
        // The cell's text is cleared because a picture is drawn over it later.
        cell.setCellValue("");
        //2.1：计算像素宽度
        int columnWidthInPixels = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
        //2.2:计算行高度
        int heightInPoints = (int) row.getHeightInPoints();
        int width = 0;
        int height = 0;
        int endRow = rownum;
        int endCell = cellnum;
        // Example: a 100-pixel, 20-point cell merged to one more row of 20 points and one more
        // column of 80 pixels gives width 180 and height 40.
        if (OkConvertUtils.isNotEmpty(merge)) {
            String[] split = merge.split(",");
            int mergeRow = Integer.parseInt(split[0]);
            int mergeCol = Integer.parseInt(split[1]);
            endRow = mergeRow;
            endCell = mergeCol;
            // Rows of the merge that do not exist add nothing to the height.
            for (int i = row.getRowNum() + 1; i < mergeRow + 1; i++) {
                Row nextRow = sheet.getRow(i);
                if (nextRow != null) {
                    height += (int) sheet.getRow(i).getHeightInPoints();
                }
            }
            // Each extra merged column adds its pixel width.
            for (int i = cell.getColumnIndex() + 1; i < mergeCol + 1; i++) {
                width += (int) sheet.getColumnWidthInPixels(i);
            }
        }
        columnWidthInPixels = columnWidthInPixels + width;
        heightInPoints = heightInPoints + height;
        // Width is in pixels and height in points, as addCodeImages expects.
        map.put("width", columnWidthInPixels);
        map.put("height", heightInPoints);
        return map;
    }

    /**
     * 给定当前的cellStyle和默认的类型，设置已定义的小数点
     *
     * @param decimalPlaces   小数点
     * @param style           当前单元格的样式的唯一key
     * @param workbook        workbook
     * @param cellStyle       当前单元格对象
     * @param formart         格式化规则
     * @param currentCellnum  当前单元格
     */
    public void applyDecimalFormat(Integer decimalPlaces, String style, Workbook workbook, CellStyle cellStyle, String formart, Cell currentCellnum) {
        // Puts a number format on the cell. With decimal places it uses one clone of the cached
        // style per decimal count and style key, so other cells sharing that key keep their
        // format; without them it changes the cached style itself.
        CellStyle cloneStyle = null;
        // Each "decimals,styleKey" pair gets its own clone, e.g. "2,5" for two decimals with style
        // 5.
        if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
            String decStr = decimalPlaces.toString() + "," + style;
            // The clone is made once per pair and reused for every later cell with the same pair.
            if (!decimalStyleCache.get().containsKey(decStr)) {
                cloneStyle = workbook.createCellStyle();
                cloneStyle.cloneStyleFrom(cellStyle);
                decimalStyleCache.get().put(decStr, cloneStyle);
            } else {
                cloneStyle = decimalStyleCache.get().get(decStr);
            }
            // The clone carries the number format and becomes the cell's style.
            applyDataFormat(workbook, cloneStyle, formart, currentCellnum);
        } else {
            // Without decimal places the format is set on the cached style, so every cell using it
            // shares that format.
            applyDataFormat(workbook, cellStyle, formart, currentCellnum);
        }
    }

    /**
     * 使用给定格式化显示规则格式化数据
     *
     * @param workbook       workbook
     * @param cellStyle      当前的
     * @param format         格式化规则
     * @param currentCellnum 当前单元格
     */
    public void applyDataFormat(Workbook workbook, CellStyle cellStyle, String format, Cell currentCellnum) {
        // getFormat returns the index of an existing format or registers a new one.
        DataFormat df = workbook.createDataFormat();
        cellStyle.setDataFormat(df.getFormat(format));
        //容易漏掉，导致怎么也刷不出来
        currentCellnum.setCellStyle(cellStyle);
    }

    /**
     * 计算sheet的行数
     */
    public Integer countRows(JSONObject excelObject) {
        //获取行数据
        JSONObject rowJson = excelObject.getJSONObject("rows");
        //删除不需要的数据
        if (rowJson.containsKey("-1")) {
            // Removes "-1" and "len" from the rows object in place, then counts every remaining
            // key.
            rowJson.remove("-1");
        }
        if (rowJson.containsKey("len")) {
            rowJson.remove("len");
        }
        // Any other non-row key left in the object is counted too.
        return rowJson.size();
    }

    /**
     * base64图片设置
     *
     * */
    public void addBase64Image(Workbook workbook, Sheet sheet,String base4Image,int col,int row,JSONArray merge){
        // Draws a base64 image over a cell or its merged area; empty text draws nothing.
        if (OkConvertUtils.isEmpty(base4Image)) {
            return;
        }
        int endCol = col;
        int endRow = row;
        // A merge [1,2] at row 3, column 0 makes the end row 4 and the end column 2.
        if (OkConvertUtils.isNotEmpty(merge)) {
            endRow = row + merge.getIntValue(0);
            endCol = col + merge.getIntValue(1);
        }
        // Both png and jpeg data URL prefixes are stripped before decoding.
        byte[] codeToFile = OkConvertUtils.decodeBase64(base4Image.replace("data:image/png;base64,", "")
                .replace("data:image/jpeg;base64,", ""));
        Drawing patriarch = sheet.createDrawingPatriarch();
        // The end is one past the last cell, e.g. columns 0 to 3 and rows 3 to 5 for the merge
        // above.
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, col, row, endCol + 1, endRow + 1);
        patriarch.createPicture(anchor, workbook.addPicture(codeToFile, Workbook.PICTURE_TYPE_JPEG));
    }


    /**
     * Border colors use the same rgb parsing as fills.
     */
    public XSSFColor toBorderColor(String s) {
        //单元格样式
        return toXssfColor(s);
    }

    /**
     * True only when the text has a dot and its last digit after the dot is 0: "12.50" gives true,
     * while "12.5", "12." and "12" give false.
     */
    private static boolean endsWithZeroDecimal(String numberStr) {
        int dotIndex = numberStr.indexOf('.');
        if (dotIndex == -1) return false; // 没有小数点

        String decimalPart = numberStr.substring(dotIndex + 1);
        if (decimalPart.isEmpty()) return false;

        // Only the final digit is checked, e.g. "1.05" gives false.
        char lastChar = decimalPart.charAt(decimalPart.length() - 1);
        return lastChar == '0';
    }



    /**
     * 把barcodeList的条形码base64放入到echarts数据列表里面导出
     * */
    private List appendBarcodeImages(List echartBaseList,JSONArray barCodeArray){
        // Generates a barcode image for every layer that carries a jsonString and adds it as {id,
        // base64} to the list, creating the list when it is null or empty.
        if (CollectionUtils.isEmpty(echartBaseList)) {
            echartBaseList = new ArrayList<>();
        }
        for (int i = 0; i < barCodeArray.size(); i++) {
            JSONObject jsonObject = barCodeArray.getJSONObject(i);
            if (null != jsonObject) {
                //这些属性的配置
                Object jsonString = jsonObject.get("jsonString");
                // Layers without a jsonString have nothing to render and are skipped.
                if (null != jsonString) {
                    //如果渲染的jsonStr有了，那么代表可以输出了
                    String layerId = jsonObject.getString("layer_id");
                    JSONObject layer = new JSONObject();
                    JSONObject jsonStrObject = JSONObject.parseObject(jsonString.toString());
                    // Container width and height are copied to width and height in the settings
                    // used for generation.
                    Integer containerHeight = jsonStrObject.getInteger("containerHeight");
                    Integer containerWidth = jsonStrObject.getInteger("containerWidth");
                    jsonStrObject.put("width",containerWidth);
                    jsonStrObject.put("height",containerHeight);
                    // The barcode content and settings come from the layer's own jsonString.
                    byte[] barcodeContents = BarcodeImageUtil.createBarcodeImage(jsonStrObject.getString("barcodeContent"),jsonStrObject,containerHeight);
                    // Stored as raw base64 with no data URL prefix, which addBarcodeImages decodes
                    // either way.
                    String base64 = Base64.getEncoder().encodeToString(barcodeContents);
                    layer.put("id",layerId);
                    layer.put("base64",base64);
                    echartBaseList.add(layer);
                }
            }
        }
        return echartBaseList;
    }

    /**
     * Generates a square QR code image for every layer that carries a jsonString and adds it as
     * {id, base64} to the list, creating the list when it is null or empty.
     */
    private List appendQrcodeImages(List echartBaseList, JSONArray qrcodeList) {
        if (CollectionUtils.isEmpty(echartBaseList)) {
            echartBaseList = new ArrayList<>();
        }
        for (int i = 0; i < qrcodeList.size(); i++) {
            JSONObject jsonObject = qrcodeList.getJSONObject(i);
            if (null != jsonObject) {
                //这些属性的配置
                Object jsonString = jsonObject.get("jsonString");
                if (null != jsonString) {
                    //如果渲染的jsonStr有了，那么代表可以输出了
                    String layerId = jsonObject.getString("layer_id");
                    JSONObject layer = new JSONObject();
                    JSONObject jsonStrObject = JSONObject.parseObject(jsonString.toString());
                    // Both sizes must be present, since they are unboxed to int.
                    int width = jsonStrObject.getInteger("width");
                    int height = jsonStrObject.getInteger("height");
                    float widthPt = 0;
                    //文本
                    String text = jsonStrObject.getString("text");
                    /**
                     * 确保生成的二维码的大小，width和height，比较大小取小的，生产一个正方形的二维码
                     * */
                    if (width > height) {
                        // The side is the smaller of the two, e.g. 120 x 80 gives 80 x 80.
                        width = height;
                    }
                    widthPt = width;
                    //byte[]
                    byte[] codeToFile = BarcodeImageUtil.createCodeImage(text, "qrcode", (int) widthPt, (int) widthPt);
                    String base64 = Base64.getEncoder().encodeToString(codeToFile);
                    layer.put("id",layerId);
                    layer.put("base64",base64);
                    echartBaseList.add(layer);
                }
            }
        }
        return echartBaseList;
    }

}
