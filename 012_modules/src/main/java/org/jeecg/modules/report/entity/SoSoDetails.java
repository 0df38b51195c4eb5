package org.jeecg.modules.report.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * SO_SODetails: the ERP's sales order lines, read by the sales order report (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("SO_SODetails")
public class SoSoDetails implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(value = "iSOsID", type = IdType.ASSIGN_ID)
    private String id;
    /** 部门, 客户 and 年月 of the report rows */
    @TableField(exist = false)
    private String department;
    @TableField(exist = false)
    private String customer;
    @TableField(exist = false)
    private String yearMonth;
    @TableField("iNatSum")
    private BigDecimal iNatMoney;
    private BigDecimal iNatUnitPrice;
    private BigDecimal iQuantity;
}
