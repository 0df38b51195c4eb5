package org.jeecg.modules.capital.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_capital")
public class BusCapital implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String departmentCode;
    private String createUser;
    private String name;
    private String projectCode;
    private String importYear;
    private String income;
    private String expenditure;
}
