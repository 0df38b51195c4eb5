/*
 * Serves the option lists that form fields need: dictionary items, table-backed dictionaries,
 * users, roles, departments and popup data. getDictList picks a source from the resolved dictCode.
 * An http address goes to a remote API through requestApi, type "sys" reads the token client's
 * dictionary and filters and pages it in memory, and anything else queries the dictionary item
 * table under a creator or tenant scope. Every result then passes through i18n and AI translation.
 * User, role and department lists use JmFormOptionsServiceI when no apiUrl is given, and otherwise
 * call the remote API and parse its JSON, returning null on any failure.
 */
package org.jeecg.modules.jmreport.form.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmFormOptionsServiceI;
import org.jeecg.modules.jmreport.api.vo.ApiListResult;
import org.jeecg.modules.jmreport.api.vo.DepartmentItem;
import org.jeecg.modules.jmreport.api.vo.RoleItem;
import org.jeecg.modules.jmreport.api.vo.UserItem;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.util.ReportCookieUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @description: 零代码表单接口实现
 */
@Slf4j
@Service("jimuFormApiService")
public class JimuFormApiServiceImpl implements IJimuFormApiService {

    /**
     * Reads dictionary items by code, optionally limited to one creator or one tenant.
     */
    @Autowired
    private JimuReportDictItemDao reportDictItemDao;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * Optional bean that may stay null; getJmFormOptionsService fills it in on first use.
     */
    @Autowired(required = false)
    JmFormOptionsServiceI jmFormOptionsService;

    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;

    @Autowired
    private JimuReportDao jimuReportDao;
    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;
    @Autowired
    private IJimuReportShareService jimuReportShareService;

    @Override
    public List<JmDictModel> getDictList(String dictCode, String type, String searchText, String searchValue,
                                         Integer pageNo, Integer pageSize, Boolean queryAll) {
        // 查询用户信息
        String token = jimuTokenClient.getToken();
        // The user info supplies the values for the variables that replaceApiVariables fills into
        // dictCode.
        Map sysUser = jimuTokenClient.getUserInfo(token);
        String api = JmReportUtil.replaceApiVariables(dictCode, sysUser, jmBaseConfig.getApiBasePath());

        List<JmDictModel> items;
        // Only the resolved string decides this branch, so "https" addresses match too. The other
        // two branches still receive the raw dictCode, not the resolved one.
        if (api.startsWith("http")) {
            // 判断dictCode是否url，如果是调用方法获取数据
            items = getApiDictValues(api, searchText, searchValue, pageNo, pageSize,queryAll);
        } else if ("sys".equals(type)) {
            // The system dictionary is fetched whole and then filtered and paged in memory by
            // filterSysDictItems.
            items = filterSysDictItems(getSysDictItems(dictCode), searchText, searchValue, pageNo, pageSize, queryAll);
        } else {
            // 用配置项的下拉选项
            items = queryDictFromDb(dictCode, searchText, searchValue, pageNo, pageSize, queryAll);
        }

        // 处理翻译信息
        items = JimuI18nUtils.translateDict(items);
        //AI翻译
        items = jimuReportAiTranslateService.translateDict(items);
        // A null from any branch is handed unchanged to both translation steps and then returned.
        return items;
    }
    @Override
    public List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean queryAll) {
        // dictCode is read as "source,table,key,text". For example "ds1,sys_user,id,realname"
        // gives key field id and text field realname; any parts after the fourth are ignored.
        String[] dbTable = dictCode.split(",");
        // split never returns null, so in practice this returns an empty list when fewer than four
        // parts are given.
        if(OkConvertUtils.isEmpty(dbTable) || dbTable.length < 4){
            return Collections.emptyList();
        }else{
            String dbSource = dbTable[0];
            String tableName = dbTable[1];
            String txtFieldName = dbTable[3];
            String keyFieldName = dbTable[2];
            if(OkConvertUtils.isNotEmpty(searchSql)){
                // The whole condition is lower-cased, quoted values included, and each "where"
                // with its surrounding whitespace is removed so the text can be joined after the
                // generated where. For example "WHERE status = 'A'" becomes "status = 'a'".
                searchSql = searchSql.toLowerCase().replaceAll("\\s*where\\s+","");
            }
            // Table, field names and condition are checked before they are formatted into the SQL
            // text, because they are inserted as text rather than bound as values.
            SqlInjectionUtil.checkSqlInjection(new String[]{tableName, keyFieldName, txtFieldName, searchSql});
            // Confirms the key and text fields against the named table before they are used as
            // column names.
            SqlInjectionUtil.checkTableFields(tableName, new String[]{keyFieldName, txtFieldName});
            String sql = String.format("select %s as value, %s as text from %s", keyFieldName, txtFieldName, tableName);
            // Collects every named parameter for the final query; the condition, IN list and like
            // clause all add to this one map.
            HashMap<String,Object> params = new HashMap();
            List<String> sqlList = new ArrayList<>();
            //sql and处理
            if(OkConvertUtils.isNotEmpty(searchSql)){
                // 条件中引号内的值按命名参数绑定
                Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(searchSql);
                // The pattern treats a doubled quote inside a literal as an escaped quote rather
                // than the end of the literal.
                StringBuffer condition = new StringBuffer();
                while (literal.find()) {
                    // The size before put gives the next index, and after put size minus one is
                    // that same index. For example "a='x' and b='it''s'" becomes "a=:sql_0 and
                    // b=:sql_1" with sql_0 "x" and sql_1 "it's".
                    params.put("sql_" + params.size(), literal.group(1).replace("''", "'"));
                    literal.appendReplacement(condition, ":sql_" + (params.size() - 1));
                }
                // Text after the last literal is kept by appendTail, so the condition is complete.
                sqlList.add(literal.appendTail(condition).toString());
            }
            if(OkConvertUtils.isNotEmpty(searchValue)){
                // Each comma-separated value gets its own parameter. For example "3,7" gives "key
                // IN(:sv_0,:sv_1)" with sv_0 "3" and sv_1 "7".
                String[] svs = searchValue.split(",");
                StringBuilder sb = new StringBuilder();
                for(int i=0;i<svs.length;i++){
                    String key = "sv_"+i;
                    if(i>0){
                        sb.append(",");
                    }
                    sb.append(":").append(key);
                    params.put(key, svs[i]);
                }
                sqlList.add(keyFieldName+" IN("+sb+")");
            }
            if(OkConvertUtils.isNotEmpty(searchText)){
                // Matches the search text anywhere in the text field.
                sqlList.add(txtFieldName + " like :searchText");
                params.put("searchText", "%" + searchText + "%");
            }
            if(sqlList.size()>0){
                // Conditions join with "and" in a fixed order: the supplied condition, then the IN
                // list, then the like clause.
                String mergeCondition = String.join(" and ", sqlList);
                sql += (" where " + mergeCondition);
            }
            //sql 分页处理
            if(!queryAll){
                MiniDaoUtil.parseSqlFields(sql);
                // The data source named by the first dictCode part supplies the database URL that
                // createPageSql receives with the page number and size.
                JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
                sql = MiniDaoUtil.createPageSql(dataSourceModel.getDbUrl(), sql, pageNo, pageSize);
            }
            // The query runs on the data source named by dbSource, with every collected value
            // bound by name.
            List<Map<String, Object>> items = jmreportDynamicDbUtil.queryList(dbSource, sql, params);
            return items;
        }
    }

    @Override
    public ApiListResult<UserItem> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        // 如果apiUrl为空，默认查询本系统的用户列表
        if (OkConvertUtils.isEmpty(apiUrl)) {
            // Without an apiUrl the local options service answers, whether injected or the default
            // built by getJmFormOptionsService.
            return getJmFormOptionsService().getUserList(username, realname, pageNo, pageSize, ids, queryAll);
        }

        // 封装请求参数
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("username", username);
        paramsMap.put("realname", realname);
        paramsMap.put("queryAll", queryAll);
        // queryAll is unboxed and must not be null. When it is true, no paging values are sent.
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        // ids is sent even when null, since requestApi turns null values into empty strings.
        paramsMap.put("ids",ids);

        try {
            String apiResult = this.requestApi(paramsMap, apiUrl);
            // The response body must be one JSON object shaped like ApiListResult.
            return JSON.parseObject(apiResult, ApiListResult.class);
        } catch (Exception e) {
            // Request and parse failures are both logged here, and the caller gets null instead of
            // an exception.
            log.error("报表API填报获取用户列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public ApiListResult<RoleItem> getRoleList(String roleName, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        // 如果apiUrl为空，默认查询本系统的角色列表
        if (OkConvertUtils.isEmpty(apiUrl)) {
            return getJmFormOptionsService().getRoleList(roleName, pageNo, pageSize, ids, queryAll);
        }

        // 封装请求参数
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roleName", roleName);
        paramsMap.put("queryAll", queryAll);
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("ids", ids);
        try {
            String apiResult = this.requestApi(paramsMap, apiUrl);
            // Logs the full response body at debug level, not a count.
            log.debug("报表API填报获取角色列表返回结果数量" + apiResult);
            return JSON.parseObject(apiResult, ApiListResult.class);
        } catch (Exception e) {
            log.error("报表API填报获取角色列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public ApiListResult<DepartmentItem> getDepartmentList(String departName, String parentId, String apiUrl, String ids) {
        // 如果没有配置api，默认调用系统部门树接口
        if (OkConvertUtils.isEmpty(apiUrl)) {
            return getJmFormOptionsService().getDepartmentList(departName, parentId, ids);
        }

        // 封装请求参数
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("departName", departName);
        paramsMap.put("parentId", parentId);
        paramsMap.put("ids", ids);
        try {
            String apiResult = this.requestApi(paramsMap, apiUrl);
            log.debug("报表API填报获取部门树返回结果数量" + apiResult);
            return JSON.parseObject(apiResult, ApiListResult.class);
        } catch (Exception e) {
            log.error("报表API填报获取部门树失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        // 封装请求参数
        Map<String, Object> paramsMap = new HashMap<>();
        // There is no local fallback here; apiUrl goes straight to requestApi.
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("ids", ids);

        try {
            String apiResult = this.requestApi(paramsMap, apiUrl);
            log.debug("报表API填报popup列表返回结果数量" + apiResult);
            JSONObject jsonObject = JSON.parseObject(apiResult);
            // Returns the parsed object's underlying map of top-level keys.
            return jsonObject.getInnerMap();
        } catch (Exception e) {
            log.error("报表API填报获取popup列表失败，原因：" + e.getMessage());
            return null;
        }
    }
    /**
     * 从分享cookie对应的报表中查找使用了该字典的报表
     */
    private JimuReport findReportByDictCode(String dictCode) {
        // Outside a servlet request there may be no request here, and then no share lookup
        // happens.
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        if (request == null || request.getCookies() == null || OkConvertUtils.isEmpty(dictCode)) {
            return null;
        }
        // Share cookies are named by this prefix followed by a report id, which the substring
        // below recovers.
        String reportPrefix = ReportCookieUtil.getCookieName("");
        for (Cookie cookie : request.getCookies()) {
            if (!cookie.getName().startsWith(reportPrefix)) {
                continue;
            }
            String reportId = cookie.getName().substring(reportPrefix.length());
            // Skips any cookie whose report share is not authorised for this request.
            if (!jimuReportShareService.hasValidShareAuth(reportId, request)) {
                continue;
            }
            JimuReport report = jimuReportDao.get(reportId);
            // The first matching report is returned, so cookie order decides when several reports
            // use the dictionary.
            if (report != null && reportUsesDict(report.getJsonStrJson(), dictCode)) {
                return report;
            }
        }
        return null;
    }

    /**
     * Checks whether the dictionary has any items under the given creator and tenant; null values
     * are passed through as they are.
     */
    private boolean hasDictItems(String dictCode, String createBy, String tenantId) {
        List<JmDictModel> items = reportDictItemDao.getDictListByCode(dictCode, null, null, createBy, tenantId);
        return !CollectionUtils.isEmpty(items);
    }

    /**
     * Walks rows, then cells, then each cell's fillForm.dictCode. Entries that are not JSON
     * objects, and rows without cells, are skipped.
     */
    private boolean reportUsesDict(JSONObject reportJson, String dictCode) {
        JSONObject rows = reportJson == null ? null : reportJson.getJSONObject("rows");
        if (rows == null) {
            return false;
        }
        for (Object rowObj : rows.values()) {
            JSONObject row = rowObj instanceof JSONObject ? (JSONObject) rowObj : null;
            JSONObject cells = row == null ? null : row.getJSONObject("cells");
            if (cells == null) {
                continue;
            }
            for (Object cellObj : cells.values()) {
                JSONObject cell = cellObj instanceof JSONObject ? (JSONObject) cellObj : null;
                JSONObject fillForm = cell == null ? null : cell.getJSONObject("fillForm");
                if (fillForm != null && dictCode.equals(fillForm.getString("dictCode"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<JmDictModel> queryDictFromDb(String dictCode, String searchText, String searchValue,
                                              Integer pageNo, Integer pageSize, Boolean queryAll) {
        // Wrapped in percent signs for a substring match.
        if (OkConvertUtils.isNotEmpty(searchText)) {
            searchText = "%" + searchText + "%";
        }
        List<String> searchValueList = null;
        if (OkConvertUtils.isNotEmpty(searchValue)) {
            searchValueList = Arrays.asList(searchValue.split(","));
        }

        String createBy = null;
        String tenantId = null;
        JimuReport shareReport = null;
        // In "created" mode the scope is the share report's creator, else the current user. An
        // empty result falls back to a fixed placeholder text, so createBy is not null in this
        // mode.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            shareReport = findReportByDictCode(dictCode);
            createBy = shareReport != null? shareReport.getCreateBy() : jimuTokenClient.getUsername();
            createBy = OkConvertUtils.getString(createBy, "获取不到用户账号");
        } else if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            shareReport = findReportByDictCode(dictCode);
            // A tenant from the token client is only taken when a username exists, and a share
            // report's tenant overrides it.
            tenantId = OkConvertUtils.isNotEmpty(jimuTokenClient.getUsername()) ? jimuTokenClient.getTenantId() : null;
            tenantId = shareReport != null? shareReport.getTenantId() : tenantId;
            tenantId = OkConvertUtils.getString(tenantId, "获取不到租户ID");
        }
        // Only when a share report was found: if that scope holds no items for this dictionary,
        // both scope values are cleared before the real query.
        if (shareReport != null && !hasDictItems(dictCode, createBy, tenantId)) {
            createBy = null;
            tenantId = null;
        }

        if (queryAll) {
            return reportDictItemDao.getDictListByCode(dictCode, searchText, searchValueList, createBy, tenantId);
        }
        // pageNo and pageSize are unboxed and must not be null when queryAll is false.
        MiniDaoPage miniDaoPage = reportDictItemDao.getDictListByCode(dictCode, searchText, searchValueList, pageNo.intValue(), pageSize.intValue(), createBy, tenantId);
        JmPage page = PageConvertUtil.toJmPage(miniDaoPage);
        // An empty page returns null rather than an empty list.
        if (!CollectionUtils.isEmpty(page.getRecords())) {
            return (List<JmDictModel>) page.getRecords();
        }
        return null;
    }
    private List<JmDictModel> getSysDictItems(String dictCode) {
        if (OkConvertUtils.isEmpty(dictCode)) {
            return null;
        }
        // A code containing a comma returns null without calling the token client.
        if (dictCode.contains(",")) {
            return null;
        }
        return jimuTokenClient.getDictItems(dictCode);
    }

    private List<JmDictModel> filterSysDictItems(List<JmDictModel> dictItems, String searchText,
                                                 String searchValue, Integer pageNo, Integer pageSize, Boolean queryAll) {
        if (CollectionUtils.isEmpty(dictItems)) {
            return null;
        }
        List<JmDictModel> filtered = dictItems;
        // Values must match exactly; the text filter below then narrows this result further.
        if (OkConvertUtils.isNotEmpty(searchValue)) {
            List<String> searchValues = Arrays.asList(searchValue.split(","));
            filtered = filtered.stream()
                    .filter(item -> searchValues.contains(item.getValue()))
                    .collect(Collectors.toList());
        }
        if (OkConvertUtils.isNotEmpty(searchText)) {
            // A case-insensitive substring match. Items with empty text are dropped whenever a
            // search text is given.
            String text = searchText.toLowerCase();
            filtered = filtered.stream()
                    .filter(item -> OkConvertUtils.isNotEmpty(item.getText())
                            && item.getText().toLowerCase().contains(text))
                    .collect(Collectors.toList());
        }
        if (Boolean.TRUE.equals(queryAll)) {
            return filtered;
        }
        // Null or values below 1 default to page 1 and size 10. For example, with 15 items, page 2
        // gives indexes 10 to 15 (five items), and page 3 starts at 20, so it returns null.
        int page = null == pageNo || pageNo < 1 ? 1 : pageNo;
        int size = null == pageSize || pageSize < 1 ? 10 : pageSize;
        int startIndex = (page - 1) * size;
        if (startIndex >= filtered.size()) {
            return null;
        }
        int endIndex = Math.min(startIndex + size, filtered.size());
        // Returns a view backed by the filtered list.
        return filtered.subList(startIndex, endIndex);
    }

    /**
     * searchText is always sent, and requestApi turns a null value into an empty string. queryAll
     * is a primitive, so a null Boolean from the caller fails on unboxing.
     */
    public List<JmDictModel> getApiDictValues(String url, String param, String values,Integer pageNo,Integer pageSize,boolean queryAll) {
        log.debug("报表API填报 getApiDictValue(获取api字典)");
        log.debug("报表API填报 getApiDictValue(获取api字典)原始api =" + url);
        // 1.封装请求参数
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("searchText", param);
        if (OkConvertUtils.isNotEmpty(values)) {
            paramsMap.put("searchValue", values);
        }
        if (null != pageNo) {
            paramsMap.put("pageNo", pageNo);
        }
        if (null != pageSize) {
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("queryAll", queryAll);
        try {
            String apiResult = this.requestApi(paramsMap, url);
            // The response body must be a JSON array of items. Any failure, including a failed
            // parse, ends in the catch below and returns null.
            List<JmDictModel> list = JSONObject.parseArray(apiResult, JmDictModel.class);
            log.debug("报表API填报 请求结果返回数量：" + list.size());
            return list;
        } catch (Exception e) {
            log.error("报表API填报 获取数据失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 请求API拿到数据
     *
     * @param params  接口的参数
     * @param apiUrl  API的接口路径
     * @return 接口返回的内容
     */
    private String requestApi(Map<String, Object> params, String apiUrl) {
        // 1.获取用户信息
        String token = jimuTokenClient.getToken();
        // The user info fills system variables into the URL before any parameters are appended.
        Map sysUser = jimuTokenClient.getUserInfo(token);
        // 2.拼接系统变量
        apiUrl = JmReportUtil.replaceApiVariables(apiUrl, sysUser, jmBaseConfig.getApiBasePath());
        // Every single quote is stripped from the resolved URL.
        if (apiUrl.contains("'")) {
            apiUrl = apiUrl.replace("'", "");
        }

        StringBuilder apiUrlBuilder = new StringBuilder(apiUrl);

        // 3.拼接请求的url
        params.replaceAll((k, v) -> v == null ? "" : v);
        // Parameters are appended as plain text in the map's iteration order. "?" is used only
        // when the URL has none yet, so "/api/list?type=1" with pageNo 1 becomes
        // "/api/list?type=1&pageNo=1".
        for (String key:params.keySet()){
            if (apiUrlBuilder.toString().contains("?")) {
                apiUrlBuilder.append("&").append(key).append("=").append(params.get(key));
            } else {
                apiUrlBuilder.append("?").append(key).append("=").append(params.get(key));
            }
        }
        apiUrl = apiUrlBuilder.toString();
        log.debug("报表API填报替换参数后的api =" + apiUrl);
        // 4.请求api
        return JmReportUtil.sendRequest(apiUrl, null, JmReportUtil.getRequestMethod(apiUrl));
    }

    private JmFormOptionsServiceI getJmFormOptionsService() {
        // Built once and stored in the field. Each method of the anonymous class forwards to the
        // interface's default implementation.
        if (jmFormOptionsService == null) {
            jmFormOptionsService = new JmFormOptionsServiceI() {
                @Override
                public ApiListResult<UserItem> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids,Boolean queryAll) {
                    return JmFormOptionsServiceI.super.getUserList(username, realname, pageNo, pageSize, ids, queryAll);
                }

                @Override
                public ApiListResult<RoleItem> getRoleList(String roleName, Integer pageNo, Integer pageSize, String ids,Boolean queryAll) {
                    return JmFormOptionsServiceI.super.getRoleList(roleName, pageNo, pageSize, ids, queryAll);
                }

                @Override
                public ApiListResult<DepartmentItem> getDepartmentList(String departName, String parentId,String ids) {
                    return JmFormOptionsServiceI.super.getDepartmentList(departName, parentId,ids);
                }
            };
        }
        return jmFormOptionsService;
    }
}
