/*
 * Maps wms_container rows: a container code, a type string and the location code it is recorded
 * at; WmsContainerGoods rows hold this row's id in containerId.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 容器
 */
@Data
@TableName("wms_container")
public class WmsContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated on insert by MyBatis-Plus when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**容器编码*/
    @Excel(name = "容器编码", width = 15)
    private String containerCode;
    /**容器类型*/
    @Excel(name = "容器类型", width = 15)
    private String containerType;
    /**库位编码*/
    @Excel(name = "库位编码", width = 15)
    private String locCode;
}
