/*
 * Decides whether a data source id goes down the MongoDB path or the JDBC path, caching each
 * verdict for a few seconds, and turns a MongoDB data source row into a NosqlSource with its
 * password decrypted. It also wraps the optional NosqlGateway bean: when the bean is absent or
 * reports unavailable, requireGateway throws UNAVAILABLE carrying the reason. For query work,
 * columnsByTable keeps the enabled tables whose names appear as whole tokens in the SQL and
 * returns their stored fields, falling back to sampling the collection through the gateway.
 * columnTypesByTable gives a lowercase lookup of stored types only. evictKind clears the cached
 * kind and the gateway caches for an edited or deleted source.
 */
package org.jeecg.modules.chat2bi.mongo;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.drag.util.DbPasswordCipher;
import org.jeecg.modules.chat2bi.datasource.dao.Chat2biJimuDatasourceDao;
import org.jeecg.modules.chat2bi.datasource.entity.JimuDataSource;
import org.jeecg.modules.chat2bi.datasource.guard.DatasourceKind;
import org.jeecg.modules.chat2bi.meta.dao.Chat2biTableMetaDao;
import org.jeecg.modules.chat2bi.meta.entity.Chat2biTableMeta;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * NoSQL（MongoDB）数据源路由器。
 * <p>按 dbType 把数据源归类（{@link DatasourceKind}：MONGODB 走 NoSQL 链路、其余走 JDBC），
 * 并把数据源 id 解析成 {@link NosqlSource}（解密密码），同时给出 MongoDB「集合字段」。</p>
 *
 * <p>bean 名固定 {@code chat2biNosqlRouter}。</p>
 */
@Slf4j
@Component("chat2biNosqlRouter")
public class NosqlRouter {

    /**
     * Static because the static parseColumns uses it; it only reads columns JSON into plain lists
     * and maps.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /** 数据源类型缓存 TTL（毫秒） */
    private static final long cacheTtlMillis = 5000;
    /** SQL 中的词 token 抽取（字母、数字、_、$） */
    private static final Pattern tokenPattern = Pattern.compile("[\\p{L}\\p{N}_$]+");

    @Autowired
    private Chat2biJimuDatasourceDao datasourceDao;
    @Autowired
    private Chat2biTableMetaDao tableMetaDao;
    /** NoSQL 能力门面（可选）；null 表示降级 */
    @Autowired(required = false)
    private NosqlGateway gateway;

    /** 数据源 id -> [时间戳, 类型] 缓存（短 TTL） */
    private final Map<String, Object[]> kindCache = new ConcurrentHashMap<>();

    /** 解析数据源类型（JDBC/MONGODB...），短缓存；'default'/空 → JDBC；读取失败也按 JDBC 处理 */
    public String resolveDbKind(String dsId) {
        // Null, blank and the literal id "default" never reach the DAO or the cache and always
        // count as JDBC.
        if (dsId == null || dsId.trim().isEmpty() || "default".equals(dsId.trim())) {
            return "JDBC";
        }
        String id = dsId.trim();
        long now = System.currentTimeMillis();
        Object[] hit = kindCache.get(id);
        // An entry is reused only within 5000 ms of being stored; e.g. stored at t=10000, a read
        // at t=14999 hits, one at t=15000 reloads.
        if (hit != null && now - (Long) hit[0] < cacheTtlMillis) {
            return (String) hit[1];
        }
        // The result stays JDBC when the row is missing or the lookup throws.
        String kind = "JDBC";
        try {
            JimuDataSource row = datasourceDao.getWithScope(id);
            if (row != null) {
                kind = DatasourceKind.resolveKind(row.getDbType());
            }
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 读取数据源种类失败，按 JDBC 处理：{}", e.getMessage());
        }
        // Past 500 ids the whole cache is emptied rather than pruned, so memory stays bounded but
        // every id reloads once.
        if (kindCache.size() > 500) {
            kindCache.clear();
        }
        // Fallback results are cached too, so a failing lookup is retried at most once per TTL
        // window for each id.
        kindCache.put(id, new Object[]{now, kind});
        return kind;
    }

    /** 是否 NoSQL（MongoDB）数据源 */
    public boolean isNosqlSource(String dsId) {
        return DatasourceKind.isMongo(resolveDbKind(dsId));
    }

    /** 数据源编辑/删除后回调：失效类型缓存，并通知网关失效该数据源 */
    public void evictKind(String dsId) {
        if (dsId == null) {
            return;
        }
        // Trimmed to match the key form stored by resolveDbKind.
        kindCache.remove(dsId.trim());
        // With no gateway bean there are no gateway caches to clear.
        if (gateway != null) {
            gateway.evictSource(dsId.trim());
        }
    }

    /** NoSQL 能力是否可用 */
    public boolean isGatewayAvailable() {
        return gateway != null && gateway.isAvailable();
    }

    /** 降级原因（前端 nosqlAvailable=false 时用作提示；可用时 null） */
    public String gatewayUnavailableReason() {
        // Null means available; a missing bean yields the fixed hint below, while a present but
        // unavailable gateway supplies its own reason.
        return gateway == null ? NOSQL_UNAVAILABLE_MESSAGE
            : gateway.isAvailable() ? null : gateway.unavailableReason();
    }

    /** NoSQL 能力门面：可用则返回，降级则抛 {@link NosqlException}（UNAVAILABLE） */
    public NosqlGateway requireGateway() {
        // Availability is judged from the reason string, so this check and
        // gatewayUnavailableReason cannot disagree.
        String reason = gatewayUnavailableReason();
        if (reason != null) {
            throw new NosqlException(NosqlException.ErrorCode.UNAVAILABLE, reason);
        }
        return gateway;
    }

    /** 把数据源 id 解析成 {@link NosqlSource}（解密密码）；查不到或不是 NoSQL 类型 → {@link NosqlException}（{@code CONFIG}） */
    public NosqlSource loadSource(String dsId) {
        // Reads the row with get rather than getWithScope, and checks the kind from this fresh row
        // instead of the cache.
        JimuDataSource row = dsId == null ? null : datasourceDao.get(dsId.trim());
        if (row == null) {
            throw new NosqlException(NosqlException.ErrorCode.CONFIG, "数据源不存在");
        }
        if (!DatasourceKind.isMongo(DatasourceKind.resolveKind(row.getDbType()))) {
            throw new NosqlException(NosqlException.ErrorCode.CONFIG, "该数据源不是 NoSQL 类型");
        }
        // Decryption happens here, so every NosqlSource returned carries the plaintext password.
        return new NosqlSource(row.getId(), row.getDbType(), row.getDbUrl(), row.getDbUsername(),
            DbPasswordCipher.decrypt(row.getDbPassword()));
    }

    /** SQL 中出现的已启用表 → 字段列表；元数据中没有字段时从集合抽样推断 */
    public Map<String, List<FieldSchema>> columnsByTable(String dsId, String sql) {
        // Tokens are lowercased so table names match regardless of case; e.g. "SELECT * FROM
        // Orders o" yields {select, orders, o}.
        Set<String> tokens = new HashSet<>();
        Matcher m = tokenPattern.matcher(sql == null ? "" : sql);
        while (m.find()) {
            tokens.add(m.group().toLowerCase(Locale.ROOT));
        }
        Map<String, List<FieldSchema>> out = new LinkedHashMap<>();
        List<Chat2biTableMeta> metas = tableMetaDao.listEnabledBySource(dsId.trim(), "");
        if (metas == null) {
            return out;
        }
        for (Chat2biTableMeta t : metas) {
            String name = t.getTableName();
            // Matching is on whole tokens, so table "order" does not match SQL that only says
            // "orders"; a repeated table name keeps its first entry.
            if (name == null || !tokens.contains(name.toLowerCase(Locale.ROOT)) || out.containsKey(name)) {
                continue;
            }
            List<FieldSchema> cols = parseColumns(t.getColumnsJson());
            // Sampling reaches the database through the gateway, so it runs only for matched
            // tables with no stored fields.
            if (cols.isEmpty()) {
                cols = sampleColumns(dsId, name);
            }
            // A table for which both stored fields and sampling give nothing is left out of the
            // map.
            if (!cols.isEmpty()) {
                out.put(name, cols);
            }
        }
        return out;
    }

    /** 小写表名 -> (小写列名 -> 字段类型)，仅取元数据中记录的字段 */
    public Map<String, Map<String, String>> columnTypesByTable(String dsId, Set<String> tableNames) {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        if (dsId == null || tableNames == null || tableNames.isEmpty()) {
            return out;
        }
        Set<String> want = new HashSet<>();
        for (String n : tableNames) {
            // Requested names are lowercased so the lookup ignores case.
            want.add(n == null ? "" : n.toLowerCase(Locale.ROOT));
        }
        List<Chat2biTableMeta> metas = tableMetaDao.listEnabledBySource(dsId.trim(), "");
        if (metas == null) {
            return out;
        }
        for (Chat2biTableMeta t : metas) {
            if (t.getTableName() == null || !want.contains(t.getTableName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            Map<String, String> types = new LinkedHashMap<>();
            // No sampling fallback here: a table with no stored fields still appears with an empty
            // map, and a later column whose lowercase name repeats overwrites the earlier type.
            for (FieldSchema c : parseColumns(t.getColumnsJson())) {
                types.put(c.getName().toLowerCase(Locale.ROOT), c.getDataType());
            }
            out.put(t.getTableName().toLowerCase(Locale.ROOT), types);
        }
        return out;
    }

    /** 元数据中没有字段时从集合抽样推断；失败返回空列表 */
    private List<FieldSchema> sampleColumns(String dsId, String table) {
        try {
            // Any failure (gateway unavailable, source missing or not MongoDB, sampling error) is
            // caught and logged, so columnsByTable just skips that table.
            return requireGateway().getSchema(loadSource(dsId), table, false).getColumns();
        } catch (RuntimeException e) {
            log.warn("[chat2bi] 抽样推断集合字段失败：{}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /** 解析 columns_json；类型去掉括号部分并转大写，解析失败返回已解析部分 */
    public static List<FieldSchema> parseColumns(String json) {
        List<FieldSchema> out = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return out;
        }
        try {
            // Expects a JSON array of objects; a non-object element throws on the cast below,
            // leaving the elements parsed before it in the result.
            List<?> list = objectMapper.readValue(json, List.class);
            for (Object o : list) {
                Map<?, ?> c = (Map<?, ?>) o;
                Object n = c.get("name");
                if (n == null || String.valueOf(n).isEmpty()) {
                    continue;
                }
                String type = c.get("type") == null ? "" : String.valueOf(c.get("type")).trim();
                // p > 0 keeps a type that starts with '(' whole; e.g. " varchar(255) " trims to
                // "varchar(255)", cuts to "varchar", then becomes "VARCHAR".
                int p = type.indexOf('(');
                if (p > 0) {
                    type = type.substring(0, p);
                }
                // Only a JSON false disables a field; a missing key, null or the string "false"
                // all count as enabled.
                boolean enabled = !Boolean.FALSE.equals(c.get("enabled"));
                String reason = c.get("reason") == null ? null : String.valueOf(c.get("reason"));
                out.add(new FieldSchema(String.valueOf(n), type.toUpperCase(Locale.ROOT), enabled, reason));
            }
        } catch (Exception e) {
            log.warn("[chat2bi] columns_json 解析失败：{}", e.getMessage());
        }
        return out;
    }

    /** 降级提示文案（无 NoSQL 网关时返回） */
    public static final String NOSQL_UNAVAILABLE_MESSAGE =
        "宿主未包含积木 NoSQL 组件（jimureport-nosql-starter3），MongoDB 数据源暂不可用，需要宿主升级到 nosql-starter3 2.6.0 及以上";
}
