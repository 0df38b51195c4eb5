package org.jeecg.modules.jmreport.common.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.desreport.util.DatabaseUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;

/**
 * Dates as the report module's system values show them: the day (yyyy-MM-dd) and the day with
 * the time (yyyy-MM-dd HH:mm:ss); the database type of a data source; text helpers of the SQL checks.
 */
public class JmReportCommonUtils {

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** A JSON text that goes into SQL keeps its escaped line breaks: each "\n" becomes "\\n". */
    public static String escapeJsonValue(String value) {
        return value == null ? null : value.replace("\\n", "\\\\n");
    }

    /**
     * The database type of the data source dbKey (as MiniDaoUtil names it from the url); with no
     * key, the program's own database. A file data source, or one that cannot be read, gives "".
     */
    public static String getDbType(String dbKey) {
        try {
            if (OkConvertUtils.isEmpty(dbKey)) {
                return DatabaseUtil.getDatabaseType();
            }
            JmreportDynamicDataSourceVo source = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            if (source == null || "FILES".equals(source.getDbType())) {
                return "";
            }
            return MiniDaoUtil.getDbType(source.getDbUrl());
        } catch (Exception e) {
            return "";
        }
    }

    /** Adds the group groupIndex of each match of regex in content to collection. */
    public static <T extends Collection<String>> T findAllMatches(String regex, CharSequence content, int groupIndex, T collection) {
        Matcher matcher = Pattern.compile(regex).matcher(content);
        while (matcher.find()) {
            collection.add(matcher.group(groupIndex));
        }
        return collection;
    }
}
