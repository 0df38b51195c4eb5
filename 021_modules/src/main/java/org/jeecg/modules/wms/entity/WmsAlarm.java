/*
 * Maps wms_alarm rows: a device code, its message text and a status string, each exported to a
 * spreadsheet column named by @Excel.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 告警
 */
@Data
@TableName("wms_alarm")
public class WmsAlarm implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this String id on insert whenever it is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**设备编码*/
    @Excel(name = "设备编码", width = 15)
    private String deviceCode;
    /**告警信息*/
    @Excel(name = "告警信息", width = 15)
    private String alarmMsg;
    /**状态*/
    @Excel(name = "状态", width = 15)
    private String status;
}
