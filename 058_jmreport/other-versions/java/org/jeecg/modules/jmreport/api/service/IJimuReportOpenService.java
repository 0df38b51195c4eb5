package org.jeecg.modules.jmreport.api.service;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.vo.JimuReportOpenVO;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * 对外提供接口
 */
public interface IJimuReportOpenService {

    /**
     * 报表分页查询
     *
     * @param request
     * @param name
     * @param pageNo
     * @param pageSize
     * @return
     */
    Result<JmPage<JimuReportOpenVO>> reportPageList(HttpServletRequest request,
                                          String name,
                                          Integer pageNo,
                                          Integer pageSize);
}
