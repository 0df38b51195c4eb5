/*
 * Shared constants for low-code apps: the header and parameter that carry the app id, enable
 * flags, modes, permission types, role and permission codes, data scopes and cache keys.
 */
package org.jeecg.modules.online.low.constant;

/**
 * 常量定义
 *
 */
public interface LowAppConstants {

    /**
     * 请求头参数，传递应用ID
     */
    String HEADER_APP_ID = "X-Low-App-ID";

    /**
     * 请求参数
     */
    String LOW_APP_ID_PARAM = "lowAppId";


    /** 禁用状态 */
    Integer DISABLED = 0;

    /** 启用状态 */
    Integer ENABLED = 1;

    String EASY_MODE = "easy";
    String SUPER_MODE = "super";

    String TABLE_TYPE = "table"; // 表字段授权
    String RECORD_TYPE = "record"; // 数据权限
    String BUTTON_TYPE = "button"; // 操作权限

    String ADMIN_ROLE = "admin";

    /** 角色创建权限 */
    String PERM_CREATE = "create";
    /** 角色读权限 */
    String PERM_READ = "read";
    /** 角色更新权限 */
    String PERM_UPDATE = "update";
    /** 角色删除权限 */
    String PERM_DELETE = "delete";

    /** 数据权限-全部数据 */
    String SCOPE_ALL = "all";
    /** 数据权限-关联查询 */
    String SCOPE_JOIN = "join";
    /** 数据权限-本人数据 */
    String SCOPE_OWN = "own";

    /** 字段权限-只读 */
    String PERM_READONLY = "readonly";
    
    /**
     * Same value as ENABLED, kept as a separate default.
     */
    Integer ENABLED_DEFAULT = 1;

    /**
     * Cache key prefixes: the desform key ends in "::" and the drag-page key in ":", so a code or
     * id is appended directly.
     */
    String CACHE_KEY_DESFORM_BY_CODE = "sys:cache:desform:byCode::";

    String CACHE_KEY_DRAG_PAGE = "drag:cache:page:";

    /**
     * A format pattern rather than a prefix: String.format fills %s with the app id, so "abc"
     * gives sys:cache:lowapp:app_info::abc.
     */
    String CACHE_KEY_LOWAPP_INFO = "sys:cache:lowapp:app_info::%s";

}
