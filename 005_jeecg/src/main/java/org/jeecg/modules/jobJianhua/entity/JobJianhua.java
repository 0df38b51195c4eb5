/*
 * Maps job_jianhua rows, which hold only a createTime and an id. MyBatis-Plus assigns the id
 * through ASSIGN_ID when it is null on insert.
 */
package org.jeecg.modules.jobJianhua.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** 匠华 */
@Data
@TableName("job_jianhua")
public class JobJianhua implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private Date createTime;
}
