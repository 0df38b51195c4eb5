/*
 * Holds a Gantt chart's settings: which record fields give start, end and milestone dates, plus
 * date type, default view, unscheduled-task display and a field driving bar colour.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

/**
 * 甘特图字段定义类
 */
@Data
public class GanttFields {
    /*开始时间字段*/
    private String beginDateField;
    /*结束时间字段*/
    private String endDateField;
    /*日期类型*/
    private String dateType;
    /*是否显示未安排的任务*/
    private boolean showUnscheduled = false;
    /*里程碑日期字段*/
    private String milestone;
    /*甘特图默认视图*/
    private String defaultView;
    
    /*根据某个字段设置颜色*/
    private ColorFields colorFields;

    @Data
    public static class ColorFields {
        private String field;
    }
}
