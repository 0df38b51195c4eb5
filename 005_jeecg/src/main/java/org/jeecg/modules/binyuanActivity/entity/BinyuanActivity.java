/*
 * One row of binyuan_activity, mapped by MyBatis-Plus, with Lombok accessors.
 */
package org.jeecg.modules.binyuanActivity.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

/** 活动 */
@Data
@TableName("binyuan_activity")
public class BinyuanActivity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When id is empty on insert, MyBatis-Plus fills it with a generated id.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String title;
    private String labelClass;
    private Integer type;
    private Integer isUpper;
    private Integer isHot;
    /**
     * BigDecimal keeps the amount exact, without binary rounding.
     */
    private BigDecimal money;
    private String isDelete;
    private Date createTime;
}
