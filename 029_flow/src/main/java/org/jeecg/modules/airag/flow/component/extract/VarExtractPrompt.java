/*
 * Holds the classpath location of the FreeMarker template used to build variable extraction
 * prompts.
 */
package org.jeecg.modules.airag.flow.component.extract;

/**
 * 变量提取提示词模板路径
 */
public interface VarExtractPrompt {
    String VAR_EXTRACT_PROMPT_PATH = "org/jeecg/modules/airag/flow/component/prompt/var_extract_prompt.ftl";
}
