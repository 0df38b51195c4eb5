package org.jeecg.modules.chat2bi.report.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.ask.support.PermissionHelper;
import org.jeecg.modules.chat2bi.common.Chat2biConstant;
import org.jeecg.modules.chat2bi.common.Chat2biJsonUtil;
import org.jeecg.modules.chat2bi.common.Chat2biSaasContext;
import org.jeecg.modules.chat2bi.datasource.entity.Chat2biDatasource;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceKind;
import org.jeecg.modules.chat2bi.datasource.guard.TableRules;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDsSettingService;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictDetector;
import org.jeecg.modules.chat2bi.meta.dict.DictSuggester;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.jeecg.modules.chat2bi.report.analysis.NameMatcher;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring bean registered under an explicit name. Public methods report failures as
 * QuickScopeException carrying an HTTP-style status (400, 401, 403, 409 or 500) and a user-facing
 * message. Internal helpers throw the same type, so the status survives when callers rethrow it
 * unchanged.
 */
@Slf4j
@Service("chat2biQuickScopeServiceImpl")
public class QuickScopeServiceImpl implements IChat2biQuickScopeService {

    /**
     * Static Jackson mapper used by parseJsonList, scoreTable and toJson for every column, join
     * and permission JSON payload read or written here.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Upper bound, in code points, for a table label or column alias accepted through cleanText;
     * raw input longer than four times this value is rejected before sanitizing.
     */
    private static final int MAX_TEXT_LENGTH = 100;

    /**
     * Cap on tables in one auto domain, enforced by addScopeTable and supplementInto;
     * removeScopeTables uses the same number as its per-call limit.
     */
    private static final int MAX_SCOPE_TABLES = 40;

    /**
     * Length limit for a table's columnsJson; fitColumnsJson drops trailing columns until the
     * serialized list fits.
     */
    private static final int MAX_JSON_LENGTH = 60000;

    /**
     * normalizeColumns keeps at most this many named columns per table and drops the rest without
     * notice.
     */
    private static final int MAX_COLUMNS = 300;

    /**
     * Maximum number of items accepted by one applyReview call.
     */
    private static final int MAX_BATCH_ITEMS = 20;

    /**
     * Maximum number of stored joins before understandingRelationAdd refuses to add another
     * relation.
     */
    private static final int MAX_JOINS = 60;

    /**
     * Per-column cap on remembered removed relations (the noRel list); updateNoRelEntry drops the
     * oldest entries beyond it.
     */
    private static final int MAX_NO_REL_ENTRIES = 20;

    /**
     * Tables scoring at least this in scoreTable count as good picks in syncAndPickTables, which
     * uses only the good subset when it holds three or more tables.
     */
    private static final int MIN_GOOD_SCORE = 5;

    /**
     * previewRules lists at most this many matching tables, while hitCount still counts every
     * match.
     */
    private static final int MAX_PREVIEW_HITS = 200;

    /**
     * The first import stops after this many tables have been registered; the remaining names are
     * reported as not reached and the result is flagged truncated.
     */
    private static final int MAX_INITIAL_TABLES = 30;

    /**
     * scopeCandidates returns at most this many rows; the full match count is reported separately
     * as total.
     */
    private static final int SCOPE_CANDIDATE_PAGE = 30;

    /**
     * Time budget for describing and relating the tables added by supplementInto; the streaming
     * prepare uses its own 90 second budget instead.
     */
    private static final long ENRICH_TIMEOUT_MILLIS = 25000L;

    /**
     * Prefixes for framework, migration and this module's own tables. Together with the backup
     * pattern and Chat2biConstant.SYSTEM_TABLES, they make isHiddenTable true, which keeps a table
     * out of picking, candidate lists and manual adds.
     */
    private static final Pattern SYSTEM_TABLE_PATTERN = Pattern.compile(
            "^(qrtz_|flyway_|chat2bi_|c2b_up_|pg_|sqlite_|databasechangelog|schema_version|hibernate_|system\\.)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Matches bak, backup, tmp or temp as a whole underscore-delimited token, optionally followed
     * by a digit. For example, orders_bak1 and tmp_orders both match, while bakery does not,
     * because bak is followed by a letter.
     */
    private static final Pattern BACKUP_TABLE_PATTERN = Pattern.compile(
            "(^|_)(bak|backup|tmp|temp)($|_|\\d)", Pattern.CASE_INSENSITIVE);

    /**
     * Log-like table names; scoreTable subtracts 2 for them instead of hiding them.
     */
    private static final Pattern LOG_TABLE_PATTERN = Pattern.compile(
            "(^|_)(log|logs|audit|trace)($|_|\\d)", Pattern.CASE_INSENSITIVE);

    /**
     * Workflow, form and report-designer prefixes; scoreTable subtracts 6 for a match unless the
     * table is one of KNOWN_TABLE_LABELS.
     */
    private static final Pattern PROCESS_TABLE_PATTERN = Pattern.compile(
            "^(act_|flw_|onl_|jimu_|jmreport_|jmsheet_|drag_)", Pattern.CASE_INSENSITIVE);

    /**
     * Fixed display labels for well-known platform tables, keyed by lowercase name. They raise the
     * score in scoreTable, act as fallback labels in tableLabels and are passed to NameMatcher as
     * extra match text. The map is package-private and mutable, and is filled once by the static
     * block below.
     */
    static final Map<String, String> KNOWN_TABLE_LABELS = new LinkedHashMap<>();

    static {
        KNOWN_TABLE_LABELS.put("onl_cgform_head", "Online表单");
        KNOWN_TABLE_LABELS.put("onl_cgreport_head", "Online报表");
        KNOWN_TABLE_LABELS.put("onl_graphreport_head", "Online图表");
        KNOWN_TABLE_LABELS.put("onl_drag_page", "仪表盘（可视化拖拽页面）");
        KNOWN_TABLE_LABELS.put("jimu_report", "积木报表");
        KNOWN_TABLE_LABELS.put("airag_app", "AI应用");
        KNOWN_TABLE_LABELS.put("airag_knowledge", "AI知识库");
        KNOWN_TABLE_LABELS.put("airag_flow", "AI流程编排");
        KNOWN_TABLE_LABELS.put("sys_user", "系统用户");
        KNOWN_TABLE_LABELS.put("sys_depart", "部门");
    }

    /**
     * A column whose name contains any of these fragments anywhere is treated as sensitive (the
     * match uses find and ignores case), so user_pwd_hash and api_key_id both match. importTable
     * then keeps such columns out of the registered column list by storing the table as a
     * generated view.
     */
    static final Pattern SENSITIVE_COLUMN_PATTERN = Pattern.compile(
            "password|passwd|pwd|salt|secret|token|private_?key|access_?key|api_?key|sign_?key"
                    + "|credential|jdbc|db_?url|db_?user_?name", Pattern.CASE_INSENSITIVE);

    /**
     * A plain SQL identifier of 1 to 64 characters that starts with a letter or underscore.
     * buildSafeViewSql requires the table name and every column name to match before concatenating
     * them into SQL.
     */
    private static final Pattern SAFE_IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,63}$");

    /**
     * Infrastructure-looking names: one of the listed words as a whole underscore-delimited token
     * (for example sys_role, oauth_client or job_log_2), or one of the listed prefixes. scoreTable
     * subtracts 6 for a match unless the table is a known one.
     */
    private static final Pattern INFRA_TABLE_PATTERN = Pattern.compile(
            "(^|_)(oauth2?|open_?api|oss|token|client|config|setting|settings|dict|permission|perm|role|menu"
                    + "|template|prompt|prompts|model|mcp|flow|knowledge|ext|registered|auth|secret|param|params"
                    + "|version|sequence|seq|lock|queue|job|task|cache|session|perms|pack|templet|template"
                    + "|graphreport|dataset|white_list|gateway|route|third|comp|page)($|_|\\d)"
                    + "|^(airag_|aigc_|jmreport_|jmsheet_|test_|joa_)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Business vocabulary in English or Chinese, matched anywhere in the table name plus comment;
     * a hit adds 3 in scoreTable. Because this is a substring match, names such as sys_user also
     * hit through user.
     */
    private static final Pattern BUSINESS_TABLE_PATTERN = Pattern.compile(
            "order|sale|sales|customer|cust|product|goods|item|policy|claim|contract|invoice|payment|pay"
                    + "|finance|account|budget|cost|revenue|employee|staff|member|user|dept|depart|store|shop"
                    + "|stock|inventory|supplier|purchase|ship|delivery|project|ticket|patient|student"
                    + "|订单|销售|客户|产品|商品|保单|理赔|合同|发票|收款|付款|财务|账户|预算|成本|收入"
                    + "|员工|人员|会员|部门|门店|库存|供应商|采购|发货|项目|业务",
            Pattern.CASE_INSENSITIVE);

    /**
     * Metric hints checked against a column's name plus its comments. In scoreTable they only
     * count for int- or number-typed columns, because decimal, numeric, double, float and money
     * types already count as metrics by type alone.
     */
    private static final Pattern METRIC_COLUMN_PATTERN = Pattern.compile(
            "amount|amt|price|money|fee|cost|total|qty|quantity|num|count|sum|premium|salary|score|weight|rate"
                    + "|金额|价格|数量|费用|保费|保额|单价|总价|销量",
            Pattern.CASE_INSENSITIVE);

    /**
     * Dimension hints for columns that are neither primary key, time nor metric; each hit adds 1
     * in scoreTable, up to 3 in total.
     */
    private static final Pattern DIMENSION_COLUMN_PATTERN = Pattern.compile(
            "type|status|state|category|cate|level|grade|region|area|province|city|channel|source|dept|gender|sex"
                    + "|名称|类型|状态|类别|地区|省|城市|渠道|部门|性别",
            Pattern.CASE_INSENSITIVE);

    /**
     * Markup, quote, backtick and control characters, stripped from table labels before they are
     * handed to the onMatched progress callback in supplementInto.
     */
    private static final Pattern UNSAFE_CHAR_PATTERN = Pattern.compile("[<>&\"'`\\p{Cntrl}]");

    @Autowired
    private IChat2biDatasourceService datasourceService;
    @Autowired
    private IChat2biTableMetaService tableMetaService;
    @Autowired
    private IChat2biDomainService domainService;
    @Autowired
    private IChat2biTableService tableService;
    @Autowired
    private IChat2biAssistantService assistantService;
    @Autowired
    private PermissionHelper permHelper;
    @Autowired
    private Chat2biSaasContext saasContext;
    /**
     * Performs the AI-backed work (table and column descriptions, relation inference, confirmation
     * items and free-form calls) that streamPrepare, supplementInto and understandingChat rely on.
     */
    @Autowired
    private QuickScopeEnricher enricher;
    /**
     * Optional, lazily resolved collaborators, each checked for null before use. Without
     * dictDetector, dictionary detection is skipped; without dictSuggester, no suggestions are
     * auto-applied; without reportService, the suggest step is reported as skipped.
     */
    @Lazy
    @Autowired(required = false)
    private DictDetector dictDetector;
    @Lazy
    @Autowired(required = false)
    private DictSuggester dictSuggester;
    @Autowired
    private IChat2biDsSettingService dsSettingService;
    @Lazy
    @Autowired(required = false)
    private IChat2biReportService reportService;

    /**
     * Keys of prepareStream runs in progress. A second concurrent run for the same
     * tenant:user:datasource key fails at once with 409 instead of waiting on the lock.
     */
    private final Set<String> runningKeys = ConcurrentHashMap.newKeySet();
    /**
     * One monitor object per key, created on first use and kept afterwards. tenant:user:datasource
     * keys serialize prepare, prepareStream, addScopeTable, removeScopeTables and supplementTables
     * for one datasource; u:domainId keys serialize the understanding edits of one domain.
     */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * Returned with status 409 when prepareStream finds a run already in progress for the same
     * key.
     */
    private static final String PREPARING_MESSAGE = "正在为该数据库准备数据，请稍候";

    /**
     * Shown both as the check-step note and as the exception text when the connection test fails,
     * and also used by syncAndPickTables for unrecognized sync errors.
     */
    private static final String CONNECTION_FAILED_MESSAGE = "数据库连接失败，请到数据源页检查连接配置";

    /**
     * Step note for the understand step when the AI is unavailable or completed no batch.
     */
    private static final String AI_UNAVAILABLE_MESSAGE = "AI 暂时不可用，已使用数据库自带注释";

    /**
     * Lists datasources for the setup picker. Users who cannot configure get canConfig false and
     * an empty list rather than an error. Each row combines the datasource's own fields with ready
     * (an owned auto domain with an owned online assistant exists), excludeCount from the stored
     * exclude rules, and manual (the manual assistant found for it, or null).
     */
    @Override
    public Map<String, Object> listDatasources(String username, Integer tenantId, Set<String> roles) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> list = new ArrayList<>();
        boolean can = canConfigure(username, roles);
        out.put("canConfig", can);
        out.put("list", list);
        if (!can) {
            return out;
        }
        List<Chat2biDatasource> sources = listVisibleDatasources(username, tenantId);
        if (sources.isEmpty()) {
            return out;
        }
        // These three lookups each load their data once per call, so the loop below only does map
        // lookups.
        Set<String> ready = readyDatasourceIds(username, tenantId, roles);
        Map<String, ManualHit> manual = findManualAssistants(username, tenantId, roles);
        Map<String, List<String>> excludes = dsSettingService.allExcludeRules();
        for (Chat2biDatasource ds : sources) {
            // A row without an id cannot be keyed into the ready, manual or exclude maps, so it is
            // left out.
            if (isBlank(ds.getId())) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ds.getId());
            m.put("name", ds.getName());
            m.put("dbType", ds.getDbType());
            m.put("kind", ds.getKind());
            // A null available flag counts as available; only an explicit false marks the source
            // unavailable.
            m.put("available", ds.getAvailable() == null || ds.getAvailable());
            m.put("unavailableReason", ds.getUnavailableReason());
            m.put("limitNote", ds.getLimitNote());
            m.put("ready", ready.contains(ds.getId()));
            List<String> ex = excludes.get(ds.getId());
            m.put("excludeCount", ex == null ? 0 : ex.size());
            ManualHit hit = manual.get(ds.getId());
            if (hit == null) {
                m.put("manual", null);
            } else {
                Map<String, Object> mm = new LinkedHashMap<>();
                mm.put("assistantId", hit.assistantId);
                mm.put("assistantName", hit.assistantName);
                m.put("manual", mm);
            }
            list.add(m);
        }
        return out;
    }

    /**
     * Non-streaming setup. It validates the datasource, then builds or reuses the scope while
     * holding the per tenant:user:datasource monitor, so a concurrent call for the same key waits
     * and then usually finds the scope ready. Unlike prepareStream, it does not test the
     * connection first, does not run AI enrichment, and does not reject concurrent calls with 409.
     */
    @Override
    public Map<String, Object> prepare(String datasourceId, String username, Integer tenantId,
                                       Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        String dsId = ds.getId();
        // A null tenant id gives a key such as null:u1:ds1; that key still only matches calls for
        // the same user and datasource.
        String key = tenantId + ":" + username + ":" + dsId;
        Object lock = locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            return prepareScope(ds, username, tenantId, roles);
        }
    }

    /**
     * Shared gate for every datasource-scoped entry point. It checks in order: login (401),
     * configure permission (403), a non-blank id (400), and that the id is not the default
     * application database. The datasource must then be among those visible to the user in this
     * tenant (403 otherwise) and must not be flagged unavailable (500). It returns the listed
     * datasource object, so later code uses that object's id rather than the caller's raw string.
     */
    private Chat2biDatasource resolveDatasource(String datasourceId, String username, Integer tenantId,
                                                Set<String> roles) {
        if (isBlank(username)) {
            throw new QuickScopeException(401, "未登录或登录态失效");
        }
        if (!canConfigure(username, roles)) {
            throw new QuickScopeException(403, "没有配置权限，请联系管理员");
        }
        if (isBlank(datasourceId)) {
            throw new QuickScopeException(400, "请选择数据库");
        }
        String dsId = datasourceId.trim();
        // The literal id default is refused in any letter case; isOwnedAutoDomain applies the same
        // rule, so no auto domain can match it.
        if ("default".equalsIgnoreCase(dsId)) {
            throw new QuickScopeException(400, "不能对应用默认库做这个操作");
        }
        List<Chat2biDatasource> sources = listVisibleDatasources(username, tenantId);
        for (Chat2biDatasource d : sources) {
            if (dsId.equals(d.getId())) {
                // Only Boolean.FALSE blocks the datasource; a null flag passes. The stored reason
                // is shown when present, otherwise a generic host-capability message.
                if (Boolean.FALSE.equals(d.getAvailable())) {
                    String reason = isBlank(d.getUnavailableReason())
                            ? "宿主未提供该数据库能力" : d.getUnavailableReason();
                    throw new QuickScopeException(500, "该数据库当前不可用：" + reason);
                }
                return d;
            }
        }
        throw new QuickScopeException(403, "数据库不存在或无权使用");
    }

    /**
     * Builds or completes the auto scope for one datasource. If an owned auto domain already has
     * tables and an owned assistant, it returns at once with created false. Otherwise it creates
     * only what is missing, in the order domain, tables, assistant, and returns created true;
     * tables are synced, picked and imported only when the domain has none. Any runtime failure
     * removes what this call created and is rethrown as QuickScopeException, keeping the original
     * status for that type and using 500 for anything else.
     */
    private Map<String, Object> prepareScope(Chat2biDatasource ds, String username, Integer tenantId,
                                             Set<String> roles) {
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        List<Chat2biTable> tables = domain == null ? Collections.<Chat2biTable>emptyList()
                : tableService.listByDomain(domain.getId());
        Chat2biAssistant assistant = domain == null ? null
                : findAssistant(domain.getId(), username, tenantId, roles);
        // Fast path when everything exists: tableCount and totalTables both equal the current
        // table count, and nothing is written.
        if (domain != null && tables != null && !tables.isEmpty() && assistant != null) {
            return buildPrepareResult(assistant.getId(), domain.getId(), tables.size(), false, false,
                    tables.size());
        }

        // Records what this call creates, so rollbackNew removes only those records and leaves
        // pre-existing ones alone.
        boolean newDomain = (domain == null);
        List<String> newTableIds = new ArrayList<>();
        String newAssistantId = null;
        int totalTables = 0;
        boolean truncated = false;
        try {
            if (newDomain) {
                domain = createAutoDomain(ds, username, tenantId);
            }
            int tableCount;
            if (tables == null || tables.isEmpty()) {
                List<String> names = syncAndPickTables(ds.getId());
                totalTables = names.size();
                // Single-element array used as an out parameter: importTables stores how many
                // picked names were never tried, and any positive value marks the result
                // truncated.
                int[] notReached = new int[1];
                tableCount = importTables(domain, ds.getId(), names, username, tenantId, newTableIds,
                        notReached);
                truncated = notReached[0] > 0;
                // A zero count also covers tables that were skipped for having no columns or no
                // buildable view, so the message is the same as for an empty database.
                if (tableCount == 0) {
                    throw new QuickScopeException(500, "这个数据库里没有可用的表");
                }
            } else {
                tableCount = tables.size();
                totalTables = tableCount;
            }
            // An existing domain that has tables but no owned assistant only gets the assistant
            // created here.
            if (assistant == null) {
                assistant = createAutoAssistant(ds, domain, username, tenantId);
                newAssistantId = assistant.getId();
            }
            return buildPrepareResult(assistant.getId(), domain.getId(), tableCount, true, truncated,
                    totalTables);
        } catch (RuntimeException e) {
            // The domain is passed only when this call created it. A reused domain is kept, and
            // only the tables and assistant created by this call are removed.
            rollbackNew(newDomain ? domain : null, newTableIds, newAssistantId);
            // QuickScopeException messages are already user-facing and are rethrown unchanged; any
            // other error is logged with its stack trace and replaced by a generic 500.
            if (e instanceof QuickScopeException) {
                throw e;
            }
            log.warn("[chat2bi] 一键准备数据范围失败，datasource={}：{}", ds.getId(), e.getMessage(), e);
            throw new QuickScopeException(500, "准备数据范围失败，请稍后重试或联系管理员（详情见服务端日志）");
        }
    }

    /**
     * Builds the result map shared by both prepare paths, with a fixed key order from
     * LinkedHashMap. A message is added only when truncated is set: for example, totalTables 50
     * and tableCount 30 produce a note that 30 of 50 usable tables were included. Callers that
     * need the message key to be present add an empty one with putIfAbsent.
     */
    private Map<String, Object> buildPrepareResult(String assistantId, String domainId, int tableCount,
                                                   boolean created, boolean truncated, int totalTables) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("assistantId", assistantId);
        r.put("domainId", domainId);
        r.put("tableCount", tableCount);
        r.put("created", created);
        r.put("truncated", truncated);
        r.put("totalTables", totalTables);
        if (truncated) {
            r.put("message", "这个数据库共有 " + totalTables + " 张可用表，只纳入了 " + tableCount
                    + " 张（按表名排序，首次最多 " + MAX_INITIAL_TABLES + " 张），"
                    + "其余可在「配置这个库」里添加");
        }
        return r;
    }

    /**
     * Manually configured assistant found for a datasource by findManualAssistants. It holds the
     * assistant's id and name, plus the enabled, non-auto domain that links the assistant to the
     * datasource.
     */
    private static class ManualHit {
        String assistantId;
        String assistantName;
        String domainId;
    }

    /**
     * Emits step progress as step events through the caller's emitter. Each step is reported
     * twice: as running on start, and with a final status and costMs on finish. startMillis is a
     * single field, so steps must be started and finished one at a time.
     */
    private static class StepReporter {
        private final BiConsumer<String, Object> emitter;
        private long startMillis;

        StepReporter(BiConsumer<String, Object> emitter) {
            this.emitter = emitter;
        }

        void start(String key, String name) {
            startMillis = System.currentTimeMillis();
            emit(key, name, "running", null, null);
        }

        /**
         * costMs is the wall time since the most recent start call, whatever key that call used.
         */
        void finish(String key, String name, String status, String note) {
            emit(key, name, status, note, System.currentTimeMillis() - startMillis);
        }

        /**
         * note and costMs are added only when they are non-null, so a running event carries only
         * key, name and status.
         */
        private void emit(String key, String name, String status, String note, Long costMs) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("name", name);
            m.put("status", status);
            if (note != null) {
                m.put("note", note);
            }
            if (costMs != null) {
                m.put("costMs", costMs);
            }
            emitter.accept("step", m);
        }
    }

    /**
     * Streaming setup that reports progress through emitter. It ends either with a done event, or
     * with a QuickScopeException thrown after the failing step has been emitted as fail. A run
     * already in progress for the same tenant:user:datasource key is rejected with 409. Otherwise
     * the run holds, for its whole duration, the same per-key monitor that prepare and the
     * scope-editing calls use.
     */
    @Override
    public void prepareStream(String datasourceId, boolean enrich, String username, Integer tenantId,
                              Set<String> roles, BiConsumer<String, Object> emitter) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        String key = tenantId + ":" + username + ":" + ds.getId();
        // Set.add returns false when the key is already present, which is the concurrency check;
        // it runs before any locking, so a second caller never blocks.
        if (!runningKeys.add(key)) {
            throw new QuickScopeException(409, PREPARING_MESSAGE);
        }
        try {
            Object lock = locks.computeIfAbsent(key, k -> new Object());
            synchronized (lock) {
                streamPrepare(ds, enrich, username, tenantId, roles, emitter);
            }
        } finally {
            // Runs whenever the body throws or returns, so a failed run does not leave its key
            // marked as running.
            runningKeys.remove(key);
        }
    }

    /**
     * Runs the steps in a fixed order: check; then either the manual short cut or sync and scope;
     * then understand, relations, suggest and confirmation list; and finally the done event.
     * Failures in check, sync and scope throw. Failures in understand, relations, suggest and the
     * confirmation list are only logged and shown as fail or skip, so a done event still follows.
     * The AI steps run when this call created anything or when enrich was requested.
     */
    private void streamPrepare(Chat2biDatasource ds, boolean enrich, String username, Integer tenantId,
                               Set<String> roles, BiConsumer<String, Object> emitter) {
        StepReporter steps = new StepReporter(emitter);

        steps.start("check", "测试连接");
        String err;
        // testConnection reports failure by returning a non-null message, and an exception is
        // folded into the same path. String.valueOf turns a null exception message into the text
        // null, so the exception still counts as a failure.
        try {
            err = datasourceService.testConnection(ds.getId());
        } catch (RuntimeException e) {
            err = String.valueOf(e.getMessage());
        }
        if (err != null) {
            log.warn("[chat2bi] 建仓引导：数据源 {} 连接失败：{}", ds.getId(), err);
            // The raw error goes only to the log; the client sees the generic connection message,
            // both as the step note and as the exception text.
            steps.finish("check", "测试连接", "fail", CONNECTION_FAILED_MESSAGE);
            throw new QuickScopeException(500, CONNECTION_FAILED_MESSAGE);
        }
        steps.finish("check", "测试连接", "done", null);

        // A manually configured assistant for this datasource takes precedence. The scope step is
        // reported as skipped, no domain, table or assistant is created, and done carries the
        // manual assistant with usedManual true.
        Map<String, ManualHit> manualMap = findManualAssistants(username, tenantId, roles);
        ManualHit manual = manualMap.get(ds.getId());
        if (manual != null) {
            steps.start("scope", "建立数据范围");
            steps.finish("scope", "建立数据范围", "skip",
                    "已使用人工配置的助理「" + manual.assistantName + "」，口径与权限更准确");
            List<Chat2biTable> mts = tableService.listByDomain(manual.domainId);
            Map<String, Object> done = buildPrepareResult(manual.assistantId, manual.domainId,
                    mts == null ? 0 : mts.size(), false, false, mts == null ? 0 : mts.size());
            done.put("assistantName", manual.assistantName);
            done.put("usedManual", true);
            done.put("aiOk", true);
            // Relations count as 0 here, because buildTableStats is given no domain.
            done.put("stats", buildTableStats(mts, null));
            done.put("review", new ArrayList<>());
            done.putIfAbsent("message", "");
            emitter.accept("done", done);
            return;
        }

        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        List<Chat2biTable> tables = domain == null ? Collections.<Chat2biTable>emptyList()
                : tableService.listByDomain(domain.getId());
        if (tables == null) {
            tables = Collections.emptyList();
        }
        Chat2biAssistant assistant = domain == null ? null
                : findAssistant(domain.getId(), username, tenantId, roles);
        // Ready means an owned auto domain with at least one table and an owned assistant, which
        // may be one that findAssistant has just brought back online.
        boolean ready = (domain != null && !tables.isEmpty() && assistant != null);
        boolean created = false;
        boolean truncated = false;
        int totalTables = tables.size();

        if (ready) {
            steps.start("sync", "同步表结构");
            steps.finish("sync", "同步表结构", "skip", "已同步过");
            steps.start("scope", "建立数据范围");
            steps.finish("scope", "建立数据范围", "done",
                    "数据范围已就绪：" + tables.size() + " 张表");
        } else {
            List<String> names = Collections.emptyList();
            // Tables are synced and imported only when the domain has none; an existing domain
            // that lacks only an assistant goes straight to creating it.
            boolean needSync = tables.isEmpty();
            steps.start("sync", "同步表结构");
            if (needSync) {
                try {
                    names = syncAndPickTables(ds.getId());
                } catch (QuickScopeException e) {
                    steps.finish("sync", "同步表结构", "fail", e.getMessage());
                    throw e;
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 建仓引导：同步表结构失败，datasource={}：{}",
                            ds.getId(), e.getMessage(), e);
                    steps.finish("sync", "同步表结构", "fail", "同步表结构失败，请稍后重试");
                    throw new QuickScopeException(500, "同步表结构失败，请稍后重试或联系管理员（详情见服务端日志）");
                }
                totalTables = names.size();
                // The column count comes from synced metadata for the picked names. Zero columns
                // on a NoSQL source is reported as a number of collections whose fields are read
                // when they are added to the scope.
                int colCount = countColumns(ds.getId(), names);
                steps.finish("sync", "同步表结构", "done",
                        (colCount == 0 && tableMetaService.isNosqlSource(ds.getId()))
                                ? names.size() + " 个集合（字段在纳入数据范围时按需读取）"
                                : names.size() + " 张表 / " + colCount + " 个字段");
            } else {
                steps.finish("sync", "同步表结构", "skip", "已同步过");
            }

            steps.start("scope", "建立数据范围");
            boolean newDomain = (domain == null);
            List<String> newTableIds = new ArrayList<>();
            String newAssistantId = null;
            try {
                if (newDomain) {
                    domain = createAutoDomain(ds, username, tenantId);
                }
                // When tables already exist, the count is simply how many there are, and nothing
                // is imported.
                int tableCount = tables.size();
                if (needSync) {
                    int[] notReached = new int[1];
                    tableCount = importTables(domain, ds.getId(), names, username, tenantId,
                            newTableIds, notReached);
                    truncated = notReached[0] > 0;
                    if (tableCount == 0) {
                        throw new QuickScopeException(500, "这个数据库里没有可用的表");
                    }
                }
                if (assistant == null) {
                    assistant = createAutoAssistant(ds, domain, username, tenantId);
                    newAssistantId = assistant.getId();
                }
                // created is set even when only the assistant was added, which also turns on the
                // AI steps below.
                created = true;
                // Reloaded so the AI steps see the stored rows of newly imported tables.
                tables = tableService.listByDomain(domain.getId());
                steps.finish("scope", "建立数据范围", "done",
                        "数据域 1 个 / 数据表 " + tableCount + " 张 / 助理 1 个");
            } catch (RuntimeException e) {
                // Same rollback rule as in prepareScope: a newly created domain is removed;
                // otherwise only the tables and assistant created in this call are removed.
                rollbackNew(newDomain ? domain : null, newTableIds, newAssistantId);
                if (e instanceof QuickScopeException) {
                    steps.finish("scope", "建立数据范围", "fail", e.getMessage());
                    throw e;
                }
                log.warn("[chat2bi] 建仓引导：建立数据范围失败，datasource={}：{}",
                        ds.getId(), e.getMessage(), e);
                steps.finish("scope", "建立数据范围", "fail", "建立数据范围失败，请稍后重试");
                throw new QuickScopeException(500, "准备数据范围失败，请稍后重试或联系管理员（详情见服务端日志）");
            }
        }

        // AI work runs when this call created anything or the caller asked for it; otherwise both
        // AI steps are reported as skipped.
        boolean doEnrich = created || enrich;
        QuickScopeEnricher.EnrichResult under = null;
        QuickScopeEnricher.RelationResult rel = null;
        boolean aiOk = true;

        if (!doEnrich) {
            steps.start("understand", "AI 理解业务");
            steps.finish("understand", "AI 理解业务", "skip", "已完善过");
            steps.start("relations", "AI 推断表关系");
            steps.finish("relations", "AI 推断表关系", "skip", "已完善过");
        } else {
            // One deadline is shared by understand and relations, so a slow first step leaves less
            // time for the second.
            long deadline = System.currentTimeMillis() + 90_000L;
            Map<String, Chat2biTableMeta> metas = indexTableMetas(ds.getId());

            steps.start("understand", "AI 理解业务");
            try {
                // The result flags choose the note, in this order: nothing to do or AI unavailable
                // (skip), zero completed batches (fail), otherwise the counts of labels and
                // aliases written, plus a hint when some batches failed or timed out.
                under = enricher.enrichTables(username, ds.getId(), tables, metas, deadline);
                if (under.nothingToDo) {
                    steps.finish("understand", "AI 理解业务", "skip", "表说明与字段说明已齐全");
                } else if (under.aiUnavailable) {
                    steps.finish("understand", "AI 理解业务", "skip", AI_UNAVAILABLE_MESSAGE);
                } else if (under.batchesDone == 0) {
                    steps.finish("understand", "AI 理解业务", "fail", AI_UNAVAILABLE_MESSAGE);
                } else {
                    String note = "补全了 " + under.labelsWritten + " 张表的说明、"
                            + under.aliasesWritten + " 个字段的中文名";
                    if (under.batchesFailed + under.batchesTimedOut > 0) {
                        note += "；部分表未完成，可稍后重新完善";
                    }
                    steps.finish("understand", "AI 理解业务", "done", note);
                }
                // aiOk in the done event reflects whether enrichment produced any results, not the
                // step status; an exception sets it to false.
                aiOk = under.hasResults();
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 建仓引导：AI 理解业务失败：{}", e.getMessage(), e);
                under = null;
                aiOk = false;
                steps.finish("understand", "AI 理解业务", "fail", AI_UNAVAILABLE_MESSAGE);
            }
            // Dictionary suggestions are applied only when the suggester bean exists and AI is
            // configured; they run on a fresh table list that already includes the labels just
            // written.
            if (dictSuggester != null && enricher.isAiConfigured()) {
                dictSuggester.autoApply(ds.getId(),
                        tableService.listByDomain(domain.getId()), true, username);
            }
            // Reloaded again so relation inference sees the updated tables.
            tables = tableService.listByDomain(domain.getId());

            steps.start("relations", "AI 推断表关系");
            try {
                // Fewer than two tables, or a Mongo-kind datasource, means relation inference does
                // not run; both cases are reported as skipped.
                if (tables == null || tables.size() < 2) {
                    steps.finish("relations", "AI 推断表关系", "skip", "只有一张表，无需推断关系");
                } else if (DatasourceKind.isMongo(DatasourceKind.resolveKind(ds.getDbType()))) {
                    steps.finish("relations", "AI 推断表关系", "skip", "MongoDB 暂不支持跨集合关联");
                } else {
                    rel = enricher.inferRelations(domain, tables, metas, deadline);
                    String note;
                    // candidateCount zero gives a no-relations note. Otherwise the note reports
                    // joinsAdded and how many relations await confirmation, with an extra remark
                    // when the AI part failed and only naming rules were used.
                    if (rel.candidateCount == 0) {
                        note = "没有发现明显的表关联";
                    } else
                        note = "自动关联 " + rel.joinsAdded + " 处"
                                + (rel.reviewList.isEmpty() ? "" : "，另有 " + rel.reviewList.size() + " 处待你确认");
                    if (rel.failed) {
                        note += "（AI 暂时不可用，仅按字段命名规则判断）";
                    }
                    steps.finish("relations", "AI 推断表关系", "done", note);
                }
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 建仓引导：推断表关系失败：{}", e.getMessage(), e);
                rel = null;
                steps.finish("relations", "AI 推断表关系", "fail", "推断表关系失败，可在语义建模里手动添加");
            }
        }

        // Warms up report suggestions for the assistant; any failure is only logged and shown as
        // skipped, and a missing reportService is shown the same way.
        steps.start("suggest", "准备推荐需求");
        try {
            if (reportService == null) {
                steps.finish("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
            } else {
                reportService.suggestions(assistant.getId(), username, roles, tenantId, false);
                steps.finish("suggest", "准备推荐需求", "done", null);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 建仓引导：预热推荐需求失败（忽略）：{}", e.getMessage());
            steps.finish("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
        }

        List<Map<String, Object>> review = new ArrayList<>();
        steps.start("review", "整理待确认项");
        if (!doEnrich) {
            steps.finish("review", "整理待确认项", "skip", null);
        } else {
            // Confirmation items are built from freshly loaded tables together with the understand
            // and relations results; either result may be null after a failure.
            try {
                tables = tableService.listByDomain(domain.getId());
                review = enricher.buildSuggestions(
                        tables == null ? Collections.<Chat2biTable>emptyList() : tables, under, rel);
                steps.finish("review", "整理待确认项", "done",
                        review.isEmpty() ? "没有需要确认的项" : review.size() + " 项待确认");
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 建仓引导：整理待确认项失败：{}", e.getMessage(), e);
                review = new ArrayList<>();
                steps.finish("review", "整理待确认项", "skip", "待确认项稍后可在语义建模里查看");
            }
        }

        // The domain is re-read so the relations count in stats includes joins written during this
        // run.
        Chat2biDomain latest = domainService.getById(domain.getId());
        tables = tableService.listByDomain(domain.getId());
        // totalTables is the larger of the synced count and the stored table count, so a reused
        // scope whose table count has grown is not under-reported.
        Map<String, Object> done = buildPrepareResult(assistant.getId(), domain.getId(),
                tables == null ? 0 : tables.size(), created, truncated,
                Math.max(totalTables, tables == null ? 0 : tables.size()));
        done.put("assistantName", assistant.getName());
        done.put("usedManual", false);
        done.put("aiOk", aiOk);
        done.put("stats", buildTableStats(tables, latest));
        done.put("review", review);
        done.putIfAbsent("message", "");
        emitter.accept("done", done);
    }

    /**
     * Counts tables, columns that are not explicitly disabled (a missing enabled flag counts as
     * enabled), and joins in the domain's joinsJson. A null table list or null domain contributes
     * 0, and unparsable JSON counts as an empty list.
     */
    private Map<String, Object> buildTableStats(List<Chat2biTable> tables, Chat2biDomain domain) {
        int cols = 0;
        if (tables != null) {
            for (Chat2biTable t : tables) {
                for (Map<String, Object> c : parseJsonList(t.getColumnsJson())) {
                    if (!Boolean.FALSE.equals(c.get("enabled"))) {
                        cols++;
                    }
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tables", tables == null ? 0 : tables.size());
        m.put("columns", cols);
        m.put("relations", domain == null ? 0 : parseJsonList(domain.getJoinsJson()).size());
        return m;
    }

    /**
     * Sums the metadata columns of the named tables, matching names case-insensitively; names
     * missing from metadata add nothing.
     */
    private int countColumns(String dsId, List<String> names) {
        Set<String> want = new HashSet<>();
        for (String n : names) {
            want.add(n.toLowerCase(Locale.ROOT));
        }
        int total = 0;
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            if (m.getTableName() != null && want.contains(m.getTableName().toLowerCase(Locale.ROOT))) {
                total += parseJsonList(m.getColumnsJson()).size();
            }
        }
        return total;
    }

    /**
     * Indexes table metadata by lowercase name; when two entries differ only in case, putIfAbsent
     * keeps the first one listed.
     */
    private Map<String, Chat2biTableMeta> indexTableMetas(String dsId) {
        Map<String, Chat2biTableMeta> out = new HashMap<>();
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            if (!isBlank(m.getTableName())) {
                out.putIfAbsent(m.getTableName().toLowerCase(Locale.ROOT), m);
            }
        }
        return out;
    }

    /**
     * Maps each datasource id to the first online assistant, in listAll order, that links to an
     * enabled domain through domainId or domainIds. The domain must have a datasource and must not
     * carry the auto mark, so only manually configured scopes are found. Later assistants for an
     * already mapped datasource are ignored.
     */
    private Map<String, ManualHit> findManualAssistants(String username, Integer tenantId, Set<String> roles) {
        Map<String, ManualHit> out = new LinkedHashMap<>();
        List<Chat2biAssistant> assistants = assistantService.listAll(saasContext.getSaasMode(), tenantId,
                username, username, roles);
        if (assistants == null || assistants.isEmpty()) {
            return out;
        }
        Map<String, Chat2biDomain> domains = new HashMap<>();
        List<Chat2biDomain> all = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        if (all != null) {
            for (Chat2biDomain d : all) {
                domains.put(d.getId(), d);
            }
        }
        for (Chat2biAssistant a : assistants) {
            if (a == null || !"online".equals(a.getStatus())) {
                continue;
            }
            // domainId is taken first, then the domainIds entries not yet listed, so each domain
            // is examined once per assistant.
            List<String> ids = new ArrayList<>();
            if (!isBlank(a.getDomainId())) {
                ids.add(a.getDomainId());
            }
            for (String id : Chat2biJsonUtil.parseStringList(a.getDomainIds())) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
            for (String id : ids) {
                Chat2biDomain d = domains.get(id);
                if (d == null || !"enabled".equals(d.getStatus())) {
                    continue;
                }
                if (isBlank(d.getDatasourceId())
                        || IChat2biQuickScopeService.isAutoMarked(d)) {
                    continue;
                }
                if (out.containsKey(d.getDatasourceId())) {
                    continue;
                }
                ManualHit hit = new ManualHit();
                hit.assistantId = a.getId();
                hit.assistantName = a.getName();
                hit.domainId = d.getId();
                out.put(d.getDatasourceId(), hit);
            }
        }
        return out;
    }

    /**
     * Lenient reader for a JSON array. Blank input, JSON that does not parse as a list, or a null
     * result all give a new empty mutable list, so callers can safely add to the result. Callers
     * treat the elements as maps.
     */
    private static List<Map<String, Object>> parseJsonList(String json) {
        if (isBlank(json)) {
            return new ArrayList<>();
        }
        try {
            List<Map<String, Object>> list = objectMapper.readValue(json, List.class);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Applies up to 20 items the user chose for one domain, which must be the caller's own auto
     * domain or upload domain. A table item sets a label, a column item sets an alias, and a
     * relation item appends a LEFT JOIN. Each item counts as applied or skipped, and a failing
     * item does not stop the others. Edits are collected first and written afterwards: one save
     * per touched table and at most one save of the domain's joins.
     */
    @Override
    public Map<String, Object> applyReview(String domainId, List<Map<String, Object>> items,
                                           String username, Integer tenantId, Set<String> roles) {
        if (isBlank(username)) {
            throw new QuickScopeException(401, "未登录或登录态失效");
        }
        if (!canConfigure(username, roles)) {
            throw new QuickScopeException(403, "没有配置权限，请联系管理员");
        }
        if (isBlank(domainId) || items == null || items.isEmpty()) {
            throw new QuickScopeException(400, "没有需要应用的内容");
        }
        if (items.size() > MAX_BATCH_ITEMS) {
            throw new QuickScopeException(400, "一次最多确认 20 项");
        }
        Chat2biDomain domain = domainService.getById(domainId.trim());
        if (domain == null || (!isOwnedAutoDomain(domain, domain.getDatasourceId(), username, tenantId)
                && !isOwnedUploadDomain(domain, username, tenantId))) {
            throw new QuickScopeException(403, "只能完善自己自动创建的数据域");
        }

        Map<String, Chat2biTable> tableById = new LinkedHashMap<>();
        List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
        if (tables != null) {
            for (Chat2biTable t : tables) {
                tableById.put(t.getId(), t);
            }
        }

        Map<String, Chat2biTable> dirty = new LinkedHashMap<>();
        // colCache parses each table's columns once for all items. editedLabel and editedAlias
        // keep the last value per table and column, so a later item for the same target wins.
        Map<String, List<Map<String, Object>>> colCache = new HashMap<>();
        Map<String, Map<String, String>> editedAlias = new HashMap<>();
        Map<String, String> editedLabel = new HashMap<>();
        List<Map<String, Object>> joins = parseJsonList(domain.getJoinsJson());
        boolean joinsDirty = false;
        int applied = 0;
        int skipped = 0;
        // Join ids start from the current time and increase by one per added join, so joins added
        // in one call get distinct ids.
        long idBase = System.currentTimeMillis();
        // Metadata is loaded lazily on the first table item. Upload domains get an empty map, so
        // no metadata comment is written for them.
        Map<String, Chat2biTableMeta> metas = null;

        for (Map<String, Object> it : items) {
            String type = it == null ? "" : asText(it.get("type"));
            boolean ok = false;
            try {
                if ("table".equals(type)) {
                    Chat2biTable t = tableById.get(asText(it.get("tableId")));
                    String v = cleanText(it.get("value"));
                    if (t != null && v != null) {
                        editedLabel.put(t.getId(), v);
                        dirty.put(t.getId(), t);
                        ok = true;
                        if (metas == null) {
                            metas = IChat2biQuickScopeService.isUploadDomain(domain)
                                    ? new HashMap<String, Chat2biTableMeta>()
                                    : indexTableMetas(domain.getDatasourceId());
                        }
                        Chat2biTableMeta meta = metas.get(t.getName().toLowerCase(Locale.ROOT));
                        // The label is also copied into the table's metadata comment, but only
                        // when that comment is still blank and the metadata row has an id; an
                        // existing comment is never overwritten.
                        if (meta != null && isBlank(meta.getTableComment()) && !isBlank(meta.getId())) {
                            Chat2biTableMeta patch = new Chat2biTableMeta();
                            patch.setId(meta.getId());
                            patch.setTableComment(v);
                            tableMetaService.edit(patch);
                            meta.setTableComment(v);
                        }
                    }
                } else if ("column".equals(type)) {
                    Chat2biTable t = tableById.get(asText(it.get("tableId")));
                    String v = cleanText(it.get("value"));
                    if (t != null && v != null) {
                        List<Map<String, Object>> cols = colCache.computeIfAbsent(t.getId(),
                                k -> parseJsonList(t.getColumnsJson()));
                        Map<String, Object> c = findColumn(cols, asText(it.get("column")));
                        if (c != null) {
                            // Aliases are keyed by the stored col value, which applyColumnAliases
                            // matches against the freshly loaded columns.
                            editedAlias.computeIfAbsent(t.getId(), k -> new HashMap<String, String>())
                                    .put(String.valueOf(c.get("col")), v);
                            dirty.put(t.getId(), t);
                            ok = true;
                        }
                    }
                } else if ("relation".equals(type) && it.get("relation") instanceof Map) {
                    Map<?, ?> r = (Map<?, ?>) it.get("relation");
                    Chat2biTable lt = tableById.get(asText(r.get("leftTableId")));
                    Chat2biTable rt = tableById.get(asText(r.get("rightTableId")));
                    // A relation needs two different tables of this domain and both columns found;
                    // a join that already exists counts as skipped, not applied.
                    if (lt != null && rt != null && !lt.getId().equals(rt.getId())) {
                        Map<String, Object> lc = findColumn(
                                colCache.computeIfAbsent(lt.getId(), k -> parseJsonList(lt.getColumnsJson())),
                                asText(r.get("leftCol")));
                        Map<String, Object> rc = findColumn(
                                colCache.computeIfAbsent(rt.getId(), k -> parseJsonList(rt.getColumnsJson())),
                                asText(r.get("rightCol")));
                        if (lc != null && rc != null) {
                            String l = String.valueOf(lc.get("col"));
                            String rr = String.valueOf(rc.get("col"));
                            if (!QuickScopeEnricher.hasExistingJoin(joins, lt.getId(), l, rt.getId(), rr)) {
                                Map<String, Object> j = new LinkedHashMap<>();
                                j.put("id", idBase++);
                                j.put("left", lt.getId());
                                j.put("right", rt.getId());
                                j.put("leftCol", l);
                                j.put("rightCol", rr);
                                j.put("type", "LEFT JOIN");
                                joins.add(j);
                                joinsDirty = true;
                                ok = true;
                            }
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Any runtime error in an item is logged, and the item is counted as skipped.
                log.warn("[chat2bi] 应用待确认项失败：{}", e.getMessage());
                ok = false;
            }
            if (ok) {
                applied++;
            } else {
                skipped++;
            }
        }

        // Each touched table is re-read before writing, so the saved row reflects its current
        // state plus only the collected label and alias changes; a table deleted in the meantime
        // is skipped.
        for (Chat2biTable t : dirty.values()) {
            Chat2biTable fresh = tableService.getById(t.getId());
            if (fresh == null) {
                continue;
            }
            if (editedLabel.containsKey(t.getId())) {
                fresh.setLabel(editedLabel.get(t.getId()));
            }
            if (editedAlias.containsKey(t.getId())) {
                applyColumnAliases(fresh, editedAlias.get(t.getId()));
            }
            fresh.setUpdateBy(username);
            tableService.edit(fresh);
        }
        // Only joinsJson is set on the patch.
        if (joinsDirty) {
            Chat2biDomain patch = new Chat2biDomain();
            patch.setId(domain.getId());
            patch.setJoinsJson(toJson(joins));
            domainService.edit(patch);
        }

        Map<String, Object> r = new LinkedHashMap<>();
        r.put("applied", applied);
        r.put("skipped", skipped);
        return r;
    }

    /**
     * Writes the collected aliases into the table's current column list, matched by col value;
     * columns without a collected alias keep their existing one.
     */
    private static void applyColumnAliases(Chat2biTable fresh, Map<String, String> aliasByCol) {
        List<Map<String, Object>> cur = parseJsonList(fresh.getColumnsJson());
        for (Map<String, Object> c : cur) {
            String a = aliasByCol.get(String.valueOf(c.get("col")));
            if (a != null) {
                c.put("alias", a);
            }
        }
        fresh.setColumnsJson(toJson(cur));
    }

    /**
     * Exact, case-sensitive match on the trimmed col value; a blank name returns null without
     * scanning.
     */
    private static Map<String, Object> findColumn(List<Map<String, Object>> cols, String col) {
        if (isBlank(col)) {
            return null;
        }
        for (Map<String, Object> c : cols) {
            if (col.equals(asText(c.get("col")))) {
                return c;
            }
        }
        return null;
    }

    /**
     * Normalizes user text for labels and aliases. Null, input longer than 400 chars, or a
     * sanitized result that is empty or longer than 100 code points gives null, which callers
     * treat as a rejection. For example, a 400-char input passes the length pre-check and is
     * accepted only if the sanitized result has 1 to 100 code points.
     */
    private static String cleanText(Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v);
        if (s.length() > MAX_TEXT_LENGTH * 4) {
            return null;
        }
        String c = QuickScopeEnricher.sanitizeText(s, MAX_TEXT_LENGTH + 1);
        return (c.isEmpty() || c.codePointCount(0, c.length()) > MAX_TEXT_LENGTH) ? null : c;
    }

    /**
     * Null-safe, trimmed string form; null becomes the empty string, so comparisons against the
     * result never throw.
     */
    private static String asText(Object o) {
        return o == null ? "" : String.valueOf(o).trim();
    }

    /**
     * Read view of the scope for a datasource. It uses the owned auto domain if there is one.
     * Otherwise it uses the manual assistant's domain, marked read-only. If neither exists, it
     * returns a stub with hasScope false and empty lists.
     */
    @Override
    public Map<String, Object> understanding(String datasourceId, String username, Integer tenantId,
                                             Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        boolean manual = false;
        String assistantName = null;
        if (domain == null) {
            ManualHit hit = findManualAssistants(username, tenantId, roles).get(ds.getId());
            if (hit != null) {
                domain = domainService.getById(hit.domainId);
                manual = (domain != null);
                assistantName = hit.assistantName;
            }
        }
        if (domain == null) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("datasourceId", ds.getId());
            out.put("hasScope", false);
            out.put("manual", false);
            out.put("readonly", true);
            out.put("tables", new ArrayList<>());
            out.put("relations", new ArrayList<>());
            out.put("pendingCount", 0);
            out.put("removedCount", 0);
            return out;
        }
        return buildUnderstanding(domain, manual, assistantName);
    }

    /**
     * Adds a confirmed relation between two columns of an owned auto domain, under that domain's
     * u: monitor. Column names are taken from the stored columns, an equivalent existing join is
     * not duplicated, and the total is capped at MAX_JOINS. The source is recorded as rule when
     * the pair matches a rule-inferred candidate, otherwise as manual. Either way, noRel entries
     * previously recorded for this pair are cleared on both columns, and the refreshed view is
     * returned.
     */
    @Override
    public Map<String, Object> understandingRelationAdd(String domainId, String leftTableId, String leftCol,
                                                        String rightTableId, String rightCol,
                                                        String username, Integer tenantId, Set<String> roles) {
        Chat2biDomain domain = requireEditableDomain(domainId, username, tenantId, roles);
        Object lock = locks.computeIfAbsent("u:" + domain.getId(), k -> new Object());
        synchronized (lock) {
            // Re-read inside the lock so joins added by another edit are not lost; if the re-read
            // returns null, the domain loaded before the lock is used.
            Chat2biDomain fresh = domainService.getById(domain.getId());
            Map<String, Chat2biTable> tableById = tablesById(domain);
            String[] ends = resolveRelationEnds(tableById, leftTableId, leftCol, rightTableId, rightCol);
            List<Map<String, Object>> joins = parseJsonList(fresh == null ? domain.getJoinsJson()
                    : fresh.getJoinsJson());
            if (!QuickScopeEnricher.hasExistingJoin(joins, asText(leftTableId), ends[0],
                    asText(rightTableId), ends[1])) {
                if (joins.size() >= MAX_JOINS) {
                    throw new QuickScopeException(400, "表关系已经很多了（最多 " + MAX_JOINS + " 条），请先删除不需要的");
                }
                // Matching uses relationKey, so a candidate in the opposite direction or with
                // different column case still counts as the same relation.
                String src = "manual";
                String conf = null;
                String key = relationKey(asText(leftTableId), ends[0], asText(rightTableId), ends[1]);
                for (QuickScopeEnricher.JoinCandidate c : candidateRelations(domain, tableById)) {
                    if (relationKey(c.tableId, c.leftColumn, c.rightTableId, c.rightColumn).equals(key)) {
                        src = "rule";
                        conf = c.confidence;
                        break;
                    }
                }
                Map<String, Object> j = new LinkedHashMap<>();
                j.put("id", System.currentTimeMillis());
                j.put("left", asText(leftTableId));
                j.put("right", asText(rightTableId));
                j.put("leftCol", ends[0]);
                j.put("rightCol", ends[1]);
                j.put("type", "LEFT JOIN");
                j.put("src", src);
                if (conf != null) {
                    j.put("conf", conf);
                }
                j.put("confirmed", true);
                joins.add(j);
                Chat2biDomain patch = new Chat2biDomain();
                patch.setId(domain.getId());
                patch.setJoinsJson(toJson(joins));
                domainService.edit(patch);
            }
            updateNoRelEntry(asText(leftTableId), ends[0],
                    QuickScopeEnricher.columnKey(asText(rightTableId), ends[1]), false, username);
            updateNoRelEntry(asText(rightTableId), ends[1],
                    QuickScopeEnricher.columnKey(asText(leftTableId), ends[0]), false, username);
        }
        return buildUnderstanding(domainService.getById(domain.getId()), false, null);
    }

    /**
     * Removes every stored join equivalent to the given pair, under the domain's u: monitor, and
     * writes joinsJson only when something was removed. The noRel entry is recorded even when no
     * join was removed, so the same call also dismisses a pending rule candidate.
     */
    @Override
    public Map<String, Object> understandingRelationRemove(String domainId, String leftTableId,
                                                           String leftCol, String rightTableId,
                                                           String rightCol, String username,
                                                           Integer tenantId, Set<String> roles) {
        Chat2biDomain domain = requireEditableDomain(domainId, username, tenantId, roles);
        Object lock = locks.computeIfAbsent("u:" + domain.getId(), k -> new Object());
        synchronized (lock) {
            Chat2biDomain fresh = domainService.getById(domain.getId());
            Map<String, Chat2biTable> tableById = tablesById(domain);
            String[] ends = resolveRelationEnds(tableById, leftTableId, leftCol, rightTableId, rightCol);
            List<Map<String, Object>> joins = parseJsonList(fresh == null ? domain.getJoinsJson()
                    : fresh.getJoinsJson());
            List<Map<String, Object>> keep = new ArrayList<>();
            // Each join is tested on its own through hasExistingJoin, so deletion reuses the same
            // matching rule that prevents duplicates.
            for (Map<String, Object> j : joins) {
                List<Map<String, Object>> one = new ArrayList<>();
                one.add(j);
                if (!QuickScopeEnricher.hasExistingJoin(one, asText(leftTableId), ends[0],
                        asText(rightTableId), ends[1])) {
                    keep.add(j);
                }
            }
            if (keep.size() != joins.size()) {
                Chat2biDomain patch = new Chat2biDomain();
                patch.setId(domain.getId());
                patch.setJoinsJson(toJson(keep));
                domainService.edit(patch);
            }
            // remember the removal so the rule-based candidate is not suggested again
            updateNoRelEntry(asText(leftTableId), ends[0],
                    QuickScopeEnricher.columnKey(asText(rightTableId), ends[1]), true, username);
        }
        return buildUnderstanding(domainService.getById(domain.getId()), false, null);
    }

    /**
     * Validates table membership and the label text before taking the lock, then re-reads and
     * saves the table inside the domain's u: monitor, failing with 400 if the table has
     * disappeared.
     */
    @Override
    public Map<String, Object> understandingTableLabel(String domainId, String tableId, String label,
                                                       String username, Integer tenantId, Set<String> roles) {
        Chat2biDomain domain = requireEditableDomain(domainId, username, tenantId, roles);
        Map<String, Chat2biTable> tableById = tablesById(domain);
        Chat2biTable t = tableById.get(asText(tableId));
        if (t == null) {
            throw new QuickScopeException(400, "表不在当前数据范围内");
        }
        String v = cleanText(label);
        if (v == null) {
            throw new QuickScopeException(400, "说明不能为空，且不超过 " + MAX_TEXT_LENGTH + " 字");
        }
        Object lock = locks.computeIfAbsent("u:" + domain.getId(), k -> new Object());
        synchronized (lock) {
            Chat2biTable fresh = tableService.getById(t.getId());
            if (fresh == null) {
                throw new QuickScopeException(400, "表不在当前数据范围内");
            }
            fresh.setLabel(v);
            fresh.setUpdateBy(username);
            tableService.edit(fresh);
        }
        return buildUnderstanding(domainService.getById(domain.getId()), false, null);
    }

    /**
     * Sets one column alias. The column is looked up in the table as re-read inside the lock, so
     * the call fails with 400 if the column was removed in the meantime.
     */
    @Override
    public Map<String, Object> understandingColumnAlias(String domainId, String tableId, String col,
                                                        String alias, String username, Integer tenantId,
                                                        Set<String> roles) {
        Chat2biDomain domain = requireEditableDomain(domainId, username, tenantId, roles);
        Map<String, Chat2biTable> tableById = tablesById(domain);
        Chat2biTable t = tableById.get(asText(tableId));
        if (t == null) {
            throw new QuickScopeException(400, "表不在当前数据范围内");
        }
        String v = cleanText(alias);
        if (v == null) {
            throw new QuickScopeException(400, "字段中文名不能为空，且不超过 " + MAX_TEXT_LENGTH + " 字");
        }
        Object lock = locks.computeIfAbsent("u:" + domain.getId(), k -> new Object());
        synchronized (lock) {
            Chat2biTable fresh = tableService.getById(t.getId());
            if (fresh == null) {
                throw new QuickScopeException(400, "表不在当前数据范围内");
            }
            List<Map<String, Object>> cols = parseJsonList(fresh.getColumnsJson());
            Map<String, Object> c = findColumn(cols, asText(col));
            if (c == null) {
                throw new QuickScopeException(400, "字段不存在，请重新选择");
            }
            c.put("alias", v);
            fresh.setColumnsJson(toJson(cols));
            fresh.setUpdateBy(username);
            tableService.edit(fresh);
        }
        return buildUnderstanding(domainService.getById(domain.getId()), false, null);
    }

    /**
     * Asks the AI to turn a free-form message into proposed relation edits against the current
     * view. Nothing is written here; the ops are returned for the user to confirm. When AI is not
     * configured, or returns nothing within 60 seconds, a fixed reply with empty ops is returned.
     */
    @Override
    public Map<String, Object> understandingChat(String domainId, String message, Object history,
                                                 String username, Integer tenantId, Set<String> roles) {
        Chat2biDomain domain = requireEditableDomain(domainId, username, tenantId, roles);
        // sanitizeText signals over-long input with null and blank input with an empty string, and
        // the two cases are reported separately.
        String msg = SchemaChatPrompt.sanitizeText(message);
        if (msg == null) {
            throw new QuickScopeException(400, "消息太长了，请控制在 500 字以内");
        }
        if (msg.isEmpty()) {
            throw new QuickScopeException(400, "请先输入想告诉 AI 的话");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (!enricher.isAiConfigured()) {
            out.put("aiAvailable", false);
            out.put("reply", "AI 暂不可用，可以直接在图上新增关系");
            out.put("ops", new ArrayList<>());
            out.put("dropped", new ArrayList<>());
            return out;
        }
        Map<String, Object> view = buildUnderstanding(domain, false, null);
        List<Map<String, Object>> tables = (List<Map<String, Object>>) view.get("tables");
        List<Map<String, Object>> rels = (List<Map<String, Object>>) view.get("relations");
        String input = SchemaChatPrompt.buildPrompt(tables, rels,
                SchemaChatPrompt.extractHistory(history), msg);
        String raw = enricher.callAi(SchemaChatPrompt.SYSTEM_PROMPT, input,
                System.currentTimeMillis() + 60_000L);
        out.put("aiAvailable", true);
        if (raw == null) {
            out.put("reply", "AI 暂时没有回应，请稍后再试，或直接在图上新增关系");
            out.put("ops", new ArrayList<>());
            out.put("dropped", new ArrayList<>());
            return out;
        }
        SchemaChatPrompt.ParseResult r = SchemaChatPrompt.parseReply(raw, tables, rels);
        String reply = r.reply;
        // An unparsable reply gets a rephrasing hint; a valid reply without text gets a generated
        // one based on the number of ops.
        if (!r.valid) {
            reply = "我没能理解这句话，换个说法再试试（比如写清楚是哪两张表的哪个字段）";
        } else if (reply.isEmpty()) {
            reply = r.ops.isEmpty() ? "没有找到可以修改的内容"
                    : "我整理了 " + r.ops.size() + " 条修改建议，请确认后应用";
        }
        out.put("reply", reply);
        out.put("ops", r.ops);
        out.put("dropped", r.warnings);
        return out;
    }

    /**
     * Gate for understanding edits: login, configure permission, a domain id, and the domain must
     * be the caller's own enabled auto domain (upload domains do not qualify). The datasource is
     * resolved again as well, so edits fail once it becomes invisible or unavailable.
     */
    private Chat2biDomain requireEditableDomain(String domainId, String username, Integer tenantId,
                                                Set<String> roles) {
        if (isBlank(username)) {
            throw new QuickScopeException(401, "未登录或登录态失效");
        }
        if (!canConfigure(username, roles)) {
            throw new QuickScopeException(403, "没有配置权限，请联系管理员");
        }
        if (isBlank(domainId)) {
            throw new QuickScopeException(400, "缺少数据域");
        }
        Chat2biDomain domain = domainService.getById(domainId.trim());
        if (domain == null || !isOwnedAutoDomain(domain, domain.getDatasourceId(), username, tenantId)) {
            throw new QuickScopeException(403, "只能修改自己自动创建的数据域；人工配置的请到语义建模里修改");
        }
        resolveDatasource(domain.getDatasourceId(), username, tenantId, roles);
        return domain;
    }

    /**
     * Domain tables keyed by id, in listing order.
     */
    private Map<String, Chat2biTable> tablesById(Chat2biDomain domain) {
        Map<String, Chat2biTable> byId = new LinkedHashMap<>();
        List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
        if (tables != null) {
            for (Chat2biTable t : tables) {
                byId.put(t.getId(), t);
            }
        }
        return byId;
    }

    /**
     * Checks that both table ids name distinct tables in the map and that both columns exist, then
     * returns the stored col names as left and right. Lookups use findColumn, so column names must
     * match exactly after trimming.
     */
    private static String[] resolveRelationEnds(Map<String, Chat2biTable> tableById, String leftTableId,
                                                String leftCol, String rightTableId, String rightCol) {
        Chat2biTable lt = tableById.get(asText(leftTableId));
        Chat2biTable rt = tableById.get(asText(rightTableId));
        if (lt == null || rt == null || lt.getId().equals(rt.getId())) {
            throw new QuickScopeException(400, "关系两端必须是数据范围内两张不同的表");
        }
        Map<String, Object> lc = findColumn(parseJsonList(lt.getColumnsJson()), asText(leftCol));
        Map<String, Object> rc = findColumn(parseJsonList(rt.getColumnsJson()), asText(rightCol));
        if (lc == null || rc == null) {
            throw new QuickScopeException(400, "字段不存在，请重新选择");
        }
        return new String[]{String.valueOf(lc.get("col")), String.valueOf(rc.get("col"))};
    }

    // direction-independent key of a relation, column names compared case-insensitively
    private static String relationKey(String l, String lc, String r, String rc) {
        String a = l + "|" + (lc == null ? "" : lc.toLowerCase(Locale.ROOT));
        String b = r + "|" + (rc == null ? "" : rc.toLowerCase(Locale.ROOT));
        // For example, (t2, Cust_ID, t1, id) gives a = t2|cust_id and b = t1|id; b sorts first, so
        // the key is t1|id~t2|cust_id, the same key as for (t1, id, t2, CUST_ID).
        return a.compareTo(b) <= 0 ? a + "~" + b : b + "~" + a;
    }

    /**
     * Rule-based join candidates inferred from table profiles. Upload domains have no datasource
     * metadata, so they are profiled with an empty metadata map.
     */
    private List<QuickScopeEnricher.JoinCandidate> candidateRelations(Chat2biDomain domain,
                                                                      Map<String, Chat2biTable> tableById) {
        Map<String, Chat2biTableMeta> metas = IChat2biQuickScopeService.isUploadDomain(domain)
                ? new HashMap<String, Chat2biTableMeta>() : indexTableMetas(domain.getDatasourceId());
        return QuickScopeEnricher.inferJoinCandidates(
                QuickScopeEnricher.buildTableProfiles(new ArrayList<Chat2biTable>(tableById.values()), metas));
    }

    /**
     * Adds or removes one entry in a column's noRel list, which records relations the user removed
     * so matching candidates stay hidden. Existing entries are trimmed and deduplicated first.
     * Adding keeps at most 20 entries, dropping the oldest: 20 entries plus a new one removes
     * index 0. An empty list removes the key. The table is saved only when the list changed;
     * missing tables or columns are ignored.
     */
    private void updateNoRelEntry(String tableId, String col, String entry, boolean add, String username) {
        Chat2biTable fresh = tableService.getById(tableId);
        if (fresh == null) {
            return;
        }
        List<Map<String, Object>> cols = parseJsonList(fresh.getColumnsJson());
        Map<String, Object> c = findColumn(cols, col);
        if (c == null) {
            return;
        }
        List<String> cur = new ArrayList<>();
        Object old = c.get("noRel");
        if (old instanceof List) {
            for (Object o : (List<?>) old) {
                String s = asText(o);
                if (!s.isEmpty() && !cur.contains(s)) {
                    cur.add(s);
                }
            }
        }
        boolean changed;
        if (add) {
            changed = !cur.contains(entry);
            if (changed) {
                cur.add(entry);
                while (cur.size() > MAX_NO_REL_ENTRIES) {
                    cur.remove(0);
                }
            }
        } else {
            changed = cur.remove(entry);
        }
        if (!changed) {
            return;
        }
        if (cur.isEmpty()) {
            c.remove("noRel");
        } else {
            c.put("noRel", cur);
        }
        fresh.setColumnsJson(toJson(cols));
        fresh.setUpdateBy(username);
        tableService.edit(fresh);
    }

    /**
     * Builds the view returned by every understanding call. For each table it lists the label,
     * metadata comment, view flag, primary key, the display names of enabled metric and dimension
     * columns, and all columns; relations follow. Stored joins come first as active, deduplicated
     * by relationKey and dropped when an end is no longer in scope. Rule candidates that are
     * neither stored nor marked noRel follow as pending. For manual scopes, no candidates are
     * computed and every relation is reported as manual.
     */
    private Map<String, Object> buildUnderstanding(Chat2biDomain domain, boolean manual, String assistantName) {
        Map<String, Chat2biTable> tableById = tablesById(domain);
        Map<String, Chat2biTableMeta> metas = IChat2biQuickScopeService.isUploadDomain(domain)
                ? new HashMap<String, Chat2biTableMeta>() : indexTableMetas(domain.getDatasourceId());
        List<QuickScopeEnricher.TableProfile> infos = QuickScopeEnricher.buildTableProfiles(
                new ArrayList<Chat2biTable>(tableById.values()), metas);
        // Primary keys from the profiles take precedence; the column loop fills pk from the first
        // enabled column typed pk only when no profile key exists.
        Map<String, String> pkById = new HashMap<>();
        for (QuickScopeEnricher.TableProfile ti : infos) {
            if (ti.primaryKey != null) {
                pkById.put(ti.tableId, ti.primaryKey);
            }
        }

        int removedCount = 0;
        List<Map<String, Object>> tableOut = new ArrayList<>();
        for (Chat2biTable t : tableById.values()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", t.getId());
            m.put("name", t.getName());
            m.put("label", t.getLabel());
            Chat2biTableMeta meta = metas.get(t.getName() == null ? "" : t.getName().toLowerCase(Locale.ROOT));
            m.put("comment", meta == null ? "" : asText(meta.getTableComment()));
            m.put("view", "sql".equals(t.getMode()));
            List<Map<String, Object>> cols = parseJsonList(t.getColumnsJson());
            List<Map<String, Object>> colOut = new ArrayList<>();
            List<String> metrics = new ArrayList<>();
            List<String> dims = new ArrayList<>();
            String pk = pkById.get(t.getId());
            for (Map<String, Object> c : cols) {
                String col = asText(c.get("col"));
                if (col.isEmpty()) {
                    continue;
                }
                String type = asText(c.get("type"));
                boolean enabled = !Boolean.FALSE.equals(c.get("enabled"));
                String alias = asText(c.get("alias"));
                Map<String, Object> co = new LinkedHashMap<>();
                co.put("col", col);
                co.put("alias", alias.isEmpty() ? col : alias);
                co.put("type", type);
                co.put("enabled", enabled);
                co.put("dict", asText(c.get("dict")));
                colOut.add(co);
                // removedCount sums noRel entries over all columns, including disabled ones.
                if (c.get("noRel") instanceof List) {
                    removedCount += ((List<?>) c.get("noRel")).size();
                }
                if (!enabled) {
                    continue;
                }
                // Metric and dimension lists show the alias when it differs from the column name
                // ignoring case, otherwise the column name.
                String shown = (!alias.isEmpty() && !alias.equalsIgnoreCase(col)) ? alias : col;
                if ("metric".equals(type)) {
                    metrics.add(shown);
                } else if ("dim".equals(type)) {
                    dims.add(shown);
                } else if ("pk".equals(type) && pk == null) {
                    pk = col;
                }
            }
            m.put("pk", pk == null ? "" : pk);
            m.put("columnCount", colOut.size());
            m.put("metrics", metrics);
            m.put("dims", dims);
            m.put("columns", colOut);
            tableOut.add(m);
        }

        List<QuickScopeEnricher.JoinCandidate> cands = manual ? new ArrayList<>()
                : candidateRelations(domain, tableById);
        Map<String, QuickScopeEnricher.JoinCandidate> candByKey = new HashMap<>();
        for (QuickScopeEnricher.JoinCandidate c : cands) {
            candByKey.put(relationKey(c.tableId, c.leftColumn, c.rightTableId, c.rightColumn), c);
        }
        List<Map<String, Object>> rels = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> j : parseJsonList(domain.getJoinsJson())) {
            String l = asText(j.get("left"));
            String r = asText(j.get("right"));
            String lc = asText(j.get("leftCol"));
            String rc = asText(j.get("rightCol"));
            if (!tableById.containsKey(l) || !tableById.containsKey(r) || !seen.add(relationKey(l, lc, r, rc))) {
                continue;
            }
            QuickScopeEnricher.JoinCandidate cand = candByKey.get(relationKey(l, lc, r, rc));
            String src = asText(j.get("src"));
            if (manual) {
                src = "manual";
            } else if (src.isEmpty()) {
                src = (cand != null ? "rule" : "manual");
            }
            String conf = asText(j.get("conf"));
            if (conf.isEmpty() && "rule".equals(src)) {
                conf = (cand != null ? cand.confidence : "high");
            }
            rels.add(relationView(l, lc, r, rc, src, "active",
                    "manual".equals(src) ? "" : conf, Boolean.TRUE.equals(j.get("confirmed"))));
        }
        int pending = 0;
        // isNoRelPair hides candidates the user has removed before, so they are not offered again
        // as pending.
        for (QuickScopeEnricher.JoinCandidate c : cands) {
            if (seen.contains(relationKey(c.tableId, c.leftColumn, c.rightTableId, c.rightColumn))) {
                continue;
            }
            if (QuickScopeEnricher.isNoRelPair(tableById, c.tableId, c.leftColumn, c.rightTableId, c.rightColumn)) {
                continue;
            }
            rels.add(relationView(c.tableId, c.leftColumn, c.rightTableId, c.rightColumn, "rule", "pending",
                    c.confidence, false));
            pending++;
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("datasourceId", domain.getDatasourceId());
        out.put("hasScope", true);
        out.put("domainId", domain.getId());
        out.put("manual", manual);
        out.put("readonly", manual);
        if (manual && assistantName != null) {
            out.put("assistantName", assistantName);
        }
        out.put("tables", tableOut);
        out.put("relations", rels);
        out.put("pendingCount", pending);
        out.put("removedCount", removedCount);
        return out;
    }

    /**
     * One relation row for the view; callers pass an empty confidence for manual relations.
     */
    private static Map<String, Object> relationView(String l, String lc, String r, String rc,
                                                    String source, String status, String conf, boolean confirmed) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("leftTableId", l);
        m.put("leftCol", lc);
        m.put("rightTableId", r);
        m.put("rightCol", rc);
        m.put("source", source);
        m.put("status", status);
        m.put("confidence", conf);
        m.put("confirmed", confirmed);
        return m;
    }

    /**
     * Creates an enabled domain for the datasource, owned by the caller and tenant, then marks its
     * source as quick after saving. Ownership checks in this class additionally require
     * isAutoMarked to hold for the domain.
     */
    private Chat2biDomain createAutoDomain(Chat2biDatasource ds, String username, Integer tenantId) {
        String name = datasourceBaseName(ds.getName());
        Chat2biDomain d = new Chat2biDomain();
        d.setName(name + "（自动）");
        d.setDescription("【智能报表自动创建】" + "由智能报表为数据库「" + name + "」自动创建，可在语义建模里完善"
                + "（字段口径、表关联、术语、权限等）。");
        d.setDatasourceId(ds.getId());
        d.setStatus("enabled");
        d.setCreateBy(username);
        d.setUpdateBy(username);
        d.setTenantId(tenantId);
        Chat2biDomain saved = domainService.save(d);
        domainService.markSource(saved.getId(), "quick");
        return saved;
    }

    /**
     * Creates an online assistant bound to the single domain, through both domainId and a
     * one-element domainIds list. It has SQL display off, no preset questions, and a permission
     * JSON that is enabled with empty role and user grants; its source is marked quick after
     * saving.
     */
    private Chat2biAssistant createAutoAssistant(Chat2biDatasource ds, Chat2biDomain domain,
                                                 String username, Integer tenantId) {
        String name = datasourceBaseName(ds.getName());
        Chat2biAssistant a = new Chat2biAssistant();
        a.setName(name + " 助理");
        a.setAvatar("📊");
        a.setDescription("由智能报表自动创建，用于查询数据库「" + name + "」。");
        a.setWelcome("你好！有什么可以帮你查询的？");
        a.setDomainId(domain.getId());
        a.setDomainIds(toJson(Collections.singletonList(domain.getId())));
        a.setShowSql("0");
        a.setStatus("online");
        a.setQuestionsJson("[]");
        Map<String, Object> perm = new LinkedHashMap<>();
        perm.put("enabled", true);
        perm.put("grantRoles", new ArrayList<String>());
        perm.put("grantUsers", new ArrayList<String>());
        a.setPermJson(toJson(perm));
        a.setCreateBy(username);
        a.setUpdateBy(username);
        a.setTenantId(tenantId);
        Chat2biAssistant saved = assistantService.save(a);
        assistantService.markSource(saved.getId(), "quick");
        return saved;
    }

    /**
     * Imports picked tables in the order of names until MAX_INITIAL_TABLES have been saved,
     * appending each saved id to newTableIds for rollback. notReached[0] receives how many names
     * were never tried: with 50 names and every import succeeding, the check before the 31st name
     * sees count 30 and idx 30, and stores 20. On NoSQL sources a 45 second deadline also stops
     * the loop and a failing collection is skipped; on any other source a failure propagates.
     */
    private int importTables(Chat2biDomain domain, String dsId, List<String> names, String username,
                             Integer tenantId, List<String> newTableIds, int[] notReached) {
        int count = 0;
        int idx = 0;
        boolean nosqlDs = tableMetaService.isNosqlSource(dsId);
        long nosqlDeadline = System.currentTimeMillis() + 45_000L;
        Set<String> allTables = new HashSet<>();
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            if (m.getTableName() != null) {
                allTables.add(m.getTableName().toLowerCase(Locale.ROOT));
            }
        }
        Map<String, String> labels = tableLabels(dsId, names);
        for (Map.Entry<String, String> e : labels.entrySet()) {
            if (count >= MAX_INITIAL_TABLES) {
                notReached[0] = names.size() - idx;
                break;
            }
            idx++;
            if (nosqlDs && System.currentTimeMillis() > nosqlDeadline) {
                // idx already includes the current name here, so one is added back: a deadline hit
                // on the 11th of 50 names stores 40.
                notReached[0] = names.size() - idx + 1;
                break;
            }
            Chat2biTable saved;
            try {
                saved = importTable(domain, dsId, e.getKey(), e.getValue(), allTables, count,
                        username, tenantId);
            } catch (RuntimeException ex) {
                if (!nosqlDs) {
                    throw ex;
                }
                log.info("[chat2bi] 一键准备：集合 {} 读取字段失败，跳过：{}", e.getKey(), ex.getMessage());
                continue;
            }
            // A null result means the table had no columns or no buildable view; such a table is
            // neither counted nor reported as not reached.
            if (saved == null) {
                continue;
            }
            newTableIds.add(saved.getId());
            count++;
        }
        return count;
    }

    /**
     * Registers one table in the domain and returns the saved row, or null when the table is
     * skipped. If any column name is sensitive, the table is stored in sql mode as a SELECT of
     * only the non-sensitive enabled columns, and only those columns are kept. Dictionary hints
     * and detected dictionaries are then filled in, the label is cut to 100 chars, and the columns
     * JSON is fitted to the length limit. sortNo is the position supplied by the caller.
     */
    private Chat2biTable importTable(Chat2biDomain domain, String dsId, String name, String label,
                                     Set<String> allTables, int sortNo, String username,
                                     Integer tenantId) {
        List<Map<String, Object>> cols = normalizeColumns(tableMetaService.listColumnsForPick(dsId, name));
        if (cols.isEmpty()) {
            log.info("[chat2bi] 一键准备：表 {} 没有字段信息，跳过", name);
            return null;
        }
        String safeSql = null;
        List<Map<String, Object>> safe = new ArrayList<>();
        boolean hasSensitive = false;
        for (Map<String, Object> c : cols) {
            if (SENSITIVE_COLUMN_PATTERN.matcher(String.valueOf(c.get("col"))).find()) {
                hasSensitive = true;
            } else if (!Boolean.FALSE.equals(c.get("enabled"))) {
                safe.add(c);
            }
        }
        // tables with sensitive columns are registered as a view over the remaining columns
        if (hasSensitive) {
            safeSql = buildSafeViewSql(name, safe);
            if (safeSql == null) {
                log.info("[chat2bi] 一键准备：表 {} 含敏感字段且无法安全生成视图，跳过", name);
                return null;
            }
            cols = safe;
        }
        applyDictHints(name, cols, allTables);
        detectDictValues(dsId, name, cols, allTables);
        Chat2biTable t = new Chat2biTable();
        t.setDomainId(domain.getId());
        t.setName(name);
        t.setLabel(truncate(label, 100));
        t.setMode(safeSql == null ? "table" : "sql");
        t.setSqlText(safeSql);
        t.setColumnsJson(fitColumnsJson(cols));
        t.setSortNo(sortNo);
        t.setCreateBy(username);
        t.setUpdateBy(username);
        t.setTenantId(tenantId);
        return tableService.save(t);
    }

    /**
     * Fills a blank dict on common audit columns. Org-code columns get the sys_depart mapping and
     * create_by or update_by get the sys_user mapping, but only when that table exists in the
     * datasource and is not the table being imported; tables must hold lowercase names. An
     * existing dict is never replaced.
     */
    static void applyDictHints(String table, List<Map<String, Object>> cols,
                               Set<String> tables) {
        String self = table == null ? "" : table.toLowerCase(Locale.ROOT);
        for (Map<String, Object> c : cols) {
            if (!isBlank(String.valueOf(c.get("dict") == null ? "" : c.get("dict")))) {
                continue;
            }
            String col = String.valueOf(c.get("col")).toLowerCase(Locale.ROOT);
            if (("sys_org_code".equals(col) || "org_code".equals(col))
                    && tables.contains("sys_depart") && !"sys_depart".equals(self)) {
                c.put("dict", "sys_depart,depart_name,org_code");
            } else if (("create_by".equals(col) || "update_by".equals(col))
                    && tables.contains("sys_user") && !"sys_user".equals(self)) {
                c.put("dict", "sys_user,realname,username");
            }
        }
    }

    /**
     * Optional detection step. Each column is passed to the dictionary detector, with a blank
     * alias when the alias equals the name. A match's dict is copied onto columns that still have
     * none, skipping unverified or low-confidence matches. Any failure is logged, and the columns
     * keep what they had.
     */
    private void detectDictValues(String dsId, String table, List<Map<String, Object>> cols,
                                  Set<String> lowerTables) {
        if (dictDetector == null) {
            return;
        }
        try {
            List<DictDetector.ColumnInfo> in = new ArrayList<>();
            for (Map<String, Object> c : cols) {
                String col = String.valueOf(c.get("col"));
                String alias = String.valueOf(c.get("alias") == null ? "" : c.get("alias"));
                in.add(new DictDetector.ColumnInfo(table, col, alias.equals(col) ? "" : alias,
                        String.valueOf(c.get("type")),
                        String.valueOf(c.get("dict") == null ? "" : c.get("dict"))));
            }
            for (DictDetector.DictMatch s : dictDetector.detectDicts(dsId, in, lowerTables, false)) {
                if (!s.verified || "low".equals(s.confidence)) {
                    continue;
                }
                for (Map<String, Object> c : cols) {
                    if (s.column.equals(String.valueOf(c.get("col")))
                            && isBlank(String.valueOf(c.get("dict") == null ? "" : c.get("dict")))) {
                        c.put("dict", s.dict);
                    }
                }
            }
        } catch (RuntimeException e) {
            log.info("[chat2bi] 一键准备：表 {} 自动识别字典失败（忽略）：{}", table, e.getMessage());
        }
    }

    // identifiers are whitelisted before being concatenated into the SQL
    static String buildSafeViewSql(String table, List<Map<String, Object>> safeCols) {
        // For example, table member with kept columns id and name gives SELECT id, name FROM
        // member. A null or empty input, or any name that fails the identifier pattern, returns
        // null, and importTable then skips the table.
        if (table == null || !SAFE_IDENTIFIER_PATTERN.matcher(table).matches()
                || safeCols == null || safeCols.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < safeCols.size(); i++) {
            String c = String.valueOf(safeCols.get(i).get("col"));
            if (!SAFE_IDENTIFIER_PATTERN.matcher(c).matches()) {
                return null;
            }
            sql.append(i == 0 ? "" : ", ").append(c);
        }
        sql.append(" FROM ").append(table);
        return sql.toString();
    }

    /**
     * Returns a label for each name, in order: the metadata table comment, else the source
     * comment, else the known label by lowercase name, else the name itself, trimmed. The metadata
     * lookup uses the exact name, so a name that differs only in case falls through to the later
     * options.
     */
    private Map<String, String> tableLabels(String dsId, List<String> names) {
        Map<String, String> comments = new LinkedHashMap<>();
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            String c = !isBlank(m.getTableComment()) ? m.getTableComment() : m.getSourceComment();
            comments.put(m.getTableName(), c);
        }
        Map<String, String> out = new LinkedHashMap<>();
        for (String n : names) {
            String c = comments.get(n);
            if (isBlank(c)) {
                c = KNOWN_TABLE_LABELS.get(n.toLowerCase(Locale.ROOT));
            }
            out.put(n, isBlank(c) ? n : c.trim());
        }
        return out;
    }

    /**
     * Converts picked columns to the stored column shape. Each column gets a trimmed non-blank
     * col; type pk or metric is kept and anything else becomes dim. agg is SUM for metrics and a
     * dash otherwise, alias defaults to the name and is cut to 100 chars, dict is stored as text,
     * and enabled is true unless explicitly false. Only the first 300 usable columns are kept, and
     * null input gives an empty list.
     */
    private List<Map<String, Object>> normalizeColumns(List<Map<String, Object>> src) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (src == null) {
            return out;
        }
        for (Map<String, Object> c : src) {
            String col = (c == null || c.get("col") == null) ? "" : String.valueOf(c.get("col")).trim();
            if (col.isEmpty() || out.size() >= MAX_COLUMNS) {
                continue;
            }
            String type = String.valueOf(c.get("type"));
            if (!"pk".equals(type) && !"metric".equals(type)) {
                type = "dim";
            }
            Object alias = c.get("alias");
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("col", col);
            o.put("type", type);
            o.put("agg", "metric".equals(type) ? "SUM" : "—");
            o.put("alias", truncate(alias == null || String.valueOf(alias).trim().isEmpty()
                    ? col : String.valueOf(alias).trim(), 100));
            o.put("dict", c.get("dict") == null ? "" : String.valueOf(c.get("dict")));
            o.put("enabled", !Boolean.FALSE.equals(c.get("enabled")));
            out.add(o);
        }
        return out;
    }

    // drops trailing columns until the JSON fits the stored length
    private String fitColumnsJson(List<Map<String, Object>> cols) {
        // For example, 300 columns that are still too long are cut to 240, then 192, and so on.
        // The list is never cut below one column, even if that column's JSON is still over the
        // limit.
        String json = toJson(cols);
        while (json.length() > MAX_JSON_LENGTH && cols.size() > 1) {
            cols = new ArrayList<>(cols.subList(0, Math.max(1, cols.size() * 4 / 5)));
            json = toJson(cols);
        }
        return json;
    }

    /**
     * Refreshes metadata for the datasource, then returns the names worth importing. Sync errors
     * are mapped by their message text to no-tables, sync-in-progress or connection messages.
     * Names that are blank, longer than 100 chars, hidden, case-insensitive duplicates or matched
     * by exclude rules are dropped. The rest are sorted by score descending, then by name ignoring
     * case, then by exact name. If at least 3 score MIN_GOOD_SCORE or more, only those are
     * returned (scores 9, 7, 5 and 2 return the first three); otherwise all names are returned.
     */
    private List<String> syncAndPickTables(String dsId) {
        try {
            tableMetaService.syncTables(dsId);
        } catch (RuntimeException e) {
            String msg = e.getMessage() == null ? "" : e.getMessage();
            if (msg.contains("未在该数据源下发现任何表")) {
                throw new QuickScopeException(500, "这个数据库里没有可用的表");
            }
            if (msg.contains("正在同步")) {
                throw new QuickScopeException(500, "这个数据库正在同步表结构，请稍后再试");
            }
            log.warn("[chat2bi] 一键准备：同步数据源 {} 失败：{}", dsId, msg);
            throw new QuickScopeException(500, "数据库连接失败，请到数据源页检查连接配置");
        }
        Set<String> seen = new HashSet<>();
        List<String> names = new ArrayList<>();
        Map<String, Integer> scores = new HashMap<>();
        List<String> excludeRules = dsSettingService.getExcludeRules(dsId);
        int excluded = 0;
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            String n = m.getTableName();
            if (isBlank(n) || n.length() > 100 || isHiddenTable(n) || !seen.add(n.toUpperCase(Locale.ROOT))) {
                continue;
            }
            if (TableRules.matchesAnyRule(n, excludeRules)) {
                excluded++;
                continue;
            }
            names.add(n);
            scores.put(n, scoreTable(n, firstNonBlank(m.getTableComment(), m.getSourceComment()),
                    m.getColumnsJson()));
        }
        // An empty pick list tells apart tables that were all excluded by rules from a database
        // that has none.
        if (names.isEmpty()) {
            throw new QuickScopeException(500, excluded > 0
                    ? "这个数据库的表都被「排除表规则」排除了，请调整规则后再试" : "这个数据库里没有可用的表");
        }
        names.sort(Comparator.comparing((String s) -> -scores.getOrDefault(s, 0))
                .thenComparing(s -> s.toLowerCase(Locale.ROOT))
                .thenComparing(Comparator.naturalOrder()));
        List<String> good = new ArrayList<>();
        for (String n : names) {
            if (scores.getOrDefault(n, 0) >= MIN_GOOD_SCORE) {
                good.add(n);
            }
        }
        return good.size() >= 3 ? good : names;
    }

    /**
     * Metadata rows for the datasource, fetched through listBySourceFiltered with arguments null
     * and 1; the result is never null.
     */
    private List<Chat2biTableMeta> listTableMetas(String dsId) {
        List<Chat2biTableMeta> list = tableMetaService.listBySourceFiltered(dsId, null, 1);
        return list == null ? Collections.<Chat2biTableMeta>emptyList() : list;
    }

    // heuristic score of how likely a table holds business data worth querying
    static int scoreTable(String name, String comment, String columnsJson) {
        // Column JSON here is the synced metadata form, with name, type, is_primary,
        // source_comment and comment keys. For example, a table with a comment (+3) whose name or
        // comment hits the business pattern (+3) scores 15 when it also has 2 decimal columns
        // (+4), a datetime column (+2), 2 status-like columns (+2) and 10 columns in all (+1).
        int score = 0;
        String text = name + " " + (comment == null ? "" : comment);
        if (!isBlank(comment)) {
            score += 3;
        }
        if (BUSINESS_TABLE_PATTERN.matcher(text).find()) {
            score += 3;
        }
        // Known tables get +6 without a comment or +3 with one, and skip the infrastructure and
        // process penalties.
        boolean main = KNOWN_TABLE_LABELS.containsKey(name.toLowerCase(Locale.ROOT));
        if (main) {
            score += isBlank(comment) ? 6 : 3;
        } else {
            if (INFRA_TABLE_PATTERN.matcher(name).find()) {
                score -= 6;
            }
            if (PROCESS_TABLE_PATTERN.matcher(name).find()) {
                score -= 6;
            }
        }
        if (LOG_TABLE_PATTERN.matcher(name).find()) {
            score -= 2;
        }

        int cols = 0;
        int metric = 0;
        int time = 0;
        int dim = 0;
        try {
            List<Object> list = isBlank(columnsJson) ? Collections.emptyList()
                    : objectMapper.readValue(columnsJson, List.class);
            for (Object o : list) {
                if (!(o instanceof Map)) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> c = (Map<String, Object>) o;
                String col = String.valueOf(c.get("name"));
                String type = String.valueOf(c.get("type")).toLowerCase(Locale.ROOT);
                String cc = "" + c.get("source_comment") + c.get("comment");
                cols++;
                if (Boolean.TRUE.equals(c.get("is_primary"))) {
                    // primary keys count as columns but not as metric, time or dimension
                } else if (type.contains("date") || type.contains("time")) {
                    time++;
                } else if (type.contains("decimal") || type.contains("numeric")
                        || type.contains("double") || type.contains("float")
                        || type.contains("money")
                        || (METRIC_COLUMN_PATTERN.matcher(col + cc).find()
                        && (type.contains("int") || type.contains("number")))) {
                    metric++;
                } else if (DIMENSION_COLUMN_PATTERN.matcher(col + cc).find()) {
                    dim++;
                }
            }
        } catch (Exception ignore) {
        }
        // The caps keep wide tables from dominating: at most 3 metrics (+6), one time bonus (+2)
        // and at most 3 dimensions (+3). Tables with 1 to 3 columns lose 3, tables with 5 to 80
        // gain 1, and 0, 4 or more than 80 columns change nothing; unparsable JSON keeps whatever
        // was counted before the error.
        score += Math.min(metric, 3) * 2 + (time > 0 ? 2 : 0) + Math.min(dim, 3);
        if (cols > 0 && cols < 4) {
            score -= 3;
        } else if (cols >= 5 && cols <= 80) {
            score += 1;
        }
        return score;
    }

    /**
     * Returns b whenever a is blank, even if b is also blank or null.
     */
    private static String firstNonBlank(String a, String b) {
        return isBlank(a) ? b : a;
    }

    /**
     * True for names in Chat2biConstant.SYSTEM_TABLES (ignoring case), or names matching the
     * system-prefix or backup patterns. Hidden tables are never picked, offered as candidates or
     * added.
     */
    static boolean isHiddenTable(String name) {
        for (String s : Chat2biConstant.SYSTEM_TABLES) {
            if (s.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return SYSTEM_TABLE_PATTERN.matcher(name).find() || BACKUP_TABLE_PATTERN.matcher(name).find();
    }

    /**
     * Configure permission is the same as being allowed to use the module; a blank username is
     * refused before the permission helper is called.
     */
    private boolean canConfigure(String username, Set<String> roles) {
        return !isBlank(username) && permHelper.canUseChat2bi(username, roles);
    }

    /**
     * Datasources visible to the user in the current SaaS mode and tenant; a null result becomes
     * an empty list.
     */
    private List<Chat2biDatasource> listVisibleDatasources(String username, Integer tenantId) {
        List<Chat2biDatasource> list = datasourceService.listBySaas(saasContext.getSaasMode(), tenantId, username);
        return list == null ? Collections.<Chat2biDatasource>emptyList() : list;
    }

    /**
     * Datasource ids for which the caller has an owned auto domain with at least one owned online
     * assistant bound to it. Once an id is marked ready, further domains for the same datasource
     * are skipped.
     */
    private Set<String> readyDatasourceIds(String username, Integer tenantId, Set<String> roles) {
        Set<String> ready = new HashSet<>();
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        if (domains == null || domains.isEmpty()) {
            return ready;
        }
        List<Chat2biAssistant> assistants = assistantService.listAll(saasContext.getSaasMode(), tenantId,
                username, username, roles);
        for (Chat2biDomain d : domains) {
            if (!isOwnedAutoDomain(d, d.getDatasourceId(), username, tenantId)
                    || ready.contains(d.getDatasourceId())) {
                continue;
            }
            if (assistants == null) {
                continue;
            }
            for (Chat2biAssistant a : assistants) {
                if (isOwnedAssistant(a, d.getId(), username, tenantId)
                        && "online".equals(a.getStatus())) {
                    ready.add(d.getDatasourceId());
                    break;
                }
            }
        }
        return ready;
    }

    /**
     * Returns the first domain in the list that is the caller's enabled auto domain for the
     * datasource, or null if there is none.
     */
    private Chat2biDomain findDomain(List<Chat2biDomain> domains, String dsId, String username,
                                     Integer tenantId) {
        if (domains == null) {
            return null;
        }
        for (Chat2biDomain d : domains) {
            if (isOwnedAutoDomain(d, dsId, username, tenantId)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns the first owned assistant of the domain that is online. Failing that, the first
     * owned offline assistant is switched back online, both in storage and in the returned object,
     * and is returned. Assistants in other statuses are ignored, and null means none was found, so
     * calling this can change an assistant's status.
     */
    private Chat2biAssistant findAssistant(String domainId, String username, Integer tenantId,
                                           Set<String> roles) {
        List<Chat2biAssistant> list = assistantService.listByDomain(domainId, saasContext.getSaasMode(),
                tenantId, username, username, roles);
        Chat2biAssistant offline = null;
        if (list != null) {
            for (Chat2biAssistant a : list) {
                if (!isOwnedAssistant(a, domainId, username, tenantId)) {
                    continue;
                }
                if ("online".equals(a.getStatus())) {
                    return a;
                }
                if (offline == null && "offline".equals(a.getStatus())) {
                    offline = a;
                }
            }
        }
        if (offline != null) {
            assistantService.changeStatus(offline.getId(), "online");
            offline.setStatus("online");
            log.info("[chat2bi] 一键准备复用已下线的自动助理并重新上线：{}", offline.getId());
        }
        return offline;
    }

    /**
     * Upload domains created by the caller, enabled and with a matching tenant; besides auto
     * domains, only applyReview accepts them.
     */
    private static boolean isOwnedUploadDomain(Chat2biDomain d, String username, Integer tenantId) {
        return IChat2biQuickScopeService.isUploadDomain(d)
                && username != null && username.equals(d.getCreateBy())
                && "enabled".equals(d.getStatus())
                && tenantMatches(d.getTenantId(), tenantId);
    }

    /**
     * The ownership rule used throughout the class: a non-default datasource id equal to the
     * domain's, not an upload domain, created by the caller, enabled, auto-marked, and with a
     * compatible tenant.
     */
    private static boolean isOwnedAutoDomain(Chat2biDomain d, String dsId, String username,
                                             Integer tenantId) {
        return d != null
                && dsId != null && !"default".equalsIgnoreCase(dsId.trim())
                && !IChat2biQuickScopeService.isUploadDomain(d)
                && dsId.equals(d.getDatasourceId())
                && username != null && username.equals(d.getCreateBy())
                && "enabled".equals(d.getStatus())
                && IChat2biQuickScopeService.isAutoMarked(d)
                && tenantMatches(d.getTenantId(), tenantId);
    }

    /**
     * The assistant must be created by the caller, bound to the domain through domainId, have a
     * source other than manual (a missing source passes), and have a compatible tenant.
     */
    private static boolean isOwnedAssistant(Chat2biAssistant a, String domainId, String username,
                                            Integer tenantId) {
        return a != null && username != null && username.equals(a.getCreateBy())
                && !"manual".equals(a.getSource() == null ? "" : a.getSource().trim())
                && domainId != null && domainId.equals(a.getDomainId())
                && tenantMatches(a.getTenantId(), tenantId);
    }

    /**
     * A null on either side matches, so records without a tenant and calls without a tenant are
     * not separated by tenant; otherwise the ids must be equal.
     */
    private static boolean tenantMatches(Integer recorded, Integer current) {
        return recorded == null || current == null || Objects.equals(recorded, current);
    }

    /**
     * Best-effort cleanup in which each removal's error is only logged. When a new domain is
     * given, only the domain is removed and the method returns; otherwise the new assistant and
     * then each new table are removed.
     */
    private void rollbackNew(Chat2biDomain newDomain, List<String> newTableIds, String newAssistantId) {
        if (newDomain != null) {
            try {
                domainService.removeById(newDomain.getId());
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 回滚数据域 {} 失败：{}", newDomain.getId(), e.getMessage());
            }
            return;
        }
        if (newAssistantId != null) {
            try {
                assistantService.removeById(newAssistantId);
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 回滚助理 {} 失败：{}", newAssistantId, e.getMessage());
            }
        }
        for (String id : newTableIds) {
            try {
                tableService.removeById(id);
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 回滚数据表 {} 失败：{}", id, e.getMessage());
            }
        }
    }

    /**
     * After the usual datasource checks, returns the stored exclude rules joined into one text,
     * plus their count.
     */
    @Override
    public Map<String, Object> getDsSetting(String datasourceId, String username, Integer tenantId,
                                            Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<String> rules = dsSettingService.getExcludeRules(ds.getId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("datasourceId", ds.getId());
        out.put("excludeRules", TableRules.joinRules(rules));
        out.put("count", rules.size());
        return out;
    }

    /**
     * Parses the rules and shows their effect without saving them.
     */
    @Override
    public Map<String, Object> previewExclude(String datasourceId, String rulesText, String username,
                                              Integer tenantId, Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<String> rules = parseRules(rulesText);
        return previewRules(ds, rules, username, tenantId);
    }

    /**
     * Saves the parsed rules, then returns the preview computed with them, plus the joined rules
     * and their count. Tables already in scope that match are reported in inScope but are not
     * removed.
     */
    @Override
    public Map<String, Object> saveExclude(String datasourceId, String rulesText, String username,
                                           Integer tenantId, Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<String> rules = parseRules(rulesText);
        dsSettingService.saveExcludeRules(ds.getId(), rules, username, tenantId);
        Map<String, Object> out = previewRules(ds, rules, username, tenantId);
        out.put("excludeRules", TableRules.joinRules(rules));
        out.put("count", rules.size());
        return out;
    }

    /**
     * Rejects text longer than 20000 chars, and turns an IllegalArgumentException from TableRules
     * into a 400 that carries its message.
     */
    private static List<String> parseRules(String rulesText) {
        if (rulesText != null && rulesText.length() > 20000) {
            throw new QuickScopeException(400, "规则太长");
        }
        try {
            return TableRules.parseRules(rulesText);
        } catch (IllegalArgumentException e) {
            throw new QuickScopeException(400, e.getMessage());
        }
    }

    /**
     * Counts synced tables with non-blank names as total (synced is true when there is any) and
     * counts every rule match in hitCount, while listing at most 200 matches in hits. inScope
     * lists the tables of the owned auto domain that the rules would exclude; with no rules or no
     * domain it stays empty.
     */
    private Map<String, Object> previewRules(Chat2biDatasource ds, List<String> rules,
                                             String username, Integer tenantId) {
        List<Chat2biTableMeta> metas = listTableMetas(ds.getId());
        List<Map<String, Object>> hits = new ArrayList<>();
        int hitCount = 0;
        int total = 0;
        for (Chat2biTableMeta m : metas) {
            if (isBlank(m.getTableName())) {
                continue;
            }
            total++;
            if (TableRules.matchesAnyRule(m.getTableName(), rules)) {
                hitCount++;
                if (hits.size() < MAX_PREVIEW_HITS) {
                    Map<String, Object> h = new LinkedHashMap<>();
                    h.put("name", m.getTableName());
                    h.put("label", firstNonBlank(m.getTableComment(), m.getSourceComment()));
                    hits.add(h);
                }
            }
        }
        List<Map<String, Object>> inScope = new ArrayList<>();
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        if (domain != null && !rules.isEmpty()) {
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            if (tables != null) {
                for (Chat2biTable t : tables) {
                    if (TableRules.matchesAnyRule(t.getName(), rules)) {
                        inScope.add(tableExcludeView(t, rules));
                    }
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("synced", total > 0);
        out.put("total", total);
        out.put("hitCount", hitCount);
        out.put("hits", hits);
        out.put("inScope", inScope);
        return out;
    }

    /**
     * Row for a scope table, showing whether the given rules match it and whether it is stored as
     * a view (sql mode).
     */
    private static Map<String, Object> tableExcludeView(Chat2biTable t, List<String> rules) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.getId());
        m.put("name", t.getName());
        m.put("label", t.getLabel());
        m.put("excluded", TableRules.matchesAnyRule(t.getName(), rules));
        m.put("view", "sql".equals(t.getMode()));
        return m;
    }

    /**
     * Lists the auto scope's tables with their exclude status and the MAX_SCOPE_TABLES limit.
     * Without an auto domain, hasScope is false, and the manual assistant's name and domain are
     * included when one exists.
     */
    @Override
    public Map<String, Object> scopeTables(String datasourceId, String username, Integer tenantId,
                                           Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<String> rules = dsSettingService.getExcludeRules(ds.getId());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("datasourceId", ds.getId());
        out.put("excludeRules", TableRules.joinRules(rules));
        out.put("max", MAX_SCOPE_TABLES);
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        if (domain == null) {
            ManualHit manual = findManualAssistants(username, tenantId, roles).get(ds.getId());
            out.put("hasScope", false);
            if (manual != null) {
                Map<String, Object> mm = new LinkedHashMap<>();
                mm.put("assistantName", manual.assistantName);
                mm.put("domainId", manual.domainId);
                out.put("manual", mm);
            }
            out.put("tables", new ArrayList<>());
            return out;
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
        if (tables != null) {
            for (Chat2biTable t : tables) {
                list.add(tableExcludeView(t, rules));
            }
        }
        out.put("hasScope", true);
        out.put("domainId", domain.getId());
        out.put("tables", list);
        return out;
    }

    /**
     * Lists tables that could be added. A candidate must not be hidden, not already in scope
     * (ignoring case), not longer than 100 chars, and not a case-insensitive duplicate. When a
     * keyword is given, it must appear in the name or label ignoring case, and the keyword is cut
     * to 50 chars. Only the first 30 matches in metadata order are returned, then sorted with
     * excluded tables last and by name; total counts every match.
     */
    @Override
    public Map<String, Object> scopeCandidates(String datasourceId, String keyword,
                                               String username, Integer tenantId, Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
        Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
        Set<String> inScope = new HashSet<>();
        if (domain != null) {
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            if (tables != null) {
                for (Chat2biTable t : tables) {
                    if (t.getName() != null) {
                        inScope.add(t.getName().toLowerCase(Locale.ROOT));
                    }
                }
            }
        }
        List<String> rules = dsSettingService.getExcludeRules(ds.getId());
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        if (kw.length() > 50) {
            kw = kw.substring(0, 50);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int matched = 0;
        for (Chat2biTableMeta m : listTableMetas(ds.getId())) {
            String n = m.getTableName();
            if (isBlank(n) || n.length() > 100 || isHiddenTable(n)
                    || inScope.contains(n.toLowerCase(Locale.ROOT))
                    || !seen.add(n.toLowerCase(Locale.ROOT))) {
                continue;
            }
            String label = firstNonBlank(m.getTableComment(), m.getSourceComment());
            if (!kw.isEmpty() && !n.toLowerCase(Locale.ROOT).contains(kw)
                    && (label == null || !label.toLowerCase(Locale.ROOT).contains(kw))) {
                continue;
            }
            matched++;
            if (list.size() < SCOPE_CANDIDATE_PAGE) {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("name", n);
                o.put("label", label);
                o.put("excluded", TableRules.matchesAnyRule(n, rules));
                list.add(o);
            }
        }
        list.sort(Comparator
                .comparing((Map<String, Object> o) -> Boolean.TRUE.equals(o.get("excluded")) ? 1 : 0)
                .thenComparing(o -> String.valueOf(o.get("name")).toLowerCase(Locale.ROOT)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("list", list);
        out.put("total", matched);
        return out;
    }

    /**
     * Adds one named table to the caller's auto scope under the datasource monitor. The name is
     * matched case-insensitively against synced metadata, and the stored spelling is used. Hidden
     * tables, excluded tables, tables already present and a full scope of 40 are refused. The new
     * table gets a sortNo one above the highest existing (existing 0, 1 and 4 give 5), and the
     * domain is touched after saving.
     */
    @Override
    public Map<String, Object> addScopeTable(String datasourceId, String tableName,
                                             String username, Integer tenantId, Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        if (isBlank(tableName) || tableName.trim().length() > 100) {
            throw new QuickScopeException(400, "表名不合法");
        }
        String key = tenantId + ":" + username + ":" + ds.getId();
        Object lock = locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
            Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
            if (domain == null) {
                throw new QuickScopeException(400, "这个数据库还没有准备好数据范围，请先在数据范围里选择它");
            }
            Chat2biTableMeta hit = null;
            String want = tableName.trim().toLowerCase(Locale.ROOT);
            for (Chat2biTableMeta m : listTableMetas(ds.getId())) {
                if (!isBlank(m.getTableName())
                        && m.getTableName().toLowerCase(Locale.ROOT).equals(want)) {
                    hit = m;
                    break;
                }
            }
            if (hit == null || isHiddenTable(hit.getTableName())) {
                throw new QuickScopeException(400, "没有找到这张表，或该表不能纳入数据范围");
            }
            String real = hit.getTableName();
            if (TableRules.matchesAnyRule(real, dsSettingService.getExcludeRules(ds.getId()))) {
                throw new QuickScopeException(400, "该表命中了「排除表规则」，请先调整规则再添加");
            }
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            if (tables == null) {
                tables = Collections.emptyList();
            }
            for (Chat2biTable t : tables) {
                if (real.equalsIgnoreCase(t.getName())) {
                    throw new QuickScopeException(400, "这张表已在数据范围内");
                }
            }
            if (tables.size() >= MAX_SCOPE_TABLES) {
                throw new QuickScopeException(400, "数据范围最多纳入 " + MAX_SCOPE_TABLES + " 张表，"
                        + "请先移除不需要的表");
            }
            Set<String> allTables = new HashSet<>();
            for (Chat2biTableMeta m : listTableMetas(ds.getId())) {
                if (m.getTableName() != null) {
                    allTables.add(m.getTableName().toLowerCase(Locale.ROOT));
                }
            }
            Map<String, String> labels = tableLabels(ds.getId(), Collections.singletonList(real));
            int sortNo = 0;
            for (Chat2biTable t : tables) {
                // A table with a null sortNo contributes 0 here, so it does not raise the next
                // number.
                sortNo = Math.max(sortNo, t.getSortNo() == null ? 0 : t.getSortNo() + 1);
            }
            Chat2biTable saved;
            try {
                saved = importTable(domain, ds.getId(), real, labels.get(real), allTables, sortNo,
                        username, tenantId);
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 添加表到数据范围失败，datasource={}，table={}：{}",
                        ds.getId(), real, e.getMessage(), e);
                throw new QuickScopeException(500, "添加失败，请稍后重试或联系管理员");
            }
            // importTable returns null for tables with no columns or no buildable view.
            if (saved == null) {
                throw new QuickScopeException(400, "这张表没有可用字段，无法纳入数据范围");
            }
            touchDomain(domain.getId());
            Map<String, Object> out = tableExcludeView(saved, Collections.<String>emptyList());
            out.put("tableCount", tables.size() + 1);
            return out;
        }
    }

    /**
     * Removes up to 40 tables from the caller's auto scope under the datasource monitor. Every id
     * must belong to the scope, duplicate ids collapse to one, and at least one table must remain,
     * so a 3-table scope allows removing 2. Joins that touch a removed table are dropped; if none
     * did, the domain is still touched.
     */
    @Override
    public Map<String, Object> removeScopeTables(String datasourceId, List<String> tableIds,
                                                 String username, Integer tenantId, Set<String> roles) {
        Chat2biDatasource ds = resolveDatasource(datasourceId, username, tenantId, roles);
        if (tableIds == null || tableIds.isEmpty()) {
            throw new QuickScopeException(400, "请选择要移除的表");
        }
        if (tableIds.size() > MAX_SCOPE_TABLES) {
            throw new QuickScopeException(400, "一次最多移除 " + MAX_SCOPE_TABLES + " 张表");
        }
        String key = tenantId + ":" + username + ":" + ds.getId();
        Object lock = locks.computeIfAbsent(key, k -> new Object());
        synchronized (lock) {
            List<Chat2biDomain> domains = domainService.listAll(saasContext.getSaasMode(), tenantId, username);
            Chat2biDomain domain = findDomain(domains, ds.getId(), username, tenantId);
            if (domain == null) {
                throw new QuickScopeException(400, "这个数据库还没有准备好数据范围");
            }
            Map<String, Chat2biTable> byId = new LinkedHashMap<>();
            List<Chat2biTable> tables = tableService.listByDomain(domain.getId());
            if (tables != null) {
                for (Chat2biTable t : tables) {
                    byId.put(t.getId(), t);
                }
            }
            Set<String> del = new LinkedHashSet<>();
            for (String id : tableIds) {
                if (isBlank(id) || !byId.containsKey(id.trim())) {
                    throw new QuickScopeException(400, "要移除的表不在这个数据范围内");
                }
                del.add(id.trim());
            }
            // Checked after deduplication, so repeating an id cannot get around the keep-one rule.
            if (del.size() >= byId.size()) {
                throw new QuickScopeException(400, "数据范围里至少要保留 1 张表");
            }
            List<Map<String, Object>> joins = parseJsonList(domain.getJoinsJson());
            List<Map<String, Object>> keep = new ArrayList<>();
            for (Map<String, Object> j : joins) {
                if (!del.contains(asText(j.get("left"))) && !del.contains(asText(j.get("right")))) {
                    keep.add(j);
                }
            }
            for (String id : del) {
                tableService.removeById(id);
            }
            if (keep.size() != joins.size()) {
                Chat2biDomain patch = new Chat2biDomain();
                patch.setId(domain.getId());
                patch.setJoinsJson(toJson(keep));
                domainService.edit(patch);
            } else {
                touchDomain(domain.getId());
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("removed", del.size());
            out.put("tableCount", byId.size() - del.size());
            return out;
        }
    }

    /**
     * Called while answering a question to pull extra tables named in a demand into the caller's
     * auto scope. It does not throw runtime exceptions. Invalid input, a domain not owned by the
     * caller, missing permission, an invisible datasource or a failure all return the result with
     * empty or partial added and blocked lists. The work runs under the same
     * tenant:user:datasource monitor as prepare and the scope editors.
     */
    @Override
    public Map<String, Object> supplementTables(Chat2biDomain domain, String demand,
                                                String username, Integer tenantId, Set<String> roles,
                                                Consumer<List<String>> onMatched) {
        Map<String, Object> out = new LinkedHashMap<>();
        List<Map<String, Object>> added = new ArrayList<>();
        List<String> blocked = new ArrayList<>();
        out.put("added", added);
        out.put("blocked", blocked);
        try {
            if (domain == null || isBlank(demand) || isBlank(username)
                    || isBlank(domain.getDatasourceId())) {
                return out;
            }
            if (!isOwnedAutoDomain(domain, domain.getDatasourceId(), username, tenantId)
                    || !canConfigure(username, roles)) {
                return out;
            }
            String dsId = domain.getDatasourceId();
            boolean visible = false;
            for (Chat2biDatasource d : listVisibleDatasources(username, tenantId)) {
                if (dsId.equals(d.getId())) {
                    visible = true;
                    break;
                }
            }
            if (!visible) {
                return out;
            }
            Object lock = locks.computeIfAbsent(tenantId + ":" + username + ":" + dsId, k -> new Object());
            synchronized (lock) {
                supplementInto(domain, dsId, demand, username, tenantId, onMatched, added, blocked);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 按需补表失败（忽略，继续用现有数据范围）：{}", e.getMessage(), e);
        }
        return out;
    }

    /**
     * Re-checks ownership on a freshly read domain, builds candidates from synced tables that are
     * not hidden, not in scope, not excluded and not duplicates, and asks NameMatcher for up to 5
     * hits. Hits that fit in the remaining room are imported and the rest are blocked: with 38
     * tables and 5 hits, 2 are imported and 3 blocked. Each name is imported separately and
     * failures are skipped. If any table was added, the domain is touched and the new tables are
     * described and related within ENRICH_TIMEOUT_MILLIS, with failures ignored.
     */
    private void supplementInto(Chat2biDomain domain, String dsId, String demand, String username,
                                Integer tenantId, Consumer<List<String>> onMatched,
                                List<Map<String, Object>> added,
                                List<String> blocked) {
        Chat2biDomain fresh = domainService.getById(domain.getId());
        if (fresh == null || !isOwnedAutoDomain(fresh, dsId, username, tenantId)) {
            return;
        }
        List<Chat2biTable> tables = tableService.listByDomain(fresh.getId());
        if (tables == null) {
            tables = Collections.emptyList();
        }
        Set<String> inScope = new HashSet<>();
        for (Chat2biTable t : tables) {
            if (t.getName() != null) {
                inScope.add(t.getName().toLowerCase(Locale.ROOT));
            }
        }
        List<String> rules = dsSettingService.getExcludeRules(dsId);
        List<NameMatcher.Candidate> cands = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Set<String> allTables = new HashSet<>();
        for (Chat2biTableMeta m : listTableMetas(dsId)) {
            String n = m.getTableName();
            if (isBlank(n)) {
                continue;
            }
            String low = n.toLowerCase(Locale.ROOT);
            // allTables collects every lowercase name before filtering, because dictionary hints
            // also need to know about hidden and in-scope tables.
            allTables.add(low);
            if (n.length() > 100 || isHiddenTable(n) || inScope.contains(low)
                    || TableRules.matchesAnyRule(n, rules) || !seen.add(low)) {
                continue;
            }
            cands.add(new NameMatcher.Candidate(n, firstNonBlank(m.getTableComment(),
                    m.getSourceComment()), KNOWN_TABLE_LABELS.get(low)));
        }
        List<NameMatcher.Hit> hits = NameMatcher.findMatches(demand, cands, 5);
        if (hits.isEmpty()) {
            return;
        }
        int room = MAX_SCOPE_TABLES - tables.size();
        List<String> names = new ArrayList<>();
        for (NameMatcher.Hit h : hits) {
            if (names.size() < room) {
                names.add(h.name);
            } else {
                blocked.add(h.name);
            }
        }
        if (names.isEmpty()) {
            log.info("[chat2bi] 按需补表：数据域 {} 已有 {} 张表，放不下需求点名的 {}",
                    fresh.getId(), tables.size(), blocked);
            return;
        }
        Map<String, String> labels = tableLabels(dsId, names);
        // The callback receives display labels with the UNSAFE_CHAR_PATTERN characters stripped
        // and cut to 20 chars. It falls back to the table name when the label is blank before or
        // after stripping, and a failing callback is ignored.
        if (onMatched != null) {
            List<String> shown = new ArrayList<>();
            for (String n : names) {
                String l = labels.get(n);
                String v = UNSAFE_CHAR_PATTERN.matcher(isBlank(l) ? n : l).replaceAll("");
                shown.add(truncate(isBlank(v) ? n : v, 20));
            }
            try {
                onMatched.accept(shown);
            } catch (RuntimeException e) {
                log.debug("[chat2bi] 按需补表：进度回调失败（忽略）：{}", e.getMessage());
            }
        }
        int sortNo = 0;
        for (Chat2biTable t : tables) {
            sortNo = Math.max(sortNo, t.getSortNo() == null ? 0 : t.getSortNo() + 1);
        }
        List<Chat2biTable> created = new ArrayList<>();
        for (String n : names) {
            try {
                Chat2biTable saved = importTable(fresh, dsId, n, labels.get(n), allTables,
                        sortNo, username, tenantId);
                if (saved != null) {
                    created.add(saved);
                    sortNo++;
                    Map<String, Object> o = new LinkedHashMap<>();
                    o.put("id", saved.getId());
                    o.put("name", saved.getName());
                    o.put("label", saved.getLabel());
                    added.add(o);
                }
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 按需补表：注册表 {} 失败（跳过）：{}", n, e.getMessage(), e);
            }
        }
        if (created.isEmpty()) {
            return;
        }
        touchDomain(fresh.getId());
        if (enricher == null) {
            return;
        }
        long deadline = System.currentTimeMillis() + ENRICH_TIMEOUT_MILLIS;
        Map<String, Chat2biTableMeta> metas = indexTableMetas(dsId);
        try {
            enricher.enrichTables(username, dsId, created, metas, deadline);
        } catch (RuntimeException e) {
            log.info("[chat2bi] 按需补表：补全新表说明失败（忽略）：{}", e.getMessage());
        }
        try {
            List<Chat2biTable> all = tableService.listByDomain(fresh.getId());
            // Relations are inferred over all tables of the domain, not only the new ones, and
            // only when there are at least two tables.
            if (all != null && all.size() >= 2) {
                enricher.inferRelations(fresh, all, metas, deadline);
            }
        } catch (RuntimeException e) {
            log.info("[chat2bi] 按需补表：推断表关系失败（忽略）：{}", e.getMessage());
        }
    }

    /**
     * Saves a patch that sets only the id, so no domain field is set explicitly; it is called
     * after the table set changes without a joins update.
     */
    private void touchDomain(String domainId) {
        Chat2biDomain patch = new Chat2biDomain();
        patch.setId(domainId);
        domainService.edit(patch);
    }

    /**
     * Builds the display base for auto-created names. A trailing @ suffix made of word, dot, dash,
     * colon or bracket characters is stripped, so sales@node-1 becomes sales. If nothing remains,
     * the trimmed name is used; a blank name gives a generic word; the result is cut to 40 chars.
     */
    private static String datasourceBaseName(String name) {
        if (isBlank(name)) {
            return "数据库";
        }
        String n = name.trim().replaceFirst("@[\\w.\\-:\\[\\]]+$", "");
        return truncate(n.isEmpty() ? name.trim() : n, 40);
    }

    /**
     * Cuts the string to at most max UTF-16 chars; null passes through unchanged.
     */
    private static String truncate(String s, int max) {
        return (s != null && s.length() > max) ? s.substring(0, max) : s;
    }

    /**
     * Serialization failures become IllegalStateException, a RuntimeException, so the callers'
     * runtime catch blocks and rollbacks also handle them.
     */
    private static String toJson(Object o) {
        try {
            return objectMapper.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException("JSON 序列化失败：" + e.getMessage(), e);
        }
    }

    /**
     * True for null or whitespace-only text.
     */
    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
