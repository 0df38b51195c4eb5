/*
 * Maps one row of bus_capital_detail: debit and credit for a project, department code and account
 * type, dated by import year and month. Every field except id, createUser and createTime carries
 * an @Excel label for import and export.
 */
package org.jeecg.modules.capital.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_capital_detail")
public class BusCapitalDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "projectCode", width = 15)
    private String projectCode;
    @Excel(name = "debit", width = 15)
    private String debit;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createUser;
    @Excel(name = "accountType", width = 15)
    private String accountType;
    @Excel(name = "credit", width = 15)
    private String credit;
    @Excel(name = "importYear", width = 15)
    private String importYear;
    @Excel(name = "importMonth", width = 15)
    private String importMonth;
    /**
     * createTime is a String, not a Date, and is not part of the sheet.
     */
    private String createTime;
}
