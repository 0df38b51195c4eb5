/*
 * Declares the MyBatis-Plus mapper over design_form_column_data, where each row holds one field
 * value of one form record. Every query inserts the wrapper's select list and condition segment as
 * raw text, and binds valueMap so that #{valueMap.key} placeholders inside that segment get
 * values.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.entity.DesignFormData;

public interface DesignFormColumnDataMapper extends BaseMapper<DesignFormColumnData> {
    /**
     * Also used by the SQL query builder to write subqueries against the same table.
     */
    String TABLE_NAME = "design_form_column_data";

    /**
     * Runs a condition segment built elsewhere and returns each matching row as a column-to-value
     * map.
     */
    @Select("SELECT ${ew.sqlSelect} FROM " + TABLE_NAME + " ${ew.customSqlSegment}")
    List<Map<String, Object>> selectMapsBySuperQuery(@Param(Constants.WRAPPER) Wrapper<DesignFormColumnData> queryWrapper, @Param("valueMap") Map<String, Object> valueMap);

    /**
     * Same SQL as above, but the Page argument lets MyBatis-Plus pagination return one page.
     */
    @Select("SELECT ${ew.sqlSelect} FROM " + TABLE_NAME + " ${ew.customSqlSegment}")
    IPage<Map<String, Object>> selectMapsBySuperQueryPage(Page<DesignFormColumnData> page, @Param(Constants.WRAPPER) Wrapper<DesignFormColumnData> queryWrapper, @Param("valueMap") Map<String, Object> valueMap);

    /**
     * designFormWrapper is bound as ew2 so segment text can refer to it; the SQL itself reads only
     * ew.
     */
    @Select("SELECT ${ew.sqlSelect} FROM " + TABLE_NAME + " ${ew.customSqlSegment}")
    List<Map<String, Object>> selectMapsBySuperQueryGroup(@Param(Constants.WRAPPER) Wrapper<DesignFormColumnData> queryWrapper, @Param("ew2") Wrapper<DesignFormData> designFormWrapper, @Param("valueMap") Map<String, Object> valueMap);

    /**
     * Gives one row per distinct value only when the wrapper's segment ends with a GROUP BY on
     * value.
     */
    @Select("SELECT value, COUNT(1) count FROM " + TABLE_NAME + " ${ew.customSqlSegment}")
    List<Map<String, Object>> selectCountValue(@Param(Constants.WRAPPER) Wrapper<DesignFormColumnData> queryWrapper, @Param("ew2") Wrapper<DesignFormData> designFormWrapper, @Param("valueMap") Map<String, Object> valueMap);
}
