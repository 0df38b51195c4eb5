package org.jeecg.modules.airag.flow.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import lombok.Data;
import org.jeecg.common.system.vo.SysUserCacheInfo;

/**
 * The data of one run of a flow: each node's output fields (keyed by node id, then field), the
 * request and user the run was started for, and the flow's result.
 */
@Data
public class JeecgFlowContext {

    private final Map<String, Map<String, Object>> contextData = new ConcurrentHashMap<>();

    private HttpServletRequest httpRequest;

    private SysUserCacheInfo cacheUser;

    private Object result;

    /** The AI app the flow runs in, if any: its chat variables are the app's. */
    private String appId;

    /** The knowledge base that serves as the app's memory, if any. */
    private String memoryId;

    /** A node's field, or null. */
    public Object getContextData(String nodeId, String field) {
        Map<String, Object> data = contextData.get(nodeId);
        return data == null ? null : data.get(field);
    }

    /** Sets a node's field; a null value removes it. */
    public void setContextData(String nodeId, String field, Object value) {
        if (value == null) {
            removeContextData(nodeId, field);
            return;
        }
        contextData.computeIfAbsent(nodeId, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public void removeContextData(String nodeId, String field) {
        Map<String, Object> data = contextData.get(nodeId);
        if (data != null) {
            data.remove(field);
        }
    }
}
