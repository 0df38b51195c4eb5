/*
 * Static helpers for a data dashboard module that strip or attach per-component "config" objects
 * in page JSON, format dates, derive a request base path and a database host, and turn chart
 * settings plus query rows into series data, query parameter maps, comparators and renamed names.
 * The chart path has two halves. First, buildQueryParams or buildDimensionParams read the chart's
 * "name", "value", "type" and assist arrays, and the shared fillQueryParams gives each value entry
 * a formula, statistic field and alias and copies sorts and filter conditions from the query
 * config. Once the query has run, buildSeriesData reshapes the returned rows into maps keyed by
 * name, value, type and yAxisIndex, and sortByOrderConfig can reorder rows with
 * buildOrderComparator. The compiled $...$ pattern is shared through matchVariables, and several
 * methods change the JSON arrays and row maps passed in rather than building new ones.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import me.zhyd.oauth.log.Log;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.enums.ConditionOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据大屏 图表 util
 */
public class DragChartDataUtil {

    /**
     * Only getBasePath writes through this logger; attachPageConfig logs through the separately
     * imported Log class instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(DragChartDataUtil.class);
    // 匹配 $字段$ 形式的变量
    private final static Pattern variablePattern = Pattern.compile("\\$(.*?)\\$");

    private final static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own date-only instance,
     * created lazily by initialValue on that thread's first get() and reused afterwards by
     * formatDate.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
    /**
     * Per-thread date-time formatter, created the same way as dateFormat and read by
     * formatDateTime.
     */
    public static ThreadLocal<SimpleDateFormat> dateTimeThreadLocal = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createFormat();
        }

        protected SimpleDateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    /**
     * 将Json config 中存在 id 的，根据id 判断去掉 config（id 为空时全部去掉）
     * @param jsonArray
     * @param id
     */
    public static void removeConfigById(JSONArray jsonArray, String id) {
        // The input is the page template: a list of components, each of which may carry a "child"
        // list of the same shape.
        String configKey="config";
        // Items are matched on their own "id" key, and nesting is followed through "child" arrays
        // of the same shape.
        String key="id";
        String childKey="child";
            // 更新当前数据
            for (int idx = 0; idx < jsonArray.size(); idx++) {
                JSONObject dragDataItem = jsonArray.getJSONObject(idx);
                boolean hasConfig = dragDataItem.containsKey(configKey);
                String dataId = dragDataItem.getString(key);
                // A blank id (null, empty or whitespace) matches every item, so the whole tree
                // loses its config; otherwise only items whose "id" equals it exactly do. For
                // example, with id "c1", an item {id:"c1",config:{...}} loses config while a
                // sibling {id:"c2",config:{...}} keeps it.
                boolean updateConfig= StringUtils.isBlank(id) || id.equals(dataId);
                if (updateConfig && hasConfig) {
                    //去掉 config
                    dragDataItem.remove(configKey);
                }
                // 更新 child
                JSONArray childJsonData = dragDataItem.getJSONArray(childKey);
                // Recursion passes the same id down, and children are visited even when their
                // parent did not match, so a matching item at any depth is found.
                if (childJsonData != null && !childJsonData.isEmpty()) {
                    removeConfigById(childJsonData, id);
                }
            }
    }

    /**
     * 将 组件-config 绑定到大屏data对象
     * @param  jsonArray
     * @param  map
     */
    public static void attachPageConfig(JSONArray jsonArray, Map<String, ?> map){
        // Any exception, for example a map value whose text is not valid JSON, ends the loop and
        // is only logged, so items after the failing one are left without config.
        try{
            for(int i=0; i<jsonArray.size(); i++) {
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                String pageCompId=jsonObject.getString("pageCompId");
                // Items are looked up by their "pageCompId"; an item whose id is missing from the
                // map, or mapped to null, is left unchanged.
                if(map.get(pageCompId)!=null) {
                    // The map value is turned into text with toString and parsed as JSON, so it
                    // may be a JSON string or any object whose toString yields JSON; any existing
                    // "config" is replaced.
                    jsonObject.put("config", JSON.parseObject(map.get(pageCompId).toString()));
                }
            }
        }catch (Exception e){
            Log.error("pushConfig"+e.getMessage());
        }
    }


    /**
     * 根据日期获取字符（yyyy-mm-dd）
     *
     * @param date
     * @return
     */
    public static String formatDate(Date date) {
        // A null date means the current time, so formatDate(null) returns today as yyyy-MM-dd in
        // the JVM's default time zone.
        if (null == date) {
            date = new Date();
        }
        return dateFormat.get().format(date);
    }
    /**
     * 根据日期获取字符（yyyy-mm-dd hh:mm:ss）
     */
    public static String formatDateTime(Date date){
        // As in formatDate, null falls back to now, formatted with the per-thread yyyy-MM-dd
        // HH:mm:ss formatter.
        if (null == date) {
            date = new Date();
        }
        return dateTimeThreadLocal.get().format(date);
    }


/**
     * 获取网关统一的前缀上下文
     */
    public static String getBasePath(HttpServletRequest request){
        // 获取 nginx中配置的 X_GATEWAY_BASE_PATH
        String nginxBase = request.getHeader("X_GATEWAY_BASE_PATH");
        String host = null;
        // A non-empty gateway header is returned as it stands, with no scheme, host or context
        // path added.
        if (oConvertUtils.isNotEmpty(nginxBase)) {
            logger.info("x_gateway_base_path = " + nginxBase);
            host=nginxBase;
            return host;
        }

        // When a proxy sets X-Forwarded-Scheme, that value takes precedence over the scheme the
        // servlet container reports.
        String scheme = request.getHeader("X-Forwarded-Scheme");
        if(oConvertUtils.isEmpty(scheme)){
            scheme = request.getScheme();
        }
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();

        String basePath = null;

        if(80==serverPort){
            basePath = scheme+"://"+serverName+contextPath;
        }else{
            basePath = scheme+"://"+serverName+":"+serverPort+contextPath;
        }
        return basePath;
    }

    /**
     * 从数据库连接获取数据库地址
     * @param url
     * @return
     */
    public static String getHostFromUrl(String url) {
        String host="";
        String DR_SQL_SERVER="sqlserver";
        String ELECTIVE="oracle";

        // A blank url yields the empty string, as does any url in which the start and end markers
        // below are not found in order.
        if(StringUtils.isNotBlank(url)){
            // i marks the "//" before the host; the later substring starts at i+2 to skip those
            // two characters.
            int i=url.indexOf("//");
            int j=0;
            if(url.toLowerCase().contains(DR_SQL_SERVER)){
                j=url.lastIndexOf(";");
            }else if(url.toLowerCase().contains(ELECTIVE)){
                // Setting i to one before "@" makes i+2 the character right after "@":
                // "jdbc:oracle:thin:@db1:1521:orcl" cuts to "db1:1521" between "@" and the last
                // ":", then to "db1". Without "@", i becomes -2 and the result is "".
                i=url.indexOf("@")-1;
                j=url.lastIndexOf(":");
            }else{
                j=url.lastIndexOf("/");
            }
            if(i>-1&&j>-1&&j>i){
                url=url.substring(i+2,j);
                int k=url.indexOf(":");
                // A port separator is only recognised after at least one character; with no colon,
                // the whole cut string is the host.
                if(k>0){
                    host=url.substring(0,k);
                }else {
                    host=url;
                }
            }
        }
        return host;
    }

    /**
     * N 国际化处理
     * @param key
     * @return
     */
    public static String buildLikePattern(String key) {
        // When the configured database type is SQLSERVER (compared case-insensitively), the
        // pattern gets a leading N: key "ab" gives "N%ab%", while other databases get "%ab%".
        if ("SQLSERVER".equalsIgnoreCase(CommonUtils.getDatabaseTypeEnum().getDb())) {
            return "N%" + key + "%";
        }
        return "%" + key + "%";
    }

    /**
     * *
     * 构建图表数据
     *
     * @param queryResultList
     * @param paramConfig
     * @param type
     * @return
     */
    public static List<Map<String, Object>> buildSeriesData(JSONObject paramConfig, List<Map<String, Object>> queryResultList, String type) {
        //以下代码处理维度数据
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>(5);
        //图形配置中用户选择的维度字段
        JSONArray nameFields = paramConfig.getJSONArray("name");
        //图形配置中用户选择的值字段
        JSONArray valueFields = paramConfig.getJSONArray("value");
        //图形配置中用户选择的图例类型字段
        JSONArray typeFields = paramConfig.getJSONArray("type");
        /**
         1.如果图例不存在但是有多个值，就分支条数显示,那么就要先获取分支属性
         or 如果图例存在
         2.如果不存在图例且只有一个值
         3.如果分支和值都没有,那么就以维度维度为图例
         */
        if (typeFields.size() > 0 || valueFields.size() > 1) {
            // Only the first dimension field is used. Its values become distinct strings in
            // first-seen order, with null read as "", and these drive the grouping below. This
            // branch needs at least one name field.
            String nameFieldName = nameFields.getJSONObject(0).getString("fieldName");
            List<String> nameFieldList = queryResultList.stream().map(qr ->
                    (Optional.ofNullable(qr.get(nameFieldName)).orElse( "").toString())
            ).distinct().collect(Collectors.toList());
            // With a legend field present, only the first legend field and the first value field
            // are read.
            if (typeFields.size() > 0) {
                //如果选择的有图例
                String typeFieldName = typeFields.getJSONObject(0).getString("fieldName");
                String valueFieldName = valueFields.getJSONObject(0).getString("fieldName");
                String valueFieldType = valueFields.getJSONObject(0).getString("widgetType");
                List<String> typeFieldList = queryResultList.stream().map(qr ->
                        (Optional.ofNullable(qr.get(typeFieldName)).orElse( "").toString())
                ).distinct().collect(Collectors.toList());
                // JBubble emits one map per row without pivoting. "value" holds the raw column,
                // while the value field's own key holds the "<field>_dictVal" entry when the row
                // has one, else the same raw value.
                if("JBubble".equals(type)){
                    queryResultList.forEach(qr->{
                        Object fieldValue = qr.get(valueFieldName);
                        Object originalValue =   qr.getOrDefault(valueFieldName+"_dictVal",fieldValue);
                        Map<String, Object> map=new HashMap<>(5);
                        map.put("name",oConvertUtils.getString(qr.get(nameFieldName)));
                        map.put("value",qr.get(valueFieldName));
                        map.put(valueFieldName,originalValue);
                        map.put("type",oConvertUtils.getString(qr.get(typeFieldName)));
                        map.put("yAxisIndex","0");
                        // A computed value's fieldName embeds $column$ references; each referenced
                        // column is copied from the row, so the point carries every input of the
                        // expression.
                        if("calcVal".equals(valueFieldType)){
                            Matcher matcher = matchVariables(valueFieldName);
                            while(matcher.find()){
                                String variable=matcher.group(1);
                                map.put(variable,qr.get(variable));
                            }
                        }
                        dataList.add(map);
                    });
                }else {

                    // Every distinct legend value is paired with every distinct dimension value,
                    // legend first, and each pair gets a map. For rows (x,A,5) and (y,B,7), this
                    // gives x/A=5, y/A=0, x/B=0, y/B=7.
                    typeFieldList.forEach(t -> {
                        nameFieldList.forEach(n -> {
                            //取出当前分支下 当前维度的数据
                            List<Map<String, Object>> filterList = queryResultList.stream().filter(qr -> {
                                return n.equals(Optional.ofNullable(qr.get(nameFieldName)).orElse("").toString()) && t.equals(Optional.ofNullable(qr.get(typeFieldName)).orElse("").toString());
                            }).collect(Collectors.toList());
                            // A pair with no matching row keeps 0. When several rows match, only
                            // the first counts, and their values are not summed.
                            Object value = 0;
                            if (filterList != null && filterList.size() > 0) {
                                Object fieldValue = filterList.get(0).get(valueFieldName);
                                value = filterList.get(0).getOrDefault(valueFieldName + "_dictVal", fieldValue);
                            }
                            Map<String, Object> map = new HashMap<String, Object>(5);
                            map.put("name", oConvertUtils.getString(n));
                            map.put("value", value);
                            map.put(valueFieldName,value);
                            map.put("type", oConvertUtils.getString(t));
                            map.put("yAxisIndex", "0");
                            if("calcVal".equals(valueFieldType)){
                                Matcher matcher = matchVariables(valueFieldName);
                                while(matcher.find()){
                                    String variable=matcher.group(1);
                                    // For a pair with no row, each referenced variable is also set
                                    // to 0, so every map has the same keys.
                                    map.put(variable,filterList != null && filterList.size() > 0?filterList.get(0).get(variable):0);
                                }
                            }

                            dataList.add(map);
                        });

                    });
                }

            } else if (valueFields.size() > 1) {
                //如果没有图例,但是有两个以上的值
                if("JBubble".equals(type)){
                    // JBubble gives one map per row per value field, and each field's display text
                    // ("fieldTxt") becomes the "type", so each value field forms its own series.
                    queryResultList.forEach(qr-> {
                        valueFields.forEach(value->{
                            JSONObject valueConfig = (JSONObject) JSONObject.toJSON(value);
                            String valueFieldName = valueConfig.getString("fieldName");
                            String valueFieldType = valueConfig.getString("widgetType");
                            Object fieldValue = qr.get(valueFieldName);
                            Object originalValue =   qr.getOrDefault(valueFieldName+"_dictVal",fieldValue);
                            Map<String, Object> map=new HashMap<>(5);
                            map.put("name",oConvertUtils.getString(qr.get(nameFieldName)));
                            map.put("value",originalValue);
                            map.put(valueFieldName,originalValue);
                            map.put("type",oConvertUtils.getString(valueConfig.getString("fieldTxt")));
                            map.put("yAxisIndex","0");
                            if("calcVal".equals(valueFieldType)){
                                Matcher matcher = matchVariables(valueFieldName);
                                while(matcher.find()){
                                    String variable=matcher.group(1);
                                    map.put(variable,qr.get(variable));
                                }
                            }
                            dataList.add(map);
                        });
                    });
                }else {
                    // For each distinct dimension value and each value field, one map is built
                    // from the first row with that dimension value. Dimensions x,y and values
                    // sales,cost give four maps: x/sales, x/cost, y/sales, y/cost.
                    nameFieldList.forEach(n -> {
                        valueFields.forEach(value -> {
                            JSONObject valueConfig = (JSONObject) JSONObject.toJSON(value);

                            //取出当前值对应 当前维度的数据
                            List<Map<String, Object>> filterList = queryResultList.stream().filter(qr -> {
                                return n.equals(Optional.ofNullable(qr.get(nameFieldName)).orElse("").toString());
                            }).collect(Collectors.toList());
                            // A dimension value with no row yields 0; the filter is re-run for
                            // each value field and always finds the same rows.
                            Object valueResult = 0;
                            if (filterList.size() > 0) {
                                String valueName = valueConfig.getString("fieldName");
                                Object fieldValue = filterList.get(0).get(valueName);
                                valueResult = filterList.get(0).getOrDefault(valueName + "_dictVal", fieldValue);
                            }

                            Map<String, Object> map = new HashMap<String, Object>(5);

                            map.put("name", oConvertUtils.getString(n));
                            map.put("value", valueResult);
                            map.put(valueConfig.getString("fieldName"), valueResult);
                            map.put("type", oConvertUtils.getString(valueConfig.getString("fieldTxt")));
                            map.put("yAxisIndex", "0");
                            if("calcVal".equals(valueConfig.getString("widgetType"))){
                                Matcher matcher = matchVariables(valueConfig.getString("fieldName"));
                                while(matcher.find()){
                                    String variable=matcher.group(1);
                                    map.put(variable,filterList != null && filterList.size() > 0?filterList.get(0).get(variable):0);
                                }
                            }
                            dataList.add(map);
                        });
                    });
                }

            }
        } else if (nameFields.size() == 0 && valueFields.size() == 1) {
            //如果只有值,没有图例也没有类型,那么就以值字段名称作为图例
            String valueName = valueFields.getJSONObject(0).getString("fieldTxt");
            // This case puts "name" and "value" straight into the query rows and returns them at
            // once, so the assist settings further down are never read here. Every row gets the
            // same "name": the value field's display text.
            String valueFieldName = valueFields.getJSONObject(0).getString("fieldName");
            String valueFieldType = valueFields.getJSONObject(0).getString("widgetType");
            queryResultList.forEach(qr -> {
                Object fieldValue = qr.get(valueFieldName);
                Object originalValue =  qr.getOrDefault(valueFieldName+"_dictVal",fieldValue);
                qr.put("name", oConvertUtils.getString(valueName));
                qr.put("value", originalValue);
                if("calcVal".equals(valueFieldType)){
                    // For a computed field, the row's own key for that field is set to 0 after
                    // "value" has already taken the field's earlier content.
                    qr.put(valueFieldName, 0);
                }
            });
            return queryResultList;
        } else if (nameFields.size() > 0) {
            //如果有维度,没有图例,那就把维度数据作为图形数据
            String keyName = nameFields.getJSONObject(0).getString("fieldName");
            // This case covers a dimension with no legend and at most one value field. The first
            // value field is read, so at least one must exist, and rows are returned in place with
            // the dimension value as "name".
            String valueFieldName = valueFields.getJSONObject(0).getString("fieldName");
            String valueFieldType = valueFields.getJSONObject(0).getString("widgetType");
            queryResultList.forEach(qr -> {
                qr.put("yAxisIndex", "0");
                Object fieldValue = qr.get(valueFieldName);
                Object originalValue =   qr.getOrDefault(valueFieldName+"_dictVal",fieldValue);
                qr.put("name", oConvertUtils.getString(qr.get(keyName)));
                qr.put("value", originalValue);
                if("calcVal".equals(valueFieldType)){
                    qr.put(valueFieldName, 0);
                }
            });
            return queryResultList;
        }
        //以下代码处理辅助值数据
        //分支类型 数组
        JSONArray assistType = paramConfig.getJSONArray("assistType");
        //值类型 数组(辅助)
        JSONArray assistValue = paramConfig.getJSONArray("assistValue");
        // This part is only reached after the legend or multi-value cases, because the others
        // return early. It adds series only when an assist legend exists or there are at least two
        // assist values, so one assist value without a legend adds nothing.
        if ((assistType != null && assistType.size() > 0) || (assistValue != null && assistValue.size() > 1)) {
            String nameFieldName = nameFields.getJSONObject(0).getString("fieldName");
            List<String> nameFieldList = queryResultList.stream().map(qr ->
                    (Optional.ofNullable(qr.get(nameFieldName)).orElse( "").toString())
            ).distinct().collect(Collectors.toList());
            if (assistType != null && assistType.size() > 0) {
                //如果选择的有类型
                String typeFieldName = assistType.getJSONObject(0).getString("fieldName");
                // With an assist legend, the first assist value is read, so assistValue must hold
                // at least one entry. Only that entry is used, with the same type-by-dimension
                // pairing as the main series.
                String valueFieldName = assistValue.getJSONObject(0).getString("fieldName");
                String valueFieldType = assistValue.getJSONObject(0).getString("widgetType");
                List<String> typeFieldList = queryResultList.stream().map(qr ->
                        (Optional.ofNullable(qr.get(typeFieldName)).orElse( "").toString())
                ).distinct().collect(Collectors.toList());
                typeFieldList.forEach(t -> {
                    nameFieldList.forEach(n -> {
                        //取出当前分支下 当前维度的数据
                        List<Map<String, Object>> filterList = queryResultList.stream().filter(qr -> {
                            return n.equals(Optional.ofNullable(qr.get(nameFieldName)).orElse("").toString()) && t.equals(Optional.ofNullable(qr.get(typeFieldName)).orElse("").toString());
                        }).collect(Collectors.toList());
                        Object value = 0;
                        if (filterList != null && filterList.size() > 0) {
                            Object fieldValue = filterList.get(0).get(valueFieldName);
                            value = filterList.get(0).getOrDefault(valueFieldName + "_dictVal", fieldValue);
                        }
                        Map<String, Object> map = new HashMap<String, Object>(5);
                        map.put("name", oConvertUtils.getString(n));
                        map.put("value", value);
                        map.put(valueFieldName,value);
                        map.put("type", oConvertUtils.getString(t));
                        // Assist maps carry yAxisIndex "1", while main series carry "0", which
                        // keeps them apart in the combined list.
                        map.put("yAxisIndex", "1");

                        if("calcVal".equals(valueFieldType)){
                            Matcher matcher = matchVariables(valueFieldName);
                            while(matcher.find()){
                                String variable=matcher.group(1);
                                map.put(variable,filterList != null && filterList.size() > 0?filterList.get(0).get(variable):0);
                            }
                        }
                        dataList.add(map);
                    });
                });
            } else if (assistValue.size() > 1) {
                //如果没有图例,但是有两个以上的值
                nameFieldList.forEach(n -> {
                    // Each distinct dimension is paired with each assist value, as in the main
                    // multi-value case, and each entry's display text becomes the series type.
                    assistValue.forEach(value -> {
                        JSONObject valueConfig = (JSONObject) JSONObject.toJSON(value);
                        String valueFieldType = valueConfig.getString("widgetType");
                        //取出当前值对应 当前维度的数据
                        List<Map<String, Object>> filterList = queryResultList.stream().filter(qr -> {
                            return n.equals(Optional.ofNullable(qr.get(nameFieldName)).orElse("").toString());
                        }).collect(Collectors.toList());
                        Object valueResult = 0;
                        if (filterList.size() > 0) {
                            String valueName = valueConfig.getString("fieldName");
                            Object fieldValue = filterList.get(0).get(valueName);
                            valueResult = filterList.get(0).getOrDefault(valueName + "_dictVal", fieldValue);
                        }

                        Map<String, Object> map = new HashMap<String, Object>(5);
                        map.put("name", oConvertUtils.getString(n));
                        map.put("value", valueResult);
                        map.put(valueConfig.getString("fieldName"), valueResult);
                        map.put("type", oConvertUtils.getString(valueConfig.getString("fieldTxt")));
                        map.put("yAxisIndex", "1");
                        if("calcVal".equals(valueFieldType)){
                            Matcher matcher = matchVariables(valueConfig.getString("fieldName"));
                            while(matcher.find()){
                                String variable=matcher.group(1);
                                map.put(variable,filterList != null && filterList.size() > 0?filterList.get(0).get(variable):0);
                            }
                        }
                        dataList.add(map);
                    });
                });
            }
        }
        // The list holds main-series maps first, then assist maps; the capacity of 5 only sizes
        // the first allocation.
        return dataList;
    }

    /**
     * 构建时间参数
     */
    public static Map<String, Object> buildTimeFilter(JSONObject paramConfig) {
        Map<String, Object> filterParamsMap = new HashMap<String, Object>(5);
        JSONObject filterParam = paramConfig.getJSONObject("filter");
        JSONArray rangeConfig = filterParam.getJSONArray("range");
        // A missing or empty range gives an empty map. Otherwise the range is read as [begin,
        // end]: field "create_time" with range [a, b] gives timeField=create_time, timeBegin=a and
        // timeEnd=b.
        if (rangeConfig != null && rangeConfig.size() > 0) {
            //起始时间参数
            filterParamsMap.put("timeField", filterParam.getString("field"));
            filterParamsMap.put("timeBegin", rangeConfig.getString(0));
            filterParamsMap.put("timeEnd", rangeConfig.getString(1));
        }
        return filterParamsMap;
    }

    /**
     * 构建查询参数
     * @param paramConfig  图形配置
     * @param dataQuerySql
     * @return
     */
    public static Map<String, Object> buildQueryParams(JSONObject paramConfig, JSONObject dataQuerySql) {
        //存放构建好的查询参数
        Map<String, Object> queryParams = new HashMap<String, Object>(5);
        //维度数组
        JSONArray nameFields = paramConfig.getJSONArray("name");
        //值数组
        JSONArray valueFields = paramConfig.getJSONArray("value");
        //分支类型 数组
        JSONArray typeFields = paramConfig.getJSONArray("type");
        //分支类型 数组(辅助)
        JSONArray assistType = paramConfig.getJSONArray("assistType");
        //值类型 数组(辅助)
        JSONArray assistValue = paramConfig.getJSONArray("assistValue");
        //数据配置里选择的维度实际是图形数据中的维度
        if (nameFields.size() > 0) {
            // Only the first dimension, legend and assist legend field names are passed on, each
            // as a single string. buildDimensionParams passes whole arrays instead.
            queryParams.put("nameField", nameFields.getJSONObject(0).getString("fieldName"));
        }
        //数据配置里选择的类型字段实际是图形数据中的类型。
        if (typeFields.size() > 0) {
            queryParams.put("typeField", typeFields.getJSONObject(0).getString("fieldName"));
        }
        if (assistType != null && assistType.size() > 0) {
            queryParams.put("assistType", assistType.getJSONObject(0).getString("fieldName"));
        }
        if (assistValue != null && assistValue.size() > 0) {
            assistValue.forEach(value -> {
                JSONObject valueConfig = (JSONObject) JSONObject.toJSON(value);
                String valueField = valueConfig.getString("fieldName");
                // Only fieldType "count" gives the count formula; every other type is aggregated
                // with sum.
                String valueType = valueConfig.getString("fieldType").equals("count") ? "count" : "sum";
                // The "record_count" pseudo-field has no column of its own, so its statistic field
                // becomes "*", while its alias stays "record_count" so results keep that key.
                String statisticaField = "record_count".equals(valueField) ? "*" : valueField;
                valueConfig.put("formula", valueType);
                valueConfig.put("statisticaField", statisticaField);
                valueConfig.put("alias", valueField);
            });
            queryParams.put("assistValue", assistValue);
        }
        // Value fields, sorts and filter conditions are added by the same helper that
        // buildDimensionParams uses, so both parameter maps share those keys.
        fillQueryParams(valueFields, queryParams, dataQuerySql);
        return queryParams;
    }

    /**
     * 构建维度参数
     * @param paramConfig 图形配置中设置的 js 数据
     * @param dataQuerySql
     * @return
     */
    public static Map<String, Object> buildDimensionParams(JSONObject paramConfig, JSONObject dataQuerySql) {
        //存放构建好的查询参数
        Map<String, Object> queryParams = new HashMap<String, Object>(5);
        //图形配置的 “维度” 选择
        JSONArray nameFields = paramConfig.getJSONArray("name");
        //图形配置的 “指标” 选择
        JSONArray valueFields = paramConfig.getJSONArray("value");
        //图形配置的 “类别” 选择
        JSONArray typeFields = paramConfig.getJSONArray("type");
        if (nameFields.size() > 0) {
            nameFields.forEach(name -> {
                JSONObject nameConfig = (JSONObject) JSONObject.toJSON(name);
                String copyKeyName = nameConfig.getString("fieldName");
                String nameType = nameConfig.getString("fieldType");
                // A date field carries a one-character granularity suffix on its fieldName. For
                // "order_dateX", "type" becomes "X", "name" becomes "order_date" and "alias" keeps
                // "order_dateX", so fieldName must be non-empty.
                if ("date".equalsIgnoreCase(nameType)) {
                    String dateType = copyKeyName.substring(copyKeyName.length() - 1);
                    String keyName = copyKeyName.substring(0, copyKeyName.length() - 1);
                    nameConfig.put("type", dateType);
                    nameConfig.put("name", keyName);
                    nameConfig.put("alias", copyKeyName);
                }
            });
            //fields：  name字段
            queryParams.put("nameFields", nameFields);
        }
        // Legend fields get the same suffix split as dimension fields, and the whole array is
        // passed under "typeFields".
        if (typeFields.size() > 0) {
            //同上
            typeFields.forEach(type -> {
                JSONObject typeConfig = (JSONObject) JSONObject.toJSON(type);
                String copyKeyName = typeConfig.getString("fieldName");
                String typeType = typeConfig.getString("fieldType");
                if ("date".equalsIgnoreCase(typeType)) {
                    String dateType = copyKeyName.substring(copyKeyName.length() - 1);
                    String keyName = copyKeyName.substring(0, copyKeyName.length() - 1);
                    typeConfig.put("type", dateType);
                    typeConfig.put("name", keyName);
                    typeConfig.put("alias", copyKeyName);
                }
            });
            //fields： type字段
            queryParams.put("typeFields", typeFields);
        }
        fillQueryParams(valueFields, queryParams, dataQuerySql);
        return queryParams;
    }

    /**
     * 补充填入value等诸如此类的数据库查询参数
     * @param valueFields
     * @param queryParams
     * @param dataQuerySql
     */
    private static void fillQueryParams(JSONArray valueFields, Map<String, Object> queryParams, JSONObject dataQuerySql) {
        // Each value entry gets "formula", "statisticaField" and "alias" by the same rules
        // buildQueryParams applies to assist values.
        valueFields.forEach(value -> {
            //json数组转为JSONObject
            JSONObject valueConfig = (JSONObject) JSONObject.toJSON(value);
            //获取字段的字段名称
            String valueField = valueConfig.getString("fieldName");
            //类型    count就是求个数   否则就是求和
            String valueType = valueConfig.getString("fieldType").equals("count") ? "count" : "sum";
            String statisticaField = "record_count".equals(valueField) ? "*" : valueField;
            valueConfig.put("formula", valueType);//下面三句 只是赋值参数
            valueConfig.put("statisticaField", statisticaField);
            valueConfig.put("alias", valueField);
        });
        //fields： value字段
        queryParams.put("valueFields", valueFields);

        //排序方式
        queryParams.put("sorts", dataQuerySql.getJSONObject("sorts"));

        //下面判断 图形配置的 过滤器（json）
        JSONObject queryFilter = dataQuerySql.getJSONObject("filter");

        // Without a filter object, neither "filterMode" nor "conditionList" is set. A filter with
        // an empty or missing field list is skipped the same way.
        if (queryFilter != null) {
            //过滤器模式：单个/组（filtMode的值）
            String filterMode = queryFilter.getString("mode");
            //过滤器条件
            JSONArray conditions = queryFilter.getJSONArray("fields");
            if (conditions != null && conditions.size() > 0) {
                // Each condition's "expression" name is replaced by whatever
                // ConditionOperator.findValueByName returns for it, and the mode is passed on
                // unchanged.
                conditions.forEach(con -> {
                    JSONObject condition = (JSONObject) JSONObject.toJSON(con);
                    //转换条件表达式
                    condition.put("expression", ConditionOperator.findValueByName(condition.getString("expression")));
                });
                //过滤器模式：单个/组
                queryParams.put("filterMode", filterMode);
                //过滤器条件
                queryParams.put("conditionList", conditions);
            }
        }
    }


    /*
     * 正则匹配对应的字段
     */
    public static Matcher matchVariables(String input) {
        // The lazy .*? stops at the next "$", so "$a$+$b$" yields a and then b rather than
        // "a$+$b". Each call returns a new Matcher, which callers drive with find().
        return variablePattern.matcher(input);
    }

    /**
     * 判断请求头是否携带 X-Drag-Super-Id
     *
     * @param request
     * @return
     */
    public static boolean hasSuperId(HttpServletRequest request) {
        // An absent header is converted by oConvertUtils.getString before the check, so both a
        // missing header and a blank header give false.
        if (StringUtils.isNotBlank(oConvertUtils.getString(request.getHeader("X-Drag-Super-Id")))) {
            return true;
        }
        return false;
    }

    /**
     * 重命名追加
     * @param newAppName
     * @param backup
     * @return
     */
    public static String appendSuffix(String newAppName, String backup) {
        // An empty name is returned as it stands, so no result consists of the suffix alone;
        // otherwise "report" with "_copy" gives "report_copy".
        if(oConvertUtils.isEmpty(newAppName)){
            return newAppName;
        }
        return newAppName+ backup;
    }
    /**
     * Mode "backup" appends the suffix and "cover" strips it, so ("report_copy", "_copy", "cover")
     * gives "report". Any other mode, including null, returns null.
     */
    public static String resolveNameByMode(String newAppName, String backup, String mode) {
        if("backup".equals(mode)){
            return appendSuffix(newAppName,backup);
        }else if("cover".equals(mode)){
            return removeSubstring(newAppName,backup);
        }
        return null;
    }
    /**
     * 重命名 剔除替换
     * @param newAppName
     * @param backup
     * @return
     */
    public static String removeSubstring(String newAppName, String backup) {
        if(oConvertUtils.isEmpty(newAppName)){
            return newAppName;
        }
        // replace removes every occurrence, not just a trailing one, so "a_copy_copy" with "_copy"
        // becomes "a".
        if(newAppName.indexOf(backup)>=0){
             return   newAppName.replace(backup, "");
        }
        return newAppName;

    }

    /**
     * 根据指定排序规则 构建 Comparator
     * @param orderConfig
     * @return
     */
    public static Comparator<Map> buildOrderComparator(JSONObject orderConfig) {
        // Values are compared as strings, so numbers sort by character: "10" comes before "9".
        // Every compared row needs a non-null value under fieldName.
        Comparator<Map> comparator = Comparator.comparing(
                v -> {
                    return v.get(orderConfig.getString("fieldName")).toString();
                }
        );
        // Only "DESC", in any letter case, reverses the order; any other value, including null,
        // keeps ascending order.
        if ("DESC".equalsIgnoreCase(orderConfig.getString("order"))) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    /**
     * 根据 orderConfig 排序器 排序
     * @param queryResultList
     * @param paramConfig
     * @param orderConfig
     * @return
     */
    public static List<Map<String, Object>> sortByOrderConfig(List<Map<String, Object>> queryResultList, JSONObject paramConfig, JSONObject orderConfig) {
        //图形配置中用户选择的维度字段
        JSONArray nameFields = paramConfig.getJSONArray("name");
        String name = orderConfig.getString("name");
        String order = orderConfig.getString("order");
        // The sort key is the dimension field whose fieldName equals the order config's "name";
        // the first match is taken, and every element must be a JSONObject for the cast.
        JSONObject forName = (JSONObject) nameFields.stream().map(nf -> {
            return (JSONObject) nf;
        }).filter(obj -> {
            return obj.getString("fieldName").equals(name);
        }).findFirst().orElse(null);
        // If no dimension field matches, the list comes back unsorted. Otherwise that field's
        // entry in paramConfig gets "order" written onto it, and the list is sorted in place and
        // returned as the same object.
        if (EmptyCheckUtil.isNotEmpty(forName)) {
            forName.put("order", order);
            queryResultList.sort(buildOrderComparator(forName));
        }
        return queryResultList;
    }

}
