/*
 * Pairs a string index with content of any type; Lombok's @Data generates the accessors.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * 行对象
 */
@Data
public class ReportRow {

    private String index;

    private Object content;

    public ReportRow(){}

    public ReportRow(String index, Object content) {
        this.index = index;
        this.content = content;
    }

}
