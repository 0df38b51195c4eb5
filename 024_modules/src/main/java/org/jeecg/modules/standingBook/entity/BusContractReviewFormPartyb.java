/*
 * Maps one row of bus_contract_review_form_partyb, the head record of a party-B contract review.
 * It holds the bearing department, security level, contract nature, review conclusion, seven
 * free-form item columns, name, contract number and department code. Lombok generates the
 * accessors, and the @Excel fields become spreadsheet columns.
 */
package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_contract_review_form_partyb")
public class BusContractReviewFormPartyb implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "taskBearingDepartment", width = 15)
    private String taskBearingDepartment;
    @Excel(name = "textSecurityLevel", width = 15)
    private String textSecurityLevel;
    /**
     * The column header keeps the field's own spelling, ynatureContract, so an imported sheet
     * needs that exact header to fill the field.
     */
    @Excel(name = "ynatureContract", width = 15)
    private String ynatureContract;
    @Excel(name = "reviewConclusion", width = 15)
    private String reviewConclusion;
    /**
     * itemOne through itemSeven are plain unvalidated strings; this form has seven items where the
     * party-A form has ten.
     */
    @Excel(name = "itemOne", width = 15)
    private String itemOne;
    @Excel(name = "itemTwo", width = 15)
    private String itemTwo;
    @Excel(name = "itemThree", width = 15)
    private String itemThree;
    @Excel(name = "itemFour", width = 15)
    private String itemFour;
    @Excel(name = "itemFive", width = 15)
    private String itemFive;
    @Excel(name = "itemSix", width = 15)
    private String itemSix;
    @Excel(name = "itemSeven", width = 15)
    private String itemSeven;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "contractNo", width = 15)
    private String contractNo;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
