package org.jeecg.modules.jmreport.desreport.service.db;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.math.BigDecimal;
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
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtils;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.BaseRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.strategy.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.util.ReportDataHelper;
import org.jeecg.modules.jmreport.desreport.util.ReportPageUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportNoSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.JmreportSqlUtils;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 报表实现类
 */
@Service("jimuReportServiceImpl")
public class ReportServiceImpl implements IJimuReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;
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
    /**
     * Supplies the current token, the user info behind it and the user name of a request; these
     * are used to substitute user variables into URLs and SQL and to check ownership in SaaS mode.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;
    /**
     * Spring fills this with every BaseRenderHandler bean, keyed by bean name; renderWithHandlers
     * uses the first one whose support() accepts the render context.
     */
    @Autowired
    Map<String, BaseRenderHandler> renderHandlerMap;
    /**
     * Optional, so it may be null; when it is present and a data set names no converter of its
     * own, requestApiData uses it to extract data, links, total and count from API responses.
     */
    @Autowired(required = false)
    private ApiDataConvertAdapter apiDataConverAdapter;
    /**
     * Provides the SaaS flag, which makes an empty data source an error and limits saving and
     * listing to the creator, and the base path used to resolve API URLs.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmreportNoSqlUtil jmreportNoSqlUtil;

    /**
     * 根据报表获取各数据集的结果集
     */
    @Override
    public Map<String, Object> getDataById(JimuReport report, JSONObject paramJson, boolean onlyPageData) {
        // Holds one ReportDbInfo per processed data-set code plus the "expData" and
        // "replaceParams" entries added at the end; a null report or a null data-set list returns
        // it empty.
        Map<String, Object> resultMap = new HashMap<String, Object>(16);
        if (report == null) {
            return resultMap;
        }
        // 判断运行后的链接需要的参数，并替换路径中的参数
        JSONObject params = new JSONObject();
        // params collects dictionary texts for request values, keyed by unprefixed field name (see
        // translateDictFields), and is returned as "replaceParams"; it starts as a copy of the
        // request so values with no translation stay available.
        params.putAll(paramJson);
        // step.1 查询数据库报表
        List<JmReportDb> dbs = reportDbDao.selectList(report.getId());
        if (dbs == null) {
            return resultMap;
        }
        //解析JSON字符串，获取json字符串中的分组
        String groupField = "";
        // The template JSON supplies the grouping field, which is read only when both the
        // groupField and isGroup keys exist, and the "dbexps" list of expression strings whose
        // values are computed per data set.
        JSONObject reportJson = JSONObject.parseObject(report.getJsonStr());
        JSONArray dbExps = null;
        List<JmExpression> expressions = new ArrayList();
        if (reportJson != null) {
            if (reportJson.containsKey("groupField") && reportJson.containsKey("isGroup")) {
                groupField = reportJson.getString("groupField");
            }
            dbExps = reportJson.getJSONArray("dbexps");
        }
        if (dbExps != null && dbExps.size() > 0) {
            for (int i = 0; i < dbExps.size(); i++) {
                String expString = dbExps.getString(i);
                expressions.add(new JmExpression(expString));
            }
        }
        // A non-empty printAll makes every source type fetch all rows, with no page counts.
        String printAll = paramJson.getString("printAll");
        // 按照主副表关联逻辑来处理数据集
        dbs = sortDbsByMainLink(dbs);
        // 是否存在子报表，存在放于副报表共用
        Map<String, Object> subReportValues = new HashMap<>();
        // paramJson is reassigned from this clone for each data set, so keys that getBaseSql
        // removes or fillSubReportParams adds for one data set do not carry over to the next.
        JSONObject paramsCopy = (JSONObject) paramJson.clone();
        for (JmReportDb db : dbs) {
            // When only paged data is requested, data sets whose isPage is not "1" are left out of
            // the result entirely.
            if (onlyPageData && !"1".equals(db.getIsPage())) {
                continue;
            }
            // 暂存表数据处理字典数据前的原始数据
            List<Map<String, Object>> copyList = new ArrayList<Map<String, Object>>();
            String dbCode = db.getDbCode();
            JSONObject apiParams = new JSONObject();
            // 每个报表SQL查询，参数按数据集编码进行分割
            paramJson = (JSONObject) paramsCopy.clone();
            // 判断是否存在副报表
            fillSubReportParams(db, subReportValues, paramJson);
            //查询到字典表，需要查询数据库取出值用逗号分隔
            translateDictFields(paramJson, dbCode, params, db.getId());
            // JavaBean 数据集
            if ("2".equals(db.getDbType())) {
                // getDbInfoFromFactory fills copyList itself, which is why the list is passed in
                // rather than copied afterwards.
                resultMap.put(dbCode, getDbInfoFromFactory(db, paramJson, copyList));
            }
            if ("0".equals(db.getDbType())) {
                // The base SQL has its parameters substituted; field filters and group ordering
                // are added to it afterwards.
                String sql = getBaseSql(db, paramJson);
                String fieldSql = buildFieldSql(db, paramJson);
                // Expressions are evaluated against the plain base SQL and field filter text
                // before buildQuerySql wraps or reorders the statement.
                evaluateExpressions(db, sql, fieldSql, expressions);
                // step.3 查询最终权限SQL，根据数据库状态连接动态数据源
                String groupFlag = null;
                // groupField has the form dbCode.column; for example, "orders.region" sets
                // groupFlag to "region" only while the data set coded "orders" is processed, and a
                // value without exactly one dot is ignored.
                if (oConvertUtils.isNotEmpty(groupField)) {
                    String[] splitStrs = groupField.split("\\.");
                    if (splitStrs.length == 2) {
                        if (dbCode.equals(splitStrs[0])) {
                            //当前数据集是分组的数据集
                            groupFlag = splitStrs[1];
                        }
                    }
                }
                sql = buildQuerySql(sql, fieldSql, groupFlag);
                log.info("------报表【" + dbCode + "】，查询的sql: " + sql);

                String dbKey = db.getDbSource();
                // The fallbacks passed here are a page size of 10 and page 1.
                Integer pageSize = oConvertUtils.getInt(paramJson.get("pageSize"), 10);
                Integer pageNo = oConvertUtils.getInt(paramJson.get("pageNo"), 1);

                ReportDbInfo dbInfo = null;
                //数据源不允许为空
                if (oConvertUtils.isEmpty(dbKey) && jmBaseConfig.getSaas()) {
                    throw new JimuReportException("数据源不允许为空，请选择数据源！");
                }

                //存储过程兼容
                String procSql = ReportDataHelper.extractProcedureCall(sql);
                // The branch order matters: a procedure call is checked first, then NoSQL sources,
                // then named data sources, and the default connection is used only when no data
                // source key is set.
                if (StringUtils.isNotBlank(procSql)) {
                    dbInfo = new ReportDbInfo();
                    // Procedure and NoSQL results carry no page or total information, only rows.
                    List<Map<String, Object>> results = jmreportDynamicDbUtil.executeProcedure(dbKey, procSql);
                    if (oConvertUtils.isNotEmpty(results)) {
                        results = ReportUtil.normalizeRows(results);
                    }
                    dbInfo.setList(results);
                    resultMap.put(dbCode, dbInfo);
                } else if (jmreportNoSqlUtil.isNoSql(dbKey)) {
                    dbInfo = new ReportDbInfo();
                    List<Map<String, Object>> results = jmreportNoSqlUtil.findList(sql, dbKey);
                    if (oConvertUtils.isNotEmpty(results)) {
                        results = ReportUtil.normalizeRows(results);
                    }
                    dbInfo.setList(results);
                    resultMap.put(dbCode, dbInfo);
                }else if (oConvertUtils.isNotEmpty(dbKey) ){
                    log.info("------数据源 dbSourceKey:【" + dbKey + "】");
                    // step.4.2 动态数据库,打印所有数据，不需要查询count
                    if(oConvertUtils.isNotEmpty(printAll)){
                        dbInfo = new ReportDbInfo();
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        try {
                            list = jmreportDynamicDbUtil.findList(dbKey, sql);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                        if (oConvertUtils.isNotEmpty(list)) {
                            list = ReportUtil.normalizeRows(list);
                        }
                        dbInfo.setList(list);
                        resultMap.put(dbCode, dbInfo);
                    }else {
                        // A count query over the same SQL supplies the totals; for example, total
                        // 25 with pageSize 10 gives totalCount 25 and pageTotal ceil(2.5) = 3.
                        // Without a "total" column, the defaults of 1 page and 0 rows remain.
                        String countSql = JmreportSqlUtils.getCountSql(sql);
                        Map<String, Object> result = new HashMap<>();
                        try{
                            result = (Map<String, Object>) jmreportDynamicDbUtil.findOne(dbKey, countSql);
                        }catch(Exception e){
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        int pageTotal = 1,totalCount= 0;
                        Object total = result.get("total");
                        if (total != null) {
                            totalCount = Integer.parseInt(total.toString());
                            pageTotal = (int) Math.ceil(Double.parseDouble(total.toString()) / pageSize);
                        }
                        List<Map<String, Object>> list = null;
                        if ("1".equals(db.getIsPage())) { //分页
                            // The cached data source's URL is passed to createPageSql, which uses
                            // it to choose that database's paging syntax.
                            String querySql = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey).getDbUrl();
                            sql = MiniDaoUtil.createPageSql(querySql, sql, pageNo, pageSize);
                            try {
                                list = jmreportDynamicDbUtil.findList(dbKey, sql);
                            }catch (Exception e) {
                                log.warn(e.getMessage(), e);
                                throw new JimuReportException(e.getMessage());
                            }
                        } else {
                            // Non-paged data sets on a named source still run the count query
                            // above, but they fetch every row.
                            try {
                                list = jmreportDynamicDbUtil.findList(dbKey, sql);
                            } catch (Exception e) {
                                log.warn(e.getMessage(), e);
                                throw new JimuReportException(e.getMessage());
                            }
                        }
                        // The page and total counts from the count query are stored even for
                        // non-paged data sets.
                        dbInfo = new ReportDbInfo(pageTotal, totalCount, db.getIsPage(), db.getIsList(), db.getDbType());
                        if (oConvertUtils.isNotEmpty(list)) {
                            list = ReportUtil.normalizeRows(list);
                        }
                        dbInfo.setList(list);
                        resultMap.put(dbCode, dbInfo);
                    }
                } else if (oConvertUtils.isNotEmpty(printAll)) {
                    dbInfo = new ReportDbInfo();
                    List<Map<String, Object>> list = new ArrayList<>();
                    try {
                        list = reportDbDao.selectListBySql(sql);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                        throw new JimuReportException(e.getMessage());
                    }
                    if (oConvertUtils.isNotEmpty(list)) {
                        list = ReportUtil.normalizeRows(list);
                    }
                    dbInfo.setList(list);
                    resultMap.put(dbCode, dbInfo);
                } else {
                    // 查询时判断dbInfo为空的情况
                    String isPage = db.getIsPage();
                    String isList = db.getIsList();
                    if ("0".equals(isPage) || oConvertUtils.isEmpty(isPage)) {
                        //如果不是分页
                        pageNo = 1;
                    }
                    dbInfo = null;
                    if ("1".equals(isPage)) { //分页
                        MiniDaoPage<Map<String, Object>> dbList = new MiniDaoPage<>();
                        try {
                            // Here the DAO pages the query itself, and the page count and total
                            // come from the returned MiniDaoPage.
                            dbList = reportDbDao.selectPageBySql(sql, pageNo, pageSize);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        dbInfo = new ReportDbInfo(dbList.getPages(), dbList.getTotal(), isPage, isList, db.getDbType());
                        List<Map<String, Object>> list = dbList.getResults();
                        if (oConvertUtils.isNotEmpty(list)) {
                            list = ReportUtil.normalizeRows(list);
                        }
                        dbInfo.setList(list);
                    } else {
                        List<Map<String, Object>> dbList = new ArrayList<Map<String, Object>>();
                        try {
                            dbList = reportDbDao.selectListBySql(sql);
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                            throw new JimuReportException(e.getMessage());
                        }
                        if (null != dbList) {
                            // Non-paged results report one page with a total equal to the row
                            // count; for example, 42 rows give 1 page and a total of 42.
                            dbInfo = new ReportDbInfo(1L, dbList.size(), isPage, isList, db.getDbType());
                            if (oConvertUtils.isNotEmpty(dbList)) {
                                dbList = ReportUtil.normalizeRows(dbList);
                            }
                            dbInfo.setList(dbList);
                        }
                    }
                    resultMap.put(dbCode, dbInfo);
                }
                // step.6.2 存入结果集
                dbInfo = (ReportDbInfo) resultMap.get(dbCode);
                List<Map<String, Object>> list = dbInfo.getList();
                //处理字典数据 步骤一：暂存一份原始数据
                copyList = oConvertUtils.deepCopy(list);
                replaceDbCode(db.getId(), list);
                dbInfo.setList(list);
                resultMap.replace(dbCode, dbInfo);
            }
            //走API
            if ("1".equals(db.getDbType())) {
                // step.4 数据来源于api类型的方法
                String apiUrl = db.getApiUrl();
                // 当数据源为API接口时，需要手动把报表参数存入参数中
                if (apiUrl.contains("?")) {
                    // Default parameter values are loaded only for URLs that already contain a
                    // query string.
                    List<JmReportDbParam> apiParamList = dbParamDao.list(db.getId());
                    if (ReportDataHelper.isNotEmptyList(apiParamList)) {
                        for (JmReportDbParam apiParam : apiParamList) {
                            apiParams.put(apiParam.getParamName(), apiParam.getParamValue());
                        }
                    }
                }
                JSONObject data = new JSONObject();
                // 请求中已传入的参数不再使用参数默认值
                for (String param : paramJson.keySet()) {
                    String code = param;
                    if (param.contains(dbCode)) {
                        code = param.replace(dbCode + "__", "");
                    }
                    if (apiParams.containsKey(code)) {
                        apiParams.remove(code);
                    }
                }
                // 不分页时查询全部数据
                String isPage = db.getIsPage();
                // Non-paged API data sets request page 1 with size 10000; paged ones use size 10
                // when the request gives no size.
                if ("0".equals(isPage) || oConvertUtils.isEmpty(isPage)) {
                    paramJson.put("pageNo", 1);
                    paramJson.put("pageSize", 10000);
                }
                if ("1".equals(isPage) && !paramJson.containsKey("pageSize")) {
                    paramJson.put("pageSize", 10);
                }
                // Request parameters are merged first and defaults second; the overlaps were
                // removed above, so no request value is overwritten.
                data.putAll(paramJson);
                data.putAll(apiParams);
                // 参数存在于链接中则直接替换，否则作为请求参数
                Iterator<String> iterator = data.keySet().iterator();
                JSONObject nonUrlParams = new JSONObject();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = data.getString(key);
                    if (oConvertUtils.isEmpty(value)) {
                        value = "";
                    }
                    String paramKey = key;
                    if (key.contains(dbCode)) {
                        paramKey = key.replace(dbCode + "__", "");
                    }
                    if (apiUrl.indexOf(paramKey) > 0) {
                        apiUrl = apiUrl.replace("'${" + paramKey + "}'", value).replace("${" + paramKey + "}", value);
                    } else {
                        nonUrlParams.put(paramKey, value);
                    }
                }
                //打印模式下不查询分页信息(查询全部)
                if (oConvertUtils.isNotEmpty(printAll)) {
                    if (apiUrl.contains("?")) {
                        apiUrl = apiUrl + "&printAll=true";
                    } else {
                        apiUrl = apiUrl + "?printAll=true";
                    }
                }

                if (oConvertUtils.isNotEmpty(groupField)) {
                    if (apiUrl.contains("?")) {
                        apiUrl = apiUrl + "&groupField=" + groupField;
                    } else {
                        apiUrl = apiUrl + "?groupField=" + groupField;
                    }
                }
                // The resolved URL is written back to the entity because requestApiData reads it
                // from there.
                db.setApiUrl(apiUrl);
                String token = jimuTokenClient.getToken();
                Map<String, Object> map = new HashMap<String, Object>();
                // A connection timeout stops the report with a message; any other failure is
                // logged and leaves map empty, so the data set then has no rows, links or totals.
                try {
                    map = requestApiData(db, token, nonUrlParams);
                } catch (ResourceAccessException e) {
                    throw new JimuReportException("api连接超时，请重试！");
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
                // API data sets start without page counts; they are set from the response only
                // outside print mode.
                ReportDbInfo dbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
                Object objData = map.get("dataList");
                if (oConvertUtils.isNotEmpty(objData)) {
                    dbInfo.setList(((List<Map<String, Object>>) objData));
                }
                // 非打印模式时设置链接及分页信息
                if(oConvertUtils.isEmpty(printAll)){
                    Object linkList = map.get("linkList");
                    if (oConvertUtils.isNotEmpty(linkList)) {
                        dbInfo.setLinkList((List<Map<String, String>>) linkList);
                    }
                    dbInfo.setTotal(CommonUtils.getLong(map.get("total"), 0L));
                    dbInfo.setCount(CommonUtils.getLong(map.get("count"), 0L));
                }
                if(null!=dbInfo.getList()) {
                    List<Map<String,Object>> apiList = dbInfo.getList();
                    //处理字典数据 步骤一：暂存一份原始数据
                    copyList = oConvertUtils.deepCopy(apiList);
                    replaceDbCode(db.getId(), apiList);
                    dbInfo.setList(apiList);
                }
                resultMap.put(dbCode, dbInfo);
            }

            if ("3".equals(db.getDbType())) {
                // Rows of type "3" are not passed through replaceDbCode, so copyList and the
                // result hold the same values.
                ReportDbInfo dbInfo = getDataFromJsonData(db, paramJson, printAll, dbCode);
                //处理字典数据 步骤一：暂存一份原始数据
                copyList = oConvertUtils.deepCopy(dbInfo.getList());
                resultMap.put(dbCode, dbInfo);
            }
            // 转义数据中的双引号
            ReportDbInfo dbInfo = (ReportDbInfo) resultMap.get(dbCode);
            List<Map<String, Object>> obj = dbInfo.getList();
            for (int i = 0; i < obj.size(); i++) {
                Map<String, Object> subMap = obj.get(i);
                Iterator iterator = subMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key =(String) iterator.next();
                    Object objValue = subMap.get(key);
                    String str = null;
                    if (objValue != null) {
                        str = objValue.toString();
                    }
                    if (str != null && str.indexOf("\"") >= 0) {
                        subMap.put(key, str.replaceAll("\"", "\\\\\""));
                    }
                }
            }
            // 暂存主表数据，供副报表取参
            putSubReportValues(db, subReportValues, copyList);
        }
        // step.7 放入计算公式的值
        resultMap.put("expData", JmExpression.getExpMapByList(expressions));
        resultMap.put("replaceParams", params);
        return resultMap;
    }

    /**
     * 设置参数的字典名称
     * @param paramJson
     * @param dbCode
     * @param json
     * @param dbId
     */
    public void translateDictFields(JSONObject paramJson, String dbCode, JSONObject json, String dbId) {
        //查询所有的字段的字段名称;然后以字段名称作为筛选条件;比对key是否相同;找到字段名称的所有的字典(dictCode)
        List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbIdNotNull(dbId);
        // Only keys containing "dbCode__" are considered, and that prefix is removed to get the
        // field name; for example, "orders__status" gives "status".
        for (String key : paramJson.keySet()) {
            String keyStr = dbCode + "__";
            if (key.contains(keyStr)) {
                Object valueJson = paramJson.get(key);
                //判断参数的内容不为空,才继续操作
                if (oConvertUtils.isNotEmpty(valueJson)) {
                    String keyField = key.replace(keyStr, "");
                    //循环所有的字段名称,找到对应的字典(dictCode)字段,把所有的字段的value筛选出来
                    String value = "";
                    // For each field with that name, each comma-separated value is matched to the
                    // first dictionary item with an equal value. For example, "1,3" against items
                    // 1→A and 3→C collects "A,C,", and values with no match are dropped.
                    for (JmReportDbField jmReportDbField : jmReportDbFields) {
                        if (!keyField.equals(jmReportDbField.getFieldName())) {
                            continue;
                        }
                        List<JmDictModel> dictList = null;
                        // 判断dictCode是否为http，如果是则走此逻辑
                        if (jmReportDbField.getDictCode().contains("http")) {
                            dictList = getDictListFromField(jmReportDbField);
                        } else {
                            //查询字典信息
                            dictList = getDictListByCode(jmReportDbField.getDictCode());
                        }
                        List<JmDictModel> list = new ArrayList<>();
                        if (null != dictList) {
                            String[] values = String.valueOf(valueJson).split(",");
                            for (String s : values) {
                                list = dictList.stream().filter(item -> s.equals(item.getValue()))
                                        .collect(Collectors.toList());
                                if (list.size() > 0) {
                                    JmDictModel dictModel = list.get(0);
                                    value = value + dictModel.getText() + ",";
                                }
                            }
                        }
                    }
                    // The trailing comma is removed, giving "A,C"; if nothing matched, the raw
                    // request value is stored instead.
                    if (oConvertUtils.isNotEmpty(value)) {
                        json.put(keyField, value.substring(0, value.lastIndexOf(",")));
                    } else {
                        json.put(keyField, valueJson);
                    }
                }
            }
        }
    }

    /**
     * 填写副报表参数
     * @param db
     * @param subReportValues
     * @param paramJson
     */
    public void fillSubReportParams(JmReportDb db, Map<String, Object> subReportValues, JSONObject paramJson) {
        String id = db.getJimuReportId();
        String dbCode = db.getDbCode();
        // Reads all links of the report on every call; only links of type "4" that have a
        // subReport array are used.
        List<JimuReportLink> jimuReportLinks = jimuReportLinkDao.getLinkDataByReportId(db.getJimuReportId());
        if (null != jimuReportLinks && jimuReportLinks.size() > 0) {
            for (JimuReportLink link : jimuReportLinks) {
                Object parameter = link.getParameter();
                if (null != parameter) {
                    // 副报表关联
                    if ("4".equals(link.getLinkType())) {
                        JSONObject subJson = JSONObject.parseObject(parameter.toString());
                        if (null != subJson && subJson.containsKey("subReport")) {
                            JSONArray subReport = subJson.getJSONArray("subReport");
                            //子报表code
                            String subCode = subJson.getString("sub");
                            //主报表code
                            String mainCode = subJson.getString("main");
                            //判断当前dbCode是否为子报表数据集
                            if (dbCode.equals(subCode)) {
                                for (int i = 0; i < subReport.size(); i++) {
                                    JSONObject o = subReport.getJSONObject(i);
                                    // 把主表的数据作为子表的参数
                                    if (o.containsKey("subParam")) {
                                        String subParam = o.getString("subParam");
                                        String mainField = o.getString("mainField");
                                        //获取主表的数据
                                        Map<String, Object> mapValue = (Map<String, Object>) subReportValues
                                                .get(mainCode + "_" + mainField);
                                        // If the main data set returned no rows, nothing was
                                        // stored, and the sub parameter keeps whatever value the
                                        // request or defaults gave it.
                                        if (oConvertUtils.isNotEmpty(mapValue)) {
                                            Object value = mapValue.get(mainField);
                                            paramJson.put(subParam, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * 主表关联数据集放在第一位
     * @param dbs
     * @return
     */
    private List<JmReportDb> sortDbsByMainLink(List<JmReportDb> dbs) {
        List<JmReportDb> dbMains = new ArrayList<>();
        List<JmReportDb> dbSimpls = new ArrayList<>();
        // Links are looked up by the first data set's report id; all data sets passed in come from
        // one report's selectList.
        if (dbs.size() > 0) {
            JmReportDb db = dbs.get(0);
            List<JimuReportLink> jimuReportLinks = jimuReportLinkDao.getLinkDataByReportId(db.getJimuReportId());
            if (null == jimuReportLinks || jimuReportLinks.size() == 0) {
                return dbs;
            }
            for (JmReportDb reportDb : dbs) {
                boolean flag = false;
                // A data set counts as main if any link of type "4" names its code as "main".
                for (JimuReportLink link : jimuReportLinks) {
                    Object parameter = link.getParameter();
                    if (null != parameter) {
                        if ("4".equals(link.getLinkType())) {
                            JSONObject rpSubReport = JSONObject.parseObject(parameter.toString());
                            if (rpSubReport.getString("main").equals(reportDb.getDbCode())) {
                                flag = true;
                            }
                        }
                    }
                }
                if (flag == true) {
                    dbMains.add(reportDb);
                } else {
                    dbSimpls.add(reportDb);
                }
            }
            // Main data sets come first in their original relative order, followed by the rest in
            // their original order; without links, or with no main among the data sets, the input
            // list is returned as is.
            if (null != dbMains && dbMains.size() > 0) {
                for (JmReportDb jmReportDb : dbSimpls) {
                    dbMains.add(jmReportDb);
                }
                return dbMains;
            }
        }
        return dbs;
    }

    /**
     * 暂存主表数据集的第一行数据，供副报表取参
     * @param db
     * @param subReportValues
     * @param list
     */
    private void putSubReportValues(JmReportDb db, Map<String, Object> subReportValues, List<Map<String, Object>> list) {
        String dbCode = db.getDbCode();
        String jimuReportId = db.getJimuReportId();
        // Called after each data set is processed; only a data set named as "main" in a link of
        // type "4" stores anything.
        List<JimuReportLink> jimuReportLinks = jimuReportLinkDao.getLinkDataByReportId(jimuReportId);
        for (JimuReportLink link : jimuReportLinks) {
            Object parameter = link.getParameter();
            if (null != parameter) {
                // main 存放主数据集code，sub 存放子数据集code
                if ("4".equals(link.getLinkType())) {
                    JSONObject rpSubReport = JSONObject.parseObject(parameter.toString());
                    if (null != rpSubReport) {
                        if (rpSubReport.containsKey("subReport")) {
                            //SQL所在的dbCode数据集是主表数据集
                            if (rpSubReport.getString("main").equals(dbCode)) {
                                //主表关联字段可能有多个，分别放在结果集中
                                JSONArray subReportArr = rpSubReport.getJSONArray("subReport");
                                for (int i = 0; i < subReportArr.size(); i++) {
                                    JSONObject o = subReportArr.getJSONObject(i);
                                    if (o.containsKey("mainField")) {
                                        String mainField = o.getString("mainField");
                                        if (oConvertUtils.isNotEmpty(list)) {
                                            //主表，从查询结果集中取一行数据就可以
                                            Map<String, Object> mapValue = list.get(0);
                                            subReportValues.put(dbCode + "_" + mainField, mapValue);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 从数据集配置的JSON数据中筛选数据
     *
     * @param j
     * @param printAll
     * @return
     */
    public ReportDbInfo getDataFromJsonData(JmReportDb j, JSONObject paramJson, String printAll, String dbCode) {
        String isPage = j.getIsPage();
        // 替换params里面的dbCode
        Iterator iterator = paramJson.keySet().iterator();
        JSONObject data = new JSONObject();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            String value = paramJson.getString(key);
            String paramKey = key;
            // 替换dbCode
            if (key.contains(dbCode)) {
                paramKey = key.replace(dbCode + "__", "");
            }
            data.put(paramKey, value);
        }
        // 查询所有字段
        List<JmReportDbField> fieldList = dbFieldDao.listByDbId(j.getId());
        // Only fields whose search flag equals JmConst.DB_SEARCH_1 take part in filtering, keyed
        // by field name.
        Map<String, JmReportDbField> searchList = new HashMap<>();
        if (fieldList != null && fieldList.size() > 0) {
            for (JmReportDbField field : fieldList) {
                Integer searchFlag = field.getSearchFlag();
                if (JmConst.DB_SEARCH_1 == searchFlag) {
                    searchList.put(field.getFieldName(), field);
                }
            }
        }
        ReportDbInfo dbInfo = new ReportDbInfo(j.getIsPage(), j.getIsList(), j.getDbType());
        // 筛选出的数据
        Object jsonData = JSONObject.parseObject(j.getJsonData()).get("data");
        Map<String, Object> dataMap = filterRecords(jsonData, data, searchList);
        List<Map<String, Object>> list = (List<Map<String, Object>>) dataMap.get("pageList");
        dbInfo.setList(list);
        return dbInfo;
    }

    /**
     * Keeps the records accepted by matchesSearch in their original order and returns them under
     * "pageList"; the input must be a list of maps.
     */
    public static Map<String, Object> filterRecords(Object jsonData, JSONObject params, Map<String, JmReportDbField> searchList) {
        Map<String, Object> resultMap = new HashMap<>();
        List<Map<String,Object>> records = (List<Map<String,Object>>) jsonData;
        List<Map<String,Object>> recordsTemp = new ArrayList<>();
        for (Map<String,Object> record : records) {
            boolean flag = true;
            if (matchesSearch(params, searchList, record)) {
                recordsTemp.add(record);
            }
        }
        resultMap.put("pageList", recordsTemp);
        return resultMap;
    }

    /**
     * A record passes unless one of its columns fails a configured filter. Columns with no
     * matching parameter, no search field or a null value are skipped, so an empty parameter set
     * keeps every record.
     */
    public static boolean matchesSearch(JSONObject params, Map<String, JmReportDbField> searchList, Map<String, Object> record) {
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            Object value = entry.getValue();
            String key = entry.getKey();
            // 判断key的内容是否存在于params中如果存在且值不为空值,则与数据进行比较不忽略
            Object obj = params.get(key);
            // 判断是否跟参数中有一样字段
            if ((null != obj && params.containsKey(key)) || params.containsKey(key + "_begin")) {
                JmReportDbField jmReportDbField = searchList.get(key);
                // 取出开始结束的字段对应的params的内容
                Object fdBegin = params.get(key + "_begin");
                Object fdEnd = params.get(key + "_end");
                if ((null != jmReportDbField) && (null != value)) {
                    // 筛选的类型
                    Integer searchMode = jmReportDbField.getSearchMode();
                    // 控件类型
                    String widgetType = jmReportDbField.getWidgetType();
                    // 判断是否是字典
                    String dictCode = jmReportDbField.getDictCode();
                    String fdValue = String.valueOf(value);
                    String fdObj = String.valueOf(obj);
                    // For dictionary fields, search modes 1, 2 and 3 all compare the record value
                    // and the parameter as strings and require them to be equal.
                    if (oConvertUtils.isNotEmpty(dictCode)) {
                        //如果是字段的查询类型是字典下拉,或字典多选
                        if (1 == searchMode || 2 == searchMode || 3 == searchMode) {
                            if (!fdValue.equals(fdObj)) {
                                return false;
                            }
                        }
                    } else {
                        //如果是等于,启用等于
                        if (1 == searchMode || 3 == searchMode) {
                            if (!fdValue.equals(fdObj)) {
                                return false;
                            }
                        }
                        //如果是范围
                        if (2 == searchMode) {
                            // Mode 2 is a range with inclusive bounds taken from the _begin and
                            // _end parameters.
                            String fdBegins = String.valueOf(fdBegin);
                            String fdEnds = String.valueOf(fdEnd);
                            //如果数值不是数字(number)类型
                            if (!"number".equals(widgetType)) {
                                if (fdBegins.compareTo(fdValue) > 0 || fdValue.compareTo(fdEnds) > 0) {
                                    return false;
                                }
                            } else {
                                Double numberObj = Double.valueOf(fdValue);
                                Double numberBegin = Double.valueOf(fdBegins);
                                Double numberEnd = Double.valueOf(fdEnds);
                                if (numberBegin > numberObj || numberObj > numberEnd) {
                                    return false;
                                }
                            }

                        }
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        return true;
    }

    /**
     * 从excel文件加载json
     *
     * @param file
     * @return
     * @throws IOException
     */
    @Override
    public Map importExcel(MultipartFile file) throws IOException {
        // Only the first sheet is read; WorkbookFactory accepts both .xls and .xlsx input, and the
        // format determines whether the HSSF or XSSF style converter is used below.
        Workbook workbook = WorkbookFactory.create(file.getInputStream());
        Sheet sheet = workbook.getSheetAt(0);
        // The result has four keys: "styles" is a list indexed by each cell's "style" number,
        // "rows" maps a row index to {cells, height}, "cols" maps a column index to {width}, and
        // "merges" lists merged ranges in A1 notation.
        Map excelJson = new IdentityHashMap();
        List<Object> styles = new ArrayList<>();
        Map objRow = new IdentityHashMap();
        ArrayList mergesCol = new ArrayList<>();
        List<String> arrMerge = new ArrayList<String>();
        Map objSheet = new HashMap();
        int indexStyle = 0;
        Iterator<Row> rowIterator = sheet.iterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            int rowIndex = row.getRowNum();
            Map rowCol = new IdentityHashMap();
            Map objCol = new IdentityHashMap();
            Iterator<Cell> cellIterator = row.iterator();
            while (cellIterator.hasNext()) {
                Cell cell = cellIterator.next();
                String tips = "";
                Map text = new IdentityHashMap();
                Map objR = new IdentityHashMap();
                // 若单元格非空，则进行检查，否则跳过
                if (cell.getCellTypeEnum() != CellType.BLANK) {
                    switch (cell.getCellTypeEnum()) {
                        case STRING:
                            // String cells with empty text still receive a style entry, but no
                            // "text" key.
                            if (oConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())) {
                                text.put("text", cell.getRichStringCellValue().getString());
                            }
                            break;
                        case NUMERIC:
                            //先检查日期
                            String dateFormat = cell.getCellStyle().getDataFormatString();
                            // Numeric cells whose format is "General" and not date-formatted
                            // become plain decimal text (for example, 3.0 gives "3" and 2.5 gives
                            // "2.5"), and their style gets format "number". Every other numeric
                            // cell is formatted as a date by formatExcelDate.
                            if (!DateUtil.isCellDateFormatted(cell) && "General".equals(dateFormat)) {
                                tips = "number";
                                text.put("text", new BigDecimal(cell.getNumericCellValue()).toPlainString());
                            } else {

                                text.put("text", this.formatExcelDate(dateFormat, cell.getDateCellValue(), tips));
                            }
                            break;
                        case BOOLEAN:
                            text.put("text", String.valueOf(cell.getBooleanCellValue()));
                            break;
                        default:
                            break;
                    }
                    int cellIndex = cell.getColumnIndex();
                    // A merged cell carries "merge" as [extra rows, extra columns]; for example, a
                    // region over rows 2–3 and columns 0–2 gives [1, 2]. arrMerge ensures that
                    // only the first cell visited in each region carries it.
                    MergedResult mergedResult = findMergedRegion(sheet, rowIndex, cellIndex, mergesCol);
                    if (mergedResult.isMerged()) {
                        int[] cellRangeAddressCol = new int[0];
                        cellRangeAddressCol = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
                        String tt = mergedResult.getEndRow() + "," + mergedResult.getStartRow() + "," + mergedResult.getEndCol() + "," + mergedResult.getStartCol();
                        if (!arrMerge.contains(tt)) {
                            text.put("merge", cellRangeAddressCol);
                            arrMerge.add(tt);
                        }
                    }
                    CellStyle cellStyle = cell.getCellStyle();
                    Map styleMap = new HashMap<>();
                    if (cellStyle instanceof XSSFCellStyle) {
                        // styleMap stays empty when the style belongs to neither the XSSF nor the
                        // HSSF classes.
                        styleMap = xssfStyleToMap((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
                    }
                    if (cellStyle instanceof HSSFCellStyle) {
                        styleMap = hssfStyleToMap((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) workbook);
                    }
                    if (oConvertUtils.isNotEmpty(tips)) {
                        styleMap.put("format", tips);
                    }
                    styles.add(styleMap);
                    // Column width in pixels is recorded per column index; later cells in the same
                    // column overwrite it with the same width.
                    objR.put("width", (int) sheet.getColumnWidthInPixels(cellIndex));
                    objSheet.put(cellIndex, objR);
                    // The style index equals this cell's position in styles, because both grow
                    // together for each styled cell.
                    text.put("style", indexStyle);
                    rowCol.put(cellIndex, text);
                    indexStyle++;
                } else {
                    //若单元格为空。则判断是否为合并
                    int cellIndex = cell.getColumnIndex();
                    // Blank cells inside a merged region contribute only the merge span and get no
                    // style or row entry; blank cells outside a region keep their style, so
                    // borders and fills survive.
                    MergedResult mergedResult = findMergedRegion(sheet, rowIndex, cellIndex, mergesCol);
                    if (mergedResult.isMerged()) {
                        int[] cellRangeAddressCol = new int[0];
                        cellRangeAddressCol = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
                        if (!arrMerge.contains(cellRangeAddressCol[0] + "," + cellRangeAddressCol[1])) {
                            text.put("merge", cellRangeAddressCol);
                            arrMerge.add(cellRangeAddressCol[0] + "," + cellRangeAddressCol[1]);
                        }
                    }
                    //如果单元格为空且不为合并单元格,在hssf和xssf情况下也需要设置样式等
                    if (!mergedResult.isMerged()) {
                        CellStyle cellStyle = cell.getCellStyle();
                        Map styleMap = new HashMap<>();
                        if (cellStyle instanceof XSSFCellStyle) {
                            styleMap = xssfStyleToMap((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
                        }
                        if (cellStyle instanceof HSSFCellStyle) {
                            styleMap = hssfStyleToMap((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) workbook);
                        }
                        styles.add(styleMap);
                        text.put("style", indexStyle);
                        rowCol.put(cellIndex, text);
                        indexStyle++;
                    }
                }
                excelJson.put("styles", styles);
                objCol.put("cells", rowCol);
                // Row height is the height in points plus 9.5; for example, a 15-point row becomes
                // 24.5.
                objCol.put("height", row.getHeightInPoints() + 9.5);
            }
            // Rows with no cells at all produce no entry in "rows".
            if (oConvertUtils.isNotEmpty(objCol)) {
                objRow.put(rowIndex, objCol);
            }
            excelJson.put("rows", objRow);//行
            excelJson.put("merges", mergesCol);//合并单元格
            excelJson.put("cols", objSheet);//列
        }
        return excelJson;
    }


    /**
     * hssf：2003版本
     *
     * @param hssfStyle
     * @param cell
     * @param isMerged
     * @param workbook
     * @return
     */
    private Map<String, Object> hssfStyleToMap(HSSFCellStyle hssfStyle, Cell cell, boolean isMerged, HSSFWorkbook workbook) {
        // Converts an .xls cell style into the designer's style map: font name, bold, italic and
        // size go under "font", alongside strike and underline flags, thin borders as ["thin",
        // "#RRGGBB"] per side, center alignment, and font and background colors.
        Map<String, Object> cellStyleMap = new HashMap<>();
        Map<String, Object> borderMap = new HashMap<>();
        Map<String, Object> fontMap = new HashMap<>();
        String name = ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontName();
        if (oConvertUtils.isNotEmpty(name)) {
            fontMap.put("name", name);
        }
        if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
            fontMap.put("bold", true);
        }
        if (((HSSFCell) cell).getCellStyle().getFont(workbook).getItalic()) {
            fontMap.put("italic", true);
        }
        if (((HSSFCell) cell).getCellStyle().getFont(workbook).getStrikeout()) {
            cellStyleMap.put("strike", true);
        }
        if (((HSSFCell) cell).getCellStyle().getFont(workbook).getUnderline() > 0) {
            cellStyleMap.put("underline", true);
        }
        if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
            fontMap.put("bold", true);
        }
        fontMap.put("size", ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontHeightInPoints());
        // Only thin borders are copied with their colors; other border styles still make the
        // "border" key appear, but with no entry for that side.
        if (hssfStyle.getBorderBottomEnum() == BorderStyle.THIN) {
            String borderColor = hssfColorToHex(hssfStyle.getBottomBorderColor(), workbook);
            borderMap.put("bottom", new String[]{"thin", borderColor});
        }
        if (hssfStyle.getBorderLeftEnum() == BorderStyle.THIN) {
            String borderColor = hssfColorToHex(hssfStyle.getLeftBorderColor(), workbook);
            borderMap.put("left", new String[]{"thin", borderColor});
        }
        if (hssfStyle.getBorderRightEnum() == BorderStyle.THIN) {
            String borderColor = hssfColorToHex(hssfStyle.getRightBorderColor(), workbook);
            borderMap.put("right", new String[]{"thin", borderColor});
        }
        if (hssfStyle.getBorderTopEnum() == BorderStyle.THIN) {
            String borderColor = hssfColorToHex(hssfStyle.getTopBorderColor(), workbook);
            borderMap.put("top", new String[]{"thin", borderColor});
        }
        if (hssfStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            cellStyleMap.put("align", "center");
        }
        // A merged cell with thin bottom, left and top borders also gets a right border in its
        // left border's color.
        if (hssfStyle.getBorderBottomEnum() == BorderStyle.THIN && hssfStyle.getBorderLeftEnum() == BorderStyle.THIN
                && hssfStyle.getBorderTopEnum() == BorderStyle.THIN && isMerged) {
            String borderColor = hssfColorToHex(hssfStyle.getLeftBorderColor(), workbook);
            borderMap.put("right", new String[]{"thin", borderColor});
        }
        if (hssfStyle.getBorderRightEnum() != BorderStyle.NONE || hssfStyle.getBorderBottomEnum() != BorderStyle.NONE
                || hssfStyle.getBorderLeftEnum() != BorderStyle.NONE || hssfStyle.getBorderTopEnum() != BorderStyle.NONE) {
            cellStyleMap.put("border", borderMap);
        }
        // The font color is resolved through the workbook palette, the same way as border colors.
        cellStyleMap.put("color", hssfColorToHex(((HSSFCell) cell).getCellStyle().getFont(workbook).getColor(), workbook));

        String bgcolor = "";
        // 64 为默认（自动）填充色，按白色处理
        short indexHex = hssfStyle.getFillForegroundColor();
        if (indexHex == 64) {
            bgcolor = "#ffffff";
        } else {
            bgcolor = hssfColorToHex(indexHex, workbook);
        }
        cellStyleMap.put("bgcolor", bgcolor);
        cellStyleMap.put("font", fontMap);
        return cellStyleMap;
    }

    /**
     * Looks up the index in the workbook palette and formats its RGB triplet as "#RRGGBB"; for
     * example, {255, 0, 0} gives "#FF0000". An unknown index, or a triplet whose length is not 3,
     * gives "#000000".
     */
    public String hssfColorToHex(short colorIndex, HSSFWorkbook workbook) {
        HSSFColor color = workbook.getCustomPalette().getColor(colorIndex);
        if (color != null) {
            short[] rgb = color.getTriplet();
            return (rgb.length == 3) ? "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]) : "#000000";
        } else {
            return "#000000";
        }
    }


    /**
     * 格式化日期
     *
     * @param format
     * @param date
     * @param tips
     * @return
     */
    private String formatExcelDate(String format, Date date, String tips) {
        // Four exact format strings map to fixed output patterns; any other format gets a pattern
        // assembled from the letters it contains, and the date is formatted with that pattern.
        String dateStr = "";
        if ("yyyy\"年\"m\"月\"d\"日\";@".equals(format)) {
            //中国日期
            dateStr = ExcelUtil.dateformat(date, "yyyy年MM月dd日");
            tips = "date2";
        } else if ("yyyy/m/d;@".equals(format)) {
            dateStr = ExcelUtil.dateformat(date, "yyyy/MM/dd");
            tips = "date";
        } else if ("h:mm:ss;@".equals(format)) {
            dateStr = ExcelUtil.dateformat(date, "HH:mm:ss");
            tips = "time";
        } else if ("yyyy/m/d\\ h:mm:ss".equals(format)) {
            dateStr = ExcelUtil.dateformat(date, "yyyy/MM/dd HH:mm:ss");
            tips = "datetime";
        } else {
            // Assembly starts from the tips passed in and appends yyyy for y, MM (with a leading
            // dash if something came before) when sameNumber reports 1 or 3 occurrences of m, -dd
            // for d, " HH" for h, :mm for "mm" and :ss for s.
            if (format.contains("y")) {
                tips += "yyyy";
            }
            if (format.contains("m")) {
                int cc = ExcelUtil.sameNumber(format, "m");
                if (cc == 1 || cc == 3) {
                    if (oConvertUtils.isNotEmpty(tips)) {
                        tips += "-MM";
                    } else {
                        tips += "MM";
                    }
                }
            }
            if (format.contains("d")) {
                tips += "-dd";
            }
            if (format.contains("h")) {
                tips += " HH";
            }
            if (format.contains("mm")) {
                if (oConvertUtils.isNotEmpty(tips)) {
                    tips += ":mm";
                } else {
                    tips += "mm";
                }
            }
            if (format.contains("s")) {
                tips += ":ss";
            }
            dateStr = ExcelUtil.dateformat(date, tips);
        }
        return dateStr;
    }


    /**
     * xssf：2007版本
     * Map格式的样式内容可以根据需求自定义
     *
     * @param xssfStyle
     * @param cell
     * @param isMerged
     * @return
     */
    private Map<String, Object> xssfStyleToMap(XSSFCellStyle xssfStyle, Cell cell, boolean isMerged) {
        // Same mapping as hssfStyleToMap but for .xlsx styles; colors come directly from the XSSF
        // color objects, and the font color is set only when the font has an explicit color.
        Map<String, Object> cellStyleMap = new HashMap<>();
        Map<String, Object> borderMap = new HashMap<>();
        Map<String, Object> fontMap = new HashMap<>();
        String name = ((XSSFCell) cell).getCellStyle().getFont().getFontName();
        if (oConvertUtils.isNotEmpty(name)) {
            fontMap.put("name", name);
        }
        if (((XSSFCell) cell).getCellStyle().getFont().getBold()) {
            fontMap.put("bold", true);
        }
        if (((XSSFCell) cell).getCellStyle().getFont().getItalic()) {
            fontMap.put("italic", true);
        }
        if (((XSSFCell) cell).getCellStyle().getFont().getStrikeout()) {
            cellStyleMap.put("strike", true);
        }
        if (((XSSFCell) cell).getCellStyle().getFont().getUnderline() > 0) {
            cellStyleMap.put("underline", true);
        }
        fontMap.put("size", ((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
        if (xssfStyle.getBorderBottomEnum() == BorderStyle.THIN) {
            String borderColor = xssfColorToHex(xssfStyle.getBottomBorderXSSFColor());
            borderMap.put("bottom", new String[]{"thin", borderColor});
        }
        if (xssfStyle.getBorderLeftEnum() == BorderStyle.THIN) {
            String borderColor = xssfColorToHex(xssfStyle.getLeftBorderXSSFColor());
            borderMap.put("left", new String[]{"thin", borderColor});
        }
        if (xssfStyle.getBorderRightEnum() == BorderStyle.THIN) {
            String borderColor = xssfColorToHex(xssfStyle.getLeftBorderXSSFColor());
            borderMap.put("right", new String[]{"thin", borderColor});
        }
        if (xssfStyle.getBorderTopEnum() == BorderStyle.THIN) {
            String borderColor = xssfColorToHex(xssfStyle.getLeftBorderXSSFColor());
            borderMap.put("top", new String[]{"thin", borderColor});
        }
        if (xssfStyle.getAlignmentEnum() == HorizontalAlignment.CENTER) {
            cellStyleMap.put("align", "center");
        }
        if (xssfStyle.getBorderBottomEnum() == BorderStyle.THIN && xssfStyle.getBorderLeftEnum() == BorderStyle.THIN
                && xssfStyle.getBorderTopEnum() == BorderStyle.THIN && isMerged) {
            String borderColor = xssfColorToHex(xssfStyle.getLeftBorderXSSFColor());
            borderMap.put("right", new String[]{"thin", borderColor});
        }
        if (xssfStyle.getBorderRightEnum() != BorderStyle.NONE || xssfStyle.getBorderBottomEnum() != BorderStyle.NONE
                || xssfStyle.getBorderLeftEnum() != BorderStyle.NONE || xssfStyle.getBorderTopEnum() != BorderStyle.NONE) {
            cellStyleMap.put("border", borderMap);
        }
        XSSFFont font = ((XSSFCell) cell).getCellStyle().getFont();
        if (font.getXSSFColor() != null) {
            byte[] rgb = font.getXSSFColor().getRGB();
            // %02X formats a negative byte as its unsigned value; for example, bytes {-1, 0, -128}
            // give "#FF0080".
            if (rgb.length > 2) {
                cellStyleMap.put("color", String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]));
            }
        }
        XSSFColor indexHex = xssfStyle.getFillForegroundXSSFColor();
        // The background color is set only when the fill has RGB data; otherwise no bgcolor key is
        // written.
        if (null != indexHex) {
            byte[] byteStyle = indexHex.getRGB();
            if (null != byteStyle) {
                String bgcolor = "#" + String.format("%02X", byteStyle[0]) + String.format("%02X", byteStyle[1]) + String.format("%02X", byteStyle[2]);
                cellStyleMap.put("bgcolor", xssfColorToHex(indexHex));
            }
        }
        cellStyleMap.put("font", fontMap);
        return cellStyleMap;
    }


    /**
     * Returns "#RRGGBB" built from the color's first three RGB bytes, or "#000000" when the color
     * or its RGB data is missing.
     */
    public String xssfColorToHex(XSSFColor color) {
        if (color != null) {
            byte[] rgb = color.getRGB();
            if (null == rgb) {
                return "#000000";
            } else {
                return "#" + String.format("%02X", rgb[0]) + String.format("%02X", rgb[1]) + String.format("%02X", rgb[2]);
            }
        } else {
            return "#000000";
        }
    }

    /**
     * 判断报表名是否可用
     */
    @Override
    public boolean excelQueryName(JimuReport design) {
        // Returns true when the name can be used. An existing report keeping its own name is
        // accepted; otherwise no stored report may already have the name. A non-empty id that
        // matches no report, or matches one without a name, is treated like a new report.
        boolean flag = false;
        Integer cnt = 0;
        if (oConvertUtils.isNotEmpty(design.getId())) {
            //更新
            JimuReport modify = reportDao.get(design.getId());
            if (null != modify && modify.getName() != null) {
                if (!modify.getName().equals(design.getName())) {

                    cnt = reportDao.excelQueryName(design.getName());
                    if (cnt.intValue() == 0) {
                        flag = true;
                    }
                } else {
                    flag = true;
                }
            } else {
                cnt = reportDao.excelQueryName(design.getName());
                if (cnt.intValue() == 0) {
                    flag = true;
                }
            }
        } else {
            //新增
            cnt = reportDao.excelQueryName(design.getName());
            if (cnt.intValue() == 0) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 报表复制，同时复制数据集、字段、参数及副报表关联
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reportCopy(JimuReport report) {
        // Copies the report row, its data sets with their fields and parameters, and its links of
        // type "4", all under new snowflake ids; any exception rolls back every insert.
        JimuReport copyReport = reportDao.get(report.getId());
        if (copyReport != null) {
            copyReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            // The suffix is four digits from 0000 to 9998, produced by nextInt(9999) and padded
            // with zeros.
            String suffix = String.format("%04d", new Random().nextInt(9999));
            String code = "";
            String name = "";
            // 名称已含副本标识时，替换其后的编号
            if (copyReport.getName().indexOf("副本") == -1) {
                code = copyReport.getCode() + suffix;
                name = copyReport.getName() + "副本" + suffix;
            } else {
                code = copyReport.getCode().substring(0, 14)  + suffix;
                name = copyReport.getName().substring(0, copyReport.getName().indexOf("副本"))  + "副本" + suffix;
            }
            copyReport.setName(name);
            copyReport.setCode(code);
            // The copy is not a template, takes its creator and creation time from the argument,
            // and starts with zero views and no update stamp.
            copyReport.setTemplate(0);
            copyReport.setCreateBy(report.getCreateBy());
            copyReport.setCreateTime(report.getCreateTime());
            copyReport.setViewCount(0L);
            copyReport.setUpdateTime(null);
            copyReport.setUpdateBy(null);
            reportDao.insert(copyReport);
        }
        List<JmReportDb> dbs = reportDbDao.selectList(report.getId());
        if (dbs.size() > 0) {
            for (JmReportDb db : dbs) {
                // Fields and parameters are loaded by the old data-set id, so this lookup must
                // happen before db.setId replaces that id.
                List<JmReportDbField> dbFields = dbFieldDao.listByDbId(db.getId());
                List<JmReportDbParam> dbParams = dbParamDao.list(db.getId());
                db.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                db.setJimuReportId(copyReport.getId());
                // The entity loaded from the original is inserted again with only its id and
                // report id changed; the data-set code stays the same, which the copied links rely
                // on.
                reportDbDao.insert(db);
                if (dbFields.size() > 0) {
                    for (JmReportDbField dbField : dbFields) {
                        dbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbField.setJimuReportDbId(db.getId());
                        dbFieldDao.insert(dbField);
                    }
                }
                if (dbParams.size() > 0) {
                    for (JmReportDbParam dbParam : dbParams) {
                        dbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                        dbParam.setJimuReportHeadId(db.getId());
                        dbParamDao.insert(dbParam);
                    }
                }
            }
        }
        // 复制副报表联动关联
        copySubReportLinks(report.getId(), copyReport.getId());
    }

    /**
     * Re-inserts only the original report's links of type "4", pointed at the copy; other link
     * types are not copied. Link parameters name data sets by code, and the copied data sets keep
     * those codes.
     */
    private void copySubReportLinks(String originalReportId, String copiedReportId) {
        List<JimuReportLink> links = jimuReportLinkDao.getLinkDataByReportId(originalReportId);
        if (oConvertUtils.isEmptyIterable(links)) {
            return;
        }
        for (JimuReportLink link : links) {
            if ("4".equals(link.getLinkType())) {
                link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                link.setReportId(copiedReportId);
                jimuReportLinkDao.insert(link);
            }
        }
    }


    /**
     * 判断目标单元格是否是合并单元格
     *
     * @param sheet     Excel 中的sheet
     * @param rowIndex  目标单元格的行下标
     * @param cellIndex 目标单元格的列下标
     * @param mergesCol 已记录的合并区域
     * @return 结果封装对象
     */
    private MergedResult findMergedRegion(Sheet sheet, int rowIndex, int cellIndex, List<String> mergesCol) {
        // Scans every merged region of the sheet for one containing the cell. The first match
        // records its A1 address in mergesCol once and returns its bounds; no match returns a
        // non-merged result with zero bounds.
        int sheetMergeCount = sheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergeCount; i++) {
            CellRangeAddress range = sheet.getMergedRegion(i);
            int firstColumn = range.getFirstColumn();
            int lastColumn = range.getLastColumn();
            int firstRow = range.getFirstRow();
            int lastRow = range.getLastRow();
            if (rowIndex >= firstRow && rowIndex <= lastRow) {
                if (cellIndex >= firstColumn && cellIndex <= lastColumn) {
                    String address = range.formatAsString();
                    if (!mergesCol.contains(address)) {
                        mergesCol.add(address);
                    }
                    return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
                }
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }


    /**
     * 请求API数据源并解析返回结果
     *
     * @param db
     * @param token
     * @param data
     * @return
     */
    private Map requestApiData(JmReportDb db, String token, JSONObject data) {
        // Returns a map with dataList, linkList, total and count; an exception while parsing is
        // printed and leaves the map empty, which callers read as no data.
        String apiUrl = db.getApiUrl();
        // 对apiurl中的${}替换成用户信息(登陆的token userInfo)
        Map<String, Object> userInfo = new HashMap<>();
        if (oConvertUtils.isNotEmpty(token)) {
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        // resolveApiUrl fills user placeholders from the token's user info and applies the
        // configured base path; any ${...} left afterwards is removed, so "/list?dept=${dept}"
        // becomes "/list?dept=".
        apiUrl = ReportDataHelper.resolveApiUrl(apiUrl, userInfo, jmBaseConfig.getApiBasePath());
        log.info("  原始 apiUrl=" + apiUrl);
        // 去掉未替换的${}占位符
        apiUrl = apiUrl.replaceAll("\\$\\{.*?\\}", "");
        log.info("  替换${} apiUrl=" + apiUrl);
        String result = "";
        //请求方式0为get,1为post
        if ("0".equals(db.getApiMethod())) {
            // 拼接参数
            for (String key : data.keySet()) {
                String value = data.getString(key);
                if (apiUrl.indexOf(key + "=") < 0) {// 检查参数是否存在于地址里面,如果存在不需要传参
                    if (apiUrl.indexOf("?") > 0) {
                        apiUrl += "&" + key + "=" + value;
                    } else {
                        apiUrl += "?" + key + "=" + value;
                    }
                }
            }
            result = ReportDataHelper.httpGet(apiUrl, token);
        } else {
            result = ReportDataHelper.httpPost(apiUrl, token, data);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        //解析返回参数
        try {
            JSONObject jsonResult = RegexMatches.toJsonObject(result);
            String dataListString = "";
            String linkListString = "";
            String totalString = "";
            String countString = "";
            // When there is no converter at all, the response's own data, links, total and count
            // keys are used; a total or count that is present but null becomes "0".
            if (oConvertUtils.isEmpty(apiDataConverAdapter) && oConvertUtils.isEmpty(db.getApiConvert())) {
                if (jsonResult.containsKey("data")) {
                    Object dataList = jsonResult.get("data");
                    dataListString = dataList.toString();
                }
                if (jsonResult.containsKey("links")) {
                    Object linkList = jsonResult.get("links");
                    linkListString = linkList.toString();
                }
                if (jsonResult.containsKey("total")) {
                    if (jsonResult.get("total") != null) {
                        Object total = jsonResult.get("total");
                        totalString = total.toString();
                    } else {
                        totalString = "0";
                    }
                }
                if (jsonResult.containsKey("count")) {
                    if (jsonResult.get("count") != null) {
                        Object count = jsonResult.get("count");
                        countString = count.toString();
                    } else {
                        countString = "0";
                    }
                }
            } else {
                // 优先使用数据集配置的转换器，否则使用注入的转换器
                if (oConvertUtils.isNotEmpty(db.getApiConvert())) {
                    Object obj = JimuSpringContextUtils.getBean(db.getApiConvert());
                    if (obj != null&&(obj instanceof ApiDataConvertAdapter)) {
                        ApiDataConvertAdapter apiDataConvertAdapter =(ApiDataConvertAdapter)obj;
                        dataListString = apiDataConvertAdapter.getData(jsonResult);
                        linkListString = apiDataConvertAdapter.getLinks(jsonResult);
                        totalString = apiDataConvertAdapter.getTotal(jsonResult);
                        countString = apiDataConvertAdapter.getCount(jsonResult);
                    }
                }
                else {
                    dataListString = apiDataConverAdapter.getData(jsonResult);
                    linkListString = apiDataConverAdapter.getLinks(jsonResult);
                    totalString = apiDataConverAdapter.getTotal(jsonResult);
                    countString = apiDataConverAdapter.getCount(jsonResult);
                }
            }
            // Both texts are parsed as JSON lists of maps; all four entries are put only after
            // both parses succeed.
            List<Map<String, Object>> dataList = JSONArray.parseObject(dataListString, List.class);
            List<Map<String, String>> linkList = JSONArray.parseObject(linkListString, List.class);
            map.put("dataList", dataList);
            map.put("linkList", linkList);
            map.put("total", totalString);
            map.put("count", countString);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return map;
    }


    /**
     * Replaces ${key} placeholders in the data set's SQL after turning newlines into spaces. When
     * request values are given, multi-value arrays are joined and substituted; otherwise each
     * stored parameter's default is used. SQL without "$" is returned unchanged.
     */
    private String buildSqlWithParams(JmReportDb reportDb, Map<String, String[]> paramMap) {
        String sql = reportDb.getDbDynSql();
        sql = sql.replace("\n", " ");
        if (sql.contains("$")) {
            List<JmReportDbParam> dbParams = dbParamDao.list(reportDb.getId());
            if (paramMap.size() > 0 && !paramMap.isEmpty()) {
                for (String key : paramMap.keySet()) {
                    String[] values = paramMap.get(key);
                    // 多选值拼接替换
                    String valueStr = oConvertUtils.join(values, null, 0, values.length);
                    sql = sql.replace("${" + key + "}", valueStr);
                }
            } else {
                for (JmReportDbParam param : dbParams) {
                    sql = sql.replace("${" + param.getParamName() + "}", param.getParamValue());
                }
            }
        }
        return sql;
    }


    /**
     * Moves each value from its old key to its new key and returns the same json instance; for
     * example, {a:1, b:2} with a→x ends as {b:2, x:1}. A missing old key puts null under the new
     * key.
     */
    private JSONObject renameKeys(JSONObject json, Map<String, String> keyMap) {
        JSONObject resObj = new JSONObject(true);
        keyMap.forEach((oldKey, newKey) -> {
            resObj.put(newKey, json.get(oldKey));
        });
        keyMap.forEach((oldKey, newKey) -> {
            json.remove(oldKey);
        });
        for (String key : resObj.keySet()) {
            json.put(key, resObj.get(key));
        }
        return json;
    }


    /**
     * Returns the row entries reordered by numeric key; for example, keys "10" and "2" come out as
     * "2" then "10", unlike string order. Empty and "NaN" keys are dropped, and any other
     * non-numeric key throws NumberFormatException.
     */
    private JSONObject sortRowsByIndex(Object objData) {
        JSONObject jSONObject = (JSONObject) objData;
        List<Integer> keys = new ArrayList<>();
        for (String key : jSONObject.keySet()) {
            if (oConvertUtils.isNotEmpty(key) && !"NaN".equals(key)) {
                keys.add(Integer.parseInt(key));
            }
        }
        Collections.sort(keys);
        JSONArray sortedJson = new JSONArray();
        JSONObject returnObject = new JSONObject(true);
        for (Integer key : keys) {
            JSONObject jSONObject2 = jSONObject.getJSONObject(String.valueOf(key));
            sortedJson.add(jSONObject2);
            returnObject.put(String.valueOf(key), jSONObject2);
        }
        return returnObject;
    }

    /**
     * Keys that differ only by case collapse into one entry, with the last one iterated winning;
     * for example, {"Name":1} becomes {"name":1}. Null or empty input gives an empty map.
     */
    public static Map<String, Object> toLowerCaseKeys(Map<String, Object> originalMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (originalMap == null || originalMap.isEmpty()) {
            return resultMap;
        }
        for (String key : originalMap.keySet()) {
            resultMap.put(key.toLowerCase(), originalMap.get(key));
        }
        return resultMap;
    }


    /**
     * POI reports first and last cell numbers of -1 for a row with no cells, so the loop does not
     * run and the row counts as empty; otherwise any non-blank cell makes the row non-empty.
     */
    public static boolean isEmptyRow(Row row) {
        if (row == null) {
            return true;
        }
        for (int cellNum = row.getFirstCellNum(); cellNum < row.getLastCellNum(); cellNum++) {
            Cell cell = row.getCell(cellNum);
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
     * 获取报表的查询条件
     *
     * @param reportId
     * @param params
     * @return
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
        // Returns null when the report has no data sets; otherwise it returns one QueryVO per
        // searchable field and per searchable parameter, in data-set order.
        List<QueryVO> vos = null;
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        if (dbList != null && dbList.size() > 0) {
            vos = new ArrayList<QueryVO>();
            Set<String> dupliSet = new HashSet<>();
            List<String> vals = new ArrayList<>();
            for (JmReportDb temp : dbList) {
                List<JmReportDbField> fields = null;
                String dbCode = temp.getDbCode();
                String dbChName = temp.getDbChName();
                fields = dbFieldDao.listByDbId(temp.getId());
                if (fields != null && fields.size() > 0) {
                    for (JmReportDbField field : fields) {
                        // 1-查询标记
                        if (JmConst.FIELD_IS_QUERY.equals(field.getSearchFlag())) {
                            String fname = field.getFieldName();
                            // A field name seen in more than one data set goes into dupliSet, and
                            // at the end every QueryVO with that name is flagged as a duplicate;
                            // for example, "status" in two data sets flags both entries.
                            if (vals.contains(fname)) {
                                dupliSet.add(fname);
                            }
                            vals.add(fname);

                            String text = field.getFieldText();
                            Integer searchMode = field.getSearchMode();
                            String widgetType = field.getWidgetType();
                            QueryVO vo = new QueryVO(fname, text, widgetType, searchMode, dbCode, dbChName);
                            // 添加默认值
                            vo.setDefaultValue(field.getSearchValue());
                            vo.setDictList(queryQueryDictList(temp, field, null, params));
                            vos.add(vo);
                        }
                    }
                }
                // 参数查询条件
                List<JmReportDbParam> paramSearchs = dbParamDao.querySearchParam(temp.getId());
                if (paramSearchs != null && paramSearchs.size() > 0) {
                    for (JmReportDbParam item : paramSearchs) {
                        if (item.getSearchFlag() == JmConst.FIELD_IS_QUERY) {
                            String paramName = item.getParamName();
                            String paramTxt = item.getParamTxt();
                            String dictCode = item.getDictCode();
                            Integer searchMode = item.getSearchMode();
                            // Parameters with no search mode default to 1, and those with no
                            // widget type default to "String".
                            searchMode = (searchMode == null) ? 1 : searchMode;
                            String widgetType = item.getWidgetType();
                            widgetType = (widgetType == null || "".equals(widgetType)) ? "String" : widgetType;
                            QueryVO vo = new QueryVO(paramName, paramTxt, widgetType, searchMode, dbCode, dbChName);
                            vo.setDefaultValue(item.getParamValue());//设置默认值
                            vo.setParamSearch(true);
                            vo.setDictList(this.resolveDictList(dictCode, paramName, null));
                            vos.add(vo);
                        }
                    }
                }
            }

            if (vos.size() > 0) {
                for (QueryVO vo : vos) {
                    if (dupliSet.contains(vo.getName())) {
                        vo.setDuplicate(true);
                    }
                }
            }
        }
        return vos;
    }

    /**
     * 返回字典集合
     *
     * @param dictCode
     * @param fiedlName
     * @param searchText
     * @return
     */
    private List<JmDictModel> resolveDictList(String dictCode, String fiedlName, String searchText) {
        // Chooses the source from the code's text: "http" means a remote dictionary fetched with
        // the field name, a code containing both select and from (in any case) is run as SQL, and
        // any other code goes to the dictionary service. A null or empty code returns null.
        List<JmDictModel> res = null;
        if (dictCode != null && !"".equals(dictCode)) {
            if (dictCode.contains("http")) {
                res = fetchRemoteDict(dictCode, fiedlName);
            } else {
                if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
                    String dictCodeNew = dictCode;
                    // The SQL must return text and value columns. It is wrapped to get distinct
                    // pairs, optionally filtered on value with single quotes doubled (for example,
                    // it's becomes it''s), and only the first page of 10 is returned.
                    String querySql = "SELECT distinct dict.text,dict.value FROM (" + dictCodeNew + ") dict";
                    if (oConvertUtils.isNotEmpty(searchText)) {
                        querySql += " WHERE dict.value like '%" + searchText.replace("'", "''") + "%'";
                    }
                    int pageNo = 1;
                    int pageSize = 10;
                    res = reportDao.queryDictBySqlPage(querySql, pageNo, pageSize).getResults();
                } else {
                    res = dictService.queryDictItemsByCode(dictCode);
                }
            }
        }
        return res;
    }

    /**
     * 获取查询条件的数据字典集合
     *
     * @param db
     * @param temp
     * @param text
     * @param params
     * @return
     */
    @Override
    public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField temp, String text, String params) {
        //查询表单获取数据字典
        String dictCode = temp.getDictCode();
        String widgetType = temp.getWidgetType();
        // Without a dictionary code, the options are the distinct values of the field, obtained by
        // running the data set's own SQL and limited to 10.
        List<JmDictModel> dictList = null;
        // 如果dictCode为空，sql中的数据就是键值对
        if (dictCode != null && !"".equals(dictCode)) {
            dictList = this.resolveDictList(dictCode,temp.getFieldName(),text);
        } else {
            List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

            String dbDynSql = db.getDbDynSql();
            if (oConvertUtils.isNotEmpty(dbDynSql)) {
                // 前台传递过来的查询参数
                JSONObject paramObj = new JSONObject();
                if (oConvertUtils.isNotEmpty(params)) {
                    paramObj = JSONObject.parseObject(params);
                }
                // Request parameters parsed from the JSON text fill ${name} placeholders, quoted
                // or unquoted, with single quotes doubled.
                for (String param : paramObj.keySet()) {
                    String key = "${" + param + "}";
                    String apiUrl = dbDynSql;
                    if (apiUrl.contains(param)) {
                        Object value = paramObj.get(param);
                        apiUrl = apiUrl.replace(key, value.toString().replace("'", "''")).replace("'${" + param + "}'", value.toString().replace("'", "''"));
                    }
                    dbDynSql = apiUrl;
                }

                // 动态参数
                Map<String, String[]> para = null;
                String sql = ReportDataHelper.resolveDynamicSql(dbDynSql, para);

                // Wraps the SQL to select distinct values of the field, adding a like filter with
                // doubled quotes when search text is given.
                String querySql = "SELECT distinct dict." + temp.getFieldName() + " FROM (" + sql + ") dict ";
                if (oConvertUtils.isNotEmpty(text)) {
                    querySql += " WHERE dict." + temp.getFieldName() + " like '%" + text.replace("'", "''") + "%'";
                }
                // With a named data source, the first 10 rows are fetched using that database's
                // paging syntax, and an error leaves the list empty; otherwise the default DAO
                // pages the query.
                if(oConvertUtils.isNotEmpty(db.getDbSource())){
                    try {
                        String dbType = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(db.getDbSource()).getDbUrl();
                        String newSql = MiniDaoUtil.createPageSql(dbType, querySql, 1, 10);
                        results = jmreportDynamicDbUtil.findList(db.getDbSource(), newSql);
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                }else{
                    MiniDaoPage<Map<String, Object>> list = reportDbDao.selectPageBySql(querySql, 1, 10);
                    results = list.getResults();
                }
                dictList = this.buildDictFromData(temp, results);
                // 日期数据截取到秒
                if (null != dictList && ("date".equals(widgetType) || "datetime".equals(widgetType))) {
                    truncateDateValues(dictList);
                }
            }
        }
        return dictList;
    }

	/**
	 * Values longer than 19 characters (the length of yyyy-MM-dd HH:mm:ss) are cut to their first
	 * 19 characters for both value and text, dropping fractional seconds and anything after them.
	 */
	private void truncateDateValues(List<JmDictModel> dictList) {
		for (JmDictModel jmDictModel : dictList) {
            if (jmDictModel.getValue().length() > 19) {
                String dateStr = jmDictModel.getValue();
                jmDictModel.setValue(dateStr.substring(0, 19));
                jmDictModel.setText(dateStr.substring(0, 19));
            }
        }
	}


    @Override
    public List<JmDictModel> getDictListByCode(String dictCode) {
        // Unlike resolveDictList, an SQL-like code is run exactly as written, with no wrapping,
        // paging or search filter, and "http" codes get no special handling here.
        List<JmDictModel> dictList = null;
        if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
            dictList = reportDao.queryDictBySql(dictCode);
        } else {
            // 从数据库字典 获取
            dictList = dictService.queryDictItemsByCode(dictCode);
        }
        return dictList;
    }

    @Override
    public JSONObject addChart(String chartType) {
        // Loads a chart template JSON from the classpath by chart type; a missing file or read
        // error is printed and null is returned. The bytes are decoded with the platform's default
        // charset.
        JSONObject object = null;
        try {
            String path = "static/jmreport/desreport_/chartjson/" + chartType + ".json";
            ClassPathResource classPathResource = new ClassPathResource(path);
            byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
            String json = new String(bytes);
            object = JSON.parseObject(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return object;
    }

    @Override
    public JimuReport excelCreate(JimuReport design) {
        // Updates the report when an id is set, recording the creator as updater; otherwise it
        // inserts a new report with a creation time. Both paths mark the report as not deleted and
        // stamp it with the current time.
        Date now = new Date();
        design.setDelFlag(CommonConstant.DEL_FLAG_0);
        design.setUpdateTime(now);
        if (oConvertUtils.isNotEmpty(design.getId())) {
            design.setUpdateBy(design.getCreateBy());
            reportDao.update(design);
        } else {
            design.setCreateTime(now);
            reportDao.insert(design);
        }
        return design;
    }

    @Override
    public Result<JimuReport> show(String id, String params) {
        // With no params the request stays empty and onlyPageData stays false.
        JSONObject paramJson = new JSONObject();
        //分页参数
        boolean onlyPageData = false;
        if (oConvertUtils.isNotEmpty(params)) {
            paramJson = JSON.parseObject(params);
            onlyPageData = "1".equals(paramJson.getString("onlyPageData"));
        }
        log.debug("============EXCEL JSON数据查询==========");
        JimuReport jimuReport = reportDao.get(id);
        String jsonStr = jimuReport.getJsonStr();
        // 首次加载配置pageSize
        applyPageSize(paramJson, jsonStr);
        Map<String, Object> dbData = this.getDataById(jimuReport, paramJson, onlyPageData);
        //补充空行数据,自动填空行
        fillBlankRows(jsonStr, dbData);
        jimuReport.setDataList(dbData);
        // 因每个数据集返回的数据不同，需要将data数据转换为cptJson
        log.debug("====配置的json字符串===" + jimuReport.getJsonStr());
        String cptJson = ReportUtil.applyDataToTemplate(dbData, jsonStr);
        // replaceParams from getDataById carries dictionary texts for the query parameters, which
        // are substituted into the merged template.
        cptJson = ReportUtil.applyReplaceParams(cptJson, (JSONObject) dbData.get("replaceParams"));
        jimuReport.setJsonStr(cptJson);
        RenderInfo context = new RenderInfo(jimuReport);
        context.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        Result<JimuReport> result = this.renderWithHandlers(context);
        ExpressUtils.evaluate(result);
        return result;
    }

    /**
     * 首次加载配置pageSize
     *
     * @param paramJson
     * @param jsonStr
     */
    private void applyPageSize(JSONObject paramJson, String jsonStr) {
        // Only on the first view load (jmViewFirstLoad equal to "1") does a pageSize configured in
        // the template's rpbar replace the request's pageSize.
        if (paramJson.containsKey("jmViewFirstLoad")) {
            String jmViewFirstLoad = paramJson.getString("jmViewFirstLoad");
            if ("1".equals(jmViewFirstLoad)) {
                JSONObject jsonObject = JSONObject.parseObject(jsonStr);
                if (jsonObject.containsKey("rpbar")) {
                    JSONObject rpbar = jsonObject.getJSONObject("rpbar");
                    if (rpbar.containsKey("pageSize")) {
                        Integer pageSize = rpbar.getInteger("pageSize");
                        if (pageSize != null && !"".equals(pageSize)) {
                            paramJson.put("pageSize", pageSize);
                        }
                    }
                }
            }
        }
    }

    /**
     * 填充空白行数据
     *
     * @param jsonStr
     * @param dbData
     */
    private void fillBlankRows(String jsonStr, Map<String, Object> dbData) {
        // Pads data sets listed in completeBlankRowList with blank rows until the row count is a
        // multiple of the configured rows. For example, 7 rows with rows 5 gets 3 blanks to reach
        // 10, while 10 rows or 0 rows get none.
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        String config = "completeBlankRowList";
        if (jsonObject.containsKey(config)) {
            //数组
            JSONArray array = jsonObject.getJSONArray(config);
            if (array.size() > 0) {
                Set<String> dbCodeSet = dbData.keySet();
                for (String dbCode : dbCodeSet) {
                    //遍历table数据
                    JSONObject dbConfig = null;
                    for (int i = 0; i < array.size(); i++) {
                        // The first config entry whose db equals the data-set code applies;
                        // entries without a positive rows value are skipped.
                        if (array.getJSONObject(i).getString("db").equals(dbCode)) {
                            dbConfig = array.getJSONObject(i);
                            break;
                        }
                    }
                    if (dbConfig != null) {
                        Integer rows = dbConfig.getInteger("rows");
                        if (rows == null || rows <= 0) {
                            continue;
                        }
                        // 填充空数据
                        Object obj = dbData.get(dbCode);
                        if (obj instanceof ReportDbInfo) {
                            ReportDbInfo dbInfo = ((ReportDbInfo) obj);
                            List<Map<String, Object>> tmp = dbInfo.getList();
                            // The blank row has the first row's keys with "" values, and the same
                            // map instance is added for every blank row; an empty list gets no
                            // padding.
                            Map<String, Object> emptyObject = new HashMap<>();
                            if (tmp == null) {
                                tmp = new ArrayList<>();
                            } else if (!tmp.isEmpty()) {
                                Map<String, Object> target = tmp.get(0);
                                Set<String> key = target.keySet();
                                for (String k : key) {
                                    emptyObject.put(k, "");
                                }
                            }
                            // 根据取模结果 & 配置补充空行来补充空行
                            int surplus = tmp.size() % rows;
                            if (surplus > 0) {
                                int numberOfEs = rows - surplus;
                                for (; numberOfEs > 0; numberOfEs--) {
                                    tmp.add(emptyObject);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据注册的Handler进行处理
     *
     * @param context
     * @return
     */
    private Result<JimuReport> renderWithHandlers(RenderInfo context) {
        // Handlers are tried in the map's iteration order. The first one that supports the context
        // does the render, with zoned print areas split off before it and rendered and merged back
        // after it.
        if (oConvertUtils.isNotEmpty(this.renderHandlerMap)) {
            for (BaseRenderHandler renderHandler : this.renderHandlerMap.values()) {
                if (renderHandler.support(context)) {
                    JSONArray zonedEditionList = null;
                    // 获取设计中JSON字符串
                    // 分区打印存入渲染前
                    JimuReport report = context.getReport();
                    JSONObject obj = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);
                    zonedEditionList = this.splitZonedEdition(context, obj, report);
                    renderHandler.beforeRender(context);
                    Result<JimuReport> result = renderHandler.render(context);
                    //分区打印存入渲染后
                    this.mergeZonedRows(zonedEditionList, result, renderHandler, context, obj, report);
                    // If that handler returns no result, the loop moves on to the next supporting
                    // handler; when none produces a result, the unrendered report is returned
                    // wrapped in OK.
                    if (oConvertUtils.isNotEmpty(result)) {
                        return result;
                    }
                    Result.OK(context.getReport());
                }
            }
        }
        return Result.OK(context.getReport());
    }

    /**
     * 对于每个渲染类进行一次分区，存到report
     *
     * @return
     */
    private JSONArray splitZonedEdition(RenderInfo context, JSONObject obj, JimuReport report) {
        // Each zone entry gives a start and end row (sri, eri) and a start and end column (sci,
        // eci). Its cells are removed from the main rows and stored as JSON text under the zone's
        // "jsons" key.
        JSONArray zonedEditionList = obj.getJSONArray("zonedEditionList");
        //分区打印
        if (oConvertUtils.isNotEmpty(zonedEditionList)) {
            // 行，列
            JSONObject rows = obj.getJSONObject("rows");
            for (Object item : zonedEditionList) {
                JSONObject jsons = new JSONObject(true);
                JSONObject jsonObj = (JSONObject) item;
                Integer sri = (Integer) jsonObj.getInteger("sri");
                Integer eri = (Integer) jsonObj.getInteger("eri");
                Integer sci = (Integer) jsonObj.getInteger("sci");
                Integer eci = (Integer) jsonObj.getInteger("eci");
                // 根据分解后的片区 重新组装行列
                if (sri.intValue() > 0) {
                    for (int i = sri; i <= eri; i++) {
                        JSONObject rowItem = (JSONObject) rows.getJSONObject(i + "");
                        if (oConvertUtils.isNotEmpty(rowItem)) {
                            JSONObject colItemsTemp = new JSONObject(true);
                            for (int j = sci; j <= eci; j++) {
                                JSONObject cells = (JSONObject) rowItem.getJSONObject("cells");
                                if (oConvertUtils.isNotEmpty(cells)) {
                                    JSONObject item1 = cells.getJSONObject(j + "");
                                    colItemsTemp.put(j + "", item1);
                                    cells.remove(j + "");
                                }
                            }
                            JSONObject row = new JSONObject(true);
                            row.put("cells", colItemsTemp);
                            jsons.put(i + "", row);
                        }
                    }
                }
                jsonObj.put("jsons", JSONUtils.toJSONString(jsons));
            }
            // The reduced design JSON becomes the report's jsonStr, so the main render sees only
            // the cells outside the zones.
            obj.put("rows", rows);
            report.setJsonStr(JSONUtils.toJSONString(obj));
            context.setReport(report);
        }
        // Stored on the context in every case, and null when the design has no zones.
        context.setZonedEditionList(zonedEditionList);
        return zonedEditionList;
    }

    /**
     * 分区打印行合并
     *
     * @param zonedEditionList
     * @param result
     * @param renderHandler
     * @param context
     * @param zonedEditionObj
     * @param jimuReport
     */
    private void mergeZonedRows(JSONArray zonedEditionList, Result<JimuReport> result, BaseRenderHandler renderHandler, RenderInfo context, JSONObject zonedEditionObj, JimuReport jimuReport) {
        //分区打印
        if (oConvertUtils.isNotEmpty(zonedEditionList)) {
            // Each zone is rendered separately: a copy of the split report gets the zone's JSON
            // text as its rows, the same handler renders it, and the rendered rows are merged into
            // the rows of the main result.
            JimuReport report = result.getResult();
            String jsonStrResult = report.getJsonStr();
            JSONObject jsonResultObj = JSONObject.parseObject(jsonStrResult, Feature.OrderedField);
            JSONObject originRows = jsonResultObj.getJSONObject("rows");
            for (Iterator iterator = zonedEditionList.iterator(); iterator.hasNext(); ) {
                JSONObject zonedItemObj = (JSONObject) iterator.next();
                String jsons = zonedItemObj.getString("jsons");
                Integer sri = zonedItemObj.getInteger("sri");
                Integer eri = zonedItemObj.getInteger("eri");
                JimuReport jimuReportSri = new JimuReport();
                BeanUtils.copyProperties(jimuReport, jimuReportSri);
                JSONObject object = JSONObject.parseObject(jimuReportSri.getJsonStr(), Feature.OrderedField);
                object.put("rows", jsons);
                jimuReportSri.setJsonStr(object.toString());
                context.setReport(jimuReportSri);
                renderHandler.beforeRender(context);
                Result<JimuReport> resultTemp = renderHandler.render(context);
                JimuReport jimuReport1 = resultTemp.getResult();
                String jsonStr = jimuReport1.getJsonStr();
                JSONObject jsonObj = JSONObject.parseObject(jsonStr, Feature.OrderedField);
                JSONObject rowsTemp = jsonObj.getJSONObject("rows");
                if (oConvertUtils.isNotEmpty(rowsTemp)) {
                    Set<Map.Entry<String, Object>> entries = rowsTemp.entrySet();
                    for (Map.Entry<String, Object> rowKeyValue : entries) {
                        String rowNum = rowKeyValue.getKey().toString();
                        Object value = rowKeyValue.getValue();
                        if (value instanceof JSONObject) {
                            JSONObject colItems = (JSONObject) value;
                            JSONObject cells = colItems.getJSONObject("cells");
                            // Rows that already exist receive the zone's cells through putAll,
                            // which overwrites cells with the same number; new row numbers are
                            // added whole.
                            JSONObject jsonNew = originRows.getJSONObject(rowNum);
                            if (oConvertUtils.isNotEmpty(jsonNew)) {
                                JSONObject cellsTemp = jsonNew.getJSONObject("cells");
                                cellsTemp.putAll(cells);
                            } else {
                                originRows.put(rowNum, value);
                            }
                        }
                    }
                    // After each zone, the merged rows are written back into the split design
                    // object, which then becomes the report's jsonStr and the context's report.
                    zonedEditionObj.put("rows", originRows);
                    jimuReport.setJsonStr(JSONUtils.toJSONString(zonedEditionObj));
                    context.setReport(jimuReport);
                }
            }
        }
    }

    @Override
    public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
        JimuReport jimuReport;

        // 从token中获取当前登录用户信息
        String loginUser = jimuTokenClient.getUsername(request);

        // The user name was read from the request first; it becomes the creator on insert and the
        // updater on update.
        log.debug("============EXCEL JSON数据正在保存==========");
        String excel_config_id = json.getString("excel_config_id");
        jimuReport = new JimuReport();
        // Without an excel_config_id, only a new id is generated; nothing is stored, and a report
        // holding just that id is returned.
        if (oConvertUtils.isEmpty(excel_config_id)) {
            // 未传id时生成新id
            jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        } else {
            jimuReport = reportDao.get(excel_config_id);
            JSONObject designerObj = json.getJSONObject("designerObj");
            String rpName = "";
            String rpType = "";
            // Name and type come from designerObj, which is then removed so it is not stored
            // inside the design JSON; without designerObj both become "".
            if (designerObj != null) {
                rpName = designerObj.getString("name");
                rpType = designerObj.getString("type");
                json.remove("designerObj");
            }
            // code is a 14-character timestamp, used only when the id is new to the database.
            String code = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // An id not found in the database is inserted as a new, non-template report created by
            // the current user.
            if (null == jimuReport) {
                jimuReport = new JimuReport();
                jimuReport.setId(excel_config_id);
                jimuReport.setCode(code);
                jimuReport.setViewCount(0L);
                jimuReport.setDelFlag(CommonConstant.DEL_FLAG_0);
                // 将字符串存入数据库，未定义模板
                jimuReport.setTemplate(JmConst.TEMPLATE_FLAG_0);
                jimuReport.setJsonStr(json.toJSONString());
                jimuReport.setName(rpName);
                jimuReport.setType(rpType);
                jimuReport.setCreateBy(loginUser);
                Date now = new Date();
                jimuReport.setCreateTime(now);
                jimuReport.setUpdateTime(now);
                json.remove("excel_config_id");
                reportDao.insert(jimuReport);
                return jimuReport;
            } else {
                jimuReport.setName(rpName);
                jimuReport.setType(rpType);
                jimuReport.setUpdateBy(loginUser);
                jimuReport.setUpdateTime(new Date());
                jimuReport.setJsonStr(json.toJSONString());
                log.info("保存设计，saas: " + jmBaseConfig.getSaas());
                // 根据全局配置判断是否saas模式，saas模式下只允许创建人修改
                if (jmBaseConfig.getSaas()) {
                    if (oConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
                        String loginName = jimuTokenClient.getUsername(request);
                        if(jimuReport.getCreateBy().equals(loginName)){
                            //更新
                            reportDao.update(jimuReport);
                        }else{
                            throw new JimuReportException("保存失败！");
                        }
                    } else {
                        //更新
                        reportDao.update(jimuReport);
                    }
                } else {
                    //更新
                    reportDao.update(jimuReport);
                }
            }
            return jimuReport;
        }
        return jimuReport;
    }

    @Override
    public void replaceDbCode(String reportDbId, List<Map<String, Object>> dataList) {
        // 查询dbId 是否存在于字段
        if (oConvertUtils.isNotEmpty(reportDbId)) {
            List<JmReportDbField> fieldList = dbFieldDao.listByDbIdNotNull(reportDbId);
            // The dictionary is loaded once per field rather than once per row; a null dictionary
            // list leaves that column untouched.
            for (JmReportDbField jmReportDbField : fieldList) {
                List<JmDictModel> dictModels = null;
                //获取字典文本
                if (jmReportDbField.getDictCode().contains("http")) {
                    dictModels = getDictListFromField(jmReportDbField);
                }else{
                    //查询字典信息
                    dictModels = this.getDictListByCode(jmReportDbField.getDictCode());
                }

                for (Map<String, Object> map : dataList) {
                    Object obj = map.get(jmReportDbField.getFieldName());
                    String value = obj == null ? null : obj.toString();
                    List<JmDictModel> list1 = new ArrayList<>();
                    if (oConvertUtils.isNotEmpty(value) && null !=dictModels) {
                        String finalValue = value;
                        list1 = dictModels.stream().filter(item -> finalValue.equals(item.getValue()))
                                .collect(Collectors.toList());
                    }
                    if (list1.size() > 0) {
                        JmDictModel dictModel = list1.get(0);
                        //查找value相同的字典
                        map.replace(jmReportDbField.getFieldName(), dictModel.getText());
                    }
                }
            }
        }
    }


    @Override
    public List<JimuReport> getReportByUser(String username, String reportId) {
        return reportDao.getReportByUser(username, reportId);
    }

    /**
     * @param reportId
     * @param charId
     * @param params   传入的表单参数
     * @param token
     * @return
     */
    @Override
    public JSONObject getCharData(String reportId, String charId, String params,String token) {
        // Finds the chart by layer_id in the template's chartList, with the last match winning,
        // and returns its config and extData together with the data set's rows as JSON text under
        // dataList; it returns null when the chart has no extData.
        JSONObject json = new JSONObject();
        String jsonStr = reportDao.get(reportId).getJsonStr();
        Object charts = JSONObject.parseObject(jsonStr).get("chartList");

        JSONObject currentChart = new JSONObject();
        if (null != charts) {
            JSONArray charsArray = JSONArray.parseArray(charts.toString());
            for (int i = 0; i < charsArray.size(); i++) {
                Object layer_id = charsArray.getJSONObject(i).get("layer_id");
                if (null != layer_id && charId.equals(layer_id.toString())) {
                    currentChart = charsArray.getJSONObject(i);
                }
            }
        }
        if (null != currentChart) {
            Object config = currentChart.get("config");
            Object extData = currentChart.get("extData");

            json.put("config", config);
            json.put("extData", extData);
            if (null != extData) {
                String dbCode = String.valueOf(JSONObject.parseObject(extData.toString()).get("dbCode"));
                String data = queryDbValueString(reportId, dbCode, params,token);
                json.put("dataList", data);
                return json;
            }

        }

        return null;

    }

    /**
     * @param id
     * @return
     */
    @Override
    public JimuReport getById(String id) {
        return reportDao.get(id);
    }

    @Override
    public Integer updateById(JimuReport rp) {
        return reportDao.update(rp);
    }

    /**
     * 通过id更新报表访问次数 +1
     *
     * @param id 报表Id
     */
    @Override
    public int updateViewCount(String id) {
        return reportDao.updateViewCount(id);
    }


    /**
     * @param reportId
     * @param dbCode
     * @param params 传入的表单参数
     * @param token
     * @return
     */
    private String queryDbValueString(String reportId, String dbCode, String params,String token) {

        // params must be a JSON array of objects; their keys are flattened into one map, with
        // later keys overwriting earlier ones.
        JmReportDb reportDb = reportDbDao.getReportDb(reportId, dbCode);

        // 转换参数
        JSONArray jsonArray = JSONArray.parseArray(params);
        Map<String, Object> map = new HashMap<>();
        JSONObject json = new JSONObject();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                JSONObject jsonObjectTemp = JSONObject.parseObject(obj.toString());
                for (String temp : jsonObjectTemp.keySet()) {
                    String value = jsonObjectTemp.getString(temp);
                    map.put(temp, value);
                    json.put(temp, value);
                }
            }
        }
        //普通查询sql解析
        if (reportDb.getDbType().equals("0")) {
            String sql = getBaseSql(reportDb, json);

            if (oConvertUtils.isNotEmpty(reportDb.getDbSource())) {
                List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
                try {
                    results = jmreportDynamicDbUtil.findList(reportDb.getDbSource(), sql);
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                }
                return toLowerCaseJsonList(results);
            } else {
                return toLowerCaseJsonList(reportDbDao.selectListBySql(sql));
            }
        } else {
            // For other types, the URL is treated as a FreeMarker template filled from the
            // parameters, its single quotes are removed, and it is requested with no extra
            // parameters; dataList is returned in string form, or null.
            JSONObject data = new JSONObject();
            reportDb.setApiUrl(FreeMarkerUtils.renderTemplate(reportDb.getApiUrl(), map).replace("'", ""));
            Map dataMap = requestApiData(reportDb, token, data);
            Object result = dataMap.get("dataList");
            if (oConvertUtils.isNotEmpty(result)) {
                return String.valueOf(result);
            } else {
                return null;
            }
        }
    }

    /**
     * 计算数据集的表达式值
     *
     * @param db
     * @param sqlWhere
     * @param sqlField
     * @param expList
     */
    private void evaluateExpressions(JmReportDb db, String sqlWhere, String sqlField, List<JmExpression> expList) {
        // Each expression belonging to this data set builds its full SQL from the base SQL and the
        // field filter text; the value read from the askey column, or "" when nothing comes back,
        // is stored on the expression.
        for (JmExpression exp : expList) {
            if (db.getDbCode().equals(exp.getDbCode())) {
                String querySql = exp.getFullSql(sqlWhere, sqlField);
                log.info("---表达式sql:" + querySql);
                if (oConvertUtils.isEmpty(db.getDbSource())) {
                    //无数据源，获取默认数据源
                    JmExpBacker expBacker = reportDao.queryExpValue(querySql);
                    exp.setValue(expBacker == null ? "" : expBacker.getAskey());
                } else {
                    //自定义数据源，获取自定义数据源
                    Map<String, Object> expBacker = new HashMap();
                    try {
                        expBacker = (Map<String, Object>) jmreportDynamicDbUtil.findOne(db.getDbSource(), querySql);
                    } catch (Exception e) {
                        // A failure on a named source is logged and leaves the value as "".
                        log.warn(e.getMessage(), e);
                    }
                    exp.setValue(expBacker.get("askey") == null ? "" : (String) expBacker.get("askey").toString());
                }
            }
        }
    }

    /**
     * 构建完整的查询SQL
     *
     * @param sql
     * @param sqlField
     * @param groupField
     * @return
     */
    private String buildQuerySql(String sql, String sqlField, String groupField) {
        // When field filters exist, the SQL is wrapped as a subquery named jeecg_rp_temp and the
        // filter text is appended after where 1=1.
        String wrapSql = sql;
        //拼接查询条件
        if (sqlField != null && !"".equals(sqlField)) {
            wrapSql = "select * from (" + sql + ") jeecg_rp_temp  where 1=1 " + sqlField;
        }

        //添加排序
        if (oConvertUtils.isNotEmpty(groupField)) {
            String ordSql = "order by";
            if (!wrapSql.contains(ordSql)) {
                wrapSql = wrapSql + " " + ordSql + " " + groupField;
            } else {
                String temp = wrapSql.substring(wrapSql.indexOf(ordSql) + ordSql.length());
                temp = temp + "," + groupField;
                wrapSql = wrapSql.substring(0, wrapSql.indexOf(" " + ordSql + " ")) + " " + ordSql + " " + temp;
            }
        }
        return wrapSql;
    }


    /**
     * 构建字段Sql
     *
     * @param db
     * @param json
     * @return
     */
    private String buildFieldSql(JmReportDb db, JSONObject json) {
        // The database type used for filter syntax comes from the data set, but the URL of a
        // configured data source overrides it.
        String dbCode = db.getDbCode();
        // DB数据库类型
        String dbSourceType = db.getDbSourceType();
        if (oConvertUtils.isNotEmpty(db.getDbSource())) {
            //动态sql数据库
            JmReportDataSource jimuReportDataSource = jimuReportDataSourceDao.get(db.getDbSource());
            if (jimuReportDataSource != null) {
                dbSourceType = MiniDaoUtil.getDbType(jimuReportDataSource.getDbUrl());
            }
        }
        // Each flagged field appends its own condition, built from the prefixed request values;
        // null is returned when no field is flagged.
        List<JmReportDbField> fields = dbFieldDao.listByDbIdFlag(db.getId());
        String sqlField = null;
        if (fields != null && fields.size() > 0) {
            StringBuffer fieldSql = new StringBuffer();
            for (JmReportDbField field : fields) {
                ReportDataHelper.appendFieldSql(dbCode, dbSourceType, field, json, fieldSql);
            }
            sqlField = fieldSql.toString();
        }
        return sqlField;
    }

    /**
     * 获取最基础的sql,不带排序
     *
     * @param jmReportDb
     * @param paramJson
     * @return
     */
    @Override
    public String getBaseSql(JmReportDb jmReportDb, JSONObject paramJson) {
        // Fills ${name} placeholders in the data set's SQL from parameter defaults and the
        // request, then replaces login-user variables when a token exists.
        String dbId = jmReportDb.getId();
        String dbCode = jmReportDb.getDbCode();
        String dbSql = jmReportDb.getDbDynSql();
        Map<String, String> extraParamsMap = new HashMap<>();
        JSONObject data = new JSONObject();
        Object value;
        // Parameter definitions are read only when the SQL contains a lowercase "where"; otherwise
        // only request keys are substituted.
        if (dbSql.contains("where")) {
            // 查询参数
            List<JmReportDbParam> dbParams = dbParamDao.list(dbId);
            if (dbParams != null && dbParams.size() > 0) {
                for (JmReportDbParam dbParam : dbParams) {
                    String paramName = dbParam.getParamName();
                    // 筛选参数
                    if (dbParam.getSearchFlag() == 1) {
                        // 设置默认值
                        value = paramJson.get(dbCode + "__" + dbParam.getParamName());
                        if (value == null) {
                            value = "";
                        }
                        data.put(paramName, value);
                        // 删除上一个值
                        paramJson.remove(paramName);
                    } else {
                        // Non-search parameters use their stored default, which a request key with
                        // the same name can still replace in the putAll below.
                        data.put(paramName, dbParam.getParamValue());
                    }
                }
            }
        }
        // 存入其他参数
        data.putAll(paramJson);
        // Every value has its single quotes doubled before substitution (for example, it's becomes
        // it''s), and null or empty values become "".
        for (String param : data.keySet()) {
            String key = "${" + param + "}";
            String apiUrl = dbSql;
            value = data.getString(param);
            if (oConvertUtils.isEmpty(value)) {
                value = "";
            }
            apiUrl = apiUrl.replace(key, value.toString().replace("'", "''"));
            dbSql = apiUrl;
        }
        // 获取当前登录用户信息
        String loginUserInfo = jimuTokenClient.getToken();
        if (loginUserInfo != null && loginUserInfo.length() > 0) {//token非空，替换系统变量
            //替换系统变量
            dbSql = ReportDataHelper.replaceUserVars(dbSql, jimuTokenClient.getUserInfo(loginUserInfo));
        }
        return dbSql;
    }

    /**
     * excel模板列表查询
     *
     * @param type
     * @param name
     * @param request
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest request, Integer pageNo,
                                                 Integer pageSize) {
        // Lists non-deleted, non-template reports, filtered by type and name when given; in SaaS
        // mode with a known user, only that user's reports are listed.
        String username = jimuTokenClient.getUsername(request);

        JimuReport jp = new JimuReport();
        if (oConvertUtils.isNotEmpty(username) && jmBaseConfig.getSaas()) {
            // saas模式下只查询自己创建的数据
            jp.setCreateBy(username);
        }
        if (oConvertUtils.isNotEmpty(type)) {
            jp.setType(type);
        }
        if (oConvertUtils.isNotEmpty(name)) {
            jp.setName(name);
        }
        jp.setDelFlag(CommonConstant.DEL_FLAG_0);
        jp.setTemplate(JmConst.TEMPLATE_FLAG_0);
        MiniDaoPage<JimuReport> rp = reportDao.pageList(jp, pageNo, pageSize);
        return Result.OK(ReportPageUtil.toJmPage(rp));
    }

    /**
     * 查询模版列表
     *
     * @param type
     * @param name
     * @param request
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest request,
                                                           Integer pageNo, Integer pageSize) {
        // Runs the same paged query over template reports, without the creator filter.
        JimuReport jp = new JimuReport();
        if (oConvertUtils.isNotEmpty(type)) {
            jp.setType(type);
        }
        if (oConvertUtils.isNotEmpty(name)) {
            jp.setName(name);
        }
        jp.setDelFlag(CommonConstant.DEL_FLAG_0);
        jp.setTemplate(JmConst.TEMPLATE_FLAG_1);
        MiniDaoPage<JimuReport> rp = reportDao.pageList(jp, pageNo, pageSize);
        return Result.OK(ReportPageUtil.toJmPage(rp));
    }

    /**
     * 通过字段配置的API地址获取字典(dictList)
     *
     * @param field 数据集字段
     * @return
     */
    public List<JmDictModel> getDictListFromField(JmReportDbField field) {
        // The field's dictCode serves as the URL, and its field name is sent as the dictCode query
        // parameter.
        return this.fetchRemoteDict(field.getDictCode(), field.getFieldName());
    }

    /**
     * 远程接口数据(返回数据字典数据结构)
     * @param url
     * @param dictCode
     * @return
     */
    public List<JmDictModel> fetchRemoteDict(String url, String dictCode) {
        // Resolves user placeholders and the base path, removes single quotes and appends
        // dictCode; for example, "/dict" with "sex" requests "/dict?dictCode=sex". The GET is sent
        // without a token.
        String token = jimuTokenClient.getToken();
        url = ReportDataHelper.resolveApiUrl(url, jimuTokenClient.getUserInfo(token), jmBaseConfig.getApiBasePath());
        if (url.contains("'")) {
            url = url.replace("'", "");
        }
        if(dictCode!=null&&!"".equals(dictCode)){
            if (url.contains("?")) {
                // 已存在参数时追加
                url = url + "&" + "dictCode" + "=" + dictCode;
            } else {
                // 直接加入参数
                url = url + "?" + "dictCode" + "=" + dictCode;
            }
        }

        String data = ReportDataHelper.httpGet(url, null);
        try {
            // The response must be a JSON array of objects with text and value. A single item
            // missing either one makes the whole result null, as does any parse error, which is
            // only logged.
            JSONArray jsonArray = JSONObject.parseArray(data);
            List<JmDictModel> dictModels = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // 注意返回的必须有text 和 value 字段
                Object text = jsonObject.get("text");
                Object value = jsonObject.get("value");
                if (oConvertUtils.isEmpty(text) || oConvertUtils.isEmpty(value)) {
                    return null;
                }
                JmDictModel model = new JmDictModel();
                model.setText(text.toString());
                model.setValue(value.toString());
                dictModels.add(model);
            }
            return dictModels;
        } catch (Exception ex) {
            log.info("获取数据失败，原因：" + ex.getMessage());
        }
        return null;
    }

    /**
     * 根据数据返回筛选字典项
     *
     * @param field
     * @param list
     * @return
     */
    public List<JmDictModel> buildDictFromData(JmReportDbField field, List<Map<String, Object>> list) {
        // Builds options only for fields whose search flag is SEARCH_FLAG_1 and whose search mode
        // is not SEARCH_MODEL_2; otherwise it returns null. Each non-empty value under a key whose
        // lowercase form equals the field name becomes an option with identical text and value.
        Integer searchFlag = field.getSearchFlag();
        Integer searchMode = field.getSearchMode();
        String fieldName = field.getFieldName();
        if (searchFlag == CommonConstant.SEARCH_FLAG_1 && searchMode != CommonConstant.SEARCH_MODEL_2) {
            // 筛选字典只能从列表中获取,显示已查询到的数据
            List<JmDictModel> li = new ArrayList<>();
            for (Map<String, Object> map : list) {
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    if (key.toLowerCase().equals(fieldName)) {
                        String value = String.valueOf(map.get(key));
                        if (oConvertUtils.isNotEmpty(value)) {
                            JmDictModel model = new JmDictModel();
                            model.setText(value);
                            model.setValue(value);
                            li.add(model);
                        }
                    }
                }
            }
            return li;
        }
        return null;
    }

    /**
     * 将数据转换为小写json
     *
     * @param list
     * @return
     */
    public String toLowerCaseJsonList(List<Map<String, Object>> list) {
        // Lowercases the whole JSON text of each row, values included, so {"Name":"ABC"} becomes
        // {"name":"abc"}; the rows are joined the way List.toString does, as "[{...}, {...}]", and
        // an empty list gives null.
        List<String> results = new ArrayList<String>();
        for (Map<String, Object> map : list) {
            results.add(JSONObject.toJSONString(map).toLowerCase());
        }
        if (results.size() > 0) {
            return results.toString();
        } else {
            return null;
        }
    }


    /**
     * Builds the factory's parameter map from stored defaults, from request keys starting with the
     * data-set code (with the prefix removed), and from the request keys pageNo, pageSize,
     * printAll and the declared parameter names; request values override defaults.
     */
    private ReportDbInfo getDbInfoFromFactory(JmReportDb db, JSONObject paramJson, List<Map<String, Object>> copyList) {
        ReportDbInfo dbInfo = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        String dbCode = db.getDbCode();
        Map<String, Object> map = new HashMap<>();
        List<JmReportDbParam> jmReportDbParams = dbParamDao.list(db.getId());
        List<String> listParams = new ArrayList<>();
        listParams.add("pageNo");
        listParams.add("pageSize");
        listParams.add("printAll");
        if(ReportDataHelper.isNotEmptyList(jmReportDbParams)) {
            for (JmReportDbParam jmReportDbParam : jmReportDbParams) {
                listParams.add(jmReportDbParam.getParamName());
                String paramValue = jmReportDbParam.getParamValue();
                if (paramValue != null && !"".equals(paramValue)) {
                    map.put(jmReportDbParam.getParamName(), paramValue);
                }
            }
        }
        for (String temp : paramJson.keySet()) {
            Object obj = paramJson.get(temp);
            if (null != obj) {
                if (temp.startsWith(dbCode)) {
                    map.put(temp.replace(dbCode + "__", ""), obj);
                } else if (listParams.indexOf(temp) >= 0) {
                    map.put(temp, obj);
                }
            }

        }
        IDataSetFactory dataSetFactory = ReportDataHelper.createDataSetFactory(db.getJavaType(), db.getJavaValue());
        // If no factory is created for the configured Java type and value, the data set is
        // returned with no rows.
        if (null == dataSetFactory) {
            return dbInfo;
        }
        // Paged data sets use createPageData and take both records and total from the page; the
        // others take the list from createData.
        if ("1".equals(db.getIsPage())) {
            JmPage jmPage = dataSetFactory.createPageData(map);
            List<Map<String, Object>> list2 = jmPage.getRecords();
            dbInfo.setList(list2);
            dbInfo.setTotal(jmPage.getTotal());
        } else {
            List<Map<String, Object>> list1 = dataSetFactory.createData(map);
            dbInfo.setList(list1);
        }
        if (null != dbInfo.getList()) {
            // The raw rows are added to the caller's copyList before dictionary replacement,
            // because getDataById uses that list to store main-row values for sub reports.
            copyList.addAll(oConvertUtils.deepCopy(dbInfo.getList()));
        }
        //将code转换为text进行显示
        if (null != dbInfo.getList()) {
            List<Map<String, Object>> list = dbInfo.getList();
            //将字典数据转换成文本
            replaceDbCode(db.getId(), list);
            dbInfo.setList(list);
        }
        return dbInfo;
    }


}
