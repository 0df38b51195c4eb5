/*
 * Holds a pair of dates, the earliest and the latest, as a min/max result.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;

import lombok.Data;

/**
 * @Description: 日期最大最小值
 */
@Data
public class DateStats {
    private Date minDate;
    private Date maxDate;

}
