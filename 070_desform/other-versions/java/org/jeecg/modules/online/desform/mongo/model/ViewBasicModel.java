/*
 * Carries a view's basic settings (code, type, grouping and title fields, and calendar columns),
 * with Lombok generating the accessors.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

@Data
public class ViewBasicModel {

    private String code;

    private String type;

    private String groupField;

    private String filterGroupType;

    private String titleField;

    /**
     * 日历视图专用
     */
    private List<CalendarColumn> calendarColumnList;

}
