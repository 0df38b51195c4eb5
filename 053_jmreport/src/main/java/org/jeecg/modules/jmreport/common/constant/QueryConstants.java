/*
 * Groups string keys and the asc and desc sort-direction values as public static final constants,
 * read without creating an instance.
 */
package org.jeecg.modules.jmreport.common.constant;

public class QueryConstants {
    public static final String SELECT_SEARCH_PAGE_SIZE_KEY = "selectSearchPageSize";
    public static final String ORDER_KEY = "order";
    public static final String ASC_VALUE = "asc";
    public static final String DESC_VALUE = "desc";
    public static final String REQUIRED_KEY = "required";
    public static final String TREE_MULTIPLE_KEY = "treeMultiple";
}
