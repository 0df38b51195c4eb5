package org.jeecg.modules.chat2bi.ask.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.chat2bi.ask.support.StepRecorder;

/**
 * 问数编排服务：ask / recompute / rerunSql / genQuestions。
 */
public interface IChat2biAskService {

    /**
     * 表单问数。
     */
    Map<String, Object> ask(String domainId, String assistantId, String question,
                            String token, Set<String> userRoles, StepRecorder recorder);

    /**
     * 按指标与维度重新分析。
     */
    Map<String, Object> recompute(String domainId, String metric, String dimension,
                                  String token, Set<String> userRoles, StepRecorder recorder);

    /**
     * 重跑 SQL。
     */
    Map<String, Object> rerunSql(String domainId, String assistantId, List<String> sqls, String token, Set<String> userRoles);

    /**
     * 带筛选条件重跑 SQL。
     */
    Map<String, Object> rerunSqlFiltered(String domainId, String assistantId,
            List<Map<String, Object>> filters,
            List<String> sqls, List<String> fields, String token, Set<String> userRoles);

    /**
     * 校验 question 是否命中敏感词。
     */
    boolean hitSensitive(String domainId, String question);

    /**
     * 给定用户问题与历史问题，生成推荐追问。
     *
     * @param history 历史问题文本
     */
    List<String> genQuestions(String modelId, String assistantId, String lastQuestion, List<String> history);
}
