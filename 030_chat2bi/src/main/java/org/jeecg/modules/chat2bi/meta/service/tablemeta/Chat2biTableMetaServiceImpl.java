/*
 * Maintains a per-data-source catalogue of table metadata records and serves it to table and
 * column pickers. Each record holds a table's source comment, its business comment and a JSON
 * array of its columns. Synchronisation reads table and column metadata through
 * TableMetadataHelper and merges it into stored records matched by table name, keeping per-column
 * business comments already entered. The SSE variant runs the same merge on a background thread
 * and pushes progress events, while NoSQL sources get empty column lists at table sync and have
 * their fields read on first column pick. An in-memory key map stops overlapping syncs, and a
 * quoted IN list built from the system-table constant is passed to the list queries to exclude
 * system tables.
 */
package org.jeecg.modules.chat2bi.meta.service.tablemeta;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.mongo.NosqlRouter;
import org.jeecg.modules.chat2bi.common.Chat2biConstant;
import org.jeecg.modules.chat2bi.common.Chat2biIdWorker;
import org.jeecg.modules.chat2bi.meta.dict.TableMetadataHelper;
import org.jeecg.modules.chat2bi.meta.dao.Chat2biTableMetaDao;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.chat2bi.meta.service.IChat2biTableMetaService;
import org.jeecg.modules.chat2bi.meta.vo.ColumnMetadata;
import org.jeecg.modules.chat2bi.meta.vo.TableMetadata;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 业务表管理 Service 实现
 * <p>
 * 核心业务逻辑：
 * <ol>
 *   <li>同步全部表 → 写入表元数据（列信息存 JSON），列表/选表时排除系统表</li>
 *   <li>同步字段 → 单表重新读取列清单更新 columns_json</li>
 *   <li>启、停 → 表级 is_enabled 维护</li>
 *   <li>删除 → 按 id 删除表元数据记录</li>
 * </ol>
 * 列信息以 JSON 数组维护在 columns_json 列，结构:
 * [{"name":"col","type":"VARCHAR","source_comment":"原始注释","comment":"业务注释",
 *   "is_primary":true,"nullable":false}]
 * </p>
 */
@Slf4j
@Service("chat2biTableMetaServiceImpl")
public class Chat2biTableMetaServiceImpl implements IChat2biTableMetaService {

    /**
     * One shared mapper reads columns_json into generic lists of maps and writes both columns_json
     * and the SSE event payloads.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    // 由 Chat2biConstant.SYSTEM_TABLES 生成 SQL IN 列表（列表/选表时排除系统表）
    private static final String systemTablesSql;
    static {
        // Quotes each system table name and joins them with commas, so entries a and b give
        // 'a','b'; an empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Chat2biConstant.SYSTEM_TABLES.length; i++) {
            if (i > 0) sb.append(',');
            sb.append('\'').append(Chat2biConstant.SYSTEM_TABLES[i]).append('\'');
        }
        systemTablesSql = sb.toString();
    }

    // 数值类型与非指标列，用于区分指标列和维度列
    private static final Set<String> numericTypes = new HashSet<>();
    /**
     * Names are stored lowercased, so lookups must lowercase the column name first, as
     * listColumnsForPick and parseSqlColumns do.
     */
    private static final Set<String> nonMetricColumns = new HashSet<>();
    static {
        // 关系库 + MongoDB BSON 数值类型
        String[] nums = {"INT", "TINYINT", "SMALLINT", "MEDIUMINT", "BIGINT",
                "INT64", "DECIMAL128", "FLOAT", "DOUBLE", "REAL", "DECIMAL",
                "NUMERIC", "NUMBER", "BIT"};
        // Type names are kept in upper case without precision; isNumericType normalises a declared
        // type to this form before the lookup.
        for (String t : nums) numericTypes.add(t);
        for (String c : Chat2biConstant.NON_METRIC_COLUMNS) nonMetricColumns.add(c.toLowerCase());
    }

    // 按数据源/表加锁防重复同步
    private final ConcurrentHashMap<String, Boolean> lockMap = new ConcurrentHashMap<>();

    @Autowired
    private Chat2biTableMetaDao chat2biTableMetaDao;

    @Autowired
    private TableMetadataHelper tableMetadataHelper;

    /** 多数据源路由：判断数据源是否为 NoSQL */
    @Autowired
    private NosqlRouter nosqlRouter;

    /** SSE 同步超时 10 分钟 */
    private static final long sseTimeoutMs = 600_000L;

    @Override
    public Chat2biTableMeta getById(String id) {
        return chat2biTableMetaDao.get(id);
    }

    @Override
    public List<Chat2biTableMeta> listBySource(String dbSourceId) {
        // Null or blank source ids become "default" before querying; every public method here that
        // takes a source id applies the same mapping.
        return chat2biTableMetaDao.listBySource(normalizeSourceId(dbSourceId));
    }

    @Override
    public List<Chat2biTableMeta> listBySourceFiltered(String dbSourceId, String tableName, Integer isEnabled) {
        // A blank or whitespace-only keyword is passed as null, so the DAO gets no name filter
        // instead of a string of spaces.
        String kw = (tableName == null || tableName.trim().isEmpty()) ? null : tableName.trim();
        return chat2biTableMetaDao.listBySourceFiltered(normalizeSourceId(dbSourceId), kw, isEnabled, systemTablesSql);
    }

    @Override
    public List<Chat2biTableMeta> searchPickable(String dbSourceId, String tableName, int limit) {
        final String kw = (tableName == null || tableName.trim().isEmpty()) ? null : tableName.trim();
        // A limit of zero or less falls back to 20 rows, and only the first page is ever fetched.
        final int rows = limit <= 0 ? 20 : limit;
        // pageNo=1
        final MiniDaoPage<Chat2biTableMeta> page =
                chat2biTableMetaDao.searchPickable(normalizeSourceId(dbSourceId), kw, 1, rows, systemTablesSql);
        // A null page from the DAO is turned into an empty list, so callers never get null.
        return page == null ? Collections.emptyList() : page.getResults();
    }

    @Override
    public MiniDaoPage<Chat2biTableMeta> pageList(String dbSourceId, String tableName, Integer isEnabled,
                                                  int pageNo, int pageSize) {
        String kw = (tableName == null || tableName.trim().isEmpty()) ? null : tableName.trim();
        // A page number of zero or less becomes 1, and a page size of zero or less becomes 30.
        int page = pageNo <= 0 ? 1 : pageNo;
        int rows = pageSize <= 0 ? 30 : pageSize;
        return chat2biTableMetaDao.pageList(normalizeSourceId(dbSourceId), kw, isEnabled, page, rows, systemTablesSql);
    }

    @Override
    public int save(Chat2biTableMeta meta) {
        Date now = new Date();
        // Always assigns a fresh id, overwriting any id the caller set. A null enabled flag
        // defaults to 1, and the create and update times share one instant. The result is always
        // 1, whatever the insert does.
        meta.setId(Chat2biIdWorker.nextIdStr());
        if (meta.getIsEnabled() == null) {
            meta.setIsEnabled(1);
        }
        meta.setCreateTime(now);
        meta.setUpdateTime(now);
        chat2biTableMetaDao.insert(meta);
        return 1;
    }

    @Override
    public int edit(Chat2biTableMeta meta) {
        // 只更新传入的非空字段
        Chat2biTableMeta old = chat2biTableMetaDao.get(meta.getId());
        // An unknown id returns 0 and writes nothing.
        if (old == null) {
            return 0;
        }
        // Only non-null inputs overwrite stored values, so a field cannot be cleared through edit.
        // The source id, source type and synced time are never copied from the input.
        if (meta.getSchemaName() != null) old.setSchemaName(meta.getSchemaName());
        if (meta.getTableName() != null) old.setTableName(meta.getTableName());
        if (meta.getSourceComment() != null) old.setSourceComment(meta.getSourceComment());
        if (meta.getTableComment() != null) old.setTableComment(meta.getTableComment());
        if (meta.getColumnsJson() != null) old.setColumnsJson(meta.getColumnsJson());
        if (meta.getRelationsJson() != null) old.setRelationsJson(meta.getRelationsJson());
        if (meta.getIsEnabled() != null) old.setIsEnabled(meta.getIsEnabled());
        return updateRecord(old);
    }

    /**
     * Every update path goes through here so update_time is stamped; the DAO's result is returned
     * unchanged.
     */
    private int updateRecord(Chat2biTableMeta record) {
        record.setUpdateTime(new Date());
        return chat2biTableMetaDao.update(record);
    }

    @Override
    public int removeById(String id) {
        return chat2biTableMetaDao.deleteById(id);
    }

    @Override
    public void setEnabled(String ids, Integer isEnabled) {
        // Null or blank ids or a null flag make this a no-op.
        if (ids == null || ids.trim().isEmpty() || isEnabled == null) {
            return;
        }
        Date now = new Date();
        // Ids are comma-separated and trimmed, and empty segments are skipped, so " a, ,b" updates
        // a and b. All rows get the same timestamp.
        for (String id : ids.split(",")) {
            id = id.trim();
            if (!id.isEmpty()) {
                chat2biTableMetaDao.updateEnabled(id, isEnabled, now);
            }
        }
    }

    @Override
    public int syncTables(String dbSourceId) {
        final String sid = normalizeSourceId(dbSourceId);
        // The key "tables:"+sid is also used by syncTablesSse, so a blocking sync and a streamed
        // sync of one source exclude each other. A second caller gets an exception at once instead
        // of waiting.
        final String lockKey = "tables:" + sid;
        if (!tryLock(lockKey)) {
            throw new RuntimeException("该数据源正在同步中，请稍后再试");
        }
        try {
            // NoSQL sources take the collection-only path with no emitter, so no progress is sent.
            if (isNosql(sid)) {
                return syncNosqlTables(sid, null);
            }
            // 读取该数据源下全部表
            Map<String, String> tablesInfo = tableMetadataHelper.listTableComments(sid);
            // A null or empty table list raises an error; the finally block still releases the
            // lock.
            if (tablesInfo == null || tablesInfo.isEmpty()) {
                throw new RuntimeException("未在该数据源下发现任何表");
            }
            // Column metadata for all tables is loaded in a single batch call.
            List<TableMetadata> metaList =
                    tableMetadataHelper.loadTableMetadataList(sid, new ArrayList<>(tablesInfo.keySet()));
            // 一次取出当前数据源全部已同步表元数据，避免逐表查询
            Map<String, Chat2biTableMeta> existingMap = new HashMap<>();
            // Stored rows are indexed by exact table name; if two rows share a name, the one
            // listed later wins.
            for (Chat2biTableMeta r : chat2biTableMetaDao.listBySource(sid)) {
                existingMap.put(r.getTableName(), r);
            }
            Date now = new Date();
            // Records of the "default" source are typed system_source and all others db_source,
            // but only when a record is first created.
            String type = "default".equals(sid) ? "system_source" : "db_source";
            int count = 0;
            for (TableMetadata meta : metaList) {
                Chat2biTableMeta record = existingMap.get(meta.getTableName());
                boolean isNew = record == null;
                if (isNew) {
                    record = new Chat2biTableMeta();
                    record.setDbSourceType(type);
                    record.setDbSourceId(sid);
                    record.setTableName(meta.getTableName());
                    record.setIsEnabled(1);
                }
                // Existing records keep their id, enabled flag and business table comment. Only
                // the source comment, columns and sync time are refreshed, and old column comments
                // are carried over by name. New records pass null, so they carry no comments.
                record.setSourceComment(meta.getTableComment());
                record.setColumnsJson(buildColumnsJson(meta.getColumns(), isNew ? null : record.getColumnsJson()));
                record.setSyncedTime(now);
                // New records go through save, which assigns an id and timestamps; existing ones
                // go through updateRecord.
                if (isNew) {
                    save(record);
                } else {
                    updateRecord(record);
                }
                // Counts inserts plus updates. Tables that vanished from the source keep their
                // stored records, because nothing is deleted here.
                count++;
            }
            log.info("数据源[{}]同步完成，共 {} 张表", sid, count);
            return count;
        } finally {
            unlock(lockKey);
        }
    }

    /**
     * NoSQL 数据源表同步：只为新集合建行，columns_json 置为 "[]"，
     * 字段在选列时按需读取。
     */
    private int syncNosqlTables(final String sid, final SseEmitter emitter) {
        // Only the collection names (the map keys) are used; the map values are ignored on this
        // path.
        Map<String, String> info = tableMetadataHelper.listTableComments(sid);
        if (info == null || info.isEmpty()) {
            throw new RuntimeException("未在该数据源下发现任何表");
        }
        Map<String, Chat2biTableMeta> existing = new HashMap<>();
        for (Chat2biTableMeta r : chat2biTableMetaDao.listBySource(sid)) {
            existing.put(r.getTableName(), r);
        }
        Date now = new Date();
        // Every name is counted whether or not a row was created, so count always ends equal to
        // total.
        int total = info.size();
        int i = 0;
        int count = 0;
        for (String name : info.keySet()) {
            i++;
            Chat2biTableMeta record = existing.get(name);
            // Only collections without a row get one. Its columns_json is "[]", which later makes
            // listColumnsForPick run syncColumns for it.
            if (record == null) {
                record = new Chat2biTableMeta();
                record.setDbSourceType("db_source");
                record.setDbSourceId(sid);
                record.setTableName(name);
                record.setIsEnabled(1);
                record.setColumnsJson("[]");
                record.setSyncedTime(now);
                save(record);
            }
            // 已存在的记录保持不变
            count++;
            // When called with an emitter, each collection sends a syncing event with its 1-based
            // position, e.g. 3/10 for the third of ten.
            if (emitter != null) {
                sendProgress(emitter, i, total, name, "syncing", null);
            }
        }
        log.info("MongoDB 数据源[{}]同步完成，共 {} 个集合", sid, count);
        return count;
    }

    @Override
    public void syncColumns(String id) {
        // The record supplies the source id and table name for both the lock key and the metadata
        // read.
        Chat2biTableMeta record = chat2biTableMetaDao.get(id);
        if (record == null) {
            throw new RuntimeException("未找到对应记录");
        }
        // The per-table key "cols:source:table" differs from the source-wide "tables:" key, so a
        // column sync can run while a full sync of the same source is running.
        final String lockKey = "cols:" + record.getDbSourceId() + ":" + record.getTableName();
        if (!tryLock(lockKey)) {
            throw new RuntimeException("该表正在同步中，请稍后再试");
        }
        try {
            // 强制重新读取表元数据
            TableMetadata meta = tableMetadataHelper.getTableMetadataWithRefresh(
                    record.getDbSourceId(), record.getTableName(), true);
            // A table missing from the source raises an error; the lock is still released in
            // finally.
            if (meta == null) {
                throw new RuntimeException("未在数据源中找到表：" + record.getTableName());
            }
            // 重新生成 columns_json，保留已有的业务注释
            record.setSourceComment(meta.getTableComment());
            // The stored JSON is passed as the old value so business comments survive. Columns no
            // longer in the source drop out of the new array.
            record.setColumnsJson(buildColumnsJson(meta.getColumns(), record.getColumnsJson()));
            record.setSyncedTime(new Date());
            updateRecord(record);
        } finally {
            unlock(lockKey);
        }
    }

    @Override
    public SseEmitter syncTablesSse(final String dbSourceId) {
        // The lock is taken on the request thread, so a second request fails immediately instead
        // of opening a stream.
        final String sid = normalizeSourceId(dbSourceId);
        String lockKey = "tables:" + sid;
        if (!tryLock(lockKey)) {
            throw new RuntimeException("该数据源正在同步中，请稍后再试");
        }
        // The stream closes after 10 minutes. The timeout and error callbacks, plus the worker's
        // finally block, all release the lock; extra releases are harmless because removing an
        // absent key does nothing.
        final SseEmitter emitter = new SseEmitter(sseTimeoutMs);
        emitter.onTimeout(() -> unlock(lockKey));
        emitter.onError(e -> unlock(lockKey));

        // 进度消息结构：{ current, total, tableName, status, message }，status ∈ loading/syncing/done/error
        new Thread(() -> {
            try {
                // Runs on a dedicated thread named after the source; the emitter is returned to
                // the caller before any work is done.
                runSseSync(sid, emitter);
                emitter.complete();
            } catch (Exception e) {
                log.error("同步数据表异常", e);
                // On failure the client receives an error event and the emitter is completed.
                sendError(emitter, e.getMessage());
            } finally {
                unlock(lockKey);
            }
        }, "c2b-sync-" + sid).start();
        return emitter;
    }

    /** 同步核心（SSE 后台线程执行，口径同 {@link #syncTables}） */
    private void runSseSync(final String sid, final SseEmitter emitter) {
        // The first event always has status loading and counts 0/0, before the table list is read.
        sendProgress(emitter, 0, 0, null, "loading", "正在读取表列表...");
        // For NoSQL, the per-collection syncing events are followed by a done event with n/n.
        if (isNosql(sid)) {
            int n = syncNosqlTables(sid, emitter);
            sendProgress(emitter, n, n, null, "done", "同步完成，共 " + n + " 个集合（字段在纳入数据域时按需读取）");
            return;
        }
        Map<String, String> tablesInfo = tableMetadataHelper.listTableComments(sid);
        if (tablesInfo == null || tablesInfo.isEmpty()) {
            throw new RuntimeException("未在该数据源下发现任何表");
        }
        // Event order follows the iteration order of the map returned by listTableComments.
        List<String> tableNames = new ArrayList<>(tablesInfo.keySet());
        final int total = tableNames.size();
        sendProgress(emitter, 0, total, null, "syncing", "发现 " + total + " 张表，开始同步...");

        Map<String, Chat2biTableMeta> existingMap = new HashMap<>();
        for (Chat2biTableMeta r : chat2biTableMetaDao.listBySource(sid)) {
            existingMap.put(r.getTableName(), r);
        }
        Date now = new Date();
        String type = "default".equals(sid) ? "system_source" : "db_source";
        int count = 0;
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            // Metadata is fetched one table at a time, unlike the batch load in syncTables, so
            // each table can be reported as it finishes.
            TableMetadata meta = tableMetadataHelper.getTableMetadata(sid, tableName);
            // Tables whose metadata is null are skipped, send no event and are not counted. With
            // 10 names and 2 unresolved, the done event shows 10/10 while its message reports 8
            // tables.
            if (meta != null) {
                Chat2biTableMeta record = existingMap.get(meta.getTableName());
                boolean isNew = record == null;
                if (isNew) {
                    record = new Chat2biTableMeta();
                    record.setDbSourceType(type);
                    record.setDbSourceId(sid);
                    record.setTableName(meta.getTableName());
                    record.setIsEnabled(1);
                }
                record.setSourceComment(meta.getTableComment());
                record.setColumnsJson(buildColumnsJson(meta.getColumns(), isNew ? null : record.getColumnsJson()));
                record.setSyncedTime(now);
                if (isNew) {
                    save(record);
                } else {
                    updateRecord(record);
                }
                count++;
                // current is the table's 1-based position in the list, not the number of tables
                // synced so far.
                sendProgress(emitter, i + 1, total, tableName, "syncing", null);
            }
        }
        sendProgress(emitter, total, total, null, "done", "同步完成，共 " + count + " 张表");
        log.info("数据源[{}]同步完成，共 {} 张表", sid, count);
    }

    /** 推送一条 SSE 进度消息（客户端断开时仅记日志，不中断同步） */
    private void sendProgress(SseEmitter emitter, int current, int total, String tableName,
                              String status, String message) {
        // A LinkedHashMap keeps the key order current, total, tableName, status, message in the
        // JSON. A null tableName or message is written as JSON null.
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("current", current);
            data.put("total", total);
            data.put("tableName", tableName);
            data.put("status", status);
            data.put("message", message);
            // An IOException from a closed client is only logged, so the sync keeps writing
            // metadata even after the client leaves.
            emitter.send(SseEmitter.event().data(toJson(data), MediaType.APPLICATION_JSON));
        } catch (IOException e) {
            log.warn("SSE推送进度失败，客户端可能已断开：{}", e.getMessage());
        }
    }

    /** 推送错误终态并关闭 emitter */
    private void sendError(SseEmitter emitter, String errorMsg) {
        // Sends the error event and then completes normally. If sending fails, the emitter is
        // completed with that exception instead.
        try {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("status", "error");
            data.put("message", errorMsg);
            emitter.send(SseEmitter.event().data(toJson(data), MediaType.APPLICATION_JSON));
            emitter.complete();
        } catch (IOException e) {
            log.warn("SSE推送错误消息失败：{}", e.getMessage());
            emitter.completeWithError(e);
        }
    }

    @Override
    public List<Map<String, Object>> listTablesForPick(String dbSourceId) {
        String sid = normalizeSourceId(dbSourceId);
        // Only enabled, non-system records are returned.
        List<Chat2biTableMeta> list = chat2biTableMetaDao.listEnabledBySource(sid, systemTablesSql);
        // 数据源尚未同步时，先阻塞式同步一次
        if (list == null || list.isEmpty()) {
            // On the first pick for a source, a full blocking sync runs before the query is
            // repeated. It throws if the source has no tables or a sync is already running.
            syncTables(sid);
            list = chat2biTableMetaDao.listEnabledBySource(sid, systemTablesSql);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        Set<String> tableNames = new HashSet<>();
        if (list != null) {
            for (Chat2biTableMeta m : list) {
                // Duplicates are found by upper-casing names with the root locale, and the first
                // one wins, so "Orders" and "ORDERS" give one entry.
                if (!tableNames.add(m.getTableName().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                Map<String, Object> t = new HashMap<>(4);
                t.put("name", m.getTableName());
                // The label falls back from business comment to source comment to table name.
                t.put("label", firstNonBlank(m.getTableComment(), m.getSourceComment(), m.getTableName()));
                // Counts entries in columns_json, so it is 0 for empty or unparseable JSON, e.g. a
                // NoSQL collection before its fields are read.
                t.put("cols", countColumns(m.getColumnsJson()));
                out.add(t);
            }
        }
        return out;
    }

    @Override
    public boolean isNosqlSource(String dbSourceId) {
        return isNosql(normalizeSourceId(dbSourceId));
    }

    @Override
    public List<Map<String, Object>> listColumnsForPick(String dbSourceId, String tableName) {
        String sid = normalizeSourceId(dbSourceId);
        Chat2biTableMeta m = chat2biTableMetaDao.getBySourceTable(sid, tableName);
        List<Map<String, Object>> out = new ArrayList<>();
        // An unknown table gives an empty list.
        if (m == null) {
            return out;
        }
        // NoSQL 集合在表同步时不读取字段：列信息为空时按需同步一次字段
        boolean nosql = isNosql(sid);
        // A NoSQL collection with no stored columns runs syncColumns once, then the record is
        // re-read. This can throw if that table's column sync is locked.
        if (nosql && parseColumnsJson(m.getColumnsJson()).isEmpty()) {
            syncColumns(m.getId());
            m = chat2biTableMetaDao.get(m.getId());
        }
        if (m == null || m.getColumnsJson() == null) {
            return out;
        }
        // A primary key is always pk. A column becomes metric only if it is usable, has a numeric
        // type and is not in the non-metric list; anything else is dim. A non-key DECIMAL(10,2)
        // column named amount becomes metric with SUM.
        for (Map c : parseColumnsJson(m.getColumnsJson())) {
            String name = toStr(c.get("name"));
            // enabled=false 的列不可用，不作为指标，并带出不可用原因
            boolean usable = !Boolean.FALSE.equals(c.get("enabled"));
            // The enabled check reads !FALSE.equals, so a column with no enabled key counts as
            // usable; buildColumnsJson only writes that key for disabled columns.
            boolean pk = Boolean.TRUE.equals(c.get("is_primary"));
            boolean numeric = usable && isNumericType(toStr(c.get("type")), nosql) && !nonMetricColumns.contains(name.toLowerCase());
            String type = pk ? "pk" : (numeric ? "metric" : "dim");
            String alias = firstNonBlank(toStr(c.get("comment")), toStr(c.get("source_comment")), name);
            Map<String, Object> o = new HashMap<>(8);
            o.put("col", name);
            o.put("type", type);
            // Non-metric columns get the placeholder "—" as their aggregation.
            o.put("agg", "metric".equals(type) ? "SUM" : "—");
            o.put("alias", alias);
            o.put("dict", "");
            o.put("enabled", usable);
            // The raw data type and any disabled reason are only returned for NoSQL sources.
            if (nosql) {
                o.put("dataType", toStr(c.get("type")));
                if (!usable) {
                    o.put("reason", toStr(c.get("reason")));
                }
            }
            out.add(o);
        }
        return out;
    }

    @Override
    public List<Map<String, Object>> parseSqlColumns(String dbSourceId, String sql) {
        // 复用公共类 TableMetadataHelper.getQueryColumns
        List<ColumnMetadata> cols = tableMetadataHelper.getQueryColumns(normalizeSourceId(dbSourceId), sql);
        List<Map<String, Object>> out = new ArrayList<>();
        for (ColumnMetadata c : cols) {
            // Query columns get no primary-key role and are always enabled, with the column name
            // as alias. A BIGINT column becomes metric with SUM unless its name is in the
            // non-metric list.
            boolean numeric = isNumericType(c.getDataType(), isNosql(normalizeSourceId(dbSourceId)))
                    && !nonMetricColumns.contains(c.getColumnName().toLowerCase());
            String type = numeric ? "metric" : "dim";
            Map<String, Object> o = new HashMap<>(8);
            o.put("col", c.getColumnName());
            o.put("type", type);
            o.put("agg", numeric ? "SUM" : "—");
            o.put("alias", c.getColumnName());
            o.put("dict", "");
            o.put("enabled", true);
            out.add(o);
        }
        return out;
    }

    // ====== columns_json 读写 ======

    /**
     * 由列清单构建 columns_json（name/type/source_comment/comment/is_primary/nullable/不可用原因），
     * 并按列名保留旧 columns_json 中的业务注释 comment
     */
    private String buildColumnsJson(List<ColumnMetadata> columns, String oldColumnsJson) {
        // Old comments are keyed by exact, case-sensitive column name, so a renamed column starts
        // with an empty comment.
        Map<String, String> oldComments = new HashMap<>();
        if (oldColumnsJson != null && !oldColumnsJson.isEmpty()) {
            // Unparseable old JSON yields no old entries, so no comments are carried over.
            for (Map c : parseColumnsJson(oldColumnsJson)) {
                String name = toStr(c.get("name"));
                if (!name.isEmpty()) {
                    oldComments.put(name, toStr(c.get("comment")));
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // A null column list produces "[]".
        if (columns != null) {
            for (ColumnMetadata c : columns) {
                // 顺序即 JSON 字段顺序，用 LinkedHashMap 保证输出稳定易读
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("name", c.getColumnName());
                o.put("type", c.getDataType());
                o.put("source_comment", nullToEmpty(c.getColumnComment()));
                // comment 只沿用旧的业务注释，新列为空
                o.put("comment", nullToEmpty(oldComments.get(c.getColumnName())));
                o.put("is_primary", c.isPrimaryKey());
                o.put("nullable", c.isNullable());
                // The enabled and reason keys are written only for disabled columns; their absence
                // means the column is usable.
                if (!c.isEnabled()) {
                    o.put("enabled", false);
                    o.put("reason", nullToEmpty(c.getDisabledReason()));
                }
                result.add(o);
            }
        }
        return toJson(result);
    }

    private List<Map<String, Object>> parseColumnsJson(String json) {
        try {
            // Null or blank input gives an empty mutable list instead of a parse attempt.
            if (json == null || json.trim().isEmpty()) {
                return new ArrayList<>();
            }
            // Jackson's untyped reading gives back lists whose JSON objects become maps; any parse
            // error is logged and an empty list is returned.
            return objectMapper.readValue(json, List.class);
        } catch (Exception e) {
            log.warn("columns_json 解析失败：{}", e.getMessage());
            return new ArrayList<>();
        }
    }

    private String toJson(Object o) {
        try {
            return objectMapper.writeValueAsString(o);
        } catch (Exception e) {
            // A serialization failure returns "[]", including for the map payloads of SSE events.
            return "[]";
        }
    }

    private int countColumns(String json) {
        return parseColumnsJson(json).size();
    }

    // ------------------------------------------------------------------
    // 防重复同步锁
    // ------------------------------------------------------------------

    private boolean tryLock(String key) {
        // putIfAbsent is atomic, so only the caller that inserted the key gets true. The locks
        // live only in this instance's memory.
        return lockMap.putIfAbsent(key, Boolean.TRUE) == null;
    }

    private void unlock(String key) {
        lockMap.remove(key);
    }

    private boolean isNosql(String dbSourceId) {
        // Without an injected router, every source is treated as relational.
        return nosqlRouter != null && nosqlRouter.isNosqlSource(dbSourceId);
    }

    private static String normalizeSourceId(String dbSourceId) {
        // For example "  ds1 " becomes "ds1", while null or "" becomes "default".
        return dbSourceId == null || dbSourceId.trim().isEmpty() ? "default" : dbSourceId.trim();
    }

    private static boolean isNumericType(String dataType, boolean nosql) {
        if (dataType == null) return false;
        // Upper-cases the type, cuts precision after a "(" that is not the first character, then
        // trims, so "decimal(10,2)" matches DECIMAL. For relational sources "INTEGER" is not in
        // the set and returns false; it counts as numeric only when nosql is true.
        String t = dataType.toUpperCase();
        int p = t.indexOf('(');
        if (p > 0) {
            t = t.substring(0, p);
        }
        t = t.trim();
        // NoSQL 数据源下 INTEGER 也视为数值
        return numericTypes.contains(t) || (nosql && "INTEGER".equals(t));
    }

    private static String firstNonBlank(String... vals) {
        // Returns the first non-blank value untrimmed, or "" when all values are null or blank.
        for (String v : vals) {
            if (v != null && !v.trim().isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static String toStr(Object o) {
        // Null becomes "", and other values use String.valueOf, so Boolean true becomes "true".
        return o == null ? "" : String.valueOf(o);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
