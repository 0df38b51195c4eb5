/*
 * Exception for a failed flow node, extending JeecgBootException and optionally carrying the
 * node's id and name along with the message.
 */
package org.jeecg.modules.airag.flow.exception;

import org.jeecg.common.exception.JeecgBootException;

/**
 * 节点运行错误: 携带节点ID、节点名称及失败原因.
 */
public class FlowNodeException extends JeecgBootException {

    private static final long serialVersionUID = -9008987328133246231L;

    String nodeId;
    String nodeName;

	/**
	 * This message-only form leaves nodeId and nodeName null, so both getters return null.
	 */
	public FlowNodeException(String message) {
		super(message);
	}

    public FlowNodeException(String nodeId, String nodeName, String message) {
        super(message);
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }
}
