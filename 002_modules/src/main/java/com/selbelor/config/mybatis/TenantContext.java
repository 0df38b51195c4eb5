package com.selbelor.config.mybatis;

/** The account (tenant) of the current request: the program's tenant of the request. */
public class TenantContext {

    public static String getTenant() {
        return org.jeecg.common.config.TenantContext.getTenant();
    }
}
