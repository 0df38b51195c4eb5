package org.jeecg.modules.airag.flow.component.base;

import com.yomahub.liteflow.core.NodeComponent;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;
import org.jeecg.modules.airag.flow.vo.flow.config.FlowNodeConfig;

/**
 * Base of the flow's nodes: a node reads the run's context and its own configuration, which the
 * chain hands to the node as its data.
 */
public abstract class AbstractFlowNode {

    protected JeecgFlowContext getContext(NodeComponent bindCmp) {
        return bindCmp.getContextBean(JeecgFlowContext.class);
    }

    protected FlowNodeConfig getNodeConfig(NodeComponent bindCmp) {
        return bindCmp.getCmpData(FlowNodeConfig.class);
    }
}
