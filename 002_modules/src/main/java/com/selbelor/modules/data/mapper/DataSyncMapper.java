package com.selbelor.modules.data.mapper;

import org.apache.ibatis.annotations.Param;

/** Runs the statements that the data-sync listener builds from a change message. */
public interface DataSyncMapper {

    void executeSql(@Param("sql") String sql);
}
