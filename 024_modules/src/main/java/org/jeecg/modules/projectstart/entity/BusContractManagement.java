package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_contract_management")
public class BusContractManagement implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String natureContract;
    private String contractReviewFormPartybId;
    private Integer isUse;
    private String name;
    private String firstPartyCompany;
    private String projectId;
    private Integer delFlag;
    private String contractNo;
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
