/*
 * Maps one row of bus_contract_partya: a contract with its name, number, bearing department,
 * department code, project id and the id of a party-A review form. Lombok generates the accessors,
 * and the @Excel fields become spreadsheet columns.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_partya")
public class BusContractPartya implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "taskBearingDepartment", width = 15)
    private String taskBearingDepartment;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "contractReviewFormPartyaId", width = 15)
    private String contractReviewFormPartyaId;
    @Excel(name = "projectId", width = 15)
    private String projectId;
    /**
     * Cycle start and end are held as strings, so nothing here parses them or checks that start
     * comes before end.
     */
    @Excel(name = "cycleStart", width = 15)
    private String cycleStart;
    @Excel(name = "cycleEnd", width = 15)
    private String cycleEnd;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    @Excel(name = "contractNo", width = 15)
    private String contractNo;
    private String createUser;
    private String createTime;
    private String updateTime;
    private String updateUser;
}
