/*
 * Holds a bus_start_order row for a project and department. It carries the productServiceId of a
 * BusProductService row, a project type, a start basis and its description, an assembly plant,
 * estimated and advance fund strings, and a writeComplete value. isEditFlag, delFlag and the audit
 * fields are not Excel columns.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_start_order")
public class BusStartOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus puts a generated string key here on insert when the value is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "projectId", width = 15)
    private String projectId;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String updateUser;
    private Integer isEditFlag;
    /**
     * writeComplete is an Integer, so a row that never set it holds null rather than zero.
     */
    @Excel(name = "writeComplete", width = 15)
    private Integer writeComplete;
    @Excel(name = "assemblyPlant", width = 15)
    private String assemblyPlant;
    @Excel(name = "productServiceId", width = 15)
    private String productServiceId;
    @Excel(name = "startBasisDescription", width = 15)
    private String startBasisDescription;
    @Excel(name = "projectType", width = 15)
    private String projectType;
    /**
     * Both fund amounts are strings, so comparing the advance with the estimate needs parsing, and
     * text that is not a number would fail there.
     */
    @Excel(name = "estimatedProjectFunds", width = 15)
    private String estimatedProjectFunds;
    @Excel(name = "applicationAdvanceFunds", width = 15)
    private String applicationAdvanceFunds;
    @Excel(name = "startBasis", width = 15)
    private String startBasis;
    private Integer delFlag;
    private String createTime;
    private String createUser;
    private String updateTime;
}
