/*
 * Declares the data access interface for center reports. BaseMapper supplies generic CRUD on
 * CenterReport, and one added query returns search results a page at a time as CenterReportDto
 * rows.
 */
package com.altetor.report.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.altetor.report.bean.CenterReportSearchBean;
import com.altetor.report.entity.CenterReport;
import com.altetor.report.entity.dto.CenterReportDto;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * <p>
 * 总中心上报 Mapper 接口
 * </p>
 *
 */
@Mapper
public interface CenterReportMapper extends BaseMapper<CenterReport> {


    /**
     * The search bean is bound under the name bean, so the mapped SQL reads its fields as
     * bean.xxx.
     */
    IPage<CenterReportDto> getCenterReport(Page<CenterReportDto> page, @Param("bean") CenterReportSearchBean bean);


}
