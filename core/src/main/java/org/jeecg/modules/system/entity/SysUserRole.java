/*
 * Maps one row of sys_user_role, which links a user to a role; ShiroRealm's permission query joins
 * this table on user_id and role_id.
 */
package org.jeecg.modules.system.entity;

import java.io.Serializable;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's role (table sys_user_role).
 */
@Data
@NoArgsConstructor
@TableName("sys_user_role")
public class SysUserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String userId;
    private String roleId;

    /**
     * The id stays null, so MyBatis-Plus generates it when the link is inserted.
     */
    public SysUserRole(String userId, String roleId) {
        this.userId = userId;
        this.roleId = roleId;
    }
}
