/*
 * Holds the firewall settings as a mutable bean with a getter and setter for each field. Before
 * any setter runs, dataSourceSafe and sqlParseSafe are false and sqlInjectionLevel is strict,
 * while lowCodeMode, tableDictMode and the IP list are null. Because the flags are Boolean
 * wrappers, a setter can make them null, so callers reading them should not unbox them blindly.
 */
package org.jeecg.modules.jmreport.config.oss.dto;

import java.util.List;

/**
 * 防火墙配置数据
 */
public class Firewall {

    /** SQL注入校验规则类型：严格模式 */
    private static final String SQL_INJECTION_LEVEL_STRICT = "strict";
    /**
     * Starts as false, not null, so unboxing it right after construction is fine.
     */
    private Boolean dataSourceSafe = false;
    private String lowCodeMode;
    private String tableDictMode;
    /** API数据源IP白名单 */
    private List<String> apiDsIpWhite;
    /** sql注入校验规则类型 */
    private String sqlInjectionLevel = SQL_INJECTION_LEVEL_STRICT;
    /** sql解析校验，默认等于false */
    private Boolean sqlParseSafe = false;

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

    public List<String> getApiDsIpWhite() {
        return apiDsIpWhite;
    }

    public void setApiDsIpWhite(List<String> apiDsIpWhite) {
        this.apiDsIpWhite = apiDsIpWhite;
    }

    public Boolean getSqlParseSafe() {
        return sqlParseSafe;
    }

    public void setSqlParseSafe(Boolean sqlParseSafe) {
        this.sqlParseSafe = sqlParseSafe;
    }

    /**
     * Lists every field by name, quoting the strings, so the current values can be read in one log
     * line.
     */
    @Override
    public String toString() {
        return "Firewall{" +
                "dataSourceSafe=" + dataSourceSafe +
                ", lowCodeMode='" + lowCodeMode + '\'' +
                ", tableDictMode='" + tableDictMode + '\'' +
                ", apiDsIpWhite=" + apiDsIpWhite +
                ", sqlInjectionLevel='" + sqlInjectionLevel + '\'' +
                ", sqlParseSafe=" + sqlParseSafe +
                '}';
    }
}
