/*
 * Maps wms_put_and_out_record rows: a record type string, a container code, a sku and an Integer
 * quantity; every kind of record shares this one table and is told apart by recordType.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 出入库记录
 */
@Data
@TableName("wms_put_and_out_record")
public class WmsPutAndOutRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills this String key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**类型*/
    @Excel(name = "类型", width = 15)
    private String recordType;
    /**容器编码*/
    @Excel(name = "容器编码", width = 15)
    private String containerCode;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}
