/*
 * Rewrites references to copied processes inside the stored process definitions of one app after
 * their ids have been remapped. replaceProcessIds loads every process row whose low-app id equals
 * newAppId. It applies each old-to-new id pair from processIdMap to that row's processJson through
 * JsonTextReplacer.replaceMatchedNodes, then saves the row back by id.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.JsonTextReplacer;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("minFlowCopyUtils")
@Slf4j
@AllArgsConstructor
public class MinFlowCopyUtils {
    @Autowired
    private MyExtActProcessMapper myExtActProcessMapper;

    public void replaceProcessIds(String newAppId, Map<String, String> processIdMap){
        LambdaQueryWrapper<MyExtActProcess> objectLambdaQueryWrapper = new LambdaQueryWrapper<>();
        objectLambdaQueryWrapper.eq(ExtActProcess::getLowAppId, newAppId);
        List<MyExtActProcess> processList = myExtActProcessMapper.selectList(objectLambdaQueryWrapper);
        for(MyExtActProcess process: processList){
            String processJsonStr = process.getProcessJson();
            for(Map.Entry<String, String> entry : processIdMap.entrySet()){
                String oldkey = entry.getKey();
                String newkey = entry.getValue();
                String processPrefix = "process";
                // For old id 12 and new id 34, "calledElement": "process12" becomes
                // "calledElement":"process34". The pattern allows whitespace after the colon but
                // the replacement writes none, and the other three keys carry the bare id without
                // the process prefix.
                String calledElementRegexStr = "calledElement\":\\s*\"" + processPrefix + oldkey + "\"";
                String calledElementValue = "calledElement\":\"" + processPrefix + newkey + "\"";
                String customProcessIdRegexStr = "customProcessId\":\\s*\"" + oldkey + "\"";
                String customProcessIdValue = "customProcessId\":\"" + newkey + "\"";
                String subProcessIdRegexStr = "subProcessId\":\\s*\"" + oldkey + "\"";
                String subProcessIdValue = "subProcessId\":\"" + newkey + "\"";
                String mainProcessIdRegexStr = "mainProcessId\":\\s*\"" + oldkey + "\"";
                String mainProcessIdValue = "mainProcessId\":\"" + newkey + "\"";
                // The substring check only skips pairs whose old id does not appear. Each pair
                // runs on the text as already rewritten by earlier pairs.
                if(processJsonStr.contains(oldkey)){
                    processJsonStr = JsonTextReplacer.replaceMatchedNodes(processJsonStr, calledElementRegexStr, calledElementValue);
                    processJsonStr = JsonTextReplacer.replaceMatchedNodes(processJsonStr, customProcessIdRegexStr, customProcessIdValue);
                    processJsonStr = JsonTextReplacer.replaceMatchedNodes(processJsonStr, subProcessIdRegexStr, subProcessIdValue);
                    processJsonStr = JsonTextReplacer.replaceMatchedNodes(processJsonStr, mainProcessIdRegexStr, mainProcessIdValue);
                }
            }
            process.setProcessJson(processJsonStr);
            // Runs for every loaded row, even when no pair changed its JSON.
            myExtActProcessMapper.updateById(process);
        }
    }
}
