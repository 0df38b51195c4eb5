package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_completion_confirmation")
public class BusCompletionConfirmation implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String projectId;
    private String departmentCode;
    private String updateUser;
    private String planningChangeId;
    private Integer delFlag;
    private Integer isEditFlag;
    private String dataSources;
    private String cycleStart;
    private String cycleEnd;
    private String acceptanceTime;
    private String outsourcingProportion;
    private String directCost;
    private String indirectCosts;
    private String createTime;
    private String createUser;
    private String updateTime;
}
