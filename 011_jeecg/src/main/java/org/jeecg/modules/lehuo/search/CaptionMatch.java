package org.jeecg.modules.lehuo.search;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.conditions.AbstractWrapper;

import java.util.Arrays;

import org.jeecg.common.util.CommonUtils;

/**
 * The captions' word match where MariaDB's full-text search (MATCH ... AGAINST) is missing: SQLite,
 * the desktop's database, has none. There a row matches when one of the columns holds one of the
 * words (the boolean-mode operators and brackets are dropped); the words are bound as parameters.
 */
public final class CaptionMatch {

    private CaptionMatch() {
    }

    /** whether the primary database has MariaDB's full-text search */
    public static boolean fullText() {
        return CommonUtils.getDatabaseTypeEnum() != DbType.SQLITE;
    }

    /** one of the columns (comma-separated) holds one of the words */
    public static void anyWord(AbstractWrapper<?, ?, ?> wrapper, String columns, String words) {
        String[] terms = Arrays.stream(words.replaceAll("[-+<>()~*\"\\[\\]@]", " ").trim().split("\\s+"))
                .filter(term -> !term.isEmpty()).toArray(String[]::new);
        if (terms.length == 0) {
            wrapper.apply("1 = 0");
            return;
        }
        StringBuilder sql = new StringBuilder();
        Object[] likes = new Object[terms.length];
        for (int i = 0; i < terms.length; i++) {
            likes[i] = "%" + terms[i] + "%";
            for (String column : columns.split(",")) {
                sql.append(sql.length() == 0 ? "(" : " OR ").append(column.trim()).append(" LIKE {").append(i).append('}');
            }
        }
        wrapper.apply(sql.append(')').toString(), likes);
    }

    /** the column does not hold the word */
    public static void noWord(AbstractWrapper<?, ?, ?> wrapper, String column, String word) {
        wrapper.apply("(" + column + " IS NULL OR " + column + " NOT LIKE {0})", "%" + word + "%");
    }
}
