/*
 * Holds the settings of a gantt view: the fields giving a task's start and end, its time span
 * unit, milestone and color fields, the default view, and whether undated rows show.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

@Data
public class GanttFields {
    /**
     * 任务开始时间字段
     */
    private String beginDateField;

    /**
     * 任务结束时间字段
     */
    private String endDateField;

    /**
     * 时间跨度单位
     */
    private String dateType;

    /**
     * 展示无日期数据
     */
    private boolean showUnscheduled = false;

    /**
     * 里程碑字段
     */
    private String milestone;

    /**
     * 默认视图
     */
    private String defaultView;

    /**
     *颜色字段
     */

    private ColorFields colorFields;

    /**
     * Nested holder naming the one field whose value drives task color.
     */
    @Data
    public static class ColorFields {
        private String field;
    }
}
