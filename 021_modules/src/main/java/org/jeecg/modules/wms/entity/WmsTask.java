/*
 * Maps wms_task header rows that hold only a type and a status string; WmsTaskItem rows carry this
 * id in taskId together with their own type and status.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 任务
 */
@Data
@TableName("wms_task")
public class WmsTask implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by MyBatis-Plus on insert when it is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**任务类型*/
    @Excel(name = "任务类型", width = 15)
    private String taskType;
    /**任务状态*/
    @Excel(name = "任务状态", width = 15)
    private String taskStatus;
}
