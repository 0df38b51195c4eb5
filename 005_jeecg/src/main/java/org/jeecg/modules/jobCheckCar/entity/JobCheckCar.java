/*
 * Maps one row of job_check_car, linking memberId to carNo with a String state. Those three fields
 * are the 15-wide Excel columns, and createTime is not exported.
 */
package org.jeecg.modules.jobCheckCar.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 车辆认证 */
@Data
@TableName("job_check_car")
public class JobCheckCar implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "会员", width = 15)
    private String memberId;
    @Excel(name = "车牌号", width = 15)
    private String carNo;
    @Excel(name = "状态", width = 15)
    private String state;
    private Date createTime;
}
