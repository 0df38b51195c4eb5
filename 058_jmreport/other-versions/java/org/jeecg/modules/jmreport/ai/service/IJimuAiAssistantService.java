package org.jeecg.modules.jmreport.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI 助手服务接口
 * <p>
 * 封装对不同用途 AI 调用的入口。
 */
public interface IJimuAiAssistantService {

    /**
     * 流式路由入口
     *
     * @param userPrompt 用户自然语言输入
     * @param params     请求上下文参数
     * @return SSE emitter（调用方透传给前端）
     */
    SseEmitter routeStream(String userPrompt, java.util.Map<String, Object> params);

    /**
     * 按业务类型调用 AI
     *
     * @param bizType      业务类型
     * @param systemPrompt system 提示词
     * @param userPrompt   用户输入的自然语言
     * @param context      按 bizType 拼装的上下文
     * @return 结果 JSONObject
     */
    JSONObject callAiService(String bizType, String systemPrompt, String userPrompt, String context);

    /**
     * 当前 AI 配置是否可用
     */
    boolean isConfigured();

    /**
     * 通用文本调用：传入构造好的 system + user prompt，
     * 返回 LLM 的 assistant content 字符串原文（不解析 JSON）。
     *
     * @param systemPrompt system 角色内容
     * @param userPrompt   user 角色内容
     * @return assistant content 原文
     */
    String callAi(String systemPrompt, String userPrompt);
}
