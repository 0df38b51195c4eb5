/*
 * Key and value strings for query options: page size of select searches, sort order with its
 * asc/desc values, and the required flag.
 */
package org.jeecg.modules.jmreport.common.constant;

public class QueryConstants {

    public static final String selectSearchPageSizeKey = "selectSearchPageSize";
    public static final String orderKey = "order";
    public static final String ascValue = "asc";
    public static final String descValue = "desc";
    public static final String requiredKey = "required";
}
