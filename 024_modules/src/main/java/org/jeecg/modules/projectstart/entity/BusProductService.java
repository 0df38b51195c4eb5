/*
 * Holds a bus_product_service row describing a project: item number, name, leader, task-bearing
 * department, category, classification, status, cycle, amount, first-party company, source, review
 * conclusion and eight review content texts, plus flags and audit strings. Nearly every business
 * field is an Excel column at width 15. isEditFlag, delFlag and the audit fields are left out of
 * spreadsheets.
 */
package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

@Data
@TableName("bus_product_service")
public class BusProductService implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When this is null on insert, MyBatis-Plus fills it with a generated string key.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    /**
     * proposalFinsh, projectStatus, isHistory and maximumVal are Integers, so any missing value is
     * null rather than zero.
     */
    @Excel(name = "proposalFinsh", width = 15)
    private Integer proposalFinsh;
    @Excel(name = "itemNo", width = 15)
    private String itemNo;
    @Excel(name = "issf", width = 15)
    private String issf;
    @Excel(name = "taskBearingDepartment", width = 15)
    private String taskBearingDepartment;
    @Excel(name = "projectStatus", width = 15)
    private Integer projectStatus;
    @Excel(name = "name", width = 15)
    private String name;
    @Excel(name = "projectLeader", width = 15)
    private String projectLeader;
    private Integer isEditFlag;
    private Integer delFlag;
    @Excel(name = "isHistory", width = 15)
    private Integer isHistory;
    @Excel(name = "projectCategory", width = 15)
    private String projectCategory;
    @Excel(name = "maximumVal", width = 15)
    private Integer maximumVal;
    @Excel(name = "militaryContractType", width = 15)
    private String militaryContractType;
    /**
     * cycleStart and cycleEnd are free strings, so this class does not check that the start comes
     * before the end.
     */
    @Excel(name = "cycleStart", width = 15)
    private String cycleStart;
    @Excel(name = "cycleEnd", width = 15)
    private String cycleEnd;
    @Excel(name = "reviewConclusion", width = 15)
    private String reviewConclusion;
    @Excel(name = "projectClassification", width = 15)
    private String projectClassification;
    /**
     * The eight review content fields are separate columns, One through Eight, rather than a list,
     * so adding a ninth means a new field, a new column and a new Excel entry.
     */
    @Excel(name = "reviewContentOne", width = 15)
    private String reviewContentOne;
    @Excel(name = "reviewContentTwo", width = 15)
    private String reviewContentTwo;
    @Excel(name = "reviewContentThree", width = 15)
    private String reviewContentThree;
    @Excel(name = "reviewContentFour", width = 15)
    private String reviewContentFour;
    @Excel(name = "reviewContentFive", width = 15)
    private String reviewContentFive;
    @Excel(name = "reviewContentSix", width = 15)
    private String reviewContentSix;
    @Excel(name = "reviewContentSeven", width = 15)
    private String reviewContentSeven;
    @Excel(name = "reviewContentEight", width = 15)
    private String reviewContentEight;
    /**
     * projectSourceOther is a second, free-text column next to projectSource, and this class does
     * not link the two.
     */
    @Excel(name = "projectSource", width = 15)
    private String projectSource;
    @Excel(name = "projectSourceOther", width = 15)
    private String projectSourceOther;
    @Excel(name = "czAddr", width = 15)
    private String czAddr;
    @Excel(name = "htNote", width = 15)
    private String htNote;
    private String updateUser;
    @Excel(name = "firstPartyCompany", width = 15)
    private String firstPartyCompany;
    /**
     * projectAmount is a string, so any arithmetic on it needs parsing first and can fail on text
     * that is not a number.
     */
    @Excel(name = "projectAmount", width = 15)
    private String projectAmount;
    @Excel(name = "departmentCode", width = 15)
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
}
