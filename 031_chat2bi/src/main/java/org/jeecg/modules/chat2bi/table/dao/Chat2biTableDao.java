/*
 * Maps chat2bi_table rows to Chat2biTable through MiniDao, binding :name placeholders to the
 * @Param arguments and :t.x to properties of the bean passed as t. It offers a lookup by id,
 * listing by domain, an insert, an update by id and deletion by id or by whole domain. listBySaas
 * binds domainId, saasMode, tenantId and createBy.
 */
package org.jeecg.modules.chat2bi.table.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 已注册表（chat2bi_table）Dao。
 */
@Repository
public interface Chat2biTableDao {

    /**
     * Returns the row with this primary key.
     */
    @Sql("SELECT * FROM chat2bi_table WHERE id = :id")
    Chat2biTable get(@Param("id") String id);

    /** 按问答域列出已注册表（不做租户过滤） */
    @ResultType(Chat2biTable.class)
    @Sql("SELECT * FROM chat2bi_table WHERE domain_id = :domainId ORDER BY sort_no ASC, create_time DESC")
    List<Chat2biTable> listByDomain(@Param("domainId") String domainId);

    /** 按问答域 + SaaS 模式列表。 */
    @ResultType(Chat2biTable.class)
    List<Chat2biTable> listBySaas(@Param("domainId") String domainId,
                                  @Param("saasMode") String saasMode,
                                  @Param("tenantId") Integer tenantId,
                                  @Param("createBy") String createBy);

    /**
     * Writes all thirteen columns straight from the bean, so id, createTime and updateTime must
     * already be set on it.
     */
    @Sql("INSERT INTO chat2bi_table(id, domain_id, name, label, mode, sql_text, columns_json, sort_no, create_by, create_time, update_by, update_time, tenant_id) "
       + "VALUES(:t.id, :t.domainId, :t.name, :t.label, :t.mode, :t.sqlText, :t.columnsJson, :t.sortNo, :t.createBy, :t.createTime, :t.updateBy, :t.updateTime, :t.tenantId)")
    void insert(@Param("t") Chat2biTable table);

    /**
     * Leaves domain_id, create_by, create_time and tenant_id unchanged, so a table cannot move
     * between domains through this update. Returns the affected row count, which is 0 when the id
     * does not exist.
     */
    @Sql("UPDATE chat2bi_table SET name = :t.name, label = :t.label, mode = :t.mode, sql_text = :t.sqlText, columns_json = :t.columnsJson, sort_no = :t.sortNo, update_by = :t.updateBy, update_time = :t.updateTime WHERE id = :t.id")
    int update(@Param("t") Chat2biTable table);

    /**
     * Returns the number of rows deleted, which is 0 for an unknown id.
     */
    @Sql("DELETE FROM chat2bi_table WHERE id = :id")
    int deleteById(@Param("id") String id);

    /**
     * Removes every registered table of a domain in one statement and returns how many rows were
     * deleted.
     */
    @Sql("DELETE FROM chat2bi_table WHERE domain_id = :domainId")
    int deleteByDomain(@Param("domainId") String domainId);
}
