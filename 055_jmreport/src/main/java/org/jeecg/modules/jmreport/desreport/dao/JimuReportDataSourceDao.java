package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.springframework.stereotype.Repository;

/**
 * The report's data sources (table jimu_report_data_source); a data source's key is its id.
 */
@Repository
public interface JimuReportDataSourceDao {

	@Sql("SELECT * FROM jimu_report_data_source WHERE id = :id")
	JmReportDataSource get(@Param("id") String id);

	@Sql("UPDATE jimu_report_data_source SET connect_times = :connectTimes WHERE id = :id")
	void updateConnectTimes(@Param("id") String id, @Param("connectTimes") Integer connectTimes);

	/** How many data sources have the code. */
	@Sql("SELECT COUNT(*) FROM jimu_report_data_source WHERE code = :code")
	Integer excelQueryId(@Param("code") String code);

	/** The user's (and tenant's, where given) data sources, without those of the type withoutDbType. */
	@ResultType(JmReportDataSource.class)
	@Sql("SELECT * FROM jimu_report_data_source WHERE (db_type IS NULL OR db_type <> :withoutDbType)"
			+ "<#if createBy?has_content> AND create_by = :createBy</#if>"
			+ "<#if tenantId?has_content> AND tenant_id = :tenantId</#if> ORDER BY create_time DESC")
	List<JmReportDataSource> selectListByUser(@Param("createBy") String createBy, @Param("tenantId") String tenantId,
			@Param("withoutDbType") String withoutDbType);

	@Sql("INSERT INTO jimu_report_data_source (id, name, report_id, code, remark, db_type, db_driver, db_url, db_username, db_password,"
			+ " create_by, create_time, connect_times, tenant_id, type) VALUES (:ds.id, :ds.name, :ds.reportId, :ds.code, :ds.remark,"
			+ " :ds.dbType, :ds.dbDriver, :ds.dbUrl, :ds.dbUsername, :ds.dbPassword, :ds.createBy, :ds.createTime, 0, :ds.tenantId, :ds.type)")
	void insert(@Param("ds") JmReportDataSource dataSource);

	@Sql("UPDATE jimu_report_data_source SET name = :ds.name, code = :ds.code, remark = :ds.remark, db_type = :ds.dbType,"
			+ " db_driver = :ds.dbDriver, db_url = :ds.dbUrl, db_username = :ds.dbUsername, db_password = :ds.dbPassword,"
			+ " update_by = :ds.updateBy, update_time = :ds.updateTime WHERE id = :ds.id")
	void update(@Param("ds") JmReportDataSource dataSource);

	@Sql("DELETE FROM jimu_report_data_source WHERE id = :id")
	void deleteById(@Param("id") String id);

	/** The key (id) of the user's data source with the code. */
	@Sql("SELECT id FROM jimu_report_data_source WHERE code = :code AND create_by = :username")
	String getDbKey(@Param("code") String code, @Param("username") String username);

	/** A page of the data sources that match the filled fields of the example (name and keyword as LIKE patterns). */
	@ResultType(JmReportDataSource.class)
	MiniDaoPage<JmReportDataSource> getAll(@Param("ds") JmReportDataSource dataSource, @Param("page") Integer page, @Param("rows") Integer rows);

	/** The file data source (db_type FILES) of a report. */
	@Sql("SELECT * FROM jimu_report_data_source WHERE report_id = :reportId AND db_type = 'FILES' ORDER BY create_time LIMIT 1")
	JmReportDataSource getFileDataSource(@Param("reportId") String reportId);

	@Sql("SELECT COUNT(*) FROM jimu_report_data_source")
	Integer getCount();

	/** Runs the program's own table-list SQL of the database type (no values in it). */
	@ResultType(Map.class)
	@Sql("${sql}")
	List<Map<String, Object>> getAllTable(@Param("sql") String sql);

	@ResultType(Map.class)
	@Sql("${sql}")
	List<Map<String, Object>> getTableFields(@Param("sql") String sql, @Param("tableName") String tableName, @Param("schema") String schema);
}
