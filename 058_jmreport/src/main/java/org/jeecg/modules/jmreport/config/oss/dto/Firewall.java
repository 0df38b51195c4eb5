/*
 * Holds the data-security settings as a plain bean with a getter and setter per field. No method
 * reads or combines fields, so each getter returns the field default or the last value set.
 * Defaults are false for the two safe flags and apiDsIpCheck, true for allowLocalAddress, strict
 * for the injection level, and null for the rest. The two deprecated properties sit beside their
 * replacements, and their getters carry deprecation metadata naming the new keys under
 * jeecg.jmreport.firewall.
 */
package org.jeecg.modules.jmreport.config.oss.dto;

import java.util.List;

import org.springframework.boot.context.properties.DeprecatedConfigurationProperty;

/**
 * 数据安全管理配置类
 *
 */
public class Firewall {
    /**
     * 是否校验数据源地址合法性
     */
    private Boolean dataSourceSafe=false;

    /**
     * SQL解析加入安全规则
     */
    private Boolean sqlParseSafe=false;

    /**
     *  低代码开发模式 dev:支持开发 prod:仅作为展示系统,不提供任何编辑功能
     */
    private String lowCodeMode;
    /**
     * 字典表规则 dic:仅能从字典表选择 dicSql:能选择字典表和SQL,SQL从安全变量取 sql:仅能从SQL中选择
     */
    private String tableDictMode;
    /**
     *
     * API数据集合 IP白名单
     */
    @Deprecated
    private List<String> apiDsIpWhite;
    /**
     * API数据集合 是否启用IP检查
     */
    @Deprecated
    private Boolean apiDsIpCheck=false;

    /**
     * 是否允许访问本地内网地址（127.0.0.1、localhost、内网IP段等）
     * 默认为 true，设为 false 后仅允许白名单中的地址
     */
    private Boolean allowLocalAddress = true;

    /**
     *允许访问的地址白名单
     */
    private List<String> localAddressWhiteList;

    /** SQL注入检测级别：
     *"off"-关闭检测、
     *"rule"-仅规则检测、
     *"full"-规则+语法分析、
     *"strict"-最严格检测
     */
    private String sqlInjectionLevel="strict";

    /**
     * 报表数据集执行的重试次数
     */
    private Integer numberOfRetries;

    /**
     * Any string is accepted here; nothing checks it against the four documented levels.
     */
    public String getSqlInjectionLevel() {
        return sqlInjectionLevel;
    }

    public void setSqlInjectionLevel(String sqlInjectionLevel) {
        this.sqlInjectionLevel = sqlInjectionLevel;
    }

    public Boolean getDataSourceSafe() {
        return dataSourceSafe;
    }

    public void setDataSourceSafe(Boolean dataSourceSafe) {
        this.dataSourceSafe = dataSourceSafe;
    }

    public String getLowCodeMode() {
        return lowCodeMode;
    }

    public void setLowCodeMode(String lowCodeMode) {
        this.lowCodeMode = lowCodeMode;
    }

    public String getTableDictMode() {
        return tableDictMode;
    }

    public void setTableDictMode(String tableDictMode) {
        this.tableDictMode = tableDictMode;
    }

    /**
     * @deprecated 请改用 {@link #getLocalAddressWhiteList()}，本方法仅为向下兼容保留
     */
    @Deprecated
    @DeprecatedConfigurationProperty(replacement = "jeecg.jmreport.firewall.local-address-white-list", reason = "参数改名为 localAddressWhiteList，旧参数仍兼容")
    public List<String> getApiDsIpWhite() {
        // Returns only the old list, with no merging into localAddressWhiteList here. The
        // annotation lets the configuration-metadata processor mark this key deprecated and point
        // to its replacement.
        return apiDsIpWhite;
    }

    /**
     * @deprecated 请改用 {@link #setLocalAddressWhiteList(List)}
     */
    @Deprecated
    public void setApiDsIpWhite(List<String> apiDsIpWhite) {
        this.apiDsIpWhite = apiDsIpWhite;
    }

    /**
     * @deprecated 请改用 {@link #getAllowLocalAddress()}（含义相反：apiDsIpCheck=true 等同于 allowLocalAddress=false）
     */
    @Deprecated
    @DeprecatedConfigurationProperty(replacement = "jeecg.jmreport.firewall.allow-local-address", reason = "参数改名为 allowLocalAddress（含义相反：apiDsIpCheck=true 等同于 allowLocalAddress=false），旧参数仍兼容")
    public Boolean getApiDsIpCheck() {
        // The defaults agree under the inverted meaning: apiDsIpCheck false corresponds to
        // allowLocalAddress true.
        return apiDsIpCheck;
    }

    /**
     * @deprecated 请改用 {@link #setAllowLocalAddress(Boolean)}
     */
    @Deprecated
    public void setApiDsIpCheck(Boolean apiDsIpCheck) {
        this.apiDsIpCheck = apiDsIpCheck;
    }

    public Boolean getAllowLocalAddress() {
        return allowLocalAddress;
    }

    /**
     * A null argument is stored as is, replacing the default of true.
     */
    public void setAllowLocalAddress(Boolean allowLocalAddress) {
        this.allowLocalAddress = allowLocalAddress;
    }

    /**
     * Returns null, not an empty list, when no whitelist is configured.
     */
    public List<String> getLocalAddressWhiteList() {
        return localAddressWhiteList;
    }

    public void setLocalAddressWhiteList(List<String> localAddressWhiteList) {
        this.localAddressWhiteList = localAddressWhiteList;
    }

    public Boolean getSqlParseSafe() {
        return sqlParseSafe;
    }

    public void setSqlParseSafe(Boolean sqlParseSafe) {
        this.sqlParseSafe = sqlParseSafe;
    }

    /**
     * No default is given, so this is null until set.
     */
    public Integer getNumberOfRetries() {
        return numberOfRetries;
    }

    public void setNumberOfRetries(Integer numberOfRetries) {
        this.numberOfRetries = numberOfRetries;
    }

    @Override
    public String toString() {
        // Covers all ten fields and quotes the three string ones. Lists print through their own
        // toString, so whitelist entries appear in the output.
        return "Firewall{" +
                "dataSourceSafe=" + dataSourceSafe +
                ", lowCodeMode='" + lowCodeMode + '\'' +
                ", tableDictMode='" + tableDictMode + '\'' +
                ", apiDsIpWhite=" + apiDsIpWhite +
                ", apiDsIpCheck=" + apiDsIpCheck +
                ", allowLocalAddress=" + allowLocalAddress +
                ", localAddressWhiteList=" + localAddressWhiteList +
                ", sqlInjectionLevel='" + sqlInjectionLevel + '\'' +
                ", sqlParseSafe=" + sqlParseSafe +
                ", numberOfRetries=" + numberOfRetries +
                '}';
    }
}
