/*
 * Holds the report module's settings, which Spring Boot binds from properties under jeecg.jmreport
 * and exposes as the bean jmReportBaseConfig, read by the category controller for saasMode.
 * Binding goes through the setters. A field with an initializer keeps it as its default when its
 * property is absent, and a field without one stays null. The SaaS flag is not stored: getSaas
 * derives it from saasMode, and setSaas drops its input. toString masks the signature secret's
 * value.
 */
package org.jeecg.modules.jmreport.config;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.jeecg.modules.jmreport.config.vo.GaoDeApi;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The explicit bean name lets other beans refer to this one by name. Relaxed binding maps keys
 * such as jeecg.jmreport.saas-mode onto saasMode.
 */
@Configuration("jmReportBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {

    /**
     * 已废弃，是否SaaS由 saasMode 决定
     */
    @Deprecated
    private Boolean saas = false;

    /**
     * SaaS模式配置：空 或者 created
     */
    private String saasMode;

    /**
     * 签名密钥串
     */
    private String signatureSecret = null;

    /**
     * 安全防火墙
     */
    private Firewall firewall;

    /**
     * 自定义前缀
     */
    private String customPrePath;

    /**
     * 配置横向页码
     */
    private Integer col;

    /**
     * Has no initializer, so getRow returns null unless the property is set. The same holds for
     * col, datasource, printPaper and the other fields left without a default.
     */
    private Integer row;

    /**
     * Bound from a list property, for example entries 10, 20 and 30 become three Integer elements.
     */
    private List<Integer> pageSize;

    private String datasource;

    /**
     * Each paper is bound as a loose map, so no key is checked when the properties are read.
     */
    private List<Map<String, Object>> printPaper;

    private Boolean autoSave;

    private Long interval;

    private String apiBasePath;

    /**
     * Defaults to 10000 when jeecg.jmreport.page-size-number is absent.
     */
    private Integer pageSizeNumber = 10000;

    /**
     * No initializer, so it is null when unset, unlike maxConnections below.
     */
    private Integer connectTimeout;

    /**
     * Defaults to 5. An explicit property value replaces it through setMaxConnections.
     */
    private Integer maxConnections = 5;

    /**
     * Defaults to 600000 when the property is absent.
     */
    private Long exportTimeout = 600000L;

    /**
     * Defaults to the text fast.
     */
    private String exportExcelPattern = "fast";

    private Boolean exportDisabled = false;

    /**
     * Unlike the other fields this one is public, so it can be read and written directly as well
     * as through its getter and setter. Defaults to 10.
     */
    public Integer selectShowTotal = 10;

    /**
     * Printed in full by toString, unlike signatureSecret.
     */
    private String printCallBackUrl;

    private Boolean enableQueryAll = false;

    private Boolean enableSaveAsOpen = false;

    /**
     * Defaults to 100000 when the property is absent.
     */
    private Integer maxDataRows = 100000;

    /**
     * A nested object whose own properties bind under jeecg.jmreport.gao-de-api.
     */
    private GaoDeApi gaoDeApi;

    public GaoDeApi getGaoDeApi() {
        return gaoDeApi;
    }

    public void setGaoDeApi(GaoDeApi gaoDeApi) {
        this.gaoDeApi = gaoDeApi;
    }

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    public List<Integer> getPageSize() {
        return pageSize;
    }

    public void setPageSize(List<Integer> pageSize) {
        this.pageSize = pageSize;
    }

    public List<Map<String, Object>> getPrintPaper() {
        return printPaper;
    }

    public void setPrintPaper(List<Map<String, Object>> printPaper) {
        this.printPaper = printPaper;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public Boolean getAutoSave() {
        return autoSave;
    }

    public void setAutoSave(Boolean autoSave) {
        this.autoSave = autoSave;
    }

    public Long getInterval() {
        return interval;
    }

    public void setInterval(Long interval) {
        this.interval = interval;
    }

    public String getApiBasePath() {
        return apiBasePath;
    }

    public void setApiBasePath(String apiBasePath) {
        this.apiBasePath = apiBasePath;
    }

    public Integer getPageSizeNumber() {
        return pageSizeNumber;
    }

    public void setPageSizeNumber(Integer pageSizeNumber) {
        this.pageSizeNumber = pageSizeNumber;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Integer getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    public Long getExportTimeout() {
        return exportTimeout;
    }

    public void setExportTimeout(Long exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    public String getExportExcelPattern() {
        return exportExcelPattern;
    }

    public void setExportExcelPattern(String exportExcelPattern) {
        this.exportExcelPattern = exportExcelPattern;
    }

    public String getCustomPrePath() {
        return customPrePath;
    }

    public void setCustomPrePath(String customPrePath) {
        this.customPrePath = customPrePath;
    }

    public Boolean getExportDisabled() {
        return exportDisabled;
    }

    public void setExportDisabled(Boolean exportDisabled) {
        this.exportDisabled = exportDisabled;
    }

    public Integer getSelectShowTotal() {
        return selectShowTotal;
    }

    public void setSelectShowTotal(Integer selectShowTotal) {
        this.selectShowTotal = selectShowTotal;
    }

    public String getSignatureSecret() {
        return signatureSecret;
    }

    public void setSignatureSecret(String signatureSecret) {
        this.signatureSecret = signatureSecret;
    }

    public String getPrintCallBackUrl() {
        return printCallBackUrl;
    }

    public void setPrintCallBackUrl(String printCallBackUrl) {
        this.printCallBackUrl = printCallBackUrl;
    }

    public Integer getRow() {
        return row;
    }

    public void setRow(Integer row) {
        this.row = row;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public void setFirewall(Firewall firewall) {
        this.firewall = firewall;
    }

    public String getSaasMode() {
        return saasMode;
    }

    public void setSaasMode(String saasMode) {
        this.saasMode = saasMode;
    }

    /**
     * Derived rather than stored. For example, saasMode created gives true, while null, empty or
     * tenant give false. The deprecated saas field is never read.
     */
    public Boolean getSaas() {
        if (OkConvertUtils.isNotEmpty(saasMode) && "created".equals(saasMode)) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the value and discards it, so a configured jeecg.jmreport.saas changes nothing and
     * the private saas field stays false.
     */
    public void setSaas(Boolean saas) {
        //废弃属性
    }

    public Boolean getEnableQueryAll() {
        return enableQueryAll;
    }

    public void setEnableQueryAll(Boolean enableQueryAll) {
        this.enableQueryAll = enableQueryAll;
    }

    public Boolean getEnableSaveAsOpen() {
        return enableSaveAsOpen;
    }

    public void setEnableSaveAsOpen(Boolean enableSaveAsOpen) {
        this.enableSaveAsOpen = enableSaveAsOpen;
    }

    public Integer getMaxDataRows() {
        return maxDataRows;
    }

    public void setMaxDataRows(Integer maxDataRows) {
        this.maxDataRows = maxDataRows;
    }

    @Override
    public String toString() {
        // Prints signatureSecret as six asterisks when it is non-empty and as an empty quoted
        // string otherwise, so its value never appears in the output.
        return "JmReportBaseConfig{," +
                " saasMode=" + saasMode +
                ", signatureSecret='" + (OkConvertUtils.isNotEmpty(signatureSecret) ? "******" : "") + '\'' +
                ", customPrePath='" + OkConvertUtils.getString(customPrePath) + '\'' +
                ", col=" + col +
                ", row=" + row +
                ", pageSize=" + pageSize +
                ", datasource='" + OkConvertUtils.getString(datasource) + '\'' +
                ", printPaper=" + printPaper +
                ", autoSave=" + autoSave +
                ", interval=" + interval +
                ", apiBasePath='" + OkConvertUtils.getString(apiBasePath) + '\'' +
                ", pageSizeNumber=" + pageSizeNumber +
                ", connectTimeout=" + connectTimeout +
                ", maxConnections=" + maxConnections +
                ", exportExcelPattern='" + OkConvertUtils.getString(exportExcelPattern) + '\'' +
                ", exportDisabled=" + exportDisabled +
                ", selectShowTotal=" + selectShowTotal +
                ", printCallBackUrl='" + OkConvertUtils.getString(printCallBackUrl) + '\'' +
                ", firewall='" + firewall + '\'' +
                ", enableQueryAll='" + enableQueryAll + '\'' +
                ", enableSaveAsOpen='" + enableSaveAsOpen + '\'' +
                ", maxDataRows=" + maxDataRows +
                ", gaoDeApi=" + gaoDeApi +
                '}';
    }
}
