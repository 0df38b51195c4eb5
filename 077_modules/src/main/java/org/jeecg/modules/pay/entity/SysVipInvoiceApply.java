/*
 * Maps one row of sys_vip_invoice_apply: an invoice request made by a user of a tenant, with its
 * amount, request time and status, where "finish" marks an issued invoice. Lombok @Data supplies
 * the accessors.
 */
package org.jeecg.modules.pay.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 发票申请
 */
@Data
@TableName("sys_vip_invoice_apply")
public class SysVipInvoiceApply implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private Integer tenantId;
    private String userId;
    /**
     * BigDecimal keeps the amount in exact decimal form, free of floating-point rounding.
     */
    private BigDecimal price;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date applyTime;
    /**状态：finish 已开票*/
    private String status;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}
