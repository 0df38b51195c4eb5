package org.jeecg.modules.jmreport.ai.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI 助手服务接口。
 */
public interface IJimuAiAssistantService {

    /**
     * 调用 AI 服务，返回 JSON 结果。
     */
    JSONObject callAiService(String type, String prompt, String context, String options);

    /**
     * 是否已配置并可用。
     */
    boolean isConfigured();

    /**
     * 调用 AI 模型。
     *
     * @param systemText 系统提示词（role=system）
     * @param userText   用户提示词（role=user）
     *
     * @return 模型返回的文本
     */
    public String callAi(String systemText, String userText);

    /**
     * 调用 AI 模型，允许携带图片输入。
     *
     * <p>默认实现：无图片时委托 {@link #callAi(String, String)}，有图片时抛出不支持异常。</p>
     *
     * @param systemText 系统提示词
     * @param userText 用户提示词
     * @param imagesBase64 图片列表
     */
    default String callAi(String systemText, String userText, List<String> imagesBase64) {
        if (imagesBase64 == null || imagesBase64.isEmpty()) {
            return callAi(systemText, userText);
        }
        throw new UnsupportedOperationException("当前 AI 服务不支持图片输入");
    }

    /**
     * 按路由发起流式对话，返回 SSE emitter。
     *
     * @param route  路由
     * @param params 请求参数
     */
    SseEmitter routeStream(String route, Map<String, Object> params);
}
