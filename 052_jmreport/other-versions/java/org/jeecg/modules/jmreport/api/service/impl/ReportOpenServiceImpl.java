/*
 * Answers the open, paged report list. It builds a JimuReport filter from an optional name
 * pattern, the normal delete flag, template flag 0, and a user or tenant scope chosen by the SaaS
 * mode. It then runs the DAO page query, copies the paging figures into a JmPage, and maps each
 * row to a JimuReportVO that carries the report's database parameters.
 */
package org.jeecg.modules.jmreport.api.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.model.JimuReportVO;
import org.jeecg.modules.jmreport.api.service.IJimuReportOpenService;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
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

/**
 * 描述：在线报表开放接口服务
 */
@Service("jimuReportOpenService")
public class ReportOpenServiceImpl implements IJimuReportOpenService {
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
        //创建查询条件的Report对象
        JimuReport report = new JimuReport();
        if (OkConvertUtils.isNotEmpty(name)) {
            // The name is wrapped in % on both sides to make a contains pattern, so 'sales'
            // becomes '%sales%'; an empty name leaves the name field unset.
            report.setName("%" + name + "%");
        }
        report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        // In SaaS mode 'created' the list is narrowed to the username the token client reads from
        // the request, and in 'tenant' mode to the tenant id. Any other mode sets neither field,
        // and the two modes cannot both match.
        if ("created".equals(jmBaseConfig.getSaasMode())) {
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
            report.setCreateBy(userName);
        }
        if ("tenant".equals(jmBaseConfig.getSaasMode())) {
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        MiniDaoPage<JimuReport> page = reportDao.pageList(report, pageNo, pageSize, null);
        JmPage jmPage = new JmPage();
        jmPage.setPageNo(page.getPage());
        // MiniDaoPage calls the page size 'rows', so getRows() fills pageSize here.
        jmPage.setPageSize(page.getRows());
        jmPage.setPages(page.getPages());
        // Each report in the page triggers its own param lookup, so a 10-row page costs 10 extra
        // DAO calls. Raw types are used so the mapped list fits JmPage records.
        List listData = (List) page.getResults().stream().map(jimuReport -> {
            JimuReportVO jimuReportVO = new JimuReportVO();
            jimuReportVO.setId(jimuReport.getId());
            jimuReportVO.setName(jimuReport.getName());
            jimuReportVO.setType(jimuReport.getType());
            jimuReportVO.setParams(reportDbParamDao.listByJmReportId(jimuReport.getId()));
            return jimuReportVO;
        }).collect(Collectors.toList());
        jmPage.setRecords(listData);
        jmPage.setTotal(page.getTotal());
        return Result.OK(jmPage);
    }
}
