package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * A permission rule of a designer form (table design_form_auth): a field, button or data rule of
 * the form (a subtable's field is named "subKey::field"), its kind (authType; for a field 1:
 * visible, 2: editable) and who it applies to: everyone (authScopeIsAll "Y") or the roles,
 * departments and users it names.
 */
@Data
@TableName("design_form_auth")
public class DesignFormAuth implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String desformId;
    private String desformCode;
    /** field, button or data */
    private String permissionType;
    private String authType;
    private String authTitle;
    private String authField;
    /** the key of the form widget the rule belongs to */
    private String authComKey;
    private String authValue;
    private String authValueType;
    private String authScopeIsAll;
    private String authScopeRolesVal;
    private String authScopeDepartsVal;
    private String authScopeUsersVal;
    private Boolean subTable;
    private String subKey;
    private String subTitle;
    private Boolean required;
    /** 1: in force, 0: off */
    private Integer status;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
