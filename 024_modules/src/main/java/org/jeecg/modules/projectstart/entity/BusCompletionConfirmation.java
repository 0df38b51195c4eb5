/*
 * Holds one row of the bus_completion_confirmation table for MyBatis-Plus, and Lombok @Data
 * generates its accessors, equals, hashCode and toString. Each field tagged @Excel becomes a
 * spreadsheet column named after the field, at width 15. The audit fields, delFlag and isEditFlag
 * have no tag, so they stay out of imports and exports.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_completion_confirmation")
public class BusCompletionConfirmation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When the id is null on insert, MyBatis-Plus fills it with a generated key in string form.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "projectId", width = 15)
    private String projectId;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String updateUser;
    @Excel(name = "planningChangeId", width = 15)
    private String planningChangeId;
    private Integer delFlag;
    private Integer isEditFlag;
    @Excel(name = "dataSources", width = 15)
    private String dataSources;
    /**
     * Cycle, acceptance and cost values are kept as plain strings, so this class parses no dates
     * or numbers.
     */
    @Excel(name = "cycleStart", width = 15)
    private String cycleStart;
    @Excel(name = "cycleEnd", width = 15)
    private String cycleEnd;
    @Excel(name = "acceptanceTime", width = 15)
    private String acceptanceTime;
    @Excel(name = "outsourcingProportion", width = 15)
    private String outsourcingProportion;
    @Excel(name = "directCost", width = 15)
    private String directCost;
    @Excel(name = "indirectCosts", width = 15)
    private String indirectCosts;
    private String createTime;
    private String createUser;
    private String updateTime;
}
