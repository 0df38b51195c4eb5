package org.jeecg.modules.online.config.service;

/** The handler of one database's table statements (TableSqlBuilder keeps the one of its database). */
public interface DbTableHandleI {
}
