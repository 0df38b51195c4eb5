package org.jeecg.modules.chat2bi.datasource.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 对"积木数据源表"（{@code jimu_report_data_source}）的数据访问。
 *
 * <p>使用 JeecgBoot MiniDao（注解式 SQL）。
 */
@Repository
public interface Chat2biJimuDatasourceDao {

    /**
     * 查询全部数据源（排除 FILES、REDIS、ES/ELASTICSEARCH 类型），按创建时间倒序。
     */
    @ResultType(JimuDataSource.class)
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type "
            + "FROM jimu_report_data_source "
            + "WHERE UPPER(db_type) NOT IN ('FILES','REDIS','ES','ELASTICSEARCH') "
            + "ORDER BY create_time DESC")
    List<JimuDataSource> listAll();

    /**
     * 按 SaaS 作用域（saasMode / tenantId / createBy）查询可见数据源。
     */
    @ResultType(JimuDataSource.class)
    List<JimuDataSource> listBySaas(@Param("saasMode") String saasMode,
                                    @Param("tenantId") Integer tenantId,
                                    @Param("createBy") String createBy);

    /** 按主键查询（含密码）。 */
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type "
            + "FROM jimu_report_data_source WHERE id = :id")
    JimuDataSource get(@Param("id") String id);

    /** 按主键查询（不含密码，含 tenant_id + create_by，用于作用域判定）。 */
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, type, "
            + "tenant_id, create_by FROM jimu_report_data_source WHERE id = :id")
    JimuDataSource getWithScope(@Param("id") String id);

    /**
     * 按 JDBC URL + 用户名查询（不限类型）。
     */
    @ResultType(JimuDataSource.class)
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type "
            + "FROM jimu_report_data_source WHERE db_url = :url AND db_username = :username")
    List<JimuDataSource> listByUrlAndUser(@Param("url") String url, @Param("username") String username);

    /** 新增数据源记录（创建时间取 now()）。 */
    @Sql("INSERT INTO jimu_report_data_source "
            + "(id, name, db_type, db_driver, db_url, db_username, db_password, type, tenant_id, create_by, create_time) "
            + "VALUES (:d.id, :d.name, :d.dbType, :d.dbDriver, :d.dbUrl, :d.dbUsername, :d.dbPassword, :d.type, :d.tenantId, :createBy, now())")
    void insert(@Param("d") JimuDataSource d, @Param("createBy") String createBy);

    /** 更新数据源记录（仅 type='chat2bi' 且匹配 id）。 */
    @Sql("UPDATE jimu_report_data_source SET name=:d.name, db_type=:d.dbType, db_driver=:d.dbDriver, "
            + "db_url=:d.dbUrl, db_username=:d.dbUsername, db_password=:d.dbPassword, "
            + "update_by=:updateBy, update_time=now() WHERE id=:d.id AND type='chat2bi'")
    void update(@Param("d") JimuDataSource d, @Param("updateBy") String updateBy);

    /** 删除数据源记录（仅 type='chat2bi' 且匹配 id）。 */
    @Sql("DELETE FROM jimu_report_data_source WHERE id=:id AND type='chat2bi'")
    void deleteById(@Param("id") String id);
}
