package org.jeecg.modules.airag.flow.component.enhance;

import java.util.Map;

import org.jeecg.modules.airag.flow.context.JeecgFlowContext;

/**
 * Java 代码增强 接口
 * 扩展方式：实现该接口
 */
public interface IAiRagEnhanceJava {

    /**
     * 旧的处理方法（保持向后兼容）
    * @param inputParams 入参
    * @return 返回的结果集
     * @deprecated 请使用带flowContext参数的process方法
     */
    @Deprecated
    default Map<String, Object> process(Map<String, Object> inputParams) {
        // Neither overload is abstract. An implementation that overrides neither one reaches this
        // throw, because the context-taking overload delegates here.
        throw new UnsupportedOperationException("未实现 process 方法,请重写 process(inputParams) 或 process(inputParams, flowContext)");
    }

    /**
     * 新的处理方法（带flowContext参数）
     * @param inputParams 入参
     * @param flowContext 流程上下文
     * @return 返回的结果集
     */
    default Map<String, Object> process(Map<String, Object> inputParams, JeecgFlowContext flowContext) {
        // 向后兼容：使用deprecated方法
        return process(inputParams);
    }
}
