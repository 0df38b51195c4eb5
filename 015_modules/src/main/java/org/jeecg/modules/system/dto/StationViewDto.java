/*
 * Serializable summary of station counts, energy and weather for one province, city and region,
 * with accessors generated by Lombok @Data.
 */
package org.jeecg.modules.system.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class StationViewDto implements Serializable {

    private static final long serialVersionUID = -7215532235075786588L;

    // 省市区
    private String province;
    private String region;
    private String city;

    // 电站数
    private Integer station_no;
    // 故障电站数
    private Integer station_fault_no;
    // 在线电站数
    private Integer station_connect_no;

    // 日发电量
    private String day_energy;
    // 满发时长
    private String full_time;
    // 总装机容量
    private String capacity;
    // 故障率
    private String failureRate;
    // 天气
    private String weather;
    // 气温
    private String temperature;

}
