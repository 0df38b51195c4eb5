/*
 * Maps one row of bus_capital: income and expenditure for a project and department code in an
 * import year. The @Excel names label the columns for spreadsheet import and export.
 */
package org.jeecg.modules.capital.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_capital")
public class BusCapital implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createUser;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "projectCode", width = 15)
    private String projectCode;
    @Excel(name = "importYear", width = 15)
    private String importYear;
    /**
     * Amounts are held as strings and must be parsed before any arithmetic.
     */
    @Excel(name = "income", width = 15)
    private String income;
    @Excel(name = "expenditure", width = 15)
    private String expenditure;
}
