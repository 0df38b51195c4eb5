/*
 * Caches one MongoDB client per datasource id, building it lazily from a target and replacing it
 * when the target's fingerprint changes. getClient stamps each use, and the sweeper started by
 * startSweeper closes clients that have sat idle past the timeout. evictUnlisted and removeClient
 * drop clients for datasources that are gone, createClient hands out unpooled clients the caller
 * must close, and shutdown closes everything and stops the sweeper.
 */
package org.jeecg.modules.chat2bi.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.SocketSettings;
import com.mongodb.connection.SslSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * chat2bi MongoDB 客户端池（按数据源 id 缓存，惰性创建，空闲清理）。
 */
public class MongoClientPool {

    private static final Logger LOG = LoggerFactory.getLogger(MongoClientPool.class);

    /** TCP 连接超时（毫秒） */
    public static final int CONNECT_TIMEOUT_MS = 5_000;
    /** 服务端选择超时（毫秒） */
    public static final int SERVER_SELECTION_TIMEOUT_MS = 5_000;
    /** 单条命令 socket 读超时（毫秒） */
    public static final int READ_TIMEOUT_MS = 60_000;
    /** 连接池上限 */
    public static final int MAX_POOL_SIZE = 5;
    /** 空闲清理阈值：当前时间距 lastUsed 超过此值即逐出（毫秒） */
    public static final long IDLE_TIMEOUT_MS = 30 * 60 * 1000L;

    /** ds.id → holder（记下指纹，配置变更自动换新） */
    private final Map<String, ClientHolder> clients = new ConcurrentHashMap<>();

    /** 空闲清理任务（懒启动，守护线程） */
    private ScheduledExecutorService sweeper;

    /** 启动 5 分钟周期空闲清理线程。 */
    public synchronized void startSweeper() {
        if (sweeper != null) return;
        // The sweeper is a daemon thread, so it does not keep the JVM alive if shutdown is never
        // called.
        sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "c2b-mongo-client-sweeper");
            t.setDaemon(true);
            return t;
        });
        // Runs with a fixed delay, first after 5 minutes. Throwables are caught and logged because
        // an uncaught one would cancel all later runs.
        sweeper.scheduleWithFixedDelay(() -> {
            try {
                // Sweeps run every 5 minutes and the idle test is strictly greater-than. A client
                // last used at minute 0 survives a sweep at exactly minute 30 and closes at the
                // next one, so idle clients live about 30 to 35 minutes.
                evictIdle(System.currentTimeMillis());
            } catch (Throwable e) {
                LOG.warn("chat2bi mongo client sweep failed", e);
            }
        }, 5, 5, TimeUnit.MINUTES);
    }

    /**
     * 据目标构造 Mongo 驱动连接设置。
     */
    public static MongoClientSettings buildSettings(MongoTarget target) {
        List<ServerAddress> addrs = new ArrayList<>();
        // Hosts and ports are parallel lists matched by index: hosts [h1,h2] with ports
        // [27017,27018] give h1:27017 and h2:27018. The port list must be at least as long as the
        // host list.
        for (int i = 0; i < target.getHosts().size(); i++) {
            addrs.add(new ServerAddress(target.getHosts().get(i), target.getPorts().get(i)));
        }
        MongoClientSettings.Builder b = MongoClientSettings.builder()
                .applyToClusterSettings(c -> {
                    c.hosts(addrs);
                    c.serverSelectionTimeout(SERVER_SELECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    if (target.getReplicaSet() != null) {
                        c.requiredReplicaSetName(target.getReplicaSet());
                    }
                })
                .applyToSocketSettings(s -> s
                        .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                        .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS))
                .applyToConnectionPoolSettings(p -> p.maxSize(MAX_POOL_SIZE))
                .applyToSslSettings(s -> s.enabled(target.isTls()))
                // 优先读从节点；关闭写重试
                .readPreference(ReadPreference.secondaryPreferred())
                .retryWrites(false)
                .applicationName("chat2bi");
        // Credentials are attached only when a username is set. An unrecognised or absent
        // mechanism uses the driver's default credential, which negotiates the mechanism with the
        // server.
        if (target.getUsername() != null) {
            char[] pwd = target.getPassword().toCharArray();
            MongoCredential cred;
            if ("SCRAM-SHA-256".equals(target.getAuthMechanism())) {
                cred = MongoCredential.createScramSha256Credential(target.getUsername(), target.getAuthSource(), pwd);
            } else if ("SCRAM-SHA-1".equals(target.getAuthMechanism())) {
                cred = MongoCredential.createScramSha1Credential(target.getUsername(), target.getAuthSource(), pwd);
            } else {
                cred = MongoCredential.createCredential(target.getUsername(), target.getAuthSource(), pwd);
            }
            b.credential(cred);
        }
        return b.build();
    }

    /** 获取（或新建）指向该目标的 client；目标变更自动换新客户端。 */
    public MongoClient getClient(String datasourceId, MongoTarget target) {
        final String fp = target.fingerprint();
        // compute is atomic per key, so concurrent calls for one datasource build at most one
        // client. A changed fingerprint closes the old client before the new one is stored.
        ClientHolder holder = clients.compute(datasourceId, (k, cur) -> {
            if (cur != null && cur.fingerprint.equals(fp)) return cur;
            if (cur != null) closeQuietly(cur.client);
            return new ClientHolder(fp, MongoClients.create(buildSettings(target)));
        });
        // The use time is stamped after compute returns. lastUsed is volatile so the sweeper
        // thread sees the update.
        holder.lastUsed = System.currentTimeMillis();
        return holder.client;
    }

    /** 自建一个不入池的独立客户端（调用方负责关闭）。 */
    public MongoClient createClient(MongoTarget target) {
        return MongoClients.create(buildSettings(target));
    }

    /** 移除并关闭指定数据源的 client（id 为 null 时忽略）。 */
    public void removeClient(String datasourceId) {
        if (datasourceId == null) return;
        ClientHolder h = clients.remove(datasourceId);
        if (h != null) closeQuietly(h.client);
    }

    /** 反查清池：liveIds 不含的缓存 id 全删。null/空集合=清空整池。 */
    public void evictUnlisted(Collection<String> liveIds) {
        // Keys are copied before iterating so removals do not disturb the loop. Null liveIds
        // becomes an empty set, which clears every cached client.
        Set<String> live = liveIds == null ? new java.util.HashSet<>() : new java.util.HashSet<>(liveIds);
        for (String id : new ArrayList<>(clients.keySet())) {
            if (!live.contains(id)) removeClient(id);
        }
    }

    /** 空闲清理：lastUsed 距 now 超过 {@link #IDLE_TIMEOUT_MS} 的 holder 关闭移除，返回逐出数。 */
    public int evictIdle(long now) {
        int n = 0;
        for (Iterator<Map.Entry<String, ClientHolder>> it = clients.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ClientHolder> e = it.next();
            // The two-argument remove succeeds only if the key still maps to this holder, so a
            // client that getClient replaced meanwhile is not closed here.
            if (now - e.getValue().lastUsed > IDLE_TIMEOUT_MS && clients.remove(e.getKey(), e.getValue())) {
                closeQuietly(e.getValue().client);
                n++;
            }
        }
        return n;
    }

    /** 池内 client 数。 */
    public int size() {
        return clients.size();
    }

    /** 关闭全部 client 并停止清理线程。 */
    public synchronized void shutdown() {
        // Closes each client once through removeClient on a key snapshot. Being synchronized with
        // startSweeper, the sweeper field is never started and cleared at the same time.
        for (String id : new ArrayList<>(clients.keySet())) {
            removeClient(id);
        }
        if (sweeper != null) {
            sweeper.shutdownNow();
            sweeper = null;
        }
    }

    private static void closeQuietly(MongoClient client) {
        try {
            // Close errors are logged at debug level and swallowed, so one failing client does not
            // stop removal or shutdown of the rest.
            client.close();
        } catch (Throwable ignore) {
            LOG.debug("close mongo client failed", ignore);
        }
    }

    /**
     * Pairs a client with the fingerprint it was built from and its last-use time. lastUsed starts
     * at construction, so a fresh client is not immediately idle.
     */
    private static final class ClientHolder {
        final String fingerprint;
        final MongoClient client;
        volatile long lastUsed;

        ClientHolder(String fingerprint, MongoClient client) {
            this.fingerprint = fingerprint;
            this.client = client;
            this.lastUsed = System.currentTimeMillis();
        }
    }
}
