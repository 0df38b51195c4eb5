/*
 * Declares the data access for the design_form_data table through MyBatis-Plus. BaseMapper
 * supplies the standard CRUD. Three annotated queries paste a caller-built wrapper's SQL segment
 * after a fixed SELECT to give a paged search, an unpaged search and a count over the same filter.
 * Three further methods carry no SQL annotation here.
 */
package org.jeecg.modules.online.desform.mapper;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.online.desform.entity.DesignFormData;

public interface DesignFormDataMapper extends BaseMapper<DesignFormData> {

    /**
     * 设计表单名
     */
    String TABLE_NAME = "design_form_data";

    /**
     * 自定义分页查询
     *
     * @param page
     * @param wrapper
     * @return
     */
    @Select("SELECT * FROM design_form_data ${ew.customSqlSegment}")
    Page<DesignFormData> selectPageBySuperQuery(Page<DesignFormData> page, @Param("ew") Wrapper<DesignFormData> wrapper,@Param("valueMap") Map<String,Object> valueMap);

    /**
     * 自定义不分页查询
     *
     * @param wrapper
     * @return
     */
    @Select("SELECT * FROM design_form_data ${ew.customSqlSegment}")
    List<DesignFormData> selectListBySuperQuery(@Param("ew") Wrapper<DesignFormData> wrapper,@Param("valueMap") Map<String,Object> valueMap);

    @Select("SELECT COUNT(1) FROM design_form_data ${ew.customSqlSegment}")
    Long countBySuperQuery(@Param("ew") Wrapper<DesignFormData> wrapper,@Param("valueMap") Map<String,Object> valueMap);

    /**
     * 根据 mainId 删除记录
     *
     * @param mainId
     */
    boolean deleteByMainId(@Param("mainId") String mainId);

    /**
     * 根据 mainId 查询记录
     *
     * @param mainId
     * @return
     */
    List<DesignFormData> selectByMainId(@Param("mainId") String mainId);

    /**
     * 根据 表名查询子表名称
     *
     * @param tableName
     * @return
     */
    @Deprecated
    String getSubTablesByTableName(String tableName);

}
