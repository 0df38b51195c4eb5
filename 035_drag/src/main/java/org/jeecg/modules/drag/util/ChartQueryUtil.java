/*
 * Shared helpers behind chart queries: they strip or fill component config in page JSON, format
 * dates, derive a base URL and a database host, reshape query rows into name/value chart series,
 * turn a chart's field and filter settings into parameter maps, and build MongoDB aggregation
 * pipelines. Both pipeline builders run the same stage order: a del_flag $match, a time-range
 * $match from appendTimeMatch, an optional $addFields with a combined $match from
 * appendFilterConditions, then $lookup/$unwind stages and a $project from appendProjectionFields,
 * then $group and $sort. The projection document is filled by appendTimeMatch and
 * appendProjectionFields together, so every field grouped on later must be put there first.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import me.zhyd.oauth.log.Log;

import org.apache.commons.lang3.StringUtils;
import org.bson.BsonNull;
import org.bson.Document;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.enums.AggregateType;
import org.jeecg.modules.drag.enums.ConditionOperator;
import org.jeecg.modules.drag.enums.TimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图表查询公共工具类
 * 用于封装图表查询中的公共方法
 */
public class ChartQueryUtil {

    private static final Logger logger = LoggerFactory.getLogger(ChartQueryUtil.class);

    /**
     * Captures the text between a pair of dollar signs, lazily, so neighbouring placeholders stay
     * separate: in "$amount-sum$+$qty-avg$" find() yields "amount-sum" and then "qty-avg",
     * skipping the "+" between them.
     */
    private static final java.util.regex.Pattern placeholderPattern = java.util.regex.Pattern.compile("\\$(.*?)\\$");

    // SimpleDateFormat 非线程安全，使用ThreadLocal
    public static ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // initialValue runs once per thread on that thread's first get(), so each thread keeps
            // and reuses its own "yyyy-MM-dd" formatter.
            return createFormat();
        }
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    /**
     * Same per-thread holder with the "yyyy-MM-dd HH:mm:ss" pattern; besides formatDateTime,
     * appendFilterConditions parses date filter bounds with it, so those strings must use this
     * layout.
     */
    public static ThreadLocal<SimpleDateFormat> dateTimeFormatHolder = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }
        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * 根据页面组件ID清空配置数据
     * @param array 组件数据数组
     * @param pageCompId 页面组件ID
     */
    public static void clearConfigById(JSONArray array, String pageCompId) {
        final String CONFIG_KEY = "config";
        final String ID_KEY = "id";
        final String CHILD_KEY = "child";

        // The input is two levels deep: each element is itself an array of component objects, and
        // a component's child value must have the same shape because it is passed straight back
        // into this method.
        for (int i = 0; i < array.size(); i++) {
            JSONArray jsonArray = array.getJSONArray(i);
            for (int j = 0; j < jsonArray.size(); j++) {
                JSONObject obj = jsonArray.getJSONObject(j);
                boolean containKey = obj.containsKey(CONFIG_KEY);
                String id = obj.getString(ID_KEY);

                // A blank pageCompId matches every component, so config is removed throughout the
                // tree; otherwise only components whose id equals it lose their config, and
                // components without a config key are left alone.
                boolean flag = StringUtils.isBlank(pageCompId) || pageCompId.equals(id);
                if (flag && containKey) {
                    obj.remove(CONFIG_KEY);
                }

                // Children are visited whether or not the parent matched, because a component with
                // the wanted id can sit at any depth.
                JSONArray children = obj.getJSONArray(CHILD_KEY);
                if (children != null && !children.isEmpty()) {
                    clearConfigById(children, pageCompId);
                }
            }
        }
    }

    /**
     * 匹配数据和组件将配置数据填充至组件
     * @param components 组件数组
     * @param resp 数据响应Map
     */
    public static void applyPageConfigs(JSONArray components, Map<String, Object> resp) {
        // Any exception, such as a value that does not parse as a JSON object, ends the loop early
        // and is only logged, so components after the failing one keep their existing config.
        try {
            for (int i = 0; i < components.size(); i++) {
                JSONObject comp = components.getJSONObject(i);
                String pageCompId = comp.getString("pageCompId");
                // Components whose pageCompId has no entry or a null entry in resp are skipped;
                // entries are parsed from their toString form, so resp can hold JSON strings or
                // objects that print as JSON.
                if (resp.get(pageCompId) != null) {
                    comp.put("config", JSON.parseObject(resp.get(pageCompId).toString()));
                }
            }
        } catch (Exception e) {
            Log.error("pushConfig" + e.getMessage());
        }
    }

    /**
     * 格式化日期（线程安全）
     */
    public static String formatDate(Date date) {
        // A null date falls back to the current time instead of producing null or throwing.
        if (date == null) {
            date = new Date();
        }
        return dateFormatHolder.get().format(date);
    }

    /**
     * 格式化日期时间（线程安全）
     */
    public static String formatDateTime(Date date) {
        // As in formatDate, null means now; the output includes hours, minutes and seconds.
        if (date == null) {
            date = new Date();
        }
        return dateTimeFormatHolder.get().format(date);
    }

    /**
     * 获取基础URL地址
     */
    public static String getBaseUrl(HttpServletRequest request){
        //网关地址
        String x_gateway_base_path = request.getHeader("X_GATEWAY_BASE_PATH");
        // A non-empty gateway header is returned as-is, with no scheme, port or context path added
        // to it.
        if(oConvertUtils.isNotEmpty(x_gateway_base_path)){
            logger.info("x_gateway_base_path = "+x_gateway_base_path);
            return x_gateway_base_path;
        }
        // When the X-Forwarded-Scheme header is present it replaces the scheme reported by the
        // container.
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if(oConvertUtils.isEmpty(scheme)){
            scheme = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        String url = null;
        if (80 == serverPort) {
            url = scheme + "://" + serverName + contextPath;
        } else {
            url = scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
        return url;
    }

    /**
     * 从数据源URL中提取数据库服务器地址
     */
    public static String parseDbHost(String chartDataSource){
        String host = "";
        final String SQL_SERVER = "sqlserver";
        final String ORACLE = "oracle";
        // Blank input, or markers that are missing or out of order, leave the result as the empty
        // string.
        if(StringUtils.isNotBlank(chartDataSource)){
            int start = chartDataSource.indexOf("//");
            int end = 0;
            if(chartDataSource.toLowerCase().contains(SQL_SERVER)){
                end = chartDataSource.lastIndexOf(";");
            }else if(chartDataSource.toLowerCase().contains(ORACLE)){
                start = chartDataSource.indexOf("@") - 1;
                end = chartDataSource.lastIndexOf(":");
            }else{
                end = chartDataSource.lastIndexOf("/");
            }
            // An Oracle URL with no "@" makes start -2, which fails start > -1, so nothing is
            // extracted.
            if(end > start && start > -1 && end > -1){
                String hostPort = chartDataSource.substring(start + 2, end);
                int end_h = hostPort.indexOf(":");
                // The port is cut at the first colon, turning "dbhost:3306" into "dbhost"; without
                // a colon, or with one at position 0, the whole segment is returned.
                if(end_h > 0){
                    host = hostPort.substring(0, end_h);
                }else{
                    host = hostPort;
                }

            }
        }
        return host;
    }

    /**
     * 构建模糊查询关键字
     */
    public static String buildLikeKeyword(String keyword) {
        // The database type is read from CommonUtils on every call; for SQL Server "abc" becomes
        // "N%abc%", for any other type "%abc%".
        if ("SQLSERVER".equalsIgnoreCase(CommonUtils.getDatabaseTypeEnum().getDb())) {
            keyword = "N%" + keyword + "%";
        } else {
            keyword = "%" + keyword + "%";
        }
        return keyword;
    }

    /**
     * 构建图表数据行（name/value映射）
     * @param config 图表配置
     * @param data 原始数据列表
     * @param type 图表类型
     * @return 构建后的数据列表
     */
    public static List<Map<String, Object>> buildChartRows(JSONObject config, List<Map<String, Object>> data, String type) {
        // Rows for the type, multi-value and assist cases are collected here; the two single-value
        // paths below return the input list itself.
        List<Map<String, Object>> newDatas = new ArrayList<>(5);
        JSONArray name = config.getJSONArray("name");
        JSONArray value = config.getJSONArray("value");
        JSONArray type_list = config.getJSONArray("type");

        // This branch covers no type field and at most one value field. When one of its two cases
        // applies, rows are annotated in place and the same list is returned, so the assist-axis
        // block further down is never reached on those paths.
        if (type_list.size() <= 0 && value.size() <= 1) {
            // With no name field every row is labelled with the value field's display text:
            // fieldTxt "Sales" and fieldName "amount" turn {amount: 5} into {amount: 5, name:
            // "Sales", value: 5}.
            if (name.size() == 0 && value.size() == 1) {
                String fieldTxt = value.getJSONObject(0).getString("fieldTxt");
                String fieldName = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                data.forEach(obj -> {
                    obj.put("name", oConvertUtils.getString(fieldTxt));
                    obj.put("value", obj.get(fieldName));
                    // For calcVal fields the original key is reset to 0 only after its value has
                    // been copied into value, so value keeps the real number.
                    if ("calcVal".equals(widgetType)) {
                        obj.put(fieldName, 0);
                    }
                });
                return data;
            } else if (name.size() > 0) {
                String name_key = name.getJSONObject(0).getString("fieldName");
                String value_key = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                data.forEach(obj -> {
                    // yAxisIndex "0" marks rows of the main series; rows from the assist block get
                    // "1".
                    obj.put("yAxisIndex", "0");
                    obj.put("name", oConvertUtils.getString(obj.get(name_key)));
                    obj.put("value", obj.get(value_key));
                    if ("calcVal".equals(widgetType)) {
                        obj.put(value_key, 0);
                    }
                });
                return data;
            }
        } else {
            // Reached when a type field exists or there are several value fields; name[0] is read
            // without a size check, so a name field is required here.
            String name_key = name.getJSONObject(0).getString("fieldName");
            // Distinct names keep first-seen order, and a missing name value counts as the empty
            // string.
            List<String> names = data.stream().map(m -> Optional.ofNullable(m.get(name_key)).orElse("").toString()).distinct().collect(Collectors.toList());
            if (type_list.size() > 0) {
                String type_key = type_list.getJSONObject(0).getString("fieldName");
                String value_key = value.getJSONObject(0).getString("fieldName");
                String widgetType = value.getJSONObject(0).getString("widgetType");
                List<String> types = data.stream().map(m -> Optional.ofNullable(m.get(type_key)).orElse("").toString()).distinct().collect(Collectors.toList());
                // JBubble keeps one output row per input row with no cross product, so repeated
                // name/type pairs stay as separate points.
                if ("JBubble".equals(type)) {
                    data.forEach(m -> {
                        Map<String, Object> map = new HashMap<>(5);
                        map.put("name", oConvertUtils.getString(m.get(name_key)));
                        map.put("value", m.get(value_key));
                        map.put(value_key, m.get(value_key));
                        map.put("type", oConvertUtils.getString(m.get(type_key)));
                        map.put("yAxisIndex", "0");
                        if ("calcVal".equals(widgetType)) {
                            // For calcVal the placeholder keys in the expression, such as
                            // "amount-sum", are copied onto the row as well, so the aggregated
                            // inputs of the calculation travel with it.
                            Matcher matcher = matchCalcPlaceholder(value_key);
                            while (matcher.find()) {
                                map.put(matcher.group(1), m.get(matcher.group(1)));
                            }
                        }

                        newDatas.add(map);
                    });
                } else {
                    // Other chart types get one row per type and name combination, types
                    // outermost: names [Jan, Feb] and types [A, B] give A-Jan, A-Feb, B-Jan,
                    // B-Feb. Each takes the value of the first input row matching both keys, or 0
                    // when none matches, so every series has a point for every name.
                    types.forEach(type2 -> {
                        names.forEach(name_value -> {
                            // Both keys are compared through toString, so a numeric name in the
                            // data matches its string form in names.
                            List<Map<String, Object>> tableData = data.stream().filter(m2 -> name_value.equals(m2.get(name_key).toString()) && type2.equals(m2.get(type_key).toString())).collect(Collectors.toList());
                            Object val = 0;
                            if (tableData != null && tableData.size() > 0) {
                                val = tableData.get(0).get(value_key);
                            }
                            Map<String, Object> map = new HashMap<>(5);
                            map.put("name", oConvertUtils.getString(name_value));
                            map.put("value", val);
                            map.put(value_key, val);
                            map.put("type", oConvertUtils.getString(type2));
                            map.put("yAxisIndex", "0");
                            if ("calcVal".equals(widgetType)) {
                                Matcher matcher = matchCalcPlaceholder(value_key);
                                while (matcher.find()) {
                                    // Placeholder keys fall back to 0 when no input row matched
                                    // this combination, just like the main value.
                                    map.put(matcher.group(1), tableData != null && tableData.size() > 0 ? tableData.get(0).get(matcher.group(1)) : 0);
                                }
                            }
                            newDatas.add(map);
                        });
                    });
                }
            } else {
                // 堆叠双值获取X轴多个Y轴数据
                if (value.size() > 1) {
                    // With several value fields and no type, each value field becomes its own
                    // series, and its fieldTxt is written into the type key as the series label.
                    if ("JBubble".equals(type)) {
                        // JBubble yields one row per input row for each value field, so 3 rows and
                        // 2 value fields give 6 points.
                        data.forEach(val -> {
                            value.forEach(value_obj -> {
                                // Each entry is round-tripped through a JSON string so it can be
                                // read as a JSONObject whatever its element type is.
                                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(value_obj));
                                String value_key = jsonObject.getString("fieldName");
                                String widgetType = jsonObject.getString("widgetType");
                                Map<String, Object> map = new HashMap<>(5);
                                map.put("name", oConvertUtils.getString(val.get(name_key)));
                                map.put("value", val.get(value_key));
                                map.put(value_key, val.get(value_key));
                                map.put("type", oConvertUtils.getString(jsonObject.getString("fieldTxt")));
                                map.put("yAxisIndex", "0");
                                if ("calcVal".equals(widgetType)) {
                                    Matcher matcher = matchCalcPlaceholder(value_key);
                                    while (matcher.find()) {
                                        map.put(matcher.group(1), val.get(matcher.group(1)));
                                    }
                                }
                                newDatas.add(map);
                            });
                        });
                    } else {
                        // Other charts loop names first and value fields second: names [Jan, Feb]
                        // with fields amount and qty give Jan-amount, Jan-qty, Feb-amount,
                        // Feb-qty, each from the first row with that name.
                        names.forEach(name_value -> {
                            value.forEach(valueField -> {
                                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(valueField));
                                // Only the name is matched here, so when several rows share a name
                                // only the first one's value is used.
                                List<Map<String, Object>> tableData2 = data.stream().filter(m2 -> name_value.equals(m2.get(name_key).toString())).collect(Collectors.toList());
                                Object fieldValue = 0;
                                if (tableData2.size() > 0) {
                                    fieldValue = tableData2.get(0).get(jsonObject.getString("fieldName"));
                                }
                                Map<String, Object> map = new HashMap<>(5);
                                map.put("name", oConvertUtils.getString(name_value));
                                map.put("value", fieldValue);
                                map.put(jsonObject.getString("fieldName"), fieldValue);
                                map.put("type", oConvertUtils.getString(jsonObject.getString("fieldTxt")));
                                map.put("yAxisIndex", "0");
                                if ("calcVal".equals(jsonObject.getString("widgetType"))) {
                                    Matcher matcher = matchCalcPlaceholder(jsonObject.getString("fieldName"));
                                    while (matcher.find()) {
                                        map.put(matcher.group(1), tableData2 != null && tableData2.size() > 0 ? tableData2.get(0).get(matcher.group(1)) : 0);
                                    }
                                }
                                newDatas.add(map);
                            });
                        });
                    }
                }
            }
        }
        // 堆叠双值,Y轴双值使用第二个坐标轴
        JSONArray assist_value = config.getJSONArray("assistValue");
        JSONArray assist_type = config.getJSONArray("assistType");
        // The assist block appends to the same list after the main series; it runs for any assist
        // type field or for two or more assist values, so a single assist value without an assist
        // type adds nothing.
        if ((assist_type != null && assist_type.size() > 0) || (assist_value != null && assist_value.size() > 1)) {
            String name_key = name.getJSONObject(0).getString("fieldName");
            // The name list is rebuilt because the one above is local to its own branch; it is
            // built the same way.
            List<String> names = data.stream().map(m -> Optional.ofNullable(m.get(name_key)).orElse("").toString()).distinct().collect(Collectors.toList());
            if (assist_type != null && assist_type.size() > 0) {
                String type_key = assist_type.getJSONObject(0).getString("fieldName");
                // assist_value[0] is read without a null check, so an assist type must come with
                // at least one assist value.
                String value_key = assist_value.getJSONObject(0).getString("fieldName");
                String widgetType = assist_value.getJSONObject(0).getString("widgetType");
                List<String> types = data.stream().map(m -> Optional.ofNullable(m.get(type_key)).orElse("").toString()).distinct().collect(Collectors.toList());
                // Same type-by-name cross product as the main series, with missing combinations
                // set to 0 and yAxisIndex "1".
                types.forEach(type2 -> {
                    names.forEach(name_value -> {
                        List<Map<String, Object>> tableData = data.stream().filter(m2 -> name_value.equals(m2.get(name_key).toString()) && type2.equals(m2.get(type_key).toString())).collect(Collectors.toList());
                        Object val = 0;
                        if (tableData != null && tableData.size() > 0) {
                            val = tableData.get(0).get(value_key);
                        }
                        Map<String, Object> map = new HashMap<>(5);
                        map.put("name", oConvertUtils.getString(name_value));
                        map.put("value", val);
                        map.put(value_key, val);
                        map.put("type", oConvertUtils.getString(type2));
                        map.put("yAxisIndex", "1");
                        if ("calcVal".equals(widgetType)) {
                            Matcher matcher = matchCalcPlaceholder(value_key);
                            while (matcher.find()) {
                                map.put(matcher.group(1), tableData != null && tableData.size() > 0 ? tableData.get(0).get(matcher.group(1)) : 0);
                            }
                        }
                        newDatas.add(map);
                    });
                });
            } else {
                // 堆叠双值获取X轴多个Y轴数据
                if (assist_value.size() > 1) {
                    // Same name-by-field expansion as the main multi-value case, with each assist
                    // field's fieldTxt used as the series label.
                    names.forEach(name_value -> {
                        assist_value.forEach(assistField -> {
                            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(assistField));
                            String widgetType = jsonObject.getString("widgetType");
                            List<Map<String, Object>> tableData2 = data.stream().filter(m2 -> name_value.equals(m2.get(name_key).toString())).collect(Collectors.toList());
                            Object fieldValue = 0;
                            if (tableData2.size() > 0) {
                                fieldValue = tableData2.get(0).get(jsonObject.getString("fieldName"));
                            }
                            Map<String, Object> map = new HashMap<>(5);
                            map.put("name", oConvertUtils.getString(name_value));
                            map.put("value", fieldValue);
                            map.put(jsonObject.getString("fieldName"), fieldValue);
                            map.put("type", oConvertUtils.getString(jsonObject.getString("fieldTxt")));
                            map.put("yAxisIndex", "1");
                            if ("calcVal".equals(widgetType)) {
                                Matcher matcher = matchCalcPlaceholder(jsonObject.getString("fieldName"));
                                while (matcher.find()) {
                                    map.put(matcher.group(1), tableData2 != null && tableData2.size() > 0 ? tableData2.get(0).get(matcher.group(1)) : 0);
                                }
                            }
                            newDatas.add(map);
                        });
                    });
                }
            }
        }
        // For the cross-product cases this list replaces the input rows; the input list itself is
        // only read.
        return newDatas;
    }

    /**
     * 构建时间范围过滤条件
     * @param config 图表配置
     * @return 过滤条件Map
     */
    public static Map<String, Object> buildTimeRangeFilter(JSONObject config) {
        Map<String, Object> resultMap = new HashMap<>(5);
        // 过滤条件
        JSONObject filter = config.getJSONObject("filter");
        // A missing filter or empty range yields an empty map, which appendTimeMatch treats as
        // having no time condition.
        JSONArray range = filter == null ? null : filter.getJSONArray("range");
        if (range != null && range.size() > 0) {
            // Only the first two range entries are used, as begin and end.
            resultMap.put("timeField", filter.getString("field"));
            resultMap.put("timeBegin", range.getString(0));
            resultMap.put("timeEnd", range.getString(1));
        }
        return resultMap;
    }

    /**
     * 构建数据系字段相关Map
     * @param condition 配置中的字段配置（name, type, value, assistValue, assistType）
     * @param config 图表配置
     * @return 字段映射Map
     */
    public static Map<String, Object> buildDataFieldMap(JSONObject condition, JSONObject config) {
        Map<String, Object> resultMap = new HashMap<>(5);
        JSONArray name = condition.getJSONArray("name");
        JSONArray value = condition.getJSONArray("value");
        JSONArray type = condition.getJSONArray("type");
        JSONArray assistValue = condition.getJSONArray("assistValue");
        JSONArray assistType = condition.getJSONArray("assistType");
        // Only the first name and first type field are used, as nameField and typeField; name and
        // type must be present because they are read without null checks.
        if (name.size() > 0) {
            resultMap.put("nameField", name.getJSONObject(0).getString("fieldName"));
        }
        if (type.size() > 0) {
            resultMap.put("typeField", type.getJSONObject(0).getString("fieldName"));
        }
        if (assistType != null && assistType.size() > 0) {
            resultMap.put("assistType", assistType.getJSONObject(0).getString("fieldName"));
        }
        // Assist values are optional; when present they are stored under assistValue after each
        // entry is annotated.
        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(obj -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(obj);
                String fieldName = jsonObject.getString("fieldName");
                // formula is "count" only when fieldType is exactly count, otherwise "sum", and
                // the record_count pseudo-field is counted as "*": {fieldName: "record_count",
                // fieldType: "count"} gets formula count, statisticaField "*" and alias
                // "record_count".
                String fieldType = jsonObject.getString("fieldType").equals("count") ? "count" : "sum";
                String statisticaField = "record_count".equals(fieldName) ? "*" : fieldName;
                jsonObject.put("formula", fieldType);
                jsonObject.put("statisticaField", statisticaField);
                jsonObject.put("alias", fieldName);
            });
            resultMap.put("assistValue", assistValue);
        }
        // putValueFields annotates the value fields the same way and adds sorts and filter
        // conditions to the map.
        putValueFields(value, resultMap, config);
        return resultMap;
    }

    /**
     * 构建透视图字段相关Map
     * @param condition 配置中的字段配置（name, type, value）
     * @param config 图表配置
     * @return 字段映射Map
     */
    public static Map<String, Object> buildPivotFieldMap(JSONObject condition, JSONObject config) {
        Map<String, Object> resultMap = new HashMap<>(5);
        JSONArray name = condition.getJSONArray("name");
        JSONArray value = condition.getJSONArray("value");
        JSONArray type = condition.getJSONArray("type");
        // Unlike buildDataFieldMap, every name and type field is kept, as the nameFields and
        // typeFields arrays.
        if (name.size() > 0) {
            name.forEach(obj -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(obj);
                String fieldName = jsonObject.getString("fieldName");
                boolean isDate = "date".equalsIgnoreCase(jsonObject.getString("fieldType"));
                if (isDate) {
                    // Date fields carry their grouping granularity as the last character of
                    // fieldName: "birthdayD" yields type "D", name "birthday" and alias
                    // "birthdayD", so the alias matches the configured name.
                    String dateType = fieldName.substring(fieldName.length() - 1);
                    fieldName = fieldName.substring(0, fieldName.length() - 1);
                    jsonObject.put("type", dateType);
                    jsonObject.put("name", fieldName);
                    jsonObject.put("alias", fieldName + dateType);
                }
            });
            resultMap.put("nameFields", name);
        }
        if (type.size() > 0) {
            type.forEach(obj -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(obj);
                String fieldName = jsonObject.getString("fieldName");
                boolean isDate = "date".equalsIgnoreCase(jsonObject.getString("fieldType"));
                if (isDate) {
                    String dateType = fieldName.substring(fieldName.length() - 1);
                    fieldName = fieldName.substring(0, fieldName.length() - 1);
                    jsonObject.put("type", dateType);
                    jsonObject.put("name", fieldName);
                    jsonObject.put("alias", fieldName + dateType);
                }
            });
            resultMap.put("typeFields", type);
        }
        putValueFields(value, resultMap, config);
        return resultMap;
    }

    /**
     * Annotates each value field with formula, statisticaField and alias by the same rules used
     * for assist values, then copies sorts and the filter into the map; fieldType is read without
     * a null check, so every value field needs one.
     */
    private static void putValueFields(JSONArray value, Map<String, Object> resultMap, JSONObject config) {
        value.forEach(obj -> {
            JSONObject jsonObject = (JSONObject) JSONObject.toJSON(obj);
            String fieldName = jsonObject.getString("fieldName");
            String fieldType = jsonObject.getString("fieldType").equals("count") ? "count" : "sum";
            String statisticaField = "record_count".equals(fieldName) ? "*" : fieldName;
            jsonObject.put("formula", fieldType);
            jsonObject.put("statisticaField", statisticaField);
            jsonObject.put("alias", fieldName);
        });
        resultMap.put("valueFields", value);
        // sorts is stored even when absent, as a null value.
        resultMap.put("sorts", config.getJSONObject("sorts"));
        JSONObject filter = config.getJSONObject("filter");
        if (filter != null) {
            String mode = filter.getString("mode");
            JSONArray filterFields = filter.getJSONArray("fields");
            // Filter conditions and filterMode are added only when the filter has at least one
            // field; the mode is copied unchanged.
            if (filterFields != null && filterFields.size() > 0) {
                filterFields.forEach(obj -> {
                    JSONObject jsonObject = (JSONObject) JSONObject.toJSON(obj);
                    // Each condition's expression name is replaced by the value
                    // ConditionOperator.findValueByName returns for it.
                    jsonObject.put("expression", ConditionOperator.findValueByName(jsonObject.getString("expression")));
                });
                resultMap.put("filterMode", mode);
                resultMap.put("conditionList", filterFields);
            }
        }
    }

    /**
     * 构建MongoDB聚合管道
     * @param config 图表配置
     * @param condition 配置中的字段配置（name, type, value, assistValue, assistType）
     * @return 聚合管道列表
     * @throws Exception 异常
     */
    public static List<Document> buildAggregatePipeline(JSONObject config, JSONObject condition) throws Exception {
        // X轴name轴、Y轴value数组、合并type数组
        JSONArray name = condition.getJSONArray("name");
        // name, value and type are read without null checks, so condition must contain all three
        // arrays; assistValue and assistType are optional.
        JSONArray value = condition.getJSONArray("value");
        JSONArray type = condition.getJSONArray("type");
        // 堆叠电子值
        JSONArray assist_value = condition.getJSONArray("assistValue");
        // 堆叠电子类型
        JSONArray assist_type = condition.getJSONArray("assistType");

        //初始化聚合管道
        List<Document> pipeline = new ArrayList<Document>(3);
        Document filter = new Document();
        // Every pipeline first keeps only documents whose del_flag equals
        // DragConstants.DEL_FLAG_NORMAL.
        filter.put("del_flag", new Document("$eq", DragConstants.DEL_FLAG_NORMAL));
        pipeline.add(new Document("$match", filter));

        // aggDoc becomes the $project document; appendTimeMatch both adds a time $match and puts
        // the time field into aggDoc, so it must run before the $project stage is appended.
        Document aggDoc = new Document();
        //在聚合管道中增加时间范围条件
        Document parentDoc = new Document();
        appendTimeMatch(config, pipeline, aggDoc);
        //在聚合管道中增加过滤条件
        appendFilterConditions(config, parentDoc, pipeline);
        //把过滤条件加入管道
        if (!parentDoc.isEmpty()) {
            // Added only when appendFilterConditions produced conditions. It runs before $project,
            // so conditions refer to stored field names, and any $addFields it created already
            // sits ahead of it.
            pipeline.add(new Document("$match", parentDoc));
        }
        //聚合管道中的回显字段
        //X轴(name)显示字段、合并数据条件字段(type)、Y轴值(value)、堆叠电子值(assistValue)、堆叠条件(assistType)
        appendProjectionFields(condition, pipeline, aggDoc, "other");
        // 添加投影
        pipeline.add(new Document("$project", aggDoc));

        // group是分组查询，把数据源中的name1，name2等字段分别当做key
        Document groupIdDoc = new Document();
        // Only the first name field becomes a group key in this builder.
        if (name.size() > 0) {
            String name_key = name.getJSONObject(0).getString("fieldName");
            if ("date".equalsIgnoreCase(name.getJSONObject(0).getString("fieldType"))) {
                Document condDoc = new Document();
                String customDateType = name.getJSONObject(0).getString("customDateType");
                if (StringUtils.isNotBlank(customDateType)) {
                    // A date name with customDateType is grouped by a formatted string: $add sums
                    // the epoch Date, the stored value and a fixed offset of 28800000 ms, which
                    // MongoDB returns as a date, and $dateToString renders it with the format
                    // TimeFormat gives for that type.
                    Document match_Doc = new Document("$dateToString", new Document("format", TimeFormat.getFormatByType(customDateType)).append("date",
                            new Document("$add", Arrays.asList(new Date(0), '$' + name_key, 28800000l))));
                    // Before grouping, documents are limited by the common_ne expression against
                    // an empty string on the date field; this $match is appended after $project,
                    // so it sees the projected field.
                    Document dateNullDoc = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (condDoc.isEmpty()) {
                        condDoc.put(name_key, dateNullDoc);
                    } else {
                        condDoc.append(name_key, dateNullDoc);
                    }
                    if (!condDoc.isEmpty()) {
                        pipeline.add(new Document("$match", condDoc));
                    }
                    groupIdDoc.append(name_key, match_Doc);
                } else {
                    // A date field without customDateType is grouped on its raw stored value.
                    groupIdDoc.append(name_key, '$' + name_key);
                }
            }
            else {
                groupIdDoc.append(name_key, '$' + name_key);
            }
        }
        // The first type field and the first assist type field join the group key, so groups split
        // by name, type and assist type together.
        if (type.size() > 0) {
            String type_key = type.getJSONObject(0).getString("fieldName");
            groupIdDoc.append(type_key, '$' + type_key);
        }
        if (assist_type != null && assist_type.size() > 0) {
            String type_key = assist_type.getJSONObject(0).getString("fieldName");
            groupIdDoc.append(type_key, '$' + type_key);
        }
        // 初始化一个group聚合管道
        Document groupDoc = new Document("_id", groupIdDoc);
        // 批量将条件放入到group管道中
        value.forEach(obj -> {
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
            // 字段名
            String fieldName = jsonObject.getString("fieldName");
            String fieldType = jsonObject.getString("fieldType");
            String widgetType = jsonObject.getString("widgetType");
            if("calcVal".equals(widgetType)){//计算字段
                // calcVal expressions get one accumulator per placeholder: "$order-amount-sum$"
                // splits at the last "-" into field "order-amount" and aggregate "sum",
                // AggregateType turns "sum" into an operator name that is prefixed with $, and the
                // result is stored under "order-amount-sum".
                Matcher matcher = matchCalcPlaceholder(fieldName);
                while (matcher.find()) {
                    String field = matcher.group(1);
                    String fieldKey = matcher.group(1).substring(0,matcher.group(1).lastIndexOf("-"));
                    String fieldVal = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                    Document idValueDoc = null;
                    if (fieldType.equals("count")) {
                        idValueDoc = new Document("$count", new Document());
                    } else {
                        String calc_val = AggregateType.getValueByType(fieldVal);
                        if("formula".equalsIgnoreCase(widgetType)){//公式组件
                            idValueDoc = new Document("$" + calc_val, new Document("$toDouble", '$' + fieldKey));
                        }
                        else{
                            idValueDoc = new Document("$" + calc_val, '$' + fieldKey);
                        }
                    }
                    groupDoc.append(field, idValueDoc);
                }
            }
            else{
                Document idValueDoc = null;
                if (fieldType.equals("count")) {
                    idValueDoc = new Document("$count", new Document());
                }
                else if("formula".equalsIgnoreCase(widgetType)){//公式组件
                    idValueDoc = new Document("$sum", new Document("$toDouble", '$' + fieldName));
                }
                else {
                    idValueDoc = new Document("$sum", '$' + fieldName);
                }
                groupDoc.append(fieldName, idValueDoc);
            }

        });
        // 堆叠值也放入group管道
        if (assist_value != null && assist_value.size() > 0) {
            assist_value.forEach(obj -> {
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                if("calcVal".equals(widgetType)){//计算字段
                    Matcher matcher = matchCalcPlaceholder(fieldName);
                    while (matcher.find()) {
                        String field = matcher.group(1);
                        String fieldKey = matcher.group(1).substring(0,matcher.group(1).lastIndexOf("-"));
                        String fieldVal = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                        Document idValueDoc = null;
                        if (fieldType.equals("count")) {
                            idValueDoc = new Document("$count", new Document());
                        } else {
                            String calc_val = AggregateType.getValueByType(fieldVal);
                            idValueDoc = new Document("$" + calc_val, '$' + fieldKey);
                        }
                        groupDoc.append(field, idValueDoc);
                    }
                }
                else{
                    Document idValueDoc = null;
                    if (fieldType.equals("count")) {
                        idValueDoc = new Document("$count", new Document());
                    } else {
                        idValueDoc = new Document("$sum", '$' + fieldName);
                    }
                    groupDoc.append(fieldName, idValueDoc);
                }

            });
        }
        //把分组和聚合关联起来
        pipeline.add(new Document("$group", groupDoc));

        // 管道添加排序片段
        JSONObject sorts = config.getJSONObject("sorts");
        // A configured sort with type "2" orders by an aggregated value field; any other type
        // orders by that name inside the group key, as _id.<name>. Order is ascending only for
        // "ASC" in any letter case, descending otherwise.
        if (sorts != null && sorts.size() > 0) {
            String sortName = sorts.getString("name");
            String sortType = sorts.getString("type");
            String sortOrder = sorts.getString("order");

            Document sortDoc = null;
            if("2".equalsIgnoreCase(sortType)){//按值排序
                sortDoc = new Document("$sort", new Document(sortName, ("ASC".equalsIgnoreCase(sortOrder) ? 1 : -1)));
            }
            else{//按分组的第几个名字字段排序 例如:月
                sortDoc = new Document("$sort", new Document("_id." + sortName, ("ASC".equalsIgnoreCase(sortOrder) ? 1 : -1)));
            }
            pipeline.add(sortDoc);
        } else if (name.size() > 0) {
            String create_time = "create_time";
            if(!groupIdDoc.containsKey(create_time)){
                create_time = name.getJSONObject(0).getString("fieldName");
            }
            pipeline.add(new Document("$sort", new Document("_id." + create_time, 1)));
        }

        return pipeline;
    }

    /**
     * 匹配计算字段中的 $...$ 占位符
     * @param info 计算字段表达式
     * @return 匹配器
     */
    public static java.util.regex.Matcher matchCalcPlaceholder(String info) {
        // Each call builds its own Matcher over the shared compiled pattern, so each caller loops
        // with find() on its own search state.
        return placeholderPattern.matcher(info);
    }

    /**
     * 添加聚合管道中的回显字段
     * @param config 配置字段
     * @param pipeline 聚合管道
     * @param aggDoc 回显字段规则
     * @param type_list 模型类型
     */
    private static void appendProjectionFields(JSONObject config, List<Document> pipeline, Document aggDoc, String type_list) {
        // X轴name轴、Y轴value数组、合并type数组
        JSONArray name = config.getJSONArray("name");
        // Besides filling aggDoc, this appends $lookup and $unwind stages to the pipeline
        // directly, so it must be called before the $project stage is added.
        JSONArray type = config.getJSONArray("type");
        JSONArray value = config.getJSONArray("value");
        // 堆叠电子值
        JSONArray assist_value = config.getJSONArray("assistValue");
        // 堆叠电子类型
        JSONArray assist_type = config.getJSONArray("assistType");
        // X轴name轴
        if (name != null && name.size() > 0) {
            name.stream().forEach((obj) -> {
                JSONObject jsonObject = JSONObject.parseObject(obj.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                // link-record fields join the collection named by sourceCode, matching localField
                // against its _id, into tempInfo; the unwind keeps documents with no match, and
                // the named field is projected from the joined record.
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String source = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$lookup", new Document("from", source).append("localField", localField).append("foreignField", "_id").append("as", "tempInfo")));
                    pipeline.add(new Document("$unwind", new Document("path", "$tempInfo").append("preserveNullAndEmptyArrays", true)));
                    aggDoc.append(fieldName, '$' + "tempInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String source = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$unwind", new Document("path", "$" + source).append("preserveNullAndEmptyArrays", true)));
                    aggDoc.append(fieldName, '$' + source + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                    aggDoc.append(fieldName, '$' + fieldName);
                } else {
                    // In table mode date names end with a granularity character, which is dropped
                    // so the raw date field is projected: "birthdayD" projects birthday.
                    if (type_list.equals("table") && fieldType.equals("date")) fieldName = fieldName.substring(0, fieldName.length() - 1);
                    aggDoc.append(fieldName, '$' + fieldName);
                }
            });
        }
        // 合并数据条件字段(type)
        if (type != null && type.size() > 0) {
            type.stream().forEach((obj) -> {
                JSONObject jsonObject = JSONObject.parseObject(obj.toString());
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                if ("link-record".equalsIgnoreCase(widgetType)) {
                    String localField = jsonObject.getString("localField");
                    String source = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$lookup", new Document("from", source).append("localField", localField).append("foreignField", "_id").append("as", "typeInfo")));
                    // Unlike the name case, this unwind uses the short form without
                    // preserveNullAndEmptyArrays, so documents with no joined type record are
                    // dropped from the pipeline.
                    pipeline.add(new Document("$unwind", '$' + "typeInfo"));
                    aggDoc.append(fieldName, '$' + "typeInfo." + fieldName);
                } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                    String source = jsonObject.getString("sourceCode");
                    pipeline.add(new Document("$unwind", new Document("path", "$" + source).append("preserveNullAndEmptyArrays", true)));
                    aggDoc.append(fieldName, '$' + source + "." + fieldName);
                } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                    pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                    aggDoc.append(fieldName, '$' + fieldName);
                } else {
                    if (type_list.equals("table") && fieldType.equals("date")) fieldName = fieldName.substring(0, fieldName.length() - 1);
                    aggDoc.append(fieldName, '$' + fieldName);
                }
            });
        }
        // 堆叠电子类型
        if (assist_type != null && assist_type.size() > 0) {
            // Only the first assist type is projected, with the same widget rules as type fields;
            // table-mode date trimming is not applied here.
            JSONObject jsonObject = assist_type.getJSONObject(0);
            String fieldName = jsonObject.getString("fieldName");
            String widgetType = jsonObject.getString("widgetType");
            if ("link-record".equalsIgnoreCase(widgetType)) {
                String localField = jsonObject.getString("localField");
                String source = jsonObject.getString("sourceCode");
                pipeline.add(new Document("$lookup", new Document("from", source).append("localField", localField).append("foreignField", "_id").append("as", "typeInfo")));
                pipeline.add(new Document("$unwind", '$' + "typeInfo"));
                aggDoc.append(fieldName, '$' + "typeInfo." + fieldName);
            } else if ("sub-table-design".equalsIgnoreCase(widgetType)) {
                String source = jsonObject.getString("sourceCode");
                pipeline.add(new Document("$unwind", new Document("path", "$" + source).append("preserveNullAndEmptyArrays", true)));
                aggDoc.append(fieldName, '$' + source + "." + fieldName);
            } else if ("checkbox".equalsIgnoreCase(widgetType)) {
                pipeline.add(new Document("$unwind", new Document("path", "$" + fieldName).append("preserveNullAndEmptyArrays", true)));
                aggDoc.append(fieldName, '$' + fieldName);
            } else {
                aggDoc.append(fieldName, '$' + fieldName);
            }
        }
        // Y轴value数组
        value.forEach((obj) -> {
            // Value fields are read without a null check, so condition must carry a value array.
            JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
            // 字段名
            String fieldName = jsonObject.getString("fieldName");
            String widgetType = jsonObject.getString("widgetType");
            // For calcVal only the underlying fields named in the placeholders are projected, so
            // "$order-amount-sum$" projects order-amount; the whole expression is never a field.
            if ("calcVal".equals(widgetType)) {//计算字段
                Matcher matcher = matchCalcPlaceholder(fieldName);
                while (matcher.find()) {
                    String fieldKey = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                    aggDoc.append(fieldKey, '$' + fieldKey);
                }
            } else if ("formula".equals(widgetType)) {//公式组件
                // formula widget values are converted to decimals here, before $group receives
                // them.
                aggDoc.append(fieldName, new Document("$toDecimal", '$' + fieldName));
            } else {
                aggDoc.append(fieldName, '$' + fieldName);
            }

        });
        // 堆叠电子值
        if (assist_value != null && assist_value.size() > 0) {
            assist_value.forEach((obj) -> {
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
                String fieldName = jsonObject.getString("fieldName");
                String widgetType = jsonObject.getString("widgetType");
                if ("calcVal".equals(widgetType)) {//计算字段
                    Matcher matcher = matchCalcPlaceholder(fieldName);
                    while (matcher.find()) {
                        String fieldKey = matcher.group(1).substring(0, matcher.group(1).lastIndexOf("-"));
                        aggDoc.append(fieldKey, '$' + fieldKey);
                    }
                } else if ("formula".equals(widgetType)) {//公式组件
                    aggDoc.append(fieldName, new Document("$toDecimal", '$' + fieldName));
                } else {
                    aggDoc.append(fieldName, '$' + fieldName);
                }
            });
        }
    }

    /**
     * 构建数据表聚合管道
     * @param config 配置
     * @param condition 字段配置
     * @return 管道集合
     * @throws ParseException
     */
    public static List<Document> buildTableAggregatePipeline(JSONObject config, JSONObject condition) throws ParseException {
        // X轴name轴、Y轴value数组、合并type数组
        JSONArray name = condition.getJSONArray("name");
        // Unlike buildAggregatePipeline, every name and type field becomes a group key, and there
        // are no assist fields.
        JSONArray value = condition.getJSONArray("value");
        JSONArray type = condition.getJSONArray("type");

        //初始化聚合管道
        List<Document> pipeline = new ArrayList<Document>(3);
        Document filter = new Document();
        filter.put("del_flag", new Document("$eq", DragConstants.DEL_FLAG_NORMAL));
        pipeline.add(new Document("$match", filter));

        Document aggDoc = new Document();
        //在聚合管道中增加时间范围条件
        filter = new Document();
        // filter is reused as the empty document appendFilterConditions fills; its $match is
        // appended even when empty, and an empty $match passes every document.
        appendTimeMatch(config, pipeline, aggDoc);
        //在聚合管道中增加过滤条件
        appendFilterConditions(config, filter, pipeline);
        //把过滤条件加入管道
        pipeline.add(new Document("$match", filter));
        //聚合管道中的回显字段
        //X轴(name)显示字段、合并数据条件字段(type)、Y轴值(value)
        appendProjectionFields(condition, pipeline, aggDoc, "table");
        // 添加投影
        pipeline.add(new Document("$project", aggDoc));

        // group是分组查询，把数据源中的name1，name2等字段分别当做key
        Document groupIdDoc = new Document();
        // name and type are merged so that both kinds of field become group keys in one pass.
        JSONArray name_merge = new JSONArray();
        name_merge.addAll(name);
        name_merge.addAll(type);
        if (name_merge.size() > 0) {
            Document match_Doc = new Document();
            name_merge.forEach(obj -> {
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
                String fieldName = jsonObject.getString("fieldName");
                // A date field's last character selects the format unless customDateType overrides
                // it, while the group key keeps the full suffixed name: "birthdayD" groups on
                // birthday, formatted by TimeFormat for "D", under key "birthdayD".
                if ("date".equalsIgnoreCase(jsonObject.getString("fieldType"))) {
                    String date_type = fieldName.substring(fieldName.length() - 1);
                    if (StringUtils.isNotBlank(jsonObject.getString("customDateType"))) {
                        date_type = jsonObject.getString("customDateType");
                    }
                    String dateField = fieldName.substring(0, fieldName.length() - 1);
                    groupIdDoc.append(fieldName, new Document("$dateToString", new Document("format", TimeFormat.getFormatByType(date_type)).append("date",
                            new Document("$add", Arrays.asList(new Date(0), '$' + dateField, 28800000l)))));
                    // The empty-value conditions for all date keys are gathered into one $match
                    // placed after $project and before $group.
                    Document dateNullDoc = new Document(ConditionOperator.common_ne.getExpression(), "");
                    if (match_Doc.isEmpty()) {
                        match_Doc.put(dateField, dateNullDoc);
                    } else {
                        match_Doc.append(dateField, dateNullDoc );
                    }
                }
                else {
                    groupIdDoc.append(fieldName, '$' + fieldName);
                }
            });
            if (!match_Doc.isEmpty()) {
                pipeline.add(new Document("$match", match_Doc));
            }
        }
        // 初始化一个group聚合管道
        Document groupDoc = new Document("_id", groupIdDoc);
        // 批量将条件放入到group管道中
        if (value != null && value.size() > 0) {
            // Accumulators follow the same count, formula and sum rules as in
            // buildAggregatePipeline; a missing or empty value array leaves only the _id key in
            // $group.
            value.forEach(obj -> {
                JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(obj));
                // 字段名
                String fieldName = jsonObject.getString("fieldName");
                String fieldType = jsonObject.getString("fieldType");
                String widgetType = jsonObject.getString("widgetType");
                if("calcVal".equals(widgetType)){//计算字段
                    Matcher matcher = matchCalcPlaceholder(fieldName);
                    while (matcher.find()) {
                        String field = matcher.group(1);
                        String fieldKey = matcher.group(1).substring(0,matcher.group(1).lastIndexOf("-"));
                        String fieldVal = matcher.group(1).substring(matcher.group(1).lastIndexOf("-") + 1);
                        Document idValueDoc = null;
                        if (fieldType.equals("count")) {
                            idValueDoc = new Document("$count", new Document());
                        } else {
                            String calc_val = AggregateType.getValueByType(fieldVal);
                            if("formula".equalsIgnoreCase(widgetType)){//公式组件
                                idValueDoc = new Document("$" + calc_val, new Document("$toDouble", '$' + fieldKey));
                            }
                            else{
                                idValueDoc = new Document("$" + calc_val, '$' + fieldKey);
                            }
                        }
                        groupDoc.append(field, idValueDoc);
                    }
                }
                else{
                    Document idValueDoc = null;
                    if (fieldType.equals("count")) {
                        idValueDoc = new Document("$count", new Document());
                    }
                    else if("formula".equalsIgnoreCase(widgetType)){//公式组件
                        idValueDoc = new Document("$sum", new Document("$toDouble", '$' + fieldName));
                    }
                    else {
                        idValueDoc = new Document("$sum", '$' + fieldName);
                    }
                    groupDoc.append(fieldName, idValueDoc);
                }

            });
        }

        //把分组和聚合关联起来
        pipeline.add(new Document("$group", groupDoc));

        // 管道添加排序片段
        JSONObject sorts = config.getJSONObject("sorts");

        // Rows are sorted by every name key ascending, in configured order, and a configured sort
        // is appended as the last key, so it only orders rows that tie on all name keys.
        Document sortDoc = new Document();
        for (int i = 0; i < name.size(); i++) {
            String fieldName = name.getJSONObject(i).getString("fieldName");
            if (i == 0) {
                sortDoc = new Document("_id." + fieldName, 1);
            } else {
                sortDoc.append("_id." + fieldName, 1);
            }
        }
        if (sorts != null && sorts.size() > 0) {
            String sortName = sorts.getString("name");
            String sortType = sorts.getString("type");
            String sortOrder = sorts.getString("order");
            // Type "2" sorts on the aggregated field itself; any other type sorts on that key
            // inside _id.
            sortDoc.append("2".equalsIgnoreCase(sortType) ? sortName : "_id." + sortName, ("ASC".equalsIgnoreCase(sortOrder) ? 1 : -1));
        }
        // With no name fields and no sorts the sort document stays empty and no $sort stage is
        // added.
        if (!sortDoc.isEmpty()) {
            pipeline.add(new Document("$sort", sortDoc));
        }

        return pipeline;
    }

    /**
     * 构建日期匹配聚合管道
     * @param config 配置
     * @param pipeline 管道列表
     * @param aggDoc 日期聚合文档
     * @throws ParseException
     */
    private static void appendTimeMatch(JSONObject config, List<Document> pipeline, Document aggDoc) throws ParseException {
        // An empty map from buildTimeRangeFilter adds nothing. Begin and end must use "yyyy-MM-dd
        // HH:mm:ss" and are compared as millisecond numbers, inclusive at both ends, so the time
        // field must hold epoch milliseconds.
        Map<String, Object> timeMap = buildTimeRangeFilter(config);
        if (timeMap.size() > 0) {
            String timeField = timeMap.get("timeField").toString();
            Object beginTime = timeMap.get("timeBegin");
            Object endTime = timeMap.get("timeEnd");
            //将字符串格式的起始日期转化成时间戳
            Date beginDate = DateUtils.parseDate(beginTime.toString(), "yyyy-MM-dd HH:mm:ss");
            Date endDate = DateUtils.parseDate(endTime.toString(), "yyyy-MM-dd HH:mm:ss");
            pipeline.add(new Document("$match", new Document(timeField, new Document("$gte", beginDate.getTime()).append("$lte", endDate.getTime()))));
            // The time field is also added to the projection so it stays in the documents after
            // $project.
            aggDoc.append(timeField, '$' + timeField);
        }
    }

    /**
     * 追加过滤条件
     * @param config 配置
     * @param filterDoc 过滤文档
     * @param pipeline 管道
     */
    private static void appendFilterConditions(JSONObject config, Document filterDoc, List<Document> pipeline) {
        JSONObject filter = config.getJSONObject("filter");
        if (filter != null) {
            // The configured mode gets a $ prefix, so "and" becomes "$and", and all conditions are
            // combined under that operator.
            String mode = "$" + filter.getString("mode");
            JSONArray value = filter.getJSONArray("fields");
            if (value != null && value.size() > 0) {
                List<Document> filterDocList = new ArrayList<Document>(5);
                Document addFields = new Document();
                value.forEach(d -> {
                    JSONObject jsonObject = JSONObject.parseObject(JSONObject.toJSONString(d));
                    String field = jsonObject.getString("field");
                    String uploadType = jsonObject.getString("type");
                    String associationCode = jsonObject.getString("code");
                    String expression = jsonObject.getString("expression");
                    Object val = jsonObject.get("value");
                    String operator = ConditionOperator.findExpressionByName(expression);
                    // Formula fields are converted with $toDecimal in an $addFields stage; that
                    // stage enters the pipeline before the caller appends the $match, so the match
                    // compares converted values. wType is read without a null check, so every
                    // condition must carry it.
                    if (jsonObject.getString("wType").equalsIgnoreCase("formula")) {
                        if (addFields.isEmpty()) {
                            addFields.put(field, new Document("$toDecimal", '$' + field));
                        } else {
                            addFields.append(field, new Document("$toDecimal", '$' + field));
                        }
                    }
                    // Operators starting with $exists carry a boolean after "_": "$exists_true"
                    // builds an $and of the common_ne expression against "", null and an empty
                    // list plus $exists true, while "$exists_false" builds an $or of the common_eq
                    // expression against the same values plus $exists false. associationCode
                    // replaces the field when set.
                    if (operator.startsWith("$exists")) {
                        String[] signs = operator.split("_");
                        String condition = Boolean.valueOf(signs[1]) ? "$and" : "$or";
                        String existsExpr = Boolean.valueOf(signs[1]) ? ConditionOperator.common_ne.getExpression() : ConditionOperator.common_eq.getExpression();
                        String fieldName = StringUtils.isNotBlank(associationCode) ? associationCode : field;
                        List<Document> list = Arrays.asList(new Document(fieldName, new Document(existsExpr, "")), new Document(fieldName, new Document(existsExpr, new BsonNull())), new Document(fieldName, new Document(existsExpr, Arrays.asList())), new Document(fieldName, new Document("$exists", Boolean.valueOf(signs[1]))));
                        filterDocList.add(new Document(condition, list));
                    } else if (operator.startsWith("like")) {
                        // 用户输入按字面匹配，不作为正则解析
                        String literal = Pattern.quote(String.valueOf(val));
                        // The value is quoted so it matches literally: "like" matches anywhere,
                        // operators containing "begin" anchor at the start, and any other like
                        // variant anchors at the end. Flag 2 is Pattern.CASE_INSENSITIVE, so "a.b"
                        // with begin becomes ^\Qa.b\E.* without regard to case.
                        Pattern pattern = Pattern.compile("like".equalsIgnoreCase(operator) ? ".*" + literal + ".*" : (operator.contains("begin") ? "^" + literal + ".*" : ".*" + literal + "$"), 2);
                        filterDocList.add(new Document(field, pattern));
                    } else if (operator.contains("in")) {
                        // The value must be a JSON array string; with associationCode each element
                        // becomes an equality test on that code, combined with $or, otherwise the
                        // whole array is passed to the operator on the field.
                        if (StringUtils.isNotBlank(associationCode)) {
                            JSONArray jsonArray = JSONArray.parseArray(val.toString());
                            List<Document> list = new ArrayList();
                            jsonArray.forEach(v -> {
                                list.add(new Document(associationCode, v));
                            });
                            filterDocList.add(new Document("$or", list));
                        } else {
                            JSONArray jsonArray = JSONArray.parseArray(val.toString());
                            filterDocList.add(new Document(field, new Document(operator, jsonArray)));
                        }
                    } else if (operator.contains("between")) {
                        // Bounds come from the begin and end keys, not from value, and date types
                        // are converted with parseToEpochMillis. Exactly "between" is an inclusive
                        // range; any other between operator matches values below begin or above
                        // end.
                        Object begin = jsonObject.get("begin");
                        Object end = jsonObject.get("end");
                        if ("date".equalsIgnoreCase(uploadType)) {
                            begin = parseToEpochMillis(begin.toString());
                            end = parseToEpochMillis(end.toString());
                        }
                        if ("between".equals(operator)) {
                            filterDocList.add(new Document(field, new Document("$gte", begin).append("$lte", end)));
                        } else {
                            List<Document> list = Arrays.asList(new Document(field, new Document("$lt", begin)), new Document(field, new Document("$gt", end)));
                            filterDocList.add(new Document("$or", list));
                        }
                    } else if ("date".equalsIgnoreCase(uploadType)) {
                        // Other date conditions pick their bounds by the digit in the expression
                        // name: "1" inclusive range, "2" outside the range or equal to "" or null,
                        // "3"/"6" compare with end, "4"/"5" compare with begin, anything else
                        // compares with value. A parse failure is printed and only that condition
                        // is skipped.
                        String begin = jsonObject.getString("begin");
                        String end = jsonObject.getString("end");
                        try {
                            if (expression.contains("1")) {
                                filterDocList.add(new Document(field, new Document("$gte", parseToEpochMillis(begin)).append("$lte", parseToEpochMillis(end))));
                            } else if (expression.contains("2")) {
                                List<Document> list = Arrays.asList(new Document(field, new Document("$lt", parseToEpochMillis(begin))), new Document(field, new Document("$gt", parseToEpochMillis(end))), new Document(field, new Document("$eq", "")), new Document(field, new Document("$eq", new BsonNull())));
                                filterDocList.add(new Document("$or", list));
                            } else if (expression.contains("3") || expression.contains("6")) {
                                // Single-bound comparisons parse with the per-thread "yyyy-MM-dd
                                // HH:mm:ss" formatter and compare millisecond numbers.
                                long time = DateUtils.str2Date(end, dateTimeFormatHolder.get()).getTime();
                                filterDocList.add(new Document(field, new Document(operator, time)));
                            } else if (expression.contains("4") || expression.contains("5")) {
                                long time = DateUtils.str2Date(begin, dateTimeFormatHolder.get()).getTime();
                                filterDocList.add(new Document(field, new Document(operator, time)));
                            } else {
                                long time = DateUtils.str2Date(val.toString(), dateTimeFormatHolder.get()).getTime();
                                filterDocList.add(new Document(field, new Document(operator, time)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With associationCode the value must be a JSON array, and every element
                        // must be present in the code field through $all; otherwise the operator
                        // is applied to the raw value.
                        if (StringUtils.isNotBlank(associationCode)) {
                            JSONArray jsonArray = JSONArray.parseArray(val.toString());
                            filterDocList.add(new Document(associationCode, new Document("$all", jsonArray)));
                        } else {
                            filterDocList.add(new Document(field, new Document(operator, val)));
                        }
                    }
                });
                if (!addFields.isEmpty()) {
                    pipeline.add(new Document("$addFields", addFields));
                }
                // filterDoc ends up shaped like {"$and": [...]}; the callers wrap it in a $match
                // stage.
                filterDoc.put(mode, filterDocList);
            }
        }
    }

    /**
     * 字典值标准化
     * @param array 查询结果集
     * @return 文档列表
     */
    public static List<Map<String, Object>> normalizeDictText(JSONArray array) {
        // An empty input yields a new empty list.
        if (array.isEmpty()) {
            return new ArrayList<>();
        }
        // Dictionary keys are found from the first row only, so a _dictText key missing there is
        // not handled in later rows.
        List<String> dicTextList = array.getJSONObject(0).keySet().stream().filter(s -> s.contains("_dictText")).collect(Collectors.toList());
        if (dicTextList != null && dicTextList.size() > 0) {
            for (int i = 0; i < array.size(); i++) {
                final JSONObject jsonObject = array.getJSONObject(i);
                dicTextList.stream().forEach(s -> {
                    Object val = jsonObject.get(s);
                    if (val != null && StringUtils.isNotBlank(val.toString())) {
                        // The base key is everything before the last "_": for "status_dictText"
                        // the code is saved in status_dictVal and status takes the text; rows
                        // whose text is null or blank keep their code.
                        String key = s.substring(0, s.lastIndexOf("_"));
                        jsonObject.put(key + "_dictVal", jsonObject.get(key));
                        jsonObject.put(key, jsonObject.get(s));
                    }
                });
            }
        }
        // The rows are returned as plain maps holding the same entries.
        return toMapList(array);
    }

    /**
     * 将集合转换成JSONArray
     * @param dataList 数据集
     * @return JSON集合
     */
    public static JSONArray toJsonArray(List<Map<String, Object>> dataList) {
        JSONArray list = new JSONArray();
        for (Map<String, Object> data : dataList) {
            JSONObject obj = new JSONObject();
            // Keys are turned into strings with toString; values are put as they are.
            Iterator it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                obj.put(entry.getKey().toString(), entry.getValue());
            }
            list.add(obj);
        }
        return list;
    }

    /**
     * Builds a new HashMap per JSON object holding the same entries; values are not converted, so
     * nested values stay JSONObject or JSONArray.
     */
    public static List<Map<String, Object>> toMapList(JSONArray array) {
        List<Map<String, Object>> newDatas = new ArrayList<Map<String, Object>>(3);
        for (int i = 0; i < array.size(); i++) {
            final JSONObject jsonObject = array.getJSONObject(i);
            Map<String, Object> row = new HashMap<>(3);
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                row.put(entry.getKey().toString(), entry.getValue());
            }
            newDatas.add(row);
        }
        return newDatas;
    }


    /**
     * 将字符串日期转换为毫秒时间戳
     * @param dateStr 字符串日期
     * @return 毫秒时间戳
     */
    public static Long parseToEpochMillis(String dateStr) {
        // The string must match "yyyy-MM-dd HH:mm:ss" exactly or LocalDateTime.parse throws
        // DateTimeParseException; the local time is read in the JVM's default zone, so the same
        // string gives different millis on machines set to different zones.
        LocalDateTime localDateTime = LocalDateTime.from(LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * 是否存在 X-Drag-Super-Id请求头参数
     * @param request 请求
     * @return 结果
     */
    public static boolean hasSuperIdHeader(HttpServletRequest request) {
        //校验是否传入 X-Drag-Super-Id请求头参数
        String xDragSuperId = oConvertUtils.getString(request.getHeader("X-Drag-Super-Id"));
        // Only a non-blank header value counts as present; whitespace-only values count as absent.
        if(StringUtils.isNotBlank(xDragSuperId)){
            return true;
        }
        return false;
    }
}
