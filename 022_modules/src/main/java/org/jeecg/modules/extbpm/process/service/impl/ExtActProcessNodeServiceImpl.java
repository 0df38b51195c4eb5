/*
 * Reads process node settings by process key and node code, and reads the runtime variables of a
 * process, all through the node mapper. queryRunVariables turns the mapper's rows into one
 * name-to-value map.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程节点
 */
@Service("extActProcessNodeService")
public class ExtActProcessNodeServiceImpl extends ServiceImpl<ExtActProcessNodeMapper, ExtActProcessNode> implements IExtActProcessNodeService {
    @Autowired
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    @Override
    public ExtActProcessNode queryByNodeCodeAndProcessKey(String processKey, String nodeCode) {
        return extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey,nodeCode);
    }

    @Override
    public Map<String, Object> queryRunVariables(String processId) {
        // Each row is expected to carry the variable name under the key name and its value under
        // val.
        List<Map<String,Object>> variableList=extActProcessNodeMapper.queryRunVariables(processId);
        Map<String, Object> resultMap = new HashMap();
        // An empty list gives an empty map; a name that appears in several rows keeps the value
        // from the last row.
        for (Map<String,Object> variable:variableList) {
            // The cast requires the name column to come back as a String.
            String name = (String) variable.get("name");
            Object value = variable.get("val");
            resultMap.put(name,value);
        }
        return resultMap;
    }
}
