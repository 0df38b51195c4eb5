/*
 * Shared constants for the form designer: Integer codes for status, mode, display and required
 * flags, type and key strings, view paths, cache-key prefixes and precompiled regexes. Interface
 * fields are implicitly public static final, so every member is a shared constant. The Integer
 * codes are boxed values, so compare them with equals. The Pattern fields are compiled once when
 * the interface initializes. Pattern objects are immutable, so any number of threads can use them
 * at once.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 在线表单设计器常量
 */
public interface DesignFormConstant {
    /**
     * 状态 开启
     */
    public static final Integer STATUS_ENABLED = 1;
    /**
     * 状态 关闭
     */
    public static final Integer STATUS_DISABLED = 0;

    /**
     * 模式 主表
     */
    public static final Integer MODE_PRIMARY = 1;

    /**
     * 模式 子表
     */
    public static final Integer MODE_SECONDARY = 2;

    /**
     * 模式 无
     */
    public static final Integer MODE_NONE = 0;

    /**
     * 显示
     */
    public static final Integer DISPLAY_VISIBLE = 1;

    /**
     * 不显示
     */
    public static final Integer DISPLAY_HIDDEN = 0;

    /**
     * 必填
     */

    public static final Integer REQUIRED_YES = 1;
    /**
     * 非必填
     */

    public static final Integer REQUIRED_NO = 2;

    /**
     * 模板分类
     */
    public static final String CATEGORY_TYPE = "category";

    /**
     * 表
     */
    public static final String TABLE_TYPE = "table";

    /**
     * 弹窗
     */
    public static final String POPUP_TYPE = "popup";

    /**
     * 模式 选择器
     */
    public static final String SELECT_TYPE = "select";

    /**
     * 报表
     */
    public static final String CGREPORT_TYPE = "cgreport";

    /**
     * 数据库字典
     */
    public static final String DATABASE_TYPE = "database";

    /**
     * Opaque text kept exactly as written; the same literal appears as ENCODED_TEXT in the Mongo
     * constants, so a change here needs the other checked.
     */
    public static final String ENCODED_VALUE = "W/feDCNtqeX2+mdvLFQQTiVokhFqe/cUL1phANZiiBus6WHMbLaNpohAOHcRUcV2g5N+kXlQGsV0FacOHZ00vA==";

    /**
     * Stored flag value; YES_TEXT is its display text and NO_FLAG its counterpart.
     */
    public static final String YES_FLAG = "Y";

    public static final String NO_FLAG = "N";

    /**
     * Display text for YES_FLAG; NO_TEXT below pairs with NO_FLAG.
     */
    public static final String YES_TEXT = "是";

    public static final String NO_TEXT = "否";

    /**
     * 临时数据ID
     */
    public static final String TEMP_ID_KEY = "ONLINE-DATA-TEMP-ID";

    /**
     * 表单设计器
     */
    public static final String DESIGN_FORM_VIEW_PATH = "desform/designForm";

    /**
     * 表单生成
     */
    public static final String FORM_GENERATE_PATH = "desform/formGenerate";
    /**
     * 默认表单数据
     */
    public static final String DEFAULT_FORM_DATA_KEY = "defaultFormData";

    /**
     * Key strings are matched by exact, case-sensitive value, so any rename must also change every
     * place that reads or writes the key.
     */
    public static final String WIDGET_CONFIG_KEY = "widgetConfig";

    public static final String BUTTON_ID_KEY = "buttonId";

    public static final String BUTTON_FORM_CONFIG_KEY = "buttonFormConfig";


    /**
     * 表单生成外部
     */
    public static final String FORM_GENERATE_EXTERNAL_PATH = "desform/formGenerateExternal";

    /**
     * 表单生成外部提交结果-成功
     */
    public static final String RESULT_SUCCESS_PATH = "desform/result/success";

    /**
     * 表单生成外部提交结果-失败
     */
    public static final String RESULT_ERROR_PATH = "desform/result/error";

    /**
     * 验证码缓存key
     */
    public static final String VERIFY_CODE_CACHE_PREFIX = "desform:verifyCode:";

    /**
     * 邮箱
     */
    public static final String EMAIL_TYPE = "email";

    /**
     * 手机
     */
    public static final String PHONE_TYPE = "phone";

    /**
     * 外部参数
     */
    public static final String EXTERNAL_TYPE = "external";

    /**
     * 总是频率
     */
    public static final String ALWAYS_MODE = "always";

    /**
     * 表单数据提交写入邮箱通知
     */
    public static final String NOTICE_WRITE_EMAIL_KEY = "desform_notice_write_email";

    /**
     * 表单数据提交写入微信通知
     */
    public static final String NOTICE_WRITE_WECHAT_KEY = "desform_notice_write_wechat";

    /**
     * 表单数据提交写入通知
     */
    public static final String NOTICE_WRITE_KEY = "desform_notice_write";

    /**
     * 缓存前缀
     */
    public static final String CACHE_PREFIX = "sys:cache:desform:";

    /**
     * 根据code缓存key
     */
    public static final String CACHE_BY_CODE_KEY = "sys:cache:desform:byCode";

    /**
     * 组件类型列表
     */
    public static final List<WidgetTypes> SUPPORTED_WIDGET_TYPES = new ArrayList<WidgetTypes>() {{
        // Double-brace initialization builds an anonymous ArrayList subclass whose initializer
        // runs these adds, giving eight entries in this order. The list stays mutable and static,
        // so a caller that adds or removes entries changes it for all users.
        add(WidgetTypes.GRID);
        add(WidgetTypes.CARD);
        add(WidgetTypes.TABS);
        add(WidgetTypes.TEXT);
        add(WidgetTypes.DIVIDER);
        add(WidgetTypes.BUTTON);
        add(WidgetTypes.BUTTONS);
        add(WidgetTypes.SUB_TABLE_DESIGN);
    }};

    /**
     * 字段类型 自动赋值- 编码
     */
    public static final String NUMBER_TYPE = "number";

    /**
     * 字段类型 自动赋值- 创建时间
     */
    public static final String CREATE_DATE_TYPE = "create_date";

    /**
     * 字段类型 自动赋值- 自定义字符串
     */
    public static final String TEXT_TYPE = "text";

    /**
     * 字段类型 自动赋值- 表单字段
     */
    public static final String FIELD_TYPE = "field";

    /**
     * 字段类型 自动赋值- 自定义javascript
     */
    public static final String CUSTOM_TYPE = "custom";

    /**
     * 编码缓存前缀
     */
    public static final String AUTO_NUMBER_CACHE_PREFIX = "sys:desform:auto-number:";

    /**
     * ACTION_ONE and ACTION_ONE_ALT both hold 1, and ACTION_TWO and ACTION_TWO_ALT both hold 2, so
     * an equals check cannot tell the members of each pair apart.
     */
    public static final Integer ACTION_ONE = 1;
    public static final Integer ACTION_TWO = 2;
    /**
     * Zero is a distinct code here, not the absence of a value; a null action matches none of
     * these constants.
     */
    public static final Integer ACTION_ZERO = 0;
    public static final Integer ACTION_ONE_ALT = 1;
    public static final Integer ACTION_TWO_ALT = 2;
    public static final Integer ACTION_THREE = 3;
    public static final Integer ACTION_FOUR = 4;
    /**
     * String action name, separate from the Integer codes above; compare it with equals.
     */
    public static final String UPDATE_ACTION = "update";

    /**
     * 变量正则 $xxx$
     */
    public static final String VARIABLE_PATTERN_TEXT = "\\$([^$]+)\\$";
    /**
     * Matches a variable wrapped in dollar signs: "$name$" gives group 1 "name". The body must be
     * non-empty and free of dollar signs, so "$$" does not match. Text such as "$PH#id$" also
     * matches here, with group 1 "PH#id", so the placeholder pattern must be tried first if the
     * two need to be told apart.
     */
    public static final Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_PATTERN_TEXT);

    /**
     * 占位符正则 $PH#xxx$
     */
    public static final String PLACEHOLDER_PATTERN_TEXT = "\\$PH#([^$]+)\\$";
    /**
     * Example: "$PH#userId$" gives group 1 "userId"; a plain "$userId$" does not match, because
     * the "PH#" prefix is required.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile(PLACEHOLDER_PATTERN_TEXT);

    /**
     * 带下标的字段正则 $[n].xx[m].yy
     */
    public static final String INDEXED_FIELD_PATTERN_TEXT = "^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$";
    /**
     * Compiled from a copy of the literal rather than from INDEXED_FIELD_PATTERN_TEXT, so editing
     * only the text constant leaves this pattern unchanged. Example: "$[0].items[2].price" gives
     * groups "0", "items", "2" and "price". The first .+ is greedy, so "$[0].a[1].b[2].c" gives
     * group 2 "a[1].b", group 3 "2" and group 4 "c".
     */
    public static final Pattern INDEXED_FIELD_PATTERN = Pattern.compile("^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$");

    /**
     * Integer scope codes; as boxed values they are compared with equals.
     */
    public static final Integer SCOPE_ZERO = 0;
    public static final Integer SCOPE_ONE = 1;


    /**
     * Same string as MANY_SELECT_TYPE, so the two cannot be distinguished by value.
     */
    public static final String MANY_TYPE = "many";

    /**
     * 保存
     */
    public static final String SAVE_ACTION = "save";

    /**
     * Excel表单设计
     */
    public static final String EXCEL_DESIGN_FORM_PATH = "designFormExcel";

    /**
     * 数据类型 数据字典
     */
    public static final String DICT_TYPE = "dict";

    /**
     * false
     */
    public static final String FALSE_TEXT = "false";

    /**
     * true
     */
    public static final String TRUE_TEXT = "true";

    /**
     * 触发流程
     */
    public static final String TRIGGER_PROCESS_ACTION = "triggerProcess";

    /**
     * 单选树
     */
    public static final String SINGLE_TYPE = "single";

    /**
     * 多选树
     */
    public static final String MANY_SELECT_TYPE = "many";


    /**
     * 占位符
     */
    public static final String CURRENT_RECORD_PLACEHOLDER = "#D:CURRENT#";

    /**
     * 前缀
     */
    public static final String PREFIX_KEY = "prefix";

    /**
     * 后缀
     */
    public static final String SUFFIX_KEY = "suffix";

    /**
     * 高级查询分组
     */
    public static final String SUPER_QUERY_GROUP_KEY = "superQueryGroup";

    /**
     * 高级查询条件
     */
    public static final String SUPER_QUERY_PARAMS_KEY = "superQueryParams";

    /**
     * 查询
     */
    public static final String QUERY_TYPE = "query";

    /**
     * 固定
     */
    public static final String FIXED_TYPE = "fixed";


    /**
     * 临时数据key
     */
    public static final String LINK_RECORD_TEMP_DATA_KEY = "__LINK_RECORD_TEMP_DATA__";

    /**
     * 临时前缀
     */
    public static final String TEMP_PREFIX = "temp-";

}
