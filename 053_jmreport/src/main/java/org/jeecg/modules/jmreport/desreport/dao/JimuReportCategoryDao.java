package org.jeecg.modules.jmreport.desreport.dao;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportCategory;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The folders of the report list (jimu_report_category), in a tree by parent_id; a report stands
 * in a folder through its type (jimu_report.type = the folder's id).
 */
@Repository
public interface JimuReportCategoryDao {

	@Sql("SELECT * FROM jimu_report_category WHERE id = :id")
	JimuReportCategory get(@Param("id") String id);

	@ResultType(JimuReportCategory.class)
	List<JimuReportCategory> queryList(@Param("category") JimuReportCategory category);

	@Sql("INSERT INTO jimu_report_category (id, name, parent_id, iz_leaf, sort_no, source_type, del_flag, tenant_id, create_by, create_time)"
			+ " VALUES (:category.id, :category.name, :category.parentId, :category.izLeaf, :category.sortNo, :category.sourceType,"
			+ " :category.delFlag, :category.tenantId, :category.createBy, :category.createTime)")
	void insert(@Param("category") JimuReportCategory category);

	/** Writes the fields that are set. */
	void update(@Param("category") JimuReportCategory category);

	/** 1 when the folder exists and is not deleted. */
	@Sql("SELECT COUNT(*) FROM jimu_report_category WHERE id = :parentId AND del_flag = 0")
	int count(@Param("parentId") String parentId);

	/** The folders under the folder that are not deleted. */
	@Sql("SELECT COUNT(*) FROM jimu_report_category WHERE parent_id = :parentId AND del_flag = 0")
	int countByParentId(@Param("parentId") String parentId);

	@Sql("SELECT id FROM jimu_report_category WHERE parent_id = :parentId")
	List<String> selectIdsByParentId(@Param("parentId") String parentId);

	@Sql("SELECT id FROM jimu_report_category WHERE parent_id = :parentId")
	List<String> getIdsByParentId(@Param("parentId") String parentId);

	@Sql("DELETE FROM jimu_report_category WHERE id = :id")
	void delete(@Param("id") String id);

	@Sql("DELETE FROM jimu_report_category WHERE id IN (:ids)")
	void deleteBatch(@Param("ids") List<String> ids);

	/** Removes the reports of the folder. */
	@Sql("DELETE FROM jimu_report WHERE type = :categoryId")
	void completelyDeleteByCategoryId(@Param("categoryId") String categoryId);

	@Sql("DELETE FROM jimu_report WHERE type IN (:categoryIds)")
	void completelyDeleteByCategoryIds(@Param("categoryIds") List<String> categoryIds);

	/** The deleted folders, as rows of the report list. */
	@ResultType(JimuReport.class)
	MiniDaoPage<JimuReport> queryRecycleBin(@Param("jimuReport") JimuReport jimuReport, @Param("page") int page, @Param("rows") int rows);

	/** Moves the folder's reports into another folder. */
	@Sql("UPDATE jimu_report SET type = :type WHERE type = :categoryId")
	void updateJmTypeByCategoryId(@Param("categoryId") String categoryId, @Param("type") String type);

	/** Moves the reports into the folder. */
	@Sql("UPDATE jimu_report SET type = :toParentId WHERE id IN (:ids)")
	void batchMoveFiles(@Param("ids") List<String> ids, @Param("toParentId") String toParentId);

	/** The folders under the parent (but the given one) by their place, first the lowest. */
	@ResultType(JimuReportCategory.class)
	MiniDaoPage<JimuReportCategory> getMinSortByParentId(@Param("parentId") String parentId, @Param("categoryId") String categoryId,
			@Param("page") int page, @Param("rows") int rows);

	@Sql("UPDATE jimu_report_category SET sort_no = :sortNo WHERE id = :id")
	void updateSort(@Param("id") String id, @Param("sortNo") Integer sortNo);

	@ResultType(String.class)
	@Sql("SELECT id FROM jimu_report_category WHERE del_flag = 1 AND (:username = '' OR create_by = :username) AND (:tenantId = '' OR tenant_id = :tenantId)")
	List<String> selectDelReportIds(@Param("username") String username, @Param("tenantId") String tenantId);
}
