/*
 * Declares operations on report shares: finding a JimuReportShare by token, checking a token
 * against the current request, making an extraction code, checking a password for an id, adding or
 * editing a share, paging shares per report and cancelling several shares.
 */
package org.jeecg.modules.jmreport.desreport.service;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.desreport.entity.JimuReportShare;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.JmReportShareVo;

public interface IJimuReportShareService {
    JimuReportShare selectJurisdiction(String token);

    boolean isSharingEffective(String token, HttpServletRequest request);

    String getExtractionCode();

    JimuReportShare compareToDate(JimuReportShare share);

    String passwordVerification(String password,String id);

    JimuReportShare addAndEdit(JimuReportShare share);

    boolean isShareingToken(String token, HttpServletRequest request);

    JmPage<JmReportShareVo> getSharePageList(Integer pageNo, Integer pageSize, String reportId, HttpServletRequest request);

    /**
     * The ids come in one String instead of a list.
     */
    void batchCancelShareByIds(String ids);
}
