package org.jeecg.modules.jmreport.desreport.model;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 *  描述： 文件移动请求VO
 */
@Data
public class JmMoVeFilesVo {

    /**
     * 文件列表
     */
    private List<JimuReport> jimuReportList;
    /**
     * 移动到
     */
    private String toParentId;
    /**
     * 从移动
     */
    private String formParentId;



}
