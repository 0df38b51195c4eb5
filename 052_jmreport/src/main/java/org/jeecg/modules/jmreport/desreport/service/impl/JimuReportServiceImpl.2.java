package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CacheKeyUtil;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.ReportDbLink;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdHelper;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriUtils;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);
    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    /**
     * This service may be absent; it is only used on the NoSQL path.
     */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    /**
     * Row totals per query are cached for 5 minutes after they are written. A stale total is
     * possible within that window if the data changes.
     */
    private final static Cache<String, Long> expiringCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();

    /**
     * 获取报表数据
     **/
    @Override
    public Map<String, Object> getDataById(JimuReport report, JSONObject paramJson, boolean onlyPageData, List<String> excelDbcode) {
        long startTime = System.currentTimeMillis();
        // Holds one ReportDbInfo per dataset code plus the fixed keys "&dbLink&", "subData",
        // "expData", "replaceParams" and "numberFieldList".
        Map resultMap = new HashMap(5);
        if (report == null) {
            return resultMap;
        }
        // Snapshot of the incoming parameters, returned to the caller as "replaceParams".
        JSONObject replaceParams = new JSONObject();
        replaceParams.putAll(paramJson);
        List<JmReportDb> dbList = reportDbDao.selectList(report.getId());
        if (dbList == null) {
            return resultMap;
        }
        String groupField = "";
        JSONObject reportJson = report.getJsonStrJson();
        JSONArray dbexps = null;
        List<JmExpression> expList = new ArrayList<>();
        //是否循环从表
        boolean loopQuerySub = false;
        if (reportJson != null) {
            // The group field is only used when both groupField and isGroup are present.
            if (reportJson.containsKey("groupField") && reportJson.containsKey("isGroup")) {
                groupField = reportJson.getString("groupField");
            }
            dbexps = reportJson.getJSONArray("dbexps");
            loopQuerySub = hasLoopBlock(reportJson);
        }
        if (dbexps != null && dbexps.size() > 0) {
            for (int i = 0; i < dbexps.size(); i++) {
                String expString = dbexps.getString(i);
                JmExpression jmExp = new JmExpression(expString);
                expList.add(jmExp);
            }
        }
        String printAll = paramJson.getString("printAll");
        List<ReportDbLink> linkData = jimuReportLinkDao.getLinkData("4", report.getId());
        resultMap.put("&dbLink&", linkData);
        // Maps each main dataset code to the set of its sub codes, read from the "main" and "sub"
        // keys of each link parameter. Links without a parameter are ignored.
        Map<String, Set<String>> mainSubRef = linkData.stream().filter(ld -> OkConvertUtils.isNotEmpty(ld.getParameter())).map(ld -> JSONObject.parseObject(ld.getParameter().toString())).collect(Collectors.groupingBy(p -> p.getString("main"), Collectors.mapping(o -> o.getString("sub"), Collectors.toSet())));
        //查询子表数据之前，先查询主从关系的主表报表
        dbList = orderMainFirst(dbList, linkData);
        Map<String, List<Map<String, Object>>> mainDataMap = new HashMap(5);
        // Pristine copy used to reset paramJson at the start of every dataset pass.
        JSONObject paramJsonClone = OkConvertUtils.jsonDeepClone(paramJson);
        Map<String, JSONObject> reportDbParams = this.buildReportDbParams(dbList, paramJson);
        List<String> allNumberFiledList = null;
        String tempJsonStr = report.getJsonStrJson().toJSONString();
        // dbList.size() is re-read on every pass because the loop-sub step below appends extra
        // copies of sub datasets to dbList while iterating. Those copies are processed in later
        // passes, so dbList must stay mutable and must not be iterated with a for-each here.
        for (int j = 0; j < dbList.size(); j++) {
            JmReportDb reportDb = dbList.get(j);
            // In page-only mode, datasets not marked as paged ("1") are skipped.
            if (onlyPageData && !"1".equals(reportDb.getIsPage())) {
                continue;//是否只渲染分页数据
            }
            String dbCode = reportDb.getDbCode();
            // A dataset counts as a sub if any main lists it.
            boolean isSub = (mainSubRef.values().stream().anyMatch(subCodes -> subCodes.contains(dbCode)));
            //跳过excelDbcode中已包含的数据集，但子表除外
            if (!isSub && excelDbcode != null && excelDbcode.size() > 0 && excelDbcode.contains(reportDb.getDbCode())) {
                continue;
            }
            //分Sheet后 只处理本页的数据集,但子表除外
            if (!isSub && OkConvertUtils.isNotEmpty(report.getCurrentSheetId()) &&
                    !"default".equals(report.getCurrentSheetId()) && !tempJsonStr.contains(reportDb.getDbCode())) {
                continue;
            }
            List<Map<String, Object>> copyDataList = new ArrayList<>();
            new JSONObject();
            // Every dataset starts again from the original request parameters. Without this,
            // values merged for one dataset would leak into the next.
            paramJson = OkConvertUtils.jsonDeepClone(paramJsonClone);
            // The link key is built before the query and is later appended to the dbCode in
            // subData. Each repeated run of a sub dataset is therefore stored under its own key,
            // and runs producing the same key overwrite each other.
            String subDataKey = this.buildLinkKey(reportDb, mainDataMap, reportDbParams, linkData);
            this.translateDbParams(paramJson, replaceParams, reportDb);
            this.translateDbFields(paramJson, dbCode, replaceParams, reportDb);
            // 查询当前数据集对应的字段属性
            List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(reportDb.getId());
            // Datasets of type "2" merge their own stored parameters over the request parameters
            // before loading.
            if ("2".equals(reportDb.getDbType())) {
                JSONObject dbParams = reportDbParams.get(dbCode);
                if (null != dbParams && !dbParams.isEmpty()) {
                    paramJson = mergeParams(paramJson, dbParams);
                }
                ReportDbInfo dbInfo = loadReportDbInfo(reportDb, paramJson);
                if (!CollectionUtils.isEmpty(dbInfo.getList())) {
                    copyDataList = OkConvertUtils.deepCopy(dbInfo.getList());
                }
                resultMap.put(dbCode, dbInfo);
            }
            // sql模式查询数据
            if ("0".equals(reportDb.getDbType())) {
                // 查询数据库数据 组装参数：合并共享参数和当前数据集参数
                JSONObject paramObject = new JSONObject();
                // Shared query parameters go in first, so a dataset's own parameter with the same
                // key overrides the shared one.
                JSONObject currentParam = reportDbParams.get("shared_query_param");
                JSONObject jsonObject = reportDbParams.get(dbCode);
                paramObject.putAll(currentParam);
                paramObject.putAll(jsonObject);
                // 单条sql中所有参数 key为sql占位串，value为对应值
                Map sqlParamsMap = new HashMap();
                String dbSourceKey = reportDb.getDbSource();
                // No datasource key means the platform datasource is used, and SQL parameters are
                // built in the minidao style instead of jdbc.
                String dbParamType = "jdbc";
                if (OkConvertUtils.isEmpty(dbSourceKey)) {
                    dbParamType = "minidao";
                }
                // With the firewall's datasource-safe mode on, the platform datasource is rejected
                // outright.
                if (OkConvertUtils.isEmpty(dbSourceKey) && jmBaseConfig.getFirewall() != null && jmBaseConfig.getFirewall().getDataSourceSafe()) {
                    throw new JimuReportException("安全模式下，不允许使用平台数据源（请配置数据源）！");
                }
                String dbSql = getDbSql(reportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, dbParamType);
                logger.info("------报表【" + dbCode + "】，查询的sql: " + dbSql);
                logger.debug("------报表查询参数: " + sqlParamsMap.toString());
                // Defaults: 10 rows per page, page 1.
                Integer pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                Integer pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);
                // A stored procedure call takes precedence over the NoSQL and plain SQL paths. It
                // gets no paging and no total.
                String callSql = JmReportUtil.extractCallSql(dbSql);
                if (OkConvertUtils.isNotEmpty(callSql)) {
                    ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                    List<Map<String, Object>> pageList = jmreportDynamicDbUtil.callProcedure(dbSourceKey, callSql, sqlParamsMap);
                    if (OkConvertUtils.isNotEmpty(pageList)) {
                        //处理java对象
                        pageList = ReportUtil.normalizeList(pageList);
                    }
                    dbInfo.setList(pageList);
                    resultMap.put(dbCode, dbInfo);
                } else if (jmReportDbSourceService.isNoSql(dbSourceKey)) {
                    //NoSql数据源
                    ReportDbInfo dbInfo = null;
                    if (RegexMatches.isNoSqlSql(dbSql)) {
                        dbInfo = this.queryDbInfo(report.getId(), paramJson, reportDbParams, dbCode, reportDb, expList, groupField, printAll);
                    } else {
                        dbInfo = new ReportDbInfo();
                        List<Map<String, Object>> pageList = jmreportNoSqlService.findList(dbSql, dbSourceKey);
                        if (OkConvertUtils.isNotEmpty(pageList)) {
                            //处理java对象
                            pageList = ReportUtil.normalizeList(pageList);
                        }
                        dbInfo.setList(pageList);
                    }
                    resultMap.put(dbCode, dbInfo);
                } else {
                    //替换SQL中的字段占位
                    dbSql = JmReportUtil.replaceFieldPlaceholders(dbSql, jmReportDbFields);
                    if (OkConvertUtils.isNotEmpty(dbSourceKey)) {
                        logger.info("------数据源 dbSourceKey:【" + dbSourceKey + "】，printAll = " + printAll);
                        // Print-all fetches every row with no count and no paging. Query errors
                        // are logged and leave an empty list.
                        if (OkConvertUtils.isNotEmpty(printAll)) {
                            // print all
                            ReportDbInfo dbInfo = new ReportDbInfo();
                            List<Map<String, Object>> dataLs = new ArrayList<>();
                            try {
                                dataLs = jmreportDynamicDbUtil.queryForList(dbSourceKey, dbSql, sqlParamsMap);
                                checkDataRowLimit(dataLs, jmBaseConfig.getMaxDataRows().intValue(), "打印全部", report.getId());
                            } catch (Exception e) {
                                logDbError(e);
                            }
                            if (OkConvertUtils.isNotEmpty(dataLs)) {
                                //处理java对象
                                dataLs = ReportUtil.normalizeList(dataLs);
                            }
                            dbInfo.setList(dataLs);
                            resultMap.put(dbCode, dbInfo);
                        } else {
                            // pageNo is left out of the cache key so all pages of one query share
                            // a single cached total.
                            JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                            if (paramJson.containsKey("pageNo")) {
                                paramJsonCopy.remove("pageNo");
                            }
                            // _viewSessionId is taken out of the JSON and appended to the key on
                            // its own, so the parameter part of the key stays the same apart from
                            // it.
                            String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                            if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                //移除viewSessionId参数，单独拼接到缓存key中
                                paramJsonCopy.remove("_viewSessionId");
                            }
                            String cacheKey;
                            Long cacheCount;
                            try {
                                // 缓存key：用户名 + 报表 + 数据源 + sql + 参数
                                String baseKey = jimuTokenClient.getUsername() + report.getId() + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                    baseKey += "_session_" + viewSessionId;
                                }
                                cacheKey = CacheKeyUtil.buildKey(baseKey);
                                // Cache.get with a loader stores the -1 placeholder on a miss. -1
                                // therefore means "no count cached yet", and a successful count
                                // query overwrites it below.
                                cacheCount = expiringCache.get(cacheKey, () -> -1L);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            // 查询count
                            Map queryCount = new HashMap(5);
                            if (null != cacheCount && -1L != cacheCount.longValue()) {
                                queryCount.put("total", cacheCount);
                            } else {
                                // 在缓存中查询数据源
                                try {
                                    JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
                                    if (OkConvertUtils.isEmpty(dbSource.getDbUrl())) {
                                        throw new JimuReportException("数据源配置无效,请检查!");
                                    }
                                    String dbType = dbSource.getDbType();
                                    String countSql = JdbcSqlUtil.buildCountSql(dbSql, dbType);
                                    // For SQL Server the ORDER BY is stripped from the count
                                    // query; ordering does not change a row count.
                                    if ("sqlserver".equals(dbSource.getDbType().toLowerCase())) {
                                        countSql = MiniDaoUtil.removeOrderBy(countSql);
                                    }
                                    // A failed count query is only logged. queryCount then stays
                                    // an empty map and the page data is still fetched.
                                    queryCount = jmreportDynamicDbUtil.queryForObject(dbSourceKey, countSql, sqlParamsMap);
                                    Object pageTotalObject = queryCount.get("total");
                                    if (null != pageTotalObject) {
                                        expiringCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                                    }
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                            }
                            // 如果有分页计算总页数
                            int pageTotal = 1;
                            Object pageTotalObject = queryCount.get("total");
                            int pageCount = 0;
                            if (pageTotalObject != null) {
                                pageCount = Integer.parseInt(pageTotalObject.toString());
                                double tempTotal = Double.parseDouble(pageTotalObject.toString()) / pageSize;
                                pageTotal = (int) Math.ceil(tempTotal);
                            }
                            List<Map<String, Object>> list = null;
                            if ("1".equals(reportDb.getIsPage())) {
                                JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceKey);
                                //分页 获取with子句和主语句
                                String[] sqlParts = JdbcSqlUtil.splitWithClause(dbSql, dbSource.getDbType());
                                String withPart = sqlParts[0];  // with子句
                                String mainQuery = sqlParts[1]; // 主语句
                                // 使用MiniDao生成主语句的分页sql
                                String pagedMainQuery = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), mainQuery, pageNo, pageSize);
                                // 拼接with子句
                                String pageSql = JdbcSqlUtil.joinWithPart(withPart, pagedMainQuery);
                                // Unlike the count query, a failure of the page query aborts the
                                // whole report with its message.
                                try {
                                    list = jmreportDynamicDbUtil.queryForList(dbSourceKey, pageSql, sqlParamsMap);
                                } catch (Exception e) {
                                    logger.warn(e.getMessage(), e);
                                    throw new JimuReportException(e.getMessage());
                                }
                            } else {
                                //不分页，查询全部数据
                                try {
                                    list = jmreportDynamicDbUtil.queryForList(dbSourceKey, dbSql, sqlParamsMap);
                                    checkDataRowLimit(list, jmBaseConfig.getMaxDataRows().intValue(), "无分页模式", report.getId());
                                } catch (Exception e) {
                                    logger.warn(e.getMessage(), e);
                                    throw new JimuReportException(e.getMessage());
                                }
                            }
                            ReportDbInfo dbInfo = new ReportDbInfo(pageTotal, pageCount, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                            if (OkConvertUtils.isNotEmpty(list)) {
                                //处理java对象
                                list = ReportUtil.normalizeList(list);
                            }
                            dbInfo.setList(list);
                            resultMap.put(dbCode, dbInfo);
                        }
                    } else {
                        // 数据源不存在，使用平台自带的数据源
                        if (OkConvertUtils.isNotEmpty(printAll)) {
                            ReportDbInfo dbInfo = new ReportDbInfo();
                            List<Map<String, Object>> dataLs = new ArrayList<>();
                            try {
                                dataLs = reportDbDao.selectListBySql(dbSql, sqlParamsMap);
                                checkDataRowLimit(dataLs, jmBaseConfig.getMaxDataRows().intValue(), "打印全部", report.getId());
                            } catch (Exception e) {
                                logDbError(e);
                            }
                            if (OkConvertUtils.isNotEmpty(dataLs)) {
                                //处理java对象
                                dataLs = ReportUtil.normalizeList(dataLs);
                            }
                            dbInfo.setList(dataLs);
                            resultMap.put(dbCode, dbInfo);
                        } else {
                            String isPage = reportDb.getIsPage();
                            String isList = reportDb.getIsList();
                            // Non-paged datasets always use page 1.
                            if ("0".equals(isPage) || OkConvertUtils.isEmpty(isPage)) {
                                pageNo = 1;
                            }
                            ReportDbInfo dbInfo = null;
                            if ("1".equals(isPage)) {
                                MiniDaoPage mapMiniDaoPage = new MiniDaoPage();
                                try {
                                    mapMiniDaoPage = reportDbDao.selectPageBySql(dbSql, pageNo, pageSize, sqlParamsMap);
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                                // If the page query fails, the empty MiniDaoPage created above
                                // supplies the totals and rows.
                                dbInfo = new ReportDbInfo(mapMiniDaoPage.getPages(), mapMiniDaoPage.getTotal(), isPage, isList, reportDb.getDbType());
                                List list = mapMiniDaoPage.getResults();
                                if (OkConvertUtils.isNotEmpty(list)) {
                                    //处理java对象
                                    list = ReportUtil.normalizeList(list);
                                }
                                dbInfo.setList(list);
                            } else {
                                List allData = new ArrayList();
                                try {
                                    allData = reportDbDao.selectListBySql(dbSql, sqlParamsMap);
                                    checkDataRowLimit(allData, jmBaseConfig.getMaxDataRows().intValue(), "无分页模式", report.getId());
                                } catch (Exception e) {
                                    logDbError(e);
                                }
                                if (allData != null) {
                                    // A non-paged dataset counts as one page whose count is the
                                    // row size.
                                    dbInfo = new ReportDbInfo(1L, allData.size(), isPage, isList, reportDb.getDbType());
                                    if (OkConvertUtils.isNotEmpty(allData)) {
                                        //处理java对象
                                        allData = ReportUtil.normalizeList(allData);
                                    }
                                    dbInfo.setList(allData);
                                }
                            }
                            resultMap.put(dbCode, dbInfo);
                        }
                    }
                }
                // The deep copy is taken before replaceDbCode runs on the list, so copyDataList
                // keeps the rows as the query returned them.
                ReportDbInfo dbInfo = (ReportDbInfo) resultMap.get(dbCode);
                List dataList2 = dbInfo.getList();
                copyDataList = OkConvertUtils.deepCopy(dataList2);
                replaceDbCode(reportDb, dataList2);
                dbInfo.setList(dataList2);
                resultMap.replace(dbCode, dbInfo);
            } else if ("5".equals(reportDb.getDbType()) || "6".equals(reportDb.getDbType())) {
                // Types "5" and "6" share the queryDbInfo path with NoSQL datasets.
                ReportDbInfo dbInfo = this.queryDbInfo(report.getId(), paramJson, reportDbParams, dbCode, reportDb, expList, groupField, printAll);
                List dataList = dbInfo.getList();
                copyDataList = OkConvertUtils.deepCopy(dataList);
                replaceDbCode(reportDb, dataList);
                dbInfo.setList(dataList);
                resultMap.put(dbCode, dbInfo);
            } else if ("1".equals(reportDb.getDbType())) {
                //api模式
                JSONObject requestParam = this.getApiRequestParams(reportDb, reportDbParams, printAll, groupField);
                String token = jimuTokenClient.getToken();
                Map map = new HashMap(5);
                try {
                    // A timeout becomes a retry message and a JimuReportException is re-raised
                    // with its message. Any other error is only logged, so the dataset is returned
                    // without rows.
                    map = this.getApiData(reportDb, token, requestParam);
                } catch (ResourceAccessException e) {
                    throw new JimuReportException("api连接超时，请重试！");
                } catch (JimuReportException e) {
                    throw new JimuReportException(e.getMessage());
                } catch (Exception e) {
                    logger.warn(e.getMessage(), e);
                }
                ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                Object dataList = map.get("dataList");
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    applyApiData(reportDb, paramJson, (List) dataList);
                    dbInfo.setList((List) dataList);
                }
                // Link list and paging totals are only filled when not printing everything.
                // Missing values default to 0.
                if (OkConvertUtils.isEmpty(printAll)) {
                    Object obj = map.get("linkList");
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        dbInfo.setLinkList((List) obj);
                    }
                    dbInfo.setTotal(CommonUtils.toLongOrDefault(map.get("total"), 0L));
                    dbInfo.setCount(CommonUtils.toLongOrDefault(map.get("count"), 0L));
                }
                if (null != dbInfo.getList()) {
                    List dataList2 = dbInfo.getList();
                    copyDataList = OkConvertUtils.deepCopy(dataList2);
                    replaceDbCode(reportDb, dataList2);
                    dbInfo.setList(dataList2);
                }
                resultMap.put(dbCode, dbInfo);
            }
            if ("3".equals(reportDb.getDbType())) {
                ReportDbInfo dbInfo = this.buildDbInfo(reportDb, paramJson, printAll, dbCode);
                copyDataList = OkConvertUtils.deepCopy(dbInfo.getList());
                resultMap.put(dbCode, dbInfo);
            }
            // 富文本转义
            ReportDbInfo info = (ReportDbInfo) resultMap.get(dbCode);
            List<Map<String, Object>> currentList = info.getList();
            // Collectors.toMap throws if two rich-text fields share a field name.
            Map<String, String> dbFiledMap = jmReportDbFields.stream()
                    .filter(item -> "richText".equals(item.getWidgetType()))
                    .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldName));
            for (int i = 0; i < currentList.size(); i++) {
                Map<String, Object> map = currentList.get(i);
                Set<String> set = map.keySet();
                // Only the values of existing keys are replaced, so the key set being iterated is
                // not structurally changed.
                for (String key : set) {
                    Object o = map.get(key);
                    if (o == null) {
                        continue;
                    }
                    String temp = o.toString();
                    if (!CollectionUtils.isEmpty(dbFiledMap) && dbFiledMap.containsKey(key)) {
                        String value = UriUtils.encode(temp, "UTF-8");
                        map.put(key, value);
                        //对双引号替换
                    } else if (temp.indexOf("\"") >= 0) {
                        String value = temp.replaceAll("\"", "“");
                        map.put(key, value);
                    }
                }
            }
            if (mainSubRef.containsKey(dbCode)) {
                // Loop-sub case: when a main dataset returns more than one row and is a list (or
                // printAll is exactly "true"), each of its sub datasets is appended once per extra
                // main row. For example, 3 main rows append each sub 2 more times, so every sub
                // runs 3 times in total.
                if (loopQuerySub && null != info.getList() && info.getList().size() > 1 && ("1".equals(info.getIsList()) || "true".equals(printAll))) {
                    int newSubSize = info.getList().size() - 1;
                    Set<String> subDbs = mainSubRef.get(dbCode);
                    for (String subCode : subDbs) {
                        Optional<JmReportDb> subDbOpt = dbList.stream().filter(jmReportDb -> jmReportDb.getDbCode().equals(subCode)).findFirst();
                        if (subDbOpt.isPresent()) {
                            JmReportDb subRepDb = subDbOpt.get();
                            for (int i = 0; i < newSubSize; i++) {
                                // 循环从表的情况：
                                //       当前主表是列表数据，且子表是列表数据，需要循环查子表的情况：
                                dbList.add(subRepDb);
                            }
                        }
                    }
                }
                // This fills mainDataMap from the main rows, and buildLinkKey reads it for later
                // sub datasets. That is why mains are ordered first and why copyDataList is taken
                // before replaceDbCode runs.
                pushSubReportData(reportDb, mainDataMap, copyDataList, linkData, loopQuerySub);
            }
            // 新增返回当前集合的number字段
            List<String> dbNumberFiled = jmReportDbFields.stream().filter(item -> "number".equals(item.getWidgetType())).map(item -> item.getFieldName()).collect(Collectors.toList());
            // The first dataset's number fields are copied so that later addAll calls never modify
            // the list collected from the fields. Duplicate names across datasets are kept.
            if (CollectionUtils.isEmpty(allNumberFiledList)) {
                allNumberFiledList = OkConvertUtils.deepCopy(dbNumberFiled);
            } else {
                allNumberFiledList.addAll(dbNumberFiled);
            }
            //给每行数据补充行id
            info.setList(RowIdHelper.addRowIds(info.getList()));
            resultMap.replace(dbCode, info);
            if (isSub) {
                Map subData = (Map) resultMap.get("subData");
                if (null == subData) {
                    subData = new HashMap();
                }
                subData.put(dbCode + subDataKey, info.getList());
                resultMap.put("subData", subData);// 把从表所有数据也放进去
            }
        }
        tempJsonStr = tempJsonStr.replaceAll(".*", "");
        //执行后台增强
        String pyStr = report.getPyStr();
        // A back-end enhancement script that fails to parse as JSON is silently ignored.
        if (null != pyStr && !pyStr.isEmpty()) {
            Map pyEnhance = null;
            try {
                pyEnhance = (Map) JSONObject.parseObject(pyStr, Map.class);
            } catch (Exception exp) {
                // 解析失败不抛出异常
            }
            if (pyEnhance != null && pyEnhance.containsKey("afterGetData")) {
                // The afterGetData hook sees dbList including any appended sub copies, together
                // with the full result map.
                buildPyParam((String) pyEnhance.get("afterGetData"), dbList, resultMap);
            }
        }
        Map expVals = JmExpression.getExpMapByList(expList);
        resultMap.put("expData", expVals);
        resultMap.put("replaceParams", replaceParams);
        resultMap.put("numberFieldList", allNumberFiledList);
        long elapsedTime = System.currentTimeMillis() - startTime;
        return resultMap;
    }



}
