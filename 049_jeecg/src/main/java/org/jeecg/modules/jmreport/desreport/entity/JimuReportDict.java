/*
 * Maps one jimu_dict row as a Lombok bean with generated accessors, equals and hashCode over every
 * field.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A report dictionary (table jimu_dict): its name and code; its entries are JimuReportDictItem.
 */
@Data
@TableName("jimu_dict")
public class JimuReportDict implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String dictName;
    private String dictCode;
    private String description;
    /** 0: in use, 1: deleted (DelFlagConstant) */
    private Integer delFlag;
    private Integer type;
    private String tenantId;
    private String createBy;
    /**
     * Jackson writes this date as yyyy-MM-dd HH:mm:ss in GMT+8, and Spring binds request text in
     * the same pattern to it; text in another form fails to bind.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
