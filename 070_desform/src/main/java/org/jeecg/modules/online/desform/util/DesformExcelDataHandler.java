/*
 * Rewrites the keys of imported Excel values so that main-form fields and sub-table fields can be
 * told apart. On construction it collects every non-layout widget from the schema, keyed by its
 * "name"; each value then passes through setMapValue, which turns it into a string and prefixes
 * its key. A name found in that map becomes "$mainTable$" plus the widget's model, and any other
 * name is kept as given under "$subTable$".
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
 * 表单设计器Excel数据处理器
 */
public class DesformExcelDataHandler extends ExcelDataHandlerDefaultImpl {

    /**
     * 主表字段前缀
     */
    public static final String MAIN_TABLE_PREFIX = "$mainTable$";

    /**
     * 子表字段前缀
     */
    public static final String SUB_TABLE_PREFIX = "$subTable$";

    /**
     * 用于根据字段名称获取对应的model
     */
    private Map<String, JSONObject> columnMap;

    public DesformExcelDataHandler(JSONArray schemaList) {
        this.columnMap = buildFieldMap(schemaList);
    }

    /**
     * 构建全字段 Map
     *
     * @param schemaList
     * @return
     */
    private Map<String, JSONObject> buildFieldMap(JSONArray schemaList) {
        // When two widgets share a name, the one traversed later replaces the earlier entry.
        Map<String, JSONObject> columnMap = new HashMap<>(schemaList.size());
        // 遍历所有控件信息
        DesformUtil.traverseWidgets(schemaList, (WidgetTypeAction) (widgetType, columnCategory, columnWidget) -> {
            // 如果是布局控件则跳过
            if (DesformUtil.isLayoutType(widgetType)) {
                return;
            }
            // 字段名作为主键，列属性对象作为值
            columnMap.put(columnCategory.getString("name"), columnCategory);
        });
        return columnMap;
    }

    /**
     * 设置Map数据，key按主子表加上前缀
     *
     * @param paramsMap
     * @param key
     * @param value
     */
    @Override
    public void setMapValue(Map<String, Object> paramsMap, String key, Object value) {
        if (value instanceof Double) {
            // Doubles are formatted through PoiPublicUtil.doubleToString instead of toString; a
            // null value is stored as an empty string.
            paramsMap.put(this.resolveKey(key), PoiPublicUtil.doubleToString((Double) value));
        } else {
            paramsMap.put(this.resolveKey(key), value == null ? "" : value.toString());
        }
    }

    /**
     * 解析带主子表前缀的key
     *
     * @param key
     * @return
     */
    private String resolveKey(String key) {
        // For example, a column name that maps to a widget with model m1 becomes "$mainTable$m1",
        // while an unknown name qty becomes "$subTable$qty".
        if (columnMap.containsKey(key)) {
            // 主表数据
            return MAIN_TABLE_PREFIX + columnMap.get(key).get("model");
        } else {
            // 子表数据会用原始字段名称
            return SUB_TABLE_PREFIX + key;
        }
    }

}
