/*
 * Pairs a row index string with its content for one report row.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReportRow {
    private String index;
    private Object content;

    public ReportRow(String index, Object content) {
        this.index = index;
        this.content = content;
    }

}
