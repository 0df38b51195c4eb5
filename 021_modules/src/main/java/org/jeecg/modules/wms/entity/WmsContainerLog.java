/*
 * Maps wms_container_log rows, each naming a container by code together with an operation string
 * and a remark, all stored as plain text.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 容器日志
 */
@Data
@TableName("wms_container_log")
public class WmsContainerLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated String key, which MyBatis-Plus fills on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**容器编码*/
    @Excel(name = "容器编码", width = 15)
    private String containerCode;
    /**操作*/
    @Excel(name = "操作", width = 15)
    private String operation;
    /**备注*/
    @Excel(name = "备注", width = 15)
    private String remark;
}
