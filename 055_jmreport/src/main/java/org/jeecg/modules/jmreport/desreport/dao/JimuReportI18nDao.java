/*
 * Declares MiniDao access to the jimu_report_i18n table, whose rows hold per-language source and
 * target text under an i18n key, report id and tenant. Queries return rows mapped to
 * JimuReportI18n through @ResultType; insert, update and deleteById carry inline @Sql that binds
 * :item.x or :id placeholders to the named parameters, while the other methods declare only their
 * parameters.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.Date;
import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportI18n;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring bean named "jimuReportI18nDao".
 */
@Repository("jimuReportI18nDao")
public interface JimuReportI18nDao {

    @ResultType(JimuReportI18n.class)
    List<JimuReportI18n> queryForRender(
            @Param("keyList") List<String> keyList,
            @Param("reportId") String reportId,
            @Param("tenantId") String tenantId);

    /**
     * 按 key 分页分组查询
     */
    @ResultType(JimuReportI18n.class)
    MiniDaoPage<JimuReportI18n> pageGroups(
            @Param("keyword") String keyword,
            @Param("scope") String scope,
            @Param("reportId") String reportId,
            @Param("bizType") String bizType,
            @Param("tenantId") String tenantId,
            @Param("page") int page,
            @Param("rows") int rows);

    /**
     * 按 key 集合查询
     */
    @ResultType(JimuReportI18n.class)
    List<JimuReportI18n> queryByKeys(
            @Param("keyList") List<String> keyList,
            @Param("tenantId") String tenantId);

    @ResultType(JimuReportI18n.class)
    List<JimuReportI18n> queryDataBySources(
            @Param("sourceList") List<String> sourceList,
            @Param("tenantId") String tenantId);

    // ===================== 新增/编辑 =====================

    @ResultType(JimuReportI18n.class)
    List<JimuReportI18n> queryGroup(
            @Param("i18nKey") String i18nKey,
            @Param("reportId") String reportId,
            @Param("tenantId") String tenantId);

    /**
     * Fills every listed column from the entity; update_by and update_time are not set here.
     */
    @Sql("INSERT INTO jimu_report_i18n "
            + "(id, i18n_key, report_id, lang, source_text, target_text, trans_type, "
            + "biz_type, remark, tenant_id, create_by, create_time) VALUES "
            + "(:item.id, :item.i18nKey, :item.reportId, :item.lang, :item.sourceText, "
            + ":item.targetText, :item.transType, :item.bizType, :item.remark, "
            + ":item.tenantId, :item.createBy, :item.createTime)")
    void insert(@Param("item") JimuReportI18n item);

    /**
     * Changes only the text, type and remark fields plus the update audit values, matched on id
     * alone; i18n_key, report_id, lang, tenant_id and the create fields keep their stored values.
     */
    @Sql("UPDATE jimu_report_i18n SET "
            + "source_text = :item.sourceText, target_text = :item.targetText, "
            + "trans_type = :item.transType, biz_type = :item.bizType, remark = :item.remark, "
            + "update_by = :item.updateBy, update_time = :item.updateTime "
            + "WHERE id = :item.id")
    void update(@Param("item") JimuReportI18n item);

    /**
     * 整组迁移：把 (oldKey, oldReportId) 的记录改到 (newKey, newReportId)。
     */
    void moveGroup(
            @Param("oldKey") String oldKey,
            @Param("oldReportId") String oldReportId,
            @Param("newKey") String newKey,
            @Param("newReportId") String newReportId,
            @Param("tenantId") String tenantId,
            @Param("updateBy") String updateBy,
            @Param("updateTime") Date updateTime);

    // ===================== 删除 =====================

    @Sql("DELETE FROM jimu_report_i18n WHERE id = :id")
    void deleteById(@Param("id") String id);

    void deleteGroup(
            @Param("i18nKey") String i18nKey,
            @Param("reportId") String reportId,
            @Param("tenantId") String tenantId);

}
