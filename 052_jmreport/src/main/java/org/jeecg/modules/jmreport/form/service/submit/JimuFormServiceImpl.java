/*
 * Spring service behind report fill-in forms: it loads existing records into a report's form cells
 * at render time and checks field values for duplicates. fillInRender resolves default values
 * through initFormSetting, gathers record ids, then calls querySubmitData, which runs each
 * configured submit handler (java, api, or all sql handlers merged into one pass) and writes each
 * SubmitData result into the report JSON in place. Region key "-1" holds single-record fields, and
 * numbered regions are repeating row blocks that are copied once per list record. repeatCheck runs
 * java and api handlers first and sql bindings last, stopping at the first failure.
 */
package org.jeecg.modules.jmreport.form.service.submit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.form.util.JimuFormUtils;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.jeecg.modules.jmreport.form.submit.FormSubmitHandler;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 关联数据填报服务实现
 */
@Service("jimuFormService")
public class JimuFormServiceImpl implements IJimuFormService{

    /**
     * Used by the java-handler paths to log a failure before it is rethrown as
     * JimuReportException.
     */
    private static final Logger log = LoggerFactory.getLogger(JimuFormServiceImpl.class);

    /**
     * Saving is delegated wholly to this handler; the rest of the class only reads data back and
     * checks duplicates.
     */
    @Autowired
    FormSubmitHandler jimuFromSubmitHandler;

    /**
     * Used only by repeatCheck, to load the report definition by id.
     */
    @Autowired
    JimuReportDao reportDao;
    
    /**
     * Supplies the API base path passed with every fill-API call.
     */
    @Autowired
    JmReportBaseConfig jmBaseConfig;
    
    /**
     * Runs SQL with named parameters against the data source named by a handler's dbSource key.
     */
    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;
    
    /**
     * 表单提交
     * @param data
     * @return
     */
    @Override
    public Result<?> submit(JSONObject data) {
        // No saving logic lives here; the result is whatever the form submit handler returns.
        return jimuFromSubmitHandler.submitForm(data);
    }

    /**
     * 查询关联数据
     * @param reportJson cell的json数据
     * @param dataIds 数据id
     */
    @Override
    public void querySubmitData(JSONObject reportJson,List<String> dataIds) {
        //提交配置
        List<JSONObject> submitHandlers = JimuFormUtils.getSubmitHandlers(reportJson);
        // With no submit configuration there is nothing to load, and reportJson is left unchanged.
        if (OkConvertUtils.isEmpty(submitHandlers)){
            return;
        }
        //填报组件配置
        Map<String, JimuFormUtils.FormRegion> formSettings = JimuFormUtils.buildFormSettings(reportJson);
        //整理配置，按照顺序进行扫描处理，java/api扫描处理，sql则合并到一个里面在进行处理
        List<JSONObject> newSubmitHandlers = new ArrayList<>();
        // The first sql handler becomes the carrier for every sql handler, itself included, in its
        // "handlers" list and keeps the first sql position; e.g. [sql A, java B, sql C] becomes
        // [A{handlers:[A,C]}, B].
        JSONObject sqlHandler = null;
        for (JSONObject submitHandler : submitHandlers) {
            String type = submitHandler.getString("type");
            if ("sql".equalsIgnoreCase(type.trim())){
                if (null == sqlHandler){
                    sqlHandler = submitHandler;
                    sqlHandler.put("handlers",new ArrayList<JSONObject>());
                    newSubmitHandlers.add(sqlHandler);
                }
                List<JSONObject> handlers = (List<JSONObject>)sqlHandler.get("handlers");
                handlers.add(submitHandler);
            }else{
                newSubmitHandlers.add(submitHandler);
            }
        }
        // Holds the single-record row from the main handler so that a later sql pass can merge its
        // own single-record columns into it.
        Map<String, Object> mainSingleData = null;
        for (JSONObject handler : newSubmitHandlers) {
            String type = handler.getString("type");
            SubmitData datas = null;
            if ("java".equalsIgnoreCase(type.trim())){
                datas = queryJavaDatas(handler, dataIds);
            }else if ("sql".equalsIgnoreCase(type.trim())){
                datas = querySqlDatas(handler, formSettings, dataIds,mainSingleData);
            }else if ("api".equalsIgnoreCase(type.trim())){
                datas = queryApiDatas(handler, dataIds);
            }
            // For the merged sql carrier, the isMain flag read here is that of the first sql
            // handler.
            if (handler.getBoolean("isMain")){
                mainSingleData = datas.getSingleData();
            }
            //填充数据
            fillSubmitData(reportJson,formSettings,datas);
        }
    }

    /**
     * 填充提交数据
     * @param reportJson
     * @param formSettings
     * @param datas
     */
    private void fillSubmitData(JSONObject reportJson, Map<String, JimuFormUtils.FormRegion> formSettings, SubmitData datas) {
        // A null result (sql without ids, an api call that returned nothing) is skipped.
        if (OkConvertUtils.isEmpty(datas)){
            return;
        }
        // Single-record fields carry no recordIndex or renamed field; they are filled straight
        // from singleData.
        if (formSettings.containsKey("-1")){
            //为单例表记录
            JimuFormUtils.FormRegion singleDataFormSetting = formSettings.get("-1");
            Map<String, Object> singleData = datas.getSingleData();
            applySingleFormData(singleDataFormSetting.getFormSettings(), singleData);
        }
        List<List<Map<String, Object>>> listDatas = datas.getListData();
        if (OkConvertUtils.isEmpty(listDatas)){
            return;
        }
        // Counts rows already inserted by regions handled earlier so that this region's
        // coordinates can be moved down; an AtomicInteger because the lambda cannot reassign a
        // local.
        AtomicInteger offsetRow = new AtomicInteger(0);
        formSettings.forEach((key, submitDataFromQuery) -> {
            if ("-1".equals(key)){
                return;
            }
            //填充数据
            //填充区域
            Map<String, JSONObject> listDataFormSetting = submitDataFromQuery.getFormSettings();
            // The region key is its index and is used as the preferred position in listDatas when
            // matching a list to the region.
            int dataIx = Integer.parseInt(key);
            List<Map<String, Object>> listData = findMatchingDataList(listDatas, listDataFormSetting, dataIx);
            if (OkConvertUtils.isEmpty(listData)){
                return;
            }
            //需要增设组件的累计偏移量
            submitDataFromQuery.shiftRows(offsetRow.get());
            //记录下原始的行无数据才行
            List<String> originRows = new ArrayList<>();
            int[][] listGroup = submitDataFromQuery.getGroup();
            // Read again for each region because expandRecordRows replaces reportJson's "rows"
            // when it inserts copies.
            JSONObject rowsObj = reportJson.getJSONObject("rows");
            for (int i=listGroup[0][0];i<=listGroup[1][0];i++){
                // Rows missing from "rows" are skipped, so originRows.size() counts only rows that
                // exist, and that count is the step used for copies.
                if (rowsObj.containsKey(i+"")){
                    originRows.add(rowsObj.getJSONObject(i+"").toJSONString());
                }
            }
            //每次数据都需要增设或者删减行记录及组件
            for (int i=0;i<listData.size();i++){
                // Record 0 fills the template rows themselves; record i>0 gets a fresh copy placed
                // i template blocks below, and its settings come back for filling.
                Map<String, JSONObject> listGroupSetting = expandRecordRows(reportJson,submitDataFromQuery,originRows,i);
                applyFormData(listGroupSetting, listData.get(i),true);
            }
            // Example: 2 template rows and 3 records insert 2*(3-1)=4 rows, so regions handled
            // after this one move down by 4.
            offsetRow.addAndGet(originRows.size() * (listData.size() - 1));
        });
    }

    /**
     * 扩展记录行
     * @param reportJson 报表JSON
     * @param submitDataFromQuery  区域设置
     * @param originRows 原始行列表
     * @param step  移动的步长
     * @return
     */
    private Map<String, JSONObject> expandRecordRows(JSONObject reportJson, JimuFormUtils.FormRegion submitDataFromQuery,List<String> originRows,int step) {
        // rowsObj is the pre-expansion map and is read to shift rows and, for step 0, to pick the
        // template rows.
        JSONObject rowsObj = reportJson.getJSONObject("rows");
        JSONObject collectionsDef = reportJson.getJSONObject("recordSubTableOrCollection");
        JSONArray ranges = collectionsDef.getJSONArray("range");
        // Each region owns one entry in the "range" array, chosen by its ix.
        JSONObject range = ranges.getJSONObject(submitDataFromQuery.getIx());
        JSONArray records = collectionsDef.getJSONArray("record");
        //获取原始表格区域信息
        int[][] listGroup = submitDataFromQuery.getGroup();
        //根据步长正确获取当前取值区域
        int groupRowCount = step * originRows.size();
        int beginRow = listGroup[0][0]+groupRowCount;
        int endRow = listGroup[1][0]+groupRowCount;
        //根据当前区域扩展位置重新设置区域信息
        range.put("sri",listGroup[0][0]);
        range.put("eri",endRow);
        // One record entry is appended for every step, step 0 included, and each covers the copy's
        // rows with the template's columns.
        JSONObject record = new JSONObject();
        record.put("sri",beginRow);
        record.put("sci",listGroup[0][1]);
        record.put("eri",endRow);
        record.put("eci",listGroup[1][1]);
        records.add(record);
        JSONObject formRows = new JSONObject();
        // For step>0, every row at or below beginRow moves down by one template block, and the
        // copies fill the gap.
        if (step>0){
            // 创建一个新的 rowsObj 来存储扩展后的行数据
            JSONObject newRowsObj = new JSONObject();
            rowsObj.forEach((rowKey, rowObj) -> {
                int rowIx = Integer.parseInt(rowKey);
                // Example with beginRow 9 and 2 template rows: row 9 becomes 11, row 12 becomes
                // 14, and row 8 stays.
                if (rowIx >= beginRow) {
                    //如果当前位置大于等于开始行，则偏移相应行数
                    rowIx += originRows.size();
                }
                newRowsObj.put(rowIx + "", rowObj);
            });
            for (int i=0;i<originRows.size();i++){
                int rowIx = beginRow+i;
                // The same parsed object goes into both maps, so settings found through formRows
                // belong to the rows stored in the report.
                JSONObject row = JSONObject.parseObject(originRows.get(i));
                //在新rows中，添加一行
                newRowsObj.put(rowIx+"",row);
                //在传入的rows中，也添加一行
                formRows.put(rowIx+"",row);
            }
            //将传入rows和记录设置为扩展后的新值
            reportJson.put("rows",newRowsObj);
        }else{
            //将第一行的表单配置搞出来，然后取出配置适配数据即可
            for (int i=beginRow;i<=endRow;i++){
                if (rowsObj.containsKey(i+"")){
                    JSONObject rowObj = rowsObj.getJSONObject(i+"");
                    formRows.put(i+"",rowObj);
                }
            }
        }
        // Only the settings in this copy's rows are returned, so filling them cannot touch other
        // copies.
        return JimuFormUtils.collectFillForms(formRows);
    }

    /**
     * 通过比较配置的字段值和数据体内的字段值是否吻合，来确认数据放在哪个区域内
     * @param listData
     * @param listDataFormSetting
     * @return
     */
    private List<Map<String, Object>> findMatchingDataList(List<List<Map<String, Object>>> listData, Map<String, JSONObject> listDataFormSetting,int priorIX) {
        //去除空值的字段设置
        Map<String, JSONObject> listDataFormSettingLower = listDataFormSetting.entrySet()
                .stream()
                .filter(f -> OkConvertUtils.isNotEmpty(f.getValue()))
                .collect(Collectors.toMap(p -> p.getKey().toLowerCase(), Map.Entry::getValue));
        Map<String, List<Map<String, Object>>> listGroupDatas = new LinkedHashMap<>();
        List<Map<String, Object>> datas = null;
        // Example: region key 1 with only one list present skips this check and goes straight to
        // scanning index 0.
        if (listData.size()>priorIX){
            datas = listData.get(priorIX);
            if (OkConvertUtils.isNotEmpty(datas)){
                // Only the first row's keys are checked; every row of one query shares the same
                // columns.
                for (String fieldName : datas.get(0).keySet()) {
                    if (listDataFormSettingLower.containsKey(fieldName.toLowerCase())){
                        return datas;
                    }
                }
            }
        }
        // The fallback covers lists whose position does not follow region indexes, as when several
        // sql tables each add their own list.
        for (int i=0;i<listData.size();i++){
            if (i==priorIX){
                continue;
            }
            datas = listData.get(i);
            if (OkConvertUtils.isEmpty(datas)){
                continue;
            }
            for (String fieldName : datas.get(0).keySet()) {
                if (OkConvertUtils.isNotEmpty(datas) && listDataFormSettingLower.containsKey(fieldName.toLowerCase())){
                    return datas;
                }
            }
        }
        // Null makes fillSubmitData leave the region unfilled.
        return null;
    }

    /**
     * 单例记录的数据填入
     * @param formSettings
     * @param data
     */
    private static void applySingleFormData(Map<String, JSONObject> formSettings, Map<String, Object> data) {
        applyFormData(formSettings, data,false);
    }

    /**
     * Converts each data value to the form its component expects and stores it in the component's
     * setting; list rows also get per-record field names. Settings are iterated, so data columns
     * without a matching field are ignored.
     */
    private static void applyFormData(Map<String, JSONObject> formSettings, Map<String, Object> data,boolean isList) {
        if (OkConvertUtils.isEmpty(data)){
            return;
        }
        String recordIndex;
        // jmRecordId is the id column aliased by buildSelectFieldSql; list rows without one get a
        // fresh Snowflake id so every copy still gets a distinct field name, and single data
        // without one gets null.
        if (data.containsKey("jmRecordId")){
            recordIndex = data.get("jmRecordId").toString();
        }else if (isList){
            recordIndex = String.valueOf(SnowflakeIdWorker.generateId());
        }else{
            recordIndex = null;
        }
        formSettings.forEach((fieldName, formSetting) -> {
            Object value = data.get(fieldName);
            // Empty values and settings without componentFlag pass through unconverted.
            if (OkConvertUtils.isNotEmpty(formSetting) && OkConvertUtils.isNotEmpty(formSetting.getString("componentFlag")) && OkConvertUtils.isNotEmpty(value)){
                String componentFlag = formSetting.getString("componentFlag");
                switch (componentFlag){
                    case "JCheckbox":
                    case "JAreaLinkage":
                    case "JUploadFile":
                    case "JUploadImage":
                    case "JUser":
                    case "JRole":
                    case "JDepartment":
                    // Multi-value components receive a String[] split on commas; e.g. "a,b"
                    // becomes ["a","b"].
                    case "JSelectTree":{
                        String valueString = String.valueOf(value);
                        value = valueString.split(",");
                        break;
                    }
                    case "DatePicker-date":
                    case "DatePicker-time":{
                        // The setting's dateFormat pattern is used both to format java.time values
                        // and to parse and reformat other values.
                        String dateFormat = formSetting.getString("dateFormat");
                        if (value instanceof LocalDateTime){
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
                            String format = ((LocalDateTime) value).format(formatter);
                            value = format;
                        }else if(value instanceof LocalDate){
                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
                            String format = ((LocalDate) value).format(formatter);
                            value = format;
                        }else{
                            // A Long is taken as epoch milliseconds, a String is parsed with
                            // dateFormat and then reformatted, and any other value is cast to
                            // Date.
                            if (value instanceof Long){
                                value = new Date((Long) value);
                            }else if (value instanceof String){
                                value = org.jeecg.modules.jmreport.common.util.DateUtils.parseDate((String) value, org.jeecg.modules.jmreport.common.util.DateUtils.cachedFormat(dateFormat));
                            }
                            String dateTimeString = org.jeecg.modules.jmreport.common.util.DateUtils.formatDateWith((Date) value, dateFormat);
                            value = dateTimeString;
                        }
                        break;
                    }
                    case "JSelect":{
                        //查看是否多选
                        boolean isMultiple = formSetting.getBooleanValue("multiple");
                        // Split only when the select allows multiple values; single selects keep
                        // their raw value.
                        if (isMultiple){
                            String valueString = String.valueOf(value);
                            value = valueString.split(",");
                        }
                        break;
                    }
                }
            }
            // Written only when the setting has no non-empty value, so a value filled by an
            // earlier handler survives; when nothing is present, even a null value is stored.
            if (OkConvertUtils.isEmpty(formSetting.get("value")) || !formSetting.containsKey("value")){
                formSetting.put("value",value);
            }
            // Example: field "name" for record 17 becomes "name_17" with originField "name", which
            // keeps repeated copies apart.
            if(isList){
                formSetting.put("recordIndex",recordIndex);
                formSetting.put("field",fieldName+"_"+recordIndex);
                formSetting.put("originField",fieldName);
            }
        });
    }

    /**
     * 查询sql关联数据
     * @param sqlHandler
     * @param formSettings 当前所有表单配置项
     * @param dataIds 当前单据对应的id集合
     * @return
     */
    private SubmitData querySqlDatas(JSONObject sqlHandler, Map<String, JimuFormUtils.FormRegion> formSettings, List<String> dataIds,Map<String, Object> mainSingleData) {
        // Null is returned and fillSubmitData skips it.
        if (OkConvertUtils.isEmpty(dataIds)){
            return null;
        }
        List<JSONObject> handlers = (List<JSONObject>) sqlHandler.get("handlers");
        SubmitData resp = new SubmitData();
        for (JSONObject handler : handlers) {
            //数据库名及表名
            String tableName = handler.getString("dbTable");
            //数据源key
            String dbKey = handler.getString("dbSource");
            //主表标记
            Boolean isMain = handler.getBoolean("isMain");
            //外键字段
            String fkField = handler.getString("fkField");
            //id字段
            String idField = handler.getString("idField");
            // The main table is matched on its id column; other tables are matched on their
            // foreign key when one is set.
            String whereField = idField;
            if(!isMain && OkConvertUtils.isNotEmpty(fkField)){
                whereField = fkField;
            }
            //单例数据
            if (formSettings.containsKey("-1")){
                JimuFormUtils.FormRegion submitDataFromQuery = formSettings.get("-1");
                if (OkConvertUtils.isNotEmpty(submitDataFromQuery.getFormSettings())){
                    //获取对应的字段
                    StringBuilder singleDataSelectSql = buildSelectFieldSql(submitDataFromQuery.getFormSettings(), tableName, idField, dbKey);
                    //查询单例数据，以whereField匹配dataId
                    String querySql = String.format("select %s from %s where %s = :dataId",singleDataSelectSql,tableName,whereField);
                    // Only the first id is used for single-record data.
                    List<Map<String, Object>> queryDatas = jmreportDynamicDbUtil.queryList(dbKey, querySql, Collections.singletonMap("dataId", dataIds.get(0)));
                    // When no row is found, an empty map stands in so that the merge below still
                    // runs.
                    Map<String, Object> queryData = OkConvertUtils.isEmpty(queryDatas) ? new HashMap<>() : queryDatas.get(0);
                    // The first non-empty result becomes the single data; later tables only add
                    // keys that are absent or empty, so earlier values, including those from a
                    // java or api main handler, win.
                    if(OkConvertUtils.isEmpty(mainSingleData)) {
                        mainSingleData = queryData;
                    }else{
                        //将后续查询起应该也是单例数据，进行数据拼接
                        for (Map.Entry<String, Object> entry : queryData.entrySet()) {
                            String k = entry.getKey();
                            Object v = entry.getValue();
                            if (mainSingleData.containsKey(k) && !OkConvertUtils.isEmpty(mainSingleData.get(k))){
                                continue;
                            }
                            mainSingleData.put(k,v);
                        }
                    }
                }
            }
        }
        //设置单例数据
        resp.setSingleData(mainSingleData);
        //获取列表数据
        for (JSONObject handler : handlers) {
            //数据库名及表名
            String tableName = handler.getString("dbTable");
            //数据源key
            String dbKey = handler.getString("dbSource");
            //外键字段
            String fkField = handler.getString("fkField");
            //id字段
            String idField = handler.getString("idField");
            // Runs once for each table and list region pair, so one region can receive lists from
            // several tables.
            formSettings.forEach((key, setting) -> {
                if ("-1".equals(key)){
                    return;
                }
                StringBuilder listDataSelectSql = buildSelectFieldSql(setting.getFormSettings(), tableName, idField, dbKey);
                List<Map<String, Object>> subListData = new ArrayList<>();
                List<Map<String, Object>> finalSubListData = subListData;
                // With a main record present, child rows are read by foreign key equal to the
                // first id, ordered by id; tables without a foreign key contribute no list.
                if (OkConvertUtils.isNotEmpty(resp.getSingleData())){
                    //如果特么的没有关联字段，事情就大条了
                    if (OkConvertUtils.isEmpty(fkField)){
                        return;
                    }
                    String querySql = String.format("SELECT %s FROM %s WHERE %s = :dataId ORDER BY %s", listDataSelectSql, tableName, fkField, idField);
                    finalSubListData = jmreportDynamicDbUtil.queryList(dbKey, querySql, Collections.singletonMap("dataId", dataIds.get(0)));
                }else{
                    // With no single data, the ids themselves select the rows.
                    String querySql = String.format("select %s from %s where %s in (:dataIds) ORDER BY %s",listDataSelectSql,tableName,idField,idField);
                    finalSubListData = jmreportDynamicDbUtil.queryList(dbKey, querySql, Collections.singletonMap("dataIds", dataIds));
                }
                // A table with no field bound in this region selects only jmRecordId; such rows
                // are dropped so that table adds no empty list.
                subListData = finalSubListData.stream().filter(data -> !(data.size() == 1 && data.containsKey("jmRecordId"))).collect(Collectors.toList());
                if (!subListData.isEmpty()){
                    // Lists are added in table-then-region order, which need not match region
                    // indexes; findMatchingDataList matches them by field name.
                    resp.addListData(subListData);
                }
            });
        }
        return resp;
    }

    /**
     * 构建查询SQL的字段
     * @param formSettings
     * @param tableName
     * @param idField
     * @param dbKey
     * @return
     */
    private static StringBuilder buildSelectFieldSql(Map<String, JSONObject> formSettings, String tableName, String idField,String dbKey) {
        //获取对应的字段
        StringBuilder selectFieldSql = new StringBuilder();
        selectFieldSql.append(String.format("%s as %s",idField,"jmRecordId"));
        formSettings.forEach((fieldName, formSetting) -> {
            JSONArray dbFieldBinds = formSetting.getJSONArray("dbFieldBind");
            if (null != dbFieldBinds){
                dbFieldBinds.stream().filter(Objects::nonNull).map(o -> (JSONObject) o).filter(o->{
                    String dbTable = o.getString("dbTable");
                    String[] split = dbTable.split(",");
                    if (split.length<2){
                        return dbTable.equals(tableName);
                    } else {
                        String bindDbKey = split[0];
                        String bindDbTable = split[1];
                        return bindDbKey.equals(dbKey) && bindDbTable.equals(tableName);
                    }
                }).forEach(o->{
                    String dbField = o.getString("dbField");
                    // The builder already holds the id column, so a comma is written before every
                    // bound field.
                    if (OkConvertUtils.isNotEmpty(selectFieldSql)){
                        selectFieldSql.append(",");
                    }
                    selectFieldSql.append(dbField).append(" as ").append(fieldName);
                });
            }
        });
        return selectFieldSql;
    }

    /**
     * API关联数据处理
     * @param handler
     * @param dataIds
     * @return
     */
    private SubmitData queryApiDatas(JSONObject handler,List<String> dataIds) {
        JSONObject requestParam = new JSONObject();
        // Ids travel as one comma-joined parameter; e.g. ["1","2"] becomes "1,2".
        requestParam.put("dataIds",String.join(",", dataIds));
        String apiMethod = "0";
        String apiUrl = handler.getString("apiUrl");
        Result result = JimuFormUtils.callFillApi(apiUrl, apiMethod, requestParam,jmBaseConfig.getApiBasePath());
        SubmitData datas = null;
        if (null != result){
            // The result payload is cast to JSONObject and mapped onto SubmitData; a null result
            // yields null, which the caller skips.
            datas = JSONObject.toJavaObject((JSONObject)result.getResult(),SubmitData.class);
        }
        return datas;
    }

    /**
     * JAVA类关联数据处理
     * @param handler
     * @param dataIds
     * @return
     */
    private SubmitData queryJavaDatas(JSONObject handler,List<String> dataIds) {
        // The handler is built from the configured javaType and javaValue for each call.
        ISubmitHandler javaHandlerBean = JimuFormUtils.createSubmitHandler(handler.getString("javaType"), handler.getString("javaValue"));
        try {
            Result result = javaHandlerBean.queryByIds(dataIds);
            // A failed Result, and any throwable, including the exception thrown here, is logged
            // and rethrown as JimuReportException with its message.
            if (!result.isSuccess()) {
                throw new JimuReportException(result.getMessage());
            }else{
                return (SubmitData)result.getResult();
            }
        }catch(Throwable t){
            log.error(t.getMessage(),t);
            throw new JimuReportException(t.getMessage());
        }
    }

    
    /**
     * 初始化填报配置（数据值）
     */
    @Override
    public void initFormSetting(JSONObject reportJson) {
        //系统参数信息
        Map<String, Object> systemParam = JmReportUtil.getSystemParam();
        // Default values are resolved for every fill component found in the report rows;
        // non-string defaults are left untouched.
        JSONObject rows = reportJson.getJSONObject("rows");
        Map<String, JSONObject> formSettings = JimuFormUtils.collectFillForms(rows);
        formSettings.values().forEach(formSetting->{
            Object defaultValueObj = formSetting.get("defaultValue");
            if (defaultValueObj instanceof String){
                String defaultValue = (String) defaultValueObj;
                if (OkConvertUtils.isNotEmpty(defaultValue)){
                    // "$" becomes "#" so ${x} and #{x} both go through replaceHashParams with the
                    // system parameters.
                    if (defaultValue.contains("$")){
                        defaultValue = defaultValue.replaceAll("\\$","#");
                    }
                    defaultValue = JmReportUtil.replaceHashParams(defaultValue, systemParam);
                    // A default still shaped like #{name.prop} after replacement had no matching
                    // parameter, and it is cleared to empty rather than shown raw.
                    if (defaultValue.matches("^[#$]\\{\\s*([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)\\}$")){
                        defaultValue = "";
                    }
                    formSetting.put("defaultValue",defaultValue);
                }
            }
        });
    }

    /**
     * 重复校验
     * @param reportId 报表id
     * @param field 字段名
     * @param value 校验值
     * @param dataId 数据id
     * @return
     */
    @Override
    public boolean repeatCheck(String reportId, String field, String value, String dataId) {
        // A missing report id or field is an error, while an empty value always passes.
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("报表id不能为空");
        } else if (OkConvertUtils.isEmpty(field)) {
            throw new JimuReportException("字段不能为空");
        } else if (OkConvertUtils.isEmpty(value)){
            return true;
        }
        JimuReport jimuReport = this.reportDao.get(reportId);
        JSONObject reportJson = jimuReport.getJsonStrJson();
        // Handlers are read from the stored report definition, not from the request.
        List<JSONObject> submitHandlers = JimuFormUtils.getSubmitHandlers(reportJson);
        if (OkConvertUtils.isEmpty(submitHandlers)){
            //没有提交配置无需进行重复校验
            return true;
        }
        // java and api handlers are checked in configuration order, and the first one that fails
        // ends the check with false.
        for (JSONObject handler : submitHandlers) {
            String type = handler.getString("type");
            if (OkConvertUtils.isEmpty(type)){
                continue;
            }
            List<Map<String,Object>> datas = new ArrayList<>();
            boolean repeatCheckPass = false;
            if ("java".equalsIgnoreCase(type.trim())){
                repeatCheckPass = checkJavaRepeat(handler, field, value, dataId);
                if (!repeatCheckPass){
                    return repeatCheckPass;
                }
            }else if ("api".equalsIgnoreCase(type.trim())){
                repeatCheckPass = checkApiRepeat(handler,field,value,dataId);
                if (!repeatCheckPass){
                    return repeatCheckPass;
                }
            }
        }
        //最后才做SQL重复校验
        List<JSONObject> sqlHandlers = submitHandlers.stream().filter(handler -> "sql".equals(handler.getString("type"))).collect(Collectors.toList());
        return checkSqlRepeat(sqlHandlers, reportJson, field, value, dataId);
    }

    /**
     * SQL类型的重复校验使用分组后key方式取值
     * @param sqlHandlers
     * @param reportJson
     * @param field
     * @param value
     * @param dataId
     * @return
     */
    private boolean checkSqlRepeat(List<JSONObject> sqlHandlers, JSONObject reportJson, String field, String value, String dataId) {
        //将处理器转换成map方便处理
        Map<String,JSONObject> handlerMap = sqlHandlers.stream().collect(Collectors.toMap(jo -> {
            return jo.getString("dbSource") + "," + jo.getString("dbTable");
        }, o3 -> o3));
        Map<String, JSONObject> formSettings = JimuFormUtils.collectFillForms(reportJson.getJSONObject("rows"));
        // The field's setting is looked up by its form field name in the report rows.
        JSONObject formSetting = formSettings.get(field);
        JSONArray dbFieldBinds = formSetting.getJSONArray("dbFieldBind");
        if (null != dbFieldBinds){
            for (Object o : dbFieldBinds) {
                if(null!=o){
                    JSONObject jsonObject = (JSONObject) o;
                    String dbTable = jsonObject.getString("dbTable");
                    String[] split = dbTable.split(",");
                    String bindDbTable = split.length < 2 ? dbTable : split[1];
                    // A bare table name takes the data source of the first sql handler on that
                    // table.
                    String bindDbKey = split.length < 2 ? sqlHandlers.stream().filter(h -> bindDbTable.equals(h.getString("dbTable"))).map(h -> h.getString("dbSource")).findFirst().orElse(null) : split[0];
                    String handlerKey = split.length < 2 ? bindDbKey + "," + dbTable : dbTable;
                    String dbField = jsonObject.getString("dbField");
                    Map<String,Object> params = new HashMap<>();
                    params.put(dbField,value);
                    // The column name doubles as the parameter name; e.g. "select count(1) as
                    // total from t where code = :code".
                    StringBuilder sql = new StringBuilder(String.format("select count(1) as total from %s where %s = :%s",bindDbTable,dbField,dbField));
                    // With a dataId, the record's own row is excluded through the handler's id
                    // field; a binding with no matching handler is then skipped entirely.
                    if (OkConvertUtils.isNotEmpty(dataId)){
                        if (!handlerMap.containsKey(handlerKey)){
                            continue;
                        }
                        JSONObject handler = handlerMap.get(handlerKey);
                        String idField = handler.getString("idField");
                        sql.append(String.format(" and %s <> :%s",idField,idField));
                        //需排除主键
                        params.put(idField,dataId);
                    }
                    Map<String,Object> queryRes = (Map<String, Object>) jmreportDynamicDbUtil.queryUnique(bindDbKey, sql.toString(), params);
                    if (OkConvertUtils.isNotEmpty(queryRes) && queryRes.containsKey("total")){
                        // Parsed from its string form, so any numeric type the driver returns for
                        // the count compares the same way.
                        BigDecimal total = new BigDecimal(String.valueOf(queryRes.get("total")));
                        // Any matching row in any bound table means the value is a duplicate.
                        if (total.compareTo(BigDecimal.ZERO)>0){
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * api类型校验
     * @param handler
     * @param field
     * @param value
     * @param dataId
     * @return
     */
    private boolean checkApiRepeat(JSONObject handler, String field, String value, String dataId) {
        String apiMethod = "0";
        String apiUrl = handler.getString("apiUrl");
        JSONObject params = new JSONObject();
        params.put("field",field);
        params.put("value",value);
        params.put("dataId",dataId);
        // Example: "/api/fill" becomes "/api/fill/repeat/check"; a trailing slash is not doubled.
        apiUrl += apiUrl.endsWith("/") ? "" : "/";
        apiUrl += "repeat/check";
        Result result = JimuFormUtils.callFillApi(apiUrl, apiMethod, params,jmBaseConfig.getApiBasePath());
        Boolean checkPass = false;
        // No result counts as a failed check.
        if (result != null){
            checkPass = (Boolean)result.getResult();
        }
        return checkPass;
    }

    /**
     * java类重复校验
     * @param handler
     * @param field
     * @param value
     * @param dataId
     * @return
     */
    private boolean checkJavaRepeat(JSONObject handler,String field,String value,String dataId) {
        // Delegates to the configured Java handler; any error is logged and rethrown as
        // JimuReportException.
        ISubmitHandler javaHandlerBean = JimuFormUtils.createSubmitHandler(handler.getString("javaType"), handler.getString("javaValue"));
        try {
            return javaHandlerBean.repeatCheck(field,value,dataId);
        }catch(Throwable t){
            log.error(t.getMessage(),t);
            throw new JimuReportException(t.getMessage());
        }
    }

    /**
     * 渲染时数据填充
     * @param report
     * @param paramsObject
     */
    @Override
    public JSONObject fillInRender(JimuReport report, JSONObject paramsObject) {
        JSONObject jsonStrJson = report.getJsonStrJson();
        // Work is done only when the report is marked as a fill-in form (submitForm equal to 1);
        // otherwise the JSON is returned unchanged.
        if (null != report.getSubmitForm() && 1 == report.getSubmitForm()){
            //初始化填报项数据
            this.initFormSetting(jsonStrJson);
            List<String> dataIds = new ArrayList<>();
            // Ids come from the request's jmRecordId array; when it is absent or null they come
            // from getQueryFormIds instead.
            if(paramsObject.containsKey("jmRecordId")&& null!=paramsObject.getJSONArray("jmRecordId")){
                JSONArray dataIdsJson = paramsObject.getJSONArray("jmRecordId");
                if(null!=dataIdsJson){
                    dataIds = dataIdsJson.toJavaList(String.class);
                }
            }else {
                //提交表数据查询
                dataIds = JimuFormUtils.getQueryFormIds(report);
            }
            // Without ids, only default values are filled and no record is loaded.
            if (OkConvertUtils.isNotEmpty(dataIds)){
                this.querySubmitData(jsonStrJson,dataIds);
            }
        }
        // Returns the same JSON object from the report, changed in place.
        return jsonStrJson;
    }
}
