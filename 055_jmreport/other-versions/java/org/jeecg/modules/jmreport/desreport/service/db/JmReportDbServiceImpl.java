/*
 * Stores report data-set definitions with their field and parameter rows, keeps data-source
 * records, and runs the query behind a data set so its columns or rows can be returned. Queries go
 * to the default DAO when no source code is given. Otherwise they go to a dynamic source looked up
 * by code, a stored procedure, a NoSQL source, or an HTTP API through sendApiRequest. "${name}"
 * placeholders are replaced as plain text before anything runs, and result rows pass through
 * ReportDataHelper.formatRecords. saveDb and delDbData are transactional, so a data set and its
 * field and param rows change together.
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
import java.util.Iterator;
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
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.render.handler.convert.ApiDataConvertAdapter;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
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

@Service("jmReportDbServiceImpl")
public class JmReportDbServiceImpl implements IJmReportDbService {
    private static final Logger log = LoggerFactory.getLogger(JmReportDbServiceImpl.class);

    //排序字段只允许字母、数字和下划线
    private static final Pattern SAFE_ORDER_COLUMN = Pattern.compile("^[\\p{L}\\p{N}_]+$");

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
     * Not required, so it is null when no ApiDataConvertAdapter bean exists. executeSelectApi uses
     * it only when the caller names no converter bean of its own.
     */
    @Autowired(required = false)
    private ApiDataConvertAdapter apiDataConverAdapter;

    @Autowired
    private JmreportNoSqlUtil jmreportNoSqlUtil;

    /**
     * Given to ReportDataHelper.replaceApiVariables, together with the user info for the token,
     * when sendApiRequest builds the final URL.
     */
    @Value("${jeecg.jmreport.apiBasePath:}")
    private String apiBasePath;

    @Override
    @Transactional
    public JmReportDb saveDb(JmReportDb reportDb) {
        //更新其他的主报表为否
        if ("1".equals(reportDb.getIsPage())) {
            // When this data set is marked as the main one ("1"), every data set of the report is
            // written back as "0". If this data set already exists, it is in that list too. The
            // later saveOrUpdateDb(reportDb) writes its "1" again, so only the others stay at "0".
            List<JmReportDb> list = reportDbDao.selectList(reportDb.getJimuReportId());
            list.forEach(item -> {
                item.setIsPage("0");
                // A missing source on a loaded item is replaced with an empty string before the
                // item is written back.
                if (oConvertUtils.isEmpty(item.getDbSource())) {
                    item.setDbSource("");
                }
                saveOrUpdateDb(item);
            });
        }
        //设置数据库类型
        if ("0".equals(reportDb.getDbType())) {
            String dbSource = reportDb.getDbSource();
            if (oConvertUtils.isNotEmpty(dbSource)) {
                JmReportDataSource byId = jmReportDbSourceService.getById(dbSource);
                if (byId != null) {
                    reportDb.setDbSourceType(MiniDaoUtil.getDbType(byId.getDbUrl()));
                }
            } else {
                reportDb.setDbSourceType(CommonUtils.getDatabaseType());
                reportDb.setDbSource("");
            }
        }
        //更新reportDb
        this.saveOrUpdateDb(reportDb);
        //更新字段信息
        String id = reportDb.getId();
        // Fields and params are replaced, not merged: rows under this id are deleted, then the
        // submitted list is saved. An empty or null list leaves the data set with none. This must
        // come after saveOrUpdateDb, because a new data set only gets its id there.
        reportDbFieldService.deleteByReportId(id);
        List<JmReportDbField> fieldList = reportDb.getFieldList();
        if (org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.isNotEmpty(fieldList)) {
            for (JmReportDbField field : fieldList) {
                field.setJimuReportDbId(id);
            }
            reportDbFieldService.saveOrUpdateBatch(fieldList);
        }
        //更新参数信息
        jmReportParamService.deleteByReportId(id);
        List<JmReportDbParam> paramList = reportDb.getParamList();
        if (org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.isNotEmpty(paramList)) {
            for (JmReportDbParam param : paramList) {
                param.setJimuReportHeadId(id);
                // A parameter without a search flag is stored with 0.
                if (param.getSearchFlag() == null) {
                    param.setSearchFlag(0);
                }
            }
            jmReportParamService.saveOrUpdateBatch(paramList);
        }
        return reportDb;
    }

    /**
     * 获取报表字段树
     *
     * @param reportId 报表id
     */
    @Override
    public List<List<Map>> fieldTree(String reportId) {
        // Each data set yields its own inner list holding one node map. The node's children are
        // that data set's fields, in the order getByDbId returns them.
        List<List<Map>> fieldList = new ArrayList<>();
        JmReportDb jmReportDb = new JmReportDb();
        List<JmReportDb> jmReportDbs = reportDbDao.selectList(reportId);
        if (org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.isNotEmpty(jmReportDbs)) {
            for (JmReportDb db : jmReportDbs) {
                List<Map> list = new ArrayList();
                Map map = new HashMap();
                map.put("dbId", db.getId());
                map.put("expand", true);
                map.put("title", db.getDbChName());
                map.put("code", db.getDbCode());
                map.put("type", db.getDbType());
                map.put("isList", db.getIsList());

                List<JmReportDbField> fields = reportDbFieldService.getByDbId(db.getId());
                List<Map> children = new ArrayList<>();
                if (org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.isNotEmpty(fields)) {
                    for (JmReportDbField field : fields) {
                        Map temp = new HashMap();
                        temp.put("expand", true);
                        // Both branches use the field name as title. fieldText ends up as the
                        // field's own text, which equals the name in the first branch.
                        if (field.getFieldName().equals(field.getFieldText())) {
                            temp.put("title", field.getFieldName());
                            temp.put("fieldText", field.getFieldName());
                        } else {
                            temp.put("title", field.getFieldName());
                            temp.put("fieldText", field.getFieldText());
                        }
                        children.add(temp);
                    }
                }
                map.put("children", children);
                list.add(map);
                fieldList.add(list);
            }
        }
        return fieldList;
    }

    /**
     * 是否有主报表
     *
     * @param reportId
     */
    @Override
    public boolean queryIsPage(String reportId) {
        // True only for a positive count from getCountByReportId.
        int countByReportId = reportDbDao.getCountByReportId(reportId);
        boolean flag = false;
        if (countByReportId > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 执行查询sql
     *
     * @param sql
     * @param dbKey  数据源
     * @param params 分页等参数 {order=asc, pageSize=10, pageNo=1, column=id}
     */
    @Override
    public Map<String, Object> executeSelectSql(String sql, String dbKey, Map<String, Object> params) {
        //查询参数值
        List<JmReportDbParam> paramList = jmReportParamService.list(params.get("jimuReportHeadId").toString());
        // Each stored parameter's "${name}" is replaced by the request value under "self_" + name.
        // If that value is absent, the stored default is used, and failing both, an empty string.
        // Example: param "dept" with self_dept=10 turns "${dept}" into "10". params must hold
        // jimuReportHeadId, since toString is called on it.
        if (paramList != null && paramList.size() > 0) {
            for (JmReportDbParam param : paramList) {
                Object p = params.get("self_" + param.getParamName());
                String val = "";
                if (p != null) {
                    val = p.toString();
                } else if (p == null && oConvertUtils.isNotEmpty(param.getParamValue())) {
                    val = param.getParamValue();
                }
                sql = sql.replace("${" + param.getParamName() + "}", val);
            }
        }

        Map<String, Object> res = new HashMap();
        // 10 and 1 are the fallbacks given to getInt for page size and page number.
        Integer pageSize = oConvertUtils.getInt(params.get("pageSize"), 10);
        Integer pageNo = oConvertUtils.getInt(params.get("pageNo"), 1);
        //包一层
        String newsql = "select * from (" + sql + ") jeecg_rp_temp  where 1=1";

        // Sorting is added only when the column matches the letters, digits and underscore
        // pattern. Any order other than "desc" (in any case) becomes "asc". Example: column=id,
        // order=DESC appends " order by jeecg_rp_temp.id desc".
        Object column = params.get("column");
        if (column != null && SAFE_ORDER_COLUMN.matcher(column.toString()).matches()) {
            String order = "desc".equalsIgnoreCase(String.valueOf(params.get("order"))) ? "desc" : "asc";
            newsql += " order by jeecg_rp_temp." + column.toString() + " " + order;
        }
        log.info("报表查询sql=>\r\n" + newsql);
        // With a source code, the total comes from a count query over the unwrapped sql, and the
        // page SQL follows the dialect of that source's URL. Without one, the DAO pages the
        // wrapped query and reports the total itself.
        if (oConvertUtils.isNotEmpty(dbKey)) {
            String countSql = JmreportSqlUtils.getCountSql(sql);
            Map<String, Object> countResult = (Map) jmreportDynamicDbUtil.findOne(dbKey, countSql);
            res.put("total", countResult.get("total"));
            sql = MiniDaoUtil.createPageSql(JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey).getDbUrl(), newsql, pageNo, pageSize);
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(jmreportDynamicDbUtil.findList(dbKey, sql)));

        } else {
            MiniDaoPage page = reportDbDao.selectPageBySql(newsql, pageNo, pageSize);
            res.put("total", page.getTotal());
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(page.getResults()));
        }
        return res;
    }

    /**
     * 执行查询api
     *
     * @param api
     * @param method 请求方式 方式： 0 get 1 post
     * @param token
     * @param paramArray
     */
    @Override
    public Map<String, Object> executeSelectApi(String api, String method, String token, String apiConvert, String paramArray) {
        Map<String, Object> res = new HashMap();
        // Parameter values are substituted before the token scan, so a token given as a parameter
        // is picked up below.
        if (oConvertUtils.isNotEmpty(paramArray)) {
            api = replaceApiParams(paramArray, api);
        }
        // Everything from the first "token" onward is split on "&". A piece whose key is exactly
        // "token" and whose value is non-empty after quotes are stripped overrides the token
        // argument. Example: "...?token='abc'&x=1" sets token to "abc".
        if (api.contains("token")) {
            String apitoken = api.substring(api.indexOf("token"), api.length());
            //重新用token传值
            String[] split = apitoken.split("&");
            for (String back : split) {
                String[] back1 = back.split("=");
                if (back1.length > 1 && back1[0].equals("token")) {
                    back1[1] = back1[1].replace("'", "").replace("'", "");
                    back1[1] = back1[1].replaceAll("\"","");
                    if (oConvertUtils.isNotEmpty(back1[1])) {
                        token = back1[1];
                    }
                }
            }
        }
        JSONObject apijson = sendApiRequest(api, method, token);
        List<LinkedHashMap> records = new ArrayList<>();
        if (apijson != null && !"".equals(apijson)) {
            Object data = null;
            String code = new String();
            // With no top-level "data" key, a converter bean named by apiConvert wins, then the
            // injected adapter, then the whole response. Converter output is turned into a string
            // and parsed again with OrderedField to keep key order. If the named bean is null or
            // not an adapter, data stays null and no record is built.
            if (!apijson.containsKey("data")) {
                if (oConvertUtils.isNotEmpty(apiConvert)) {
                    Object bean = JimuSpringContextUtils.getBean(apiConvert);
                    if (bean != null && bean instanceof ApiDataConvertAdapter) {
                        JSONObject apiJsonObj=RegexMatches.toJsonObject(apijson.toJSONString());
                        code = String.valueOf(((ApiDataConvertAdapter) bean).getData(apiJsonObj));
                        data = JSONObject.parse(code, Feature.OrderedField);
                    }
                } else if (oConvertUtils.isNotEmpty(apiDataConverAdapter)) {
                    JSONObject apiJsonObj=RegexMatches.toJsonObject(apijson.toJSONString());
                    code = String.valueOf(apiDataConverAdapter.getData(apiJsonObj));
                    data = JSONObject.parse(code, Feature.OrderedField);
                } else {
                    data = apijson;
                    code = String.valueOf(apijson);
                }
            } else {
                // WriteMapNullValue keeps keys whose value is null, so those columns still appear
                // after the text is parsed again.
                Object dataobj = apijson.get("data");
                if (null != dataobj) {
                    code = JSON.toJSONString(dataobj, SerializerFeature.WriteMapNullValue);
                }
                //按原始字段顺序解析
                data = JSONObject.parse(code, Feature.OrderedField);

            }

            // The record is filled from an object's entries, or from the first element of an
            // array. Later array elements are not read, so this yields the column layout and one
            // sample row.
            LinkedHashMap record = new LinkedHashMap();
            if (data instanceof JSONObject) {
                JSONObject job = JSON.parseObject(code, Feature.OrderedField);
                Iterator<String> it = job.keySet().iterator();
                String key;
                while (it.hasNext()) {
                    key = it.next();
                    record.put(key, job.get(key));
                    records.add(record);
                }
            } else if (data instanceof JSONArray) {
                JSONArray array = (JSONArray) JSONArray.parse(code, Feature.OrderedField);
                if (array.size() > 0) {
                    JSONObject job = array.getJSONObject(0);
                    Iterator<String> it = job.keySet().iterator();
                    String key;
                    while (it.hasNext()) {
                        key = it.next();
                        record.put(key, job.get(key));
                        records.add(record);
                    }
                }
            }
        }
        res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(records));
        return res;
    }

    /**
     * 获取字段名字
     *
     * @param column
     * @param dbKey
     */
    private List<String> getColumnNames(String column, String dbKey) {
        // Runs the SQL through the default DAO for one row and returns that row's keys in lower
        // case. A null or empty SQL gives null, and an empty result throws.
        if (oConvertUtils.isEmpty(column)) {
            return null;
        }
        List<Map<String, Object>> resultSet = reportDbDao.selectPageBySql(column, 1, 1).getResults();
        if (resultSet.size() < 1) {
            throw new JimuReportException("该报表sql没有数据");
        }
        Map<String, Object> row = resultSet.get(0);
        Set<String> keyList = row.keySet();
        List<String> newLists = new ArrayList<>();
        for (String key : keyList) {
            //统一转小写
            newLists.add(key.toLowerCase());
        }
        return newLists;
    }


    /**
     * 加载数据源数据值
     *
     * @param dbId
     */
    @Override
    public Map loadDbData(String dbId) {
        //主表
        Map<String, Object> res = new HashMap<>();
        // An unknown id gives an empty map rather than null.
        JmReportDb reportDb = reportDbDao.get(dbId);
        if (reportDb == null) {
            return res;
        }
        //字段
        List<JmReportDbField> fieldList = reportDbFieldService.getByDbId(dbId);
        //参数
        List<JmReportDbParam> paramList = jmReportParamService.list(dbId);
        res.put("dbId", dbId);
        res.put("reportDb", reportDb);
        res.put("fieldList", fieldList);
        res.put("paramList", paramList);
        return res;
    }


    /**
     * 数据源列表
     *
     * @param createBy 创建人
     */
    @Override
    public List<JmReportDataSource> initDataSource(String createBy) {
        List<JmReportDataSource> sysDataSourceList = jmReportDbSourceService.querySourceList(createBy);
        if (oConvertUtils.isNotEmpty(sysDataSourceList)) {
            for (JmReportDataSource sysDataSource : sysDataSourceList) {
                String dbPassword = sysDataSource.getDbPassword();
                // Passwords stored with the "@JimuReport" prefix lose that prefix and are returned
                // encrypted with encryptWithPrefix. Other passwords are left as stored. A null
                // password makes startsWith throw.
                if (dbPassword.startsWith("@JimuReport")) {
                    sysDataSource.setDbPassword(AesCryptoUtil.encryptWithPrefix(dbPassword.replace("@JimuReport", "")));
                }
            }
        }
        return sysDataSourceList;
    }


    /**
     * 添加数据源
     *
     * @param sysDataSource
     */
    @Override
    public void saveDbSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.saveOrUpdate(sysDataSource);
    }

    /**
     * 判断数据源是否存在
     *
     * @param sysDataSource
     */
    @Override
    public boolean querySourceCode(JmReportDataSource sysDataSource) {
        boolean flag = false;
        Integer code = 0;
        // Saving is allowed when the code is unused (excelQueryCode returns 0), or when an
        // existing source keeps its stored code. Example: editing a source whose code "a" stays
        // "a" returns true with no lookup. For an edit, the id must resolve to a record, because
        // getCode is called on the result.
        if (oConvertUtils.isNotEmpty(sysDataSource.getId())) {
            JmReportDataSource source = jmReportDbSourceService.selectById(sysDataSource.getId());
            if (source.getCode() != null) {
                if (!source.getCode().equals(sysDataSource.getCode())) {
                    code = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                    if (code == 0) { //数据库不存在此编码，则允许保存
                        flag = true;
                    }
                } else {//数据源编码没有变化，则允许保存
                    flag = true;
                }
            } else {
                code = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
                if (code == 0) { //数据库不存在此编码，则允许保存
                    flag = true;
                }
            }
        } else {
            code = jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
            if (code == 0) { //数据库不存在此编码，则允许保存
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 根据id删除对应的数据源信息
     * @param sysDataSource
     */
    @Override
    public void delDataSource(JmReportDataSource sysDataSource) {
        jmReportDbSourceService.removeById(sysDataSource.getId());
    }


    /**
     * 按参数默认值执行数据集sql
     *
     * @param jmReportDb
     */
    @Override
    public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb) {
        if (jmReportDb == null) {
            return null;
        }
        String viewSql = jmReportDb.getDbDynSql();
        // Only parameters with a non-empty default value reach getBaseSql, which builds the SQL
        // that is actually run.
        List<JmReportDbParam> paramList = dbParamDao.list(jmReportDb.getId());
        JSONObject params = new JSONObject();

        for (JmReportDbParam param : paramList) {
            if (oConvertUtils.isNotEmpty(param.getParamValue())) {
                params.put(param.getParamName(), param.getParamValue());
            }
        }

        viewSql = jimuReportService.getBaseSql(jmReportDb, params);

        List<Map<String, Object>> resultSet;
        // An empty source runs on the default DAO, any other on the dynamic source with that code.
        // There is no paging here: the full result is returned.
        if (oConvertUtils.isEmpty(jmReportDb.getDbSource())) {
            resultSet = reportDbDao.selectListBySql(viewSql);
        } else {
            resultSet = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(), viewSql);
        }
        return resultSet;
    }

    /**
     * SQL解析
     *
     * @param map
     */
    @Override
    public List<Map> parseData(Map<String, Object> map) {
        List<Map> fieldList = new ArrayList<>();
        // Field descriptors come from the first record's keys, in its key order, with orderNum
        // counting from 1. No records gives an empty list.
        ArrayList<LinkedHashMap> records = (ArrayList<LinkedHashMap>) map.get("records");
        if (records != null && records.size() >= 1) {
            LinkedHashMap record = records.get(0);
            Integer order = 1;
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) record).entrySet()) {
                String key = entry.getKey();
                Map field = new LinkedHashMap();
                field.put("fieldName", key);
                field.put("fieldText", key);
                field.put("widgetType", "String");
                field.put("isShow", true);
                field.put("orderNum", order++);
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    @Override
    public List<Map<String, Object>> loadDataSourceTable(String dbSource) {
        List<Map<String, Object>> tableList = null;
        // The table-list SQL is picked from the source's URL. When none exists for that database
        // type, null is returned.
        JmreportDynamicDataSourceVo jmreportDynamicDataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
        String dbType = MiniDaoUtil.getDbType(jmreportDynamicDataSourceModel.getDbUrl());
        String allTableSql = JmreportSqlUtils.getAllTableSql(jmreportDynamicDataSourceModel.getDbUrl());
        if (oConvertUtils.isNotEmpty(allTableSql)) {
            tableList = jmreportDynamicDbUtil.findList(dbSource, allTableSql);
            //统一表名、注释的键名
            if (JmreportSqlUtils.dbTypeIsOracle(dbType)) {
                for (Map<String, Object> map : tableList) {
                    map.put("Comment", map.get("COMMENTS"));
                    map.put("Name", map.get("NAME"));
                }
            } else if (JmreportSqlUtils.dbTypeIsPostgre(dbType)) {
                for (Map<String, Object> map : tableList) {
                    map.put("Comment", map.get("comment"));
                    map.put("Name", map.get("name"));
                }
            }
        }
        return tableList;

    }

    @Override
    public Map<String, Object> loadTableData(String dbSource, String tableName, Integer pageNo, Integer pageSize, String sql, String paramArray) {
        //查询参数值
        Map<String, Object> res = new HashMap(5);
        // Steps run in this order: parameter values, then user variables from the current token,
        // then the choice of where to run the SQL.
        if (oConvertUtils.isNotEmpty(paramArray)) {
            sql = replaceParams(paramArray, sql);
        }
        //替换sql中的token常量
        String token = jimuTokenClient.getToken();
        if (oConvertUtils.isNotEmpty(token)) {
            Map<String, String> userInfo = jimuTokenClient.getUserInfo(token);
            sql = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.replaceSqlVariables(sql, userInfo);
        }
        log.info("报表查询querySql=>\r\n" + sql);
        // Branches are tried in order: stored procedure, NoSQL source, paged SQL on a dynamic
        // source, default DAO. Only the default DAO branch reports "total".
        String procedureName = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.getProcedureName(sql);
        if (StringUtils.isNotBlank(procedureName)) {
            List list = jmreportDynamicDbUtil.executeProcedure(dbSource, procedureName);
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(list));
        } else if (jmreportNoSqlUtil.isNoSql(dbSource)) {
            List list = jmreportNoSqlUtil.findList(sql, dbSource);
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(list));
        } else if (oConvertUtils.isNotEmpty(dbSource)) {
            sql = MiniDaoUtil.createPageSql(JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource).getDbUrl(), sql, pageNo, pageSize);
            log.info("报表查询pageSQL=>\r\n" + sql);
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(jmreportDynamicDbUtil.findList(dbSource, sql)));

        } else {
            MiniDaoPage page = reportDbDao.selectPageBySql(sql, pageNo, pageSize);
            res.put("total", page.getTotal());
            res.put("records", org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.formatRecords(page.getResults()));
        }
        return res;
    }

    /**
     * 删除
     *
     * @param id
     */
    @Transactional
    @Override
    public void delDbData(String id) {
        // The data set, its fields and its params are deleted by the same id in one transaction.
        reportDbDao.deleteById(id);
        reportDbFieldService.deleteByReportId(id);
        jmReportParamService.deleteByReportId(id);
    }


    private JSONObject sendApiRequest(String apiInfo, String method, String token) {
        JSONObject result = null;
        log.info("报表API 查询sendHttpRequest 原始API=> " + apiInfo);
        // Variables in the URL are filled from the token's user info and apiBasePath. Single
        // quotes are then stripped.
        String url = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.replaceApiVariables(apiInfo, jimuTokenClient.getUserInfo(token), apiBasePath);
        log.info("报表API 查询sendHttpRequest 替换后API=> " + url);
        log.info("报表API 查询sendHttpRequest Method=> " + method);
        if (url.contains("'")) {
            url = url.replace("'", "");
        }
        String resultStr = new String();
        try {
            // Method "0" sends GET. Any other value sends POST with no body.
            if ("0".equals(method)) {
                resultStr = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.doGet(url, token);
            } else {
                resultStr = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.doPost(url, token, null);
            }
            log.info("报表API 查询sendHttpRequest result=> " + resultStr);
            //按原始字段顺序解析
            result = JSONObject.parseObject(resultStr, Feature.OrderedField);
        } catch (ResourceAccessException e) {
            log.warn("连接超时:" + e.getMessage());
            throw new JimuReportException("api连接超时，请重试！");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 解析报表sql字段
     *
     * @param sql
     * @param type 0-SQL解析，1，执行查询
     */
    @Override
    public Map<String, Object> parseReportSql(String sql, String dbSource, Object paramArray, String type) throws JimuReportException {
        Map<String, Object> res = new HashMap();
        List<Map<String, Object>> resultSet = new ArrayList<>();
        // Supplied values are substituted first. parseSqlParams and replaceSqlVariables (given no
        // user map) then work on the substituted SQL.
        if (oConvertUtils.isNotEmpty(paramArray)) {
            sql = replaceParams(paramArray, sql);
        }
        List<Map<String, String>> paramList = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.parseSqlParams(sql);
        //预处理，将多余的where替换
        sql = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.replaceSqlVariables(sql, (Map) null);

        String procedureName = org.jeecg.modules.jmreport.desreport.util.ReportDataHelper.getProcedureName(sql);
        // Branches are tried in order: stored procedure, NoSQL source, default DAO, dynamic
        // source.
        if (StringUtils.isNotBlank(procedureName)) {
            resultSet = jmreportDynamicDbUtil.executeProcedure(dbSource, procedureName);
        } else if (jmreportNoSqlUtil.isNoSql(dbSource)) {
            resultSet = jmreportNoSqlUtil.findList(sql, dbSource);
        } else if (oConvertUtils.isEmpty(dbSource)) {
            try {
                // Only SQL containing "*" is run, for one row. If it is not run, or returns
                // nothing, columns come from parsing the SQL text with
                // SqlQueryUtils.parseSqlFields.
                if(sql.contains("*")){
                    resultSet = reportDbDao.selectPageBySql(sql, 1, 1).getResults();
                }

                if(oConvertUtils.isEmpty(resultSet)){
                    //解析字段信息
                    resultSet = org.jeecg.modules.jmreport.desreport.util.SqlQueryUtils.parseSqlFields(sql);
                }
            } catch (Exception e) {
                Throwable cause = e.getCause();
                // For type "0", a failure returns a map holding only "message". For other types it
                // is rethrown: an SQLSyntaxErrorException cause keeps its message, an
                // UncategorizedSQLException gets a generic syntax message, and anything else is
                // wrapped.
                if ("0".equals(type)) {
                    log.warn(e.getMessage());
                    res.put("message", "解析失败");
                    return res;
                } else {
                    if (cause instanceof SQLSyntaxErrorException) {
                        throw new JimuReportException(e.getMessage());
                    } else if (e instanceof UncategorizedSQLException) {
                        throw new JimuReportException("SQL语法错误！");
                    } else {
                        throw new JimuReportException(e);


                    }
                }
            }
        } else {
            // The one-row page SQL follows the dialect of the source's URL and is only used when
            // the SQL contains "*".
            String pageSql = MiniDaoUtil.createPageSql(JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource).getDbUrl(), sql, 1, 1);
            try {
                if(sql.contains("*")){
                    resultSet = jmreportDynamicDbUtil.findList(dbSource, pageSql);
                }
                if(oConvertUtils.isEmpty(resultSet)){
                    //解析字段信息
                    resultSet = org.jeecg.modules.jmreport.desreport.util.SqlQueryUtils.parseSqlFields(sql);
                }
            } catch (Exception e) {
                if ("0".equals(type)) {
                    log.warn(e.getMessage());
                    res.put("message", "解析失败");
                    return res;
                } else {
                    // A failure on a dynamic source is told apart by the "bad SQL grammar" text in
                    // its message, which Spring's grammar exceptions carry.
                    if (e.getMessage().contains("bad SQL grammar")) {
                        throw new JimuReportException("SQL语法错误！");
                    } else {
                        throw new JimuReportException(e);
                    }
                }
            }
        }
        // fieldList and paramList are set only when a row or parsed fields exist. Keys are
        // lower-cased, so "USER_NAME" becomes fieldName "user_name".
        if (resultSet != null && resultSet.size() > 0) {
            List<Map> fieldList = new ArrayList<>();

            //返回字段
            Map<String, Object> line = resultSet.get(0);
            int order = 1;
            for (Map.Entry<String, Object> entry : line.entrySet()) {
                String key = entry.getKey().toLowerCase();
                Map field = new LinkedHashMap();
                field.put("fieldName", key);
                field.put("fieldText", key);
                field.put("widgetType", "String");
                field.put("orderNum", order++);
                fieldList.add(field);
            }
            res.put("fieldList", fieldList);
            res.put("paramList", paramList);
        }
        return res;
    }

    /**
     * paramArray is JSON array text of objects with paramName and paramValue, and entries missing
     * either are skipped. The unquoted placeholder is replaced first, so "'${id}'" with id=5
     * already reads "'5'", and the quoted replace then finds nothing.
     */
    private String replaceParams(Object paramArray, String sql) {
        JSONArray arrays = JSONArray.parseArray(String.valueOf(paramArray));
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < arrays.size(); i++) {
            JSONObject smap = arrays.getJSONObject(i);
            Object paramName = smap.get("paramName");
            Object paramValue = smap.get("paramValue");
            if (oConvertUtils.isNotEmpty(paramName) && oConvertUtils.isNotEmpty(paramValue)) {
                sql = sql.replace("${" + paramName + "}", String.valueOf(paramValue));
                sql = sql.replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
        }
        return sql;
    }

    /**
     * Applies the same substitution to an API URL.
     */
    private String replaceApiParams(Object paramArray, String sql) {
        JSONArray arrays = JSONArray.parseArray(String.valueOf(paramArray));
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < arrays.size(); i++) {
            JSONObject smap = arrays.getJSONObject(i);
            Object paramName = smap.get("paramName");
            Object paramValue = smap.get("paramValue");
            if (oConvertUtils.isNotEmpty(paramName) && oConvertUtils.isNotEmpty(paramValue)) {
                sql = sql.replace("${" + paramName + "}", String.valueOf(paramValue));
                sql = sql.replace("'${" + paramName + "}'", String.valueOf(paramValue));
            }
        }
        return sql;
    }

    @Override
    public Result addDataSource(JmReportDataSource dataSource, HttpServletRequest request) {

        // ApiAssert rejects the request when no username is resolved from it.
        String username = jimuTokenClient.getUsername(request);
        ApiAssert.isNotEmpty("未实现JmReportTokenServiceI", username);
        String dbPassword = dataSource.getDbPassword();
        //列表给出的是加密后的密码，原样保存；新输入的密码解码后加密保存
        if (dbPassword == null || !dbPassword.startsWith("@JmAES")) {
            dbPassword = AesCryptoUtil.encryptWithPrefix(DesUtils.decode(dbPassword));
        }
        dataSource.setDbPassword(dbPassword);

        //创建人为当前用户
        dataSource.setCreateBy(username);
        dataSource.setCreateTime(new Date());
        dataSource.setConnectTimes(0);
        saveDbSource(dataSource);
        //成功后，刷新缓存数据
        JmreportDataSourceCachePool.deleteCacheDataSource(dataSource.getId());
        return Result.OK("操作成功！", true);
    }


    /**
     * 条件查询表
     *
     * @param code      数据源编码
     * @param tableName 表名
     * @return java.util.List<java.util.Map>
     */
    @Override
    public List<Map<String, Object>> queryTableName(String code, String tableName) {

        List<Map<String, Object>> result = new ArrayList<>();
        List<Map<String, Object>> sysDictTables = loadDataSourceTable(code);

        // An empty name returns the full list, which may be null.
        if (oConvertUtils.isEmpty(tableName)) {
            return sysDictTables;
        }
        String name = tableName.toLowerCase();
        // The lowercased name is compiled as a regular expression and matched with find against
        // each lowercased Name. So "user" matches "SYS_USER", and characters such as "." act as
        // pattern syntax.
        Pattern pattern = Pattern.compile(name);
        for (Map<String, Object> table : sysDictTables) {
            Map map = new HashMap();
            Matcher matcher = pattern.matcher(String.valueOf(table.get("Name")).toLowerCase());
            if (matcher.find()) {
                map = table;
                map.put("Name", table.get("Name"));
            }
            // map is non-empty only when the table matched.
            if (map.size() > 0 && null != map) {
                result.add(map);
            }
        }
        return result;
    }

    @Override
    public void updateById(JmReportDb reportDb){
        reportDbDao.update(reportDb);
    }

    @Override
    public JmReportDb getById(String id){
       return reportDbDao.get(id);
    }

    @Override
    public int getCount(String reportId,String code){
        return reportDbDao.getCount(reportId,code);
    }

    @Override
    public List<JmReportDb> getListReportDb(String reportId){
        return reportDbDao.selectList(reportId);

    }

    /**
     * An id means update. Otherwise a snowflake id is assigned before the insert, so reportDb
     * carries its id afterwards, which saveDb depends on.
     */
    public void saveOrUpdateDb(JmReportDb reportDb) {
        if (oConvertUtils.isNotEmpty(reportDb.getId())) {
            reportDbDao.update(reportDb);
        } else {
            reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            reportDbDao.insert(reportDb);
        }
    }

}
