/*
 * Holds the report module's settings, which Spring binds from properties under the jeecg.jmreport
 * prefix into private fields through the JavaBean setters, and publishes as a bean named
 * jmReportBaseConfig. Many fields carry defaults in their initializers, so an absent property
 * keeps that default while a configured value, including zero or a negative number, replaces it
 * through the setter. The plain getters return what was bound unchanged, while the resolve methods
 * turn the raw export and Excel settings into usable numbers with fallbacks. getSaas derives its
 * answer from saasMode instead of a stored flag, and toString renders a summary with the signature
 * secret masked.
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
 * 报表基础配置文件
 */
@Configuration("jmReportBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {
    /**
     * 是否开启SaaS模块
     */
    @Deprecated
    private Boolean saas = false;
    /**
     * 是否开启SaaS模块
     */
    private String saasMode;

    /**
     * 签名密钥
     */
    private String signatureSecret = null;

    /**
     * 数据库数据加密密钥
     */
    private String dbSecretKey = null;

    /**
     * HTTP 导出签名统一密钥
     */
    private String httpExportSignSecret = null;

    /**
     * 导出下载签名密钥
     */
    private String exportDownloadSignSecret = null;

    /**
     * 是否启用 HTTP 导出签名校验，默认 false
     */
    private Boolean enableHttpExport = false;

    /**
     * 防火墙
     */
    private Firewall firewall;

    /**
     * 自定义请求地址
     */
    private String customPrePath;

    /**
     * 设计器内置自定义单元格属性默认列
     */
    private Integer col;

    /**
     * 设计器内置自定义单元格属性默认行
     */
    private Integer row;

    /**
     * 设计器内置分页大小
     */
    private List<Integer> pageSize;

    /**
     * 设计器数据集内置数据源
     */
    private String datasource;


    /**
     * 设计器内置自定义纸张大小
     */
    private List<Map<String, Object>> printPaper;

    /**
     * 是否启用自动保存功能
     */
    private Boolean autoSave;

    /**
     * 自动保存的时间间隔
     */
    private Long interval;

    /** 积木报表接口基础路径 */
    private String apiBasePath;
    /**
     * Excel 一个 Sheet 最大行数
     * 默认：60000
     *
     * @deprecated 建议使用 {@link #excelSheetMaxRows}
     */
    @Deprecated
    private Integer pageSizeNumber;

    /**
     * 获取 Sheet 最大行
     * 默认：60000
     */
    private Integer excelSheetMaxRows;

    /**
     * Fallback row limit per Excel sheet, returned by resolveExcelSheetMaxRows when neither
     * sheet-limit property holds a positive value; being public and static, it can be read without
     * an instance.
     */
    public static final int DEFAULT_EXCEL_SHEET_MAX_ROWS = 60000;

    /** 优先取 excelSheetMaxRows，其次兼容已弃用的 pageSizeNumber */
    public int resolveExcelSheetMaxRows() {
        // Zero or negative counts as unset and falls through to the next check; for example
        // excelSheetMaxRows=0 with pageSizeNumber=50000 resolves to 50000, and both null resolve
        // to 60000.
        if (excelSheetMaxRows != null && excelSheetMaxRows > 0) {
            return excelSheetMaxRows;
        }
        // Reached only when the newer property fails the positive test, so when both are positive,
        // say 80000 and 50000, the result is 80000.
        if (pageSizeNumber != null && pageSizeNumber > 0) {
            return pageSizeNumber;
        }
        return DEFAULT_EXCEL_SHEET_MAX_ROWS;
    }


    /** 默认单次导出最大数据行数 */
    public static final int DEFAULT_EXPORT_MAX_DATA_ROWS = 10_000;

    /**
     * Returns exportMaxDataRows when it is positive, else DEFAULT_EXPORT_MAX_DATA_ROWS; the field
     * already starts at that default, so the fallback matters only after setExportMaxDataRows
     * stores null, zero or a negative value, e.g. -1 resolves to 10000.
     */
    public int resolveExportMaxDataRows() {
        if (exportMaxDataRows != null && exportMaxDataRows > 0) {
            return exportMaxDataRows;
        }
        return DEFAULT_EXPORT_MAX_DATA_ROWS;
    }


    /**
     * 连接超时 ms
     */
    private Integer connectTimeout;

    /**
     * 最大连接数 （HttpApi数据集请求）
     */
    private Integer maxConnections = 5;

    /**
     * 导出任务最大等待时间ms(DEF 600000ms=10min)
     */
    private Long exportTimeout = 600000L;

    /**
     * 导出Excel模式，默认 fast
     */
    private String exportExcelPattern = "fast";

    /**
     * 是否关闭导出功能
     */
    private Boolean exportDisabled = false;

    /**
     * 选择框下拉新增选择框显示控制
     */
    public Integer selectShowTotal = 10;

    /**
     * 高德
     */
    private GaoDeApi gaoDeApi;

    /**
     * 打印的回调地址
     */
    private String printCallBackUrl;

    /**
     * 允许全量查询
     */
    private Boolean enableQueryAll = false;

    /**
     * 允许点击后另存到新窗口
     */

    private Boolean enableSaveAsOpen = false;


    /**
     * 默认最大数据量
     */
    private Integer maxDataRows = 100000;


    /**
     * 单次数据导出数据库最大数据
     */
    private Integer exportMaxDataRows = DEFAULT_EXPORT_MAX_DATA_ROWS;


    /**
     * 导出最大并发数量
     */
    private Integer exportMaxConcurrent = 5;

    /** 导出队列等待秒数 */
    private Integer exportQueueTimeout = 30;


    /** 积木报表前端主题 */
    private String viewTheme;

    /** 前端是否显示主题下拉切换 */
    private Boolean viewThemeSwitchable = true;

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

    /**
     * Returns the deprecated limit exactly as bound, with no fallback; only
     * resolveExcelSheetMaxRows weighs it against excelSheetMaxRows.
     */
    @Deprecated
    public Integer getPageSizeNumber() {
        return pageSizeNumber;
    }

    @Deprecated
    public void setPageSizeNumber(Integer pageSizeNumber) {
        this.pageSizeNumber = pageSizeNumber;
    }

    /**
     * Raw bound value, possibly null or non-positive; a usable limit comes from
     * resolveExcelSheetMaxRows instead.
     */
    public Integer getExcelSheetMaxRows() {
        return excelSheetMaxRows;
    }

    public void setExcelSheetMaxRows(Integer excelSheetMaxRows) {
        this.excelSheetMaxRows = excelSheetMaxRows;
    }

    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Integer connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Starts at 5 and is returned unchecked, so a null or non-positive value set through the
     * setter reaches callers as it is.
     */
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

    /**
     * Reads the public selectShowTotal field, which other code can also change directly without
     * going through the setter.
     */
    public Integer getSelectShowTotal() {
        return selectShowTotal;
    }

    public void setSelectShowTotal(Integer selectShowTotal) {
        this.selectShowTotal = selectShowTotal;
    }

    /**
     * Returns the secret in plain form; toString is the only method here that masks it.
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

    public String getExportDownloadSignSecret() {
        return exportDownloadSignSecret;
    }

    public void setExportDownloadSignSecret(String exportDownloadSignSecret) {
        this.exportDownloadSignSecret = exportDownloadSignSecret;
    }

    /**
     * Starts at false, but as a Boolean it can come back null if setEnableHttpExport stored null.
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

    /**
     * No initializer, so this stays null until setFirewall is called.
     */
    public Firewall getFirewall() {
        return firewall;
    }

    public void setFirewall(Firewall firewall) {
        this.firewall = firewall;
    }

    /**
     * Raw mode string; getSaas is where it is interpreted.
     */
    public String getSaasMode() {
        return saasMode;
    }

    public void setSaasMode(String saasMode) {
        this.saasMode = saasMode;
    }

    /**
     * Result depends only on saasMode: true exactly when it equals "created", and false otherwise,
     * including when saasMode is null or empty; the deprecated saas field is never read.
     */
    public Boolean getSaas() {
        if (OkConvertUtils.isNotEmpty(saasMode) && "created".equals(saasMode)) {
            return true;
        }
        return false;
    }

    /** 已由 saasMode 取代，设置值不再生效 */
    public void setSaas(Boolean saas) {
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

    /**
     * Returns the bound value without any fallback, unlike resolveExportMaxDataRows, which
     * replaces null or non-positive values with 10000.
     */
    public Integer getExportMaxDataRows() {
        return exportMaxDataRows;
    }

    public void setExportMaxDataRows(Integer exportMaxDataRows) {
        this.exportMaxDataRows = exportMaxDataRows;
    }

    /**
     * Raw concurrency limit; resolveExportMaxConcurrent applies the null default and the lower
     * bound.
     */
    public Integer getExportMaxConcurrent() {
        return exportMaxConcurrent;
    }

    public void setExportMaxConcurrent(Integer exportMaxConcurrent) {
        this.exportMaxConcurrent = exportMaxConcurrent;
    }

    /**
     * Raw queue wait in seconds; resolveExportQueueTimeout applies the null default and the lower
     * bound.
     */
    public Integer getExportQueueTimeout() {
        return exportQueueTimeout;
    }

    public void setExportQueueTimeout(Integer exportQueueTimeout) {
        this.exportQueueTimeout = exportQueueTimeout;
    }

    public String getViewTheme() {
        return viewTheme;
    }

    public void setViewTheme(String viewTheme) {
        this.viewTheme = viewTheme;
    }

    public Boolean getViewThemeSwitchable() {
        return viewThemeSwitchable;
    }

    public void setViewThemeSwitchable(Boolean viewThemeSwitchable) {
        this.viewThemeSwitchable = viewThemeSwitchable;
    }

    /**
     * Null falls back to 5 and negatives clamp to 0, e.g. -3 gives 0; an explicit 0 is kept as 0
     * rather than replaced by the default, which differs from how resolveExportMaxDataRows treats
     * zero.
     */
    public int resolveExportMaxConcurrent() {
        if (exportMaxConcurrent == null) {
            return 5;
        }
        return Math.max(exportMaxConcurrent, 0);
    }

    /**
     * Returns the queue wait in seconds, widened to long; null gives 30 and negatives clamp to 0,
     * so a configured -10 resolves to 0 while 45 stays 45.
     */
    public long resolveExportQueueTimeout() {
        if (exportQueueTimeout == null) {
            return 30;
        }
        return Math.max(exportQueueTimeout, 0);
    }

    /**
     * Builds a one-line summary of most settings: signatureSecret appears as six asterisks when
     * non-empty and as an empty string otherwise, string fields pass through
     * OkConvertUtils.getString, and dbSecretKey, httpExportSignSecret, exportDownloadSignSecret,
     * enableHttpExport, exportTimeout, the export row, concurrency and queue limits and the theme
     * settings are left out.
     */
    @Override
    public String toString() {
        return "JmReportBaseConfig{, saasMode=" + saasMode +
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
                ", excelSheetMaxRows=" + excelSheetMaxRows +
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
