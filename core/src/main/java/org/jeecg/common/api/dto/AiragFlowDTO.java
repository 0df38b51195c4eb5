package org.jeecg.common.api.dto;

import java.io.Serializable;
import java.util.Map;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks to run an AI flow with the given input.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AiragFlowDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String flowId;
    private Map<String, Object> inputParams;
    /** 是否流式返回 */
    private Boolean isStream;
}
