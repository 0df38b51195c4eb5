/*
 * Records which main process, by id and name, references a subprocess, and at which node. Equality
 * covers all three fields.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SubFlowSourceInfo {
    /**
     * 主流程id
     */
    private String mainProcessId;
    
    /**
     * 主流程名字
     */
    private String mainProcessName;
    
    /**
     * 引用的子流程对应父流程的任务名字
     */
    private String nodeName;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public SubFlowSourceInfo() {
    }

    /**
     * Takes its arguments in the order id, name, node name.
     */
    public SubFlowSourceInfo(String mainProcessId, String mainProcessName, String nodeName) {
        this.mainProcessId = mainProcessId;
        this.mainProcessName = mainProcessName;
        this.nodeName = nodeName;
    }
}
