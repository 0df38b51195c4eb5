package org.jeecg.modules.jmreport.desreport.entity;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A folder of the report list (table jimu_report_category), in a tree by parentId.
 */
@Data
public class JimuReportCategory implements Serializable {

    private static final long serialVersionUID = 1L;

    /** filled on insert when empty */
    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String name;
    /** the parent folder, "0" at the top */
    private String parentId;
    /** 1: has no child folder (DelFlagConstant.YES) */
    private Integer izLeaf;
    private Integer sortNo;
    /** what the folder holds, e.g. "report" */
    private String sourceType;
    /** 0: in use, 1: deleted, 2: deleted with its parent */
    private Integer delFlag;
    private String tenantId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
