/*
 * Lombok bean holding the askey alias that JmExpression's aggregate SQL produces.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * @Description: 拼接表达式
 */
@Data
public class JmExpBacker {
	private String askey;
}
