/*
 * Reads and writes the scheduled report export jobs through MiniDao, binding each job as the
 * jimuReportExportJob parameter for insert, update and pageList. get and deleteById work on one
 * id, queryAllByStatus lists the jobs in one status, and pageList returns one page of jobs.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportJob;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The scheduled report exports (jimu_report_export_job).
 */
@Repository("jimuReportExportJobDao")
public interface JimuReportExportJobDao {

    void insert(@Param("jimuReportExportJob") JimuReportExportJob jimuReportExportJob);

    void update(@Param("jimuReportExportJob") JimuReportExportJob jimuReportExportJob);

    @Sql("SELECT * FROM jimu_report_export_job WHERE id = :id")
    JimuReportExportJob get(@Param("id") String id);

    /**
     * Returns the number of rows removed, which is 0 when no job has the id.
     */
    @Sql("DELETE FROM jimu_report_export_job WHERE id = :id")
    int deleteById(@Param("id") String id);

    @ResultType(JimuReportExportJob.class)
    @Sql("SELECT * FROM jimu_report_export_job WHERE status = :status")
    List<JimuReportExportJob> queryAllByStatus(@Param("status") Integer status);

    /** newest first; name is matched with LIKE */
    @ResultType(JimuReportExportJob.class)
    MiniDaoPage<JimuReportExportJob> pageList(@Param("jimuReportExportJob") JimuReportExportJob jimuReportExportJob,
                                              @Param("page") int page, @Param("rows") int rows);
}
