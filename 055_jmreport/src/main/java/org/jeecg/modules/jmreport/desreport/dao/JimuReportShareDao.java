/*
 * Reads and writes the share settings row of a report, found either by its report id or by its
 * share token. The row's id, share token and preview lock are what
 * ReportCookieUtil.buildShareSecret hashes into a share cookie's signing secret.
 */
package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * A report's share settings (table jimu_report_share, one row a report).
 */
@Repository
public interface JimuReportShareDao {

	/**
	 * The share row is looked up by report id, the key that keeps one row per report.
	 */
	@Sql("SELECT * FROM jimu_report_share WHERE report_id = :reportId")
	JimuReportShare selectJurisdiction(@Param("reportId") String reportId);

	/**
	 * Finds the share a visitor's share token belongs to.
	 */
	@Sql("SELECT * FROM jimu_report_share WHERE share_token = :shareToken")
	JimuReportShare getShareByShareToken(@Param("shareToken") String shareToken);

	/**
	 * The caller supplies the row id, because this statement sets no id of its own.
	 */
	@Sql("INSERT INTO jimu_report_share (id, report_id, preview_url, preview_lock, last_update_time, term_of_validity, status, preview_lock_status, share_token)"
			+ " VALUES (:share.id, :share.reportId, :share.previewUrl, :share.previewLock, :share.lastUpdateTime, :share.termOfValidity, :share.status, :share.previewLockStatus, :share.shareToken)")
	void insert(@Param("share") JimuReportShare share);

	/**
	 * Overwrites every share column of the row with that id, so writing a new share_token or
	 * preview_lock also changes the secret built from them.
	 */
	@Sql("UPDATE jimu_report_share SET preview_url = :share.previewUrl, preview_lock = :share.previewLock, last_update_time = :share.lastUpdateTime,"
			+ " term_of_validity = :share.termOfValidity, status = :share.status, preview_lock_status = :share.previewLockStatus, share_token = :share.shareToken"
			+ " WHERE id = :share.id")
	void update(@Param("share") JimuReportShare share);

	@Sql("DELETE FROM jimu_report_share WHERE report_id = :reportId")
	void deleteByJmReportId(@Param("reportId") String reportId);

	/**
	 * The list is bound into the IN clause, so one statement removes the shares of all the listed
	 * reports.
	 */
	@Sql("DELETE FROM jimu_report_share WHERE report_id IN (:reportIds)")
	void deleteByJmReportIds(@Param("reportIds") List<String> reportIds);
}
