package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportShareDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 报表服务实现
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
    private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JimuReportShareDao jimuReportShareDao;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public Result<JmPage<JimuReport>> excelQuery(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean izFolder) {
        JimuReport query = new JimuReport();
        List<String> args = new ArrayList<>();
        String flag="";
        // Type "0" or an empty type means no type filter. Any other value, including "recycleBin",
        // is collected into args, but args is only used when izFolder is true and no name is
        // given.
        if (OkConvertUtils.isNotEmpty(type) && !"0".equals(type)){
            args.add(type);
        }
        if(OkConvertUtils.isNotEmpty(name)){
            // The name is wrapped for a LIKE match, so "sales" becomes "%sales%".
            query.setName("%"+name+"%");
        }
        if ("created".equals(this.jmBaseConfig.getSaasMode())) {
            // In "created" mode only the caller's own reports are listed. If no username is
            // available, the fallback text itself becomes the createBy filter value.
            String username = OkConvertUtils.getString(this.jimuTokenClient.getUsername(req), "获取不到用户账号");
            query.setCreateBy(username);
        }
        if ("tenant".equals(this.jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(this.jimuTokenClient.getTenantId(), "获取不到租户ID");
            query.setTenantId(tenantId);
        }
        // The recycle bin lists recycled reports. Every other type lists normal ones.
        if ("recycleBin".equals(type)) {
            query.setDelFlag(CommonConstant.DEL_FLAG_RECYCLED);
        } else {
            query.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        }
        // Only non-template reports are listed here. Templates are listed by excelQueryByTemplate
        // with TEMPLATE_FLAG_1.
        query.setTemplate(JmConst.TEMPLATE_FLAG_0);
        
        String submit_form = req.getParameter("submitForm");
        if(OkConvertUtils.isNotEmpty(submit_form)){
            // A submitForm value that is not numeric filters on 0.
            query.setSubmitForm(OkConvertUtils.getInt(submit_form,0));
        }
        MiniDaoPage<JimuReport> list;
        // izFolder is unboxed here, so it must not be null.
        if(!izFolder){
            //不是目录的时候不查询type
            list = reportDao.pageList(query, pageNo, pageSize, null);
        }else{
            //如果有模糊查询，type也不查询
            if(OkConvertUtils.isNotEmpty(name)){
                list = reportDao.pageList(query, pageNo, pageSize, null);
            }else{
                list = reportDao.pageList(query, pageNo, pageSize, args);
            }
        }
        JmPage<JimuReport> tableData = PageConvertUtil.toJmPage(list);
        return Result.OK(tableData);
    }

    /**
     * The template list ignores type, SaaS mode and the folder flag. It always filters on normal
     * delFlag and template flag 1.
     */
    @Override
    public Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String name, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean izFolder) {
        JimuReport query = new JimuReport();
        List<String> args = new ArrayList<>();
        if(OkConvertUtils.isNotEmpty(name)){
            query.setName("%"+name+"%");
        }
        query.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        query.setTemplate(JmConst.TEMPLATE_FLAG_1);
        MiniDaoPage<JimuReport> list = reportDao.pageList(query, pageNo, pageSize, args);
        JmPage<JimuReport> tableData = PageConvertUtil.toJmPage(list);
        return Result.OK(tableData);
    }

    public List<JmDictModel> getDictByField(JmReportDbField dbField){
        return getApiDictValues(dbField.getDictCode(), dbField.getFieldName());
    }

    /**
     * @Description: 如果列字典配置的是API，访问获取结果
     * @param dictApi 字典API方式
     * @param dbFieldName 字段名字
     * @return java.util.List<org.jeecg.modules.jmreport.common.vo.JmDictModel>
     */
    public List<JmDictModel> getApiDictValues(String dictApi, String dbFieldName) {
        // Dictionary entries are resolved from an HTTP API whose URL may hold user variables. The
        // result is null rather than empty on any failure, or when any item lacks text or value.
        logger.debug("报表API getApiDictValue(获取api字典)");
        logger.debug("报表API getApiDictValue(获取api字典)原始api =" + dictApi);
        //step.1 获取token
        String token = this.jimuTokenClient.getToken();
        // step.2 获取系统参数
        Map arr = jimuTokenClient.getUserInfo(token);
        // step.3 解析api地址
        String api = JmReportUtil.replaceApiVariables(dictApi, arr, jmBaseConfig.getApiBasePath());
        // Single quotes left after variable replacement are removed, so '5' becomes 5.
        if (api.contains("'")) {
            api = api.replace("'", "");
        }

        //step.4 追加dictCode与queryAll参数
        if (dbFieldName != null && !"".equals(dbFieldName)) {
            // Parameters are appended after an existing query string, so "/dict?x=1" becomes
            // "/dict?x=1&dictCode=sex&queryAll=true". Without a query string it becomes
            // "/dict?dictCode=sex&queryAll=true". The value sent as dictCode is the field name.
            boolean isQuestionEnd = api.contains("?") ? true : false;
            if (isQuestionEnd) {
                api = api + "&" + "dictCode" + "=" + dbFieldName;
            } else {
                api = api + "?" + "dictCode" + "=" + dbFieldName;
            }
            api += "&queryAll=" + true;
        }
        logger.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + api);
        //step.5 发送请求
        try {
            String dictStr = JmReportUtil.requestApi(api, (String)null);
            JSONArray dictArr = JSONObject.parseArray(dictStr);
            List<JmDictModel> list = new ArrayList<>();
            for (int i = 0; i < dictArr.size(); i++) {
                JSONObject item = dictArr.getJSONObject(i);
                Object text = item.get("text");
                Object value = item.get("value");
                // One incomplete item discards the whole list, unlike buildDictModels, which skips
                // such rows.
                if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
                    return null;
                }
                JmDictModel dictModel = new JmDictModel();
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
            logger.debug("报表API 请求结果返回数量：" + list.size());
            return list;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Distinct values of a column are not computed. Every row's non-empty value is kept,
     * duplicates included. Fields without search enabled, or in excluded search mode, give null.
     */
    public List<JmDictModel> getDictFromData(JmReportDbField temp, List<Map<String, Object>> dataLs) {
        Integer searchFlag = temp.getSearchFlag();
        Integer searchMode = temp.getSearchMode();
        String fieldName = temp.getFieldName();
        if (CommonConstant.SEARCH_FLAG_ENABLED.equals(searchFlag) && !CommonConstant.SEARCH_MODE_EXCLUDED.equals(searchMode)) {
            List<JmDictModel> items = new ArrayList<>();
                for(Map<String, Object> record : dataLs) {
                    Set<String> keys = record.keySet();
                    for(String key : keys) {
                        // Only the row key is lowercased, so a match needs fieldName to already be
                        // lowercase.
                        if(key.toLowerCase().equals(fieldName)) {
                            String value = String.valueOf(record.get(key));
                            if (OkConvertUtils.isNotEmpty(value)) {
                                JmDictModel dictModel = new JmDictModel();
                                dictModel.setText(value);
                                dictModel.setValue(value);
                                items.add(dictModel);
                            }
                        }
                    }
                }
            return items;
        }
        return null;
    }

    /**
     * Rows lacking text or value are skipped. Empty input gives an empty list.
     */
    public List<JmDictModel> buildDictModels(List<Map<String, Object>> list) {
        List<JmDictModel> items = new ArrayList<>();
        for (Map<String, Object> map : list) {
            JmDictModel dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                items.add(dictModel);
            }
        }
        return items;
    }

    /**
     * @Description: 获取所有结果，并返回JSON
     * @param listJson
     * @return java.lang.String
     */
    public String toLowerJsonList(List<Map<String, Object>> listJson) {
        // Keys and values are both lowercased, so {"Name":"Tom"} becomes {"name":"tom"}. The rows
        // are joined by List.toString as "[{...}, {...}]". Empty input returns null.
        List<String> jsonList = new ArrayList<>();
        for (Map<String, Object> m : listJson) {
            String jsonStr = JSONObject.toJSONString(m);
            jsonList.add(jsonStr.toLowerCase());
        }
        //转换成json
        if (jsonList.size() > 0) {
            String json = jsonList.toString();
            return json;
        }
        return null;
    }

    /**
     * Parameter precedence: non-empty declared defaults first, then request values override them.
     * Request values are dbCode-prefixed ones, declared names, or the paging names.
     */
    private ReportDbInfo buildReportDbInfo(JmReportDb db, JSONObject param) {
        ReportDbInfo reportData = new ReportDbInfo(db.getIsPage(), db.getIsList(), db.getDbType());
        String dbCode = db.getDbCode();
        Map<String, Object> paramJson = new HashMap<>(5);

        //根据数据集参数配置处理。
        List<JmReportDbParam> dbParam = dbParamDao.list(db.getId());
        List<String> propertyNames = new ArrayList<>();
        // These paging names are always accepted even when the dataset does not declare them.
        propertyNames.add("pageNo");
        propertyNames.add("pageSize");
        propertyNames.add("printAll");
        if(JmReportUtil.isNotEmptyList(dbParam)){
            for(JmReportDbParam temp : dbParam){
                propertyNames.add(temp.getParamName());
                String defValue = temp.getParamValue();
                if(defValue!=null && !"".equals(defValue)){
                    // An empty default is left out rather than stored as "".
                    paramJson.put(temp.getParamName(), defValue);
                }
            }
        }

        Iterator<String> paramNames = param.keySet().iterator();
        while (paramNames.hasNext()) {
            String pName = paramNames.next();
            Object pValue = param.get(pName);
            // Null request values are dropped, so the declared default stays.
            if (pValue != null) {
                // "orders__id" with dbCode "orders" becomes "id". A key that starts with the code
                // but has no "__" is kept unchanged.
                if(pName.startsWith(dbCode)){
                    pName = pName.replace(dbCode + "__", "");
                    paramJson.put(pName, pValue);
                }else{
                    //只加入跟数据集参数中有关的参数，或者是 pageNo、pageSize、printAll 参数
                    int index = propertyNames.indexOf(pName);
                    if(index>=0){
                        paramJson.put(pName, pValue);
                    }
                }
            }
        }


        //根据javaType获取数据集工厂
        String javaType = db.getJavaType();
        String javaValue = db.getJavaValue();
        IDataSetFactory dataSetFactory = JmReportUtil.getDataSetFactory(javaType, javaValue);
        // Without a factory, no data is loaded and only the flags from the constructor are
        // returned.
        if (dataSetFactory == null) {
            return reportData;
        }

        // 添加自定义表序参数
        JSONArray customSort = param.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isNotEmpty(customSort)){
            paramJson.put("customTableTitleSorts",customSort);
        }
        // For paged data, total holds the page count and count holds the row count.
        if (String.valueOf(1).equals(db.getIsPage())) {
            JmPage page = dataSetFactory.createPageData(paramJson);
            reportData.setList(page.getRecords());
            reportData.setTotal(page.getPages());
            reportData.setCount(page.getTotal());
        } else {
            List<Map<String, Object>> list = dataSetFactory.createData(paramJson);
            reportData.setList(list);
        }
        
        //替换关联SQL字典中的值
        if (null != reportData.getList()) {
            List<Map<String, Object>> list = reportData.getList();
            replaceDbCode(db, list);
            reportData.setList(list);
        }
        return reportData;
    }

    /**
     * The parameter is appended only when str is non-empty. For example, "/a" becomes
     * "/a?printAll=true" and "/a?x=1" becomes "/a?x=1&printAll=true".
     */
    private String appendQueryParam(String api, String str, String param) {
        if (OkConvertUtils.isNotEmpty(str)) {
            boolean isQuestionEnd = api.contains("?") ? true : false;
            if (isQuestionEnd) {
                api = api + "&" + param;
            } else {
                api = api + "?" + param;
            }
        }
        return api;
    }
    /**
     * @Description: 获取Api请求参数
     * @param db
     * @param dbParam
     * @param printAll 取所有数据
     * @param groupField
     * @return com.alibaba.fastjson.JSONObject
     */
    @Override
    public JSONObject getApiRequestParams(JmReportDb db, Map<String, JSONObject> dbParam, String printAll, String groupField) {
        String dbCode = db.getDbCode();
        String api = db.getApiUrl();
        JSONObject apiParam = new JSONObject();
        JSONObject resultParamsJson = new JSONObject();

        //shared_query_param 参数共享盘
        JSONObject sharedParam = dbParam.get("shared_query_param");
        JSONArray customSort = sharedParam.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isNotEmpty(customSort)){
            String sortStr = customSort.toJSONString();
            sortStr = URLEncoder.encode(sortStr);
            resultParamsJson.put("customTableTitleSorts",sortStr);
        }
        JSONObject currentParam = dbParam.get(dbCode);
        String isPage = db.getIsPage();

        //参数共享盘有分页相关参数可手动添加
        String[] pageParams = { "pageNo", "pageSize", "currentPageNo", "currentPageSize" };
        for (String p : pageParams) {
            if (sharedParam.containsKey(p)) {
                resultParamsJson.put(p, sharedParam.get(p));
            }
        }

        //是否分页
        if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
            //不分页数量设置为1万条
            resultParamsJson.put("pageNo", 1);
            resultParamsJson.put("pageSize", 10000);
        }
        // A paged dataset without a shared pageSize defaults to 10 rows.
        if ("1".equals(isPage) && !resultParamsJson.containsKey("pageSize")) {
            resultParamsJson.put("pageSize", 10);
        }

        List<JmReportDbParam> dbParamList = dbParamDao.list(db.getId());
        if(JmReportUtil.isNotEmptyList(dbParamList)){
        for (JmReportDbParam temp : dbParamList) {
            String paramName = temp.getParamName();
            String paramValue = temp.getParamValue();
            //共享参数值
            if(sharedParam.containsKey(paramName)){
                paramValue = sharedParam.getString(paramName);
            }
            //数据集参数值
            if(currentParam.containsKey(paramName)){
                paramValue = currentParam.getString(paramName);
            }
            apiParam.put(paramName, paramValue);
            resultParamsJson.put(paramName, paramValue);
        }
        }

        //检查api， 判断${} 参数，进行替换
        Iterator<String> paramNames = apiParam.keySet().iterator();
        String methodKey = db.getApiMethod();
        while (paramNames.hasNext()) {
            String pName = paramNames.next();
            String pValue = apiParam.getString(pName);
            if (api.indexOf(pName) > 0) {
                if (OkConvertUtils.isEmpty(pValue)) {
                    pValue = "";
                }
                // The quoted form is replaced first so its quotes disappear. "/api?id='${id}'"
                // with id 5 becomes "/api?id=5".
                api = api.replace("'${" + pName + "}'", pValue);
                api = api.replace("${" + pName + "}", pValue);
                //apiMethod为0时移除已替换到api中的参数
                if ("0".equals(methodKey)) {
                    resultParamsJson.remove(pName);
                }
            }
        }
        //追加打印All标识
        api = appendQueryParam(api, printAll, "printAll=true");
        //追加groupField标识
        api = appendQueryParam(api, groupField, "groupField=" + groupField);
        db.setApiUrl(api);
        //合并数据集参数
        JSONObject reportParam = dbParam.get(dbCode);
        // Dataset-specific values override everything above. This includes the forced paging
        // values and any parameter just removed for method "0".
        for (String key : reportParam.keySet()) {
            resultParamsJson.put(key, reportParam.get(key));
        }
        return resultParamsJson;
    }

    /**
     * 按数据集编码拆分参数：前缀为 dbCode__ 的参数去掉前缀后归入对应数据集，其余参数放入 shared_query_param
     */
    private Map<String, JSONObject> buildDbParamsMap(List<JmReportDb> dbs, JSONObject params) {
        Map<String, JSONObject> result = new HashMap<>(5);
        JSONObject sharedQuery = OkConvertUtils.jsonDeepClone(params);
        for (JmReportDb db : dbs) {
            String dbCode = db.getDbCode();
            JSONObject dbParam = new JSONObject();
            Iterator<String> paramNames = params.keySet().iterator();
            while (paramNames.hasNext()) {
                String pName = paramNames.next();
                String prefix = dbCode + "__";
                if (pName.startsWith(prefix)) {
                    // replace strips every occurrence of the prefix, not just the leading one.
                    String tbName = pName.replace(prefix, "");
                    dbParam.put(tbName, params.get(pName));
                    sharedQuery.remove(pName);
                }
            }
            result.put(dbCode, dbParam);
        }
        result.put("shared_query_param", sharedQuery);
        return result;
    }

    /**
     * This method never returns normally. A SQL grammar error gets a generic message, and any
     * other error passes its own message on.
     */
    public void handleException(Exception e){
        logger.warn(e.getMessage(), e);
        if (e.getMessage().contains("bad SQL grammar")) {
            throw new JimuReportException("SQL语法错误,请查看后台日志");
        } else {
            throw new JimuReportException(e.getMessage());
        }
    }

    /**
     * @Description: 获取数据集最终执行的SQL
     * @param reportDb
     * @param groupField 分组字段
     * @return String
     */
    @Override
    public String getDbSql(JmReportDb reportDb,JSONObject json, JSONObject params, List<JmExpression> columns, String groupField, Map<String, Object> cacheMap, String cacheKey) {
        String sql = this.getBaseSql(reportDb, json, cacheMap, cacheKey);
        // The injection filter runs on the base SQL before the field conditions are added.
        SqlInjectionUtil.specialFilterContentForOnlineReport(reportDb.getDbSource(), sql);
        String conditionSql = this.getFieldConditionSql(reportDb, params, cacheMap, cacheKey);
        this.processExpressions(reportDb, sql, conditionSql, columns, cacheMap);

        //step.04 组装SQL
        //排除存储过程，判断字段和把groupField前缀去掉
        String newGroupField = null;
        boolean isNoSql = jmReportDbSourceService.isNoSql(reportDb.getDbSource());
        boolean isCallProcedure = OkConvertUtils.isNotEmpty(JmReportUtil.extractCallProcedure(sql));
        // groupField must be "dbCode.field" for this dataset, so "orders.region" gives "region".
        // Other forms are ignored. Grouping is not applied to stored procedure calls or NoSQL
        // sources.
        if (OkConvertUtils.isNotEmpty(groupField) && !isCallProcedure && !isNoSql) {
            String[] groupFields = groupField.split("\\.");
            if (groupFields.length == 2 && reportDb.getDbCode().equals(groupFields[0])) {
                newGroupField = groupFields[1];
            }
        }
        //append sql
        String dbType = reportDb.getDbSourceType();
        // When the dataset has no stored type, it is derived from its data source.
        if (OkConvertUtils.isEmpty(dbType)) {
            String dbSource = reportDb.getDbSource();
            dbType = CommonUtils.getDbTypeBySource(dbSource);
        }
        sql = buildExecuteSql(sql, conditionSql, newGroupField, dbType);
        //添加自定义表序的sql
        sql = applyCustomSortSql(reportDb,sql,params,dbType);
        return sql;
    }

    /**
     * 对SQL应用自定义排序
    */
    private String applyCustomSortSql(JmReportDb reportDb, String sql, JSONObject params, String dbType){
        // Sort entries for other datasets and entries with order "cancel" are ignored. The
        // remaining entries are added in array order.
        JSONArray customSort = params.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isEmpty(customSort)){
            return sql;
        }
        boolean isSqlserver = JdbcSqlUtil.isSqlServer(dbType);

        for(Object obj : customSort){
                if (obj == null) {continue;}
                JSONObject sortObj = (JSONObject) obj;
                String dbCode = sortObj.getString("dbCode");
                //若dbcode匹配当前数据集可启用该排序，否则不启用
                if(!dbCode.equals(reportDb.getDbCode())){
                    continue;
                }
                String sortField = sortObj.getString("field");
                String sortType = sortObj.getString("order");
                if(!"cancel".equalsIgnoreCase(sortType)){
                    //排序字段只允许字母、数字和下划线，防止SQL注入
                    if (sortField != null && !sortField.matches("[\\p{L}\\p{N}_]+")) {
                        continue;
                    }
                    if(isSqlserver){
                        // SQL Server sorts on the wrapped query alias, so the field needs the
                        // jeecg_rp_temp prefix.
                        sortField = "jeecg_rp_temp."+sortField;
                    }
                    // Any order other than "asc", in any case, sorts descending.
                    sql = MiniDaoUtil.addOrderBy(sql,sortField,"asc".equalsIgnoreCase(sortType));
                }
        }
        return sql;
    }

    /**
     * 对数据应用自定义排序
    */
    private List<Map<String, Object>>  applyCustomSortData(JmReportDb reportDb, JSONObject params, List<Map<String, Object>> dataList){
        JSONArray customSort = params.getJSONArray("customTableTitleSorts");
        if(OkConvertUtils.isEmpty(customSort)){
            return dataList;
        }
        List<GroupColumn> columns = new ArrayList<>();
        for(Object obj : customSort){
            if (obj == null) {continue;}
            JSONObject sortObj = (JSONObject) obj;
            String dbCode = sortObj.getString("dbCode");
            //若dbcode匹配当前数据集可启用该排序，否则不启用
            if(!dbCode.equals(reportDb.getDbCode())){
                continue;
            }
            String key = sortObj.getString("field");
            String sortType = sortObj.getString("order");
            if(!"cancel".equalsIgnoreCase(sortType)){
                GroupColumn groupColumn = new GroupColumn();
                groupColumn.setSort(sortType);
                groupColumn.setColumn(key);
                columns.add(groupColumn);
            }
        }
        //排序逻辑
        if(OkConvertUtils.isNotEmpty(columns)){
            RenderUtil.sortByColumns(dataList,columns);
        }
        return dataList;
    }
    /**
     * Child rows are removed before the report row itself.
     */
    @Override
    public void deleteById(String id) {
        //删除字段
        dbFieldDao.deleteByJmReportId(id);
        //删除数据集参数
        dbParamDao.deleteByJmReportId(id);
        //删除关联数据集
        reportDbDao.deleteByJmReportId(id);
        //删除连接
        jimuReportLinkDao.deleteByJmReportId(id);
        //删除分配设置信息
        jimuReportShareDao.deleteByJmReportId(id);
        //删除主表报表信息
        reportDao.deleteById(id);
    }

}
