package org.jeecg.modules.online.low.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;
import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;

/**
 * A user, department, organisation role or position (type = its table) given an app role.
 */
@Data
@Accessors(chain = true)
@TableName("low_app_auth_role_user")
public class LowAppAuthRoleUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String authRoleId;
    /** sys_user, sys_depart, sys_role or sys_position. */
    private String type;
    /** The id of the row in that table. */
    private String relationId;
    private String appId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /** The rows of a role, when selected grouped by role; never written. */
    @TableField(value = "count(1)", select = false, insertStrategy = FieldStrategy.NEVER,
            updateStrategy = FieldStrategy.NEVER, whereStrategy = FieldStrategy.NEVER)
    private Integer count;

    public LowAppAuthRoleUser() {
    }

    public LowAppAuthRoleUser(String authRoleId, String type, String relationId, String appId) {
        this.authRoleId = authRoleId;
        this.type = type;
        this.relationId = relationId;
        this.appId = appId;
    }
}
