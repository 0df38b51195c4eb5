/*
 * Holds report settings that Spring Boot binds from properties under jeecg.jmreport, registered as
 * the bean jmReportBaseConfig. Other code reads them through getters; in this document the
 * signature interceptor reads getFirewall and getSignatureSecret and falls back to Environment
 * properties when they return null. Fields without an initial value stay null until bound, while
 * pageSizeNumber, exportExcelPattern, exportDisabled and selectShowTotal start with defaults. The
 * saas field is never read: getSaas derives its answer from saasMode alone.
 */
package org.jeecg.modules.jmreport.config;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The prefix maps, for example, jeecg.jmreport.signatureSecret to setSignatureSecret and the
 * jeecg.jmreport.firewall properties to the nested Firewall object.
 */
@Configuration("jmReportBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {

    /**
     * 旧的saas开关（已弃用，由saasMode决定）
     */
    @Deprecated
    private Boolean saas = false;

    /**
     * 租户模式（created时开启saas）
     */
    private String saasMode;

    /**
     * 签名密钥串
     */
    private String signatureSecret = null;

    /**
     * 防火墙
     */
    private Firewall firewall;

    /**
     * 自定义路径前缀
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
     * 分页大小选项
     */
    private List<Integer> pageSize;
    /**
     * 数据源
     */
    private String datasource;
    /**
     * 打印纸张设置
     */
    private List<Map<String, Object>> printPaper;
    /**
     * 自动保存
     */
    private Boolean autoSave;
    /**
     * 时间间隔
     */
    private Long interval;

    /**
     * API基础路径
     */
    private String apiBasePath;

    /**
     * 默认查询10000条
     */
    private Integer pageSizeNumber = 10000;

    /**
     * API连接超时时间
     */
    private Integer connectTimeout;

    /**
     * 导出excel模式，默认fast
     */
    private String exportExcelPattern = "fast";

    /**
     * 是否禁用导出(true禁用、false启用)
     */
    private Boolean exportDisabled = false;

    /**
     * Unlike the other settings this field is public, so it can be read or changed directly as
     * well as through its getter and setter; it defaults to 10.
     */
    public Integer selectShowTotal = 10;

    /**
     * 打印回调地址
     */
    private String printCallBackUrl;

    public Integer getCol() {
        return col;
    }

    public void setCol(Integer col) {
        this.col = col;
    }

    /**
     * Unbound lists such as pageSize and printPaper are null rather than empty, so readers must
     * handle null.
     */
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

    /**
     * Returns 10000 unless a pageSizeNumber property is bound under the prefix.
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

    /**
     * Null unless configured; the signature interceptor treats null as unset and falls back to the
     * jeecg.signatureSecret property, while an empty string counts as set.
     */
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

    /**
     * Null when no firewall properties are bound, which the interceptor checks before reading
     * dataSourceSafe.
     */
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
     * Returns true only when saasMode is exactly "created", compared case-sensitively; null,
     * "CREATED" or any other value gives false.
     */
    public Boolean getSaas() {
        // 只由saasMode决定，旧的saas参数不再生效
        if (ObjectUtil.isNotEmpty((Object) saasMode) && "created".equals(saasMode)) {
            return true;
        }
        return false;
    }

    /**
     * The argument is discarded, so binding jeecg.jmreport.saas has no effect and the saas field
     * keeps its initial false.
     */
    public void setSaas(Boolean saas) {
    }

    /**
     * The secret is printed as "******" when non-empty and as an empty string when null or empty,
     * so logging this object does not show it; the firewall is printed through its own toString.
     */
    @Override
    public String toString() {
        return "JmReportBaseConfig{" +
                ", saasMode=" + saasMode +
                ", signatureSecret='" + (signatureSecret == null || signatureSecret.isEmpty() ? "" : "******") + '\'' +
                ", customPrePath='" + ObjectUtil.describe(customPrePath) + '\'' +
                ", col=" + col +
                ", row=" + row +
                ", pageSize=" + pageSize +
                ", datasource='" + ObjectUtil.describe(datasource) + '\'' +
                ", printPaper=" + printPaper +
                ", autoSave=" + autoSave +
                ", interval=" + interval +
                ", apiBasePath='" + ObjectUtil.describe(apiBasePath) + '\'' +
                ", pageSizeNumber=" + pageSizeNumber +
                ", connectTimeout=" + connectTimeout +
                ", exportExcelPattern='" + ObjectUtil.describe(exportExcelPattern) + '\'' +
                ", exportDisabled=" + exportDisabled +
                ", selectShowTotal=" + selectShowTotal +
                ", printCallBackUrl='" + ObjectUtil.describe(printCallBackUrl) + '\'' +
                ", firewall='" + firewall + '\'' +
                '}';
    }
}
