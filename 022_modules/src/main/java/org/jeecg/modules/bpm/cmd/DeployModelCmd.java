/*
 * Deploys a saved editor model as a new process deployment. It checks that the model exists and
 * has editor source, then reads the BPMN bytes through the model entity manager. A deployment
 * named after the model id is built from those bytes, with the model's category and tenant. The
 * same bytes are parsed a second time with a StAX reader so the main process id can serve as the
 * deployment key. After a deploy that returns a deployment, its id is written onto the passed
 * Model object.
 */
package org.jeecg.modules.bpm.cmd;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.Process;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.DeploymentBuilder;
import org.flowable.engine.repository.Model;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;

public class DeployModelCmd implements Serializable, Command<Deployment> {

    private static final long serialVersionUID = 1L;

    /**
     * Identifies whose editor source is loaded and appears in the failure messages; the Model
     * itself arrives already loaded.
     */
    private String modelId;
    private Model model;

    public DeployModelCmd(String modelId, Model model) {
        this.modelId = modelId;
        this.model = model;
    }

    public Deployment deployModel(CommandContext commandContext) {
        Deployment deployment = null;
        RepositoryService repositoryService = CommandContextUtil.getProcessEngineConfiguration(commandContext).getRepositoryService();

        if (model == null) {
            Assertions.fail("流程模型不存在:" + modelId);
        }
        // A model without editor source has nothing to deploy.
        if (!model.hasEditorSource()) {
            Assertions.fail("资源不存在,流程模型:" + modelId);
        }
        byte[] bpmnBytes = CommandContextUtil.getProcessEngineConfiguration(commandContext).getModelEntityManager().findEditorSourceByModelId(modelId);
        if (bpmnBytes == null) {
            Assertions.fail("资源不存在,流程模型:" + modelId);
        }
        try {
            DeploymentBuilder deploymentBuilder = repositoryService.createDeployment();
            // The .bpmn20.xml suffix is a resource name the engine treats as BPMN; for example,
            // model id abc gives abc.bpmn20.xml.
            String fileName = model.getId() + ".bpmn20.xml";
            // 输入流
            ByteArrayInputStream bis = new ByteArrayInputStream(bpmnBytes);
            deploymentBuilder.addInputStream(fileName, bis);
            deploymentBuilder.name(fileName);
            deploymentBuilder.category(model.getCategory());
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // 禁止外部实体与DTD
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // A second stream over the same bytes is needed because the first one has already been
            // handed to the deployment builder.
            InputStreamReader xmlIn = new InputStreamReader(new ByteArrayInputStream(bpmnBytes), "UTF-8");
            XMLStreamReader xtr = xif.createXMLStreamReader(xmlIn);
            BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(xtr);
            Process process = bpmnModel.getMainProcess();
            // The deployment key is the main process id from the XML, not the model's key.
            deploymentBuilder.key(process.getId());

            String tenantId = model.getTenantId();
            // The tenant is set only when the model carries a non-empty tenant id.
            if (oConvertUtils.isNotEmpty(tenantId)) {
                deploymentBuilder.tenantId(tenantId);
            }

            deployment = deploymentBuilder.deploy();
            if (deployment != null) {
                model.setDeploymentId(deployment.getId());
            }
        } catch (Exception e) {
            // Any exception from parsing or deploying becomes one generic failure message.
            Assertions.fail("发布失败");
        }
        return deployment;
    }

    @Override
    public Deployment execute(CommandContext commandContext) {
        return deployModel(commandContext);
    }

}
