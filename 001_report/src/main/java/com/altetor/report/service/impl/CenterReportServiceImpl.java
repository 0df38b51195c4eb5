/*
 * Runs the paged center report search. It converts a Spring Data Pageable into a MyBatis-Plus
 * Page, passes it with the search bean to the mapper's query, and wraps the resulting records and
 * total in a ResultBean.
 */
package com.altetor.report.service.impl;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.altetor.report.bean.CenterReportSearchBean;
import com.altetor.report.common.ajax.ResultBean;
import com.altetor.report.entity.CenterReport;
import com.altetor.report.entity.dto.CenterReportDto;
import com.altetor.report.mapper.CenterReportMapper;
import com.altetor.report.service.CenterReportService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 总中心上报 服务实现类
 * </p>
 *
 */
@Service
public class CenterReportServiceImpl extends ServiceImpl<CenterReportMapper, CenterReport> implements CenterReportService {

    @Autowired
    private CenterReportMapper centerReportMapper;

    @Override
    public ResultBean findCenterReport(Pageable pageable, CenterReportSearchBean bean) {
        // Spring Data pages start at 0 but MyBatis-Plus pages start at 1, so page 0 with size 20
        // becomes current 1, size 20.
        Page<CenterReportDto> page = new Page<>(pageable.getPageNumber() + 1, pageable.getPageSize());
        IPage<CenterReportDto> centerReportDtoIPage = centerReportMapper.getCenterReport(page, bean);
        // Only this page's records and the overall match count are returned.
        return ResultBean.pageData(
                centerReportDtoIPage.getRecords(),centerReportDtoIPage.getTotal());
    }
}
