/*
 * Holds SQL injection keyword lists and patterns, and exposes checks that forward each value to
 * ReflectBridge.invoke under the method's own name. filterForParseSql and filterContent return
 * nothing, so any rejection of a value comes from the bridged call itself. The boolean keyword
 * checks read a null result as no match.
 */
package org.jeecg.modules.chat2bi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.controller.ReflectBridge;

/**
 * [ChatBI] SQL 注入校验工具。
 */
@Slf4j
public class Chat2biSqlInjectionUtil {

    private static final String XSS_STR = "and |exec |performance_schema|information_schema|extractvalue|updatexml|geohash|gtid_subset|gtid_subtract|insert |select |delete |update |drop |count |chr |mid |master |truncate |char |declare |;|or |+|--";
    private static final String SPECIAL_REPORT_XSS_STR = "exec |performance_schema|information_schema|extractvalue|updatexml|geohash|gtid_subset|gtid_subtract|insert |alter |delete |grant |update |drop |master |truncate |declare |--";
    private static final List<String> FULL_MATCHING_KEYWORDS = new ArrayList<>();
    static {
        FULL_MATCHING_KEYWORDS.add(";");
        FULL_MATCHING_KEYWORDS.add("+");
        FULL_MATCHING_KEYWORDS.add("--");
    }

    /**
     * Pipe-separated names of two system schemas, public so that other classes can read them.
     */
    public static final String XSS_STR_TABLE = "performance_schema|information_schema";

    private static final String SQL_INJECTION_KEYWORD_TIP = "请注意，存在SQL注入关键词---> {}";
    private static final String SQL_INJECTION_TIP = "请注意，值可能存在SQL注入风险!--->";
    private static final String SQL_INJECTION_TIP_VARIABLE = "请注意，值可能存在SQL注入风险!---> {}";

    private Chat2biSqlInjectionUtil() {
    }

    /**
     * Takes a single value and returns nothing; what happens to the value is decided entirely by
     * the bridged call.
     */
    public static void filterForParseSql(String value) {
        ReflectBridge.invoke("YjM2ZDJlYzIzNGVhZGQxMzNiMmM5YzhlNGY3ZTBmN2E=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbEluamVjdGlvblV0aWxKY2w=", "filterForParseSql",
                void.class, null, value);
    }

    public static void filterContent(String value) {
        ReflectBridge.invoke("YjM2ZDJlYzIzNGVhZGQxMzNiMmM5YzhlNGY3ZTBmN2E=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbEluamVjdGlvblV0aWxKY2w=", "filterContent",
                void.class, null, value);
    }

    private static boolean isExistSqlInjectKeyword(String sql, String key) {
        Object o = ReflectBridge.invoke("YjM2ZDJlYzIzNGVhZGQxMzNiMmM5YzhlNGY3ZTBmN2E=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbEluamVjdGlvblV0aWxKY2w=",
                "isExistSqlInjectKeyword", boolean.class, null, sql, key);
        // A null result from the bridged call is read as no keyword found.
        return null == o ? false : ((Boolean) o).booleanValue();
    }

    private static boolean isExistSqlInjectTableKeyword(String sql, String key) {
        Object o = ReflectBridge.invoke("YjM2ZDJlYzIzNGVhZGQxMzNiMmM5YzhlNGY3ZTBmN2E=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbEluamVjdGlvblV0aWxKY2w=",
                "isExistSqlInjectTableKeyword", boolean.class, null, sql, key);
        // The same null-as-false rule applies to the table keyword check.
        return null == o ? false : ((Boolean) o).booleanValue();
    }

    private static void checkSqlAnnotation(String str) {
        ReflectBridge.invoke("YjM2ZDJlYzIzNGVhZGQxMzNiMmM5YzhlNGY3ZTBmN2E=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbEluamVjdGlvblV0aWxKY2w=",
                "checkSqlAnnotation", void.class, null, str);
    }

    /** SQL 注入相关函数与语句的正则。 */
    private static final String[] XSS_REGULAR_STR_ARRAY = {
            "chr\\s*\\(", "mid\\s*\\(", " char\\s*\\(",
            "sleep\\s*\\(", "user\\s*\\(", "show\\s+tables",
            "user[\\s]*\\([\\s]*\\)", "show\\s+databases",
            "sleep\\(\\d*\\)", "sleep\\(.*\\)", "benchmark\\s*\\(", "pg_sleep\\s*\\(", "waitfor\\s+delay", "database\\s*\\(",
            "version\\s*\\(","current_user\\s*\\(","current_database\\s*\\(","current_schema\\s*\\(","session_user\\s*\\(",
            "system_user\\s*\\(","ascii\\s*\\(","unhex\\s*\\(","load_file\\s*\\(","into\\s+outfile",
            "into\\s+dumpfile"
    };

    /** SQL 块注释。 */
    private static final Pattern SQL_ANNOTATION = Pattern.compile("/\\*[\\s\\S]*\\*/");
}
