package org.jeecg.modules.lehuo.files.task.model;

import java.util.Date;
import lombok.Data;

@Data
public class BatchTask {
    private Date elapsedTime;

    private Date endTime;

    private String errorMessage;

    private BatchTaskStatus status;

    private String taskId;

    private String taskName;

    private String taskType;

    private Integer totalCount;
}
