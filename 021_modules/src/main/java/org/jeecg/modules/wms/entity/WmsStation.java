/*
 * Maps wms_station rows: a station code, a name and the location code the station is tied to;
 * WmsStationPoint rows reference a station by stationCode.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 站台
 */
@Data
@TableName("wms_station")
public class WmsStation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns this id on insert when it is not set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**站台编码*/
    @Excel(name = "站台编码", width = 15)
    private String stationCode;
    /**站台名称*/
    @Excel(name = "站台名称", width = 15)
    private String stationName;
    /**料格编码*/
    @Excel(name = "料格编码", width = 15)
    private String locCode;
}
