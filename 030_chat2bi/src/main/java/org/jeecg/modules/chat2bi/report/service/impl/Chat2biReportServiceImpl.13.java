package org.jeecg.modules.chat2bi.report.service.impl;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.HtmlComponents;
import org.jeecg.modules.chat2bi.report.analysis.TableDisplayConfig;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Slf4j
@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String STATUS_OK = "ok";
    private static final Set<String> ANALYSIS_KINDS = Set.of("kpi", "chart", "table");
    private static final String TEXT_KIND = "text";
    private static final Set<String> SIZES = Set.of("s", "m", "l");
    private static final Set<String> MAP_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    private static final int DEFAULT_TITLE_LIMIT = 12;
    private static final int MAX_CELLS = 1000000;
    private static final int CELL_TEXT_LIMIT = 50;
    private static final int CHART_ROW_CAP = 500;

    private static final String[] CHANGE_VERBS = {
        "换成", "改成", "改为", "变成", "切换成", "切换为", "换为", "用",
    };

    private static final Set<String> SHARE_MODES = Set.of("off", "login", "public");
    private static final Pattern SHARE_CODE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,40}$");
    /** 访问密码错误尝试计数，键为 分享码|客户端标识 或 分享码|* */
    private final Map<String, long[]> badAttempts = new ConcurrentHashMap<>();
    /** 分享页访问去重：分享码|访客标识 → 上次计入时间 ms（30 分钟不重复计入查看次数） */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    private static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9]{16,40}$");

    @Autowired private Chat2biReportDao reportDao;
    @Autowired private Chat2biSaasContext saasContext;
    @Lazy @Autowired(required = false) private IJimuAiAssistantService jimuAiAssistantService;

    /** 对报表及其分析项执行一次修改。 */
    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    /** 分析项操作的参数。 */
    private static class ItemDraft {
        String title;
        String style;
        String domainId;
        String chartType;
        String request;
        String aiSql;
        String question;
        String kind;
        String size;
        String html;
        Map<String, Object> meta;
        String key;
        Map<String, Object> spec;
        boolean edited;
        Map<String, Object> extra;
        Map<String, Object> data;
        String targetKey;
        String anchorKey;
        String position;
        String instruction;
        String text;
        boolean visible = true;
    }

    /** 一次生成任务的事件通道；回调与取消检查共用一把锁串行执行。 */
    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        EventChannel(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            Object lock = new Object();
            // Both wrappers share one lock, so an emitted event and a cancellation check never run
            // at the same time. A null emitter or checker stays null, so callers can still test
            // whether one was given.
            this.emitter = emitter == null ? null : (type, data) -> {
                synchronized (lock) {
                    emitter.accept(type, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                synchronized (lock) {
                    return cancelled.getAsBoolean();
                }
            };
        }
    }

    private static Map<String, Object> findItem(List<Map<String, Object>> items, String key) {
        // A blank key or a key that is not found gives null.
        int idx = isBlank(key) ? -1 : indexOfItem(items, key);
        return idx < 0 ? null : items.get(idx);
    }

    /** 分析项绑定的数据域须在给定的数据域中，否则返回空串。 */
    private static String resolveDomainId(String domainId, List<Chat2biDomain> domains) {
        // This returns "" rather than null when the id is blank or not among the domains.
        if (isBlank(domainId)) {
            return "";
        }
        for (Chat2biDomain d : domains) {
            if (domainId.equals(d.getId())) {
                return domainId;
            }
        }
        return "";
    }

    /** 展示用图表标题：标题命中受限词时改用兜底标题。 */
    private String chartTitle(String title, String fallback, List<Chat2biDomain> domains) {
        // Only the fallback is cut to 30 characters. A title without restricted words is returned
        // unchanged.
        if (!isBlank(title) && hasSensitiveWord(title, domains)) {
            return limitText(fallback, 30);
        }
        return title;
    }

    private static String displayKind(String kind) {
        return "kpi".equals(kind) ? "指标卡" : "table".equals(kind) ? "表格" : "图表";
    }

    private static String sizeLabel(String size) {
        return "s".equals(size) ? "四分之一行" : "l".equals(size) ? "整行" : "半行";
    }

    private static String chartTypeLabel(String chartType) {
        Chat2biChartType ct = Chat2biChartType.ofKey(chartType);
        return ct == null ? stringOf(chartType) : ct.getLabel();
    }

    /** 把旧分析项上的编辑（文本、展示、标题、HTML、图表类型）带到重新生成的分析项上。 */
    private static void carryOverEdits(Map<String, Object> old, Map<String, Object> item) {
        // Text items carry over only their text and textKind. They return before the display,
        // title and chart rules below.
        if (isTextItem(old)) {
            item.put("text", old.get("text"));
            item.put("textKind", old.get("textKind"));
            return;
        }
        if (old.get("display") != null) {
            // When the new item has data, the old display is normalized again against the new
            // columns, and it is dropped if nothing survives. When there is no data, the old
            // display is kept as it was.
            Map<String, Object> kept = hasData(item)
                ? normalizeDisplay(old.get("display"), readColumns(item)) : null;
            item.put("display", hasData(item) ? kept : old.get("display"));
            if (item.get("display") == null) {
                item.remove("display");
            }
        }
        if (Boolean.TRUE.equals(old.get("titleEdited"))) {
            item.put("title", old.get("title"));
            item.put("titleEdited", true);
        }
        // Old HTML is copied only when the regenerated item has no "html" key of its own.
        if (HtmlComponents.hasHtml(old) && !item.containsKey("html")) {
            item.put("html", old.get("html"));
        }
        if (HtmlComponents.hasHtmlIdea(old) && !HtmlComponents.hasHtmlIdea(item)) {
            item.put("htmlIdea", old.get("htmlIdea"));
        }
        if (Boolean.TRUE.equals(old.get("chartEdited")) && hasData(item)) {
            // prefChartType comes first because chartType holds the resolved value written by
            // setChartType. That value can differ from the type the user picked.
            String pref = isBlank(stringOf(old.get("prefChartType")))
                ? stringOf(old.get("chartType")) : stringOf(old.get("prefChartType"));
            // When there are no rows, the preference is kept without a support check.
            if (!isBlank(pref) && (readRows(item).isEmpty()
                    || isChartSupported(pref, readColumns(item), readRows(item)))) {
                item.put("prefChartType", pref);
                item.put("chartType", resolveChartType(pref, readColumns(item), readRows(item)));
                item.put("chartEdited", true);
            }
        }
    }

    /** 把样式补丁套到分析项上；补丁含 layout/colStyle/warn 时锁定为表格。 */
    private static void applyPatch(Map<String, Object> item, Map<String, Object> patch) {
        TableDisplayConfig.applyDisplayPatch(item, patch);
        // The patch is applied first. Only layout, colStyle or warn switch the item to a table,
        // and chartEdited makes that choice survive regeneration.
        boolean toTable = patch != null && (patch.get("layout") != null
            || patch.get("colStyle") != null || patch.get("warn") != null);
        if (toTable && hasData(item) && !"table".equals(stringOf(item.get("chartType")))) {
            setChartType(item, "table");
            item.put("chartEdited", true);
        }
    }

    /** 锁定图表类型：记下偏好类型，并按当前数据解析出实际的 chartType。 */
    private static void setChartType(Map<String, Object> item, String chart) {
        // This does nothing when chart is null or the item has no data.
        if (chart != null && hasData(item)) {
            item.put("prefChartType", chart);
            item.put("chartType", resolveChartType(chart, readColumns(item), readRows(item)));
        }
    }

    /** 新增分析项的规划结果：分析项与 AI 建议的图表类型。 */
    private static class ItemResult {
        Map<String, Object> item;
        String chartKey;
    }

    /** AI 改写结果：新问题、标题、图表类型、是否只改展示，以及表格展示补丁。 */
    private static class Candidate {
        String question;
        String title;
        String chartKey;
        boolean edited;
        Map<String, Object> data;
    }

    private ItemResult planNewItem(String reportQuestion, List<String> titles, String text, String kindHint,
                                   List<Chat2biDomain> domains, String key) {
        String aiError = null;
        // The hint is kept only for kpi, chart or table. Any other hint, such as text, is ignored.
        String hint = ANALYSIS_KINDS.contains(kindHint) ? kindHint : null;
        try {
            String raw = jimuAiAssistantService.callAi(NEW_ANALYSIS_PROMPT,
                "数据范围：\n" + describeDomains(domains)
                    + "\n报表原始需求：" + stringOf(reportQuestion)
                    + "\n已有分析项：" + String.join("、", titles)
                    + (hint == null ? "" : "\n要求的类型：" + hint + "（" + displayKind(hint) + "）")
                    + "\n新增要求：" + text);
            JsonNode root = extractJsonObject(raw);
            if (root != null) {
                if (root.path("blocked").asBoolean(false)) {
                    String reason = root.path("reason").asText("");
                    throw new IllegalStateException("无法新增：" + (isBlank(reason) ? "超出了数据分析范围" : reason));
                }
                String q = limitText(root.path("question").asText("").trim(), 500);
                if (!q.isEmpty()) {
                    String kind = root.path("kind").asText("");
                    if (!ANALYSIS_KINDS.contains(kind)) {
                        // The kind falls back in this order: the AI's kind, then the hint, then
                        // "chart".
                        kind = hint != null ? hint : "chart";
                    }
                    String size = root.path("size").asText("");
                    if (!SIZES.contains(size)) {
                        size = sizeCode(kind);
                    }
                    String title = root.path("title").asText("").trim();
                    ItemResult out = new ItemResult();
                    // key must be at least one character long. For example, key "a3" gives the
                    // fallback title "分析项 3". A blank AI title falls back to the request text, cut
                    // to 30 characters.
                    out.item = buildPlanItem(key, chartTitle(limitText(isBlank(title) ? text : title, 30), "分析项 " + key.substring(1), domains), q, kind,
                        size, findDomainId(root.path("domain").asText(""), domains));
                    Chat2biChartType ct = findChartType(root.path("chart").asText(""));
                    out.chartKey = ct == null ? null : ct.getKey();
                    if ("table".equals(kind)) {
                        // AI 给出的表格版式/字段样式一并套用
                        TableDisplayConfig.applyDisplayPatch(out.item, TableDisplayConfig.extractPatch(root));
                    }
                    attachHtmlIdea(out.item, root.path("html").asText(""), List.of());
                    return out;
                }
            }
            aiError = "AI 没有给出可用的分析项";
        } catch (IllegalStateException ex) {
            throw new RuntimeException(ex.getMessage());
        } catch (Exception ex) {
            // Any other failure ends in the generic message, with the cause cut to 100 characters.
            aiError = ex.getMessage();
            log.warn("[chat2bi] 新增分析项规划失败：{}", ex.getMessage());
        }
        throw new RuntimeException("没能理解这条新增要求，请换个说法再试"
            + (isBlank(aiError) ? "" : "（" + limitText(aiError, 100) + "）"));
    }

    /** 按修改要求让 AI 改写分析项：换问题、只换图表或只改表格展示；AI 失败时直接从要求里识别图表类型。 */
    private Candidate reviseItem(String question, String chartType, String instruction) {
        Candidate rewrite = new Candidate();
        String aiError = null;
        try {
            String raw = jimuAiAssistantService.callAi(REWRITE_PROMPT,
                "原问题：" + question + "\n当前图表类型：" + chartType + "\n修改要求：" + instruction);
            JsonNode root = extractJsonObject(raw);
            if (root != null) {
                if (root.path("blocked").asBoolean(false)) {
                    String reason = root.path("reason").asText("");
                    throw new IllegalStateException("无法按此要求修改：" + (isBlank(reason) ? "超出了数据分析范围" : reason));
                }
                Chat2biChartType ct = findChartType(root.path("chart").asText(""));
                // AI 给出的表格展示补丁
                rewrite.data = TableDisplayConfig.extractPatch(root);
                // Both questions are compared after trimming and limiting to 500 characters. A
                // display patch with an unchanged question wins over every other outcome.
                if (rewrite.data != null && !root.path("chartOnly").asBoolean(false)
                    && limitText(root.path("question").asText("").trim(), 500).equals(stringOf(question).trim())) {
                    rewrite.edited = true;   // 问题未变且给了展示补丁：只改展示
                    return rewrite;
                }
                if (root.path("chartOnly").asBoolean(false)) {   // 只改图表类型
                    // A chartOnly answer that also carries a display patch is still treated as an
                    // edit to the display only.
                    if (rewrite.data != null) {   // 有展示补丁时只改展示
                        rewrite.edited = true;
                        return rewrite;
                    }
                    String chart = ct != null ? ct.getKey() : chartTypeFromText(instruction);
                    if (chart == null) {
                        throw new IllegalStateException("没能识别要换成哪种图表，请说出图表名称，例如：柱状图、折线图、饼图");
                    }
                    rewrite.edited = true;
                    rewrite.chartKey = chart;
                    return rewrite;
                }
                String q = limitText(root.path("question").asText("").trim(), 500);
                if (!q.isEmpty() && !q.equals(stringOf(question).trim())) {
                    rewrite.question = q;
                    rewrite.title = root.path("title").asText("").trim();
                    rewrite.chartKey = ct == null ? null : ct.getKey();
                    return rewrite;
                }
                // The question is unchanged but a chart was named, so the result becomes a chart
                // change only.
                if (ct != null) {                      // 改写给出的问题与原问题相同，回落为单纯换图
                    rewrite.edited = true;
                    rewrite.chartKey = ct.getKey();
                    return rewrite;
                }
                aiError = "改写后的问题没有变化";
            } else {
                aiError = "AI 输出无法解析";
            }
        } catch (IllegalStateException ex) {
            throw new RuntimeException(ex.getMessage());  // 拒答等明确结果直接透出
        } catch (Exception ex) {
            aiError = ex.getMessage();
            log.warn("[chat2bi] 分析项改写失败：{}", ex.getMessage());
        }
        // This line is reached only after an AI failure or an unusable answer. Refusals were
        // already passed on above.
        String chart = chartTypeFromText(instruction);
        if (chart != null) {
            rewrite.edited = true;
            rewrite.chartKey = chart;
            return rewrite;
        }
        throw new RuntimeException("没能理解这条修改要求，请换个说法再试"
            + (isBlank(aiError) ? "" : "（" + limitText(aiError, 100) + "）"));
    }

    /** 把 AI 给出的图表类型（key 或中文名称）解析成枚举。 */
    private static Chat2biChartType findChartType(String s) {
        if (isBlank(s)) {
            return null;
        }
        // Matching is tried in order: the exact key, then the exact label, then a scan of the
        // text.
        Chat2biChartType ct = Chat2biChartType.ofKey(s);
        if (ct != null) {
            return ct;
        }
        String trimmed = s.trim();
        for (Chat2biChartType type : Chat2biChartType.values()) {
            if (trimmed.equals(type.getLabel())) {
                return type;
            }
        }
        String key = chartTypeFromText(trimmed);
        return key == null ? null : Chat2biChartType.ofKey(key);
    }

    /**
     * AI 取不到时的兜底：从一句话里识别要换的图表。优先取最后一个换图动词之后的图表；
     * 否则仅当句中恰好提到一种图表时采用；超过 30 字不识别。
     */
    private static String chartTypeFromText(String text) {
        // Texts of 30 characters or fewer are scanned. Anything longer or blank gives null.
        if (isBlank(text) || text.length() > 30) {
            return null;
        }
        int best = -1;
        int bestLen = 0;
        for (String verb : CHANGE_VERBS) {
            // The verb that occurs last in the text wins. On equal positions, the verb listed
            // earlier in CHANGE_VERBS is kept.
            int pos = text.lastIndexOf(verb);
            if (pos > best) {
                best = pos;
                bestLen = verb.length();
            }
        }
        if (best >= 0) {
            // Only charts named after that verb count, and the first one in alias order is taken.
            Set<String> target = chartKeysIn(text.substring(best + bestLen));
            if (!target.isEmpty()) {
                return target.iterator().next();
            }
        }
        Set<String> all = chartKeysIn(text);
        // With no usable verb, a chart is accepted only when exactly one type is mentioned.
        return all.size() == 1 ? all.iterator().next() : null;
    }

    /** 一句话里命中的图表类型（按别名表顺序，命中的别名随即替换掉，避免重复命中）。 */
    private static Set<String> chartKeysIn(String text) {
        Set<String> keys = new LinkedHashSet<>();
        String rest = text;
        for (String[] alias : CHART_TYPE_ALIASES) {
            if (rest.contains(alias[0])) {
                keys.add(alias[1]);
                // Each matched alias is blanked out, so the order of CHART_TYPE_ALIASES decides
                // which of two overlapping aliases counts.
                rest = rest.replace(alias[0], " ");
            }
        }
        return keys;
    }

    // ==================== 公开分享 ====================

    /** 设置报表的分享方式、有效期和访问密码。 */
    @Override
    public Map<String, Object> share(String id, String mode, Integer expireDays, String password,
                                     boolean resetCode, String username, Set<String> roles, Integer tenantId) {
        Chat2biReport report = getOwnedReport(id, username, tenantId);
        String shareMode = isBlank(mode) ? stringOf(report.getShareMode()) : mode.trim();
        if (!SHARE_MODES.contains(shareMode)) {
            throw new RuntimeException("不支持的分享方式");
        }
        // Access to the assistant is checked only when sharing is turned on, so the owner can
        // always switch sharing off.
        if (!"off".equals(shareMode)) {
            // 开启分享前校验分享者仍能访问此助手
            getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        }
        // The code is kept across setting changes unless it is absent or a reset is asked for, so
        // links already handed out keep working.
        String code = isBlank(report.getShareCode()) || resetCode ? randomCode() : report.getShareCode();
        Date expire = report.getShareExpire();
        // Null keeps the current expiry. Zero or less means the share never expires. Days are
        // capped at 3650, and the multiplication is done in long. For example, 7 days gives now +
        // 604,800,000 ms.
        if (expireDays != null) {
            expire = expireDays <= 0 ? null
                : new Date(nowSeconds().getTime() + Math.min(expireDays, 3650) * 86400_000L);
        }
        String pwd = report.getSharePwd();
        // Null keeps the stored hash, and a blank value removes the password.
        if (password != null) {
            String trimmed = password.trim();
            if (trimmed.length() > 32) {
                throw new RuntimeException("访问密码不能超过 32 个字符");
            }
            // 口令写库前哈希，以报表 ID 为盐
            pwd = trimmed.isEmpty() ? null : hashPassword(report.getId(), trimmed);
        }
        reportDao.updateShare(report.getId(), shareMode, code, pwd, expire);
        // The in-memory report is brought in line with the stored values so that shareInfo shows
        // the new settings.
        report.setShareMode(shareMode).setShareCode(code).setSharePwd(pwd).setShareExpire(expire);
        log.info("[chat2bi] 智能报表[{}]分享设置：{}，有效期至 {}，{}访问密码{}",
            report.getId(), shareMode, expire == null ? "永久" : formatDateTime(expire),
            pwd == null ? "无" : "有", resetCode ? "，已更换链接" : "");
        return shareInfo(report);
    }

    @Override
    public Map<String, Object> shareView(String code, String password, String viewer, Integer viewerTenantId,
                                         String clientKey, String visitorId) {
        Map<String, Object> out = new LinkedHashMap<>();
        String trimmedCode = code == null ? "" : code.trim();
        // The code format is checked before any lookup. A malformed code gets the same "notFound"
        // as a code that is well formed but unknown.
        Chat2biReport r = SHARE_CODE_PATTERN.matcher(trimmedCode).matches()
            ? reportDao.getByShareCode(trimmedCode) : null;
        if (r == null) {
            out.put("status", "notFound");
            return out;
        }
        String mode = stringOf(r.getShareMode());
        if (!"login".equals(mode) && !"public".equals(mode)) {
            out.put("status", "closed");
            return out;
        }
        if (r.getShareExpire() != null && r.getShareExpire().before(new Date())) {
            out.put("status", "expired");
            return out;
        }
        if ("login".equals(mode)) {
            if (isBlank(viewer)) {
                out.put("status", "needLogin");
                return out;
            }
            // In tenant mode, a share from another tenant is reported as missing, not as
            // forbidden.
            if (saasContext.isTenantMode() && !Objects.equals(r.getTenantId(), viewerTenantId)) {
                out.put("status", "notFound"); // 跨租户对访客不可见 = 分享不存在
                return out;
            }
        } else if (!isBlank(r.getSharePwd())) { // 公开 + 访问密码
            // Failures are counted under two keys. The per-client key allows 10 tries and the
            // code-wide key allows 50. Either limit returns "locked" before the password is
            // checked.
            String tryKey = trimmedCode + "|" + stringOf(clientKey);   // 同一客户端对同一码最多试 10 次
            String codeKey = trimmedCode + "|*";                       // 同一码跨客户端合计最多 50 次
            // A blank password returns needPassword before the rate limit is checked, and it is
            // never counted as a failed attempt.
            if (isBlank(password)) {
                out.put("status", "needPassword");
                return out;
            }
            if (isRateLimited(tryKey, 10) || isRateLimited(codeKey, 50)) {
                out.put("status", "locked");
                return out;
            }
            String trimmed = password.trim();
            // Input longer than 32 characters counts as a failure without being hashed. The same
            // limit applies when the password is set in share.
            if (trimmed.length() > 32 || !verifyPassword(r.getSharePwd(), r.getId(), trimmed)) {
                recordRateHit(tryKey);
                recordRateHit(codeKey);
                out.put("status", "badPassword");
                return out;
            }
            // Success clears only this client's counter. The code-wide count of failures stays as
            // it is.
            badAttempts.remove(tryKey);
        }
        recordView(r, trimmedCode, viewer, visitorId, clientKey);
        out.put("status", "ok");
        out.put("report", buildPublicView(r));
        return out;
    }

    /**
     * 记录一次有效访问：分享者本人不计；同一访客 30 分钟内重复打开不计。
     * 访客标识优先登录用户名，其次访客 id，都没有时用客户端标识。
     */
    private void recordView(Chat2biReport r, String code, String viewer, String visitorId, String clientKey) {
        if (!isBlank(viewer) && viewer.equals(r.getCreateBy())) {
            return; // 自己看自己的分享不算查看次数
        }
        long now = System.currentTimeMillis();
        // The visitor key is chosen in this order: the login name, then a visitor id that matches
        // ID_PATTERN, then the client key. A visitor id that is malformed falls through to the
        // client key.
        String who = !isBlank(viewer) ? "u:" + viewer
            : (visitorId != null && ID_PATTERN.matcher(visitorId).matches()) ? "v:" + visitorId
            : "ip:" + stringOf(clientKey);
        String key = code + "|" + who;
        Long last = lastSeen.get(key);
        // The window is 30 × 60 × 1000 = 1,800,000 ms.
        if (last != null && now - last < 30 * 60 * 1000L) {
            return; // 30 分钟内已计过
        }
        // Old entries are pruned only once the map holds more than 20000 keys. Pruning drops only
        // entries older than the window, so the map can stay above 20000.
        if (lastSeen.size() > 20000) { // 记录过多时清掉已过期的
            lastSeen.entrySet().removeIf(e -> now - e.getValue() >= 30 * 60 * 1000L);
        }
        // The visit is recorded in the map before the database call. If addView fails, the same
        // visitor is still not counted again for 30 minutes.
        lastSeen.put(key, now);
        try {
            reportDao.addView(r.getId(), new Date(now));
        } catch (Exception ex) {
            // 统计失败只记日志，不影响查看
            log.warn("[chat2bi] 智能报表[{}]记录分享查看次数失败（请执行 docs/db修改日志.sql 里 2026-11-26 的升级 SQL）：{}",
                r.getId(), ex.getMessage());
        }
    }

    /** 分享设置概要（不含密码，仅说明是否设了密码）。 */
    private static Map<String, Object> shareInfo(Chat2biReport r) {
        Map<String, Object> info = new LinkedHashMap<>();
        // Any stored mode outside SHARE_MODES is shown as "off".
        info.put("mode", SHARE_MODES.contains(stringOf(r.getShareMode())) ? r.getShareMode() : "off");
        info.put("code", isBlank(r.getShareCode()) ? "" : r.getShareCode());
        info.put("expire", formatDateTime(r.getShareExpire()));
        info.put("expired", r.getShareExpire() != null && r.getShareExpire().before(new Date()));
        info.put("hasPassword", !isBlank(r.getSharePwd()));
        info.put("viewCount", r.getViewCount() == null ? 0 : r.getViewCount().intValue());
        info.put("lastView", formatDateTime(r.getLastViewTime()));
        return info;
    }

}
