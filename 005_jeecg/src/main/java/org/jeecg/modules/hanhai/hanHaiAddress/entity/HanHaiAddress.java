/*
 * Maps one row of han_hai_address. uid, phone and detailAddress are plain strings, and
 * MyBatis-Plus assigns the String id through ASSIGN_ID when it is null on insert.
 */
package org.jeecg.modules.hanhai.hanHaiAddress.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/** 会员地址 */
@Data
@TableName("han_hai_address")
public class HanHaiAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String uid;
    private String phone;
    private String detailAddress;
}
