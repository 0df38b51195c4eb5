/*
 * Maps wms_container_config rows, each keying a layer count to a container type string with a free
 * remark; layerCount is an Integer and may be null.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 容器配置
 */
@Data
@TableName("wms_container_config")
public class WmsContainerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus supplies this String id on insert if it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**容器类型*/
    @Excel(name = "容器类型", width = 15)
    private String containerType;
    /**层数*/
    @Excel(name = "层数", width = 15)
    private Integer layerCount;
    /**备注*/
    @Excel(name = "备注", width = 15)
    private String remark;
}
