/*
 * Holds the two string filters for the center report query; Lombok @Data generates the accessors.
 */
package com.altetor.report.bean;

import lombok.Data;

@Data
public class CenterReportSearchBean {
    private String platformType;

    private String businessType;
}
