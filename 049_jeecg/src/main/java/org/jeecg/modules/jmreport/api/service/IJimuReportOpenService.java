package org.jeecg.modules.jmreport.api.service;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.vo.JimuReportVO;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * The request is passed in so implementations can find the caller's account or tenant before
 * listing.
 */
public interface IJimuReportOpenService {

    /**
     * 获取报表分页列表
     * @param request 当前请求
     * @param name  报表名称
     * @param pageNo 页数
     * @param pageSize 每页记录数
     * @return 报表分页数据
     */
    Result<JmPage<JimuReportVO>> reportPageList(HttpServletRequest request,String name, Integer pageNo, Integer pageSize);
}
