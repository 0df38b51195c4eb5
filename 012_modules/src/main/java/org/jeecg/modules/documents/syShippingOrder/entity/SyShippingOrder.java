package org.jeecg.modules.documents.syShippingOrder.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecg.modules.documents.letterDeposit.entity.SyRmb;
import org.jeecg.modules.documents.letterDeposit.entity.SyUsd;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * sy_shipping_order: 托书 (shipping order) over packing lists, submitted when theDocumentsState is "1",
 * with its lines and RMB/USD charges (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_shipping_order")
public class SyShippingOrder implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "托书号", width = 20)
    private String shippingOrderNumber;
    @Excel(name = "出口发票号", width = 20)
    private String exportInvoiceNo;
    /** 0 saved, 1 submitted */
    @Excel(name = "单据状态", width = 10)
    private String theDocumentsState;
    private String delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /** submit: 1 submits, 2 takes the submission back */
    @TableField(exist = false)
    private String type;
    @TableField(exist = false)
    private List<SyShippingOrderItem> syShippingOrderItemList;
    @TableField(exist = false)
    private List<SyRmb> rmbList;
    @TableField(exist = false)
    private List<SyUsd> usdList;
}
