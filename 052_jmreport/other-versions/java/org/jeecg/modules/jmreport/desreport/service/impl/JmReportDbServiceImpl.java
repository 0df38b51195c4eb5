/*
 * Implements the report dataset service: it saves and loads report datasets together with their
 * field and parameter rows, manages data source records, and runs dataset SQL against the built-in
 * MiniDao database, named JDBC sources, NoSQL sources, stored procedures or uploaded files queried
 * through Calcite. The query methods pick a backend in the same order: a CALL statement first,
 * then a NoSQL source, then a file source, and finally either the default database (no source key)
 * or the dynamic JDBC source. parseReportSql and executeSelectApi fetch a single row where they
 * can and turn its keys into field definitions. Uploaded files are tracked as a JSON list of
 * FilesDsTable entries in the dbUrl of one FILES data source per report, which the upload,
 * preview, delete and file-dataset methods all read and rewrite. Linked shared datasets are rows
 * of type "4" that point to their source dataset through jimuSharedSourceId.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.github.promeg.pinyinhelper.Pinyin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.constant.JmConstPatterns;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.CacheKeyUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.handlers.JimuFileUploadHandler;
import org.jeecg.modules.jmreport.desreport.model.FilesDsTable;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.FileSecurityUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.RestTemplateUtil;
import org.jeecg.modules.jmreport.desreport.util.SqlDataParser;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.multipart.MultipartFile;

/**
 * 报表数据源
 *
 */
@Service("jmReportDbServiceImpl")
public class JmReportDbServiceImpl implements IJmReportDbService {

    private static final Logger logger = LoggerFactory.getLogger(JmReportDbServiceImpl.class);

    /**
     * Matches runs of characters in the basic CJK ideograph range. parseReportSql uses it to
     * detect Chinese column names in file sources, and convertChineseToPinyin uses it to find each
     * run to replace.
     */
    private static final Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");

    @Autowired
    private IJmReportDbParamService jmReportParamService;
    @Autowired
    private IJmReportDbFieldService reportDbFieldService;

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;

    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;

    @Autowired
    private IJimuReportService jimuReportService;

    /**
     * Optional and lazily resolved, so the context may hold no implementation; only the NoSQL and
     * file-source branches of the query methods and previewFilesDsTable call it.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;
    /**
     * Defaults to empty when the property is unset; sendHttpRequest passes it to
     * replaceApiSystemParams while building the final API URL.
     */
    @Value("${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    @Autowired
    private JmReportBaseConfig reportBaseConfig;
    /**
     * Stores uploaded files and returns a path relative to the upload directory from
     * jmReportUploadConfig; addFilesDsTable joins the two to find the stored file again.
     */
    @Autowired
    JimuFileUploadHandler jimuFileUploadHandler;
    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;
    /**
     * 保存
     * @param reportDb
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JmReportDb saveDb(JmReportDb reportDb) {
        //如果为主数据集，则把其他的数据集都修改为不是主数据集
        if (String.valueOf(1).equals(reportDb.getIsPage())) {
            // When the incoming dataset is flagged as the paging dataset, every stored dataset of
            // the same report is first rewritten with isPage "0", so afterwards only the one being
            // saved can carry "1". If this dataset is already stored it is also reset here, then
            // overwritten by the upsert further down. A blank source key is normalised to an empty
            // string before each update, and shared links only get their isPage changed by
            // upsertDb.
            List<JmReportDb> jmReportDbList = reportDbDao.selectList(reportDb.getJimuReportId());
            jmReportDbList.forEach(item -> {
                item.setIsPage("0");
                if (OkConvertUtils.isEmpty(item.getDbSource())) {
                    item.setDbSource("");
                }
                this.upsertDb(item);
            });
        }
        // For types "0" and "5" the database type is derived: first from the JDBC URL of the data
        // source stored under dbSource, and, when that finds nothing or yields no type, from the
        // dynamic data source looked up by the same key. With no source key the application's
        // default database type is used and dbSource is forced to an empty string.
        if ("0".equals(reportDb.getDbType()) || "5".equals(reportDb.getDbType())) {
            String dbSourceId = reportDb.getDbSource();
            if (OkConvertUtils.isNotEmpty(dbSourceId)) {
                JmReportDataSource dataSource = jmReportDbSourceService.getById(dbSourceId);
                if (dataSource != null) {
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(dataSource.getDbUrl()));
                }
                if (OkConvertUtils.isEmpty(reportDb.getDbSourceType())) {
                    JmreportDynamicDataSourceVo dataSourceVo = jmReportDbSourceService.getByDbKey(dbSourceId);
                    reportDb.setDbSourceType(dataSourceVo.getDbType());
                }
            } else {
                String dbType = CommonUtils.getDatabaseType();
                reportDb.setDbSourceType(dbType);
                reportDb.setDbSource("");
            }
        }
        // The dataset row must be written before its field and parameter rows, because a new
        // dataset only receives its snowflake id inside upsertDb and those rows use that id as
        // their owner key.
        upsertDb(reportDb);
        // 如果是共享数据源 则不保存字段与参数
        if (OkConvertUtils.isNotEmpty(reportDb.getJimuSharedSourceId())) {
            JmReportDb jmReportDb = reportDbDao.get(reportDb.getJimuSharedSourceId());
            String dbCode = jmReportDb.getDbCode();
            BeanUtils.copyProperties(jmReportDb, reportDb);
            reportDb.setDbCode(dbCode);

            // 继续保留当前 dbCode
            return reportDb;
        }
        // Fields and parameters are replaced wholesale: all existing rows for the dataset id are
        // deleted and the submitted lists saved, so a null or empty list leaves the dataset with
        // none.
        String reportId = reportDb.getId();
        reportDbFieldService.deleteByReportId(reportId);
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        if (JmReportUtil.isNotEmptyList(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(reportId);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }
        jmReportParamService.deleteByReportId(reportId);
        List<JmReportDbParam> paramList = reportDb.getParamList();
        if (JmReportUtil.isNotEmptyList(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(reportId);
                // A parameter sent without a search flag is stored with 0 rather than null.
                if (param.getSearchFlag() == null) {
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }
        return reportDb;
    }

    /**
     * 获取字段树
     *
     * @param reportId
     * @return
     */
    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Each dataset becomes its own single-element list holding one map with id, title, code,
        // type, list flag, shared flag and a children list of field maps; an empty report gives an
        // empty outer list.
        List<List<Map>> resultList = new ArrayList<>();
        JmReportDb reportDb = new JmReportDb();
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        if (JmReportUtil.isNotEmptyList(dbList)) {
            for (JmReportDb db : dbList) {
                // 共享数据集
                String dbCode = db.getDbCode();
                // A type "4" link is shown with the source dataset's definition but its local
                // code, and flagged with izSharedSource 1. After the copy db.getId() is the
                // source's id, so the field lookup below returns the source dataset's fields.
                if ("4".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())) {
                    JmReportDb jmReportDb = reportDbDao.get(db.getJimuSharedSourceId());
                    if (null != jmReportDb) {
                        BeanUtils.copyProperties(jmReportDb, db);
                        db.setDbCode(dbCode);
                        db.setIzSharedSource(1);
                    }
                }

                List<Map> dbMapList = new ArrayList<>();
                Map<String, Object> dbMap = new HashMap(5);
                dbMap.put("dbId", db.getId());
                dbMap.put("expand", true);
                dbMap.put("title", db.getDbChName());
                dbMap.put("code", db.getDbCode());
                dbMap.put("type", db.getDbType());
                dbMap.put("isList", db.getIsList());
                dbMap.put("izSharedSource", db.getIzSharedSource());

                List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(db.getId());
                List<Map> fileMapList = new ArrayList<>();
                if (JmReportUtil.isNotEmptyList(fieldList)) {
                    for (JmReportDbField dbField : fieldList) {
                        Map<String, Object> fieldMap = new HashMap(5);
                        fieldMap.put("expand", true);
                        // Both branches use the field name as title; fieldText shows the stored
                        // text, which equals the name in the first branch.
                        if (dbField.getFieldName().equals(dbField.getFieldText())) {
                            fieldMap.put("title", dbField.getFieldName());
                            fieldMap.put("fieldText", dbField.getFieldName());
                        } else {
                            fieldMap.put("title", dbField.getFieldName());
                            fieldMap.put("fieldText", dbField.getFieldText());
                        }
                        fileMapList.add(fieldMap);
                    }
                }
                dbMap.put("children", fileMapList);
                dbMapList.add(dbMap);
                resultList.add(dbMapList);
            }
        }
        return resultList;
    }

    /**
     * 查询是否已存在主数据集
     *
     * @param reportId
     * @return
     */
    @Override
    public boolean queryIsPage(String reportId, String dbCode) {
        // True as soon as the DAO counts at least one matching dataset for the report and code;
        // zero or a negative count gives false.
        int n = reportDbDao.getCountByReportId(reportId, dbCode);
        boolean bol = false;
        if (n > 0) {
            bol = true;
        }
        return bol;
    }

    /**
     * 模拟查询api
     *
     * @param api
     * @param method
     * @return
     */
    @Override
    public Map<String, Object> executeSelectApi(String api, String method, String token, String apiConvert, String paramArray) {
        // The returned map always has one key, "records", whose list holds at most one row: the
        // sample used to discover the API's fields.
        Map<String, Object> resultMap = new HashMap(5);

        //api查询参数替换
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            // Placeholders are filled before the token scan below, so a token value supplied
            // through the parameters can also be picked up from the URL.
            api = replaceApiParams(paramArray, api, method);
        }
        //token覆盖
        if (api.contains("token")) {
            // Token override: the text from the first "token" onwards is split on "&" and "=", and
            // each non-empty token=value pair replaces the token argument after quotes are
            // stripped. Example: "...?token='abc'&x=1" yields pairs "token='abc'" and "x=1", so
            // the token becomes abc; with several pairs the last one wins.
            String tokenUrl = api.substring(api.indexOf("token"), api.length());
            String[] split = tokenUrl.split("&");
            for (String str : split) {
                String[] subArr = str.split("=");
                if (subArr.length > 1) {
                    if (subArr[0].equals("token")) {
                        subArr[1] = subArr[1].replace("'", "").replace("'", "");
                        subArr[1] = subArr[1].replaceAll("\"", "");
                        if (OkConvertUtils.isNotEmpty(subArr[1])) {
                            token = subArr[1];
                        }
                    }
                }
            }
        }
        // sendHttpRequest returns null for failures other than timeouts, and a null result leaves
        // records empty.
        JSONObject result = sendHttpRequest(api, method, token, paramArray);
        List<Map<String, Object>> list = new ArrayList<>();
        if (result != null && !"".equals(result)) {
            Object json = null;
            String dataJson = new String();
            // Without a converter only the response's "data" member is used; it is reserialised
            // with null values kept and reparsed with Feature.OrderedField so the column order of
            // the API response survives.
            if (OkConvertUtils.isEmpty(apiConvert)) {
                Object data = result.get("data");
                if (null != data) {
                    dataJson = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
                }
                json = JSONObject.parse(dataJson, Feature.OrderedField);
            } else {
                // apiConvert names a Spring bean; it must implement ApiDataConvertAdapter, which
                // receives the whole response as JSON and returns the data part as text. Any other
                // bean makes the request fail with a JimuReportException.
                Object bean = JimuSpringContextUtils.getBean(apiConvert);
                if (bean != null && bean instanceof ApiDataConvertAdapter) {
                    JSONObject object = RegexMatches.toJsonObject(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
                    ApiDataConvertAdapter adapter = (ApiDataConvertAdapter) bean;
                    String data = adapter.getData(object);
                    dataJson = String.valueOf(data);
                    json = JSONObject.parse(dataJson, Feature.OrderedField);
                } else {
                    throw new JimuReportException("api转换器不识别!");
                }
            }
            Map<String, Object> map = new LinkedHashMap<>(5);
            // Only the first row matters: an object becomes one record, an array contributes only
            // its first element, and an empty array or any other value adds nothing. Example: data
            // [{"a":1,"b":2},{"a":3}] gives one record {a:1, b:2} in that key order.
            if (json instanceof JSONObject) {
                JSONObject jsonObj = JSON.parseObject(dataJson, Feature.OrderedField);
                Iterator iter = jsonObj.keySet().iterator();
                while (iter.hasNext()) {
                    String s = String.valueOf(iter.next());
                    map.put(s, jsonObj.get(s));
                }
                list.add(map);
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) JSONArray.parse(dataJson, Feature.OrderedField);
                if (jsonArray.size() > 0) {
                    JSONObject first = jsonArray.getJSONObject(0);
                    Iterator iter = first.keySet().iterator();
                    while (iter.hasNext()) {
                        String s = String.valueOf(iter.next());
                        map.put(s, first.get(s));
                    }
                    list.add(map);
                }
            }
        }
        resultMap.put("records", list);
        return resultMap;
    }

    /**
     * 加载数据源数据
     *
     * @param dbId
     * @return
     */
    @Override
    public Map loadDbData(String dbId, String reportId) {
        // An unknown dataset id gives an empty map rather than null.
        Map resultMap = new HashMap(5);
        JmReportDb reportDb = reportDbDao.get(dbId);
        if (reportDb == null) {
            return resultMap;
        }
        // When the requested dataset is a shared source, the report's own link row supplies id,
        // code, isPage and link id, so the editor works with the local link. Fields and parameters
        // are still loaded by the original dbId, that is, from the source dataset.
        if (JmConst.IS_SHARED_SOURCE.equals(reportDb.getIzSharedSource())) {
            JmReportDb jmReportDb = reportDbDao.getDbCodeByReportDbIdAndShareSourceId(reportId, dbId);
            if (null != jmReportDb) {
                reportDb.setId(jmReportDb.getId());
                reportDb.setDbCode(jmReportDb.getDbCode());
                reportDb.setIsPage(jmReportDb.getIsPage());
                reportDb.setJimuSharedSourceId(jmReportDb.getJimuSharedSourceId());
            }
        }
        List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(dbId);
        List<JmReportDbParam> paramList = jmReportParamService.list(dbId);
        resultMap.put("dbId", reportDb.getId());
        resultMap.put("reportDb", reportDb);
        resultMap.put("fieldList", fieldList);
        resultMap.put("paramList", paramList);
        return resultMap;
    }

    /**
     * 加载数据源
     *
     * @param createBy
     * @return
     */
    @Override
    public List<JmReportDataSource> initDataSource(String createBy, String tenantId) {
        List<JmReportDataSource> dataSouList = jmReportDbSourceService.querySourceList(createBy, tenantId);
        return dataSouList;
    }

    /**
     * 新增或修改数据源
     *
     * @param sysDataSource
     */
    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    /**
     * 查询数据源编码是否存在
     *
     * @param sysDataSource@return
     */
    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        // True means the code may be used. A new source passes when no source has the code; an
        // existing source passes when its code is unchanged or the new code is unused. Example: a
        // source stored with code "a" submitted again as "a" passes without a count query;
        // submitted as "b" it passes only if the count for "b" is 0.
        boolean bol = false;
        Integer count = 0;
        if (OkConvertUtils.isNotEmpty(sysDataSource.getId())) {
            JmReportDataSource jmReportDataSource = jmReportDbSourceService.selectById(sysDataSource.getId());
            if (jmReportDataSource.getCode() != null) {
                if (!jmReportDataSource.getCode().equals(sysDataSource.getCode())) {
                    count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                    if (count == 0) {
                        bol = true;
                    }
                } else {
                    bol = true;
                }
            } else {
                count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                if (count == 0) {
                    bol = true;
                }
            }
        } else {
            count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if (count == 0) {
                bol = true;
            }
        }
        return bol;
    }

    /**
     * 删除数据源
     *
     * @param sysDataSource
     */
    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());
    }

    /**
     * 查询数据源
     *
     * @param jmReportDb
     * @param paramObject
     * @return
     */
    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb, JSONObject paramObject) {
        // A null dataset yields null, not an empty list.
        if (jmReportDb == null) {
            return null;
        }
        jmReportDb.getDbDynSql();
        // Stored default values of the dataset's parameters seed the parameter object; values from
        // the request are merged later with putAll and override them.
        List<JmReportDbParam> list = dbParamDao.list(jmReportDb.getId());
        JSONObject jsonObject = new JSONObject();
        for (JmReportDbParam dbParam : list) {
            // 参数校验处理
            if (OkConvertUtils.isNotEmpty(dbParam.getParamValue())) {
                jsonObject.put(dbParam.getParamName(), dbParam.getParamValue());
            }
        }

        String firstGroupField = "";
        String secondGroupField = "";
        String aggregateField = "";
        // chartSetting is taken out of the request parameters so it is not treated as a query
        // parameter. Its X axis and series become grouping fields and its Y axis the summed field,
        // which only the file-source branch uses.
        if (paramObject.containsKey("chartSetting")) {
            JSONObject chartSettings = paramObject.getJSONObject("chartSetting");
            firstGroupField = chartSettings.getString("axisX");
            secondGroupField = chartSettings.getString("series");
            aggregateField = chartSettings.getString("axisY");
            paramObject.remove("chartSetting");
        }
        Map dbParams = JmReportUtil.getDbParams(jmReportDb, paramObject);
        JSONObject paramJson = (JSONObject) dbParams.get("shared_query_param");
        jsonObject.putAll(paramObject);
        List<Map<String, Object>> records = new ArrayList<>();
        Map<String, Object> sqlParamsMap = new HashMap<>();
        String dbSource = jmReportDb.getDbSource();
        // dbParamType tells getDbSql how to express bound parameters: "minidao" for the built-in
        // database when no source key is set, otherwise "jdbc". sqlParamsMap is passed in with it
        // and then handed to whichever backend runs the query.
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbSource)) {
            dbParamType = "minidao";
        }
        // 加入查询参数json
        String baseSql = jimuReportService.getDbSql(jmReportDb, jsonObject, paramJson, new ArrayList<>(), "", sqlParamsMap, dbParamType);
        //calls存储过程等支持
        String callSql = JmReportUtil.getCallSql(baseSql);
        // A CALL statement goes to the stored-procedure path and returns immediately; otherwise
        // NoSQL, file sources, the default database and named JDBC sources are tried in that
        // order.
        if (OkConvertUtils.isNotEmpty(callSql)) {
            return jmreportDynamicDbUtil.callProcedure(dbSource, callSql, sqlParamsMap);
        } else if (jmReportDbSourceService.isNoSql(dbSource)) {
            records = jmreportNoSqlService.findList(baseSql, dbSource);
        } else if (jmReportDbSourceService.isFileDataSource(dbSource)) {
            // 查询字段
            List<JmReportDbField> jmReportDbFields = reportDbFieldService.queryFieldsByDbcode(jmReportDb.getJimuReportId(), jmReportDb.getDbCode());
            // 列名映射 物理列名:原始列名
            Map<String, String> fieldMapping = new HashMap<>();
            // Maps physical column name to logical field name, only for fields whose two names
            // differ. Collectors.toMap throws IllegalStateException if two such fields share a
            // physical name.
            if (OkConvertUtils.isNotEmpty(jmReportDbFields)) {
                fieldMapping = jmReportDbFields.stream()
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldNamePhysics, JmReportDbField::getFieldName));
            }
            // 处理聚合函数
            if (OkConvertUtils.isNotEmpty(firstGroupField) && OkConvertUtils.isNotEmpty(aggregateField)) {
                Map<String, String> physicsFieldMapping = fieldMapping.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
                firstGroupField = OkConvertUtils.getString(physicsFieldMapping.get(firstGroupField), firstGroupField);
                secondGroupField = OkConvertUtils.getString(physicsFieldMapping.get(secondGroupField), secondGroupField);
                aggregateField = OkConvertUtils.getString(physicsFieldMapping.get(aggregateField), aggregateField);
                Set<String> knownFields = new HashSet<>();
                if (OkConvertUtils.isNotEmpty(jmReportDbFields)) {
                    for (JmReportDbField f : jmReportDbFields) {
                        if (OkConvertUtils.isNotEmpty(f.getFieldName())) {
                            knownFields.add(f.getFieldName());
                        }
                        if (OkConvertUtils.isNotEmpty(f.getFieldNamePhysics())) {
                            knownFields.add(f.getFieldNamePhysics());
                        }
                    }
                }
                if (!isKnownField(firstGroupField, knownFields) || !isKnownField(secondGroupField, knownFields)
                        || !isKnownField(aggregateField, knownFields)) {
                    throw new JimuReportException("图表字段不存在！");
                }
                // The series may be empty; buildAggregateSql drops empty grouping names.
                baseSql = buildAggregateSql(baseSql, Arrays.asList(firstGroupField, secondGroupField), aggregateField);
            }
            records = jmreportNoSqlService.findListByCalcite(dbSource, baseSql, sqlParamsMap, fieldMapping);
        } else if (OkConvertUtils.isEmpty(jmReportDb.getDbSource())) {
            records = reportDbDao.selectListBySql(baseSql, sqlParamsMap);
        } else {
            records = jmreportDynamicDbUtil.queryForList(jmReportDb.getDbSource(), baseSql, sqlParamsMap);
        }
        return records;
    }

    /**
     * An empty name counts as known, which lets the optional series field be absent.
     */
    private static boolean isKnownField(String field, Set<String> knownFields) {
        return OkConvertUtils.isEmpty(field) || knownFields.contains(field);
    }

    /**
     * 构造聚合函数sql
     * @param baseSql sql
     * @param groupFields 分组列
     * @param aggregateField 聚合列
     * @return 聚合sql
     */
    private String buildAggregateSql(String baseSql, List<String> groupFields, String aggregateField) {
        // Blank SQL or a blank aggregate field returns the SQL unchanged.
        if (baseSql == null || baseSql.trim().isEmpty()) {
            return baseSql;
        }

        if (aggregateField == null || aggregateField.trim().isEmpty()) {
            return baseSql;
        }

        // Wraps the base SQL as a subquery, selects the non-empty grouping columns plus the sum of
        // the aggregate field under its own name, and groups by the same columns. Example: base
        // "select * from jmf.t", groups [region, ""], aggregate amount gives "SELECT region,
        // SUM(amount) AS amount FROM (select * from jmf.t) AS jmAggQuery GROUP BY region".
        StringBuilder selectClause = new StringBuilder();
        // Group fields
        if (groupFields != null && !groupFields.isEmpty()) {
            groupFields = groupFields.stream().filter(OkConvertUtils::isNotEmpty).collect(Collectors.toList());
            selectClause.append(String.join(", ", groupFields)).append(", ");
        }
        // Sum aggregation field
        selectClause.append("SUM(").append(aggregateField).append(") AS ").append(aggregateField);

        StringBuilder aggSql = new StringBuilder("SELECT " + selectClause +
                " FROM (" + baseSql + ") AS jmAggQuery");
        // Group by
        if (groupFields != null && !groupFields.isEmpty()) {
            String groupByClause = String.join(", ", groupFields);
            aggSql.append(" GROUP BY ").append(groupByClause);
        }
        return aggSql.toString();
    }

    /**
     * 解析数据源数据
     *
     * @param map
     * @return
     */
    @Override
    public List<Map> parseData(Map<String, Object> map, String api) {
        // Builds field definitions from the keys of the first record, in their order, numbered
        // from 1, all with widgetType String and shown. The cast expects records to be an
        // ArrayList whose first element is a LinkedHashMap, which executeSelectApi produces.
        List<Map> paramList = new ArrayList<>();
        ArrayList recordsArray = (ArrayList) map.get("records");
        JSONObject fieldObject = null;
        // For a form data API, field texts are looked up from the matching fields endpoint; keys
        // missing from that lookup keep their own name as text.
        if (OkConvertUtils.isNotEmpty(api)) {
            //自动匹配字段中文名称
            fieldObject = fetchFieldTextMap(api);
        }
        if (recordsArray != null && recordsArray.size() >= 1) {
            LinkedHashMap resultMap = (LinkedHashMap) recordsArray.get(0);
            Iterator iterator = resultMap.entrySet().iterator();
            Integer orderNum = 1;
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String key = (String) entry.getKey();
                Map param = new LinkedHashMap();
                param.put("fieldName", key);
                if (null != fieldObject && fieldObject.containsKey(key)) {
                    param.put("fieldText", fieldObject.get(key));
                } else {
                    param.put("fieldText", key);
                }
                param.put("widgetType", "String");
                param.put("isShow", true);
                param.put("orderNum", orderNum++);
                paramList.add(param);
            }
        }
        return paramList;
    }

    /**
     * 根据数据源加载表
     *
     * @param dbKey
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dbKey) {
        // The cached source definition supplies the URL from which both the database type and the
        // table-listing SQL are derived; when either is empty the method returns null.
        List<Map<String, Object>> tableList = null;
        JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        String dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
        String tableSql = JdbcSqlUtil.getTableListSql(dbSource.getDbUrl());
        if (OkConvertUtils.isNotEmpty(tableSql) && OkConvertUtils.isNotEmpty(dbType)) {
            // ClickHouse types and URLs containing "taos" are listed through queryTableList; every
            // other database uses queryForList.
            if (dbType.toLowerCase().contains("clickhouse") || dbSource.getDbUrl().toLowerCase().contains("taos")) {
                //clickhouse、taos 使用单独的查询方式
                tableList = jmreportDynamicDbUtil.queryTableList(dbKey, tableSql, new HashMap<String, Object>(5));
            } else {
                tableList = jmreportDynamicDbUtil.queryForList(dbKey, tableSql, new HashMap<String, Object>(5));
            }
            //为了兼容sql，这里把名称名称统一赋予name字段
            if (JdbcSqlUtil.isOracle(dbType) || dbType.toLowerCase().contains("oscar")
                    || dbType.toLowerCase().contains("hsqldb") || dbType.toLowerCase().contains("db2")
                    || dbType.toLowerCase().contains("h2") || dbType.toLowerCase().contains("derby")
                    || dbType.toLowerCase().contains("clickhouse")) {
                //兼容oracle等大写列名
                for (Map m : tableList) {
                    m.put("name", OkConvertUtils.isNotEmpty(m.get("NAME")) ? m.get("NAME") : m.get("name"));
                }
            } else if (dbSource.getDbUrl().toLowerCase().contains("taos")) {
                //tdengine
                for (Map m : tableList) {
                    if(m.containsKey("table_name")) {
                        byte[] tableName = (byte[]) m.get("table_name");
                        m.put("name", new String(tableName, StandardCharsets.UTF_8));
                    }
                }
            } else if (JdbcSqlUtil.isMysql(dbType)) {
                //mysql
                for (Map m : tableList) {
                    m.put("name", m.get("Name"));
                }
            }
        }
        return tableList;
    }

    /**
     * 加载表字段
     *
     * @param dbKey
     * @param tableName
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDsTableFields(String dbKey, String tableName) {
        // Returns null when no column-listing SQL or type is known for the URL.
        List<Map<String, Object>> fields = null;
        JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        String dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
        String tableFieldsSql = JdbcSqlUtil.getColumnListSql(dbSource.getDbUrl());
        if (OkConvertUtils.isNotEmpty(tableFieldsSql) && OkConvertUtils.isNotEmpty(dbType)) {
            // The listing SQL receives the table name and the connection's catalog as schema.
            HashMap<String, Object> params = new HashMap<>(5);
            params.put("tableName", tableName);
            params.put("schema", jmreportDynamicDbUtil.getCatalog(dbKey));
            fields = jmreportDynamicDbUtil.queryForList(dbKey, tableFieldsSql, params);
            if (OkConvertUtils.isNotEmpty(fields)) {
                // Keys are uppercased so callers read the same keys whatever case the database
                // reports; values are unchanged.
                fields = fields.stream().map(fieldMap -> {
                    Map<String, Object> newFieldMap = new HashMap<>(5);
                    fieldMap.forEach((key, val) -> newFieldMap.put(key.toUpperCase(), val));
                    return newFieldMap;
                }).collect(Collectors.toList());
            }
        }
        return fields;
    }

    /**
     * 加载表数据
     *
     * @param dbKey
     * @param tableName
     * @return
     */
    @Override
    public Map<String, Object> loadTableData(String dbKey, String tableName, Integer pageNo, Integer pageSize,
                                             String sql, String paramArray) {
        // The current token, when present, yields user information that replaceSqlParams uses for
        // system parameters.
        Map<String, Object> result = new HashMap<>(5);
        String token = jimuTokenClient.getToken();

        Map systemParam = null;
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }
        Map sqlParamsMap = new HashMap<>();
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbKey)) {
            dbParamType = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dbKey);
        // replaceSqlParams substitutes the page parameters and system values into the SQL and
        // fills sqlParamsMap with the bound values used by the query below.
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = JmReportUtil.replaceSqlParams(sql, systemParam, JSONArray.parseArray(paramArray), sqlParamsMap, dbParamType, noSql, dbKey);
        } else {
            sql = JmReportUtil.replaceSqlParams(sql, systemParam, null, sqlParamsMap, dbParamType, noSql, dbKey);
        }

        logger.debug("报表查询querySql=>\r\n" + sql);
        String callSql = JmReportUtil.getCallSql(sql);
        // Only the default-database branch reports a total. NoSQL queries written as SQL and file
        // sources are paged with MySQL-style paging because Calcite runs them; native NoSQL
        // queries are not paged.
        if (OkConvertUtils.isNotEmpty(callSql)) {
            //calls存储过程等支持
            List pageList = jmreportDynamicDbUtil.callProcedure(dbKey, callSql, sqlParamsMap);
            result.put("records", JmReportUtil.formatRecords(pageList));
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            List pageList;
            if (RegexMatches.isSqlQuery(sql)) {
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, pageNo, pageSize);
                pageList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } else {
                pageList = jmreportNoSqlService.findList(sql, dbKey);
            }
            result.put("records", JmReportUtil.formatRecords(pageList));
        } else if (jmReportDbSourceService.isFileDataSource(dbKey)) {
            String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, pageNo, pageSize);
            List<Map<String, Object>> dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            result.put("records", JmReportUtil.formatRecords(dataList));
        } else if (OkConvertUtils.isNotEmpty(dbKey)) {
            // A leading WITH clause is split off so createPageSql is applied to the main query
            // only, then the two parts are joined again.
            JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            String[] sqlParts = JdbcSqlUtil.splitWithClause(sql, dbSource.getDbType());
            String withPart = sqlParts[0];
            String mainQuery = sqlParts[1];
            String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, pageNo, pageSize);
            String pageSql = JdbcSqlUtil.joinWithPart(withPart, pagedMainQuery);
            logger.debug("报表查询pageSQL=>\r\n" + pageSql);
            List<Map<String, Object>> pageList = jmreportDynamicDbUtil.queryForList(dbKey, pageSql, sqlParamsMap);
            result.put("records", JmReportUtil.formatRecords(pageList));
        } else {
            MiniDaoPage mapMiniDaoPage = reportDbDao.selectPageBySql(sql, pageNo, pageSize, sqlParamsMap);
            result.put("total", mapMiniDaoPage.getTotal());
            result.put("records", JmReportUtil.formatRecords(mapMiniDaoPage.getResults()));
        }
        return result;
    }

    /**
     * 删除数据列表
     *
     * @param dbId
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delDbData(String dbId) {
        // The dataset is read before deletion so its type and file name are still available
        // afterwards. Dataset, fields and parameters are removed in one transaction. For type "6",
        // the file type saveSingleFilesDataset creates, the file entry is removed through
        // deleteFilesDsFile, which keeps it while another type "5" or "6" dataset's SQL names its
        // table.
        JmReportDb reportDb = getById(dbId);
        reportDbDao.deleteById(dbId);
        reportDbFieldService.deleteByReportId(dbId);
        jmReportParamService.deleteByReportId(dbId);
        if ("6".equals(reportDb.getDbType())) {
            String dbTableFileName = reportDb.getDbTableName();
            this.deleteFilesDsFile(reportDb.getJimuReportId(), dbTableFileName);
        }
    }

    /**
     * 请求API
     *
     * @param api
     * @return
     */
    private JSONObject sendHttpRequest(String api, String method, String token, String paramArray) {
        // System parameters are resolved from the user behind the token, the URL is normalised and
        // single quotes are removed before sending.
        logger.debug("报表API 查询sendHttpRequest 原始API=> " + api);
        Map systemParam = jimuTokenClient.getUserInfo(token);
        api = JmReportUtil.replaceApiSystemParams(api, systemParam, apiBasePath);
        api = JmReportUtil.normalizeApiUrl(api);
        logger.debug("报表API 查询sendHttpRequest 替换后API=> " + api);
        logger.debug("报表API 查询sendHttpRequest Method=> " + method);
        if (api.contains("'")) {
            api = api.replace("'", "");
        }
        String result = new String();
        try {
            // Method "0" sends a GET; every other value sends a POST with a JSON body built from
            // the URL and the parameter array.
            if ("0".equals(method)) {
                result = JmReportUtil.sendGetRequest(api, token);
            } else {
                JSONObject paramJson = JmReportUtil.buildApiParamJson(api, paramArray);
                result = JmReportUtil.sendPostRequest(api, token, paramJson);
            }
            logger.debug("报表API 查询sendHttpRequest result=> " + result);
            JSONObject jsonStr = JSONObject.parseObject(result, Feature.OrderedField);
            // A timeout becomes a JimuReportException, JimuReportExceptions pass through
            // unchanged, and any other failure is printed and the method returns null.
            return jsonStr;
        } catch (ResourceAccessException e) {
            // 连接超时，捕获异常并进行处理
            logger.warn("连接超时:"+e.getMessage(), e);
            throw new JimuReportException("api连接超时，请重试！");
        } catch (JimuReportException e){
            throw e;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析sql
     *
     * @param sql
     * @param dbKey
     * @param paramArray
     * @param type
     * @return
     * @throws JimuReportException
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbKey, Object paramArray, String type, String[] roles) throws JimuReportException {
        // On success the map holds fieldList and paramList; when no row or field can be derived it
        // stays empty, and with type "0" some failures only add a "message" entry instead of
        // throwing.
        Map<String, Object> result = new HashMap<>(5);
        List dataList = new ArrayList<>();
        String token = jimuTokenClient.getToken();
        Map systemParam = null;
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }
        Map sqlParamsMap = new HashMap<>();
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbKey)) {
            dbParamType = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dbKey);
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = JmReportUtil.replaceSqlParams(sql, systemParam, JSONArray.parseArray(paramArray.toString()), sqlParamsMap, dbParamType, noSql, dbKey);
        } else {
            sql = JmReportUtil.replaceSqlParams(sql, systemParam, null, sqlParamsMap, dbParamType, noSql, dbKey);
        }
        // Parameter names are collected from the SQL after substitution.
        List paramList = JmReportUtil.getSqlParamList(sql);

        String callSql = JmReportUtil.getCallSql(sql);
        if (OkConvertUtils.isNotEmpty(callSql)) {
            //calls存储过程等支持
            dataList = jmreportDynamicDbUtil.callProcedure(dbKey, callSql, sqlParamsMap);
            // A procedure that returns no rows is reported with error code 1001.
            if (OkConvertUtils.isEmpty(dataList)) {
                throw new JimuReportException(1001 , "数据为空");
            }
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            // SQL-like text on a NoSQL source is run through Calcite for one row; anything else is
            // sent as a native query, and its errors are rethrown with code 1001.
            if (RegexMatches.isSqlQuery(sql)) {
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } else {
                try {
                    dataList = jmreportNoSqlService.findList(sql, dbKey);
                } catch (Exception e1) {
                    throw new JimuReportException(1001 ,e1.getMessage());
                }
            }
        } else if (jmReportDbSourceService.isFileDataSource(dbKey)) {
            try {
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } catch (Exception e1) {
                // rethrowSqlError throws on every path, turning the failure into a
                // JimuReportException with a readable message.
                rethrowSqlError(e1.getCause(), e1);
                try {
                    dataList = SqlDataParser.parseSqlFields(sql);
                } catch (Exception exception) {
                    logger.warn(exception.getMessage());
                    throw new JimuReportException("解析失败");
                }
            }
            // A query that runs but returns no rows still yields columns: the field names are then
            // taken from the SQL text by SqlDataParser.
            if (OkConvertUtils.isEmpty(dataList)) {
                dataList = SqlDataParser.parseSqlFields(sql);
            }
        } else {
            // 是否开启SQL解析安全模式 查询字段
            boolean sqlParseSafe = reportBaseConfig.getFirewall() != null ?
                    reportBaseConfig.getFirewall().getSqlParseSafe().booleanValue() : false;
            // 是否含有开发角色
            boolean hasIntersection = CommonUtils.hasAnyRole(roles, JmConst.ALLOW_DEV_SQL_ROLES);
            // 是否启用全部查询
            boolean enableQueryAll = reportBaseConfig.getEnableQueryAll();
            // 数据库为空时 全部查询为false
            if (enableQueryAll && OkConvertUtils.isEmpty(dbKey)) {
                enableQueryAll = false;
            }
            if (sqlParseSafe && !hasIntersection && !enableQueryAll) {
                Pattern selectStarPattern = RegexPatterns.SELECT_STAR_PATTERN;
                Matcher matcher = selectStarPattern.matcher(sql.toUpperCase());
                if (matcher.find()) {
                    throw new JimuReportException(1001, "安全模式下不支持select * 开头的SQL语句解析！");
                }
                // 不执行SQL，直接解析SQL语句获取字段
                dataList = SqlDataParser.parseSqlFields(sql);
            } else {
                // Default database: one row is fetched to read the columns. Errors pass through
                // rethrowSqlError, and the outer catch rewraps the resulting JimuReportException
                // with code 1001 and a "解析失败：" prefix.
                if (OkConvertUtils.isEmpty(dbKey)) {
                    try{
                        try {
                            MiniDaoPage mapMiniDaoPage = reportDbDao.selectPageBySql(sql, 1, 1, sqlParamsMap);
                            dataList = mapMiniDaoPage.getResults();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            rethrowSqlError(e1.getCause(), e1);
                            dataList = SqlDataParser.parseSqlFields(sql);
                        }
                        if (OkConvertUtils.isEmpty(dataList)) {
                            dataList = SqlDataParser.parseSqlFields(sql);
                        }
                    }catch(Exception e1){
                        if (e1 instanceof JimuReportException) {
                            throw new JimuReportException(1001, "解析失败：" + e1.getMessage());
                        }
                        Throwable cause = e1.getCause();
                        // With type "0" (as saveSingleFilesDataset passes) errors other than
                        // JimuReportException give a result holding only a message, so the caller
                        // can check fieldList instead of catching.
                        if ("0".equals(type)) {
                            logger.warn(e1.getMessage());
                            result.put("message", "解析失败");
                            return result;
                        }
                        if (cause instanceof SQLSyntaxErrorException) {
                            throw new JimuReportException(e1.getMessage());
                        }else if(e1 instanceof UncategorizedSQLException){
                            throw new JimuReportException("SQL语法错误！");
                        }else {
                            throw new JimuReportException(e1);
                        }
                    }
                }else{
                    // Named source: the WITH clause is split off and only the main query is paged
                    // to one row, as in loadTableData.
                    JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                    String[] sqlParts = JdbcSqlUtil.splitWithClause(sql, dbSource.getDbType());
                    String withPart = sqlParts[0];
                    String mainQuery = sqlParts[1];
                    String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, 1, 1);
                    String pageSql = JdbcSqlUtil.joinWithPart(withPart, pagedMainQuery);
                    try{
                        try {
                            dataList = jmreportDynamicDbUtil.queryForList(dbKey, pageSql, sqlParamsMap);
                        } catch (Exception e1) {
                            //SQL语法异常时，进行抛出明确提示
                            rethrowSqlError(e1.getCause(), e1);
                            try {
                                dataList = SqlDataParser.parseSqlFields(sql);
                            } catch (Exception exception) {
                                logger.warn(exception.getMessage());
                                throw new JimuReportException("解析失败");
                            }
                        }
                        if (OkConvertUtils.isEmpty(dataList)) {
                            dataList = SqlDataParser.parseSqlFields(sql);
                        }
                    }catch(Exception e1){
                        if (e1 instanceof JimuReportException) {
                            throw new JimuReportException(1001, "解析失败：" + e1.getMessage());
                        }
                        if ("0".equals(type)) {
                            logger.warn(e1.getMessage());
                            result.put("message", "解析失败");
                            return result;
                        }
                        // The text checked is the message Spring uses for BadSqlGrammarException.
                        if (e1.getMessage().contains("bad SQL grammar")) {
                            throw new JimuReportException("SQL语法错误！");
                        }else {
                            throw new JimuReportException(e1);
                        }
                    }
                }
            }
        }
        // Columns come from the first row's keys, lowercased and numbered from 1; fieldText keeps
        // the lowercase key. For file sources a key with Chinese characters gets a pinyin field
        // name and keeps the original as fieldNamePhysics. Duplicate pinyin names get suffixes
        // that accumulate: if three keys all become "a_b", they end up "a_b", "a_b1" and "a_b12".
        if (dataList != null && dataList.size() > 0) {
            List fieldList = new ArrayList();
            Map<String, Object> map = (Map<String, Object>) dataList.get(0);
            int orderNum = 1;
            List<String> fieldNames = new ArrayList<>();
            for (Map.Entry entry : map.entrySet()) {
                String key = ((String)entry.getKey()).toLowerCase();
                Map param = new LinkedHashMap();
                String fieldName = key;
                if (jmReportDbSourceService.isFileDataSource(dbKey)) {
                    Matcher chineseMatcher = chinesePattern.matcher(key);
                    if (chineseMatcher.find()) {
                        fieldName = convertChineseToPinyin(key);
                        int i = 1;
                        while (fieldNames.contains(fieldName)) {
                            fieldName = fieldName + i;
                            i++;
                        }
                        fieldNames.add(fieldName);
                    }
                    param.put("fieldNamePhysics", key);
                }
                param.put("fieldName", fieldName);
                param.put("fieldText", key);
                param.put("widgetType", "String");
                param.put("orderNum", orderNum++);
                fieldList.add(param);
            }
            result.put("fieldList", fieldList);
            result.put("paramList", paramList);
        }
        return result;
    }

    private static String convertChineseToPinyin(String content) {
        // Each run of Chinese characters is replaced by its pinyin, lowercased, with an underscore
        // between the syllables of that run; other text is left as is. The matcher is rebuilt
        // after every replaceFirst because the string it scans has changed.
        Matcher matcher = chinesePattern.matcher(content);

        while (matcher.find()) {
            String matchContent = matcher.group();
            content = matcher.replaceFirst(Pinyin.toPinyin(matchContent, "_").toLowerCase());
            matcher = chinesePattern.matcher(content);
        }

        return content;
    }

    /**
     *  SQL异常处理
     * @param cause
     * @param e
     */
    private static void rethrowSqlError(Throwable cause, Exception e) {
        // Throws on every path. A SQLSyntaxErrorException cause reports the root-cause message; an
        // UncategorizedSQLException or a "bad SQL grammar" message prefers a
        // JimuFileDsParseException message found in the cause chain; anything else reports the
        // root-cause message alone.
        String rootMessage = rootCauseMessage(cause != null ? cause : e);
        if (cause instanceof SQLSyntaxErrorException) {
            throw new JimuReportException("SQL语法错误，" + rootMessage);
        }
        if (e instanceof UncategorizedSQLException || e.getMessage().contains("bad SQL grammar")) {
            String detailMsg = findParseErrorMessage(cause);
            throw new JimuReportException("SQL语法错误，" + (OkConvertUtils.isNotEmpty(detailMsg) ? detailMsg : rootMessage));
        }
        throw new JimuReportException(rootMessage);
    }

    /**
     * Walks getCause to the deepest cause, stopping at a self-referencing cause, and uses its
     * message; falls back to the top-level message, then to an empty string.
     */
    private static String rootCauseMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable rootCause = throwable;
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        String message = rootCause.getMessage();
        return OkConvertUtils.isNotEmpty(message) ? message : (throwable.getMessage() != null ? throwable.getMessage() : "");
    }

    /**
     * Searches the cause chain recursively for a JimuFileDsParseException and returns its message,
     * or an empty string when none is found.
     */
    private static String findParseErrorMessage(Throwable e) {
        if (e instanceof JimuFileDsParseException) {
            return e.getMessage();
        } else if (null != e.getCause()) {
            return findParseErrorMessage(e.getCause());
        } else {
            return "";
        }
    }

    /**
     * http请求参数替换
     *
     * @param paramArray
     * @param api
     * @param method
     */
    private String replaceApiParams(Object paramArray, String api, String method) {
        // paramArray is a JSON array of objects with paramName and paramValue; entries missing
        // either are skipped. Placeholders of the form ${name} are replaced by the value, then the
        // value is evaluated with ExpressUtil and its raw text in the URL replaced by the result.
        JSONArray jsonArray = JSONArray.parseArray(String.valueOf(paramArray));
        Map<String, Object> paramsMap = new HashMap(5);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject param = jsonArray.getJSONObject(i);
            Object paramName = param.get("paramName");
            Object paramValue = param.get("paramValue");
            //兼容表单结构
            if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                api = api.replace("${" + paramName + "}", String.valueOf(paramValue));
                api = api.replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
            if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                String valueStr = ExpressUtil.evaluate(String.valueOf(paramValue), null);
                api = api.replace(String.valueOf(paramValue), valueStr);
                // For GET requests a parameter not yet present as "name=" is appended, using "&"
                // when the URL already has a "?" after its first character and "?" otherwise.
                // Example: "/x" with paramName id appends "?id=" plus the evaluated value.
                if (api.indexOf(paramName + "=") < 0 && "0".equals(method)) {
                    if (api.indexOf("?") > 0) {
                        api = api + "&" + paramName + "=" + valueStr;
                    } else {
                        api = api + "?" + paramName + "=" + valueStr;
                    }
                }
            }
        }
        return api;
    }

    /**
     * 动态增加数据源
     *
     * @param dataSource@return
     */
    @Override
    public Result addDataSource(JmReportDataSource dataSource, HttpServletRequest request) {
        // The password is encrypted before saving and the connection counter reset to 0; the
        // cached pool entry for the id is dropped so the next use builds it from the saved record.
        jimuTokenClient.getUsername(request);
        dataSource.setDbPassword(CacheKeyUtil.encrypt(dataSource.getDbPassword()));
        dataSource.setConnectTimes(0);
        this.saveDbSource(dataSource);
        JmreportDataSourceCachePool.removeCache(dataSource.getId());
        return Result.OK("操作成功！", true);
    }

    /**
     * 测试 查询表名
     *
     * @param key
     * @param tableName
     * @return
     */
    @Override
    public List<Map<String, Object>> queryTableName(String key, String tableName) {
        // With no filter the whole list from loadDataSourceTable is returned. Otherwise the filter
        // is compiled as a regular expression, both sides are lowercased and find() is used, so
        // "ord" matches "ORDERS" and "sys_order"; each name is returned once.
        List<Map<String, Object>> tableList = new ArrayList<>();
        List<Map<String, Object>> mapList = this.loadDataSourceTable(key);
        if (OkConvertUtils.isEmpty(tableName)) {
            return mapList;
        }
        List<String> tableNameList = new ArrayList<>();
        Pattern pattern = Pattern.compile(tableName.toLowerCase());
        for (Map<String, Object> map : mapList) {
            Map<String, Object> newMap = new HashMap(5);
            String name = String.valueOf(map.get("name"));
            Matcher matcher = pattern.matcher(name.toLowerCase());
            if (matcher.find()) {
                newMap = map;
                newMap.put("name", map.get("name"));
            }
            if (newMap.size() > 0 && null != newMap && !tableNameList.contains(name)) {
                tableNameList.add(name);
                tableList.add(newMap);
            }
        }
        return tableList;
    }

    @Override
    public void updateById(JmReportDb reportDb) {
        reportDbDao.update(reportDb);
    }

    @Override
    public JmReportDb getById(String apiSelectId) {
        return reportDbDao.get(apiSelectId);
    }

    @Override
    public int getCount(String reportId, String code) {
        return reportDbDao.getCount(reportId, code);
    }

    @Override
    public List<JmReportDb> getListReportDb(String reportId) {
        return reportDbDao.selectList(reportId);
    }

    /**
     * 数据源列表分页
     *
     * @param userName
     * @param pageNo
     * @param pageSize
     * @return
     */
    @Override
    public JmPage<JmReportDataSource> getDataSourceByPages(String userName, Integer pageNo, Integer pageSize) {
        // Lists data sources created by the given user, excluding FILES sources, which are tied to
        // reports; in tenant SaaS mode the tenant id is added as a filter.
        JmReportDataSource source = new JmReportDataSource();
        source.setCreateBy(userName);
        source.setWithoutDbType("FILES");
        String tenantId = "";
        if ("tenant".equals(reportBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            source.setTenantId(tenantId);
        }
        MiniDaoPage<JmReportDataSource> dataSourceList = jimuReportDataSourceDao.getAll(source, pageNo, pageSize);
        JmPage<JmReportDataSource> jmPage = PageConvertUtil.toJmPage(dataSourceList);
        return jmPage;
    }

    @Override
    public Integer getDbCount() {
        return reportDbDao.getDbCount();
    }

    /**
     * 新增/更新报表数据集
     *
     * @param reportDb
     */
    public void upsertDb(JmReportDb reportDb) {
        // An existing shared link is updated with an object carrying only its id and isPage, while
        // other datasets are updated in full. A new dataset receives its snowflake id on the
        // passed object, which callers such as saveDb then read back.
        if (OkConvertUtils.isNotEmpty(reportDb.getId())) {
            if (OkConvertUtils.isNotEmpty(reportDb.getJimuSharedSourceId())) {
                JmReportDb db = new JmReportDb();
                db.setIsPage(reportDb.getIsPage());
                db.setId(reportDb.getId());
                reportDbDao.update(db);
            } else {
                reportDbDao.update(reportDb);
            }
        } else {
            reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(reportDb);
        }
    }

    /**
     * 自动匹配所需字段信息
     *
     * @param api
     * @return
     */
    private JSONObject fetchFieldTextMap(String api) {
        // Only APIs matching the form data pattern are looked up; others give null. The base is
        // everything before "/desform/api/data/" and the form code is the rest without
        // "/queryById". Example: ".../desform/api/data/order/queryById" calls base +
        // "/desform/api/fields/order?subTable=true" with the current token in X-Access-Token.
        Matcher matcher = JmConstPatterns.DESFORM_DATA_API_PATTERN.matcher(api);
        if (!matcher.find()) {
            return null;
        }
        JSONObject fieldObject = new JSONObject();
        String url = api.substring(0, api.indexOf("/desform/api/data/"));
        String desformCode = api.replace(url, "").replace("/desform/api/data/", "").replace("/queryById", "");
        if (OkConvertUtils.isNotEmpty(desformCode)) {
            String getFieldsUrl = url + "/desform/api/fields/" + desformCode + "?subTable=" + true;
            Map paramMap = new HashMap<>();
            paramMap.put("X-Access-Token", jimuTokenClient.getToken());
            ResponseEntity responseEntity = RestTemplateUtil.getWithHeaders(getFieldsUrl, paramMap, String.class);
            String body = (String) responseEntity.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject object = JSONObject.parseObject(body);
                Integer code = object.getInteger("code");
                // On response code 200 each entry of result.fields maps its model (the data key)
                // to its name (the display text); any other code leaves the map empty.
                if (200 == code) {
                    JSONObject jsonObject = object.getJSONObject("result");
                    Object fields = jsonObject.get("fields");
                    if (null != fields) {
                        JSONArray filedJson = JSONArray.parseArray(fields.toString());
                        for (int i = 0; i < filedJson.size(); i++) {
                            String filedText = filedJson.getJSONObject(i).getString("name");
                            String filedName = filedJson.getJSONObject(i).getString("model");
                            fieldObject.put(filedName, filedText);
                        }
                    }
                }
            }
        }
        return fieldObject;
    }

    /**
     * 获取可以共享的数据集分页列表
     *
     * @param pageNo
     * @param pageSize
     * @param name
     * @return
     */
    @Override
    public JmPage<JmReportDb> getJmReportSharedDbPageList(Integer pageNo, Integer pageSize, String name) {
        // A non-empty name is wrapped in percent signs for a LIKE match; an empty one is passed
        // through as given.
        if (OkConvertUtils.isNotEmpty(name)) {
            name = "%" + name + "%";
        }
        MiniDaoPage<JmReportDb> pageList = reportDbDao.getJmReportSharedDbPageList(name, pageNo, pageSize);
        return PageConvertUtil.toJmPage(pageList);
    }

    /**
     * 关联共享数据集
     *
     * @param jmReportDb
     */
    @Override
    public void linkJmReportShareDb(JmReportDb jmReportDb) {
        // Links a shared dataset into a report by copying the source row into a new row with a
        // fresh snowflake id, type "4", this report's id and the source id. A report may link the
        // same source only once.
        String jimuReportId = jmReportDb.getJimuReportId();
        String jimuSharedSourceId = jmReportDb.getJimuSharedSourceId();
        // 查询是否已存在共享数据集
        Long count = reportDbDao.getCountByReportIdAndDbId(jimuReportId, jimuSharedSourceId);
        if (count > 0) {
            throw new JimuReportException("已存在共享数据集！");
        }
        // 查询共享数据集信息
        JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(jimuSharedSourceId);
        // 生成报表 -数据源关联
        if (null == dbDataByReportDbId) {
            throw new JimuReportException("未找到共享数据集！");
        }
        // 数据集编码重复时 追加随机后缀
        String dbCode = dbDataByReportDbId.getDbCode();
        // If the report already uses the source's code, a random suffix from RandomStringUtil is
        // appended; fields and parameters are not copied, since fieldTree and loadDbData read them
        // from the source.
        int codeCount = reportDbDao.getCount(jimuReportId, dbCode);
        if (codeCount > 0) {
            dbCode += RandomStringUtil.getInstance().randomString(4, 1);
        }
        JmReportDb reportDb = new JmReportDb();
        BeanUtils.copyProperties(dbDataByReportDbId, reportDb);
        reportDb.setId(SnowflakeIdWorker.generateId().toString());
        reportDb.setDbCode(dbCode);
        reportDb.setJimuReportId(jmReportDb.getJimuReportId());
        reportDb.setDbType("4");
        reportDb.setJimuSharedSourceId(jimuSharedSourceId);
        reportDbDao.insert(reportDb);
    }

    /**
     * 取消关联共享数据集
     *
     * @param jmReportDb
     */
    @Override
    public void unlinkDbByReportIdAndDbId(JmReportDb jmReportDb) {
        String jimuReportId = jmReportDb.getJimuReportId();
        String jimuSharedSourceId = jmReportDb.getJimuSharedSourceId();
        // Nothing is done unless both the report id and the source id are present.
        if (OkConvertUtils.isNotEmpty(jimuReportId) && OkConvertUtils.isNotEmpty(jimuSharedSourceId)) {
            reportDbDao.unlinkDbByReportIdAndDbId(jimuReportId, jimuSharedSourceId);
        }
    }

    /**
     * 根据数据集id删除数据集
     *
     * @param jmReportDb
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delShareDbByDbId(JmReportDb jmReportDb) {
        String id = jmReportDb.getId();
        // A shared dataset cannot be deleted while any report still links it; otherwise the row,
        // its fields and its parameters are removed in one transaction.
        Long count = reportDbDao.getCountByReportShareSourceId(id);
        if (count > 0) {
            throw new JimuReportException("该共享数据集下存在报表引用，无法删除！");
        }
        reportDbDao.deleteById(id);
        // 字段与参数也需要删除
        reportDbFieldService.deleteByReportId(id);
        jmReportParamService.deleteByReportId(id);
    }

    /**
     * 新增文件数据源表
     * upload
     *
     * @param reportId
     * @param multipartFile
     * @return
     */
    @Override
    public Result<?> addFilesDsTable(String reportId, MultipartFile multipartFile, boolean isSingle) {
        Result result = new Result();
        File uploadedFile = null;
        try {
            // Files are checked by FileSecurityUtil before storage; an empty report id maps to
            // "shared", and files go under filesDataSet/<reportId> with renaming on name clashes.
            if (OkConvertUtils.isEmpty(multipartFile)) {
                return Result.error("请上传文件");
            }
            FileSecurityUtil.checkUploadFile(multipartFile);
            if (OkConvertUtils.isEmpty(reportId)) {
                reportId = "shared";
            }
            String bizPath = "filesDataSet" + File.separator + reportId;
            String url = "";
            logger.debug("文件数据源上传开始");
            url = jimuFileUploadHandler.upload(multipartFile, bizPath, JimuFileUploadHandler.NamesakeStrategy.RENAME_COUNT);
            logger.debug("文件数据源上传开始------------------------------返回url:{}", url);
            uploadedFile = new File(jmReportUploadConfig.getPath().getUpload() + File.separator + url);

            List<FilesDsTable> currentFileTables = new ArrayList<>();
            // 如果是Excel 则读取sheet页
            String fileName = FilenameUtils.getName(url);
            String fileExt = FilenameUtils.getExtension(url);
            String fileBaseName = FilenameUtils.getBaseName(url);
            // Each Excel sheet becomes a table named sheet + "_" + (the last "_" segment of the
            // stored base name, or the whole base name) + "_excel"; JSON and all other files
            // become base + "_json" or base + "_csv". Example: sheet "Sheet1" in stored
            // "sales_2.xlsx" becomes "jmf.Sheet1_2_excel".
            if ("xls".equals(fileExt) || "xlsx".equals(fileExt)) {
                try (Workbook wb = WorkbookFactory.create(uploadedFile);) {
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        Sheet sheet = wb.getSheetAt(i);
                        if (!OkConvertUtils.isEmpty(sheet)) {
                            String tableName = sheet.getSheetName();
                            // 文件名称存在 '_' 时 名称截取后缀
                            if (fileBaseName.contains("_")) {
                                String[] split = fileBaseName.split("_");
                                tableName = tableName + "_" + split[split.length - 1];
                            } else {
                                tableName = tableName + "_" + fileBaseName;
                            }
                            currentFileTables.add(createFilesDsTable(tableName + "_excel", fileName));
                        }
                    }
                }
            } else if ("json".equals(fileExt)) {
                fileBaseName += "_json";
                currentFileTables.add(createFilesDsTable(fileBaseName, fileName));
            } else {
                fileBaseName += "_csv";
                currentFileTables.add(createFilesDsTable(fileBaseName, fileName));
            }

            // Each report has one FILES data source whose dbUrl holds the JSON list of its tables;
            // new tables are appended to that list. dbDriver keeps the storage path, which
            // removeFilesDsEntry uses to find files to delete.
            JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
            List<FilesDsTable> filesDsTables = new ArrayList<>();
            if (null == jmReportDataSource) {
                jmReportDataSource = new JmReportDataSource();
            } else {
                if (OkConvertUtils.isNotEmpty(jmReportDataSource.getDbUrl())) {
                    filesDsTables = JSONArray.parseArray(jmReportDataSource.getDbUrl(), FilesDsTable.class);
                }
            }
            filesDsTables.addAll(currentFileTables);

            jmReportDataSource.setReportId(reportId);
            jmReportDataSource.setDbType("FILES");
            jmReportDataSource.setName(reportId + "文件数据源");
            jmReportDataSource.setDbDriver(bizPath);
            jmReportDataSource.setDbUrl(JSONObject.toJSONString(filesDsTables));
            this.saveDbSource(jmReportDataSource);
            if (OkConvertUtils.isNotEmpty(jmReportDataSource.getId())) {
                JmreportDataSourceCachePool.removeCache(jmReportDataSource.getId());
            }
            // The source is saved with the full table list first; with isSingle only the returned
            // copy is narrowed to the tables from this upload, which saveSingleFilesDataset then
            // reads.
            if (isSingle) {
                jmReportDataSource.setDbUrl(JSONObject.toJSONString(currentFileTables));
            }
            result.setMessage(url);
            result.setSuccess(true);
            result.setResult(jmReportDataSource);
        } catch (Exception e) {
            // On failure the stored file is deleted. A JimuReportException is rethrown; other
            // errors give an unsuccessful result with an empty message.
            if (null != uploadedFile) {
                FileUtil.deleteFile(uploadedFile);
            }
            result.setSuccess(false);
            result.setMessage("");
            logger.error(e.getMessage(), e);
            if(e instanceof JimuReportException) {
                throw (JimuReportException) e;
            }
        }
        return result;
    }

    /**
     * Stored names carry the "jmf." qualifier, and callers place them straight into FROM clauses.
     */
    private static FilesDsTable createFilesDsTable(String tableName, String fileName) {
        FilesDsTable table = new FilesDsTable();
        tableName = "jmf." + tableName;
        table.setName(tableName);
        table.setFileName(fileName);
        return table;
    }

    /**
     * 删除文件数据源表
     *
     * @param reportId
     * @param tableName
     * @return
     */
    @Override
    public Result<?> deleteFilesDsTable(String reportId, String tableName) {
        return removeFilesDsEntry(reportId, tableName, true);
    }

    /**
     * Serves both deletions: byTableName matches entries by table name, otherwise by file name.
     * The substring test on dbUrl skips parsing when the name cannot be present at all.
     */
    private Result<Object> removeFilesDsEntry(String reportId, String name, boolean byTableName) {
        if (OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
        if (null == jmReportDataSource) {
            return Result.OK();
        }
        String dbUrl = jmReportDataSource.getDbUrl();
        if (OkConvertUtils.isEmpty(dbUrl) || !dbUrl.contains(name)) {
            return Result.OK();
        }
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        List<FilesDsTable> willDelTables = filesDsTables.stream().filter(Objects::nonNull)
                .filter(filesDsTable -> {
                    if (byTableName) {
                        return filesDsTable.getName().equals(name);
                    } else {
                        return filesDsTable.getFileName().equals(name);
                    }
                })
                .collect(Collectors.toList());
        if (OkConvertUtils.isEmpty(willDelTables)) {
            return Result.OK();
        }

        // A table stays if its name appears anywhere in the concatenated SQL of the report's type
        // "5" and "6" datasets. If every matching entry is still in use, an error is returned and
        // nothing changes.
        List<JmReportDb> allDbs = reportDbDao.selectList(reportId);
        String allDsSql = "";
        if (OkConvertUtils.isNotEmpty(allDbs)) {
            allDsSql = allDbs.stream().filter(Objects::nonNull)
                    .filter(db -> {
                        return ("6".equalsIgnoreCase(db.getDbType()) ||
                                "5".equalsIgnoreCase(db.getDbType()));
                    })
                    .map(JmReportDb::getDbDynSql)
                    .collect(Collectors.joining());
        }
        Map<String, String> willDelFileNames = new HashMap<>();
        for (FilesDsTable willDelTable : willDelTables) {
            if (allDsSql.contains(willDelTable.getName())) {
                continue;
            }
            filesDsTables.remove(willDelTable);
            willDelFileNames.put(willDelTable.getFileName(), willDelTable.getName());
        }
        if (OkConvertUtils.isEmpty(willDelFileNames)) {
            return Result.error("无法删除" + (byTableName ? "数据表" : "文件") + ",正在被数据集使用");
        }

        jmReportDataSource.setDbUrl(JSONObject.toJSONString(filesDsTables));
        jimuReportDataSourceDao.update(jmReportDataSource);
        // File names still referenced by a remaining entry are not deleted from disk. Example:
        // removing table T1 of a workbook whose second sheet gives T2 drops the T1 entry but keeps
        // the workbook file.
        filesDsTables.forEach(filesDsTable -> {
            if (null != filesDsTable) {
                willDelFileNames.remove(filesDsTable.getFileName());
            }
        });
        if (OkConvertUtils.isNotEmpty(willDelFileNames)) {
            String upload = jmReportUploadConfig.getPath().getUpload();
            if (!upload.endsWith(File.separator)) {
                upload += File.separator;
            }
            // Files are looked up by exact name in the upload path joined with the storage path
            // kept in dbDriver.
            String fileBasePath = jmReportDataSource.getDbDriver();
            for (String willDelFileName : willDelFileNames.keySet()) {
                File[] files = new File(upload + fileBasePath)
                        .listFiles((dir, fileName) -> fileName.equals(willDelFileName));
                if (files != null) {
                    for (File file : files) {
                        FileUtil.deleteFile(file);
                    }
                }
            }
        }
        return Result.OK();
    }

    /**
     * 预览文件数据源数据
     *
     * @param reportId
     * @param tableName
     * @return
     */
    @Override
    public Result<?> previewFilesDsTable(String reportId, String tableName) {
        if (OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
        String dbUrl = jmReportDataSource.getDbUrl();
        if (OkConvertUtils.isEmpty(dbUrl) || !dbUrl.contains(tableName)) {
            return Result.OK();
        }
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        Optional<FilesDsTable> willDelTableOp = filesDsTables.stream()
                .filter(filesDsTable -> null != filesDsTable && filesDsTable.getName().equals(tableName))
                .findFirst();
        if (!willDelTableOp.isPresent()) {
            return Result.OK();
        }
        FilesDsTable table = willDelTableOp.get();
        // The preview runs the table through Calcite and returns at most five rows.
        String querySql = String.format("select * from %s limit 5", table.getName());

        List<Map<String, Object>> datas = jmreportNoSqlService.findListByCalcite(jmReportDataSource.getId(), querySql, new HashMap<String, Object>());

        return Result.OK(datas);
    }

    /**
     * 删除文件数据源文件
     *
     * @param reportId
     * @param fileName
     * @return
     */
    @Override
    public Result<?> deleteFilesDsFile(String reportId, String fileName) {
        return removeFilesDsEntry(reportId, fileName, false);
    }

    /**
     * 保存文件数据集 根据sql构建数据集
     *
     * @param id
     * @param reportId
     * @param dbSource
     * @param roles
     * @param dbChName
     * @return
     */
    @Override
    public Result<?> saveSingleFilesDataset(String id, String reportId, JmreportDynamicDataSourceVo dbSource, String[] roles, String dbChName) {
        // Only FILES sources qualify. The first table in the passed dbUrl (the narrowed list
        // addFilesDsTable returns when isSingle is set) becomes the dataset; a given id updates
        // that dataset, otherwise a new one is created.
        AssertUtil.assertNotEmpty("请上传文件", dbSource);
        AssertUtil.assertNotEmpty("参数异常:报表id", reportId);
        AssertUtil.assertNotEmpty("参数异常:数据源", dbSource.getId());
        JmReportDataSource dataSource = jmReportDbSourceService.getById(dbSource.getId());
        AssertUtil.assertNotEmpty("数据源不存在", dataSource);
        String dbType = dataSource.getDbType();
        AssertUtil.assertEquals("只有文件数据源支持快速创建", "FILES", dbType);
        String dbUrl = dbSource.getDbUrl();
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        AssertUtil.assertNotEmpty("请确保文件格式符合要求", filesDsTables);
        FilesDsTable filesDsTable = filesDsTables.get(0);

         // 2、新建 数据集
        JmReportDb reportDb;
        if (OkConvertUtils.isNotEmpty(id)) {
            reportDb = reportDbDao.get(id);
            AssertUtil.assertNotEmpty("数据集不存在", reportDb);
        } else {
            reportDb = new JmReportDb();
        }

        String sql = String.format("select * from %s", filesDsTable.getName());
        // Type "0" makes parse failures return a message instead of throwing, so the field list
        // assertion below reports them.
        Map<String, Object> map = this.parseReportSql(sql, dbSource.getId(), null, "0", roles);
        List fieldList = (List) map.get("fieldList");
        AssertUtil.assertNotEmpty("解析失败,请检查文件格式符合要求", fieldList);
        String baseFileName = FilenameUtils.getBaseName(filesDsTable.getFileName());

        // 生成编码 首字符串+四位
        String code = baseFileName;
        if (baseFileName.length() > 4) {
            code = baseFileName.substring(0, 4);
        }
        String prefix = "file_";
        code = prefix + convertChineseToPinyin(code);
        int existsNum = 0;
        do {
            code += (existsNum > 0 ? existsNum : "");
            existsNum++;
        } while (this.getCount(reportId, code) != 0);

        reportDb.setDbChName(OkConvertUtils.getString(dbChName, baseFileName));
        reportDb.setDbCode(code);
        reportDb.setDbDynSql(sql);
        reportDb.setDbSource(dbSource.getId());
        reportDb.setDbTableName(filesDsTable.getFileName());
        reportDb.setFieldList(OkConvertUtils.createFromListMap(fieldList, JmReportDbField.class));
        reportDb.setDbType("6");
        reportDb.setIsList("1");
        reportDb.setIsList("1");
        reportDb.setIzSharedSource(0);
        reportDb.setJimuReportId(reportId);
        // saveDb stores the dataset and replaces its field rows with the parsed list.
        this.saveDb(reportDb);
        return Result.OK();
    }

    @Override
    public Result<?> getSingleFilesDataset(String dataSetId) {
        // Returns the dataset's data source with dbUrl narrowed to entries whose file name matches
        // the dataset's file, ignoring case, and with the dataset's display name; the narrowed
        // object is not saved.
        AssertUtil.assertNotEmpty("参数异常:数据集id", dataSetId);
        JmReportDb reportDb = reportDbDao.get(dataSetId);
        String sourceKey = reportDb.getDbSource();
        JmReportDataSource dataSource = jmReportDbSourceService.getById(sourceKey);
        String dbTableFileName = reportDb.getDbTableName();
        String dbChName = reportDb.getDbChName();
        String dbUrl = dataSource.getDbUrl();
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        List<FilesDsTable> filteredTables = filesDsTables.stream()
                .filter(Objects::nonNull)
                .filter(dsTable -> dsTable.getFileName().equalsIgnoreCase(dbTableFileName))
                .collect(Collectors.toList());
        dataSource.setDbUrl(JSONObject.toJSONString(filteredTables));
        dataSource.setDbChName(dbChName);
        return Result.OK(dataSource);
    }
}
