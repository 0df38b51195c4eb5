/*
 * Saves a filled-in report form by loading the report's stored JSON configuration and reading two
 * things from it: the list of submit handlers and the fill-region field settings. The submitted
 * payload is normalised into a SubmitData, and each handler is run in order according to its type:
 * a Java bean, one SQL table, or an HTTP API. SQL tables receive the single-record data first, so
 * its first id can act as the parent key for grid rows. The grid rows are saved after that, and
 * removed grid rows are deleted last. Table column metadata is cached per data source and table so
 * that audit columns can be filled in.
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

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RandomStringUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.LocalCache;
import org.jeecg.modules.jmreport.form.util.JimuFormUtils;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring bean registered under this name. Every collaborator is field-injected, so the class
 * only works when Spring manages it, not when it is created with new.
 */
@Component("jimuFromSubmitHandler")
public class FormSubmitHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FormSubmitHandler.class);

    @Autowired
    JimuReportDao reportDao; //直接查询数据库

    @Autowired
    JmreportDynamicDbUtil jmreportDynamicDbUtil;

    /**
     * Supplies the API base path that submitByApi passes along with each API call.
     */
    @Autowired
    JmReportBaseConfig jmBaseConfig;
    @Autowired
    IJmReportDbService jmReportDbService;

    /**
     * Supplies the current username written into the create_by and update_by columns.
     */
    @Autowired
    JmReportTokenClient jmReportTokenClient;

    /**
     * Holds the column metadata list of each table under the key "dbKey_tableName" for one hour,
     * so that every saved row does not reload it.
     */
    @Autowired
    LocalCache localCache;

    /**
     * 填报提交
     *
     * @param data
     * @return
     */
    public Result<?> submitForm(JSONObject data) {
        // A missing report id ends the submission with an error before anything is loaded or
        // written.
        String reportId = data.getString("reportId");
        if (OkConvertUtils.isEmpty(reportId)) {
            return Result.error("报表id不能为空");
        }

        JSONObject submitDatas = data.getJSONObject("datas");
        // An empty "datas" object counts as success with no result body, and no handler is called.
        if (OkConvertUtils.isEmpty(submitDatas)) {
            return Result.OK();
        }
        //取数据提交配置
        JimuReport jimuReport = reportDao.get(reportId);
        // The parsed designer JSON holds both the submit handler configuration and the "rows"
        // layout that the fill regions are collected from.
        JSONObject reportJson = jimuReport.getJsonStrJson();
        //提交配置
        List<JSONObject> submitHandlers = JimuFormUtils.getSubmitHandlers(reportJson);
        // With no handlers configured there is nowhere to write the data, so the caller gets an
        // error.
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return Result.error("提交数据失败，请先配置【填报数据源】。");
        }
        // 填报区域配置
        Map<String, JSONObject> formSettings = JimuFormUtils.collectFillForms(reportJson.getJSONObject("rows"));
        //构建提交数据
        SubmitData datas = buildSubmitData(formSettings, submitDatas);
        /*提交数据到handler 由handler进行提交工作*/
        datas.setReportId(reportId);

        // Collects the ids returned to the client: the ids from handlers flagged isMain, plus the
        // ids that saveListRows reports.
        List<String> respData = new ArrayList<>();
        Map<String, Object> singleData = datas.getSingleData();
        /*存储主表数据单条id*/
        String singleDataId = null;
        for (JSONObject handler : submitHandlers) {
            String type = handler.getString("type");
            // A handler with no type is skipped, and so is an unknown type (see the else branch).
            // Neither changes respData or singleDataId.
            if (OkConvertUtils.isEmpty(type)) {
                continue;
            }
            List<String> ids = new ArrayList<>();
            // The type is matched after trimming and ignoring case, so " SQL " counts as sql in
            // this loop.
            if ("java".equalsIgnoreCase(type.trim())) {
                ids = submitByJavaHandler(handler, datas);
            } else if ("sql".equalsIgnoreCase(type.trim())) {
                // A SQL handler's parent id is the first id already collected from a main handler.
                // For that reason main handlers must be listed before their child tables.
                String mainId = respData.isEmpty() ? null : respData.get(0);
                String id = saveSqlRow(handler, formSettings, singleData, mainId);
                if (OkConvertUtils.isNotEmpty(id)) {
                    ids.add(id);
                }
            } else if ("api".equalsIgnoreCase(type.trim())) {
                ids = submitByApi(handler, datas);
            } else {
                continue;
            }
            // Java and API handlers may return a null result, which becomes an empty list so the
            // checks below cannot fail.
            if (ids == null) {
                ids = new ArrayList<>();
            }
            // isMain may be absent, and only an explicit true adds this handler's ids to the
            // response.
            Boolean isMain = handler.getBoolean("isMain");
            if (null != isMain && isMain) {
                respData.addAll(ids);
            }
            // Set only once and only while single-record data exists. If singleData was emptied,
            // grid rows are saved as standalone rows rather than as children.
            if (OkConvertUtils.isNotEmpty(singleData) && !ids.isEmpty() && OkConvertUtils.isEmpty(singleDataId)) {
                singleDataId = ids.get(0);
            }
        }
        // Only SQL handlers take part in grid saves and deletes. Java and API handlers see grid
        // data only through the SubmitData they received in the loop above.
        List<JSONObject> sqlHandlers = submitHandlers.stream().filter(jsonObject -> "sql".equalsIgnoreCase(jsonObject.getString("type"))).collect(Collectors.toList());
        //保存列表
        List<List<Map<String, Object>>> listData = datas.getListData();
        // Grid rows are saved after the single record so that singleDataId is already known and
        // can be written into fkField.
        if (OkConvertUtils.isNotEmpty(listData)) {
            List<String> ids = saveListRows(sqlHandlers, formSettings, listData, singleDataId);
            respData.addAll(ids);
        }
        //删除数据
        Map<String, List<String>> delIds = datas.getDelIds();
        // Deletions run last and use the same parent id to restrict which child rows they touch.
        if (OkConvertUtils.isNotEmpty(delIds)) {
            deleteListRows(reportJson, sqlHandlers, delIds, singleDataId);
        }
        return Result.OK(respData);
    }

    /**
     * @param formSettings
     * @param submitDatas
     * @return
     */
    private static SubmitData buildSubmitData(Map<String, JSONObject> formSettings, JSONObject submitDatas) {
        // Copies the three payload sections into a SubmitData: singleData, listData and delIds.
        // Field values are converted by JimuFormUtils.formatValues using the fill-region settings.
        SubmitData submitData = new SubmitData();

        if (submitDatas.containsKey("singleData")) {
            Map<String, Object> singleData = (Map<String, Object>) submitDatas.get("singleData");
            // A single record carrying only jmRecordId has no field values. It becomes null, so
            // SQL handlers skip it and no parent id is captured from it.
            if (singleData.size() == 1 && singleData.containsKey("jmRecordId")) {
                singleData = null;
            } else {
                singleData = JimuFormUtils.formatValues(formSettings, singleData);
            }
            submitData.setSingleData(singleData);
        }

        if (submitDatas.containsKey("listData")) {
            // Drops any grid group made of exactly one row whose only key is jmRecordId. Example:
            // [[{jmRecordId:"5"}]] is removed, while [[{jmRecordId:"5"},{name:"x"}]] is kept
            // whole. The remaining rows are then formatted one by one.
            List<List<Map<String, Object>>> listData = (List<List<Map<String, Object>>>) submitDatas.get("listData");
            listData = listData.stream().filter(innerList -> {
                if (innerList.size() == 1) {
                    Map<String, Object> innerData = innerList.get(0);
                    if (innerData.size() == 1 && innerData.containsKey("jmRecordId")) {
                        /*main transform => filter record,only  has key of jmRecordId*/
                        return  false;
                    }
                }
                return true;
            }).map(innerList -> innerList.stream().map(originMap -> JimuFormUtils.formatValues(formSettings, originMap)).collect(Collectors.toList())).collect(Collectors.toList());
            submitData.setListData(listData);
        }
        if (submitDatas.containsKey("delIds")) {
            // The delete ids are passed through unchanged, as a map from region key to the list of
            // ids in that region.
            Map<String, List<String>> delIds = (Map<String, List<String>>) submitDatas.get("delIds");
            submitData.setDelIds(delIds);
        }
        return submitData;
    }


    /**
     * 保存网格区域（多行）
     *
     * @param sqlHandlers  要保存的表
     * @param formSettings
     * @param listData
     * @param mainId       主表ID
     */
    private List<String> saveListRows(List<JSONObject> sqlHandlers, Map<String, JSONObject> formSettings, List<List<Map<String, Object>>> listData, String mainId) {
        // Returns the ids of rows saved in standalone mode, meaning no parent id was given.
        List<String> ids = new ArrayList<>();
        /*当前是否是子表数据*/
        boolean isSubList = OkConvertUtils.isNotEmpty(mainId);
        // Goes group by group, then row by row, then handler by handler, so a single row can be
        // written into several tables.
        for (List<Map<String, Object>> datas : listData) {
            for (Map<String, Object> data : datas) {
                //遍历保存到不同的表
                for (JSONObject sqlHandler : sqlHandlers) {
                    // In child mode, main tables and tables without a foreign key are skipped,
                    // because the single-record pass has already written them.
                    boolean isMain = Boolean.TRUE.equals(sqlHandler.getBoolean("isMain"));
                    //子表已经保存了主表信息，不在进行保存 跳过
                    if (isSubList && (isMain || OkConvertUtils.isEmpty(sqlHandler.getString("fkField")))) {
                        continue;
                    }
                    // In child mode nothing is added to ids, since isMain handlers were skipped
                    // above. Otherwise non-empty ids are added, and a main handler's id is added
                    // even when saveSqlRow returned null.
                    String id = saveSqlRow(sqlHandler, formSettings, data, mainId);
                    /*网格区域id，不需要返回*/
                    if ((!isSubList && OkConvertUtils.isNotEmpty(id)) || isMain)
                        ids.add(id);
                }
            }
        }
        return ids;
    }


    /**
     * 删除网格区域行记录
     *
     * @param sqlHandlers
     * @param delIds
     */
    private void deleteListRows(JSONObject reportJson, List<JSONObject> sqlHandlers, Map<String, List<String>> delIds, String mainId) {
        //表单设置
        Map<String, JimuFormUtils.FormRegion> formSettings4Query = JimuFormUtils.buildFormSettings(reportJson);
        // Maps a data-source-prefixed table name to the ids that should be deleted from that
        // table.
        Map<String, List<String>> delTableIdMap = new HashMap<>();
        // Region keys not found in the report's form settings are ignored. The return below skips
        // only the current region.
        delIds.forEach((key, ids) -> {
            if (formSettings4Query.containsKey(key)) {
                JimuFormUtils.FormRegion submitDataFromQuery = formSettings4Query.get(key);
                Map<String, JSONObject> formSettings = submitDataFromQuery.getFormSettings();
                if (formSettings.isEmpty()) {
                    return;
                }
                // Only the first dbFieldBind entry found among the region's field settings is
                // used, so each region resolves to one table.
                Optional<JSONObject> dbFieldBindOp = formSettings.values().stream()
                        .filter((jo) -> jo.containsKey("dbFieldBind"))
                        .flatMap(jsonObject -> jsonObject.getJSONArray("dbFieldBind").stream())
                        .filter(Objects::nonNull)
                        .map(JSONObject.class::cast)
                        .findFirst();
                if (dbFieldBindOp.isPresent()) {
                    JSONObject dbFieldBind = dbFieldBindOp.get();
                    String dbTable = dbFieldBind.getString("dbTable");
                    // A binding reads either "table" or "dbKey,table". Example: "ds1,orders" gives
                    // the key "ds1orders", and "orders" gives the key "orders".
                    String[] split = dbTable.split(",");
                    String bindDbKey = split.length < 2 ? "" : split[0];
                    String bindDbTable = split[split.length - 1];
                    delTableIdMap.put(bindDbKey + bindDbTable, ids);
                }

            }

        });

        /*当前是否是子表数据*/
        boolean isSubList = OkConvertUtils.isNotEmpty(mainId);
        for (JSONObject sqlHandler : sqlHandlers) {
            String tableName = sqlHandler.getString("dbTable");
            String dbKey = sqlHandler.getString("dbSource");
            String idField = sqlHandler.getString("idField");
            // Looks up the ids by data source plus table name first, then falls back to the bare
            // table name. Example: dbSource "ds1" with table "orders" tries "ds1orders" and then
            // "orders".
            List<String> willDelIds = delTableIdMap.getOrDefault(dbKey + tableName, delTableIdMap.get(tableName));
            if (OkConvertUtils.isEmpty(willDelIds)) {
                continue;
            }
            // The id list is bound as the named parameter :delIds inside the IN clause.
            StringBuilder sql = new StringBuilder(String.format("delete from %s where %s in (:delIds) ", tableName, idField));
            Map<String, Object> params = new HashMap<>();
            params.put("delIds", willDelIds);
            // In child mode the delete is also restricted to rows whose fkField equals the parent
            // id. Tables without a foreign key are skipped entirely.
            if (isSubList) {
                String fkField = sqlHandler.getString("fkField");
                if (OkConvertUtils.isNotEmpty(fkField)) {
                    sql.append(String.format(" and %s = :%s", fkField, fkField));
                    params.put(fkField, mainId);
                } else {
                    continue;
                }
            }
            LOG.debug("[SubmitForm] 删除列表数据 sql: [{}] ; params: [{}]", sql, params);
            // The parameters are handed over as a fresh HashMap.
            jmreportDynamicDbUtil.executeNamedUpdate(dbKey, sql.toString(), new HashMap<>(params));
        }
    }

    /**
     * 保存一行数据
     *
     * @param handler      具体某个表对应的 handler 配置
     * @param formSettings
     * @param data         一行数据，为系统字段
     * @param mainId
     * @return
     */
    private String saveSqlRow(JSONObject handler, Map<String, JSONObject> formSettings, Map<String, Object> data, String mainId) {
        // An empty row writes nothing and returns null, and callers treat that as "no id".
        if (OkConvertUtils.isEmpty(data)) {
            return null;
        }
        String tableName = handler.getString("dbTable");
        String dbKey = handler.getString("dbSource");
        // The database type of the data source is passed to toSqlValue to build each value
        // fragment.
        String databaseType = ReportUtil2.getDatabaseTypeByCode(dbKey);
        String idField = handler.getString("idField");
        String idStrategy = handler.getString("idStrategy");
        boolean isMain = Boolean.TRUE.equals(handler.getBoolean("isMain"));
        // A main table never gets a foreign key, even if one is configured.
        String fkField = isMain ? "" : handler.getString("fkField");
        if (OkConvertUtils.isEmpty(idStrategy)) {
            // When no id strategy is configured, a snowflake id is generated.
            idStrategy = "ASSIGN_ID";
        }
        //表字段与数据库字段映射
        List<Map<String, String>> dbFieldList = new ArrayList<>();
        // Holds the column-to-value pairs that are later bound as the named parameters of the
        // statement.
        HashMap<String, Object> newData = new HashMap<>();
        //获取数据库字段与表字段映射
        formSettings.forEach((fieldName, formSetting) -> {
            JSONArray dbFieldBinds = formSetting.getJSONArray("dbFieldBind");
            if (null != dbFieldBinds) {
                dbFieldBinds.stream()
                        .filter(Objects::nonNull)
                        .map(JSONObject.class::cast)
                        .filter((o) -> {
                            String dbTable = o.getString("dbTable");
                            String[] split = dbTable.split(",");
                            // "table" matches on the table name alone, while "dbKey,table" must
                            // match both parts. Example: "ds1,orders" matches dbSource ds1 with
                            // table orders, but not ds2.
                            if (split.length < 2) {
                                return dbTable.equals(tableName);
                            } else {
                                String bindDbKey = split[0];
                                String bindDbTable = split[1];
                                return bindDbKey.equals(dbKey) && bindDbTable.equals(tableName);
                            }
                        })
                        .forEach((o) -> {
                            String dbField = o.getString("dbField");
                            //获取表值
                            Object valueObj = data.get(fieldName);
                            if (valueObj instanceof Collection) {
                                valueObj = ((Collection<?>) valueObj).stream().map(Object::toString).collect(Collectors.joining(","));
                            }
                            newData.put(dbField, valueObj);
                            Map<String, String> dbFieldMap = new HashMap<>();
                            dbFieldMap.put("dbField", dbField);
                            dbFieldMap.put("componentFlag", formSetting.getString("componentFlag"));
                            dbFieldList.add(dbFieldMap);
                        });
            }
        });

        /*校验是否有有效数据,当作真正的插入数据*/
        boolean validData = false;
        // Only the bound field values are counted here, before any id or foreign key is added. A
        // row whose fields are all blank is therefore not written.
        for (Object value : newData.values()) {
            if (OkConvertUtils.isNotEmpty(value)) {
                validData = true;
                break;
            }
        }
        if (!validData) {
            // 有效字段都为空，跳过
            return null;
        }
        //   没有主键用系统自动生成
        boolean isEdit = true;
        // A jmRecordId in the row selects an UPDATE. Without one, the row is inserted.
        Object jmRecordId = data.get("jmRecordId");
        if (OkConvertUtils.isEmpty(jmRecordId)) {
            // 新增数据
            isEdit = false;
            Object idVal = "";
            // ASSIGN_ID uses a snowflake id and ASSIGN_UUID a compact UUID. Any other strategy
            // leaves the id empty.
            if (idStrategy.equals("ASSIGN_ID")) {
                idVal = String.valueOf(SnowflakeIdWorker.generateId());
            } else if (idStrategy.equals("ASSIGN_UUID")) {
                idVal = RandomStringUtil.getInstance().randomUuidCompact();
            }
            //该行不是主表数据，且主表的ID存在值
            if (!isMain && OkConvertUtils.isNotEmpty(mainId)) {
                if (OkConvertUtils.isNotEmpty(fkField)) {
                    newData.put(fkField, mainId);
                    dbFieldList.add(Collections.singletonMap("dbField", fkField));
                } else {
                    /*没有外键字段,所以当前的 ID 为主表 ID*/
                    idVal = mainId;
                }
            }
            // ATOMIC leaves the id to the database. For any other strategy an empty id stops the
            // save with an error. Example: strategy "INPUT" with no parent id throws.
            if (OkConvertUtils.isEmpty(idVal) && !"ATOMIC".equalsIgnoreCase(idStrategy)) {
                throw new JimuReportException("请设置表[" + tableName + "]的主键策略");
            }
            // The id column is added to the column list at most once, even if a form field is
            // already bound to it.
            if (!"ATOMIC".equalsIgnoreCase(idStrategy) ) {
                newData.put(idField, idVal);
                long count = dbFieldList.stream().filter(o -> o.get("dbField").equals(idField)).count();
                if (count < 1) {
                    dbFieldList.add(Collections.singletonMap("dbField", idField));
                }
            }
        } else {
            // A main row is updated by its jmRecordId. A child row sets the foreign key, and sets
            // the id only when jmRecordId differs from the parent id.
            if (isMain) {
                newData.put(idField, jmRecordId);
            } else if (OkConvertUtils.isNotEmpty(fkField) && OkConvertUtils.isNotEmpty(mainId)) {
                newData.put(fkField, mainId);
                if (!jmRecordId.equals(mainId)) {
                    newData.put(idField, jmRecordId);
                }
            } else {
                // fixme fkField 为空的时候，jmRecordId 是哪个表的主键?
                newData.put(idField, jmRecordId);
            }
        }
        //追加创建人/更新人及对应时间
        String tableDdlCacheKey = dbKey + "_"+ tableName;
        List<Map<String, Object>> ddlFields = (List<Map<String, Object>>) localCache.get(tableDdlCacheKey);
        if (OkConvertUtils.isEmpty(ddlFields)) {
            // On a cache miss the columns are read from the data source and kept for 3600*1000 ms,
            // which is one hour. A schema change in that time is not seen here.
            ddlFields = jmReportDbService.loadDsTableFields(dbKey, tableName);
            // 缓存一个小时
            localCache.putWithExpiry(tableDdlCacheKey, ddlFields, 3600 * 1000L);
        }
        // Adds creator or updater columns that exist in the table and that the form did not bind.
        appendAuditColumns(ddlFields, dbFieldList, newData, isEdit);

        String sql = "";
        if (isEdit) {
            StringBuilder updateFieldSql = new StringBuilder();
            // Filters by id when newData has one. Otherwise it filters by the foreign key, which
            // happens for a child row whose jmRecordId equals the parent id.
            String updateIdField = idField;
            if (newData.containsKey(idField)) {
                updateIdField = idField;
            } else if (newData.containsKey(fkField)) {
                updateIdField = fkField;
            }
            for (Map<String, String> fieldMap : dbFieldList) {
                String dbField = fieldMap.get("dbField");
                // The id column is left out of the SET list because it identifies the row.
                if (dbField.equalsIgnoreCase(idField)) {
                    continue;
                }
                // Columns whose value fragment comes back empty are left out of the statement.
                String valueSql = JimuFormUtils.toSqlValue(databaseType, fieldMap, newData);
                if (OkConvertUtils.isNotEmpty(valueSql)) {
                    if (OkConvertUtils.isNotEmpty(updateFieldSql)) {
                        updateFieldSql.append(",");
                    }
                    updateFieldSql.append(dbField).append("=").append(valueSql);
                }
            }
            // The WHERE value is bound by name from newData, the same map as the SET values.
            sql = "UPDATE  " + tableName + " SET " + updateFieldSql + " WHERE " + updateIdField + " = :" + updateIdField;
            LOG.debug("[SubmitForm] 更新数据 sql: [{}] ; params: [{}]", sql, newData);
            jmreportDynamicDbUtil.executeNamedUpdate(dbKey, sql, newData);
        } else {
            StringBuilder fieldsSql = new StringBuilder();
            StringBuilder fieldValSql = new StringBuilder();
            for (Map<String, String> fieldMap : dbFieldList) {
                String valueSql = JimuFormUtils.toSqlValue(databaseType, fieldMap, newData);
                if (OkConvertUtils.isNotEmpty(valueSql)) {
                    if (OkConvertUtils.isNotEmpty(fieldsSql)) {
                        fieldsSql.append(",");
                        fieldValSql.append(",");
                    }
                    String dbField = fieldMap.get("dbField");
                    fieldsSql.append(dbField);
                    fieldValSql.append(valueSql);
                }
            }
            sql = "INSERT INTO " + tableName + "(" + fieldsSql + ") VALUES(" + fieldValSql + ")";
            LOG.debug("[SubmitForm] 新增数据 sql: [{}] ; params: [{}]", sql, newData);
            // The insert receives the id column name along with the parameters from newData.
            jmreportDynamicDbUtil.executeInsertWithKey(dbKey, sql, newData, idField);
        }
        //返回数据ID
        return String.valueOf(newData.get(idField));
    }

    /**
     * Does nothing when the table's columns are unknown or the form binds no columns.
     */
    private void appendAuditColumns(List<Map<String, Object>> ddlFields, List<Map<String, String>> dbFieldList, HashMap<String, Object> newData, boolean isEdit) {
        if (OkConvertUtils.isEmpty(ddlFields)) {
            return;
        }
        if (OkConvertUtils.isEmpty(dbFieldList)) {
            return;
        }
        // 比较差异 sql 为准
        List<String> ddlFieldArr = new ArrayList<>();
        // Column names come from the COLUMN_NAME entry of each metadata row.
        for (Map<String, Object> ddlField : ddlFields) {
            Object fieldName = ddlField.get("COLUMN_NAME");
            ddlFieldArr.add((String) fieldName);
        }
        List<Object> dbFieldArr = new ArrayList<>();
        for (Map<String, String> dbField : dbFieldList) {
            dbFieldArr.add(dbField.get("dbField"));
        }
        // An insert fills create_by and create_time, and an update fills update_by and
        // update_time. Example: a table with CREATE_TIME and no binding for it gets CREATE_TIME
        // set to the current time.
        if (!isEdit) {
            if ((ddlFieldArr.contains("create_by") || ddlFieldArr.contains("CREATE_BY")) && !dbFieldArr.contains("create_by")) {
                // Whichever spelling the table uses, lowercase or uppercase, becomes the column
                // name. Lowercase wins if both are present.
                String fileName = ddlFieldArr.contains("create_by") ? "create_by" : "CREATE_BY";
                Map<String, String> dbFieldMap = new HashMap<>();
                dbFieldMap.put("dbField", fileName);
                dbFieldList.add(dbFieldMap);
                // The creator is the username reported by the token client for the current
                // request.
                newData.put(fileName, jmReportTokenClient.getUsername());
            }
            if ((ddlFieldArr.contains("create_time") || ddlFieldArr.contains("CREATE_TIME")) && !dbFieldArr.contains("create_time")) {
                String fileName = ddlFieldArr.contains("create_time") ? "create_time" : "CREATE_TIME";
                Map<String, String> dbFieldMap = new HashMap<>();
                dbFieldMap.put("dbField", fileName);
                dbFieldList.add(dbFieldMap);
                newData.put(fileName, new Date());
            }
        } else {
            if ((ddlFieldArr.contains("update_by") || ddlFieldArr.contains("UPDATE_BY")) && !dbFieldArr.contains("update_by")) {
                String fileName = ddlFieldArr.contains("update_by") ? "update_by" : "UPDATE_BY";
                Map<String, String> dbFieldMap = new HashMap<>();
                dbFieldMap.put("dbField", fileName);
                dbFieldList.add(dbFieldMap);
                newData.put(fileName, jmReportTokenClient.getUsername());
            }
            if ((ddlFieldArr.contains("update_time") || ddlFieldArr.contains("UPDATE_TIME")) && !dbFieldArr.contains("update_time")) {
                String fileName = ddlFieldArr.contains("update_time") ? "update_time" : "UPDATE_TIME";
                Map<String, String> dbFieldMap = new HashMap<>();
                dbFieldMap.put("dbField", fileName);
                dbFieldList.add(dbFieldMap);
                newData.put(fileName, new Date());
            }

        }
    }


    /**
     * 用API提交
     *
     * @param handler
     * @param datas
     * @return
     */
    private List<String> submitByApi(JSONObject handler, SubmitData datas) {
        // The fixed method code "1" is always used for fill API calls.
        String apiMethod = "1";
        String apiUrl = handler.getString("apiUrl");
        // SubmitData is serialised and parsed back into a JSONObject to become the request body,
        // sent relative to the configured base path.
        Result result = JimuFormUtils.callFillApi(apiUrl, apiMethod, JSONObject.parseObject(JSONObject.toJSONString(datas)), jmBaseConfig.getApiBasePath());
        List<String> ids = new ArrayList<>();
        if (result != null) {
            // The result body is read as a list of ids, and a null result gives an empty list.
            ids = (List<String>) result.getResult();
        }
        return ids;
    }

    /**
     * 用JAVA提交
     *
     * @param handler
     * @param datas
     * @return
     */
    private List<String> submitByJavaHandler(JSONObject handler, SubmitData datas) {
        List<String> ids = new ArrayList<>();
        //创建bean 并赋值
        ISubmitHandler javaHandlerBean = JimuFormUtils.createSubmitHandler(handler.getString("javaType"), handler.getString("javaValue"));
        try {
            //调用提供了java方法
            Result result = javaHandlerBean.doSubmit(datas);
            // A failed result is turned into an exception so that its message reaches the caller.
            if (!result.isSuccess()) {
                throw new JimuReportException(result.getMessage());
            }
            ids = (List<String>) result.getResult();
        } catch (Throwable t) {
            LOG.error(t.getMessage(), t);
            throw new JimuReportException(t.getMessage());
        }
        return ids;
    }


}
