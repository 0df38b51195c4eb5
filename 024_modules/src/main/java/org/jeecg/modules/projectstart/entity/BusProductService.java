package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_product_service")
public class BusProductService implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer proposalFinsh;
    private String itemNo;
    private String issf;
    private String taskBearingDepartment;
    private Integer projectStatus;
    private String name;
    private String projectLeader;
    private Integer isEditFlag;
    private Integer delFlag;
    private Integer isHistory;
    private String projectCategory;
    private Integer maximumVal;
    private String militaryContractType;
    private String cycleStart;
    private String cycleEnd;
    private String reviewConclusion;
    private String projectClassification;
    private String reviewContentOne;
    private String reviewContentTwo;
    private String reviewContentThree;
    private String reviewContentFour;
    private String reviewContentFive;
    private String reviewContentSix;
    private String reviewContentSeven;
    private String reviewContentEight;
    private String projectSource;
    private String projectSourceOther;
    private String czAddr;
    private String htNote;
    private String updateUser;
    private String firstPartyCompany;
    private String projectAmount;
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
}
