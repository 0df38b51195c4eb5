/*
 * MiniDao data-access interface for the chat2bi_table_meta table, where each row describes one
 * table of a data source and is found by source type, source id and table name. Methods carrying
 * @Sql run that statement with each :name bound from the matching @Param, and :meta.x from
 * property x of the passed entity. The targeted update methods each change a few columns plus
 * update_by and update_time, so callers can change one part of a row without resending the rest.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository
public interface C2bTableMetaDao {

    @Sql("SELECT * FROM chat2bi_table_meta WHERE id = :id")
    Chat2biTableMeta get(@Param("id") String id);

    /**
     * All three of source type, source id and exact table name must match, so the same table name
     * under another source is a separate row.
     */
    @Sql("SELECT * FROM chat2bi_table_meta WHERE db_source_type = :type AND db_source_id = :id AND table_name = :tableName")
    Chat2biTableMeta getByTableName(@Param("type") String type,
                                @Param("id") String id,
                                @Param("tableName") String tableName);

    @ResultType(Chat2biTableMeta.class)
    List<Chat2biTableMeta> listByTableNames(@Param("type") String type,
                                        @Param("id") String id,
                                        @Param("tableNames") List<String> tableNames);

    /**
     * Only rows whose is_enabled equals exactly 1 are returned, sorted by table_name; a row set to
     * 0 or NULL drops out here but still appears in listAll.
     */
    @ResultType(Chat2biTableMeta.class)
    @Sql("SELECT * FROM chat2bi_table_meta WHERE db_source_type = :type AND db_source_id = :id AND is_enabled = 1 ORDER BY table_name")
    List<Chat2biTableMeta> listEnabled(@Param("type") String type, @Param("id") String id);

    @ResultType(Chat2biTableMeta.class)
    @Sql("SELECT * FROM chat2bi_table_meta WHERE db_source_type = :type AND db_source_id = :id ORDER BY table_name")
    List<Chat2biTableMeta> listAll(@Param("type") String type, @Param("id") String id);

    /**
     * The query entity is bound as meta, and pageNo and pageSize are bound under the names page
     * and rows; one page of rows comes back wrapped in MiniDaoPage.
     */
    @ResultType(Chat2biTableMeta.class)
    MiniDaoPage<Chat2biTableMeta> pageList(@Param("meta") Chat2biTableMeta query,
                                        @Param("page") int pageNo,
                                        @Param("rows") int pageSize);

    // 无 @Sql 注解，@ResultType 显式指定返回类型
    @ResultType(Chat2biTableMeta.class)
    List<Chat2biTableMeta> findByPatterns(@Param("type") String type,
                                      @Param("id") String id,
                                      @Param("patterns") List<String> patterns);

    /**
     * Every column comes from the entity, including id, so the caller must fill id first; nothing
     * in this SQL generates it, and null properties are stored as NULL.
     */
    @Sql("INSERT INTO chat2bi_table_meta(" +
            "id, tenant_id, db_source_type, db_source_id, schema_name, table_name, " +
            "source_comment, table_comment, columns_json, relations_json, is_enabled, " +
            "create_by, create_time, update_by, update_time) VALUES(" +
            ":meta.id, :meta.tenantId, :meta.dbSourceType, :meta.dbSourceId, :meta.schemaName, " +
            ":meta.tableName, :meta.sourceComment, :meta.tableComment, :meta.columnsJson, " +
            ":meta.relationsJson, :meta.isEnabled, :meta.createBy, :meta.createTime, " +
            ":meta.updateBy, :meta.updateTime)")
    void insert(@Param("meta") Chat2biTableMeta meta);

    /**
     * Rewrites every column except create_by and create_time, matching on meta.id; any property
     * left null overwrites the stored value with NULL, so pass a fully loaded entity.
     */
    @Sql("UPDATE chat2bi_table_meta SET " +
            "tenant_id = :meta.tenantId, db_source_type = :meta.dbSourceType, " +
            "db_source_id = :meta.dbSourceId, schema_name = :meta.schemaName, " +
            "table_name = :meta.tableName, source_comment = :meta.sourceComment, " +
            "table_comment = :meta.tableComment, columns_json = :meta.columnsJson, " +
            "relations_json = :meta.relationsJson, is_enabled = :meta.isEnabled, " +
            "update_by = :meta.updateBy, update_time = :meta.updateTime WHERE id = :meta.id")
    int updateAll(@Param("meta") Chat2biTableMeta meta);

    /**
     * Replaces only the column and relation JSON plus the update audit fields; source_comment and
     * table_comment keep their stored values, unlike in updateStructureWithComment.
     */
    @Sql("UPDATE chat2bi_table_meta SET columns_json = :columnsJson, relations_json = :relationsJson, " +
            "update_by = :updateBy, update_time = :updateTime WHERE id = :id")
    int updateStructure(@Param("id") String id,
                        @Param("columnsJson") String columnsJson,
                        @Param("relationsJson") String relationsJson,
                        @Param("updateBy") String updateBy,
                        @Param("updateTime") Date updateTime);

    /**
     * 重刷更新结构字段（原名/备注/列/关系）。
     * create_by / create_time 用 COALESCE 保护：
     * 原值为 NULL 时用入参补填；已有值时 COALESCE 短路返回原值，不覆盖。
     */
    @Sql("UPDATE chat2bi_table_meta SET " +
            "source_comment = :sourceComment, table_comment = :tableComment, " +
            "columns_json = :columnsJson, relations_json = :relationsJson, " +
            "create_by = COALESCE(create_by, :createBy), " +
            "create_time = COALESCE(create_time, :createTime), " +
            "update_by = :updateBy, update_time = :updateTime " +
            "WHERE id = :id")
    int updateStructureWithComment(@Param("id") String id,
                                   @Param("sourceComment") String sourceComment,
                                   @Param("tableComment") String tableComment,
                                   @Param("columnsJson") String columnsJson,
                                   @Param("relationsJson") String relationsJson,
                                   @Param("createBy") String createBy,
                                   @Param("createTime") Date createTime,
                                   @Param("updateBy") String updateBy,
                                   @Param("updateTime") Date updateTime);

    /**
     * Only table_comment changes; source_comment, which updateStructureWithComment also sets, is
     * left as stored.
     */
    @Sql("UPDATE chat2bi_table_meta SET table_comment = :comment, " +
            "update_by = :updateBy, update_time = :updateTime WHERE id = :id")
    int updateComment(@Param("id") String id,
                      @Param("comment") String comment,
                      @Param("updateBy") String updateBy,
                      @Param("updateTime") Date updateTime);

    /**
     * isEnabled is an Integer and may be NULL, but listEnabled only picks rows where it equals 1.
     */
    @Sql("UPDATE chat2bi_table_meta SET is_enabled = :isEnabled, " +
            "update_by = :updateBy, update_time = :updateTime WHERE id = :id")
    int updateEnabled(@Param("id") String id,
                      @Param("isEnabled") Integer isEnabled,
                      @Param("updateBy") String updateBy,
                      @Param("updateTime") Date updateTime);

    /**
     * The given string replaces relations_json whole; the SQL does no merging with the stored
     * JSON.
     */
    @Sql("UPDATE chat2bi_table_meta SET relations_json = :relationsJson, " +
            "update_by = :updateBy, update_time = :updateTime WHERE id = :id")
    int updateRelations(@Param("id") String id,
                        @Param("relationsJson") String relationsJson,
                        @Param("updateBy") String updateBy,
                        @Param("updateTime") Date updateTime);

    @Sql("UPDATE chat2bi_table_meta SET columns_json = :columnsJson, " +
            "update_by = :updateBy, update_time = :updateTime WHERE id = :id")
    int updateColumnsJson(@Param("id") String id,
                          @Param("columnsJson") String columnsJson,
                          @Param("updateBy") String updateBy,
                          @Param("updateTime") Date updateTime);

    /**
     * Removes at most one row, since id is matched exactly.
     */
    @Sql("DELETE FROM chat2bi_table_meta WHERE id = :id")
    int deleteById(@Param("id") String id);
}
