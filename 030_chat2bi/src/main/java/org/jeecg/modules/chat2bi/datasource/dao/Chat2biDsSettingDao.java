/*
 * Reads and writes per-datasource exclusion-rule rows in chat2bi_ds_setting, keyed by
 * datasource_id. Rows can be fetched for one datasource or all at once. Insert writes every column
 * from the entity, while updateRules changes only the rules and the update audit columns.
 */
package org.jeecg.modules.chat2bi.datasource.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDsSetting;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 数据源排除规则设置 Dao（MiniDao，来自 chat2bi_ds_setting 表）。
 */
@Repository
public interface Chat2biDsSettingDao {

    @Sql("SELECT * FROM chat2bi_ds_setting WHERE datasource_id = :datasourceId")
    Chat2biDsSetting getByDatasource(@Param("datasourceId") String datasourceId);

    /** 全量排除规则 */
    @ResultType(Chat2biDsSetting.class)
    @Sql("SELECT * FROM chat2bi_ds_setting")
    java.util.List<Chat2biDsSetting> listAll();

    /**
     * Create and update audit values come from the entity, because the SQL sets no timestamps
     * itself.
     */
    @Sql("INSERT INTO chat2bi_ds_setting(id, datasource_id, exclude_rules, "
            + "create_by, create_time, update_by, update_time, tenant_id) "
            + "VALUES(:s.id, :s.datasourceId, :s.excludeRules, "
            + ":s.createBy, :s.createTime, :s.updateBy, :s.updateTime, :s.tenantId)")
    void insert(@Param("s") Chat2biDsSetting setting);

    /**
     * The returned count is 0 when no row has that datasource_id.
     */
    @Sql("UPDATE chat2bi_ds_setting SET exclude_rules = :s.excludeRules, "
            + "update_by = :s.updateBy, update_time = :s.updateTime "
            + "WHERE datasource_id = :s.datasourceId")
    int updateRules(@Param("s") Chat2biDsSetting setting);

    /**
     * Returns the number of rows removed for that datasource, which is 0 if none existed.
     */
    @Sql("DELETE FROM chat2bi_ds_setting WHERE datasource_id = :datasourceId")
    int deleteByDatasource(@Param("datasourceId") String datasourceId);
}
