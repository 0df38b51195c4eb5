/*
 * Carries a task ID, an assignee-list key and assignee names.
 */
package org.jeecg.modules.bpm.dto;

import java.util.List;

import lombok.Data;

@Data
public class MultiInstanceRequestDto {
    private String taskId;
    private String assigneeListKey;
    private List<String> assignees;
}
