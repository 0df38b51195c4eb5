package org.jeecg.modules.geoAnalysis.entity;

import lombok.Data;

/** One hit of a spatial overlay: the analysed layer (type), the reported field's name and the figures of the hit. */
@Data
public class GeoAnalysis {

    private String type;
    private String afieldcname;
    private Result result;
}
