/*
 * Holds a data source code, a paging flag and an order number; compareTo sorts instances ascending
 * by that order.
 */
package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

/**
 * @Description: 数据库排序的用的模型
 */
@Data
public class DbModel implements Comparable<DbModel>{
    /**
     * 顺序
     */
    private int order;
    /**
     * 是否有分页
     */
    private Boolean page;
    /**
     * 数据库编码
     */
    private String code;

    @Override
    public int compareTo(DbModel ds) {
        return this.order-ds.order;
    }
}
