package org.jeecg.modules.jmreport.ai.parse;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;

/**
 * AI 响应解析与意图文本规范化的无状态工具方法。
 */
public class AiResponseParser {

    /**
     * 不可见字符：U+3000 全角空格 / U+00A0 不换行空格 / U+200B~200F 零宽字符 /
     * U+202F 窄不换行空格 / U+2060 字连接符 / U+FEFF BOM。
     */
    private static final String INVISIBLE_CHARS = "[\\u3000\\u00A0\\u200B\\u200C\\u200D\\u200E\\u200F\\u202F\\u2060\\uFEFF]";

    /** 左弯引号 U+201C 与右弯引号 U+201D，解析前替换为 ASCII 双引号。 */
    private static final char LEFT_DOUBLE_QUOTE = '\u201C';
    private static final char RIGHT_DOUBLE_QUOTE = '\u201D';
    /** 全角冒号，解析前替换为 ASCII 冒号。 */
    private static final char FULLWIDTH_COLON = '\uFF1A';

    /**
     * bizType → 结果键映射，见 {@link #keyFor(String)}。
     */
    private static final Map<String, String> KEY_BY_BIZ_TYPE = Map.of(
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

    private AiResponseParser() {
    }

    /**
     * 转为文本：
     * <ul>
     *   <li>String —— 原样返回。</li>
     *   <li>null —— 返回 null。</li>
     *   <li>其余 —— {@code JSON.toJSONString} 序列化。</li>
     * </ul>
     */
    public static String toJsonText(Object o) {
        if (o == null) return null;
        if (o instanceof String) return (String) o;
        return JSON.toJSONString(o);
    }

    /**
     * 按 bizType 取结果键。
     *
     * @param bizType 业务类型
     * @return 结果键（{@code "tables"/"fields"/"sql"/"prompt"} 等）；null 表示 bizType 不在映射中
     */
    public static String keyFor(String bizType) {
        // The null check is needed because get(null) on a Map.of map throws NullPointerException.
        return bizType == null ? null : KEY_BY_BIZ_TYPE.get(bizType);
    }

    /**
     * 解析 AI 响应文本：去不可见字符 -> 弯引号/全角冒号转为 ASCII（转换后无法解析而原文可解析时保留原文）
     * -> 截取首个 {@code {} 至末个 {@code }} -> parseObject；存在 {@code result}
     * 对象时返回该对象，否则返回解析结果。
     */
    public static JSONObject parseResult(String raw) {
        if (raw == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.emptyResponse",
                    "调用AI服务失败，返回为空"));
        }
        // Invisible characters are removed first. String.trim() does not drop a BOM, so a leading
        // BOM would otherwise hide a code fence from stripFence.
        String plain = stripInvisible(raw);
        String s = plain.replace(LEFT_DOUBLE_QUOTE, '"').replace(RIGHT_DOUBLE_QUOTE, '"').replace(FULLWIDTH_COLON, ':');
        // When the conversion breaks the text (curly quotes inside string values of valid JSON),
        // the text is kept as it came.
        if (!(parseLoose(extractObject(s)) instanceof JSONObject) && parseLoose(extractObject(plain)) instanceof JSONObject) {
            s = plain;
        }
        // Surrounding prose is cut away. For example, "结果：{...} 完毕" becomes "{...}". Text without
        // a brace pair is parsed whole.
        s = extractObject(s);
        JSONObject obj;
        try {
            obj = JSONObject.parseObject(s);
        } catch (Exception e) {
            throw new JimuReportException(JimuI18nUtils.getAndReplace("jm.api.ai.parseFail",
                    "解析AI响应失败: {0}", e.toString()));
        }
        // parseObject can return null instead of throwing; that case gets its own message.
        if (obj == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.parseEmpty",
                    "解析AI响应失败: 结果为空"));
        }
        // 存在 result 对象时取其内容
        Object result = obj.get("result");
        // Only an object-valued "result" is unwrapped. A string or array under "result" leaves the
        // whole object returned.
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }
        return obj;
    }

    /**
     * 按 {@code bizType} 对应的结果键解析响应；bizType 不在映射中时回落到 {@link #parseResult}。
     *
     * <ol>
     *   <li>JSONObject：先取 {@code result} 对象；含结果键时原样返回；结果键为
     *       {@code designJson/chart} 时把对象包装到结果键下。</li>
     *   <li>JSONArray 或非空字符串：包装到结果键下。</li>
     *   <li>其余情况：非 {@code designJson/chart} 时把去掉代码块围栏的原文包装到结果键下；
     *       否则尝试提取首个完整的 JSON 对象，仍失败返回空对象。</li>
     * </ol>
     *
     * @param raw     AI 响应文本
     * @param bizType 业务类型
     * @return 解析结果
     */
    public static JSONObject parseTyped(String raw, String bizType) {
        // An unknown or null bizType goes to the strict parser, which throws on unparsable text.
        // The typed path below never throws after the null check.
        String key = keyFor(bizType);
        if (key == null) {
            return parseResult(raw);
        }
        if (raw == null) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.ai.emptyResponse",
                    "调用AI服务失败，返回为空"));
        }

        // Unlike parseResult, no brace extraction is done here, so prose before the JSON makes
        // parseLoose return null and sends the text to the fallbacks below.
        String forJson = stripInvisible(raw).replace(LEFT_DOUBLE_QUOTE, '"').replace(RIGHT_DOUBLE_QUOTE, '"').replace(FULLWIDTH_COLON, ':');
        Object parsed = parseLoose(forJson);
        // Curly quotes inside string values of valid JSON break the converted text; the text as it
        // came is parsed then.
        if (parsed == null) {
            parsed = parseLoose(stripInvisible(raw));
        }
        if (parsed instanceof JSONObject) {
            JSONObject obj = (JSONObject) parsed;
            Object result = obj.get("result");
            if (result instanceof JSONObject) obj = (JSONObject) result;
            // An object that already has the key is returned as is, together with any other keys
            // it holds.
            if (obj.containsKey(key)) {
                return obj;
            }
            // For other keys, an object lacking the key falls through. It is neither array nor
            // string, so it ends in the raw-text wrapper below.
            if ("designJson".equals(key) || "chart".equals(key)) {
                // 把对象本身作为结果
                JSONObject wrapper = new JSONObject();
                wrapper.put(key, obj);
                return wrapper;
            }
        }
        if (parsed instanceof JSONArray) {
            JSONObject wrapper = new JSONObject();
            wrapper.put(key, parsed);
            return wrapper;
        }
        // A JSON string literal such as "\"SELECT 1\"" is stored as its unquoted content.
        if (parsed instanceof String && !((String) parsed).isBlank()) {
            JSONObject wrapper = new JSONObject();
            wrapper.put(key, ((String) parsed).trim());
            return wrapper;
        }

        // 非 designJson / chart：以去掉围栏的原文作为结果
        if (!"designJson".equals(key) && !"chart".equals(key)) {
            JSONObject wrapper = new JSONObject();
            // The original raw text is used here, not forJson, so curly quotes and invisible
            // characters stay in the stored value. For example, "```sql\nSELECT 1\n```" becomes
            // {"sql":"SELECT 1"}.
            wrapper.put(key, stripFence(raw).trim());
            return wrapper;
        }

        // designJson / chart：尝试从文本中提取嵌入的 JSON 对象
        Object embedded = parseLoose(extractBalancedObject(forJson));
        if (embedded instanceof JSONObject) {
            JSONObject wrapper = new JSONObject();
            wrapper.put(key, embedded);
            return wrapper;
        }
        // The result is an empty object, never null, when no object can be recovered.
        return new JSONObject();
    }

    /** 匹配 {@code "code": "..."} 并捕获其值。 */
    private static final Pattern CODE_PATTERN = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    /**
     * 规范化意图文本：取 {@code intent} 中首个以 {@code genJsonRows|} 或 {@code genChart|} 起始的单行；
     * 没有时以需求文本与数据集结构中的 code 拼成 {@code genJsonRows|需求|code}。
     */
    public static JSONObject normalizeIntent(JSONObject coerced, String requirement, String datasetStructure) {
        String intent = coerced == null ? null : coerced.getString("intent");
        if (intent == null) intent = "";

        String normalized = extractIntent(intent);
        if (normalized == null) {
            String req = requirement == null ? "" : requirement;
            // 逗号与竖线换为全角形式，避免与意图分隔符冲突；压缩空白
            req = req.replace(',', '，').replace('|', '丨');
            req = req.replaceAll("\\s+", " ").trim();
            if (req.isEmpty()) req = "根据需求生成报表";
            String code = extractCode(datasetStructure);
            // For example, requirement "销售汇总" with "code": "ds1" gives "genJsonRows|销售汇总|ds1".
            // Without a code the last segment is empty.
            normalized = "genJsonRows|" + req + "|" + code;
        }

        JSONObject out = new JSONObject();
        out.put("intent", normalized);
        return out;
    }

    /** 取首个以 {@code genJsonRows|} 或 {@code genChart|} 起始的那一行，去掉反引号；没有时返回 null。 */
    private static String extractIntent(String text) {
        if (text == null) return null;
        int idxRows = text.indexOf("genJsonRows|");
        int idxChart = text.indexOf("genChart|");
        int idx;
        if (idxRows >= 0 && idxChart >= 0) {
            // When both markers occur, the earlier one wins.
            idx = Math.min(idxRows, idxChart);
        } else if (idxRows >= 0) {
            idx = idxRows;
        } else if (idxChart >= 0) {
            idx = idxChart;
        } else {
            return null;
        }
        String s = text.substring(idx);
        int nl = s.indexOf('\n');
        if (nl >= 0) s = s.substring(0, nl);
        // Backticks are removed anywhere in the line, not only around it.
        s = s.replace("`", "").trim();
        return s.isEmpty() ? null : s;
    }

    /** 取数据集结构中首个 {@code code} 字段的值；没有时返回空串。 */
    private static String extractCode(String datasetStructure) {
        if (datasetStructure == null) return "";
        Matcher m = CODE_PATTERN.matcher(datasetStructure);
        // The value is captured up to the next double quote; escape sequences are not interpreted.
        return m.find() ? m.group(1) : "";
    }

    /**
     * 去掉不可见字符（见 {@link #INVISIBLE_CHARS}）。
     */
    public static String stripInvisible(String input) {
        if (input == null) return null;
        return input.replaceAll(INVISIBLE_CHARS, "");
    }

    /**
     * 宽松解析：去掉代码块围栏后，以 {@code {}、{@code [} 或 {@code "} 开头时才用
     * {@code JSON.parse} 解析；否则或解析失败时返回 null。
     */
    private static Object parseLoose(String s) {
        if (s == null) return null;
        String t = stripFence(s).trim();
        if (t.isEmpty()) return null;
        char c0 = t.charAt(0);
        // Checking the first character keeps plain text such as SQL away from JSON.parse. A bare
        // number or literal also returns null.
        if (c0 != '{' && c0 != '[' && c0 != '"') {
            return null;
        }
        try {
            return JSON.parse(t);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 去掉 Markdown 代码块围栏 {@code ```}（含首行的语言标记）；null 返回空串。
     */
    private static String stripFence(String s) {
        if (s == null) return "";
        String t = s.trim();
        if (t.startsWith("```")) {
            // 去掉首行（如 ```json）
            int firstNl = t.indexOf('\n');
            if (firstNl > 0) {
                t = t.substring(firstNl + 1);
            } else {
                // A fence with no newline, such as "```{...}```", loses only its opening three
                // backticks here.
                t = t.substring(3);
            }
            // 去掉结尾围栏
            int lastFence = t.lastIndexOf("```");
            // lastIndexOf cuts at the final fence, so fences nested inside the body are kept.
            if (lastFence >= 0) t = t.substring(0, lastFence);
            t = t.trim();
        }
        return t;
    }

    /**
     * 去掉围栏后截取首个 {@code {} 至最后一个 {@code }} 之间的文本；找不到时返回去掉围栏后的文本。
     */
    private static String extractObject(String s) {
        String t = stripFence(s);
        int start = t.indexOf('{');
        int end = t.lastIndexOf('}');
        // Requiring end > start means text like "}{" is returned unchanged rather than cut.
        if (start >= 0 && end > start) {
            return t.substring(start, end + 1);
        }
        return t;
    }

    /**
     * 从首个 {@code {} 起按括号配对（忽略字符串内的括号与转义字符）截取第一个完整对象；
     * 没有时返回 null。
     */
    private static String extractBalancedObject(String s) {
        if (s == null) return null;
        int start = s.indexOf('{');
        if (start < 0) return null;
        boolean inStr = false;
        boolean esc = false;
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            // Escapes are tracked only inside double-quoted strings; single quotes do not start a
            // string.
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
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                // For example, "x {\"a\":{\"b\":\"}\"}} y" yields {"a":{"b":"}"}}, because the
                // brace inside the string is ignored.
                if (depth == 0) return s.substring(start, i + 1);
            }
        }
        // An object that never closes, such as truncated output, yields null.
        return null;
    }

}
