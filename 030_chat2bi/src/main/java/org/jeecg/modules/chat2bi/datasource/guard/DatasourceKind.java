/*
 * Maps a datasource's dbType string to a coarse kind and says which kinds are usable. resolveKind
 * upper-cases the trimmed type and sends every unrecognised value to JDBC. isSupported accepts
 * only JDBC and MONGODB, so REDIS, ES and FILES resolve but are rejected by callers that check
 * support.
 */
package org.jeecg.modules.chat2bi.datasource.guard;

import java.util.Locale;

/**
 * 数据源种类（dbType → kind）。
 *
 *   JDBC      关系型数据库及未知类型
 *   MONGODB   MongoDB
 *   FILES     文件类数据源（暂不支持）
 *   ES        Elasticsearch（暂不支持）
 *   REDIS     Redis（暂不支持）
 */
public final class DatasourceKind {

    public static final String KIND_JDBC = "JDBC";
    public static final String KIND_MONGODB = "MONGODB";
    public static final String KIND_REDIS = "REDIS";
    public static final String KIND_ES = "ES";
    public static final String KIND_FILES = "FILES";

    private DatasourceKind() {
    }

    /** dbType → kind；null/空及未知类型均按 JDBC。 */
    public static String resolveKind(String dbType) {
        if (dbType == null || dbType.trim().isEmpty()) {
            return KIND_JDBC;
        }
        // Locale.ROOT keeps upper-casing independent of the server locale. For example,
        // "elasticsearch " becomes "ELASTICSEARCH", which maps to ES.
        String t = dbType.trim().toUpperCase(Locale.ROOT);
        switch (t) {
            case "MONGODB":
                return KIND_MONGODB;
            case "REDIS":
                return KIND_REDIS;
            case "ES":
            case "ELASTICSEARCH":
                return KIND_ES;
            case "FILES":
                return KIND_FILES;
            default:
                // Concrete relational type names such as MYSQL or ORACLE land here, and so does
                // any typo.
                return KIND_JDBC;
        }
    }

    /** 当前支持的种类：JDBC 与 MongoDB。 */
    public static boolean isSupported(String kind) {
        return KIND_JDBC.equals(kind) || KIND_MONGODB.equals(kind);
    }

    public static boolean isMongo(String kind) {
        return KIND_MONGODB.equals(kind);
    }
}
