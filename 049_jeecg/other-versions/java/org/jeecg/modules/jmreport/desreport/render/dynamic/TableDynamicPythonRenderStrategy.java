/*
 * Renders report table rows whose template cells carry dynamic(, group( or groupRight( markers,
 * handing the grouping of the dataset to a Python script reached over a local socket. renderTable
 * parses the header row into per-thread state (dynamic columns, their column range, group names,
 * subtotal settings) and strips the markers. renderRow then fetches grouped columns and data,
 * widens the template row across the grouped column values, fills it through FreeMarker and builds
 * merged header cells. Because that state lives in ThreadLocal fields, renderTable must run on the
 * same thread before renderRow and the helpers that read it.
 */
package org.jeecg.modules.jmreport.desreport.render.dynamic;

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

import org.jeecg.modules.jmreport.automate.python.PythonExecHandler;
import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportJsonUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.model.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.model.GroupName;
import org.jeecg.modules.jmreport.desreport.render.model.SubtotalField;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportStringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 动态列  python渲染方式
 * </p>
 */
@Component("tableDynamicPythonRenderStrategy")
public class TableDynamicPythonRenderStrategy extends AbstractRenderStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(TableDynamicPythonRenderStrategy.class);
    /**
     * 取值表达式格式
     */
    private static final String PLACEHOLDER_FORMAT = "${%s}";
    /**
     * Loads the two Python scripts and opens the socket connection that fetchGroupedData uses.
     */
    @Autowired
    PythonExecHandler pyExecHandler;
    /**
     * 动态列信息
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();
    /**
     * 动态列范围
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();
    /**
     * 分组列信息
     */
    private final ThreadLocal<List<GroupName>> groupNames = new ThreadLocal<>();
    /**
     * 小計を含むフィールド
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
    /**
     * 小計情報
     */
    private final ThreadLocal<List<SubtotalField>> subtotalFieldList = new ThreadLocal<>();

    /**
     * Each accessor pair here reads or writes a ThreadLocal. A value set on one thread is
     * invisible to other threads, and it stays in place for later reports on the same thread until
     * it is set again.
     */
    public List<DynamicColumn> getDynamicColumns() {
        return dynamicColumns.get();
    }

    public void setDynamicColumns(List<DynamicColumn> dynamicColumns) {
        this.dynamicColumns.set(dynamicColumns);
    }

    /**
     * Two-element array: index 0 is the first template column of the dynamic range and index 1 is
     * the last, both inclusive, as the range checks in expandTemplate and the copy loop in
     * replicateCellBlock treat them.
     */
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

    /**
     * 该方法用来判断该类型是否支持此类型报表的解析
     *
     * @param renderInfo
     * @param json
     * @return
     */
    @Override
    public boolean supports(RenderInfo renderInfo, JSONObject json) {
        // Both conditions must hold: the whole report definition must contain a dynamic
        // expression, and the passed JSON must contain at least one of the three marker prefixes.
        return RegexMatches.hasDynamicExpression(renderInfo.getReport().getJsonStrJson())
                && ReportJsonUtil.containsAny(json, new String[]{"dynamic(", "groupRight(", "group("});
    }

    /**
     * 右グループ化列を組み込む
     *
     * @param renderInfo
     * @param json
     * @return
     */
    @Override
    public JSONObject preprocess(RenderInfo renderInfo, JSONObject json) {
        // Only reports that already have right-grouping columns are scanned, and for them each
        // cell whose text holds groupRight( is visited.
        if (OkConvertUtils.isNotEmpty(renderInfo.getGroupRightColumn())) {
            // 收集横向分组列
            RenderUtil.visitRowCells(json, (cell, text) -> {
                // Takes the second captured part of the expression, then drops the groupRight(
                // prefix and every closing parenthesis, so a part reading groupRight(area) yields
                // area.
                String column = RegexMatches.extractGroup(text, 2).replace("groupRight(", "").replace(")", "");
                // Registers the cell in renderInfo under that column name; the name is also
                // returned to the visitor.
                renderInfo.addEachRow(column, cell);
                return column;
            }, new String[]{"groupRight("});
        }
        return json;
    }

    /**
     * 渲染column区域
     *
     * @param renderInfo
     * @param json
     * @param row        当前行数据
     * @return
     */
    @Override
    public JSONObject renderTable(RenderInfo renderInfo, JSONObject json, JSONObject row, Integer index) {
        // 动态列处理
        this.setDynamicColumns(RenderUtil.parseDynamicColumns(row));
        // The parsed range is later used as absolute template column indexes, for example in
        // expandTemplate and collectTrailingCells.
        this.setDynamicCellRange(RenderUtil.parseDynamicCellRange(row));
        // 组数据处理
        this.setGroupNames(RenderUtil.parseGroupNames(row));
        // Reverses the parsed list in place, so every later reader of getGroupNames on this thread
        // sees it in reversed order. This requires parseGroupNames to return a mutable list.
        Collections.reverse(this.getGroupNames());
        // 小计处理
        this.setSubtotalGroupField(RenderUtil.parseSubtotalGroupFields(row));
        // Subtotal fields are parsed differently when the row has dynamic columns. Afterwards the
        // markers are stripped: "${ds.dynamic(name)}" loses dynamic( to give "${ds.name)}", and
        // the ")}" rewrite then yields "${ds.name}".
        if (this.getDynamicColumns().isEmpty()) {
            this.setSubtotalFieldList(RenderUtil.parseSubtotalFields(row));
        } else {
            this.setSubtotalFieldList(RenderUtil.parseDynamicSubtotalFields(row));
        }
        // 去除 dynamic( 与 group( 标记
        return RenderUtil.replaceCellText(row, (cell, text) -> text.replace("dynamic(", "")
                .replace("group(", "").replace(")}", "}"), new String[]{"group(", "dynamic("});
    }

    /**
     * 渲染数据行区域
     *
     * @param renderInfo
     * @param rows       全部行数据
     * @param row        单行数据
     * @param index      行索引
     * @return
     */
    @Override
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer index,
                                Integer startRowIndex) {
        // Datasets of the report keyed by name; the name found in this row is looked up here.
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();

        String rowStr = row.toString();
        Integer rowIndex = startRowIndex;
        // Neighbouring rows are looked up by string key. At the first or last row they can be
        // null, which replicateRowBlock tolerates.
        JSONObject leftData = (JSONObject) rows.get(index - 1 + "");
        JSONObject rightData = (JSONObject) rows.get(index + 1 + "");

        // There are three outcomes: no dataset name gives null, a name without a matching dataset
        // gives the row unchanged, and a matched dataset gives the rendered row.
        String dataSource = this.findDataSourceName(rowStr);
        if (OkConvertUtils.isNotEmpty(dataSource)) {
            ReportDbInfo reportDbInfo = dataList.get(dataSource);
            if (OkConvertUtils.isNotEmpty(reportDbInfo)) {
                // 调用Python获取分组后的数据
                JSONObject groupData = (JSONObject) this.fetchGroupedData(renderInfo, reportDbInfo);
                // The reply holds a "columns" array, whose entries collectRowKeyValues and
                // applyGroupMerges read as arrays of values, and a "data" array of row maps.
                List<Object> columnData =
                        groupData.getJSONArray("columns").toJavaList(Object.class);
                List<Map> dataData =
                        groupData.getJSONArray("data").toJavaList(Map.class);
                // 返回的结果数据
                AtomicReference<JSONObject> returnObj = new AtomicReference<>();

                // 填充JimuTable(cells)部分
                Map<String, Object> finalDataList = new HashMap<>(4);
                // The FreeMarker model exposes the grouped rows under the single name list.
                finalDataList.put("list", dataData);
                // The template row is first widened into a JSON string of placeholders, and
                // FreeMarker then resolves them against the grouped rows.
                String replacedRowStr = this.expandTemplate(renderInfo, startRowIndex, dataSource, row,
                        columnData, leftData, rightData);
                String replaceResult = FreeMarkerUtils.process(replacedRowStr, finalDataList);
                // OrderedField keeps the cell keys in the order the string lists them.
                returnObj.set(JSONObject.parseObject(replaceResult, Feature.OrderedField));

                // 合并单元格处理
                this.applyGroupMerges(renderInfo, columnData);

                // 渲染后处理
                row = this.postRender(renderInfo, row, returnObj.get(), rowIndex);
                // Returns the FreeMarker result object. The value returned by postRender was only
                // assigned to row, so postRender's output reaches the caller only through changes
                // it makes to this same object.
                return returnObj.get();
            }
        } else {
            return null;
        }
        return row;
    }

    /**
     * 数据获取，数据分组/合并，
     *
     * @param renderInfo  渲染信息
     * @param reportDbInfo db info
     * @return 对应的数据集
     */
    @Override
    public Object fetchGroupedData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        // Request sent to the Python script. Keys are added only for features in use, while data
        // is always present.
        JSONObject parameters = new JSONObject();
        // 横向分组表达式
        List<GroupName> groupRightColumns = renderInfo.getGroupRightColumn();
        // Each right-grouping column becomes {column, sort}. A sort of "default" is sent as "asc";
        // any other value is sent unchanged.
        if (!groupRightColumns.isEmpty()) {
            List<JSONObject> groupFieldsX = groupRightColumns.stream().map(eachRow -> {
                JSONObject group = new JSONObject();
                group.put("column", eachRow.getColumn());
                group.put("sort",
                        eachRow.getSort().equals("default") ? "asc" : eachRow.getSort());
                return group;
            }).collect(Collectors.toList());
            parameters.put("groupFieldsX", groupFieldsX);
        }
        // 纵向分组表达式
        List<GroupName> groupUpColumns = renderInfo.getGroupUpColumn();
        // Up-grouping columns are sent the same way, but under the key index instead of column.
        if (!groupUpColumns.isEmpty()) {
            List<JSONObject> groupFieldsY = groupUpColumns.stream().map(eachRow -> {
                JSONObject group = new JSONObject();
                group.put("index", eachRow.getColumn());
                group.put("sort",
                        eachRow.getSort().equals("default") ? "asc" : eachRow.getSort());
                return group;
            }).collect(Collectors.toList());
            parameters.put("groupFieldsY", groupFieldsY);
        }

        // 小計情報構造
        if (!getSubtotalFieldList().isEmpty() && !getSubtotalGroupField().isEmpty()) {
            // Subtotals are sent only when renderTable parsed both subtotal fields and subtotal
            // group fields.
            JSONObject subTotal = new JSONObject();
            subTotal.put("totalFields", getSubtotalGroupField());
            // Only group names with a non-null total text are included, keyed by column. Two group
            // names with the same column make Collectors.toMap throw IllegalStateException.
            // OkConvertUtils.getString supplies a fixed default text wherever it treats the value
            // as absent.
            Map<String, String> totalTexts =
                    getGroupNames().stream().filter(groupName -> null != groupName.getTotalText())
                            .collect(Collectors.toMap(GroupName::getColumn, groupName -> OkConvertUtils
                                    .getString(groupName.getTotalText(), "\u5408\u8ba1")));
            subTotal.put("totalTexts", totalTexts);
            // Fields whose function name is "-1" are left out. The rest map field name to the
            // lower-cased function name, with "average" sent as "mean". A repeated field name
            // makes toMap throw IllegalStateException.
            Map<String, String> aggField = getSubtotalFieldList().stream()
                    .filter(subtotalField -> !subtotalField.getFuncName().equals("-1"))
                    .collect(Collectors.toMap(SubtotalField::getFieldName, subTotalField -> {
                        String func = subTotalField.getFuncName().toLowerCase();
                        if ("average".equalsIgnoreCase(func)) {
                            return "mean";
                        }
                        return func;
                    }));
            subTotal.put("aggField", aggField);
            parameters.put("subTotal", subTotal);
        }
        // The raw dataset rows are passed unchanged for the script to group.
        parameters.put("data", reportDbInfo.getList());
        // 执行Python脚本
        Map<String, String> socketPyStrs =
                pyExecHandler.loadScripts("group_render.py", "group_render_socket.py");
        Result<JSONObject> result = pyExecHandler
                .connect(socketPyStrs.get("group_render_socket.py"), "127.0.0.1", 17065)
                .send(new String(Base64.getEncoder()
                        .encode(JSONObject.toJSONString(parameters).getBytes())));
        // Tuple-style keys in the reply are flattened by three text replacements. For "('east',
        // 'sales')", "('" becomes "_", then "')" and "', '" are dropped, giving "_eastsales". This
        // is the same form collectRowKeyValues builds from a column array.
        if (result.isSuccess()) {
            return JSONObject.parseObject(
                    result.getResult().toJSONString().replaceAll("\\('", "_").replaceAll("'\\)", "")
                            .replaceAll("', '", ""),
                    Feature.OrderedField);
        } else {
            // A failed result is raised as a JimuReportException carrying the script's message.
            throw new JimuReportException(result.getMessage());
        }
    }

    /**
     * 按分组结果生成各循环行的合并单元格
     * 
     * @param renderInfo renderInfo
     * @param columns    columns
     */
    private void applyGroupMerges(RenderInfo renderInfo, List<Object> columns) {
        // Round-trips the columns through JSON so that each inner array comes back as a JSONArray
        // for the instanceof checks below.
        List rows = JSONObject.parseObject(JSONObject.toJSONString(columns), List.class);
        List<String> dynamicNames = getDynamicColumns().stream().map(DynamicColumn::getName)
                .collect(Collectors.toList());
        // Number of dynamic column names that contain an expression marker. Each such column adds
        // one extra copy per new group value below.
        long condCount = dynamicNames.stream()
                .filter(column -> RenderUtil.containsAny(column, ReportConstant.EXPRESSION_MARKERS))
                .count();

        Map<?, ?> eachRowObj = renderInfo.getEachRowObj();
        List<Object> newRows = new ArrayList<>();
        StringBuilder preStr = new StringBuilder();
        // Keeps only column arrays that contain a dynamic column name, so group-only columns
        // produce no header cell.
        for (int i = 0; i < rows.size(); i++) {
            Object o = rows.get(i);
            if (o instanceof JSONArray) {
                JSONArray crows = (JSONArray) o;
                boolean flag = false;
                for (Object crow : crows) {
                    // 只处理包含动态列的内容
                    if (dynamicNames.contains(crow.toString())) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    newRows.add(o);
                    // 分组值与上一行不同时，按表达式列数追加副本
                    if (condCount > 0) {
                        StringBuilder curStr = new StringBuilder();
                        for (int s = 0; s < eachRowObj.size(); s++) {
                            curStr.append(crows.get(s));
                        }
                        if (!curStr.toString().contentEquals(preStr)) {
                            for (int c = 0; c < condCount; c++) {
                                newRows.add(JSONArray.parse(crows.toJSONString()));
                            }
                        }
                        preStr = curStr;
                    }
                }
            }
        }

        // 各循环行对象的模板
        AtomicInteger rowPos = new AtomicInteger(0);
        // Entries are visited in map order. The n-th entry reads element n of each column array,
        // so loop row n shows the n-th value of every kept column.
        for (Map.Entry<?, ?> entry : eachRowObj.entrySet()) {
            JSONObject curEachRow = (JSONObject) entry.getValue();
            int curRowPos = rowPos.getAndIncrement();
            // 模板每一列内容
            JSONObject cells = curEachRow.getJSONObject("cells");
            // 动态列范围之后的单元格
            Map<Integer, JSONObject> indexMap = this.collectTrailingCells(cells);
            int startCol = getDynamicCellRange()[0];
            // Every new header cell is a deep copy of the template's first dynamic cell, with only
            // text and merge replaced.
            JSONObject firstCell = cells.getJSONObject(startCol + "");
            String tempContent = "";
            JSONObject tempCell = null;
            for (int i = startCol; (i - startCol) < newRows.size(); i++) {
                Object o = newRows.get(i - startCol);
                if (o instanceof JSONArray) {
                    JSONArray cRows = (JSONArray) o;
                    String curContent = cRows.getString(curRowPos);
                    // A run of equal contents becomes one cell whose merge column count grows. For
                    // example, east, east, east, west yield a cell "east" with merge [0,2] at
                    // startCol and a cell "west" with merge [0,0] at startCol+3; the other keys
                    // are removed. Because tempContent starts empty, an empty first value is
                    // removed and no merge grows.
                    if (tempContent.equals(curContent)) {
                        // 与前一列内容相同，删除本列并入前一列
                        cells.remove(i + "");
                        if (null != tempCell) {
                            // 前一单元格合并列数加一
                            JSONArray merge = tempCell.getJSONArray("merge");
                            if (OkConvertUtils.isNotEmpty(merge)) {
                                merge.set(1, merge.getIntValue(1) + 1);
                            }
                        }
                    } else {
                        JSONObject cCell = OkConvertUtils.jsonDeepClone(firstCell);
                        cCell.put("text", curContent);
                        // 初始化合并配置信息
                        JSONArray merge = new JSONArray();
                        // Builds [0, 0]. Index 1 counts the following columns merged in and is
                        // raised when equal contents follow.
                        merge.set(0, 0);
                        merge.set(1, 0);
                        cCell.put("merge", merge);
                        cells.put(i + "", cCell);
                        tempContent = curContent;
                        tempCell = cCell;
                    }
                }
            }
            // 动态列之后的单元格顺延
            int startOther = startCol + newRows.size() - 1;
            indexMap.forEach((k, v) -> cells.put((startOther + k) + "", v));
        }
    }

    /**
     * 根据结束列计算动态列重复的次数
     * 
     * @param column column
     * @return 重复次数
     */
    private int rowRepeatIndex(int column) {
        // Number of extra dynamic blocks that fit between the range start and column, using
        // integer division: start 2, three dynamic columns and column 10 give (10-2)/3 = 2.
        // Callers only use it when dynamic columns exist, since an empty list would divide by
        // zero.
        return (column - getDynamicCellRange()[0]) / getDynamicColumns().size();
    }

    /**
     * 按数据列展开分组表达式
     * 
     * @param text    text
     * @param dataMap dataMap
     * @return 替换的取值表达式
     */
    private List<String> expandGroupExpressions(String text, Map<String, List<String>> dataMap) {
        // 取数组成表达式
        List<String> takeArrayExpress = new ArrayList<>();
        // 原表达式内容
        String sourceString = RegexMatches.extractGroup(text, 1);
        // 解析表达式各部分
        List<String> matches = RegexMatches.parseFunctionParts(RegexMatches.extractGroup(text, 2));
        // The third part of the parsed function holds the group list. With more than two
        // comma-separated entries only the third entry is used; otherwise all entries are used.
        if (OkConvertUtils.isNotEmpty(matches)) {
            String groupStr = matches.get(2);
            if (OkConvertUtils.isNotEmpty(groupStr)) {
                String[] groupParts = groupStr.split(",");
                String[] groups = (groupParts.length > 2 ? groupParts[2] : groupStr).split(",");
                // For each data key that occurs in a group entry, expression i replaces every
                // occurrence of that key in the whole text with the key's i-th value, and later
                // keys refine the same copies. Example: a key sales with values _eastsales and
                // _westsales yields two expressions. Keys come from a HashMap, so their order is
                // unspecified.
                for (String group : groups) {
                    for (String s : dataMap.keySet()) {
                        if (group.contains(s)) {
                            List<String> dataList = dataMap.get(s);
                            for (int i = 0; i < dataList.size(); i++) {
                                String str = text;
                                if (takeArrayExpress.size() <= i) {
                                    takeArrayExpress.add(str);
                                } else {
                                    str = takeArrayExpress.get(i);
                                }
                                takeArrayExpress.set(i, str.replace(s, dataList.get(i)));
                            }
                        }
                    }
                }
            }
        }
        // Empty when the parts cannot be parsed or no key matches, which leaves the caller with no
        // values for this cell.
        return takeArrayExpress;
    }

    /**
     * 为单元格表达式追加行索引，公式单元格按动态列扩展坐标
     * 
     * @param dataSource   数据源
     * @param cell         单元格内容
     * @param rightGroupMx 动态列结束列
     */
    private void applyRowIndex(String dataSource, JSONObject cell, int rightGroupMx) {
        // One repeat by default. With dynamic columns it becomes the number of extra blocks up to
        // rightGroupMx.
        int groupMx = 1;
        // 存在动态列时按结束列计算重复次数
        if (!getDynamicColumns().isEmpty()) {
            groupMx = this.rowRepeatIndex(rightGroupMx);
        }
        String text = cell.getString("text");
        // A formula cell is one whose upper-cased text contains any name in CALC_FUNCTIONS.
        if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportConstant.CALC_FUNCTIONS)
                .anyMatch(text.toUpperCase()::contains)) {
            if (!getDynamicColumns().isEmpty()) {
                // Appends one shifted copy of the references per extra block. With three dynamic
                // columns and two extra blocks, the offsets are 3 and 6.
                for (int s = 1; s <= groupMx; s++) {
                    // 为每次重复追加平移后的坐标
                    this.shiftFormulaReferences(cell, getDynamicColumns().size() * s);
                }
                text = cell.getString("text");
            }
            // 坐标取值表达式
            List<String> matches = RegexMatches.findCoordinateParts(text);
            if (OkConvertUtils.isNotEmpty(matches)) {
                for (int i = 0; i < matches.size(); i = i + 3) {
                    text = text.replace(matches.get(i), matches.get(i + 1) + "${ " + matches.get(i + 2)
                            + " + " + dataSource + "_index }");
                }
            }
            cell.put("calcfunc", true);
        } else {
            // 默认配置
            text = ReportStringUtil.appendIndexExpression(text, String.format("${%s_index+%s}", dataSource, "%s"));
        }
        cell.put("text", text);
    }

    /**
     * 公式参数中追加向右平移后的坐标
     * 
     * @param cell  cell
     * @param count count
     */
    private void shiftFormulaReferences(JSONObject cell, int count) {
        // 公式处理，保留原始表达式
        String text = cell.getString("text");
        // The first call stores the cell's text under oriTxtBefArgUp, and later calls parse that
        // stored text. Arguments appended by earlier calls are therefore not shifted again, while
        // replacements still apply to the current text.
        String txt = text;
        if (cell.containsKey("oriTxtBefArgUp")) {
            txt = cell.getString("oriTxtBefArgUp");
        } else {
            cell.put("oriTxtBefArgUp", text);
        }
        if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportConstant.CALC_FUNCTIONS)
                .anyMatch(text.toUpperCase()::contains) && count > 0) {
            // Only formulas of the form =NAME(args) without nested parentheses are matched, and
            // their arguments are split on commas.
            Pattern funcPattern = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
            // 获取全部公式
            Matcher matcher = funcPattern.matcher(txt);
            while (matcher.find()) {
                String params = matcher.group(1);
                String[] args = params.split(",");
                for (String arg : args) {
                    // 获取参数中的坐标
                    Set<String> strings = RegexMatches.extractCellRefs(arg);
                    if (null != strings) {
                        String newCoord = arg;
                        for (String key : strings) {
                            int val = ExcelColumn.columnToIndex(key, key.length());
                            String value = ExcelColumn.indexToColumn(val + count);
                            if (OkConvertUtils.isNotEmpty(RegexMatches.findCoordinateParts(arg))
                                    && OkConvertUtils.isNotEmpty(value)) {
                                newCoord = newCoord.replace(key, value);
                            }
                        }
                        // The shifted argument is appended after the original, giving arg,shifted.
                        // String.replace changes every occurrence of the argument text in the
                        // formula.
                        text = text.replace(arg, arg + "," + newCoord);
                        cell.put("text", text);
                    }
                }
            }
        }
    }

    /**
     * 收集动态列对应结果map
     * 
     * @param data data
     * @return 收集动态列对应结果map
     */
    private Map<String, List<String>> collectRowKeyValues(List data) {
        // Keys that mark a column array as relevant: dynamic column names, group columns and
        // jimu_row_id.
        List<String> keys = new ArrayList<>();// 分组项和动态列名字集合
        keys.addAll(getDynamicColumns().stream().map(DynamicColumn::getName)
                .collect(Collectors.toList()));// 动态列集合
        keys.addAll(getGroupNames().stream().map(GroupName::getColumn)
                .collect(Collectors.toList()));// 分组字段集合
        keys.add("jimu_row_id");
        Map<String, List<String>> dataMap = new HashMap<>();
        // The first element of an array that is a key picks the array's bucket, and the stored
        // value is "_" plus all elements joined. For example, [east, sales], with sales a dynamic
        // name, adds _eastsales to the sales list. Arrays with no key element are skipped, and
        // values keep column order within each bucket.
        for (Object o : data) {
            if (o instanceof JSONArray) {
                JSONArray json = (JSONArray) o;
                boolean flag = false;
                String keyName = null;
                for (Object nameObj : json) {
                    if (keys.contains(nameObj.toString())) {
                        flag = true;
                        keyName = nameObj.toString();
                        break;
                    }
                }
                if (flag) {
                    List<String> values = new ArrayList<>();
                    if (dataMap.containsKey(keyName)) {
                        values = dataMap.get(keyName);
                    } else {
                        dataMap.put(keyName, values);
                    }
                    values.add("_" + json.stream().map(Object::toString).collect(Collectors.joining("")));
                }
            }
        }
        // Rebuilt on every call; expandTemplate calls it once per template cell.
        return dataMap;
    }

    /**
     * 上一行和下一行按动态列扩展
     * 
     * @param cRow  cRow
     * @param nRow  nRow
     * @param index index
     *
     */
    private void replicateRowBlock(JSONObject cRow, JSONObject nRow, int index) {
        // 上一行数据处理
        if (null != cRow) {
            // Previous-row cells come through RenderUtil.extractRowCells, while the next row's
            // cells object is used directly. Either side is skipped when null or empty.
            JSONObject pRowCells = RenderUtil.extractRowCells(cRow);
            if (OkConvertUtils.isNotEmpty(pRowCells)) {
                this.replicateCellBlock(index, pRowCells);
            }
        }
        // 下一行数据处理
        if (null != nRow) {
            JSONObject cells = nRow.getJSONObject("cells");
            if (OkConvertUtils.isNotEmpty(cells)) {
                this.replicateCellBlock(index, cells);
            }
        }
    }

    /**
     * 执行行内列内容的复制
     * 
     * @param index index
     * @param cells cells
     *
     */
    private void replicateCellBlock(int index, JSONObject cells) {
        // 收集动态列范围之后的单元格
        Map<Integer, JSONObject> indexMap = this.collectTrailingCells(cells);
        // 按重复次数复制动态列范围内的单元格
        int repeatTime = rowRepeatIndex(index);
        for (int i = 0; i < repeatTime; i++) {
            int baseCell = i * getDynamicColumns().size();
            int start = getDynamicCellRange()[0] + baseCell;
            int end = getDynamicCellRange()[1] + baseCell;
            int tempStart = start + getDynamicColumns().size();
            for (int j = start, k = tempStart; j <= end; j++, k++) {
                // The null check below covers a source column that has no cell.
                JSONObject firstCellJson = OkConvertUtils.jsonDeepClone(cells.getJSONObject(j + ""));
                cells.put(k + "", firstCellJson);
                String text = null == firstCellJson ? null : firstCellJson.getString("text");
                if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportConstant.CALC_FUNCTIONS)
                        .anyMatch(text.toUpperCase()::contains)) {
                    // Formula copies get their column references moved to the new column k by
                    // RenderUtil.
                    RenderUtil.shiftFormulaColumn(firstCellJson, k);
                }
            }
        }
        // 动态列之后的单元格顺延
        indexMap.forEach((k, v) -> {
            int rowIndex = index + k;
            String value = v.getString("text");
            if (OkConvertUtils.isNotEmpty(value) && Arrays.stream(ReportConstant.CALC_FUNCTIONS)
                    .anyMatch(value.toUpperCase()::contains)) {
                RenderUtil.shiftFormulaColumn(v, rowIndex);
            }
            cells.put(rowIndex + "", v);
        });
    }

    /**
     * 收集动态列结束列之后的单元格，key为相对结束列的偏移量
     *
     * @param cells cells
     * @return 偏移量与单元格的映射
     */
    private Map<Integer, JSONObject> collectTrailingCells(JSONObject cells) {
        // Keys are parsed as integers, so every key in cells must be numeric or parseInt throws
        // NumberFormatException. Offsets start at 1 for the column just after the range end.
        Map<Integer, JSONObject> indexMap = new HashMap<>();
        int endCol = getDynamicCellRange()[1];
        cells.forEach((key, value) -> {
            int col = Integer.parseInt(key);
            if (col > endCol) {
                indexMap.put(col - endCol, (JSONObject) value);
            }
        });
        return indexMap;
    }

    /**
     * 模板处理，处理内容包括数据字段、单元格合并、横向合并
     * 
     * @param columns columns 分组结果的列信息
     *
     */
    private String expandTemplate(RenderInfo renderInfo, Integer index, String dataSource,
                                  JSONObject row, List<Object> columns, JSONObject cRow, JSONObject nRow) {
        // 设置行ID
        org.jeecg.modules.jmreport.desreport.util.JimuRowIdUtil.setJimuRowId(row);
        // 动态列模板中所有属性
        JSONObject newRow = OkConvertUtils.jsonDeepClone(row);
        // Table 模板每一行的内容(key为列坐标索引)
        JSONObject rowCells = newRow.getJSONObject("cells");
        // 处理后新JSON, Json key为列坐标索引
        JSONObject newRowCells = new JSONObject(); 
        // i walks template columns and k walks output columns. collectEndCol ends up as the output
        // column of the last copy of the last dynamic cell.
        int collectEndCol = 0, i = 0, k = 0;
        List<JSONObject> collectAllEndCell = new ArrayList<>();
        // With no cells the maximum is -1 and the loop does not run.
        int maxCellIndex = rowCells.keySet().stream().mapToInt(Integer::parseInt).max().orElse(-1);
        // Keys may be sparse. The loop runs up to the highest key. Gaps advance k as well, so
        // relative spacing is kept.
        while (i <= maxCellIndex) {
            JSONObject cell = rowCells.getJSONObject(i + "");
            if (null == cell) {
                i++;
                k++;
                continue;
            }
            String text = cell.getString("text");
            String columnValStr = RegexMatches.extractGroup(text, 2);
            // Formula cells are only collected here. Their row index is added after the loop, once
            // collectEndCol is known.
            if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportConstant.CALC_FUNCTIONS)
                    .anyMatch(text.toUpperCase()::contains)) {
                // 收集公式单元格，稍后追加行索引
                collectAllEndCell.add(cell);
            }
            if (!getDynamicColumns().isEmpty()) {
                Map<String, List<String>> dataMap = collectRowKeyValues(columns);
                //找到动态列 
                if (i >= getDynamicCellRange()[0] && i <= getDynamicCellRange()[1]) {
                    List<String> joinValues = dataMap.get(columnValStr);
                    // Cells without grouped values either expand their group expression or repeat
                    // their own text once per dynamic column.
                    if (null == joinValues) {
                        if (RenderUtil.containsAny(text, ReportConstant.EXPRESSION_MARKERS)) {
                            joinValues = expandGroupExpressions(text, dataMap);
                        } else {
                            joinValues = new ArrayList<>();
                            for (int c = 0; c < getDynamicColumns().size(); c++) {
                                joinValues.add(text);
                            }
                        }
                    }
                    Iterator<String> iterator = joinValues.iterator();
                    k = i;
                    while (iterator.hasNext()) {
                        String joinValue = iterator.next();
                        if (OkConvertUtils.isNotEmpty(joinValue)) {
                            // 如果是表达式公式类型，不再需要重新拼接表达式
                            if (joinValue.startsWith("${")) {
                                cell.put("text", joinValue);
                            } else {
                                // Other values become "${dataSource.value}". jimu_row_id is built
                                // by replacing the column name inside the value, so _eastsales for
                                // column sales gives ${ds._eastjimu_row_id}.
                                cell.put("text", String.format(PLACEHOLDER_FORMAT, dataSource + "." + joinValue));
                                // 行ID跟随主字段取值
                                if (OkConvertUtils.isNotEmpty(columnValStr)) {
                                    cell.put("jimu_row_id", String.format(
                                            PLACEHOLDER_FORMAT, dataSource + "." + joinValue.replace(columnValStr, "jimu_row_id")));
                                }
                            }
                        }
                        newRowCells.put(k + "", cell);
                        // 下一个值放到下一组动态列
                        if (iterator.hasNext()) {
                            k += getDynamicColumns().size();
                            // Each further position gets its own deep copy, so later edits do not
                            // touch cells already stored. The last position keeps the object that
                            // is stored again after the loop.
                            cell = OkConvertUtils.jsonDeepClone(cell);
                        }
                    }
                    // 最终结束列，供其他列行合并处理使用
                    if (i == getDynamicCellRange()[1]) {
                        collectEndCol = k;
                    }
                } else {
                    // Outside the range, a cell whose column has grouped values shows only the
                    // first value. Other cells are left as they are, and without dynamic columns
                    // every cell passes through unchanged.
                    List<String> joinValues = dataMap.get(columnValStr);
                    if (null != joinValues && !joinValues.isEmpty()) {
                        cell.put("text",
                                String.format(PLACEHOLDER_FORMAT, dataSource + "." + joinValues.get(0)));
                    }
                }
            }
            newRowCells.put(k + "", cell);
            i++;
            k++;
        }
        // 给公式单元格追加({dataSource}_index+n)
        if (!collectAllEndCell.isEmpty()) {
            // Formula cells are the same objects stored in newRowCells, so applyRowIndex changes
            // the output in place.
            int finalCollectEndCol = collectEndCol;
            collectAllEndCell.forEach(jObj -> this.applyRowIndex(dataSource, jObj, finalCollectEndCol));
        }
        // 动态列拓展
        if (!getDynamicColumns().isEmpty()) {
            // Neighbouring rows are widened to match, using the final end column.
            this.replicateRowBlock(cRow, nRow, collectEndCol);
        }
        // Records how many extra blocks were added, or 0 when there are no dynamic columns.
        RenderUtil.updateDynamicRange(renderInfo, getDynamicCellRange(), getDynamicColumns().isEmpty() ? 0 : rowRepeatIndex(collectEndCol));
        newRow.put("cells", RenderUtil.sortCells(newRowCells));
        String rowStr = newRow.toJSONString();
        // The widened row is handed to renderRowString together with the row index, the dataset
        // name and the neighbouring rows.
        return renderRowString(rowStr, index, dataSource, cRow, nRow);
    }

    /**
     * Runs the inherited processRenderedRow on the rendered row, then passes its result to
     * mergeGroupCells.
     */
    @Override
    public JSONObject postRender(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer index) {
        JSONObject result = processRenderedRow(renderInfo, row);
        return mergeGroupCells(result);
    }

    /**
     * 针对纵向分组，匹配到JimuTable 对应结构
     */
    private static JSONObject mergeGroupCells(JSONObject rows) {
        // Walks each row's values and treats every JSONObject value as a cell map, scanned in its
        // iteration order.
        rows.values().stream().map(r -> (JSONObject) r).forEach(values -> values.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                JSONObject cells = (JSONObject) value;
                // A one-element array lets the lambda change the current root cell.
                JSONObject[] rootCell = {null};
                cells.forEach((colKey, v) -> {
                    JSONObject cell = (JSONObject) v;
                    if (OkConvertUtils.isNotEmpty(cell)) {
                        String text = cell.getString("text");
                        if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) { // 主导
                            // A cell whose text holds ^JCTS^ starts a run: everything up to and
                            // including the first marker is dropped, so x^JCTS^East becomes East.
                            // Any other non-blank text ends the run.
                            if (text.contains("^JCTS^")) {
                                // 剔除 ^JCTS^ 及之前的部分
                                cell.put("text",
                                        text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                rootCell[0] = cell;
                            } else if (null != rootCell[0]) {
                                // 不再跟随合并
                                rootCell[0] = null;
                            }
                        } else { // 被合并，增加合并信息
                            // A blank cell with aggregate "group" that follows a root widens the
                            // root by one column. Merge is set to [0,1] the first time, then [0,2]
                            // and so on, and the blank cell loses its own merge. Blank cells
                            // without that aggregate leave the run open.
                            String aggregate = cell.getString("aggregate");
                            boolean flag = OkConvertUtils.isNotEmpty(aggregate)
                                    && "group".equals(aggregate.toString());
                            // 判断被合并参数设置
                            if (flag && null != rootCell[0]) {
                                JSONArray merge = rootCell[0].getJSONArray("merge");
                                if (OkConvertUtils.isEmpty(merge)) {
                                    Integer[] mergeArray = {0, 1};
                                    rootCell[0].put("merge", mergeArray);
                                } else {
                                    Integer[] mergeArray = merge.toJavaObject(Integer[].class);
                                    // 只是横向合并次数发生变化
                                    mergeArray[1] += 1;
                                    rootCell[0].put("merge", mergeArray);
                                }
                                // 被合并单元格移除合并信息
                                cell.remove("merge");
                            }
                        }
                    }
                });
            }
        }));
        return rows;
    }

}
