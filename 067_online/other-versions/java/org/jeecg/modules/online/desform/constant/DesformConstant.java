/*
 * Shared constants for the design-form module: status and flag codes, view paths, Redis and cache
 * key prefixes, auto-number settings, link-record options, and precompiled regular expressions for
 * field and placeholder references. As interface fields, every member is implicitly public, static
 * and final. The two lists and three Patterns are built once, when the interface is initialised.
 * Pattern instances are immutable, so each caller creates its own Matcher from the shared one.
 */
package org.jeecg.modules.online.desform.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 常量
 */
public interface DesformConstant {

    Integer IS_MOBILE_VIEW_Y = 1;
    Integer IS_MOBILE_VIEW_N = 0;

    Integer DESFORM_TYPE_MV = 1;
    Integer DESFORM_TYPE_SV = 2;

    Integer ROUTE_STATUS_0 = 0;
    Integer ROUTE_STATUS_1 = 1;

    Integer AUTH_STATUS_0 = 0;
    Integer AUTH_STATUS_1 = 1;
    Integer AUTH_STATUS_2 = 2;

    /**
     * 选择树设置数据来源：分类字典
     */
    String SELECT_TREE_DATA_FROM_1 = "category";
    /**
     * 选择树设置数据来源：表
     */
    String SELECT_TREE_DATA_FROM_2 = "table";

    String TABLE_DICT_STYLE_1 = "popup";
    String TABLE_DICT_STYLE_2 = "select";

    String TABLE_DICT_QUERY_SCOPE_1 = "cgreport";
    String TABLE_DICT_QUERY_SCOPE_2 = "database";
    String TABLE_DICT_QUERY_SCOPE_SECRET_KEY_2 = "e3e3XizseZqEy60FBEPwZv2PPj0YWeNCg/qkKdIXH87vKjfFihecoBb6koVRxxVfwzx+V/Qq/xzwTXaG8NtDVg==";


    /**
     * Y and N codes are kept next to their Chinese display labels, so a stored flag and its shown
     * text can be mapped in either direction.
     */
    String FLAG_Y = "Y";
    String FLAG_N = "N";
    String FLAG_Y_TEXT = "是";
    String FLAG_N_TEXT = "否";

    /**
     * 数据新增的临时ID
     */
    String ONLINE_DATA_TEMP_ID = "ONLINE-DATA-TEMP-ID";

    /**
     * The VIEW_PATH_ entries are view paths, while VIEW_FORM_ and VIEW_LIST_ entries are plain key
     * names despite sharing the VIEW_ prefix.
     */
    String VIEW_PATH_DESIGN = "desform/designForm";
    String VIEW_PATH_GENERATE = "desform/formGenerate";
    String VIEW_FORM_DEFAULT_FORM_DATA = "defaultFormData";
    String VIEW_FORM_DEFAULT_WIDGET_CONFIG = "widgetConfig";
    String VIEW_LIST_CUSTOM_BUTTONID = "buttonId";
    String VIEW_LIST_CUSTOM_BUTTON_FORM_CONFIG = "buttonFormConfig";
    String VIEW_PATH_GENERATE_EXTERNAL = "desform/formGenerateExternal";
    String VIEW_PATH_SUCCESS = "desform/result/success";
    String VIEW_PATH_ERROR = "desform/result/error";

    /**
     * Ends with a colon, so appending an identifier yields a namespaced Redis key such as
     * desform:verifyCode:<suffix>.
     */
    String VERIFY_CODE_REDIS_KEY = "desform:verifyCode:";
    String VERIFY_CODE_TYPE_EMAIL = "email";
    String VERIFY_CODE_TYPE_PHONE = "phone";

    /**
     * 仅外部链接样式下发送（针对外部链接填写方式发送通知）
     */
    String NOTICE_MODE_EXTERNAL = "external";
    String NOTICE_MODE_ALWAYS = "always";

    /**
     * Template codes for notifications over three channels; the markdown template is the only one
     * without a channel suffix.
     */
    String NOTICE_TEMPLATE_EMAIL = "desform_notice_write_email";
    String NOTICE_TEMPLATE_WECHAT = "desform_notice_write_wechat";
    String NOTICE_TEMPLATE_MARKDOWN = "desform_notice_write";

    /**
     * 缓存key
     */
    String CACHE_KEY = "sys:cache:desform:";
    /**
     * Built by concatenation, so it evaluates to sys:cache:desform:byCode and stays under the
     * CACHE_KEY namespace.
     */
    String CACHE_BY_CODE = CACHE_KEY + "byCode";

    /**
     * 不需要保存值的字段类型
     */
    List<WidgetTypes> WIDGET_NOT_VALUE_FIELDS = new ArrayList<WidgetTypes>(){{
        // The eight entries are added in the instance initializer of an anonymous ArrayList
        // subclass when the interface initialises. They cover layout and display widgets such as
        // grid, card, tabs and buttons, and membership is tested against WidgetTypes constants.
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
     * 自动编号类型-数字
     */
    String AUTO_NUMBER_TYPE_NUMBER = "number";

    /**
     * 自动编号类型-创建时间
     */
    String AUTO_NUMBER_TYPE_CREATE_DATE = "create_date";

    /**
     * 自动编号类型-文本
     */
    String AUTO_NUMBER_TYPE_TEXT = "text";

    /**
     * 自动编号类型-指定字段
     */
    String AUTO_NUMBER_TYPE_FIELD = "field";
    /**
     * 自动编号类型-自定义格式
     */
    String AUTO_NUMBER_FORMAT_CUSTOM = "custom";

    /**
     * 自动编号 redis key 前缀
     */
    String AUTO_NUMBER_REDIS_KEY = "sys:desform:auto-number:";
    /**
     * 自动编号生成方式-创建单据
     */
    Integer AUTO_NUMBER_MODE_1 = 1;
    /**
     * 自动编号生成方式-保存单据
     */
    Integer AUTO_NUMBER_MODE_2 = 2;

    /**
     * 重新计算方式：不重置
     */
    Integer AUTO_NUMBER_RESET_TYPE_NONE = 0;
    /**
     * 重新计算方式：每天
     */
    Integer AUTO_NUMBER_RESET_TYPE_DAY = 1;

    /**
     * 重新计算方式：每周
     */
    Integer AUTO_NUMBER_RESET_TYPE_WEEK = 2;
    /**
     * 重新计算方式：每月
     */
    Integer AUTO_NUMBER_RESET_TYPE_MONTH = 3;
    /**
     * 重新计算方式：每年
     */
    Integer AUTO_NUMBER_RESET_TYPE_YEAR = 4;

    /**
     * 操作 更新
     */
    String ACTION_UPDATE = "update";
    /**
     * 公式正则
     */
    String FIELD_REGEX = "\\$([^$]+)\\$";

    /**
     * Group 1 is the text between a pair of dollar signs. In $price$*$qty$, successive find calls
     * yield price and then qty. Because [^$]+ stops at the next $, one reference never spans into
     * another, and $$ with nothing between the signs does not match.
     */
    Pattern FIELD_PATTERN = Pattern.compile(FIELD_REGEX);

    /**
     * 赋值表达式占位值正则
     */
    String PLACE_REGEX = "\\$PH#([^$]+)\\$";
    /**
     * Matches only references carrying the PH# marker: $PH#total$ captures total, while a plain
     * $total$ does not match.
     */
    Pattern PLACE_PATTERN = Pattern.compile(PLACE_REGEX);

    /**
     * 子表数据处理（转换表达式数据、自动编号字段处理） 子表字段正则
     * 子表的测试数据：
     * $[1]._jointTable_1[1].d7u7[1]._jointTable_2[1].drop_down
     * $[0]._jointTable_1[1].d7u7[0]._jointTable_2[0].drop_down
     * $[4]._jointTable_1[1].d7u7
     * d7u7[1]._jointTable_2[1].drop_down
     */
    String TRANSL_SUB_MODEL_REGEX = "^\\$\\[(\\d+)]\\.(.+)\\[(\\d+)]\\.(.+)$";
    /**
     * The groups are outer index, path, inner index and field. For $[4]._jointTable_1[1].d7u7 they
     * are 4, _jointTable_1, 1 and d7u7. Because (.+) is greedy, deeper paths split at the last
     * [n]. segment, so $[1]._jointTable_1[1].d7u7[1]._jointTable_2[1].drop_down gives 1,
     * _jointTable_1[1].d7u7[1]._jointTable_2, 1 and drop_down. The d7u7[1]... sample lacks the
     * leading $[ and does not match.
     */
    Pattern TRANSL_SUB_MODEL_PATTERN = Pattern.compile(TRANSL_SUB_MODEL_REGEX);

    /**
     * 数据状态： 存在
     */
    Integer DATA_EXIST = 0;
    /**
     * 数据状态： 已删除
     */
    Integer DATA_DELETE = 1;

    /**
     * 关联记录选择方式-多选
     */
    String LINK_RECORD_MULTI_SELECT = "many";

    /**
     * 填写方式 - 仅保存
     */
    String LINK_FIELD_SAVE_TYPE = "save";

    String UPLOAD_BIZ_PATH = "designFormExcel";

    /**
     * 数据来源：字典
     */
    String REMOTE_TYPE_DICT = "dict";

    /**
     * 静态数据
     */
    String REMOTE_TYPE_STATIC = "false";

    /**
     * 远程数据
     */
    String REMOTE_TYPE_REMOTE = "true";

    /**
     * 触发流程id
     */
    String TRIGGER_PROCESS = "triggerProcess";

    /**
     * 关联记录显示方式 - 单条显示
     */
    String LINK_RECORD_MODE_SINGLE = "single";

    /**
     * 关联记录显示方式 - 多条显示
     */
    String LINK_RECORD_MODE_MANY = "many";

    /**
     *当前登录人标识
     */
    String CURRENT_LOGIN_EXPRESS = "#D:CURRENT#";

    /**
     * 定位 单位位置
     */
    String UNIT_POSITION_PREFIX = "prefix";
    /**
     * Counterpart of UNIT_POSITION_PREFIX; together the two values name where a unit label sits
     * relative to the value.
     */
    String UNIT_POSITION_SUFFIX = "suffix";

    /**
     * 高级查询分组key
     */
    String SUPER_QUERY_GROUP_KEY = "superQueryGroup";
    /**
     * 高级查询key
     */
    String SUPER_QUERY_KEY = "superQueryParams";

    /**
     * 默认值类型 - 查询当前登录用户
     */
    String REF_TABLE_DEF_VAL_TYPE_QUERY = "query";

    /**
     * 默认值类型 - 指定值
     */
    String REF_TABLE_DEF_VAL_TYPE_FIXED = "fixed";

    /**
     * 关联其他表-临时数据key
     */
    String LINK_RECORD_TEMP_DATA_KEY = "__LINK_RECORD_TEMP_DATA__";

    /**
     * 关联其他表-临时数据ID前缀
     */
    String LINK_RECORD_TEMP_DATA_PREFIX = "temp-";

    /**
     * 是否要强制重新计算的字段
     */
    List<WidgetTypes> FORCE_RECALC_TYPES = Collections.singletonList(WidgetTypes.AUTO_NUMBER);

}
