package org.jeecg.modules.drag.dao;

import org.jeecg.modules.drag.entity.JimuDragMap;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The dashboards' maps (jimu_report_map).
 */
@Repository
public interface JimuDragMapDao {

    /** One page of the maps that are not deleted; label and name are LIKE patterns. */
    @ResultType(JimuDragMap.class)
    @Sql("SELECT * FROM jimu_report_map WHERE (del_flag IS NULL OR del_flag = '0')"
            + "<#if map.label?has_content> AND label LIKE :map.label</#if>"
            + "<#if map.name?has_content> AND name LIKE :map.name</#if>"
            + " ORDER BY name")
    MiniDaoPage<JimuDragMap> getAll(@Param("map") JimuDragMap map, @Param("page") int page, @Param("rows") int rows);
}
