/*
 * Shared constants for the design-form module: action names, flag and label pairs, cache keys and
 * templates, JSON keys used in request and form data, widget type groupings, and precompiled regex
 * patterns for dollar-delimited variables and array paths. Because these are interface fields,
 * every value is implicitly public static final and is set once, when the interface is first
 * initialized.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 常量类
 */
public interface DesformConstants {

    /**
     * 添加动作
     */
    String ACTION_ADD = "add";

    /**
     * Several Integer constants repeat the same values under different names. For example,
     * STATUS_ONE, TYPE_ONE, MODE_ONE, LEVEL_ONE, CODE_ONE and CODE_ONE_ALT all hold 1, so a value
     * alone does not tell which group it came from.
     */
    Integer STATUS_ONE = 1;
    Integer STATUS_ZERO = 0;

    Integer TYPE_ONE = 1;
    Integer TYPE_TWO = 2;

    Integer MODE_ZERO = 0;
    Integer MODE_ONE = 1;

    Integer LEVEL_ZERO = 0;
    Integer LEVEL_ONE = 1;
    Integer LEVEL_TWO = 2;

    String TYPE_CATEGORY = "category";
    String TYPE_TABLE = "table";
    String TYPE_POPUP = "popup";
    String TYPE_SELECT = "select";
    String TYPE_CGREPORT = "cgreport";
    String TYPE_DATABASE = "database";

    String OPAQUE_TEXT = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF93LsD35E78vWkmcUpSlRihIUX2Q+f5NM03fLzbT1eBerPMI5kTgf5a6JY/0fIQ+CvJ48V3tqtbdr+Im4L3rbhnSNwME1B+1yrbLeAWkMuO0Zw==";

    String FLAG_YES = "Y";
    String FLAG_NO = "N";

    String LABEL_YES = "是";
    String LABEL_NO = "否";

    /**
     * 临时ID key
     */
    String TEMP_ID_KEY = "ONLINE-DATA-TEMP-ID";

    /**
     * 表单数据key
     */
    String DEFAULT_FORM_DATA_KEY = "defaultFormData";

    /**
     * 组件配置key
     */
    String WIDGET_CONFIG_KEY = "widgetConfig";

    /**
     * 按钮id key
     */
    String BUTTON_ID_KEY = "buttonId";

    /**
     * 按钮表单配置key
     */
    String BUTTON_FORM_CONFIG_KEY = "buttonFormConfig";

    /**
     * 错误页面模板
     */
    String ERROR_PAGE_TEMPLATE = "templates/desform/result/error.ftl";

    /**
     * 验证码key前缀
     */
    String VERIFY_CODE_PREFIX = "desform:verifyCode:";

    /**
     * 通知类型-邮箱
     */
    String NOTICE_TYPE_EMAIL = "email";

    /**
     * 通知类型-手机
     */
    String NOTICE_TYPE_PHONE = "phone";

    /**
     * 外部
     */
    String SOURCE_EXTERNAL = "external";

    /**
     * 模式（始终）
     */
    String MODE_ALWAYS = "always";

    /**
     * 填写通知-邮箱
     */
    String NOTICE_WRITE_EMAIL_KEY = "desform_notice_write_email";

    /**
     * 填写通知-微信
     */
    String NOTICE_WRITE_WECHAT_KEY = "desform_notice_write_wechat";

    /**
     * 填写通知
     */
    String NOTICE_WRITE_KEY = "desform_notice_write";

    /**
     * 用户信息缓存key
     */
    String CACHE_USER_INFO_KEY = "sys:cache:desform:user_info::%s";

    /**
     * 列表视图表单信息缓存key
     */
    String CACHE_LIST_VIEW_INFO_KEY = "sys:cache:desform:list_view_info::%s";

    /**
     * 前缀
     */
    String CACHE_PREFIX = "sys:cache:desform:";

    /**
     * 根据code查询表单信息缓存key
     */
    String CACHE_BY_CODE_KEY = "sys:cache:desform:byCode";

    /**
     * An instance initializer inside an anonymous ArrayList subclass fills this list with eight
     * layout and display widget types when the interface initializes.
     */
    List<WidgetTypes> CONTAINER_WIDGET_TYPES = new ArrayList<WidgetTypes>() {{
        add(WidgetTypes.GRID);
        add(WidgetTypes.CARD);
        add(WidgetTypes.TABS);
        add(WidgetTypes.TEXT);
        add(WidgetTypes.DIVIDER);
        add(WidgetTypes.BUTTON);
        add(WidgetTypes.BUTTONS);
        add(WidgetTypes.SUB_TABLE_DESIGN);
    }};

    String NUMBER_TYPE = "number";

    String CREATE_DATE_FIELD = "create_date";

    String TEXT_TYPE = "text";

    String FIELD_TYPE = "field";

    String CUSTOM_TYPE = "custom";

    /**
     * Auto-number keys sit under sys:desform: rather than sys:cache:desform:, so keys built from
     * this prefix do not start with CACHE_PREFIX.
     */
    String AUTO_NUMBER_CACHE_PREFIX = "sys:desform:auto-number:";

    Integer CODE_ONE = 1;
    Integer CODE_TWO = 2;
    Integer CODE_ZERO = 0;

    Integer CODE_ONE_ALT = 1;
    Integer CODE_TWO_ALT = 2;
    Integer CODE_THREE = 3;
    Integer CODE_FOUR = 4;

    /**
     * 更新动作
     */
    String ACTION_UPDATE = "update";

    /**
     * 变量模式
     */
    String VARIABLE_PATTERN_REGEX = "\\$([^$]+)\\$";

    /**
     * Group 1 captures the text between two dollar signs, so "$name$" yields "name". This pattern
     * also matches placeholders, so "$PH#x$" yields "PH#x" here.
     */
    Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_PATTERN_REGEX);

    /**
     * PH占位符模式
     */
    String PH_PATTERN_REGEX = "\\$PH#([^$]+)\\$";

    /**
     * Group 1 captures the text after PH# up to the next dollar sign, so "$PH#title$" yields
     * "title".
     */
    Pattern PH_PATTERN = Pattern.compile(PH_PATTERN_REGEX);

    /**
     * 数组格式正则
     * 示例：$[0].data[1].phone
     */
    String ARRAY_PATH_REGEX = "^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$";

    /**
     * The groups are row index, array key, element index and field, so "$[0].data[1].phone" gives
     * 0, data, 1, phone. Group 2 is greedy, so "$[0].a[1].b[2].c" gives 0, a[1].b, 2, c.
     */
    Pattern ARRAY_PATH_PATTERN = Pattern.compile(ARRAY_PATH_REGEX);

    /**
     * 索引下标（0）
     */
    Integer INDEX_ZERO = 0;

    /**
     * 索引下标（1）
     */
    Integer INDEX_ONE = 1;

    String MANY_LABEL = "many";

    /**
     * 保存动作
     */
    String ACTION_SAVE = "save";

    /**
     * 查看动作
     */
    String ACTION_VIEW = "view";

    /**
     * 设计表单excel导出key
     */
    String EXCEL_EXPORT_KEY = "designFormExcel";

    /**
     * 类型（字典）
     */
    String TYPE_DICT = "dict";

    String STR_FALSE = "false";

    String STR_TRUE = "true";

    String TRIGGER_PROCESS_KEY = "triggerProcess";

    /**
     * 模式（单选）
     */
    String MODE_SINGLE = "single";

    /**
     * 模式（多选）
     */
    String MODE_MANY = "many";

    /**
     * 当前数据标识
     */
    String CURRENT_DATA_MARKER = "#D:CURRENT#";

    /**
     * 类型（前缀）
     */
    String TYPE_PREFIX = "prefix";

    /**
     * 类型（后缀）
     */
    String TYPE_SUFFIX = "suffix";

    /**
     * 高级查询组key
     */
    String SUPER_QUERY_GROUP_KEY = "superQueryGroup";

    /**
     * 高级查询参数key
     */
    String SUPER_QUERY_PARAMS_KEY = "superQueryParams";

    /**
     * 查询动作
     */
    String ACTION_QUERY = "query";

    String MODE_FIXED = "fixed";

    String LINK_RECORD_TEMP_KEY = "__LINK_RECORD_TEMP_DATA__";

    String TEMP_PREFIX = "temp-";

    /**
     * Collections.singletonList makes this list immutable, unlike the container list above.
     */
    List<WidgetTypes> AUTO_NUMBER_TYPES = Collections.singletonList(WidgetTypes.AUTO_NUMBER);

    String LIKE_PREFIX = "LIKE_";
}
