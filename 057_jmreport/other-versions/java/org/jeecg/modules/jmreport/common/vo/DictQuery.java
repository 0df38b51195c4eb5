/*
 * Lombok data holder for five string fields describing a dictionary query.
 */
package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;

@Data
public class DictQuery {
	private String table;
	private String code;
	private String text;
	private String keyword;
	private String codeValue;
}
