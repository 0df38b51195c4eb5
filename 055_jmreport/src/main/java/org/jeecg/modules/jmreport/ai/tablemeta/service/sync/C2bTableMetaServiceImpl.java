/*
 * Keeps a per-data-source cache of table metadata rows (columns JSON, relations JSON, display and
 * source comments) in line with the live database, and turns those rows into CREATE TABLE text for
 * SQL generation. syncFromSource walks every table that TableMetadataHelper reports, inserts or
 * updates its cached row, and deletes rows whose table is gone. prepareDdlForSql reads the cache,
 * loads single tables on a miss, and records each row it used in PreparedDdl.cacheHits.
 * commitAfterSqlGen must be called afterwards with that same PreparedDdl: it parses the generated
 * SQL with JSqlParser and merges equality join pairs into the relations of those rows. An empty
 * source id maps to type "system_source" and id "default", and audit fields come from the token
 * client.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.service.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.jeecg.modules.jmreport.ai.service.IJimuAiAssistantService;
import org.jeecg.modules.jmreport.ai.tablemeta.dao.C2bTableMetaDao;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.jeecg.modules.jmreport.ai.tablemeta.entity.PreparedDdl;
import org.jeecg.modules.jmreport.ai.tablemeta.jdbc.TableMetadataHelper;
import org.jeecg.modules.jmreport.ai.tablemeta.service.IC2bTableMetaService;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * c2b_table_meta 业务层：从数据源同步表结构元数据，为 SQL 生成准备 DDL，
 * 并根据生成的 SQL 维护表间关联关系。
 */
@Service("c2bTableMetaService")
@Slf4j
public class C2bTableMetaServiceImpl implements IC2bTableMetaService {

    // ==================== dependencies ====================

    @Autowired
    private C2bTableMetaDao dao;

    @Autowired
    private IJmReportDbService jmReportDbService;

    @Autowired
    private IJmReportDbSourceService jmReportDbSourceService;

    /**
     * Injected lazily as a Spring proxy. Only guessTableNames and guessFields use it, calling
     * callAiService with a mode string of "guessTables" or "guessFields".
     */
    @Autowired
    @Lazy
    private IJimuAiAssistantService aiAssistantService;

    /**
     * 动态数据源执行器：用于在指定数据源上执行外键查询 SQL。
     */
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;

    /**
     * 系统默认数据源：用于读取系统库的外键元数据。
     */
    @Autowired
    private DataSource dataSource;

    /**
     * 表/字段元数据辅助类：列出表、字段及 schema 名称。
     */
    @Autowired
    private TableMetadataHelper tableMetadataHelper;

    /**
     * Supplies the username and tenant id used for audit and tenant columns. currentUsername and
     * currentTenantId null-check it and turn any failure into null.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    // ==================== sync from source ====================

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String syncFromSource(String dbSourceType, String dbSourceId) {
        // An empty id means the system database. For example, syncFromSource(null, "") gives sid
        // "default" and type "system_source", while syncFromSource(null, "ds1") gives type
        // "db_source".
        boolean isSystem = OkConvertUtils.isEmpty(dbSourceId);
        String sid = isSystem ? "default" : dbSourceId;
        String type = OkConvertUtils.isNotEmpty(dbSourceType)
            ? dbSourceType
            : (isSystem ? "system_source" : "db_source");

        // A null list is treated as empty. Then no name reaches sourceTableNames, so the cleanup
        // loop below deletes every cached row of this source.
        List<Map<String, Object>> sourceTables = listTables(sid);
        if (sourceTables == null) {
            sourceTables = new ArrayList<>();
        }
        // Read once per sync and applied only to newly inserted rows; the update branch leaves the
        // stored schema name alone.
        String schemaName = getSchemaName(sid);
        // Keys are table names exactly as the JDBC metadata or the foreign-key query returned
        // them. The getOrDefault lookup below uses the listed name, so the case must match or the
        // table gets no foreign keys.
        Map<String, JSONArray> fkRelations = loadForeignKeys2(sid);
        log.info("同步元数据: 数据源ID={}, 表总数={}, 含外键的表数={}, 外键关系={}",
            sid, sourceTables.size(), fkRelations.size(), fkRelations);
        // Counters feed only the summary message returned to the caller.
        int inserted = 0, updated = 0, deleted = 0;
        Set<String> sourceTableNames = new HashSet<>();

        for (Map<String, Object> t : sourceTables) {
            String tableName = getTableName(t);
            // Entries without a resolvable name are skipped and never added to sourceTableNames.
            if (OkConvertUtils.isEmpty(tableName)) {
                continue;
            }
            sourceTableNames.add(tableName);
            String tableComment = getTableComment(t);
            // One column query per table, so a sync costs one metadata round trip per table plus
            // the table listing.
            List<Map<String, Object>> sourceColumns = listColumns(sid, tableName);
            String columnsJson = columnsToJson(sourceColumns);
            // Tables with no foreign keys get an empty array, so a new row stores "[]" rather than
            // null.
            JSONArray sourceRelations = fkRelations.getOrDefault(tableName, new JSONArray());

            // The cache row is identified by the triple (type, source id, table name).
            Chat2biTableMeta existing = dao.getByTableName(type, sid, tableName);
            Date now = new Date();
            String username = currentUsername();
            // A new table gets both comments set to the source comment and is enabled by default.
            if (existing == null) {
                Chat2biTableMeta meta = new Chat2biTableMeta()
                    .setId(String.valueOf(SnowflakeIdWorker.generateId()))
                    .setTenantId(currentTenantId()).setDbSourceType(type).setDbSourceId(sid).setSchemaName(schemaName)
                    .setTableName(tableName)
                    .setTableComment(tableComment)
                    .setSourceComment(tableComment)
                    .setColumnsJson(columnsJson)
                    .setRelationsJson(sourceRelations.toJSONString())
                    .setIsEnabled(1)
                    .setCreateBy(username).setCreateTime(now)
                    .setUpdateBy(username).setUpdateTime(now);
                dao.insert(meta);
                inserted++;
            } else {
                // Stored relations, including JOIN pairs added by commitAfterSqlGen, come first in
                // mergeRelations. A fresh foreign key with the same column, ref_table and
                // ref_column as a stored entry is dropped, so only new pairs are appended.
                JSONArray existingRelations = parseJsonArray(existing.getRelationsJson());
                JSONArray merged = mergeRelations(existingRelations, sourceRelations);
                // source_comment 更新为最新，comment 若为空则用最新，否则保留原有
                String newSourceComment = tableComment;
                // A display comment the user edited survives a resync. Only an empty one is
                // refilled from the source, while source_comment always takes the latest value.
                String newDisplayComment = OkConvertUtils.isNotEmpty(existing.getTableComment())
                    ? existing.getTableComment() : tableComment;
                // 保留已有 columns_json 中的 comment
                String mergedColumnsJson = mergeColumnComments(existing.getColumnsJson(), columnsJson);
                // The update writes the new source comment, the display comment, merged columns
                // and merged relations in one call. The schema name and enabled flag are not
                // passed.
                dao.updateStructureWithComment(
                    existing.getId(),
                    newSourceComment,
                    newDisplayComment,
                    mergedColumnsJson,
                    merged.toJSONString(),
                    username, now, username, now);
                updated++;
            }
        }

        // 删除源库已不存在的表
        List<Chat2biTableMeta> allLocal = dao.listAll(type, sid);
        // Rows whose exact table name was not listed by the source in this run are deleted. This
        // includes rows added by single-table loads for tables the listing no longer returns.
        for (Chat2biTableMeta local : allLocal) {
            if (!sourceTableNames.contains(local.getTableName())) {
                dao.deleteById(local.getId());
                deleted++;
            }
        }

        // The summary is both logged and returned, e.g. "同步完成: 新增=2, 更新=10, 删除=1".
        String msg = String.format("同步完成: 新增=%d, 更新=%d, 删除=%d", inserted, updated, deleted);
        log.info(msg);
        return msg;
    }

    /**
     * Refreshes only the column structure of one table. Relations and table comments of an
     * existing row are left untouched, and every outcome is reported as a message string instead
     * of an exception.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public String syncOneTable(String dbSourceType, String dbSourceId, String tableName) {
        // A blank name returns a message before any source id mapping or database access.
        if (OkConvertUtils.isEmpty(tableName)) {
            return "表名不能为空";
        }
        // Same id and type mapping as syncFromSource, so both methods address the same cache row
        // for a given input.
        boolean isSystem = OkConvertUtils.isEmpty(dbSourceId);
        String sid = isSystem ? "default" : dbSourceId;
        String type = OkConvertUtils.isNotEmpty(dbSourceType)
            ? dbSourceType
            : (isSystem ? "system_source" : "db_source");

        List<Map<String, Object>> columns;
        // Any exception from the column lookup becomes a "同步失败" message instead of propagating.
        try {
            columns = listColumns(sid, tableName);
        } catch (Exception e) {
            log.warn("syncOneTable: 取字段失败 table={}: {}", tableName, e.getMessage());
            return "同步失败: " + e.getMessage();
        }
        // No columns is treated as "table not found", and nothing is written.
        if (columns == null || columns.isEmpty()) {
            return "源库中未找到该表或字段为空";
        }
        String columnsJson = columnsToJson(columns);
        Date now = new Date();
        String username = currentUsername();

        // 仅更新字段结构：
        // - 已存在：合并已有 column comment，更新 columns_json
        // - 不存在：调 loadAndCacheMeta 新增
        Chat2biTableMeta existing = dao.getByTableName(type, sid, tableName);
        // For an existing row, user-edited column comments are kept through mergeColumnComments,
        // and only columns_json and the audit fields are updated.
        if (existing != null) {
            String mergedColumnsJson = mergeColumnComments(existing.getColumnsJson(), columnsJson);
            dao.updateColumnsJson(existing.getId(), mergedColumnsJson, username, now);
            return "字段同步完成";
        }
        // For a missing row, loadAndCacheMeta lists columns again and inserts a new row with empty
        // relations.
        Chat2biTableMeta created = loadAndCacheMeta(type, sid, tableName);
        return created != null ? "字段同步完成" : "同步失败：源库中未找到该表";
    }

    // ==================== prepareDdlForSql ====================

    @Override
    public PreparedDdl prepareDdlForSql(String dbSource, List<String> tables, String requirements) {
        // An empty PreparedDdl (no DDL, no cache hits) is returned for a null or empty table list.
        PreparedDdl pd = new PreparedDdl();
        if (tables == null || tables.isEmpty()) {
            return pd;
        }
        log.info("准备DDL: 数据源={}, 目标表={}", dbSource, tables);

        // Each table contributes its DDL followed by a blank line. A name listed twice produces
        // its DDL and its cacheHits entry twice.
        for (String tableName : tables) {
            if (OkConvertUtils.isEmpty(tableName)) {
                continue;
            }
            String ddl = buildTableDdl(dbSource, tableName, pd);
            // Tables the source does not have return "" and add nothing to the combined DDL.
            if (OkConvertUtils.isNotEmpty(ddl)) {
                pd.combinedDdl.append(ddl).append("\n\n");
            }
        }
        log.info("准备DDL完成: 命中缓存表={}, DDL总长度={}",
            pd.cacheHits.stream().map(Chat2biTableMeta::getTableName).collect(Collectors.toList()),
            pd.combinedDdl.length());
        return pd;
    }

    /**
     * 构建单表 DDL. 未命中缓存时走 ensure 流程，由其内部统一完成
     * 「加载 + 入库」并返回可直接用来生成 DDL 的元数据。
     */
    private String buildTableDdl(String dbSourceId, String tableName, PreparedDdl pd) {
        // Type and id come only from the dbSource string, so an explicit type is not possible
        // here, unlike syncFromSource.
        String type = sourceTypeOf(dbSourceId);
        String sid = sourceIdOf(dbSourceId);
        // Cache lookup first; only a miss touches the source database.
        Chat2biTableMeta meta = dao.getByTableName(type, sid, tableName);
        if (meta == null) {
            log.info("构建DDL: 缓存未命中，从源库加载 表={}", tableName);
            // A miss inserts a new cache row, so later calls for the same table hit the cache.
            meta = loadAndCacheMeta(type, sid, tableName);
            if (meta == null) {
                log.warn("构建DDL: 源库中不存在该表 表={}", tableName);
                return "";
            }
        }
        // Relations are parsed here only for the log; buildCreateTableSql parses them again for
        // the output.
        JSONArray relations = parseJsonArray(meta.getRelationsJson());
        log.info("构建DDL: 表={}, 关联关系数量={}, 关联关系={}", tableName, relations.size(), meta.getRelationsJson());
        // Every row that produced DDL, whether found in the cache or just loaded, is recorded so
        // commitAfterSqlGen can merge join relations into it.
        pd.cacheHits.add(meta);
        return buildCreateTableSql(meta);
    }

    /**
     * 从源库读取表字段结构与表注释并写入 {@code c2b_table_meta}。
     *
     * @return 新写入的元数据行；插入失败时回查已有行；源库无字段或读取失败时返回 null
     */
    private Chat2biTableMeta loadAndCacheMeta(String type, String dbSourceId, String tableName) {
        // Only the stored id is normalised. The raw dbSourceId still goes to the helper calls,
        // which matters only if a caller passes an empty id.
        String sid = isDefaultSource(dbSourceId) ? "default" : dbSourceId;

        List<Map<String, Object>> columns;
        try {
            // A helper exception is logged and turned into null, which callers treat as "table not
            // in source".
            columns = listColumns(dbSourceId, tableName);
        } catch (Exception e) {
            log.warn("ensureFromSource: 取字段失败 table={}: {}", tableName, e.getMessage());
            return null;
        }
        if (columns == null || columns.isEmpty()) {
            log.warn("ensureFromSource: 源库无字段 table={}", tableName);
            return null;
        }
        // comment 只取源库注释
        String tableComment = lookupTableComment(dbSourceId, tableName);
        String columnsJson = columnsToJson(columns);
        Date now = new Date();
        String username = currentUsername();
        // Relations start as "[]" because foreign keys are not read on this path; they come from a
        // full sync or from join pairs committed later.
        Chat2biTableMeta meta = new Chat2biTableMeta()
            .setId(String.valueOf(SnowflakeIdWorker.generateId()))
            .setTenantId(currentTenantId()).setDbSourceType(type).setDbSourceId(sid).setSchemaName(getSchemaName(dbSourceId))
            .setTableName(tableName)
            .setSourceComment(tableComment)
            .setTableComment(tableComment)
            .setColumnsJson(columnsJson)
            .setRelationsJson("[]")
            .setIsEnabled(1)
            .setCreateBy(username).setCreateTime(now)
            .setUpdateBy(username).setUpdateTime(now);
        // An insert failure, for example a unique key clash with a row written concurrently, falls
        // back to reading that row. The result can still be null if nothing is found.
        try {
            dao.insert(meta);
            log.info("ensureFromSource: 新增缓存 type={}, id={}, table={}", type, sid, tableName);
            return meta;
        } catch (Exception e) {
            // 插入失败视作已存在，回查返回
            log.warn("ensureFromSource: insert 失败（可能竞态）table={}: {}", tableName, e.getMessage());
            return dao.getByTableName(type, sid, tableName);
        }
    }

    /**
     * 从同一数据源的 listTables 结果中查找指定表的 comment。
     */
    private String lookupTableComment(String dbSourceId, String tableName) {
        // Matching is case-insensitive and the first match wins. A null listing, no match, or any
        // exception yields "".
        try {
            List<Map<String, Object>> all = listTables(dbSourceId);
            if (all == null) {
                return "";
            }
            for (Map<String, Object> t : all) {
                String name = getTableName(t);
                if (tableName.equalsIgnoreCase(name)) {
                    return getTableComment(t);
                }
            }
        } catch (Exception e) {
            log.warn("lookupTableComment 失败: {}", e.getMessage());
        }
        return "";
    }

    // ==================== AI 工具接口 ====================

    @Override
    public List<String> guessTableNames(String requirements) {
        // A blank requirement returns an empty list without calling the model.
        if (OkConvertUtils.isEmpty(requirements)) {
            return new ArrayList<>();
        }
        // 正则提取与 LLM 结果合并；LLM 调用失败时不向上抛，仍返回正则提取结果
        LinkedHashSet<String> merged = new LinkedHashSet<>();
        // Regex candidates are added first, so they lead the result order; every name is trimmed
        // and lowercased before deduplication.
        for (String n : extractTableNames(requirements)) {
            if (OkConvertUtils.isNotEmpty(n)) {
                merged.add(n.trim().toLowerCase());
            }
        }
        try {
            // The AI service is called with empty second and third arguments in mode
            // "guessTables", and a "tables" array is expected in the response. A missing key adds
            // nothing, and any exception keeps the regex results.
            JSONObject response = aiAssistantService.callAiService(requirements, "", "", "guessTables");
            if (response != null && response.containsKey("tables")) {
                List<String> llmTables = response.getJSONArray("tables").toJavaList(String.class);
                for (String n : llmTables) {
                    if (OkConvertUtils.isNotEmpty(n)) {
                        merged.add(n.trim().toLowerCase());
                    }
                }
            }
        } catch (Exception e) {
            log.warn("guessTableNames LLM 调用失败（仍可用正则提取结果）: {}", e.getMessage());
        }
        // Order is regex hits, then model hits, with duplicates removed. For example "`Order` 与
        // user 表" with model output ["orders","user"] gives [order, user, orders].
        return new ArrayList<>(merged);
    }

    /**
     * 从用户自然语言提取候选表名（最多 10 个）。
     * 当前规则：反引号标识符 + "xxx 表"模式。
     */
    private static List<String> extractTableNames(String text) {
        // The limit of 10 is checked before each add across both patterns, and repeated names do
        // not count toward it.
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (OkConvertUtils.isEmpty(text)) {
            return new ArrayList<>(out);
        }
        // 反引号标识符
        Matcher m1 = Pattern
            .compile("`([a-zA-Z_][a-zA-Z0-9_]*)`")
            .matcher(text);
        // Only backticked identifiers that start with a letter or underscore match. For example
        // "`t_user`" yields "t_user", but "`1abc`" is ignored.
        while (m1.find() && out.size() < 10) {
            out.add(m1.group(1).toLowerCase());
        }
        // "xxx 表"模式，xxx 为英文标识符，例如「order 表」
        Matcher m2 = Pattern
            .compile("([a-zA-Z][a-zA-Z0-9_]{1,})\\s*表")
            .matcher(text);
        // The English name needs at least two characters before "表", with optional whitespace.
        // "order 表" yields "order", "user_info表" yields "user_info", and "a表" matches nothing.
        while (m2.find() && out.size() < 10) {
            out.add(m2.group(1).toLowerCase());
        }
        return new ArrayList<>(out);
    }

    /**
     * Asks the model which columns of the candidate tables the question needs, and expects a
     * "fields" object that maps table name to a column array.
     */
    @Override
    public Map<String, List<String>> guessFields(String requirements, List<String> tableNames) {
        Map<String, List<String>> out = new HashMap<>();
        if (OkConvertUtils.isEmpty(requirements) || tableNames == null || tableNames.isEmpty()) {
            return out;
        }
        // 由 LLM 识别用户问题在候选表中预计用到的字段；调用失败时不向上抛，返回已识别部分
        try {
            // Candidate tables go to the model as one comma-separated string in the second
            // argument, with mode "guessFields".
            String tables_str = String.join(",", tableNames);
            JSONObject response = aiAssistantService.callAiService(requirements, tables_str, "", "guessFields");
            if (response == null || !response.containsKey("fields")) {
                return out;
            }
            JSONObject fieldsObj = response.getJSONObject("fields");
            if (fieldsObj == null) {
                return out;
            }
            // Keys are taken from the model response as they are, not checked against tableNames,
            // and are lowercased in the output.
            for (String tableName : fieldsObj.keySet()) {
                JSONArray arr = fieldsObj.getJSONArray(tableName);
                if (arr == null) {
                    continue;
                }
                List<String> cols = new ArrayList<>();
                // Column values are trimmed, lowercased and deduplicated per table. For example
                // ["ID", " id", null, ""] becomes ["id"].
                for (Object o : arr) {
                    if (o == null) {
                        continue;
                    }
                    String s = String.valueOf(o).trim().toLowerCase();
                    if (!s.isEmpty() && !cols.contains(s)) {
                        cols.add(s);
                    }
                }
                // Tables whose column list ends up empty are left out of the map.
                if (!cols.isEmpty()) {
                    out.put(tableName.toLowerCase(), cols);
                }
            }
        } catch (Exception e) {
            // An exception part way through keeps the tables already put into the map, so the
            // caller can get a partial result.
            log.warn("guessFields 失败: {}", e.getMessage());
        }
        return out;
    }

    // ==================== commitAfterSqlGen ====================

    /**
     * 提交 SQL 生成后的结构变更：
     * 1. 对待新增表：不存在则 insert（关联关系置空），已存在则更新字段结构
     * 2. 对命中表：将生成 SQL 中 JOIN / WHERE 等值条件解析出的关联关系合并进 relations_json，有变更才写入
     *
     * <p>单表处理失败只记录日志，不影响其他表。
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void commitAfterSqlGen(String dbSource, String generatedSql, PreparedDdl prepared) {
        // A null PreparedDdl means there is nothing to commit. Non-null input should be the object
        // returned by prepareDdlForSql for the same dbSource.
        if (prepared == null) return;
        // The mapping is the same as in prepareDdlForSql, so lookups here hit the rows recorded
        // there.
        String type = sourceTypeOf(dbSource);
        String sid = sourceIdOf(dbSource);

        // 1. 从生成的 SQL 中解析 JOIN 子句里的关联关系
        Map<String, JSONArray> joinRelations = parseJoinRelations(generatedSql);

        // The full generated SQL and the parsed relations are logged at info level on every
        // commit.
        log.info("提交SQL关联: 生成的SQL={}", generatedSql);
        log.info("提交SQL关联: 解析出的JOIN关联关系={}", joinRelations);

        // One timestamp and username are shared by every write in this commit.
        Date now = new Date();
        String username = currentUsername();

        // 2. 处理待新增表：不存在则 insert
        for (Chat2biTableMeta snap : prepared.pendingInserts) {
            // Each table runs in its own try block, so one failing insert or update is logged and
            // the loop continues.
            try {
                if (snap.getTableName() == null) continue;
                Chat2biTableMeta existing = dao.getByTableName(type, sid, snap.getTableName());
                // The snapshot object itself is filled with a new id, source keys, empty relations
                // and audit fields before it is inserted. Its columns and comments are inserted as
                // the caller prepared them.
                if (existing == null) {
                    snap.setId(String.valueOf(SnowflakeIdWorker.generateId()))
                        .setTenantId(currentTenantId()).setDbSourceType(type).setDbSourceId(sid)
                        .setRelationsJson("[]")
                        .setCreateBy(username)
                        .setCreateTime(now)
                        .setUpdateBy(username)
                        .setUpdateTime(now);
                    // Only this branch creates rows for pending tables; the cacheHits loop below
                    // only updates existing ones.
                    dao.insert(snap);
                } else {
                    // 表已存在：更新字段结构，保留已有关联关系
                    dao.updateStructure(
                        existing.getId(),
                        snap.getColumnsJson(),
                        existing.getRelationsJson() == null ? "[]" : existing.getRelationsJson(),
                        username, now);
                }
            } catch (Exception e) {
                log.warn("commitAfterSqlGen insert 失败 table={}: {}", snap.getTableName(), e.getMessage());
            }
        }

        // 3. 处理命中表：relations_json 与 JOIN 关联合并，columns_json 保持不变
        for (Chat2biTableMeta snap : prepared.cacheHits) {
            try {
                // Keys are lowercased because parseJoinRelations lowercases table names; a cached
                // name in another case would otherwise never match.
                if (snap.getTableName() == null) continue;
                String key = snap.getTableName().toLowerCase();
                // Rows whose table appears in no equality join pair are skipped without a write.
                if (!joinRelations.containsKey(key)) continue;

                JSONArray newRels = joinRelations.get(key);
                // The merge uses the relations as read during prepareDdlForSql, not a fresh read
                // from the database. Old entries come first, so their type label wins on
                // duplicates.
                JSONArray mergedRels = mergeRelations(parseJsonArray(snap.getRelationsJson()), newRels);
                String newRelJson = mergedRels.toJSONString();
                // The check compares text. For example, old "[]" plus one new pair differs and is
                // written, while a stored string with different spacing counts as changed even if
                // its content is the same.
                String oldRelJson = snap.getRelationsJson() == null ? "[]" : snap.getRelationsJson();

                log.info("提交SQL关联: 表={}, 原有关联={}, 新增关联={}, 合并结果={}",
                    snap.getTableName(), oldRelJson, newRels, newRelJson);

                if (!newRelJson.equals(oldRelJson)) {
                    log.info("提交SQL关联: 关联关系有变更，写入数据库 表={}", snap.getTableName());
                    // updateStructure also writes the snapshot's columns_json back, unchanged from
                    // what prepareDdlForSql read.
                    dao.updateStructure(snap.getId(), snap.getColumnsJson(), newRelJson, username, now);
                }
            } catch (Exception e) {
                log.warn("commitAfterSqlGen update relations 失败 table={}: {}", snap.getTableName(), e.getMessage());
            }
        }
    }

    /**
     * 用 JSqlParser 解析生成的 SQL，从 JOIN ... ON 及 WHERE 中的列等值条件提取两表关联关系。
     *
     * <ul>
     *   <li>支持 {@code ON a = b AND c = d} 多条件</li>
     *   <li>表名去掉反引号 / 双引号</li>
     *   <li>递归处理 UNION 等集合操作中的各个查询</li>
     * </ul>
     *
     * <p>返回 {@code Map<表名, [{column, ref_table, ref_column, type}]>}。
     * 解析失败时只记录日志，不抛异常。
     */
    @SuppressWarnings("unchecked")
    private Map<String, JSONArray> parseJoinRelations(String sql) {
        // Statements that are not SELECT give an empty map; a parse error is logged and returns
        // whatever was collected so far, usually nothing.
        Map<String, JSONArray> rels = new HashMap<>();
        if (OkConvertUtils.isEmpty(sql)) return rels;
        try {
            Statement st = CCJSqlParserUtil.parse(sql);
            if (st instanceof Select) {
                collectFromSelect(((Select) st).getSelectBody(), rels);
            }
        } catch (Exception e) {
            log.warn("解析 JOIN 关系失败: {}", e.getMessage());
        }
        return rels;
    }

    /** 递归访问 Select 节点（PlainSelect / 集合操作）。 */
    private void collectFromSelect(Select select, Map<String, JSONArray> rels) {
        // Other Select forms are skipped, and subqueries in FROM, JOIN or WITH are not visited, so
        // their conditions are not collected. UNION branches are handled one by one with the
        // shared map.
        if (select instanceof PlainSelect) {
            collectFromPlainSelect((PlainSelect) select, rels);
        } else if (select instanceof SetOperationList) {
            for (Select s : ((SetOperationList) select).getSelects()) {
                collectFromSelect(s, rels);
            }
        }
    }

    private void collectFromPlainSelect(PlainSelect plainSelect, Map<String, JSONArray> rels) {
        // 先把 FROM / JOIN 里所有的表/别名建一张 {别名→表名} 映射，便于后续 ON 条件里按别名解析列所属表。
        Map<String, String> aliasToTable = new HashMap<>();
        // The FROM item is registered first. Each join's right table is registered before its ON
        // conditions are read, so an ON clause resolves only aliases already seen. WHERE runs
        // last, with every alias known.
        registerTableAlias(plainSelect.getFromItem(), aliasToTable);
        if (plainSelect.getJoins() != null) {
            for (Join join : plainSelect.getJoins()) {
                registerTableAlias(join.getRightItem(), aliasToTable);
                if (join.getOnExpressions() != null) {
                    for (Expression onExp : join.getOnExpressions()) {
                        collectJoinCondition(onExp, aliasToTable, rels);
                    }
                }
            }
        }
        // WHERE 里的 t1.col = t2.col 也算关联
        if (plainSelect.getWhere() != null) {
            // WHERE equalities between columns of two tables count as relations, the same as ON
            // conditions.
            collectJoinCondition(plainSelect.getWhere(), aliasToTable, rels);
        }
    }

    /** 登记 FromItem 的 别名→表名 映射；仅对 Table 生效，子查询跳过。 */
    private void registerTableAlias(FromItem fromItem, Map<String, String> aliasToTable) {
        // Subqueries and other from-items are not registered. A column qualified by such an alias
        // falls back to the alias itself as its table name in collectJoinCondition.
        if (!(fromItem instanceof Table)) return;
        Table t = (Table) fromItem;
        String name = t.getName();
        if (name == null) return;
        // Quotes and backticks are stripped and the name is lowercased. Both the alias and the
        // bare name map to the table, so in "orders o" both "o" and "orders" resolve to "orders".
        name = name.replace("`", "").replace("\"", "").toLowerCase();
        Alias alias = t.getAlias();
        String key = (alias != null && alias.getName() != null) ? alias.getName().toLowerCase() : name;
        aliasToTable.put(key, name);
        aliasToTable.put(name, name);
    }

    /**
     * 递归访问 ON / WHERE 条件：识别 {@code col1 = col2 AND col3 = col4} 的连续等值，
     * 且两侧列分别能通过前缀别名归属到不同的表。
     */
    private void collectJoinCondition(Expression exp, Map<String, String> aliasToTable,
                                      Map<String, JSONArray> rels) {
        // Null checks keep the recursion safe when an AND branch is missing.
        if (exp == null) return;
        // Only AND is descended. OR, NOT and nested brackets stop the walk, so equalities inside
        // them are ignored.
        if (exp instanceof AndExpression) {
            AndExpression and = (AndExpression) exp;
            collectJoinCondition(and.getLeftExpression(), aliasToTable, rels);
            collectJoinCondition(and.getRightExpression(), aliasToTable, rels);
            return;
        }
        if (!(exp instanceof EqualsTo)) {
            // OR / 比较操作等非等值条件跳过
            return;
        }
        EqualsTo eq = (EqualsTo) exp;
        // Both sides must be plain columns. "o.status = 1" or function calls are ignored.
        if (!(eq.getLeftExpression() instanceof Column) || !(eq.getRightExpression() instanceof Column)) {
            return;
        }
        Column lc = (Column) eq.getLeftExpression();
        Column rc = (Column) eq.getRightExpression();
        // The qualifier is the alias or table prefix written in the SQL. Unqualified columns are
        // skipped because their table cannot be known.
        String lAlias = lc.getTable() != null && lc.getTable().getName() != null
            ? lc.getTable().getName().toLowerCase() : null;
        String rAlias = rc.getTable() != null && rc.getTable().getName() != null
            ? rc.getTable().getName().toLowerCase() : null;
        if (lAlias == null || rAlias == null) return;

        // An unknown qualifier is used directly as the table name.
        String lTable = aliasToTable.getOrDefault(lAlias, lAlias);
        String rTable = aliasToTable.getOrDefault(rAlias, rAlias);
        // Pairs within one table are skipped, including self-joins where both aliases map to the
        // same table.
        if (lTable.equals(rTable)) return;

        // Each pair is stored in both directions. For example "FROM orders o JOIN users u ON
        // o.user_id = u.id" gives orders: {user_id → users.id} and users: {id → orders.user_id},
        // both typed JOIN.
        addRelation(rels, lTable, lc.getColumnName(), rTable, rc.getColumnName());
        addRelation(rels, rTable, rc.getColumnName(), lTable, lc.getColumnName());
    }

    private void addRelation(Map<String, JSONArray> rels,
                             String fromTable, String fromCol,
                             String toTable, String toCol) {
        // Column names are lowercased and null becomes "". The same pair found in both ON and
        // WHERE is appended twice here and collapsed later by mergeRelations.
        JSONObject rel = new JSONObject();
        rel.put("column", fromCol == null ? "" : fromCol.toLowerCase());
        rel.put("ref_table", toTable);
        rel.put("ref_column", toCol == null ? "" : toCol.toLowerCase());
        rel.put("type", "JOIN");
        rels.computeIfAbsent(fromTable, k -> new JSONArray()).add(rel);
    }

    /**
     * Deduplicates by the column|ref_table|ref_column text. The type is ignored and the comparison
     * is case-sensitive, so an FK and a JOIN entry for the same columns collapse to whichever came
     * first.
     */
    private JSONArray mergeRelations(JSONArray oldRels, JSONArray newRels) {
        JSONArray merged = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (JSONArray src : new JSONArray[]{oldRels, newRels}) {
            if (src == null) continue;
            for (int i = 0; i < src.size(); i++) {
                JSONObject o = src.getJSONObject(i);
                String key = o.getString("column") + "|" + o.getString("ref_table") + "|" + o.getString("ref_column");
                // Set.add returns false for a key already seen, which keeps only the first
                // occurrence in old-then-new order.
                if (seen.add(key)) merged.add(o);
            }
        }
        return merged;
    }

    // ==================== filterExistingByName ====================

    /**
     * 在 c2b_table_meta 缓存中按表名或表注释进行精确/模糊匹配，返回存在的表名（小写）清单。
     */
    @Override
    public List<String> filterExistingByName(String dbSource, List<String> candidates) {
        // Works in two steps: the DAO narrows rows with LIKE patterns, then each candidate picks
        // one table in memory. The output follows candidate order and lists each table once.
        List<String> out = new ArrayList<>();
        if (candidates == null || candidates.isEmpty()) {
            return out;
        }
        // 规范化并清洗候选名，构造 LIKE 模式
        List<String> likePatterns = new ArrayList<>();
        // Each candidate is trimmed, lowercased, cleaned and wrapped. For example " Order%;"
        // becomes "%order%". Candidates that clean to nothing add no pattern.
        for (String rawTable : candidates) {
            if (rawTable == null) continue;
            String t = rawTable.trim().toLowerCase();
            String sanitized = sanitizeLikeInput(t);
            if (!sanitized.isEmpty()) {
                likePatterns.add("%" + sanitized + "%");
            }
        }
        // If no pattern survives cleaning, the method returns without querying.
        if (likePatterns.isEmpty()) {
            return out;
        }
        // The DAO receives the mapped source type and id and the pattern list; what it matches is
        // decided inside its query.
        List<Chat2biTableMeta> matched = dao.findByPatterns(sourceTypeOf(dbSource), sourceIdOf(dbSource), likePatterns);
        if (matched == null || matched.isEmpty()) {
            return out;
        }
        Set<String> seen = new HashSet<>();
        // This loop uses the raw trimmed candidate, not the cleaned one, so a candidate that lost
        // characters in cleaning may find nothing in memory.
        for (String rawTable : candidates) {
            if (rawTable == null) continue;
            String cand = rawTable.trim();
            if (cand.isEmpty()) continue;
            String candLower = cand.toLowerCase();
            // 精确优先
            String hit = findMatchingTable(matched, candLower, true);
            // The substring fallback takes the first row in DAO order that contains the candidate.
            if (hit == null) hit = findMatchingTable(matched, candLower, false);
            // seen stops two candidates that resolve to the same table from listing it twice.
            if (hit != null && seen.add(hit)) {
                out.add(hit);
            }
        }
        return out;
    }

    /**
     * Strips quote, backslash, semicolon and the LIKE wildcard % inside the surrounding %…%. An
     * underscore is kept; as a single-character wildcard it still matches itself, and the final
     * pick is done in memory.
     */
    private static String sanitizeLikeInput(String s) {
        // A null input yields "", which the caller drops.
        if (s == null) return "";
        // 去掉单引号、反斜杠、分号和 % 通配符
        return s.replaceAll("['\\\\%;]", "");
    }

    /**
     * Returns the lowercased table name of the first matching row, or null. Comments are matched
     * as well, so a Chinese candidate like "订单" can pick a table whose comment is "订单明细" in
     * non-exact mode.
     */
    private String findMatchingTable(List<Chat2biTableMeta> all, String candidateLower, boolean exact) {
        for (Chat2biTableMeta m : all) {
            if (m.getTableName() == null) continue;
            String tn = m.getTableName().toLowerCase();
            String comment = m.getTableComment() == null ? "" : m.getTableComment().toLowerCase();
            String srcComment = m.getSourceComment() == null ? "" : m.getSourceComment().toLowerCase();
            boolean matched = exact
                ? (tn.equals(candidateLower) || comment.equals(candidateLower) || srcComment.equals(candidateLower))
                : (tn.contains(candidateLower) || (!comment.isEmpty() && comment.contains(candidateLower))
                    || (!srcComment.isEmpty() && srcComment.contains(candidateLower)));
            if (matched) {
                return tn;
            }
        }
        return null;
    }

    // ==================== query API ====================

    @Override
    public MiniDaoPage<Chat2biTableMeta> pageList(Chat2biTableMeta query, int page, int rows) {
        // Paging and filters are passed straight to the DAO.
        return dao.pageList(query, page, rows);
    }

    @Override
    public Chat2biTableMeta getById(String id) {
        // A blank id returns null without touching the database.
        if (OkConvertUtils.isEmpty(id)) {
            return null;
        }
        return dao.get(id);
    }

    @Override
    public Chat2biTableMeta getByUniqueKey(String dbSourceType, String dbSourceId, String tableName) {
        // Type and id default separately, so an explicit type with an empty id still looks under
        // id "default".
        if (OkConvertUtils.isEmpty(tableName)) {
            return null;
        }
        String type = OkConvertUtils.isEmpty(dbSourceType) ? "system_source" : dbSourceType;
        String sid = OkConvertUtils.isEmpty(dbSourceId) ? "default" : dbSourceId;
        return dao.getByTableName(type, sid, tableName);
    }

    /**
     * 按明确的 (type, id, tableNames) 批量查询。
     * 表名先去掉单双引号、反引号、反斜杠和分号并去重。
     */
    @Override
    public List<Chat2biTableMeta> listByUniqueKeys(String dbSourceType, String dbSourceId, List<String> tableNames) {
        // Returns an empty list for no input, never null.
        if (tableNames == null || tableNames.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashSet<String> cleaned = new LinkedHashSet<>();
        for (String raw : tableNames) {
            if (raw == null) continue;
            // Quotes, backticks, backslash and semicolon are removed, but case is kept. For
            // example " `orders`; " becomes "orders".
            String s = raw.trim().replaceAll("['\"`\\\\;]", "");
            if (!s.isEmpty()) {
                cleaned.add(s);
            }
        }
        if (cleaned.isEmpty()) {
            return new ArrayList<>();
        }
        String type = OkConvertUtils.isEmpty(dbSourceType) ? "system_source" : dbSourceType;
        String sid = OkConvertUtils.isEmpty(dbSourceId) ? "default" : dbSourceId;
        List<Chat2biTableMeta> result = dao.listByTableNames(type, sid, new ArrayList<>(cleaned));
        // A null DAO result is turned into an empty list.
        return result == null ? new ArrayList<>() : result;
    }

    // ==================== version-control write methods ====================

    /**
     * upsert：先按 id 查找，查不到再按 (type, id, tableName) 唯一键查找；
     * 都查不到则新建。更新方审计字段（update_by/update_time）始终覆盖；新建时若调用方未传则填充默认值。
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Chat2biTableMeta saveOrUpdate(Chat2biTableMeta meta) {
        // Required input is checked up front; everything else gets a default.
        if (meta == null || OkConvertUtils.isEmpty(meta.getTableName())) {
            throw new IllegalArgumentException("meta 与 tableName 不能为空");
        }
        // The caller's object is changed in place and returned, so source keys and defaults are
        // visible to the caller afterwards.
        String type = OkConvertUtils.isEmpty(meta.getDbSourceType()) ? "system_source" : meta.getDbSourceType();
        String sid = OkConvertUtils.isEmpty(meta.getDbSourceId()) ? "default" : meta.getDbSourceId();
        meta.setDbSourceType(type).setDbSourceId(sid);
        // New or updated rows without an explicit flag are enabled, and missing JSON columns are
        // stored as "[]".
        if (meta.getIsEnabled() == null) {
            meta.setIsEnabled(1);
        }
        if (meta.getColumnsJson() == null) meta.setColumnsJson("[]");
        if (meta.getRelationsJson() == null) meta.setRelationsJson("[]");
        Date now = new Date();
        String username = currentUsername();
        // Update audit fields are overwritten on every call, even if the caller set them.
        meta.setUpdateBy(username);
        meta.setUpdateTime(now);
        Chat2biTableMeta existing = null;
        // The id is tried first, then the unique key. A caller id that does not exist but whose
        // (type, id, table) row does exist therefore updates that row, and meta's id is replaced
        // with the stored id.
        if (OkConvertUtils.isNotEmpty(meta.getId())) {
            existing = dao.get(meta.getId());
        }
        if (existing == null) {
            existing = dao.getByTableName(type, sid, meta.getTableName());
        }
        if (existing == null) {
            // A caller-supplied id is kept for a new row; only a blank id gets a generated one.
            if (OkConvertUtils.isEmpty(meta.getId())) {
                meta.setId(String.valueOf(SnowflakeIdWorker.generateId()));
            }
            if (meta.getCreateTime() == null) {
                meta.setCreateTime(now);
            }
            if (OkConvertUtils.isEmpty(meta.getCreateBy())) {
                meta.setCreateBy(username);
            }
            if (meta.getTenantId() == null) {
                meta.setTenantId(currentTenantId());
            }
            dao.insert(meta);
            log.info("saveOrUpdate: 新建 id={}, table={}", meta.getId(), meta.getTableName());
        } else {
            // 保留已有记录的 id、创建人、创建时间与租户
            meta.setId(existing.getId());
            // Creator, creation time and tenant always come from the stored row, so the caller
            // cannot change them through an update.
            meta.setCreateBy(existing.getCreateBy());
            meta.setCreateTime(existing.getCreateTime());
            meta.setTenantId(existing.getTenantId());
            // The whole object, with defaults applied, is passed to updateAll.
            dao.updateAll(meta);
            log.info("saveOrUpdate: 更新 id={}, table={}", meta.getId(), meta.getTableName());
        }
        return meta;
    }

    @Override
    public int updateComment(String id, String comment) {
        // The id and comment go to the DAO unchecked, unlike updateRelations and updateColumns,
        // which return 0 for a blank id.
        String username = currentUsername();
        return dao.updateComment(id, comment, username, new Date());
    }

    @Override
    public int updateRelations(String id, String relationsJson) {
        // A blank id returns 0 without a database call.
        if (OkConvertUtils.isEmpty(id)) {
            return 0;
        }
        // Empty text, or text that JSONArray.parseArray rejects, is stored as "[]", which clears
        // the relations. Only the syntax is checked, not the shape of each entry.
        String safe = "[]";
        if (OkConvertUtils.isNotEmpty(relationsJson)) {
            try {
                JSONArray.parseArray(relationsJson);
                safe = relationsJson;
            } catch (Exception e) {
                log.warn("updateRelations: 非法 JSON，已回落为 []：{}", e.getMessage());
            }
        }
        return dao.updateRelations(id, safe, currentUsername(), new Date());
    }

    @Override
    public int updateColumns(String id, String columnsJson) {
        if (OkConvertUtils.isEmpty(id)) {
            return 0;
        }
        String safe = "[]";
        if (OkConvertUtils.isNotEmpty(columnsJson)) {
            try {
                JSONArray.parseArray(columnsJson);
                safe = columnsJson;
            } catch (Exception e) {
                log.warn("updateColumns: 非法 JSON，已回落为 []：{}", e.getMessage());
            }
        }
        return dao.updateColumnsJson(id, safe, currentUsername(), new Date());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateEnabledBatch(List<String> ids, Integer isEnabled) {
        // Null or empty ids, or a null flag, return 0. Blank ids are skipped, and a repeated id is
        // updated and counted again in the sum.
        if (ids == null || ids.isEmpty() || isEnabled == null) {
            return 0;
        }
        Date now = new Date();
        String username = currentUsername();
        int affected = 0;
        for (String id : ids) {
            if (OkConvertUtils.isEmpty(id)) continue;
            affected += dao.updateEnabled(id, isEnabled, username, now);
        }
        return affected;
    }

    // ==================== helper methods ====================

    private static boolean isDefaultSource(String dbSourceId) {
        // Both empty and the literal "default" mean the system data source.
        return OkConvertUtils.isEmpty(dbSourceId)
            || "default".equals(dbSourceId);
    }

    /** 把用户输入的 dbSourceId 转换为 c2b 的 type: "default" / 空字符串 → system_source 否则 db_source */
    private static String sourceTypeOf(String dbSourceId) {
        // For example "" or "default" gives "system_source", and "ds1" gives "db_source".
        return isDefaultSource(dbSourceId) ? "system_source" : "db_source";
    }

    /** 把用户输入的 dbSourceId 转换为 c2b 的 id："default" / 空字符串 → "default" */
    private static String sourceIdOf(String dbSourceId) {
        // For example "" gives "default", and "ds1" stays "ds1".
        return isDefaultSource(dbSourceId)
            ? "default"
            : dbSourceId;
    }

    /**
     * 列出指定数据源下的所有表。
     */
    private List<Map<String, Object>> listTables(String dbSourceId) {
        // The helper may return null; callers here treat null as no tables.
        return tableMetadataHelper.listTables(dbSourceId);
    }

    private List<Map<String, Object>> listColumns(String dbSourceId, String tableName) {
        return tableMetadataHelper.listColumns(dbSourceId, tableName);
    }

    private String getSchemaName(String dbSourceId) {
        return tableMetadataHelper.getSchemaName(dbSourceId);
    }

    /**
     * 加载指定数据源下的外键关系。
     *
     * <p>系统数据源通过 JDBC {@link DatabaseMetaData#getImportedKeys} 读取；
     * 其他数据源走 {@link #loadForeignKeysDynamic}。
     */
    private Map<String, JSONArray> loadForeignKeys2(String dbSourceId) {
        // Only the system source uses JDBC metadata; any other id runs the dynamic foreign-key
        // query.
        if (!isDefaultSource(dbSourceId)) {
            return loadForeignKeysDynamic(dbSourceId);
        }
        Map<String, JSONArray> fk = new HashMap<>();
        // The connection is closed by try-with-resources. Its current catalog limits the metadata
        // lookup to the connected database.
        try (Connection conn = dataSource.getConnection()) {
            String schema = conn.getCatalog();
            readForeignKeysFromMetadata(conn, schema, fk);
        } catch (Exception e) {
            // Tables read before the failure stay in the map, because it is filled one table at a
            // time.
            log.warn("loadForeignKeysUnified(system) 失败，跳过外键采集: {}", e.getMessage());
            // 失败不阻塞同步流程，返回已采集到的部分
        }
        return fk;
    }

    /**
     * 从表信息 Map 中读出表名，依次尝试 "Name" / "name" / "NAME"。
     */
    private String getTableName(Map<String, Object> t) {
        // Tries "Name", then "name" if "Name" is absent, then "NAME" if the value is still null.
        // Returns null only when no key yields a value.
        Object v = t.containsKey("Name") ? t.get("Name") : t.getOrDefault("name", null);
        if (v == null) v = t.getOrDefault("NAME", null);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * 从表信息 Map 中读出表注释，依次尝试 "comment" / "Comment" / "comments" / "COMMENTS"。
     */
    private String getTableComment(Map<String, Object> t) {
        Object v;
        // The first key present wins even when its value is null. For example {"comment": null,
        // "COMMENTS": "x"} gives "".
        if (t.containsKey("comment")) {
            v = t.get("comment");
        } else if (t.containsKey("Comment")) {
            v = t.get("Comment");
        } else if (t.containsKey("comments")) {
            v = t.get("comments");
        } else {
            v = t.getOrDefault("COMMENTS", null);
        }
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * 从动态数据源的 jdbc url 中提取 schema 名称。
     */
    private String resolveSchemaDynamic(String dbSourceId) {
        try {
            JmreportDynamicDataSourceVo src =
                JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceId);
            if (src == null) return null;
            String url = src.getDbUrl();
            // jdbc:mysql://host:port/dbname?params → 提取 dbname
            int q = url.indexOf('?');
            String base = q > 0 ? url.substring(0, q) : url;
            int slash = base.lastIndexOf('/');
            if (slash <= 0 || slash >= base.length() - 1) return null;
            return base.substring(slash + 1);
        } catch (Exception e) {
            log.warn("resolveSchema(dynamic) 失败: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Maps each raw column row to the cached JSON shape; null input becomes "[]".
     */
    private String columnsToJson(List<Map<String, Object>> columns) {
        JSONArray arr = new JSONArray();
        if (columns == null) return arr.toJSONString();
        for (Map<String, Object> col : columns) {
            JSONObject o = new JSONObject();
            // Alternative keys cover different column listings. For example "COLUMN_NAME" is tried
            // before "Name" and "name".
            String name = getFirstValue(col, "COLUMN_NAME", "Name", "name");
            String type = getFirstValue(col, "DATA_TYPE", "Type", "type");
            String length = getFirstValue(col, "CHARACTER_MAXIMUM_LENGTH", "Length", "length");
            String comment = getFirstValue(col, "COLUMN_COMMENT", "COMMENT", "Comment", "comment");
            String nullable = getFirstValue(col, "NULLABLE", "Null", "nullable");
            String key = getFirstValue(col, "COLUMN_KEY", "Key", "key");
            // A length is appended only to char types, compared case-insensitively. For example
            // VARCHAR with length 64 gives "VARCHAR(64)", while int stays "int".
            if (OkConvertUtils.isNotEmpty(length)
                && ("varchar".equalsIgnoreCase(type) || "char".equalsIgnoreCase(type))) {
                type = type + "(" + length + ")";
            }
            o.put("name", name);
            o.put("type", type);
            // comment 可被编辑，source_comment 单独保留源库原始注释
            o.put("comment", comment);
            // source_comment keeps the source text even after mergeColumnComments replaces comment
            // with a user edit.
            o.put("source_comment", comment);
            // Only "PRI" marks a primary key. nullable is true unless the value is "NO", so a
            // missing value counts as nullable.
            o.put("is_primary", "PRI".equalsIgnoreCase(key));
            o.put("nullable", !"NO".equalsIgnoreCase(nullable));
            arr.add(o);
        }
        return arr.toJSONString();
    }

    /**
     * 合并新旧 columns_json 中各列的 comment：
     * 旧 JSON 中已有 comment 且非空则优先保留，不以源库最新 comment 覆盖。
     */
    private String mergeColumnComments(String existingJson, String freshJson) {
        // With no stored JSON, the fresh columns are used as they are.
        if (OkConvertUtils.isEmpty(existingJson)) {
            return freshJson;
        }
        JSONArray existing = parseJsonArray(existingJson);
        JSONArray fresh = parseJsonArray(freshJson);
        Map<String, String> cachedComments = new HashMap<>();
        // Stored comments are keyed by lowercased column name; columns without a name are ignored.
        for (int i = 0; i < existing.size(); i++) {
            JSONObject col = existing.getJSONObject(i);
            String name = col.getString("name");
            String comment = col.getString("comment");
            if (OkConvertUtils.isNotEmpty(name)) {
                cachedComments.put(name.toLowerCase(), comment);
            }
        }
        // Fresh columns drive the result, so dropped columns disappear and new ones keep their
        // source comment. For example stored id:"主键" with fresh id:"" gives "主键", while an empty
        // stored comment does not override a fresh one.
        for (int i = 0; i < fresh.size(); i++) {
            JSONObject col = fresh.getJSONObject(i);
            String name = col.getString("name");
            if (OkConvertUtils.isNotEmpty(name)) {
                String cached = cachedComments.get(name.toLowerCase());
                if (OkConvertUtils.isNotEmpty(cached)) {
                    col.put("comment", cached);
                }
            }
        }
        return fresh.toJSONString();
    }

    /** 从 Map 中按候选 key 依次尝试取值，首个非空即返回；找不到返回空串 */
    private static String getFirstValue(Map<String, Object> m, String... keys) {
        // A key whose value is null is skipped and the next key is tried, unlike getTableComment.
        for (String key : keys) {
            if (m.containsKey(key) && m.get(key) != null) {
                return String.valueOf(m.get(key));
            }
        }
        return "";
    }

    /**
     * 在指定动态数据源上执行按 jdbc url 生成的外键查询 SQL，采集外键关联。
     * 数据源不存在、无对应 SQL 或执行失败时返回空 Map。
     */
    private Map<String, JSONArray> loadForeignKeysDynamic(String dbSourceId) {
        // Any missing source, missing SQL or query failure yields an empty map so that the sync
        // can go on.
        Map<String, JSONArray> fk = new HashMap<>();
        JmreportDynamicDataSourceVo src =
            JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSourceId);
        if (src == null) return fk;
        String url = src.getDbUrl();
        // DbSqlUtil picks the foreign-key SQL from the JDBC url; an empty result means no query is
        // known for that database type.
        String fkSql = DbSqlUtil.getForeignKeySql(url);
        if (OkConvertUtils.isEmpty(fkSql)) {
            // 无对应外键 SQL：跳过外键采集
            return fk;
        }
        // 执行失败时跳过外键采集，继续同步
        List<Map<String, Object>> result;
        try {
            // The query runs on the dynamic data source with no parameters.
            result = jmreportDynamicDbUtil.queryList(dbSourceId, fkSql, new HashMap<>());
        } catch (Exception e) {
            log.warn("loadForeignKeys(dynamic) 执行失败 dbSource={}，跳过外键采集继续同步：{}", dbSourceId, e.getMessage());
            return fk;
        }
        if (result == null) return fk;
        // Rows without table, column or referenced table are skipped. A missing referenced column
        // is stored as "".
        for (Map<String, Object> row : result) {
            String table = getFirstValue(row, "TABLE_NAME", "table_name", "Table_Name");
            String column = getFirstValue(row, "COLUMN_NAME", "column_name", "Column_Name");
            String refTable = getFirstValue(row, "ref_table", "REF_TABLE", "REFERENCED_TABLE_NAME");
            String refColumn = getFirstValue(row, "ref_column", "REF_COLUMN", "REFERENCED_COLUMN_NAME");
            if (OkConvertUtils.isEmpty(table) || OkConvertUtils.isEmpty(column) || OkConvertUtils.isEmpty(refTable)) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("column", column);
            o.put("ref_table", refTable);
            o.put("ref_column", refColumn);
            o.put("type", "FK");
            // Keys are not case-normalised, so they must match the table names listTables reports
            // for syncFromSource to find them.
            fk.computeIfAbsent(table, k -> new JSONArray()).add(o);
        }
        return fk;
    }

    /**
     * 使用 JDBC DatabaseMetaData#getImportedKeys 读取指定 catalog 下所有表的外键关联。
     */
    private void readForeignKeysFromMetadata(Connection conn,
                                             String schema,
                                             Map<String, JSONArray> fk) throws Exception {
        // Issues one getImportedKeys call per table. Only objects of type TABLE are listed, so
        // views get no relations.
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet tables = md.getTables(schema, null, "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                String table = tables.getString("TABLE_NAME");
                try (ResultSet rs = md.getImportedKeys(schema, null, table)) {
                    JSONArray arr = new JSONArray();
                    while (rs.next()) {
                        JSONObject o = new JSONObject();
                        o.put("column", rs.getString("FKCOLUMN_NAME"));
                        o.put("ref_table", rs.getString("PKTABLE_NAME"));
                        o.put("ref_column", rs.getString("PKCOLUMN_NAME"));
                        o.put("type", "FK");
                        arr.add(o);
                    }
                    // Tables without foreign keys are not put into the map; syncFromSource then
                    // falls back to an empty array.
                    if (!arr.isEmpty()) {
                        fk.put(table, arr);
                    }
                }
            }
        }
    }

    /**
     * Builds MySQL-style DDL with COMMENT clauses and single quotes doubled. For example: CREATE
     * TABLE orders COMMENT '订单' (\n  id bigint NOT NULL COMMENT '主键'\n); Names are not quoted.
     */
    private String buildCreateTableSql(Chat2biTableMeta meta) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(meta.getTableName());
        if (OkConvertUtils.isNotEmpty(meta.getTableComment())) {
            sb.append(" COMMENT '").append(meta.getTableComment().replace("'", "''")).append("'");
        }
        sb.append(" (\n");
        JSONArray cols = parseJsonArray(meta.getColumnsJson());
        for (int i = 0; i < cols.size(); i++) {
            JSONObject col = cols.getJSONObject(i);
            sb.append("  ").append(col.getString("name"))
                .append(" ").append(col.getString("type"));
            // NOT NULL is written only when nullable is explicitly false; a missing flag is left
            // out.
            if (Boolean.FALSE.equals(col.getBoolean("nullable"))) {
                sb.append(" NOT NULL");
            }
            String comment = col.getString("comment");
            if (OkConvertUtils.isNotEmpty(comment)) {
                sb.append(" COMMENT '").append(comment.replace("'", "''")).append("'");
            }
            // A comma goes after every column except the last, so the closing ");" follows
            // directly.
            if (i < cols.size() - 1) {
                sb.append(",");
            }
            sb.append("\n");
        }
        sb.append(");");
        // Relations are appended as SQL line comments so the DDL stays parseable while still
        // showing join hints, for example "-- orders.user_id = users.id".
        JSONArray rels = parseJsonArray(meta.getRelationsJson());
        if (!rels.isEmpty()) {
            sb.append("\n-- 关联关系:\n");
            for (int i = 0; i < rels.size(); i++) {
                JSONObject r = rels.getJSONObject(i);
                sb.append("-- ").append(meta.getTableName()).append(".")
                    .append(r.getString("column")).append(" = ")
                    .append(r.getString("ref_table")).append(".")
                    .append(r.getString("ref_column")).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Empty or malformed JSON becomes an empty array, so bad stored JSON makes DDL and merges
     * behave as if there were no columns or relations.
     */
    private JSONArray parseJsonArray(String json) {
        if (OkConvertUtils.isEmpty(json)) {
            return new JSONArray();
        }
        try {
            return JSONArray.parseArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Returns null when there is no token client or the call fails, so audit columns may be
     * written as null.
     */
    private String currentUsername() {
        try {
            return jimuTokenClient == null ? null : jimuTokenClient.getUsername();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从当前用户 token 中读取 tenantId（数字字符串），解析失败或未登录返回 null。
     */
    private Integer currentTenantId() {
        // For example a tenant id of " 12 " gives 12, while "abc" fails in Integer.valueOf and
        // gives null.
        try {
            String tid = jimuTokenClient == null ? null : jimuTokenClient.getTenantId();
            if (OkConvertUtils.isEmpty(tid)) {
                return null;
            }
            return Integer.valueOf(tid.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
