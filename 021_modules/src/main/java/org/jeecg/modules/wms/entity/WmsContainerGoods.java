/*
 * Maps wms_container_goods rows: an Integer quantity of one sku held against a container, which is
 * referenced by its row id in containerId rather than by its code.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 容器货品
 */
@Data
@TableName("wms_container_goods")
public class WmsContainerGoods implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns this String key on insert when it is absent.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**容器id*/
    @Excel(name = "容器id", width = 15)
    private String containerId;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}
