/*
 * Carries the result of one dataset query: the totals, the page and list flags, the database type
 * and the data rows.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ReportDbInfo {
    private long total;
    private long count;
    private String isPage;
    private String isList;
    private String dbType;
    private List<Map<String, Object>> list;
    List<Map<String, Object>> linkList;

    /**
     * Sets totals and flags but leaves list null until a setter fills it.
     */
    public ReportDbInfo(long total, long count, String isPage, String isList, String dbType) {
        this.total = total;
        this.count = count;
        this.isList = isList;
        this.isPage = isPage;
        this.dbType = dbType;
    }

    /**
     * total and count stay 0, and list starts empty so callers can add to it at once.
     */
    public ReportDbInfo(String isPage, String isList, String dbType) {
        this.isList = isList;
        this.isPage = isPage;
        this.dbType = dbType;
        this.list = new ArrayList<>();
    }
}
