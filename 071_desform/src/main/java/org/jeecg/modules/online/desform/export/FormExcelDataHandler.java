/*
 * Excel import handler that renames every cell key read from a sheet before it is stored. A key
 * that names a main-table widget becomes "$mainTable$" plus that widget's model, and any other key
 * gets the "$subTable$" prefix. The name-to-widget index is built once at construction by
 * traversing the main widget config. Values are stored as strings: Doubles are converted to plain
 * text and null becomes "".
 */
package org.jeecg.modules.online.desform.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.online.desform.util.IDesformRecursive;
import org.jeecgframework.poi.handler.impl.ExcelDataHandlerDefaultImpl;
import org.jeecgframework.poi.util.PoiPublicUtil;

/**
 * 表单Excel数据处理器
 */
public class FormExcelDataHandler extends ExcelDataHandlerDefaultImpl {
    public static final String MAIN_TABLE_PREFIX = "$mainTable$";
    public static final String SUB_TABLE_PREFIX = "$subTable$";

    /**
     * Maps a widget name to its widget JSON; it is read by resolveKey for every cell.
     */
    private Map<String, JSONObject> keyMap;

    public FormExcelDataHandler(JSONArray main){
        this.keyMap = buildKeyMap(main);
    }

    /**
     * 构建Key映射关系
     * @param main 主表组件配置
     * @return key -> JSONObject 映射关系
     */
    private Map<String, JSONObject> buildKeyMap(JSONArray main) {
        // Layout widgets are skipped. If two widgets share a name, the later one replaces the
        // earlier.
        final Map<String, JSONObject> keyMap = new HashMap<>();
        // 遍历主表字段
        DesformUtils.traverseWidgets(main, (IDesformRecursive) (type, json, parent) -> {
            // 排除布局类型
            if (!DesformUtils.isLayoutType(type)) {
                // 获取key
                String key = json.getString("name");
                // 将key、widget配置存入map
                keyMap.put(key, json);
            }
        });

        return keyMap;
    }

    @Override
    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        String key;
        if(value instanceof Double){
            // 把数字转换成字符串(科学计数法--->普通数字)
            String v = PoiPublicUtil.doubleToString((Double) value);
            key = resolveKey(originKey);
            map.put(key, v);
        }else{
            key = resolveKey(originKey);
            // A null cell is stored as an empty string so later steps always see a String.
            map.put(key, value == null ? "" : value.toString());
        }
    }

    /**
     * 根据传入key解析最终结果（主表字段key转换为主表前缀+model，子表字段key添加子表前缀）
     * @param key 原key
     * @return 最终key
     */
    private String resolveKey(String key){
        // For example, a key "input_1" whose widget model is "title" becomes "$mainTable$title".
        // An unknown key "items_price" becomes "$subTable$items_price".
        if(keyMap.containsKey(key)){
            return MAIN_TABLE_PREFIX + keyMap.get(key).get("model");
        }else {
            return SUB_TABLE_PREFIX + key;
        }
    }
}
