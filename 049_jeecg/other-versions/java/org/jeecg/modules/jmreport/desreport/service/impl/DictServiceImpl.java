/*
 * Serves report dictionaries: it creates, lists, updates and deletes dictionary rows through the
 * DAOs, and it looks up dictionary items for report fields. The main lookup, queryDictListByCode,
 * first fills placeholders in the code string with the current user's info. It then picks one of
 * three sources: an HTTP API, a SQL query wrapped as a subquery, or a stored dictionary code. SQL
 * runs either on a named data source, where a FILES type goes through the NoSQL service, or on the
 * platform database. queryDictListByInitValue uses the same dispatch to turn values that were
 * already chosen back into text.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("jimuDictServiceImpl")
@Slf4j
public class DictServiceImpl  implements IJimuReportDictService {

    @Autowired
    private JimuReportDictDao reportDictDao;
    @Autowired
    private JimuReportDictItemDao reportDictItemDao;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    IJmreportNoSqlService jmreportNoSqlService;


    /**
     *从缓存中取
     *缓存中不存在，直接从数据库中获取
     * @param code :code(表名，文本字段，code字段）或 字典code
     */
    @Cacheable(value = "jmreport:cache:dict",key = "#code",condition="#key != null",unless="#result == null || #result.size()==0")
    @Override
    public List<JmDictModel> queryDictItemsByCode(String code) {
        // Reached only when the cache has no entry for this code. Null or empty results are not
        // stored, so a code with no items goes to the database on every call.
        log.debug("无缓存dictCache的时候执行,code=" + code);
        return reportDictDao.queryDictItemsByCode(code);
    }
    /**
     *从缓存中取
     *缓存中不存在，直接从数据库中获取
     * @param code :code(表名，文本字段，code字段）或 字典code
     * @param key：字典码的值（键）
     */
    @Cacheable(value = "jmreport:cache:dictTxt",key = "#code+':'+#key",condition="#key != null",unless="#result == null")
    @Override
    public String queryDictTextByKey(String code, String key) {
        // Cache entries are keyed as code:key, so code "sex" with key "1" is stored under "sex:1".
        // A null text is not cached, so an unknown key is looked up again each time.
        log.debug("无缓存dictText的时候调用这里！code=" + code + " ,key=" + key);
        return reportDictDao.queryDictTextByKey(code, key);
    }

    @Override
    public Integer getDictCount(String dictCode) {
        return reportDictDao.getDictCount(dictCode);
    }

    @Override
    public Integer getEditDictCount(String dictCode, String id) {
        return reportDictDao.getEditDictCount(dictCode, id);
    }

    @Override
    public List<JimuReportDict> queryDeleteList(String username, String tenantId) {

        return reportDictDao.queryDeleteList(username, tenantId);
    }

    @Override
    public int updateDictDelFlag(Integer delFlag, String id) {

        return reportDictDao.updateDictDelFlag(delFlag, id);
    }

    @Override
    public void deleteOneDictPhysically(String id) {
        // Deletes the dictionary row first and then every item whose dictionary id matches.
        reportDictDao.deleteById(id);
        reportDictItemDao.deleteByDictId(id);
    }

    @Override
    public JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize) {
        // Wraps the name and code in % so the DAO matches them as substrings; "sex" becomes
        // "%sex%". This changes the caller's object, which keeps the wrapped values afterwards.
        if (OkConvertUtils.isNotEmpty(report.getDictName())) {
            report.setDictName("%"+report.getDictName()+"%");
        }
        if (OkConvertUtils.isNotEmpty(report.getDictCode())) {
            report.setDictCode("%"+report.getDictCode()+"%");
        }
        // Whatever flag the caller set, only dictionaries with the normal delete flag are listed.
        report.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
        return (JmPage<JimuReportDict>) JmPageConverter.toJmPage(reportDictDao.getAll(report, pageNo, pageSize));
    }

    @Override
    public void save(JimuReportDict reportDict) {

        // Always gives the row a new Snowflake id, overwriting any id the object already had.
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
        // ids is a comma-separated string that is split without trimming: "a,b" becomes [a, b],
        // and "a, b" yields " b".
        reportDictDao.updateDelFlagByIds(Arrays.asList(ids.split(",")));
    }

    @Override
    public JimuReportDict getByCode(String code) {
        return reportDictDao.getByCode(code);
    }

    @Override
    public int updateBatchDictDelFlag(List<String> ids) {

        return reportDictDao.updateBatchDictDelFlag(ids);
    }

    @Override
    public void batchRealDelete(List<String> ids) {
        //物理删除字典
        reportDictDao.deleteBatchById(ids);
        //物理删除字典项
        reportDictItemDao.deleteBatchByDictId(ids);
    }

    /**
     * The cache key is only dictCode, so calls that differ in text, page or data source share one
     * entry whenever caching applies. They also share the dict cache region with
     * queryDictItemsByCode.
     */
    @Cacheable(value = "jmreport:cache:dict",key = "#dictCode",condition="#key != null",unless="#result == null || #result.size()==0")
    @Override
    public List<JmDictModel> queryDictListByCode(String dictCode,String fieldName,String text,String dbSource,String extJson, Integer pageNo,boolean queryAll) {
        // Stays null when dictCode is null or empty, so the caller gets null rather than an empty
        // list.
        List<JmDictModel> list = null;
        if(dictCode!=null && !"".equals(dictCode)){
            //替换参数
            dictCode = ApiUrlUtil.resolveApiUrl(dictCode, jimuTokenClient.getUserInfo(jimuTokenClient.getToken()), jmBaseConfig.getApiBasePath());
            // The resolved string chooses the source. Any string containing "http" is treated as
            // an API URL, and this is tested first. Strings with both "select" and "from" in any
            // case are treated as SQL. Anything else is read as a stored dictionary code.
            if(dictCode.contains("http")){
                // fieldName is sent as the API's dictCode parameter, and queryApiDictItems
                // resolves placeholders again on this already resolved URL.
                list = this.queryApiDictItems(dictCode,fieldName,text,pageNo, ApiUrlUtil.getPageSize(extJson),queryAll, false);
            }else if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
                // Safe mode counts as off when no firewall config exists. When it is on, a SQL
                // dictionary must name a data source or the call throws.
                boolean dataSourceSafe;
                if(jmBaseConfig.getFirewall()!=null){
                    dataSourceSafe=jmBaseConfig.getFirewall().getDataSourceSafe();
                }else{
                    dataSourceSafe=false;
                }
                if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)){
                    throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
                }
                dictCode = ApiUrlUtil.formatSql(dictCode);
                SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
                // After formatting and the content filter, the query is wrapped so only its text
                // and value columns are read. For example, "select name text, id value from t"
                // becomes SELECT dict.text,dict.value FROM (select ...) dict.
                dictCode = "SELECT  dict.text,dict.value FROM ("+dictCode+") dict";
                Map<String, Object> map = new HashMap<>(5);
                // A non-empty search text is bound as a LIKE pattern, so "ab" becomes "%ab%". The
                // placeholder differs by path: named data sources use :dictText, while the
                // platform DAO uses :sqlParamsMap.dictText.
                if(OkConvertUtils.isNotEmpty(text)){
                    //替换参数
                    map.put("dictText","%"+text+"%");
                    if(OkConvertUtils.isNotEmpty(dbSource)){
                        dictCode = dictCode + " WHERE  dict.text like :dictText";
                    }else{
                        dictCode = dictCode + " WHERE  dict.text like :sqlParamsMap.dictText";
                    }
                }
                // The page size comes from extJson and is applied by every SQL path below.
                int pageSize = ApiUrlUtil.getPageSize(extJson);
                //如果走数据源-jimuDbSource
                if(OkConvertUtils.isNotEmpty(dbSource)){
                    List<Map<String, Object>> results;
                    // 从连接池获取数据源信息
                    JmreportDynamicDataSourceVo cacheDbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
                    // FILES data sources are queried through Calcite. There the value column is
                    // wrapped in backticks so it is read as an identifier, and paging uses the
                    // MySQL dialect. Other sources page according to their own JDBC URL.
                    if("FILES".equals(cacheDbSource.getDbType())){
                        dictCode=dictCode.replace("dict.value","dict.`value`");
                        dictCode = MiniDaoUtil.createPageSql("jdbc:mysql:", dictCode, pageNo, pageSize);
                        results = jmreportNoSqlService.findListByCalcite(dbSource,dictCode, map);
                    }else{
                        dictCode = MiniDaoUtil.createPageSql(cacheDbSource.getDbUrl(),dictCode, pageNo, pageSize);
                        results = jmreportDynamicDbUtil.queryListByDataSource(dbSource,dictCode, map);
                    }
                    // Converts the raw row maps into text/value models.
                    list = ApiUrlUtil.toDictModels(results);
                }else{
                    // Without a data source, the platform DAO runs the paged query and only its
                    // result rows are kept.
                    list = reportDao.queryDictBySqlPage(dictCode, pageNo, pageSize, map).getResults();
                }
            }else{
                //直接走字典查询
                list = this.queryDictItemsByCode(dictCode);
            }
        }
        return list;
    }

    /**
     * 字典API获取
     *
     * @param apiUrl
     * @return
     */
    public List<JmDictModel> queryApiDictItems(String apiUrl,String dictCode,String text,Integer pageNo,Integer pageSize,boolean queryAll,boolean isInit) {

        log.debug("报表API getApiDictValue(获取api字典)");
        log.debug("报表API getApiDictValue(获取api字典)原始api =" + apiUrl);
        //替换API地址中的参数
        String tokenAll = jimuTokenClient.getToken();
        apiUrl = ApiUrlUtil.resolveApiUrl(apiUrl, jimuTokenClient.getUserInfo(tokenAll), jmBaseConfig.getApiBasePath());
        if (apiUrl.contains("'")) {
            apiUrl = apiUrl.replace("'", "");
        }
        //api字典参数补充-pageNo\pageSize\[搜索文本]\[初始化值]\[queryAll 是否加载所有数据]
        String searchParams = "pageNo=" + pageNo +
                "&pageSize=" + pageSize +
                "&queryAll="+queryAll;
        // The text is sent as initValue when mapping chosen values back to text, and as searchText
        // when filtering. A null text is sent as an empty value.
        if(isInit){
            searchParams += "&initValue=" + OkConvertUtils.getString(text,"");
        }else {
            searchParams += "&searchText=" + OkConvertUtils.getString(text,"");
        }
        if(apiUrl.contains("?")){
            apiUrl += ("&"+searchParams);
        }else{
            apiUrl += ("?"+searchParams);
        }
        // A non-empty dictCode is added after the paging parameters.
        if(dictCode!=null && !"".equals(dictCode)){
            if(apiUrl.contains("?")){
                apiUrl += "&dictCode=" + dictCode;
            }else{
                apiUrl += "?dictCode=" + dictCode;
            }
        }
        log.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + apiUrl);
        try {
            // The response must parse as a JSON array of objects, each with a text and a value.
            String reqReturnStr = ApiUrlUtil.requestApi(apiUrl, (String) null);
            JSONArray jsonArray = JSONObject.parseArray(reqReturnStr);
            List<JmDictModel> retList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                Object textObj = json.get("text");
                Object valObj = json.get("value");
                // A single element with an empty text or value makes the whole call return null,
                // not just skip that element.
                if (OkConvertUtils.isEmpty(textObj) || OkConvertUtils.isEmpty(valObj)) {
                    return null;
                }
                JmDictModel dm = new JmDictModel();
                dm.setText(textObj.toString());
                dm.setValue(valObj.toString());
                retList.add(dm);
            }
            log.debug("报表API 请求结果返回数量：" + retList.size());
            return retList;
        } catch (Exception e) {
            log.info("获取数据失败，原因：" + e.getMessage());
            return null;
        }
    }

    @Override
    public List<JmDictModel> queryTableDictItemsByCode(String table, String text, String code) {
        // 清理SQL防注入
        SqlInjectionUtil.specialFilterContentForOnlineReport(table);
        // The table name is passed through the report content filter before the DAO query runs.
        return reportDictDao.queryTableDictItemsByCode(table, text, code);
    }

    @Override
    public Map<String, List<JmDictModel>> getManyDictItems(List<String> dictCodeList) {
        // 根据字典code集合，查询所有字典项，并将所有字典项根据字典code分组，封装
        List<JmDictModel> dictList = reportDictDao.queryDictItemsByCodeList(dictCodeList);
        // Groups items by dictionary code and keeps DAO order within each group. Codes with no
        // items are left out of the map rather than given an empty list. Each entry is a new model
        // built only from value and text.
        Map<String, List<JmDictModel>> dictMap = new HashMap<>(5);
        dictList.forEach((i) -> {
            dictMap.computeIfAbsent(i.getDictCode(), k -> new ArrayList<>()).add(new JmDictModel(i.getValue(), i.getText()));
        });
        return dictMap;
    }

    @Override
    public List<JmDictModel> queryDictListByInitValue(String dictCode, String fieldName, String text,String dbSource) {
        // Looks up text for values already chosen. API dictionaries get page 1, size 100 with
        // queryAll on. SQL dictionaries filter on value, and plain dictionary codes fall through
        // with null.
        List<JmDictModel> list = null;
        if(dictCode!=null && !"".equals(dictCode)){
            //替换参数
            dictCode = ApiUrlUtil.resolveApiUrl(dictCode, jimuTokenClient.getUserInfo(jimuTokenClient.getToken()), jmBaseConfig.getApiBasePath());
            if(dictCode.contains("http")){
                list = this.queryApiDictItems(dictCode,fieldName,text,1,100, true, true);
            }else if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
                boolean dataSourceSafe;
                if(jmBaseConfig.getFirewall()!=null){
                    dataSourceSafe=jmBaseConfig.getFirewall().getDataSourceSafe();
                }else{
                    dataSourceSafe=false;
                }
                if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)){
                    throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
                }
                dictCode = ApiUrlUtil.formatSql(dictCode);
                SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
                dictCode = "SELECT dict.text,dict.value FROM ("+dictCode+") dict";
                Map<String, Object> map = new HashMap<>(5);
                // An empty text returns null before any query is built.
                if(OkConvertUtils.isEmpty(text)){
                    return list;
                }else{
                    //替换参数
                    map.put("dictText",Arrays.asList(text.split(",")));
                    if(OkConvertUtils.isNotEmpty(dbSource)){
                        dictCode = dictCode + " WHERE  dict.value in( :dictText)";
                        // Runs without paging on the named data source. Unlike the list lookup,
                        // there is no separate FILES branch here.
                        List<Map<String, Object>> results = jmreportDynamicDbUtil.queryListByDataSource(dbSource,dictCode, map);
                        list = ApiUrlUtil.toDictModels(results);
                    }else{
                        dictCode = dictCode + " WHERE  dict.value in( :sqlParamsMap.dictText)";
                        // Without a data source, the platform DAO runs the IN query and only its
                        // result rows are kept.
                        list = reportDao.queryInitValueDict(dictCode,map).getResults();
                    }
                }
            }
        }
        return list;
    }


}
