/*
 * Holds a bus_contract_management row: contract name, number, nature, first-party company, project
 * and department, plus usage and delete flags and audit strings. Every business field is an Excel
 * column at width 15, and the audit fields and delFlag are left out.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_management")
public class BusContractManagement implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "natureContract", width = 15)
    private String natureContract;
    @Excel(name = "contractReviewFormPartybId", width = 15)
    private String contractReviewFormPartybId;
    /**
     * isUse is an Integer, unlike the string fields around it, and this class does not fix which
     * values it may take.
     */
    @Excel(name = "isUse", width = 15)
    private Integer isUse;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "firstPartyCompany", width = 15)
    private String firstPartyCompany;
    @Excel(name = "projectId", width = 15)
    private String projectId;
    private Integer delFlag;
    @Excel(name = "contractNo", width = 15)
    private String contractNo;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
