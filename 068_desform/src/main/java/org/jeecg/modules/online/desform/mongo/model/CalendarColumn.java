package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

/**
 * 日历视图列配置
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
     * 别名
     */
    private String tag;

    /**
     * seq 顺序
     */
    private Integer seq;

    /**
     * 类型
     */
    private String type;
}
