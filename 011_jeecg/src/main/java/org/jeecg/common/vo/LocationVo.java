package org.jeecg.common.vo;

import lombok.Data;

/**
 * A point found near a position: its member key in the geo set, its distance in metres and the
 * record it belongs to (filled in by the caller).
 */
@Data
public class LocationVo {
    private String key;
    private Double distance;
    private String fatherId;
}
