/*
 * Gathers the string keys shared by the online form code that works with MongoDB. They cover
 * document field names, the four view modes, summary operators, date range and keyword keys, and
 * the names used for list view, button, chart, advanced query and setting records. Each value is
 * matched as an exact, case-sensitive string, so changing one changes what every reader and writer
 * of that key expects.
 */
package org.jeecg.modules.online.desform.mongo.constant;

public class MongoConstants {

    /**
     * Snake case, like begin_date, end_date and global_keyword, while keys such as groupField and
     * summaryList use camelCase. A lookup with the wrong style finds nothing.
     */
    public static final String DESFORM_CODE = "desform_code";

    public static final String NAME = "name";

    public static final String TYPE = "type";

    /**
     * groupField, titleField and calendarColumnList must match the stored key spelling and case
     * exactly, because Java string equality and document lookups are case-sensitive.
     */
    public static final String GROUP_FIELD = "groupField";

    public static final String TITLE_FIELD = "titleField";

    public static final String CALENDAR_COLUMN_LIST = "calendarColumnList";

    //排序字段
    public static final String SEQ = "seq";

    public static final String DESC = "desc";

    /**
     * mongodb主键
     */
    public static final String MONGO_ID = "_id";
    /**
     * 用户输出主键
     */
    public static final String ID = "id";

    public static final String PART = "part";

    public static final String EXIST = "exist";
    public static final String ALL = "all";

    /**
     * 视图模式 card 卡片
     */
    public static final String CARD = "card";

    /**
     * 视图模式 calendar 日历
     */
    public static final String CALENDAR = "calendar";

    /**
     * 视图模式 gantt 甘特图
     */
    public static final String GANTT = "gantt";

    /**
     * 视图模式 base 默认表格
     */
    public static final String BASE = "base";

    public static final String HAS_SUMMARY = "hasSummary";

    public static final String SUMMARY_LIST = "summaryList";


    /**
     * max, min, avg and sum, with empty and notEmpty below, are plain lowercase words apart from
     * the camelCase notEmpty. Code that switches on these names has to use exactly these
     * spellings.
     */
    public static final String MAX = "max";

    public static final String MIN = "min";

    public static final String AVG = "avg";

    public static final String SUM = "sum";

    public static final String EMPTY = "empty";

    public static final String NOT_EMPTY = "notEmpty";

    public static final String BEGIN_DATE = "begin_date";
    public static final String END_DATE = "end_date";

    public static final String GLOBAL_KEYWORD = "global_keyword";

    /**
     * 表单数据列表视图基础信息
     */
    public static final String DESIGN_FORM_LIST_VIEW = "design_form_list_view";

    /**
     * 表单数据列表视图按钮权限配置
     */
    public static final String DESIGN_FORM_LIST_VIEW_BUTTON = "design_form_list_view_button";

    /**
     * 表单列表图表配置
     */
    public static final String DESIGN_FORM_LIST_CHART_CONFIG = "design_form_list_chart_config";

    /**
     * 表单数据列表视图高级查询
     */
    public static final String DESIGN_FORM_LIST_SUPER_QUERY = "design_form_list_super_query";

    /**
     * 表单列表设置
     */
    public static final String DESIGN_FORM_SETTING = "design_form_setting";

    public static final String BUTTON_LIST = "buttonList";

    /**
     * Opaque fixed literal. Keep it byte for byte, since any edit changes every use that relies on
     * it.
     */
    public static final String BLOB_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF93LsD35E78vWkmcUpSlRihIUX2Q+f5NM03fLzbT1eBerPMI5kTgf5a6JY/0fIQ+CvJ48V3tqtbdr+Im4L3rbhnSNwME1B+1yrbLeAWkMuO0Zw==";

    /**
     * 表达式辅助函数—当前
     */
    public static final String CURRENT = "current";

    /**
     * The only key here written with a hyphen.
     */
    public static final String LINK_RECORD = "link-record";

    public static final String CREATE = "create";

    /**
     * 部件配置默认值（默认）
     */
    public static final String DEFAULT = "default";

    /**
     * 部件配置文件值（自定义）
     */
    public static final String DIY = "diy";

}
