package org.jeecg.modules.drag.dao;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecg.modules.drag.vo.OnlDragRecycleVo;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/** The dashboards' categories (table jimu_report_category). */
@Repository
public interface JimuDragCategoryDao {

    @Sql("SELECT * FROM jimu_report_category WHERE id = :id")
    JimuDragCategory get(@Param("id") String id);

    List<JimuDragCategory> queryList(@Param("category") JimuDragCategory category);

    void insert(@Param("category") JimuDragCategory category);

    void update(@Param("category") JimuDragCategory category);

    /** The children of a category that are in use (not in the recycle bin). */
    @Sql("SELECT COUNT(1) FROM jimu_report_category WHERE parent_id = :parentId AND del_flag = 0")
    int countByParentId(@Param("parentId") String parentId);

    /** The ids of a category's children, whatever their delete flag. */
    @Sql("SELECT id FROM jimu_report_category WHERE parent_id = :parentId")
    List<String> getChildIds(@Param("parentId") String parentId);

    @Sql("DELETE FROM jimu_report_category WHERE id = :id")
    void delete(@Param("id") String id);

    @Sql("SELECT id FROM jimu_report_category WHERE del_flag = :delFlag AND source_type = :sourceType")
    List<String> queryIdList(@Param("delFlag") Integer delFlag, @Param("sourceType") String sourceType);

    @Sql("UPDATE jimu_report_category SET del_flag = :delFlag WHERE id = :id")
    void updateDelFlagById(@Param("id") String id, @Param("delFlag") Integer delFlag);

    /** The dashboards' categories and pages with the filter's delete flag, newest first. */
    @ResultType(OnlDragRecycleVo.class)
    MiniDaoPage<OnlDragRecycleVo> queryRecycleBin(@Param("recycleVo") OnlDragRecycleVo recycleVo, @Param("page") int page,
            @Param("rows") int rows);

    /** Two rows of column total: the categories, then the pages with the filter's delete flag. */
    List<Map<String, Object>> queryRecycleCount(@Param("recycleVo") OnlDragRecycleVo recycleVo);
}
