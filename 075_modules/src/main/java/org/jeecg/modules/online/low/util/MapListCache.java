/*
 * Keeps a process-wide static map from a key to a list of string maps, with every method
 * synchronized on the class. add appends to a key's list, creating it on first use. update swaps
 * out the first entry whose name value matches, and remove drops the whole key.
 */
package org.jeecg.modules.online.low.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapListCache {
    private static Map<String, List<Map<String, String>>> cache = new HashMap<>();

    /**
     * 查询key对应的数据集合
     * @param key
     */
    public static synchronized List<Map<String, String>> get(String key) {
            // Returns the stored list itself, so changes a caller makes reach the cache; an
            // unknown key gives null.
            return cache.get(key);
    }


    /**
     * 新增 当前表单的数据集合
     * @param key
     * @param map
     */
    public static synchronized void add(String key, Map<String, String> map) {
        if (cache.containsKey(key)) {
            List<Map<String, String>> maps = cache.get(key);
            maps.add(map);
            cache.put(key, maps);
            return;
        }
        List<Map<String, String>> maps = new ArrayList<>();
        maps.add(map);
        cache.put(key, maps);
    }

    /**
     * 更新数据
     * @param key
     * @param name
     * @param paramMap
     */
    public static synchronized void update(String key, String name, Map<String, String> paramMap) {
        List<Map<String, String>> maps = cache.get(key);
        int i = 0;
        if (maps != null) {
            for (Map<String, String> map : maps) {
                // Each stored map must have a name entry, or equals throws NullPointerException.
                // An unmatched name or an unknown key changes nothing.
                if (map.get("name").equals(name)) {
                    maps.set(i, paramMap);
                    return;
                }
                i++;
            }
        }
    }

    /**
     * 清除
     * @param key
     */
    public static synchronized void remove(String key) {
        cache.remove(key);
    }

}
