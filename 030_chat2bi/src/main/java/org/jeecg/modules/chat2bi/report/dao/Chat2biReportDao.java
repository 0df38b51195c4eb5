/*
 * Maps each chat2bi_report operation to one minidao SQL statement whose named parameters, such as
 * :r.title, are read from the bound entity's properties. Inserts start update_count at 0, and
 * every update both checks the count and raises it, so a save must carry the count last read. A
 * zero from update means the row no longer matches that count. Share fields change only through
 * updateShare, and view statistics only through addView, which treats a null view_count as 0.
 */
package org.jeecg.modules.chat2bi.report.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 智能报表 chat2bi_report 表的 minidao 访问层
 */
@Repository
public interface Chat2biReportDao {

    @Sql("SELECT * FROM chat2bi_report WHERE id = :id")
    Chat2biReport get(@Param("id") String id);

    /** 无 @Sql：SQL 由 minidao 的外部 .sql 模板提供，按 createBy / saasMode / tenantId 过滤 */
    @ResultType(Chat2biReport.class)
    List<Chat2biReport> listByUser(@Param("createBy") String createBy, @Param("saasMode") String saasMode,
                                   @Param("tenantId") Integer tenantId);

    /**
     * update_count is fixed at 0 here, whatever the entity holds, so the first update of a new
     * report must pass 0 as its count.
     */
    @Sql("INSERT INTO chat2bi_report(id, title, question, assistant_id, style, spec_json, data_time, "
            + "create_by, create_time, update_by, update_time, tenant_id, update_count) "
            + "VALUES(:r.id, :r.title, :r.question, :r.assistantId, :r.style, :r.specJson, :r.dataTime, "
            + ":r.createBy, :r.createTime, :r.updateBy, :r.updateTime, :r.tenantId, 0)")
    void insert(@Param("r") Chat2biReport r);

    /** 乐观锁更新：返回 1=成功；0=冲突（版本被改过） */
    @Sql("UPDATE chat2bi_report SET title = :r.title, style = :r.style, spec_json = :r.specJson, "
            + "data_time = :r.dataTime, update_by = :r.updateBy, update_time = :r.updateTime, "
            + "update_count = update_count + 1 WHERE id = :r.id AND update_count = :r.updateCount")
    int update(@Param("r") Chat2biReport r);

    /**
     * Returns the affected row count, so 0 tells the caller that no report had this id.
     */
    @Sql("DELETE FROM chat2bi_report WHERE id = :id")
    int deleteById(@Param("id") String id);

    /** 按 share_code 查报告 */
    @Sql("SELECT * FROM chat2bi_report WHERE share_code = :code")
    Chat2biReport getByShareCode(@Param("code") String code);

    /** 写入 share_mode / share_code / share_pwd / share_expire */
    @Sql("UPDATE chat2bi_report SET share_mode = :mode, share_code = :code, share_pwd = :pwd, "
            + "share_expire = :expire WHERE id = :id")
    int updateShare(@Param("id") String id, @Param("mode") String mode, @Param("code") String code,
                    @Param("pwd") String pwd, @Param("expire") Date expire);

    /** 浏览次数加一并记录最后浏览时间 */
    @Sql("UPDATE chat2bi_report SET view_count = COALESCE(view_count, 0) + 1, last_view_time = :time WHERE id = :id")
    int addView(@Param("id") String id, @Param("time") Date time);

    /**
     * Removes every report of one assistant in a single statement and returns how many rows went.
     */
    @Sql("DELETE FROM chat2bi_report WHERE assistant_id = :assistantId")
    int deleteByAssistant(@Param("assistantId") String assistantId);
}
