/*
 * Maps one row of bus_user_responsible_department, tying a user id and an org code to a department
 * id; Lombok @Data generates the accessors, and the @Excel fields become spreadsheet columns.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_user_responsible_department")
public class BusUserResponsibleDepartment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID lets MyBatis-Plus fill in a generated id on insert when the entity has none.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "orgCode", width = 15)
    private String orgCode;
    @Excel(name = "userId", width = 15)
    private String userId;
    @Excel(name = "departId", width = 15)
    private String departId;
}
