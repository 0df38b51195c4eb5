package org.jeecg.modules.geoAnalysis.entity;

import lombok.Data;

/** The figures of one overlay hit: overlap area, the reported field's value, the feature's id and info, and its table. */
@Data
public class Result {

    private String area;
    private String types;
    private String objectid;
    private String info;
    private String atableenam;
}
