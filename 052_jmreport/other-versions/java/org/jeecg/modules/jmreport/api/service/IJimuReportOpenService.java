package org.jeecg.modules.jmreport.api.service;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.model.JimuReportVO;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.JmPage;

/**
 * 描述：在线报表开放接口服务
 */
public interface IJimuReportOpenService {

    /**
     * 报表列表查询
     *
     * @param request  请求
     * @param name     名称
     * @param pageNo   第几页
     * @param pageSize 每页条数
     * @return 数据分页
     */
    Result<JmPage<JimuReportVO>> reportPageList(HttpServletRequest request, String name, Integer pageNo, Integer pageSize);
}
