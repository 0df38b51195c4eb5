/*
 * Shared constants for the drag module: numeric codes, HTTP header names, field names, model keys
 * such as errorMsg, and the Redis message topic name. Being interface fields, they are implicitly
 * public, static and final.
 */
package org.jeecg.modules.drag.constant;

/**
 * 公共常量类
 */
public interface DragCommonConstants {

    int TYPE_TWO = 2;
    int TYPE_TWO_ALT = 2;

    /**
     * HTTP-style status codes, with 510 as a code outside the standard set.
     */
    Integer INTERNAL_ERROR_CODE = 500;
    Integer NOT_FOUND_CODE = 404;
    Integer OK_CODE = 200;
    Integer CUSTOM_ERROR_CODE = 510;

    Integer ONE_VALUE = 1;
    Integer ZERO_VALUE_INT = 0;
    Integer TWO_VALUE_INT = 2;

    /**
     * Request Header 访问令牌
     */
    String ACCESS_TOKEN_HEADER_NAME = "X-Access-Token";
    /**
     * Header names for request signature, timestamp and tenant id.
     */
    String SIGN_HEADER = "X-Sign";
    String TIMESTAMP_HEADER = "X-TIMESTAMP";
    String TENANT_HEADER = "X-Tenant-Id";
    String CREATED_FIELD = "created";
    String TENANT_FIELD = "tenant";
    String SYSTEM_USER_CODE_VAR = "SYSTEM_VARIABLE__SYS_USER_CODE";
    String DICT_TEXT_SUFFIX = "_dictText";
    String SORT_ASC_VALUE = "ASC";
    String SORT_DESC_VALUE = "DESC";
    String FORWARDED_SCHEME_HEADER = "X-Forwarded-Scheme";
    /**
     * Names of the two modes, backup and cover.
     */
    String BACKUP_MODE = "backup";
    String COVER_MODE = "cover";
    /**
     * Model key under which the share checks and error.ftl pass the error message.
     */
    String ERROR_MSG_KEY = "errorMsg";
    String SEVEN_FLAG = "7";
    String ONE_FLAG = "1";
    String ZERO_FLAG = "0";
    String ONE_FLAG_A = "1";
    String ONE_FLAG_B = "1";
    String ONE_FLAG_C = "1";

    String HANDLER_NAME_KEY = "handlerName";

    /**
     * drag消息主题
     */
    String DRAG_REDIS_TOPIC = "drag_redis_topic";
}
