/*
 * Compares an old and a new upload when a dataset is replaced. Tables pair up by a normalized
 * file-plus-sheet key through tableKey and matchTables. planColumns then gives each new column its
 * old code by name, or a fresh code past the highest one used. diffColumns reports added and
 * removed columns by code, and pruneJoins drops joins that touch removed tables or columns. All
 * methods are static and keep no state between calls.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 接龙替换时比对新旧上传：文件是否一致、新表接哪张旧表、列编号沿用与新增、列的增删，以及清理失效的表间关联。
 */
public final class ColumnDiffer {

    /** 列编号用尽，这份数据只能另存为新的一份。 */
    public static class MappingConflictException extends RuntimeException {
        public MappingConflictException(String message) {
            super(message);
        }
    }

    /** 新表每列的编号（与列名同序）和用过的最大列编号。 */
    public static class ColumnPlan {
        public final List<String> columnCodes = new ArrayList<>();
        /**
         * Highest code number reached, counting both the old codes and the newly assigned ones.
         */
        public int maxColumn;
    }

    /** 新增 / 删除的列名，以及被删列的编号。 */
    public static class ColumnDiff {
        public final List<String> added = new ArrayList<>();
        public final List<String> removed = new ArrayList<>();
        public final List<String> removedKeys = new ArrayList<>();
    }

    private ColumnDiffer() {
    }

    /** 两次上传的文件是否一致（不计顺序和重复）。 */
    public static boolean sameFiles(Collection<String> a, Collection<String> b) {
        // Copying into sets ignores order and repeats, so [a, b, a] equals [b, a].
        return new HashSet<>(a).equals(new HashSet<>(b));
    }

    /** 一张表的配对键：文件 + 工作表，不计大小写与首尾空白。 */
    public static String tableKey(String fileName, String sheetName) {
        // A newline separates the parts, so file and sheet names cannot run together into the same
        // key.
        return norm(fileName) + "\n" + norm(sheetName);
    }

    /** 每张新表配上的旧表下标，配不上为 -1；一张旧表只配一次。 */
    public static int[] matchTables(List<String> oldKeys, List<String> newKeys) {
        int[] match = new int[newKeys.size()];
        boolean[] used = new boolean[oldKeys.size()];
        // Greedy first fit: each new key takes the first unused equal old key. Old [k, k] and new
        // [k, k, k] give [0, 1, -1].
        for (int i = 0; i < newKeys.size(); i++) {
            match[i] = -1;
            for (int j = 0; j < oldKeys.size(); j++) {
                if (!used[j] && oldKeys.get(j).equals(newKeys.get(i))) {
                    used[j] = true;
                    match[i] = j;
                    break;
                }
            }
        }
        return match;
    }

    /** 同名列沿用旧编号，新列接着用过的最大编号往后编。 */
    public static ColumnPlan planColumns(List<TableSql.ColumnSpec> oldColumns, int oldMaxColumn, List<String> newNames) {
        Map<String, String> codeByName = new HashMap<>();
        int max = oldMaxColumn;
        for (TableSql.ColumnSpec cs : oldColumns) {
            // putIfAbsent keeps the first old column when a normalized name repeats.
            if (cs.name != null) codeByName.putIfAbsent(norm(cs.name), cs.col);
            // Scanning existing codes such as c12 lifts max to at least 12 even when oldMaxColumn
            // is lower, so fresh codes never collide with existing ones.
            if (cs.col != null && TableSql.COLUMN_NAME_PATTERN.matcher(cs.col).matches()) {
                max = Math.max(max, Integer.parseInt(cs.col.substring(1)));
            }
        }
        ColumnPlan plan = new ColumnPlan();
        Set<String> taken = new HashSet<>();
        for (String name : newNames) {
            String code = codeByName.get(norm(name));
            // A name with no old code, or whose code another new column already took, gets a fresh
            // code. With max 3 and new names [a, x], where a maps to c1, the result is [c1, c4]
            // with maxColumn 4.
            if (code == null || !taken.add(code)) {
                // At max 999 the next code would be c1000, which COLUMN_NAME_PATTERN rejects.
                if (max >= TableSql.MAX_COLUMN_CODE) throw new MappingConflictException("列编号已用尽");
                code = TableSql.columnCode(max++);
                taken.add(code);
            }
            plan.columnCodes.add(code);
        }
        plan.maxColumn = max;
        return plan;
    }

    /** 按列编号比对新旧列。 */
    public static ColumnDiff diffColumns(List<TableSql.ColumnSpec> oldColumns, List<TableSql.ColumnSpec> newColumns) {
        Set<String> oldCodes = new HashSet<>();
        for (TableSql.ColumnSpec cs : oldColumns) oldCodes.add(cs.col);
        Set<String> newCodes = new HashSet<>();
        for (TableSql.ColumnSpec cs : newColumns) newCodes.add(cs.col);
        ColumnDiff diff = new ColumnDiff();
        // Columns are compared by code only; display names are reported but not compared.
        for (TableSql.ColumnSpec cs : newColumns) if (!oldCodes.contains(cs.col)) diff.added.add(cs.name);
        for (TableSql.ColumnSpec cs : oldColumns) {
            if (!newCodes.contains(cs.col)) {
                diff.removed.add(cs.name);
                diff.removedKeys.add(cs.col);
            }
        }
        return diff;
    }

    /** 去掉指向已删除的表、或指向表里已删除的列的关联。 */
    public static List<Map<String, Object>> pruneJoins(List<Map<String, Object>> joins, Set<String> removedIds,
                                                       Map<String, List<String>> removedKeysById) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> j : joins) {
            if (refersToRemoved(j.get("left"), j.get("leftCol"), removedIds, removedKeysById)
                    || refersToRemoved(j.get("right"), j.get("rightCol"), removedIds, removedKeysById)) {
                continue;
            }
            kept.add(j);
        }
        return kept;
    }

    private static boolean refersToRemoved(Object table, Object col, Set<String> removedIds,
                                           Map<String, List<String>> removedKeysById) {
        // String.valueOf makes stored ids and codes of any type compare as strings.
        String id = String.valueOf(table);
        if (removedIds.contains(id)) return true;
        List<String> keys = removedKeysById.get(id);
        return keys != null && keys.contains(String.valueOf(col));
    }

    private static String norm(String s) {
        // The root locale keeps lower-casing independent of the server's default locale.
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
