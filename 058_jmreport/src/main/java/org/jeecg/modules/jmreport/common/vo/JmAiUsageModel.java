/*
 * Carries one AI usage record as a plain serializable value object with Lombok-generated
 * accessors. Nothing in it computes or validates, so every field holds whatever the caller or the
 * JSON input sets.
 */
package org.jeecg.modules.jmreport.common.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JmAiUsageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizSubType;
    private String reportId;
    private String bizName;
    private String username;
    private String tenantId;
    private String requestId;
    /**
     * Boxed Integer, Long and Boolean fields stay null when unset, rather than defaulting to zero
     * or false.
     */
    private Integer roundNo;
    private String modelName;
    private String requestModelName;
    private Integer inputTokens;
    private Integer cachedTokens;
    private Integer outputTokens;
    private Integer totalTokens;
    private Boolean estimated;
    private Long latencyMs;
    private Boolean success;
    private String errorMsg;
    private String finishReason;
    private Date eventTime;
}
