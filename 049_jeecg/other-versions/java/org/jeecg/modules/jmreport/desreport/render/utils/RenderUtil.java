/*
 * Provides static helpers for the report renderer: they read a sheet's cell definitions (a JSON
 * object whose "cells" member maps index strings to cell objects with keys such as "text", "sort"
 * and "funcname"), sort and group data rows, and rewrite cell text. The parse methods scan cell
 * text with RegexMatches to build GroupColumn, FuncField and DynamicColumn lists. Those
 * GroupColumns then drive the comparators from buildComparator and valueComparator and the nested
 * LinkedHashMap trees built by groupMapRecords and groupByDescriptors. flattenGroups and
 * collectGroupSizes walk those trees back down to their leaf row lists. Many methods change their
 * arguments in place: the lists they sort, GroupColumn sort values, the group list given to
 * groupByDescriptors, and cell text.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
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
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.bean.FuncField;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.api.GroupCallback;
import org.jeecg.modules.jmreport.desreport.render.handler.api.JsonTreeBuilder;
import org.jeecg.modules.jmreport.desreport.render.handler.api.TextHandler;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;
import org.springframework.util.CollectionUtils;

/**
 * 报表渲染
 */
@Slf4j
public class RenderUtil {
	
    /**
     * Groups every leaf row list under resultInfoMap by the column's value and fires no callback;
     * each further call with another column deepens the tree by one level, which is how
     * groupByDescriptors builds its levels.
     */
    public static void groupRecords(Map resultInfoMap, GroupColumn column) {
    	groupMapRecords(resultInfoMap, column, null, false);
    }

    /**
     * Normalises a raw row list. When the first element is a Map, every element is converted with
     * JSONObject.toJSON into a new list; an empty list, or a list of any other element type, is
     * returned unchanged and only cast. The first element alone decides the branch.
     */
    private static List<JSONObject> toJsonObjects(Object obj) {
        List<Object> objs = (ArrayList<Object>) obj;
        boolean isRetMap = false;
        if (objs.size() > 0) { // 有数据
            isRetMap = objs.get(0) instanceof Map; // 是返回是Map还是javabean
        } else { // 无数据
            return (List<JSONObject>) obj;
        }
        if (isRetMap) {
            List<JSONObject> retList = new ArrayList<JSONObject>();
            for (int i = 0; i < objs.size(); i++) {
                JSONObject json = (JSONObject) JSONObject.toJSON(objs.get(i));
                retList.add(json);
            }
            return retList;
        } else {
            return (List<JSONObject>) obj;
        }
    }

    /**
     * Walks a tree of nested maps whose leaves are ArrayList row lists and replaces each leaf with
     * a LinkedHashMap from group value to the rows holding that value; inner maps are entered
     * recursively. Rows are sorted first with buildComparator when the column's sort is neither
     * empty nor "default". LinkedHashMap keeps groups in the order their first row appears, so the
     * sort decides group order. Example: rows with region A, B, A and sort "asc" give {A:[r1,r3],
     * B:[r2]}.
     */
    public static void groupMapRecords(Map resultInfoMap, GroupColumn column, GroupCallback callback, Boolean isCallback) {
        resultInfoMap.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                List<JSONObject> list = toJsonObjects(value);
                // A failure here is printed and leaves that list ungrouped. A row whose group
                // value is null is grouped under an empty key.
                try {
                    String sort = column.getSort();
                    if (OkConvertUtils.isNotEmpty(sort) && !"default".equals(sort)) {
                        Comparator<Map> asc = buildComparator(column);
                        Map<Object, List<JSONObject>> newMap = list.stream().sorted(asc).collect(Collectors.groupingBy((val) -> {
                            return val.get(column.getNoSuffixColumn()) == null ? "" : val.get(column.getNoSuffixColumn());
                        }, LinkedHashMap::new, Collectors.toList()));
                        // put replaces the value of a key already in the map, which is not a
                        // structural change, so the forEach over this same map keeps running.
                        resultInfoMap.put(key, newMap);
                    } else {
                        Map<Object, List<JSONObject>> newMap = list.stream().collect(Collectors.groupingBy((val) -> {
                            return val.get(column.getNoSuffixColumn()) == null ? "" : val.get(column.getNoSuffixColumn());
                        }, LinkedHashMap::new, Collectors.toList()));
                        resultInfoMap.put(key, newMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Recursive calls pass false, so the callback runs only once, at the outermost
                // level, after the whole tree has been regrouped.
                groupMapRecords((Map) value, column, callback, false);
            }
        });
        // The callback receives the root map and the grouped column name; it is skipped unless
        // isCallback is true and a callback is given.
        if (OkConvertUtils.isNotEmpty(callback) && isCallback) {
            callback.onGrouped(resultInfoMap, column.getNoSuffixColumn());
        }
    }

    /**
     * Turns a grouped tree back into flat rows appended to list. Each inner map becomes a group
     * node through buildGroupNode, and that node is the parent for the next level, whose key is
     * prefixed by the chain of parent keys joined with "_". Leaf lists go through buildChildren
     * and buildItem, and each resulting item gets every parent field copied onto it. Items are
     * added only when a parent exists, so a leaf list reached with an empty parent adds nothing.
     */
    public static void flattenGroups(List<JSONObject> list, Map resultInfoMap, JsonTreeBuilder jsonTreeBuilder, JSONObject parent, String fieldName) {
        // A lambda cannot reassign a local, so the current group node is held in an
        // AtomicReference; it carries across sibling keys, so each buildGroupNode call receives
        // the node built for the previous sibling.
        AtomicReference<JSONObject> cur = new AtomicReference<>(new JSONObject());
        resultInfoMap.forEach((key, value) -> {
            String keyStr = key.toString();
            if (value instanceof ArrayList) {
                List<JSONObject> billfylist = (List<JSONObject>) value;
                String prefix = fieldName;
                // Example: fieldName "east" and key "Shanghai" give the child name
                // "east_Shanghai"; with no fieldName the key is used alone.
                if(OkConvertUtils.isNotEmpty(fieldName)){
                    prefix = fieldName + "_";
                }
                // buildChildren gets the leaf key, its rows, the parent node and the prefixed
                // name, and returns the items that buildItem then wraps one by one.
                List<JSONObject> lower = jsonTreeBuilder.buildChildren(keyStr, billfylist, parent, prefix + keyStr);
                for (JSONObject item : lower) {
                    JSONObject treeItem = jsonTreeBuilder.buildItem(keyStr, item, parent);
                    if (OkConvertUtils.isNotEmpty(parent)) {
                        // putAll runs after buildItem, so a parent field overwrites an item field
                        // of the same name.
                        treeItem.putAll(parent);
                        list.add(treeItem);
                    }
                }
            } else {
                if (OkConvertUtils.isNotEmpty(fieldName)) {
                    keyStr = fieldName + "_" + key.toString();
                }
                // The new node replaces the shared one and becomes the parent of everything
                // beneath this key in the recursive call.
                cur.set(jsonTreeBuilder.buildGroupNode(keyStr, (Map) value, cur.get()));
                flattenGroups(list, (Map) value, jsonTreeBuilder, cur.get(), keyStr);
            }
        });
    }

    /**
     * Sorts by the toString of each row's value, so numbers order as text ("10" before "9"), and a
     * row without the key throws NullPointerException. Returns a new list and leaves the input as
     * it was.
     */
    public static List<Map<String, Object>> sortByKey(List<Map<String, Object>> list, String key) {
        return list.stream().sorted(Comparator.comparing((Map item) -> item.get(key).toString())).collect(Collectors.toList());
    }

    /**
     * Chains buildComparator for each group column whose sort is neither empty nor "default", in
     * list order, so earlier columns take priority and later ones break ties. The list is sorted
     * in place and the same list returned; with no sortable column it keeps its order.
     */
    public static List<Map<String, Object>> sortByDescriptors(List<Map<String, Object>> cellList, List<GroupColumn> groups) {
        if (OkConvertUtils.isNotEmpty(groups)) {
            Comparator<Map> comparators = null;
            for (int i = 0; i < groups.size(); ++i) {
                GroupColumn groupColumn = (GroupColumn) groups.get(i);
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    Comparator<Map> asc = buildComparator(groupColumn);
                    if (comparators != null) {
                        comparators = comparators.thenComparing(asc);
                    } else {
                        comparators = asc;
                    }
                }
            }

            if (null != comparators) {
                cellList.sort(comparators);
            }
        }
        return cellList;
    }

    /**
     * Works like sortByDescriptors but first rewrites each "default" sort to "asc" on the
     * GroupColumn objects themselves, so the caller and every later user see the change. The
     * chained comparator is applied only for one to five sortable columns; with none, or more than
     * five, no branch matches and the list keeps its order.
     */
    public static List<JSONObject> sortJsonByDescriptors(List<JSONObject> cellList, List<GroupColumn> groups) {
        if (OkConvertUtils.isNotEmpty(groups)) {
            List<GroupColumn> groupList = new LinkedList();
            Iterator<GroupColumn> it = groups.iterator();

            while (it.hasNext()) {
                GroupColumn groupColumn = (GroupColumn) it.next();
                if ("default".equals(groupColumn.getSort())) {
                    groupColumn.setSort("asc");
                }

                // After the rewrite above, only columns whose sort is empty are left out here.
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    groupList.add(groupColumn);
                }
            }

            if (groupList.size() == 1) {
                cellList.sort(buildComparator(groupList.get(0)));
            }

            if (groupList.size() == 2) {
                cellList.sort(buildComparator(groupList.get(0)).thenComparing(buildComparator(groupList.get(1))));
            }

            if (groupList.size() == 3) {
                Comparator<Map> oneft = buildComparator(groupList.get(0));
                Comparator<Map> two = buildComparator(groupList.get(1));
                Comparator<Map> three = buildComparator(groupList.get(2));
                cellList.sort(oneft.thenComparing(two).thenComparing(three));
            }

            if (groupList.size() == 4) {
                Comparator<Map> oneft = buildComparator((GroupColumn) groupList.get(0));
                Comparator<Map> two = buildComparator((GroupColumn) groupList.get(1));
                Comparator<Map> three = buildComparator((GroupColumn) groupList.get(2));
                Comparator<Map> four = buildComparator((GroupColumn) groupList.get(3));
                cellList.sort(oneft.thenComparing(two).thenComparing(three).thenComparing(four));
            }

            if (groupList.size() == 5) {
                Comparator<Map> oneft = buildComparator((GroupColumn) groupList.get(0));
                Comparator<Map> two = buildComparator((GroupColumn) groupList.get(1));
                Comparator<Map> three = buildComparator((GroupColumn) groupList.get(2));
                Comparator<Map> four = buildComparator((GroupColumn) groupList.get(3));
                Comparator<Map> five = buildComparator((GroupColumn) groupList.get(4));
                cellList.sort(oneft.thenComparing(two).thenComparing(three).thenComparing(four).thenComparing(five));
            }
        }
        return cellList;
    }

    /**
     * Builds an ascending comparator on the column's unsuffixed name and reverses it only for
     * "desc". With textOrders, rows order by the position of their value in the "|"-separated
     * list: "High|Mid|Low" gives High 0, Mid 1, Low 2, and a value not in the list gets -1 and
     * sorts before every listed one. Without textOrders, valueComparator compares by widget type.
     */
    private static Comparator<Map> buildComparator(GroupColumn groupColumn) {
        Comparator<Map> comp = null;
        if (OkConvertUtils.isNotEmpty(groupColumn.getTextOrders())) {
            comp = Comparator.comparingInt((item) -> {
                // The order string is split again on every comparison, and a row without the
                // column throws NullPointerException on toString.
                return Arrays.asList(groupColumn.getTextOrders().split("\\|")).indexOf(item.get(groupColumn.getNoSuffixColumn()).toString());
            });
        } else {
            comp = valueComparator(groupColumn.getNoSuffixColumn(), groupColumn.getWidgetType());
        }

        if ("desc".equals(groupColumn.getSort())) {
            comp = comp.reversed();
        }

        return comp;
    }

    /**
     * Returns an ascending comparator on one map key, where a missing key reads as "". When both
     * values are non-empty: widget type "number" parses both as BigDecimal, so "9" sorts before
     * "10" although text order puts "10" first, and non-numeric text throws NumberFormatException.
     * Two Integers, two Doubles or two BigDecimals compare numerically; any other pair compares by
     * toString.
     */
    public static Comparator<Map> valueComparator(String noSuffixColumn, String elType) {
        Comparator<Map> asc = (a, b) -> {
            Object av = a.getOrDefault(noSuffixColumn, "");
            Object bv = b.getOrDefault(noSuffixColumn, "");
            if (!OkConvertUtils.isEmpty(av) && !OkConvertUtils.isEmpty(bv)) {
                if (OkConvertUtils.isNotEmpty(elType) && "number".equals(elType)) {
                    // BigDecimal.compareTo ignores scale, so "2.0" and "2.00" compare equal.
                    return (new BigDecimal(av.toString())).compareTo(new BigDecimal(bv.toString()));
                } else if (av instanceof Integer && bv instanceof Integer) {
                    return ((Integer) av).compareTo((Integer) bv);
                } else if (av instanceof Double && bv instanceof Double) {
                    return (new BigDecimal(av.toString())).compareTo(new BigDecimal(bv.toString()));
                } else {
                    return av instanceof BigDecimal && bv instanceof BigDecimal ? ((BigDecimal) av).compareTo((BigDecimal) bv) : av.toString().compareTo(bv.toString());
                }
            } else {
                // Example: "" against "x" gives a negative result, so rows without a value come
                // first when ascending and last when reversed.
                return av.toString().compareTo(bv.toString());
            }
        };
        return asc;
    }

    /**
     * Same as sortByKey for JSONObject rows: text order of each value, a new list, and
     * NullPointerException for a row without the key.
     */
    public static List<JSONObject> sortJsonByKey(List<JSONObject> list, String key) {
        return list.stream().sorted(Comparator.comparing((item) -> {
            return item.get(key).toString();
        })).collect(Collectors.toList());
    }

    /**
     * Sorts in place with compareValues over each group column whose sort is neither empty nor
     * "default", in order, returning the first non-zero result. Only "asc" counts as ascending;
     * any other value, "desc" included, sorts descending. An exception in a comparison is printed
     * and the result reached so far is returned.
     */
    public static <E> void sortByOrders(List<E> list, List<GroupColumn> groups) {
        List<GroupColumn> groupList = new LinkedList();
        if (OkConvertUtils.isNotEmpty(groups)) {
            Iterator<GroupColumn> it = groups.iterator();

            while (it.hasNext()) {
                GroupColumn groupColumn = (GroupColumn) it.next();
                if (OkConvertUtils.isNotEmpty(groupColumn.getSort()) && !"default".equals(groupColumn.getSort())) {
                    groupList.add(groupColumn);
                }
            }
        }

        // With no qualifying column every comparison returns 0, and since Collections.sort is
        // stable the list keeps its order.
        Collections.sort(list, new Comparator<E>() {
            public int compare(E o1, E o2) {
                int compare = 0;

                try {
                    for (int i = 0; i < groupList.size(); ++i) {
                        compare = RenderUtil.compareValues(((GroupColumn) groupList.get(i)).getNoSuffixColumn(), "asc".equals(((GroupColumn) groupList.get(i)).getSort()), o1, o2);
                        if (0 != compare) {
                            return compare;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return compare;
            }
        });
    }

    /**
     * Uses the same single-column comparison as sortByOrders. Nothing happens when obj is
     * empty or its sort is "default".
     */
    public static <E> void sortByDescriptor(List<E> list, GroupColumn obj) {
        if (OkConvertUtils.isNotEmpty(obj) && !"default".equals(obj.getSort())) {
            Collections.sort(list, new Comparator<E>() {
                public int compare(E o1, E o2) {
                    int compare = 0;

                    try {
                        // Only "asc" sorts ascending here; any other non-default sort value sorts
                        // descending.
                        compare = RenderUtil.compareValues(obj.getNoSuffixColumn(), "asc".equals(obj.getSort()), o1, o2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return compare;
                }
            });
        }

    }

    /**
     * Two numbers are compared by value. Other values are compared as strings: two Dates are first
     * zero-padded to the width of the longer millisecond value. Mixed or other types fall back to
     * plain toString order, and a null field value compares as an empty string. isSort true means
     * ascending and false means descending.
     */
    private static <E> int compareValues(String noSuffixColumn, boolean isSort, E o1, E o2) throws Exception {
        // fieldValue reads the named field only from JSONObject elements; any other element is
        // compared as itself, so for plain values the column name plays no part.
        Object value1 = fieldValue(o1, noSuffixColumn);
        Object value2 = fieldValue(o2, noSuffixColumn);
        String s1 = value1 == null ? "" : value1.toString();
        String s2 = value2 == null ? "" : value2.toString();
        if (value1 instanceof Number && value2 instanceof Number) {
            // Example: 9 and 10 give -1 ascending and 1 descending, where text order would put
            // "10" first.
            int numCompare = Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
            return isSort ? numCompare : -numCompare;
        } else if (value1 instanceof Date && value2 instanceof Date) {
            long val1 = ((Date) value1).getTime();
            long val2 = ((Date) value2).getTime();
            // Padding both times to the width of the larger one makes text order match numeric
            // order: 999 and 1000 ms become "0999" and "1000".
            int length = Long.toString(Math.max(val1, val2)).length();
            s1 = formatPadded(val1, length);
            s2 = formatPadded(val2, length);
        }

        // Pairs that are neither two numbers nor two dates, such as a Number against a String,
        // reach this point and compare by text.
        int compare;
        if (isSort) {
            compare = s1.compareTo(s2);
        } else {
            compare = s2.compareTo(s1);
        }

        return compare;
    }

    /**
     * Returns the JSONObject's field for a JSONObject, and the object itself for any other type.
     */
    public static Object fieldValue(Object obj, String fieldName) throws Exception {
        if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            return jsonObj.get(fieldName);
        } else {
            return obj;
        }
    }

    /**
     * Formats n with exactly w integer digits and no grouping separators, using the default-locale
     * NumberFormat: 42 with w 5 gives "00042". Digits beyond w are cut from the high end, so the
     * width must be at least the number's length, as compareValues ensures by measuring the larger
     * value.
     */
    public static String formatPadded(Number n, int w) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumIntegerDigits(w);
        nf.setMinimumIntegerDigits(w);
        return nf.format(n);
    }

    /**
     * Groups rows by the value of key in first-appearance order; rows whose value is empty are
     * filtered out first, which also keeps a null key away from groupingBy, which rejects null
     * keys.
     */
    public static Map groupByKey(List<Map<String, Object>> cellList, String key) {
        return cellList.stream().filter((item) -> {
            return OkConvertUtils.isNotEmpty(item.get(key));
        }).collect(Collectors.groupingBy((item) -> {
            return item.get(key);
        }, LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * Copies entries into a LinkedHashMap in key order, ascending or, when isDesc, descending; the
     * LinkedHashMap keeps that order for anyone iterating the result.
     */
    public static <K extends Comparable<? super K>, V> Map<K, V> sortMapByKey(Map<K, V> map, boolean isDesc) {
        Map<K, V> result = Maps.newLinkedHashMap();
        if (isDesc) {
            map.entrySet().stream().sorted(Map.Entry.<K, V>comparingByKey().reversed()).forEachOrdered((e) -> {
                result.put(e.getKey(), e.getValue());
            });
        } else {
            map.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered((e) -> {
                result.put(e.getKey(), e.getValue());
            });
        }

        return result;
    }

    /**
     * Same as sortMapByKey but ordered by value, with the keys carried along.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map, boolean isDesc) {
        Map<K, V> result = Maps.newLinkedHashMap();
        if (isDesc) {
            map.entrySet().stream().sorted(Map.Entry.<K, V>comparingByValue().reversed()).forEachOrdered((e) -> {
                result.put(e.getKey(), e.getValue());
            });
        } else {
            map.entrySet().stream().sorted(Map.Entry.comparingByValue()).forEachOrdered((e) -> {
                result.put(e.getKey(), e.getValue());
            });
        }

        return result;
    }

    /**
     * Records the size of each leaf row list as a single-entry map {group key: row count},
     * appended to groupSizeList in traversal order; inner maps are walked recursively. Example:
     * {A:{x:[3 rows], y:[1 row]}} appends {x=3} then {y=1}. Unlike the rest of the class this is
     * an instance method.
     */
    public void collectGroupSizes(List<Map> groupSizeList, Map resultInfoMap, String noSuffixColumn) {
        resultInfoMap.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                Map<String, Integer> grpsize = new HashMap(5);
                List<JSONObject> billfylist = (List) value;
                grpsize.put(key.toString(), billfylist.size());
                groupSizeList.add(grpsize);
            } else {
                collectGroupSizes(groupSizeList, (Map) value, noSuffixColumn);
            }

        });
    }

    /**
     * Scans the cells in numeric index order through sortCellsByIndex and builds a GroupColumn for
     * each cell whose function text contains "group(" with a non-empty argument, taking its sort,
     * text order, subtotal text and "funcname". A cell with any other function becomes the total
     * field of the most recent group column, but only if that column has none yet.
     */
    public static List<GroupColumn> parseGroupColumns(JSONObject jsonStrJson) {
        List<GroupColumn> groupColumns = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = sortCellsByIndex(cells).entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                String text = obj.getString("text");
                String dirction = obj.getString("funcname");
                String textOrders = obj.getString("textOrders");
                String subtotalText = obj.getString("subtotalText");
                // "asc" is passed as the fallback when the cell has no sort.
                String sort = OkConvertUtils.getString(obj.getString("sort"), "asc");
                if (OkConvertUtils.isNotEmpty(text)) {
                    String userfunc = RegexMatches.extractFunction(text, 2);
                    if (OkConvertUtils.isNotEmpty(userfunc) && userfunc.indexOf("group(") > -1) {
                        // Any ")" left in the extracted argument is stripped before it is used as
                        // the column name.
                        String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                        if (OkConvertUtils.isNotEmpty(column)) {
                            GroupColumn gc = new GroupColumn();
                            gc.setFuncName(dirction);
                            gc.setColumn(column);
                            gc.setDirection("up");
                            gc.setSort(sort);
                            gc.setTextOrders(textOrders);
                            gc.setTotalText(subtotalText);
                            groupColumns.add(gc);
                        }
                    } else if (OkConvertUtils.isNotEmpty(groupColumns) && OkConvertUtils.isEmpty(((GroupColumn) groupColumns.get(groupColumns.size() - 1)).getTotalField())) {
                        ((GroupColumn) groupColumns.get(groupColumns.size() - 1)).setTotalField(userfunc);
                    }
                }
            }
        }

        // The reversal puts the highest-indexed group cell first: group cells at 1 and 3 come out
        // as 3, then 1.
        Collections.reverse(groupColumns);
        return groupColumns;
    }

    /**
     * Collects the argument of every group( or groupRight( cell, iterating the cells object in its
     * own key order rather than sorted by index, and returns them reversed.
     */
    public static List<String> parseGroupFields(JSONObject jsonStrJson) {
        List<String> groupList = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                String text = obj.getString("text");
                if (OkConvertUtils.isNotEmpty(text)) {
                    String userfunc = RegexMatches.extractFunction(text, 2);
                    if (OkConvertUtils.isNotEmpty(userfunc)) {
                        boolean isGroup = userfunc.indexOf("group(") > -1;
                        boolean isGroupRight = userfunc.indexOf("groupRight(") > -1;
                        if (isGroup || isGroupRight) {
                            String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                            if (OkConvertUtils.isNotEmpty(column)) {
                                groupList.add(column);
                            }
                        }
                    }
                }
            }
        }

        Collections.reverse(groupList);
        return groupList;
    }

    /**
     * Returns a GroupColumn for a cell whose function contains "groupRight(", with direction
     * "right", its sort ("asc" as fallback) and the text after the last "}" as suffix. With
     * several such cells the last one met wins; null means none. When the text has no "}",
     * lastIndexOf gives -1 and the whole text becomes the suffix.
     */
    public static GroupColumn parseGroupRightColumn(JSONObject jsonStrJson) {
        GroupColumn gc = null;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    String sort = OkConvertUtils.getString(obj.getString("sort"), "asc");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String userfunc = RegexMatches.extractFunction(text, 2);
                        if (OkConvertUtils.isNotEmpty(userfunc) && userfunc.indexOf("groupRight(") > -1) {
                            String suffixText = text.substring(text.lastIndexOf("}") + 1);
                            gc = new GroupColumn();
                            String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                            gc.setColumn(column);
                            gc.setSort(sort);
                            gc.setSuffixText(suffixText);
                            gc.setDirection("right");
                        }
                    }
                }
            }
        }

        return gc;
    }

    /**
     * Counts cells whose text contains "#{"; returns 0 rather than null when the sheet has no
     * cells object.
     */
    public static Integer countPlaceholders(JSONObject jsonStrJson) {
        Integer gl = null;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        gl = 0;
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        if (OkConvertUtils.isNotEmpty(text) && text.indexOf("#{") > -1) {
                            gl = gl + 1;
                        }
                    }
                }
            }
        }
        return gl;
    }

    /**
     * Runs parseGroupRightColumn on every JSONObject member of the report json, adding one
     * GroupColumn for each member that has a groupRight cell, in the report's key order.
     */
    public static List<GroupColumn> parseGroupRightColumns(JSONObject jsonStrJson) {
        List<GroupColumn> groupColumns = new ArrayList();
        Iterator<Map.Entry<String, Object>> entryIt = jsonStrJson.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) entryIt.next();
            Object obj = entry.getValue();
            if (obj instanceof JSONObject) {
                GroupColumn gc = parseGroupRightColumn((JSONObject) obj);
                if (OkConvertUtils.isNotEmpty(gc)) {
                    groupColumns.add(gc);
                }
            }
        }

        return groupColumns;
    }

    /**
     * Returns the placeholder count of the first JSONObject member, in iteration order, that has
     * at least one "#{" cell, not the largest count among them; 0 when none has any.
     */
    public static Integer maxPlaceholderCount(JSONObject jsonStrJson) {
        Iterator<Map.Entry<String, Object>> entryIt = jsonStrJson.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) entryIt.next();
            Object obj = entry.getValue();
            if (obj instanceof JSONObject) {
                Integer placeholderCount = countPlaceholders((JSONObject) obj);
                if (placeholderCount > 0) {
                    return placeholderCount;
                }
            }
        }

        return 0;
    }

    /**
     * Returns the text of the last cell, in key order, that has a non-empty "aggregate" and
     * non-empty text; "" when there is none.
     */
    public static String findAggregateText(JSONObject jsonStrJson) {
        String text = "";
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String aggregate = obj.getString("aggregate");
                    if (OkConvertUtils.isNotEmpty(aggregate)) {
                        String valueText = obj.getString("text");
                        if (OkConvertUtils.isNotEmpty(valueText)) {
                            text = valueText;
                        }
                    }
                }
            }
        }

        return text;
    }

    /**
     * Lists the group or groupRight argument of each cell whose "subtotal" is "groupField"; unlike
     * parseGroupFields it keeps an empty argument and does not reverse the list.
     */
    public static List<String> parseSubtotalGroupFields(JSONObject jsonStrJson) {
        List<String> groupList = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String subtotal = obj.getString("subtotal");
                    if (OkConvertUtils.isNotEmpty(subtotal) && "groupField".equals(subtotal)) {
                        String text = obj.getString("text");
                        if (OkConvertUtils.isNotEmpty(text)) {
                            String userfunc = RegexMatches.extractFunction(text, 2);
                            if (OkConvertUtils.isNotEmpty(userfunc)) {
                                boolean isGroup = userfunc.indexOf("group(") > -1;
                                boolean isGroupRight = userfunc.indexOf("groupRight(") > -1;
                                if (isGroup || isGroupRight) {
                                    String valueText = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                                    groupList.add(valueText);
                                }
                            }
                        }
                    }
                }
            }
        }

        return groupList;
    }

    /**
     * Builds a FuncField for each cell that has a "funcname" and a function containing "dynamic(".
     * The field holds the function name, the decimal places (2 passed as the fallback) and the
     * dynamic argument as field name. Cells whose argument is empty are left out.
     */
    public static List<FuncField> parseDynamicAggregates(JSONObject jsonStrJson) {
        List<FuncField> funcFields = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String dirction = obj.getString("funcname");
                    Integer decimalPlaces = OkConvertUtils.getInt(obj.getString("decimalPlaces"), 2);
                    if (OkConvertUtils.isNotEmpty(dirction)) {
                        FuncField field = new FuncField();
                        field.setFuncName(dirction);
                        field.setDecimalPlaces(decimalPlaces);
                        String text = obj.getString("text");
                        if (OkConvertUtils.isNotEmpty(text)) {
                            String userfunc = RegexMatches.extractFunction(text, 2);
                            if (OkConvertUtils.isNotEmpty(userfunc) && userfunc.indexOf("dynamic(") > -1) {
                                String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                                field.setFieldName(column);
                                if (OkConvertUtils.isNotEmpty(column)) {
                                    funcFields.add(field);
                                }
                            }
                        }
                    }
                }
            }
        }
        return funcFields;
    }

    /**
     * Like parseDynamicAggregates but for any cell with a "funcname" and an extracted function:
     * the whole function text, not its argument, becomes the field name.
     */
    public static List<FuncField> parseAggregateFields(JSONObject jsonStrJson) {
        List<FuncField> funcFields = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String dirction = obj.getString("funcname");
                    Integer decimalPlaces = OkConvertUtils.getInt(obj.getString("decimalPlaces"), 2);
                    if (OkConvertUtils.isNotEmpty(dirction)) {
                        FuncField field = new FuncField();
                        field.setFuncName(dirction);
                        field.setDecimalPlaces(decimalPlaces);
                        String text = obj.getString("text");
                        if (OkConvertUtils.isNotEmpty(text)) {
                            String userfunc = RegexMatches.extractFunction(text, 2);
                            field.setFieldName(userfunc);
                            if (OkConvertUtils.isNotEmpty(userfunc)) {
                                funcFields.add(field);
                            }
                        }
                    }
                }
            }
        }
        return funcFields;
    }

    /**
     * Returns the cell objects themselves for group and groupRight cells with a non-empty
     * argument, so changing them changes the sheet.
     */
    public static List<JSONObject> parseGroupCells(JSONObject jsonStrJson) {
        List<JSONObject> objList = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String userfunc = RegexMatches.extractFunction(text, 2);
                        if (OkConvertUtils.isNotEmpty(userfunc)) {
                            boolean isGroup = userfunc.indexOf("group(") > -1;
                            boolean isGroupRight = userfunc.indexOf("groupRight(") > -1;
                            if (isGroup || isGroupRight) {
                                String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                                if (OkConvertUtils.isNotEmpty(column)) {
                                    objList.add(obj);
                                }
                            }
                        }
                    }
                }
            }
        }
        return objList;
    }

    /**
     * Builds a DynamicColumn, carrying the cell's "display" style, for each dynamic( argument. It
     * builds a second kind for each function containing any CommonConstant.DYNAMIC_FUNCTIONS
     * entry, named by the whole function text. A function matching both tests adds two entries,
     * and the list is reversed at the end.
     */
    public static List<DynamicColumn> parseDynamicNames(JSONObject jsonStrJson) {
        List<DynamicColumn> columns = new ArrayList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    String style = obj.getString("display");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String userfunc = RegexMatches.extractFunction(text, 2);
                        if (OkConvertUtils.isNotEmpty(userfunc) && userfunc.indexOf("dynamic(") > -1) {
                            String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                            if (OkConvertUtils.isNotEmpty(column)) {
                                DynamicColumn ct = new DynamicColumn();
                                ct.setName(column);
                                ct.setStyle(style);
                                columns.add(ct);
                            }
                        }
                        if (OkConvertUtils.isNotEmpty(userfunc) && containsAnyOf(userfunc, CommonConstant.DYNAMIC_FUNCTIONS)) {
                            DynamicColumn ct = new DynamicColumn();
                            ct.setName(userfunc);
                            ct.setStyle(style);
                            columns.add(ct);
                        }
                    }
                }
            }
        }
        Collections.reverse(columns);
        return columns;
    }

    /**
     * Returns the sheet's own cell objects whose function is dynamic( or contains a
     * DYNAMIC_FUNCTIONS entry, provided a non-empty argument can be extracted.
     */
    public static List<JSONObject> parseNonGroupCells(JSONObject jsonStrJson) {
        List<JSONObject> objList = new LinkedList();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String userfunc = RegexMatches.extractFunction(text, 2);
                        if (OkConvertUtils.isNotEmpty(userfunc)) {
                            boolean isDynamic = userfunc.indexOf("dynamic(") > -1;
                            boolean isConstant = containsAnyOf(userfunc, CommonConstant.DYNAMIC_FUNCTIONS);
                            if (isDynamic || isConstant) {
                                String column = RegexMatches.extractArgument(userfunc, 2).replace(")", "");
                                if (OkConvertUtils.isNotEmpty(column)) {
                                    objList.add(obj);
                                }
                            }
                        }
                    }
                }
            }
        }

        return objList;
    }

    /**
     * Returns {lowest, highest} index among cells with a dynamic( or DYNAMIC_FUNCTIONS function:
     * such cells at "5", "2" and "3" give {2, 5}. Returns {0, 0} when there are none. A matching
     * cell's key must be an integer string, since Integer.valueOf throws otherwise.
     */
    public static Integer[] findDynamicRange(JSONObject jsonStrJson) {
        List<Integer> cells = new LinkedList();
        JSONObject cellsObj = jsonStrJson.getJSONObject("cells");
        if (cellsObj != null) {
            cellsObj.forEach((k, v) -> {
                JSONObject obj = (JSONObject) v;
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String userfunc = RegexMatches.extractFunction(text, 2);
                        if (OkConvertUtils.isNotEmpty(userfunc)) {
                            boolean isDynamic = userfunc.indexOf("dynamic(") > -1;
                            boolean isConstant = containsAnyOf(userfunc, CommonConstant.DYNAMIC_FUNCTIONS);
                            if (isDynamic || isConstant) {
                                cells.add(Integer.valueOf(k));
                            }
                        }
                    }
                }

            });
        }

        // Both bounds come from the same sorted list, so range[0] <= range[1] whenever matching
        // cells were found.
        Integer[] range = new Integer[]{0, 0};
        if (OkConvertUtils.isNotEmpty(cells)) {
            Collections.sort(cells);
            range = new Integer[]{(Integer) cells.get(0), (Integer) cells.get(cells.size() - 1)};
        }

        return range;
    }

    /**
     * Groups rows by the first group column into a LinkedHashMap, then deepens the leaves with
     * groupRecords for each further column, giving one tree level per column; returns null when
     * groups is empty. This first level is unsorted and maps no null to "", so every row needs a
     * non-null first value, since groupingBy rejects null keys. Later levels sort by each column's
     * own setting.
     */
    public static Map groupByDescriptors(List<Map<String, Object>> cellList, List<GroupColumn> groups) {
        if (OkConvertUtils.isNotEmpty(groups)) {
            Map<Object, List<Map<String, Object>>> group = cellList.stream().collect(Collectors.groupingBy((item) -> {
                return item.get(((GroupColumn) groups.get(0)).getNoSuffixColumn());
            }, LinkedHashMap::new, Collectors.toList()));
            // The first column is removed from the caller's list before the loop so it is not
            // grouped a second time; the caller sees the shorter list.
            groups.remove(0);
            Iterator<GroupColumn> it = groups.iterator();

            while (it.hasNext()) {
                GroupColumn item = (GroupColumn) it.next();
                groupRecords(group, item);
            }

            return group;
        } else {
            return null;
        }
    }

    /**
     * Builds "ColRow:ColRow" strings for cells whose "merge" is an Integer[]; an empty or
     * JSONArray merge is skipped. The column letter is the character with code 65 + merge[1] +
     * cellIndex, and the range runs in that column from rowIndex to rowIndex + merge[0]. Example:
     * cellIndex 2, rowIndex 3 and merge {2, 1} give code 68, "D", and "D3:D5".
     */
    public static JSONArray buildMergeRanges(Map<String, JSONObject> cellsMap) {
        JSONArray lens = new JSONArray();
        if (OkConvertUtils.isNotEmpty(cellsMap)) {
            Iterator<Map.Entry<String, JSONObject>> iterator = cellsMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) iterator.next();
                JSONObject obj = (JSONObject) entry.getValue();
                Object merge = obj.get("merge");
                if (!OkConvertUtils.isNotEmpty(merge) || merge instanceof JSONArray) {
                    continue;
                }

                Integer[] len = (Integer[]) merge;
                String cellIndex = obj.getString("cellIndex");
                String rowIndex = obj.getString("rowIndex");
                if (OkConvertUtils.isNotEmpty(len)) {
                    Integer rowLen = len[0];
                    Integer realRow = Integer.parseInt(rowIndex) + rowLen;
                    Integer cellValue = Integer.parseInt(len[1].toString());
                    String colNum = Integer.valueOf(65 + Integer.parseInt(cellValue.toString()) + Integer.parseInt(cellIndex)).toString();
                    colNum = String.valueOf((char) Integer.parseInt(colNum));
                    String range = colNum + rowIndex + ":" + colNum + realRow;
                    lens.add(range);
                }
            }
        }
        return lens;
    }

    /**
     * Builds one-row ranges for cells whose "merge" is a JSONArray and that have a rowIndex; the
     * map key is the zero-based column index. The start column is key + 1, the end column start +
     * merge[1], both named by ExcelColumn.toColumnName, on row rowIndex + 1. Example: key "2",
     * merge [0, 3] and rowIndex "4" span columns 3 to 6 on row 5.
     */
    public static JSONArray buildExcelMergeRanges(Map<String, JSONObject> cellsMap) {
        JSONArray lens = new JSONArray();
        if (OkConvertUtils.isNotEmpty(cellsMap)) {
            Iterator<Map.Entry<String, JSONObject>> iterator = cellsMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) iterator.next();
                Object cellIndex = entry.getKey();
                JSONObject obj = (JSONObject) entry.getValue();
                JSONArray len = (JSONArray) obj.get("merge");
                String rowIndex = obj.getString("rowIndex");
                if (OkConvertUtils.isNotEmpty(len) && OkConvertUtils.isNotEmpty(rowIndex)) {
                    Integer cellLen = len.getInteger(1);
                    Integer realRow = Integer.parseInt(cellIndex.toString()) + 1;
                    Integer start = realRow;
                    Integer end = start + Integer.parseInt(cellLen.toString());
                    realRow = Integer.parseInt(rowIndex) + 1;
                    String range = ExcelColumn.toColumnName(start) + realRow + ":" + ExcelColumn.toColumnName(end) + realRow;
                    lens.add(range);
                }
            }
        }
        return lens;
    }

    /**
     * Rewrites column references inside parentheses of a formula cell. numCellIndex reduces to gc
     * + 1 whatever the reference's own column, so with gc 5 every extracted reference becomes the
     * column that ExcelColumn.toColumnName gives for 6. An empty reference ends the loop early,
     * and the result is stored back on itemObj.
     */
    public static void shiftColumnRefs(JSONObject itemObj, Integer gc) {
        String text = itemObj.getString("text");
        //汇总公式里列的处理
        Set<String> columns = RegexMatches.extractColumnRefs(text);
        if (OkConvertUtils.isNotEmpty(columns)) {
            Iterator<String> it = columns.iterator();

            while (it.hasNext()) {
                String m = (String) it.next();
                if (OkConvertUtils.isEmpty(m)) {
                    break;
                }

                Integer valCellIndex = ExcelColumn.toColumnIndex(m, m.length());
                Integer numCellIndex = valCellIndex + (gc - valCellIndex) + 1;
                String cellIndex = ExcelColumn.toColumnName(numCellIndex);
                // The lookbehind allows at most ten non-parenthesis characters between "(" and the
                // reference, and the lookahead needs a ")" before any other parenthesis, so only
                // references inside one level of parentheses change.
                text = text.replaceAll("(?<=\\([^()]{0,10})" + m + "(?=[^()]*\\))", cellIndex);
            }
        }

        itemObj.put("text", text);
    }

    /**
     * Same as applyTextHandlerCase, matching the keys case-sensitively.
     */
    public static JSONObject applyTextHandler(JSONObject jsonStrJson, TextHandler handler, String... filterKey) {
        return applyTextHandlerCase(jsonStrJson, false, handler, filterKey);
    }

    /**
     * For each cell whose text contains any filter key, replaces the text with the handler's
     * output and calls ReportUtil.wrapExpressionNullChecks with the original text. With
     * toUpperCase the text is upper-cased before the search but the keys are not, so the keys must
     * already be upper case. text is not updated in the loop, so with several matching keys the
     * handler runs once per key on the original text and the last result stays.
     */
    public static JSONObject applyTextHandlerCase(JSONObject jsonStrJson, Boolean toUpperCase, TextHandler handler, String... filterKey) {
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String[] keys = filterKey;
                        int len = filterKey.length;

                        for (int i = 0; i < len; ++i) {
                            String item = keys[i];
                            Boolean flag = text.indexOf(item) != -1;
                            if (toUpperCase) {
                                flag = text.toUpperCase().indexOf(item) != -1;
                            }

                            if (flag) {
                                obj.put("text", handler.handler(jsonStrJson, text));
                                ReportUtil.wrapExpressionNullChecks(obj, text);
                            }
                        }
                    }
                }
            }
        }

        return jsonStrJson;
    }
    
    /**
     * Runs the handler on every cell whose text contains "::" and stores its result as the new
     * text, changing the json in place and returning it.
     */
    public static JSONObject applyReferenceHandler(JSONObject jsonStrJson, Boolean toUpperCase, TextHandler handler) {
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                    	//只处理带有 :: 引用的文本
            			if (text.contains("::")) {
            				obj.put("text", handler.handler(jsonStrJson, text));
            			}
                    }
                }
            }
        }

        return jsonStrJson;
    }

    /**
     * Applies applyTextHandler to every JSONObject member of the report json, each treated as a
     * sheet with its own "cells"; other members are left alone.
     */
    public static JSONObject applyTextHandlerToCells(JSONObject reportJsonInfo, TextHandler handler, String... filterKey) {
        Iterator<Map.Entry<String, Object>> entryIt = reportJsonInfo.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) entryIt.next();
            Object obj = entry.getValue();
            if (obj instanceof JSONObject) {
                applyTextHandler((JSONObject) obj, handler, filterKey);
            }
        }

        return reportJsonInfo;
    }

    /**
     * True when any cell's text contains any key; the loop runs over every cell and key even after
     * a hit.
     */
    public static Boolean containsAnyText(JSONObject jsonStrJson, String... filterKey) {
        Boolean flag = false;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                String text = obj.getString("text");
                if (OkConvertUtils.isNotEmpty(text)) {
                    String[] keys = filterKey;
                    int len = filterKey.length;

                    for (int i = 0; i < len; ++i) {
                        String item = keys[i];
                        if (text.indexOf(item) != -1) {
                            flag = true;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Returns true at the first key found in text; false for empty text or an empty key list.
     */
    public static Boolean containsAnyOf(String text, String... filterKey) {
        Boolean flag = false;
        if (OkConvertUtils.isNotEmpty(text)) {
            String[] keys = filterKey;
            int len = filterKey.length;

            for (int i = 0; i < len; ++i) {
                String item = keys[i];
                if (text.indexOf(item) != -1) {
                    flag = true;
                    return flag;
                }
            }
        }

        return flag;
    }

    /**
     * True only when some cell contains an include key and no cell contains any exclude key; the
     * two tests range over all cells independently, so the keys need not share a cell.
     */
    public static Boolean matchesIncludeExclude(JSONObject jsonStrJson, String[] includeKey, String[] excludeKey) {
        Boolean hasInclude = false;
        Boolean noExclude = true;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj) && OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String[] keys = includeKey;
                        int len = includeKey.length;

                        int i;
                        for (i = 0; i < len; ++i) {
                            String item = keys[i];
                            if (text.indexOf(item) != -1) {
                                hasInclude = true;
                            }
                        }

                        keys = excludeKey;
                        len = excludeKey.length;

                        for (i = 0; i < len; ++i) {
                            String item = keys[i];
                            if (text.indexOf(item) != -1) {
                                noExclude = false;
                            }
                        }
                    }
                }
            }
        }

        return hasInclude && noExclude;
    }

    /**
     * True when no cell text contains any key, and also when the sheet has no cells object.
     */
    public static Boolean containsNoneText(JSONObject jsonStrJson, String... filterKey) {
        Boolean flag = true;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String text = obj.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)) {
                        String[] keys = filterKey;
                        int len = filterKey.length;

                        for (int i = 0; i < len; ++i) {
                            String item = keys[i];
                            if (text.indexOf(item) != -1) {
                                flag = false;
                            }
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * True for empty text; otherwise true only when none of the keys occurs in text.
     */
    public static Boolean containsNone(String text, String... filterKey) {
        Boolean flag = true;
        if (OkConvertUtils.isNotEmpty(text)) {
            String[] keys = filterKey;
            int len = filterKey.length;

            for (int i = 0; i < len; ++i) {
                String item = keys[i];
                if (text.indexOf(item) != -1) {
                    flag = false;
                }
            }
        }

        return flag;
    }

    /**
     * Scans the members of the given object, each of which must be a JSONObject, and returns the
     * text of the first with aggregate "eachTitle" or direction "right"; null when none matches.
     */
    public static String findTitle(JSONObject jsonStrJson) {
        Iterator<Map.Entry<String, Object>> entryIt = jsonStrJson.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
            JSONObject obj = (JSONObject) entry.getValue();
            String aggregate = obj.getString("aggregate");
            String direction = obj.getString("direction");
            String text = obj.getString("text");
            if (OkConvertUtils.isNotEmpty(aggregate) && "eachTitle".equals(aggregate)) {
                return text;
            }
            if (OkConvertUtils.isNotEmpty(direction) && "right".equals(direction)) {
                return text;
            }
        }

        return null;
    }

    /**
     * Returns the sheet's cells object when no cell has direction "right", and null as soon as one
     * does. A cells member is required, since entrySet is called on it directly.
     */
    public static JSONObject cellsIfNoRightDirection(JSONObject jsonStrJson) {
        JSONObject result = null;
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

        while (entryIt.hasNext()) {
            Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
            JSONObject obj = (JSONObject) entry.getValue();
            String direction = obj.getString("direction");
            obj.getString("text");
            if (!OkConvertUtils.isNotEmpty(direction) || !"right".equals(direction)) {
                continue;
            }
            result = null;
            return result;
        }

        result = cells;
        return result;
    }

    public static void main(String[] args) {
        String json = "[{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1066789\",\"saleDate\":\"1月\",\"gift\":\"15546\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"2084\",\"saleDate\":\"1月\",\"gift\":\"20-0\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"1月\",\"gift\":\"2000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"29885\",\"saleDate\":\"1月\",\"gift\":\"2090\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"18327\",\"saleDate\":\"1月\",\"gift\":\"10800\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"29000\",\"saleDate\":\"1月\",\"gift\":\"109000\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10800\",\"saleDate\":\"1月\",\"gift\":\"1800\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1762789\",\"saleDate\":\"2月\",\"gift\":\"17346\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"60084\",\"saleDate\":\"2月\",\"gift\":\"52000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"50000\",\"saleDate\":\"2月\",\"gift\":\"4000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20485\",\"saleDate\":\"2月\",\"gift\":\"2050\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"2月\",\"gift\":\"10050\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"24000\",\"saleDate\":\"2月\",\"gift\":\"1500\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"2月\",\"gift\":\"1090\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1062789\",\"saleDate\":\"3月\",\"gift\":\"15946\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"20084\",\"saleDate\":\"3月\",\"gift\":\"2080\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"2700\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20885\",\"saleDate\":\"3月\",\"gift\":\"3400\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"3月\",\"gift\":\"35000\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"30600\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"3月\",\"gift\":\"3000\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"166549\",\"saleDate\":\"1月\",\"gift\":\"16788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"466549\",\"saleDate\":\"2月\",\"gift\":\"56788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"366549\",\"saleDate\":\"3月\",\"gift\":\"66788\",\"proportion\":\"10%\"}]";
        List<Map> cells = (List) JSONArray.parse("[{\"test\":2,\"test2\":6,\"name\":\"郑州\"},{\"test\":1,\"test2\":9,\"name\":\"北京\"},{\"test\":3,\"test2\":1,\"name\":\"上海1\"},{\"test\":3,\"test2\":3,\"name\":\"上海2\"},{\"test\":3,\"test2\":2,\"name\":\"上海3\"}]");

        Comparator<Map> aa = Comparator.comparing((item) -> item.get("test").toString());
        Comparator<Map> bb = Comparator.comparing((item) -> item.get("test2").toString());
        cells.sort(aa);
        cells.sort(bb);
        System.out.println("");

        Pattern p = Pattern.compile("[ _`~!@#$%^&*()+=|{}':;',\\[\\].·<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t");
        String s = "dsfsdfsfd@sdfsfsdf#";
        Matcher m = p.matcher(s);
        m.find();
        s = m.replaceAll("").trim();

        String str = "33.56";
        Integer number = Integer.parseInt(str);
    }

    /**
     * Rebuilds cells in numeric key order inside an insertion-ordered JSONObject: keys "10", "2",
     * "1" come out as 1, 2, 10, where text order would put "10" before "2". Keys that do not parse
     * as integers are logged and left out. Keys parsing to the same number, such as "1" and "01",
     * collapse into one entry read back under "1".
     */
    public static JSONObject sortCellsByIndex(JSONObject cells) {
        Set<String> keys = cells.keySet();
        Set<Integer> set = new TreeSet(new Comparator() {
            public int compareIntegers(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return this.compareIntegers((Integer) o1, (Integer) o2);
            }
        });
        Iterator iterator = keys.iterator();

        while (iterator.hasNext()) {
            String key = (String) iterator.next();

            try {
                Integer index = Integer.parseInt(key);
                if (index != null) {
                    set.add(index);
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        iterator = set.iterator();

        JSONObject newObj = new JSONObject(true);
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            String key = integer.toString();
            newObj.put(key, cells.get(key));
        }

        return newObj;
    }

    /**
     * After a column block from range[0] to range[1] has been repeated n more times to its right,
     * moves the sheet's hidden column spans and their conditions to match. lan is the block width
     * and nn = n * lan the shift for columns after it. A span wholly after the block moves by nn,
     * one wholly before stays, and one that overlaps is split into single columns before
     * compressRanges rejoins them.
     */
    public static void shiftHiddenColumns(RenderInfo info, Integer[] range, int n) {
        JSONObject hidden = info.getReport().getJsonStrJson().getJSONObject("hidden");
        if (OkConvertUtils.isNotEmpty(hidden) && hidden.containsKey("cols") == true) {
            int lan = range[1] - range[0] + 1;
            int nn = n * lan;
            JSONArray cols = hidden.getJSONArray("cols");
            JSONArray newCols = new JSONArray();
            if (null != cols && !cols.isEmpty()) {
                for (int i = 0; i < cols.size(); ++i) {
                    Object o = cols.get(i);
                    if (!OkConvertUtils.isEmpty(o) && o.toString().contains(":")) {
                        String[] strArray = o.toString().split(":");
                        int s = Integer.parseInt(strArray[0]);
                        int e = Integer.parseInt(strArray[1]);
                        // Example: range {2, 3} and n 2 give lan 2 and nn 4; span "3:5" yields 3
                        // with its copies 5 and 7, then 8 and 9, compressing to "3:3", "5:5" and
                        // "7:9".
                        if (s > range[1]) {
                            newCols.add(s + nn + ":" + (e + nn));
                        } else if (e < range[0]) {
                            newCols.add(o);
                        } else {
                            List<Integer> list = new ArrayList();

                            // Inside the block each column's copies are added before the column
                            // itself; the order does not matter because compressRanges sorts the
                            // list.
                            for (int j = s; j <= e; ++j) {
                                if (j > range[1]) {
                                    list.add(j + nn);
                                } else {
                                    if (j >= range[0]) {
                                        for (int k = 1; k <= n; ++k) {
                                            list.add(j + lan * k);
                                        }
                                    }
                                    list.add(j);
                                }
                            }
                            List<String> inters = compressRanges(list);
                            newCols.addAll(inters);
                        }
                    }
                }
                // Only entries containing ":" are carried into the new array; any other entry of
                // cols is dropped.
                hidden.put("cols", newCols);
            }

            // Condition keys are spans too and move by the same rules, each resulting span keeping
            // the original condition value; this runs even when cols is empty, as long as hidden
            // has a cols key.
            JSONObject condition = hidden.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(condition) && condition.containsKey("cols") == true) {
                JSONObject condObj = condition.getJSONObject("cols");
                if (OkConvertUtils.isNotEmpty(condObj)) {
                    JSONObject newCondObj = new JSONObject();
                    Iterator keyIt = condObj.keySet().iterator();

                    while (keyIt.hasNext()) {
                        String key = (String) keyIt.next();
                        if (!OkConvertUtils.isEmpty(key) && key.contains(":")) {
                            String[] strArray = key.split(":");
                            int s = Integer.parseInt(strArray[0]);
                            int e = Integer.parseInt(strArray[1]);
                            if (s > range[1]) {
                                newCondObj.put(s + nn + ":" + (e + nn), condObj.get(key));
                            } else if (e < range[0]) {
                                newCondObj.put(key, condObj.get(key));
                            } else {
                                List<Integer> list = new ArrayList();

                                for (int j = s; j <= e; ++j) {
                                    if (j > range[1]) {
                                        list.add(j + nn);
                                    } else {
                                        if (j >= range[0]) {
                                            for (int k = 1; k <= n; ++k) {
                                                list.add(j + lan * k);
                                            }
                                        }
                                        list.add(j);
                                    }
                                }

                                List<String> inters = compressRanges(list);
                                inters.forEach((interval) -> {
                                    newCondObj.put(interval, condObj.get(key));
                                });
                            }
                        }
                    }
                    condition.put("cols", newCondObj);
                }
            }
        }
    }

    /**
     * Sorts the list in place and joins runs of consecutive numbers into "first:last" strings: 4,
     * 1, 2, 6 gives "1:2", "4:4", "6:6". A duplicate breaks a run, since an equal value is not
     * last + 1. The list must not be empty, as its first element is read unconditionally.
     */
    private static List<String> compressRanges(List<Integer> list) {
        List<String> inters = new ArrayList();
        Collections.sort(list);
        int first = (Integer) list.get(0);
        int last = first;

        for (int i = 1; i < list.size(); ++i) {
            if ((Integer) list.get(i) == last + 1) {
                last = (Integer) list.get(i);
            } else {
                inters.add(first + ":" + last);
                first = (Integer) list.get(i);
                last = first;
            }
        }

        inters.add(first + ":" + last);
        return inters;
    }

    /**
     * Finds, for each cell with text, the field it refers to: the first group of FIELD_PATTERN or,
     * when that finds nothing and the text has no "group", of PLAIN_FIELD_PATTERN. The field plus
     * a comma is appended to each of the noCalculate, filterEmptyValue and filterNegative lists
     * whose flag is true on the cell, giving strings like "amount,price,". A cell with no field
     * adds an empty entry ",". All three keys are always put, possibly as "".
     */
    public static Map<String, String> collectFilterFields(JSONObject jsonStrJson) {
        Map<String, String> map = new HashMap();
        StringBuilder sb = new StringBuilder();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        JSONObject cells = jsonStrJson.getJSONObject("cells");
        if (cells instanceof JSONObject) {
            Iterator<Map.Entry<String, Object>> entryIt = cells.entrySet().iterator();

            while (entryIt.hasNext()) {
                Map.Entry<String, JSONObject> entry = (Map.Entry) entryIt.next();
                JSONObject obj = (JSONObject) entry.getValue();
                if (OkConvertUtils.isNotEmpty(obj) && obj.containsKey("text")) {
                    String text = obj.getString("text");
                    String field = "";
                    Matcher matcher = PatternConstants.FIELD_PATTERN.matcher(text);
                    if (matcher.find()) {
                        field = matcher.group(1);
                    }

                    if (OkConvertUtils.isEmpty(field) && !text.contains("group")) {
                        Matcher matcher1 = PatternConstants.PLAIN_FIELD_PATTERN.matcher(text);
                        if (matcher1.find()) {
                            field = matcher1.group(1);
                        }
                    }
                    
                    log.info("~~~~~~~~~~~~~~~~~~当前匹配的字段~~~~~~~~~~~~~~~~~"+field);
                    if (obj.containsKey("filterEmptyValue") && obj.getBoolean("filterEmptyValue")) {
                        sb1.append(field).append(",");
                    }

                    if (obj.containsKey("filterNegative") && obj.getBoolean("filterNegative")) {
                        sb2.append(field).append(",");
                    }

                    if (obj.containsKey("noCalculate") && obj.getBoolean("noCalculate")) {
                        sb.append(field).append(",");
                    }
                }
            }
        }

        map.put("noCalculate", sb.toString());
        map.put("filterEmptyValue", sb1.toString());
        map.put("filterNegative", sb2.toString());
        return map;
    }

    /**
     * Returns an empty list, not dsList, when filterFields is empty. The column is matched by its
     * name before the first "_". The noCalculate list is matched by whole names, the other comma
     * lists by a plain substring test, so there a name that is part of another listed name also
     * matches. A row is dropped when its column is in
     * noCalculate, or in filterEmptyValue with an empty value, or in filterNegative with a
     * non-null value matching NEGATIVE_NUMBER_PATTERN.
     */
    public static List<Map<String, Object>> filterRows(List<Map<String, Object>> dsList, Map<String, String> filterFields, String readColum) {
        List<Map<String, Object>> filtered = new ArrayList();
        if (!CollectionUtils.isEmpty(filterFields)) {
            String noCalculate = (String) filterFields.get("noCalculate");
            String filterEmptyValue = (String) filterFields.get("filterEmptyValue");
            String filterNegative = (String) filterFields.get("filterNegative");
            Iterator it = dsList.iterator();

            while (it.hasNext()) {
                Map<String, Object> item = (Map) it.next();
                Object val = item.get(readColum);
                String realReadColum = readColum.split("_")[0];
                // Example: readColum "amount_2" is checked as "amount"; noCalculate
                // "amount,price," becomes ",amount,price,", which contains ",amount,", so every
                // row is dropped for that column.
                if ((!OkConvertUtils.isNotEmpty(noCalculate) || !("," + noCalculate).contains("," + realReadColum + ",")) && (!OkConvertUtils.isNotEmpty(filterEmptyValue) || !filterEmptyValue.contains(realReadColum) || !OkConvertUtils.isEmpty(val)) && (null == val || !OkConvertUtils.isNotEmpty(filterNegative) || !filterNegative.contains(realReadColum) || !PatternConstants.NEGATIVE_NUMBER_PATTERN.matcher(val.toString()).matches())) {
                    filtered.add(item);
                }
            }
        }

        return filtered;
    }

    /**
     * Counts distinct dataset names in {name.field} placeholders: "{a.x}{a.y}{b.z}" gives 2. For a
     * match that starts "{jeecg.compute(", the piece after its first comma, up to the next comma,
     * is added to the set alongside the name.
     */
    public static int countDistinctPlaceholders(String input) {
        Set<String> set = new HashSet();
        if (OkConvertUtils.isNotEmpty(input)) {
            // The name part allows ASCII letters, digits, underscore and CJK ideographs; the field
            // part is the shortest run of non-space characters up to the next "}".
            Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+)\\.(\\S+?)}");
            Matcher matcher = pattern.matcher(input);

            while (matcher.find()) {
                String text = matcher.group();
                if (StringUtils.isNotBlank(text) && text.indexOf("jeecg.compute(") == 1) {
                    String[] parts = text.split(",");
                    set.add(parts[1]);
                }

                set.add(matcher.group(1));
            }
        }

        return set.size();
    }
}
