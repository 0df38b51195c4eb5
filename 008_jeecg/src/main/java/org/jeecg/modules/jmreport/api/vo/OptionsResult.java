/*
 * Generic option list result: data items plus an Integer total, with Lombok accessors.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;

@Data
public class OptionsResult<T> {
    List<T> data;
    Integer total;
}
