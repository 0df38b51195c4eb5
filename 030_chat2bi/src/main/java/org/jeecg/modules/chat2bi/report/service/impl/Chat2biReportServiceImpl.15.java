package org.jeecg.modules.chat2bi.report.service.impl;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.common.Chat2biChartType;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biConversation;
import org.jeecg.modules.chat2bi.conversation.entity.Chat2biMessage;
import org.jeecg.modules.chat2bi.conversation.service.IChat2biConversationService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.report.analysis.PreviewCache;
import org.jeecg.modules.chat2bi.report.analysis.ReportText;
import org.jeecg.modules.chat2bi.report.dao.Chat2biReportDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biReport;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chat2biReportServiceImpl")
public class Chat2biReportServiceImpl implements IChat2biReportService {

    private static final String OK = "ok";
    /** 数据类分析项的类型：指标卡、图表、表格。 */
    private static final Set<String> DATA_ITEM_KINDS = Set.of("kpi", "chart", "table");
    private static final String TEXT_KIND = "text";
    /** 分析项尺寸。 */
    private static final Set<String> ITEM_SIZES = Set.of("s", "m", "l");
    private static final Set<String> EXTENDED_CHART_TYPES = Set.of("map", "map3d", "bar3d");
    /** 报告风格。 */
    private static final Set<String> REPORT_STYLES = Set.of("dashboard", "monthly", "screen", "print");
    private static final int MAX_INSTRUCTION_LENGTH = 500;
    private static final int MAX_ITEM_TITLE_LENGTH = 30;
    private static final int MAX_TEXT_LENGTH = 500;
    @Autowired
    private Chat2biReportDao reportDao;
    @Autowired
    private IChat2biConversationService conversationService;
    private final PreviewCache previewCache = new PreviewCache();

    @FunctionalInterface
    private interface ItemApplier {
        void apply(Chat2biReport report, List<Map<String, Object>> items);
    }

    private static class Candidate {
        String name;
        String title;
        String question;
        boolean edited;
        Map<String, Object> data;
    }

    private static class Route {
        List<ItemDraft> items = new ArrayList<>();
        String title;
        List<String> notes = new ArrayList<>();
    }

    private static class ItemDraft {
        String title;
        String key;
        String style;
        String domainId;
        String chartType;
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
        String summary;
        String error;
        String prefChartType;
        String textKind;
        String size;
        boolean visible = true;
    }

    private static class ItemResult {
        Map<String, Object> item;
        String message;
    }

    /** 数据域上下文：域、它的表、字段列表与字段集合。 */
    private static final class DomainContext {
        Chat2biDomain domain;
        List<Chat2biTable> tables;
        List<String> columns;
        Set<String> columnSet;
    }

    /**
     * 把事件推送与取消判断打包传递；两者都在同一把锁上串行执行，可供多个线程同时使用。
     */
    private static final class EventChannel {
        final BiConsumer<String, Object> emitter;
        final BooleanSupplier cancelled;

        EventChannel(BiConsumer<String, Object> emitter, BooleanSupplier cancelled) {
            // A single lock is shared by both wrappers, so a cancellation check never runs while
            // an event is being pushed, and two pushes never interleave. A null emitter or
            // supplier is kept as null rather than wrapped.
            Object lock = new Object();
            this.emitter = emitter == null ? null : (event, data) -> {
                synchronized (lock) {
                    emitter.accept(event, data);
                }
            };
            this.cancelled = cancelled == null ? null : () -> {
                synchronized (lock) {
                    return cancelled.getAsBoolean();
                }
            };
        }
    }

    // ========================= 预览与加入 =========================

    /**
     * 「加入报告」流程的第 1 步：新增一个分析项并只生成不落库。任何一步失败直接抛错，
     * 报告内容一律不动。落地（第 2 步）另见 {@link #addPreviewItem}。
     */
    @Override
    public Map<String, Object> previewItem(String reportId, String kind, String chartType, String instruction,
                                   Map<String, Object> options, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) throw new RuntimeException("未登录或登录态失效");
        // 先校验参数，再查报告与助理
        if (null == kind || !DATA_ITEM_KINDS.contains(kind)) {
            throw new RuntimeException("分析项类型只能是指标卡、图表或表格");
        }
        String ins = instruction == null ? "" : instruction.trim();
        if (ins.length() > 500) throw new RuntimeException("描述不能超过 500 个字");
        Map<String, Object> opts = ReportText.sanitizeOptions(options);
        // 指令描述与勾选项合成本次分析要求；全空则拒绝
        String request = ReportText.describeInstruction(ins, opts);
        if (request.isEmpty()) throw new RuntimeException("请描述要添加的内容，或点选指标、维度");
        String chart = null;
        if ("chart".equals(kind) && !isBlank(chartType)) {
            Chat2biChartType ct = Chat2biChartType.ofKey(chartType.trim());
            if (null == ct) {
                throw new RuntimeException("不支持的图表类型：" + limitText(chartType.trim(), 20));
            }
            chart = ct.getKey();
        }

        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        requireAiConfigured();
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        if (domains.isEmpty()) throw new RuntimeException("助理没有可访问的数据域");
        // 分析要求进本地敏感词过滤
        rejectSensitive(request, domains, "抱歉，修改内容包含敏感内容，已被安全策略拦截。");
        Map<String, Object> spec = parseSpec(report);
        List<Map<String, Object>> items = itemsOf(spec);
        if (items.size() >= 16) throw new RuntimeException("一份报告最多 16 个分析项");
        List<String> titles = new ArrayList<>();
        // Only the titles of visible items are passed to the planner. Hidden items are left out.
        for (Map<String, Object> it : items) if (!isHidden(it)) titles.add(stringOf(it.get("title")));

        // 生成前预拼目标 key，规则与落地时一致
        String key = "i" + (countItems(items) + 1);
        ItemResult ni = planNewItem(report.getQuestion(), titles, request, kind, domains, key);
        Map<String, Object> plan = ni.item;
        plan.put("kind", kind);
        plan.put("size", sizeCode(kind));

        // This is a one-slot holder because the lambda cannot assign a local. If it is still null
        // after runLimited, no result was produced, and the request fails below.
        Object[] box = new Object[1];
        // 取数在当前请求线程上受限执行
        runLimited(() -> box[0] = analyzeItem(report.getAssistantId(), plan, username, roles, null));
        Map<String, Object> item = (Map<String, Object>) box[0];
        if (null == item) throw new RuntimeException("取数未完成，请重试");
        if (!hasData(item)) {
            throw new RuntimeException(ReportText.messageOrDefault(stringOf(item.get("error")), "没有取到数据，请换个描述再试"));
        }
        // 图表类型：用户选的优先，否则用生成时推荐的类型
        if ("chart".equals(kind)) {
            // The planner's message is used as the suggested chart key. When it is null and the
            // user picked nothing, the item keeps whatever chart type analysis gave it.
            String targetChart = (null != chart) ? chart : ni.message;
            if (null != targetChart) {
                setChartType(item, targetChart);
                if (null != chart) {
                    // 标记为用户选定的图表
                    item.put("chartEdited", true);
                }
            }
        }
        String previewId = previewCache.store(userKey(username, tenantId), report.getId(), item);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("previewId", previewId);
        out.put("item", stripInternal(item));
        out.put("ttl", 600);
        return out;
    }

    /**
     * 「加入报告」流程的第 2 步：把预览成果正式落地。不回源重跑——数据/问题/chartType
     * 全部来自预览缓存，复制 item 后重拼 key 再入库。预览过期即失败，请用户重新预览。
     */
    @Override
    public Chat2biReport addPreviewItem(String reportId, String previewId, Integer version, Map<String, Object> position,
                             String title, String chartType, String size, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) throw new RuntimeException("未登录或登录态失效");
        if (isBlank(previewId)) throw new RuntimeException("预览已过期，请重新预览");
        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        // A null version skips this check. Otherwise the caller must have loaded the same
        // updateCount the report has now.
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        // 可同时修改标题、图表类型和尺寸，先校验取值
        String newSize = isBlank(size) ? null : size.trim();
        if (null != newSize && !ITEM_SIZES.contains(newSize)) {
            throw new RuntimeException("不支持的尺寸：" + limitText(newSize, 10));
        }
        Chat2biChartType newChart = null;
        if (!isBlank(chartType)) {
            newChart = Chat2biChartType.ofKey(chartType.trim());
            if (null == newChart) {
                throw new RuntimeException("不支持的图表类型：" + limitText(chartType.trim(), 20));
            }
        }
        String newTitle = isBlank(title) ? null : limitText(title.trim(), 30);
        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        if (null != newTitle) rejectSensitive(newTitle, domains, "标题或说明包含敏感内容，已被安全策略拦截。");
        // 取出预览条目
        PreviewCache.PreviewEntry entry = previewCache.take(userKey(username, tenantId), report.getId(), previewId.trim());
        if (null == entry) throw new RuntimeException("预览已过期，请重新预览");
        // The try covers everything after the entry is taken. The domain recheck, the chart-shape
        // check and the save all hand the preview back on failure, so the user can retry without
        // previewing again. Only RuntimeException is caught.
        try {
            Map<String, Object> src = entry.getItem();
            // 落地前重新校验数据域是否仍可访问
            String domainId = stringOf(src.get("domainId"));
            if (!isBlank(domainId) && isBlank(resolveDomainId(domainId, domains))) {
                throw new RuntimeException("该预览所用的数据域已不可访问，请重新预览");
            }
            // 若改了图表类型，用新类型再校验一遍数据形状
            if (null != newChart && !readRows(src).isEmpty()
                    && !isChartSupported(newChart.getKey(), readColumns(src), readRows(src))) {
                throw new RuntimeException("该数据的形状不适合用" + newChart.getLabel() + "展示，请换一种图表");
            }
            final Chat2biChartType chartEdit = newChart;
            final String titleEdit = newTitle;
            final String sizeEdit = newSize;
            // The callback gets the report's current item list. So the 16-item limit and the next
            // key are worked out here, against that list, not from values read before saving.
            return saveWithRetry(report, username, tenantId, null, (r, items) -> {
                if (items.size() >= 16) {
                    throw new RuntimeException("一份报告最多 16 个分析项");
                }
                // 复制预览项，落地的项不与缓存条目共用 Map
                Map<String, Object> it = new LinkedHashMap<>(src);
                it.put("key", "i" + (countItems(items) + 1));
                // 标题有改动时才覆盖并标记
                if (null != titleEdit && !titleEdit.equals(stringOf(it.get("title")))) {
                    it.put("title", titleEdit);
                    it.put("titleEdited", true);
                }
                if (null != sizeEdit) {
                    it.put("size", sizeEdit);
                }
                if (null != chartEdit) {
                    // prefChartType keeps the user's choice, while chartType is resolved against
                    // the data and may differ from it.
                    it.put("prefChartType", chartEdit.getKey());
                    it.put("chartType", resolveChartType(chartEdit.getKey(), readColumns(it), readRows(it)));
                    // 记下这是用户选定的图表类型
                    it.put("chartEdited", true);
                }
                // The index from placeItem lies in [0, size], which List.add(int, E) requires.
                items.add(placeItem(items, position, stringOf(it.get("kind"))), it);
                removeGlobalFields(items);
            });
        } catch (RuntimeException e) {
            // 落地失败时把预览退回缓存
            previewCache.restore(entry);
            throw e;
        }
    }

    /**
     * 在编辑器里手动添加一个文字项（小标题/说明文字），落地为 kind=text 的分析项落库保存。
     */
    @Override
    public Chat2biReport addTextItem(String reportId, Integer version, String kind, String text,
                          Map<String, Object> position, String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) throw new RuntimeException("未登录或登录态失效");
        if (!"heading".equals(kind) && !"paragraph".equals(kind)) {
            throw new RuntimeException("文字类型只能是小标题或说明文字");
        }
        // The text is cleaned before the report is loaded, and the cleaned text is what gets
        // checked for sensitive words and stored.
        String clean = ReportText.sanitizeText(kind, (Object) text);

        Chat2biReport report = getOwnedReport(reportId, username, tenantId);
        Chat2biAssistant assistant = getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
        if (version != null && !version.equals(report.getUpdateCount())) {
            throw new RuntimeException("报告已被修改（可能在其他窗口），请刷新页面后重试");
        }
        rejectSensitive(clean, resolveDomains(assistant, username, roles, tenantId), "标题或说明包含敏感内容，已被安全策略拦截。");

        return saveWithRetry(report, username, tenantId, null, (r, items) -> {
            if (items.size() >= 16) {
                throw new RuntimeException("一份报告最多 16 个分析项");
            }
            Map<String, Object> it = new LinkedHashMap<>();
            it.put("key", "i" + (countItems(items) + 1));
            it.put("kind", "text");
            it.put("textKind", kind);
            it.put("text", clean);
            it.put("title", "");
            it.put("size", "l");
            items.add(placeItem(items, position, "text"), it);
            removeGlobalFields(items);
        });
    }

    /**
     * 新增分析项的落点：指定了插到某项之后则优先，其次看 index，都未指定时走默认规则。
     * 指定项不存在直接报错，提示刷新。
     */
    private static int placeItem(List<Map<String, Object>> items, Map<String, Object> position, String kind) {
        if (null != position) {
            String after = stringOf(position.get("afterKey")).trim();
            if (!after.isEmpty()) {
                int ref = indexOfKey(items, after);
                // An unknown afterKey is an error rather than a silent fall-back to the default
                // position, since the page's view of the list is stale.
                if (ref < 0) {
                    throw new RuntimeException("要插入到其后的分析项不存在，请刷新页面后重试");
                }
                return ref + 1;
            }
            // 没 afterKey 才看 index
            Integer idx = (null != position.get("index")) ? toClampedInt(position.get("index")) : null;
            if (null != idx) {
                return Math.max(0, Math.min(items.size(), idx));
            }
        }
        // 文字项默认放在末尾，数据项按默认规则定位
        return "text".equals(kind) ? items.size() : resolvePosition(items, null, kind, true);
    }

    /**
     * 把一条问数回答加入已有报告，或以它新建一份报告。
     */
    @Override
    public Map<String, Object> addFromMessage(String messageId, String reportId, String newTitle, String style,
                                              String username, Set<String> roles, Integer tenantId) {
        if (isBlank(username)) throw new RuntimeException("未登录或登录态失效");
        if (!isBlank(style) && !REPORT_STYLES.contains(style.trim())) {
            throw new RuntimeException("不支持的报告风格：" + limitText(style.trim(), 20));
        }
        // 消息必须属于当前用户可访问的对话
        Chat2biMessage msg = conversationService.getMessage(isBlank(messageId) ? null : messageId.trim());
        // The ownership check runs only when the message exists. A missing message and a
        // conversation the user cannot access both end in the same error.
        Chat2biConversation conv = (null == msg) ? null : getOwnedConversation(msg.getConversationId(), username, tenantId);
        if (null == conv) throw new RuntimeException("消息不存在或无权访问");
        Chat2biAssistant assistant = getAccessibleAssistant(conv.getAssistantId(), username, roles, tenantId);

        // 只有 AI 的回答才能加入
        if (!"ai".equals(msg.getRole())) throw new RuntimeException("只能把问数的回答加入报告");
        Map<String, Object> m = readMetadata(msg);
        String sql = stringOf(m.get("sql")).trim();
        List<String> msgCols = toStringList(m.get("columns"));
        // 有取数 SQL 和结果列才算问过数
        if (sql.isEmpty() || msgCols.isEmpty()) {
            throw new RuntimeException("这条消息没有可用的数据（没有取数 SQL 或结果列），不能加入报告");
        }

        List<Chat2biDomain> domains = resolveDomains(assistant, username, roles, tenantId);
        if (domains.isEmpty()) throw new RuntimeException("助理没有可访问的数据域");
        // 按消息记录的数据域确定分析项所用的域
        String domainId = resolveItemDomain(m, domains);
        List<Chat2biMessage> all = (null == conv.getMessages()) ? new ArrayList<>() : conv.getMessages();
        String question = findQuestion(all, msg.getId());

        // 本地敏感词过滤
        rejectSensitive(question, domains, "抱歉，你的需求包含敏感内容，已被安全策略拦截，无法生成报告。");

        // 分析项的默认标题
        String title = defaultItemTitle(m, question, domains);

        // This holds the added item's key in slot 0 and its title in slot 1. The save callback
        // writes them, because a lambda cannot assign locals.
        String[] added = new String[2];
        if (!isBlank(reportId)) {
            // 追加到已有报告
            Chat2biReport report = getOwnedReport(reportId, username, tenantId);
            // 目标报告所属助理也要校验访问权限
            getAccessibleAssistant(report.getAssistantId(), username, roles, tenantId);
            // 消息与报告须属于同一个助理
            if (!Objects.equals(report.getAssistantId(), conv.getAssistantId())) {
                throw new RuntimeException("这条消息与报告不属于同一个助理，不能加入");
            }
            // The limit is checked here so a full report fails before buildItemFromSql runs. It is
            // checked again inside the save against the list being written.
            int okCount = itemsOf(parseSpec(report)).size();
            if (okCount >= 16) throw new RuntimeException("一份报告最多 16 个分析项");

            // 先建好分析项；落盘时再重拼 key 并复校上限
            Map<String, Object> built = buildItemFromSql(title, question, domainId, sql, m, username, roles);
            Chat2biReport saved = saveWithRetry(report, username, tenantId, null, (r, items) -> {
                if (items.size() >= 16) {
                    throw new RuntimeException("一份报告最多 16 个分析项");
                }
                // The callback copies the built map, so the key written here never lands in the
                // map built above.
                Map<String, Object> it = new LinkedHashMap<>(built);
                // 新项放在默认位置
                it.put("key", "i" + (countItems(items) + 1));
                items.add(placeItem(items, null, stringOf(it.get("kind"))), it);
                removeGlobalFields(items);
                added[0] = stringOf(it.get("key"));
                added[1] = stringOf(it.get("title"));
            });
            return addResult(saved, added);
        } else {
            // 新建报告：只含这一个分析项
            String reportTitle = isBlank(newTitle)
                    ? limitText(isBlank(question) ? title : question, 20)
                    : limitText(newTitle.trim(), 50);
            reportTitle = isBlank(reportTitle) ? "问数报告" : reportTitle;
            // 报告标题同样过敏感词
            rejectSensitive(reportTitle, domains, "标题或说明包含敏感内容，已被安全策略拦截。");
            Map<String, Object> item = buildItemFromSql(title, question, domainId, sql, m, username, roles);
            // A new report holds only this item, so its key is always i1.
            item.put("key", "i1");
            List<Map<String, Object>> items = new ArrayList<>();
            items.add(item);

            Date now = nowSeconds();
            Map<String, Object> spec = new LinkedHashMap<>();
            // 用程序生成的摘要
            spec.put("summary", fallbackSummary(items));
            spec.put("summaryTime", formatDateTime(now));
            spec.put("skipped", new ArrayList<>());         // 单项新建无跳过项
            spec.put("items", items);

            Chat2biReport report = new Chat2biReport();
            report.setId(newId());
            report.setTitle(reportTitle);
            // The stored question is capped at 2000 characters and falls back to the report title
            // when blank.
            report.setQuestion(limitText(isBlank(question) ? reportTitle : question, 2000));
            report.setAssistantId(conv.getAssistantId());
            report.setStyle(normalizeStyle(isBlank(style) ? null : style.trim()));
            report.setSpecJson(toSpecJson(spec));
            report.setDataTime(now);
            report.setCreateBy(username);
            report.setCreateTime(now);
            report.setUpdateBy(username);
            report.setUpdateTime(now);
            report.setTenantId(tenantId);
            // New reports start at version 0. That is the value addPreviewItem and addTextItem
            // compare a client's version against.
            report.setUpdateCount(0);
            reportDao.insert(report);

            added[0] = "i1";
            added[1] = stringOf(item.get("title"));
            return addResult(report, added);
        }
    }

}
