/*
 * Records one finance line per row of lehuo_finance_item, with a BigDecimal fee, a flag, a team
 * and a subject reference. The subject object itself travels only in memory.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_finance_item")
public class LehuoFinanceItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * BigDecimal equals compares scale, so 10.5 and 10.50 differ under Lombok equality; use
     * compareTo to compare amounts.
     */
    @Excel(name = "fee", width = 15)
    private BigDecimal fee;

    @Excel(name = "flag", width = 15)
    private Integer flag;

    /**
     * subject is not a column: setting subjectId does not load it, and setting subject does not
     * change subjectId.
     */
    @TableField(exist = false)
    private LehuoFinanceSubject subject;

    @Excel(name = "subjectId", width = 15)
    private String subjectId;

    /**
     * teamId is stored both here and on LehuoFinanceSubject, and this class does not check that an
     * item's subject belongs to the same team.
     */
    @Excel(name = "teamId", width = 15)
    private String teamId;

    /** When the income or expense happened; the team's list is bounded by it. */
    @Excel(name = "happenTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date happenTime;
}
