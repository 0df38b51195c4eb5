/*
 * Maps one row of sys_role for MyBatis-Plus; ShiroRealm reaches a user's roles through
 * sys_user_role.
 */
package org.jeecg.modules.system.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A role (table sys_role).
 */
@Data
@TableName("sys_role")
public class SysRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this on insert when it is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String roleName;
    private String roleCode;
    private String description;
    private String isEdit;
    private Date createTime;
}
