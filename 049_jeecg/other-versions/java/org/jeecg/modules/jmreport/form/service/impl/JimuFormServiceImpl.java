/*
 * Serves fill-in report forms. submit forwards posted data to FormSubmitHandler, repeatCheck tests
 * a field value for duplicates, and fillInRender sets default values and loads stored records back
 * into the report JSON. Loading reads the report's submit handlers, merges all sql handlers into
 * one group, and queries each handler by type: a Java ISubmitHandler, an HTTP API, or SQL on a
 * named data source. fillFormData then writes the single record into the non-repeating form
 * settings and copies each repeating row group once per list record, pushing later rows down. The
 * report JSON passed in is changed in place and then returned.
 */
package org.jeecg.modules.jmreport.form.service.impl;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.ISubmitHandler;
import org.jeecg.modules.jmreport.api.vo.SubmitData;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.form.util.ReportFormUtils;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.jeecg.modules.jmreport.form.submit.FormSubmitHandler;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 简单表单
 */
@Service("jimuFormService")
@Slf4j
public class JimuFormServiceImpl implements IJimuFormService {

    @Autowired
    FormSubmitHandler jimuFromSubmitHandler;

    @Autowired
    JimuReportDao reportDao;

    /**
     * Supplies the base path used when form APIs are invoked.
     */
    @Autowired
    JmReportBaseConfig jmBaseConfig;

    /**
     * Runs named-parameter SQL against a data source chosen by its configured name.
     */
    @Autowired
    DynamicDbUtil jmreportDynamicDbUtil;

    /**
     * Saving is done entirely by FormSubmitHandler.
     */
    @Override
    public Result<?> submit(JSONObject data) {
        return jimuFromSubmitHandler.submit(data);
    }

    /**
     * The ids pick the stored records; when the report has no submit handlers, it is left
     * unchanged.
     */
    @Override
    public void querySubmitData(JSONObject reportJson, List<String> dataIds) {
        //先加载作者配置的表单设置
        List<JSONObject> submitHandlers = ReportFormUtils.getSubmitHandlers(reportJson);
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return;
        }

        // 找到字段-单元格 的映射
        Map<String, ReportFormUtils.SubmitDataFromQuery> descMap = ReportFormUtils.buildSubmitDataMap(reportJson);


        // sql类型的配置合并为一组，统一查询
        List<JSONObject> principals = new ArrayList<>();
        JSONObject sqlpp = null;
        // The first sql handler stands in for all of them. It gets a "handlers" list holding
        // itself and every later sql handler, so loadSubmitData queries every SQL table in one
        // pass, at the position of the first sql handler.
        for (JSONObject handler : submitHandlers) {
            if ("sql".equalsIgnoreCase(handler.getString("type").trim())) {
                if (null == sqlpp) {
                    sqlpp = handler;
                    sqlpp.put("handlers", new ArrayList<>());
                    principals.add(sqlpp);
                }
                List<JSONObject> jsonObjects = (List<JSONObject>) sqlpp.get("handlers");
                jsonObjects.add(handler);
            } else {
                principals.add(handler);
            }
        }

        // 主表查询得到的单条数据，传给后续的sql查询合并使用
        Map<String, Object> mainRecord = null;

        // The single record from the handler flagged isMain is handed to the sql group. A main
        // record loaded by a Java or API handler listed before the sql group therefore becomes the
        // base that SQL results only complete.
        for (JSONObject handler : principals) {
            SubmitData submitData = null;
            String type = handler.getString("type");
            if ("java".equalsIgnoreCase(type.trim())) {
                submitData = queryJavaData(handler, dataIds);
            } else if ("sql".equalsIgnoreCase(type.trim())) {
                submitData = loadSubmitData(handler, descMap, dataIds, mainRecord);
            } else if ("api".equalsIgnoreCase(type.trim())) {
                submitData = queryApiData(handler, dataIds);
            }

            if (Boolean.TRUE.equals(handler.getBoolean("isMain")) && null != submitData) {
                mainRecord = submitData.getSingleData();
            }
            fillFormData(reportJson, descMap, submitData);
        }

    }

    /**
     * 把数据库查询处理的数据替换到模版中
     *
     * @param reportJson
     * @param descMap
     * @param submitData
     */
    private void fillFormData(JSONObject reportJson, Map<String, ReportFormUtils.SubmitDataFromQuery> descMap, SubmitData submitData) {
        // A null or empty result changes nothing. Settings under key "-1" are the non-repeating
        // fields and take the single record, while every other key is a repeating group whose
        // number is its preferred index into listData.
        if (OkConvertUtils.isEmpty(submitData)) {
            return;
        }
        if (descMap.containsKey("-1")) {
            ReportFormUtils.SubmitDataFromQuery submitDataFromQuery = descMap.get("-1");
            Map<String, Object> singleData = submitData.getSingleData();
            fillFieldValues(submitDataFromQuery.getFormSettings(), singleData);
        }
        List<List<Map<String, Object>>> listData = submitData.getListData();
        if (OkConvertUtils.isEmpty(listData)) {
            return;
        }

        // Counts the rows added by earlier groups; an AtomicInteger is used because the lambda
        // cannot reassign a local variable.
        AtomicInteger i = new AtomicInteger(0);
        // 遍历每一组listData，找一个对应的填充进去
        descMap.forEach((k, submit) -> {
            if ("-1".equals(k)) {
                return;
            }
            List<Map<String, Object>> records = findMatchingRecordList(listData, submit.getFormSettings(), Integer.parseInt(k));
            if (OkConvertUtils.isEmpty(records)) {
                return;
            }

            // 第一步：按前面各组已新增的行数，把本组的位置往下“挪”
            submit.shiftRows(i.get());

            // 第二步取出需要新增处理的行
            List<String> rowJsons = new ArrayList<>();
            // Rows are kept as JSON strings so that each repetition parses into fresh objects
            // instead of sharing one row.
            int[][] group = submit.getGroup();
            JSONObject jsonObject = reportJson.getJSONObject("rows");
            // group[0][0] and group[1][0] are the group's first and last rows, and only rows that
            // exist in the template are taken.
            for (int o = group[0][0]; o <= group[1][0]; o++) {
                if (jsonObject.containsKey(o + "")) {
                    rowJsons.add(jsonObject.getJSONObject(o + "").toJSONString());
                }
            }
            // 第三步循环生成行数据
            for (int m = 0; m < records.size(); m++) {
                // Record m fills repetition m. The first repetition uses the template rows and
                // later ones use inserted copies, and every record is marked as a copy so its
                // fields get record-specific names.
                fillFieldValuesWithIndex(expandRows(reportJson, submit, rowJsons, m), records.get(m), true);
            }
            // Example: a two-row group with three records inserts 2*(3-1)=4 rows, so later groups
            // are shifted down by 4.
            i.addAndGet(rowJsons.size() * (records.size() - 1));
        });
    }

    /**
     * 扩展行数据
     *
     * @param reportJson 报表json
     * @param submit     记录了group信息，方便定位需要重复哪部分
     * @param rowJsons   需要重复的行json
     * @param index      是第几次扩展了
     * @return
     */
    private Map<String, JSONObject> expandRows(JSONObject reportJson, ReportFormUtils.SubmitDataFromQuery submit, List<String> rowJsons, int index) {
        // For index 0 the existing group rows are used. For index n, the block starts n*rowCount
        // rows below the group start, existing rows from that point move down by rowCount, and the
        // parsed copies are inserted. Example: group rows 5-6 with index 1 gives minRow 7 and
        // maxRow 8, and old rows 7 and later move to 9 and later.
        JSONObject allRows = reportJson.getJSONObject("rows");

        JSONObject oldRow = reportJson.getJSONObject("recordSubTableOrCollection");
        // 取出行范围需要更新下范围
        JSONObject range = oldRow.getJSONArray("range").getJSONObject(submit.getIx());
        JSONArray rangeArray = oldRow.getJSONArray("record");
        int[][] group = submit.getGroup();
        // 设置这一组增加的所有行，需要更新范围至下方
        int rangeIndex = index * rowJsons.size();
        int minRow = group[0][0] + rangeIndex;
        int maxRow = group[1][0] + rangeIndex;
        // The group's range keeps its start while its end grows with each repetition, so after the
        // last copy it covers the whole expanded block.
        range.put("sri", group[0][0]);
        range.put("eri", maxRow);

        // 记录新增的可编辑区域
        JSONObject rc = new JSONObject();
        // Each repetition also adds its own editable rectangle to "record", spanning the group's
        // columns.
        rc.put("sri", minRow);
        rc.put("sci", group[0][1]);
        rc.put("eri", maxRow);
        rc.put("eci", group[1][1]);
        rangeArray.add(rc);

        JSONObject sections = new JSONObject();
        if (index > 0) {
            // 非首次：把起始行及以下的行下移，再插入复制的行
            JSONObject newRows = new JSONObject();
            // Rows are rebuilt into a new object, so a shifted key is never written over a row
            // that has not been moved yet.
            allRows.forEach((k, v) -> {
                int rk = Integer.parseInt(k);
                rk = rk >= minRow ? rk + rowJsons.size() : rk;
                newRows.put(rk + "", v);
            });
            for (int rii = 0; rii < rowJsons.size(); rii++) {
                int rIndex = minRow + rii;
                JSONObject row = JSONObject.parseObject(rowJsons.get(rii));
                newRows.put(rIndex + "", row);
                sections.put(rIndex + "", row);
            }
            reportJson.put("rows", newRows);
        } else {
            // 首次：直接使用原有的行
            for (int rk = minRow; rk <= maxRow; rk++) {
                if (allRows.containsKey(rk + "")) {
                    JSONObject row = allRows.getJSONObject(rk + "");
                    sections.put(rk + "", row);
                }
            }
        }
        // Form settings are read from the rows collected in sections, which are the same row
        // objects that "rows" now holds.
        return ReportFormUtils.getFillFormMap(sections);
    }

    /**
     * 获取对应表单配置的记录
     *
     * @param listData     每一项都是一个查询附表获取的列表数据
     * @param formSettings 是表单配置项
     * @param groupIndex   预计应该是第几组，先根据分组尝试获取，获取不到再去其它组找
     * @return
     */
    private List<Map<String, Object>> findMatchingRecordList(List<List<Map<String, Object>>> listData, Map<String, JSONObject> formSettings, int groupIndex) {
        // 拿到这里的所有表单字段，容易比较
        Map<String, JSONObject> fieldSettings = formSettings.entrySet().stream().filter(row -> OkConvertUtils.isNotEmpty(row.getValue()))
                .collect(Collectors.toMap(entry -> entry.getKey().toLowerCase(), Map.Entry::getValue));

        // Field names are compared in lower case, so a column returned as ORDERNO still matches
        // field orderNo, and settings with empty values are left out. Two setting keys that differ
        // only in case make Collectors.toMap throw IllegalStateException. The list at groupIndex
        // is tried first and then every other list in order; a list matches when any key of its
        // first record is a form field, and null means no list matched.
        Map<String, Object> matchingRecordMap = new LinkedHashMap<>();

        // 先去查询第 n 组，看字段是否有相同
        if (listData.size() > groupIndex) {
            List<Map<String, Object>> subListData = listData.get(groupIndex);
            if (OkConvertUtils.isNotEmpty(subListData)) {
                Set<String> fields = subListData.get(0).keySet();
                for (String field : fields) {
                    if (fieldSettings.containsKey(field.toLowerCase())) {
                        return subListData;
                    }
                }
            }

        }
        // 下面外循环处理，必须是不在初始组中查找
        for (int i = 0; i < listData.size(); i++) {
            if (i == groupIndex) {
                continue;
            }
            List<Map<String, Object>> subListData = listData.get(i);
            if (OkConvertUtils.isEmpty(subListData)) {
                continue;
            }
            Set<String> fields = subListData.get(0).keySet();
            for (String field : fields) {
                if (OkConvertUtils.isNotEmpty(subListData) && fieldSettings.containsKey(field.toLowerCase())) {
                    return subListData;
                }
            }
        }
        return null;
    }

    /**
     * 填充表单字段
     *
     * @param formSettings 表单配置项
     * @param fieldValues  字段值
     */
    private static void fillFieldValues(Map<String, JSONObject> formSettings, Map<String, Object> fieldValues) {
        // Used for the non-repeating fields, which keep their plain field names.
        fillFieldValuesWithIndex(formSettings, fieldValues, false);
    }

    /**
     * 填充表单字段，isCopy 为 true 时给字段加上记录标识，用于区分复制出来的多组相同行
     */
    private static void fillFieldValuesWithIndex(Map<String, JSONObject> formSettings, Map<String, Object> fieldValues, boolean isCopy) {
        // Sets each form setting's value from fieldValues by setting key, formatting dates and
        // splitting multi-value components into arrays. For copies, recordIndex comes from the
        // jmRecordId column (the id alias added by buildSelectColumns) or else a new snowflake id.
        // Field "name" with jmRecordId 42 becomes "name_42", while originField keeps "name".
        if (OkConvertUtils.isEmpty(fieldValues)) {
            return;
        }

        String recordIndex = null;
        if (fieldValues.containsKey("jmRecordId")) {
            recordIndex = fieldValues.get("jmRecordId").toString();
        } else if (isCopy) {
            recordIndex = String.valueOf(SnowflakeIdWorker.generateId());
        }
        String finalRecordIndex = recordIndex;
        formSettings.forEach((k, v) -> {
            Object value = fieldValues.get(k);
            // 日期格式化，多选处理，格式化显示
            if (OkConvertUtils.isNotEmpty(v) && OkConvertUtils.isNotEmpty(v.getString("componentFlag")) && OkConvertUtils.isNotEmpty(value)) {
                switch (v.getString("componentFlag")) {
                    case "DatePicker-date":
                    case "DatePicker-time":
                        String dateFormat = v.getString("dateFormat");
                        // LocalDateTime and LocalDate values are formatted with the setting's
                        // dateFormat. A Long is read as epoch milliseconds, a String is parsed
                        // with the matching DateUtils format, and any other type must already be a
                        // Date for the cast.
                        if (value instanceof LocalDateTime) {
                            value = ((LocalDateTime) value).format(DateTimeFormatter.ofPattern(dateFormat));
                        } else if (value instanceof LocalDate) {
                            value = ((LocalDate) value).format(DateTimeFormatter.ofPattern(dateFormat));
                        } else {
                            if (value instanceof Long) {
                                value = new Date((Long) value);
                            } else if (value instanceof String) {
                                value = DateUtils.parseDate((String) value, DateUtils.getDateFormat(dateFormat));
                            }
                            value = DateUtils.formatDate((Date) value, dateFormat);
                        }
                        break;
                    case "JSelect":
                        // Only a multiple JSelect is split, so "a,b" becomes ["a","b"] while a
                        // single select keeps its text.
                        if (v.getBooleanValue("multiple")) {
                            value = String.valueOf(value).split(",");
                        }
                        break;
                    case "JSelectTree":
                    case "JDepartment":
                    case "JRole":
                    case "JUser":
                    case "JUploadImage":
                    case "JUploadFile":
                    case "JAreaLinkage":
                    case "JCheckbox":
                        value = String.valueOf(value).split(",");
                        break;
                    default:
                        break;
                }
            }
            // A setting that already has a non-empty value keeps it; the fetched value is used
            // only where none exists.
            if (OkConvertUtils.isEmpty(v.get("value")) || !v.containsKey("value")) {
                v.put("value", value);
            }

            if (isCopy) {
                v.put("recordIndex", finalRecordIndex);
                v.put("field", k + "_" + finalRecordIndex);
                v.put("originField", k);
            }
        });
    }

    /**
     * 通过sql查询表单数据：先查询主表单条数据，再查询各组的明细数据
     *
     * @param dataIds 数据id
     * @return
     */
    private SubmitData loadSubmitData(JSONObject principal, Map<String, ReportFormUtils.SubmitDataFromQuery> descMap, List<String> dataIds, Map<String, Object> forkedMap) {
        // Without ids, nothing is queried and null is returned. The first pass builds the single
        // record for the non-repeating fields from each SQL table in turn. The second pass queries
        // every table once per repeating group and stores each non-empty result as one listData
        // entry, so entries follow table-by-group order rather than group numbers. That is why
        // findMatchingRecordList falls back to matching by field names.
        if (OkConvertUtils.isEmpty(dataIds)) {
            return null;
        }

        // 已有的主表数据，作为合并的基础
        Map<String, Object> firstMap = forkedMap;

        List<JSONObject> tables = (List<JSONObject>) principal.get("handlers");
        SubmitData sourceDate = new SubmitData();

        // 把所有报表绑定字段都取出
        for (JSONObject table : tables) {
            String dbTable = table.getString("dbTable");
            String dbSource = table.getString("dbSource");
            Boolean isMain = table.getBoolean("isMain");
            String tableFk = table.getString("fkField");
            String idField = table.getString("idField");
            String targetIdField = idField;
            // 非主表且配置了外键时，按外键查询
            if (!isMain && OkConvertUtils.isNotEmpty(tableFk)) {
                targetIdField = tableFk;
            }

            // 查询主表单条数据
            if (descMap.containsKey("-1")) {
                ReportFormUtils.SubmitDataFromQuery submitDataFromQuery = descMap.get("-1");
                Map<String, JSONObject> formSettings = submitDataFromQuery.getFormSettings();
                if (OkConvertUtils.isNotEmpty(submitDataFromQuery.getFormSettings())) {
                    StringBuilder selectFields = buildSelectColumns(formSettings, dbTable, idField, dbSource);
                    String s = String.format("select %s from %s where %s = :dataId", selectFields, dbTable, targetIdField);
                    // Only the first id is used for the single record, and only the first returned
                    // row is kept.
                    List<Map<String, Object>> maps = jmreportDynamicDbUtil.findList(dbSource, s, Collections.singletonMap("dataId", dataIds.get(0)));
                    Map<String, Object> firstRecord = OkConvertUtils.isEmpty(maps) ? new HashMap<>() : maps.get(0);
                    // The first non-empty result becomes the base, and later tables only fill keys
                    // that are missing or empty. When forkedMap was given, the merge writes into
                    // that map.
                    if (OkConvertUtils.isEmpty(firstMap)) {
                        // 还没有主表数据时直接使用
                        firstMap = firstRecord;
                        continue;
                    }
                    for (Map.Entry<String, Object> entry : firstRecord.entrySet()) {
                        String key = entry.getKey();
                        Object sourceVal = entry.getValue();
                        if (firstMap.containsKey(key) && !OkConvertUtils.isEmpty(firstMap.get(key))) {
                            continue;
                        }
                        firstMap.put(key, sourceVal);
                    }
                }
            }
        }
        sourceDate.setSingleData(firstMap);

        // 再把所有从表记录以集合的方式把他的属性集合塞到一个list中
        for (JSONObject table : tables) {
            String dbTable = table.getString("dbTable");
            String dbSource = table.getString("dbSource");
            String tableFk = table.getString("fkField");
            String idField = table.getString("idField");


            descMap.forEach((k, submitDataFromQuery) -> {
                if ("-1".equals(k)) {
                    return;
                }

                StringBuilder selectFields = buildSelectColumns(submitDataFromQuery.getFormSettings(), dbTable, idField, dbSource);
                List<Map<String, Object>> maps = new ArrayList<>();
                // 有主表数据时按外键查询明细，否则按id集合查询
                if (OkConvertUtils.isNotEmpty(sourceDate.getSingleData())) {
                    if (OkConvertUtils.isEmpty(tableFk)) {
                        return;
                    }
                    String s = String.format("SELECT %s FROM %s WHERE %s = :dataId ORDER BY %s", selectFields, dbTable, tableFk, idField);
                    maps = jmreportDynamicDbUtil.findList(dbSource, s, Collections.singletonMap("dataId", dataIds.get(0)));
                } else {
                    String s = String.format("select %s from %s where %s in (:dataIds) ORDER BY %s", selectFields, dbTable, idField, idField);
                    maps = jmreportDynamicDbUtil.findList(dbSource, s, Collections.singletonMap("dataIds", dataIds));
                }
                // A row holding only jmRecordId comes from a table with no fields bound to this
                // group, so such rows are dropped.
                maps = maps.stream().filter(row -> row.size() != 1 || !row.containsKey("jmRecordId")).collect(Collectors.toList());

                if (!maps.isEmpty()) {
                    sourceDate.addListData(maps);
                }
            });

        }

        return sourceDate;
    }


    /**
     * Builds the select list from the id column aliased as jmRecordId, then one "dbField as
     * formField" per binding to this table. A binding's dbTable is either "source,table", which
     * must match both dbSource and dbTable, or just the table name. Example: idField "id" with
     * binding "ds1,orders" and "order_no" on field orderNo gives "id as jmRecordId,order_no as
     * orderNo".
     */
    private static StringBuilder buildSelectColumns(Map<String, JSONObject> formSettings, String dbTable, String idField, String dbSource) {
        StringBuilder selectFields = new StringBuilder();
        selectFields.append(String.format("%s as %s", idField, "jmRecordId"));
        formSettings.forEach((field, item) -> {
            JSONArray fields = item.getJSONArray("dbFieldBind");
            if (null == fields) {
                return;
            }
            fields.stream().filter(Objects::nonNull).map(t -> (JSONObject) t)
                    .filter(table -> {
                        // 配置格式为 数据源,表名 或只有表名
                        String dbTableSetting = table.getString("dbTable");
                        String[] tableInfo = dbTableSetting.split(",");
                        if (tableInfo.length < 2) {
                            return dbTableSetting.equals(dbTable);
                        }
                        String dbAlias = tableInfo[0];
                        String dbTableAlias = tableInfo[1];
                        return dbAlias.equals(dbSource) && dbTableAlias.equals(dbTable);
                    }).forEach(table -> {
                        String dbField = table.getString("dbField");
                        if (OkConvertUtils.isNotEmpty(selectFields)) {
                            selectFields.append(",");
                        }
                        selectFields.append(dbField).append(" as ").append(field);
                    });
        });
        return selectFields;
    }

    /**
     * 通过自定义接口url获取数据
     *
     * @param principal
     * @param dataIds
     * @return
     */
    private SubmitData queryApiData(JSONObject principal, List<String> dataIds) {
        // Sends the ids as one comma-joined string under "dataIds" and converts the API's result
        // object to SubmitData. A null response yields null, which fillFormData ignores.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("dataIds", String.join(",", dataIds));
        Result r = ReportFormUtils.invokeFillApi(principal.getString("apiUrl"), "0", jsonObject, jmBaseConfig.getApiBasePath());
        SubmitData submitData = null;
        if (null != r) {
            submitData = JSONObject.toJavaObject((JSONObject) r.getResult(), SubmitData.class);
        }
        return submitData;
    }

    /**
     * 通过java自定义类获取数据
     *
     * @param jsonObject 提交配置
     * @param dataIds    数据id
     * @return
     */
    private SubmitData queryJavaData(JSONObject jsonObject, List<String> dataIds) {
        // Resolves the handler from javaType and javaValue. An unsuccessful Result becomes a
        // JimuReportException, and any failure is logged and rethrown as a JimuReportException
        // carrying its message.
        ISubmitHandler handler = ReportFormUtils.getSubmitHandler(jsonObject.getString("javaType"), jsonObject.getString("javaValue"));
        SubmitData submitData;
        try {
            Result<?> result = handler.queryByIds(dataIds);
            if (!result.isSuccess()) {
                throw new JimuReportException(result.getMessage());
            }
            submitData = (SubmitData) result.getResult();
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        }
        return submitData;
    }

    @Override
    public void initFormSetting(JSONObject reportJson) {
        // Rewrites every string defaultValue in the rows' form settings: "$" becomes "#" and
        // system parameters are substituted in. An expression left whole, such as "#{a.b}" when
        // nothing replaced it, is cleared to "".
        Map<String, Object> systemParam = ApiUrlUtil.getSystemParam();

        Map<String, JSONObject> descMap = ReportFormUtils.getFillFormMap(reportJson.getJSONObject("rows"));
        descMap.values().forEach(fi -> {
            if (fi.get("defaultValue") instanceof String dv) {
                if (OkConvertUtils.isNotEmpty(dv)) {
                    // 把$转化成#
                    if (dv.contains("$")) {
                        dv = dv.replaceAll("\\$", "#");
                    }
                    dv = ApiUrlUtil.replaceParams(dv, systemParam);
                    // 未被替换的表达式处理成空
                    if (dv.matches("^[#$]\\{\\s*([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)\\}$")) {
                        dv = "";
                    }
                    fi.put("defaultValue", dv);
                }
            }
        });
    }

    /**
     * Returns true when the value is not a duplicate. An empty value counts as unique, while a
     * missing report id or field throws.
     */
    @Override
    public boolean repeatCheck(String reportId, String field, String value, String dataId) {
        if (OkConvertUtils.isEmpty(reportId)) {
            throw new JimuReportException("报表id不能为空");
        } else if (OkConvertUtils.isEmpty(field)) {
            throw new JimuReportException("字段不能为空");
        } else if (OkConvertUtils.isEmpty(value)) {
            return true;
        }

        // 查询报表配置的表单提交信息
        JSONObject jsonObject = reportDao.get(reportId).getJsonStrJson();
        List<JSONObject> submitHandlers = ReportFormUtils.getSubmitHandlers(jsonObject);
        if (OkConvertUtils.isEmpty(submitHandlers)) {
            return true;
        }

        // 自定义java类和API的重复处理
        for (JSONObject handler : submitHandlers) {
            // Java and API handlers are asked first, and the first one reporting a duplicate
            // decides; other types are left for the SQL check.
            String type = handler.getString("type");
            if (OkConvertUtils.isEmpty(type)) {
                continue;
            }
            List<List<Map<String, Object>>> ds = new ArrayList<>();
            boolean cc;
            if ("java".equalsIgnoreCase(type.trim())) {
                cc = checkRepeatByJava(handler, field, value, dataId);
            } else if ("api".equalsIgnoreCase(type.trim())) {
                cc = checkRepeatByApi(handler, field, value, dataId);
            } else {
                continue;
            }
            if (!cc) {
                return cc;
            }
        }

        // 数据库配置的处理
        return hasDuplicateRecord(submitHandlers.stream().filter(t -> "sql".equals(t.getString("type"))).collect(Collectors.toList()), jsonObject, field, value, dataId);
    }

    /**
     * 使用SQL检查重复
     *
     * @param databaseHandlers 数据库保存相关配置
     * @param fieldName        表单字段
     * @param value            表单选择的字段值
     * @param dataId           当前正在编辑的
     * @return
     */
    private boolean hasDuplicateRecord(List<JSONObject> databaseHandlers, JSONObject jsonObject, String fieldName, String value, String dataId) {
        // Only handlers whose type is exactly "sql" arrive here, keyed by "source,table"; two with
        // the same key make Collectors.toMap throw IllegalStateException. Each binding of the
        // field runs a count query, and any count above zero returns false.
        Map<String, JSONObject> databaseHandlerMap = databaseHandlers.stream()
                .collect(Collectors.toMap(t -> t.getString("dbSource") + "," + t.getString("dbTable"), t -> t));
        Map<String, JSONObject> formSettings = ReportFormUtils.getFillFormMap(jsonObject.getJSONObject("rows"));
        JSONObject fieldSettings = formSettings.get(fieldName);
        JSONArray fields = fieldSettings.getJSONArray("dbFieldBind");
        if (null != fields) {
            for (Object t : fields) {
                if (t == null) {
                    continue;
                }
                JSONObject table = (JSONObject) t;
                String dbTableSetting = table.getString("dbTable");
                String[] tableInfo = dbTableSetting.split(",");
                // A table-only binding borrows the data source of the first sql handler for that
                // table, and is skipped when there is none.
                if (tableInfo.length < 2) {
                    // 只配置了表名时，从数据库保存配置中找到对应的数据源
                    String tableOnly = dbTableSetting;
                    JSONObject owner = databaseHandlers.stream().filter(d -> tableOnly.equals(d.getString("dbTable"))).findFirst().orElse(null);
                    if (null == owner) {
                        continue;
                    }
                    dbTableSetting = owner.getString("dbSource") + "," + tableOnly;
                    tableInfo = new String[]{owner.getString("dbSource"), tableOnly};
                }
                String dbSource = tableInfo[0];
                String dbTable = tableInfo[1];
                String dbField = table.getString("dbField");
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put(dbField, value);
                StringBuilder sql = new StringBuilder(String.format("select count(1) as total from %s where %s = :%s", dbTable, dbField, dbField));
                // When editing, the record being edited is excluded by its id column, so saving it
                // unchanged is not reported as a duplicate. Bindings whose table has no handler
                // cannot be excluded that way and are skipped.
                if (OkConvertUtils.isNotEmpty(dataId)) {
                    if (!databaseHandlerMap.containsKey(dbTableSetting)) {
                        continue;
                    }
                    String dbIdField = databaseHandlerMap.get(dbTableSetting).getString("idField");
                    sql.append(String.format(" and %s <> :%s", dbIdField, dbIdField));
                    paramMap.put(dbIdField, dataId);
                }

                // 查询重复的记录数
                log.info("[SubmitForm] 重复校验 sql: [{}] ; params: [{}]", sql, paramMap);
                Map<String, Object> total = jmreportDynamicDbUtil.findOne(dbSource, sql.toString(), paramMap);
                // The count goes through String and BigDecimal, so whatever numeric type the
                // driver returns, such as Long or BigDecimal, is compared the same way.
                if (OkConvertUtils.isNotEmpty(total) &&
                        total.containsKey("total") && new BigDecimal(String.valueOf(total.get("total"))).compareTo(BigDecimal.ZERO) > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param item
     * @param fieldName
     * @param value
     * @param dataId
     * @return 返回true则不重复
     */
    private boolean checkRepeatByApi(JSONObject item, String fieldName, String value, String dataId) {
        // Posts field, value and dataId to apiUrl plus "repeat/check", adding a slash only when
        // the URL lacks one. A null response is taken as false, meaning a duplicate.
        String formMethod = "0";
        String apiUrl = item.getString("apiUrl");

        JSONObject paramMap = new JSONObject();
        paramMap.put("field", fieldName);
        paramMap.put("value", value);
        paramMap.put("dataId", dataId);
        if (apiUrl.endsWith("/")) {
            apiUrl += "repeat/check";
        } else {
            apiUrl += "/repeat/check";
        }
        Result r = ReportFormUtils.invokeFillApi(apiUrl, formMethod, paramMap, jmBaseConfig.getApiBasePath());
        Boolean cc = false;
        if (null != r) {
            cc = (Boolean) r.getResult();
        }
        return cc;
    }

    /**
     * Delegates to the handler's repeatCheck, and any failure is logged and rethrown as a
     * JimuReportException.
     */
    private boolean checkRepeatByJava(JSONObject item, String fieldName, String value, String dataId) {
        ISubmitHandler handler = ReportFormUtils.getSubmitHandler(item.getString("javaType"), item.getString("javaValue"));
        try {
            return handler.repeatCheck(fieldName, value, dataId);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException(e.getMessage());
        }
    }

    /**
     * 渲染填报
     *
     * @param report
     * @param paramsObject
     * @return
     */
    @Override
    public JSONObject fillInRender(JimuReport report, JSONObject paramsObject) {
        // Only reports with submitForm equal to 1 are prepared. Ids come from the jmRecordId array
        // in the parameters or, when that is absent, from ReportFormUtils.getQueryFormIds, and
        // with no ids only default values are set.
        JSONObject jsonStrJson = report.getJsonStrJson();

        if (null != report.getSubmitForm() && 1 == report.getSubmitForm()) {
            // 初始化表单配置信息
            initFormSetting(jsonStrJson);

            // 数据回显
            List<String> dataIds = new ArrayList<>();
            if (paramsObject.containsKey("jmRecordId") && null != paramsObject.getJSONArray("jmRecordId")) {
                JSONArray idArray = paramsObject.getJSONArray("jmRecordId");
                if (null != idArray) {
                    dataIds = idArray.toJavaList(String.class);
                }
            } else {
                dataIds = ReportFormUtils.getQueryFormIds(report);
            }
            if (OkConvertUtils.isNotEmpty(dataIds)) {
                querySubmitData(jsonStrJson, dataIds);
            }
        }

        return jsonStrJson;
    }

}
