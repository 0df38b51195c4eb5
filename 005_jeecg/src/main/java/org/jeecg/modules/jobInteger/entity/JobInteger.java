/*
 * Maps one row of job_integer. integerVal and oldInteger are BigDecimal values stored side by side
 * with type and state strings. No field carries @Excel, so nothing here sets up Excel columns.
 */
package org.jeecg.modules.jobInteger.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** 积分明细 */
@Data
@TableName("job_integer")
public class JobInteger implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String memberId;
    private String name;
    private String image;
    private BigDecimal integerVal;
    private BigDecimal oldInteger;
    private String type;
    private String state;
    private Date createTime;
}
