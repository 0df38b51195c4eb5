/*
 * Holds candidate items in memory under random preview ids so that a later request can claim each
 * one exactly once. store builds an entry that expires ttlMs after the injected clock's time and
 * passes it to insert. insert purges expired entries, applies the per-owner cap and then the
 * global cap, and drops the oldest entries in insertion order. take removes an entry only when
 * both owner and report id match, and restore puts a taken entry back under its old id and expiry.
 * Every access to the shared map holds the map's monitor, and expiry is checked on each call
 * rather than in the background.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * 预览的内存暂存区：候选 item 放进这里，只返回一个 previewId；
 * 之后凭 previewId（并校验 owner + reportId）把它原样取出来。
 * 条目有过期时间，并限制每个 owner 的条数与总条数；超额时按写入顺序淘汰最早的条目。
 */
public final class PreviewCache {

    /**
     * Defaults for the no-argument constructor: five previews per owner, 10 * 60 * 1000 = 600000
     * ms (ten minutes) of life, and 500 entries overall.
     */
    public static final int DEFAULT_MAX_PER_USER = 5;
    public static final long TTL_MS = 10 * 60 * 1000;
    public static final int MAX_TOTAL = 500;

    private final int maxPerUser;
    private final long ttlMs;
    private final int maxTotal;
    /**
     * Supplies the current time in milliseconds for every expiry computation and check.
     */
    private final LongSupplier clock;

    /** 一条待确认的预览。item 原样往返。 */
    public static final class PreviewEntry {
        private final String previewId;
        private final String owner;
        private final String reportId;
        private final Map<String, Object> item;
        /**
         * Absolute expiry time; the entry counts as expired once the clock reaches it (expireAt <=
         * now).
         */
        private final long expireAt;

        PreviewEntry(String previewId, String owner, String reportId, Map<String, Object> item, long expireAt) {
            this.previewId = previewId;
            this.owner = owner;
            this.reportId = reportId;
            this.item = item;
            this.expireAt = expireAt;
        }

        public String getPreviewId() { return previewId; }
        public String getOwner() { return owner; }
        public String getReportId() { return reportId; }
        public Map<String, Object> getItem() { return item; }
        public long getExpireAt() { return expireAt; }
    }

    /** 按写入顺序淘汰过期与超额条目（LinkedHashMap 即插入顺序）。 */
    private final LinkedHashMap<String, PreviewEntry> entries = new LinkedHashMap<>();

    public PreviewCache() {
        this(DEFAULT_MAX_PER_USER, TTL_MS, MAX_TOTAL, System::currentTimeMillis);
    }

    public PreviewCache(int maxPerUser, long ttlMs, int maxTotal, LongSupplier clock) {
        // Each limit is clamped to at least 1, so passing 0 or a negative value still leaves a cap
        // of one entry or a one-millisecond lifetime.
        this.maxPerUser = Math.max(1, maxPerUser);
        this.ttlMs = Math.max(1, ttlMs);
        this.maxTotal = Math.max(1, maxTotal);
        this.clock = clock;
    }

    public long getTtlMs() {
        return ttlMs;
    }

    /** 暂存一份候选图表，返回 previewId。同一 owner 超过条数上限时淘汰其最早的一条。 */
    public String store(String owner, String reportId, Map<String, Object> item) {
        // A random UUID with its hyphens stripped gives a 32-character hex id; it is built outside
        // the lock because it touches no shared state.
        String previewId = UUID.randomUUID().toString().replace("-", "");
        synchronized (entries) {
            long now = clock.getAsLong();
            insert(new PreviewEntry(previewId, owner, reportId, item, now + ttlMs), now);
        }
        return previewId;
    }

    /**
     * 取走并删除一份预览（校验 owner + 报表 id）。取走即删，同一份预览只能取一次。
     * 参数为空、不存在、已过期或 owner/报表不匹配时返回 null。
     */
    public PreviewEntry take(String owner, String reportId, String previewId) {
        if (owner == null || reportId == null || previewId == null) {
            return null;
        }
        synchronized (entries) {
            long now = clock.getAsLong();
            // Expired entries are purged first, so an entry past its expiry reads as absent and
            // null is returned.
            evictExpired(now);
            PreviewEntry e = entries.get(previewId);
            // A mismatch on owner or report id returns null without removing the entry, so the
            // matching owner can still take it later.
            if (e == null || !owner.equals(e.owner) || !reportId.equals(e.reportId)) {
                return null;
            }
            // Removing the entry here is what makes a preview single-use.
            entries.remove(previewId);
            return e;
        }
    }

    /**
     * 把一份预览重新放回（保持原 previewId 与原过期时间）。
     * 已过期的条目不放回。
     */
    public void restore(PreviewEntry e) {
        if (e == null) {
            return;
        }
        synchronized (entries) {
            long now = clock.getAsLong();
            // The stored expireAt is kept, so restoring never extends a preview's life; an entry
            // at or past its expiry is dropped without error.
            if (e.expireAt > now) {
                // insert removes any copy with the same id and re-puts the entry at the tail, so a
                // restored preview becomes the newest for eviction order even though its expiry is
                // unchanged.
                insert(e, now);
            }
        }
    }

    /** 当前缓存总条数（先清掉过期条目）。 */
    public int size() {
        synchronized (entries) {
            evictExpired(clock.getAsLong());
            return entries.size();
        }
    }

    /** 某个用户当前条数（先清掉过期条目）。 */
    public int sizeOf(String owner) {
        synchronized (entries) {
            evictExpired(clock.getAsLong());
            return countByOwner(owner);
        }
    }

    private void insert(PreviewEntry e, long now) {
        evictExpired(now);
        // 先删再插，避免同一 previewId 占两个额度。
        entries.remove(e.previewId);
        // Each pass evicts the owner's oldest entry until the owner is below the cap; e.g. with
        // cap 5 and 5 held, one is removed, leaving 4, and the put below brings it back to 5.
        while (countByOwner(e.owner) >= maxPerUser && evictOwnerEntry(e.owner)) {
        }
        // Drops the oldest entries of any owner until there is room; e.g. at 500 of 500, one goes,
        // and the put restores the total to 500.
        while (entries.size() >= maxTotal) {
            Iterator<String> it = entries.keySet().iterator();
            it.next();
            it.remove();
        }
        entries.put(e.previewId, e);
    }

    private int countByOwner(String owner) {
        int n = 0;
        for (PreviewEntry x : entries.values()) {
            if (x.owner.equals(owner)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Removes the owner's first entry in insertion order (its oldest) and reports whether one
     * existed; a false result is what ends the per-owner loop in insert.
     */
    private boolean evictOwnerEntry(String owner) {
        Iterator<PreviewEntry> it = entries.values().iterator();
        while (it.hasNext()) {
            if (it.next().owner.equals(owner)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private void evictExpired(long now) {
        // Ids are collected first and removed afterwards, because removing from the map while
        // iterating its values would throw ConcurrentModificationException.
        List<String> dead = new ArrayList<>();
        for (PreviewEntry x : entries.values()) {
            if (x.expireAt <= now) {
                dead.add(x.previewId);
            }
        }
        for (String id : dead) {
            entries.remove(id);
        }
    }
}
