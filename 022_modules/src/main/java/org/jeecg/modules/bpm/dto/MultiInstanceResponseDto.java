package org.jeecg.modules.bpm.dto;

import lombok.Data;

/**
 * 多实例任务的response dto对象
 */
@Data
public class MultiInstanceResponseDto {
    // 多实例的类型
    private Object type;

    // 是否为顺序执行 false 为并发/会签
    private Boolean isSequential ;

    // 批复人员名称
    private String assignee ;

    // 批复人员列表
    private String assigneeList ;
}
