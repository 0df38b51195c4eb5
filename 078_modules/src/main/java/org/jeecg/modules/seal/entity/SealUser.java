/*
 * Maps one seal_user row of the signing module's own accounts. @JsonIgnore keeps the password out
 * of JSON in both directions, so it cannot be read from or set through a JSON body, though the
 * setter still works in Java code.
 */
package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import lombok.Data;

/**
 * 签章用户
 */
@Data
@TableName("seal_user")
public class SealUser {
    @TableId(type = IdType.AUTO)
    private Integer id;
    /**
     * Id that SealSignerServiceImpl looks up to swap user ids for user names.
     */
    private String userId;
    private String userName;
    @JsonIgnore
    private String password;
    private String email;
    private Date createTime;
    private Date updateTime;
}
