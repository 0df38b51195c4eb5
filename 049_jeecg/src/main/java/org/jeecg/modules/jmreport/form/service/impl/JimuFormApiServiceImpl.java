/*
 * Serves form option data from two sources, a local dictionary or datasource query, or a remote
 * HTTP GET whose JSON reply is parsed. getDictList resolves the dict code with the current user's
 * info and the configured base path, then picks the source. User, role and department lookups go
 * to the options service when apiUrl is empty and otherwise go through requestApi. Every remote
 * failure is logged and yields null. getTableDictList builds a select on a named datasource and
 * binds quoted literals from the caller's condition as named parameters.
 */
package org.jeecg.modules.jmreport.form.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.JmFormOptionsServiceI;
import org.jeecg.modules.jmreport.api.vo.DeptOptionsVO;
import org.jeecg.modules.jmreport.api.vo.OptionsResult;
import org.jeecg.modules.jmreport.api.vo.RoleOptionsVO;
import org.jeecg.modules.jmreport.api.vo.UserOptionsVO;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("jimuFormApiService")
@Slf4j
public class JimuFormApiServiceImpl implements IJimuFormApiService {

    @Autowired
    private JimuReportDictItemDao reportDictItemDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    
    /**
     * Optional bean; when none is injected, getJmFormOptionsService fills this field on first use
     * and reuses it after that.
     */
    @Autowired(required = false)
    JmFormOptionsServiceI jmFormOptionsService;
    
    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;

    @Override
    public List<JmDictModel> getDictList(String dictCode, String searchText, Integer pageNo, Integer pageSize, Boolean queryAll) {
        String token = jimuTokenClient.getToken();
        String apiUrl = JmReportUtil.resolveApiUrl(dictCode, jimuTokenClient.getUserInfo(token), jmBaseConfig.getApiBasePath());
        List<JmDictModel> rList;
        // A resolved value beginning with "http" selects the remote fetch. Otherwise the
        // unresolved dictCode is looked up in the dictionary DAO.
        if (apiUrl.startsWith("http")) {
            rList = fetchApiDictList(apiUrl, searchText, pageNo, pageSize, queryAll);
        } else {
            rList = queryDictList(dictCode, searchText, pageNo, pageSize, queryAll);
        }
        return rList;
    }

    @Override
    public List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, Integer pageNo, Integer pageSize, Boolean queryAll) {
        // Expected form is datasource,table,text column,code column. A code such as "ds,t,name"
        // has 3 parts and returns an empty list; parts after the fourth are ignored.
        String[] params = dictCode.split(",");
        if (OkConvertUtils.isEmpty(params) || params.length < 4) {
            return Collections.emptyList();
        }
        String dsName = params[0], table = params[1], text = params[2], code = params[3];
        // 检查 不是sql注入
        SqlInjectionUtil.filterValues(new String[]{table, text, code, searchSql});
        SqlInjectionUtil.checkBlacklistedFields(table, new String[]{text, code});
        String sql = String.format("select %s as value, %s as text from %s ", text, code, table);
        // Collects the literal values taken out of the condition, keyed sql_0, sql_1 and so on.
        Map<String, Object> emptyParams = new HashMap<>(3);
        if (OkConvertUtils.isNotEmpty(searchSql)) {
            // Lowercases the whole condition, literal values included, and removes every "where"
            // with its surrounding whitespace, so callers may send the condition with or without a
            // leading where.
            searchSql = searchSql.toLowerCase().replaceAll("\\s*where\\s+", "");
            // 条件中引号内的值按命名参数绑定
            Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(searchSql);
            StringBuffer condition = new StringBuffer();
            while (literal.find()) {
                // The value is stored first, so size() - 1 on the next line is the key just added.
                emptyParams.put("sql_" + emptyParams.size(), literal.group(1).replace("''", "'"));
                literal.appendReplacement(condition, ":sql_" + (emptyParams.size() - 1));
            }
            // "1=1" lets the condition be joined with "and"; the trailing space of the select
            // keeps the clause separate from the table name.
            sql += "where 1=1  and " + literal.appendTail(condition);
        }
        // queryAll is unboxed, so it must not be null.
        if (!queryAll) {
            MiniDaoUtil.parseSqlFields(sql);
            // Page SQL is generated for the datasource's database URL, which is read from the
            // cache pool, so dsName must already be cached there.
            sql = MiniDaoUtil.createPageSql(JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dsName).getDbUrl(), sql, pageNo, pageSize);
        }
        return jmreportDynamicDbUtil.queryList(dsName, sql, emptyParams);
    }

    @Override
    public OptionsResult<UserOptionsVO> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        OptionsResult<UserOptionsVO> pageList;
        // With no apiUrl, the injected options service answers, or the default-method fallback
        // does when none was injected.
        if(OkConvertUtils.isEmpty(apiUrl)){
            pageList = getJmFormOptionsService().getUserList(username, realname, pageNo, pageSize, ids, queryAll);
            return pageList;
        }
        Map<String, Object> paramMap = new HashMap<>(5);
        paramMap.put("username", username);
        paramMap.put("realname", realname);
        // queryAll is always sent. Paging values are sent only when it is false, and because it is
        // unboxed, a null value throws.
        paramMap.put("queryAll",queryAll);
        if(!queryAll){
            paramMap.put("pageNo", pageNo);
            paramMap.put("pageSize", pageSize);
        }
        paramMap.put("ids", ids);
        String apiResult = null;
        try {
            apiResult = requestApi(paramMap, apiUrl);
            // The reply is parsed into a raw OptionsResult; a request or parse error lands in the
            // catch, and the method then returns null.
            return JSON.parseObject(apiResult,OptionsResult.class);
        } catch (Exception e) {
            log.error("报表API填报获取用户列表失败，原因："+e.getMessage());
        }
        return null;
    }

    @Override
    public OptionsResult<RoleOptionsVO> getRoleList(String roleName, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        OptionsResult<RoleOptionsVO> pageList;
        if(OkConvertUtils.isEmpty(apiUrl)){
            pageList = getJmFormOptionsService().getRoleList(roleName, pageNo,pageSize, ids, queryAll);
            return pageList;
        }
        Map<String, Object> paramMap = new HashMap<>(5);
        paramMap.put("roleName", roleName);
        paramMap.put("queryAll",queryAll);
        if(!queryAll){
            paramMap.put("pageNo", pageNo);
            paramMap.put("pageSize", pageSize);
        }
        paramMap.put("ids", ids);
        String apiResult = null;
        try {
            apiResult = requestApi(paramMap, apiUrl);
            log.debug("报表API填报获取角色列表返回结果数量"+apiResult);
            return JSON.parseObject(apiResult,OptionsResult.class);
        } catch (Exception e) {
            log.error("报表API填报获取角色列表失败，原因："+e.getMessage());
        }
        return null;
    }

    @Override
    public OptionsResult<DeptOptionsVO> getDepartmentList(String departName, String parentId, String apiUrl, String ids) {
        OptionsResult<DeptOptionsVO> treeList;
        if(OkConvertUtils.isEmpty(apiUrl)){
            treeList = getJmFormOptionsService().getDepartmentList(departName, parentId,ids);
            return treeList;
        }
        // Department data is a tree fetched without paging, so only the name, parent id and ids
        // are sent.
        Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("departName", departName);
        paramMap.put("parentId", parentId);
        paramMap.put("ids", ids);
        String apiResult = null;
        try {
            apiResult = requestApi(paramMap, apiUrl);
            log.debug("报表API填报获取部门树返回结果数量"+apiResult);
            return JSON.parseObject(apiResult,OptionsResult.class);
        } catch (Exception e) {
            log.error("报表API填报获取部门树失败，原因："+e.getMessage());
        }

        return null;
    }

    @Override
    public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
        Map<String, Object> paramMap = new HashMap<>(3);
        if(!queryAll){
            paramMap.put("pageNo", pageNo);
            paramMap.put("pageSize", pageSize);
        }
        paramMap.put("ids", ids);
        String apiResult = null;
        try {
            apiResult = requestApi(paramMap, apiUrl);
            log.debug("报表API填报popup列表返回结果数量"+apiResult);
            // getInnerMap hands back the parsed object's own backing map.
            return JSON.parseObject(apiResult).getInnerMap();
        } catch (Exception e) {
            log.error("报表API填报获取popup列表失败，原因："+e.getMessage());
        }
        return null;
    }

    /**
     * Local dictionary lookup. A keyword is wrapped for a like match, so "abc" becomes "%abc%".
     * With queryAll the full list is returned; otherwise one page is converted, and an empty page
     * gives null rather than an empty list.
     */
    private List<JmDictModel> queryDictList(String dictCode, String keyword, Integer pageNo, Integer pageSize, Boolean queryAll) {
        if(OkConvertUtils.isNotEmpty(keyword)){
            keyword = "%" + keyword + "%";
        }
        if(queryAll){
            return reportDictItemDao.getDictListByCode(dictCode, keyword, null, null, null);
        }else{
            JmPage jmPage = JmPageConverter.toJmPage(reportDictItemDao.getDictListByCode(dictCode, keyword, null, pageNo, pageSize, null, null));
            if(!CollectionUtils.isEmpty(jmPage.getRecords())){
                return (List<JmDictModel>) jmPage.getRecords();
            }
        }
        return null;
    }

    /**
     * Here dictCode is already the API URL. searchText and queryAll are always sent, while pageNo
     * and pageSize are sent only when non-null; a parse error or failed request is logged and
     * gives null.
     */
    public List<JmDictModel> fetchApiDictList(String dictCode, String keyword, Integer pageNo, Integer pageSize, boolean queryAll) {
        // 原始的API
        String originalApi = dictCode;
        log.debug("报表API填报 getApiDictValue(获取api字典)");
        log.debug("报表API填报 getApiDictValue(获取api字典)原始api =" + originalApi);
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("searchText", keyword);
        if (null != pageNo) {
            paramMap.put("pageNo", pageNo);
        }
        if (null != pageSize) {
            paramMap.put("pageSize", pageSize);
        }
        paramMap.put("queryAll", queryAll);
        try {
            String apiResult = requestApi(paramMap, originalApi);
            List<JmDictModel> rList = JSONObject.parseArray(apiResult, JmDictModel.class);
            log.debug("报表API填报 请求结果返回数量：" + rList.size());
            return rList;
        } catch (Exception e) {
            log.error("报表API填报 获取数据失败，原因：" + e.getMessage());
        }
        return null;
    }

    /** 发送请求处理返回 */
    private String requestApi(Map<String, Object> paramMap, String apiUrl) {
        // The URL is resolved again with the current user's info, so callers can pass either a raw
        // or an already resolved URL.
        String token = jimuTokenClient.getToken();
        String apiParsedUrl = JmReportUtil.resolveApiUrl(apiUrl, jimuTokenClient.getUserInfo(token), jmBaseConfig.getApiBasePath());
        // Every single quote is removed from the resolved URL.
        if (apiParsedUrl.contains("'")) {
            apiParsedUrl = apiParsedUrl.replace("'", "");
        }
        StringBuilder apiSb = new StringBuilder(apiParsedUrl);
        for (String key : paramMap.keySet()) {
            // 判断原API是否已加了参数
            if (apiSb.toString().contains("?")) {
                apiSb.append("&").append(key).append("=").append(paramMap.get(key));
            } else {
                apiSb.append("?").append(key).append("=").append(paramMap.get(key));
            }
        }
        String modifiedApi = apiSb.toString();
        log.debug("报表API填报替换参数后的api =" + modifiedApi);
        // The GET is sent with a null second argument.
        return JmReportUtil.httpGetWithToken(modifiedApi, (String) null);
    }

    /**
     * 未注入实现时，使用接口默认方法的实现
     *
     * @return {@link JmFormOptionsServiceI}
     */
    private JmFormOptionsServiceI getJmFormOptionsService() {
        // The anonymous implementation only forwards each call to the interface's default method.
        // It is stored in the field, so later calls reuse the same instance.
        if (jmFormOptionsService == null) {
            jmFormOptionsService = new JmFormOptionsServiceI() {
                @Override
                public OptionsResult<UserOptionsVO> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
                    return JmFormOptionsServiceI.super.getUserList(username, realname, pageNo, pageSize, ids, queryAll);
                }

                @Override
                public OptionsResult<RoleOptionsVO> getRoleList(String roleName, Integer pageNo, Integer pageSize, String ids, Boolean queryAll) {
                    return JmFormOptionsServiceI.super.getRoleList(roleName, pageNo, pageSize, ids, queryAll);
                }

                @Override
                public OptionsResult<DeptOptionsVO> getDepartmentList(String departName, String parentId, String ids) {
                    return JmFormOptionsServiceI.super.getDepartmentList(departName, parentId, ids);
                }
            };
        }
        return jmFormOptionsService;
    }
}
