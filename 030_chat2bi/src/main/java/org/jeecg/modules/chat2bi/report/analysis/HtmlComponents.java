/*
 * Static helpers that connect report analysis items, an AI model and a sandboxed HTML card. Two
 * predicates check whether an item map carries a non-blank "html" or "htmlIdea" string.
 * buildPrompt turns the title, style, column names and up to 30 sample rows into the user message,
 * and appends the old code and change request when editing. extractHtml then cleans the model
 * reply into a full page, or returns null. The only shared state is one ObjectMapper, used just
 * for JSON serialization.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 自定义 HTML 组件相关的工具与提示词：
 * 判断分析项是否带 html、清洗 AI 输出的 HTML 源码、构造生成 / 修改组件的用户消息，
 * 以及识别对话中要求 HTML 组件的意图。
 */
public final class HtmlComponents {
    /**
     * The class only holds static members, so it is never instantiated.
     */
    private HtmlComponents() {}

    /**
     * Used only by toJson and never reconfigured after construction.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /** 单条 HTML 代码体积上限 */
    public static final int MAX_HTML_LENGTH = 100_000;

    /** 纯文本清洗后的长度上限 */
    public static final int MAX_TEXT_LENGTH = 300;

    /** 喂给 AI 的样例数据行数 */
    private static final int MAX_SAMPLE_ROWS = 30;
    /** 样例数据单元格文本的截断长度 */
    private static final int MAX_CELL_LENGTH = 60;

    /**
     * The lazy group stops at the first closing backticks. Example:
     * "Here:\n```html\n<div>x</div>\n```" gives group 1 = "<div>x</div>\n".
     */
    private static final Pattern CODE_FENCE_PATTERN = Pattern.compile("```(?:html|HTML)?\\s*\\n?([\\s\\S]*?)```");
    private static final Pattern BASE_TAG_PATTERN = Pattern.compile("(?i)<base\\b[^>]*>");
    /**
     * Matches a doctype, or an html tag followed by whitespace or '>'. A tag such as "<htmlx"
     * therefore does not count as a page start.
     */
    private static final Pattern HTML_START_PATTERN = Pattern.compile("(?i)<!doctype\\s+html|<html[\\s>]");
    /**
     * Tab, LF and CR (0x09, 0x0A, 0x0D) are left out of the class, so line breaks survive
     * cleaning.
     */
    private static final Pattern CONTROL_CHARS_PATTERN = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]");
    /**
     * Plain decimals only: "-3", "0.5" and "12" match, while "007", "1e5", "+3" and "1." stay as
     * text.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?(0|[1-9]\\d*)(\\.\\d+)?$");
    private static final Pattern HTML_END_PATTERN = Pattern.compile("(?i)</html\\s*>");

    /** 分析项是否挂着 AI 生成的自定义 HTML */
    public static boolean hasHtml(Map<String, Object> item) {
        // instanceof is false for null, so a missing key and a non-string value both give false.
        return item != null && item.get("html") instanceof String
                && !((String) item.get("html")).isBlank();
    }

    /** 分析项是否带自定义 HTML 的效果描述 */
    public static boolean hasHtmlIdea(Map<String, Object> item) {
        return item != null && item.get("htmlIdea") instanceof String
                && !((String) item.get("htmlIdea")).isBlank();
    }

    /** 文本清洗：去控制字符/HTML 标签，≤300 字符 */
    public static String toPlainText(String raw) {
        if (raw == null) return null;
        // Tags are removed before stray angle brackets, and whitespace is collapsed before
        // truncation. The 300-character limit therefore counts the collapsed text, and "a < b"
        // ends as "a b".
        String s = CONTROL_CHARS_PATTERN.matcher(raw).replaceAll("");
        s = s.replaceAll("<[^>]*>", "");
        s = s.replaceAll("[<>]", "");
        s = s.replaceAll("\\s+", " ").trim();
        // Input that is blank or made only of tags or control characters gives null rather than
        // "".
        if (s.isEmpty()) return null;
        return s.length() > MAX_TEXT_LENGTH ? s.substring(0, MAX_TEXT_LENGTH) : s;
    }

    /**
     * 从 AI 原始输出抽取可用的 HTML 源码：取代码围栏内容 → 截到 </html> → 去 base 标签 → 长度校验。
     * @return 清洗后的 HTML，无可用内容时返回 null
     */
    public static String extractHtml(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        Matcher fence = CODE_FENCE_PATTERN.matcher(s);
        // Only the first fence is checked, and it is used only if it contains '<'. A fenced prose
        // note therefore never replaces the whole reply.
        if (fence.find() && fence.group(1).contains("<")) {
            s = fence.group(1).trim();
        }
        // 去掉 HTML 开头之前的解释文字
        Matcher start = HTML_START_PATTERN.matcher(s);
        // Any explanatory text before the first doctype or html tag is dropped. If neither tag
        // exists, the text is left as is.
        if (start.find() && start.start() > 0) {
            s = s.substring(start.start());
        }
        Matcher endTag = HTML_END_PATTERN.matcher(s);
        int end = -1;
        // The loop keeps the end of the last closing tag, so a "</html>" that appears inside
        // script text does not cut the page early. Anything after the final tag is discarded.
        while (endTag.find()) {
            end = endTag.end();
        }
        if (end > 0) s = s.substring(0, end);
        s = CONTROL_CHARS_PATTERN.matcher(s).replaceAll("");
        // Removes every base tag, with any attributes, anywhere in the page.
        s = BASE_TAG_PATTERN.matcher(s).replaceAll("");
        s = s.trim();
        // Output without any '<' counts as no HTML and gives null.
        if (s.isEmpty() || !s.contains("<")) return null;
        // The size check runs after cleaning and before wrapping, so the wrapper added below does
        // not count. Oversize code throws instead of being truncated.
        if (s.length() > MAX_HTML_LENGTH) {
            throw new IllegalStateException("HTML 代码超过 100K 字符，请精简后再保存");
        }
        // A fragment such as "<div>x</div>" is wrapped in a doctype, a head with a utf-8 meta tag,
        // and a body.
        if (!HTML_START_PATTERN.matcher(s).find()) {
            // 只有片段时补成完整页面
            s = "<!doctype html>\n<html><head><meta charset=\"utf-8\"></head><body>\n" + s + "\n</body></html>";
        }
        return s;
    }

    /**
     * 构造 AI 用户消息：样例数据 + 组件效果 + （修改式附原代码与修改要求）。
     */
    public static String buildPrompt(String title, String styleLabel, boolean dark, String theme,
                                     List<String> columns, List<List<String>> rows,
                                     String idea, String request, String oldHtml) {
        // Each fact goes on its own line in a fixed order. A null title becomes "", but a null
        // styleLabel is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append("分析项标题：").append(title == null ? "" : title).append('\n');
        // Example: styleLabel "A", dark true, theme "blue" gives "报表风格：A（深色背景，主题 blue）". With a
        // blank theme, the theme part is omitted.
        sb.append("报表风格：").append(styleLabel)
                .append("（").append(dark ? "深色背景" : "浅色背景")
                .append(theme != null && !theme.isBlank() ? "，主题 " + theme : "")
                .append("）").append('\n');
        sb.append("数据列：").append(toJson(columns)).append('\n');
        // The first number is the full row count and the second is capped at 30. For 120 rows this
        // gives "共 120 行，前 30 行"; null rows gives 0 and 0.
        sb.append("数据共 ").append(rows == null ? 0 : rows.size())
                .append(" 行，前 ").append(Math.min(MAX_SAMPLE_ROWS, rows == null ? 0 : rows.size()))
                .append(" 行样例（rows 的格式）：").append(toJson(buildSampleRows(columns, rows))).append('\n');
        sb.append("组件效果：")
                .append(idea != null && !idea.isBlank() ? idea : "用最合适的可视化形式展示这份数据")
                .append('\n');
        // Edit mode depends only on a non-blank oldHtml. Without it, request is ignored.
        if (oldHtml != null && !oldHtml.isBlank()) {
            sb.append("修改要求：").append(request == null ? "" : request).append('\n');
            sb.append("原组件代码：\n").append(oldHtml);
        }
        return sb.toString();
    }

    /**
     * Each row becomes a map keyed by column name in column order. Cells missing from short rows
     * become null, and cells beyond the column count are ignored. Duplicate column names keep the
     * later value.
     */
    private static List<Map<String, Object>> buildSampleRows(List<String> columns, List<List<String>> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (columns == null || rows == null) return out;
        for (List<String> row : rows) {
            // Stops after 30 rows, which matches the sample count stated in the prompt.
            if (out.size() >= MAX_SAMPLE_ROWS) break;
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < columns.size(); i++) {
                String v = row != null && i < row.size() ? row.get(i) : null;
                // Numeric text is trimmed and stored as a Double, so " 12.50 " becomes 12.5. A
                // parse failure falls through to the text branch.
                if (v != null && NUMBER_PATTERN.matcher(v.trim()).matches()) {
                    try {
                        m.put(columns.get(i), Double.parseDouble(v.trim()));
                        continue;
                    } catch (NumberFormatException ignored) {
                    }
                }
                // Text longer than 60 characters is cut to 60 and gets an ellipsis, giving 61
                // characters. Text values are not trimmed.
                m.put(columns.get(i), v != null && v.length() > MAX_CELL_LENGTH
                        ? v.substring(0, MAX_CELL_LENGTH) + "…" : v);
            }
            out.add(m);
        }
        return out;
    }

    private static String toJson(Object o) {
        try {
            return objectMapper.writeValueAsString(o);
        } catch (JsonProcessingException e) {
            // On a serialization failure the fallback is an empty JSON array, even when the input
            // was a map list.
            return "[]";
        }
    }

    /** 文本里是否表达了「要 HTML 组件 / 自定义组件 / Three.js 等程序化效果」意图 */
    private static final Pattern HTML_INTENT_PATTERN = Pattern.compile(
            "(?i)html|自定义组件|three\\.?js|3d\\s*(楼|地球|园区|场景|模型|城市)"
                    + "|三维(楼|地球|园区|场景|模型)|粒子|飞线");

    /**
     * The pattern is unanchored and case-insensitive, so "html" anywhere counts, including inside
     * "xhtml". Whitespace is optional after "3d", so "3D楼" and "3d 楼" both match.
     */
    public static boolean matchesHtmlIntent(String text) {
        return text != null && HTML_INTENT_PATTERN.matcher(text).find();
    }

    // ==================== 提示词 ====================

    /**
     * 分析项生成提示词中自定义 HTML 字段的规则（可选字段，默认不带；只有命中判别条件才输出）。
     */
    public static final String CUSTOM_HTML_FIELD_PROMPT =
            "自定义 HTML 组件（可选字段 html）：只有用户明确要求「HTML 组件 / 自定义组件 / Three.js / 3D 场景"
                    + "（如 3D 楼宇、3D 地球、3D 园区、粒子、飞线、科技感动效）」，\n"
                    + "   或要求的展示效果内置图表类型做不到时，才给该分析项加 \"html\":\"组件效果描述（不超过 100 字，"
                    + "写清视觉形式、数据怎么映射到画面，如：Three.js 3D 楼宇，每层一个类别，楼层高度表示销售额，可旋转缩放）\"；\n"
                    + "   这类分析项照常给出数据（question，或示例数据的 columns / rows），html 只负责展示，kind 用 chart，size 用 l 或 m；一份报表最多 3 个。"
                    + "其余分析项不要输出 html 字段。";

    /** 报表改版提示词中描述 HTML 改版策略的片段 */
    public static final String HTML_REQUEST_PROMPT =
            "- 要求把某项做成 HTML 组件、自定义组件、Three.js / 3D 场景（3D 楼宇、地球、粒子、飞线等内置图表做不到的效果），\n"
            + "     或某项已经是「自定义 HTML 组件」、要改它的配色、动画、样式、交互、视觉形式 → html（request 写明要做成什么效果；不改数据）。一次最多 3 个。\n"
            + "   - 要把自定义 HTML 组件改回普通图表 → chart（chart 填目标类型）。";

    /** HTML 组件生成（创建 / 修改）的系统提示词：约束编程能力与代码骨架 */
    public static final String HTML_SYSTEM_PROMPT =
            "你是资深前端数据可视化工程师。按要求为数据报表里的一个卡片编写「自定义 HTML 组件」：一个完整的单文件 HTML 页面，"
            + "会放在报表卡片内的沙箱 iframe 里运行，宽高随卡片变化。\n"
            + "严格要求：\n"
            + "1. 只输出 HTML 源码，以 <!doctype html> 开头、</html> 结尾；不要 markdown 代码块、不要任何解释。样式写在 <style>，脚本写在 <script>。\n"
            + "2. 数据不要写死：页面加载时已注入全局对象 window.JLink，用 JLink.onData(function (rows, meta) { ... }) 订阅数据。\n"
            + "   - rows 是对象数组，键就是给出的列名（与「数据列」完全一致，含中文），数值列已转成 number；meta = {columns:[列名], title:\"分析项标题\", dark:true/false, theme:\"主题\"}。\n"
            + "   - 回调会在首次订阅时立即补发最近一次数据，之后数据刷新会再次调用：每次调用都要能完整重绘（先清掉上一次创建的对象、定时器、事件，不能重复叠加）。\n"
            + "   - rows 为空时在画面中间显示「暂无数据」。\n"
            + "3. 主题：JLink.onTheme(function (t) { ... })，t = {dark:true/false, theme:\"主题\", colors:[\"#主色\", ...]}，切换深浅色时会调用，需要同步更新颜色。\n"
            + "   body 背景必须透明（background: transparent），深色时文字用浅色、浅色时文字用深色；主色优先用 t.colors。\n"
            + "4. 尺寸：html、body 宽高 100%、margin 0、overflow hidden；画布 / 渲染器尺寸取 window.innerWidth / innerHeight，\n"
            + "   并监听 window 的 resize 事件重新设置（含 camera.aspect 与 renderer.setSize）。\n"
            + "5. 楼宇 / 楼层 / 园区地块 / 立体柱 / 卡片墙这类 3D 效果优先用纯 CSS 3D（perspective + transform-style: preserve-3d + 各个面用 div 拼，\n"
            + "   玻璃幕墙、窗格用 repeating-linear-gradient 画，标签用反向旋转做成始终朝向观众）：不依赖外部库，内网也能用；\n"
            + "   选中项弹出（translateZ）并发光、无人操作时自动轮播。只有真实地球、复杂模型、大量粒子才用 Three.js。\n"
            + "   需要第三方库时用 <script src> 从 CDN 引入，不要用 ES module 的 import：\n"
            + "   - Three.js：https://unpkg.com/three@0.128.0/build/three.min.js ，轨道控制：https://unpkg.com/three@0.128.0/examples/js/controls/OrbitControls.js（用 new THREE.OrbitControls）；\n"
            + "   - ECharts：https://cdn.jsdelivr.net/npm/echarts@5.5.1/dist/echarts.min.js ，ECharts GL：https://cdn.jsdelivr.net/npm/echarts-gl@2.0.9/dist/echarts-gl.min.js；\n"
            + "   - 纯 CSS / Canvas / SVG 能做好的效果不要引库。外部脚本是异步就绪的，初始化前判断库已加载（如 typeof THREE !== 'undefined'），没加载完就稍后重试。\n"
            + "6. Three.js 的渲染器：new THREE.WebGLRenderer({antialias:true, alpha:true, preserveDrawingBuffer:true})（导出截图需要 preserveDrawingBuffer），setPixelRatio(Math.min(window.devicePixelRatio || 1, 2))，setClearColor(0x000000, 0)。\n"
            + "7. 画面要美观、有质感：数据驱动画面（数值决定高度 / 大小 / 颜色深浅），关键对象旁显示名称与数值，鼠标悬停有提示；动画用 requestAnimationFrame，平缓不晃眼；3D 场景默认缓慢自转，可拖动旋转、滚轮缩放。\n"
            + "8. 禁止：访问 window.parent / window.top、document.cookie、localStorage / sessionStorage；fetch、XMLHttpRequest、WebSocket 请求任何接口；alert / confirm / prompt；window.open、跳转页面、提交表单；引入上面以外的外部资源。\n"
            + "9. 代码体积不超过 60KB；不要输出与数据无关的大段装饰代码。\n"
            + "10. 修改已有组件时：在给出的原代码上按要求修改，没被要求改的效果保持不变。\n";
}
