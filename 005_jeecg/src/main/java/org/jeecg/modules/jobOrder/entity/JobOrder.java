/*
 * Maps one row of job_order. shopName, shopImage, addressText and phone are stored on the row
 * itself, beside shopId and addressId. Only memberId, title, price and state carry @Excel, so only
 * those become Excel columns. num is an Integer count with no export column.
 */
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
    private BigDecimal price;
    private Integer num;
    private String shopId;
    private String shopName;
    private String shopImage;
    private String addressId;
    private String addressText;
    private String phone;
    /** 0 paid with points, 1 paid by WeChat */
    private String type;
    /** 0 unpaid, 1 paid */
    @Excel(name = "状态", width = 15)
    private String state;
    private Date createTime;
    private Date updateTime;
}
