/*
 * Declares raw SQL execution and lookups of records in the sys_data_source table.
 */
package org.jeecg.modules.airag.flow.mapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.airag.flow.dto.DataSourceInfo;

/**
 * @description: 数据库MCP 数据查询
 */
public interface AiragDatabaseMcpMapper {

    /**
     * ${sql} is inserted as literal text, so the caller supplies the whole statement and no
     * parameter binding takes place.
     */
    @Select("${sql}")
    List<Map<String, Object>> executeSelectSql(@Param("sql") String sql);

    @Select("${sql}")
    Long executeCountSql(@Param("sql") String sql);

    @Select("SELECT code, name, db_type, remark FROM sys_data_source")
    List<DataSourceInfo> selectAllDataSource();

    @Select("SELECT code, name, db_type, remark FROM sys_data_source WHERE code = #{dbKey} ")
    DataSourceInfo selectDataSourceByCode(@Param("dbKey") String dbKey);
}
