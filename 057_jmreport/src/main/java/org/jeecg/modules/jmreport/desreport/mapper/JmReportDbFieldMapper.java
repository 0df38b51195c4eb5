/*
 * Mapper giving only the inherited BaseMapper CRUD for JmReportDbField rows.
 */
package org.jeecg.modules.jmreport.desreport.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;

@Mapper
public interface JmReportDbFieldMapper extends BaseMapper<JmReportDbField> {
}
