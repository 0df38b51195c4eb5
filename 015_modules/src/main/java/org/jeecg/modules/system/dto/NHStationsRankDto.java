/*
 * Serializable record of a station's id, name and rank, with rank kept as a string.
 */
package org.jeecg.modules.system.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class NHStationsRankDto implements Serializable {
    private static final long serialVersionUID = -3760762499748552742L;
    private String stationId;
    private String stationName;
    private String rank;
}
