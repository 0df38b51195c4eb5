/*
 * Mostly static helpers for rendering a report template. They read row definitions, which are JSON
 * objects whose cells map holds cell objects with text, sort, style and flag keys, to pull out
 * grouping, sorting, dynamic-column and aggregate settings. They then group, sort, filter and
 * flatten data rows (Maps or JSONObjects) to match. Grouping builds nested LinkedHashMaps keyed by
 * field value with row lists at the leaves, and flattenGroups walks these back into a row list
 * through a GroupRowCallback. Other helpers rewrite cell text, merge styles into the shared styles
 * array and shift hidden-column ranges after dynamic columns expand. Several methods sort or
 * modify the list, row, map or styles array passed to them in place.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.googlecode.aviator.Expression;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellReplaceHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.GroupHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.GroupRowCallback;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.springframework.util.CollectionUtils;

/**
 * Holds no state apart from the log field the annotation generates; every member except
 * countGroupSizes is static.
 */
@Slf4j
public class RenderUtil {

    /**
     * 判断是否包含指定的数组list的任意元素
     *
     * @param field
     * @param include
     */
    public static Boolean containsAnyText(String field, String ... include) {
        // Returns true at the first include string found anywhere in field; an empty field or an
        // empty include array gives false.
        Boolean tag = false;
        if (OkConvertUtils.isNotEmpty(field)) {
            for (String text : include) {
                if (field.indexOf(text) != -1) {
                    tag = true;
                    return tag;
                }
            }
        }
        return tag;
    }

    /**
     * 按指定的数组list,分组转map
     *
     * @param data
     * @param groupNames
     * @return
     */
    public static Map groupDataByColumns(List<Map<String, Object>> data, List<GroupColumn> groupNames) {
        // The first column splits data into a LinkedHashMap keyed by that column's value in
        // first-seen order. That column is then removed from groupNames, which changes the
        // caller's list, and each remaining column adds one more level under every leaf list.
        // Example: columns [region, city] give {East: {A: [...], B: [...]}, West: {...}}. An empty
        // groupNames returns null.
        if (OkConvertUtils.isNotEmpty(groupNames)) {
            Map list = data.stream().collect(
                    Collectors.groupingBy(e -> e.get(groupNames.get(0).getNoSuffixColumn()),
                            LinkedHashMap::new, Collectors.toList()));
            groupNames.remove(0);
            for (GroupColumn groupName : groupNames) {
                groupNestedData(list, groupName);
            }
            return list;
        }
        return null;
    }

    /**
     * 按指定的value转map 递归操作
     *
     * @param groupData
     * @param groupName
     * @return
     */
    public static  void groupNestedData(Map groupData, GroupColumn groupName) {
        // Same regrouping with no handler, so no callback runs after the pass.
        groupNestedDataByHandler(groupData, groupName, null, false);
    }

    private static List<JSONObject> toJsonList(Object value) {
        // The value must be an ArrayList. When its first element is a Map, every element is
        // converted to a JSONObject through fastjson so later key lookups work on JSONObjects;
        // otherwise the list comes back unchanged under a cast.
        ArrayList ls = (ArrayList) value;
        boolean isMap = false;
        if (ls.size() > 0) {
            Object firstItem = ls.get(0);
            if (firstItem instanceof Map) {
                isMap = true;
            }
            if (isMap) {
                List jsonList = new ArrayList<>();
                for (int i = 0; i < ls.size(); i++) {
                    Object map = ls.get(i);
                    jsonList.add((JSONObject) JSONObject.toJSON(map));
                }
                return jsonList;
            }
        }
        return (List<JSONObject>) value;
    }

    /**
     * 按指定的value转map 递归操作
     *
     * @param groupData
     * @param groupColumn
     * @return
     */
    public static void groupNestedDataByHandler(Map groupData, GroupColumn groupColumn, GroupHandler groupHandler, Boolean tag) {
        // Walks the nested map depth-first. Each leaf ArrayList is replaced in place by a
        // LinkedHashMap that groups its rows by this column, and nested maps are recursed into, so
        // only the current deepest level gains a new level. Putting a new value for a key that
        // already exists does not change the map's structure, so the put inside forEach leaves the
        // iteration valid.
        groupData.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                List<JSONObject> test = toJsonList(value);
                try {
                    String sort = groupColumn.getSort();
                    // With a sort other than default the rows are ordered by columnComparator
                    // before grouping. Because groupingBy into a LinkedHashMap keeps first-seen
                    // order, the sorted order decides both the order of the new keys and the order
                    // of rows inside each group.
                    if (OkConvertUtils.isNotEmpty(sort) && !"default".equals(sort)) {
                        Comparator sortField = columnComparator(groupColumn);
                        //sorted排序+ linkedHashMap有序化
                        Map collect = (Map)test.stream().sorted((Comparator<JSONObject>) sortField).collect(Collectors.groupingBy(
                                e -> e.get(groupColumn.getNoSuffixColumn()),
                                LinkedHashMap::new,
                                Collectors.toList()));
                        groupData.put(key, collect);
                    } else {
                        Map collect = (Map) test.stream().collect(Collectors.groupingBy(
                                e -> e.get(groupColumn.getNoSuffixColumn()),
                                LinkedHashMap::new,
                                Collectors.toList()));
                        groupData.put(key, collect);
                    }
                } catch (Exception e) {
                    // An exception, for example from a comparator, is printed and leaves that leaf
                    // as a plain list.
                    e.printStackTrace();
                }
            } else {
                // The recursion passes false, so the handler runs once, for the top-level map
                // only.
                groupNestedDataByHandler((Map) value, groupColumn, groupHandler, false);
            }
        });
        // The handler sees the whole map after every leaf has been regrouped, together with the
        // column name.
        if (OkConvertUtils.isNotEmpty(groupHandler) && tag) {
            groupHandler.handle(groupData, groupColumn.getNoSuffixColumn());
        }

    }

    /**
     * Map data多层Map转 List存储  递归转List
     *
     * @param mapDate
     * @return
     */
    public static void flattenGroups(List<JSONObject> result, Map mapDate, GroupRowCallback recursionHandller, JSONObject obj, String groupKey) {
        //临时变量
        AtomicReference groupObj = new AtomicReference<>(new JSONObject());
        // Map values are group levels and ArrayList values are leaf rows. Keys are joined with '_'
        // into a path, so with a non-empty groupKey 'A' and key 'B' the nested call and handleList
        // receive 'A_B'. Each leaf row is passed through handleItem, gets every field of the
        // accumulated group object obj copied over it, and is appended to result. Rows are
        // appended only when obj is non-empty.
        mapDate.forEach((key, item) -> {
            String k = key.toString();
            if (item instanceof ArrayList) {
                List list = (List) item;
                String testKey = groupKey;
                if (OkConvertUtils.isNotEmpty(groupKey)) {
                    testKey = groupKey + "_";
                }
                //List内部对象 添加map的动态属性
                list = recursionHandller.handleList(k, list, obj, testKey + k);
                for (JSONObject itemObj : (List<JSONObject>) list) {
                    JSONObject o = recursionHandller.handleItem(k, itemObj, obj);
                    if(OkConvertUtils.isNotEmpty(obj)) {
                        o.putAll(obj);
                        result.add(o);
                    }
                }
            } else {
                if (OkConvertUtils.isNotEmpty(groupKey)) {
                    k = groupKey + "_" + key.toString();
                }
                // groupObj is shared by all keys of this call. Each handleGroup call receives the
                // object returned for the previous sibling, and its result becomes obj for the
                // child level.
                groupObj.set(recursionHandller.handleGroup(k, (Map)item, (JSONObject) groupObj.get()));
                flattenGroups(result, (Map)item, recursionHandller, (JSONObject)groupObj.get(), k);
            }
        });
    }

    public static List<Map<String, Object>> sortByField(List<Map<String, Object>> groupData, String groupName) {
        // Returns a new list ordered by the string form of the value, so '10' sorts before '9'.
        return groupData.stream().sorted(Comparator.comparing(value -> value.get(groupName).toString())).collect(Collectors.toList());
    }

    public static List<Map<String, Object>> sortByColumns(List<Map<String, Object>> groupData, List<GroupColumn> groupList) {
        // Chains, in list order, a comparator for every column whose sort is set and not default,
        // then sorts groupData in place. With no such column the list is returned untouched.
        if (OkConvertUtils.isNotEmpty(groupList)) {
            Comparator comparator = null;
            for (int i = 0; i < groupList.size(); i++) {
                GroupColumn groupColumn = groupList.get(i);
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    Comparator currentComparator = columnComparator(groupColumn);
                    if (comparator != null) {
                        comparator = comparator.thenComparing(currentComparator);
                    } else {
                        comparator = currentComparator;
                    }
                }
            }
            if (null != comparator) {
                groupData.sort(comparator);
            }
        }
        return groupData;
    }

    /**
     * 扫描纯数值列：
     *  已标记 widgetType = number 或配置了 textOrders 的列跳过；
     *  其余列若数据中的非空值全部判定为数值，则标记 widgetType = number。
     */
    public static void detectNumberColumns(List<Map<String, Object>> data, List<GroupColumn> sortColumns) {
        // Null or empty data or columns leave nothing to scan.
        if (OkConvertUtils.isEmpty(data) || OkConvertUtils.isEmpty(sortColumns)) {
            return;
        }
        // 数值字段名集合
        Set numberFields = ReportUtil.getNumberFields2(data);
        // Columns already marked number, or ordered by textOrders, keep their settings. For the
        // others, every non-empty value must match the number pattern, and either the field must
        // be in the set ReportUtil reports or the value must be a Number. One value that fails
        // ends the scan and leaves the column unchanged. A column whose values are all empty also
        // stays unchanged, because hasValue stays false.
        for (GroupColumn sortColumn : sortColumns) {
            if ("number".equals(sortColumn.getWidgetType()) || OkConvertUtils.isNotEmpty(sortColumn.getTextOrders())) {
                continue;
            }
            String field = sortColumn.getNoSuffixColumn();
            // 字段为数值字段或值为 Number 类型，且值符合数字格式，才视为数值
            boolean dbNumber = numberFields.contains(field);
            boolean hasValue = false;
            boolean allNumber = true;
            for (Map item : data) {
                Object value = item == null ? null : item.get(field);
                if (OkConvertUtils.isEmpty(value)) {
                    continue;
                }
                if ((dbNumber || value instanceof Number) && RegexPatterns.NUMBER.matcher(value.toString()).matches()) {
                    hasValue = true;
                    continue;
                }
                allNumber = false;
                break;
            }
            if (allNumber && hasValue) {
                sortColumn.setWidgetType("number");
            }
        }
    }

    /**
     * A default sort is first turned into asc, which changes the passed GroupColumn objects, so
     * every column with a non-empty sort takes part. The matching columns are chained in order
     * with thenComparing. Only counts from one to five are applied, and groupData is sorted in
     * place and returned.
     */
    public static List<JSONObject> sortJsonByColumns(List<JSONObject> groupData, List<GroupColumn> groupList) {
        if (OkConvertUtils.isNotEmpty(groupList)) {
            List sortList = new LinkedList<>();
            for (GroupColumn groupColumn : groupList) {
                if ("default".equals(groupColumn.getSort())) {
                    groupColumn.setSort("asc");
                }
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    sortList.add(groupColumn);
                }
            }
            if (sortList.size() == 1) {
                Comparator s1 = columnComparator((GroupColumn) sortList.get(0));
                groupData.sort(s1);
            }
            if (sortList.size() == 2) {
                Comparator s1 = columnComparator((GroupColumn) sortList.get(0));
                Comparator s2 = columnComparator((GroupColumn) sortList.get(1));
                groupData.sort(s1.thenComparing(s2));
            }
            if (sortList.size() == 3) {
                Comparator s1 = columnComparator((GroupColumn) sortList.get(0));
                Comparator s2 = columnComparator((GroupColumn) sortList.get(1));
                Comparator s3 = columnComparator((GroupColumn) sortList.get(2));
                groupData.sort(s1.thenComparing(s2).thenComparing(s3));
            }
            if (sortList.size() == 4) {
                Comparator s1 = columnComparator((GroupColumn) sortList.get(0));
                Comparator s2 = columnComparator((GroupColumn) sortList.get(1));
                Comparator s3 = columnComparator((GroupColumn) sortList.get(2));
                Comparator s4 = columnComparator((GroupColumn) sortList.get(3));
                groupData.sort(s1.thenComparing(s2).thenComparing(s3).thenComparing(s4));
            }
            if (sortList.size() == 5) {
                Comparator s1 = columnComparator((GroupColumn) sortList.get(0));
                Comparator s2 = columnComparator((GroupColumn) sortList.get(1));
                Comparator s3 = columnComparator((GroupColumn) sortList.get(2));
                Comparator s4 = columnComparator((GroupColumn) sortList.get(3));
                Comparator s5 = columnComparator((GroupColumn) sortList.get(4));
                groupData.sort(s1.thenComparing(s2).thenComparing(s3).thenComparing(s4).thenComparing(s5));
            }
        }
        return groupData;
    }

    /**
     * With textOrders, the sort key is the position of the row's value in the '|'-split list. For
     * example 'High|Mid|Low' gives High 0, Mid 1 and Low 2, and a value not in the list gets -1,
     * so it sorts ahead of the listed ones in ascending order. Without textOrders, valueComparator
     * decides. desc reverses whichever comparator was built.
     */
    private static Comparator<Map> columnComparator(GroupColumn groupColumn) {
        Comparator comparator = null;
        if (OkConvertUtils.isNotEmpty(groupColumn.getTextOrders())) {
            comparator = Comparator.<Map>comparingInt(o -> {
                return Arrays.asList(groupColumn.getTextOrders().split("\\|")).indexOf(o.get(groupColumn.getNoSuffixColumn()).toString());
            });
        } else {
            comparator = valueComparator(groupColumn.getNoSuffixColumn(), groupColumn.getWidgetType());
        }
        if ("desc".equals(groupColumn.getSort())) {
            comparator = comparator.reversed();
        }
        return comparator;
    }

    public static Comparator<Map> valueComparator(String key, String widgetType) {
        // A missing key reads as ''. When either value is empty, both are compared as strings,
        // which puts empty before non-empty in ascending order. A number widget compares both
        // values as BigDecimals parsed from their text, so '9' < '10'. Otherwise Integer pairs,
        // Double pairs (through BigDecimal) and BigDecimal pairs compare numerically. Every other
        // mix, such as Integer against Long, falls back to comparing strings.
        Comparator comparator = (Comparator<Map>) (o1, o2) -> {
            Object s1 = o1.getOrDefault(key, "");
            Object s2 = o2.getOrDefault(key, "");
            if (OkConvertUtils.isEmpty(s1) || OkConvertUtils.isEmpty(s2)) {
                return s1.toString().compareTo(s2.toString());
            }
            if (OkConvertUtils.isNotEmpty(widgetType) && "number".equals(widgetType)) {
                return new BigDecimal(s1.toString()).compareTo(new BigDecimal(s2.toString()));
            } else if (s1 instanceof Integer && s2 instanceof Integer) {
                return ((Integer) s1).compareTo((Integer) s2);
            } else if (s1 instanceof Double && s2 instanceof Double) {
                return new BigDecimal(s1.toString()).compareTo(new BigDecimal(s2.toString()));
            } else if (s1 instanceof BigDecimal && s2 instanceof BigDecimal) {
                return ((BigDecimal) s1).compareTo((BigDecimal) s2);
            } else {
                return s1.toString().compareTo(s2.toString());
            }
        };
        return comparator;
    }

    public static List<JSONObject> sortJsonByField(List<JSONObject> groupData, String groupName) {
        // Like sortByField but for JSONObject rows; it returns a new list and leaves the input
        // order unchanged.
        return groupData.stream().sorted(Comparator.comparing(value -> value.get(groupName).toString())).collect(Collectors.toList());
    }

    /**
     * 按指定的sortnameArr排序
     *
     * @param list
     * @param <E>
     * @return
     */
    public static <E> void sortListByColumns(List<E> list, final List<GroupColumn> sortnameArr) {
        // Only columns with a set, non-default sort are used, in the given order. The comparator
        // tries each through compareByColumn and stops at the first non-zero result, so later
        // columns only break ties left by earlier ones; any sort other than 'asc' counts as
        // descending. With no usable column every comparison returns 0, and the stable
        // Collections.sort keeps the list as it was.
        List sortList = new LinkedList<>();
        if (OkConvertUtils.isNotEmpty(sortnameArr)) {
            for (GroupColumn groupColumn : sortnameArr) {
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    sortList.add(groupColumn);
                }
            }
        }
        Collections.sort(list, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                int ret = 0;
                try {
                    for (int i = 0; i < sortList.size(); i++) {
                        ret = compareByColumn(((GroupColumn)sortList.get(i)).getNoSuffixColumn(), "asc".equals(((GroupColumn)sortList.get(i)).getSort()), a, b);
                        if (0 != ret) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Earlier columns all returned 0 to reach this point, so on an exception ret
                    // is still 0 and the pair counts as equal.
                    e.printStackTrace();
                }
                return ret;
            }
        });
    }

    /**
     * 按指定的sortname排序
     *
     * @param list
     * @param <E>
     * @return
     */
    public static <E> void sortListByColumn(List<E> list, final GroupColumn sortnameArr) {
        // Does nothing for a null column or a default sort. Unlike columnComparator, textOrders
        // here puts unlisted values last through Integer.MAX_VALUE. desc negates the result, so
        // under desc those unlisted values come first. Example with 'A|B|C': A is 0, C is 2 and X
        // is MAX_VALUE, so ascending gives A, C, X.
        if (OkConvertUtils.isNotEmpty(sortnameArr) && !"default".equals(sortnameArr.getSort())) {
            if (OkConvertUtils.isNotEmpty(sortnameArr.getTextOrders())) {
                //处理使用textOrders排序的情况
                log.info("=== sort方法使用textOrders排序 ===");
                log.info("字段名: {}, textOrders: {}, 排序方向: {}", sortnameArr.getNoSuffixColumn(), sortnameArr.getTextOrders(), sortnameArr.getSort());
                // The split list is built once for the whole sort. indexOf matches the value's
                // text exactly, so extra spaces or a different case count as unlisted.
                final List textOrderList = Arrays.asList(sortnameArr.getTextOrders().split("\\|"));
                Collections.sort(list, new Comparator<E>() {
                    @Override
                    public int compare(E a, E b) {
                        try {
                            Object valA = null;
                            Object valB = null;
                            if (a instanceof Map) {
                                valA = ((Map) a).get(sortnameArr.getNoSuffixColumn());
                            } else if (a instanceof JSONObject) {
                                valA = ((JSONObject) a).get(sortnameArr.getNoSuffixColumn());
                            }

                            if (b instanceof Map) {
                                valB = ((Map) b).get(sortnameArr.getNoSuffixColumn());
                            } else if (b instanceof JSONObject) {
                                valB = ((JSONObject) b).get(sortnameArr.getNoSuffixColumn());
                            }

                            String strA = valA != null ? valA.toString() : "";
                            String strB = valB != null ? valB.toString() : "";

                            int indexA = textOrderList.indexOf(strA);
                            int indexB = textOrderList.indexOf(strB);

                            // 如果在列表中找不到，放到最后
                            if (indexA == -1) indexA = Integer.MAX_VALUE;
                            if (indexB == -1) indexB = Integer.MAX_VALUE;

                            int result = Integer.compare(indexA, indexB);

                            // 如果是降序，则取反
                            if ("desc".equals(sortnameArr.getSort())) {
                                result = -result;
                            }
                            return result;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
                log.info("=== sort方法textOrders排序完成 ===");
            } else {
                //使用原有逻辑排序
                Collections.sort(list, new Comparator<E>() {
                    @Override
                    public int compare(E a, E b) {
                        int ret = 0;
                        try {
                            // Same column comparison as sortListByColumns with a single column;
                            // anything but 'asc' sorts descending.
                            ret = compareByColumn(sortnameArr.getNoSuffixColumn(), "asc".equals(sortnameArr.getSort()), a, b);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return ret;
                    }
                });
            }
        }
    }

    // 比较两个对象的某个属性或者key的值
    private static <E> int compareByColumn(final String sortname, final boolean isAsc, E a, E b) throws Exception {
        // Compares through strings. Two Numbers are zero-padded to the length of the longer text,
        // so 7 and 42 become '07' and '42', and string order then matches numeric order for
        // non-negative whole numbers. Two Dates are compared by their millisecond times, padded
        // the same way. Any other pair compares by toString, and isAsc false swaps the operands.
        int ret = 0;
        final Object value1 = getFieldValue(a, sortname);
        final Object value2 = getFieldValue(b, sortname);
        String str1 = value1.toString();
        String str2 = value2.toString();
        //考虑数字情况
        if (value1 instanceof Number && value2 instanceof Number) {
            int maxlen = Math.max(str1.length(), str2.length());
            str1 = formatNumberPadded((Number) value1, maxlen);
            str2 = formatNumberPadded((Number) value2, maxlen);
        } else if (value1 instanceof Date && value2 instanceof Date) {
            //考虑时间情况
            final long time1 = ((Date) value1).getTime();
            final long time2 = ((Date) value2).getTime();
            int maxlen = Long.toString(Math.max(time1, time2)).length();
            str1 = formatNumberPadded(time1, maxlen);
            str2 = formatNumberPadded(time2, maxlen);
        }
        if (isAsc) {
            ret = str1.compareTo(str2);
        } else {
            ret = str2.compareTo(str1);
        }
        return ret;
    }

    // 获取JSONObject的指定key值，其他对象原样返回
    public static Object getFieldValue(Object obj, String fieldName) throws Exception {
        // Only JSONObject rows are looked up by key; any other object is compared as a whole, so a
        // list of plain values sorts by the values themselves.
        if (obj instanceof JSONObject) {
            JSONObject object = (JSONObject) obj;
            return object.get(fieldName);
        } else {
            return obj;
        }
    }

    // 将整数和时间类型数据转成str，并对齐长度，便于按字符串排序
    public static String formatNumberPadded(Number numObj, int length) {
        // Uses the default locale's NumberFormat with grouping off. Minimum and maximum integer
        // digits both equal length, so 42 with length 4 gives '0042'. Fraction digits follow the
        // format's defaults, which allow up to three.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false); // 去掉千分位分隔符
        nf.setMaximumIntegerDigits(length);
        nf.setMinimumIntegerDigits(length);
        return nf.format(numObj);
    }

    /**
     * 按指定字段分组（跳过该字段为空的数据），保持原有顺序
     *
     * @param data
     * @param groupName
     */
    public static Map groupByField(List<Map<String, Object>> data, String groupName) {
        // Rows whose value is empty are dropped. The rest are grouped into a LinkedHashMap in the
        // first-seen order of the values, each group holding its rows in input order.
        return data.stream()
                .filter(item -> OkConvertUtils.isNotEmpty(item.get(groupName)))
                .collect(Collectors.groupingBy(e -> e.get(groupName), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 按key排序：对Map已按key排序结果排序
     * - false 升序排列
     * - true 降序排列
     *
     * @param map
     * @param isDesc
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K extends Comparable<? super K>, V> Map<K, V> sortMapByKey(Map<K, V> map, boolean isDesc) {
        // Copies the entries into a new LinkedHashMap in key order, which keeps that order on
        // later iteration; the input map is not changed. Example: {b=1, a=2} gives {a=2, b=1}, or
        // {b=1, a=2} when isDesc is true.
        Map<K, V> result = Maps.newLinkedHashMap();
        if (isDesc) {
            map.entrySet().stream()
                    .sorted(Map.Entry.<K, V>comparingByKey().reversed())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        } else {
            map.entrySet().stream()
                    .sorted(Map.Entry.<K, V>comparingByKey())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * 按value排序
     * - false 升序排列
     * - true 降序排列
     * @param map
     * @param isDesc
     * @param <K>
     * @param <V>
     * @return
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map, boolean isDesc) {
        // Same as sortMapByKey but ordered by value: {a=3, b=1} gives {b=1, a=3}, reversed when
        // isDesc is true.
        Map<K, V> result = Maps.newLinkedHashMap();
        if (isDesc) {
            map.entrySet().stream()
                    .sorted(Map.Entry.<K, V>comparingByValue().reversed())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        } else {
            map.entrySet().stream()
                    .sorted(Map.Entry.<K, V>comparingByValue())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * The only instance method. It appends one single-entry map per leaf list, mapping the key as
     * text to the leaf's row count, in depth-first order. For example {East: {A: [r1, r2]}, West:
     * [r3]} adds {A=2} and then {West=1}. groupName is only passed on to the recursion.
     */
    public void countGroupSizes(List<Map> list, Map groupData, String groupName) {
        groupData.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                Map map = new HashMap<>(5);
                ArrayList<JSONObject> jsonObjects = (ArrayList<JSONObject>)value;
                map.put(key.toString(), jsonObjects.size());
                list.add(map);
            } else {
                countGroupSizes(list, (Map) value, groupName);
            }
        });
    }

    /**
     *  遍历创建
     * @param row
     * @return
     */
    public static List<GroupColumn> parseGroupColumns(JSONObject row) {
        // Delegates without styles, so only display 'number' can mark a group column numeric.
        return parseGroupColumnsWithStyles(row, (JSONArray) null);
    }

    /**
     * 遍历创建 GroupColumn
     *
     * @param row 行数据
     * @param styles 报表样式列表
     * @return List<GroupColumn> 分组配置列表
     */
    public static List<GroupColumn> parseGroupColumnsWithStyles(JSONObject row, JSONArray styles) {
        // Reads cells in numeric column order. A cell whose field contains group( becomes a
        // GroupColumn with direction up and a sort that defaults to asc. A later non-group field
        // fills the totalField of the most recently added group column if it has none yet.
        // Example: cells group(region), group(city), amount give region and city, with
        // city.totalField = amount. The list is reversed before returning, so the rightmost group
        // comes first: [city, region].
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
        // The numeric ordering from sortCellsByIndex matters here because totalField goes to the
        // group column added last; string key order would put '10' before '2' and attach totals by
        // that order instead.
        if (cells instanceof JSONObject) {
            // 按列索引升序遍历
            cells = RenderUtil.sortCellsByIndex(cells);
            Set<Map.Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Map.Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Map.Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                //单元格内容
                String cellText = cellObject.getString("text");
                //函数名
                String funcname = cellObject.getString("funcname");
                //文本排序
                String textOrders = cellObject.getString("textOrders");
                //小计文本内容 subtotalText
                String totalText = cellObject.getString("subtotalText");
                //排序
                String sort = OkConvertUtils.getString(cellObject.getString("sort"), "asc");
                GroupColumn groupColumn;
                if (OkConvertUtils.isNotEmpty(cellText)) {
                    String fieldName = RegexMatches.extractGroup(cellText, 2);
                    //判断是否存在group标识分组的字符
                    if (OkConvertUtils.isNotEmpty(fieldName) && fieldName.indexOf("group(") > -1) {
                        String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
                        if (OkConvertUtils.isNotEmpty(groupName)) {
                            groupColumn = new GroupColumn();
                            groupColumn.setFuncName(funcname);
                            groupColumn.setColumn(groupName);
                            groupColumn.setDirection("up");
                            groupColumn.setSort(sort);
                            groupColumn.setTextOrders(textOrders);
                            groupColumn.setTotalText(totalText);
                            //display 为 number 或样式格式为 number 时标记为数值列
                            if ("number".equals(cellObject.getString("display")) || isNumberStyle(cellObject, styles)) {
                                // A numeric group column is later compared as BigDecimal by
                                // valueComparator.
                                groupColumn.setWidgetType("number");
                            }
                            list.add(groupColumn);
                        }
                    } else {
                        // Only the first non-group field after a group column becomes its total
                        // field; later ones are ignored while it is set.
                        if (OkConvertUtils.isNotEmpty(list) && OkConvertUtils.isEmpty(((GroupColumn) list.get(list.size() - 1)).getTotalField())) {
                            ((GroupColumn) list.get(list.size() - 1)).setTotalField(fieldName);
                        }
                    }
                }
            }
        }

        Collections.reverse(list);
        return list;
    }
    
    
    /**
     * 遍历创建排序列 GroupColumn
     *
     * @param row
     * @param numberFieldList 数值字段名列表
     * @return
     */
    public static List<GroupColumn> parseSortColumns(JSONObject row, Object numberFieldList) {
        // Delegates without styles, so the style-format check never marks a column numeric.
        return parseSortColumnsWithStyles(row, numberFieldList, null);
    }

    /**
     * 遍历创建排序列 GroupColumn（排除分组列和动态列）
     *
     * @param row 行数据
     * @param numberFieldList 数值字段名列表
     * @param styles 报表样式列表
     * @return List<GroupColumn> 排序列
     */
    public static List<GroupColumn> parseSortColumnsWithStyles(JSONObject row, Object numberFieldList, JSONArray styles) {
        // Returns an empty list before reading any per-cell sort as soon as any cell has
        // customTableTitleSorts enabled with an order that is empty or not 'default'.
        List<GroupColumn> list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            cells = RenderUtil.sortCellsByIndex(cells);
            // 先扫描表头排序配置：任一单元格启用 customTableTitleSorts 且 order 不为 default 时，不生成排序列
            for (Object cellValue : cells.values()) {
                // This pre-scan covers every cell value that is a JSONObject, so a single such
                // header setting turns off all cell-level sort columns.
                if (cellValue instanceof JSONObject) {
                    JSONObject customSort = ((JSONObject) cellValue).getJSONObject("customTableTitleSorts");
                    if (customSort != null && Boolean.TRUE.equals(customSort.getBoolean("enabled"))) {
                        String order = customSort.getString("order");
                        if (OkConvertUtils.isEmpty(order) || !"default".equals(order)) {
                            return list;
                        }
                    }
                }
            }
            Set<Map.Entry<String, Object>> cellSet = cells.entrySet();
            for (Map.Entry<String, Object> cellEntity : cellSet) {
                JSONObject cellObject = (JSONObject) cellEntity.getValue();

                // 单元格排序规则
                String sort = cellObject.getString("sort");
                // Cells without a sort, or with default, are skipped, unlike the group parser,
                // which defaults the sort to asc.
                if (OkConvertUtils.isEmpty(sort) || "default".equals(sort)) {
                    // 默认排序：不参与排序
                    continue;
                }

                // 排除分组列和动态列
                String cellText = cellObject.getString("text");
                if (OkConvertUtils.isEmpty(cellText)) {
                    continue;
                }
                String fieldName = RegexMatches.extractGroup(cellText, 2);
                if (OkConvertUtils.isEmpty(fieldName) || fieldName.contains("group(") || fieldName.contains("groupRight(")
                        || fieldName.contains("customGroup(") || fieldName.contains("dynamic(")) {
                    continue;
                }

                // 该列参与排序
                GroupColumn sortColumn = new GroupColumn();
                sortColumn.setColumn(fieldName);
                sortColumn.setSort(sort);
                sortColumn.setTextOrders(cellObject.getString("textOrders"));
                // numberFieldList counts only when it is a List. Any of the three checks marks the
                // column number, which switches valueComparator to BigDecimal comparison.
                if (numberFieldList instanceof List && ((List<?>) numberFieldList).contains(fieldName)) {
                    sortColumn.setWidgetType("number");
                } else if ("number".equals(cellObject.getString("display"))) {
                    sortColumn.setWidgetType("number");
                } else if (isNumberStyle(cellObject, styles)) {
                    sortColumn.setWidgetType("number");
                }
                list.add(sortColumn);
            }
        }
        return list;
    }

    /**
     * The cell's style value is an index into the styles array. A missing, negative or
     * out-of-range index, or no styles at all, gives false.
     */
    private static boolean isNumberStyle(JSONObject cellObject, JSONArray styles) {
        if (styles == null) {
            return false;
        }
        Integer styleIndex = cellObject.getInteger("style");
        if (styleIndex == null || styleIndex < 0 || styleIndex >= styles.size()) {
            return false;
        }
        JSONObject style = styles.getJSONObject(styleIndex);
        return style != null && "number".equals(style.getString("format"));
    }

    /**
     * Looks the style up through getStyleAt, so a missing array, an empty or out-of-range index,
     * or a non-object entry gives false.
     */
    private static boolean isPercentStyle(JSONObject cellObject, JSONArray styles) {
        JSONObject style = getStyleAt(styles, cellObject.get("style"));
        return style != null && "percent".equals(style.getString("format"));
    }
    
    /**
     *  遍历创建
     * @param row
     * @return
     */
    public static List<String> getGroupNames(JSONObject row) {
        // Collects names from both group( and groupRight( fields in the cells' own key order,
        // without sortCellsByIndex, and returns them reversed.
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Map.Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Map.Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Map.Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                //单元格内容
                String cellText = cellObject.getString("text");
                if (OkConvertUtils.isNotEmpty(cellText)) {
                    String fieldName = RegexMatches.extractGroup(cellText, 2);
                    if (OkConvertUtils.isNotEmpty(fieldName)) {
                        boolean group = fieldName.indexOf("group(") > -1;
                        boolean groupRight = fieldName.indexOf("groupRight(") > -1;
                        //判断是否存在group和groupRight标识分组的字符
                        if (group || groupRight) {
                            String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
                            if (OkConvertUtils.isNotEmpty(groupName)) {
                                list.add(groupName);
                            }
                        }
                    }
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * 获取表格的 groupRight 横向分组列
     *
     * @param row
     * @return
     */
    public static GroupColumn getGroupRightColumn(JSONObject row) {
        // Scans every cell and keeps overwriting the result, so with several groupRight( cells
        // only the last in key order is returned; null when there is none. Text starting with '='
        // is first narrowed by extractFormulaText to its group placeholder before the field name
        // is read.
        GroupColumn groupColumn = null;
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    //单元格内容
                    String cellText = cellObject.getString("text");
                    //排序
                    String sort = OkConvertUtils.getString(cellObject.getString("sort"), "asc");
                    if (OkConvertUtils.isNotEmpty(cellText)) {
                        cellText = extractFormulaText(cellText);
                        String fieldName = RegexMatches.extractGroup(cellText, 2);
                        //判断是否存在groupRight标识
                        if (OkConvertUtils.isNotEmpty(fieldName) && fieldName.indexOf("groupRight(") > -1) {
                            // The suffix is everything after the last '}' of the text as narrowed
                            // above, so for a formula it comes from the extracted block rather
                            // than from the whole formula.
                            String suffixText = cellText.substring(cellText.lastIndexOf("}") + 1);
                            groupColumn = new GroupColumn();
                            String field = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
                            groupColumn.setColumn(field);
                            groupColumn.setSort(sort);
                            groupColumn.setSuffixText(suffixText);
                            groupColumn.setDirection("right");
                        }
                    }
                }
            }
        }
        return groupColumn;
    }
    
    /**
     * 剥离公式包装。
     *
     * 仅当文本以 '=' 起始时处理：返回其中第一个含 group(/groupRight(/customGroup( 的 {...} 块，
     * 没有时原样返回文本。
     */
    public static String extractFormulaText(String text) {
        // getGroupRightColumn uses this so that a group placeholder wrapped in a formula is parsed
        // as if it stood alone; the first matching block wins.
        if (!text.startsWith("=")) {
            return text;
        }
        Matcher m = RegexPatterns.PLACEHOLDER.matcher(text);
        while (m.find()) {
            String s = m.group();
            if (s.contains("group(") || s.contains("groupRight(") || s.contains("customGroup(")) {
                return s;
            }
        }
        return text;
    }

    /**
     * 统计行内使用 #{ 标识的单元格数量
     *
     * @param row
     * @return
     */
    public static Integer countPlaceholderCells(JSONObject row) {
        // Counts cells, not occurrences: a cell containing '#{' twice adds one. Empty cells and
        // cells without text are skipped.
        GroupColumn groupColumn = null;
        JSONObject cells = row.getJSONObject("cells");
        Integer tagCount = 0;
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    //单元格内容
                    String cellText = cellObject.getString("text");
                    //是否使用#{,标识
                    if (OkConvertUtils.isNotEmpty(cellText) && OkConvertUtils.isNotEmpty(cellText) && cellText.indexOf("#{") > -1) {
                        tagCount++;
                    }
                }
            }
        }
        return tagCount;
    }

    /**
     * 从行获取表格的 groupRight 分组列
     *
     * @param rows
     * @return
     */
    public static List<GroupColumn> getGroupColumnsFromRows(JSONObject rows) {
        // Collects at most one groupRight column per row, the one getGroupRightColumn picks, in
        // the rows object's key order; entries that are not JSONObjects are skipped.
        List groupName = new ArrayList<>();
        Set<Entry<String, Object>> entries = rows.entrySet();
        Iterator<Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> rowEntry = iterator.next();
            Object row = rowEntry.getValue();

            if (row instanceof JSONObject) {
                GroupColumn groupColumn = RenderUtil.getGroupRightColumn((JSONObject) row);
                if (OkConvertUtils.isNotEmpty(groupColumn)) {
                    groupName.add(groupColumn);
                }
            }
        }
        return groupName;
    }

    /**
     * 从行获取表格的使用#{,标识的行统计
     *
     * @param rows
     * @return
     */
    public static Integer countPlaceholdersInRows(JSONObject rows) {
        // Returns the count from the first row, in key order, that has any '#{' cell; later rows
        // are not examined, and 0 means no row has one.
        Set<Entry<String, Object>> entries = rows.entrySet();
        Iterator<Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> rowEntry = iterator.next();
            Object row = rowEntry.getValue();

            if (row instanceof JSONObject) {
                Integer tagCount = RenderUtil.countPlaceholderCells((JSONObject) row);
                if (tagCount > 0) {
                    return tagCount;
                }
            }
        }
        return 0;
    }

    /**
     * 获取设置了 aggregate 的单元格内容（多个时取最后一个）
     *
     * @param row
     * @return
     */
    public static String getAggregateText(JSONObject row) {
        // Iteration follows the cells' key order, so 'last' means last in that order. Returns ''
        // rather than null when no cell qualifies.
        String groupName = "";
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    String aggregate = cellObject.getString("aggregate");
                    if (OkConvertUtils.isNotEmpty(aggregate)) {
                        //单元格内容
                        String cellText = cellObject.getString("text");
                        if (OkConvertUtils.isNotEmpty(cellText)) {
                            groupName = cellText;
                        }
                    }
                }
            }
        }
        return groupName;
    }

    /**
     * 单元格小计选项 groupField将绑定的分组字段纳入计算
     *
     * @param row
     * @return
     */
    public static List<String> getSubtotalGroupFields(JSONObject row) {
        // Adds the group or groupRight field name of every cell whose subtotal is 'groupField', in
        // key order; cells whose text holds no such field add nothing.
        List subtotalGroupField = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    String subtotal = cellObject.getString("subtotal");//计算 groupField将绑定的分组字段纳入计算
                    if (OkConvertUtils.isNotEmpty(subtotal) && "groupField".equals(subtotal)) {
                        String groupName = extractGroupName(cellObject.getString("text"));
                        if (OkConvertUtils.isNotEmpty(groupName)) {
                            subtotalGroupField.add(groupName);
                        }
                    }
                }
            }
        }
        return subtotalGroupField;
    }

    /**
     * 获取同一行内 subtotal="groupField" 且 subtotalMode="merge" 的分组字段名。
     *
     * 多列同时开启时取遍历到的第一个，无匹配返回 null。
     *
     * @param row 行定义
     * @return 参与合并计算的分组字段名；未指定返回 null
     */
    public static String getMergeGroupField(JSONObject row) {
        // A null row, or a row without cells, returns null; cell values that are not objects are
        // skipped.
        JSONObject cells = row == null ? null : row.getJSONObject("cells");
        if (cells == null) {
            return null;
        }
        for (Map.Entry<String, Object> cellEntity : cells.entrySet()) {
            if (!(cellEntity.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject cell = (JSONObject) cellEntity.getValue();
            if (!"groupField".equals(cell.getString("subtotal")) || !"merge".equals(cell.getString("subtotalMode"))) {
                continue;
            }
            String groupName = extractGroupName(cell.getString("text"));
            if (OkConvertUtils.isNotEmpty(groupName)) {
                return groupName;
            }
        }
        return null;
    }

    /** 从单元格 text 中提取 group()/groupRight() 内的分组字段名。 */
    private static String extractGroupName(String cellText) {
        // Empty text, or a field without group( or groupRight(, returns null; a null inner name
        // also returns null before the ')' is stripped.
        String fieldName = OkConvertUtils.isNotEmpty(cellText) ? RegexMatches.extractGroup(cellText, 2) : null;
        if (OkConvertUtils.isEmpty(fieldName) || !(fieldName.contains("group(") || fieldName.contains("groupRight("))) {
            return null;
        }
        String groupName = RegexMatches.extractAlnumGroup(fieldName, 2);
        return groupName == null ? null : groupName.replace(")", "");
    }

    /**
     * 按分组聚合条件过滤明细行。
     *
     * - 条件为空或数据为空时原样返回。
     * - 条件表达式编译失败时返回空列表。
     * - 某行表达式运行报错时，该行按不满足处理（跳过 + 日志）。
     *
     * @param dataList  当前分组内的数据行
     * @param condition 过滤条件表达式
     * @return 过滤后的数据行
     */
    public static List<Map<String, Object>> filterByCondition(List<Map<String, Object>> dataList, String condition) {
        // A blank condition or empty data returns the same list instance, not a copy.
        if (OkConvertUtils.isEmpty(condition) || OkConvertUtils.isEmpty(condition.trim()) || CollectionUtils.isEmpty(dataList)) {
            return dataList;
        }
        // 规范化条件表达式
        String expression = RegexPatterns.CONDITION_NORMALIZE.matcher(condition.trim()).replaceAll("$1");
        Expression compiled;
        try {
            // The normalized expression is compiled once, with Aviator's cache flag set, and then
            // run against every row.
            compiled = ExpressUtil.evaluator.compile(expression, true);
        } catch (Exception e) {
            log.warn("[分组聚合条件] 条件表达式写法有误: {} , {}", condition, e.getMessage());
            return new ArrayList<>();
        }

        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : dataList) {
            // Each row gets its own environment, so converted values never reach the caller's row,
            // and the original row, not the converted copy, is what goes into the result.
            Map<String, Object> env = new HashMap<>(row.size());
            //数字字符串按 BigDecimal 参与运算
            row.forEach((k, v) -> env.put(k, parseNumericValue(v)));
            try {
                Object res = compiled.execute(env);
                // Only Boolean TRUE keeps the row; any other result, such as a number, drops it
                // just as false does.
                if (Boolean.TRUE.equals(res)) {
                    result.add(row);
                }
            } catch (Exception e) {
                log.debug("[分组聚合条件] 数据不满足条件: {} , {}", condition, e.getMessage());
            }
        }
        return result;
    }

    /**
     * 把数字格式的字符串解析为 BigDecimal；空白字符串返回 null，其余原样返回。
     */
    private static Object parseNumericValue(Object value) {
        // A string that matches the signed-decimal pattern after trimming, such as ' 12.50 ',
        // becomes new BigDecimal('12.50'), so numeric text compares as a number inside the
        // expression. A blank string becomes null, and non-strings such as Integer pass through
        // unchanged.
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            if (RegexPatterns.SIGNED_DECIMAL.matcher(s).matches()) {
                return new BigDecimal(s);
            }
        }
        return value;
    }

    /**
     *  遍历创建Dynamic类型的FuncField
     * @param row
     * @return
     */
    public static List<FuncField> buildDynamicFuncFields(JSONObject row, JSONArray styles) {
        // Only cells with a funcname whose field contains dynamic( yield a FuncField, named after
        // the dynamic column's inner name.
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<Entry<String, Object>> cellSet = cells.entrySet();
			Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
			while (cellIterator.hasNext()) {
				Entry<String, Object> cellEntity = cellIterator.next();
				JSONObject cellObject = (JSONObject) cellEntity.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					//函数名
					String funcname = cellObject.getString("funcname");
					//函数小数位数
					Integer decimalPlaces = OkConvertUtils.getInt(cellObject.getString("decimalPlaces"), 2);
					// decimalPlaces defaults to 2, and a percent-formatted style adds two more, so
					// the default becomes 4.
					if (isPercentStyle(cellObject, styles)) {
						decimalPlaces = decimalPlaces + 2;
					}
					if (OkConvertUtils.isNotEmpty(funcname)) {
						FuncField funcField = new FuncField();
						funcField.setFuncName(funcname);
						funcField.setDecimalPlaces(decimalPlaces);
						//单元格内容 获取动态列对应的字段
						String cellText = cellObject.getString("text");
						if (OkConvertUtils.isNotEmpty(cellText)) {
							String fieldName = RegexMatches.extractGroup(cellText, 2);
							//判断是否存在dynamic标识动态列的字符
							if (OkConvertUtils.isNotEmpty(fieldName) && fieldName.indexOf("dynamic(") > -1) {
								String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
								funcField.setFieldName(groupName);
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(funcField);
								}
							}
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * 遍历创建FuncField
     *
     * @param row
     * @return
     */
    public static List<FuncField> buildFuncFields(JSONObject row, JSONArray styles) {
        // Unlike the dynamic variant, any cell with a funcname and a non-empty extracted field
        // qualifies. The whole extracted field text is kept as the field name, and funcCondition
        // is carried over as the condition.
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<Entry<String, Object>> cellSet = cells.entrySet();
			Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
			while (cellIterator.hasNext()) {
				Entry<String, Object> cellEntity = cellIterator.next();
				JSONObject cellObject = (JSONObject) cellEntity.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					String funcname = cellObject.getString("funcname");
					//函数小数位数
					Integer decimalPlaces = OkConvertUtils.getInt(cellObject.getString("decimalPlaces"), 2);
					if (isPercentStyle(cellObject, styles)) {
						decimalPlaces = decimalPlaces + 2;
					}
					if (OkConvertUtils.isNotEmpty(funcname)) {
						FuncField funcField = new FuncField();
						funcField.setFuncName(funcname);
						funcField.setDecimalPlaces(decimalPlaces);
						funcField.setCondition(cellObject.getString("funcCondition"));
						//单元格内容 获取对应的字段
						String cellText = cellObject.getString("text");
						if (OkConvertUtils.isNotEmpty(cellText)) {
							String fieldName = RegexMatches.extractGroup(cellText, 2);
							funcField.setFieldName(fieldName);
							if (OkConvertUtils.isNotEmpty(fieldName)) {
								list.add(funcField);
							}
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * Returns null when any link from renderInfo to the parsed report JSON is missing; the style
     * helpers treat null as no styles.
     */
    public static JSONArray getStyles(RenderInfo renderInfo) {
        if (renderInfo == null || renderInfo.getReport() == null || renderInfo.getReport().getJsonStrJson() == null) {
            return null;
        }
        return renderInfo.getReport().getJsonStrJson().getJSONArray("styles");
    }

    /**
     * If totalStyle does not resolve to a style object it is returned unchanged. Otherwise the
     * result is cached under the key cellStyle_totalStyle_groupStyle. A copy of the cell style
     * receives every total-style property that differs from the group style. Example: cell
     * {color:red}, group {bg:gray}, total {bg:gray, bold:true} gives {color:red, bold:true}. The
     * styles array and the cache both grow as side effects.
     */
    public static Object resolveStyleIndex(JSONArray styles, Object cellStyle, Object totalStyle, Object groupStyle, Map<String, Object> cache) {
        if (getStyleAt(styles, totalStyle) == null) {
            return totalStyle;
        }
        String key = cellStyle + "_" + totalStyle + "_" + groupStyle;
        Object index = cache.get(key);
        if (index == null) {
            // 以单元格样式为底，合并小计样式中与分组样式不同的属性
            JSONObject style = copyStyle(styles, cellStyle);
            mergeStyleDiff(style, copyStyle(styles, totalStyle), getStyleAt(styles, groupStyle));
            // indexOf compares with equals, so a merged style identical to an existing entry
            // reuses that index instead of appending a duplicate.
            int i = styles.indexOf(style);
            if (i < 0) {
                styles.add(style);
                i = styles.size() - 1;
            }
            index = i;
            cache.put(key, index);
        }
        return index;
    }

    private static void mergeStyleDiff(JSONObject target, JSONObject source, JSONObject base) {
        // A property equal to the base value is skipped. A nested object present on both sides is
        // merged key by key against the base's nested object, and anything else is overwritten.
        // Example: target {font:{size:10, bold:false}}, source {font:{bold:true}} and no base give
        // {font:{size:10, bold:true}}.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object baseValue = base == null ? null : base.get(entry.getKey());
            if (Objects.equals(entry.getValue(), baseValue)) {
                continue;
            }
            Object targetValue = target.get(entry.getKey());
            if (entry.getValue() instanceof JSONObject && targetValue instanceof JSONObject) {
                mergeStyleDiff((JSONObject) targetValue, (JSONObject) entry.getValue(), baseValue instanceof JSONObject ? (JSONObject) baseValue : null);
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static JSONObject copyStyle(JSONArray styles, Object styleIndex) {
        // Deep copy through a JSON string round trip, so merging never changes the entry inside
        // styles; a missing style gives an empty object.
        JSONObject style = getStyleAt(styles, styleIndex);
        return style == null ? new JSONObject() : JSON.parseObject(style.toJSONString());
    }

    private static JSONObject getStyleAt(JSONArray styles, Object styleIndex) {
        // The index may be a number or text and goes through OkConvertUtils.getInt with -1 as the
        // fallback. Any index outside the array, or one pointing at a non-object entry, yields
        // null.
        if (styles == null || OkConvertUtils.isEmpty(styleIndex)) {
            return null;
        }
        int index = OkConvertUtils.getInt(styleIndex, -1);
        if (index < 0 || index >= styles.size() || !(styles.get(index) instanceof JSONObject)) {
            return null;
        }
        return styles.getJSONObject(index);
    }

    /**
     * 获取包含 group( 或 groupRight( 的单元格
     *
     * @param row
     * @return
     */
    public static List<JSONObject> getGroupCells(JSONObject row) {
        // Same filter as getGroupNames, but it keeps key order without reversing and returns the
        // cell objects themselves, so changing them changes the row.
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<Entry<String, Object>> cellSet = cells.entrySet();
			Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
			while (cellIterator.hasNext()) {
				Entry<String, Object> cellEntity = cellIterator.next();
				JSONObject cellObject = (JSONObject) cellEntity.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					//单元格内容
					String cellText = cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.extractGroup(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							boolean group = fieldName.indexOf("group(") > -1;
							boolean groupRight = fieldName.indexOf("groupRight(") > -1;
							//判断是否存在group和groupRight标识分组的字符
							if (group || groupRight) {
								String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(cellObject);
								}
							}
						}
					}
				}
			}
		}
        return list;
    }

    /**
     * 遍历行 创建DynamicColumn
     *
     * @param row
     * @return
     */
    public static List<DynamicColumn> getDynamicColumns(JSONObject row) {
        // Two independent checks run on each field. A dynamic( field adds a column named by its
        // inner name, and a field containing any expression function name adds a column named by
        // the whole field text; both take the cell's display as style. The list is reversed at the
        // end, so the last match in key order comes first.
        List list = new ArrayList<>();
        JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<Entry<String, Object>> cellSet = cells.entrySet();
			Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
			while (cellIterator.hasNext()) {
				Entry<String, Object> cellEntity = cellIterator.next();
				JSONObject cellObject = (JSONObject) cellEntity.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					//单元格内容
					String cellText = cellObject.getString("text");
					String display = cellObject.getString("display");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.extractGroup(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							//判断是否存在dynamic标识动态列的字符
							if (fieldName.indexOf("dynamic(") > -1) {
								String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
								if (OkConvertUtils.isNotEmpty(groupName)) {
									DynamicColumn dynamicColumn = new DynamicColumn();
									dynamicColumn.setName(groupName);
									dynamicColumn.setStyle(display);
									list.add(dynamicColumn);
								}
							}
						}
						if (OkConvertUtils.isNotEmpty(fieldName) && containsAnyText(fieldName, ReportFormulaConstants.expressionFunctions)) {
							//包含函数表达式的字段也识别为动态列
							DynamicColumn dynamicColumn = new DynamicColumn();
							dynamicColumn.setName(fieldName);
							dynamicColumn.setStyle(display);
							list.add(dynamicColumn);
						}
					}
				}
			}
		}
        //反向列表
        Collections.reverse(list);
        return list;
    }

    /**
     * 获取包含 dynamic( 或函数表达式的单元格
     *
     * @param row
     * @return
     */
    public static List<JSONObject> getDynamicOrFunctionCells(JSONObject row) {
        // Keeps key order. A cell passes when its field contains dynamic( or an expression
        // function name and extractAlnumGroup also yields a non-empty inner name.
        List list = new LinkedList<>();
        JSONObject cells = row.getJSONObject("cells");
		if (cells instanceof JSONObject) {
			Set<Entry<String, Object>> cellSet = cells.entrySet();
			Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
			while (cellIterator.hasNext()) {
				Entry<String, Object> cellEntity = cellIterator.next();
				JSONObject cellObject = (JSONObject) cellEntity.getValue();
				if (OkConvertUtils.isNotEmpty(cellObject)) {
					//单元格内容
					String cellText = cellObject.getString("text");
					if (OkConvertUtils.isNotEmpty(cellText)) {
						String fieldName = RegexMatches.extractGroup(cellText, 2);
						if (OkConvertUtils.isNotEmpty(fieldName)) {
							boolean dynamic = fieldName.indexOf("dynamic(") > -1;
							//包含函数表达式的字段也识别为动态列
							boolean function = containsAnyText(fieldName, ReportFormulaConstants.expressionFunctions);
							//判断是否存在dynamic(标识动态列,功能函数的单元格
							if (dynamic || function) {
								String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");
								if (OkConvertUtils.isNotEmpty(groupName)) {
									list.add(cellObject);
								}
							}
						}
					}
				}
			}
		}
        return list;
    }


    /**
     * 获取动态列的起止列下标
     *
     * @param row
     * @return
     */
    public static Integer[] getDynamicCellRange(JSONObject row) {
        // Cell keys are parsed as integers and sorted numerically, so the first and last dynamic
        // or function cells give the inclusive column range. Example: dynamic cells at keys 5, 3
        // and 4 give {3, 5}.
        List list = new LinkedList();
        JSONObject cells = row.getJSONObject("cells");
        if (null != cells) {
            cells.forEach((key, obj) -> {
                JSONObject cellObject = (JSONObject) obj;
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    //单元格内容
                    String cellText = cellObject.getString("text");
                    if (OkConvertUtils.isNotEmpty(cellText)) {
                        String fieldName = RegexMatches.extractGroup(cellText, 2);
                        if (OkConvertUtils.isNotEmpty(fieldName)) {
                            boolean dynamic = fieldName.indexOf("dynamic(") > -1 || containsAnyText(
                                    fieldName, ReportFormulaConstants.expressionFunctions);
                            //判断是否存在dynamic(标识动态列的字符
                            if (dynamic) {
                                list.add(Integer.valueOf(key));
                            }
                        }
                    }
                }
            });
        }
        // 无动态列时默认范围为 {0, 0}
        Integer[] dynamicCellRange = {0, 0};
        if (OkConvertUtils.isNotEmpty(list)) {
            Collections.sort(list);
            dynamicCellRange = new Integer[]{(Integer)list.get(0), (Integer)list.get(list.size() - 1)};
        }

        return dynamicCellRange;
    }

    /**
     * 生成单元格字母合并范围
     *
     * @param mergesMap
     * @return
     */
    public static JSONArray buildColumnMergeRanges(Map<String, JSONObject> mergesMap) {
        // Handles only merge values stored as Integer arrays; JSONArray merges are skipped. The
        // column letter is 'A' plus merges[1] plus cellIndex, as a single character, and the rows
        // run from rowIndex to rowIndex plus merges[0]. Example: cellIndex 2, merges [3, 0] and
        // rowIndex 5 give 'C5:C8'.
        JSONArray jsonArray = new JSONArray();
        if (OkConvertUtils.isNotEmpty(mergesMap)) {
            for (Entry<String, JSONObject> mergeObj : mergesMap.entrySet()) {
                JSONObject cellObject = mergeObj.getValue();
                Object mergesObj = cellObject.get("merge");
                if (OkConvertUtils.isNotEmpty(mergesObj)) {
                    Boolean tag = mergesObj instanceof JSONArray;
                    if (!tag) {
                        Integer[] merges = (Integer[]) mergesObj;
                        String cellIndex = cellObject.getString("cellIndex");
                        String rowIndex = cellObject.getString("rowIndex");
                        if (OkConvertUtils.isNotEmpty(merges)) {
                            Integer x = merges[0];
                            Integer begin = Integer.valueOf(rowIndex);
                            Integer end = begin + x;
                            //列号按 'A' 起始换算为字母
                            Integer b = Integer.parseInt(merges[1].toString()) + 65 + Integer.parseInt(cellIndex);
                            char x1 = (char) Integer.parseInt(b.toString());
                            jsonArray.add(String.valueOf(x1) + rowIndex + ":" + String.valueOf(x1) + end);
                        }
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * 生成单元格数字合并范围
     *
     * @param mergesMap
     * @return
     */
    public static JSONArray buildRowMergeRanges(Map<String, JSONObject> mergesMap) {
        // For a JSONArray merge the map key is the start column: begin is key + 1, end is begin +
        // merges[1], and the row number is rowIndex + 1. Each column number goes through
        // ExcelColumn.indexToColumnName. Example: key '2', merges [0, 3] and rowIndex '4' give
        // begin 3, end 6 and row 5.
        JSONArray jsonArray = new JSONArray();
        if (OkConvertUtils.isNotEmpty(mergesMap)) {
            for (Entry<String, JSONObject> mergeObj : mergesMap.entrySet()) {
                Object beginCellKey = mergeObj.getKey();
                JSONObject cellObject = mergeObj.getValue();
                JSONArray merges = (JSONArray) cellObject.get("merge");
                String rowIndex = cellObject.getString("rowIndex");
                if (OkConvertUtils.isNotEmpty(merges) && OkConvertUtils.isNotEmpty(rowIndex)) {
                    Integer x = merges.getInteger(1);
                    Integer begin = Integer.parseInt(beginCellKey.toString()) + 1;
                    Integer end = begin + Integer.parseInt(x.toString());
                    //合并单元格范围，列号转为列字母
                    Integer rowI = Integer.parseInt(rowIndex) + 1;
                    jsonArray.add(ExcelColumn.indexToColumnName(begin) + rowI + ":" + ExcelColumn.indexToColumnName(end) + rowI);
                }
            }
        }
        return jsonArray;
    }

    /**
     * 将单元格文本中括号内的列字母替换为 index+1 对应的列字母
     *
     * @param newNextCell
     * @param index
     * @return
     */
    public static void replaceColumnLetters(JSONObject newNextCell, Integer index) {
        // n + (index - n) + 1 always simplifies to index + 1, so every short letter reference
        // found in the text is replaced by the column name for index + 1, whatever column it named
        // before.
        String text = newNextCell.getString("text");
        Set<String> letter = RegexMatches.collectShortLetters(text);
        if (OkConvertUtils.isNotEmpty(letter)) {
            for (String s : letter) {
                // Stops at the first empty string taken from the set.
                if (OkConvertUtils.isEmpty(s)) {
                    break;
                }
                Integer n = ExcelColumn.columnNameToIndex(s, s.length());
                n = n + (index - n) + 1;
                String column = ExcelColumn.indexToColumnName(n);
                //仅替换括号内的列字母
                String reg = "(?<=\\([^()]{0,10})" + s + "(?=[^()]*\\))";
                // The lookbehind allows at most ten non-parenthesis characters between '(' and the
                // letters, and the lookahead needs a later ')' with no parenthesis in between. So
                // only letters inside a parenthesized argument are replaced, and text outside
                // parentheses stays as it is.
                text = text.replaceAll(reg, column);
            }
        }
        newNextCell.put("text", text);
    }

    /**
     * 按列偏移量平移含 :: 的单元格文本中的列引用
     *
     * @param cell 单元格对象
     * @param colOffset 列偏移量
     * @return 该单元格文本是否含 :: 且需要处理
     */
    public static boolean shiftColumnReferences(JSONObject cell, int colOffset) {
        // Returns false, leaving the cell unchanged, for empty text, text without '::', or an
        // aggregate formula. Otherwise each CELL_REF match has its letters (group 1) turned into
        // an index, shifted by colOffset and turned back into letters, with group 2 appended
        // unchanged. A zero offset skips the rewrite but still returns true.
        String text = cell.getString("text");
        // Data-set aggregate formulas and text without "::" are left alone.
        if (OkConvertUtils.isEmpty(text) || !text.contains("::") || ExpressUtil.isFormula(text)) {
            return false;
        }
        if (colOffset != 0) {
            Matcher m1 = RegexPatterns.CELL_REF.matcher(text);
            // appendReplacement and appendTail rebuild the text piece by piece, keeping everything
            // between matches as it was.
            StringBuffer sb = new StringBuffer();
            while (m1.find()) {
                String col = m1.group(1);
                int colNum = ExcelColumn.columnNameToIndex(col, col.length()) + colOffset;
                m1.appendReplacement(sb, ExcelColumn.indexToColumnName(colNum) + m1.group(2));
            }
            m1.appendTail(sb);
            cell.put("text", sb.toString());
        }
        return true;
    }

    /**
     * 特殊字符过滤
     *
     *
     * @param str
     * @return
     */
    public static String toSafeKey(String str) {
        // Null becomes ''. The text is URL-encoded as UTF-8, and then '*', '+', '_', '.', '%' and
        // '-' are removed, leaving letters, digits and the hex digits of escapes. Example: 'a b'
        // encodes to 'a+b' and becomes 'ab'. Because '_' is removed, the '_' separator that
        // buildRowKey adds can never appear inside a value.
        if (str == null) {
            return "";
        }
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            log.warn(e.getMessage(), e);
        }
        //特殊符号
        String[] fbsArr = {"*", "+", "_", ".", "%", "-"};
        for (String key : fbsArr) {
            if (str.indexOf(key) > -1) {
                str = str.replace(key, "");
            }
        }
        return str;
    }

    /**
     * 取数据行中指定字段的值，经 toSafeKey 处理后以下划线拼接成分组 key
     *
     * @param row 数据行
     * @param fields 分组字段名列表，按分组顺序
     * @return 拼接后的分组 key
     */
    public static String buildRowKey(Map<String, Object> row, List<String> fields) {
        // Example: row {region: 'East', city: 'x y'} with fields [region, city] gives 'East_xy'. A
        // missing or null value contributes '', so a missing city gives 'East_'.
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                key.append("_");
            }
            Object value = row.get(fields.get(i));
            key.append(toSafeKey(value == null ? null : value.toString()));
        }
        return key.toString();
    }

    /**
     * 按分组字段去重：每组字段值的组合只保留第一条数据，保持原有顺序
     */
    public static List distinctByColumns(List data, List<GroupColumn> groupColumns) {
        // Keys are built from getColumn, not from the no-suffix name. putIfAbsent keeps the first
        // row for each key, and the LinkedHashMap keeps first-seen order.
        List<String> fields = groupColumns.stream().map(GroupColumn::getColumn).collect(Collectors.toList());
        Map<String, Object> firstRows = new LinkedHashMap<>();
        for (Object item : data) {
            firstRows.putIfAbsent(buildRowKey((Map<String, Object>) item, fields), item);
        }
        return new ArrayList<>(firstRows.values());
    }

    /**
     * 替换包含指定标识的单元格文本
     *
     * @param row
     * @param cellReplaceHandler
     * @param hasText
     * @return
     */
    public static JSONObject replaceTaggedCells(JSONObject row, CellReplaceHandler cellReplaceHandler, String... hasText) {
        // Delegates with case-sensitive matching.
        return replaceTaggedCells(row, false, cellReplaceHandler, hasText);
    }

    /**
     * 替换包含指定标识的单元格文本
     *
     * @param row
     * @param ignoreCase 忽略大小写
     * @param cellReplaceHandler
     * @param supportExcelExpressions
     * @return
     */
    public static JSONObject replaceTaggedCells(JSONObject row, Boolean ignoreCase, CellReplaceHandler cellReplaceHandler, String... supportExcelExpressions) {
        // Cells whose text is an aggregate formula are never touched. Each tag found in the text
        // calls the handler with the original text and stores its result, so when several tags
        // match, the last call's result is kept. With ignoreCase only the cell text is
        // upper-cased, so tags must already be upper case to match.
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    //单元格内容
                    String cellText = cellObject.getString("text");
                    // Data-set aggregate formulas (ExpressUtil.isFormula) are never replaced.
                    if (OkConvertUtils.isNotEmpty(cellText) && !ExpressUtil.isFormula(cellText)) {
                        for (String text : supportExcelExpressions) {
                            Boolean hasTag = cellText.indexOf(text) != -1;
                            if (ignoreCase) {
                                hasTag = cellText.toUpperCase().indexOf(text) != -1;
                            }
                            if (hasTag) {
                                String result = cellReplaceHandler.handler(row, cellText);
                                cellObject.put("text", result);
                                // The null-safe wrapping receives the original text, not the
                                // replaced text.
                                ReportUtil.wrapNullSafeExpressions(cellObject, cellText);
                            }
                        }
                    }
                }
            }
        }

        return row;
    }

    /**
     * 替换单元格内容中包含 :: 的文本（排除 ExpressUtil.isFormula 判定的文本）
     *
     * @param row
     * @param ignoreCase 未使用
     * @param cellReplaceHandler
     * @return
     */
    public static JSONObject replaceDoubleColonCells(JSONObject row, Boolean ignoreCase, CellReplaceHandler cellReplaceHandler) {
        // The handler gets the row and the original text, and its result replaces the cell's text
        // in place; the same row object is returned.
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    String cellText = cellObject.getString("text");
                    if (OkConvertUtils.isNotEmpty(cellText) && cellText.contains("::") && !ExpressUtil.isFormula(cellText)) {
                        String result = cellReplaceHandler.handler(row, cellText);
                        cellObject.put("text", result);
                    }
                }
            }
        }
        return row;
    }

    /**
     * 对每一行替换包含指定标识的单元格文本
     *
     * @param rows
     * @param cellReplaceHandler
     * @param hasText
     * @return
     */
    public static JSONObject replaceTaggedRows(JSONObject rows, CellReplaceHandler cellReplaceHandler, String... hasText) {
        // Applies the case-sensitive replacement in place to every row value that is a JSONObject;
        // other values are skipped.
        for (Entry<String, Object> rowEntry : rows.entrySet()) {
            Object row = rowEntry.getValue();
            if (row instanceof JSONObject) {
                RenderUtil.replaceTaggedCells((JSONObject) row, cellReplaceHandler, hasText);
            }
        }
        return rows;
    }

    /**
     * 是否含有某些标识
     *
     * @param row
     * @param include 标识<br>
     * @return
     */
    public static Boolean hasAnyTagInCells(JSONObject row, String... include) {
        // True when any cell's text contains any of the tags; the loop does not stop early, but
        // the result is the same.
        Boolean tag = false;
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                String cellText = cellObject.getString("text");
                if (OkConvertUtils.isNotEmpty(cellText)) {
                    for (String text : include) {
                        if (cellText.indexOf(text) != -1) {
                            tag = true;
                        }
                    }
                }
            }
        }
        return tag;
    }

    /**
     * 是否包含指定的数组元素，且不包含另一数组的元素
     *
     * @param row
     * @param include 需包含的标识<br>
     * @param notInclude 需不包含标识<br>
     * @return
     */
    public static Boolean hasIncludeAndExclude(JSONObject row, String[] include, String[] notInclude) {
        // Across all cells, tag1 records whether any text contains an include tag and tag2 whether
        // no text contains an exclude tag, so the two need not be in the same cell. Example: cell
        // 1 holds an include tag and cell 2 an excluded one, so the result is false.
        Boolean tag1 = false;
        Boolean tag2 = true;
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    if (OkConvertUtils.isNotEmpty(cellObject)) {
                        String cellText = cellObject.getString("text");
                        if (OkConvertUtils.isNotEmpty(cellText)) {
                            for (String text : include) {
                                if (cellText.indexOf(text) != -1) {
                                    tag1 = true;
                                }
                            }
                            for (String text : notInclude) {
                                if (cellText.indexOf(text) != -1) {
                                    tag2 = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return tag1 && tag2;
    }

    /**
     * 是否不包含指定的标识
     *
     * @param row
     * @param notInclude 需不包含标识<br>
     * @return true 不包含指定文本
     */
    public static Boolean hasNoExcludedText(JSONObject row, String... notInclude) {
        // True when no cell text contains any listed tag; also true for a row without cells.
        Boolean tag = true;
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    if (OkConvertUtils.isNotEmpty(cellObject)) {
                        String cellText = cellObject.getString("text");
                        if (OkConvertUtils.isNotEmpty(cellText)) {
                            for (String text : notInclude) {
                                if (cellText.indexOf(text) != -1) {
                                    tag = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return tag;
    }

    /**
     * 字段是否不包含指定的文本
     *
     * @param field      分组函数
     * @param notInclude 需不包含标识<br>
     * @return true 不包含指定文本
     */
    public static Boolean fieldLacksText(String field, String... notInclude) {
        // An empty field counts as containing nothing and returns true.
        Boolean tag = true;
        if (OkConvertUtils.isNotEmpty(field)) {
            for (String text : notInclude) {
                if (field.indexOf(text) != -1) {
                    tag = false;
                }
            }
        }
        return tag;
    }

    /**
     * 获取 eachTitle 或横向单元格的文本
     *
     * @return
     */
    public static String getEachTitleText(JSONObject cells) {
        // Returns the text of the first cell in key order whose aggregate is 'eachTitle' or whose
        // direction is 'right', otherwise null; the returned text itself may be null.
        for (Map.Entry entry : cells.entrySet()) {
            JSONObject cell = (JSONObject) entry.getValue();
            String ageregate = cell.getString("aggregate");
            String direction = cell.getString("direction");
            String text = cell.getString("text");
            if (OkConvertUtils.isNotEmpty(ageregate) && "eachTitle".equals(ageregate)) {
                return text;
            } else if (OkConvertUtils.isNotEmpty(direction) && "right".equals(direction)) {
                return text;
            }

        }
        return null;
    }

    /**
     * 获取行的 cells；存在横向单元格时返回 null
     */
    public static JSONObject getLastRowCells(JSONObject lastRow) {
        // Returns the row's own cells object, not a copy, unless some cell has direction 'right',
        // in which case it returns null.
        JSONObject lastCellObj = lastRow.getJSONObject("cells");
        for (Map.Entry entry : lastCellObj.entrySet()) {
            JSONObject cell = (JSONObject) entry.getValue();
            String direction = cell.getString("direction");
            String text = cell.getString("text");
            if (OkConvertUtils.isNotEmpty(direction) && "right".equals(direction)) {
                lastCellObj = null;
            }
        }
        return lastCellObj;
    }

    public static void main(String[] args) {
        String json = "[{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1066789\",\"saleDate\":\"1月\",\"gift\":\"15546\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"2084\",\"saleDate\":\"1月\",\"gift\":\"20-0\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"1月\",\"gift\":\"2000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"29885\",\"saleDate\":\"1月\",\"gift\":\"2090\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"18327\",\"saleDate\":\"1月\",\"gift\":\"10800\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"29000\",\"saleDate\":\"1月\",\"gift\":\"109000\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10800\",\"saleDate\":\"1月\",\"gift\":\"1800\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1762789\",\"saleDate\":\"2月\",\"gift\":\"17346\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"60084\",\"saleDate\":\"2月\",\"gift\":\"52000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"50000\",\"saleDate\":\"2月\",\"gift\":\"4000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20485\",\"saleDate\":\"2月\",\"gift\":\"2050\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"2月\",\"gift\":\"10050\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"24000\",\"saleDate\":\"2月\",\"gift\":\"1500\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"2月\",\"gift\":\"1090\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1062789\",\"saleDate\":\"3月\",\"gift\":\"15946\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"20084\",\"saleDate\":\"3月\",\"gift\":\"2080\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"2700\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20885\",\"saleDate\":\"3月\",\"gift\":\"3400\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"3月\",\"gift\":\"35000\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"30600\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"3月\",\"gift\":\"3000\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"166549\",\"saleDate\":\"1月\",\"gift\":\"16788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"466549\",\"saleDate\":\"2月\",\"gift\":\"56788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"366549\",\"saleDate\":\"3月\",\"gift\":\"66788\",\"proportion\":\"10%\"}]";
        String json2 = "[{\"test\":2,\"test2\":6,\"name\":\"郑州\"},{\"test\":1,\"test2\":9,\"name\":\"北京\"},{\"test\":3,\"test2\":1,\"name\":\"上海1\"},{\"test\":3,\"test2\":3,\"name\":\"上海2\"},{\"test\":3,\"test2\":2,\"name\":\"上海3\"}]";
        List<Map<String, Object>> data = (List<Map<String, Object>>) JSONArray.parse(json2);
        Comparator<Map> byTest = Comparator.comparing(a -> a.get("test").toString());
        Comparator<Map> byTest2 = Comparator.comparing(a -> a.get("test2").toString());

        data.sort(byTest);
        data.sort(byTest2);
        System.out.println("");
        String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].\u00b7<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f]|\n|\r|\t";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher("dsfsdfsfd@sdfsfsdf#");
        m.find();
        m.replaceAll("").trim();
        Integer.parseInt("33.56");
    }

    /**
     * Builds a new ordered JSONObject (the true flag keeps insertion order) holding the same cell
     * values under keys sorted numerically, so '2' comes before '10', unlike string order. A key
     * that is not an integer is logged and left out of the result.
     */
    public static JSONObject sortCellsByIndex(JSONObject obj) {
        Set<String> set = obj.keySet();
        Set<Integer> intSet = new TreeSet<Integer>(new Comparator<Integer>() {
            public int compareIndices(Integer o1, Integer o2) {
                int index1 = o1;
                int index2 = o2;
                return ((Integer)index1).compareTo((Integer)index2);
            }

            @Override
            public int compare(Integer o1, Integer o2) {
                return this.compareIndices(o1, o2);
            }
        });
        for (String key : set) {
            try {
                Integer index = Integer.parseInt(key);
                if (index != null) {
                    intSet.add(index);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        JSONObject json = new JSONObject(true);
        for (Integer key : intSet) {
            String keyStr = key.toString();
            json.put(keyStr, obj.get(keyStr));
        }
        return json;
    }

    /**
     * 动态列横向扩展后，同步修正报表 hidden 中隐藏列及隐藏列条件的列区间。
     */
    public static void shiftHiddenColumns(RenderInfo renderInfo, Integer[] dynamicCellRange, int rightLoopTimes) {
        // Columns after the dynamic range move right by rightLoopTimes times the range width, and
        // each hidden column inside the range is also hidden at its own position plus width times
        // 1 to rightLoopTimes. Example: range {2, 3} with 2 loops gives width 2 and shift 4. '5:6'
        // becomes '9:10', '0:1' stays, and '1:3' expands to 1, 2, 4, 6, 3, 5, 7, which collapses
        // to '1:7'.
        JSONObject hiddenRowsAndCols = renderInfo.getReport().getJsonStrJson().getJSONObject("hidden");
        if (OkConvertUtils.isNotEmpty(hiddenRowsAndCols) && hiddenRowsAndCols.containsKey("cols")) {
            int dynamicCellNumber = dynamicCellRange[1] - dynamicCellRange[0] + 1;
            int incrColCount = rightLoopTimes * dynamicCellNumber;
            JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
            
            JSONArray newHiddenColsJson = new JSONArray();
            if (null != hiddenColsJson && !hiddenColsJson.isEmpty()) {
                for (int i = 0; i < hiddenColsJson.size(); i++) {
                    Object o = hiddenColsJson.get(i);
                    // Entries without ':' are left out of the rebuilt list.
                    if (!OkConvertUtils.isEmpty(o) && o.toString().contains(":")) {
                        String[] hiddenRangeSplit = o.toString().split(":");
                        int begin = Integer.parseInt(hiddenRangeSplit[0]);
                        int end = Integer.parseInt(hiddenRangeSplit[1]);
                        //在动态列范围后，直接右移
                        if (begin > dynamicCellRange[1]) {
                            begin += incrColCount;
                            end += incrColCount;
                            newHiddenColsJson.add(begin + ":" + end);
                            //在动态列范围前，保持不变
                        } else if (end < dynamicCellRange[0]) {
                            newHiddenColsJson.add(o);
                        } else {
                            //与动态列范围相交，拆解隐藏范围重新注册
                            List newHiddenCellsIx = new ArrayList<>();
                            // For a range that overlaps the dynamic block, each column is handled
                            // on its own: after the block it shifts by the full increment, inside
                            // the block it is kept and added at each copy position, and before the
                            // block it is kept.
                            for (int j = begin; j <= end; j++) {
                                if (j > dynamicCellRange[1]) {
                                    newHiddenCellsIx.add(j + incrColCount);
                                } else {
                                    if (j >= dynamicCellRange[0]) {
                                        for (int k = 1; k <= rightLoopTimes; k++) {
                                            newHiddenCellsIx.add(j + (dynamicCellNumber * k));
                                        }
                                    }
                                    newHiddenCellsIx.add(j);
                                }
                            }
                            newHiddenColsJson.addAll(toRangeStrings(newHiddenCellsIx));
                        }
                    }
                }
                // The rebuilt list replaces the old one only when the old list had entries.
                hiddenRowsAndCols.put("cols", newHiddenColsJson);
            }


            // Condition keys are ranges too and get the same mapping; every range produced from
            // one key shares that key's condition value.
            JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")) {
                JSONObject colsConditions = conditions.getJSONObject("cols");
                if (OkConvertUtils.isNotEmpty(colsConditions)) {
                    JSONObject newColConditions = new JSONObject();
                    for (String hiddenRange : colsConditions.keySet()) {
                        if (OkConvertUtils.isEmpty(hiddenRange) || !hiddenRange.contains(":"))
                            continue;
                        String[] hiddenRangeSplit = hiddenRange.split(":");
                        int begin = Integer.parseInt(hiddenRangeSplit[0]);
                        int end = Integer.parseInt(hiddenRangeSplit[1]);
                        //在动态列范围后，直接右移
                        if (begin > dynamicCellRange[1]) {
                            begin += incrColCount;
                            end += incrColCount;
                            newColConditions.put(begin + ":" + end, colsConditions.get(hiddenRange));
                            //在动态列范围前，保持不变
                        } else if (end < dynamicCellRange[0]) {
                            newColConditions.put(hiddenRange, colsConditions.get(hiddenRange));
                        } else {
                            //与动态列范围相交，拆解隐藏范围重新注册
                            List newHiddenCellsIx = new ArrayList<>();
                            for (int j = begin; j <= end; j++) {
                                if (j > dynamicCellRange[1]) {
                                    newHiddenCellsIx.add(j + incrColCount);
                                } else {
                                    if (j >= dynamicCellRange[0]) {
                                        for (int k = 1; k <= rightLoopTimes; k++) {
                                            newHiddenCellsIx.add(j + (dynamicCellNumber * k));
                                        }
                                    }
                                    newHiddenCellsIx.add(j);
                                }
                            }
                            List<String> ranges = toRangeStrings(newHiddenCellsIx);
                            ranges.forEach(r -> newColConditions.put(r, colsConditions.get(hiddenRange)));
                        }
                    }
                    conditions.put("cols", newColConditions);
                }
            }
        }

    }

    /**
     * Sorts the passed list in place, then collapses runs of consecutive numbers: [5, 1, 2, 4]
     * gives ['1:2', '4:5'], and a lone 7 gives '7:7'. A repeated value starts a new range, so [2,
     * 2] gives '2:2' twice. The list must hold at least one number.
     */
    private static List<String> toRangeStrings(List<Integer> numbers) {
        List<String> result = new ArrayList<>();
        Collections.sort(numbers); // 如果列表不是递增的，请先排序

        int start = numbers.get(0);
        int end = start;

        for (int i = 1; i < numbers.size(); i++) {
            if (numbers.get(i) == end + 1) {
                end = numbers.get(i); //更新当前序列的结束值
            } else {
                result.add(start + ":" + end); // 处理之前的序列
                start = numbers.get(i); // 开始一个新的序列
                end = start;
            }
        }

        // 添加最后一个序列
        result.add(start + ":" + end);
        return result;
    }

    /**
     * 获取行列的配置信息，如不计算
     * @param row
     * @return
     */
    public static Map<String, String> getCalculationRules(JSONObject row) {
        // For each cell with text, the field name is FIELD_NAME's group 1, or, when that is empty
        // and the text has no 'group', DOT_PROPERTY's group 1. Each enabled flag appends the name
        // and a ',' to its list, so two noCalculate cells for a and b give 'a,b,'. All three keys
        // are always present, with '' when no cell sets the flag.
        Map<String, String> map = new HashMap<>();
        StringBuilder notCalculation = new StringBuilder();
        StringBuilder emptyValueNotCalculation = new StringBuilder();
        StringBuilder negativeNumberNotCalculation = new StringBuilder();
        JSONObject cells = row.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Set<Entry<String, Object>> cellSet = cells.entrySet();
            Iterator<Entry<String, Object>> cellIterator = cellSet.iterator();
            while (cellIterator.hasNext()) {
                Entry<String, Object> cellEntity = cellIterator.next();
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject) && cellObject.containsKey("text")) {
                    String cellText = cellObject.getString("text");
                    String text = "";
                    Matcher matcher = RegexPatterns.FIELD_NAME.matcher(cellText);
                    if (matcher.find()) {
                        text = matcher.group(1);
                    }
                    if (OkConvertUtils.isEmpty(text) && !cellText.contains("group")) {
                        Matcher pointMatcher = RegexPatterns.DOT_PROPERTY.matcher(cellText);
                        if (pointMatcher.find()) {
                            text = pointMatcher.group(1);
                        }
                    }
                    if (cellObject.containsKey("filterEmptyValue") && cellObject.getBoolean("filterEmptyValue")) {
                        emptyValueNotCalculation.append(text).append(",");
                    }
                    if (cellObject.containsKey("filterNegative") && cellObject.getBoolean("filterNegative")) {
                        negativeNumberNotCalculation.append(text).append(",");
                    }
                    if (cellObject.containsKey("noCalculate") && cellObject.getBoolean("noCalculate")) {
                        notCalculation.append(text).append(",");
                    }
                }
            }
        }

        map.put("noCalculate",notCalculation.toString());
        map.put("filterEmptyValue",emptyValueNotCalculation.toString());
        map.put("filterNegative",negativeNumberNotCalculation.toString());
        return map;
    }

    /**
     * 过滤掉不需要参与计算的行列数据
     * @param testList
     * @param calculationRulesMap
     * @param key
     * @return
     */
    public static List<Map<String, Object>> filterCalculationRows(List<Map<String, Object>> testList, Map<String, String> calculationRulesMap, String key) {
        // A null or empty rules map returns an empty list, not the input. Rules are looked up by
        // the key up to its first '_', so 'sales_1' checks 'sales', as a substring of the comma
        // lists. Under Java precedence a row is skipped when the field is in noCalculate, or when
        // it is in filterEmptyValue and its value is empty. A non-null value matching the
        // negative-number pattern is skipped when the field is in filterNegative.
        List<Map<String, Object>> newTreeList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(calculationRulesMap)) {
            String noCalculate = calculationRulesMap.get("noCalculate");
            String emptyValue = calculationRulesMap.get("filterEmptyValue");
            String negative = calculationRulesMap.get("filterNegative");
            for (Map<String, Object> map : testList) {
                Object number = map.get(key);
                String initKey = key.split("_")[0];
                if ((OkConvertUtils.isNotEmpty(noCalculate)  && noCalculate.contains(initKey))
                        || (OkConvertUtils.isNotEmpty(emptyValue)  && emptyValue.contains(initKey)) && OkConvertUtils.isEmpty(number)) {
                    continue;
                }
                if (null != number && OkConvertUtils.isNotEmpty(negative) && negative.contains(initKey)) {
                    Pattern pattern = RegexPatterns.NEGATIVE_NUMBER;
                    Matcher matcher = pattern.matcher(number.toString());
                    boolean isNegativeNumber = matcher.matches();
                    if (isNegativeNumber) {
                        continue;
                    }
                }
                newTreeList.add(map);
            }
        }
        return newTreeList;

    }

    /**
     * Counts the distinct names before the '.' in every '{name.rest}' match found anywhere in the
     * text. For a match whose text has compute( right after the '{', the second comma-separated
     * piece of the match is also added, alongside its group 1.
     */
    public static int countDataSets(String rowJsonText) {
        Set dataSets = new HashSet();
        if (OkConvertUtils.isNotEmpty(rowJsonText)) {
            Pattern r = Pattern.compile("\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+)\\.(\\S+?)}");
            Matcher m = r.matcher(rowJsonText);
            while (m.find()) {
                String value = m.group();
                if (StringUtils.isNotBlank(value) && value.indexOf("jeecg.compute(") == 1) {
                    dataSets.add(value.split(",")[1]);
                }
                dataSets.add(m.group(1));
            }
        }
        return dataSets.size();
    }

    /**
     * Adds end minus start for every block whose template row lies strictly between fromRow and
     * toRow. Example: {3: [10, 14], 7: [20, 21]} with fromRow 2 and toRow 7 gives 4, since 7 is
     * not below toRow.
     */
    public static int sumBlockRows(Map<Integer, int[]> blockRange, int fromRow, int toRow) {
        if (blockRange == null || blockRange.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<Integer, int[]> entry : blockRange.entrySet()) {
            int templateRow = entry.getKey();
            if (templateRow > fromRow && templateRow < toRow) {
                count += entry.getValue()[1] - entry.getValue()[0];
            }
        }
        return count;
    }




}
