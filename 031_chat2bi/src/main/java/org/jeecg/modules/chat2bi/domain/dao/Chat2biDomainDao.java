/*
 * Declares the MiniDao mapper for the chat2bi_domain table: lookup by id, insert, full update,
 * separate updates for permissions, status and source, delete, a count by datasource, and list and
 * page queries that take SaaS mode, tenant and creator parameters. Parameters bind by name, so
 * each :d.x placeholder reads property x of the Chat2biDomain passed as d.
 */
package org.jeecg.modules.chat2bi.domain.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * 指标体系领域 Mapper
 */
@Repository
public interface Chat2biDomainDao {

    /**
     * The service treats a null result as no matching row, so edit and markSource stop early for
     * an unknown id.
     */
    @Sql("SELECT * FROM chat2bi_domain WHERE id = :id")
    Chat2biDomain get(@Param("id") String id);

    /** 全量列表 */
    @ResultType(Chat2biDomain.class)
    List<Chat2biDomain> listAll(@Param("saasMode") String saasMode, 
                                @Param("tenantId") Integer tenantId,
                                @Param("createBy") String createBy);

    /** 查询可用领域列表 */
    @ResultType(Chat2biDomain.class)
    List<Chat2biDomain> listEnabled(@Param("saasMode") String saasMode, 
                                    @Param("tenantId") Integer tenantId,
                                    @Param("createBy") String createBy);

    /**
     * Writes perm_json and tenant_id as well, but not source, which is set later through
     * updateSource. The id is bound straight from :d.id, so the caller must fill it in first.
     */
    @Sql("INSERT INTO chat2bi_domain(id, name, description, datasource_id, status, sort_no, joins_json, perm_json, aggregate_query_limit, detail_query_limit, create_by, create_time, update_by, update_time, tenant_id) VALUES(:d.id, :d.name, :d.description, :d.datasourceId, :d.status, :d.sortNo, :d.joinsJson, :d.permJson, :d.aggregateQueryLimit, :d.detailQueryLimit, :d.createBy, :d.createTime, :d.updateBy, :d.updateTime, :d.tenantId)")
    void insert(@Param("d") Chat2biDomain d);

    /**
     * Writes every listed column from the passed object, so a null field here stores NULL; the
     * service avoids that by loading the row and merging non-null values first. perm_json, source,
     * create_by, create_time and tenant_id are not touched, which is why permissions go through
     * updatePerm.
     */
    @Sql("UPDATE chat2bi_domain SET name = :d.name, description = :d.description, " +
            "datasource_id = :d.datasourceId, status = :d.status, sort_no = :d.sortNo, " +
            "joins_json = :d.joinsJson, aggregate_query_limit = :d.aggregateQueryLimit, " +
            "detail_query_limit = :d.detailQueryLimit, " +
            "update_by = :d.updateBy, update_time = :d.updateTime WHERE id = :d.id")
    int update(@Param("d") Chat2biDomain d);

    /** 单独更新领域可见性权限（不影响其他字段）。 */
    @Sql("UPDATE chat2bi_domain SET perm_json = :permJson, update_time = :updateTime " +
            "WHERE id = :id")
    int updatePerm(@Param("id") String id, @Param("permJson") String permJson,
                   @Param("updateTime") Date updateTime);

    /** 启用/停用 */
    @Sql("UPDATE chat2bi_domain SET status = :status, update_time = :updateTime WHERE id = :id")
    int updateStatus(@Param("id") String id, @Param("status") String status, @Param("updateTime") Date updateTime);

    /**
     * Deletes only the domain row; the service removes assistants, tables, topics and terms before
     * calling this. Returns the deleted row count, 0 for an unknown id.
     */
    @Sql("DELETE FROM chat2bi_domain WHERE id = :id")
    int deleteById(@Param("id") String id);

    /** 记录数据域的来源并更新描述。 */
    @Sql("UPDATE chat2bi_domain SET source = :source, description = :description, update_time = :updateTime WHERE id = :id")
    int updateSource(@Param("id") String id, @Param("source") String source, @Param("description") String description,
                     @Param("updateTime") Date updateTime);

    /** 根据数据源 ID 统计关联的领域数量 */
    @Sql("SELECT COUNT(*) FROM chat2bi_domain WHERE datasource_id = :datasourceId")
    int countByDatasource(@Param("datasourceId") String datasourceId);

    /** 分页查询 */
    @ResultType(Chat2biDomain.class)
    MiniDaoPage<Chat2biDomain> pageList(@Param("d") Chat2biDomain query,
                                        @Param("page") int page,
                                        @Param("rows") int rows,
                                        @Param("saasMode") String saasMode,
                                        @Param("createBy") String createBy);
}
