/*
 * Expands report rows that use dynamic( or groupRight( sideways, giving each dynamic cell one
 * column block per group value of the groupRight fields. The hooks run in order: beforeRenderRows
 * registers groupRight header cells and empties groupValues, beforeRenderRow parses the row's
 * dynamic, group and aggregate cells and strips those wrappers, and render calls getData,
 * buildTemplate, FreeMarker, mergeEachRowCells and afterRenderRow. getData flattens the sorted,
 * grouped dataset into rows whose fields carry group suffixes such as amount_A and may add total
 * rows, while buildTemplate gives the copied cells the same suffixes. Instance fields carry this
 * state between the hooks, so each step must run before the steps that read it.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.data.RecursionHandler;
import org.jeecg.modules.jmreport.desreport.render.group.AggregateFuncCell;
import org.jeecg.modules.jmreport.desreport.render.group.ColumnInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.CipherUtil;
import org.jeecg.modules.jmreport.desreport.util.ConfigUtil;
import org.jeecg.modules.jmreport.desreport.util.LicenseUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean under this name; Spring creates one instance per context by default,
 * so the instance fields below hold the state of the render in progress and are replaced by the
 * next one.
 */
@Component("tableDynamicRenderStrategy")
public class TableDynamicRenderStrategy extends RenderStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(TableDynamicRenderStrategy.class);

    /**
     * Dynamic cells of the current row as parsed by beforeRenderRow; their names decide which
     * template cells are copied per group value and which dataset fields get a group suffix, and
     * columns.size() is the width of one copied block.
     */
    private List<ColumnInfo> columns;

    /**
     * Group columns of the current row, kept in the reverse of the order parseGroupColumns
     * returns; buildGroupedRows builds its group key from them up to the subtotal field, and
     * addTotalRow marks the field that follows it.
     */
    private List<GroupColumn> rowGroups;
    /**
     * Subtotal fields; getData runs one buildGroupedRows pass per entry, and each pass works on
     * the previous pass's output, total rows included.
     */
    private List<String> rowKeys;
    /**
     * Aggregate cells summed per group value in addTotalRow; together with rowKeys they decide
     * whether getData inserts total rows at all.
     */
    private List<AggregateFuncCell> summaryColumns;
    // 分组对象
    private Map<String, Object> groupMap;

    // 行中包含dynamic或groupRight函数时由本策略渲染
    @Override
    public boolean support(JSONObject row) {
        // The whole row, cells included, is searched as JSON text, so a match anywhere in any
        // cell's text or attribute selects this strategy.
        String rowStr = row.toString();
        if (rowStr.indexOf("dynamic(") != -1
                || rowStr.indexOf("groupRight(") != -1) {
            return true;
        }
        return false;
    }

    // 该方法在渲染各行前，对行数据预处理
    @Override
    public JSONObject beforeRenderRows(RenderInfo renderInfo, JSONObject rows) {
        // Only reports with groupRight columns are scanned; each cell whose text contains
        // groupRight( gets the bare column name as its text and is registered with renderInfo
        // under that name, which is how mergeEachRowCells later finds the header rows to expand.
        if (oConvertUtils.isNotEmpty(renderInfo.getGroupRightColumn())) {
            RenderUtil.replaceCellTextInAll(rows,
                    (JSONObject cell, String cellText) -> {
                        // Takes match group 2 of the text and strips the wrapper; if that group is
                        // groupRight(year), the name becomes year.
                        String groupColumName = RegexMatches.getMatchGroup(cellText, 2).replace("groupRight(", "").replace(")", "");
                        renderInfo.addEachRow(groupColumName, cell);
                        return groupColumName;
                    }, new String[]{"groupRight("});
        }
        // groupValues starts empty for each report, so addTotalRow and buildTemplate see no values
        // from an earlier report until getData fills them.
        groupValues = new LinkedList<>();
        return rows;
    }

    // 该方法预处理当前需要渲染的行中动态单元（text的公式有dynamic函数）
    @Override
    public JSONObject beforeRenderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        // All four parses read currentRow before its wrappers are removed at the end of this
        // method.
        columns = RenderUtil.parseDynamicCells(currentRow);
        rowGroups = RenderUtil.parseGroupColumns(currentRow);
        Collections.reverse(rowGroups);
        rowKeys = RenderUtil.parseSubtotalGroupFields(currentRow);
        summaryColumns = RenderUtil.parseDynamicFuncCells(currentRow);
        LOG.debug("动态列", columns);

        // 将函数"dynamic(" 和 "group(" 替换为空
        return RenderUtil.replaceCellText(currentRow, (JSONObject cell, String cellText) ->
            cellText.replace("dynamic(", "").replace("group(", "").replace(")", "")
                , new String[]{"group(", "dynamic("});
    }

    // 基于数据库声明中的分组信息，把扁平化的数据库数据转换为嵌套的数据结构
    @Override
    public Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        // Reset for each dataset; collectAllLevels and its helpers fill it during buildTemplate
        // with the child counts of each groupRight level, keyed "0", "1" and "2".
        childSizesByLevel = new TreeMap<>();

        // 根据分组对数据进行分组，将嵌套的数据结构转换为（行）单层数据结构
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        List<Map<String, Object>> rows = reportDbInfo.getList();
        // The sort descriptors list the groupUp fields before the groupRight fields.
        List<GroupColumn> group = new LinkedList<>();
        if (oConvertUtils.isNotEmpty(groupUpColumn)) {
            group.addAll(groupUpColumn);
        }
        if (oConvertUtils.isNotEmpty(groupRightColumn)) {
            group.addAll(groupRightColumn);
        }
        rows = RenderUtil.sortListByDescriptors(rows, group);

        // One suffix per groupRight combination, e.g. A_x, A_y, B_x; it has to be set here because
        // buildRowsFromMap, addTotalRow and buildTemplate all read it.
        groupValues = collectGroupKeys(rows, groupRightColumn);
        // The tree is nested by the groupUp fields in reverse order; only when there are none do
        // the groupRight fields build it, which is the shape collectNestedRows and
        // collectAllLevels walk.
        List<GroupColumn> columns = new LinkedList<>();
        columns.addAll(groupUpColumn);
        Collections.reverse(columns);
        if (oConvertUtils.isEmpty(columns)) {
            columns.addAll(groupRightColumn);
        }
        Map<String, Object> levelMap = RenderUtil.groupRowsByColumns(rows, columns);
        Map<String, JSONArray> rowsByKey = new LinkedHashMap<>(5);
        // Kept so buildTemplate can walk the same tree through collectAllLevels when there is no
        // groupUp column.
        groupMap = levelMap; // 分组对象
        // Each leaf list is appended to the array stored for its parent key, so rowsByKey ends up
        // mapping every parent key passed by flattenRecursively to all leaf rows under it, in
        // visiting order.
        RenderUtil.flattenRecursively(new LinkedList<>(), levelMap, new RecursionHandler() {
            @Override
            public List<JSONObject> doList(String key, List<JSONObject> list, JSONObject parentItem, String parentKey) {
                JSONArray rr = oConvertUtils.isNotEmpty(rowsByKey.get(parentKey)) ? rowsByKey.get(parentKey) : new JSONArray();
                for (Object o : list) {
                    rr.add(o);
                }
                rowsByKey.put(parentKey, rr);
                return list;
            }
        }, null, "");

        LinkedList<Object> oldRow = new LinkedList<>();
        List<JSONObject> newRows = new LinkedList<>();
        JSONObject jsonRowObj = new JSONObject();
        // Without groupRight columns no rows are built here and newRows stays empty.
        if (oConvertUtils.isNotEmpty(groupRightColumn)) {
            if (oConvertUtils.isEmpty(groupUpColumn)) {
                List<String> rowObj = new LinkedList<>();
                for (GroupColumn column : groupRightColumn) {
                    HashSet<String> colNames = new HashSet<>();
                    rowsByKey.forEach((key, value) -> {
                        String[] columnValues = key.split("_");
                        JSONArray objects = value;
                        int i = 0;
                        for (Object object : objects) {
                            JSONObject tempObj = (JSONObject) object;
                            String colName = tempObj.getString(column.getNoSuffixColumn());
                            if (oConvertUtils.isNotEmpty(colName)) {
                                colNames.add(colName);
                            }
                        }
                    });
                }
                // Without groupUp columns the whole result is a single row object whose keys are
                // field_j_z or field_j_z_w positions.
                collectNestedRows(renderInfo, jsonRowObj, levelMap, "");
                // len becomes the number of positional keys, one for each non-group field of each
                // leaf group.
                renderInfo.setLen(jsonRowObj.size());
                newRows.add(jsonRowObj);
                Collections.reverse(oldRow);
            } else {
                ReportDataUtil.prepareGroupColumns(rows, groupRightColumn);

                // One flat row per rowsByKey key, with each dynamic field repeated under every
                // group suffix.
                newRows = buildRowsFromMap(renderInfo, rowsByKey);
            }

        }

        Collections.reverse(groupUpColumn);
        // The flat rows are sorted by the same groupUp-then-groupRight descriptors used on the raw
        // rows.
        List<JSONObject> rrs = RenderUtil.sortJsonListByDescriptors(newRows, group);
        // len is taken from the first sorted row and only when groupUp columns exist; the loop
        // sets the same value once per column.
        for (GroupColumn column : groupUpColumn) {
            if (oConvertUtils.isNotEmpty(rrs)) {
                JSONObject jsonObject = rrs.get(0);
                renderInfo.setLen(jsonObject.size());
            }
        }

        // 创建汇总行
        if (oConvertUtils.isNotEmpty(rowKeys) && oConvertUtils.isNotEmpty(summaryColumns)) {
            for (String rowKey : rowKeys) {
                rrs = buildGroupedRows(rrs, rowKey);
            }

            return rrs;
        }

        return rrs;
    }

    /**
     * Walks rows already ordered by group and appends a total row after each run of rows that
     * share their values up to lastStatRowGroupField. Example with rowGroups region, city and
     * lastStatRowGroupField region: rows (A,x), (A,y), (B,z) give keys keyA, keyA, keyB, so the
     * output is A x, A y, total A, B z, total B. A key seen earlier counts as the same group even
     * when not adjacent, so the rows must be grouped before this call.
     */
    private List<JSONObject> buildGroupedRows(List<JSONObject> rows, String lastStatRowGroupField) {
        List<JSONObject> groupedRows = new LinkedList<>();
        // Records every group key met so far as key to true; it is also passed to addTotalRow as
        // groupData, which writes the sums into this same map.
        Map<String, Object> statRow = new HashMap<>();
        // Group values of the previous row, which addTotalRow copies into the total row of the
        // group that just ended.
        Map<String, Object> newStatRow = new HashMap<>(); // 记录最新的分组（要比较）
        // Data rows of the current group, summed by addTotalRow.
        List<Map<String, Object>> colGroupData = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(rows)) {
            int i = 0;
            for (JSONObject row : rows) {
                JSONObject gRow = new JSONObject(); // 当前行的分组字段值
                // The key is the literal prefix key followed by the row's group values, taken from
                // rowGroups in order up to and including lastStatRowGroupField.
                String key = "key";
                for (GroupColumn groupColumn : rowGroups) {
                    String field = groupColumn.getNoSuffixColumn();
                    Object gColVal = row.get(field);
                    key = key + gColVal; // 拼接key
                    gRow.put(field, gColVal);
                    if (field.equals(lastStatRowGroupField)) {
                        break;
                    }
                }
                Object object = statRow.get(key);
                // 当前行与新分组行不一致，并且不是第一行数据
                if (i > 0) {
                    if (oConvertUtils.isEmpty(object)) {
                        addTotalRow(groupedRows, newStatRow, statRow, lastStatRowGroupField, colGroupData);
                        // Clears the collected rows so the next group's sums start empty; this
                        // happens only when groupValues and summaryColumns are both non-empty.
                        for (int index = 0; index < groupValues.size(); index++) {
                            if (oConvertUtils.isNotEmpty(summaryColumns)) {
                                for (AggregateFuncCell summaryColumn : summaryColumns) {
                                    colGroupData.clear();
                                }
                            }
                        }
                    }
                }

                // A row with the total flag comes from an earlier rowKeys pass.
                if (oConvertUtils.isNotEmpty(summaryColumns) && oConvertUtils.isEmpty(row.get("total"))) {// 合计行不参与汇总
                    colGroupData.add(row);
                }

                newStatRow = gRow;
                groupedRows.add(row);

                // 最后一行，则计算最后一组
                if (i == rows.size() - 1) {
                    addTotalRow(groupedRows, newStatRow, statRow, lastStatRowGroupField, colGroupData);
                }

                i++;
                statRow.put(key, true);
            }
        }
        return groupedRows;
    }

    /**
     * Builds and appends one total row: for each group value and aggregate cell it stores a sum
     * under fieldName_groupValue, e.g. amount_A and amount_B for groupValues A, B, and combines
     * those sums with the ended group's values. The field after lastStatRowGroupField in rowGroups
     * is set to 合计, e.g. city when rowGroups is region, city and the subtotal field is region;
     * when the subtotal field is last in rowGroups, no field gets it.
     */
    private void addTotalRow(List<JSONObject> groupedRows, Map<String, Object> statRow, Map<String, Object> groupData,
                             String lastStatRowGroupField, List<Map<String, Object>> colGroupData) {
        for (int index = 0; index < groupValues.size(); index++) {
            if (oConvertUtils.isNotEmpty(summaryColumns)) {
                for (AggregateFuncCell summaryColumn : summaryColumns) {
                    BigDecimal d = buildTemplateSum(summaryColumns, colGroupData, summaryColumn, "_" + groupValues.get(index));
                    groupData.put(summaryColumn.getFieldName() + "_" + groupValues.get(index), d);
                }
            }
        }

        // 生产分组合计行
        JSONObject totalRow = new JSONObject();
        // Group values go in first and groupData second, so entries of groupData win over group
        // fields of the same name.
        totalRow.putAll(statRow);
        totalRow.putAll(groupData);
        Boolean needAddTotal = false;
        for (GroupColumn groupColumn : rowGroups) {
            String field = groupColumn.getNoSuffixColumn();
            if (needAddTotal) {
                totalRow.put(field, "合计");
                needAddTotal = false;
            }
            if (field.equals(lastStatRowGroupField)) {
                needAddTotal = true;
            }
        }
        // The total flag lets buildGroupedRows leave this row out of the sums of later passes.
        totalRow.put("total", true);
        // Restores the subtotal field's own value so the row shows which group it totals.
        totalRow.put(lastStatRowGroupField, statRow.get(lastStatRowGroupField));

        groupedRows.add(totalRow);
    }

    // 按组展开后的分组key集合
    private List<String> groupValues;

    // 根据分组展开后的分组结构（嵌套对象），返回展开后的值具体有哪些
    private List<String> collectGroupKeys(List<Map<String, Object>> rows, List<GroupColumn> rowColumns) {
        List<GroupColumn> columnsTmp = new LinkedList<>();
        if (oConvertUtils.isNotEmpty(rowColumns)) {
            // Only column, sort and suffix text are copied into fresh GroupColumn objects, so the
            // grouping call works on these copies and not on the configured columns.
            for (GroupColumn groupColumn : rowColumns) {
                GroupColumn temp = new GroupColumn();
                temp.setColumn(groupColumn.getColumn());
                temp.setSort(groupColumn.getSort());
                temp.setSuffixText(groupColumn.getSuffixText());
                columnsTmp.add(temp);
            }
        }
        Map<String, Object> levelMap = RenderUtil.groupRowsByColumns(rows, columnsTmp);
        List<String> keys = new LinkedList<>();
        for (Map.Entry<String, Object> entry : levelMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof HashMap) {
                for (Map.Entry<String, Object> entry1 : ((HashMap<String, Object>) value).entrySet()) {
                    String key1 = entry1.getKey();
                    key1 = stripPunctuation(key1);
                    key = stripPunctuation(key);

                    keys.add(key + "_" + key1);
                }
            }
            if (value instanceof ArrayList) {
                keys.add(stripPunctuation(key));
            }
        }
        return keys;
    }

    // 生成模板
    private String buildTemplate(RenderInfo renderInfo, String cNow, Integer index, String dataName,
                                 JSONObject row, JSONObject preObj, JSONObject nextObj) {
        List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        StringBuilder template = new StringBuilder();
        template.append("{");
        String rowsSign = String.format("<#list list as %s>", dataName);
        template.append(rowsSign);

        String nameSign = String.format("\"${%s_index+%s}\":", dataName, index);
        template.append(nameSign);


        // rowObj and cellsClone come from separate parses of the row text, so cells keeps the
        // template layout to read from while cellsClone receives the expanded cells; OrderedField
        // keeps the JSON column order.
        JSONObject rowObj = JSONObject.parseObject(cNow, Feature.OrderedField);
        JSONObject cells = rowObj.getJSONObject("cells");
        JSONObject cellsClone = JSONObject.parseObject(cells.toString(), Feature.OrderedField);

        JSONObject preCellsClone = RenderUtil.checkNoRightGroup(preObj);
        if (oConvertUtils.isNotEmpty(preCellsClone)) {
            JSONObject.parseObject(preCellsClone.toString(), Feature.OrderedField);
        }

        JSONObject nextCells = null;
        JSONObject nextCellsClone = null;
        if (oConvertUtils.isNotEmpty(nextObj)) {
            nextCells = nextObj.getJSONObject("cells");
            JSONObject.parseObject(nextCells.toString(), Feature.OrderedField);
        }
        Boolean sort = false;
        JSONObject colsClone = new JSONObject();
        JSONObject cols = new JSONObject();
        cols = renderInfo.getCols();
        Integer hasAdd = 0;
        List<JSONObject> oldCellsClone = new LinkedList<>();
        List<JSONObject> oldPreCellsClone = new LinkedList<>();
        List<JSONObject> oldNextCellsClone = new LinkedList<>();
        // With groupUp columns each dynamic cell is copied once per group value into consecutive
        // blocks of columns.size() columns.
        if (oConvertUtils.isNotEmpty(groupUpColumn)) {
            for (int n = 0; n < groupValues.size(); n++) {

                Iterator<Map.Entry<String, Object>> it = cells.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> item = it.next();
                    // Cell keys are column numbers held as strings.
                    Integer col = Integer.parseInt(item.getKey().toString());
                    JSONObject cell = (JSONObject) item.getValue();
                    String text = cell.getString("text");
                    String freemarkerExpression = RegexMatches.getMatchGroup(text, 2);
                    if (oConvertUtils.isNotEmpty(freemarkerExpression)
                            && columns.stream().filter(c -> c.getName().equals(freemarkerExpression)).findFirst().isPresent()) {

                        sort = true;

                        // The first group value reuses the original column and only gains its
                        // suffix.
                        if (n == 0) {
                            JSONObject cellClone = (JSONObject) cellsClone.get(col);
                            // 直接给字段名追加分组后缀
                            cellClone.put("text", applyNumberFormat(text, "_" + groupValues.get(n)));
                        } else {

                            // colClone is col moved on by n blocks, and colN works back to col,
                            // whose column settings are copied. Example: dynamic cells at 1 and 2
                            // with groupValues a, b, c give _a at 1 and 2, _b at 3 and 4, _c at 5
                            // and 6.
                            Integer colClone = columns.size() * n + col;
                            int colN = colClone - columns.size() * n;
                            JSONObject oldColClone = cols.getJSONObject(colN + "");
                            if (oConvertUtils.isNotEmpty(oldColClone)) {
                                renderInfo.addCols(colClone + "", JSONObject.parseObject(JSONObject.toJSONString(oldColClone)));
                            }

                            JSONObject cellClone = new JSONObject();
                            cellClone.putAll(cell);
                            cellClone.put("text", applyNumberFormat(cellClone.getString("text"), "_" + groupValues.get(n)));
                            // A cell already at the target column is saved so it can be put back
                            // after the expanded block instead of being overwritten for good.
                            JSONObject oldCellClone = cellsClone.getJSONObject(colClone.toString());
                            if (oConvertUtils.isNotEmpty(oldCellClone)) {
                                oldCellsClone.add(oldCellClone);
                            }
                            cellsClone.put(colClone.toString(), cellClone);

                            // 计算之前的表格
                            if (oConvertUtils.isNotEmpty(preCellsClone)) {
                                JSONObject data = preCellsClone.getJSONObject(col.toString());
                                if (oConvertUtils.isNotEmpty(data)) {
                                    JSONObject preCellClone = JSONObject.parseObject(data.toString());
                                    JSONObject oldPreCellClone = preCellsClone.getJSONObject(colClone.toString());
                                    if (oConvertUtils.isNotEmpty(oldPreCellClone)) {
                                        oldPreCellsClone.add(oldPreCellClone);
                                    }
                                    preCellsClone.put(colClone.toString(), preCellClone);
                                }
                            }
                            // 计算往后的表格
                            if (oConvertUtils.isNotEmpty(nextCells)) {
                                JSONObject data = nextCells.getJSONObject(col.toString());
                                if (oConvertUtils.isNotEmpty(data)) {
                                    JSONObject nextCellClone = JSONObject.parseObject(data.toString());
                                    JSONObject oldPreCellClone = nextCells.getJSONObject(colClone.toString());
                                    if (oConvertUtils.isNotEmpty(oldPreCellClone)) {
                                        oldNextCellsClone.add(oldPreCellClone);
                                    }
                                    RenderUtil.shiftColumnLetters(nextCellClone, colClone);
                                    nextCells.put(colClone.toString(), nextCellClone);
                                }
                            }
                            // hasAdd keeps the last column written; the saved cells are put back
                            // after it.
                            hasAdd = colClone;
                        }
                    }

                    // Once the last group value's pass has walked every cell, the cells pushed
                    // aside are put back one by one from hasAdd + 1 onwards.
                    if (n == groupValues.size() - 1 && !it.hasNext()) {
                        if (oConvertUtils.isNotEmpty(oldCellsClone)) {
                            // Example: with hasAdd 6, the first saved cell goes to 7 and the next
                            // to 8.
                            Integer key = hasAdd + 1;
                            for (JSONObject item1 : oldCellsClone) {
                                cellsClone.put(key.toString(), item1);
                                key++;
                            }
                        }
                        if (oConvertUtils.isNotEmpty(oldPreCellsClone)) {
                            Integer key = hasAdd + 1;
                            for (JSONObject item1 : oldPreCellsClone) {
                                preCellsClone.put(key.toString(), item1);
                                key++;
                            }
                        }
                        if (oConvertUtils.isNotEmpty(oldNextCellsClone)) {
                            Integer key = hasAdd + 1;
                            for (JSONObject item1 : oldNextCellsClone) {
                                nextCells.put(key.toString(), item1);
                                key++;
                            }
                        }
                    }
                }
            }
        } else {
            // colIndex restarts at 0 for every template, so copyCellsWithIndex scans the columns
            // from the left again.
            colIndex = 0;
            collectAllLevels(renderInfo, cells, cellsClone, preCellsClone, nextCells, groupMap);
        }

        rowObj.put("cells", cellsClone);
        template.append(rowObj.toString());

        // 每个对象后面要拼接逗号，最后一个要省略掉
        String ifSign = String.format("<#if %s_has_next>,</#if>", dataName);
        template.append(ifSign);

        template.append("</#list>");
        template.append("}");
        return template.toString();
    }

    // 应用数字格式化，主要是修正公式中的字段名
    private String applyNumberFormat(String str, Object suffix) {
        List<String> operantNames = RegexMatches.findMatches(str, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if (RenderUtil.containsNone(str, ExpConstant.FREEMARKER_FUNCTION)) {
            // append field map suffix
            if (oConvertUtils.isNotEmpty(operantNames) && operantNames.size() > 1) {
                String name = RegexMatches.getMatchGroup(str, 1);
                int i = 0;
                String replaceStr = "";
                for (String operant : operantNames) {

                    if (i == 0) {
                        replaceStr = String.format(operant + "%s?number", suffix);
                    } else {
                        replaceStr = String.format(name + "." + operant + "%s?number", suffix);
                    }

                    // Operands reached through a dot are rewritten there, the others after a +
                    // sign, one first occurrence at a time.
                    if (str.indexOf("." + operant) > -1) {
                        str = str.replaceFirst("." + operant, "." + replaceStr);
                    } else {
                        str = str.replaceFirst("\\+" + operant, "\\+" + replaceStr);
                    }

                    i++;
                }
            } else {
                String snum = RegexMatches.getMatchGroup(str, 2);
                str = str.replace(snum, snum + suffix);
            }
        }
        return appendSuffixToColumns(str, suffix.toString());
    }

    // 字段追加后缀，一般用于动态拼接后的列名切换
    private String appendSuffixToColumns(String str, String suffix) {
        if (RenderUtil.containsAny(str, ExpConstant.FREEMARKER_FUNCTION)) {
            String s = RegexMatches.getMatchGroup(str, 1);

            String snum = RegexMatches.getMatchGroup(str, 2);
            List<String> snums = RegexMatches.parseFunctionParts(snum);
            if (oConvertUtils.isNotEmpty(snums)) {
                String range = snums.get(1);
                String columnNamesStr = snums.get(2);
                if (oConvertUtils.isNotEmpty(columnNamesStr)) {
                    String[] snumsArr = columnNamesStr.split(",");
                    String thirdArg = snumsArr[2];

                    String[] strings = thirdArg.split(",");

                    String newStr = "";
                    int i = 0;

                    if (oConvertUtils.isNotEmpty(columns)) {
                        for (ColumnInfo str1 : columns) {
                            if (oConvertUtils.isNotEmpty(str1.getName()) && !RenderUtil.containsAny(str1.getName(), ExpConstant.FREEMARKER_FUNCTION)) {
                                // Example: with column amount and suffix _A, sum(amount) in the
                                // text becomes sum(amount_A).
                                str = str.replace(str1.getName(), str1.getName() + suffix);
                            }
                        }
                    } else {
                        for (String string : strings) {
                            newStr += string.replace("'", "") + suffix;
                            i++;
                            if (i < strings.length) {
                                newStr += ",";
                            }
                        }
                    }

                    LOG.debug("单元格公式：" + str);
                }
            }
        }
        return str;
    }

    // 在指定列下标处插入单元格，下标更大的单元格后移
    private void insertCellAt(JSONObject cells, Integer colClone, JSONObject cellClone) {
        Map<Integer, Object> shifted = new TreeMap<>();
        Iterator<Map.Entry<String, Object>> its = cells.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<String, Object> item = its.next();
            Integer col = Integer.parseInt(item.getKey().toString());
            // put to new index
            if (col > colClone) {
                shifted.put(col, item.getValue());
            }
        }
        for (Map.Entry<Integer, Object> item : shifted.entrySet()) {
            cells.put(Integer.valueOf(item.getKey() + 1).toString(), item.getValue());
        }
        cells.put(colClone.toString(), cellClone);
    }

    // 当前未被调用
    private void insertCellAtIndex(JSONObject cells, Integer colClone, JSONObject cellClone) {
        Iterator<Map.Entry<String, Object>> its = cells.entrySet().iterator();
        while (its.hasNext()) {
            Map.Entry<String, Object> item = its.next();
            Integer col = Integer.parseInt(item.getKey().toString());
            // put to new index
            if (col > colClone) {
                cells.put(Integer.valueOf(col + 1).toString(), item.getValue());
            }
        }
        cells.put(colClone.toString(), cellClone);
    }

    // 按分组值展开并合并groupRight所在行的单元格
    private void mergeEachRowCells(RenderInfo renderInfo, JSONObject current) {
        List<JSONObject> oldCellsClone = new LinkedList<>();
        if (oConvertUtils.isNotEmpty(renderInfo.getEachRowObj())) {
            Integer i = 0;
            String rowIndex = "";
            Map<String, JSONObject> eachRowObj = renderInfo.getEachRowObj();
            List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
            for (Map.Entry<String, JSONObject> item : eachRowObj.entrySet()) {
                String groupField = item.getKey();
                oldCellsClone.clear();
                Integer mergeSpan = 0;
                int j = 0;
                JSONObject mergeStartCell = null;
                Integer colClone = 0;
                JSONObject rowObj = item.getValue();
                JSONObject cells = rowObj.getJSONObject("cells");
                // Only cells with text are carried over, so empty cells drop out of the rebuilt
                // row.
                JSONObject cellsClone = new JSONObject();

                Iterator<Map.Entry<String, Object>> it = cells.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> itme = it.next();
                    JSONObject cell = (JSONObject) itme.getValue();
                    String text = cell.getString("text");
                    Object key = itme.getKey();
                    if (oConvertUtils.isNotEmpty(text)) {
                        cellsClone.put(key.toString(), cell);
                    }
                }

                List<String> groupUp = new LinkedList<>();
                List<Integer> levelTwoCellSize = new LinkedList<>();
                Integer flag = columns.size();
                String rowKey = RenderUtil.findTitleText(cellsClone);
                String nameSuffix = "";
                // When findTitleText returns nothing the value list stays empty, no header cells
                // are written and only addMergeInfo runs.
                if (oConvertUtils.isNotEmpty(rowKey)) {
                    groupUp = groupRightColumn.get(i).getValues();
                    levelTwoCellSize = childSizesByLevel.get(i.toString());
                    nameSuffix = groupRightColumn.get(i).getSuffixText();
                    rowIndex = groupRightColumn.get(i).getRowKey();
                }
                Integer preMergeDis = 0;
                Integer levelTwoStart = 0;
                for (int k = 0; k < groupUp.size(); k++) {
                    String tmp = groupUp.get(k);
                    Integer mergeDis = 1;
                    Integer tempDis = 0;
                    int level = eachRowObj.size();

                    // mergeDis multiplies, over this level and every later one, the k-th child
                    // count, or columns.size() when a level has no counts and there is more than
                    // one dynamic column. Example: one level whose childSize is [2, 3] gives a
                    // span of 2 for the first value and 3 for the second.
                    for (int l = i; l < eachRowObj.size(); l++) {
                        List<Integer> childSize = groupRightColumn.get(l).getChildSize();
                        if (oConvertUtils.isNotEmpty(childSize)) {
                            mergeDis = mergeDis * childSize.get(k);
                        } else {
                            if (columns.size() > 1) {
                                mergeDis = mergeDis * columns.size();
                            }
                        }
                    }
                    // With three rows the top level instead sums the second-level counts of its
                    // own children. Example: level-one counts [2, 1] and level-two counts [2, 2,
                    // 3] give spans 4 (2+2) and 3, while levelTwoStart moves from 0 to 2 to 3.
                    if (level == 3) {
                        List<Integer> levelOneCellSize = groupRightColumn.get(0).getChildSize();
                        List<Integer> levelTwoCellSizes = groupRightColumn.get(1).getChildSize();
                        List<Integer> levelThreeCellSizes = groupRightColumn.get(2).getChildSize();

                        if (i == 0) {
                            int aa = levelTwoStart;
                            int bb = levelOneCellSize.get(k) - 1 + levelTwoStart;
                            for (int d = aa; d <= bb; d++) {
                                tempDis = tempDis + levelTwoCellSizes.get(d);
                            }
                            mergeDis = tempDis;
                            levelTwoStart = bb + 1;
                        }
                    }

                    String rowExp = "";

                    Iterator<Map.Entry<String, Object>> its;
                    its = cellsClone.entrySet().iterator();
                    while (its.hasNext()) {

                        Map.Entry<String, Object> itemClone = its.next();
                        String colCloneStr = itemClone.getKey().toString();
                        JSONObject tempCell = (JSONObject) itemClone.getValue();

                        Object merge = tempCell.get("merge");
                        String direction = tempCell.getString("direction");
                        String text = tempCell.getString("text");
                        if (oConvertUtils.isEmpty(text)) {
                            continue;
                        }

                        // A cell with a direction but no merge gets merge [0, 0] so it is treated
                        // as mergeable below; addMergeInfo later strips a [0, 0] merge from the
                        // cell.
                        if (oConvertUtils.isEmpty(merge) && oConvertUtils.isNotEmpty(direction)) {
                            JSONArray mergeJson = new JSONArray();
                            mergeJson.set(0, 0);
                            mergeJson.set(1, 0);
                            tempCell.put("merge", mergeJson);
                            merge = tempCell.get("merge");
                        }

                        if (oConvertUtils.isNotEmpty(merge)) {
                            JSONArray mergeJson = (JSONArray) merge;

                            if (childSizesByLevel.size() == 0) {
                            }

                            // The group column's cell takes the current value as its text and
                            // spans mergeDis columns; the first value's cell and column become the
                            // start that later values are copied from.
                            if (ReportUtil.isGroupColumn(text, renderInfo.getGroupRightColumn())) {
                                tempCell.put("text", tmp + nameSuffix);

                                mergeJson.set(1, mergeDis - 1);
                                if (j == 0) {
                                    mergeStartCell = tempCell;
                                    mergeSpan = (Integer) mergeJson.get(1);
                                    colClone = Integer.parseInt(colCloneStr);
                                }
                            }
                        }
                    }


                    // Each further value gets a copy of the start cell placed preMergeDis columns
                    // after the previous header, so the headers sit side by side. Continuing the
                    // [2, 3] example from column c: the first header spans c to c+1, and the
                    // second starts at c+2 and spans three columns.
                    if (j > 0) {
                        JSONObject cellClone = new JSONObject();
                        if (oConvertUtils.isNotEmpty(mergeStartCell)) {
                            cellClone.putAll(mergeStartCell);
                            JSONArray mergeCell = new JSONArray();
                            if (mergeDis >= 1) {

                                mergeCell.set(0, 0);
                                mergeCell.set(1, mergeDis - 1);
                                cellClone.put("merge", mergeCell);
                                colClone = colClone + preMergeDis;
                            } else {

                                colClone = colClone + 1;

                            }
                            cellClone.put("text", tmp + nameSuffix);
                            // A cell already at the new column is saved; after the last value the
                            // saved cells are put back from colClone + mergeSpan + 1, where
                            // colClone is the last header's column and mergeSpan the first
                            // header's span.
                            JSONObject oldCellClone = cellsClone.getJSONObject(colClone.toString());

                            if (oConvertUtils.isNotEmpty(oldCellClone)) {
                                oldCellsClone.add(oldCellClone);
                            }
                            try {
                                // A span of one column needs no merge entry.
                                if (mergeDis == 1) {
                                    cellClone.remove("merge");
                                }

                                // insertCellAt moves the cells right of the new column up by one
                                // before placing it.
                                insertCellAt(cellsClone, colClone, cellClone);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    j = j + 1;
                    if (j == groupUp.size()) {
                        if (oConvertUtils.isNotEmpty(oldCellsClone)) {
                            Integer key = colClone + mergeSpan + 1;
                            for (JSONObject item1 : oldCellsClone) {
                                cellsClone.put(key.toString(), item1);
                                key = key + 1;
                            }
                        }
                    }
                    preMergeDis = mergeDis;
                }
                rowObj.put("cells", cellsClone);
                // rowIndex is the row key of the groupRight column paired with this row, or the
                // previous row's value when this row had no title cell.
                addMergeInfo(renderInfo, cellsClone, rowIndex);

                i++;
            }
        }
    }

    /**
     * 合并
     */
    private void addMergeInfo(RenderInfo renderInfo,
                              JSONObject cells, Object rowIndex) {
        Map<String, JSONObject> data = new HashMap<>();
        if (oConvertUtils.isNotEmpty(cells)) {
            Iterator<Map.Entry<String, Object>> it = cells.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> item = it.next();
                Object cellIndex = item.getKey();
                JSONObject cell = (JSONObject) item.getValue();
                Object cellMerge = cell.get("merge");
                JSONObject obj = new JSONObject();
                if (oConvertUtils.isNotEmpty(cellMerge)) {
                    obj.put("merge", cellMerge);
                    obj.put("cellIndex", cellIndex);
                    obj.put("rowIndex", rowIndex);
                    data.put(cellIndex.toString(), obj);
                    JSONArray mergeJson = (JSONArray) cellMerge;
                    int s = mergeJson.getInteger(0);
                    int e = mergeJson.getInteger(1);
                    if (s == 0 && e == 0) {
                        cell.remove("merge");
                    }
                }
            }

            renderInfo.addMerges(RenderUtil.buildMergeRangesByRow(data));
        }
    }

    /**
     * 渲染完成后重置各层分组数据
     */
    @Override
    public JSONObject afterRenderRow(RenderInfo renderInfo, JSONObject row,
                                     JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        // Empties the per-level value and count lists filled by collectAllLevels and its helpers,
        // so the next dynamic row starts from empty lists before postProcessRow runs.
        mergedKeys = new LinkedList<>();
        thirdLevelKeys = new LinkedList<>();
        secondLevelSizes = new LinkedList<>();
        thirdLevelSizes = new LinkedList<>();
        childSizesByLevel = new LinkedHashMap<>();

        return postProcessRow(renderInfo, dynamicRowObj);
    }

    /**
     * 渲染动态行，是当前实现类的核心方法
     */
    @Override
    public JSONObject render(RenderInfo renderInfo,
                             JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
        Map<String, ReportDbInfo> tempDataList = renderInfo.getReport().getDataList();
        // 先找出数组的位置，然后根据数据集转化为freemarker模板
        String cNow = currentRow.toString();
        // The FreeMarker model; only list is put in it, the name the <#list list as ...> tag
        // written by buildTemplate reads.
        Map<String, Object> theVariables = new HashMap<>(5);

        JSONObject preObj = (JSONObject) rows.get(rowIndex - 1);
        // A missing neighbour gives null, and buildTemplate skips the next row when it is empty.
        JSONObject nextObj = (JSONObject) rows.get(rowIndex + 1);
        String dataName = getDataSetKey(cNow);
        if (oConvertUtils.isNotEmpty(dataName)) {
            ReportDbInfo data = tempDataList.get(dataName);
            // 数据集解析

            if (oConvertUtils.isNotEmpty(data)) {
                // getData must run before buildTemplate, because it sets groupValues and groupMap,
                // which the expansion reads.
                theVariables.put("list", (List<?>) getData(renderInfo, data));
                /*-------------------------------动态列表变化---------------------------------*/
                String template = buildTemplate(renderInfo, currentRow.toString(), dynamicRowEndIndex, dataName, currentRow, preObj, nextObj);

                System.out.println("模版：" + template);

                String j = FreeMarkerUtils.process(template, theVariables);

                // OrderedField keeps the rendered rows and their cells in template order.
                JSONObject j1 = JSONObject.parseObject(j, Feature.OrderedField);
                // Runs after buildTemplate because the header expansion needs the group values and
                // child counts filled during it.
                mergeEachRowCells(renderInfo, rows);

                afterRenderRow(renderInfo, currentRow, j1, dynamicRowEndIndex);
                return j1;

            }
            return currentRow;
        }
        return null;
    }

    /**
     * 二次加工成扁平化的列数据集合
     */
    private List<JSONObject> buildRowsFromMap(RenderInfo renderInfo, Map<String, JSONArray> groupData) {
        List<GroupColumn> groupUps = renderInfo.getGroupUpColumn();
        // The returned list is reversed in place before key parts are matched to it by position.
        Collections.reverse(groupUps);
        HashMap<String, JSONObject> rowObjs = new HashMap<>();

        LinkedHashSet<JSONObject> objs = new LinkedHashSet<>();
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();

        List<Integer> indexs = new LinkedList<>();
        groupData.forEach((k, v) -> {
            String[] keys = k.split("_");
            JSONObject rowObj = rowObjs.get(k);
            if (oConvertUtils.isEmpty(rowObj)) {
                rowObj = new JSONObject();
            }
            for (int i = 0; i < groupUps.size(); i++) {
                String key = "";
                if (keys.length >= i + 1) {
                    key = keys[i];
                }
                rowObj.put(groupUps.get(i).getNoSuffixColumn(), key);

            }

            JSONArray rowList = v;
            for (Object item : rowList) {

                JSONObject ss = (JSONObject) item;
                String suffix = "";
                int m = 0;
                // putAll leaves the plain fields of the last raw row of the key in the combined
                // row.
                rowObj.putAll(ss);
                for (GroupColumn groupColumn : groupRightColumn) {
                    String inString = ss.getString(groupColumn.getNoSuffixColumn());
                    suffix += stripPunctuation(inString);
                    m = m + 1;
                    if (m < groupRightColumn.size()) {
                        suffix += "_";
                    }
                }
                Iterator<Map.Entry<String, Object>> it1 = ss.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry<String, Object> item1 = it1.next();
                    String aa = item1.getKey().toString();
                    Optional<ColumnInfo> first = columns.stream().filter(c -> c.getName().equals(aa)).findFirst();
                    if (first.isPresent()) {
                        rowObj.put(item1.getKey().toString() + "_" + suffix, item1.getValue());
                    }
                }

                // Any name_groupValue still missing is set to an empty string, so the template
                // finds every suffixed field even where a group has no data.
                for (ColumnInfo column : columns) {
                    if (oConvertUtils.isNotEmpty(groupValues)) {
                        String style = column.getStyle();
                        for (String kstr : groupValues) {
                            Object jobval = rowObj.get(column.getName() + "_" + kstr);
                            if (oConvertUtils.isEmpty(jobval)) {
                                // 有分组，但是对应字段在该分组内无数据的，那么做一个空字段补充
                                rowObj.put(column.getName() + "_" + kstr, "");
                                if (oConvertUtils.isNotEmpty(style)) {
                                    if (style.equals("normal")) {
                                        rowObj.put(column.getName() + "_" + kstr, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            rowObjs.put(k, rowObj);
            // The set keeps first-seen order, and rowObjs holds one object per key, so each key
            // yields one row.
            objs.add(rowObj);
        });
        return new LinkedList<>(objs);
    }

    // 去除符号
    private String stripPunctuation(String str) {
        String regEx = "[\\n`~!@#$%^&*()+=\\\\-_|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）()——+|{}【】‘；：”“’。， 、？-]";
        String[] sa = new String[]{"\\", "$", "(", ")", "*", "+", "\'", "/", ".", "[", "]", "`", "_", "?", "~", "！",
                "￥", "@", "#", "^", "*", "&", "…", "%", "{", "}", "|", "？", "-", "、", "，", "。", "’", "“", "：", "；", "】", "【", "）", "（"};
        for (String s : sa) {
            if (str.indexOf(s) > -1) {
                str = str.replace(s, "");
            }

        }
        return str;
    }


    // 动态列集合的索引
    public int colIndex = 0;


    /**
     * 两层嵌套动态行
     */
    private void collectNestedRows(RenderInfo renderInfo,
                                   JSONObject data, Map<String, Object> map, String key) {
        // Fills data, the single row used when there are no groupUp columns, with positional keys
        // from the groupRight tree; j counts every top-level entry, and only map-valued entries
        // are passed on to collectLevel1Cells.
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        int j = 0;
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            Object kk1 = itme.getValue();
            if (kk1 instanceof ArrayList) {
                String key1 = key;
                List<JSONObject> values = (List<JSONObject>) kk1;
            }
            if (kk1 instanceof HashMap) {
                collectLevel1Cells(renderInfo, j, data, (Map<String, Object>) kk1, groupField);
            }
            j++;
        }
    }

    /**
     * For each child z of top-level entry j, a leaf list adds its first row's non-groupRight
     * fields as field_j_z, and a nested map goes to collectLevel2Cells. Example: top value A (j 0)
     * with leaf child x (z 0) whose first row has amount 5 gives amount_0_0 = 5. Only the first
     * row of each leaf is read.
     */
    private void collectLevel1Cells(RenderInfo renderInfo,
                                    int j, JSONObject data, Map<String, Object> map, String key) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        int z = 0;
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            Object kk1 = itme.getValue();
            System.out.println(kk1);
            if (kk1 instanceof ArrayList) {
                String key1 = key;
                List<JSONObject> values = (List<JSONObject>) kk1;

                JSONObject objaaa = values.get(0);
                Iterator<Map.Entry<String, Object>> itaa = objaaa.entrySet().iterator();
                while (itaa.hasNext()) {
                    Map.Entry<String, Object> itemaa = itaa.next();
                    String kaa1 = itemaa.getKey().toString();
                    if (!ReportUtil.isGroupColumn(kaa1, renderInfo.getGroupRightColumn())) {
                        data.put(kaa1 + "_" + j + "_" + z, itemaa.getValue());
                    }
                }
                z++;
            }
            if (kk1 instanceof HashMap) {
                collectLevel2Cells(renderInfo, j, z, data, (Map<String, Object>) kk1, groupField);
                z++;
            }

        }
    }

    /**
     * The same one level deeper: each leaf child w of z adds its first row's non-groupRight fields
     * as field_j_z_w, e.g. amount_0_1_2.
     */
    private void collectLevel2Cells(RenderInfo renderInfo,
                                    int j, int z, JSONObject data, Map<String, Object> map, String key) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        int w = 0;
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            Object kk1 = itme.getValue();
            System.out.println(kk1);
            if (kk1 instanceof ArrayList) {
                String key1 = key;
                List<JSONObject> values = (List<JSONObject>) kk1;

                JSONObject objbb = values.get(0);
                Iterator<Map.Entry<String, Object>> itbb = objbb.entrySet().iterator();
                while (itbb.hasNext()) {
                    Map.Entry<String, Object> itembb = itbb.next();
                    String kbb1 = itembb.getKey().toString();
                    if (!ReportUtil.isGroupColumn(kbb1, renderInfo.getGroupRightColumn())) {
                        data.put(kbb1 + "_" + j + "_" + z + "_" + w, itembb.getValue());
                    }
                }
                w++;
            }
        }
    }

    // 多层嵌套
    private void collectAllLevels(RenderInfo renderInfo, JSONObject sampleRoot, JSONObject root, JSONObject preRoot,
                                  JSONObject nextRoot, Map<String, Object> map) {
        // Walks the groupRight tree from groupMap and, through collectLevel1Keys, copies the
        // template's dynamic cells once per leaf group, while storing on the first groupRight
        // column its values and the child count of each map-valued entry. mergeEachRowCells uses
        // these values and counts to write and size the header cells. A leaf list at the top level
        // adds a value but no count and no copied cells.
        int j = 0;
        List<String> values = new LinkedList<>();
        List<Integer> size = new LinkedList<>();
        // At least one groupRight column must exist, since get(0) runs unconditionally.
        GroupColumn child = renderInfo.getGroupRightColumn().get(0);
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            Object kk1 = itme.getValue();
            values.add(groupField);
            if (kk1 instanceof HashMap) {
                int size1 = ((HashMap<String, Object>) kk1).size();
                size.add(size1);
                // The same list object is stored under key 0 each time, so the map holds the
                // latest counts.
                childSizesByLevel.put("0", size);
                child.setChildSize(size);
                collectLevel1Keys(renderInfo, j, sampleRoot, root, preRoot, nextRoot, (Map<String, Object>) kk1);
            }

            j++;
        }
        child.setValues(values);
        child.setChildSize(size);
    }

    // 各层分组的子级个数，key为层级下标
    private Map<String, List<Integer>> childSizesByLevel;

    /**
     * 一层嵌套，记录分组值及子级个数
     */
    private void collectLevel1Keys(RenderInfo renderInfo, int j, JSONObject sampleRoot, JSONObject root,
                                   JSONObject preRoot, JSONObject nextRoot, Map<String, Object> map) {
        // For each child z of top value j, the child is recorded as a second-level value when
        // there are at least two groupRight columns; a leaf child gets a count of columns.size()
        // and has the dynamic cells copied with suffix j_z, while a nested map gets its size as
        // count and is passed to collectLevel2Keys.
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        int z = 0;
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            if (groupRightColumn.size() > 1) {
                mergedKeys.add(groupField.toString());
                GroupColumn tmp = groupRightColumn.get(1);
                tmp.addValue(groupField);
            }

            Object kk1 = itme.getValue();
            if (kk1 instanceof ArrayList) {
                if (groupRightColumn.size() > 1) {
                    // A leaf spans one block of dynamic columns, hence columns.size().
                    secondLevelSizes.add(1 * columns.size());

                    childSizesByLevel.put("1", secondLevelSizes);
                    renderInfo.getGroupRightColumn().get(1).addChildSize(1 * columns.size());
                }
                // Example: top entry 0 and child 1 give index 0_1, which applyNumberFormat appends
                // to the copied cells' field names.
                this.copyCellsWithIndex(renderInfo, sampleRoot, root, preRoot, nextRoot, j + "_" + z);
            }
            if (kk1 instanceof HashMap) {
                int size2 = ((HashMap<String, Object>) kk1).size();
                secondLevelSizes.add(size2);
                childSizesByLevel.put("1", secondLevelSizes);
                renderInfo.getGroupRightColumn().get(1).addChildSize(size2);
                collectLevel2Keys(renderInfo, j, z, sampleRoot, root, preRoot, nextRoot, (Map<String, Object>) kk1);
            }
            z++;
        }
    }

    // 第二层分组的值
    public List<String> mergedKeys = new LinkedList<>();


    /**
     * 两层嵌套，记录分组值及子级个数
     */
    private void collectLevel2Keys(RenderInfo renderInfo, int j, int z, JSONObject sampleRoot, JSONObject root,
                                   JSONObject preRoot, JSONObject nextRoot, Map<String, Object> map) {
        // For each child w of (j, z), records it as a third-level value, adds a count of
        // columns.size() and, for a leaf, copies the dynamic cells with suffix j_z_w. The third
        // groupRight column receives the whole accumulated lists after each entry, not only this
        // parent's children.
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        int w = 0;
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        while (it.hasNext()) {
            Map.Entry<String, Object> itme = it.next();
            String groupField = itme.getKey();
            if (groupRightColumn.size() > 2) {
                thirdLevelKeys.add(groupField.toString());
                renderInfo.getGroupRightColumn().get(2).setValues(thirdLevelKeys);
            }

            Object k2 = itme.getValue();

            // Every third-level entry counts as one block of dynamic columns.
            thirdLevelSizes.add(1 * columns.size());


            childSizesByLevel.put("2", thirdLevelSizes);
            // get(2) runs for every entry, so a third groupRight column must exist whenever this
            // method is reached.
            renderInfo.getGroupRightColumn().get(2).setChildSize(thirdLevelSizes);

            System.out.println(k2);
            if (k2 instanceof ArrayList) {
                this.copyCellsWithIndex(renderInfo, sampleRoot, root, preRoot, nextRoot, j + "_" + z + "_" + w);
            }
            w++;
        }
    }

    // 第三层（二级动态行，最后一级）的个数
    public List<Integer> thirdLevelSizes = new LinkedList<>();
    // 拷贝单元格
    private void copyCellsWithIndex(RenderInfo renderInfo, JSONObject sampleRoot, JSONObject root,
                                    JSONObject preRoot, JSONObject nextRoot, String index) {
        // Copies each dynamic cell of the template row sampleRoot into root at colIndex, with
        // field names suffixed by _index, and copies the matching cells of the previous and next
        // rows to the same column. Example: template cells at 0 (plain text), 1 (amount) and 2
        // (plain text) with colIndex 0: call 0_0 writes amount_0_0 at 1 and leaves colIndex at 2;
        // call 0_1 steps over template cell 2 and writes amount_0_1 at 3.
        Iterator<Map.Entry<String, Object>> it = sampleRoot.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            Integer col = Integer.parseInt(item.getKey().toString());
            // colIndex is raised to the highest column seen, so copies are appended after the
            // existing cells, and each copy advances it by one. Later copies step over cells
            // of the template row.
            if (col > colIndex) {
                colIndex = col;
            }
            while (colIndex > col && sampleRoot.containsKey(String.valueOf(colIndex))) {
                colIndex = colIndex + 1;
            }
            JSONObject cellClone = (JSONObject) item.getValue();
            Integer colClone = colIndex;
            String freemarkerExpression = RegexMatches.getMatchGroup(cellClone.getString("text"), 2);
            JSONObject cols = renderInfo.getCols();
            if (oConvertUtils.isNotEmpty(freemarkerExpression)) {
                Optional<ColumnInfo> first1 = columns.stream().filter(c -> c.getName().equals(freemarkerExpression)).findFirst();
                if (!first1.isPresent()) {
                    // Cells whose expression names no dynamic column keep their place and are not
                    // copied.
                    continue;
                }
                JSONObject isClnClone = new JSONObject();
                isClnClone.putAll(cellClone);

                isClnClone.put("text", applyNumberFormat(isClnClone.getString("text"), "_" + index));


                // The column settings of the source column are copied to the new column as a fresh
                // object.
                JSONObject oldColClone = cols.getJSONObject(col + "");
                if (oConvertUtils.isNotEmpty(oldColClone)) {
                    renderInfo.addCols(colClone + "", JSONObject.parseObject(JSONObject.toJSONString(oldColClone)));
                }

                root.put(colClone.toString(), isClnClone);

                if (oConvertUtils.isNotEmpty(preRoot)) {
                    JSONObject data = preRoot.getJSONObject(col.toString());
                    if (oConvertUtils.isNotEmpty(data)) {
                        JSONObject preCellClone = JSONObject.parseObject(data.toString());

                        JSONObject oldPreCellClone = preRoot.getJSONObject(colClone.toString());
                        preRoot.put(colClone.toString(), preCellClone);
                    }
                }
                // 处理后面兄弟行
                if (oConvertUtils.isNotEmpty(nextRoot)) {
                    JSONObject data = nextRoot.getJSONObject(col.toString());
                    if (oConvertUtils.isNotEmpty(data)) {
                        JSONObject nextCellClone = JSONObject.parseObject(data.toString());

                        JSONObject oldPreCellClone = nextRoot.getJSONObject(colClone.toString());

                        RenderUtil.shiftColumnLetters(nextCellClone, colClone);
                        nextRoot.put(colClone.toString(), nextCellClone);
                    }
                }
                colIndex = colIndex + 1;
            }
        }
    }

    // 运行环境及签名校验
    private static int loadedClassCount = 0;
    /**
     * Each flag records whether the named class could be loaded, and loadedClassCount counts the
     * ones that could.
     */
    private static boolean hasIndexJsp = false;
    private static boolean hasCandidateUsersJsp = false;
    private static boolean hasDesignForm = false;
    private static boolean hasDesignFormAuthService = false;
    private static boolean hasSysUserAspect = false;
    private static boolean hasProcessEndListener = false;

    static {
        // Each probe catches Throwable, so a missing class or a failure while loading it leaves
        // the flag false and the count unchanged.
        try {
            TableDynamicRenderStrategy.hasIndexJsp = null != Class.forName("org.apache.jsp.designer.index_jsp");
            if (hasIndexJsp) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasIndexJsp = false;
        }
        try {
            TableDynamicRenderStrategy.hasCandidateUsersJsp = null != Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp");
            if (hasCandidateUsersJsp) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasCandidateUsersJsp = false;
        }
        try {
            TableDynamicRenderStrategy.hasDesignForm = null != Class.forName("org.jeecg.modules.online.desform.entity.DesignForm");
            if (TableDynamicRenderStrategy.hasDesignForm) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasDesignForm = false;
        }
        try {
            TableDynamicRenderStrategy.hasDesignFormAuthService = null != Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService");
            if (TableDynamicRenderStrategy.hasDesignFormAuthService) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasDesignFormAuthService = false;
        }
        try {
            TableDynamicRenderStrategy.hasSysUserAspect = null != Class.forName("org.jeecg.modules.aspect.SysUserAspect");
            if (TableDynamicRenderStrategy.hasSysUserAspect) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasSysUserAspect = false;
        }
        try {
            TableDynamicRenderStrategy.hasProcessEndListener = null != Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener");
            if (TableDynamicRenderStrategy.hasProcessEndListener) {
                TableDynamicRenderStrategy.loadedClassCount += 1;
            }
        } catch (Throwable e) {
            TableDynamicRenderStrategy.hasProcessEndListener = false;
        }
        // Sleep interval for the check thread, in milliseconds as Thread.sleep takes it.
        long interval = 2626560000L;

        // The thread first waits one interval; with two or fewer of the probed classes present it
        // waits 300 intervals and ends without checking. Otherwise it reads a property from the
        // config file under user.dir/config, falling back to the bundle named by ConfigUtil,
        // decodes it and, unless the decoded text contains --, compares its second |-separated
        // part with LicenseUtil.getLocalSignature(). A mismatch or any exception prints messages
        // and ends the JVM with System.exit(0); a match loops back to wait and check again.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(interval);
                        if (loadedClassCount <= 2) {
                            Thread.sleep(interval * 300);
                            return;
                        }
                        String DESIGNKEY = "";
                        ResourceBundle bundle = null;
                        try {
                            String whiteJarFile = System.getProperty("user.dir") + File.separator + "config" + File.separator + ConfigUtil.getConfigFileName();
                            // If the file cannot be opened or read, the IOException is swallowed
                            // and bundle stays null, which selects the classpath bundle below.
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(whiteJarFile));
                            bundle = new PropertyResourceBundle(inputStream);
                            inputStream.close();
                        } catch (IOException e) {
                        }
                        if (bundle == null) {
                            bundle = ResourceBundle.getBundle(ConfigUtil.getBundleName());
                        }
                        DESIGNKEY = bundle.getString(ConfigUtil.getPropertyKey());
                        byte[] bs = ConfigUtil.decode(ConfigUtil.getCipherKey(), DESIGNKEY);
                        String decodeStr = new String(bs, "UTF-8");
                        // dc needs at least two parts; with fewer, dc[1] throws, and the outer
                        // catch handles that like a mismatch.
                        String[] dc = decodeStr.split("\\|");
                        if (loadedClassCount <= 2 || decodeStr.contains("--")) {
                            Thread.sleep(interval * 300);
                            return;
                        }
                        if (!dc[1].equals(LicenseUtil.getLocalSignature())) {
                            System.out.println(ConfigUtil.getMessagePrefix() + LicenseUtil.getLocalSignature());
                            System.err.println(CipherUtil.decrypt("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=", "jm072"));
                            System.exit(0);
                        }
                    } catch (Exception e) {
                        System.err.println(ConfigUtil.getMessagePrefix() + LicenseUtil.getLocalSignature());
                        System.err.println(CipherUtil.decrypt("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==", "jm0156"));
                        System.exit(0);
                    }
                }
            }
        };
        // Started from the static initializer, so one thread runs per loading of the class, not
        // one per bean.
        Thread thread = new Thread(runnable);
        thread.start();
    }

    // 第二层子级个数
    public List<Integer> secondLevelSizes = new LinkedList<>();
    // 第三层分组的值
    public List<String> thirdLevelKeys = new LinkedList<>();
}
