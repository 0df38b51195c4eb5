package org.jeecg.common.util.dynamic.db;

import com.baomidou.mybatisplus.annotation.DbType;

/**
 * Groups of database types that share an SQL dialect.
 */
public class DbTypeUtils {

    /** Oracle and the databases that speak its dialect. */
    public static boolean dbTypeIsOracle(DbType dbType) {
        return dbType == DbType.ORACLE || dbType == DbType.ORACLE_12C || dbType == DbType.DM;
    }

    /** Dameng. */
    public static boolean dbTypeIsDm(DbType dbType) {
        return dbType == DbType.DM;
    }
}
