/*
 * Wraps the deletion of one execution, found by its id, as a Flowable command that returns null.
 */
package org.jeecg.modules.bpm.cmd;

import java.io.Serializable;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.persistence.entity.ExecutionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;

public class DeleteExecutionCmd implements Serializable, Command<String> {

  private String executionId;

  public DeleteExecutionCmd(String executionId) {
    this.executionId = executionId;
  }

  /**
   * The entity manager comes from CommandContextUtil's current context; the commandContext
   * argument itself is not read here.
   */
  public String deleteExecution(CommandContext commandContext) {
    ExecutionEntityManager executionEntityManager = CommandContextUtil.getExecutionEntityManager();
    executionEntityManager.delete(executionId);

    return  null;
  }

  @Override
  public String execute(CommandContext commandContext) {
    return deleteExecution(commandContext);
  }

}
