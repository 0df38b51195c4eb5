/*
 * Static helpers that turn flat report rows into ordered, nested groups and read a report design's
 * cell definitions. Rows are Map or JSONObject records. groupRowsByColumns splits them by the
 * first GroupColumn and then calls groupMapByColumn once per further column, so the leaves of the
 * tree are row lists. flattenRecursively and collectRowCounts walk such a tree back. The sort
 * helpers order rows by GroupColumn descriptors. The scanners read a row's "cells" object, test
 * each cell's "text" through RegexMatches, and collect group, groupRight and dynamic columns,
 * aggregate settings or matching cells. Other helpers rewrite cell texts in place or build merge
 * range strings.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.group.AggregateFuncCell;
import org.jeecg.modules.jmreport.desreport.render.group.ColumnInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.data.CellReplaceHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.data.GroupHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.data.RecursionHandler;

/**
 * Holds no fields, so calls share no state; only collectRowCounts is an instance method, and every
 * other method is static.
 */
public class RenderUtil {

    /**
     * 递归执行分组排序，支持多层升序降序
     */
    public static void groupMapByColumn(Map sourceMap, GroupColumn groupColumn) {
        // Passes a null handler and endFlag false, so no handler runs. Each call adds one nesting
        // level under the current leaves: {E:[r1,r2]} grouped by city becomes {E:{X:[r1],
        // Y:[r2]}}.
        groupMapByColumnRecursively(sourceMap, groupColumn, null, false);
    }

    /**
     * Walks the nested map depth-first and replaces every ArrayList leaf with a LinkedHashMap of
     * sub-lists keyed by the value of groupColumn's no-suffix column. Values that are not
     * ArrayList are cast to Map, so any other leaf type throws ClassCastException out of this
     * method.
     */
    public static void groupMapByColumnRecursively(Map sourceMap, GroupColumn groupColumn, GroupHandler handler, Boolean endFlag) {
        // Each leaf entry is overwritten through put on a key that is already present, so the key
        // set being iterated does not change.
        sourceMap.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                // 处理升降序
                List<Map> target = (List) value;
                try {
                    // Rows are compared by the string form of the column value, so "10" sorts
                    // before "9". A null value throws here, and the catch below prints it and
                    // leaves that leaf as an unsplit list.
                    Comparator<Map> comparator = Comparator.
                            comparing(map -> map.get(groupColumn.getNoSuffixColumn()).toString());
                    String sort = groupColumn.getSort();
                    // Only the exact value "desc" reverses the order; empty or any other sort
                    // value keeps ascending order.
                    if (oConvertUtils.isNotEmpty(sort) && sort.equals("desc")) {
                        comparator = comparator.reversed();
                    }
                    // Sorting happens before groupingBy, and the LinkedHashMap keeps keys in
                    // first-seen order, so the sub-groups appear in sorted key order. A null
                    // column value is also rejected by groupingBy and ends in the same catch.
                    Map map = target.stream()
                            .sorted(comparator)
                            .collect(Collectors.groupingBy(x -> x.get(groupColumn.getNoSuffixColumn()), LinkedHashMap::new, Collectors.toList()));
                    sourceMap.put(key, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning from the lambda only skips to the next entry of sourceMap.
                return;
            } else {
                //非ArrayList,遍历keySet,进行递归
                Map map = (Map) value;
                // The recursive call always passes endFlag false, so the handler fires at most
                // once per outer call, on the top-level map.
                groupMapByColumnRecursively(map, groupColumn, handler, false);
            }
        });
        // The handler runs after every leaf below has been regrouped, and only when the caller
        // supplied both a handler and endFlag true.
        if (oConvertUtils.isNotEmpty(handler) && endFlag) {
            handler.handler(sourceMap, groupColumn.getNoSuffixColumn());
        }
    }

    /**
     * map递归转化 list，并且可以选择性注册事件
     */
    public static void flattenRecursively(List<JSONObject> list, Map sourceMap, RecursionHandler handler,
                                          JSONObject parent, String parentKey) {
        // An AtomicReference lets the lambda replace the running parent object between entries. It
        // starts as a fresh empty JSONObject at every recursion level, and the entries of one
        // sourceMap share it.
        AtomicReference<JSONObject> par = new AtomicReference<>(new JSONObject());
        sourceMap.forEach((key, value) -> {
            // Starts as the bare key; for Map values it is prefixed below with the parent path.
            String currentKey = key.toString();
            if (value instanceof ArrayList) {
                //ArrayList
                List<JSONObject> jsonList = (List) value;
                // Builds the key path for the leaf list: with parentKey "E_S" and key "X", doList
                // receives "E_S_X"; with no parentKey it receives just "X".
                String moduleNameNext = parentKey;
                if (oConvertUtils.isNotEmpty(parentKey)) {
                    moduleNameNext = parentKey + "_";
                }
                // The handler may return a different list than jsonList; only the returned list is
                // iterated.
                List<JSONObject> jsonObjects = handler.doList(currentKey, jsonList, parent, moduleNameNext + currentKey);
                Iterator<JSONObject> iterator = jsonObjects.iterator();
                while (iterator.hasNext()) {
                    JSONObject json = iterator.next();
                    // Each element is passed through doObj with the current parent before merging.
                    JSONObject jsonTmp = handler.doObj(currentKey, json, parent);

                    // Elements are appended only when parent passes oConvertUtils.isNotEmpty.
                    // putAll copies every parent field onto the element, so a field present in
                    // both takes the parent's value.
                    if (oConvertUtils.isNotEmpty(parent)) {
                        jsonTmp.putAll(parent);
                        list.add(jsonTmp);
                    }
                }
                // Returning from the lambda moves on to the next key; list leaves are not recursed
                // into.
                return;
            } else {
                // Nested keys are joined with "_": key "S" under parentKey "E" becomes "E_S".
                if (oConvertUtils.isNotEmpty(parentKey)) {
                    currentKey = parentKey + "_" + key.toString();
                }

                //非ArrayList,遍历keySet,进行递归
                Map map = (Map) value;
                // doMap receives the value produced for the previous sibling Map at this level,
                // not a fresh object, and its result becomes the parent for this branch and the
                // next sibling.
                par.set(handler.doMap(currentKey, map, par.get()));
                // Recurses with the same output list, so all leaves append to one flat list in
                // traversal order.
                flattenRecursively(list, map, handler, par.get(), currentKey);
            }
        });
    }


    /**
     * 按某一个 key 排序
     */
    public static List<Map<String, Object>> sortListByKey(List<Map<String, Object>> list, String key) {
        // Returns a new sorted list and leaves the input order untouched. Values compare as
        // strings ("100" < "20"), and a row missing the key throws NullPointerException.
        return list.stream()
                .sorted(Comparator.comparing(map -> map.get(key).toString())).collect(Collectors.toList());
    }

    /**
     * 多个排序依据的升序降序 排序
     */
    public static List<Map<String, Object>> sortListByDescriptors(List<Map<String, Object>> list, List<GroupColumn> descriptors) {
        // Sorts the given list in place by the descriptors whose sort is neither empty nor
        // "default", using string comparison of each column's value. A null value in a sorted
        // column throws out of this method.
        if (oConvertUtils.isNotEmpty(descriptors)) {
            // The filtered list keeps descriptor order, so the first kept descriptor is the
            // primary key.
            List<GroupColumn> list2 = new LinkedList<>();
            for (GroupColumn item : descriptors) {
                if (oConvertUtils.isNotEmpty(item.getSort())
                        && !item.getSort().equals("default")) {
                    list2.add(item);
                }
            }
            // One branch exists per count from 1 to 6. With no kept descriptors, or more than six,
            // the list is returned unsorted.
            if (list2.size() == 1) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                // Only "desc" reverses a key; "asc" or any other non-default value sorts
                // ascending.
                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                list.sort(comparator0);
            }
            if (list2.size() == 2) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                Comparator<Map<String, Object>> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                // thenComparing consults the second key only on ties: rows (A,2),(A,1),(B,0) with
                // both ascending give (A,1),(A,2),(B,0).
                list.sort(comparator0.thenComparing(comparator1));
            }
            if (list2.size() == 3) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<Map<String, Object>> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));

                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2));
            }
            if (list2.size() == 4) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<Map<String, Object>> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator3 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(3).getNoSuffixColumn()).toString()));

                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                if (list2.get(3).getSort().equals("desc")) {
                    comparator3 = comparator3.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2).thenComparing(comparator3));
            }
            if (list2.size() == 5) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<Map<String, Object>> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator3 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(3).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator4 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(4).getNoSuffixColumn()).toString()));

                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                if (list2.get(3).getSort().equals("desc")) {
                    comparator3 = comparator3.reversed();
                }
                if (list2.get(4).getSort().equals("desc")) {
                    comparator4 = comparator4.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2).thenComparing(comparator3).thenComparing(comparator4));
            }
            if (list2.size() == 6) {
                Comparator<Map<String, Object>> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<Map<String, Object>> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator3 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(3).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator4 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(4).getNoSuffixColumn()).toString()));
                Comparator<Map<String, Object>> comparator5 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(5).getNoSuffixColumn()).toString()));


                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                if (list2.get(3).getSort().equals("desc")) {
                    comparator3 = comparator3.reversed();
                }
                if (list2.get(4).getSort().equals("desc")) {
                    comparator4 = comparator4.reversed();
                }
                if (list2.get(5).getSort().equals("desc")) {
                    comparator5 = comparator5.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2).thenComparing(comparator3).thenComparing(comparator4).thenComparing(comparator5));
            }
        }
        // Returns the same list instance that was passed in, now reordered.
        return list;
    }

    /**
     * 多个排序依据的升序降序 排序
     */
    public static List<JSONObject> sortJsonListByDescriptors(List<JSONObject> list, List<GroupColumn> descriptors) {
        // Same rules as sortListByDescriptors for JSONObject rows, but branches exist only for one
        // to four kept descriptors. Five or more leave the list unsorted.
        if (oConvertUtils.isNotEmpty(descriptors)) {
            List<GroupColumn> list2 = new LinkedList<>();
            for (GroupColumn item : descriptors) {
                if (oConvertUtils.isNotEmpty(item.getSort())
                        && !item.getSort().equals("default")) {
                    list2.add(item);
                }
            }
            if (list2.size() == 1) {
                Comparator<JSONObject> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                // List.sort reorders the caller's list in place.
                list.sort(comparator0);
            }
            if (list2.size() == 2) {
                Comparator<JSONObject> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                Comparator<JSONObject> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1));
            }
            if (list2.size() == 3) {
                Comparator<JSONObject> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<JSONObject> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<JSONObject> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));

                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                // The third comparator only decides rows that tie on the first two keys.
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2));
            }
            if (list2.size() == 4) {
                Comparator<JSONObject> comparator0 = Comparator.
                        comparing(map1 -> map1.get(list2.get(0).getNoSuffixColumn()).toString());
                Comparator<JSONObject> comparator1 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(1).getNoSuffixColumn()).toString()));
                Comparator<JSONObject> comparator2 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(2).getNoSuffixColumn()).toString()));
                Comparator<JSONObject> comparator3 = Comparator.
                        comparing(map1 -> (map1.get(list2.get(3).getNoSuffixColumn()).toString()));

                if (list2.get(0).getSort().equals("desc")) {
                    comparator0 = comparator0.reversed();
                }
                if (list2.get(1).getSort().equals("desc")) {
                    comparator1 = comparator1.reversed();
                }
                if (list2.get(2).getSort().equals("desc")) {
                    comparator2 = comparator2.reversed();
                }
                if (list2.get(3).getSort().equals("desc")) {
                    comparator3 = comparator3.reversed();
                }
                list.sort(comparator0.thenComparing(comparator1).thenComparing(comparator2).thenComparing(comparator3));
            }
        }
        // The returned reference is the argument itself.
        return list;
    }


    /**
     * 按某一个 key 排序
     */
    public static List<JSONObject> sortJsonListByKey(List<JSONObject> list, String key) {
        // Builds a new list; values compare by their string form, and a missing key throws.
        return list.stream()
                .sorted(Comparator.comparing(map -> map.get(key).toString())).collect(Collectors.toList());
    }

    /**
     * 按多个 字段名、排序方式(true、false ==> 升序、降序) 进行排序
     */
    public static <E> void sortListWithComparators(List<E> list, List<GroupColumn> descriptors) {
        // Keeps the descriptors whose sort is non-empty and not "default". A null descriptor list
        // leaves list2 empty, every comparison returns 0, and the stable Collections.sort leaves
        // the order as it was.
        List<GroupColumn> list2 = new LinkedList<>();
        if (oConvertUtils.isNotEmpty(descriptors)) {
            for (GroupColumn item : descriptors) {
                if (oConvertUtils.isNotEmpty(item.getSort())
                        && !item.getSort().equals("default")) {
                    list2.add(item);
                }
            }
        }
        // 实现比较器 和 匿名比较器类
        Collections.sort(list, new Comparator<E>() {

            @Override
            public int compare(E o1, E o2) {
                // 初始比较结果为 0 ，也就是说默认他们相等
                int result = 0;
                try {
                    // Fields are compared in descriptor order through compareFieldValues, which
                    // compares numbers numerically and not as strings.
                    for (int i = 0; i < list2.size(); i++) {
                        // 升序降序处理
                        result = compareFieldValues(
                                list2.get(i).getNoSuffixColumn(),
                                list2.get(i).getSort().equals("asc"),
                                o1, o2);

                        // The first field that differs decides the order; later fields break ties
                        // only.
                        if (0 != result) {
                            return result;
                        }
                    }
                    return result;
                } catch (Exception e) {
                    // result is 0 at this point, because any non-zero value would already have
                    // been returned, so a comparison that throws treats the two rows as equal.
                    e.printStackTrace();
                }
                return result;
            }
        });
    }

    /**
     * 按单个 字段名、排序方式 进行排序
     */
    public static <E> void sortListByDescriptor(List<E> list, GroupColumn descriptor) {
        // The descriptor's sort must be non-null, because equals is called on it without a check;
        // "default" skips sorting entirely.
        if (oConvertUtils.isNotEmpty(descriptor)) {
            if (!descriptor.getSort().equals("default")) {
                // 实现比较器 和 匿名比较器类
                Collections.sort(list, new Comparator<E>() {
                    @Override
                    public int compare(E o1, E o2) {
                        // 初始比较结果为 0 ，也就是说默认他们相等
                        int result = 0;
                        try {
                            // 升序降序处理
                            result = compareFieldValues(
                                    descriptor.getNoSuffixColumn(),
                                    descriptor.getSort().equals("asc"),
                                    o1, o2);
                        } catch (Exception e) {
                            // A failed comparison is printed and counted as equal (0).
                            e.printStackTrace();
                        }
                        return result;
                    }
                });
            }
        }
    }

    /**
     * 按字段值比较，数字按数值比较，日期先补齐到相同位数再按字符串比较
     */
    private static <E> int compareFieldValues(String fieldName, boolean asc, E o1, E o2) throws Exception {

        // 取出来的属性值
        Object val1 = getFieldValue(o1, fieldName);
        // For JSONObject rows this reads the field, and for any other object the object itself is
        // compared.
        Object val2 = getFieldValue(o2, fieldName);

        // Strings are built before the type checks, so a null field value throws even when the
        // other value is a number.
        String strVal1 = val1.toString();
        String strVal2 = val2.toString();

        // 处理数字情况
        if (val1 instanceof Number && val2 instanceof Number) {
            // Any two Number types compare by double value: 9 against 10 gives -1 ascending and 1
            // descending.
            int numCmp = Double.compare(((Number) val1).doubleValue(), ((Number) val2).doubleValue());
            return asc ? numCmp : -numCmp;
        }

        // 实现日期的时分秒升序降序
        if (val1 instanceof Date && val2 instanceof Date) {
            long time1 = ((Date) val1).getTime();
            long time2 = ((Date) val2).getTime();
            // Both millisecond values are padded to the longer one's digit count, so their strings
            // compare like the numbers: 999 and 1000 become "0999" and "1000".
            int maxLen = Long.toString(Math.max(time1, time2)).length();
            strVal1 = formatPadded(time1, maxLen);
            strVal2 = formatPadded(time2, maxLen);
        }

        // Non-numeric, non-date values compare lexicographically by toString; descending swaps the
        // operands.
        if (asc) {
            return strVal1.compareTo(strVal2);
        } else {
            return strVal2.compareTo(strVal1);
        }
    }

    // JSONObject 取字段值，其他对象原样返回
    public static Object getFieldValue(Object object, String fieldName) throws Exception {
        // Anything that is not a JSONObject is returned as is, so compareFieldValues compares the
        // whole objects.
        if (object instanceof JSONObject) {
            return ((JSONObject) object).get(fieldName);
        }
        return object;
    }

    /**
     * 根据长度自动补齐,不含分隔符
     */
    public static String formatPadded(Number num, int maxLength) {
        // Uses the default locale's number format with grouping off. Equal minimum and maximum
        // integer digits make the output exactly maxLength digits: 42 with 5 gives "00042", while
        // a longer value loses its leading digits, so 123456 with 3 gives "456".
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setGroupingUsed(false);
        formatter.setMaximumIntegerDigits(maxLength);
        formatter.setMinimumIntegerDigits(maxLength);
        return formatter.format(num);
    }

    /**
     * java8借助java8流处理
     * 数据分组
     */
    public static Map groupByKey(List<Map<String, Object>> list, String key) {
        // Rows whose key value fails oConvertUtils.isNotEmpty are dropped before grouping. The
        // LinkedHashMap keeps groups in the order their key first appears: rows with keys B, A, B
        // give {B:[r1,r3], A:[r2]}.
        return list.stream().filter(x -> oConvertUtils.isNotEmpty(x.get(key)))
                .collect(Collectors.groupingBy(x -> x.get(key), LinkedHashMap::new,
                        Collectors.toList()));
    }

    /**
     * 按key值对Map数据进行排序 true 降序，false 默认升序
     * java8借助java8流处理
     */
    public static <K extends Comparable<? super K>, V> Map<K, V>
    sortMapByKey(Map<K, V> map, boolean desc) {
        // Builds a new insertion-ordered map from the entries sorted by key, so the input map is
        // not changed: {b:1, a:2} gives {a:2, b:1} ascending and {b:1, a:2} descending.
        Map<K, V> result = Maps.newLinkedHashMap();
        if (desc) {
            map.entrySet().stream()
                    .sorted(Map.Entry.<K, V>comparingByKey().reversed())
                    .forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        } else {
            map.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        }
        return result;
    }

    /**
     * 按value值对Map数据进行排序 true 降序，false 默认升序
     * java8借助java8流处理
     */
    public static <K, V extends Comparable<? super V>> Map<K, V>
    sortMapByValue(Map<K, V> map, boolean desc) {
        // Same as sortMapByKey but orders entries by value; entries with equal values keep their
        // stream order because the stream sort is stable for ordered input.
        Map<K, V> result = Maps.newLinkedHashMap();
        if (desc) {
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
     * 递归统计每个分组的行数
     */
    public void collectRowCounts(List<Map> map, Map sourceMap, String keyWord) {
        // Adds one single-entry map {leafKey: rowCount} per list leaf, in traversal order:
        // {E:{X:[3 rows], Y:[2 rows]}} adds {X:3} then {Y:2}. Only leaf keys are recorded, so
        // equal leaf keys under different branches give separate entries.
        sourceMap.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                //ArrayList
                List<JSONObject> target = (List) value;
                Map row = new HashMap();
                row.put(key.toString(), target.size());
                map.add(row);
                return;
            } else {
                //非ArrayList,遍历keySet,进行递归
                Map targetMap = (Map) value;
                collectRowCounts(map, targetMap, keyWord);
            }
        });
    }


    /**
     * 判断单元格是否存在 group(a)
     */
    public static List<GroupColumn> parseGroupColumns(JSONObject jsonObject) {
        // Collects a GroupColumn for each cell whose extracted expression contains "group(".
        // "groupRight(" does not contain that text, so right-group cells are skipped here.
        List<GroupColumn> gcList = new ArrayList<>();
        JSONObject cells = jsonObject.getJSONObject("cells");
        GroupColumn gc;
        // The instanceof test also rejects a missing "cells" value, giving an empty list.
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                // Every cell value is cast to JSONObject with no null test, so a null cell throws
                // on getString.
                JSONObject cell = (JSONObject) obj.getValue();
                String text = cell.getString("text");
                // "asc" is passed as the fallback when the cell has no sort attribute.
                String sort = oConvertUtils.getString(cell.getString("sort"), "asc");
                if (oConvertUtils.isNotEmpty(text)) {
                    String regexStr = RegexMatches.extractExpression(text, 2);
                    if (oConvertUtils.isNotEmpty(regexStr) && regexStr.indexOf("group(") > -1) {
                        // The closing parenthesis is stripped from the argument text to leave the
                        // column name.
                        String column = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                        if (oConvertUtils.isNotEmpty(column)) {
                            gc = new GroupColumn();
                            gc.setColumn(column);
                            // Cells found here get direction "up", which separates them from the
                            // "right" columns built by parseGroupRightColumn.
                            gc.setDirection("up");
                            gc.setSort(sort);
                            gcList.add(gc);
                        }
                    }
                }
            }
        }
        // The returned list is in the reverse of the order the cells were visited.
        Collections.reverse(gcList);
        return gcList;
    }

    /**
     * 判断单元格是否存在 group(a) 或 groupRight(a)，返回其中的a 字段
     */
    public static List<String> parseGroupColumnNames(JSONObject jsonObject) {
        // Same scan as parseGroupColumns, but accepts both "group(" and "groupRight(" and returns
        // only the column names.
        List<String> columns = new ArrayList<>();
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                String text = cell.getString("text");
                if (oConvertUtils.isNotEmpty(text)) {
                    String regexStr = RegexMatches.extractExpression(text, 2);
                    if (oConvertUtils.isNotEmpty(regexStr) && (regexStr.indexOf("group(") > -1
                            || regexStr.indexOf("groupRight(") > -1)) {
                        String column = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                        if (oConvertUtils.isNotEmpty(column)) {
                            columns.add(column);
                        }
                    }
                }
            }
        }
        // As in parseGroupColumns, names come back in reverse visiting order.
        Collections.reverse(columns);
        return columns;
    }

    /**
     * 判断单元格是否存在 groupRight(a)
     */
    public static GroupColumn parseGroupRightColumn(JSONObject jsonObject) {
        // Stays null when no cell matches. When several cells match, each one overwrites gc, so
        // the last visited cell wins.
        GroupColumn gc = null;
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    String sort = oConvertUtils.getString(cell.getString("sort"), "asc");
                    if (oConvertUtils.isNotEmpty(text)) {
                        String regexStr = RegexMatches.extractExpression(text, 2);
                        if (oConvertUtils.isNotEmpty(regexStr) && regexStr.indexOf("groupRight(") > -1) {
                            // The suffix is whatever follows the last "}": text "…}abc" gives
                            // "abc". With no "}", lastIndexOf returns -1 and the whole text
                            // becomes the suffix.
                            String suffix = text.substring(text.lastIndexOf("}") + 1);
                            gc = new GroupColumn();
                            gc.setColumn(RegexMatches.extractArgument(regexStr, 2).replace(")", ""));
                            gc.setSort(sort);
                            gc.setSuffixText(suffix);
                            gc.setDirection("right");
                        }
                    }
                }
            }
        }
        return gc;
    }

    /**
     * 统计单元格中存在 #{ 字样的个数
     */
    public static Integer countDynamicTexts(JSONObject jsonObject) {
        // Counts cells, not occurrences: a cell whose text holds "#{" twice adds 1.
        String sort;
        GroupColumn gc = null;
        JSONObject cells = jsonObject.getJSONObject("cells");
        Integer count = 0;
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    sort = oConvertUtils.getString(cell.getString("sort"), "asc");
                    if (oConvertUtils.isNotEmpty(text)) {
                        // Only the "#{" test decides the count; the sort value read above plays no
                        // part.
                        if (oConvertUtils.isNotEmpty(text) && text.indexOf("#{") > -1) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * 判断单元格是否存在groupRight(i)，返回第i"tr"数据
     */
    public static List<GroupColumn> collectGroupRightColumns(JSONObject jsonObject) {
        // Treats each top-level JSONObject value as a row; each row contributes at most one
        // GroupColumn, the last groupRight cell of that row.
        List<GroupColumn> rs = new ArrayList<>();
        for (Map.Entry<String, Object> map : jsonObject.entrySet()) {
            if (map.getValue() instanceof JSONObject) {
                GroupColumn gc = parseGroupRightColumn((JSONObject) map.getValue());
                if (oConvertUtils.isNotEmpty(gc)) {
                    rs.add(gc);
                }
            }
        }
        return rs;
    }

    /**
     * 判断tr中是否存在 #{ ，若单元格中存在返回单元格 size
     */
    public static Integer countDynamicTextsInRows(JSONObject jsonObject) {
        // Returns the count from the first row, in iteration order, that has any "#{" cell; the
        // remaining rows are not checked, and 0 means no row had one.
        Object value;
        for (Map.Entry<String, Object> map : jsonObject.entrySet()) {
            value = map.getValue();
            if (value instanceof JSONObject) {
                Integer integer = countDynamicTexts((JSONObject) value);
                if (integer > 0) {
                    return integer;
                }
            }
        }
        return 0;
    }

    /**
     * 返回最后一个设置了aggregate 的单元格的 text
     */
    public static String findAggregateText(JSONObject jsonObject) {
        // Starts as "" so a row with no aggregate cell yields an empty string; a later matching
        // cell replaces an earlier one.
        String text = "";
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String sort = cell.getString("aggregate");
                    // Any non-empty aggregate value qualifies; the cell also needs non-empty text
                    // to be taken.
                    if (oConvertUtils.isNotEmpty(sort)) {
                        String s = cell.getString("text");
                        if (oConvertUtils.isNotEmpty(s)) {
                            text = s;
                        }
                    }
                }
            }
        }
        return text;
    }



    /**
     * 收集在分组分页统计值subtotal设为groupField的分组字段
     */
    public static List<String> parseSubtotalGroupFields(JSONObject jsonObject) {
        // A cell qualifies only when its subtotal is exactly "groupField" and its expression
        // contains "group(" or "groupRight(".
        List<String> rtnList = new ArrayList<>();
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String subtotal = cell.getString("subtotal");
                    if (oConvertUtils.isNotEmpty(subtotal)) {
                        if (subtotal.equals("groupField")) {
                            String text = cell.getString("text");
                            if (oConvertUtils.isNotEmpty(text)) {
                                String regexStr = RegexMatches.extractExpression(text, 2);
                                if (oConvertUtils.isNotEmpty(regexStr)) {
                                    if (regexStr.indexOf("group(") > -1
                                            || regexStr.indexOf("groupRight(") > -1) {
                                        // Unlike the other scanners, the argument is added without
                                        // an emptiness check, so an empty name can reach the list.
                                        String column = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                                        rtnList.add(column);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return rtnList;
    }

    /**
     * 判断单元格是否含有dynamic(列名) 以及funcname、decimalPlaces
     */
    public static List<AggregateFuncCell> parseDynamicFuncCells(JSONObject jsonObject) {
        // Builds one AggregateFuncCell per cell that has a funcname and a "dynamic(" expression
        // with a non-empty argument.
        List<AggregateFuncCell> rs = new ArrayList<>();
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String funcname = cell.getString("funcname");
                    // "2" is passed as the fallback, so a cell with no decimalPlaces setting uses
                    // 2.
                    Integer decimalPlaces = oConvertUtils.getInt(cell.getString("decimalPlaces"), 2);
                    if (oConvertUtils.isNotEmpty(funcname)) {
                        AggregateFuncCell agc = new AggregateFuncCell();
                        agc.setFuncName(funcname);
                        agc.setDecimalPlaces(decimalPlaces);
                        String text = cell.getString("text");
                        if (oConvertUtils.isNotEmpty(text)) {
                            String regexStr = RegexMatches.extractExpression(text, 2);
                            if (oConvertUtils.isNotEmpty(regexStr) && regexStr.indexOf("dynamic(") > -1) {
                                String fd = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                                // The field name is set before the emptiness check, but an empty
                                // name keeps the cell out of the result.
                                agc.setFieldName(fd);
                                if (oConvertUtils.isNotEmpty(fd)) {
                                    rs.add(agc);
                                }
                            }
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * 收集含有funcname 的单元格，字段名取单元格表达式
     */
    public static List<AggregateFuncCell> parseAggregateFuncCells(JSONObject jsonObject) {
        // Same as parseDynamicFuncCells, except that the field name is the whole extracted
        // expression and no "dynamic(" prefix is needed.
        List<AggregateFuncCell> rs = new ArrayList<>();
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String funcname = cell.getString("funcname");
                    Integer decimalPlaces = oConvertUtils.getInt(cell.getString("decimalPlaces"), 2);
                    if (oConvertUtils.isNotEmpty(funcname)) {
                        AggregateFuncCell agc = new AggregateFuncCell();
                        agc.setFuncName(funcname);
                        agc.setDecimalPlaces(decimalPlaces);
                        String text = cell.getString("text");
                        if (oConvertUtils.isNotEmpty(text)) {
                            String regexStr = RegexMatches.extractExpression(text, 2);
                            // A cell whose extracted expression is empty is not added.
                            agc.setFieldName(regexStr);
                            if (oConvertUtils.isNotEmpty(regexStr)) {
                                rs.add(agc);
                            }
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * 判断单元格是否存在 group(a) 或 groupRight(a)，返回group(a) 或 groupRight(a)
     */
    public static List<JSONObject> collectGroupCells(JSONObject jsonObject) {
        // Returns the cell JSONObjects themselves, not copies, so changes to them change the
        // design object; unlike parseGroupColumns the order is not reversed.
        List<JSONObject> cells = new ArrayList<>();
        JSONObject group = jsonObject.getJSONObject("cells");
        if (group instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : group.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        String regexStr = RegexMatches.extractExpression(text, 2);
                        if (oConvertUtils.isNotEmpty(regexStr) && (regexStr.indexOf("group(") > -1
                                || regexStr.indexOf("groupRight(") > -1)) {
                            String column = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                            if (oConvertUtils.isNotEmpty(column)) {
                                cells.add(cell);
                            }
                        }
                    }
                }
            }
        }
        return cells;
    }

    /**
     * 找出所有 动态值，包括freemarker单元格
     */
    public static List<ColumnInfo> parseDynamicCells(JSONObject jsonObject) {
        // One cell can add two entries: one for a non-empty "dynamic(" argument and one more if
        // the expression also contains any ExpConstant.FREEMARKER_FUNCTION substring.
        List<ColumnInfo> columns = new ArrayList<>();
        JSONObject group = jsonObject.getJSONObject("cells");
        if (group instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : group.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    String display = cell.getString("display");
                    if (oConvertUtils.isNotEmpty(text)) {
                        String regexStr = RegexMatches.extractExpression(text, 2);
                        if (oConvertUtils.isNotEmpty(regexStr) && (regexStr.indexOf("dynamic(") > -1)) {
                            String siginCoumn = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                            if (oConvertUtils.isNotEmpty(siginCoumn)) {
                                ColumnInfo columnInfo = new ColumnInfo();
                                columnInfo.setName(siginCoumn);
                                // The cell's display attribute is carried along as the column
                                // style.
                                columnInfo.setStyle(display);
                                columns.add(columnInfo);
                            }
                        }

                        // 记录 freemarker函数
                        if (oConvertUtils.isNotEmpty(regexStr) && containsAny(regexStr, ExpConstant.FREEMARKER_FUNCTION)) {
                            ColumnInfo columnInfo = new ColumnInfo();
                            // For function cells the whole extracted expression is stored as the
                            // name, not a single argument.
                            columnInfo.setName(regexStr);
                            columnInfo.setStyle(display);
                            columns.add(columnInfo);
                        }
                    }
                }
            }
        }
        // Entries come back in reverse visiting order, matching parseGroupColumns.
        Collections.reverse(columns);
        return columns;
    }

    /**
     * 找出所有 动态值，包括freemarker单元格
     */
    public static List<JSONObject> collectDynamicCells(JSONObject jsonObject) {
        // Selects the same kinds of cell as parseDynamicCells, but adds each cell at most once and
        // keeps visiting order.
        List<JSONObject> cells = new LinkedList<>();
        JSONObject group = jsonObject.getJSONObject("cells");
        if (group instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : group.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        String regexStr = RegexMatches.extractExpression(text, 2);
                        if (oConvertUtils.isNotEmpty(regexStr)
                                && (regexStr.indexOf("dynamic(") > -1
                                || containsAny(regexStr, ExpConstant.FREEMARKER_FUNCTION))) {
                            // Function cells must also yield a non-empty argument here, which
                            // parseDynamicCells does not require.
                            String siginCoumn = RegexMatches.extractArgument(regexStr, 2).replace(")", "");
                            if (oConvertUtils.isNotEmpty(siginCoumn)) {
                                cells.add(cell);
                            }
                        }
                    }
                }
            }
        }
        return cells;
    }

    /**
     * 递归分组 数据
     */
    public static Map groupRowsByColumns(List<Map<String, Object>> list, List<GroupColumn> groupDescriptors) {
        // Returns null for an empty descriptor list; otherwise the first descriptor picks the
        // top-level keys and each remaining one adds a nesting level.
        if (oConvertUtils.isNotEmpty(groupDescriptors)) {
            // Rows whose first-column value is null make groupingBy throw out of this method.
            Map<Object, List<Map<String, Object>>> map = list.stream()
                    .collect(Collectors.groupingBy(x -> x.get(groupDescriptors.get(0).getNoSuffixColumn()),
                            LinkedHashMap::new, Collectors.toList()));
            // Removes the first descriptor from the caller's own list, so the caller's list is one
            // element shorter afterwards.
            groupDescriptors.remove(0);
            for (GroupColumn item : groupDescriptors) {
                // Each pass splits every current leaf list one level deeper: regions then cities
                // gives {E:{X:[...], Y:[...]}, N:{...}}.
                groupMapByColumn(map, item);
            }
            return map;
        } else {
            return null;
        }
    }

    /**
     * 生成纵向合并单元格区域
     */
    public static JSONArray buildMergeRanges(Map<String, JSONObject> mergeMap) {
        // Builds one vertical range per cell whose "merge" is an Integer[] and not a JSONArray;
        // JSONArray merges belong to buildMergeRangesByRow.
        JSONArray mergeRanges = new JSONArray();
        if (oConvertUtils.isNotEmpty(mergeMap)) {
            for (Map.Entry<String, JSONObject> m : mergeMap.entrySet()) {
                JSONObject cellObj = m.getValue();
                // a:[2,0]
                // a:[2,Integer[]]
                Object mergeObj = cellObj.get("merge");
                if (oConvertUtils.isNotEmpty(mergeObj) && !(mergeObj instanceof JSONArray)) {
                    // The value must really be an Integer[]; any other non-JSONArray type throws
                    // ClassCastException.
                    Integer[] merge = (Integer[]) mergeObj;
                    String cellIndex = cellObj.getString("cellIndex");
                    String rowIndex = cellObj.getString("rowIndex");
                    if (oConvertUtils.isNotEmpty(merge)) {
                        Integer row = merge[0];
                        //合并行数
                        Integer mergeRow = Integer.parseInt(rowIndex) + row;
                        // Adds the character code of 'A' (65) to merge[1]; the cell index is added
                        // next to form the letter code.
                        Integer mergeCell = Integer.parseInt(merge[1].toString()) + (int) 'A';
                        //计算列合并顺序，单元格左右合并的数
                        Integer copyCellIndex = mergeCell + Integer.parseInt(cellIndex);
                        // Worked example: merge [2,0], cellIndex 1, rowIndex 3 gives 0+65+1 = 66,
                        // letter 'B', end row 5, range "B3:B5". The start and end column are the
                        // same letter.
                        char mergeEnd = (char) Integer.parseInt(copyCellIndex.toString());
                        mergeRanges.add(String.valueOf(mergeEnd) + rowIndex + ":" + String.valueOf(mergeEnd) + mergeRow);
                    }
                }
            }
        }
        return mergeRanges;
    }

    /**
     * 加载后标准合并单元格
     * a:(rowIndex,2)=> A1:A3
     */
    public static JSONArray buildMergeRangesByRow(Map<String, JSONObject> mergeMap) {
        // Builds one horizontal range per map entry whose "merge" JSONArray and rowIndex are both
        // present; the map key is the zero-based column index.
        JSONArray mergeRanges = new JSONArray();
        if (oConvertUtils.isNotEmpty(mergeMap)) {
            for (Map.Entry<String, JSONObject> m : mergeMap.entrySet()) {
                Object cellIndex = m.getKey();
                JSONObject cellObj = m.getValue();
                // A "merge" value that is not a JSONArray throws ClassCastException here.
                JSONArray merge = (JSONArray) cellObj.get("merge");
                String rowIndex = cellObj.getString("rowIndex");
                if (oConvertUtils.isNotEmpty(merge) && oConvertUtils.isNotEmpty(rowIndex)) {
                    Integer mergeCellRow = merge.getInteger(1);
                    Integer startColumnIndex = Integer.parseInt(cellIndex.toString()) + 1;
                    // Element 1 of merge is the number of extra columns spanned past the start.
                    Integer endColumnIndex = startColumnIndex + Integer.parseInt(mergeCellRow.toString());
                    // Worked example: key "0", rowIndex "2", merge [0,2] gives start column 1, end
                    // column 3 and row 3, each column turned into text by
                    // ExcelColumn.toColumnName.
                    Integer startReturnIndex = Integer.parseInt(rowIndex) + 1;
                    mergeRanges.add(ExcelColumn.toColumnName(startColumnIndex) + startReturnIndex
                            + ":" + ExcelColumn.toColumnName(endColumnIndex) + startReturnIndex);
                }
                System.out.println("");
            }
        }
        return mergeRanges;
    }

    /**
     * 更新正则匹配到的值
     *
     * @param offset 移动几次
     */
    public static void shiftColumnLetters(JSONObject cell, Integer offset) {
        // Rewrites every string that RegexMatches.findColumnLetters reports in the cell text, then
        // stores the result back into the cell.
        String text = cell.getString("text");
        Integer increaseNumber = 0;
        Set<String> patchSet = RegexMatches.findColumnLetters(text);
        if (oConvertUtils.isNotEmpty(patchSet)) {
            for (String p : patchSet) {
                // An empty match stops the loop, so matches visited after it are left unchanged.
                if (oConvertUtils.isEmpty(p)) {
                    break;
                }
                Integer targetDigit = ExcelColumn.toColumnIndex(p, p.length());
                // targetDigit cancels out: count equals offset - targetDigit + 1, so
                // increaseNumber is offset + 1 for every match. With targetDigit 2 and offset 3,
                // count is 2 and the result is 4.
                Integer count = targetDigit - targetDigit + (offset - targetDigit) + 1;
                increaseNumber = targetDigit + count;
                // String.replace swaps every occurrence of the match in the text, not only the
                // first.
                text = text.replace(p, ExcelColumn.toColumnName(increaseNumber));
            }
        }
        cell.put("text", text);
    }

    /**
     * 单元格替换
     */
    public static JSONObject replaceCellText(JSONObject jsonObject, CellReplaceHandler handler, String... substrings) {
        // Case-sensitive form of replaceCellTextWithCase.
        return replaceCellTextWithCase(jsonObject, false, handler, substrings);
    }

    /**
     * 单元格替换
     */
    public static JSONObject replaceCellTextWithCase(JSONObject jsonObject, Boolean ignoreCase, CellReplaceHandler handler, String... substrings) {
        // Changes cells in place and returns the same object passed in; a row without a cells
        // object is returned unchanged.
        JSONObject cells = jsonObject.getJSONObject("cells");
        JSONObject cell;
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        for (String substring : substrings) {
                            // Each substring is tested against the text read before the loop, so a
                            // later substring still sees the original text.
                            Boolean isContain = text.indexOf(substring) != -1;

                            if (ignoreCase) {
                                // With ignoreCase the text is upper-cased but the substring is
                                // not, so only substrings already in upper case can match; this
                                // result replaces the case-sensitive one.
                                isContain = text.toUpperCase().indexOf(substring) != -1;
                            }
                            if (isContain) {
                                // The handler receives the whole row and the original text. If two
                                // substrings match, it runs twice and the second result is the one
                                // kept.
                                cell.put("text", handler.handler(jsonObject, text));
                            }
                        }
                    }
                }
            }
        }
        return jsonObject;
    }


    /**
     * 单元格替换
     */
    public static JSONObject replaceCellTextInAll(JSONObject jsonObject, CellReplaceHandler handler, String... substrings) {
        // Treats each top-level JSONObject value as a row and applies the case-sensitive
        // replacement to its cells; other values are skipped.
        for (Map.Entry<String, Object> map : jsonObject.entrySet()) {
            Object row = map.getValue();
            if (row instanceof JSONObject) {
                replaceCellText((JSONObject) row, handler, substrings);
            }
        }
        return jsonObject;
    }

    /**
     * 返回是否包含任一text
     */
    public static Boolean containsAnyText(JSONObject jsonObject, String... substrings) {
        // True when any cell's text contains any of the substrings; every cell is still visited
        // after a match.
        Boolean rs = false;
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                // Cells are not null-checked here, so a null cell throws on getString.
                JSONObject cell = (JSONObject) obj.getValue();
                String text = cell.getString("text");
                if (oConvertUtils.isNotEmpty(text)) {
                    for (String substring : substrings) {
                        if (text.indexOf(substring) != -1) {
                            rs = true;
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * 返回是否包含任一 substrings
     */
    public static Boolean containsAny(String raw, String... substrings) {
        // A null or empty raw string gives false; the first matching substring returns true at
        // once.
        Boolean rs = false;
        if (oConvertUtils.isNotEmpty(raw)) {
            for (String substring : substrings) {
                if (raw.indexOf(substring) != -1) {
                    return true;
                }
            }
        }
        return rs;
    }

    /**
     * 返回是否包含 anyText、不包含 nonsense
     */
    public static Boolean containsAnyAndNoneText(JSONObject jsonObject, String[] anyText, String[] nonsense) {
        // Both flags are collected across all cells, not per cell. For anyText {"A"} and nonsense
        // {"B"}, cells "A" and "B" in the same row give false, because one cell hitting nonsense
        // clears rs for the whole row.
        Boolean data = false;
        Boolean rs = true;
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                // The same check appears twice; one null test is enough to guard the getString
                // call below.
                if (oConvertUtils.isNotEmpty(cell) && oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        for (String substring : anyText) {
                            if (text.indexOf(substring) != -1) {
                                data = true;
                            }
                        }
                        for (String substring : nonsense) {
                            if (text.indexOf(substring) != -1) {
                                rs = false;
                            }
                        }
                    }
                }
            }
        }
        return data && rs;
    }

    /**
     * 返回不出现 substrings
     */
    public static Boolean containsNoneText(JSONObject jsonObject, String... substrings) {
        // True unless some cell's text contains one of the substrings; cells without text do not
        // count.
        Boolean rs = true;
        JSONObject cells = jsonObject.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            for (Map.Entry<String, Object> obj : cells.entrySet()) {
                JSONObject cell = (JSONObject) obj.getValue();
                if (oConvertUtils.isNotEmpty(cell)) {
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        for (String substring : substrings) {
                            if (text.indexOf(substring) != -1) {
                                rs = false;
                            }
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * 返回不出现 substrings
     */
    public static Boolean containsNone(String raw, String... substrings) {
        // An empty or null raw string counts as containing none of the substrings, so the result
        // is true.
        Boolean rs = true;
        if (oConvertUtils.isNotEmpty(raw)) {
            for (String substring : substrings) {
                if (raw.indexOf(substring) != -1) {
                    rs = false;
                }
            }
        }
        return rs;
    }

    /**
     * 返回eachTitle的 text
     */
    public static String findTitleText(JSONObject jsonObject) {
        // Here every top-level value is cast straight to JSONObject, so this expects a map of
        // cells, not a row holding "cells".
        for (Map.Entry<String, Object> obj : jsonObject.entrySet()) {
            JSONObject cell = (JSONObject) obj.getValue();
            String aggregate = cell.getString("aggregate");
            String direction = cell.getString("direction");
            String text = cell.getString("text");
            // The && operators bind before ||, so a cell matches on aggregate "eachTitle" or on
            // direction "right"; the first match in iteration order returns its text, which may be
            // null.
            if ((oConvertUtils.isNotEmpty(aggregate) && aggregate.equals("eachTitle"))
                    || oConvertUtils.isNotEmpty(direction) && direction.equals("right")) {
                return text;
            }
        }
        return null;
    }

    /**
     * 返回没有 groupRight(a)的单元格
     */
    public static JSONObject checkNoRightGroup(JSONObject jsonObject) {
        // The row must hold a "cells" object, because entrySet is called without a null test.
        JSONObject cells = jsonObject.getJSONObject("cells");
        for (Map.Entry<String, Object> obj : cells.entrySet()) {
            JSONObject cell = (JSONObject) obj.getValue();
            String direction = cell.getString("direction");
            String text = cell.getString("text");
            // A single cell with direction "right" makes the whole row return null; otherwise the
            // cells object itself is returned.
            if (oConvertUtils.isNotEmpty(direction) && direction.equals("right")) {
                return null;
            }
        }
        return cells;
    }

    /**
     * Runs standalone sorting and regex experiments; nothing else in the class calls it.
     */
    public static void main(String[] args1) {
        String tt = "[{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1066789\",\"saleDate\":\"1月\",\"gift\":\"15546\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"2084\",\"saleDate\":\"1月\",\"gift\":\"20-0\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"1月\",\"gift\":\"2000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"29885\",\"saleDate\":\"1月\",\"gift\":\"2090\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"18327\",\"saleDate\":\"1月\",\"gift\":\"10800\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"29000\",\"saleDate\":\"1月\",\"gift\":\"109000\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10800\",\"saleDate\":\"1月\",\"gift\":\"1800\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1762789\",\"saleDate\":\"2月\",\"gift\":\"17346\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"60084\",\"saleDate\":\"2月\",\"gift\":\"52000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"50000\",\"saleDate\":\"2月\",\"gift\":\"4000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20485\",\"saleDate\":\"2月\",\"gift\":\"2050\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"2月\",\"gift\":\"10050\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"24000\",\"saleDate\":\"2月\",\"gift\":\"1500\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"2月\",\"gift\":\"1090\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1062789\",\"saleDate\":\"3月\",\"gift\":\"15946\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"20084\",\"saleDate\":\"3月\",\"gift\":\"2080\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"2700\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20885\",\"saleDate\":\"3月\",\"gift\":\"3400\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"3月\",\"gift\":\"35000\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"30600\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"3月\",\"gift\":\"3000\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"166549\",\"saleDate\":\"1月\",\"gift\":\"16788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"466549\",\"saleDate\":\"2月\",\"gift\":\"56788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"366549\",\"saleDate\":\"3月\",\"gift\":\"66788\",\"proportion\":\"10%\"}]";


        List<JSONObject> reportList2 = (List) JSONArray.parse("[{\"test\":2,\"test2\":6,\"name\":\"郑州\"},{\"test\":1,\"test2\":9,\"name\":\"北京\"},{\"test\":3,\"test2\":1,\"name\":\"上海1\"},{\"test\":3,\"test2\":3,\"name\":\"上海2\"},{\"test\":3,\"test2\":2,\"name\":\"上海3\"}]");
        Comparator<JSONObject> comparator3 = Comparator.
                comparing(map1 -> map1.get("test").toString());
        Comparator<JSONObject> comparator4 = Comparator.
                comparing(map1 -> map1.get("test2").toString());

        // Two separate sorts leave the list ordered by the string value of test2 alone. The stable
        // sort would keep the earlier test order only among rows with equal test2 values, and here
        // all test2 values differ.
        reportList2.sort(comparator3);
        reportList2.sort(comparator4);
        System.out.println("");


        // The character class lists ASCII and full-width punctuation plus the space and
        // underscore; newline, carriage return and tab are separate alternatives.
        String regEx = "[ _`~!@#$%^&*()+=|{}':;',\\[\\].·<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher("dsfsdfsfd@sdfsfsdf#");
        m.find();


        // replaceAll resets the matcher and removes every match, so the find call above does not
        // affect this result: the sample becomes "dsfsdfsfdsdfsfsdf".
        String aa2 = m.replaceAll("").trim();

        Integer.parseInt("33.56");
    }
}
