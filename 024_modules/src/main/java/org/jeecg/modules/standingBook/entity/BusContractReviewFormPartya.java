package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_contract_review_form_partya")
public class BusContractReviewFormPartya implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer isUse;
    private String name;
    private String contractNo;
    private String taskBearingDepartment;
    private String textSecurityLevel;
    private String projectClassification;
    private String natureContract;
    private String degreeInfluence;
    private String invoiceType;
    private String supplierClassification;
    private String confidentialityQualification;
    private String natureSupplierEnterprise;
    private String itemOne;
    private String itemTwo;
    private String itemThree;
    private String itemFour;
    private String itemFive;
    private String itemSix;
    private String itemSeven;
    private String itemEight;
    private String itemTen;
    private String itemNine;
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
