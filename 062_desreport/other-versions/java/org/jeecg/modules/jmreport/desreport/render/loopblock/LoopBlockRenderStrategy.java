/*
 * Expands report loop blocks: for each block listed in the render info, the block's template rows
 * are repeated once per data record, and the rows shift down to make room. render looks up each
 * block's data source and, when linked sub lists exist, finds the sub rows and splits each main
 * record into copies whose sub lists fit the reserved rows. When a block repeats sideways
 * (loopTime above 1), render also merges every loopTime records into one. buildTemplate then turns
 * the block's rows into a FreeMarker template that yields a JSON object of row index to row.
 * mergeRows sorts the blocks by start row and splices the rendered rows in among the other rows,
 * shifting each later row by the extra rows already added.
 */
package org.jeecg.modules.jmreport.desreport.render.loopblock;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jeecg.modules.jmreport.common.util.CommonUtil;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring component registered under a fixed bean name, used as a render handler for sheets that
 * define loop blocks.
 */
@Component("loopBlockRenderStrategy")
public class LoopBlockRenderStrategy implements RenderHandler {
    private static final Logger LOG = LoggerFactory.getLogger(LoopBlockRenderStrategy.class);

    /**
     * Key under which each sub-list entry keeps an int array of two items: the sub's first and
     * last template row.
     */
    public static final String SUB_BEGIN_END_ROW = "subBeginEndRow"; 
    public static final String ENCODED_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";


    /**
     * Applies only when the render info carries at least one loop block.
     */
    @Override
    public boolean supports(RenderInfo ri, JSONObject rows) {
        return CommonUtil.isNotEmpty(ri.getLoopBlockList());
    }

    
    /**
     * Builds a FreeMarker template that, rendered with a "list" of records, gives one JSON object
     * whose keys are absolute row numbers and whose values hold the block's cells and height. Each
     * record writes a copy of rows sri..eri. A sub row is wrapped in an inner list so that each
     * sub item gets its own row.
     */
    private String buildTemplate(JSONObject loopBlock, JSONObject rows, Integer sri, Integer eri, List<Map<String,Object>> subList) {
        // Height of the block in template rows, used as the row step between records.
        Integer len = eri - sri + 1;
        Integer sci = loopBlock.getInteger("sci");
        Integer eci = loopBlock.getInteger("eci");
        
        // A missing loopTime means the columns are not repeated sideways.
        Integer loopTime = CommonUtil.defaultIfNull(loopBlock.getInteger("loopTime"), 1);
        
        StringBuilder builder = new StringBuilder();
        String db = loopBlock.getString("db");
        builder.append("{");
        // Outer loop over the records; FreeMarker's db_index and db_has_next come from this loop
        // variable.
        builder.append(String.format("<#list list as %s>", db));
        boolean hasSub = false;
        String subSize = "";
        String subRlt = "";
        int currentRow = sri;
        // tempRow follows the row position counted in sub begin/end rows, which can run ahead of i
        // once a sub range has been passed.
        int tempRow = currentRow;
        for (int i = sri; i <= eri; i++) {
            boolean isSub = false;
            for (Map<String, Object> entryMap : subList) {
                int[] beginEndRow = (int[]) entryMap.get(SUB_BEGIN_END_ROW);
                // A sub matches when its begin row equals the current tracked row; -1 ranges (sub
                // text not found) never match.
                if (null != beginEndRow && tempRow == beginEndRow[0]) {
                    String sub = (String) entryMap.get("sub");
                    builder.append(String.format("<#list %s as %s>", db+"."+sub+"List", sub));
                    // Row key for a sub item: record offset plus the row's position in the block
                    // plus the item index plus the sizes of earlier subs of the same record.
                    // Example: db d, sub s, len 4, sri 2, i=3 give "${(d_index*4)+2+1+(s_index)}".
                    builder.append(String.format("\"${(%s_index*%s)+%s+%s+(%s_index)%s}\":", db, len, sri, i-sri, sub, subRlt));
                    isSub = true;
                    hasSub = true;
                    // Later rows of this record are pushed down by this sub's subDataSize, or by 0
                    // when that field is absent.
                    subRlt=subRlt+String.format("+%s.%ssubDataSize?default(0)", db, sub);
                    // Jumps to the sub's end row so that the next sub, whose range was shifted by
                    // its share of blank rows, can match.
                    tempRow = beginEndRow[1];
                    break;
                }
            }
            if(!isSub) {
                // Plain row key. Example: db d, len 2, sri 3, i=4 give "${(d_index*2)+3+1}", so
                // record 1 lands on row 6.
                builder.append(String.format("\"${(%s_index*%s)+%s+%s",db, len, sri, i-sri));
                if(hasSub) {
                    
                    builder.append(subRlt);
                }
                builder.append("}\":");
            }
            JSONObject row = (JSONObject) rows.get(i);
            JSONObject rowRender = new JSONObject(true);
            JSONObject cellsTemp = row.getJSONObject("cells");
            
            ReportUtil.setJimuRowId(row);
            
            if(CommonUtil.isNotEmpty(cellsTemp)){
                JSONObject cellsRender = new JSONObject(true);
                
                // Only columns sci..eci are taken; a missing cell is put as null.
                for (int j = sci; j <= eci; j++) {
                    
                    if(CommonUtil.isNotEmpty(cellsTemp)){
                        JSONObject temp = cellsTemp.getJSONObject(j+"");
                        cellsRender.put(j+"", temp);
                    }


                }
                // Repeats the block's columns loopTime-1 more times to the right, matching the
                // records merged in render.
                if(loopTime>1){
                    for(int g=1;g<=loopTime-1;g++){
                        
                        // A fresh ordered copy per repetition, so rewriting text does not change
                        // the source cells or an earlier repetition.
                        JSONObject cells = JSONObject.parseObject(JSONObject.toJSONString(cellsTemp),Feature.OrderedField);
                        
                        for (int j = sci; j <= eci; j++) {
                            JSONObject tempC = (JSONObject) cells.get(j);
                            String text =  tempC == null ? "" : tempC.getString("text");
                            // Example: sci 0, eci 2, g 1, j 0 put the copy in column 3.
                            int colIndex =(eci - sci + 1) * g + j;
                            
                            if(CommonUtil.isNotEmpty((Object) text)){
                                
                                // Cells that use _index, or that hold no ${ expression, are copied
                                // unchanged.
                                if(text.indexOf("_index")>-1||text.indexOf("${")<=-1){
                                    cellsRender.put(colIndex+"", tempC);
                                }else{
                                    // repeated columns get the loop number appended to each expression
                                    tempC.put("text", text.replace("}", g+"}"));
                                    String text_ = ReportUtil.getExpressionPrefix(text);
                                    
                                    // Gives the repeated cell its own row-id expression with the
                                    // same suffix.
                                    tempC.put("jimu_row_id", text_ + "jimu_row_id" + g + "}");
                                    cellsRender.put(colIndex+"", tempC);
                                }
                            }else{
                                cellsRender.put(colIndex+"", tempC);
                            }
                        }
                    }
                }
                rowRender.put("cells", cellsRender);
                
                Object height = row.get("height");
                if(CommonUtil.isNotEmpty(height)){
                    rowRender.put("height", height);
                }
            }
            // The row object is serialized as JSON text and placed right after its key in the
            // template.
            String cellsStr = JSONUtils.toJSONString(rowRender);
            builder.append(cellsStr);
            // No comma after the last row of the block. The record separator below adds one
            // between records.
            if(i < eri) {
                builder.append(",");
            }
            // Closes the inner sub list opened for this row, so only this one row repeats per sub
            // item.
            if(isSub) {
                builder.append("</#list>");
            }
            currentRow++;
            tempRow++;
        }
        // Comma between record copies, left out after the last record.
        builder.append(String.format("<#if %s_has_next>,</#if>", db));
        builder.append("</#list>");
        builder.append("}");
        return builder.toString();
    }

    
    /**
     * Renders each loop block's rows into the block under "loopBlockRows", then returns the merged
     * rows. It returns the input rows unchanged when the list is empty.
     */
    @Override
    public JSONObject render(RenderInfo ri, JSONObject rows) {
        JSONObject newRows = new JSONObject(true);
        Map<String, Object> dataAllMap = ri.getReport().getDataList();
        // Link definitions are read from the data map under "&dbLink&"; their parameters are
        // grouped by their "main" data-source name.
        List<JimuReportLink> listLink = (List<JimuReportLink>) dataAllMap.get("&dbLink&");
        Map<String, List<JSONObject>> dbLinkMap = new HashMap<>();
        if(null != listLink){
            dbLinkMap = listLink.stream().filter(l -> CommonUtil.isNotEmpty(l.getParameter()))
                    .map(link -> JSONObject.parseObject(link.getParameter().toString()))
                    .collect(Collectors.groupingBy(map -> map.getString("main")));
        }
        JSONArray loopBlockList = ri.getLoopBlockList();
        
        
        Integer currentRow = 0;
        // The steps for each block: look up its data, find its sub rows, expand the main records,
        // merge the records for sideways repeats, then render the template.
        for (Object o : loopBlockList) {
            JSONObject loopBlock = (JSONObject) o;
    
            Integer sri = loopBlock.getInteger("sri");
            
            Integer eri = loopBlock.getInteger("eri");
            Integer loopTime = CommonUtil.defaultIfNull(loopBlock.getInteger("loopTime"), 1);
            
            if(sri>0){
                for (int i=0;i<sri;i++) {
                    Object o2 = rows.get(i);
                    if(CommonUtil.isNotEmpty(o2)){
                        newRows.put(i+"", o2);
                    }
                }
            }
            
            
            String db = loopBlock.getString("db");
            List<Map<String, Object>> subList = new ArrayList<>();
            // Blocks whose data source has no entry get no rendered rows.
            ReportDbInfo dataMap = (ReportDbInfo) dataAllMap.get(db);
            if(CommonUtil.isNotEmpty(dataMap)) {
                
                Object dataList = getRows(dataMap);
                
                
                // Sub lists apply only when some link names this block's source as its main.
                if(dbLinkMap.containsKey(db)) {
                    Map<String,List<JSONObject>> subData = (Map<String, List<JSONObject>>) dataAllMap.get("subData");
                    dbLinkMap.get(db).forEach(it -> {
                        Map<String, Object> newMap = new HashMap<>();
                        String sub = it.getString("sub");
                        // mainField values of the link's subReport entries, in order. They form
                        // the key into the sub-data map.
                        List<String> mainKey = it.getJSONArray("subReport").stream().filter(Objects::nonNull)
                                .map(subReport -> JSONObject.parseObject(subReport.toString()))
                                .map(subReport -> subReport.getString("mainField")).collect(Collectors.toList());
                        newMap.put("sub", sub);
                        newMap.put("mainField", mainKey);
                        subList.add(newMap);
                    });
                    subList.forEach(entryMap -> {
                        int[] beginEndRow = {-1, -1};
                        // Scans every numeric row key for text starting with "sub."; the last
                        // matching row in key order wins for both begin and end. It stays at -1
                        // when none match.
                        for (Map.Entry<String,Object> entry : rows.entrySet()) {
                            String key = entry.getKey();
                            Integer row;
                            try {
                                row = Integer.parseInt(key);
                            } catch (NumberFormatException ignored) {
                                continue;
                            }
                            JSONObject rowsTemp = (JSONObject)entry.getValue();
                            
                            boolean isSubRow = RenderUtil.rowContainsText(rowsTemp, new String[]{entryMap.get("sub") + "."});
                            if (isSubRow) {
                                beginEndRow[0] = row;
                                beginEndRow[1] = row;
                            }
                        }
                        entryMap.put(SUB_BEGIN_END_ROW, beginEndRow);
                    });
                    
                    // count the blank rows at the end of the block; they are shared out among the sub lists
                    int eriTemp = 0;
                    // A row is blank when every cell has no style and only empty or whitespace
                    // text. Counting stops at the first non-blank row, and row sri is never
                    // counted.
                    for (int i = eri; i > sri; i--) {
                        JSONObject rowObj = (JSONObject)rows.get(i);
                        boolean finalBlank = rowObj.getJSONObject("cells").values().stream()
                                .map(it -> JSONObject.parseObject(it.toString()))
                                .allMatch(it -> null == it.get("style")
                                        && (CommonUtil.isEmpty((Object) it.getString("text"))
                                        || CommonUtil.isEmpty((Object) it.getString("text").trim())));
                        if (finalBlank) {
                            eriTemp++;
                        }else{
                            break;
                        }
                    }
                    // Blank rows are shared evenly among the subs. Example: 4 blank rows and 2
                    // subs give 2 each, so subs on rows 5 and 6 get ranges 5..7 and 8..10.
                    int subRow = eriTemp/subList.size();
                    for (int i = 0; i < subList.size(); i++) {
                        Map<String, Object> stringObjectMap = subList.get(i);
                        int[] ints = (int[]) stringObjectMap.get(SUB_BEGIN_END_ROW);
                        ints[0] = ints[0] + subRow*i;
                        ints[1] = ints[1] + subRow*i + subRow;
                    }
                    // Each main record may become several copies, one per page of its sub data.
                    // The subs of a record share copies by page index.
                    if(CommonUtil.isNotEmpty(subList) && CommonUtil.isNotEmpty(subData)){
                        
                        
                        List<JSONObject> jsonObjects = (List<JSONObject>) dataList;
                        List<JSONObject> jsonObjectList = new ArrayList<>();
                        for(JSONObject record : jsonObjects) {
                            List<JSONObject> dataListTemp = new ArrayList<>();
                            for(Map<String, Object> entry : subList) {
                                
                                String sub = (String)entry.get("sub");
                                List<String> mainKey = (List<String>) entry.get("mainField");
                                // Lookup key is sub followed by each mainField value plus "_".
                                // Example: sub "b" and id=7 give "b7_". A null field value means
                                // the record has no sub data.
                                StringBuilder key = new StringBuilder(sub);
                                boolean nullKey = false;
                                
                                for(String kv : mainKey) {
                                    Object valueTemp = record.get(kv);
                                    if(null == valueTemp) {
                                        nullKey = true;
                                        break;
                                    }
                                    key.append(valueTemp.toString()).append("_");
                                }
                                
                                // With no sub data, one empty placeholder item is used, so the sub
                                // row still renders once.
                                List<JSONObject> subDataList = nullKey ? null : subData.get(key.toString());
                                if(null == subDataList || subDataList.isEmpty()) {
                                    subDataList = new ArrayList<>(1);
                                    subDataList.add(new JSONObject());
                                }
                                int[] beginEndRow = (int[]) entry.get(SUB_BEGIN_END_ROW);
                                // Rows reserved for this sub, one more than its share of blank
                                // rows.
                                int rowCount = beginEndRow[1] - beginEndRow[0] + 1;
                                
                                // All sub items fit, so they all go into the first copy.
                                if(rowCount > subDataList.size()) {
                                    
                                    JSONObject copyRecord = dataListTemp.isEmpty()? null : (JSONObject) dataListTemp.get(0);
                                    if(null == copyRecord){
                                        copyRecord = CommonUtil.copyJson(record);
                                    }
                                    copyRecord.put(sub+"List", subDataList);
                                    // Size minus one is stored as the count of extra rows the sub
                                    // adds beyond its template row.
                                    copyRecord.put(sub+"subDataSize", subDataList.size()-1);
                                    if(dataListTemp.isEmpty()) {
                                        dataListTemp.add(0, copyRecord);
                                    }else{
                                        dataListTemp.set(0, copyRecord);
                                    }
                                    // Copies made for an earlier sub's pages get one empty item
                                    // for this sub.
                                    if(dataListTemp.size() > 1) {
                                        for(int i = 1; i < dataListTemp.size(); i++) {
                                            JSONObject copy = (JSONObject) dataListTemp.get(i);
                                            copy.put(sub+"subDataSize", 1);
                                            copy.put(sub+"List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                }else{
                                    
                                    // Splits the sub data into pages of rowCount items, one page
                                    // per main-record copy. Example: 5 items with rowCount 2 give
                                    // pages of 2, 2 and 1, so three copies.
                                    List<List<JSONObject>> split = ListUtils.partition(subDataList, rowCount);
                                    // Page i goes to copy i; copies made by earlier subs are
                                    // reused, and new copies come from the main record.
                                    for(int i = 0; i < split.size(); i++) {
                                        List<JSONObject> recordsTemp = split.get(i);
                                        JSONObject recordTemp = dataListTemp.size() > i ? (JSONObject) dataListTemp.get(i) : null;
                                        if(null == recordTemp) {
                                            recordTemp = CommonUtil.copyJson(record);
                                        }
                                        recordTemp.put(sub+"subDataSize", recordsTemp.size());
                                        recordTemp.put(sub+"List", recordsTemp);
                                        if(dataListTemp.size() > i){
                                            dataListTemp.set(i, recordTemp);
                                        }else {
                                            dataListTemp.add(recordTemp);
                                        }
                                    }
                                    
                                    // Copies beyond this sub's pages, made by earlier subs, get
                                    // one empty placeholder item.
                                    if(split.size() < dataListTemp.size()){
                                        for(int i = split.size(); i < dataListTemp.size(); i++) {
                                            JSONObject copy = (JSONObject) dataListTemp.get(i);
                                            copy.put(sub+"subDataSize", 1);
                                            copy.put(sub+"List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                }
                            }
                            // All copies of a main record are kept in order in the list that
                            // replaces the data.
                            jsonObjectList.addAll(dataListTemp);
                        }
                        dataList = jsonObjectList;
                    }
                }
                
                
                
                
                Map<String, Object> paramMap = new HashMap<>(5);
                
                if (CommonUtil.isNotEmpty(dataList) && dataList instanceof List) {
                    List<JSONObject> dataRows = (List<JSONObject>) dataList;
                    // Merges records sideways. Record n opens a group when n % loopTime is 0, and
                    // later members add their fields with the position as suffix. Example:
                    // loopTime 3 puts record 1's "name" as "name1".
                    if(loopTime>1){
                        // merge every loopTime records into one, suffixing their keys with the position
                        List<String> subLi = subList.stream().map(m -> (String) m.get("sub")+"List").collect(Collectors.toList());
                        int n = 0 ;
                        List<JSONObject> dataBf = new ArrayList();
                        JSONObject jBf = new JSONObject();
                        for (JSONObject jo : dataRows) {
                            if(n % loopTime == 0){
                                jBf = new JSONObject();
                                // idx holds the 1-based number of the group's first record.
                                jBf.put("idx", n + 1);
                                jBf.putAll(jo);
                                dataBf.add(jBf);
                            }else{
                                for(Map.Entry<String,Object> entry : jo.entrySet()){
                                    String key = entry.getKey().toString();
                                    
                                    if(subLi.contains(key)){
                                        // The list is replaced with a new one before items are
                                        // added, so the list object taken from the first record is
                                        // not grown in place.
                                        List<JSONObject> t = new ArrayList<>((List<JSONObject>) jBf.get(key));
                                        jBf.put(key, t);
                                        List<JSONObject> o_n = (List<JSONObject>) entry.getValue();
                                        for(int i = 0;i<o_n.size();i++){
                                            JSONObject jo_n = (JSONObject)o_n.get(i);
                                            JSONObject t_i = new JSONObject();
                                            if(t.size()>i){
                                                t_i = (JSONObject)t.get(i);
                                            }else{
                                                t.add(t_i);
                                            }
                                            
                                            for(Map.Entry<String,Object> entry_ : jo_n.entrySet()){
                                                String key_ = entry_.getKey().toString();
                                                // Item i of a later record is merged into item i of
                                                // the group's list with suffixed keys. Missing items
                                                // are appended as new objects.
                                                t_i.put("idx" + n % loopTime, n + 1);
                                                t_i.put(key_ + n % loopTime, entry_.getValue());
                                            }
                                        }
                                        String key_ = key.substring(0,key.indexOf("List"));
                                        // The group's sub size becomes the merged list's length.
                                        jBf.put(key_+"subDataSize", t.size());
                                    }else{
                                        // Plain fields get the position suffix, along with an idx
                                        // entry holding that record's 1-based number.
                                        jBf.put("idx" + n % loopTime, n + 1);
                                        jBf.put(key + n % loopTime, entry.getValue());
                                    }
                                }
                            }
                            n++;
                        }
                        
                        dataList = dataBf;
                    }
                    paramMap.put("list", dataList);
                }
                // The template is built from the expanded subList ranges and rendered with the
                // data under "list".
                String template = buildTemplate(loopBlock, rows, sri, eri, subList);
                String content = FreeMarkerUtils.parseTemplate(template, paramMap);

                // JSON escapes in the rendered text are unescaped before it is parsed as an
                // ordered object.
                content = StringEscapeUtils.unescapeJson(content);
                
                JSONObject rowJson = JSONObject.parseObject(content, Feature.OrderedField);
                
                // Kept on the block for mergeRows, which removes it again.
                loopBlock.put("loopBlockRows", rowJson);
            }
        }
        if(null != loopBlockList && loopBlockList.size() > 0) {
            return mergeRows(loopBlockList, rows);
        }else{
            return rows;
        }
    }

    /**
     * The block's records are the data source's list as it stands.
     */
    @Override
    public Object getRows(ReportDbInfo dataMap) {
        return dataMap.getList();
    }

    /**
     * Sorts the list in place by start row, so mergeRows walks blocks top to bottom.
     */
    private void sortByStartRow(JSONArray loopBlockList) {
        Collections.sort(loopBlockList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject l1 = (JSONObject) o1;
                JSONObject l2 = (JSONObject) o2;
                return l1.getInteger("sri") -l2.getInteger("sri");
            }
        });
    }

    /**
     * Orders row keys by their numeric value.
     */
    private List<String> sortedKeys(JSONObject rows) {
         return rows.keySet().stream().sorted(new Comparator() {
                public int compareKeys(String keyOne, String keyTwo) {
                    Integer intKeyOne = 0;
                    Integer intKeyTwo = 0;
                    try{
                        intKeyOne = Integer.parseInt(keyOne);
                        intKeyTwo = Integer.parseInt(keyTwo);
                    }catch(Exception e){
                        LOG.error(e.getMessage(), e);
                        return 1;
                    }
                    return intKeyOne - intKeyTwo;
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareKeys((String)o1, (String)o2);
                }
            }).collect(Collectors.toList());
    }

    /**
     * Copies a block's rendered rows into newRows shifted by the rows already added above. It
     * returns the rows this block adds beyond its template height. Example: template rows 3..4
     * rendered for 3 records give 6 rows, so 4 is returned.
     */
    private int mergeLoopBlockRows(JSONObject newRows, JSONObject loopBlock, int addRowCount) {
        JSONObject loopBlockRows = loopBlock.getJSONObject("loopBlockRows");
        if(null == loopBlockRows) {
            return 0;
        }
        for (String key : loopBlockRows.keySet()) {
            Integer intKey = Integer.parseInt(key);
            
            newRows.put(String.valueOf(intKey + addRowCount), loopBlockRows.get(key));
        }
        Integer sri = loopBlock.getInteger("sri");
        Integer eri = loopBlock.getInteger("eri");
        // The rendered rows are taken off the block once copied.
        loopBlock.remove("loopBlockRows");
        return loopBlockRows.size() - (eri - sri + 1);
    }

    /**
     * Non-numeric keys give -1, which never passes mergeRows' index > lastRow test, so those keys
     * are left out of the result.
     */
    private Integer parseRowIndex(String originalIndex) {
        Integer rowIndex = -1;
        try{
            rowIndex = Integer.parseInt(originalIndex);
        }catch(Exception e){
            LOG.error(e.getMessage(), e);
        }
        return rowIndex;
    }



    
    /**
     * Builds the final rows in order: gap rows before each block, the block's rendered rows, then
     * the rows after the last block. Every row is moved down by the growth of the blocks above it.
     */
    private JSONObject mergeRows(JSONArray loopBlockList, JSONObject rows) {
        JSONObject newRows = new JSONObject(true);

        sortByStartRow(loopBlockList);

        List<String> keys = sortedKeys(rows);

        int i = 0, l = loopBlockList.size(), j = 0, index = -1, addRowCount = 0, lastRow = -1;
        for(; i < l; i++) {
            JSONObject loopBlock = loopBlockList.getJSONObject(i);
            
            Integer sri = loopBlock.getInteger("sri");
            
            for (j = 0; j < keys.size(); j++) {
                String originalIndex = keys.get(j);
                index = parseRowIndex(originalIndex);
                // Rows strictly between the previous block's end and this block's start keep their
                // place, moved down by the current offset.
                if(index > lastRow && index < sri){
                    Object o = rows.get(originalIndex);
                    if(CommonUtil.isNotEmpty(o)){
                        newRows.put(String.valueOf(index + addRowCount), o);
                    }
                }else if(index > sri) {
                    break;
                }
            }
            
            // Example: a block that adds 4 rows moves original row 5 to row 9 once later rows are
            // copied.
            addRowCount += mergeLoopBlockRows(newRows, loopBlock, addRowCount);
            
            lastRow = loopBlock.getInteger("eri");
        }
        
        // Rows after the last block's end row are copied with the total offset.
        for (i = 0; i < keys.size(); i++) {
            String originalIndex = keys.get(i);
            index = parseRowIndex(originalIndex);
            if (index > lastRow) {
                Object o = rows.get(originalIndex);
                if(CommonUtil.isNotEmpty(o)){
                    newRows.put(String.valueOf(index + addRowCount), o);
                }
            }
        }
        return newRows;
    }
}
