/*
 * Maps one row of sys_user for MyBatis-Plus; every field except roleCode is a column, and the id
 * is generated on insert when null.
 */
package org.jeecg.modules.system.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A user (table sys_user).
 */
@Data
@TableName("sys_user")
public class SysUser implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String username;
    private String realname;
    private String password;
    private String salt;
    private String avatar;
    private Date birthday;
    private Integer sex;
    private String email;
    private String phone;
    private String telephone;
    private String orgCode;
    private Integer status;
    private Integer delFlag;
    private String workNo;
    private String post;
    private String cardNo;
    private String egName;
    private Integer userIdentity;
    private String departIds;
    private String relTenantIds;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    /** The code of one of the user's roles, where a query joins them. */
    @TableField(exist = false)
    private String roleCode;
}
