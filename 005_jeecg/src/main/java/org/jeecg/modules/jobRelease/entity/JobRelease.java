/*
 * Maps one row of job_release. userId, title, content and state are the 15-wide Excel columns, and
 * createTime is left out. The service adds nothing to the generic MyBatis-Plus operations.
 */
package org.jeecg.modules.jobRelease.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 招聘发布 */
@Data
@TableName("job_release")
public class JobRelease implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "发布人", width = 15)
    private String userId;
    @Excel(name = "标题", width = 15)
    private String title;
    @Excel(name = "内容", width = 15)
    private String content;
    @Excel(name = "状态", width = 15)
    private String state;
    private Date createTime;
}
