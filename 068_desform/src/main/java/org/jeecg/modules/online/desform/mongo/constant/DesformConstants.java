/*
 * Holds string constants for the online form module. They cover field and collection names, view
 * names, summary kinds and option keys. Every member is a public static final String initialised
 * with a literal, so each is a compile-time constant and can be used in annotations and switch
 * cases.
 */
package org.jeecg.modules.online.desform.mongo.constant;

/**
 * 在线表单常量类
 */
public class DesformConstants {
    /**
     * 表单编码
     */
    public static final String desformCode = "desform_code";

    /**
     * 字段名称
     */
    public static final String name = "name";

    /**
     * 类型
     */
    public static final String type = "type";

    /**
     * 分组字段
     */
    public static final String groupField = "groupField";

    /**
     * 标题字段
     */
    public static final String titleField = "titleField";

    /**
     * 日历列表
     */
    public static final String calendarColumnList = "calendarColumnList";

    /**
     * 顺序
     */
    public static final String seq = "seq";
    public static final String desc = "desc";
    /**
     * The field name MongoDB uses for a document's primary key, kept apart from the plain id key
     * below.
     */
    public static final String mongoIdField = "_id";
    /**
     * 主键
     */
    public static final String idField = "id";

    public static final String part = "part";

    public static final String exist = "exist";

    /**
     * A group of names whose string values match their constant names in lower case.
     */
    public static final String all = "all";
    public static final String card = "card";
    public static final String calendar = "calendar";
    public static final String gantt = "gantt";
    public static final String base = "base";

    /**
     * hasSummary and summaryList are setting keys, followed by the summary kinds max, min, avg,
     * sum, empty and notEmpty.
     */
    public static final String hasSummary = "hasSummary";
    public static final String summaryList = "summaryList";
    public static final String max = "max";
    public static final String min = "min";
    public static final String avg = "avg";
    public static final String sum = "sum";
    public static final String empty = "empty";
    public static final String notEmpty = "notEmpty";

    /**
     * 开始日期字段
     */
    public static final String beginDate = "begin_date";

    /**
     * 结束日期字段
     */
    public static final String endDate = "end_date";

    /**
     * Uses snake_case like begin_date and end_date, while most other keys here are camelCase, so
     * callers must use the exact spelling.
     */
    public static final String globalKeyword = "global_keyword";

    /**
     * 在线表单-列表设计（表）
     */
    public static final String designFormListView = "design_form_list_view";

    /**
     * 在线表单-列表设计（按钮表）
     */
    public static final String designFormListViewButton = "design_form_list_view_button";

    /**
     * 在线表单-列表图表配置
     */
    public static final String designFormListChartConfig = "design_form_list_chart_config";

    /**
     * 在线表单-列表高级查询字段配置表
     */
    public static final String designFormListSuperQuery = "design_form_list_super_query";

    /**
     * 高阶设置
     */
    public static final String designFormSetting = "design_form_setting";

    /**
     * 按钮列表
     */
    public static final String buttonList = "buttonList";

    public static final String opaqueKey = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";

    public static final String current = "current";

    /**
     * This is the only value here with a hyphen, so it differs from its camelCase constant name.
     */
    public static final String linkRecord = "link-record";

    public static final String create = "create";

    /**
     * The constant is named defaultValue because default is a Java keyword and cannot be a field
     * name.
     */
    public static final String defaultValue = "default";

    public static final String diy = "diy";
}
