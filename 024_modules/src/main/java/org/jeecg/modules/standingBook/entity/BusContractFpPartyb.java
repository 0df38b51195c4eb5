package org.jeecg.modules.standingBook.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_contract_fp_partyb")
public class BusContractFpPartyb implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String oppositeUnit;
    private String name;
    private String taskBearingDepartment;
    private String contractNo;
    private String departmentCode;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
