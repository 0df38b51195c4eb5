/*
 * Lists reports page by page: builds a JimuReport filter from the optional name and fixed flags,
 * narrows it to the caller's account or tenant depending on the configured SaaS mode, and asks the
 * report DAO for one page. Each report is then mapped to a VO with its database parameters
 * attached, and the page data is wrapped in a success Result.
 */
package org.jeecg.modules.jmreport.api.service.impl;

import javax.servlet.http.HttpServletRequest;

import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.service.IJimuReportOpenService;
import org.jeecg.modules.jmreport.api.vo.JimuReportVO;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuReportOpenService")
public class JimuReportOpenServiceImpl implements IJimuReportOpenService {

    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDao reportDao;

    @Autowired
    JimuReportDbParamDao reportDbParamDao;

    @Override
    public Result<JmPage<JimuReportVO>> reportPageList(HttpServletRequest request, String name, Integer pageNo, Integer pageSize) {
        JimuReport report = new JimuReport();
        if(OkConvertUtils.isNotEmpty(name)){
            // Wraps the name in percent signs for a partial match, so "sales" becomes "%sales%";
            // an empty name leaves the name filter unset.
            report.setName("%" + name + "%");
        }
        report.setDelFlag(DelFlagConstant.NOT_DELETED);
        // Only non-deleted, non-template reports are listed.
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        /** 账户模式权限配置 */
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            report.setCreateBy(OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号"));
        }
        /** 租户模式权限配置 */
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            report.setTenantId(OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID"));
        }
        // The MiniDao page's page, row and page-count fields are copied into JmPage below.
        MiniDaoPage<JimuReport> list = reportDao.pageList(report, pageNo, pageSize, null);
        JmPage<JimuReportVO> jmPage = new JmPage<>();
        jmPage.setPageNo(list.getPage());
        jmPage.setPageSize(list.getRows());
        jmPage.setPages(list.getPages());

        jmPage.setRecords(list.getResults().stream().map(item -> {
            JimuReportVO vo = new JimuReportVO();
            vo.setId(item.getId());
            vo.setName(item.getName());
            vo.setType(item.getType());
            // Runs one parameter lookup per report on the page.
            vo.setParams(reportDbParamDao.listByJmReportId(item.getId()));
            return vo;
        }).collect(Collectors.toList()));

        jmPage.setTotal(list.getTotal());
        return Result.OK(jmPage);
    }
}
