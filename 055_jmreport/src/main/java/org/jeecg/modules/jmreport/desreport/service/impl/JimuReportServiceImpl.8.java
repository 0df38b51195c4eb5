package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.strategy2.BaseRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.strategy2.SubmitFormStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	private static final Pattern HTML_TAG_PATTERN = Pattern.compile("</?[a-zA-Z][a-zA-Z0-9]*([\\s/][^>]*)?>");

	private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$\\{([^}]*)\\}");

	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	private IJimuReportDictService dictService;
	@Autowired
	Map<String, RenderHandler> renderHandlerMap;
	@Autowired
	private IJimuReportSheetService jimuReportSheetService;
    @Autowired
    private IJimuReportI18nService jimuReportI18nService;
    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;


	@Override
    public Result<JimuReport> show(String id,String params,List<String> dbCode, String sheetId) {
		// With no params an empty JSON object is used, so the later lookups on paramsJson do not
		// need null checks.
		JSONObject paramsJson = new JSONObject();
		boolean onlyPageData = false;
		if(OkConvertUtils.isNotEmpty(params)) {
			paramsJson = JSON.parseObject(params);
			// Only the string "1" turns on page-only loading.
			onlyPageData = "1".equals(paramsJson.getString("onlyPageData"));
		}

		log.debug("============EXCEL JSON\u6570\u636e\u67e5\u8be2==========");

		JimuReport design = reportDao.get(id);
        dictService.bindReportOwner(design);
		JSONObject jsonStrJson = jimuReportSheetService.getSheetJsonStr(design, sheetId);

		design.setJsonStrJson(jsonStrJson);
		design.setCurrentSheetId(sheetId);
		log.debug("==== begin \u521d\u59cb\uff0c\u914d\u7f6e\u7684json\u5b57\u7b26\u4e32===" + design.getJsonStrJson());
        jsonStrJson = extractBase64Images(jsonStrJson);

		applyPageSize(paramsJson, jsonStrJson);

        jimuReportAiTranslateService.startCollect();
        Map dataList;
        String i18nTaskId;
        // finishCollect is in a finally block so that collection started by startCollect is always
        // closed, even when data loading throws.
        try {
            dataList = getDataById(design, paramsJson, onlyPageData, dbCode);
        } finally {
            i18nTaskId = jimuReportAiTranslateService.finishCollect();
        }
        // Padding has to be added to the data lists before they are stored on the design and
        // before fillDataExpressions reads them.
        fillBlankRows(jsonStrJson, dataList);
        design.setDataList(dataList);
        log.debug("==== end \u5904\u7406\u540e\uff0c\u914d\u7f6e\u7684json\u5b57\u7b26\u4e32===" + design.getJsonStrJson());

		jsonStrJson = ReportUtil.fillDataExpressions(dataList, jsonStrJson);
        JSONObject replaceParams = (JSONObject) dataList.get("replaceParams");
        jsonStrJson = ReportUtil.replaceParamText(jsonStrJson, replaceParams);
        design.setJsonStrJson(jsonStrJson);

		RenderInfo renderInfo = new RenderInfo(design);
		// Only submitForm == 1 selects the submit-form strategy. A null value or any other value
		// renders with the base strategy.
		if (null == design.getSubmitForm() || 1 != design.getSubmitForm()) {
			renderInfo.setStrategyName(BaseRenderStrategy.class.getSimpleName());
        } else {
			renderInfo.setStrategyName(SubmitFormStrategy.class.getSimpleName());
        }
        JimuReport jimuReportResult = renderWithHandlers(renderInfo);
        JSONObject jsonStrData = jimuReportResult.getJsonStrJson();

        Result result = Result.OK();

		// Expression errors are reported in the message while the result stays OK.
		String errorMsg = ExpressUtil.collectErrorMessage(jsonStrData);
		if (OkConvertUtils.isNotEmpty(errorMsg)) {
			result.setMessage(errorMsg);
		}

        jimuReportI18nService.translateReport(jsonStrData, design);

		// Hiding runs on the rendered and translated output, so the row and column indexes in
		// "hidden" refer to the rendered layout.
		applyHiddenRowsAndCols(id, jsonStrData, dataList);

        restoreBase64Images(jsonStrData);

        jimuReportResult.setJsonStrJson(jsonStrData);
        jimuReportResult.setI18nTaskId(i18nTaskId);
        result.setResult(jimuReportResult);
        // The thread-local is cleared so that a pooled thread does not carry image data into the
        // next request.
        imageCache.remove();
		return result;
	}

    /**
     * This uses the same thread-local cache filled by extractBase64Images. Every cell displayed as
     * base64Img gets its text replaced by the cache value for its current text. It must run after
     * applyHiddenRowsAndCols, because it walks the final rows.
     */
    private void restoreBase64Images(JSONObject jsonObject) {
        Map cache =  imageCache.get();
        if(null == cache || cache.isEmpty()){
            return;
        }
        imageCache.set(cache);
        JSONObject rowsObj = jsonObject.getJSONObject("rows");
        Map finalCache = cache;
        rowsObj.forEach((rowKey, rowObj) -> {
            if (rowObj instanceof JSONObject) {
                JSONObject cellsObj = ((JSONObject) rowObj).getJSONObject("cells");
                if (null != cellsObj) {
                    cellsObj.forEach((cellKey, cellObj) -> {
                        if (cellObj instanceof JSONObject) {
                            JSONObject cell = (JSONObject) cellObj;
                            boolean display = "base64Img".equals(cell.getString("display"));
                            if(display) {
                                String key = cell.getString("text");
                                cell.put("text",finalCache.get(key));
                            }
                        }
                    });
                }
            }
        });
    }


    // Per-thread cache of base64 image cell texts, keyed by "rowKey_cellKey"
    private static final ThreadLocal<Map<String,String> > imageCache = new ThreadLocal<>();
    /**
     * Each base64 image text that starts with "data:image/" is swapped for the key rowKey_cellKey;
     * for example row "3", cell "2" gives "3_2". The real data URI is kept in the thread-local
     * cache, so only the short key passes through data filling, rendering, translation and
     * renumbering. restoreBase64Images puts the data URI back afterwards.
     */
    private JSONObject extractBase64Images(JSONObject jsonObject) {
        Map cache = imageCache.get();
        if(cache == null){
            cache = new HashMap<>();
        }
        imageCache.set(cache);
        if (jsonObject.containsKey("rows")) {
            JSONObject rowsObj = jsonObject.getJSONObject("rows");
            Map finalCache = cache;
            rowsObj.forEach((rowKey, rowObj) -> {
                if (rowObj instanceof JSONObject) {
                    JSONObject cellsObj = ((JSONObject) rowObj).getJSONObject("cells");
                    if (null != cellsObj) {
                        cellsObj.forEach((cellKey, cellObj) -> {
                            if (cellObj instanceof JSONObject) {
                                JSONObject cell = (JSONObject) cellObj;
                                boolean display = "base64Img".equals(cell.getString("display"));
                                if(display) {
                                    String cellText = cell.getString("text");
                                    if(OkConvertUtils.isNotEmpty(cellText) && cellText.startsWith("data:image/")){
                                        String cacheKey = rowKey + "_" + cellKey;
                                        finalCache.put(cacheKey,cell.getString("text"));
                                        cell.put("text",cacheKey);
                                    }
                                }
                            }
                        });

                    }
                }
            });
        }
        return jsonObject;
    }

    private void applyPageSize(JSONObject paramsJson, JSONObject tempJson) {
        // On the first view load only, the page size configured in rpbar overrides any pageSize
        // sent in params.
        if (paramsJson.containsKey("jmViewFirstLoad") && String.valueOf(1).equals(paramsJson.getString("jmViewFirstLoad"))) {
            if (tempJson.containsKey("rpbar")) {
                JSONObject rpBar = tempJson.getJSONObject("rpbar");
                if (rpBar.containsKey("pageSize")) {
                    Integer pageSize = rpBar.getInteger("pageSize");
                    if (pageSize != null && !"".equals(pageSize)) {
                        paramsJson.put("pageSize", pageSize);
                    }
                }
            }
        }
    }

    /**
     * For each dataset named under "db" in completeBlankRowList, the list is padded with empty
     * rows up to the next multiple of "rows". For example, 7 rows with rows=5 gets 3 more rows,
     * making 10. An empty list gets a full block of 5 rows. Every padding row is the same
     * defaultRow object, with the keys of the first data row set to "".
     */
    private void fillBlankRows(JSONObject json, Map<String, Object> map) {
        if (json.containsKey("completeBlankRowList")) {
            JSONArray arr = json.getJSONArray("completeBlankRowList");
            if (arr.size() > 0) {
                for (String key : map.keySet()) {
                    JSONObject configJson = null;
                    for (int i = 0; i < arr.size(); i++) {
                        JSONObject temp = arr.getJSONObject(i);
                        // Only the first config whose "db" matches the dataset key is used.
                        if (temp.getString("db").equals(key)) {
                            configJson = temp;
                            break;
                        }
                    }

                    if (configJson != null) {
                        Integer completeBlankRow = configJson.getInteger("rows");
                        if (completeBlankRow != null && completeBlankRow > 0) {
                            Object obj = map.get(key);

                            if (obj instanceof ReportDbInfo) {
                                ReportDbInfo temp = (ReportDbInfo) obj;
                                List list = temp.getList();
                                int len = list.size();
                                int restRow = len % completeBlankRow;
                                JSONObject defaultRow = new JSONObject();

                                if (list == null) {
                                    list = new ArrayList<>();
                                } else if (len != 0) {
                                    Map map1 = (Map)list.get(0);
                                    for (String k : (Set<String>)map1.keySet()) {
                                        defaultRow.put(k, "");
                                    }
                                }

                                if (restRow > 0 || len == 0) {
                                    restRow = completeBlankRow - restRow;
                                    while (restRow > 0) {
                                        list.add(defaultRow);
                                        restRow--;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handlers are tried in the map's iteration order. The first handler that supports the info
     * and returns a non-empty report wins. If no handler produces a result, the unrendered report
     * is returned.
     */
    private JimuReport renderWithHandlers(RenderInfo renderInfo) {
        if (OkConvertUtils.isNotEmpty(renderHandlerMap)) {
            for (RenderHandler renderHandler : renderHandlerMap.values()) {
                if (renderHandler.support(renderInfo)) {
                    JimuReport jimuReport = renderInfo.getReport();
                    JSONObject jsonObject = jimuReport.getJsonStrJson();
                    // Zoned areas are cut out of the rows before prepare/render, so the main
                    // render does not process their cells. They are merged back after the main
                    // render.
                    JSONArray zonedEditList = splitZonedEditions(renderInfo, jsonObject, jimuReport);

                    renderHandler.prepare(renderInfo);
                    JimuReport result = renderHandler.render(renderInfo);
                    mergeZonedEditions(zonedEditList, result, renderHandler, renderInfo, jsonObject, jimuReport);

                    if (OkConvertUtils.isNotEmpty(result)) {
                        return result;
                    } else {
                        Result.OK(renderInfo.getReport());
                    }
                }
            }
        }
        return renderInfo.getReport();
    }

    /**
     * Moves the cells of each zoned edition area out of the report rows and stores them as a JSON string under "jsons".
     */
    private JSONArray splitZonedEditions(RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
        JSONArray zonedEditList = jsonObject.getJSONArray("zonedEditionList");

        if (OkConvertUtils.isNotEmpty(zonedEditList)) {
            JSONObject rows = jsonObject.getJSONObject("rows");
            for (Object zoned : zonedEditList) {
                JSONObject resultList = new JSONObject(true);
                JSONObject zonedObj = ((JSONObject) zoned);
                Integer startRowIndex = zonedObj.getInteger("sri");
                Integer endRowIndex = zonedObj.getInteger("eri");
                Integer startCellIndex = zonedObj.getInteger("sci");
                Integer endCellIndex = zonedObj.getInteger("eci");
                if (startRowIndex == null || endRowIndex == null || startCellIndex == null || endCellIndex == null) {
                    continue;
                }
                if (startRowIndex >= 0) {
                    for (int r = startRowIndex; r <= endRowIndex; r++) {
                        JSONObject rowObj = rows.getJSONObject(""+r);

                        if (OkConvertUtils.isNotEmpty(rowObj)) {
                            JSONObject result = new JSONObject(true);
                            for (int c = startCellIndex; c <= endCellIndex; c++) {
                                JSONObject cellObj = rowObj.getJSONObject("cells");

                                if (OkConvertUtils.isNotEmpty(cellObj)) {
                                    JSONObject cell = cellObj.getJSONObject(""+c);
                                    result.put(""+c, cell);
                                    cellObj.remove(""+c);
                                }
                            }
                            JSONObject newCellObj = new JSONObject(true);
                            newCellObj.put("cells", result);
                            resultList.put(""+r,newCellObj);
                        }
                    }
                }
                zonedObj.put("jsons", JSONUtils.toJSONString(resultList));
            }
            jsonObject.put("rows", rows);
            jimuReport.setJsonStrJson(jsonObject);
            renderInfo.setReport(jimuReport);
        }
        renderInfo.setZonedEditionList(zonedEditList);
        return zonedEditList;
    }

    /**
     * Renders each zoned edition area separately and merges its rows back into the rendered result.
     */
    private void mergeZonedEditions(JSONArray zonedEditList, JimuReport jimuReportResult, RenderHandler renderHandler, RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
        if (OkConvertUtils.isNotEmpty(zonedEditList)) {
            JSONObject jsonObject1 = jimuReportResult.getJsonStrJson();
            JSONObject rows1 = jsonObject1.getJSONObject("rows");

            for (Object json : zonedEditList) {
                JSONObject zonedObj = (JSONObject) json;
                String jsons = zonedObj.getString("jsons");
                // Only sri and eri decide whether an area is merged. An area skipped during
                // splitting has no "jsons", so its rows value here is null.
                Integer startRowIndex = zonedObj.getInteger("sri");
                Integer endRowIndex = zonedObj.getInteger("eri");

                if (startRowIndex != null && endRowIndex != null) {
                    JimuReport newJimuReport = new JimuReport();
                    // Spring's copyProperties copies references, so newJsonObj is the same
                    // JSONObject held by jimuReport. Setting "rows" here also changes jimuReport's
                    // json until it is reset below.
                    BeanUtils.copyProperties(jimuReport, newJimuReport);
                    JSONObject newJsonObj = newJimuReport.getJsonStrJson();
                    newJsonObj.put("rows", jsons);
                    newJimuReport.setJsonStrJson(newJsonObj);
                    renderInfo.setReport(newJimuReport);
                    renderHandler.prepare(renderInfo);
                    renderHandler.render(renderInfo);
                    JSONObject jsonObject2 = jimuReportResult.getJsonStrJson();
                    JSONObject rows2 = jsonObject2.getJSONObject("rows");
                    if (OkConvertUtils.isNotEmpty(rows2)) {
                        for (Map.Entry ent : rows2.entrySet()) {
                            String objKey = ent.getKey().toString();
                            Object row = ent.getValue();

                            if (row instanceof JSONObject) {
                                JSONObject currentRow = (JSONObject) row;
                                JSONObject cells = currentRow.getJSONObject("cells");
                                JSONObject check = rows1.getJSONObject(objKey);

                                // When the target row already has cells, incoming cells overwrite
                                // those with the same key and the rest are kept. Otherwise the
                                // whole row is inserted.
                                if (OkConvertUtils.isNotEmpty(check) && check.containsKey("cells")) {
                                    check.getJSONObject("cells").putAll(cells);
                                } else {
                                    rows1.put(objKey,row);
                                }
                            }
                        }
                        jsonObject.put("rows",rows1);
                        jimuReport.setJsonStrJson(jsonObject);
                        renderInfo.setReport(jimuReport);
                    }
                }
            }
        }
    }

    /**
     * Removes hidden rows and columns (fixed ranges and conditional ones) and renumbers the remaining rows, cells and columns.
     */
    private void applyHiddenRowsAndCols(String reportId, JSONObject data, Map<String, Object> dataList) {
        JSONObject rows = data.getJSONObject("rows");
        if (OkConvertUtils.isEmpty(rows)) {
            return;
        }
        List<Integer> hiddenRows;
        List<Integer> hiddenCols;
        JSONObject newRows = new JSONObject();
        JSONObject hiddenRowsAndCols = data.getJSONObject("hidden");
        if(null != hiddenRowsAndCols) {
            JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
            if(null != hiddenRowsJson && !hiddenRowsJson.isEmpty()) {
                hiddenRows = hiddenRowsJson.stream().filter(Objects::nonNull)
                        .map(Object::toString)
                        .map(hiddenRange -> {
                            List<Integer> tempHiddenRows = new ArrayList<>();
                            // Each entry must have the form "begin:end" and both ends are
                            // included, so "2:4" hides 2, 3 and 4. An entry without a colon hides
                            // nothing. A non-numeric end throws NumberFormatException.
                            if(null != hiddenRange && hiddenRange.contains(":")){
                                String[] rangeSplit = hiddenRange.split(":");
                                int begin = Integer.parseInt(rangeSplit[0]);
                                int end = Integer.parseInt(rangeSplit[1]);
                                for(int i = begin;i<=end;i++){
                                    tempHiddenRows.add(i);
                                }
                            }
                            return tempHiddenRows;
                        })
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                hiddenRows = new ArrayList<>();
            }

            JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
            if(null != hiddenColsJson && !hiddenColsJson.isEmpty()) {
                hiddenCols = hiddenColsJson.stream().filter(Objects::nonNull)
                        .map(Object::toString)
                        .map(hiddenRange -> {
                            List<Integer> tempHiddenCols = new ArrayList<>();
                            if(null != hiddenRange && hiddenRange.contains(":")){
                                String[] rangeSplit = hiddenRange.split(":");
                                int begin = Integer.parseInt(rangeSplit[0]);
                                int end = Integer.parseInt(rangeSplit[1]);
                                for(int i = begin;i<=end;i++){
                                    tempHiddenCols.add(i);
                                }
                            }
                            return tempHiddenCols;
                        })
                        .flatMap(Collection::stream)
                        .distinct()
                        .collect(Collectors.toList());
            } else {
                hiddenCols = new ArrayList<>();
            }

            // The same env is used for both row and column conditions. It is built once, after the
            // fixed ranges have been read.
            Map env = buildEnvFromDataMap(reportId, dataList);

            JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")) {
                JSONObject rowsConditions = conditions.getJSONObject("rows");
                // A row condition that fails to parse or evaluate is not caught, so the exception
                // leaves show(). A failing column condition below is only logged and skipped. A
                // condition hides its range only when it evaluates to Boolean true.
                rowsConditions.forEach((hiddenRange, condition) -> {
                    ExpressUtil.checkExpression(condition.toString());
                    Object res = ExpressUtil.evaluator.execute(condition.toString(), env);
                    if(res instanceof Boolean && (Boolean) res) {
                        String[] rangeSplit = hiddenRange.split(":");
                        int begin = Integer.parseInt(rangeSplit[0]);
                        int end = Integer.parseInt(rangeSplit[1]);
                        for(int i = begin;i<=end;i++){
                            hiddenRows.add(i);
                        }
                    }
                });
            }

            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")) {
                JSONObject colsConditions = conditions.getJSONObject("cols");
                colsConditions.forEach((hiddenRange, condition) -> {
                    try {
                        ExpressUtil.checkExpression(condition.toString());
                        Object res = ExpressUtil.evaluator.execute(condition.toString(), env);
                        if(res instanceof Boolean && (Boolean) res) {
                            String[] rangeSplit = hiddenRange.split(":");
                            int begin = Integer.parseInt(rangeSplit[0]);
                            int end = Integer.parseInt(rangeSplit[1]);
                            for(int i = begin;i<=end;i++){
                                hiddenCols.add(i);
                            }
                        }
                    } catch (Exception e) {
                        log.warn(e.getMessage(), e);
                    }
                });
            }
        } else {
            hiddenCols = new ArrayList<>();
            hiddenRows = new ArrayList<>();
        }


        if (!hiddenCols.isEmpty()) {
            JSONObject cols = data.getJSONObject("cols");
            JSONObject newCols = new JSONObject();
            // When any column is hidden, entries in "cols" whose key is not an integer are
            // dropped, because only numeric keys are put into newCols.
            cols.forEach((colKey, col) -> {
                Integer newCellKey = null;
                try {
                    newCellKey = Integer.parseInt(colKey);
                } catch (NumberFormatException ignored) {
                }
                if(OkConvertUtils.isNotEmpty(newCellKey)){
                    int cellKeyInt = Integer.parseInt(colKey);
                    for (Integer hiddenCelKey : hiddenCols) {
                        if (cellKeyInt > hiddenCelKey) {
                            newCellKey--;
                        } else if (cellKeyInt == hiddenCelKey) {
                            return;
                        }
                    }
                    newCols.put("" + newCellKey, col);
                }
            });
            data.put("cols", newCols);
        }


        // This pass runs even when nothing is hidden. Row entries whose value is not an object,
        // whose key is "cells", or whose key is not numeric are then not copied into newRows, so
        // they disappear from the output.
        rows.forEach((rowKey, row) -> {
            if (!(row instanceof JSONObject)) {
                return;
            }
            if (rowKey.equals("cells")) {
                return;
            }
            int newRowKey = 0;

            try {
                newRowKey = Integer.parseInt(rowKey);
            } catch (NumberFormatException e) {
                log.warn(e.getMessage(), e);
                return;
            }
            if (!hiddenRows.isEmpty()) {
                for (Integer hiddenRowKey : hiddenRows) {
                    // Rows are renumbered the same way as cells. With hidden rows [0,2], row 4
                    // becomes 2, and rows 0 and 2 are left out of newRows.
                    int rowKeyInt = Integer.parseInt(rowKey);
                    if (rowKeyInt > hiddenRowKey) {
                        newRowKey--;
                    } else if (rowKeyInt == hiddenRowKey) {
                        return;
                    }
                }
            }

            JSONObject cells = ((JSONObject) row).getJSONObject("cells");
            JSONObject newCells = new JSONObject();
            cells.forEach((cellKey, cellObj) -> {
                // A cell's new key is its old key minus the number of hidden columns below it.
                // With hidden columns [1,3], cell 5 becomes 3 and cells 1 and 3 are dropped. The
                // order of hiddenCols does not change the result.
                int newCellKey = Integer.parseInt(cellKey);
                if (!hiddenCols.isEmpty()) {
                    for (Integer hiddenCelKey : hiddenCols) {
                        int cellKeyInt = Integer.parseInt(cellKey);
                        if (cellKeyInt > hiddenCelKey) {
                            newCellKey--;
                        } else if (cellKeyInt == hiddenCelKey) {
                            return;
                        }
                    }
                }
                if (cellObj instanceof JSONObject) {
                    JSONObject cell = (JSONObject) cellObj;
                    Integer hidden = cell.getInteger("hidden");
                    // Cells marked hidden=1 keep their position. Only their text is blanked to a
                    // single space and their fillForm entry is removed.
                    if (null != hidden && hidden == 1) {
                        cell.put("text", " ");
                        cell.remove("fillForm");
                    }

                    // Shrink the column span of merged cells by the number of hidden columns inside it
                    JSONArray mergeArr = cell.getJSONArray("merge");
                    if (mergeArr != null && mergeArr.size() >= 2 && !hiddenCols.isEmpty()) {
                        int origCol = Integer.parseInt(cellKey);
                        int colSpan = mergeArr.getIntValue(1);
                        if (colSpan > 0) {
                            int colEnd = origCol + colSpan;
                            int shrink = 0;
                            for (Integer hc : hiddenCols) {
                                if (hc > origCol && hc <= colEnd) {
                                    shrink++;
                                }
                            }
                            if (shrink > 0) {
                                mergeArr.set(1, colSpan - shrink);
                            }
                        }
                    }
                }
                newCells.put("" + newCellKey, cellObj);
            });
            ((JSONObject) row).put("cells", newCells);
            newRows.put(String.valueOf(newRowKey), row);
        });
        data.put("rows", newRows);
    }

}
