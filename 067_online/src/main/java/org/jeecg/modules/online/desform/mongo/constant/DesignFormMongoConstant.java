/*
 * Holds the string keys, type values and collection names used by the MongoDB-backed list views,
 * including their buttons, charts, summaries and advanced queries. Mapped classes take their
 * collection names from here through @Document; ButtonInfo uses
 * DESIGN_FORM_LIST_VIEW_BUTTON_COLLECTION. Renaming a collection constant therefore changes where
 * documents are read and written, and existing data stays in the old collection. The key strings
 * must match stored field names exactly, including case.
 */
package org.jeecg.modules.online.desform.mongo.constant;

/**
 * @Description: 表单使用Mongo
 */
public class DesignFormMongoConstant {

    /**
     * 表单Code
     */
    public static final String DESFORM_CODE_KEY = "desform_code";

    /**
     * 名称
     */
    public static final String NAME_KEY = "name";

    /**
     * 类型
     */
    public static final String TYPE_KEY = "type";

    /**
     * 分组字段
     */
    public static final String GROUP_FIELD_KEY = "groupField";

    /**
     * 标题字段
     */
    public static final String TITLE_FIELD_KEY = "titleField";

    /**
     * 日历展示字段
     */
    public static final String CALENDAR_COLUMN_LIST_KEY = "calendarColumnList";


    /**
     * 序号
     */
    public static final String SEQ_KEY = "seq";


    /**
     * 备注
     */
    public static final String DESC_KEY = "desc";

    /**
     * MongoDB 默认ID字段
     */
    public static final String MONGO_ID_KEY = "_id";

    /**
     * ID
     */
    public static final String ID_FIELD_KEY = "id";

    /**
     * 部分列表
     *
     */
    public static final String PART_TYPE = "part";

    /**
     * 存在列表
     *
     */
    public static final String EXIST_TYPE = "exist";

    /**
     * 全部列表
     *
     */
    public static final String ALL_TYPE = "all";

    /**
     * 卡片视图
     *
     */
    public static final String CARD_TYPE = "card";

    /**
     * 日历视图
     *
     */
    public static final String CALENDAR_TYPE = "calendar";

    /**
     * 基础视图
     *
     */
    public static final String BASE_TYPE = "base";

    /**
     * 汇总功能
     *
     */
    public static final String HAS_SUMMARY_KEY = "hasSummary";

    /**
     * 汇总列表
     *
     */
    public static final String SUMMARY_LIST_KEY = "summaryList";

    /**
     * 最大值
     *
     */
    public static final String MAX_KEY = "max";

    /**
     * 最小值
     *
     */
    public static final String MIN_KEY = "min";
    /**
     * 平均值
     */
    public static final String AVG_KEY = "avg";

    /**
     * 和
     */
    public static final String SUM_KEY = "sum";

    /**
     * 是否为空
     */
    public static final String EMPTY_TYPE = "empty";

    /**
     * 是否不为空
     */
    public static final String NOT_EMPTY_TYPE = "notEmpty";

    /**
     * 开始日期
     */
    public static final String BEGIN_DATE_KEY = "begin_date";

    /**
     * 结束日期
     */
    public static final String END_DATE_KEY = "end_date";

    /**
     * 全局关键词
     */
    public static final String GLOBAL_KEYWORD_KEY = "global_keyword";

    /**
     * 视图集合
     */
    public static final String DESIGN_FORM_LIST_VIEW_COLLECTION = "design_form_list_view";

    /**
     * 视图集合 按钮信息
     */
    public static final String DESIGN_FORM_LIST_VIEW_BUTTON_COLLECTION = "design_form_list_view_button";

    /**
     * 图表集合
     */
    public static final String DESIGN_FORM_LIST_CHART_CONFIG_COLLECTION = "design_form_list_chart_config";

    /**
     * 高级查询集合
     */
    public static final String DESIGN_FORM_LIST_SUPER_QUERY_COLLECTION = "design_form_list_super_query";

    /**
     * 按钮列表
     */
    public static final String BUTTON_LIST_KEY = "buttonList";

    /**
     * Same literal as ENCODED_VALUE in DesignFormConstant; keep the two identical, because neither
     * refers to the other.
     */
    public static final String ENCODED_TEXT = "W/feDCNtqeX2+mdvLFQQTiVokhFqe/cUL1phANZiiBus6WHMbLaNpohAOHcRUcV2g5N+kXlQGsV0FacOHZ00vA==";

    /**
     * 当前数据
     */
    public static final String CURRENT_TYPE = "current";


    /**
     * 关联记录
     */
    public static final String LINK_RECORD_TYPE = "link-record";


    /**
     * 创建数据
     */
    public static final String CREATE_TYPE = "create";
}
