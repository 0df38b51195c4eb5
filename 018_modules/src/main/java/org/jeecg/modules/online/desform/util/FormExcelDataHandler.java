/*
 * Acts as an Excel import data handler that rewrites each column key into a table-scoped key
 * before the value is stored. The constructor indexes the form's non-layout widgets by name.
 * setMapValue then uses that index to send known widget names to their main-table model and every
 * other key to a sub-table key.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecgframework.poi.handler.impl.ExcelDataHandlerDefaultImpl;
import org.jeecgframework.poi.util.PoiPublicUtil;

/**
 * @Description 将组件name转换为带主表/子表前缀的key
 */
public class FormExcelDataHandler extends ExcelDataHandlerDefaultImpl {

    public static final String MAIN_TABLE_PREFIX = "$mainTable$";
    public static final String SUB_TABLE_PREFIX = "$subTable$";

    private Map<String, JSONObject> itemsByName;

    public FormExcelDataHandler(JSONArray dataList) {
        this.itemsByName = buildItemsByName(dataList);
    }

    /**
     * 初始化组件Map（key: 组件name）
     */
    private Map<String, JSONObject> buildItemsByName(JSONArray dataList) {
        Map<String, JSONObject> maps = new HashMap<>(dataList.size());
        // Walks every widget in the form's widget list and skips layout types. When two widgets
        // share a name, the later one in walk order replaces the earlier entry.
        DesformWidgetUtil.forEachWidget(dataList, (WidgetTypeAction) (type, item, parent) -> {
            // 排除布局组件
            if (!DesformWidgetUtil.isLayoutType(type)) {
                String name = item.getString("name");
                maps.put(name, item);
            }
        });
        return maps;
    }

    /**
     * 设置map值
     *
     * @param map       map数据
     * @param originKey map的key值
     * @param value     map的value值
     */
    @Override
    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        // Doubles are stored as text through PoiPublicUtil.doubleToString, null becomes an empty
        // string, and other values use toString.
        if (value instanceof Double) {
            map.put(toTableKey(originKey), PoiPublicUtil.doubleToString((Double) value));
        } else {
            map.put(toTableKey(originKey), value == null ? "" : value.toString());
        }
    }


    private String toTableKey(String newKey) {
        // A known widget name maps to its model: name "input_1" with model "title" becomes
        // "$mainTable$title". An unknown key such as "qty" becomes "$subTable$qty".
        return itemsByName.containsKey(newKey)
                ? MAIN_TABLE_PREFIX + itemsByName.get(newKey).get("model")
                : SUB_TABLE_PREFIX + newKey;
    }

}
