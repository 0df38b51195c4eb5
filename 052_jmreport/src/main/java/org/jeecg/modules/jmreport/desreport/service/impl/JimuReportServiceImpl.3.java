package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.CacheKeyUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDbParamDao dbParamDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    @Autowired
    private IJimuReportDictService dictService;
    
    @Autowired
    private IJmReportDbFieldService jmReportDbFieldService;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    /**
     * 过期Cache
     */
    private static final Cache<String, Long> expiringCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();

    private static int instanceCount = 0;

    /**
     * 方法描述：检测循环区
     */
    private static boolean hasLoopBlock(JSONObject reportJson) {
        if (reportJson.containsKey("loopBlockList")) {
            JSONArray loopBlock = reportJson.getJSONArray("loopBlockList");
            if (OkConvertUtils.isNotEmpty(loopBlock)) {
                return true;
            }
        }
        JSONObject rows = reportJson.getJSONObject("rows");
        if (OkConvertUtils.isNotEmpty(rows)) {
            Iterator<Map.Entry<String, Object>> it = rows.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                String rowKey = entry.getKey();
                Object row = entry.getValue();
                if (OkConvertUtils.isNotEmpty(row) && row instanceof JSONObject) {
                    String rowString = ((JSONObject) row).toJSONString();
                    // A row that refers to more than one dataset and contains no "$" is treated as
                    // a loop area, as is a non-empty loopBlockList.
                    if (RenderUtil.countDataSets(rowString) > 1 && !rowString.contains("$")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 描述：查询dbInfo
     */
    private ReportDbInfo queryDbInfo(String reportId, JSONObject paramJson, Map<String, JSONObject> reportDbParams, String dbCode, JmReportDb reportDb, List<JmExpression> expList, String groupField, String printAll) {
        //查询条件
        JSONObject shardParams = reportDbParams.get("shared_query_param");
        JSONObject currentDbParams = reportDbParams.get(dbCode);
        //合并
        JSONObject paramObject = new JSONObject();
        // Dataset-specific params are put last, so they override shared query params with the same
        // name.
        paramObject.putAll(shardParams);
        paramObject.putAll(currentDbParams);
        //增加数据库逻辑字段映射物理字段
        List<JmReportDbField> jmReportDbFields = jmReportDbFieldService.queryFieldsByDbcode(reportDb.getJimuReportId(), reportDb.getDbCode());

        Map<String, String> fieldMapping = new HashMap<>();
        if (OkConvertUtils.isNotEmpty(jmReportDbFields)) {
            // The full mapping is built only if at least one field's logical name differs from its
            // physical one. A stream can be consumed once, so the mapping below streams the list
            // again.
            Stream<JmReportDbField> jmReportDbFieldStream = jmReportDbFields.stream().filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()));
            if (jmReportDbFieldStream.findAny().isPresent()) {
                // Null names are skipped. A logical name listed twice makes toMap throw
                // IllegalStateException.
                fieldMapping = jmReportDbFields.stream().filter(f -> f.getFieldName() != null && f.getFieldNamePhysics() != null)
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldNamePhysics));
            }
        }
        if (OkConvertUtils.isNotEmpty(groupField)) {
            String[] groupSplit = groupField.split("\\.");
            if (OkConvertUtils.isNotEmpty(groupSplit) && groupSplit.length > 1) {
                // Only the part after the first dot is mapped, e.g. "t.userName" with userName to
                // user_name becomes "t.user_name". A group field without a dot is used as given.
                String realGroupField = groupSplit[1];
                if (fieldMapping.containsKey(realGroupField)) {
                    groupField = groupField.replace(realGroupField, fieldMapping.get(realGroupField));
                }
            }
        }
        // 自定义排序字段
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        if (OkConvertUtils.isNotEmpty(customSortFields)) {
            for (Object o : customSortFields) {
                if (o == null) {
                    continue;
                }
                JSONObject customSortField = (JSONObject) o;
                // 查询的DB_CODE等于所报表的Code进行对字段进行逻辑字段映射转物理字段
                if (customSortField.getString("dbCode").equals(reportDb.getDbCode())) {
                    String orderFieldName = customSortField.getString("field");
                    if (OkConvertUtils.isNotEmpty(orderFieldName) && fieldMapping.containsKey(orderFieldName)) {
                        customSortField.put("field", fieldMapping.get(orderFieldName));
                    }
                }
            }
        }
        // 反转字段映射MAP
        fieldMapping = fieldMapping.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<String, Object> sqlParamsMap = new HashMap<>();
        //获取查询sql
        String dbSql = getDbSql(reportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, "jdbc");
        logger.debug("------报表【" + dbCode + "】，查询的sql: " + dbSql);
        logger.debug("------报表查询参数: " + sqlParamsMap.toString());
        try {
            String dbSourceKey = reportDb.getDbSource();
            ReportDbInfo dbInfo;
            // When printAll is set, all rows are fetched with no count or paging, and the
            // ReportDbInfo keeps its defaults apart from the list.
            if (OkConvertUtils.isNotEmpty(printAll)) {
                List<Map<String, Object>> dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                //处理JSON字段
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.processJsonFields(dataList);
                }
                //数据
                dbInfo = new ReportDbInfo();
                dbInfo.setList(dataList);
            } else {
                // Missing paging params default to pageSize 10 and pageNo 1.
                int pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                int pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);

                //总记录数缓存：去掉页码后的参数作为缓存key的一部分
                JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                if (paramJson.containsKey("pageNo")) {
                    paramJsonCopy.remove("pageNo");
                }
                String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                    // 从参数副本中移除 _viewSessionId
                    paramJsonCopy.remove("_viewSessionId");
                }
                String baseKey = jimuTokenClient.getUsername() + reportId + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                // 增加 _viewSessionId 参数到 key 中
                if (OkConvertUtils.isNotEmpty(viewSessionId)) {
                    baseKey = baseKey + "_session_" + viewSessionId;
                }
                //获取总记录数的缓存key
                String cacheKey = CacheKeyUtil.digest(baseKey);
                //获取缓存的总记录数，未缓存时为-1
                Long cacheCount = expiringCache.get(cacheKey, () -> -1L);
                Map<String, Object> queryCount = new HashMap<>(1);
                if (null != cacheCount && -1 != cacheCount) {
                    queryCount.put("total", cacheCount);
                } else {
                    String countSql = JdbcSqlUtil.wrapCountSql(dbSql);
                    queryCount = (Map<String, Object>) jmreportNoSqlService.findOneByCalcite(dbSourceKey, countSql, sqlParamsMap);
                    Object pageTotalObject = queryCount.get("total");
                    if (null != pageTotalObject) {
                        expiringCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                    }
                }
                int pageTotal = 1;
                Object pageTotalObject = queryCount.get("total");
                int pageCount = 0;
                //获取总数
                if (pageTotalObject != null) {
                    pageCount = Integer.parseInt(pageTotalObject.toString());
                    // Page count is rounded up, e.g. total 23 and pageSize 10 give 2.3, then 3
                    // pages. With no total, pageTotal stays 1 and pageCount 0. A total that is not
                    // a plain int, such as "12.0" or one beyond int range, makes parseInt throw
                    // and ends in the catch below.
                    double tempTotal = Double.parseDouble(pageTotalObject.toString()) / (double) pageSize;
                    pageTotal = (int) Math.ceil(tempTotal);
                }
                List<Map<String, Object>> dataList = new ArrayList<>();
                //isPage=1分页
                if ("1".equals(reportDb.getIsPage())) {
                    // The page SQL is always built in the MySQL dialect, whatever the data source,
                    // before being run through findListByCalcite.
                    String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", dbSql, pageNo, pageSize);
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, pageSql, sqlParamsMap, fieldMapping);
                } else {
                    //不分页
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                }
                dbInfo = new ReportDbInfo(pageTotal, pageCount, reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
                //处理JSON字段
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.processJsonFields(dataList);
                }
                dbInfo.setList(dataList);
            }
            return dbInfo;
        } catch (Exception e) {
            // Any failure in the query or count is passed to handleQueryException, and an empty
            // ReportDbInfo is returned instead.
            handleQueryException(e);
            return new ReportDbInfo();
        }

    }

    private void buildPyParam(String pyPath, List<JmReportDb> dbList, Map<String, Object> resultMap) {
        Map<String, Object> pyArgs = new HashMap<>();
        //数据库参数
        dbList.stream().map(JmReportDb::getDbCode).forEach(dbCode -> {
            if (resultMap.containsKey(dbCode)) {
                pyArgs.put(dbCode, resultMap.get(dbCode));
            }
        });

        String jsonPyParam = JSONObject.toJSONString(pyArgs);
        if (!jsonPyParam.isEmpty()) {
            jsonPyParam = CacheKeyUtil.encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void translateDbFields(JSONObject paramJson, String dbCode, JSONObject replaceParams, JmReportDb reportDb) {
        List<JmReportDbField> list = dbFieldDao.listByDbIdNotNull(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            // Field params arrive as "<dbCode>__<field>". The match uses contains, so the prefix
            // may appear anywhere in the key.
            String newDbCode = dbCode + "__";
            if (next.contains(newDbCode)) {
                Object text = paramJson.get(next);
                if (OkConvertUtils.isNotEmpty(text)) {
                    String replace = next.replace(newDbCode, "");
                    String dictText = "";
                    for (JmReportDbField dbfiled : list) {
                        if (!replace.equals(dbfiled.getFieldName())) {
                            continue;
                        }
                        List<JmDictModel> jmDictModels = null;
                        // A dict code that resolves to a URL containing "http" is loaded through
                        // the API; any other code is loaded from the dataset's data source.
                        // dictCode on the field entry is replaced by the URL.
                        String url = JmReportUtil.buildDictUrl(dbfiled.getDictCode(), null, jmBaseConfig.getApiBasePath());
                        if (url.contains("http")) {
                            dbfiled.setDictCode(url);
                            jmDictModels = getDictListByApi(dbfiled);
                        } else {
                            jmDictModels = getDictListByCode(dbfiled, reportDb.getDbSource());
                        }
                        List<JmDictModel> collect = new ArrayList<>();
                        if (null != jmDictModels) {
                            // If several field entries match, the last one's translation is kept.
                            dictText = joinDictTexts(jmDictModels, text.toString());
                        }
                    }
                    if (OkConvertUtils.isNotEmpty(dictText)) {
                        // The trailing comma is cut, e.g. "1,2" with 1 as Male and 2 as Female
                        // gives "Male,Female". With no dict match the raw value is kept.
                        replaceParams.put(replace, dictText.substring(0, dictText.lastIndexOf(",")));
                    } else {
                        replaceParams.put(replace, text);
                    }
                }
            }
        }
    }

    public void translateDbParams(JSONObject paramJson, JSONObject replaceParams, JmReportDb reportDb) {
        List<JmReportDbParam> paramList = dbParamDao.list(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            if (Arrays.asList(JmConst.TRANSLATE_IGNORE_FIELDS).contains(next)) {
                continue;
            }
            Object text = paramJson.get(next);
            String dictText = "";
            if (OkConvertUtils.isNotEmpty(text)) {
                Iterator<JmReportDbParam> dbParamsList = paramList.iterator();
                while (dbParamsList.hasNext()) {
                    JmReportDbParam dbParam = dbParamsList.next();
                    List<JmDictModel> jmDictModels = dictService.queryDictListByCode(dbParam.getDictCode(), dbParam.getParamName(), null, reportDb.getDbSource(), dbParam.getExtJson(), 1, true);
                    // A param is matched by its dict code equal to the request key, not by its
                    // param name.
                    if (OkConvertUtils.isNotEmpty(dbParam.getDictCode()) && dbParam.getDictCode().equals(next)) {
                        dictText = joinDictTexts(jmDictModels, text.toString());
                    }
                }
            }
            if (OkConvertUtils.isNotEmpty(dictText)) {
                replaceParams.put(next, dictText.substring(0, dictText.lastIndexOf(",")));
            } else if (!replaceParams.containsKey(next)) {
                replaceParams.put(next, text);
            }
        }
    }

    private String joinDictTexts(List<JmDictModel> jmDictModels, String text) {
        StringBuilder sb = new StringBuilder();
        List<JmDictModel> collect = new ArrayList<>();
        if (null != jmDictModels) {
            String textValue = String.valueOf(text);
            String[] split = textValue.split(",");
            // Each comma-separated value adds the text of the first dict item with that value,
            // plus a comma. Values without a match are skipped. The result is empty for a null
            // list or no matches.
            for (String str : split) {
                collect = jmDictModels.stream().filter(modal -> str.equals(modal.getValue())).collect(Collectors.toList());
                if (collect.size() > 0) {
                    sb.append(collect.get(0).getText()).append(",");
                }
            }
        }
        return sb.toString();
    }

    /**
     * 描述：构建link
     */
    public String buildLinkKey(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap,
                               Map<String, JSONObject> reportDbParams, List<JimuReportLink> reportLinkList) {
        String dbCode = reportDb.getDbCode();
        if (null != reportLinkList && reportLinkList.size() > 0) {
            StringBuilder key = new StringBuilder();
            for (JimuReportLink link : reportLinkList) {
                Object parameter = link.getParameter();
                if (null != parameter && "4".equals(link.getLinkType())) {
                    JSONObject jsonObject;
                    jsonObject = JSONObject.parseObject(parameter.toString());
                    if (null != jsonObject && jsonObject.containsKey("subReport")) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        String sub = jsonObject.getString("sub");
                        //说明是子报表
                        String main = jsonObject.getString("main");
                        // Only links of type "4" whose "sub" names this dataset take part. The
                        // returned key is empty when no main row was available.
                        if (dbCode.equals(sub)) {
                            for (int i = 0; i < subReport.size(); i++) {
                                JSONObject subJsonObject = subReport.getJSONObject(i);
                                if (subJsonObject.containsKey("subParam")) {
                                    String subParam = subJsonObject.getString("subParam");
                                    String mainField = subJsonObject.getString("mainField");
                                    String str = main + "_" + mainField;
                                    Stack<Map<String, Object>> mainParamstack = mainDataMap.get(str);
                                    if (OkConvertUtils.isNotEmpty(mainParamstack)) {
                                        // Stacks are LIFO: each call takes the most recently
                                        // pushed main row. The value under mainField is written
                                        // into this dataset's params as subParam and appended to
                                        // the key. E.g. mainField "id" with value 7 adds "7_".
                                        // reportDbParams must already hold an entry for dbCode.
                                        Map<String, Object> map = mainParamstack.pop();
                                        if (OkConvertUtils.isNotEmpty(map)) {
                                            Object mainParam = map.get(mainField);
                                            key.append(mainParam).append("_");
                                            JSONObject jsonObject1 = reportDbParams.get(dbCode);
                                            jsonObject1.put(subParam, mainParam);
                                            reportDbParams.put(dbCode, jsonObject1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return key.toString();
        }
        return "";
    }

    private JSONObject mergeParams(JSONObject paramJson, JSONObject dbParams) {
        JSONObject result = new JSONObject();
        if (OkConvertUtils.isNotEmpty(paramJson)) {
            result.putAll(paramJson);
        }
        if (OkConvertUtils.isNotEmpty(dbParams)) {
            // dbParams are put last and override paramJson keys with the same name. Either
            // argument may be empty.
            result.putAll(dbParams);
        }
        return result;
    }

    /**
     * 主报表数据集排在子报表数据集前面
     */
    private List<JmReportDb> orderMainFirst(List<JmReportDb> dbList, List<JimuReportLink> linkData) {
        List<JmReportDb> mainDbList = new ArrayList<>();
        List<JmReportDb> subDbList = new ArrayList<>();
        if (dbList.size() > 0) {
            if (null != linkData || linkData.size() != 0) {
                for (JmReportDb reportDbs : dbList) {
                    //判断是否是共用查询
                    if ("4".equals(reportDbs.getDbType())) {
                        JmReportDb jmReportDb = reportDbDao.get(reportDbs.getJimuSharedSourceId());
                        if (null != jmReportDb) {
                            String dbCode = reportDbs.getDbCode();
                            String page = reportDbs.getIsPage();
                            BeanUtils.copyProperties(jmReportDb, reportDbs);
                            reportDbs.setDbCode(dbCode);
                            reportDbs.setIsPage(page);
                        }
                    }
                    boolean mainBol = false;
                    for (JimuReportLink link : linkData) {
                        Object parameter = link.getParameter();
                        if (null != parameter && "4".equals(link.getLinkType())) {
                            JSONObject jsonObject;
                            jsonObject = JSONObject.parseObject(parameter.toString());
                            String main = jsonObject.getString("main");
                            if (main.equals(reportDbs.getDbCode())) {
                                mainBol = true;
                            }
                        }
                    }
                    // A dataset counts as main if any type "4" link names it as "main". Main
                    // datasets come first, the rest follow, each group in original order. With no
                    // main dataset the list is returned unchanged.
                    if (mainBol) {
                        mainDbList.add(reportDbs);
                    } else {
                        subDbList.add(reportDbs);
                    }
                }
                if (null != mainDbList && mainDbList.size() > 0) {
                    for (JmReportDb jmReportDb : subDbList) {
                        mainDbList.add(jmReportDb);
                    }
                    return mainDbList;
                }
            } else {
                return dbList;
            }
        }
        return dbList;
    }

    /**
     * 描述：推送子报表数据
     */
    private void pushSubReportData(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap, List<Map<String, Object>> dataList, List<JimuReportLink> linkData, boolean loopQuerySub) {
        String dbCode = reportDb.getDbCode();
        for (JimuReportLink link : linkData) {
            Object parameter = link.getParameter();
            if (null != parameter && "4".equals(link.getLinkType())) {
                JSONObject jsonObject;
                jsonObject = JSONObject.parseObject(parameter.toString());
                if (null != jsonObject && jsonObject.containsKey("subReport")) {
                    String main = jsonObject.getString("main");
                    if (main.equals(dbCode)) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        for (int i = 0; i < subReport.size(); i++) {
                            JSONObject subJsonObject = subReport.getJSONObject(i);
                            if (subJsonObject.containsKey("mainField")) {
                                String mainField = subJsonObject.getString("mainField");
                                // An empty result pushes nothing, so the matching sub dataset
                                // finds no row to pop.
                                if (OkConvertUtils.isNotEmpty(dataList)) {
                                    String key = dbCode + "_" + mainField;
                                    Stack<Map<String, Object>> paramObjs = mainDataMap.get(key);
                                    if (null == paramObjs) {
                                        paramObjs = new Stack<>();
                                    }
                                    // Only when loopQuerySub is set and the dataset is a list is
                                    // every row pushed; otherwise only the first row is. Rows are
                                    // pushed in list order, so the sub query pops the last row
                                    // first. Each subReport entry pushes again, even for the same
                                    // mainField.
                                    boolean isList = "1".equals(reportDb.getIsList());
                                    int subLoopTimes = 1;
                                    if (loopQuerySub) {
                                        subLoopTimes = isList ? dataList.size() : 1;
                                    }
                                    for (int i1 = 0; i1 < subLoopTimes; i1++) {
                                        Map<String, Object> dataObject = dataList.get(i1);
                                        paramObjs.push(dataObject);
                                    }
                                    mainDataMap.put(key, paramObjs);
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
