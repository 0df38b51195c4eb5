package org.jeecg.modules.jmreport.desreport.dao;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportExportLog;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The automatic export's log (jimu_report_export_log), one row a batch.
 */
@Repository("jimuReportExportLogDao")
public interface JimuReportExportLogDao {

    void insert(@Param("jimuReportExportLog") JimuReportExportLog jimuReportExportLog);

    /** sets the status, error and update time of the batch's row */
    void updateStatus(@Param("jimuReportExportLog") JimuReportExportLog jimuReportExportLog);

    @Sql("SELECT * FROM jimu_report_export_log WHERE batch_no = :batchNo")
    JimuReportExportLog getByBatchNo(@Param("batchNo") String batchNo);

    /** newest first; batchNo is matched with LIKE */
    @ResultType(JimuReportExportLog.class)
    MiniDaoPage<JimuReportExportLog> pageList(@Param("jimuReportExportLog") JimuReportExportLog jimuReportExportLog,
                                              @Param("page") int page, @Param("rows") int rows);

    @Sql("DELETE FROM jimu_report_export_log WHERE id = :id")
    void deleteById(@Param("id") String id);
}
