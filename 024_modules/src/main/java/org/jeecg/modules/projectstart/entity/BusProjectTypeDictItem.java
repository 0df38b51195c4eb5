package org.jeecg.modules.projectstart.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import java.io.Serializable;
import lombok.Data;

@Data
@TableName("bus_project_type_dict_item")
public class BusProjectTypeDictItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String dictCode;
    private String dictName;
    private String projectTypeDictCode;
    private Integer delFlag;
    private String createTime;
    private String createUser;
    private String updateTime;
    private String updateUser;
}
