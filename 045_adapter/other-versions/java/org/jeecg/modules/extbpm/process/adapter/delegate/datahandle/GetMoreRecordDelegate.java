/*
 * Runs the node's configured search and hands the matching records on to later nodes. With
 * getDataType 1 the full record list is put in Redis under
 * flow:task:redis_get_data:{instance}:{node}, and the process variable
 * flow:task:get_data:{instance}:{node} holds that Redis key. With getDataType 2 the same variable
 * holds the list of record ids instead. Delete, update and get-one nodes read this variable back
 * under the same name.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 获取多条记录节点
 *
 */
@Component
public class GetMoreRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    private static final Logger log = LoggerFactory.getLogger(GetMoreRecordDelegate.class);


    @Override
    public void execute(DelegateExecution delegateExecution) {
        //1.初始化数据
        boolean result = init(delegateExecution);
        if (result) {
            List<DesignFormData> list = executeQuery();
            // A null or empty search result writes nothing, so a later node reading the variable
            // finds it absent.
            if (ObjectUtils.isNotEmpty(list)) {
                Integer getDataType = childAttr.getGetDataType();
                String key = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, activityId);
                //存入redis
                if (getDataType.equals(1)) {
                    String redisKey = MessageFormat.format("flow:task:redis_get_data:{0}:{1}", processInstanceId, activityId);
                    // 存入redis
                    redisUtil.set(redisKey, list);
                    // 设置流程变量为redis_key
                    delegateExecution.setVariable(key, redisKey);
                    log.info("------------获取多条数据节点,存储数据到redis:--------------");
                }
                //存入流程变量（存数据ID）
                if (getDataType.equals(2)) {
                    List<String> dataIdList = list.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    delegateExecution.setVariable(key, dataIdList);
                    log.info("------------获取多条数据节点: {}--------------", dataIdList);
                }

            }

        }
    }
}
