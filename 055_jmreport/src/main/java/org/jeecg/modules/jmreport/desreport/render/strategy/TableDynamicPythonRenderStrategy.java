/*
 * Renders report rows whose cells carry group(, groupRight( or dynamic( tags. It hands grouping,
 * pivoting and subtotals to a Python script reached over a local socket, then expands the row into
 * a FreeMarker template from the reply. handleRow must run first on the same thread: it parses the
 * row's dynamic columns, dynamic cell range, group columns and subtotal fields into thread-local
 * fields that processRow, loadData and the helpers read. processRow then asks loadData for grouped
 * columns and data, builds and renders the template, widens the title rows with merged headers,
 * and marks merges for total rows. Neighbour rows are widened in place so they line up with the
 * expanded row.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.handler.PySocketClient;
import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.loop.TableRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.JimuRowIdUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("tableDynamicPythonRenderStrategy")
public class TableDynamicPythonRenderStrategy extends TableRenderStrategy {

    /**
     * Pattern for placeholder cell text; formatting "ds.name" gives "${ds.name}", the form the
     * template fills in.
     */
    private static final String CELL_REF_FORMAT = "${%s}";

    /**
     * Supplies the script paths and the socket client that loadData uses to reach the Python
     * grouping script.
     */
    @Autowired
    PyExecHandler pyExecHandler;

    /**
     * Per-thread row metadata, so renders on different threads keep separate values; handleRow
     * sets all five, and the other methods assume it has run, since get() returns null otherwise.
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();

    /**
     * Two entries, the first and last cell index of the dynamic block, both inclusive; indexes
     * below the first or above the last count as outside it.
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();

    /**
     * Group columns of the current row, stored reversed; their column names become keys in
     * groupDynamicColumns and their total texts go into the subtotal request.
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();

    /**
     * Field names sent to the Python script under subTotal.totalFields.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();

    /**
     * Aggregate definitions per field; loadData turns them into the "aggField" map, skipping those
     * whose function name is "-1".
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();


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

    public List<GroupColumn> getGroupNames() {
        return groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    public List<String> getSubtotalGroupField() {
        return subtotalGroupField.get();
    }

    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    public List<FuncField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<FuncField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    @Override
    public boolean accepts(RenderInfo renderInfo, JSONObject row) {
        // Both must hold: the report JSON selects the Python group engine, and at least one cell
        // in the row holds one of the three tags.
        return RegexMatches.hasPyGroupEngine(renderInfo.getReport().getJsonStrJson())
                && RenderUtil.hasAnyTagInCells(row, new String[]{"dynamic(", "groupRight(", "group("});
    }

    /**
     * 解析groupRight(xxx)等不是源数据的字段
     */
    @Override
    public JSONObject prepareRows(RenderInfo renderInfo, JSONObject rows) {

        // Only reports that declare groupRight columns need this pass; otherwise the rows come
        // back untouched.
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();

        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {

            // For each groupRight( cell, keeps the second regex group of its text and removes the
            // tag and every closing parenthesis, so nested parentheses are lost too. The cell is
            // registered with renderInfo under that bare text, and its own text is replaced by it.
            RenderUtil.replaceTaggedRows(rows, (cell, text) -> {
                String newText = RegexMatches.extractGroup(text, 2)
                        .replace("groupRight(", "")
                        .replace(")", "");

                renderInfo.addEachRow(newText, cell);
                return newText;

            }, new String[]{"groupRight("});
        }

        return rows;
    }

    /**
     * Parses the row's metadata into the thread-local fields and returns the row with its group(
     * and dynamic( wrappers removed. It must run before processRow for the same row on the same
     * thread, because loadData and the template helpers read only these fields. The unwrapping
     * turns ")}" into "}" anywhere in a tagged cell, not only after the removed wrapper.
     */
    @Override
    public JSONObject handleRow(RenderInfo renderInfo, JSONObject rows,
                                             JSONObject currentRow, Integer rowIndex) {

        // 获取当前行的动态列信息

        List<DynamicColumn> dynamicColumns = RenderUtil.getDynamicColumns(currentRow);

        setDynamicColumns(dynamicColumns);

        Integer[] dynamicCellRange = RenderUtil.getDynamicCellRange(currentRow);

        setDynamicCellRange(dynamicCellRange);

        List<GroupColumn> groupRowLeft = RenderUtil.parseGroupColumns(currentRow);

        // Reversed in place before storing, so getGroupNames yields the columns in the opposite
        // order to the parse.
        Collections.reverse(groupRowLeft);

        setGroupNames(groupRowLeft);

        List<String> subtotalGroupField = RenderUtil.getSubtotalGroupFields(currentRow);

        setSubtotalGroupField(subtotalGroupField);

        // Without dynamic columns the plain function fields are built; with them the dynamic
        // variant is used. Both take the row and the report styles, and the list feeds the
        // aggField map in loadData.
        if (dynamicColumns.isEmpty()) {
            List<FuncField> resultFuncFields = RenderUtil.buildFuncFields(currentRow, RenderUtil.getStyles(renderInfo));
            setSubtotalFieldList(resultFuncFields);
        } else {
            List<FuncField> resultFuncFields = RenderUtil.buildDynamicFuncFields(currentRow, RenderUtil.getStyles(renderInfo));
            setSubtotalFieldList(resultFuncFields);
        }

        // 去掉 group( 与 dynamic( 包装，例如 ${group(company_name.title)} 变为 ${company_name.title}

        return RenderUtil.replaceTaggedCells(
                currentRow,
                (cell, text) -> text
                        .replace("dynamic(", "")
                        .replace("group(", "")
                        .replace(")}", "}"),
                new String[]{"group(", "dynamic("}
        );
    }

    @Override
    public JSONObject processRow(RenderInfo renderInfo, JSONObject rows,
                                                   JSONObject currentRow, Integer rowIndex,
                                                   Integer dynamicRowEndIndex) {

        Map<String, Object> dataList = renderInfo.getReport().getDataList();

        String text = currentRow.toString();

        // Neighbour rows are looked up by string keys; either is null at the table edges or when
        // that index is absent, and fillAdjacentRows skips a null neighbour.
        JSONObject lastRow = (JSONObject) rows.get(rowIndex - 1 + "");
        JSONObject nextRow = (JSONObject) rows.get(rowIndex + 1 + "");

        // The dataset key comes from the whole row serialised as JSON. With no key the method
        // returns null; with a key but no dataset under it, the row is returned unchanged.
        String dataSetKey = stripIndex(text);

        if (OkConvertUtils.isNotEmpty(dataSetKey)) {
            ReportDbInfo reportDbInfo = (ReportDbInfo) dataList.get(dataSetKey);

            if (OkConvertUtils.isNotEmpty(reportDbInfo)) {

                // The reply must hold "columns" and "data" arrays; the column arrays drive both
                // template expansion and header merging below.
                JSONObject groupData = (JSONObject) this.loadData(renderInfo, reportDbInfo);

                List columns = groupData.getJSONArray("columns")
                        .toJavaList(Object.class);
                List<Map> data = groupData.getJSONArray("data")
                        .toJavaList(Map.class);

                // Only a holder for the parsed rows; the same object is expanded by
                // handleDynamicRow and then returned.
                AtomicReference<JSONObject> synchronizedRows = new AtomicReference<>();
                // The template sees the escaped data rows under "list".
                Map<String, Object> map = new HashMap<>(4);
                map.put("list", FreeMarkerUtils.escapeOnce(data));
                String dynamicRowsTemplateText = this.fillDynamicTemplate(renderInfo, dynamicRowEndIndex, dataSetKey, currentRow, columns, lastRow, nextRow);
                String parse = FreeMarkerUtils.renderTemplate(dynamicRowsTemplateText, map);
                // OrderedField keeps the parsed keys in document order, which the left-to-right
                // cell walk in markTotalRowMerges needs.
                synchronizedRows.set(JSONObject.parseObject(parse, Feature.OrderedField));

                // Rewrites the title rows registered in renderInfo so their header cells span the
                // generated columns.
                this.buildHeaderMerges(renderInfo, columns);

                // The return value is not used; the result is taken from synchronizedRows, which
                // markTotalRowMerges edits in place.
                this.handleDynamicRow(renderInfo, currentRow, synchronizedRows.get(), dynamicRowEndIndex);

                return synchronizedRows.get();
            }

            return currentRow;
        }

        return null;
    }

    /**
     * Builds the request for the Python grouping script, sends it over a socket and returns the
     * parsed reply. The subtotal part reads the thread-local fields, so handleRow must have run on
     * this thread first.
     */
    @Override
    public Object loadData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {

        JSONObject jsonObject = new JSONObject();

        // Must not be null, since isEmpty is called on it directly; the same holds for
        // groupUpColumn below.
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();

        // 处理动态分组字段
        if (!groupRightColumn.isEmpty()) {
            // Each horizontal group column is sent as {column, sort}; a sort of "default" is sent
            // as "asc", and any other value is sent as is.
            jsonObject
                    .put(
                            "groupFieldsX",
                            groupRightColumn
                                    .stream()
                                    .map(ele -> {
                                        JSONObject map = new JSONObject();
                                        map.put("column", ele.getColumn());
                                        map.put("sort", ele.getSort().equals("default") ? "asc" : ele.getSort());
                                        return map;
                                    })
                                    .collect(Collectors.toList())
                    );
        }

        List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();

        // 处理纵向分组字段
        if (!groupUpColumn.isEmpty()) {
            // Vertical group columns use the key "index" instead of "column" for the same field
            // name, with the same sort rule.
            jsonObject
                    .put(
                            "groupFieldsY",
                            groupUpColumn
                                    .stream()
                                    .map(ele -> {
                                        JSONObject map = new JSONObject();
                                        map.put("index", ele.getColumn());
                                        map.put("sort", ele.getSort().equals("default") ? "asc" : ele.getSort());
                                        return map;
                                    })
                                    .collect(Collectors.toList())
                    );
        }

        // 处理小计
        if (!getSubtotalFieldList().isEmpty() && !getSubtotalGroupField().isEmpty()) {

            // Subtotals are requested only when both the aggregate fields and the subtotal group
            // fields are non-empty.
            JSONObject subTotalObj = new JSONObject();
            subTotalObj.put("totalFields", getSubtotalGroupField());

            // Only group columns with a total text are included, keyed by column name; two group
            // columns with the same column name make Collectors.toMap throw IllegalStateException.
            Map<String, String> totalTexts = getGroupNames().stream()
                    .filter(e -> null != e.getTotalText())
                    .collect(Collectors.toMap(
                            GroupColumn::getColumn,
                            e -> OkConvertUtils.getString(e.getTotalText(), "合计")
                    ));

            subTotalObj.put("totalTexts", totalTexts);

            // Maps each field to its lower-cased function name, skipping "-1": "SUM" becomes "sum"
            // and "AVERAGE" becomes "mean". Duplicate field names also make toMap throw.
            subTotalObj.put("aggField", getSubtotalFieldList()
                    .stream()
                    .filter(f -> !f.getFuncName().equals("-1"))
                    .collect(Collectors.toMap(FuncField::getFieldName, ff -> {
                        String funName = ff.getFuncName().toLowerCase();
                        if ("average".equalsIgnoreCase(funName)) {
                            return "mean";
                        }
                        return funName;
                    }))
            );

            jsonObject.put("subTotal", subTotalObj);
        }

        // The dataset rows go in unchanged under "data".
        jsonObject.put("data", reportDbInfo.getList());

        // 通过本地 Python 脚本完成分组计算，参数以 Base64 传递
        Map<String, String> filePaths = pyExecHandler.resolveScriptPaths("group_render.py", "group_render_socket.py");
        // Both scripts are resolved, but only the socket script is passed on; the client connects
        // on the loopback address.
        PySocketClient pySocketClient = pyExecHandler.getSocketClient(filePaths.get("group_render_socket.py"),
                "127.0.0.1", 17065);
        // The whole request is JSON encoded as Base64 text; getBytes uses the platform default
        // charset.
        String pyParams = new String(Base64.getEncoder().encode(JSONObject.toJSONString(jsonObject).getBytes()));
        Result execResp = pySocketClient.sendRequest(pyParams);

        if (execResp.isSuccess()) {
            // Flattens tuple-style keys in the reply into single names. "('sales', 'east')"
            // becomes "_sales', 'east')", then "_sales', 'east", then "_saleseast", the same form
            // groupDynamicColumns builds from a column array. The replacement runs over the whole
            // reply text, so data values containing these sequences change too.
            String resStr = ((JSONObject) execResp.getResult()).toJSONString();
            resStr = resStr
                    .replaceAll("\\('", "_")
                    .replaceAll("'\\)", "")
                    .replaceAll("', '", "");

            return JSONObject.parseObject(resStr, Feature.OrderedField);
        }

        // Any unsuccessful reply aborts the render with the script's message.
        throw new JimuReportException(execResp.getMessage());
    }

    /**
     * Turns the current row into template text in which each cell in the dynamic block is repeated
     * once per generated column. Source index i walks the cells, and target index j is where each
     * cell lands; j runs ahead of i from the dynamic block onwards.
     */
    private String fillDynamicTemplate(RenderInfo renderInfo, Integer dynamicRowEndIndex, String datasetName,
                                       JSONObject currentRow, List groupDataColumns, JSONObject preRow, JSONObject nextRow) {

        // Assign a jimu_row_id to the row.
        JimuRowIdUtil.setJimuRowId(currentRow);

        // Works on a deep copy, so the id set just above stays on currentRow, while cell rewrites
        // only reach the template.
        JSONObject dataRowObj = OkConvertUtils.jsonDeepClone(currentRow);
        JSONObject cells = dataRowObj.getJSONObject("cells");
        JSONObject dynamicObj = new JSONObject();
        List<JSONObject> afterDynamicExpCells = new ArrayList<>();
        int afterDynamicColIndex = 0;
        // -1 when the row has no cells, so the loop stops at i = 0.
        int maxCellIndex = cells.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
        int i = 0;
        int j = 0;
        for (; ; ) {
            JSONObject cell = cells.getJSONObject(i + "");
            // The loop ends after the highest cell index, so indexes may be sparse. With keys 0,
            // 2 and 5 it stops at 6.
            if (!cells.containsKey(i + "") && i > maxCellIndex) {
                break;
            }

            if (null != cell) {
                String cellStr = cell.getString("text");

                String col = RegexMatches.extractGroup(cellStr, 2);
                // Cells whose upper-cased text contains an aggregate function name are kept for
                // fillExpCell, which runs once the end of the expanded block is known. The kept
                // objects are the ones put into dynamicObj, so later edits reach the template.
                if (OkConvertUtils.isNotEmpty(cellStr)
                        && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> cellStr.toUpperCase().contains(s))) {
                    afterDynamicExpCells.add(cell);
                }

                if (!getDynamicColumns().isEmpty()) {

                    Map<String, List<String>> returnColumn = groupDynamicColumns(groupDataColumns);

                    // Outside the block, a cell bound to a dynamic or group field takes only the
                    // first generated name; with {"sales": ["_saleseast", "_saleswest"]} it
                    // becomes ${ds._saleseast}.
                    if (i < getDynamicCellRange()[0] || i > getDynamicCellRange()[1]) {
                        List<String> dynamicCols = returnColumn.get(col);
                        if (null != dynamicCols && !dynamicCols.isEmpty()) {
                            cell.put("text", String.format(CELL_REF_FORMAT, datasetName + "." + dynamicCols.get(0)));
                        }
                    } else {
                        List<String> dynamicCols = returnColumn.get(col);

                        // A field not in the map is either a function, expanded per generated
                        // column, or copied verbatim once per dynamic column.
                        if (null == dynamicCols) {
                            if (RenderUtil.containsAnyText(cellStr, ReportFormulaConstants.expressionFunctions)) {
                                dynamicCols = expandFunctionColumns(cellStr, returnColumn);
                            } else {
                                dynamicCols = new ArrayList<>();
                                for (int itC = 0; itC < getDynamicColumns().size(); itC++) {
                                    dynamicCols.add(cellStr);
                                }
                            }
                        }

                        Iterator<String> iterator = dynamicCols.iterator();

                        // Worked trace: block [2,3], two dynamic columns, three generated names
                        // each. Cell 2 lands at 2, 4 and 6, and cell 3 at 3, 5 and 7, so copies of
                        // one cell sit a block width apart and afterDynamicColIndex ends at 7; the
                        // next cell, 4, lands at 8.
                        j = i;

                        while (iterator.hasNext()) {

                            String tempCol = iterator.next();

                            if (OkConvertUtils.isNotEmpty(tempCol)) {
                                // Texts already in ${...} form come from expandFunctionColumns and
                                // are used as they are. Plain names are wrapped with the dataset,
                                // and jimu_row_id gets the same name with the field swapped:
                                // "_saleseast" under field "sales" gives ${ds._jimu_row_ideast}.
                                if (tempCol.startsWith("${")) {
                                    cell.put("text", tempCol);
                                } else {
                                    cell.put("text", String.format(CELL_REF_FORMAT, datasetName + "." + tempCol));
                                    if (OkConvertUtils.isNotEmpty(col)) {
                                        cell.put("jimu_row_id", String.format(CELL_REF_FORMAT, datasetName + "." + tempCol.replace(col, "jimu_row_id")));
                                    }
                                }
                            }

                            dynamicObj.put(j + "", cell);

                            if (iterator.hasNext()) {
                                j = j + getDynamicColumns().size();
                                // Each further position gets its own copy; the final position
                                // keeps the current object, which the put after this block stores
                                // again at the same index.
                                cell = OkConvertUtils.jsonDeepClone(cell);
                            }
                        }

                        // Recorded only on the block's last cell; if that index has no cell, it
                        // stays 0.
                        if (i == getDynamicCellRange()[1]) {
                            afterDynamicColIndex = j;
                        }
                    }
                }

                dynamicObj.put(j + "", cell);
            }

            i++;
            j++;
        }

        if (!afterDynamicExpCells.isEmpty()) {
            int finalAfterDynamicColIndex = afterDynamicColIndex;
            afterDynamicExpCells.forEach(cell -> fillExpCell(datasetName, cell, finalAfterDynamicColIndex));
        }


        // Neighbour rows are widened only when there are dynamic columns, since repeatCount
        // divides by their count.
        if (!getDynamicColumns().isEmpty()) {
            fillAdjacentRows(preRow, nextRow, afterDynamicColIndex);
        }

        // The shift passed on is the number of extra block copies, or 0 without dynamic columns.
        RenderUtil.shiftHiddenColumns(renderInfo,
                getDynamicCellRange(),
                getDynamicColumns().isEmpty() ? 0 : repeatCount(afterDynamicColIndex));

        // Cells were put out of index order, so they are sorted before serialising.
        dynamicObj = RenderUtil.sortCellsByIndex(dynamicObj);

        dataRowObj.put("cells", dynamicObj);

        return this.formatValue(dataRowObj.toJSONString(), dynamicRowEndIndex, datasetName, preRow, nextRow);
    }

    /**
     * Number of extra copies of the block after the first: with block start 2, end index 7 and two
     * dynamic columns, (7 - 2) / 2 = 2. Callers use it only when dynamic columns exist, which
     * avoids a division by zero.
     */
    private int repeatCount(int afterDynamicColIndex) {
        return (afterDynamicColIndex - getDynamicCellRange()[0]) / getDynamicColumns().size();
    }

    /**
     * Builds one formula text per generated column by substituting generated names for field keys.
     * The result has as many entries as the longest matching list, and it stays empty when no
     * argument contains a key.
     */
    private List<String> expandFunctionColumns(String functionText, Map<String, List<String>> returnColumn) {

        List<String> dynamicCols = new ArrayList<>();

        String functionName = RegexMatches.extractGroup(functionText, 1);
        String fieldText = RegexMatches.extractGroup(functionText, 2);

        List<String> functionParams = RegexMatches.parseFunctionArgs(fieldText);

        if (OkConvertUtils.isNotEmpty(functionParams)) {

            // Needs at least three parsed arguments. The third argument holds the fields to look
            // for, or its third comma-separated part when it splits into more than two parts.
            String formula = functionParams.get(2);

            if (OkConvertUtils.isNotEmpty(formula)) {
                String[] formulaParts = formula.split(",");
                String newFormula = formulaParts.length > 2 ? formulaParts[2] : formula;
                String[] colArr = newFormula.split(",");

                for (String tempCol : colArr) {
                    // Keys match by substring, and replace rewrites every occurrence in the whole
                    // function text. With "sales" mapped to ["_saleseast", "_saleswest"], entry 0
                    // gets _saleseast and entry 1 gets _saleswest. A key found later edits the
                    // same entries, so substitutions accumulate.
                    for (String colKey : returnColumn.keySet()) {
                        if (tempCol.contains(colKey)) {
                            List<String> currDCs = returnColumn.get(colKey);

                            for (int i = 0; i < currDCs.size(); i++) {

                                String text = functionText;

                                if (dynamicCols.size() <= i) {
                                    dynamicCols.add(text);
                                } else {
                                    text = dynamicCols.get(i);
                                }

                                String toCol = currDCs.get(i);

                                dynamicCols.set(i, text.replace(colKey, toCol));
                            }
                        }
                    }
                }
            }
        }

        return dynamicCols;
    }

    /**
     * 处理动态分组表达式
     */
    private void fillExpCell(String datasetName, JSONObject dataRowObj, int afterDynamicColIndex) {

        // Aggregate formulas get their arguments widened over the block copies and their cell
        // references offset by the row index; other expressions are made relative to the dataset
        // row index. upExpArg is the extra copy count, or 1 without dynamic columns, where it goes
        // unused.
        int upExpArg = 1;

        if (!getDynamicColumns().isEmpty()) {
            upExpArg = repeatCount(afterDynamicColIndex);
        }

        String text = dataRowObj.getString("text");
        String finalText = text;

        if (OkConvertUtils.isNotEmpty(text)
                && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> finalText.toUpperCase().contains(s))) {

            if (!getDynamicColumns().isEmpty()) {
                // One call per extra copy, each shifting by a multiple of the dynamic column
                // count: with two columns and two copies, the shifts are 2 and 4.
                for (int j = 1; j <= upExpArg; j++) {
                    this.shiftArgColumns(dataRowObj, getDynamicColumns().size() * j);
                }

                text = dataRowObj.getString("text");
            }

            List<String> collect = RegexMatches.collectCellRefs(text);

            if (OkConvertUtils.isNotEmpty(collect)) {
                // collectCellRefs is read in triples: the first entry is replaced by the second
                // followed by ${ third + <dataset>_index }, so the reference follows the data row.
                // The list length must be a multiple of three.
                for (int j = 0; j<collect.size(); j = j + 3) {
                    text = text.replace(collect.get(j), collect.get(j + 1) + "${ " + collect.get(j + 2) + " + " + datasetName + "_index }");
                }
            }

            dataRowObj.put("calcfunc", true);
        } else {
            // Non-aggregate expressions get their references rewritten through the
            // ${<dataset>_index+%s} pattern.
            text = JmReportUtil.formatCellExpression(text, String.format(CELL_REF_FORMAT, datasetName + "_index+" + "%s"));
        }

        dataRowObj.put("text", text);
    }

    /**
     * 处理公式列数变化文本
     */
    private void shiftArgColumns(JSONObject dataRowObj, int increment) {

        // Appends a copy of each formula argument, with its column letters moved right by
        // increment.
        String text = dataRowObj.getString("text");

        String oriTextBefArgUp = text;

        // The text before the first call is stored on the cell, so every call shifts the original
        // arguments rather than ones added by earlier calls.
        if (dataRowObj.containsKey("oriTxtBefArgUp")) {
            oriTextBefArgUp = dataRowObj.getString("oriTxtBefArgUp");
        } else {
            dataRowObj.put("oriTxtBefArgUp", text);
        }

        String finalText = text;

        if (OkConvertUtils.isNotEmpty(text)
                && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> finalText.toUpperCase().contains(s))) {
            if (increment > 0) {
                // Only the argument list of "=NAME(...)" forms is read, and only up to the first
                // closing parenthesis.
                Pattern patternExpArgs = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
                Matcher matcherExpArgs = patternExpArgs.matcher(oriTextBefArgUp);
                while (matcherExpArgs.find()) {
                    String args = matcherExpArgs.group(1);
                    String[] argsArr = args.split(",");
                    for (String arg : argsArr) {
                        Set<String> strings = RegexMatches.collectShortLetters(arg);

                        if (null != strings) {
                            String newArg = arg;
                            for (String str : strings) {
                                // Each letter run in the argument becomes a column index plus
                                // increment and is turned back into letters. It is substituted
                                // only if the argument has a cell reference and the new name is
                                // non-empty.
                                int number = ExcelColumn.columnNameToIndex(str, str.length());
                                int newNumber = number + increment;
                                String newStr = ExcelColumn.indexToColumnName(newNumber);
                                List<String> collect = RegexMatches.collectCellRefs(arg);
                                if (OkConvertUtils.isNotEmpty(collect) && OkConvertUtils.isNotEmpty(newStr)) {
                                    newArg = newArg.replace(str, newStr);
                                }
                            }
                            // The shifted copy goes right after the original argument in the
                            // current text. Two calls therefore give (arg, shift 4, shift 2), and
                            // every occurrence of arg in the text is extended.
                            text = text.replace(arg, arg + "," + newArg);
                            dataRowObj.put("text", text);
                        }
                    }
                }
            }
        }
    }

    /**
     * 为每个动态分组列创建列名
     */
    private Map<String, List<String>> groupDynamicColumns(List groupDataColumns) {

        // Groups the script's column arrays by their first element that names a dynamic column, a
        // group column or jimu_row_id. Each generated name is "_" plus all elements joined, the
        // form loadData gives reply keys. ["sales","east"] and ["sales","west"] give {"sales":
        // ["_saleseast", "_saleswest"]}, in column order. Non-array columns, and arrays with no
        // known element, are skipped.
        List cols = new ArrayList();

        cols.addAll(
                getDynamicColumns()
                        .stream()
                        .map(DynamicColumn::getName)
                        .collect(Collectors.toList())
        );

        cols.addAll(
                getGroupNames()
                        .stream()
                        .map(GroupColumn::getColumn)
                        .collect(Collectors.toList())
        );

        cols.add("jimu_row_id");

        Map<String, List<String>> returnColumn = new HashMap<>();
        for (Object dataColumn : groupDataColumns) {
            if (dataColumn instanceof JSONArray) {
                JSONArray e = (JSONArray) dataColumn;

                String verifyKey = null;
                boolean hadInDynamic = false;
                for (Object o : e) {
                    if (cols.contains(o.toString())) {
                        hadInDynamic = true;
                        verifyKey = o.toString();
                        break;
                    }
                }

                if (hadInDynamic) {

                    List<String> currentColumn = new ArrayList<>();

                    if (returnColumn.containsKey(verifyKey)) {
                        currentColumn = returnColumn.get(verifyKey);
                    } else {
                        returnColumn.put(verifyKey, currentColumn);
                    }

                    currentColumn.add("_" + e.stream().map(Object::toString).collect(Collectors.joining("")));
                }
            }
        }

        return returnColumn;
    }

    /**
     * 相邻行（上一行和下一行）按动态列展开填充
     */
    private void fillAdjacentRows(JSONObject preRow, JSONObject nextRow, int afterDynamicColIndex) {

        // Neighbour rows are edited in place, each only when present and holding cells.
        if (null != preRow) {
            JSONObject cells = preRow.getJSONObject("cells");
            if (OkConvertUtils.isNotEmpty(cells)) {
                fillRowCells(afterDynamicColIndex, cells);
            }
        }

        if (null != nextRow) {
            JSONObject cells = nextRow.getJSONObject("cells");
            if (OkConvertUtils.isNotEmpty(cells)) {
                fillRowCells(afterDynamicColIndex, cells);
            }
        }
    }

    /**
     * Cells after the block are saved first because the copies overwrite their indexes. With block
     * [2,3], two dynamic columns and afterDynamicColIndex 7, repetition 0 copies 2→4 and 3→5, and
     * repetition 1 copies 4→6 and 5→7, each copy taken from the previous one.
     */
    private void fillRowCells(int afterDynamicColIndex, JSONObject cells) {

        Map<Integer, JSONObject> afterDynamicCellsCache = this.collectAfterDynamicCells(cells);

        int upExpArg = repeatCount(afterDynamicColIndex);

        for (int j = 0; j < upExpArg; j++) {
            int base = j * getDynamicColumns().size();

            int n = getDynamicCellRange()[0] + base;
            int k = n + getDynamicColumns().size();

            while (n <= getDynamicCellRange()[1] + base) {
                JSONObject cloneDataCell = OkConvertUtils.jsonDeepClone(cells.getJSONObject(n + ""));

                cells.put(k + "", cloneDataCell);

                // Each copy's references move by the block width; when shiftColumnReferences
                // returns false for an aggregate formula, its column letters are set from the new
                // index instead.
                if (OkConvertUtils.isNotEmpty(cloneDataCell) && !RenderUtil.shiftColumnReferences(cloneDataCell, k - n)) {
                    String formula = cloneDataCell.getString("text");
                    if (OkConvertUtils.isNotEmpty(formula)
                            && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> formula.toUpperCase().contains(s))) {
                        RenderUtil.replaceColumnLetters(cloneDataCell, k);
                    }
                }

                n++;
                k++;
            }
        }

        // Saved cells go back at the same distance past the new block end: offset 1 lands at 8 in
        // the example above.
        afterDynamicCellsCache
                .forEach((diffIx, row) -> {
                    int ix = afterDynamicColIndex + diffIx;
                    String text = row.getString("text");
                    if (OkConvertUtils.isNotEmpty(text)
                            && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> text.toUpperCase().contains(s))) {
                        RenderUtil.replaceColumnLetters(row, ix);
                    }
                    cells.put(ix + "", row);
                });
    }

    /**
     * Builds header cells across the expanded block in each registered title row, merging
     * neighbours that share a title.
     */
    private void buildHeaderMerges(RenderInfo renderInfo, List groupDataColumns) {

        // The JSON round trip gives a separate copy, so the arrays collected below are not shared
        // with the caller's list.
        groupDataColumns = JSONObject.parseObject(
                JSONObject.toJSONString(groupDataColumns),
                List.class
        );

        List dynamicColumnNames = getDynamicColumns()
                .stream()
                .map(DynamicColumn::getName)
                .collect(Collectors.toList());

        // Counts dynamic column names that contain an expression function; each one adds a header
        // slot per group below.
        long computerColNum = dynamicColumnNames
                .stream()
                .filter(name -> RenderUtil.containsAnyText((String) name, ReportFormulaConstants.expressionFunctions))
                .count();

        Map<String, JSONObject> eachRowObj = renderInfo.getEachRowObj();

        List<Object> disposeDataColumns = new ArrayList<>();

        StringBuilder beforeKey = new StringBuilder();
        for (int i = 0; i < groupDataColumns.size(); i++) {
            Object dataColumn = groupDataColumns.get(i);
            if (dataColumn instanceof JSONArray) {
                JSONArray e = (JSONArray) dataColumn;

                boolean hadInDynamic = false;
                for (Object o : e) {
                    if (dynamicColumnNames.contains(o.toString())) {
                        hadInDynamic = true;
                        break;
                    }
                }

                if (hadInDynamic) {
                    disposeDataColumns.add(dataColumn);

                    // With such computed columns, the first array of each new group is followed by
                    // that many extra copies. Groups are compared on their first N elements, N
                    // being the number of title rows.
                    if (computerColNum > 0) {
                        StringBuilder key = new StringBuilder();
                        for (int j = 0; j < eachRowObj.size(); j++) {
                            key.append(e.get(j));
                        }

                        if (!key.toString().contentEquals(beforeKey)) {
                            for (int j = 0; j < computerColNum; j++) {
                                disposeDataColumns.add(
                                        JSONArray.parse(e.toJSONString()));
                            }
                        }

                        beforeKey = key;
                    }
                }
            }
        }

        AtomicInteger headI = new AtomicInteger(0);

        for (Map.Entry<String, JSONObject> titleRowEntry : eachRowObj.entrySet()) {
            JSONObject titleRow = titleRowEntry.getValue();
            // The title row's position picks which element of each column array is its header
            // text; it follows eachRowObj's iteration order.
            int col = headI.getAndIncrement();

            JSONObject cells = titleRow.getJSONObject("cells");

            Map<Integer, JSONObject> afterDynamicCellsCache = this.collectAfterDynamicCells(cells);

            // Every new header cell is cloned from the cell at the block start, so it keeps that
            // cell's style.
            int colIx = getDynamicCellRange()[0];
            JSONObject cell = cells.getJSONObject(colIx + "");

            String beforeVal = "";
            JSONObject beforeNode = null;
            for (int j = 0; j < disposeDataColumns.size(); j++, colIx++) {
                Object cn = disposeDataColumns.get(j);
                if (cn instanceof JSONArray) {
                    JSONArray ele = (JSONArray) cn;
                    String title = ele.getString(col);

                    // Equal consecutive titles merge: for titles east, east, west from index 2,
                    // cell 2 gets merge [0,1], cell 3 is removed, and cell 4 gets [0,0].
                    if (beforeVal.equals(title)) {

                        cells.remove(colIx + "");

                        if (null != beforeNode) {
                            JSONArray merge = beforeNode.getJSONArray("merge");
                            if (OkConvertUtils.isNotEmpty(merge)) {
                                int lastMergeColNum = merge.getIntValue(1);
                                merge.set(1, lastMergeColNum + 1);
                            }
                        }

                        continue;
                    }

                    JSONObject newCell = OkConvertUtils.jsonDeepClone(cell);
                    newCell.put("text", title);

                    JSONArray e = new JSONArray();
                    e.set(0, 0);
                    e.set(1, 0);
                    newCell.put("merge", e);

                    cells.put(colIx + "", newCell);
                    beforeVal = title;
                    beforeNode = newCell;
                }
            }

            // colIx is one past the last header here, so saved trailing cells are placed relative
            // to the last header index.
            int finalColIx = colIx - 1;
            afterDynamicCellsCache
                    .forEach((diffIx, row) -> {
                        cells.put(finalColIx + diffIx + "", row);
                    });
        }
    }

    /**
     * Keys are distances past the block end: with the end at 3, cell 5 is stored under 2.
     */
    private Map<Integer, JSONObject> collectAfterDynamicCells(JSONObject cells) {
        Map<Integer, JSONObject> afterDynamicCellsCache = new HashMap<>();

        int afterDynamicIx = getDynamicCellRange()[1];

        cells.forEach((ix, row) -> {
            int i = Integer.parseInt(ix);
            if (i > afterDynamicIx) {
                afterDynamicCellsCache.put(i - afterDynamicIx, (JSONObject) row);
            }
        });

        return afterDynamicCellsCache;
    }

    /**
     * The result of processMergeCells is walked for total-row merges and returned.
     */
    @Override
    public JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject dataRowObj, JSONObject synchronizedRows, Integer dynamicRowEndIndex) {
        JSONObject jsonObject = processMergeCells(renderInfo, synchronizedRows);
        return markTotalRowMerges(jsonObject);
    }

    /**
     * For every JSONObject value in each row, walks the cells in key order. A cell whose text
     * contains ^JCTS^ loses the marker and all text before it, and becomes the merge owner. Each
     * following blank cell with aggregate "group" widens the owner's merge by one column, or sets
     * [0,1] if it has none, and drops its own merge. A non-blank cell ends the run; other blank
     * cells do not.
     */
    private static JSONObject markTotalRowMerges(JSONObject jsonObject) {
        jsonObject
                .values()
                .stream()
                .map(e -> (JSONObject) e)
                .forEach(rowObj -> {
                    rowObj
                            .forEach((k, rc) -> {
                                if (rc instanceof JSONObject) {
                                    JSONObject cellsObj = (JSONObject) rc;

                                    // A one-element array holds the owner because the lambdas can
                                    // capture only effectively final variables.
                                    JSONObject[] wrapperBelongCell = {null};

                                    cellsObj.forEach((colK, col) -> {
                                        JSONObject cell = (JSONObject) col;

                                        if (OkConvertUtils.isNotEmpty(cell)) {
                                            String text = cell.getString("text");

                                            if (OkConvertUtils.isNotEmpty(text)
                                                    && OkConvertUtils.isNotEmpty(text.trim())) {
                                                // 去掉 ^JCTS^ 标记，并记录该单元格
                                                if (text.contains("^JCTS^")) {
                                                    // For "A^JCTS^Total" the text becomes "Total".
                                                    cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));

                                                    wrapperBelongCell[0] = cell;
                                                } else { // 遇到其他非空单元格时不再向后合并
                                                    if (null != wrapperBelongCell[0]) {
                                                        wrapperBelongCell[0] = null;
                                                    }
                                                }
                                            } else {
                                                Object aggregate = cell.getString("aggregate");
                                                boolean isGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());

                                                if (isGroup) {
                                                    if (null != wrapperBelongCell[0]) {
                                                        JSONArray merge = wrapperBelongCell[0].getJSONArray("merge");

                                                        if (OkConvertUtils.isEmpty(merge)) {
                                                            Integer[] e = {0, 1};
                                                            wrapperBelongCell[0].put("merge", e);
                                                        } else {
                                                            Integer[] mergeArr = merge.toJavaObject(Integer[].class);
                                                            mergeArr[1] += 1;
                                                            wrapperBelongCell[0].put("merge", mergeArr);
                                                        }

                                                        cell.remove("merge");
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                });

        return jsonObject;
    }
}
