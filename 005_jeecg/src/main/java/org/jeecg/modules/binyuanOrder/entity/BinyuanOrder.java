/*
 * Maps one row of binyuan_order. Lombok's @Data supplies the accessors, equals and hashCode.
 * MyBatis-Plus fills the String id through ASSIGN_ID when it is null on insert. money is a
 * BigDecimal, so amounts stay exact.
 */
package org.jeecg.modules.binyuanOrder.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/** 活动订单 */
@Data
@TableName("binyuan_order")
public class BinyuanOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String activityId;
    private String enrollId;
    private BigDecimal money;
    private Integer payType;
}
