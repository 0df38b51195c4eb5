/*
 * Holds a bus_division_labour row: a stage, a responsible person, planned start and completion
 * times and actual start and end times for a project and department. All times are plain strings,
 * so this class neither orders them nor checks them.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_division_labour")
public class BusDivisionLabour implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills this with a generated string key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "projectId", width = 15)
    private String projectId;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    /**
     * Actual and planned times are stored side by side as independent strings, so this class never
     * forces the actual times to fall inside the planned ones.
     */
    @Excel(name = "actualStartTime", width = 15)
    private String actualStartTime;
    @Excel(name = "actualEndTime", width = 15)
    private String actualEndTime;
    @Excel(name = "responsiblePerson", width = 15)
    private String responsiblePerson;
    @Excel(name = "stage", width = 15)
    private String stage;
    @Excel(name = "startTime", width = 15)
    private String startTime;
    @Excel(name = "completionTime", width = 15)
    private String completionTime;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
