/*
 * Maps one row of bus_contract_fp_partyb: a contract number with its opposite unit, name, bearing
 * department and department code. Lombok generates the accessors, and each @Excel field becomes a
 * spreadsheet column 15 wide.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_fp_partyb")
public class BusContractFpPartyb implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "oppositeUnit", width = 15)
    private String oppositeUnit;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "taskBearingDepartment", width = 15)
    private String taskBearingDepartment;
    @Excel(name = "contractNo", width = 15)
    private String contractNo;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
