/*
 * Binds the automated-report settings under jeecg.jmreport.automate into one component, with the
 * export settings in a nested Export object under the export sub-key. The same class also turns on
 * Spring's asynchronous method execution and scheduled task processing for the application
 * context. Export's constructor supplies defaults, and binding replaces only the keys that appear
 * in configuration. The outer equals, hashCode and toString delegate to Export's own versions, so
 * a change to the nested fields affects both levels.
 */
package org.jeecg.modules.jmreport.automate.conf;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Component;

@EnableAsync
@EnableScheduling
@Component("jimuRepAutomateConfigBean")
@ConfigurationProperties(prefix = "jeecg.jmreport.automate")
public class JimuRepAutomateConfigBean {

    /**
     * With relaxed binding, either jeecg.jmreport.automate.py-path or pyPath in configuration
     * reaches setPyPath.
     */
    String pyPath;

    /**
     * Created eagerly so the binder can fill the existing instance from export.* keys, and
     * getExport returns non-null unless setExport(null) is called.
     */
    Export export = new Export();

    public String getPyPath() {
        return pyPath;
    }

    public Export getExport() {
        return export;
    }

    public void setPyPath(String pyPath) {
        this.pyPath = pyPath;
    }

    public void setExport(Export export) {
        this.export = export;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof JimuRepAutomateConfigBean)) return false;
        JimuRepAutomateConfigBean other = (JimuRepAutomateConfigBean) o;
        if (!other.canEqual((Object) this)) return false;
        java.lang.String this$pyPath = this.getPyPath();
        java.lang.String other$pyPath = other.getPyPath();
        if (this$pyPath == null ? other$pyPath != null : !this$pyPath.equals(other$pyPath)) return false;
        Export this$export = this.getExport();
        Export other$export = other.getExport();
        // Delegates to Export.equals, so two configs differ as soon as any nested export setting
        // differs.
        if (this$export == null ? other$export != null : !this$export.equals(other$export)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof JimuRepAutomateConfigBean;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final java.lang.Object $pyPath = this.getPyPath();
        result = result * PRIME + ($pyPath == null ? 43 : $pyPath.hashCode());
        final Export $export = this.getExport();
        result = result * PRIME + ($export == null ? 43 : $export.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "JimuRepAutomateConfigBean(pyPath=" + this.getPyPath() + ", export=" + this.getExport() + ")";
    }

    /**
     * Nested settings bound from jeecg.jmreport.automate.export.*; equals and hashCode cover all
     * seven fields, the four primitives first and then the three strings.
     */
    public static class Export {
        String jimuViewPath;
        String downloadPath;
        int expired;

        int timeout;

        String pluginDomain;
        boolean jobUsePlugin;

        boolean enableAutoExport;

        /**
         * The defaults apply before binding, so a configuration that omits expired keeps 30, while
         * one that sets export.timeout=20 replaces only the 10. Both flags read false unless
         * configured true.
         */
        public Export() {
            // 默认值
            this.expired = 30;
            this.timeout = 10;
            this.jobUsePlugin = false;
            this.enableAutoExport = false;
        }

        public String getJimuViewPath() {
            return jimuViewPath;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public int getExpired() {
            return expired;
        }

        public int getTimeout() {
            return timeout;
        }

        public String getPluginDomain() {
            return pluginDomain;
        }

        public boolean isJobUsePlugin() {
            return jobUsePlugin;
        }

        public boolean isEnableAutoExport() {
            return enableAutoExport;
        }

        public void setJimuViewPath(String jimuViewPath) {
            this.jimuViewPath = jimuViewPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        public void setExpired(int expired) {
            this.expired = expired;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public void setPluginDomain(String pluginDomain) {
            this.pluginDomain = pluginDomain;
        }

        public void setJobUsePlugin(boolean jobUsePlugin) {
            this.jobUsePlugin = jobUsePlugin;
        }

        public void setEnableAutoExport(boolean enableAutoExport) {
            this.enableAutoExport = enableAutoExport;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Export)) return false;
            Export other = (Export) o;
            if (!other.canEqual((Object) this)) return false;
            // Primitive fields compare directly with !=; only the String fields below need the
            // null-aware check.
            if (this.getExpired() != other.getExpired()) return false;
            if (this.getTimeout() != other.getTimeout()) return false;
            if (this.isJobUsePlugin() != other.isJobUsePlugin()) return false;
            if (this.isEnableAutoExport() != other.isEnableAutoExport()) return false;
            java.lang.String this$jimuViewPath = this.getJimuViewPath();
            java.lang.String other$jimuViewPath = other.getJimuViewPath();
            if (this$jimuViewPath == null ? other$jimuViewPath != null : !this$jimuViewPath.equals(other$jimuViewPath))
                return false;
            java.lang.String this$downloadPath = this.getDownloadPath();
            java.lang.String other$downloadPath = other.getDownloadPath();
            if (this$downloadPath == null ? other$downloadPath != null : !this$downloadPath.equals(other$downloadPath))
                return false;
            java.lang.String this$pluginDomain = this.getPluginDomain();
            java.lang.String other$pluginDomain = other.getPluginDomain();
            if (this$pluginDomain == null ? other$pluginDomain != null : !this$pluginDomain.equals(other$pluginDomain))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof Export;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getExpired();
            result = result * PRIME + this.getTimeout();
            // A boolean folds in as 79 for true and 97 for false. With the defaults (expired 30,
            // timeout 10, both flags false) the first four steps give 89, 5261, 310496 and
            // 18319361. The later steps overflow int range, which Java arithmetic wraps around
            // without error.
            result = result * PRIME + (this.isJobUsePlugin() ? 79 : 97);
            result = result * PRIME + (this.isEnableAutoExport() ? 79 : 97);
            final java.lang.Object $jimuViewPath = this.getJimuViewPath();
            result = result * PRIME + ($jimuViewPath == null ? 43 : $jimuViewPath.hashCode());
            final java.lang.Object $downloadPath = this.getDownloadPath();
            result = result * PRIME + ($downloadPath == null ? 43 : $downloadPath.hashCode());
            final java.lang.Object $pluginDomain = this.getPluginDomain();
            result = result * PRIME + ($pluginDomain == null ? 43 : $pluginDomain.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "JimuRepAutomateConfigBean.Export(jimuViewPath=" + this.getJimuViewPath() + ", downloadPath=" + this.getDownloadPath() + ", expired=" + this.getExpired() + ", timeout=" + this.getTimeout() + ", pluginDomain=" + this.getPluginDomain() + ", jobUsePlugin=" + this.isJobUsePlugin() + ", enableAutoExport=" + this.isEnableAutoExport() + ")";
        }
    }
}
