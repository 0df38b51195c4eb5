/*
 * Holds the parameters of a dictionary lookup, and Lombok generates its accessors.
 */
package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;

/**
 *   字典查询参数
 */
@Data
public class DictQuery {
	private String table;
	private String code;
	private String text;
	private String keyword;
	private String codeValue;
}
