package com.selbelor.modules.dashboard.vo;

import com.selbelor.modules.dashboard.entity.ChartConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A chart of a dashboard with a user's setting for it (none yet: userConfigId and display are null). */
@Data
@EqualsAndHashCode(callSuper = true)
public class ChartConfigVO extends ChartConfig {

    private static final long serialVersionUID = 1L;

    private String userConfigId;
    private Integer display;
    private Integer sortOrder;
}
