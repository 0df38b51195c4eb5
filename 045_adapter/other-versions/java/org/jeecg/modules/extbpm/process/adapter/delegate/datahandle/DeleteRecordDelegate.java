/*
 * Deletes form records when the process reaches this node. After init it gathers the ids to remove
 * according to the node's source type: the record the process was started with, the id saved by an
 * add-record node, the id saved by a get-one node, or the ids saved by a get-many node either as a
 * Redis key or as a list variable. The gathered ids are removed in one batch from the form
 * configured on this node, and nothing is deleted when none are found.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.extbpm.process.adapter.types.ListOperation;
import org.jeecg.modules.extbpm.process.adapter.types.DataSourceType;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 删除数据节点执行逻辑
 */
@Component("deleteRecordDelegate")
public class DeleteRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(DeleteRecordDelegate.class);

    @Override
    public void execute(DelegateExecution delegateExecution) {
        //1.初始化数据
        boolean result = init(delegateExecution);
        // When init fails the node does nothing and raises no error.
        if(result){
            String formTableSource = childAttr.getFormTableSourceNodeType();//表单来源
            String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();//表单来源节点id
            List<String> dataIdList = new ArrayList<>();
            // BPM_DATA_ID holds the id of the form record this process instance was started from.
            if (ListOperation.table.name().equals(formTableSource)){// 流程发起表单(存储数据在BPM_DATA_ID变量中)
                String dataId = (String) delegateExecution.getVariable("BPM_DATA_ID", String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }

            } else if(ListOperation.plus.name().equals(formTableSource)){//添加数据节点变量
                // Reads the id that executeAdd stored for the source node, under
                // flow:task:form_data:{instance}:{source node}.
                String variableName = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                String dataId = (String) delegateExecution.getVariable(variableName, String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }
            }else if(ListOperation.search.name().equals(formTableSource)){// 获取单条数据
                // A get-one node stores a single id string under the get_data name of its own node
                // id.
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                String dataId = (String) delegateExecution.getVariable(variableName, String.class);
                if (StringUtils.isNotEmpty(dataId)) {
                    dataIdList.add(dataId);
                }
            }else if(ListOperation.getMore.name().equals(formTableSource)){// 获取多条数据
                // A get-many node stores either a Redis key (from_redis) or a list of ids
                // (from_db) under the same get_data name, so this setting must match how that node
                // was configured.
                Integer getDataType = childAttr.getFormTableSourceGetDataType();
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                if (DataSourceType.from_redis.getType().equals(getDataType)){//redis中获取
                    String dataId = (String)delegateExecution.getVariable(variableName, String.class);
                    // 存在dataId,从redis中获取数据
                    if (StringUtils.isNotEmpty(dataId)){
                        // The Redis value is the record list cached by the get-many node; only the
                        // records' ids are kept.
                        List<DesignFormData> designFormDataList = (List<DesignFormData>)redisUtil.get(dataId);
                        if (ObjectUtils.isNotEmpty(designFormDataList)) {
                            dataIdList = designFormDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
                        }
                    }
                }
                if (DataSourceType.from_db.getType().equals(getDataType)){//数据库直接获取
                    // The stored id list replaces the empty list; if the variable is absent the
                    // result is null and the check below skips the delete.
                    dataIdList = (List<String>)delegateExecution.getVariable(variableName, List.class);
                }
            }
            if (ObjectUtils.isNotEmpty(dataIdList)) {
                log.info("------------删除数据节点: {}--------------", dataIdList);
                // All gathered ids are removed in one call, against the form code configured on
                // this node rather than the source node's.
                this.designFormDataService.removeBatchByIds(childAttr.getFormTableCode(), dataIdList);
            }
        }
    }
}
