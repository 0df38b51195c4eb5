/*
 * Rewrites the key of each cell read during an Excel import so that later code can tell main-table
 * fields from sub-table fields. The constructor indexes every non-layout widget of the form design
 * by its name. setMapValue then stores each cell under "$mainTable$" plus that widget's model when
 * the column name matches an indexed name. Otherwise it uses "$subTable$" plus the raw column
 * name.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecgframework.poi.handler.impl.ExcelDataHandlerDefaultImpl;
import org.jeecgframework.poi.util.PoiPublicUtil;

/**
 * EXCEL 导入时的自定义处理器
 */
public class DesformExcelHandler extends ExcelDataHandlerDefaultImpl {
    public static final String MAIN_TABLE_PREFIX = "$mainTable$";
    public static final String SUB_TABLE_PREFIX = "$subTable$";

    private Map<String, JSONObject> itemsByName;  // 以字段名为键的组件

    public DesformExcelHandler(JSONArray dataList) {
        this.itemsByName = indexItems(dataList);
    }

    private Map<String, JSONObject> indexItems(JSONArray dataList) {
        Map<String, JSONObject> maps = new HashMap<>(dataList.size());
        DesformUtils.walkWidgets(dataList, (type, item, parent) -> {
            if (!DesformUtils.isLayoutType(type)) {
                // Widgets sharing a name overwrite each other, so the one visited last wins.
                maps.put(item.getString("name"), item);
            }
        });
        return maps;
    }

    @Override
    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        // Doubles are turned to text by PoiPublicUtil, and null is stored as an empty string, so
        // every stored value is a String.
        if (value instanceof Double) {
            map.put(qualifyKey(originKey), PoiPublicUtil.doubleToString((Double)value));
        } else {
            map.put(qualifyKey(originKey), value == null ? "" : value.toString());
        }
    }
    // 处理 map 中的键，在字段名之前添加主从表标识
    private String qualifyKey(String originKey) {
        if (itemsByName.containsKey(originKey)) {
            return MAIN_TABLE_PREFIX + itemsByName.get(originKey).get("model");
        }
        return SUB_TABLE_PREFIX + originKey;
    }
}
