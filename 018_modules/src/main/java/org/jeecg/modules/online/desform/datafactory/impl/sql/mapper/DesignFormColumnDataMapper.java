/*
 * Runs MyBatis-Plus queries on the design_form_column_data table where the SELECT list and
 * everything after FROM come from the passed wrapper. ${ew.sqlSelect} and ${ew.customSqlSegment}
 * are spliced in as text, so the caller's wrapper decides the columns, filters and grouping. Each
 * method also binds a map under the name valueMap, so SQL built into the wrapper can refer to its
 * entries. The Page argument makes MyBatis-Plus paginate the same statement. Inherited BaseMapper
 * methods cover plain entity access.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * 表单单列数据映射器
 */
public interface DesignFormColumnDataMapper extends BaseMapper<DesignFormColumnData> {

    String TABLE_NAME = "design_form_column_data";

    /**
     * 查询数据（高级查询专用）
     */
    @Select("SELECT ${ew.sqlSelect} FROM design_form_column_data ${ew.customSqlSegment}")
    List<Map<String, Object>> selectMapsBySuperQuery(@Param("ew") Wrapper<DesignFormColumnData> queryWrapper,
                                                     @Param("valueMap") Map<String, Object> valueMap);

    /**
     * 分页查询数据（高级查询专用）
     */
    @Select("SELECT ${ew.sqlSelect} FROM design_form_column_data ${ew.customSqlSegment}")
    IPage<Map<String, Object>> selectMapsBySuperQueryPage(Page<DesignFormColumnData> mpPage,
                                                          @Param("ew") Wrapper<DesignFormColumnData> queryWrapper,
                                                          @Param("valueMap") Map<String, Object> valueMap);

    /**
     * 分组高级查询
     */
    @Select("SELECT ${ew.sqlSelect} FROM design_form_column_data ${ew.customSqlSegment}")
    List<Map<String, Object>> selectMapsBySuperQueryGroup(@Param("ew") Wrapper<DesignFormColumnData> wrapper,
                                                          @Param("ew2") Wrapper<DesignFormData> dataWrapper,
                                                          @Param("valueMap") Map<String, Object> valueMap);

    /**
     * 统计值重复累加
     */
    @Select("SELECT value, COUNT(1) count FROM design_form_column_data ${ew.customSqlSegment}")
    List<Map<String, Object>> selectCountValue(@Param("ew") Wrapper<DesignFormColumnData> wrapper,
                                               @Param("ew2") Wrapper<DesignFormData> dataWrapper,
                                               @Param("valueMap") Map<String, Object> valueMap);
}
