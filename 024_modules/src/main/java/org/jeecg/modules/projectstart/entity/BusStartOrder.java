package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_start_order")
public class BusStartOrder implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String projectId;
    private String departmentCode;
    private String updateUser;
    private Integer isEditFlag;
    private Integer writeComplete;
    private String assemblyPlant;
    private String productServiceId;
    private String startBasisDescription;
    private String projectType;
    private String estimatedProjectFunds;
    private String applicationAdvanceFunds;
    private String startBasis;
    private Integer delFlag;
    private String createTime;
    private String createUser;
    private String updateTime;
}
