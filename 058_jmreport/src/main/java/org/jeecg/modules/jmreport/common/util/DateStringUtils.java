package org.jeecg.modules.jmreport.common.util;

import org.jeecg.modules.jmreport.config.JmReportBaseConfig;

/**
 * Settings the AI skill scripts are started with: the report's signature secret and the cell
 * where a generated table starts ({@code jeecg.jmreport.display-row}/{@code display-col}, unset
 * gives null).
 */
public class DateStringUtils {

    public static String getSignatureSecret() {
        return JimuSpringContextUtils.getBean(JmReportBaseConfig.class).getSignatureSecret();
    }

    public static Integer getDisplayRow() {
        return JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("jeecg.jmreport.display-row", Integer.class);
    }

    public static Integer getDisplayCol() {
        return JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("jeecg.jmreport.display-col", Integer.class);
    }
}
