${dbDynSql}
