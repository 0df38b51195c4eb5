/*
 * Lombok @Data generates accessors, equals and hashCode for this serializable carrier of one
 * station's yearly figures, all held as strings.
 */
package org.jeecg.modules.system.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class NHPersonalStationYearDto implements Serializable {

    private static final long serialVersionUID = 6192611084207551953L;
    private String stationId;
    private String yearFullTime;
    private String yearPowerStationNumTree;
    private String yearPowerStationAvoidedCo2;
}
