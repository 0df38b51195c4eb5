/*
 * Logically deletes form records as a workflow service step. After `init`, the record ids are
 * chosen by the configured source node type. For table, it is the process's own data id; for plus
 * or search, a single id kept in a per-task process variable. For getMore, it is a list read
 * either through a Redis key or straight from a process variable, depending on the get-data type.
 * Non-empty ids are passed with the form table code to `removeBatchLogicallyByIds`, and any
 * exception goes to `handleException`.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 删除数据-服务节点（工作流调用）
 */
@Slf4j
@Scope("prototype")
@Component("deleteRecordDelegate")
public class DeleteRecordDelegate extends BaseDataDelegate implements JavaDelegate {

  @Override
  public void execute(DelegateExecution delegateExecution) {
    log.info("---------进入删除数据-服务节点 DeleteRecordDelegate-----------");
    try {
      boolean init = this.init(delegateExecution);//初始化流程参数方法
      if (init) {
        String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();//数据来源节点类型（table/plus/search/getMore）
        String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();//数据来源-流程节点Id
        List<String> dataIds = new ArrayList<>();
        // For table, the record is the process's bound data row, read from the `BPM_DATA_ID`
        // variable.
        if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
          String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
          if (StringUtils.isNotEmpty(dataId)) {
            dataIds.add(dataId);
          }
        } else if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
          // The variable key combines the process instance and the source task id, so each source
          // node's stored id is kept apart.
          String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
          String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
          if (StringUtils.isNotEmpty(dataId)) {
            dataIds.add(dataId);
          }
        } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
          // Search and getMore read the same "get_data" key; only what it holds differs.
          String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
          String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
          if (StringUtils.isNotEmpty(dataId)) {
            dataIds.add(dataId);
          }
        } else if (FormTableTypeEnums.getMore.name().equals(formTableSourceNodeType)) {

          Integer getDataType = childAttr.getFormTableSourceGetDataType();
          String processVariableKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
          // For from_redis, the process variable holds a Redis key whose value is a list of
          // `DesignFormData`; only their ids are kept.
          if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
            String dataKey = delegateExecution.getVariable(processVariableKey, String.class);
            if (StringUtils.isNotEmpty(dataKey)) {
              List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataKey);
              if (ObjectUtils.isNotEmpty(records)) {
                dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
              }
            }
          }
          if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
            // For from_db, the process variable itself holds the id list, which replaces `dataIds`
            // and may be null.
            dataIds = delegateExecution.getVariable(processVariableKey, List.class);
          }
        }
        // A null or empty id list means nothing is deleted and no error is raised.
        if (ObjectUtils.isNotEmpty(dataIds)) {
          log.info("---------【流程数据节点# 删除记录】---删除多条数据dataIds: {}--------------", dataIds);
          // 根据配置决定是否触发其他流程启动，默认启动(triggerOtherProcess=1或null)
          Boolean triggerProcess = !"0".equals(this.triggerOtherProcess);
          designFormDataService.removeBatchLogicallyByIds(childAttr.getFormTableCode(), dataIds, triggerProcess);
        }
      }
    } catch (
        Exception exception) {
      // Exceptions from `init`, variable reads, Redis or the delete call are all logged and passed
      // to `handleException`.
      log.error("流程错误", exception);
      super.handleException(exception);
    }
  }

}
