/*
 * Supplies option lists for report form filling: dictionaries, table-backed dictionaries, users,
 * roles, departments and popup data. Each lookup goes either to a local source (the dictionary
 * item DAO, a query on a dynamic data source, or a pluggable options service) or, when a URL is
 * configured, to a remote HTTP API through fetchApi. fetchApi fills system parameters from the
 * current token's user info, appends the call's parameters as a query string and returns the raw
 * response, which the callers parse as JSON. Any exception from fetchApi or from parsing is
 * logged, and the method returns null instead of throwing.
 */
package org.jeecg.modules.jmreport.form.service.submit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.api.JmFormOptionsServiceI;
import org.jeecg.modules.jmreport.api.model.Department;
import org.jeecg.modules.jmreport.api.model.PageResult;
import org.jeecg.modules.jmreport.api.model.Role;
import org.jeecg.modules.jmreport.api.model.User;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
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
 * @Description: 报表填报接口API服务
 */
@Service("jimuFormApiService")
public class JimuFormApiServiceImpl implements IJimuFormApiService {

    private static final Logger log = LoggerFactory.getLogger(JimuFormApiServiceImpl.class);

    @Autowired
    private JimuReportDictItemDao reportDictItemDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * 注入对应的数据查询接口service层.
     */
    @Autowired(required = false)
    JmFormOptionsServiceI jmFormOptionsService;

    @Autowired
    DynamicDbUtil jmreportDynamicDbUtil;

    /**
     * 获取字典列表接口
     *
     * @param code      字典编码
     * @param keyword   搜索关键字
     * @param pageNo    页码
     * @param pageSize
     * @param queryAll  是否查询所有
     * @return
     */
    @Override
    public List<JmDictModel> getDictList(String code, String keyword, Integer pageNo, Integer pageSize, Boolean queryAll){
        List<JmDictModel> list = null;
        //1.获取系统参数
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        //2.替换系统参数
        String apiUrl = JmReportUtil.replaceSystemParams(code, systemParam, jmBaseConfig.getApiBasePath());
        //3.【判断是不是api】
        if(apiUrl.startsWith("http")){
            list = getApiDictList(apiUrl, keyword, pageNo,  pageSize, queryAll);
        }else{
            list = loadDictList(code, keyword, pageNo,  pageSize, queryAll);
        }
        return list;
    }

    /**
     * 查询，支持搜索（满足查询出来的时候是文本，保存的时候是值）
     *
     * @param code "数据源,表名,值字段,文本字段"
     * @param keyword 查询条件
     * @param pageNo    页码
     * @param pageSize
     * @param queryAll  是否查询所有
     * @return
     */
    @Override
    public List<Map<String,Object>> getTableDictList(String code, String keyword, Integer pageNo, Integer pageSize, Boolean queryAll) {
        // For example, "ds1,sys_user,id,name" gives data source ds1, table sys_user, value field
        // id and text field name. Fewer than four parts returns an empty list, and parts after the
        // fourth are ignored.
        String[] arr = code.split(",");
        if (OkConvertUtils.isEmpty(arr) || arr.length < 4) {
            return Collections.emptyList();
        }
        // 数据源表编号
        String dbKey = arr[0];
        String tbName = arr[1];
        String keyField = arr[2];
        String txField = arr[3];
        // The table and field names cannot be bound as parameters, so they and the keyword go
        // through SqlInjectionUtil before being formatted into the SQL text.
        SqlInjectionUtil.filterContent(new String[]{tbName,keyField,txField, keyword});
        SqlInjectionUtil.checkTableFields(tbName,new String[]{keyField,txField});
        // select keyField as value, txField as text from tb where 1=1 and keyword
        String sql = String.format("select %s as value, %s as text from %s ", keyField, txField, tbName);
        Map<String, Object> params = new HashMap<>();
        if(OkConvertUtils.isNotEmpty(keyword)){
            // and xxx like 'keyword%'
            keyword = keyword.toLowerCase().replaceAll("\\s*where\\s+","");
            // 条件中引号内的值按命名参数绑定
            Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(keyword);
            StringBuffer condition = new StringBuffer();
            while (literal.find()) {
                // Each literal is stored as sql_0, sql_1 and so on, with doubled quotes undone.
                // The next line swaps it for the matching placeholder, and size()-1 is the index
                // just added. For example, "name = 'o''neil'" gives sql_0 = o'neil and the
                // condition "name = :sql_0".
                params.put("sql_" + params.size(), literal.group(1).replace("''", "'"));
                literal.appendReplacement(condition, ":sql_" + (params.size() - 1));
            }
            // appendTail adds the text after the last literal, and "1=1 and" lets the rewritten
            // keyword be appended as a plain condition.
            sql += "where 1=1  and " + literal.appendTail(condition);
        }
        // queryAll is unboxed here, so it must not be null.
        if(!queryAll){
            //分页查询
            MiniDaoUtil.parseSqlFields(sql);
            // The paging SQL is built from the cached description's database URL, so the paging
            // syntax matches that data source's database.
            JmreportDynamicDataSourceVo ds = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            sql = MiniDaoUtil.createPageSql(ds.getDbUrl(), sql, pageNo, pageSize);
        }
        // The SQL runs on the data source for dbKey, with the collected literals bound as named
        // parameters.
        List<Map<String, Object>> dataList = jmreportDynamicDbUtil.findList(dbKey, sql, params);
        return dataList;
    }

    /**
     * 查询用户(用户选择)
     *
     * @param username       用户账号
     * @param realname       用户姓名
     * @param pageNo         页码
     * @param pageSize       每页条数
     * @param selectUserApi  超链接择人API地址
     * @param ids            选中用户id
     * @return
     */
    @Override
    public PageResult<User> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String selectUserApi, String ids, Boolean queryAll) {
        //如果是空,直接调用源生接口
        if(OkConvertUtils.isEmpty(selectUserApi)){
            // With no API URL configured, the options service is used: the injected bean if there
            // is one, otherwise the default one.
            return this.getJmFormOptionsService().getUserList(username, realname, pageNo, pageSize, ids, queryAll);
        }
        //如果填写了API,则发起远程请求调用
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("username", username);
        paramsMap.put("realname", realname);
        paramsMap.put("queryAll", queryAll);
        // Page parameters are sent only when not querying all. queryAll is unboxed, so it must not
        // be null.
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("ids", ids);
        try {
            String jsonData = fetchApi(paramsMap, selectUserApi);
            PageResult<User> result = JSON.parseObject(jsonData, PageResult.class);
            return result;
        } catch (Exception e) {
            log.error("报表API填报获取用户列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 查询角色(角色选择)
     *
     * @param roleName       角色名称
     * @param pageNo         页码
     * @param pageSize       每页条数
     * @param selectRoleApi  角色选择API地址
     * @param ids            选中角色id
     * @param queryAll       是否查询所有
     * @return
     */
    @Override
    public PageResult<Role> getRoleList(String roleName, Integer pageNo, Integer pageSize, String selectRoleApi, String ids, Boolean queryAll) {
        //如果是空,直接调用源生接口
        if(OkConvertUtils.isEmpty(selectRoleApi)){
            return this.getJmFormOptionsService().getRoleList(roleName, pageNo, pageSize, ids, queryAll);
        }
        //如果填写了API,则发起远程请求调用
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roleName", roleName);
        paramsMap.put("queryAll", queryAll);
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("ids", ids);
        try {
            String jsonData = fetchApi(paramsMap, selectRoleApi);
            log.debug("报表API填报获取角色列表返回结果数量" + jsonData);
            PageResult<Role> result = JSON.parseObject(jsonData, PageResult.class);
            return result;
        } catch (Exception e) {
            log.error("报表API填报获取角色列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 查询部门树(部门树选择)
     *
     * @param departName       部门名称
     * @param parentId         父级id
     * @param selectDeptApi    部门树选择API地址
     * @param ids              选中部门id
     * @return
     */
    @Override
    public PageResult<Department> getDepartmentList(String departName, String parentId, String selectDeptApi, String ids) {
        //如果是空,直接调用源生接口
        if(OkConvertUtils.isEmpty(selectDeptApi)){
            return this.getJmFormOptionsService().getDepartmentList(departName, parentId, ids);
        }
        //如果填写了API,则发起远程请求调用
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("departName", departName);
        paramsMap.put("parentId", parentId);
        paramsMap.put("ids", ids);
        try {
            String jsonData = fetchApi(paramsMap, selectDeptApi);
            log.debug("报表API填报获取部门树返回结果数量" + jsonData);
            PageResult<Department> result = JSON.parseObject(jsonData, PageResult.class);
            return result;
        } catch (Exception e) {
            log.error("报表API填报获取部门树失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 查询popup列表
     *
     * @param pageNo         页码
     * @param pageSize       每页条数
     * @param selectPopupApi popup列表API地址
     * @param ids            选中数据id
     * @param queryAll       是否查询所有
     * @return
     */
    @Override
    public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String selectPopupApi, String ids, Boolean queryAll) {
        // Unlike the user, role and department lookups, there is no local fallback: the popup URL
        // is always called.
        Map<String, Object> paramsMap = new HashMap<>();
        if (!queryAll) {
            paramsMap.put("pageNo", pageNo);
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("ids", ids);
        try {
            String jsonData = fetchApi(paramsMap, selectPopupApi);
            log.debug("报表API填报popup列表返回结果数量" + jsonData);
            JSONObject jsonObject = JSON.parseObject(jsonData);
            // getInnerMap exposes the parsed JSON object directly as a Map.
            return jsonObject.getInnerMap();
        } catch (Exception e) {
            log.error("报表API填报获取popup列表失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 查询字典列表默认方常规字典表

     * @param dictCode     表名
     * @param keyword      搜索文本
     * @param pageNo       页码
     * @param pageSize     条数
     * @param queryAll     是否查询所有
     * @return
     */
    private List<JmDictModel> loadDictList(String dictCode, String keyword, Integer pageNo, Integer pageSize, Boolean queryAll){
        // Wraps the keyword for a contains match, so "ab" becomes "%ab%".
        if(OkConvertUtils.isNotEmpty(keyword)){
            keyword = "%" + keyword + "%";
        }
        // queryAll takes the unpaged DAO overload and returns its full result. It is unboxed, so
        // it must not be null.
        if(queryAll){
            return reportDictItemDao.getDictListByCode(dictCode, keyword);
        }
        MiniDaoPage originPage = reportDictItemDao.getDictListByCode(dictCode, keyword, pageNo, pageSize);
        JmPage pg = PageConvertUtil.toJmPage(originPage);
        // An empty page yields null rather than an empty list.
        if(!CollectionUtils.isEmpty(pg.getRecords())){
            return pg.getRecords();
        }
        return null;
    }

    /**
     * 调用API获取字典列表
     *
     * @param apiUrl   字典API地址
     * @param keyword  搜索文本
     * @param pageNo   页码
     * @param pageSize 条数
     * @param queryAll 是否查询所有
     * @return
     */
    public List<JmDictModel> getApiDictList(String apiUrl, String keyword, Integer pageNo, Integer pageSize, boolean queryAll){
        log.debug("报表API填报 getApiDictValue(获取api字典)");
        log.debug("报表API填报 getApiDictValue(获取api字典)原始api =" + apiUrl);
        Map<String, Object> paramsMap = new HashMap<>();
        // searchText is always sent. fetchApi appends values with StringBuilder.append, so a null
        // keyword appears in the URL as the text "null".
        paramsMap.put("searchText", keyword);
        // Paging values are added only when present, while queryAll is always sent.
        if (null != pageNo) {
            paramsMap.put("pageNo", pageNo);
        }
        if (null != pageSize) {
            paramsMap.put("pageSize", pageSize);
        }
        paramsMap.put("queryAll", queryAll);
        try {
            String dictData = fetchApi(paramsMap, apiUrl);
            // The response must be a JSON array whose elements map onto JmDictModel.
            List<JmDictModel> dictDataList = JSONObject.parseArray(dictData, JmDictModel.class);
            log.debug("报表API填报 请求结果返回数量：" + dictDataList.size());
            return dictDataList;
        } catch (Exception e) {
            log.error("报表API填报 获取数据失败，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * 通过API接口获取数据
     *
     * @param paramsMap
     * @param api
     * @return
     */
    private String fetchApi(Map<String, Object> paramsMap, String api) {
        //1.获取系统参数
        String token = jimuTokenClient.getToken();
        // The current token's user info supplies the values for the system parameter placeholders
        // in the URL.
        Map systemParam = jimuTokenClient.getUserInfo(token);
        //2.替换系统参数
        api = JmReportUtil.replaceSystemParams(api, systemParam, jmBaseConfig.getApiBasePath());
        //替换语义
        if (api.contains("'")) {
            // Every single quote is removed from the whole URL after substitution.
            api = api.replace("'", ""); //删除字符串‘
        }
        StringBuilder bf = new StringBuilder(api);
        // The first parameter is joined with ? if the URL has none yet, and later ones with &. For
        // example, "/api/dict?x=1" plus pageNo=2 becomes "/api/dict?x=1&pageNo=2". Values are
        // appended as-is, with no URL encoding, and in HashMap iteration order.
        for (String p : paramsMap.keySet()) {
            if (bf.toString().contains("?")) {
                bf.append("&").append(p).append("=").append(paramsMap.get(p));
            } else {
                bf.append("?").append(p).append("=").append(paramsMap.get(p));
            }
        }
        api = bf.toString();
        log.debug("报表API填报替换参数后的api =" + api);
        // The final URL is handed to JmReportUtil.requestApi, and its result is returned as the
        // response text for the caller to parse.
        return JmReportUtil.requestApi(api, null);
    }

    /**
     * 报表填报接口默认实现
     * @return
     */
    private JmFormOptionsServiceI getJmFormOptionsService() {
        // 如果用户没有实现自己的填报接口就用默认的, 如果用户实现了, 就使用用户自己的
        if (jmFormOptionsService == null) {
            // When no implementation is injected, an anonymous instance is built that relies
            // entirely on the interface's default methods. It is created lazily, once, and kept in
            // the field for later calls.
            jmFormOptionsService = new JmFormOptionsServiceI() {};
        }
        return jmFormOptionsService;
    }
}
