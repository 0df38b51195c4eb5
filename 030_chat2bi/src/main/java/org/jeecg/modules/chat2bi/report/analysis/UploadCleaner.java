/*
 * Drops the physical database tables listed on upload records, then deletes each record or marks
 * it "dropfail". It works on one record, on all records of a domain, or on all records of an
 * assistant. Table names come from each record's tables_json through listUploadTables, and each
 * must pass TableSql.isValidTableName before a DROP statement is built. The domain and assistant
 * entry points catch runtime exceptions and only log them. cleanupAssistant also deletes a
 * domain's table, topic and term metadata and the domain row when no assistant is listed for that
 * domain. A per-thread flag set by runWithGuard makes cleanupAssistant do nothing while the
 * guarded body runs on the same thread.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.jeecg.modules.chat2bi.assistant.dao.Chat2biAssistantDao;
import org.jeecg.modules.chat2bi.common.Chat2biSysTables;
import org.jeecg.modules.chat2bi.domain.dao.Chat2biDomainDao;
import org.jeecg.modules.chat2bi.report.dao.Chat2biUploadDao;
import org.jeecg.modules.chat2bi.report.entity.Chat2biUpload;
import org.jeecg.modules.chat2bi.table.dao.Chat2biTableDao;
import org.jeecg.modules.chat2bi.term.dao.Chat2biTermDao;
import org.jeecg.modules.chat2bi.topic.dao.Chat2biTopicDao;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 上传物理表的清理器：按单条上传记录、数据域或助理清理上传的物理表与元数据。
 * 清理异常时只记告警，不向外抛出。
 */
@Component("chat2biUploadCleaner")
public class UploadCleaner {

    private static final Logger LOG = LoggerFactory.getLogger(UploadCleaner.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 清理进行中标记：打开时 cleanupAssistant 直接跳过。
     */
    private static final ThreadLocal<Boolean> reentryGuard = new ThreadLocal<>();

    @Autowired
    private DataSource dataSource;
    @Autowired
    private Chat2biSysTables sysTables;
    @Autowired
    private Chat2biUploadDao uploadDao;
    @Autowired
    private Chat2biAssistantDao assistantDao;

    @Autowired
    private Chat2biDomainDao domainDao;
    @Autowired
    private Chat2biTableDao tableDao;
    @Autowired
    private Chat2biTopicDao topicDao;
    @Autowired
    private Chat2biTermDao termDao;

    /** 在整个 body 执行期间把 guard 打开；返回值透传。 */
    public <T> T runWithGuard(Supplier<T> body) {
        // The previous value is saved and restored so a nested call does not clear an outer guard.
        // When there was none, the entry is removed instead of set, so nothing stays on the
        // thread.
        Boolean prev = reentryGuard.get();
        reentryGuard.set(Boolean.TRUE);
        try {
            return body.get();
        } finally {
            if (prev == null) {
                reentryGuard.remove();
            } else {
                reentryGuard.set(prev);
            }
        }
    }

    /**
     * 清理一个数据域名下所有上传记录的物理表 + 元数据。
     */
    public void cleanupDomain(String domainId) {
        // A blank id or a missing chat2bi_upload table makes this a no-op.
        if (domainId == null || domainId.trim().isEmpty()
                || !sysTables.exists("chat2bi_upload")) {
            return;
        }
        try {
            List<Chat2biUpload> recs = uploadDao.listByDomain(domainId);
            if (recs != null) {
                for (Chat2biUpload r : recs) {
                    // Drop failures are counted inside cleanupRecord and do not throw. A DAO
                    // exception, however, jumps to the catch below and leaves the remaining
                    // records unprocessed.
                    cleanupRecord(r);
                }
            }
        } catch (RuntimeException ex) {
            LOG.warn("[chat2bi] 清理数据域 {} 的上传数据失败：{}", domainId, ex.getMessage(), ex);
        }
    }

    /**
     * 清理一个助理名下上传记录的物理表 + 元数据。
     * 跳过条件：
     *   (a) reentryGuard 打开。
     *   (b) 该记录的 domainId 仍被其他助理引用 — 不删该记录及其物理表。
     */
    public void cleanupAssistant(String assistantId) {
        if (assistantId == null || assistantId.trim().isEmpty()) {
            return;
        }
        // (a) 已在清理流程中
        if (Boolean.TRUE.equals(reentryGuard.get())) {
            return;
        }
        // Checked after the guard so that a guarded call does no lookup at all.
        if (!sysTables.exists("chat2bi_upload")) {
            return;
        }
        try {
            List<Chat2biUpload> recs = uploadDao.listByAssistant(assistantId);
            if (recs == null) return;
            for (Chat2biUpload r : recs) {
                String domainId = r.getDomainId();
                if (domainId != null && !domainId.isEmpty()) {
                    List<?> others = assistantDao.listByDomainAll(domainId);
                    // Any non-empty result skips this record completely: its metadata, its row and
                    // its physical tables are all kept.
                    if (others != null && !others.isEmpty()) {
                        // (b) 数据域仍被助理引用 — 不动物理表
                        continue;
                    }
                    // 没有助理引用 → 删除数据域及其表、主题、术语
                    tableDao.deleteByDomain(domainId);
                    // Topics and terms are deleted before the domain row itself.
                    topicDao.deleteByDomain(domainId);
                    termDao.deleteByDomain(domainId);
                    domainDao.deleteById(domainId);
                }
                // Records without a domainId skip the domain checks and are cleaned directly.
                cleanupRecord(r);
            }
        } catch (RuntimeException ex) {
            LOG.warn("[chat2bi] 清理助理 {} 的上传数据失败：{}", assistantId, ex.getMessage(), ex);
        }
    }

    /**
     * 清理单条上传记录：drop 所有物理表，全部成功则删记录，否则把 status 置为 dropfail，
     * 返回 drop 失败的物理表数。
     */
    public int cleanupRecord(Chat2biUpload rec) {
        if (rec == null || rec.getId() == null) {
            return 0;
        }
        // Tables already dropped are skipped on a later call, because dropUploadTables checks
        // whether each one exists.
        int failed = dropAllTables(rec);
        if (failed == 0) {
            uploadDao.deleteById(rec.getId());
        } else {
            // On any failure the row and its tables_json are kept, so the tables that remain can
            // still be found and dropped.
            uploadDao.updateStatus(rec.getId(), "dropfail");
        }
        return failed;
    }

    /**
     * 解析 tables_json，返回该上传记录下所有合法物理表名。
     *
     * <p>不合法的表名跳过并记告警，其余合法表仍返回；解析失败时返回已收集的部分。
     */
    public static List<String> listUploadTables(Chat2biUpload rec) {
        List<String> out = new ArrayList<>();
        // Returns a mutable empty list rather than null for blank input, so callers can always
        // iterate.
        if (rec == null || rec.getTablesJson() == null || rec.getTablesJson().trim().isEmpty()) {
            return out;
        }
        try {
            JsonNode root = MAPPER.readTree(rec.getTablesJson());
            if (root == null || !root.isArray()) {
                return out;
            }
            for (JsonNode node : root) {
                // Entries without a "table" field give "", which fails validation and is skipped
                // without a log. Only non-empty bad names are logged, and the name itself is not
                // written to the log.
                String t = node.hasNonNull("table") ? node.get("table").asText() : "";
                if (TableSql.isValidTableName(t)) {
                    out.add(t);
                } else if (!t.isEmpty()) {
                    LOG.warn("[chat2bi] 上传记录 {} 登记了不合法的表名，已忽略", rec.getId());
                }
            }
        } catch (Exception ex) {
            LOG.warn("[chat2bi] 解析上传记录 {} 的表清单失败：{}", rec.getId(), ex.getMessage());
        }
        return out;
    }

    private int dropAllTables(Chat2biUpload rec) {
        // A null filter means every table the record lists.
        return dropUploadTables(rec, null);
    }

    /**
     * drop 上传记录登记的物理表；单表失败只计数并记告警，不存在的表跳过。
     *
     * @param only 非 null 时只删其中列出的表；null 时删 listUploadTables 返回的全部表
     * @return drop 失败的物理表数
     */
    public int dropUploadTables(Chat2biUpload rec, Collection<String> only) {
        int failed = 0;
        for (String t : listUploadTables(rec)) {
            // only can narrow the validated list but cannot add names, so tables the record does
            // not list are never dropped.
            if (only != null && !only.contains(t)) continue;
            // Each table gets its own connection, so an error on one table closes only that
            // connection and the loop moves on to the next.
            try (Connection conn = dataSource.getConnection()) {
                // A table that no longer exists is skipped and does not count as a failure.
                if (!Chat2biSysTables.tableExists(conn, t)) continue;
                try (Statement st = conn.createStatement()) {
                    st.execute(TableSql.dropTableSql(t));
                }
            } catch (SQLException | RuntimeException ex) {
                failed++;
                LOG.warn("[chat2bi] 删除上传物理表 {} 失败：{}", t, ex.getMessage());
            }
        }
        return failed;
    }
}
