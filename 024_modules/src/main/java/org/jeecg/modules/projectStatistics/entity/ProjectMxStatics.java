package org.jeecg.modules.projectStatistics.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("project_mx_statics")
public class ProjectMxStatics implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String orgCode;
    private Integer status;
    private String projectId;
    private String name;
    private String itemNo;
    private String taskBearingDepartment;
    private String projectLeader;
    private String assemblyPlant;
    private String assemblyPlantName;
    private String projectAmount;
    private String cycleStart;
    private String cycleEnd;
}
