/*
 * Manages report datasets, meaning the query or API definitions a report reads from, together with
 * their field and parameter rows and the registered data source records. It also runs previews of
 * those definitions. SQL work takes one of four paths: a stored procedure, a NoSQL source, a named
 * dynamic data source paged with dialect-specific SQL, or the default database through the MiniDao
 * DAO. API datasets go through sendApiRequest, and the JSON reply is flattened into a single
 * record map. The class holds no mutable state of its own, only injected collaborators and the
 * apiBasePath setting. saveOrUpdateDb must run before children are written, because it is the step
 * that gives a new dataset its id.
 */
package org.jeecg.modules.jmreport.desreport.service.db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.ApiAssert;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.DesUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.util.DateFormatUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConverter;
import org.jeecg.modules.jmreport.desreport.util.SqlColumnParser;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportNoSqlUtil;
import org.jeecg.modules.jmreport.dyndb.util.JmreportSqlUtils;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;

/**
 * Spring registers this under the explicit bean name "jmReportDbServiceImpl", so lookups by that
 * name find this implementation.
 */
@Service("jmReportDbServiceImpl")
public class JmReportDbServiceImpl implements IJmReportDbService {

    private static final Logger log = LoggerFactory.getLogger(JmReportDbServiceImpl.class);

    /**
     * Accepts one or more letters, digits (in any script) or underscores and nothing else. For
     * example, "user_name" passes, while "name desc" or "t.name" fail on the space or dot.
     * executeSelectSql checks every sort column against it before pasting the name into an order
     * by clause.
     */
    private static final Pattern ORDER_COLUMN_PATTERN = Pattern.compile("^[\\p{L}\\p{N}_]+$");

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

    @Autowired
    private IJimuReportService jimuReportService;

    @Autowired
    private JmreportNoSqlUtil jmreportNoSqlUtil;

    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;

    /**
     * Empty string when the property is not configured; it is passed to
     * DateFormatUtil.replaceApiUrl when API URLs are rewritten.
     */
    @Value("${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    //保存数据集，同时保存数据集参数
    @Override
    @Transactional
    public JmReportDb saveDb(JmReportDb reportDb) {
        //设置当前数据集为主集，其他均设置为从集
        if ("1".equals(reportDb.getIsPage())) {
            // When the incoming dataset is marked "1", every dataset already on the same report is
            // first rewritten as "0". If the incoming dataset already exists it is in this list
            // too and is briefly saved as "0". Its own save further down runs afterwards and
            // writes back its "1", so at most this one dataset ends up marked.
            List<JmReportDb> list = reportDbDao.selectList(reportDb.getJimuReportId());
            list.forEach(l -> {
                l.setIsPage("0");
                // A missing source is stored as an empty string, the same form used below for
                // datasets that run on the default database.
                if (oConvertUtils.isEmpty(l.getDbSource())) {
                    l.setDbSource("");
                }
                this.saveOrUpdateDb(l);
            });
        }
        // Only datasets of type "0" get a database type recorded: the type parsed from the chosen
        // source's URL, or the default database's type when no source is given. If the source id
        // does not resolve to a record, dbSourceType is left as it came in.
        if("0".equals(reportDb.getDbType())){
            String dbSourceId = reportDb.getDbSource();
            if(oConvertUtils.isNotEmpty(dbSourceId)){
                // 查询数据源
                JmReportDataSource dataSource = jmReportDbSourceService.getById(dbSourceId);
                if(dataSource != null){
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(dataSource.getDbUrl()));
                }
            } else {
                reportDb.setDbSourceType(CommonUtils.getDatabaseType());
                reportDb.setDbSource("");
            }
        }
        //保存数据集
        saveOrUpdateDb(reportDb);
        // The id read here exists even for a brand-new dataset, because saveOrUpdateDb has just
        // assigned it; field and parameter rows are keyed by it.
        String dbId = reportDb.getId();
        //保存数据集字段
        reportDbFieldService.deleteByReportId(dbId);
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        if (DateFormatUtil.isNotEmpty(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(dbId);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }
        //保存数据集参数
        jmReportParamService.deleteByReportId(dbId);
        List<JmReportDbParam> paramList = reportDb.getParamList();
        if (DateFormatUtil.isNotEmpty(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(dbId);
                // A missing search flag is stored as 0 rather than null.
                if (param.getSearchFlag() == null) {
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }
        return reportDb;
    }

    /**
     * Builds one inner list per dataset, each holding a single root node with the dataset's id,
     * name, code, type and list flag. The root's children hold one node per field. Each child's
     * title is the field name and its fieldText is the field's text; when the two are equal the
     * name is used for both.
     */
    @Override
    public List<List<Map>> fieldTree(String jimuReportId) {
        List<List<Map>> rptList = new ArrayList<>();
        JmReportDb adm = new JmReportDb();
        List<JmReportDb> dbList = reportDbDao.selectList(jimuReportId);
        if (DateFormatUtil.isNotEmpty(dbList)) {
            for (JmReportDb db : dbList) {
                List<Map> rootList = new ArrayList<>();
                Map<String, Object> sm = new HashMap<String, Object>();
                sm.put("dbId", db.getId());
                sm.put("expand", true);
                sm.put("title", db.getDbChName());
                sm.put("code", db.getDbCode());
                sm.put("type", db.getDbType());
                sm.put("isList", db.getIsList());
                List<JmReportDbField> fields = reportDbFieldService.getByDbId(db.getId());
                List<Map<String, Object>> mapList = new ArrayList<>();
                if (DateFormatUtil.isNotEmpty(fields)) {
                    for (JmReportDbField dbField : fields) {
                        Map<String, Object> m = new HashMap<String, Object>();
                        m.put("expand", true);
                        if (dbField.getFieldName().equals(dbField.getFieldText())) {
                            m.put("title", dbField.getFieldName());
                            m.put("fieldText", dbField.getFieldName());
                        } else {
                            m.put("title", dbField.getFieldName());
                            m.put("fieldText", dbField.getFieldText());
                        }
                        mapList.add(m);
                    }
                }
                sm.put("children", mapList);
                rootList.add(sm);
                rptList.add(rootList);
            }
        }
        return rptList;
    }

    /**
     * True when the DAO count for the report is above zero, false for a count of zero.
     */
    @Override
    public boolean queryIsPage(String jimuReportId) {
        int count = reportDbDao.getCountByReportId(jimuReportId);
        boolean flag = false;
        if (count > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * params must carry jimuReportHeadId, since its toString() is called directly to load that
     * dataset's parameter definitions.
     */
    @Override
    public Map<String, Object> executeSelectSql(String sql, String dbSource, Map<String, Object> params) {
        List<JmReportDbParam> paramList = jmReportParamService.list(params.get("jimuReportHeadId").toString());
        if (paramList != null && paramList.size() > 0) {
            // Each ${name} placeholder is replaced as plain text. The value comes from the request
            // key "self_" + name, else the parameter's stored default, else an empty string. For
            // example, self_limit=10 turns "${limit}" into 10.
            for (JmReportDbParam param : paramList) {
                Object object = params.get("self_" + param.getParamName());
                String paramValue = "";
                if (object != null) {
                    paramValue = object.toString();
                } else if (object == null && oConvertUtils.isNotEmpty(param.getParamValue())) {
                    paramValue = param.getParamValue();
                }
                sql = sql.replace("${" + param.getParamName() + "}", paramValue);
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        // Defaults are page size 10 and page 1 when the request gives no usable number.
        Integer pageSize = oConvertUtils.getInt(params.get("pageSize"), 10);
        Integer pageNo = oConvertUtils.getInt(params.get("pageNo"), 1);
        // Wrapping the SQL as the subquery jeecg_rp_temp lets sorting refer to result column names
        // and keeps "where 1=1" valid whatever the inner SQL contains.
        String querySql = "select * from (" + sql + ") jeecg_rp_temp " + " where 1=1";
        Object column =params.get("column");
        if(column!=null){
            String columnName = column.toString();
            if (!ORDER_COLUMN_PATTERN.matcher(columnName).matches()) {
                throw new JimuReportException("排序字段不合法");
            }
            // Only "desc" (any case, surrounding spaces ignored) sorts descending. Anything else,
            // including a missing order (String.valueOf(null) gives "null"), sorts ascending.
            String order = "desc".equalsIgnoreCase(String.valueOf(params.get("order")).trim()) ? "desc" : "asc";
            querySql+= " order by jeecg_rp_temp."+columnName+" "+order;
        }
        log.info("报表查询sql=>\r\n" +querySql);
        // With a named source, the total comes from a separate count query built from the unsorted
        // original SQL, and paging SQL is generated for the dialect of that source's URL. The
        // default database path gets total and rows from one DAO page call.
        if (oConvertUtils.isNotEmpty(dbSource)) {
            String countSql = JmreportSqlUtils.getCountSql(sql);
            Map<String, Object> map = (Map<String, Object>) jmreportDynamicDbUtil.findOne(dbSource,countSql);
            resultMap.put("total", map.get("total"));
            JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
            String sqlPage = MiniDaoUtil.createPageSql(dataSourceModel.getDbUrl(),querySql, pageNo, pageSize);
            List<Map<String, Object>> dbList2 = jmreportDynamicDbUtil.findList(dbSource, sqlPage);
            List<Map<String, Object>> dbList = DateFormatUtil.formatListData(dbList2);
            resultMap.put("records", dbList);
        } else {
            MiniDaoPage minidaoPage = reportDbDao.selectPageBySql(querySql, pageNo, pageSize);
            resultMap.put("total", minidaoPage.getTotal());
            List<Map<String, Object>> dbList = DateFormatUtil.formatListData(minidaoPage.getResults());
            resultMap.put("records", dbList);
        }
        return resultMap;
    }

    /**
     * Fills ${name} placeholders in the URL from the parameter array, picks up a token written
     * into the URL, calls the API, and returns at most one record under "records".
     */
    @Override
    public Map<String, Object> executeSelectApi(String url, String method, String token, String dataConvert, String paramArrayObject) {
        Map<String, Object> result = new HashMap<>();
        String conversionUrl = url;
        if (oConvertUtils.isNotEmpty(paramArrayObject)) {
            conversionUrl = replaceParamPlaceholders(paramArrayObject, url);
        }
        // Scans from the first "token" in the URL, splitting on "&" and "=". Only a piece whose
        // key is exactly "token" counts, so a match inside "accesstoken=..." yields key
        // "accesstoken" and is ignored. Quotes are stripped from the value, so "token='abc'" gives
        // abc, and a non-empty value overrides the token argument.
        if (conversionUrl.contains("token")) {
            String textSub = conversionUrl.substring(conversionUrl.indexOf("token"), conversionUrl.length());
            String[] textArray = textSub.split("&");
            for (String s : textArray) {
                String[] textSplitArray = s.split("=");
                if (textSplitArray.length > 1) {
                    if (textSplitArray[0].equals("token")) {
                        textSplitArray[1] = textSplitArray[1].replace("'", "").replace("'", "");
                        textSplitArray[1] = textSplitArray[1].replaceAll("\"", "");
                        if (oConvertUtils.isNotEmpty(textSplitArray[1])) {
                            token = textSplitArray[1];
                        }
                    }
                }
            }
        }
        // sendApiRequest returns null when the call fails for a reason other than a timeout; in
        // that case no record is added and "records" is formatted from an empty list.
        JSONObject resultJson = sendApiRequest(conversionUrl, method, token);
        List<Map<String, Object>> dbList = new ArrayList<Map<String, Object>>();
        if (resultJson != null && !"".equals(resultJson)) {
            Object resultData = null;
            String resultStr = new String();
            Object obj;
            // Without a converter, the reply's "data" member is re-serialised with nulls kept.
            // With one, dataConvert is looked up as a Spring bean name, and the bean must
            // implement ApiDataConvertAdapter or the call fails with an exception.
            if (oConvertUtils.isEmpty(dataConvert)) {
                Object data = resultJson.get("data");
                if (null != data) {
                    resultStr = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
                }
                obj = JSONObject.parse(resultStr, Feature.OrderedField);
            } else {
                Object bean = JimuSpringContextUtils.getBean(dataConvert);
                if (bean != null && bean instanceof ApiDataConvertAdapter) {
                    JSONObject r = RegexMatches.parseJsonObject(resultJson.toJSONString());
                    resultStr = String.valueOf(((ApiDataConvertAdapter) bean).getData(r));
                    obj = JSONObject.parse(resultStr, Feature.OrderedField);
                } else {
                    throw new JimuReportException("api转换器不识别!");
                }
            }
            // Only one record is built. An object contributes its own keys; an array contributes
            // only its first element, and an empty array contributes nothing. OrderedField parsing
            // plus the LinkedHashMap keep keys in reply order, which later becomes column order.
            Map<String, Object> map = new LinkedHashMap<>();
            if (obj instanceof com.alibaba.fastjson.JSONObject) {
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSON.parseObject(resultStr, Feature.OrderedField);
                Set<String> keySet = jsonObject.keySet();
                for (String key : keySet) {
                    map.put(key, jsonObject.get(key));
                }
                dbList.add(map);
            } else if (obj instanceof com.alibaba.fastjson.JSONArray) {
                com.alibaba.fastjson.JSONArray jsonArray = (com.alibaba.fastjson.JSONArray) com.alibaba.fastjson.JSONArray.parse(resultStr, Feature.OrderedField);
                if (jsonArray.size() > 0) {
                    com.alibaba.fastjson.JSONObject jsonObject = (com.alibaba.fastjson.JSONObject) jsonArray.getJSONObject(0);
                    Set<String> keySet = jsonObject.keySet();
                    for (String key : keySet) {
                        map.put(key, jsonObject.get(key));
                    }
                    dbList.add(map);
                }
            }
        }
        result.put("records", DateFormatUtil.formatListData(dbList));
        return result;
    }

    /**
     * 初始化字段数据
     *
     * @param sql
     * @param dbKey
     * @return
     */
    private List<String> queryColumnNames(String sql, String dbKey) {
        //获取字段列表(自定义sql)
        if (oConvertUtils.isEmpty(sql)) {
            // Returns null for blank SQL instead of querying.
            return null;
        }
        // Runs the SQL on the default database limited to page 1 with size 1, then lower-cases the
        // first row's keys to use as column names. A query returning no rows raises an exception,
        // because no keys can be read.
        List<Map<String, Object>> columnList = reportDbDao.selectPageBySql(sql, 1, 1).getResults();
        if (columnList.size() < 1) {
            throw new JimuReportException("该报表sql没有数据");
        }
        Set<String> keySet = columnList.get(0).keySet();
        List<String> list = new ArrayList<String>();
        for (String key : keySet) {
            list.add(key.toLowerCase());
        }
        return list;
    }

    @Override
    public Map loadDbData(String dbId) {
        Map<String, Object> resultData = new HashMap<>();
        JmReportDb reportDb = reportDbDao.get(dbId);
        if (reportDb == null) {
            return resultData;
        }
        List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(dbId);
        List<JmReportDbParam> paramList = jmReportParamService.list(dbId);
        resultData.put("dbId", dbId);
        resultData.put("reportDb", reportDb);
        resultData.put("fieldList", fieldList);
        resultData.put("paramList", paramList);
        return resultData;
    }

    @Override
    public List<JmReportDataSource> initDataSource(String userName) {
        // Passwords stored with the "@JimuReport" marker are returned with the marker removed and
        // the rest AES-encrypted with its prefix. Only the returned objects change; nothing is
        // saved here.
        List<JmReportDataSource> dataList = jmReportDbSourceService.querySourceList(userName);
        if (oConvertUtils.isNotEmpty(dataList)) {
            for (JmReportDataSource dataSource : dataList) {
                String code = dataSource.getDbPassword();
                if (code.startsWith("@JimuReport")) {
                    dataSource.setDbPassword(AesCryptoUtil.encryptWithPrefix(code.replace("@JimuReport", "")));
                }
            }
        }
        return dataList;

    }

    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);

    }

    /**
     * Decides whether a data source code may be used, returning true when it is free or unchanged.
     */
    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        boolean flag = false;
        Integer times = 0;
        // When editing a record whose stored code equals the submitted one, the answer is true
        // without a lookup. In every other case (new record, stored code null, or code changed)
        // the answer is true only when excelQueryCode returns 0 for the submitted code. For
        // example, renaming "ds1" to "ds2" passes only if "ds2" has no matches.
        if (oConvertUtils.isNotEmpty(sysDataSource.getId())) {
            JmReportDataSource sysDataSource1 = jmReportDbSourceService.selectById(sysDataSource.getId());
            if (sysDataSource1.getCode() != null) {
                if (!sysDataSource1.getCode().equals(sysDataSource.getCode())) {
                    times = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                    if (times == 0) {
                        flag = true;
                    }
                } else {
                    flag = true;
                }
            } else {
                times = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                if (times == 0) {
                    flag = true;
                }
            }
        } else {
            times = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if (times == 0) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());

    }

    /**
     * Returns null for a null dataset.
     */
    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb reportDb) {
        if (reportDb == null) {
            return null;
        }
        String sql = reportDb.getDbDynSql();
        // Stored default values of the dataset's parameters are collected by name, skipping empty
        // ones. getBaseSql then builds the final SQL from the dataset and these values, and that
        // SQL runs on the default database or on the dataset's own source.
        List<JmReportDbParam> paramList = dbParamDao.list(reportDb.getId());
        JSONObject param = new JSONObject();
        for (JmReportDbParam jmReportDbParam : paramList) {
            if (oConvertUtils.isNotEmpty(jmReportDbParam.getParamValue())) {
                param.put(jmReportDbParam.getParamName(), jmReportDbParam.getParamValue());
            }
        }
        sql = jimuReportService.getBaseSql(reportDb, param);
        List<Map<String, Object>> result;
        if (oConvertUtils.isEmpty(reportDb.getDbSource())) {
            result = reportDbDao.selectListBySql(sql);
        } else {
            result = jmreportDynamicDbUtil.findList(reportDb.getDbSource(), sql);
        }
        return result;
    }

    /**
     * Builds field descriptors from the keys of the first record only. "records" must be an
     * ArrayList of LinkedHashMap, or the cast fails.
     */
    @Override
    public List<Map> parseData(Map<String, Object> resultData) {
        List<Map> dataList = new ArrayList<Map>();
        @SuppressWarnings("unchecked")
        ArrayList<LinkedHashMap<String, Object>> records = (ArrayList<LinkedHashMap<String, Object>>) resultData.get("records");
        if (records == null || records.size() < 1) {
            return dataList;
        }
        LinkedHashMap<String, Object> linkedHashMap = records.get(0);
        // Numbering starts at 1 in key order, so a first record {id, name} yields id with orderNum
        // 1 and name with orderNum 2. Every field is typed "String" and shown.
        Integer aa = 1;
        for (Map.Entry<String, Object> entry : linkedHashMap.entrySet()) {
            String fieldName = entry.getKey();
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("fieldName", fieldName);
            map.put("fieldText", fieldName);
            map.put("widgetType", "String");
            map.put("isShow", true);
            map.put("orderNum", aa++);
            dataList.add(map);
        }
        return dataList;
    }

    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dbSourceId) {
        List<Map<String, Object>> tableList = null;
        JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceId);
        String dbType = MiniDaoUtil.getDbType(dbSource.getDbUrl());
        String tableSql = JmreportSqlUtils.getAllTableSql(dbSource.getDbUrl());
        if (oConvertUtils.isNotEmpty(tableSql)) {
            tableList = jmreportDynamicDbUtil.findList(dbSourceId, tableSql);
            //转换为统一格式
            if (JmreportSqlUtils.dbTypeIsOracle(dbType) || dbType.toLowerCase().contains("oscar")
                    || dbType.toLowerCase().contains("hsqldb")
                    || dbType.toLowerCase().contains("db2")
                    || dbType.toLowerCase().contains("h2")
                    || dbType.toLowerCase().contains("derby")) {
                // For these database types the listing columns come back as COMMENTS and NAME;
                // they are copied to Comment and Name so callers such as queryTableName read one
                // set of keys.
                for (Map<String, Object> t : tableList) {
                    t.put("Comment", t.get("COMMENTS"));
                    t.put("Name", t.get("NAME"));
                }
            } else if (JmreportSqlUtils.dbTypeIsPostgre(dbType)) {
                // PostgreSQL returns lowercase comment and name, which are copied to the same
                // Comment and Name keys.
                for (Map<String, Object> t : tableList) {
                    t.put("Comment", t.get("comment"));
                    t.put("Name", t.get("name"));
                }
            }
        }
        return tableList;
    }

    /**
     * Takes the current user's token and, if one exists, the user info it maps to. That info is
     * used as header values when filling placeholders in the SQL.
     */
    @Override
    public Map<String/*表格数据*/, Object> loadTableData(String dbSourceId, String tableName, Integer pageNo, Integer pageSize, String sql, String paramArrayObject) {
        String querySql = sql;
        Map<String, Object> resultData = new HashMap<>();
        // 获取登录token
        String token = jimuTokenClient.getToken();
        Map<String, Object> headers = null;
        if (oConvertUtils.isNotEmpty(token)) {
            headers = jimuTokenClient.getUserInfo(token);
        }
        querySql = DateFormatUtil.replaceSqlPlaceholders(querySql, headers, (Object) paramArrayObject);
        log.info("报表查询querySql=>\r\n" +querySql);
        // The checks run in a fixed order: a procedure call wins first, then a NoSQL source, then
        // a named source, then the default database. Only the default-database path puts "total"
        // into the result.
        String procedure = DateFormatUtil.getProcedureSql(querySql);
        if (StringUtils.isNotBlank(procedure)) {
            List<Map<String, Object>> list = jmreportDynamicDbUtil.executeProcedure(dbSourceId, procedure);
            resultData.put("records", DateFormatUtil.formatListData(list));
        } else if(jmreportNoSqlUtil.isNoSql(dbSourceId)){
            // 是否是nosql
            List<Map<String, Object>> list = jmreportNoSqlUtil.findList(querySql, dbSourceId);
            resultData.put("records", DateFormatUtil.formatListData(list));
        }else if (oConvertUtils.isNotEmpty(dbSourceId)) {
            // Paging SQL is generated for the dialect of the source's URL. No count query runs on
            // this path, so only records are returned.
            JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceId);
            String sqlPage = MiniDaoUtil.createPageSql(dataSourceModel.getDbUrl(), querySql, pageNo, pageSize);
            log.info("报表查询pageSQL=>\r\n" +sqlPage);
            List<Map<String, Object>> dbList = jmreportDynamicDbUtil.findList(dbSourceId, sqlPage);
            resultData.put("records", DateFormatUtil.formatListData(dbList));
        } else {
            MiniDaoPage minidaoPage = reportDbDao.selectPageBySql(querySql, pageNo, pageSize);
            resultData.put("total", minidaoPage.getTotal());
            resultData.put("records", DateFormatUtil.formatListData(minidaoPage.getResults()));
        }
        return resultData;
    }

    //删除数据集，同时删除其字段和参数
    @Override
    @Transactional
    public void delDbData(String dbId) {
        // All three deletes run in one transaction, so a failure in any of them rolls back the
        // others.
        reportDbDao.deleteById(dbId);
        reportDbFieldService.deleteByReportId(dbId);
        jmReportParamService.deleteByReportId(dbId);

    }

    /**
     * Rewrites the URL, sends the request and parses the reply as ordered JSON.
     */
    private JSONObject sendApiRequest(String url, String method, String token) {
        log.info("报表API 查询sendHttpRequest 原始API=> " + url);
        // Placeholders in the URL are filled from the token's user info and apiBasePath, then
        // passed through the compatibility conversion. Any single quotes left over are removed
        // before the request.
        String conversionUrl = DateFormatUtil.apiUrlCompatibleConversion(DateFormatUtil.replaceApiUrl(url, jimuTokenClient.getUserInfo(token), apiBasePath));
        log.info("报表API 查询sendHttpRequest 替换后API=> " + conversionUrl);
        log.info("报表API 查询sendHttpRequest Method=> " + method);
        if (conversionUrl.contains("'")) {
            conversionUrl = conversionUrl.replace("'", "");
        }
        String json = new String();
        try {
            // Method "0" sends a GET request. Any other value sends a POST whose body
            // DateFormatUtil derives from the converted URL.
            if ("0".equals(method)) {
                json = DateFormatUtil.sendGet(conversionUrl, token);
            } else {
                json = DateFormatUtil.sendPost(conversionUrl, token, DateFormatUtil.getRequestBody(conversionUrl));
            }
            log.info("报表API 查询sendHttpRequest result=> " + json);
            return JSONObject.parseObject(json, Feature.OrderedField);
        } catch (ResourceAccessException e) {
            log.warn("连接超时:" + e.getMessage());
            throw new JimuReportException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 查询表头数据
     *
     * @param type     类型（0:失败跳过）
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbSource, Object paramArrayObject, String type) throws JimuReportException {
        // Returns "fieldList" and "paramList" only when at least one row or parsed column exists;
        // otherwise the map is empty. With type "0", a failure returns a map holding only
        // "message" instead of throwing.
        Map<String, Object> resultData = new HashMap<>();
        List<Map<String, Object>> dbList = new ArrayList<Map<String, Object>>();
        // Placeholders are filled from the parameter array with no user info. The parameter list
        // is then read from the resulting SQL.
        sql = DateFormatUtil.replaceSqlPlaceholders(sql, null, paramArrayObject);
        List<JmReportDbParam> paramList = DateFormatUtil.parseSqlParamList(sql);
        String procedure = DateFormatUtil.getProcedureSql(sql);
        if (StringUtils.isNotBlank(procedure)) {
            dbList = jmreportDynamicDbUtil.executeProcedure(dbSource, procedure);
        } else if(jmreportNoSqlUtil.isNoSql(dbSource)){
            // 是否是nosql
            dbList = jmreportNoSqlUtil.findList(sql, dbSource);
        }else if (oConvertUtils.isEmpty(dbSource)) {
            //获取字段列表(自定义sql)
            try {
                // The default-database path reads one row. If that query throws, or returns no
                // rows, the column list is parsed from the SQL text instead, so a query with no
                // data still yields its field names.
                try {
                    MiniDaoPage minidao = reportDbDao.selectPageBySql(sql, 1, 1);
                    dbList = minidao.getResults();
                } catch (Exception e) {
                    //查询失败时从sql解析字段
                    dbList = SqlColumnParser.parseColumnMaps(sql);
                }
                //查询结果为空时从sql解析字段
                if(oConvertUtils.isEmpty(dbList)){
                    dbList = SqlColumnParser.parseColumnMaps(sql);
                }
            } catch (Exception e) {
                // Only failures of the SQL-text parser reach this catch, since query errors are
                // already caught inside. An SQLSyntaxErrorException cause keeps its own message,
                // and an UncategorizedSQLException becomes a generic syntax message.
                Throwable cause = e.getCause();
                if ("0".equals(type)) {
                    log.warn(e.getMessage());
                    resultData.put("message", "解析失败");
                    return resultData;
                }
                if (cause instanceof SQLSyntaxErrorException) {
                    throw new JimuReportException(e.getMessage());
                } else if (e instanceof UncategorizedSQLException) {
                    throw new JimuReportException("SQL语法错误！");
                }
                throw new JimuReportException(e);
            }

        } else {
            // The named-source path uses dialect paging with page 1 and size 1. It falls back to
            // parsing the SQL text when the query throws, turning a parse failure there into
            // "解析失败".
            JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
            String sqlPage = MiniDaoUtil.createPageSql(dataSourceModel.getDbUrl(), sql, 1, 1);
            try {
                try {
                    dbList = jmreportDynamicDbUtil.findList(dbSource, sqlPage);
                } catch (Exception e) {
                    try {
                        dbList = SqlColumnParser.parseColumnMaps(sql);
                    } catch (Exception e1) {
                        log.warn(e1.getMessage());
                        throw new JimuReportException("解析失败");
                    }
                }
                //查询结果为空时从sql解析字段
                if(oConvertUtils.isEmpty(dbList)){
                    dbList = SqlColumnParser.parseColumnMaps(sql);
                }
            } catch (Exception e) {
                if ("0".equals(type)) {
                    log.warn(e.getMessage());
                    resultData.put("message", "解析失败");
                    return resultData;
                }
                //sql语法错误
                if (e.getMessage().contains("bad SQL grammar")) {
                    throw new JimuReportException("SQL语法错误！");
                }
                throw new JimuReportException(e);
            }

        }

        // Field names are taken from the first row's keys, lower-cased and numbered from 1.
        if (dbList != null && dbList.size() > 0) {
            List<Map<String, Object>> columnList = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = dbList.get(0);
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            int i = 1;
            for (Map.Entry<String, Object> e : entrySet) {
                String fieldName = e.getKey();
                //数据库返回的字段可能含大写，统一转为小写
                fieldName = fieldName.toLowerCase();
                Map<String, Object> columnMap = new LinkedHashMap<String, Object>();
                columnMap.put("fieldName", fieldName);
                columnMap.put("fieldText", fieldName);
                columnMap.put("widgetType", "String");
                columnMap.put("orderNum", i++);
                columnList.add(columnMap);
            }
            resultData.put("fieldList", columnList);
            resultData.put("paramList", paramList);
        }
        return resultData;
    }

    private String replaceParams(Object paramArrayObject, String url) {
        // Delegates URL parameter substitution to DateFormatUtil.replaceUrlParams.
        String paramUrl = DateFormatUtil.replaceUrlParams(paramArrayObject, url);
        return paramUrl;
    }

    private String replaceParamPlaceholders(Object object, String text) {
        // The object's string form must be a JSON array of {paramName, paramValue} objects.
        // Entries whose name or value is empty are skipped, leaving their placeholder in the text.
        JSONArray jsonArray = JSONArray.parseArray(String.valueOf(object));
        Map<String, String> paramLineMap = new HashMap<>();

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject parameterObj = jsonArray.getJSONObject(i);
            Object paramName = parameterObj.get("paramName");
            Object paramValue = parameterObj.get("paramValue");
            if (oConvertUtils.isNotEmpty(paramName) && oConvertUtils.isNotEmpty(paramValue)) {
                // The bare ${name} is replaced first, so the quoted form no longer matches and the
                // quotes stay. For example, "?id='${id}'" with id 5 becomes "?id='5'";
                // sendApiRequest later strips those quotes.
                text = text.replace("${" + paramName + "}", String.valueOf(paramValue)).replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
        }
        return text;
    }

    @Override
    public Result addDataSource(JmReportDataSource dataSource, HttpServletRequest request) {
        // A user name is required; the assertion fails when the token service returns none.
        String username = jimuTokenClient.getUsername(request);
        ApiAssert.isNotEmpty("未实现JmReportTokenServiceI", username);
        String password = dataSource.getDbPassword();
        //列表给出的是加密后的密码，原样保存；新输入的密码解码后加密保存
        if (password == null || !password.startsWith("@JmAES")) {
            password = AesCryptoUtil.encryptWithPrefix(DesUtils.decode(password));
        }
        dataSource.setDbPassword(password);
        dataSource.setCreateBy(username);
        dataSource.setCreateTime(new Date());
        // The connection counter starts at 0. After saving, the cached connection settings for
        // this id are evicted so the next use reloads the new values.
        dataSource.setConnectTimes(0);
        saveDbSource(dataSource);
        JmreportDataSourceCachePool.deleteCacheDataSource(dataSource.getId());
        return Result.OK("操作成功！", true);
    }

    @Override
    public List<Map<String, Object>> queryTableName(String dbKey, String tableName) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<Map<String, Object>> tableList = this.loadDataSourceTable(dbKey);
        if(oConvertUtils.isEmpty(tableName)){
            return tableList;
        }
        // The lower-cased search text is compiled as a regular expression and may match anywhere
        // in the lower-cased table name. For example, "user" matches "sys_user", and characters
        // such as "." act as regex metacharacters.
        Pattern pattern = Pattern.compile(tableName.toLowerCase());
        for (Map<String, Object> t : tableList) {
            Map<String, Object> tMap = new HashMap<>();
            Matcher isName = pattern.matcher(String.valueOf(t.get("Name")).toLowerCase());
            if (isName.find()) {
                tMap = t;
                tMap.put("Name", t.get("Name"));
            }
            if (tMap.size() > 0 && null != tMap) {
                resultList.add(tMap);
            }
        }
        return resultList;
    }

    @Override
    public void updateById(JmReportDb jmReportDb) {
        // Writes the dataset through the DAO's update; unlike saveOrUpdateDb it never assigns an
        // id.
        reportDbDao.update(jmReportDb);
    }

    @Override
    public JmReportDb getById(String reportDbId) {
        return reportDbDao.get(reportDbId);
    }

    @Override
    public int getCount(String jimuReportId, String dbCode) {
        return reportDbDao.getCount(jimuReportId, dbCode);


    }

    @Override
    public List<JmReportDb> getListReportDb(String jimuReportId) {
        return reportDbDao.selectList(jimuReportId);
    }

    @Override
    public JmPage<JmReportDataSource> getDataSourceByPages(String username, Integer pageNo, Integer pageSize) {
        JmReportDataSource dataSource = new JmReportDataSource();
        dataSource.setCreateBy(username);
        MiniDaoPage<JmReportDataSource> miniDaoPage = jimuReportDataSourceDao.getAll(dataSource, pageNo, pageSize);
        List<JmReportDataSource> dataList = miniDaoPage.getResults();
        if (oConvertUtils.isNotEmpty(dataList)) {
            for (JmReportDataSource dataSource1 : dataList) {
                // Applies the same "@JimuReport" password re-encryption as initDataSource before
                // converting the MiniDao page into a JmPage.
                String code = dataSource1.getDbPassword();
                if (code.startsWith("@JimuReport")) {
                    dataSource1.setDbPassword(AesCryptoUtil.encryptWithPrefix(code.replace("@JimuReport", "")));
                }
            }
        }
        miniDaoPage.setResults(dataList);
        JmPage<JmReportDataSource> byMinidao = PageConverter.toJmPage(miniDaoPage);
        return byMinidao;
    }

    /**
     * 保存或者更新
     *
     * @param reportDb
     */
    public void saveOrUpdateDb(JmReportDb reportDb) {
        // A present id means update. Otherwise a snowflake id is generated and set on the object
        // before insert, so callers can read reportDb.getId() afterwards, as saveDb does.
        if (oConvertUtils.isNotEmpty(reportDb.getId())) {
            reportDbDao.update(reportDb);
        } else {
            String id = String.valueOf(SnowflakeIdWorker.generateId());
            reportDb.setId(id);
            reportDbDao.insert(reportDb);
        }
    }
}
