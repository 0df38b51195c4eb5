/*
 * Implements the report dataset and data-source service. It saves a dataset together with its
 * field and parameter rows, and it previews data by running SQL against either the built-in
 * database (through the report DAO) or a dynamic data source looked up by key. It also calls HTTP
 * endpoints for API datasets and builds field lists from the first row returned. Data-source
 * passwords are stored encrypted behind an "@JimuReport" prefix and decrypted again when sources
 * are listed. Most query paths use the same order: substitute parameters into the SQL, check
 * JmReportUtil.getResSql, then choose between resource SQL, NoSQL, a dynamic source or the default
 * database.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.util.DatabaseTypeUtil;
import org.jeecg.modules.jmreport.common.util.InstanceUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.util.PasswordUtil;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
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
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecg.modules.jmreport.desreport.util.SqlParseUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCache;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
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
 * 报表数据集与数据源服务实现
 */
@Service("jmReportDbServiceImpl")
public class JmReportDbServiceImpl implements IJmReportDbService {
    /**
     * Logs the assembled query SQL: at info level in executeSelectSql and at debug level in
     * loadTableData and sendHttpRequest.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JmReportDbServiceImpl.class);

    /**
     * 排序字段名规则：字母（含中文）、数字、下划线、$
     */
    private static final Pattern ORDER_COLUMN_PATTERN = Pattern.compile("^[\\p{L}\\p{N}_$]+$");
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
    /**
     * Lazy and optional, so this may be null when no NoSQL service bean exists; every call to it
     * sits behind a jmReportDbSourceService.isNoSql check on the same source key.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    /**
     * Used only by getDataSourceByPages for the paged data-source listing.
     */
    @Autowired
    private JimuReportDataSourceDao jimuReportDataSourceDao;

    /**
     * Api数据集url地址;
     */
    @Value("${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    /**
     * 保存数据集信息（数据源，字段处理等）
     * @param jmReportDb
     * @return
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public JmReportDb saveDb(JmReportDb jmReportDb) {
        //只能有一个数据集是分页数据集
        if(String.valueOf(1).equals(jmReportDb.getIsPage())){
            // Marking this dataset as the paging one first sets isPage to "0" on every dataset of
            // the same report, the stored copy of this one included; this dataset is then saved
            // below with its own "1", so only one paging dataset remains. An empty dbSource is
            // written as "" on each rewritten row.
            reportDbDao.selectList(jmReportDb.getJimuReportId()).forEach((item)->{
                item.setIsPage("0");
                if (ObjectUtil.isEmpty((Object) item.getDbSource())) {
                    item.setDbSource("");
                }
                this.saveOrUpdateDb(item);
            });
        }
        // Only for dbType "0", the SQL dataset. The database type is taken from the chosen
        // source's URL, or from the built-in database when no source is chosen, in which case
        // dbSource is stored as "". Example: a source whose URL is a MySQL JDBC URL sets
        // dbSourceType to the type MiniDaoUtil derives from that URL.
        if("0".equals(jmReportDb.getDbType())){
            String dbSource = jmReportDb.getDbSource();
            if(ObjectUtil.isNotEmpty((Object) dbSource)){
                JmReportDataSource reportDataSource = jmReportDbSourceService.getById(dbSource);
                if(reportDataSource!=null){
                    jmReportDb.setDbSourceType(MiniDaoUtil.getDbType(reportDataSource.getDbUrl()));
                }
            }else{
                jmReportDb.setDbSourceType(DatabaseTypeUtil.getDatabaseType());
                jmReportDb.setDbSource("");
            }
        }
        // Must run before the field and parameter handling, because a new dataset only receives
        // its snowflake id inside saveOrUpdateDb and dbId is read from the entity right after.
        saveOrUpdateDb(jmReportDb);
        String dbId = jmReportDb.getId();
        //保存字段信息
        reportDbFieldService.deleteByReportId(dbId);
        List<JmReportDbField> fieldList = jmReportDb.getFieldList();
        if (JmReportUtil.isNotEmpty(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(dbId);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }
        // Parameters get the same delete-then-save treatment, and a missing searchFlag defaults to
        // 0 before the batch save.
        jmReportParamService.deleteByReportId(dbId);
        List<JmReportDbParam> paramList = jmReportDb.getParamList();
        if (JmReportUtil.isNotEmpty(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(dbId);
                if (param.getSearchFlag() == null) {
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }
        return jmReportDb;
    }

    /**
     * 获取所有字段和其数据集的树形结构
     * @param reportId
     * @return List<List<Map>> List<List<Map>>
     */
    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Each dataset becomes its own one-element list wrapping a node map, so reList holds one
        // entry per dataset in the order the DAO returns them, and an empty report yields an empty
        // list.
        List<List<Map>> reList = new ArrayList<>();
        JmReportDb jmReportDb = new JmReportDb();
        List<JmReportDb> jmReportDbs = reportDbDao.selectList(reportId);
        if (JmReportUtil.isNotEmpty(jmReportDbs)) {
            for (JmReportDb jmReportDb1 : jmReportDbs) {
                List<Map> maps = new ArrayList<>();
                Map<String, Object> map = new HashMap<>(5);
                map.put("dbId", jmReportDb1.getId());
                map.put("expand", true);
                map.put("title", jmReportDb1.getDbChName());
                map.put("code", jmReportDb1.getDbCode());
                map.put("type",jmReportDb1.getDbType());
                map.put("isList",jmReportDb1.getIsList());

                // Child nodes always carry the field name as title. fieldText is the field's text,
                // which is identical to the name when both match. Example: name "age" with text
                // "年龄" gives title "age" and fieldText "年龄".
                List<JmReportDbField> jmReportDbFields = reportDbFieldService.getByDbId(jmReportDb1.getId());
                List<Map> result = new ArrayList<>();
                if (JmReportUtil.isNotEmpty(jmReportDbFields)) {
                    for (JmReportDbField jmReportDbField : jmReportDbFields) {
                        Map<String, Object> map2 = new HashMap<>(5);
                        map2.put("expand", true);
                        // 如果：字段text和字段name相同，则字段text修改成字段name
                        if (jmReportDbField.getFieldName().equals(jmReportDbField.getFieldText())) {
                            map2.put("title", jmReportDbField.getFieldName());
                            map2.put("fieldText", jmReportDbField.getFieldName());
                        } else {
                            map2.put("title", (jmReportDbField.getFieldName()));
                            map2.put("fieldText", jmReportDbField.getFieldText());
                        }
                        result.add(map2);
                    }
                }
                map.put("children", result);
                maps.add(map);
                reList.add(maps);
            }
        }
        return reList;
    }

    /**
     * 查看数据集是不是主数据集
     * @param reportHeadId
     * @param id
     * @return
     */
    @Override
    public boolean queryIsPage(String reportHeadId,String id) {
        // True when the DAO count for this report and dataset id is greater than zero.
        return reportDbDao.getCountByReportId(reportHeadId, id) > 0 ? true : false;
    }

    /**
     * 通过sql方式，获取数据
     * @param sql
     * @param dbKey
     * @param params
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Map<String, Object> executeSelectSql(String sql, String dbKey, Map<String, Object> params) {
        // params must contain "jimuReportHeadId", since toString is called on it. For each
        // declared parameter, ${name} in the SQL is replaced by the request value under
        // "self_"+name, otherwise by the stored default, otherwise by "". Example: parameter "sex"
        // with default "1" and request self_sex="2" turns ${sex} into 2.
        List<JmReportDbParam> dbParams = jmReportParamService.list(params.get("jimuReportHeadId").toString());
        if(dbParams!=null && dbParams.size()>0){
            for(JmReportDbParam jmReportDbParam:dbParams){
                Object object = params.get("self_" + jmReportDbParam.getParamName());
                String valus="";
                if(object!=null){
                    valus=object.toString();
                }else if (object == null  && ObjectUtil.isNotEmpty((Object) jmReportDbParam.getParamValue())) {
                    valus=jmReportDbParam.getParamValue();
                }
                sql = sql.replace("${"+jmReportDbParam.getParamName()+"}", valus);
            }
        }
        Map<String, Object> resultMap = new HashMap<String, Object>(5);
        // Paging falls back to 10 rows on page 1 when the request gives no usable values.
        Integer pageSize = ObjectUtil.toInteger(params.get("pageSize"), 10);
        Integer pageNo = ObjectUtil.toInteger(params.get("pageNo"), 1);
        // Wrapping the substituted SQL in a derived table aliased jeecg_rp_temp lets the ORDER BY
        // name a column of the result, whatever the inner query looks like; "where 1=1" keeps the
        // text ready for further appended conditions.
        String orderSql = "select * from (" + sql + ") jeecg_rp_temp  where 1=1";
        Object oc =  params.get("column");
        // Sorting applies only when "column" is present, and then "order" must be present too. The
        // column must match ORDER_COLUMN_PATTERN (letters, digits, underscore, $) and the order
        // must be asc or desc in any case, otherwise a JimuReportException is thrown. Example:
        // column "create_time" with order "DESC" appends " order by jeecg_rp_temp.create_time
        // DESC".
        if(oc!=null){
            String ocls = oc.toString().trim();
            String ordb = params.get("order").toString().trim();
            if (!ORDER_COLUMN_PATTERN.matcher(ocls).matches()) {
                throw new JimuReportException("排序字段不合法!");
            }
            if (!"asc".equalsIgnoreCase(ordb) && !"desc".equalsIgnoreCase(ordb)) {
                throw new JimuReportException("排序方式不合法!");
            }
            orderSql += " order by jeecg_rp_temp." + ocls + " "
                    + ordb ;
        }
        LOG.info("报表查询sql=>\r\n" + orderSql);
        // With a dbKey, the count SQL is built from the unordered SQL and the page SQL from
        // orderSql, using the dialect of the cached source's URL. Without one, the DAO pages
        // orderSql on the built-in database and supplies the total itself.
        if (ObjectUtil.isNotEmpty((Object) dbKey)) {
            String sql2 = DbSqlUtil.getCountSql(sql);
            Map mapCount = (Map) this.jmreportDynamicDbUtil.findOne(dbKey, sql2, new Object[0]);
            resultMap.put("total", mapCount.get("total"));
            // 数据库Url
            String dbUrl = JmreportDataSourceCache.getDataSource(dbKey).getDbUrl();
            // 动态数据源
            String newSql = MiniDaoUtil.createPageSql(dbUrl, orderSql, pageNo, pageSize);
            List<java.util.Map<String, Object>> records = this.jmreportDynamicDbUtil.findList(dbKey, newSql);
            resultMap.put("records", JmReportUtil.formatRecords(records));
        } else {
            MiniDaoPage<Map<String, Object>> minidaoPage = reportDbDao.selectPageBySql(orderSql, pageNo, pageSize);
            resultMap.put("total", minidaoPage.getTotal());
            resultMap.put("records", JmReportUtil.formatRecords(minidaoPage.getResults()));
        }
        return resultMap;
    }

    /**
     * Fetches an API dataset: fills URL parameters, may take the token from the URL itself, sends
     * the request and keeps at most the first record, which is enough for reading field names.
     */
    @Override
    public Map<String, Object> executeSelectApi(String apiUrl, String apiMethod, String apiSendToken, String apiConvert, String paramArray) {
        Map<String, Object> resultMap = new HashMap<String, Object>(5);
        if(ObjectUtil.isNotEmpty((Object)paramArray)){
            //参数处理
            apiUrl = replaceParams(paramArray, apiUrl);
            //token处理
        }
        // Token lookup takes the text from the first "token" occurrence, splits it on "&", and for
        // a pair whose key is exactly "token" strips single and double quotes; a non-empty value
        // replaces apiSendToken. Example: "...?a=1&token='abc'&b=2" yields substring
        // "token='abc'&b=2" and token abc.
        if(apiUrl.contains("token")){
            String tempString1 = apiUrl.substring(apiUrl.indexOf("token"), apiUrl.length());
            String[] tempArray = tempString1.split("&");
            for (String s : tempArray) {
                if (s.split("=").length > 1) {
                    if (s.split("=")[0].equals("token")) {//token的值
                        String token = s.split("=")[1];//取到token的值
                        token = token.replace("'", "").replace("'", "");
                        token = token.replaceAll("\"", "");
                        if(ObjectUtil.isNotEmpty((Object) token)){
                            apiSendToken=token;
                        }
                    }
                }
            }
        }
        //1.发送请求
        JSONObject json = this.sendHttpRequest(apiUrl,apiMethod,apiSendToken);
        List<Map<String,Object>> records = new ArrayList<>();
        // json is null when sendHttpRequest swallowed a failure; records then stays empty, but the
        // map still has its "records" key.
        if (json != null && !"".equals(json)) {
            Object result = null;
            String resultString = new String();
            //先判断是否有返回的结果数据所在数组
            if (ObjectUtil.isEmpty((Object) apiConvert)) {
                //默认情况下都从data中获取数据
                Object data = json.get("data");
                if(null!=data){
                    resultString = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
                }
                result = JSONObject.parse(resultString, Feature.OrderedField);
            } else {
                //通过转换获取数据
                Object apiConvertObj = InstanceUtil.getInstance(apiConvert);
                if (null == apiConvertObj) {
                    // 转换类无法识别。
                    throw new JimuReportException("api转换器不识别!");
                } else if (apiConvertObj instanceof ApiDataConvertAdapter) {
                    JSONObject parse = RegexMatches.e(JSON.toJSONString(json, SerializerFeature.WriteMapNullValue));
                    Object data = ((ApiDataConvertAdapter) apiConvertObj).getData(parse);
                    resultString = String.valueOf(data);
                    result = JSONObject.parse(resultString, Feature.OrderedField);
                } else {
                    // 转换处理类无法识别
                    throw new JimuReportException("api转换器不识别!");
                }
            }
            // 2.取第一条数据作为记录
            Map<String, Object> recordMap = new LinkedHashMap<>(5);
            if (result instanceof JSONObject) {
                JSONObject jsStr = JSON.parseObject(resultString, Feature.OrderedField);
                for (String key : jsStr.keySet()) {
                    recordMap.put(key, jsStr.get(key));
                }
                records.add(recordMap);
            } else if (result instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) JSONArray.parse(resultString, Feature.OrderedField);
                if (jsonArray.size() > 0) {
                    JSONObject recodobj = jsonArray.getJSONObject(0);
                    for (String key : recodobj.keySet()) {
                        recordMap.put(key, recodobj.get(key));
                    }
                    records.add(recordMap);
                }
            }
        }
        resultMap.put("records", records);
        return resultMap;
    }

    //查询sql的一条数据，获取列名并转小写
    private List<String> extractLowerColumnNames(String sql,String dbKey) {
        // 1.sql为空则返回null
        if(ObjectUtil.isEmpty((Object)sql)){
            return null;
        }
        //2.分页查询一条数据获取数据列
        MiniDaoPage<Map<String, Object>> minidaoPage = reportDbDao.selectPageBySql(sql, 1, 1);
        List<Map<String, Object>> results = minidaoPage.getResults();
        if(results.size()<1){
            throw new JimuReportException("该报表sql没有数据");
        }
        Map<String, Object> map = results.get(0);
        Set<String> keySet = map.keySet();
        List<String> columnNames = new ArrayList<>();
        for(String key:keySet){
            columnNames.add(key.toLowerCase());
        }
        return columnNames;
    }

    @Override
    public Map loadDbData(String id) {
        Map<String, Object> map = new HashMap<>(5);
        JmReportDb jmReportDb = reportDbDao.get(id);
        if (jmReportDb == null) {
            return map;
        }
        List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(id);
        List<JmReportDbParam> paramList = jmReportParamService.list(id);
        map.put("dbId", id);
        map.put("reportDb", jmReportDb);
        map.put("fieldList", fieldList);
        map.put("paramList", paramList);
        return map;
    }

    @Override
    public List<JmReportDataSource> initDataSource(String createBy) {
        // Lists sources for the creator within the current tenant. Passwords carrying the
        // "@JimuReport" marker are decrypted after the marker is removed; others are returned as
        // stored.
        String tenantId=jimuTokenClient.getTenantId();
        List<JmReportDataSource> dsList = jmReportDbSourceService.querySourceList(createBy,tenantId);
        if(ObjectUtil.isNotEmpty(dsList)){
            for(JmReportDataSource source:dsList){
                String dbpassword = source.getDbPassword();
                if(dbpassword.startsWith("@JimuReport")){
                    source.setDbPassword(PasswordUtil.decrypt(dbpassword.replace("@JimuReport", "")));
                }
            }
        }
        return dsList;
    }

    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        boolean flag=false;
        Integer result=0;//判断数据源编码是否存在 0 不存在
        if(ObjectUtil.isNotEmpty((Object) sysDataSource.getId())){
            JmReportDataSource reportDataSource = jmReportDbSourceService.selectById(sysDataSource.getId());
            if(reportDataSource.getCode()!=null){
                if(!reportDataSource.getCode().equals(sysDataSource.getCode())){
                    //先判断数据库中是否有相同值
                    result=jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                    if(result==0){
                        flag=true;
                    }
                }else{
                    flag=true;
                }
            }else{
                //先判断数据库中是否有相同值
                result=jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                if(result==0){
                    flag=true;
                }
            }
        }else{
            //先判断数据库中是否有相同值
            result=jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if(result==0){
                flag=true;
            }
        }
        return flag;
    }

    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());
    }

    @Override
    public List<Map<String,Object>> qurestechSql(JmReportDb jmReportDb, JSONObject params) {
        if (null == jmReportDb) {
            return null;
        }
        String dbDynSql = jmReportDb.getDbDynSql();
        List<JmReportDbParam> dbParamList = dbParamDao.list(jmReportDb.getId());
        JSONObject param = new JSONObject();
        for (JmReportDbParam jmReportDbParam : dbParamList) {
            if(ObjectUtil.isNotEmpty((Object) jmReportDbParam.getParamValue())){
                param.put(jmReportDbParam.getParamName(), jmReportDbParam.getParamValue());
            }
        }
        // Shared query parameters are derived from the request params alone, before those params
        // are merged with the defaults.
        JSONObject share_query_param = (JSONObject) JmReportUtil.getQueryParams(jmReportDb, params).get(
                "shared_query_param");
        param.putAll(params);
        String dbSql = jimuReportService.getDbSql(jmReportDb, param, share_query_param, new ArrayList<>(), "");
        List<Map<String, Object>> dataList = null;

        String resSql = JmReportUtil.getResSql(dbSql);
        // 处理数据源逻辑
        String dbSource = jmReportDb.getDbSource();
        if (ObjectUtil.isNotEmpty((Object)resSql)) {
            dataList = jmreportDynamicDbUtil.findListByResSql(dbSource,resSql);
        } else {
            if (jmReportDbSourceService.isNoSql(dbSource)) {
                dataList = jmreportNoSqlService.findList(dbSql,dbSource);
            } else {
                if(ObjectUtil.isEmpty((Object)jmReportDb.getDbSource())){
                    dataList = reportDbDao.selectListBySql(dbSql);
                }else{
                    dataList = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(),dbSql);

                }
            }
        }
        return dataList;
    }

    @Override
    public List<Map> parseData(Map<String, Object> map) {
        List<Map> fieldList = new ArrayList<>();
        ArrayList<LinkedHashMap<String, Object>> records = (ArrayList<LinkedHashMap<String, Object>>) map.get("records");
        if (records == null || records.size() < 1) {
            return fieldList;
        }
        LinkedHashMap<String, Object> item = records.get(0);
        Integer num = 1;
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> field = new LinkedHashMap();
            field.put("fieldName", key);
            field.put("fieldText", key);
            field.put("widgetType", "String");
            field.put("isShow", true);
            field.put("orderNum", num++);
            fieldList.add(field);
        }
        return fieldList;
    }

    /**
     * 查询数据源数据库表
     * @param connId
     * @return
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    @Override
    public List<Map<String, Object>> loadDataSourceTable(String connId) {
        // Looks up the cached source by connId, takes the dialect and the table-listing SQL from
        // its URL, and returns null when either cannot be determined.
        List<Map<String, Object>> tables = null;
        JmreportDynamicDataSourceVo dynamicVo = JmreportDataSourceCache.getDataSource(connId);
        //获取数据库类型
        String dbType = MiniDaoUtil.getDbType(dynamicVo.getDbUrl());
        //获取查询表sql
        String sql = DbSqlUtil.getTableSql(dynamicVo.getDbUrl());
        if (ObjectUtil.isNotEmpty((Object) sql) && ObjectUtil.isNotEmpty((Object) dbType)) {
            tables = this.jmreportDynamicDbUtil.findList(connId, sql);
            // 有的库返回为NAME, 有的返回为name，故做此处理
            if (DbSqlUtil.isUpperCaseNameDb(dbType) || dbType.toLowerCase().contains("oscar") ||
                    dbType.toLowerCase().contains("hsqldb") || dbType.toLowerCase().contains("db2") ||
                    dbType.toLowerCase().contains("h2") || dbType.toLowerCase().contains("derby")) {
                for (Map<String, Object> row : tables) {
                    row.put("name", ObjectUtil.isNotEmpty(row.get("NAME")) ? row.get("NAME") :row.get("name"));
                }
            } else if (DbSqlUtil.isCapitalizedNameDb(dbType)) {
                for (Map<String, Object> row : tables) {
                    row.put("name", row.get("Name"));
                }
            }
        }
        return tables;
    }

    /**
     * 加载数据源表数据
     * @param connId
     * @param tableName
     * @param pageNo
     * @param pageSize
     * @param sql
     * @return
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    @Override
    public Map<String, Object> loadTableData(String connId, String tableName, Integer pageNo, Integer pageSize, String sql,String paramArray) {
        // The current user's info, when a token exists, is used while replacing parameters in the
        // SQL, with or without an explicit parameter array.
        Map<String, Object> resultMap = new HashMap<>(5);
        String token = this.jimuTokenClient.getToken();
        Map userInfo = null;
        if(ObjectUtil.isNotEmpty((Object)token)){
            userInfo = jimuTokenClient.getUserInfo(token);
        }
        if(ObjectUtil.isNotEmpty((Object)paramArray)){
            sql  = JmReportUtil.replaceSqlParams(sql,userInfo,JSONArray.parseArray(paramArray));
        }else{
            sql = JmReportUtil.replaceSqlParams(sql, userInfo, (JSONArray) null);
        }
        LOG.debug("报表查询querySql=>\r\n" + sql);

        String resSql = JmReportUtil.getResSql(sql);

        // Resource SQL and NoSQL sources return unpaged records. A dynamic source gets
        // dialect-specific page SQL, and only the built-in database branch also reports "total".
        if (ObjectUtil.isNotEmpty((Object) resSql)) {
            List<Map<String, Object>> dataList = jmreportDynamicDbUtil.findListByResSql(connId,resSql);
            resultMap.put("records", JmReportUtil.formatRecords(dataList));
        } else if(jmReportDbSourceService.isNoSql(connId)) {
            List<Map<String, Object>> dataList = jmreportNoSqlService.findList(sql,connId);
            resultMap.put("records", JmReportUtil.formatRecords(dataList));
        }else {
            if(ObjectUtil.isNotEmpty((Object) connId)){
                // 数据库Url
                String dbUrl = JmreportDataSourceCache.getDataSource(connId).getDbUrl();
                // 动态数据源
                String newSql = MiniDaoUtil.createPageSql(dbUrl, sql, pageNo, pageSize);
                LOG.debug("报表查询pageSQL=>\r\n" + newSql);
                List<Map<String, Object>> dataList = this.jmreportDynamicDbUtil.findList(connId, newSql);
                resultMap.put("records", JmReportUtil.formatRecords(dataList));
            }else{
                MiniDaoPage<Map<String, Object>> minidaoPage = reportDbDao.selectPageBySql(sql, pageNo, pageSize);
                resultMap.put("total", minidaoPage.getTotal());
                resultMap.put("records", JmReportUtil.formatRecords(minidaoPage.getResults()));
            }

        }
        return resultMap;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delDbData(String id) {
        // Deletes the dataset and the field and parameter rows keyed by its id in one transaction,
        // so a failure in any step rolls back all three.
        reportDbDao.deleteById(id);
        reportDbFieldService.deleteByReportId(id);
        jmReportParamService.deleteByReportId(id);
    }

    /**
     * api 发送请求;
     * @param apiUrl
     * @param apiMethod
     * @param apiSendToken
     * @return
     */
    private JSONObject sendHttpRequest(String apiUrl, String apiMethod, String apiSendToken) {
        // Builds the final URL from the raw one using the token owner's user info and apiBasePath,
        // normalizes it and strips single quotes. apiMethod "0" sends GET; any other value sends
        // POST with the query parameters as a JSON body. A ResourceAccessException becomes a
        // timeout JimuReportException, while other failures are printed and yield null. The
        // response must parse as a JSON object.
        LOG.debug("报表API 查询sendHttpRequest 原始API=> " + apiUrl);
        String fullUrl = JmReportUtil.replaceUrlParams(apiUrl,jimuTokenClient.getUserInfo(apiSendToken), apiBasePath);
        fullUrl = JmReportUtil.normalizeUrl(fullUrl);
        LOG.debug("报表API 查询sendHttpRequest 替换后API=> "+fullUrl);
        LOG.debug("报表API 查询sendHttpRequest Method=> "+apiMethod);
        // 处理url路径
        if(fullUrl.contains("'")){//去除单引号
            fullUrl = fullUrl.replace("'", "");
        }
        String result = new String();
        try {
            if("0".equals(apiMethod)){//Get方式
                result = JmReportUtil.sendGet(fullUrl,apiSendToken);
            }else{//Post方式
                //将？后面拼接的参数转为json
                JSONObject param = JmReportUtil.parseUrlParams(fullUrl);
                //发送post请求
                result = JmReportUtil.sendPost(fullUrl,apiSendToken,param);
            }
            LOG.debug("报表API 查询sendHttpRequest result=> "+result);
            return JSONObject.parseObject(result, Feature.OrderedField);
        }catch (ResourceAccessException e){
            LOG.warn("连接超时:"+e.getMessage());
            throw new JimuReportException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析sql中的变量参数
     * @param sql
     * @param dbSource
     * @param paramArray
     * @param type
     * @return
     * @throws JimuReportException
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbSource, Object paramArray, String type) throws JimuReportException {
        // Parameter placeholders are parsed from the SQL after user and array values were
        // substituted. Columns are read from at most one row, using page 1 of size 1. When the
        // query returns nothing, or fails with an error that handleSqlException does not rethrow,
        // SqlParseUtil.parseSqlFields supplies the fields from the SQL text.
        Map<String, Object> result = new HashMap<>(5);
        List<Map<String, Object>> recordList = new ArrayList<>();
        Map userInfo = null;
        String token = this.jimuTokenClient.getToken();
        if(ObjectUtil.isNotEmpty((Object)token)){
            userInfo = jimuTokenClient.getUserInfo(token);
        }

        if(ObjectUtil.isNotEmpty(paramArray)){
            sql  = JmReportUtil.replaceSqlParams(sql,userInfo,JSONArray.parseArray(paramArray.toString()));
        }else {
            sql  = JmReportUtil.replaceSqlParams(sql,userInfo,(JSONArray) null);
        }

        List<JmReportDbParam> params = JmReportUtil.parseSqlParams(sql);
        String resSql = JmReportUtil.getResSql(sql);

        // An empty result from resource SQL stops parsing with error code 1001, since it has no
        // fallback parser.
        if (ObjectUtil.isNotEmpty((Object) resSql)) {
            recordList = jmreportDynamicDbUtil.findListByResSql(dbSource,resSql);
            if (ObjectUtil.isEmpty(recordList)) {
                throw new JimuReportException(1001, "数据为空");
            }
        } else if (jmReportDbSourceService.isNoSql(dbSource)) {
            try {
                recordList = jmreportNoSqlService.findList(sql,dbSource);
            } catch (Exception e) {
                throw new JimuReportException(1001, e.getMessage());
            }
        } else {
            if(ObjectUtil.isEmpty((Object) dbSource)){
                try {
                    try {
                        MiniDaoPage<Map<String, Object>> list = reportDbDao.selectPageBySql(sql, 1, 1);
                        recordList = list.getResults();
                    }catch (Exception e){
                        // 处理sql异常
                        Throwable se = e.getCause();
                        // handleSqlException throws for syntax errors, so the text-based fallback
                        // runs only after other SQL failures.
                        handleSqlException(se,e);
                        recordList = SqlParseUtil.parseSqlFields(sql);
                    }
                    if (ObjectUtil.isEmpty(recordList)) {
                        // 查询无数据时解析sql获取字段
                        recordList = SqlParseUtil.parseSqlFields(sql);
                    }
                } catch (Exception e2) {
                    // Any JimuReportException, including those raised by handleSqlException, is
                    // rethrown with code 1001 and the "解析失败：" prefix. Other errors return a "解析失败"
                    // message map when type is "0"; otherwise they are rethrown in a form that
                    // depends on the cause.
                    if(e2 instanceof JimuReportException){
                        throw new JimuReportException(1001, "解析失败：" + e2.getMessage());
                    }
                    Throwable te = e2.getCause();
                    if("0".equals(type)){
                        LOG.warn(e2.getMessage());
                        result.put("message", "解析失败");
                        return result;
                    } else {
                        if(te instanceof SQLSyntaxErrorException) {
                            throw new JimuReportException(e2.getMessage());
                        } else if (e2 instanceof UncategorizedSQLException) {
                            // 如果sql语句语法错误：例如：select * from order 关键字问题
                            throw new JimuReportException("SQL语法错误！");
                        } else {
                            throw new JimuReportException(e2);
                        }
                    }
                }
            }else{
                // 数据库Url
                String dbUrl = JmreportDataSourceCache.getDataSource(dbSource).getDbUrl();
                // 动态数据源
                String newSql = MiniDaoUtil.createPageSql(dbUrl, sql, 1, 1);
                try {
                    try {
                        //根据数据库查询sql
                        recordList = this.jmreportDynamicDbUtil.findList(dbSource,newSql);
                    } catch (Exception e) {
                        // 处理sql异常
                        handleSqlException(e.getCause(), e);
                        try {
                            recordList = SqlParseUtil.parseSqlFields(sql);
                        } catch (Exception e2) {
                            LOG.warn(e2.getMessage());
                            throw new JimuReportException("解析失败");
                        }
                    }
                    if (ObjectUtil.isEmpty(recordList)) {
                        // 查询无数据时解析sql获取字段
                        recordList = SqlParseUtil.parseSqlFields(sql);
                    }
                } catch (Exception e1) {
                    if(e1 instanceof JimuReportException){
                        throw new JimuReportException(1001, "解析失败：" + e1.getMessage());
                    }
                    if("0".equals(type)){
                        LOG.warn(e1.getMessage());
                        result.put("message", "解析失败");
                        return result;
                    }else{
                        // sql语法错误
                        String msg = e1.getMessage();
                        if(msg.contains("bad SQL grammar")){
                            // 如果sql语句语法错误：例如：select * from user 关键字问题
                            throw new JimuReportException("SQL语法错误！");
                        }else{
                            throw new JimuReportException(e1);
                        }
                    }
                }
            }
        }
        // Field names are lowercased here, and no isShow flag is added, unlike parseData. When
        // there are no rows, neither fieldList nor paramList is put into the result.
        if (recordList != null && recordList.size() > 0) {
            List<Map> fieldList = new ArrayList<>();
            Map<String, Object> item = recordList.get(0);
            int num = 1;
            for (Map.Entry<String, Object> entry : item.entrySet()) {
                String key = entry.getKey().toLowerCase();
                Map<String, Object> field = new LinkedHashMap<String, Object>();
                field.put("fieldName", key);
                field.put("fieldText", key);
                field.put("widgetType", "String");
                field.put("orderNum", num++);
                fieldList.add(field);
            }
            result.put("fieldList", fieldList);
            result.put("paramList", params);
        }
        return result;
    }

    /**
     * 处理sql 异常
     * @param se
     * @param e
     */
    private static void handleSqlException(Throwable se, Exception e) {
        // A syntax-error cause rethrows its message. An UncategorizedSQLException, or a message
        // containing "bad SQL grammar", becomes a generic syntax error. Anything else is only
        // logged and the method returns, letting the caller fall back to text parsing.
        if (se instanceof SQLSyntaxErrorException) {
            // 如果sql语句语法错误：例如：select * from user 关键字问题
            throw new JimuReportException(e.getMessage());
        } else if ((e instanceof UncategorizedSQLException) || e.getMessage().contains("bad SQL grammar")) {
            // 如果sql语句语法错误：例如：select * from order 关键字问题
            throw new JimuReportException("SQL语法错误！");
        }else {
            LOG.warn(e.getMessage());
        }
    }

    /**
     * api 参数替换${变量}
     * @param paramArray
     * @param apiUrl
     * @return
     */
    private String replaceParams(Object paramArray,String apiUrl){
        // Each array entry with a non-empty paramName and paramValue replaces ${paramName} in the
        // URL; entries missing either keep their placeholder. Example:
        // [{"paramName":"id","paramValue":"5"}] turns "/api?id=${id}" into "/api?id=5".
        JSONArray jarray = JSONArray.parseArray(String.valueOf(paramArray));
        Map<String,Object> params = new HashMap(5);
        for(int i=0;i<jarray.size();i++){
            JSONObject job = jarray.getJSONObject(i);
            Object key = job.get("paramName");
            Object value = job.get("paramValue");
            if(ObjectUtil.isNotEmpty(key) && ObjectUtil.isNotEmpty(value)){
                apiUrl = apiUrl.replace("${" + key + "}", String.valueOf(value)).replace("'${" + key + "}'", String.valueOf(value));
            }
        }
        return apiUrl;
    }

    @Override
    public Result addDataSource(JmReportDataSource source, HttpServletRequest request) {
        // The password is encrypted and prefixed with the "@JimuReport" marker that the listing
        // methods check before decrypting. The cache is refreshed for the source id after the
        // save, so dynamic queries by that id see the new settings.
        String userName = this.jimuTokenClient.getUsername(request);
        //密码加密再入库
        String encrypt = PasswordUtil.encrypt(source.getDbPassword());
        source.setDbPassword("@JimuReport" + encrypt);
        source.setCreateBy(userName);
        source.setCreateTime(new Date());
        source.setConnectTimes(0);
        saveDbSource(source);
        //刷新数据源缓存
        JmreportDataSourceCache.refreshCache(source.getId());
        return Result.OK("操作成功！",true);
    }

    /**
     * 模糊查询数据库表
     * @param connId
     * @param keyword
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public List<Map<String, Object>> queryTableName(String connId, String keyword) {
        // An empty keyword returns the full table list. Otherwise the lowercased keyword is
        // compiled as a regular expression and matched anywhere in the lowercased "name"; example:
        // "user" matches "sys_user". Matching rows are the same map objects that
        // loadDataSourceTable returned.
        List<Map<String, Object>> rstLst=new ArrayList<>();
        List<Map<String, Object>> tables = this.loadDataSourceTable(connId);

        if(ObjectUtil.isEmpty((Object)keyword)){
            return tables;
        }
        Pattern pattern = Pattern.compile(keyword.toLowerCase());
        for(Map<String, Object> map:tables){
            Map<String, Object> temp = new HashMap<>(5);
            if (pattern.matcher(String.valueOf(map.get("name")).toLowerCase()).find()) {
                temp = map;
                temp.put("name", map.get("name"));
            }
            if (temp.size() > 0 && null != temp) {
                rstLst.add(temp);
            }
        }
        return rstLst;
    }

    /**
     * 通过id修改数据
     * @param jmReportDb
     */
    @Override
    public void updateById(JmReportDb jmReportDb) {
        reportDbDao.update(jmReportDb);
    }



    /**
     * 通过id查询
     * @param id
     * @return
     */
    @Override
    public JmReportDb getById(String id) {
        return reportDbDao.get(id);
    }
    /**
     * 获取数量
     * @param headId
     * @param variable
     * @return
     */
    @Override
    public int getCount(String headId,String variable){
        return reportDbDao.getCount(headId,variable);
    }

    /**
     * 查询多数据集
     * @param reportId
     * @return
     */
    @Override
    public List<JmReportDb> getListReportDb(String reportId){
        return reportDbDao.selectList(reportId);
    }
    /**
     * 分页查询数据源列表
     * @param userName
     * @return
     */
    @Override
    public JmPage<JmReportDataSource> getDataSourceByPages(String userName, Integer pageNo, Integer pageSize) {
        // Filters sources by creator and, when a tenant id is present, by tenant too; marked
        // passwords are decrypted before the page is converted to JmPage.
        JmReportDataSource jmReportDataSource=new JmReportDataSource();
        jmReportDataSource.setCreateBy(userName);
        //在线用户所在租户
        String rid=jimuTokenClient.getTenantId();
        if(ObjectUtil.isNotEmpty((Object)rid)){
            jmReportDataSource.setTenantId(rid);
        }
        MiniDaoPage<JmReportDataSource> reportDataSourceMiniDaoPage = jimuReportDataSourceDao.getAll(jmReportDataSource,pageNo,pageSize);
        List<JmReportDataSource> records=reportDataSourceMiniDaoPage.getResults();
        if(ObjectUtil.isNotEmpty(records)){
            for(JmReportDataSource source:records){
                String dbpassword = source.getDbPassword();
                if(dbpassword.startsWith("@JimuReport")){
                    source.setDbPassword(PasswordUtil.decrypt(dbpassword.replace("@JimuReport", "")));
                }
            }
        }
        reportDataSourceMiniDaoPage.setResults(records);
        return (JmPage<JmReportDataSource>) PageUtil.toJmPage(reportDataSourceMiniDaoPage);
    }




    /**
     * A non-empty id means update. Otherwise a snowflake id is generated and stored on the entity
     * before the insert, so callers such as saveDb can read getId() afterwards.
     */
    public  void saveOrUpdateDb(JmReportDb jmReportDb){
        if (ObjectUtil.isNotEmpty((Object) jmReportDb.getId())) {
            reportDbDao.update(jmReportDb);
        } else {
            jmReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(jmReportDb);
        }
    }



}
