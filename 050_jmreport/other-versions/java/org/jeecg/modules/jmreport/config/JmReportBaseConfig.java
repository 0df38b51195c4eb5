/*
 * Holds the report module's settings, which Spring Boot binds through the setters from properties
 * under jeecg.jmreport. Fields with initializers keep those defaults when their key is absent, and
 * the other fields stay null. Callers therefore need to handle null for col, pageSize, datasource,
 * printPaper, autoSave, interval, apiBasePath, connectTimeout and customPrePath.
 */
package org.jeecg.modules.jmreport.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Relaxed binding maps keys such as jeecg.jmreport.page-size-number onto pageSizeNumber.
 */
@Component("jimuReortBaseConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmReportBaseConfig {

	/**
	 * 是否saas模式，默认是false
	 */
	private Boolean saas = false;

	/**
	 * 运行模式，dev：开发模式，对映开发中环境; prod:生产模式，对映线上环境
	 */
	private String mode = "dev";

	/**
	 * 自定义前缀${代码}
	 */
	private String customPrePath;

	/**
	 * 打印时默认 分栏数
	 */
	private Integer col;

	/**
	 * 分页条数
	 */
	private List<Integer> pageSize;

	/**
	 * 系数数据源
	 */
	private String datasource;

	/**
	 * 打印时的纸张
	 */
	private List<Map<String, Object>> printPaper;
	/**
	 * 是否自动保存
	 */
	private Boolean autoSave;
	/**
	 * 自动保存的时间间隔(单位秒)
	 */
	private Long interval;

	/**
	 * 积木报表远程访问库时，判断是否走这个自定允许的路径
	 */
	private String apiBasePath;

	/**
	 * 积木报表自动接收前端传来的数组
	 */
	private Integer pageSizeNumber = 10000;
	/**
	 * 积木报表连接目标地址超时
	 */
	private Integer connectTimeout;

	/**
	 * 【Excel导出】设置生效模式 fast: poi流水线处理，兼容性好，特殊模板行数大了会导致内存暂用大(积木报表自定义的导出模式) poi POI的原生模式，兼容性稍差
	 */
	private String exportExcelPattern = "fast";
	
	/**
	 * 是否禁用导出
	 */
	private Boolean exportDisabled = false;

	/**
   * excel 导出的时候,内存处理的格式数量
   */
  public Integer excelStyleRow = 1000;
	
	/**
	 * 可用行数:selectShowTotal个，超出这个值显示滚动条，如果为0表示全部展示
	 */
	public Integer selectShowTotal = 10;

	public Integer getCol() {
		return col;
	}

	public void setCol(Integer col) {
		this.col = col;
	}

	/**
	 * A comma-separated value binds as a list, so "10,20,50" gives [10, 20, 50].
	 */
	public List<Integer> getPageSize() {
		return pageSize;
	}

	public void setPageSize(List<Integer> pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Each element is a map of whatever keys the indexed properties hold, and nothing here checks
	 * them.
	 */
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
	 * Unlike saas and exportDisabled this has no default, so it stays null rather than false when
	 * unset.
	 */
	public Boolean getAutoSave() {
		return autoSave;
	}

	public void setAutoSave(Boolean autoSave) {
		this.autoSave = autoSave;
	}

	/**
	 * Counted in seconds, according to the field's comment, and null when unset.
	 */
	public Long getInterval() {
		return interval;
	}

	public void setInterval(Long interval) {
		this.interval = interval;
	}

	/**
	 * 积木报表远程访问库时，判断是否走这个自定允许的路径
	 */
	public String getApiBasePath() {
		return apiBasePath;
	}

	/**
	 * 积木报表远程访问库时，判断是否走这个自定允许的路径
	 */
	public void setApiBasePath(String apiBasePath) {
		this.apiBasePath = apiBasePath;
	}

	/**
	 * 积木报表自动接收前端传来的数组
	 */
	public Integer getPageSizeNumber() {
		// Returns 10000 unless it is overridden.
		return pageSizeNumber;
	}

	/**
	 * 积木报表自动接收前端传来的数组
	 */
	public void setPageSizeNumber(Integer pageSizeNumber) {
		this.pageSizeNumber = pageSizeNumber;
	}

	/**
	 * 积木报表连接目标地址超时
	 */
	public Integer getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 积木报表连接目标地址超时
	 */
	public void setConnectTimeout(Integer connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Any string is accepted, and "fast" is used when nothing is configured.
	 */
	public String getExportExcelPattern() {
		return exportExcelPattern;
	}

	public void setExportExcelPattern(String exportExcelPattern) {
		this.exportExcelPattern = exportExcelPattern;
	}

	public Boolean getSaas() {
		return saas;
	}

	public void setSaas(Boolean saas) {
		this.saas = saas;
	}

	/**
	 * Free text with no check here, so a misspelled mode is stored as written.
	 */
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCustomPrePath() {
		return customPrePath;
	}

	public void setCustomPrePath(String customPrePath) {
		this.customPrePath = customPrePath;
	}

	/**
	 * Defaults to 1000.
	 */
	public Integer getExcelStyleRow() {
		return excelStyleRow;
	}

	public void setExcelStyleRow(Integer excelStyleRow) {
		this.excelStyleRow = excelStyleRow;
	}

	public Boolean getExportDisabled() {
		return exportDisabled;
	}

	public void setExportDisabled(Boolean exportDisabled) {
		this.exportDisabled = exportDisabled;
	}

	/**
	 * Defaults to 10.
	 */
	public Integer getSelectShowTotal() {
		return selectShowTotal;
	}

	public void setSelectShowTotal(Integer selectShowTotal) {
		this.selectShowTotal = selectShowTotal;
	}
}
