/*
 * Looks up one process definition by id, by key, or by key within a tenant. The order is fixed: a
 * non-null id wins over everything else. Otherwise a key with an empty tenant takes the latest
 * version for that key. A key with a tenant takes the latest version in that tenant and can fall
 * back to a default tenant when the engine configuration allows it. Each branch logs and asserts
 * when nothing is found, and a call that matches no branch goes to the parameter failure.
 */
package org.jeecg.modules.bpm.cmd;

import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;

import java.io.Serializable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.persistence.entity.ProcessDefinitionEntityManager;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.repository.ProcessDefinition;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.cmd.assertion.Assertions;

@Slf4j
public class GetProcessDefinitionCmd implements Serializable, Command<ProcessDefinition> {

  private static final long serialVersionUID = 1L;

  /**
   * Any of these may be null; the constructors without a tenantId leave it null, which the lookup
   * treats as no tenant.
   */
  protected String processDefinitionId;
  protected String processDefinitionKey;
  protected String tenantId;

  public GetProcessDefinitionCmd(String processDefinitionId, String processDefinitionKey,
      String tenantId) {
    super();
    this.processDefinitionId = processDefinitionId;
    this.processDefinitionKey = processDefinitionKey;
    this.tenantId = tenantId;
  }

  public GetProcessDefinitionCmd(String processDefinitionId) {
    super();
    this.processDefinitionId = processDefinitionId;
  }

  public GetProcessDefinitionCmd(String processDefinitionId, String processDefinitionKey) {
    super();
    this.processDefinitionId = processDefinitionId;
    this.processDefinitionKey = processDefinitionKey;
  }

  @Override
  public ProcessDefinition execute(CommandContext commandContext) {
    return findProcessDefinition(commandContext);
  }

  public ProcessDefinition findProcessDefinition(CommandContext commandContext) {
    ProcessEngineConfigurationImpl processEngineConfiguration = CommandContextUtil.getProcessEngineConfiguration(commandContext);
    ProcessDefinitionEntityManager processDefinitionEntityManager = processEngineConfiguration.getProcessDefinitionEntityManager();
    ProcessDefinition processDefinition = null;
    // When both an id and a key are given, only the id is used and the key is ignored.
    if (processDefinitionId != null) {
      processDefinition = processDefinitionEntityManager.findById(processDefinitionId);
      if (processDefinition == null) {
        log.error(StrFormatter.format("流程定义不存在,processDefinitionId:{}", processDefinitionId));
      }
      Assertions.assertNotEmpty("流程定义不存在",processDefinition);
    } else if (processDefinitionKey != null && ObjectUtil.isEmpty(tenantId)) {
      processDefinition = processDefinitionEntityManager.findLatestProcessDefinitionByKey(processDefinitionKey);
      if (processDefinition == null) {
        log.error(StrFormatter.format("流程定义不存在,processDefinitionKey:{}", processDefinitionKey));
      }
      Assertions.assertNotEmpty("流程定义不存在",processDefinition);
    } else if (processDefinitionKey != null && oConvertUtils.isNotEmpty(tenantId)) {
      processDefinition = processDefinitionEntityManager.findLatestProcessDefinitionByKeyAndTenantId(processDefinitionKey,tenantId);
      // The fallback path runs only when the tenant-specific lookup found nothing.
      if(processDefinition == null){
        // 还应用默认租户的回退
        // Fall back to default tenant
        if (processEngineConfiguration.isFallbackToDefaultTenant()) {
          String defaultTenant = processEngineConfiguration.getDefaultTenantProvider().getDefaultTenant(tenantId, "processDefinition", processDefinitionKey);
          // If the provider returns an empty default tenant, the lookup falls back to the latest
          // definition for the key with no tenant filter.
          if (StringUtils.isNotEmpty(defaultTenant)) {
            processDefinition = processDefinitionEntityManager.findLatestProcessDefinitionByKeyAndTenantId(processDefinitionKey, defaultTenant);
          }else{
            processDefinition = processDefinitionEntityManager.findLatestProcessDefinitionByKey(processDefinitionKey);
          }
          if (processDefinition == null) {
            log.error(StrFormatter.format("流程定义不存在,还应用了默认租户的回退,processDefinitionKey:{}", processDefinitionKey));
          }
          Assertions.assertNotEmpty("流程定义不存在",processDefinition);
        }else{
          // With fallback turned off, a miss within the tenant is logged with both key and tenant
          // and reported right away.
          log.error(StrFormatter.format("流程定义不存在,processDefinitionKey:{},and 租户ID:{1}", processDefinitionKey,tenantId));
          Assertions.fail("流程定义不存在");
        }
      }
    } else {
      // Reached, for example, when processDefinitionId and processDefinitionKey are both null.
      Assertions.fail("参数异常");
    }
    return processDefinition;
  }
}
