/*
 * Serves option data for report fill-in forms: dictionary items, table-backed code/text pairs,
 * users, roles, departments and popup rows. Each public method chooses between a local source (the
 * dictionary DAO, a dynamic datasource query, or the form options service) and a remote API.
 * Remote calls all go through callApi, which resolves system parameters from the current token's
 * user info, appends the parameters as a query string and issues a GET. API failures are logged
 * and turn into a null result rather than an exception.
 */
package org.jeecg.modules.jmreport.form.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.api.JmFormOptionsServiceI;
import org.jeecg.modules.jmreport.api.model.JmFormDepart;
import org.jeecg.modules.jmreport.api.model.JmFormPageResult;
import org.jeecg.modules.jmreport.api.model.JmFormRole;
import org.jeecg.modules.jmreport.api.model.JmFormUser;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 积木报表填报
 *
 */
@Service("jimuFormApiService")
public class JimuFormApiServiceImpl implements IJimuFormApiService {

    private static final Logger logger = LoggerFactory.getLogger(JimuFormApiServiceImpl.class);
    @Autowired
    private JimuReportDictItemDao reportDictItemDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Optional bean; when absent, getJmFormOptionsService substitutes an empty anonymous
     * implementation built from the interface's own methods.
     */
    @Autowired(required=false)
    JmFormOptionsServiceI jmFormOptionsService;

    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;


    @Override
    public List<JmDictModel> getDictList(String dictCode, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean isList) {
        // The token's user info is used here only to resolve placeholders so the resolved address
        // can be tested for an http prefix.
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        // 替换api里header和系统参数
        String api = JmReportUtil.replaceApiParams(dictCode, systemParam, jmBaseConfig.getApiBasePath());
        // 如果是接口开头的，就发送请求。反之，走之前的数据库查询方法
        List<JmDictModel> ls = null;
        // Matches both http and https. The already-resolved address is passed on, and callApi
        // resolves parameters again on it.
        if (api.startsWith("http")) {
            ls = getApiDictList(api, searchText, searchValue, pageNo, pageSize, isList);
        } else {
            // The local path receives the original dictCode, not the resolved string.
            ls = queryDictList(dictCode, searchText, searchValue, pageNo, pageSize, isList);
        }
        return ls;
    }

    @Override
    public List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean isList) {

        //`dbKey`,`table`,`code`,`txt`
        String[] dictCodeSplit = dictCode.split(",");
        // dictCode must be "dbKey,table,code,txt"; fewer than four parts yields an empty list, and
        // any extra parts are ignored.
        if(OkConvertUtils.isEmpty(dictCodeSplit) || dictCodeSplit.length<4) {
            return Collections.emptyList();
        }

        String dbkey=dictCodeSplit[0];
        String table = dictCodeSplit[1];
        String codeField = dictCodeSplit[2];
        String textField = dictCodeSplit[3];

        //step.1 谨防被SQL注入
        if (OkConvertUtils.isNotEmpty(searchSql)) {
            // Lowercases the whole condition, including quoted values, and drops every "where"
            // keyword with its surrounding whitespace, since the query below already has its own
            // where 1=1.
            searchSql = searchSql.toLowerCase().replaceAll("\\s*where\\s+","");
        }
        // Table, field names and the condition are checked before being spliced into the SQL text;
        // the table is then checked against a blacklist together with the two fields.
        SqlInjectionUtil.filterValues(new String[]{table, codeField, textField, searchSql});
        SqlInjectionUtil.checkTableBlacklist(table, new String[]{codeField, textField});

        //step.2 动态sql查询
        String querySql = String.format("select %s as value, %s as text from %s where 1=1 ", codeField, textField,table);
        // One parameter map is shared by the condition literals (sql_N), the value list (sv_N) and
        // searchText, so the prefixes keep their names apart.
        HashMap<String, Object> queryParams = new HashMap<>();
        if(OkConvertUtils.isNotEmpty(searchSql)) {
            // 条件中引号内的值按命名参数绑定
            Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(searchSql);
            StringBuffer condition = new StringBuffer();
            // Each single-quoted literal, with '' read as one quote, becomes a named parameter.
            // Example: "a = 'o''k' and b='x'" becomes "a = :sql_0 and b=:sql_1" with sql_0 = o'k
            // and sql_1 = x.
            while (literal.find()) {
                // The map size before the put is the new index; after the put, size - 1 gives that
                // same index for the placeholder.
                queryParams.put("sql_" + queryParams.size(), literal.group(1).replace("''", "'"));
                literal.appendReplacement(condition, ":sql_" + (queryParams.size() - 1));
            }
            // appendTail adds the text after the last literal, completing the rewritten condition.
            querySql+= " and "+literal.appendTail(condition);
        }
        if(OkConvertUtils.isNotEmpty(searchValue)) {
            // Comma-separated values are bound one by one, e.g. "a,b" gives codeField
            // IN(:sv_0,:sv_1).
            String[] values = searchValue.split(",");
            StringBuilder inClause = new StringBuilder();
            for (int i = 0; i < values.length; i++) {
                String paramName = "sv_" + i;
                if (i > 0) {
                    inClause.append(",");
                }
                inClause.append(":").append(paramName);
                queryParams.put(paramName, values[i]);
            }
            querySql+= " and "+ codeField + " IN(" + inClause + ")";
        }
        if(OkConvertUtils.isNotEmpty(searchText)) {
            querySql+= " and "+textField + " like :searchText";
            // Substring match: the text is wrapped in % on both sides.
            queryParams.put("searchText","%"+searchText+"%");
        }
        // Paging is added only when isList is false; the cached datasource's JDBC URL lets MiniDao
        // build the paging SQL for that database.
        if(!isList) {
            //分页模式
            MiniDaoUtil.parseSqlFields(querySql);
            JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbkey);
            querySql = MiniDaoUtil.createPageSql(dbSource.getDbUrl(),querySql,pageNo,pageSize);
        }
        List<Map<String, Object>> results = jmreportDynamicDbUtil.findList(dbkey, querySql, queryParams);
        return results;

    }

    @Override
    public JmFormPageResult<JmFormUser> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String api, String ids, Boolean isList) {
        // With no API configured, the options service (or its empty fallback) answers.
        if(OkConvertUtils.isEmpty(api)) {
            return getJmFormOptionsService().getUserList(username, realname, pageNo, pageSize, ids, isList);
        }

        //API填报方式获取用户列表
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("username", username);
        paramsMap.put("realname", realname);
        // queryAll mirrors isList, and page parameters are sent only in paged mode.
        paramsMap.put("queryAll", isList);
        if(!isList) {
            //分页模式
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        // ids is always put, so a null value still reaches the query string.
        paramsMap.put("ids", ids);
        try {
            String result = callApi(paramsMap, api);
            // Parsed as a raw JmFormPageResult; any exception from the call or parsing ends in
            // null.
            return JSON.parseObject(result, JmFormPageResult.class);
        } catch (Exception e) {
            logger.error("报表API填报获取用户列表失败，原因：" + e.getMessage());
            return null;
        }

    }

    @Override
    public JmFormPageResult<JmFormRole> getRoleList(String roleName, Integer pageNo, Integer pageSize, String api, String ids, Boolean isList) {
        if (OkConvertUtils.isEmpty(api)) {
            return getJmFormOptionsService().getRoleList(roleName,pageNo,pageSize,ids,isList);
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roleName",roleName);
        paramsMap.put("queryAll", isList);
        if (!isList) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }

        paramsMap.put("ids", ids);
        try {
            String result = callApi(paramsMap, api);
            logger.debug("报表API填报获取角色列表返回结果数量" + result);
            return JSON.parseObject(result, JmFormPageResult.class);
        }catch (Exception e) {
            logger.error("报表API填报获取角色列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public JmFormPageResult<JmFormDepart> getDepartmentList(String departName, String parentId, String api, String ids) {
        // Department lookups take no paging; parentId lets the caller ask for one level of the
        // tree.
        if (OkConvertUtils.isEmpty(api)) {
            return getJmFormOptionsService().getDepartmentList(departName,parentId,ids);
        }
        //API填报方式获取部门树
        Map<String,Object> paramsMap =new HashMap<>();
        paramsMap.put("departName",departName);
        paramsMap.put("parentId",parentId);
        paramsMap.put("ids",ids);
        try {
            String result =callApi(paramsMap,api);
            logger.debug("报表API填报获取部门树返回结果数量" +result);
            return JSON.parseObject(result,JmFormPageResult.class);
        }catch (Exception e) {
            logger.error("报表API填报获取部门树失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String api, String ids, Boolean isList) {
        //获取popup数据
        Map<String, Object> paramsMap = new HashMap<>();
        // Unlike the other lookups there is no local fallback: the API is called even when it is
        // empty.
        if(!isList) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }

        paramsMap.put("ids", ids);
        try {
            String result = callApi(paramsMap, api);
            logger.debug("报表API填报popup列表返回结果数量" + result);
            JSONObject jsonObject = JSON.parseObject(result);
            // Returns the parsed JSON object's backing map as-is.
            return jsonObject.getInnerMap();
        } catch (Exception e) {
            logger.error("报表API填报获取popup列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 多租户情况，获取用户名
     *
     * @return
     */
    private String getSaasUsername() {
        // In "created" mode dictionary queries are scoped by username; if none is available the
        // fixed fallback text is used. Other modes return null.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            return OkConvertUtils.getString(jimuTokenClient.getUsername(), "获取不到用户账号");
        }
        return null;
    }

    /**
     * 多租户情况，获取租户ID
     *
     * @return
     */
    private String getSaasTenantId() {
        // In "tenant" mode queries are scoped by tenant ID, with a fixed fallback text when none
        // is available; otherwise null.
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            return OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        return null;
    }


    /**
     * 查询本地字典
     *
     * @param dictCode
     * @param searchText
     * @param pageNo
     * @param pageSize
     * @return
     */
    private List<JmDictModel> queryDictList(String dictCode, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean isList) {
        if (OkConvertUtils.isNotEmpty(searchText)) {
            // Wrapped for a like match in the DAO query.
            searchText = "%" + searchText + "%";
        }
        List<String> searchValueList = null;
        if (OkConvertUtils.isNotEmpty(searchValue)) {
            searchValueList = Arrays.asList(searchValue.split(","));
        }

        String createBy = this.getSaasUsername();
        String tenantId = this.getSaasTenantId();

        // List mode returns the DAO list directly, without paging.
        if (isList) {
            //list模式
            List<JmDictModel> list = reportDictItemDao.getDictListByCode(dictCode, searchText, searchValueList, createBy, tenantId);
            return list;
        }

        MiniDaoPage<JmDictModel> minPage = reportDictItemDao.getDictListByCode(dictCode, searchText, searchValueList, pageNo.intValue(), pageSize.intValue(), createBy, tenantId);
        JmPage page = JmPageConverter.toJmPage(minPage);
        // An empty page gives null rather than an empty list.
        if (!CollectionUtils.isEmpty(page.getRecords())) {
            return (List<JmDictModel>) page.getRecords();
        }
        return null;
    }

    /**
     * 调用API获取字典
     *
     * @param api
     * @param searchText
     * @return
     */
    public List<JmDictModel> getApiDictList(String api, String searchText, String searchValue, Integer pageNo, Integer pageSize, boolean isList) {

        logger.debug("报表API填报 getApiDictValue(获取api字典)");
        logger.debug("报表API填报 getApiDictValue(获取api字典)原始api =" + api);

        Map<String, Object> paramsMap = new HashMap<>();
        // searchText is always sent, even when null; the other parameters only when present.
        paramsMap.put("searchText", searchText);
        if (OkConvertUtils.isNotEmpty(searchValue)) {
            paramsMap.put("searchValue", searchValue);
        }
        if (null != pageNo) {
            paramsMap.put("pageNo", pageNo);
        }
        if (null != pageSize) {
            paramsMap.put("pageSize", pageSize);
        }

        paramsMap.put("queryAll", isList);

        try {
            String result = callApi(paramsMap,api);
            // The response body must be a JSON array of dictionary items; anything else fails
            // parsing and the method returns null.
            List<JmDictModel> jmDictModels = JSONObject.parseArray(result, JmDictModel.class);
            logger.debug("报表API填报 请求结果返回数量：" + jmDictModels.size());
            return jmDictModels;
        } catch (Exception e) {
            logger.error("报表API填报 获取数据失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 通用api请求方法
     *
     * @param params 请求参数
     * @param api    请求路径
     * @return
     */
    private String callApi(Map<String, Object> params, String api) {
        // A fresh token and user info are fetched on every call to fill system parameters in the
        // address.
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        api = JmReportUtil.replaceApiParams(api, systemParam, jmBaseConfig.getApiBasePath());
        // Quotes left by parameter substitution are removed from the final address.
        if (api.contains("'")) {
            // 去掉替换后地址中的单引号
            api = api.replace("'", "");
        }
        StringBuilder apiBuilder = new StringBuilder(api);
        for (String key : params.keySet()) {
            if (apiBuilder.toString().contains("?")) {
                apiBuilder.append("&").append(key).append("=").append(params.get(key));
            } else {
                apiBuilder.append("?").append(key).append("=").append(params.get(key));
            }
        }
        api = apiBuilder.toString();

        logger.debug("报表API填报替换参数后的api =" + api);
        return JmReportUtil.httpGet(api, (String) null);
    }

    private JmFormOptionsServiceI getJmFormOptionsService() {
        if (jmFormOptionsService == null) {
            // The anonymous class relies entirely on the interface's default method bodies.
            jmFormOptionsService = new JmFormOptionsServiceI() {};
        }
        return jmFormOptionsService;
    }

}
