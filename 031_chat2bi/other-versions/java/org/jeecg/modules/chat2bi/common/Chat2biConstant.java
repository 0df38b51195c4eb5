/*
 * Groups the constants the module shares: user and role codes, mode and status strings, query row
 * limits, dynamic-condition kinds, the module's own table names, and numeric column names that
 * must not be treated as metrics. Because this is an interface, every field is implicitly public,
 * static and final.
 */
package org.jeecg.modules.chat2bi.common;

/**
 * Chat2BI 全局常量：模式/状态、查询限制等
 */
public interface Chat2biConstant {

    /** 管理员用户名 */
    String ADMIN_USERNAME = "admin";

    /** 管理员角色识别关键字 */
    String ADMIN_ROLE_KEYWORD = "admin";

    /** chat2bi 系统角色编码 */
    String ROLE_CODE_CHAT2BI = "chat2bi";

    /** 授权编辑页菜单权限码 */
    String PERM_CODE_PERM_EDIT = "jimu:chat2bi:permEdit";

    /** 智能问数统一数据源标识 */
    String DATASOURCE_TYPE = "chat2bi";

    /** 默认租户 ID */
    Integer TENANT_ID_DEFAULT = 0;

    // ==================== 模式 ====================
    String MODE_CREATED = "created";
    /**
     * Chat2biSaasContext declares the same two mode values separately, so a change here must be
     * repeated there.
     */
    String MODE_TENANT = "tenant";

    // ==================== 状态 ====================
    String STATUS_ENABLED = "enabled";
    /**
     * Chat2biAssistantServiceImpl.save writes the literal "online" rather than STATUS_ONLINE, so
     * that value must stay unchanged.
     */
    String STATUS_DISABLED = "disabled";
    String STATUS_ONLINE = "online";
    String STATUS_DRAFT = "draft";
    String STATUS_OFFLINE = "offline";
    String STATUS_PUBLISHED = "published";

    // ==================== 配置模式 ====================
    String MODE_TABLE = "table";
    /**
     * These two values select table-based or SQL-based configuration.
     */
    String MODE_SQL = "sql";

    // ==================== 查询限制 ====================
    int DEFAULT_QUERY_LIMIT = 50;
    /**
     * Together with DEFAULT_QUERY_LIMIT, these bounds give a row limit range of 1 to 1000
     * inclusive, and the default of 50 falls inside it.
     */
    int MIN_QUERY_LIMIT = 1;
    int MAX_QUERY_LIMIT = 1000;

    // ==================== 动态条件 ====================
    String APPLY_NONE = "none";
    /**
     * Three kinds of dynamic condition: none, a time condition, or a filter condition.
     */
    String APPLY_TIME = "time";
    String APPLY_FILTER = "filter";

    // ==================== 系统表名 ====================
    String[] SYSTEM_TABLES = {
        "chat2bi_message", "chat2bi_conversation", "chat2bi_topic",
        "chat2bi_term", "chat2bi_table", "chat2bi_table_meta",
        "chat2bi_assistant", "chat2bi_domain"
    };

    // ==================== 数值列中不应作为度量的列名 ====================
    String[] NON_METRIC_COLUMNS = {
        // 逻辑删除/软删除标志
        "del_flag", "is_deleted", "is_del", "deleted",
        // 状态类
        "status", "state", "flag", "type", "category",
        // 性别/布尔/枚举字典类
        "sex", "gender", "bpm_status", "is_enabled", "is_active",
        "is_locked", "is_default", "is_leaf", "is_root", "has_child",
        // 排序字段
        "sort_no", "order_no", "sort_order", "sort", "order_num",
        // 树形结构层级
        "tree_level",
        // 租户/多租户
        "tenant_id", "sys_org_code",
        // 版本/乐观锁
        "version", "revision", "opt_lock"
    };

    // ==================== AI 会话默认标题 ====================
    String CONV_DEFAULT_TITLE = "新对话";
    /**
     * Upper bound on the length of a conversation title; the default title above is well within
     * it.
     */
    int CONV_TITLE_MAX_LEN = 100;
}
