/*
 * Saves three chart queries of types number, list and record, a chart for each, and a dashboard
 * that places the charts with sort orders 1 to 3. It then checks the data each query yields once
 * ${dashboardId} is filled with the dashboard's id. Next it saves a user config that shows only
 * the second chart. It checks that this user sees that chart alone, while the user's config
 * listing still returns all three.
 */
package com.selbelor.modules.dashboard.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selbelor.common.exception.ELSBootException;
import com.selbelor.modules.dashboard.entity.ChartConfig;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.entity.ChartUserConfig;
import com.selbelor.modules.dashboard.entity.Dashboard;
import com.selbelor.modules.dashboard.entity.DashboardChart;
import com.selbelor.modules.dashboard.vo.ChartConfigVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A dashboard's charts get their data from their stored query, rendered with the caller's values:
 * a figure, a list of rows or one row; a user sees the charts set to be shown.
 */
class DashboardChartDataTest extends ServerTestBase {

    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private ChartConfigService chartConfigService;
    @Autowired
    private ChartDataService chartDataService;
    @Autowired
    private ChartUserConfigService chartUserConfigService;

    @Test
    void chartDataIsComputedFromTheSeededRowsAndUsersSeeTheirShownCharts() {
        // The random code keeps this run's dashboard, chart names and user id apart from other
        // rows.
        String code = "D" + UUID.randomUUID().toString().substring(0, 12);
        // The ${dashboardId} placeholder is filled from the values map passed to getDataById.
        ChartData count = data("SELECT COUNT(*) FROM els_dashboard_chart WHERE dashboard_id = '${dashboardId}'", "number");
        ChartData rows = data("SELECT sort_order FROM els_dashboard_chart WHERE dashboard_id = '${dashboardId}' ORDER BY sort_order", "list");
        ChartData one = data("SELECT MAX(sort_order) AS top FROM els_dashboard_chart WHERE dashboard_id = '${dashboardId}'", "record");
        List<DashboardChart> placed = new ArrayList<>();
        List<String> charts = new ArrayList<>();
        for (ChartData d : new ChartData[] {count, rows, one}) {
            ChartConfig chart = new ChartConfig();
            chart.setChartName(code + d.getDataType());
            chart.setDataId(d.getId());
            // The save must fill the chart's id, because the placement and the chart list read it
            // right after.
            chartConfigService.saveChartConfig(chart);
            DashboardChart dc = new DashboardChart();
            dc.setChartId(chart.getId());
            // Sort orders come out as 1, 2, 3, which the record query's MAX depends on.
            dc.setSortOrder(placed.size() + 1);
            placed.add(dc);
            charts.add(chart.getId());
        }
        Dashboard dashboard = new Dashboard();
        dashboard.setDashboardCode(code);
        // saveMain stores the dashboard with its placements and fills dashboard.getId(), which the
        // queries are rendered with.
        dashboardService.saveMain(dashboard, placed);

        Map<String, Object> values = Collections.singletonMap("dashboardId", dashboard.getId());
        // The number type yields its figure as a string: three placements give "3".
        assertEquals("3", chartDataService.getDataById(count.getId(), values).getResultData());
        // The list type yields one row per placement.
        assertEquals(3, ((List<?>) chartDataService.getDataById(rows.getId(), values).getResultData()).size());
        // The record type yields one row as a map keyed by column alias; MAX(sort_order) over 1,
        // 2, 3 is 3.
        assertEquals(3, ((Map<?, ?>) chartDataService.getDataById(one.getId(), values).getResultData()).get("top"));
        // An unknown data id raises ELSBootException and returns no empty result.
        assertThrows(ELSBootException.class, () -> chartDataService.getDataById("none", values));

        ChartUserConfig shown = new ChartUserConfig();
        shown.setChartId(charts.get(1));
        // The user's config names only the second chart.
        chartUserConfigService.saveUserConfig("u-" + code, Collections.singletonList(shown));
        // The first argument is the dashboard code and the second is the user id.
        List<ChartConfigVO> seen = chartUserConfigService.getDashboardByUserId(code, "u-" + code);
        assertEquals(1, seen.size());
        assertEquals(charts.get(1), seen.get(0).getId());
        // The config listing covers every chart on the dashboard, shown or not.
        assertEquals(3, chartUserConfigService.getDashboardConfigByUserId(code, "u-" + code).size());
    }

    /**
     * Saves a query with a unique code and the given type, and returns it with the id filled by
     * the save.
     */
    private ChartData data(String sql, String type) {
        ChartData d = new ChartData();
        d.setDataCode(type + UUID.randomUUID());
        d.setDataType(type);
        d.setDataSql(sql);
        chartDataService.saveChartData(d);
        return d;
    }
}
