package org.jeecg.modules.extbpm.process.service;

import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

/**
 * 发布流程时刷新流程定义 XML 的扩展接口。
 */
public interface IProcessDeployXmlRefresher {

    /**
     * 刷新指定流程的流程定义 XML。
     */
    void refreshProcessXml(ExtActProcess process);
}
