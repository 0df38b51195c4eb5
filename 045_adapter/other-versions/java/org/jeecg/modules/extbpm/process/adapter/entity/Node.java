/*
 * Holds one node of a process definition as a mutable bean that also links to further nodes,
 * through a single ChildNode and a list of ConditionNode entries. It also carries the node's
 * listener settings and its Activiti IOParameter input and output mappings. Setters store whatever
 * they receive, and getters hand back the same references. equals, hashCode and toString all cover
 * the same twelve fields, and each follows the nested child and condition nodes. canEqual makes
 * equality symmetric with subclasses that override it.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import org.activiti.bpmn.model.IOParameter;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;

/**
 * 节点数据
 */
public class Node {

    /**
     * 节点id
     */
    private String id;

    /**
     * 节点父id
     */
    private String pid;

    /**
     * 节点类型
     */
    private String type;

    /**
     * 节点名称
     */
    private String name;

    /**
     * 节点内容
     */
    private String content;

    /**
     * 节点状态
     */
    private Integer status;

    /**
     * 子节点
     */
    private ChildNode childNode;

    /**
     * 条件节点
     */
    private List<ConditionNode> conditionNodes;

    /**
     * 延时器、事件、处理器设置项
     */
    private List<ListenerModel> listenerData;

    /**
     * 任务监听器
     */
    private List<ListenerModel> taskListenerData;

    /**
     * 输入参数数据
     */
    private List<IOParameter> inVariableModels;

    /**
     * 输出参数数据
     */
    private List<IOParameter> outVariableModels;

    /**
     * Each getter returns the stored reference itself. A caller that adds to a returned list
     * changes this node, and so also changes its equals and hashCode results.
     */
    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * childNode is the one nested node below this one. equals, hashCode and toString call into it,
     * so they also reach whatever that node links to.
     */
    public ChildNode getChildNode() {
        return childNode;
    }

    /**
     * This may be null or empty. equals treats a null list and an empty list as different values.
     */
    public List<ConditionNode> getConditionNodes() {
        return conditionNodes;
    }

    public List<ListenerModel> getListenerData() {
        return listenerData;
    }

    public List<ListenerModel> getTaskListenerData() {
        return taskListenerData;
    }

    public List<IOParameter> getInVariableModels() {
        return inVariableModels;
    }

    public List<IOParameter> getOutVariableModels() {
        return outVariableModels;
    }

    /**
     * Setters keep the argument without copying or checking it, so null is accepted and then
     * compared as a value. Changing any field while the node sits in a HashSet or HashMap key
     * changes its hash and can strand it there.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setChildNode(ChildNode childNode) {
        this.childNode = childNode;
    }

    public void setConditionNodes(List<ConditionNode> conditionNodes) {
        this.conditionNodes = conditionNodes;
    }

    public void setListenerData(List<ListenerModel> listenerData) {
        this.listenerData = listenerData;
    }

    public void setTaskListenerData(List<ListenerModel> taskListenerData) {
        this.taskListenerData = taskListenerData;
    }

    public void setInVariableModels(List<IOParameter> inVariableModels) {
        this.inVariableModels = inVariableModels;
    }

    public void setOutVariableModels(List<IOParameter> outVariableModels) {
        this.outVariableModels = outVariableModels;
    }


    /**
     * Two nodes are equal only when all twelve fields match pairwise. Each pair counts as equal
     * when both values are null, or when the first value's equals accepts the second; the first
     * mismatch returns false.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Node)) return false;
        final Node other = (Node) o;
        // Asking the other object's canEqual keeps equality symmetric. For example,
        // node.equals(processData) reaches processData.canEqual(node), which returns false because
        // node is not a ProcessData, so a plain Node never equals a subclass instance that
        // overrides canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        // status is an Integer, so it is compared with equals rather than ==. Two boxed 1000
        // values count as equal even when they are distinct objects.
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$pid = this.getPid();
        final Object other$pid = other.getPid();
        if (this$pid == null ? other$pid != null : !this$pid.equals(other$pid)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$content = this.getContent();
        final Object other$content = other.getContent();
        if (this$content == null ? other$content != null : !this$content.equals(other$content)) return false;
        final Object this$childNode = this.getChildNode();
        final Object other$childNode = other.getChildNode();
        if (this$childNode == null ? other$childNode != null : !this$childNode.equals(other$childNode)) return false;
        final Object this$conditionNodes = this.getConditionNodes();
        final Object other$conditionNodes = other.getConditionNodes();
        // List equality is element by element and depends on order, so the same condition nodes in
        // a different order make the nodes unequal.
        if (this$conditionNodes == null ? other$conditionNodes != null : !this$conditionNodes.equals(other$conditionNodes))
            return false;
        final Object this$listenerData = this.getListenerData();
        final Object other$listenerData = other.getListenerData();
        if (this$listenerData == null ? other$listenerData != null : !this$listenerData.equals(other$listenerData))
            return false;
        final Object this$taskListenerData = this.getTaskListenerData();
        final Object other$taskListenerData = other.getTaskListenerData();
        if (this$taskListenerData == null ? other$taskListenerData != null : !this$taskListenerData.equals(other$taskListenerData))
            return false;
        final Object this$inVariableModels = this.getInVariableModels();
        final Object other$inVariableModels = other.getInVariableModels();
        if (this$inVariableModels == null ? other$inVariableModels != null : !this$inVariableModels.equals(other$inVariableModels))
            return false;
        final Object this$outVariableModels = this.getOutVariableModels();
        final Object other$outVariableModels = other.getOutVariableModels();
        if (this$outVariableModels == null ? other$outVariableModels != null : !this$outVariableModels.equals(other$outVariableModels))
            return false;
        return true;
    }

    /**
     * Subclasses override this to accept only their own type. That override is what the check in
     * equals relies on to reject mixed comparisons.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof Node;
    }

    @Override
    public int hashCode() {
        // The hash is built from the same fields in the same order as equals, so equal nodes
        // always hash alike. Worked example: with every field null, the result starts at 1,
        // becomes 1*59+43 = 102, then 102*59+43 = 6061, and so on for all twelve fields, wrapping
        // silently on int overflow.
        final int PRIME = 59;
        int result = 1;
        final Object $status = this.getStatus();
        // A null field adds the constant 43, so a null status and any status whose own hash is 43
        // contribute the same amount.
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $pid = this.getPid();
        result = result * PRIME + ($pid == null ? 43 : $pid.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $content = this.getContent();
        result = result * PRIME + ($content == null ? 43 : $content.hashCode());
        final Object $childNode = this.getChildNode();
        result = result * PRIME + ($childNode == null ? 43 : $childNode.hashCode());
        final Object $conditionNodes = this.getConditionNodes();
        // List.hashCode depends on order, matching the order-sensitive list comparison in equals.
        result = result * PRIME + ($conditionNodes == null ? 43 : $conditionNodes.hashCode());
        final Object $listenerData = this.getListenerData();
        result = result * PRIME + ($listenerData == null ? 43 : $listenerData.hashCode());
        final Object $taskListenerData = this.getTaskListenerData();
        result = result * PRIME + ($taskListenerData == null ? 43 : $taskListenerData.hashCode());
        final Object $inVariableModels = this.getInVariableModels();
        result = result * PRIME + ($inVariableModels == null ? 43 : $inVariableModels.hashCode());
        final Object $outVariableModels = this.getOutVariableModels();
        result = result * PRIME + ($outVariableModels == null ? 43 : $outVariableModels.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The string includes the childNode and conditionNodes values, so printing one node also
        // prints the text of every nested node reachable from it.
        return "Node(id=" + this.getId() + ", pid=" + this.getPid() + ", type=" + this.getType() + ", name=" +
                this.getName() + ", content=" + this.getContent() + ", status=" + this.getStatus() + ", childNode=" +
                this.getChildNode() + ", conditionNodes=" + this.getConditionNodes() + ", listenerData=" + this.getListenerData() +
                ", taskListenerData=" + this.getTaskListenerData() + ", inVariableModels=" + this.getInVariableModels() +
                ", outVariableModels=" + this.getOutVariableModels() + ")";
    }

}
