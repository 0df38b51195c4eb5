/*
 * Keeps Flowable process-instance variables with an expiry. Beside each value it stores a
 * companion variable named key + "_EXPIRE_TIME" that holds the absolute deadline in epoch
 * milliseconds. setVariableWithExpiry writes both, getVariableWithExpiry checks the deadline
 * before reading, and removeVariable deletes both. clearExpiredVariables sweeps all markers of one
 * instance.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 临时变量服务实现
 */
@Component("temporaryVariableService")
@Slf4j
public class TemporaryVariableService {

    
    @Autowired
    private RuntimeService runtimeService;
    
    /**
     * 设置带过期时间的临时变量
     * @param processInstanceId 流程实例ID
     * @param key 变量名
     * @param value 变量值
     * @param expireMinutes 过期时间（分钟）
     */
    public void setVariableWithExpiry(String processInstanceId, String key, Object value, long expireMinutes) {
        runtimeService.setVariable(processInstanceId, key, value);
        
        // 设置过期时间标记
        String expireKey = key + "_EXPIRE_TIME";
        // The deadline is now plus the given minutes in milliseconds; for example, 30 minutes adds
        // 30 * 60 * 1000 = 1,800,000 ms. Zero or negative minutes give a deadline that is already
        // reached or passed.
        long expireTime = System.currentTimeMillis() + (expireMinutes * 60 * 1000);
        runtimeService.setVariable(processInstanceId, expireKey, expireTime);
        
    }
    
    /**
     * 获取变量，如果已过期则返回null
     * @param processInstanceId 流程实例ID  
     * @param key 变量名
     * @return 变量值或null
     */
    public Object getVariableWithExpiry(String processInstanceId, String key) {
        String expireKey = key + "_EXPIRE_TIME";
        // The marker must be stored as a Long, as setVariableWithExpiry does, or this cast fails.
        Long expireTime = (Long) runtimeService.getVariable(processInstanceId, expireKey);
        
        // 检查是否过期
        if (expireTime != null && System.currentTimeMillis() > expireTime) {
            removeVariable(processInstanceId, key);
            return null;
        }
        
        Object value = runtimeService.getVariable(processInstanceId, key);
        
        // 如果有值但没有过期时间标记，也认为已过期
        if (value != null && expireTime == null) {
            removeVariable(processInstanceId, key);
            return null;
        }
        return value;
    }
    
    /**
     * 删除变量及其过期时间标记
     * @param processInstanceId 流程实例ID
     * @param key 变量名
     */
    public void removeVariable(String processInstanceId, String key) {
        runtimeService.removeVariable(processInstanceId, key);
        runtimeService.removeVariable(processInstanceId, key + "_EXPIRE_TIME");
    }
    
    /**
     * 清理过期的临时变量
     * @param processInstanceId 流程实例ID
     */
    private void clearExpiredVariables(String processInstanceId) {
        try {
            // 获取所有变量
            Map<String, Object> variables = runtimeService.getVariables(processInstanceId);
            
            long currentTime = System.currentTimeMillis();
            
            // 检查过期标记并清理
            for (String varKey : variables.keySet()) {
                if (varKey.endsWith("_EXPIRE_TIME")) {
                    // Strips the suffix to find the data variable; for example,
                    // "token_EXPIRE_TIME" gives "token". Both variables are removed once the
                    // deadline has passed.
                    String dataKey = varKey.substring(0, varKey.length() - "_EXPIRE_TIME".length());
                    Long expireTime = (Long) variables.get(varKey);
                    
                    if (expireTime != null && currentTime > expireTime) {
                        runtimeService.removeVariable(processInstanceId, dataKey);
                        runtimeService.removeVariable(processInstanceId, varKey);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a marker that is not a Long, stops the sweep and is only logged
            // as a warning.
            log.warn("清理过期变量失败: {}", e.getMessage());
        }
    }
}
