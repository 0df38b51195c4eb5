/*
 * Lombok request bean listing the JimuReport entries to move, with the source formParentId and the
 * target toParentId.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * @Description: 移动报表组参数
 */
@Data
public class JmMoVeFilesVo {
    private List<JimuReport> jimuReportList;
    private String toParentId;
    private String formParentId;
}
