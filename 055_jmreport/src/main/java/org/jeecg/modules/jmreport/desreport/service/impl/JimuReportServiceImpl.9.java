package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.render.vo.GroupColumn;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
    @Autowired
    private JimuReportDbDao reportDbDao;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    private JimuReportDbFieldDao dbFieldDao;
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private IJimuReportSheetService jimuReportSheetService;
    @Autowired
    private IJimuReportI18nService jimuReportI18nService;
    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;

    @NotNull
    private Map<String, Object> buildEnvFromDataMap(String reportId, Map<String, Object> dataList) {
        Map<String, Object> env = new HashMap<>();
        // Only ReportDbInfo entries are used, and a dataset whose list is empty gets no env entry.
        dataList.forEach((key,dataObj) -> {
            if(dataObj instanceof ReportDbInfo){
                JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, key);
                List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(jmReportDb.getId());
                if (OkConvertUtils.isNotEmpty(((ReportDbInfo) dataObj).getList())) {
                    // Only the first row is exposed. Number-widget fields holding numeric text
                    // become BigDecimal in that row itself, so the change is visible in the
                    // caller's data.
                    Map<String, Object> dataMap = ((ReportDbInfo) dataObj).getList().get(0);
                    for (JmReportDbField jmReportDbField : jmReportDbFields) {
                        if(OkConvertUtils.isNotEmpty(jmReportDbField)){
                            if (OkConvertUtils.isNotEmpty(jmReportDbField.getWidgetType()) &&
                                    !"String".equalsIgnoreCase(jmReportDbField.getWidgetType())) {
                                Object fieldValue = dataMap.get(jmReportDbField.getFieldName());
                                if("number".equalsIgnoreCase(jmReportDbField.getWidgetType()) && fieldValue != null) {
                                    String val = fieldValue.toString();
                                    if(OkConvertUtils.isNotEmpty(val) && JmReportUtil.isNumber(String.valueOf(val))){
                                        dataMap.put(jmReportDbField.getFieldName(), new BigDecimal(val));
                                    }
                                }
                            }
                        }
                    }
                    env.put(key, dataMap);
                }
            }
        });
        return env;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
        String userName = jimuTokenClient.getUsername(request);
        log.debug("============EXCEL JSON数据正在保存==========");
        String id = json.getString("excel_config_id");
        JimuReport design = new JimuReport();
        // With no id and no designer object, nothing is stored. A fresh id is handed back with
        // isRefresh false.
        if (OkConvertUtils.isEmpty(id) && !json.containsKey("designerObj")) {
            design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            design.setIsRefresh(false);
            return design;
        }
        JSONObject jsonReport = json.getJSONObject("designerObj");
        if(jsonReport != null && jsonReport.containsKey("id")){
            id = jsonReport.getString("id");
            // A designer object whose id is empty gets the same fresh-id response without saving.
            if(OkConvertUtils.isEmpty(id)){
                design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
                design.setIsRefresh(false);
                return design;
            }
        }
        design = this.reportDao.get(id);
        String jimRepName = "";
        String jimRepType = "0";
        Integer submitForm = 0;
        Integer updateCount = null;
        if (jsonReport != null) {
            jimRepName = jsonReport.getString("name");
            JmReportUtil.validateReportName(jimRepName);
            jimRepType = jsonReport.getString("type");
            if (OkConvertUtils.isEmpty(jimRepType)) {
                jimRepType = "0";
            }
            updateCount = jsonReport.getInteger("updateCount");
            submitForm = jsonReport.getInteger("submitForm");
            if (OkConvertUtils.isEmpty(submitForm)) {
                submitForm = 0;
            }
            //删除设计器对象
            json.remove("designerObj");
        }
        // 保存的时候抽取出sheet相关信息
        String sheetId = json.getString("sheetId");
        String sheetName = json.getString("sheetName");
        String sheetOrder = json.getString("sheetOrder");
        if(json.containsKey("sheetId")){
            json.remove("sheetId");
            json.remove("sheetName");
            json.remove("sheetOrder");
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        // The code is a 14-digit timestamp followed by the last six characters of the id. Math.max
        // keeps ids shorter than six characters whole, so "abc" adds "abc".
        String newsNo = df.format(new Date())+id.substring(Math.max(0, id.length()-6));
        if (design == null) {
            JimuReport r = new JimuReport();
            r.setId(id);
            r.setCode(newsNo);
            r.setViewCount(0L);
            r.setDelFlag(DelFlagConstant.DEL_FLAG_NORMAL);
            r.setTemplate(JmConst.TEMPLATE_FLAG_0);
            r.setJsonStrJson(json);
            r.setName(jimRepName);
            r.setType(jimRepType);
            r.setCreateBy(userName);
            r.setUpdateCount(DelFlagConstant.DEL_FLAG_NORMAL);
            Date now = new Date();
            r.setCreateTime(now);
            r.setUpdateTime(now);
            r.setSubmitForm(submitForm);
            r.setIsMultiSheet(0);
            json.remove("excel_config_id");
            this.reportDao.insert(r);
            // After an insert the caller receives an empty report with isRefresh true, not the
            // inserted record.
            design = new JimuReport();
            design.setIsRefresh(true);
        } else {
            design.setName(jimRepName);
            design.setType(jimRepType);
            design.setUpdateBy(userName);
            design.setUpdateTime(new Date());
            // 多sheet相关保存
            if(OkConvertUtils.isNotEmpty(sheetId)){
                jimuReportSheetService.saveSheetJsonStr(design, sheetId, json, sheetName, sheetOrder);
            }else{
                design.setJsonStrJson(json);
            }
            // saas模式下只有创建人可以修改报表
            if ("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())) {
                String username = jimuTokenClient.getUsername(request);
                if (design.getCreateBy().equals(username)) {
                    this.reportDao.update(design);
                } else {
                    throw new JimuReportException(JimuI18nUtils.get("jm.api.saveFail", "保存失败！"));
                }
            } else {
                this.reportDao.update(design);
            }
            design.setIsRefresh(false);
        }
        return design;
    }

    @Override
    public void replaceDbCode(JmReportDb reportDb, List<Map<String, Object>> dataList) {
        String reportDbId = reportDb.getId();
        if (OkConvertUtils.isNotEmpty(reportDbId)) {
            List<JmReportDbField> list = this.dbFieldDao.listByDbIdNotNull(reportDbId);
            for (JmReportDbField dbfiled : list) {
                if (OkConvertUtils.isEmpty(dbfiled.getDictCode())) {
                    continue;
                }
                List<JmDictModel> jmDictModels = null;
                // User info is looked up again for every field that has a dict code.
                Map<String, String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                String url=JmReportUtil.buildDictUrl(dbfiled.getDictCode(),systemParam,jmBaseConfig.getApiBasePath());
                // A built URL containing "http" is fetched as a remote dictionary and also
                // overwrites the field's dictCode. Any other result is resolved against the
                // dataset's own source.
                if(url.contains("http")){
                    dbfiled.setDictCode(url);
                    jmDictModels = getDictByField(dbfiled);
                }else{
                    jmDictModels = getDictListByCode(dbfiled,reportDb.getDbSource());
                }
                String extJson = dbfiled.getExtJson();
                JSONObject jsonObject = JSONObject.parseObject(extJson);
                String dictionarySeparator = "";
                // An optional "dictSplit" in extJson marks the value as several codes joined by
                // that separator.
                if (null != jsonObject && jsonObject.containsKey("dictSplit")) {
                    dictionarySeparator = jsonObject.getString("dictSplit");
                }
                translateDictFields(dataList, dbfiled, jmDictModels, dictionarySeparator);
            }
        }
    }
    public void translateDictFields(List<Map<String, Object>> dataList, JmReportDbField dbfiled,
                                     List<JmDictModel> jmDictModels, String dictionarySeparator) {
        for (Map map : dataList) {
            Object temp = map.get(dbfiled.getFieldName());
            String originalStr = temp==null ? null :temp.toString();
            List<JmDictModel> collect = new ArrayList<>();
            // Rows with a null or empty value, or a null dictionary list, are left untouched.
            if (OkConvertUtils.isNotEmpty(originalStr) && null != jmDictModels) {
                if (OkConvertUtils.isNotEmpty(dictionarySeparator)) {
                    String[] originalSplit = originalStr.split(dictionarySeparator);
                    StringBuilder dictTextBuilder = new StringBuilder();
                    StringBuilder dictValueBuilder = new StringBuilder();
                    // For example, "1,2" with separator "," and dictionary 1→A, 2→B becomes "A,B",
                    // and field_dictValue becomes "1,2". Codes with no match are kept as they are.
                    for (String original : originalSplit) {
                        String finalOriginal = original;
                        String value = original;
                        // 获取翻译后的值
                        collect = jmDictModels.stream().filter(modal -> original.equals(modal.getValue())).collect(Collectors.toList());
                        if(collect.size() > 0){
                            finalOriginal = collect.get(0).getText();
                            value = collect.get(0).getValue();
                        }

                        dictTextBuilder.append(finalOriginal).append(dictionarySeparator);
                        dictValueBuilder.append(value).append(dictionarySeparator);
                    }
                    // The trailing separator added by the loop is cut at its last occurrence. In
                    // this branch every non-empty row gets a _dictValue key, even when nothing
                    // matched.
                    if (OkConvertUtils.isNotEmpty(dictTextBuilder.toString())) {
                        //移除末尾字符
                        map.replace(dbfiled.getFieldName(), dictTextBuilder.substring(0, dictTextBuilder.toString().lastIndexOf(dictionarySeparator)));
                        //添加新字段，用于前端判断字典译文
                        map.put(dbfiled.getFieldName() + "_dictValue", dictValueBuilder.substring(0, dictValueBuilder.toString().lastIndexOf(dictionarySeparator)));
                    }
                    continue;
                } else if(OkConvertUtils.isNotEmpty(originalStr)) {
                    // 获取翻译后的值
                    collect = jmDictModels.stream().filter(modal -> originalStr.equals(modal.getValue())).collect(Collectors.toList());
                }
                // Without a separator only the first matching entry counts. With no match the row
                // keeps its raw value and gets no _dictValue.
                if(collect.size() > 0){
                    // 字典翻译，将text 赋值给原始字段
                    map.replace(dbfiled.getFieldName(), collect.get(0).getText());
                    //添加新字段，用于前端判断字典译文
                    map.put(dbfiled.getFieldName() + "_dictValue", collect.get(0).getValue());
                }
            }
        }
    }

    @Override
    public List<JimuReport> getReportByUser(String username, String reportId, String tenantId, Integer template) {
        return this.reportDao.getReportByUser(username, reportId, tenantId, template);
    }

    @Override
    public JSONObject getCharData(String reportId, String charId, String params, String token, String sheetId) {
        JSONObject newObject = new JSONObject();
        JimuReport report = this.reportDao.get(reportId);
        JSONObject sheetJsonStr = jimuReportSheetService.getSheetJsonStr(report,sheetId);
        Object chartList = sheetJsonStr.get("chartList");
        JSONObject charObject = new JSONObject();
        if (null != chartList) {
            JSONArray charArray = JSONArray.parseArray(chartList.toString());
            // The loop does not stop at a match, so the last chart with this layer_id wins.
            for (int i1 = 0; i1 < charArray.size(); i1++) {
                Object layerId = charArray.getJSONObject(i1).get("layer_id");
                if (null != layerId && charId.equals(layerId.toString())) {
                    charObject = (JSONObject) charArray.getJSONObject(i1);
                }
            }
        }
        // A chart that is not found leaves an empty object here. The method returns null whenever
        // extData is null after translation.
        if (null != charObject) {
            Object config = charObject.get("config");
            Object extData = charObject.get("extData");
            // 图表配置多语言翻译
            config = jimuReportI18nService.translateChartConfig(config,report);
            extData = jimuReportI18nService.translateChartConfig(extData,report);
            newObject.put("config", config);
            newObject.put("extData", extData);
            if (null != extData) {
                JSONObject extDataObject = JSONObject.parseObject(extData.toString());
                String dbCode = String.valueOf(extDataObject.get("dbCode"));
                String charData = queryCharData(report, dbCode, params, token);
                newObject.put("dataList", charData);
                return newObject;
            }
        }
        return null;
    }

    @Override
    public JimuReport getById(String id) {
        return this.reportDao.get(id);
    }

    @Override
    public Integer updateById(JimuReport rp) {
        return this.reportDao.update(rp);
    }

    @Override
    public int updateViewCount(String id) {
        return this.reportDao.updateViewCount(id);
    }

    private String queryCharData(JimuReport report, String dbCode, String params, String token) {
        String reportId = report.getId();
        JmReportDb jmReportDb = this.reportDbDao.getReportDb(reportId, dbCode);
        JSONArray jsonArray = JSONArray.parseArray(params);
        Map<String, Object> map = new HashMap<>(5);
        JSONObject jsonObject = new JSONObject();
        // Params is a JSON array of objects whose keys are merged into one map. A key repeated
        // later overwrites an earlier one.
        for (Object object : jsonArray) {
            if (object instanceof JSONObject) {
                JSONObject json = JSONObject.parseObject(object.toString());
                Iterator queryItor = json.keySet().iterator();
                while (queryItor.hasNext()) {
                    String key = (String) queryItor.next();
                    String value = json.getString(key);
                    map.put(key, value);
                    jsonObject.put(key, value);
                }
            }
        }
        List<Map<String, Object>> dataLs;
        // Type "0" runs SQL. Any other type is read from the dataset's API URL.
        if (jmReportDb.getDbType().equals("0")) {
            String baseSql;
            Map<String, Object> sqlParamsMap = new HashMap<>(5);
            String dbParamType = "jdbc";
            // The parameter style follows the executor: minidao for the default source, jdbc when
            // a dbSource is set.
            if (OkConvertUtils.isEmpty(jmReportDb.getDbSource())) {
                dbParamType = "minidao";
            }
            baseSql = getBaseSql(jmReportDb, jsonObject, sqlParamsMap, dbParamType);
            dataLs = new ArrayList<>();
            if (OkConvertUtils.isNotEmpty(jmReportDb.getDbSource())) {
                try {
                    dataLs = this.jmreportDynamicDbUtil.queryList(jmReportDb.getDbSource(), baseSql, sqlParamsMap);
                } catch (Exception e) {
                    // A failing query on a named source is only logged and yields an empty list.
                    log.warn(e.getMessage(),e);
                }
            } else {
                dataLs = this.reportDbDao.selectListBySql(baseSql, sqlParamsMap);
            }
            replaceDbCode(jmReportDb, dataLs);
            // AI 翻译数据
            jimuReportAiTranslateService.translateData(report, dataLs);
            // Only the SQL branch lower-cases keys. API data is returned as its string form.
            return toLowerKeyJsonList(dataLs);
        } else {
            log.debug("报表API getCharData(获取图表数据)");
            JSONObject requestParam = new JSONObject();
            String dbApi = jmReportDb.getApiUrl();
            // The API URL is rendered with the merged params and stripped of single quotes. The
            // result is written back onto jmReportDb.
            dbApi = FreeMarkerUtils.parseTemplate(dbApi, map);
            dbApi = dbApi.replace("'", "");
            jmReportDb.setApiUrl(dbApi);
            Map<String, Object> apiData = this.getApiData(jmReportDb, token, requestParam);
            Object data = apiData.get("dataList");
            if(OkConvertUtils.isNotEmpty(data)){
                replaceDbCode(jmReportDb, (List<Map<String, Object>>) data);
                // AI 翻译数据
                jimuReportAiTranslateService.translateData(report, (List<Map<String, Object>>) data);
                return String.valueOf(data);
            }
        }
        // Reached only when the API returned no data.
        return null;
    }
    /**
     * 如果存在当前dbCode的表达式，则计算表达式值
     * @param dbCode 数据集dbCode
     * @param expList 表达式列表
     * @param allDataList 全部数据
     * @param expData API返回的统计值数据
     */
    private void fillExpressionValues(String dbCode, List<JmExpression> expList, List<Map<String,Object>> allDataList, Map<String,Object> expData) {
        if(expList == null){
            return;
        }
        // Priority per expression: horizontal-group values come from all rows, then a statistic
        // already supplied in expData, then a calculation over the full list. With none of these
        // available the value is set to "".
        for (JmExpression exp : expList) {
            if(!dbCode.equals(exp.getDbCode())){
                continue;
            }
            if(exp.isGroupRight()){
                //横向分组：按全部数据计算分组统计值
                exp.calcGroupValuesByList(allDataList);
                continue;
            }
            if(exp.fillValueByExpData(expData)){
                //统计值已由数据集返回
                continue;
            }
            if(allDataList != null){
                //从全量数据中统计出表达式值
                exp.calcValueByList(allDataList);
            }else{
                //没有全量数据时置空
                exp.setValue("");
            }
        }
    }

    /**
     * 如果存在当前dbCode的表达式，则计算表达式值
     */
    private void calcGroupExpressions(JmReportDb reportDb, List<JmExpression> expList, Map<?, ?> apiResult, List<Map<String,Object>> dataList, String printAll, String token, JSONObject requestParam) {
        String dbCode = reportDb.getDbCode();
        if (!hasExpressionFor(dbCode, expList)) {
            return;
        }

        // API 数据集已经返回表达式值时，优先使用返回值，避免重复查全量数据
        Map<String, Object> apiExpData = (Map<String, Object>) apiResult.get("expData");

        // 确定全量数据：分页时需要额外拉一份，非分页（printAll 视为全量上下文）时信任当前 dataList
        List<Map<String, Object>> allDataList = null;
        // A query counts as paged only when the dataset is marked paged ("1") and printAll is
        // empty; with printAll set, the current dataList is taken to already hold every row.
        boolean isPageQuery = "1".equals(reportDb.getIsPage()) && OkConvertUtils.isEmpty(printAll);
        if (!isPageQuery) {
            allDataList = dataList;
        } else if (OkConvertUtils.isEmpty(apiExpData) || hasGroupRightExpression(dbCode, expList)) {
            long apiCount = DatabaseUtil.getLong(apiResult.get("count"), 0L);
            allDataList = fetchAllApiData(reportDb, token, requestParam, apiCount);
        }

        fillExpressionValues(dbCode, expList, allDataList, apiExpData);
    }

    private boolean hasExpressionFor(String dbCode, List<JmExpression> expList) {
        return expList != null && expList.stream().anyMatch(exp -> dbCode.equals(exp.getDbCode()));
    }

    private boolean hasGroupRightExpression(String dbCode, List<JmExpression> expList) {
        return expList != null && expList.stream().anyMatch(exp -> exp.isGroupRight() && dbCode.equals(exp.getDbCode()));
    }

    /**
     * 为横向分组模式（groupRight=true）的表达式设置 groupRightFields
     * @param reportJson 报表json配置
     * @param expList 表达式列表
     */
    private void setGroupRightFieldsForExpressions(JSONObject reportJson, List<JmExpression> expList) {
        // expList must not be null here. Only horizontal-group expressions receive fields.
        if (reportJson == null || expList.stream().noneMatch(JmExpression::isGroupRight)) {
            return;
        }
        JSONObject rows = reportJson.getJSONObject("rows");
        if (rows == null) {
            return;
        }
        // 收集右侧分组列
        List<GroupColumn> groupRightColumns = ReportUtil.collectGroupColumns(rows).stream()
                .filter(col -> "right".equals(col.getDirection()))
                .sorted(Comparator.comparingInt(col -> OkConvertUtils.getInt(col.getRowKey(), 0)))
                .collect(Collectors.toList());
        // 根据每个表达式的数据集标识，找出其关联列，填充 groupRightFields
        for (JmExpression exp : expList) {
            if (!exp.isGroupRight()) {
                continue;
            }
            // Each expression takes only the right-side columns of its own dataset, with suffixes
            // stripped and duplicates dropped.
            List<String> fields = groupRightColumns.stream()
                    .filter(col -> exp.getDbCode().equals(col.getDataSetKey()))
                    .map(GroupColumn::getNoSuffixColumn)
                    .distinct()
                    .collect(Collectors.toList());
            exp.setGroupRightFields(fields);
        }
    }

    /**
     * 单独计算一个横向分组表达式
     */
    private void calcGroupValue(JmReportDb reportDb, JmExpression exp, String sql, String condition, Map<String, Object> sqlParamsMap) {
        // 必须有右侧分组列才能做横向小计；没有则无从分行，跳过
        if (exp.getGroupRightFields().isEmpty()) {
            log.warn("数据集【{}】没有横向分组，统计函数 {} 不计算", reportDb.getDbCode(), exp.getText());
            return;
        }
        String groupSql = exp.getGroupFullSql(sql, condition);
        List rows = null;
        try {
            if (OkConvertUtils.isEmpty(reportDb.getDbSource())) {
                rows = this.reportDbDao.selectListBySql(groupSql, sqlParamsMap);
            } else {
                rows = this.jmreportDynamicDbUtil.queryList(reportDb.getDbSource(), groupSql, sqlParamsMap);
            }
        } catch (Exception e) {
            log.warn("数据集【{}】统计函数 {} 计算失败：{}", reportDb.getDbCode(), exp.getText(), e.getMessage());
        }
        // A failed query is only logged, and rows stays null. Null or empty results are passed on
        // unchanged, and only non-empty ones are converted to JSON objects.
        exp.fillGroupValuesBySqlResult(OkConvertUtils.isEmpty(rows) ? rows : ReportUtil.convertToJsonObjects(rows));
    }

    /**
     * 查询全部数据（用于统计函数等场景的全量计算）
     * @param factory 数据集工厂
     * @param param 查询参数
     * @param dbCode 数据集标识（用于日志）
     * @param total 数据总条数（用于计算pageSize）
     * @return 全部数据列表，如果 maxDataRows 保护阈值被触发则返回 null
     */
    private List<Map<String, Object>> queryAllPageData(IDataSetFactory factory,
                                                       Map<String, Object> param,
                                                       String dbCode,
                                                       long total) {
        Integer pageSize = getAllDataPageSize(dbCode, total);
        if (pageSize == null) {
            return null;
        }

        // The copy keeps the caller's own pageNo and pageSize unchanged.
        Map<String, Object> allParam = new HashMap<>(param);
        putPageParams(allParam, pageSize);

        JmPage allPage = factory.createPageData(allParam);
        // Returns null both when the row cap is exceeded and when the factory gives no page.
        return allPage == null ? null : allPage.getRecords();
    }

    private void putPageParams(Map<String, Object> param, int pageSize) {
        // Page 1 with pageSize equal to the total lets a single page carry every row.
        param.put("pageNo", 1);
        param.put("pageSize", pageSize);
        param.put("printAll", true);
    }

    private Integer getAllDataPageSize(String dbCode, long count) {
        // maxDataRows 配置限制查询数量
        int maxRows = jmBaseConfig.getMaxDataRows() == null ? 100000 : jmBaseConfig.getMaxDataRows();
        if (count > maxRows) {
            log.warn("报表数据集【{}】总条数 {} 超过 maxDataRows({})，统计函数不再查全部数据计算，可让数据集返回 expData 统计值",
                    dbCode, count, maxRows);
            return null;
        }
        // A count above maxRows returns null and turns off full-data statistics. A count of 0 or
        // less falls back to a fixed page size of 10000. For example, count 2500 gives pageSize
        // 2500, so the whole set comes back as one page, and with the default cap of 100000 a
        // count of 150000 returns null.
        return count > 0 ? (int) count : 10000;
    }
}
