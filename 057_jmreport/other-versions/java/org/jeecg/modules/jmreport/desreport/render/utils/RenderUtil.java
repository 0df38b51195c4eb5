/*
 * Helpers for report rendering that work on two shapes of data. The first is lists of JSON rows,
 * grouped into nested maps keyed by column values. The second is row objects whose cells map holds
 * cell JSON with text, aggregate and direction fields. Grouping starts with Collectors.groupingBy
 * on one column, and groupByKey then re-groups every list leaf by each further column;
 * walkRecursive and collectListSizes walk that tree down to its list leaves. The cell scanners
 * read each cell's text through RegexMatches to find group, groupRight and dynamic expressions or
 * plain substrings. Other helpers sort lists and maps, build spreadsheet merge ranges through
 * ExcelColumn and rewrite cell text in place, changing the objects passed in directly.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.desreport.render.model.GroupCell;
import org.jeecg.modules.jmreport.desreport.render.handler.data.CellReplaceHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.data.GroupHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.data.RecursionHandler;

/**
 * Every method is static except collectListSizes; there are no fields, so calls share only the
 * objects passed in.
 */
public class RenderUtil {
    /**
     * Re-groups list leaves with no handler. For example {east:[rows]} grouped by province becomes
     * {east:{p1:[rows],p2:[rows]}}, and a later call by saleDate pushes each province list one
     * level deeper.
     */
    public static void groupByKey(Map map, String key) {
        groupByKeyRecursive(map, key, null, false);
    }

    /**
     * Walks the map depth-first and replaces each ArrayList leaf with a map from the key's value
     * to the rows holding it; any other value is cast to Map and descended, so the tree may hold
     * only maps and ArrayList leaves. Rows are read as JSONObject, and rows whose key is missing
     * or empty are dropped. Nested calls pass isGroup false, so the handler runs once, at the top
     * level, after the whole tree is regrouped.
     */
    public static void groupByKeyRecursive(Map map, String key, GroupHandler groupHandler, Boolean isGroup) {
        map.forEach((prefixColumn, item) -> {
            if (item instanceof ArrayList) {
                List data = (List) item;
                try {
                    // For a HashMap, replacing the value of an existing key is not a structural
                    // change, so forEach keeps running. If the stream throws, for example on a row
                    // that is not a JSONObject, the put never happens and the leaf keeps its list.
                    map.put(prefixColumn, data.stream().filter(jsonObject ->
                            ObjectUtil.isNotEmpty(((JSONObject) jsonObject).getString(key))).collect(Collectors.groupingBy(jsonObject -> ((JSONObject) jsonObject).get(key))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                groupByKeyRecursive((Map) item, key, groupHandler, false);
            }
        });
        // Needs both a handler and isGroup true; groupByKey passes neither.
        if (ObjectUtil.isNotEmpty(groupHandler) && isGroup) {
            groupHandler.handler(map, key);
        }
    }

    /**
     * Flattens the group tree back into rows. A list leaf goes through handler.doList with its
     * joined key path, then each returned object goes through doObj. It is added to
     * jsonObjectList, with the parent's fields copied over it, only when aboveHeadItem is
     * non-empty, so top-level list leaves add nothing. A map child goes through doMap and is then
     * walked with that result as its parent item and its joined key as the prefix.
     */
    public static void walkRecursive(List<JSONObject> jsonObjectList, Map map, RecursionHandler handler,
                                     JSONObject aboveHeadItem, String aboveHeadPrefix) {
        // Held in an AtomicReference so the lambda can update it; each map child's doMap receives
        // the value left by the previous sibling at this level, starting from an empty object.
        AtomicReference<JSONObject> headObj = new AtomicReference<>(new JSONObject());
        map.forEach((headKey, val) -> {
            String headObjKey = headKey.toString();
            if (val instanceof ArrayList) {
                List currValList = (List) val;
                String headAggPrefix = aboveHeadPrefix;
                if (ObjectUtil.isNotEmpty(aboveHeadPrefix)) {
                    // Builds the key path given to doList: prefix A_B and key C give A_B_C.
                    headAggPrefix = aboveHeadPrefix + "_";
                }
                List<JSONObject> currentJsonObjectList = handler.doList(headObjKey, currValList, aboveHeadItem, headAggPrefix + headObjKey);
                for (JSONObject originalObj : currentJsonObjectList) {
                    JSONObject jsToReturn = handler.doObj(headObjKey, originalObj, aboveHeadItem);
                    if (ObjectUtil.isNotEmpty(aboveHeadItem)) {
                        // putAll lets the parent's fields overwrite same-named fields returned by
                        // doObj.
                        jsToReturn.putAll(aboveHeadItem);
                        jsonObjectList.add(jsToReturn);
                    }
                }
            } else {
                if (ObjectUtil.isNotEmpty(aboveHeadPrefix)) {
                    // A deeper map child gets the joined path, which becomes the prefix for its
                    // own children.
                    headObjKey = aboveHeadPrefix + "_" + headKey.toString();
                }
                headObj.set(handler.doMap(headObjKey, (Map) val, headObj.get()));
                walkRecursive(jsonObjectList, (Map) val, handler, headObj.get(), headObjKey);
            }
        });
    }

    /**
     * @param fieldName 排序字段
     */
    public static List<Map<String, Object>> sortListByKey(List<Map<String, Object>> list, String fieldName) {
        // Returns a new list sorted by the string form of the field, so numbers compare as text
        // and "10" comes before "9". Every element needs a non-null value for the field, or
        // toString throws. The sort is stable, so equal keys keep their input order.
        return list.stream()
                .sorted(Comparator.comparing(o -> o.get(fieldName).toString()))
                .collect(Collectors.toList());
    }

    /**
     * Same ordering rules as sortListByKey, for JSONObject rows.
     */
    public static List<JSONObject> sortJsonListByKey(List<JSONObject> list, String fieldName) {
        return list.stream()
                .sorted(Comparator.comparing(o -> o.get(fieldName).toString()))
                .collect(Collectors.toList());
    }

    /**
     * 根据指定字段分组
     */
    public static Map groupByField(List<Map<String, Object>> list, String column) {
        // Rows whose column value is null or empty are left out, and the returned map has no
        // guaranteed key order.
        return list.stream().filter(map -> ObjectUtil.isNotEmpty(map.get(column))).collect(Collectors.groupingBy(item -> item.get(column)));
    }

    /**
     * Copies entries into a LinkedHashMap in key order so the order holds on iteration; values are
     * the same objects. Only the top level is sorted. Keys must be non-null and mutually
     * comparable.
     */
    public static <K extends Comparable<? super K>, V> Map<K, V> sortMapByKey(Map<K, V> map, boolean desc) {
        Map<K, V> result = Maps.newLinkedHashMap();
        if (desc) {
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
     * Like sortMapByKey but ordered by value; entries with equal values keep the input map's
     * iteration order.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortMapByValue(Map<K, V> map, boolean desc) {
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
     * Appends one single-entry map per list leaf, depth-first, holding the leaf's own key and its
     * row count: {A:{x:[3 rows],y:[1 row]}} gives [{x:3},{y:1}]. The key is not the full path, so
     * equal keys in different branches give separate entries with the same name.
     */
    public void collectListSizes(List<Map> list, Map map, String key) {
        map.forEach((prefixColumn, item) -> {
            if (item instanceof ArrayList) {
                Map<String, Integer> cellSize = new HashMap<>();
                List<Map<String, Object>> data = (List) item;
                cellSize.put(prefixColumn.toString(), data.size());
                list.add(cellSize);
            } else {
                collectListSizes(list, (Map) item, key);
            }
        });
    }

    /**
     * Returns one up-direction GroupCell per cell whose expression contains group(, with the
     * function argument as column. groupRight( does not contain the substring group(, so right
     * groups are not taken here. A missing cells object gives an empty list.
     */
    public static List<GroupCell> findUpGroups(JSONObject o) {
        List<GroupCell> list = new ArrayList<>();
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("group(") > -1) {
                            String matchText = RegexMatches.getFunctionArgument(finds, 2);
                            // Removes every closing parenthesis in the argument, not just the last
                            // one.
                            matchText = matchText.replace(")", "");
                            if (ObjectUtil.isNotEmpty(matchText)) {
                                GroupCell groupCell = new GroupCell();
                                groupCell.setColumn(matchText);
                                groupCell.setDirection("up");
                                list.add(groupCell);
                            }
                        }
                    }
                }
            }
        }
        // The result comes back in reverse of the cells' iteration order.
        Collections.reverse(list);
        return list;
    }

    /**
     * Like findUpGroups but returns only column names and accepts both group( and groupRight(,
     * again in reverse cell order.
     */
    public static List<String> findGroupColumnNames(JSONObject o) {
        List<String> list = new ArrayList<>();
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("group(") > -1 || finds.indexOf("groupRight(") > -1) {
                            String matchText = RegexMatches.getFunctionArgument(finds, 2);
                            matchText = matchText.replace(")", "");
                            if (ObjectUtil.isNotEmpty(matchText)) {
                                list.add(matchText);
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
     * Returns the row's groupRight cell as a right-direction GroupCell, or null when there is none
     * or cells is missing. When several cells match, the last in iteration order wins. Unlike the
     * other scanners, an empty argument still yields a GroupCell.
     */
    public static GroupCell findRightGroup(JSONObject o) {
        GroupCell groupCell = null;
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("groupRight(") > -1) {
                            // Keeps the cell text after the last closing brace: "x}abc" gives
                            // "abc". With no brace, lastIndexOf gives -1 and the whole text is
                            // kept.
                            String suffixText = text.substring(text.lastIndexOf("}") + 1);
                            String matchText = RegexMatches.getFunctionArgument(finds, 2);
                            matchText = matchText.replace(")", "");
                            groupCell = new GroupCell();
                            groupCell.setColumn(matchText);
                            groupCell.setSuffixText(suffixText);
                            groupCell.setDirection("right");
                        }
                    }
                }
            }
        }
        return groupCell;
    }

    /**
     * Applies findRightGroup to each JSONObject value of o, so each entry adds at most one
     * GroupCell; other values are skipped, and the order is not reversed.
     */
    public static List<GroupCell> findRightGroups(JSONObject o) {
        List<GroupCell> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : o.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                GroupCell groupCell = findRightGroup((JSONObject) value);
                if (ObjectUtil.isNotEmpty(groupCell)) {
                    list.add(groupCell);
                }
            }
        }
        return list;
    }

    /**
     * Returns the text of the last cell in iteration order that has both a non-empty aggregate and
     * a non-empty text, or an empty string when none does.
     */
    public static String findAggregateText(JSONObject o) {
        JSONObject cells = o.getJSONObject("cells");
        String aggregateText = "";
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String aggregate = value.getString("aggregate");
                if (ObjectUtil.isNotEmpty(aggregate)) {
                    String text = value.getString("text");
                    if (ObjectUtil.isNotEmpty(text)) {
                        aggregateText = text;
                    }
                }
            }
        }
        return aggregateText;
    }

    /**
     * Returns the matching cell objects themselves, in iteration order, so changes to them show up
     * in o. A cell counts when its expression has group( or groupRight( and a non-empty argument.
     */
    public static List<JSONObject> findGroupCells(JSONObject o) {
        List<JSONObject> list = new ArrayList<>();
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                String text = item.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("group(") > -1 || finds.indexOf("groupRight(") > -1) {
                            String fnmatchText = RegexMatches.getFunctionArgument(finds, 2);
                            fnmatchText = fnmatchText.replace(")", "");
                            if (ObjectUtil.isNotEmpty(fnmatchText)) {
                                list.add(item);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Per cell, adds the argument of a dynamic( call and, as a separate test, the whole expression
     * when it contains any ExpConstant.FREEMARKER_FUNCTION entry. One cell can add two items,
     * argument first; the final reverse puts the whole expression before its argument and the list
     * in reverse cell order.
     */
    public static List<String> findDynamicExpressions(JSONObject o) {
        List<String> list = new ArrayList<>();
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("dynamic(") > -1) {
                            String exp = RegexMatches.getFunctionArgument(finds, 2);
                            exp = exp.replace(")", "");
                            if (ObjectUtil.isNotEmpty(exp)) {
                                list.add(exp);
                            }
                        }
                        if (ObjectUtil.isNotEmpty(finds) && containsAny(finds, ExpConstant.FREEMARKER_FUNCTION)) {
                            list.add(finds);
                        }
                    }
                }
            }
        }
        Collections.reverse(list);
        return list;
    }

    /**
     * Uses the same two tests as findDynamicExpressions, adding each cell at most once in
     * iteration order. Here the argument must be non-empty for either test, so a FreeMarker-only
     * expression with an empty argument is listed there but not returned here.
     */
    public static List<JSONObject> findDynamicCells(JSONObject o) {
        List<JSONObject> list = new LinkedList<>();
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject item = (JSONObject) entry.getValue();
                String text = item.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    String finds = RegexMatches.getExpression(text, 2);
                    if (ObjectUtil.isNotEmpty(finds)) {
                        if (finds.indexOf("dynamic(") > -1 || containsAny(finds, ExpConstant.FREEMARKER_FUNCTION)) {
                            String fnmatchText = RegexMatches.getFunctionArgument(finds, 2);
                            fnmatchText = fnmatchText.replace(")", "");
                            if (ObjectUtil.isNotEmpty(fnmatchText)) {
                                list.add(item);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 按分组列逐级分组，第一个分组列会从 groups 中移除
     */
    public static Map groupByColumns(List<Map<String, Object>> mergeList, List<GroupCell> groups) {
        // The first column goes through Collectors.groupingBy, which throws on a null key, so
        // every row must hold it. Further columns go through groupByKey, which drops rows with an
        // empty value. Groups [region, province] give {region:{province:[rows]}}; null or empty
        // groups give null.
        if (ObjectUtil.isNotEmpty(groups)) {
            Map<Object, List<Map<String, Object>>> data = mergeList.stream().collect(
                    Collectors.groupingBy(map -> map.get(groups.get(0).getColumn()))
            );
            // Changes the caller's list, which is one column shorter after the call.
            groups.remove(0);
            for (GroupCell group : groups) {
                RenderUtil.groupByKey(data, group.getColumn());
            }
            return data;
        }
        return null;
    }

    /**
     * Builds one single-column range per entry. merge must be an Integer array holding the rows to
     * add and a column offset. The column letter is the char at 65 plus that offset plus
     * cellIndex, and the row is used as is: rowIndex 3, merge [2,0] and cellIndex 1 give 66, which
     * is B, so the range is B3:B5.
     */
    public static JSONArray buildMergeRanges(Map<String, JSONObject> mergeCellsMap) {
        JSONArray mergeRanges = new JSONArray();
        if (ObjectUtil.isNotEmpty(mergeCellsMap)) {
            for (Map.Entry<String, JSONObject> m : mergeCellsMap.entrySet()) {
                JSONObject mergeCellData = m.getValue();
                Integer[] mergeRows = (Integer[]) mergeCellData.get("merge");
                String mergeCellIndex = mergeCellData.getString("cellIndex");
                String rowIndex = mergeCellData.getString("rowIndex");
                if (ObjectUtil.isNotEmpty(mergeRows)) {
                    Integer mergeRowNum = mergeRows[0];
                    Integer eRowIndex = Integer.parseInt(rowIndex) + mergeRowNum;
                    char columnChar = (char) Integer.parseInt(String.valueOf(Integer.parseInt(mergeRows[1].toString()) + 65 + Integer.parseInt(mergeCellIndex)));
                    mergeRanges.add(String.valueOf(columnChar) + rowIndex + ":" + String.valueOf(columnChar) + eRowIndex);
                }
                System.out.println("");
            }
        }
        return mergeRanges;
    }

    /**
     * Builds one single-row range per entry. The map key is a zero-based column index and merge[1]
     * the number of extra columns, and both column and row are shifted to one-based: key 2,
     * rowIndex 0 and merge [0,3] give toColumnName(3)+"1:"+toColumnName(6)+"1".
     */
    public static JSONArray buildMergeRangesByIndex(Map<String, JSONObject> mergeCellsMap) {
        JSONArray mergeRanges = new JSONArray();
        if (ObjectUtil.isNotEmpty(mergeCellsMap)) {
            for (Map.Entry<String, JSONObject> m : mergeCellsMap.entrySet()) {
                Object cellIndex = m.getKey();
                JSONObject mergeCellData = m.getValue();
                JSONArray mergeRows = (JSONArray) mergeCellData.get("merge");
                String rowIndex = mergeCellData.getString("rowIndex");
                if (ObjectUtil.isNotEmpty(mergeRows)) {
                    Integer mergeRowNum = mergeRows.getInteger(1);
                    Integer cStartColIndex = Integer.parseInt(cellIndex.toString()) + 1;
                    Integer cEndColIndex = cStartColIndex + Integer.parseInt(mergeRowNum.toString());

                    Integer rStartIndex = Integer.parseInt(rowIndex) + 1;

                    mergeRanges.add(ExcelColumn.toColumnName(cStartColIndex) + rStartIndex + ":" + ExcelColumn.toColumnName(cEndColIndex) + rStartIndex);
                }
                System.out.println("");
            }
        }
        return mergeRanges;
    }

    /**
     * Rewrites each reference returned by RegexMatches.findColumnRefs. The target reduces to
     * currentColIndex + 1 whatever the original column was, so with currentColIndex 4 every
     * reference becomes toColumnName(5). String.replace changes every occurrence, and the text is
     * written back to the same cell.
     */
    public static void shiftColumnRefs(JSONObject aggCellObj, Integer currentColIndex) {
        String text = aggCellObj.getString("text");

        Set<String> replaceScope = RegexMatches.findColumnRefs(text);
        if (ObjectUtil.isNotEmpty(replaceScope)) {
            for (String rs : replaceScope) {
                Integer oColIndex = ExcelColumn.toColumnIndex(rs, rs.length());
                Integer targetIndex = oColIndex + (currentColIndex - oColIndex) + 1;
                text = text.replace(rs, ExcelColumn.toColumnName(targetIndex));
            }
        }
        aggCellObj.put("text", text);
    }

    /**
     * Sets a cell's text to handler.handler(o, text) when it contains one of the strings; the
     * handler gets the whole row, not the cell. If several strings match, the handler runs once
     * per match on the original text and the last result is kept. o is changed in place and
     * returned.
     */
    public static JSONObject replaceCellText(JSONObject o, CellReplaceHandler handler, String... texts) {
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    for (String str : texts) {
                        if (text.indexOf(str) != -1) {
                            value.put("text", handler.handler(o, text));
                        }
                    }
                }
            }
        }
        return o;
    }

    /**
     * Applies replaceCellText to each direct JSONObject value of o, one level deep, and returns o.
     */
    public static JSONObject replaceCellTextRecursive(JSONObject o, CellReplaceHandler handler, String... texts) {
        for (Map.Entry<String, Object> entry : o.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof JSONObject) {
                replaceCellText((JSONObject) value, handler, texts);
            }
        }
        return o;
    }

    /**
     * True when any cell text contains any given string. An empty search string matches every
     * non-empty text, since indexOf returns 0 for it; no strings or no cells give false.
     */
    public static Boolean containsAnyText(JSONObject o, String... texts) {
        Boolean isExist = false;
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    for (String str : texts) {
                        if (text.indexOf(str) != -1) {
                            isExist = true;
                        }
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * Same test on one string; null or empty text gives false.
     */
    public static Boolean containsAny(String text, String... texts) {
        Boolean isExist = false;
        if (ObjectUtil.isNotEmpty(text)) {
            for (String str : texts) {
                if (text.indexOf(str) != -1) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    /**
     * The two tests span all cells: any one cell may match anyTexts, while no cell may contain a
     * noneTexts entry. With no cells the result is false.
     */
    public static Boolean containsAnyAndNone(JSONObject o, String[] anyTexts, String[] noneTexts) {
        Boolean existOne = false;
        Boolean existTwo = true;
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    for (String str : anyTexts) {
                        if (text.indexOf(str) != -1) {
                            existOne = true;
                        }
                    }
                    for (String str : noneTexts) {
                        if (text.indexOf(str) != -1) {
                            existTwo = false;
                        }
                    }
                }
            }
        }
        return existOne && existTwo;
    }

    /**
     * True unless some cell text contains one of the strings; missing cells or no strings give
     * true.
     */
    public static Boolean containsNoneText(JSONObject o, String... texts) {
        Boolean isExist = true;
        JSONObject cells = o.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
        } else {
            for (Map.Entry<String, Object> entry : cells.entrySet()) {
                JSONObject value = (JSONObject) entry.getValue();
                String text = value.getString("text");
                if (ObjectUtil.isNotEmpty(text)) {
                    for (String str : texts) {
                        if (text.indexOf(str) != -1) {
                            isExist = false;
                        }
                    }
                }
            }
        }
        return isExist;
    }

    /**
     * Single-string form; null or empty text gives true.
     */
    public static Boolean containsNone(String text, String... texts) {
        Boolean isExist = true;
        if (ObjectUtil.isNotEmpty(text)) {
            for (String str : texts) {
                if (text.indexOf(str) != -1) {
                    isExist = false;
                }
            }
        }
        return isExist;
    }

    /**
     * Takes the cells object itself, which must not be null. Returns the text of the first cell
     * whose aggregate is eachTitle or whose direction is right; && binds tighter than ||, so each
     * test has its own empty check. Null when nothing matches.
     */
    public static String findTitleText(JSONObject cells) {
        String title = null;
        for (Map.Entry<String, Object> entry : cells.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            String aggregate = item.getString("aggregate");
            String direction = item.getString("direction");
            String text = item.getString("text");
            if (ObjectUtil.isNotEmpty(aggregate) && aggregate.equals("eachTitle") ||
                    ObjectUtil.isNotEmpty(direction) && direction.equals("right")) {
                title = text;
                break;
            }
        }
        return title;
    }

    /**
     * Returns the row's cells object itself when no cell has direction right, or null once one
     * does; cells must be present, as entrySet is called on it unchecked.
     */
    public static JSONObject findNoRightCells(JSONObject o) {
        JSONObject cells = o.getJSONObject("cells");
        JSONObject result = cells;
        for (Map.Entry<String, Object> entry : cells.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            String direction = item.getString("direction");
            item.getString("text");
            if (ObjectUtil.isNotEmpty(direction) && direction.equals("right")) {
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * Runs the grouping chain on sample rows with region, province, sales, saleDate, gift and
     * proportion fields, nesting region, then province, then saleDate over row lists. Each
     * sortMapByKey call orders only the region level.
     */
    public static void main(String[] args) {
        List<Map<String, Object>> list = (List) JSONArray.parse("[{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1066789\",\"saleDate\":\"1月\",\"gift\":\"15546\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"2084\",\"saleDate\":\"1月\",\"gift\":\"20-0\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"1月\",\"gift\":\"2000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"29885\",\"saleDate\":\"1月\",\"gift\":\"2090\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"18327\",\"saleDate\":\"1月\",\"gift\":\"10800\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"29000\",\"saleDate\":\"1月\",\"gift\":\"109000\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10800\",\"saleDate\":\"1月\",\"gift\":\"1800\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1762789\",\"saleDate\":\"2月\",\"gift\":\"17346\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"60084\",\"saleDate\":\"2月\",\"gift\":\"52000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"50000\",\"saleDate\":\"2月\",\"gift\":\"4000\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20485\",\"saleDate\":\"2月\",\"gift\":\"2050\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"2月\",\"gift\":\"10050\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"24000\",\"saleDate\":\"2月\",\"gift\":\"1500\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"2月\",\"gift\":\"1090\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"上海市\",\"sales\":\"1062789\",\"saleDate\":\"3月\",\"gift\":\"15946\",\"proportion\":\"15%\"},{\"region\":\"华东\",\"province\":\"安徽省\",\"sales\":\"20084\",\"saleDate\":\"3月\",\"gift\":\"2080\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"江苏省\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"2700\",\"proportion\":\"10%\"},{\"region\":\"华东\",\"province\":\"浙江省\",\"sales\":\"20885\",\"saleDate\":\"3月\",\"gift\":\"3400\",\"proportion\":\"10%\"},{\"region\":\"华北\",\"province\":\"天津市\",\"sales\":\"151327\",\"saleDate\":\"3月\",\"gift\":\"35000\",\"proportion\":\"15%\"},{\"region\":\"华北\",\"province\":\"北京市\",\"sales\":\"20000\",\"saleDate\":\"3月\",\"gift\":\"30600\",\"proportion\":\"50%\"},{\"region\":\"华北\",\"province\":\"河南省\",\"sales\":\"10000\",\"saleDate\":\"3月\",\"gift\":\"3000\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"166549\",\"saleDate\":\"1月\",\"gift\":\"16788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"466549\",\"saleDate\":\"2月\",\"gift\":\"56788\",\"proportion\":\"10%\"},{\"region\":\"总部\",\"province\":\"总部\",\"sales\":\"366549\",\"saleDate\":\"3月\",\"gift\":\"66788\",\"proportion\":\"10%\"}]");
        // JSONArray.parse yields JSONObject rows, which groupByKey's casts need.
        Map map = list.stream().collect(
                Collectors.groupingBy(p -> p.get("region"))
        );
        map = sortMapByKey(map, false);
        RenderUtil.groupByKey(map, "province");
        map = sortMapByKey(map, false);
        RenderUtil.groupByKey(map, "saleDate");
        map = sortMapByKey(map, false);
        System.out.println("");
    }
}
