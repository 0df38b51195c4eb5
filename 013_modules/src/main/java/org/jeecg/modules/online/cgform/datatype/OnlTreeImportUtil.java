/*
 * Supports exporting and importing tree-shaped online form data through spreadsheets. On export,
 * orderTreeRows sorts rows depth-first and tags each row with its node and parent-node positions.
 * addTreePathColumn then turns those positions into a slash-joined path column, and
 * addInstructionRow pushes the sheet down to insert an instruction row. On import, detectFileType
 * recognises that instruction text in cell A1, and resolveTreeParents rebuilds parent ids and
 * has-child flags from the path column. orderTreeRows must run before addTreePathColumn, because
 * the path column only covers rows that carry the node field it writes.
 */
package org.jeecg.modules.online.cgform.datatype;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.cgform.entity.OnlCgformField;
import org.jeecg.modules.online.cgform.entity.OnlCgformHead;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.springframework.beans.BeanUtils;

public final class OnlTreeImportUtil {

    /**
     * 说明行的标题，也用来识别导入文件类型。
     */
    private static final String instructionTitle = "Online 树表导入层级规则";
    /** 树表导入文件类型常量 */
    private static final int treeFileType = 2;
    /**
     * Parent id written for top-level rows on import; when ordering, a parent id equal to this
     * value counts as no parent, and a row whose own id is this value gets no children attached.
     */
    private static final String rootId = "0";
    /** 树表对应的表类型 */
    private static final String treeTableType = "2";
    /** 层级路径分隔符 */
    public static final String pathSeparator = "/";
    public static final String pathColumnTitle = "层级路径";
    private static final int pathColumnWidth = 30;
    /**
     * Joined with pathColumnTitle to form the key under which each imported source row carries its
     * path cell.
     */
    private static final String subTablePrefix = "$subTable$";
    /**
     * Temporary keys written into the row maps during export: the computed path, the row's
     * position in the ordered list, and the position of its parent row.
     */
    private static final String pathField = "__jeecg_tree_path";
    private static final String nodeField = "__jeecg_tree_node";
    private static final String parentNodeField = "__jeecg_tree_parent_node";
    private static final String childrenField = "children";

    /**
     * Only static helpers, so instances are never created.
     */
    private OnlTreeImportUtil() {
    }

    /**
     * 判断是否是树表：表头 isTree 为 "Y" 且表类型为树表类型。
     */
    public static boolean isTreeTable(OnlCgformHead head, String tableType) {
        return head != null && "Y".equals(head.getIsTree()) && treeTableType.equals(tableType);
    }

    /**
     * 把树形结构按先序顺序扁平化，并移除各节点的 "children" 字段。
     */
    public static List<Map<String, Object>> flattenTree(List<Map<String, Object>> nodes) {
        // Uses an explicit stack instead of recursion; children are pushed in reverse so they pop
        // in their original order, e.g. [A{children:[B,C]}, D] yields A, B, C, D. The input node
        // maps lose their children key, and list entries that are not maps are skipped.
        List<Map<String, Object>> rows = new ArrayList<>();
        if (nodes == null) {
            return rows;
        }
        Deque<Map<String, Object>> pending = new ArrayDeque<>();
        pushRowsReversed(pending, nodes);
        while (!pending.isEmpty()) {
            Map<String, Object> row = pending.pop();
            rows.add(row);
            Object children = row.get(childrenField);
            if (children instanceof List) {
                row.remove(childrenField);
                pushRowsReversed(pending, (List<?>) children);
            }
        }
        return rows;
    }

    /**
     * 按数据表实际的父子关系，从根开始深度优先排序。
     * 上级为空、为根或不在当前记录中的行视为根；其余未访问到的行（例如成环的数据）最后补上，每行只出现一次。
     */
    public static void orderTreeRows(List<Map<String, Object>> dataList,
                                     OnlCgformHead head) {
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        String parentField = head.getTreeParentIdField();
        Map<String, Map<String, Object>> rowById = new HashMap<>();
        Map<String, List<Map<String, Object>>> childrenByParent = new HashMap<>();
        for (Map<String, Object> row : dataList) {
            // Ids are compared as trimmed strings, and for a duplicate id the first row is kept.
            String id = toTrimmedString(getFieldValue(row, "id"));
            if (oConvertUtils.isNotEmpty(id)) {
                rowById.putIfAbsent(id, row);
            }

            String parentId = toTrimmedString(getFieldValue(row, parentField));
            // Every row is indexed under its parent id, including rows with no parent, which fall
            // under the empty-string key; field names match case-insensitively through
            // getFieldValue.
            childrenByParent.computeIfAbsent(parentId, key -> new ArrayList<>()).add(row);
        }

        List<Map<String, Object>> orderedRows = new ArrayList<>(dataList.size());
        // Identity-based, so two rows with equal contents are still treated as distinct and each
        // row is appended exactly once.
        Set<Map<String, Object>> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // First pass starts from the roots in their original order.
        for (Map<String, Object> row : dataList) {
            String parentId = toTrimmedString(getFieldValue(row, parentField));
            if (isRootParent(parentId, rowById)) {
                appendSubtree(row, childrenByParent, visited, orderedRows);
            }
        }
        // Second pass picks up rows that were never reached, e.g. a cycle A→B→A with no root; the
        // first unvisited row starts a subtree without a parent node.
        for (Map<String, Object> row : dataList) {
            appendSubtree(row, childrenByParent, visited, orderedRows);
        }
        // Replaced in place so that callers holding this list see the new order.
        dataList.clear();
        dataList.addAll(orderedRows);
    }

    /**
     * 导出树表时追加“层级路径”列，导入时会根据它重建 Online 树表的上下级。
     * 通过所有列里是否包含树形名称字段来决定是否追加 “层级路径”。
     */
    public static boolean addTreePathColumn(List<ExcelExportEntity> entityList,
                                            List<Map<String, Object>> dataList,
                                            OnlCgformHead head) {
        String treeFieldName = head.getTreeFieldname();
        if (!isTreeNameExported(entityList, treeFieldName)) {
            return false;
        }
        fillPathColumn(dataList, treeFieldName);
        ExcelExportEntity pathColumn = new ExcelExportEntity(pathColumnTitle, pathField);
        pathColumn.setWidth(pathColumnWidth);
        // Inserted at index 0 so the path becomes the first column, matching the 30-character
        // width that addInstructionRow gives column 0.
        entityList.add(0, pathColumn);
        return true;
    }

    /**
     * 原有内容下移两行，说明文字放在第 0 行并跨列合并，第 1 行留空。
     */
    public static void addInstructionRow(Workbook workbook, int columnCount) {
        Sheet sheet = workbook.getSheetAt(0);
        // Width is in 1/256ths of a character, so 30 * 256 is 30 characters.
        sheet.setColumnWidth(0, 30 * 256);
        // Moves every existing row down by two, copying row heights, to free rows 0 and 1.
        sheet.shiftRows(0, sheet.getLastRowNum(), 2, true, false);

        Row row = sheet.createRow(0);
        row.setHeightInPoints(105f);
        // The text starts with instructionTitle, which is what detectFileType checks for with
        // startsWith.
        row.createCell(0).setCellValue(instructionTitle
                + "\n" + "1. 层级路径从根节点写到当前节点，用英文 " + pathSeparator + " 分隔，最后一段是当前节点的名称，例如：水果、水果/苹果。"
                + "\n" + "2. 根节点只写自己的名称；下级节点的上级也必须在本文件中。"
                + "\n" + "3. 同一上级下有同名节点时，下级节点挂到它上方最近的那个同名节点下。"
                + "\n" + "4. 导入时所有行都作为新数据保存，并按层级路径重新建立上下级关系，导出的文件可以直接导入。");
        // With one column there is nothing to merge, because a merged region must span at least
        // two cells.
        if (columnCount > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, columnCount - 1));
        }

        CellStyle style = workbook.createCellStyle();
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.LEFT);
        Font font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        style.setFont(font);
        row.getCell(0).setCellStyle(style);
        // Leaves row 1 blank between the instruction and the header row.
        sheet.createRow(1);
    }

    /**
     * 通过读第一个 sheet 的第一行 A 列文字判断导入文件类型
     */
    public static int detectFileType(InputStream file) throws IOException {
        // The workbook is closed here, and reading it consumes the stream, so the caller needs a
        // fresh stream to import the data.
        try (Workbook workbook = WorkbookFactory.create(file)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row firstRow = sheet.getRow(0);
            if (firstRow != null && firstRow.getCell(0) != null
                    && firstRow.getCell(0).getStringCellValue().startsWith(instructionTitle)) {
                return treeFileType;
            }
        }
        // Any workbook without the instruction text in A1 is reported as type 0.
        return 0;
    }

    /**
     * 根据 sourceJsonList 的“层级路径”为 mainDataList 写入上级 id 和是否有子节点标记。
     * 层级路径为空时以树形名称作为路径。
     */
    public static void resolveTreeParents(List<Map<String, Object>> sourceJsonList,
                                          List<Map<String, Object>> mainDataList,
                                          OnlCgformHead head) {
        if (sourceJsonList == null || mainDataList == null) {
            return;
        }
        String pathKey = subTablePrefix + pathColumnTitle;
        // When no row has a path, nothing is written and existing parent fields stay as they are.
        boolean hasPath = sourceJsonList.stream()
                .anyMatch(row -> oConvertUtils.isNotEmpty(toTrimmedString(row.get(pathKey))));
        if (!hasPath) {
            return;
        }
        /*
         * 顺序一致是这里唯一对齐源行和主表行的方式。
         */
        if (sourceJsonList.size() != mainDataList.size()) {
            throw new JeecgBootException("存在只填写了层级路径、没有填写业务数据的行，请补全或删除后再导入");
        }

        String treeFieldName = head.getTreeFieldname();
        int rowCount = sourceJsonList.size();
        String[] paths = new String[rowCount];
        String[] parentPaths = new String[rowCount];
        Map<String, List<Integer>> pathRows = new HashMap<>();
        for (int i = 0; i < rowCount; i++) {
            // The tree name is normalised the same way as the path so that the suffix comparison
            // in parentPathOf lines up.
            String treeName = oConvertUtils.isEmpty(treeFieldName) ? ""
                    : normalizePath(toTrimmedString(getFieldValue(mainDataList.get(i), treeFieldName)));
            String path = normalizePath(toTrimmedString(sourceJsonList.get(i).get(pathKey)));
            // An empty path falls back to the node's own name, and since parentPathOf returns null
            // when the path equals the name, the row becomes a root.
            if (path.isEmpty()) {
                path = treeName;
            }
            paths[i] = path;
            parentPaths[i] = parentPathOf(path, treeName);
            // Rows sharing a path are collected here in ascending row order, which
            // nearestIndexBefore relies on.
            pathRows.computeIfAbsent(path, key -> new ArrayList<>()).add(i);
        }

        boolean[] hasChild = new boolean[rowCount];
        for (int i = 0; i < rowCount; i++) {
            Object parentId = rootId;
            if (parentPaths[i] != null) {
                List<Integer> parents = pathRows.get(parentPaths[i]);
                if (parents == null) {
                    throw new JeecgBootException("层级路径「" + paths[i] + "」的上级「" + parentPaths[i] + "」不在导入文件中，上级节点需要一起导入");
                }
                /* 同一上级路径可能对应多行，当前行挂到其上方最近的那一行；上方没有时取第一行。 */
                int parentIndex = nearestIndexBefore(parents, i);
                // The parent's id is read from its main row, so ids must already be present in
                // mainDataList.
                parentId = mainDataList.get(parentIndex).get("id");
                hasChild[parentIndex] = true;
            }
            mainDataList.get(i).put(head.getTreeParentIdField(), parentId);
        }

        for (int i = 0; i < rowCount; i++) {
            // The field named by getTreeIdField receives the has-child flag, "1" for rows that
            // some row was attached to and "0" otherwise.
            mainDataList.get(i).put(head.getTreeIdField(), hasChild[i] ? "1" : "0");
        }
    }

    /**
     * 把上级字段和是否有子节点字段复制一份并设为表单显示，其余字段原样返回。
     */
    public static List<OnlCgformField> withTreeFieldsShown(List<OnlCgformField> sourceFields,
                                                           OnlCgformHead head) {
        // Matching fields are copied before being changed, so the caller's field objects keep
        // their own form setting; names compare case-insensitively.
        List<OnlCgformField> fields = new ArrayList<>(sourceFields.size());
        for (OnlCgformField field : sourceFields) {
            String fieldName = field.getDbFieldName();
            if (fieldName != null
                    && (fieldName.equalsIgnoreCase(head.getTreeParentIdField())
                    || fieldName.equalsIgnoreCase(head.getTreeIdField()))) {
                OnlCgformField shownField = new OnlCgformField();
                BeanUtils.copyProperties(field, shownField);
                shownField.setIsShowForm(1);
                fields.add(shownField);
            } else {
                fields.add(field);
            }
        }
        return fields;
    }

    @SuppressWarnings("unchecked")
    private static void pushRowsReversed(Deque<Map<String, Object>> pending, List<?> rows) {
        // Pushed from last to first so that the first element ends up on top of the stack.
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i) instanceof Map) {
                pending.push((Map<String, Object>) rows.get(i));
            }
        }
    }

    /**
     * 从 root 开始按子节点原有顺序深度优先追加，已访问的节点跳过；
     * 同时记录每行的节点序号和上级节点序号。
     */
    private static void appendSubtree(Map<String, Object> root,
                                      Map<String, List<Map<String, Object>>> childrenByParent,
                                      Set<Map<String, Object>> visited,
                                      List<Map<String, Object>> orderedRows) {
        // A row that was already placed, either as a root or as a child, is not expanded again.
        if (!visited.add(root)) {
            return;
        }
        // A root has no parent node, so any value left from an earlier run is removed.
        root.remove(parentNodeField);
        Deque<Map<String, Object>> pending = new ArrayDeque<>();
        pending.push(root);
        while (!pending.isEmpty()) {
            Map<String, Object> row = pending.pop();
            // The node number is the row's index in orderedRows, so a parent's number is always
            // smaller than its children's.
            int node = orderedRows.size();
            row.put(nodeField, node);
            orderedRows.add(row);

            String id = toTrimmedString(getFieldValue(row, "id"));
            // Rows without an id, or with id "0", are not expanded, because the empty and "0" keys
            // hold root rows, not children.
            List<Map<String, Object>> children = oConvertUtils.isEmpty(id) || rootId.equals(id) ?
                    null : childrenByParent.get(id);
            if (children == null) {
                continue;
            }
            for (int i = children.size() - 1; i >= 0; i--) {
                Map<String, Object> child = children.get(i);
                // Rows are marked as visited when pushed rather than when popped, so a row
                // reachable twice is queued only once.
                if (visited.add(child)) {
                    child.put(parentNodeField, node);
                    pending.push(child);
                }
            }
        }
    }

    private static void fillPathColumn(List<Map<String, Object>> rows, String treeFieldName) {
        if (rows == null) {
            return;
        }
        // Sorting by node number processes each parent before its children, so a parent's path
        // already exists when a child looks it up.
        TreeMap<Integer, Map<String, Object>> nodeRows = new TreeMap<>();
        for (Map<String, Object> row : rows) {
            Object node = row.get(nodeField);
            if (node instanceof Integer) {
                nodeRows.put((Integer) node, row);
            }
        }

        Map<Integer, String> pathByNode = new HashMap<>();
        for (Map.Entry<Integer, Map<String, Object>> entry : nodeRows.entrySet()) {
            Map<String, Object> row = entry.getValue();
            String treeName = toTrimmedString(getFieldValue(row, treeFieldName));
            Object parentNode = row.get(parentNodeField);
            String parentPath = parentNode instanceof Integer ? pathByNode.get((Integer) parentNode) : null;
            // Example: Fruit at node 0 gets path "Fruit", and Apple at node 1 with parent node 0
            // gets "Fruit/Apple"; a row whose parent node is missing gets just its name.
            String path = parentPath == null ? treeName : parentPath + pathSeparator + treeName;
            pathByNode.put(entry.getKey(), path);
            row.put(pathField, path);
        }
    }

    private static String normalizePath(String pathValue) {
        if (pathValue.isEmpty()) {
            return pathValue;
        }
        // The limit of -1 keeps trailing empty segments, so "a / b" becomes "a/b" while "a/" stays
        // "a/".
        String[] parts = pathValue.split(pathSeparator, -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return String.join(pathSeparator, parts);
    }

    /**
     * 路径以树形名称结尾时去掉该名称得到上级路径，否则取最后一个分隔符之前的部分；
     * 没有上级时返回 null。
     */
    private static String parentPathOf(String path, String treeName) {
        // A path equal to the node's own name means the node has no parent.
        if (path.equals(treeName)) {
            return null;
        }
        String suffix = pathSeparator + treeName;
        // The suffix check keeps names that contain "/" whole, e.g. name "A/B" with path "X/A/B"
        // gives "X" rather than "X/A".
        if (!treeName.isEmpty() && path.endsWith(suffix)) {
            return path.substring(0, path.length() - suffix.length());
        }
        int index = path.lastIndexOf(pathSeparator);
        // Otherwise the part before the last separator is used, and a path with no separator has
        // no parent.
        return index < 0 ? null : path.substring(0, index);
    }

    /**
     * parents 本身来自按行号追加的 List，已经按行号升序
     */
    private static int nearestIndexBefore(List<Integer> parents, int rowIndex) {
        // Example: with parents [2, 5], row 4 gets 2, row 7 gets 5, and row 1 gets 2 because no
        // candidate lies above it.
        int parentIndex = parents.get(0);
        for (int currentIndex : parents) {
            if (currentIndex >= rowIndex) {
                break;
            }
            parentIndex = currentIndex;
        }
        return parentIndex;
    }

    private static boolean isTreeNameExported(List<ExcelExportEntity> entityList, String treeFieldName) {
        if (oConvertUtils.isEmpty(treeFieldName)) {
            return false;
        }
        // Keys are compared case-insensitively against the tree field name.
        return entityList.stream()
                .anyMatch(entity -> entity.getKey() != null
                        && treeFieldName.equalsIgnoreCase(entity.getKey().toString()));
    }

    /**
     * A parent missing from the loaded rows counts as root, so a partial result set still orders
     * into trees.
     */
    private static boolean isRootParent(String parentId, Map<String, Map<String, Object>> rowById) {
        return oConvertUtils.isEmpty(parentId)
                || rootId.equals(parentId)
                || !rowById.containsKey(parentId);
    }

    private static String toTrimmedString(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * An exact key match wins; otherwise the first key that matches case-insensitively, in the
     * map's iteration order, is used.
     */
    private static Object getFieldValue(Map<String, Object> row, String fieldName) {
        if (row.containsKey(fieldName)) {
            return row.get(fieldName);
        }
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (fieldName.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
