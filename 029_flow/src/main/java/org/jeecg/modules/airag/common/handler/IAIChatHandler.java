package org.jeecg.modules.airag.common.handler;

import java.util.List;
import java.util.Map;

/**
 * Calls the AI models that are configured in airag_model.
 */
public interface IAIChatHandler {

    /**
     * Images the model draws for the prompt, each {"type": "base64"|"url", "value": ...}.
     */
    List<Map<String, Object>> imageGenerate(String modelId, String prompt, AIChatParams params);

    /** Images the model makes from the reference images (addresses) as the prompt asks; as imageGenerate. */
    List<Map<String, Object>> imageEdit(String modelId, String prompt, List<String> images, AIChatParams params);
}
