/*
 * Renders report rows that carry dynamic-column and grouping markers. It sends the dataset to a
 * Python grouping script over a local socket and expands the row template from the grouped result.
 * preprocessTemplate must run first on a thread: it parses the dynamic columns, dynamic cell
 * range, group columns and subtotal settings into thread-local fields, then strips the dynamic(
 * and group( wrappers from the cells. renderDynamicTable calls runGroupRender for the grouped
 * columns and data and builds a FreeMarker template with expandDynamicTemplate. It renders that
 * template with the grouped data as list, widens the rows registered in RenderInfo with
 * mergeGroupCells, and hands the parsed result to finishRender. Helper methods shift cell indexes
 * and formula references so cells right of the widened range keep their relative positions.
 */
package org.jeecg.modules.jmreport.desreport.render.dynamictable;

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
import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JsonKeywordUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.group.FuncField;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdUtils;
import org.jeecg.modules.jmreport.desreport.util.TextUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 动态表渲染策略：TableDynamicPythonRender
 *
 */
@Component("tableDynamicPythonRenderStrategy")
public class TableDynamicPythonRenderStrategy extends AbstractRenderStrategy {

    private static final Logger LOGGER = LoggerFactory.getLogger(TableDynamicPythonRenderStrategy.class);

    /**
     * Wraps a path in FreeMarker interpolation syntax; with dataset ds and value _amtx it yields
     * ${ds._amtx}.
     */
    private static final String PLACEHOLDER_FORMAT = "${%s}";

    /**
     * Used only in runGroupRender, where it loads the Python scripts and opens the socket
     * connection that receives the grouping request.
     */
    @Autowired
    PyExecHandler pyExecHandler;

    /**
     * 动态列信息列表
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();
    /**
     * 动态表格渲染元素的单元格范围:索引0: 第一个单元格index,索引1: 最后一个单元格index
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();

    /**
     * Group columns parsed from the template, held per thread because the Spring component is a
     * shared singleton. preprocessTemplate reverses this list in place, and its names serve as
     * keys in collectGroupValues and as totalTexts in runGroupRender.
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();

    /**
     * Field names whose groups get subtotals; runGroupRender sends them as totalFields, and only
     * when this list and the subtotal function list are both non-empty.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();

    /**
     * Aggregate function per field for subtotals, parsed by one of two RenderUtil methods
     * depending on whether dynamic columns exist; entries whose function name is "-1" are left out
     * of the request.
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();

    /**
     * Each getter returns the value set on the calling thread, or null if nothing has been set on
     * it yet; values stay until a setter overwrites them, normally in preprocessTemplate.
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
    public boolean supports(RenderInfo renderInfo, JSONObject row) {
        // Applies only when the report JSON holds a dynamic expression and this row contains one
        // of the dynamic(, groupRight( or group( markers.
        return RegexMatches.hasDynamicExpression(renderInfo.getReport().getJsonStrJson()) &&
                JsonKeywordUtils.containsAny(row, new String[]{"dynamic(", "groupRight(", "group("});
    }

    @Override
    public JSONObject handleGroupRight(RenderInfo renderInfo, JSONObject row) {
        //分组行合并
        if (OkConvertUtils.isNotEmpty(renderInfo.getGroupRightColumn())) {
            // Registers the row of each groupRight( cell under its column name so mergeGroupCells
            // can widen these rows later; skipped when RenderInfo has no group-right columns.
            RenderUtil.processMatchedCells(row, (jsonObject, cel) -> {
                // Removes the marker and every closing parenthesis from the second regex group, so
                // groupRight(dept) becomes dept.
                String column = RegexMatches.matchGroup(cel, 2).replace("groupRight(", "").replace(")", "");
                renderInfo.addEachRow(column, jsonObject);
                return column;
            }, new String[]{"groupRight("});
        }
        return row;
    }

    @Override
    public JSONObject preprocessTemplate(RenderInfo renderInfo, JSONObject tableContentJson, JSONObject rows, Integer rowIndex) {
        // The parsers read the raw markers, so all state is collected before replaceMatchedCells
        // strips them at the end.
        setDynamicColumns(RenderUtil.parseDynamicColumns(rows));
        setDynamicCellRange(RenderUtil.parseDynamicCellRange(rows));
        setGroupNames(RenderUtil.parseGroupColumns(rows));
        // Reverses the parsed list in place, so later readers of getGroupNames see the last parsed
        // group column first.
        Collections.reverse(getGroupNames());
        setSubtotalGroupField(RenderUtil.parseSubtotalGroupFields(rows));
        if(getDynamicColumns().isEmpty()){
            setSubtotalFieldList(RenderUtil.parseSubtotalFields(rows));
        }else{
            setSubtotalFieldList(RenderUtil.parseDynamicSubtotalFields(rows));
        }
        // Drops the wrappers from each matched cell: ${ds.group(dept)} loses group( to give
        // ${ds.dept)}, and the ) before } is removed, giving ${ds.dept}.
        return RenderUtil.replaceMatchedCells(rows, (obj, cell) -> cell.replace("dynamic(", "").replace("group(", "").replace(")}", "}"), new String[]{"group(", "dynamic("});
    }

    @Override
    public JSONObject renderDynamicTable(RenderInfo renderInfo, JSONObject tableContentJson, JSONObject rows, Integer rowIndex, Integer cellIndex) {
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();

        String rowStr = rows.toString();

        // Neighbouring rows are looked up by numeric string key and are null when that key is
        // absent; both are passed on so their cells widen together with this row.
        JSONObject preRow = (JSONObject) tableContentJson.get(rowIndex - 1 + "");
        JSONObject nextRow = (JSONObject) tableContentJson.get(rowIndex + 1 + "");

        // With no dataset name in the row nothing is rendered and null is returned; a name with no
        // matching dataset returns the row unchanged.
        String dataSetName = extractDataSetName(rowStr);
        if(OkConvertUtils.isNotEmpty(dataSetName)){
            ReportDbInfo dataSetInfo = dataList.get(dataSetName);
            if(!OkConvertUtils.isNotEmpty(dataSetInfo)){
                return rows;
            }

            // The grouped result must carry a columns array, whose entries become cell paths, and
            // a data array, which becomes the template's list variable.
            JSONObject groupRenderResult = (JSONObject) runGroupRender(renderInfo, dataSetInfo);
            JSONArray jArray = groupRenderResult.getJSONArray("columns");
            List<Object> columnNames = jArray.toJavaList(Object.class);
            List<Map> newDataList = groupRenderResult.getJSONArray("data").toJavaList(Map.class);

            AtomicReference<JSONObject> groupExecResult = new AtomicReference<>();
            Map<String, Object> param = new HashMap<>(4);
            param.put("list", newDataList);
            // cellIndex goes into the parameter named rowIndex and reaches buildTemplate.
            // Expansion runs before rendering and also widens preRow and nextRow and adjusts the
            // dynamic range in RenderInfo.
            String templateRes = FreeMarkerUtils.render(expandDynamicTemplate(renderInfo, cellIndex, dataSetName, rows, columnNames, preRow, nextRow), param);

            // OrderedField keeps cell keys in rendered order when the output is parsed back into
            // JSON.
            groupExecResult.set(JSONObject.parseObject(templateRes,Feature.OrderedField));
            //处理分组后合并单元格
            mergeGroupCells(renderInfo, columnNames);
            // finishRender cleans the parsed object and marks subtotal merges; what is returned
            // below is the parsed object itself, not the value finishRender returns.
            finishRender(renderInfo, rows, groupExecResult.get(), cellIndex);
            return groupExecResult.get();
        }
        return null;
    }

    /**
     * 前后端分组并执行
     */
    @Override
    public Object runGroupRender(RenderInfo renderInfo, ReportDbInfo dataSetInfo) {
        // Builds the request: groupFieldsX from group-right columns keyed by column, groupFieldsY
        // from group-up columns with the column under index, optional subTotal settings, and the
        // raw dataset rows as data.
        JSONObject postData = new JSONObject();

        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        if (!groupRightColumn.isEmpty()) {
            postData.put("groupFieldsX", groupRightColumn.stream().map(f -> {
                JSONObject field = new JSONObject();
                field.put("column", f.getColumn());
                // A sort of default is sent as asc and any other value as it is; a null sort
                // throws NullPointerException here.
                field.put("sort", f.getSort().equals("default") ? "asc" : f.getSort());
                return field;
            }).collect(Collectors.toList()));
        }

        List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        if (!groupUpColumn.isEmpty()) {
            postData.put("groupFieldsY", groupUpColumn.stream().map(f -> {
                JSONObject field = new JSONObject();
                field.put("index", f.getColumn());
                field.put("sort", f.getSort().equals("default") ? "asc" : f.getSort());
                return field;
            }).collect(Collectors.toList()));
        }

        // Both subtotal lists are read from the thread, so preprocessTemplate must have run on it
        // first; subtotals are requested only when both lists are non-empty.
        if(!getSubtotalFieldList().isEmpty() && !getSubtotalGroupField().isEmpty()){
            JSONObject subTotal = new JSONObject();
            subTotal.put("totalFields", getSubtotalGroupField());
            // Group columns with a null total text are filtered out. Collectors.toMap throws
            // IllegalStateException if two group columns share a name, and the same holds for
            // duplicate field names in aggField below.
            subTotal.put("totalTexts", getGroupNames().stream().filter(s->null!=s.getTotalText()).collect(Collectors.toMap(GroupColumn::getColumn, f -> OkConvertUtils.getString(f.getTotalText(),"合计"))));
            subTotal.put("aggField",getSubtotalFieldList().stream().filter(s->!s.getFuncName().equals("-1")).collect(Collectors.toMap(FuncField::getFieldName, f -> {
                String funcName = f.getFuncName().toLowerCase();
                // Function names are lowercased and average is sent as mean, so AVERAGE becomes
                // average and then mean.
                if("average".equalsIgnoreCase(funcName)){
                    funcName = "mean";
                }
                return funcName;
            })));
            postData.put("subTotal", subTotal);
        }

        postData.put("data", dataSetInfo.getList());

        // The socket script is started from its loaded text, and the request JSON is sent
        // Base64-encoded; getBytes uses the platform default charset.
        Map<String, String> result = pyExecHandler.loadScripts("group_render.py", "group_render_socket.py");
        Result r = pyExecHandler.connect(result.get("group_render_socket.py"), "127.0.0.1", 17065)
                .send(new String(Base64.getEncoder().encode(JSONObject.toJSONString(postData).getBytes())));
        if(r.isSuccess()){
            // Flattens tuple-style keys in the response: ('amt', 'x') becomes _amt', 'x') after
            // the first replace, _amt', 'x after the second and _amtx after the third. This is the
            // same form collectGroupValues builds.
            return JSONObject.parseObject(((JSONObject)r.getResult()).toJSONString().replaceAll("\\('", "_").replaceAll("'\\)", "").replaceAll("', '", ""),Feature.OrderedField);
        }else{
            // A failed call aborts rendering with the handler's message.
            throw new JimuReportException(r.getMessage());
        }
    }

    /**
     * 扩展动态模板
     */
    private String expandDynamicTemplate(RenderInfo renderInfo, Integer rowIndex, String dataSetName, JSONObject rows, List groupRenderColumns, JSONObject preRow, JSONObject nextRow) {
        //给分组动态列填充数据,按列填充:一行的数据填充完，再去下一行,生成一个新的JSON返回,动态列新增的用新JSON重新填充
        RowIdUtils.setJimuRowId(rows);
        // RowIdUtils runs on the original row first; all later edits work on a deep copy, and the
        // results are written into newRowCells.
        JSONObject cloneRows = OkConvertUtils.jsonDeepClone(rows);
        JSONObject tagCells = cloneRows.getJSONObject("cells");
        JSONObject newRowCells = new JSONObject();
        //是否是函数
        List<JSONObject> appendRowIndexFuncCells = new ArrayList<>();
        //动态区域最后一个单元格扩展后的新下标
        int currentLocation = 0;
        int tagIndex = 0;
        int newRowCellIndex = 0;
        // Keys are parsed as integers, so a non-numeric cell key throws NumberFormatException;
        // with no cells the max is -1 and the loop ends at once.
        int maxCellIndex = tagCells.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
        while (true) {
            String key = "" + tagIndex;
            // Scans keys "0", "1", ...; a missing key up to the highest key is skipped as a gap,
            // and the first index past it ends the loop. Both indices still advance over a gap.
            if (tagIndex <= maxCellIndex) {
                JSONObject tagCell = tagCells.getJSONObject(key);
                if (null != tagCell) {
                    String cellText = tagCell.getString("text");
                    String field = RegexMatches.matchGroup(cellText, 2);

                    // Formula cells are kept by reference so appendRowIndexToText can edit them
                    // inside newRowCells later; for an expanded cell only the copy at its first
                    // position is kept.
                    if(OkConvertUtils.isNotEmpty(cellText) && Arrays.stream(ReportConstants.FUNCTION_NAMES).anyMatch(s -> cellText.toUpperCase().contains(s))){
                        appendRowIndexFuncCells.add(tagCell);
                    }

                    if (!getDynamicColumns().isEmpty()) {
                        //分组后组装单元格json
                        Map<String, List<String>> arrayFieldAllVals = this.collectGroupValues(groupRenderColumns);

                        // Cells inside the dynamic range are repeated once per value; cells
                        // outside take only the first value.
                        if(tagIndex >= getDynamicCellRange()[0] && tagIndex <= getDynamicCellRange()[1]) {
                            List<String> arrayFieldVals = arrayFieldAllVals.get(field);

                            // A field with no grouped values is expanded as a formula when its
                            // text has a dynamic marker; otherwise its unchanged text is repeated
                            // once per dynamic column.
                            if(null == arrayFieldVals){
                                if (RenderUtil.containsAny(cellText, ReportConstants.DYNAMIC_MARKERS)) {
                                    arrayFieldVals = expandFormulaColumns(cellText, arrayFieldAllVals);
                                } else {
                                    arrayFieldVals = new ArrayList<>();
                                    for (int i = 0; i < getDynamicColumns().size(); i++) {
                                        arrayFieldVals.add(cellText);
                                    }
                                }
                            }

                            // Copies of one template cell are spaced by the number of dynamic
                            // columns, so neighbouring range cells interleave. With range [2,3],
                            // two dynamic columns and three values each, cell 2 fills 2, 4, 6 and
                            // cell 3 fills 3, 5, 7.
                            newRowCellIndex = tagIndex;
                            for (Iterator iter = arrayFieldVals.iterator(); iter.hasNext(); ) {
                                String val = (String) iter.next();
                                if (OkConvertUtils.isNotEmpty(val)) {
                                    // Values already shaped as ${...}, such as expanded formulas,
                                    // are kept as they are. Others become a dataset path, and the
                                    // row-id path swaps the field name inside the value for
                                    // jimu_row_id.
                                    if (val.startsWith("${")) {
                                        //如果是函数结果
                                        tagCell.put("text", val);
                                    } else {
                                        tagCell.put("text", String.format(PLACEHOLDER_FORMAT, dataSetName + "." + val));
                                        if (OkConvertUtils.isNotEmpty(field)) {
                                            tagCell.put("jimu_row_id", String.format(PLACEHOLDER_FORMAT, dataSetName + "." + val.replace(field, "jimu_row_id")));
                                        }
                                    }
                                }
                                newRowCells.put("" + newRowCellIndex, tagCell);

                                // Only a following value gets a fresh clone, so the last copy is
                                // the object left in tagCell.
                                if(iter.hasNext()){
                                    newRowCellIndex += getDynamicColumns().size();
                                    tagCell = OkConvertUtils.jsonDeepClone(tagCell);
                                }
                            }
                            //需要同步最后一个 index,因为上面已经加了一轮了,重新定义下标
                            if(tagIndex == getDynamicCellRange()[1]){
                                // After the last range cell this holds its final copy index, 7 in
                                // the example above, which drives the offsets for formulas,
                                // neighbouring rows and the range adjustment.
                                currentLocation = newRowCellIndex;
                            }
                        }else{
                            List<String> arrayFieldVals = arrayFieldAllVals.get(field);
                            if(null != arrayFieldVals && !arrayFieldVals.isEmpty()) {
                                // Outside the range the cell binds to the first grouped value of
                                // its field, if there is one.
                                tagCell.put("text", String.format(PLACEHOLDER_FORMAT, dataSetName + "." + arrayFieldVals.get(0)));
                            }
                        }
                    }
                    // For range cells this re-puts the last copy at its own index. Other cells
                    // land at newRowCellIndex, which past the range runs ahead of tagIndex by the
                    // added width, so cell 4 in the example moves to 8. Without dynamic columns
                    // both counters match and cells keep their keys.
                    newRowCells.put("" + newRowCellIndex, tagCell);
                }
                tagIndex++;
                newRowCellIndex++;
            } else {
                break;
            }
        }

        // Formula rewriting waits until currentLocation is final, since the number of extra copies
        // is derived from it.
        if(!appendRowIndexFuncCells.isEmpty()){
            final int localCurrentLocation = currentLocation;
            appendRowIndexFuncCells.forEach(s -> appendRowIndexToText(dataSetName, s, localCurrentLocation));
        }

        //合并分组单元格
        if (!getDynamicColumns().isEmpty()) {
            // Widens the rows above and below by the same number of copies so their columns stay
            // aligned with this row.
            this.mergeDynamicCells(preRow, nextRow, currentLocation);
        }

        if (!getDynamicColumns().isEmpty()) {
            // Passes RenderInfo the count of extra column blocks computed by dynamicRowOffset.
            RenderUtil.adjustDynamicRange(renderInfo, getDynamicCellRange(), dynamicRowOffset(currentLocation));
        }

        // Keys are sorted before serialising, since copies were inserted out of order.
        cloneRows.put("cells", RenderUtil.sortCells(newRowCells));
        return buildTemplate(cloneRows.toJSONString(), rowIndex, dataSetName, preRow, nextRow);
    }

    /**
     * 获取动态表的额外行号
     */
    private int dynamicRowOffset(int currentLocation) {
        // Counts extra copies beyond the first: (7 - 2) / 2 = 2 in the example. Integer division
        // drops any remainder, and each caller uses this only when dynamic columns exist, which
        // keeps the divisor above zero.
        return (currentLocation - getDynamicCellRange()[0])/getDynamicColumns().size();
    }

    /**
     * 扩展公式列
     */
    private List<String> expandFormulaColumns(String cellText, Map<String, List<String>> arrayFieldAllVals) {
        // Builds one text per grouped value by replacing each matching key in the cell text; with
        // key amt and values _x and _y, the results are the cell text with amt replaced by _x and
        // by _y.
        List<String> arrayFieldVals = new ArrayList<>();
        RegexMatches.matchGroup(cellText, 1);
        String field = RegexMatches.matchGroup(cellText, 2);

        // Parses the function inside the field; an empty or missing argument list leaves the
        // result empty.
        List<String> args = RegexMatches.matchFunction(field);
        if(OkConvertUtils.isNotEmpty(args)){
            // Needs at least three matched groups; with fewer than three comma-separated
            // arguments the whole argument text is expanded.
            String funcArgs = args.get(2);
            if(OkConvertUtils.isNotEmpty(funcArgs)){
                String[] extArgs = funcArgs.split(",");
                //扩展表达式变量
                String[] extendVals = (extArgs.length > 2 ? extArgs[2] : funcArgs).split(",");
                for (String extendVal : extendVals) {
                    // Each matching key rewrites the strings built so far, so several keys combine
                    // at the same position i; strings are created on demand up to the longest
                    // value list.
                    for (String key : arrayFieldAllVals.keySet()) {
                        if(extendVal.contains(key)) {
                            List<String> fieldValues = arrayFieldAllVals.get(key);
                            for(int i=0;i<fieldValues.size();i++){
                                String newField = cellText;
                                if(arrayFieldVals.size() <= i){
                                    arrayFieldVals.add(newField);
                                }else {
                                    newField = arrayFieldVals.get(i);
                                }
                                arrayFieldVals.set(i, newField.replace(key, fieldValues.get(i)));
                            }
                        }
                    }
                }
            }
        }
        return arrayFieldVals;
    }

    private void appendRowIndexToText(String dataSetName, JSONObject dynamicCell, int currentLocation) {
        // Formula cells get their cell references rewritten against the dataset index, and other
        // cells have their row numbers rewritten by TextUtils. addNum is 1 without dynamic
        // columns, otherwise the count of extra copies.
        int addNum = 1;
        if (!getDynamicColumns().isEmpty()) {
            addNum = dynamicRowOffset(currentLocation);
        }
        String cellText = dynamicCell.getString("text");
        final String originalText = cellText;
        if(OkConvertUtils.isNotEmpty(cellText) && Arrays.stream(ReportConstants.FUNCTION_NAMES).anyMatch(s -> originalText.toUpperCase().contains(s))) {

            if(!getDynamicColumns().isEmpty()) {
                // Calls shiftFormulaArgs once per extra copy, with offsets of one, two and more
                // column blocks, each call adding one more shifted argument.
                for (int i = 1; i <= addNum; i++) {
                    shiftFormulaArgs(dynamicCell, getDynamicColumns().size() * i);
                }
                cellText = dynamicCell.getString("text");
            }

            List<String> fields = RegexMatches.matchCellReferences(cellText);

            if(OkConvertUtils.isNotEmpty(fields)){
                // Matches come in triples: the first of each is replaced by the second followed by
                // a FreeMarker expression adding the third to <dataset>_index. A list whose size
                // is not a multiple of three throws IndexOutOfBoundsException.
                for (int i = 0; i < fields.size(); i+=3) {
                    cellText = cellText.replace(fields.get(i),fields.get(i+1) + "${ " +
                            fields.get(i+2) + " + " + dataSetName +"_index }");
                }
            }
            dynamicCell.put("calcfunc", true);
        }else {
            // The format keeps a literal %s for replaceRowNumbers: with dataset ds it gives
            // ${ds_index+%s}.
            cellText = TextUtils.replaceRowNumbers(cellText, String.format("${%s_index+%s}", dataSetName, "%s"));
        }
        dynamicCell.put("text", cellText);

    }

    /**
     * Appends a column-shifted copy of each cell-reference argument after the original argument.
     * The first call saves the text as oriTxtBefArgUp, and later calls scan that saved text, so
     * each call builds its copy from the original arguments rather than from copies already added.
     */
    private void shiftFormulaArgs(JSONObject cell, int colOffset) {
        String cellText = cell.getString("text");

        //保存最初的函数表达式
        String oriTxtBefArgUp = cellText;
        if(cell.containsKey("oriTxtBefArgUp")){
            oriTxtBefArgUp = cell.getString("oriTxtBefArgUp");
        }else{
            cell.put("oriTxtBefArgUp", cellText);
        }

        final String originalText = cellText;
        if(OkConvertUtils.isNotEmpty(cellText) && Arrays.stream(ReportConstants.FUNCTION_NAMES).anyMatch(s -> originalText.toUpperCase().contains(s))) {
            if(colOffset > 0){
                // 获取函数表达式的所有参数
                Pattern PATTERN_MATCH_EXCEL_FUNC_WITHOUT_EQUALS = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
                // 获取函数表达式，并分隔出参数
                Matcher matcher = PATTERN_MATCH_EXCEL_FUNC_WITHOUT_EQUALS.matcher(oriTxtBefArgUp);
                // The pattern takes the text up to the first closing parenthesis after =Name(, so
                // nested parentheses cut the argument list short; each match's arguments are split
                // on commas.
                while(matcher.find()){
                    String[] args = matcher.group(1).split(",");
                    for(String arg: args) {
                        // 如果单元格位置变化，则替换参数中的单元格
                        Set<String> positionSet = RegexMatches.findCellPositions(arg);
                        // Arguments without a cell position are left as they are.
                        if(null == positionSet){
                            //如果没有对应的行列 excel 位置
                            continue;
                        }
                        String newArg = arg;
                        //里面可能是单个excel坐标，也可能是excel坐标区间
                        for (String position : positionSet) {
                            // Moves the column by colOffset through column-index arithmetic; the
                            // change is applied only when the argument holds a cell reference and
                            // the new name is non-empty.
                            String newPosition = ExcelColumn.toColumnName(ExcelColumn.toColumnIndex(position, position.length()) + colOffset);
                            if (OkConvertUtils.isNotEmpty(RegexMatches.matchCellReferences(arg))) {
                                if (OkConvertUtils.isNotEmpty(newPosition)) {
                                    newArg = newArg.replace(position, newPosition);
                                }
                            }
                        }
                        //拼接在原参数后面
                        cellText = cellText.replace(arg, arg + "," + newArg);
                        // Every occurrence of the argument in the current text is replaced with
                        // itself plus its shifted copy after a comma, and the text is saved after
                        // each argument.
                        cell.put("text", cellText);
                    }
                }
            }
        }
    }

    /**
     * 采集分组数据
     */
    private Map<String, List<String>> collectGroupValues(List arrayResult) {
        // Names that can key the result: dynamic column names, group column names and jimu_row_id.
        List groupColumnNames = new ArrayList<>();
        groupColumnNames.addAll(getDynamicColumns().stream().map(DynamicColumn::getName).collect(Collectors.toList()));
        groupColumnNames.addAll(getGroupNames().stream().map(GroupColumn::getColumn).collect(Collectors.toList()));
        groupColumnNames.add("jimu_row_id");
        Map<String, List<String>> map = new HashMap<>();
        for (Object txt : arrayResult) {
            //数据结构可能为JSON数组也可能是key&value对
            if(txt instanceof JSONArray) {
                JSONArray jArray = (JSONArray) txt;
                boolean isGroupColumn = false;
                String groupColumnName = null;
                for (Object obj : jArray) {
                    // The first element matching a known name decides the key; array entries with
                    // no match, and entries that are not arrays, are ignored.
                    if (groupColumnNames.contains(obj.toString())) {
                        isGroupColumn = true;
                        groupColumnName = obj.toString();
                        break;
                    }
                }

                if (isGroupColumn) {
                    List<String> vals = new ArrayList<>();
                    if(map.containsKey(groupColumnName)){
                        vals = map.get(groupColumnName);
                    }else{
                        map.put(groupColumnName, vals);
                    }
                    // Stores _ plus all elements joined, so [amt, x] gives _amtx, matching the
                    // keys runGroupRender flattened; values keep the order of the grouped columns.
                    vals.add("_" + jArray.stream().map(Object::toString).collect(Collectors.joining("")));
                }
            }
        }
        return map;
    }

    /**
     * 合并分组单元格
     */
    private void mergeDynamicCells(JSONObject preRow, JSONObject nextRow, int currentLocation) {
        //检查是否可做表格合并
        if (null != preRow) {
            // The row above is read through RenderUtil.getCells and the row below directly from
            // its cells object; an empty cells object is left alone.
            JSONObject cells = RenderUtil.getCells(preRow);
            //上面的所有行都做copy合并
            if (OkConvertUtils.isNotEmpty(cells)) {
                this.replicateDynamicCells(currentLocation,cells);
            }
        }
        if (null != nextRow) {
            JSONObject cells = nextRow.getJSONObject("cells");
            //下面的行做copy合并
            if (OkConvertUtils.isNotEmpty(cells)) {
                this.replicateDynamicCells(currentLocation,cells);
            }
        }
    }

    /**
     * 复制前面的单元格
     */
    private void replicateDynamicCells(int rowIndex, JSONObject cells){
        // Saves the cells right of the range before copying, because the copies overwrite their
        // keys; rowIndex here receives currentLocation.
        Map<Integer, JSONObject> rightCells = collectTrailingCells(cells);

        //循环遍历 copy出来的单元格
        int extraRow = dynamicRowOffset(rowIndex);
        // Each round copies the block produced by the round before one block further right: with
        // range [2,3], two columns and two extra copies, 2-3 go to 4-5, then 4-5 go to 6-7.
        for(int r=0;r<extraRow;r++) {
            int f = r * getDynamicColumns().size();
            int startIndex = getDynamicCellRange()[0]+f;
            int newIndex = startIndex + getDynamicColumns().size();
            while (startIndex <= getDynamicCellRange()[1]+f) {
                JSONObject newCell = OkConvertUtils.jsonDeepClone(cells.getJSONObject(""+startIndex));
                cells.put(""+newIndex, newCell);
                String cellText = null == newCell ? null : newCell.getString("text");
                if(OkConvertUtils.isNotEmpty(cellText) && Arrays.stream(ReportConstants.FUNCTION_NAMES).anyMatch(s -> cellText.toUpperCase().contains(s))) {
                    // Copied formula cells have their references moved by
                    // RenderUtil.shiftFormulaCell for their new index.
                    RenderUtil.shiftFormulaCell(newCell, newIndex);
                }
                startIndex++;
                newIndex++;
            }
        }

        //需重新计算其它行的索引
        rightCells.forEach((k,v) -> {
            // Trailing cells keep their distance from the range end, now measured from
            // currentLocation: with range end 3, the cell at 4 goes to 7 + 1 = 8.
            int newIndex = rowIndex + k;
            String cellText = v.getString("text");
            if(OkConvertUtils.isNotEmpty(cellText) && Arrays.stream(ReportConstants.FUNCTION_NAMES).anyMatch(s -> cellText.toUpperCase().contains(s))) {
                RenderUtil.shiftFormulaCell(v, newIndex);
            }
            cells.put(""+newIndex, v);
        });
    }

    private void mergeGroupCells(RenderInfo renderInfo, List arrayResult){
        // A JSON round trip turns the grouped column entries into a plain list of arrays.
        List<JSONArray> jArray = (List<JSONArray>) JSONObject.parseObject(JSONObject.toJSONString(arrayResult),List.class);

        List tmpArray = jArray;
        List<String> dynamicFields = getDynamicColumns().stream().map(DynamicColumn::getName).collect(Collectors.toList());
        // Counts dynamic column names that carry a dynamic marker; for each new header prefix,
        // that many extra copies of the column are added as places for formula columns.
        long formulaCount = dynamicFields.stream().filter(s -> RenderUtil.containsAny(s, ReportConstants.DYNAMIC_MARKERS)).count();
        //扩展二维数组
        Map<String, JSONObject> eachRowObj = renderInfo.getEachRowObj();
        List<JSONArray> formulaVals = new ArrayList<>();

        String tmpGroupColVal = "";
        for(int cIndex=0; cIndex < tmpArray.size(); cIndex++) {
            Object item = tmpArray.get(cIndex);
            //数据结构可能为JSON数组也可能是key&value对
            if(item instanceof JSONArray) {
                JSONArray row = (JSONArray) item;
                boolean isDynamicField = false;
                for (Object obj : row) {
                    if (dynamicFields.contains(obj.toString())) {
                        isDynamicField = true;
                        break;
                    }
                }
                if (isDynamicField) {
                    formulaVals.add(row);
                    if (formulaCount > 0) {
                        //判断是否包含分组表格
                        StringBuilder sbPeek = new StringBuilder();
                        // The prefix joins the first N elements of the column, where N is the
                        // number of registered rows; a column with fewer elements throws
                        // IndexOutOfBoundsException.
                        for(int eIndex=0;eIndex < eachRowObj.size();eIndex++) {
                            sbPeek.append(row.get(eIndex));
                        }
                        // Copies are added only when the prefix differs from the previous dynamic
                        // column's, so they follow the first column of each new prefix group.
                        if (!sbPeek.toString().contentEquals(tmpGroupColVal)) {
                            //加入虚拟数据
                            for (int i = 0; i < formulaCount; i++) {
                                formulaVals.add((JSONArray)JSONArray.parse(row.toJSONString()));
                            }
                        }
                        tmpGroupColVal = sbPeek.toString();
                    }
                }
            }
        }

        //填充动态下拉表
        AtomicInteger rowEachIndex = new AtomicInteger(0);
        // Each registered row takes, from every column, the element at its position in the map's
        // iteration order as its header text.
        for (Map.Entry<String, JSONObject> entry : eachRowObj.entrySet()) {
            JSONObject row = entry.getValue();
            int finalIndex = rowEachIndex.getAndIncrement();

            JSONObject cells = row.getJSONObject("cells");
            //保存最右侧的单元格
            Map<Integer, JSONObject> rightCells = collectTrailingCells(cells);
            // Cells are rebuilt from the start of the dynamic range, cloning the first dynamic
            // cell as a template for each new one.
            int startIndex = getDynamicCellRange()[0];
            JSONObject firstDynamicCell = cells.getJSONObject(""+startIndex);

            //动态下拉表格,值是否重复，是否有值（合并单元格）
            String preCellVal = "";
            JSONObject preCell = null;
            for(int fv=0;fv < formulaVals.size();fv++) {
                Object array = formulaVals.get(fv);
                if(array instanceof JSONArray) {
                    JSONArray columnValue = (JSONArray) array;
                    String cellVal = columnValue.getString(finalIndex);
                    // A value equal to the one before removes this cell and widens the previous
                    // cell's merge by one column: A, A, B give A with merge [0,1], no cell, then B
                    // with merge [0,0]. An empty first value equals the initial "" and its cell is
                    // removed with nothing to widen.
                    if (preCellVal.equals(cellVal)) {
                        cells.remove(""+startIndex);
                        //变成合并单元格
                        if(null != preCell) {
                            JSONArray merge = preCell.getJSONArray("merge");
                            if(OkConvertUtils.isNotEmpty(merge)) {
                                //合并右侧最后一个单元格
                                merge.set(1, merge.getIntValue(1) + 1);
                            }
                        }
                    } else {
                        JSONObject newCell = OkConvertUtils.jsonDeepClone(firstDynamicCell);
                        newCell.put("text", cellVal);
                        JSONArray mergeArray = new JSONArray();
                        mergeArray.set(0, 0);
                        mergeArray.set(1, 0);
                        newCell.put("merge", mergeArray);
                        cells.put(""+startIndex, newCell);
                        preCellVal = cellVal;
                        preCell = newCell;
                    }
                }
                startIndex++;
            }
            // Trailing cells move to the end of the rebuilt header: with range start 2 and three
            // columns the last index is 4, so a cell one past the old range end goes to 5.
            int endIndex = startIndex - 1;
            //需重新计算其它行的索引
            rightCells.forEach((k,v) -> {
                int newIndex = endIndex + k;
                cells.put(""+newIndex, v);
            });
        }
    }

    private Map<Integer,JSONObject> collectTrailingCells(JSONObject cells) {
        // Keys trailing cells by their distance past the range end, so with end 3 the cell at 5 is
        // stored under 2; cells at or before the end are left out.
        Map<Integer,JSONObject> trailingCells = new HashMap<>();
        int endIndex = getDynamicCellRange()[1];
        cells.forEach((k,v)-> {
            int moveIndex = Integer.parseInt(k);
            if(moveIndex > endIndex) {
                trailingCells.put(moveIndex - endIndex, (JSONObject) v);
            }
        });
        return trailingCells;
    }

    /**
     * Runs cleanTable on the result and then marks subtotal merges on the object it returns.
     */
    @Override
    public JSONObject finishRender(RenderInfo renderInfo, JSONObject rows, JSONObject result, Integer rowIndex) {
        //最后做表格清理工作
        return markSubtotalMerges(cleanTable(renderInfo, result));
    }

    private static JSONObject markSubtotalMerges(JSONObject cellSources){
        // Each top-level value is cast to JSONObject, and each of its JSONObject values is scanned
        // as a set of cells in iteration order.
        cellSources.values().stream().map(s->(JSONObject)s).forEach(o -> {
            o.forEach((k,v)->{
                if(v instanceof JSONObject) {
                    // A one-element array lets the lambda replace the remembered label cell.
                    final JSONObject[] copy = {null};
                    JSONObject subtotal = (JSONObject) v;
                    subtotal.forEach((kk, vv) -> {
                        JSONObject cell = (JSONObject) vv;
                        if (OkConvertUtils.isNotEmpty(cell)) {
                            String cellText = cell.getString("text");
                            if (OkConvertUtils.isNotEmpty(cellText) && OkConvertUtils.isNotEmpty(cellText.trim())) {
                                //有JCTS标记的，才进行合并
                                if (cellText.contains("^JCTS^")) {
                                    // A cell carrying ^JCTS^ loses everything up to and including
                                    // the marker and becomes the label that following blank cells
                                    // merge into; non-blank text without the marker ends the
                                    // label.
                                    cell.put("text", cellText.substring(cellText.indexOf("^JCTS^") + "^JCTS^".length()));
                                    copy[0] = cell;
                                } else {
                                    if(null != copy[0]){
                                        copy[0] = null;
                                    }
                                }
                            } else {
                                String aggregate = cell.getString("aggregate");
                                // A blank cell with group aggregate after a label widens the
                                // label's merge, from none to [0,1], then to [0,2] for the next
                                // such cell, and drops its own merge; other blank cells leave the
                                // label in place.
                                boolean isGroupAggregate = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                                if (isGroupAggregate && null != copy[0]) {
                                    JSONArray merge = copy[0].getJSONArray("merge");
                                    if (OkConvertUtils.isEmpty(merge)) {
                                        Integer[] subtotalMerge = {0, 1};
                                        copy[0].put("merge", subtotalMerge);
                                    } else {
                                        Integer[] subtotalMerged = merge.toJavaObject(Integer[].class);
                                        subtotalMerged[1]++;
                                        copy[0].put("merge", subtotalMerged);
                                    }
                                    cell.remove("merge");
                                }
                            }
                        }
                    });
                }
            });
        });
        return cellSources;
    }
}
