package org.jeecg.modules.jmreport.desreport.service;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;

/**
 * The links of a report to sub-reports, charts and URLs (jimu_report_link).
 */
public interface IJimuReportLinkService {

    /** Inserts a new link (no id yet) or updates it; the link's id. */
    String saveAndEdit(JimuReportLink jimuReportLink);

    /** The links of the comma-separated ids. */
    List<JimuReportLink> queryByIds(String ids);

    void removeById(String id);

    List<JimuReportLink> getLinkData(String linkType, String reportId);
}
