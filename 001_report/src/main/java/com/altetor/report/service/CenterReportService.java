/*
 * Declares the center report service, adding one paged search to IService's generic operations.
 */
package com.altetor.report.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.altetor.report.bean.CenterReportSearchBean;
import com.altetor.report.common.ajax.ResultBean;
import com.altetor.report.entity.CenterReport;

import org.springframework.data.domain.Pageable;

/**
 * <p>
 * 总中心上报 服务类
 * </p>
 *
 */
public interface CenterReportService extends IService<CenterReport> {

    /**
     * pageable counts pages from zero, as Spring Data does.
     */
    ResultBean findCenterReport(Pageable pageable, CenterReportSearchBean bean);
}
