/*
 * Reads and writes the big screens' icon library through MiniDao, where FreeMarker tags add
 * optional clauses and :name binds parameters. In getAll, string filters use has_content, so null
 * and empty strings add no clause. tenantId uses ??, so any non-null value, 0 included, filters.
 * In update, the SET starts with id = id, so each optional fragment can begin with a comma and the
 * statement stays valid when no field is given.
 */
package org.jeecg.modules.drag.dao;

import java.util.List;

import org.jeecg.modules.drag.entity.JimuReportIconLib;
import org.jeecgframework.minidao.annotation.Param;
import org.jeecgframework.minidao.annotation.ResultType;
import org.jeecgframework.minidao.annotation.Sql;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.stereotype.Repository;

/**
 * The big screens' icon library (jimu_report_icon_lib).
 */
@Repository
public interface JimuReportIconLibDao {

    /**
     * Returns the row with this id.
     */
    @Sql("SELECT * FROM jimu_report_icon_lib WHERE id = :id")
    JimuReportIconLib get(@Param("id") String id);

    /** One page of the icons, newest first; name is a LIKE pattern, the others match exactly. */
    @ResultType(JimuReportIconLib.class)
    @Sql("SELECT * FROM jimu_report_icon_lib WHERE 1 = 1"
            + "<#if (icon.name)?has_content> AND name LIKE :icon.name</#if>"
            + "<#if (icon.type)?has_content> AND type = :icon.type</#if>"
            + "<#if (icon.createBy)?has_content> AND create_by = :icon.createBy</#if>"
            + "<#if (icon.tenantId)??> AND tenant_id = :icon.tenantId</#if>"
            + " ORDER BY create_time DESC, id")
    MiniDaoPage<JimuReportIconLib> getAll(@Param("icon") JimuReportIconLib icon, @Param("page") int page, @Param("rows") int rows);

    /**
     * create_time comes from the database's CURRENT_TIMESTAMP, so any createTime on the object is
     * ignored. The id must already be set by the caller.
     */
    @Sql("INSERT INTO jimu_report_icon_lib (id, name, type, img_url, create_by, create_time, tenant_id)"
            + " VALUES (:icon.id, :icon.name, :icon.type, :icon.imgUrl, :icon.createBy, CURRENT_TIMESTAMP, :icon.tenantId)")
    void insert(@Param("icon") JimuReportIconLib icon);

    /** Sets the name, type and image address that are given. */
    @Sql("UPDATE jimu_report_icon_lib SET id = id"
            + "<#if (icon.name)??>, name = :icon.name</#if>"
            + "<#if (icon.type)??>, type = :icon.type</#if>"
            + "<#if (icon.imgUrl)??>, img_url = :icon.imgUrl</#if>"
            + " WHERE id = :icon.id")
    void update(@Param("icon") JimuReportIconLib icon);

    /**
     * Deletes every row whose id is in the list, in one statement.
     */
    @Sql("DELETE FROM jimu_report_icon_lib WHERE id IN (:ids)")
    void deleteByIds(@Param("ids") List<String> ids);
}
