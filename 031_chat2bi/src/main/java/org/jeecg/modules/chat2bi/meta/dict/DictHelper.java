/*
 * Turns dictionary codes in query results into display text, and serves dictionary lookups,
 * previews, catalogs and sensitive-word categories. Each table's columnsJson maps aliases and
 * column names to a dict config, and loadDict turns that config into a value→text map. The map
 * comes from the enum items inline in the config, from a lookup table on the given data source, or
 * from the jimu_dict and then sys_dict item tables. Results live in a static cache keyed by
 * data-source key and config, shared by all instances, and stay until clearCache runs for that
 * data source. Every row query goes through TableMetadataHelper, and the loading methods log
 * failures at debug level and return what they have instead of throwing.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 数据查询结果字典翻译。
 * <p>
 * 按源表字段配置的 dict，把结果中的字典值替换为字典文本（原地修改）；
 * 另提供敏感词分类（c2b_sens_ 前缀字典）的查询。
 */
@Component("chat2biDictHelper")
public class DictHelper {

    private static final Logger LOG = LoggerFactory.getLogger(DictHelper.class);

    /**
     * Shared mapper used only by parseColumns to read columnsJson.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /** 字典缓存：数据源|字典配置 → (value→text) */
    private static final ConcurrentHashMap<String, Map<String, String>> dictCache = new ConcurrentHashMap<>();

    /**
     * Runs every row query here; a data-source key of "" stands for the default database.
     */
    @Autowired
    private TableMetadataHelper tableMetadataHelper;

    /**
     * Code prefix of sensitive-word categories; queryCategories cuts its length off each code to
     * form the category key.
     */
    public static final String SENS_PREFIX = "c2b_sens_";

    /** 表字典最多读入的行数 */
    private static final int MAX_TABLE_ITEMS = 5000;
    /** 整表读入判断的小表行数 */
    private static final int SMALL_TABLE_ITEMS = 2000;
    /** 预览的字典项数 */
    private static final int PREVIEW_ITEMS = 100;

    /**
     * 翻译入口。
     *
     * @param columns    结果列头名
     * @param rows       数据行（原地修改）
     * @param tables     源表对象列表
     * @param columnNames 结果列真实字段名（与 columns 按下标对应，用于回退匹配），可为 null
     */
    public void translate(List<String> columns, List<List<String>> rows,
                          List<Chat2biTable> tables, List<String> columnNames) {
        // An empty data-source id goes through dsKey to "", so table dictionaries are read from
        // the default database.
        translateRows(columns, rows, tables, columnNames, "");
    }

    /** 同 {@link #translate}，表字典在 dbSourceId 数据源上查 */
    public void translateRows(List<String> columns, List<List<String>> rows,
                              List<Chat2biTable> tables, List<String> columnNames, String dbSourceId) {
        // Nothing is translated without headers, rows or source tables; columnNames alone may be
        // null.
        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty() ||
                tables == null) return;

        // ── Step 1：从 tables.columnsJson 收集「列名/别名 → dict_code」 ──
        Map<String, String> labelToDict = labelToDict(tables);
        // With no dictionary columns at all, rows are left untouched.
        if (labelToDict.isEmpty()) return;

        // ── Step 2：逐列匹配字典，并加载字典 ──
        for (int i = 0; i < columns.size(); i++) {
            String header = columns.get(i);

            // Lookup order: exact header, header without its bracket suffix, then the real field
            // name at the same index.
            String dictCode = labelToDict.get(header);
            if (dictCode == null) dictCode = labelToDict.get(stripBrackets(header));
            if (dictCode == null && columnNames != null && i < columnNames.size()) {
                dictCode = labelToDict.get(columnNames.get(i));   // 按真实字段名回退
            }
            if (dictCode == null) continue; // 未配置字典，跳过

            // 加载字典值和文本映射
            Map<String, String> dm = loadDict(dictCode, dbSourceId);
            if (dm.isEmpty()) continue; // 字典为空，跳过

            // 在应用层翻译
            for (List<String> r : rows) {
                // Only values found in the dictionary are replaced; unknown values and rows
                // shorter than the column index stay as they are. Rows must be mutable lists
                // because cells are set in place.
                if (i < r.size() && dm.containsKey(r.get(i))) {
                    // Matching is by exact string: with a dictionary {"1"→"Yes"}, a cell "1"
                    // becomes "Yes" while "01" or " 1" stay unchanged.
                    r.set(i, dm.get(r.get(i)));
                }
            }
        }
    }

    /** 源表字段配置的字典：别名、去括号别名、列名 → 字典配置 */
    private Map<String, String> labelToDict(List<Chat2biTable> tables) {
        Map<String, String> labelToDict = new LinkedHashMap<>();
        // Each column with a dict is registered under its alias, the alias without its bracket
        // suffix, and its column name. On a duplicate key a later table overwrites an earlier one.
        for (Chat2biTable t : tables) {
            // Blank or unparseable columnsJson yields no entries, so that table contributes
            // nothing.
            for (Map<String, Object> colMeta : parseColumns(t.getColumnsJson())) {
                // toStr turns a missing "dict" into "", so columns without one are skipped by the
                // blank check.
                String dict = toStr(colMeta.get("dict"));
                if (isBlank(dict)) continue;
                String alias = toStr(colMeta.get("alias"));
                String col   = toStr(colMeta.get("col"));
                if (!isBlank(alias)) {
                    labelToDict.put(alias, dict);
                    // Registering the stripped alias lets a header such as "金额（元）" still match
                    // when only its base "金额" is typed, or the reverse; an alias with no bracket
                    // is simply put twice.
                    labelToDict.put(stripBrackets(alias), dict);
                }
                // The column name is what the columnNames fallback in translateRows and
                // buildDictOf finds.
                if (!isBlank(col)) labelToDict.put(col, dict);
            }
        }
        return labelToDict;
    }

    /**
     * Without real field names, only the exact header and the header stripped of its bracket
     * suffix are tried.
     */
    public void translate(List<String> columns, List<List<String>> rows, List<Chat2biTable> tables) {
        translate(columns, rows, tables, null);
    }

    // ==================== 数据层 ====================

    /** 加载字典值、文本映射；先查 jimu_dict，查不到再查 sys_dict，结果缓存 */
    public Map<String, String> loadDict(String dictCode) {
        // Uses the default database for table dictionaries.
        return loadDict(dictCode, "");
    }

    /**
     * 按字典配置加载 值→文本：系统字典先查 jimu_dict 再查 sys_dict，表字典在数据源上查，枚举直接取配置。
     * 结果按数据源缓存（空结果也缓存），{@link #clearCache} 清除；写法不对的配置按系统字典编码处理。
     */
    public Map<String, String> loadDict(String dict, String dbSourceId) {
        // null, blank and "default" all become "", so they share one set of cache entries.
        String ds = dsKey(dbSourceId);
        // Cache key example: data source "" and config "sex" give "|sex", data source "ds1" gives
        // "ds1|sex". The loader runs only when the key is absent, so an empty result is cached
        // too.
        return dictCache.computeIfAbsent(ds + "|" + dict, k -> {
            DictConfigValidator spec;
            try {
                spec = DictConfigValidator.parse(dict);
            } catch (IllegalArgumentException e) {
                // A config that fails to parse, or parses to null, falls through to the system
                // dictionary lookup using the raw string as its code.
                spec = null;
            }
            if (spec != null && spec.getType() == DictConfigValidator.SpecType.ENUM) {
                // The enum items are copied into a new map so the cached map is not the parsed
                // spec's own.
                return new LinkedHashMap<>(spec.getItems());
            }
            if (spec != null && spec.getType() == DictConfigValidator.SpecType.TABLE) {
                // A lookup table with more than MAX_TABLE_ITEMS rows yields null, which is cached
                // here as an empty map, so such a column is never translated.
                Map<String, String> m = queryTableItems(ds, spec, MAX_TABLE_ITEMS);
                return m == null ? new LinkedHashMap<>() : m;
            }
            // System dictionaries are always read from the default database (queryDictItems passes
            // ""), although the result is cached under the given data source key.
            Map<String, String> m = queryDictItems("jimu_dict", "jimu_dict_item", dict);
            // sys_dict is consulted only when jimu_dict has no items for the code.
            if (m.isEmpty()) m = queryDictItems("sys_dict", "sys_dict_item", dict);
            return m;
        });
    }

    /** 清除某数据源（null/空/default 为默认库）的字典缓存 */
    public static void clearCache(String dbSourceId) {
        // Example: clearCache(null) and clearCache("default") both remove keys starting with "|".
        // The "|" keeps clearCache("ds1") from removing "ds10|…" entries.
        String prefix = dsKey(dbSourceId) + "|";
        dictCache.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** 字典项：值 → {文本} */
    public Map<String, String[]> loadItems(DictConfigValidator spec, String dbSourceId) {
        Map<String, String[]> out = new LinkedHashMap<>();
        // A null spec yields an empty map.
        if (spec == null) return out;
        // Going through toConfigString makes the spec share a cache entry with string configs
        // written in the same canonical form.
        for (Map.Entry<String, String> e : loadDict(spec.toConfigString(), dbSourceId).entrySet()) {
            out.put(e.getKey(), new String[]{e.getValue()});
        }
        return out;
    }

    /** 表字典不超过 SMALL_TABLE_ITEMS 行时整表读入（值→文本），否则返回 null */
    public Map<String, String> loadTableItemsIfSmall(String dbSourceId, DictConfigValidator spec) {
        // Returns null both for a spec that is not a table dictionary and for a table above
        // SMALL_TABLE_ITEMS rows; this path reads the table directly and does not use the cache.
        if (spec == null || spec.getType() != DictConfigValidator.SpecType.TABLE) return null;
        // A failed query gives an empty map, not null.
        return queryTableItems(dsKey(dbSourceId), spec, SMALL_TABLE_ITEMS);
    }

    /** 数据源内的系统字典目录：编码 → {编码, 名称} */
    public Map<String, String[]> loadCatalog(String dbSourceId) {
        Map<String, String[]> out = new LinkedHashMap<>();
        // sys_dict is read before jimu_dict, so for a code in both the jimu_dict name replaces the
        // sys_dict one while keeping the position of the first entry.
        for (String dictTable : new String[]{"sys_dict", "jimu_dict"}) {
            try {
                // The single parameter 0 matches not-deleted dictionaries; at most 5000 rows are
                // read per table.
                Map<String, Object> qr = tableMetadataHelper.queryRowsWithParams(dsKey(dbSourceId),
                        "SELECT dict_code, dict_name FROM " + dictTable
                                + " WHERE del_flag IS NULL OR del_flag = ? ORDER BY dict_code", Collections.singletonList(0), 5000);
                @SuppressWarnings("unchecked")
                List<List<String>> rows = (List<List<String>>) qr.get("rows");
                for (List<String> r : rows) {
                    // A row needs both cells and a non-blank code.
                    if (r.size() >= 2 && !isBlank(r.get(0))) out.put(r.get(0), new String[]{r.get(0), r.get(1)});
                }
            } catch (RuntimeException e) {
                // A table that cannot be read, such as one absent from that data source, is
                // skipped, and the other table is still read.
                LOG.debug("字典目录 {} 读取失败：{}", dictTable, e.getMessage());
            }
        }
        return out;
    }

    /** 字典目录检索：编码或名称包含关键字（不分大小写），最多 limit 条 */
    public List<Map<String, Object>> listCatalog(String keyword, String dbSourceId, int limit) {
        // A null or blank keyword matches every catalog entry.
        String kw = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = new ArrayList<>();
        for (String[] d : loadCatalog(dbSourceId).values()) {
            // The limit is checked before each add, so a limit of zero or less returns an empty
            // list.
            if (out.size() >= limit) break;
            // Example: keyword "Sex" matches code "user_sex" or any name containing "sex" in any
            // case.
            if (!kw.isEmpty() && !d[0].toLowerCase(Locale.ROOT).contains(kw)
                    && !toStr(d[1]).toLowerCase(Locale.ROOT).contains(kw)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", d[0]);
            m.put("name", toStr(d[1]));
            out.add(m);
        }
        return out;
    }

    /** 字典预览：规范化配置、类型、前 PREVIEW_ITEMS 项与总数；配置不对抛 IllegalArgumentException */
    public Map<String, Object> previewDict(String dict, String dbSourceId) {
        // parse throws IllegalArgumentException on a malformed config; a null result is turned
        // into the same exception.
        DictConfigValidator spec = DictConfigValidator.parse(dict);
        if (spec == null) throw new IllegalArgumentException("字典配置为空");
        // total counts every loaded item, while the items list is capped at PREVIEW_ITEMS.
        Map<String, String> items = loadDict(spec.toConfigString(), dbSourceId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, String> e : items.entrySet()) {
            if (list.size() >= PREVIEW_ITEMS) break;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("value", e.getKey());
            m.put("text", e.getValue());
            list.add(m);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("dict", spec.toConfigString());
        // The type is the enum constant name in lower case, e.g. TABLE becomes "table".
        out.put("type", spec.getType().name().toLowerCase(Locale.ROOT));
        out.put("total", items.size());
        out.put("items", list);
        return out;
    }

    /** 给模型看的字典说明：前 20 项「编码=文本」 */
    public String describeDict(String dict, String dbSourceId) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (Map.Entry<String, String> e : loadDict(dict, dbSourceId).entrySet()) {
            // The post-increment lets entries 0 to 19 through; with 25 items the output is 20
            // pairs then "…", and with exactly 20 no ellipsis is added.
            if (n++ >= 20) {
                sb.append("…");
                break;
            }
            // A full-width comma separates pairs, with none before the first.
            sb.append(sb.length() == 0 ? "" : "，").append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** 问题里出现的字典文本：每行「表.列：文本=编码」，供模型把文字条件写成编码 */
    public String buildDictHints(String question, List<Chat2biTable> tables, String dbSourceId) {
        // Returns an empty string for a blank question or null tables.
        if (isBlank(question) || tables == null) return "";
        StringBuilder sb = new StringBuilder();
        for (Chat2biTable t : tables) {
            for (Map<String, Object> colMeta : parseColumns(t.getColumnsJson())) {
                String dict = toStr(colMeta.get("dict"));
                if (isBlank(dict)) continue;
                for (Map.Entry<String, String> e : loadDict(dict, dbSourceId).entrySet()) {
                    // Plain substring match, so a text hits even inside a longer word; blank texts
                    // are skipped because every question contains an empty string.
                    if (!isBlank(e.getValue()) && question.contains(e.getValue())) {
                        // Example line: table "orders", column "status", text "paid", code "1"
                        // gives "orders.status：paid=1".
                        sb.append(t.getName()).append('.').append(toStr(colMeta.get("col"))).append('：')
                                .append(e.getValue()).append('=').append(e.getKey()).append('\n');
                    }
                }
            }
        }
        return sb.toString();
    }

    /** 结果列 → 字典配置（按列名、去括号列名、同下标真实字段名依次匹配）；无字典的列不在结果里 */
    public Map<String, String> buildDictOf(List<String> columns, List<Chat2biTable> tables, List<String> columnNames) {
        Map<String, String> out = new LinkedHashMap<>();
        // null columns or tables give an empty map.
        if (columns == null || tables == null) return out;
        Map<String, String> labelToDict = labelToDict(tables);
        for (int i = 0; i < columns.size(); i++) {
            String header = columns.get(i);
            String dict = labelToDict.get(header);
            if (dict == null) dict = labelToDict.get(stripBrackets(header));
            if (dict == null && columnNames != null && i < columnNames.size()) dict = labelToDict.get(columnNames.get(i));
            // Keyed by header, so duplicate headers collapse into one entry.
            if (dict != null) out.put(header, dict);
        }
        return out;
    }

    /** 显示文本反查编码：contains 为真时文本包含即命中，否则须相等 */
    public List<String> lookupCodes(String dict, boolean contains, List<String> texts, String dbSourceId) {
        // Codes come in dictionary order, and the break after a hit adds each code at most once.
        List<String> codes = new ArrayList<>();
        for (Map.Entry<String, String> e : loadDict(dict, dbSourceId).entrySet()) {
            for (String t : texts) {
                // A null text becomes "". In contains mode an empty search text matches every
                // entry.
                String text = toStr(e.getValue());
                if (contains ? text.contains(t) : text.equals(t)) {
                    codes.add(e.getKey());
                    break;
                }
            }
        }
        return codes;
    }

    /** 预览数据的字典翻译：行可以是列表（按下标）或 Map（按列名） */
    @SuppressWarnings("unchecked")
    public void applyDictionaries(List<String> columns, List<?> rows, List<Chat2biTable> tables) {
        // Null tables are allowed here because buildDictOf then returns an empty map.
        if (columns == null || rows == null || rows.isEmpty()) return;
        Map<String, String> dictOf = buildDictOf(columns, tables, null);
        for (Map.Entry<String, String> d : dictOf.entrySet()) {
            // Table dictionaries for previews are always read from the default database.
            Map<String, String> dm = loadDict(d.getValue(), "");
            // indexOf gives the first position of the header, so for duplicate headers only the
            // first list column is translated.
            int idx = columns.indexOf(d.getKey());
            for (Object r : rows) {
                if (r instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) r;
                    // Values are compared as strings, so a numeric 1 in a map row matches the code
                    // "1".
                    String v = toStr(m.get(d.getKey()));
                    if (dm.containsKey(v)) m.put(d.getKey(), dm.get(v));
                } else if (r instanceof List) {
                    List<Object> l = (List<Object>) r;
                    // idx is never -1 because every key of dictOf came from columns.
                    if (idx < l.size() && dm.containsKey(toStr(l.get(idx)))) l.set(idx, dm.get(toStr(l.get(idx))));
                }
            }
        }
    }

    /** 表字典取数（编码列、文本列），超过 limit 行返回 null；读失败返回空 */
    private Map<String, String> queryTableItems(String ds, DictConfigValidator spec, int limit) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            String sql = "SELECT " + spec.getCodeCol() + ", " + spec.getTextCol() + " FROM " + spec.getTable();
            // One row beyond the limit is requested so an oversized table is detectable: with
            // limit 2000, 2001 rows are fetched, and getting all 2001 returns null.
            Map<String, Object> qr = tableMetadataHelper.queryRows(ds, sql, limit + 1);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) qr.get("rows");
            if (rows.size() > limit) return null;
            for (List<String> r : rows) {
                // A later row overwrites an earlier one with the same code; rows with fewer than
                // two cells are ignored.
                if (r.size() >= 2) m.put(r.get(0), r.get(1));
            }
        } catch (RuntimeException e) {
            LOG.debug("表字典 {} 查询失败：{}", spec.toConfigString(), e.getMessage());
        }
        return m;
    }

    private static String dsKey(String dbSourceId) {
        // Example: " default " gives "", and "ds1 " gives "ds1".
        return dbSourceId == null || dbSourceId.trim().isEmpty() || "default".equals(dbSourceId.trim())
                ? "" : dbSourceId.trim();
    }

    /** 敏感词分类：合并字典表与内置基础分类。 */
    public List<Map<String, Object>> listSensitiveCategories() {
        // Built-in categories go in first; a dictionary category with the same key replaces the
        // built-in one entirely, its words not merged, while keeping the built-in's position.
        Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
        // Built-in categories sit first in the result and are kept when no dictionary supplies
        // their key.
        addCategory(byKey, "politics", "政治敏感", "领导", "书记", "市长");
        addCategory(byKey, "abuse", "辱骂脏话", "傻", "蠢货", "废物");

        List<Map<String, Object>> dictCats = queryCategories("jimu_dict", "jimu_dict_item");
        // A failed query also returns an empty list, so an error reading jimu_dict falls back to
        // sys_dict.
        if (dictCats.isEmpty()) dictCats = queryCategories("sys_dict", "sys_dict_item");
        for (Map<String, Object> cat : dictCats) {
            // A dictionary category replaces a built-in one with the same key, or is appended
            // after them.
            byKey.put(String.valueOf(cat.get("key")), cat);
        }
        return new ArrayList<>(byKey.values());
    }

    @SuppressWarnings("unchecked")
    private void addCategory(Map<String, Map<String, Object>> byKey, String key, String label, String... words) {
        Map<String, Object> cat = new LinkedHashMap<>();
        cat.put("key", key);
        cat.put("label", label);
        // Words are held in a mutable list, the same kind queryCategories builds.
        cat.put("words", new ArrayList<>(Arrays.asList(words)));
        byKey.put(key, cat);
    }

    /** 从指定字典表读取 c2b_sens_% 分类，返回 {key,label,words}。 */
    private List<Map<String, Object>> queryCategories(String dictTable, String itemTable) {
        // dict_code -> {key, label, words}（保持 sort_order）
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        try {
            // Only enabled items of non-deleted dictionaries are read, ordered by code and then
            // sort_order, so each category's words keep their item order.
            String sql = "SELECT d.dict_code, d.dict_name, i.item_text FROM " + dictTable + " d"
                    + " JOIN " + itemTable + " i ON i.dict_id = d.id"
                    + " WHERE d.dict_code LIKE 'c2b_sens_%' AND (d.del_flag IS NULL OR d.del_flag = 0)"
                    + " AND (i.status IS NULL OR i.status = 1) ORDER BY d.dict_code, i.sort_order";
            // Always read from the default database, at most 2000 item rows over all categories
            // together.
            Map<String, Object> qr = tableMetadataHelper.queryRows("", sql, 2000);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) qr.get("rows");
            // A failure inside the loop, including a missing "rows" entry, is caught below and the
            // categories gathered so far are returned.
            for (List<String> r : rows) {
                // Rows missing the word cell are skipped.
                if (r.size() < 3) continue;
                String code = r.get(0);
                Map<String, Object> cat = byCode.get(code);
                if (cat == null) {
                    cat = new LinkedHashMap<>();
                    // The key is the code without the prefix, e.g. "c2b_sens_politics" becomes
                    // "politics".
                    cat.put("key", code.substring(SENS_PREFIX.length()));
                    // A blank dict name falls back to the full code as the label.
                    cat.put("label", isBlank(r.get(1)) ? code : r.get(1));
                    cat.put("words", new ArrayList<String>());
                    byCode.put(code, cat);
                }
                // A category whose items are all blank still appears, with an empty word list.
                if (!isBlank(r.get(2))) {
                    @SuppressWarnings("unchecked")
                    List<String> words = (List<String>) cat.get("words");
                    words.add(r.get(2));
                }
            }
        } catch (Exception e) {
            LOG.debug("敏感词分类字典 {} 查询失败：{}", dictTable, e.getMessage());
        }
        // Categories come out in code order because the map keeps insertion order.
        return new ArrayList<>(byCode.values());
    }

    private Map<String, String> queryDictItems(String dictTable, String itemTable, String code) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            // Single quotes are removed from the code before it is placed in the literal, so a
            // code containing one is looked up without it.
            String sql = "SELECT i.item_value, i.item_text FROM " + itemTable + " i"
                    + " JOIN " + dictTable + " d ON i.dict_id = d.id"
                    + " WHERE d.dict_code = '" + code.replace("'", "") + "'";
            // At most 2000 items are read, from the default database.
            Map<String, Object> qr = tableMetadataHelper.queryRows("", sql, 2000);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) qr.get("rows");
            for (List<String> r : rows) {
                // On a duplicate item_value the later row wins.
                if (r.size() >= 2) m.put(r.get(0), r.get(1));
            }
        } catch (Exception e) {
            // Any failure, such as a missing dictionary table, gives an empty map, which lets
            // loadDict go on to sys_dict.
            LOG.debug("字典表 {} 查询[{}]未命中：{}", dictTable, code, e.getMessage());
        }
        return m;
    }

    // ==================== 辅助 ====================

    private List<Map<String, Object>> parseColumns(String json) {
        // A blank string skips parsing and yields an empty list.
        if (isBlank(json)) return new ArrayList<>();
        try {
            // Expects a JSON array of objects carrying "col", "alias" and "dict"; any parse error
            // yields an empty list.
            return objectMapper.readValue(json, List.class);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 去掉列名中第一个中文或英文左括号及其后内容。
     */
    private static String stripBrackets(String s) {
        // Example: "金额（元）" becomes "金额"; null becomes "" instead of throwing.
        return s == null ? "" : s.replaceAll("[（(].*", "").trim();
    }

    /**
     * null becomes "", everything else its String.valueOf form.
     */
    private static String toStr(Object o) { return o == null ? "" : String.valueOf(o); }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
