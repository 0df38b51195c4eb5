/*
 * Carries one station's monthly figures for running time, standard coal saved and carbon dioxide
 * avoided, each kept as a string in a serializable value object.
 */
package org.jeecg.modules.system.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class NHPersonalStationMonthlyDto implements Serializable {
    private static final long serialVersionUID = 2875601204017818722L;

    /*
    电站标识
     */
    private String stationId;

    /*
    本月运行时长
     */
    private String monthFullTime;

    /*
    本月节约标煤量
     */
    private String monthPowerStationNumTree;

    /*
    本月二氧化碳减排量
     */
    private String monthPowerStationAvoidedCo2;
}
