package org.jeecg.modules.jmreport.dyndb.query;

import java.util.Map;

/**
 * The report's query conditions as SQL with named parameters: "jdbc" SQL names a parameter
 * {@code :name}, the report's own DAO SQL {@code :sqlParamsMap.name}. A date on Oracle (and the
 * databases that follow it) goes through to_date, on PostgreSQL through a cast.
 */
public class QueryConditionBuilder {

    /** Appends the placeholder of parameter field to sb, converted for a date widget where the database needs it. */
    public static void appendParamPlaceholder(StringBuffer sb, String dataBase, String type, String dbParamType, String field) {
        String name = "jdbc".equals(dbParamType) ? ":" + field : ":sqlParamsMap." + field;
        String lowerType = type == null ? "" : type.toLowerCase();
        boolean dateTime = lowerType.contains("datetime") || lowerType.contains("time");
        if (dataBase != null && lowerType.contains("date")) {
            String db = dataBase.toLowerCase();
            if (db.contains("oracle") || db.equals("dm") || db.contains("dameng")) {
                sb.append("to_date(").append(name).append(dateTime ? ",'yyyy-MM-dd HH24:mi:ss')" : ",'yyyy-MM-dd')");
                return;
            }
            if (db.contains("postgres")) {
                sb.append("CAST(").append(name).append(dateTime ? " AS timestamp)" : " AS date)");
                return;
            }
        }
        sb.append(name);
    }

    /**
     * The condition "alias.field = :param" for value, which goes into sqlParamsMap under a name
     * that no other parameter has. A number widget (isString false) binds the value as a number
     * where it reads as one.
     */
    public static String buildCondition(String field, String alias, Object value, boolean isString,
                                        Map<String, Object> sqlParamsMap, String dbParamType, String dataBase) {
        String param = field.replaceAll("[^A-Za-z0-9_]", "_");
        String name = param;
        for (int i = 1; sqlParamsMap.containsKey(name); i++) {
            name = param + "_" + i;
        }
        Object bound = value;
        if (!isString) {
            try {
                bound = new java.math.BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                bound = value;
            }
        }
        sqlParamsMap.put(name, bound);
        StringBuffer sb = new StringBuffer();
        sb.append(alias == null ? "" : alias).append(field).append(" = ");
        appendParamPlaceholder(sb, dataBase, "", dbParamType, name);
        return sb.toString();
    }
}
