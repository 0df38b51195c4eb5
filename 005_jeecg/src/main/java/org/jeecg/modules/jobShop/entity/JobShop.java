/*
 * Maps one row of job_shop. price and intgerPrice are separate BigDecimal amounts on the same row,
 * and state is a String. No field has @Excel, so no Excel columns are defined here.
 */
package org.jeecg.modules.jobShop.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

/** 商品 */
@Data
@TableName("job_shop")
public class JobShop implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String title;
    private String image;
    private BigDecimal price;
    private BigDecimal intgerPrice;
    private String state;
}
