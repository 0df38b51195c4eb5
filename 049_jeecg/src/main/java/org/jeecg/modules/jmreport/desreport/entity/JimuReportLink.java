package org.jeecg.modules.jmreport.desreport.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A link of a report (table jimu_report_link) to a sub-report, chart or URL, with the parameters
 * it hands on (JSON).
 */
@Data
public class JimuReportLink implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** the report the link belongs to (jimu_report.id) */
    private String reportId;
    private String parameter;
    private String linkType;
}
