/*
 * Maps one seal_auth row that links a seal, by its sealId, to a user allowed to use it.
 */
package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 印章授权: a user allowed to use a seal.
 */
@Data
@TableName("seal_auth")
public class SealAuth {
    /**
     * Assigned by the database's auto-increment on insert.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String sealId;
    /** 被授权人id */
    private String authUser;
    /**
     * A status code whose values are decided by the callers.
     */
    private Integer authStatus;
    private Date createTime;
    private Date updateTime;
}
