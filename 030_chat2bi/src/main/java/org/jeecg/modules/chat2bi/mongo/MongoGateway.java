/*
 * Guards MongoDB access behind a cached self-check of the Calcite MongoDB adapter, then serves
 * connection tests, collection listings, row estimates, schema inference and SQL queries for a
 * configured NoSQL source. Each call first confirms availability and parses the source into a
 * MongoTarget, then uses a pooled client keyed by data source id, or a temporary client closed
 * after use when the id is missing. Metadata calls run on the caller's thread. Queries pass
 * through a per-source semaphore and a bounded thread pool with separate start and result
 * deadlines. Inferred column lists are cached per source, and the evict methods clear pooled
 * clients, semaphores and cache entries.
 */
package org.jeecg.modules.chat2bi.mongo;

import com.mongodb.ReadPreference;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.EstimatedDocumentCountOptions;

import java.io.InputStream;
import java.security.CodeSource;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.stereotype.Component;

/**
 * MongoDB 数据源网关：可用性自检、依赖版本检测、复用 MongoClient、按数据源限流、查询超时、Schema 推断与查询执行。
 * <p>
 * MongoDB 数据源依赖宿主提供 jimureport-nosql-starter3 2.6.0 及以上版本。自检时逐项
 * 探测，不满足时禁用 MongoDB 数据源并给出提示。
 * <p>
 * 隔离：每个数据源独立信号量（同时最多 3 个查询，超出最多等待 10s，否则提示「查询较多请稍后再试」）；
 * 整体 8 线程池（队列 32）；等待查询结果最多 60s。
 */
@Slf4j
@Component("chat2biMongoGateway")
@ConditionalOnClass(name = {"org.apache.calcite.jdbc.Driver",
        "org.apache.calcite.adapter.mongodb.MongoSchema",
        "com.mongodb.client.MongoClients"})
public class MongoGateway implements NosqlGateway, DisposableBean {
    /** 支持 MongoDB 数据源所要求的 jimureport-nosql-starter3 最低版本。 */
    static final int[] MIN_DRIVER_VERSION = {2, 6, 0};
    /** 不可用时重新自检的间隔（ms）。 */
    static final long SELF_CHECK_INTERVAL_MS = 60_000L;
    /** 单数据源最大并发查询数。 */
    static final int MAX_CONCURRENT_PER_SOURCE = 3;
    /** 单数据源信号量排队最长等待（ms）。 */
    static final long ACQUIRE_WAIT_MS = 10_000L;
    /** 提交后等待作业开始执行的最长时间（ms）。 */
    static final long START_WAIT_MS = 15_000L;
    /** 作业开始后等待查询结果的最长时间（ms）；超时抛 TIMEOUT。 */
    static final long QUERY_TIMEOUT_MS = 60_000L;
    /** Schema 推断采样文档数上限。 */
    static final int MAX_SAMPLE_DOCS = 100;
    /** 单集合最多纳入的字段数。 */
    static final int MAX_COLUMNS = 200;
    /** 字段列表缓存 TTL（ms）。 */
    static final long COLUMN_CACHE_TTL_MS = 600_000L;
    /** 字段列表缓存上限（LRU 淘汰）。 */
    static final int MAX_CACHE_ENTRIES = 300;

    // Holds the reusable MongoClient per data source id; its sweeper starts in the constructor and
    // it is shut down in destroy.
    private final MongoClientPool clientPool = new MongoClientPool();
    // One semaphore per data source id, created lazily with MAX_CONCURRENT_PER_SOURCE permits; all
    // id-less sources share the "-temp-" entry.
    private final Map<String, Semaphore> semaphores = new ConcurrentHashMap<>();

    /** 查询执行线程池（8 线程、队列 32，满则拒绝；空闲线程可回收）。 */
    private final ThreadPoolExecutor executor;

    /** dataSourceId|连接指纹|集合 -> [时间戳, 字段列表]（LRU，按访问序淘汰）；缓存中存的是副本。 */
    private final Map<String, Object[]> columnCache = Collections.synchronizedMap(
            new LinkedHashMap<String, Object[]>(64, 0.75f, true) {
                private static final long serialVersionUID = 1L;
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                    // Runs after each put; with access order on, the 301st entry pushes out the
                    // least recently read or written key.
                    return size() > MAX_CACHE_ENTRIES;
                }
            });

    // Self-check state, written only inside the synchronized refreshStatus; volatile so
    // ensureAvailable, which reads unavailableReason outside the lock, sees the latest value.
    private volatile boolean checked;
    private volatile long checkedAt;
    private volatile String unavailableReason;

    public MongoGateway() {
        // Numbers pool threads c2b-nosql-1, c2b-nosql-2 and so on; the counter keeps growing as
        // idle threads die and new ones are made.
        AtomicInteger seq = new AtomicInteger();
        // Core and max are both 8, so extra work queues; at most 8 running plus 32 queued jobs are
        // accepted, and the 41st submit is rejected by AbortPolicy.
        executor = new ThreadPoolExecutor(8, 8, 60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32),
                r -> {
                    Thread t = new Thread(r, "c2b-nosql-" + seq.incrementAndGet());
                    // Daemon threads do not keep the JVM alive if destroy is never called.
                    t.setDaemon(true);
                    return t;
                },
                new ThreadPoolExecutor.AbortPolicy());
        // Lets even the 8 core threads exit after 60 s idle, so an unused gateway holds no
        // threads.
        executor.allowCoreThreadTimeOut(true);
        clientPool.startSweeper();
    }

    @Override
    public void destroy() {
        // Spring calls this on context shutdown; shutdownNow interrupts running query threads and
        // drops queued jobs.
        clientPool.shutdown();
        executor.shutdownNow();
    }

    @Override
    public boolean isAvailable() {
        // May run the whole self-check on first use or after a failed check has aged 60 s.
        refreshStatus();
        return unavailableReason == null;
    }

    @Override
    public String unavailableReason() {
        refreshStatus();
        return unavailableReason;
    }

    /**
     * 逐项自检，缓存结果；不可用时每 60s 重试一次，可用时结果一直有效。
     */
    private synchronized void refreshStatus() {
        // A success is cached for good; a failure is reused for 60 s. Example: a check fails at
        // t=0, a call at t=30 s returns the stored reason, and a call at t=61 s runs the check
        // again.
        if (checked && (unavailableReason == null
                || System.currentTimeMillis() - checkedAt < SELF_CHECK_INTERVAL_MS)) {
            return;
        }
        try {
            // Loading errors such as ClassNotFoundException from runSelfCheck propagate here and
            // become the fixed tip below.
            unavailableReason = runSelfCheck();
        } catch (VirtualMachineError e) {
            throw e; // OOM/StackOverflow 等严重错误直接上抛
        } catch (Throwable e) {
            // 捕获 Throwable 而非 Exception：宿主缺少依赖时常见 NoClassDefFoundError（Error）；
            // 统一给出固定提示
            log.warn("chat2bi nosql self check failed", e);
            unavailableReason = "MongoDB 数据源依赖的组件加载失败，请确认宿主已引入 "
                    + "jimureport-nosql-starter3 2.6.0 及以上版本";
        }
        // Set even on failure, so checkedAt marks the start of the 60 s retry window.
        checked = true;
        checkedAt = System.currentTimeMillis();
        if (unavailableReason != null) {
            log.warn("chat2bi nosql unavailable: {}", unavailableReason);
        }
    }

    /** 逐项探测适配器实现特征，任一项不满足即整体不可用，返回对应提示；全部满足返回 null。 */
    private String runSelfCheck() throws Exception {
        String tip = "宿主需要引入 jimureport-nosql-starter3 2.6.0 及以上版本，MongoDB 数据源暂不可用";
        // 1. 适配器类可加载
        Class<?> schemaCls = Class.forName("org.apache.calcite.adapter.mongodb.MongoSchema");
        Class<?> tableCls = Class.forName("org.apache.calcite.adapter.mongodb.MongoTable");
        // 2. 版本检查（读不到 pom.properties 时跳过）
        String ver = readDriverVersion();
        // A missing pom.properties gives null and skips this step, so only a readable version
        // below 2.6.0 fails here.
        if (ver != null && compareVersion(ver, MIN_DRIVER_VERSION) < 0) {
            return "宿主的 jimureport-nosql-starter3 版本为 " + ver + "，低于 2.6.0，MongoDB 数据源暂不可用";
        }
        // 3. 适配器类不是从 nosql 依赖加载时仅记录告警
        for (Class<?> c : new Class<?>[]{schemaCls, tableCls}) {
            CodeSource cs = c.getProtectionDomain().getCodeSource();
            // A null code source or location yields "", which never contains "nosql", so such
            // classes are always logged.
            String loc = cs == null || cs.getLocation() == null ? "" : cs.getLocation().toString().toLowerCase(Locale.ROOT);
            if (!loc.contains("nosql")) {
                log.warn("chat2bi nosql: adapter class {} loaded from {}", c.getName(), shortName(loc));
            }
        }
        // 4. 适配器须支持绑定参数（检查 Translator.PARAM 字段）
        try {
            Class<?> translator = Class.forName("org.apache.calcite.adapter.mongodb.MongoFilter$Translator");
            // Only the presence of the field matters; its value is never read.
            translator.getDeclaredField("PARAM");
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            return "宿主的 MongoDB 适配器不支持绑定参数，宿主需要引入 jimureport-nosql-starter3 2.6.0 及以上版本，MongoDB 数据源暂不可用";
        }
        // 5. 适配器须有以 MongoDatabase 为参数的构造器
        try {
            // Only checks that the constructor exists; it is not invoked here.
            schemaCls.getDeclaredConstructor(MongoDatabase.class);
        } catch (NoSuchMethodException e) {
            return "宿主的 MongoDB 适配器缺少所需构造器，宿主需要引入 jimureport-nosql-starter3 2.6.0 及以上版本，MongoDB 数据源暂不可用";
        }
        // 6. Calcite 能正确处理中文字面量
        try (Connection c = MongoCalciteExecutor.openCalciteConnection();
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT '华东' AS a")) {
            // Fails when no row comes back or the literal does not round-trip unchanged through
            // the Calcite connection.
            if (!rs.next() || !"华东".equals(rs.getString(1))) {
                return "Calcite 不能正确处理中文字面量（缺少 saffron.properties 的字符集配置），宿主需要引入 jimureport-nosql-starter3 2.6.0 及以上版本，MongoDB 数据源暂不可用";
            }
        }
        return null;
    }

    private static String shortName(String loc) {
        int i = loc.lastIndexOf('/');
        // Keeps the last path segment, so ".../lib/x.jar" gives "x.jar"; a location ending in "/"
        // has nothing after the slash and is returned whole.
        return i >= 0 && i < loc.length() - 1 ? loc.substring(i + 1) : loc;
    }

    /** 读取 nosql-starter3 的 pom.properties 版本号（读不到返回 null）。 */
    private static String readDriverVersion() {
        String path = "META-INF/maven/org.jeecgframework.jimureport/jimureport-nosql-starter3/pom.properties";
        try (InputStream in = MongoGateway.class.getClassLoader().getResourceAsStream(path)) {
            // Any read or parse failure also yields null, which runSelfCheck treats as "version
            // unknown" and skips.
            if (in == null) return null;
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("version");
        } catch (Exception e) {
            return null;
        }
    }

    /** 版本比较（数字段逐段；非数字断开，"2.6.0-SNAPSHOT" -> [2,6,0]）：>0 高、=0 等、<0 低。 */
    public static int compareVersion(String ver, int[] min) {
        // Splits on dots and hyphens, then compares only as many segments as min has. Examples
        // against {2,6,0}: "2.6.0-SNAPSHOT" is equal; "2.5.9" is lower at the second segment;
        // "2.10" is higher, since 10 > 6; "2.6" pads the missing third segment to 0 and is equal.
        String[] parts = ver.split("[.\\-]");
        for (int i = 0; i < min.length; i++) {
            int v = 0;
            if (i < parts.length) {
                String digits = parts[i].replaceAll("[^0-9].*$", ""); // 取开头连续数字，如 "0+g1" -> 0
                // A segment with no leading digits, such as "v2", counts as 0.
                if (!digits.isEmpty()) v = Integer.parseInt(digits);
            }
            if (v != min[i]) return Integer.compare(v, min[i]);
        }
        return 0;
    }

    private void ensureAvailable() {
        if (!isAvailable()) {
            // isAvailable has just refreshed unavailableReason, so the exception carries the
            // current reason.
            throw new NosqlException(NosqlException.ErrorCode.UNAVAILABLE, unavailableReason);
        }
    }

    private static MongoTarget resolveTarget(NosqlSource source) {
        if (source == null) {
            throw new NosqlException(NosqlException.ErrorCode.CONFIG, "数据源不能为空");
        }
        // Compares the trimmed type case-insensitively, so " MongoDB " is accepted.
        if (source.getDbType() == null || !"mongodb".equalsIgnoreCase(source.getDbType().trim())) {
            throw new NosqlException(NosqlException.ErrorCode.CONFIG, "目前只支持 MongoDB 类型的 NoSQL 数据源");
        }
        return MongoTarget.parse(source.getDbUrl(), source.getUsername(), source.getPassword());
    }

    private <T> T withDatabase(NosqlSource source, Function<MongoDatabase, T> fn) {
        // ensureAvailable and resolveTarget run before the try, so their NosqlExceptions reach the
        // caller unwrapped.
        ensureAvailable();
        MongoTarget target = resolveTarget(source);
        MongoClient temp = null;
        try {
            MongoClient client;
            if (source.getId() == null || source.getId().isEmpty()) {
                // 无数据源 id：临时 client，用完即关
                temp = clientPool.createClient(target);
                client = temp;
            } else {
                // Sources with an id share one pooled client, which is not closed here.
                client = clientPool.getClient(source.getId(), target);
            }
            return fn.apply(client.getDatabase(target.getDatabase()));
        } catch (VirtualMachineError e) {
            throw e; // OOM/StackOverflow 等严重错误直接上抛
        } catch (Throwable e) {
            // Every other failure, including ones thrown by fn, is mapped through
            // MongoCalciteExecutor.toQueryException.
            throw MongoCalciteExecutor.toQueryException(e);
        } finally {
            if (temp != null) {
                try { temp.close(); } catch (Throwable ignore) { /* best-effort */ }
            }
        }
    }

    @Override
    public void testConnection(NosqlSource source) {
        withDatabase(source, db -> {
            // Ping may be answered by a secondary, so a reachable replica set with only
            // secondaries still passes.
            db.runCommand(new Document("ping", 1), ReadPreference.secondaryPreferred());
            // 再列一次集合以检查权限，只取一条
            try (MongoCursor<Document> it = db.listCollections()
                    .maxTime(55_000, TimeUnit.MILLISECONDS).iterator()) {
                // Reading one entry makes the server actually run the listCollections command, so
                // a missing permission fails here even when ping succeeded.
                if (it.hasNext()) {
                    it.next();
                }
            }
            return Boolean.TRUE;
        });
    }

    @Override
    public List<ColumnProfile> listCollections(NosqlSource source) {
        return withDatabase(source, db -> {
            List<ColumnProfile> list = new ArrayList<>();
            try (MongoCursor<Document> it = db.listCollections()
                    .maxTime(55_000, TimeUnit.MILLISECONDS).iterator()) {
                while (it.hasNext()) {
                    Document doc = it.next();
                    String name = doc.getString("name");
                    // Skips entries without a name and internal system.* collections.
                    if (name == null || name.startsWith("system.")) {
                        continue;
                    }
                    String type = doc.getString("type");
                    // A missing type field defaults to "collection"; any type the server reports,
                    // such as a view, is passed through.
                    list.add(new ColumnProfile(name, type == null ? "collection" : type));
                }
            }
            return sortAndMarkConflicts(list);
        });
    }

    /** 集合按名排序，并把大小写不敏感重名或名字不合规的集合置为不可查询。 */
    public static List<ColumnProfile> sortAndMarkConflicts(List<ColumnProfile> list) {
        // First counts each lower-cased name. Example: "Orders" and "orders" both map to "orders"
        // with count 2, so both are marked as case conflicts and not queryable.
        Map<String, Integer> cnt = new HashMap<>();
        for (ColumnProfile p : list) {
            cnt.merge(p.getName().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        for (ColumnProfile p : list) {
            if (cnt.get(p.getName().toLowerCase(Locale.ROOT)) > 1) {
                p.setCaseConflict(true);
                p.setQueryable(false);
                p.setReason("库里存在名字只差大小写的集合，查询会读串，请 DBA 改名或建视图");
            } else if (!SqlQueryGuard.isSimpleName(p.getName())) {
                // 含点/横线等的集合名无法查询，直接置灰
                p.setQueryable(false);
                p.setReason("集合名含特殊字符（点、短横线、空格等）或过长，请 DBA 建一个只含字母数字下划线的视图");
            }
        }
        // Sorts the given list in place, ignoring case, and returns the same list.
        list.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return list;
    }

    @Override
    public long estimateRowCount(NosqlSource source, String collection) {
        // Any RuntimeException, including UNAVAILABLE or CONFIG from withDatabase, collapses to
        // -1.
        try {
            return withDatabase(source, db -> db.getCollection(collection)
                    .estimatedDocumentCount(new EstimatedDocumentCountOptions()
                            .maxTime(10, TimeUnit.SECONDS)));
        } catch (RuntimeException e) {
            return -1L; // 失败时返回 -1 表示未知
        }
    }

    @Override
    public ColumnProfile.SampleResult getSchema(NosqlSource source, String collection, boolean refresh) {
        // Rejects null, empty or longer-than-255-character names before any availability check or
        // connection.
        if (collection == null || collection.isEmpty() || collection.length() > 255) {
            throw new NosqlException(NosqlException.ErrorCode.CONFIG, "集合名不合法");
        }
        ensureAvailable();
        MongoTarget target = resolveTarget(source);
        // Example key: "42|<fingerprint>|orders"; the fingerprint changes with the connection
        // settings, so edited credentials or URLs miss old entries.
        String key = (source.getId() == null ? "-" : source.getId()) + "|" + target.fingerprint() + "|" + collection;
        // refresh=true bypasses the read but still stores the fresh result below; sources without
        // an id are never read from or written to the cache.
        if (!refresh && source.getId() != null) {
            Object[] hit = columnCache.get(key);
            // Entries older than 10 minutes are ignored and resampled. Example: stored at t, read
            // at t+9 min is a hit, read at t+11 min is a miss.
            if (hit != null && System.currentTimeMillis() - (Long) hit[0] < COLUMN_CACHE_TTL_MS) {
                // Returns a copy so callers can edit the columns without changing the cached
                // entry.
                return copySchema((ColumnProfile.SampleResult) hit[1]);
            }
        }
        ColumnProfile.SampleResult inf = withDatabase(source, db -> {
            List<Document> docs = new ArrayList<>();
            MongoCollection<Document> coll = db.getCollection(collection);
            // Samples the first MAX_SAMPLE_DOCS documents in natural order; an empty collection
            // gives zero sampled docs and no columns.
            try (MongoCursor<Document> it = coll.find().limit(MAX_SAMPLE_DOCS)
                    .maxTime(55_000, TimeUnit.MILLISECONDS).iterator()) {
                while (it.hasNext()) {
                    docs.add(it.next());
                }
            }
            return inferSchema(docs);
        });
        if (source.getId() != null) {
            // Stores a copy rather than inf, which is returned to the caller.
            columnCache.put(key, new Object[]{System.currentTimeMillis(), copySchema(inf)});
        }
        return inf;
    }

    /** 复制 Schema（缓存的存取都使用副本）。 */
    private static ColumnProfile.SampleResult copySchema(ColumnProfile.SampleResult in) {
        // Copies each FieldSchema and the truncated/sampled flags; columns beyond the four
        // constructor fields are not carried over.
        ColumnProfile.SampleResult out = new ColumnProfile.SampleResult();
        for (FieldSchema c : in.getColumns()) {
            out.getColumns().add(new FieldSchema(c.getName(), c.getDataType(), c.isEnabled(), c.getReason()));
        }
        out.setTruncated(in.isTruncated());
        out.setSampled(in.getSampled());
        return out;
    }

    /**
     * 字段 Schema 推断：统计各字段样本类型；嵌套/数组/混型字段置灰（附原因）。
     * 同时见 INTEGER 与 INT64 归 INT64；其余数字混型归一 DOUBLE；含 DECIMAL128 的数字混型置灰。
     */
    public static ColumnProfile.SampleResult inferSchema(List<Document> docs) {
        // Top-level keys in first-seen order; nested keys are not walked, so embedded documents
        // are classed only as DOCUMENT.
        Map<String, Set<String>> kinds = new LinkedHashMap<>();
        for (Document doc : docs) {
            for (Map.Entry<String, Object> e : doc.entrySet()) {
                Set<String> ks = kinds.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>());
                // A key seen only with null values keeps an empty type set, which becomes the "all
                // null" case below.
                if (e.getValue() != null) ks.add(typeName(e.getValue()));
                // null 值不计入类型
            }
        }
        ColumnProfile.SampleResult out = new ColumnProfile.SampleResult();
        out.setSampled(docs.size());
        // Lower-case counts cover every key, including ones past the MAX_COLUMNS cut, so a
        // conflict with a dropped field still disables a kept one.
        Map<String, Integer> lower = new HashMap<>();
        for (String k : kinds.keySet()) {
            lower.merge(k.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        for (Map.Entry<String, Set<String>> e : kinds.entrySet()) {
            // At 200 columns the loop stops, marks the result truncated, and ignores any later
            // field.
            if (out.getColumns().size() >= MAX_COLUMNS) {
                out.setTruncated(true);
                break;
            }
            String name = e.getKey();
            Set<String> ks = e.getValue();
            String type;
            String reason = null;
            if (ks.isEmpty()) { // 样本中该字段全为 null：仍列出但置灰
                type = "MIXED";
                reason = "样本中该字段全为空，无法判断类型";
            } else if (ks.size() == 1) {
                type = ks.iterator().next();
            } else if (ks.size() == 2 && ks.contains("INTEGER") && ks.contains("INT64")) {
                // Reached only for exactly {INTEGER, INT64}; a third numeric type falls to the
                // next branch.
                type = "INT64";
            } else if (FieldSchema.NUMERIC_TYPES.containsAll(ks) && !ks.contains("DECIMAL128")) {
                // Example: {INTEGER, DOUBLE} becomes DOUBLE, assuming NUMERIC_TYPES holds both;
                // {INT64, DECIMAL128} fails the DECIMAL128 test and becomes MIXED.
                type = "DOUBLE";
            } else {
                type = "MIXED";
                reason = "字段在不同文档里类型不一致，无法统一查询";
            }
            boolean enabled = reason == null;
            // These checks also catch single-type DOCUMENT or ARRAY fields, which the branches
            // above leave enabled.
            if ("DOCUMENT".equals(type)) {
                enabled = false;
                reason = "嵌套文档字段，暂不支持，请 DBA 建视图展平后再查询";
            } else if ("ARRAY".equals(type)) {
                enabled = false;
                reason = "数组字段，暂不支持，请 DBA 建视图展平后再查询";
            } else if ("MIXED".equals(type) && reason == null) {
                enabled = false;
                reason = "字段类型暂不支持";
            }
            // Name checks run only on still-enabled fields, so an earlier type reason is kept, and
            // a bad name is not reported for an already disabled field.
            if (enabled && !SqlQueryGuard.isSimpleName(name)) {
                enabled = false;
                reason = "字段名含特殊字符（点、$、短横线、空格等）或过长，请 DBA 建视图改名";
            }
            if (enabled && lower.get(name.toLowerCase(Locale.ROOT)) > 1) {
                enabled = false;
                reason = "字段名与另一字段仅大小写不同，查询会歧义";
            }
            // Enabled fields always get a null reason.
            out.getColumns().add(new FieldSchema(name, type, enabled, enabled ? null : reason));
        }
        return out;
    }

    /** 样本值到类型名的映射。 */
    private static String typeName(Object v) {
        // Integer, Short and Byte all map to INTEGER, and Float joins Double, so these widths
        // never cause a MIXED result.
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return "INTEGER";
        if (v instanceof Long) return "INT64";
        if (v instanceof Double || v instanceof Float) return "DOUBLE";
        if (v instanceof Decimal128) return "DECIMAL128";
        if (v instanceof String) return "VARCHAR";
        if (v instanceof Boolean) return "BOOLEAN";
        if (v instanceof Date) return "TIMESTAMP";
        if (v instanceof ObjectId) return "OBJECTID";
        // A BSON Document implements Map and lands here; any class not listed, such as binary
        // data, falls through to MIXED.
        if (v instanceof Map) return "DOCUMENT";
        if (v instanceof Collection) return "ARRAY";
        return "MIXED";
    }

    @Override
    public Map<String, Object> executeQuery(NosqlSource source, String mongoSql, int maxRows,
                                            Map<String, List<FieldSchema>> scope, String parseSql) {
        ensureAvailable();
        MongoTarget target = resolveTarget(source);
        // Null and empty ids share the "-temp-" key, so all id-less sources together get only 3
        // concurrent queries.
        String dsKey = source.getId() == null || source.getId().isEmpty() ? "-temp-" : source.getId();
        Semaphore sem = semaphores.computeIfAbsent(dsKey, k -> new Semaphore(MAX_CONCURRENT_PER_SOURCE));
        try {
            // Waits up to 10 s for one of the 3 permits; the fourth caller blocks until a query
            // finishes or the wait expires.
            if (!sem.tryAcquire(ACQUIRE_WAIT_MS, TimeUnit.MILLISECONDS)) {
                throw new NosqlException(NosqlException.ErrorCode.TIMEOUT, "该数据源正在处理的查询较多，请稍后再试");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NosqlException(NosqlException.ErrorCode.INTERNAL, "查询被中断");
        }
        // started 在作业开始执行时置位：用于判断是否排队过久，以及由谁归还信号量
        AtomicBoolean released = new AtomicBoolean();
        // released is set by whichever path returns the permit first (job finally, rejection, or
        // cancelQuery), so the permit is returned exactly once.
        AtomicBoolean started = new AtomicBoolean();
        CountDownLatch startedLatch = new CountDownLatch(1);
        Future<Map<String, Object>> future;
        try {
        // The worst case wait for a caller is about 10 s for a permit, 15 s for the job to start,
        // and 60 s for the result.
        future = executor.submit(() -> {
            // Set first in the job so cancelQuery can tell a job that never ran from one whose
            // finally will return the permit.
            started.set(true);
            startedLatch.countDown();
            MongoClient temp = null;
            try {
                MongoClient client;
                if (source.getId() == null || source.getId().isEmpty()) {
                    temp = clientPool.createClient(target);
                    client = temp;
                } else {
                    client = clientPool.getClient(source.getId(), target);
                }
                return MongoCalciteExecutor.runQuery(client.getDatabase(target.getDatabase()),
                        mongoSql, maxRows, scope, parseSql);
            } finally {
                if (temp != null) {
                    try { temp.close(); } catch (Throwable ignore) { /* best-effort */ }
                }
                // Returns the permit after the temporary client is closed, unless a cancel path
                // already returned it.
                if (released.compareAndSet(false, true)) {
                    sem.release();
                }
            }
        });
        } catch (RejectedExecutionException e) { // 线程与队列都满时被 AbortPolicy 拒绝
            // A rejected job never runs, so its permit must be returned here.
            if (released.compareAndSet(false, true)) {
                sem.release();
            }
            throw new NosqlException(NosqlException.ErrorCode.TIMEOUT,
                    "系统繁忙，MongoDB 查询排队已满，请稍后再试");
        }
        try {
            // Waits only for the job to begin; time spent in the executor queue does not count
            // against the 60 s query timeout.
            if (!startedLatch.await(START_WAIT_MS, TimeUnit.MILLISECONDS)) {
                // 排队过久：取消作业
                cancelQuery(future, started, released, sem);
                throw new NosqlException(NosqlException.ErrorCode.TIMEOUT,
                        "系统繁忙，MongoDB 查询排队已满，请稍后再试");
            }
            // The 60 s result timeout starts only after the job has begun running.
            return future.get(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // 超时：取消本次作业
            cancelQuery(future, started, released, sem);
            throw new NosqlException(NosqlException.ErrorCode.TIMEOUT,
                    "查询超时，请缩小筛选范围或减少分组后重试", e);
        } catch (InterruptedException e) {
            cancelQuery(future, started, released, sem);
            Thread.currentThread().interrupt();
            throw new NosqlException(NosqlException.ErrorCode.INTERNAL, "查询被中断");
        } catch (ExecutionException e) {
            // Unwraps the job's own exception so errors thrown inside the job are mapped the same
            // way as in withDatabase.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            if (cause instanceof VirtualMachineError) {
                throw (VirtualMachineError) cause;
            }
            throw MongoCalciteExecutor.toQueryException(cause);
        } catch (NosqlException e) {
            throw e;
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable e) {
            throw MongoCalciteExecutor.toQueryException(e);
        }
    }

    /** 超时/取消收尾：作业还在排队 → cancel 即出队，信号量在此归还；
     *  作业已开始执行 → 由执行线程 finally 归还，避免重复归还。 */
    private static void cancelQuery(Future<?> future, AtomicBoolean started,
                                    AtomicBoolean released, Semaphore sem) {
        // Cancelling a job that has not yet run stops it from ever running; a running job's thread
        // is interrupted.
        future.cancel(true);
        // Returns the permit only when the job never started; the CAS guards against a job that
        // begins in the meantime and also tries to return it.
        if (!started.get() && released.compareAndSet(false, true)) {
            sem.release();
        }
    }

    @Override
    public void evictSource(String dataSourceId) {
        // Called even for a null id; only the semaphore and cache removal are skipped for null.
        clientPool.removeClient(dataSourceId);
        if (dataSourceId != null) {
            semaphores.remove(dataSourceId);
            // 字段缓存按「dataSourceId|」前缀清理（key = id|fingerprint|collection）
            synchronized (columnCache) {
                // Iterating a synchronizedMap view needs the map's own lock. The "|" suffix keeps
                // id "42" from removing keys of id "420".
                columnCache.keySet().removeIf(k -> k.startsWith(dataSourceId + "|"));
            }
        }
    }

    @Override
    public void evictSources(Collection<String> liveDataSourceIds) {
        // Only the client pool is pruned here; semaphores and cached column lists for dropped ids
        // are left as they are.
        clientPool.evictUnlisted(liveDataSourceIds);
    }
}
