/*
 * Lombok bean for one data source; compareTo sorts ascending by order, using subtraction.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * @Description: 对多数据源的封装
 */
@Data
public class DbModel implements Comparable<DbModel> {
	private int order;
	private Boolean page;
	private String code;
	
	@Override
	public int compareTo(DbModel o) {
		return this.order - o.order;
	}

}
