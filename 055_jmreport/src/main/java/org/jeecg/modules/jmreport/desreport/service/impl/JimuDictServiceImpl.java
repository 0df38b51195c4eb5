/*
 * Serves report dictionaries. It saves, updates, soft-deletes and hard-deletes dictionary
 * definitions and their items through the DAOs. It also resolves dictionary options from three
 * kinds of source: a plain code stored in the dictionary tables, an HTTP API that returns
 * text/value JSON, or a SELECT statement run on the platform data source or on a named dynamic
 * data source. Ownership filtering follows the configured SaaS mode: resolveCreator and
 * resolveTenantId read the current login and fall back to the report owner that bindReportOwner
 * stored on the current request, so bindReportOwner must run earlier in the same request for
 * anonymous callers to see the owner's dictionaries. The same two values feed dictCacheKey, which
 * the cache annotations call by bean name, so cached entries stay separated per creator or tenant.
 * copyDictToCurrentUser clones another owner's plain dictionary and its items into the caller's
 * scope.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDictItem;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service("jimuDictServiceImpl")
@Slf4j
public class JimuDictServiceImpl implements IJimuReportDictService {

    @Autowired
    private JimuReportDictDao reportDictDao;

    @Autowired
    private JimuReportDictItemDao reportDictItemDao;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;

    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;

    @Autowired
    private JimuReportDao reportDao;

    @Autowired
    IJmreportNoSqlService jmreportNoSqlService;

    /**
     * 把该报表的归属（创建人、租户）写入当前请求，供 tenant/created 字典过滤使用。
     */
    @Override
    public void bindReportOwner(JimuReport report) {
        // With no bound request, nothing is stored, and the fallbacks in resolveCreator and
        // resolveTenantId then find nothing.
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        if (request != null && report != null) {
            // These attribute names must match the ones that resolveCreator and resolveTenantId
            // read back through getRequestAttribute.
            request.setAttribute("jmreport_dict_report_create_by", report.getCreateBy());
            request.setAttribute("jmreport_dict_report_tenant_id", report.getTenantId());
        }
    }

    private String getRequestAttribute(String key) {
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // Returns null when no request is bound or the attribute was never set on this request.
        return request == null ? null : (String) request.getAttribute(key);
    }

    /**
     * 字典资源归属过滤：created 模式按创建者隔离（拿不到当前用户账号时按报表归属兜底），
     * tenant 模式按租户隔离（拿不到登录身份时按本次请求所属报表的租户兜底），其它模式不过滤。
     */
    private String resolveCreator() {
        // Any mode other than "created" yields null, which the DAO calls and dictCacheKey treat as
        // "no creator filter".
        String saasMode = jmBaseConfig.getSaasMode();
        if ("created".equals(saasMode)) {
            String createBy = jimuTokenClient.getUsername();
            // The logged-in username wins; the report owner is used only when the token gives no
            // username.
            if (OkConvertUtils.isEmpty(createBy)) {
                createBy = getRequestAttribute("jmreport_dict_report_create_by");
            }
            // When both sources are empty, getString substitutes a fixed non-null text, so in
            // created mode the result is never null and the creator filter is still applied rather
            // than dropped.
            return OkConvertUtils.getString(createBy, "获取不到用户账号");
        }
        return null;
    }

    /** tenant 模式下返回当前要过滤的租户ID，否则返回 null（不按租户过滤） */
    private String resolveTenantId() {
        String saasMode = jmBaseConfig.getSaasMode();
        if ("tenant".equals(saasMode)) {
            // 未登录时优先使用本次请求所属报表的租户
            if (OkConvertUtils.isEmpty(jimuTokenClient.getUsername())) {
                String reportTenantId = getRequestAttribute("jmreport_dict_report_tenant_id");
                if (OkConvertUtils.isNotEmpty(reportTenantId)) {
                    return reportTenantId;
                }
            }
            // As in resolveCreator, an empty tenant is replaced by a fixed non-null text, so
            // tenant mode always yields a non-null filter value.
            return OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
        }
        return null;
    }

    /**
     * 构造字典缓存的 key。
     * 在以下两种过滤模式下，字典缓存按 创建者/租户 单独隔离：
     * - created：u:{createBy}:{code}
     * - tenant： t:{tenantId}:{code}
     * 其余模式按 code 全局缓存。
     */
    public String dictCacheKey(String code) {
        // At most one prefix can apply, because resolveCreator is non-null only in created mode
        // and resolveTenantId only in tenant mode. For example, code "sex" gives "u:admin:sex" for
        // user admin in created mode, "t:1002:sex" for tenant 1002 in tenant mode, and plain "sex"
        // otherwise.
        String createBy = resolveCreator();
        if (createBy != null) {
            return "u:" + createBy + ":" + code;
        }
        String tenantId = resolveTenantId();
        if (tenantId != null) {
            return "t:" + tenantId + ":" + code;
        }
        return code;
    }

    @Override
    @Cacheable(value = "jmreport:cache:dict", key = "@jimuDictServiceImpl.dictCacheKey(#code)", unless = "#result == null || #result.size()==0")
    public List<JmDictModel> queryDictItemsByCode(String code) {
        // The DAO receives the same creator and tenant values that built the cache key, so a
        // cached list always matches the filter it was loaded under. Empty results are not cached,
        // so a dictionary added later is found on the next call.
        return reportDictDao.queryDictItemsByCode(code, resolveCreator(), resolveTenantId());
    }

    @Override
    @Cacheable(value = "jmreport:cache:dictTxt", key = "@jimuDictServiceImpl.dictCacheKey(#code)+':'+#key", condition = "#key != null", unless = "#result == null")
    public String queryDictTextByKey(String code, String key) {
        // The cache key appends ":" plus the item key, e.g. "u:admin:sex:1". A null key skips the
        // cache entirely, and a null text is never stored.
        return reportDictDao.queryDictTextByKey(code, key, resolveCreator(), resolveTenantId());
    }

    /**
     * These count methods pass straight through to the DAO without resolving ownership; callers
     * pick the global, creator or tenant variant and supply the owner values themselves. The Edit
     * variants also pass the record id.
     */
    @Override
    public Integer getDictCount(String dictCode) {
        return reportDictDao.getDictCount(dictCode);
    }

    @Override
    public Integer getDictCountByCreateBy(String dictCode, String createBy) {
        return reportDictDao.getDictCountByCreateBy(dictCode,createBy);
    }

    @Override
    public Integer getDictCountByTenantId(String dictCode, String tenantId) {
        return reportDictDao.getDictCountByTenantId(dictCode,tenantId);
    }

    @Override
    public Integer getEditDictCount(String dictCode, String id) {
        return reportDictDao.getEditDictCount(dictCode, id);
    }

    @Override
    public Integer getEditDictCountByCreateBy(String dictCode, String id, String createBy) {
        return reportDictDao.getEditDictCountByCreateBy(dictCode,id,createBy);
    }

    @Override
    public Integer getEditDictCountByTenantId(String dictCode, String id, String tenantId) {
        return reportDictDao.getEditDictCountByTenantId(dictCode, id, tenantId);
    }

    @Override
    public List<JimuReportDict> queryDeleteList(String username, String tenantId) {
        return reportDictDao.queryDeleteList(username,tenantId);
    }

    @Override
    public int updateDictDelFlag(Integer delFlag, String id) {
        return reportDictDao.updateDictDelFlag(delFlag,id);
    }

    @Override
    public void deleteOneDictPhysically(String id) {
        // Removes the dictionary row and then its items by dictionary id. The method has no
        // transaction annotation of its own, so the two deletes share only whatever transaction
        // the caller opened.
        reportDictDao.deleteById(id);
        reportDictItemDao.deleteByDictId(id);
    }

    @Override
    public JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize) {
        // Name and code are wrapped in % for LIKE matching. This modifies the caller's object in
        // place, so its fields hold the wrapped patterns afterwards.
        if(OkConvertUtils.isNotEmpty(report.getDictName())){
            report.setDictName("%"+report.getDictName()+"%");
        }
        if (OkConvertUtils.isNotEmpty(report.getDictCode())) {
            report.setDictCode("%"+report.getDictCode()+"%");
        }
        // Always restricts the page to rows that are not deleted, overriding any delFlag the
        // caller set.
        report.setDelFlag(DelFlagConstant.NOT_DELETED);
        MiniDaoPage<JimuReportDict> list = reportDictDao.getAll(report, pageNo, pageSize);
        return PageConvertUtil.toJmPage(list);
    }
    @Override
    public void save(JimuReportDict reportDict) {
        // A fresh snowflake id is always generated, replacing any id already on the object.
        reportDict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        reportDictDao.insert(reportDict);
    }

    @Override
    public JimuReportDict getById(String id) {
        return reportDictDao.get(id);
    }

    @Override
    public Integer updateById(JimuReportDict reportDict) {
        return reportDictDao.update(reportDict);
    }

    @Override
    public void updateDelFlagByIds(String ids) {
        // Expects a comma-separated list, e.g. "a,b" becomes ["a","b"]. A null argument throws
        // NullPointerException from split.
        reportDictDao.updateDelFlagByIds(Arrays.asList(ids.split(",")));
    }

    @Override
    public JimuReportDict getByCode(String code) {
        // Uses the same creator and tenant filters as the item lookups, so a code owned by someone
        // else is not returned in created or tenant mode.
        return reportDictDao.getByCode(code, resolveCreator(), resolveTenantId());
    }

    @Override
    public int updateBatchDictDelFlag(List<String> ids) {
       return reportDictDao.updateBatchDictDelFlag(ids);
    }

    @Override
    public void batchRealDelete(List<String> ids) {
        // Batch counterpart of deleteOneDictPhysically: main rows first, then every item whose
        // dictionary id is in the list.
        reportDictDao.deleteBatchById(ids);
        reportDictItemDao.deleteBatchByDictId(ids);
    }

    /**
     * Works out the source type from the code after variable substitution. Any code containing
     * "http" goes to the API branch; otherwise a code containing both "select" and "from", in any
     * case, goes to the SQL branch; everything else is a plain code. These are substring tests, so
     * "select name as text, id as value from sys_user" is SQL, and so would be any plain code that
     * happens to contain both words.
     */
    @Override
    @Cacheable(value = "jmreport:cache:dict", key = "#dictCode", condition = "#key != null", unless = "#result == null || #result.size()==0")
    public List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource, String extJson, Integer pageNo, boolean queryAll) {
        List<JmDictModel> list = null;
        // 字典值为空返回
        if(dictCode == null || "".equals(dictCode)){
            // With an empty code, list is still null and is handed to both translation steps as
            // is.
            return jimuReportAiTranslateService.translateDict(JimuI18nUtils.translateDict(list));
        }
        // -------------------------------------------------------------------
        // 判断是否有 系统变量，如果有则替换系统变量 为 登录用户的信息
        Map systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
        // The classification below looks at the substituted string, not at the code the caller
        // passed.
        dictCode = JmReportUtil.resolveApiUrl(dictCode, systemParam, jmBaseConfig.getApiBasePath());
        // -------------------------------------------------------------------
        // 如果是 API 形式的字典数据源
        if(dictCode.contains("http")){
            // 获取API返回数据量大小
            int pageSize = JmReportUtil.getSelectSearchPageSize(extJson);
            // fieldName reaches loadApiDictItems as its key and is sent as the dictCode query
            // parameter; initValue=false makes text go out as searchText.
            list = loadApiDictItems(dictCode,fieldName,text,pageNo,pageSize,queryAll,false);
        }
        // 如果是 SQL 形式的字典数据源
        else if(dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0){
            // 1.获取数据源
            dbSource = JmReportUtil.getDictDbSource(extJson, dbSource);
            // 安全模式：禁止字典查询使用平台数据源（默认数据源）
            boolean safeMode = (jmBaseConfig.getFirewall() != null) ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
            // Safe mode counts as off when no firewall config exists. When it is on, SQL
            // dictionaries must resolve to a named data source, otherwise the call throws.
            if( (safeMode && OkConvertUtils.isEmpty(dbSource))){
                throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModeDictQueryDs", "安全模式下，字典查询不允许使用平台数据源（请配置数据源）！"));
            }
            // 2.处理 SQL 中的系统变量，例如${sys_org_code}
            dictCode = JmReportUtil.replaceSqlSystemVariables(dictCode);
            // The filter runs after system variables are replaced, so substituted values are
            // checked too, and it runs before the SQL is wrapped.
            SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
            // 3.基础SQL语句
            dictCode = "SELECT  dict.text,dict.value FROM ("+ dictCode +") dict";
            Map<String, Object> sqlParamsMap = new HashMap<>(5);
            // 4.如果有做扩展搜索
            if(OkConvertUtils.isNotEmpty(text)){
                // Adding a char to a String yields a String, so the search text "ab" is bound as
                // "%ab%".
                sqlParamsMap.put("dictText", '%' + text + '%');
                // The placeholder differs per path: the dynamic data source binds the map's keys
                // directly, while the platform DAO call refers to them through sqlParamsMap.
                if(OkConvertUtils.isNotEmpty(dbSource)){
                    // 增加搜索条件，注意替换变量的问题
                    dictCode += " WHERE  dict.text like :dictText";
                }else{
                    // 增加搜索条件，注意替换变量的问题
                    dictCode += " WHERE  dict.text like :sqlParamsMap.dictText";
                }
            }
            // The page size comes from extJson and is shared by both execution paths below.
            int pageSize = JmReportUtil.getSelectSearchPageSize(extJson);
             // 5.如果有数据源标识，调用外部数据源查询字典数据
            if(OkConvertUtils.isNotEmpty(dbSource)){
                // 由于使用动态数据源先去连接所以要获取DbType,先从JmreportDynamicDataSource缓存池里面取
                JmreportDynamicDataSourceVo cacheDynamicDataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
                String dbType = cacheDynamicDataSourceModel.getDbType();
                List<Map<String, Object>> dataList;
                // FILES sources are queried through findListByCalcite. The "jdbc:mysql:" prefix
                // only picks the MySQL paging dialect for createPageSql, and the value column is
                // backtick-quoted for that query.
                if("FILES".equals(dbType)){
                    dictCode = dictCode.replace("dict.value","dict.`value`");
                    dictCode = MiniDaoUtil.createPageSql("jdbc:mysql:",dictCode,pageNo,pageSize);
                    dataList = jmreportNoSqlService.findListByCalcite(dbSource, dictCode, sqlParamsMap);
                }else{
                    // 查询字典的SQL加上分页处理
                    String dbUrl = cacheDynamicDataSourceModel.getDbUrl();
                    // Paging SQL is built in the dialect implied by the source's own JDBC URL.
                    dictCode = MiniDaoUtil.createPageSql(dbUrl,dictCode,pageNo,pageSize);
                    dataList = jmreportDynamicDbUtil.queryList(dbSource, dictCode, sqlParamsMap);
                }
                // Raw row maps are converted into dictionary models before the shared translation
                // step at the end.
                list = JmReportUtil.toDictModels(dataList);
            }
            // 6.没有数据源标识，调用系统数据源查询
            else {
                // Without a data source name, the platform DAO does the paging itself from pageNo
                // and pageSize.
                MiniDaoPage<JmDictModel> pageData = reportDao.queryDictBySqlPage(dictCode, pageNo, pageSize, sqlParamsMap);
                list = pageData.getResults();
            }
        }
        // 如果是普通字典表的形式
        else {
            // 处理字典项
            list = queryDictItemsByCode(dictCode);
            // When the local tables hold no items for this code, the token client is asked for
            // them instead.
            if(CollectionUtils.isEmpty(list) && null!=jimuTokenClient){
                list = jimuTokenClient.getDictItems(dictCode);
            }
        }
        // Results from every branch pass through i18n and then AI translation, including a null
        // list from a failed API call.
        list = jimuReportAiTranslateService.translateDict(JimuI18nUtils.translateDict(list));
        return list;
    }

    /**
     * 加载API字典
     * @param dictCode 字典API
     * @param key 指定的字典值
     * @param text 搜索的文本内容
     * @param pageNo 页码
     * @param pageSize 每页大小
     * @param queryAll 是否返回所有的字典项内容
     * @param initValue 字典回显
     * @return 字典项，获取失败时返回 null
     */
    public List<JmDictModel> loadApiDictItems(String dictCode, String key, String text, Integer pageNo, Integer pageSize, boolean queryAll, boolean initValue){
        List<JmDictModel> list = null;
        log.debug("报表API getApiDictValue(获取api字典)原始api =" + dictCode);
        String token = jimuTokenClient.getToken();
        Map systemParam = jimuTokenClient.getUserInfo(token);
        // 替换路径中的系统参数变量
        dictCode = JmReportUtil.resolveApiUrl(dictCode, systemParam, jmBaseConfig.getApiBasePath());
        // 如果API中存在单引号，需要移除
        if(dictCode.contains("'")){
            // Every single quote in the URL is removed, not just quotes at the ends.
            dictCode = dictCode.replace("'", "");
        }
        // For example, pageNo 1, pageSize 10, queryAll false and text "ab" with initValue false
        // give "pageNo=1&pageSize=10&queryAll=false&searchText=ab". The text is appended without
        // URL encoding.
        String extParam = "pageNo="+pageNo+"&pageSize="+pageSize+"&queryAll="+queryAll;
        if(initValue){
            extParam += "&initValue=" + OkConvertUtils.getString(text,"");
        }else{
            extParam += "&searchText=" + OkConvertUtils.getString(text,"");
        }
        // Picks "&" or "?" depending on whether the resolved URL already carries a query string.
        if(dictCode.contains("?")){
            dictCode = dictCode + "&" + extParam;
        }else {
            dictCode = dictCode + "?" + extParam;
        }
        // 增加字典编码参数
        if(key!=null && !"".equals(key)){
            if(dictCode.contains("?")){
                // A non-empty key is sent as the dictCode parameter, e.g. "&dictCode=sex".
                dictCode += "&dictCode=" + key;
            }else {
                dictCode += "?dictCode=" + key;
            }
        }
        log.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + dictCode);
        try {
            String res = JmReportUtil.httpGetWithToken(dictCode, (String) null);
            // The response body must be a JSON array of objects holding text and value.
            JSONArray result = JSONObject.parseArray(res);
            list = new ArrayList<>();
            // 进行数据转换
            for (int i = 0; i < result.size(); i++) {
                JSONObject json = result.getJSONObject(i);
                Object t = json.get("text");
                Object v = json.get("value");
                //如果text或value为null，则返回null(因为dict是一个整体的，不能说text有数据，value为null)
                if(OkConvertUtils.isEmpty(t) || OkConvertUtils.isEmpty(v)){
                    // A single item with empty text or value discards the whole response: null is
                    // returned, not the items read so far.
                    return null;
                }
                JmDictModel model = new JmDictModel();
                model.setText(t.toString());
                model.setValue(v.toString());
                list.add(model);
            }
            log.debug("报表API 请求结果返回数量：" + list.size());
        } catch (Exception e) {
            log.error("获取数据失败，原因："+ e.getMessage());
            // Any failure, whether network, HTTP or JSON parsing, is logged and turned into a null
            // result, never an exception.
            return null;
        }
        return list;
    }

    @Override
    public List<JmDictModel> queryTableDictItemsByCode(String table, String text, String code) {
        // The table, field names and table name are all checked before the DAO builds a query from
        // them.
        SqlInjectionUtil.specialFilterContentForOnlineReport(table);
        SqlInjectionUtil.checkFieldNames(text,code);
        SqlInjectionUtil.checkTableName(table);
        return reportDictDao.queryTableDictItemsByCode(table,text,code);
    }

    @Override
    public Map<String, List<JmDictModel>> getManyDictItems(List<String> dictCodeList) {
        // One DAO query covers every requested code under the current creator and tenant filters.
        // Codes with no rows are simply absent from the returned map.
        List<JmDictModel> list = reportDictDao.queryDictItemsByCodeList(dictCodeList, resolveCreator(), resolveTenantId());
        Map<String, List<JmDictModel>> map = new HashMap<>(5);
        for (JmDictModel dict : list) {
            // Rows are grouped by dictCode, and each group keeps the order in which the DAO
            // returned its rows.
            List<JmDictModel> dictItemList = map.computeIfAbsent(dict.getDictCode(),
                    (i) -> new ArrayList<JmDictModel>());
            // Each copy keeps only value, text and textI18n, so the grouped items carry no
            // dictCode.
            dictItemList.add(new JmDictModel(dict.getValue(), dict.getText()).setTextI18n(dict.getTextI18n()));
        }
        // 按当前请求语言翻译字典文本
        map.replaceAll((i, v) -> JimuI18nUtils.translateDict(v));
        return map;
    }

    /**
     * Resolves stored values back to their labels for display, using the same source
     * classification as queryDictListByCode. It returns null for a plain code, for SQL when text
     * is empty, and for an empty code.
     */
    @Override
    public List<JmDictModel> queryDictListByInitValue(String dictCode, String key, String text, String dbSource) {
        List<JmDictModel> list = null;
        // 字典值为空返回
        if(dictCode == null || "".equals(dictCode)){
            return list;
        }
        // -------------------------------------------------------------------
        // 判断是否有 系统变量，如果有则替换系统变量 为 登录用户的信息
        Map systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
        dictCode = JmReportUtil.resolveApiUrl(dictCode, systemParam, jmBaseConfig.getApiBasePath());
        // -------------------------------------------------------------------
        // 如果是 API 形式的字典数据源
        if(dictCode.contains("http")){
            // Asks the API for page 1 with up to 100 items and queryAll=true; initValue=true sends
            // text as initValue instead of searchText.
            list = this.loadApiDictItems(dictCode,key,text,1,100,true,true);
        }
        // 如果是 SQL 形式的字典数据源
        else if(dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0){
            // 安全模式：禁止字典查询使用平台数据源（默认数据源）
            boolean safeMode2 = (jmBaseConfig.getFirewall() != null) ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
            // Unlike queryDictListByCode, dbSource is used as given here and is not derived from
            // extJson.
            if(safeMode2 && OkConvertUtils.isEmpty(dbSource)){
                throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModeDictQueryDs", "安全模式下，字典查询不允许使用平台数据源（请配置数据源）！"));
            }
            // 替换 SQL 中的系统变量，例如${sys_org_code}
            dictCode = JmReportUtil.replaceSqlSystemVariables(dictCode);
            SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
            String sql = "SELECT dict.text,dict.value FROM ("+ dictCode +") dict";
            Map<String, Object> sqlParamsMap = new HashMap<>(5);
            if(OkConvertUtils.isNotEmpty(text)){
                    // text holds comma-separated stored values, e.g. "1,3" becomes ["1","3"] and
                    // is bound to the IN list.
                    sqlParamsMap.put("dictText", Arrays.asList(text.split(",")));
                if(OkConvertUtils.isNotEmpty(dbSource)){
                    //不一样的数据库连接数据不一样
                    sql += " WHERE  dict.value in( :dictText)";
                    // No paging is applied here; every row whose value is in the list is returned.
                    List<Map<String, Object>> mapList = jmreportDynamicDbUtil.queryList(dbSource, sql, sqlParamsMap);
                    list = JmReportUtil.toDictModels(mapList);
                }else{
                    // 增加搜索条件，注意替换变量的问题
                    sql += " WHERE  dict.value in( :sqlParamsMap.dictText)";
                    // The platform DAO path uses the sqlParamsMap-qualified placeholder, matching
                    // the search case in queryDictListByCode.
                    MiniDaoPage<JmDictModel> pageData = reportDao.queryInitValueDict(sql, sqlParamsMap);
                    list = pageData.getResults();
                }
            }
        }
        return list;
    }

    /**
     * 将 owner 名下的 dictCode 字典复制到当前登录用户（或当前租户）名下（含字典项）。
     * <p>
     * 使用 {@link Propagation#REQUIRES_NEW} 在独立事务中执行。
     * <p>
     * 仅在 created / tenant 模式下生效；其他模式直接跳过。字典已存在（幂等）时跳过复制。
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void copyDictToCurrentUser(String ownerCreateBy, String ownerTenantId, String dictCode) {
        // 非普通字典编码（SQL/API/表字典等）不复制
        if (!isPlainDictCode(dictCode)) {
            // Codes rejected by isPlainDictCode are never copied, since they do not name a stored
            // dictionary.
            return;
        }
        String saasMode = jmBaseConfig.getSaasMode();
        String currentUser = jimuTokenClient.getUsername();
        String targetTenantId = null;
        JimuReportDict owner = null;

        if ("created".equals(saasMode)) {
            // 已登录才需要复制；未登录匿名访问时取不到当前用户，无法复制，直接跳过
            if (OkConvertUtils.isEmpty(ownerCreateBy) || OkConvertUtils.isEmpty(currentUser) || ownerCreateBy.equals(currentUser)) {
                return;
            }
            // 幂等：当前用户名下已存在同名字典则跳过
            Integer exist = reportDictDao.getDictCountByCreateBy(dictCode, currentUser);
            if (exist != null && exist > 0) {
                return;
            }
            // The owner's dictionary is read under the owner's creator filter only, with no tenant
            // filter.
            owner = reportDictDao.getByCode(dictCode, ownerCreateBy, null);
        } else if ("tenant".equals(saasMode)) {
            // The target tenant comes only from the token; unlike resolveTenantId, there is no
            // fallback to the report's tenant.
            targetTenantId = jimuTokenClient.getTenantId();
            if (OkConvertUtils.isEmpty(ownerTenantId) || OkConvertUtils.isEmpty(targetTenantId) || ownerTenantId.equals(targetTenantId)) {
                return;
            }
            Integer exist = reportDictDao.getDictCountByTenantId(dictCode, targetTenantId);
            if (exist != null && exist > 0) {
                return;
            }
            owner = reportDictDao.getByCode(dictCode, null, ownerTenantId);
        } else {
            return;
        }

        // When the owner has no dictionary with this code, nothing is inserted.
        if (owner == null) {
            return;
        }

        // 复制字典项（在覆盖 owner 的 id 之前先取出）
        List<JimuReportDictItem> items = reportDictItemDao.selectItemsByMainId(owner.getId());
        // 复制主表：id/createBy/createTime 重置为当前用户，updateBy/updateTime 清空（这是“新建”不是“修改”）
        Date now = new Date();
        owner.setId(String.valueOf(SnowflakeIdWorker.generateId()));
        // In tenant mode currentUser is never checked, so the copy may get an empty or null
        // creator.
        owner.setCreateBy(currentUser);
        owner.setCreateTime(now);
        owner.setUpdateBy(null);
        owner.setUpdateTime(null);
        // The tenant is replaced only in tenant mode; in created mode the copy keeps the owner's
        // tenantId.
        if (OkConvertUtils.isNotEmpty(targetTenantId)) {
            owner.setTenantId(targetTenantId);
        }
        // The entity read from the owner is reused as the insert payload, now carrying the new id.
        reportDictDao.insert(owner);

        if (items == null) {
            return;
        }
        for (JimuReportDictItem item : items) {
            // Each item gets a new id and points at the new dictionary id. With REQUIRES_NEW and
            // rollbackFor Exception, a failing item insert rolls back the inserted dictionary as
            // well, independently of the caller's transaction.
            item.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            item.setDictId(owner.getId());
            item.setCreateBy(currentUser);
            item.setCreateTime(now);
            item.setUpdateBy(null);
            item.setUpdateTime(null);
            reportDictItemDao.insert(item);
        }
    }

    /**
     * 判断是否为可复制的「普通字典编码」：不含 http、无空白字符、无动态表达式 {}、无逗号。
     */
    private static boolean isPlainDictCode(String dictCode) {
        if (OkConvertUtils.isEmpty(dictCode)) {
            return false;
        }
        if (dictCode.contains("http") || dictCode.contains("{") || dictCode.contains(",")) {
            return false;
        }
        // 空白字符检查
        for (int i = 0; i < dictCode.length(); i++) {
            // Any whitespace rejects the code, which also excludes SQL text such as "select text,
            // value from t".
            if (Character.isWhitespace(dictCode.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
