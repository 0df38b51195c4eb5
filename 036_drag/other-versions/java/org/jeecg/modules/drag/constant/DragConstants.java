/*
 * Shared constants for the drag module: HTTP status codes, small integer values, request header
 * names, SaaS mode keys, sort directions, import type keys, status and flag strings, a handler
 * parameter key and a Redis topic name. Every field declared in an interface is implicitly public,
 * static and final, so the modifiers written on only some of them change nothing.
 * DragIndexController statically imports CREATED_MODE, TENANT_MODE and ERROR_MSG_KEY from here.
 */
package org.jeecg.modules.drag.constant;

public interface DragConstants {

    /**
     * Both integers hold 2, while STATUS_ZERO_TEXT below is the string "0", so the int and the
     * text constant are not interchangeable values.
     */
    int STATUS_ZERO = 2;
    int FLAG_ONE = 2;

    /**
     * 服务器错误
     */
    Integer HTTP_SERVER_ERROR = 500;
    /**
     * 未找到
     */
    Integer HTTP_NOT_FOUND = 404;
    /**
     * 请求成功
     */
    Integer HTTP_OK = 200;
    /**
     * 510
     */
    Integer HTTP_NOT_EXTENDED = 510;
    /**
     * INTEGER 1
     */
    Integer INTEGER_ONE = 1;
    /**
     * INTEGER 0
     */
    Integer INTEGER_ZERO = 0;
    /**
     * INTEGER 2
     */
    Integer INTEGER_TWO = 2;

    /**
     * LOGIN TOKEN
     */
    public String ACCESS_TOKEN_HEADER = "X-Access-Token";

    /**
     * API签名
     */
    public String SIGN_HEADER = "X-Sign";

    /**
     * 时间戳
     */
    public String TIMESTAMP_HEADER = "X-TIMESTAMP";

    /**
     * 租户ID
     */
    public String TENANT_ID_HEADER = "X-Tenant-Id";

    /**
     * 创建模式
     */
    public String CREATED_MODE = "created";

    /**
     * 租户模式
     */
    public String TENANT_MODE = "tenant";

    /**
     * 用户编码（系统变量）
     */
    static final String SYS_USER_CODE_VARIABLE = "SYSTEM_VARIABLE__SYS_USER_CODE";

    /**
     * 字典文本后缀
     */
    static final String DICT_TEXT_SUFFIX = "_dictText";

    /**
     * 升序
     */
    static final String SORT_ASC = "ASC";

    /**
     * 降序
     */
    static final String SORT_DESC = "DESC";

    /**
     * 转发协议请求头
     */
    static final String FORWARDED_SCHEME_HEADER = "X-Forwarded-Scheme";
    /**
     * Companion to X-Forwarded-Scheme; both are proxy headers that name the scheme of the original
     * request.
     */
    static final String FORWARDED_PROTO_HEADER = "X-Forwarded-Proto";

    /**
     * 类型 - 备份
     */
    static final String BACKUP_TYPE = "backup";
    /**
     * 类型 - 覆盖
     */
    static final String COVER_TYPE = "cover";

    /**
     * 返回错误信息key
     */
    static final String ERROR_MSG_KEY = "errorMsg";

    /**
     * These codes are strings, so they must be compared with equals against string columns or
     * parameters, not against the Integer constants above.
     */
    static final String STATUS_SEVEN = "7";

    static final String STATUS_ONE = "1";

    static final String STATUS_ZERO_TEXT = "0";

    /**
     * FLAG_ONE_ALT, FLAG_ONE_ALT_2 and STATUS_ONE all hold "1", so an equals check cannot tell
     * which of them a value came from.
     */
    static final String FLAG_ONE_ALT = "1";

    static final String FLAG_ONE_ALT_2 = "1";

    /**
     * 处理器参数名称
     */
    static final String HANDLER_NAME_KEY = "handlerName";

    /**
     * redis topic 名称
     */
    static final String REDIS_TOPIC_NAME = "drag_redis_topic";

}
