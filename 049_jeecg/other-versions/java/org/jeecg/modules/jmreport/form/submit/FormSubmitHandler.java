/*
 * Accepts a report form submission and writes the posted values through the report's configured
 * submit data sources. submit reads reportId and datas, loads the report JSON and runs each
 * handler (Java class, SQL or HTTP API) in configured order on a SubmitData built by
 * buildSubmitData. SQL handlers go through saveRecord, which maps form fields to table columns
 * through their dbFieldBind entries, builds an INSERT or UPDATE and adds audit columns using table
 * metadata cached in localCache. After the single-record handlers, list rows are saved with the
 * first returned key as parent key, and then rows the user removed are deleted. The returned ids
 * combine keys from main handlers and from parentless list rows.
 */
package org.jeecg.modules.jmreport.form.submit;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.CodeSuffixGenerator;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.form.util.ReportFormUtils;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered as "jimuFromSubmitHandler"; the only state kept across calls is the
 * injected beans and the shared column cache.
 */
@Slf4j
@Component("jimuFromSubmitHandler")
public class FormSubmitHandler {

    /**
     * Loads the stored report whose JSON holds rows and submit data source settings.
     */
    @Autowired
    JimuReportDao reportDao;
    /**
     * Runs the generated INSERT, UPDATE and DELETE statements against the data source named by a
     * handler's dbSource.
     */
    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;
    /**
     * Supplies the API base path passed to API-type handlers.
     */
    @Autowired
    JmReportBaseConfig jmBaseConfig;
    /**
     * Loads table column metadata when the cache has none for a table.
     */
    @Autowired
    IJmReportDbService jmReportDbService;
    /**
     * Supplies the username written into create_by or update_by columns.
     */
    @Autowired
    JmReportTokenClient jmReportTokenClient;
    /**
     * Holds column metadata lists under the key dbSource_dbTable for one hour.
     */
    @Autowired
    LocalCache localCache;

    /**
     * Returns an error Result for a missing report id or when no submit data source is configured;
     * otherwise returns OK with the collected ids. An exception from a Java or API handler ends
     * the submit with handlers already run left in effect.
     */
    public Result<?> submit(JSONObject postData) {
        // 获取报表id
        String reportId = postData.getString("reportId");
        if (OkConvertUtils.isEmpty(reportId)) {
            return Result.error("报表id不能为空");
        }
        JSONObject param = postData.getJSONObject("datas");
        // An empty datas object means nothing to save, so success is returned without touching any
        // handler.
        if (OkConvertUtils.isEmpty(param)) {
            return Result.OK();
        }
        // 获取报表配置JSON
        JSONObject jsonObject = reportDao.get(reportId).getJsonStrJson();
        // 获取需提交的数据源
        List<JSONObject> submitHandlers = ReportFormUtils.getSubmitHandlers(jsonObject);
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return Result.error("提交数据失败，请先配置【填报数据源】。");
        }
        // 获取填报表所有的字段信息
        Map<String, JSONObject> selectedFieldMap = ReportFormUtils.getFillFormMap(jsonObject.getJSONObject("rows"));
        // 获取提交数据对象
        SubmitData submitData = buildSubmitData(selectedFieldMap, param);
        // The report id travels inside SubmitData so Java and API handlers receive it with the
        // values.
        submitData.setReportId(reportId);
        // Collects keys from handlers flagged isMain; its first entry is the mainId given to later
        // SQL handlers, so a main table handler must come before its child handlers in the
        // configuration.
        List<String> mainIds = new ArrayList<>();
        // 单数据
        Map<String, Object> singleData = submitData.getSingleData();
        // Parent key: the first key any handler returns while single data is present; list rows
        // use it as foreign key and deletes are scoped to it.
        String pkValue = null;
        for (JSONObject submitHandler : submitHandlers) {
            String handlerType = submitHandler.getString("type");
            // Handlers with a blank type, and those of any type other than java, sql or api, are
            // skipped and add no keys.
            if (OkConvertUtils.isEmpty(handlerType)) {
                continue;
            }
            List<String> keyIds = new ArrayList<>();
            if ("java".equalsIgnoreCase(handlerType.trim())) {
                // 通过Java类
                keyIds = callJavaSubmit(submitHandler, submitData);
            } else if ("sql".equalsIgnoreCase(handlerType.trim())) {
                // 通过SQL保存
                String id = saveRecord(submitHandler, selectedFieldMap, singleData, mainIds.isEmpty() ? null : mainIds.get(0));
                if (OkConvertUtils.isNotEmpty(id)) {
                    keyIds.add(id);
                }
            } else if ("api".equalsIgnoreCase(handlerType.trim())) {
                // 通过API
                keyIds = callApiSubmit(submitHandler, submitData);
            } else {
                continue;
            }
            // A missing isMain flag counts as false.
            Boolean isMain = submitHandler.getBoolean("isMain");
            if (null != isMain && isMain) {
                mainIds.addAll(keyIds);
            }
            // 返回主表主键
            if (OkConvertUtils.isNotEmpty(singleData) && !keyIds.isEmpty() && OkConvertUtils.isEmpty(pkValue)) {
                pkValue = keyIds.get(0);
            }
        }
        // Only SQL handlers take part in list saving and row deletion; this type check compares
        // the raw value without trimming it.
        List<JSONObject> sqlHandler = submitHandlers.stream().filter(submitHandler -> "sql".equalsIgnoreCase(submitHandler.getString("type"))).collect(Collectors.toList());
        // 列表数据
        List<List<Map<String, Object>>> listD = submitData.getListData();
        // List rows are saved after the single-record loop so that pkValue is known as their
        // parent key.
        if (OkConvertUtils.isNotEmpty(listD)) {
            List<String> ids = saveListItems(sqlHandler, selectedFieldMap, listD, pkValue);
            mainIds.addAll(ids);
        }
        // 删除
        Map<String, List<String>> delIds = submitData.getDelIds();
        // Deletion runs last, after inserts and updates of the same submission.
        if (OkConvertUtils.isNotEmpty(delIds)) {
            deleteRemovedRows(jsonObject, sqlHandler, delIds, pkValue);
        }
        return Result.OK(mainIds);
    }

    /**
     * 构建提交数据对象
     *
     * @param selectedFieldMap
     * @param reqParam
     * @return
     */
    private static SubmitData buildSubmitData(Map<String, JSONObject> selectedFieldMap, JSONObject reqParam) {
        // Converts the raw request into SubmitData: form values go through convertFormValues using
        // the fill-form field map, and delIds is copied unchanged.
        SubmitData data = new SubmitData();
        if (reqParam.containsKey("singleData")) {
            Map<String, Object> sinD = (Map) reqParam.get("singleData");
            Map<String, Object> formVal;
            // A single record that carries only jmRecordId has no edited values, so single data
            // becomes null and saveRecord writes nothing for it.
            if (sinD.size() == 1 && sinD.containsKey("jmRecordId")) {
                formVal = null;
            } else {
                formVal = ReportFormUtils.convertFormValues(selectedFieldMap, sinD);
            }
            data.setSingleData(formVal);
        }
        if (reqParam.containsKey("listData")) {
            List<List<Map<String, Object>>> list = (List<List<Map<String, Object>>>) reqParam.get("listData");
            // Drops a list group made of one row that holds nothing but jmRecordId; every row in
            // the remaining groups is converted field by field.
            List<List<Map<String, Object>>> dataVal = list.stream().filter(datas -> {
                if (datas.size() == 1) {
                    Map<String, Object> dataMap = datas.get(0);
                    return !(dataMap.size() == 1 && dataMap.containsKey("jmRecordId"));
                }
                return true;
            }).map(datas -> {
                return datas.stream().map(row -> {
                    return ReportFormUtils.convertFormValues(selectedFieldMap, row);
                }).collect(Collectors.toList());
            }).collect(Collectors.toList());
            data.setListData(dataVal);
        }
        // 需要删除ID
        if (reqParam.containsKey("delIds")) {
            // Keyed by data source id; deleteRemovedRows resolves each key to a table through the
            // report's form settings.
            Map<String, List<String>> delMap = (Map) reqParam.get("delIds");
            data.setDelIds(delMap);
        }
        return data;
    }

    /**
     * Saves every list row through every SQL handler that applies and returns the ids to report
     * back.
     */
    private List<String> saveListItems(List<JSONObject> sqlHandler, Map<String, JSONObject> selectedFieldMap, List<List<Map<String, Object>>> listD, String pkValue) {
        List<String> ids = new ArrayList<>();
        // A parent key exists when a single-record handler returned one.
        boolean havingFk = OkConvertUtils.isNotEmpty(pkValue);
        for (List<Map<String, Object>> row : listD) {
            for (Map<String, Object> items : row) {
                for (JSONObject submitHandler : sqlHandler) {
                    boolean isMain = Boolean.TRUE.equals(submitHandler.getBoolean("isMain"));
                    // With a parent key, main handlers and handlers without fkField are skipped,
                    // so rows go only to child tables linked by a foreign key.
                    if (havingFk && (isMain || OkConvertUtils.isEmpty(submitHandler.getString("fkField")))) {
                        continue;
                    }
                    String id = saveRecord(submitHandler, selectedFieldMap, items, pkValue);
                    // Without a parent key each non-empty id is kept, and a main handler's id is
                    // kept even when null; with a parent key no child ids are returned.
                    if ((!havingFk && OkConvertUtils.isNotEmpty(id)) || isMain) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 删除移除的数据
     *
     * @param reportJson
     * @param saveHandler
     * @param delIds
     * @param pkValue
     */
    private void deleteRemovedRows(JSONObject reportJson, List<JSONObject> saveHandler, Map<String, List<String>> delIds, String pkValue) {
        // Maps each delIds key to a table: the first dbFieldBind entry found in that data source's
        // form settings gives the table binding.
        Map<String, ReportFormUtils.SubmitDataFromQuery> dataMap = ReportFormUtils.buildSubmitDataMap(reportJson);
        Map<String, List<String>> rmIds = new HashMap<>();
        delIds.forEach((dbTableId, liRemoveIds) -> {
            if (dataMap.containsKey(dbTableId)) {
                Map<String, JSONObject> formSettings = dataMap.get(dbTableId).getFormSettings();
                if (formSettings.isEmpty()) {
                    return;
                }
                Optional<JSONObject> jsonObjectOpt = formSettings.values().stream().filter(setting -> setting.containsKey("dbFieldBind"))
                        .flatMap(setting -> setting.getJSONArray("dbFieldBind").stream()).filter(Objects::nonNull).map(item -> (JSONObject) item)
                        .findFirst();
                if (jsonObjectOpt.isPresent()) {
                    JSONObject dbField = jsonObjectOpt.get();
                    String dbTableBind = dbField.getString("dbTable");
                    // The binding is either "table" or "source,table"; e.g. "ds1,orders" is stored
                    // under "ds1orders", the two parts joined with no separator.
                    String[] delVal = dbTableBind.split(",");
                    // 删除对应的表
                    rmIds.put(delVal.length < 2 ? dbTableBind : delVal[0] + delVal[1], liRemoveIds);
                }
            }
        });
        // 要么为主表 要么为子表
        boolean hasT = OkConvertUtils.isNotEmpty(pkValue);
        for (JSONObject submitHandler : saveHandler) {
            // 删除SQL
            String dbTable = submitHandler.getString("dbTable");
            String dbSource = submitHandler.getString("dbSource");
            String idField = submitHandler.getString("idField");
            // Looks up ids by source plus table first, then by the bare table name, matching both
            // binding forms stored above.
            List<String> delSQLIds = rmIds.containsKey(dbSource + dbTable) ? rmIds.get(dbSource + dbTable) : rmIds.get(dbTable);
            if (OkConvertUtils.isEmpty(delSQLIds)) {
                continue;
            }
            // Table and id column names come from the handler config and are placed in the SQL
            // text; only the ids are bound, as a list for the IN clause.
            StringBuilder delSQL = new StringBuilder(String.format("delete from %s where %s in (:delIds) ", dbTable, idField));
            HashMap<String, Object> delParam = new HashMap<>();
            delParam.put("delIds", delSQLIds);
            // With a parent key, a handler lacking fkField is skipped, so main table rows are not
            // deleted in that case.
            if (hasT) {
                String fkField = submitHandler.getString("fkField");
                if (OkConvertUtils.isEmpty(fkField)) {
                    continue;
                }
                delSQL.append(String.format(" and %s = :%s", fkField, fkField));
                delParam.put(fkField, pkValue);
            }
            log.info("[SubmitForm] 删除列表数据 sql: [{}] ; params: [{}]", delSQL, delParam);
            jmreportDynamicDbUtil.executeUpdate(dbSource, delSQL.toString(), delParam);
        }
    }

    /**
     * 保存单条记录（新增或更新）
     * @param submitHandler
     * @param selectedFieldMap
     * @param rowMap
     * @param mainId
     * @return 记录主键
     */
    private String saveRecord(JSONObject submitHandler, Map<String, JSONObject> selectedFieldMap, Map<String, Object> rowMap, String mainId) {
        // 为空直接返回
        if (OkConvertUtils.isEmpty(rowMap)) {
            // An empty or null row writes nothing and returns null.
            return null;
        }
        String dbTable = submitHandler.getString("dbTable");
        String dbSource = submitHandler.getString("dbSource");
        // The database type picks the placeholder form that buildParamExpression produces for each
        // column.
        String type = ReportUtil2.getDatabaseTypeByCode(dbSource);
        String idField = submitHandler.getString("idField");
        String idType = submitHandler.getString("idStrategy");
        boolean isMain = Boolean.TRUE.equals(submitHandler.getBoolean("isMain"));
        // Main tables never receive a foreign key value.
        String fkField = isMain ? "" : submitHandler.getString("fkField");
        if (OkConvertUtils.isEmpty(idType)) {
            // 默认使用雪花算法生成主键
            idType = "ASSIGN_ID";
        }
        List<Map<String, String>> updateCols = new ArrayList<>();
        HashMap<String, Object> params = new HashMap<>();
        // For each form field, every dbFieldBind entry that targets this handler's table adds a
        // column: the parameter is keyed by column name, and its value is read from the row by
        // form field key.
        selectedFieldMap.forEach((fieId, fieJson) -> {
            JSONArray bindTable = fieJson.getJSONArray("dbFieldBind");
            if (null != bindTable) {
                // 过滤符合条件的
                bindTable.stream().filter(Objects::nonNull).map(bind -> (JSONObject) bind).filter(filterBind -> {
                    String db = filterBind.getString("dbTable");
                    // A binding of "orders" matches on table name alone; a binding of "ds1,orders"
                    // must match both dbSource and dbTable.
                    String[] delVal = db.split(",");
                    if (delVal.length < 2) {
                        return db.equals(dbTable);
                    }
                    String dbSource2 = delVal[0];
                    String dbTable2 = delVal[1];
                    return dbSource2.equals(dbSource) && dbTable2.equals(dbTable);
                }).forEach(record -> {
                    String dbFiel = record.getString("dbField");
                    Object value = rowMap.get(fieId);
                    // Multi-value fields are stored as comma-joined text, e.g. [a, b] becomes
                    // "a,b".
                    if (value instanceof Collection) {
                        String valueStr = ((Collection<?>) value).stream().map(Object::toString).collect(Collectors.joining(","));
                        value = valueStr;
                    }
                    params.put(dbFiel, value);
                    Map<String, String> map = new HashMap<>();
                    map.put("dbField", dbFiel);
                    map.put("componentFlag", fieJson.getString("componentFlag"));
                    // componentFlag is kept so buildParamExpression can shape the placeholder for
                    // that component.
                    updateCols.add(map);
                });
            }
        });
        // 全部为空值 则表示不需要更新
        boolean checkEmpty = true;
        // If every bound value is empty the row is treated as unchanged and null is returned
        // without running SQL.
        for (Object value : params.values()) {
            if (OkConvertUtils.isNotEmpty(value)) {
                checkEmpty = false;
                break;
            }
        }
        if (checkEmpty) {
            return null;
        }
        // 判断是否为JMREPORT 该行数据是否是新插入的数据
        boolean isUpdate = true;
        // A row carrying jmRecordId already exists and is updated; without it the row is inserted.
        Object pkId = rowMap.get("jmRecordId");
        if (OkConvertUtils.isEmpty(pkId)) {
            isUpdate = false;
            // 新增时
            String id = "";
            // Any strategy other than ASSIGN_ID or ASSIGN_UUID leaves the id empty at this point.
            if (idType.equals("ASSIGN_ID")) {
                id = String.valueOf(SnowflakeIdWorker.generateId());
            } else if (idType.equals("ASSIGN_UUID")) {
                id = CodeSuffixGenerator.getInstance().generateUuid();
            }
            // A child insert under a parent stores mainId in fkField; with no fkField the child
            // takes mainId itself as its primary key.
            if (!isMain && OkConvertUtils.isNotEmpty(mainId)) {
                if (OkConvertUtils.isNotEmpty(fkField)) {
                    params.put(fkField, mainId);
                    updateCols.add(Collections.singletonMap("dbField", fkField));
                } else {
                    id = mainId;
                }
            }
            // Only the ATOMIC strategy may insert without an id; any other strategy with no id
            // throws.
            if (OkConvertUtils.isEmpty(id) && !"ATOMIC".equalsIgnoreCase(idType)) {
                throw new JimuReportException("请设置表[" + dbTable + "]的主键策略");
            }
            // 不为原子查询时 设置Id
            if (!"ATOMIC".equalsIgnoreCase(idType)) {
                params.put(idField, id);
                // The id column is added only if a form field does not already bind it, so it is
                // not listed twice in the INSERT.
                if (updateCols.stream().filter(update -> update.get("dbField").equals(idField)).count() < 1) {
                    updateCols.add(Collections.singletonMap("dbField", idField));
                }
            }
        } else if (isMain) {
            // 主表更新主键
            params.put(idField, pkId);
        } else {
            // For a child update with a parent, the primary key is bound only when it differs from
            // mainId; otherwise the WHERE clause falls back to fkField.
            if (OkConvertUtils.isNotEmpty(fkField) && OkConvertUtils.isNotEmpty(mainId)) {
                // 设置外键
                params.put(fkField, mainId);
                // 防止主键ID与外键ID相等时导致无法主键ID无法根据规则赋予
                if (!pkId.equals(mainId)) {
                    // 子表更新主键
                    params.put(idField, pkId);
                }
            } else {
                params.put(idField, pkId);
            }
        }
        // 添加审计字段 采取 数据源 + _ + 表名 作为缓存Key
        String cacheKey = dbSource + "_" + dbTable;
        List<Map<String, Object>> dsTableFields = (List<Map<String, Object>>) localCache.get(cacheKey);
        // An empty cached list is reloaded too; the expiry 3600 * 1000 is one hour in
        // milliseconds.
        if (OkConvertUtils.isEmpty(dsTableFields)) {
            // 缓存未命中时查询表字段
            dsTableFields = jmReportDbService.loadDsTableFields(dbSource, dbTable);
            // 默认一小时
            localCache.putWithExpiry(cacheKey, dsTableFields, 3600 * 1000);
        }
        // Runs before the SQL is built so that added audit columns appear in it.
        appendAuditFields(dsTableFields, updateCols, params, isUpdate);
        String execSQL = "";
        if (isUpdate) {
            // 更新SQL
            StringBuilder sb = new StringBuilder();
            String keyName = idField;
            // Example: a child row whose jmRecordId equals mainId has no id parameter, so it is
            // updated WHERE fk = :fk.
            if (params.containsKey(idField)) {
                keyName = idField;
            } else if (params.containsKey(fkField)) {
                keyName = fkField;
            }
            for (Map<String, String> colVal : updateCols) {
                String dbField = colVal.get("dbField");
                // The id column never appears in SET; it is matched ignoring case and used only in
                // the WHERE clause.
                if (dbField.equalsIgnoreCase(idField)) {
                    // 跳过主键
                    continue;
                }
                String s = ReportFormUtils.buildParamExpression(type, colVal, params);
                // A column whose expression comes back empty is left out of the statement.
                if (OkConvertUtils.isNotEmpty(s)) {
                    if (OkConvertUtils.isNotEmpty(sb)) {
                        sb.append(",");
                    }
                    sb.append(dbField).append("=").append(s);
                }
            }
            // Example: "UPDATE  orders SET name=:name,update_time=:update_time WHERE id = :id".
            execSQL = "UPDATE  " + dbTable + " SET " + sb + " WHERE " + keyName + " = :" + keyName;
            log.info("[SubmitForm] 更新数据 sql: [{}] ; params: [{}]", execSQL, params);
            jmreportDynamicDbUtil.executeUpdate(dbSource, execSQL, params);
        } else {
            // 新增SQL
            StringBuilder colSB = new StringBuilder();
            StringBuilder paramSB = new StringBuilder();
            for (Map<String, String> colVal : updateCols) {
                // Unlike the update, the id column is included here because the INSERT must supply
                // it.
                String s = ReportFormUtils.buildParamExpression(type, colVal, params);
                if (OkConvertUtils.isNotEmpty(s)) {
                    if (OkConvertUtils.isNotEmpty(colSB)) {
                        colSB.append(",");
                        paramSB.append(",");
                    }
                    colSB.append(colVal.get("dbField"));
                    paramSB.append(s);
                }
            }
            // Example: "INSERT INTO orders(name,id) VALUES(:name,:id)".
            execSQL = "INSERT INTO " + dbTable + "(" + colSB + ") VALUES(" + paramSB + ")";
            log.info("[SubmitForm] 新增数据 sql: [{}] ; params: [{}]", execSQL, params);
            jmreportDynamicDbUtil.executeInsert(dbSource, execSQL, params, idField);

        }
        // The key comes from params, so an insert with no id entry there returns the text "null".
        return String.valueOf(params.get(idField));
    }

    /**
     * 添加审计字段
     *
     * @param dsTableFields
     * @param updateCols
     * @param params
     * @param isUpdate      true 表示需要更新，否则为新增
     */
    private void appendAuditFields(List<Map<String, Object>> dsTableFields, List<Map<String, String>> updateCols, HashMap<String, Object> params, boolean isUpdate) {
        // Without table metadata or bound columns, no audit column is added.
        if (OkConvertUtils.isEmpty(dsTableFields)) {
            return;
        }
        if (OkConvertUtils.isEmpty(updateCols)) {
            return;
        }
        List<String> tableCols = new ArrayList<>();
        // 获取表字段
        for (Map<String, Object> tableCol : dsTableFields) {
            // Column names are read from the COLUMN_NAME entry of each metadata row.
            tableCols.add((String) tableCol.get("COLUMN_NAME"));
        }
        // 绑定的表字段
        List<String> bindCols = new ArrayList<>();
        for (Map<String, String> updateCol : updateCols) {
            bindCols.add(updateCol.get("dbField"));
        }
        // 填充审计字段
        if (!isUpdate) {
            // Table columns match only in all-lowercase or all-uppercase spelling, while the check
            // against bound columns ignores case; a bound audit column keeps the form's value.
            if (tableCols.contains("create_by") || tableCols.contains("CREATE_BY")) {
                // 不包含 然后插入
                if (bindCols.stream().noneMatch("create_by"::equalsIgnoreCase)) {
                    // When both spellings exist, the lowercase one is used.
                    String k = tableCols.contains("create_by") ? "create_by" : "CREATE_BY";
                    Map<String, String> map = new HashMap<>();
                    map.put("dbField", k);
                    updateCols.add(map);
                    params.put(k, jmReportTokenClient.getUsername());
                }
            }
            if (tableCols.contains("create_time") || tableCols.contains("CREATE_TIME")) {
                // 不包含 然后插入
                if (bindCols.stream().noneMatch("create_time"::equalsIgnoreCase)) {
                    String k = tableCols.contains("create_time") ? "create_time" : "CREATE_TIME";
                    Map<String, String> map = new HashMap<>();
                    map.put("dbField", k);
                    updateCols.add(map);
                    params.put(k, new Date());
                }
            }
        } else {
            // Updates fill only update_by and update_time; create columns are left untouched.
            if (tableCols.contains("update_by") || tableCols.contains("UPDATE_BY")) {
                // 不包含 然后插入
                if (bindCols.stream().noneMatch("update_by"::equalsIgnoreCase)) {
                    String k = tableCols.contains("update_by") ? "update_by" : "UPDATE_BY";
                    Map<String, String> map = new HashMap<>();
                    map.put("dbField", k);
                    updateCols.add(map);
                    params.put(k, jmReportTokenClient.getUsername());
                }
            }
            if (tableCols.contains("update_time") || tableCols.contains("UPDATE_TIME")) {
                // 不包含 然后插入
                if (bindCols.stream().noneMatch("update_time"::equalsIgnoreCase)) {
                    String k = tableCols.contains("update_time") ? "update_time" : "UPDATE_TIME";
                    Map<String, String> map = new HashMap<>();
                    map.put("dbField", k);
                    updateCols.add(map);
                    params.put(k, new Date());
                }
            }
        }

    }

    /**
     * 通过API提交数据
     *
     * @param submitHandler
     * @param submitData
     */
    private List<String> callApiSubmit(JSONObject submitHandler, SubmitData submitData) {
        String apiUrl = submitHandler.getString("apiUrl");
        // Serializing and reparsing turns SubmitData into a JSONObject body for the API call.
        JSONObject obj = JSONObject.parseObject(JSONObject.toJSONString(submitData));
        Result<?> result = ReportFormUtils.invokeFillApi(apiUrl, "1", obj, jmBaseConfig.getApiBasePath());
        List<String> ids = new ArrayList<>();
        if (result != null) {
            // A failed API result throws and stops the remaining handlers; a null result yields no
            // ids.
            if (!result.isSuccess()) {
                throw new JimuReportException(result.getMessage());
            }
            if (result.getResult() != null) {
                // The API's result is taken as the list of ids without checking its element type.
                ids = (List<String>) result.getResult();
            }
        }
        return ids;
    }

    /**
     * 通过JAVA提交数据
     *
     * @param submitHandler
     * @param submitData
     */
    private List<String> callJavaSubmit(JSONObject submitHandler, SubmitData submitData) {
        List<String> ids = new ArrayList<>();
        // The handler instance is resolved from the configured javaType and javaValue.
        ISubmitHandler iSubmitHandler = ReportFormUtils.getSubmitHandler(submitHandler.getString("javaType"), submitHandler.getString("javaValue"));
        try {
            Result<?> result = iSubmitHandler.doSubmit(submitData);
            if (!result.isSuccess()) {
                throw new JimuReportException(result.getMessage());
            } else {
                ids = (List<String>) result.getResult();
            }
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        }
        return ids;
    }

}
