/*
 * One clock-in record mapped to table geke_attendance. The last three fields are not columns:
 * MyBatis-Plus skips them on insert and update, and they only carry values a query fills in for
 * display.
 */
package org.jeecg.modules.geke.attendance.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 考勤打卡记录
 */
@Data
@TableName("geke_attendance")
public class Attendance implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * IdType.ASSIGN_ID makes MyBatis-Plus generate the id on insert when it is null, so callers
     * need not set it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**用户id*/
    private String userId;
    /**打卡类型*/
    private String checkinType;
    /**异常类型*/
    private String exceptionType;
    /**打卡地点*/
    private String locationDetail;
    /**备注*/
    private String notes;
    /**打卡时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date userDate;
    /**打卡时间（查询时带出）*/
    @TableField(exist = false)
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date usDate;
    /**日（月历）*/
    @TableField(exist = false)
    private String iss;
    /**当日出勤：1 异常 2 正常*/
    @TableField(exist = false)
    private String is;
}
