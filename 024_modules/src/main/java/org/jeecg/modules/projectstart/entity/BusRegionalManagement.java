/*
 * Holds a bus_regional_management row with a code, a name, xzVal and yzVal strings and an
 * echartsWz string, plus a delete flag and audit strings. All five business fields are Excel
 * columns.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_regional_management")
public class BusRegionalManagement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert whenever it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * xzVal and yzVal are strings, so any numeric use of them needs parsing first.
     */
    @Excel(name = "xzVal", width = 15)
    private String xzVal;
    @Excel(name = "yzVal", width = 15)
    private String yzVal;
    @Excel(name = "echartsWz", width = 15)
    private String echartsWz;
    private String updateUser;
    private Integer delFlag;
    private String createTime;
    private String createUser;
    private String updateTime;
    @Excel(name = "code", width = 15)
    private String code;
    @Excel(name = "name", width = 15)
    private String name;
}
