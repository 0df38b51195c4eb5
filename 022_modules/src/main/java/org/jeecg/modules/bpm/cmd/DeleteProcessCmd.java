/*
 * Deletes the editor model behind an ExtActProcess after checking that no process definition with
 * the same key has been deployed. It counts the deployed definitions for the process key and calls
 * Assertions.fail when any exist. It then lists the models with that key and deletes the first one
 * it finds.
 */
package org.jeecg.modules.bpm.cmd;

import cn.hutool.core.util.ObjectUtil;

import java.io.Serializable;
import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.Model;
import org.flowable.engine.repository.ProcessDefinitionQuery;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;

public class DeleteProcessCmd implements Serializable, Command<Boolean> {

  private static final long serialVersionUID = 1L;

  /**
   * Set from the engine configuration on each deleteProcess call, not by the constructor.
   */
  private RepositoryService repositoryService;
  private ExtActProcess flowProcess;

  public DeleteProcessCmd(ExtActProcess flowProcess) {
    this.flowProcess = flowProcess;
  }

  public Boolean deleteProcess(CommandContext commandContext) {
    ProcessEngineConfiguration processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);

    repositoryService = processEngineConfiguration.getRepositoryService();
    ProcessDefinitionQuery definitionQuery = repositoryService.createProcessDefinitionQuery();

    String processKey = flowProcess.getProcessKey();
    definitionQuery.processDefinitionKey(processKey);

    // Every deployed version counts, so a count of 1 or more leads to the failure call.
    long procDefCount = definitionQuery.count();
    if(procDefCount > 0) {
      Assertions.fail("流程已发布,禁止删除");
    }
    List<Model> keyedModels = repositoryService.createModelQuery().modelKey(processKey).list();
    // Only the first model for the key is used; an empty list gives null, and then nothing is
    // deleted.
    String procModelId = keyedModels.isEmpty() ? null : keyedModels.get(0).getId();
    if(ObjectUtil.isNotEmpty(procModelId)){
      // The model is fetched again by id and deleted only if that lookup returns a non-empty
      // result.
      Model model = repositoryService.getModel(procModelId);
      if(ObjectUtil.isNotEmpty(model)){
        repositoryService.deleteModel(procModelId);
      }
    }
    return true;
  }

  @Override
  public Boolean execute(CommandContext commandContext) {
    return deleteProcess(commandContext);
  }

}
