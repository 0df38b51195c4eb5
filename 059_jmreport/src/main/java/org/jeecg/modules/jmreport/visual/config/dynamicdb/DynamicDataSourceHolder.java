/*
 * Keeps one process-wide map from data source id to DataSource, reached only through static
 * methods. get returns null for an unknown id and put replaces any existing entry. remove and
 * clear only drop map entries; they do not close the DataSource objects.
 */
package org.jeecg.modules.jmreport.visual.config.dynamicdb;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicDataSourceHolder {
	private static final Logger LOG = LoggerFactory.getLogger(DynamicDataSourceHolder.class);
	
	/**
	 * Single static map shared by every caller, keyed by source id.
	 */
	private static Map<String,DataSource> dataSources = new HashMap<String, DataSource>();
	
	/**
	 * 获取数据源
	 * @param source_id 数据源id
	 * @return 数据源，不存在时为null
	 */
	public static DataSource get(String source_id) {
		return dataSources.get(source_id);
	}
	
	/**
	 * 保存数据源
	 * @param source_id 数据源id
	 * @param dataSource
	 */
	public static void put(String source_id, DataSource dataSource) {
		dataSources.put(source_id, dataSource);
	}
	
	
	/**
	 * 删除数据源
	 * @param source_id 数据源id
	 */
	public static void remove(String source_id) {
		dataSources.remove(source_id);
	}
	
	/**
	 * 清空所有数据源
	 */
	public static void clear() {
		dataSources.clear();
	}
	
}
