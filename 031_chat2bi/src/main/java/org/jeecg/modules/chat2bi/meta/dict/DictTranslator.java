package org.jeecg.modules.chat2bi.meta.dict;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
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
public class DictTranslator {

    private static final Logger LOG = LoggerFactory.getLogger(DictTranslator.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();
    /** 字典缓存：dict_code → (value→text) */
    private static final ConcurrentHashMap<String, Map<String, String>> dictCache = new ConcurrentHashMap<>();

    @Autowired
    private TableQueryHelper tableMetadataHelper;

    public static final String SENS_PREFIX = "c2b_sens_";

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
        // Nothing is translated without headers, rows or source tables; columnNames alone may be
        // null.
        if (columns == null || columns.isEmpty() || rows == null || rows.isEmpty() ||
                tables == null) return;

        // ── Step 1：从 tables.columnsJson 收集「列名/别名 → dict_code」 ──
        Map<String, String> labelToDict = new LinkedHashMap<>();
        // Each column with a dict is registered under its alias, the alias without its bracket
        // suffix, and its column name. On a duplicate key a later table overwrites an earlier one.
        for (Chat2biTable t : tables) {
            // Blank or unparseable columnsJson yields no entries, so that table contributes
            // nothing.
            for (Map<String, Object> colMeta : parseColumns(t.getColumnsJson())) {
                String dict = toStr(colMeta.get("dict"));
                if (isBlank(dict)) continue;
                String alias = toStr(colMeta.get("alias"));
                String col   = toStr(colMeta.get("col"));
                if (!isBlank(alias)) {
                    labelToDict.put(alias, dict);
                    labelToDict.put(stripBrackets(alias), dict);
                }
                if (!isBlank(col)) labelToDict.put(col, dict);
            }
        }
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
            Map<String, String> dm = loadDict(dictCode);
            if (dm.isEmpty()) continue; // 字典为空，跳过

            // 在应用层翻译
            for (List<String> r : rows) {
                // Only values found in the dictionary are replaced; unknown values and rows
                // shorter than the column index stay as they are. Rows must be mutable lists
                // because cells are set in place.
                if (i < r.size() && dm.containsKey(r.get(i))) {
                    r.set(i, dm.get(r.get(i)));
                }
            }
        }
    }

    public void translate(List<String> columns, List<List<String>> rows, List<Chat2biTable> tables) {
        translate(columns, rows, tables, null);
    }

    // ==================== 数据层 ====================

    /** 加载字典值、文本映射；先查 jimu_dict，查不到再查 sys_dict，结果缓存 */
    public Map<String, String> loadDict(String dictCode) {
        // Cached for the life of the process with no eviction; an empty result is cached too, so a
        // dictionary added later is not seen for a code already looked up. sys_dict is read only
        // when jimu_dict yields no items.
        return dictCache.computeIfAbsent(dictCode, code -> {
            Map<String, String> m = queryDictItems("jimu_dict", "jimu_dict_item", code);
            if (m.isEmpty()) m = queryDictItems("sys_dict", "sys_dict_item", code);
            return m;
        });
    }

    /** 敏感词分类：合并字典表与内置基础分类。 */
    public List<Map<String, Object>> listSensitiveCategories() {
        // Built-in categories go in first; a dictionary category with the same key replaces the
        // built-in one entirely, its words not merged, while keeping the built-in's position.
        Map<String, Map<String, Object>> byKey = new LinkedHashMap<>();
        addCategory(byKey, "politics", "政治敏感", "领导", "书记", "市长");
        addCategory(byKey, "abuse", "辱骂脏话", "傻", "蠢货", "废物");

        List<Map<String, Object>> dictCats = queryCategories("jimu_dict", "jimu_dict_item");
        // A failed query also returns an empty list, so an error reading jimu_dict falls back to
        // sys_dict.
        if (dictCats.isEmpty()) dictCats = queryCategories("sys_dict", "sys_dict_item");
        for (Map<String, Object> cat : dictCats) {
            byKey.put(String.valueOf(cat.get("key")), cat);
        }
        return new ArrayList<>(byKey.values());
    }

    @SuppressWarnings("unchecked")
    private void addCategory(Map<String, Map<String, Object>> byKey, String key, String label, String... words) {
        Map<String, Object> cat = new LinkedHashMap<>();
        cat.put("key", key);
        cat.put("label", label);
        cat.put("words", new ArrayList<>(Arrays.asList(words)));
        byKey.put(key, cat);
    }

    /** 从指定字典表读取 c2b_sens_% 分类，返回 {key,label,words}。 */
    private List<Map<String, Object>> queryCategories(String dictTable, String itemTable) {
        // dict_code -> {key, label, words}（保持 sort_order）
        Map<String, Map<String, Object>> byCode = new LinkedHashMap<>();
        try {
            String sql = "SELECT d.dict_code, d.dict_name, i.item_text FROM " + dictTable + " d"
                    + " JOIN " + itemTable + " i ON i.dict_id = d.id"
                    + " WHERE d.dict_code LIKE 'c2b_sens_%' AND (d.del_flag IS NULL OR d.del_flag = 0)"
                    + " AND (i.status IS NULL OR i.status = 1) ORDER BY d.dict_code, i.sort_order";
            Map<String, Object> qr = tableMetadataHelper.query("", sql, 2000);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) qr.get("rows");
            // A failure inside the loop, including a missing "rows" entry, is caught below and the
            // categories gathered so far are returned.
            for (List<String> r : rows) {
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
                if (!isBlank(r.get(2))) {
                    @SuppressWarnings("unchecked")
                    List<String> words = (List<String>) cat.get("words");
                    words.add(r.get(2));
                }
            }
        } catch (Exception e) {
            LOG.debug("敏感词分类字典 {} 查询失败：{}", dictTable, e.getMessage());
        }
        return new ArrayList<>(byCode.values());
    }

    private Map<String, String> queryDictItems(String dictTable, String itemTable, String code) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            String sql = "SELECT i.item_value, i.item_text FROM " + itemTable + " i"
                    + " JOIN " + dictTable + " d ON i.dict_id = d.id"
                    + " WHERE d.dict_code = '" + code.replace("'", "") + "'";
            Map<String, Object> qr = tableMetadataHelper.query("", sql, 2000);
            @SuppressWarnings("unchecked")
            List<List<String>> rows = (List<List<String>>) qr.get("rows");
            for (List<String> r : rows) {
                // On a duplicate item_value the later row wins.
                if (r.size() >= 2) m.put(r.get(0), r.get(1));
            }
        } catch (Exception e) {
            LOG.debug("字典表 {} 查询[{}]未命中：{}", dictTable, code, e.getMessage());
        }
        return m;
    }

    // ==================== 辅助 ====================

    private List<Map<String, Object>> parseColumns(String json) {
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

    private static String toStr(Object o) { return o == null ? "" : String.valueOf(o); }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }
}
