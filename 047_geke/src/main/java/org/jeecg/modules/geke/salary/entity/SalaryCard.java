/*
 * Salary card row in geke_salary_card linked to a user by userId. The del fields are not columns:
 * they are ignored when saving and exist only to carry split card-number values.
 */
package org.jeecg.modules.geke.salary.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 工资卡
 */
@Data
@TableName("geke_salary_card")
public class SalaryCard implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by MyBatis-Plus on insert when left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**用户id*/
    @Excel(name = "用户id", width = 15)
    private String userId;
    /**卡号*/
    @Excel(name = "卡号", width = 25)
    private String card;
    /**卡号分段（每段四位）*/
    @TableField(exist = false)
    private String del;
    @TableField(exist = false)
    private String del2;
    @TableField(exist = false)
    private String del3;
    @TableField(exist = false)
    private String del4;
    @TableField(exist = false)
    private String del5;
}
