/*
 * Maps one row of job_check. The @Excel fields are the 15-wide Excel columns, and createTime and
 * updateTime are left out of them. state here is an Integer, while job_car, job_check_car and
 * job_check_pay keep state as a String.
 */
package org.jeecg.modules.jobCheck.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 实名认证 */
@Data
@TableName("job_check")
public class JobCheck implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "会员", width = 15)
    private String memberId;
    @Excel(name = "头像", width = 15)
    private String memberHeadUrl;
    @Excel(name = "姓名", width = 15)
    private String name;
    @Excel(name = "称呼", width = 15)
    private String youName;
    @Excel(name = "身份证号", width = 15)
    private String card;
    @Excel(name = "状态", width = 15)
    private Integer state;
    private Date createTime;
    private Date updateTime;
}
