package org.jeecg.modules.jmreport.desreport.util;

import java.util.regex.Pattern;

/**
 * Whether a report SQL hands a parameter to a template formatter, as in
 * {@code ${DaoFormat.dateFmt(date_1)}}: such a parameter is rendered by the template, not bound.
 */
public class DaoFormatChecker {

    public static Boolean containsDaoFormat(String paramName, String sql) {
        if (paramName == null || paramName.isEmpty() || sql == null) {
            return false;
        }
        String regex = "\\$\\{\\s*DaoFormat\\.\\w+\\([^)]*\\b" + Pattern.quote(paramName) + "\\b[^)]*\\)\\s*}";
        return Pattern.compile(regex).matcher(sql).find();
    }
}
