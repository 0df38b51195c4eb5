/*
 * Expands a template row bound to a dataset into one output row per record. render finds the
 * dataset named in the row, takes its records from getRenderData, which a subclass may reshape,
 * and fills a FreeMarker template from buildTemplate keyed by row number. It then parses the
 * result in key order and renumbers the rows. afterRender runs collectMerges, which makes runs of
 * equal-text group or dynamicMerge cells merge downward and passes those merges to RenderInfo.
 * calculateAggregate computes SUM, MAX, MIN, AVERAGE or COUNT over a record list for the group
 * strategy's subtotals.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.constant.FormulaConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.AggregateColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler2;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.jeecg.modules.jmreport.desreport.util.ReportDataUtil2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableRenderStrategy")
public class TableRenderStrategy implements RenderHandler2 {

    private static final Logger logger = LoggerFactory.getLogger(TableRenderStrategy.class);

    @Override
    public boolean supports(JSONObject type) {
        return RenderUtil.containsKeywords(type, new String[]{"${"}, new String[]{"group("});
    }

    /**
     * 拼装JSON的freemarker模板
     */
    @Override
    public String buildTemplate(String elementStr, Integer lines, String listName, JSONObject properties, JSONObject json) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(String.format("<#list list as %s>", listName));
        // 行号为当前下标加上起始行
        sb.append(String.format("\"${%s_index+%s}\":", listName, lines));
        sb.append(elementStr);
        sb.append(String.format("<#if %s_has_next>,</#if>", listName));
        sb.append("</#list>");
        sb.append("}");
        return sb.toString();
    }

    /**
     * @param renderInfo 渲染信息
     * @param viewData   行数据
     * @param viewType   当前行配置
     * @param line       当前行号
     * @param row        起始行号
     * @return 渲染结果，无数据集名称时返回 null
     */
    @Override
    public JSONObject render(RenderInfo renderInfo, JSONObject viewData, JSONObject viewType, Integer line, Integer row) {
        Map<String, Object> renderData = renderInfo.getReport().getDataList();
        String str = viewType.toString();
        // freemarker参数
        Map<String, Object> params = new HashMap<>(5);

        // 数据集名称
        String listName = getListName(str);
        JSONObject properties = (JSONObject) viewData.get(line - 1);

        // A row with no dataset name returns null; a named dataset that isn't loaded returns the
        // row config unrendered.
        if (ObjectUtil.isEmpty((Object) listName)) {
            return null;
        }
        ReportDbInfo data = (ReportDbInfo) renderData.get(listName);
        if (ObjectUtil.isEmpty(data)) {
            return viewType;
        }
        // For the group strategy this returns the sorted rows with subtotal rows inserted.
        Object resultLst = getRenderData(renderInfo, data);
        // 数据集合放入list
        params.put("list", resultLst);
        JSONObject result = RenderUtil.replaceCellExpressions(viewType, Boolean.valueOf(true),
                (k, v) -> FormatUtils.formatRowIndex(v, String.format("${%s_index+%s}", listName, "%s")),
                FormulaConstants.formulaFunctions);

        ReportDataUtil2.setJimuRowId(result);
        // 拿到参数进行free marker
        String jsonString = FreeMarkerUtils.renderTemplate(buildTemplate(result.toString(), row, listName, result, properties), params);
        JSONObject json = null;
        try {
            // OrderedField keeps the template order, which the renumbering loop relies on to take
            // the first entry as the start row.
            json = JSONObject.parseObject(jsonString, Feature.OrderedField);
        } catch (JSONException e) {
            // The retry with escaped backslashes happens only when a backslash appears after the
            // first character; any other parse error is rethrown as JimuReportException.
            if (jsonString.indexOf("\\") > 0) {
                json = JSONObject.parseObject(FormatUtils.escapeBackslash(jsonString), Feature.OrderedField);
            } else {
                throw new JimuReportException(e.getMessage());
            }
        }

        // 序号
        JSONObject cellObject = new JSONObject(true);
        // The first JSONObject entry fixes the start, or 0 if the first entry is not one. Each
        // later row gets the previous number plus one plus merge[0] of the first cell in its own
        // cells that has a merge. Example: keys 3, 4, 5, where row 4 has merge [2, 0], become 3,
        // 6, 7.
        Integer rowIndex = 0;
        if (ObjectUtil.isNotEmpty(json)) {
            int i = 0;
            for (Map.Entry<String, Object> entity : json.entrySet()) {
                // key 存的是行序号是1,2,3,4
                Object value = entity.getValue();
                if (value instanceof JSONObject) {
                    String index = entity.getKey().toString();
                    if (i == 0) {
                        rowIndex = Integer.parseInt(index);
                    }
                    // 校正序号 如果合并就加合并数
                    // 1、先获取merge
                    JSONObject rowData = (JSONObject) value;
                    JSONObject cells = rowData.getJSONObject("cells");
                    for (Map.Entry<String, Object> _entity : cells.entrySet()) {
                        JSONObject cell = (JSONObject) _entity.getValue();
                        if (ObjectUtil.isNotEmpty(cell)) {
                            //校正合并数
                            JSONArray merge = cell.getJSONArray("merge");
                            if (ObjectUtil.isNotEmpty(merge)) {
                                Integer merges = Integer.parseInt(merge.get(0).toString());
                                if (merges > 0 && i > 0) {
                                    rowIndex += merges;
                                }
                                break;
                            }
                        }
                    }
                    // 非首行行号递增
                    if (i > 0) {
                        rowIndex++;
                    }
                    // 放入行号
                    cellObject.put(rowIndex + "", rowData);
                }
                i++;
            }
        }
        // 后置处理
        afterRender(renderInfo, result, cellObject, row);
        return cellObject;

    }

    @Override
    public Object getRenderData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * 收集纵向合并单元格信息
     */
    public JSONObject collectMerges(RenderInfo renderInfo, JSONObject data) {
        // Maps a merge key to the cell heading a vertical run. A group or dynamicMerge cell's key
        // is the texts of all such cells from the row start through it, each followed by a colon:
        // texts N then X give N: and N:X:. A cell merges down only when every mergeable cell to
        // its left matched too.
        HashMap<String, JSONObject> chatcherdMergeInfos = new HashMap<String, JSONObject>(5);
        // 上一行与当前行出现过的合并键
        Set<String> prevKeys = new HashSet<>();
        Set<String> curKeys = new HashSet<>();

        for (Map.Entry<String, Object> entity : data.entrySet()) {
            String key = entity.getKey().toString();
            // prevKeys holds only the previous row's keys, so a run continues across adjacent rows
            // only.
            prevKeys = curKeys;
            curKeys = new HashSet<>();
            JSONObject value = (JSONObject) entity.getValue();
            // 先复制value，遍历副本
            for (Map.Entry<String, Object> _entity : value.entrySet()) {
                Object _value = _entity.getValue();
                JSONObject cells = new JSONObject();
                if (_value instanceof JSONObject) {
                    JSONObject editJSONObject = RenderUtil.copyJson((JSONObject) _value);
                    String cellIndex = "";
                    for (Map.Entry<String, Object> _$entity : editJSONObject.entrySet()) {
                        String colIndex = _$entity.getKey().toString();
                        JSONObject _$value = (JSONObject) _$entity.getValue();
                        if (ObjectUtil.isNotEmpty(_$value)) {
                            String text = _$value.getString("text");
                            String dynamicMerge = _$value.getString("dynamicMerge");
                            String aggregate = _$value.getString("aggregate");
                            //分组横向合并
                            boolean isGroupMerge = ObjectUtil.isNotEmpty((Object) aggregate) && "group".equals(aggregate.toString());
                            // 普通格式
                            if (!isGroupMerge && !ObjectUtil.isNotEmpty((Object) dynamicMerge)) {
                                cells.put(colIndex, _$value);
                                continue;
                            }
                            cellIndex += text + ":";
                            // 上一行没有相同键时，旧的合并信息另存，不再与当前格合并
                            if (chatcherdMergeInfos.containsKey(cellIndex) && !prevKeys.contains(cellIndex)) {
                                // A cached key that the previous row lacked marks a finished run;
                                // it is moved to key#row so that it stays in the map passed to
                                // buildMerges, and the same text further down starts a new run.
                                chatcherdMergeInfos.put(cellIndex + "#" + key, chatcherdMergeInfos.remove(cellIndex));
                            }
                            curKeys.add(cellIndex);
                            JSONObject merges = mergeCell(renderInfo, chatcherdMergeInfos, _$value, cellIndex, colIndex, key);
                            if (ObjectUtil.isNotEmpty(merges)) {
                                cells.put(colIndex, merges);
                            }
                        }
                    }
                    value.put("cells", cells);
                }
            }
            //处理data里面的每一个集合的cell属性
            data.put(key, value);
        }
        renderInfo.addMerges(RenderUtil.buildMerges(chatcherdMergeInfos));
        return data;
    }

    /**
     * The first cell with a key is cached and returned, so the same object sits in the cache and
     * in its row's output. Later matches edit that head cell in place, setting merge [1, 0] and
     * then raising merge[0], and they record the latest row and column. Example: N in rows 3, 4
     * and 5 leaves the row-3 cell with merge [2, 0] and rowIndex 5. Matching cells return null and
     * are left out of their row.
     */
    private JSONObject mergeCell(RenderInfo renderInfo, Map<String, JSONObject> chatcherdMergeInfos, JSONObject value, String cellIndex, String colIndex, String rowIndex) {
        // 合并的缓存数据
        JSONObject currentMergeInfo = chatcherdMergeInfos.get(cellIndex);
        // 缓存值存在时累加合并数，否则写到缓存数据
        if (ObjectUtil.isNotEmpty(currentMergeInfo)) {
            JSONArray merge = currentMergeInfo.getJSONArray("merge");
            // 列下标
            currentMergeInfo.put("cellIndex", colIndex);
            // 行下标
            currentMergeInfo.put("rowIndex", rowIndex);
            if (ObjectUtil.isEmpty(merge)) {
                currentMergeInfo.put("merge", new Integer[]{1, 0});
                chatcherdMergeInfos.put(cellIndex, currentMergeInfo);
            } else {
                //添加纵合并
                Integer[] sValue = merge.toArray(new Integer[]{});
                sValue[0] = sValue[0] + 1;
                currentMergeInfo.put("merge", sValue);
                chatcherdMergeInfos.putIfAbsent(cellIndex, currentMergeInfo);
                // 后面的格子删除数据
                value.clear();
            }
            return null;
        } else {
            chatcherdMergeInfos.put(cellIndex, value);
            return value;
        }
    }

    /**
     * 聚合值
     *
     * @param data   聚合列配置
     * @param data1  参与计算的数据
     * @param col    当前聚合列
     * @param suffix 字段名后缀
     */
    public Object calculateAggregate(List<AggregateColumn> data, List<Map<String, Object>> data1, AggregateColumn col, String suffix) {
        Number result = null;
        // Null when no aggregate is configured or the function name is empty or -1; an
        // unrecognised name gives 0.
        if (ObjectUtil.isNotEmpty(data) && ObjectUtil.isNotEmpty((Object) col.getFuncName())) {
            if (!"-1".equals(col.getFuncName())) {
                result = new BigDecimal("0");
                String f = "=" + col.getFuncName();
                Integer decimalPlaces = col.getDecimalPlaces();
                if ("=SUM".equals(f)) {
                    // Values come from fieldName + suffix, empty ones count as 0, and non-numeric
                    // text makes parseDouble throw. decimalPlaces is unboxed, so it must be set.
                    // Example: 1.005 and 2 with two places sum to 3.005, which rounds half up to
                    // 3.01.
                    BigDecimal sum = data1.stream().map(j -> BigDecimal.valueOf(Double.parseDouble(ObjectUtil.isNotEmpty(j.get(col.getFieldName() + suffix)) ? j.get(col.getFieldName() + suffix).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                    //按配置的小数位四舍五入
                    result = sum.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                }
                if ("=MAX".equals(f)) {
                    // On an empty data1, MAX and MIN throw NoSuchElementException from getAsDouble,
                    // AVERAGE throws ArithmeticException, while SUM gives 0.
                    Double max = data1.stream().mapToDouble(j -> Double.parseDouble(ObjectUtil.isNotEmpty(j.get(col.getFieldName() + suffix)) ? j.get(col.getFieldName() + suffix).toString() : "0")).max().getAsDouble();
                    result = BigDecimal.valueOf(max).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                }
                if ("=MIN".equals(f)) {
                    Double min = data1.stream().mapToDouble(j -> Double.parseDouble(ObjectUtil.isNotEmpty(j.get(col.getFieldName() + suffix)) ? j.get(col.getFieldName() + suffix).toString() : "0")).min().getAsDouble();
                    result = BigDecimal.valueOf(min).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                }
                if ("=AVERAGE".equals(f)) {
                    BigDecimal sum = data1.stream().map(j -> BigDecimal.valueOf(Double.parseDouble(ObjectUtil.isNotEmpty(j.get(col.getFieldName() + suffix)) ? j.get(col.getFieldName() + suffix).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Values 1 and 2 with 0 places give 1.5, which rounds to 2.
                    result = sum.divide(BigDecimal.valueOf(data1.size()), decimalPlaces, BigDecimal.ROUND_HALF_UP);
                }
                //计数返回记录条数
                if ("=COUNT".equals(f)) {
                    // Counts every row in data1, including rows whose field is empty.
                    result = data1.size();
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject afterRender(RenderInfo renderData, JSONObject viewType, JSONObject viewTypeCopy,
                                  Integer dataRowIndex) {
        // Returns the same row map it was given, with its cells rewritten in place.
        return collectMerges(renderData, viewTypeCopy);
    }
}
