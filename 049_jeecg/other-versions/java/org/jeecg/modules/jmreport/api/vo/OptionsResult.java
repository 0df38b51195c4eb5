/*
 * Generic page of option items: the list of data plus an Integer total count.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;

@Data
public class OptionsResult<T> {

    /**
     * 数据
     */
    List<T> data;

    /**
     * 总数
     */
    Integer total;

}
