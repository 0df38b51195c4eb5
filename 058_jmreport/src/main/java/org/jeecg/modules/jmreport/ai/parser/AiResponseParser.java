package org.jeecg.modules.jmreport.ai.parser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * AI 响应解析工具（仅静态方法、无实例状态）。
 * <p>职责：把 AI 返回的各种非 JSON 包装（代码围栏、中文引号/冒号、零宽字符等）剥离，
 * 拿到 JSONObject；以及按 bizType 把各种输入形态统一 wrap 成 {@code {key: value}}。
 */
public class AiResponseParser {

    private AiResponseParser() {}

    /** 各类 Unicode 零宽/不可见字符（全角空格、不换行空格、BOM、零宽字符等），JSON 解析前需剥除。 */
    private static final String INVISIBLE_CHARS =
            "[\\u3000\\u00A0\\u200B\\u200C\\u200D\\u200E\\u200F\\u202F\\u2060\\uFEFF]";
    private static final char LEFT_DOUBLE_QUOTE = '\u201c';
    private static final char RIGHT_DOUBLE_QUOTE = '\u201d';
    private static final char FULLWIDTH_COLON = '\uff1a';

    /** 业务 bizType → 响应字段名（用于 {@link #parseForBizType} 包装响应）。 */
    private static final Map<String, String> BIZ_TYPE_KEYS = Map.of(
            "chooseTables", "tables",
            "guessTables", "tables",
            "guessFields", "fields",
            "genSql", "sql",
            "genJsonRows", "designJson",
            "designReport", "designJson",
            "genChart", "chart",
            "genPrompt", "prompt",
            "intentCheck", "intent"
    );

    /** 把任意 payload 转成文本。String 原样、其余 JSON 序列化。 */
    public static String toText(Object data) {
        if (data == null) {
            return null;
        }
        if (data instanceof String) {
            return (String) data;
        }
        return JSON.toJSONString(data);
    }

    /** 根据 bizType 返回响应字段名；未识别返回 null。 */
    public static String resolveKey(String bizType) {
        return bizType == null ? null : BIZ_TYPE_KEYS.get(bizType);
    }

    /**
     * 解析 AI 返回的非流式响应，提取 {@code result} 对象。
     * <p>处理流程：剥除不可见字符 → 替换中文引号/冒号（替换后无法解析而原文可解析时保留原文） →
     * 提取 JSON 对象 → fastjson 解析 →
     * {@code result} 为对象时返回之，否则返回整体对象。
     */
    public static JSONObject parseResponse(String raw) {
        if (raw == null) {
            throw new JimuReportException("调用AI服务失败，返回为空");
        }
        String plain = stripInvisible(raw);
        // Curly double quotes and the full-width colon are turned into their ASCII forms so
        // fastjson can read them as JSON syntax. When that breaks the text (they stood inside
        // string values of valid JSON), the text is kept as it came.
        String s = plain.replace(LEFT_DOUBLE_QUOTE, '"').replace(RIGHT_DOUBLE_QUOTE, '"').replace(FULLWIDTH_COLON, ':');
        if (!(parseJsonValue(extractJsonObject(s)) instanceof JSONObject) && parseJsonValue(extractJsonObject(plain)) instanceof JSONObject) {
            s = plain;
        }
        // This keeps the span from the first '{' to the last '}', which drops any prose before or
        // after the JSON. If the reply holds two separate objects, the span covers both and the
        // parse below fails.
        s = extractJsonObject(s);
        JSONObject obj;
        try {
            obj = JSONObject.parseObject(s);
        } catch (Exception e) {
            throw new JimuReportException("解析AI响应失败: " + e.toString());
        }
        if (obj == null) {
            throw new JimuReportException("解析AI响应失败: 结果为空");
        }
        // "result" is unwrapped only when it is an object. A string, an array or a missing
        // "result" returns the whole object instead.
        Object result = obj.get("result");
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }
        return obj;
    }

    /**
     * 按 bizType 归一化 AI 返回内容为 {@code {key: value}} 形态（key 由 {@link #resolveKey} 给出）。
     * <p>解析策略（按优先级）：
     * <ol>
     *   <li>bizType 未识别 → 走 {@link #parseResponse(String)}；</li>
     *   <li>解析为对象：{@code result} 为对象时取之；已含 key 字段 → 原样返回；key 为 designJson/chart → 整体作为 value wrap；</li>
     *   <li>解析为数组或非空字符串 → wrap；</li>
     *   <li>key 不是 designJson/chart → 去掉代码围栏后的原文 wrap；</li>
     *   <li>否则提取首个平衡 {...} 对象 wrap，仍失败返回空对象。</li>
     * </ol>
     */
    public static JSONObject parseForBizType(String raw, String bizType) {
        String key = resolveKey(bizType);
        if (key == null) {
            return parseResponse(raw);
        }
        if (raw == null) {
            throw new JimuReportException("调用AI服务失败，返回为空");
        }
        // 先归一化（中文引号/冒号 → ASCII），再解析
        String forJson = stripInvisible(raw)
                .replace(LEFT_DOUBLE_QUOTE, '"')
                .replace(RIGHT_DOUBLE_QUOTE, '"')
                .replace(FULLWIDTH_COLON, ':');
        Object parsed = parseJsonValue(forJson);
        // Curly quotes inside string values of valid JSON break the normalized text; the text as
        // it came is parsed then.
        if (parsed == null) {
            parsed = parseJsonValue(stripInvisible(raw));
        }
        if (parsed instanceof JSONObject obj) {
            Object result = obj.get("result");
            if (result instanceof JSONObject) {
                obj = (JSONObject) result;
            }
            // The object already has the expected shape, so it is returned without wrapping.
            if (obj.containsKey(key)) {
                return obj;
            }
            // 设计器 / 图表：AI 可能直接返回表格/图表 JSON 文档
            if ("designJson".equals(key) || "chart".equals(key)) {
                JSONObject wrapper = new JSONObject();
                wrapper.put(key, obj);
                return wrapper;
            }
        } else if (parsed instanceof JSONArray) {
            JSONObject wrapper = new JSONObject();
            wrapper.put(key, parsed);
            return wrapper;
        } else if (parsed instanceof String str && !str.isBlank()) {
            // JSON 引号包裹的裸字符串 → 解为字符串再 wrap
            JSONObject wrapper = new JSONObject();
            wrapper.put(key, str.trim());
            return wrapper;
        }
        // Reached when the whole text did not parse, or parsed to a blank string.
        if ("designJson".equals(key) || "chart".equals(key)) {
            // JSON 整体解析失败 → 提取首个平衡 {...} 再试
            Object embedded = parseJsonValue(extractBalancedObject(forJson));
            if (embedded instanceof JSONObject) {
                JSONObject wrapper = new JSONObject();
                wrapper.put(key, (JSONObject) embedded);
                return wrapper;
            }
            // 完全无法识别为 JSON → 返回空对象
            return new JSONObject();
        }
        JSONObject wrapper = new JSONObject();
        // This wraps the raw input, not forJson, so invisible characters and curly quotes stay in
        // the value.
        wrapper.put(key, stripFence(raw).trim());
        return wrapper;
    }

    /** 从数据集结构 JSON 中提取 "code" 字段的值。 */
    private static final Pattern CODE_PATTERN = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * 归一化 intent：能从 AI 输出中提取 intent 行时使用之，否则按需求与数据集编码拼出 genJsonRows 兜底 intent。
     */
    public static JSONObject normalizeIntent(JSONObject coerced, String requirement, String datasetStructure) {
        String intent = coerced == null ? null : coerced.getString("intent");
        if (intent == null) {
            intent = "";
        }
        String normalized = extractIntentLine(intent);
        if (normalized == null) {
            String req = requirement == null ? "" : requirement;
            // '|' is the intent field separator, so it is swapped for a look-alike to keep the
            // requirement inside one field. Whitespace is collapsed so the intent stays on one
            // line: "a|b\nc" becomes "a丨b c".
            req = req.replace(',', '，').replace('|', '丨').replaceAll("\\s+", " ").trim();
            if (req.isEmpty()) {
                req = "根据需求生成报表";
            }
            // Example: req "月度销售" with structure {"code":"sales"} gives "genJsonRows|月度销售|sales".
            // With no code match the result ends in an empty third field.
            normalized = "genJsonRows|" + req + "|" + extractCode(datasetStructure);
        }
        JSONObject out = new JSONObject();
        out.put("intent", normalized);
        return out;
    }

    /**
     * 从 AI 自由输出（可能是 markdown / 多行解释混合）中提取形如 "genJsonRows|...|..." 或 "genChart|...|..." 的
     * intent 行；取最先出现的匹配到行尾。未找到返回 null，由调用方走兜底。
     */
    private static String extractIntentLine(String text) {
        if (text == null) {
            return null;
        }
        int idx = text.indexOf("genJsonRows|");
        int idxC = text.indexOf("genChart|");
        if (idx < 0 && idxC < 0) {
            return null;
        }
        // Whichever marker appears first in the text wins.
        if (idx < 0) {
            idx = idxC;
        } else if (idxC >= 0) {
            idx = Math.min(idx, idxC);
        }
        String s = text.substring(idx);
        // Only the rest of the first line is kept. A trailing '\r' is removed by the trim below.
        int nl = s.indexOf('\n');
        if (nl >= 0) {
            s = s.substring(0, nl);
        }
        // 去掉可能残留的 markdown 反引号
        s = s.replace("`", "").trim();
        return s.isEmpty() ? null : s;
    }

    private static String extractCode(String datasetStructure) {
        if (datasetStructure == null) {
            return "";
        }
        // Only the first "code" match is used. An escaped quote inside the value ends the match
        // early.
        Matcher m = CODE_PATTERN.matcher(datasetStructure);
        return m.find() ? m.group(1) : "";
    }

    /** 剥除不可见字符。 */
    public static String stripInvisible(String input) {
        if (input == null) {
            return null;
        }
        return input.replaceAll(INVISIBLE_CHARS, "");
    }

    /** 尝试把字符串整体解析为 JSON 值（对象 / 数组 / 引号字符串）；解析不了返回 null。 */
    private static Object parseJsonValue(String s) {
        if (s == null) {
            return null;
        }
        String t = stripFence(s).trim();
        if (t.isEmpty()) {
            return null;
        }
        // 显式限定 JSON 起始字符，避免把普通文本当作 JSON 解析
        char c0 = t.charAt(0);
        if (c0 != '{' && c0 != '[' && c0 != '"') {
            return null;
        }
        try {
            return JSON.parse(t);
        } catch (Exception e) {
            return null;
        }
    }

    /** 剥除 ```json … ``` 或 ``` … ``` 代码围栏（仅当 trim 后以 ``` 开头）。 */
    private static String stripFence(String s) {
        if (s == null) {
            return "";
        }
        String t = s.trim();
        if (t.startsWith("```")) {
            int firstNl = t.indexOf('\n');
            // The opening fence line, including any language tag, is dropped: "```json\n{}\n```"
            // becomes "{}". With no newline, only the three backticks are removed.
            if (firstNl > 0) {
                t = t.substring(firstNl + 1);
            } else {
                t = t.substring(3);
            }
            // If the closing fence is missing, everything after the opening fence is kept.
            int lastFence = t.lastIndexOf("```");
            if (lastFence >= 0) {
                t = t.substring(0, lastFence);
            }
            t = t.trim();
        }
        return t;
    }

    /**
     * 从文本中截取 JSON 对象（从首个 '{' 到末个 '}'）
     * <p>处理流程：剥离代码围栏 → 定位首个 '{' → 定位末个 '}' → 返回子串；找不到时返回去围栏后的文本。
     */
    private static String extractJsonObject(String s) {
        String t = stripFence(s);
        int start = t.indexOf('{');
        int end = t.lastIndexOf('}');
        if (start >= 0 && end > start) {
            return t.substring(start, end + 1);
        }
        // Returned unchanged, so the parse in parseResponse reports the error.
        return t;
    }

    /**
     * 提取首个完整的 JSON 对象（按平衡 {} 计数，跳过字符串内的字符）
     * <p>与 {@link #extractJsonObject} 不同：本方法基于平衡分隔符，仅返回首个完整对象。
     * <p>处理流程：定位首个 '{' → 线性扫描维护深度计数与字符串上下文（处理转义与引号）→
     * 深度归零时截取子串 → 未找到配对返回 null。
     */
    private static String extractBalancedObject(String s) {
        if (s == null) {
            return null;
        }
        int start = s.indexOf('{');
        if (start < 0) {
            return null;
        }
        boolean inStr = false;
        boolean esc = false;
        int depth = 0;
        // Braces inside double-quoted strings are not counted, and a backslash skips the next
        // character. An object that never closes yields null.
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inStr) {
                if (esc) {
                    esc = false;
                } else if (c == '\\') {
                    esc = true;
                } else if (c == '"') {
                    inStr = false;
                }
                continue;
            }
            if (c == '"') {
                inStr = true;
                continue;
            }
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return s.substring(start, i + 1);
                }
            }
        }
        return null;
    }

}
