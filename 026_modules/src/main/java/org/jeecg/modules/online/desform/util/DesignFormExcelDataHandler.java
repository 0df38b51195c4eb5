/*
 * Turns each imported Excel cell into a string and files it under a key prefixed as a main-table
 * or sub-table field. The constructor indexes the form's non-layout widgets by name, and
 * setMapValue then looks up each column name in that index to build the key.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.jeecgframework.poi.handler.impl.ExcelDataHandlerDefaultImpl;
import org.jeecgframework.poi.util.PoiPublicUtil;

/**
 * 设计表单Excel导入数据处理器，按列名为字段key加上主表或子表前缀
 */
public class DesignFormExcelDataHandler extends ExcelDataHandlerDefaultImpl {
    /**
     * 主表字段前缀
     */
    public static final String MAIN_TABLE_PREFIX = "$mainTable$";
    /**
     * 子表字段前缀
     */
    public static final String SUB_TABLE_PREFIX  = "$subTable$";

    /**
     * Keyed by widget name; if two widgets share a name, the one visited last wins.
     */
    private Map<String, JSONObject> nameToWidget;

    public DesignFormExcelDataHandler(JSONArray widgets) {
        this.nameToWidget = this.buildWidgetMap(widgets);
    }

    private Map<String, JSONObject> buildWidgetMap(JSONArray list) {
        Map<String, JSONObject> map = new HashMap<>(list.size());
        DesformWidgetUtil.forEachWidget(list, (widgetType, widget, parent)->{
            // Layout widgets are skipped, so container names never count as main-table columns.
            if(!DesformWidgetUtil.isLayoutType(widgetType))
                map.put(widget.getString("name"), widget);
        });
        return map;
    }

    @Override
    public void setMapValue(Map<String, Object> map, String originKey, Object value) {
        // Double values are formatted by PoiPublicUtil, and every other value is stored as its
        // toString form.
        if (value instanceof Double) {
            map.put(this.resolveTableKey(originKey),  PoiPublicUtil.doubleToString((Double) value));
        } else {
            // A null cell is stored as an empty string rather than null.
            map.put(this.resolveTableKey(originKey), value == null ? "" : value.toString());
        }
    }

    private String resolveTableKey(String key) {
        // A column "age" whose widget has model "f1" becomes "$mainTable$f1", while an unmatched
        // column "qty" becomes "$subTable$qty".
        if (this.nameToWidget.containsKey(key)) {
            // 主表字段：使用控件的model
            return MAIN_TABLE_PREFIX + this.nameToWidget.get(key).get("model");
        } else {
            // 其余视为子表列
            return SUB_TABLE_PREFIX + key;
        }

    }
}
