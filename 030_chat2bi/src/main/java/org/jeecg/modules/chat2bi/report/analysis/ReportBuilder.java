/*
 * Turns a conversation's message history into material and defaults for an analysis report, and
 * normalizes the report settings a model returns. extractRounds pairs each user question with the
 * last successfully parsed AI query reply before the next question and keeps only a recent tail.
 * formatRounds renders those rounds as prompt text without data rows. buildReport derives a
 * default title, request and style from the deduplicated questions, and normalizeReport reduces a
 * model's JSON object to the same three keys or rejects it. cleanText removes control characters,
 * collapses whitespace and caps the length of text taken from messages.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;

/**
 * 报告自动生成工具：根据会话历史构造报告生成 prompt，
 * 以及对 LLM 产出的报告配置做规范兜底。
 */
public final class ReportBuilder {

    /** 回溯最近 N 轮问答作为生成报告的素材。 */
    public static final int MAX_ROUNDS = 6;

    /** 用户问题长度上限（字符数）。 */
    public static final int MAX_QUESTION_LENGTH = 300;

    /** 报告标题上限。 */
    public static final int MAX_TITLE_LENGTH = 20;

    /**
     * Any other style from the model is replaced by keyword detection in normalizeReport.
     */
    private static final Set<String> STYLE_VALUES = Set.of("dashboard", "monthly", "screen", "print");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 控制字符及 U+0085 / U+2028 / U+2029。 */
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}\\u0085\\u2028\\u2029]");

    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    /** 句尾的问号、句号、感叹号、分号、逗号与空白。 */
    private static final Pattern TRAILING_PUNCTUATION = Pattern.compile("[?\uff1f\u3002.!\uff01;\uff1b,\uff0c\\s]+$");

    /** 空白、ASCII 标点与常见中文标点。 */
    private static final Pattern PUNCTUATION = Pattern.compile("[\\s\\p{Punct}\uff1f\u3002\uff01\uff0c\u3001\uff1b\uff1a\u201c\u201d\u2018\u2019\uff08\uff09\u3010\u3011\u300a\u300b\u2026\u2014]+");

    /** 一轮可用于生成报告的问答素材（来自最近一次 query_data）。 */
    public static final class Round {
        /** 用户问题（已清洗，未去句尾标点，见 {@link #distinctQuestions}）。 */
        public String question = "";
        /** AI 回答文本摘要。 */
        public String text = "";
        /**
         * metric, dimension, time and filter come from the message's dsl map, capped at 60, 60, 60
         * and 100 characters, and stay empty when dsl is absent.
         */
        public String metric = "";
        public String dimension = "";
        public String time = "";
        public String filter = "";
        public String insight = "";
        /**
         * Holds at most 12 non-empty names of up to 40 characters each; parseRound never returns a
         * Round with this list empty.
         */
        public List<String> columns = new ArrayList<>();
    }

    /**
     * 从会话历史中按"用户问题 → 最近一次真实 query_data"配对，取最近 K 轮。
     * 被拦截（blocked）与无结果的轮次不计入，避免误导报告生成。
     *
     * @param msgs 某会话的全部消息（按时间升序）
     * @return 按时间升序、最多 K 轮
     */
    public static List<Round> extractRounds(List<Chat2biMessage> msgs, int maxRounds) {
        List<Round> all = new ArrayList<>();
        if (msgs == null) {
            return all;
        }
        // pendingQuestion lasts until the next user message, so several AI replies can answer one
        // question; each successful parse replaces current, and the last one becomes the round.
        String pendingQuestion = null;
        Round current = null;
        for (Chat2biMessage m : msgs) {
            if (m == null) {
                continue;
            }
            if ("user".equals(m.getRole())) {
                // 新问题：结束上一轮
                if (current != null) {
                    all.add(current);
                    current = null;
                }
                pendingQuestion = cleanText(m.getContent(), MAX_QUESTION_LENGTH);
                continue;
            }
            // AI messages before any user message, or after a question that cleaned to empty, are
            // ignored.
            if ("ai".equals(m.getRole()) && pendingQuestion != null && !pendingQuestion.isEmpty()) {
                Round r = parseRound(m, pendingQuestion);
                if (r != null) {
                    current = r;
                }
            }
        }
        if (current != null) {
            all.add(current);
        }
        // 只取最近 K 轮
        int k = Math.max(1, maxRounds);
        // A maxRounds of zero or less still keeps one round. For example, nine rounds with k=6
        // returns rounds 4 to 9, copied into a new list rather than returned as a subList view.
        return all.size() <= k ? all : new ArrayList<>(all.subList(all.size() - k, all.size()));
    }

    /** 解析一条 AI 消息，命中真实 query_data 返回 Round，否则 null。被拦截/无结果返回 null。 */
    @SuppressWarnings("unchecked")
    private static Round parseRound(Chat2biMessage m, String question) {
        Map<String, Object> msg;
        try {
            // Missing, blank or unparsable msgJson yields null instead of throwing.
            if (m.getMsgJson() == null || m.getMsgJson().trim().isEmpty()) {
                return null;
            }
            msg = MAPPER.readValue(m.getMsgJson(),
                    new TypeReference<LinkedHashMap<String, Object>>() {
                    });
        } catch (Exception e) {
            return null;
        }
        // A reply counts as a real query only if blocked is not TRUE and it carries a non-blank
        // sql value.
        if (Boolean.TRUE.equals(msg.get("blocked")) || toText(msg.get("sql")).trim().isEmpty()) {
            return null;
        }
        List<String> cols = new ArrayList<>();
        Object colObj = msg.get("columns");
        if (colObj instanceof List) {
            for (Object c : (List<Object>) colObj) {
                String col = cleanText(toText(c), 40);
                // Names past the twelfth are skipped, but the loop still runs through the whole
                // list.
                if (!col.isEmpty() && cols.size() < 12) {
                    cols.add(col);
                }
            }
        }
        // A reply with no usable column names is treated as having no result.
        if (cols.isEmpty()) {
            return null;
        }
        Round r = new Round();
        r.question = question;
        r.columns = cols;
        r.text = cleanText(toText(msg.get("text")), 80);
        r.insight = cleanText(toText(msg.get("insight")), 200);
        Object dslObj = msg.get("dsl");
        if (dslObj instanceof Map) {
            Map<String, Object> dsl = (Map<String, Object>) dslObj;
            r.metric = cleanText(toText(dsl.get("metric")), 60);
            r.dimension = cleanText(toText(dsl.get("dimension")), 60);
            r.time = cleanText(toText(dsl.get("time")), 60);
            r.filter = cleanText(toText(dsl.get("filter")), 100);
        }
        return r;
    }

    /**
     * 把对话历史格式化成用户提示词文本。只含用户问题 / 分析口径 / 结果列名 / 结论，
     * 不包含明细数据行。
     *
     * @param rounds 最近几轮对话问答素材
     * @return 格式化文本
     */
    public static String formatRounds(List<Round> rounds) {
        StringBuilder sb = new StringBuilder("下面是用户与问数助理的最近几轮对话（按时间顺序，只有问题、分析口径、结果列名和结论，没有明细数据）：\n");
        int idx = 1;
        for (Round r : rounds) {
            sb.append("\n第").append(idx++).append("轮\n");
            sb.append("用户问：").append(r.question).append('\n');
            // The analysis line is left out when every dsl part is empty; for a Round from
            // parseRound, the result-columns line always has at least one name.
            String dsl = buildDslSummary(r);
            if (!dsl.isEmpty()) {
                sb.append("分析口径：").append(dsl).append('\n');
            }
            sb.append("结果列：").append(String.join("、", r.columns)).append('\n');
            if (!r.insight.isEmpty()) {
                sb.append("结论：").append(r.insight).append('\n');
            }
        }
        return sb.toString();
    }

    private static String buildDslSummary(Round r) {
        List<String> p = new ArrayList<>();
        if (!r.metric.isEmpty()) {
            p.add("指标=" + r.metric);
        }
        if (!r.dimension.isEmpty()) {
            p.add("维度=" + r.dimension);
        }
        // A time equal to 全部 is left out like an empty one.
        if (!r.time.isEmpty() && !"全部".equals(r.time)) {
            p.add("时间=" + r.time);
        }
        if (!r.filter.isEmpty()) {
            p.add("筛选=" + r.filter);
        }
        // Parts are joined with a full-width comma, for example "指标=A，维度=B".
        return String.join("，", p);
    }

    /** 问题去重：去掉句尾标点，按去标点后的内容去重，并去掉被其他问题包含的问题。 */
    public static List<String> distinctQuestions(List<Round> rounds) {
        List<String> qs = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (Round r : rounds) {
            // Only trailing punctuation is removed from the kept text, while the key drops all
            // whitespace and punctuation. For example, "sales?" gives key "sales" and "sales by
            // region." gives "salesbyregion".
            String q = TRAILING_PUNCTUATION.matcher(r.question).replaceAll("");
            String key = PUNCTUATION.matcher(q).replaceAll("");
            if (!key.isEmpty() && !keys.contains(key)) {
                qs.add(q);
                keys.add(key);
            }
        }
        // 若一条归一化问题是另一条的子串，只保留包含范围更完整的那一条。
        List<String> out = new ArrayList<>();
        for (int i = 0; i < qs.size(); i++) {
            boolean covered = false;
            for (int j = 0; j < qs.size() && !covered; j++) {
                // A question is dropped when another key is strictly longer and contains its key.
                // In the example, "salesbyregion" contains "sales", so only "sales by region"
                // survives; equal keys were already merged above.
                covered = j != i && keys.get(j).length() > keys.get(i).length() && keys.get(j).contains(keys.get(i));
            }
            if (!covered) {
                out.add(qs.get(i));
            }
        }
        return out;
    }

    /** 根据最近几轮问答构造默认报告配置（标题、需求、版式）。 */
    public static Map<String, Object> buildReport(List<Round> rounds) {
        List<String> qs = distinctQuestions(rounds);
        String question;
        // Exactly one distinct question uses the single-question template; zero or several use the
        // list form, so an empty input gives the list prefix with nothing after it.
        if (qs.size() == 1) {
            question = "根据「" + qs.get(0) + "」，生成一份包含指标卡、趋势和对比图表的分析报告";
        } else {
            question = "围绕以下问题生成一份分析报告：" + String.join("；", qs);
        }
        // The cap of 300 characters can cut a long joined list in the middle of a question.
        question = truncate(question, MAX_QUESTION_LENGTH);
        // The title is the first distinct question cut to 20 characters, with a fixed default when
        // there is none.
        String title = qs.isEmpty() ? "" : truncate(qs.get(0), MAX_TITLE_LENGTH);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("title", title.isEmpty() ? "问数分析报告" : title);
        out.put("question", question);
        out.put("style", detectStyle(String.join("", qs)));
        return out;
    }

    /**
     * 规范 LLM 产出的报告配置。只保留 title / question / style，需求过短返回 null；
     * style 不合法时按文本识别版式。
     *
     * @param n 解析后的 JSON 对象
     * @param fallbackStyleText LLM 样式不合法时参与版式识别的补充文本
     * @return 规范后的 Map，校验失败返回 null
     */
    public static Map<String, Object> normalizeReport(JsonNode n, String fallbackStyleText) {
        if (n == null || !n.isObject()) {
            return null;
        }
        // The question is cleaned with a cap of 350 and then cut to 300; fewer than 4 characters
        // after that rejects the whole object.
        String question = truncate(cleanText(n.path("question").asText(""), MAX_QUESTION_LENGTH + 50), MAX_QUESTION_LENGTH);
        if (question.length() < 4) {
            return null;
        }
        String title = truncate(cleanText(n.path("title").asText(""), MAX_TITLE_LENGTH * 3), MAX_TITLE_LENGTH);
        // Trailing punctuation is stripped after the cut, so a title cut mid-sentence does not end
        // on a comma.
        title = TRAILING_PUNCTUATION.matcher(title).replaceAll("");
        String style = n.path("style").asText("").trim();
        // The style must match exactly after trimming, case included; otherwise keywords in the
        // question plus fallbackStyleText decide.
        if (!STYLE_VALUES.contains(style)) {
            style = detectStyle(question + fallbackStyleText);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        // With no usable title, the question minus its trailing punctuation, cut to 20 characters,
        // serves as the title.
        out.put("title", title.isEmpty() ? truncate(TRAILING_PUNCTUATION.matcher(question).replaceAll(""), MAX_TITLE_LENGTH) : title);
        out.put("question", question);
        out.put("style", style);
        return out;
    }

    /** 根据文本中的版式词识别版式，无命中时为 dashboard。 */
    public static String detectStyle(String text) {
        String t = text == null ? "" : text;
        // Checks run in a fixed order, so text mentioning both 大屏 and 月报 yields screen.
        if (t.contains("大屏") || t.contains("驾驶舱")) {
            return "screen";
        }
        if (t.contains("月报") || t.contains("周报") || t.contains("季报") || t.contains("年报")) {
            return "monthly";
        }
        if (t.contains("打印")) {
            return "print";
        }
        return "dashboard";
    }

    /** 清洗文本：控制字符（含 U+0085/2028/2029）换成空格、压缩空白、截断。 */
    static String cleanText(String s, int max) {
        if (s == null) {
            return "";
        }
        // Example: "a", two newlines, two spaces and "b" becomes "a b": newlines turn into spaces,
        // the run collapses to one space, and trimming happens before the cut.
        String noCtl = CONTROL_CHARS.matcher(s).replaceAll(" ");
        String ws = WHITESPACE.matcher(noCtl).replaceAll(" ");
        return truncate(ws.trim(), max);
    }

    private static String truncate(String s, int max) {
        if (s == null) {
            return "";
        }
        return s.length() > max ? s.substring(0, max) : s;
    }

    private static String toText(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private ReportBuilder() {
    }
}
