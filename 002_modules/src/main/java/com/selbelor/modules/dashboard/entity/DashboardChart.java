/*
 * Links a dashboard to a chart in table els_dashboard_chart. DashboardChartVO adds the chart's
 * name, type and data id to it.
 */
package com.selbelor.modules.dashboard.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.selbelor.common.system.base.entity.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 看板图表: a chart placed on a dashboard */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("els_dashboard_chart")
public class DashboardChart extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String dashboardId;
    private String chartId;
    private Integer sortOrder;
}
