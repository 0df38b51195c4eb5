/*
 * Answers chart, table and raw-detail requests for a designed form entirely in memory. Each stored
 * row for the form code is loaded through the DAO, its desform_data_json text is parsed into a
 * flat map, and plain JSON arrays are joined into comma-separated strings. The chart and table
 * paths run the same fixed sequence: time-range filter, condition filter, group-and-aggregate,
 * then sort. They differ in how the request map is built, whether grouping reads the
 * nameFields/typeFields arrays or the single nameField/typeField names, and whether chart data is
 * produced. The raw-detail path skips aggregation and instead keeps rows with exact field values
 * and projects the chosen columns. Each public method catches any exception, logs it and returns
 * whatever the result map already holds.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.service.IOnlDragDesignSqlService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 基于表单设计数据的查询引擎
 *
 * <p>数据流：
 * <ol>
 *   <li>按表单编码查询该表单的所有数据行</li>
 *   <li>解析 desform_data_json 字段，取出每行实际业务数据</li>
 *   <li>将 desform_data_json 平铺为 Map 列表</li>
 *   <li>在内存中应用时间范围、搜索条件、维度分组、数值聚合和排序</li>
 *   <li>对字典/数组字段做翻译（目前数据原样返回）</li>
 * </ol>
 *
 * @see OnlDragDataSourceDao
 */
@Slf4j
@Service("onlDragDesignSqlServiceImpl")
public class OnlDragDesignSqlServiceImpl implements IOnlDragDesignSqlService {


    /**
     * Source of the stored form rows. Only loadDesignFormRows reads from it; every other step
     * works on the in-memory list it returns.
     */
    @Autowired
    private OnlDragDataSourceDao onlDragDatasourceDao;

    // ==================== 公开方法 ====================

    /**
     * 获取组件数据（用于图表渲染）
     *
     * <ul>
     *   <li>rawData: 分组 + 聚合后的数据列表</li>
     *   <li>chartData: 图表格式化数据</li>
     * </ul>
     */
    @Override
    public Map<String, Object> queryDesignFormData(String tableName, String compName,
            JSONObject condition, JSONObject config, OnlDragLoginUserVo onlDragLoginUserVo) {
        // The result map is filled step by step. If a later step throws, the catch below still
        // returns this map, so a caller may get rawData without chartData, or an empty map.
        Map<String, Object> map = new HashMap<>(3);
        try {
            // Step 1: 查询表单原始数据
            List<Map<String, Object>> rawData = loadDesignFormRows(tableName);
            // Returning here gives callers the same two keys as a normal run, with empty lists,
            // and skips the filter and aggregation work.
            if (rawData.isEmpty()) { map.put("rawData", rawData); map.put("chartData", new ArrayList<>()); return map; }

            // Step 2: 内存过滤 — 时间范围
            Map<String, Object> dataFilter = AiUtil.getTimeFilter(condition);
            // The time filter runs before the condition filter and the aggregation, so rows
            // outside the range never reach a group bucket or a sum.
            rawData = filterByTimeField(rawData, dataFilter);

            // Step 3: 内存过滤 — 搜索条件
            Map<String, Object> requestMap = AiUtil.buildChartQuery(config, condition);
            // 注入字段→localField 映射供 resolveFieldValue 回退查找
            requestMap.put("fieldLocalMap", buildLocalFieldMap(config));
            // 注入日期字段→格式映射供日期归一化分组
            requestMap.put("dateFormatMap", buildDateFormatMap(config));
            // filterByConditions reads only conditionList and filterMode; the two maps injected
            // above are consumed later by aggregateRows when it builds group keys and reads
            // measure values.
            rawData = filterByConditions(rawData, requestMap);

            // Step 4: 维度分组 + 数值聚合
            rawData = aggregateRows(rawData, requestMap, false);

            // Step 5: 排序
            rawData = sortRows(rawData, requestMap);

            // Step 6: 图表格式化
            List<Map<String, Object>> chartData = AiUtil.buildChartData(config, rawData, compName);
            // rawData here is the grouped and sorted list that chartData was built from, so both
            // keys describe the same groups.
            map.put("rawData", rawData);
            map.put("chartData", chartData);

            // Step 7: 翻译字典/数组字段
            translateData(rawData, tableName, map);
        } catch (Exception e) {
            // The exception is swallowed after logging; callers cannot tell a failure from an
            // empty form except by missing keys.
            log.error("queryDesignFormData error, tableName={}, compName={}", tableName, compName, e);
        }
        return map;
    }

    /**
     * 获取表格数据
     *
     * @param tableName       表单编码
     * @param condition       搜索条件
     * @param config          配置参数
     * @param onlDragLoginUserVo 登录用户
     * @return 包含 rawData 的结果
     */
    @Override
    public Map<String, Object> getDesignTableData(String tableName,
            JSONObject condition, JSONObject config, OnlDragLoginUserVo onlDragLoginUserVo) {
        // Same pipeline as queryDesignFormData but with no chartData key; only rawData is
        // returned.
        Map<String, Object> map = new HashMap<>(3);
        try {
            // Step 1: 查询表单原始数据
            List<Map<String, Object>> rawData = loadDesignFormRows(tableName);
            // Only rawData is set on the empty path, matching the keys of a normal table result.
            if (rawData.isEmpty()) { map.put("rawData", rawData); return map; }

            // Step 2: 时间范围过滤
            Map<String, Object> dataFilter = AiUtil.getTimeFilter(condition);
            rawData = filterByTimeField(rawData, dataFilter);

            // Step 3: 内存过滤 — 搜索条件
            Map<String, Object> requestMap = AiUtil.buildTableQuery(config, condition);
            // 注入字段→localField 映射供 resolveFieldValue 回退查找
            requestMap.put("fieldLocalMap", buildLocalFieldMap(config));
            // 注入日期字段→格式映射供日期归一化分组
            requestMap.put("dateFormatMap", buildDateFormatMap(config));
            // Conditions are applied to flattened source rows, before grouping, so they test raw
            // field values rather than aggregated totals.
            rawData = filterByConditions(rawData, requestMap);

            // Step 4: 维度分组 + 数值聚合（表格模式）
            rawData = aggregateRows(rawData, requestMap, true);

            // Step 5: 排序
            rawData = sortRows(rawData, requestMap);

            // Passing true to aggregateRows above makes grouping read the nameFields and
            // typeFields arrays of the table query instead of single field names.
            map.put("rawData", rawData);

            // Step 6: 翻译字典/数组字段
            translateData(rawData, tableName, map);
        } catch (Exception e) {
            // As in the chart path, a failure leaves the map with whatever was put before it.
            log.error("getDesignTableData error, tableName={}", tableName, e);
        }
        return map;
    }

    /**
     * 获取表格原始明细数据（区别于 getDesignTableData 的聚合数据）
     *
     * <h3>参数约定：</h3>
     * <ul>
     *   <li>{@code tableName} — 表单编码</li>
     *   <li>{@code config} — config.showFields 为选中的展示字段列表，为空则返回全部字段</li>
     *   <li>{@code condition} — 字段值匹配，为空则无过滤</li>
     * </ul>
     *
     * @param tableName 表单编码
     * @param config    请求体（含 showFields 配置）
     * @param condition 字段值匹配数组
     * @return 包含 rawData 的结果
     */
    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject config, JSONArray condition) {
        // Unlike the other two public methods, this one does no time filter, no aggregation and no
        // sort; row order is the order the DAO returned.
        Map<String, Object> map = new HashMap<>(3);
        try {
            // 步骤1 & 2: 加载原始数据
            List<Map<String, Object>> rawData = loadDesignFormRows(tableName);

            // ===== 步骤3: condition 字段值精确匹配过滤 =====
            if (condition != null && condition.size() > 0) {
                // Filtering happens before the column projection below, so a condition may test a
                // field that is not among the shown fields.
                rawData = rawData.stream()
                        .filter(row -> matchesFieldValues(row, condition))
                        .collect(Collectors.toList());
            }

            // ===== 步骤4: config.showFields 字段过滤 =====
            JSONArray showFields = config.getJSONArray("showFields");
            // With no showFields entry or an empty one, each row keeps all of its flattened keys,
            // including id, create_time and update_time.
            if (showFields != null && showFields.size() > 0) {
                // Names are collected once so that every row is projected with the same list in
                // the same order.
                List<String> fieldNames = new ArrayList<>();
                showFields.forEach(f -> {
                    // Each entry is converted through fastjson so both JSONObject entries and
                    // plain maps can be read by key.
                    JSONObject obj = (JSONObject) JSONObject.toJSON(f);
                    fieldNames.add(obj.getString("fieldName"));
                });
                // Each row is rebuilt as a new map. A shown field that a row lacks is left out,
                // not stored as null, so rows may have different key sets.
                rawData = rawData.stream().map(row -> {
                    Map<String, Object> filtered = new HashMap<>();
                    fieldNames.forEach(fn -> {
                        if (row.containsKey(fn)) {
                            filtered.put(fn, row.get(fn));
                        }
                    });
                    return filtered;
                }).collect(Collectors.toList());
            }

            // When config is null, reading showFields throws; the catch then logs it and rawData
            // is never set.
            map.put("rawData", rawData);
        } catch (Exception e) {
            log.error("getRawTableData error, tableName={}", tableName, e);
        }
        return map;
    }

    // ==================== 数据准备 ====================

    /**
     * 按表单编码查询所有数据行，
     * 解析 desform_data_json 字段并平铺为 Map 列表。
     *
     * <p>这是整个查询引擎的数据入口。所有后续的过滤、分组、聚合都基于此。</p>
     *
     * @param desformCode 表单编码
     * @return 平铺后的 Map 列表，每个 Map 包含表单中的所有字段
     */
    private List<java.util.Map<String, Object>> loadDesignFormRows(String desformCode) {
        // ===== 查询该表单的所有数据 =====
        // desform_data_json 字段存的是 JSON 字符串
        List<java.util.Map<String, Object>> rawRows = onlDragDatasourceDao.selectDesignFormRawDataByCode(desformCode);
        // Both a null and an empty DAO result give a fresh empty list, so callers can test isEmpty
        // without a null check.
        if (rawRows == null || rawRows.isEmpty()) {
            return new ArrayList<>(); // 无数据，返回空列表
        }

        // ===== 逐行解析 desform_data_json → 平铺为 Map =====
        List<java.util.Map<String, Object>> result = new ArrayList<>(rawRows.size());

        // Each stored row becomes at most one flat map; rows with blank or unparsable JSON are
        // dropped, so the result can be shorter than rawRows.
        for (java.util.Map<String, Object> row : rawRows) {
            try {
                // 取出 desform_data_json 列的值
                String jsonStr = ValueUtil.getString(row.get("desform_data_json"), "");
                // A row without form JSON has no business data to flatten and is skipped, not
                // added as an empty map.
                if (StringUtils.isBlank(jsonStr)) continue;

                // 解析 JSON 字符串为 JSONObject
                JSONObject jsonObj = JSON.parseObject(jsonStr);

                // 平铺：将 JSONObject 的所有键值放入 Map
                java.util.Map<String, Object> flat = new java.util.HashMap<>(jsonObj);

                // 补充元数据字段
                flat.put("id", row.get("id"));
                // The table id always overwrites any id key inside the form JSON, while the two
                // time columns are only filled when the JSON has no value of its own under that
                // key.
                flat.putIfAbsent("create_time", row.get("create_time"));
                flat.putIfAbsent("update_time", row.get("update_time"));

                // 将 fastjson 的 JSONArray 值展平为逗号分隔字符串
                flattenArrayValues(flat);

                // By this point every plain array value has become a string, which is what the
                // later filters, group keys and containsAnyValue expect.
                result.add(flat);
            } catch (Exception e) {
                // One bad row is logged and skipped so it does not abort the whole load.
                log.warn("解析 desform_data_json 失败，row id={}", row.get("id"), e);
            }
        }
        // The list keeps the DAO's row order, which later becomes the first-seen order of group
        // buckets.
        return result;
    }

    // ==================== 过滤引擎 ====================

    /**
     * 按 dataFilter 中的时间范围过滤行数据。
     *
     * <p>dataFilter 包含以下字段：
     * <ul>
     *   <li>timeField — 时间字段名</li>
     *   <li>timeBegin — 开始时间</li>
     *   <li>timeEnd — 结束时间</li>
     * </ul>
     *
     * @param data        原始行数据列表
     * @param dataFilter  时间范围过滤器
     * @return 过滤后的行数据列表
     */
    private List<java.util.Map<String, Object>> filterByTimeField(List<java.util.Map<String, Object>> data,
            java.util.Map<String, Object> dataFilter) {
        // Without a timeField key the list is returned as is, which is the normal case when the
        // request has no time filter.
        if (dataFilter == null || dataFilter.isEmpty() || !dataFilter.containsKey("timeField")) return data;

        String timeField = ValueUtil.getString(dataFilter.get("timeField"), "");
        String begin = ValueUtil.getString(dataFilter.get("timeBegin"), "");
        String end = ValueUtil.getString(dataFilter.get("timeEnd"), "");
        // Either bound alone is enough to filter; only when both are blank is the list returned
        // unchanged.
        if (StringUtils.isBlank(timeField) || (StringUtils.isBlank(begin) && StringUtils.isBlank(end))) return data;

        // Rows whose time value is missing or cannot be parsed are dropped once a range is active.
        return data.stream().filter(row -> isWithinTimeRange(row.get(timeField), begin, end)).collect(Collectors.toList());
    }

    /** 判断时间字段值是否在 [begin, end] 范围内 */
    private boolean isWithinTimeRange(Object fieldVal, String begin, String end) {
        // A missing value is never in range, so rows without the time field are excluded.
        if (fieldVal == null) return false;
        try {
            // Row value and bounds go through the same toEpochMillis conversion, so a date string
            // and a Date object are compared on one millisecond scale.
            long ts = toEpochMillis(fieldVal);
            boolean inRange = true;
            // Both bounds are inclusive: with begin and end both equal to the row's exact
            // timestamp, the row passes. A blank bound is treated as open.
            if (StringUtils.isNotBlank(begin)) inRange = ts >= toEpochMillis(begin);
            // The end bound is checked only if the begin check passed, so one failed bound is
            // enough to exclude the row.
            if (inRange && StringUtils.isNotBlank(end)) inRange = ts <= toEpochMillis(end);
            return inRange;
        } catch (Exception e) { return false; }
    }

    /**
     * 按搜索条件过滤行数据。
     *
     * <p>从 conditionList 中读取搜索条件列表，
     * 每个条件包含字段、操作类型、目标值等信息。
     *
     * @param data      原始行数据列表
     * @param dataFilter 查询参数（包含 conditionList 和 filterMode）
     * @return 过滤后的行数据列表
     */
    private List<java.util.Map<String, Object>> filterByConditions(List<java.util.Map<String, Object>> data,
            java.util.Map<String, Object> dataFilter) {
        // A request map without conditionList keeps all rows.
        Object conditionListObj = dataFilter.get("conditionList");
        if (conditionListObj == null) return data;
        // The value is cast directly; any type other than JSONArray throws and ends up in the
        // public method's catch.
        JSONArray conditionList = (JSONArray) conditionListObj;
        if (conditionList == null || conditionList.isEmpty()) return data;

        // 获取过滤器模式（AND/OR，默认 AND）
        String filterMode = ValueUtil.getString(dataFilter.get("filterMode"), "AND");
        // The filter mode is read once here and applied to every row in the same way.
        return data.stream().filter(row -> matchesConditionList(row, conditionList, filterMode)).collect(Collectors.toList());
    }

    /** 单行过滤：多条件按 filterMode AND/OR 组合 */
    private boolean matchesConditionList(java.util.Map<String, Object> row, JSONArray conditionList, String filterMode) {
        // AND 模式：所有条件都必须满足；OR 模式：任一条件满足即可
        boolean isAnd = !"OR".equalsIgnoreCase(filterMode);
        // Conditions are evaluated in order and the loop stops early: in AND mode at the first
        // miss, in OR mode at the first hit.
        for (Object item : conditionList) {
            // toJSON lets each condition be either a JSONObject or a plain map; both are read
            // through the same getters.
            JSONObject cond = (JSONObject) JSONObject.toJSON(item);
            boolean match = matchesCondition(row, cond);
            // Any filterMode other than OR, in any letter case, including a missing one, counts as
            // AND.
            if (isAnd && !match) return false;
            if (!isAnd && match) return true;
        }
        // After the loop, AND mode means every condition matched, so true; OR mode means none
        // matched, so false.
        return isAnd;
    }

    /**
     * 判断单行数据是否满足搜索条件。
     *
     * <h3>支持的 cType 操作：</h3>
     * <table>
     *   <tr><td>1</td><td>等于（date 类型走时间范围）</td></tr>
     *   <tr><td>2</td><td>不等于</td></tr>
     *   <tr><td>3</td><td>包含/IN（select、pca 类型）</td></tr>
     *   <tr><td>4</td><td>不包含/NOT IN</td></tr>
     *   <tr><td>5</td><td>开头匹配</td></tr>
     *   <tr><td>6</td><td>结尾匹配</td></tr>
     *   <tr><td>7</td><td>为空</td></tr>
     *   <tr><td>8</td><td>不为空</td></tr>
     *   <tr><td>9</td><td>区间内</td></tr>
     *   <tr><td>10</td><td>区间外</td></tr>
     *   <tr><td>其他</td><td>按 expression 做数值/字符串比较</td></tr>
     * </table>
     */
    private boolean matchesCondition(java.util.Map<String, Object> row, JSONObject cond) {
        // ===== Step 1: 提取条件参数 =====
        String field = ValueUtil.getString(cond.getString("field"), "");
        // cType selects the comparison; codes outside 1 to 10, including an empty one, fall
        // through to compareByExpression.
        String cType = ValueUtil.getString(cond.getString("cType"), "");
        String type = ValueUtil.getString(cond.getString("type"), "");
        // value, begin and end are all compared as strings; numeric and date handling happens
        // inside the helper methods.
        String value = ValueUtil.getString(cond.getString("value"), "");
        String begin = ValueUtil.getString(cond.getString("begin"), "");
        String end = ValueUtil.getString(cond.getString("end"), "");
        // Without an expression the default branch behaves as string equality.
        String expression = ValueUtil.getString(cond.getString("expression"), "=");

        // ===== Step 2: 取出行数据中对应字段的值 =====
        Object rowVal = row.get(field);
        // Only a missing value triggers the localField fallback; an empty string under the field
        // name is used as it is.
        if (rowVal == null) {
            // 回退：尝试从 localField 查找
            String localField = ValueUtil.getString(cond.getString("localField"), "");
            // The fallback reads the raw localField key directly, not the _dictTextPrint variant
            // that resolveFieldValue prefers.
            if (StringUtils.isNotBlank(localField)) rowVal = row.get(localField);
        }

        // ===== Step 3: 根据 cType 执行对应的比较 =====
        return switch (cType) {
            // The date range path needs both begin and end; with only one of them, a date field is
            // compared as a plain string against value.
            case "1" -> { // 等于
                // 如果 type 是 date 且有起止时间 → 走时间范围判断
                if ("date".equals(type) && StringUtils.isNotBlank(begin) && StringUtils.isNotBlank(end))
                    yield isWithinTimeRange(rowVal, begin, end);
                // 普通字符串等于比较
                yield Objects.equals(toStringValue(rowVal), value);
            }
            // Mirror of case 1: a date row outside the range, or one whose value cannot be parsed,
            // counts as not equal.
            case "2" -> { // 不等于
                if ("date".equals(type) && StringUtils.isNotBlank(begin) && StringUtils.isNotBlank(end))
                    yield !isWithinTimeRange(rowVal, begin, end);
                yield !Objects.equals(toStringValue(rowVal), value);
            }
            // A select or pca value such as "a,b" is tested by splitting the row value on commas
            // and looking for any shared item. Other types use substring matching, so an empty
            // value matches every row, since every string contains the empty string.
            case "3" -> { // 包含/IN — 支持 JSON 数组格式或逗号分隔
                // 下拉框(select)、地址选择(pca)：行值按逗号拆分后与值列表做 IN 匹配
                if ("select".equals(type) || "pca".equals(type)) {
                    // An empty IN list can never match, so the row is rejected without parsing.
                    if (StringUtils.isBlank(value)) yield false;
                    List<String> inList = parseInValues(value);
                    yield containsAnyValue(toStringValue(rowVal), inList);
                }
                // 其他类型走普通 contains 子串匹配
                yield toStringValue(rowVal).contains(value);
            }
            // For select and pca the result is the exact negation of the IN test; for other types
            // it is the negation of the substring test.
            case "4" -> { // 不包含/NOT IN — 支持 JSON 数组格式或逗号分隔
                if ("select".equals(type) || "pca".equals(type)) {
                    // An empty NOT IN list excludes nothing, so every row passes.
                    if (StringUtils.isBlank(value)) yield true;
                    List<String> notInList = parseInValues(value);
                    yield !containsAnyValue(toStringValue(rowVal), notInList);
                }
                yield !toStringValue(rowVal).contains(value);
            }
            // toStringValue turns a missing value into an empty string, so with a non-empty value
            // a missing field never matches a prefix or suffix test.
            case "5" -> toStringValue(rowVal).startsWith(value);   // 开头匹配
            case "6" -> toStringValue(rowVal).endsWith(value);      // 结尾匹配
            // Empty and non-empty are exact complements: null, empty and whitespace-only values
            // count as empty.
            case "7" -> rowVal == null || StringUtils.isBlank(toStringValue(rowVal)); // 为空
            case "8" -> rowVal != null && StringUtils.isNotBlank(toStringValue(rowVal)); // 不为空
            // isInRange tries a time comparison, then a numeric one, then a string one, using
            // whichever first parses.
            case "9" -> isInRange(rowVal, begin, end);    // 区间内（闭区间 [begin, end]）
            case "10" -> !isInRange(rowVal, begin, end);  // 区间外
            // The expression default of "=" means an unknown cType with no expression acts as
            // string equality with value.
            default -> compareByExpression(rowVal, expression, value); // 其他：按 expression 比较
        };
    }

    /**
     * 判断单行数据中指定字段的值是否匹配 condition 中指定的固定值。
     *
     * <p>用于 getRawTableData 的字段精确匹配。
     * 每个条件包含 {@code field}（字段名）和 {@code fieldValue}（目标值）。
     *
     * @param row       单行数据
     * @param condition 字段值匹配条件数组
     * @return true=所有条件都匹配
     */
    private boolean matchesFieldValues(java.util.Map<String, Object> row, JSONArray condition) {
        // Every entry must match, so an empty array keeps all rows; getRawTableData avoids calling
        // this for an empty array.
        for (Object item : condition) {
            JSONObject cond = (JSONObject) JSONObject.toJSON(item);
            String field = cond.getString("field");
            Object fieldValue = cond.get("fieldValue");
            // Both sides are compared through String.valueOf, so the number 5 matches the text
            // "5", and a missing row field matches a null fieldValue because both become "null".
            Object rowVal = row.get(field);
            // 精确匹配：两个值的字符串形式必须相等
            if (!Objects.equals(String.valueOf(rowVal), String.valueOf(fieldValue))) return false;
        }
        // Reached only when no entry rejected the row.
        return true;
    }

    // ==================== 聚合引擎 ====================

    /**
     * 维度分组 + 数值聚合。
     *
     * <p>处理流程：
     * <ol>
     *   <li>从 requestMap 中读取维度字段和数值字段配置</li>
     *   <li>按维度字段分组（GROUP BY）</li>
     *   <li>对每组做数值聚合（SUM / COUNT）</li>
     *   <li>返回聚合后的行数据列表</li>
     * </ol>
     *
     * @param data        原始行数据列表
     * @param requestMap  查询参数 Map
     * @param isTable     是否为表格查询
     * @return 聚合后的行数据列表
     */
    private List<java.util.Map<String, Object>> aggregateRows(List<java.util.Map<String, Object>> data,
            java.util.Map<String, Object> requestMap, boolean isTable) {
        // ===== Step 1: 空数据短路 =====
        if (data.isEmpty()) return new java.util.ArrayList<>();

        // ===== Step 2: 提取分组字段列表（dimensions）=====
        List<String> groupByFields = new ArrayList<>();
        // Shared by group-key building and bucket creation; later steps add to it, and a later put
        // for the same fieldName replaces an earlier localField.
        java.util.Map<String, String> fieldLocalMap = new java.util.LinkedHashMap<>();
        // Table queries carry arrays of field objects, while chart queries carry at most one name
        // field and one type field as plain strings.
        if (isTable) {
            // Table 模式：从 nameFields 和 typeFields 提取分组字段
            Object nameFieldsObj = requestMap.get("nameFields");
            // nameFields come before typeFields, and that order fixes the order of values inside
            // each group key.
            if (nameFieldsObj instanceof JSONArray) {
                ((JSONArray) nameFieldsObj).forEach(item -> {
                    JSONObject itemObj = (JSONObject) JSONObject.toJSON(item);
                    String fn = itemObj.getString("fieldName");
                    if (StringUtils.isNotBlank(fn)) {
                        groupByFields.add(fn);
                        // localField is recorded only when both names are non-blank, so a group
                        // field with no localField keeps any mapping already stored for it.
                        putIfNotBlank(fieldLocalMap, fn, itemObj.getString("localField"));
                    }
                });
            }
            Object typeFieldsObj = requestMap.get("typeFields");
            if (typeFieldsObj instanceof JSONArray) {
                ((JSONArray) typeFieldsObj).forEach(item -> {
                    JSONObject itemObj = (JSONObject) JSONObject.toJSON(item);
                    String fn = itemObj.getString("fieldName");
                    if (StringUtils.isNotBlank(fn)) {
                        groupByFields.add(fn);
                        putIfNotBlank(fieldLocalMap, fn, itemObj.getString("localField"));
                    }
                });
            }
        } else {
            // 图表模式：从 nameField / typeField 提取分组字段
            String nameField = ValueUtil.getString(requestMap.get("nameField"), "");
            // In chart mode no localField is recorded here; the fallback for these fields comes
            // only from the fieldLocalMap merged in from config below.
            if (StringUtils.isNotBlank(nameField)) groupByFields.add(nameField);
            String typeField = ValueUtil.getString(requestMap.get("typeField"), "");
            if (StringUtils.isNotBlank(typeField)) groupByFields.add(typeField);
        }

        // ===== Step 3: 提取数值聚合字段列表（measures）=====
        List<JSONObject> valueCfgList = new ArrayList<>();
        // valueFields and assistValue are treated the same way; both produce aggregated columns
        // under their alias.
        Object valueFieldsObj = requestMap.get("valueFields");
        if (valueFieldsObj instanceof JSONArray) ((JSONArray) valueFieldsObj).forEach(item -> valueCfgList.add((JSONObject) JSONObject.toJSON(item)));

        // 同时处理辅助值字段
        Object assistValueObj = requestMap.get("assistValue");
        // Assist values are appended after the main values, so if both use one alias they add into
        // the same bucket entry.
        if (assistValueObj instanceof JSONArray) ((JSONArray) assistValueObj).forEach(item -> valueCfgList.add((JSONObject) JSONObject.toJSON(item)));

        // ===== Step 3.5: 显式注入数值字段的 localField → 字段名映射 =====
        for (JSONObject vcfg : valueCfgList) {
            // Keyed by statisticaField, so a measure can fall back to its localField through the
            // shared map as well as through its own localField.
            putIfNotBlank(fieldLocalMap, vcfg.getString("statisticaField"), vcfg.getString("localField"));
        }

        // 合并从 config 预先收集的字段→localField 映射
        Object extraMapObj = requestMap.get("fieldLocalMap");
        // The config-wide map is merged last, so for a shared fieldName its localField replaces
        // the ones gathered from the query fields above.
        if (extraMapObj instanceof java.util.Map) {
            java.util.Map<?, ?> extraMap = (java.util.Map<?, ?>) extraMapObj;
            // The cast assumes String keys and values, which is what buildLocalFieldMap produces.
            extraMap.forEach((k, v) -> putIfNotBlank(fieldLocalMap, (String) k, (String) v));
        }

        // 构建日期字段 → 格式模式映射
        java.util.Map<String, String> dateFormatMap = new java.util.LinkedHashMap<>();
        Object dateFormatMapObj = requestMap.get("dateFormatMap");
        // Start from the config-level date patterns; the table-mode loop below may replace them
        // per field.
        if (dateFormatMapObj instanceof java.util.Map) dateFormatMap.putAll((java.util.Map<? extends String, ? extends String>) dateFormatMapObj);

        // 从分组字段自身的配置中提取日期字段格式（覆盖同名字段的格式）
        if (isTable) {
            // Only date-typed fields get a pattern; a blank customDateType still yields yyyy-MM-dd
            // through resolveDatePattern.
            for (String key : new String[]{"nameFields", "typeFields"}) {
                Object fieldsObj = requestMap.get(key);
                if (fieldsObj instanceof JSONArray) {
                    for (Object fObj : (JSONArray) fieldsObj) {
                        JSONObject f = (JSONObject) JSONObject.toJSON(fObj);
                        String fn = f.getString("fieldName");
                        String fieldType = f.getString("fieldType");
                        // The fieldType test ignores letter case, so "DATE" and "date" are both
                        // treated as dates.
                        if ("date".equalsIgnoreCase(fieldType) && StringUtils.isNotBlank(fn)) {
                            String pattern = resolveDatePattern(f.getString("customDateType"));
                            if (StringUtils.isNotBlank(pattern)) dateFormatMap.put(fn, pattern);
                        }
                    }
                }
            }
        }

        // ==================== 日期 fieldName 在行数据中的查找 ====================
        // 日期分组字段的 fieldName 与 name 不同时，用 name 在行数据中查原始日期值
        java.util.Map<String, String> dateBaseNameMap = new java.util.LinkedHashMap<>();
        // Chart mode never fills this map, so chart grouping always reads the grouping field under
        // its own name.
        if (isTable) {
            for (String key : new String[]{"nameFields", "typeFields"}) {
                Object fieldsObj = requestMap.get(key);
                if (fieldsObj instanceof JSONArray) {
                    for (Object fObj : (JSONArray) fieldsObj) {
                        JSONObject f = (JSONObject) JSONObject.toJSON(fObj);
                        String fn = f.getString("fieldName");
                        String fType = f.getString("fieldType");
                        if ("date".equalsIgnoreCase(fType) && StringUtils.isNotBlank(fn)) {
                            String baseName = f.getString("name");
                            // An entry is added only when name differs from fieldName, so the
                            // group column keeps its fieldName while the value is read from the
                            // name key.
                            if (StringUtils.isNotBlank(baseName) && !fn.equals(baseName)) dateBaseNameMap.put(fn, baseName);
                        }
                    }
                }
            }
        }

        // ===== Step 4: 分组 + 聚合计算 =====
        // LinkedHashMap 保持首次出现的分组顺序
        java.util.Map<String, java.util.Map<String, Object>> buckets = new java.util.LinkedHashMap<>();
        // One pass over the rows: a row either opens a new bucket or adds to an existing one, so
        // rows that share a key collapse into one result row.
        for (java.util.Map<String, Object> row : data) {
            // 4a. 构建分组键
            //      日期字段用格式化后的值创建分组键
            String key = buildGroupKey(row, groupByFields, fieldLocalMap, dateFormatMap, dateBaseNameMap);
            // With no group fields every key is the empty string, so all rows fall into one bucket
            // and the result is a single totals row.
            if (!buckets.containsKey(key)) {
                // 4b. 新分组：创建聚合桶，包含分组字段值 + 聚合字段初始值
                java.util.Map<String, Object> agg = new java.util.HashMap<>();
                for (String gf : groupByFields) {
                    // 日期名称字段：用原始日期字段值 -> 格式化
                    String lookupField = dateBaseNameMap.getOrDefault(gf, gf);
                    // The bucket's group columns are taken from the first row that produced this
                    // key; with date patterns, later rows in the same bucket have equal formatted
                    // values anyway.
                    Object rawVal = resolveFieldValue(row, lookupField, fieldLocalMap.get(gf));
                    // 日期格式化
                    String pattern = dateFormatMap.get(gf);
                    // Formatting here uses the same pattern as buildGroupKey, so the stored group
                    // value matches the text used in the key.
                    agg.put(gf, StringUtils.isNotBlank(pattern) ? formatDateValue(rawVal, pattern) : rawVal);
                }
                // Every measure starts at zero, so a bucket reports 0 for a measure whose field is
                // missing or non-numeric in all of its rows.
                for (JSONObject vcfg : valueCfgList) {
                    String alias = vcfg.getString("alias");
                    // A measure without an alias has no column in the output and is skipped again
                    // when adding values below.
                    if (StringUtils.isNotBlank(alias)) agg.put(alias, BigDecimal.ZERO);
                }
                // LinkedHashMap keeps buckets in the order their keys first appear in the input
                // rows.
                buckets.put(key, agg);
            }

            // 4c. 聚合：将当前行的数值累加到对应的分组桶
            java.util.Map<String, Object> agg = buckets.get(key);
            // Each measure adds one amount per row; with three rows in a bucket and formula count,
            // the alias ends at 3.
            for (JSONObject vcfg : valueCfgList) {
                // Any formula text other than count is handled as a sum of the field values.
                String formula = ValueUtil.getString(vcfg.getString("formula"), "sum");
                String statisticaField = ValueUtil.getString(vcfg.getString("statisticaField"), "");
                String alias = ValueUtil.getString(vcfg.getString("alias"), "");
                if (StringUtils.isBlank(alias)) continue;
                // Reading back through toBigDecimal keeps the running total exact across many
                // additions.
                BigDecimal current = toBigDecimal(agg.get(alias));
                // count(*) 或公式为 count 时按行累加 1，不读取字段值
                if ("count".equalsIgnoreCase(formula) || "*".equals(statisticaField)) {
                    // A statisticaField of * counts rows even when formula is sum; the type step
                    // below then returns it as a Double such as 3.0, while formula count returns a
                    // Long.
                    agg.put(alias, current.add(BigDecimal.ONE));
                } else {
                    // toBigDecimal turns missing or non-numeric values into 0, so they add
                    // nothing; a flattened multi-value string such as "1,2" is not a number and
                    // also adds 0.
                    Object fieldVal = resolveFieldValue(row, statisticaField, vcfg.getString("localField"));
                    agg.put(alias, current.add(toBigDecimal(fieldVal)));
                }
            }
        }

        // ===== Step 5: 聚合结果类型转换 =====
        // count 公式返回 Long，其他公式返回 Double
        List<java.util.Map<String, Object>> result = new ArrayList<>(buckets.values());
        // Totals are converted only after all rows are summed, so no precision is lost while
        // adding.
        result.forEach(resultRow -> {
            for (JSONObject valueCfg : valueCfgList) {
                String alias = valueCfg.getString("alias");
                // Measures without an alias were never stored, so there is nothing to convert for
                // them.
                if (alias == null) continue;
                Object val = resultRow.get(alias);
                // Every measure with an alias was initialised to BigDecimal, so this check is true
                // for each of them.
                if (val instanceof java.math.BigDecimal) {
                    java.math.BigDecimal bd = (java.math.BigDecimal) val;
                    String formula = ValueUtil.getString(valueCfg.getString("formula"), "sum");
                    // count 公式保持 Long 整数类型
                    if ("count".equalsIgnoreCase(formula)) {
                        // longValue drops any fraction, which for row counts is always zero.
                        resultRow.put(alias, bd.longValue());
                    } else if (bd.stripTrailingZeros().toPlainString().contains(".")) {
                        // For example, 2.50 + 1.25 = 3.75 has a fraction after stripping trailing
                        // zeros and becomes the Double 3.75.
                        resultRow.put(alias, bd.doubleValue()); // 有小数 → Double
                    } else {
                        // For example, 2.50 + 1.50 = 4.00 strips to "4", has no point, and becomes
                        // the Double 4.0.
                        resultRow.put(alias, (double) bd.longValue());  // 无小数 → 取整后的 Double
                    }
                }
            }
        });
        // Row order is bucket order; sortRows may reorder it afterwards.
        return result;
    }

    // ==================== 排序引擎 ====================

    /**
     * 排序聚合后的数据。
     *
     * <p>从 requestMap.sorts 中读取排序配置，
     * 按指定字段（field）和方向（ASC/DESC）排序。
     *
     * @param data       聚合后的行数据列表
     * @param requestMap 查询参数 Map（含 sorts 配置）
     * @return 排序后的行数据列表
     */
    private List<java.util.Map<String, Object>> sortRows(List<java.util.Map<String, Object>> data,
            java.util.Map<String, Object> requestMap) {
        // Without a sorts object the aggregated order, first appearance in the source rows, is
        // kept.
        Object sortsObj = requestMap.get("sorts");
        // Only a JSONObject mapping field to direction is accepted; any other shape leaves the
        // order unchanged.
        if (!(sortsObj instanceof JSONObject)) return data;
        JSONObject sorts = (JSONObject) sortsObj;
        if (sorts == null || sorts.isEmpty()) return data;
        // Sorting a copy leaves the caller's list untouched.
        List<java.util.Map<String, Object>> sorted = new ArrayList<>(data);
        // Each entry sorts the whole list again. List.sort is stable, so the field sorted last
        // becomes the main key and earlier fields only order rows that tie on it.
        sorts.forEach((field, dir) -> {
            // Any direction other than DESC, in any letter case, including a missing one, sorts
            // ascending.
            boolean asc = !"DESC".equalsIgnoreCase(String.valueOf(dir));
            // Negating the comparison for DESC also moves null values from first to last.
            sorted.sort((a, b) -> {
                Object va = a.get(field), vb = b.get(field);
                // compareNullSafe compares two numeric values as numbers, so "10" sorts after "9"
                // rather than before it as text would.
                int cmp = compareNullSafe(va, vb);
                return asc ? cmp : -cmp;
            });
        });
        return sorted;
    }

    // ==================== 翻译层 ====================

    /**
     * 翻译字典和数组字段。
     *
     * <p>目前不做任何翻译，数据原样返回。
     *
     * @param rawData  行数据列表
     * @param tableName 表名
     * @param map      结果 Map
     */
    private void translateData(List<java.util.Map<String, Object>> rawData, String tableName,
            java.util.Map<String, Object> map) {
        // Called with the result map so that translated values could be added to it; the catch
        // keeps any failure here from discarding the data already stored.
        try {
            // Nothing else follows, so rawData and map leave this method unchanged.
            if (rawData == null || rawData.isEmpty()) return;

            // 无字典依赖，数据原样返回
        } catch (Exception e) {
            log.error("translateData error, tableName={}", tableName, e);
        }
    }

    /**
     * 将 flat map 中值为 fastjson JSONArray 的字段展平为逗号分隔字符串。
     *
     * <h3>展平规则：</h3>
     * <ul>
     *   <li>非空数组 → 逗号分隔：["张三","李四"] → "张三,李四"</li>
     *   <li>空数组 → 空字符串：[] → ""</li>
     *   <li>含 JSONObject/嵌套数组 → 原样保留</li>
     *   <li>非 JSONArray 值 → 原样保留</li>
     * </ul>
     */
    private void flattenArrayValues(java.util.Map<String, Object> flat) {
        // setValue replaces values without adding or removing keys, so changing entries while
        // iterating the HashMap is allowed.
        for (java.util.Map.Entry<String, Object> entry : flat.entrySet()) {
            Object val = entry.getValue();
            // Only fastjson arrays are touched; strings, numbers and nested JSON objects keep
            // their parsed form.
            if (!(val instanceof com.alibaba.fastjson.JSONArray)) continue;
            com.alibaba.fastjson.JSONArray arr = (com.alibaba.fastjson.JSONArray) val;
            // An empty array becomes an empty string, which the blank checks in the filters and
            // toStringValue already treat as empty.
            if (arr.isEmpty()) {
                entry.setValue(""); // 空数组替换为空字符串
                continue;
            }
            // 检查数组中是否不含 JSONObject/嵌套数组
            boolean allPrimitive = true;
            // One nested object or array is enough to keep the whole array as it is, since joining
            // it would not give a usable comma list.
            for (Object item : arr) {
                if (item instanceof com.alibaba.fastjson.JSONObject || item instanceof com.alibaba.fastjson.JSONArray) {
                    allPrimitive = false;
                    break;
                }
            }
            // Elements are joined with a bare comma and no spaces, e.g. [1,2,3] gives "1,2,3";
            // containsAnyValue later splits on the same comma.
            if (allPrimitive) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0) sb.append(",");
                    // StringBuilder.append writes a null element as the text "null".
                    sb.append(arr.get(i));
                }
                // The joined string replaces the array in the row map, so later steps see a
                // string, not the array.
                entry.setValue(sb.toString());
            }
            // 含 JSONObject 的嵌套数组：保持原样，toStringValue 对其返回空字符串
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 解析 IN/NOT IN 条件值为字符串列表。
     *
     * <p>支持两种格式：
     * <ol>
     *   <li>JSON 数组格式：["张三","李四"] — 需要完整括号包裹</li>
     *   <li>逗号分隔格式：张三,李四 — 裸字符串逗号列表</li>
     * </ol>
     *
     * @param value IN 条件中的值字符串
     * @return 解析后的字符串列表（已去除首尾空白，null 项为空字符串）
     */
    private List<String> parseInValues(String value) {
        // A blank value yields an immutable empty list, which containsAnyValue treats as matching
        // nothing.
        if (StringUtils.isBlank(value)) return java.util.Collections.emptyList();
        // Trimming only decides whether the value looks like a JSON array; the comma path below
        // splits the untrimmed value and trims each piece instead.
        String trimmed = value.trim();
        // JSON 数组格式：["张三","李四"]
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // Only text fully wrapped in brackets is tried as JSON; for example, [a,b] is not
            // valid JSON and falls through to comma splitting.
            try {
                // A JSON null element becomes an empty string so the list never contains null.
                com.alibaba.fastjson.JSONArray arr = com.alibaba.fastjson.JSON.parseArray(trimmed);
                List<String> list = new ArrayList<>(arr.size());
                for (Object item : arr) {
                    list.add(item == null ? "" : item.toString().trim());
                }
                // Elements are trimmed like the comma path, so ["a", " b"] and "a, b" give the
                // same list.
                return list;
            } catch (Exception ignored) {
                // JSON 解析失败，当作逗号分隔处理
            }
        }
        // 逗号分隔格式：张三,李四
        String[] parts = value.split(",");
        // Each piece is trimmed, so "a, b" gives a and b; an empty piece from "a,,b" becomes an
        // empty string in the list.
        List<String> list = new ArrayList<>(parts.length);
        for (String p : parts) list.add(p.trim());
        return list;
    }

    /**
     * 判断行值是否匹配 IN/NOT IN 列表。
     *
     * <p>行值按逗号拆分（如多选存 "张三,李四"），
     * 拆分后任一子值出现在列表中即匹配。
     *
     * @param rowValStr   行中的原始字段值
     * @param targetList  条件中解析出的匹配值列表
     * @return true=row 值命中 target 列表中的任意值
     */
    private boolean containsAnyValue(String rowValStr, List<String> targetList) {
        // A blank row value never matches, so NOT IN callers treat rows with an empty field as
        // passing.
        if (StringUtils.isBlank(rowValStr) || targetList.isEmpty()) return false;
        // Multi-value fields were joined with commas during loading, so splitting here recovers
        // the individual selections.
        String[] rowParts = rowValStr.split(",");
        for (String part : rowParts) {
            // Matching is exact and case-sensitive on the trimmed part; "ab" does not match "a".
            if (targetList.contains(part.trim())) return true;
        }
        return false;
    }

    /**
     * 构建分组键（GROUP BY key）。
     *
     * <p>将多个 groupByField 的值拼接为唯一标识，用于 LinkedHashMap 分组。
     * 使用 __||__ 分隔符。
     *
     * <p><b>日期归一化</b>：当 {@code dateBaseNameMap} 中存在映射时，
     * 用映射到的原始字段名从行数据中查找值；
     * 对 {@code dateFormatMap} 中有格式模式的字段格式化日期，
     * 将不同时间但同一日期的数据归入同一组。
     * 其他字段仍走 resolveFieldValue。
     *
     * @param row           单行数据
     * @param groupByFields 分组字段列表
     * @param fieldLocalMap  字段名 → localField 映射（用于回退查找）
     * @param dateFormatMap  日期字段名 → 日期格式模式（如 yyyy-MM-dd）
     * @param dateBaseNameMap 日期字段名 → 原始日期字段名
     * @return 分组键字符串
     */
    private String buildGroupKey(java.util.Map<String, Object> row, List<String> groupByFields,
            java.util.Map<String, String> fieldLocalMap,
            java.util.Map<String, String> dateFormatMap,
            java.util.Map<String, String> dateBaseNameMap) {
        // The key is only used to find buckets and is never returned.
        StringBuilder sb = new StringBuilder();
        // Values are added in groupByFields order, so the same values under a different field
        // order would give a different key.
        for (String f : groupByFields) {
            // 日期字段：用原始日期字段在源数据中查值，并格式化
            String lookupField = dateBaseNameMap != null ? dateBaseNameMap.getOrDefault(f, f) : f;
            // For a date field with a base name, the raw date is read from that name while
            // localField lookup still uses the group field's own name.
            Object rawVal = resolveFieldValue(row, lookupField, fieldLocalMap.get(f));
            String pattern = dateFormatMap != null ? dateFormatMap.get(f) : null;
            String formatted = StringUtils.isNotBlank(pattern)
                    ? formatDateValue(rawVal, pattern)
                    : ValueUtil.getString(rawVal, "");
            // Every value, including the last, is followed by the separator: values a and b give
            // "a__||__b__||__", and no fields give "".
            sb.append(formatted).append("__||__");
        }
        // Values that contain the separator text itself could make two different value lists
        // produce the same key.
        return sb.toString();
    }

    /**
     * 从行数据中解析字段值。
     *
     * <p>查找优先级：
     * <ol>
     *   <li>row[field] — 直接用字段名取值</li>
     *   <li>row[localField + "_dictTextPrint"] — 字典字段翻译后的展示文本</li>
     *   <li>row[localField] — 字典字段的原始编码值</li>
     * </ol>
     *
     * @param row        原始行数据
     * @param field      字段名
     * @param localField 字典/数组字段的编码名（可为空）
     * @return 解析到的字段值，找不到返回 null
     */
    private Object resolveFieldValue(java.util.Map<String, Object> row, String field, String localField) {
        // A blank field name always gives null, which callers treat as missing.
        if (StringUtils.isBlank(field)) return null;
        // 优先用字段名取值
        Object val = row.get(field);
        // The fallback runs only when the field is absent or null under its own name; an empty
        // string stops the search.
        if (val == null && StringUtils.isNotBlank(localField)) {
            // 字段名找不到 → 尝试用 localField 或翻译后的文本
            Object translated = row.get(localField + "_dictTextPrint");
            // The _dictTextPrint key is tried first, so display text is used for grouping when
            // present and the raw localField value otherwise.
            val = translated != null ? translated : row.get(localField);
        }
        return val;
    }

    /**
     * 将 fieldName 与其对应 localField 注册到映射表（两者都非空时）。
     *
     * <p>此映射用于 resolveFieldValue 回退查找。
     */
    private void putIfNotBlank(java.util.Map<String, String> map, String fieldName, String localField) {
        // A blank localField is ignored, so it never clears a mapping already stored for the same
        // fieldName.
        if (StringUtils.isNotBlank(fieldName) && StringUtils.isNotBlank(localField)) {
            map.put(fieldName, localField);
        }
    }

    /**
     * 从 config 中提前收集所有字段的 fieldName→localField 映射。
     *
     * <p>遍历 config.name / config.type / config.value / config.assistValue / config.assistType，
     * 提取每个字段的 fieldName 和 localField，用于 resolveFieldValue 的回退查找。
     *
     * @param config 查询配置
     * @return 以 fieldName 为键 localField 为值的映射表
     */
    private java.util.Map<String, String> buildLocalFieldMap(JSONObject config) {
        // LinkedHashMap keeps insertion order; for a repeated fieldName the last localField put
        // wins.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (config == null) return map;
        // Keys are read in this order, so an assistType entry replaces a name entry for the same
        // fieldName.
        for (String key : new String[]{"name", "type", "value", "assistValue", "assistType"}) {
            JSONArray arr = config.getJSONArray(key);
            if (arr != null) {
                for (Object obj : arr) {
                    // A non-array value under one of these keys makes getJSONArray fail, which
                    // surfaces in the public method's catch.
                    JSONObject f = (JSONObject) JSONObject.toJSON(obj);
                    putIfNotBlank(map, f.getString("fieldName"), f.getString("localField"));
                }
            }
        }
        return map;
    }

    /**
     * 按表达式符号比较两个值。
     *
     * @param rowVal     行数据中的字段值
     * @param expression 比较表达式：=、!=、>、>=、<、<=、IS NULL、IS NOT NULL、LIKE、NOT LIKE、IN、NOT IN
     * @param condVal    条件中的比较值
     * @return true=满足比较条件
     */
    private boolean compareByExpression(Object rowVal, String expression, Object condVal) {
        // A null expression passes every row; matchesCondition supplies "=" by default, so this is
        // reached only with a direct null.
        if (expression == null) return true;
        // Both sides are converted once and reused by the string-based cases below.
        String strRow = toStringValue(rowVal);
        String strCond = toStringValue(condVal);
        return switch (expression) {
            // Equality is on string forms, so the number 5 equals the text "5" but not "5.0".
            case "="           -> Objects.equals(strRow, strCond);
            case "!="          -> !Objects.equals(strRow, strCond);
            // compareValues compares as numbers when both sides parse as numbers. Otherwise it
            // compares the string forms.
            case ">"           -> compareValues(rowVal, condVal) > 0;
            // Mixed inputs such as "abc" against "10" fall back to plain string ordering.
            case ">="          -> compareValues(rowVal, condVal) >= 0;
            case "<"           -> compareValues(rowVal, condVal) < 0;
            case "<="          -> compareValues(rowVal, condVal) <= 0;
            // Same test as cType 7, so empty text and a missing value both count as null.
            case "IS NULL"     -> rowVal == null || strRow.isEmpty();
            case "IS NOT NULL" -> rowVal != null && !strRow.isEmpty();
            // Only leading and trailing % are wildcards; see matchLike.
            case "LIKE"        -> matchLike(strRow, strCond);
            case "NOT LIKE"    -> !matchLike(strRow, strCond);
            // Same semantics as cType 3 for select fields: comma or JSON-array lists, matched
            // against the comma-split row value.
            case "IN"          -> {
                if (StringUtils.isBlank(strCond)) yield false;
                yield containsAnyValue(strRow, parseInValues(strCond));
            }
            case "NOT IN"      -> {
                if (StringUtils.isBlank(strCond)) yield true;
                yield !containsAnyValue(strRow, parseInValues(strCond));
            }
            // Unknown expressions do not filter anything, so such a condition always passes.
            default            -> true;
        };
    }

    /** 模拟 LIKE 操作：支持首尾 % 作为任意字符通配符 */
    private boolean matchLike(String value, String pattern) {
        // A blank pattern matches every value.
        if (StringUtils.isBlank(pattern)) return true;
        boolean startPct = pattern.startsWith("%");
        boolean endPct = pattern.endsWith("%");
        // All leading and trailing % are removed; a % inside the pattern stays a literal
        // character, so "a%b" matches only the exact text "a%b".
        String core = pattern.replaceAll("^%+|%+$", "");
        // A pattern of "%" alone has an empty core, and every string contains it, so it matches
        // all values.
        if (startPct && endPct) return value.contains(core);  // %abc%
        if (startPct)          return value.endsWith(core);   // %abc
        if (endPct)            return value.startsWith(core); // abc%
        // With no wildcards LIKE is case-sensitive exact equality.
        return value.equals(core);                              // abc（精确匹配）
    }

    /** 判断值是否在 [begin, end] 闭区间内，优先用时间，回退用数值，再回退用字符串 */
    private boolean isInRange(Object rowVal, String begin, String end) {
        // A missing value is outside every range, so cType 10 accepts rows with no value.
        if (rowVal == null) return false;
        try {
            // The time attempt comes first, so digits-only text is compared as epoch milliseconds
            // before the numeric attempt.
            long ts = toEpochMillis(rowVal);
            boolean ok = true;
            if (StringUtils.isNotBlank(begin)) ok = ts >= toEpochMillis(begin);
            if (ok && StringUtils.isNotBlank(end)) ok = ts <= toEpochMillis(end);
            return ok;
        } catch (Exception e) {
            // Reached when either the row value or a bound is not a readable time.
            try {
                // toBigDecimal maps unparsable text to zero instead of throwing, so a non-numeric
                // value is compared here as 0.
                BigDecimal val = toBigDecimal(rowVal);
                boolean ok = true;
                if (StringUtils.isNotBlank(begin)) ok = val.compareTo(toBigDecimal(begin)) >= 0;
                if (ok && StringUtils.isNotBlank(end)) ok = val.compareTo(toBigDecimal(end)) <= 0;
                return ok;
            } catch (Exception e2) {
                // Plain string ordering is case-sensitive and character by character.
                boolean ok = true;
                if (StringUtils.isNotBlank(begin)) ok = toStringValue(rowVal).compareTo(begin) >= 0;
                if (ok && StringUtils.isNotBlank(end)) ok = toStringValue(rowVal).compareTo(end) <= 0;
                return ok;
            }
        }
    }

    /** 将值转换为 String，适配数组类型 */
    private String toStringValue(Object val) {
        // null maps to an empty string, so every string-based check sees a missing value as "".
        if (val == null) return "";
        // fastjson JSONArray 类型：基础类型数组转逗号分隔字符串，含嵌套对象/数组时返回空字符串
        if (val instanceof com.alibaba.fastjson.JSONArray) {
            // After loading, only arrays holding objects or nested arrays remain, so in practice
            // this branch mostly returns "".
            com.alibaba.fastjson.JSONArray arr = (com.alibaba.fastjson.JSONArray) val;
            boolean allPrimitive = true;
            for (Object item : arr) {
                if (item instanceof com.alibaba.fastjson.JSONObject || item instanceof com.alibaba.fastjson.JSONArray) {
                    allPrimitive = false;
                    break;
                }
            }
            // Same joining rule as flattenArrayValues, so an array reaching here compares the same
            // as its flattened string would.
            if (allPrimitive) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < arr.size(); i++) {
                    if (i > 0) sb.append(",");
                    sb.append(arr.get(i));
                }
                return sb.toString();
            }
            // Arrays with nested structures compare as empty, so cType 7 treats them as empty.
            return "";
        }
        return val.toString();
    }

    /** 比较两个值的大小，优先用数值比较，回退用字符串比较 */
    private int compareValues(Object left, Object right) {
        // Both sides must parse strictly; if either fails the whole comparison switches to
        // strings.
        try {
            return toBigDecimalStrict(left).compareTo(toBigDecimalStrict(right));
        } catch (Exception e) {
            // Example: "10" against "9" is 1 as numbers, but "abc" against "9" compares text and
            // gives a positive result because "a" sorts after "9".
            return toStringValue(left).compareTo(toStringValue(right));
        }
    }

    /** 空安全的值比较 */
    private int compareNullSafe(Object left, Object right) {
        // Two nulls tie, so their relative order from the previous sort pass is kept.
        if (left == null && right == null) return 0;
        // null sorts before any value in ascending order.
        if (left == null) return -1;
        if (right == null) return 1;
        try {
            // toBigDecimalStrict throws for text that is not a number. Such values are then
            // compared by their string forms.
            return toBigDecimalStrict(left).compareTo(toBigDecimalStrict(right));
        } catch (Exception e) {
            // Only the pair being compared falls back to text, so a column mixing numbers and
            // words can order inconsistently.
            return toStringValue(left).compareTo(toStringValue(right));
        }
    }

    /** 将值严格转换为 BigDecimal，文本无法解析时抛出 NumberFormatException */
    private BigDecimal toBigDecimalStrict(Object val) {
        // null becomes 0 and arrays are summed, so these two cases never throw here.
        if (val == null || val instanceof com.alibaba.fastjson.JSONArray) return toBigDecimal(val);
        // Trimming lets values such as " 12 " parse; text like "12a" throws, and callers catch
        // that to choose string comparison.
        return new BigDecimal(val.toString().trim());
    }

    /** 将值转换为 BigDecimal，适配数组类型，无法解析时返回 0 */
    private BigDecimal toBigDecimal(Object val) {
        // Missing values count as zero, so sums skip them without error.
        if (val == null) return BigDecimal.ZERO;
        // fastjson JSONArray 类型：累加各元素，含 JSONObject 时返回 0
        if (val instanceof com.alibaba.fastjson.JSONArray) {
            // An array of plain numbers contributes its total, e.g. [1, 2.5] gives 3.5.
            com.alibaba.fastjson.JSONArray arr = (com.alibaba.fastjson.JSONArray) val;
            BigDecimal sum = BigDecimal.ZERO;
            for (Object item : arr) {
                // A single object element makes the whole array worth zero, even if other elements
                // are numbers.
                if (item instanceof com.alibaba.fastjson.JSONObject) return BigDecimal.ZERO;
                try {
                    // Elements that are not numbers are left out of the sum instead of making it
                    // fail.
                    sum = sum.add(new BigDecimal(item.toString().trim()));
                } catch (NumberFormatException e) {
                    // 跳过无法解析的元素
                }
            }
            return sum;
        }
        try {
            // Trimming lets padded numeric text parse.
            return new BigDecimal(val.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 从配置中提取日期字段 → 格式化模式映射。
     *
     * <p>用于在汇总时将不同时戳但同日期的数据归为一组。
     * 根据 customDateType 映射为相应的 SimpleDateFormat 模式。
     *
     * @param config 查询配置
     * @return 以 fieldName 为键、格式化模式为值的映射表
     */
    private java.util.Map<String, String> buildDateFormatMap(JSONObject config) {
        // Built per request from config; aggregateRows may replace entries with table-mode field
        // settings.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (config == null) return map;
        // Only the name and type groups can hold dimensions, so only they are searched for date
        // fields.
        for (String key : new String[]{"name", "type"}) {
            JSONArray arr = config.getJSONArray(key);
            if (arr != null) {
                for (Object obj : arr) {
                    JSONObject f = (JSONObject) JSONObject.toJSON(obj);
                    String fieldName = f.getString("fieldName");
                    String fieldType = f.getString("fieldType");
                    // A date field with blank customDateType still gets yyyy-MM-dd, so date
                    // dimensions are grouped by day unless set otherwise.
                    if ("date".equalsIgnoreCase(fieldType) && StringUtils.isNotBlank(fieldName)) {
                        String pattern = resolveDatePattern(f.getString("customDateType"));
                        if (StringUtils.isNotBlank(pattern)) map.put(fieldName, pattern);
                    }
                }
            }
        }
        return map;
    }

    /** 将 customDateType 配置值映射为 SimpleDateFormat 模式 */
    private String resolveDatePattern(String customDateType) {
        // Blank or unknown codes both give day precision, so every date field gets some pattern.
        if (StringUtils.isBlank(customDateType)) return "yyyy-MM-dd"; // 默认 yyyy-MM-dd
        return switch (customDateType) {
            case "1" -> "yyyy";                                          // 年
            // Three codes share month precision, so their rows are grouped by year and month only.
            case "2", "6", "7" -> "yyyy-MM";                             // 按月归一化
            case "3" -> "yyyy-MM-dd";                                    // 按日
            case "4" -> "yyyy-MM-dd HH";                                 // 按时
            case "5" -> "yyyy-MM-dd HH:mm";                              // 按分
            default -> "yyyy-MM-dd";
        };
    }

    /**
     * 将日期值转换为指定格式的字符串。
     *
     * <p>支持 Date / 数字时间戳 / java.time 日期类型 / 日期字符串作为输入，
     * 格式化后用于分组键，使不同时间但同一日期的数据可聚合。
     *
     * @param val     原始值
     * @param pattern 格式化模式
     * @return 格式化后的日期字符串，解析失败则返回原值的字符串形式
     */
    private String formatDateValue(Object val, String pattern) {
        // A null date formats to an empty string, matching what the group key uses for any missing
        // value.
        if (val == null) return "";
        // A blank pattern skips date handling and returns the plain string form.
        if (StringUtils.isBlank(pattern)) return toStringValue(val);
        try {
            java.util.Date date = null;
            // Object types are checked before strings so that parsed values keep full precision.
            if (val instanceof java.util.Date) {
                date = (java.util.Date) val;
            } else if (val instanceof Long) {
                // A Long is checked before other Number types but gives the same result: epoch
                // milliseconds.
                date = new java.util.Date((Long) val);
            } else if (val instanceof Number) {
                // Any other Number, including doubles, is truncated to whole milliseconds.
                date = new java.util.Date(((Number) val).longValue());
            } else if (val instanceof java.time.LocalDateTime) {
                // LocalDateTime has no zone, so the JVM default zone is assumed, the same zone
                // SimpleDateFormat uses when formatting.
                date = java.util.Date.from(((java.time.LocalDateTime) val).atZone(java.time.ZoneId.systemDefault()).toInstant());
            } else if (val instanceof java.time.LocalDate) {
                // LocalDate → Date (用 00:00:00 补齐)
                date = java.util.Date.from(((java.time.LocalDate) val).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant());
            } else if (val instanceof java.time.ZonedDateTime) {
                date = java.util.Date.from(((java.time.ZonedDateTime) val).toInstant());
            } else if (val instanceof java.time.OffsetDateTime) {
                date = java.util.Date.from(((java.time.OffsetDateTime) val).toInstant());
            } else {
                // 尝试常见日期时间格式逐级解析
                String s = val.toString().trim();
                // Longer patterns come first because SimpleDateFormat.parse accepts a matching
                // prefix and ignores the rest, so trying yyyy first would drop the month, day and
                // time.
                for (String fmt : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH",
                        "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH", "yyyy-MM-dd", "yyyy-MM", "yyyy"}) {
                    // The first pattern that parses wins and stops the loop; each attempt builds a
                    // new formatter.
                    try { date = new java.text.SimpleDateFormat(fmt).parse(s); break; }
                    catch (java.text.ParseException ignored) {}
                }
            }
            // A value that no pattern could read leaves date null and falls through to its plain
            // string.
            if (date != null) {
                return new java.text.SimpleDateFormat(pattern).format(date);
            }
        } catch (Exception ignored) {}
        // Unparsable values are grouped by their raw text, so they still form groups instead of
        // being dropped.
        return toStringValue(val);
    }

    /**
     * 将日期值转换为纪元毫秒，用于时间范围比较。
     *
     * <p>支持的输入：
     * <ol>
     *   <li>Date、数字、LocalDateTime、LocalDate</li>
     *   <li>纯数字字符串：视为时间戳</li>
     *   <li>日期字符串：yyyy-MM-dd HH:mm:ss / yyyy-MM-dd HH:mm / yyyy-MM-dd / yyyy-MM-dd'T'HH:mm:ss / yyyy-MM-dd'T'HH:mm / yyyy/MM/dd</li>
     * </ol>
     *
     * @param val 原始值
     * @return 纪元毫秒值
     * @throws ParseException 解析失败
     */
    private long toEpochMillis(Object val) throws java.text.ParseException {
        // Throwing here lets callers treat a missing value like an unparsable one and catch both
        // in one place.
        if (val == null) throw new java.text.ParseException("null", 0);
        // 已经是 Date 对象
        if (val instanceof java.util.Date) return ((java.util.Date) val).getTime();
        // 数字类型：认为已是时间戳
        if (val instanceof Long) return (Long) val;
        // Any numeric type is read as epoch milliseconds; fractional values are truncated.
        if (val instanceof Number) return ((Number) val).longValue();
        // Java 8+ 时间类型
        if (val instanceof java.time.LocalDateTime) {
            return ((java.time.LocalDateTime) val).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (val instanceof java.time.LocalDate) {
            return ((java.time.LocalDate) val).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        // 字符串类型：依次尝试多种日期格式
        String s = val.toString().trim();
        // A digits-only string is taken as epoch milliseconds before any date pattern is tried.
        if (s.matches("\\d+")) return Long.parseLong(s);
        // Patterns with a time part come before yyyy-MM-dd, because parse accepts a prefix and the
        // date-only pattern would otherwise drop the time.
        for (String fmt : new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd",
                "yyyy/MM/dd"
        }) {
            try {
                // Parsing uses the JVM default time zone, matching how LocalDateTime and LocalDate
                // are converted above.
                return new java.text.SimpleDateFormat(fmt).parse(s).getTime();
            } catch (java.text.ParseException ignored) {
                // 继续尝试下一种格式
            }
        }
        // The message carries the trimmed input; callers catch this and treat the value as outside
        // the range.
        throw new java.text.ParseException("无法解析时间: " + s, 0);
    }
}
