package org.jeecg.modules.drag.service;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.util.List;

import org.jeecg.modules.drag.ai.bigscreen.vo.ChatMsg;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * AI大屏生成服务
 */
public interface IOnlDragAiService {

    /** SSE流式生成图表配置 */
    SseEmitter generateChartSse(String pageId, String chartId, String chartType,
                                String prompt, HttpServletRequest request);
    
    /** SSE流式修改图表配置 */
    SseEmitter updateChartOptSse(String chartId, String prompt, HttpServletRequest request);
    
    /** SSE流式生成SQL */
    SseEmitter generateSqlSse(String dbKey, String prompt, HttpServletRequest request);
    
    /**
     * AI生成大屏
     * @param prompt 用户需求描述
     * @return OnlDragPage 生成的页面配置
     */
    OnlDragPage generateScreen(String prompt, HttpServletRequest request);

    /**
     * SSE方式AI生成大屏（流式输出进度）
     */
    SseEmitter generateScreenSse(String prompt, HttpServletRequest request);

    /**
     * SSE方式AI修改大屏（流式输出）
     * @param pageId 当前页面ID
     * @param prompt 用户修改指令
     * @param history 对话历史
     * @return SSE流
     */
    SseEmitter modifyScreenSse(String pageId, String prompt, List<ChatMsg> history, HttpServletRequest request);

    /**
     * SSE方式AI大屏沟通（只分析不修改，返回建议文本）
     * @param pageId 当前页面ID
     * @param prompt 用户沟通内容
     * @param history 对话历史
     * @return SSE流
     */
    SseEmitter discussScreenSse(String pageId, String prompt, List<ChatMsg> history, HttpServletRequest request);

    /**
     * AI美化用户输入的Prompt
     * @param prompt 用户原始输入
     * @return 美化后的prompt
     */
    String polishScreenPrompt(String prompt);

    /**
     * 查询异步生成任务状态
     * @param taskId 任务ID
     * @return 任务状态信息
     */
    JSONObject getScreenTaskStatus(String taskId);
}
