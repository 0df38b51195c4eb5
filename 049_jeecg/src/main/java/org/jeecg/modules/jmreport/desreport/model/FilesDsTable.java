/*
 * Pairs a table name with the name of its file.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

@Data
public class FilesDsTable {

    /**
     * 表名
     */
    String name;

    /**
     * 文件名
     */
    String fileName;
}
