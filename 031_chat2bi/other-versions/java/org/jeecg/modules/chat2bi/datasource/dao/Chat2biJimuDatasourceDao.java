/*
 * Reads and writes rows of the jimu_report_data_source table through annotated SQL, binding named
 * placeholders such as :id from the @Param arguments and :d.name-style ones from properties of the
 * passed entity. Listing leaves out FILES, MONGODB, REDIS and ES sources, compared
 * case-insensitively, and puts the newest first. Update and delete only match rows whose type is
 * 'chat2bi', so a call aimed at any other row changes nothing. Insert and update take their
 * timestamps from the database's now().
 */
package org.jeecg.modules.chat2bi.datasource.dao;

import java.util.List;

import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 积木报表全局数据源表 jimu_report_data_source 的 minidao 操作。
 */
@Repository
public interface Chat2biJimuDatasourceDao {

    /** 全部可用于 BI 分析的数据源（排除非关系型数据源） */
    @ResultType(JimuDataSource.class)
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type " +
            "FROM jimu_report_data_source " +
            "WHERE UPPER(db_type) NOT IN ('FILES','MONGODB','REDIS','ES') " +
            "ORDER BY create_time DESC")
    List<JimuDataSource> listAll();

    /** 按 SaaS 模式、租户与创建人查询数据源 */
    @ResultType(JimuDataSource.class)
    List<JimuDataSource> listBySaas(@Param("saasMode") String saasMode,
                                    @Param("tenantId") Integer tenantId,
                                    @Param("createBy") String createBy);

    /**
     * Returns the full row, including the password column as stored, which the service writes
     * encrypted; callers treat a null result as "not found".
     */
    @Sql("SELECT id, name, db_type, db_driver, db_url, db_username, db_password, type " +
            "FROM jimu_report_data_source WHERE id = :id")
    JimuDataSource get(@Param("id") String id);

    /**
     * The id is supplied by the caller and is not generated here, tenant_id is read from the
     * entity, and the creator is passed separately.
     */
    @Sql("INSERT INTO jimu_report_data_source (id, name, db_type, db_driver, db_url, db_username, db_password, type, tenant_id, create_by, create_time) " +
            "VALUES (:d.id, :d.name, :d.dbType, :d.dbDriver, :d.dbUrl, :d.dbUsername, :d.dbPassword, :d.type, :d.tenantId, :createBy, now())")
    void insert(@Param("d") JimuDataSource d, @Param("createBy") String createBy);

    /** 仅维护 chat2bi 类型 */
    @Sql("UPDATE jimu_report_data_source SET name=:d.name, db_type=:d.dbType, db_driver=:d.dbDriver, " +
            "db_url=:d.dbUrl, db_username=:d.dbUsername, db_password=:d.dbPassword, " +
            "update_by=:updateBy, update_time=now() WHERE id=:d.id AND type='chat2bi'")
    void update(@Param("d") JimuDataSource d, @Param("updateBy") String updateBy);

    /** 仅删除 chat2bi 类型记录（积木报表原生数据源不可删） */
    @Sql("DELETE FROM jimu_report_data_source WHERE id=:id AND type='chat2bi'")
    void deleteById(@Param("id") String id);
}
