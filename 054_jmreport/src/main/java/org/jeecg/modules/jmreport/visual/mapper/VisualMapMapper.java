/*
 * Declares the database access for VisualMap rows, adding a paged list query to the standard
 * MyBatis-Plus CRUD methods.
 */
package org.jeecg.modules.jmreport.visual.mapper;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.jmreport.visual.entity.VisualMap;

/**
 * @Description: (VisualMap)表数据库访问层
 */
public interface VisualMapMapper extends BaseMapper<VisualMap> {

    /**
     * Returns one page of rows filtered by the wrapper; the wrapper is bound under the parameter
     * name "map" for the SQL mapping to reference.
     */
    IPage<VisualMap> queryListByPage(Page<VisualMap> page, @Param("map") QueryWrapper<VisualMap> queryWrapper);
}
