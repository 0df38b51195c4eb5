package org.jeecg.modules.jmreport.desreport.util;

/**
 * Names of form fields as a report expression can hold them.
 */
public class FieldNameUtil {

    /** "sub-table-1" gives "sub_table_1", as the sub table cells name such fields. */
    public static String normalize(String name) {
        return name == null ? null : name.replace("-", "_");
    }
}
