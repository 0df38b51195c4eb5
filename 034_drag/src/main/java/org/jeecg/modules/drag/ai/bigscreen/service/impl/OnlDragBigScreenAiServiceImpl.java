/*
 * Drives an OpenAI-compatible chat model through a tool-calling loop that creates, modifies or
 * discusses a big-screen page. Generate and modify requests go through runSkillLoop, and
 * discussion goes through discussScreen. Each fills OnlDragBigScreenSkillContext before the first
 * model call and clears it in a finally block. The loop runs the tools itself and reads the
 * created page id and action result the tools leave in that context, then decides whether to
 * continue, nudge, extend its rounds or stop. The chat model is built once, on first use, from
 * jeecg.jmreport.ai.* properties.
 */
package org.jeecg.modules.drag.ai.bigscreen.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.ai.bigscreen.prompt.BigScreenAiPromptLoader;
import org.jeecg.modules.drag.ai.bigscreen.service.BigScreenAiIncompleteException;
import org.jeecg.modules.drag.ai.bigscreen.service.BigScreenNoChangeException;
import org.jeecg.modules.drag.ai.bigscreen.service.IOnlDragBigScreenAiService;
import org.jeecg.modules.drag.ai.bigscreen.skill.context.OnlDragBigScreenSkillContext;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenSkillLoader;
import org.jeecg.modules.drag.ai.bigscreen.skill.loader.BigScreenSkillReader;
import org.jeecg.modules.drag.ai.bigscreen.skill.tools.OnlDragBigScreenScriptTools;
import org.jeecg.modules.drag.ai.bigscreen.skill.tools.OnlDragBigScreenSkillTools;
import org.jeecg.modules.drag.ai.bigscreen.vo.ChatMsg;
import org.jeecg.modules.drag.entity.OnlDragPage;
import org.jeecg.modules.drag.service.IOnlDragPageService;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.SystemMessage;
import org.springframework.ai.chat.messages.ToolResponseMessage;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.model.tool.ToolCallingChatOptions;
import org.springframework.ai.model.tool.ToolCallingManager;
import org.springframework.ai.model.tool.ToolExecutionResult;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.retry.TransientAiException;
import org.springframework.ai.support.ToolCallbacks;
import org.springframework.ai.tool.ToolCallback;
import org.springframework.ai.tool.definition.ToolDefinition;
import org.springframework.ai.tool.metadata.ToolMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.support.RetryTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/**
 * 大屏 AI 生成 / 修改（基于 Spring AI + skill 工具调用循环）
 * <p>
 * 模型自己决定读哪份 references、调哪个工具；轮次在有效推进时可动态延长。
 */
@Slf4j
@Service("onlDragBigScreenAiServiceImpl")
public class OnlDragBigScreenAiServiceImpl implements IOnlDragBigScreenAiService {

    // ====== skill 工具调用循环上限 ======
    /** 默认轮次（复杂需求由 runSkillLoop 动态延长到 HARD_MAX_TOOL_ROUNDS；开启自动建表时直接用硬上限） */
    private static final int MAX_TOOL_ROUNDS = 12;
    /** 硬上限 */
    private static final int HARD_MAX_TOOL_ROUNDS = 20;
    /** 动态延长每次加的轮数 */
    private static final int ROUND_EXTENSION_STEP = 4;
    /** 模型未调用工具或已收尾后最多追加的 nudge 次数 */
    private static final int MAX_NUDGES = 3;
    /** 连续"工具调用报错且零推进"的轮数上限，达到即停止 */
    private static final int MAX_CONSECUTIVE_ERROR_ROUNDS = 3;
    /** modify 模式要求补建组件的 nudge 最多次数 */
    private static final int MAX_BUILD_VERIFY_NUDGES = 2;
    /** 讨论模式（discussBigScreen）工具调用的最大轮数 */
    private static final int MAX_DISCUSS_ROUNDS = 6;
    /** HTTP 连接超时（毫秒） */
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    /** HTTP 读超时（毫秒）——单次 LLM 调用等响应的最长时间 */
    private static final int READ_TIMEOUT_MS = 300_000;

    /**
     * Supplies every jeecg.jmreport.ai.* value read through prop(), looked up again on each call.
     */
    @Autowired
    private Environment env;

    /** 是否启用 AI 自动建表（默认 false；开启且需求提到建表时追加建表指令并保留 manageTable 工具） */
    @Value("${jeecg.jmreport.ai.autoTableEnabled:false}")
    private boolean autoTableEnabled;

    /**
     * Provides the SKILL.md text: the full version for modify runs and the generate version for
     * new screens. A blank result falls back to the system-fallback template.
     */
    @Autowired
    private BigScreenSkillLoader skillLoader;
    /**
     * Reads reference markdown by relative path. It is used both for preloading prompts and for
     * building the glossary vocabulary.
     */
    @Autowired
    private BigScreenSkillReader skillReader;
    /**
     * Resolves named prompt templates by key and renders them with variable maps.
     */
    @Autowired
    private BigScreenAiPromptLoader promptLoader;
    /**
     * Tool object offered to the model in both discussion runs and skill-loop runs.
     */
    @Autowired
    private OnlDragBigScreenSkillTools skillTools;
    /**
     * Offered only in the skill loop. It is also called directly for the text-spec fallback and
     * for listing a page's components in the build-verify nudge.
     */
    @Autowired
    private OnlDragBigScreenScriptTools scriptTools;

    // 懒加载：首次访问时再解析依赖
    @Lazy
    @Autowired
    private IOnlDragPageService onlDragPageService;
    /** 取 AI 执行者用户名用于日志 */
    @Lazy
    @Autowired(required = false)
    private JmReportTokenClient bigScreenTokenClient;

    /**
     * Runs the tool calls of a model response outside the model, because every options object here
     * disables internal tool execution. Its result carries the conversation history with the
     * assistant turn and the tool responses appended.
     */
    private final ToolCallingManager toolCallingManager = ToolCallingManager.builder().build();

    /**
     * Null until getChatModel builds it. It is volatile so the unlocked first read of the
     * double-checked lock sees a fully published instance.
     */
    private volatile ChatModel chatModel;

    // ====== glossary 组件词表 ======
    /** glossary.md 中反引号包裹的 JXxx 组件类型名 */
    private static final Pattern J_TYPE_PATTERN = Pattern.compile("`(J[A-Z][A-Za-z0-9]{2,})");

    /** 内置兜底组件词表（glossary 读取失败时仍能识别常见图表用语） */
    private static final Set<String> BUILTIN_COMPONENT_TERMS = new HashSet<>(Arrays.asList(
            "柱形图", "柱状图", "条形图", "折线图", "曲线图", "面积图", "饼图", "环形图", "玫瑰图", "雷达图",
            "散点图", "气泡图", "漏斗图",
            "仪表盘", "仪表图", "水球", "液球", "进度条", "进度图", "地图", "词云",
            "排行榜", "轮播", "表格", "列表", "滚动列表", "数据列表", "明细",
            "告警", "看板", "卡片", "图表", "组件", "可视化", "统计图",
            "时钟", "日历", "文字", "标题", "图片", "视频"));

    /**
     * Chinese component aliases, null until loadGlossaryComponentVocabulary fills them. Once set,
     * the set is never reloaded, even when glossary parsing failed.
     */
    private volatile Set<String> glossaryComponentTerms;
    /**
     * Lowercase JXxx type names from the glossary, filled in the same load as the aliases. The set
     * is empty when the glossary could not be read.
     */
    private volatile Set<String> glossaryComponentTypes;

    @Override
    public boolean isConfigured() {
        // Only checks that an API key property has text. It neither builds the model nor contacts
        // the service.
        return StringUtils.hasText(prop("api-key"));
    }

    @Override
    public String generateBigScreen(String requirements, String token, String baseUrl, Consumer<String> progress) {
        // A null page id selects generate mode in runSkillLoop, and no earlier conversation is
        // replayed.
        return runSkillLoop(requirements, token, baseUrl, null, null, progress);
    }

    @Override
    public String modifyBigScreen(String requirements, String pageId, String token, String baseUrl, Consumer<String> progress) {
        // Delegates with no history, so the prompt holds only the system text and the rendered
        // modify message.
        return modifyBigScreen(requirements, pageId, token, baseUrl, null, progress);
    }

    @Override
    public String modifyBigScreen(String requirements, String pageId, String token, String baseUrl,
                                  List<ChatMsg> history, Consumer<String> progress) {
        // Any page id with text selects modify mode. A blank or empty id runs as a new-screen
        // generation instead.
        return runSkillLoop(requirements, token, baseUrl, pageId, history, progress);
    }

    /**
     * 讨论模式：结合历史对话与当前大屏现状，与用户讨论大屏修改方案，返回模型的文本建议。
     *
     * <p>实现要点：
     * <ul>
     *   <li>ToolCallingChatOptions 仅注册 {@link OnlDragBigScreenSkillTools}。</li>
     *   <li>system prompt：SKILL.md（缺失时用 system-fallback）+ discuss-screen 提示词。</li>
     *   <li>若 pageId 有值：把该大屏的页面样式 + 组件清单拼到 system prompt 末尾。</li>
     *   <li>最多 {@link #MAX_DISCUSS_ROUNDS} 轮 LLM 调用。</li>
     * </ul>
     */
    @Override
    public String discussScreen(List<ChatMsg> history, String requirements, String pageId,
                                String token, String baseUrl, Consumer<String> progress) {
        // Checked before the context is filled, so a missing key throws with nothing to clear.
        if (!isConfigured()) {
            throw new IllegalStateException("AI未配置，无法讨论大屏方案");
        }
        ChatModel model = getChatModel();
        // 初始化上下文（与 runSkillLoop 共用）
        OnlDragBigScreenSkillContext.set(token, baseUrl, pageId);
        // Also keeps the raw requirement in the shared context. The finally block below clears
        // both.
        OnlDragBigScreenSkillContext.setUserPrompt(requirements);
        long startMs = System.currentTimeMillis();
        // AI 执行者用户名（仅用于日志，无则 unknown）
        String aiUser = resolveAiUser(token);
        // Everything after the context is filled sits inside this try, so the context is cleared
        // even when the model call or a tool throws.
        try {
            String skillMd = skillLoader.loadSkillMd();
            // The system text is the skill document, or the fallback template when that is blank,
            // followed by a separator and the discussion instructions.
            String system = (StringUtils.hasText(skillMd) ? skillMd : promptLoader.text("system-fallback"))
                    + "\n\n---\n" + promptLoader.text("discuss-screen");
            // 当前大屏现状摘要（pageId 有值时）
            String curDigest = buildCurrentScreenDigest(pageId);
            // The digest is empty when no page id is given, the page is missing or reading it
            // failed. In those cases the model discusses without the current layout.
            if (StringUtils.hasText(curDigest)) {
                system = system + curDigest;
            }
            // Only the skill tools are offered here, and they are not wrapped like the skill-loop
            // tools, so object-valued arguments reach them unchanged.
            List<ToolCallback> discussCallbacks = Arrays.asList(ToolCallbacks.from(skillTools));
            // 关闭框架内部工具循环，由外层逐轮执行工具并推送进度
            ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(discussCallbacks)
                    .internalToolExecutionEnabled(false)
                    .build();

            List<Message> messages = new ArrayList<>();
            messages.add(new SystemMessage(system));
            appendHistory(messages, history);
            // An empty message is replaced by a fixed request to continue from the earlier
            // conversation, so the prompt always ends with a user turn.
            messages.add(new UserMessage(StringUtils.hasText(requirements)
                    ? requirements : "（用户未输入内容，请基于上文继续给出大屏修改建议）"));

            Prompt prompt = new Prompt(messages, options);

            // Progress is optional; every use in this class checks it for null first.
            if (progress != null) progress.accept("正在思考大屏修改方案…");
            log.info("[BigScreen-AI] 开始讨论模式, 需求={}, pageId={}, 历史{}条",
                    requirements, pageId, history == null ? 0 : history.size());

            String finalText = null;
            int round = 0;
            // The post-increment lets round run from 1 to 6 inside the body. At most six model
            // calls are made, and the counter matches the step shown in the progress text.
            while (round++ < MAX_DISCUSS_ROUNDS) {
                ChatResponse response = model.call(prompt);
                AssistantMessage out = response.getResult().getOutput();
                // A reply without tool calls is taken as the final answer, even if its text is
                // blank.
                if (!out.hasToolCalls()) {
                    finalText = out.getText();
                    break;
                }
                if (progress != null) {
                    // Unlike the skill loop, one progress message is sent for each requested tool.
                    for (AssistantMessage.ToolCall tc : out.getToolCalls()) {
                        progress.accept(friendlyToolMsg(tc.name(), round, MAX_DISCUSS_ROUNDS));
                    }
                }
                // Executes the requested tools and continues from the returned history. That
                // history already holds the assistant turn and the tool results, so nothing is
                // appended by hand.
                ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                prompt = new Prompt(ter.conversationHistory(), options);
            }
            // Covers two cases: a blank final reply, and a loop that used all six rounds while
            // still calling tools, which leaves finalText null.
            if (!StringUtils.hasText(finalText)) {
                finalText = "（未能生成讨论建议，请换一种说法重试，或直接点「应用修改」让 AI 执行。）";
            }
            // 讨论模式用户用量日志
            log.info("[AI-Stream] 完成 bizType=discussBigScreen，耗时={}s，用户={}，大屏={}",
                    String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0),
                    aiUser, StringUtils.hasText(pageId) ? pageId : "未保存");
            return finalText;
        } finally {
            // Clears the shared context on every exit path, including exceptions from the model
            // call.
            OnlDragBigScreenSkillContext.clear();
        }
    }

    /**
     * Replays earlier turns in their given order. The role "assistant", in any letter case,
     * becomes an assistant message, and every other role (null included) becomes a user message.
     * Null entries and blank contents are dropped.
     */
    private void appendHistory(List<Message> messages, List<ChatMsg> history) {
        if (history == null || history.isEmpty()) {
            return;
        }
        for (ChatMsg m : history) {
            if (m == null || !StringUtils.hasText(m.getContent())) {
                continue;
            }
            if ("assistant".equalsIgnoreCase(m.getRole())) {
                messages.add(new AssistantMessage(m.getContent()));
            } else {
                messages.add(new UserMessage(m.getContent()));
            }
        }
    }

    /**
     * 把当前大屏（pageId 对应）的可读特征拼成 system prompt 段落，供讨论模式参考。
     *
     * <p>只做轻量摘要，不输出整份组件 JSON，只列：
     * <ul>
     *   <li>大屏名称 / 背景色 / 主题 / 形态；</li>
     *   <li>组件清单——一行一个：<code>[类型] 标题（主色 #xxx）</code>，主色取 option.customColor 首色或 option.color，
     *       标题按 config.option.title.text / config.chartData.value / componentName 依次兜底。</li>
     * </ul>
     * <p>组件多于 {@value #SUMMARY_MAX_COMPS} 个时仅列前 N 个。
     * 任何异常都降级为空串，不阻断讨论主流程。
     */
    private static final int SUMMARY_MAX_COMPS = 40;

    /**
     * Builds a Markdown section appended to the discussion system prompt. It returns an empty
     * string instead of throwing, so a read problem never stops the discussion.
     */
    private String buildCurrentScreenDigest(String pageId) {
        // No page id means no database read and no section.
        if (!StringUtils.hasText(pageId)) {
            return "";
        }
        try {
            // The page service is injected lazily, so this may be the call that first resolves it.
            OnlDragPage page = onlDragPageService.getById(pageId);
            if (page == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("\n\n---\n## 当前大屏现状（只读参考）\n");
            sb.append("> 以下是用户当前正在看的这块大屏的实际配置，请据此给出有针对性的修改方案；")
              .append("这只是现状参考，不代表你已经做了任何修改。\n");
            if (StringUtils.hasText(page.getName())) {
                sb.append("- 大屏名称：").append(page.getName()).append("\n");
            }
            // Collects only the style fields that have text. If none do, the page-style line is
            // left out entirely.
            StringBuilder pageStyle = new StringBuilder();
            if (StringUtils.hasText(page.getBackgroundColor())) {
                pageStyle.append("背景色 ").append(page.getBackgroundColor()).append("；");
            }
            if (StringUtils.hasText(page.getTheme())) {
                pageStyle.append("主题 ").append(page.getTheme()).append("；");
            }
            if (StringUtils.hasText(page.getStyle())) {
                pageStyle.append("形态 ").append(page.getStyle()).append("；");
            }
            if (pageStyle.length() > 0) {
                sb.append("- 页面样式：").append(pageStyle).append("\n");
            }
            // An empty list covers a blank template, unparsable JSON and a template with no typed
            // components alike.
            List<String> compLines = extractComponentDigest(page.getTemplate());
            if (compLines.isEmpty()) {
                sb.append("- 组件清单：（暂无组件或无法解析）\n");
            } else {
                // Example: 55 summary lines give the header "共 55 个，仅列前 40 个" followed by items 1
                // to 40. With 12 lines, the header shows only the count and all 12 are listed.
                int max = SUMMARY_MAX_COMPS;
                sb.append("- 组件清单（共 ").append(compLines.size()).append(" 个")
                  .append(compLines.size() > max ? "，仅列前 " + max + " 个" : "")
                  .append("）：\n");
                int n = Math.min(compLines.size(), max);
                for (int i = 0; i < n; i++) {
                    sb.append("  ").append(i + 1).append(". ").append(compLines.get(i)).append("\n");
                }
            }
            return sb.toString();
        } catch (Exception e) {
            log.warn("[BigScreen-AI] 讨论模式拼装当前大屏现状失败 pageId={}: {}", pageId, e.getMessage());
            return "";
        }
    }

    /**
     * 递归遍历组件树（含 JGroup elements 嵌套），抽出每个非 JGroup 组件的一行摘要。
     * 摘要格式：<code>[JBar] 标题（主色 #3eaef5）</code>
     */
    private List<String> extractComponentDigest(String template) {
        // Returns an empty list instead of null, so callers can test isEmpty without a null check.
        List<String> lines = new ArrayList<>();
        if (!StringUtils.hasText(template)) {
            return lines;
        }
        JSONArray arr;
        // The template must be a JSON array of components. Text that does not parse as one yields
        // no lines.
        try {
            arr = JSON.parseArray(template);
        } catch (Exception ignore) {
            return lines;
        }
        if (arr == null) {
            return lines;
        }
        for (int i = 0; i < arr.size(); i++) {
            JSONObject comp = arr.getJSONObject(i);
            // Null entries are skipped. Each remaining top-level entry is flattened by
            // collectComp.
            if (comp == null) {
                continue;
            }
            collectComp(comp, lines);
        }
        return lines;
    }

    /** 单组件 → 摘要行。JGroup 跳过自身，递归其 elements。 */
    private void collectComp(JSONObject comp, List<String> lines) {
        String type = comp.getString("component");
        // Groups add no line of their own. Their props may be an object or JSON text, and nested
        // groups are walked recursively through elements.
        if ("JGroup".equals(type)) {
            JSONObject props = asObject(comp.get("props"));
            JSONArray elements = props == null ? null : props.getJSONArray("elements");
            if (elements != null) {
                for (int i = 0; i < elements.size(); i++) {
                    JSONObject el = elements.getJSONObject(i);
                    if (el != null) {
                        collectComp(el, lines);
                    }
                }
            }
            return;
        }
        // Entries without a component type are skipped entirely, so they are not counted in the
        // summary.
        if (!StringUtils.hasText(type)) {
            return;
        }
        // config, option and title may each be stored as an object or as a JSON string, so every
        // level goes through asObject.
        JSONObject config = asObject(comp.get("config"));
        // 标题兜底链：config.option.title.text → config.chartData.value → componentName
        JSONObject option = config == null ? null : asObject(config.get("option"));
        String title = null;
        if (option != null) {
            JSONObject titleObj = asObject(option.get("title"));
            if (titleObj != null) {
                title = titleObj.getString("text");
            }
        }
        // Title fallback example: with no option.title.text but a chartData.value of "销售额", the
        // title is "销售额". With neither, componentName is used; if that is blank too, the line
        // shows "(未命名)".
        if (!StringUtils.hasText(title) && config != null) {
            JSONObject chartData = asObject(config.get("chartData"));
            if (chartData != null) {
                title = chartData.getString("value");
            }
        }
        if (!StringUtils.hasText(title)) {
            title = comp.getString("componentName");
        }
        // 主色：option.customColor[0] 优先，兜底 option.color
        String color = null;
        if (option != null) {
            Object cc = option.get("customColor");
            // The colour comes from customColor only when it is a non-empty array whose first
            // element is a string; otherwise option.color is tried.
            if (cc instanceof JSONArray && !((JSONArray) cc).isEmpty()) {
                Object first = ((JSONArray) cc).get(0);
                if (first instanceof String) {
                    color = (String) first;
                }
            }
            if (!StringUtils.hasText(color)) {
                color = option.getString("color");
            }
        }
        // Example: type JBar, title " 月度销量 " and customColor ["#3eaef5", …] give "[JBar] 月度销量（主色
        // #3eaef5）". The title is trimmed, and the colour part is omitted when no colour was
        // found.
        StringBuilder line = new StringBuilder();
        line.append("[").append(type).append("] ");
        line.append(StringUtils.hasText(title) ? title.trim() : "(未命名)");
        if (StringUtils.hasText(color)) {
            line.append("（主色 ").append(color).append("）");
        }
        lines.add(line.toString());
    }

    /**
     * Accepts an already parsed object or non-blank JSON text. Any other value, or text that fails
     * to parse, becomes null, so callers treat the field as absent.
     */
    private JSONObject asObject(Object o) {
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        if (o instanceof String && StringUtils.hasText((String) o)) {
            try {
                return JSON.parseObject((String) o);
            } catch (Exception ignore) {
                return null;
            }
        }
        return null;
    }

    /**
     * A single model call with no tools and no per-call options, so the model's default options
     * apply. The system message is omitted when blank.
     */
    @Override
    public String chatOnce(String system, String user) {
        List<Message> messages = new ArrayList<>();
        if (StringUtils.hasText(system)) {
            messages.add(new SystemMessage(system));
        }
        messages.add(new UserMessage(user));
        // No isConfigured check is made here; getChatModel throws IllegalStateException when no
        // API key is set.
        ChatResponse response = getChatModel().call(new Prompt(messages));
        return response.getResult().getOutput().getText();
    }

    // ===================== skill 工具调用循环 =====================

    private String runSkillLoop(String requirements, String token, String baseUrl, String appendPageId,
                                List<ChatMsg> history, Consumer<String> progress) {
        // Throws before any context is filled, so there is nothing to clear.
        if (!isConfigured()) {
            throw new IllegalStateException("AI未配置，无法生成大屏");
        }
        // 修改模式前置否决：输入没有明确修改意图（如单个数字、纯符号、单字）时不调用 AI、不改动大屏
        if (StringUtils.hasText(appendPageId) && isMeaninglessModifyInput(requirements)) {
            log.info("[BigScreen-AI] 修改输入无明确意图，跳过AI执行，不改动大屏: {}", requirements);
            throw new BigScreenNoChangeException("没看懂要怎么改大屏～请描述具体的修改需求，例如："
                    + "把背景换成科技深蓝、给柱状图绑销售数据集、整体配色换成蓝绿渐变。");
        }
        ChatModel model = getChatModel();
        OnlDragBigScreenSkillContext.set(token, baseUrl, appendPageId);
        // 保存原始用户意图
        OnlDragBigScreenSkillContext.setUserPrompt(requirements);
        // Start time for the completion log and the timing logs. The token totals below add up
        // every model call of this run.
        long startMs = System.currentTimeMillis();
        // ===== 用户用量日志：token 由本轮多次 LLM 调用累加 =====
        long promptTokensTotal = 0;
        long completionTokensTotal = 0;
        // Modify mode depends only on whether a page id with text was given. The same test sets
        // modify below.
        boolean bizTypeIsModify = StringUtils.hasText(appendPageId);
        String bizTypeLabel = bizTypeIsModify ? "modifyBigScreen" : "createBigScreen";
        String aiUser = resolveAiUser(token);
        try {
            boolean modify = StringUtils.hasText(appendPageId);
            // 修改走完整版 skill 文档，新建走生成版
            String skillMd = modify ? skillLoader.loadSkillMd() : skillLoader.loadSkillGenerateMd();
            // API-dataset mode applies only to new screens; in modify mode it is always false.
            boolean apiMode = !modify && isApiDatasetMode(requirements);
            // Needs both the autoTableEnabled property and one of the table-creation keywords in
            // the requirement. A null requirement never enables it.
            boolean autoCreateTable = autoTableEnabled && requirements != null
                    && (requirements.contains("自动建表") || requirements.contains("自动造表")
                    || requirements.contains("建表"));
            // The system prompt is built in this order: skill document (or fallback), tool
            // contract, mode-specific preloaded references and directive, then the table directive
            // when enabled.
            String system = (StringUtils.hasText(skillMd) ? skillMd : promptLoader.text("system-fallback"))
                    + "\n\n---\n" + promptLoader.text("tool-contract")
                    + (modify
                    ? buildModifyBoost(requirements)
                    : buildGenerateBoost(apiMode))
                    + (autoCreateTable ? "\n\n---\n" + renderAutoTableDirective() : "");

            // 意图提示（当前为空）
            String intentHint = "";
            // Modify mode wraps the requirement in the modify-user template together with the page
            // id and the empty intent hint. Generate mode sends the requirement text unchanged.
            String userText;
            if (modify) {
                Map<String, String> vars = new HashMap<>(4);
                vars.put("pageId", appendPageId);
                vars.put("intentHint", intentHint);
                vars.put("requirements", requirements);
                userText = promptLoader.render(promptLoader.text("modify-user"), vars);
            } else {
                userText = requirements;
            }

            // 为工具回调套一层参数预处理：把对象/数组参数转成 JSON 字符串
            List<ToolCallback> callbackList = new ArrayList<>(
                    wrapFixParamsJson(ToolCallbacks.from(skillTools, scriptTools)));
            // 未开启自动建表时不注册建表工具
            if (!autoCreateTable) {
                // The list is a mutable copy, so removeIf works. Without automatic table creation,
                // the model is never offered the manageTable tool.
                callbackList.removeIf(cb -> "manageTable".equals(cb.getToolDefinition().name()));
            }
            // Internal execution is off so this loop can run each round's tools itself, measure
            // progress between rounds and insert nudges.
            ToolCallingChatOptions options = ToolCallingChatOptions.builder()
                    .toolCallbacks(callbackList)
                    .internalToolExecutionEnabled(false)
                    .build();

            List<Message> messages = new ArrayList<>();
            messages.add(new SystemMessage(system));
            appendHistory(messages, history);
            // The requirement, or the rendered modify message, is always the last message, after
            // any replayed history.
            messages.add(new UserMessage(userText));
            Prompt prompt = new Prompt(messages, options);

            if (progress != null) progress.accept("正在分析需求…");
            log.info("[BigScreen-AI] 开始 skill 工具循环, 需求={}, appendPageId={}", requirements, appendPageId);

            // round counts model calls. nudges is shared by the text-only nudges and both one-time
            // completion checks, capped at MAX_NUDGES in total.
            int round = 0;
            int nudges = 0;
            // With automatic table creation the budget starts at the hard limit of 20 rounds.
            // Otherwise it starts at 12, which extension can raise up to 20.
            int maxRounds = autoCreateTable ? HARD_MAX_TOOL_ROUNDS : MAX_TOOL_ROUNDS;
            boolean completionChecked = false;   // 完成度自检仅触发一次
            // modify 模式下用户是否明确要求新增组件：是则收尾前核实组件确已建出
            boolean expectComponentBuild = requiresComponentBuild(requirements);
            // Allows at most two build-verify nudges per run, counted apart from nudges.
            int buildVerifyNudges = 0;
            // 连续报错短路：本轮前后 createdPageId / actionResult 都没变化且工具全部报错，计一次零推进失败，达阈值即停
            int consecutiveErrorRounds = 0;
            // Error text of the latest round without progress. It is quoted in the message when
            // the run is stopped.
            String lastToolError = null;

            // Every iteration consumes one round, including those that only send a nudge, because
            // the increment sits in this condition.
            while (round++ < maxRounds) {
                long roundStart = System.currentTimeMillis();
                log.info("[BigScreen-AI] 第{}/{}轮(apiMode={}) → 请求大模型中(本轮提示词约{}KB，等待返回结果)...",
                        round, maxRounds, apiMode, promptKb(prompt));
                // Transient and REST client failures are retried inside the model by the
                // RetryTemplate from getChatModel before an exception reaches here.
                ChatResponse response = model.call(prompt);
                long llmMs = System.currentTimeMillis() - roundStart;
                // ===== 累加每轮 LLM 的 token =====
                try {
                    // Usage is optional metadata. Missing or failing usage leaves the totals
                    // unchanged and only affects the final log.
                    if (response.getMetadata() != null && response.getMetadata().getUsage() != null) {
                        Number pt = response.getMetadata().getUsage().getPromptTokens();
                        Number ct = response.getMetadata().getUsage().getCompletionTokens();
                        if (pt != null) {
                            promptTokensTotal += pt.longValue();
                        }
                        if (ct != null) {
                            completionTokensTotal += ct.longValue();
                        }
                    }
                } catch (Exception ignore) {
                    // 取 usage 失败不影响功能
                }
                AssistantMessage out = response.getResult().getOutput();
                // Tool-calling branch: run the tools, measure progress, possibly extend the
                // budget, then always start the next round.
                if (out.hasToolCalls()) {
                    List<AssistantMessage.ToolCall> toolCalls = out.getToolCalls();
                    log.info("[BigScreen-AI] 第{}轮 ← 大模型返回(LLM耗时{}ms), 请求调用{}个工具: {}",
                            round, llmMs, toolCalls.size(), summarizeToolCalls(toolCalls));
                    if (progress != null) {
                        // Only the first requested tool is shown in progress. The denominator is
                        // the current budget, so it can grow after an extension.
                        progress.accept(friendlyToolMsg(toolCalls.get(0).name(), round, maxRounds));
                    }
                    // 记录本轮执行前的推进标记，工具执行后对比
                    String prevPageId = OnlDragBigScreenSkillContext.createdPageId();
                    // Snapshots of the two progress markers the tools write into the context,
                    // compared again after execution.
                    String prevAction = OnlDragBigScreenSkillContext.actionResult();
                    long toolStart = System.currentTimeMillis();
                    // Runs every tool call in this response. The wrapped callbacks first turn
                    // object-valued arguments into JSON strings.
                    ToolExecutionResult ter = toolCallingManager.executeToolCalls(prompt, response);
                    log.info("[BigScreen-AI] 第{}轮 工具执行完成(耗时{}ms), 本轮累计{}ms",
                            round, System.currentTimeMillis() - toolStart, System.currentTimeMillis() - roundStart);
                    // The next prompt continues from the returned history with the same tool
                    // options.
                    prompt = new Prompt(ter.conversationHistory(), options);
                    // Null means at least one tool response in this round was not an error, or
                    // that no tool response message was found.
                    String roundToolError = lastRoundToolError(ter);
                    // 任一推进标记变化，或本轮不是全部报错，即视为有推进
                    boolean progressedThisRound = !Objects.equals(prevPageId, OnlDragBigScreenSkillContext.createdPageId())
                            || !Objects.equals(prevAction, OnlDragBigScreenSkillContext.actionResult())
                            || roundToolError == null;
                    // A round counts as progress if either context marker changed or not every
                    // tool response was an error. Progress resets the error streak.
                    if (progressedThisRound) {
                        consecutiveErrorRounds = 0;
                    } else {
                        consecutiveErrorRounds++;
                        lastToolError = roundToolError;
                        log.warn("[BigScreen-AI] 第{}轮工具调用报错且无推进（连续第{}次）：{}",
                                round, consecutiveErrorRounds, briefError(roundToolError));
                        // Example: three rounds in a row in which every tool reports an error and
                        // neither marker changes throw BigScreenAiIncompleteException on the
                        // third. One round with progress in between restarts the count.
                        if (consecutiveErrorRounds >= MAX_CONSECUTIVE_ERROR_ROUNDS) {
                            log.warn("[BigScreen-AI] 连续 {} 轮工具报错且零推进，提前停止本次大屏处理",
                                    consecutiveErrorRounds);
                            throw new BigScreenAiIncompleteException(
                                    "AI 多次尝试均未成功，已停止处理。失败原因："
                                            + briefError(lastToolError) + " 请调整需求后重试。");
                        }
                    }
                    // 动态延长：轮次将耗尽但仍在有效推进时，把总轮次扩展（不超过硬上限）
                    if (round >= maxRounds && progressedThisRound && consecutiveErrorRounds == 0 && maxRounds < HARD_MAX_TOOL_ROUNDS) {
                        // Example: with the default budget, a progressing round 12 raises the
                        // limit to 16, and a progressing round 16 raises it to 20. The limit never
                        // passes HARD_MAX_TOOL_ROUNDS, and a round without progress at the limit
                        // lets the loop end.
                        int newMax = Math.min(maxRounds + ROUND_EXTENSION_STEP, HARD_MAX_TOOL_ROUNDS);
                        log.info("[BigScreen-AI] 轮次将耗尽但仍在有效推进，动态延长工具轮次 {} → {}", maxRounds, newMax);
                        maxRounds = newMax;
                        if (progress != null) progress.accept("需求较复杂，正在继续完成剩余部分…");
                    }
                    // Skips the text-only handling below; the next model call sees the tool
                    // results.
                    continue;
                }
                log.info("[BigScreen-AI] 第{}轮 ← 大模型返回(LLM耗时{}ms), 未调用工具(纯文本{}字)",
                        round, llmMs, out.getText() == null ? 0 : out.getText().length());
                // 尚无任何成果：尝试把文本里的 spec 直接落地
                if (OnlDragBigScreenSkillContext.createdPageId() == null
                        && OnlDragBigScreenSkillContext.actionResult() == null) {
                    // Neither marker is set yet, so the reply text is searched for a spec object
                    // that can be applied directly.
                    String spec = extractSpec(out.getText(), modify);
                    if (spec != null) {
                        if (progress != null) progress.accept("正在整屏生成大屏…");
                        log.info("[BigScreen-AI] 模型把 spec 当文本输出，直接调用 createBigScreenBySpec 兜底");
                        // Applies the spec directly. The loop ends only if this call recorded a
                        // created page id; otherwise the nudge logic below still runs.
                        scriptTools.createBigScreenBySpec(spec);
                        if (OnlDragBigScreenSkillContext.createdPageId() != null) {
                            break;
                        }
                    }
                    // 催模型继续，最多 MAX_NUDGES 次
                    if (nudges < MAX_NUDGES) {
                        // Each nudge keeps the full history, appends the model's text reply, then
                        // adds a mode-specific user message asking it to go on with tools.
                        nudges++;
                        List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                        msgs.add(out);
                        String nudgeMsg = modify
                                ? promptLoader.text("nudge-modify")
                                : promptLoader.text("nudge-generate");
                        msgs.add(new UserMessage(nudgeMsg));
                        prompt = new Prompt(msgs, options);
                        if (progress != null) progress.accept("正在设计大屏…");
                        continue;
                    }
                } else {
                    // 修改模式要求新增组件但 createdPageId 仍为空：带上当前组件清单要求补建
                    if (modify && expectComponentBuild
                            && OnlDragBigScreenSkillContext.createdPageId() == null
                            && buildVerifyNudges < MAX_BUILD_VERIFY_NUDGES) {
                        // Covers modify runs that asked for new components but recorded no created
                        // page id. They get up to two nudges carrying the page's current component
                        // list.
                        buildVerifyNudges++;
                        log.info("[BigScreen-AI] 模型停手但要加的组件尚未建出(createdPageId 为空)，服务端核实组件清单并强制补建（第{}/{}次）",
                                buildVerifyNudges, MAX_BUILD_VERIFY_NUDGES);
                        List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                        msgs.add(out);
                        msgs.add(new UserMessage(buildComponentVerifyNudge(appendPageId, requirements)));
                        prompt = new Prompt(msgs, options);
                        if (progress != null) progress.accept("正在核实组件是否已加上…");
                        continue;
                    }
                    // 修改模式收尾后追一次完成度自检
                    if (modify && !completionChecked && nudges < MAX_NUDGES) {
                        // The modify completion check runs at most once, and only while nudges
                        // remain. A run that used all three nudges earlier skips it.
                        completionChecked = true;
                        nudges++;
                        log.info("[BigScreen-AI] 模型已收尾，触发一次性完成度自检 nudge（防只建不绑）");
                        List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                        msgs.add(out);
                        msgs.add(new UserMessage(promptLoader.text("nudge-complete-check")));
                        prompt = new Prompt(msgs, options);
                        if (progress != null) progress.accept("正在确认绑定/收尾…");
                        continue;
                    }
                    // 生成模式收尾后追一次组件完整性自检（带上用户原始需求）
                    if (!modify && !completionChecked && nudges < MAX_NUDGES) {
                        // Generate runs get the same one-time check. Here {{REQUIREMENTS}} is
                        // replaced by the original request (empty when null), so the model can
                        // compare what it built against it.
                        completionChecked = true;
                        nudges++;
                        log.info("[BigScreen-AI] 生成模式收尾，触发组件完整性自检 nudge（防漏组件）");
                        List<Message> msgs = new ArrayList<>(prompt.getInstructions());
                        msgs.add(out);
                        String nudgeText = promptLoader.text("nudge-generate-completeness")
                                .replace("{{REQUIREMENTS}}", requirements != null ? requirements : "");
                        msgs.add(new UserMessage(nudgeText));
                        prompt = new Prompt(msgs, options);
                        if (progress != null) progress.accept("正在检查组件完整性…");
                        continue;
                    }
                    log.info("[BigScreen-AI] 模型已收尾且存在有效成果，结束循环");
                }
                // Reached when the spec fallback created a page, or when no nudge or check applies
                // any more. The outcome is judged after the loop.
                break;
            }

            // The outcome is read only from the context markers, not from the model's final text.
            String pageId = OnlDragBigScreenSkillContext.createdPageId();
            String actionResult = OnlDragBigScreenSkillContext.actionResult();
            log.info("[BigScreen-AI] skill 工具循环完成, pageId={}, actionResult={}, 耗时={}ms",
                    pageId, actionResult, System.currentTimeMillis() - startMs);
            // Without a created page id, the run succeeds only as a modify run that produced an
            // action result and did not ask for new components. Every other case throws.
            if (!StringUtils.hasText(pageId)) {
                // 修改模式只有 actionResult（非组件类修改）：把结论作为数据操作消息返回原页面
                if (StringUtils.hasText(actionResult) && StringUtils.hasText(appendPageId) && !expectComponentBuild) {
                    // The action result is stored as a data-operation message, and the original
                    // page id is returned unchanged.
                    OnlDragBigScreenSkillContext.setDataOpMessage(actionResult);
                    return appendPageId;
                }
                // 需求要求新增图表组件但未建图：判定未完成，避免把空白误报成功
                if (expectComponentBuild && StringUtils.hasText(appendPageId)) {
                    // A modify request that asked for components but ended without a created page
                    // id is reported as incomplete, even if datasets or other preparatory work
                    // succeeded.
                    log.warn("[BigScreen-AI] 需求要求新增图表组件但未建图(createdPageId 为空)，actionResult={} —— 判定未完成，避免把空白误报成功",
                            actionResult);
                    throw new BigScreenAiIncompleteException("AI 未能把图表组件加到大屏上（仅完成了数据集/数据源等准备工作，画面无变化）。"
                            + "请重试，或换种说法：先添加图表，再创建并绑定数据集。");
                }
                // 修改模式没有任何成果
                if (StringUtils.hasText(appendPageId)) {
                    // Any other modify run without a result reports no change to the screen.
                    throw new BigScreenNoChangeException("没识别到对大屏的具体修改～请说明你想怎么改，例如："
                            + "把背景换成科技深蓝、给某个图表绑数据集、整体配色换成蓝绿渐变。");
                }
                // 新建模式没有生成页面
                throw new BigScreenAiIncompleteException("AI 未能完成本次生成，请补充更具体的需求后重试。");
            }
            // The created page id is returned in both modes whenever a tool recorded one.
            return pageId;
        } finally {
            // 用户用量日志（回合结束统一打）
            String createdId = OnlDragBigScreenSkillContext.createdPageId();
            // The log label uses the created page id first, then the page being modified, then a
            // placeholder for a new screen that was never created.
            String pageLabel = StringUtils.hasText(createdId) ? createdId
                    : (StringUtils.hasText(appendPageId) ? appendPageId : "正在新建的大屏");
            // Token totals are logged in thousands with two decimals. For example, 12340 prompt
            // and 2100 completion tokens show as 12.34K, 2.10K and 14.44K.
            log.info("[AI-Stream] 完成 bizType={}，耗时={}s，用户={}，大屏={}，输入token={}K，输出token={}K，总token={}K",
                    bizTypeLabel,
                    String.format("%.2f", (System.currentTimeMillis() - startMs) / 1000.0), aiUser, pageLabel,
                    String.format("%.2f", promptTokensTotal / 1000.0),
                    String.format("%.2f", completionTokensTotal / 1000.0),
                    String.format("%.2f", (promptTokensTotal + completionTokensTotal) / 1000.0));
            // Clears the context on every exit, after the log above has read the created page id.
            OnlDragBigScreenSkillContext.clear();
        }
    }

    /** 解析 AI 执行者用户名（仅用于日志），取不到或出错时返回 unknown。 */
    private String resolveAiUser(String token) {
        // The name is used only for logging. A missing client, blank token, blank result or any
        // exception all give "unknown".
        try {
            if (bigScreenTokenClient == null || !StringUtils.hasText(token)) {
                return "unknown";
            }
            String u = bigScreenTokenClient.getUsername(token);
            return StringUtils.hasText(u) ? u : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** 新建模式追加提示：预加载 glossary / spec-builder，并追加生成指令（API 数据集模式用专用指令）。 */
    private String buildGenerateBoost(boolean apiMode) {
        // References are placed straight into the system text, so the model needs no tool rounds
        // to read them. A reference that is empty or unreadable is left out with a warning.
        StringBuilder sb = new StringBuilder();
        // 预加载常用参考，直接拼进 system，省去模型读取参考的工具往返
        sb.append("\n\n---\n").append(promptLoader.text("generate-preload-intro"));
        appendPreloadRef(sb, "glossary.md");
        appendPreloadRef(sb, "spec-builder.md");
        // The closing directive depends on isApiDatasetMode: the API-dataset variant or the
        // default one.
        sb.append("\n\n---\n").append(promptLoader.text(apiMode ? "generate-directive-api" : "generate-directive"));
        return sb.toString();
    }

    /**
     * 修改模式追加提示：预加载 glossary / spec-builder / data-binding-mapping；
     * 需求涉及卡片/轮播/内容字段等关键词时再追加 card-scroll-option-config。
     */
    private String buildModifyBoost(String requirements) {
        // Modify runs always preload three references. The card and scroll option reference is
        // added only when the requirement contains one of the listed card, carousel or
        // field-mapping keywords.
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n---\n").append(promptLoader.text("modify-preload-intro"));
        appendPreloadRef(sb, "glossary.md");
        appendPreloadRef(sb, "spec-builder.md");
        appendPreloadRef(sb, "data-binding-mapping.md");
        if (StringUtils.hasText(requirements)
                && (requirements.contains("卡片") || requirements.contains("内容字段") || requirements.contains("contentFieldMapping")
                || requirements.contains("标题字段") || requirements.contains("轮播") || requirements.contains("滚动卡片"))) {
            appendPreloadRef(sb, "card-scroll-option-config.md");
        }
        return sb.toString();
    }

    /** 渲染自动建表指令：注入本轮随机生成的表名前缀 TABLE_PREFIX。 */
    private String renderAutoTableDirective() {
        // A new prefix is drawn each time this runs, once per run with automatic table creation,
        // and injected as TABLE_PREFIX.
        String prefix = generateTablePrefix();
        Map<String, String> vars = new HashMap<>(2);
        vars.put("TABLE_PREFIX", prefix);
        return promptLoader.render(promptLoader.text("generate-directive-autotable"), vars);
    }

    /** 生成本轮建表前缀：a-z 随机 4 字母。 */
    private static String generateTablePrefix() {
        // Makes four independent draws from 26 lowercase letters; draws 0, 1, 2 and 3 give "abcd".
        // There are 456,976 possible prefixes, and nothing stops two runs from drawing the same
        // one.
        Random rnd = new Random();
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            chars[i] = (char) ('a' + rnd.nextInt(26));
        }
        return new String(chars);
    }

    /** 识别用户是否明确要求用 API 数据集；提到 SQL / 数据源 / 表等时不走 API 模式。仅在 generate 模式使用。 */
    private boolean isApiDatasetMode(String requirements) {
        if (!StringUtils.hasText(requirements)) {
            return false;
        }
        // Lowercasing lets "API", "Api" and "SQL" match the lowercase hints below.
        String r = requirements.toLowerCase();
        // 反向：用户明确要求用 SQL / 数据库 → 不走 API 模式
        String[] sqlHints = {"sql数据", "sql 数据", "数据源", "数据库", "用sql", "使用sql",
                "使用表", "通过表", "查询表", "创建sql", "生成sql", "走sql"};
        // SQL and table hints are checked first and win. "用api接口查询表" contains "查询表" and returns
        // false, even though it also names an API.
        for (String s : sqlHints) {
            if (r.contains(s)) {
                return false;
            }
        }
        // One of these phrases switches to API mode. A requirement with none of either list's
        // phrases stays in the default mode.
        String[] hints = {"使用api", "用api", "走api", "全部api", "api接口", "api数据",
                "调用api", "接口数据", "自动创建接口", "建mock", "mock接口", "mock系统"};
        for (String h : hints) {
            if (r.contains(h)) {
                return true;
            }
        }
        return false;
    }

    /** 需求中是否提到至少 3 类常见图表/组件关键词。 */
    private boolean hasSignificantComponents(String requirements) {
        // Each keyword counts at most once, and overlapping keywords count separately.
        // "柱形图对比、折线趋势、饼图" matches 柱形, 对比, 折线, 趋势 and 饼图 for a count of 5, so the result is true.
        if (!StringUtils.hasText(requirements)) {
            return false;
        }
        String[] keywords = {"列表", "表格", "滚动", "排行", "排名", "TOP",
                "地图", "飞线", "热力", "柱形", "柱图", "条形",
                "对比", "折线", "趋势", "曲线", "走势", "饼图",
                "占比", "比例", "环形", "仪表", "液球", "进度",
                "完成率", "漏斗", "词云", "雷达"};
        int count = 0;
        for (String kw : keywords) {
            if (requirements.contains(kw)) {
                count++;
            }
        }
        return count >= 3;
    }

    /** 构造"核实组件并补建"的 nudge：附上页面当前组件清单（过长截断，获取失败时提示模型自行核实）。 */
    private String buildComponentVerifyNudge(String pageId, String requirements) {
        // The component list is cut to its first 1800 characters. A blank result or a failing call
        // is replaced by a note, so a nudge is always built.
        String compList;
        try {
            // Asks the script tools for the page's component list as text.
            String raw = scriptTools.listPageComponents(pageId);
            if (StringUtils.hasText(raw)) {
                compList = raw.length() > 1800
                        ? raw.substring(0, 1800) + "…（清单过长已截断）" : raw;
            } else {
                compList = "（未取到组件清单）";
            }
        } catch (Exception e) {
            log.warn("[BigScreen-AI] 核实组件清单失败，降级为不带清单的补建提示: {}", e.getMessage());
            compList = "（组件清单获取失败，请你自行调用 listPageComponents 核实）";
        }
        // The nudge-build-verify template receives the list and the original requirement (empty
        // when null).
        Map<String, String> vars = new HashMap<>(2);
        vars.put("components", compList);
        vars.put("requirements", requirements != null ? requirements : "");
        return promptLoader.render(promptLoader.text("nudge-build-verify"), vars);
    }

    /**
     * 识别需求是否要求新增组件：需同时含"添加/新增/生成"等动作词，以及 glossary 组件别名或 JXxx 类型名。
     * 先剥离选区上下文头，并剔除用户给定的名称，避免名称里的字眼被误判为组件。
     */
    private boolean requiresComponentBuild(String requirements) {
        // Null or blank requirements never expect a build.
        if (!StringUtils.hasText(requirements)) {
            return false;
        }
        String raw = requirements;
        // A selection-context header is dropped up to the first blank line. Without a blank line,
        // the whole text, header included, is checked.
        if (raw.startsWith("【本次操作的选区上下文")) {
            int sep = raw.indexOf("\n\n");
            if (sep >= 0) {
                raw = raw.substring(sep + 2);
            }
        }
        // Given names are removed first. For example, "加个卡片叫告警看板" becomes "加个卡片", so 告警 and 看板
        // from the name are not taken as components while 卡片 still is.
        String r = stripUserGivenName(raw);
        // At least one action phrase must appear; without one, the glossary is not even loaded.
        String[] actions = {"添加", "新增", "增加", "加上", "加个", "加一个",
                "加入", "生成", "新建", "做一个", "做个", "画一个", "画个", "放一个", "放个", "插入"};
        boolean hasAction = false;
        for (String a : actions) {
            if (r.contains(a)) {
                hasAction = true;
                break;
            }
        }
        if (!hasAction) {
            return false;
        }
        // Example: "添加一个柱状图" has the action 添加 and the alias 柱状图, so it returns true. An alias
        // directly followed by 数据集, 数据源, 分组 or 连接 does not count at that position.
        for (String term : glossaryComponentTerms()) {
            if (mentionsComponentTerm(r, term)) {
                return true;
            }
        }
        // Type names are compared case-insensitively, so "新增 JBar" matches the glossary type jbar.
        String rl = r.toLowerCase();
        for (String jtype : glossaryComponentTypes()) {
            if (rl.contains(jtype)) {
                return true;
            }
        }
        return false;
    }

    /** glossary 组件词表别名（含内置兜底词）。懒加载。 */
    private Set<String> glossaryComponentTerms() {
        // Unlocked null check. The synchronized loader checks again, so concurrent first callers
        // load the vocabulary only once.
        if (glossaryComponentTerms == null) loadGlossaryComponentVocabulary();
        return glossaryComponentTerms;
    }

    /** glossary 组件词表中的 JXxx 类型名（全小写）。与 glossaryComponentTerms 同次加载。 */
    private Set<String> glossaryComponentTypes() {
        // Same lazy pattern; both sets come from one load.
        if (glossaryComponentTypes == null) loadGlossaryComponentVocabulary();
        return glossaryComponentTypes;
    }

    /** 解析 skill glossary.md 组件词表：收集「## 二」到「## 四」之间表格每行前 2 个非空格的中文别名 + 全文 JXxx 类型名。
     *  解析失败只打 warn，回落内置兜底词表。 */
    private synchronized void loadGlossaryComponentVocabulary() {
        // Second check under the lock, so a caller that waited returns without parsing again.
        if (glossaryComponentTerms != null && glossaryComponentTypes != null) return;
        // Starts from the built-in terms, so those are always present even when the glossary is
        // missing or fails to parse.
        Set<String> terms = new HashSet<>(BUILTIN_COMPONENT_TERMS);
        Set<String> types = new HashSet<>();
        try {
            String md = skillReader.readReference("glossary.md");
            if (StringUtils.hasText(md)) {
                // Type names are taken from anywhere in the glossary: a backtick, then J, an
                // uppercase letter and at least two more letters or digits. For example, `JBar`
                // gives "jbar".
                Matcher jm = J_TYPE_PATTERN.matcher(md);
                while (jm.find()) types.add(jm.group(1).toLowerCase());
                // Aliases come only from the section that starts at "## 二" and ends before the
                // next "## 四", or runs to the end when that heading is absent.
                int start = md.indexOf("## 二");
                if (start >= 0) {
                    int end = md.indexOf("## 四", start);
                    String comp = end > start ? md.substring(start, end) : md.substring(start);
                    for (String line : comp.split("\n")) {
                        String t = line.trim();
                        // Skips non-table lines, separator rows, header rows and rows containing
                        // the listed marker words.
                        if (!t.startsWith("|") || t.contains("---") || t.contains("用户口语")
                                || t.contains("近义词") || t.contains("归一到") || t.contains("不是组件") || t.contains("manageDatasetGroup")) {
                            continue;
                        }
                        // 取前 2 个非空单元格收集中文别名
                        String[] cells = t.split("\\|");
                        int taken = 0;
                        for (int i = 1; i < cells.length && taken < 2; i++) {
                            String cell = cells[i].trim();
                            if (cell.isEmpty()) continue;
                            taken++;
                            collectComponentAliases(cell, terms);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On failure, the sets keep whatever was collected before the exception, which always
            // includes the built-in terms.
            log.warn("[BigScreen-AI] 解析 glossary 组件词表失败，降级使用内置兜底词表: {}", e.getMessage());
        }
        // Both fields are assigned even after a failure, so the glossary is read at most once per
        // instance.
        glossaryComponentTypes = types;
        glossaryComponentTerms = terms;
        log.info("[BigScreen-AI] glossary 组件词表加载完成：别名 {} 个、类型 {} 个", terms.size(), types.size());
    }

    /** 从词表单元格收集中文别名：去掉 markdown 标记、括号释义、【】标注和图标后按分隔符切分，保留含中文且长度 ≥2 的词。 */
    private void collectComponentAliases(String cell, Set<String> terms) {
        // Before splitting, this removes bold and code markers, one level of parenthesised notes
        // in ASCII or full-width brackets, 【】 notes and a fixed set of symbol characters. For
        // example, "柱状图（常用）/条形图" yields 柱状图 and 条形图.
        String s = cell.replace("**", " ").replace("`", " ")
                .replaceAll("[（(][^（()）]*[)）]", " ")
                .replaceAll("【[^】]*】", " ")
                .replaceAll("[*→\uD83D\uDEA8\u26A0\uFE0F⛔\uD83D\uDD35]", " ");
        for (String tok : s.split("[、，,/／·;；。\\s\"“”'‘’「」]+")) {
            String w = tok.trim();
            // 过短或不含中文的 token 不收
            if (w.length() < 2) continue;
            if (!hasCjk(w)) continue;
            terms.add(w);
        }
    }

    /**
     * Checks only the block 0x4E00–0x9FFF. Kana, Hangul and extension ideographs do not count.
     */
    private boolean hasCjk(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x4E00 && c <= 0x9FFF) return true;
        }
        return false;
    }

    /** 文本是否提到组件词：词后紧跟「数据集/数据源/分组/连接」的出现不算，继续找下一处。 */
    private boolean mentionsComponentTerm(String text, String term) {
        // Example: in "地图数据源和地图" with the term 地图, the first match is followed by 数据源 and skipped.
        // The search resumes at index 2, and the second match at the end has an empty tail, so the
        // result is true.
        int from = 0;
        while (true) {
            int idx = text.indexOf(term, from);
            if (idx < 0) return false;
            int after = idx + term.length();
            // The tail is at most the three characters after the match, enough for the longest
            // excluded suffix. At the end of the text it is empty.
            String tail = after < text.length() ? text.substring(after, Math.min(text.length(), after + 3)) : "";
            if (!tail.startsWith("数据集") && !tail.startsWith("数据源") && !tail.startsWith("分组") && !tail.startsWith("连接")) {
                return true;
            }
            from = after;
        }
    }

    /** 剔除用户给定的名称片段（「名称为 xxx」「命名为 xxx」「叫 xxx」等），避免名称中的字眼被误判为组件。
     *  出现异常时返回原文。 */
    private String stripUserGivenName(String requirements) {
        // Blank input is returned as it is.
        if (!StringUtils.hasText(requirements)) {
            return requirements;
        }
        // Alternatives are tried left to right, longer keywords before their prefixes, so "名称改为"
        // wins over "名称". The removed name is the shortest run up to punctuation, whitespace, 使用,
        // 绑定, 关联 or the end. For example, "添加柱状图，名称为销售排行" leaves "添加柱状图，".
        String regex = "(名称成为|名称改为|名称改成|名称为|名称叫|名称是|名称|名字成为|名字改为|名字改成|名字为|名字叫|名字是|名字|重命名为|改名为|改名成|命名为|取名为|取名|名成为|名改为|名改成|名为|名是|名叫|叫做|叫)"
                + "\\s*[^，,。.；;、\\s]*?(?=，|,|。|\\.|；|;|、|\\s|使用|绑定|关联|$)";
        try {
            // replaceAll removes every occurrence, not only the first.
            return requirements.replaceAll(regex, "");
        } catch (Exception e) {
            return requirements;
        }
    }

    /** 修改输入是否无明确修改意图：空白、单字、纯数字、不含字母数字（纯符号）或全部为同一字符。 */
    private boolean isMeaninglessModifyInput(String requirements) {
        // Examples that return true: "5" and "好" (single characters), "-3.5" (a number), "？？！" (no
        // letter or digit) and "哈哈哈" (one repeated character). "改色" returns false.
        if (!StringUtils.hasText(requirements)) {
            return true;
        }
        // 剥离选区上下文头，只看用户原文
        String userText = requirements;
        // Same header stripping as in requiresComponentBuild, so only the user's own words are
        // judged.
        if (userText.startsWith("【本次操作的选区上下文")) {
            int sep = userText.indexOf("\n\n");
            if (sep >= 0) {
                userText = userText.substring(sep + 2);
            }
        }
        String t = userText.trim();
        // 单字一律视为无明确意图
        if (t.length() < 2) {
            return true;
        }
        // 整数 / 小数（含正负号）
        if (t.matches("[-+]?\\d+(\\.\\d+)?")) {
            return true;
        }
        // 没有任何字母或数字（含汉字）→ 纯符号 / emoji
        boolean hasMeaningful = false;
        for (int i = 0; i < t.length(); i++) {
            // Character.isLetterOrDigit is true for Chinese characters, so any Chinese text passes
            // this test.
            if (Character.isLetterOrDigit(t.charAt(i))) {
                hasMeaningful = true;
                break;
            }
        }
        if (!hasMeaningful) {
            return true;
        }
        // 全部为同一字符
        boolean allSame = true;
        for (int i = 1; i < t.length(); i++) {
            if (t.charAt(i) != t.charAt(0)) {
                allSame = false;
                break;
            }
        }
        if (allSame) {
            return true;
        }
        return false;
    }

    /** Prompt 总字符 / 1024 的近似 KB（用于日志）。 */
    private int promptKb(Prompt p) {
        // Counts characters, not bytes, and rounds down: 51,200 characters log as 50, and anything
        // under 1024 logs as 0. A result of -1 means the size could not be measured.
        try {
            int n = 0;
            for (Message m : p.getInstructions()) {
                String t = m.getText();
                if (t != null) {
                    n += t.length();
                }
            }
            return n / 1024;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 把一份参考拼进预加载区。读取为空或失败只打 warn 不抛。
     */
    private void appendPreloadRef(StringBuilder sb, String path) {
        // Wraps the reference between start and end marker lines naming its path, so several
        // preloaded files stay apart in one system prompt.
        try {
            String content = skillReader.readReference(path);
            if (StringUtils.hasText(content)) {
                sb.append("\n\n===== 预加载参考 references/").append(path).append(" 开始 =====\n")
                        .append(content)
                        .append("\n===== 预加载参考 references/").append(path).append(" 结束 =====\n");
            } else {
                log.warn("[BigScreen-AI] 预加载参考为空: {}", path);
            }
        } catch (Exception e) {
            log.warn("[BigScreen-AI] 预加载参考失败 path={}: {}", path, e.getMessage());
        }
    }

    /** 把工具调用名 + 参数摘要拼成一行供日志使用；参数含 bind 时截断到 2000 字，否则 200 字。 */
    private String summarizeToolCalls(List<AssistantMessage.ToolCall> toolCalls) {
        // Arguments that contain "bind" keep up to 2000 characters in the log, others 200, and
        // each cut ends with an ellipsis. A null argument string prints as "null".
        StringBuilder sb = new StringBuilder();
        for (AssistantMessage.ToolCall tc : toolCalls) {
            if (sb.length() > 0) sb.append("; ");
            String args = tc.arguments();
            int maxLen = (args != null && args.contains("bind")) ? 2000 : 200;
            if (args != null && args.length() > maxLen) {
                args = args.substring(0, maxLen) + "…";
            }
            sb.append(tc.name()).append("(").append(args).append(")");
        }
        return sb.toString();
    }

    // ====== 连续报错短路 ======

    /**
     * 检查最后一条 ToolResponseMessage：全部 response 都是错误 → 返回最后一条错误文本；
     * 任一响应成功 → 返回 null。
     */
    private String lastRoundToolError(ToolExecutionResult ter) {
        // A null result or history counts as no error, which the loop treats as progress.
        if (ter == null || ter.conversationHistory() == null) return null;
        List<Message> h = ter.conversationHistory();
        // Only the most recent tool response message is examined, found by scanning backwards.
        // Earlier rounds in the history are ignored.
        for (int i = h.size() - 1; i >= 0; i--) {
            Message m = h.get(i);
            if (m instanceof ToolResponseMessage trm) {
                boolean anySuccess = false;
                String lastErr = null;
                for (ToolResponseMessage.ToolResponse r : trm.getResponses()) {
                    String data = r.responseData();
                    if (isToolError(data)) {
                        lastErr = data;
                    } else {
                        anySuccess = true;
                    }
                }
                // Mixed results count as success. An empty response list also gives null, because
                // no error text was recorded.
                return anySuccess ? null : lastErr;
            }
        }
        return null;
    }

    /** 工具响应文本是否属于报错。先匹配成功文案（pageId= / 已生成 / 已完成等），其余再看错误特征。 */
    private boolean isToolError(String data) {
        // Blank tool output is not an error.
        if (!StringUtils.hasText(data)) {
            return false;
        }
        // 成功 marker 优先，避免把含失败词的成功消息误判为错误
        if (data.contains("pageId=") || data.contains("Page ID") || data.contains("已生成")
                || data.contains("已完成") || data.contains("无需重复")) {
            // Success phrases are checked first, so "已生成，部分字段解析失败" counts as success even though
            // it contains 失败.
            return false;
        }
        // Any other text is an error only if it contains one of these failure phrases. Wording not
        // listed counts as success.
        return data.contains("失败") || data.contains("未成功") || data.contains("未能")
                || data.contains("超时") || data.contains("被中断") || data.contains("不是合法 JSON")
                || data.contains("解析失败") || data.contains("无法执行") || data.contains("已拒绝")
                || data.contains("不支持的 action");
    }

    /** 把工具失败文本压缩成一行（合并空白，最长 200 字）。 */
    private String briefError(String err) {
        // Null or blank text becomes a fixed placeholder.
        if (!StringUtils.hasText(err)) {
            return "未知错误";
        }
        // Example: a 350-character error spread over several lines becomes one line of its first
        // 200 characters plus an ellipsis.
        String s = err.trim().replaceAll("\\s+", " ");
        return s.length() > 200 ? s.substring(0, 200) + "…" : s;
    }

    /** 工具名 → 中文进度文案（追加「第 n/n 步」）。 */
    private String friendlyToolMsg(String toolName, int round, int maxRounds) {
        String base;
        // A null name is mapped to an empty string so the switch does not throw. Unknown and null
        // names both get the generic message.
        switch (toolName == null ? "" : toolName) {
            case "listSkillReferences":
            case "readSkillReference":
                base = "正在查阅大屏知识库";
                break;
            case "createBigScreenBySpec":
                base = "正在整屏生成大屏";
                break;
            case "listPageComponents":
                base = "正在读取页面组件清单";
                break;
            case "manageDataset":
                base = "正在处理数据集（创建/绑定）";
                break;
            case "manageDatasource":
                base = "正在处理数据源（数据库连接）";
                break;
            case "managePage":
                base = "正在修改大屏页面配置（水印/背景/主题等）";
                break;
            default:
                base = "正在设计大屏";
                break;
        }
        // Example: readSkillReference in round 3 of 12 gives "正在查阅大屏知识库（第3/12步）…".
        return base + "（第" + round + "/" + maxRounds + "步）…";
    }

    /** 从文本中提取 spec JSON：需含非空 components；修改模式下含 palette/delete/update 等动作字段也可。 */
    private String extractSpec(String text, boolean modify) {
        if (text == null) {
            return null;
        }
        String t = text;
        // Code fences are removed everywhere in the text, with or without the json tag, before the
        // braces are located.
        if (t.contains("```json")) {
            t = t.replace("```json", "").replace("```", "");
        } else if (t.contains("```")) {
            t = t.replace("```", "");
        }
        // The candidate spans from the first opening brace to the last closing brace in the whole
        // text.
        int s = t.indexOf('{');
        int e = t.lastIndexOf('}');
        if (s < 0 || e <= s) {
            return null;
        }
        String json = t.substring(s, e + 1);
        try {
            JSONObject obj = JSONObject.parseObject(json);
            if (obj == null) {
                return null;
            }
            // A spec needs a non-empty components array. In modify mode, an object with any of the
            // listed action keys is accepted without components.
            boolean hasComponents = obj.get("components") instanceof JSONArray
                    && !((JSONArray) obj.get("components")).isEmpty();
            if (hasComponents) {
                // components 非空 → 合法，直接返回
            } else if (modify && (obj.containsKey("palette") || obj.containsKey("delete")
                       || obj.containsKey("update") || obj.containsKey("group")
                       || obj.containsKey("ungroup") || obj.containsKey("copy")
                       || obj.containsKey("style") || obj.containsKey("backgroundColor")
                       || obj.containsKey("backgroundImage"))) {
                // 修改模式：仅含动作字段也允许
            } else {
                return null;
            }
            // Returns the extracted JSON text itself, not a re-serialised form.
            return json;
        } catch (Exception e1) {
            // Unparsable JSON yields null, which the loop treats as no spec before moving on to
            // the nudge.
            return null;
        }
    }

    // ===================== 内部 =====================

    /** 取配置：优先 kebab key，再 camel 兜底。 */
    private String prop(String kebabKey) {
        // Example: "api-key" reads jeecg.jmreport.ai.api-key first and falls back to
        // jeecg.jmreport.ai.apiKey when that is blank.
        String v = env.getProperty("jeecg.jmreport.ai." + kebabKey);
        if (!StringUtils.hasText(v)) {
            v = env.getProperty("jeecg.jmreport.ai." + toCamel(kebabKey));
        }
        return v;
    }

    /**
     * Each hyphen is dropped and the next character upper-cased: "max-tokens" becomes "maxTokens"
     * and "completions-path" becomes "completionsPath".
     */
    private static String toCamel(String kebab) {
        StringBuilder sb = new StringBuilder();
        boolean up = false;
        for (char c : kebab.toCharArray()) {
            if (c == '-') {
                up = true;
            } else {
                sb.append(up ? Character.toUpperCase(c) : c);
                up = false;
            }
        }
        return sb.toString();
    }

    private ChatModel getChatModel() {
        // The volatile field is read once without the lock; only callers that find it null
        // synchronise to build the model.
        ChatModel local = chatModel;
        if (local != null) {
            return local;
        }
        synchronized (this) {
            // Another thread may have finished building while this one waited for the lock.
            if (chatModel != null) {
                return chatModel;
            }
            String apiKey = prop("api-key");
            if (!StringUtils.hasText(apiKey)) {
                // The key is checked again here; chatOnce reaches this method without calling
                // isConfigured.
                throw new IllegalStateException("未配置 jeecg.jmreport.ai.api-key，AI 不可用");
            }
            // A blank base URL or model name falls back to built-in defaults.
            String baseUrl = StringUtils.hasText(prop("base-url")) ? prop("base-url") : "https://api.openai.com";
            String model = StringUtils.hasText(prop("model")) ? prop("model") : "gpt-4o-mini";
            String completionsPath = prop("completions-path");

            // 1) HTTP 连接/读超时
            SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
            // A connection may take up to 30 s to open, and a single model response up to 300 s
            // before a read timeout.
            factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
            factory.setReadTimeout(READ_TIMEOUT_MS);
            // 1.1) 请求体拦截器：给 JSON 请求体补 "thinking": {"type":"disabled"}
            RestClient.Builder restClientBuilder = RestClient.builder()
                    .requestFactory(factory)
                    .requestInterceptor(new DisableThinkingInterceptor());

            // The RestClient builder carrying the interceptor is used for every request the API
            // client sends.
            OpenAiApi.Builder apiBuilder = OpenAiApi.builder().baseUrl(baseUrl).apiKey(apiKey)
                    .restClientBuilder(restClientBuilder);
            // 只有显式配置了才覆盖，否则沿用 Spring AI 默认路径
            if (StringUtils.hasText(completionsPath)) {
                // Only a configured path overrides the library's default completions path.
                apiBuilder.completionsPath(completionsPath);
            }

            OpenAiChatOptions.Builder optBuilder = OpenAiChatOptions.builder().model(model);
            String temperature = prop("temperature");
            // 默认 0.0；配置值无法解析时保持默认
            double temp = 0.0;
            // Temperature defaults to 0.0. Text that cannot be parsed keeps that default instead
            // of failing.
            if (StringUtils.hasText(temperature)) {
                try { temp = Double.parseDouble(temperature); } catch (NumberFormatException ignore) {}
            }
            optBuilder.temperature(temp);
            // 显式配置 max-tokens 才覆盖
            String maxTokensProp = prop("max-tokens");
            // The max-tokens value is trimmed before parsing. When it is unset or cannot be
            // parsed, the library default stays.
            if (StringUtils.hasText(maxTokensProp)) {
                try {
                    optBuilder.maxTokens(Integer.parseInt(maxTokensProp.trim()));
                } catch (NumberFormatException ignore) {
                    // 配置写错时忽略，使用默认值
                }
            }

            // 瞬时错误 / 网络异常重试：最多 3 次（含首次），间隔 3s、6s
            RetryTemplate retryTemplate = RetryTemplate.builder()
                    .maxAttempts(3)
                    .retryOn(TransientAiException.class)
                    .retryOn(RestClientException.class)
                    .exponentialBackoff(Duration.ofMillis(3000), 2.0, Duration.ofMillis(15000))
                    .withListener(new RetryListener() {
                        // Logs each failed attempt. The wait label is 3s at retry count 1 and 6s
                        // after that, matching the 3 s start and factor of 2 in the backoff above.
                        @Override
                        public <T, E extends Throwable> void onError(RetryContext context,
                                                                     RetryCallback<T, E> callback, Throwable throwable) {
                            log.warn("[BigScreen-AI] LLM请求失败(第{}次), {}后重试: {}", context.getRetryCount(),
                                    context.getRetryCount() == 1 ? "3s" : "6s", throwable.getMessage());
                        }
                    })
                    .build();
            // The field is assigned only after the model is fully built, so other threads never
            // see a half-configured instance.
            chatModel = OpenAiChatModel.builder()
                    .openAiApi(apiBuilder.build()).defaultOptions(optBuilder.build())
                    .retryTemplate(retryTemplate).build();
            log.info("[BigScreen-AI] 已自建 ChatModel, baseUrl={}, model={}（已注入 thinking:disabled 关思考提速, 网络断连最多重试3次）", baseUrl, model);
            return chatModel;
        }
    }

    // ************ 构建 toolback */

    private static List<ToolCallback> wrapFixParamsJson(ToolCallback[] callbacks) {
        // Each wrapper reports the original definition and metadata unchanged. Only the input of
        // both call overloads is rewritten before delegating.
        List<ToolCallback> result = new ArrayList<>(callbacks.length);
        for (ToolCallback cb : callbacks) {
            result.add(new ToolCallback() {
                @Override
                public ToolDefinition getToolDefinition() {
                    return cb.getToolDefinition();
                }
                @Override
                public ToolMetadata getToolMetadata() {
                    return cb.getToolMetadata();
                }
                @Override
                public String call(String toolInput) {
                    return cb.call(fixStringParams(toolInput));
                }
                @Override
                public String call(String toolInput, ToolContext toolContext) {
                    return cb.call(fixStringParams(toolInput), toolContext);
                }
            });
        }
        return result;
    }

    /**
     * 修正工具入参：把顶层值为 JSON 对象 / 数组的参数转成 JSON 字符串。
     * 无需修改或解析失败时返回原文。
     */
    private static String fixStringParams(String toolInput) {
        // Example: {"spec":{"a":1},"id":"x"} becomes {"spec":"{\"a\":1}","id":"x"}. Only top-level
        // values are converted. Null, empty, non-object or unparsable input comes back unchanged.
        if (toolInput == null || toolInput.isEmpty()) return toolInput;
        try {
            JSONObject args = JSON.parseObject(toolInput);
            if (args == null) return toolInput;
            boolean changed = false;
            // Replacing the value of an existing key while iterating keySet neither adds nor
            // removes keys, so the iteration continues normally.
            for (String key : args.keySet()) {
                Object val = args.get(key);
                if (val instanceof JSONObject || val instanceof JSONArray) {
                    args.put(key, JSON.toJSONString(val));
                    changed = true;
                }
            }
            // Input with nothing to convert is returned as the original text, not re-serialised.
            if (changed) {
                return args.toJSONString();
            }
        } catch (Exception ignore) {
        }
        return toolInput;
    }

    /**
     * 请求拦截器：请求体是 JSON 且未包含 thinking 字段时，补上 {"type":"disabled"} 关闭模型思考。
     * 请求体不是预期 JSON 时原样发送。
     */
    static class DisableThinkingInterceptor implements ClientHttpRequestInterceptor {
        /**
         * Runs on every request of the model's REST client and reads the body as UTF-8 JSON.
         */
        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                            ClientHttpRequestExecution execution) throws IOException {
            byte[] newBody = body;
            try {
                if (body != null && body.length > 0) {
                    JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                    // An existing thinking field is left as it is. Only requests without one get
                    // type disabled.
                    if (json != null && !json.containsKey("thinking")) {
                        JSONObject thinking = new JSONObject();
                        thinking.put("type", "disabled");
                        json.put("thinking", thinking);
                        newBody = json.toJSONString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            } catch (Exception e) {
                // 请求体不是 JSON：跳过注入
                log.debug("[BigScreen-AI] 注入 thinking:disabled 跳过（body 非预期 JSON）: {}", e.getMessage());
                // Any parse failure sends the original bytes unchanged.
                newBody = body;
            }
            // Reference comparison: the body differs only when a new array was serialised above.
            // In that case the Content-Length header of the original, shorter body is removed so
            // it does not go out with the rewritten body.
            if (newBody != body) {
                // 请求体已改写，移除原 Content-Length
                request.getHeaders().remove("Content-Length");
            }
            return execution.execute(request, newBody);
        }
    }
}
