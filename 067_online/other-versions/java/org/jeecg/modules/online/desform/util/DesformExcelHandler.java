/*
 * Turns imported Excel rows into form data maps whose keys are prefixed by where each column
 * belongs. The constructor walks the form's widget tree once and indexes every data widget by its
 * name. Each cell value then goes through setMapValue, which looks up the column key in that
 * index. A key that matches becomes "$mainTable$" plus the widget's model; any other key becomes
 * "$subTable$" plus the original key.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecgframework.poi.handler.impl.ExcelDataHandlerDefaultImpl;
import org.jeecgframework.poi.util.PoiPublicUtil;

/**
 * 用于处理Map数据list的导入
 */
public class DesformExcelHandler extends ExcelDataHandlerDefaultImpl {
    public static final String MAIN_KEY = "$mainTable$";
    public static final String SUB_KEY = "$subTable$";
    // 表字段(name)对应的组件
    private Map<String, JSONObject> fieldMap;
    public DesformExcelHandler(JSONArray dataList) {
        fieldMap = convertDate(dataList);
    }
    /**
     * Uses the widget name as the key, so if two data widgets share a name the one visited later
     * replaces the earlier. Non-data widgets are left out, so their column keys are routed to the
     * sub-table prefix.
     */
    private Map<String, JSONObject> convertDate(JSONArray dataList) {
        Map<String, JSONObject> maps = new HashMap<>(dataList.size());
        DesformUtils.recursiveAllWidget(dataList, (type, item, parent) -> {
            if (!DesformUtils.isNotDataWidget(type)) {
                maps.put(item.getString("name"), item);
            }
        });
        return maps;
    }

    @Override
    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        // Every value is stored as a string: Double cells go through PoiPublicUtil.doubleToString,
        // other values use toString, and null becomes the empty string.
        if (value instanceof Double) {
            map.put(getRealKey(originKey), PoiPublicUtil.doubleToString((Double) value));
        } else {
            map.put(getRealKey(originKey), value==null?"":value.toString());
        }
    }
    private String getRealKey(String originKey) {
        if (fieldMap.containsKey(originKey)) {
            return MAIN_KEY + fieldMap.get(originKey).get("model");
        } else {
            return SUB_KEY + originKey;
        }
    }

}
