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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.CryptoUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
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
import org.jeecg.modules.jmreport.dyndb.util.CountSqlBuilder;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Loads dataset data for reports with cached totals, translates dictionary parameters, and orders
 * main datasets ahead of their sub datasets.
 */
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

    @Autowired
    private PyExecHandler pyExecHandler;

    /** 可选依赖，延迟注入 */
    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    /** count 结果的缓存，防止重复查询 */
    private static final Cache<String, Long> countCache = CacheBuilder.newBuilder()
        .expireAfterWrite(5, TimeUnit.MINUTES)
        .build();

    private static final ThreadLocal<Map<String,String>> imageCache = new ThreadLocal<>();

    private static boolean hasLoopBlocks(JSONObject reportJson){
        // 首先，判断json是否包含loopBlockList
        if(reportJson.containsKey("loopBlockList")){
            JSONArray loopBlock = reportJson.getJSONArray("loopBlockList");
            // A non-empty loopBlockList alone is enough to report loop blocks.
            if(OkConvertUtils.isNotEmpty(loopBlock)){
                return true;
            }
        }
        // 其次,遍历json的rows，判断是否包含占位符或者列表区域
        JSONObject rows = reportJson.getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)){
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                String rowKey = entry.getKey();
                Object row = entry.getValue();
                if(OkConvertUtils.isNotEmpty(row) && row instanceof JSONObject){
                    String rowString = ((JSONObject) row).toJSONString();
                    // A row counts when countCells gives more than 1 and its JSON contains no "$".
                    if(RenderUtil.countCells(rowString) > 1 && !rowString.contains("$")){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 收集所有排序字段为后续获取数据排序使用
     * @param reportJson
     * @param paramJson
     */
    private void collectCustomSorts(JSONObject reportJson, JSONObject paramJson) {
        // A plain text search over the whole report skips the row walk when no cell defines a
        // sort.
        String jsonString = reportJson.toJSONString();
        if(!jsonString.contains("customTableTitleSorts")){
            return;
        }
        // 如果参数中已传了排序规则
        if(null != paramJson && paramJson.containsKey("customTableTitleSorts")){
            JSONArray sorts = paramJson.getJSONArray("customTableTitleSorts");
            if(null != sorts && !sorts.isEmpty()){
                // 不为空 直接返回
                return;
            }
        }
        List<JSONObject> list = new LinkedList<>();
        JSONObject rows = reportJson.getJSONObject("rows");
        if(OkConvertUtils.isNotEmpty(rows)) {
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                String rowKey = entry.getKey();
                // cells、isDrag、len 这几个 过滤掉
                if(!"cells".equals(rowKey) && !"isDrag".equals(rowKey) && !"len".equals(rowKey)){
                    JSONObject row = rows.getJSONObject(rowKey);
                    JSONObject cells = row.getJSONObject("cells");
                    for (String cIndex : cells.keySet()) {
                        JSONObject cellsObject  = cells.getJSONObject(cIndex);
                        // 含有customTableTitleSorts字段 ，这个字段存在cell中。
                        if(cellsObject.containsKey("customTableTitleSorts")){
                            JSONObject object = cellsObject.getJSONObject("customTableTitleSorts");
                            String order = object.getString("order");
                            // Columns left at the "default" order are not collected.
                            if(OkConvertUtils.isNotEmpty(order) && "default".equals(order)){
                                continue;
                            }
                            list.add(object);
                        }
                    }
                }
            }
        }
        // 找到所有的自定义排序字段，放入最终的json对象中
        if(paramJson != null){
            // 不为空，放入最终参数中
            paramJson.put("customTableTitleSorts",list);
        }else{
            paramJson = new JSONObject();
            paramJson.put("customTableTitleSorts",list);
        }

    }


    /**
     * 查询单个数据集的数据
     * @param reportId
     * @param paramJson
     * @param reportDbParams
     * @param dbCode
     * @param jmReportDb
     * @param expList
     * @param groupField
     * @param printAll
     * @return
     */
    @SuppressWarnings("unchecked")
    private ReportDbInfo queryReportDbInfo(String reportId, JSONObject paramJson,Map<String, JSONObject> reportDbParams, String dbCode, JmReportDb jmReportDb, List<JmExpression> expList,String groupField, String printAll) {
        // Shared query parameters go in first, so the dataset's own parameters win on equal keys.
        JSONObject shardParams = reportDbParams.get("shared_query_param");
        JSONObject currentDbParams = reportDbParams.get(dbCode);

        JSONObject paramObject = new JSONObject();
        paramObject.putAll(shardParams);
        paramObject.putAll(currentDbParams);

        List<JmReportDbField> jmReportDbFields = jmReportDbFieldService.queryFieldsByDbcode(jmReportDb.getJimuReportId(), jmReportDb.getDbCode());
        Map<String, String> fieldMapping = new HashMap<>();
        if(OkConvertUtils.isNotEmpty(jmReportDbFields)){
            // This stream only tests whether any alias exists. The map below is built from a fresh
            // stream, because a stream cannot be reused.
            Stream<JmReportDbField> jmReportDbFieldStream = jmReportDbFields.stream().filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()));
            // 包含别名字段，需要进行映射
            if(jmReportDbFieldStream.findAny().isPresent()){
                // Map of alias → physical column. toMap throws IllegalStateException if two fields
                // share an alias name.
                fieldMapping = jmReportDbFields.stream()
                        .filter(f -> f.getFieldName() != null && f.getFieldNamePhysics() != null)
                        .filter(f -> !f.getFieldName().equals(f.getFieldNamePhysics()))
                        .collect(Collectors.toMap(JmReportDbField::getFieldName, JmReportDbField::getFieldNamePhysics));
            }
        }
        // 分组字段是别名时替换为物理字段
        if(OkConvertUtils.isNotEmpty(groupField)){
            // Only a group field of the form "x.field" is mapped. Its second segment is looked up
            // as an alias.
            String[] groupSplit = groupField.split("\\.");
            if(OkConvertUtils.isNotEmpty(groupSplit) && groupSplit.length > 1){
                String realGroupField = groupSplit[1];
                if(fieldMapping.containsKey(realGroupField)){
                    groupField = groupField.replace(realGroupField, fieldMapping.get(realGroupField));
                }
            }
        }
        // Sort entries are changed in place, so paramJson carries physical names after this call.
        // Only entries whose dbCode matches this dataset are touched.
        JSONArray customSortFields = paramJson.getJSONArray("customTableTitleSorts");
        // 排序字段是别名时替换为物理字段
        if(OkConvertUtils.isNotEmpty(customSortFields)){
            for (Object o : customSortFields) {
                if (o != null){
                    JSONObject customSortField = (JSONObject) o;
                    if(customSortField.getString("dbCode").equals(jmReportDb.getDbCode())){
                        String orderFieldName = customSortField.getString("field");
                        if(OkConvertUtils.isNotEmpty(orderFieldName) && fieldMapping.containsKey(orderFieldName)){
                            customSortField.put("field", fieldMapping.get(orderFieldName));
                        }
                    }
                }
            }
        }
        // Flip the map to physical name → alias before it is handed to the queries. toMap throws
        // IllegalStateException if two aliases point to the same physical column.
        fieldMapping = fieldMapping.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<String, Object> sqlParamsMap = new HashMap<>();
        // 根据是否有表达式条件生成SQL
        String dbSql = getDbSql(jmReportDb, paramObject, paramJson, expList, groupField, sqlParamsMap, "jdbc");

        logger.debug("------报表【"+dbCode+"】，查询的sql: " + dbSql);
        logger.debug("------报表查询参数: " + sqlParamsMap.toString());

        try {
            ReportDbInfo info = null;
            String dbSourceKey = jmReportDb.getDbSource();
            // 打印所有数据
            if (OkConvertUtils.isNotEmpty(printAll)) {
                List<Map<String, Object>> dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.convertList(dataList);
                }
                info = new ReportDbInfo();
                info.setList(dataList);
            } else {
                // 分页查询
                int pageSize = OkConvertUtils.getInt(paramJson.get("pageSize"), 10);
                int pageNo = OkConvertUtils.getInt(paramJson.get("pageNo"), 1);
                // page的值对于缓存是没有意义的，必须去掉否则每次查询缓存都会失效 所以克隆一份
                JSONObject paramJsonCopy = OkConvertUtils.jsonDeepClone(paramJson);
                if(paramJson.containsKey("pageNo")){
                    paramJsonCopy.remove("pageNo");
                }
                String viewSessionId = paramJsonCopy.getString("_viewSessionId");
                if(OkConvertUtils.isNotEmpty(viewSessionId)){
                    paramJsonCopy.remove("_viewSessionId");
                }
                // 不同用户、报表、数据源、sql、参数的总条数缓存不同，以此拼接缓存key
                String baseKey = jimuTokenClient.getUsername() + reportId + dbSourceKey + dbSql + paramJsonCopy.toJSONString();
                // 加入视图id 区分缓存数据
                if(OkConvertUtils.isNotEmpty(viewSessionId)){
                    baseKey += "_session_" + viewSessionId;
                }
                // The key is hashed so that the long SQL and parameter text do not become the
                // cache key.
                String cacheKey = CryptoUtils.digest(baseKey);
                // The loader stores -1 in the cache on a miss, so -1 means "not counted yet". A
                // total that comes back null leaves -1 in place for five minutes, and every
                // request in that time counts again.
                Long cacheCount = countCache.get(cacheKey, () -> -1L);
                Map<String, Object> queryCount = new HashMap<>(1);
                if(null != cacheCount && -1 != cacheCount){
                    queryCount.put("total", cacheCount);
                }else{
                    // 构建sql的count语句
                    String countSql = CountSqlBuilder.getCountSql(dbSql);
                    queryCount = jmreportNoSqlService.findOneByCalcite(dbSourceKey, countSql, sqlParamsMap);
                    // 然后放入缓存, 如果查询结果为空的话，不放入缓存
                    Object pageTotalObject = queryCount.get("total");
                    if(null != pageTotalObject){
                        // The total must be integer text. Something like "12.0" throws here and
                        // ends in the catch below.
                        countCache.put(cacheKey, Long.valueOf(pageTotalObject.toString()));
                    }
                }
                // 获取总条数 和 总页数
                int pageTotal = 1;
                Object pageTotalObject = queryCount.get("total");
                int pageCount = 0;
                if (pageTotalObject != null) {
                    pageCount = Integer.parseInt(pageTotalObject.toString());
                    double tempTotal = Double.parseDouble(pageTotalObject.toString()) / pageSize;
                    pageTotal = (int) Math.ceil(tempTotal);
                }
                List<Map<String, Object>> dataList = new ArrayList<>();
                // 判断是否使用分页
                if ("1".equals(jmReportDb.getIsPage())) {
                    String pageSql = MiniDaoUtil.createPageSql("jdbc:mysql:", dbSql, pageNo, pageSize);
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, pageSql, sqlParamsMap, fieldMapping);
                } else {
                    dataList = jmreportNoSqlService.findListByCalcite(dbSourceKey, dbSql, sqlParamsMap, fieldMapping);
                }
                info = new ReportDbInfo(pageTotal, pageCount, jmReportDb.getIsPage(), jmReportDb.getIsList(), jmReportDb.getDbType());
                if (OkConvertUtils.isNotEmpty(dataList)) {
                    dataList = ReportUtil.convertList(dataList);
                }
                info.setList(dataList);
            }
            return info;
        } catch (Exception ex) {
            handleException(ex);
            return new ReportDbInfo();
        }
    }

    /**
     * 调用Py脚本
     * @param pyPath
     * @param dbList
     * @param resultMap
     */
    private void runPyScript(String pyPath, List<JmReportDb> dbList, Map<String, Object> resultMap) {
        Map<String, Object> pyArgs = new HashMap<>();
        // 提取脚本中用到的dbcode
        dbList.stream().map(JmReportDb::getDbCode).forEach(dbCode -> {
            if (resultMap.containsKey(dbCode)) {
                pyArgs.put(dbCode, resultMap.get(dbCode));
            }
        });
        // The dataset results are passed to the script as a single encoded argument built from
        // UTF-8 bytes.
        String jsonPyParam = JSONObject.toJSONString(pyArgs);
        // 如果不为空编码后传参
        if(!jsonPyParam.isEmpty()){
            jsonPyParam = CryptoUtils.encode(jsonPyParam.getBytes(StandardCharsets.UTF_8));
        }
        Result result = pyExecHandler.execute(pyPath, new String[]{jsonPyParam});
        // On a failed run, resultMap is left as it was.
        if (result.isSuccess()) {
            JSONObject pyResData = (JSONObject) result.getResult();
            pyResData.forEach((resKey, resData) -> {
                if (pyArgs.containsKey(resKey)) {
                    // Keys that were sent to the script are parsed back into the class of the
                    // value that was sent. New keys are added only if absent, so other existing
                    // results are never replaced.
                    resultMap.put(resKey, JSONObject.parseObject(resData.toString(), pyArgs.get(resKey).getClass()));
                } else if (!resultMap.containsKey(resKey)) {
                    resultMap.put(resKey, resData);
                }
            });
        }
    }

    /**
     * 翻译查询参数中数据字典code到name
     * @param paramJson
     * @param dbCode
     * @param replaceParams
     * @param reportDb
     */
    @SuppressWarnings("unchecked")
    public void translateDictParams(JSONObject paramJson, String dbCode, JSONObject replaceParams, JmReportDb reportDb) {
        List<JmReportDbField> list = dbFieldDao.listByDbIdNotNull(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        // 将请求的参数，翻译
        while (params.hasNext()) {
            String next = params.next();
            // Request keys take the form dbCode + "__" + field name. They are matched by
            // containment, and every occurrence of the prefix is stripped.
            String newDbCode = dbCode+"__";
            if(next.contains(newDbCode)){
                Object text = paramJson.get(next);
                if(OkConvertUtils.isNotEmpty(text)) {
                    String replace = next.replace(newDbCode, "");
                    String dictText = "";
                    // If several fields share the name, the last match decides dictText.
                    for (JmReportDbField dbfiled : list) {
                        if (replace.equals(dbfiled.getFieldName())) {
                            List<JmDictModel> jmDictModels = null;
                            // 字典code处理，补全字典code
                            String url = JmReportUtil.buildDictUrl(dbfiled.getDictCode(), null, jmBaseConfig.getApiBasePath());
                            // When the built dictionary address contains "http", it replaces the
                            // field's dictCode and the list is fetched by URL. Otherwise it is
                            // looked up by code against the dataset's data source.
                            if (url.contains("http")) {
                                dbfiled.setDictCode(url);
                                jmDictModels = getDictListByUrl(dbfiled);
                            } else {
                                jmDictModels = getDictListByCode(dbfiled,reportDb.getDbSource());
							}
                             List<JmDictModel> collect = new ArrayList<>();
                            // 翻译字典值对应的text
                            if(null!=jmDictModels){
                                dictText = joinDictTexts(jmDictModels, text.toString());
                            }
                        }
                    }
                    // A non-empty dictText always ends in a comma. Example: "1,2" gives "A,B," and
                    // is stored as "A,B". If nothing matched, the raw value is kept.
                    if (OkConvertUtils.isNotEmpty(dictText)) {
                        // 丢掉最后一个逗号
                        replaceParams.put(replace, dictText.substring(0,dictText.lastIndexOf(",")));
                    } else {
                        replaceParams.put(replace, text);
                    }
                }
            }
        }
    }

    /**
     * 翻译查询参数中数据字典code到name
     *
     * @param paramJson
     * @param replaceParams
     * @param reportDb
     */
    @SuppressWarnings("unchecked")
    public void translateParams(JSONObject paramJson, JSONObject replaceParams, JmReportDb reportDb) {
        List<JmReportDbParam> paramList = dbParamDao.list(reportDb.getId());
        Iterator<String> params = paramJson.keySet().iterator();
        while (params.hasNext()) {
            String next = params.next();
            // Keys in TRANSLATE_IGNORE_FIELDS are never copied into replaceParams.
            if (Arrays.asList(JmConst.TRANSLATE_IGNORE_FIELDS).contains(next)) {
                continue; // 忽略的参数，不处理
            }
            Object text = paramJson.get(next);
            String dictText = "";
            if (OkConvertUtils.isNotEmpty(text)) {
                for (JmReportDbParam dbParam : paramList) {
                    List<JmDictModel> jmDictModels = dictService.queryDictListByCode(dbParam.getDictCode(), dbParam.getParamName(), null, reportDb.getDbSource(), dbParam.getExtJson(), 1, true);
                    // 查出当前请求参数对应的字典值 并组合成key,value
                    if (OkConvertUtils.isNotEmpty(dbParam.getDictCode()) && dbParam.getDictCode().equals(next)) {
                        dictText = joinDictTexts(jmDictModels, text.toString());
                    }
                }
            }
            if (OkConvertUtils.isNotEmpty(dictText)) {
                replaceParams.put(next, dictText.substring(0, dictText.lastIndexOf(",")));
            } else {
                if (!replaceParams.containsKey(next)) {// 已翻译的同名参数不被覆盖
                    replaceParams.put(next, text);
                }
            }
        }
    }

    /**
     * 拼接数据字典text到文本中
     * @param jmDictModels
     * @param text
     * @return
     */
    private String joinDictTexts(List<JmDictModel> jmDictModels, String text) {
        StringBuilder sb = new StringBuilder();
        List<JmDictModel> collect;

        collect = new ArrayList<>();
        if(null!=jmDictModels){
            // 匹配value
            String textValue = String.valueOf(text);
            // Values are split on commas and compared by exact string equality, without trimming,
            // so "1, 2" does not match "2". Unmatched values are dropped. Only the first
            // dictionary hit per value is used.
            String[] split = textValue.split(",");
            for (String str : split) {
                collect = jmDictModels.stream().filter(modal -> str.equals(modal.getValue())).collect(Collectors.toList());
                if (collect.size() > 0) {
                    sb.append(collect.get(0).getText()).append(",");
                }
            }
        }
        // The result keeps a trailing comma, or is "" for a null list or no matches. Example:
        // "1,3" against {1:A, 2:B} gives "A,".
        return sb.toString();
    }

    /**
     * 构建子报表字段对应的key
     * @param reportDb
     * @param mapStack
     * @param reportDbParams
     * @param reportLinkList
     * @return
     */
    public String buildSubReportKey(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mapStack, Map<String, JSONObject> reportDbParams,List<JimuReportLink> reportLinkList) {
        String dbCode = reportDb.getDbCode();
        if(null != reportLinkList && reportLinkList.size() >0){
            StringBuilder key = new StringBuilder();
            JSONObject jsonObject;
            for (JimuReportLink link : reportLinkList) {
                Object parameter = link.getParameter();
                // Only link type "4" entries are treated as sub-report links, and only those whose
                // "sub" equals this dataset's code.
                if(null != parameter && "4".equals(link.getLinkType())){
                    jsonObject = jsonObject = JSONObject.parseObject(parameter.toString());
                    if (null != jsonObject && jsonObject.containsKey("subReport")) {
                        JSONArray subReport = jsonObject.getJSONArray("subReport");
                        String sub = jsonObject.getString("sub");
                        String main = jsonObject.getString("main");
                        if(dbCode.equals(sub)) {
                            for (int i1 = 0; i1 < subReport.size(); i1++) {
                                JSONObject subJsonObject = subReport.getJSONObject(i1);
                                if (subJsonObject.containsKey("subParam")) {
                                    String subParam = subJsonObject.getString("subParam");
                                    String mainField = subJsonObject.getString("mainField");
                                    String str = main + "_" + mainField;
                                    Stack<Map<String, Object>> mainParamstack = mapStack.get(str);
                                    if (OkConvertUtils.isNotEmpty(mainParamstack)) {
                                        // pop consumes one main-row value per call. Repeated calls
                                        // for the same sub dataset walk through the main rows in
                                        // stack order.
                                        Map<String, Object> map = mainParamstack.pop();
                                        if (OkConvertUtils.isNotEmpty(map)) {
                                            Object mainParam = map.get(mainField);
                                            // The key joins the main values with a trailing
                                            // underscore. Example: values 7 and A give "7_A_".
                                            key.append(mainParam).append("_");
                                            // The sub dataset must already have an entry in
                                            // reportDbParams. The main value is written into it
                                            // under the sub parameter name.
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

    /**
     * 合并参数
     * @param paramJson
     * @param dbParams
     * @return
     */
    private JSONObject mergeParams(JSONObject paramJson, JSONObject dbParams) {
        JSONObject result = new JSONObject();
        if (OkConvertUtils.isNotEmpty(paramJson)) {
            result.putAll(paramJson);
        }
        if (OkConvertUtils.isNotEmpty(dbParams)) {
            // dbParams are applied last and win on equal keys. Empty or null inputs are skipped,
            // and a new object is always returned.
            result.putAll(dbParams);
        }
        return result;
    }

    //主表排前
    private List<JmReportDb> sortMainDbsFirst(List<JmReportDb> dbList, List<JimuReportLink> linkData) {
        List<JmReportDb> mainDbList = new ArrayList<>();
        List<JmReportDb> subDbList = new ArrayList<>();
        if (dbList.size() > 0) {
            if (null == linkData || linkData.size() == 0) {
                // With no links the list comes back untouched, so shared-source datasets are not
                // filled in on this path.
                return dbList;
            }
            JSONObject jsonObject;
            for (JmReportDb reportDbs : dbList) {
                //从数据源定义中查询出相关的属性对象
                if ("4".equals(reportDbs.getDbType())) {
                    JmReportDb jmReportDb = reportDbDao.get(reportDbs.getJimuSharedSourceId());
                    if (null != jmReportDb) {
                        String dbCode = reportDbs.getDbCode();
                        String page = reportDbs.getIsPage();
                        // copyProperties overwrites every matching property with the shared
                        // source's values. The dataset's own dbCode and isPage are saved first and
                        // restored after.
                        BeanUtils.copyProperties(jmReportDb, reportDbs);
                        reportDbs.setDbCode(dbCode);
                        reportDbs.setIsPage(page);
                    }
                }
                boolean mainBol = false;
                for (JimuReportLink link : linkData) {
                    Object parameter = link.getParameter();
                    if (null != parameter && "4".equals(link.getLinkType())) {
                        jsonObject = jsonObject = JSONObject.parseObject(parameter.toString());
                        String main = jsonObject.getString("main");
                        // A dataset counts as main if any type "4" link names it as "main". Both
                        // groups keep their original order.
                        if (main.equals(reportDbs.getDbCode())) {
                            mainBol = true;
                        }
                    }
                }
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
        }
        // When no main dataset is found, the original list is returned. Its type "4" entries have
        // still been changed in place.
        return dbList;
    }
}
