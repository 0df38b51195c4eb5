package org.jeecg.modules.jmreport.desreport.render.vo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Rows of a data set that also carry the names of the fields whose values are numbers
 * ({@code ReportUtil.convertToJsonObjects}, {@code ReportUtil.getNumberFields2}).
 */
public class NumberFieldList extends ArrayList<Map<String, Object>> {

    private final Set<String> numberFields = new LinkedHashSet<>();

    public Set<String> getNumberFields() {
        return numberFields;
    }
}
