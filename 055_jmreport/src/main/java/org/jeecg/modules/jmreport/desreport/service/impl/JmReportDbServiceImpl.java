/*
 * Manages report datasets (JmReportDb rows, each with field and parameter rows keyed by its id),
 * the data source records they point at, and file-backed data sources built from uploaded Excel,
 * JSON or CSV files. saveDb writes the dataset row first and then replaces its child lists; shared
 * datasets are link rows whose jimuSharedSourceId points at another dataset's definition.
 * qurestechSql, loadTableData and parseReportSql first fill the SQL with parameters. They then
 * pick a backend in a fixed order: a stored-procedure call, a NoSQL source, a file source, the
 * built-in database (no source key) or a dynamic data source by key. API datasets are fetched over
 * HTTP, and only the first record's keys become fields. A file data source keeps its table list as
 * a JSON array in dbUrl and its upload folder in dbDriver; upload, delete, preview and
 * quick-create all read and rewrite those two values.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.github.promeg.pinyinhelper.Pinyin;

import javax.servlet.http.HttpServletRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.modules.jmreport.common.constant.DesformConstants;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.JmSecretKeyUtil;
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
import org.jeecg.modules.jmreport.desreport.util.DaoFormatChecker;
import org.jeecg.modules.jmreport.desreport.util.FileUploadValidator;
import org.jeecg.modules.jmreport.desreport.util.HttpClientUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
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
 * Online数据集配置 service
 *
 */
@Service("jmReportDbServiceImpl")
@Slf4j
public class JmReportDbServiceImpl implements IJmReportDbService {

    /**
     * Matches one or more consecutive characters in the range U+4E00 to U+9FA5. parseReportSql
     * uses it to spot file-source columns whose names need converting, and
     * replaceChineseWithPinyin uses it to find each run to replace.
     */
    private final static Pattern chinesePattern = Pattern.compile("[\u4E00-\u9FA5]+");

    @Autowired
    private IJmReportDbParamService jmReportParamService;
    @Autowired
    private IJmReportDbFieldService reportDbFieldService;
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    /** Taken lazily: the report service uses this service in turn. */
    @Autowired
    @Lazy
    private IJimuReportService jimuReportService;
    /**
     * Not required at startup. The NoSQL and file-source branches below call it, so those paths
     * only work when an implementation is registered.
     */
    @Autowired(required = false)
    @Lazy
    private IJmreportNoSqlService jmreportNoSqlService;
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;
    /**
     * Empty by default. It is passed to JmReportUtil.resolveApiUrl whenever requestApi or
     * loadFieldTitles expands an API address.
     */
    @Value(value = "${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    @Autowired
    private JmReportBaseConfig reportBaseConfig;

    /**
     * Stores uploaded data files. addFilesDsTable gets back a path relative to the upload root in
     * jmReportUploadConfig and joins the two to find the file on disk.
     */
    @Autowired
    JimuFileUploadHandler jimuFileUploadHandler;
    @Autowired
    private JmReportUploadConfig jmReportUploadConfig;

    /**
     * 保存一个DB数据源定义
     *
     * @param reportDb
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public JmReportDb saveDb(JmReportDb reportDb) {
        //如果是分页sql，则把分页字段都设为非分页
        if (String.valueOf(1).equals(reportDb.getIsPage())) {
            // Every dataset already stored under the same report is rewritten with isPage "0".
            // After the incoming one is saved with "1", it is the only paged dataset of that
            // report. If the incoming dataset already exists, it is in this list too and is set
            // back to "1" by the later save.
            List<JmReportDb> jmReportDbList = reportDbDao.selectList(reportDb.getJimuReportId());
            jmReportDbList.forEach(item -> {
                item.setIsPage("0");
                // Normalises a missing source key to an empty string, the same value the else
                // branch below stores when no source is chosen.
                if (OkConvertUtils.isEmpty(item.getDbSource())) {
                    item.setDbSource("");
                }
                // For link rows (jimuSharedSourceId set), saveOrUpdateDb writes only id and
                // isPage, so the linked definition is not touched.
                saveOrUpdateDb(item);
            });
        }
        // Only dbType "0" or "5" gets its dbSourceType recomputed here. Other types keep whatever
        // dbSourceType they were sent with.
        if ("0".equals(reportDb.getDbType()) || "5".equals(reportDb.getDbType())) {
            String dbSourceId = reportDb.getDbSource();
            if (OkConvertUtils.isNotEmpty(dbSourceId)) {
                // First tries the stored data source record and derives the dialect from its JDBC
                // URL with MiniDaoUtil.getDbType.
                JmReportDataSource dataSource = jmReportDbSourceService.getById(dbSourceId);
                if (dataSource != null) {
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(dataSource.getDbUrl()));
                }
                // Falls back to treating the id as a dynamic data source key when no record was
                // found or its URL gave no dialect. getByDbKey must return a value here, because
                // its type is read directly.
                if (OkConvertUtils.isEmpty(reportDb.getDbSourceType())) {
                    JmreportDynamicDataSourceVo dataSourceVo = jmReportDbSourceService.getByDbKey(dbSourceId);
                    reportDb.setDbSourceType(dataSourceVo.getDbType());
                }
            } else {
                //未指定数据源时使用当前系统数据库类型
                String dbType = ReportUtil2.getDatabaseType();
                reportDb.setDbSourceType(dbType);
                reportDb.setDbSource("");
            }
        }
        // 同一报表下已有相同编码的数据集时复用其 id，避免重复创建
        if (OkConvertUtils.isEmpty(reportDb.getId())
                && OkConvertUtils.isNotEmpty(reportDb.getJimuReportId())
                && OkConvertUtils.isNotEmpty(reportDb.getDbCode())) {
            // Runs only for new records that carry both a report id and a code. The first stored
            // dataset of that report with the same code lends its id, so saveOrUpdateDb updates
            // that row instead of inserting. Example: report R already holds code "sales" with id
            // 10; saving a new "sales" for R updates row 10 and its fields and params.
            List<JmReportDb> sameReportDbs = reportDbDao.selectList(reportDb.getJimuReportId());
            if (JmReportUtil.isNotEmptyList(sameReportDbs)) {
                for (JmReportDb exist : sameReportDbs) {
                    if (reportDb.getDbCode().equals(exist.getDbCode())) {
                        reportDb.setId(exist.getId());
                        log.warn("数据集编码[{}]在报表[{}]下已存在(id={})，复用并更新，避免重复创建",
                                reportDb.getDbCode(), reportDb.getJimuReportId(), exist.getId());
                        break;
                    }
                }
            }
        }
        // 保存SQL基本配置
        saveOrUpdateDb(reportDb);

        // 如果是共享数据源，直接返回
        if (OkConvertUtils.isNotEmpty(reportDb.getJimuSharedSourceId())) {
            // For a link row, only isPage was written above. The returned object then receives
            // every bean property of the shared source, including its id, and only this report's
            // dbCode is put back. Field and param lists are not rewritten for links.
            JmReportDb jmReportDb = reportDbDao.get(reportDb.getJimuSharedSourceId());
            String dbCode = jmReportDb.getDbCode();
            BeanUtils.copyProperties(jmReportDb, reportDb);
            reportDb.setDbCode(dbCode);
            return reportDb;
        }

        // Child rows are keyed by the dataset id, which saveOrUpdateDb has just assigned when the
        // record was new.
        String reportId = reportDb.getId();
        //更新字段信息
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        // A null list leaves stored fields untouched. An empty list deletes them all. A non-empty
        // list replaces them all, each re-pointed at this dataset.
        if (fieldList != null) {
            reportDbFieldService.deleteByReportId(reportId);
            if (JmReportUtil.isNotEmptyList(fieldList)) {
                for (JmReportDbField field : fieldList) {
                    field.setJimuReportDbId(reportId);
                }
                reportDbFieldService.saveOrUpdateBatch(fieldList);
            }
        }

        //更新参数信息
        List<JmReportDbParam> paramList = reportDb.getParamList();
        // Same replace-all rule for parameters, with a null searchFlag stored as 0.
        if (paramList != null) {
            jmReportParamService.deleteByReportId(reportId);
            if (JmReportUtil.isNotEmptyList(paramList)) {
                for (JmReportDbParam param : paramList) {
                    param.setJimuReportHeadId(reportId);
                    if (param.getSearchFlag() == null) {
                        param.setSearchFlag(0);
                    }
                }
                jmReportParamService.saveOrUpdateBatch(paramList);
            }
        }

        return reportDb;
    }

    /**
     * 返回栏位树
     *
     * @return
     */
    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Produces one inner list per dataset, each holding a single node map whose "children" are
        // its field nodes. A report with no datasets gives an empty outer list.
        List<List<Map>> resultList = new ArrayList<>();
        JmReportDb reportDb = new JmReportDb();
        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        if (!JmReportUtil.isNotEmptyList(dbList)) {
            return resultList;
        }
        for (JmReportDb db : dbList) {
            String dbCode = db.getDbCode();
            // 是共享数据源，需查询并覆盖
            if ("4".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())) {
                JmReportDb jmReportDb = reportDbDao.get(db.getJimuSharedSourceId());
                if (null != jmReportDb) {
                    BeanUtils.copyProperties(jmReportDb, db);
                    db.setDbCode(dbCode);
                    db.setIzSharedSource(1);
                }
            }
            List<Map> dbMapList = new ArrayList<>();
            Map dbMap = new HashMap(5);
            dbMap.put("dbId", db.getId());
            dbMap.put("expand", true);
            dbMap.put("title", db.getDbChName());
            dbMap.put("code", db.getDbCode());
            dbMap.put("type", db.getDbType());
            dbMap.put("isList", db.getIsList());
            dbMap.put("izSharedSource", db.getIzSharedSource());
            //加入sql，用来解决API的问题
            if (OkConvertUtils.isNotEmpty(db.getDbDynSql())) {
                dbMap.put("dbDynSql", db.getDbDynSql());
            }
            if (OkConvertUtils.isNotEmpty(db.getApiUrl())) {
                dbMap.put("apiUrl", db.getApiUrl());
            }
            if (OkConvertUtils.isNotEmpty(db.getApiMethod())) {
                dbMap.put("apiMethod", db.getApiMethod());
            }
            //存储插件信息
            if (OkConvertUtils.isNotEmpty(db.getDbSource())) {
                dbMap.put("dbSource", db.getDbSource());
            }
            // Fields are read by the node's id, so for resolved links they come from the shared
            // source.
            List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(db.getId());
            List<Map> fileMapList = new ArrayList<>();
            if (JmReportUtil.isNotEmptyList(fieldList)) {
                for (JmReportDbField dbField : fieldList) {
                    Map fieldMap = new HashMap(5);
                    fieldMap.put("expand", true);
                    // Both branches give title the physical fieldName and fieldText the display
                    // text. When text and name are equal, both keys carry the name.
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

        return resultList;
    }

    /**
     * 查询报表是否分页
     *
     * @param reportId
     * @return
     */
    @Override
    public boolean queryIsPage(String reportId, String dbCode) {
        // True when getCountByReportId finds at least one matching row; a count of zero gives
        // false.
        int n = reportDbDao.getCountByReportId(reportId, dbCode);
        boolean bol = false;
        if (n > 0) {
            bol = true;
        }
        return bol;
    }

    /**
     * api配置解析
     *
     * @return
     */
    @Override
    public Map<String, Object> executeSelectApi(String api, String method, String token, String apiConvert, String paramArray) {
        // Calls the API once and turns the response into at most one sample record under
        // "records". parseData later reads element 0 of that list to build the field list.
        Map resultMap = new HashMap(5);
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            // applyParamArray fills ${name} placeholders and, for GET, appends parameters the URL
            // lacks.
            api = applyParamArray(paramArray, api, method);
        }
        // A token=value pair inside the URL overrides the token argument. Example:
        // "...?token='abc'&page=1" is cut from the first "token", split on "&" and "=", stripped
        // of quotes, and token becomes abc. Only a key exactly equal to "token" counts, and an
        // empty value keeps the argument.
        if (api.contains("token")) {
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
        // 请求api获取数据
        JSONObject result = requestApi(api, method, token, paramArray);
        List list = new ArrayList();
        if (result != null && !"".equals(result)) {
            Object json = null;
            String dataJson = new String();
            // Without a converter, only the response's "data" member is used. It is re-serialised
            // with WriteMapNullValue so keys whose value is null still become fields. A missing
            // data member leaves dataJson as an empty string.
            if (OkConvertUtils.isEmpty(apiConvert)) {
                Object data = result.get("data");
                if (null != data) {
                    dataJson = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
                }
                json = JSONObject.parse(dataJson, Feature.OrderedField);
            } else {
                // apiConvert names a Spring bean that must implement ApiDataConvertAdapter. Its
                // getData receives the whole response after RegexMatches.quoteJsonKeys, and
                // String.valueOf of what it returns is parsed as JSON.
                Object bean = JimuSpringContextUtils.getBean(apiConvert);
                if (bean == null || !(bean instanceof ApiDataConvertAdapter)) {
                    throw new JimuReportException(JimuI18nUtils.get("jm.api.apiConverterUnknown2", "api转换器不识别!"));
                }
                JSONObject object = RegexMatches.quoteJsonKeys(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
                ApiDataConvertAdapter adapter = (ApiDataConvertAdapter) bean;
                Object data = adapter.getData(object);
                dataJson = String.valueOf(data);
                json = JSONObject.parse(dataJson, Feature.OrderedField);
            }
            // A JSON object becomes the single record. For an array, only element 0 is kept, and
            // an empty array gives no record. OrderedField and LinkedHashMap keep the key order,
            // because parseData numbers fields in that order. Any other JSON value gives no
            // record.
            Map map = new LinkedHashMap(5);
            if (json instanceof com.alibaba.fastjson.JSONObject) {
                JSONObject jsonObj = JSON.parseObject(dataJson, Feature.OrderedField);
                for (String s : jsonObj.keySet()) {
                    map.put(s, jsonObj.get(s));
                }
                list.add(map);
            } else if (json instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) JSONArray.parse(dataJson, Feature.OrderedField);
                if (jsonArray.size() > 0) {
                    JSONObject first = jsonArray.getJSONObject(0);
                    for (String s : first.keySet()) {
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
     * 加载DB数据源
     *
     * @param dbId
     * @param reportId
     * @return
     */
    @Override
    public Map loadDbData(String dbId, String reportId) {
        // Returns an empty map when no dataset has this id.
        Map resultMap = new HashMap(5);
        JmReportDb reportDb = reportDbDao.get(dbId);
        if (reportDb == null) {
            return resultMap;
        }
        // When the stored row is a shared source, the report's link row (found by report id and
        // this id) supplies id, code, isPage and shared-source id. Fields and params are still
        // read by dbId, that is, from the shared source.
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
     * 初始化数据源
     *
     * @return
     */
    @Override
    public List<JmReportDataSource> initDataSource(String createBy, String tenantId) {
        return this.jmReportDbSourceService.querySourceList(createBy, tenantId);
    }

    /**
     * 保存数据源
     *
     * @param sysDataSource
     */
    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    /**
     * 验证编码是否存在
     *
     * @return true可以使用，false不能使用
     */
    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        // A code is usable when excelQueryCode counts zero sources with it, or when an existing
        // record is saved with its own unchanged code. Example: record 7 stored as "crm" and
        // submitted as "crm" gives true without a count; submitted as "erp", it gives true only if
        // no source has "erp". A given id must match a stored record, since its code is read
        // directly.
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
     * 解析sql配置
     *
     * @param jmReportDb
     * @param paramObject
     * @return
     */
    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb, JSONObject paramObject) {
        // Returns null for a null dataset; otherwise returns the rows from whichever backend
        // dbSource selects below.
        if (jmReportDb == null) {
            return null;
        }
        String sql = jmReportDb.getDbDynSql();
        List<JmReportDbParam> list = dbParamDao.list(jmReportDb.getId());
        // 参数默认值
        JSONObject jsonObject = new JSONObject();
        // Only non-empty stored defaults are collected. The request's values are put over them
        // below, so the request wins on equal names.
        for (JmReportDbParam dbParam : list) {
            if (OkConvertUtils.isNotEmpty(dbParam.getParamValue())) {
                jsonObject.put(dbParam.getParamName(), dbParam.getParamValue());
            }
        }

        String firstGroupField = "";
        String secondGroupField = "";
        String aggregateField = "";
        // chartSetting is removed before the parameters are split and merged, so it never reaches
        // the SQL. Its axisX, series and axisY drive aggregation only in the file-source branch.
        if (paramObject.containsKey("chartSetting")) {
            JSONObject chartSettings = paramObject.getJSONObject("chartSetting");
            firstGroupField = chartSettings.getString("axisX");
            secondGroupField = chartSettings.getString("series");
            aggregateField = chartSettings.getString("axisY");
            paramObject.remove("chartSetting");
        }
        // The "shared_query_param" part of the split is handed to getDbSql as its own argument,
        // separate from the merged parameters.
        Map dbParams = JmReportUtil.splitParamsByDbCode(jmReportDb, paramObject);
        JSONObject paramJson = (JSONObject) dbParams.get("shared_query_param");
        //替换集合，优先使用params
        jsonObject.putAll(paramObject);
        Map sqlParamsMap = new HashMap<>();
        String dbSource = jmReportDb.getDbSource();
        // Selects the placeholder style getDbSql uses when it fills sqlParamsMap: "minidao" for
        // the built-in database (no dbSource), "jdbc" otherwise.
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbSource)) {
            dbParamType = "minidao";
        }
        String baseSql = jimuReportService.getDbSql(jmReportDb, jsonObject, paramJson, new ArrayList<>(), "", sqlParamsMap, dbParamType);
        // A non-empty toJdbcCallSql result means the SQL is a procedure call. This is checked
        // before the source type, so calls go to callProcedure whatever the source is.
        String callSql = JmReportUtil.toJdbcCallSql(baseSql);
        if (OkConvertUtils.isNotEmpty(callSql)) {
            return jmreportDynamicDbUtil.callProcedure(dbSource, callSql, sqlParamsMap);
        } else if (jmReportDbSourceService.isNoSql(dbSource)) {
            return jmreportNoSqlService.findList(baseSql, dbSource);
        } else if (jmReportDbSourceService.isFileDataSource(dbSource)) {
            // fieldMapping maps physical column names to dataset field names, but only where the
            // two differ (for example "销售额" to "xiao_shou_e"). Two fields sharing one physical
            // name make Collectors.toMap throw IllegalStateException.
            List<JmReportDbField> jmReportDbFields = reportDbFieldService.queryFieldsByDbcode(jmReportDb.getJimuReportId(), jmReportDb.getDbCode());
            Map<String, String> fieldMapping = new HashMap<>();
            if (OkConvertUtils.isNotEmpty(jmReportDbFields)) {
                fieldMapping = jmReportDbFields.stream()
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldNamePhysics, JmReportDbField::getFieldName));
            }
            // Aggregation needs both an X axis and a Y axis. Chart settings use dataset field
            // names, so the inverted map turns them back into physical names. Names without an
            // entry pass through unchanged.
            if(OkConvertUtils.isNotEmpty(firstGroupField) && OkConvertUtils.isNotEmpty(aggregateField)){
                // 图表字段名转换为物理字段名
                Map<String, String> physicsFieldMapping = fieldMapping.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));
                firstGroupField = OkConvertUtils.getString(physicsFieldMapping.get(firstGroupField), firstGroupField);
                secondGroupField = OkConvertUtils.getString(physicsFieldMapping.get(secondGroupField),secondGroupField);
                aggregateField = OkConvertUtils.getString(physicsFieldMapping.get(aggregateField), aggregateField);
                // 仅对数据集中已定义的字段做聚合
                if (isDatasetField(firstGroupField, jmReportDbFields) && isDatasetField(aggregateField, jmReportDbFields)) {
                    if (!isDatasetField(secondGroupField, jmReportDbFields)) {
                        secondGroupField = "";
                    }
                    baseSql = buildAggregateSql(baseSql, Arrays.asList(firstGroupField,secondGroupField), aggregateField);
                }
            }
            // The possibly aggregated SQL runs with the bound parameters and the physical-to-field
            // name mapping.
            return jmreportNoSqlService.findListByCalcite(dbSource, baseSql, sqlParamsMap, fieldMapping);
        } else if (OkConvertUtils.isEmpty(jmReportDb.getDbSource())) {
            // 原有内置类型的数据库
            return reportDbDao.selectListBySql(baseSql, sqlParamsMap);
        } else {
            // 动态插件数据库
            return jmreportDynamicDbUtil.queryList(jmReportDb.getDbSource(), baseSql, sqlParamsMap);
        }
    }

    /**
     * True when the name equals the physical or the dataset name of any non-null field. An empty
     * name or a null list gives false.
     */
    private static boolean isDatasetField(String name, List<JmReportDbField> fields) {
        if (OkConvertUtils.isEmpty(name) || fields == null) {
            return false;
        }
        for (JmReportDbField field : fields) {
            if (field != null && (name.equals(field.getFieldNamePhysics()) || name.equals(field.getFieldName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the base query as a subquery, sums the aggregate column under its own name and groups
     * by the non-empty group fields. Example: base "select * from jmf.t", groups [region, ""],
     * aggregate amount gives "SELECT region, SUM(amount) AS amount FROM (select * from jmf.t) AS
     * jmAggQuery GROUP BY region".
     */
    private String buildAggregateSql(String baseSql, List<String> groupFields, String aggregateField) {
        if (baseSql == null || baseSql.trim().isEmpty()) {
            return baseSql;
        }
        if (aggregateField == null || aggregateField.trim().isEmpty()) {
            return baseSql; // 如果聚合字段为空，直接返回原 SQL
        }

        StringBuilder selectClause = new StringBuilder();

        // 添加分组字段
        if (groupFields != null && !groupFields.isEmpty()) {
            // The filtered list replaces the parameter, so the GROUP BY below uses the same
            // columns as the SELECT.
            groupFields = groupFields.stream()
                    .filter(OkConvertUtils::isNotEmpty)
                    .collect(Collectors.toList());
            selectClause.append(String.join(", ", groupFields)).append(", ");
        }

        // 添加聚合函数
        selectClause.append("SUM(").append(aggregateField).append(") AS ").append(aggregateField);

        // 构建最终的 SQL 语句
        StringBuilder aggSql = new StringBuilder();
        // The alias jmAggQuery names the derived table, which is required before it can be used in
        // FROM.
        aggSql.append("SELECT " + selectClause + " FROM (" + baseSql + ") AS jmAggQuery");

        // 添加 GROUP BY 子句
        if (groupFields != null && !groupFields.isEmpty()) {
            String groupByClause = String.join(", ", groupFields);
            aggSql.append(" GROUP BY ").append(groupByClause);
        }

        return aggSql.toString();
    }


    /**
     * 解析api,返回对应的字段
     *
     * @param map
     * @param
     * @return
     */
    @Override
    public List<Map> parseData(Map<String, Object> map, String api) {
        // Builds field definitions from the first sample record produced by executeSelectApi. They
        // keep its key order, are numbered from 1, are typed "String" and are shown. The cast to
        // LinkedHashMap relies on executeSelectApi building its records that way.
        List paramList = new ArrayList();
        ArrayList recordsArray = (ArrayList) map.get("records");
        JSONObject fieldObject = null;
        if(OkConvertUtils.isNotEmpty(api)){
            fieldObject = loadFieldTitles(api);
        }
        if (recordsArray != null && recordsArray.size() >= 1) {
            LinkedHashMap resultMap = (LinkedHashMap) recordsArray.get(0);
            Integer orderNum = 1;
            for (Map.Entry entry : (Set<Map.Entry>) resultMap.entrySet()) {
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
     * 加载数据源模型
     *
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dbKey) {
        // The cached data source model must exist and have a URL, or a JimuReportException is
        // raised. The table-list SQL and dialect both come from the URL. When either is empty,
        // null is returned.
        List tableList = null;
        JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        if (dbSource == null || OkConvertUtils.isEmpty(dbSource.getDbUrl())) {
            log.warn("数据源不存在，dbKey：{}", dbKey);
            throw new JimuReportException(JimuI18nUtils.get("jm.api.dsNotFoundReselect", "数据源不存在，请重新选择数据源！"));
        }
        String dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
        String tableSql = DbSqlUtils.getTableListSql(dbSource.getDbUrl());
        if (OkConvertUtils.isNotEmpty(tableSql) && OkConvertUtils.isNotEmpty(dbType)) {
            // ck行查询
            if (dbType.toLowerCase().contains("clickhouse") || dbSource.getDbUrl().toLowerCase().contains("taos")) {
                tableList = jmreportDynamicDbUtil.queryTableRows(dbKey, tableSql, new HashMap(5));
            } else {
                tableList = jmreportDynamicDbUtil.queryList(dbKey, tableSql, new HashMap(5));
            }
            // Copies the table name into the "name" key that callers such as queryTableName read.
            // These dialects return "NAME" (with "name" as fallback); taos URLs give table_name as
            // bytes, decoded as UTF-8; capitalised dialects use "Name".
            if (DbSqlUtils.isUpperCaseNameDb(dbType) ||
                    dbType.toLowerCase().contains("oscar") ||
                    dbType.toLowerCase().contains("hsqldb") ||
                    dbType.toLowerCase().contains("db2") ||
                    dbType.toLowerCase().contains("h2") ||
                    dbType.toLowerCase().contains("derby") ||
                    dbType.toLowerCase().contains("clickhouse")
            ) {
                for (Map map : (List<Map>) tableList) {
                    map.put("name", OkConvertUtils.isNotEmpty(map.get("NAME")) ? map.get("NAME") : map.get("name"));
                }
            } else if (dbSource.getDbUrl().toLowerCase().contains("taos")) {
                for (Map map : (List<Map>) tableList) {
                    if (map.containsKey("table_name")) {
                        byte[] tableName = (byte[]) map.get("table_name");
                        map.put("name", new String(tableName, StandardCharsets.UTF_8));
                    }
                }
            } else if (DbSqlUtils.isCapitalNameDb(dbType)) {
                for (Map map : (List<Map>) tableList) {
                    map.put("name", map.get("Name"));
                }
            }
        }
        return tableList;
    }

    /**
     * 加载表字段
     *
     * @return
     */
    @Override
    public List<Map<String, Object>> loadDsTableFields(String dbKey, String tableName) {
        // Same source checks as loadDataSourceTable. The column SQL binds tableName and, as
        // schema, the connection's catalog. Null is returned when the URL yields no SQL or
        // dialect.
        List fields = null;
        JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
        if (dbSource == null || OkConvertUtils.isEmpty(dbSource.getDbUrl())) {
            log.warn("数据源不存在，dbKey：{}", dbKey);
            throw new JimuReportException(JimuI18nUtils.get("jm.api.dsNotFoundReselect", "数据源不存在，请重新选择数据源！"));
        }
        String dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
        String tableFieldsSql = DbSqlUtils.getColumnListSql(dbSource.getDbUrl());
        if (OkConvertUtils.isNotEmpty(tableFieldsSql) && OkConvertUtils.isNotEmpty(dbType)) {
            Map params = new HashMap(5);
            params.put("tableName",  tableName);
            params.put("schema", jmreportDynamicDbUtil.getCatalog(dbKey));
            fields = jmreportDynamicDbUtil.queryList(dbKey, tableFieldsSql,params);
            if(OkConvertUtils.isNotEmpty(fields)){
                //适配大写字段查询结果
                fields =(List) fields.stream().map(fieldMap -> {
                    Map newFieldMap = new HashMap(5);
                    ((Map<String, Object>) fieldMap).forEach((key, val) -> {
                        newFieldMap.put(key.toUpperCase(), val);
                    });
                    return newFieldMap;
                }).collect(Collectors.toList());
            }
        }
        return fields;
    }

    /**
     * 加载数据源表的数据
     *
     * @return
     */
    @Override
    public Map<String, Object> loadTableData(String dbKey, String tableName, Integer pageNo, Integer pageSize, String sql, String paramArray) {
        // Returns one page of a query for preview under "records", normalised by
        // JmReportUtil.normalizeResultRows. Only the built-in database branch also returns
        // "total".
        Map result = new HashMap(5);
        String token = jimuTokenClient.getToken();
        // 加入系统变量
        Map systemParam = null;
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }
        Map sqlParamsMap = new HashMap();
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbKey)) {
            dbParamType = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dbKey);
        // paramArray is JSON array text. prepareSqlWithParams takes it together with the current
        // user's variables, rewrites sql and fills sqlParamsMap.
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = JmReportUtil.prepareSqlWithParams(sql, systemParam, JSONArray.parseArray(paramArray), sqlParamsMap, dbParamType, noSql, dbKey);
        } else {
            sql = JmReportUtil.prepareSqlWithParams(sql, systemParam, null, sqlParamsMap, dbParamType, noSql, dbKey);
        }
        log.debug("报表查询querySql=>\r\n" + sql);
        String callSql = JmReportUtil.toJdbcCallSql(sql);
        if (OkConvertUtils.isNotEmpty(callSql)) {
            List pageList = jmreportDynamicDbUtil.callProcedure(dbKey, callSql, sqlParamsMap);
            result.put("records", JmReportUtil.normalizeResultRows(pageList));
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            List pageList;
            if (RegexMatches.isSelectStatement(sql)) {
                // On NoSQL sources only SELECT statements are paged, using MySQL-style paging
                // built from the "jdbc:mysql:" prefix. Other statements go to findList unpaged.
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, pageNo, pageSize);
                pageList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } else {
                pageList = jmreportNoSqlService.findList(sql, dbKey);
            }
            result.put("records", JmReportUtil.normalizeResultRows(pageList));
        } else if (jmReportDbSourceService.isFileDataSource(dbKey)) {
            // File sources are always paged MySQL-style before running.
            String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, pageNo, pageSize);
            List dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            result.put("records", JmReportUtil.normalizeResultRows(dataList));
        } else if (OkConvertUtils.isNotEmpty(dbKey)) {
            JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            // A leading WITH clause is split off so that only the main query is wrapped for
            // paging, then the two are rejoined. A cached model must exist for dbKey, because its
            // type is read directly.
            String[] sqlParts = DbSqlUtils.splitWithClause(sql, dbSource.getDbType());
            String withPart = sqlParts[0];
            String mainQuery = sqlParts[1];
            String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, pageNo, pageSize);
            String pageSql = DbSqlUtils.joinWithClause(withPart, pagedMainQuery);
            log.debug("报表查询pageSQL=>\r\n" + pageSql);
            List pageList = jmreportDynamicDbUtil.queryList(dbKey, pageSql, sqlParamsMap);
            result.put("records", JmReportUtil.normalizeResultRows(pageList));
        } else {
            // 原先的查询方式
            MiniDaoPage mapMiniDaoPage = reportDbDao.selectPageBySql(sql, pageNo, pageSize, sqlParamsMap);
            result.put("total", mapMiniDaoPage.getTotal());
            result.put("records", JmReportUtil.normalizeResultRows(mapMiniDaoPage.getResults()));
        }
        return result;
    }

    /**
     * 删除数据库配置
     *
     * @param dbId
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delDbData(String dbId) {
        // The row is read before deletion so its type and file name are still at hand. The dataset
        // id must exist, because its fields are read directly.
        JmReportDb reportDb = getById(dbId);
        reportDbDao.deleteById(dbId);
        reportDbFieldService.deleteByReportId(dbId);
        jmReportParamService.deleteByReportId(dbId);
        // 静态文件类型的数据集需要删除文件
        if ("6".equals(reportDb.getDbType())) {
            // Removes the dataset's backing file through deleteFilesDsFile. That call keeps the
            // file while another dataset of the report still names one of its tables, and its
            // Result is not checked.
            String dbTableFileName = reportDb.getDbTableName();
            deleteFilesDsFile(reportDb.getJimuReportId(), dbTableFileName);
        }
    }

    /**
     * 加载api数据
     */
    private JSONObject requestApi(String api, String method, String token, String paramArray) {
        // GET is used for method "0" and a JSON POST for any other value. A connection timeout
        // becomes a JimuReportException, and JimuReportException passes through. Any other failure
        // is printed and null is returned, which executeSelectApi treats as no records.
        log.debug("报表API 查询sendHttpRequest 原始API=> " + api);

        Map systemParam = jimuTokenClient.getUserInfo(token);
        api = JmReportUtil.resolveApiUrl(api, systemParam, apiBasePath);
        api = JmReportUtil.toAbsoluteUrl(api);

        log.debug("报表API 查询sendHttpRequest 替换后API=> " + api);
        log.debug("报表API 查询sendHttpRequest Method=> " + method);
        // Single quotes left by quoted placeholders are stripped from the whole URL after variable
        // resolution.
        if (api.contains("'")) {
            api = api.replace("'", "");
        }
        String result = new String();
        // For POST, the body is built from the URL's query parameters together with paramArray by
        // parseUrlParams.
        try {
            if ("0".equals(method)) {
                result = JmReportUtil.httpGetWithToken(api, token);
            } else {
                JSONObject paramJson = JmReportUtil.parseUrlParams(api, paramArray);
                result = JmReportUtil.httpPostJson(api, token, paramJson);
            }
            log.debug("报表API 查询sendHttpRequest result=> " + result);
            return JSONObject.parseObject(result, Feature.OrderedField);
        } catch (ResourceAccessException e) {
            log.warn("连接超时:" + e.getMessage(), e);
            throw new JimuReportException(JimuI18nUtils.get("jm.api.apiTimeout", "api连接超时，请重试！"));
        } catch (JimuReportException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Map<String, Object> parseReportSql(String sql, String dbKey, Object paramArray, String type, String[] roles) throws JimuReportException {
        // Returns "fieldList" (from the first result row) and "paramList" (${...} names) for a SQL
        // text. It tries to run the query for one row and falls back to
        // DaoFormatChecker.parseSqlFields. With type "0", failures on the built-in or dynamic path
        // return {"message": "解析失败"} instead of throwing. Both lists are set only when at least
        // one row or field was found.
        Map result = new HashMap(5);
        List paramList = null;
        List<Map<String, Object>> dataList = new ArrayList<>();
        String token = jimuTokenClient.getToken();
        // 加入系统变量
        Map systemParam = null;
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        }

        Map sqlParamsMap = new HashMap();
        String dbParamType = "jdbc";
        if (OkConvertUtils.isEmpty(dbKey)) {
            dbParamType = "minidao";
        }
        boolean noSql = jmReportDbSourceService.isNoSql(dbKey);
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            sql = JmReportUtil.prepareSqlWithParams(sql, systemParam, JSONArray.parseArray(paramArray.toString()), sqlParamsMap, dbParamType, noSql, dbKey);
        } else {
            sql = JmReportUtil.prepareSqlWithParams(sql, systemParam, null, sqlParamsMap, dbParamType, noSql, dbKey);
        }
        // Parameter names are taken from the prepared SQL, after system variables and paramArray
        // values have been applied.
        paramList = JmReportUtil.extractDollarParamNames(sql);
        String callSql = JmReportUtil.toJdbcCallSql(sql);
        if (OkConvertUtils.isNotEmpty(callSql)) {
            dataList = jmreportDynamicDbUtil.callProcedure(dbKey, callSql, sqlParamsMap);
            // A procedure returning no rows is an error (code 1001), because there is nothing to
            // read field names from.
            if (OkConvertUtils.isEmpty(dataList)) {
                throw new JimuReportException(1001, "数据为空");
            }
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            // NoSQL SELECTs are paged to one row. Other statements run through findList, and their
            // failures are reported as code 1001.
            if (RegexMatches.isSelectStatement(sql)) {
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } else {
                try {
                    dataList = jmreportNoSqlService.findList(sql, dbKey);
                } catch (Exception e) {
                    throw new JimuReportException(1001, e.getMessage());
                }
            }
        } else if (jmReportDbSourceService.isFileDataSource(dbKey)) {
            // If the one-row query on a file source fails, handleSqlException may throw a specific
            // message. Otherwise, and also when no rows come back, the SQL is parsed statically so
            // header-only files still yield fields.
            try {
                String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", sql, 1, 1);
                dataList = jmreportNoSqlService.findListByCalcite(dbKey, pageSql, sqlParamsMap);
            } catch (Exception e) {
                handleSqlException(e.getCause(), e);
                try {
                    dataList = DaoFormatChecker.parseSqlFields(sql);
                } catch (Exception exception) {
                    log.warn(exception.getMessage());
                    throw new JimuReportException(JimuI18nUtils.get("jm.api.parseFail", "解析失败"));
                }
            }
            if (OkConvertUtils.isEmpty(dataList)) {
                dataList = DaoFormatChecker.parseSqlFields(sql);
            }
        } else {
            // In safe-parse mode the SQL is never executed. Safe-parse mode means firewall
            // sqlParseSafe is on, the caller has none of ALLOW_DEV_SQL_ROLES, and query-all is
            // off. The SQL is parsed statically, and anything matching SELECT_ALL is rejected.
            boolean sqlParseSafe=false;
            if(reportBaseConfig.getFirewall()!=null){
                sqlParseSafe=reportBaseConfig.getFirewall().getSqlParseSafe();
            }
            boolean hasIntersection = ReportUtil2.containsAny(roles, JmConst.ALLOW_DEV_SQL_ROLES);
            boolean enableQueryAll=reportBaseConfig.getEnableQueryAll();
            // Query-all only counts for external sources. Example: sqlParseSafe on, roles
            // ["user"], enableQueryAll on but dbKey empty leads to static parsing.
            if(enableQueryAll && OkConvertUtils.isEmpty(dbKey)){
                // 启用了查询所有功能，但是非外部数据源，自动转为非查询所有
                enableQueryAll=false;
            }
            if (sqlParseSafe && !hasIntersection && !enableQueryAll) {
                Pattern selectStarPattern = RegexPatterns.SELECT_ALL;
                Matcher matcher = selectStarPattern.matcher(sql.toUpperCase());
                if (matcher.find()) {
                    throw new JimuReportException(1001, "安全模式下不支持select * 开头的SQL语句解析！");
                }
                dataList = DaoFormatChecker.parseSqlFields(sql);
            } else if (OkConvertUtils.isEmpty(dbKey)) {
                // 原有内置类型的数据库
                try {
                    try {
                        // 获取当前数据库类型，使用对应的分页方式
                        String fieldsDbType = ReportUtil2.getDatabaseType();
                        // Paging follows the built-in database's dialect and defaults to MySQL.
                        // ORDER BY is removed because it does not change which columns come back.
                        String fieldsPageUrl = OkConvertUtils.isNotEmpty(fieldsDbType) ? "jdbc:" + fieldsDbType + ":" : "jdbc:mysql:";
                        // 安全地去除 ORDER BY 子句
                        String fieldsParseSql = sql;
                        try {
                            fieldsParseSql = MiniDaoUtil.removeOrderBy(sql);
                        } catch (Exception e) {
                            log.warn("解析字段去除ORDER BY失败，使用原SQL: {}", e.getMessage());
                        }
                        String fieldsPageSql = MiniDaoUtil.createPageSql(fieldsPageUrl, fieldsParseSql, 1, 1);
                        dataList = reportDbDao.selectListBySql(fieldsPageSql, sqlParamsMap);
                    } catch (Exception e) {
                        // handleSqlException throws for recognised errors, which the outer catch
                        // re-wraps. Otherwise it only logs, and the SQL is parsed statically.
                        e.printStackTrace();
                        handleSqlException(e.getCause(), e);
                        dataList = DaoFormatChecker.parseSqlFields(sql);
                    }
                    if (OkConvertUtils.isEmpty(dataList)) {
                        dataList = DaoFormatChecker.parseSqlFields(sql);
                    }
                } catch (Exception e) {
                    // A JimuReportException is re-thrown as code 1001 with "解析失败：" prefixed.
                    // Otherwise type "0" returns quietly, a SQLSyntaxErrorException cause passes
                    // its message on, and an UncategorizedSQLException becomes the generic syntax
                    // error.
                    if (e instanceof JimuReportException) {
                        throw new JimuReportException(1001, "解析失败：" + e.getMessage());
                    }
                    Throwable cause = e.getCause();
                    if ("0".equals(type)) {
                        log.warn(e.getMessage());
                        result.put("message", "解析失败");
                        return result;
                    } else if (cause instanceof SQLSyntaxErrorException) {
                        throw new JimuReportException(e.getMessage());
                    } else if (e instanceof UncategorizedSQLException) {
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlSyntaxError2", "SQL语法错误！"));
                    } else {
                        throw new JimuReportException(e);
                    }
                }
            } else {
                // 动态插件数据库
                JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                // A cached model must exist for dbKey. The WITH clause is split off, ORDER BY is
                // removed from the main query, and the query is paged to one row in the URL's
                // dialect.
                String[] sqlParts = DbSqlUtils.splitWithClause(sql, dbSource.getDbType());
                String withPart = sqlParts[0];
                String mainQuery = sqlParts[1];
                // 安全地去除 ORDER BY 子句
                try {
                    mainQuery = MiniDaoUtil.removeOrderBy(mainQuery);
                } catch (Exception e) {
                    log.warn("解析字段去除ORDER BY失败，使用原SQL: {}", e.getMessage());
                }
                String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, 1, 1);
                String pageSql = DbSqlUtils.joinWithClause(withPart, pagedMainQuery);
                // Same fallback as the built-in path: recognised errors throw, others fall back to
                // static parsing, and so does an empty result.
                try {
                    try {
                        dataList = jmreportDynamicDbUtil.queryList(dbKey, pageSql, sqlParamsMap);
                    } catch (Exception e) {
                        handleSqlException(e.getCause(), e);
                        try {
                            dataList = DaoFormatChecker.parseSqlFields(sql);
                        } catch (Exception exception) {
                            log.warn(exception.getMessage());
                            throw new JimuReportException(JimuI18nUtils.get("jm.api.parseFail", "解析失败"));
                        }
                    }
                    if (OkConvertUtils.isEmpty(dataList)) {
                        dataList = DaoFormatChecker.parseSqlFields(sql);
                    }
                } catch (Exception e) {
                    // Same error mapping as the built-in path, except that a syntax error is
                    // recognised by "bad SQL grammar" in the message.
                    if (e instanceof JimuReportException) {
                        throw new JimuReportException(1001, "解析失败：" + e.getMessage());
                    }
                    if ("0".equals(type)) {
                        log.warn(e.getMessage());
                        result.put("message", "解析失败");
                        return result;
                    } else if (e.getMessage().contains("bad SQL grammar")) {
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlSyntaxError2", "SQL语法错误！"));
                    } else {
                        throw new JimuReportException(e);
                    }
                }
            }
        }

        // Field names are the first row's keys, lower-cased and kept in map order. Each is
        // numbered from 1 and typed "String", with the key as fieldText.
        if (dataList != null && dataList.size() > 0) {
            List fieldList = new ArrayList();
            Map<String, Object> map = dataList.get(0);
            int orderNum = 1;
            List fieldNames = new ArrayList<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey().toLowerCase();

                Map param = new LinkedHashMap();
                String fieldName = key;
                // For file sources, keys containing the matched characters get a pinyin fieldName,
                // and the original key is kept as fieldNamePhysics. qurestechSql relies on that
                // pair to map columns back.
                if (jmReportDbSourceService.isFileDataSource(dbKey)) {
                    Matcher chineseMatcher = chinesePattern.matcher(key);
                    if (chineseMatcher.find()) {
                        fieldName = replaceChineseWithPinyin(key);
                        int i = 1;
                        //解决字段中文转拼音后的重名问题
                        while (fieldNames.contains(fieldName)) {
                            // Clashes between converted names get a growing suffix. If two columns
                            // both convert to "gong_shi", the second becomes "gong_shi1", and a
                            // third becomes "gong_shi12", because i is appended to the
                            // already-suffixed name.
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

    /**
     * 字符串中文本替换拼音
     *
     * @param content
     * @return
     */
    private static String replaceChineseWithPinyin(String content) {
        // Each run of matched characters is replaced by its pinyin, with syllables joined by "_"
        // and lower-cased. Example: "订单金额2" becomes "ding_dan_jin_e2". Neighbouring text is not
        // separated, so "a订单" becomes "ading_dan".
        Matcher matcher = chinesePattern.matcher(content);
        while (matcher.find()) {
            String matchContent = matcher.group();
            // A fresh matcher is needed after each replacement, because replaceFirst builds a new
            // string and shifts the positions.
            content = matcher.replaceFirst(Pinyin.toPinyin(matchContent, "_").toLowerCase());
            matcher = chinesePattern.matcher(content);
        }
        return content;
    }

    /**
     * 处理SQL查询异常
     */
    private static void handleSqlException(Throwable cause, Exception e) {
        // The message comes from the deepest cause of cause, or of e when cause is null.
        String rootMessage = getRootMessage(cause != null ? cause : e);

        // 处理 GROUP BY 相关错误
        if (rootMessage != null && rootMessage.contains("only_full_group_by")) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlGroupByError", "SQL语法错误：GROUP BY查询时SELECT中的列必须出现在GROUP BY中或使用聚合函数。"));
        }

        // 处理 SQL Server 子查询列别名问题
        if (rootMessage != null && rootMessage.contains("No column name was specified for column")) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlServerAlias", "SQL Server要求所有查询列必须指定别名，请为表达式列添加别名，例如：SELECT count(*) AS total FROM table_name"));
        }

        // A SQLSyntaxErrorException cause is reported with the root message. An
        // UncategorizedSQLException, or a message containing "bad SQL grammar", prefers a
        // JimuFileDsParseException message from the cause chain. Anything else is only logged, and
        // the method returns so the caller can fall back.
        if (cause instanceof SQLSyntaxErrorException) {
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.sqlSyntaxErrorMsg", "SQL语法错误，{0}", rootMessage));
        } else if (e instanceof UncategorizedSQLException || e.getMessage().contains("bad SQL grammar")) {
            String detailMsg = getFileDsErrorMessage(cause);
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.sqlSyntaxErrorMsg", "SQL语法错误，{0}", OkConvertUtils.isNotEmpty(detailMsg) ? detailMsg : rootMessage));
        } else {
            log.warn(rootMessage);
        }
    }

    /**
     * 获取最底层异常的错误信息
     */
    private static String getRootMessage(Throwable throwable) {
        // A null throwable gives "". If the deepest cause has no message, the throwable's own
        // message is used, and "" if that is null too.
        if (throwable == null) {
            return "";
        }
        Throwable rootCause = throwable;
        // Stops when a cause is its own cause, which some exceptions report.
        while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
            rootCause = rootCause.getCause();
        }
        String message = rootCause.getMessage();
        if (OkConvertUtils.isNotEmpty(message)) {
            return message;
        }
        return throwable.getMessage() != null ? throwable.getMessage() : "";
    }

    /**
     * 获取文件型数据源的文件类型错误信息
     *
     * @param e
     * @return
     */
    private static String getFileDsErrorMessage(Throwable e) {
        // Walks the cause chain and returns the first JimuFileDsParseException message, or "" if
        // there is none.
        if (e instanceof JimuFileDsParseException) {
            return e.getMessage();
        } else if (null != e.getCause()) {
            return getFileDsErrorMessage(e.getCause());
        } else {
            return "";
        }
    }


    /**
     * 替换api地址中的参数占位符
     *
     * @param paramArray
     * @return
     */
    private String applyParamArray(Object paramArray, String api, String method) {
        // Only parameters with both a name and a value are applied. Example with GET ("0"):
        // "/list?type=${type}" plus type=A gives "/list?type=A", and a further page=1 missing from
        // the URL gives "/list?type=A&page=1".
        JSONArray jsonArray = JSONArray.parseArray(String.valueOf(paramArray));
        Map map = new HashMap(5);
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject param = jsonArray.getJSONObject(i);
            Object paramName = param.get("paramName");
            Object paramValue = param.get("paramValue");
            if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                // The bare placeholder is replaced first, so a quoted '${x}' keeps its quotes
                // around the value. requestApi later strips single quotes from the whole URL.
                api = api.replace("${" + paramName + "}", String.valueOf(paramValue));
                api = api.replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
            if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                String valueStr = ExpressUtil.resolveExpression(String.valueOf(paramValue), null);
                // The value is run through ExpressUtil.resolveExpression. String.replace then
                // swaps every occurrence of the raw value text in the URL for the result, not only
                // the substituted spot.
                api = api.replace(String.valueOf(paramValue), valueStr);
                // GET请求时把地址中没有的参数追加到地址上
                if (api.indexOf(paramName + "=") < 0) {
                    if ("0".equals(method)) {
                        if (api.indexOf("?") > 0) {
                            api = api + "&" + paramName + "=" + valueStr;
                        } else {
                            api = api + "?" + paramName + "=" + valueStr;
                        }
                    }
                }
            }
        }
        return api;
    }

    @Override
    public Result addDataSource(JmReportDataSource dataSource, HttpServletRequest request) {
        String username = jimuTokenClient.getUsername(request);
        String pwd = dataSource.getDbPassword();
        if (OkConvertUtils.isNotEmpty(pwd)) {
            boolean alreadyEncrypted=false;
            // A password starting with either known prefix counts as already encrypted and is
            // stored unchanged; any other value goes through DbPasswordCipher.encrypt. An empty
            // password is stored as null.
            if(pwd.startsWith(JmSecretKeyUtil.getPasswordPreNew())||pwd.startsWith(JmSecretKeyUtil.getPasswordPre())){
                alreadyEncrypted=true;
            }
            dataSource.setDbPassword(alreadyEncrypted?pwd:DbPasswordCipher.encrypt(pwd));
        } else {
            dataSource.setDbPassword(null);
        }
        dataSource.setConnectTimes(0);

        // 初始化参数检测
        try {
            // An URL rejected by sanitizeJdbcUrl returns an error Result before anything is saved.
            DbSqlUtils.sanitizeJdbcUrl(dataSource.getDbUrl());
        }catch (IllegalArgumentException e){
            return Result.error(e.getMessage());
        }

        saveDbSource(dataSource);
        // The cached connection for this id is dropped after saving, so the next use of an edited
        // source rebuilds it from the stored record.
        JmreportDataSourceCachePool.removeDataSource(dataSource.getId());
        return Result.OK(JimuI18nUtils.get("jm.api.opSuccess", "操作成功！"), true);
    }

    @Override
    public List<Map<String, Object>> queryTableName(String key, String tableName) {
        // With an empty filter the full table list is returned unchanged.
        List tableList = new ArrayList();
        List<Map<String, Object>> mapList = loadDataSourceTable(key);
        if (OkConvertUtils.isEmpty(tableName)) {
            return mapList;
        }
        List tableNameList = new ArrayList();
        // The filter text is lower-cased and used as a regular expression, found anywhere in the
        // lower-cased table name. Example: "ord" matches both "orders" and "t_order_item".
        Pattern pattern = Pattern.compile(tableName.toLowerCase());
        for (Map map : mapList) {
            Map newMap = new HashMap(5);
            String name = String.valueOf(map.get("name"));

            Matcher matcher = pattern.matcher(name.toLowerCase());
            if (matcher.find()) {
                newMap = map;
                newMap.put("name", map.get("name"));
            }

            // Only matched rows are non-empty, and only the first row per name is kept. The kept
            // map is the original row from loadDataSourceTable.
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
        // For link rows the shared source id is returned as the id, so callers load the shared
        // definition's fields and params.
        List<JmReportDb> list = reportDbDao.selectList(reportId);
        // 如果是共享数据集时  获取实际的主键
        for (JmReportDb db : list) {
            if (OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())) {
                db.setId(db.getJimuSharedSourceId());
            }
        }
        return list;
    }

    @Override
    public JmPage<JmReportDataSource> getDataSourceByPages(
            String userName, Integer pageNo, Integer pageSize, String name) {
        // Filters by creator, excludes "FILES" sources, and matches the name as a LIKE pattern
        // such as "%crm%".
        JmReportDataSource source = new JmReportDataSource();
        //数据源要分租户，要根据saas模式区分参数
        source.setCreateBy(userName);
        //文件数据源不在数据源列表中展示
        source.setWithoutDbType("FILES");
        if (OkConvertUtils.isNotEmpty(name)) {
            source.setName("%" + name.trim() + "%");
        }
        String tenantId = "";
        // In "tenant" SaaS mode the list is also limited to the token client's tenant.
        if ("tenant".equals(reportBaseConfig.getSaasMode())) {
            tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            source.setTenantId(tenantId);
        }
        MiniDaoPage dataSourceList = jimuReportDataSourceDao.getAll(source, pageNo, pageSize);
        return PageConvertUtil.toJmPage(dataSourceList);
    }

    @Override
    public JmPage<JmReportDataSource> getMaintainDataSourceByPages(
            String userName, Integer pageNo, Integer pageSize, String name, String type, String keyword) {
        // Same filters as getDataSourceByPages, plus an optional trimmed type (null when blank)
        // and a keyword LIKE pattern.
        JmReportDataSource source = new JmReportDataSource();
        //数据源要分租户，要根据saas模式区分参数
        source.setCreateBy(userName);
        if (OkConvertUtils.isNotEmpty(type)) {
            source.setType(type.trim());
        } else {
            source.setType(null);
        }
        //文件数据源不在数据源列表中展示
        source.setWithoutDbType("FILES");
        if (OkConvertUtils.isNotEmpty(name)) {
            source.setName("%" + name.trim() + "%");
        }
        if(OkConvertUtils.isNotEmpty(keyword)){
            source.setKeyword("%" + keyword.trim() + "%");
        }
        if ("tenant".equals(reportBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            source.setTenantId(tenantId);
        }
        MiniDaoPage dataSourceList = jimuReportDataSourceDao.getAll(source, pageNo, pageSize);
        return PageConvertUtil.toJmPage(dataSourceList);
    }

    @Override
    public Integer getDbCount() {
        return reportDbDao.getDbCount();
    }

    /**
     * An existing id means update and no id means insert. The generated id is set on the passed
     * object, so saveDb can key child rows by it.
     */
    public void saveOrUpdateDb(JmReportDb reportDb) {
        if (OkConvertUtils.isNotEmpty(reportDb.getId())) {
            // For link rows a fresh object carrying only id and isPage is passed, so no other
            // values from the incoming object reach the update.
            if (OkConvertUtils.isNotEmpty(reportDb.getJimuSharedSourceId())) {
                JmReportDb db = new JmReportDb();
                db.setIsPage(reportDb.getIsPage());
                db.setId(reportDb.getId());
                reportDbDao.update(db);
            } else {
                reportDbDao.update(reportDb);
            }
        } else {
            // SnowflakeIdWorker supplies a numeric id, stored as a string.
            reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(reportDb);
        }
    }

    /**
     * 获取api字段解释
     *
     * @param api
     * @return
     */
    private JSONObject loadFieldTitles(String api) {
        // Only URLs matching desformQueryPattern are looked up, and null is returned otherwise.
        // Example: "prefix/desform/api/data/order/queryById" gives base "prefix" and code "order",
        // and the fields are read from "prefix/desform/api/fields/order?subTable=true".
        api = JmReportUtil.resolveApiUrl(api, null, apiBasePath);
        // 表单设计器数据接口
        Pattern pattern = DesformConstants.desformQueryPattern;
        java.util.regex.Matcher matcher = pattern.matcher(api);
        if (!matcher.find()) {
            return null;
        }
        JSONObject fieldObject = new JSONObject();
        // The base is everything before "/desform/api/data/". The code is what remains after
        // removing the base, that segment and any "/queryById".
        String url = api.substring(0, api.indexOf("/desform/api/data/"));
        String desformCode = api.replace(url, "").replace("/desform/api/data/", "").replace("/queryById", "");
        if (OkConvertUtils.isNotEmpty(desformCode)) {
            String getFieldsUrl = url + "/desform/api/fields/" + desformCode + "?subTable=true";
            Map paramMap = new HashMap();
            paramMap.put("X-Access-Token", jimuTokenClient.getToken());
            ResponseEntity responseEntity = HttpClientUtil.getForEntity(getFieldsUrl,paramMap, String.class);
            String body = (String) responseEntity.getBody();
            if (OkConvertUtils.isNotEmpty(body)) {
                JSONObject object = JSONObject.parseObject(body);
                Integer code = object.getInteger("code");
                // On code 200 each field's "model" becomes a key mapped to its "name". Any other
                // answer leaves the object empty, so parseData falls back to the raw keys.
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
     * 共享数据集列表查询接口
     *
     * @param pageNo
     * @param pageSize
     * @param name
     * @return
     */
    @Override
    public JmPage<JmReportDb> getJmReportSharedDbPageList(Integer pageNo, Integer pageSize, String name) {
        // A non-empty name becomes a "%name%" LIKE pattern; an empty one is passed as is.
        if (OkConvertUtils.isNotEmpty(name)) {
            name = "%" + name + "%";
        }
        MiniDaoPage pageList = reportDbDao.getJmReportSharedDbPageList(name, pageNo, pageSize);
        return PageConvertUtil.toJmPage(pageList);
    }

    /**
     * 共享数据集关联添加到报表
     *
     * @param jmReportDb
     */
    @Override
    public void linkJmReportShareDb(JmReportDb jmReportDb) {
        String jimuReportId = jmReportDb.getJimuReportId();
        String jimuSharedSourceId = jmReportDb.getJimuSharedSourceId();
        // A report may link to a given shared source only once, and the shared source must exist.
        Long count = reportDbDao.getCountByReportIdAndDbId(jimuReportId, jimuSharedSourceId);
        if (count > 0) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sharedDbExists", "已存在共享数据集！"));
        }
        // 共享数据集sql定义
        JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(jimuSharedSourceId);
        if (null == dbDataByReportDbId) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sharedDbNotFound", "未找到共享数据集！"));
        }
        String dbCode = dbDataByReportDbId.getDbCode();
        int codeCount = reportDbDao.getCount(jimuReportId, dbCode);
        // If the report already has a dataset with the shared code, four random characters are
        // appended, for example "sales" becoming "sales" plus four characters.
        if (codeCount > 0) {
            dbCode =dbCode+ RandomStringUtil.getInstance().randomStringOfType(4,1);
        }
        // 将共享数据集关联添加至报表数据集中
        JmReportDb reportDb = new JmReportDb();
        // The link row is a full copy of the shared definition with a new id, this report's id,
        // type "4" and the shared id.
        BeanUtils.copyProperties(dbDataByReportDbId,reportDb);
        reportDb.setId(SnowflakeIdWorker.generateId().toString());
        reportDb.setDbCode(dbCode);
        reportDb.setJimuReportId(jmReportDb.getJimuReportId());
        reportDb.setDbType("4");
        reportDb.setJimuSharedSourceId(jimuSharedSourceId);
        reportDbDao.insert(reportDb);
    }

    /**
     * 取消共享数据集关联
     *
     * @param jmReportDb
     */
    @Override
    public void unlinkDbByReportIdAndDbId(JmReportDb jmReportDb) {
        // Does nothing unless both the report id and the shared source id are given.
        String jimuReportId = jmReportDb.getJimuReportId();
        String jimuSharedSourceId = jmReportDb.getJimuSharedSourceId();
        if (OkConvertUtils.isNotEmpty(jimuReportId)  &&  OkConvertUtils.isNotEmpty(jimuSharedSourceId) ) {
            // 删除
            reportDbDao.unlinkDbByReportIdAndDbId(jimuReportId, jimuSharedSourceId);
        }
    }

    /**
     * 删除共享数据集（在共享数据集列表中）
     *
     * @param jmReportDb
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void delShareDbByDbId(JmReportDb jmReportDb) {
        // 删除 要删除的共享数据集信息，还要删除对应报表下字段信息
        String id = jmReportDb.getId();
        // 查看共享数据集是否有被使用的情况
        Long count = reportDbDao.getCountByReportShareSourceId(id);
        // Refuses while any report still links to this shared source. The row, fields and params
        // are then removed in one transaction.
        if (count > 0) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sharedDbInUse", "该共享数据集下存在报表引用，无法删除！"));
        }
        // Fields and params are keyed by the dataset id, so they are removed with the same id.
        reportDbDao.deleteById(id);
        reportDbFieldService.deleteByReportId(id);
        jmReportParamService.deleteByReportId(id);
    }


    /**
     * 添加一个文件数据表
     *
     * @param reportId
     * @param multipartFile
     * @param isSingle      是否只返回当前上传的数据表，而不是返回全部
     * @return
     */
    @Override
    public Result<?> addFilesDsTable(String reportId, MultipartFile multipartFile, boolean isSingle) {
        // Stores the file and registers its tables in the report's FILES data source. Each Excel
        // sheet becomes one table, and any other file becomes a single table. On any failure the
        // stored file is deleted and the result is marked unsuccessful; a JimuReportException is
        // re-thrown, and other exceptions are only logged.
        Result result = new Result();
        File uploadedFile = null;
        try {
            if (OkConvertUtils.isEmpty(multipartFile)) {
                return Result.error(JimuI18nUtils.get("jm.api.uploadFileRequired", JimuI18nUtils.get("jm.api.fileRequired", "请上传文件")));
            }
            FileUploadValidator.validate(multipartFile);
            // Uploads without a report id are filed under "shared", and every other file-source
            // method uses the same default.
            if (OkConvertUtils.isEmpty(reportId)) {
                reportId = "shared";
            }
            final String bizPath = "filesDataSet" + File.separator + reportId;
            String url = "";
            log.debug("文件数据源上传开始");
            // RENAME_COUNT picks a new name when the name is taken, so the returned url, not the
            // original name, drives the table names below.
            url = jimuFileUploadHandler.upload(multipartFile, bizPath, JimuFileUploadHandler.NamesakeStrategy.RENAME_COUNT);
            log.debug("文件数据源上传开始------------------------------返回url:{}", url);
            // 返回一个实际存储路径
            uploadedFile = new File(jmReportUploadConfig.getPath().getUpload() + File.separator + url);
            // 新增的文件数据集
            List<FilesDsTable> currentFileTables = new ArrayList<>();
            String fileName = FilenameUtils.getName(url);
            String fileExt = FilenameUtils.getExtension(url);
            String fileBaseName = FilenameUtils.getBaseName(url);
            // The extension is compared exactly, so only lower-case "xls" and "xlsx" are read as
            // workbooks.
            if ("xls".equals(fileExt) || "xlsx".equals(fileExt)) {
                try (Workbook wb = WorkbookFactory.create(uploadedFile)) {
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        // sheet一页为一个表
                        final Sheet sheet = wb.getSheetAt(i);
                        if(!OkConvertUtils.isEmpty(sheet)){
                            String tableName = sheet.getSheetName();
                            // A sheet table is named sheet name, "_", then the last "_" part of
                            // the stored base name (or the whole base name), then "_excel".
                            // Example: sheet "Q1" in "sales_1.xlsx" gives "Q1_1_excel", and in
                            // "report.xlsx" it gives "Q1_report_excel".
                            if(fileBaseName.contains("_")){
                                String[] split = fileBaseName.split("_");
                                tableName = tableName+"_"+split[split.length-1];
                            }else{
                                tableName = tableName+"_"+fileBaseName;
                            }
                            currentFileTables.add(createFilesDsTable(tableName+"_excel",fileName));
                        }
                    }
                }
            } else {
                // JSON files get "_json" and any other extension gets "_csv".
                if("json".equals(fileExt)){
                    fileBaseName = fileBaseName + "_json";
                }else{
                    fileBaseName = fileBaseName + "_csv";
                }
                // 其他文件为一个表
                currentFileTables.add(createFilesDsTable(fileBaseName, fileName));
            }
            // 1、从数据库查出当前文件数据集下所有数据表
            JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
            List<FilesDsTable> filesDsTables = new ArrayList<>();
            // Each report has at most one FILES data source. A new one is created on the first
            // upload, and otherwise the new tables are added to the stored list.
            if (null == jmReportDataSource) {
                jmReportDataSource = new JmReportDataSource();
            } else {
                if (OkConvertUtils.isNotEmpty(jmReportDataSource.getDbUrl())) {
                    filesDsTables = JSONArray.parseArray(jmReportDataSource.getDbUrl(), FilesDsTable.class);
                }
            }
            //全量数据表
            filesDsTables.addAll(currentFileTables);
            jmReportDataSource.setReportId(reportId);
            jmReportDataSource.setDbType("FILES");
            jmReportDataSource.setName(reportId + "文件数据源");
            // dbDriver stores the relative upload folder, which deleteFilesOrTables later joins to
            // the upload root.
            jmReportDataSource.setDbDriver(bizPath);
            jmReportDataSource.setDbUrl(JSONObject.toJSONString(filesDsTables));
            saveDbSource(jmReportDataSource);
            //清除缓存数据
            if (OkConvertUtils.isNotEmpty(jmReportDataSource.getId())) {
                JmreportDataSourceCachePool.removeDataSource(jmReportDataSource.getId());
            }
            // 如果只需要当前文件，则重置
            if (isSingle) {
                // The full list has already been saved. With isSingle, only the returned copy is
                // narrowed to this upload's tables.
                jmReportDataSource.setDbUrl(JSONObject.toJSONString(currentFileTables));
            }
            result.setMessage(url);
            result.setSuccess(true);
            result.setResult(jmReportDataSource);
        } catch (Exception e) {
            // The stored file is removed when any later step fails, so no orphan file is left.
            if (null != uploadedFile) {
                FileUtils.deleteQuietly(uploadedFile);
            }
            result.setSuccess(false);
            result.setMessage("");
            log.error(e.getMessage(), e);
            if (e instanceof JimuReportException) {
                throw (JimuReportException) e;
            }
        }
        return result;
    }

    /**
     * Table names are stored with the "jmf." prefix, which is how dataset SQL refers to them, for
     * example "select * from jmf.Q1_report_excel".
     */
    private static FilesDsTable createFilesDsTable(String tableName, String fileName) {
        FilesDsTable table = new FilesDsTable();
        // Every stored table name carries this prefix, and previewFilesDsTable and
        // saveSingleFilesDataset put the name into SQL as stored.
        tableName = "jmf." + tableName;
        table.setName(tableName);
        table.setFileName(fileName);
        return table;
    }

    /**
     * 删除一个文件数据表,如果被使用了就不删除
     *
     * @return
     */
    @Override
    public Result<?> deleteFilesDsTable(String reportId, String tableName) {
        return deleteFilesOrTables(reportId, tableName, true);
    }

    /**
     * Removes tables from the report's FILES source either by table name or by file name, and
     * deletes the files no remaining table uses. A missing source, or a dbUrl whose text does not
     * contain the name, returns OK without changes.
     */
    private Result<Object> deleteFilesOrTables(String reportId, String name, boolean byTableName) {
        if (OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
        if (null == jmReportDataSource) {
            return Result.OK();
        }
        final String dbUrl = jmReportDataSource.getDbUrl();
        // A quick text check on the stored JSON before parsing it.
        if (OkConvertUtils.isEmpty(dbUrl) || dbUrl.contains(name) == false) {
            return Result.OK();
        }
        // Matching is exact, on name or fileName depending on byTableName.
        final List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        final List<FilesDsTable> willDelTables = filesDsTables.stream().filter(Objects::nonNull)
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
        // 使用该数据集的报表数据集
        List<JmReportDb> allDbs = reportDbDao.selectList(reportId);
        // The SQL of every type "6" or "5" dataset in the report is joined into one string. A
        // table whose name appears in it is in use and is kept.
        String allDsSql = "";
        if (OkConvertUtils.isNotEmpty(allDbs)) {
            // 文件数据集
            allDsSql = allDbs.stream().filter(Objects::nonNull)
                    .filter(db -> "6".equalsIgnoreCase(db.getDbType()) || "5".equalsIgnoreCase(db.getDbType()))
                    .map(JmReportDb::getDbDynSql).collect(Collectors.joining());
        }
        // 最终要被删除的表名和文件名
        Map<String, String> willDelFileNames = new HashMap<>();
        // 遍历要删除的表
        for (FilesDsTable willDelTable : willDelTables) {
            // Example: file "s.xlsx" holds jmf.A_s_excel and jmf.B_s_excel, and a dataset uses A.
            // Deleting by file removes only B from the list.
            if (allDsSql.contains(willDelTable.getName())) {
                // 数据集使用中
                continue;
            }
            // 从数据表列表中移除
            filesDsTables.remove(willDelTable);
            willDelFileNames.put(willDelTable.getFileName(), willDelTable.getName());
        }
        // When every matched table is in use, nothing is changed and an error naming a table or
        // file is returned.
        if (OkConvertUtils.isEmpty(willDelFileNames)) {
            // 所要删除的表在数据集中都在使用，不可删除
            return Result.error(byTableName ? JimuI18nUtils.get("jm.api.tableInUse", "无法删除数据表,正在被数据集使用") : JimuI18nUtils.get("jm.api.fileInUse", "无法删除文件,正在被数据集使用"));
        } else {
            // 将filesDsTables更新到数据源
            jmReportDataSource.setDbUrl(JSONObject.toJSONString(filesDsTables));
            // The reduced list is saved before any file is touched.
            jimuReportDataSourceDao.update(jmReportDataSource);
            //删除文件；有可能一个文件存了多个表，现在要去执行删除
            // 剩余的不需要删除，只删除多余的，没有使用到的
            filesDsTables.forEach(filesDsTable->{
                // A file still named by a remaining table is taken out of the delete set. In the
                // example above, s.xlsx stays on disk because A still uses it.
                if(null!=filesDsTable){
                    willDelFileNames.remove(filesDsTable.getFileName());
                }
            });
            // Only files left in the set are deleted, looked up by exact name under the upload
            // root plus dbDriver.
            if(OkConvertUtils.isNotEmpty(willDelFileNames)){
                //执行删除所有要删除的文件
                String upload = jmReportUploadConfig.getPath().getUpload();
                // The root gets a trailing separator so it joins cleanly with dbDriver.
                if(!upload.endsWith(File.separator)){
                    upload += File.separator;
                }
                final String fileBasePath = jmReportDataSource.getDbDriver();
                for(String willDelFileName : willDelFileNames.keySet()){
                    // listFiles returns null when the folder is missing, and the null check skips
                    // it.
                    File[] files = new File(upload+ fileBasePath).listFiles((dir, fileName) -> fileName.equals(willDelFileName));
                    if(files!=null){
                        for(File file : files){
                            FileUtils.deleteQuietly(file);
                        }
                    }
                }
            }
        }
        return Result.OK();
    }

    @Override
    public Result<?> previewFilesDsTable(String reportId, String tableName) {
        // Returns at most five rows of the named table. The report must have a FILES source,
        // because its dbUrl is read directly. An unlisted table gives OK with no data.
        if (OkConvertUtils.isEmpty(reportId)) {
            reportId = "shared";
        }
        JmReportDataSource jmReportDataSource = jimuReportDataSourceDao.getFileDataSource(reportId);
        // The data source id is what findListByCalcite receives as its key below.
        final String dbUrl = jmReportDataSource.getDbUrl();
        if (OkConvertUtils.isEmpty(dbUrl) || dbUrl.contains(tableName) == false) {
            return Result.OK();
        }
        final List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        final Optional<FilesDsTable> willDelTableOp = filesDsTables.stream().filter(filesDsTable -> (null != filesDsTable && filesDsTable.getName().equals(tableName)))
                .findFirst();
        if (!willDelTableOp.isPresent()) {
            return Result.OK();
        }
        FilesDsTable table = willDelTableOp.get();
        // The stored "jmf."-prefixed name goes straight into the FROM clause.
        String querySql = String.format("select * from %s limit 5", table.getName());
        List datas = jmreportNoSqlService.findListByCalcite(jmReportDataSource.getId(), querySql, new HashMap());
        return Result.OK(datas);
    }

    @Override
    public Result<?> deleteFilesDsFile(String reportId, String fileName) {
        return deleteFilesOrTables(reportId, fileName, false);
    }

    @Override
    public Result<?> saveSingleFilesDataset(String id, String reportId, JmreportDynamicDataSourceVo dbSource, String[] roles, String dbChName) {
        // Creates or updates a type "6" dataset for the first table in the submitted dbUrl. The
        // stored source must be of type "FILES", and the table list must parse to at least one
        // entry.
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.fileRequired", "请上传文件"), dbSource);
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.paramReportId", "参数异常:报表id"), reportId);
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.paramDs", "参数异常:数据源"), dbSource.getId());
        JmReportDataSource dataSource = jmReportDbSourceService.getById(dbSource.getId());
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.dsNotFound", "数据源不存在"), dataSource);
        String dbType = dataSource.getDbType();
        AssertUtil.assertEquals(JimuI18nUtils.get("jm.api.fileDsOnlyQuick", "只有文件数据源支持快速创建"), "FILES", dbType);
        String dbUrl = dbSource.getDbUrl();
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.fileFormatCheck", "请确保文件格式符合要求"), filesDsTables);
        // Only the first table is used, so for a workbook that is the first sheet listed.
        FilesDsTable filesDsTable = filesDsTables.get(0);
        JmReportDb reportDb;
        if (OkConvertUtils.isNotEmpty(id)) {
            reportDb = reportDbDao.get(id);
            AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.datasetNotExist", "数据集不存在"), reportDb);
        } else {
            reportDb = new JmReportDb();
        }
        String sql = String.format("select * from %s", filesDsTable.getName());
        // Fields come from parseReportSql with type "0", so a failed parse returns no fieldList
        // and the assertion below reports it.
        Map map = this.parseReportSql(sql, dbSource.getId(), null, "0", roles);
        List fieldList = (List) map.get("fieldList");
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.fileParseFail", "解析失败,请检查文件格式符合要求"), fieldList);
        // 文件集编码为文件名称前四个字符转拼音
        String baseFileName = FilenameUtils.getBaseName(filesDsTable.getFileName());
        String code = baseFileName;
        // The code uses at most the first four characters of the file base name, converted to
        // pinyin and prefixed with "file_". Example: "订单明细表" gives "订单明细", then
        // "file_ding_dan_ming_xi".
        if (baseFileName.length() > 4) {
            code = baseFileName.substring(0, 4);
        }
        code = "file_" + replaceChineseWithPinyin(code);
        // 判断是否存在
        int existsNum = 0;
        // Suffixes grow by appending. If "file_abcd" is taken, "file_abcd1" is tried next, then
        // "file_abcd12", because each number is appended to the previous attempt.
        do {
            code = code + String.valueOf(existsNum > 0 ? existsNum : "");
            existsNum++;
        } while (getCount(reportId, code) != 0);
        // The given display name wins, and the file's base name is used otherwise.
        reportDb.setDbChName(OkConvertUtils.getString(dbChName, baseFileName));
        reportDb.setDbCode(code);
        reportDb.setDbDynSql(sql);
        reportDb.setDbSource(dbSource.getId());
        reportDb.setDbTableName(filesDsTable.getFileName());
        // The list is non-null, so saveDb replaces the dataset's stored fields with these.
        reportDb.setFieldList(OkConvertUtils.createFromListMap(fieldList, JmReportDbField.class));
        reportDb.setDbType("6");
        reportDb.setIsList("1");
        reportDb.setIsList("1");
        reportDb.setIzSharedSource(0);
        // 保存
        reportDb.setJimuReportId(reportId);
        this.saveDb(reportDb);
        return Result.OK();
    }

    @Override
    public Result<?> getSingleFilesDataset(String dataSetId) {
        // The dataset and its data source must both exist, because their values are read directly.
        AssertUtil.assertNotEmpty(JimuI18nUtils.get("jm.api.paramDatasetId", "参数异常:数据集id"), dataSetId);
        // 查询
        JmReportDb reportDb = reportDbDao.get(dataSetId);
        String sourceKey = reportDb.getDbSource();
        JmReportDataSource dataSource = jmReportDbSourceService.getById(sourceKey);
        // 获取文件名
        String dbTableFileName = reportDb.getDbTableName();
        // 获取别名
        String dbChName = reportDb.getDbChName();
        // 获取数据源配置
        String dbUrl = dataSource.getDbUrl();
        // The source's table list is narrowed to tables from the dataset's file, compared ignoring
        // case. The source's display name is set to the dataset's name, and the stored record is
        // not written back.
        List<FilesDsTable> filesDsTables = JSONArray.parseArray(dbUrl, FilesDsTable.class);
        List<FilesDsTable> collect = filesDsTables.stream().filter(Objects::nonNull)
                .filter(dsTable -> dsTable.getFileName().equalsIgnoreCase(dbTableFileName))
                .collect(Collectors.toList());
        dataSource.setDbUrl(JSONObject.toJSONString(collect));
        dataSource.setDbChName(dbChName);
        return Result.OK(dataSource);
    }
}
