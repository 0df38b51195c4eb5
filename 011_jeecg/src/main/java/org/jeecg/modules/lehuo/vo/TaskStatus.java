package org.jeecg.modules.lehuo.vo;

import java.util.Map;
import lombok.Data;

@Data
public class TaskStatus {
    private boolean cancelled;

    private boolean completed;

    private long elapsed;

    private boolean failed;

    private String message;

    private boolean processing;

    private Map<String,Object> result;

    private Integer status;

    private String targetId;

    private String taskId;
}
