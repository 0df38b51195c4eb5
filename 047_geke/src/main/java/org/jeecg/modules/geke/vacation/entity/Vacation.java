/*
 * Approved leave record in geke_vacation, tied to a balance row by headerId. Only the fields from
 * id to endDate are columns. The fields after endDate are marked exist = false, so saves ignore
 * them, and they hold query results such as the head table's values.
 */
package org.jeecg.modules.geke.vacation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 假期表（审批通过的请假；表头 geke_vacation_head 是每人每种假期的余额）
 */
@Data
@TableName("geke_vacation")
public class Vacation implements Serializable {
    /**
     * Only the id is the key. Its generated value serves as the approval number, because ASSIGN_ID
     * fills it on insert when null.
     */
    private static final long serialVersionUID = 1L;

    /**审批单号*/
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**假期余额表头id*/
    private String headerId;
    /**用户id*/
    @Excel(name = "用户id", width = 15)
    private String userId;
    /**审批状态*/
    @Excel(name = "审批状态", width = 15)
    private String state;
    /**假期类型*/
    @Excel(name = "假期类型", width = 15)
    private String holidayType;
    /**时长（小时）*/
    @Excel(name = "时长（小时）", width = 15)
    private String holidayCount;
    /**
     * Start and end share one full-timestamp format across Excel, JSON (GMT+8) and form binding.
     * holidayCount, by contrast, is a String of hours and is not numeric.
     */
    @Excel(name = "开始时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startDate;
    @Excel(name = "结束时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endDate;
    /**开始、结束时间（查询时带出）与其时段 1 上午 2 下午 3 其他*/
    @TableField(exist = false)
    private Date startDates;
    /**
     * Like startDates, it is filled only by queries and never written back.
     */
    @TableField(exist = false)
    private Date endDates;
    @TableField(exist = false)
    private String start;
    /**
     * Holds the period code for the end time, using the same 1/2/3 codes as start.
     */
    @TableField(exist = false)
    private String end;
    /**表头：假期名称、年度总时长、剩余时长、假期类型id*/
    @TableField(exist = false)
    private String name;
    /**
     * yearDate and avDate are Strings, so any arithmetic on the hours must parse them first.
     */
    @TableField(exist = false)
    private String yearDate;
    @TableField(exist = false)
    private String avDate;
    @TableField(exist = false)
    private String weixinId;
}
