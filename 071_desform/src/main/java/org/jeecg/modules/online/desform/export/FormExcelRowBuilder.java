/*
 * Rebuilds form records from flattened Excel import lines. A line containing any main-widget key
 * starts a new record, and the following lines without one add further sub-table rows to that
 * record. Main keys are stored under the widget's model. Sub keys of the form "subName_field" are
 * split and mapped to a sub key and a sub widget. Each value goes through the ConvertItem
 * registered for its widget key. Each record's sub arrays are then converted, serialized to JSON
 * and URL-encoded into the record, and finally all records are converted with the main widgets.
 * The result is left in the public rows field.
 */
package org.jeecg.modules.online.desform.export;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.util.PoiPublicUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表单Excel行构建器
 */
public class FormExcelRowBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(FormExcelRowBuilder.class);

    /**
     * Separates a sub-table name from its field name in a column key.
     */
    public static final String SEPARATOR = "_";
    /**
     * Set at the end of the constructor. It holds the same JSONObjects whose inner maps are passed
     * to convertRecords, so any in-place changes made there show up in rows.
     */
    public List<JSONObject> rows;
    private Map<String, ConvertItem> converters;

    /**
     * 子表表名 -> key的映射
     */
    private Map<String, String> subTableNames = new HashMap<>();

    /**
     * 构建器
     * @param widgetList widgetList
     * @param data data
     * @param converters 组件key -> 转换器
     */
    public FormExcelRowBuilder(DesformWidgetList widgetList,List<Map<String, Object>> data, Map<String, ConvertItem> converters) {
        // Maps a widget key to its converter. A widget with no entry keeps its value as a plain
        // string.
        this.converters = converters;

        // 主表name -> DesformWidget的映射表（便于定位子组件）
        Map<String, DesformWidget> mainNameWidgetMap = indexWidgetsByName(widgetList.main);
        // 子表name -> DesformWidget(又是map结构)  运用了二维数组的思维用了两层Map形成了一个二维数组
        Map<String, Map<String, DesformWidget>> subNameWidgetMaps = new HashMap<>();
        // subNames gives the display name for each sub key. If two sub keys share a name, the
        // later one wins in subTableNames.
        for(String subKey:widgetList.sub.keySet()){
            String subName = widgetList.subNames.get(subKey);
            Map<String, DesformWidget> subNameWidgetMap = indexWidgetsByName(widgetList.sub.get(subKey));
            subTableNames.put(subName,subKey);
            subNameWidgetMaps.put(subKey,subNameWidgetMap);
        }

        // 临时变量
        List<JSONObject> rows = new ArrayList<>();
        JSONObject row = new JSONObject();
        // Sub rows are keyed by sub key plus the current index, for example "items" + 2 gives
        // "items2".
        Map<String,JSONObject> subRowMap = new HashMap<>();
        // 当前主表行下的子表行序号
        int index = 0;
        // 拷贝数据处理，保留原始值类型（如 Double）
        List<JSONObject> list = data.stream().map(m -> new JSONObject(new LinkedHashMap<>(m))).collect(Collectors.toList());
        // Each input map is copied into a LinkedHashMap, keeping column order and the original
        // value types.
        for(int i = 0; i < list.size(); i++){
            JSONObject line = list.get(i);

            // 判断该行是否包含主表数据
            boolean isNewRow = false;
            for(String key:line.keySet()){
                DesformWidget desformWidget = mainNameWidgetMap.get(key);
                if(desformWidget != null){
                    isNewRow = true;
                    break;
                }
            }

            // 如果是新一轮的数据
            if(isNewRow){
                // 非首行时重置行变量
                if(i != 0){
                    // The first record reuses the initially created row and map. Every later
                    // record gets fresh ones.
                    row = new JSONObject();
                    subRowMap = new HashMap<>();
                }
                rows.add(row);
                // The first sheet line of a record supplies sub row number 1.
                index = 1;
            }

            // 迭代导入的数据
            for(String key:line.keySet()){
                Object originData = line.get(key);

                // 在widgetList中寻找key
                DesformWidget desformWidget = mainNameWidgetMap.get(key);

                // 如果在主表中找到了，转换后存入主表数据
                if(desformWidget != null){
                    // 使用转换器转换数据
                    Object converted = convertValue(desformWidget.getKey(), originData);
                    // 存入相应的主表model
                    row.put(desformWidget.getModel(),converted);
                }else{
                    // 分割字段名
                    String[] splits = splitSubKey(key);
                    // 能解析出子表和字段名的就是子表项目
                    if(splits != null){
                        // For "items_unit_price", this is the sub key mapped from "items", and
                        // realKey is "unit_price".
                        String subName = splits[0];
                        String realKey = splits[1];

                        // 使用computeIfAbsent 方法，它可以优雅的简化map中重复的判空操作。
                        String subKey = subName;
                        // 将子表数据暂时存入subArray中
                        JSONArray subArray = (JSONArray) row.computeIfAbsent(subKey,k -> new JSONArray());
                        // All fields of one sub table on the same sheet line share this sub row,
                        // so each line contributes at most one row per sub table.
                        JSONObject subRow = subRowMap.computeIfAbsent(subKey + index,k -> new JSONObject());
                        // 将修改后的subRow存入subArray
                        if(subArray.size() < index){
                            // The row is appended only when the array is shorter than the index.
                            // Later fields on the same line then find it already added. If a sub
                            // table is absent on some line, its next row is still appended at the
                            // next free position, so the array never has gaps.
                            subArray.add(subRow);
                        }

                        // 从map中获取到要处理的子表组件结构
                        DesformWidget subDesformWidget = subNameWidgetMaps.get(subKey).get(realKey);

                        // A field unknown to this sub table is ignored, although its sub row has
                        // already been created.
                        if(subDesformWidget != null){
                            // 使用转换器转换数据
                            Object converted = convertValue(subDesformWidget.getKey(), originData);
                            subRow.put(subDesformWidget.getModel(),converted);
                        }
                    }
                }
            }

            // Advances once per sheet line, including lines that start a record, so the next line
            // writes sub row 2.
            index++;
        }

        // 使用转换器转换数据表数据
        DesformDataConverter.convertRecords(2,
                rows.stream()
                        .map(r -> {
                            // 迭代需要转换的子表字段
                            for(String subKey:widgetList.sub.keySet()){
                                // 先用JSONObject的方法把子表转换成JSONArray
                                System.out.println("row.getJSONArray(subKey): " + r.getJSONArray(subKey));
                                // Every sub key in the widget list is written. A sub table with no
                                // rows is stored as "[]", which URL-encodes to "%5B%5D".
                                JSONArray arr = r.getJSONArray(subKey);
                                // 设置默认值为空JSONArray
                                String subTableData = "[]";
                                // 如果子表数据存在，则转为正常值
                                if(arr != null){
                                    // Inner maps are converted in place and then serialized, so
                                    // the JSON reflects the converted values.
                                    List<Map<String,Object>> records = arr.stream()
                                            .map(d -> ((JSONObject)d).getInnerMap())
                                            .collect(Collectors.toList());
                                    DesformDataConverter.convertRecords(2, records, widgetList.sub.get(subKey));
                                    subTableData = JSON.toJSONString(records);
                                }
                                // 更新修改后的子表数据
                                try {
                                    // The JSON string is URL-encoded with UTF-8, a charset every
                                    // Java platform supports, so the catch is not expected to run.
                                    r.put(subKey, URLEncoder.encode(subTableData,"UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            // 这里的r是JSONObject类型的
                            return r.getInnerMap();
                        })
                        .collect(Collectors.toList()),
                widgetList.main);

        this.rows = rows;
    }

    /**
     * 将Widget列表转换成name -> desformWidget的映射Map
     * @param widgets widgets
     * @return 映射Map
     */
    private Map<String, DesformWidget> indexWidgetsByName(List<DesformWidget> widgets) {
        Map<String, DesformWidget> widgetMap = new HashMap<>();
        // If two widgets share a name, the later one replaces the earlier.
        widgets.forEach(widget -> widgetMap.put(widget.getName(), widget));
        return widgetMap;
    }

    /**
     * 将原始值根据key找到转换器转换为值
     * @param key key
     * @param data data
     * @return 值
     */
    private Object convertValue(String key,Object data){
        // The value is normalized to a String before conversion: a Double becomes plain digits,
        // null becomes "" and anything else uses toString. The converter registered for the widget
        // key may then replace it.
        Object orignal;
        if(data instanceof Double){
            // 把数字转换成字符串(科学计数法--->普通数字)
            orignal = PoiPublicUtil.doubleToString((Double) data);
        }else{
            orignal = data == null ? "" : data.toString();
        }

        ConvertItem converter = converters.get(key);
        if(converter != null){
            orignal = converter.setAndResolve(orignal);
        }
        return orignal;
    }


    /**
     * 分出子表和真实的字段名
     * @param originName 名称
     * @return 子表名和字段名组成的数组
     */
    public String[] splitSubKey(String originName){
        // String.split drops trailing empty parts, so "items_" yields one part and is rejected.
        String[] split = originName.split(SEPARATOR);
        // A key without "_" cannot name a sub-table field. It is logged and null is returned, and
        // the caller skips it.
        if(split.length < 2) {
            LOG.error("导入时遇到无法解析的——originName：" + originName);
        } else {
            String subTableName = split[0];
            // Only the first part is the sub-table name and the rest is rejoined with "_". For
            // example, "items_unit_price" gives "items" and "unit_price", so a sub-table name
            // containing "_" cannot match.
            StringBuilder keyBuilder = new StringBuilder(split[1]);
            for (int i = 2; i < split.length; i++) {
                keyBuilder.append(SEPARATOR).append(split[i]);
            }
            String key = subTableNames.get(subTableName);
            String realKey = keyBuilder.toString();
            if(key != null){
                return new String[]{key,realKey};
            }else{
                // An unknown sub-table name is logged and null is returned, so the value is
                // dropped.
                LOG.error("导入时遇到不存在的子表——originName：" + originName + "；subTableName：" + subTableName);
            }
        }

        return null;
    }
}
