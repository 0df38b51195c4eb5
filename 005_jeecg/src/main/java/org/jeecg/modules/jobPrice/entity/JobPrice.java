/*
 * Maps one row of job_price, linking memberId to a title and a BigDecimal price. Those three
 * fields are the 15-wide Excel columns; createTime is not exported.
 */
package org.jeecg.modules.jobPrice.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 报价 */
@Data
@TableName("job_price")
public class JobPrice implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "会员", width = 15)
    private String memberId;
    @Excel(name = "标题", width = 15)
    private String title;
    @Excel(name = "价格", width = 15)
    private BigDecimal price;
    private Date createTime;
}
