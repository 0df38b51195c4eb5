/*
 * Shared string keys, numeric flags, cache key prefixes and format strings, precompiled regular
 * expressions and widget-type lists for the form designer module; as interface fields they are all
 * implicitly public static final and are set once when the interface initializes.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Desform 模块常量
 *
 */
public interface DesformConstants {
    String ACTION_ADD = "add";
    /**
     * Autoboxed through Integer.valueOf, which caches -128 to 127, so these small flags also
     * compare equal by ==, though equals works for any value.
     */
    Integer ENABLED_FLAG = 1;
    Integer DISABLED_FLAG = 0;
    Integer SHOW_FLAG = 1;
    Integer TYPE_TWO = 2;
    Integer TYPE_ZERO = 0;
    Integer TYPE_ONE = 1;
    Integer STATE_ZERO = 0;
    Integer STATE_ONE = 1;
    Integer STATE_TWO = 2;
    String CATEGORY_TYPE = "category";
    String TABLE_TYPE = "table";
    String POPUP_TYPE = "popup";
    String SELECT_TYPE = "select";
    String CGREPORT_TYPE = "cgreport";
    String DATABASE_TYPE = "database";
    String ENCODED_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";
    String YES_FLAG = "Y";
    String NO_FLAG = "N";
    /** 字段显示：是 */
    String YES_TEXT = "是";
    /** 字段显示：否 */
    String NO_TEXT = "否";
    /** 临时数据 ID 标识 */
    String TEMP_ID_HEADER = "ONLINE-DATA-TEMP-ID";
    /** 默认表单数据 key */
    String DEFAULT_FORM_DATA_KEY = "defaultFormData";
    String DEFAULT_DATA_KEY = "defDataKey";
    /** 默认表单数据缓存前缀 */
    String DEFAULT_FORM_DATA_CACHE_PREFIX = "desform:default-form-data:";
    /** 默认表单数据缓存 TTL（秒）（30分钟） */
    long CACHE_TTL_SECONDS = 1800L;
    /** 默认深度 */
    int DEFAULT_DEPTH = 9;
    /** 默认重试次数 */
    int DEFAULT_RETRY_COUNT = 3;
    /** 组件配置 key */
    String WIDGET_CONFIG_KEY = "widgetConfig";
    /** 按钮 id key */
    String BUTTON_ID_KEY = "buttonId";
    String BUTTON_FORM_CONFIG_KEY = "buttonFormConfig";
    /** 错误页面模板路径 */
    String ERROR_TEMPLATE_PATH = "templates/desform/result/error.ftl";
    /** 验证码缓存前缀 */
    String VERIFY_CODE_CACHE_PREFIX = "desform:verifyCode:";
    /** 邮箱类型 */
    String EMAIL_TYPE = "email";
    /** 手机类型 */
    String PHONE_TYPE = "phone";
    /** 外部类型 */
    String EXTERNAL_TYPE = "external";
    /** 通知模式：总是通知 */
    String ALWAYS_MODE = "always";
    /** 邮件写通知 */
    String NOTICE_WRITE_EMAIL_KEY = "desform_notice_write_email";
    /** 微信写通知 */
    String NOTICE_WRITE_WECHAT_KEY = "desform_notice_write_wechat";
    /** 写通知通用 key */
    String NOTICE_WRITE_KEY = "desform_notice_write";
    /** 用户缓存 key 前缀 */
    String USER_INFO_CACHE_KEY = "sys:cache:desform:user_info::%s";
    /** 列表视图缓存 key 前缀 */
    String LIST_VIEW_CACHE_KEY = "sys:cache:desform:list_view_info::%s";
    /** 缓存 key 前缀 */
    String CACHE_PREFIX = "sys:cache:desform:";
    /** byCode 缓存 */
    String BY_CODE_CACHE_KEY = CACHE_PREFIX + "byCode";

    /**
     * An anonymous ArrayList subclass filled by its instance initializer with eight layout or
     * display types, kept in insertion order.
     */
    List<WidgetTypes> LAYOUT_WIDGET_TYPES = new ArrayList<>() {{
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
    String CREATE_DATE_COLUMN = "create_date";
    String TEXT_TYPE = "text";
    String FIELD_TYPE = "field";
    String CUSTOM_TYPE = "custom";
    /**
     * Begins with sys:desform: rather than CACHE_PREFIX, so keys built on it fall outside the
     * sys:cache:desform: namespace.
     */
    String AUTO_NUMBER_CACHE_PREFIX = "sys:desform:auto-number:";
    Integer ONE_FLAG_ALT = 1;
    Integer TWO_FLAG_ALT = 2;
    /**
     * Lies outside the Integer cache, so two separately boxed -1001 values are distinct objects;
     * compare with equals.
     */
    Integer NEGATIVE_THOUSAND_ONE = -1001;
    String AUTO_NUMBER_JSON_COLUMN = "auto_number_json";
    Integer STATUS_ZERO = 0;
    Integer STATUS_ONE = 1;
    Integer STATUS_TWO = 2;
    Integer STATUS_THREE = 3;
    Integer STATUS_FOUR = 4;
    String UPDATE_ACTION = "update";
    String VARIABLE_PATTERN_REGEX = "\\$([^$]+)\\$";
    /**
     * Compiled once and shareable across threads, though each use needs its own Matcher; in "a
     * $user$ b" group 1 is "user", and "$$" does not match because at least one non-dollar
     * character is required.
     */
    Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_PATTERN_REGEX);
    String PLACEHOLDER_REGEX = "\\$PH#([^$]+)\\$";
    /**
     * For "$PH#x1$" group 1 is "x1"; the same text also matches VARIABLE_PATTERN with group 1
     * "PH#x1", so the order in which the two are applied decides how it is read.
     */
    Pattern PLACEHOLDER_PATTERN = Pattern.compile(PLACEHOLDER_REGEX);
    String LINK_PATH_REGEX = "^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$";
    /**
     * Must match the whole string: "$[0].items[2].name" yields groups "0", "items", "2", "name";
     * group 2 is greedy, so "$[0].a[1].b[2].c" gives group 2 "a[1].b" and group 3 "2".
     */
    Pattern LINK_PATH_PATTERN = Pattern.compile(LINK_PATH_REGEX);
    /** 模式 0 */
    Integer MODE_ZERO = 0;
    /** 模式 1 */
    Integer MODE_ONE = 1;
    /**
     * Same text as MANY_VALUE_MODE.
     */
    String MANY_MODE = "many";
    String SAVE_ACTION = "save";
    String VIEW_ACTION = "view";
    String EXCEL_EXPORT_NAME = "designFormExcel";
    String DICT_TYPE = "dict";
    String FALSE_TEXT = "false";
    String TRUE_TEXT = "true";
    /** 触发流程 key */
    String TRIGGER_PROCESS_ACTION = "triggerProcess";
    /** 单选模式 */
    String SINGLE_MODE = "single";
    /** 多选模式 */
    String MANY_VALUE_MODE = "many";
    /** 当前日期标记 */
    String CURRENT_DATE_MARKER = "#D:CURRENT#";
    String PREFIX_TYPE = "prefix";
    String SUFFIX_TYPE = "suffix";
    /** 高级查询组 key */
    String SUPER_QUERY_GROUP_KEY = "superQueryGroup";
    /** 高级查询参数 key */
    String SUPER_QUERY_PARAMS_KEY = "superQueryParams";
    String QUERY_TYPE = "query";
    String FIXED_TYPE = "fixed";
    /** 关联记录临时数据 key */
    String LINK_RECORD_TEMP_DATA_KEY = "__LINK_RECORD_TEMP_DATA__";
    /** 临时前缀 */
    String TEMP_PREFIX = "temp-";
    /**
     * An immutable one-element list; add or remove throws UnsupportedOperationException.
     */
    List<WidgetTypes> AUTO_NUMBER_TYPES = Collections.singletonList(WidgetTypes.AUTO_NUMBER);
    String LIKE_PREFIX = "LIKE_";
    String SYS_USER_TABLE = "sys_user";
    /**
     * Same values as ENABLED_FLAG and DISABLED_FLAG.
     */
    Integer ONE_FLAG = 1;
    Integer ZERO_FLAG = 0;
}
