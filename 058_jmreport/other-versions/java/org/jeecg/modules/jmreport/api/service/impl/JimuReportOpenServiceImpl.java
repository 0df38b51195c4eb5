/*
 * Serves the external paged report listing by turning the optional name and the configured SaaS
 * mode into an example JimuReport, running one paged DAO query with it, and mapping each returned
 * report to a JimuReportOpenVO. Each mapped row also gets its report's parameter list through a
 * separate DAO call. The page number, size, page count and total are copied from the DAO page into
 * the returned JmPage.
 */
package org.jeecg.modules.jmreport.api.service.impl;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.api.vo.JimuReportOpenVO;
import org.jeecg.modules.jmreport.api.service.IJimuReportOpenService;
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

/**
 * <p>
 * 报表api
 * </p>
 *
 */
@Service("jimuReportOpenService")
public class JimuReportOpenServiceImpl implements IJimuReportOpenService {


    /**
     * Its SaaS mode decides whether the listing is narrowed to the logged-in user's reports, to
     * the current tenant, or not at all.
     */
    @Autowired
    private JmReportBaseConfig jmBaseConfig;
    @Autowired
    private JmReportTokenClient jimuTokenClient;
    @Autowired
    private JimuReportDao reportDao;
    @Autowired
    JimuReportDbParamDao reportDbParamDao;


    @Override
    public Result<JmPage<JimuReportOpenVO>> reportPageList(HttpServletRequest request, String name, Integer pageNo, Integer pageSize) {
        JimuReport report = new JimuReport();
        if(OkConvertUtils.isNotEmpty(name)){
            // A name of sales becomes %sales%, so it can match anywhere in the report name; with
            // an empty name no name is set.
            report.setName("%"+name+"%");
        }
        // The delete flag and template flag are set on every call, whatever the name and SaaS
        // mode.
        report.setDelFlag(DelFlagConstant.NOT_DELETED);
        report.setTemplate(JmConst.TEMPLATE_FLAG_0);
        // The two mode checks are separate string comparisons, so for any mode other than created
        // or tenant neither creator nor tenant is set.
        if("created".equals(jmBaseConfig.getSaasMode())){
            //查询当前登录用户的username
            String userName = OkConvertUtils.getString(jimuTokenClient.getUsername(request), "获取不到用户账号");
            report.setCreateBy(userName);
        }
        if("tenant".equals(jmBaseConfig.getSaasMode())){
            String tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
            report.setTenantId(tenantId);
        }
        // The last two arguments are passed as null.
        MiniDaoPage<JimuReport> reportPage = reportDao.pageList(report,pageNo,pageSize,null, null);

        JmPage<JimuReportOpenVO> reportPageVo = new JmPage<JimuReportOpenVO>();
        reportPageVo.setPageNo(reportPage.getPage());
        // MiniDaoPage reports the page size as rows; it is copied unchanged into pageSize.
        reportPageVo.setPageSize(reportPage.getRows());
        reportPageVo.setPages(reportPage.getPages());
        List<JimuReportOpenVO> listData = reportPage.getResults().stream().map(jimuReport -> {
            JimuReportOpenVO jimuReportVO = new JimuReportOpenVO();
            jimuReportVO.setId(jimuReport.getId());
            jimuReportVO.setName(jimuReport.getName());
            jimuReportVO.setType(jimuReport.getType());
            // This runs one parameter lookup per report on the page, so a page of 10 reports makes
            // 10 extra DAO calls after the page query.
            jimuReportVO.setParams(reportDbParamDao.listByJmReportId(jimuReport.getId()));
            return jimuReportVO;
        }).collect(Collectors.toList());

        reportPageVo.setRecords(listData);

        reportPageVo.setTotal(reportPage.getTotal());
        return Result.OK(reportPageVo);
    }

}
