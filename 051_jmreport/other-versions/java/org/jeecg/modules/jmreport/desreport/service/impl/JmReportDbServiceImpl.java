/*
 * Backs the report designer's dataset and data-source operations. It saves and loads dataset
 * definitions with their fields and query parameters, checks data-source codes, and lists tables.
 * Queries are previewed or parsed by routing them to dynamic MyBatis-style SQL, a NoSQL source, a
 * named JDBC source, or the local MiniDao connection. In the services shown here an empty dbKey or
 * dbSource means the local source, and the "jdbc" or "minidao" type passed to the SQL builders
 * follows that rule. API datasets are fetched over HTTP, and only their first record is kept for
 * field parsing.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ByteEncodeUtil;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.SqlParamUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDataSourceUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.DynamicSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;

/**
 * JimuReportDb 服务类
 */
@Service("jmReportDbServiceImpl")
public class JmReportDbServiceImpl implements IJmReportDbService {

    private static final Logger log = LoggerFactory.getLogger(JmReportDbServiceImpl.class);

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
     * Resolved lazily and not required at startup; it is used only when the source is reported as
     * NoSQL.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;



    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;

    /**
     * 设置api地址
     */
    @Value(value = "${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    /**
     * Supplies the firewall switch checked in parseReportSql and the SaaS mode checked in
     * getDataSourceByPages.
     */
    @Autowired
    private JmReportBaseConfig reportBaseConfig;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public JmReportDb saveDb(JmReportDb reportDb) {
        // Marking this dataset as paged clears the page flag on every dataset of the same report
        // first, so that at most one dataset stays paged. This dataset is included if it was saved
        // before, and it is saved again below with its own flag.
        if (String.valueOf(1).equals(reportDb.getIsPage())) {
            List<JmReportDb> dbList = reportDbDao.selectList(reportDb.getJimuReportId());
            // 之前选中主表的，去掉分页
            dbList.forEach(db -> {
                db.setIsPage("0");
                // 当前数据集不能为null
                if (ObjectUtil.isEmpty(db.getDbSource())) {
                    db.setDbSource("");
                }
                upsertDb(db);
            });
        }
        // 解析数据源类型（本地jdbc或者数据库连接池）
        if ("0".equals(reportDb.getDbType())) {
            // For dbType "0", the source type is derived either from the named source's JDBC URL
            // or, when no source is set, from the local database.
            String dbSource = reportDb.getDbSource();
            if (ObjectUtil.isNotEmpty(dbSource)) {
                JmReportDataSource sysDataSource = jmReportDbSourceService.getById(dbSource);
                // An unknown source id leaves dbSourceType as the caller sent it.
                if (sysDataSource != null) {
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(sysDataSource.getDbUrl()));
                }
            } else {
                reportDb.setDbSource("");
                //当数据源为空时则表示本地数据源，需要设置数据源类型
                reportDb.setDbSourceType(CommonUtils.getDatabaseType());
            }
        }
        upsertDb(reportDb);

        // upsertDb has already assigned an id to a new dataset, so dbId is set here. Fields and
        // then parameters are deleted and rewritten as a whole, and an empty list leaves none. The
        // transaction undoes every step if any step throws.
        String dbId = reportDb.getId();
        // 1.保存字段属性
        reportDbFieldService.deleteByReportId(dbId);
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        if (FormatUtils.isNotEmptyList(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(dbId);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }

        // 2.保存条件参数
        jmReportParamService.deleteByReportId(dbId);
        List<JmReportDbParam> paramList = reportDb.getParamList();
        if (FormatUtils.isNotEmptyList(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(dbId);
                // Parameters with no search flag are stored with flag 0.
                if (param.getSearchFlag() == null) {
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }

        return reportDb;
    }


    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Returns one single-element list per dataset. Each holds a root node with the dataset's
        // id, name, code, type and list flag, and one child node per stored field.
        List<List<Map>> reqList = new ArrayList<>();
        JmReportDb mainTableDb = new JmReportDb();
        List<JmReportDb> dblist = reportDbDao.selectList(reportId);
        if (FormatUtils.isNotEmptyList(dblist)) {
            for (JmReportDb dbitem : dblist) {
                List<Map> resultlist = new ArrayList<>();
                Map<String, Object> rootMap = new HashMap<>(5);
                rootMap.put("dbId", dbitem.getId());
                rootMap.put("expand", true);
                rootMap.put("title", dbitem.getDbChName());
                rootMap.put("code", dbitem.getDbCode());
                rootMap.put("type", dbitem.getDbType());
                rootMap.put("isList", dbitem.getIsList());
                List<JmReportDbField> dbFields = reportDbFieldService.getByDbId(dbitem.getId());
                List<Map> texts = new ArrayList<>();
                if (FormatUtils.isNotEmptyList(dbFields)) {
                    for (JmReportDbField field : dbFields) {
                        Map<String, Object> texttree = new HashMap<>(5);
                        texttree.put("expand", true);
                        // title is always the field name, and fieldText is the field text; in this
                        // branch the two are equal.
                        if (field.getFieldName().equals(field.getFieldText())) {
                            texttree.put("title", field.getFieldName());
                            texttree.put("fieldText", field.getFieldName());
                        } else {
                            texttree.put("title", field.getFieldName());
                            texttree.put("fieldText", field.getFieldText());
                        }
                        texts.add(texttree);
                    }
                }
                rootMap.put("children", texts);
                resultlist.add(rootMap);
                reqList.add(resultlist);
            }
        }

        return reqList;
    }

    @Override
    public boolean queryIsPage(String id, String dbCode) {
        // True when at least one dataset of the report matches the given code.
        int count = reportDbDao.getCountByReportId(id, dbCode);
        boolean hasChild = false;
        if (count > 0) {
            hasChild = true;
        }
        return hasChild;
    }

    @Override
    public Map<String, Object> executeSelectApi(String apiUrl, String method, String token, String apiConvert, String paramsData) {
        // Fills URL parameters, lets a token in the URL override the argument, and calls the API.
        // It then takes the data member, or the converter's output when apiConvert is set, and
        // keeps only the first record. The result always has a records key, holding an empty list
        // when nothing usable came back.
        Map<String, Object> rtnData = new HashMap<>(5);
        // 解析参数
        if (ObjectUtil.isNotEmpty(paramsData)) {
            apiUrl = replaceApiParams(paramsData, apiUrl);
        }
        // The text from the first occurrence of "token" is split on &. For example,
        // ...&token='abc' becomes abc once the quotes are stripped; an empty value keeps the
        // passed token.
        if (apiUrl.contains("token")) {
            String[] url2 = apiUrl.substring(apiUrl.indexOf("token"), apiUrl.length()).split("&");
            for (String str : url2) {
                String[] str2 = str.split("=");
                if (str2.length > 1) {
                    if (str2[0].equals("token")) {
                        str2[1] = str2[1].replace("'", "").replace("'", "");
                        str2[1] = str2[1].replaceAll("\"", "");
                        if (ObjectUtil.isNotEmpty(str2[1])) {
                            token = str2[1];
                        }
                    }
                }
            }
        }
        // Returns null on any failure other than a timeout, and that leaves records empty.
        JSONObject result = sendApiRequest(apiUrl, method, token);
        List<Map<String, Object>> recordsList = new ArrayList<>();
        if (result != null && !"".equals(result)) {
            Object data = null;
            String dataStr = new String();
            // Without a converter, the data member is re-serialized with null values kept and
            // parsed again in order. An absent data member leaves dataStr empty.
            if (ObjectUtil.isEmpty(apiConvert)) {
                data = result.get("data");
                if (null != data) {
                    dataStr = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
                }
                data = JSONObject.parse(dataStr, Feature.OrderedField);
            } else {
                // apiConvert names a converter that must be an ApiDataConvertAdapter; anything
                // else stops the request with an exception.
                Object convertAdapter = ApiConvertUtil.getConvertAdapter(apiConvert);
                if (convertAdapter == null || !(convertAdapter instanceof ApiDataConvertAdapter)) {
                    throw new JimuReportException("api转换器不识别!");
                }
                JSONObject resultJson = RegexMatches.toJsonObject(JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
                data = ((ApiDataConvertAdapter) convertAdapter).getData(resultJson);
                dataStr = String.valueOf(data);
                data = JSONObject.parse(dataStr, Feature.OrderedField);
            }
            // An object becomes the single record, and an array contributes only its first
            // element. An empty array gives no record.
            Map<String, Object> record = new LinkedHashMap<>(5);
            if (data instanceof JSONObject) {
                JSONObject jsonObject = JSON.parseObject(dataStr, Feature.OrderedField);
                for (String key : jsonObject.keySet()) {
                    record.put(key, jsonObject.get(key));
                }
                recordsList.add(record);
            } else if (data instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) JSONArray.parse(dataStr, Feature.OrderedField);
                //取第一行数据来解析
                if (jsonArray.size() > 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    for (String key : jsonObject.keySet()) {
                        record.put(key, jsonObject.get(key));
                    }
                    recordsList.add(record);
                }
            }
        }
        rtnData.put("records", recordsList);

        return rtnData;
    }

    @Override
    public Map loadDbData(String id) {
        // Returns an empty map when the dataset does not exist. Otherwise it returns dbId,
        // reportDb, fieldList and paramList.
        Map map = new HashMap(5);
        // 直接数据源
        JmReportDb jimuReportDb = reportDbDao.get(id);
        if (jimuReportDb == null) {
            return map;
        }
        // 2.查询字段属性
        List<JmReportDbField> dbFields = reportDbFieldService.getByDbId(id);
        // 3.查询条件参数
        List<JmReportDbParam> dbParams = jmReportParamService.list(id);
        map.put("dbId", id);
        map.put("reportDb", jimuReportDb);
        map.put("fieldList", dbFields);
        map.put("paramList", dbParams);
        return map;
    }

    @Override
    public List<JmReportDataSource> initDataSource(String userName, String tenantId) {
        return jmReportDbSourceService.querySourceList(userName, tenantId);
    }

    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        // True when the code can be used. An existing source that keeps its own code passes. A
        // changed code, a new source, or a stored source without a code passes only if
        // excelQueryCode finds no source using that code.
        boolean isChecked = false;
        Integer count = 0;
        if (ObjectUtil.isNotEmpty(sysDataSource.getId())) {
            JmReportDataSource report = jmReportDbSourceService.selectById(sysDataSource.getId());
            if(null != report.getCode()) {
	            if (!report.getCode().equals(sysDataSource.getCode())) {
	                count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
	                if (count == 0) {
	                    isChecked = true;
	                }
	            } else {
	                isChecked = true;
	            }
            }else {
	              count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
	              if (count == 0) {
	                  isChecked = true;
	              }
            }
        } else {
            count = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if (count == 0) {
                isChecked = true;
            }
        }
        return isChecked;
    }

    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());
    }

    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb, JSONObject jcontrols) {
        // Previews a dataset's stored SQL. Stored parameter defaults come first, then the caller's
        // controls overwrite them. getDbSql builds the final SQL and fills map with bind values,
        // and the query runs on the dynamic, NoSQL, local or named-source path.
        if (jmReportDb == null) {
            return null;
        }
        String dbSql = jmReportDb.getDbDynSql();
        // 解析sql语句
        List<JmReportDbParam> dbParams = dbParamDao.list(jmReportDb.getId());
        JSONObject jsonvalue = new JSONObject();
        for (JmReportDbParam jmReportDbParam : dbParams) {
            if (ObjectUtil.isNotEmpty(jmReportDbParam.getParamValue())) {
                jsonvalue.put(jmReportDbParam.getParamName(), jmReportDbParam.getParamValue());
            }
        }
        // Only the shared_query_param part of the shared parameters is passed on.
        JSONObject sharedParamsMap = FormatUtils.getSharedParams(jmReportDb,jcontrols);
        sharedParamsMap = (JSONObject) sharedParamsMap.get("shared_query_param");
        jsonvalue.putAll(jcontrols);
        HashMap<String, Object> map = new HashMap<>();
        //获取数据库类型
        String dbType = "jdbc";
        // An empty dbSource selects the local MiniDao path; any named source uses the jdbc rules.
        if (ObjectUtil.isEmpty(jmReportDb.getDbSource())) {
            dbType = "minidao";
        }
        dbSql = jimuReportService.getDbSql(jmReportDb, jsonvalue, sharedParamsMap, new ArrayList<>(), "", map, dbType);
        // 格式化transform 函数获取动态sql测试用sqllist
        String runSql = FormatUtils.extractDynamicSql(dbSql);
        
        // SQL containing dynamic tags runs through the dynamic executor whatever the source type,
        // which is why it is checked before the NoSQL case.
        if (ObjectUtil.isNotEmpty(runSql)) {
            //解析动态sql
            return jmreportDynamicDbUtil.executeDynamicQuery(jmReportDb.getDbSource(), runSql, map);
        } else {
            //解析其他数据库类型
            String db_key = jmReportDb.getDbSource();
            if (jmReportDbSourceService.isNoSql(db_key)) {
                // 执行Nosql查询
                return jmreportNoSqlService.findList(dbSql, db_key);
            } else {
                // 执行普通sql查询
                if (ObjectUtil.isEmpty(jmReportDb.getDbSource())) {
                    //原生JDBC解析
                    return reportDbDao.selectListBySql(dbSql, map);
                } else {
                    //动态数据源解析
                    return jmreportDynamicDbUtil.executeQuery(jmReportDb.getDbSource(), dbSql, map);
                }
            }
        }
    }

    @Override
    public List<Map> parseData(Map<String, Object> data) {
        // Builds one field per key of the first record, in key order, numbered from 1. For
        // example, {id, name} gives id as 1 and name as 2. It returns no fields when there are no
        // records.
        List<Map> fieldList = new ArrayList<Map>();
        // The casts match the output of executeSelectApi, which builds an ArrayList of
        // LinkedHashMap records.
        ArrayList<Map<String, Object>> recordsList = (ArrayList) data.get("records");
        //取第一行数据来解析
        if (recordsList == null || recordsList.size() < 1) {
            return fieldList;
        }
        LinkedHashMap<String, Object> firstRecord = (LinkedHashMap) recordsList.get(0);
        Integer index = 1;
        for (Map.Entry<String, Object> obj : firstRecord.entrySet()) {
            String key = obj.getKey();
            Map<String, Object> field = new LinkedHashMap<String, Object>();
            field.put("fieldName", key);
            field.put("fieldText", key);
            field.put("widgetType", "String");
            field.put("isShow", true);
            field.put("orderNum", index++);
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dbKey) {
        // Returns null when no table-list SQL exists for the source's URL or its type cannot be
        // detected.
        List<Map<String, Object>> result = null;
        JmreportDynamicDataSourceVo dynamicDataSourceVo = DynamicDataSourceUtil.getDataSourceVo(dbKey);
        String dbUrl = dynamicDataSourceVo.getDbUrl();
        String dbType = MiniDaoUtil.getDbType(dbUrl);
        // 解析数据库类型
        String sql = DynamicSqlUtil.getTableListSql(dbUrl);
        // Drivers report the table-name column in different letter cases. Each row is given a
        // lower-case name key, so queryTableName can read it.
        if (ObjectUtil.isNotEmpty(sql)) {
            if (ObjectUtil.isNotEmpty(dbType)) {
                // 直接执行
                result = jmreportDynamicDbUtil.executeQuery(dbKey, sql, new HashMap(5));
                // 解析查询到的数据
                if (DynamicSqlUtil.usesUpperCaseTableName(dbType)
                        // oscar
                        || dbType.toLowerCase().contains("oscar")
                        // db2
                        || dbType.toLowerCase().contains("db2")
                        // hsqldb
                        || dbType.toLowerCase().contains("hsqldb")
                        // h2
                        || dbType.toLowerCase().contains("h2")
                        // derby
                        || dbType.toLowerCase().contains("derby")
                ) {
                    // For these types, NAME is preferred, with name as the fallback.
                    for (Map map : result) {
                        map.put("name", ObjectUtil.isNotEmpty(map.get("NAME")) ? map.get("NAME") : map.get("name"));
                    }
                } else if (DynamicSqlUtil.usesCapitalizedTableName(dbType)) {
                    //查询到的表格名用Name表示
                    for (Map map : result) {
                        map.put("name", map.get("Name"));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> loadTableData(String dbKey, String code, Integer pageNo, Integer pageSize, String dataSetConfig, String paramsData) {
        // Loads a page of dataset data. The current user's info and paramsData are used to build
        // the SQL, and formData collects the bind values.
        Map<String, Object> result = new HashMap(5);
        String token = jimuTokenClient.getToken();
        Map<String, String> userInfo = null;
        if (ObjectUtil.isNotEmpty(token)) {
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        HashMap<String, Object> formData = new HashMap<>();
		 //获取数据库类型
        String dbType = "jdbc";
    	// No dbKey means the local source, so the MiniDao rules apply.
    	if(ObjectUtil.isEmpty(dbKey)) {
    		dbType = "minidao";
    	}
		 if(ObjectUtil.isNotEmpty(paramsData)){
	    		dataSetConfig = FormatUtils.buildQuerySql(dataSetConfig, userInfo, JSONArray.parseArray(paramsData), formData, dbType);
		 }else{
	    	//替换sql
	    	dataSetConfig  = FormatUtils.buildQuerySql(dataSetConfig, userInfo, null, formData, dbType);
		 }

        log.debug("报表查询querySql=>\r\n" + dataSetConfig);
        // 解析Mybatis标签
        String runSql = FormatUtils.extractDynamicSql(dataSetConfig);
        // Only the named-source and local paths apply pageNo and pageSize. Dynamic and NoSQL
        // queries return their full result.
        if (ObjectUtil.isNotEmpty(runSql)) {
            result.put("records", FormatUtils.toRecords(jmreportDynamicDbUtil.executeDynamicQuery(dbKey, runSql, formData)));
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            result.put("records", FormatUtils.toRecords(jmreportNoSqlService.findList(dataSetConfig, dbKey)));
        } else {
            // Named sources are paged by rewriting the SQL for the source's URL, and they report
            // no total.
            if (ObjectUtil.isNotEmpty(dbKey)) {
                final String dbUrl = DynamicDataSourceUtil.getDataSourceVo(dbKey).getDbUrl();
                String sql = MiniDaoUtil.createPageSql(dbUrl, dataSetConfig, pageNo, pageSize);
                log.debug("报表查询pageSQL=>\r\n" + sql);
                List<Map<String, Object>> dataList = jmreportDynamicDbUtil.executeQuery(dbKey, sql, formData);
                result.put("records", FormatUtils.toRecords(dataList));
            } else {
                // Only the local path returns a total count.
                MiniDaoPage<Map<String, Object>> list = reportDbDao.selectPageBySql(dataSetConfig, pageNo, pageSize, formData);
                result.put("total", list.getTotal());
                result.put("records", FormatUtils.toRecords(list.getResults()));
            }
        }
        return result;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delDbData(String id) {
        // The dataset and its fields and parameters are deleted in one transaction.
        reportDbDao.deleteById(id);
        reportDbFieldService.deleteByReportId(id);
        jmReportParamService.deleteByReportId(id);
    }

    /**
     * 发送http请求获取api的json
     *
     * @param apiUrl
     * @param method
     * @param token
     * @return
     */
    private JSONObject sendApiRequest(String apiUrl, String method, String token) {
        // Fills user and base-path placeholders in the URL and strips single quotes. It sends a
        // GET for method "0" and a POST otherwise, using a body taken from the URL, and parses the
        // reply as ordered JSON.
        JSONObject result = null;
        log.debug("报表API 查询sendHttpRequest 原始API=> " + apiUrl);
        // 参数替换
        Map<String, String> userInfo = jimuTokenClient.getUserInfo(token);
        // User info is looked up from the token, so placeholders tied to the user resolve for the
        // caller.
        apiUrl = FormatUtils.normalizeApiUrl(FormatUtils.replaceApiParams(apiUrl, userInfo, apiBasePath));
        log.debug("报表API 查询sendHttpRequest 替换后API=> " + apiUrl);
        log.debug("报表API 查询sendHttpRequest Method=> " + method);
        // Removes the quotes that replaceApiParams leaves around values written as '${name}'.
        if (apiUrl.contains("'")) {
            apiUrl = apiUrl.replace("'", "");
        }
        String ret = new String();
        try {
            if ("0".equals(method)) {
                // get请求
                ret = FormatUtils.sendGetRequest(apiUrl, token);
            } else {
                // post请求
                ret = FormatUtils.sendPostRequest(apiUrl, token, FormatUtils.extractRequestBody(apiUrl));
            }
            log.debug("报表API 查询sendHttpRequest result=> " + ret);
            result = JSONObject.parseObject(ret, Feature.OrderedField);
        } catch (ResourceAccessException e) {
            // A timeout is the only failure that reaches the caller, as a JimuReportException;
            // every other exception is printed and null is returned.
            log.warn("连接超时:" + e.getMessage());
            throw new JimuReportException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see org.jeecg.modules.jmreport.desreport.service.IJmReportDbService#parseReportSql(
     * java.lang.String, java.lang.String, java.lang.Object, java.lang.String, java.lang.String[])
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbKey, Object paramsData, String type, String[] roles) throws JimuReportException {
    	// Parses SQL into field descriptors. It builds the query, runs it for at most one row, or
    	// reads fields from the SQL text, then maps the first record's keys to fields. type "0"
    	// makes most parse failures return a message map instead of throwing. Without any rows the
    	// result has neither fieldList nor paramList.
    	Map<String, Object> rtnData = new HashMap<>(5);
    	List<Map<String, Object>> dataList = new ArrayList<>();
    	List<Map> fieldList;
    	String token = jimuTokenClient.getToken();
    	Map<String, String> userInfo = null;
    	if(ObjectUtil.isNotEmpty(token)){
    		userInfo = jimuTokenClient.getUserInfo(token);
    	}
        HashMap<String, Object> formData  = new HashMap<>();
        //获取数据库类型
        String dbType = "jdbc";
    	if(ObjectUtil.isEmpty(dbKey)) {
    		dbType = "minidao";
    	}
	    //替换sql
		 if(ObjectUtil.isNotEmpty(paramsData)){
			 sql = FormatUtils.buildQuerySql(sql, userInfo, JSONArray.parseArray(paramsData.toString()), formData, dbType);
		 }else{
			 sql = FormatUtils.buildQuerySql(sql, userInfo, null, formData, dbType);
		 }

        // 解析参数
        List<String> paramList = FormatUtils.extractParams(sql);
        // 解析Mybatis标签<if><when></when></if>
        String runSql = FormatUtils.extractDynamicSql(sql);
        // An empty dynamic result is an error here, with no fallback to reading the SQL text.
        if (ObjectUtil.isNotEmpty(runSql)) {
            dataList = jmreportDynamicDbUtil.executeDynamicQuery(dbKey, runSql, formData);
            if (ObjectUtil.isEmpty(dataList)) {
                throw new JimuReportException(1001, "数据为空");
            }
        } else if (jmReportDbSourceService.isNoSql(dbKey)) {
            try {
                dataList = jmreportNoSqlService.findList(sql, dbKey);
            } catch (Exception e) {
                throw new JimuReportException(1001, e.getMessage());
            }
        } else {
            // With the firewall's data-source switch on and a caller who is not a developer, the
            // SQL is never run: select * is refused, and fields are read from the SQL text.
            boolean firewallOpen = false;
            if (reportBaseConfig.getFirewall() != null) {
                firewallOpen = reportBaseConfig.getFirewall().getDataSourceSafe();
            }
            // CommonUtils.containsRole matches the caller's roles against
            // CommonConstants.developerUsernames.
            boolean everyOneSwitch = CommonUtils.containsRole(roles, CommonConstants.developerUsernames);
            if (firewallOpen && !everyOneSwitch) {
                // 判断是否使用select *
                Matcher matcher = RegexPatterns.selectStarPattern.matcher(sql.toUpperCase());
                if (matcher.find()) {
                    throw new JimuReportException(1001, "安全模式下不支持select * 开头的SQL语句解析！");
                } else {
                    dataList = SqlParamUtil.parseFieldsFromSql(sql);
                }
            } else if (ObjectUtil.isEmpty(dbKey)) {
            	// 本地数据源
            	try {
    				try {
    					// Fetches page 1 with size 1, because only the first record's keys are
    					// needed.
    					dataList = reportDbDao.selectPageBySql(sql,1, 1, formData).getResults();
    				} catch (Exception minidaoException) {
    					// 检查是否为SQL语法错误
    					Throwable cause = minidaoException.getCause();
    					// Syntax errors are thrown from here. Other failures are only logged, and
    					// the fields are read from the SQL text instead.
    					handleSqlException(cause, minidaoException);
    					dataList = SqlParamUtil.parseFieldsFromSql(sql);
    				}
    				
        			// A query that returns no rows gives no keys, so the fields are read from the
        			// SQL text instead.
        			if(ObjectUtil.isEmpty(dataList)) {
    					//智能解析SQL字段（JDBC只能取第一行数据的字段）
    					dataList = SqlParamUtil.parseFieldsFromSql(sql);
    				}
            	} catch (Exception e) {
            		 // 如果已经是JimuReportException，直接抛出不改变错误码
                    if (e instanceof JimuReportException) {
                        // An exception thrown by handleSqlException is wrapped again with code
                        // 1001. For example, a grammar error surfaces as "解析失败：SQL语法错误！".
                        throw new JimuReportException(1001, "解析失败：" + e.getMessage());
                    }
            		
                    Throwable cause = e.getCause();
                    // type "0" makes non-JimuReport failures return a map holding only a message.
                    if("0".equals(type)) {
                    	log.warn(e.getMessage());
                    	rtnData.put("message", "解析失败");
                    	return rtnData;
                    } else if (cause instanceof SQLSyntaxErrorException) {
                        throw new JimuReportException(e.getMessage());
                    } else if (e instanceof UncategorizedSQLException) {
                        throw new JimuReportException("SQL语法错误！");
                    }else {
                        throw new JimuReportException(e);
                    }
                }
            } else {
            	final String dbUrl = DynamicDataSourceUtil.getDataSourceVo(dbKey).getDbUrl();
            	// Named sources get the one-row page through SQL rewritten for their own URL.
            	String querySql = MiniDaoUtil.createPageSql(dbUrl, sql, 1, 1);
            	try {
					try {
						dataList = jmreportDynamicDbUtil.executeQuery(dbKey, querySql, formData);
					} catch (Exception e) {
						// 检查是否为SQL语法错误
						Throwable cause = e.getCause();
						// As on the local path, syntax errors are thrown, and other failures fall
						// back to the SQL text. If that fallback fails too, the result is a
						// generic parse error.
						handleSqlException(cause, e);
						try {
							dataList = SqlParamUtil.parseFieldsFromSql(sql);
						} catch (Exception exception) {
							log.warn(exception.getMessage());
							throw new JimuReportException("解析失败");
						}
					}
    				
    				if(ObjectUtil.isEmpty(dataList)) {
    					//智能解析SQL字段（JDBC只能取第一行数据的字段）
    					dataList = SqlParamUtil.parseFieldsFromSql(sql);
    				}
            	} catch (Exception e) {
                    if (e instanceof JimuReportException) {
                        throw new JimuReportException(1001, "解析失败：" + e.getMessage());
                    }
                    // type "0" makes non-JimuReport failures return a map holding only a message.
                    if("0".equals(type)) {
                    	log.warn(e.getMessage());
                    	rtnData.put("message", "解析失败");
                    	return rtnData;
                    } else if (e.getMessage().contains("bad SQL grammar")) {
                        throw new JimuReportException("SQL语法错误！");
                    } else {
                        throw new JimuReportException(e);
                    }
                }
            }
        }
        if (null != dataList && dataList.size() > 0){
            fieldList = new ArrayList<Map>();
            String field;
            Map<String, Object> mapField;
            Map<String, Object> record = dataList.get(0);
            Iterator<String> iterator = record.keySet().iterator();

            int orderNum = 1;
            // Field names are lower-cased, so ID and id both become id, and orderNum follows the
            // first record's key order.
            while (iterator.hasNext()) {
                //解析字段转换小写
                field = iterator.next().toLowerCase();
                mapField = new LinkedHashMap<String, Object>();
                mapField.put("fieldName", field);
                mapField.put("fieldText", field);
                mapField.put("widgetType", "String");
                mapField.put("orderNum", orderNum++);
                fieldList.add(mapField);
            }
            rtnData.put("fieldList", fieldList);
            rtnData.put("paramList", paramList);
        }
        return rtnData;
    }
   
    /**
     * 处理SQL语法错误
     * @param cause SQL异常的原因
     * @param minidaoException SQL异常
     */
    private static void handleSqlException(Throwable cause, Exception minidaoException) {
        // A syntax error cause keeps the driver's message. An uncategorized SQL error, or a
        // message containing "bad SQL grammar", becomes a generic syntax error. Any other failure
        // is only logged, so the caller can fall back.
        if (cause instanceof SQLSyntaxErrorException) {
            throw new JimuReportException(minidaoException.getMessage());
        } else if (minidaoException instanceof UncategorizedSQLException || minidaoException.getMessage().contains("bad SQL grammar")) {
            throw new JimuReportException("SQL语法错误！");
        } else {
            log.warn(minidaoException.getMessage());
        }
    }
    /**
     * 替换请求api中的变量
     *
     * @param apiUrl
     * @return
     */
    private String replaceApiParams(Object paramsData, String apiUrl) {
        // paramsData is a JSON array of objects with paramName and paramValue, and entries missing
        // either are ignored.
        JSONArray paramJsonArr = JSONArray.parseArray(String.valueOf(paramsData));
        Map<String, String> resMap = new HashMap<>(5);
        for (int i = 0; i < paramJsonArr.size(); i++) {
            JSONObject json = paramJsonArr.getJSONObject(i);
            Object paramName = json.get("paramName");
            Object paramValue = json.get("paramValue");
            // The plain form is replaced first, so '${id}' with value 5 becomes '5'.
            // sendApiRequest later removes the quotes.
            if (ObjectUtil.isNotEmpty(paramName) && ObjectUtil.isNotEmpty(paramValue)) {
                // 替换${}请求参数
            	apiUrl = apiUrl.replace("${" + paramName + "}", String.valueOf(paramValue)).replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
            // Every occurrence of the raw value in the URL is then replaced by the result of
            // ExpressUtil.resolveValue on that value.
            if (ObjectUtil.isNotEmpty(paramName) && ObjectUtil.isNotEmpty(paramValue)) {
                // 替换参数表达式中的参数<#=></#>
                String value = ExpressUtil.resolveValue(String.valueOf(paramValue), null);
                apiUrl = apiUrl.replace(String.valueOf(paramValue), value);
            }
        }
        return apiUrl;
    }

	/**
	 * 新增数据源
	 * @return
	 */
	@Override
	public Result addDataSource(JmReportDataSource sysDataSource,HttpServletRequest req) {
		String userName = jimuTokenClient.getUsername(req);
		// The password is stored encrypted with ByteEncodeUtil, and the connection counter starts
		// at 0.
		sysDataSource.setDbPassword(ByteEncodeUtil.encrypt(sysDataSource.getDbPassword()));
		sysDataSource.setCreateBy(userName);
		sysDataSource.setCreateTime(new Date());
		sysDataSource.setConnectTimes(0);
		this.saveDbSource(sysDataSource);
		/**刷新最新的动态数据源*/
		DynamicDataSourceUtil.refreshDataSource(sysDataSource.getId());
		// The dynamic data source is refreshed only after saving, so it is built from the stored
		// record.
		return Result.OK("操作成功！", true);
	}

	/**
	 * 查找表格
	 * @param dbSource
	 * @return
	 */
	@Override
	public List<Map<String, Object>> queryTableName(String dbSource, String tableName) {
		// tableName is lower-cased and compiled as a regular expression that may match anywhere in
		// the name, so "user" matches "sys_user". An empty filter returns every table.
		List<Map<String, Object>> tableNames = new ArrayList<>();
		//查询数据源所有表
		List<Map<String, Object>> list = this.loadDataSourceTable(dbSource);
		if (ObjectUtil.isEmpty(tableName)) {
			//模糊查询为空时，则不过滤
			tableNames = list;
		} else {
			//解析表名
			Pattern pattern = Pattern.compile(tableName.toLowerCase());
			//循环表信息比较表名
			for (Map<String, Object> map : list) {
				Map<String, Object> tabMap = new HashMap<>(5);
				// Name values are lower-cased as well, so the match ignores case.
				Matcher matcher = pattern.matcher(String.valueOf(map.get("name")).toLowerCase());
				boolean rs = matcher.find();
				//查询到结果
				if (rs) {
					tabMap = map;
					tabMap.put("name", map.get("name"));
				}
				//过滤空值
				if (tabMap.size() > 0 && null != tabMap) {
					tableNames.add(tabMap);
				}
			}
		}
		return tableNames;
	}
	
	/**
     * 	更新数据集
     * @param reportDb
     */
	@Override
	public void updateById(JmReportDb reportDb) {
		reportDbDao.update(reportDb);
	}
	
	/**
	 * 	根据ID获取数据集
	 * @param apiSelectId
	 * @return 数据集对象
	 */
    @Override
    public JmReportDb getById(String apiSelectId) {
        return reportDbDao.get(apiSelectId);
    }
    
	/**
	 * 	获取对应数量的数据集
	 * @param id
	 * @param dbCode
	 * @return
	 */
    @Override
    public int getCount(String id, String dbCode) {
    	return reportDbDao.getCount(id, dbCode);
    }

	/**
	 * 	根据ID获取数据集对象集合
	 * @param id
	 */
	@Override
	public List<JmReportDb> getListReportDb(String id) {
		return reportDbDao.selectList(id);
	}
	
	/**
	 * 	获取数据源分页对象
	 * @param createBy
	 * @param pageNo
	 * @param pageSize
	 * @return
	 */
	@Override
	public JmPage<JmReportDataSource> getDataSourceByPages(String createBy, Integer pageNo, Integer pageSize) {
		// Lists the data sources created by createBy, one page at a time.
		JmReportDataSource sysDataSource = new JmReportDataSource();
		sysDataSource.setCreateBy(createBy);
		String tenantId = "";
		// In tenant mode, a tenant id is required; ObjectUtil.requireValue fails with the given
		// message when none is found.
		if("tenant".equals(reportBaseConfig.getSaasMode())){
			tenantId=ObjectUtil.requireValue(jimuTokenClient.getTenantId(), "获取不到租户ID");
			sysDataSource.setTenantId(tenantId);
		}
        return (JmPage<JmReportDataSource>) PageConvertUtil.toJmPage(jimuReportDataSourceDao.getAll(sysDataSource, pageNo, pageSize));
	}

	/***
	 * 获取数据集条数
	 * @return
	 */
	@Override
	public Integer getDbCount() {
		return reportDbDao.getDbCount();
	}

    /**
     * 有ID则更新，否则生成ID后新增
     * @param reportDb
     */
    public void upsertDb(JmReportDb reportDb) {
        // Rows with an id are updated. Other rows are inserted with a new Snowflake id, stored as
        // a string and written back onto the object so callers can read it.
        if (ObjectUtil.isNotEmpty(reportDb.getId())) {
        	reportDbDao.update(reportDb);
        } else {
            reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(reportDb);
        }
    }
}
