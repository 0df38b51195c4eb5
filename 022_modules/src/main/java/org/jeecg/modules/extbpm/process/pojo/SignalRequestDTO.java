/*
 * Request body for sending a process signal: the signal name, optional process or execution
 * instance ids, and variables to pass along, each documented by a Swagger schema annotation.
 */
package org.jeecg.modules.extbpm.process.pojo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Data;

/**
 * 信号发送请求参数
 */
@Data
@Schema(description = "流程信号请求参数")
public class SignalRequestDTO {

    /**
     * Only this field is marked required in the schema, so the others may arrive null.
     */
    @Schema(description = "信号名称", required = true, example = "dengdai")
    private String signalName;

    @Schema(description = "流程实例ID", required = false, example = "1960521607428587521")
    private String processInstanceId;

    @Schema(description = "执行实例ID", required = false)
    private String executionId;

    /**
     * Values are typed Object, so any JSON value can be supplied.
     */
    @Schema(description = "流程变量", required = false, example = "{\"approvalResult\":\"approved\",\"comment\":\"同意\"}")
    private Map<String, Object> variables;
}
