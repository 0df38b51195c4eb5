/*
 * Serves the report designer's AI features in two ways: one-shot calls through the injected
 * ChatClient (plain text, text with images, or a rendered per-bizType template whose reply is
 * coerced into JSON), and long-running streamed sessions over Server-Sent Events. A stream starts
 * in routeStream on the request thread, which collects parameters, token, base URL, user and
 * tenant, then hands them to openStream. openStream creates the emitter and a heartbeat, then runs
 * runAgentLoop on a daemon pool with SkillContext thread-locals and the caller's locale restored.
 * The loop calls the agentic chat model round by round, runs its tool calls itself, and feeds
 * results or corrective prompts back until it can stop. dispatchResult then chooses the final
 * event from SkillContext state and the last model text. Every event is a JSONObject with type and
 * message, written through a sink that an alive flag and a lock on the emitter guard.
 */
package org.jeecg.modules.jmreport.ai.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.jeecg.modules.jmreport.ai.usage.AiUsageRecorder;
import org.jeecg.modules.jmreport.ai.usage.UsageContext;
import org.jeecg.modules.jmreport.ai.json.ReportJsonCoercer;
import org.jeecg.modules.jmreport.ai.conf.AgenticChatModelHolder;
import org.jeecg.modules.jmreport.ai.conf.JimuAiConfigBean;
import org.jeecg.modules.jmreport.ai.prompt.JimuAiPromptLoader;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.ai.skill.context.SkillContext;
import org.jeecg.modules.jmreport.ai.skill.loader.SkillLoader;
import org.jeecg.modules.jmreport.ai.skill.tools.JimuReportScriptTools;
import org.jeecg.modules.jmreport.ai.skill.tools.JimuReportSkillTools;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.DatabaseUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.support.ToolCallbacks;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClient;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Primary
@Service("jimuSpringAiAssistantServiceImpl")
public class AiAssistantServiceImpl implements IJimuAiAssistantService {

    private static final Logger LOG = LoggerFactory.getLogger(AiAssistantServiceImpl.class);

    /**
     * Caps model calls in runAgentLoop. The loop tests round++ < MAX_ROUNDS, so rounds 1 through 8
     * run, and tool rounds, repair rounds and nudge rounds all use up the same budget.
     */
    private static final int MAX_ROUNDS = 8;
    /**
     * A single counter holds both repair prompts for broken JSON and the JSON-only nudges, so the
     * two kinds together add at most three extra user messages per session.
     */
    private static final int MAX_NUDGES = 3;
    /**
     * Round cap for discussion mode. If the model is still calling tools after six rounds, no text
     * is produced and the user gets a no-content error.
     */
    private static final int MAX_DISCUSS_ROUNDS = 6;

    /**
     * Sent as a new user message when a round ends in text with neither a tool call nor usable
     * design JSON. It asks the model for bare JSON that starts with { and ends with }.
     */
    private static final String JSON_ONLY_PROMPT = "停止输出任何计划、说明、分析或思路。现在只输出 designer JSON 本身：第一个字符必须是 {，最后一个字符必须是 }，中间是合法 JSON，不要 ```代码块``` 包裹，不要任何中文说明文字。";
    /**
     * Business types that produce a report configuration. Membership gates the Python environment
     * check, the detection of configs written as plain text, and the fallback execution in
     * dispatchResult.
     */
    private static final java.util.Set<String> REPORT_BIZ_TYPES = java.util.Set.of("createReport", "editReport");

    /**
     * Format with two %s slots: the parse error, already cut to 200 characters, and a writing hint
     * that depends on bizType. buildRepairPrompt fills it.
     */
    private static final String BROKEN_CONFIG_FORMAT =
            "你上一条输出的报表配置不是合法 JSON（%s），没有执行。"
            + "请修正后调用 createReportFromConfig 工具重新提交，不要以文本形式输出。"
            + "花括号、方括号要逐层配对，JSON 越短越不容易出错；%s";

    /** SSE 超时时长（30 分钟） */
    private static final long SSE_TIMEOUT_MS = 1_800_000L;

    /** 从模型文本里摘出 designer JSON（第一个 { 到最后一个 }），都不是就返回 null。 */
    private static String extractDesignJson(String text) {
        // Null, empty or whitespace-only text holds no config.
        if (!StringUtils.hasText(text)) {
            return null;
        }
        final String t = text.trim();
        // Takes the span from the first { to the last }, so prose before or after the JSON is
        // dropped. For "Here it is: {\"action\":\"add\"} done" the result is {"action":"add"}.
        final int s = t.indexOf('{');
        final int e = t.lastIndexOf('}');
        // No opening brace, or a closing brace that only appears before it, means there is nothing
        // to parse.
        if (s < 0 || e <= s) {
            return null;
        }
        final String json = t.substring(s, e + 1);
        try {
            // If the whole span fails to parse, for example when trailing prose itself contains a
            // }, the catch below returns null instead of a partial object.
            final JSONObject o = JSON.parseObject(json);
            // 只认 designer 配置（含 action / datasets / sheets），任意 { } 片段不算
            if (o == null || (!o.containsKey("action") && !o.containsKey("datasets") && !o.containsKey("sheets"))) {
                return null;
            }
            return json;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 报表配置的 JSON 语法校验：文本含配置（"action" / "modifications"）却解析不过时返回解析错误信息，否则返回 null。
     */
    static String jsonParseError(String text) {
        // Only text that mentions the quoted key "action" or "modifications" is checked. Malformed
        // JSON without those keys returns null and is treated as ordinary text.
        if (!StringUtils.hasText(text) || (!text.contains("\"action\"") && !text.contains("\"modifications\""))) {
            return null;
        }
        final int s = text.indexOf('{');
        if (s < 0) {
            return null;
        }
        // A missing closing brace after the first { is allowed. The tail from { to the end is
        // parsed, so a truncated reply such as {"action":"add", still yields a parse error
        // message.
        final int e = text.lastIndexOf('}');
        try {
            // The parsed object is thrown away. Only whether parsing succeeds matters here.
            JSON.parseObject(e > s ? text.substring(s, e + 1) : text.substring(s));
            return null;
        } catch (Exception ex) {
            // Some parser exceptions carry no message. The exception's simple class name then
            // stands in, so callers always get non-empty text back.
            return StringUtils.hasText(ex.getMessage()) ? ex.getMessage() : ex.getClass().getSimpleName();
        }
    }

    /** 构造让模型修正非法配置并重新提交的提示，按 bizType 附加一条写法提示。 */
    static String buildRepairPrompt(String parseError, String bizType) {
        // Only createReport gets the hint about closing each row's cells. Every other bizType,
        // editReport included, gets the hint about batch-style property changes.
        final String hint = "createReport".equals(bizType)
                ? "逐格版式 customRows 每一行的 cells 写完要先闭合，再写下一行。"
                : "同一个属性要改很多格时用批量写法（如 globalStyle，填报控件用 fillFormControls）。";
        // truncate also collapses whitespace, so a multi-line parser message becomes one line of
        // at most 200 characters plus a length suffix.
        return String.format(BROKEN_CONFIG_FORMAT, truncate(parseError, 200), hint);
    }

    /** 配置始终不合法时写进 error 事件给用户看的提示。 */
    static String brokenConfigMessage(String bizType) {
        // The text comes from the i18n bundle under one of two keys, with the Chinese fallback
        // used when the key is missing. Creation failures and edit failures are worded
        // differently.
        return "createReport".equals(bizType)
                ? JimuI18nUtils.get("jm.api.ai.brokenConfigCreate", "AI 生成的报表配置不完整（JSON 括号或引号没有配对），报表没有生成，请重试或把要求说得更具体些")
                : JimuI18nUtils.get("jm.api.ai.brokenConfigEdit", "AI 生成的修改配置不完整（JSON 括号或引号没有配对），报表未做改动，请重试或把要求说得更具体些");
    }

    /** SSE 流式推送使用的线程池（守护线程）。 */
    private static final ExecutorService STREAM_EXECUTOR = Executors.newCachedThreadPool(r -> {
        // Cached pool: each concurrent stream gets a thread, and idle threads are reused. Daemon
        // threads do not keep the JVM alive at shutdown while a stream is still running.
        Thread t = new Thread(r, "jimu-ai-stream");
        t.setDaemon(true);
        return t;
    });

    /** SSE 心跳间隔：周期发注释行保活。 */
    private static final long HEARTBEAT_INTERVAL_MS = 10_000L;

    /** 心跳调度线程池：少量守护线程，每个活动流发一条心跳注释行。 */
    private static final ScheduledExecutorService HEARTBEAT_EXECUTOR =
            java.util.concurrent.Executors.newScheduledThreadPool(2, r -> {
                // Two daemon threads serve the heartbeat tasks of every open stream. Each tick
                // only writes one comment line, so a small pool is enough.
                Thread t = new Thread(r, "jimu-ai-heartbeat");
                t.setDaemon(true);
                return t;
            });

    /**
     * Holds model name and token limit for the one-shot calls; the streaming path reads its model
     * from agenticModelHolder instead.
     */
    @Autowired
    private JimuAiConfigBean jimuAiConfigBean;
    @Autowired
    private JimuAiPromptLoader promptLoader;
    @Autowired
    private SkillLoader skillLoader;
    @Autowired
    private JimuReportSkillTools skillTools;
    @Autowired
    private JimuReportScriptTools scriptTools;
    /** Agentic 模型持有者 */
    @Autowired
    private AgenticChatModelHolder agenticModelHolder;
    @Autowired
    private IJimuReportService jmReportDesignService;

    // 未配置时 Bean 不存在，注入为 null
    @Autowired(required = false)
    private org.springframework.ai.chat.client.ChatClient chatClient;
    /**
     * Built once with default settings and shared by all sessions. Tool calls are run through it
     * by hand, so the loop can inspect tool results before it decides whether to call the model
     * again.
     */
    private final ToolCallingManager toolCallingManager = ToolCallingManager.builder().build();

    @Override
    public boolean isConfigured() {
        // Reports only the one-shot ChatClient. Streaming checks isAgenticEnabled instead, so the
        // two can disagree.
        return chatClient != null;
    }

    /**
     * 按 bizType 模板调用大模型，返回规整后的 JSON 结果
     */
    @Override
    public JSONObject callAiService(String content, String ddl, String dbSource, String bizType) {
        // Without a ChatClient bean, fail before any template or database work is done.
        if (chatClient == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.notConfigured2", "AI 未配置，请在 application.yml 配置 jeecg.jmreport.ai 的 base-url/api-key/model"));
        }

        // 截断 DDL：长度上限为 maxTokens 减 1000
        if (jimuAiConfigBean.getMaxTokens() != null && ddl != null) {
            // The DDL length in characters is compared to maxTokens minus 1000. With maxTokens
            // 4000, the DDL is cut to 3000 characters. With maxTokens 800, Math.max gives 0 and
            // the DDL becomes empty.
            final int maxDdlLength = Math.max(0, jimuAiConfigBean.getMaxTokens() - 1000);
            if (ddl.length() > maxDdlLength) {
                LOG.warn("[AI] ddl长度({})超过限制({})，已截断！", ddl.length(), maxDdlLength);
                ddl = ddl.substring(0, maxDdlLength);
            }
        }

        // 按 bizType 加载 system/user 模板并渲染占位符
        final String[] tpl = promptLoader.load(bizType);
        final String safeContent = content == null ? "" : content;
        final Map<String, String> vars = new HashMap<>();
        // The same text is bound to both content and question, so a template may use either
        // placeholder.
        vars.put("content", safeContent);
        vars.put("question", safeContent);
        vars.put("ddl", ddl == null ? "" : ddl);
        // resolveDbType returns an empty string on failure, so template rendering does not fail
        // because the database type cannot be read.
        vars.put("dbtype", resolveDbType(dbSource));
        final String systemText = promptLoader.render(tpl[0], vars);
        final String userText = promptLoader.render(tpl[1], vars);

        LOG.info("[AI] >>> 请求大模型 bizType={}, dbSource={}, model={}\n----- system -----\n{}\n----- user -----\n{}",
                bizType, dbSource, jimuAiConfigBean.getModel(), systemText, userText);

        // callAi wraps its own failures in JimuReportException. Those propagate from here
        // unchanged, because the try below only covers coercion.
        final String raw = callAi(systemText, userText);
        LOG.info("[AI] <<< 大模型原始响应 bizType={}:\n{}", bizType, raw);

        try {
            // 把模型响应规整为 JSONObject
            JSONObject result = ReportJsonCoercer.coerce(raw, bizType);
            // intentCheck 阶段再结合需求与 DDL 校正结果
            if ("intentCheck".equals(bizType)) {
                // Only intentCheck gets a second pass that looks at the original request text and
                // the (possibly truncated) DDL.
                result = ReportJsonCoercer.filterIntentCheck(result, content, ddl);
            }
            LOG.info("[AI] === 规整后结果 bizType={}: {}", bizType, result);
            return result;
        } catch (Exception e) {
            final String snippet = raw == null ? "null" : raw.substring(0, Math.min(raw.length(), 2000));
            LOG.error("[AI] 解析大模型响应失败, bizType={}, raw(截断)={}", bizType, snippet, e);

            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.busy2", "AI 开小差了，请稍后再试"));
        }
    }

    @Override
    public String callAi(String systemText, String userText) {
        if (chatClient == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.notConfigured2", "AI 未配置，请在 application.yml 配置 jeecg.jmreport.ai 的 base-url/api-key/model"));
        }
        // A blank user message is rejected before any request is sent. The system text may be
        // blank and is then left out.
        if (!StringUtils.hasText(userText)) {
            throw new JimuReportException("userText 不能为空");
        }
        try {
            ChatClient.ChatClientRequestSpec spec = chatClient.prompt();
            if (StringUtils.hasText(systemText)) {
                spec = spec.system(systemText);
            }

            // The start time is taken before the call, so usage records include the full
            // round-trip time, failed calls too.
            final long usageStart = System.currentTimeMillis();
            final org.springframework.ai.chat.model.ChatResponse response;
            try {
                response = spec.user(userText).call().chatResponse();
            } catch (RuntimeException ex) {
                // A failed call is recorded with no input text and no response, then rethrown. The
                // outer catch turns it into the busy message.
                AiUsageRecorder.record(
                        null, null, jimuAiConfigBean.getModel(), usageStart, ex, AiUsageRecorder::logUsage);
                throw ex;
            }
            // Recorded input is system text plus user text joined without a separator, with a null
            // system text counted as empty.
            AiUsageRecorder.record(
                    (systemText == null ? "" : systemText) + userText, response, jimuAiConfigBean.getModel(), usageStart, null, AiUsageRecorder::logUsage);

            // 响应后汇总 input/output token，输出调用来源（大屏/报表）
            try {
                // Token counts stay 0 when the provider reports no usage metadata, so the log
                // shows 0.00K instead of failing.
                long pt = 0L, ct = 0L;
                if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                    Number p = response.getMetadata().getUsage().getPromptTokens();
                    Number c = response.getMetadata().getUsage().getCompletionTokens();
                    if (p != null) pt = p.longValue();
                    if (c != null) ct = c.longValue();
                }
                // 取当前用户名，取不到记为 unknown
                String aiUser = "unknown";
                // No token is passed here, so the username comes from the current request context.
                // Any exception in this block only skips the log.
                final String u = JimuSpringContextUtils.getBean(JmReportTokenClient.class).getUsername();
                if (StringUtils.hasText(u)) {
                    aiUser = u;
                }
                // 调用来源由请求路径识别
                final String aiSource = resolveRequestSource();
                LOG.info("\n==================== AI 用量统计 ====================\n"
                                + "[AI-Call] 来源={}，用户={}，输入token={}K，输出token={}K，总token={}K\n"
                                + "====================================================",
                        aiSource, aiUser,
                        String.format("%.2f", pt / 1000.0),
                        String.format("%.2f", ct / 1000.0),
                        String.format("%.2f", (pt + ct) / 1000.0));
            } catch (Exception ignored) {
                // 统计日志失败不影响业务
            }
            // Any failure reading the reply also lands in the outer catch and surfaces as the busy
            // message.
            return response.getResult().getOutput().getText();
        } catch (Exception ex) {
            LOG.error("[AI] 调用大模型失败, err={}", ex.getMessage(), ex);
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.busy2", "AI 开小差了，请稍后再试"));
        }
    }

    /**
     * 多模态调用：随文字一并下发用户上传的图片（data:URL 或 http(s) 地址）。
     * 图片列表为空时退化为纯文本调用。
     */
    @Override
    public String callAi(String systemText, String userText, List<String> images) {
        // Entries that fail to parse are dropped one by one. If none remain, the text-only
        // overload handles the call, and its errors then give only the busy message, not the
        // vision or key-specific messages below.
        final List<Media> mediaList = toMedia(images);
        if (mediaList.isEmpty()) {
            return callAi(systemText, userText);
        }
        if (chatClient == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.notConfigured2", "AI 未配置，请在 application.yml 配置 jeecg.jmreport.ai 的 base-url/api-key/model"));
        }
        if (!StringUtils.hasText(userText)) {
            throw new JimuReportException("userText 不能为空");
        }
        try {
            ChatClient.ChatClientRequestSpec spec = chatClient.prompt();
            if (StringUtils.hasText(systemText)) {
                spec = spec.system(systemText);
            }
            // Media is turned into an array because the user-spec media method takes varargs.
            final Media[] media = mediaList.toArray(new Media[0]);
            final long usageStart = System.currentTimeMillis();
            final org.springframework.ai.chat.model.ChatResponse response;
            try {
                // Text and images go in one user message through the lambda form of the user spec.
                response = spec.user(u -> u.text(userText).media(media)).call().chatResponse();
            } catch (RuntimeException ex) {
                AiUsageRecorder.record(null, null, jimuAiConfigBean.getModel(), usageStart, ex, AiUsageRecorder::logUsage);
                throw ex;
            }
            AiUsageRecorder.record(
                    (systemText == null ? "" : systemText) + userText,
                    response, jimuAiConfigBean.getModel(), usageStart, null, AiUsageRecorder::logUsage);
            LOG.info("[AI-Call] 多模态调用：随文字附带 {} 张图片，来源={}", mediaList.size(), resolveRequestSource());
            return response.getResult().getOutput().getText();
        } catch (Exception e) {
            LOG.error("[AI] 调用大模型（带图片）失败, err={}", e.getMessage(), e);
            // 先判断模型是否不支持图片输入，再判断 API Key 是否无效
            if (isImageUnsupported(e)) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.noVision", "当前配置的大模型不支持图片输入（非多模态），无法「按图生成」。请在 application.yml 的 jeecg.jmreport.ai 改用支持视觉的模型（如 Gemini / qwen-vl / gpt-4o 等），或移除图片、改用纯文字描述生成。"));
            }
            if (isUnauthorized(e)) {
                throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.apiKeyInvalid", "AI API Key 无效或已过期（HTTP 401），请检查 application.yml 中 jeecg.jmreport.ai.api-key 配置是否正确。"));
            }
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.busy2", "AI 开小差了，请稍后再试"));
        }
    }

    /**
     * 识别本次 AI 调用来源，由 HTTP 请求路径判定：
     *   - 大屏：路径包含 /jimubi、/drag、bigscreen、/visual
     *   - 报表：路径包含 /jmreport
     *   - 其他：返回原始路径。
     * 拿不到请求时返回 "unknown"。
     */
    private String resolveRequestSource() {
        try {
            final HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            if (request == null) {
                return "unknown";
            }
            // The whole block is in a try, because looking up the request outside a request thread
            // may throw instead of returning null.
            final String uri = request.getRequestURI();
            if (!StringUtils.hasText(uri)) {
                return "unknown";
            }
            // Matching uses the lowercased path, but the unmatched case returns the path as
            // received. For example, /JimuBI/x maps to the big-screen label, /jmreport/ai/stream
            // maps to the report label, and /api/other is returned as it is.
            final String u = uri.toLowerCase();
            if (u.contains("/jimubi") || u.contains("/drag") || u.contains("bigscreen") || u.contains("/visual")) {
                return "大屏";
            }
            if (u.contains("/jmreport")) {
                return "报表";
            }
            return uri;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * 是否启用 agentic 多轮调用。
     */
    public boolean isAgenticEnabled() {
        // Holder present and enabled. When false, openStream sends a single error event and starts
        // no background work.
        return agenticModelHolder != null && agenticModelHolder.isEnabled();
    }

    /**
     * 从 params 中提取字段，转调 {@link #openStream} 创建 SSE 流。
     */
    @Override
    public SseEmitter routeStream(String bizType, Map<String, Object> params) {
        // 入参统一转成字符串
        String datasetStructure = ReportJsonCoercer.asText(params.get("datasetStructure"));
        // 空数组按无数据集处理
        if ("[]".equals(datasetStructure)) {
            datasetStructure = "";
        }
        final String requirements = ReportJsonCoercer.asText(params.get("requirements"));
        final String reportId = (String) params.get("reportId");
        // Images, selected cell, sheet id and uploaded files are normalised here, so the
        // background thread only gets plain values and never the raw request map.
        final List<String> images = toStringList(params.get("images"));
        final JSONObject selectedCell = toCell(params.get("selectedCell"));
        final String selectedSheetId = normalizeSheetId(params.get("sheetId"));
        final String uploadedFiles = toJsonArrayString(params.get("uploadedFiles"));

        // The request is read on the request thread. The stream runs on a pool thread later, where
        // it cannot be reached.
        final HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // 关闭反向代理对 SSE 的缓冲；需在 emitter 创建前设置，失败忽略
        try {
            // Headers are set before the emitter is returned to the framework, that is, before the
            // response is committed. The header names are the usual ones that keep a reverse proxy
            // from buffering the stream and clients from caching it.
            final jakarta.servlet.http.HttpServletResponse resp = JimuSpringContextUtils.getHttpServletResponse();
            if (resp != null) {
                resp.setHeader("X-Accel-Buffering", "no");
                resp.setHeader("Cache-Control", "no-cache");
            }
        } catch (Exception ignore) {
            // 设置失败不影响流式推送
        }
        // 后台线程取不到 request，token 在此取好并通过参数传入：优先取请求头 X-Access-Token
        String token = request != null ? request.getHeader("X-Access-Token") : null;
        // 请求头没有时从 JmReportTokenClient 取
        if (!StringUtils.hasText(token)) {
            try {
                // Fallback token from the token client. Failure leaves the token null or blank,
                // and resolveUsername then yields unknown.
                token = JimuSpringContextUtils.getBean(org.jeecg.modules.jmreport.config.client.JmReportTokenClient.class).getToken();
            } catch (Exception ignore) {
            }
        }
        // The base URL, user and tenant are worked out now, while the request is still bound to
        // the thread, then passed as arguments.
        final String baseUrl = org.jeecg.modules.jmreport.desreport.util.JmReportUtil.getBaseUrl(request);
        final String aiUser = resolveUsername(token);
        final String tenantId = resolveTenantId();

        return openStream(bizType, requirements, datasetStructure, reportId, token, baseUrl, aiUser,
                tenantId, images, selectedCell, selectedSheetId, uploadedFiles);
    }

    /**
     * 创建 SSE 流，在后台线程中运行 agentic 循环并把事件推送给前端。
     */
    public SseEmitter openStream(String bizType, String requirements, String datasetStructure,
                                 String reportId, String token, String baseUrl, String aiUser, String tenantId,
                                 List<String> images, JSONObject selectedCell, String selectedSheetId,
                                 String uploadedFiles) {
        // The 30-minute timeout applies to the whole session, agent loop included. When it fires,
        // onTimeout below stops further writes.
        final SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);
        // 未配置 agentic 模型：直接返回提示事件并关闭
        if (!isAgenticEnabled()) {
            // No agentic model: one error event, then the stream completes on the request thread,
            // and no pool task or heartbeat is created.
            sendEvent(emitter, buildEvent("error", JimuI18nUtils.get("jm.api.ai.assistantNotConfigured", "AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model")));
            emitter.complete();
            return emitter;
        }

        // 存活标志：emitter 异常/关闭/客户端断开后置 false，心跳与事件 sink 据此停止写入
        final java.util.concurrent.atomic.AtomicBoolean alive = new java.util.concurrent.atomic.AtomicBoolean(true);
        // 周期心跳保活：发 SSE 注释行，写失败即判不活、不再写
        final java.util.concurrent.ScheduledFuture<?> heartbeat = HEARTBEAT_EXECUTOR.scheduleAtFixedRate(() -> {
            // Checked once without the lock so that dead streams skip synchronization, then
            // checked again inside it, because completion may happen between the two checks.
            if (!alive.get()) {
                return;
            }
            try {
                // All writes and completions on this emitter lock on the emitter itself, so a
                // heartbeat can never interleave with an event frame or follow completion.
                synchronized (emitter) {
                    if (alive.get()) {
                        // An SSE comment line. Standard EventSource clients ignore it, but it
                        // keeps the connection busy for proxies and idle timers.
                        emitter.send(SseEmitter.event().comment("hb"));
                    }
                }
            } catch (Exception e) {
                // The first failed write marks the stream dead. The scheduled task keeps firing
                // until it is cancelled, but it returns at once.
                alive.set(false);
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        // On timeout the flag is cleared before completion, so a sink call in the loop that runs
        // at the same moment drops its event instead of writing to a finished emitter.
        emitter.onTimeout(() -> {
            alive.set(false);
            heartbeat.cancel(false);
            LOG.warn("[AI-Stream] SSE 超时（{}ms），停止推送", SSE_TIMEOUT_MS);
            try {
                emitter.complete();
            } catch (Exception ignore) {
            }
        });
        // Error and completion callbacks only stop writes and the heartbeat. The background loop
        // keeps running and its later events are dropped by the sink.
        emitter.onError((e) -> {
            alive.set(false);
            heartbeat.cancel(false);
        });
        // cancel(false) does not interrupt a heartbeat that is mid-write. That write holds the
        // emitter lock and rechecks the flag.
        emitter.onCompletion(() -> {
            alive.set(false);
            heartbeat.cancel(false);
        });

        // 用量上下文在提交异步任务前创建，随任务传到后台线程
        UsageContext usageCtx = UsageContext.of(bizType, reportId, aiUser, tenantId);
        // 取请求线程的 locale，在后台线程中恢复
        LocaleContext localeCtx = LocaleContextHolder.getLocaleContext();
        // The wrapper hands the usage context to the pool thread, so usage recorded inside tools
        // and model calls carries this session's bizType, report, user and tenant.
        STREAM_EXECUTOR.submit(UsageContext.wrap(usageCtx, () -> {
            // Restores the request's locale for i18n lookups and localeInstruction on this reused
            // thread.
            LocaleContextHolder.setLocaleContext(localeCtx);
            // Tools read the report id, token, base URL, selection and user from these
            // SkillContext thread-locals, so they must be set before runAgentLoop starts.
            SkillContext.setReportContext(reportId, token, baseUrl);
            SkillContext.setSelectedCell(selectedCell);
            SkillContext.setSelectedSheetId(selectedSheetId);
            SkillContext.setUser(aiUser, tenantId);
            // 记录用户原始需求
            SkillContext.setUserRequirements(requirements);
            // 记录用户上传文件信息
            if (StringUtils.hasText(uploadedFiles)) {
                SkillContext.setUploadedFiles(uploadedFiles);
            }
            try {
                // sink 统一负责写 SSE；JSONObject 直接送到前端
                final java.util.function.Consumer<JSONObject> sink = eventObj -> {
                    // After a disconnect, timeout or completion, events are dropped silently, and
                    // the agent loop runs to its end without output.
                    if (!alive.get()) {
                        return;
                    }
                    try {
                        synchronized (emitter) {
                            // Each event is one data frame holding the JSONObject serialised as a
                            // single JSON string.
                            emitter.send(SseEmitter.event().data(eventObj.toJSONString()));
                        }
                    } catch (java.io.IOException ioe) {
                        // 客户端断开：标不活并静默；其他写失败向上抛
                        if (isClientDisconnect(ioe)) {
                            alive.set(false);
                            return;
                        }
                        throw new RuntimeException(ioe);
                    }
                };
                // Runs the whole session on this thread. It returns normally after sending its
                // final event, error events included.
                runAgentLoop(bizType, requirements, datasetStructure, sink, aiUser, images);
                // 正常结束：停心跳并关闭流
                alive.set(false);
                heartbeat.cancel(false);
                synchronized (emitter) {
                    emitter.complete();
                }
            } catch (Exception e) {
                alive.set(false);
                heartbeat.cancel(false);
                // 客户端断开时正常关闭流，其余异常以 completeWithError 结束
                if (isClientDisconnect(e)) {
                    LOG.warn("[AI-Stream] 客户端已断开，停止推送（生成结果若已落库不受影响），bizType={}", bizType);
                    try {
                        synchronized (emitter) {
                            emitter.complete();
                        }
                    } catch (Exception ignore) {
                        // 连接已断，关流失败无妨
                    }
                    return;
                }
                LOG.warn("[AI-Stream] SSE 推送中断: {}", e.getMessage());
                // Any other failure is handed to the framework through completeWithError, under
                // the same lock as every other write.
                synchronized (emitter) {
                    emitter.completeWithError(e);
                }
            } finally {
                // 必清 ThreadLocal，线程池复用线程
                alive.set(false);
                heartbeat.cancel(false);
                SkillContext.clear();
                LocaleContextHolder.resetLocaleContext();
            }
        }));
        return emitter;
    }

    /**
     * Agentic 主循环：让 ChatModel 自主调用工具、生成 designer JSON，
     * 然后把派发逻辑交给 {@link #dispatchResult} 收尾。
     * <p>
     * 工具由本循环手动执行（executeToolCalls），便于决定何时停止；
     * 异常在外层 try/catch 处理，finally 输出用量统计。
     */
    private void runAgentLoop(String bizType, String requirements, String datasetStructure,
                              java.util.function.Consumer<JSONObject> sink, String aiUser,
                              List<String> images) {
        // The agentic ChatModel comes from the holder, not from the one-shot ChatClient, so the
        // streaming path may use a different model setup.
        final org.springframework.ai.chat.model.ChatModel chatModel = agenticModelHolder.getChatModel();
        // reportLabel is used only in log lines. It shows the report id, or a placeholder when the
        // report is still being created.
        final String reportLabel = OkConvertUtils.isEmpty(SkillContext.getReportId()) ? "正在新建的报表" : SkillContext.getReportId();
        // 用量统计
        final long startMs = System.currentTimeMillis();
        long promptTokensTotal = 0L;
        long completionTokensTotal = 0L;
        LOG.info("[AI-Stream] 入口 bizType={}，用户={}，报表={}", bizType, aiUser, reportLabel);

        // 讨论模式：自由问答
        if ("discussReport".equals(bizType)) {
            runDiscussion(chatModel, requirements, datasetStructure, sink, aiUser, reportLabel, startMs);
            return;
        }

        // 生成/修改报表前检测 Python 环境，不满足则终止并提示
        if (REPORT_BIZ_TYPES.contains(bizType)) {
            // A non-null return is an error text that goes straight to the user. No model call is
            // made when the environment check fails.
            final String pyErr = scriptTools.checkPythonEnv();
            if (pyErr != null) {
                LOG.warn("[AI-Stream] Python 环境不满足要求，bizType={} 终止：{}", bizType, pyErr);
                sink.accept(buildEvent("error", pyErr));
                return;
            }
        }

        try {
            // 1. 模板上下文
            final Map<String, String> vars = buildPromptVars(requirements, datasetStructure);

            // 本次用户消息附带的图片：非空时附到 user message，并在提示词中加入按图还原说明
            final List<Media> mediaList = toMedia(images);
            // imageNote returns an empty string when no image parses, so the placeholder renders
            // as empty text and never as a missing value.
            vars.put("imageNote", imageNote(mediaList.size()));

            // editReport 阶段：拉当前报表 designer JSON 注入上下文 + 把用户选中单元格摘要注入提示词
            if ("editReport".equals(bizType)) {
                // The current design is fetched over HTTP from this server, using the token
                // captured on the request thread.
                vars.put("currentDesign", fetchCurrentDesign());
                final JSONObject sc = SkillContext.getSelectedCell();
                // A selection without both row and col, or no selection at all, renders the
                // placeholder as an empty string.
                if (sc != null && sc.containsKey("row") && sc.containsKey("col")) {
                    int row = sc.getIntValue("row");
                    int col = sc.getIntValue("col");
                    // col 转字母（0→A, 25→Z, 26→AA）
                    final String colLetter = col < 26
                            ? String.valueOf((char) ('A' + col))
                            : "" + (char) ('A' + col / 26 - 1) + (char) ('A' + col % 26);
                    // Display is one-based. For row 0, col 27 the text reads
                    // rows["0"].cells["27"], and the letters come out as AB: 27/26 - 1 = 0 gives
                    // A, and 27 % 26 = 1 gives B.
                    vars.put("selectedCell", String.format(
                            "用户当前选中的单元格：rows[\"%d\"].cells[\"%d\"]（第%d行%s列）",
                            row, col, row + 1, colLetter));
                } else {
                    vars.put("selectedCell", "");
                }
                // 用户上传文件信息注入 prompt
                final String uf = SkillContext.getUploadedFiles();
                // The stored string is a JSON array. Each element lists fileName, tableName and
                // datasourceId, so the model can refer to the uploaded table when it adds
                // datasets.
                if (StringUtils.hasText(uf)) {
                    final StringBuilder sb = new StringBuilder("\n[用户已上传文件]\n");
                    final com.alibaba.fastjson.JSONArray files = JSON.parseArray(uf);
                    for (int i = 0; i < files.size(); i++) {
                        final JSONObject f = files.getJSONObject(i);
                        sb.append("- ").append(f.getString("fileName"))
                                .append(" → 表名: ").append(f.getString("tableName"))
                                .append(", 数据源ID: ").append(f.getString("datasourceId"))
                                .append("\n");
                    }
                    sb.append("文件已上传到服务端，datasets.add 时使用 _fileSourceId 和 _fileTableName 引用。\n");
                    vars.put("uploadedFilesNote", sb.toString());
                } else {
                    vars.put("uploadedFilesNote", "");
                }
            }

            // 2. 加载 system + user 模板
            final String[] tpl = promptLoader.load(bizType);
            String systemText = promptLoader.render(tpl[0], vars);
            final String userText = promptLoader.render(tpl[1], vars);

            // 3. 注入 Skill 说明
            final String skillMd = skillLoader.getSkillMarkdown();
            if (StringUtils.hasText(skillMd)) {
                systemText = skillMd + "\n\n---\n\n" + systemText;
            }
            // 多语言：用户界面语言不是中文时要求模型用用户的语言回复（工具 JSON/SQL 不动）
            systemText = systemText + localeInstruction();

            // 4. 工具回调：skillTools 与 scriptTools
            final List<org.springframework.ai.tool.ToolCallback> toolCallbacks = Arrays.asList(ToolCallbacks.from(skillTools, scriptTools));
            // internalToolExecutionEnabled=false：工具由本循环手动执行
            final ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(toolCallbacks)
                    .internalToolExecutionEnabled(false)
                    .build();

            // A blank system text leaves out the system message, so the conversation then starts
            // with the user turn.
            final List<Message> messages = new ArrayList<>();
            if (StringUtils.hasText(systemText)) {
                messages.add(new SystemMessage(systemText));
            }
            // 本次消息附带图片时附到 user message 一并下发
            if (mediaList.isEmpty()) {
                messages.add(new UserMessage(userText));
            } else {
                messages.add(UserMessage.builder()
                        .text(userText)
                        .media(mediaList)
                        .build());
                LOG.info("[AI-Stream] 多模态输入：随需求附带 {} 张图片（按图生成/还原）", mediaList.size());
            }
            // The options disable internal tool execution, so each call returns tool requests to
            // this loop instead of running them inside the model client.
            Prompt prompt = new Prompt(messages, options);

            // The first progress event goes out before the first model call, which may take a
            // while.
            sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressAnalyzeReq", "正在分析需求...")));

            // 5. 多轮 tool loop
            String finalText = null;
            int round = 0;
            // 催促/修正重试计数，设上限
            int nudges = 0;
            // lastToolError keeps the latest createReportFromConfig reply. When the loop ends with
            // no final text, dispatchResult shows it to the user.
            String lastToolError = null;
            // 上一次失败的工具调用与上一次不合法的配置文本，用于识别原样重试
            String lastFailedCall = null;
            String lastBrokenConfig = null;
            // Post-increment: round is 1 during the first pass and 8 during the last. If all eight
            // rounds end in tool calls, the loop exits with finalText still null.
            while (round++ < MAX_ROUNDS) {
                LOG.info("[AI-Stream] 第 {}/{} 轮 LLM 调用开始，bizType={}", round, MAX_ROUNDS, bizType);
                long roundMs = System.currentTimeMillis();
                // Each call sends the whole conversation held in prompt, so prompt tokens grow
                // from round to round.
                final ChatResponse response = chatModel.call(prompt);
                // 每轮累计 token
                long roundPt = 0L, roundCt = 0L;
                // Round counts are added to session totals only when the provider reports them.
                // Failures here are ignored, so accounting never stops generation.
                try {
                    if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                        Number p = response.getMetadata().getUsage().getPromptTokens();
                        Number c = response.getMetadata().getUsage().getCompletionTokens();
                        if (p != null) {
                            roundPt = p.longValue();
                            promptTokensTotal += roundPt;
                        }
                        if (c != null) {
                            roundCt = c.longValue();
                            completionTokensTotal += roundCt;
                        }
                    }
                } catch (Exception ignored) {
                    // token 统计失败不影响主流程
                }
                AssistantMessage out = response.getResult().getOutput();
                LOG.info("[AI-Stream] 第 {} 轮 LLM 返回，耗时={}s，输入token={}，输出token={}，工具调用={}个",
                        round, String.format("%.2f", (System.currentTimeMillis() - roundMs) / 1000.0), roundPt, roundCt,
                        out.hasToolCalls() ? out.getToolCalls().size() : 0);

                // A tool-call round never sets finalText. Only rounds without tool calls can
                // supply text for dispatchResult.
                if (out.hasToolCalls()) {
                    for (AssistantMessage.ToolCall tc : out.getToolCalls()) {
                        // Arguments are cut to 500 characters in the log, while each tool call
                        // still gets its own progress event for the front end.
                        LOG.info("[AI-Stream] 第 {} 轮 调用工具 -> {} 参数={}", round, tc.name(), truncate(tc.arguments(), 500));
                        // 向前端推送工具进度事件，前端据此更新 loading 文案
                        sink.accept(buildEvent("progress", describeToolProgress(tc.name(), tc.arguments())));
                    }
                    long toolMs = System.currentTimeMillis();
                    // The manager runs the requested tools and returns the full conversation:
                    // earlier messages, this assistant message and the tool responses.
                    final ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                    LOG.info("[AI-Stream] 第 {} 轮 工具执行完成，耗时={}s", round, String.format("%.2f", (System.currentTimeMillis() - toolMs) / 1000.0));
                    logToolResponses(round, ter.conversationHistory());
                    // SkillContext 已记录创建结果：报表已生成，直接结束循环
                    if (SkillContext.getCreatedReport() != null) {
                        LOG.info("[AI-Stream] 报表已生成并落库，第 {} 轮后提前结束工具循环", round);
                        break;
                    }
                    // createReportFromConfig 有返回但未生成报表：同一调用原样重试且报错相同则提前结束
                    final String toolError = extractCreatedConfig(ter.conversationHistory());
                    // toolError is non-null whenever createReportFromConfig answered in this
                    // round. Success has already broken out above, so here it holds the failure
                    // text.
                    if (toolError != null) {
                        final String call = toolCallSignature(out.getToolCalls());
                        // Stops only when both the whole round's tool-call signature and the error
                        // text repeat from the previous failure. A changed config or a different
                        // error earns another round.
                        if (call.equals(lastFailedCall) && toolError.equals(lastToolError)) {
                            LOG.warn("[AI-Stream] 第 {} 轮 模型用同一份配置原样重试且报错相同，提前结束：{}", round, truncate(toolError, 300));
                            break;
                        }
                        lastFailedCall = call;
                        lastToolError = toolError;
                    }
                    // The next round continues from the history that includes the tool responses,
                    // so the model sees what each tool returned.
                    prompt = new Prompt(ter.conversationHistory(), options);
                    sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressDesign", "正在设计报表...")));
                } else {
                    String text = out.getText();
                    // 模型把完整 designer 配置以文本返回（未调用 createReportFromConfig）：
                    // 已是可执行配置（含 action/datasets/sheets）就结束循环交给兜底执行
                    if (REPORT_BIZ_TYPES.contains(bizType) && extractDesignJson(text) != null) {
                        LOG.info("[AI-Stream] 第 {} 轮 模型直接返回 creator config（无工具调用），结束循环", round);
                        finalText = text;
                        break;
                    }
                    // JSON 语法错误的配置：让模型修正重提，同一份原样重复或催促次数用尽则结束
                    final String configError = REPORT_BIZ_TYPES.contains(bizType) ? jsonParseError(text) : null;
                    // Checked only for create and edit. Text that mentions action or modifications
                    // but does not parse is treated as a broken config, not as a plain answer.
                    if (configError != null) {
                        LOG.warn("[AI-Stream] 第 {} 轮 模型给的配置不是合法 JSON：{}；原文(截断)={}", round, truncate(configError, 200), truncate(text, 500));
                        // A repair prompt is sent only for new broken text while the shared nudge
                        // budget lasts. The same broken text coming back verbatim ends the loop,
                        // because another repair is unlikely to help.
                        if (!text.equals(lastBrokenConfig) && nudges < MAX_NUDGES) {
                            lastBrokenConfig = text;
                            nudges++;
                            // The new prompt copies the earlier messages, adds the model's broken
                            // reply, then the repair request, so the model can see what it wrote.
                            final List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                            msgs.add(out);
                            msgs.add(new UserMessage(buildRepairPrompt(configError, bizType)));
                            prompt = new Prompt(msgs, options);
                            sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressFixConfig", "正在修正报表配置...")));
                            continue;
                        }
                        LOG.warn("[AI-Stream] 第 {} 轮 模型{}，结束循环", round,
                                text.equals(lastBrokenConfig) ? "原样重复了同一份不合法配置" : "多次催促仍未给出合法配置");
                        // Ends with the broken text. dispatchResult finds no executable config,
                        // sees the parse error, and sends the broken-config message.
                        finalText = text;
                        break;
                    }
                    // 图表生成不催促；其余未产出有效 designJson 时催促模型只输出 JSON
                    if (!"genChart".equals(bizType)
                            && SkillContext.getToolInfo() == null
                            && !hasDesignJson(text, bizType)
                            && nudges < MAX_NUDGES) {
                        // Nudges only when no tool left info in SkillContext, the text has no
                        // coercible design JSON, and budget remains. genChart replies are taken as
                        // they are, since they hold chart JSON and not a design.
                        nudges++;
                        LOG.info("[AI-Stream] 第 {} 轮 模型未产出有效 JSON，第 {}/{} 次催促重试", round, nudges, MAX_NUDGES);
                        final List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                        msgs.add(out);
                        msgs.add(new UserMessage(JSON_ONLY_PROMPT));
                        prompt = new Prompt(msgs, options);
                        sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressDesign", "正在设计报表...")));
                        continue;
                    }
                    // Plain text with no tool calls and no reason to nudge is the final answer.
                    // dispatchResult decides how to present it.
                    LOG.info("[AI-Stream] 第 {} 轮 模型返回最终文本（无工具调用），结束循环", round);
                    finalText = text;
                    break;
                }
            }

            // Runs after every normal loop exit: early break, round cap reached, or final text.
            // finalText may be null.
            dispatchResult(finalText, bizType, requirements, datasetStructure, sink, lastToolError);
        } catch (Exception ex) {
            // 客户端断开：向上抛出交给外层处理
            if (isClientDisconnect(ex)) {
                // Disconnects propagate so openStream can close quietly. Checked exceptions are
                // wrapped, since this method declares none.
                throw ex instanceof RuntimeException r ? r : new RuntimeException(ex);
            }
            LOG.error("[AI-Stream] 默认模式生成失败, bizType={}, err={}", bizType, ex.getMessage(), ex);
            // 带图片且模型不支持图片输入时给出明确提示
            if (!toMedia(images).isEmpty() && isImageUnsupported(ex)) {
                sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.noVision", "当前配置的大模型不支持图片输入（非多模态），无法「按图生成」。请在 application.yml 的 jeecg.jmreport.ai 改用支持视觉的模型（如 Gemini / qwen-vl / gpt-4o 等），或移除图片、改用纯文字描述生成。")));
                return;
            }
            if (isUnauthorized(ex)) {
                sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.apiKeyInvalid", "AI API Key 无效或已过期（HTTP 401），请检查 application.yml 中 jeecg.jmreport.ai.api-key 配置是否正确。")));
                return;
            }
            // Every other failure becomes the generic busy message, which the sink may drop if the
            // stream is already dead.
            sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.busy2", "AI 开小差了，请稍后再试")));
        } finally {
            // Runs on every path, early returns in the catch included, so each session logs its
            // totals and elapsed time once.
            LOG.info("[AI-Stream] 完成 bizType={}，用户={}，报表={}，输入token={}K，输出token={}K，总token={}K，耗时={}s",
                    bizType, aiUser, reportLabel,
                    String.format("%.2f", promptTokensTotal / 1000.0),
                    String.format("%.2f", completionTokensTotal / 1000.0),
                    String.format("%.2f", (promptTokensTotal + completionTokensTotal) / 1000.0),
                    String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0));
        }
    }

    /**
     * 讨论模式：自由问答，不生成报表配置。
     * AI 可多轮调用 skillTools，直到输出纯文本回复。
     */
    private void runDiscussion(org.springframework.ai.chat.model.ChatModel chatModel,
            String requirements, String datasetStructure,
            java.util.function.Consumer<JSONObject> sink, String aiUser, String reportLabel, long startMs) {
        // Token totals are local to discussion mode. The caller's counters stay unused on this
        // path.
        long promptTokensTotal = 0L;
        long completionTokensTotal = 0L;
        try {
            // 模板上下文
            final Map<String, String> vars = buildPromptVars(requirements, datasetStructure);
            // Discussion mode always fetches the current design, whatever the bizType, so answers
            // can refer to the open report.
            vars.put("currentDesign", fetchCurrentDesign());

            // 加载 discussReport 模板 + skillMd 前缀
            final String[] tpl = promptLoader.load("discussReport");
            String systemText = promptLoader.render(tpl[0], vars);
            final String userText = promptLoader.render(tpl[1], vars);

            final String skillMd = skillLoader.getSkillMarkdown();
            if (StringUtils.hasText(skillMd)) {
                systemText = skillMd + "\n\n---\n\n" + systemText;
            }
            systemText = systemText + localeInstruction();

            // 只注册 skillTools，不注册 scriptTools
            final List<org.springframework.ai.tool.ToolCallback> toolCallbacks = Arrays.asList(ToolCallbacks.from(skillTools));
            // Only skillTools callbacks are registered, so the model cannot call script tools and
            // cannot create a report in this mode.
            final ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(toolCallbacks)
                    .internalToolExecutionEnabled(false)
                    .build();

            final List<Message> messages = new ArrayList<>();
            if (StringUtils.hasText(systemText)) {
                messages.add(new SystemMessage(systemText));
            }
            // No images are attached here. Discussion ignores uploaded images.
            messages.add(new UserMessage(userText));
            Prompt prompt = new Prompt(messages, options);

            sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressAnalyze", "正在分析...")));

            // 多轮循环：工具调用后继续，直到模型输出纯文本
            String text = null;
            int round = 0;
            // Post-increment as in the main loop: up to six model calls, each ending in text or in
            // another tool round.
            while (round++ < MAX_DISCUSS_ROUNDS) {
                final ChatResponse response = chatModel.call(prompt);
                // token 统计
                try {
                    if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                        Number p = response.getMetadata().getUsage().getPromptTokens();
                        Number c = response.getMetadata().getUsage().getCompletionTokens();
                        if (p != null) promptTokensTotal += p.longValue();
                        if (c != null) completionTokensTotal += c.longValue();
                    }
                } catch (Exception ignored) {
                }
                final AssistantMessage out = response.getResult().getOutput();
                // 无工具调用即为最终回复
                if (!out.hasToolCalls()) {
                    text = out.getText();
                    break;
                }
                for (AssistantMessage.ToolCall tc : out.getToolCalls()) {
                    sink.accept(buildEvent("progress", describeToolProgress(tc.name(), tc.arguments())));
                }
                // 执行工具调用，把结果带入下一轮
                final ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                prompt = new Prompt(ter.conversationHistory(), options);
            }

            // A null text, because six tool rounds ran out, and a blank reply both get the same
            // no-content error.
            if (!StringUtils.hasText(text)) {
                sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.noContent", "AI 未返回内容，请重试或换种问法")));
                return;
            }
            // 讨论模式：result 事件带 discuss=true + 纯文本回复
            final JSONObject result = buildEvent("result", text);
            result.put("discuss", true);
            result.put("text", text);
            sink.accept(result);
        } catch (Exception ex) {
            LOG.error("[AI-Stream] 讨论模式失败, err={}", ex.getMessage(), ex);
            sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.busy2", "AI 开小差了，请稍后再试")));
        } finally {
            LOG.info("[AI-Stream] 完成 bizType=discussReport，用户={}，报表={}，输入token={}K，输出token={}K，总token={}K，耗时={}s",
                    aiUser, reportLabel,
                    String.format("%.2f", promptTokensTotal / 1000.0),
                    String.format("%.2f", completionTokensTotal / 1000.0),
                    String.format("%.2f", (promptTokensTotal + completionTokensTotal) / 1000.0),
                    String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0));
        }
    }

    /**
     * 用 token 解析当前登录用户名；无 token、取不到或出错时返回 "unknown"。
     */
    private String resolveUsername(String token) {
        try {
            // A blank token skips the token client lookup. A lookup that throws or returns blank
            // text also yields unknown.
            if (!StringUtils.hasText(token)) {
                return "unknown";
            }
            final String user = JimuSpringContextUtils.getBean(JmReportTokenClient.class).getUsername(token);
            if (!StringUtils.hasText(user)) {
                return "unknown";
            }
            return user;
        } catch (Exception ex) {
            return "unknown";
        }
    }

    /**
     * 取当前租户 ID；获取失败返回 null。
     */
    private String resolveTenantId() {
        try {
            // Any failure yields null, and that null is passed into the usage context unchanged.
            return JimuSpringContextUtils.getBean(JmReportTokenClient.class).getTenantId();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 将 tool loop 的最终结果分发给前端：
     * <ul>
     *   <li>SkillContext 已记录创建结果 — 发 {@code result}（可带 dictInfo）</li>
     *   <li>工具只写了 info — 发 {@code info}</li>
     *   <li>createReport / editReport 文本里带配置 — 兜底执行</li>
     *   <li>genChart 模式 — 直接 addChart 给前端预览</li>
     *   <li>designJson 命中 — 发 {@code result}（可带图表）</li>
     *   <li>其余 — 发 info 或 error</li>
     * </ul>
     */
    private void dispatchResult(String finalText, String bizType, String requirements,
            String datasetStructure, java.util.function.Consumer<JSONObject> sink,
            String lastToolError) {
        // 报表已创建：把创建结果发给前端
        final JSONObject created = SkillContext.getCreatedReport();
        // The order of checks matters: a saved report beats tool info, tool info beats text
        // configs, and text configs beat plain text. Once a report is saved, the final text is
        // ignored.
        if (created != null) {
            final JSONObject result = buildEvent("result", JimuI18nUtils.get("jm.api.ai.reportGenerated", "已生成报表"));
            // Every field of the stored creation result is copied onto the event next to type and
            // message, and may replace them if the result has keys of the same name.
            result.putAll(created);
            // 自建字典信息放进 dictInfo 字段
            final String toolInfoRaw = SkillContext.getToolInfo();
            // Tool info in this branch is treated as dictionary output and condensed by
            // summarizeDictInfo. Reused dictionary names are shown only when no new dictionary was
            // recorded.
            if (toolInfoRaw != null) {
                result.put("dictInfo", summarizeDictInfo(toolInfoRaw));
            } else {
                // 未自建字典但记录了复用的字典名时同样展示
                final String queried = SkillContext.getReusedDictNames();
                if (queried != null) {
                    result.put("dictInfo", JimuI18nUtils.getAndReplace("jm.api.ai.dictUsed", "已使用已有字典：{0}", queried));
                }
            }
            sink.accept(result);
            return;
        }

        // 工具只写了 info（未生成报表）：把 info 返回给前端展示
        final String toolInfo = SkillContext.getToolInfo();
        // Tool info without a saved report is shown as it is, flagged noChange when a tool
        // reported that nothing was modified.
        if (toolInfo != null) {
            final JSONObject infoEvt = buildEvent("info", toolInfo);
            // 未做改动时标记 noChange
            if (SkillContext.isNoChange()) {
                infoEvt.put("noChange", true);
            }
            sink.accept(infoEvt);
            return;
        }

        // 模型把完整配置写在文本里时兜底执行
        if (REPORT_BIZ_TYPES.contains(bizType)) {
            // A null finalText gives null here, so a loop that ended on the round cap goes on to
            // the parse check and then to the tool error.
            final String cfg = extractDesignJson(finalText);
            if (cfg != null) {
                sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressCreate", "正在创建报表...")));
                // The tool's return text is used only for error reporting. Success is judged by
                // whether SkillContext now holds a created report.
                final String toolResult = scriptTools.createReportFromConfig(cfg);
                final JSONObject created2 = SkillContext.getCreatedReport();
                if (created2 != null) {
                    final JSONObject result = buildEvent("result", JimuI18nUtils.get("jm.api.ai.reportGenerated", "已生成报表"));
                    result.putAll(created2);
                    sink.accept(result);
                } else {
                    // 执行失败：有工具返回就回显原因，否则给通用提示
                    LOG.warn("[AI-Stream] 兜底执行模型输出的配置失败：{}", truncate(toolResult, 300));
                    sink.accept(buildEvent("error", StringUtils.hasText(toolResult)
                            ? formatToolError(toolResult)
                            : JimuI18nUtils.get("jm.api.ai.configExecFail", "AI 生成的报表配置执行失败，请重试或简化需求")));
                }
                return;
            }
            // 非法 JSON 配置不执行，提示用户
            final String configError = jsonParseError(finalText);
            if (configError != null) {
                LOG.warn("[AI-Stream] 模型给的配置不是合法 JSON，未执行：{}；原文(截断)={}",
                        truncate(configError, 200), truncate(finalText, 500));
                sink.accept(buildEvent("error", brokenConfigMessage(bizType)));
                return;
            }
        }

        // 没有最终文本：把最后一次工具报错反馈给用户
        if (!StringUtils.hasText(finalText)) {
            sink.accept(buildEvent("error", formatToolError(lastToolError)));
            return;
        }

        // 图表模式：finalText 为图表 JSON，直接 addChart
        if ("genChart".equals(bizType)) {
            generateChartOnly(finalText, datasetStructure, sink);
            return;
        }

        // Design JSON must be non-blank and begin with { after trimming. hasDesignJson in the loop
        // applies the same rule.
        final JSONObject coerced = ReportJsonCoercer.coerce(finalText, bizType);
        final String designJson = coerced != null ? coerced.getString("designJson") : null;
        if (StringUtils.hasText(designJson) && designJson.trim().charAt(0) == '{') {
            final JSONObject result = buildEvent("result", JimuI18nUtils.get("jm.api.ai.reportGenerated", "已生成报表"));
            result.put("designJson", designJson);
            // 需求带图表关键词时顺带生成一份图表（失败只是没有图表）
            if (hasChartKeyword(requirements)) {
                sink.accept(buildEvent("progress", JimuI18nUtils.get("jm.api.ai.progressChart", "正在生成图表...")));
                final JSONObject chartPayload = buildChartPayload(requirements, datasetStructure);
                // The chart payload is attached only when buildChartPayload succeeded, and only
                // then is the message changed to mention the chart.
                if (chartPayload != null) {
                    result.put("chart", chartPayload);
                    result.put("message", JimuI18nUtils.get("jm.api.ai.designAndChart", "已生成报表设计与图表"));
                }
            }
            sink.accept(result);
            return;
        }

        // 兜底：finalText 没有 designJson。像执行结果的文本直接展示给用户，
        // 否则按未完成任务处理，提示用户重试。
        final boolean looksLikeAction = finalText.contains("http")
                || finalText.contains("成功")
                || finalText.contains("已生成")
                || finalText.contains("已创建");
        // Substring heuristics: text containing http or one of the success words is shown as info,
        // cut to its first 1000 characters. Anything else is treated as a failed design.
        if (looksLikeAction) {
            sink.accept(buildEvent("info", finalText.length() > 1000 ? finalText.substring(0, 1000) : finalText));
        } else {
            LOG.warn("[AI-Stream] 未解析出合法 designJson, bizType={}, raw(截断)={}",
                    bizType, finalText.substring(0, Math.min(finalText.length(), 500)));
            // A JSON-shaped refusal such as {"error":"..."} gives its reason text. Otherwise the
            // user gets the generic no-design message.
            final String reason = extractErrorReason(finalText);
            sink.accept(buildEvent("error", StringUtils.hasText(reason)
                    ? JimuI18nUtils.getAndReplace("jm.api.ai.noDesignReason", "AI 未输出有效的报表设计：{0}", reason)
                    : JimuI18nUtils.get("jm.api.ai.noDesign", "AI 未输出有效的报表设计，请重试或简化需求")));
        }
    }

    /**
     * 需求是否包含图表相关关键词
     */
    private static boolean hasChartKeyword(String req) {
        if (!StringUtils.hasText(req)) {
            return false;
        }
        // Chinese keywords are matched on the original text. The lowercased copy is used only for
        // the English words, so Chart and GRAPH both match.
        final String r = req.toLowerCase();
        // 中文关键词直接匹配；英文按小写匹配
        return req.contains("图表") || req.contains("折线") || req.contains("柱状")
                || req.contains("饼图") || req.contains("条形") || req.contains("趋势")
                || req.contains("统计图") || req.contains("关系图") || req.contains("网络图")
                || req.contains("散点") || req.contains("漏斗") || req.contains("雷达")
                || req.contains("仪表盘") || req.contains("象形")
                || r.contains("chart") || r.contains("graph");
    }

    /**
     * 需求带图表时顺带生成一份图表数据，生成失败返回 null（不影响表格结果）。
     */
    private JSONObject buildChartPayload(String requirements, String datasetStructure) {
        try {
            // Reuses the one-shot ChatClient path with the genChart template. The empty dbSource
            // makes resolveDbType use the default database, and the dataset structure fills the
            // ddl slot.
            final JSONObject cr = callAiService(
                    requirements, datasetStructure == null ? "" : datasetStructure, "", "genChart");
            final JSONObject chart = cr != null ? cr.getJSONObject("chart") : null;
            // A reply without a chart object or without chartType gives no chart at all, rather
            // than one half filled.
            if (chart == null || !chart.containsKey("chartType")) {
                return null;
            }
            // Dataset fields are written into the chart in place before addChart, so the same
            // object goes out as extData with the dataset type already set.
            applyDatasetType(chart, datasetStructure);
            final JSONObject chartObj = jmReportDesignService.addChart(chart.getString("chartType"));
            // addChart builds the base chart options from chartType alone. The model's series type
            // is then copied into the first series.
            applyChartSeriesType(chartObj, chart);
            final JSONObject p = new JSONObject();
            p.put("extData", chart);
            p.put("chartObj", chartObj);
            return p;
        } catch (Exception ex) {
            LOG.warn("[AI-Stream] 顺带生成图表失败（不影响表格）: {}", ex.getMessage());
            return null;
        }
    }

    /**
     * genChart 模式：finalText 即图表 JSON，直接调 addChart 生成图表配置给前端预览。
     * 解析失败通过 error 事件提示用户重试。
     */
    private void generateChartOnly(String finalText, String datasetStructure,
            java.util.function.Consumer<JSONObject> sink) {
        // Coercion failures are not caught here. They propagate into runAgentLoop's catch and
        // become the busy message, not the no-chart message below.
        final JSONObject coerced = ReportJsonCoercer.coerce(finalText, "genChart");
        final JSONObject chart = coerced != null ? coerced.getJSONObject("chart") : null;
        if (chart == null || !chart.containsKey("chartType")) {
            LOG.warn("[AI-Stream] 未解析出图表配置, raw(截断)={}",
                    finalText.substring(0, Math.min(finalText.length(), 500)));
            sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.noChart", "AI 未输出有效的图表配置，请重试或简化需求")));
            return;
        }
        // Runs outside the try. It only looks up and writes JSON fields, and its own parsing
        // errors are caught inside findDatasetNode.
        applyDatasetType(chart, datasetStructure);
        try {
            // Failures from the design service are caught and shown as the chart-failed message.
            final JSONObject chartObj = jmReportDesignService.addChart(chart.getString("chartType"));
            // 把 seriesTypeData 写到 chartObj.series[0].typeData
            applyChartSeriesType(chartObj, chart);
            final JSONObject payload = new JSONObject();
            payload.put("extData", chart);
            payload.put("chartObj", chartObj);
            final JSONObject result = buildEvent("result", JimuI18nUtils.get("jm.api.ai.chartGenerated", "已生成图表"));
            result.put("chart", payload);
            sink.accept(result);
        } catch (Exception ex) {
            LOG.error("[AI-Stream] 生成图表失败, err={}", ex.getMessage(), ex);
            sink.accept(buildEvent("error", JimuI18nUtils.get("jm.api.ai.chartFail", "生成图表失败，请稍后再试")));
        }
    }

    /** 数据集 type -> 图表 dataType 映射 */
    private static final Map<String, String> DATA_TYPE_BY_CODE = new HashMap<String, String>() {{
        // Initialised through an anonymous HashMap subclass. Codes missing from the map, and a
        // dataset with no type, both fall back to sql in applyDatasetType.
        put("0", "sql");
        put("1", "api");
        put("2", "javabean");
        put("3", "json");
        put("5", "sql");
    }};

    /** 创建报表的工具名 */
    private static final String CREATE_REPORT_TOOL = "createReportFromConfig";
    /** 模型没有有效输出时兜底给用户的提示 */
    private static final String NO_OUTPUT_MESSAGE = "AI 未输出有效内容，请重试或简化需求";

    /**
     * 按 datasetStructure 中与 dbCode 对应的数据集，给 chart 回写 dataType/dataId/apiStatus。
     */
    private void applyDatasetType(JSONObject extData, String datasetStructure) {
        if (extData == null) return;
        // The chart's dbCode is matched against the code field of each dataset entry. No match
        // leaves the chart unchanged.
        final JSONObject ds = findDatasetNode(datasetStructure, extData.getString("dbCode"));
        if (ds == null) return;
        final String type = ds.getString("type");
        // Example: type "1" gives api, so dataType is api, apiStatus is "1" and isCustomPropName
        // is true. Type "5" gives sql. A missing type is read as "0".
        final String dataType = DATA_TYPE_BY_CODE.getOrDefault(
                type != null ? type : "0", "sql");
        extData.put("dataType", dataType);
        // 写入数据源 ID
        extData.put("dataId", ds.getString("dbId"));
        // apiStatus is set to "1" on both branches. Only the api branch also adds
        // isCustomPropName.
        if ("api".equals(dataType)) {
            // API 类型额外标记 isCustomPropName
            extData.put("apiStatus", "1");
            extData.put("isCustomPropName", true);
        } else {
            extData.put("apiStatus", "1");
        }
    }

    /**
     * seriesTypeData 为非空数组时写入 chartObj.series[0].typeData。
     */
    private void applyChartSeriesType(final JSONObject chartObj, final JSONObject extData) {
        if (chartObj == null || extData == null) return;
        final Object st = extData.get("seriesTypeData");
        // Returns without doing anything unless seriesTypeData is a non-empty JSON array. A plain
        // string or object there is ignored.
        if (!(st instanceof JSONArray) || ((JSONArray) st).isEmpty()) return;
        final JSONArray series = chartObj.getJSONArray("series");
        if (series == null || series.isEmpty()) return;
        final JSONObject first = series.getJSONObject(0);
        // Only the first series is changed. The array is stored by reference, so it is shared
        // between extData and chartObj.
        if (first != null) first.put("typeData", st);
    }

    /**
     * 按 dbCode 从 datasetStructure（一维数组或二维数组）里找到数据集条目
     */
    private JSONObject findDatasetNode(String datasetStructure, String dbCode) {
        if (!StringUtils.hasText(datasetStructure) || !StringUtils.hasText(dbCode)) return null;
        try {
            // Parsing failures, including a structure that is a JSON object and not an array, are
            // logged and give null.
            final JSONArray arr = JSON.parseArray(datasetStructure);
            for (int i = 0; i < arr.size(); i++) {
                final Object el = arr.get(i);
                JSONObject node = null;
                if (el instanceof JSONObject) {
                    node = (JSONObject) el;
                } else if (el instanceof JSONArray inner
                        && !inner.isEmpty() && inner.get(0) instanceof JSONObject) {
                    node = (JSONObject) inner.get(0);
                }
                // The first entry whose code matches is returned. Later duplicates are ignored.
                if (node != null && dbCode.equals(node.getString("code"))) return node;
            }
        } catch (Exception ex) {
            LOG.warn("[AI] 解析 datasetStructure 失败，跳过图表数据集类型纠正: {}", ex.getMessage());
        }
        return null;
    }

    /** 构造 prompt 模板变量：用户需求、数据集结构、空 dbtype/currentDesign。供主流程与讨论模式共用 */
    private Map<String, String> buildPromptVars(String requirements, String datasetStructure) {
        // The requirement text fills both content and question, the dataset structure fills ddl,
        // and dbtype and currentDesign start empty for the callers to override.
        final String safeReq = requirements == null ? "" : requirements;
        final Map<String, String> vars = new HashMap<>();
        vars.put("content", safeReq);
        vars.put("question", safeReq);
        vars.put("ddl", datasetStructure == null ? "" : datasetStructure);
        vars.put("dbtype", "");
        vars.put("currentDesign", "");
        return vars;
    }

    /**
     * 从 SkillContext 取 reportId/token，调 /jmreport/get/{id}
     * （选中非默认 sheet 时调 /jmreport/sheet/getSheetData），返回当前设计 JSON 字符串；失败返回空串。
     * 请求发往本服务自身的地址。
     */
    private String fetchCurrentDesign() {
        final String reportId = SkillContext.getReportId();
        // getBaseUrl gets a null request, because this runs on the stream thread where no request
        // is bound. The base URL stored in SkillContext is not used here.
        final String baseUrl = org.jeecg.modules.jmreport.desreport.util.JmReportUtil.getBaseUrl(null);
        final String token = SkillContext.getToken();
        if (!StringUtils.hasText(reportId) || !StringUtils.hasText(baseUrl)) {
            return "";
        }
        final String safeToken = token == null ? "" : token;
        // 去掉 baseUrl 尾部斜杠再拼 /jmreport，避免出现 //jmreport
        final String apiRoot = baseUrl.replaceAll("/+$", "") + "/jmreport";
        // 选中了具体 sheet 时只拉这一张
        final String selectedSheetId = SkillContext.getSelectedSheetId();
        try {
            // A sheet id of default, in any case, takes the whole-report path below. routeStream
            // already turns default into null, so this also covers other callers.
            if (StringUtils.hasText(selectedSheetId) && !"default".equalsIgnoreCase(selectedSheetId)) {
                // reportId and sheetId are appended to the query string as they are, without URL
                // encoding.
                final String url = apiRoot + "/sheet/getSheetData?reportId=" + reportId + "&sheetId=" + selectedSheetId;
                // The token goes under both header names, so the call passes whichever header the
                // server reads.
                final String resp = RestClient.create().get().uri(url)
                        .header("X-Access-Token", safeToken)
                        .header("token", safeToken)
                        .retrieve()
                        .body(String.class);
                final JSONObject r = JSON.parseObject(resp);
                final JSONObject result = r == null ? null : r.getJSONObject("result");
                // For a single sheet, the whole result object is returned as JSON. For the whole
                // report, only its jsonStr field is returned.
                return result == null ? "" : result.toJSONString();
            }
            // 默认 sheet：取整份报表的 jsonStr
            final String url = apiRoot + "/get/" + reportId;
            final String resp = RestClient.create().get().uri(url)
                    .header("X-Access-Token", safeToken)
                    .header("token", safeToken)
                    .retrieve()
                    .body(String.class);
            final JSONObject r = JSON.parseObject(resp);
            final JSONObject result = r == null ? null : r.getJSONObject("result");
            final String jsonStr = result == null ? null : result.getString("jsonStr");
            return jsonStr == null ? "" : jsonStr;
        } catch (Exception e) {
            // Any HTTP or parse failure becomes an empty string, so the currentDesign placeholder
            // renders empty and the session goes on.
            LOG.warn("[AI] 拉取当前报表设计失败 reportId={} sheetId={}: {}", reportId, selectedSheetId, e.getMessage());
            return "";
        }
    }

    // ==================== Tool 进度提示 ====================

    /** 把 tool 名 + 简单参数映射成给前端的 loading 文案 */
    private static String describeToolProgress(String toolName, String argsJson) {
        if (toolName == null) {
            return JimuI18nUtils.get("jm.api.ai.toolThinking", "正在思考...");
        }
        // Known tool names map to fixed progress messages. Unknown names are put into a generic
        // processing message.
        switch (toolName) {
            case "listSkillReferences":
                return JimuI18nUtils.get("jm.api.ai.toolKnowledge", "正在梳理报表知识...");
            case "readSkillReference": {
                String file = null;
                try {
                    if (StringUtils.hasText(argsJson)) {
                        // Only readSkillReference looks at its arguments. A bad or missing
                        // fileName falls back to the generic reference message.
                        file = JSON.parseObject(argsJson).getString("fileName");
                    }
                } catch (Exception ignored) {
                    // 参数解析失败不影响流程
                }
                return StringUtils.hasText(file)
                        ? JimuI18nUtils.getAndReplace("jm.api.ai.toolReadFile", "正在查阅资料：{0}", file)
                        : JimuI18nUtils.get("jm.api.ai.toolReadRefs", "正在查阅参考资料...");
            }
            case "buildCellStyles":
                return JimuI18nUtils.get("jm.api.ai.toolStyles", "正在生成标准样式...");
            case "createDictionary":
                return JimuI18nUtils.get("jm.api.ai.toolDict", "正在处理数据字典...");
            case "createReportFromConfig":
                return JimuI18nUtils.get("jm.api.ai.progressCreate", "正在创建报表...");
            case "getTableColumns":
                return JimuI18nUtils.get("jm.api.ai.toolColumns", "正在查询表结构...");
            default:
                return JimuI18nUtils.getAndReplace("jm.api.ai.toolProcessing", "正在处理：{0}", toolName);
        }
    }

    /**
     * 把字典工具返回的文本整理成摘要：取第一个「。」之前、冒号之后的内容，
     * 按分号拆分，每项保留到第一个右括号为止，用「、」连接。
     */
    private static String summarizeDictInfo(String toolInfo) {
        // Only a full-width full stop after index 0 cuts the text. A leading one, or none at all,
        // keeps the whole text.
        final int dot = toolInfo.indexOf('。');
        final String core = dot > 0 ? toolInfo.substring(0, dot) : toolInfo;
        final int colon = core.indexOf('：');
        final int colonAscii = colon >= 0 ? colon : core.indexOf(':');
        // An ASCII colon is used when there is no full-width one. With neither, the whole core
        // counts as names.
        final String names = colonAscii >= 0 ? core.substring(colonAscii + 1).trim() : core;
        final String[] segs = names.split("[；;]");
        final StringBuilder label = new StringBuilder();
        for (String seg : segs) {
            final String s = seg.trim();
            final int cp = s.indexOf(')');
            // Example: "Created: a(x); b(y) more" gives names "a(x); b(y) more", split into "a(x)"
            // and "b(y) more", cut after ), and joined as "a(x)、b(y)".
            final String one = cp >= 0 ? s.substring(0, cp + 1) : s;
            if (label.length() > 0) label.append("、");
            label.append(one);
        }
        return JimuI18nUtils.getAndReplace("jm.api.ai.dictCreated", "已自动创建字典：{0}", label);
    }

    /**
     * Every streamed event starts with this shape, and callers add keys such as discuss, noChange,
     * dictInfo, designJson or chart.
     */
    private static JSONObject buildEvent(String type, String message) {
        final JSONObject e = new JSONObject();
        e.put("type", type);
        e.put("message", message);
        return e;
    }

    /** 从模型文本解析 JSON，取 error/message/msg/reason/detail 中第一个非空字段作为错误原因 */
    private static String extractErrorReason(String finalText) {
        if (!StringUtils.hasText(finalText)) {
            return null;
        }
        try {
            // Parsed leniently, so a reply with extra text around a JSON object can still give a
            // reason. Non-JSON text falls to the catch.
            final JSONObject obj = ReportJsonCoercer.parseLenient(finalText);
            for (final String key : new String[]{"error", "message", "msg", "reason", "detail"}) {
                final String v = obj.getString(key);
                if (StringUtils.hasText(v)) {
                    // Keys are tried in the listed order and the first non-blank one wins. The
                    // value is cut to 500 characters.
                    return v.length() > 500 ? v.substring(0, 500) : v;
                }
            }
        } catch (Exception ignored) {
            // 非 JSON，按无原因处理
        }
        return null;
    }

    /** 把入参里的 images（List）转成非空字符串列表 */
    private static List<String> toStringList(Object raw) {
        final List<String> out = new ArrayList<>();
        // Anything other than a List, null included, gives an empty list. Entries are trimmed, and
        // null or blank ones are left out.
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o != null && StringUtils.hasText(o.toString())) {
                    out.add(o.toString().trim());
                }
            }
        }
        return out;
    }

    /** 把入参里的 selectedCell（row/col 或 ri/ci）转成内部用 row/col 的 JSONObject；未选中返回 null */
    private static JSONObject toCell(Object raw) {
        // A row key that is present wins over ri even when its value is null. Example:
        // {"ri":"3","ci":-1} gives row 3 and col 0.
        if (raw instanceof java.util.Map<?, ?> map) {
            final Integer row = toInteger(map.containsKey("row") ? map.get("row") : map.get("ri"));
            final Integer col = toInteger(map.containsKey("col") ? map.get("col") : map.get("ci"));
            // A missing, non-numeric or negative row means no selection. A bad column only falls
            // back to 0.
            if (row == null || row < 0) {
                return null;
            }
            final JSONObject cell = new JSONObject();
            cell.put("row", row);
            cell.put("col", col == null || col < 0 ? 0 : col);
            return cell;
        }
        return null;
    }

    /**
     * 归一化前端传入的 sheetId："default" / "undefined" / "null" / 空 统一成 null。
     */
    private static String normalizeSheetId(Object raw) {
        if (raw == null) {
            return null;
        }
        // Trimming comes first, so "  default " and " null" are also treated as no sheet.
        final String s = String.valueOf(raw).trim();
        if (s.isEmpty() || "default".equalsIgnoreCase(s) || "undefined".equalsIgnoreCase(s) || "null".equalsIgnoreCase(s)) {
            return null;
        }
        return s;
    }

    /**
     * uploadedFiles 入参：前端传 JSON 数组字符串或 List，统一输出为 JSON 字符串；空则返回 null
     */
    private static String toJsonArrayString(Object raw) {
        if (raw == null) {
            return null;
        }
        // A non-empty List is serialised as it is. An empty one is treated the same as no uploads.
        if (raw instanceof java.util.List) {
            if (((java.util.List<?>) raw).isEmpty()) {
                return null;
            }
            return JSON.toJSONString(raw);
        }
        if (raw instanceof String) {
            final String s = (String) raw;
            // Only strings that begin with [ with no leading whitespace are parsed. Any other
            // string gives null.
            if (!s.startsWith("[")) {
                return null;
            }
            final JSONArray arr = JSON.parseArray(s);
            return arr == null || arr.isEmpty() ? null : arr.toJSONString();
        }
        return null;
    }

    private static Integer toInteger(Object v) {
        // Numeric types are truncated by intValue, so 2.7 becomes 2.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        // Only optional-minus digit strings are accepted, so "3" works while " 3" and "3.0" give
        // null.
        if (v instanceof String && ((String) v).matches("-?\\d+")) {
            return Integer.parseInt((String) v);
        }
        return null;
    }

    /**
     * 构造按图还原提示段：有图片时告诉模型图片数量与还原要求；无图片返回空串。
     */
    private static String imageNote(int imageCount) {
        // Zero or negative counts give an empty string, and the template is rendered as if no
        // image note existed.
        if (imageCount <= 0) {
            return "";
        }
        return "⚠️【本次为按图还原，最高优先】用户上传了 " + imageCount + " 张图片，图片是第一信息源。"
                + "必须忠实还原图片中的标题、文号、表头、字段顺序、每一行文字与数字、合并单元格、下划线/填空线、分组合计、落款印章与整体版式；"
                + "先按「类型判定三步」判断它属于哪类报表再逐元素还原。严禁用示例/模板字段名替换图片真实内容，严禁生成与图片无关的报表。"
                + "若你无法看清或根本没收到图像，必须直接输出 {\"error\":\"未能识别图片内容，请上传更清晰的图片或改用文字描述\"}，不要编造任何报表。\n"
                + "\n";
    }

    /**
     * 把用户上传的图片解析为 Spring AI {@link Media}。
     * 支持 data:image/...;base64,xxx 与 http(s) 图片 URL；其余形态跳过，解析失败的也只跳过该张。
     */
    private static List<Media> toMedia(List<String> images) {
        final List<Media> out = new ArrayList<>();
        if (images == null) {
            return out;
        }
        // Each image is parsed on its own, so one bad entry does not drop the others. The result
        // keeps the input order.
        for (String img : images) {
            final Media m = parseImage(img);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    private static Media parseImage(String img) {
        if (!StringUtils.hasText(img)) {
            return null;
        }
        final String s = img.trim();
        try {
            // Data URLs are decoded in memory. Anything other than a data URL or an http(s) URL is
            // skipped.
            if (s.startsWith("data:")) {
                final int comma = s.indexOf(',');
                if (comma < 0) {
                    return null;
                }
                // The part between "data:" and the comma holds the media type. For
                // "data:image/png;base64,AAAA" this is "image/png;base64", which gives image/png.
                final String meta = s.substring(5, comma);
                // data:image/png;base64 或 data:image/jpeg；mime 为空时按 jpeg
                final String mimeStr = meta.contains(";") ? meta.substring(0, meta.indexOf(';')) : meta;
                // An empty media type, as in "data:,xyz", defaults to image/jpeg. The payload is
                // always decoded as Base64, whether or not the ;base64 marker is there.
                final MimeType mimeType = StringUtils.hasText(mimeStr)
                        ? MimeTypeUtils.parseMimeType(mimeStr) : MimeTypeUtils.IMAGE_JPEG;
                // Invalid Base64 or an unparsable media type throws. The catch below logs it and
                // skips only this image.
                final byte[] bytes = Base64.getDecoder().decode(s.substring(comma + 1));
                return Media.builder().mimeType(mimeType).data(new ByteArrayResource(bytes)).build();
            }
            if (s.startsWith("http://") || s.startsWith("https://")) {
                // Only a .png ending gives image/png. Every other http(s) URL is labelled
                // image/jpeg, whatever its real format.
                final MimeType mimeType = s.toLowerCase().endsWith(".png")
                        ? MimeTypeUtils.IMAGE_PNG : MimeTypeUtils.IMAGE_JPEG;
                // Remote images are passed on as a URI. They are not downloaded here, so the model
                // provider has to fetch them.
                return Media.builder().mimeType(mimeType).data(URI.create(s)).build();
            }
            // 其他形态跳过
            return null;
        } catch (Exception e) {
            LOG.warn("[AI-Stream] 图片解析失败，已跳过该张：{}", e.getMessage());
            return null;
        }
    }

    /** 是否为 provider 返回 401（API Key 无效/已过期） */
    private static boolean isUnauthorized(Throwable e) {
        // Walks the whole cause chain. A link counts only if its class name matches one of the two
        // exception names and its message contains 401.
        for (Throwable t = e; t != null; t = t.getCause()) {
            final String cn = t.getClass().getName();
            if (cn.contains("NonTransientAiException") || cn.contains("HttpClientErrorException")) {
                final String msg = t.getMessage();
                if (msg != null && msg.contains("401")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否为当前模型不支持图片输入：异常链中某条消息提到 image_url，
     * 且含 unknown variant / deserialize / expected `text` / not support / unsupported / invalid 之一。
     */
    private static boolean isImageUnsupported(Throwable e) {
        // Lowercases each message in the chain. It needs image_url plus at least one of the
        // rejection phrases, so a message with only one of them does not match.
        for (Throwable t = e; t != null; t = t.getCause()) {
            final String msg = t.getMessage();
            if (msg != null) {
                final String m = msg.toLowerCase();
                if (m.contains("image_url") && (m.contains("unknown variant") || m.contains("deserialize")
                        || m.contains("expected `text`") || m.contains("not support")  || m.contains("unsupported")  || m.contains("invalid"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String truncate(String text, int max) {
        if (text == null) return "";
        // Whitespace runs become single spaces before measuring. For example, with max 5, "a\n
        // bcdefgh" becomes "a bcdefgh" and is cut to "a bcd" plus a suffix giving the total length
        // of 9.
        final String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() <= max ? oneLine : oneLine.substring(0, max) + "...(共" + oneLine.length() + "字)";
    }

    /** 多语言：中文（默认）回空串；非中文注入语言指令，使 AI 文本回复落到用户 locale（工具 JSON/SQL 不翻译）。 */
    private static String localeInstruction() {
        // With i18n disabled, no language instruction is added, whatever the locale.
        if (!JimuI18nUtils.isEnabled()) return "";
        // With no locale context on this thread, the configured default language is used, with
        // underscores turned into hyphens, so en_US becomes the tag en-US.
        Locale locale = LocaleContextHolder.getLocaleContext() == null
                ? Locale.forLanguageTag(JimuI18nUtils.getDefaultLang().replace('_', '-'))
                : LocaleContextHolder.getLocale();
        // Chinese, in any region, adds nothing, because the templates are already written for it.
        if (locale == null || "zh".equalsIgnoreCase(locale.getLanguage())) return "";
        // The English display name plus the tag, for example French（fr-FR）, tells the model which
        // language to reply in.
        String language = locale.getDisplayLanguage(Locale.ENGLISH) + "（" + locale.toLanguageTag() + "）";
        return "\n\n---\n\n【回复语言】用户界面语言是 " + language
                + "。你回复给用户的所有说明、方案、提问和总结都必须使用该语言；"
                + "报表中新生成的标题、表头等文字跟随用户需求所使用的语言。"
                + "工具调用参数（JSON 字段名、数据集编码、SQL、表达式）保持原样，不要翻译。";
    }

    /** 响应是 JSON 字符串字面量（首尾为双引号）时解码为普通字符串，否则原样返回；null 返回空串 */
    static String unwrapJsonString(final String responseData) {
        if (responseData == null) {
            return "";
        }
        final String s = responseData.trim();
        // Only trimmed text of at least two characters that starts and ends with a double quote is
        // decoded. Anything else, JSON objects included, is returned without the trim.
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) {
            return responseData;
        }
        try {
            final Object v = JSON.parse(s);
            // "\"ok\"" decodes to ok. If the quoted text parses to something other than a string,
            // or fails to parse, the original input comes back.
            return v instanceof String ? (String) v : responseData;
        } catch (Exception ignored) {
            // 解析失败，原样返回
            return responseData;
        }
    }

    /** 取对话历史中最后一条工具响应消息，无则 null */
    private static ToolResponseMessage lastToolResponse(final java.util.List<Message> history) {
        // Scans backwards, so only the newest tool response message counts, the one from the round
        // just run.
        for (int i = history.size() - 1; i >= 0; i--) {
            if (history.get(i) instanceof ToolResponseMessage) {
                return (ToolResponseMessage) history.get(i);
            }
        }
        return null;
    }

    /**
     * 取最后一条工具响应中 createReportFromConfig 的返回内容；没有则返回 null。
     */
    static String extractCreatedConfig(final java.util.List<Message> history) {
        final ToolResponseMessage last = lastToolResponse(history);
        if (last == null) {
            return null;
        }
        // Returns the first createReportFromConfig response in that message, unwrapped from a JSON
        // string literal. An empty reply gives empty text, not null.
        for (final ToolResponseMessage.ToolResponse r : last.getResponses()) {
            if (CREATE_REPORT_TOOL.equals(r.name())) {
                return unwrapJsonString(r.responseData());
            }
        }
        return null;
    }

    /** 一轮所有工具调用的指纹（名称 + 参数 concat），用于识别「用同一份配置原样重试」 */
    static String toolCallSignature(final java.util.List<org.springframework.ai.chat.messages.AssistantMessage.ToolCall> calls) {
        final StringBuilder sb = new StringBuilder();
        for (final org.springframework.ai.chat.messages.AssistantMessage.ToolCall tc : calls) {
            // The signature depends on order: the same calls in a different order count as a
            // different attempt.
            sb.append(tc.name()).append('|').append(tc.arguments()).append('\n');
        }
        return sb.toString();
    }

    /**
     * 工具执行失败的提示文案：回显失败原因并截断到 300 字；
     * 无原因时给「AI 未输出有效内容」提示。
     */
    static String formatToolError(final String toolError) {
        // Null or blank input gives the generic no-output message, which is not wrapped or
        // truncated.
        String msg = toolError == null ? "" : toolError.trim();
        if (msg.isEmpty()) {
            return JimuI18nUtils.get("jm.api.ai.noOutput", "AI 未输出有效内容，请重试或简化需求");
        }
        // Any detail after this known prefix is dropped, so the user sees only the short message.
        if (msg.startsWith("配置不是合法 JSON，请检查后重试。")) {
            msg = "配置不是合法 JSON，请检查后重试。";
        }
        // Messages that already start with the creation-failed prefix are kept as they are. All
        // others are wrapped in the execution-failed template.
        if (!msg.startsWith("报表创建失败")) {
            msg = JimuI18nUtils.getAndReplace("jm.api.ai.execFail", "AI 执行失败：{0}", msg);
        }
        // For example, a 350-character message is cut to 300 characters and an ellipsis.
        return msg.length() <= 300 ? msg : msg.substring(0, 300) + "…";
    }

    /** 打印本轮所有工具调用的返回结果（截断） */
    private static void logToolResponses(final int round, final java.util.List<Message> history) {
        // Logs each response in the newest tool response message, unwrapped and cut to 300
        // characters.
        final ToolResponseMessage last = lastToolResponse(history);
        if (last == null) {
            return;
        }
        for (final ToolResponseMessage.ToolResponse r : last.getResponses()) {
            LOG.info("[AI-Stream] 第 {} 轮 工具返回 <- {} 结果={}", round, r.name(),
                    truncate(unwrapJsonString(r.responseData()), 300));
        }
    }

    /**
     * Used only before any background task or heartbeat exists, so no other writer can compete and
     * no lock is taken. IO failures are ignored.
     */
    private static void sendEvent(SseEmitter emitter, JSONObject event) {
        try {
            emitter.send(SseEmitter.event().data(event.toJSONString()));
        } catch (IOException ex) {
            // 客户端已断开连接，事件丢弃不影响主流程
        }
    }

    /**
     * 是否为客户端断开引起的异常：按异常类名（ClientAbortException / AsyncRequestNotUsableException）
     * 或消息（broken pipe、connection reset 等）识别。
     */
    private static boolean isClientDisconnect(final Throwable e) {
        // Walks the whole cause chain, matching class names first and then lowercased message
        // fragments, including the Chinese text some systems use for a reset connection.
        for (Throwable t = e; t != null; t = t.getCause()) {
            final String cn = t.getClass().getName();
            if (cn.contains("ClientAbortException") || cn.contains("AsyncRequestNotUsableException")) {
                return true;
            }
            final String msg = t.getMessage();
            if (msg != null) {
                final String lower = msg.toLowerCase();
                if (lower.contains("broken pipe")
                        || lower.contains("connection reset")
                        || lower.contains("connection abort")
                        || lower.contains("已建立的连接被")
                        || lower.contains("responsebodyemitter has already completed")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** text 是否带有合法 designer JSON（含 designJson 且首字符为 {）；解析异常按无 JSON 处理 */
    private boolean hasDesignJson(final String text, final String bizType) {
        if (!StringUtils.hasText(text)) {
            return false;
        }
        try {
            // Uses the same coercion as dispatchResult, so a reply that passes here also gives a
            // result event there. Coercion errors count as no JSON.
            final JSONObject c = ReportJsonCoercer.coerce(text, bizType);
            final String dj = c != null ? c.getString("designJson") : null;
            return StringUtils.hasText(dj) && dj.trim().charAt(0) == '{';
        } catch (Exception ignored) {
            // 解析异常按无 JSON 处理
            return false;
        }
    }

    /** 解析数据库类型，dbSource 为空时取当前默认库 */
    private String resolveDbType(String dbSource) {
        try {
            // A blank or missing dbSource means the default database. Lookup failures give an
            // empty string, so the dbtype placeholder is empty.
            if (OkConvertUtils.isEmpty(dbSource)) {
                return DatabaseUtil.getDatabaseType();
            }
            return DatabaseUtil.getDatabaseTypeBySource(dbSource);
        } catch (Exception ex) {
            LOG.warn("[AI] 获取数据库类型失败, dbSource={}, err={}", dbSource, ex.getMessage());
            return "";
        }
    }
}
