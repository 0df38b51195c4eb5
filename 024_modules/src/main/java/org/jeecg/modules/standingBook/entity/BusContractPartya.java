package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_contract_partya")
public class BusContractPartya implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String taskBearingDepartment;
    private String name;
    private String contractReviewFormPartyaId;
    private String projectId;
    private String cycleStart;
    private String cycleEnd;
    private String departmentCode;
    private String contractNo;
    private String createUser;
    private String createTime;
    private String updateTime;
    private String updateUser;
}
