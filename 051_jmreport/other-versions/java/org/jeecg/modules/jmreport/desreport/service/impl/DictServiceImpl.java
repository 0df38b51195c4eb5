/*
 * Serves dictionary (code-to-text) data for reports and manages dictionary records. Lookups by
 * code go to the dictionary DAO behind Spring caches. queryDictListByCode first fills user and
 * base-path variables into the code, then picks one of three paths: an HTTP URL fetched as a JSON
 * array, an embedded SELECT … FROM query paged on a named data source or the platform database, or
 * a plain code looked up in stored items. Management methods add, update, soft-delete by flag and
 * physically delete dictionaries together with their items.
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
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.util.SqlSecurityUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDataSourceUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * 字典API
 *
 */
@Slf4j
@Service("jimuDictServiceImpl")
public class DictServiceImpl implements IJimuReportDictService {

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


    /**
     * Results are cached under the dictionary code, and the debug line runs only on a cache miss.
     * Null or empty lists are not cached, so a code whose items are added later is read again
     * rather than staying empty.
     */
    @Override
    @Cacheable(value = "jmreport:cache:dict", key = "#code", unless = "#result == null || #result.size()==0")
    public List<JmDictModel> queryDictItemsByCode(String code) {
        log.debug("无缓存dictCache的时候执行,code=" + code);
        return reportDictDao.queryDictItemsByCode(code);
    }

    /**
     * The cache key joins code and key with a colon, so code sex and key 1 give sex:1. A null text
     * is not cached.
     */
    @Override
    @Cacheable(value = "jmreport:cache:dictTxt", key = "#code+':'+#key", unless = "#result == null")
    public String queryDictTextByKey(String code, String key) {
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

    /**
     * Removes the dictionary row first and then every item row carrying that dictionary id.
     */
    @Override
    public void deleteOneDictPhysically(String id) {
        reportDictDao.deleteById(id);
        reportDictItemDao.deleteByDictId(id);
    }

    /**
     * Name and code filters become contains-style LIKE patterns, so name abc becomes %abc%. Only
     * records with the normal delete flag are listed. The passed object is modified in place.
     */
    @Override
    public JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize) {
        if (ObjectUtil.isNotEmpty((Object) report.getDictName())) {
            report.setDictName("%" + report.getDictName() + "%");
        }
        if (ObjectUtil.isNotEmpty((Object) report.getDictCode())) {
            report.setDictCode("%" + report.getDictCode() + "%");
        }
        report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        return (JmPage<JimuReportDict>) PageConvertUtil.toJmPage(reportDictDao.getAll(report, pageNo, pageSize));
    }

    @Override
    public void save(JimuReportDict reportDict) {
        // A new Snowflake id is assigned on every save and overwrites any id the caller set.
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

    /**
     * Ids arrive as one comma-separated string, so 1,2,3 yields three ids for the flag update.
     * Nothing is trimmed, so any spaces stay part of an id.
     */
    @Override
    public void updateDelFlagByIds(String ids) {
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

    /**
     * Deletes several dictionaries and their items together, in the same order as the single-id
     * delete.
     */
    @Override
    public void batchRealDelete(List<String> ids) {
        reportDictDao.deleteBatchById(ids);
        reportDictItemDao.deleteBatchByDictId(ids);
    }

    @Override
    @Cacheable(value = "jmreport:cache:dict", key = "#dictCode", condition = "#key != null", unless = "#result == null || #result.size()==0")
    public List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource, String extJson, Integer pageNo) {
        // The result stays null when the code is null or empty, so callers get null rather than an
        // empty list.
        List<JmDictModel> list = null;
        if (dictCode != null && !"".equals(dictCode)) {
            String token = jimuTokenClient.getToken();
            // Variables are filled from the current token's user info and the API base path before
            // the code is classified, so a template can resolve to a URL or to SQL.
            dictCode = FormatUtils.replaceVariables(dictCode, jimuTokenClient.getUserInfo(token), jmBaseConfig.getApiBasePath());
            // Any code containing http is treated as a URL. fieldName is passed on and appended as
            // the dictCode query parameter.
            if (dictCode.contains("http")) {
                return this.loadDictFromUrl(dictCode, fieldName);
            }
            // A case-insensitive test for both select and from marks the code as SQL. Anything
            // else is treated as a stored dictionary code.
            if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
                // 安全模式下禁止字典SQL使用平台数据源
                boolean dataSourceSafe = jmBaseConfig.getFirewall() != null ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
                // With data-source safety enabled in the firewall config, an SQL dictionary must
                // name a data source. An absent firewall section counts as disabled.
                if (dataSourceSafe && ObjectUtil.isEmpty((Object) dbSource)) {
                    throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
                }
                String converted = FormatUtils.convertSql(dictCode);
                SqlSecurityUtil.checkSql(converted);

                // Wrapping the query as subquery dict means it must expose columns named text and
                // value, which the outer select and the filter refer to.
                String sql = "SELECT  dict.text,dict.value FROM (" + converted + ") dict";
                Map<String, Object> params = new HashMap(5);
                // A search text filters both value and text by contains matching, so text ab binds
                // %ab% to both. On a named data source the placeholders are plain names, while the
                // platform path prefixes them with sqlParamsMap.
                if (ObjectUtil.isNotEmpty((Object) text)) {
                    params.put("dictValue", "%" + text + "%");
                    params.put("dictText", "%" + text + "%");
                    if (ObjectUtil.isNotEmpty((Object) dbSource)) {
                        sql += " WHERE dict.value like :dictValue OR dict.text like :dictText";
                    } else {
                        sql += " WHERE dict.value like :sqlParamsMap.dictValue OR dict.text like :sqlParamsMap.dictText";
                    }
                }
                // Page size is read from the extJson settings, while pageNo is used as given.
                int pageSize = FormatUtils.getPageSize(extJson);
                //指定了数据源则在该数据源中分页查询
                    if(ObjectUtil.isNotEmpty((Object) dbSource)){
                        // Paging SQL is built for the target database using its connection URL,
                        // then the returned rows are mapped to dictionary models.
                        sql = MiniDaoUtil.createPageSql(DynamicDataSourceUtil.getDbSource(dbSource).getDbUrl(), sql, pageNo, pageSize);
                        list = FormatUtils.toDictModels(jmreportDynamicDbUtil.queryList(dbSource,sql,params));
                    }else{
                        list = reportDao.queryDictBySqlPage(sql, pageNo, pageSize,params).getResults();
                    }
            } else {
                // Codes that are neither URL nor SQL are read from the stored dictionary items.
                list = this.queryDictItemsByCode(dictCode);
            }
        }
        return list;
    }


    /**
     * Fetches a dictionary from a URL whose response body must be a JSON array of objects with
     * text and value fields.
     */
    public List<JmDictModel> loadDictFromUrl(String url, String dictCode) {
        String token = jimuTokenClient.getToken();
        String replaceUrl = FormatUtils.replaceVariables(url, jimuTokenClient.getUserInfo(token), jmBaseConfig.getApiBasePath());
        // Single quotes are stripped from the resolved URL before the request is sent.
        if(replaceUrl.contains("'")){
            replaceUrl=replaceUrl.replace("'","");
        }
        // A non-empty dictCode is added as a query parameter. It is joined with & when a query
        // already exists, so /api/dict?x=1 becomes /api/dict?x=1&dictCode=sex.
        if (dictCode != null && !"".equals(dictCode)) {
            if (replaceUrl.contains("?")) {
                replaceUrl += ("&" + "dictCode" + "=" + dictCode);
            } else {
                replaceUrl += ("?" + "dictCode" + "=" + dictCode);
            }
        }
        String result = FormatUtils.httpGet(replaceUrl, null);
        try {
            JSONArray array = JSONObject.parseArray(result);
            List<JmDictModel> list = new ArrayList<JmDictModel>();
            // All or nothing: one element missing text or value makes the whole result null and
            // discards items already read.
            for (int j = 0; j < array.size(); ++j) {
                JSONObject obj = array.getJSONObject(j);
                Object textObj = obj.get("text");
                Object valueObj = obj.get("value");
                if (ObjectUtil.isEmpty(textObj) || ObjectUtil.isEmpty(valueObj)) {
                    return null;
                }
                JmDictModel dict = new JmDictModel();
                dict.setText(textObj.toString());
                dict.setValue(valueObj.toString());
                list.add(dict);
            }
            return list;
        } catch (Exception e) {
            log.info("获取数据失败，原因：" + e.getMessage());
            return null;
        }
    }
}
