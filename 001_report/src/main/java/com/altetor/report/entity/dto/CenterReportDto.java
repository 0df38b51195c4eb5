package com.altetor.report.entity.dto;

import lombok.Data;

import java.util.Date;

/** A row of the report centre's list. */
@Data
public class CenterReportDto {
    private String id;
    private String platformType;
    private Integer businessType;
    private String content;
    private Date createTime;
}
