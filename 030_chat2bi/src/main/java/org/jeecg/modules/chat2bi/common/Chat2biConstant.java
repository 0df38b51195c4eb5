/*
 * Holds the fixed values the chat-to-BI module shares: the admin name and keyword, the module's
 * role and permission codes, its datasource type, the default tenant id, mode and status strings,
 * query row limits, metric cache apply modes, the module's own tables, column names not counted as
 * metrics, and defaults for conversation titles. Everything here is a constant; nothing is
 * computed.
 */
package org.jeecg.modules.chat2bi.common;

/**
 * chat2bi 模块常量（固化值：角色编码、数据源类型、发布状态等）。
 */
public interface Chat2biConstant {

    /**
     * The username and the role keyword are separate constants with the same value, so changing
     * one leaves the other unchanged.
     */
    String ADMIN_USERNAME = "admin";
    String ADMIN_ROLE_KEYWORD = "admin";

    String ROLE_CODE_CHAT2BI = "chat2bi";
    String PERM_CODE_PERM_EDIT = "jimu:chat2bi:permEdit";

    String DATASOURCE_TYPE = "chat2bi";

    /**
     * Tenant id 0 is the default tenant.
     */
    Integer TENANT_ID_DEFAULT = 0;

    /**
     * MODE_CREATED and MODE_TENANT form their own set of mode values, separate from the
     * query-interface modes MODE_TABLE and MODE_SQL declared below.
     */
    String MODE_CREATED = "created";
    String MODE_TENANT = "tenant";

    String STATUS_ENABLED = "enabled";
    String STATUS_DISABLED = "disabled";

    /** 发布状态：已上线 */
    String STATUS_ONLINE = "online";
    /** 发布状态：草稿 */
    String STATUS_DRAFT = "draft";
    /** 发布状态：已下线 */
    String STATUS_OFFLINE = "offline";
    /** 发布状态：已发布 */
    String STATUS_PUBLISHED = "published";

    /** 查询接口 mode：表模式 */
    String MODE_TABLE = "table";
    /** 查询接口 mode：SQL 模式 */
    String MODE_SQL = "sql";

    /** 默认查询结果行数 */
    int DEFAULT_QUERY_LIMIT = 50;
    /** 查询结果行数下限 */
    int MIN_QUERY_LIMIT = 1;
    /** 查询结果行数上限 */
    int MAX_QUERY_LIMIT = 1000;

    /** 指标缓存应用模式：未应用 */
    String APPLY_NONE = "none";
    /** 指标缓存应用模式：时间应用 */
    String APPLY_TIME = "time";
    /** 指标缓存应用模式：筛选应用 */
    String APPLY_FILTER = "filter";

    /** chat2bi 模块自身的系统表 */
    String[] SYSTEM_TABLES = {
        "chat2bi_message", "chat2bi_conversation", "chat2bi_topic",
        "chat2bi_term", "chat2bi_table", "chat2bi_table_meta",
        "chat2bi_assistant", "chat2bi_domain", "chat2bi_report",
    };

    /** 不视为业务指标的列名（删除标志、状态、枚举、排序、租户、版本等） */
    String[] NON_METRIC_COLUMNS = {
        "del_flag", "is_deleted", "is_del", "deleted",
        "status", "state", "flag", "type", "category", "sex", "gender",
        "bpm_status", "is_enabled", "is_active", "is_locked",
        "is_default", "is_leaf", "is_root", "has_child",
        "sort_no", "order_no", "sort_order", "sort", "order_num",
        "tree_level", "tenant_id", "sys_org_code",
        "version", "revision", "opt_lock"
    };

    /**
     * A new conversation gets this title, and titles are limited to 100 characters.
     */
    String CONV_DEFAULT_TITLE = "新对话";
    int CONV_TITLE_MAX_LEN = 100;

}
