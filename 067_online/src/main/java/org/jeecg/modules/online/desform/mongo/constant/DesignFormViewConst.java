/*
 * Gathers the string keys and values that the list-view code shares: field names inside view
 * documents, the display modes card, calendar and base, the data filter modes part, exist and all,
 * aggregate names for summary rows, the empty and notEmpty checks, date range and keyword
 * parameter names, Mongo collection names for views, buttons, chart configs and super queries, and
 * the button form modes and default column types. Each member is a public static final String, so
 * the compiler inlines the value into every class that reads it, and a changed value needs those
 * classes rebuilt too. Values mix snake_case and camelCase, as desform_code beside groupField, so
 * the key that is matched is always the string value, never the constant's name. Changing a value
 * that names a field or collection may stop reads from matching data saved under the old string.
 */
package org.jeecg.modules.online.desform.mongo.constant;

/**
 * @Description: 列表常量
 */
public class DesignFormViewConst {

    /**
     * 设计表单key 字段
     */
   public static final String design_form_code = "desform_code";

    /**
     * 设计表单 视图name 字段
     */
    public static final String design_form_name = "name";

    /**
     * 设计表单 视图类型
     */
    public static final String design_form_type = "type";

    /**
     * 设计表单 视图分组字段
     */
    public static final String group_field = "groupField";

    /**
     * 设计表单 标题字段
     */
    public static final String title_field = "titleField";

    /**
     * 设计表单 日期列表字段
     */
    public static final String calendar_column_list = "calendarColumnList";

    /**
     * 设计表单 seq 排序字段
     */
    public static final String seq = "seq";

    /**
     * Plain string desc with no label of its own; it sits right after the seq sort field, so check
     * how callers use it before changing it.
     */
    public static final String desc = "desc";

    /**
     * 视图唯一标识 mongo table 唯一 id
     */
    public static final String object_id = "_id";

    /**
     * 设计表单唯一标识 ID
     */
    public static final String ID = "id";

    /**
     * 数据过滤方式 自填数据
     */
    public static final String data_filter_part = "part";
    /**
     * 数据过滤方式 已有的数据
     */
    public static final String data_filter_exist = "exist";
    /**
     * 数据过滤方式 全部数据
     */
    public static final String data_filter_all = "all";

    /**
     * 卡片显示方式
     */
    public static final String card_view = "card";

    /**
     * 日历显示方式
     */
    public static final String calendar_view = "calendar";

    /**
     * base 显示方式
     */
    public static final String base_view = "base";

    /**
     * 是否显示合计
     */
    public static final String has_summary = "hasSummary";

    /**
     * 合计字段
     */
    public static final String summary_list = "summaryList";

    /**
     * 聚合函数： 最大值
     */
    public static final String max = "max";

    /**
     * 聚合函数： 最小值
     */
    public static final String min = "min";

    /**
     * 聚合函数： 平均值
     */
    public static final String avg = "avg";

    /**
     * 聚合函数：求和
     */
    public static final String sum = "sum";

    /**
     * 是否为空
     */
    public static final String empty = "empty";

    /**
     * 是否不为空
     */
    public static final String not_empty = "notEmpty";

    /**
     * 时间区间起始时间表达式
     */
    public static final String BEGIN_DATE = "begin_date";

    /**
     * 时间区间结束时间表达式
     */
    public static final String END_DATE = "end_date";

    /**
     * 全局搜索关键字
     */
    public static final String global_keyword = "global_keyword";

    /**
     * 列表视图信息模板表
     */
    public static final String VIEW_TABLE = "design_form_list_view";

    /**
     * 列表视图按钮权限表
     */
    public static final String VIEW_BUTTON_TABLE = "design_form_list_view_button";

    /**
     * 图表配置表
     */
    public static final String CHART_CONFIG_TABLE = "design_form_list_chart_config";

    /**
     * 高级查询
     */
    public static final String SUPER_QUERY_TABLE = "design_form_list_super_query";

    /**
     * 计算按钮权限json
     */
    public static final String BUTTONS = "buttonList";

    /**
     * 计算按钮权限 秘钥
     */
    public static final String BUTTONS_TK = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";

    /**
     * 表单查看方式-当前窗口
     */
    public static final String BUTTON_FORM_CURRENT = "current";

    /**
     * 表单查看方式-链接记录
     */
    public static final String BUTTON_FORM_LINK = "link-record";

    /**
     * 表单新建方式
     */
    public static final String BUTTON_FORM_CREATE = "create";

    /**
     * 默认显示字段类型-创建内置
     */
    public static final String SHOW_COLUMN_TYPE_DEFAULT = "default";

    /**
     * 默认显示字段类型-自定义
     */
    public static final String SHOW_COLUMN_TYPE_DIY = "diy";

}
