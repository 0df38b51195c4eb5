package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecgframework.minidao.annotation.Arguments;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * 智能报表 sheet 多页签 DAO
 */
@Repository("jimuReportSheetDao")
public interface JimuReportSheetDao {

    /**
     * 根据报表ID查询所有 sheet 页签（按排序号升序）
     */
    @Arguments({"reportId"})
    @Sql("SELECT * FROM jimu_report_sheet WHERE report_id = :reportId ORDER BY sheet_order ASC")
    List<JimuReportSheet> selectByReportId(@Param("reportId") String reportId);

    /**
     * 根据报表ID和 sheet ID 查询
     */
    @Arguments({"reportId", "sheetId"})
    @Sql("SELECT * FROM jimu_report_sheet WHERE report_id = :reportId AND id = :sheetId")
    JimuReportSheet getByReportIdAndSheetId(@Param("reportId") String reportId, @Param("sheetId") String sheetId);

    /**
     * 插入新的 sheet 页签
     */
    @Arguments({"sheet"})
    @Sql("INSERT INTO jimu_report_sheet (id, report_id, sheet_name, sheet_order, json_str, create_time, update_time, create_by, update_by) " +
         "VALUES (:sheet.id, :sheet.reportId, :sheet.sheetName, :sheet.sheetOrder, :sheet.jsonStr, :sheet.createTime, :sheet.updateTime, :sheet.createBy, :sheet.updateBy)")
    void insert(JimuReportSheet sheet);

    /**
     * 更新 sheet 页签信息
     */
    @Arguments({"sheet"})
    @Sql("UPDATE jimu_report_sheet SET sheet_name = :sheet.sheetName, sheet_order = :sheet.sheetOrder, " +
         "json_str = :sheet.jsonStr, update_time = :sheet.updateTime, update_by = :sheet.updateBy " +
         "WHERE id = :sheet.id")
    void update(JimuReportSheet sheet);

    /**
     * 根据 sheet ID 删除
     */
    @Arguments({"id"})
    @Sql("DELETE FROM jimu_report_sheet WHERE id = :id")
    void deleteById(@Param("id") String id);

    /**
     * 根据报表ID删除所有 sheet 页签
     */
    @Arguments({"reportId"})
    @Sql("DELETE FROM jimu_report_sheet WHERE report_id = :reportId")
    void deleteByReportId(@Param("reportId") String reportId);

    /**
     * 查询报表下 sheet 数量
     */
    @Arguments({"reportId"})
    @Sql("SELECT COUNT(*) FROM jimu_report_sheet WHERE report_id = :reportId")
    int countByReportId(@Param("reportId") String reportId);
}
