package org.jeecg.modules.online.config.db;

import java.sql.SQLException;

import org.jeecg.modules.online.config.exception.ConfigException;
import org.jeecg.modules.online.config.model.DataBaseConfig;
import org.jeecg.modules.online.config.service.DbTableHandleI;

/**
 * Picks the table handler of a database for TableSqlBuilder. The online forms' handlers (one per
 * database) are in no part of this code base, so no database has one.
 */
public class DbTableHandleFactory {

    public static DbTableHandleI getTableHandle(DataBaseConfig dataBaseConfig) throws SQLException, ConfigException {
        throw new ConfigException("no table handler for this database");
    }
}
