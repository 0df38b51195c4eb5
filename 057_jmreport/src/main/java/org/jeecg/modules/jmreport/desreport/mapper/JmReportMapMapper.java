/*
 * Mapper giving only the inherited BaseMapper CRUD for JmReportMap rows.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.jmreport.desreport.entity.JmReportMap;

@Mapper
public interface JmReportMapMapper extends BaseMapper<JmReportMap> {
}
