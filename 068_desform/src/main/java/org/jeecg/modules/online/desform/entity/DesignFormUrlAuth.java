package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * Whether one of a form's public addresses (urlType add, edit or detail) is open (table
 * design_form_url_auth): a form has one row per address.
 */
@Data
@TableName("design_form_url_auth")
public class DesignFormUrlAuth implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "表单ID", width = 15)
    private String desformId;
    @Excel(name = "表单编码", width = 15)
    private String desformCode;
    /** add, edit or detail */
    @Excel(name = "地址类型", width = 15)
    private String urlType;
    /** 1: open, 0: closed */
    @Excel(name = "状态", width = 15)
    private Integer urlStatus;
}
