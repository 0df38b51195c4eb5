/*
 * Holds a station's identity, name and recommendation score, plus three metrics (running time,
 * standard coal saved and carbon dioxide avoided), each at cumulative, current-month and
 * current-year scope. Every value is a string. The stationId and month fields have the same names
 * and types as those in NHPersonalStationMonthlyDto.
 */
package org.jeecg.modules.system.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * APP小程序个人电站信息展示实体
 *
 */
@Data
public class NHPersonalStationViewDto implements Serializable {
    /**
     * Set explicitly so the JVM does not compute the serialization id from the class structure.
     */
    private static final long serialVersionUID = 3970595337340627208L;

    /*
    电站标识
     */
    private String stationId;

    /*
    电站名称
     */
    private String stationName;

    /*
    推荐分数
     */
    private String stationRank;

    /*
    总运行时间
     */
    private String fullTime;

    /*
    本月运行时长
     */
    private String monthFullTime;

    /*
    今年运行时长
     */
    private String yearFullTime;

    /*
    累计节约标煤量
     */
    private String powerStationNumTree;

    /*
    本月节约标煤量
     */
    private String monthPowerStationNumTree;

    /*
    今年节约标煤量
     */
    private String yearPowerStationNumTree;

    /*
    累计二氧化碳减排量
     */
    private String powerStationAvoidedCo2;

    /*
    本月二氧化碳减排量
     */
    private String monthPowerStationAvoidedCo2;

    /*
    今年二氧化碳减排量
     */
    private String yearPowerStationAvoidedCo2;
}
