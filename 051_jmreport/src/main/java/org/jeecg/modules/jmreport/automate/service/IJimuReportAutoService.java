package org.jeecg.modules.jmreport.automate.service;

import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.common.vo.Result;

/**
 * Starts an automatic report export and serves its zipped output by batch number; the export logs
 * and saved export jobs are the members of 008's interface of the same name.
 */
public interface IJimuReportAutoService extends org.jeecg.modules.jmreport.automate.automate.service.IJimuReportAutoService {
    Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO);
}
