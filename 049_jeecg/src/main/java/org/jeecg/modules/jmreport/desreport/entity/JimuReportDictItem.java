/*
 * Maps one jimu_dict_item row as a Lombok bean; dictId ties it to the JimuReportDict whose entries
 * it makes up.
 */
package org.jeecg.modules.jmreport.desreport.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * An entry of a report dictionary (table jimu_dict_item): the text shown for a stored value.
 */
@Data
@TableName("jimu_dict_item")
public class JimuReportDictItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /** the dictionary (jimu_dict.id) */
    private String dictId;
    private String itemText;
    private String itemValue;
    private String description;
    private Integer sortOrder;
    /** 1: in use */
    private Integer status;
    private String createBy;
    /**
     * Same date form as the dictionary: written in GMT+8 as yyyy-MM-dd HH:mm:ss, and request text
     * must match that pattern to bind.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
