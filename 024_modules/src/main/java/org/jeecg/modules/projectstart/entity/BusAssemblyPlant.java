/*
 * Maps one row of bus_assembly_plant: a named plant with a regional management code, plus a delete
 * flag and create and update audit fields.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_assembly_plant")
public class BusAssemblyPlant implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "regionalManagementCode", width = 15)
    private String regionalManagementCode;
    private Integer delFlag;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
