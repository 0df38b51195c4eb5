package org.jeecg.modules.chat2bi.report.service.impl;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";

    private static final String TEXT_KIND = "text";

    /** 只接受单行结果的指标类图种 */
    private static final Set<String> SCALAR_KINDS = Set.of("number", "gauge");

    /** 只接受三列结果的图种 */
    private static final Set<String> MATRIX_KINDS = Set.of("heatmap", "sankey");

    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");

    private static final int MAX_ROWS = 1000;

    private static final int MAX_CELLS = 1000000;

    private static final int MAX_ATTEMPTS = 2;

    private static final int MAX_ITEMS = 50;

    private static final int MAX_TEXT_LENGTH = 500;

    /** 带可选正负号的数字（不接在数字或小数点之后） */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("(?<![\\d.])([+-]?)(\\d+(?:\\.\\d+)?)");

    /** 数字之间、后接三位数字的千分位逗号 */
    private static final Pattern THOUSANDS_PATTERN = Pattern.compile("(?<=\\d),(?=\\d{3})");

    /** 表示下降的词 */
    private static final Pattern DECLINE_PATTERN = Pattern.compile("下降|减少|下滑|降低|回落|缩减|萎缩|亏损|下跌|跌|负|减");

    @Lazy
    @Autowired(required = false)
    private IJimuAiAssistantService jimuAiAssistantService;

    @FunctionalInterface
    private interface ReportItemsAction {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class EditPlan {
        List<ItemOp> ops = new ArrayList<>();
        String reply;
        List<String> notes = new ArrayList<>();
    }

    private static class ItemOp {
        String action;
        String key;
        String targetKey;
        String title;
        String question;
        String kind;
        String chartType;
        String domainId;
        String sql;
        String insight;
        Map<String, Object> option;
        String text;
        Map<String, Object> params;
        boolean keepData;
        Map<String, Object> style;
        Map<String, Object> layout;
        String anchorKey;
        String position;
        String width;
        String height;
        String note;
        boolean showChart = true;
    }

    private static class SpecResult {
        Map<String, Object> spec;
        String error;
    }

    private static class ItemDraft {
        String title;
        String question;
        String kind;
        boolean showChart;
        Map<String, Object> spec;
    }

    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> tableNames;
        Set<String> columnNames;
    }

    private static final class SynchronizedCallbacks {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        SynchronizedCallbacks(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            // 两个回调共用一把锁，调用互相串行
            Object lock = new Object();
            // Wrapped callbacks share one lock, so emitting and the cancel check never run at the
            // same time. A null callback stays null.
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) {
                    emitter.accept(event, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                boolean asBoolean;
                synchronized (lock) {
                    asBoolean = cancelled.getAsBoolean();
                }
                return asBoolean;
            };
        }
    }

    private static String chooseChartType(String kind, String hint, String askChartType, boolean askShowChart,
                                          List<String> cols, List<List<String>> rows) {
        // 明示的表格项：固定是 table，不看行数
        if ("table".equals(kind)) return "table";
        // 单行 KPI 且末列是数值 → 数字图种
        if ("kpi".equals(kind) && rows.size() == 1 && cols.size() <= 2) {
            List<String> r = rows.get(0);
            if (!r.isEmpty() && parseDecimal(r.get(r.size() - 1)) != null) return "number";
        }
        // ① 给出了图种：有结果但不要求显示图表时用表格
        Chat2biChartType optionType = Chat2biChartType.ofKey(hint);
        if (optionType != null) {
            // An empty result returns the hinted type even when no chart is requested. A non-empty
            // result without askShowChart becomes a table.
            return !rows.isEmpty() && !askShowChart ? "table" : optionType.getKey();
        }
        // ② 没给图种
        if (rows.isEmpty()) {
            // With no hint and no rows, a KPI item gets number and everything else gets bar.
            return "kpi".equals(kind) ? "number" : "bar";
        }

        Chat2biChartType askType = Chat2biChartType.ofKey(askChartType);
        return askShowChart && askType != null ? askType.getKey() : "table";
    }

    private static String resolveChartType(String pref, List<String> cols, List<List<String>> rows) {
        if (rows == null || rows.isEmpty() || isBlank(pref) || "table".equals(pref)) {
            return "table";
        }
        // 单列多行的结果用表格
        if (cols.size() == 1 && rows.size() > 1) {
            return "table";
        }
        if (isChartSupported(pref, cols, rows)) {
            return pref;
        }
        // 回退：pie3d 退到 pie；map/map3d/bar3d 退到 bar（若能渲染），否则 table
        if ("pie3d".equals(pref) && isChartSupported("pie", cols, rows)) {
            return "pie";
        }
        // A map-like type falls back to bar only when bar passes its own check. Otherwise the
        // result is a table.
        if (MAP_CHART_TYPES.contains(pref) && isChartSupported("bar", cols, rows)) {
            return "bar";
        }
        return "table";
    }

    /** 第 idx 列能按数值读取的行占比（空值跳过）。 */
    private static double numericShare(List<List<String>> rows, int idx) {
        int checked = 0;
        int numeric = 0;
        for (List<String> r : rows) {
            if (r == null || r.size() <= idx || isBlank(r.get(idx))) continue;
            checked++;
            if (parseDecimal(r.get(idx)) != null) numeric++;
        }
        // A column whose cells are all blank gives 0, so every "> 0.5" check fails.
        return checked == 0 ? 0 : (double) numeric / checked;
    }

    /**
     * 图种能否渲染给定的行列结果（行列形状 + 数据形状两层校验）；未单独列出的图种直接放行。
     */
    private static boolean isChartSupported(String chartType, List<String> columns, List<List<String>> rows) {
        // The row and column count checks run before the data shape checks and can reject early.
        if (SCALAR_KINDS.contains(chartType) && rows.size() != 1) return false;    // 单值指标图只渲染一行
        if (MATRIX_KINDS.contains(chartType) && columns.size() != 3) return false;  // 三元组 (行,列,强度)
        if (org.jeecg.modules.chat2bi.report.analysis.ChartDataShape.requiresShapeCheck(chartType)) {
            return columns.size() >= 2 && !rows.isEmpty()
                    && org.jeecg.modules.chat2bi.report.analysis.ChartDataShape.shapeMatchRatio(rows) >= 0.6
                    && numericShare(rows, 1) > 0.5; // 第二列得基本是数字
        }
        if ("bar3d".equals(chartType)) {
            return columns.size() >= 2 && rows.size() >= 2
                    && numericShare(rows, columns.size() - 1) > 0.5;
        }
        if ("pie3d".equals(chartType)) {
            return columns.size() >= 2 && rows.size() >= 2 && numericShare(rows, 1) > 0.5;
        }
        if ("scatter".equals(chartType)) return columns.size() == 2;
        return true;
    }

    /**
     * 报表摘要：基于各分析项的实际查询结果，用 LLM 写 2~4 条中文结论。
     * LLM 不可用 / 生成失败时走规则兜底（取各项的洞察）。
     */
    private List<String> buildSummary(String question, List<Map<String, Object>> items) {
        // 只用刷新成功且有数据的项
        StringBuilder facts = new StringBuilder();
        // 数字出处只收数据行与系统计算：标题问句里的数字不能成为结论的出处
        StringBuilder ground = new StringBuilder();
        // 上下文 = 报表需求 + 各项问句 + 列名，用于核对不带正负号的计数类数字
        StringBuilder evidence = new StringBuilder(question);
        for (Map<String, Object> item : items) {
            // Failed, empty or errored items add nothing to the prompt or the evidence.
            if (!isRefreshFailed(item)) continue;
            appendItemFacts(facts, ground, item);
            evidence.append('\n').append(stringOf(item.get("question")));
            evidence.append('\n').append(String.join(" ", readColumns(item)));
        }
        // 一项可用数据都没有才走兜底
        if (facts.length() == 0) return fallbackSummary(items);
        // The LLM is not attempted when the service is absent or not configured.
        if (jimuAiAssistantService == null || !jimuAiAssistantService.isConfigured()) {
            return fallbackSummary(items);
        }
        try {
            String system = "你是数据分析师。下面给出一份报表的需求和各分析项的查询结果（数字都由系统从数据库查出；"
                    + "标注「系统计算」的最大值、最小值、合计与占比由系统算好）。请写 2~4 条中文结论。\n"
                    + "严格要求：\n"
                    + "1. 只输出一行 JSON：{\"summary\":[\"结论1\",\"结论2\"]}，不要 markdown、不要解释。\n"
                    + "2. 每条不超过 60 个字，先说结论再给数字，突出最大值、最小值、占比、明显的高低差异或变化。\n"
                    + "3. 结论里出现的每个数字都必须原样取自给出的数据，不得自行计算、估算、换算单位或编造；"
                    + "拿不准就不写数字；数字一律用阿拉伯数字，不要写成「两倍」「一万」。\n"
                    + "4. 注意每个分析项的问题与口径（时间范围、筛选条件），不同分析项的数字不要混用；"
                    + "只列出了部分行、或标注了「可能不完整」的结果，不要据此下总量或全局结论。\n"
                    + "5. 不要复述分析项标题，不要写「根据数据」「综上所述」之类的套话。\n";
            String user = "报表需求：" + question + "\n\n各分析项的查询结果：\n" + facts;
            String raw = jimuAiAssistantService.callAi(system, user);
            JsonNode node = extractJsonObject(raw);
            // Output that is not valid JSON, or that lacks a summary array, falls back to the
            // rule-based summary.
            if (node == null || !node.path("summary").isArray()) return fallbackSummary(items);
            // 把结论里的数字回到查询结果里对账，对不上就丢掉该句
            Set<String> known = extractNumbers(ground.toString());
            // The claimable set is consulted only for unsigned numbers followed by a count unit.
            Set<String> claimable = extractNumbers(evidence.toString());
            List<String> lines = new ArrayList<>();
            for (JsonNode n : node.path("summary")) {
                String s = n.asText("").trim();
                if (s.isEmpty()) continue;
                if (isSummaryGrounded(s, known, claimable)) {
                    lines.add(truncateText(s, 120));
                } else {
                    log.info("[chat2bi] 报表摘要里的数字无法在查询结果中核对到，已丢弃：{}", s);
                }
                // At most 4 accepted sentences are kept. Rejected sentences do not count toward
                // the limit.
                if (lines.size() >= 4) break;
            }
            // If every sentence was rejected, the rule-based summary is used instead.
            return lines.isEmpty() ? fallbackSummary(items) : lines;
        } catch (Exception ex) {
            log.warn("[chat2bi] 报表摘要生成失败，改用各分析项洞察：{}", ex.getMessage());
            return fallbackSummary(items);
        }
    }

    /**
     * Returns true only for a usable item: it has data, at least one row, and a blank
     * refreshError. Both callers keep items for which this is true.
     */
    private static boolean isRefreshFailed(Map<String, Object> item) {
        // 有数据、至少一行结果、且没有刷新错误
        return hasData(item) && !readRows(item).isEmpty() && isBlank(stringOf(item.get("refreshError")));
    }

    /**
     * 把一个分析项的查询结果写进摘要 prompt；数据行同时记入数字出处。
     */
    private static void appendItemFacts(StringBuilder facts, StringBuilder ground, Map<String, Object> item) {
        List<String> columns = readColumns(item);
        List<List<String>> rows = readRows(item);
        facts.append("【").append(stringOf(item.get("title"))).append("】问题：")
                .append(stringOf(item.get("question"))).append("\n");
        facts.append("  列：").append(String.join(" | ", columns)).append("\n");
        // 超过 10 行只给首尾各 5 行
        int n = rows.size();
        if (n <= 10) {
            for (List<String> row : rows) {
                appendRowFacts(facts, ground, row);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                appendRowFacts(facts, ground, rows.get(i));
            }
            // For 25 rows, 10 are shown and 15 are reported as omitted. All saved rows still count
            // when computing max, min and total.
            facts.append("  …（中间省略 ").append(n - 5 - 5).append(" 行）\n");
            for (int i = n - 5; i < n; i++) {
                appendRowFacts(facts, ground, rows.get(i));
            }
        }
        // 结果不完整时告诉 AI：被截断保存的行，或达到条数上限
        Object truncated = item.get("truncated");
        boolean limitHit = Boolean.TRUE.equals(item.get("limitHit"));
        boolean notWhole = truncated != null || limitHit;
        if (truncated != null) {
            // Here truncated carries the full row count, while n is only the number of saved rows.
            facts.append("  （共 ").append(truncated).append(" 行，只保存了前 ").append(n)
                    .append(" 行，可能不完整，不要据此下总量结论）\n");
        } else if (limitHit) {
            facts.append("  （结果达到条数上限 ").append(n).append(" 行，可能不完整，不要据此下总量或全局结论）\n");
        }
        // 详单不算最值/合计；末列要每行都是数值
        if (Boolean.TRUE.equals(item.get("detail")) || columns.size() < 2 || n < 2) return;
        int vi = columns.size() - 1;
        List<BigDecimal> values = new ArrayList<>();
        for (List<String> row : rows) {
            BigDecimal v = row.size() > vi ? parseDecimal(row.get(vi)) : null;
            // One non-numeric cell in the last column drops the whole system-calculation line,
            // max/min included.
            if (v == null) return; // 非数值列，不下这部分断言
            values.add(v);
        }
        // The comparisons are strict, so on ties the earliest row stays max or min.
        int maxI = 0, minI = 0;
        for (int i = 1; i < values.size(); i++) {
            if (values.get(i).compareTo(values.get(maxI)) > 0) maxI = i;
            if (values.get(i).compareTo(values.get(minI)) < 0) minI = i;
        }
        String metric = columns.get(vi);
        StringBuilder calc = new StringBuilder();
        calc.append("系统计算：「").append(metric).append("」最大 ")
                .append(rows.get(maxI).get(vi)).append("（").append(rowLabel(columns, rows.get(maxI)))
                .append("），最小 ").append(rows.get(minI).get(vi)).append("（")
                .append(rowLabel(columns, rows.get(minI))).append("）");
        // 合计/占比只在结果完整、全部非负、合计为正且该列标为可求和时给出
        BigDecimal total = BigDecimal.ZERO;
        boolean allNonNegative = true;
        for (BigDecimal v : values) {
            allNonNegative = allNonNegative && v.signum() >= 0;
            total = total.add(v);
        }
        // The positive total also guarantees the percentage division below never divides by zero.
        if (!notWhole && allNonNegative && total.signum() > 0
                && toStringList(item.get("sumCols")).contains(metric)) {
            calc.append("；").append(n).append(" 行合计 ").append(formatDecimal(total));
            if (columns.size() == 2) {
                // 占比前三
                List<Integer> order = new ArrayList<>();
                for (int i = 0; i < values.size(); i++) order.add(i);
                BigDecimal sum = total;
                // Indices are sorted by value, descending, so the first three are the largest
                // shares.
                order.sort((a, b) -> values.get(b).compareTo(values.get(a)));
                for (int k = 0; k < Math.min(3, order.size()); k++) {
                    int idx = order.get(k);
                    // Scale 1 with HALF_UP: a value of 1 out of a total of 3 gives 33.3.
                    BigDecimal pct = values.get(idx).multiply(BigDecimal.valueOf(100))
                            .divide(sum, 1, RoundingMode.HALF_UP);
                    calc.append("；「").append(rows.get(idx).get(0)).append("」占 ").append(formatDecimal(pct)).append("%");
                }
            }
        }
        facts.append("  ").append(calc).append("\n");
        // Computed max, min, total and percentages become citable numbers for the summary check.
        ground.append(calc).append("\n"); // 系统算出的数也是可核对的出处
    }

    private static void appendRowFacts(StringBuilder facts, StringBuilder ground, List<String> row) {
        String line = String.join(" | ", row);
        facts.append("  ").append(line).append("\n");
        ground.append(line).append("\n");
    }

    /**
     * 行标签用于「系统计算」的极值。≥3 列且第二列非数值时用「第一列·第二列」组合，
     * 否则取首列。
     */
    private static String rowLabel(List<String> columns, List<String> row) {
        if (row.isEmpty()) return "";
        // The combined label is used only when the second cell is not a number, so a value is
        // never mistaken for a label.
        if (columns.size() >= 3 && row.size() >= 3 && parseDecimal(row.get(1)) == null) {
            return row.get(0) + "·" + row.get(1);
        }
        return row.get(0);
    }

    /** LLM 摘要不可用时的规则兜底：各项洞察排列，非指标卡片优先，最多 3 条。 */
    private static List<String> fallbackSummary(List<Map<String, Object>> items) {
        List<String> lines = new ArrayList<>();
        // Pass 0 takes non-KPI items and pass 1 takes KPI items. The loop stops as soon as 3 lines
        // are collected.
        for (int pass = 0; pass < 2 && lines.size() < 3; pass++) {
            for (Map<String, Object> item : items) {
                // 第一轮取非指标卡片，第二轮补指标卡片
                boolean kpi = "kpi".equals(item.get("kind"));
                if (kpi == (pass == 0)) continue;
                if (!isRefreshFailed(item)) continue;
                if (Boolean.TRUE.equals(item.get("detail"))) continue; // 详单不取洞察
                String insight = stringOf(item.get("insight"));
                if (isBlank(insight)) continue;
                lines.add(truncateText(stringOf(item.get("title")) + "：" + insight, 120));
                if (lines.size() >= 3) break;
            }
        }
        return lines;
    }

    /**
     * 从文本抽出的数字集合（归一化写法，负数带 "-"）。
     */
    private static Set<String> extractNumbers(String text) {
        // Values are stored in normalized form, with "-" kept only for negative numbers, so they
        // can be compared with what isSummaryGrounded extracts.
        Set<String> nums = new HashSet<>();
        Matcher m = NUMBER_PATTERN.matcher(normalizeDigits(text));
        while (m.find()) nums.add(("-".equals(m.group(1)) ? "-" : "") + normalizeNumber(m.group(2)));
        return nums;
    }

    /**
     * 结论句是否每个数字都站得住：
     * 1. 带 "-" 的数要在数据里以负数出现，带 "+" 的数要以原数出现；
     * 2. 无符号的数在数据里出现，或只以负数出现但前面有下降语境；
     * 3. 否则只放行后接计数单位字的数：≤12 的小整数，或在需求/问句/列名里出现过的数。
     */
    private static boolean isSummaryGrounded(String sentence, Set<String> known, Set<String> claimable) {
        String s = normalizeDigits(sentence);
        // Any sentence that matches UNVERIFIABLE_PATTERN is rejected before its numbers are
        // checked.
        if (UNVERIFIABLE_PATTERN.matcher(s).find()) return false;
        Matcher m = NUMBER_PATTERN.matcher(s);
        while (m.find()) {
            String sign = m.group(1);
            String num = normalizeNumber(m.group(2));
            // An unsigned number that appears in the data only as a negative still passes if a
            // decline word comes just before it. For example, data "-12.5" with the sentence
            // "下降12.5" passes.
            boolean ok = "-".equals(sign) ? known.contains("-" + num)
                    : "+".equals(sign) ? known.contains(num)
                    : known.contains(num) || (known.contains("-" + num) && precededByDecline(s, m.start()));
            if (ok) continue;
            // A signed number, or one not followed by a count unit, fails the whole sentence here.
            // Only unsigned counted numbers reach the checks below.
            if (!sign.isEmpty() || !followedByUnit(s, m.end())) return false;
            // The length limit of two keeps parseInt in range. "3个" passes as a rank, while "15个"
            // must also appear in the requirement, a question or a column name.
            boolean integer = num.indexOf('.') < 0 && num.length() <= 2;
            if (integer && Integer.parseInt(num) <= 12) continue; // 序号/名次
            if (!claimable.contains(num)) return false;
        }
        return true;
    }

    /** 数字前 8 个字符内是否有表示下降的词 */
    private static boolean precededByDecline(String s, int numStart) {
        // The window is the 8 characters before the number, clipped at the start of the string.
        String before = s.substring(Math.max(0, numStart - 8), numStart);
        return DECLINE_PATTERN.matcher(before).find();
    }

    /** 数字后（跳过空白）是否紧跟计数类单位字；百分点、百分号和倍数/金额单位不算 */
    private static boolean followedByUnit(String s, int numEnd) {
        int i = numEnd;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        if (i >= s.length()) return false;
        // This must run before the single-character test, because '个' is itself a count unit.
        if (s.startsWith("个百分点", i) || s.startsWith("百分点", i)) return false;
        char c = s.charAt(i);
        // Only the listed count-unit characters qualify, so percentages, multiples and amounts are
        // never treated as counts.
        return "%％倍万亿千元".indexOf(c) < 0
                && "个项名位类家种条组次周月季年天日号期".indexOf(c) >= 0;
    }

    /** 全角数字/点号/正负号归一：抽取与核对走同一把尺子。 */
    private static String normalizeDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '０' && c <= '９') sb.append((char) ('0' + (c - '０')));
            else if (c == '．') sb.append('.');
            else if (c == '−' || c == '－') sb.append('-');
            else if (c == '＋') sb.append('+');
            else sb.append(c);
        }
        // This runs after full-width digits are converted, so "１２,３４５" becomes "12345". A comma
        // not followed by three digits, as in "1,23", is kept.
        return THOUSANDS_PATTERN.matcher(sb).replaceAll(""); // 去掉数字间的千分位逗号
    }

    /** 同一个数的不同写法收敛（21.50 = 21.5 = 21.500）。 */
    private static String normalizeNumber(String n) {
        try {
            // "21.50" becomes "21.5" and "100.00" becomes "100"; toPlainString avoids "1E+2". Text
            // that does not parse is returned unchanged.
            return new BigDecimal(n).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ex) {
            return n;
        }
    }

    /**
     * 截断到 max 以内并加省略号；截断点往前退出数字串，不切进一个数字里。
     */
    private static String truncateText(String s, int max) {
        if (s.length() <= max) return s;
        // The cut starts at max - 1 to leave room for the ellipsis, then backs up past digits,
        // dots and commas. If the whole prefix is numeric, only "…" remains.
        int i = max - 1;
        while (i > 0 && (Character.isDigit(s.charAt(i - 1))
                || s.charAt(i - 1) == '.' || s.charAt(i - 1) == ',')) {
            i--;
        }
        return s.substring(0, i) + "…";
    }

}
