/*
 * Maps wms_task_item rows: one container moved from fromLoc to toLoc under the task named in
 * taskId, with an operator name. Type and status are stored on each item as well as on the WmsTask
 * header, so updating one does not change the other.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 任务子项
 */
@Data
@TableName("wms_task_item")
public class WmsTaskItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this String id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**任务id*/
    @Excel(name = "任务id", width = 15)
    private String taskId;
    /**任务类型*/
    @Excel(name = "任务类型", width = 15)
    private String taskType;
    /**容器编码*/
    @Excel(name = "容器编码", width = 15)
    private String containerCode;
    /**起点*/
    @Excel(name = "起点", width = 15)
    private String fromLoc;
    /**终点*/
    @Excel(name = "终点", width = 15)
    private String toLoc;
    /**任务状态*/
    @Excel(name = "任务状态", width = 15)
    private String taskStatus;
    /**操作人*/
    @Excel(name = "操作人", width = 15)
    private String userName;
}
