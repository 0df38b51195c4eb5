package org.jeecg.modules.lehuo.files.task.model;

import lombok.Data;

@Data
public class BatchTaskResult {

}
