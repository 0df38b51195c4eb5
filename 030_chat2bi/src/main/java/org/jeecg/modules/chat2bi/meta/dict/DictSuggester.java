/*
 * Proposes dictionary settings for the columns of a domain's tables and writes the chosen ones
 * back into each table's column JSON. suggest gathers the enabled columns of up to MAX_TABLES
 * tables, preferring live database comments and types over the configured ones. It hands these,
 * together with the datasource's table names, to DictDetector. applyItems validates and normalises
 * each chosen dict and edits the parsed column lists, which are cached per table id. It saves only
 * the tables that changed through the table service, then clears the datasource's dictionary
 * cache. autoApply chains the two, keeping only verified suggestions whose confidence is not low.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.meta.vo.ColumnMetadata;
import org.jeecg.modules.chat2bi.meta.vo.TableMetadata;
import org.jeecg.modules.chat2bi.table.entity.Chat2biTable;
import org.jeecg.modules.chat2bi.table.service.IChat2biTableService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 字典识别层（业务层）。
 * <p>
 * 把 {@link DictDetector} 与 chat2bi 的表配置（{@link Chat2biTable}）、
 * 元数据读取（{@link TableMetadataHelper}）、字典配置校验（{@link DictConfigValidator}）、
 * 字典缓存（{@link DictHelper}）以及字段写入（{@link IChat2biTableService#edit}）串起来。
 */
@Slf4j
@Component("chat2biDictSuggester")
public class DictSuggester {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /** 单次识别最多处理的表数（超出截断）。 */
    public static final int MAX_TABLES = 60;

    @Autowired
    private DictDetector detector;
    @Autowired
    private DictHelper dictHelper;
    @Autowired
    private TableMetadataHelper tableMetadataHelper;
    @Autowired
    private IChat2biTableService tableService;

    /**
     * 识别数据域内的字典，输出建议（不写库）：只含列配置里启用的列。
     * 详细语义见 {@link DictDetector#detectDicts}。
     *
     * @param domainDs 数据域数据源 ID
     * @param tables   数据域的表配置（chat2bi_table 行）
     * @param useAi    是否启用 AI 识别
     * @return 建议列表
     */
    public List<DictDetector.DictMatch> suggest(String domainDs, List<Chat2biTable> tables, boolean useAi) {
        List<DictDetector.DictMatch> out = new ArrayList<DictDetector.DictMatch>();
        // Null or empty tables return an empty list without touching metadata or the detector.
        if (tables == null || tables.isEmpty()) {
            return out;
        }
        // Only the first 60 tables in the given order are considered; for example, 75 tables
        // yields a view of the first 60 and the rest are ignored.
        List<Chat2biTable> use = tables.size() > MAX_TABLES ? tables.subList(0, MAX_TABLES) : tables;

        // 1) 本数据源的表名清单（小写，只读一次）
        Set<String> lowerTables = new HashSet<String>();
        // A failure to list tables is logged at debug and leaves the set empty, so detection still
        // runs without known table names.
        try {
            for (String n : tableMetadataHelper.listTableComments(domainDs).keySet()) {
                lowerTables.add(n.toLowerCase(Locale.ROOT));
            }
        } catch (RuntimeException e) {
            log.debug("字典识别：读取库表清单失败：{}", e.getMessage());
        }

        // 2) 各表列配置里的列：注释与类型优先取真实库元数据，否则回退到 alias / 配置里的类型
        List<DictDetector.ColumnInfo> cols = new ArrayList<DictDetector.ColumnInfo>();
        for (Chat2biTable t : use) {
            if (t == null || t.getName() == null) {
                continue;
            }
            // mode=sql 的输出列是 SQL 别名而不是源表物理列，跳过
            if ("sql".equalsIgnoreCase(t.getMode())) {
                continue;
            }
            // 真实库列注释 + 类型（一次读取）
            Map<String, String> realComment = new HashMap<String, String>();
            Map<String, String> realType = new HashMap<String, String>();
            // Column names are lowercased as keys so configured columns match regardless of case.
            // A metadata failure leaves both maps empty, so the configured alias and type are used
            // instead.
            try {
                TableMetadata md = tableMetadataHelper.getTableMetadata(domainDs, t.getName());
                if (md != null && md.getColumns() != null) {
                    for (ColumnMetadata c : md.getColumns()) {
                        realComment.put(c.getColumnName().toLowerCase(Locale.ROOT),
                                c.getColumnComment() == null ? "" : c.getColumnComment());
                        realType.put(c.getColumnName().toLowerCase(Locale.ROOT),
                                c.getDataType() == null ? "" : c.getDataType());
                    }
                }
            } catch (RuntimeException e) {
                log.debug("字典识别：读取表 {} 结构失败：{}", t.getName(), e.getMessage());
            }
            for (Map<String, Object> c : parseColumns(t.getColumnsJson())) {
                // Only an explicit Boolean false disables a column; a missing enabled key, or the
                // string "false", counts as enabled.
                if (Boolean.FALSE.equals(c.get("enabled"))) {
                    continue;
                }
                String col = toTrimmedString(c.get("col"));
                if (col.isEmpty()) {
                    continue;
                }
                String alias = toTrimmedString(c.get("alias"));
                String real = realComment.getOrDefault(col.toLowerCase(Locale.ROOT), "");
                // A non-blank live comment wins. Otherwise the alias is used unless it equals the
                // column name case-sensitively: with col status, alias status gives "" but alias
                // Status gives Status.
                String comment = !real.trim().isEmpty() ? real.trim()
                        : (alias.equals(col) ? "" : alias);
                // A column present in metadata always takes its stored type, even the "" recorded
                // for a null data type. The configured type is used only when the column is absent
                // from metadata.
                String type = realType.getOrDefault(col.toLowerCase(Locale.ROOT),
                        toTrimmedString(c.get("type")));
                cols.add(new DictDetector.ColumnInfo(t.getName(), col, comment, type, toTrimmedString(c.get("dict"))));
            }
        }
        return detector.detectDicts(domainDs, cols, lowerTables, useAi);
    }

    /**
     * 应用用户勾选的建议：写入列的 {@code dict} 字段。
     * <p>
     * 入库前用 {@link DictConfigValidator} 校验并规范化，再写回 {@code dict}。
     * 通不过校验的项跳过并在响应里说明。
     *
     * @param domainDs 数据域数据源 ID（用于清理字典缓存）
     * @param tables   数据域的表配置（chat2bi_table 行）
     * @param items    要应用的建议项，每项 {table, col, dict}
     * @param username 操作者（update_by）
     * @return {applied: 应用个数, skipped: [{table,col,reason}, ...]}
     */
    public Map<String, Object> applyItems(String domainDs, List<Chat2biTable> tables,
                                          List<Map<String, Object>> items, String username) {
        // Tables are keyed by lowercased name, so item table names match case-insensitively; if
        // two tables share a name ignoring case, the later one wins.
        Map<String, Chat2biTable> byName = new LinkedHashMap<String, Chat2biTable>();
        if (tables != null) {
            for (Chat2biTable t : tables) {
                if (t.getName() != null) {
                    byName.put(t.getName().toLowerCase(Locale.ROOT), t);
                }
            }
        }
        // parsed holds one mutable column list per table id, so several items for the same table
        // accumulate in one list. changedTables counts the applied items per table id so that a
        // failed save can subtract them.
        Map<String, List<Map<String, Object>>> parsed = new LinkedHashMap<String, List<Map<String, Object>>>();
        List<Map<String, Object>> skipped = new ArrayList<Map<String, Object>>();
        int applied = 0;
        Map<String, Integer> changedTables = new LinkedHashMap<String, Integer>();

        if (items != null) {
            for (Map<String, Object> it : items) {
                String table = toTrimmedString(it.get("table"));
                String col = toTrimmedString(it.get("col"));
                String dict = toTrimmedString(it.get("dict"));
                Chat2biTable t = byName.get(table.toLowerCase(Locale.ROOT));
                if (t == null) {
                    skipped.add(skipItem(table, col, "数据域里没有这张表"));
                    continue;
                }
                // dict 为空且显式 clear=true 才清空字典
                boolean clear = dict.trim().isEmpty() && "true".equals(toTrimmedString(it.get("clear")));
                // 入库前校验字典配置，写回规范化结果
                String norm;
                try {
                    // A clear item skips validation and stores an empty dict. Otherwise parse must
                    // yield a spec, and any IllegalArgumentException it throws becomes the skip
                    // reason. clear is true for a Boolean true as well as the string "true", since
                    // both become "true" after toTrimmedString.
                    DictConfigValidator spec = clear ? null : DictConfigValidator.parse(dict);
                    if (spec == null && !clear) {
                        skipped.add(skipItem(table, col, "字典配置为空"));
                        continue;
                    }
                    norm = clear ? "" : spec.toConfigString();
                } catch (IllegalArgumentException e) {
                    skipped.add(skipItem(table, col, e.getMessage()));
                    continue;
                }
                // A table's columns are parsed from its JSON on the first item that reaches it and
                // reused for later items.
                List<Map<String, Object>> cols = parsed.get(t.getId());
                if (cols == null) {
                    cols = parseColumns(t.getColumnsJson());
                    parsed.put(t.getId(), cols);
                }
                boolean found = false;
                for (Map<String, Object> c1 : cols) {
                    // Column names compare case-insensitively and only the first match is set;
                    // each match raises both applied and that table's tally.
                    if (col.equalsIgnoreCase(toTrimmedString(c1.get("col")))) {
                        c1.put("dict", norm);
                        found = true;
                        applied++;
                        changedTables.merge(t.getId(), 1, Integer::sum);
                        break;
                    }
                }
                if (!found) {
                    skipped.add(skipItem(table, col, "表里没有这个字段"));
                }
            }
        }

        // Only tables with at least one applied item are saved, and the caller's Chat2biTable
        // objects are modified in place with the new column JSON and update_by.
        for (Chat2biTable t : byName.values()) {
            if (!changedTables.containsKey(t.getId())) {
                continue;
            }
            try {
                t.setColumnsJson(JSON_MAPPER.writeValueAsString(parsed.get(t.getId())));
                t.setUpdateBy(username);
                tableService.edit(t);
            } catch (Exception e) {
                log.warn("[chat2bi] 应用字典建议：保存表 {} 失败：{}", t.getName(), e.getMessage());
                // A failed save takes back that table's items. For example, with two applied on A
                // and one on B, a failed save of B leaves applied at 2 and adds one skip entry for
                // B with an empty col.
                applied -= changedTables.get(t.getId());
                skipped.add(skipItem(t.getName(), "", "保存失败"));
            }
        }
        // 清除该数据源的字典缓存
        DictHelper.clearCache(domainDs);

        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("applied", applied);
        out.put("skipped", skipped);
        return out;
    }

    /**
     * 识别并自动应用已校验且置信度不为 low 的建议。
     *
     * @return 自动应用的字段数（失败返回 0）
     */
    public int autoApply(String dsId, List<Chat2biTable> tables, boolean useAi, String username) {
        try {
            List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
            for (DictDetector.DictMatch s : suggest(dsId, tables, useAi)) {
                // Only verified matches whose confidence is not the string low are applied; a null
                // confidence passes this filter.
                if (s.verified && !"low".equals(s.confidence)) {
                    Map<String, Object> it = new LinkedHashMap<String, Object>();
                    it.put("table", s.table);
                    it.put("col", s.column);
                    it.put("dict", s.dict);
                    items.add(it);
                }
            }
            if (items.isEmpty()) {
                return 0;
            }
            // Skip reasons from applyItems are dropped here, and any runtime failure in detection
            // or applying yields 0.
            Object n = applyItems(dsId, tables, items, username).get("applied");
            return n instanceof Integer ? (Integer) n : 0;
        } catch (RuntimeException e) {
            log.info("[chat2bi] 自动识别字典失败（忽略）：{}", e.getMessage());
            return 0;
        }
    }

    private static Map<String, Object> skipItem(String table, String col, String reason) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("table", table);
        m.put("col", col);
        m.put("reason", reason);
        return m;
    }

    // ---------------- helpers ----------------

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> parseColumns(String json) {
        // Blank or unparsable JSON gives an empty mutable list, so such a table contributes no
        // columns and every apply item for it is skipped as an unknown field.
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<Map<String, Object>>();
        }
        try {
            return JSON_MAPPER.readValue(json, List.class);
        } catch (Exception e) {
            return new ArrayList<Map<String, Object>>();
        }
    }

    private static String toTrimmedString(Object o) {
        // Non-string values go through String.valueOf, so a Boolean true becomes "true" and the
        // number 1 becomes "1".
        return o == null ? "" : String.valueOf(o).trim();
    }
}
