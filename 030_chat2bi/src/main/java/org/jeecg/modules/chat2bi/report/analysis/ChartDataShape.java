package org.jeecg.modules.chat2bi.report.analysis;

import java.util.List;
import java.util.Set;

/**
 * Whether a result's rows fit a map chart: its first column must name regions of the map
 * (provinces and regions of the country, full or short names).
 */
public final class ChartDataShape {

    private static final Set<String> MAP_CHARTS = Set.of("map", "map3d");
    private static final List<String> REGIONS = List.of("北京", "天津", "河北", "山西", "内蒙古", "辽宁", "吉林",
            "黑龙江", "上海", "江苏", "浙江", "安徽", "福建", "江西", "山东", "河南", "湖北", "湖南", "广东", "广西",
            "海南", "重庆", "四川", "贵州", "云南", "西藏", "陕西", "甘肃", "青海", "宁夏", "新疆", "台湾", "香港", "澳门");

    private ChartDataShape() {
    }

    /** Map charts need their first column checked against the map's regions. */
    public static boolean requiresShapeCheck(String chartType) {
        return MAP_CHARTS.contains(chartType);
    }

    /** Share of rows whose first cell names a region; 0 for no rows. */
    public static double shapeMatchRatio(List<List<String>> rows) {
        if (rows == null || rows.isEmpty()) return 0;
        int hit = 0;
        for (List<String> row : rows) {
            String cell = row == null || row.isEmpty() || row.get(0) == null ? "" : row.get(0).trim();
            if (REGIONS.stream().anyMatch(cell::startsWith)) hit++;
        }
        return (double) hit / rows.size();
    }
}
