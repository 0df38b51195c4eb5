/*
 * Spring binds every property under the jeecg.jmreport prefix to the matching setter, so each
 * field keeps its initializer value, or null where there is none, until the configuration supplies
 * a value. Callers read settings through the getters. The saas flag is the one derived value: its
 * getter computes it from saasMode and ignores the stored field and its setter. toString builds a
 * log-friendly summary in which the signature secret appears only as a mask.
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
 * 报表基础配置，读取 jeecg.jmreport 下的配置项
 */
@Configuration(value = "jmReportBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {

    /**
     * 是否多租户SaaS模式
     * @deprecated 请使用 saasMode
     */
    @Deprecated
    private Boolean saas = false;

    /**
     * 多租户SaaS模式
     */
    private String saasMode;

    /**
     * 签名密钥串
     */
    private String signatureSecret = null;

    /**
     * 数据库密码密钥
     */
    private String dbSecretKey = null;

    /**
     * http导出接口的签名密钥
     */
    private String httpExportSignSecret = null;

    /**
     * 导出文件下载签名密钥
     */
    private String exportDownloadSignSecret = null;

    /**
     * 是否开启 httpExport 导出接口，默认关闭
     */
    private Boolean enableHttpExport = false;

    /**
     * 防火墙配置
     */
    private Firewall firewall;

    /**
     * 自定义前缀路径
     */
    private String customPrePath;

    /**
     * 列数
     */
    private Integer col;

    /**
     * 行数
     */
    private Integer row;
    
    /**
     * There is no initializer, so getPageSize returns null unless a list is configured. Each list
     * element is converted to an Integer during binding.
     */
    private List<Integer> pageSize;

    /**
     * There is no default, so this stays null when the property is absent.
     */
    private String datasource;
    /**
     * Each list element binds as its own key/value map, so the keys in each paper entry are
     * whatever the configuration provides. The list is null if unset.
     */
    private List<Map<String, Object>> printPaper;

    /**
     * 是否开启自动保存
     */
    private Boolean autoSave;

    /**
     * 自动保存的执行时间间隔
     */
    private Long interval;

    /**
     * API类接口基地址
     */
    private String apiBasePath;

    /**
     * 报表每页默认显示笔数
     */
    private Integer pageSizeNumber = 10000;

    /**
     * 报表请求超时时间
     */
    private Integer connectTimeout;

    /**
     * 报表请求最大连接数
     */
    private Integer maxConnections = 5;

    /**
     * 导出超时时间(单位毫秒)
     */
    private Long exportTimeout = 600000L;

    /**
     * 导出Excel模式，默认 fast
     */
    private String exportExcelPattern = "fast";

    /**
     * 是否禁用导出
     */
    private Boolean exportDisabled = false;

    /**
     * 选值框每次显示的条目数默认是10条
     */
    public Integer selectShowTotal = 10;

    /**
     * 打印回调地址
     */
    private String printCallBackUrl;

    /**
     * 是否支持查询全部. 默认 否.
     */
    private Boolean enableQueryAll = false;


    /**
     * 是否开启 saveAs 另存为打开模式
     */
    private Boolean enableSaveAsOpen  = false ;
    
    /**
     * 最大数据行数
     */
    private Integer maxDataRows = 100000;

    /**
     * 高德地图 API 配置
     */
    private GaoDeApi gaoDeApi;
    
    /**
     * This is a nested object bound from the sub-keys of gao-de-api (or gaoDeApi) under the
     * prefix. It stays null when that block is absent.
     */
    public GaoDeApi getGaoDeApi() {
        return gaoDeApi;
    }

    public void setGaoDeApi(GaoDeApi gaoDeApi) {
        this.gaoDeApi = gaoDeApi;
    }
    
    /**
     * col and row have no defaults, so these getters can return null. A caller that unboxes them
     * into an int would throw NullPointerException.
     */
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

    /**
     * autoSave and interval have no initializers, so both are null unless configured. No unit or
     * range check happens here.
     */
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

    /**
     * This returns 10000 unless configuration overrides it. Any Integer is accepted, including
     * zero or negative values, because the setter performs no check.
     */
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

    /**
     * The default is 5 connections. connectTimeout has no default and may be null.
     */
    public Integer getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(Integer maxConnections) {
        this.maxConnections = maxConnections;
    }

    /**
     * The default of 600000 ms is 600 seconds, which is 10 minutes.
     */
    public Long getExportTimeout() {
        return exportTimeout;
    }

    public void setExportTimeout(Long exportTimeout) {
        this.exportTimeout = exportTimeout;
    }

    /**
     * This returns "fast" unless overridden. The setter stores any string, so unknown patterns are
     * not rejected here.
     */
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

    /**
     * This is false by default, so exporting stays available unless the property is set to true.
     */
    public Boolean getExportDisabled() {
        return exportDisabled;
    }

    public void setExportDisabled(Boolean exportDisabled) {
        this.exportDisabled = exportDisabled;
    }

    /**
     * The default is 10 entries.
     */
    public Integer getSelectShowTotal() {
        return selectShowTotal;
    }

    public void setSelectShowTotal(Integer selectShowTotal) {
        this.selectShowTotal = selectShowTotal;
    }

    /**
     * This is null by default. toString never prints the raw value, only a mask when it is
     * non-empty.
     */
    public String getSignatureSecret() {
        return signatureSecret;
    }

    public void setSignatureSecret(String signatureSecret) {
        this.signatureSecret = signatureSecret;
    }

    public String getDbSecretKey() {
        return dbSecretKey;
    }

    public void setDbSecretKey(String dbSecretKey) {
        this.dbSecretKey = dbSecretKey;
    }

    public String getHttpExportSignSecret() {
        return httpExportSignSecret;
    }

    public void setHttpExportSignSecret(String httpExportSignSecret) {
        this.httpExportSignSecret = httpExportSignSecret;
    }

    /**
     * 获取导出文件下载签名密钥
     */
    public String getExportDownloadSignSecret() {
        return exportDownloadSignSecret;
    }

    public void setExportDownloadSignSecret(String exportDownloadSignSecret) {
        this.exportDownloadSignSecret = exportDownloadSignSecret;
    }

    /**
     * This is false by default, so the flag is off unless the property is explicitly set to true.
     */
    public Boolean getEnableHttpExport() {
        return enableHttpExport;
    }

    public void setEnableHttpExport(Boolean enableHttpExport) {
        this.enableHttpExport = enableHttpExport;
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

    /**
     * This accepts any string. Only the exact value "created" makes getSaas report true.
     */
    public String getSaasMode() {
        return saasMode;
    }

    public void setSaasMode(String saasMode) {
        this.saasMode = saasMode;
    }

    /**
     * saasMode 为 created 时视为开启多租户SaaS模式
     */
    public Boolean getSaas() {

        // "created".equals(saasMode) is already false for null, so the result depends only on an
        // exact, case-sensitive match. For example, "created" gives true, while "Created", "" or
        // an unset value gives false.
        if( OkConvertUtils.isNotEmpty(saasMode) && "created".equals(saasMode)){
            return true;
        }
        // Every other saasMode value lands here, including an unset one. This means a saas=true
        // property has no effect, because setSaas discards its argument.
        return false;
    }

    /**
     * 不再生效，取值由 saasMode 决定
     */
    public void setSaas(Boolean saas) {

    }
    /**
     * This is false unless configured.
     */
    public Boolean getEnableQueryAll() {
        return enableQueryAll;
    }

    public void setEnableQueryAll(Boolean enableQueryAll) {
        this.enableQueryAll = enableQueryAll;
    }

    /**
     * This is false unless configured.
     */
    public Boolean getEnableSaveAsOpen() {
        return enableSaveAsOpen;
    }

    public void setEnableSaveAsOpen(Boolean enableSaveAsOpen) {
        this.enableSaveAsOpen = enableSaveAsOpen;
    }

    /**
     * This returns 100000 unless overridden. No upper or lower bound is enforced here.
     */
    public Integer getMaxDataRows() {
        return maxDataRows;
    }

    public void setMaxDataRows(Integer maxDataRows) {
        this.maxDataRows = maxDataRows;
    }

    /**
     * Only the fields named in the string appear. dbSecretKey, httpExportSignSecret,
     * exportDownloadSignSecret, enableHttpExport, exportTimeout and the saas flag are left out.
     */
    @Override
    public String toString() {
        // signatureSecret prints as "******" when non-empty and as an empty string otherwise. The
        // string fields go through OkConvertUtils.getString, while Integer, Boolean, list and
        // object fields are concatenated directly, so an unset one prints as "null".
        return "JmReportBaseConfig{" +
                ", saasMode=" + saasMode +
                ", signatureSecret='" + (OkConvertUtils.isNotEmpty(signatureSecret) ? "******" : "") + '\'' +
                ", customPrePath='" + OkConvertUtils.getString(customPrePath) + '\'' +
                ", col=" + col +
                ", row=" + row +
                ", pageSize=" + pageSize +
                ", datasource='" + OkConvertUtils.getString(datasource)+ '\'' +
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
