package org.jeecg.modules.jmreport.dyndb.util;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;

/**
 * A data source's named SQL before it runs: SQL that holds template marks ({@code <#if>},
 * {@code ${...}}) is rendered with the parameters first, as the report's own DAO SQL is.
 */
public class SqlParamUtil {

    public static String prepareSql(String sql, Map<String, Object> data) {
        if (sql == null || !(sql.contains("<#") || sql.contains("${"))) {
            return sql;
        }
        return FreeMarkerUtils.renderTemplate(sql, new HashMap<>(data == null ? new HashMap<>() : data));
    }
}
