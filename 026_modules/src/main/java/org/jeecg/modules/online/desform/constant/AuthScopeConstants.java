package org.jeecg.modules.online.desform.constant;

/**
 * 权限范围常量
 */
public interface AuthScopeConstants {

    /**
     * 角色
     */
    String SCOPE_TYPE_ROLE = "1";

    /**
     * 部门
     */
    String SCOPE_TYPE_DEPART = "2";

    /**
     * 用户
     */
    String SCOPE_TYPE_USER = "3";

    /**
     * 数据key-角色
     */
    String ROLES_VALUE_KEY = "auth_scope_roles_val";

    /**
     * 数据key-部门
     */
    String DEPARTS_VALUE_KEY = "auth_scope_departs_val";

    /**
     * 数据key-用户
     */
    String USERS_VALUE_KEY = "auth_scope_users_val";
}
