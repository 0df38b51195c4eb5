package com.selbelor.modules.dashboard.vo;

import com.selbelor.modules.dashboard.entity.DashboardChart;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** A chart placed on a dashboard, with the chart's name, type and data. */
@Data
@EqualsAndHashCode(callSuper = true)
public class DashboardChartVO extends DashboardChart {

    private static final long serialVersionUID = 1L;

    private String chartName;
    private String chartType;
    private String dataId;
}
