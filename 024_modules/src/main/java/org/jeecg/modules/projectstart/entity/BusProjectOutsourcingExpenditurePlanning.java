package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_project_outsourcing_expenditure_planning")
public class BusProjectOutsourcingExpenditurePlanning implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String projectId;
    private String departmentCode;
    private String busPlanningId;
    private String createTime;
    private String createUser;
}
