/*
 * Reads and writes report link rows, keyed by their own id or by report_id, through MiniDao @Sql
 * statements, and also lists and switches off entries of jimu_report_share. No call depends on
 * another's order.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The links of the reports (jimu_report_link).
 */
@Repository
public interface JimuReportLinkDao {

	@Sql("SELECT * FROM jimu_report_link WHERE id = :id")
	JimuReportLink get(@Param("id") String id);

	/**
	 * Only these four columns are written; the link's parameter text is stored as given.
	 */
	@Sql("INSERT INTO jimu_report_link (id, report_id, parameter, link_type) VALUES (:link.id, :link.reportId, :link.parameter, :link.linkType)")
	void insert(@Param("link") JimuReportLink link);

	/**
	 * Overwrites report_id, parameter and link_type, so a null property clears its column.
	 */
	@Sql("UPDATE jimu_report_link SET report_id = :link.reportId, parameter = :link.parameter, link_type = :link.linkType WHERE id = :link.id")
	void update(@Param("link") JimuReportLink link);

	/**
	 * The query sets no order, and ids without a row are simply absent from the result.
	 */
	@ResultType(JimuReportLink.class)
	@Sql("SELECT * FROM jimu_report_link WHERE id IN (:ids)")
	List<JimuReportLink> queryByIds(@Param("ids") List<String> ids);

	@Sql("DELETE FROM jimu_report_link WHERE id = :id")
	void deleteById(@Param("id") String id);

	/** The report's links of one type. */
	@ResultType(JimuReportLink.class)
	@Sql("SELECT * FROM jimu_report_link WHERE link_type = :linkType AND report_id = :reportId")
	List<JimuReportLink> getLinkData(@Param("linkType") String linkType, @Param("reportId") String reportId);

	/**
	 * Counts the rows with that id, giving 0 when no link has it.
	 */
	@Sql("SELECT COUNT(*) FROM jimu_report_link WHERE id = :linkId")
	Long selectLinkCountByLinkId(@Param("linkId") String linkId);

	/** The shared reports (share status 0) of reports not deleted, the latest change first. */
	@ResultType(JmReportShareVo.class)
	MiniDaoPage<JmReportShareVo> getSharePageList(@Param("page") int page, @Param("rows") int rows, @Param("reportName") String reportName,
			@Param("username") String username, @Param("tenantId") String tenantId);

	/** Turns the shares off (status 1). */
	@Sql("UPDATE jimu_report_share SET status = '1', preview_url = '' WHERE id IN (:ids)")
	void batchCancelShareByIds(@Param("ids") List<String> ids);

	/**
	 * Every link of the report, whatever its type, unlike getLinkData which filters by one
	 * link_type.
	 */
	@ResultType(JimuReportLink.class)
	@Sql("SELECT * FROM jimu_report_link WHERE report_id = :reportId")
	List<JimuReportLink> getLinkDataByReportId(@Param("reportId") String reportId);

	/**
	 * Removes all of the report's links, of every type.
	 */
	@Sql("DELETE FROM jimu_report_link WHERE report_id = :reportId")
	void deleteByJmReportId(@Param("reportId") String reportId);

	/**
	 * The several-report form of deleteByJmReportId.
	 */
	@Sql("DELETE FROM jimu_report_link WHERE report_id IN (:reportIds)")
	void deleteByJmReportIds(@Param("reportIds") List<String> reportIds);
}
