package org.jeecg.modules.documents.letterDeposit.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * sy_letter_deposit: 预托书 (letter of deposit) over pre-assembled packing lists, submitted when
 * theDocumentsState is "1" (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_letter_deposit")
public class SyLetterDeposit implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "预托书号", width = 20)
    private String depositaryReceiptNo;
    @Excel(name = "托书日期", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date shippingOrderDate;
    /** 0 saved, 1 submitted */
    @Excel(name = "单据状态", width = 10)
    private String theDocumentsState;
    private String delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /** list filters on the lines and their packing lists */
    @TableField(exist = false)
    private String clientAbbreviation;
    @TableField(exist = false)
    private String containerNumber;
    @TableField(exist = false)
    private String smallPo;
    /** submit: 1 submits, 2 takes the submission back */
    @TableField(exist = false)
    private String type;
    @TableField(exist = false)
    private List<SyLetterDepositItem> syLetterDepositItemList;
}
