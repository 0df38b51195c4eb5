package com.altetor.report.common.constant;

/**
 * Mybatis 常量字段配置
 */
public class MybatisFillConstant {
    /* 创建时间 */
    public static final String CREATE_TIME = "createTime";

    /* 更新时间 */
    public static final String UPDATE_TIME = "updateTime";

    /* 删除标记 */
    public static final String DELETE_FLAG = "deleteFlag";

    /*租户code*/
    public static final String ORG_CODE = "orgCode";

    /*租户根Id*/
    public static final String TENENT_ID = "tenentId";

    /* 创建人 */
    public static final String CREATE_BY = "createBy";

    /* 操作者 */
    public static final String UPDATE_BY = "updateBy";
}
