/*
 * Carries a data source query result: row maps in list, totals, string flags for paging and list
 * mode, and the database type.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据源对象
 */
@Data
public class ReportDbInfo {



    private long total;
    private long count;
    private String isPage;

    private String isList;

    private String dbType;

    private List<Map<String, Object>> list;

    List<Map<String, Object>> linkList;

    public ReportDbInfo() {
    }

    public ReportDbInfo(long total, long count, String isPage,String isList, String dbType) {
        this.total = total;
        this.count = count;
        this.isList = isList;
        this.isPage = isPage;
        this.dbType = dbType;
    }

    /**
     * Only this constructor creates an empty list; the five-argument one leaves list unset, so
     * callers must assign it before adding rows.
     */
    public ReportDbInfo(String isPage,String isList, String dbType) {
        this.isList = isList;
        this.isPage = isPage;
        this.dbType = dbType;
        this.list = new ArrayList<>();
    }
}
