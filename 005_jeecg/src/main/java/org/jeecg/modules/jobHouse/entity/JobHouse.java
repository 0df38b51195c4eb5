/*
 * Maps one row of job_house. classId holds a job_house_class id as a plain string; the field
 * itself enforces no foreign key. classId, title and content are the Excel columns, and createTime
 * is not.
 */
package org.jeecg.modules.jobHouse.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 租房信息 */
@Data
@TableName("job_house")
public class JobHouse implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "分类", width = 15)
    private String classId;
    @Excel(name = "标题", width = 15)
    private String title;
    @Excel(name = "内容", width = 15)
    private String content;
    private Date createTime;
}
