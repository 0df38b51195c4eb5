/*
 * Holds the classpath location of the FreeMarker template for variable extraction prompts.
 */
package org.jeecg.modules.airag.flow.component.prompttemplate;

public interface VarExtractPrompt {

    String VAR_EXTRACT_PROMPT_PATH = "org/jeecg/modules/airag/flow/component/prompt/var_extract_prompt.ftl";

}
