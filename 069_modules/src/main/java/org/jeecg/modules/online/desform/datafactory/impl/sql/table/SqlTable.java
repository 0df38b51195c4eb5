/*
 * Names the SQL tables that hold design-form configuration. Each table carries an optional field
 * in which JSON-typed filtering is supported, and only REF_TABLE_DEF_VAL sets one, "widgetKey".
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.table;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum SqlTable {

    // 列表视图
    VIEW("design_form_list_view", null),

    // 列表视图按钮
    VIEW_BUTTON("design_form_list_view_button", null),

    // 图表配置
    CHART_CONFIG("design_form_list_chart_config", null),

    // 列表视图-超级查询
    SUPER_QUERY("design_form_list_super_query", null),

    // 表单设置
    SETTING("design_form_setting", null),

    // 关联表默认值
    REF_TABLE_DEF_VAL("design_form_ref_table_def_val", "widgetKey"),

    /**
     * The lone semicolon ends the constant list, so new constants can be added above it with
     * trailing commas.
     */
    ;

    private final String tableName;

    /**
     * 支持查询字段类型为JSON的哪个字段
     */
    private final String filterJsonField;

    /**
     * Callers get their own array copy and can change it freely without touching the enum.
     */
    public static SqlTable[] copyValues() {
        return SqlTable.values().clone();
    }

    /**
     * Matches the constant name such as "VIEW", not the table name. Unknown names throw
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static SqlTable fromName(String name) {
        return Enum.valueOf(SqlTable.class, name);
    }
}
