/*
 * Renders reports whose cells read from more than one dataset and use no group( or dynamic(.
 * render reads the link definitions stored under "&dbLink&" in the report data list. For each cell
 * that refers to a sub-dataset linked to the main dataset, it rewrites the text to main.sub_field
 * and records which main fields form the lookup key; all other cells get dynamicMerge "1".
 * getListData then fills each main row from the "subData" map using those keys, turning one row
 * into several when more than one sub record matches. render must run before getListData on the
 * same thread.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

@Component("tableMultiDsRenderStrategy")
@Slf4j
public class TableMultiDsRenderStrategy extends TableRenderStrategy {

    /**
     * Joins the sub-dataset name and field name in usedSubFieldData keys; getListData splits them
     * apart again.
     */
    private static final String SEPARATOR = "@@#@@";

     //子表名@@#@@字段名 -> 子表关联的主表字段
    private ThreadLocal<Map<String, List<String>>> usedSubFieldData = new ThreadLocal<>();

    public Map<String, List<String>> getUsedSubFieldData() {
        return usedSubFieldData.get();
    }

    public void setUsedSubFieldData(Map<String, List<String>> usedSubFieldData) {
        this.usedSubFieldData.set(usedSubFieldData);
    }

    @Override
    public boolean canRender(RenderInfo info, JSONObject ds) {
        String dsJsonStr = ds.toJSONString();
        // Applies only when RenderUtil counts more than one dataset in the cell JSON and finds
        // neither function.
        return RenderUtil.countDataSets(dsJsonStr) > 1 &&
                RenderUtil.excludesFunctions(ds, "group(","dynamic(");
    }


    @Override
    public JSONObject render(RenderInfo info, JSONObject json, JSONObject ds, Integer dsSize) {
        JimuReport jimuReport = info.getReport();
        Map<String, Object> dataMaps = jimuReport.getDataList();
        // A new map for each render, so entries from an earlier report on the same thread are not
        // reused.
        setUsedSubFieldData(new HashMap<>());
        JSONObject cells = ds.getJSONObject("cells");
        String mainDataSet = RenderUtil.getDataSetExpression(cells).toString();
        String subMainName = extractMainName(mainDataSet);
        Object obj = dataMaps.get("&dbLink&");
        // Without link data the cells are returned unchanged and the map stays empty, so
        // getListData adds no sub fields.
        if(obj==null){
            return ds;
        }
        ArrayList<JimuReportLink> jimuReportLinks = (ArrayList<JimuReportLink>) obj;
        if(jimuReportLinks==null || jimuReportLinks.isEmpty()){
            return ds;
        }
        // Keeps links with a parameter whose "main" equals the main dataset name, ignoring case,
        // grouped by their "sub" name.
        Map<String,  List<JSONObject>> linkMap = jimuReportLinks.stream()
                .filter(link -> OkConvertUtils.isNotEmpty(link.getParameter()))
                .map(link -> JSONObject.parseObject(link.getParameter().toString()))
                .filter(data -> data.getString("main").equalsIgnoreCase(subMainName))
                .collect(Collectors.groupingBy(data -> data.getString("sub")));
        cells.forEach((cellKey, cellValue) -> {
            JSONObject cellJsonObject = (JSONObject) cellValue;
            String text = cellJsonObject.getString("text");
            String subName = parseDataSetName(text);
            if (linkMap.containsKey(subName)) {
                String fieldName = RegexMatches.getFieldName(text,2);
                String key = subName + SEPARATOR + fieldName;
                //记录子表关联的主表字段，用于在列表数据中拼接子表数据的键
                List<JSONObject> joinList = linkMap.get(subName);
                List<String> mainFieldList = new ArrayList<>();
                // Each join replaces mainFieldList, so the list stored is the mainField values of
                // the last link for this sub-dataset.
                for (JSONObject join : joinList) {
                    mainFieldList = join.getJSONArray("subReport").stream()
                            .filter(Objects::nonNull)
                            .map(o -> JSONObject.parseObject(o.toString()))
                            .map(s -> s.getString("mainField"))
                            .collect(Collectors.toList());
                }
                getUsedSubFieldData().put(key, mainFieldList);
                //子表字段改名为 主数据集.子表名_字段名
                String newText = text.replaceAll(subName+ "." + fieldName, subMainName + "." + key.replace(SEPARATOR, "_"));
                cellJsonObject.put("text", newText);
            }else{
                cellJsonObject.put("dynamicMerge", "1");
            }
        });
        return ds;
    }


    @Override
    public Object getListData(RenderInfo info, ReportDbInfo report){
        List<Map<String,Object>> list = report.getList();
        Map<String, Object> dataMaps = info.getReport().getDataList();
        Map<String, List<JSONObject>> subData= (Map<String, List<JSONObject>>) dataMaps.get("subData");
        List<Map<String, Object>> newList = new ArrayList<>();
        for (Map<String, Object> map : list) {
            List<Map<String, Object>> mapList = new ArrayList<>();
            mapList.add(map);
            // A JSON copy taken before any sub values are added, so the extra rows made below do
            // not carry sub fields from other entries.
            Map<String, Object> clone= JSONObject.parseObject(JSONObject.toJSONString(map), Map.class);
            for (Map.Entry<String, List<String>> entry : getUsedSubFieldData().entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                String[] split = key.split(SEPARATOR);
                String subName = split[0];
                String subField = split[1];
                Map<String, Object> objectMap = mapList.get(0);
                // The lookup key is the sub name followed by each main field value and "_", for
                // example "order" with id 7 gives "order7_".
                StringBuilder subKey = new StringBuilder(subName);
                for (String fieldStr : value) {
                    subKey.append(objectMap.get(fieldStr)).append("_");
                }
                List<JSONObject> subList = subData.get(subKey.toString());
                if(null!=subList&& !subList.isEmpty()){
                    // With several matching records, record i goes into row i and copies of the
                    // main row are added as needed; three records give the original row plus two
                    // copies.
                    if (subList.size()>1) {
                        for (int subCount = 0; subCount < subList.size(); subCount++) {
                            if(mapList.size()<=subCount){
                                Map<String, Object> newObjectMap = JSONObject.parseObject(JSONObject.toJSONString(clone), Map.class);
                                mapList.add(newObjectMap);
                            }
                            Map<String, Object> itemMap = mapList.get(subCount);
                            JSONObject jsonObject = subList.get(subCount);
                            itemMap.put(subName+ "_" + subField, jsonObject.getString(subField));
                        }
                    }else{
                        // A single match is written only into the first row.
                        JSONObject jsonObject = subList.get(0);
                        objectMap.put(subName+ "_" + subField, jsonObject.getString(subField));
                    }
                }
            }
            newList.addAll(mapList);
        }
        // An empty input leaves newList empty, and the original list is returned.
        if(!newList.isEmpty()){
            list= newList;
        }
        return list;
    }

    /**
     * Cuts the name at "_index", so "ds_index" gives "ds"; other names are returned as they are.
     */
    private String extractMainName(String json) {
        String subMainName = RegexMatches.getDataSetName(json, 1);
        if (OkConvertUtils.isNotEmpty(subMainName) && subMainName.contains("_index")) {
            subMainName = subMainName.substring(0, subMainName.indexOf("_index"));
        }
        return subMainName;
    }

    @Override
    protected boolean isSkipMerge() {
        return true;
    }

}
