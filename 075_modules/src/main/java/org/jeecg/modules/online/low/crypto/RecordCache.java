/*
 * Keeps a list of string maps for each session id in a static map shared by the whole process.
 * Callers can add an entry, replace one by its name value, read a session's list and drop it.
 * Writes are synchronized on the class, and every list is a CopyOnWriteArrayList, so a reader
 * iterating a returned list does not hit concurrent modification errors.
 */
package org.jeecg.modules.online.low.crypto;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RecordCache {
    private static Map<String, List<Map<String, String>>> cache = new ConcurrentHashMap<>();

    public static List<Map<String, String>> getRecords(String sessionId) {
        // Returns the live list rather than a copy, or null when the session has no entries.
        return cache.get(sessionId);
    }

    public static synchronized void addRecord(String sessionId, Map<String, String> record) {
        if (cache.containsKey(sessionId)) {
            List<Map<String, String>> records = cache.get(sessionId);
            records.add(record);
            cache.put(sessionId, records);
        } else {
            List<Map<String, String>> records = new CopyOnWriteArrayList<>();
            records.add(record);
            cache.put(sessionId, records);
        }
    }

    /**
     * 更新内部缓存
     *
     * @param sessionId
     * @param key
     */
    public static synchronized void replaceRecord(String sessionId, String key, Map<String, String> record) {
        List<Map<String, String>> records = cache.get(sessionId);
        if (null != records) {
            int i = 0;
            for (Map<String, String> map : records) {
                // Every stored map must contain a name entry; a map without one throws
                // NullPointerException here. Only the first match is replaced.
                if (map.get("name").equals(key)) {
                    // i tracks the position because the for-each loop supplies no index. Setting
                    // an element mid-loop is allowed because the CopyOnWriteArrayList iterator
                    // walks a snapshot.
                    records.set(i, record);
                    break;
                }
                i++;
            }
        }
    }

    public static synchronized void removeRecords(String sessionId) {
        cache.remove(sessionId);
    }
}
