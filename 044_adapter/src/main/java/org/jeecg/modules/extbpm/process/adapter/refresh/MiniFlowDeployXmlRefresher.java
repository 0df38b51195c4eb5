/*
 * Before deployment, rebuilds a process's BPMN XML from its stored JSON and writes the new key and
 * the UTF-8 XML bytes into the given ExtActProcess. The process row is reloaded by id, sub-event
 * processes get an id-derived key, and the linked form id is passed to BpmnFlowBuilder. A missing
 * row or JSON, a table-event process without a form link, or an exception leaves the caller's
 * stored XML in place.
 */
package org.jeecg.modules.extbpm.process.adapter.refresh;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnFlowBuilder;
import org.jeecg.modules.extbpm.process.adapter.enums.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.service.IProcessDeployXmlRefresher;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 迷你流程引擎发布刷新器
 * <p>发布前按流程JSON重新生成 XML，生成失败或缺少表单关联时沿用已保存的 XML</p>
 */
@Slf4j
@Component("miniFlowDeployXmlRefresher")
public class MiniFlowDeployXmlRefresher implements IProcessDeployXmlRefresher {

    @Autowired
    private MyExtActProcessMapper myExtActProcessMapper;

    @Autowired
    private ProcessUtils processUtils;

    @Override
    public void refreshProcessXml(ExtActProcess extActProcess) {
        if (extActProcess == null || oConvertUtils.isEmpty(extActProcess.getId())) {
            return;
        }
        MyExtActProcess process = myExtActProcessMapper.selectById(extActProcess.getId());
        if (process == null || oConvertUtils.isEmpty(process.getProcessJson())) {
            return;
        }
        try {
            // A sub-event process takes its own id as custom process id and "process" plus that id
            // as its key, so id 42 gives process42.
            if (StartEventType.subEvent.name().equals(process.getStartType())) {
                process.setCustomProcessId(process.getId());
                process.setProcessKey("process" + process.getId());
            }
            ExtActProcessForm extActProcessForm = new ExtActProcessForm();
            ExtActProcessForm processForm = processUtils.selectProcessFormByProcessId(process.getId());
            // Only the form id is copied into a fresh form object; when no link exists, processes
            // other than table events still build with that empty form.
            if (processForm != null) {
                extActProcessForm.setId(processForm.getId());
            } else if (StartEventType.tableEvent.name().equals(process.getStartType())) {
                log.warn("工作表事件流程缺少流程表单关联，沿用已保存的XML，流程ID：{}", process.getId());
                return;
            }
            String tenantId = process.getTenantId() == null ? null : String.valueOf(process.getTenantId());
            String xml = BpmnFlowBuilder.buildProcessXml(process, extActProcessForm, new ArrayList<>(), tenantId);
            extActProcess.setProcessKey(process.getProcessKey());
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failures are logged and swallowed, so deployment continues with the XML already
            // saved.
            log.warn("发布前按流程JSON重新生成XML失败，沿用已保存的XML，流程ID：{}", extActProcess.getId(), e);
        }
    }

}
