/*
 * Contract for the monthly flow run count and the tenant's queue message total.
 */
package org.jeecg.modules.online.lowextend.report.service;

public interface IAppReportService {

    Long getExecuteNumber();

    Long getRabbitMqFlowCount(String protocolHead);
}
