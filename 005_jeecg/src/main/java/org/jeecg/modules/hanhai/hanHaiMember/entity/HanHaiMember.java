/*
 * Maps one row of han_hai_member. ApiLoginService finds a member by officialOpenid. Only when it
 * creates a member does it set vid, isPay 0 and integerPrice zero. It overwrites nickName and
 * headImage at every log-in.
 */
package org.jeecg.modules.hanhai.hanHaiMember.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/** 会员 */
@Data
@TableName("han_hai_member")
public class HanHaiMember implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String nickName;
    private String headImage;
    private String officialOpenid;
    private String vid;
    private Integer isPay;
    private BigDecimal integerPrice;
}
