/*
 * Binds the properties under jeecg.jmreport.automate into one Spring bean holding the python
 * interpreter path and a nested export section, and also turns on Spring's async and
 * scheduled-task support for the application.
 */
package org.jeecg.modules.jmreport.automate.conf;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

/**
 * 积木报表自动化配置
 */
@EnableAsync
@EnableScheduling
@Data
@Component("jimuRepAutomateConfigBean")
@ConfigurationProperties(prefix = "jeecg.jmreport.automate")
public class AutomateConfigBean {

    /**
     * python目录
     */
    String pyPath;

    /**
     * Created eagerly so the nested section is never null when no export keys are set; binding
     * then fills its fields.
     */
    ExportConfig export = new ExportConfig();

    @Override
    public String toString() {
        return "JimuRepAutomateConfigBean(pyPath=" + getPyPath() + ", export=" + getExport() + ")";
    }

    /**
     * Bound from the export sub-keys; expired stays 3 unless a value is configured.
     */
    @Data
    public static class ExportConfig {

        /**
         * 自动化导出决策文件相关配置
         */
        String jimuViewPath;

        /**
         * 自动化导出下载目录相关配置
         */
        String downloadPath;

        /**
         * 自动化导出下载目录过期时间
         */
        int expired = 3;

        @Override
        public String toString() {
            return "JimuRepAutomateConfigBean.Export(jimuViewPath=" + getJimuViewPath() + ", downloadPath="
                    + getDownloadPath() + ", expired=" + getExpired() + ")";
        }
    }
}
