/*
 * Holds one workflow node's configuration: its id, type, loop node id, input and output parameter
 * lists, raw option map, text and a streaming flag. A typed option view is built from the raw map
 * the first time it is asked for and then cached on this config. Each parameter resolves to a
 * named value, taken either from the flow context (by source node id and field) or from its own
 * custom value.
 */
package org.jeecg.modules.airag.flow.vo.flow.config;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.context.JeecgFlowContext;

/**
 * 节点配置
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FlowNodeConfig {
    /**
     * 节点id
     */
    private String nodeId;

    /**
     * 节点类型
     */
    private String nodeType;

    /**
     * 循环节点ID
     */
    private String loopNodeId;

    /**
     * 输入参数
     */
    private List<NodeParam> inputParams;

    /**
     * 输出参数
     */
    private List<NodeParam> outputParams;

    /**
     * 节点选项
     */
    private Map<String, Object> options;

    /**
     * Filled by the first getOptionsObj call and reused afterwards, whatever class later calls
     * pass.
     */
    private NodeOptions optionsObj = null;

    /**
     * 节点文本
     */
    private String text;

    /**
     * 是否启用流式输出
     */
    private boolean isSteam = false;

    @SuppressWarnings("unchecked")
    public <NOpt extends NodeOptions> NOpt getOptionsObj(Class<NOpt> clazz) {
        if (optionsObj == null) {
            try {
                // The requested class needs a public constructor taking a FlowNodeConfig; if it
                // has none, or that constructor throws, a RuntimeException is thrown instead.
                optionsObj = clazz.getConstructor(FlowNodeConfig.class).newInstance(this);
            } catch (Exception e) {
                throw new RuntimeException("实例化节点选项对象失败", e);
            }
        }
        // Unchecked cast: if an earlier call cached a different subclass, the mismatch shows up as
        // a ClassCastException in the caller.
        return (NOpt) optionsObj;
    }

    @Data
    public static class NodeOptions {
        protected final JSONObject options;

        public NodeOptions(FlowNodeConfig nodeConfig) {
            var optionsMap = nodeConfig.getOptions();
            // A null option map becomes an empty JSONObject, so subclasses can read options
            // without null checks.
            if (optionsMap == null) {
                options = new JSONObject();
            } else {
                options = new JSONObject(optionsMap);
            }
        }
    }

    /**
     * 节点参数
     */
    @Getter
    @Setter
    @Slf4j
    public static class NodeParam {
        /**
         * 节点id
         */
        private String nodeId;

        /**
         * 字段名称(自定义参数时使用)
         */
        private String name;

        /**
         * 字段
         */
        private String field;

        /**
         * 变量类型
         */
        private String type;

        /**
         * 是否必填
         */
        private Boolean required;

        /**
         * 允许的数据类型
         */
        private List<String> accept;

        /**
         * 自定义参数值
         */
        private Object customValue;

        public ParamValue getParamValue(JeecgFlowContext contextBean) {
            return getParamValue(contextBean, true);
        }

        public ParamValue getParamValue(JeecgFlowContext contextBean, boolean getValue) {
            // A context reference wins: nodeId and field must both be non-empty, otherwise the
            // custom name is tried.
            if (oConvertUtils.isNotEmpty(nodeId) && oConvertUtils.isNotEmpty(field)) {
                Object value = getValue ? contextBean.getContextData(nodeId, field) : null;
                return new ParamValue(field, value);
            }

            // 自定义参数
            if (oConvertUtils.isNotEmpty(name)) {
                // With getValue false only the key is resolved and the value is null; otherwise
                // the custom value is read with "" as the default.
                Object value = getValue ? oConvertUtils.getString(getCustomValue(), "") : null;
                return new ParamValue(name, value);
            }

            log.warn("[NodeParam] 变量配置不合法: {}", this);
            // Returns null when neither form is configured, so callers must check for null.
            return null;
        }

        @AllArgsConstructor
        @Getter
        public static class ParamValue {
            private final String field;
            private final Object value;
        }
    }
}
