/*
 * Chart-data mapper adding three queries that each take a complete SQL string as the "sql"
 * parameter and return one row as a map, all rows as maps, or a single value as a string.
 */
package com.selbelor.modules.dashboard.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.dashboard.entity.ChartData;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * @Description: 图表数据SQLMapper
 */

public interface ChartDataMapper extends ElsBaseMapper<ChartData> {

    public Map<String,Object> selectOneForXml(@Param("sql") String sql);

    public List<Map<String,Object>> selectListForXml(@Param("sql") String sql);

    public String selectCountForXml(@Param("sql") String sql);
}
