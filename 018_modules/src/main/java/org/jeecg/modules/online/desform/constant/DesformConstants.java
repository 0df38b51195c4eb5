/*
 * Gathers the designer module's shared constants as implicitly public static final interface
 * fields: action names, status and flag codes, cache key prefixes, JSON keys, format strings and
 * regexes. The Integer codes reuse 0 to 4 under several names (ENABLED_STATUS and SINGLE_STATUS
 * are both 1), so only the name says which group a value belongs to. Keys ending in "::%s" are
 * String.format templates: USER_INFO_CACHE_KEY with "u1" becomes
 * "sys:cache:desform:user_info::u1". EXT_PUB_URL_PATTERN is unanchored, so find locates
 * "/desform/pub/abc" inside a longer path, with group 1 "pub" and group 2 "abc". TTL_SECONDS of
 * 1800 is thirty minutes.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @ClassName: 常量
 */
public interface DesformConstants {

    /** 新增api */
    String ADD_ACTION = "add";
    /** 启用状态 */
    Integer ENABLED_STATUS = 1;
    /** 禁用状态 */
    Integer DISABLED_STATUS = 0;
    /** 可见状态 */
    Integer VISIBLE_STATUS = 1;
    /** 隐藏状态 */
    Integer HIDDEN_STATUS = 2;
    /** 空 */
    Integer NONE_STATUS = 0;
    /** 单 */
    Integer SINGLE_STATUS = 1;
    /** 空 */
    Integer EMPTY_STATUS = 0;
    /** 第一步 */
    Integer FIRST_STATUS = 1;
    /** 第二步 */
    Integer SECOND_STATUS = 2;
    /** 分类类型 */
    String CATEGORY_TYPE = "category";
    /** 数据表类型 */
    String TABLE_TYPE = "table";
    /** 弹窗类型 */
    String POPUP_TYPE = "popup";
    /** 选择控件类型 */
    String SELECT_TYPE = "select";
    /** 报表类型 */
    String CGREPORT_TYPE = "cgreport";
    /** 数据库类型 */
    String DATABASE_TYPE = "database";
    
    /** 设计器列表分类加密规则 */
    String ENCRYPT_KEY = "e3e3XizseZqEy60FBEPwZv2PPj0YWeNCg/qkKdIXH87vKjfFihecoBb6koVRxxVfwzx+V/Qq/xzwTXaG8NtDVg==";

    /**
     * 是否
     */
    String YES_FLAG = "Y";
    /**
     * Paired with YES_FLAG as the one-letter code for a no answer; YES_TEXT and NO_TEXT are the
     * matching Chinese display words for yes and no.
     */
    String NO_FLAG = "N";
    String YES_TEXT = "是";
    String NO_TEXT = "否";
    
    /** request缓存key */
    String TEMP_DATA_ID_KEY = "ONLINE-DATA-TEMP-ID";
    /** 自定义赋值 */
    String DEFAULT_FORM_DATA_FIELD = "defaultFormData";
    /** 自定义赋值key */
    String DEFAULT_DATA_KEY = "defDataKey";
    /** 自定义数据前缀 */
    String DEFAULT_FORM_DATA_CACHE_PREFIX = "desform:default-form-data:";
    /** 自定义数据过期时间 */
    long TTL_SECONDS = 1800;
    /** 控制最大重试次数 */
    int MAX_RETRY_COUNT = 9;
    /** 最大批次 */
    int MAX_BATCH_SIZE = 3;
    /** 组件配置 */
    String WIDGET_CONFIG_KEY = "widgetConfig";
    /** 按钮id */
    String BUTTON_ID_KEY = "buttonId";
    /** 按钮表单配置 */
    String BUTTON_FORM_CONFIG_KEY = "buttonFormConfig";

    /** 错误模板路径 */
    String ERROR_TEMPLATE_PATH = "templates/desform/result/error.ftl";

    /**
     * 匹配外链 和 扩展链接正则
     */
    Pattern EXT_PUB_URL_PATTERN = Pattern.compile("/desform/(ext|pub)/([^/]+)");

    /**
     * 外链渲染链接路径标识
     */
    String PUB_PATH = "pub";
    /**
     * 离线表单配置字段
     */
    String CONFIG_KEY = "config";
    /**
     * 列表字段
     */
    String LIST_KEY = "list";
    /**
     * 选项字段
     */
    String OPTIONS_KEY = "options";
    /**
     * 是否允许外链key
     */
    String ALLOW_EXTERNAL_LINK_KEY = "allowExternalLink";
    /**
     * JS 源码key
     */
    String SOURCE_CODE_KEY = "sourceCode";
    /**
     * 短信与邮箱验证码缓存前缀
     */
    String VERIFY_CODE_CACHE_PREFIX = "desform:verifyCode:";
    /**
     * 邮箱
     */
    String EMAIL_TYPE = "email";
    /**
     * 手机
     */
    String PHONE_TYPE = "phone";
    /**
     * 外部收集者类型
     */
    String EXTERNAL_TYPE = "external";
    /**
     * 是否总是执行
     */
    String ALWAYS_MODE = "always";
    /**
     * 邮件通知表单写入配置
     */
    String NOTICE_WRITE_EMAIL_KEY = "desform_notice_write_email";
    /**
     * 企微通知表单写入配置
     */
    String NOTICE_WRITE_WECHAT_KEY = "desform_notice_write_wechat";
    /**
     * 表单写入配置key
     */
    String NOTICE_WRITE_KEY = "desform_notice_write";
    /**
     * 用户信息缓存
     */
    String USER_INFO_CACHE_KEY = "sys:cache:desform:user_info::%s";
    /**
     * 列表视图信息缓存
     */
    String LIST_VIEW_INFO_CACHE_KEY = "sys:cache:desform:list_view_info::%s";
    /**
     * 设计器缓存
     */
    String CACHE_ROOT_PREFIX = "sys:cache:desform:";

    /**
     * Concatenated when the interface is initialized, so it equals "sys:cache:desform:byCode" and
     * sits under the same root prefix as the other designer cache keys.
     */
    String BY_CODE_CACHE_KEY = CACHE_ROOT_PREFIX + "byCode";

    /**
     * 容器列表
     */
    List<WidgetTypes> CONTAINER_WIDGET_TYPES = new ArrayList<WidgetTypes>() {{
        // Built with double-brace initialization, an anonymous ArrayList subclass, so this shared
        // list is mutable and any add or remove by a caller changes it for every user of the
        // constant. Membership checks with contains work by enum identity:
        // contains(WidgetTypes.GRID) is true and contains(WidgetTypes.INPUT) is false.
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
     * 数字类型
     */
    String NUMBER_TYPE = "number";
    /**
     * 创建时间字段
     */
    String CREATE_DATE_COLUMN = "create_date";
    /**
     * 文本类型
     */
    String TEXT_TYPE = "text";
    /**
     * 当前字段类型
     */
    String FIELD_TYPE = "field";
    /**
     * 自定义类型
     */
    String CUSTOM_TYPE = "custom";
    /**
     * 编号缓存
     */
    String AUTO_NUMBER_CACHE_PREFIX = "sys:desform:auto-number:";
    /**
     * 第一个选项
     */
    Integer FIRST_OPTION = 1;
    /**
     * 第二个选项
     */
    Integer SECOND_OPTION = 2;
    /**
     * 默认特殊错误编码
     */
    Integer SPECIAL_ERROR_CODE = -1001;
    /**
     * 自动编号键
     */
    String AUTO_NUMBER_JSON_KEY = "auto_number_json";
    /**
     * 初始
     */
    Integer STATUS_INIT = 0;
    /**
     * 运行中
     */
    Integer STATUS_RUNNING = 1;
    /**
     * 暂停
     */
    Integer STATUS_PAUSED = 2;
    /**
     * 完成
     */
    Integer STATUS_DONE = 3;
    /**
     * 已取消
     */
    Integer STATUS_CANCELLED = 4;
    /**
     * 编辑api
     */
    String UPDATE_ACTION = "update";
    /** 变量占位符正则 */
    String VARIABLE_PATTERN_SOURCE = "\\$([^$]+)\\$";
    /**
     * Group 1 is the text between two dollar signs, so "$name$" gives "name". Because [^$]+ cannot
     * cross a dollar sign, repeated find calls on "$a$$b$" yield "a" and then "b".
     */
    Pattern VARIABLE_PATTERN = Pattern.compile(VARIABLE_PATTERN_SOURCE);
    /** 额外占位符正则 */
    String PLACEHOLDER_PATTERN_SOURCE = "\\$PH#([^$]+)\\$";
    /**
     * Group 1 is the text after $PH#, so "$PH#title$" gives "title". The same string also matches
     * VARIABLE_PATTERN with group 1 "PH#title", so which pattern is applied first decides how it
     * is read.
     */
    Pattern PLACEHOLDER_PATTERN = Pattern.compile(PLACEHOLDER_PATTERN_SOURCE);
    /**
     * 明细子表地址值解析
     */
    String ARRAY_FIELD_PATTERN_SOURCE = "^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$";
    /**
     * Splits a nested row address into four groups: "$[0].items[2].price" gives 0, items, 2 and
     * price. Because group 2 is greedy, "$[0].a[1].b[2].c" gives 0, "a[1].b", 2 and c.
     */
    Pattern ARRAY_FIELD_PATTERN = Pattern.compile(ARRAY_FIELD_PATTERN_SOURCE);
    /**
     * 默认模式
     */
    Integer DEFAULT_MODE = 0;
    /**
     * 替代模式
     */
    Integer ALT_MODE = 1;
    /**
     * 多
     */
    String MANY_TYPE = "many";
    /**
     * 保存api
     */
    String SAVE_ACTION = "save";
    /**
     * 详情api
     */
    String VIEW_ACTION = "view";
    /**
     * 设计表单excel
     */
    String DESIGN_FORM_EXCEL_KEY = "designFormExcel";
    /**
     * 字典类型
     */
    String DICT_TYPE = "dict";
    /**
     * false串
     */
    String FALSE_TEXT = "false";
    /**
     * true串
     */
    String TRUE_TEXT = "true";
    /**
     * 触发流程key
     */
    String TRIGGER_PROCESS_KEY = "triggerProcess";
    /**
     * 单类型
     */
    String SINGLE_TYPE = "single";
    /**
     * 多模式
     */
    String MANY_MODE = "many";

    String CURRENT_ROW_MARKER = "#D:CURRENT#";
    /**
     * 前缀
     */
    String PREFIX_KEY = "prefix";
    /**
     * 后缀
     */
    String SUFFIX_KEY = "suffix";
    /**
     * 超级查询
     */
    String SUPER_QUERY_GROUP_KEY = "superQueryGroup";
    /**
     * 超级查询参数
     */
    String SUPER_QUERY_PARAMS_KEY = "superQueryParams";

    /**
     * 查询类型
     */
    String QUERY_TYPE = "query";

    /**
     * 固定类型
     */
    String FIXED_TYPE = "fixed";

    /**
     * 关联记录表单, 临时数据
     */
    String LINK_RECORD_TEMP_DATA_KEY = "__LINK_RECORD_TEMP_DATA__";
    /**
     * temp-前缀
     */
    String TEMP_PREFIX = "temp-";

    // ---- 自动编号控件列表 ----
    List<WidgetTypes> AUTO_NUMBER_TYPES = Collections.singletonList(WidgetTypes.AUTO_NUMBER);
    /**
     * like前缀
     */
    String LIKE_PREFIX = "LIKE_";

    /**
     * 系统用户表
     */
    String SYS_USER_TABLE = "sys_user";

    /**
     * 启用标识
     */
    Integer ENABLED_FLAG_ON = 1;
    /**
     * 停用标识
     */
    Integer ENABLED_FLAG_OFF = 0;

    /**
     * 日期类型
     */
    String DATE_TYPE = "date";

    /**
     * 日期加法函数
     */
    String DATE_ADD_FUNCTION = "DATEADD";
    /**
     * 日期打印格式key
     */
    String DATE_PRINT_FORMAT_KEY = "datePrintFormat";
    /**
     * 时分格式串
     */
    String HOUR_MINUTE_FORMAT = "HH:mm";
    /**
     * 时分秒格式串
     */
    String HOUR_MINUTE_SECOND_FORMAT = "HH:mm:ss";
    /**
     * 计算类型
     */
    String CALC_TYPE = "calc";
}
