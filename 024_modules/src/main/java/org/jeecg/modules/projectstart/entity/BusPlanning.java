/*
 * Holds a bus_planning row for a project and department that also refers to a startOrderId. The
 * row keeps implement goals, quality planning, risk analysis and zybzch text in single columns.
 * isEditFlag, delFlag and the audit strings have no @Excel tag, so spreadsheets never carry them.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_planning")
public class BusPlanning implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A null id is replaced by a MyBatis-Plus generated key on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer isEditFlag;
    @Excel(name = "projectId", width = 15)
    private String projectId;
    @Excel(name = "startOrderId", width = 15)
    private String startOrderId;
    /**
     * These four text fields repeat what BusImplementGoals, BusQualityPlanning, BusRiskAnalysis
     * and BusImplementZybzch each store in their own tables, and this class keeps no link between
     * the copies.
     */
    @Excel(name = "implementGoals", width = 15)
    private String implementGoals;
    @Excel(name = "qualityPlanning", width = 15)
    private String qualityPlanning;
    @Excel(name = "riskAnalysis", width = 15)
    private String riskAnalysis;
    @Excel(name = "zybzch", width = 15)
    private String zybzch;
    private Integer delFlag;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
