package org.jeecg.modules.jmreport.ai.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import lombok.Generated;

import org.jeecg.modules.jmreport.ai.parser.AiResponseParser;
import org.jeecg.modules.jmreport.ai.conf.AgenticChatModelHolder;
import org.jeecg.modules.jmreport.ai.conf.JimuAiConfigBean;
import org.jeecg.modules.jmreport.ai.prompt.JimuAiPromptLoader;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.ai.skill.context.SkillContext;
import org.jeecg.modules.jmreport.ai.skill.resource.SkillDocLoader;
import org.jeecg.modules.jmreport.ai.skill.tools.JimuReportScriptTools;
import org.jeecg.modules.jmreport.ai.skill.tools.JimuReportSkillTools;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.content.Media;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.support.ToolCallbacks;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.stereotype.Service;
import org.springframework.util.MimeType;
import org.springframework.util.MimeTypeUtils;
import org.springframework.util.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 基于 Spring AI 的智能助手实现（{@code @Primary}）。
 *
 * <p>两条能力链路：</p>
 * <ul>
 *   <li><b>同步路径</b> {@link #callAiService}：用于智能补全 / SQL 生成 / 意图识别等轻量问答，
 *       响应经 {@code AiResponseNormalizer} 规整，失败抛 {@link JimuReportException}。</li>
 *   <li><b>流式路径</b> {@link #routeStream}：走 Spring AI 工具调用循环（{@link #runAgent}），
 *       工具通过 {@link JimuReportSkillTools} / {@link JimuReportScriptTools} 暴露为 Tool Callbacks，
 *       逐轮手动执行，模型输出的结果进入解析 / 建表逻辑。</li>
 * </ul>
 *
 * <p>流式路径 SSE 错误处理：内部异常转为 {@code {"type":"error","message":...}} 事件后正常 complete；
 * 其它推送中断走 completeWithError，客户端断连时直接关流。</p>
 */
@Primary
@Service("jimuSpringAiAssistantServiceImpl")
public class JimuAiAssistantServiceImpl implements IJimuAiAssistantService {

    /** 工具调用循环最大轮数 */
    private static final int MAX_ROUNDS = 8;

    /**
     * 兜底重试：模型若只输出「规划/说明文本」而未产出可落地内容（designJson），
     * 注入一条 UserMessage 要求仅输出 designer JSON 重试，最多 MAX_NUDGES 次。
     */
    private static final int MAX_NUDGES = 3;

    /** 讨论模式工具调用循环最大轮数 */
    private static final int MAX_DISCUSS_ROUNDS = 6;

    private static final String NUDGE_PROMPT =
            "停止输出任何计划、说明、分析或思路。"
                    + "现在只输出 designer JSON 本身："
                    + "第一个字符必须是 {，最后一个字符必须是 }，中间是合法 JSON，"
                    + "不要 ```代码块``` 包裹，不要任何中文说明文字。";

    /** 需要 Python 工具链、且允许模型直接返回 creator 配置的 bizType */
    private static final Set<String> CREATE_BIZ_TYPES = Set.of("createReport", "editReport");

    /** SSE 超时：30 分钟 */
    private static final long SSE_TIMEOUT_MS = 1800000L;

    /**
     * 从文本中截取首个 '{' 到最后一个 '}' 之间的 JSON，仅当其含 action / datasets / sheets 键时
     * 视为 creator 配置返回，否则返回 null。
     */
    private static String extractJson(String text) {
        if (!StringUtils.hasText(text)) return null;
        String s = text.trim();
        int start = s.indexOf('{');
        int end = s.lastIndexOf('}');
        if (start < 0 || end <= start) return null;
        String candidate = s.substring(start, end + 1);
        try {
            JSONObject o = JSON.parseObject(candidate);
            if (o != null && (o.containsKey("action") || o.containsKey("datasets") || o.containsKey("sheets"))) {
                return candidate;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(JimuAiAssistantServiceImpl.class);

    private static final ExecutorService STREAM_EXECUTOR =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "jimu-ai-stream");
                t.setDaemon(true);
                return t;
            });

    /** SSE 心跳间隔：模型长时间思考期间周期发注释事件，维持连接活跃 */
    private static final long HEARTBEAT_INTERVAL_MS = 10_000;

    /** 心跳专用调度线程（守护线程，与业务异步线程池隔离） */
    private static final ScheduledExecutorService HEARTBEAT_EXECUTOR =
            Executors.newScheduledThreadPool(2, r -> {
                Thread t = new Thread(r, "jimu-ai-heartbeat");
                t.setDaemon(true);
                return t;
            });

    @Autowired private JimuAiConfigBean jimuAiConfigBean;
    @Autowired private JimuAiPromptLoader promptLoader;
    @Autowired private SkillDocLoader skillLoader;
    @Autowired private JimuReportSkillTools skillTools;
    @Autowired private JimuReportScriptTools scriptTools;
    @Autowired private AgenticChatModelHolder agenticModelHolder;
    @Autowired private IJimuReportService jmReportDesignService;

    /** 未配置 AI 时可能没有此 bean，用 required=false 保证启动不挂，调用处快速失败 */
    @Autowired(required = false)
    private ChatClient chatClient;

    private final ToolCallingManager toolCallingManager = ToolCallingManager.builder().build();

    @Override
    public boolean isConfigured() {
        return this.chatClient != null;
    }

    /**
     * 阻塞调用大模型：按 {@code bizType} 取系统 + 用户两段 prompt 模板，用 {@code content/ddl/dbtype}
     * 变量渲染后同步调用，响应经 {@link AiResponseNormalizer} 规整为 JSONObject 返回。
     *
     * <p>异常统一抛 {@link JimuReportException}。</p>
     */
    @Override
    public JSONObject callAiService(String content, String ddl, String dbSource, String bizType) {
        if (this.chatClient == null) {
            throw new JimuReportException("AI 未配置，请在 application.yml 配置 jeecg.jmreport.ai 的 base-url/api-key/model");
        }

        Integer maxTokens = jimuAiConfigBean.getMaxTokens();
        if (maxTokens != null && ddl != null) {
            int limit = Math.max(0, maxTokens - 1000);
            if (ddl.length() > limit) {
                LOG.warn("[AI] ddl长度({})超过限制({})，已截断！",ddl.length(), limit);
                ddl = ddl.substring(0, limit);
            }
        }

        String[] tpl = promptLoader.load(bizType);
        String safeContent = content == null ? "" : content;
        Map<String, String> vars = new HashMap<>();
        vars.put("content", safeContent);
        // 别名：部分 prompt 用 {question}，部分用 {content}，同时注入兼容两种
        vars.put("question", safeContent);
        vars.put("ddl", ddl == null ? "" : ddl);
        vars.put("dbtype", resolveDbType(dbSource));
        String systemText = promptLoader.render(tpl[0], vars);
        String userText = promptLoader.render(tpl[1], vars);

        LOG.info("[AI] >>> 请求大模型 bizType={}, dbSource={}, model={}\n----- system -----\n{}\n----- user -----\n{}",
                bizType, dbSource, jimuAiConfigBean.getModel(), systemText, userText);

        String raw = callAi(systemText, userText);

        LOG.info("[AI] <<< 大模型原始响应 bizType={}:\n{}", bizType, raw);

        try {
            JSONObject result = AiResponseParser.parseForBizType(raw, bizType);
            // 意图识别：结合原始需求与 ddl 再核验模型判定
            if ("intentCheck".equals(bizType)) {
                result = AiResponseParser.normalizeIntent(result, content, ddl);
            }
            LOG.info("[AI] === 规整后结果 bizType={}: {}", bizType, result);
            return result;
        } catch (Exception e) {
            String preview = raw == null ? "null" : raw.substring(0, Math.min(raw.length(), 2000));
            LOG.error("[AI] 解析大模型响应失败, bizType={}, raw(截断)={}", bizType, preview, e);
            throw new JimuReportException("AI 开小差了，请稍后再试");
        }
    }

    /**
     * 纯粹的模型调用：返回原始文本响应，并记录 token 用量。
     *
     * @param systemText 系统提示（可为空）
     * @param userText   用户提示
     * @return 模型原始文本输出
     */
    @Override
    public String callAi(String systemText, String userText) {
        if (this.chatClient == null) {
            throw new JimuReportException("AI 未配置，请在 application.yml 配置 jeecg.jmreport.ai 的 base-url/api-key/model");
        }
        if (!StringUtils.hasText(userText)) {
            throw new JimuReportException("userText 不能为空");
        }
        try {
            ChatClient.ChatClientRequestSpec spec = this.chatClient.prompt();
            if (StringUtils.hasText(systemText)) {
                spec = spec.system(systemText);
            }
            ChatResponse response = spec.user(userText).call().chatResponse();
            try {
                long pt = 0, ct = 0;
                if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                    Number p = response.getMetadata().getUsage().getPromptTokens();
                    Number c = response.getMetadata().getUsage().getCompletionTokens();
                    if (p != null) pt = p.longValue();
                    if (c != null) ct = c.longValue();
                }
                String aiUser = "unknown";
                String username = JimuSpringContextUtils.getBean(JmReportTokenClient.class).getUsername();
                if (StringUtils.hasText(username)) {
                    aiUser = username;
                }
                String aiSource = resolveSource();
                LOG.info("\n==================== AI 用量统计 ====================\n" +
                         "[AI-Call] 来源={}，用户={}，输入token={}K，输出token={}K，总token={}K\n" +
                         "====================================================",
                    aiSource, aiUser, String.format("%.2f", pt/1000.0),
                    String.format("%.2f", ct/1000.0), String.format("%.2f", (pt+ct)/1000.0));
            } catch (Exception ignore) {}
            return response.getResult().getOutput().getText();
        } catch (Exception e) {
            LOG.error("[AI] 调用大模型失败, err={}", e.getMessage(), e);
            throw new JimuReportException("AI 开小差了，请稍后再试");
        }
    }

    /** 根据当前请求路径判定调用来源：大屏设计 / 报表设计 / 其它（返回路径本身） */
    private String resolveSource() {
        try {
            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            if (request == null) return "unknown";
            String uri = request.getRequestURI();
            if (!StringUtils.hasText(uri)) return "unknown";
            String lower = uri.toLowerCase();
            if (lower.contains("/jimubi") || lower.contains("/drag") || lower.contains("bigscreen") || lower.contains("/visual")) return "大屏";
            if (lower.contains("/jmreport")) return "报表";
            return uri;
        } catch (Exception e) {
            return "unknown";
        }
    }

    // ====================================================================
    // 流式路径：Spring AI 工具调用循环
    // ====================================================================

    public boolean isAgenticEnabled() {
        return this.agenticModelHolder != null && this.agenticModelHolder.isAvailable();
    }

    @Override
    @SuppressWarnings("unchecked")
    public SseEmitter routeStream(String bizType, Map<String, Object> params) {
        String datasetStructure = AiResponseParser.toText(params.get("datasetStructure"));
        // 空数据集的 "[]" 占位视为无数据集
        if ("[]".equals(datasetStructure)) {
            datasetStructure = "";
        }
        String requirements = AiResponseParser.toText(params.get("requirements"));
        String reportId = (String) params.get("reportId");
        List<String> images = toStringList(params.get("images"));
        // 轻量上下文：焦点单元格（兼容 ri/ci）与当前工作表
        JSONObject selectedCell = toCellPosition(params.get("selectedCell"));
        String selectedSheetId = normalizeSheetId(params.get("sheetId"));
        String uploadedFiles = toJsonArrayString(params.get("uploadedFiles"));
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // 关闭反向代理缓冲并禁用缓存，让 SSE 事件实时到达前端
        try {
            HttpServletResponse resp = JimuSpringContextUtils.getHttpServletResponse();
            if (resp != null) {
                resp.setHeader("X-Accel-Buffering", "no");
                resp.setHeader("Cache-Control", "no-cache");
            }
        } catch (Exception ignore) {}
        String token = request != null ? request.getHeader("X-Access-Token") : null;
        if (!StringUtils.hasText(token)) {
            try { token = JimuSpringContextUtils.getBean(JmReportTokenClient.class).getToken(); } catch (Exception ignored) {}
        }
        String baseUrl = JmReportUtil.getBaseUrl(request);
        String aiUser = resolveUser(token);
        String tenantId = currentTenantId();
        return startStream(bizType, requirements, datasetStructure, reportId, token, baseUrl, aiUser, tenantId, images, selectedCell, selectedSheetId, uploadedFiles);
    }

    /**
     * 从前端传入的选区对象提取焦点单元格位置 {@code {row, col}}（兼容 {@code ri}/{@code ci} 键名）。
     * 非 Map 或缺行信息返回 null。
     */
    private static JSONObject toCellPosition(Object raw) {
        if (!(raw instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) raw;
        Integer row = toInteger(m.containsKey("row") ? m.get("row") : m.get("ri"));
        Integer col = toInteger(m.containsKey("col") ? m.get("col") : m.get("ci"));
        if (row == null || row < 0) return null;
        JSONObject cell = new JSONObject();
        cell.put("row", row);
        // 缺列信息时焦点列缺省为首列
        cell.put("col", col != null && col >= 0 ? col : 0);
        return cell;
    }

    /** 归一化 sheetId：空 / "default" / "undefined" / "null" → null */
    private static String normalizeSheetId(Object raw) {
        if (raw == null) return null;
        String s = String.valueOf(raw).trim();
        if (s.isEmpty() || "default".equalsIgnoreCase(s) || "undefined".equalsIgnoreCase(s) || "null".equalsIgnoreCase(s)) {
            return null;
        }
        return s;
    }

    /** 把前端传入的文件列表（List / JSON 数组字符串）规整为 JSON 数组字符串，空则返回 null。 */
    private static String toJsonArrayString(Object raw) {
        if (raw == null) return null;
        if (raw instanceof List) {
            List<?> list = (List<?>) raw;
            if (list.isEmpty()) return null;
            return JSON.toJSONString(list);
        }
        if (raw instanceof String) {
            String s = (String) raw;
            if (s.startsWith("[")) {
                JSONArray arr = JSON.parseArray(s);
                return (arr == null || arr.isEmpty()) ? null : arr.toJSONString();
            }
        }
        return null;
    }

    private static Integer toInteger(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        if (v instanceof String && ((String) v).matches("-?\\d+")) return Integer.parseInt((String) v);
        return null;
    }

    /**
     * 有图片时注入 prompt 的按图还原指令（图片为第一信息源，要求忠实还原、禁止编造）；无图片返回空串。
     */
    private static String imageInstruction(int n) {
        if (n <= 0) return "";
        return "⚠️【本次为按图还原，最高优先】用户上传了 " + n + " 张图片，图片是第一信息源。"
                + "必须忠实还原图片中的标题、文号、表头、字段顺序、每一行文字与数字、"
                + "合并单元格、下划线/填空线、分组合计、落款印章与整体版式；"
                + "先按「类型判定三步」判断它属于哪类报表再逐元素还原。"
                + "严禁用示例/模板字段名替换图片真实内容，严禁生成与图片无关的报表。"
                + "若你无法看清或根本没收到图像，必须直接输出 "
                + "{\"error\":\"未能识别图片内容，请上传更清晰的图片或改用文字描述\"}，不要编造任何报表。\n\n";
    }

    public SseEmitter startStream(String bizType,
                                   String requirements,
                                   String datasetStructure,
                                   String reportId,
                                   String token,
                                   String baseUrl,
                                   String aiUser,
                                   String tenantId,
                                   List<String> images,
                                   JSONObject selectedCell,
                                   String selectedSheetId,
                                   String uploadedFiles) {
        SseEmitter emitter = new SseEmitter(SSE_TIMEOUT_MS);

        if (!isAgenticEnabled()) {
            sendEvent(emitter, buildEvent("error",
                    "AI助手未配置，请在 application.yml 中设置 jeecg.jmreport.ai.base-url、api-key 和 model"));
            emitter.complete();
            return emitter;
        }

        // 周期心跳：模型长时间无输出时发注释事件，维持连接活跃
        AtomicBoolean alive = new AtomicBoolean(true);
        ScheduledFuture<?> heartbeat = HEARTBEAT_EXECUTOR.scheduleAtFixedRate(() -> {
            if (!alive.get()) return;
            try {
                synchronized (emitter) {
                    if (alive.get()) emitter.send(SseEmitter.event().comment("hb"));
                }
            } catch (Exception e) {
                alive.set(false);
            }
        }, HEARTBEAT_INTERVAL_MS, HEARTBEAT_INTERVAL_MS, TimeUnit.MILLISECONDS);

        emitter.onTimeout(() -> {
            alive.set(false);
            heartbeat.cancel(false);
            LOG.warn("[AI-Stream] SSE 超时（{}ms），停止推送", SSE_TIMEOUT_MS);
            try { emitter.complete(); } catch (Exception ignored) {}
        });
        emitter.onError(throwable -> {
            alive.set(false);
            heartbeat.cancel(false);
        });
        emitter.onCompletion(() -> {
            alive.set(false);
            heartbeat.cancel(false);
        });

        STREAM_EXECUTOR.submit(() -> {
            SkillContext.setReportContext(reportId, token, baseUrl);
            SkillContext.setSelectedCell(selectedCell);
            SkillContext.setSelectedSheetId(selectedSheetId);
            SkillContext.setUserContext(aiUser, tenantId);
            SkillContext.setUserRequirements(requirements);
            if (org.springframework.util.StringUtils.hasText(uploadedFiles)) {
                SkillContext.setUploadedFiles(uploadedFiles);
            }

            try {
                Consumer<JSONObject> sink = event -> {
                    if (!alive.get()) return;
                    try {
                        synchronized (emitter) {
                            emitter.send(SseEmitter.event().data(event.toJSONString()));
                        }
                    } catch (IOException e) {
                        if (isClientDisconnect(e)) {
                            // 客户端断开不算错误：停止推送即可
                            alive.set(false);
                        } else {
                            throw new RuntimeException(e);
                        }
                    }
                };
                runAgent(bizType, requirements, datasetStructure, sink, aiUser, images);
                alive.set(false);
                heartbeat.cancel(false);
                synchronized (emitter) {
                    emitter.complete();
                }
            } catch (Exception e) {
                alive.set(false);
                heartbeat.cancel(false);
                if (isClientDisconnect(e)) {
                    // 前端中途关闭/刷新：不是生成失败，不走 completeWithError，直接关流
                    LOG.warn("[AI-Stream] 客户端已断开，停止推送（生成结果若已落库不受影响），bizType={}", bizType);
                    try { synchronized (emitter) { emitter.complete(); } } catch (Exception ignored) {}
                } else {
                    LOG.warn("[AI-Stream] SSE 推送中断: {}", e.getMessage());
                    synchronized (emitter) {
                        emitter.completeWithError(e);
                    }
                }
            } finally {
                // 清理本线程的会话上下文
                alive.set(false);
                heartbeat.cancel(false);
                SkillContext.clearAll();
            }
        });

        return emitter;
    }

    // ====================================================================
    // runAgent — Spring AI 工具调用循环
    // ====================================================================

    /**
     * Spring AI Function Calling 循环，逐轮执行。
     *
     * <p>每轮通过 {@link ToolCallingChatOptions} 注册 Skill / 脚本工具回调
     * （{@code internalToolExecutionEnabled=false}，由本方法手动执行）后调用模型；
     * 若返回 {@code ToolCall} 则向前端推送进度并经 {@link ToolCallingManager#executeToolCalls} 执行工具，
     * 直到报表已落库或模型返回纯文本，最多 {@value #MAX_ROUNDS} 轮。</p>
     *
     * <p>结果由 {@link #deliverResult} 下发。discussReport 走 {@link #runDiscussion}。
     * 异常兜底为 error 事件；客户端断连异常向上抛出。</p>
     */
    private void runAgent(String bizType, String requirements, String datasetStructure,
                          Consumer<JSONObject> sink, String aiUser, List<String> images) {
        ChatModel chatModel = this.agenticModelHolder.getChatModel();
        String reportLabel = SkillContext.getReportId();
        if (OkConvertUtils.isEmpty(reportLabel)) reportLabel = "正在新建的报表";
        long startMs = System.currentTimeMillis();
        long promptTokensTotal = 0L;
        long completionTokensTotal = 0L;
        LOG.info("[AI-Stream] 入口 bizType={}，用户={}，报表={}", bizType, aiUser, reportLabel);

        if ("discussReport".equals(bizType)) {
            runDiscussion(chatModel, requirements, datasetStructure, sink, aiUser, reportLabel, startMs);
            return;
        }

        // createReport/editReport 依赖 Python 工具，执行前先检测 Python 环境，不可用则提示并返回
        if (CREATE_BIZ_TYPES.contains(bizType)) {
            String pyErr = scriptTools.checkPythonEnv();
            if (pyErr != null) {
                LOG.warn("[AI-Stream] Python 环境不满足要求，bizType={} 终止：{}", bizType, pyErr);
                sink.accept(buildEvent("error", pyErr));
                return;
            }
        }

        try {
            Map<String, String> vars = buildVars(requirements, datasetStructure);
            List<Media> mediaList = toMediaList(images);
            vars.put("imageNote", imageInstruction(mediaList.size()));
            // editReport：注入当前设计、选中单元格与已上传文件
            if ("editReport".equals(bizType)) {
                vars.put("currentDesign", currentDesignJson());
                JSONObject sc = SkillContext.getSelectedCell();
                if (sc != null && sc.containsKey("row") && sc.containsKey("col")) {
                    int ri = sc.getIntValue("row");
                    int ci = sc.getIntValue("col");
                    // 列字母：0→A、27→AB
                    String letters = ci < 26
                            ? String.valueOf((char) ('A' + ci))
                            : "" + (char) ('A' + (ci / 26 - 1)) + (char) ('A' + (ci % 26));
                    vars.put("selectedCell", String.format(
                            "用户当前选中的单元格：rows[\"%d\"].cells[\"%d\"]（第%d行%s列）",
                            ri, ci, ri + 1, letters));
                } else {
                    vars.put("selectedCell", "");
                }
                String uf = SkillContext.getUploadedFiles();
                if (org.springframework.util.StringUtils.hasText(uf)) {
                    StringBuilder sb = new StringBuilder("\n[用户已上传文件]\n");
                    com.alibaba.fastjson.JSONArray files = com.alibaba.fastjson.JSON.parseArray(uf);
                    for (int i = 0; i < files.size(); i++) {
                        com.alibaba.fastjson.JSONObject f = files.getJSONObject(i);
                        sb.append("- ").append(f.getString("fileName"))
                          .append(" → 表名: ").append(f.getString("tableName"))
                          .append(", 数据源ID: ").append(f.getString("datasourceId")).append("\n");
                    }
                    sb.append("文件已上传到服务端，datasets.add 时使用 _fileSourceId 和 _fileTableName 引用。\n");
                    vars.put("uploadedFilesNote", sb.toString());
                } else {
                    vars.put("uploadedFilesNote", "");
                }
            }

            String[] tpl = promptLoader.load(bizType);
            String systemText = promptLoader.render(tpl[0], vars);
            String userText = promptLoader.render(tpl[1], vars);
            String skillMd = skillLoader.load();
            if (StringUtils.hasText(skillMd)) {
                systemText = skillMd + "\n\n---\n\n" + systemText;
            }

            List<ToolCallback> toolCallbacks =
                    Arrays.asList(ToolCallbacks.from(skillTools, scriptTools));
            ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(toolCallbacks)
                    .internalToolExecutionEnabled(false)
                    .build();

            List<Message> messages = new ArrayList<>();
            if (StringUtils.hasText(systemText)) {
                messages.add(new SystemMessage(systemText));
            }
            if (mediaList.isEmpty()) {
                messages.add(new UserMessage(userText));
            } else {
                // 多模态：随需求附带图片，需所用模型支持视觉；不支持时由下方兜底转成友好提示
                messages.add(UserMessage.builder().text(userText).media(mediaList).build());
                LOG.info("[AI-Stream] 多模态输入：随需求附带 {} 张图片（按图生成/还原）", mediaList.size());
            }
            Prompt prompt = new Prompt(messages, options);

            sink.accept(buildEvent("progress", "正在分析需求..."));

            int round = 0;
            int nudges = 0;
            String finalText = null;
            while (round++ < MAX_ROUNDS) {
                LOG.info("[AI-Stream] 第 {}/{} 轮 LLM 调用开始，bizType={}", round, MAX_ROUNDS, bizType);
                long roundMs = System.currentTimeMillis();
                ChatResponse response = chatModel.call(prompt);
                long roundPt = 0L, roundCt = 0L;
                try {
                    if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                        Number p = response.getMetadata().getUsage().getPromptTokens();
                        Number c = response.getMetadata().getUsage().getCompletionTokens();
                        if (p != null) { roundPt = p.longValue(); promptTokensTotal += roundPt; }
                        if (c != null) { roundCt = c.longValue(); completionTokensTotal += roundCt; }
                    }
                } catch (Exception ignore) {}
                AssistantMessage out = response.getResult().getOutput();
                LOG.info("[AI-Stream] 第 {} 轮 LLM 返回，耗时={}s，输入token={}，输出token={}，工具调用={}个",
                        round, String.format("%.2f", (System.currentTimeMillis()-roundMs)/1000.0), roundPt, roundCt,
                        out.hasToolCalls() ? out.getToolCalls().size() : 0);

                if (out.hasToolCalls()) {
                    for (AssistantMessage.ToolCall tc : out.getToolCalls()) {
                        LOG.info("[AI-Stream] 第 {} 轮 调用工具 -> {} 参数={}", round, tc.name(), truncateText(tc.arguments(), 500));
                        sink.accept(buildEvent("progress", describeToolCall(tc.name(), tc.arguments())));
                    }
                    // 记录工具执行耗时，便于定位慢工具
                    long toolMs = System.currentTimeMillis();
                    ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                    LOG.info("[AI-Stream] 第 {} 轮 工具执行完成，耗时={}s", round,
                            String.format("%.2f", (System.currentTimeMillis()-toolMs)/1000.0));
                    // 报表尚未落库：把工具结果回灌进入下一轮；已落库则提前结束循环
                    if (SkillContext.getCreatedResult() == null) {
                        prompt = new Prompt(ter.conversationHistory(), options);
                        sink.accept(buildEvent("progress", "正在设计报表..."));
                    } else {
                        LOG.info("[AI-Stream] 报表已生成并落库，第 {} 轮后提前结束工具循环", round);
                        finalText = null; // 结果由 deliverResult 从会话上下文取
                        break;
                    }
                    continue;
                }

                // 无工具调用 -> 最终回答
                String text = out.getText();
                if (CREATE_BIZ_TYPES.contains(bizType) && extractJson(text) != null) {
                    LOG.info("[AI-Stream] 第 {} 轮 模型直接返回 creator config（无工具调用），结束循环", round);
                    finalText = text;
                    break;
                }
                // 兜底：只产出计划/说明、未产出可落地内容 → 注入修正提示重试（最多 MAX_NUDGES 次）
                if (!"genChart".equals(bizType)
                        && SkillContext.getToolInfo() == null
                        && !hasDesignJson(text, bizType)
                        && nudges < MAX_NUDGES) {
                    nudges++;
                    LOG.info("[AI-Stream] 第 {} 轮 模型未产出有效 JSON，第 {}/{} 次催促重试",
                            round, nudges, MAX_NUDGES);
                    List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                    msgs.add(out);
                    msgs.add(new UserMessage(NUDGE_PROMPT));
                    prompt = new Prompt(msgs, options);
                    sink.accept(buildEvent("progress", "正在设计报表..."));
                    continue;
                }
                LOG.info("[AI-Stream] 第 {} 轮 模型返回最终文本（无工具调用），结束循环", round);
                finalText = text;
                break;
            }

            deliverResult(finalText, bizType, requirements, datasetStructure, sink);

        } catch (Exception e) {
            if (isClientDisconnect(e)) {
                // 客户端断开导致的异常向上抛，由 startStream 识别并直接关流
                throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
            }
            LOG.error("[AI-Stream] 默认模式生成失败, bizType={}, err={}", bizType, e.getMessage(), e);
            // 用户带图但当前模型不支持视觉 → 转成友好提示
            if (!toMediaList(images).isEmpty() && isImageUnsupported(e)) {
                sink.accept(buildEvent("error",
                        "当前配置的大模型不支持图片输入（非多模态），无法「按图生成」。请在 application.yml 的 "
                                + "jeecg.jmreport.ai 改用支持视觉的模型（如 Gemini / qwen-vl / gpt-4o 等），"
                                + "或移除图片、改用纯文字描述生成。"));
                return;
            }
            // 401 未授权：API Key 无效/过期 → 给出明确指引
            if (isUnauthorized(e)) {
                sink.accept(buildEvent("error",
                        "AI API Key 无效或已过期（HTTP 401），请检查 application.yml 中 jeecg.jmreport.ai.api-key 配置是否正确。"));
                return;
            }
            sink.accept(buildEvent("error", "AI 开小差了，请稍后再试"));
        } finally {
            LOG.info("[AI-Stream] 完成 bizType={}，用户={}，报表={}，输入token={}K，输出token={}K，总token={}K，耗时={}s",
                    bizType, aiUser, reportLabel,
                    String.format("%.2f", promptTokensTotal / 1000.0), String.format("%.2f", completionTokensTotal / 1000.0),
                    String.format("%.2f", (promptTokensTotal + completionTokensTotal) / 1000.0), String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0));
        }
    }

    /**
     * 讨论流（discussReport）：多轮 tool-calling（仅 Skill 工具），模型最终文本以 discuss=true 的 result 事件原文下发，不走 deliverResult
     */
    private void runDiscussion(ChatModel chatModel, String requirements, String datasetStructure,
                               Consumer<JSONObject> sink, String aiUser, String reportLabel, long startMs) {
        long promptTokensTotal = 0L, completionTokensTotal = 0L;
        try {
            Map<String, String> vars = buildVars(requirements, datasetStructure);
            vars.put("currentDesign", currentDesignJson());
            String[] tpl = promptLoader.load("discussReport");
            String systemText = promptLoader.render(tpl[0], vars);
            String userText = promptLoader.render(tpl[1], vars);
            String skillMd = skillLoader.load();
            if (StringUtils.hasText(skillMd)) {
                systemText = skillMd + "\n\n---\n\n" + systemText;
            }

            List<Message> messages = new ArrayList<>();
            if (StringUtils.hasText(systemText)) {
                messages.add(new SystemMessage(systemText));
            }
            messages.add(new UserMessage(userText));
            List<ToolCallback> toolCallbacks = Arrays.asList(ToolCallbacks.from(skillTools));
            ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(toolCallbacks).internalToolExecutionEnabled(false).build();
            Prompt prompt = new Prompt(messages, options);

            sink.accept(buildEvent("progress", "正在分析..."));
            String text = null;
            int round = 0;
            while (round++ < MAX_DISCUSS_ROUNDS) {
                ChatResponse response = chatModel.call(prompt);
                try {
                    if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                        Number p = response.getMetadata().getUsage().getPromptTokens();
                        Number c = response.getMetadata().getUsage().getCompletionTokens();
                        if (p != null) promptTokensTotal += p.longValue();
                        if (c != null) completionTokensTotal += c.longValue();
                    }
                } catch (Exception ignore) {}
                org.springframework.ai.chat.messages.AssistantMessage out = response.getResult().getOutput();
                if (!out.hasToolCalls()) {
                    text = out.getText();
                    break;
                }
                for (org.springframework.ai.chat.messages.AssistantMessage.ToolCall tc : out.getToolCalls()) {
                    sink.accept(buildEvent("progress", describeToolCall(tc.name(), tc.arguments())));
                }
                ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                prompt = new Prompt(ter.conversationHistory(), options);
            }
            if (!StringUtils.hasText(text)) {
                sink.accept(buildEvent("error", "AI 未返回内容，请重试或换种问法"));
                return;
            }
            // 讨论结果原文下发，不解析 designJson
            com.alibaba.fastjson.JSONObject discuss = buildEvent("result", text);
            discuss.put("discuss", true);
            discuss.put("text", text);
            sink.accept(discuss);
        } catch (Exception e) {
            LOG.error("[AI-Stream] 讨论模式失败, err={}", e.getMessage(), e);
            sink.accept(buildEvent("error", "AI 开小差了，请稍后再试"));
        } finally {
            LOG.info("[AI-Stream] 完成 bizType=discussReport，用户={}，报表={}，输入token={}K，输出token={}K，总token={}K，耗时={}s",
                    aiUser, reportLabel,
                    String.format("%.2f", promptTokensTotal / 1000.0), String.format("%.2f", completionTokensTotal / 1000.0),
                    String.format("%.2f", (promptTokensTotal + completionTokensTotal) / 1000.0), String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0));
        }
    }

    private String resolveUser(String token) {
        try {
            if (!StringUtils.hasText(token)) return "unknown";
            String u = JimuSpringContextUtils.getBean(JmReportTokenClient.class).getUsername(token);
            return StringUtils.hasText(u) ? u : "unknown";
        } catch (Exception e) { return "unknown"; }
    }

    private String currentTenantId() {
        try { return JimuSpringContextUtils.getBean(JmReportTokenClient.class).getTenantId(); }
        catch (Exception e) { return null; }
    }

    /**
     * 下发结果：优先取建表工具成功后暂存的设计；其次是工具暂存的说明信息；若模型直接返回
     * Creator 配置 JSON，走 createReportFromConfig 兜底；最后解析 designJson / 图表配置。
     */
    private void deliverResult(String finalText, String bizType, String requirements,
            String datasetStructure, Consumer<JSONObject> sink) {
        // 工具已建/改报表并暂存结果
        JSONObject created = SkillContext.getCreatedResult();
        if (created != null) {
            JSONObject result = buildEvent("result", "已生成报表");
            result.putAll(created);

            // 字典信息：新建了字典 / 复用了已有字典 / 无字典
            String toolInfoRaw = SkillContext.getToolInfo();
            if (toolInfoRaw != null) {
                result.put("dictInfo", buildDictLabel(toolInfoRaw));
            } else {
                String queried = SkillContext.getQueriedDicts();
                if (queried != null) {
                    result.put("dictInfo", "已使用已有字典：" + queried);
                }
            }
            sink.accept(result);
            return;
        }

        // 未落库但工具留下了说明信息：以 info 事件下发
        String toolInfo = SkillContext.getToolInfo();
        if (toolInfo != null) {
            JSONObject infoEvt = buildEvent("info", toolInfo);
            // 无结构变化标记
            if (SkillContext.isDictNoChange()) infoEvt.put("noChange", true);
            sink.accept(infoEvt);
            return;
        }

        if (CREATE_BIZ_TYPES.contains(bizType)) {
            String cfg = extractJson(finalText);
            if (cfg != null) {
                sink.accept(buildEvent("progress", "正在创建报表..."));
                scriptTools.createReportFromConfig(cfg);
                JSONObject created2 = SkillContext.getCreatedResult();
                if (created2 != null) {
                    JSONObject result = buildEvent("result", "已生成报表");
                    result.putAll(created2);
                    sink.accept(result);
                } else {
                    sink.accept(buildEvent("error", "AI 生成的报表配置执行失败，请重试或简化需求"));
                }
                return;
            }
        }

        if (!StringUtils.hasText(finalText)) {
            sink.accept(buildEvent("error", "AI 未输出有效内容，请重试或简化需求"));
            return;
        }

        // genChart：直接解析图表配置 JSON 下发 result，不走报表 designJson 解析
        if ("genChart".equals(bizType)) {
            deliverChart(finalText, datasetStructure, sink);
            return;
        }

        JSONObject coerced = AiResponseParser.parseForBizType(finalText, bizType);
        String designJson = coerced != null ? coerced.getString("designJson") : null;
        if (StringUtils.hasText(designJson) && designJson.trim().charAt(0) == '{') {
            JSONObject result = buildEvent("result", "已生成报表");
            result.put("designJson", designJson);
            // 需求含图表诉求 → 顺带生成图表一并下发；图表失败不影响表格交付
            if (requestsChart(requirements)) {
                sink.accept(buildEvent("progress", "正在生成图表..."));
                JSONObject chartPayload = buildChartPayload(requirements, datasetStructure);
                if (chartPayload != null) {
                    result.put("chart", chartPayload);
                    result.put("message", "已生成报表设计与图表");
                }
            }
            sink.accept(result);
            return;
        }

        // 文本像是操作结果说明 → info；否则视为未产出有效设计
        boolean looksLikeAction = finalText.contains("http") || finalText.contains("成功")
                || finalText.contains("已生成") || finalText.contains("已创建");
        if (looksLikeAction) {
            sink.accept(buildEvent("info", finalText.length() > 1000 ? finalText.substring(0, 1000) : finalText));
            return;
        }

        LOG.warn("[AI-Stream] 未解析出合法 designJson, bizType={}, raw(截断)={}",
                bizType, finalText.substring(0, Math.min(finalText.length(), 500)));
        String reason = extractErrorMessage(finalText);
        sink.accept(buildEvent("error", StringUtils.hasText(reason)
                ? "AI 未输出有效的报表设计：" + reason
                : "AI 未输出有效的报表设计，请重试或简化需求"));
    }

    /**
     * 需求是否含图表/可视化诉求（按图表品类关键词及 chart/graph 判定）。命中则表格生成后顺带生成图表。
     */
    private static boolean requestsChart(String req) {
        if (!StringUtils.hasText(req)) return false;
        String r = req.toLowerCase();
        return req.contains("图表") || req.contains("折线") || req.contains("柱状") || req.contains("饼图")
                || req.contains("条形") || req.contains("趋势") || req.contains("统计图")
                || req.contains("关系图") || req.contains("网络图") || req.contains("散点")
                || req.contains("漏斗") || req.contains("雷达") || req.contains("仪表盘")
                || req.contains("象形")
                || r.contains("chart") || r.contains("graph");
    }

    /**
     * 顺带生成图表：单独发起一次 genChart 调用，返回 {@code {extData, chartObj}}，
     * 或 null（生成失败，不影响表格交付）。
     */
    private JSONObject buildChartPayload(String requirements, String datasetStructure) {
        try {
            JSONObject cr = callAiService(requirements, datasetStructure == null ? "" : datasetStructure, "", "genChart");
            JSONObject chart = cr != null ? cr.getJSONObject("chart") : null;
            if (chart == null || !chart.containsKey("chartType")) return null;
            applyDatasetType(chart, datasetStructure);
            JSONObject chartObj = jmReportDesignService.addChart(chart.getString("chartType"));
            applySeriesType(chartObj, chart);
            JSONObject p = new JSONObject();
            p.put("extData", chart);
            p.put("chartObj", chartObj);
            return p;
        } catch (Exception e) {
            LOG.warn("[AI-Stream] 顺带生成图表失败（不影响表格）: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 图表需求分支（genChart）：解析图表配置（内层 {@code chart}），按 chartType 建出图表对象，
     * 组装 {@code {extData, chartObj}} 作为 result 下发。
     */
    @SuppressWarnings("unchecked")
    private void deliverChart(String finalText, String datasetStructure, Consumer<JSONObject> sink) {
        JSONObject coerced = AiResponseParser.parseForBizType(finalText, "genChart");
        JSONObject chart = coerced != null ? coerced.getJSONObject("chart") : null;
        if (chart == null || !chart.containsKey("chartType")) {
            LOG.warn("[AI-Stream] 未解析出图表配置, raw(截断)={}",
                    finalText.substring(0, Math.min(finalText.length(), 500)));
            sink.accept(buildEvent("error", "AI 未输出有效的图表配置，请重试或简化需求"));
            return;
        }
        applyDatasetType(chart, datasetStructure);
        try {
            JSONObject chartObj = jmReportDesignService.addChart(chart.getString("chartType"));
            applySeriesType(chartObj, chart);
            JSONObject payload = new JSONObject();
            payload.put("extData", chart);
            payload.put("chartObj", chartObj);
            JSONObject result = buildEvent("result", "已生成图表");
            result.put("chart", payload);
            sink.accept(result);
        } catch (Exception e) {
            LOG.error("[AI-Stream] 生成图表失败, err={}", e.getMessage(), e);
            sink.accept(buildEvent("error", "生成图表失败，请稍后再试"));
        }
    }

    /** 数据集类型码 → 图表 dataType */
    private static final Map<String, String> DATA_TYPE_BY_CODE = new HashMap<String, String>() {{
        put("0", "sql");
        put("1", "api");
        put("2", "javabean");
        put("3", "json");
        put("5", "sql");
    }};

    /**
     * 按 extData.dbCode 在 datasetStructure 中找到数据集，把其 dataType / dataId 写入 extData。
     */
    private void applyDatasetType(JSONObject extData, String datasetStructure) {
        if (extData == null) return;
        JSONObject ds = findDatasetNode(datasetStructure, extData.getString("dbCode"));
        if (ds == null) return;
        String type = ds.getString("type");
        String dataType = DATA_TYPE_BY_CODE.getOrDefault(type == null ? "0" : type, "sql");
        extData.put("dataType", dataType);
        extData.put("dataId", ds.getString("dbId"));
        // api 数据集额外标记 isCustomPropName=true
        if ("api".equals(dataType)) {
            extData.put("apiStatus", "1");
            extData.put("isCustomPropName", true);
        } else {
            extData.put("apiStatus", "1");
        }
    }

    /**
     * seriesTypeData 非空时，把它写到 chartObj.series[0].typeData；为空则不处理。
     */
    private void applySeriesType(JSONObject chartObj, JSONObject extData) {
        if (chartObj == null || extData == null) return;
        Object st = extData.get("seriesTypeData");
        if (!(st instanceof com.alibaba.fastjson.JSONArray) || ((com.alibaba.fastjson.JSONArray) st).isEmpty()) return;
        com.alibaba.fastjson.JSONArray series = chartObj.getJSONArray("series");
        if (series == null || series.isEmpty()) return;
        JSONObject first = series.getJSONObject(0);
        if (first != null) {
            first.put("typeData", st);
        }
    }

    /** 在 datasetStructure 中按 dbCode 找数据集节点（兼容顶层对象 / 嵌套数组首元素） */
    @SuppressWarnings("unchecked")
    private JSONObject findDatasetNode(String datasetStructure, String dbCode) {
        if (!StringUtils.hasText(datasetStructure) || !StringUtils.hasText(dbCode)) return null;
        try {
            com.alibaba.fastjson.JSONArray arr = JSON.parseArray(datasetStructure);
            for (int i = 0; i < arr.size(); i++) {
                Object el = arr.get(i);
                JSONObject node = null;
                if (el instanceof JSONObject) {
                    node = (JSONObject) el;
                } else if (el instanceof com.alibaba.fastjson.JSONArray) {
                    com.alibaba.fastjson.JSONArray inner = (com.alibaba.fastjson.JSONArray) el;
                    if (inner.isEmpty() || !(inner.get(0) instanceof JSONObject)) continue;
                    node = (JSONObject) inner.get(0);
                }
                if (node != null && dbCode.equals(node.getString("code"))) return node;
            }
        } catch (Exception e) {
            LOG.warn("[AI] 解析 datasetStructure 失败，跳过图表数据集类型纠正: {}", e.getMessage());
        }
        return null;
    }

    // ====================================================================
    // Prompt 渲染变量
    // ====================================================================

    private Map<String, String> buildVars(String requirements, String datasetStructure) {
        String safeReq = requirements == null ? "" : requirements;
        Map<String, String> vars = new HashMap<>();
        vars.put("content", safeReq);
        // 别名：部分 prompt 用 {question}
        vars.put("question", safeReq);
        vars.put("ddl", datasetStructure == null ? "" : datasetStructure);
        vars.put("dbtype", "");
        vars.put("currentDesign", "");
        return vars;
    }

    /**
     * 拉取当前报表（或当前工作表）的设计，注入提示词 {@code {currentDesign}}。
     *
     * <p>指定 sheetId 时请求 {@code /sheet/getSheetData}，返回 result 整体；否则请求
     * {@code /get/{reportId}} 并取 result 的 {@code jsonStr}。请求失败或缺少 reportId/baseUrl 返回空串。
     * 请求发往本服务自身的地址。</p>
     */
    private String currentDesignJson() {
        String reportId = SkillContext.getReportId();
        String baseUrl = JmReportUtil.getBaseUrl(null);
        String token = SkillContext.getToken();
        if (!StringUtils.hasText(reportId) || !StringUtils.hasText(baseUrl)) return "";
        String safeToken = token == null ? "" : token;
        String apiRoot = baseUrl.replaceAll("/+$", "") + "/jmreport";
        String selectedSheetId = SkillContext.getSelectedSheetId();
        try {
            String url;
            if (StringUtils.hasText(selectedSheetId) && !"default".equalsIgnoreCase(selectedSheetId)) {
                // 指定 sheet：返回该 sheet 的数据对象
                url = apiRoot + "/sheet/getSheetData?reportId=" + reportId
                        + "&sheetId=" + selectedSheetId;
                String resp = getWithToken(url, safeToken);
                JSONObject r = JSON.parseObject(resp);
                JSONObject result = r == null ? null : r.getJSONObject("result");
                return result == null ? "" : result.toJSONString();
            }
            // 未指定 sheet：取报表信息中的 jsonStr
            url = apiRoot + "/get/" + reportId;
            String resp = getWithToken(url, safeToken);
            JSONObject r = JSON.parseObject(resp);
            JSONObject result = r == null ? null : r.getJSONObject("result");
            String jsonStr = result == null ? null : result.getString("jsonStr");
            return jsonStr == null ? "" : jsonStr;
        } catch (Exception e) {
            LOG.warn("[AI] 拉取当前报表设计失败 reportId={} sheetId={}: {}",
                    reportId, selectedSheetId, e.getMessage());
            return "";
        }
    }

    /** GET with the user's token in the headers the report's routes read (RestTemplate on Boot 2.7). */
    private static String getWithToken(String url, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Access-Token", token);
        headers.set("token", token);
        return new RestTemplate().exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    // ====================================================================
    // 工具调用进度描述 / 字典标签
    // ====================================================================

    /** 把工具调用映射为用户可读的阶段文案，推给前端进度面板 */
    private static String describeToolCall(String toolName, String argsJson) {
        if (toolName == null) return "正在思考...";
        switch (toolName) {
            case "getTableColumns":
                return "正在查询表结构...";
            case "listSkillReferences":
                return "正在梳理报表知识...";
            case "readSkillReference":
                String file = null;
                try {
                    if (StringUtils.hasText(argsJson)) {
                        file = JSON.parseObject(argsJson).getString("fileName");
                    }
                } catch (Exception ignored) {
                }
                return StringUtils.hasText(file) ? ("正在查阅资料：" + file) : "正在查阅参考资料...";
            case "buildCellStyles":
                return "正在生成标准样式...";
            case "createDictionary":
                return "正在处理数据字典...";
            case "createReportFromConfig":
                return "正在创建报表...";
            default:
                return "正在处理：" + toolName;
        }
    }

    /**
     * 从 toolInfo 中提取字典条目，拼成「已自动创建字典：…、…」供前端显示。
     */
    private static String buildDictLabel(String toolInfo) {
        // 截掉第一个全角句号及之后的内容
        int dot = toolInfo.indexOf('。');
        String core = dot > 0 ? toolInfo.substring(0, dot) : toolInfo;
        // 取冒号后的部分
        int colon = core.indexOf('：');
        if (colon < 0) colon = core.indexOf(':');
        if (colon >= 0) core = core.substring(colon + 1).trim();
        // 按「；/;」切条，每条截到首个 ')'
        String[] segs = core.split("[；;]");
        StringBuilder label = new StringBuilder();
        for (String seg : segs) {
            String s = seg.trim();
            int cp = s.indexOf(')');
            if (cp >= 0) s = s.substring(0, cp + 1);
            if (label.length() > 0) label.append("、");
            label.append(s);
        }
        return "已自动创建字典：" + label;
    }

    // ====================================================================
    // SSE 事件构建 / 推送
    // ====================================================================

    private static JSONObject buildEvent(String type, String message) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("message", message);
        return event;
    }

    /**
     * 从 AI 原始输出中提取错误/说明文本（error/message/msg/reason/detail，最长 500 字）
     */
    private static String extractErrorMessage(String finalText) {
        if (!StringUtils.hasText(finalText)) return null;
        try {
            JSONObject obj = AiResponseParser.parseResponse(finalText);
            for (String k : new String[]{"error", "message", "msg", "reason", "detail"}) {
                String v = obj.getString(k);
                if (StringUtils.hasText(v)) return v.length() > 500 ? v.substring(0, 500) : v;
            }
            return null;
        } catch (Exception ignore) {
            return null;
        }
    }

    // ====================================================================
    // 入参类型容错
    // ====================================================================

    private static List<String> toStringList(Object raw) {
        List<String> out = new ArrayList<>();
        if (raw instanceof List) {
            for (Object o : (List<?>) raw) {
                if (o != null && StringUtils.hasText(o.toString())) {
                    out.add(o.toString().trim());
                }
            }
        }
        return out;
    }

    /**
     * 把前端传入的图片（data URI 或 http(s) URL）转成 Spring AI {@link Media} 列表，
     * 解析失败的就地跳过。
     */
    private static List<Media> toMediaList(List<String> images) {
        List<Media> out = new ArrayList<>();
        if (images == null) return out;
        for (String img : images) {
            Media m = parseImage(img);
            if (m != null) out.add(m);
        }
        return out;
    }

    /** 单张图片解析：data:<mime>;base64,... → 字节资源；http(s) URL → URI；其余丢弃 */
    private static Media parseImage(String img) {
        if (!StringUtils.hasText(img)) return null;
        String s = img.trim();
        try {
            if (s.startsWith("data:")) {
                int comma = s.indexOf(',');
                if (comma < 0) return null;
                String meta = s.substring(5, comma); // image/jpeg;base64
                String mimeStr = meta.contains(";") ? meta.substring(0, meta.indexOf(';')) : meta;
                MimeType mimeType = StringUtils.hasText(mimeStr)
                        ? MimeTypeUtils.parseMimeType(mimeStr) : MimeTypeUtils.IMAGE_JPEG;
                byte[] bytes = Base64.getDecoder().decode(s.substring(comma + 1));
                return Media.builder().mimeType(mimeType).data(new ByteArrayResource(bytes)).build();
            }
            if (s.startsWith("http://") || s.startsWith("https://")) {
                MimeType mimeType = s.toLowerCase().endsWith(".png")
                        ? MimeTypeUtils.IMAGE_PNG : MimeTypeUtils.IMAGE_JPEG;
                return Media.builder().mimeType(mimeType).data(URI.create(s)).build();
            }
        } catch (Exception e) {
            LOG.warn("[AI-Stream] 图片解析失败，已跳过该张：{}", e.getMessage());
        }
        return null;
    }

    /** 判定 401 未授权（API Key 无效/过期）：统一转友好提示，而非底层异常堆栈。 */
    private static boolean isUnauthorized(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String cn = t.getClass().getName();
            if (cn.contains("NonTransientAiException") || cn.contains("HttpClientErrorException")) {
                String msg = t.getMessage();
                if (msg != null && msg.contains("401")) return true;
            }
        }
        return false;
    }

    /** 判定是否「当前模型不支持图片输入」（非多模态）：供 catch 转友好提示，而非抛底层异常堆栈。 */
    private static boolean isImageUnsupported(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg == null) continue;
            String m = msg.toLowerCase();
            if (m.contains("image_url") && (m.contains("unknown variant") || m.contains("deserialize")
                    || m.contains("expected `text`") || m.contains("not support")
                    || m.contains("unsupported") || m.contains("invalid"))) {
                return true;
            }
        }
        return false;
    }

    private static String truncateText(String text, int max) {
        if (text == null) return "";
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() <= max ? oneLine
                : oneLine.substring(0, max) + "...(共" + oneLine.length() + "字)";
    }

    private static void sendEvent(SseEmitter emitter, JSONObject event) {
        try {
            emitter.send(SseEmitter.event().data(event.toJSONString()));
        } catch (IOException ignored) {
        }
    }

    /**
     * 判定异常是否源于客户端断开连接（前端中途关闭/刷新/断网）。
     *
     * <p>沿异常 cause 链匹配常见信号：{@code ClientAbortException}、
     * {@code AsyncRequestNotUsableException}、"ResponseBodyEmitter has already completed"，
     * 以及底层套接字的 "Broken pipe" / "Connection reset" / "Connection abort"
     * （含 Windows 中文报文「已建立的连接被…」）。</p>
     */
    private static boolean isClientDisconnect(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            String cn = t.getClass().getName();
            if (cn.contains("ClientAbortException")
                    || cn.contains("AsyncRequestNotUsableException")) {
                return true;
            }
            String msg = t.getMessage();
            if (msg == null) continue;
            String m = msg.toLowerCase();
            if (m.contains("broken pipe")
                    || m.contains("connection reset")
                    || m.contains("connection abort")
                    || m.contains("已建立的连接被")   // Windows 中文报文
                    || m.contains("responsebodyemitter has already completed")) {
                return true;
            }
        }
        return false;
    }

    /** 单轮输出是否含合法 designJson，用于 runAgent 兜底重试判定。 */
    private boolean hasDesignJson(String text, String bizType) {
        if (!StringUtils.hasText(text)) return false;
        try {
            JSONObject c = AiResponseParser.parseForBizType(text, bizType);
            String dj = c != null ? c.getString("designJson") : null;
            return StringUtils.hasText(dj) && dj.trim().charAt(0) == '{';
        } catch (Exception e) {
            return false;
        }
    }

    private String resolveDbType(String dbSource) {
        try {
            if (OkConvertUtils.isEmpty(dbSource)) {
                return ReportUtil2.getDatabaseType();
            }
            return ReportUtil2.getDatabaseTypeByCode(dbSource);
        } catch (Exception e) {
            LOG.warn("[AI] 获取数据库类型失败, dbSource={}, err={}", dbSource, e.getMessage());
            return "";
        }
    }
}
