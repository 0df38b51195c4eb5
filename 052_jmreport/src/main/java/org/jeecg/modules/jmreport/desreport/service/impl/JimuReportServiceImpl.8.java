package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {
	private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);
	@Autowired
    private JimuReportDbDao reportDbDao;
	@Autowired
    private JimuReportDao reportDao;
	@Autowired
    private JimuReportDbFieldDao dbFieldDao;
	@Autowired
    private JmReportTokenClient jimuTokenClient;
	@Autowired
	Map<String,RenderHandler> renderHandlerMap;
	@Autowired
    private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private IJimuReportSheetService jimuReportSheetService;
	private static final Cache<String, Long> expiringCache = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
	
	
	/**
	 * Check and fill in blank rows
	 * @param json
	 * @param map
	 */
	private void fillCompleteBlankRows(JSONObject json,Map<String,Object> map) {
		if(json.containsKey("completeBlankRowList")){
			JSONArray arr = json.getJSONArray("completeBlankRowList");
			if(arr.size()>0){
				for(String key:map.keySet()){
					JSONObject configJson = null;
					for(int i=0;i<arr.size();i++){
						JSONObject temp = arr.getJSONObject(i);
						if(temp.getString("db").equals(key)){
							configJson = temp;
							break;
						}
					}
					if(configJson==null){
						continue;
					}
					Integer completeBlankRow = configJson.getInteger("rows");
					if(completeBlankRow == null || completeBlankRow <= 0){
						continue;
					}
					Object obj = map.get(key);
					if(obj instanceof ReportDbInfo){
						ReportDbInfo temp =(ReportDbInfo) obj;
						List list = temp.getList();
						int len = list.size();
						JSONObject defaultRow = new JSONObject();
						if(list ==null){
							list = new ArrayList();
						}else if(len!=0){
							Map map1 = (Map)list.get(0);
				            for(String k : (Set<String>)map1.keySet()) {
				            	defaultRow.put(k, "");
				            }
						}						
						int restRow = len%completeBlankRow;
						if(restRow <=0 && len != 0){
							continue;
						}
						for(int blankRow = completeBlankRow - restRow; blankRow > 0; blankRow--) {
							list.add(defaultRow);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Split render zones; each renderer only renders the zone assigned to it and leaves other zones untouched
	 * @param renderInfo
	 * @return
	 */
	private JimuReport applyRenderHandlers(RenderInfo renderInfo) {
		if(OkConvertUtils.isNotEmpty(renderHandlerMap)){
			for(RenderHandler renderHandler : renderHandlerMap.values()){
				//Determine whether to process
				boolean flag = renderHandler.supports(renderInfo);
				if(flag){
					JimuReport jimuReport = renderInfo.getReport();
					JSONObject jsonObject = jimuReport.getJsonStrJson();
					//Split each zone into independent rows and columns
					JSONArray zonedEditList = splitZonedEditions(renderInfo, jsonObject, jimuReport);		
					//Assemble render information
					renderHandler.assemble(renderInfo);
					//Execute render
					JimuReport result = renderHandler.render(renderInfo);						
					//Merge the render result of each zone back into the raw report
					mergeZonedEditions(zonedEditList, result, renderHandler, renderInfo, jsonObject, jimuReport);
					if(OkConvertUtils.isNotEmpty(result)){
						return result;
					}else {
						Result.OK(renderInfo.getReport());
					}
				}
			}
		}
		return renderInfo.getReport();
	}
	
	/**
	 * Split each zoned editing area into independent rows and columns
	 * @param renderInfo
	 * @param jsonObject
	 * @param jimuReport
	 * @return
	 */
    private JSONArray splitZonedEditions(RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
    	JSONArray zonedEditList = jsonObject.getJSONArray("zonedEditionList");
    	if(OkConvertUtils.isNotEmpty(zonedEditList)){	
			JSONObject rows = jsonObject.getJSONObject("rows");
			for (Object zoned : zonedEditList) {
				JSONObject resultList = new JSONObject(true);
				JSONObject zonedObj = (JSONObject)zoned;
				Integer startRowIndex = zonedObj.getInteger("sri");
				Integer endRowIndex = zonedObj.getInteger("eri");
				Integer startCellIndex = zonedObj.getInteger("sci");
				Integer endCellIndex = zonedObj.getInteger("eci");
				if(startRowIndex >= 0){
					//Rows
					for(int r = startRowIndex; r<=endRowIndex ; r++){
						JSONObject rowObj = rows.getJSONObject(r+"");
						if(OkConvertUtils.isNotEmpty(rowObj)){
							JSONObject result = new JSONObject(true);
							//Columns
							for(int c = startCellIndex ; c<= endCellIndex; c++){
								JSONObject cellObj = rowObj.getJSONObject("cells");
								if(OkConvertUtils.isNotEmpty(cellObj)){
									JSONObject cell =cellObj.getJSONObject(c+"");
									result.put(c+"", cell);
									cellObj.remove(c+"");
								}
							}
							JSONObject newCellObj = new JSONObject(true);
							newCellObj.put("cells", result);
							resultList.put(r+"",newCellObj);
						}
					}
				}
				zonedObj.put("jsons", JSONUtils.toJSONString(resultList));
			}
			//Put back the rows with the zoned cells removed
			jsonObject.put("rows", rows);
			//Write back the updated data
			jimuReport.setJsonStrJson(jsonObject);
			renderInfo.setReport(jimuReport);
    	}
    	renderInfo.setZonedEditionList(zonedEditList);
		return zonedEditList;	
	}
    
    /**
	 * Merge the render result of each zone back into the jimureport
     * @param zonedEditList
     * @param jimuReportResult
     * @param renderHandler
     * @param renderInfo
     * @param jsonObject
     * @param jimuReport
     */
    private void mergeZonedEditions(JSONArray zonedEditList, JimuReport jimuReportResult, RenderHandler renderHandler, RenderInfo renderInfo, JSONObject jsonObject, JimuReport jimuReport) {
    	//Merge render result
		if(OkConvertUtils.isNotEmpty(zonedEditList)){
			JSONObject jsonObject1 = jimuReportResult.getJsonStrJson();
			JSONObject rows1 = jsonObject1.getJSONObject("rows");
			for (Object json : zonedEditList) {
				JSONObject zonedObj = (JSONObject)json;
				String jsons = zonedObj.getString("jsons");
				zonedObj.getInteger("sri");
				zonedObj.getInteger("eri");
				JimuReport newJimuReport = new JimuReport();
				BeanUtils.copyProperties(jimuReport, newJimuReport);
		    	//Assign back
				JSONObject newJsonObj = newJimuReport.getJsonStrJson();
				newJsonObj.put("rows", jsons);
				newJimuReport.setJsonStrJson(newJsonObj);
				renderInfo.setReport(newJimuReport);
				//Assemble render information
				renderHandler.assemble(renderInfo);
				//Execute render
				renderHandler.render(renderInfo);		
		    	
		    	//Merge the render result of each zone back into the raw report
		    	JSONObject jsonObject2 = jimuReportResult.getJsonStrJson();
				JSONObject rows2 = jsonObject2.getJSONObject("rows");
				if(OkConvertUtils.isNotEmpty(rows2)){
					for(Map.Entry ent:rows2.entrySet()){
						String objKey = ent.getKey().toString();
						Object row = ent.getValue();
						if(row instanceof JSONObject){
							JSONObject rowObj = (JSONObject)row;
							JSONObject cells = rowObj.getJSONObject("cells");
							JSONObject rowObj1 = rows1.getJSONObject(objKey);
							if(OkConvertUtils.isNotEmpty(rowObj1) && rowObj1.containsKey("cells")){
								JSONObject cells1 = rowObj1.getJSONObject("cells");//The row already has cells: merge into them
								cells1.putAll(cells);
								continue;
							}
							rows1.put(objKey, row);
						}
					}
					jsonObject.put("rows", rows1);
					jimuReport.setJsonStrJson(jsonObject);
					renderInfo.setReport(jimuReport);
				}
			}
		}
	}
	
	/**
	 * Apply hidden rows and columns
	 * @param reportId
	 * @param data
	 * @param dataList
     */
	private void applyHiddenRowsAndCols(String reportId, JSONObject data,Map<String,Object> dataList) {
		JSONObject rows = data.getJSONObject("rows");
		if(OkConvertUtils.isEmpty(rows)){
			return;
		}
		JSONObject newRows = new JSONObject();
		List<Integer> hiddenRows;
		List<Integer> hiddenCols;
		JSONObject hiddenRowsAndCols = data.getJSONObject("hidden");
		if(null!= hiddenRowsAndCols){
			JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
			if(null != hiddenRowsJson && !hiddenRowsJson.isEmpty()){
				hiddenRows =  hiddenRowsJson.stream().filter(Objects::nonNull).map(Object::toString).map(hiddenRange -> {
					List<Integer> tempHiddenRows = new ArrayList<>();
					if (null != hiddenRange && hiddenRange.contains(":")) {
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							tempHiddenRows.add(i);
						}
					}
					return tempHiddenRows;
				}).flatMap(Collection::stream).distinct().collect(Collectors.toList());
			}else {
				hiddenRows = new ArrayList<>();
			}
			JSONArray hiddenColsJson = hiddenRowsAndCols.getJSONArray("cols");
			if(null != hiddenColsJson && !hiddenColsJson.isEmpty()){
				hiddenCols = hiddenColsJson.stream().filter(Objects::nonNull).map(Object::toString).map((hiddenRange) -> {
					List<Integer> tempHiddenCols = new ArrayList<>();
					if (null != hiddenRange && hiddenRange.contains(":")) {
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							tempHiddenCols.add(i);
						}
					}
					return tempHiddenCols;
				}).flatMap(Collection::stream).distinct().collect(Collectors.toList());
			}else {
				hiddenCols = new ArrayList<>();
			}
			//Add rows and columns hidden by conditional expressions
			Map env = buildExpressionEnv(reportId, dataList);

			JSONObject conditions =  hiddenRowsAndCols.getJSONObject("conditions");
			if(OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")){
				JSONObject rowsConditions = conditions.getJSONObject("rows");
				rowsConditions.forEach((hiddenRange,condition)->{						
					Object res = ExpressUtil.expressRunner.execute(condition.toString(), env);
					if(res instanceof Boolean && (Boolean)res){
						String[] rangeSplit = hiddenRange.split(":");
						int begin = Integer.parseInt(rangeSplit[0]);
						int end = Integer.parseInt(rangeSplit[1]);
						for (int i = begin; i <= end; i++) {
							hiddenRows.add(i);
						}
					}
				});				
			}
			if(OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("cols")){
				JSONObject colsConditions = conditions.getJSONObject("cols");
				colsConditions.forEach((hiddenRange,condition)->{						
					try {
						Object res = ExpressUtil.expressRunner.execute(condition.toString(), env);
						if(res instanceof Boolean && (Boolean)res){
							String[] rangeSplit = hiddenRange.split(":");
							int begin = Integer.parseInt(rangeSplit[0]);
							int end = Integer.parseInt(rangeSplit[1]);
							for (int i = begin; i <= end; i++) {
								hiddenCols.add(i);
							}
						}
					}catch (Exception e){
						//Exception parsing conditions; log it and keep going
						logger.warn(e.getMessage(), e);
					}
				});				
			}
		}else {
			hiddenCols = new ArrayList<>();
			hiddenRows = new ArrayList<>();
		}
        //Drop hidden columns from cols and shift the keys of the remaining ones
		if(!hiddenCols.isEmpty()){
			JSONObject cols = data.getJSONObject("cols");
			JSONObject newCols = new JSONObject();
			cols.forEach((colKey,col)->{
				Integer newCellKey = null;
				try{
					newCellKey = Integer.parseInt(colKey);
				}catch(NumberFormatException e){}
				if(OkConvertUtils.isNotEmpty(newCellKey)){
					int cellKeyInt = Integer.parseInt(colKey);
					for(Integer hiddenCelKey:hiddenCols){
						if(cellKeyInt > hiddenCelKey){
							newCellKey = newCellKey-1;
							continue;
						}else if(cellKeyInt == hiddenCelKey){
							return;//Hidden columns are not written into the new cols
						}
					}
					newCols.put(newCellKey+"", col);
				}
			});
			data.put("cols",newCols);
		}
		rows.forEach((rowKey,row)->{
			if(!(row instanceof JSONObject)){
				return;
			}
			if(rowKey.equals("cells")){
				return;
			}
			
			int newRowKey = 0;
			try{
				newRowKey = Integer.parseInt(rowKey);
			}catch(NumberFormatException e){
				logger.warn(e.getMessage(), e);
				return;
			}
			if(!hiddenRows.isEmpty()){
				for(Integer hiddenRowKey:hiddenRows){
					int rowKeyInt = Integer.parseInt(rowKey);
					if(rowKeyInt > hiddenRowKey){
						newRowKey = newRowKey-1;
						continue;
					}else if(rowKeyInt == hiddenRowKey){				
						return;//Hidden rows are not written into the new rows
					}
				}
			}	
			
			JSONObject cells = ((JSONObject)row).getJSONObject("cells");
			JSONObject newCells = new JSONObject();
			cells.forEach((cellKey,cellObj)->{
				int newCellKey = Integer.parseInt(cellKey);
				if(!hiddenCols.isEmpty()) {
					for (Integer hiddenCelKey : hiddenCols) {
						int cellKeyInt = Integer.parseInt(cellKey);
						if (cellKeyInt > hiddenCelKey) {
							newCellKey = newCellKey - 1;
							continue;
						} else if (cellKeyInt == hiddenCelKey) {
							return;//Hidden cells are not written into the new cells
						}
					}
				}
				if(cellObj instanceof JSONObject){
					JSONObject cell = (JSONObject)cellObj;
					Integer hidden = cell.getInteger("hidden");
					if(null != hidden && hidden==1){
						cell.put("text", " ");//Hidden cells are cleared via text
						cell.remove("fillForm");//Remove the form component
					}
				}
				newCells.put(newCellKey+"", cellObj);
			});
			((JSONObject)row).put("cells",newCells );
			newRows.put(String.valueOf(newRowKey),row);
		});				
		data.put("rows",newRows);
	}

	@NotNull
	private Map<String, Object> buildExpressionEnv(String reportId, Map<String, Object> dataList) {
		Map env = new HashMap<>();
		dataList.forEach((key,dataObj)->{
			if(dataObj instanceof ReportDbInfo){
				JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, key);
				List<JmReportDbField> jmReportDbFields = dbFieldDao.listByDbId(jmReportDb.getId());
				if(OkConvertUtils.isNotEmpty(((ReportDbInfo) dataObj).getList())){
					Map dataMap = (Map) ((ReportDbInfo) dataObj).getList().get(0);
					for(JmReportDbField jmReportDbField : jmReportDbFields){
						if(!OkConvertUtils.isNotEmpty(jmReportDbField) || !OkConvertUtils.isNotEmpty(jmReportDbField.getWidgetType())
								|| "String".equalsIgnoreCase(jmReportDbField.getWidgetType())){
							continue;
						}
						Object fieldValue = dataMap.get(jmReportDbField.getFieldName());
						if("number".equalsIgnoreCase(jmReportDbField.getWidgetType()) && fieldValue != null){
							String val = fieldValue.toString();
							if(OkConvertUtils.isNotEmpty(val) && JmReportUtil.isNumeric(val)){
								dataMap.put(jmReportDbField.getFieldName(), new BigDecimal(val));
							}
						}
					}
					env.put(key,dataMap);

				}
			}
		});
		return env;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public JimuReport saveReport(JSONObject json, HttpServletRequest request) {
		String userName = jimuTokenClient.getUsername(request);

		logger.debug("============EXCEL JSON数据正在保存==========");
		String id = json.getString("excel_config_id");
		JimuReport design = new JimuReport();
		//新增时,判断id是否为空
		if(OkConvertUtils.isEmpty(id) && !json.containsKey("designerObj")){
			design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
			design.setIsRefresh(false);
			return design;
		}
		JSONObject jsonReport = json.getJSONObject("designerObj");
		if(jsonReport != null && jsonReport.containsKey("id")){
			id = jsonReport.getString("id");
			if(OkConvertUtils.isEmpty(id)){
				design.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				design.setIsRefresh(false);
				return design;
			}
		}
		design = reportDao.get(id);
		String jimRepName="";
		String jimRepType="0";
		Integer submitForm=0;
		Integer updateCount = null;
		if (jsonReport != null) {
			jimRepName=jsonReport.getString("name");
			jimRepType=jsonReport.getString("type");
			if(OkConvertUtils.isEmpty(jimRepType)){
				jimRepType="0";
			}
			updateCount = jsonReport.getInteger("updateCount");
			submitForm = jsonReport.getInteger("submitForm");
			if(OkConvertUtils.isEmpty(submitForm)){
				submitForm=0;
			}
			json.remove("designerObj");
		}
		String sheetId = json.getString("sheetId");
		String sheetName = json.getString("sheetName");
		String sheetOrder = json.getString("sheetOrder");
		if(json.containsKey("sheetId")){
				json.remove("sheetId");
				json.remove("sheetName");
				json.remove("sheetOrder");
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");// Date format
		String newsNo = df.format(new Date());
		if (design == null) {
			JimuReport report = new JimuReport();
			report.setId(id);
			report.setCode(newsNo);
			report.setViewCount(0L);
			report.setDelFlag(CommonConstant.DEFAULT_FLAG);
			report.setTemplate(JmConst.TEMPLATE_FLAG_0);
			report.setJsonStrJson(json);
			report.setName(jimRepName);
			report.setType(jimRepType);
			report.setCreateBy(userName);
			report.setUpdateCount(CommonConstant.DEFAULT_FLAG);
			Date now = new Date();
			report.setCreateTime(now);
			report.setUpdateTime(now);
			report.setSubmitForm(submitForm);
			report.setIsMultiSheet(0);
			json.remove("excel_config_id");
			reportDao.insert(report);
			design = new JimuReport();
			design.setIsRefresh(true);
		} else {
			design.setName(jimRepName);
			design.setType(jimRepType);
			design.setUpdateBy(userName);
			design.setUpdateTime(new Date());
			if(OkConvertUtils.isNotEmpty(sheetId)){
				jimuReportSheetService.saveSheetJsonStr(design, sheetId, json, sheetName, sheetOrder);
			}else {
				design.setJsonStrJson(json);
			}
			if("created".equals(jmBaseConfig.getSaasMode()) && OkConvertUtils.isNotEmpty(jimuTokenClient.getToken())){
				String username = jimuTokenClient.getUsername(request);
				if(!design.getCreateBy().equals(username)){
					throw new JimuReportException("保存失败！");
				}
				reportDao.update(design);
			}else{
				reportDao.update(design);
			}
			design.setIsRefresh(false);
		}
		return design;
	}
	
}
