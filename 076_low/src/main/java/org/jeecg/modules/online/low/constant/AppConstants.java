/*
 * Holds shared constants for the low-app module. LOW_APP_ID_KEY names the request parameter that
 * LowAppFilter injects, and the rest are app types, menu types, permission names, flag values and
 * a cache key prefix.
 */
package org.jeecg.modules.online.low.constant;

/**
 * app模块常量值
 */
public interface AppConstants {

    /**
     * 通信标识
     */
    String LOW_APP_ID_HEADER = "X-Low-App-ID";

    /**
     * 通信标识
     */
    String LOW_APP_ID_KEY = "lowAppId";

    /**
     * 数值类型常量
     */
    Integer ZERO_VALUE = 0;
    Integer ONE_VALUE = 1;

    /**
     * app类型
     */
    String EASY_TYPE = "easy";
    String SUPER_TYPE = "super";

    /**
     * 应用菜单类型
     * 1.数据表 2.数据表记录 3.二开按钮
     */
    String TABLE_TYPE = "table";
    /**
     * The menu types follow the numbered order in the comment above: table, record, button.
     */
    String RECORD_TYPE = "record";
    String BUTTON_TYPE = "button";

    /**
     * 管理员角色
     */
    String ADMIN_ROLE = "admin";

    /**
     * 权限类型
     */
    String PERMISSION_CREATE = "create";
    String PERMISSION_READ = "read";
    String PERMISSION_UPDATE = "update";
    String PERMISSION_DELETE = "delete";
    String PERMISSION_ALL = "all";
    String PERMISSION_JOIN = "join";
    String PERMISSION_OWN = "own";
    String PERMISSION_READONLY = "readonly";

    /**
     * 删除标记
     */
    Integer ONE_FLAG = 1;

    /**
     * 表单设计器按编码缓存的key前缀
     */
    String CACHE_KEY_DESFORM_BY_CODE = "sys:cache:desform:byCode::";

}
