package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.JimuDragCategory;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.Sql;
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
}
