package org.jeecg.modules.drag.entity;

import java.io.Serializable;

import lombok.Data;

/**
 * A map of the dashboards (table jimu_report_map, shared with the report designer): a region code
 * (name), its label and its GeoJSON data.
 */
@Data
public class JimuDragMap implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String name;
    private String data;
    private String delFlag;
}
