/*
 * MiniDao data access for the chat2bi_topic table, where annotated SQL binds named parameters and
 * :t.x reads property x of the passed topic. Reads fetch one row by id or lists by domain, and the
 * writes return affected row counts.
 */
package org.jeecg.modules.chat2bi.topic.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.topic.entity.Chat2biTopic;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

@Repository
public interface Chat2biTopicDao {

    @Sql("SELECT * FROM chat2bi_topic WHERE id = :id")
    Chat2biTopic get(@Param("id") String id);

    /**
     * Topics are ordered by sort_no ascending, and among equal sort numbers the newest create_time
     * comes first.
     */
    @ResultType(Chat2biTopic.class)
    @Sql("SELECT * FROM chat2bi_topic WHERE domain_id = :domainId ORDER BY sort_no ASC, create_time DESC")
    List<Chat2biTopic> listByDomain(@Param("domainId") String domainId);

    // No inline @Sql: MiniDao resolves the statement from its SQL template for this method
    @ResultType(Chat2biTopic.class)
    List<Chat2biTopic> listBySaas(@Param("domainId") String domainId,
                                  @Param("saasMode") String saasMode,
                                  @Param("tenantId") Integer tenantId,
                                  @Param("createBy") String createBy);

    @Sql("INSERT INTO chat2bi_topic(id, domain_id, name, description, status, fields_json, sort_no, create_by, create_time, update_by, update_time, tenant_id) VALUES(:t.id, :t.domainId, :t.name, :t.description, :t.status, :t.fieldsJson, :t.sortNo, :t.createBy, :t.createTime, :t.updateBy, :t.updateTime, :t.tenantId)")
    void insert(@Param("t") Chat2biTopic topic);

    /**
     * Only content and update-audit columns change, so id, domain_id, create_by, create_time and
     * tenant_id keep their stored values, and 0 comes back when no row has that id.
     */
    @Sql("UPDATE chat2bi_topic SET name = :t.name, description = :t.description, status = :t.status, fields_json = :t.fieldsJson, sort_no = :t.sortNo, update_by = :t.updateBy, update_time = :t.updateTime WHERE id = :t.id")
    int update(@Param("t") Chat2biTopic topic);

    @Sql("DELETE FROM chat2bi_topic WHERE id = :id")
    int deleteById(@Param("id") String id);

    /**
     * Deletes every topic of the domain in one statement and returns how many rows went.
     */
    @Sql("DELETE FROM chat2bi_topic WHERE domain_id = :domainId")
    int deleteByDomain(@Param("domainId") String domainId);
}
