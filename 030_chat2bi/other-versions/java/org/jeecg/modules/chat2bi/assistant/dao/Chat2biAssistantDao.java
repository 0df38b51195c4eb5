/*
 * Declares MiniDao data access for the chat2bi_assistant table and maps rows to Chat2biAssistant.
 * Most methods carry inline SQL with named parameters, where :a.field is read from the passed
 * entity. listAll and listByDomain declare only their parameters and result type. Writes return
 * affected-row counts, except insert, which returns nothing.
 */
package org.jeecg.modules.chat2bi.assistant.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

@Repository
public interface Chat2biAssistantDao {
    /**
     * Looks up by primary key alone, with no tenant or creator filter.
     */
    @Sql("SELECT * FROM chat2bi_assistant WHERE id = :id")
    Chat2biAssistant get(@Param("id") String id);

    /**
     * Takes saasMode, tenantId and createBy as filtering parameters, and declares no inline
     * statement.
     */
    @ResultType(Chat2biAssistant.class)
    List<Chat2biAssistant> listAll(@Param("saasMode") String saasMode,
                                    @Param("tenantId") Integer tenantId,
                                    @Param("createBy") String createBy);

    @ResultType(Chat2biAssistant.class)
    List<Chat2biAssistant> listByDomain(@Param("domainId") String domainId,
                                         @Param("saasMode") String saasMode,
                                         @Param("tenantId") Integer tenantId,
                                         @Param("createBy") String createBy);

    /**
     * Unlike listByDomain, this matches on domain_id only and ignores tenant and creator.
     */
    @ResultType(Chat2biAssistant.class)
    @Sql("SELECT * FROM chat2bi_assistant WHERE domain_id = :domainId")
    List<Chat2biAssistant> listByDomainAll(@Param("domainId") String domainId);

    /**
     * The source column is not written here; only updateSource sets it.
     */
    @Sql("INSERT INTO chat2bi_assistant(id, name, avatar, description, welcome, "
            + "domain_id, domain_ids, show_sql, status, questions_json, sort_no, "
            + "perm_json, create_by, create_time, update_by, update_time, tenant_id) "
            + "VALUES(:a.id, :a.name, :a.avatar, :a.description, :a.welcome, "
            + ":a.domainId, :a.domainIds, :a.showSql, :a.status, :a.questionsJson, :a.sortNo, "
            + ":a.permJson, :a.createBy, :a.createTime, :a.updateBy, :a.updateTime, :a.tenantId)")
    void insert(@Param("a") Chat2biAssistant assistant);

    /**
     * Leaves perm_json, create_by, create_time, tenant_id and source untouched, so a full edit
     * cannot change ownership, tenant or permissions; updatePerm handles permissions. Returns 0
     * when no row has the id.
     */
    @Sql("UPDATE chat2bi_assistant SET name = :a.name, avatar = :a.avatar, description = :a.description, "
            + "welcome = :a.welcome, domain_id = :a.domainId, domain_ids = :a.domainIds, show_sql = :a.showSql, "
            + "status = :a.status, questions_json = :a.questionsJson, sort_no = :a.sortNo, "
            + "update_by = :a.updateBy, update_time = :a.updateTime "
            + "WHERE id = :a.id")
    int update(@Param("a") Chat2biAssistant assistant);

    /**
     * Sets only status and update_time; update_by is not changed.
     */
    @Sql("UPDATE chat2bi_assistant SET status = :status, update_time = :updateTime WHERE id = :id")
    int updateStatus(@Param("id") String id, @Param("status") String status,
                     @Param("updateTime") Date updateTime);

    @Sql("UPDATE chat2bi_assistant SET perm_json = :permJson, update_time = :updateTime WHERE id = :id")
    int updatePerm(@Param("id") String id, @Param("permJson") String permJson,
                   @Param("updateTime") Date updateTime);

    @Sql("UPDATE chat2bi_assistant SET source = :source, update_time = :updateTime WHERE id = :id")
    int updateSource(@Param("id") String id, @Param("source") String source,
                     @Param("updateTime") Date updateTime);

    /**
     * Returns the number of rows removed, which is 0 if the id does not exist.
     */
    @Sql("DELETE FROM chat2bi_assistant WHERE id = :id")
    int deleteById(@Param("id") String id);
}
