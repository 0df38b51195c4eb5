/*
 * Saves a data query, a chart and a dashboard with one placement under the template account, then
 * shares with a fresh account. It checks that the account gets as many charts as the template
 * holds, and a dashboard with the same code. That dashboard's one placement must point at a chart
 * owned by the account, whose query is owned by the account and keeps its code. A second share
 * must leave that dashboard untouched.
 */
package com.selbelor.modules.dashboard.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selbelor.modules.dashboard.entity.ChartConfig;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.entity.Dashboard;
import com.selbelor.modules.dashboard.entity.DashboardChart;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jeecg.ServerTestBase;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sharing the template account's (100000) dashboards with another account copies its dashboards,
 * charts and chart queries as the account's own, linked to each other; an account that already
 * has all the charts is left as it is.
 */
class DashboardShareTest extends ServerTestBase {

    private static final String TEMPLATE = "100000";

    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private DashboardChartService dashboardChartService;
    @Autowired
    private ChartConfigService chartConfigService;
    @Autowired
    private ChartDataService chartDataService;

    @Test
    void templateDashboardsAreCopiedOnceToTheAccount() {
        // The random code keeps this run's template items apart from others in the shared
        // database.
        String code = "S" + UUID.randomUUID().toString().substring(0, 12);
        ChartData data = new ChartData();
        data.setElsAccount(TEMPLATE);
        data.setDataCode(code);
        data.setDataType("number");
        data.setDataSql("SELECT 1");
        chartDataService.saveChartData(data);
        ChartConfig chart = new ChartConfig();
        chart.setElsAccount(TEMPLATE);
        chart.setChartName(code);
        chart.setDataId(data.getId());
        chartConfigService.saveChartConfig(chart);
        Dashboard dashboard = new Dashboard();
        dashboard.setElsAccount(TEMPLATE);
        dashboard.setDashboardCode(code);
        DashboardChart placed = new DashboardChart();
        placed.setElsAccount(TEMPLATE);
        placed.setChartId(chart.getId());
        dashboardService.saveMain(dashboard, Collections.singletonList(placed));

        // A fresh random account starts with no charts, so every chart it has afterwards comes
        // from the share.
        String account = "A" + UUID.randomUUID().toString().substring(0, 8);
        dashboardService.shareElsWork(Collections.singletonList(account));
        // The template may hold charts saved outside this test, so the counts are compared instead
        // of expecting one copy.
        long templateCharts = chartConfigService.lambdaQuery().eq(ChartConfig::getElsAccount, TEMPLATE).count();
        assertEquals(templateCharts, chartConfigService.lambdaQuery().eq(ChartConfig::getElsAccount, account).count());

        // one() throws if the account holds more than one dashboard with this code.
        Dashboard copy = dashboardService.lambdaQuery().eq(Dashboard::getElsAccount, account).eq(Dashboard::getDashboardCode, code).one();
        List<DashboardChart> copied = dashboardChartService.lambdaQuery().eq(DashboardChart::getDashboardId, copy.getId()).list();
        assertEquals(1, copied.size());
        // The copied placement points at the account's own chart, not the template's chart.
        ChartConfig copiedChart = chartConfigService.getById(copied.get(0).getChartId());
        assertEquals(account, copiedChart.getElsAccount());
        assertEquals(account, chartDataService.getById(copiedChart.getDataId()).getElsAccount());
        // The copied query keeps the template query's data code.
        assertEquals(code, chartDataService.getById(copiedChart.getDataId()).getDataCode());

        dashboardService.shareElsWork(Collections.singletonList(account));
        // Sharing again keeps the same dashboard id, and a duplicate copy would make one() throw.
        assertEquals(copy.getId(), dashboardService.lambdaQuery().eq(Dashboard::getElsAccount, account).eq(Dashboard::getDashboardCode, code).one().getId());
    }
}
