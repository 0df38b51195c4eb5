/*
 * Builds an xlsx export of a report design and returns it with a file name. exportExcel scans the
 * design's cells for data source codes and classifies them around the one marked as paged. With no
 * paged source, the whole report renders into one sheet; otherwise exportPagedData queries page by
 * page and renders each page into its own sheet. renderSheet creates each sheet in the streaming
 * or the plain workbook (the streaming one wraps the plain one), writes values and styles through
 * applyCellContent, then adds merged borders, pipe-split text, images, charts, barcodes,
 * background, watermark and frozen panes. A style map shared across all sheets caches one
 * CellStyle per design style key.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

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
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.BarcodeUtil;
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
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.desreport.util.FormCellFiller;
import org.jeecg.modules.jmreport.desreport.util.HttpsClientUtil;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriUtils;

/**
 * 报表导出Excel（xlsx）
 * <p>
 * 1、根据单元格内容判断报表所用的数据源，区分分页数据源和其它数据源；
 * <p>
 * 2、有分页数据源时按页查询，每页导出为一个sheet，否则全部导出到一个sheet；
 * <p>
 * 3、渲染单元格内容、样式、合并单元格、图片、图表、条形码二维码、背景图、水印和冻结行列。
 */
@Slf4j
@Service("jmReportExportExcelImpl")
public class ExcelExportImpl implements IJmReportExportExcel {

    /**
     * Supplies designs: show returns a design filled with query data, and getById returns the
     * stored design that buildDbSourceMap scans for data source codes.
     */
    @Autowired
    private JmReportDesignServiceImpl jmReportDesignService;

    /**
     * Read for the rows-per-page size in exportPagedData and for the sheet creation pattern
     * ("fast" or "primary") in renderSheet.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 文件上传配置
     */
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;
    /**
     * Lists the data sources registered for a report and looks up one by report id and code;
     * buildDbSourceMap and classifyDbSources use it to drop codes that are not registered.
     */
    @Autowired
    private JimuReportDbDao jimuReportDbDao;
    /**
     * fillInRender merges fill-in form values from the query parameters into the design JSON
     * before each sheet is rendered.
     */
    @Autowired
    private IJimuFormService jimuFormService;

    /**
     * Not used directly here; it is handed on to FormCellFiller for cells that carry a fillForm
     * entry.
     */
    @Autowired
    private IJimuFormApiService apiUrlService;

    /**
     * Renders a chart image as a base64 string for each chart entry that has no url yet, in
     * renderEchartsImages.
     */
    @Autowired
    private IJimuEchartsRender jimuEchartsRender;

    /**
     * 导出报表报表和明细表Excel（xlsx）
     *
     * @return
     */
    @Override
    public Map<String, Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase, Boolean bigDataMode) {
        // A null flag becomes false so the later if (bigDataMode) checks can unbox it without a
        // NullPointerException.
        if (null == bigDataMode) {
            bigDataMode = false;
        }
        // step.1 获取导出excel的所有sheet的内容
        // step.2 匹配对应解析器解析成excel
        // 声明模板文件
        XSSFWorkbook workbook = new XSSFWorkbook();
        //创建SXSSFWorkbook 窗口大小，设置为-1则是不使用滑动窗口
        int windowSize = -1;
        // A window of -1 keeps every row in memory, which the later passes need because they fetch
        // earlier rows again with sheet.getRow; with 1000, older rows are flushed to temporary
        // files.
        if (bigDataMode) {
            windowSize = 1000;
        }
        // The arguments are the base workbook, the row access window, compression of temporary
        // files (on) and use of a shared strings table (off).
        SXSSFWorkbook hssfWorkbook = new SXSSFWorkbook(workbook, windowSize, Boolean.TRUE, Boolean.FALSE);
        // 声明excel对象的名字
        String name = "";
        //step.1 获取所有数据库信息
        Map map = this.buildDbSourceMap(excelConfigId);
        // dbList holds only codes that are both used in a cell and registered for the report; an
        // empty list sends the export down the single-sheet branch below.
        List<DbModel> dbList = (List<DbModel>) map.get("dbList");
        //分页数据源的code
        String pageCode;
        //在分页数据源之上的数据源code
        List<String> upCodeList;
        //在分页数据源中的数据源code
        List<String> downCodeList;
        // 是否有多个数据源
        Boolean multiDb = (Boolean) map.get("moredbSource");
        // Sheets are named "sheet" + sheetKey and read back at index sheetKey - 1, so sheet 1 must
        // be the first sheet created in the workbook.
        int sheetKey = 1;
        //重复的样式判断，避免重现多次设置样式(自定义)
        Map<String, CellStyle> styleMap = new HashMap<>(5);
        //上面数据源的行数
        int upRows = 0;
        //通用样式
        if (!bigDataMode) {
            // In big data mode no general style is made, and cells keep the workbook default
            // style.
            XSSFCellStyle defaultStyle = this.createDefaultStyle(hssfWorkbook);
            styleMap.put("generalStyle", defaultStyle);
        }

        // step.2 执行多数据源查询
        if (OkConvertUtils.isNotEmpty(dbList)) {
            // 判断是否分页数据源中包含其它数据源还是只有分页数据源 false:全部导出
            multiDb = (Boolean) map.get("moredbSource");
            // 分页数据源的code
            pageCode = (String) map.get("pageCode");
            // 在分页数据源之上的数据源code
            upCodeList = (List) map.get("upCodeList");
            // 在分页数据源中的数据源code
            downCodeList = (List) map.get("downCodeList");

            // The number of referenced sources; exportPagedData re-queries with all sources on a
            // one-page result only when this is above 1.
            int codeSize = dbList.size();
            log.debug("多数据源导出excel");
            // moredbSource is true only when one of the referenced sources is marked as paged
            // (isPage "1"), whatever the number of sources; false means everything goes into one
            // sheet.
            if (!multiDb) {
                log.debug("全部导出excel");
                // Single-sheet path: the report is rendered once as sheet1 with all its data.
                Map globeMap = this.exportReportSheet(excelConfigId, queryParam, null, name, echartBase, workbook, hssfWorkbook, sheetKey, styleMap, upRows, bigDataMode);
                name = String.valueOf(globeMap.get("name"));
            } else {
                log.debug("分页导出excel");
                log.debug("分页数据源的code：" + pageCode);
                // 执行分页查询，导出excel
                Map globeMap = exportPagedData(queryParam, excelConfigId, name, echartBase, workbook, hssfWorkbook, styleMap, pageCode, upCodeList, downCodeList, codeSize, upRows, bigDataMode);
                name = String.valueOf(globeMap.get("name"));
            }
        } else {
            //编码不存在
            log.debug("编码不存在，全部导出");
            // 不使用分页查询，导出excel
            Map globeMap = this.exportReportSheet(excelConfigId, queryParam, null, name, echartBase, workbook, hssfWorkbook, sheetKey, styleMap, upRows, bigDataMode);
            name = String.valueOf(globeMap.get("name"));
            // Only this branch reads back the next sheet key returned by exportReportSheet.
            sheetKey = Integer.valueOf(String.valueOf(globeMap.get("sheetKey")));
        }
        // The caller gets the report name with ".xlsx" appended (a report named Sales gives
        // Sales.xlsx) and the streaming workbook under the key "workbook".
        Map<String, Object> excel = new HashMap<>(5);
        excel.put("name", name + ".xlsx");
        excel.put("workbook", hssfWorkbook);
        return excel;
    }

    // region===================================singleDbExport单数据源报表导出============================================

    /**
     * 该方法处理单数据源sheet导出
     *
     * @param excelConfigId 主键id
     * @param queryParam    查询条件参数
     * @param pageCode      分页数据源的code
     * @param name          导出报表sheet名称的前缀
     * @param echartBase    echarts图表的图片
     * @param workbook      excel工作簿的对象
     * @param sheetKey      当前sheet的key
     * @return
     */
    private Map<String, Object> exportReportSheet(String excelConfigId, JSONObject queryParam, String pageCode, String name, List echartBase, XSSFWorkbook workbook, SXSSFWorkbook hssfWorkbook, int sheetKey, Map<String, CellStyle> styleMap, int upRows, boolean bigDataMode) {
        //step.1 根据id查询配置信息
        queryParam.put("printAll", true);
        // printAll is written into the caller's queryParam object itself, so the flag stays on it
        // after this method returns; a null code list is passed to show.
        Result<JimuReport> resultModelAndView = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null);
        // 解析填报JSON，得到筛选条件的数据的相关信息
        JSONObject formDataJson = jimuFormService.fillInRender(resultModelAndView.getResult(), queryParam);
        // 获取报表设计的全部内容,json信息
        JimuReport report = resultModelAndView.getResult();
        // Replacing the design JSON with the form-filled version makes the sheet render fill-in
        // values rather than the raw design.
        report.setJsonStrJson(formDataJson);
        // 报表信息
        String reportName = report.getName();
        // excelObject is the JSON that renderSheet consumes; countRows on the next line also
        // strips its "-1" and "len" row entries.
        JSONObject excelObject = report.getJsonStrJson();
        // 累加总行数
        upRows = upRows + this.countRows(excelObject);
        //step.2 根据获取到的报表设计的信息json，进行解析导出
        SXSSFWorkbook excel = this.renderSheet(excelObject, echartBase, hssfWorkbook, workbook, sheetKey, styleMap, upRows, bigDataMode, queryParam);
        // The incremented key is returned so the caller would create the next sheet at the next
        // index.
        sheetKey++;
        //step.3 将单个sheet的信息放入到集合中
        Map<String, Object> map = new HashMap<>(5);
        // 下一个sheet的key
        map.put("sheetKey", sheetKey);
        map.put("name", reportName);
        return map;
    }

    // endregion

    // region===================================multiDbExport多数据源报表导出============================================

    /**
     * 执行分页查询，导出excel
     *
     * @param params        参数
     * @param excelConfigId 模板配置信息的id;
     * @param name          导出报表sheet名称的前缀
     * @param echartBase    echarts图表的图片
     * @param workbook      excel工作簿的对象
     * @param styleMap      公用的样式
     * @param db_code       分页数据源的code
     * @param upCodeList    在分页数据源之上的其它数据源code
     * @param downDbList    在分页数据源下的其它数据源code
     * @param codeSize      数据源的数量
     * @param upRows        上面数据源的行数
     * @return 报表名称
     */
    private Map<String, Object> exportPagedData(JSONObject params, String excelConfigId, String name, List echartBase, XSSFWorkbook workbook, SXSSFWorkbook hssfWorkbook, Map<String, CellStyle> styleMap, String db_code, List<String> upCodeList, List<String> downDbList, Integer codeSize, int upRows, boolean bigDataMode) {
        // The loop runs at least once, so a report whose paged source has no rows still gets one
        // sheet.
        boolean continueToPrint = true;
        //pageCount为0也是空数据也是需要一页的
        Map<String, Object> temMap = new HashMap<>(5);
        //excel对象
        Map<String, Object> map = new HashMap<>(5);
        //每多少条（行）数据进行分页导出
        Integer pageRowSize = jmBaseConfig.getPageSizeNumber();
        //查询条件是空值的时候,防止空指针异常
        if (null == params || params.size() == 0) {
            // A null or empty params is replaced by a fresh object, so pageNo and pageSize written
            // below never reach the caller's object in that case.
            params = new JSONObject();
        }
        // pageNo is the 1-based page sent to the query; pageIndex counts rendered sheets and gives
        // the sheet key pageIndex + 1.
        int pageNo = 1;
        int pageIndex = 0;
        int pageSize;
        //whetherDownList默认为false
        boolean whetherDownList = false;
        //循环分页
        while (continueToPrint) {
            // A missing page size falls back to 10000 rows per page, and so does a configured 0 on
            // the next check.
            if (OkConvertUtils.isEmpty(pageRowSize)) {
                pageRowSize = 10000;
            }
            if (OkConvertUtils.isNotEmpty(pageRowSize) && "0".equals(String.valueOf(pageRowSize))) {
                pageRowSize = 10000;
            }
            log.debug("每页页数：", pageRowSize);
            // The same value is both the pageSize query parameter and the divisor countPages uses,
            // so sheet count and query paging agree.
            pageSize = pageRowSize;
            // pageNo表示当前页
            params.put("pageNo", pageNo);
            //每页查询条数
            params.put("pageSize", pageSize);
            Map<String, Object> pageMap = new HashMap<>(5);
            // 分页正常获取数据
            if (whetherDownList) {
                log.debug("数据源code长度:", upCodeList.size());
                pageMap = fetchPageData(excelConfigId, params, upCodeList, db_code, pageRowSize);
            } else {
                log.debug("数据源code长度:", downDbList.size());
                pageMap = fetchPageData(excelConfigId, params, downDbList, db_code, pageRowSize);
            }
            // pageCount is ceil(total rows / page size) for the paged source, or 0 when the source
            // returned nothing.
            long pageCount = (long) pageMap.get("pageCount");
            log.debug("总数量：", pageCount);
            // 没有数据时结束循环
            if (pageCount == 0) {
                // With no rows the loop still renders this iteration's sheet and then stops.
                continueToPrint = false;
            }
            // 已经查询到最后一页，结束循环
            if (pageCount == pageNo) {
                // For example with 3 pages the loop renders pages 1, 2 and 3 and stops after page
                // 3.
                continueToPrint = false;
            }
            // 下一页是最后一页并且存在下移数据源
            if (pageNo == pageCount - 1 && downDbList.size() > 0) {
                // With pageCount 3 this becomes true on page 2 when down sources exist, so page 3
                // is queried with upCodeList.
                whetherDownList = true;
            }
            // 如果记录为0或者已经到最后一页，使用全部数据源查询
            boolean whetherLessThan = pageCount == pageNo || pageCount == 0;
            // The query with a null code list runs only when the first iteration is also the last
            // (one page or none) and more than one source is referenced; for example 1 page with 2
            // sources re-fetches the page this way.
            if (whetherLessThan && pageIndex == 0 && codeSize > 1) {
                log.debug("进入最后一页,或者第一次进入的时候页数为0", pageIndex);
                pageMap = fetchPageData(excelConfigId, params, null, db_code, pageRowSize);
            }
            // 获取excel内容
            JSONObject excel = (JSONObject) pageMap.get("excelObject");
            // The name is overwritten on every page, so the returned name is the report name from
            // the last page fetched.
            name = (String) pageMap.get("name");
            // 累加总行数
            upRows = upRows + this.countRows(excel);
            // 将内容替换成填充数据的excel
            SXSSFWorkbook workbookTpl = renderSheet(excel, echartBase, hssfWorkbook, workbook, (pageIndex + 1), styleMap, upRows, bigDataMode, params);
            // renderSheet has already cleared rows and cols; clearing the page JSON here drops the
            // rest of it before the next page is fetched.
            excel.clear();
            // Asks the JVM to collect the page data released above before the next page query.
            System.gc();
            // Sheet keys come from pageIndex + 1, giving sheet1, sheet2 and so on, independent of
            // the sheetKey kept in exportExcel.
            pageIndex++;
            pageNo++;
        }
        map.put("name", name);
        return map;
    }

    /**
     * 分页查询，获取sheet
     *
     * @param excelConfigId 模板配置信息的id;
     * @param params        参数
     * @param downDbList    数据源list
     * @param db_code       数据源的code
     * @param pageSize      每一页的条数
     * @return
     */
    public Map<String, Object> fetchPageData(String excelConfigId, JSONObject params, List<String> downDbList, String db_code, int pageSize) {
        // Carries the page count, the page JSON and the report name back to exportPagedData.
        Map temMap = new HashMap(5);
        log.debug("数据源集合数据::" + downDbList);
        // downDbList is passed straight to show; exportPagedData passes null when it wants the
        // query over all sources.
        Result<JimuReport> resultModelAndView = jmReportDesignService.show(excelConfigId, params.toJSONString(), downDbList);
        // 解析填报JSON，得到筛选条件的数据的相关信息
        JSONObject showForm = jimuFormService.fillInRender(resultModelAndView.getResult(), params);
        JimuReport report = resultModelAndView.getResult();
        // Form-filled JSON replaces the design JSON, as in exportReportSheet, so the page renders
        // fill-in values.
        report.setJsonStrJson(showForm);
        // 获取分页数量
        long pageCount = this.countPages(report, db_code, pageSize);
        //获取行信息
        JSONObject rows = report.getJsonStrJson().getJSONObject("rows");
        //将空数据处理掉
        if (rows.containsKey("-1")) {
            // Removing the "-1" and "len" entries keeps the row map to numbered rows before
            // rendering and counting.
            rows.remove("-1");
        }
        if (rows.containsKey("len")) {
            rows.remove("len");
        }
        // 报表信息
        String reportName = report.getName();
        // This is the object exportPagedData counts and renders; later clearing it also clears the
        // report's JSON, since they are the same object.
        JSONObject excelObject = report.getJsonStrJson();

        //将获取的文件的key值，以及内容放入到map中返回
        temMap.put("pageCount", pageCount);
        // The count is stored as a long, which exportPagedData reads back with a (long) cast.
        temMap.put("excelObject", excelObject);
        temMap.put("name", reportName);
        return temMap;
    }

    // endregion

    // region===================================common方法==========================================================

    /**
     * 获取每个页面分页查询的分页数量
     *
     * @param report    报表对象
     * @param db_code   数据源code
     * @param pageCount 每页条数
     * @return
     */
    private long countPages(JimuReport report, String db_code, int pageCount) {
        //根据code等于key取出对应的数据
        Object o = report.getDataList().get(db_code);
        // pages stays 0 when the paged source has no entry in the report's data list or reports a
        // count of 0.
        long pages = 0;
        boolean whetherLessThan = OkConvertUtils.isNotEmpty(o);
        if (whetherLessThan) {
            // The fetched row list of this source is emptied before counting; only its count is
            // used below.
            ReportDbInfo reportDbInfo = (ReportDbInfo) o;
            //清空已经查询出来的数据
            reportDbInfo.getList().clear();
            long count = reportDbInfo.getCount();
            //查询出来的总的记录数，除以每页记录数
            if (count != 0) {
                // Ceiling division: a count of 25001 with 10000 per page gives 2 + 1 = 3 pages,
                // while 20000 gives exactly 2.
                if (count % pageCount == 0) {
                    pages = count / pageCount;
                } else {
                    pages = (count / pageCount) + 1;
                }
            }
        }
        return pages;
    }

    /**
     * @param excelConfigId 报表id
     * @return 返回数据源信息（dbList、moredbSource、pageCode、upCodeList、downCodeList）
     */
    private Map<String, Object> buildDbSourceMap(String excelConfigId) {
        // 获取报表的所有的数据源的code
        JimuReport jimuReport = jmReportDesignService.getById(excelConfigId);
        //报表的所有数据库集合
        List<JmReportDb> jmReportDbs = jimuReportDbDao.selectList(excelConfigId);
        // Codes of every data source registered for the report; only these may be collected from
        // cell text.
        List<String> dbSourceStrs = new ArrayList<>();
        for (JmReportDb jimuDb : jmReportDbs) {
            dbSourceStrs.add(jimuDb.getDbCode());
        }
        List<String> code_list = new ArrayList<>();
        // 遍历每行每列的单元格判断 报表中所需数据源的code
        JSONObject rows = this.sortedByIndex(jimuReport.getJsonStrJson().getJSONObject("rows"));
        // Rows come in ascending numeric order from sortedByIndex, so codes are collected in
        // row-major reading order.
        for (String rowIndex : rows.keySet()) {
            if (!"cells".equals(rowIndex) && !"isDrag".equals(rowIndex) && !"len".equals(rowIndex) && !"-1".equals(rowIndex)) {
                // Negative row keys are skipped; only rows 0 and up can hold data cells.
                if (Integer.parseInt(rowIndex) < 0) {
                    //小于0之后不用处理
                    continue;
                }
                //遍历单元格
                JSONObject cells = this.sortedByIndex(rows.getJSONObject(rowIndex).getJSONObject("cells"));
                // Cells come in ascending column order for the same reason.
                for (String colIndex : cells.keySet()) {
                    if ("-1".equals(colIndex)) {
                        continue;
                    }
                    //遍历所有的单元格
                    Object ccText = cells.getJSONObject(colIndex).get("text");
                    //判断单元格内容，数据源内容包含代码的方式 #{db_name} 或者 ${db_name.col_name}
                    boolean whetherLessThan =
                            OkConvertUtils.isNotEmpty(ccText) && (ccText.toString().contains("#{") || ccText.toString().contains("${"));
                    // Only texts containing a #{ or ${ marker are treated as data bindings.
                    if (whetherLessThan) {
                        // 判断单元格内使用了哪个数据源,code为数据源code
                        String code = ccText.toString().replace("${", "").replace("#{", "");
                        if (code.contains(".")) {
                            //只要点之前的
                            code = code.substring(0, code.indexOf("."));
                        }
                        // Each code is kept once, at its first position, and that order later
                        // decides which sources count as above or below the paged source.
                        if (!code_list.contains(code)) {
                            //只有控制范围内的数据源才可以进行导出
                            if (dbSourceStrs.contains(code)) {
                                //获取报表中所有的数据源code
                                code_list.add(code);
                            }
                        }
                    }
                }
            }
        }

        //检查数据源信息
        Map<String, Object> dbListInfo = new HashMap<>(5);
        // classifyDbSources fills dbListInfo with dbList, moredbSource, pageCode, upCodeList and
        // downCodeList.
        this.classifyDbSources(code_list, excelConfigId, dbListInfo);
        return dbListInfo;
    }

    /**
     * 对数据源进行分类
     *
     * @param code_list     所有数据源code集合
     * @param excelConfigId
     */
    public void classifyDbSources(List<String> code_list, String excelConfigId, Map<String, Object> dbListInfo) {
        // Gets one DbModel per code that still has a data source record, with its position as
        // order.
        List<DbModel> dbList = new ArrayList<>();
        //上下顺序
        int order = 0;
        // existed turns true at the first paged source and stays true, which splits codes into
        // those before it and those after it.
        boolean existed = false;
        String pageCode = "";
        //正常在分页数据源之上的code
        List<String> upCodeList = new ArrayList<>();
        //正常在分页数据源中下面的code
        List<String> downCodeList = new ArrayList<>();
        // Removing through the iterator also shrinks the caller's code_list, dropping codes that
        // have no data source record.
        Iterator<String> iterator = code_list.iterator();
        while (iterator.hasNext()) {
            String code = iterator.next();
            JmReportDb jmReportDb = jimuReportDbDao.getReportDb(excelConfigId, code);
            if (null == jmReportDb) {
                //说明找不到数据源了
                iterator.remove();
                continue;
            }
            DbModel dbSource = new DbModel();
            dbSource.setCode(code);
            // order counts only the surviving codes, so it is their position in the cleaned list.
            dbSource.setOrder(order);
            //查看是否为分页数据源
            if ("1".equals(jmReportDb.getIsPage())) {
                existed = true;
                // If more than one source is marked paged, the last one seen becomes pageCode.
                pageCode = code;
                dbSource.setPage(true);
            } else {
                dbSource.setPage(false);
            }
            // For codes in order A, P (paged), B this gives upCodeList [A], downCodeList [B] and
            // pageCode P; the paged code itself goes into neither list.
            if (existed && !("1".equals(jmReportDb.getIsPage()))) {
                downCodeList.add(code);
            }
            //如果是分页数据源不应该放入到下面code中
            if (!existed && !("1".equals(jmReportDb.getIsPage()))) {
                upCodeList.add(code);
            }
            String pageSql = null;
            dbList.add(dbSource);
            order++;
        }
        // moredbSource mirrors existed, so it means a paged source was found, not that there are
        // several sources.
        dbListInfo.put("moredbSource", existed);
        dbListInfo.put("downCodeList", downCodeList);
        dbListInfo.put("upCodeList", upCodeList);
        dbListInfo.put("pageCode", pageCode);
        dbListInfo.put("dbList", dbList);
    }

    /**
     * Builds the general style: fixed font name, centered both ways, thin borders on all four
     * sides and wrapped text; it is created once per export.
     */
    private XSSFCellStyle createDefaultStyle(SXSSFWorkbook hssfWorkbook) {
        XSSFCellStyle defaultStyle = (XSSFCellStyle) hssfWorkbook.createCellStyle();
        // 通用样式需要添加:字体居中、边框
        XSSFFont fontCommon = (XSSFFont) hssfWorkbook.createFont();
        fontCommon.setFontName("宋体");
        defaultStyle.setFont(fontCommon);
        defaultStyle.setAlignment(HorizontalAlignment.CENTER);
        defaultStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        defaultStyle.setBorderTop(BorderStyle.THIN);
        defaultStyle.setBorderLeft(BorderStyle.THIN);
        defaultStyle.setBorderBottom(BorderStyle.THIN);
        defaultStyle.setBorderRight(BorderStyle.THIN);
        defaultStyle.setWrapText(true);
        return defaultStyle;
    }

    /**
     * @param echartBase    echarts图表的图片集合
     * @param hssfWorkbook  streaming工作簿的对象
     * @param workbook      excel工作簿的对象
     * @param sheetKey      sheet的key
     * @param myStyles      公用的样式
     * @param downByStatic  上面数据源的累计行数
     * @return 将模板中的占位符替换成真实的数据并返回excel文件
     */
    private SXSSFWorkbook renderSheet(JSONObject excel, List echartBase, SXSSFWorkbook hssfWorkbook, XSSFWorkbook workbook, Integer sheetKey, Map<String, CellStyle> myStyles, int downByStatic, boolean bigDataMode, JSONObject params) {
        // step.1 提前获取excel中所有的图片信息
        JSONArray imgList = null, chartList = null, barcodeList = null, qrcodeList = null;
        JSONObject background = null;
        // Each picture-like list is optional in the page JSON; a list left null skips its
        // rendering step further down.
        if (excel.containsKey("imgList")) {
            imgList = excel.getJSONArray("imgList");
        }
        if (excel.containsKey("chartList")) {
            chartList = excel.getJSONArray("chartList");
        }
        if (excel.containsKey("barcodeList")) {
            barcodeList = excel.getJSONArray("barcodeList");
        }
        if (excel.containsKey("qrcodeList")) {
            qrcodeList = excel.getJSONArray("qrcodeList");
        }
        if (excel.containsKey("background")) {
            // A background given as anything other than a JSON object, such as a plain string, is
            // ignored.
            if (excel.get("background") instanceof JSONObject) {
                background = excel.getJSONObject("background");
            }
        }
        //获取打印配置
        JSONObject printConfig = null;
        if (excel.containsKey("printConfig")) {
            if (excel.get("printConfig") instanceof JSONObject) {
                printConfig = excel.getJSONObject("printConfig");
            }
        }
        // 获取echarts对应的数据图表
        if ((chartList != null) && (chartList.size() > 0)) {
            // Charts get their image from the caller-supplied echartBase entries, which must be
            // maps holding "id" and "base64" strings.
            if ((echartBase != null) && (echartBase.size() > 0)) {
                for (int i = 0; i < chartList.size(); i++) {
                    JSONObject mapForChar = chartList.getJSONObject(i);
                    // The chart's layer_id is compared with every entry's id; if several match,
                    // the last one wins.
                    String temp = (String) mapForChar.get("layer_id");
                    List lw = echartBase;
                    String temp3 = "";
                    for (int j = 0; j < lw.size(); j++) {
                        Map temp4 = (Map) lw.get(j);
                        String temp5 = (String) temp4.get("id");
                        if (temp5.equals(temp)) {
                            temp3 = (String) temp4.get("base64");
                        }
                    }
                    // Splitting on "base64," drops a data URL prefix, so
                    // "data:image/png;base64,AAAA" yields the url "AAAA"; when nothing matched,
                    // temp3 stays empty, the split has one part and url is left as it was.
                    String[] rk = temp3.split("base64,");
                    if (rk.length > 1) {
                        mapForChar.put("url", rk[1]);
                    }
                }
            }
        }
        // Barcode and QR images are generated here only when the caller passed no echartBase at
        // all; the list they produce is what addBase64Images reads below.
        if (null == echartBase) {
            if (!CollectionUtils.isEmpty(barcodeList)) {
                echartBase = generateBarcodeImages(echartBase, barcodeList);
            }
            if (!CollectionUtils.isEmpty(qrcodeList)) {
                echartBase = generateQrcodeImages(echartBase, qrcodeList);
            }
        }
        // Runs after the echartBase matching, so only charts still without a url are rendered on
        // the server.
        if (!CollectionUtils.isEmpty(chartList)) {
            renderEchartsImages(chartList, params);
        }

        JSONObject rows = excel.getJSONObject("rows");
        JSONObject cols = excel.getJSONObject("cols");
        // region 以下为开始渲染模板excel的逻辑
        if (cols.containsKey("len")) {
            // "len" is dropped because setColumnWidths parses every remaining key as a column
            // number.
            cols.remove("len");
        }
        // Row "-1" is dropped before the rows are written.
        if (rows.containsKey("-1")) {
            rows.remove("-1");
        }
        String name = excel.getString("name");
        // step.2 获取样式等
        //群样式
        Object styles = excel.get("styles");
        //群样式
        Map styless = new HashMap<>(5);
        // Array styles are keyed "0", "1" and so on, matching cells whose style attribute is an
        // array index.
        if (styles instanceof JSONArray) {
            JSONArray sty = excel.getJSONArray("styles");
            for (int i = 0; i < sty.size(); i++) {
                //索引从第0开始
                styless.put(String.valueOf(i), sty.get(i));
            }
        }
        // Object styles are read with keys 1 through size only; these string keys are what cells
        // refer to and what the shared myStyles map caches.
        if (styles instanceof JSONObject) {
            JSONObject sty = (JSONObject) styles;
            for (int m = 1; m <= sty.size(); m++) {
                //索引从1开始
                styless.put(String.valueOf(m), sty.get(m));
            }
        }
        // step.3 创建sheet
        Sheet sheet = null;
        // An empty pattern or "fast" creates the sheet in the streaming workbook; "primary"
        // creates it in the plain XSSF workbook.
        String generateSheetPattern = jmBaseConfig.getExportExcelPattern();
        if (OkConvertUtils.isEmpty(generateSheetPattern) || "fast".equals(generateSheetPattern)) {
            //快速模式
            hssfWorkbook.createSheet("sheet" + sheetKey);
            // Reading the sheet back at sheetKey - 1 expects sheets to have been created in key
            // order with none missing.
            sheet = hssfWorkbook.getSheetAt(sheetKey - 1);
        }
        if ("primary".equals(generateSheetPattern)) {
            //普通模式
            workbook.createSheet("sheet" + sheetKey);
            // Sheets made here are plain XSSFSheet objects, which sends cell writing to
            // writeCellsToXssfSheet below.
            sheet = workbook.getSheetAt(sheetKey - 1);
        }
        // step.4 设置所有列的宽度和列数
        setColumnWidths(sheet, cols);

        // step.5 通用样式设置（默认行高19.5）
        sheet.setDefaultRowHeightInPoints((float) 19.5);
        //各种集合的初始化
        //样式表
        Map<String, JSONObject> styleTable = new HashMap<>(5);
        // allLineStart, allLineStyle and lineRows are keyed "row,col" and collect pipe-split cells
        // for applyTextImageOverlays.
        Map<String, String> allLineStart = new HashMap<>(5);
        Map<String, JSONObject> allLineStyle = new HashMap<>(5);
        Map<String, List<String>> lineRows = new HashMap<>(5);
        //集合，目的是存储barcode二维码等需要后处理的
        List<Map<String, Object>> displayList = new ArrayList<>();
        // Maps a cell's "virtual" id to the first "row,col" where it appears; image, chart and
        // barcode steps use it to re-anchor their pictures.
        Map<String, Object> virtualCoordinate = new HashMap<>(5);
        //解析json,解析所有的单元格
        Map<String, Object> dbSourceRow = collectTextCells(rows);
        //数值格式的样式
        Map<String, CellStyle> allFormatStyle = new HashMap<>(5);
        // Start time for the rendering time logged once the cells are written.
        long tm = System.currentTimeMillis();
        //合并的单元格集合
        Map<String, String> mergeMap = new HashMap<>(5);
        // In big data mode no design styles are created, so cells are written without them.
        if (!bigDataMode) {
            //解析样式
            this.createStyles(styless, hssfWorkbook, myStyles);
        }
        // Both writers return the highest column index they saw, which sizes the watermark grid.
        int maxColumn = 0;

        // step.6 数据渲染到单元格：如果数据中存在日期特殊格式问题，需要特殊解析下
        //处理数据工作簿 设计器的sheet数据解析（插入具体数据）
        if (sheet instanceof SXSSFSheet) {
            // The sheet's runtime type picks the writer; exactly one of these two branches runs
            // for a given sheet.
            maxColumn = writeCellsToSxssfSheet(hssfWorkbook, rows, styless,
                    (SXSSFSheet) sheet, allLineStart, allLineStyle,
                    lineRows, displayList, dbSourceRow, virtualCoordinate,
                    mergeMap, sheetKey, myStyles, allFormatStyle, downByStatic, bigDataMode, maxColumn);
        }
        // The plain-sheet writer differs in not forcing row autofit in big data mode.
        if (sheet instanceof XSSFSheet) {
            maxColumn = writeCellsToXssfSheet(workbook, rows, styless,
                    (XSSFSheet) sheet, allLineStart, allLineStyle,
                    lineRows, displayList, dbSourceRow, virtualCoordinate,
                    mergeMap, sheetKey, myStyles, allFormatStyle, downByStatic, bigDataMode, maxColumn);
        }
        // Elapsed seconds, e.g. 2350 ms gives "2.35s" in the log line.
        double costTime = (System.currentTimeMillis() - tm) / 1000.0;
        String costTimeStr = costTime + "s";
        log.info("########################## 循环分sheet导出数据： sheet名字={}，运行耗时={}", "sheet" + sheetKey, costTimeStr);

        // step.7 渲染边框等信息
        //解析有合并单元的单元格的边框样式
        if (!bigDataMode) {
            // mergeCellBorders fills styleTable with region border colors, and applyCellBorders
            // reads it next, so the order of these two calls matters.
            mergeCellBorders(rows, sheet, hssfWorkbook, styless, mergeMap, styleTable);
        }
        //解析边框
        if (!bigDataMode) {
            // Border colors go onto the cells inside each merged region recorded in styleTable.
            applyCellBorders(sheet, hssfWorkbook, styleTable);
        }
        //含有|的文字在单元格中的处理
        applyTextImageOverlays(hssfWorkbook, sheet, allLineStart, mergeMap, allLineStyle, lineRows);

        // step.8 渲染图片、图表等
        //解析图片
        if (imgList != null) {
            // Images are placed through the plain XSSF workbook, which gives access to the sheet
            // package parts for background-style images.
            addImages(sheet, workbook, imgList, mergeMap, virtualCoordinate);
        }
        //解析图表
        if (chartList != null) {
            // Charts use the url filled in by the matching step or by renderEchartsImages.
            addPicturesWithOffset(sheet, hssfWorkbook, chartList, virtualCoordinate, cols, rows);
        }
        //解析条形码和二维码
        if (barcodeList != null) {
            // addBase64Images looks each barcode up in echartBase by layer_id.
            addBase64Images(sheet, hssfWorkbook, barcodeList, echartBase, virtualCoordinate);
        }
        // QR codes go through the same routine as barcodes.
        if (qrcodeList != null) {
            //解析二维码
            addBase64Images(sheet, hssfWorkbook, qrcodeList, echartBase, virtualCoordinate);
        }
        //设置背景图
        if (background != null) {
            // The background image is linked to the newest sheet in the XSSF workbook.
            addBackgroundImage(sheet, workbook, background);
        }
        //生成条形码和二维码
        if (null != displayList && displayList.size() > 0) {
            // displayConfig holds barcode settings keyed by each cell's "config" value.
            JSONObject displayConfig = excel.getJSONObject("displayConfig");
            // Cells marked as barcode, qrcode or img by applyCellContent are drawn here, sized to
            // their cell or merged region.
            addBarcodePictures(sheet, hssfWorkbook, displayList, mergeMap, virtualCoordinate, displayConfig);
        }

        // 添加水印
        if (null != printConfig && printConfig.size() > 0) {
            // Runs only when a print configuration was found and is non-empty.
            addWatermark(hssfWorkbook, printConfig, maxColumn);
        }

        // step.9 冻结行列
        // 统计固定行和列
        if (excel.containsKey("freeze")) {
            // A freeze value such as "C5" splits into column letters "C" and row digits "5",
            // giving freezeRowNum 4.
            String freezeParam = excel.getString("freeze");
            if (OkConvertUtils.isNotEmpty(freezeParam)) {
                //固定列
                String freezeCol = freezeParam.replaceAll("[^a-zA-Z].*", "");
                //固定行
                String freezeRow = freezeParam.replaceAll("[^0-9]", "");
                // The column number from ExcelColumn minus one is the count of columns left of the
                // freeze line.
                int freezeColNum = ExcelColumn.getColumnNumber(freezeCol) - 1;
                int freezeRowNum = Integer.parseInt(freezeRow) - 1;
                // Rows 1 through freezeRowNum repeat on each printed page; this needs at least one
                // frozen row.
                if (freezeRowNum > 0) {
                    //设置固定行
                    sheet.setRepeatingRows(CellRangeAddress.valueOf("1:" + freezeRowNum));
                }
                // Columns 0 through freezeColNum - 1 repeat on each printed page.
                if (freezeColNum > 0) {
                    //设置固定列
                    sheet.setRepeatingColumns(new CellRangeAddress(0, freezeRowNum, 0, freezeColNum - 1));
                }
                // The split position and the first visible cell after the split are the same
                // column and row.
                sheet.createFreezePane(freezeColNum, freezeRowNum, freezeColNum, freezeRowNum);
            }
        }
        // Flushing pushes every remaining streamed row to disk; it runs last because all the steps
        // above read rows back with getRow.
        try {
            //此处需要将sheet刷新数据
            if (sheet instanceof SXSSFSheet) {
                ((SXSSFSheet) sheet).flushRows();
            }
            // Clears the page JSON's rows and cols in place, which empties them for the caller
            // too.
            rows.clear();
            cols.clear();
            System.gc();
            return hssfWorkbook;
        } catch (IOException e) {
            // A flush failure is rethrown unchecked, which ends the whole export.
            throw new RuntimeException(e);
        }

        //endregion

    }

    /**
     * 设置水印页面
     *
     * @param hssfWorkbook 工作簿的对象
     * @param printConfig  打印配置的参数
     * @param maxColumn    最大列范围
     */
    private void addWatermark(SXSSFWorkbook hssfWorkbook, JSONObject printConfig, int maxColumn) {
        // 是否设置水印
        if (!printConfig.containsKey("watermarkShow")) {
            // Without a watermarkShow key, or with it false on the next check, no watermark is
            // added.
            return;
        }
        if (!printConfig.getBoolean("watermarkShow")) {
            return;
        }
        // 水印文字内容
        String watermarkText = printConfig.getString("watermarkText");
        if (OkConvertUtils.isEmpty(watermarkText)) {
            // An empty watermark text is replaced by a fixed default text.
            watermarkText = "积木报表";
        }
        // 水印颜色
        String watermarkColor = printConfig.getString("watermarkColor");
        // 水印文字大小
        Integer fontsize = printConfig.getInteger("fontsize");
        //水印倾斜角度
        Integer rotationAngle = printConfig.getInteger("rotationAngle");
        // The rotation angle defaults to -45 degrees.
        if (null == rotationAngle) {
            rotationAngle = -45;
        }
        // 将水印文字生成图片
        ByteArrayOutputStream bot = new ByteArrayOutputStream();
        // The text is drawn once as a rotated image; the same PNG bytes are used for every tile.
        BufferedImage waterMarkImg = ReportUtil3.createRotatedTextImage(watermarkText, fontsize, watermarkColor, rotationAngle);
        try {
            ImageIO.write(waterMarkImg, "png", bot);
            // The loop starts at the last sheet index, so only the sheet just rendered gets a
            // watermark on this call.
            for (int i = hssfWorkbook.getNumberOfSheets() - 1; i < hssfWorkbook.getNumberOfSheets(); i++) {
                // 水印页面宽度和高度
                SXSSFSheet sheet = hssfWorkbook.getSheetAt(i);
                // Tiles are spaced every 15 rows and every 15 columns.
                int widthY = 15, heightX = 15;
                Drawing drawing = sheet.createDrawingPatriarch();
                // lastRow is the first row number plus the last row number, used as the extent of
                // rows to cover.
                int lastRow = sheet.getFirstRowNum() + sheet.getLastRowNum();
                int rowNumber = lastRow / widthY + 1;
                // With lastRow 40 and maxColumn 20 this gives 3 tile rows and 2 tile columns: 6
                // images at rows 0, 15, 30 and columns 0, 15.
                int columnNumber = maxColumn / heightX + 1;
                // 绘制水印
                for (int n = 0; n < rowNumber; n++) {
                    for (int m = 0; m < columnNumber; m++) {
                        int left = m * widthY;
                        int top = n * heightX;
                        int right = left;
                        int bottom = top;
                        // 创建锚点（Anchor）
                        ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, left, top, right, bottom);
                        // Every tile adds the PNG bytes to the workbook again and takes the new
                        // index for its picture.
                        int waterMarkImgId = hssfWorkbook.addPicture(bot.toByteArray(), SXSSFWorkbook.PICTURE_TYPE_PNG);
                        // resize() sizes the picture to the image's own dimensions from the
                        // anchor's top-left cell.
                        Picture pict = drawing.createPicture(anchor, waterMarkImgId);
                        // 自适应
                        pict.resize();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取所有的单元格
     *
     * @param rows :excel表格
     */
    private Map<String, Object> collectTextCells(JSONObject rows) {
        // Keys are "row,col" and values are the raw cell text for cells that hold dynamic
        // expressions or formulas.
        Map<String, Object> rowCells = new HashMap<>(5);
        for (String rowIndex : rows.keySet()) {
            // Keys "cells", "isDrag", "len" and "height" are skipped; any other row key must parse
            // as an integer.
            if (!"cells".equals(rowIndex) && !"isDrag".equals(rowIndex) && !"len".equals(rowIndex) && !"height".equals(rowIndex)) {
                if (Integer.parseInt(rowIndex) < 0) {
                    //小于0之后不用处理
                    continue;
                }
                //遍历单元格
                JSONObject cells = this.sortedByIndex(rows.getJSONObject(rowIndex).getJSONObject("cells"));
                for (String colIndex : cells.keySet()) {
                    if ("-1".equals(colIndex)) {
                        continue;
                    }
                    JSONObject cell = cells.getJSONObject(colIndex);
                    if (cell.containsKey("text")) {
                        String text = cell.getString("text");
                        //可动态化配置需要解析
                        boolean needDynamic = OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim());
                        // Blank or whitespace-only texts are never collected.
                        if (needDynamic) {
                            // Matches "=" followed by one or two uppercase letters and then one or
                            // more characters that are not CJK ideographs, e.g. "=A1+B2"; it is
                            // compiled again for each cell.
                            Pattern pattern = Pattern.compile("^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$");
                            Matcher matcher = pattern.matcher(text);
                            // A text is collected when it contains any entry of
                            // DYNAMIC_EXPRESSIONS or matches the pattern above.
                            if (ReportUtil3.containsAny(DelFlagConstant.DYNAMIC_EXPRESSIONS, text) || (null != matcher && matcher.matches())) {
                                rowCells.put(rowIndex + "," + colIndex, text);
                            }
                        }
                    }
                }
            }
        }
        return rowCells;
    }

    /**
     * 解析边框
     *
     * @param sheet
     * @param workbook
     * @param styleTable
     */

    private void applyCellBorders(Sheet sheet, SXSSFWorkbook workbook, Map<String, JSONObject> styleTable) {
        // Keys are "startRow,endRow,startCol,endCol" as written by mergeCellBorders; values map a
        // side name to a color string.
        for (String borderStyle : styleTable.keySet()) {
            // Each value is re-parsed from its string form, giving a fresh JSON object.
            JSONObject borders = JSONObject.parseObject(String.valueOf(styleTable.get(borderStyle)));
            String[] temp = borderStyle.split(",");
            // Keys that do not have exactly four parts are ignored.
            if (temp.length == 4) {
                int startRow = Integer.valueOf(temp[0]);
                int endRow = Integer.valueOf(temp[1]);
                int startColumn = Integer.valueOf(temp[2]);
                int endColumn = Integer.valueOf(temp[3]);
                for (int i = startRow; i < endRow + 1; i++) {
                    // A row that was never created is null, and the call on it throws; the catch
                    // below logs it and moves to the next column.
                    Row row = sheet.getRow(i);
                    for (int j = startColumn; j < endColumn + 1; j++) {
                        try {
                            Cell cell = row.getCell(j);
                            if (null != cell) {
                                // The cell's style object is changed in place, and many cells may
                                // share it through myStyles, so every cell using that style gets
                                // these border colors.
                                XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
                                //四周边框
                                Object top = borders.get("top");
                                Object left = borders.get("left");
                                Object right = borders.get("right");
                                Object bottom = borders.get("bottom");
                                if (null != top) {
                                    cellStyle.setTopBorderColor(toColor(top.toString()));
                                }
                                if (null != left) {
                                    cellStyle.setLeftBorderColor(toColor(left.toString()));
                                }
                                if (null != right) {
                                    cellStyle.setRightBorderColor(toColor(right.toString()));
                                }
                                if (null != bottom) {
                                    cellStyle.setBottomBorderColor(toColor(bottom.toString()));
                                }
                                // 将样式应用到当前单元格
                                cell.setCellStyle(cellStyle);
                            }
                        } catch (NullPointerException e) {
                            // Cells or rows missing from the sheet end up here; the loop carries
                            // on with the next column.
                            log.debug("单元格为空", e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * 循环遍历输入sheet
     *
     * @param rows
     * @param styleTables
     * @param sheet
     */
    private int writeCellsToSxssfSheet(SXSSFWorkbook hssfWorkbook, JSONObject rows, Map styleTables, SXSSFSheet sheet,
                                       Map<String, String> allLineStart, Map<String, JSONObject> allLineStyle,
                                       Map<String, List<String>> lineRows, List<Map<String, Object>> displayList,
                                       Map<String, Object> dbSourceRow, Map<String, Object> virtualCoordinate,
                                       Map<String, String> mergeMap, Integer sheetKey, Map<String, CellStyle> myStyles,
                                       Map<String, CellStyle> allFormatStyle, int downByStatic, boolean bigDataMode, int maxColumn) {
        //一个sheet中的行
        rows = this.sortedByIndex(rows);
        // Rows come in ascending numeric order; streaming sheets expect rows to be created in that
        // order once older rows are flushed.
        for (String rowIndex : rows.keySet()) {
            if (!"cells".equals(rowIndex) && !"isDrag".equals(rowIndex) && !"len".equals(rowIndex)) {
                if (Integer.parseInt(rowIndex) < 0) {
                    //小于0之后不用处理
                    continue;
                }
                // The JSON row key becomes the zero-based sheet row number.
                SXSSFRow r = sheet.createRow(Integer.parseInt(rowIndex));
                JSONObject cells = this.sortedByIndex(rows.getJSONObject(rowIndex).getJSONObject("cells"));
                //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                boolean textwrap = false;
                for (String cellIndex : cells.keySet()) {
                    if ("-1".equals(cellIndex)) {
                        continue;
                    }
                    // Tracks the highest column index over all rows, e.g. cells in columns 0 to 7
                    // give 7.
                    if (Integer.parseInt(cellIndex) > maxColumn) {
                        maxColumn = Integer.parseInt(cellIndex);
                    }
                    //遍历单个行中所有的列，一般是单个列
                    JSONObject cell = cells.getJSONObject(cellIndex);
                    // Every numbered cell in the design gets a sheet cell, even when it has no
                    // text.
                    SXSSFCell cel = r.createCell(Integer.parseInt(cellIndex));
                    //判断该单元格是否需要设置样式，有则设置，没有则配置
                    if (cell.containsKey("style") && !bigDataMode) {//整行可能有style字段
                        // The cell takes the cached CellStyle for its style key; with no cached
                        // style, myStyles.get returns null.
                        String st = cell.getString("style");
                        cel.setCellStyle(myStyles.get(st));
                        Object jsonObject = styleTables.get(st);
                        if (null != jsonObject) {
                            JSONObject styleNew = JSONObject.parseObject(jsonObject.toString());
                            //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                            if (styleNew.containsKey("textwrap")) {
                                // textwrap ends up set by the last styled cell in the row that has
                                // a textwrap entry.
                                textwrap = styleNew.getBoolean("textwrap");
                            }
                        }
                    }
                    // In big data mode every row without an explicit height is left to autofit.
                    if (bigDataMode) {
                        textwrap = true;
                    }
                    // The row key goes into the parameter named colIndex and the column key into
                    // the one named rowIndex; applyCellContent keeps that order throughout.
                    this.applyCellContent(hssfWorkbook, cell, rowIndex, cellIndex, sheet, cel, styleTables, mergeMap, displayList, allLineStart, dbSourceRow, myStyles, allLineStyle, lineRows, r, virtualCoordinate, allFormatStyle, bigDataMode);
                }
                // Design heights are converted with integer math times 3/4, e.g. 30 becomes 90 / 4
                // = 22 points.
                if (rows.getJSONObject(rowIndex).containsKey("height")) {
                    //行样式支持配置行高
                    r.setHeightInPoints((rows.getJSONObject(rowIndex).getInteger("height") * 3) / 4);

                } else {
                    // Height -1 resets the row to the sheet's default height instead of a fixed
                    // value.
                    if (textwrap) {
                        //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                        r.setHeight((short) -1);
                    }
                }
            }
        }
        // The updated maximum column goes back to renderSheet for the watermark.
        return maxColumn;
    }

    /**
     * 循环遍历输入sheet
     *
     * @param rows
     * @param styleTables
     * @param sheet
     */
    private int writeCellsToXssfSheet(XSSFWorkbook workbook, JSONObject rows, Map styleTables, XSSFSheet sheet,
                                      Map<String, String> allLineStart, Map<String, JSONObject> allLineStyle,
                                      Map<String, List<String>> lineRows, List<Map<String, Object>> displayList,
                                      Map<String, Object> dbSourceRow, Map<String, Object> virtualCoordinate,
                                      Map<String, String> mergeMap, Integer sheetKey, Map<String, CellStyle> myStyles,
                                      Map<String, CellStyle> allFormatStyle, int downByStatic, boolean bigDataMode, int maxColumn) {
        //一个sheet中的行
        rows = this.sortedByIndex(rows);
        int sheetIndex = 1;
        // Same row walk as the streaming writer, but rows here stay in memory, so row order is not
        // enforced by the sheet.
        for (String rowIndex : rows.keySet()) {
            if (!"cells".equals(rowIndex) && !"isDrag".equals(rowIndex) && !"len".equals(rowIndex)) {
                if (Integer.parseInt(rowIndex) < 0) {
                    //小于0之后不用处理
                    continue;
                }
                XSSFRow r = sheet.createRow(Integer.parseInt(rowIndex));
                //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                boolean textwrap = false;
                // Cells come in ascending column order; the "-1" cell is skipped.
                JSONObject cells = this.sortedByIndex(rows.getJSONObject(rowIndex).getJSONObject("cells"));
                for (String cellIndex : cells.keySet()) {
                    if ("-1".equals(cellIndex)) {
                        continue;
                    }
                    if (Integer.parseInt(cellIndex) > maxColumn) {
                        maxColumn = Integer.parseInt(cellIndex);
                    }
                    //遍历单个行中所有的列，一般是单个列
                    JSONObject cell = cells.getJSONObject(cellIndex);
                    // Each cell in the row JSON gets a cell in the sheet.
                    XSSFCell cel = r.createCell(Integer.parseInt(cellIndex));
                    //判断该单元格是否需要设置样式，有则设置，没有则配置
                    if (cell.containsKey("style") && !bigDataMode) {//整行可能有style字段
                        String st = cell.getString("style");
                        cel.setCellStyle(myStyles.get(st));
                        Object jsonObject = styleTables.get(st);
                        if (null != jsonObject) {
                            JSONObject styleNew = JSONObject.parseObject(jsonObject.toString());
                            //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                            if (styleNew.containsKey("textwrap")) {
                                textwrap = styleNew.getBoolean("textwrap");
                            }
                        }
                    }
                    // Unlike the streaming writer, big data mode does not turn on autofit here.
                    this.applyCellContent(workbook, cell, rowIndex, cellIndex, sheet, cel, styleTables, mergeMap, displayList, allLineStart, dbSourceRow, myStyles, allLineStyle, lineRows, r, virtualCoordinate, allFormatStyle, bigDataMode);
                }
                // The same conversion as the streaming writer, e.g. a row height of 40 becomes 30
                // points.
                if (rows.getJSONObject(rowIndex).containsKey("height")) {
                    //行样式支持配置行高
                    r.setHeightInPoints((rows.getJSONObject(rowIndex).getInteger("height") * 3) / 4);
                } else {
                    if (textwrap) {
                        //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                        r.setHeight((short) -1);
                    }
                }
            }
        }
        return maxColumn;
    }

    /**
     * 这里完成以下设置：1、合并单元格；2、记录图片、条形码、二维码单元格；3、赋值cell内容
     *
     * @param hssfWorkbook 工作簿
     * @param cel          单元格的json配置
     * @param colIndex     行索引
     * @param rowIndex     列索引
     * @param sheet        当前sheet
     * @param cell         单元格
     * @param styleTables  样式配置
     * @param values       合并的单元格集合
     * @param displayList  需要后处理的条形码、二维码、图片单元格
     * @param bigDataMode  是否大数据模式
     */
    private void applyCellContent(Workbook hssfWorkbook, JSONObject cel, String colIndex, String rowIndex,
                                  Sheet sheet, Cell cell, Map styleTables, Map values,
                                  List displayList, Map allLineStart, Map dbSourceRow,
                                  Map<String, CellStyle> myStyles, Map allLineStyle,
                                  Map lineRows, Row r, Map virtualCoordinate,
                                  Map<String, CellStyle> allFormatStyle, Boolean bigDataMode) {
        //合并的单元格集合
        JSONArray merge = cel.getJSONArray("merge");
        // A virtual id keeps the first cell that carries it; later cells with the same id do not
        // overwrite it.
        if (cel.containsKey("virtual")) {
            //存储虚拟单元格坐标
            String virtualCell = cel.getString("virtual");
            if (virtualCoordinate.get(virtualCell) == null) {
                // Stored as "row,col", since colIndex holds the row here.
                virtualCoordinate.put(virtualCell, colIndex + "," + rowIndex);
            }
        }
        // merge holds the extra rows and extra columns. A cell at row 2, column 3 with merge [1,
        // 2] covers rows 2 to 3 and columns 3 to 5, and mergeMap maps "2,3" to "3,5".
        if (merge != null && !merge.isEmpty()) {
            //将集合转换为数组
            int ss = merge.getIntValue(0);
            int gg = merge.getIntValue(1);
            //起始行号
            int sr = Integer.parseInt(colIndex);
            //结束行号
            sr = ss + sr;
            //起始列号
            int ec = Integer.parseInt(rowIndex);
            //结束列号
            ec = gg + ec;
            // A merge that overlaps one already added, or is otherwise invalid, is only logged;
            // its range is still recorded in mergeMap.
            try {
                //单元格合并
                sheet.addMergedRegion(new CellRangeAddress(Integer.parseInt(colIndex), sr, Integer.parseInt(rowIndex), ec));
            } catch (IllegalStateException e) {
                log.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", e.getMessage());
            } catch (IllegalArgumentException e) {
                log.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", e.getMessage());
            }
            //记录合并范围
            values.put(Integer.parseInt(colIndex) + "," + Integer.parseInt(rowIndex), sr + "," + ec);
        }
        //处理条形码、二维码、图片单元格
        if (cel.containsKey("display")) {
            String display = cel.getString("display");
            // Barcode, QR code and image cells are drawn later by addBarcodePictures; only their
            // data is collected here.
            if ("barcode".equals(display) || "qrcode".equals(display) || "img".equals(display)) {
                Map<String, Object> displayCell = new HashMap<>();
                String displays = cel.getString("display");
                String text = cel.getString("text");
                String styleIn = cel.getString("style");
                // The id used for the virtual-coordinate lookup comes from the cell's "rendered"
                // attribute.
                String layer_id = cel.getString("rendered");
                String config = cel.getString("config");
                displayCell.put("style", (JSONObject) styleTables.get(styleIn));
                displayCell.put("text", text);
                displayCell.put("display", displays);
                displayCell.put("row", cell.getRowIndex());
                displayCell.put("cell", cell.getColumnIndex());
                displayCell.put("layer_id", layer_id);
                displayCell.put("config", config);
                //当前单元格可能是合并的单元格，需要计算出合并的单元格批对应的宽高
                displayCell.put("WidthAndHeight", this.measureCellSize(sheet, values, cell.getRowIndex(), cell.getColumnIndex()));
                displayList.add(displayCell);
                // The text becomes a single space so the writing steps below leave a blank cell
                // under the picture.
                cel.put("text", " ");
            }
        }
        // Cells without text, or with form data, are not written by this method; form cells go to
        // FormCellFiller and the method returns.
        if (!cel.containsKey("text") || cel.containsKey("fillForm")) {
            if (cel.containsKey("fillForm")) {
                String style = cel.getString("style");
                if (OkConvertUtils.isNotEmpty(style)) {
                    //处理表单数据渲染
                    FormCellFiller.fillCell(cel, cell, bigDataMode, hssfWorkbook, style, myStyles, apiUrlService, Integer.valueOf(colIndex), Integer.valueOf(rowIndex), merge, sheet);
                } else {
                    //处理表单数据渲染
                    FormCellFiller.fillCell(cel, cell, bigDataMode, hssfWorkbook, null, myStyles, apiUrlService, Integer.valueOf(colIndex), Integer.valueOf(rowIndex), merge, sheet);
                }
            }
            return;
        }
        String text = cel.getString("text");
        String actText = "";
        // In big data mode a date becomes formatted text; otherwise a parsed Date is written as a
        // real date value and the method returns, skipping number handling.
        try {
            //step.1 格式化文字解析日期
            if (bigDataMode) {
                actText = this.formatDateCell(cel, styleTables, text);
            } else {
                Date date = this.parseDateCell(cel, styleTables, text, hssfWorkbook, cell);
                if (null != date) {
                    cell.setCellValue(date);
                    return;
                }
                actText = text;
            }
        } catch (Exception e) {
            // A failure here only prints the stack trace; actText keeps what it had and the cell
            // is written by the steps below.
            e.printStackTrace();
        }
        //含|文本的解析（文本在单元格内的定位）
        if (OkConvertUtils.isNotEmpty(text) && text.contains("|")) {
            // Pipe text is recorded only when the cell has a lineStart; applyTextImageOverlays
            // later lays it out or renders it.
            Object lineStart = cel.get("lineStart");
            if (null != lineStart) {
                allLineStart.put(colIndex + "," + rowIndex, lineStart.toString());
                String styles = cel.getString("style");
                allLineStyle.put(colIndex + "," + rowIndex, (JSONObject) styleTables.get(styles));
                List<String> rrc = new ArrayList<>();
                rrc.add(colIndex);
                rrc.add(rowIndex);
                lineRows.put(colIndex + "," + rowIndex, rrc);
            }
        }
        String format = "";
        // A non-empty style key is looked up in the style table, and that style's format string
        // drives the number handling below.
        String st = cel.getString("style");
        if (OkConvertUtils.isNotEmpty(st)) {
            JSONObject sty = (JSONObject) styleTables.get(st);
            if (sty.containsKey("format")) {
                format = sty.getString("format");
            }
        }
        String display = cel.getString("display");
        // isNumber is true whenever the cell has any format or any display value, not only numeric
        // ones.
        boolean isNumber = OkConvertUtils.isNotEmpty(format) || OkConvertUtils.isNotEmpty(display);
        if (isNumber) {
            // cn1 is true when the format or display contains an entry of NUMBER_FUNCTION, or
            // display is "display"; such a cell with empty text is written as 0.
            boolean cn1 = ReportUtil3.containsAny(JmConst.NUMBER_FUNCTION, format) || ReportUtil3.containsAny(JmConst.NUMBER_FUNCTION, display) || "display".equals(display);
            if (cn1 && OkConvertUtils.isEmpty(text)) {
                text = "0";
            }
            //增加校验不是字母才可以转BigDecimal
            boolean cn2 = ApiUrlUtil.isNumeric(text);
            // Only text that ApiUrlUtil.isNumeric accepts is turned into a BigDecimal.
            if (OkConvertUtils.isNotEmpty(text) && cn1 && cn2) {
                BigDecimal bigDecimal = new BigDecimal(text);
                String formatString = bigDecimal.toPlainString();
                Integer decimalPlaces = OkConvertUtils.getInt(cel.get("decimalPlaces"));
                // Percent: "0.256" times 100 is 25.600, stripTrailingZeros gives "25.6", and
                // formatPercent applies decimalPlaces; the result is written as text.
                if ("percent".equals(format)) {
                    BigDecimal multipliedValue = bigDecimal.multiply(new BigDecimal(100));
                    String percentage = multipliedValue.stripTrailingZeros().toPlainString();
                    cell.setCellValue(ApiUrlUtil.formatPercent(percentage, decimalPlaces));
                } else if ("rmb".equals(format)) {
                    // Currency formats are written as text with their symbol, e.g. a 1234.5 value
                    // gives the symbol followed by formatMoney's output.
                    cell.setCellValue("￥" + ApiUrlUtil.formatMoney(formatString, decimalPlaces));
                } else if ("eur".equals(format)) {
                    cell.setCellValue("€" + ApiUrlUtil.formatMoney(formatString, decimalPlaces));
                } else if ("usd".equals(format)) {
                    cell.setCellValue("$" + ApiUrlUtil.formatMoney(formatString, decimalPlaces));
                } else {
                    //是否四舍五入（默认四舍五入）
                    Boolean whetherNoHalfUp = false;
                    // A noHalfUp entry in the cell decides the rounding mode passed to
                    // formatDecimal.
                    if (cel.containsKey("noHalfUp")) {
                        whetherNoHalfUp = cel.getBoolean("noHalfUp");
                    }
                    String formatValue = ApiUrlUtil.formatDecimal(formatString, decimalPlaces, whetherNoHalfUp);
                    // Grouping commas are removed so the value can be parsed as a number below.
                    formatValue = formatValue.replace(",", "");
                    // Long values stay text: more than 16 characters with a decimal point or more
                    // than 15 without, e.g. a 16-digit id, which a double cannot hold exactly.
                    boolean whetherLessThan = (formatValue.contains(".") && formatValue.length() > 16) || (!formatValue.contains(".") && formatValue.length() > 15);
                    if (whetherLessThan) {
                        cell.setCellValue(formatValue);
                    } else if (bigDataMode) {
                        //小数末尾为0时按文本写入，保留末尾的0
                        BigDecimal bigDecimal2222 = new BigDecimal(formatValue);
                        String kk = bigDecimal2222.toPlainString();
                        // In big data mode "12.50" is written as text to keep its trailing zero,
                        // while "12.5" is written as a number.
                        if (formatValue.contains(".") && endsWithZeroDecimal(kk)) {
                            cell.setCellValue(formatValue);
                        } else {
                            cell.setCellValue(Double.parseDouble(formatValue));
                        }
                    } else {
                        //第一步：向excel单元格直接写入数值
                        String temPlate1 = this.formatNumber(formatValue, format, decimalPlaces);
                        // The pattern from formatNumber gets a leading "0", and applyDataFormat
                        // sets it on a style keyed by decimal places and style key before the
                        // numeric value is written.
                        String temPlate = "0" + temPlate1;
                        this.applyDataFormat(decimalPlaces, st, hssfWorkbook, allFormatStyle, myStyles.get(st), temPlate, cell);
                        // The value goes in as a double, so Excel keeps it as a number shown
                        // through the data format.
                        cell.setCellValue(Double.parseDouble(formatValue));
                    }
                }
            } else {
                if ("richText".equals(format) || "richText".equals(display)) {
                    // Rich text is URL-encoded in the design and decoded as UTF-8 before writing.
                    cell.setCellValue(UriUtils.decode(text, "UTF-8"));
                } else if ("base64Img".equals(display)) {
                    // The column index comes from the parameter named rowIndex and the row from
                    // colIndex; addBase64Image draws the picture, and this cell gets no value.
                    int columnIndex = Integer.valueOf(rowIndex).intValue();
                    int rowIndex1 = Integer.valueOf(colIndex).intValue();
                    this.addBase64Image(hssfWorkbook, sheet, text, columnIndex, rowIndex1, merge);
                } else {
                    // Written text is actText when it is non-empty, otherwise the raw text or a
                    // single space, trimmed.
                    cell.setCellValue(OkConvertUtils.isNotEmpty(actText) ? actText.trim() : OkConvertUtils.getString(text, " ").trim());
                }
            }
        } else {
            // 默认按文本处理
            cell.setCellValue(OkConvertUtils.isNotEmpty(actText) ? actText.trim() : OkConvertUtils.getString(text, " ").trim());
        }
    }

    /**
     * Returns null unless the cell's style has a format that getDatePattern treats as a date; null
     * tells the caller to keep going with text or number handling.
     */
    private Date parseDateCell(JSONObject cel, Map styleTables, String text, Workbook hssfWorkbook, Cell cell) {
        String st = cel.getString("style");
        JSONObject sty = (JSONObject) styleTables.get(st);
        // A missing style, or a style key of null or "null", means there is no date format to
        // apply.
        if (null == sty || st == null || "null".equals(st)) {
            return null;
        }
        Object form = sty.get("format");
        if (null == form) {
            return null;
        }
        String format = ReportUtil3.getDatePattern(form.toString());
        if (OkConvertUtils.isEmpty(format)) {
            return null;
        }
        if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
            //优化整体是时间的情况
            Date date = ReportUtil3.parseDate(text);
            // A parsed value whose text is 13 characters long, the length of an epoch timestamp in
            // milliseconds, falls through to the digits check.
            if (null != date && text.length() != 13) {
                return date;
            }
            // Text matched by DIGITS_PATTERN is read as epoch milliseconds.
            if (PatternConstants.DIGITS_PATTERN.matcher(text).find()) {
                Date dd = new Date(Long.valueOf(text));
                return dd;
            }
            Date dd;
            try {
                // The last fallback is the Date(String) constructor; text it cannot parse gives
                // null.
                dd = new Date(text);
            } catch (IllegalArgumentException e) {
                log.error("不合法的参数:" + e.getMessage(), e);
                return null;
            }
            return dd;
        }
        return null;
    }

    /**
     * Currency formats get a grouped pattern with their symbol; any other format starts from an
     * empty pattern, and formatWithPrecision applies decimalPlaces to it.
     */
    private String formatNumber(String formatValue, String format, Object decimalPlaces) {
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
        return ReportUtil3.formatWithPrecision(OkConvertUtils.getInt(decimalPlaces), str, formatValue);
    }

    //是否被引用
    private boolean isCellReferenced(Row Cur_Row, Integer cellIndex, Map<String, Object> typeMap) {
        // getCellRefParts gives sheet, row and column parts, so currentCell becomes a reference
        // like "B3".
        CellReference cr = new CellReference(Cur_Row.getRowNum(), cellIndex);
        String[] part = cr.getCellRefParts();
        String rowIndex = part[1];
        String colIndex = part[2];
        String currentCell = colIndex + rowIndex;
        Iterator<Map.Entry<String, Object>> iterator = typeMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String values = (String) String.valueOf(next.getValue());
            // The expression is split on anything that is not an uppercase letter or digit, and
            // tokens that contain a JIMUREPORT_FUNCTION entry are dropped, so "=SUM(A3:B5)" leaves
            // A3 and B5 if SUM is listed there.
            String[] temp1 = values.split("[^A-Z0-9]");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < temp1.length; i++) {
                if (!ReportUtil3.containsAny(JmConst.JIMUREPORT_FUNCTION, temp1[i]) && OkConvertUtils.isNotEmpty(temp1[i])) {
                    sb.append(temp1[i] + ",");
                }
            }
            String[] newTemp1 = sb.toString().split(",");
            //将单元格内含有逗号的表达式进行校验
            if (values.contains(",")) {
                // For expressions with a comma, an exact match with any remaining token means the
                // cell is referenced.
                for (int i = 0; i < newTemp1.length; i++) {
                    if (currentCell.equals(newTemp1[i])) {
                        return true;
                    }
                }
            }
            //判断范围内的cell是否符合当前cell,数据结构：A3:B5
            if (values.contains(":") && newTemp1.length == 2) {
                // For a range with exactly two tokens, the cell counts as referenced when its row
                // and column both fall within the range bounds, e.g. B4 inside A3:B5.
                String start = newTemp1[0];
                String stop = newTemp1[1];
                String scol = start.replaceAll("[^a-zA-Z].*", "");
                String ecol = stop.replaceAll("[^a-zA-Z].*", "");
                String srow = newTemp1[0].replaceAll("[^0-9]", "");
                String erow = newTemp1[1].replaceAll("[^0-9]", "");
                int sint = ExcelColumn.getColumnNumberByLength(scol, scol.length());
                int eint = ExcelColumn.getColumnNumberByLength(ecol, ecol.length());
                int cint = ExcelColumn.getColumnNumberByLength(colIndex, colIndex.length());
                // The first entry that references the cell ends the search with true.
                if (Integer.parseInt(srow) <= Integer.parseInt(rowIndex) && Integer.parseInt(rowIndex) <= Integer.parseInt(erow) && sint <= cint && cint <= eint) {
                    return true;
                }
            }
        }
        return false;
    }

    //创建样式
    private void createStyles(Map<String, JSONObject> styles, Workbook xwb, Map<String, CellStyle> myStyles) {
        // Keys already in myStyles are skipped, and the map is shared across sheets, so a style
        // key keeps the style built from the first sheet that used it.
        for (Map.Entry<String, JSONObject> entry : styles.entrySet()) {
            CellStyle test = myStyles.get(entry.getKey());
            if (null != test) {
                continue;
            }
            JSONObject st = entry.getValue();
            // Null entries are skipped and never cached.
            if (st == null || "null".equals(st)) {
                continue;
            }
            //样式创建及设置
            XSSFCellStyle styl = (XSSFCellStyle) xwb.createCellStyle();
            if (null != st) {
                //水平对齐方式
                if (!st.containsKey("align")) {
                    //默认靠左对齐
                    styl.setAlignment(HorizontalAlignment.LEFT);
                } else {
                    // The align text is uppercased into the enum, e.g. "center" becomes CENTER; a
                    // value with no matching constant throws IllegalArgumentException.
                    styl.setAlignment(HorizontalAlignment.valueOf(st.getString("align").toUpperCase()));
                }
                //垂直对齐方式
                if (null != st && !st.containsKey("valign")) {
                    //默认居中
                    styl.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));
                } else {
                    // "middle" is mapped to CENTER because VerticalAlignment has no MIDDLE
                    // constant.
                    String temp = st.getString("valign").toUpperCase();
                    if ("middle".toUpperCase().equals(temp)) {
                        temp = "center".toUpperCase();
                    }
                    styl.setVerticalAlignment(VerticalAlignment.valueOf(temp));
                }
                //设置单元格背景色
                if (null == st || st.containsKey("bgcolor")) {
                    String bc3 = st.getString("bgcolor");
                    // 指定背景颜色
                    String fcColor = bc3 == null ? "" : bc3.trim();
                    // Colors listed in BG_WHITE get no fill at all.
                    if (!Arrays.asList(JmConst.BG_WHITE).contains(fcColor)) {
                        XSSFColor color = parseColor(fcColor);
                        if (OkConvertUtils.isNotEmpty(color)) {
                            styl.setFillForegroundColor(color);
                            styl.setFillBackgroundColor(color);
                            // Foreground and background are set to the same color, so the spotted
                            // pattern shows as one solid color.
                            styl.setFillPattern(FillPatternType.BIG_SPOTS);
                        }
                    }
                }
                // A font object is created only when a font, underline, strike or color entry
                // exists; otherwise the style keeps the workbook default font.
                if (null != st && st.containsKey("font") || st.containsKey("underline") || st.containsKey("strike") || st.containsKey("color")) {
                    //字体样式
                    XSSFFont font = (XSSFFont) xwb.createFont();
                    JSONObject f = (JSONObject) st.get("font");
                    Object underline = st.get("underline");
                    Object strike = st.get("strike");
                    //字体设置
                    if (null != f) {
                        if (f.containsKey("name")) {
                            //字体名称
                            font.setFontName(f.getString("name"));
                        }
                        if (f.containsKey("italic")) {
                            //是否斜体
                            font.setItalic(f.getBoolean("italic"));
                        }
                        if (f.containsKey("size")) {
                            //字体大小
                            font.setFontHeightInPoints(f.getShort("size"));
                        }
                        if (f.containsKey("bold")) {
                            //是否加粗
                            font.setBold(f.getBoolean("bold"));
                        }
                    }
                    // Only a true underline flag sets it; byte 1 is POI's single underline.
                    if (null != underline) {
                        //是否下划线
                        if (st.getBoolean("underline")) {
                            //下划线类型，本处设置为单下划线
                            font.setUnderline((byte) 1);
                        }
                    }
                    if (null != strike) {
                        //设置横杠
                        font.setStrikeout(st.getBoolean("strike"));
                    }
                    if (null != st && st.containsKey("color")) {
                        //设置字体颜色
                        XSSFColor fontColor = parseColor(st.getString("color"));
                        font.setColor(fontColor);
                    }
                    styl.setFont(font);
                }
                // 边框和边框颜色
                if (st.containsKey("border")) {
                    JSONObject b = st.getJSONObject("border");
                    // Border entries are arrays of [line style, color]; here bt holds the right
                    // side, br the top, bb the left and bl the bottom.
                    JSONArray bt = b.getJSONArray("right");
                    JSONArray br = b.getJSONArray("top");
                    JSONArray bb = b.getJSONArray("left");
                    JSONArray bl = b.getJSONArray("bottom");
                    // A side is set only when its array has both a style and a color.
                    if (null != br && br.size() > 1) {
                        //设置边框
                        styl.setBorderTop(parseBorderStyle(br.get(0).toString()));
                        //设置边框颜色
                        styl.setTopBorderColor(toColor(br.get(1).toString()));
                    }
                    if (null != bl && bl.size() > 1) {
                        //设置边框
                        styl.setBorderBottom(parseBorderStyle(bl.get(0).toString()));
                        //设置边框颜色
                        styl.setBottomBorderColor(toColor(bl.get(1).toString()));
                    }
                    if (null != bb && bb.size() > 1) {
                        //设置边框
                        styl.setBorderLeft(parseBorderStyle(bb.get(0).toString()));
                        //设置边框颜色
                        styl.setLeftBorderColor(toColor(bb.get(1).toString()));
                    }
                    if (null != bt && bt.size() > 1) {
                        //设置边框
                        styl.setBorderRight(parseBorderStyle(bt.get(0).toString()));
                        //设置边框颜色
                        styl.setRightBorderColor(toColor(bt.get(1).toString()));
                    }
                }
                //文字自适应采用行高自适应，Ctrl+回车可以提前设置行高
                if (st.containsKey("textwrap")) {
                    // Wrapping is off unless the style turns it on.
                    styl.setWrapText(st.getBoolean("textwrap"));
                } else {
                    //默认为false
                    styl.setWrapText(false);
                }
                if (st.containsKey("format")) {
                    // Only date patterns are set here; number formats are set per cell through
                    // applyDataFormat.
                    String formatStr = ReportUtil3.getDatePattern(st.getString("format"));
                    if (OkConvertUtils.isNotEmpty(formatStr)) {
                        DataFormat format = xwb.getCreationHelper().createDataFormat();
                        short formatId = format.getFormat(formatStr);
                        styl.setDataFormat(formatId);
                    }
                }
                //把每一种样式放入styles中，避免再创建
                myStyles.put(entry.getKey(), styl);
            }
        }
        //自动换行
        XSSFCellStyle styl = (XSSFCellStyle) xwb.createCellStyle();
        // A plain wrap style is cached under "textwrap" and replaced on every call.
        styl.setWrapText(true);
        myStyles.put("textwrap", styl);
    }

    /**
     * 自定义颜色
     */
    public XSSFColor parseColor(String color) {
        XSSFColor fontColor2 = new XSSFColor();
        // toRgb gives "r,g,b"; for "255,0,0" the three bytes become red, with 255 cast to the byte
        // -1 as RGB bytes require.
        String cr = ApiUrlUtil.toRgb(color);
        if (OkConvertUtils.isNotEmpty(cr)) {
            String[] colors = cr.split(",");
            // When toRgb gives nothing, the color is returned with no RGB set.
            fontColor2.setRGB(new byte[]{(byte) Integer.parseInt(colors[0]), (byte) Integer.parseInt(colors[1]), (byte) Integer.parseInt(colors[2])});
            return fontColor2;
        }
        return fontColor2;
    }

    // 设置列宽度
    private void setColumnWidths(Sheet sheet, JSONObject cols) {
        // Columns not listed in cols keep a default width of 12 characters.
        sheet.setDefaultColumnWidth(12);
        for (String columnIndex : cols.keySet()) {
            JSONObject col = (JSONObject) cols.get(columnIndex);
            // Widths are in units of 1/256 of a character: a design width of 100 gives 35 * (int)
            // 100.8 = 3500.
            sheet.setColumnWidth(Integer.parseInt(columnIndex), 35 * (int) (col.getInteger("width") + 0.8));
        }
    }

    /**
     * map对象按照key的数字大小排序
     *
     * @param object
     * @return
     */
    private JSONObject sortedByIndex(JSONObject object) {
        List<Integer> indexList = new ArrayList<>();
        for (String index : object.keySet()) {
            try {
                // Empty, "NaN", "len" and "cells" keys are skipped; other non-numeric keys fail to
                // parse, are logged and are dropped too.
                if (OkConvertUtils.isEmpty(index) || "NaN".equals(index) || "len".equals(index) || index.equals("cells")) {
                    continue;
                }
                indexList.add(Integer.parseInt(index));
            } catch (Exception e) {
                log.error("数值转换异常");
            }
        }
        // Sorting as integers puts "2" before "10", where string order would put "10" first.
        Collections.sort(indexList);
        // An ordered JSONObject keeps the sorted order when its keys are iterated.
        JSONObject jsonObject = new JSONObject(true);
        Iterator<Integer> iterator = indexList.iterator();
        while (iterator.hasNext()) {
            Integer integer = iterator.next();
            JSONObject obj = object.getJSONObject(String.valueOf(integer));
            jsonObject.put(String.valueOf(integer), obj);
            obj = null;
        }
        return jsonObject;
    }

    /**
     * 处理合并单元格边框
     *
     * @param rows
     * @param sheet
     * @param hssfWorkbook
     * @param styles
     * @param mergeMap
     * @param styleTable
     */
    private void mergeCellBorders(JSONObject rows, Sheet sheet, SXSSFWorkbook hssfWorkbook, Map styles, Map<String, String> mergeMap, Map<String, JSONObject> styleTable) {
        // Row keys come from the unsorted JSON; the variable named colIndex holds the row number.
        for (String colIndex : rows.keySet()) {
            // Keys "len", "cells", "isDrag" and "height" are skipped; other keys are parsed as
            // numbers below.
            if ("len".equals(colIndex) || "cells".equals(colIndex) || "isDrag".equals(colIndex) || "height".equals(colIndex)) {
                continue;
            }
            //遍历单个列,单元格
            JSONObject cells = rows.getJSONObject(colIndex).getJSONObject("cells");
            // Rows without a cells object are skipped.
            if (null == cells) {
                continue;
            }
            for (String rowIndex : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(rowIndex);
                // Only cells with a non-empty merge array are handled; the range math is the same
                // as in applyCellContent.
                if (!cell.containsKey("merge")) {
                    continue;
                }
                //将集合转换为数组
                JSONArray merge = cell.getJSONArray("merge");
                if (merge == null || merge.isEmpty()) {
                    continue;
                }
                //合并范围内边框样式
                int ss = merge.getIntValue(0);
                int gg = merge.getIntValue(1);
                JSONObject style1 = new JSONObject();
                //起始行号
                int sr = Integer.parseInt(colIndex);
                //结束行号
                sr = ss + sr;
                //起始列号
                int ec = Integer.parseInt(rowIndex);
                //结束列号
                ec = gg + ec;
                CellRangeAddress dd = null;
                //处理边框样式
                try {
                    // dd stays null when the range is invalid; the warning is logged and the
                    // method moves on.
                    dd = new CellRangeAddress(Integer.parseInt(colIndex), sr, Integer.parseInt(rowIndex), ec);
                } catch (IllegalArgumentException e) {
                    log.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", e.getMessage());
                }
                // A merged cell without a style gets no border color entry and no background
                // change.
                if (!cell.containsKey("style")) {
                    continue;
                }
                JSONObject sty = (JSONObject) styles.get(cell.getString("style"));
                if (null != sty && sty.containsKey("border")) {
                    JSONObject jsonObjectBor = sty.getJSONObject("border");
                    Iterator iterator = jsonObjectBor.keySet().iterator();
                    // As in createStyles, bt holds the right side and br the top.
                    JSONArray bt = jsonObjectBor.getJSONArray("right");
                    JSONArray br = jsonObjectBor.getJSONArray("top");
                    if (null != br && br.size() > 1) {
                        // RegionUtil sets the line style on every cell along that edge of the
                        // merged region.
                        RegionUtil.setBorderTop(parseBorderStyle(br.get(0).toString()), dd, sheet);
                        style1.put("top", br.get(1).toString());
                    }
                    if (null != bt && bt.size() > 1) {
                        RegionUtil.setBorderRight(parseBorderStyle(bt.get(0).toString()), dd, sheet);
                        style1.put("right", bt.get(1).toString());
                    }
                    JSONArray bb = jsonObjectBor.getJSONArray("left");
                    if (null != bb && bb.size() > 1) {
                        RegionUtil.setBorderLeft(parseBorderStyle(bb.get(0).toString()), dd, sheet);
                        style1.put("left", bb.get(1).toString());
                    }
                    JSONArray bl = jsonObjectBor.getJSONArray("bottom");
                    if (null != bl && bl.size() > 1) {
                        RegionUtil.setBorderBottom(parseBorderStyle(bl.get(0).toString()), dd, sheet);
                        style1.put("bottom", bl.get(1).toString());
                    }
                }
                // The region key "startRow,endRow,startCol,endCol" is stored even when the style
                // has no borders, in which case the color object is empty.
                styleTable.put(Integer.parseInt(colIndex) + "," + sr + "," + Integer.parseInt(rowIndex) + "," + ec, style1);
                //处理合并单元格背景
                Row row = sheet.getRow(Integer.parseInt(colIndex));
                Cell cel = row.getCell(Integer.parseInt(rowIndex));
                // The style object is changed in place, so other cells sharing this style also get
                // the background fill.
                XSSFCellStyle cellStyle = (XSSFCellStyle) cel.getCellStyle();
                //设置背景色
                if (null != sty && sty.containsKey("bgcolor")) {
                    String bc3 = sty.getString("bgcolor");
                    // 指定背景颜色
                    String fcColor = bc3 == null ? "" : bc3.trim();
                    if (!Arrays.asList(JmConst.BG_WHITE).contains(fcColor)) {
                        XSSFColor color = parseColor(fcColor);
                        if (OkConvertUtils.isNotEmpty(color)) {
                            cellStyle.setFillForegroundColor(color);
                            cellStyle.setFillBackgroundColor(color);
                            cellStyle.setFillPattern(FillPatternType.BIG_SPOTS);
                        }
                    }
                }
                cel.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * 提取两个之间的字符串
     *
     * @param content    字符串
     * @param startTag   开始标签
     * @param endTag     结束标签
     * @return 开始标签与结束标签之间的字符串（不含标签）
     */
    public static String substringBetween(String content, String startTag, String endTag) {
        // For ("a[b]c", "[", "]") the indexes are 1 and 3, substring gives "[b", and dropping the
        // start tag leaves "b"; either tag missing gives "".
        int indexLeft = content.indexOf(startTag);
        int indexRight = content.indexOf(endTag);
        if (indexLeft < 0) {
            return "";
        }
        if (indexRight < 0) {
            return "";
        }
        // Uses the first occurrence of each tag.
        return content.substring(indexLeft, indexRight).substring(startTag.length());
    }

    /**
     * 添加图片
     *
     * @param sheet
     * @param hssfWorkbook
     * @param imgList
     * @param mergeMap
     * @param virtualCoordinate
     */
    private void addImages(Sheet sheet, XSSFWorkbook hssfWorkbook, JSONArray imgList, Map<String, String> mergeMap, Map<String, Object> virtualCoordinate) {
        // One drawing layer on the sheet is used for all images in the list.
        Drawing drawing = sheet.createDrawingPatriarch();
        byte[] bo = null;
        try {
            for (int i = 0; i < imgList.size(); i++) {
                String tx = "";
                int si = 0;
                int sj = 0;
                String ic = "";
                String temp3 = "";
                String istr0 = "";
                // Each entry gives col, row, width, height, src, layer_id and optional spans.
                JSONObject mapForDrawing = imgList.getJSONObject(i);
                //获取锚点的列
                int c = Integer.valueOf(mapForDrawing.getString("col"));
                //获取锚点的行
                int r = Integer.valueOf(mapForDrawing.getString("row"));
                //获取宽高
                String width = (String) mapForDrawing.get("width");
                String height = (String) mapForDrawing.get("height");
                //获取src
                String src = (String) mapForDrawing.get("src");
                String layerId = mapForDrawing.getString("layer_id");
                Object colspan = mapForDrawing.get("colspan");
                Object rowspan = mapForDrawing.get("rowspan");
                //在虚拟坐标系处理渲染,防止在合并单元格中间多次渲染
                Object temp = virtualCoordinate.get(layerId);
                // A virtual coordinate replaces the anchor, stored as "row,col", so an image in a
                // merged area is drawn once at the first cell.
                if (null != temp) {
                    String[] lk = String.valueOf(temp).split(",");
                    r = Integer.parseInt(lk[0]);
                    c = Integer.parseInt(lk[1]);
                }
                //获取图片宽高
                if (height.contains("px") && width.contains("px")) {
                    // A "px" suffix is stripped only when both width and height carry it, e.g.
                    // "120px" becomes "120".
                    height = height.substring(0, height.lastIndexOf("px"));
                    width = width.substring(0, width.lastIndexOf("px"));
                }
                // intValue truncates, so "120.7" becomes 120.
                int wk = new BigDecimal(width).intValue();
                int wl = new BigDecimal(height).intValue();
                // A src containing "/jmreport/img/" is read from the upload directory, starting at
                // that segment and URL-decoded, e.g. ".../jmreport/img/a%20b.png" becomes
                // "/jmreport/img/a b.png".
                if (src.contains("/jmreport/img/")) {
                    //本系统上传的图片，从上传目录读取
                    bo = loadUploadFile(URLDecoder.decode(src.substring(src.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
                } else if (src.contains("http")) {
                    //只取公网地址的图片，不访问本机及内网地址
                    SsrfFileTypeFilter.checkSsrfHttpUrl(src);
                    // 创建URL
                    URL url = new URL(src);
                    // https请求处理
                    if (src.contains("https")) {
                        // Any src containing "https" is fetched through HttpsClientUtil; other
                        // http sources open a GET connection with a 50-second connect timeout.
                        bo = HttpsClientUtil.httpGetBytes(src);
                    } else {
                        // 创建http请求
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // 创建GET请求
                        conn.setRequestMethod("GET");
                        // 设置连接超时时间
                        conn.setConnectTimeout(50000);
                        bo = readAllBytes(conn.getInputStream());
                    }
                } else {
                    // 本地加载
                    bo = loadUploadFile(src);
                }
                // An image that could not be loaded is skipped, and the loop goes on with the next
                // entry.
                if (null == bo) {
                    continue;
                }
                //先把默认值赋值,防止业务校验问题
                int rs = 0, r2 = 0, cs = 0, c2 = 0;
                // mergeMap gives the merge end "endRow,endCol" for the image's anchor cell, if
                // any.
                if (mergeMap.get(r + "," + c) != null) {
                    tx = mergeMap.get(r + "," + c);
                }
                // Explicit spans make the end cell start plus span, e.g. row 2 with rowspan 3 ends
                // at row 5.
                if (null != colspan && null != rowspan) {
                    r2 = r + Integer.parseInt(rowspan.toString());
                    c2 = c + Integer.parseInt(colspan.toString());
                } else {
                    // Without spans, the end row comes from the merge end minus the start row, or
                    // from height / 25.
                    if (OkConvertUtils.isNotEmpty(tx)) {
                        r2 = Integer.parseInt(tx.split(",")[0]) - r;
                    } else {
                        // A 120-pixel image gives 4.8, which prints as "5" rows.
                        r2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                    }
                    // When findRowIndexByHeight finds a row whose heights reach the image height,
                    // that row replaces the estimate.
                    Integer i1 = this.findRowIndexByHeight(sheet, r, Integer.parseInt(height));
                    if (i1 > 0) {
                        r2 = i1;
                    } else {
                        r2 = r + r2;
                    }
                    // 结束列
                    c2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                    // End column is start plus width / 100 rounded, e.g. 250 pixels gives 2.5,
                    // which prints as 3.
                    c2 = c + c2;
                }
                // 创建锚点
                Object isBackend = mapForDrawing.get("isBackend");
                // Images flagged isBackend are linked as sheet background pictures on every sheet
                // instead of being drawn in cells.
                if (null != isBackend && ((Boolean) isBackend).booleanValue()) {
                    int waterMarkImgId = hssfWorkbook.addPicture(bo, SXSSFWorkbook.PICTURE_TYPE_PNG);
                    XSSFPictureData xssfPictureData = (XSSFPictureData) hssfWorkbook.getAllPictures().get(waterMarkImgId);
                    try {
                        for (int j = 0; j < hssfWorkbook.getNumberOfSheets(); j++) {
                            XSSFSheet xssfSheet = hssfWorkbook.getSheetAt(j);
                            PackagePartName ppn = xssfPictureData.getPackagePart().getPartName();
                            String relType = XSSFRelation.IMAGES.getRelation();
                            // A relationship from the sheet part to the picture part, referenced
                            // from the worksheet's picture element, is how an xlsx sheet gets a
                            // background image.
                            PackageRelationship prsip = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                            xssfSheet.getCTWorksheet().addNewPicture().setId(prsip.getId());
                        }
                    } catch (Exception e) {
                        // If linking fails, the image is drawn as a normal anchored picture
                        // instead.
                        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, wk, wl * 3 / 4, c, r, c2, r2);
                        int pictureIndex = hssfWorkbook.addPicture(bo, XSSFWorkbook.PICTURE_TYPE_JPEG);
                        drawing.createPicture(anchor, pictureIndex);
                    }
                } else {
                    // End offsets are the raw width and three quarters of the height, applied
                    // within the end cell.
                    XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, wk, wl * 3 / 4, c, r, c2, r2);
                    int pictureIndex = hssfWorkbook.addPicture(bo, XSSFWorkbook.PICTURE_TYPE_JPEG);
                    drawing.createPicture(anchor, pictureIndex);
                }
            }
        } catch (MalformedURLException e) {
            // Any failure stops the rest of the list; images added before it stay in the sheet.
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取上传本地文件
     *
     * @param path
     * @return
     */
    private byte[] loadUploadFile(String path) {
        // One leading "/jmreport/img" or "jmreport/img" prefix is removed, leaving a path relative
        // to the upload directory.
        String delFlag = "/jmreport/img";
        if (path.startsWith(delFlag)) {
            path = path.replaceFirst(delFlag, "");
        } else if (path.startsWith(delFlag.substring(1))) {
            path = path.replaceFirst(delFlag.substring(1), "");
        }
        // The upload root comes from the upload configuration.
        String uploadDir = jimuReportUploadConfig.getPath().getUpload();
        File file = new File(uploadDir + File.separator + path);
        Path basePath = new File(uploadDir + File.separator).toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        // Both paths are made absolute and normalized first, so a path such as "/../x" that
        // resolves outside the upload directory is refused with a warning and null.
        if (!filePath.startsWith(basePath)) {
            log.warn("图片路径不在上传目录内：" + path);
            return null;
        }
        try {
            // A read failure also returns null, which callers treat as a missing image.
            return Files.readAllBytes(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加底图，所有sheet都需要添加
     *
     * @param hssfWorkbook 工作簿
     * @param background   背景图片
     */
    private void addBackgroundImage(Sheet sheet, XSSFWorkbook hssfWorkbook, JSONObject background) {
        // The drawing is created on the sheet, but the picture below is attached through the
        // package relationship instead.
        Drawing drawing = sheet.createDrawingPatriarch();
        byte[] bo = null;
        int waterMarkImgId = 0;
        int sj = 0;
        String ic = "";
        String temp3 = "";
        String istr0 = "";
        Object width = background.get("width");
        Object height = background.get("height");
        String path = background.getString("path");
        // The path is loaded the same way as img cells: upload directory, http(s), or local upload
        // path.
        bo = downloadImageBytes(path);
        XSSFPictureData pictureData = null;
        int rs = 0, r2 = 0, cs = 0, c2 = 0;
        try {
            // The bytes are added as PNG, and the picture data is taken from the workbook's
            // picture list.
            waterMarkImgId = hssfWorkbook.addPicture(bo, SXSSFWorkbook.PICTURE_TYPE_PNG);
            pictureData = (XSSFPictureData) hssfWorkbook.getAllPictures().get(waterMarkImgId);
        } catch (NullPointerException e) {
            // A NullPointerException here, such as from missing bytes, is logged and leaves
            // pictureData null, so no background is added.
            log.debug("数据为空", e.getMessage());
        }
        if (pictureData != null) {
            // The loop starts at the last sheet index, so only the newest sheet gets the
            // background on this call.
            for (int i = hssfWorkbook.getNumberOfSheets() - 1; i < hssfWorkbook.getNumberOfSheets(); i++) {
                XSSFSheet xssfSheet = hssfWorkbook.getSheetAt(i);
                PackagePartName ppn = pictureData.getPackagePart().getPartName();
                String relType = XSSFRelation.IMAGES.getRelation();
                PackageRelationship prsip = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
                xssfSheet.getCTWorksheet().addNewPicture().setId(prsip.getId());
            }
        }
    }

    /**
     * Places chart images from their base64 url, shrinking the anchor so the picture keeps its
     * designed size instead of stretching to whole cells.
     */
    private void addPicturesWithOffset(Sheet sheet, SXSSFWorkbook hssfWorkbook, JSONArray chartList,
                                       Map<String, Object> virtualCoordinate, JSONObject cols, JSONObject rows) {
        Drawing drawing = sheet.createDrawingPatriarch();
        byte[] bo = null;
        try {
            for (int i = 0; i < chartList.size(); i++) {
                String tx = "";
                int sj = 0;
                String ic = "";
                String temp3 = "";
                String istr0 = "";
                JSONObject mapForChart = chartList.getJSONObject(i);
                //起始单元格
                //获取锚点的列
                int c = Integer.valueOf(mapForChart.getString("col"));
                //获取锚点的行
                int r = Integer.valueOf(mapForChart.getString("row"));
                //获取图片宽度
                String width = String.valueOf(mapForChart.get("width"));
                String height = String.valueOf(mapForChart.get("height"));
                // The url is the base64 body filled in by renderSheet's matching step or by
                // renderEchartsImages.
                String urlForChart = (String) mapForChart.get("url");
                String layerId = mapForChart.getString("layer_id");
                //在虚拟坐标系处理渲染,防止在合并单元格中间多次渲染
                Object temp = virtualCoordinate.get(layerId);
                // A virtual coordinate replaces the anchor cell, as for images.
                if (null != temp) {
                    String[] lk = String.valueOf(temp).split(",");
                    r = Integer.parseInt(lk[0]);
                    c = Integer.parseInt(lk[1]);
                }
                // 将Base64字符串转换为字节数组
                if (!OkConvertUtils.isEmpty(urlForChart)) {
                    byte[] byteArray = new byte[0];
                    byteArray = OkConvertUtils.decodeBase64(urlForChart);
                    //计算图片在指定范围内的行数
                    int rowCount = 0;
                    float rowHeight = Float.parseFloat(height);
                    // Walks up to 99 existing rows from the anchor, subtracting each row's height
                    // from the chart height; e.g. height 300 over 5 rows of 19.5 leaves 202.5 with
                    // rowCount 5, stopping at the first missing row.
                    for (int k = r; k < r + 99; k++) {
                        Row row = sheet.getRow(k);
                        if (row == null) {
                            break;
                        }
                        rowCount = rowCount + 1;
                        float rowHe = row.getHeightInPoints();
                        rowHeight -= rowHe;
                    }
                    int c2 = 0, r2 = 0;
                    Object colspan = mapForChart.get("colspan");
                    Object rowspan = mapForChart.get("rowspan");
                    // Explicit spans are used when both are present and not both zero.
                    if ((null != colspan && null != rowspan && (0 != Integer.parseInt(colspan.toString()) || 0 != Integer.parseInt(rowspan.toString())))) {
                        r2 = r + Integer.parseInt(rowspan.toString());
                        c2 = c + Integer.parseInt(colspan.toString());
                    } else {
                        // Otherwise r2 is rowCount plus three quarters of the leftover height,
                        // rounded: 5 + "152" gives 157 for the example above.
                        r2 = rowCount + Integer.parseInt(String.format("%.0f", (rowHeight * 3) / 4));
                        // 结束列
                        c2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                        c2 = c + c2;
                    }
                    //获取所占的空间的宽度
                    int widthSum = 0;
                    // Sums the design widths of columns c to c2 - 1; a column with no entry counts
                    // as 100 pixels.
                    for (int k = c; k < c2; k++) {
                        Object coll = cols.get(k);
                        if (OkConvertUtils.isNotEmpty(coll)) {
                            JSONObject ee = (JSONObject) coll;
                            widthSum = widthSum + Integer.valueOf(String.valueOf(ee.get("width")));
                        } else {
                            //默认宽度是100
                            widthSum = widthSum + 100;
                        }
                    }
                    int offsetX = 0;
                    if (OkConvertUtils.isNotEmpty(width) && width.contains(".")) {
                        width = width.substring(0, width.indexOf("."));
                    }
                    // offsetX is how much wider the cells are than the chart, e.g. 300 - 250 = 50
                    // pixels.
                    if (widthSum > Integer.parseInt(width)) {
                        offsetX = widthSum - Integer.parseInt(width);
                    }
                    // Scaled by 3/4 into points, so 50 pixels becomes 37.
                    offsetX = offsetX * 3 / 4;
                    //获取占用空间的高度
                    int heightSum = 0;
                    // Sums row heights over r to r2 - 1; rows without a height count as 25.
                    for (int k = r; k < r2; k++) {
                        Object row = rows.get(k);
                        if (OkConvertUtils.isNotEmpty(row)) {
                            JSONObject ee = (JSONObject) row;
                            Object height1 = ee.get("height");
                            if (OkConvertUtils.isNotEmpty(height1)) {
                                heightSum = heightSum + Integer.parseInt(height1.toString());
                            } else {
                                //默认高度25
                                heightSum = heightSum + 25;
                            }
                        } else {
                            //默认高度25
                            heightSum = heightSum + 25;
                        }
                    }
                    int offsetY = 0;
                    if (OkConvertUtils.isNotEmpty(height) && height.contains(".")) {
                        height = height.substring(0, height.indexOf("."));
                    }
                    if (heightSum > Integer.parseInt(height)) {
                        offsetY = heightSum - Integer.parseInt(height);
                    }
                    // Height excess is scaled the same way as width.
                    offsetY = offsetY * 3 / 4;
                    // 12700 EMU make one point, so negative end offsets pull the right and bottom
                    // edges back by the excess, e.g. 37 points give -469900.
                    XSSFClientAnchor anchor1 = new XSSFClientAnchor(0, 0, -offsetX * 12700, -offsetY * 12700, c, r, c2, r2);
                    int pictureIndex = hssfWorkbook.addPicture(byteArray, XSSFWorkbook.PICTURE_TYPE_JPEG);
                    drawing.createPicture(anchor1, pictureIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Base64图片（条形码、二维码）转换为字节数组,构造锚点，开始单元格，结束单元格确定图片在excel中的具体位置（单元格）
     *
     * @param sheet
     * @param hssfWorkbook
     * @param chartList
     */
    private void addBase64Images(Sheet sheet, Workbook hssfWorkbook, JSONArray chartList, List echartBase, Map<String, Object> virtualCoordinate) {
        // Barcode and QR pictures are decoded from echartBase entries and anchored by spans or by
        // size.
        Drawing drawing = sheet.createDrawingPatriarch();
        for (int i = 0; i < chartList.size(); i++) {
            JSONObject mapForChart = chartList.getJSONObject(i);
            int sm = 0, sn = 0;
            String tx = "";
            String ic = "";
            String temp3 = "";
            String istr0 = "";
            //起始单元格
            //获取锚点的列
            int c = Integer.valueOf(mapForChart.getString("col"));
            //获取锚点的行
            int r = Integer.valueOf(mapForChart.getString("row"));
            //获取图片宽高
            String width = String.valueOf(mapForChart.get("width"));
            String height = String.valueOf(mapForChart.get("height"));
            String layerId = (String) mapForChart.get("layer_id");
            String urlForChart = "";
            //在虚拟坐标系处理渲染,防止在合并单元格中间多次渲染
            Object temp = virtualCoordinate.get(layerId);
            if (null != temp) {
                String[] lk = String.valueOf(temp).split(",");
                r = Integer.parseInt(lk[0]);
                c = Integer.parseInt(lk[1]);
            }
            // The entry whose id equals the layer id supplies the image; if several match, the
            // last one wins.
            for (int j = 0; j < echartBase.size(); j++) {
                Map temp4 = (Map) echartBase.get(j);
                if (layerId.equals(temp4.get("id").toString())) {
                    urlForChart = (String) temp4.get("base64");
                }
            }
            // 将Base64字符串转换为字节数组
            byte[] byteArray = new byte[0];
            // A PNG data URL prefix is removed before decoding; bare base64 passes through
            // unchanged.
            byteArray = OkConvertUtils.decodeBase64(urlForChart.replace("data:image/png;base64,", ""));

            int rs = 0, r2 = 0, cs = 0, c2 = 0;
            Object colspan = mapForChart.get("colspan");
            Object rowspan = mapForChart.get("rowspan");
            // Explicit spans are used when both are present.
            if ((null != colspan && null != rowspan)) {
                r2 = r + Integer.parseInt(rowspan.toString());
                c2 = c + Integer.parseInt(colspan.toString());
            } else {
                float chartHeight = Float.parseFloat(height);
                // Otherwise rows are height / 25 and columns width / 100, rounded, e.g. 80 by 160
                // pixels spans 3 rows and 2 columns.
                r2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                r2 = r + r2;
                c2 = c + Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
            }
            // End offsets use the raw width and three quarters of the height.
            XSSFClientAnchor anchor1 = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height) * 3 / 4, c, r, c2, r2);
            int pictureIndex = hssfWorkbook.addPicture(byteArray, XSSFWorkbook.PICTURE_TYPE_JPEG);
            drawing.createPicture(anchor1, pictureIndex);
        }
    }

    /**
     * Copies the stream in 1 KB chunks into memory and closes the stream after the last read.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        inputStream.close();
        return bos.toByteArray();
    }

    /**
     * excel的每行根据高度获取结束位置，返回第几行
     *
     * @param sheet  工作簿sheet
     * @param col1   初始行
     * @param height 高度
     * @return 第几行
     */
    public Integer findRowIndexByHeight(Sheet sheet, Integer col1, float height) {
        // rowIndex counts rows in the order the sheet yields them, starting at 0, so it equals the
        // row number only when rows exist from 0 without gaps.
        int rowIndex = 0;
        Double sumH = 0d;
        Iterator iterator = sheet.iterator();
        while (iterator.hasNext()) {
            Row next = (Row) iterator.next();
            //依据row得到该行的高度row.getHeightInPoints()
            if (col1 <= rowIndex) {
                // Heights are added only from the start row onward.
                sumH = sumH + next.getHeightInPoints();
            }
            //避免高度是0的时候
            if ((sumH.doubleValue() != 0d) && (height - sumH) <= 10 && rowIndex > 0) {
                // Stops once the summed height is within 10 points of the target. With start 2,
                // target 60 and rows of 19.5, the sums are 19.5, 39 and 58.5, so it returns row 4.
                return rowIndex;
            } else if (sumH >= height && rowIndex > 0) {
                return rowIndex;
            }
            rowIndex++;
        }
        // 0 means the rows never reached the height; addImages then keeps its estimate.
        return 0;
    }

    /**
     * 按照宽度找到excel结束列，返回第几列
     *
     * @param sheet    sheet对象
     * @param rowIndex 当前行
     * @param col1     初始列
     * @param width    宽度
     * @return 第几列
     */
    public Integer findColumnIndexByWidth(Sheet sheet, Integer rowIndex, Integer col1, float width) {
        // Sums pixel widths of the existing cells in the given row from col1 onward; the row must
        // exist.
        float columnWidth = 0;
        Iterator cellIterator = sheet.getRow(rowIndex).iterator();
        while (cellIterator.hasNext()) {
            Cell next = (Cell) cellIterator.next();
            if (next.getColumnIndex() >= col1) {
                columnWidth = columnWidth + sheet.getColumnWidthInPixels(next.getColumnIndex());
            } else {
                continue;
            }
            //累计宽度达到指定宽度
            if (columnWidth >= width) {
                // Also stops when less than 30 pixels remain. With 64-pixel columns from 0 and a
                // width of 150, the sum is 128 at column 1, leaving 22, so it returns 1.
                return next.getColumnIndex();
            } else if ((width - columnWidth) < 30) {
                //剩余宽度小于30时也作为结束列
                return next.getColumnIndex();
            }
        }
        // 0 means the cells never covered the width.
        return 0;
    }

    /**
     * 日期格式化
     *
     * @param cel  待解析的单元格元素
     * @param text 单元格的text值
     * @return 返回格式化之后的日期内容
     */
    public String formatDateCell(JSONObject cel, Map styleTables, String text) throws Exception {
        // Returns the date formatted with the style's pattern, or "" when it cannot, which the
        // caller reads as keep the original text.
        String st = cel.getString("style");
        JSONObject sty = (JSONObject) styleTables.get(st);
        // A missing style, or a style key of null or "null", gives "".
        if (null == sty || st == null || "null".equals(st)) {
            return "";
        }
        Object format = sty.get("format");
        if (null == format) {
            return "";
        }
        // A format that getDateFormat does not turn into a date pattern gives no SimpleDateFormat
        // and an empty result.
        SimpleDateFormat sdf = ReportUtil3.getDateFormat(format.toString());
        if (null != sdf && OkConvertUtils.isNotEmpty(text)) {
            Date startValue = ReportUtil3.parseDate(text);
            // 13-character text is skipped here, as in parseDateCell, and handled as a timestamp
            // below.
            if (null != startValue && text.length() != 13) {
                try {
                    String formattedDate = sdf.format(startValue);
                    log.debug("日期格式化之后的文本：" + formattedDate);
                    return formattedDate;
                } catch (Exception e) {
                    log.debug("日期格式不正确：" + e.getMessage());
                    return "";
                }
            }
            //时间戳格式日期解析
            String sr = ApiUrlUtil.formatTimestamp(text, sdf);
            if (OkConvertUtils.isNotEmpty(sr)) {
                return sr;
            }
            try {
                // The last fallback parses with Date(String); failure returns "".
                Date dd = new Date(text);
                sr = sdf.format(dd);
            } catch (IllegalArgumentException e) {
                log.debug("不合法的参数:" + e.getMessage());
                return "";
            }
            return sr;
        }
        return "";
    }

    /**
     * 跳行(|)处理
     *
     * @param allLineStart key: 行, 列，value: 偏移
     * @param mergeMap     合并的单元格范围
     * @param allLineStyle key: 行, 列，value: 样式
     * @param sheet        当前sheet
     * @param lineRows     key:行，value: 行和列
     */
    private void applyTextImageOverlays(Workbook hssfWorkbook, Sheet sheet, Map<String, String> allLineStart,
                                        Map<String, String> mergeMap, Map<String, JSONObject> allLineStyle,
                                        Map<String, List<String>> lineRows) {
        int an = 0, am = 0;
        String tx = "";
        int sj = 0;
        String ic = "";
        String temp3 = "";
        String istr0 = "";
        // Each entry is [row, col] as strings, recorded by applyCellContent for cells with a pipe
        // and a lineStart.
        for (String key : lineRows.keySet()) {
            List<String> templist = lineRows.get(key);
            String colIndex = templist.get(0);
            String rowIndex = templist.get(1);
            Row r = sheet.getRow(Integer.parseInt(colIndex));
            Cell cel = r.getCell(Integer.parseInt(rowIndex));

            // Only cells whose written value still contains a pipe are processed.
            String valueStr = ReportUtil3.cellToString(cel);
            if (valueStr.contains("|")) {
                // All three maps are keyed "row,col" from the cell's own indexes.
                String startValue = allLineStart.get(cel.getRowIndex() + "," + cel.getColumnIndex());
                String endValue = mergeMap.get(cel.getRowIndex() + "," + cel.getColumnIndex());
                JSONObject style = allLineStyle.get(cel.getRowIndex() + "," + cel.getColumnIndex());
                Row row = sheet.getRow(Integer.parseInt(colIndex));
                //乘3/4，是因为渲染的时候需要进行宽高的变化
                int chartWidth = (int) (cel.getSheet().getColumnWidthInPixels(cel.getColumnIndex())) * 3 / 4;
                int chartHeight = (int) (row.getHeightInPoints()) * 3 / 4;
                // Without a lineStart the cell text stays as written.
                if (OkConvertUtils.isNotEmpty(startValue)) {
                    //避免在含有偏移量的情况下再次增加行或者列
                    String[] temp2 = {};
                    int startRow = Integer.parseInt(colIndex);
                    int startCol = Integer.parseInt(rowIndex);
                    int width1 = 0;
                    int height = 0;
                    // For a merged cell, the heights of the existing extra rows and the widths of
                    // the extra columns are added, and the end moves to the merge end.
                    if (OkConvertUtils.isNotEmpty(endValue)) {
                        temp2 = endValue.split(",");
                        //获取到该文本应该结束的行和列
                        int endRow = Integer.parseInt(temp2[0]);
                        int endCol = Integer.parseInt(temp2[1]);
                        startRow = endRow;
                        startCol = endCol;
                        //行自适应
                        for (int i = row.getRowNum() + 1; i < endRow + 1; i++) {
                            if (sheet.getRow(i) != null) {
                                //乘3/4，是因为渲染的时候需要进行宽高的变化
                                height = height + (int) (sheet.getRow(i).getHeightInPoints()) * 3 / 4;
                            }
                        }
                        // Adds the scaled width of each extra column in the merge.
                        for (int i = cel.getColumnIndex() + 1; i < endCol + 1; i++) {
                            width1 = width1 + (int) sheet.getColumnWidthInPixels(i) * 3 / 4;
                        }
                    }
                    chartWidth = chartWidth + width1;
                    chartHeight = chartHeight + height;
                    //清除文字，防止影响测量下一个文字等问题
                    cel.setCellValue("");
                    // Streaming sheets get the text rendered as an image by ReportUtil3.
                    if (sheet instanceof SXSSFSheet) {
                        try {
                            //将文字渲染为图片
                            byte[] bytes = ReportUtil3.renderTextImage(valueStr, startValue, chartWidth, chartHeight, style);
                            Drawing drawing = sheet.createDrawingPatriarch();
                            // The anchor spans the start cell to one past the end cell, inset by
                            // one point (12700 EMU) on each side.
                            XSSFClientAnchor anchor = new XSSFClientAnchor(12700, 12700, -12700, -12700, Integer.parseInt(rowIndex), Integer.parseInt(colIndex), startCol + 1, startRow + 1);
                            // The picture moves and resizes with its cells.
                            anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
                            int imgId = hssfWorkbook.addPicture(bytes, SXSSFWorkbook.PICTURE_TYPE_JPEG);
                            drawing.createPicture(anchor, imgId);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Plain XSSF sheets get the text laid out with spaces and newlines in the
                    // cell, plus drawn diagonal lines.
                    if (sheet instanceof XSSFSheet) {
                        //响应宽高并添加excel到单元格中
                        try {
                            drawTextWithLines(valueStr, hssfWorkbook, sheet, chartWidth, chartHeight, startValue,
                                    Integer.parseInt(colIndex), Integer.parseInt(rowIndex), startRow + 1, startCol + 1, style);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * 在POI中绘制换行文本（包括多行文本）和线条。
     *
     * @param text      文本，断行符：'|'
     * @param wb        工作簿对象
     * @param sheet     工作表对象
     * @param width     文本框宽度，注意：断行要预留足够的宽度
     * @param height    文本框高度，注意：有斜线时要预留足够的高度
     * @param strPos    行偏移字符串
     * @param rowIndex  起始行索引
     * @param colIndex  起始列索引
     * @param rowIndexT 偏移行索引
     * @param colIndexT 偏移列索引
     */
    public static void drawTextWithLines(String text, Workbook wb, Sheet sheet, int width, int height, String strPos, int rowIndex, int colIndex, int rowIndexT, int colIndexT, JSONObject st) {
        // Writes the pipe-split text into one cell, padded with spaces and newlines, and draws
        // diagonal lines through the cell or merged area.
        String str = text;
        // The pipe is escaped because split takes a regex, so "Month|Item" gives two parts.
        String[] split = str.split("\\|");
        int splitlen = split.length;
        Row row = sheet.getRow(rowIndex);
        Cell cell = row.getCell(colIndex);
        CellStyle cs = cell.getCellStyle();
        // Wrapping is set on the cell's existing style object, which other cells may share.
        cs.setWrapText(true);
        // 获取当前样式对应的字体
        Font font = wb.getFontAt(cs.getFontIndex());
        // 设置字体名字
        font.setFontName("Microsoft YaHei");
        // 设置字体大小
        font.setFontHeightInPoints((short) 10);
        // The creation helper builds the anchors drawLineAnchors places.
        CreationHelper helper = wb.getCreationHelper();
        String fontColor = "";
        // The style's font color is also used as the line color.
        if (null != st && st.containsKey("color")) {
            fontColor = st.getString("color");
        }
        //generate文本单元格
        if (strPos.equals("lefttop")) {
            //左上角处理
            String temp = layoutLeftTopText(split, width, height);
            // "lefttop" text is laid out by layoutLeftTopText, with the lines starting at the
            // top-left corner.
            cell.setCellValue(temp);
            // 生成斜线
            Drawing drawing = sheet.createDrawingPatriarch();
            // Two parts get one diagonal over the whole area; three parts get two lines.
            if (split.length == 2) {
                //设置单元格的斜线
                ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, colIndex, rowIndex, colIndexT, rowIndexT);
                ReportUtil3.addBorderShape(drawing, anchor, strPos, fontColor);
            } else if (split.length == 3) {
                // The first of two lines ends height / 2.5 points higher, e.g. a height of 50
                // gives 20 points, or -254000 EMU.
                ClientAnchor anchor2_1 = drawing.createAnchor(0, 0, 0, -((int) (height / 2.5) * 12700), colIndex, rowIndex, colIndexT, rowIndexT);
                ReportUtil3.addBorderShape(drawing, anchor2_1, strPos, fontColor);
                // The second line ends width / 4 points to the left, e.g. a width of 100 gives
                // -317500 EMU.
                ClientAnchor anchor2_2 = drawing.createAnchor(0, 0, -((width / 4) * 12700), 0, colIndex, rowIndex, colIndexT, rowIndexT);
                ReportUtil3.addBorderShape(drawing, anchor2_2, strPos, fontColor);
            }
            /*正斜线则是“/”（即由左下向右上），反斜线则是“\”（即由左上向右下）。*/
        } else {
            //生成文本在单元格中的样式
            String temp = layoutText(split, width, height);
            cell.setCellValue(temp);
            // Other positions use layoutText and draw one line fewer than the number of parts.
            drawLineAnchors(sheet, helper, colIndex, rowIndex, colIndexT, rowIndexT, height, width, splitlen - 1, strPos, fontColor);
        }
        // The changed font is set back on the style before the style is set on the cell.
        cs.setFont(font);
        cell.setCellStyle(cs);
    }

    /**
     * 左上角样式文字布局
     *
     * @param split
     * @param width
     * @param height
     * @return
     */
    public static String layoutLeftTopText(String[] split, int width, int height) {
        // Spaces push the last part to the top right and newlines put the first part lower down;
        // counts come from width / 4 minus text lengths.
        int splitlen = split.length;
        if (splitlen >= 1 || splitlen <= 3) {
            String embededString = "";
            // For ["Name", "Date"] with width 200 this starts at 50 and drops to 42 after
            // subtracting 4 * 2.
            int spaceCount = width / 4;
            if (splitlen == 2) {
                spaceCount = spaceCount - split[1].length() * 2;
                if (width < 150) {
                    spaceCount = spaceCount - split[1].length() * 3;
                }
            } else {
                if (width < 186) {
                    spaceCount = spaceCount - split[2].length() * 2;
                }
                if (width < 160) {
                    if (split[2].length() == 2) {
                        spaceCount = spaceCount - split[2].length() * 2;
                    } else if (split[2].length() > 2) {
                        spaceCount = spaceCount - split[2].length();
                    }
                }
                spaceCount = spaceCount - split[2].length() * 2;
                if (split[2].length() > 3) {
                    spaceCount = spaceCount - split[2].length();
                }
            }
            //除去文字所占的宽度
            String spaceString = " ";
            StringBuilder spaceStringBuilder = new StringBuilder();
            for (int i = 0; i < spaceCount; i++) {
                spaceStringBuilder.append(" ");
            }
            spaceString = spaceStringBuilder.toString();
            // One newline per 20 units of height, e.g. 60 gives 3.
            int rowCount = height / 20;
            StringBuilder builder = new StringBuilder();
            // Two parts give 42 spaces and "Date", three newlines, then "Name".
            if (splitlen == 2) {
                builder.append(spaceString).append(split[1]);
            } else {
                builder.append(spaceString).append(split[2]);
            }
            for (int i = 0; i < rowCount; i++) {
                builder.append("\n");
            }
            if (splitlen == 2) {
                builder.append(split[0]);
            }
            embededString = builder.toString();
            // Three parts add the first part, more spaces and the second part after the newlines,
            // on the bottom line.
            if (splitlen == 3) {
                builder.append(split[0]);
                // The second space count starts again from width / 4 and drops with the lengths of
                // the first two parts.
                int spaceCount2 = width / 4;
                if (width < 270) {
                    spaceCount2 = spaceCount2 - split[0].length() * 2;
                    spaceCount2 = spaceCount2 - split[1].length() * 2;
                }
                if (width < 160) {
                    spaceCount2 = spaceCount2 - split[0].length();
                    spaceCount2 = spaceCount2 - split[1].length();
                }
                spaceCount2 = spaceCount2 - split[0].length();
                spaceCount2 = spaceCount2 - split[1].length();
                //终极修正
                if (split[0].length() > 3) {
                    spaceCount2 = spaceCount2 - split[0].length();
                }
                if (split[1].length() > 3) {
                    if (width > 270) {
                        spaceCount2 = spaceCount2 - split[1].length() * 2;
                    } else {
                        spaceCount2 = spaceCount2 - split[1].length();
                    }
                }
                StringBuilder spaceStringBuilder2 = new StringBuilder();
                for (int i = 0; i < spaceCount2; i++) {
                    spaceStringBuilder2.append(" ");
                }
                // The bottom line is the first part, the second spaces, then the second part.
                embededString = builder.toString() + spaceStringBuilder2.toString() + split[1];
            }
            return embededString;
        }
        return "";
    }

    /**
     * 中部样式文字布局
     *
     * @param split
     * @param width
     * @param height
     * @return
     */
    public static String layoutText(String[] split, int width, int height) {
        // Lays out pipe-split text for the other positions: first part on top, later parts shifted
        // right by spaces on lower lines.
        int splitlen = split.length;
        if (splitlen >= 1 || splitlen <= 3) {
            String embededString = "";
            // For ["A", "B"] with width 100 and height 40 this gives 25 - 2 = 23, then 23 - 3 = 20
            // since the width is under 150.
            int spaceCount = width / 4;
            if (splitlen == 2) {
                spaceCount = spaceCount - split[1].length() * 2;
                if (width < 150) {
                    spaceCount = spaceCount - split[1].length() * 3;
                }
            } else {
                if (width < 240) {
                    if (split[2].length() > 3) {
                        spaceCount = (spaceCount - split[2].length());
                    }
                    spaceCount = spaceCount - split[2].length();
                }
                spaceCount = spaceCount - split[2].length();
            }
            //除去文字所占的宽度
            String spaceString = " ";
            StringBuilder spaceStringBuilder = new StringBuilder();
            int rowCount = height / 20;
            StringBuilder builder = new StringBuilder();
            builder.append(split[0]);
            // Two parts give "A", two newlines, 20 spaces, then "B".
            if (splitlen == 2) {
                for (int i = 0; i < rowCount; i++) {
                    builder.append("\n");
                }
                for (int i = 0; i < spaceCount; i++) {
                    builder.append(" ");
                }
                builder.append(split[1]);
            }
            embededString = builder.toString();
            if (splitlen == 3) {
                // Three parts recompute the count from width / 4 minus twice the lengths of the
                // first two parts.
                spaceCount = width / 4 - split[0].length() * 2 - split[1].length() * 2;
                if (width < 150) {
                    spaceCount = spaceCount - split[0].length() * 2;
                    spaceCount = spaceCount - split[1].length() * 2;
                }
                if (split[1].length() > 2) {
                    if (width < 260) {
                        spaceCount = spaceCount - split[1].length();
                    }
                    spaceCount = spaceCount - split[1].length();
                }
                if (split[0].length() > 3) {
                    spaceCount = spaceCount - split[0].length();
                }
                spaceString = " ";
                StringBuilder spaceStringBuilder2 = new StringBuilder();
                for (int i = 0; i < spaceCount; i++) {
                    spaceStringBuilder2.append(" ");
                }
                builder.append(spaceStringBuilder2.toString()).append(split[1]);
                for (int i = 0; i < rowCount; i++) {
                    builder.append("\n");
                }
                for (int i = 0; i < spaceCount; i++) {
                    builder.append(" ");
                }
                // The result is first part, spaces, second part, newlines, spaces, third part.
                embededString = builder.toString() + split[2];
            }
            return embededString;
        }
        return "";
    }

    /**
     * 绘制行size个斜线,目前最多仅支持3行
     *
     * @param sheet     工作表
     * @param helper    创建帮助类
     * @param startx    起始列
     * @param starty    起始行
     * @param endx      终止列
     * @param endy      终止行
     * @param height    相对偏移高
     * @param width     相对偏移宽
     * @param size      线段数
     * @param strPos    定位参数
     * @param fontColor 斜线颜色
     */
    public static void drawLineAnchors(Sheet sheet, CreationHelper helper, int startx, int starty, int endx, int endy, int height, int width, int size, String strPos, String fontColor) {
        // size is the number of parts minus one; 1 draws a single line over the whole area, 2
        // draws two shortened lines, and other values draw nothing.
        if (size == 1) {
            Drawing drawing = sheet.createDrawingPatriarch();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(startx);
            anchor.setRow1(starty);
            anchor.setCol2(endx);
            anchor.setRow2(endy);
            ReportUtil3.addBorderShape(drawing, anchor, strPos, fontColor);
        } else if (size == 2) {
            Drawing drawing1_1 = sheet.createDrawingPatriarch();
            ClientAnchor anchor1_1 = helper.createClientAnchor();
            anchor1_1.setCol1(startx);
            anchor1_1.setRow1(starty);
            anchor1_1.setCol2(endx);
            anchor1_1.setRow2(endy);
            // The first line ends width / 4 points early, e.g. 25 points for a width of 100.
            anchor1_1.setDx2(-((width / 4) * 12700));
            ReportUtil3.addBorderShape(drawing1_1, anchor1_1, strPos, fontColor);

            ClientAnchor anchor1_2 = helper.createClientAnchor();
            Drawing drawing1_2 = sheet.createDrawingPatriarch();
            anchor1_2.setCol1(startx);
            anchor1_2.setRow1(starty);
            anchor1_2.setCol2(endx);
            anchor1_2.setRow2(endy);
            // The second line starts height / 2.5 points lower.
            anchor1_2.setDy1((int) (height / 2.5) * 12700);
            ReportUtil3.addBorderShape(drawing1_2, anchor1_2, strPos, fontColor);
        }
        /*正斜线则是“/”（即由左下向右上），反斜线则是“\”（即由左上向右下）。*/
    }

    /**
     * excel工作簿直接渲染条形码和二维码
     *
     * @param sheet             sheet对象
     * @param workbook          工作簿对象
     * @param displayList       需要渲染的display字段数据
     * @param mergeMap
     * @param virtualCoordinate
     */
    private void addBarcodePictures(Sheet sheet, SXSSFWorkbook workbook, List<Map<String, Object>> displayList, Map<String, String> mergeMap, Map<String, Object> virtualCoordinate, JSONObject displayConfig) {
        // Image bytes are cached by text within one call, so repeated image URLs load once.
        Map<String, byte[]> imageCache = new HashMap<>();
        Drawing drawing = sheet.createDrawingPatriarch();
        for (int i = 0; i < displayList.size(); i++) {
            log.debug("第" + i + "个二维码或者条形码");
            Map<String, Object> item = displayList.get(i);
            int j = 0;
            int rs = 0, r2 = 0, cs = 0, c2 = 0;
            int c = Integer.valueOf(item.get("cell").toString());
            int r = Integer.valueOf(item.get("row").toString());
            String text = item.get("text").toString();
            String display = item.get("display").toString();
            // Width and height come from measureCellSize, which included any merged area; the
            // height is scaled by 3/4.
            Map<String, Integer> temp2 = (Map<String, Integer>) item.get("WidthAndHeight");
            Integer width = temp2.get("width");
            Integer height = temp2.get("height") * 3 / 4;
            String id = null;
            //在虚拟坐标系处理渲染,防止在合并单元格中间多次渲染
            Object temp = virtualCoordinate.get((String) item.get("layer_id"));
            // A virtual coordinate moves the anchor to the first cell with that id.
            if (null != temp) {
                String[] lk = String.valueOf(temp).split(",");
                r = Integer.parseInt(lk[0]);
                c = Integer.parseInt(lk[1]);
            }
            // Cells with blank text get no picture.
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                byte[] data = null;
                if ("img".equals(display)) {
                    if (imageCache.containsKey(text)) {
                        data = imageCache.get(text);
                    } else {
                        data = downloadImageBytes(text);
                        // A null result is cached too, so a failed load is not retried for the
                        // same text.
                        imageCache.put(text, data);
                    }
                } else if ("barcode".equals(display)) {
                    Object config = item.get("config");
                    JSONObject jsonObject = new JSONObject();
                    if (null != config) {
                        Object conf = displayConfig.get(config.toString());
                        if (OkConvertUtils.isNotEmpty(conf)) {
                            jsonObject = JSONObject.parseObject(conf.toString());
                        }
                    }
                    // Barcodes use the settings found in displayConfig under the cell's config
                    // key, or an empty object.
                    data = BarcodeUtil.createBarcode(text, jsonObject, height);
                } else {
                    //qrcode
                    data = BarcodeUtil.createQrOrBarcode(text, display, width, height);
                }
                // A null image is skipped.
                if (null != data) {
                    Integer rowIndex = 0;
                    Integer colIndex = 0;
                    //width和height是anchor图片在excel中的范围
                    String temp3 = mergeMap.get(r + "," + c);
                    // A merged cell's picture spans to one past its end column and row, so it
                    // covers the whole area.
                    if (OkConvertUtils.isNotEmpty(temp3)) {
                        String[] temp4 = temp3.split(",");
                        XSSFClientAnchor anchor;
                        // End offsets are the measured width and the scaled height.
                        anchor = new XSSFClientAnchor(0, 0, width, height
                                , c, r, Integer.parseInt(temp4[1]) + 1
                                , Integer.parseInt(temp4[0]) + 1);
                        drawing.createPicture(anchor, workbook.addPicture(data, SXSSFWorkbook.PICTURE_TYPE_JPEG));
                    } else {
                        XSSFClientAnchor anchor;
                        // A single cell spans just that cell.
                        anchor = new XSSFClientAnchor(0, 0, width, height, c, r, c + 1, r + 1);
                        drawing.createPicture(anchor, workbook.addPicture(data, SXSSFWorkbook.PICTURE_TYPE_JPEG));
                    }
                }
            }
        }
    }

    /**
     * @param path 图片地址（网络地址或本地上传路径）
     * @return
     */
    public byte[] downloadImageBytes(String path) {
        InputStream in = null;
        URL url = null;
        byte[] bo = null;
        // Upload paths are URL-decoded from the "/jmreport/img/" segment and read through
        // loadUploadFile.
        if (path.contains("/jmreport/img/")) {
            //本系统上传的图片，从上传目录读取
            return loadUploadFile(URLDecoder.decode(path.substring(path.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
        }
        // Http(s) URLs are checked by SsrfFileTypeFilter before they are opened.
        if (path.contains("http")) {
            try {
                //只取公网地址的图片，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                url = new URL(path);
                // Any path containing "https" goes through HttpsClientUtil.
                if (path.contains("https")) {
                    return HttpsClientUtil.httpGetBytes(path);
                }
                HttpURLConnection conn = null;
                conn = (HttpURLConnection) url.openConnection();
                // 创建GET请求
                conn.setRequestMethod("GET");
                // 设置连接超时时间
                conn.setConnectTimeout(50000);
                in = conn.getInputStream();
                bo = readAllBytes(in);
                return bo;
            } catch (Exception e) {
                // Any failure prints the stack trace and gives null.
                e.printStackTrace();
                return null;
            }
        } else {
            // Any other path is read from the upload directory.
            return loadUploadFile(path);
        }
    }

    /**
     * 测量出合并单元格对应的宽高范围
     *
     * @param sheet
     * @param mergeMap 合并的单元格范围 key-->开始单元格,value-->结束单元格
     * @param colStart 开始行
     * @param rowStart 开始列
     * @return 返回合并后的宽高（非内容宽高,只处理合并单元格）
     */
    public Map<String, Integer> measureCellSize(Sheet sheet, Map<String, String> mergeMap,
                                                Integer colStart, Integer rowStart) {
        // The row goes in the parameter named colStart and the column in rowStart; the merge key
        // is "row,col".
        Map<String, Integer> result = new HashMap<>(5);
        //避免在含有偏移量的情况下再次增加行或者列
        String[] temp2 = {};
        String temp3 = mergeMap.get(colStart + "," + rowStart);
        // The cell's text is cleared before it is measured.
        Row row = sheet.getRow(colStart);
        Cell cel = row.getCell(rowStart);
        //将单元格的文字清空
        cel.setCellValue("");
        // The base size is the first column's width in pixels and the first row's height in
        // points.
        int width = (int) (cel.getSheet().getColumnWidthInPixels(cel.getColumnIndex()));
        int height = (int) (row.getHeightInPoints());
        //处理合并单元格
        int width1 = 0;
        int height1 = 0;
        int startRow = colStart;
        int startCol = rowStart;
        // A merge end adds the heights of the existing rows and the widths of the columns after
        // the first.
        if (OkConvertUtils.isNotEmpty(temp3)) {
            temp2 = temp3.split(",");
            //获取到该文本应该结束的行和列
            int endRow = Integer.parseInt(temp2[0]);
            int endCol = Integer.parseInt(temp2[1]);
            startRow = endRow;
            startCol = endCol;
            //行自适应
            for (int i = row.getRowNum() + 1; i < endRow + 1; i++) {
                // Rows not yet created are left out of the height.
                if (sheet.getRow(i) != null) {
                    height1 = height1 + (int) (sheet.getRow(i).getHeightInPoints());
                }
            }
            for (int i = cel.getColumnIndex() + 1; i < endCol + 1; i++) {
                width1 = width1 + (int) sheet.getColumnWidthInPixels(i);
            }
        }
        // For a merge from (2, 3) to (3, 5) with 64-pixel columns and two existing 20-point rows
        // this gives 192 by 40.
        width = width + width1;
        height = height + height1;
        //宽高
        result.put("width", width);
        result.put("height", height);
        return result;
    }

    /**
     * Same as parseColor; used for border colors.
     */
    public XSSFColor toColor(String fontColor) {
        return parseColor(fontColor);
    }

    /**
     * 数字类型的(比如百分比格式，财政相关的，小数位数等单元格)
     *
     * @param decimalPlaces 保留几位小数的标识
     * @param st            单元格样式（用于判断该单元格是否需要指定格式）
     * @param hssfWorkbook  工作簿
     * @param styles        当前工作簿存储的样式（供处理比如"rmb"财政等自定义样式，防止出现紊乱）
     * @param sty           当前样式
     * @param temPlate      单元格格式化的字符串
     * @param cell          单元格的对象
     */
    public void applyDataFormat(Integer decimalPlaces, String st, Workbook hssfWorkbook, Map<String, CellStyle> styles, CellStyle sty, String temPlate, Cell cell) {
        //单元格格式(当遇到decimalPlaces，需要创建一个新的样式，不能共用一个sty，否则小数位数会被覆盖)
        if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
            //每一个格式化的标记都有了特定的样式
            String styl = decimalPlaces.toString() + "," + st;
            // The key "decimalPlaces,style", e.g. "2,5", gives each pair its own cloned style, so
            // two precisions never overwrite each other's format.
            CellStyle cellStyle;
            if (!styles.containsKey(styl)) {
                //有一定格式的
                cellStyle = (XSSFCellStyle) hssfWorkbook.createCellStyle();
                // The clone starts from the cell's current style, so font, borders and fill carry
                // over.
                cellStyle.cloneStyleFrom(sty);
                styles.put(styl, cellStyle);
            } else {
                cellStyle = styles.get(styl);
            }
            // The format goes on the cached clone and the clone goes on the cell.
            applyFormatToCell(hssfWorkbook, cellStyle, temPlate, cell);
        } else {
            // Without decimal places, the shared style object itself gets the format.
            applyFormatToCell(hssfWorkbook, sty, temPlate, cell);
        }
    }

    /**
     * 将格式字符串应用到单元格
     *
     * @param hssfWorkbook 工作簿
     * @param cellStyle    单元格样式
     * @param temPlate     格式化字符串
     * @param cell         单元格
     */
    public void applyFormatToCell(Workbook hssfWorkbook, CellStyle cellStyle, String temPlate, Cell cell) {
        // getFormat returns the existing index for a known format string or registers the string
        // as a new one.
        DataFormat format = hssfWorkbook.createDataFormat();
        short formatId = format.getFormat(temPlate);
        cellStyle.setDataFormat(formatId);
        cell.setCellStyle(cellStyle);
    }

    /**
     * 返回excel页面的总行数
     *
     * @param excel 页面对象
     * @return 行数
     */
    public Integer countRows(JSONObject excel) {
        // Removes the "-1" and "len" keys from the JSON in place, then counts the remaining keys,
        // e.g. keys "0", "1", "2" and "len" give 3.
        JSONObject rows = excel.getJSONObject("rows");
        //将空数据处理掉
        if (rows.containsKey("-1")) {
            rows.remove("-1");
        }
        if (rows.containsKey("len")) {
            rows.remove("len");
        }
        return rows.size();
    }

    /**
     * 添加base64位图片到excel中
     *
     * @param sr           图片的字符串
     * @param hssfWorkbook
     * @param sheet
     * @param colIndex
     * @param rowIndex
     * @param merge        合并单元格
     */
    public void addBase64Image(Workbook hssfWorkbook, Sheet sheet, String sr, int colIndex, int rowIndex, JSONArray merge) {
        // Empty text draws nothing.
        if (OkConvertUtils.isEmpty(sr)) {
            return;
        }
        // Here colIndex is the column and rowIndex the row; merge holds [extra rows, extra
        // columns].
        int endRow = colIndex;
        int endCol = rowIndex;
        if (OkConvertUtils.isNotEmpty(merge)) {
            endCol = rowIndex + merge.getIntValue(0);
            endRow = colIndex + merge.getIntValue(1);
        }
        // PNG and JPEG data URL prefixes are removed before decoding.
        byte[] byteArray = OkConvertUtils.decodeBase64(sr.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,", ""));
        Drawing drawing = sheet.createDrawingPatriarch();
        // For row 2, column 3 with merge [1, 2]: endCol is 3 and endRow is 5, so the anchor runs
        // from column 3 to 6 and row 2 to 4, covering the whole merge.
        XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, colIndex, rowIndex, endRow + 1, endCol + 1);
        int pictureIndex = hssfWorkbook.addPicture(byteArray, SXSSFWorkbook.PICTURE_TYPE_JPEG);
        drawing.createPicture(anchor, pictureIndex);
    }

    /**
     * 解析excel中边框样式的方法
     *
     * @param borderStyle 边框样式的字符串参数
     * @return
     */
    private BorderStyle parseBorderStyle(String borderStyle) {
        if ("thin".equals(borderStyle)) {
            return BorderStyle.THIN;
        } else if ("medium".equals(borderStyle)) {
            return BorderStyle.MEDIUM;
        } else if ("thick".equals(borderStyle)) {
            return BorderStyle.THICK;
        } else if ("dashed".equals(borderStyle)) {
            return BorderStyle.DASHED;
        } else if ("dotted".equals(borderStyle)) {
            return BorderStyle.DOTTED;
        }
        // Any unlisted name, including null, gives THIN.
        return BorderStyle.THIN;
    }

    /**
     * "12.50" gives true, while "12", "12." and "12.5" give false.
     */
    private static boolean endsWithZeroDecimal(String number) {
        int decimalPointIndex = number.indexOf('.');

        // 如果没有小数点，返回 false
        if (decimalPointIndex == -1) {
            return false;
        }

        // 获取小数点后的数字部分
        String decimalPart = number.substring(decimalPointIndex + 1);

        // 如果小数部分为空，返回 false
        if (decimalPart.isEmpty()) {
            return false;
        }

        // 获取小数部分的最后一个字符
        char lastDecimalPlace = decimalPart.charAt(decimalPart.length() - 1);

        // 检查最后一个字符是否为 '0'
        return lastDecimalPlace == '0';
    }

    /**
     * 存在条形码模板转成base64加入到集合
     * @param echartBase
     * @param barcodeList
     */
    private List generateBarcodeImages(List echartBase, JSONArray barcodeList) {
        // A null or empty list is replaced by a new one, and the list with the new entries is
        // returned.
        if(CollectionUtils.isEmpty(echartBase)){
            echartBase = new ArrayList();
        }
        //条形码渲染
        for (int i = 0; i < barcodeList.size(); i++) {
            JSONObject json = barcodeList.getJSONObject(i);
            if(null == json){
                continue;
            }
            Object jsonString = json.get("jsonString");
            if(null == jsonString){
                continue;
            }
            // Entries without a JSON object or a jsonString are skipped.
            String layer_id = json.getString("layer_id");
            // 生成条形码
            JSONObject barcode = new JSONObject();
            // The barcode is sized by its container: containerWidth and containerHeight become
            // width and height.
            JSONObject jsonObject = JSONObject.parseObject(jsonString.toString());
            Integer containerHeight = jsonObject.getInteger("containerHeight");
            jsonObject.put("width",jsonObject.getInteger("containerWidth"));
            jsonObject.put("height",containerHeight);
            byte [] imgData = BarcodeUtil.createBarcode(jsonObject.getString("barcodeContent"),jsonObject,containerHeight);
            // The image is stored as bare base64 without a data URL prefix, in the {id, base64}
            // shape addBase64Images reads.
            String base64 = Base64.getEncoder().encodeToString(imgData);
            barcode.put("id", layer_id);
            barcode.put("base64",base64);
            echartBase.add(barcode);
        }
        return echartBase;
    }

    /**
     * 存在二维码模板转成base64加入到集合
     * @param echartBase
     * @param qrcodeList
     */
    private List generateQrcodeImages(List echartBase, JSONArray qrcodeList) {
        // Same list handling as generateBarcodeImages.
        if(CollectionUtils.isEmpty(echartBase)){
            echartBase = new ArrayList();
        }
        //二维码渲染
        for (int i = 0; i < qrcodeList.size(); i++) {
            JSONObject json = qrcodeList.getJSONObject(i);
            if(null == json){
                continue;
            }
            Object jsonString = json.get("jsonString");
            if(null == jsonString){
                continue;
            }
            String layer_id = json.getString("layer_id");
            // 生成二维码
            JSONObject qrcode = new JSONObject();
            JSONObject config = JSONObject.parseObject(jsonString.toString());
            Integer width = config.getInteger("width");
            Integer height = config.getInteger("height");

            float containHeight = 0f;
            String content = config.getString("text");
            // The QR code is square with the smaller side, e.g. 120 by 80 gives 80.
            if(width > height){
                width = height;
            }
            // The width value is used for both sides after the clamp.
            byte[] imgData = BarcodeUtil.createQrOrBarcode(content, "qrcode", width, width);

            String base64 = Base64.getEncoder().encodeToString(imgData);
            qrcode.put("id", layer_id);
            qrcode.put("base64",base64);
            echartBase.add(qrcode);
        }
        return echartBase;
    }

    /**
     * 提前获取图表信息
     * @param chartList
     */
    private JSONArray renderEchartsImages(JSONArray chartList, JSONObject queryParam) {
        //图表渲染
        for (int i = 0; i < chartList.size(); i++) {
            // Entries that are not objects are skipped.
            JSONObject jsonObject = chartList.getJSONObject(i);
            if(null == jsonObject){
                continue;
            }
            // Charts that already have a url, from a caller-supplied image, are not rendered
            // again.
            String url = jsonObject.getString("url");
            if(OkConvertUtils.isNotEmpty(url)){
                //跳过已渲染的echart数据
                continue;
            }
            Integer width = jsonObject.getInteger("width");
            Integer height = jsonObject.getInteger("height");
            JSONObject config = jsonObject.getJSONObject("config");
            JSONObject extData = jsonObject.getJSONObject("extData");
            JSONObject backgroud = jsonObject.getJSONObject("backgroud");
            // 生成echarts图形
            JimuEchartsRenderParams params = new JimuEchartsRenderParams();
            // The chart's background, config, extData, size and the query parameters are passed to
            // the renderer.
            params.setBackground(backgroud);
            params.setConfig(config);
            params.setDataConfig(extData);
            params.setWidth(width);
            params.setHeight(height);
            params.setQueryParam(queryParam);

            String base64 = jimuEchartsRender.render(params);

            // The rendered base64 is stored as the url that addPicturesWithOffset decodes.
            jsonObject.put("url",base64);

        }
        // The same array is returned after its entries were changed in place.
        return chartList;
    }

    // endregion
}
