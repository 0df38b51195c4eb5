package org.jeecg.modules.jobOrder.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 订单 */
@Data
@TableName("job_order")
public class JobOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "会员", width = 15)
    private String memberId;
    @Excel(name = "标题", width = 15)
    private String title;
    @Excel(name = "金额", width = 15)
    private BigDecimal money;
    @Excel(name = "状态", width = 15)
    private String state;
    private Date createTime;
}
