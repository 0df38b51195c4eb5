package org.jeecg.modules.jmreport.desreport.model;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;

/**
 * 接收移动文件入参实体类
 * 
 */
@Data
public class JmMoVeFilesVo {
	/**
	 * 移动文件集合
	 */
    private List<JimuReport> jimuReportList;
    /**
     * 移动到的目录ID
     */
    private String toParentId;
    /**
     * 移动自的目录ID
     */
    private String formParentId;
}
