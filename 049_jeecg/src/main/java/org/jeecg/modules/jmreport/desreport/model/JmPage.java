package org.jeecg.modules.jmreport.desreport.model;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A page of rows that the report routes hand back: the page's number and size, the number of
 * pages, the rows and the total count.
 */
@Data
public class JmPage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int pageNo;

    private int pageSize;

    private int pages;

    private int total;

    private List<T> records;

    /** The page's expression values a data set computed itself (expression text to value), or null. */
    private Map<String, Object> expData;
}
