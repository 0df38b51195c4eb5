/*
 * Holds settings that Spring Boot binds from the jeecg.jmreport prefix through the plain getters
 * and setters, which only store and return the fields. None of the fields has an initializer, so
 * each one stays null when its property is absent.
 */
package org.jeecg.modules.jmreport.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component("jmExposedConfig")
@ConfigurationProperties(prefix = "jeecg.jmreport")
public class JmExposedConfig {

	/**
	 * 填报并发插入条数
	 */
	private Integer col;
	/**
	 * 打印页数
	 */
	private List<Integer> pageSize;

	/**
	 * 规定纸张
	 */
	private List<Map<String, Object>> printPaper;
	/**
	 * 填报数据源
	 */
	private String datasource;

	/**
	 * 选项卡报表自动保存
	 */
	private Boolean autoSave;

	/**
	 * 定时保存间隔
	 */
	private Long interval;

	/**
	 * 报表api服务地址
	 */
	private String apiBasePath;

	public Integer getCol() {
		return col;
	}

	public void setCol(Integer col) {
		this.col = col;
	}

	/**
	 * Returns the bound list itself rather than a copy, so a caller that changes it changes the
	 * shared configuration.
	 */
	public List<Integer> getPageSize() {
		return pageSize;
	}

	public void setPageSize(List<Integer> pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * Each entry is a map built from the configuration and is passed back unchanged.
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
	 * The type is boxed, so callers must handle null when the property is unset.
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
}
