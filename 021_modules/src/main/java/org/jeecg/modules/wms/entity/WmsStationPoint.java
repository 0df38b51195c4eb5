/*
 * Maps wms_station_point rows, each pairing a station code with one point code, so the link to the
 * station is by code, not by station id.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 站台点位
 */
@Data
@TableName("wms_station_point")
public class WmsStationPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated String key, which MyBatis-Plus sets on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**站台编码*/
    @Excel(name = "站台编码", width = 15)
    private String stationCode;
    /**点位编码*/
    @Excel(name = "点位编码", width = 15)
    private String pointCode;
}
