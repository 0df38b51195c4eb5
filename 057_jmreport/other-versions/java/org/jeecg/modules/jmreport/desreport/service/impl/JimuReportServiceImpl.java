/*
 * Resolves stored report definitions into data and rendered results, and also imports sheets,
 * copies reports and saves designs. getDataById is the hub. It loads a report's datasets and, by
 * dbType, runs a Java data-set factory ("2"), SQL on the default or a named source ("0"), or an
 * HTTP API ("1"). For SQL, getBaseSql turns ${} placeholders into named binds collected in
 * sqlParamsMap. buildFieldSqlFragment and buildOrderedSql then wrap the text, fillExpressionValues
 * evaluates the report's expressions with the same binds, and replaceDbCode swaps dictionary codes
 * for their text. show passes that data to renderReport, which asks the injected render handlers
 * in turn. The instance keeps only injected collaborators and the configured API base path.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.BaseRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.strategy.base.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecg.modules.jmreport.desreport.util.SqlUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.JmreportSqlUtils;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 实现接口
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
    private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private IJimuReportDictService dictService;
    @Autowired
    private IJmReportDbFieldService jmReportDbFieldService;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    /**
     * Spring fills this with every BaseRenderHandler bean, keyed by bean name; renderReport walks
     * its values in the map's iteration order and stops at the first handler that supports the
     * request and returns a non-empty result.
     */
    @Autowired
    Map<String, BaseRenderHandler> renderHandlerMap;
    /**
     * Optional bean: when none is defined the field stays null and fetchApiData reads the "data",
     * "links", "total" and "count" keys of the response itself instead of asking the adapter.
     */
    @Autowired(required = false)
    private ApiDataConvertAdapter apiDataConverAdapter;
    /**
     * Read from configuration, empty when the property is absent, and handed to
     * SqlUtil.buildApiSql each time an API dataset URL is resolved.
     */
    @Value("${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    /**
     * Builds a map from each dataset code to its ReportDbInfo, plus an "expData" entry holding the
     * evaluated expressions. The fourth argument is used as the user name for dictionary lookups
     * and dictionary replacement.
     */
    @Override
    public Map<String, Object> getDataById(String id, JSONObject paramJson, boolean onlyPageData, String username) {
        //定义查询数据集合
        Map<String, Object> result = new HashMap<>();
        JimuReport jr = reportDao.get(id);
        // An unknown report id yields an empty map with no "expData" entry, so callers must not
        // assume that key exists.
        if (jr == null) {
            return result;
        }
        List<JmReportDb> list = reportDbDao.selectList(id);
        if (list == null) {
            return result;
        }
        String dataJson = jr.getJsonStr();
        // Grouping is honoured only when the stored design JSON holds both "groupField" and
        // "isGroup"; with either key missing, groupField stays empty and no ordering or URL
        // parameter is added for it.
        String groupField = "";
        JSONObject dataJsonObject = JSONObject.parseObject(dataJson);
        JSONArray expressArr = null;
        List<JmExpression> expressionList = new ArrayList<>();
        if (dataJsonObject != null) {
            if (dataJsonObject.containsKey("groupField") && dataJsonObject.containsKey("isGroup")) {
                groupField = dataJsonObject.getString("groupField");
            }
            expressArr = dataJsonObject.getJSONArray("dbexps");
        }
        // Each string in "dbexps" becomes one JmExpression; all of them are evaluated later by
        // fillExpressionValues for the dataset whose code they name and returned together under
        // "expData".
        if (expressArr != null && expressArr.size() > 0) {
            for (int index = 0; index < expressArr.size(); index++) {
                String expStr = expressArr.getString(index);
                expressionList.add(new JmExpression(expStr));
            }
        }
        // Any non-empty printAll value switches every dataset to loading all rows, with no count
        // query and no paging.
        String printAll = paramJson.getString("printAll");
        for (JmReportDb db : list) {
            // With onlyPageData set, only datasets flagged isPage "1" are loaded; the rest are
            // left out of the result map entirely.
            if (onlyPageData && !"1".equals(db.getIsPage())) {
                continue;
            }
            String code = db.getDbCode();
            String type = db.getDbSourceType();
            JSONObject params = new JSONObject();
            // Factory datasets get their params and dictionary replacement inside
            // queryDataFromFactory, so nothing more is done for them here.
            if ("2".equals(db.getDbType())) {
                ReportDbInfo info = queryDataFromFactory(db, paramJson, username);
                result.put(code, info);
            }
            if ("0".equals(db.getDbType())) {
                Map<String, Object> sqlParamsMap = new HashMap<>();
                // Placeholders become named binds in sqlParamsMap; "jdbc" is passed when the
                // dataset names its own source, which makes getBaseSql emit ":name" instead of
                // ":sqlParamsMap.name".
                String basesql = getBaseSql(db.getId(), db.getDbDynSql(), paramJson, sqlParamsMap, oConvertUtils.isNotEmpty(db.getDbSource()) ? "jdbc" : null);

                // Holds the appended search conditions for the dataset's flagged fields, or null
                // when it has none; the same text is reused for the expression queries and the
                // main query.
                String queryCondition = buildFieldSqlFragment(db, paramJson);
                this.fillExpressionValues(db, basesql, queryCondition, expressionList, sqlParamsMap);
                String countSql, orderBy = null;
                // groupField has the form "code.column". For example "sales.region" orders only
                // the dataset coded "sales" by region; a value with any other number of
                // dot-separated parts adds no ordering.
                if (oConvertUtils.isNotEmpty(groupField)) {
                    String[] groupArr = groupField.split("\\.");
                    if (groupArr.length == 2 && code.equals(groupArr[0])) {
                        orderBy = groupArr[1];
                    }
                }
                String querySql = buildOrderedSql(basesql, queryCondition, orderBy);
                log.info("------报表【" + code + "】，查询的sql:" + querySql);
                //获取动态数据源
                String dbSource = db.getDbSource();
                log.info("------数据源 dbSource:【" + dbSource + "】");
                // Missing or unreadable paging params fall back to page 1 of 10 rows.
                Integer pageSize = oConvertUtils.getInt(paramJson.get("pageSize"), 10);
                Integer pageNo = oConvertUtils.getInt(paramJson.get("pageNo"), 1);
                // A dataset with a named source runs through the dynamic-source helper; otherwise
                // the report DAO runs the SQL on the default connection.
                if (oConvertUtils.isNotEmpty(dbSource)) {
                    if (oConvertUtils.isNotEmpty(printAll)) {
                        ReportDbInfo reportDbInfo = new ReportDbInfo();
                        List<Map<String, Object>> result1 = jmreportDynamicDbUtil.findList(dbSource, querySql, sqlParamsMap);
                        if (ObjectUtil.isNotEmpty(result1)) {
                            result1 = ReportUtil.toLowerCaseRows(result1);
                        }
                        reportDbInfo.setList(result1);
                        result.put(code, reportDbInfo);
                    } else {
                        // The count query is built from the final SQL, so search conditions and
                        // ordering are reflected in the total; its result is read from the "total"
                        // column.
                        countSql = JmreportSqlUtils.getCountSql(querySql);
                        Map<String, Object> total = this.jmreportDynamicDbUtil.findOne(dbSource, countSql, sqlParamsMap);
                        //定义默认页数和总数
                        int pages = 1, count = 0;
                        Object overTotal = total.get("total");
                        if (overTotal != null) {
                            count = Integer.parseInt(overTotal.toString());
                            // Pages are rounded up: a total of 23 with pageSize 10 gives ceil(2.3)
                            // = 3 pages and count 23. Without a total column the defaults of 1
                            // page and 0 rows stay.
                            pages = (int) Math.ceil(Double.parseDouble(overTotal.toString()) / pageSize);
                        }
                        //查询分页数据
                        List<Map<String, Object>> list1 = null;
                        // Only datasets flagged isPage "1" get the source-specific paged SQL; the
                        // others load every row even though the count was taken.
                        if ("1".equals(db.getIsPage())) {
                            String pageSql = JmreportSqlUtils.createPageSqlByDBType(type, querySql, pageNo, pageSize);
                            list1 = jmreportDynamicDbUtil.findList(dbSource, pageSql, sqlParamsMap);
                        } else {
                            list1 = jmreportDynamicDbUtil.findList(dbSource, querySql, sqlParamsMap);
                        }
                        ReportDbInfo reportDbInfo = new ReportDbInfo(pages, count, db.getIsPage(), db.getIsList(), db.getDbType());
                        if (ObjectUtil.isNotEmpty(list1)) {
                            list1 = ReportUtil.toLowerCaseRows(list1);
                        }
                        reportDbInfo.setList(list1);
                        result.put(code, reportDbInfo);
                    }
                } else {
                    if (ObjectUtil.isNotEmpty(printAll)) {
                        ReportDbInfo reportDbInfo = new ReportDbInfo();
                        List<Map<String, Object>> result1 = reportDbDao.selectListBySql(querySql, sqlParamsMap);
                        if (ObjectUtil.isNotEmpty(result1)) {
                            result1 = ReportUtil.toLowerCaseRows(result1);
                        }
                        reportDbInfo.setList(result1);
                        result.put(code, reportDbInfo);
                    } else {
                        String isPage = db.getIsPage();
                        String isList = db.getIsList();
                        if ("0".equals(isPage) || ObjectUtil.isEmpty(isPage)) {
                            pageNo = 1;
                        }
                        ReportDbInfo reportDbInfo = null;
                        if ("1".equals(isPage)) {
                            // On the default source MiniDaoPage supplies both the page count and
                            // the total row count, so no separate count query is written here.
                            MiniDaoPage<Map<String, Object>> pageData = reportDbDao.selectPageBySql(querySql, pageNo, pageSize, sqlParamsMap);
                            reportDbInfo = new ReportDbInfo(pageData.getPages(), pageData.getTotal(), isPage, isList, db.getDbType());
                            List<Map<String, Object>> result1 = pageData.getResults();
                            if (ObjectUtil.isNotEmpty(result1)) {
                                result1 = ReportUtil.toLowerCaseRows(result1);
                            }
                            reportDbInfo.setList(result1);
                        } else {
                            // Non-paged rows are reported as one page whose count is the number of
                            // rows returned.
                            List<Map<String, Object>> dataRows = reportDbDao.selectListBySql(querySql, sqlParamsMap);
                            if (dataRows != null) {
                                reportDbInfo = new ReportDbInfo(1L, dataRows.size(), isPage, isList, db.getDbType());
                                if (ObjectUtil.isNotEmpty(dataRows)) {
                                    dataRows = ReportUtil.toLowerCaseRows(dataRows);
                                }
                                reportDbInfo.setList(dataRows);
                            }
                        }
                        result.put(code, reportDbInfo);
                    }
                }
                // Both source branches have stored their ReportDbInfo under the code by this
                // point; it is read back so dictionary replacement runs once on whichever list was
                // loaded.
                ReportDbInfo reportDbInfo = (ReportDbInfo) result.get(code);
                List<Map<String, Object>> dbList = reportDbInfo.getList();
                replaceDbCode(db.getId(), username, dbList);
                reportDbInfo.setList(dbList);
                result.replace(code, reportDbInfo);
            }
            if ("1".equals(db.getDbType())) {
                String url = db.getApiUrl();
                // Saved dataset params are used as defaults only when the API URL already carries
                // a query string.
                if (url.contains("?")) {
                    List<JmReportDbParam> dbList = dbParamDao.list(db.getId());
                    if (SqlUtil.isNotEmptyList(dbList)) {
                        for (JmReportDbParam param : dbList) {
                            params.put(param.getParamName(), param.getParamValue());
                        }
                    }
                }
                JSONObject jsonUrl = new JSONObject();
                // A request key overrides a saved default of the same name, with the "code__"
                // prefix stripped first. For code "sales", the key "sales__year" removes the
                // default "year", so the request value is the one used.
                for (String key : paramJson.keySet()) {
                    if (key.contains(code)) {
                        key = key.replace(code + "__", "");
                    }
                    if (params.containsKey(key)) {
                        params.remove(key);
                    }
                }
                // The request values go in first and the remaining defaults after them; because
                // overridden defaults were removed above, no request value is replaced here.
                jsonUrl.putAll(paramJson);
                jsonUrl.putAll(params);
                Iterator urlKey = jsonUrl.keySet().iterator();
                JSONObject post = new JSONObject();
                while (urlKey.hasNext()) {
                    String key = (String) urlKey.next();
                    String value = jsonUrl.getString(key);
                    if (ObjectUtil.isEmpty(value)) {
                        value = "";
                    }
                    if (key.contains(code)) {
                        key = key.replace(code + "__", "");
                    }
                    // A key found in the URL fills its "key=${key}" template with the value. For
                    // example "year" in "/api?year=${year}" with 2020 gives "/api?year=2020". Keys
                    // not found in the URL go to the request body instead.
                    if (url.indexOf(key) > 0) {
                        url = url.replace(key + "=" + "${" + key + "}", key + "=" + value);
                    } else {
                        post.put(key, value);
                    }
                }
                // printAll and groupField are forwarded to the API as plain query parameters,
                // joined with "&" or "?" depending on whether a query string already exists.
                if (ObjectUtil.isNotEmpty(printAll)) {
                    if (url.contains("?")) {
                        url += "&printAll=true";
                    } else {
                        url += "?printAll=true";
                    }
                }
                if (ObjectUtil.isNotEmpty(groupField)) {
                    if (url.contains("?")) {
                        url += "&groupField=" + groupField;
                    } else {
                        url += "?groupField=" + groupField;
                    }
                }
                // The resolved URL is written back onto the dataset entity because fetchApiData
                // reads the URL from the entity, not from a parameter.
                db.setApiUrl(url);
                Map<String, Object> ks = fetchApiData(db, jimuTokenClient.getToken(), post);
                // The API response fills list, links, total and count; links, total and count are
                // only copied when printAll is off, and missing values default to 0.
                ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
                Object dataList = ks.get("dataList");
                if (ObjectUtil.isNotEmpty(dataList)) {
                    reportDbInfo.setList((List<Map<String, Object>>) dataList);
                }
                if (ObjectUtil.isEmpty(printAll)) {
                    Object linkList = ks.get("linkList");
                    if (ObjectUtil.isNotEmpty(linkList)) {
                        reportDbInfo.setLinkList((List<Map<String, Object>>) linkList);
                    }
                    reportDbInfo.setTotal(CommonUtils.getLong(ks.get("total"), 0L));
                    reportDbInfo.setCount(CommonUtils.getLong(ks.get("count"), 0L));
                }
                if (null != reportDbInfo.getList()) {
                    List<Map<String, Object>> tempList = reportDbInfo.getList();
                    replaceDbCode(db.getId(), username, tempList);
                    reportDbInfo.setList(tempList);
                }
                result.put(code, reportDbInfo);
            }

        }
        // Added after the loop so that every dataset has had its expressions evaluated first.
        result.put("expData", JmExpression.getExpMapByList(expressionList));
        return result;
    }

    /**
     * Reads the first sheet of an .xlsx upload into a designer map: "rows" maps row index to
     * {"cells": column index to cell map}, "styles" lists style maps, "merges" lists range strings
     * and "cols" maps column index to pixel width.
     */
    @Override
    public Map importExcel(MultipartFile file) throws IOException {
        // res compares keys by reference; the string literals used as keys are interned constants,
        // so each repeated put of "styles", "rows", "merges" or "cols" replaces the earlier entry
        // instead of adding another one.
        Map res = new IdentityHashMap();
        InputStream fileInputStream = file.getInputStream();
        Workbook wb = new XSSFWorkbook(fileInputStream);
        Sheet sheet = wb.getSheetAt(0);
        List<Map> stylesList = new ArrayList<>();
        // 最外层结构
        Map<Integer, Map<String, Object>> rows = new IdentityHashMap();
        List<String> merges = new ArrayList<>();
        List<String> mergeCellName = new ArrayList<String>();
        Map<Integer, Map<String, Integer>> cols = new HashMap<>();
        // Running style index: each add to stylesList is paired with one increment, so a cell's
        // "style" value is its style map's position in the "styles" list.
        int stylex = 0;
        // 遍历
        for (Row row : sheet) {
            // 行下标
            int rowidx = row.getRowNum();
            // 单元格信息
            Map<String, Object> cellMap = new IdentityHashMap<>();
            // 单元格的信息
            Map<Object, Map> cell = new IdentityHashMap();
            //得到一行中的所有单元格对象。
            //默认String
            for (Cell c : row) {
                // Every non-date cell is forced to string type before reading, so numeric text is
                // read as a string; date-formatted numbers stay numeric and are formatted through
                // DataFormatter below.
                if (c.getCellTypeEnum() != CellType.NUMERIC || !DateUtil.isCellDateFormatted(c)) {
                    c.setCellType(CellType.STRING);
                }
                //存放单元格的style
                Map<String, Object> styles = new IdentityHashMap<>();
                //存放单元格的内容
                Map<String, Object> data = new IdentityHashMap<>();
                // 判断单元格的属性进行存值
                if (c.getCellTypeEnum() == CellType.BLANK) {
                    // A blank cell inside a merged region contributes only a "merge" span, and
                    // only the first time that span shape is met; a blank cell outside any region
                    // gets a style entry and a row height.
                    int col = c.getColumnIndex();//得到单元格的列下标。
                    // 根据行下标,列下标,判断合并形式
                    MergedResult mrs = findMergedRegion(sheet, rowidx, col, merges);
                    if (mrs.isMerged()) {
                        int[] rows1 = {};
                        int[] mergeTmp = {mrs.getEndRow() - mrs.getStartRow(), mrs.getEndCol() - mrs.getStartCol()};
                        // This key holds only the row and column span, so a 2x3 region found later
                        // elsewhere shares the key "1,2" with an earlier one.
                        String mergeCellKey = mergeTmp[0] + "," + mergeTmp[1];
                        if (!mergeCellName.contains(mergeCellKey)) {
                            styles.put("merge", mergeTmp);
                            mergeCellName.add(mergeCellKey);
                        }
                    }
                    if (!mrs.isMerged()) {
                        Map arrMain = toCellStyleMap(c, mrs.isMerged());
                        stylesList.add(arrMain);
                        styles.put("style", stylex);
                        cell.put(col, styles);
                        // Row height is taken in points with 9.5 added for the designer grid.
                        styles.put("height", row.getHeightInPoints() + 9.5);
                        stylex++;
                    }
                } else {
                    // After the string conversion above, only the STRING case and the
                    // date-formatted NUMERIC case are met here.
                    switch (c.getCellTypeEnum()) {
                        case STRING:
                            //字符串类型单元格读取
                            if (StringUtils.isNotEmpty(c.getRichStringCellValue().getString())) {
                                data.put("text", c.getRichStringCellValue().getString());
                            }
                            break;
                        case NUMERIC:
                            //数字类型读取
                            //日期
                            if (DateUtil.isCellDateFormatted(c)) {
                                data.put("text", new DataFormatter().formatCellValue(c));
                            } else {
                                data.put("text", c.getNumericCellValue());
                            }
                            break;
                        case BOOLEAN: //布尔类型
                            data.put("text", c.getRichStringCellValue());
                            break;
                        default:
                            //其他类型的操作
                    }

                    // Non-blank cells always get a style entry, a column width and a row height,
                    // plus a "merge" span when they lie in a merged region.
                    int col = c.getColumnIndex();//得到单元格的列下标。
                    // 根据行下标,列下标,判断合并形式
                    MergedResult mrs = findMergedRegion(sheet, rowidx, col, merges);
                    if (mrs.isMerged()) {
                        int[] rows1 = {};
                        int[] mergeTmp = {mrs.getEndRow() - mrs.getStartRow(), mrs.getEndCol() - mrs.getStartCol()};
                        // This key is the region's four bounds, so each merged region contributes
                        // its span once. For rows 2 to 3 and columns 0 to 2 the stored span is [1,
                        // 2].
                        String mergeCellKey = mrs.getEndRow() + "," + mrs.getStartRow() + "," + mrs.getEndCol() + "," + mrs.getStartCol();
                        if (!mergeCellName.contains(mergeCellKey)) {
                            data.put("merge", mergeTmp);
                            mergeCellName.add(mergeCellKey);
                        }
                    }

                    stylesList.add(toCellStyleMap(c, mrs.isMerged()));
                    Map<String, Integer> t = new IdentityHashMap<>();
                    // Width is stored per column index in a map with value equality, so the last
                    // cell read in a column sets that column's width.
                    t.put("width", (int) sheet.getColumnWidthInPixels(col));
                    cols.put(col, t);
                    data.put("style", stylex);
                    cell.put(col, data);
                    data.put("height", row.getHeightInPoints() + 9.5);
                    stylex++;
                }
                res.put("styles", stylesList);
                cellMap.put("cells", cell);
            }
            rows.put(rowidx, cellMap);

            // Rewritten after every row so the result reflects all rows; a sheet with no rows
            // returns an empty map.
            res.put("rows", rows);
            res.put("merges", merges);
            res.put("cols", cols);
        }
        return res;
    }

    /**
     * Turns an XSSF cell style into the designer's style map with keys "font", "align", "border",
     * "color" and "bgcolor"; the casts mean only .xlsx cells are accepted.
     */
    private Map<String, Object> toCellStyleMap(Cell nc, boolean isMerge) {
        XSSFCellStyle cellStyle = (XSSFCellStyle) nc.getCellStyle();
        Map<String, Object> resultMap = new HashMap<>();
        // 单元格四边边框的颜色
        Map<String, String[]> bordersMap = new HashMap<>();
        // 字体
        Map<String, Object> fontMap = new HashMap<>();
        // The font map always carries a size in points and holds "bold" only when the font is
        // bold.
        if (((XSSFCell) nc).getCellStyle().getFont().getBold()) {
            fontMap.put("bold", true);
        }
        fontMap.put("size", ((XSSFCell) nc).getCellStyle().getFont().getFontHeightInPoints());

        // Only THIN border sides produce entries; any other line style leaves that side out of the
        // border map.
        if (cellStyle.getBorderBottomEnum() == BorderStyle.THIN) {
            String bottomColor = colorToHex(cellStyle.getBottomBorderXSSFColor());
            bordersMap.put("bottom", new String[]{"thin", bottomColor});
        }

        if (cellStyle.getBorderLeftEnum() == BorderStyle.THIN) {
            //当前的左侧边框的颜色
            String leftColor = colorToHex(cellStyle.getLeftBorderXSSFColor());
            bordersMap.put("left", new String[]{"thin", leftColor});
        }

        if (cellStyle.getBorderRightEnum() == BorderStyle.THIN) {
            //当前的左侧边框的颜色
            String leftColor = colorToHex(cellStyle.getLeftBorderXSSFColor());
            bordersMap.put("right", new String[]{"thin", leftColor});
        }

        if (cellStyle.getBorderTopEnum() == BorderStyle.THIN) {
            //当前的左侧边框的颜色
            String leftColor = colorToHex(cellStyle.getLeftBorderXSSFColor());
            bordersMap.put("top", new String[]{"thin", leftColor});
        }

        //设置单元格对齐方式
        if (cellStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            resultMap.put("align", "center");
        }
        //合并的单元格--->右边框颜色
        ///不是合并的单元格，左边框颜色
        if (cellStyle.getBorderBottomEnum() == BorderStyle.THIN
                && cellStyle.getBorderLeftEnum() == BorderStyle.THIN
                && cellStyle.getBorderTopEnum() == BorderStyle.THIN && isMerge) {
            //当前的左侧边框的颜色
            String leftColor = colorToHex(cellStyle.getLeftBorderXSSFColor());
            bordersMap.put("right", new String[]{"thin", leftColor});
        }

        // The "border" key is set whenever any side has a style other than NONE, so a cell whose
        // borders are all non-thin gets an empty border map.
        if (!(cellStyle.getBorderRightEnum() == BorderStyle.NONE &&
                cellStyle.getBorderBottomEnum() == BorderStyle.NONE &&
                cellStyle.getBorderLeftEnum() == BorderStyle.NONE &&
                cellStyle.getBorderTopEnum() == BorderStyle.NONE)) {
            resultMap.put("border", bordersMap);
        }


        // 获得字体颜色
        XSSFFont font = ((XSSFCell) nc).getCellStyle().getFont();
        if (font.getXSSFColor() != null) {
            byte[] colors = font.getXSSFColor().getRGB();
            if (colors.length > 3) {
                resultMap.put("color", String.format("#%02X%02X%02X", colors[0], colors[1], colors[2]));
            }
        }

        // 填充背景颜色
        XSSFColor fillBackGroundColor = cellStyle.getFillBackgroundXSSFColor();
        short backgroundColor = cellStyle.getFillBackgroundColor();
        if (null != fillBackGroundColor) {
            byte[] rgb = fillBackGroundColor.getRGB();
            if (null != rgb) {
                String hex = "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]);
                // The fill background colour is written through colorToHex, so it has the same
                // "#RRGGBB" form as the border colours.
                resultMap.put("bgcolor", colorToHex(fillBackGroundColor));
            }
        }
        resultMap.put("font", fontMap);

        return resultMap;
    }

    /**
     * Formats the first three RGB bytes as "#RRGGBB". Bytes are printed unsigned by %02X, so {-1,
     * 0, -128} becomes "#FF0080". A null colour or null RGB array yields "#000000".
     */
    public String colorToHex(XSSFColor color) {
        if (color != null) {
            byte[] rgb = color.getRGB();
            if (null != rgb) {
                String hex = "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]);
                return hex;
            } else {
                return "#000000";
            }
        } else {
            return "#000000";
        }
    }

    /**
     * 查询重复名称
     * true 不重复
     * false 重复
     */
    @Override
    public boolean excelQueryName(JimuReport design) {
        // Returns true when the name may be used. An existing report that keeps its stored name
        // passes without a query; every other case passes only when reportDao.excelQueryName
        // reports zero matches.
        boolean convertStr = false;
        Integer selectCount = 0;
        JimuReport ds;
        if (ObjectUtil.isNotEmpty(design.getId())) {
            ds = reportDao.get(design.getId());
            if (null == ds || ds.getName() == null) {
                selectCount = reportDao.excelQueryName(design.getName());
                if (selectCount == 0) {
                    convertStr = true;
                }
            } else {
                if (!ds.getName().equals(design.getName())) {
                    selectCount = reportDao.excelQueryName(design.getName());
                    if (selectCount == 0) {
                        convertStr = true;
                    }
                } else {
                    convertStr = true;
                }
            }
        } else {
            selectCount = reportDao.excelQueryName(design.getName());
            if (selectCount == 0) {
                convertStr = true;
            }
        }
        return convertStr;
    }

    /**
     * Copies a report together with its datasets, their fields and their params. Rollback on any
     * exception means a failure part-way removes every row already inserted for the copy.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reportCopy(JimuReport report) {

        JimuReport jimuReport = this.reportDao.get(report.getId());

        if (jimuReport != null) {

            //1、复制报表主表数据
            jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            //生成副本编码和名称添加4位随机数
            StringBuilder code = new StringBuilder();
            StringBuilder name = new StringBuilder();
            Random rnd = new Random();
            //生成4位随机数
            int number = rnd.nextInt(9999);
            //转化成4位字符串
            String data = String.format("%04d", number);
            // Codes made by saveReport are 14-character timestamps, so taking the first 14
            // characters of a copy's code drops the previous four-digit suffix before adding a new
            // one. The name is likewise cut at "副本" so copies of copies do not repeat the marker.
            if (jimuReport.getName().indexOf("副本") == -1) {
                code.append(jimuReport.getCode()).append(data);
                name.append(jimuReport.getName()).append("副本").append(data);
            } else {
                code.append(jimuReport.getCode().substring(0, 14)).append(data);
                name.append(jimuReport.getName().substring(0, jimuReport.getName().indexOf("副本"))).append("副本").append(data);
            }
            jimuReport.setName(name.toString());
            jimuReport.setCode(code.toString());
            // The copy is always a plain report, never a template, even when the source was one.
            jimuReport.setTemplate(0);
            //最近操作人
            jimuReport.setCreateBy(report.getCreateBy());
            //最近操作时间
            jimuReport.setCreateTime(report.getCreateTime());
            //浏览数清零
            jimuReport.setViewCount(0l);
            // Update fields are cleared so the copy shows only the creator and time passed in by
            // the caller.
            jimuReport.setUpdateTime(null);
            jimuReport.setUpdateBy(null);
            this.reportDao.insert(jimuReport);

        }

        //2、复制数据库主表数据
        List<JmReportDb> reportDbList = this.reportDbDao.selectList(report.getId());
        if (reportDbList.size() > 0) {
            for (JmReportDb reportDb : reportDbList) {

                //查询数据库字段表
                List<JmReportDbField> dbFieldList = this.dbFieldDao.listByDbId(reportDb.getId());
                //查询数据库参数表
                List<JmReportDbParam> dbParamList = this.dbParamDao.list(reportDb.getId());

                // Each copied row gets a new snowflake id and points at the new parent, so the
                // source rows are left untouched.
                reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                reportDb.setJimuReportId(jimuReport.getId());
                this.reportDbDao.insert(reportDb);

                //3、复制数据库字段表数据
                if (dbFieldList.size() > 0) {
                    for (JmReportDbField dbField : dbFieldList) {
                        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbField.setJimuReportDbId(reportDb.getId());
                        this.dbFieldDao.insert(dbField);
                    }
                }

                //4、复制数据库参数表数据
                if (dbParamList.size() > 0) {
                    for (JmReportDbParam dbParam : dbParamList) {
                        dbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbParam.setJimuReportHeadId(reportDb.getId());
                        this.dbParamDao.insert(dbParam);
                    }
                }
            }
        }
    }


    /**
     * Scans every merged region of the sheet and returns the first one containing the cell. Each
     * hit adds the region's range string, for example "A3:C4", to list once. A cell outside all
     * regions gets a not-merged result with all bounds 0.
     */
    private MergedResult findMergedRegion(Sheet sheet, int row, int column, List<String> list) {
        int sheetMergeCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress ca = sheet.getMergedRegion(i);
            //得到合并单元格的列
            int firstColumn = ca.getFirstColumn();
            int lastColumn = ca.getLastColumn();
            //得到合并单元格的行
            int firstRow = ca.getFirstRow();
            int lastRow = ca.getLastRow();
            if (row >= firstRow && row <= lastRow) {
                if (column >= firstColumn && column <= lastColumn) {
                    String fisrtRange = ca.formatAsString();
                    if (!list.contains(fisrtRange)) {
                        list.add(fisrtRange);
                    }
                    return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
                }
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }

    /**
     * 抓取 Api 返回的数据
     */
    private Map fetchApiData(JmReportDb db, String token, JSONObject params) {
        // Resolves the dataset's API URL, calls it, and returns a map with "dataList", "linkList",
        // "total" and "count". The user info behind the token feeds SqlUtil.buildApiSql together
        // with the API base path.
        String apiUrl = db.getApiUrl();
        //解析 ${} 等特殊标记，替换动态参数
        Map userInfo = new HashMap();
        if (StringUtils.isNotEmpty(token)) {
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        apiUrl = SqlUtil.buildApiSql(apiUrl, userInfo, apiBasePath);
        log.info("----原始的-apiUrl------" + apiUrl);
        // Any placeholder still left is removed, so "?a=${a}" is sent as "?a=".
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.info("----替换${}后的-apiUrl------" + apiUrl);
        String responseText = "";
        // apiMethod "0" sends a GET with the params appended to the URL; any other value sends
        // them as a JSON body in a POST.
        if ("0".equals(db.getApiMethod())) {
            // GET
            for (String key : params.keySet()) {
                String value = params.getString(key);
                // A param is appended only when "key=" is not already in the URL, joined with "&"
                // when a "?" is found past the first character and with "?" otherwise.
                if (apiUrl.indexOf(key + "=") < 0) {
                    if (apiUrl.indexOf("?") > 0) {
                        apiUrl += "&" + key + "=" + value;
                    } else {
                        apiUrl += "?" + key + "=" + value;
                    }
                }
            }
            responseText = SqlUtil.getWithToken(apiUrl, token);
        } else {
            // POST
            responseText = SqlUtil.postJsonWithToken(apiUrl, token, params);
        }
        Map result = new HashMap();
        try {
            JSONObject jsonReturn = RegexMatches.parseJsonObject(responseText);
            String dataList = "";
            String linkList = "";
            String total = "";
            String count = "";

            // Without an adapter, a "total" or "count" key holding null becomes "0", while a
            // missing key leaves the empty string.
            if (ObjectUtil.isEmpty(this.apiDataConverAdapter)) {
                if (jsonReturn.containsKey("data")) {
                    dataList = jsonReturn.get("data").toString();
                }
                if (jsonReturn.containsKey("links")) {
                    linkList = jsonReturn.get("links").toString();
                }
                if (jsonReturn.containsKey("total")) {
                    if (jsonReturn.get("total") != null) {
                        total = jsonReturn.get("total").toString();
                    } else {
                        total = "0";
                    }
                }
                if (jsonReturn.containsKey("count")) {
                    if (jsonReturn.get("count") != null) {
                        count = jsonReturn.get("count").toString();
                    } else {
                        count = "0";
                    }
                }
            } else {
                dataList = this.apiDataConverAdapter.getData(jsonReturn);
                linkList = this.apiDataConverAdapter.getLinks(jsonReturn);
                total = this.apiDataConverAdapter.getTotal(jsonReturn);
                count = this.apiDataConverAdapter.getCount(jsonReturn);
            }

            // Any failure in parsing or conversion is printed and the map is returned with
            // whatever entries were put before the failure, possibly none.
            List<Map> dataListObj = JSONArray.parseObject(dataList, List.class);
            List<Map> linkListObj = JSONArray.parseObject(linkList, List.class);
            result.put("dataList", dataListObj);
            result.put("linkList", linkListObj);
            result.put("total", total);
            result.put("count", count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 构建带动态参数的 sql
     */
    private String buildDynSql(JmReportDb db, Map<String, String[]> params) {
        // Newlines are flattened to spaces before replacement. When the request has any params,
        // only those are substituted and saved defaults are ignored completely; otherwise each
        // saved param fills its ${name}. A multi-valued request param is joined with no separator,
        // so {"a","b"} gives "ab".
        String sql = db.getDbDynSql().replace("\n", " ");
        if (sql.contains("$")) {
            List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
            if (params.size() > 0 && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    String value = StringUtils.join(params.get(key));
                    sql = sql.replace("${" + key + "}", value);
                }
            } else {
                for (JmReportDbParam param : dbParamList) {
                    sql = sql.replace("${" + param.getParamName() + "}", param.getParamValue());
                }
            }
        }
        return sql;
    }

    /**
     * 数组重命名
     *
     * @param paramJson 数组
     * @param keyValue  <oldKey,newKey>
     */
    private JSONObject renameKeys(JSONObject paramJson, Map<String, String> keyValue) {
        // Values are gathered under their new names before any old key is removed, so a rename
        // chain works. With a→b and b→c, the result holds b = old a and c = old b.
        JSONObject tempJson = new JSONObject(true);
        keyValue.forEach((oldKey, newKey) -> tempJson.put(newKey, paramJson.get(oldKey)));
        keyValue.forEach((oldKey, newKey) -> paramJson.remove(oldKey));
        for (String s : tempJson.keySet()) {
            paramJson.put(s, tempJson.get(s));
        }
        return paramJson;
    }

    /**
     * 数组键名排序
     */
    private JSONObject sortNumericKeys(JSONObject paramJson) {
        // Returns a new ordered object whose keys are sorted numerically, so "10" follows "2".
        // Every key other than an empty one or "NaN" must parse as an int, or
        // NumberFormatException is thrown.
        List<Integer> listKeys = new ArrayList();
        for (String key : paramJson.keySet()) {
            if (oConvertUtils.isNotEmpty(key) && !"NaN".equals(key)) {
                listKeys.add(Integer.parseInt(key));
            }
        }
        //数字排序
        Collections.sort(listKeys);
        JSONObject tempJson = new JSONObject(true);
        JSONArray jsonArray = new JSONArray();
        for (Integer key : listKeys) {
            JSONObject jsonObject = paramJson.getJSONObject(String.valueOf(key));
            jsonArray.add(jsonObject);
            tempJson.put(String.valueOf(key), jsonObject);
        }
        return tempJson;
    }

    /**
     * 转换map keys，转小写
     *
     * @param map 数组
     */
    public static Map<String, Object> toLowerCaseKeys(Map<String, Object> map) {
        // Keys that differ only in case collide, and the one iterated last wins. A null or empty
        // map yields a new empty map.
        Map<String, Object> resultMap = new HashMap<>();
        if (map != null && !map.isEmpty()) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                String k = key.toLowerCase();
                resultMap.put(k, map.get(key));
            }
            return resultMap;
        }
        return resultMap;
    }

    /**
     * A row with no cells reports -1 for both first and last cell number, so the loop does not run
     * and the row counts as empty, like a null row or one holding only null or blank cells.
     */
    public static boolean isEmptyRow(Row row) {
        if (row == null) {
            return true;
        }
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null && cell.getCellTypeEnum() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }

    /**
     * 获取报表查询信息
     * <p>
     * 场景：查询框等查询条件
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String id, String username) {
        // Returns null when the report has no datasets. Otherwise it returns one QueryVO per
        // search-flagged field, across all datasets in order, each with a dictionary list where
        // one can be found.
        List<QueryVO> result = null;
        //查询报表数据源
        List<JmReportDb> list = this.reportDbDao.selectList(id);
        if (list != null && list.size() > 0) {
            result = new ArrayList<QueryVO>();
            //同名标识
            Set<String> sameSet = new HashSet();
            List<String> tempList = new ArrayList();
            //循环每一个数据源，获得查询条件
            for (JmReportDb db : list) {
                //报表名（唯一）
                String reportCode = db.getDbCode();
                String reportName = db.getDbChName();
                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    for (JmReportDbField field : fieldList) {
                        if (field.getSearchFlag() == JmConst.FIELD_IS_QUERY) {
                            //字段名（多报表可能重复）
                            String name = field.getFieldName();
                            // A name seen a second time goes into sameSet, and the loop at the end
                            // flags every field with that name as duplicate, including the first
                            // occurrence.
                            if (tempList.contains(name)) {
                                sameSet.add(name);
                            }
                            tempList.add(name);
                            //查询描述
                            String text = field.getFieldText();
                            //控件类型
                            String viewType = field.getWidgetType();
                            //表达式（ = like <>之类的）
                            Integer queryMode = field.getSearchMode();
                            QueryVO vo = new QueryVO(name, text, viewType, queryMode, reportCode, reportName);
                            //设置请求过来的字段字典值
                            String dictCode = field.getDictCode();
                            if (dictCode != null && !"".equals(dictCode)) {
                                List<JmDictModel> itemList = null;
                                //针对字典表，从后台直接查询数据并以json的格式直接返回到前台
                                if (dictCode.contains("http")) {
                                    //处理字典url方式
                                    itemList = this.getDictFromUrl(field);
                                    vo.setDictList(itemList);
                                } else {
                                    if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
                                        itemList = reportDao.queryDictBySql(dictCode);
                                    } else {
                                        itemList = dictService.queryDictItemsByCode(dictCode, username);
                                    }
                                    vo.setDictList(itemList);
                                }
                            } else {
                                // A field without a dictCode gets its options from the distinct
                                // values of that column, found by running the dataset's SQL.
                                List<JmDictModel> itemList = new ArrayList<>();
                                String dynSql = db.getDbDynSql();
                                if (oConvertUtils.isNotEmpty(dynSql)) {
                                    //解析动态sql中的参数信息
                                    List<String> paramList = SqlUtil.findDollarParams(dynSql);
                                    String querySql = SqlUtil.buildSql(dynSql, null);
                                    //执行数据sql，返回完整数据集
                                    List<Map<String, Object>> dataList = null;
                                    //获取动态数据源
                                    if (StringUtils.isNotEmpty(db.getDbSource())) {
                                        dataList = jmreportDynamicDbUtil.findList(db.getDbSource(), querySql);
                                    } else {
                                        dataList = reportDbDao.selectListBySql(querySql);
                                    }
                                    //根据字段取出列表，设置字典值
                                    itemList = getDictFromData(field, dataList);
                                    if (null != itemList) {
                                        vo.setDictList(itemList);
                                    }
                                }
                            }
                            result.add(vo);
                        }
                    }
                }
            }
            //筛选同名字段
            if (result.size() > 0) {
                for (QueryVO vo : result) {
                    if (sameSet.contains(vo.getName())) {
                        vo.setDuplicate(true);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<JmDictModel> getDictListByCode(String dictCode, String username) {
        List<JmDictModel> itemList = null;
        //针对字典表，从后台直接查询数据并以json的格式直接返回到前台
        if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
            itemList = reportDao.queryDictBySql(dictCode);
        } else {
            itemList = dictService.queryDictItemsByCode(dictCode, username);
        }
        return itemList;
    }

    @Override
    public JSONObject addChart(String chartType) {
        JSONObject json = null;
        try {
            String path = "static/jmreport/desreport_/chartjson/" + chartType + ".json";
            ClassPathResource resource = new ClassPathResource(path);
            byte[] bytes = FileCopyUtils.copyToByteArray(resource.getInputStream());
            String str = new String(bytes);
            json = JSON.parseObject(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public JimuReport excelCreate(JimuReport design) {
        Date curDate = new Date();
        design.setDelFlag(CommonConstant.DEL_FLAG_0);
        design.setUpdateTime(curDate);
        if (oConvertUtils.isNotEmpty(design.getId())) {
            design.setUpdateBy(design.getCreateBy());
            this.reportDao.update(design);
        } else {
            design.setCreateTime(curDate);
            this.reportDao.insert(design);
        }
        return design;
    }

    @Override
    public Result<JimuReport> show(String id, String params, String username) {
        JSONObject json = new JSONObject();
        if (ObjectUtil.isNotEmpty(params)) {
            json = JSON.parseObject(params);
        }
        boolean onlyPageData = "1".equals(json.getString("onlyPageData"));
        log.debug("============EXCEL JSON数据查询==========");
        // 查询数据库
        JimuReport jimuReport = this.reportDao.get(id);
        String jsonStr = jimuReport.getJsonStr();
        log.debug("====配置的json字符串===" + jimuReport.getJsonStr());
        Map<String, Object> map = this.getDataById(id, json, onlyPageData, username);
        jimuReport.setDataList(map);
        // 渲染拓展参数
        RenderInfo renderInfo = new RenderInfo(jimuReport);
        renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        return renderReport(renderInfo);
    }

    /**
     * 报表渲染
     */
    private Result<JimuReport> renderReport(RenderInfo renderInfo) {
        // A handler that supports the request but returns an empty result does not stop the loop;
        // the next handler is asked. If none answers, the report is returned unrendered inside an
        // OK result.
        if (ObjectUtil.isNotEmpty(renderHandlerMap)) {
            Iterator<BaseRenderHandler> iterator = renderHandlerMap.values().iterator();
            while (iterator.hasNext()) {
                BaseRenderHandler handler = iterator.next();
                if (handler.support(renderInfo)) {
                    handler.beforeRender(renderInfo);
                    Result<JimuReport> result = handler.render(renderInfo);
                    if (ObjectUtil.isNotEmpty(result)) {
                        return result;
                    } else {
                        Result.OK(renderInfo.getReport());
                    }
                }
            }
        }
        return Result.OK(renderInfo.getReport());
    }


    @Override
    public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
        String username = jimuTokenClient.getUsername(request);
        log.debug("============EXCEL JSON数据正在保存==========");
        String id = json.getString("excel_config_id");
        JimuReport jr = new JimuReport();
        if (oConvertUtils.isEmpty(id)) {
            jr.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            return jr;
        }

        jr = reportDao.get(id);

        JSONObject designerObj = json.getJSONObject("designerObj");
        String name = "", type = "";
        if (designerObj != null) {
            name = designerObj.getString("name");
            type = designerObj.getString("type");
            json.remove("designerObj");
        }

        // New reports get a 14-digit yyyyMMddHHmmss code, the length reportCopy relies on when it
        // strips a copy suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String code = formatter.format(new Date());

        if (jr == null) {
            JimuReport jimuReport = new JimuReport();
            jimuReport.setId(id);
            jimuReport.setCode(code);
            jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
            jimuReport.setTemplate(JmConst.TEMPLATE_FLAG_0);
            // The JSON is serialized before excel_config_id is removed below, so the stored text
            // still carries that id.
            jimuReport.setJsonStr(json.toJSONString());
            jimuReport.setName(name);
            jimuReport.setType(type);
            jimuReport.setCreateBy(username);
            Date date = new Date();
            jimuReport.setCreateTime(date);
            jimuReport.setUpdateTime(date);
            //匹配不到的，作为一个新的保存
            json.remove("excel_config_id");
            this.reportDao.insert(jimuReport);
            jr = jimuReport;
        } else {
            jr.setName(name);
            jr.setType(type);
            jr.setUpdateBy(username);
            jr.setUpdateTime(new Date());
            jr.setJsonStr(json.toJSONString());
            this.reportDao.update(jr);
        }

        return jr;
    }

    /**
     * 将字段值替换为字典文本
     */
    @Override
    public void replaceDbCode(String reportDbId, String username, List<Map<String, Object>> dataList) {
        // Replaces dictionary codes with their text in place in each row, so callers can keep
        // using the same list. For example, a field with value "1" and a dictionary entry (1,
        // Male) becomes "Male"; a value with no match stays as it is.
        if (ObjectUtil.isNotEmpty(reportDbId)) {
            List<JmReportDbField> fieldList = dbFieldDao.listByDbIdNotNull(reportDbId);
            fieldList.forEach(field -> {
                List<JmDictModel> dictModelList = null;
                if (field.getDictCode().contains("http")) {
                    dictModelList = this.getDictFromUrl(field);
                } else {
                    dictModelList = getDictListByCode(field.getDictCode(), username);
                }
                // Returning inside the lambda skips only this field; other fields are still
                // processed.
                if (dictModelList == null) {
                    return;
                }

                for (Map<String, Object> map : dataList) {
                    // Values are compared as strings, so a numeric 1 matches a dictionary value
                    // "1"; when several entries match, the first one's text is used.
                    String text = Convert.toStr(map.get(field.getFieldName()));
                    List<JmDictModel> modelList = new ArrayList<>();
                    if (ObjectUtil.isNotEmpty(text)) {
                        String finalText = text;
                        modelList = (List<JmDictModel>) dictModelList.stream().filter(model -> finalText.equals(model.getValue())).collect(Collectors.toList());
                    }
                    if (modelList.size() > 0) {
                        map.replace(field.getFieldName(), modelList.get(0).getText());
                    }
                }
            });
        }
    }

    @Override
    public List<JimuReport> getReportByUser(String username, String reportId) {
        return this.reportDao.getReportByUser(username, reportId);
    }

    @Override
    public JSONObject getCharData(String reportId, String charId, String params, String token) {
        JSONObject result = new JSONObject();
        JimuReport jimuReport = this.reportDao.get(reportId);
        String jsonStr = jimuReport.getJsonStr();
        Object charts = JSONObject.parseObject(jsonStr).get("chartList");
        JSONObject jsonObject = new JSONObject();
        if (charts != null) {
            JSONArray jsonArray = JSONArray.parseArray(charts.toString());
            for (int i = 0; i < jsonArray.size(); i++) {
                Object layerId = jsonArray.getJSONObject(i).get("layer_id");

                if (layerId != null && charId.equals(layerId.toString())) {
                    jsonObject = jsonArray.getJSONObject(i);
                }
            }
        }
        if (jsonObject == null) {
            return null;
        }
        Object config = jsonObject.get("config");
        Object extData = jsonObject.get("extData");
        result.put("config", config);
        result.put("extData", extData);
        if (null == extData) {
            return null;
        }
        String dbCode = String.valueOf(JSONObject.parseObject(extData.toString()).get("dbCode"));
        String dataList = this.queryDbValue(reportId, dbCode, params, token);
        result.put("dataList", dataList);
        return result;
    }

    @Override
    public JimuReport getById(String id) {
        return this.reportDao.get(id);
    }

    @Override
    public Integer updateById(JimuReport rp) {
        return this.reportDao.update(rp);
    }


    /**
     * Runs one dataset for a chart and returns its rows as a string. searchParams must be a JSON
     * array; the keys of every object in it are merged, with later objects overwriting earlier
     * ones.
     */
    private String queryDbValue(String id, String dbCode, String searchParams, String token) {
        JmReportDb db = reportDbDao.getReportDb(id, dbCode);
        //返回数据
        String result = "";

        JSONArray searchParamsJsons = JSONArray.parseArray(searchParams);
        Map<String, String> json = new HashMap<>();
        JSONObject json1 = new JSONObject();
        for (Object searchParamsObj : searchParamsJsons) {
            if (searchParamsObj instanceof JSONObject) {
                JSONObject searchParamsObjJson = JSONObject.parseObject(searchParamsObj.toString());
                for (String k : searchParamsObjJson.keySet()) {
                    String v = searchParamsObjJson.getString(k);
                    json.put(k, v);
                    json1.put(k, v);
                }
            }
        }

        // SQL datasets are bound through getBaseSql. Any other type treats the API URL as a
        // FreeMarker template over the merged params, removes single quotes from the result and
        // calls it with no extra params.
        if (db.getDbType().equals("0")) {
            String dynSql = db.getDbDynSql();
            Map<String, Object> sqlParamsMap = new HashMap<>();
            dynSql = getBaseSql(db.getId(), db.getDbDynSql(), json1, sqlParamsMap, oConvertUtils.isNotEmpty(db.getDbSource()) ? "jdbc" : null);
            //获取动态数据源
            if (oConvertUtils.isNotEmpty(db.getDbSource())) {
                List<Map<String, Object>> resultList = jmreportDynamicDbUtil.findList(db.getDbSource(), dynSql, sqlParamsMap);
                result = toJsonListString(resultList);
            } else {
                List<Map<String, Object>> resultList = reportDbDao.selectListBySql(dynSql, sqlParamsMap);
                result = toJsonListString(resultList);
            }
        } else {
            JSONObject apiUrlJson = new JSONObject();
            db.setApiUrl(FreeMarkerUtils.parseTemplate(db.getApiUrl(),json).replace("'",""));
            Map<String, Object> ks = fetchApiData(db, token, apiUrlJson);
            Object list = ks.get("dataList");
            if (ObjectUtils.isNotEmpty(list)) {
                result = String.valueOf(list);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Evaluates each expression belonging to this dataset by code, using the same binds as the
     * main query. The value is read from the "askey" column, and a missing row or null value
     * becomes "".
     */
    private void fillExpressionValues(JmReportDb db, String sql, String queryCondition, List<JmExpression> expressionList, Map<String, Object> sqlParamsMap) {
        for (JmExpression expression : expressionList) {
            if (!db.getDbCode().equals(expression.getDbCode())) {
                continue;
            }
            String expSql = expression.getFullSql(sql, queryCondition);
            log.info("---表达式sql:" + expSql);
            if (oConvertUtils.isEmpty(db.getDbSource())) {
                JmExpBacker backer = reportDao.queryExpValue(expSql, sqlParamsMap);
                expression.setValue(backer == null ? "" : backer.getAskey());
            } else {
                Map<String, Object> data = jmreportDynamicDbUtil.findOne(db.getDbSource(), expSql, sqlParamsMap);
                expression.setValue(data.get("askey") == null ? "" : data.get("askey").toString());
            }
        }
    }

    /**
     * With a search condition, the SQL is wrapped as "select * from (<sql>) jeecg_rp_temp where
     * 1=1 <condition>" and the order field is appended. Without one, an existing lowercase "order
     * by" is extended. For example, "select * from t order by id" with "region" gives "select *
     * from t order by  id,region".
     */
    private String buildOrderedSql(String sql, String queryCondition, String orderField) {
        if (queryCondition != null && !"".equals(queryCondition)) {
            sql = "select * from (" + sql + ") jeecg_rp_temp  where 1=1 " + queryCondition;
        }
        if (ObjectUtil.isNotEmpty(orderField)) {
            String ORDER_KEY = "order by";
            if (!sql.contains(ORDER_KEY) || (queryCondition != null && !"".equals(queryCondition))) {
                sql += " " + ORDER_KEY + " " + orderField;
            } else {
                int orderIndex = sql.indexOf(ORDER_KEY);
                String sqlEnd = sql.substring(orderIndex + ORDER_KEY.length());
                orderField = sqlEnd + "," + orderField;
                sql = sql.substring(0, orderIndex) + ORDER_KEY + " " + orderField;
            }
        }
        return sql;
    }

    /**
     * Each flagged field appends its condition for the request JSON to one shared buffer. Datasets
     * without flagged fields return null, which callers treat as having no condition.
     */
    private String buildFieldSqlFragment(JmReportDb db, JSONObject json) {
        String code = db.getDbCode();
        String type = db.getDbSourceType();
        String queryCondition = null;
        //根据字段信息构建查询条件
        List<JmReportDbField> fieldList = dbFieldDao.listByDbIdFlag(db.getId());
        if (fieldList != null && fieldList.size() > 0) {
            StringBuffer sbf = new StringBuffer();
            for (JmReportDbField field : fieldList) {
                //构建查询条件
                SqlUtil.appendQueryCondition(code, type, field, json, sbf);
            }
            queryCondition = sbf.toString();
        }
        return queryCondition;
    }

    /**
     * 获取自定义SQL
     * 参数值放入 sqlParamsMap 按命名参数绑定：dbParamType 为 jdbc 时为 :name，否则为 :sqlParamsMap.name
     */
    @Override
    public String getBaseSql(String dbId, String sql, JSONObject paramJson, Map<String, Object> sqlParamsMap, String dbParamType) {
        // Saved param defaults are added only when the SQL contains lowercase "where", and only
        // for names the request lacks. The request values are then added on top, so they take
        // precedence.
        Map<String, String[]> map = new HashMap();
        JSONObject json1 = new JSONObject();
        Set<String> keys = paramJson.keySet();
        if (sql.contains("where")) {
            List<JmReportDbParam> params = dbParamDao.list(dbId);
            if (params != null || params.size() > 0) {
                for (JmReportDbParam param : params) {
                    String name = param.getParamName();
                    if (keys.contains(name)) {
                        continue;
                    }
                    json1.put(name, param.getParamValue());
                }
            }
        }
        json1.putAll(paramJson);
        String prefix = "jdbc".equals(dbParamType) ? ":" : ":sqlParamsMap.";
        // A quoted text that holds placeholders is bound whole, with their values in it
        Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(sql);
        StringBuffer bound = new StringBuffer();
        while (literal.find()) {
            String text = literal.group(1).replace("''", "'");
            if (text.contains("${")) {
                for (String key : json1.keySet()) {
                    text = text.replace("${" + key + "}", ObjectUtil.isEmpty(json1.getString(key)) ? "" : json1.getString(key));
                }
                sqlParamsMap.put("sql_" + sqlParamsMap.size(), text);
                // The bind name uses the map size after the put minus one, so it is the same name
                // just stored. The replacement text has no "$" or backslash, which
                // appendReplacement would otherwise read as group references.
                literal.appendReplacement(bound, prefix + "sql_" + (sqlParamsMap.size() - 1));
            }
        }
        sql = literal.appendTail(bound).toString();
        //参数解析
        for (String key : json1.keySet()) {
            String value = json1.getString(key);
            if (ObjectUtil.isEmpty(value)) {
                value = "";
            }
            sql = sql.replace("${" + key + "}", prefix + key);
            sqlParamsMap.put(key, value);
        }
        // When a token is present, the current user's info fills the remaining user placeholders
        // through SqlUtil.replaceHashParams.
        String token = jimuTokenClient.getToken();
        if(token!=null && token.length()>0){
            Map user = jimuTokenClient.getUserInfo(token);
            sql = SqlUtil.replaceHashParams(sql,user);
        }
        return sql;
    }
    

    /***
     * 查询报表列表
     */
    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize) {
        // Lists non-deleted, non-template reports, filtered by creator when a user name is known,
        // and by type and name when they are given.
        String username = jimuTokenClient.getUsername(request);
        JimuReport query = new JimuReport();
        if (StringUtils.isNotEmpty(username)) {
            query.setCreateBy(username);
        }
        //目录
        if (StringUtils.isNotEmpty(type)) {
            query.setType(type);
        }
        //报表名称
        if (StringUtils.isNotEmpty(name)) {
            query.setName(name);
        }
        query.setDelFlag(CommonConstant.DEL_FLAG_0);
        query.setTemplate(JmConst.TEMPLATE_FLAG_0);
        MiniDaoPage<JimuReport> pages = this.reportDao.pageList(query, pageNo, pageSize);
        JmPage<JimuReport> results = PageConverter.toJmPage(pages);
        return Result.OK(results);
    }

    /***
     * 查询精美模板列表
     */
    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request, Integer pageNo, Integer pageSize) {
        // Same listing as excelQuery, but for template-flagged reports and with no creator filter.
        JimuReport query = new JimuReport();
        //目录
        if (StringUtils.isNotEmpty(type)) {
            query.setType(type);
        }
        //报表名称
        if (StringUtils.isNotEmpty(name)) {
            query.setName(name);
        }
        query.setDelFlag(CommonConstant.DEL_FLAG_0);
        query.setTemplate(JmConst.TEMPLATE_FLAG_1);
        MiniDaoPage<JimuReport> pages = this.reportDao.pageList(query, pageNo, pageSize);
        JmPage<JimuReport> results = PageConverter.toJmPage(pages);
        return Result.OK(results);
    }

    /**
     * Appends "?dictCode=<fieldName>" to the dictCode URL and fetches it with no token. Every item
     * needs both "text" and "value"; a single item missing either makes the whole result null, as
     * does a response that fails to parse.
     */
    public List<JmDictModel> getDictFromUrl(JmReportDbField field) {
        String url = field.getDictCode();
        String key = "dictCode";
        String value = field.getFieldName();
        url = url + "?" + key + "=" + value;
        String res = SqlUtil.getWithToken(url, null);
        try {
            JSONArray jsonArray = JSONObject.parseArray(res);
            List<JmDictModel> modelList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                Object text = temp.get("text");
                Object val = temp.get("value");
                if (ObjectUtil.isEmpty(text) || ObjectUtil.isEmpty(val)) {
                    return null;
                }
                JmDictModel model = new JmDictModel();
                model.setText(text.toString());
                model.setValue(val.toString());
                modelList.add(model);
            }
            return modelList;
        } catch (Exception e) {
            log.info("获取数据失败，原因：" + e.getMessage());
        }
        return null;
    }

    /**
     * Builds options from distinct column values, each used as both text and value, but only for
     * search fields of flag SEARCH_FLAG_1 whose mode is not SEARCH_MODEL_2; for other fields it
     * returns null.
     */
    public List<JmDictModel> getDictFromData(JmReportDbField field, List<Map<String, Object>> result) {
        Integer flag = field.getSearchFlag();
        Integer mode = field.getSearchMode();
        String fieldName = field.getFieldName();

        if (flag == CommonConstant.SEARCH_FLAG_1 && mode != CommonConstant.SEARCH_MODEL_2) {
            List<JmDictModel> dictList = new ArrayList<>();
            for (Map<String, Object> map : result) {
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    // Row keys are lowercased before comparison but fieldName is not, so only a
                    // lowercase field name can match.
                    if (key.toLowerCase().equals(fieldName)) {
                        String text = String.valueOf(map.get(key));

                        // Duplicates are found by a linear scan of the options collected so far,
                        // so the first row holding a value decides its position.
                        boolean exitFlag = dictList.stream().anyMatch(m3 -> m3.getText().equals(text));

                        if (!exitFlag) {
                            if (oConvertUtils.isNotEmpty(text)) {
                                JmDictModel dict = new JmDictModel();
                                dict.setText(text);
                                dict.setValue(text);
                                dictList.add(dict);
                            }
                        }
                    }
                }
            }
            return dictList;
        }
        return null;
    }

    /**
     * Each row is serialized and the whole JSON text is lowercased, values included, so
     * {"Name":"Bob"} becomes {"name":"bob"}. Rows are joined as "[a, b]", and an empty list yields
     * null.
     */
    public String toJsonListString(List<Map<String, Object>> valueList) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> map : valueList) {
            list.add(JSONObject.toJSONString(map).toLowerCase());
        }
        if (list.size() > 0) {
            return list.toString();
        }
        return null;
    }

    /**
     * Collects factory params in order: saved defaults with non-empty values, then request values.
     * A "code__" key is stripped to its bare name, and other keys are accepted only for pageNo,
     * pageSize, printAll or a saved param name. The third argument is passed on to replaceDbCode
     * as its user name.
     */
    private ReportDbInfo queryDataFromFactory(JmReportDb db, JSONObject json, String token) {

        ReportDbInfo reportDbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        String code = db.getDbCode();

        Map<String, Object> params = new HashMap<>();
        List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
        List<String> allowParams = new ArrayList<>();
        allowParams.add("pageNo");
        allowParams.add("pageSize");
        allowParams.add("printAll");
        //设置默认值
        if (SqlUtil.isNotEmptyList(dbParamList)) {
            for (JmReportDbParam param : dbParamList) {
                allowParams.add(param.getParamName());
                String paramValue = param.getParamValue();
                if (paramValue != null && !"".equals(paramValue)) {
                    params.put(param.getParamName(), paramValue);
                }
            }
        }
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value != null) {
                if (key.startsWith(code)) {
                    params.put(key.replace(code + "__", ""), value);
                } else if (allowParams.indexOf(key) >= 0) {
                    params.put(key, value);
                }
            }
        }

        // The factory is resolved from the dataset's Java type and value. When none is found, the
        // info is returned without a list.
        IDataSetFactory dataSetFactory = SqlUtil.getDataSetFactory(db.getJavaType(), db.getJavaValue());
        if (dataSetFactory == null) {
            return reportDbInfo;
        }
        if ("1".equals(db.getIsPage())) {
            JmPage page = dataSetFactory.createPageData(params);
            reportDbInfo.setList(page.getRecords());
            reportDbInfo.setTotal(page.getTotal());
        } else {
            reportDbInfo.setList(dataSetFactory.createData(params));
        }
        if (null != reportDbInfo.getList()) {
            List<Map<String, Object>> tempList = reportDbInfo.getList();
            replaceDbCode(db.getId(), token, tempList);
            reportDbInfo.setList(tempList);
        }
        return reportDbInfo;
    }

}
