/*
 * Reads and writes upload metadata rows in chat2bi_upload, one minidao SQL statement per method. A
 * row is inserted with an initial status. updateFinish later closes it and also sets domain,
 * assistant, tables and row count. updateReplace refreshes tables, file names and row count
 * without touching status, and updateStatus changes status alone. listStale and listDropFail
 * select by the literal status strings 'uploading' and 'dropfail', which must stay equal to the
 * entity's status constants.
 */
package org.jeecg.modules.chat2bi.report.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.report.entity.Chat2biUpload;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 上传数据集元数据 chat2bi_upload 表的 minidao 访问层
 */
@Repository
public interface Chat2biUploadDao {

    @Sql("SELECT * FROM chat2bi_upload WHERE id = :id")
    Chat2biUpload get(@Param("id") String id);

    @Sql("SELECT * FROM chat2bi_upload WHERE domain_id = :domainId")
    List<Chat2biUpload> listByDomain(@Param("domainId") String domainId);

    @Sql("SELECT * FROM chat2bi_upload WHERE assistant_id = :assistantId")
    List<Chat2biUpload> listByAssistant(@Param("assistantId") String assistantId);

    /**
     * The descending create_time order puts a user's newest uploads first.
     */
    @Sql("SELECT * FROM chat2bi_upload WHERE create_by = :createBy ORDER BY create_time DESC")
    List<Chat2biUpload> listByUser(@Param("createBy") String createBy);

    /** 状态为 uploading 且创建时间早于 before 的记录 */
    @Sql("SELECT * FROM chat2bi_upload WHERE status = 'uploading' AND create_time < :before")
    List<Chat2biUpload> listStale(@Param("before") Date before);

    /** 状态为 dropfail 的记录 */
    @Sql("SELECT * FROM chat2bi_upload WHERE status = 'dropfail'")
    List<Chat2biUpload> listDropFail();

    /**
     * Status comes from the entity rather than a default, so the caller must set it before
     * inserting; updateFinish overwrites it later.
     */
    @Sql("INSERT INTO chat2bi_upload(id, domain_id, assistant_id, tables_json, file_names, row_count, "
            + "status, create_by, create_time, tenant_id) "
            + "VALUES(:u.id, :u.domainId, :u.assistantId, :u.tablesJson, :u.fileNames, :u.rowCount, "
            + ":u.status, :u.createBy, :u.createTime, :u.tenantId)")
    void insert(@Param("u") Chat2biUpload u);

    /** 上传收尾：更新 domain_id、assistant_id、tables_json、row_count、status */
    @Sql("UPDATE chat2bi_upload SET domain_id = :u.domainId, assistant_id = :u.assistantId, "
            + "tables_json = :u.tablesJson, row_count = :u.rowCount, status = :u.status WHERE id = :u.id")
    int updateFinish(@Param("u") Chat2biUpload u);

    /** 刷新 tables_json、file_names、row_count（状态不变） */
    @Sql("UPDATE chat2bi_upload SET tables_json = :u.tablesJson, file_names = :u.fileNames, "
            + "row_count = :u.rowCount WHERE id = :u.id")
    int updateReplace(@Param("u") Chat2biUpload u);

    @Sql("UPDATE chat2bi_upload SET status = :status WHERE id = :id")
    int updateStatus(@Param("id") String id, @Param("status") String status);

    /**
     * Returns the number of deleted rows, which is 0 when the id is unknown.
     */
    @Sql("DELETE FROM chat2bi_upload WHERE id = :id")
    int deleteById(@Param("id") String id);
}
