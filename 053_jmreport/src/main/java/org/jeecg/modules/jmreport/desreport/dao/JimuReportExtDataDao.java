/*
 * Keeps jimu_report_ext_data rows: single-row lookup, insert, update and delete by id, a paged
 * list filtered by a template entity, and a query of active rows for one biz_type. Insert, update
 * and deleteById return the affected row count.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportExtData;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

@Repository("jimuReportExtDataDao")
public interface JimuReportExtDataDao {

    @Sql("SELECT * FROM jimu_report_ext_data WHERE id = :id")
    public JimuReportExtData get(@Param("id") String id);

    int insert(@Param("jimuReportExtData") JimuReportExtData jimuReportExtData);

    int update(@Param("jimuReportExtData") JimuReportExtData jimuReportExtData);

    @ResultType(JimuReportExtData.class)
    public MiniDaoPage<JimuReportExtData> pageList(@Param("jimuReportExtData") JimuReportExtData jimuReportExtData,
                                                   @Param("page") int page, @Param("rows") int rows);

    /**
     * Keeps only rows with status = 1 and orders them newest first by create_time, so the first
     * element is the latest active entry for that biz_type.
     */
    @Sql("SELECT * FROM jimu_report_ext_data WHERE biz_type = :bizType AND status = 1 ORDER BY create_time DESC")
    @ResultType(JimuReportExtData.class)
    List<JimuReportExtData> queryByBizType(@Param("bizType") String bizType);

    /**
     * Returns 1 when the row existed and 0 when no row has this id.
     */
    @Sql("DELETE FROM jimu_report_ext_data WHERE id = :id")
    int deleteById(@Param("id") String id);
}
