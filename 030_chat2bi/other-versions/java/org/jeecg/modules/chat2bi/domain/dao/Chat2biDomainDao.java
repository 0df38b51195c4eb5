/*
 * Declares the MiniDao data access for chat2bi_domain rows: lookup by id, tenant- and
 * creator-scoped list and paged queries, one insert, and separate narrow updates for the general
 * fields, the permission JSON, the status and the source. Each update and delete returns the
 * affected row count, so 0 means no row had the given id.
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

@Repository
public interface Chat2biDomainDao {

    @Sql("SELECT * FROM chat2bi_domain WHERE id = :id")
    Chat2biDomain get(@Param("id") String id);

    /**
     * Rows map to Chat2biDomain and are filtered by SaaS mode, tenant id and creator, which the
     * service passes through unchanged.
     */
    @ResultType(Chat2biDomain.class)
    List<Chat2biDomain> listAll(@Param("saasMode") String saasMode, @Param("tenantId") Integer tenantId,
                                @Param("createBy") String createBy);

    /** 租户内全部已启用数据域。 */
    @ResultType(Chat2biDomain.class)
    List<Chat2biDomain> listEnabled(@Param("saasMode") String saasMode, @Param("tenantId") Integer tenantId,
                                    @Param("createBy") String createBy);

    /**
     * Writes every column including perm_json and tenant_id, so the id and both timestamps must
     * already be set on the entity, as the service's save does.
     */
    @Sql("INSERT INTO chat2bi_domain(id, name, description, datasource_id, status, sort_no, joins_json, perm_json, aggregate_query_limit, detail_query_limit, create_by, create_time, update_by, update_time, tenant_id) "
       + "VALUES(:d.id, :d.name, :d.description, :d.datasourceId, :d.status, :d.sortNo, :d.joinsJson, :d.permJson, :d.aggregateQueryLimit, :d.detailQueryLimit, :d.createBy, :d.createTime, :d.updateBy, :d.updateTime, :d.tenantId)")
    void insert(@Param("d") Chat2biDomain domain);

    /**
     * Leaves perm_json, create_by, create_time and tenant_id untouched, so permissions change only
     * through updatePerm. Every listed column is overwritten, so callers pass a fully merged
     * entity.
     */
    @Sql("UPDATE chat2bi_domain SET name = :d.name, description = :d.description, datasource_id = :d.datasourceId, "
       + "status = :d.status, sort_no = :d.sortNo, joins_json = :d.joinsJson, "
       + "aggregate_query_limit = :d.aggregateQueryLimit, detail_query_limit = :d.detailQueryLimit, "
       + "update_by = :d.updateBy, update_time = :d.updateTime WHERE id = :d.id")
    int update(@Param("d") Chat2biDomain domain);

    @Sql("UPDATE chat2bi_domain SET perm_json = :permJson, update_time = :updateTime WHERE id = :id")
    int updatePerm(@Param("id") String id, @Param("permJson") String permJson, @Param("updateTime") Date updateTime);

    @Sql("UPDATE chat2bi_domain SET status = :status, update_time = :updateTime WHERE id = :id")
    int updateStatus(@Param("id") String id, @Param("status") String status, @Param("updateTime") Date updateTime);

    /** 记录数据域的来源并更新描述。source 字段需执行升级 SQL 后才可用。 */
    @Sql("UPDATE chat2bi_domain SET source = :source, description = :description, update_time = :updateTime WHERE id = :id")
    int updateSource(@Param("id") String id, @Param("source") String source, @Param("description") String description,
                     @Param("updateTime") Date updateTime);

    @Sql("DELETE FROM chat2bi_domain WHERE id = :id")
    int deleteById(@Param("id") String id);

    /**
     * Counts domains that reference the datasource across all tenants, since the statement has no
     * tenant filter.
     */
    @Sql("SELECT COUNT(*) FROM chat2bi_domain WHERE datasource_id = :datasourceId")
    int countByDatasource(@Param("datasourceId") String datasourceId);

    /**
     * The d entity carries the filter fields and the tenant id; page is the page number and rows
     * the page size.
     */
    @ResultType(Chat2biDomain.class)
    MiniDaoPage<Chat2biDomain> pageList(@Param("d") Chat2biDomain domain, @Param("page") int page,
                                        @Param("rows") int rows, @Param("saasMode") String saasMode,
                                        @Param("createBy") String createBy);
}
