/*
 * Turns uploaded spreadsheet sheets into queryable database tables in three calls. begin validates
 * the declared files, stores an uploading record and creates one empty table per sheet. appendRows
 * fills those tables in batches. finishStream then does one of two things: it builds a domain,
 * table registrations and an assistant, or, for a session begun with a replaceId, it renames the
 * new tables onto an earlier ready upload's table names. Finishing reports progress through the
 * emitter as step events and then one done event. Three in-memory maps are shared across calls:
 * one guards finishing and replacing, one caps rows per table, and one holds per-upload locks.
 */
package org.jeecg.modules.chat2bi.report.service.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.assistant.entity.Chat2biAssistant;
import org.jeecg.modules.chat2bi.assistant.service.IChat2biAssistantService;
import org.jeecg.modules.chat2bi.common.Chat2biSysTables;
import org.jeecg.modules.chat2bi.domain.entity.Chat2biDomain;
import org.jeecg.modules.chat2bi.domain.service.IChat2biDomainService;
import org.jeecg.modules.chat2bi.meta.dict.DictHelper;
import org.jeecg.modules.chat2bi.meta.dict.DictSuggester;
import org.jeecg.modules.chat2bi.report.analysis.ColumnDiffer;
import org.jeecg.modules.chat2bi.report.analysis.ColumnPairing;
import org.jeecg.modules.chat2bi.report.analysis.TableSql;
import org.jeecg.modules.chat2bi.report.analysis.UploadCleaner;
import org.jeecg.modules.chat2bi.report.dao.Chat2biUploadDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biUpload;
import org.jeecg.modules.chat2bi.report.service.IChat2biQuickScopeService.QuickScopeException;
import org.jeecg.modules.chat2bi.report.service.IChat2biReportService;
import org.jeecg.modules.chat2bi.report.service.IChat2biUploadService;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Service;

/**
 * 上传数据服务：建上传会话、分批写入数据、完成整理，以及接龙替换已有的上传数据。
 */
@Slf4j
@Service("chat2biUploadServiceImpl")
public class UploadServiceImpl implements IChat2biUploadService {

    /**
     * Shared by every call. A Jackson ObjectMapper can be used from many threads once configured,
     * and here it only reads and writes the plain lists and maps stored in tables_json,
     * columns_json and joins_json.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /** 上传会话的超时时间（毫秒），超时未完成的上传会被清理。 */
    static final long SESSION_TIMEOUT_MS = 2 * 60 * 60 * 1000L;
    /** 每人同时未完成的上传数上限。 */
    static final int MAX_ACTIVE_UPLOADS = 3;
    /** 每人保留的上传历史上限。删除即释放，腾出地方后新上传才允许开始。 */
    static final int MAX_KEPT_UPLOADS = 20;
    /** 上传记录里文件名清单的总字符上限。 */
    static final int MAX_FILE_NAMES_LENGTH = 1000;
    /** 一次上传最多的数据表（工作表）张数。 */
    static final int MAX_TABLES_PER_UPLOAD = 40;
    /** 最多自动建立的表间关联数量。 */
    private static final int MAX_JOINS = 30;
    /** 最多提多少条待确认的关联。 */
    private static final int MAX_REVIEW_ITEMS = 4;
    /** 每张表的列数上限。 */
    private static final int MAX_COLUMNS = 100;
    private static final String DEFAULT_DATASOURCE = "default";
    /** 工作表名形如"Sheet1"（含中文"工作表1"），这种名字几乎没表达业务意思。 */
    private static final Pattern SHEET_NAME_PATTERN = Pattern.compile(
            "^(sheet|工作表|表|table|页|sheet\\s*)\\s*\\d*$", Pattern.CASE_INSENSITIVE);
    /**
     * 数值列按名字判断是不是编号、年份、电话之类——这种列算出来的总和没有意义，不该当指标。
     */
    private static final Pattern ID_COLUMN_PATTERN = Pattern.compile(
            "编号|编码|代码|工号|学号|单号|账号|卡号|序号|邮编|电话|手机|年份|年度|月份"
                    + "|(^|[^a-z])(id|no|code|key|sn|year|month)([^a-z]|$)|id$|_no$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Holds month, day, hour and minute only. buildDisplayName appends it, so uploads of the same
     * file in different minutes get different domain and assistant names.
     */
    private static final DateTimeFormatter SUFFIX_TIME_FORMAT = DateTimeFormatter.ofPattern("MM-dd HH:mm");

    /**
     * Default datasource that holds the upload tables. Tables are created, counted, renamed and
     * dropped through it, and it also serves the column statistics for relation inference.
     */
    @Autowired private DataSource dataSource;
    @Autowired private Chat2biUploadDao uploadDao;
    @Autowired private UploadCleaner cleaner;
    @Autowired private IChat2biDomainService domainService;
    @Autowired private IChat2biTableService tableService;
    @Autowired private IChat2biAssistantService assistantService;
    /**
     * Fills in table and column descriptions during finishUpload, within a deadline.
     */
    @Autowired private QuickScopeEnricher enricher;
    /** 可选依赖，延迟注入。 */
    @Lazy @Autowired(required = false)
    private DictSuggester dictSuggester;
    /** 可选依赖，延迟注入。 */
    @Lazy @Autowired(required = false)
    private IChat2biReportService reportService;

    /**
     * SecureRandom feeds TableSql.newTablePrefix for both upload tables and backup tables.
     * Concurrent uploads on the same day therefore get random prefixes rather than sequential
     * ones.
     */
    private final Random random = new SecureRandom();
    /** 正在完成或替换中的上传 id，防止同一份数据被并发完成，也防止完成中被取消或删除。 */
    private final Set<String> inProgressIds = ConcurrentHashMap.newKeySet();
    /** 每个上传当前各表的累计行数（表下标 → 行数），用于控制写入行数不超过声明的行数。 */
    private final ConcurrentHashMap<String, int[]> rowCounts = new ConcurrentHashMap<>();
    /** 按上传 id 加锁，保证写入行不会和完成、取消相互穿插。 */
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<>();

    // ========================= 上传数量 =========================

    /** 上传的文件数上限。一次只能上传这么多文件，再多请分多次上传。 */
    static final int MAX_FILES = 5;

    /** 一张待上传的数据表（工作表）：结构与接龙替换信息。tableName 在通过各项校验后生成。 */
    static final class UploadSpec {
        /**
         * Set in startUpload to the random prefix plus the 1-based sheet position. In runReplace's
         * final list, a paired table takes the old table's name instead.
         */
        String tableName;
        String fileName;
        String sheetName;
        /**
         * Starts as the client's declared count and is capped at 50,000 by parseFiles. During
         * finishing it is overwritten with the COUNT(*) read from the table.
         */
        int rowCount;
        /**
         * Order matches the value positions in every appended row. Each col code comes from the
         * column's position for a fresh sheet, or from the column plan when replacing.
         */
        List<TableSql.ColumnSpec> columns = new ArrayList<>();
        /** 接龙替换模式：对应上一轮上传的旧表名；为 null 表示本张表是新增表。 */
        String oldTableName;
        /** 接龙替换模式：要替换的上传 id。 */
        String replaceId;
        /** 接龙替换模式：本张表已用过的最大列编号。 */
        int maxColumns;
    }

    /**
     * Without a replaceId the call goes straight to startUpload. With one, every begin that
     * targets the same old upload runs on one shared monitor. That way one caller's check for an
     * in-flight replacement and its insert of the new session record cannot interleave with
     * another caller's.
     */
    @Override
    public Map<String, Object> begin(Map<String, Object> body, String username, Integer tenantId) {
        requireUsername(username);
        // str() trims the value and turns null into an empty string, so a blank or missing
        // replaceId means an ordinary new upload.
        String replaceId = body == null ? "" : str(body.get("replaceId"));
        if (replaceId.isEmpty()) {
            return startUpload(body, null, username, tenantId);
        }
        Object lock = locks.computeIfAbsent("replace:" + replaceId, k -> new Object());
        synchronized (lock) {
            return startUpload(body, replaceId, username, tenantId);
        }
    }

    private Map<String, Object> startUpload(Map<String, Object> body, String replaceId, String username,
                                            Integer tenantId) {
        // Runs first so that expired sessions and dropfail leftovers are removed before the quota
        // is counted. Its own failures are only logged.
        cleanupStale();
        // All validation happens here, before any record or table is written, so rejected input
        // leaves nothing behind.
        List<UploadSpec> specs = parseFiles(body);
        Chat2biUpload replaceRec = null;

        if (replaceId != null) {
            // The old upload must belong to the caller, be ready, and still have its domain and
            // assistant. The new upload must also name exactly the same files as the stored specs
            // of the old one.
            replaceRec = loadReplaceable(replaceId, username, tenantId);
            // 接龙必须能指出每张旧表由哪张新表接，文件不一样没法一一匹配
            if (!ColumnDiffer.sameFiles(distinctFileNames(parseStoredSpecs(replaceRec.getTablesJson())),
                    distinctFileNames(specs))) {
                throw new QuickScopeException(400, "这次上传的文件与原来的不一致，不能替换，请另存为新的一份");
            }
            // 同一份旧数据同一时刻只能有一轮替换
            if (inProgressIds.contains(replaceRec.getId())) {
                throw new QuickScopeException(409, "这份数据正在被替换，请稍候");
            }
        }

        List<Chat2biUpload> mine;
        try {
            // A BadSqlGrammarException here is Spring's translation of an SQL grammar error. It is
            // turned into a message that says the record table is missing.
            mine = uploadDao.listByUser(username);
        } catch (BadSqlGrammarException e) {
            // 上传记录表不存在时给出可操作的提示
            log.warn("[chat2bi] 上传记录表不可用：{}", e.getMostSpecificCause().getMessage());
            throw new QuickScopeException(500, "上传暂不可用：数据库里缺少 chat2bi_upload 表，"
                    + "请联系管理员执行 Chat2BI 的数据库升级脚本（V20261122_2__chat2bi_upload.sql）");
        }
        // Example: the records are an uploading one 30 minutes old, an uploading one 3 hours old,
        // and two ready ones. That gives inFlight 1 and total 2, because the 3-hour session is
        // past the two-hour timeout and is ignored.
        long now = System.currentTimeMillis();
        int inFlight = 0;
        int total = 0;
        if (mine != null) {
            for (Chat2biUpload u : mine) {
                // Every status other than uploading counts toward the kept total. Uploading
                // records count as in flight only while younger than SESSION_TIMEOUT_MS, which is
                // 2 × 60 × 60 × 1000 = 7,200,000 ms.
                if ("uploading".equals(u.getStatus())) {
                    if (u.getCreateTime() != null && now - u.getCreateTime().getTime() >= SESSION_TIMEOUT_MS) {
                        continue;
                    }
                    inFlight++;
                    // If a live session's stored specs carry the same replaceId, a replacement of
                    // this data was begun and has not been finished or cancelled.
                    if (replaceId != null
                            && replaceId.equals(findReplaceId(parseStoredSpecs(u.getTablesJson())))) {
                        throw new QuickScopeException(409, "这份数据正在被替换（有一次替换还没完成），请等它完成或取消后再试");
                    }
                    continue;
                }
                total++;
            }
        }
        // With MAX_ACTIVE_UPLOADS at 3, a fourth concurrent session is refused with code 429.
        if (inFlight >= MAX_ACTIVE_UPLOADS) {
            throw new QuickScopeException(429, "你有 " + inFlight + " 份上传还没完成，请等它们完成或取消后再上传");
        }
        // A replacement skips the kept-history limit because it ends by updating the replaced
        // record and deleting its own temporary one, so the count does not grow.
        if (replaceId == null && total >= MAX_KEPT_UPLOADS) {
            throw new QuickScopeException(400, "最多保留 " + MAX_KEPT_UPLOADS + " 份上传的数据，请先删除不用的上传数据");
        }

        // One random prefix serves the whole upload. Example: the third sheet gets index 3, and
        // the client reaches it in appendRows with tableIndex 2.
        String prefix = TableSql.newTablePrefix(LocalDate.now(), random);
        for (int i = 0; i < specs.size(); i++) {
            specs.get(i).tableName = TableSql.uploadTableName(prefix, i + 1);
        }
        // Runs after names are assigned because it only rewrites column codes and links each new
        // spec to an old table name. The new table keeps its own temporary name until runReplace
        // renames it.
        if (replaceRec != null) {
            applyReplaceMapping(specs, parseStoredSpecs(replaceRec.getTablesJson()), replaceRec.getId());
        }

        Chat2biUpload rec = new Chat2biUpload();
        // A dashless UUID serves as the upload id. appendRows, cancel, remove and finishStream all
        // receive this id.
        rec.setId(UUID.randomUUID().toString().replace("-", ""));
        // tables_json is the only place that later calls find table names and columns. appendRows
        // and both finishing paths read it back with parseStoredSpecs.
        rec.setTablesJson(toJson(specsToMaps(specs)));
        rec.setFileNames(joinFileNames(specs));
        rec.setRowCount(0);
        rec.setStatus("uploading");
        rec.setCreateBy(username);
        rec.setCreateTime(new Date());
        rec.setTenantId(tenantId);
        // The record is inserted before any CREATE TABLE runs, so the failure handler below has a
        // persisted record to pass to cleanupRecord.
        uploadDao.insert(rec);

        try (Connection conn = dataSource.getConnection()) {
            // The dialect is chosen from the JDBC product name because the CREATE TABLE text is
            // built per database.
            TableSql.SqlDialect dialect = TableSql.dialectOf(conn.getMetaData().getDatabaseProductName());
            for (UploadSpec spec : specs) {
                try (Statement st = conn.createStatement()) {
                    st.execute(TableSql.createTableSql(dialect, spec.tableName, spec.columns, describeSpec(spec)));
                }
            }
        } catch (SQLException | RuntimeException e) {
            // 建表失败：清理刚插入的上传记录
            log.warn("[chat2bi] 上传建表失败，upload={}：{}", rec.getId(), e.getMessage(), e);
            // The whole record goes to cleanup even if only some tables were created before the
            // failure.
            cleaner.cleanupRecord(rec);
            throw new QuickScopeException(500, "创建数据表失败，请稍后重试或联系管理员（详情见服务端日志）");
        }
        // Zeros mean appendRows queries each table on its first batch. A fresh table returns 0, so
        // the cap check starts from an accurate count.
        rowCounts.put(rec.getId(), new int[specs.size()]);

        // Each returned index is the tableIndex that appendRows expects. rows and cols echo the
        // declared row count and the number of columns kept.
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("uploadId", rec.getId());
        List<Map<String, Object>> tl = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("index", i);
            row.put("file", specs.get(i).fileName);
            row.put("sheet", specs.get(i).sheetName);
            row.put("rows", specs.get(i).rowCount);
            row.put("cols", specs.get(i).columns.size());
            tl.add(row);
        }
        out.put("tables", tl);
        return out;
    }

    /* ===================== 建会话 ===================== */

    /** 解析 files → UploadSpec 列表，只校验，不建表不写库。 */
    @SuppressWarnings("unchecked")
    static List<UploadSpec> parseFiles(Map<String, Object> body) {
        // The expected body shape is files: a list of maps with name and tables, where each table
        // has sheet, rowCount and columns entries of name, type, maxLen and scale. File or table
        // entries that are not maps are skipped silently.
        Object filesObj = body == null ? null : body.get("files");
        if (!(filesObj instanceof List<?>) || ((List<?>) filesObj).isEmpty()) {
            throw new QuickScopeException(400, "没有可上传的文件");
        }
        List<?> files = (List<?>) filesObj;
        // The limit counts raw entries, including ones that are skipped below for not being maps.
        if (files.size() > MAX_FILES) {
            throw new QuickScopeException(400, "一次最多上传 " + MAX_FILES + " 个文件");
        }
        List<UploadSpec> out = new ArrayList<>();
        long totalRows = 0;
        for (Object fo : files) {
            // Non-map file entries and files without a tables list contribute nothing and do not
            // raise an error themselves. If nothing usable remains, the final empty check reports
            // it.
            if (!(fo instanceof Map)) continue;
            Map<String, Object> fm = (Map<String, Object>) fo;
            String fileName = baseFileName(String.valueOf(fm.get("name")));
            Object tablesObj = fm.get("tables");
            if (!(tablesObj instanceof List<?>)) continue;
            int sheetNo = 0;
            for (Object to : (List<?>) tablesObj) {
                if (!(to instanceof Map)) continue;
                Map<String, Object> tm = (Map<String, Object>) to;
                // sheetNo counts only map entries, so a fallback name such as "Sheet2" reflects
                // the sheet's position among the valid sheets of this file.
                sheetNo++;
                UploadSpec spec = new UploadSpec();
                spec.fileName = fileName;
                String sheetName = TableSql.cleanName(str(tm.get("sheet")));
                spec.sheetName = sheetName == null ? "Sheet" + sheetNo : sheetName;
                // A missing or non-numeric rowCount becomes -1 and fails the check for at least
                // one row.
                spec.rowCount = toInt(tm.get("rowCount"), -1);
                if (spec.rowCount < 1) {
                    throw new QuickScopeException(400, "「" + spec.sheetName + "」没有数据行");
                }
                if (spec.rowCount > 50000) {
                    throw new QuickScopeException(400, "「" + spec.sheetName + "」超过 50000 行的上限");
                }
                // The total is summed as a long across all files. Example: seven sheets of 50,000
                // rows each; the seventh brings the total to 350,000 and triggers the error.
                totalRows += spec.rowCount;
                if (totalRows > 300000L) {
                    throw new QuickScopeException(400, "一次上传的总行数超过 300000 行的上限");
                }
                Object colsObj = tm.get("columns");
                if (!(colsObj instanceof List<?>) || ((List<?>) colsObj).isEmpty()) {
                    throw new QuickScopeException(400, "「" + spec.sheetName + "」没有列");
                }
                List<?> cl = (List<?>) colsObj;
                if (cl.size() > MAX_COLUMNS) {
                    throw new QuickScopeException(400, "「" + spec.sheetName + "」超过 " + MAX_COLUMNS + " 列的上限");
                }
                // A column entry that is not a map contributes an empty name. That keeps raw
                // aligned by index with cl, so names.get(i) belongs to column i.
                List<String> raw = new ArrayList<>();
                for (Object co : cl) {
                    raw.add(co instanceof Map ? str(((Map<String, Object>) co).get("name")) : "");
                }
                // uniqueColumnNames resolves empty and duplicate headers into distinct names. The
                // list comes back in the same order and length as raw.
                List<String> names = TableSql.uniqueColumnNames(raw);
                for (int i = 0; i < cl.size(); i++) {
                    Map<String, Object> cm = cl.get(i) instanceof Map ? (Map<String, Object>) cl.get(i) : new HashMap<>();
                    TableSql.ColumnSpec cs = new TableSql.ColumnSpec();
                    // The code depends only on position, so value i of every appended row lands in
                    // this column.
                    cs.col = TableSql.columnCode(i);
                    cs.name = names.get(i);
                    cs.type = TableSql.normalizeType(str(cm.get("type")));
                    // maxLen is clamped to 1–4000, so 9000 becomes 4000, 0 becomes 1, and a
                    // missing value becomes 255. The next line clamps scale to 0–8 with a default
                    // of 0.
                    cs.length = Math.max(1, Math.min(4000, toInt(cm.get("maxLen"), 255)));
                    cs.scale = Math.max(0, Math.min(8, toInt(cm.get("scale"), 0)));
                    spec.columns.add(cs);
                }
                out.add(spec);
                // Checked after each sheet is added and counted across all files, so the 41st
                // sheet raises the error even when it comes from a later file.
                if (out.size() > MAX_TABLES_PER_UPLOAD) {
                    throw new QuickScopeException(400, "一次最多上传 " + MAX_TABLES_PER_UPLOAD + " 张表（工作表）");
                }
            }
        }
        if (out.isEmpty()) {
            throw new QuickScopeException(400, "没有可上传的数据表");
        }
        return out;
    }

    /** 接龙替换：按文件与工作表把新表配到旧表上，沿用旧表的列编号。 */
    static void applyReplaceMapping(List<UploadSpec> specs, List<UploadSpec> oldSpecs, String replaceId) {
        List<String> oldKeys = new ArrayList<>();
        for (UploadSpec old : oldSpecs) oldKeys.add(ColumnDiffer.tableKey(old.fileName, old.sheetName));
        List<String> newKeys = new ArrayList<>();
        for (UploadSpec spec : specs) newKeys.add(ColumnDiffer.tableKey(spec.fileName, spec.sheetName));
        // Tables are matched by their file-and-sheet key. match[i] is an index into oldSpecs for
        // new spec i, or negative when nothing matches.
        int[] match = ColumnDiffer.matchTables(oldKeys, newKeys);
        for (int i = 0; i < specs.size(); i++) {
            UploadSpec spec = specs.get(i);
            // Every spec gets the replaceId, matched or not, because findReplaceId later reads it
            // from any spec to send finishing down the replacement path.
            spec.replaceId = replaceId;
            // For an unmatched sheet, the column count is its highest code, since its codes came
            // from positions in parseFiles.
            spec.maxColumns = spec.columns.size();
            // An unmatched sheet keeps its oldTableName as null. runReplace then treats it as an
            // added table.
            if (match[i] < 0) continue;
            UploadSpec old = oldSpecs.get(match[i]);
            List<String> names = new ArrayList<>();
            for (TableSql.ColumnSpec cs : spec.columns) names.add(cs.name);
            ColumnDiffer.ColumnPlan plan;
            try {
                // planColumns receives the old columns, the highest code number used so far, and
                // the new header names. It returns one code per new column and a new highest
                // number. Storing maxCol in tables_json carries that number into the next
                // replacement.
                plan = ColumnDiffer.planColumns(old.columns, old.maxColumns, names);
            } catch (ColumnDiffer.MappingConflictException e) {
                throw new QuickScopeException(400, "「" + spec.sheetName
                        + "」反复替换后字段编号已用尽，请另存为新的一份");
            }
            for (int i2 = 0; i2 < spec.columns.size(); i2++) {
                // The codes from the plan replace the positional codes, so a column that keeps its
                // header keeps the code the old registration and joins refer to.
                spec.columns.get(i2).col = plan.columnCodes.get(i2);
            }
            spec.maxColumns = plan.maxColumn;
            // Records which old table this temporary table will take over when the replacement
            // finishes.
            spec.oldTableName = old.tableName;
        }
    }

    /** 校验能否被替换：本人、已完成、域/助理还在。 */
    private Chat2biUpload loadReplaceable(String replaceId, String username, Integer tenantId) {
        // A missing or foreign record raises 404 here. runReplace converts that 404 into a 400
        // that suggests saving as a new copy.
        Chat2biUpload old = loadOwnedUpload(replaceId, username, tenantId);
        if (!"ready".equals(old.getStatus())) {
            throw new QuickScopeException(400, "只能替换已经完成的上传");
        }
        // A blank id counts the same as a deleted domain or assistant. Every branch ends with the
        // same message.
        if (isBlank(old.getDomainId()) || isBlank(old.getAssistantId())
                || domainService.getById(old.getDomainId()) == null
                || assistantService.getById(old.getAssistantId()) == null) {
            throw new QuickScopeException(400, "原来的数据已被删除，不能替换，请另存为新的一份");
        }
        return old;
    }

    /** 上传里出现的文件名（去重，保持首次出现顺序）。 */
    private static List<String> distinctFileNames(List<UploadSpec> specs) {
        // LinkedHashSet keeps first-seen order. Example: specs from a.xlsx, a.xlsx and b.csv give
        // [a.xlsx, b.csv].
        Set<String> names = new LinkedHashSet<>();
        for (UploadSpec spec : specs) names.add(spec.fileName);
        return new ArrayList<>(names);
    }

    /** 取得这批上传要替换哪份已有数据（没有则 null）。 */
    private static String findReplaceId(List<UploadSpec> specs) {
        // Returns the first non-empty id. applyReplaceMapping writes the same id onto every spec,
        // so it does not matter which spec supplies it.
        for (UploadSpec spec : specs) if (spec.replaceId != null && !spec.replaceId.isEmpty()) return spec.replaceId;
        return null;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** 一张表的可读描述（文件 - 工作表），建表时一并传入。 */
    private static String describeSpec(UploadSpec spec) {
        // Example: file "sales.xlsx" with sheet "订单" gives "sales.xlsx - 订单".
        return spec.fileName + " - " + spec.sheetName;
    }

    private static String joinFileNames(List<UploadSpec> specs) {
        Set<String> names = new LinkedHashSet<>();
        for (UploadSpec spec : specs) names.add(spec.fileName);
        String joined = String.join(",", names);
        // Only the comma-joined string is cut, so the last name can end partway through. Example:
        // a 1,200-character join keeps its first 1,000 characters.
        if (joined.length() > MAX_FILE_NAMES_LENGTH) joined = joined.substring(0, MAX_FILE_NAMES_LENGTH);
        return joined;
    }

    private static String baseFileName(String raw) {
        String s = raw == null ? "" : raw;
        // Both separators are handled, so "C:\reports\sales.xlsx" and "up/sales.xlsx" both reduce
        // to "sales.xlsx" before cleanName. A name that cleanName returns null for falls back to
        // "上传文件".
        int i = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
        if (i >= 0) s = s.substring(i + 1);
        String name = TableSql.cleanName(s);
        return name == null ? "上传文件" : name;
    }

    /** UploadSpec 列表 → 存进 tables_json 的 Map 列表。 */
    private static List<Map<String, Object>> specsToMaps(List<UploadSpec> specs) {
        // The replacement keys are written only when set. An ordinary upload's tables_json
        // therefore has no oldTable, replaceId or maxCol, and parseStoredSpecs reads their absence
        // as null, null and 0.
        List<Map<String, Object>> out = new ArrayList<>();
        for (UploadSpec spec : specs) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("table", spec.tableName);
            m.put("file", spec.fileName);
            m.put("sheet", spec.sheetName);
            m.put("rows", spec.rowCount);
            if (spec.oldTableName != null) m.put("oldTable", spec.oldTableName);
            if (spec.replaceId != null) m.put("replaceId", spec.replaceId);
            if (spec.maxColumns > 0) m.put("maxCol", spec.maxColumns);
            List<Map<String, Object>> cols = new ArrayList<>();
            for (TableSql.ColumnSpec cs : spec.columns) {
                Map<String, Object> cm = new LinkedHashMap<>();
                cm.put("col", cs.col);
                cm.put("name", cs.name);
                cm.put("type", cs.type);
                cm.put("len", cs.length);
                cm.put("scale", cs.scale);
                cols.add(cm);
            }
            m.put("cols", cols);
            out.add(m);
        }
        return out;
    }

    /** 上传记录里存的 tables_json → UploadSpec 列表（specsToMaps 的反向）。 */
    @SuppressWarnings("unchecked")
    static List<UploadSpec> parseStoredSpecs(String json) {
        List<UploadSpec> out = new ArrayList<>();
        // Blank or null JSON gives an empty list. Callers treat an empty list as "no tables".
        if (json == null || json.trim().isEmpty()) return out;
        try {
            List<?> tables = mapper.readValue(json, List.class);
            for (Object to : tables) {
                Map<String, Object> m = (Map<String, Object>) to;
                String table = str(m.get("table"));
                // Entries whose table name fails isValidTableName are dropped. Every returned
                // spec's name has passed that check before any caller concatenates it into SQL.
                if (!TableSql.isValidTableName(table)) continue;
                UploadSpec spec = new UploadSpec();
                spec.tableName = table;
                spec.fileName = str(m.get("file"));
                spec.sheetName = str(m.get("sheet"));
                spec.rowCount = toInt(m.get("rows"), 0);
                String old = str(m.get("oldTable"));
                // An invalid old table name is read as no pairing, so runReplace treats the table
                // as added.
                spec.oldTableName = TableSql.isValidTableName(old) ? old : null;
                String rid = str(m.get("replaceId"));
                spec.replaceId = rid.isEmpty() ? null : rid;
                spec.maxColumns = toInt(m.get("maxCol"), 0);
                Object colsObj = m.get("cols");
                if (colsObj instanceof List<?>) {
                    for (Object co : (List<Object>) colsObj) {
                        Map<String, Object> cm = (Map<String, Object>) co;
                        TableSql.ColumnSpec cs = new TableSql.ColumnSpec();
                        cs.col = str(cm.get("col"));
                        cs.name = str(cm.get("name"));
                        // Stored len and scale are taken as written. They were already clamped
                        // when the spec first went through parseFiles.
                        cs.type = TableSql.normalizeType(str(cm.get("type")));
                        cs.length = toInt(cm.get("len"), 255);
                        cs.scale = toInt(cm.get("scale"), 0);
                        spec.columns.add(cs);
                    }
                }
                out.add(spec);
            }
        } catch (Exception e) {
            // Any parse or cast error stops the loop here. The specs read before the error are
            // still returned.
            log.warn("[chat2bi] 解析上传表清单失败：{}", e.getMessage());
        }
        return out;
    }

    /* ===================== 送数据 ===================== */

    @Override
    public Map<String, Object> appendRows(String uploadId, int tableIndex, List<List<Object>> rows,
                                          String username, Integer tenantId) {
        // Checks run in this order: ownership, status uploading, tableIndex within the stored
        // specs, batch size of 1 to 2,000 rows, and then, under the upload's lock, the row cap and
        // the insert. The result gives the rows accepted, the values written as NULL after failed
        // conversion, and the running total.
        final Chat2biUpload rec = loadOwnedUpload(uploadId, username, tenantId);
        if (!"uploading".equals(rec.getStatus())) {
            throw new QuickScopeException(400, "这次上传已结束，不能再追加数据");
        }
        List<UploadSpec> specs = parseStoredSpecs(rec.getTablesJson());
        if (tableIndex < 0 || tableIndex >= specs.size()) {
            throw new QuickScopeException(400, "数据表序号不正确");
        }
        if (rows == null || rows.isEmpty()) {
            throw new QuickScopeException(400, "没有数据行");
        }
        if (rows.size() > 2000) {
            throw new QuickScopeException(400, "每批最多 2000 行");
        }
        final UploadSpec spec = specs.get(tableIndex);

        // This is the same monitor finishStream holds while finishing, so a batch cannot be
        // inserted into a table while its upload is being finalized.
        Object lock = locks.computeIfAbsent(rec.getId(), k -> new Object());
        synchronized (lock) {
            // computeIfAbsent covers a counter that is missing, for example after a service
            // restart. The new array is sized from tables_json.
            int[] counts = rowCounts.computeIfAbsent(rec.getId(), k -> new int[specs.size()]);
            int cur = counts.length > tableIndex ? counts[tableIndex] : 0;
            // A zero in memory triggers a COUNT(*) on the table. A lost counter therefore recovers
            // from the data already written; countRows gives 0 if the query fails.
            if (cur == 0) {
                cur = countRows(spec.tableName);
            }
            int declared = spec.rowCount;
            // Example: declared 3,000, already loaded 2,000, batch of 1,500. 3,500 is over 3,000,
            // so the whole batch is rejected before any row is inserted.
            if (cur + rows.size() > Math.min(declared, 50000)) {
                throw new QuickScopeException(400, "数据行数超过了声明的行数，请重新上传");
            }
            int[] bad = {0};
            try (Connection conn = dataSource.getConnection()) {
                // With auto-commit off, a batch commits or rolls back as a whole. The original
                // mode is restored in finally before the connection is closed.
                boolean auto = conn.getAutoCommit();
                conn.setAutoCommit(false);
                try {
                    insertRows(conn, spec, rows, bad);
                    conn.commit();
                } catch (SQLException | RuntimeException e) {
                    try {
                        conn.rollback();
                    } catch (SQLException ignored) {
                    }
                    throw e;
                } finally {
                    try {
                        conn.setAutoCommit(auto);
                    } catch (SQLException ignored) {
                    }
                }
            } catch (QuickScopeException e) {
                // A QuickScopeException from insertRows, such as a row with too many values, is
                // rethrown by the inner handler after rollback. This catch keeps its 400 code
                // instead of letting the generic handler turn it into a 500.
                throw e;
            } catch (SQLException | RuntimeException e) {
                log.warn("[chat2bi] 上传写入数据失败，upload={} table={}：{}", rec.getId(), spec.tableName, e.getMessage(), e);
                throw new QuickScopeException(500, "写入数据失败，请重新上传（详情见服务端日志）");
            }
            // The counter moves only after a successful commit. A failed batch leaves it
            // unchanged, so the same batch can be sent again.
            if (counts.length > tableIndex) counts[tableIndex] = cur + rows.size();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("accepted", rows.size());
            out.put("bad", bad[0]);
            out.put("loaded", cur + rows.size());
            return out;
        }
    }

    /** 按建表时的列批量写入；列数多于建表时的行直接拒绝，转换失败的值记为坏值并写 NULL。 */
    static void insertRows(Connection conn, UploadSpec spec, List<List<Object>> rows, int[] bad)
            throws SQLException {
        // Example with three declared columns: a row [a, b] binds a, b and NULL, while a row of
        // four values aborts the whole batch. bad is a one-element array so the caller can read
        // the count back.
        int declared = spec.columns.size();
        try (PreparedStatement ps = conn.prepareStatement(TableSql.insertSql(spec.tableName, spec.columns))) {
            for (List<Object> row : rows) {
                if (row == null || row.size() > declared) {
                    throw new QuickScopeException(400, "数据列数与建表时不一致，请重新上传");
                }
                for (int i = 0; i < declared; i++) {
                    TableSql.ColumnSpec cs = spec.columns.get(i);
                    Object value = TableSql.convertValue(cs, i < row.size() ? row.get(i) : null);
                    // convertValue returns the INVALID marker for a value it cannot convert to the
                    // column type. That value is counted and written as NULL instead of failing
                    // the row.
                    if (value == TableSql.INVALID) {
                        bad[0]++;
                        value = null;
                    }
                    if (value == null) {
                        // setNull needs a JDBC type, which sqlType derives from the column spec.
                        ps.setNull(i + 1, TableSql.sqlType(cs));
                    } else {
                        ps.setObject(i + 1, value);
                    }
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private int countRows(String table) {
        try (Connection conn = dataSource.getConnection()) {
            return (int) countTableRows(conn, table);
        } catch (SQLException | RuntimeException e) {
            // Failures are logged and reported as 0. appendRows then treats the table as empty for
            // its cap check.
            log.warn("[chat2bi] 统计上传表 {} 行数失败：{}", table, e.getMessage());
            return 0;
        }
    }

    /** 统计表的行数。 */
    static long countTableRows(Connection conn, String table) throws SQLException {
        // Identifiers cannot be bound as parameters, so the name goes through checkedTableName
        // before concatenation. The long is cast to int by callers.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + checkedTableName(table))) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /** 拼进 SQL 前校验表名。 */
    private static String checkedTableName(String table) {
        // Throws IllegalArgumentException, a RuntimeException, so it lands in the callers'
        // SQLException-or-RuntimeException handlers.
        if (!TableSql.isValidTableName(table)) throw new IllegalArgumentException("非法表名");
        return table;
    }

    /* ===================== 取消 / 删除 ===================== */

    @Override
    public void cancel(String uploadId, String username, Integer tenantId) {
        // An unknown or null id returns silently, so a repeated cancel does nothing. A ready
        // upload must go through remove, and one being finished gets 409.
        requireUsername(username);
        final Chat2biUpload rec = uploadId == null ? null : uploadDao.get(uploadId.trim());
        if (rec == null) return;
        checkOwner(rec, username, tenantId);
        // A ready upload owns a domain and an assistant, which cancel does not remove. That is why
        // such uploads are sent to remove.
        if ("ready".equals(rec.getStatus())) {
            throw new QuickScopeException(400, "这份上传已经完成，请用「删除」清理");
        }
        if (inProgressIds.contains(rec.getId())) {
            throw new QuickScopeException(409, "正在完成中，暂时不能取消");
        }
        // 清掉这份上传的行数记录和锁
        rowCounts.remove(rec.getId());
        locks.remove(rec.getId());
        cleaner.cleanupRecord(rec);
    }

    @Override
    public void remove(String uploadId, String username, Integer tenantId) {
        requireUsername(username);
        // Unlike cancel, a missing or foreign record raises 404 here. Any status may be removed
        // unless a finish or a replacement currently holds the id.
        Chat2biUpload rec = loadOwnedUpload(uploadId, username, tenantId);
        if (inProgressIds.contains(rec.getId())) {
            throw new QuickScopeException(409, "正在完成中，暂时不能删除");
        }
        // 清掉这份上传的行数记录和锁
        rowCounts.remove(rec.getId());
        locks.remove(rec.getId());
        // 有数据域就删数据域，否则删助理；之后清理上传记录
        if (rec.getDomainId() != null && !rec.getDomainId().isEmpty() && domainService.getById(rec.getDomainId()) != null) {
            // Deletes the domain when it still exists. Otherwise only the assistant id is removed.
            // In both branches the record is read again afterwards and cleaned only if it still
            // exists.
            domainService.removeById(rec.getDomainId());
            if (uploadDao.get(rec.getId()) != null) cleaner.cleanupRecord(uploadDao.get(rec.getId()));
        } else {
            if (rec.getAssistantId() != null && !rec.getAssistantId().isEmpty()) assistantService.removeById(rec.getAssistantId());
            if (uploadDao.get(rec.getId()) != null) cleaner.cleanupRecord(uploadDao.get(rec.getId()));
        }
    }

    /* ===================== 找同名已有数据 ===================== */

    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public List<Map<String, Object>> findSame(List<String> names, String username, Integer tenantId) {
        // Returns up to five ready uploads of this user and tenant whose set of file names equals
        // the requested one, newest first. Each entry carries its tables, sheet names, row counts
        // and column names.
        requireUsername(username);
        List<Map<String, Object>> out = new ArrayList<>();
        List<String> want = new ArrayList<>();
        if (names != null) {
            for (String n : names) {
                // Names are normalized with baseFileName, the same function applied when specs
                // were stored, so "dir/sales.xlsx" matches a stored "sales.xlsx".
                if (!isBlank(n)) want.add(baseFileName(n));
            }
        }
        // An empty list, or more names than MAX_FILES (5), returns an empty result instead of an
        // error.
        if (want.isEmpty() || want.size() > MAX_FILES) return out;
        List<Chat2biUpload> mine;
        // A missing record table also yields an empty result here, unlike begin, which reports it.
        try { mine = uploadDao.listByUser(username); } catch (BadSqlGrammarException e) { return out; }
        if (mine == null) return out;
        // 最近的在前
        List<Chat2biUpload> sorted = new ArrayList<>(mine);
        // A null createTime counts as 0, so such records sort to the end.
        sorted.sort((a, b) -> {
            long ta = a.getCreateTime() == null ? 0 : a.getCreateTime().getTime();
            long tb = b.getCreateTime() == null ? 0 : b.getCreateTime().getTime();
            return Long.compare(tb, ta);
        });
        for (Chat2biUpload u : sorted) {
            if (!"ready".equals(u.getStatus())) continue;
            if (!username.equals(u.getCreateBy())) continue;
            // 只看本人、本租户的上传
            if (!tenantMatches(u.getTenantId(), tenantId)) continue;
            // Uploads whose tables_json is empty or unreadable are skipped.
            List<UploadSpec> specs = parseStoredSpecs(u.getTablesJson());
            if (specs.isEmpty()) continue;
            List<String> files = distinctFileNames(specs);
            // Compares the stored distinct names with the requested ones using the same
            // ColumnDiffer.sameFiles check that begin applies to a replacement.
            if (!ColumnDiffer.sameFiles(files, want)) continue;
            Chat2biDomain domain = isBlank(u.getDomainId()) ? null : domainService.getById(u.getDomainId());
            Chat2biAssistant asst = isBlank(u.getAssistantId()) ? null : assistantService.getById(u.getAssistantId());
            // Uploads whose domain or assistant is gone are skipped, the same rule loadReplaceable
            // enforces.
            if (domain == null || asst == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("uploadId", u.getId());
            // The assistant name is preferred, and the domain name is used when the assistant name
            // is blank.
            m.put("name", isBlank(asst.getName()) ? domain.getName() : asst.getName());
            m.put("createTime", u.getCreateTime() == null ? "" : LocalDateTime.ofInstant(
                    u.getCreateTime().toInstant(), ZoneId.systemDefault()).format(TIMESTAMP_FORMAT));
            m.put("files", files);
            m.put("assistantId", asst.getId());
            m.put("domainId", domain.getId());
            List<Map<String, Object>> tl = new ArrayList<>();
            for (UploadSpec spec : specs) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("file", spec.fileName);
                t.put("sheet", spec.sheetName);
                t.put("rows", spec.rowCount);
                List<String> cn = new ArrayList<>();
                for (TableSql.ColumnSpec cs : spec.columns) cn.add(cs.name);
                t.put("cols", cn);
                t.put("table", spec.tableName);
                tl.add(t);
            }
            m.put("tables", tl);
            out.add(m);
            // Stops after five matches; the list is already newest first.
            if (out.size() >= 5) break;
        }
        return out;
    }

    /* ===================== 接龙替换 ===================== */

    /** 替换入口守卫：同一份旧数据同一时刻只跑一轮，完成/取消/替换不能互相穿插。 */
    private void replaceGuarded(Chat2biUpload temp, List<UploadSpec> specs, String replaceId, String username,
                                Integer tenantId, Set<String> roles, BiConsumer<String, Object> emitter) {
        // The lock is keyed by the old upload's id, not the temporary one. While it is held,
        // cancel and remove of the old upload get 409, and begin refuses another replacement of
        // it.
        if (!inProgressIds.add(replaceId)) {
            throw new QuickScopeException(409, "这份数据正在被替换或整理，请稍候");
        }
        // switched[0] becomes true once every rename succeeded. switched[1] becomes true when the
        // rollback of a failed rename could not restore every name.
        boolean[] switched = {false, false};
        try {
            runReplace(temp, specs, replaceId, username, tenantId, roles, emitter, switched);
        } catch (RuntimeException e) {
            /* 替换失败：清掉这次的临时上传。数据表已切换或回滚没完成时只删记录，不动数据表。 */
            rowCounts.remove(temp.getId());
            // When the rollback is incomplete, only the temporary record row is deleted, so the
            // tables are left for an administrator. When nothing was switched, cleanupRecord
            // removes the record together with its tables. After a successful switch, the
            // temporary tables now carry the old names, so again only the record row goes.
            if (switched[1]) {
                try {
                    uploadDao.deleteById(temp.getId());
                } catch (RuntimeException deleteFailure) {
                    log.error("[chat2bi] 替换回滚失败后删除临时上传记录 {} 失败：{}",
                            temp.getId(), deleteFailure.getMessage());
                }
            } else if (!switched[0]) {
                // The record is read again so cleanup sees its current stored state rather than
                // the in-memory copy.
                Chat2biUpload latest = uploadDao.get(temp.getId());
                if (latest != null) cleaner.cleanupRecord(latest);
            } else {
                try {
                    uploadDao.deleteById(temp.getId());
                } catch (RuntimeException deleteFailure) {
                    log.warn("[chat2bi] 替换失败后删除临时上传记录 {} 失败：{}",
                            temp.getId(), deleteFailure.getMessage());
                }
            }
            // The original exception is rethrown, so the caller receives the step-specific message
            // and code.
            throw e;
        } finally {
            // Released in finally, so a failed replacement does not block the next attempt on the
            // same data.
            inProgressIds.remove(replaceId);
        }
    }

    /* ===================== 接龙替换：完成阶段 ===================== */

    /**
     * 接龙替换：把临时表换到旧表名下，沿用原来的数据域、助理与表说明，
     * 再更新表注册、清理失效的关联并为新增的表推断关联。
     *
     * @param temp 这次上传的临时记录
     * @param specs 临时表清单
     * @param replaceId 要替换的旧上传 id
     * @param username 当前用户
     * @param tenantId 租户号
     * @param roles 当前用户角色
     * @param emitter 进度回调：step / done
     * @param switched [0] 数据表已切换；[1] 改名回滚没能完成
     */
    private void runReplace(Chat2biUpload temp, List<UploadSpec> specs, String replaceId, String username,
                            Integer tenantId, Set<String> roles, BiConsumer<String, Object> emitter,
                            boolean[] switched) {
        // One tracker per run. Steps follow the same sequence as finishUpload (check, sync, scope,
        // understand, relations, suggest, review), followed by one done event.
        StepTracker steps = new StepTracker(emitter);

        steps.start("check", "校验上传数据");
        Chat2biUpload old;
        long total = 0;
        try {
            // Checked again at finish time because the old upload, its domain or its assistant can
            // be deleted between begin and finish.
            old = loadReplaceable(replaceId, username, tenantId);
        } catch (QuickScopeException e) {
            // 原数据中途被删时报 400，提示另存为新的一份
            QuickScopeException m = e.getCode() == 404
                    ? new QuickScopeException(400, "原来的数据已被删除，不能替换，请另存为新的一份") : e;
            steps.report("check", "校验上传数据", "fail", m.getMessage());
            throw m;
        }
        try (Connection conn = dataSource.getConnection()) {
            for (UploadSpec spec : specs) {
                // Actual counts replace the declared ones. Unlike finishUpload, which drops empty
                // tables, an empty sheet here fails the whole replacement.
                spec.rowCount = (int) countTableRows(conn, spec.tableName);
                if (spec.rowCount <= 0) {
                    steps.report("check", "校验上传数据", "fail", "「" + spec.sheetName + "」没有读到数据行");
                    throw new QuickScopeException(400,
                            "「" + spec.sheetName + "」没有读到数据行，请重新上传");
                }
                total += spec.rowCount;
            }
        } catch (SQLException | RuntimeException e) {
            // QuickScopeException is a RuntimeException, so the 400 raised inside the loop would
            // otherwise be turned into a 500.
            if (e instanceof QuickScopeException) throw (QuickScopeException) e;
            log.warn("[chat2bi] 替换上传校验失败，upload={}：{}", temp.getId(), e.getMessage(), e);
            steps.report("check", "校验上传数据", "fail", "读取上传的数据失败，请重新上传");
            throw new QuickScopeException(500, "读取上传的数据失败，请重新上传（详情见服务端日志）");
        }
        steps.report("check", "校验上传数据", "done", specs.size() + " 张表，共 " + total + " 行");

        steps.start("sync", "对比原数据结构");
        // Reads the old upload's specs. Each new spec's oldTableName is looked up in this list by
        // table name.
        final List<UploadSpec> oldSpecs = parseStoredSpecs(old.getTablesJson());
        Map<String, UploadSpec> oldByTable = new LinkedHashMap<>();
        for (UploadSpec o : oldSpecs) oldByTable.put(o.tableName, o);
        Chat2biDomain domain = domainService.getById(old.getDomainId());
        Chat2biAssistant assistant = assistantService.getById(old.getAssistantId());
        if (domain == null || assistant == null) {
            steps.report("sync", "对比原数据结构", "fail", "原来的数据已被删除");
            throw new QuickScopeException(400, "原来的数据已被删除，不能替换，请另存为新的一份");
        }
        Map<String, Chat2biTable> regByName = new HashMap<>();
        // Existing registrations are loaded by physical table name. Labels, column settings and
        // sort order are taken from them.
        List<Chat2biTable> regs = tableService.listByDomain(domain.getId());
        int maxSort = 0;
        Set<String> usedLabels = new LinkedHashSet<>();
        if (regs != null) {
            for (Chat2biTable t : regs) {
                regByName.put(t.getName(), t);
                // maxSort ends one past the highest existing sortNo. Example: sortNos 0, 1 and 4
                // give 5, so new registrations sort after existing ones.
                maxSort = Math.max(maxSort, t.getSortNo() == null ? 0 : t.getSortNo() + 1);
                // Labels are lowercased to match the case-insensitive uniqueness check in
                // resolveLabel.
                if (t.getLabel() != null) usedLabels.add(t.getLabel().toLowerCase(Locale.ROOT));
            }
        }
        // 新表按上传时记下的旧表名配对
        List<UploadSpec> fin = new ArrayList<>();  // 换完之后的表清单
        List<UploadSpec[]> pairs = new ArrayList<>();  // {新表, 旧表} 改名把旧名让给新表
        List<UploadSpec> added = new ArrayList<>();
        List<UploadSpec> removed = new ArrayList<>();
        Set<String> pairedOld = new LinkedHashSet<>();
        for (UploadSpec spec : specs) {
            UploadSpec o = spec.oldTableName == null ? null : oldByTable.get(spec.oldTableName);
            // f is the table as it will look after the switch. It shares its columns list with
            // spec, and takes the old name when paired.
            UploadSpec f = new UploadSpec();
            f.fileName = spec.fileName;
            f.sheetName = spec.sheetName;
            f.rowCount = spec.rowCount;
            f.columns = spec.columns;
            f.maxColumns = spec.maxColumns;
            // add() fails if an earlier spec already claimed this old table. The later spec then
            // becomes an added table under its temporary name.
            if (o != null && pairedOld.add(o.tableName)) {
                f.tableName = o.tableName;
                pairs.add(new UploadSpec[] { spec, o });
            } else {
                f.tableName = spec.tableName;
                added.add(f);
            }
            fin.add(f);
        }
        // Old tables that no new spec claimed are dropped after the switch, and their
        // registrations are removed.
        for (UploadSpec o : oldSpecs) {
            if (!pairedOld.contains(o.tableName)) removed.add(o);
        }
        Map<String, Object> change = new LinkedHashMap<>();
        List<Map<String, Object>> replacedL = new ArrayList<>();
        List<Map<String, Object>> addedCols = new ArrayList<>();
        List<Map<String, Object>> removedCols = new ArrayList<>();
        Map<String, List<String>> removedKeysById = new HashMap<>();  // 表 id → 被删掉的列，用来清理失效的表间关联
        for (UploadSpec[] pr : pairs) {
            UploadSpec spec = pr[0];
            UploadSpec o = pr[1];
            Chat2biTable reg = regByName.get(o.tableName);
            // Prefers the registered label, otherwise the file name without extension joined to
            // the sheet with "·". Example: "sales.xlsx" and "订单" give "sales·订单".
            String label = reg != null && !isBlank(reg.getLabel()) ? reg.getLabel()
                    : stripExtension(spec.fileName) + "·" + spec.sheetName;
            replacedL.add(tableEntry(label, spec, spec.rowCount));
            // diff.removed holds the display names for the summary. diff.removedKeys holds the
            // column keys that pruneJoins needs to drop joins on deleted columns.
            ColumnDiffer.ColumnDiff diff = ColumnDiffer.diffColumns(o.columns, spec.columns);
            if (!diff.added.isEmpty()) addedCols.add(columnEntry(label, diff.added));
            if (!diff.removed.isEmpty()) {
                removedCols.add(columnEntry(label, diff.removed));
                // Only tables with a registration are tracked, because joins reference
                // registration ids.
                if (reg != null) removedKeysById.put(reg.getId(), diff.removedKeys);
            }
        }
        List<Map<String, Object>> addedT = new ArrayList<>();
        for (UploadSpec f : added) addedT.add(tableEntry(stripExtension(f.fileName) + "·" + f.sheetName, f, f.rowCount));
        List<Map<String, Object>> removedT = new ArrayList<>();
        for (UploadSpec o : removed) {
            Chat2biTable reg = regByName.get(o.tableName);
            String label = reg != null && !isBlank(reg.getLabel()) ? reg.getLabel()
                    : stripExtension(o.fileName) + "·" + o.sheetName;
            removedT.add(tableEntry(label, o, o.rowCount));
        }
        // The summary built here goes into the done event under "replace", followed later by the
        // relation counts.
        change.put("replaced", replacedL);
        change.put("addedTables", addedT);
        change.put("removedTables", removedT);
        change.put("addedCols", addedCols);
        change.put("removedCols", removedCols);
        steps.report("sync", "对比原数据结构", "done",
                "替换 " + pairs.size() + " 张表，新增 " + added.size() + " 张，删除 " + removed.size() + " 张");

        steps.start("scope", "切换数据");
        /* 每次替换用新的备份表名前缀。 */
        final String backupPrefix = TableSql.newTablePrefix(LocalDate.now(), random);
        // Backup names that were actually created. Once the switch succeeds, these tables are
        // dropped.
        List<String> backups = new ArrayList<>();
        // Every successful rename is appended in order, so rollbackRenames can undo them from the
        // last one back.
        List<String[]> renamed = new ArrayList<>();  // {原名, 现名}，回滚就是倒着改回来
        try (Connection conn = dataSource.getConnection()) {
            TableSql.SqlDialect dialect = TableSql.dialectOf(conn.getMetaData().getDatabaseProductName());
            // Every temporary table is checked before the first rename. A missing one reaches the
            // outer handler, whose "original unchanged" message is accurate because nothing has
            // been renamed yet.
            for (UploadSpec[] pr : pairs) {
                if (!Chat2biSysTables.tableExists(conn, pr[0].tableName)) {
                    throw new IllegalStateException("临时表不存在：" + pr[0].tableName);
                }
            }
            try {
                // Worked example with two pairs: old o1 becomes bak1, temporary t1 becomes o1, old
                // o2 becomes bak2, and then renaming t2 to o2 fails. The rollback renames bak2
                // back to o2, o1 back to t1, and bak1 back to o1.
                for (int i = 0; i < pairs.size(); i++) {
                    UploadSpec[] pr = pairs.get(i);
                    // An old table that no longer exists is not backed up. The temporary table
                    // simply takes its name.
                    if (Chat2biSysTables.tableExists(conn, pr[1].tableName)) {
                        String bak = TableSql.backupTableName(backupPrefix, i + 1);
                        renameTable(conn, dialect, pr[1].tableName, bak);
                        renamed.add(new String[] { pr[1].tableName, bak });
                        backups.add(bak);
                    }
                    // Added tables are not renamed; they stay under their temporary names, which
                    // fin already records.
                    renameTable(conn, dialect, pr[0].tableName, pr[1].tableName);
                    renamed.add(new String[] { pr[0].tableName, pr[1].tableName });
                }
            } catch (SQLException | RuntimeException e) {
                log.warn("[chat2bi] 替换上传改名失败，开始回滚，replace={} temp={}：{}",
                        replaceId, temp.getId(), e.getMessage(), e);
                // Uses the same connection and dialect. The outcome decides both the message and
                // how replaceGuarded cleans up.
                boolean clean = rollbackRenames(conn, dialect, renamed, replaceId);
                /* 回滚没能完成时记下来，失败处理时就只删临时记录、不再动数据表。 */
                switched[1] = !clean;
                // Both messages go back with code 500. Only the wording tells the user whether the
                // original data is intact.
                String msg = clean
                        ? "替换失败，原数据未改动，请稍后重试或联系管理员（详情见服务端日志）"
                        : "替换失败，且自动恢复没有完成，请立即联系管理员处理（详情见服务端日志）";
                steps.report("scope", "切换数据", "fail", clean ? "替换失败，原数据未改动" : "替换失败，需要管理员处理");
                throw new QuickScopeException(500, msg);
            }
            // Set only after every rename succeeded. From here on a failure must not remove tables
            // listed in the temporary record, since those tables now hold the live data.
            switched[0] = true;
            // 删掉备份表和不再需要的旧表；删不掉的登记下来（dropfail）等待清理
            List<String> toDrop = new ArrayList<>(backups);
            // Old tables that lost their pairing are dropped together with the backups. Added
            // tables keep their temporary names and are not in this list.
            for (UploadSpec o : removed) toDrop.add(o.tableName);
            List<String> leftover = new ArrayList<>();
            for (String table : toDrop) {
                try (Statement st = conn.createStatement()) {
                    st.execute(TableSql.dropTableSql(table));
                } catch (SQLException | RuntimeException e) {
                    leftover.add(table);
                    log.warn("[chat2bi] 替换上传：删除备份 / 旧表 {} 失败（不影响替换结果，已登记待清理）：{}", table, e.getMessage());
                }
            }
            // Tables that could not be dropped are stored as a dropfail record, which cleanupStale
            // retries later.
            if (!leftover.isEmpty()) recordLeftoverTables(leftover, username, tenantId);
        } catch (SQLException | RuntimeException e) {
            // Passes on the 500 that the rename-failure branch raised. Only other failures get the
            // "original unchanged" message here.
            if (e instanceof QuickScopeException) throw (QuickScopeException) e;
            log.warn("[chat2bi] 替换上传切换数据表失败（未改动旧表），replace={}：{}", replaceId, e.getMessage(), e);
            steps.report("scope", "切换数据", "fail", "替换失败，原数据未改动");
            throw new QuickScopeException(500, "替换失败，原数据未改动，请稍后重试或联系管理员（详情见服务端日志）");
        }

        // The old record is rewritten in place from fin, so its id, domain and assistant stay the
        // same. The temporary record is deleted right after.
        old.setTablesJson(toJson(specsToMaps(fin)));
        old.setFileNames(joinFileNames(fin));
        // Clamped to Integer.MAX_VALUE before the narrowing cast. The sum of per-table counts is
        // kept in a long.
        old.setRowCount((int) Math.min(Integer.MAX_VALUE, total));
        uploadDao.updateReplace(old);
        uploadDao.deleteById(temp.getId());
        /* 临时上传已删除，清掉它的行数记录和锁 */
        rowCounts.remove(temp.getId());
        locks.remove(temp.getId());
        // Clears cached dictionary data of the default datasource because the tables behind it
        // were just replaced.
        DictHelper.clearCache(DEFAULT_DATASOURCE);
        Set<String> removedIds = new LinkedHashSet<>();
        Set<String> newIds = new LinkedHashSet<>();
        try {
            for (UploadSpec[] pr : pairs) {
                UploadSpec spec = pr[0];
                Chat2biTable reg = regByName.get(pr[1].tableName);
                // A paired old table that had no registration gets a new one under its old name,
                // looked up in fin. It counts as new for relation inference.
                if (reg == null) {
                    UploadSpec f = findFinByTable(fin, pr[1].tableName);
                    newIds.add(saveTableRegistration(domain, f, fin, usedLabels, maxSort++, username, tenantId).getId());
                    continue;
                }
                // Keeps the existing per-column settings where the column code survives. New codes
                // get defaults from columnsJson.
                reg.setColumnsJson(mergeColumnsJson(reg.getColumnsJson(), spec));
                reg.setUpdateBy(username);
                tableService.edit(reg);
            }
            for (UploadSpec o : removed) {
                Chat2biTable reg = regByName.get(o.tableName);
                if (reg != null) {
                    tableService.removeById(reg.getId());
                    removedIds.add(reg.getId());
                }
            }
            for (UploadSpec f : added) {
                newIds.add(saveTableRegistration(domain, f, fin, usedLabels, maxSort++, username, tenantId).getId());
            }
        } catch (RuntimeException e) {
            // At this point the data is already switched and cannot be switched back. The error
            // goes out as a 500, and replaceGuarded then deletes only the temporary record because
            // switched[0] is true.
            log.error("[chat2bi] 替换上传：数据表已切换，但更新注册表失败，replace={}：{}", replaceId, e.getMessage(), e);
            steps.report("scope", "切换数据", "fail", "数据已替换，但更新表注册失败，请联系管理员");
            throw new QuickScopeException(500, "数据已替换，但更新表注册失败，请联系管理员（详情见服务端日志）");
        }
        steps.report("scope", "切换数据", "done", "已替换 " + pairs.size() + " 张表");

        steps.start("understand", "AI 理解业务");
        // Replacement keeps the old labels and column descriptions, so the AI step is reported as
        // skipped without calling the enricher.
        steps.report("understand", "AI 理解业务", "skip", "替换数据沿用原来的表说明与字段说明");

        steps.start("relations", "整理表之间的关联");
        List<Map<String, Object>> review = new ArrayList<>();
        int removedRel = 0;
        String relNote = "";
        try {
            // 去掉指向已删除的表或列的关联
            List<Map<String, Object>> joins = parseJsonList(domain.getJoinsJson());
            // pruneJoins drops joins that touch removed registrations or removed columns. Example:
            // 5 stored joins with 3 kept gives removedRel 2.
            List<Map<String, Object>> kept = ColumnDiffer.pruneJoins(joins, removedIds, removedKeysById);
            removedRel = joins.size() - kept.size();
            // Re-read after registrations changed. Inference then runs only when something new was
            // registered and the domain has at least two tables.
            List<Chat2biTable> now = tableService.listByDomain(domain.getId());
            // 只为新增的表推断关联
            if (!newIds.isEmpty() && now != null && now.size() >= 2) {
                try {
                    ColumnPairing.ColumnProfiler sp = new UploadColumnProfiler(now);
                    // Candidates are built from fin, so paired tables are found under their old
                    // names, which match their registrations.
                    List<ColumnPairing.JoinCandidate> rels = ColumnPairing.findJoinCandidates(
                            buildRelationCandidates(now, fin), sp, 40);
                    // Join ids are base plus a counter, for example base and base+1. They are
                    // unique within this run.
                    long base = System.currentTimeMillis();
                    int auto = 0;
                    for (ColumnPairing.JoinCandidate rel : rels) {
                        // Candidates between two tables that were already registered are skipped,
                        // so existing relations stay as pruned.
                        if (!newIds.contains(rel.left.tableId) && !newIds.contains(rel.right.tableId)) continue;
                        // kept already holds surviving joins, so they count toward MAX_JOINS (30).
                        // Surplus high-confidence candidates go to review while fewer than
                        // MAX_REVIEW_ITEMS (4) are held.
                        if ("high".equals(rel.confidence) && kept.size() < MAX_JOINS) {
                            Map<String, Object> j = new LinkedHashMap<>();
                            j.put("id", base + auto++);
                            j.put("left", rel.left.tableId);
                            j.put("right", rel.right.tableId);
                            j.put("leftCol", rel.left.col);
                            j.put("rightCol", rel.right.col);
                            j.put("type", "LEFT JOIN");
                            kept.add(j);
                        } else if (review.size() < MAX_REVIEW_ITEMS) {
                            review.add(relationSuggestion(rel));
                        }
                    }
                    // The note counts only joins that were added automatically. Suggestions
                    // waiting for review are not included.
                    relNote = auto > 0
                            ? "为新增的表自动关联 " + auto + " 处"
                            : "新增的表没有发现明显的关联";
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 替换上传：推断新增表的关系失败：{}", e.getMessage(), e);
                    relNote = "没能推断新增表的关联，可在语义建模里手动添加";
                }
            }
            // The patch carries only the id and joinsJson. It is written even when nothing was
            // pruned or added.
            Chat2biDomain patch = new Chat2biDomain();
            patch.setId(domain.getId());
            patch.setJoinsJson(toJson(kept));
            domainService.edit(patch);
            steps.report("relations", "整理表之间的关联", "done",
                    (removedRel > 0 ? "移除了 " + removedRel + " 处失效的关联" : "原有关联不变")
                            + (relNote.isEmpty() ? "" : "；" + relNote));
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 替换上传：整理关系失败：{}", e.getMessage(), e);
            steps.report("relations", "整理表之间的关联", "fail", "整理关联失败，可在语义建模里检查");
            // relNote is overwritten, so the done event carries the failure note rather than a
            // partial one.
            relNote = "整理关联失败，请在语义建模里检查";
        }
        change.put("removedRelations", removedRel);
        change.put("relationNote", relNote);

        steps.start("suggest", "准备推荐需求");
        try {
            // reportService is optional and lazily injected, so it may be absent. Its absence and
            // any failure both count as a skip.
            if (reportService == null) {
                steps.report("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
            } else {
                // Warm-up call only. The returned suggestions are discarded.
                reportService.suggestions(assistant.getId(), username, roles, tenantId, false);
                steps.report("suggest", "准备推荐需求", "done", null);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 替换上传：预热推荐需求失败（忽略）：{}", e.getMessage());
            steps.report("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
        }

        steps.start("review", "整理待确认项");
        steps.report("review", "整理待确认项", "done", review.isEmpty() ? "没有需要确认的项" : review.size() + " 项待确认");

        // Read again so the done event reflects the joins just written. If the read returns
        // nothing, the in-memory domain is used.
        Chat2biDomain latest = domainService.getById(domain.getId());
        List<Chat2biTable> ft = tableService.listByDomain(domain.getId());
        // created is false because the domain and assistant already existed. aiOk is true because
        // no AI step ran.
        Map<String, Object> done = buildDoneMessage(old, assistant, latest == null ? domain : latest, ft, false, true, review);
        done.put("message", "已替换「" + assistant.getName() + "」的数据");
        done.put("replaced", true);
        done.put("replace", change);
        emitter.accept("done", done);
    }

    /* ===================== 接龙替换：改名与回滚 ===================== */

    /** 改表名。 */
    private static void renameTable(Connection conn, TableSql.SqlDialect dialect, String from, String to)
            throws SQLException {
        // The rename statement text comes from the dialect, since syntax differs per database.
        try (Statement st = conn.createStatement()) {
            st.execute(TableSql.renameTableSql(dialect, from, to));
        }
    }

    /** 倒着把改过的表名改回去；返回是否全部改回。 */
    private boolean rollbackRenames(Connection conn, TableSql.SqlDialect dialect, List<String[]> renamed,
                                    String replaceId) {
        boolean clean = true;
        // Walks the list backwards and keeps going after a failure, so as many names as possible
        // are restored. Each failure is logged with both names.
        for (int i = renamed.size() - 1; i >= 0; i--) {
            String from = renamed.get(i)[0], to = renamed.get(i)[1];
            try {
                renameTable(conn, dialect, to, from);
            } catch (SQLException | RuntimeException e) {
                clean = false;
                log.error("[chat2bi] 替换上传回滚失败，需要管理员处理：表 {} 应改回 {}，replace={}：{}",
                        to, from, replaceId, e.getMessage(), e);
            }
        }
        return clean;
    }

    /** 把删不掉的备份表/旧表登记成一条 dropfail 上传记录，等待之后清理；登记失败只记日志。 */
    private void recordLeftoverTables(List<String> tables, String username, Integer tenantId) {
        // Each entry holds only a table key. A failure to insert the record is logged at error
        // level and not rethrown, because the replacement itself has already succeeded.
        try {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String t : tables) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("table", t);
                list.add(m);
            }
            Chat2biUpload r = new Chat2biUpload();
            r.setId(UUID.randomUUID().toString().replace("-", ""));
            r.setTablesJson(toJson(list));
            r.setFileNames("");
            r.setRowCount(0);
            // cleanupStale fetches records in this status with listDropFail and passes each one to
            // cleaner.cleanupRecord.
            r.setStatus("dropfail");
            r.setCreateBy(username);
            r.setCreateTime(new Date());
            r.setTenantId(tenantId);
            uploadDao.insert(r);
        } catch (RuntimeException e) {
            log.error("[chat2bi] 登记残留备份表失败，请手工清理：{}：{}", tables, e.getMessage());
        }
    }

    /**
     * Builds an entry for the change summary. The "table" key holds the display label, not the
     * physical name.
     */
    private static Map<String, Object> tableEntry(String label, UploadSpec spec, int rows) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("table", label);
        m.put("file", spec.fileName);
        m.put("sheet", spec.sheetName);
        m.put("rows", rows);
        return m;
    }

    private static Map<String, Object> columnEntry(String label, List<String> cols) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("table", label);
        m.put("cols", new ArrayList<>(cols));
        return m;
    }

    /**
     * Throws IllegalStateException when nothing matches. The registration handler in runReplace
     * catches it.
     */
    private static UploadSpec findFinByTable(List<UploadSpec> fin, String table) {
        for (UploadSpec f : fin) if (table.equals(f.tableName)) return f;
        throw new IllegalStateException("找不到表 " + table);
    }

    private Chat2biTable saveTableRegistration(Chat2biDomain domain, UploadSpec spec,
                                               List<UploadSpec> all, Set<String> usedLabels,
                                               int sort, String username, Integer tenantId) {
        // resolveLabel returns the physical table name for a generic sheet that shares its file
        // with other sheets. That name is replaced by "file·sheet", truncated to 100 characters
        // and recorded as used.
        String label = resolveLabel(spec, all, usedLabels);
        if (label == null || label.equals(spec.tableName)) {
            label = truncate(stripExtension(spec.fileName) + "·" + spec.sheetName, 100);
            usedLabels.add(label.toLowerCase(Locale.ROOT));
        }
        Chat2biTable t = new Chat2biTable();
        t.setDomainId(domain.getId());
        t.setName(spec.tableName);
        t.setLabel(label);
        t.setMode("table");
        t.setColumnsJson(columnsJson(spec));
        t.setSortNo(sort);
        t.setCreateBy(username);
        t.setUpdateBy(username);
        t.setTenantId(tenantId);
        return tableService.save(t);
    }

    static String mergeColumnsJson(String existingJson, UploadSpec spec) {
        // Existing column settings are indexed by column code. Output order follows the new spec,
        // so columns no longer present disappear and new codes get defaults.
        Map<String, Map<String, Object>> byCol = new HashMap<>();
        for (Map<String, Object> c : parseJsonList(existingJson)) byCol.put(str(c.get("col")), c);
        List<Map<String, Object>> fresh = parseJsonList(columnsJson(spec));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < fresh.size(); i++) {
            // columnsJson walks spec.columns in order, so fresh index i lines up with
            // spec.columns.get(i) below.
            Map<String, Object> keep = byCol.get(str(fresh.get(i).get("col")));
            if (keep == null) {
                out.add(fresh.get(i));
                continue;
            }
            // 沿用原来的列设置；列不再是数值类型时，原来的指标改回维度
            String type = spec.columns.get(i).type;
            // Example: a column stored as metric with SUM whose new type is text is switched to
            // dim with "—". Every other kept setting stays as stored.
            boolean numeric = "int".equals(type) || "decimal".equals(type);
            if ("metric".equals(str(keep.get("type"))) && !numeric) {
                keep.put("type", "dim");
                keep.put("agg", "—");
            }
            out.add(keep);
        }
        return toJson(out);
    }

    /** 清理过期的上传和登记待清理的残留表；失败只记日志。 */
    void cleanupStale() {
        // Stale uploading records older than SESSION_TIMEOUT_MS are cleaned, except those being
        // finished. Every dropfail record is retried on each call. Any failure is only logged.
        try {
            List<Chat2biUpload> stale = uploadDao.listStale(new Date(System.currentTimeMillis() - SESSION_TIMEOUT_MS));
            if (stale != null) {
                for (Chat2biUpload u : stale) {
                    if (inProgressIds.contains(u.getId())) continue;  // 正在收尾，别在这清
                    rowCounts.remove(u.getId());  // 跟着清掉行数记录
                    cleaner.cleanupRecord(u);
                }
            }
            // Dropfail records never enter inProgressIds, so they are passed to cleanup without
            // that check.
            List<Chat2biUpload> dropFails = uploadDao.listDropFail();
            if (dropFails != null) {
                for (Chat2biUpload u : dropFails) cleaner.cleanupRecord(u);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 清理过期上传失败：{}", e.getMessage());
        }
    }

    /** 向前端发送步骤进度：running / done / skip / fail，附带耗时。 */
    private static class StepTracker {
        /**
         * Receives (event, payload) pairs. Every call sends the event name "step".
         */
        private final BiConsumer<String, Object> emitter;
        /**
         * There is a single start time, so steps must run one at a time, with start before report.
         * The reported cost is measured from the latest start.
         */
        private long startedAt;

        StepTracker(BiConsumer<String, Object> emitter) {
            this.emitter = emitter;
        }

        void start(String key, String name) {
            startedAt = System.currentTimeMillis();
            send(key, name, "running", null, null);
        }

        /** status：done / skip / fail；note 可为 null。 */
        void report(String key, String name, String status, String note) {
            // costMs is the wall-clock time since the last start call.
            send(key, name, status, note, System.currentTimeMillis() - startedAt);
        }

        private void send(String key, String name, String status, String note, Long costMs) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("name", name);
            m.put("status", status);
            // The note key is omitted when null, for example for a plain "done" step with nothing
            // to add.
            if (note != null) m.put("note", note);
            if (costMs != null) m.put("costMs", costMs);
            emitter.accept("step", m);
        }
    }

    /* ===================== 完成：整理 ===================== */

    /** emitter 依次收到 step 与 done 事件。 */
    @Override
    public void finishStream(String uploadId, String username, Integer tenantId,
                             Set<String> roles, BiConsumer<String, Object> emitter) {
        // Ownership is checked first. An unknown or foreign id gets 404 before any lock is taken.
        Chat2biUpload rec = loadOwnedUpload(uploadId, username, tenantId);
        // Fails when another finish of this upload is running. Replacement separately guards the
        // old upload's id in replaceGuarded.
        if (!inProgressIds.add(rec.getId())) {
            throw new QuickScopeException(409, "正在整理这份上传的数据，请稍候");
        }
        try {
            // The same monitor appendRows uses, so no batch can be inserted while the tables are
            // counted and registered.
            Object lock = locks.computeIfAbsent(rec.getId(), k -> new Object());
            synchronized (lock) {
                finishUpload(rec, username, tenantId, roles, emitter);
            }
        } finally {
            inProgressIds.remove(rec.getId());
        }
    }

    /**
     * 完成一次上传：校验行数，建数据域、数据表和助理，AI 理解业务，推断表间关联，预热推荐需求。
     *
     * <p>接龙替换走单独的 {@link #runReplace}。</p>
     */
    private void finishUpload(final Chat2biUpload rec, final String username, final Integer tenantId,
                              final Set<String> roles, final BiConsumer<String, Object> emitter) {
        StepTracker steps = new StepTracker(emitter);
        // An empty spec list means tables_json is missing or unreadable. This is reported as 400
        // before any step event is sent.
        List<UploadSpec> specs = parseStoredSpecs(rec.getTablesJson());
        if (specs.isEmpty()) {
            throw new QuickScopeException(400, "这次上传没有数据表");
        }
        // Only an uploading record can start a replacement. Re-finishing a record that is already
        // ready never re-runs the table switch.
        final String replaceId = "uploading".equals(rec.getStatus())
                ? findReplaceId(specs) : null;
        if (replaceId != null) {
            replaceGuarded(rec, specs, replaceId, username, tenantId, roles, emitter);
            return;
        }
        // A second finish of a ready upload only re-emits its done message. No tables, domain or
        // assistant are created again.
        if ("ready".equals(rec.getStatus()) && rec.getDomainId() != null && rec.getAssistantId() != null) {
            Chat2biDomain d = domainService.getById(rec.getDomainId());
            final Chat2biAssistant a = d == null ? null : assistantService.getById(rec.getAssistantId());
            if (d == null || a == null) {
                throw new QuickScopeException(400, "这份上传的数据域或助理已被删除，请重新上传");
            }
            List<Chat2biTable> tables = tableService.listByDomain(d.getId());
            steps.start("check", "校验上传数据");
            steps.report("check", "校验上传数据", "done", "已整理过");
            emitter.accept("done", buildDoneMessage(rec, a, d, tables, true, true, new ArrayList<>()));
            return;
        }

        steps.start("check", "校验上传数据");
        long total = 0;
        int[] rowsOf = new int[specs.size()];
        try (Connection conn = dataSource.getConnection()) {
            for (int i = 0; i < specs.size(); i++) {
                // Actual COUNT(*) values replace the declared counts. Example: declared counts of
                // 100 and 50 with 100 and 0 actually written give a total of 100, and the second
                // table is dropped below.
                rowsOf[i] = (int) countTableRows(conn, specs.get(i).tableName);
                total += rowsOf[i];
            }
        } catch (SQLException | RuntimeException e) {
            log.warn("[chat2bi] 上传校验失败，upload={}：{}", rec.getId(), e.getMessage(), e);
            steps.report("check", "校验上传数据", "fail", "读取上传的数据失败，请重新上传");
            throw new QuickScopeException(500, "读取上传的数据失败，请重新上传（详情见服务端日志）");
        }
        // Fails when every table is empty. Individual empty tables are dropped below instead of
        // failing the upload.
        if (total <= 0) {
            steps.report("check", "校验上传数据", "fail", "没有读到任何数据行");
            throw new QuickScopeException(400, "没有读到任何数据行，请重新上传");
        }

        List<UploadSpec> use = new ArrayList<>();
        List<Integer> useRows = new ArrayList<>();
        // use keeps the non-empty tables in their original order, and their rowCount is set to the
        // measured value.
        for (int i = 0; i < specs.size(); i++) {
            if (rowsOf[i] > 0) {
                specs.get(i).rowCount = rowsOf[i];
                use.add(specs.get(i));
                useRows.add(rowsOf[i]);
            }
        }
        List<String> emptyTables = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            if (rowsOf[i] <= 0) emptyTables.add(specs.get(i).tableName);
        }
        // Empty tables are dropped through the cleaner using this record, and they never get a
        // registration.
        if (!emptyTables.isEmpty()) cleaner.dropUploadTables(rec, emptyTables);
        steps.report("check", "校验上传数据", "done", use.size() + " 张表，共 " + total + " 行");

        steps.start("sync", "整理表结构");
        int colTotal = 0;
        for (UploadSpec spec : use) colTotal += spec.columns.size();
        steps.report("sync", "整理表结构", "done", use.size() + " 张表 / " + colTotal + " 个字段");

        steps.start("scope", "建立数据范围");
        String disp = buildDisplayName(use);
        Chat2biDomain domain = null;
        Chat2biAssistant assistant = null;
        List<Chat2biTable> tables = new ArrayList<>();
        try {
            // Creates the domain first, then one registration per table in upload order, then the
            // assistant. The record is updated last, so it becomes ready only after everything
            // else was saved.
            domain = createDomain(disp, use, username, tenantId);
            Set<String> labels = new LinkedHashSet<>();
            int sort = 0;
            for (UploadSpec spec : use) {
                Chat2biTable t = new Chat2biTable();
                t.setDomainId(domain.getId());
                t.setName(spec.tableName);
                t.setLabel(resolveLabel(spec, use, labels));
                t.setMode("table");
                t.setColumnsJson(columnsJson(spec));
                t.setSortNo(sort++);
                t.setCreateBy(username);
                t.setUpdateBy(username);
                t.setTenantId(tenantId);
                tables.add(tableService.save(t));
            }
            assistant = createAssistant(disp, domain, username, tenantId);
            rec.setDomainId(domain.getId());
            rec.setAssistantId(assistant.getId());
            rec.setTablesJson(toJson(specsToMaps(use)));
            rec.setRowCount((int) Math.min(Integer.MAX_VALUE, total));
            rec.setStatus("ready");
            // updateFinish stores the domain id, assistant id, trimmed tables_json, row total and
            // ready status.
            uploadDao.updateFinish(rec);
            steps.report("scope", "建立数据范围", "done",
                    "数据域 1 个 / 数据表 " + tables.size() + " 张 / 助理 1 个");
        } catch (RuntimeException e) {
            // The in-memory ids are cleared before the rollback. rollbackCreated removes the
            // domain if one exists, otherwise the assistant.
            rec.setDomainId(null);
            rec.setAssistantId(null);
            rollbackCreated(domain, assistant);
            log.warn("[chat2bi] 上传建立数据范围失败，upload={}：{}", rec.getId(), e.getMessage(), e);
            steps.report("scope", "建立数据范围", "fail", "建立数据范围失败，请稍后重试");
            throw new QuickScopeException(500, "准备数据范围失败，请稍后重试（详情见服务端日志）");
        }

        // An absolute deadline 90,000 ms from now, passed to the enricher as its time budget.
        long aiBudget = System.currentTimeMillis() + 90_000L;
        QuickScopeEnricher.EnrichResult under = null;
        boolean aiOk = true;
        steps.start("understand", "AI 理解业务");
        try {
            // The enricher result chooses the step status: skip when nothing needed filling or the
            // AI was unavailable, fail when no batch completed, and done otherwise.
            under = enricher.enrichTables(username, "default", tables, new HashMap<>(), aiBudget);
            if (under.nothingToDo) {
                steps.report("understand", "AI 理解业务", "skip", "表说明与字段说明已齐全");
            } else if (under.aiUnavailable) {
                steps.report("understand", "AI 理解业务", "skip", "AI 暂时不可用，已使用文件里的表头");
            } else if (under.batchesDone == 0) {
                steps.report("understand", "AI 理解业务", "fail", "AI 暂时不可用，已使用文件里的表头");
            } else {
                steps.report("understand", "AI 理解业务", "done", "补全了 " + under.labelsWritten + " 张表的说明");
            }
            // aiOk comes from hasResults(), independent of which status was reported above.
            aiOk = under.hasResults();
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 上传：AI 理解业务失败：{}", e.getMessage(), e);
            aiOk = false;
            steps.report("understand", "AI 理解业务", "fail", "AI 暂时不可用，已使用文件里的表头");
        }
        // AI 没给出显示名的表，用 文件名·工作表名 补上
        tables = refreshLabels(tables, use);
        // Optional dictionary suggestions are applied. Tables are then re-listed by domain id so
        // later steps see the stored result.
        if (dictSuggester != null) {
            dictSuggester.autoApply("default", tables, false, username);
            // An empty tables list passes a null domain id here.
            tables = tableService.listByDomain(tables.isEmpty() ? null : tables.get(0).getDomainId());
        }

        steps.start("relations", "推断表之间的关联");
        List<Map<String, Object>> review = new ArrayList<>();
        int relWritten = 0;
        try {
            if (tables.size() < 2) {
                steps.report("relations", "推断表之间的关联", "skip", "只有一张表，无需推断关联");
            } else {
                ColumnPairing.ColumnProfiler sp = new UploadColumnProfiler(tables);
                List<ColumnPairing.JoinCandidate> rels = ColumnPairing.findJoinCandidates(
                        buildRelationCandidates(tables, use), sp, 40);
                List<Map<String, Object>> joins = new ArrayList<>();
                // Ids are base plus the current list size, giving base, base+1 and so on within
                // this finish.
                long joinBase = System.currentTimeMillis();
                for (ColumnPairing.JoinCandidate rel : rels) {
                    // 高置信度的直接建立关联，其余的留给用户确认
                    if ("high".equals(rel.confidence) && joins.size() < MAX_JOINS) {
                        Map<String, Object> j = new LinkedHashMap<>();
                        j.put("id", joinBase + joins.size());
                        j.put("left", rel.left.tableId);
                        j.put("right", rel.right.tableId);
                        j.put("leftCol", rel.left.col);
                        j.put("rightCol", rel.right.col);
                        j.put("type", "LEFT JOIN");
                        joins.add(j);
                    } else if (review.size() < MAX_REVIEW_ITEMS) {
                        review.add(relationSuggestion(rel));
                    }
                }
                if (!joins.isEmpty()) {
                    Chat2biDomain patch = new Chat2biDomain();
                    patch.setId(domain.getId());
                    patch.setJoinsJson(toJson(joins));
                    domainService.edit(patch);
                    relWritten = joins.size();
                }
                // An empty candidate list gives a "nothing found" note. Otherwise the note reports
                // how many joins were created and how many are waiting for review.
                String note = rels.isEmpty()
                        ? "没有发现明显的表关联"
                        : "自动关联 " + relWritten + " 处" + (review.isEmpty() ? "" : "，另有 " + review.size() + " 处待你确认");
                steps.report("relations", "推断表之间的关联", "done", note);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 上传：推断表关系失败：{}", e.getMessage(), e);
            review = new ArrayList<>();
            steps.report("relations", "推断表之间的关联", "fail", "推断表关系失败，可在语义建模里手动添加");
        }

        steps.start("suggest", "准备推荐需求");
        try {
            if (reportService == null) {
                steps.report("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
            } else {
                reportService.suggestions(assistant.getId(), username, roles, tenantId, false);
                steps.report("suggest", "准备推荐需求", "done", null);
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 上传：预热推荐需求失败（忽略）：{}", e.getMessage());
            steps.report("suggest", "准备推荐需求", "skip", "推荐需求稍后生成");
        }

        steps.start("review", "整理待确认项");
        steps.report("review", "整理待确认项", "done",
                review.isEmpty() ? "没有需要确认的项" : review.size() + " 项待确认");

        // Read again so the done stats include the joins and labels written above.
        Chat2biDomain latest = domainService.getById(domain.getId());
        List<Chat2biTable> finalTables = tableService.listByDomain(domain.getId());
        Map<String, Object> done = buildDoneMessage(rec, assistant, latest == null ? domain : latest, finalTables,
                true, aiOk, review);
        emitter.accept("done", done);
    }

    /** done 事件的内容。 */
    private Map<String, Object> buildDoneMessage(Chat2biUpload rec, Chat2biAssistant a, Chat2biDomain d,
                                                 List<Chat2biTable> tables, boolean created, boolean aiOk,
                                                 List<Map<String, Object>> review) {
        // created tells the client whether this call created the domain. finishUpload passes true
        // even on a repeat finish, and runReplace passes false.
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("assistantId", a.getId());
        done.put("assistantName", a.getName());
        done.put("domainId", d.getId());
        done.put("tableCount", tables == null ? 0 : tables.size());
        done.put("created", created);
        // truncated and usedManual are constant false in every path here.
        done.put("truncated", false);
        done.put("totalTables", tables == null ? 0 : tables.size());
        done.put("message", "");
        done.put("usedManual", false);
        done.put("aiOk", aiOk);
        done.put("stats", buildStats(tables, d));
        done.put("review", review);
        Map<String, Object> up = new LinkedHashMap<>();
        up.put("id", rec.getId());
        up.put("rows", rec.getRowCount());
        up.put("files", rec.getFileNames());
        done.put("upload", up);
        return done;
    }

    private static Map<String, Object> buildStats(List<Chat2biTable> tables, Chat2biDomain domain) {
        int cols = 0;
        // The column count sums the entries in each table's columns_json. The relation count is
        // the length of the domain's joins_json.
        if (tables != null) for (Chat2biTable t : tables) cols += parseJsonList(t.getColumnsJson()).size();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tables", tables == null ? 0 : tables.size());
        m.put("columns", cols);
        m.put("relations", domain == null ? 0 : parseJsonList(domain.getJoinsJson()).size());
        return m;
    }

    /* ===================== 建数据域与助理 ===================== */

    private static String buildDisplayName(List<UploadSpec> use) {
        // The first file name is cut to 30 characters. When there are several files, the suffix
        // "等N个文件" is added.
        Set<String> files = new LinkedHashSet<>();
        for (UploadSpec spec : use) files.add(spec.fileName);
        // Requires a non-empty list. finishUpload only calls this after a positive total, so at
        // least one table is in use.
        String first = files.iterator().next();
        if (first.length() > 30) first = first.substring(0, 30);
        String more = files.size() > 1 ? "等" + files.size() + "个文件" : "";
        return "上传数据@" + first + more
                + "（" + LocalDateTime.now().format(SUFFIX_TIME_FORMAT) + "）";
    }

    private Chat2biDomain createDomain(String disp, List<UploadSpec> use, String username, Integer tenantId) {
        Chat2biDomain d = new Chat2biDomain();
        // The name is cut to 100 characters. The description states that the data lives in c2b_up_
        // tables in the default database.
        d.setName(truncate(disp, 100));
        d.setDescription("【智能报表自动创建】由智能报表根据你上传的文件创建，数据保存在系统默认库的 "
                + "c2b_up_ 开头的表里，只有创建人可用；删除本数据域会同时删除这些数据表。");
        d.setDatasourceId(DEFAULT_DATASOURCE);
        d.setStatus("enabled");
        d.setCreateBy(username);
        d.setUpdateBy(username);
        d.setTenantId(tenantId);
        Chat2biDomain saved = domainService.save(d);
        /* 标记来源为上传 */
        domainService.markSource(saved.getId(), "upload");
        return saved;
    }

    private Chat2biAssistant createAssistant(String disp, Chat2biDomain domain, String username, Integer tenantId) {
        Chat2biAssistant a = new Chat2biAssistant();
        a.setName(truncate(disp, 100));
        a.setAvatar("📑");
        a.setDescription("由智能报表根据上传的 Excel / CSV 自动创建，仅上传人可用。");
        a.setWelcome("你好！有什么想从上传的数据里了解的？");
        a.setDomainId(domain.getId());
        // domainIds is a JSON list holding only this domain's id.
        a.setDomainIds(toJson(Collections.singletonList(domain.getId())));
        a.setShowSql("0");
        a.setStatus("online");
        a.setQuestionsJson("[]");
        // Enabled permissions with empty role and user grant lists. The description says the
        // assistant is usable only by its uploader.
        Map<String, Object> perm = new LinkedHashMap<>();
        perm.put("enabled", true);
        perm.put("grantRoles", new ArrayList<>());
        perm.put("grantUsers", new ArrayList<>());
        a.setPermJson(toJson(perm));
        a.setCreateBy(username);
        a.setUpdateBy(username);
        a.setTenantId(tenantId);
        Chat2biAssistant saved = assistantService.save(a);
        assistantService.markSource(saved.getId(), "upload");
        return saved;
    }

    /** 建数据范围失败时回滚：有数据域就删数据域，否则删助理。 */
    private void rollbackCreated(Chat2biDomain domain, Chat2biAssistant assistant) {
        // Tries the domain first, otherwise the assistant. Failures are logged, so the original
        // error still reaches the caller.
        if (domain != null) {
            try {
                domainService.removeById(domain.getId());
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 回滚上传数据域 {} 失败：{}", domain.getId(), e.getMessage());
            }
        } else if (assistant != null) {
            try {
                assistantService.removeById(assistant.getId());
            } catch (RuntimeException e) {
                log.warn("[chat2bi] 回滚上传助理 {} 失败：{}", assistant.getId(), e.getMessage());
            }
        }
    }

    /* ===================== 表显示名 ===================== */

    /** 给上传的表起显示名；工作表名没意义又和同文件的表分不清时返回表名。 */
    static String resolveLabel(UploadSpec spec, List<UploadSpec> all, Set<String> used) {
        // A sheet name is generic when the whole name, ignoring case, is "sheet", "工作表", "表",
        // "table" or "页" plus optional spaces and digits. Examples: "Sheet1", "表2" and "Table 3"
        // are generic; "订单" is not.
        boolean generic = SHEET_NAME_PATTERN.matcher(spec.sheetName == null ? "" : spec.sheetName).matches();
        int sameFile = 0;
        // Counts how many specs come from this file, including this one.
        for (UploadSpec other : all) if (Objects.equals(other.fileName, spec.fileName)) sameFile++;
        String base = stripExtension(spec.fileName);
        String label;
        // Examples: a meaningful sheet name such as "订单" is used as is. A single generic sheet of
        // "sales.xlsx" becomes "sales". A generic sheet in a file with several sheets keeps the
        // table name.
        if (!generic) {
            label = spec.sheetName;
        } else if (sameFile == 1) {
            label = base;  // 文件只有一个工作表，文件名就够区分
        } else {
            return spec.tableName;  // 工作表名没意义，同文件又有别的表，分不清就留表名
        }
        // Uniqueness is checked case-insensitively across the set. Example: if "sales" is already
        // used, this label becomes "sales·Sheet1".
        if (!used.add(label.toLowerCase(Locale.ROOT))) {
            label = base + "·" + spec.sheetName;
            used.add(label.toLowerCase(Locale.ROOT));
        }
        return truncate(label, 100);
    }

    /** 重新读取表注册，没有显示名的表补上 文件名·工作表名。 */
    private List<Chat2biTable> refreshLabels(List<Chat2biTable> tables, List<UploadSpec> use) {
        // Re-read because the enricher may have written labels. An empty list of tables passes a
        // null domain id.
        List<Chat2biTable> fresh = tableService.listByDomain(tables.isEmpty() ? null : tables.get(0).getDomainId());
        if (fresh == null) return tables;
        Map<String, UploadSpec> byTable = new HashMap<>();
        for (UploadSpec spec : use) byTable.put(spec.tableName, spec);
        for (Chat2biTable t : fresh) {
            UploadSpec spec = byTable.get(t.getName());
            // 没有显示名或显示名就是表名时，写回一个可读的
            if (spec != null && (t.getLabel() == null || t.getLabel().trim().isEmpty() || t.getLabel().equalsIgnoreCase(t.getName()))) {
                t.setLabel(truncate(stripExtension(spec.fileName) + "·" + spec.sheetName, 100));
                try {
                    tableService.edit(t);
                } catch (RuntimeException e) {
                    log.warn("[chat2bi] 上传：写入表显示名失败 {}：{}", t.getName(), e.getMessage());
                }
            }
        }
        return fresh;
    }

    /* ===================== columns_json ===================== */

    /** 数值列默认当指标（求和）；列名看起来是编号、年份、电话之类的数值列当维度。 */
    static String columnsJson(UploadSpec spec) {
        // Numeric means int or decimal. Such a column becomes a SUM metric unless its name
        // contains an id-like word found by ID_COLUMN_PATTERN. Examples: "金额" decimal gives a SUM
        // metric; "订单编号" int and "user_id" int give dims.
        List<Map<String, Object>> cols = new ArrayList<>();
        for (TableSql.ColumnSpec cs : spec.columns) {
            boolean numeric = "int".equals(cs.type) || "decimal".equals(cs.type);
            // find() searches anywhere in the name. The English words need a non-letter or string
            // edge on both sides, so "amount" is not treated as an id.
            boolean metric = numeric && !ID_COLUMN_PATTERN.matcher(cs.name == null ? "" : cs.name).find();
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("col", cs.col);
            o.put("type", metric ? "metric" : "dim");
            o.put("agg", metric ? "SUM" : "—");
            o.put("alias", cs.name);
            o.put("dict", "");
            o.put("enabled", true);
            cols.add(o);
        }
        return toJson(cols);
    }

    /* ====== 关系自动发现 ====== */

    private static List<ColumnPairing.ColumnInfo> buildRelationCandidates(
            List<Chat2biTable> tables, List<UploadSpec> specs) {
        // tableIndex is the spec's position in the list passed in. Specs without a registration
        // are skipped, but they still take up an index.
        Map<String, Chat2biTable> byName = new HashMap<>();
        for (Chat2biTable t : tables) byName.put(t.getName(), t);
        List<ColumnPairing.ColumnInfo> out = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            UploadSpec spec = specs.get(i);
            Chat2biTable t = byName.get(spec.tableName);
            if (t == null) continue;
            for (TableSql.ColumnSpec cs : spec.columns) {
                // 长文本列不参与关联推断
                if ("text".equals(cs.type) && cs.length > 255) continue;
                ColumnPairing.ColumnInfo info = new ColumnPairing.ColumnInfo();
                // Text columns longer than 255 characters are left out above. Every other column
                // of a registered table becomes a candidate.
                info.tableIndex = i;
                info.tableId = t.getId();
                info.tableLabel = t.getLabel() == null ? t.getName() : t.getLabel();
                info.col = cs.col;
                info.name = cs.name;
                info.type = cs.type;
                out.add(info);
            }
        }
        return out;
    }

    private static Map<String, Object> relationSuggestion(ColumnPairing.JoinCandidate rel) {
        // Labels fall back to the physical table name when a registration has no label.
        String left = rel.left.tableLabel + "." + rel.left.name;
        String right = rel.right.tableLabel + "." + rel.right.name;
        Map<String, Object> m = new LinkedHashMap<>();
        // The id is built from left table, left column and right table, so at most one suggestion
        // per left column and right table can be distinguished.
        m.put("id", "relation:" + rel.left.tableId + ":" + rel.left.col + ":" + rel.right.tableId);
        m.put("type", "relation");
        m.put("title", truncate(left + " 关联 " + right + " 吗？", 60));
        // Example: overlap 0.834 is shown as 83%. The wording depends on whether the pair was
        // found by name or as two id-like columns.
        m.put("desc", (rel.sameName ? "两张表有同名的列，" : "两列看起来都是编号，")
                + "取值有 " + Math.round(rel.overlap * 100.0) + "% 重合，确认后跨表问数会按这个关系关联。");
        m.put("tableId", rel.left.tableId);
        m.put("table", rel.left.tableLabel);
        m.put("column", rel.left.col);
        m.put("suggestion", truncate(left + " → " + right, 80));
        Map<String, Object> relMap = new LinkedHashMap<>();
        relMap.put("leftTableId", rel.left.tableId);
        relMap.put("leftCol", rel.left.col);
        relMap.put("rightTableId", rel.right.tableId);
        relMap.put("rightCol", rel.right.col);
        relMap.put("rightTable", rel.right.tableLabel);
        m.put("relation", relMap);
        // Every suggestion is marked "mid", whatever confidence the candidate itself had.
        m.put("confidence", "mid");
        return m;
    }

    /** 从上传的表里读列的取值统计，用于判断两列能不能关联。 */
    private class UploadColumnProfiler implements ColumnPairing.ColumnProfiler {
        /**
         * Maps registration ids to physical table names. Candidates carry only the registration
         * id.
         */
        private final Map<String, String> tableNamesById = new HashMap<>();

        UploadColumnProfiler(List<Chat2biTable> tables) {
            for (Chat2biTable t : tables) tableNamesById.put(t.getId(), t.getName());
        }

        @Override
        public ColumnPairing.ColumnStats profile(ColumnPairing.ColumnInfo info) {
            String table = tableNamesById.get(info.tableId);
            // The column must match COLUMN_NAME_PATTERN and the table must pass checkedTableName
            // before either is concatenated into SQL. Returning null means no statistics.
            if (table == null || !TableSql.COLUMN_NAME_PATTERN.matcher(info.col).matches()) return null;
            ColumnPairing.ColumnStats st = new ColumnPairing.ColumnStats();
            try (Connection conn = dataSource.getConnection()) {
                // COUNT(col) counts non-null values, so count and distinct both ignore NULLs.
                try (Statement stmt = conn.createStatement();
                     ResultSet rs = stmt.executeQuery(
                             "SELECT COUNT(" + info.col + "), COUNT(DISTINCT " + info.col + ")"
                                     + " FROM " + checkedTableName(table))) {
                    if (rs.next()) {
                        st.count = rs.getLong(1);
                        st.distinct = rs.getLong(2);
                    }
                }
                /* 取最多 1000 个不同的非空取值，用来比较重合度。 */
                try (Statement stmt = conn.createStatement()) {
                    // setMaxRows limits the result to 1,000 distinct non-null values, which are
                    // the sample used for overlap.
                    stmt.setMaxRows(1000);
                    try (ResultSet rs = stmt.executeQuery("SELECT DISTINCT " + info.col
                            + " FROM " + checkedTableName(table) + " WHERE " + info.col + " IS NOT NULL")) {
                        while (rs.next()) {
                            String v = rs.getString(1);
                            // Values are trimmed, so " A01" and "A01" compare equal during
                            // overlap.
                            if (v != null) st.samples.add(v.trim());
                        }
                    }
                }
                return st;
            } catch (SQLException | RuntimeException e) {
                // 统计只是辅助判断，取不到就不加分。
                log.warn("[chat2bi] 上传：取列 {}.{} 的值统计失败：{}", table, info.col, e.getMessage());
                // Returning null tells the caller there are no statistics for this column.
                return null;
            }
        }
    }

    /* ===================== 身份、校验、解析 ===================== */

    /** 取本人的上传记录；找不到或不属于本人都按 404 处理。 */
    private Chat2biUpload loadOwnedUpload(String uploadId, String username, Integer tenantId) {
        requireUsername(username);
        // A blank id, a missing record and a record owned by someone else all give the same 404.
        Chat2biUpload rec = uploadId == null || uploadId.trim().isEmpty() ? null : uploadDao.get(uploadId.trim());
        if (rec == null) {
            throw new QuickScopeException(404, "上传记录不存在或已过期，请重新上传");
        }
        checkOwner(rec, username, tenantId);
        return rec;
    }

    /** 上传记录只有创建人能用，租户也得对得上。 */
    private static void checkOwner(Chat2biUpload rec, String username, Integer tenantId) {
        // The user name must match exactly. The tenant check is lenient, as tenantMatches shows.
        if (username.equals(rec.getCreateBy()) && tenantMatches(rec.getTenantId(), tenantId)) return;
        throw new QuickScopeException(404, "上传记录不存在或已过期，请重新上传");
    }

    private static boolean tenantMatches(Integer recorded, Integer current) {
        // A null on either side matches. Example: recorded tenant null with current 3 matches; 2
        // against 3 does not.
        return recorded == null || current == null || Objects.equals(recorded, current);
    }

    private static void requireUsername(String username) {
        // Raises code 401 for a null or blank user name before any lookup.
        if (username == null || username.trim().isEmpty()) {
            throw new QuickScopeException(401, "未登录或登录态失效");
        }
    }

    private static String stripExtension(String fileName) {
        if (fileName == null) return "";
        int i = fileName.lastIndexOf('.');
        // Cuts at the last dot only when it is not the first character. Examples: "a.b.xlsx" gives
        // "a.b", and ".env" stays ".env".
        return i > 0 ? fileName.substring(0, i) : fileName;
    }

    private static String truncate(String s, int max) {
        // Null passes through, and strings of up to max characters are returned unchanged.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    private static String str(Object o) {
        // Maps null to an empty string and trims, so the callers' emptiness checks see "" for both
        // missing and blank values.
        return o == null ? "" : String.valueOf(o).trim();
    }

    private static int toInt(Object o, int def) {
        // A Number is truncated, so 12.9 becomes 12. A numeric string is parsed after trimming,
        // and anything unparsable gives the default.
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? def : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> parseJsonList(String json) {
        if (json == null || json.trim().isEmpty()) return new ArrayList<>();
        try {
            // Any parse failure, or JSON null, gives an empty list, so callers never handle an
            // exception here.
            List<Map<String, Object>> list = mapper.readValue(json, List.class);
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private static String toJson(Object o) {
        try {
            return mapper.writeValueAsString(o);
        } catch (Exception e) {
            // IllegalStateException is a RuntimeException, so serialization failures land in the
            // callers' runtime-exception handlers.
            throw new IllegalStateException("JSON 序列化失败：" + e.getMessage(), e);
        }
    }

}
