/*
 * Holds a process-wide SaaS-mode flag in one static field, null until setSaas is called.
 */
package org.jeecg.modules.jmreport.common.util;

public class JimuReportRepository {

    /**
     * 是否SaaS模式
     */
    static Boolean saas;

    public static Boolean getSaas() {
        return saas;
    }
    public static void setSaas(Boolean saas) {
        JimuReportRepository.saas = saas;
    }
}
