package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

/**
 * @Description 视图基础配置
 */
@Data
public class ViewBasicModel {

    /**
     * 视图编码
     */
    private String code;
    
    /**
     * 视图名字
     */
    private String name;

    /**
     * 视图类型
     */
    private String type;
    
    /**
     * 分组字段
     */
    private String groupField;

    /**
     * 分组筛选类型
     */
    private String filterGroupType;

    /**
     * 标题字段
     */
    private String titleField;

    /**
     * 表单视图：日历视图配置
     */
    private List<CalendarColumn> calendarColumnList;

    /**
     * 表单视图：甘特视图配置
     */
    private GanttFields ganttFields;

}
