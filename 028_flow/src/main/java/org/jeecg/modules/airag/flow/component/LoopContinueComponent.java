/*
 * Marks the continue point of a loop as a flow node that does no work of its own.
 */
package org.jeecg.modules.airag.flow.component;

import com.yomahub.liteflow.annotation.LiteflowMethod;
import com.yomahub.liteflow.core.NodeComponent;
import com.yomahub.liteflow.enums.LiteFlowMethodEnum;
import com.yomahub.liteflow.enums.NodeTypeEnum;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.airag.flow.component.base.AbstractFlowNode;
import org.springframework.stereotype.Component;

/**
 * <p>循环-继续节点</p>
 *
 * <p>
 * 该节点本身不进行任何处理，仅作为循环的继续标志。
 * </p>
 */
@Component("loopContinue")
@Slf4j
public class LoopContinueComponent extends AbstractFlowNode {
    /**
     * It is registered under the name loopContinue so a chain can reference it; running it leaves
     * the context and the result unchanged.
     */
    @LiteflowMethod(value = LiteFlowMethodEnum.PROCESS, nodeType = NodeTypeEnum.COMMON)
    public void doContinue(NodeComponent component) {
        // 继续循环的话，啥都不干，也不能干
    }
}
