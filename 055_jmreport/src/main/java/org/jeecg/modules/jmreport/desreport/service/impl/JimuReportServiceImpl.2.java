package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CryptoUtils;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportLink;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JimuRowIdUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.CountSqlBuilder;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.util.UriUtils;

/**
 * 报表数据管理接口实现类
 *
 */
@Service("jimuReportServiceImpl")
@Slf4j
public class JimuReportServiceImpl implements IJimuReportService {

	/**
	 * Matches an opening or closing tag: "<", an optional "/", a letter and then letters or
	 * digits, optionally followed by whitespace or "/" and any text, and finally ">". So "<br/>"
	 * and "<div id='x'>" match, while "<3" and "a < b" do not.
	 */
	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?>");

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportLinkDao jimuReportLinkDao;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;
    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;

    /**
     * Holds cached total row counts, keyed by a hash of the query identity. Entries expire 5
     * minutes after their last write. The field is static, so the cache is shared by every
     * instance of this service.
     */
    private static final Cache<String, Long> countCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();


    /**
     * Builds the data map for one report. It holds one ReportDbInfo per queried dataset code, plus
     * "&dbLink&", "subData", "expData", "replaceParams" and "numberFieldList". apiConvertParam
     * must not be null. If jmHead is null or there is no dataset list, an empty map is returned.
     */
    @Override
    public Map<String, Object> getDataById(JimuReport jmHead, JSONObject apiConvertParam, boolean onlyPageData, List<String> excel) {
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>(5);
        if (jmHead == null) {
            return result;
        }
        // 请求参数副本，用于参数替换
        JSONObject jsonobject = new JSONObject();
        jsonobject.putAll(apiConvertParam);
        // 获取报表的所有数据集
        List<JmReportDb> dbList = reportDbDao.selectList(jmHead.getId());
        if (dbList == null) {
            return result;
        }
        // 分组字段
        String groupField = "";
        // 获取表头的js配置信息
        JSONObject head = jmHead.getJsonStrJson();
        JSONArray dbexps = null;
        List<JmExpression> expList = new ArrayList<>();
        // 是否需要循环查询子报表
        boolean loopQuerySub = false;
        if (head != null) {
            // The group field is only used when both groupField and isGroup are present.
            if (head.containsKey("groupField") && head.containsKey("isGroup")) {
                groupField = head.getString("groupField");
            }
            // 表达式字段
            dbexps = head.getJSONArray("dbexps");
            // 是否需要循环查询子报表
            loopQuerySub = hasLoopBlocks(head);
            // 自定义排序字段
            collectCustomSorts(head, apiConvertParam);
        }
        // An explicit dbexps array takes priority; expressions are only read from rows when dbexps
        // is missing or empty.
        if (dbexps != null && dbexps.size() > 0) {
            for (int i = 0; i < dbexps.size(); i++) {
                String expString = dbexps.getString(i);
                JmExpression jmExp = new JmExpression(expString);
                expList.add(jmExp);
            }
        } else if (head != null) {
            // js中没有单独的dbexps字段，从rows字段中解析
            JSONObject rows = head.getJSONObject("rows");
            expList.addAll(JmExpression.collectFromRows(rows));
        }
        setGroupRightFieldsForExpressions(head, expList);
        String printAll = apiConvertParam.getString("printAll");
        // 主子数据集关联 结构：<主表编码，子表编码集合>
        List<JmReportLink> linkData = jimuReportLinkDao.getLinkData("4", jmHead.getId());
        result.put("&dbLink&",linkData);
        // Links with an empty parameter are skipped. Each remaining parameter is parsed as JSON
        // with "main" and "sub" keys. Subs that repeat under one main collapse into one entry, and
        // groupingBy throws if "main" is absent.
        Map<String, Set<String>> mainSubRef = linkData.stream().filter(ld -> OkConvertUtils.isNotEmpty(ld.getParameter()))
                .map(ld -> JSONObject.parseObject(ld.getParameter().toString()))
                .collect(Collectors.groupingBy(param -> param.getString("main")
                        ,Collectors.mapping(param -> param.getString("sub"), Collectors.toSet())));
        // 调整数据集顺序
        dbList = sortMainDbsFirst(dbList, linkData);
        // 定义有父子报表关系的数据，用于报表间钻取区分
        Map<String,List<Map<String, Object>>> mainDataMap = new HashMap<>(5);
        // 克隆请求参数map
        JSONObject apiConvertParamClone = OkConvertUtils.jsonDeepClone(apiConvertParam);
        // 按数据集拆分请求参数
        Map reportDbParams = splitParamsByDb(dbList, apiConvertParam);
        // 数值类型字段列表
        List<String> allNumberFiledList = null;

        String tempJsonStr = jmHead.getJsonStrJson().toJSONString();
        // 收集被引用的数据集编码（主子关联、模板占位、表达式），用于跳过未使用的数据集查询
        Set<String> usedDbCodes = new HashSet<>(16);
        for (Map.Entry<String, Set<String>> e : mainSubRef.entrySet()) {
            usedDbCodes.add(e.getKey());
            usedDbCodes.addAll(e.getValue());
        }
        for (JmReportDb db : dbList) {
            String code = db.getDbCode();
            // The trailing dot in the placeholder test keeps code "a" from matching a reference
            // such as "#{ab." to a different dataset.
            if (code != null
                    && (tempJsonStr.contains("#{" + code + ".") || tempJsonStr.contains("${" + code + "."))) {
                usedDbCodes.add(code);
            }
        }
        for (JmExpression exp : expList) {
            if (exp.getDbCode() != null) {
                usedDbCodes.add(exp.getDbCode());
            }
        }
        int originalSize = dbList.size();
        // Filtering only applies when at least one dataset code was found and fewer codes than
        // datasets were found. An empty set means no references were detected, so every dataset is
        // kept.
        if (!usedDbCodes.isEmpty() && usedDbCodes.size() < originalSize) {
            dbList = dbList.stream()
                    .filter(db -> usedDbCodes.contains(db.getDbCode()))
                    .collect(Collectors.toList());
            log.debug("过滤未使用的数据集，原始数量: {}, 过滤后数量: {}, 使用的数据集: {}",
                    originalSize, dbList.size(), usedDbCodes);
        }

        // 遍历所有的数据集
        for (int j = 0; j < dbList.size(); j++) {
            // dbList can grow inside this loop, because sub datasets are appended below once per
            // extra main row. The index loop re-reads size() on each pass so those appended
            // entries are still visited; a for-each over dbList would throw
            // ConcurrentModificationException on the first add.
            JmReportDb reportDb = dbList.get(j);
            // onlyPageData为true时只查询分页数据集
            if (onlyPageData && !"1".equals(reportDb.getIsPage())) {
                continue;
            }
            // A dataset is queried when it is a sub dataset, or when both of these hold: its code
            // is not in a non-empty excel list, and there is no current sheet, or the sheet is
            // "default", or the template references the code.
            String dbCode = reportDb.getDbCode();
            // 判断当前sql主子报表中子表sql
            boolean isSub = mainSubRef.values().stream().anyMatch(subs -> subs.contains(dbCode));
            // excel导出：判断当前sheet是否需要查询 -- 主+子必查
            if ((isSub || null == excel || excel.size() <= 0 || !excel.contains(reportDb.getDbCode()))
                    && (isSub || !OkConvertUtils.isNotEmpty(jmHead.getCurrentSheetId())
                    || "default".equals(jmHead.getCurrentSheetId())
                    || tempJsonStr.contains("#{" + reportDb.getDbCode() + ".")
                    || tempJsonStr.contains("${" + reportDb.getDbCode() + "."))) {
                // 父表主数据
                List<Map<String, Object>> copyDataList = new ArrayList<>();
                // requestParam is only filled for API datasets.
                JSONObject requestParam = new JSONObject();
                // 低代码请求参数--克隆
                apiConvertParam = OkConvertUtils.jsonDeepClone(apiConvertParamClone);
                // 子数据集在subData中的key后缀
                String subDataKey = buildSubReportKey(reportDb, mainDataMap, reportDbParams, linkData);

                // 参数翻译
                translateParams(apiConvertParam, jsonobject, reportDb);
                translateDictParams(apiConvertParam, dbCode, jsonobject, reportDb);

                List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(reportDb.getId());

                if ("2".equals(reportDb.getDbType())) {
                    JSONObject jsonaObject2 = (JSONObject) reportDbParams.get(dbCode);
                    if (null != jsonaObject2 && !jsonaObject2.isEmpty()) {
                        // 合并当前页面请求参数与sql分解参数
                        apiConvertParam = this.mergeParams(apiConvertParam, jsonaObject2);
                    }
                    ReportDbInfo t2 = this.buildReportDbInfo(reportDb, apiConvertParam, expList);
                    if (!CollectionUtils.isEmpty(t2.getList())) {
                        copyDataList = OkConvertUtils.deepCopy(t2.getList());
                    }
                    result.put(dbCode, t2);
                }

                if ("0".equals(reportDb.getDbType())) {

                    // 根据dbCode分解传递的参数
                    JSONObject tempApiConvertParam = new JSONObject();
                    JSONObject params1 = (JSONObject) reportDbParams.get("shared_query_param");
                    JSONObject params2 = (JSONObject) reportDbParams.get(dbCode);
                    // Shared parameters go in first and dataset-specific ones second, so on a
                    // shared key the dataset value wins.
                    tempApiConvertParam.putAll(params1);
                    tempApiConvertParam.putAll(params2);

                    // sql查询参数
                    Map<String,Object> params = new HashMap<String,Object>();
                    String dbKey = reportDb.getDbSource();
                    // 数据源类型 jdbc:动态数据源方式 ;  minidao ：平台数据源方式
                    String method = "jdbc";
                    // An empty data source key means the platform data source accessed through
                    // minidao.
                    if(OkConvertUtils.isEmpty(dbKey)){
                        method = "minidao";
                    }
                    //安全模式禁止使用平台数据源
                    if(OkConvertUtils.isEmpty(dbKey) && jmBaseConfig.getFirewall() != null && jmBaseConfig.getFirewall().getDataSourceSafe()){
                        // In data source safe mode, a dataset without its own data source is
                        // refused before any SQL is built.
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.safeModePlatformDs", "安全模式下，不允许使用平台数据源（请配置数据源）！"));
                    }
                    // 解析替换sql占位参数，以及返回查询参数
                    String sql = getDbSql(reportDb, tempApiConvertParam, apiConvertParam, expList, groupField, params, method);
                    log.info("------报表【" + dbCode + "】，查询的sql: " + sql);
                    log.debug("------报表查询参数: " + params.toString());
					// When the request omits paging values, pageSize defaults to 10 and pageNo to
					// 1.
					Integer pageSize = OkConvertUtils.getInt(apiConvertParam.get("pageSize"), 10);
                    Integer pageNo = OkConvertUtils.getInt(apiConvertParam.get("pageNo"), 1);
                    // 解析存储过程语句
                    String h = JmReportUtil.getCallSql(sql);
                    // 执行存储过程
                    if (OkConvertUtils.isNotEmpty(h)) {
                        ReportDbInfo sessionMap = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                        // Procedure results are only paged for paged datasets outside print-all.
                        // If the SQL pages itself, the procedure supplies the total instead.
                        boolean procPaging = "1".equals(reportDb.getIsPage()) && OkConvertUtils.isEmpty(printAll);
                        boolean procSelfPaging = procPaging && JmReportUtil.isSelfPaging(reportDb.getDbDynSql());

                        // The one-slot array is handed to callProcedure and its first element is
                        // read afterwards as the total. It is only allocated when the SQL pages
                        // itself.
                        Long[] procTotalHolder = procSelfPaging ? new Long[1] : null;
                        List<Map<String, Object>> procDataList = jmreportDynamicDbUtil.callProcedure(dbKey, h, params, procTotalHolder);
						// 数据排序处理
						if (OkConvertUtils.isNotEmpty(procDataList)) {
							// Sorting happens before paging so each page slice follows the
							// requested order.
							sortDataListWithNumberDetect(reportDb, apiConvertParam, procDataList, true);
						}
                        int procCount = procDataList == null ? 0 : procDataList.size();

                        if (procSelfPaging) {
                            fillPageInfo(sessionMap, procDataList, procTotalHolder[0], pageSize, dbCode);
                        } else if (procPaging && procCount > 0) {
                            int procPageSize = pageSize != null && pageSize > 0 ? pageSize : 10;
                            // This is in-memory paging of the procedure result. For example, with
                            // 23 rows and a page size of 10 there are 3 pages. A pageNo of 5 is
                            // clamped to 3, giving rows 20 to 23, and a pageNo of 0 or below
                            // becomes 1. The procCount > 0 guard matters: with 0 rows procPages
                            // would be 0, the clamp would give page 0, and procFrom would be
                            // negative.
                            int procPages = (procCount + procPageSize - 1) / procPageSize;
                            int procPageNo = Math.min(Math.max(pageNo == null ? 1 : pageNo, 1), procPages);
                            int procFrom = (procPageNo - 1) * procPageSize;
                            int procTo = Math.min(procFrom + procPageSize, procCount);
                            // The page is copied out of the subList view so the kept list no
                            // longer depends on the full result list.
                            List<Map<String, Object>> subList = new ArrayList<>(procDataList.subList(procFrom, procTo));
                            sessionMap.setTotal(procPages);
                            sessionMap.setCount(procCount);
                            procDataList = subList;
                        }

						if (OkConvertUtils.isNotEmpty(procDataList)){
							procDataList = ReportUtil.formatDataList(procDataList);
                        }
						sessionMap.setList(procDataList);
						result.put(dbCode, sessionMap);

                    } else {
                        // nosql数据源
                        if(jmReportDbSourceService.isNoSql(dbKey)){
                            ReportDbInfo reportDbInfo = null;
                            // A NoSQL paged query goes through the same path as dataset types 5
                            // and 6. Otherwise the full list is returned without paging.
                            if(RegexMatches.isPageQuery(sql)) {
                                reportDbInfo = queryReportDbInfo(jmHead.getId(),apiConvertParam, reportDbParams, dbCode, reportDb, expList,
                                    groupField, printAll);
                            }else{
                                reportDbInfo = new ReportDbInfo();
                                // 不返回分页列表
                                List<Map<String, Object>> dataLs = jmreportNoSqlService.findList(sql,dbKey);
                                if(OkConvertUtils.isNotEmpty(dataLs)){
                                    dataLs = ReportUtil.formatDataList(dataLs);
                                }
                                reportDbInfo.setList(dataLs);
                            }
                            result.put(dbCode, reportDbInfo);
                        }else{
                            // 根据字段配置处理sql
                            sql = JmReportUtil.replaceFieldParams(sql,jmReportDbFields);
                            if(OkConvertUtils.isNotEmpty(dbKey)) {
                                log.debug("------数据源 dbSourceKey:【" + dbKey + "】，printAll = " + printAll);
                                // Print-all returns every row without paging, subject to the
                                // configured row limit.
                                if (OkConvertUtils.isNotEmpty(printAll)) {
                                    ReportDbInfo reportDbInfo = new ReportDbInfo();
                                    // 不返回分页列表
                                    List<Map<String, Object>> dataLs = new ArrayList<>();
                                    try {
                                        dataLs = jmreportDynamicDbUtil.findList(dbKey, sql, params);
                                        checkRowLimit(dataLs, jmBaseConfig.getMaxDataRows(), "打印全部", jmHead.getId());
                                    } catch (Exception e1) {
                                        // If handleException returns, dataLs keeps its empty list
                                        // and the dataset yields no rows.
                                        handleException(e1);
                                    }
                                    if(OkConvertUtils.isNotEmpty(dataLs)){
                                        dataLs = ReportUtil.formatDataList(dataLs);
                                    }
                                    reportDbInfo.setList(dataLs);
                                    result.put(dbCode, reportDbInfo);
                                } else {
                                    // The count cache key leaves out pageNo, so every page of the
                                    // same query shares one cached total. _viewSessionId is
                                    // removed from the JSON and then appended explicitly, so each
                                    // view session keeps its own count.
                                    JSONObject apiConvertParamClone2 = OkConvertUtils.jsonDeepClone(apiConvertParam);
                                    if (apiConvertParam.containsKey("pageNo")) {
                                        apiConvertParamClone2.remove("pageNo");
                                    }
                                    String viewSessionId = apiConvertParamClone2.getString("_viewSessionId");
                                    if(OkConvertUtils.isNotEmpty(viewSessionId)){
                                        apiConvertParamClone2.remove("_viewSessionId");
                                    }
                                    String md5;
                                    Long obj;
                                    try {
                                        // 当前用户名
                                        String user = jimuTokenClient.getUsername();
                                        String reportId = jmHead.getId();
                                        // 用户 + 报表id + 数据源 + sql + json参数 --> 缓存key
                                        String temp = user + reportId + dbKey +sql+ apiConvertParamClone2.toJSONString();
                                        // 按查询会话隔离缓存
                                        if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                                            temp = temp + "_session_" + viewSessionId;
                                        }
                                        md5 = CryptoUtils.hash(temp);
                                        //缓存总条数
                                        obj = countCache.get(md5, () -> -1L);
                                    } catch (Exception e1) {
                                        throw new RuntimeException(e1);
                                    }

                                    Map<String, Object> queryCount = new HashMap<>(5);
                                    // 优先获取缓存总数量，如果没有缓存再去获取一次
                                    if (null != obj && -1L != obj) {
                                        queryCount.put("total", obj);
                                    } else {
                                        try {
                                            //根据数据源编码从缓存池获取动态数据源
                                            JmreportDynamicDataSourceVo jmreportDynamicDataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                                            // 验证动态数据源
                                            if (OkConvertUtils.isEmpty(jmreportDynamicDataSourceVo.getDbUrl())) {
                                                throw new JimuReportException(
                                                        JimuI18nUtils.get("jm.api.dsConfigInvalid", "数据源配置无效,请检查!")
                                                );
                                            }
												String dbType = jmreportDynamicDataSourceVo.getDbType();
												// 构建count SQL
												String countSql = CountSqlBuilder.buildCountSql(sql, dbType);
												// For SQL Server the ORDER BY is stripped from the
												// count query. Ordering has no effect on a count.
												if ("sqlserver".equals(jmreportDynamicDataSourceVo.getDbType().toLowerCase())) {
													// 删除SQLServer的排序
													countSql = MiniDaoUtil.removeOrderBy(countSql);
                                            }
                                            // The count query is expected to return its value
                                            // under the key "total". If it is missing, nothing is
                                            // cached and the next request counts again.
                                            queryCount = (Map<String, Object>) jmreportDynamicDbUtil.findOne(dbKey, countSql, params);
                                            Object total = queryCount.get("total");
                                            if(null!=total){
                                                countCache.put(md5, Long.valueOf(total.toString()));
                                            }
                                        } catch (Exception e1) {
                                            handleException(e1);
                                        }
                                    }
                                    int pageTotal = 1;
                                    Object total = queryCount.get("total");
                                    int count = 0;
                                    if(total != null){
                                        count = Integer.parseInt(total.toString());
                                        // For example, a total of 23 with a page size of 10 gives
                                        // 2.3, which rounds up to 3 pages. When no total comes
                                        // back, pageTotal stays 1 and count stays 0.
                                        double PageTotal = Double.parseDouble(total.toString()) / pageSize;
                                        pageTotal = (int) Math.ceil(PageTotal);
                                    }
                                    List<Map<String, Object>> result1 = null;
                                    if ("1".equals(reportDb.getIsPage())) {
                                        // 根据数据源编码从缓存池获取动态数据源
                                        JmreportDynamicDataSourceVo jmreportDynamicDataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
                                        // The WITH part is split off so only the main query gets
                                        // the paging wrapper. The WITH part is then put back in
                                        // front of the paged query.
                                        String[] split = CountSqlBuilder.splitWithClause(sql, jmreportDynamicDataSourceVo.getDbType());
                                        String withPart = split[0];
                                        String mainQuery = split[1];
                                        String pagedMainQuery = MiniDaoUtil.createPageSql(jmreportDynamicDataSourceVo.getDbUrl(),
                                                mainQuery, pageNo, pageSize);
                                        String pageSql = CountSqlBuilder.joinWithClause(withPart, pagedMainQuery);
                                        log.info("【DEBUG-SQLSERVER】pageSql={}", pageSql);
                                        log.info("【DEBUG-SQLSERVER】sqlParamsMap={}", params);
                                        try {
                                            result1 = jmreportDynamicDbUtil.findList(dbKey, pageSql, params);
                                        } catch (Exception e) {
                                            log.warn(e.getMessage(), e);
                                            // sql语句错误的提示
                                            throw new JimuReportException(e.getMessage());
                                        }
                                    } else {
                                        // 无分页也得查询全表数据
                                        try {
                                            result1 = jmreportDynamicDbUtil.findList(dbKey, sql, params);
                                            checkRowLimit(result1, jmBaseConfig.getMaxDataRows(), "无分页模式", jmHead.getId());
                                        } catch (Exception e) {
                                            log.warn(e.getMessage(), e);
                                            // sql语句错误的提示
                                            throw new JimuReportException(e.getMessage());
                                        }
                                    }
                                    ReportDbInfo t2 = new ReportDbInfo(pageTotal, count, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                                    if(OkConvertUtils.isNotEmpty(result1)){
                                        result1 = ReportUtil.formatDataList(result1);
                                    }
                                    t2.setList(result1);
                                    result.put(dbCode, t2);
                                }
                            }else{
                                if (OkConvertUtils.isNotEmpty(printAll)) {
                                    ReportDbInfo reportDbInfo = new ReportDbInfo();
                                    // 不返回分页列表
                                    List<Map<String, Object>> dataLs = new ArrayList<>();
                                    try {
                                        dataLs = reportDbDao.selectListBySql(sql, params);
                                        checkRowLimit(dataLs, jmBaseConfig.getMaxDataRows(), "打印全部", jmHead.getId());
                                    } catch (Exception e1) {
                                        handleException(e1);
                                    }
                                    if(OkConvertUtils.isNotEmpty(dataLs)){
                                        dataLs = ReportUtil.formatDataList(dataLs);
                                    }
                                    reportDbInfo.setList(dataLs);
                                    result.put(dbCode, reportDbInfo);
                                } else {
                                    MiniDaoPage<Map<String, Object>> mapMiniDaoPage;
                                    String is_page = reportDb.getIsPage();
                                    String is_list = reportDb.getIsList();

                                    if ("0".equals(is_page)|| OkConvertUtils.isEmpty(is_page)) {
                                        pageNo = 1;
                                    }

                                    ReportDbInfo t2 = null;
                                    if ("1".equals(is_page)) {
                                        // 分页查询
                                        mapMiniDaoPage = new MiniDaoPage<>();
                                        try {
                                            mapMiniDaoPage = reportDbDao.selectPageBySql(sql, pageNo, pageSize, params);
                                        } catch (Exception e1) {
                                            // If handleException returns, the empty page created
                                            // above is used.
                                            handleException(e1);
                                        }
                                        t2 = new ReportDbInfo(mapMiniDaoPage.getPages(), mapMiniDaoPage.getTotal(), is_page, is_list, reportDb.getDbType());
                                        List<Map<String, Object>> results = mapMiniDaoPage.getResults();
                                        if(OkConvertUtils.isNotEmpty(results)){
                                            results = ReportUtil.formatDataList(results);
                                        }
                                        t2.setList(results);
                                    } else {
                                        // 无分页也得查询全表数据
                                        List<Map<String, Object>> result1 = new ArrayList<>();
                                        try {
                                            result1 = reportDbDao.selectListBySql(sql, params);
                                            checkRowLimit(result1, jmBaseConfig.getMaxDataRows(), "无分页模式", jmHead.getId());
                                        } catch (Exception e1) {
                                            handleException(e1);
                                        }
                                        if (result1 != null) {
                                            t2 = new ReportDbInfo(1L, result1.size(), is_page, is_list, reportDb.getDbType());
                                            if(OkConvertUtils.isNotEmpty(result1)){
                                                result1 = ReportUtil.formatDataList(result1);
                                            }
                                            t2.setList(result1);
                                        }
                                    }
                                    result.put(dbCode, t2);
                                }
                            }
                        }
                    }

                    // 获取拷贝的数据
                    ReportDbInfo reportDbInfo = (ReportDbInfo) result.get(dbCode);
                    List<Map<String, Object>> tempcopyDataList = reportDbInfo.getList();
                    // The deep copy is taken before replaceDbCode rewrites the rows. The copy
                    // keeps the original field keys for the sub datasets fed from copyDataList,
                    // while the returned list gets the rewritten keys.
                    copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                    // 替换返回的数据的dbcode
                    replaceDbCode(reportDb, tempcopyDataList);
                    reportDbInfo.setList(tempcopyDataList);
                    result.replace(dbCode, reportDbInfo);
                } else if ("5".equals(reportDb.getDbType()) || "6".equals(reportDb.getDbType())) {
                    ReportDbInfo reportDbInfo = queryReportDbInfo(jmHead.getId(), apiConvertParam, reportDbParams, dbCode, reportDb, expList,
                            groupField, printAll);
                    // 替换返回的数据的dbcode
                    List<Map<String, Object>> tempcopyDataList = reportDbInfo.getList();
                    copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                    replaceDbCode(reportDb, tempcopyDataList);
                    reportDbInfo.setList(tempcopyDataList);
                    result.put(dbCode, reportDbInfo);
                } else if ("1".equals(reportDb.getDbType())) {
                    // 当前数据集是API类型
                    requestParam = getApiRequestParams(reportDb, reportDbParams, printAll, groupField);
                    String token = jimuTokenClient.getToken();
                    Map<String, Object> restfulMap = new HashMap<>(5);
                    try {
                        restfulMap = getApiData(reportDb, token, requestParam);
                    } catch (ResourceAccessException e) {
                        // Connection failures get a timeout message. Other non-report exceptions
                        // are only logged, leaving restfulMap empty so this dataset returns no
                        // rows.
                        throw new JimuReportException(JimuI18nUtils.get("jm.api.apiTimeout", "api连接超时，请重试！"));
                    } catch (JimuReportException e) {
                        throw new JimuReportException(e.getMessage());
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }

                    ReportDbInfo tempReportDbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                    Object linkList = restfulMap.get("dataList");
                    if (OkConvertUtils.isNotEmpty(linkList)) {
						sortDataListWithNumberDetect(reportDb, apiConvertParam, (List<Map<String, Object>>) linkList, true);
                        tempReportDbInfo.setList((List<Map<String, Object>>) linkList);
                    }
                    Map<String, Object> map = restfulMap;
                    calcGroupExpressions(reportDb, expList, map, tempReportDbInfo.getList(), printAll, token, requestParam);
                    // Linked-query fields, page total and count are only filled outside print-all.
                    if (OkConvertUtils.isEmpty(printAll)) {
                        // 获取联查字段
                        Object linkList1 = restfulMap.get("linkList");
                        if (OkConvertUtils.isNotEmpty(linkList1)) {
                            tempReportDbInfo.setLinkList((List<Map<String, Object>>) linkList1);
                        }
                        // 封装总页数
                        tempReportDbInfo.setTotal(DatabaseUtil.toLong(restfulMap.get("total"), 0L));
                        // 封装总记录数
                        tempReportDbInfo.setCount(DatabaseUtil.toLong(restfulMap.get("count"), 0L));
                    }
                    if (null != tempReportDbInfo.getList()) {
                        List<Map<String, Object>> tempcopyDataList = tempReportDbInfo.getList();
                        copyDataList = OkConvertUtils.deepCopy(tempcopyDataList);
                        replaceDbCode(reportDb, tempcopyDataList);
                        tempReportDbInfo.setList(tempcopyDataList);
                    }
                    result.put(dbCode, tempReportDbInfo);
                }

                if ("3".equals(reportDb.getDbType())) {
                    // js数据集
                    ReportDbInfo reportDbInfo = this.queryJsDbInfo(reportDb, apiConvertParam, printAll, dbCode);
                    this.fillExpressionValues(dbCode, expList, reportDbInfo.getList(), null);
                    copyDataList = OkConvertUtils.deepCopy(reportDbInfo.getList());
                    result.put(dbCode, reportDbInfo);
                }


                ReportDbInfo info = (ReportDbInfo) result.get(dbCode);
                // ai翻译处理
                jimuReportAiTranslateService.translateData(jmHead,info.getList());

                // The scan reads info.getList() directly, so the branch that handled this dataset
                // must have stored a ReportDbInfo with a non-null list.
                List<Map<String, Object>> maps = info.getList();
                for (int i = 0; i < maps.size(); i++) {
                    Map<String, Object> oneRow = maps.get(i);
                    // 含html标签的值进行编码
                    for (String key : oneRow.keySet()) {
                        Object value = oneRow.get(key);
                        if (value != null) {
                            String temp = value.toString();
                            // The cheap indexOf check runs before the regex. A value containing a
                            // tag is percent-encoded as UTF-8, so "<b>x</b>" becomes
                            // "%3Cb%3Ex%3C%2Fb%3E". Text such as "1<2" has no tag and stays as it
                            // is.
                            if (temp.indexOf('<') >= 0 && HTML_TAG_PATTERN.matcher(temp).find()) {
                                String newValue = UriUtils.encode(temp, "UTF-8");
                                // Only existing keys are overwritten here, which is not a
                                // structural change to the map. Adding a new key while iterating
                                // keySet would throw.
                                oneRow.put(key, newValue);
                            } else if (temp.indexOf("\"") >= 0) {
                            }
                        }
                    }
                }

                // 添加子报表
                if (mainSubRef.containsKey(dbCode)) {
                    // 主数据集有多行时，按行数重复添加子数据集
                    if (loopQuerySub && null != info.getList() && info.getList().size() > 1 && ("1".equals(info.getIsList()) || "true".equals(printAll))) {
                        // A main dataset with n rows runs each linked sub dataset n times: the sub
                        // is appended n-1 more times after its existing entry. For example, 3 main
                        // rows add 2 copies, so the sub is queried 3 times in all. This only
                        // happens when loop blocks exist and the main is a list or printAll is
                        // "true".
                        int newSetSize = info.getList().size()-1;
                        Set<String> subDbs = mainSubRef.get(dbCode);
                        for (String sub : subDbs) {
                            Optional<JmReportDb> det = dbList.stream().filter(db -> db.getDbCode().equals(sub)).findFirst();
                            if (det.isPresent()) {
                                JmReportDb subRepDb = det.get();
                                for (int i = 0; i < newSetSize; i++) {
                                    dbList.add(subRepDb);
                                }
                            }
                        }
                    }
                    // 保存主数据集数据，供子数据集使用
					pushSubReportData(reportDb, mainDataMap, copyDataList, linkData, loopQuerySub);
                }

                List<String> dbNumberFiled = jmReportDbFields.stream().filter(item ->
                    "number".equals(item.getWidgetType())
                ).map(item->item.getFieldName()).collect(Collectors.toList());

                // The first list is deep-copied so later addAll calls never change a single
                // dataset's field list. The list can hold duplicates across datasets, and it stays
                // null if no dataset reached this point.
                if(CollectionUtils.isEmpty(allNumberFiledList)) {
                    allNumberFiledList = OkConvertUtils.deepCopy(dbNumberFiled);
                }else {
                    allNumberFiledList.addAll(dbNumberFiled);
                }
                // 添加rowid
                info.setList(JimuRowIdUtil.addRowId(info.getList()));
                result.replace(dbCode, info);

                // 封装子表报表数据
                if (isSub) {// 封装主子表报表关联数据：格式：  subData:{pk:[{List<Map>sub1},{List<Map>sub1}]}
                    Map<String, List<Map<String, Object>>> subData = (Map<String, List<Map<String, Object>>>) result.get("subData");
                    if (null == subData) {
                        subData = new HashMap<>();
                    }
                    // A later run that builds the same key overwrites the earlier sub list.
                    subData.put(dbCode + subDataKey, info.getList());
                    result.put("subData", subData);
                }
            }// 展示列数据循环结束
        }// 数据集循环结束

        // 后置python脚本
        tempJsonStr = tempJsonStr.replaceAll(".*","");
        String pyStr = jmHead.getPyStr();
        // A pyStr that does not parse leaves pyMap null, so no script runs.
        if (null != pyStr && !pyStr.isEmpty()) {
            Map pyMap = null;
            try {
                pyMap = JSONObject.parseObject(pyStr, Map.class);
            } catch (Exception e) {
            }
            if (pyMap != null && pyMap.containsKey("afterGetData")) {
                String afterGetData = (String) pyMap.get("afterGetData");
                // afterGetData runs once, after all datasets, and receives the complete result
                // map.
                this.runPyScript(afterGetData, dbList, result);
            }
        }

        // 表达式字段数据
        Map<String, List<Map<String, String>>> expMap = JmExpression.getExpMapByList(expList);
        result.put("expData", expMap);
        result.put("replaceParams", jsonobject);
        //将数值类型字段传回前台, 用于报表设计端
        result.put("numberFieldList", allNumberFiledList);

        long elapsedTime = System.currentTimeMillis() - start;
        return result;
    }

}
