package org.jeecg.modules.jmreport.automate.service;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * Starts an automatic report export and serves its zipped output by batch number.
 */
public interface IJimuReportAutoService {
    Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO);

    /**
     * On success the zip is written to the response and null is returned.
     */
    Result<?> download(String batchNo);
}
