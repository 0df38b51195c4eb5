/*
 * Renders a table row whose cells draw on more than one data set and carry no group or dynamic
 * marker. handleRow finds the master data set and follows the report's link definitions to each
 * linked sub data set the row uses. It rewrites those cells to a master-side field named sub_field
 * and records in a ThreadLocal map which master fields key each sub field. loadData reads that map
 * on the same thread, looks up the matching sub rows for every master row and copies their values
 * in. It adds extra master rows when several sub rows match.
 */
package org.jeecg.modules.jmreport.desreport.render.loop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 多数据集的表格策略
 */
@Component(value="tableMultiDsRenderStrategy")
public class TableMultiDsRenderStrategy extends TableRenderStrategy {
    private final static Logger logger = LoggerFactory.getLogger(TableMultiDsRenderStrategy.class);

    /**
     * The separator joins sub data set code and field in the map keys so loadData can split them
     * apart again.
     */
    private static final String KEY_SEPARATOR = "@@#@@";
    private ThreadLocal<Map<String, List<String>>> usedSubFieldData = new ThreadLocal<>();

    public Map<String, List<String>> getUsedSubFieldData() {
        return this.usedSubFieldData.get();
    }

    public void setUsedSubFieldData(Map<String, List<String>> usedSubFieldData) {
        this.usedSubFieldData.set(usedSubFieldData);
    }

    @Override
    public boolean accepts(RenderInfo renderInfo, JSONObject row) {
        // 包含多个数据集，且不含分组和动态标记
        int i = RenderUtil.countDataSets(row.toJSONString());
        return i > 1 && RenderUtil.hasNoExcludedText(row, "group(", "dynamic(");
    }

    @Override
    public JSONObject handleRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        Map<String, Object> dataList = renderInfo.getReport().getDataList();
        // A fresh map on each call keeps sub fields recorded for an earlier row out of this one.
        this.setUsedSubFieldData(new HashMap<>());

        JSONObject sortedCells = RenderUtil.sortCellsByIndex(currentRow.getJSONObject("cells"));
        // The master data set is taken from the first data set reference found in the cells sorted
        // by index.
        String masterDataSetKey = this.extractDataSetKey((sortedCells.toString()));
        ArrayList<JimuReportLink> dbLinks = (ArrayList<JimuReportLink>)dataList.get("&dbLink&");
        if(null != dbLinks && !dbLinks.isEmpty()){
            // Only links with a parameter whose main equals the master key, ignoring case, are
            // kept, grouped by their sub data set code.
            Map<String, List<JSONObject>> linkDatas = dbLinks.stream()
                    .filter(link -> OkConvertUtils.isNotEmpty(link.getParameter()))
                    .map(link -> JSONObject.parseObject(link.getParameter().toString()))
                    .filter(p -> p.getString("main").equalsIgnoreCase(masterDataSetKey))
                    .collect(Collectors.groupingBy(p -> p.getString("sub")));

            JSONObject cells = currentRow.getJSONObject("cells");
            cells.forEach((cellKey, cell)->{
                String text = ((JSONObject)cell).getString("text");
                String subDbCode = stripIndex(text);

                // Cells whose data set has no link to the master get dynamicMerge "1" instead of a
                // rewrite.
                if(linkDatas.containsKey(subDbCode)){

                    String subField = RegexMatches.extractGroup(text,2);
                    // 子报表带主数据
                    String newSubField = subDbCode + KEY_SEPARATOR + subField;

                    List<JSONObject> linkData = linkDatas.get(subDbCode);
                    List<String> refMasterFields = new ArrayList<>();
                    // Each pass replaces refMasterFields, so when several links share a sub data
                    // set only the last link's mainField list is kept.
                    for (JSONObject parameter : linkData) {
                        JSONArray subReport = parameter.getJSONArray("subReport");
                        refMasterFields = subReport.stream().filter(Objects::nonNull).map(o2->JSONObject.parseObject(o2.toString())).map(o2->o2.getString("mainField")).collect(Collectors.toList());
                    }
                    this.getUsedSubFieldData().put(newSubField, refMasterFields);

                    // For example, with master "main" a reference sub.name becomes main.sub_name,
                    // the same key loadData fills as sub_name in each row.
                    String newText = text.replaceAll(subDbCode + "." + subField, masterDataSetKey+"."+newSubField.replace(KEY_SEPARATOR,"_"));
                    ((JSONObject)cell).put("text", newText);
                }else{
                    ((JSONObject)cell).put("dynamicMerge","1");
                }
            });
        }
        return currentRow;
    }

    @Override
    public Object loadData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List datas = reportDbInfo.getList();
        Map<String, Object> dataList = renderInfo.getReport().getDataList();
        Map<String, List<JSONObject>> allSubDatas = (Map<String, List<JSONObject>>) dataList.get("subData");
        List<Map> newDatas = new ArrayList<>();
        for (Map data : (List<Map>)datas) {
            List<Map> expandedRows = new ArrayList<>();
            expandedRows.add(data);
            // originData is a JSON round-trip copy taken before any sub values are added, and
            // serves as the template for extra rows.
            Map originData = JSONObject.parseObject(JSONObject.toJSONString(data), Map.class);
            for(Map.Entry<String, List<String>> entry:this.getUsedSubFieldData().entrySet()){
                String newSubField = entry.getKey();
                List<String> mainFields = entry.getValue();
                String[] split = newSubField.split(KEY_SEPARATOR);
                String subDbCode = split[0];
                String subField = split[1];

                // data always points to the first expanded row, which is the master row itself.
                data = expandedRows.get(0);

                // The lookup key is the sub code followed by each main field value and "_",
                // preferring the _dictValue variant. For example, sub "order" with id 7 gives
                // "order7_".
                StringBuilder subDataKey = new StringBuilder(subDbCode);
                for(String s : mainFields){
                    if(data.containsKey(s+"_dictValue")){
                        subDataKey.append(data.get(s+"_dictValue").toString()).append("_");
                    }else{
                        subDataKey.append(data.get(s)).append("_");
                    }
                }

                List<JSONObject> subDatas = allSubDatas.get(subDataKey.toString());
                // 没有对应的子表数据则跳过
                if(null == subDatas || subDatas.isEmpty()){
                    continue;
                }

                // Several sub rows expand the master into that many rows, one sub value per row.
                // expandedRows is shared across entries and grows only as needed.
                if(subDatas.size()>1){
                    // Row i receives the i-th sub value. Missing rows are added as copies of
                    // originData, so they lack sub values set by earlier entries.
                    for(int i = 0; i<subDatas.size();i++){
                        if(expandedRows.size()<=i){
                            expandedRows.add(JSONObject.parseObject(JSONObject.toJSONString(originData), Map.class));
                        }
                        Map newData = expandedRows.get(i);
                        JSONObject subObj = subDatas.get(i);
                        newData.put(subDbCode+"_"+subField, subObj.getString(subField));
                    }
                }else{
                    // A single sub row fills only the first expanded row.
                    JSONObject subObj = subDatas.get(0);
                    data.put(subDbCode+"_"+subField, subObj.getString(subField));
                }
            }
            newDatas.addAll(expandedRows);
        }
        // With no master rows, newDatas stays empty and the original list is returned.
        if(!newDatas.isEmpty()){
            datas = newDatas;
        }
        return datas;
    }

    /**
     * 提取数据集编码（去掉 _index 后缀）
     *
     * @param text 单元格文本
     * @return 数据集编码
     */
    private String extractDataSetKey(String text) {
        // For example, a first group "order_index" gives "order", and a key without _index is
        // returned unchanged.
        String key = RegexMatches.extractGroup(text, 1);
        if (OkConvertUtils.isNotEmpty(key) && key.contains("_index")){
            key = key.substring(0, key.indexOf("_index"));
        }
        return key;
    }

    @Override
    protected boolean isRowMergeEnabled() {
        return true;
    }
}
