package org.jeecg.modules.online.desform.vo;

/**
 * What a query over a form's records yields: an aggregate of a field (its name is the SQL
 * function), the count of the records, or one record (the first, the last, the one of a custom
 * order, or none when several match).
 */
public enum DesformOperationEnum {
    COUNT,
    MAX,
    MIN,
    AVG,
    SUM,
    FIRST,
    LAST,
    IGNORE,
    CUSTOM_SORT
}
