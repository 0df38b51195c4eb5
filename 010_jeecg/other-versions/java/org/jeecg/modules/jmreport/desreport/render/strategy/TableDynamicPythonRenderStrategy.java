/*
 * Renders report rows marked with dynamic(, group( or groupRight( by sending a dataset's rows,
 * grouping columns and subtotal settings as Base64 JSON to a Python script over a local socket,
 * then turning the returned columns and grouped data into new rows through a FreeMarker template.
 * prepareRow parses the marks of a row into five ThreadLocal fields, and renderRow, groupData and
 * the private helpers read them back, so prepareRow has to run on the same thread before
 * renderRow. renderRow calls groupData, then buildTemplate, which widens the dynamic cell range
 * into one cell per output column, rewrites expression cells and widens the neighbouring rows,
 * then buildMultiHeaders for the header rows and postProcessRows for total rows. Cell maps are
 * keyed by column index strings that are parsed as integers.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.automate.python.PyExecHandler;
import org.jeecg.modules.jmreport.automate.python.PySocketClient;
import org.jeecg.modules.jmreport.common.constant.ExpressionConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.RowMarkUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupName;
import org.jeecg.modules.jmreport.desreport.render.bean.SubtotalField;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JimuRowUtils;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 处理分组、小计、动态数据表格渲染
 */
@Component("tableDynamicPythonRenderStrategy")
public class TableDynamicPythonRenderStrategy extends BaseRenderStrategy {
    private static final Logger log = LoggerFactory.getLogger(TableDynamicPythonRenderStrategy.class);
    /**
     * Wraps an expression in a ${...} interpolation, e.g. String.format(VAR_FORMAT, "ds.name")
     * gives "${ds.name}".
     */
    private static final String VAR_FORMAT = "${%s}";

    /**
     * Supplies the script paths and the socket client that groupData uses to run the grouping
     * script.
     */
    @Autowired
    PyExecHandler pyExecHandler;

    /**
     * Parsed from the current row in prepareRow; its size is the step between copies of a dynamic
     * cell and the divisor in calcLoopTimes.
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();

    /**
     * Inclusive [first, last] cell keys of the dynamic region of the current row; index 0 and 1
     * are read directly throughout, so it needs at least two entries.
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();

    /**
     * Group columns of the current row, stored reversed by prepareRow; they supply total-row texts
     * in groupData and key fields in groupColumnsByKey.
     */
    private final ThreadLocal<List<GroupName>> groupNames = new ThreadLocal<>();

    /**
     * Sent as totalFields to the script; subtotals are requested only when this list and
     * subtotalFieldList are both non-empty.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();

    /**
     * Field-to-function pairs for subtotals; entries whose function name is "-1" are left out of
     * the request.
     */
    private final ThreadLocal<List<SubtotalField>> subtotalFieldList = new ThreadLocal<>();

    /**
     * Each accessor works on the calling thread's value only; a getter returns null if no setter
     * has run on this thread, and a value stays until it is overwritten.
     */
    public List<DynamicColumn> getDynamicColumns() {
        return dynamicColumns.get();
    }

    public void setDynamicColumns(List<DynamicColumn> dynamicColumns) {
        this.dynamicColumns.set(dynamicColumns);
    }

    public Integer[] getDynamicCellRange() {
        return dynamicCellRange.get();
    }

    public void setDynamicCellRange(Integer[] dynamicCellRange) {
        this.dynamicCellRange.set(dynamicCellRange);
    }

    public List<GroupName> getGroupNames() {
        return groupNames.get();
    }

    public void setGroupNames(List<GroupName> groupNames) {
        this.groupNames.set(groupNames);
    }

    public List<String> getSubtotalGroupField() {
        return subtotalGroupField.get();
    }

    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    public List<SubtotalField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<SubtotalField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    @Override
    public boolean matches(RenderInfo renderInfo, JSONObject row) {
        // Both must hold: the report JSON passes the dynamic-report check and this row contains at
        // least one of the three marks.
        return RegexMatches.isDynamicReport(renderInfo.getReport().getJsonStrJson())
                && RowMarkUtils.containsAny(row, new String[]{"dynamic(", "groupRight(", "group("});
    }

    @Override
    public JSONObject preprocessRows(RenderInfo renderInfo, JSONObject rows) {
        List<GroupName> groupRightColumn = renderInfo.getGroupRightColumn();
        // Only runs when renderInfo already knows groupRight columns; otherwise rows are returned
        // untouched.
        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
            // 清理每一行，注册groupRight
            RenderUtil.replaceRowsMarks(rows, (row, text) -> {
                // The mark's group-2 capture, with "groupRight(" and every ")" removed, becomes
                // the new cell text and also the key under which this row is registered on
                // renderInfo.
                String newText = RegexMatches.extractGroup(text, 2).replace("groupRight(", "").replace(")", "");
                renderInfo.addEachRow(newText, row);
                return newText;
            }, new String[]{"groupRight("});
        }
        return rows;
    }

    @Override
    public JSONObject prepareRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        // All state is parsed from the still-marked row before the return statement strips the
        // marks; for example "${ds.dynamic(name)}" becomes "${ds.name}" once "dynamic(" is dropped
        // and ")}" turns into "}".
        setDynamicColumns(RenderUtil.parseDynamicColumns(currentRow));
        setDynamicCellRange(RenderUtil.parseDynamicCellRange(currentRow));
        setGroupNames(RenderUtil.parseGroupNames(currentRow));
        // Reverses in place the list just stored, so later readers see the reverse of the parse
        // order.
        Collections.reverse(getGroupNames());
        setSubtotalGroupField(RenderUtil.parseSubtotalGroupFields(currentRow));
        // Which subtotal parser is used depends on whether the row has dynamic columns.
        if (getDynamicColumns().isEmpty()) {
            setSubtotalFieldList(RenderUtil.parseSubtotalFields(currentRow));
        } else {
            setSubtotalFieldList(RenderUtil.parseDynamicSubtotalFields(currentRow));
        }
        // 清除标记
        return RenderUtil.replaceRowMarks(currentRow, (row, text) -> text.replace("dynamic(", "")
                .replace("group(", "")
                .replace(")}", "}"), new String[]{"group(", "dynamic("});
    }

    @Override
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();
        String text = currentRow.toString();
        // Neighbours are looked up by string key, so for rowIndex 0 the key is "-1"; a missing key
        // gives null, which fillAdjacentRows checks before touching a row.
        JSONObject lastRow = (JSONObject) rows.get((rowIndex - 1) + "");
        JSONObject nextRow = (JSONObject) rows.get((rowIndex + 1) + "");
        String dataSetKey = parseDataSetKey(text);
        // Without a dataset key in the row text the method returns null; with a key that is not in
        // the report's data list it returns the row as is.
        if (OkConvertUtils.isNotEmpty(dataSetKey)) {
            ReportDbInfo dataSet = dataList.get(dataSetKey);
            if (OkConvertUtils.isNotEmpty(dataSet)) {
                // The script's answer holds "columns", whose entries groupColumnsByKey and
                // buildMultiHeaders treat as arrays of header parts, and "data", the grouped rows.
                JSONObject data = (JSONObject) groupData(renderInfo, dataSet);
                List<Object> columns = data.getJSONArray("columns").toJavaList(Object.class);
                List<Map> groupedData = data.getJSONArray("data").toJavaList(Map.class);

                // 新增行
                AtomicReference<JSONObject> result = new AtomicReference<>();
                // 列表数据
                Map<String, Object> map = new HashMap<>(4);
                // The template iterates the grouped rows under the name "list".
                map.put("list", groupedData);

                // The template text is filled by FreeMarker and parsed with OrderedField so the
                // rows keep the order the template produced.
                String template = buildTemplate(renderInfo, dynamicRowEndIndex, dataSetKey, currentRow, columns, lastRow, nextRow);
                String dynamicRowsJson = FreeMarkerUtils.parseTemplate(template, map);
                result.set(JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField));

                // Header rows are rebuilt from the same column list after the data rows are
                // produced.
                buildMultiHeaders(renderInfo, columns);

                postProcessRows(renderInfo, currentRow, result.get(), dynamicRowEndIndex);
                return result.get();
            }
            return currentRow;
        }
        return null;
    }

    @Override
    public Object groupData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        JSONObject data = new JSONObject();
        // Each groupRight column goes under "groupFieldsX" with its sort order, and a sort of
        // "default" is sent as "asc".
        List<GroupName> groupRightColumn = renderInfo.getGroupRightColumn();
        if (!groupRightColumn.isEmpty()) {
            data.put("groupFieldsX", groupRightColumn.stream().map(groupColumn -> {
                JSONObject column = new JSONObject();
                column.put("column", groupColumn.getColumn());
                column.put("sort", groupColumn.getSort().equals("default") ? "asc" : groupColumn.getSort());
                return column;
            }).collect(Collectors.toList()));
        }
        // Group-up columns go under "groupFieldsY" with the same sort mapping, keyed as "index"
        // instead of "column".
        List<GroupName> groupUpColumn = renderInfo.getGroupUpColumn();
        if (!groupUpColumn.isEmpty()) {
            data.put("groupFieldsY", groupUpColumn.stream().map(groupColumn -> {
                JSONObject index = new JSONObject();
                index.put("index", groupColumn.getColumn());
                index.put("sort", groupColumn.getSort().equals("default") ? "asc" : groupColumn.getSort());
                return index;
            }).collect(Collectors.toList()));
        }
        if (!getSubtotalFieldList().isEmpty() && !getSubtotalGroupField().isEmpty()) {
            JSONObject subTotal = new JSONObject();
            subTotal.put("totalFields", getSubtotalGroupField());
            // Only group columns with a non-null total text contribute; Collectors.toMap throws
            // IllegalStateException if two of them share a column name.
            Map<String, String> totalTexts = getGroupNames().stream().filter(groupColumn -> null != groupColumn.getTotalText())
                    .collect(Collectors.toMap(GroupName::getColumn, groupColumn -> OkConvertUtils.getString(groupColumn.getTotalText(), "合计")));
            subTotal.put("totalTexts", totalTexts);
            // Function names are lower-cased and "average" becomes "mean", so "SUM" is sent as
            // "sum" and "AVERAGE" as "mean"; a repeated field name makes toMap throw.
            subTotal.put("aggField", getSubtotalFieldList().stream().filter(subtotal -> !subtotal.getFuncName().equals("-1"))
                    .collect(Collectors.toMap(SubtotalField::getFieldName, subtotal -> {
                        String funName = subtotal.getFuncName().toLowerCase();
                        if ("average".equalsIgnoreCase(funName)) {
                            return "mean";
                        }
                        return funName;
                    })));
            data.put("subTotal", subTotal);
        }
        // The dataset's rows are sent unchanged as "data".
        data.put("data", reportDbInfo.getList());
        Map<String, String> scriptPaths = pyExecHandler.getScriptPaths("group_render.py", "group_render_socket.py");
        // The client is obtained for the socket variant of the script, at the loopback address and
        // the fixed port shown.
        PySocketClient pySocketClient = pyExecHandler.getSocketClient(scriptPaths.get("group_render_socket.py"), "127.0.0.1", 17065);
        // The whole request is serialized, turned into bytes with the platform default charset and
        // Base64-encoded.
        String pyParams = new String(Base64.getEncoder().encode(JSONObject.toJSONString(data).getBytes()));
        Result execResp = pySocketClient.execute(pyParams);
        if (execResp.isSuccess()) {
            String resStr = ((JSONObject) execResp.getResult()).toJSONString();
            // Tuple-style text in the answer is flattened: "('a', 'b')" becomes "_a', 'b')", then
            // "_a', 'b", then "_ab", the same "_"-prefixed joined form that groupColumnsByKey
            // builds. The replacements hit every matching spot in the whole string, values
            // included.
            resStr = resStr.replaceAll("\\('", "_").replaceAll("'\\)", "").replaceAll("', '", "");
            return JSONObject.parseObject(resStr, Feature.OrderedField);
        }
        // Any unsuccessful answer aborts rendering with the script's message.
        throw new JimuReportException(execResp.getMessage());
    }

    private String buildTemplate(RenderInfo renderInfo, Integer dynamicRowEndIndex, String dataSetKey, JSONObject currentRow, List<Object> multiColumns, JSONObject preRow, JSONObject nextRow) {
        // 标记行，防止行错乱
        JimuRowUtils.setJimuRowId(currentRow);
        // Cells below are edited on the result of jsonDeepClone rather than on currentRow
        // directly.
        JSONObject content = OkConvertUtils.jsonDeepClone(currentRow);
        JSONObject cells = content.getJSONObject("cells");
        JSONObject newCells = new JSONObject();
        // 表达式单元格
        List<JSONObject> expCells = new ArrayList<>();
        // Stays 0 unless the last key of the dynamic range is reached with dynamic columns
        // present.
        int dynamicEndKey = 0;
        // -1 when the row has no cells, which makes the loop stop at once.
        int maxCellKey = cells.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
        // originKey walks design keys and dynamicKey walks output keys; they drift apart once a
        // dynamic cell is copied forward. The loop stops after the highest key. Missing keys below
        // it are skipped, and continue still advances dynamicKey, so the gap is kept.
        for (int originKey = 0, dynamicKey = 0; ; originKey++, dynamicKey++) {
            if (!cells.containsKey(originKey + "") && originKey > maxCellKey) {
                break;
            }
            // 转json对象
            JSONObject cell = cells.getJSONObject(originKey + "");
            // Missing keys below the maximum are skipped without writing anything.
            if (null == cell) continue;

            String text = cell.getString("text");
            // 获取字段
            String field = RegexMatches.extractGroup(text, 2);
            // Cells whose upper-cased text contains a function name are remembered by reference;
            // the same objects go into newCells, so later changes by expandExpCell show up in the
            // output.
            if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ExpressionConstants.FUNCTION_NAMES).anyMatch(s -> text.toUpperCase().contains(s))) {
                // 放入表达式列表
                expCells.add(cell);
            }

            if (!getDynamicColumns().isEmpty()) {
                // 按照key进行分组
                Map<String, List<String>> columnsMap = groupColumnsByKey(multiColumns);
                // 是否动态范围，每次渲染替换带索引的占位符即可
                if (originKey >= getDynamicCellRange()[0] && originKey <= getDynamicCellRange()[1]) {
                    List<String> columns = columnsMap.get(field);
                    // Without grouped columns for the field, computed text is expanded per column
                    // by expandColumns and any other text is repeated once per dynamic column; an
                    // empty result leaves a single unchanged cell.
                    if (null == columns) {
                        if (RenderUtil.containsAny(text, ExpressionConstants.COMPUTED_MARKS)) {
                            columns = expandColumns(text, columnsMap);
                        } else {
                            columns = new ArrayList<>();
                            for (int i = 0; i < getDynamicColumns().size(); i++) {
                                columns.add(text);
                            }
                        }
                    }
                    for (Iterator<String> tempCols = columns.iterator(); tempCols.hasNext(); ) {
                        String tempCol = tempCols.next();
                        if (OkConvertUtils.isNotEmpty(tempCol)) {
                            // Values already starting with "${" are used as the text; others
                            // become "${dataset.column}" plus, when a field was found, a
                            // jimu_row_id expression with "jimu_row_id" in place of the field.
                            // Dataset "ds", column "_northamount" and field "amount" give
                            // "${ds._northamount}" and "${ds._northjimu_row_id}".
                            if (tempCol.startsWith("${")) {
                                cell.put("text", tempCol);
                            } else {
                                cell.put("text", String.format(VAR_FORMAT, dataSetKey + "." + tempCol));
                                if (OkConvertUtils.isNotEmpty(field)) {
                                    cell.put("jimu_row_id", String.format(VAR_FORMAT, dataSetKey + "." + tempCol.replace(field, "jimu_row_id")));
                                }
                            }
                        }
                        newCells.put(dynamicKey + "", cell);
                        // 按照index复制
                        if (tempCols.hasNext()) {
                            // Each further copy lands dynamicColumns.size() keys to the right and
                            // is taken from jsonDeepClone. With one dynamic column, range [2,2]
                            // and three columns, copies go to 2, 3 and 4, and the loop increment
                            // moves the next design cell to 5.
                            dynamicKey = dynamicKey + getDynamicColumns().size();
                            // 重新创建一个单元格
                            cell = OkConvertUtils.jsonDeepClone(cell);
                        }
                    }
                    // Records the key of the last copy of the range's final cell, 4 in the example
                    // above; expression, neighbour and range updates all measure from it.
                    if (originKey == getDynamicCellRange()[1]) {
                        dynamicEndKey = dynamicKey;
                    }
                } else {
                    // 动态范围外，则用第一个列去填充
                    List<String> tempCols = columnsMap.get(field);
                    // Outside the range a cell that maps to grouped columns shows only the first
                    // of them.
                    if (null != tempCols && !tempCols.isEmpty()) {
                        cell.put("text", String.format(VAR_FORMAT, dataSetKey + "." + tempCols.get(0)));
                    }
                }
            }
            // For dynamic-range cells this re-stores the last copy at its own key; every other
            // cell lands at its design key plus the shift built up so far.
            newCells.put(dynamicKey + "", cell);
        }

        // Expression cells are expanded only after the loop because they need the final
        // dynamicEndKey.
        if (!expCells.isEmpty()) {
            final int finalDynamicEndKey = dynamicEndKey;
            expCells.forEach(expCell -> expandExpCell(dataSetKey, expCell, finalDynamicEndKey));
        }

        // Rows directly above and below are widened by the same amount so their cells stay aligned
        // with this row.
        if (!getDynamicColumns().isEmpty()) {
            fillAdjacentRows(preRow, nextRow, dynamicEndKey);
        }

        // The loop count is 0 without dynamic columns; with them it is the number of extra copies,
        // 2 in the example above.
        RenderUtil.updateDynamicRange(renderInfo, getDynamicCellRange(), getDynamicColumns().isEmpty() ? 0 : calcLoopTimes(dynamicEndKey));

        // Reordering is needed because copies were put out of key order.
        newCells = RenderUtil.reorderCells(newCells);

        content.put("cells", newCells);
        // The widened row is serialized and handed to buildRowsTemplate together with its
        // neighbours.
        return buildRowsTemplate(content.toJSONString(), dynamicRowEndIndex, dataSetKey, preRow, nextRow);
    }

    /**
     * Counts extra copies of the dynamic block from how far its end moved, e.g. (4 - 2) / 1 = 2,
     * using integer division; every caller checks that dynamic columns exist first, since their
     * count is the divisor.
     */
    private int calcLoopTimes(int dynamicEndKey) {
        return (dynamicEndKey - getDynamicCellRange()[0]) / getDynamicColumns().size();
    }

    private List<String> expandColumns(String text, Map<String, List<String>> columnsMap) {
        List<String> columns = new ArrayList<>();
        RegexMatches.extractGroup(text, 1);
        String fields = RegexMatches.extractGroup(text, 2);
        // The function's parts are parsed from the field text, and entry 2 is the text that is
        // scanned.
        List<String> fieldsList = RegexMatches.parseFunction(fields);
        if (OkConvertUtils.isNotEmpty(fieldsList)) {
            String funcField = fieldsList.get(2);
            if (OkConvertUtils.isNotEmpty(funcField)) {
                String[] funcFieldParts = funcField.split(",");
                // With more than two comma parts only the third is scanned; otherwise the whole
                // text is scanned.
                String[] funcFieldArr = (funcFieldParts.length > 2 ? funcFieldParts[2] : funcField).split(",");
                for (String tempFuncField : funcFieldArr) {
                    // For every grouped key contained in an argument, entry i of the result is the
                    // text with that key replaced by the key's i-th column; text T with key k
                    // mapping to [v1, v2] gives [T with k→v1, T with k→v2]. The first key seeds
                    // entries from the original text, later keys replace within them, and
                    // String.replace swaps every occurrence. No match yields an empty list.
                    for (String key : columnsMap.keySet()) {
                        if (tempFuncField.contains(key)) {
                            // 展开列
                            List<String> actualFields = columnsMap.get(key);
                            for (int i = 0; i < actualFields.size(); i++) {
                                String tempText = text;
                                if (columns.size() <= i) {
                                    columns.add(tempText);
                                } else {
                                    tempText = columns.get(i);
                                }
                                String actualField = actualFields.get(i);
                                columns.set(i, tempText.replace(key, actualField));
                            }
                        }
                    }
                }
            }
        }
        return columns;
    }

    private void expandExpCell(String dataSetKey, JSONObject expCell, int dynamicEndKey) {
        // 表达式单元格追加
        int loopTimes = 1;
        if (!getDynamicColumns().isEmpty()) {
            loopTimes = calcLoopTimes(dynamicEndKey);
        }
        String afterDynamicColText = expCell.getString("text");
        String finalAfterDynamicColText = afterDynamicColText;
        // The function test is repeated because a dynamic-range cell's text may already have
        // become a plain ${...} value; such text instead goes to JmReportUtil.replaceIndex with
        // the pattern "${<dataset>_index+%s}".
        if (OkConvertUtils.isNotEmpty(afterDynamicColText) && Arrays.stream(ExpressionConstants.FUNCTION_NAMES).anyMatch(s -> finalAfterDynamicColText.toUpperCase().contains(s))) {
            if (!getDynamicColumns().isEmpty()) {
                // Pass k appends to each cell-reference argument a copy shifted by k blocks, so
                // two extra copies add arguments shifted by one and by two blocks.
                for (int upExpArgIx = 1; upExpArgIx <= loopTimes; upExpArgIx++) {
                    // 参数上移进行展开
                    shiftCellArgs(expCell, getDynamicColumns().size() * upExpArgIx);
                }
                afterDynamicColText = expCell.getString("text");
            }
            // 替换动态表达式，可以展开索引
            List<String> cellMarks = RegexMatches.findCellMarks(afterDynamicColText);
            // 展开所有参数
            if (OkConvertUtils.isNotEmpty(cellMarks)) {
                // findCellMarks is read in groups of three; for a triple (m, p, n) every
                // occurrence of m becomes p followed by "${ n + <dataset>_index }". The list
                // length must be a multiple of three or get throws.
                for (int marksIx = 0; marksIx < cellMarks.size(); marksIx += 3) {
                    afterDynamicColText = afterDynamicColText.replace(cellMarks.get(marksIx), cellMarks.get(marksIx + 1) + "${ " + cellMarks.get(marksIx + 2) + " + " + dataSetKey + "_index }");
                }
            }
            // 以便于滑动表达式的参数
            expCell.put("calcfunc", true);
        } else {
            // 替换动态值索引
            afterDynamicColText = JmReportUtil.replaceIndex(afterDynamicColText, String.format(VAR_FORMAT, dataSetKey + "_index" + "+%s"));
        }
        // 更新单元格
        expCell.put("text", afterDynamicColText);
    }

    /**
     * 参数上移
     */
    private void shiftCellArgs(JSONObject cell, int step) {
        // On the first call the text is cached under "oriTxtBefArgUp"; later calls match arguments
        // against that cached text while appending to the current text, so each shift starts from
        // the original arguments rather than from ones added earlier.
        String text = cell.getString("text");
        // 原始文本，关键就是维护这个原始字符串
        String originText = text;
        // 缓存单元格数据
        if (cell.containsKey("oriTxtBefArgUp")) {
            originText = cell.getString("oriTxtBefArgUp");
        } else {
            cell.put("oriTxtBefArgUp", text);
        }
        String finalText = text;
        // Nothing happens for text without a function name or for a step of 0 or less.
        if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ExpressionConstants.FUNCTION_NAMES).anyMatch(s -> finalText.toUpperCase().contains(s)) && step > 0) {
            // =函数名(参数1,参数2,...参数n)
            Pattern expArgsPattern = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
            // 匹配
            Matcher expArgsMatcher = expArgsPattern.matcher(originText);
            // Arguments run only up to the first ")" after "=NAME(", so nested parentheses end the
            // match early; each match is split on commas.
            while (expArgsMatcher.find()) {
                // 匹配出的参数，参数为A1或者A1:B1的样子
                String args = expArgsMatcher.group(1);
                // 逗号分割的参数字符串
                String[] argsArr = args.split(",");
                for (String arg : argsArr) {
                    // 匹配参数中的单元格位置，列号按步长后移
                    Set<String> colStrs = RegexMatches.findCellRefs(arg);
                    if (null != colStrs) {
                        String newArg = arg;
                        for (String colStr : colStrs) {
                            // Column letters are converted to an index, moved by step and
                            // converted back; an argument is rewritten only if findCellMarks finds
                            // marks in it.
                            int colNum = ExcelColumn.columnToIndex(colStr, colStr.length());
                            colNum += step;
                            String newColStr = ExcelColumn.indexToColumn(colNum);
                            List<String> cellMarks = RegexMatches.findCellMarks(arg);
                            // 替换动态值索引
                            if (OkConvertUtils.isNotEmpty(cellMarks) && OkConvertUtils.isNotEmpty(newColStr)) {
                                // 替换原来的列索引
                                newArg = newArg.replace(colStr, newColStr);
                            }
                        }
                        // 替换text
                        text = text.replace(arg, arg + "," + newArg);
                        // The argument is replaced, at every occurrence, by itself plus its
                        // shifted form. Assuming A shifts to B, original "=SUM(A1)" with step 1
                        // gives "=SUM(A1,B1)", and a later call with step 2 still matches "A1"
                        // from the cache and gives "=SUM(A1,C1,B1)".
                        cell.put("text", text);
                    }
                }
            }
        }
    }

    /**
     * 按设计字段对多表头列分组
     *
     * @param multiColumns 多表头列
     */
    private Map<String, List<String>> groupColumnsByKey(List<Object> multiColumns) {
        // 字段收集
        List<String> designColFields = new ArrayList<>();
        // Fields that decide grouping: dynamic column names, group columns and jimu_row_id.
        designColFields.addAll(getDynamicColumns().stream().map(DynamicColumn::getName).collect(Collectors.toList()));
        designColFields.addAll(getGroupNames().stream().map(GroupName::getColumn).collect(Collectors.toList()));
        designColFields.add("jimu_row_id");

        // 按照锚点key分组
        Map<String, List<String>> columns = new HashMap<>();
        for (Object multiColumn : multiColumns) {
            if (multiColumn instanceof JSONArray) {
                JSONArray multiColumnArr = (JSONArray) multiColumn;
                boolean need = false;
                String key = null;
                for (Object o : multiColumnArr) {
                    // The first part of a column array that is a design field becomes its key;
                    // arrays with none are ignored.
                    if (designColFields.contains(o.toString())) {
                        // 表头按照设计分组处理
                        need = true;
                        key = o.toString();
                        break;
                    }
                }
                if (need) {
                    List<String> cols = new ArrayList<>();
                    if (columns.containsKey(key)) {
                        cols = columns.get(key);
                    } else {
                        columns.put(key, cols);
                    }

                    // 多表头数据追加
                    cols.add("_" + multiColumnArr.stream().map(Object::toString).collect(Collectors.joining("")));
                }
            }
        }
        return columns;
    }

    private void fillAdjacentRows(JSONObject preRow, JSONObject nextRow, int dynamicEndKey) {
        if (null != preRow) {
            // 解析前面数据行
            JSONObject preRowCells = RenderUtil.getRowCells(preRow);
            if (OkConvertUtils.isNotEmpty(preRowCells)) {
                // 填充前面数据行
                fillCellsByLoop(dynamicEndKey, preRowCells);
            }
        }
        if (null != nextRow) {
            // 解析后续数据行
            JSONObject nextRowCells = nextRow.getJSONObject("cells");
            if (OkConvertUtils.isNotEmpty(nextRowCells)) {
                // 填充后续数据行
                fillCellsByLoop(dynamicEndKey, nextRowCells);
            }
        }
    }

    private void fillCellsByLoop(int dynamicEndKey, JSONObject cells) {
        // Cells right of the range are saved before copying, because the copies overwrite their
        // keys.
        Map<Integer, JSONObject> afterDynamicCellsCache = cacheAfterDynamicCells(cells);
        int loopTimes = calcLoopTimes(dynamicEndKey);
        for (int i = 0; i < loopTimes; i++) {
            int baseNum = i * getDynamicColumns().size();
            // Pass i copies the block already shifted by i blocks one block further right, so each
            // pass copies the previous pass's copies; with one column, range [2,2] and two loops,
            // 2→3 and then 3→4.
            for (int originCellKey = getDynamicCellRange()[0] + baseNum, dynamicKey = originCellKey + getDynamicColumns().size(); originCellKey <= (getDynamicCellRange()[1] + baseNum); originCellKey++, dynamicKey++) {
                JSONObject cloneCell = OkConvertUtils.jsonDeepClone(cells.getJSONObject(originCellKey + ""));
                cells.put(dynamicKey + "", cloneCell);

                // 表达式单元格更新索引
                String text = null == cloneCell ? null : cloneCell.getString("text");
                if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ExpressionConstants.FUNCTION_NAMES).anyMatch(s -> text.toUpperCase().contains(s))) {
                    // Expression copies get their index updated to the new key.
                    RenderUtil.updateExpressionIndex(cloneCell, dynamicKey);
                }
            }
        }
        // 动态区域后面的单元格移到扩展后的位置
        afterDynamicCellsCache.forEach((diffIx, cacheCell) -> {
            // Saved cells land at dynamicEndKey plus their offset, so old key 3 (offset 1) moves
            // to 5, matching the data row.
            int key = dynamicEndKey + diffIx;
            // 表达式索引区分
            String text = cacheCell.getString("text");
            if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ExpressionConstants.FUNCTION_NAMES).anyMatch(s -> text.toUpperCase().contains(s))) {
                RenderUtil.updateExpressionIndex(cacheCell, key);
            }
            cells.put(key + "", cacheCell);
        });
    }

    private void buildMultiHeaders(RenderInfo renderInfo, List<Object> multiColumns) {
        // 克隆对象
        multiColumns = JSONObject.parseObject(JSONObject.toJSONString(multiColumns), List.class);

        List<String> designColFields = getDynamicColumns().stream().map(DynamicColumn::getName).collect(Collectors.toList());
        // 计算列个数
        long computerColNum = designColFields.stream().filter(fieldName -> RenderUtil.containsAny(fieldName, ExpressionConstants.COMPUTED_MARKS)).count();
        // 多表头行
        Map<Integer, JSONObject> headerRows = renderInfo.getEachRowObj();
        List<Object> columns = new ArrayList<>();
        StringBuilder beforeKey = new StringBuilder();
        for (int i = 0; i < multiColumns.size(); i++) {
            Object multiColumn = multiColumns.get(i);
            if (multiColumn instanceof JSONArray) {
                JSONArray multiColumnArr = (JSONArray) multiColumn;
                boolean hadInDynamic = false;
                for (Object o : multiColumnArr) {
                    if (designColFields.contains(o.toString())) {
                        hadInDynamic = true;
                        break;
                    }
                }
                // Only column arrays holding a dynamic field become header columns.
                if (hadInDynamic) {
                    columns.add(multiColumn);
                    if (computerColNum > 0) {
                        StringBuilder key = new StringBuilder();
                        // 按照前n列的值进行分类，然后递增
                        for (int j = 0; j < headerRows.size(); j++) {
                            // The key is the first headerRows.size() parts joined; beforeKey
                            // starts empty, so the first group gets its extra copies unless its
                            // key is empty.
                            key.append(multiColumnArr.get(j));
                        }
                        // 如果表头没变则继续累加，否则重新加
                        if (!key.toString().contentEquals(beforeKey)) {
                            for (int j = 0; j < computerColNum; j++) {
                                columns.add(JSONArray.parse(multiColumnArr.toJSONString()));
                            }
                        }
                        beforeKey = key;
                    }
                }
            }
        }

        // 替换表头
        AtomicInteger titleLv = new AtomicInteger();
        // Header rows get levels 0, 1, … in the map's iteration order; level lv picks part lv of
        // each column array.
        for (Map.Entry<Integer, JSONObject> entry : headerRows.entrySet()) {
            JSONObject row = entry.getValue();
            int lv = titleLv.getAndIncrement();
            JSONObject cells = row.getJSONObject("cells");
            Map<Integer, JSONObject> afterDynamicCellsCache = cacheAfterDynamicCells(cells);
            // Header cells are rebuilt from the range's first key, each cloned from the cell
            // originally there.
            int headKey = getDynamicCellRange()[0];
            JSONObject baseHeadCell = cells.getJSONObject(headKey + "");
            String beforeHeadText = "";
            JSONObject beforeCell = null;
            for (int i = 0; i < columns.size(); i++, headKey++) {
                Object multiColumn = columns.get(i);
                if (multiColumn instanceof JSONArray) {
                    JSONArray multiColumnArr = (JSONArray) multiColumn;
                    String currentHeadText = multiColumnArr.getString(lv);
                    // A text equal to the previous one removes this key and widens the previous
                    // cell's column merge by one; texts X, X, Y from key 2 give X at 2 with merge
                    // [0,1], nothing at 3 and Y at 4 with [0,0]. An empty first text removes its
                    // key with nothing to widen.
                    if (beforeHeadText.equals(currentHeadText)) {
                        // 移除单元格数据
                        cells.remove(headKey + "");
                        if (null != beforeCell) {
                            JSONArray merge = beforeCell.getJSONArray("merge");
                            if (OkConvertUtils.isNotEmpty(merge)) {
                                merge.set(1, merge.getIntValue(1) + 1);
                            }
                        }
                        continue;
                    }
                    JSONObject cell = OkConvertUtils.jsonDeepClone(baseHeadCell);
                    cell.put("text", currentHeadText);
                    JSONArray array = new JSONArray();
                    array.set(0, 0);
                    array.set(1, 0);
                    cell.put("merge", array);
                    cells.put(headKey + "", cell);
                    beforeHeadText = currentHeadText;
                    beforeCell = cell;
                }
            }
            // headKey is one past the last column after the loop, so the decrement gives the last
            // header key; saved cells land after it, offset 1 going to 5 in the example.
            int finalHeadKey = --headKey;
            afterDynamicCellsCache.forEach((diffIx, cacheCell) -> cells.put((finalHeadKey + diffIx) + "", cacheCell));
        }
    }

    private Map<Integer, JSONObject> cacheAfterDynamicCells(JSONObject cells) {
        // Keys greater than the range end are stored by their distance from it, holding the same
        // cell objects; with an end of 4, key 6 is stored under 2.
        Map<Integer, JSONObject> afterDynamicCellsCache = new HashMap<>();
        // 缓存动态区域后面的单元格
        int afterDynamicIx = getDynamicCellRange()[1];
        cells.forEach((cellKey, cell) -> {
            int cellKeyInt = Integer.parseInt(cellKey);
            if (cellKeyInt > afterDynamicIx) {
                // 按相对于动态区域的的相对位置缓存
                afterDynamicCellsCache.put(cellKeyInt - afterDynamicIx, (JSONObject) cell);
            }
        });
        return afterDynamicCellsCache;
    }

    /**
     * 处理合计行
     */
    @Override
    public JSONObject postProcessRows(RenderInfo renderInfo, JSONObject row, JSONObject jsonObject, Integer dynamicRowEndIndex) {
        // 根据数据生成合计行
        jsonObject = buildTotalRows(renderInfo, jsonObject);

        // 合计行单元格合并
        return mergeTotalCells(jsonObject);
    }

    /**
     * Each value of jsonObject is cast to JSONObject, and each of its entries that is itself a
     * JSONObject is walked as a map of cells in its own iteration order.
     */
    private static JSONObject mergeTotalCells(JSONObject jsonObject) {
        jsonObject.values().stream().map(o -> (JSONObject) o)
                .forEach(rowObject -> rowObject.forEach((rKey, cellsObj) -> {
                    if (cellsObj instanceof JSONObject) {
                        JSONObject cellsObject = (JSONObject) cellsObj;
                        // 当前行的合计行单元格
                        JSONObject[] rowTotalCell = {null};
                        cellsObject.forEach((cKey, cellObj) -> {
                            JSONObject cell = (JSONObject) cellObj;
                            // Cells that fail the emptiness check are passed over without changing
                            // the tracked cell.
                            if (OkConvertUtils.isNotEmpty(cell)) {
                                // 获取合计位置
                                String text = cell.getString("text");
                                // Non-blank text containing "^JCTS^" loses everything up to and
                                // including the marker and becomes the tracked total cell, e.g.
                                // "x^JCTS^Total" shows "Total"; any other non-blank text stops
                                // tracking.
                                if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                                    // 获取合计位置
                                    if (text.contains("^JCTS^")) {
                                        // 删除标记
                                        cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                        // 更新单元格，然后记录行
                                        rowTotalCell[0] = cell;
                                    } else if (null != rowTotalCell[0]) {
                                        // 已经出现真实数据值，则不进行合并和删除操作了
                                        rowTotalCell[0] = null;
                                    }
                                } else {
                                    // 如果当前行的合计单元格记录之前有值，说明这个单元格是被合计的单元格，则当前单元格需要合并
                                    Object aggregate = cell.getString("aggregate");
                                    // 只有分组且分组区域显示值的才合并
                                    boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                                    // Blank cells whose aggregate is "group" and that follow a
                                    // tracked total cell are merged into it: the first sets merge
                                    // [0,1], each further one adds 1 to the column span, and the
                                    // merged cell loses its own merge.
                                    if (cellGroup && null != rowTotalCell[0]) {
                                        // 合并单元格，则设置合并
                                        // 合并原则为一排N个单元格则合并N-1个单元格
                                        JSONArray array = rowTotalCell[0].getJSONArray("merge");
                                        if (OkConvertUtils.isEmpty(array)) {
                                            Integer[] merge = new Integer[]{0, 1};
                                            rowTotalCell[0].put("merge", merge);
                                        } else {
                                            Integer[] mergeArray = array.toJavaObject(Integer[].class);
                                            // 列合并+1
                                            mergeArray[1]++;
                                            rowTotalCell[0].put("merge", mergeArray);
                                        }
                                        // 清除被合并单元格的合并信息
                                        cell.remove("merge");
                                    }
                                }
                            }
                        });
                    }
                }));
        // Cells are changed in place and the same object is returned.
        return jsonObject;
    }

}
