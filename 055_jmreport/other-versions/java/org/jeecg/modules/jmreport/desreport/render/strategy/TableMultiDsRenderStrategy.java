/*
 * Rewrites a table row that mixes group/dynamic expressions from several data sets, so that every
 * cell reads from the master data set, and then widens the master rows to carry the extra values.
 * renderRow runs first on a thread and fills two ThreadLocal maps: linked sub fields with their
 * main join fields, and fields of unlinked data sets. buildResultList then reads both maps on the
 * same thread. It copies unlinked values in by row index and looks up linked sub rows by a key
 * built from the main fields. A main row with several matching sub rows is split into that many
 * rows.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

/**
 * 多数据集表格行渲染：行内同时含有 group/dynamic 表达式且引用多个数据集时，
 * 把联动子数据集和其它数据集的字段合并到主数据集的数据行中。
 */
@Slf4j
@Component("tableMultiDsRenderStrategy")
public class TableMultiDsRenderStrategy extends RenderStrategy {


    /**
     * 子数据集编码与字段名之间的分隔符
     */
    private static final String SUB_FIELD_SEPARATOR = "@@#@@";


    /**
     * 记录子数据集字段（子数据集编码 + 分隔符 + 字段名）与其关联的主数据字段
     */
    private ThreadLocal<Map<String,List<String>>> usedSubFieldData = new ThreadLocal<>();

    /**
     * Returns null on a thread where renderRow has not yet set the map.
     */
    public Map<String,List<String>> getUsedSubFieldData() {
       return usedSubFieldData.get();
    }

    public void setUsedSubFieldData(Map<String,List<String>> data) {
        usedSubFieldData.set(data);
    }

    /**
     * Captures the data set code and the field of a "${code.field}" reference, allowing spaces
     * inside the braces.
     */
    private static final Pattern DS_FIELD_PATTERN = Pattern.compile(
            "\\$\\{\\s*([A-Za-z_][\\w]*)\\.([A-Za-z_][\\w]*)\\s*}");

    /**
     * Per thread, maps each unlinked data set key to the fields that cells read from it, kept in
     * first-seen order; alignCellReferences fills it and buildResultList reads it.
     */
    private ThreadLocal<Map<String, Set<String>>> alignedFields = new ThreadLocal<>();


    /**
     * 将其它数据集的引用在单元格文本里换成统一的对齐key,并记录需要从别的数据集取值回填的字段
     * 例："${other.dept_code}" → "${master.other_dept_code}"
     */
    private void alignCellReferences(Map<String, Object> dataList, JSONObject currentRow, String masterDataSetKey, Set<String> linkedSubCodes) {
        // A fresh map is stored on every call, even when the method returns early, so
        // buildResultList never sees fields left over from an earlier row on this thread.
        Map<String, Set<String>> aligned = new HashMap<>();
        alignedFields.set(aligned);
        if(OkConvertUtils.isEmpty(masterDataSetKey)){
            return;
        }
        JSONObject cells = currentRow.getJSONObject("cells");
        if (cells == null) return;
        for (Object cellObj : cells.values()) {
            // Only JSON object cells are handled; other values are left unchanged.
            if (!(cellObj instanceof JSONObject cell)) continue;
            String text = cell.getString("text");
            if (OkConvertUtils.isEmpty(text) || !text.contains("${")) continue;
            Matcher m = DS_FIELD_PATTERN.matcher(text);
            StringBuffer sb = new StringBuffer();
            boolean changed = false;
            while (m.find()) {
                String dbCode = m.group(1);
                String field = m.group(2);
                String realCode = resolveDbCode(dataList, dbCode);
                // The master set and linked sub sets are skipped, so references that renderRow
                // already rewrote to the master key keep their text. The linked codes are stored
                // in lower case, so this test ignores case.
                if (realCode != null && !realCode.equalsIgnoreCase(masterDataSetKey) && !linkedSubCodes.contains(realCode.toLowerCase())) {
                    aligned.computeIfAbsent(realCode, k -> new LinkedHashSet<>()).add(field);
                    // For example, with master "emp", "${dept.name}" becomes "${emp.dept_name}",
                    // and buildResultList later fills the "dept_name" key.
                    m.appendReplacement(sb, Matcher.quoteReplacement("${" + masterDataSetKey + "." + realCode + "_" + field + "}"));
                    changed = true;
                } else {
                    // Unmatched references are written back as they were, so appendTail and the
                    // later put keep the rest of the text intact.
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                }
            }
            m.appendTail(sb);
            if (changed) cell.put("text", sb.toString());
        }
    }

    /**
     * 把dbCode解析成dataList真实键（兼容大小写）。是数据集且列表不为null返回真实键，否则返回null。
     */
    private String resolveDbCode(Map<String, Object> dataList, String dbCode) {
        // An exact key match is tried first; the loop below is used only when it fails, and it
        // returns the first key that matches when case is ignored.
        if (dataList.get(dbCode) instanceof ReportDbInfo) {
            return ((ReportDbInfo) dataList.get(dbCode)).getList() != null ? dbCode : null;
        }
        for (Map.Entry<String, Object> entry : dataList.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(dbCode)
                    && entry.getValue() instanceof ReportDbInfo) {
                return ((ReportDbInfo) entry.getValue()).getList() != null ? entry.getKey() : null;
            }
        }
        return null;
    }

    @Override
    public boolean supports(RenderInfo renderInfo,JSONObject row){
        // A row qualifies only when it references more than one data set and uses at least one
        // group( or dynamic( expression.
        int i = RenderUtil.countDbCodes(row.toJSONString());
        if(i > 1 && RenderUtil.containsExpressions(row,"group(","dynamic(")){
            return true;
        }
        return false;
    }


    @Override
    protected boolean allowsMultiDataSet() {
        return true;
    }

    @Override
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        Map<String, Object> dataList = renderInfo.getReport().getDataList();

        // Resets the sub-field map for this row; buildResultList reads it without a null check, so
        // this must run first.
        setUsedSubFieldData(new HashMap<>());
        JSONObject sortedCells = RenderUtil.sortCells(currentRow.getJSONObject("cells"));
        // The cells are sorted first so that the master key comes from the first reference in cell
        // order.
        String masterDataSetKey = extractMasterKey(sortedCells.toString());
        ArrayList<JimuReportLink> dbLinks = (ArrayList<JimuReportLink>) dataList.get("&dbLink&");
        Set<String> linkedSubCodes = new HashSet<>();
        if(null != dbLinks && !dbLinks.isEmpty()){
             // Keeps only links whose "main" matches the master key when case is ignored, grouped
             // by their "sub" code. The grouping keys keep their original case, so the containsKey
             // test below is case-sensitive.
             Map<String,List<JSONObject>> linkDatas = dbLinks.stream()
                    .filter(link -> OkConvertUtils.isNotEmpty(link.getParameter()))
                    .map(link -> JSONObject.parseObject(link.getParameter().toString()))
                    .filter(p -> p.getString("main").equalsIgnoreCase(masterDataSetKey))
                    .collect(Collectors.groupingBy(p -> p.getString("sub")));
            linkDatas.keySet().forEach(k -> linkedSubCodes.add(k.toLowerCase()));
            JSONObject cells = currentRow.getJSONObject("cells");
            cells.forEach((k,v)->{
                String text = ((JSONObject)v).getString("text");
                String subDbCode = extractDbCode(text);
                // Cells whose data set is not a linked sub are marked with dynamicMerge "1"
                // instead of being rewritten.
                if(linkDatas.containsKey(subDbCode)){
                    String subField = RegexMatches.extractGroup(text, 2);
                    String newSubField = subDbCode + SUB_FIELD_SEPARATOR + subField;
                    List<JSONObject> linkData = linkDatas.get(subDbCode);
                    List<String>  refMasterFields = new ArrayList<>();
                    // Each pass replaces refMasterFields, so the mainField list of the last link
                    // in the group is the one stored.
                    for(JSONObject parameter : linkData){
                        JSONArray subReport = parameter.getJSONArray("subReport");
                        refMasterFields =  subReport.stream()
                                .filter(Objects::nonNull)
                                .map(o-> JSONObject.parseObject(o.toString()))
                                .map(o->o.getString("mainField")).collect(Collectors.toList());
                    }
                    getUsedSubFieldData().put(newSubField,refMasterFields);
                    // For example, "${dept.name}" with master "emp" becomes "${emp.dept_name}",
                    // matching the key buildResultList writes into each row.
                    String newText = text.replaceAll(subDbCode + "." + subField,
                            masterDataSetKey+"." + newSubField.replace(SUB_FIELD_SEPARATOR, "_"));
                    ((JSONObject) v).put("text",newText);
                }else{
                    ((JSONObject)v).put("dynamicMerge","1");
                }
            });
        }
        // Runs after the sub-link rewrite, so the references already moved to the master key
        // resolve to the master and are not aligned again.
        alignCellReferences(dataList, currentRow, masterDataSetKey, linkedSubCodes);
        return currentRow;
    }

    @Override
    public Object buildResultList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List<Map<String,Object>> datas = (List<Map<String,Object>>)reportDbInfo.getList();
        Map<String, Object> dataList = renderInfo.getReport().getDataList();
        Map<String, List<JSONObject>> allSubDatas = (Map<String, List<JSONObject>>) dataList.get("subData");
        // Comes from the renderRow call on this same thread.
        Map<String, Set<String>> aligned = alignedFields.get();
        if (datas != null && aligned != null && !aligned.isEmpty()) {
            for (Map.Entry<String, Set<String>> entry : aligned.entrySet()) {
                ReportDbInfo otherDb = (ReportDbInfo) dataList.get(entry.getKey());
                List<Map<String, Object>> otherList = otherDb == null ? null : otherDb.getList();
                for (int i = 0; i < datas.size(); i++) {
                    // Rows are paired by position only. When the other list is shorter or missing,
                    // the extra master rows get "" for these fields.
                    Map<String, Object> otherRow = (otherList != null && i < otherList.size()) ? otherList.get(i) : null;
                    for (String field : entry.getValue()) {
                        Object value = otherRow == null ? null : otherRow.get(field);
                        datas.get(i).put(entry.getKey() + "_" + field, value == null ? "" : value);
                    }
                }
            }
        }
        List<Map<String,Object>> newDatas = new ArrayList<>();
        for(Map<String,Object> data:datas){
            List<Map<String,Object>> tempDatas = new ArrayList<>();
            tempDatas.add(data);
            // A deep copy made through a JSON round trip, taken before any sub values are added.
            // Copies made from it for extra rows hold only the original fields.
            Map<String,Object> originData = JSONObject.parseObject(JSONObject.toJSONString(data), Map.class);
            for(Map.Entry<String, List<String>> entry:getUsedSubFieldData().entrySet()){
                String newSubField = entry.getKey();
                List<String> mainFields = entry.getValue();
                String[] split = newSubField.split(SUB_FIELD_SEPARATOR);
                String subDbCode = split[0];
                String subField = split[1];
                // Index 0 is always the original row object, so a single sub value is written
                // straight into the master row.
                data = tempDatas.get(0);
                // The key is the sub code followed by each main field value and "_", preferring
                // the _dictValue entry. Example: "emp" with dept_id 10 gives "emp10_". A null or
                // absent main field gives "null", as the sub data set's key does.
                StringBuilder subDataKey = new StringBuilder(subDbCode);
                for(String s:mainFields){
                    if(data.containsKey(s + "_dictValue")){
                        subDataKey.append(data.get(s + "_dictValue").toString()).append("_");
                    }else{
                        subDataKey.append(data.get(s)).append("_");
                    }
                }
                List<JSONObject> subDatas = allSubDatas.get(subDataKey.toString());
                if(null != subDatas && !subDatas.isEmpty()){
                    // Several matching sub rows split the main row. For example, key "emp10_" with
                    // 3 sub rows gives 3 rows, and row i gets emp_name from sub row i.
                    if(subDatas.size()>1){
                        for(int i = 0; i<subDatas.size(); i++){
                            // Rows are added only up to the largest sub list seen so far, so two
                            // sub fields with 2 and 3 matches give 3 rows, and the third has no
                            // value for the first field.
                            if(tempDatas.size() <=i ){
                                tempDatas.add(JSONObject.parseObject(JSONObject.toJSONString(originData), Map.class));
                            }
                            Map<String,Object> newData = tempDatas.get(i);
                            JSONObject subObj = subDatas.get(i);
                            newData.put(subDbCode + "_" + subField, subObj.getString(subField));
                        }
                    }else{
                        JSONObject subObj = subDatas.get(0);
                        data.put(subDbCode + "_" + subField, subObj.getString(subField));
                    }
                }
            }
            newDatas.addAll(tempDatas);
        }
        // Only an empty datas list gives an empty newDatas, so in that case the original list is
        // returned as it is.
        if(!newDatas.isEmpty()){
            datas = newDatas;
        }
        return datas;
    }

    private String extractMasterKey(String text) {
        String key = RegexMatches.extractGroupOrSplit(text, 1);
        // Removes everything from "_index" onward; for example, "emp_index" becomes "emp".
        if (OkConvertUtils.isNotEmpty(key) && key.contains("_index")) {
            key = key.substring(0, key.indexOf("_index"));
        }
        return key;
    }
}
