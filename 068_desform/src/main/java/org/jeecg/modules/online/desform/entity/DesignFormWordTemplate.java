/*
 * Maps each row of design_form_word_template to a Lombok data bean through MyBatis-Plus; only the
 * form id, form code and template address carry @Excel, so these three alone become columns when
 * AutoPoi reads or writes sheets of templates.
 */
package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A form's Word print template (table design_form_word_template): the form it belongs to and the
 * address of the .docx file its data is rendered into.
 */
@Data
@TableName("design_form_word_template")
public class DesignFormWordTemplate implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID lets MyBatis-Plus fill a generated id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "表单ID", width = 15)
    private String desformId;
    @Excel(name = "表单编码", width = 15)
    private String desformCode;
    @Excel(name = "模板地址", width = 30)
    private String templateUrl;
    private String createBy;
    /**
     * Both audit dates are written to JSON as GMT+8 text in this pattern, and request parameters
     * are parsed back with the same pattern.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
