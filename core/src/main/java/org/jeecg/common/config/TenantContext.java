package org.jeecg.common.config;

/**
 * The tenant of the current request (set from the request's tenant header), per thread.
 */
public class TenantContext {

    private static final ThreadLocal<String> TENANT = new InheritableThreadLocal<>();

    public static void setTenant(String tenant) {
        TENANT.set(tenant);
    }

    public static String getTenant() {
        return TENANT.get();
    }

    public static void clear() {
        TENANT.remove();
    }
}
