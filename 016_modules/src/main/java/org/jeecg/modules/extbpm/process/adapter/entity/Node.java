/*
 * Plain data holder for one node of a process design tree: it links to a single child node and to
 * condition branches, and carries listener settings plus Flowable input and output variable
 * mappings.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.Data;
import org.flowable.bpmn.model.IOParameter;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from every field, so adding a
 * field changes equality and the printed form.
 */
@Data
public class Node {

    // 节点id
    private String id;

    // 父节点ID
    private String pid;

    //节点类型
    private String type;

    // 节点名称
    private String name;

    private String content;

    // 节点启用或关闭
    private Integer status;

    // 子节点
    private ChildNode childNode;

    // 条件节点数据
    private List<ConditionNode> conditionNodes;

    // 监听器节点数据
    private List<ListenerModel> listenerData;

    // 任务监听器节点数据
    private List<ListenerModel> taskListenerData;

    // 输入变量列表
    private List<IOParameter> inVariableModels;

    // 输出变量列表
    private List<IOParameter> outVariableModels;
}
