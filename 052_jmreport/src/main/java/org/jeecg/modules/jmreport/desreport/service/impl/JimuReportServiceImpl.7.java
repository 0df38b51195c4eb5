package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.loop.strategy.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.loop.strategy.FormRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

/**
 * 报表服务实现：查询控件、字典、图表模板及报表展示
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

    private static final Logger log = LoggerFactory.getLogger(JimuReportServiceImpl.class);

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    @Autowired
    private JimuReportDbDao reportDbDao;

    @Autowired
    private JimuReportDbParamDao dbParamDao;

    @Autowired
    private JimuReportDao reportDao;

    @Autowired
    private JimuReportDbFieldDao dbFieldDao;

    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;

    @Autowired
    private IJimuReportDictService dictService;

    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Lazy
    @Autowired(required = false)
    private IJmreportNoSqlService jmreportNoSqlService;

    @Autowired
    private IJimuReportSheetService jimuReportSheetService;

    private final static Cache<String, Long> expiringCache = CacheBuilder.newBuilder().
            expireAfterWrite(5, TimeUnit.MINUTES).
            build();

    /**
     * Per-thread map from placeholder key to the original base64 image text. cacheBase64Images
     * fills it, restoreBase64Images reads it, and show removes it at the end so a pooled thread
     * does not carry one report's images into the next request.
     */
    private final static ThreadLocal<Map<String, String>> threadParams = new ThreadLocal<>();


    /********************
     * 将Map的key全部转为小写
     * @param orgMap
     * @return
     */
    public static Map<String,Object> lowerCaseKeys(Map<String,Object> orgMap){
        // Never returns null. Keys differing only in case collapse into one, and which value
        // survives depends on HashMap iteration order.
        Map<String,Object> resultMap =new HashMap<>(5);
        if(orgMap==null|| orgMap.isEmpty()){
            return resultMap;
        }
        Set<String> keySet = orgMap.keySet();
        for (String key : keySet) {
            String newKey = key.toLowerCase();
            resultMap.put(newKey, orgMap.get(key));
        }
        return resultMap;
    }

    /********************
     * 判断行是否为空行, 如果整行单元格均为空则判断为空行
     * @param row
     * @return
     */
    public static boolean isRowBlank(Row row) {
        if (row == null) {
            return true;
        }
        // getLastCellNum is one past the last cell, hence the strict bound. A row with no cells
        // gives -1 for both bounds, so the loop is skipped and the row counts as blank. A cell
        // holding an empty string is not of type BLANK and makes the row non-blank.
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            Cell cell = row.getCell(i);
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                return false;
            }
        }
        return true;
    }


    @Override
    public List<JmReportDbParam> queryReportParam(String reportId) {
        return reportDao.queryReportParam(reportId);
    }

    /**
     * 获取报表查询条件
     *
     * @param reportId
     * @param params
     * @return
     */
    @Override
    public List<QueryVO> getReportQueryInfo(String reportId, String params) {
        List<QueryVO> queryList = null;

        List<JmReportDb> dbList = reportDbDao.selectList(reportId);
        String token = jimuTokenClient.getToken();

        // Default-value expressions use the logged-in user's info when a token exists. Without a
        // token they use JmReportUtil.getSystemParam.
        Map<String, String> systemParam = new HashMap<>(5);
        if (OkConvertUtils.isNotEmpty(token)) {
            systemParam = jimuTokenClient.getUserInfo(token);
        } else {
            systemParam = JmReportUtil.getSystemParam();
        }
        // With no datasets, the method returns null rather than an empty list.
        if (dbList != null && dbList.size() > 0) {
            queryList = new ArrayList<QueryVO>();
            Set<String> duplidateName = new HashSet<String>();
            List<String> nameList = new ArrayList<String>();

            Set<String> duplidateParam = new HashSet<String>();

            for (JmReportDb db : dbList) {
                String dbCode = db.getDbCode();
                String dbText = db.getDbChName();

                // A type "4" dataset with a shared source takes its id and dbSource from the
                // shared dataset. Fields, params and dictionaries below are then read from that
                // dataset, while dbCode and dbText were already taken from this one.
                if ("4".equals(db.getDbType()) && OkConvertUtils.isNotEmpty(db.getJimuSharedSourceId())) {
                    JmReportDb dbDataByReportDbId = reportDbDao.getDbDataByShareReportId(db.getJimuSharedSourceId());
                    db.setId(dbDataByReportDbId.getId());
                    db.setDbSource(dbDataByReportDbId.getDbSource());
                }

                List<JmReportDbField> fieldList = dbFieldDao.listByDbId(db.getId());
                if (fieldList != null && fieldList.size() > 0) {
                    for (JmReportDbField temp : fieldList) {
                        if (JmConst.FIELD_IS_QUERY.equals(temp.getSearchFlag())) {
                            String name = temp.getFieldName();
                            // A field name seen in more than one dataset is recorded here. The
                            // pass at the end then flags every control with that name as
                            // duplicate, including the first one. Fields named "name" in datasets
                            // a and b give two controls, both flagged.
                            if (nameList.contains(name)) {
                                duplidateName.add(name);
                            }
                            nameList.add(name);

                            String title = temp.getFieldText();
                            Integer mode = temp.getSearchMode();
                            String type = temp.getWidgetType();
                            QueryVO vo = new QueryVO(name, title, type, mode, dbCode, dbText);
                            String defValue = ExpressUtil.parseDefaultValue(temp.getSearchValue(), mode, systemParam);
                            vo.setDefaultValue(defValue);
                            vo.setSort(temp.getOrderNum());
                            vo.setFormat(temp.getSearchFormat());
                            String realType = JmReportUtil.getRealType(type, temp.getSearchFormat());
                            vo.setRealType(realType);

                            List<JmDictModel> ls = queryQueryDictList(db, temp, null, params, 1);
                            vo.setDictList(ls);
                            vo.setDictCode(temp.getDictCode());

                            String extJson = temp.getExtJson();
                            applyLoadTree(vo, extJson);
                            // 判断是否必填
                            applyRequired(vo, extJson);
                            applyTreeMultiple(vo, extJson);

                            queryList.add(vo);
                        }
                    }
                }

                List<JmReportDbParam> paramList = dbParamDao.querySearchParam(db.getId());
                if (paramList != null && paramList.size() > 0) {
                    for (JmReportDbParam param : paramList) {
                        if (JmConst.FIELD_IS_QUERY.equals(param.getSearchFlag())) {
                            String name = param.getParamName();
                            // Params are deduplicated by name across datasets, and the first one
                            // wins. Later params with the same name are dropped silently. Param
                            // names are not added to nameList, so a param sharing a name with a
                            // field is never flagged.
                            if (duplidateParam.contains(name)) {
                                continue;
                            } else {
                                duplidateParam.add(name);
                            }
                            String title = param.getParamTxt();
                            String dictCode = param.getDictCode();
                            Integer mode = param.getSearchMode();
                            // Params with no search mode default to 1, and params with no widget
                            // type default to "String". Field controls get no such defaults.
                            if (mode == null) {
                                mode = 1;
                            }
                            String type = param.getWidgetType();
                            if (type == null || "".equals(type)){
                                type = "String";
                            }
                            QueryVO vo = new QueryVO(name, title, type, mode, dbCode, dbText);
                            String defValue = ExpressUtil.parseDefaultValue(param.getParamValue(), mode, systemParam);

                            defValue = resolveParamValue(param.getSearchFormat(), params, defValue, type, name, mode);

                            vo.setDefaultValue(defValue);
                            vo.setParamSearch(true);
                            vo.setSort(param.getOrderNum());
                            vo.setFormat(param.getSearchFormat());
                            String realType = JmReportUtil.getRealType(type, param.getSearchFormat());
                            vo.setRealType(realType);

                            List<JmDictModel> ls = dictService.queryDictListByCode(dictCode, name, null, db.getDbSource(), param.getExtJson(), 1, false);
                            vo.setDictList(ls);
                            vo.setDictCode(param.getDictCode());

                            String extJson = param.getExtJson();
                            applyLoadTree(vo, extJson);
                            // 判断是否必填
                            applyRequired(vo, extJson);
                            applyTreeMultiple(vo, extJson);
                            queryList.add(vo);
                        }
                    }
                }
            }

            // 判断查询控件是否重复
            if (queryList.size() > 0) {
                for (QueryVO vo : queryList) {
                    if (duplidateName.contains(vo.getName())) {
                        vo.setDuplicate(true);
                    }
                }
            }
        }

        if (queryList != null && queryList.size() > 0) {
            // Ordering comes from QueryVO's natural order; sort values were copied from orderNum
            // above.
            Collections.sort(queryList);
        }
        return queryList;
    }

    /**
     * With empty extJson, required is left untouched. A "required" value counts as true only if
     * its text is "true", ignoring case, and a missing key means false.
     */
    private void applyRequired(QueryVO vo, String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object required = jsonObject.get("required");
            if (null != required) {
                vo.setRequired(Boolean.valueOf(required.toString()));
            }else {
                vo.setRequired(false);
            }
        }
    }

    /**
     * 是否支持多选
     * @param vo
     * @param extJson
     */
    private void applyTreeMultiple(QueryVO vo, String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object treeMultiple = jsonObject.get("treeMultiple");
            if (null != treeMultiple) {
                vo.setTreeMultiple(Boolean.valueOf(treeMultiple.toString()));
            }else{
                //未配置时默认支持多选
                vo.setTreeMultiple(true);
            }
        }
    }

    /**
     * 获取查询参数名及默认值
     *
     * @param id
     * @return
     */
    public List<Map<String, String>> listParamMaps(String id) {
        List<JmReportDbParam> paramList = dbParamDao.querySearchParam(id);
        List<Map<String, String>> list = new ArrayList<>();
        // One map per search param. paramValue is copied as stored and may be null.
        for (JmReportDbParam dbParam : paramList) {
            Map<String, String> map = new HashMap<>(5);
            String paramValue = dbParam.getParamValue();
            map.put("paramName", dbParam.getParamName());
            map.put("paramValue", paramValue);
            list.add(map);
        }
        return list;
    }

    /**
     * 解析配置，封装组件树加载 URL
     *
     * @param vo
     * @param extJson
     */
    private void applyLoadTree(QueryVO vo, String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object loadTree = jsonObject.get("loadTree");
            Map<String, String> systemParam = new HashMap<>(5);
            // Tree URLs are resolved with the current user's info when a token exists, otherwise
            // with an empty map. The token is fetched again for every control.
            String token = jimuTokenClient.getToken();
            if (OkConvertUtils.isNotEmpty(token)) {
                systemParam = jimuTokenClient.getUserInfo(token);
            }
            if (OkConvertUtils.isNotEmpty(loadTree)) {
                String url = JmReportUtil.resolveApiUrl(loadTree.toString(), systemParam, jmBaseConfig.getApiBasePath());
                vo.setLoadTree(url);
            }
            Object loadTreeByValue = jsonObject.get("loadTreeByValue");
            if (OkConvertUtils.isNotEmpty(loadTreeByValue)) {
                String url = JmReportUtil.resolveApiUrl(loadTreeByValue.toString(), systemParam, jmBaseConfig.getApiBasePath());
                vo.setLoadTreeByValue(url);
            }
        }
    }

    /**
     * 获取pageSize
     *
     * @param extJson
     * @return
     */
    private int getSelectSearchPageSize(String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
            if (OkConvertUtils.isNotEmpty(selectSearchPageSize)) {
                return Integer.valueOf(selectSearchPageSize.toString());
            }
        }
        return 10;
    }

    /**
     * 获取字典,用于搜索控件
     *
     * @param temp
     * @return
     */
    @Override
    public List<JmDictModel> queryQueryDictList(JmReportDb db, JmReportDbField temp, String text, String params, Integer pageNo) {
        String dictCode = temp.getDictCode();
        String widgetType = temp.getWidgetType();
        List<JmDictModel> ls = null;
        Integer mode = temp.getSearchMode();
        boolean flag = (mode != null) && (3 == mode || 4 == mode);
        // Returns null when the field has no dict code. text and pageNo are passed on for
        // searching and paging the dictionary.
        if (dictCode != null && !"".equals(dictCode)) {
            ls = dictService.queryDictListByCode(dictCode, temp.getFieldName(), text, db.getDbSource(), temp.getExtJson(), pageNo, false);
        }
        return ls;
    }


    /**
     * 值长度超长 截取值
     *
     * @param dictCodeByDb
     */
    private void truncateDictValues(List<JmDictModel> dictCodeByDb) {
        for (JmDictModel dictModel : dictCodeByDb) {
            int length = dictModel.getValue().length();
            if (length > 19) {
                String value = dictModel.getValue();
                dictModel.setValue(value.substring(0, 19));
                dictModel.setText(value.substring(0, 19));
            }
        }
    }

    /**
     * 根据dictCode获取字典列表
     *
     * @param dbField
     * @return
     */
    @Override
    public List<JmDictModel> getDictListByCode(JmReportDbField dbField, String dbSource) {
        String dictCode = dbField.getDictCode();
        List<JmDictModel> ls = null;
        //判断是否为sql模式
        if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
            // When the firewall's dataSourceSafe is on, SQL dictionaries must name a data source
            // and may not run on the platform database. With no firewall config, this rule is off.
            boolean dataSourceSafe = jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe():false;
            if(dataSourceSafe && OkConvertUtils.isEmpty(dbSource)){
                throw new JimuReportException("安全模式下，字典不允许使用平台数据源（请配置数据源）！");
            }
            try {
                Map<String, String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
                // System params are substituted before the injection check so that the check sees
                // the final SQL. Any failure in either step is rethrown with code 1001.
                dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam);
                // SQL注入检查
                SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
            } catch (Exception e) {
                throw new JimuReportException(1001, "字典配置错误：" + e.getMessage());
            }
            List<Map<String, Object>> list;
            // With a data source, file sources are queried through Calcite and others through the
            // dynamic DB. Without one, the SQL runs through reportDao on the platform database.
            if(OkConvertUtils.isNotEmpty(dbSource)){
                if (jmReportDbSourceService.isFileDataSource(dbSource)) {
                    list = jmreportNoSqlService.findListByCalcite(dbSource, dictCode, new HashMap<>(4));
                } else {
                    list = jmreportDynamicDbUtil.queryForList(dbSource, dictCode, new HashMap<>(5));
                }
                ls = toDictModels(list);
            }else{
                ls = reportDao.queryDictBySql(dictCode);
            }
        } else {
            ls = dictService.queryDictItemsByCode(dictCode);
        }
        return ls;
    }

    /*******************
     * 加载图表模板json
     */
    @Override
    public JSONObject addChart(String chartType) {
        JSONObject chartObj = null;
        // 图表类型不允许包含路径
        if (chartType != null && (chartType.contains("..") || chartType.contains("/") || chartType.contains("\\"))) {
            return null;
        }
        try {
            String jsonPath = "static/jmreport/desreport_/chartjson/" + chartType + ".json";
            ClassPathResource classPathResource = new ClassPathResource(jsonPath);
            byte[] bytes = FileCopyUtils.copyToByteArray(classPathResource.getInputStream());
            String json = new String(bytes, "UTF-8");
            chartObj = JSON.parseObject(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return chartObj;
    }

    @Override
    public JimuReport excelCreate(JimuReport design) {
        Date now = new Date();
        design.setDelFlag(CommonConstant.DEL_FLAG_DEFAULT);
        design.setUpdateTime(now);
        // With an id, the record is updated: updateBy is copied from createBy and createTime is
        // left as is. Without an id, createTime and updateTime both get the same now. delFlag is
        // reset to the default either way.
        if (OkConvertUtils.isNotEmpty(design.getId())) {
            design.setUpdateBy(design.getCreateBy());
            reportDao.update(design);
        } else {
            design.setCreateTime(now);
            reportDao.insert(design);
        }
        return design;
    }

    /**
     * 数据处理传输
     *
     * @param id
     * @param params
     * @param dbCode
     * @return
     */

    @Override
    public Result<JimuReport> show(String id, String params, List<String> dbCode) {
        return show(id, params, dbCode, null);
    }
    
    @Override
    public Result<JimuReport> show(String id, String params, List<String> dbCode, String sheetId) {
        JSONObject paramsJson = new JSONObject();
        boolean onlyPageData = false;
        if (OkConvertUtils.isNotEmpty(params)) {
            paramsJson = JSON.parseObject(params);
            // onlyPageData is true only when the params carry onlyPageData exactly as "1". With no
            // params it stays false and paramsJson is empty.
            onlyPageData = "1".equals(paramsJson.getString("onlyPageData"));
        }
        log.debug("============EXCEL JSON数据查询==========");
        JimuReport design = reportDao.get(id);
        // 获取 sheetId 对应的配置
        JSONObject jsonStrJson = jimuReportSheetService.getSheetJsonStr(design, sheetId);
        design.setJsonStrJson(jsonStrJson);
        design.setCurrentSheetId(sheetId);
        log.debug("==== begin 初始，配置的json字符串===" + design.getJsonStrJson());
        // 缓存base64图片
        jsonStrJson = cacheBase64Images(jsonStrJson);
        applyPageSize(paramsJson, jsonStrJson);
        // 查询报表数据
        Map<String, Object> dataList = getDataById(design, paramsJson, onlyPageData, dbCode);
        fillCompleteBlankRows(jsonStrJson,dataList);
        design.setDataList(dataList);
        log.debug("==== end 处理后，配置的json字符串===" + design.getJsonStrJson());
        // 组装 json 与数据集合
        jsonStrJson = ReportUtil.applyDataList(dataList, jsonStrJson);
        JSONObject replaceParams = (JSONObject)dataList.get("replaceParams");
        jsonStrJson = ReportUtil.applyReplaceParams(jsonStrJson, replaceParams);
        design.setJsonStrJson(jsonStrJson);
        RenderInfo renderInfo = new RenderInfo(design);
        // A submitForm of 1 selects the form strategy. A null or any other value falls back to the
        // base report strategy.
        if(null!=design.getSubmitForm()&&1==design.getSubmitForm()){
            //表单设计器
            renderInfo.setStrategyName(FormRenderStrategy.class.getSimpleName());
        }else{
            //报表设计器
            renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        }
        JimuReport jimuReportResult = applyRenderHandlers(renderInfo);
        JSONObject jsonStrData = jimuReportResult.getJsonStrJson();
        Result result = Result.OK();
        // 表达式执行
        String errorMsg = ExpressUtil.evaluateDictExpressions(jsonStrData);
        if(OkConvertUtils.isNotEmpty(errorMsg)){
            result.setMessage(errorMsg);
        }
        applyHiddenRowsAndCols(id,jsonStrData,dataList);
        // 将图片恢复
        restoreBase64Images(jsonStrData);
        jimuReportResult.setJsonStrJson(jsonStrData);
        result.setResult(jimuReportResult);
        // Must run after the restore above, because the restore reads this thread's map.
        threadParams.remove();
        return result;
    }

    /**
     * Puts the cached data URIs back, looking up each base64Img cell's text as a key. It returns
     * without touching the JSON when nothing was cached for this thread.
     */
    private void restoreBase64Images(JSONObject jsonObject){
        Map<String, String> cache = threadParams.get();
        if (null != cache && !cache.isEmpty()) {
            threadParams.set(cache);
        }else{
            return;
        }
        JSONObject rowsObj = jsonObject.getJSONObject("rows");
        Map<String, String> finalCache = cache;
        rowsObj.forEach((rowKey,rowObj)->{
            if(rowObj instanceof JSONObject){
                JSONObject cellsObj = ((JSONObject)rowObj).getJSONObject("cells");
                if(null!=cellsObj){
                    cellsObj.forEach((cellKey,cellObj)->{
                        if(cellObj instanceof JSONObject){
                            JSONObject cell = (JSONObject)cellObj;
                            if("base64Img".equals(cell.getString("display"))){
                                String key = cell.getString("text");
                                cell.put("text", finalCache.get(key));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Only cells with display "base64Img" whose text starts with "data:image/" are rewritten. The
     * key is rowKey + "_" + cellKey, so row "3", cell "5" gets the text "3_5". If the thread
     * already holds a map, it is reused rather than replaced.
     */
    private JSONObject cacheBase64Images(JSONObject jsonObject) {
        Map<String, String> cache = threadParams.get();
        if(null == cache){
            cache = new HashMap<>();
        }
        threadParams.set(cache);
        if (jsonObject.containsKey("rows")) {
            JSONObject rowsObj = jsonObject.getJSONObject("rows");
            Map<String, String> finalCache = cache;
            rowsObj.forEach((rowKey,rowObj)->{
                if(rowObj instanceof JSONObject){
                    JSONObject cellsObj = ((JSONObject)rowObj).getJSONObject("cells");
                    if(null!=cellsObj){
                        cellsObj.forEach((cellKey,cellObj)->{
                            if(cellObj instanceof JSONObject){
                                JSONObject cell = (JSONObject)cellObj;
                                if("base64Img".equals(cell.getString("display"))){
                                    String cellText = cell.getString("text");
                                    if(OkConvertUtils.isNotEmpty(cellText)){
                                        if(cellText.startsWith("data:image/")){
                                            String cacheKey = rowKey + "_" + cellKey;
                                            finalCache.put(cacheKey, cell.getString("text"));
                                            cell.put("text", cacheKey);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
        return jsonObject;
    }


    private void applyPageSize(JSONObject paramsJson, JSONObject tempJson) {
        // Only on the first view load, when jmViewFirstLoad is "1", does the designer's rpbar
        // pageSize override the request. For example, rpbar.pageSize 20 replaces any pageSize sent
        // in params. Later loads keep the requested size.
        if (paramsJson.containsKey("jmViewFirstLoad") && String.valueOf(1).equals(paramsJson.getString("jmViewFirstLoad"))) {
            if (tempJson.containsKey("rpbar")) {
                JSONObject rpBar = tempJson.getJSONObject("rpbar");
                if (rpBar.containsKey("pageSize")) {
                    Integer pageSize = rpBar.getInteger("pageSize");
                    if (pageSize != null && !"".equals(pageSize)) {
                        paramsJson.put("pageSize", pageSize);
                    }
                }
            }
        }
    }

}
