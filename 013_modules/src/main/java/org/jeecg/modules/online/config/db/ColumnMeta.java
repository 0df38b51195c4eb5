package org.jeecg.modules.online.config.db;

/** A column as TableSqlBuilder compares a form's definition with the database's. */
public class ColumnMeta {
}
