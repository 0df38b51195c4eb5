/*
 * Declares the ask operations: answering a question within a domain and model, answering it again
 * from user-edited SQL, and suggesting questions from seed questions, each given the caller's
 * name.
 */
package org.jeecg.modules.chat2bi.ask.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IChat2biAskService {

    /**
     * 提问。
     * @param domainId 领域id
     * @param modelId  模型id
     */
    Map<String, Object> ask(String question, String domainId, String modelId, String createBy, Set<String> roles);

    /**
     * 基于原始问句与用户修改后的 SQL 重新回答。
     */
    Map<String, Object> recompute(String question, String modifiedSql, String domainId, String createBy, Set<String> roles);

    /** 基于领域与种子问题生成推荐问题 */
    List<String> genQuestions(String domainId, String modelId, String createBy, List<String> seedQuestions);
}
