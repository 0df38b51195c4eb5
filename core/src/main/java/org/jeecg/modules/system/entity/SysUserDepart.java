/*
 * Maps one row of sys_user_depart, which links a user to a department; the two-argument
 * constructor builds a link ready to insert.
 */
package org.jeecg.modules.system.entity;

import java.io.Serializable;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's department (table sys_user_depart).
 */
@Data
@NoArgsConstructor
@TableName("sys_user_depart")
public class SysUserDepart implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String userId;
    private String depId;

    /**
     * The id stays null, so ASSIGN_ID generates it on insert.
     */
    public SysUserDepart(String userId, String depId) {
        this.userId = userId;
        this.depId = depId;
    }
}
