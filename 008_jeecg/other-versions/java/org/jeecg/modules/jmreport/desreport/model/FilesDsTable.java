/*
 * Lombok bean pairing a name with a fileName.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * @Description:  文件夹树，每个字段的属性所在表
 */
@Data
public class FilesDsTable {
	String name;
	String fileName;
}
