/*
 * Plain data holder for a view's code, type, field names and calendar columns; Lombok's @Data
 * generates its accessors.
 */
package org.jeecg.modules.online.desform.mongo.model;

import lombok.Data;

import java.util.List;

@Data
public class ViewBasicModel {

    private String code;

    private String type;

    private String groupField;

    private String filterGroupType;

    private String titleField;

    private List<CalendarColumn> calendarColumnList;

}
