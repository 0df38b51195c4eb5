package org.jeecg.modules.chat2bi.report.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.ask.service.IChat2biAskService;
import org.jeecg.modules.chat2bi.ask.support.StepRecorder;
import org.jeecg.modules.chat2bi.common.Chat2biSqlInjectionUtil;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 智能报表服务实现。
 */
@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";

    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    /** 每个分析项下发的最大行数（洞察摘要按全部行计算） */
    private static final int MAX_ROWS = 500;
    private static final int MAX_ATTEMPTS = 2;
    private static final int CELL_TEXT_LIMIT = 50;
    private static final int SMALL_LIMIT = 30;
    private static final int LARGE_LIMIT = 500;

    @FunctionalInterface
    private interface ItemApplier {
        /** 作用于报表及其分析项清单的操作 */
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    @Autowired
    private IChat2biAskService askService;

    /**
     * 分析项草稿。
     */
    private static class ItemDraft {
        String title;      // 分析项标题
        String key;        // 稳定标识
        String style;      // 图表风格偏好
        String domainId;   // 业务域 ID
        String chartType;  // 图表类型偏好
        String domainId2;
        String chart;
        String request;
        String aiSql;
        String question;
        Map<String, Object> data;
        String chartType2;
        Map<String, Object> meta;
        boolean detail;
        Map<String, Object> spec;
        Map<String, Object> extra;
        String displayQuestion;
        String chartPlan;
        String note;
        String insightFallback;
        String htmlIdea;
        boolean visible = true;
    }

    /** 单个分析项的加工结果。 */
    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    /** 候选分析项 */
    private static class Candidate {
        String name;     // 名称
        String title;    // 分析项标题
        String question; // 取数问题
        boolean edited;
        Map<String, Object> data;
    }

    /**
     * Always returns the item with status "ok" or "fail" and never throws. Every failure path goes
     * through markFailed, so results from an earlier run are cleared.
     */
    private Map<String, Object> analyzeItem(String assistantId, Map<String, Object> planItem,
            String username, Set<String> roles, BiConsumer<String, Object> eventSender) {
        String key = stringOf(planItem.get("key"));
        String question = stringOf(planItem.get("question"));
        String domainId = stringOf(planItem.get("domainId"));
        String chartType = stringOf(planItem.get("kind"));
        Map<String, Object> item = copyPlanFields(planItem);
        StepRecorder steps = createStepReporter(key, eventSender);
        try {
            // With a blank domainId the question is asked through the assistant. Otherwise it is
            // asked against the domain, and the assistant id is passed as null.
            Map<String, Object> result = isBlank(domainId)
                    ? askService.ask(assistantId, null, question, username, roles, steps)
                    : askService.ask(null, domainId, question, username, roles, steps);
            Object columns = result.get("columns");
            // The item counts as a failure unless the role is "ai", the result is not blocked, and
            // columns is a List. In that case the returned text, if any, becomes the error.
            if (!"ai".equals(stringOf(result.get("role"))) || Boolean.TRUE.equals(result.get("blocked"))
                    || !(columns instanceof List)) {
                String text = stringOf(result.get("text"));
                markFailed(item, isBlank(text) ? "未能取到数据" : text);
                return item;
            }
            String aiSql = stringOf(result.get("_aiSql"));
            if (isBlank(aiSql)) {
                markFailed(item, "取数结果缺少可重跑的 SQL");
                return item;
            }
            // 保存到报表的 SQL 需先通过安全校验
            try {
                // This call signals rejection by throwing a RuntimeException. Such SQL is never
                // written to the item.
                Chat2biSqlInjectionUtil.filterForParseSql(aiSql);
            } catch (RuntimeException ex) {
                markFailed(item, "该分析项的 SQL 未通过安全校验，不能保存到报表：" + ex.getMessage());
                return item;
            }
            List<String> columnList = (List<String>) columns;
            // If data is missing or not a List, rows is treated as empty rather than failing the
            // item.
            List<List<String>> rows = result.get("data") instanceof List ? (List<List<String>>) result.get("data") : new ArrayList<>();
            // Only sum columns that actually appear in the returned columns are kept.
            List<String> sumCols = intersectColumns(toStringList(result.get("sumCols")), columnList);
            boolean detail = Boolean.TRUE.equals(result.get("detail"));
            // 快速指标被取成多行、SQL 只含可加聚合时，求和压成单值
            List<List<String>> merged = collapseKpiRows(chartType, columnList, rows, sumCols, aiSql, detail);
            item.put("status", STATUS_OK);
            // error is set to null explicitly so that an error from an earlier failed run does not
            // survive a success.
            item.put("error", null);
            item.put("domainId", result.get("domainId"));
            item.put("aiSql", aiSql);
            item.put("permCols", toStringList(result.get("_permCols"))); // 授权列名
            item.put("columns", columnList);
            item.put("sumCols", sumCols);
            item.put("detail", detail);
            // 本次查询的行数上限；行被折叠后不再标记命中
            putLimit(item, result.get("_queryLimit"), Boolean.TRUE.equals(result.get("_limitHit")) && merged == rows);
            // Reference test as above; collapsedFrom records the original row count, e.g. 3 rows
            // folded into 1 gives collapsedFrom = 3.
            if (merged != rows) {
                item.put("collapsedFrom", rows.size());
            }
            String _chartHint = stringOf(result.get("_chartHint"));
            String chartFromPlan = stringOf(result.get("chartType"));
            String prefChartType = chooseChartType(chartType, _chartHint, chartFromPlan,
                    Boolean.TRUE.equals(result.get("chart")), columnList, merged);
            item.put("prefChartType", prefChartType);
            item.put("chartType", resolveChartType(prefChartType, columnList, merged));
            putInsightAndData(item, columnList, merged, detail);
            item.put("dataTime", formatDateTime(new Date())); // 取数完成时间
        } catch (Exception e) {
            // Any exception marks the current step as failed before the item is marked failed.
            steps.fail(null);
            log.warn("[chat2bi] 智能报表分析项[{}]取数失败：{}", question, e.getMessage());
            markFailed(item, e.getMessage());
        }
        return item;
    }

    /** 为分析项生成自定义 HTML 组件；失败时记下 htmlError。 */
    private void generateCustomHtml(Map<String, Object> item, String style, String theme,
            List<Chat2biDomain> domains, BiConsumer<String, Object> eventSender) {
        String key = stringOf(item.get("key"));
        StepRecorder steps = createStepReporter(key, eventSender);
        steps.startStep("生成自定义组件");
        try {
            item.put("html", generateHtml(item, style, theme, null, null, null, domains));
            // This runs only after generation succeeds. On failure, html keeps whatever value it
            // had before.
            item.remove("htmlError"); // 清掉上次失败留下的报错
            steps.succeed(null);
        } catch (RuntimeException e) {
            String msg = isBlank(e.getMessage()) ? "生成失败" : e.getMessage();
            log.warn("[chat2bi] 智能报表分析项[{}]生成自定义 HTML 组件失败：{}", stringOf(item.get("title")), msg);
            // htmlError is capped at 500 characters and the step message at 120. The item itself
            // stays usable as a chart.
            item.put("htmlError", limitText("自定义组件没有生成成功，暂用图表展示：" + msg, 500));
            steps.fail(limitText(msg, 120));
        }
    }

    private String generateHtml(Map<String, Object> item, String style, String theme, Boolean dark,
            String request, String currentHtml, List<Chat2biDomain> domains) {
        String s = normalizeStyle(style);
        // An explicit dark value wins. When dark is null, only the "screen" style is dark.
        boolean darkFlag = dark != null ? dark : "screen".equals(s); // 未显式给定时大屏风格默认深色
        // The theme is passed only for the "screen" style. Other styles get null.
        String prompt = HtmlComponents.buildPrompt(stringOf(item.get("title")), styleName(s), darkFlag,
                "screen".equals(s) ? theme : null,
                readColumns(item), readRows(item), stringOf(item.get("htmlIdea")), request, currentHtml);
        String html = HtmlComponents.generate(styleDescription(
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
                        + "4. 尺寸：html、body 宽高 100%、margin 0、overflow hidden；画布 / 渲染器尺寸取 window.innerWidth / innerHeight，"
                        + "并监听 window 的 resize 事件重新设置（含 camera.aspect 与 renderer.setSize）。\n"
                        + "5. 楼宇 / 楼层 / 园区地块 / 立体柱 / 卡片墙这类 3D 效果优先用纯 CSS 3D（perspective + transform-style: preserve-3d + 各个面用 div 拼，\n"
                        + "   玻璃幕墙、窗格用 repeating-linear-gradient 画，标签用反向旋转做成始终朝向观众）：不依赖外部库，内网也能用；\n"
                        + "   选中项弹出（translateZ）并发光、无人操作时自动轮播。只有真实地球、复杂模型、大量粒子才用 Three.js。\n"
                        + "   需要第三方库时用 <script src> 从 CDN 引入，不要用 ES module 的 import：\n"
                        + "   - Three.js：https://unpkg.com/three@0.128.0/build/three.min.js ，轨道控制：https://unpkg.com/three@0.128.0/examples/js/controls/OrbitControls.js（用 new THREE.OrbitControls）；\n"
                        + "   - ECharts：https://cdn.jsdelivr.net/npm/echarts@5.5.1/dist/echarts.min.js ，ECharts GL：https://cdn.jsdelivr.net/npm/echarts-gl@2.0.9/dist/echarts-gl.min.js；\n"
                        + "   - 纯 CSS / Canvas / SVG 能做好的效果不要引库。外部脚本是异步就绪的，初始化前判断库已加载（如 typeof THREE !== 'undefined'），没加载完就稍后重试。\n"
                        + "6. Three.js 的渲染器：new THREE.WebGLRenderer({antialias:true, alpha:true, preserveDrawingBuffer:true})"
                        + "（导出截图需要 preserveDrawingBuffer），setPixelRatio(Math.min(window.devicePixelRatio || 1, 2))，setClearColor(0x000000, 0)。\n"
                        + "7. 画面要美观、有质感：数据驱动画面（数值决定高度 / 大小 / 颜色深浅），关键对象旁显示名称与数值，鼠标悬停有提示；"
                        + "动画用 requestAnimationFrame，平缓不晃眼；3D 场景默认缓慢自转，可拖动旋转、滚轮缩放。\n"
                        + "8. 禁止：访问 window.parent / window.top、document.cookie、localStorage / sessionStorage；fetch、XMLHttpRequest、WebSocket 请求任何接口；"
                        + "alert / confirm / prompt；window.open、跳转页面、提交表单；引入上面以外的外部资源。\n"
                        + "9. 代码体积不超过 60KB；不要输出与数据无关的大段装饰代码。\n"
                        + "10. 修改已有组件时：在给出的原代码上按要求修改，没被要求改的效果保持不变。\n"),
                prompt, List.of());
        // Both exceptions are RuntimeExceptions, which generateCustomHtml catches and records as
        // htmlError.
        if (html == null) {
            throw new RuntimeException("AI 没有输出可用的 HTML 代码，请换个说法再试");
        }
        if (hasSensitiveWord(html, domains)) {
            throw new RuntimeException("生成的组件包含敏感内容，已被安全策略拦截");
        }
        return html;
    }

    private static StepRecorder createStepReporter(String key, BiConsumer<String, Object> eventSender) {
        // Each step text is sent as an "itemStep" event tagged with the item key, so the client
        // can tell items apart.
        return new StepRecorder(text -> {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("key", key);
            event.put("step", text);
            emitSafely(eventSender, "itemStep", event);
        });
    }

    /**
     * 把本次查询的行数上限写进分析项；命中上限时打 limitHit 标记，否则清掉旧标记。
     */
    private static void putLimit(Map<String, Object> item, Object queryLimit, boolean limitHit) {
        // A non-numeric queryLimit leaves any earlier limit on the item in place.
        if (queryLimit instanceof Number) {
            item.put("limit", ((Number) queryLimit).intValue());
        }
        if (limitHit) {
            item.put("limitHit", true);
        } else {
            item.remove("limitHit"); // 清掉旧标记
        }
    }

    /** 按全量行计算洞察摘要，再把下发行与总行数一并收口进分析项。 */
    private static void putInsightAndData(Map<String, Object> item, List<String> columns, List<List<String>> rows, boolean detail) {
        // 超长单格截断
        List<List<String>> safeRows = truncateCells(rows);
        // 命中行数上限时把上限值带进洞察摘要
        Integer limitHit = Boolean.TRUE.equals(item.get("limitHit")) && item.get("limit") instanceof Number
                ? ((Number) item.get("limit")).intValue() : null;
        // The insight is computed over every row before the list is cut to MAX_ROWS. With 1200
        // rows, truncated = 1200, data keeps the first 500, and the insight still reflects all
        // 1200.
        item.put("insight", summarizeLimited(columns, safeRows, detail, limitHit)); // 洞察按全部行计算
        if (safeRows.size() > MAX_ROWS) {
            item.put("truncated", safeRows.size());
            // The sublist is copied so the stored data does not keep a view onto the full list.
            safeRows = new ArrayList<>(safeRows.subList(0, MAX_ROWS));
        } else {
            item.remove("truncated"); // 清掉旧的截断标记
        }
        item.put("data", safeRows);
    }

    /** 单格超过 1000 字符时截断；没有超长单格时原样返回 */
    private static List<List<String>> truncateCells(List<List<String>> rows) {
        boolean needed = false;
        for (List<String> row : rows) {
            for (String cell : row) {
                if (cell != null && cell.length() > 1000) { needed = true; break; }
            }
            if (needed) break;
        }
        // Returns the caller's own list when no cell is too long, so the result may share state
        // with the input.
        if (!needed) return rows; // 零拷贝
        List<List<String>> out = new ArrayList<>(rows.size());
        for (List<String> row : rows) {
            List<String> r = new ArrayList<>(row.size());
            for (String cell : row) {
                // For example, a 1500-character cell becomes its first 1000 characters plus "…".
                // Null cells pass through unchanged.
                r.add(cell != null && cell.length() > 1000 ? cell.substring(0, 1000) + "…" : cell);
            }
            out.add(r);
        }
        return out;
    }

    /**
     * 快速指标（非明细、单列且为求和列）的多行结果：SQL 只含可加聚合（sum/count）且全部行可解析为数值时，
     * 求和压成单值；否则原样返回。
     */
    private static List<List<String>> collapseKpiRows(String chartType, List<String> columns, List<List<String>> rows,
            List<String> sumCols, String aiSql, boolean detail) {
        // Folds only a non-detail kpi with more than one row, exactly one column, that column
        // among sumCols, and SQL that passes isAdditiveSql. Otherwise the input list is returned
        // untouched.
        if (!"kpi".equals(chartType) || detail || rows.size() <= 1 || columns.size() != 1
                || !sumCols.contains(columns.get(0)) || !isAdditiveSql(aiSql)) {
            return rows;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (List<String> row : rows) {
            BigDecimal value = row.isEmpty() ? null : parseDecimal(row.get(0));
            if (value == null) {
                // Any empty row or unparsable cell abandons the fold and returns the original list
                // object, which keeps the reference test in analyzeItem valid.
                return rows; // 非数值：放弃折叠
            }
            total = total.add(value);
        }
        // Example: rows "10", "20.5", "3" become one row holding formatDecimal(33.5).
        List<List<String>> collapsed = new ArrayList<>();
        collapsed.add(new ArrayList<>(List.of(formatDecimal(total))));
        return collapsed;
    }

    /** SQL 聚合是否可加、可按期拆行求和：只收 sum/count，排除非可加聚合与去重计数 */
    private static boolean isAdditiveSql(String sql) {
        if (isBlank(sql)) {
            return false;
        }
        String s = sql.toLowerCase();
        // The SQL is lowercased first, so SUM( and Count ( also match. A match anywhere counts,
        // including subqueries.
        boolean hasAdditive = Pattern.compile("\\b(sum|count)\\s*\\(").matcher(s).find();
        // One avg/max/min call or count(distinct ...) anywhere disqualifies the SQL, even if it
        // also uses sum. For example "select sum(a) from t where b > (select max(b) from t)" is
        // not additive.
        boolean hasNonAdditive = Pattern.compile("\\b(avg|max|min)\\s*\\(").matcher(s).find()
                || Pattern.compile("\\bcount\\s*\\(\\s*distinct\\b").matcher(s).find();
        return hasAdditive && !hasNonAdditive;
    }

    /** 把分析项标记为取数失败：保留空结构，并清掉上一轮的结果。 */
    private static void markFailed(Map<String, Object> item, String error) {
        // The error defaults to "取数失败" when blank and is capped at 500 characters. chartType is
        // reset to "table" because no columns remain.
        item.put("status", "fail");
        item.put("error", limitText(isBlank(error) ? "取数失败" : error, 500));
        // 清掉上一轮结果
        item.put("columns", new ArrayList<>());
        item.put("data", new ArrayList<>());
        item.put("sumCols", new ArrayList<>());
        item.put("detail", false);
        item.put("insight", null);
        item.put("chartType", "table");
        item.remove("aiSql");
        item.remove("permCols");
        item.remove("truncated");
        item.remove("limitHit");
        item.remove("collapsedFrom");
    }

}
