package org.jeecg.modules.report.service;

/**
 * App统计
 *
 */
public interface IAppReportService {
    /**
     * 查询当前登录用户本月应用执行次数
     * @return
     */
    Long getExecuteNumber();


    /**
     * 查询当前租户流程列表剩余数量
     * @return
     */
    Long getRabbitMqFlowCount(String protocol);
}
