/*
 * Pairs a minimum and a maximum date in one Lombok data holder.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.Date;

import lombok.Data;

/**
 * 最小日期与最大日期
 */
@Data
public class DateStats {
    private Date minDate;
    private Date maxDate;
}
