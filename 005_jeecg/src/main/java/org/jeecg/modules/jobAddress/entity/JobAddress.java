/*
 * Maps one row of job_address, holding pid, name, an Integer sort and deleteId. Unlike
 * JobHouseClass, it has no hasChild flag and its service adds nothing to the generic MyBatis-Plus
 * operations.
 */
package org.jeecg.modules.jobAddress.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/** 地址分类 */
@Data
@TableName("job_address")
public class JobAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String pid;
    private String name;
    private Integer sort;
    private String deleteId;
}
