/*
 * This MiniDao interface maps the chat2bi_table_meta table. Methods that carry @Sql run that
 * statement, binding :name placeholders from @Param arguments and :d.field from the entity's
 * properties. Four query methods have no @Sql on them and also take an excludeTables string next
 * to their filters. Write methods return affected-row counts, which callers use to detect a
 * missing record.
 */
package org.jeecg.modules.chat2bi.meta.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface Chat2biTableMetaDao {

    @Sql("SELECT * FROM chat2bi_table_meta WHERE id = :id")
    Chat2biTableMeta get(@Param("id") String id);

    /**
     * Returns every row for the source, sorted by table name ascending, with no enabled filter.
     */
    @ResultType(Chat2biTableMeta.class)
    @Sql("SELECT * FROM chat2bi_table_meta WHERE db_source_id = :dbSourceId ORDER BY table_name ASC")
    List<Chat2biTableMeta> listBySource(@Param("dbSourceId") String dbSourceId);

    /**
     * 查询指定库下已启用的表
     */
    @ResultType(Chat2biTableMeta.class)
    List<Chat2biTableMeta> listEnabledBySource(@Param("dbSourceId") String dbSourceId, @Param("excludeTables") String excludeTables);

    /**
     * The return type is a single entity, so this relies on at most one row per data source and
     * table name.
     */
    @Sql("SELECT * FROM chat2bi_table_meta WHERE db_source_id = :dbSourceId AND table_name = :tableName")
    Chat2biTableMeta getBySourceTable(@Param("dbSourceId") String dbSourceId, @Param("tableName") String tableName);

    /**
     * Writes all 16 columns, including tenant_id, straight from the entity, so the caller must
     * fill id and the audit fields before calling.
     */
    @Sql("INSERT INTO chat2bi_table_meta(id, db_source_type, db_source_id, schema_name, table_name, " +
            "source_comment, table_comment, columns_json, relations_json, " +
            "is_enabled, synced_time, create_by, create_time, update_by, update_time, tenant_id) " +
            "VALUES(:d.id, :d.dbSourceType, :d.dbSourceId, :d.schemaName, :d.tableName, " +
            ":d.sourceComment, :d.tableComment, :d.columnsJson, :d.relationsJson, " +
            ":d.isEnabled, :d.syncedTime, :d.createBy, :d.createTime, :d.updateBy, :d.updateTime, :d.tenantId)")
    void insert(@Param("d") Chat2biTableMeta meta);

    /**
     * Overwrites every listed column, so null entity fields become NULL in the row. id,
     * db_source_type, db_source_id, create_by, create_time and tenant_id are left unchanged.
     */
    @Sql("UPDATE chat2bi_table_meta SET schema_name = :d.schemaName, table_name = :d.tableName, " +
            "source_comment = :d.sourceComment, table_comment = :d.tableComment, " +
            "columns_json = :d.columnsJson, relations_json = :d.relationsJson, " +
            "is_enabled = :d.isEnabled, synced_time = :d.syncedTime, " +
            "update_by = :d.updateBy, update_time = :d.updateTime WHERE id = :d.id")
    int update(@Param("d") Chat2biTableMeta meta);

    /**
     * Changes only the flag and update_time; the caller passes the timestamp.
     */
    @Sql("UPDATE chat2bi_table_meta SET is_enabled = :isEnabled, update_time = :updateTime WHERE id = :id")
    int updateEnabled(@Param("id") String id, @Param("isEnabled") Integer isEnabled, @Param("updateTime") Date updateTime);

    /**
     * Returns the number of deleted rows, which is 0 for an unknown id.
     */
    @Sql("DELETE FROM chat2bi_table_meta WHERE id = :id")
    int deleteById(@Param("id") String id);

    /**
     * 按数据源（可选）+ 表名关键字（可选）+ 启用状态（可选）过滤
     */
    @ResultType(Chat2biTableMeta.class)
    List<Chat2biTableMeta> listBySourceFiltered(@Param("dbSourceId") String dbSourceId,
                                                @Param("tableName") String tableName,
                                                @Param("isEnabled") Integer isEnabled,
                                                @Param("excludeTables") String excludeTables);

    /**
     * 可选表清单分页查询
     */
    @ResultType(Chat2biTableMeta.class)
    MiniDaoPage<Chat2biTableMeta> searchPickable(@Param("dbSourceId") String dbSourceId,
                                                 @Param("tableName") String tableName,
                                                 @Param("page") int page,
                                                 @Param("rows") int rows,
                                                 @Param("excludeTables") String excludeTables);

    /**
     * 表元数据分页查询
     */
    @ResultType(Chat2biTableMeta.class)
    MiniDaoPage<Chat2biTableMeta> pageList(@Param("dbSourceId") String dbSourceId,
                                           @Param("tableName") String tableName,
                                           @Param("isEnabled") Integer isEnabled,
                                           @Param("page") int page,
                                           @Param("rows") int rows,
                                           @Param("excludeTables") String excludeTables);
}
