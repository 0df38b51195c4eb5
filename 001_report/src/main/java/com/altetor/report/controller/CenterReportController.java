/*
 * Exposes one GET endpoint that hands the paging and filter parameters straight to
 * CenterReportService and returns its ResultBean unchanged.
 */
package com.altetor.report.controller;

import com.altetor.report.bean.CenterReportSearchBean;
import com.altetor.report.common.ajax.ResultBean;
import com.altetor.report.service.CenterReportService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/report/center-report")
@Api(tags = "报表中心")
public class CenterReportController {

    @Autowired
    private CenterReportService centerReportService;

    @GetMapping("/getCenterReport")
    @ApiOperation("根据类型获取报表数据")
    public  ResultBean getCenterReport(Pageable pageable, CenterReportSearchBean bean){
        return centerReportService.findCenterReport(pageable,bean);
    }
}
