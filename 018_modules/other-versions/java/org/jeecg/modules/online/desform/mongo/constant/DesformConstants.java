/*
 * Gathers the string keys that the form-designer Mongo code shares. These include field names
 * written into stored documents (desform_code, groupField, titleField, and the Mongo primary key
 * _id next to the plain id) and display forms for field options (card, calendar, gantt). They also
 * include summary kinds (max, min, avg, sum, empty, notEmpty), begin/end date and keyword
 * parameter names, and design_form_ prefixed keys for view, button, chart, super-query, setting
 * and reference-table default-value records. DesignFormRefTableDefVal uses the last of these as
 * its collection name through @Document. The class holds no state and has no behaviour; it only
 * supplies values.
 */
package org.jeecg.modules.online.desform.mongo.constant;

public class DesformConstants {
    /**
     * code
     */
    public static final String DESFORM_CODE = "desform_code";
    /**
     * 名字
     */
    public static final String NAME = "name";
    /**
     * 类型
     */
    public static final String TYPE = "type";
    /**
     * 分组字段
     */
    public static final String GROUP_FIELD = "groupField";
    /**
     * 标题字段
     */
    public static final String TITLE_FIELD = "titleField";
    /**
     * 日历字段列表
     */
    public static final String CALENDAR_COLUMN_LIST = "calendarColumnList";

    /************ 通用关键字 *******/
    /**
     * seq
     */
    public static final String SEQ = "seq";
    /**
     * desc
     */
    public static final String DESC = "desc";
    /**
     * mongo:_id
     */
    public static final String MONGO_ID = "_id";
    /**
     * message:id
     */
    public static final String ID = "id";
    /**
     * part
     */
    public static final String PART = "part";
    /**
     * exist
     */
    public static final String EXIST = "exist";
    /**
     * all
     */
    public static final String ALL = "all";

    //fieldOptions里。展示形式
    /**
     * card
     */
    public static final String CARD = "card";
    /**
     * calendar
     */
    public static final String CALENDAR = "calendar";
    /**
     * gantt
     */
    public static final String GANTT = "gantt";

    /**
     * base
     */
    public static final String BASE = "base";

    /**
     * hasSummary
     */
    public static final String HAS_SUMMARY = "hasSummary";

    /**
     * summaryList
     */
    public static final String SUMMARY_LIST = "summaryList";

    /**
     * max
     */
    public static final String MAX = "max";
    /**
     * min
     */
    public static final String MIN = "min";
    /**
     * avg
     */
    public static final String AVG = "avg";
    /**
     * sum
     */
    public static final String SUM = "sum";
    /**
     * empty
     */
    public static final String EMPTY = "empty";
    /**
     * notEmpty
     */
    public static final String NOT_EMPTY = "notEmpty";

    /**
     * 开始时间
     */
    public static final String BEGIN_DATE = "begin_date";
    /**
     * 结束时间
     */
    public static final String END_DATE = "end_date";

    /**
     * 关键词
     */
    public static final String GLOBAL_KEYWORD = "global_keyword";

    /************ 视图关键字前缀 ********/
    /**
     * 视图列表
     */
    public static final String DESIGN_FORM_LIST_VIEW = "design_form_list_view";
    /**
     * 视图按钮
     */
    public static final String DESIGN_FORM_LIST_VIEW_BUTTON = "design_form_list_view_button";

    /**
     * 视图图表配置
     */
    public static final String DESIGN_FORM_LIST_CHART_CONFIG = "design_form_list_chart_config";

    /**
     * 视图高级查询
     */
    public static final String DESIGN_FORM_LIST_SUPER_QUERY = "design_form_list_super_query";

    /**
     * 系统属性
     */
    public static final String DESIGN_FORM_SETTING = "design_form_setting";

    /**
     * 设计表引用 表默认值配置
     */
    public static final String DESIGN_FORM_REF_TABLE_DEF_VAL = "design_form_ref_table_def_val";


    /**
     * 按钮列表
     */
    public static final String BUTTON_LIST = "buttonList";

    public static final String ENCODED_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";

    /**
     * 当前
     */
    public static final String CURRENT = "current";


    /**
     * 表关联表 预览
     */
    public static final String LINK_RECORD = "link-record";
    public static final String CREATE = "create";
    public static final String DEFAULT = "default";
    public static final String DIY = "diy";

}
