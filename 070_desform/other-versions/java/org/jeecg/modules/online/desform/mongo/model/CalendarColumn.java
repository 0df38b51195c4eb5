/*
 * Holds begin and end date field names, a tag, a seq value and a tag type for a calendar
 * extension; Lombok generates accessors.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

/**
 * 日历扩展字段
 */
@Data
public class CalendarColumn {
    /**
     * 开始日期字段
     */
    private String beginDateField;
    /**
     * 结束日期字段
     */
    private String endDateField;

    /**
     * 标签
     */
    private String tag;

    private Integer seq;
    /**
     * 标签类型
     */
    private String type;
}
