/*
 * MiniDao mapping for the chat2bi_term table, with SQL held in annotations and named parameters
 * bound by name. The form :t.x reads property x of the passed term bean. It covers listing, single
 * lookup, insert, full-field update and deletion by id or by domain.
 */
package org.jeecg.modules.chat2bi.term.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.term.entity.Chat2biTerm;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

@Repository
public interface Chat2biTermDao {

    @Sql("SELECT * FROM chat2bi_term WHERE id = :id")
    Chat2biTerm get(@Param("id") String id);

    /**
     * Lower sort_no comes first, and ties list newest first. Two terms at sort_no 0 show the
     * later-created one on top.
     */
    @ResultType(Chat2biTerm.class)
    @Sql("SELECT * FROM chat2bi_term WHERE domain_id = :domainId ORDER BY sort_no ASC, create_time DESC")
    List<Chat2biTerm> listByDomain(@Param("domainId") String domainId);

    @ResultType(Chat2biTerm.class)
    List<Chat2biTerm> listBySaas(@Param("domainId") String domainId, @Param("saasMode") String saasMode,
                                 @Param("tenantId") Integer tenantId, @Param("createBy") String createBy);

    @Sql("INSERT INTO chat2bi_term(id, domain_id, name, synonyms_json, description, apply_kind, apply_time, "
            + "apply_clause, sort_no, create_by, create_time, update_by, update_time, tenant_id) "
            + "VALUES(:t.id, :t.domainId, :t.name, :t.synonymsJson, :t.description, :t.applyKind, :t.applyTime, "
            + ":t.applyClause, :t.sortNo, :t.createBy, :t.createTime, :t.updateBy, :t.updateTime, :t.tenantId)")
    void insert(@Param("t") Chat2biTerm term);

    /**
     * An edit never changes domain, creator, creation time or tenant. Every other listed column is
     * written from the bean, so the caller must send all of them.
     */
    @Sql("UPDATE chat2bi_term SET name = :t.name, synonyms_json = :t.synonymsJson, description = :t.description, "
            + "apply_kind = :t.applyKind, apply_time = :t.applyTime, apply_clause = :t.applyClause, "
            + "sort_no = :t.sortNo, update_by = :t.updateBy, update_time = :t.updateTime WHERE id = :t.id")
    int update(@Param("t") Chat2biTerm term);

    /**
     * Returns the number of deleted rows, which is 0 when the id matches nothing.
     */
    @Sql("DELETE FROM chat2bi_term WHERE id = :id")
    int deleteById(@Param("id") String id);

    @Sql("DELETE FROM chat2bi_term WHERE domain_id = :domainId")
    int deleteByDomain(@Param("domainId") String domainId);
}
