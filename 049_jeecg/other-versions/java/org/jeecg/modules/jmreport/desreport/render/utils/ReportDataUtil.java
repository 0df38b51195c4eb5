/*
 * Groups flat report rows (maps of column to value) into nested maps keyed by the values of
 * successive group columns, and turns such nested maps into a JSON tree. groupRows builds up to
 * three ordered levels, appending each level's sorted values to its GroupColumn and each subgroup
 * count to the parent column's child sizes, so the GroupColumn objects carry state that
 * accumulates across calls. groupByColumns groups by the first column with a stream collector,
 * then hands each further column to groupNestedWithHandler, which walks the nested map and
 * replaces every list leaf with a map grouped by that column. fillJsonTree walks such a map,
 * turning list leaves into table nodes and map values into named nodes through a JsonTreeBuilder.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.GroupCallback;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.JsonTreeBuilder;

/**
 * 报表数据操作工具类，与报表表格相关函数都放这里面
 */
public class ReportDataUtil {

    /**
     * 按顺序根据属性分组 一
     *
     * @param rows 分组的原数据
     * @param columns    根据一个属性分组 该分组
     * @return 分组内容
     */
    @SuppressWarnings({"rawtypes"})
    public static Map<String,Object> groupRows(List<Map<String, Object>> rows, List<GroupColumn> columns){
        // An empty column list throws here, since the first column is read unconditionally.
        GroupColumn group = columns.get(0);
        //多个分组 需要取第一个
        Map map = groupRowsByColumn(rows, group);
        Map<String, Object> newMap = new LinkedHashMap<>(5);
        if (columns.size()>1){
            //如果存在两个分组 进行第二次分组
            GroupColumn column = columns.get(1);
            // Each first-level group is split by the second column, and its subgroup count is
            // recorded on the first column in first-level order; A holding x and y and B holding
            // only x give child sizes [2, 1].
            for (Map.Entry entry: (Set<Map.Entry>)map.entrySet()) {
                Object key = entry.getKey();
                Map map2 = groupRowsByColumn((List)entry.getValue(), column);
                group.getChildSize().add(map2.size());
                newMap.put(key.toString(),map2);
            }
            map = newMap;
            newMap = new LinkedHashMap<>(5);
            //如果存在三个分组 进行第三次分组
            if (columns.size()>2){
                for (Map.Entry entry: (Set<Map.Entry>)map.entrySet()) {
                    Object key = entry.getKey();

                    Object value = entry.getValue();
                    // Second-level values come from groupRowsByColumn as LinkedHashMaps, which
                    // pass this HashMap check.
                    if(value instanceof HashMap){
                        HashMap<String,Object> key2 = new LinkedHashMap<>(5);
                        for (Map.Entry entry2: (Set<Map.Entry>)((Map)value).entrySet()) {
                            Map map2 = groupRowsByColumn((List)entry2.getValue(), columns.get(2));
                            // Third-level subgroup counts go onto the second column, one per
                            // second-level group, across all first-level groups in order.
                            column.getChildSize().add(map2.size());
                            key2.put(entry2.getKey().toString(),map2);
                        }
                        newMap.put(key.toString(),key2);
                    }
                }
                map = newMap;
                if (columns.size()>3){
                    //四个及以上的分组暂不处理
                }
            }
        }
        return map;
    }

    /**
     * 根据属性分组
     *
     * @param rows 分组的原数据
     * @param column    根据一个属性分组 该分组
     * @return 分组内容
     */
    @SuppressWarnings({"rawtypes"})
    private static Map<String,Object> groupRowsByColumn(List<Map<String, Object>> rows, GroupColumn column) {
        // Raw grouping in first-seen order; it is reordered by the sorted values below.
        Map<String,Object> map = new LinkedHashMap<>(5);
        //去除分组关键字 后缀的内容
        String noSuffixColumn = column.getNoSuffixColumn();
        //获取已经排序好的数据
        List<String> childValue = column.getValues();
        List<String> childValue2 = new LinkedList<>();//记录本次分组得到的分组值
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            //使用去除后缀的字段
            List<Map<String, Object>> list = (List<Map<String, Object>>)map.get(String.valueOf(row.get(noSuffixColumn)));
            if (list == null) {
                list = new ArrayList<>();
                list.add(row);
                // Each distinct value is recorded once, when its group is first opened.
                childValue2.add(row.get(noSuffixColumn).toString());
                map.put(row.get(noSuffixColumn).toString(), list);
            } else {
                list.add(row);
            }
        }
        //对本次的分组值排序
        RenderUtil.sortByDescriptor(childValue2, column);
        //将排序后的分组值补充到childValue中
        childValue.addAll(childValue2);
        column.setValues(childValue);
        Map<String, Object> newMap = new LinkedHashMap<>(5);
        //按本次排序后的分组值顺序重新放置数据
        for (Object str:childValue2) {
            if (map.containsKey(str)){
                newMap.put(str.toString(), map.get(str));
            }
        }
        return newMap;
    }

    /**
     * 按顺序根据属性分组
     *
     * @param rows 分组的原数据
     * @param columns    根据一个属性分组 该分组
     * @return 分组内容
     */
    @SuppressWarnings("rawtypes")
    public static Map groupByColumns(List<Map<String, Object>> rows, List<GroupColumn> columns){
        if (OkConvertUtils.isNotEmpty(columns)){
            // The copy lets the first column be removed below without changing the caller's list.
            List<GroupColumn> groupColumns = new LinkedList<>(columns);
            // Keys here are the raw column values, not strings, and groupingBy promises no key
            // order.
            Map grouMap = rows.stream().collect(Collectors.groupingBy(row ->  row.get(groupColumns.get(0).getNoSuffixColumn())));
            //remove 第一次分类后的分组字段 后面使用
            groupColumns.remove(0);
            for (GroupColumn c: groupColumns){
                ReportDataUtil.groupNested(grouMap,c);
            }
            return grouMap;
        }
        // With no group columns the result is null rather than an empty map.
        return null;
    }


    @SuppressWarnings("unchecked")
    public static void groupNested(Map map, GroupColumn column) {
        // No handler is passed, so no callback fires.
        groupNestedWithHandler(map,column,null, false);
    }

    /**
     * 嵌套分组，在嵌套分组的同时支持回调接口处理
     * @param map
     * @param column
     * @param handler
     */
    @SuppressWarnings("unchecked")
    public static void groupNestedWithHandler(Map map, GroupColumn column, GroupCallback handler, Boolean lastEach) {
        Set<Map.Entry<String, Object>> set = map.entrySet();
        set.forEach(x -> {
            Object value = x.getValue();
            Object key = x.getKey();
            // A list is a leaf still to be split; any other value is taken to be a nested map and
            // walked down.
            if (value instanceof ArrayList) {
                List<Object> list = (List<Object>) value;
                try {
                    // Rows whose value for this column is null or empty are dropped, and each
                    // element is cast to JSONObject; a failure is caught and printed, leaving this
                    // leaf's list in place.
                    List<JSONObject> collect = list.stream().filter(y ->
                            (boolean) OkConvertUtils.isNotEmpty(((JSONObject) y).getString(column.getNoSuffixColumn())))
                            .collect(Collectors.toList());
                    Map k = collect.stream().collect(
                            Collectors.groupingBy(y -> ((JSONObject) y).get(column.getNoSuffixColumn())));

                    // Replaces this key's list with its grouped map in place.
                    map.put(key, k);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // The recursive call passes lastEach as false, so the callback can only run from
                // the outermost call, after the whole map is grouped.
                groupNestedWithHandler((Map) value, column,handler, false);
            }
        });
        // 调用回调接口进行额外的处理
        if (OkConvertUtils.isNotEmpty(handler) && lastEach){
            handler.onGrouped(map,column);
        }
    }

    public static List<Map<String, Object>> sortByColumns(List<Map<String, Object>> rows, List<GroupColumn> columns) {
        for (GroupColumn column: columns){
            // Each pass is a stable sort on the value's string form, so the last column becomes
            // the main order and earlier ones break ties; columns [a, b] give rows ordered by b,
            // then a. A null value throws.
            rows = rows.stream().sorted(Comparator.comparing(x -> x.get(column.getNoSuffixColumn()).toString())).collect(Collectors.toList());
        }

        return rows;
    }

    /**
     * 填充json树状结构
     * @param map 需要填充的数据
     * @param handler json树状结构生成器
     * @param parentJsonNode 父树状表
     * @param parentName 父表名称，用于创建当前表
     */
    @SuppressWarnings("unchecked")
    public static void fillJsonTree(Map map, JsonTreeBuilder handler, JSONObject parentJsonNode, String parentName){
        // Holds the node built most recently in this call, which becomes the parent of the next
        // map-valued entry's node; AtomicReference lets the lambda replace it, and it starts as an
        // empty object.
        AtomicReference<JSONObject> json = new AtomicReference<>(new JSONObject());
        map.forEach((key,value) ->{
            String name = key.toString();
            if(value instanceof ArrayList) {
                // 当前属于一个表
                List<Map<String, Object>> list = (List<Map<String, Object>>) value;
                // Table names join the parent path with an underscore: parent "dept" and key "emp"
                // give "dept_emp".
                String prefix = parentName;
                if(OkConvertUtils.isNotEmpty(parentName)){
                    prefix = parentName + "_" ;
                }
                List<JSONObject> jsonObjs = handler.buildTableNodes(name, list, parentJsonNode, prefix + name);
                for(JSONObject jsonTemp : jsonObjs) {
                    JSONObject tmp = handler.buildNode(name,jsonTemp,parentJsonNode);
                    //添加父类节点的数据
                    if(OkConvertUtils.isNotEmpty(parentJsonNode)){
                        // The parent's fields are copied into each row node, overwriting any
                        // same-named row fields.
                        tmp.putAll(parentJsonNode);
                    }
                }
            }else {
                //如果是一个子字段 就拼接成 父亲_儿子 的格式
                if(OkConvertUtils.isNotEmpty(parentName)){
                    // Child map names become parent_child, and that name is the prefix for deeper
                    // levels.
                    name = parentName +"_"+ key.toString();
                }
                List<Map<String, Object>> list = new LinkedList<>();
                json.set(handler.buildNode(name, (Map<String,Object>)value, json.get()));
                // Recurses with the new node as parent and its joined name as prefix.
                fillJsonTree((Map)value,handler,json.get(),name);
            }
        });
    }
    public static void main(String[] args) {
    }
}
