/*
 * One pay entry of a salary card, stored in geke_salary and linked to its card by headerId. The
 * @Excel fields drive import and export, and salaryDate is date-only in Excel, JSON (GMT+8) and
 * form binding.
 */
package org.jeecg.modules.geke.salary.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 工资表体（一张工资卡的每月工资）
 */
@Data
@TableName("geke_salary")
public class Salary implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by MyBatis-Plus on insert when left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**工资卡id*/
    @Excel(name = "工资卡id", width = 15)
    private String headerId;
    /**发放日期*/
    @Excel(name = "发放日期", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date salaryDate;
    /**金额*/
    @Excel(name = "金额", width = 15)
    private BigDecimal amount;
}
