/*
 * Request body for bulk process deployment, carrying the ids of the processes to publish.
 */
package org.jeecg.modules.extbpm.process.pojo;

import io.swagger.v3.oas.annotations.media.Schema;

import javax.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 批量发布流程参数DTO
 *
 */
@Data
@Schema(description = "批量发布流程参数")
public class BatchDeployProcessDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotEmpty(message = "请选择需要发布的流程")
    @Schema(description = "流程ID列表", requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> ids;
}
