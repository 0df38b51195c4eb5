package org.jeecg.modules.jmreport.desreport.dao;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * The report's data sources (table jimu_report_data_source).
 */
@Repository
public interface JimuReportDataSourceDao {

	@Sql("SELECT * FROM jimu_report_data_source WHERE id = :id")
	JmReportDataSource get(@Param("id") String id);

	@Sql("UPDATE jimu_report_data_source SET connect_times = :connectTimes WHERE id = :id")
	void updateConnectTimes(@Param("id") String id, @Param("connectTimes") Integer connectTimes);
}
