/*
 * String constants naming the fields, view kinds, summary types and flags that desform code reads
 * and writes in its stored form and list-view data. ID_FIELD is MongoDB's key field, while ID is
 * the plain id name.
 */
package org.jeecg.modules.online.desform.mongo.code;

/**
 * @Description: mongodb字段名
 */
public class DesformFieldNames {
    public static final String DESFORM_CODE = "desform_code";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String GROUP_FIELD = "groupField";
    public static final String TITLE_FIELD = "titleField";
    public static final String CALENDAR_COLUMN_LIST = "calendarColumnList";
    public static final String SEQ = "seq";
    public static final String DESC = "desc";
    public static final String ID_FIELD = "_id";
    public static final String ID = "id";
    public static final String PART = "part";
    public static final String EXIST = "exist";

    /**
     * View kinds, chosen alongside the card and calendar views.
     */
    public static final String ALL = "all";
    public static final String CARD = "card"; // 卡片视图
    public static final String CALENDAR = "calendar"; // 日历视图
    public static final String BASE = "base";

    /**
     * 合计字段
     */
    public static final String HAS_SUMMARY = "hasSummary";
    /**
     * Summary settings: the list key and the aggregate names it may hold.
     */
    public static final String SUMMARY_LIST = "summaryList";
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String AVG = "avg";
    public static final String SUM = "sum";
    public static final String EMPTY = "empty";
    public static final String NOT_EMPTY = "notEmpty";
    /**
     * Keys for the start and end of a date range filter and for a keyword matched across all
     * fields.
     */
    public static final String BEGIN_DATE = "begin_date";
    public static final String END_DATE = "end_date";
    public static final String GLOBAL_KEYWORD = "global_keyword";

    // mongodb list视图字段名
    public static final String LIST_VIEW = "design_form_list_view";

    /**
     * Key for list-view button settings, stored separately from the list view itself.
     */
    public static final String LIST_VIEW_BUTTON = "design_form_list_view_button";

    // 图表配置
    public static final String LIST_CHART_CONFIG = "design_form_list_chart_config";

    // 高级搜索
    public static final String LIST_SUPER_QUERY = "design_form_list_super_query";

    // 按钮
    public static final String BUTTON_LIST = "buttonList";

    /**
     * An opaque value that must be copied exactly. The two literals are joined at compile time
     * into one string.
     */
    public static final String PAYLOAD_CONSTANT = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/" +
            "swwGEyL0PuVFg==";

    /**
     * Marker values compared as plain strings; their text must match the data exactly.
     */
    public static final String CURRENT = "current";
    public static final String LINK_RECORD = "link-record";
    public static final String CREATE = "create";

}
