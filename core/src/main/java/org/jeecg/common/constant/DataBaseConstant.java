package org.jeecg.common.constant;

/**
 * 数据库上下文常量
 */
public interface DataBaseConstant {

    /**
     * The system variables a URL may carry as #{key}: the names that JwtUtil.getUserSystemData answers.
     */
    String[] SYSTEM_KEYS = {"sysDate", "sysTime", "tenantId", "sysUserCode", "sysUserName", "sysOrgCode", "sysOrgId", "sysMultiOrgCode"};
}
