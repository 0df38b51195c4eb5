package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import lombok.extern.slf4j.Slf4j;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("jimuReportServiceImpl")
@Slf4j
public class JimuReportServiceImpl implements IJimuReportService {

	/**
	 * 数据库表操作
	 */
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;


	/**
	 * 压入子查询数据
	 * 
	 * @param reportDb
	 * @param mainDataMap
	 * @param dataList
	 * @param linkData
	 * @param loopQuerySub
	 */
	private void pushSubReportData(JmReportDb reportDb, Map<String, Stack<Map<String, Object>>> mainDataMap, List<Map<String, Object>> dataList,
			List<JimuReportLink> linkData, boolean loopQuerySub) {
		String dbCode = reportDb.getDbCode();
		// 将主数据放入栈中以供循环使用
		for (JimuReportLink link : linkData) {
			Object parameter = link.getParameter();
			if ((null != parameter) && "4".equals(link.getLinkType())) {
				// 必须是子报表
				JSONObject jsonObject = JSONObject.parseObject(parameter.toString());
				if ((null != jsonObject) && jsonObject.containsKey("subReport")) {
					String main = jsonObject.getString("main");
					// The link is used only when its "main" names this dataset. A link without
					// "main" throws here.
					if (main.equals(dbCode)) {
						JSONArray subReport = jsonObject.getJSONArray("subReport");
						for (int j = 0; j < subReport.size(); j++) {
							JSONObject subJsonObject = subReport.getJSONObject(j);
							if (subJsonObject.containsKey("mainField")) {
								String mainField = subJsonObject.getString("mainField");
								if (OkConvertUtils.isNotEmpty(dataList)) {
									// The key joins the dataset code and the main field with "_",
									// e.g. "order" and "id" give "order_id".
									String key = dbCode + "_" + mainField;
									// An existing stack is reused, so repeated calls add more rows
									// on top of it.
									Stack<Map<String, Object>> paramObjs = mainDataMap.get(key);
									if (null == paramObjs) {
										paramObjs = new Stack<Map<String, Object>>();
									}

									boolean isList = "1".equals(reportDb.getIsList());
									// 是否循环查询子报表
									int subLoopTimes = 1;
									if (loopQuerySub) {
										subLoopTimes = isList ? dataList.size() : 1;
									}

									// Rows are pushed only when looping is requested and the
									// dataset is a list. Otherwise only the first row is pushed,
									// so dataList must not be empty. Example: a 3-row list with
									// looping pushes 3 maps, and without looping it pushes 1.
									for (int k = 0; k < subLoopTimes; k++) {
										Map<String, Object> dataObject = dataList.get(k);
										// 压入栈
										paramObjs.push(dataObject);
									}
									mainDataMap.put(key, paramObjs);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 查询数据库返回参数
	 */
	public ReportDbInfo queryReportDbInfo(JmReportDb reportDb, JSONObject paramJson, String printAll, String dbCode){
		reportDb.getIsPage();
		
		Iterator<String> iter = paramJson.keySet().iterator();
		JSONObject requestParam = new JSONObject();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = paramJson.getString(key);
			//如果参数带有dbCode，比如: jimu_dict__xxxx : 需要去掉
			if(key.contains(dbCode)){
				key = key.replace(dbCode + "__","");
			}
			requestParam.put(key, value);
		}
		
		//开启查询的字段
		List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(reportDb.getId());
		Map<String,JmReportDbField> fieldList = new HashMap<>(5);
		if(dbFieldList!=null && dbFieldList.size()>0) {
			for (JmReportDbField dbField : dbFieldList) {
				// Only fields whose search flag equals DB_SEARCH_1 can filter rows. Every other
				// field is ignored by matchesSearchFilter.
				if(JmConst.DB_SEARCH_1.equals(dbField.getSearchFlag())){
					fieldList.put(dbField.getFieldName(), dbField);
				}
			}
		}
		
		ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
		//JSON数据集的查询条件在java里过滤
		String jsonData = reportDb.getJsonData();
		JSONObject jsonObject = JSONObject.parseObject(jsonData);
		Object dataList = jsonObject.get("data");
		// The list is passed to sortDataList before filtering, so the rows kept follow the order
		// it leaves.
		sortDataList(reportDb,paramJson,(List)dataList);
		
		if(log.isInfoEnabled()) {
			Map<String,Integer> fieldSearchModes = new HashMap<>(fieldList.size());
			for(Map.Entry<String,JmReportDbField> entry:fieldList.entrySet()) {
				fieldSearchModes.put(entry.getKey(), entry.getValue().getSearchMode());
			}
			log.info("JSON数据集[{}] 查询参数={}，开启查询字段及searchMode={}",dbCode,requestParam,fieldSearchModes);
		}
		
		// A "data" value that is not a list is logged as 0 rows before filtering.
		int beforeSize = dataList instanceof List?((List)dataList).size():0;
		Map<String, Object> pageList = filterDataList(dataList, requestParam,fieldList);
		List<Map<String, Object>> resultList = (List<Map<String, Object>>) pageList.get("pageList");
		
		log.info("JSON数据集[{}] 条件过滤：{} 条 -> {} 条",dbCode,beforeSize,resultList.size());
		
		dbInfo.setList(resultList);
		return dbInfo;
	
	}
	/**
	 * 列表筛选
	 * @param dataList
	 * @param paramJson
	 * @param fieldList
	 * @return
	 */
	public static  Map<String, Object> filterDataList(Object dataList, JSONObject paramJson,Map<String,JmReportDbField> fieldList) {
		Map<String, Object> map = new HashMap<>(5);
		// 1.取出结果集
		List<Map<String, Object>> mapList = (List<Map<String, Object>>) dataList;

		// 2.设置新集合 用于储存对比后的数据
		List<Map<String, Object>> newMapList = new ArrayList<>();

		// 3.For循环对比
		for (Map<String, Object> maps : mapList) {
			boolean keep = true;
			//4.逐个参数查询
			keep = matchesSearchFilter(paramJson, fieldList, maps);
			if (keep) {
				newMapList.add(maps);
			}
		}
		// 5.新集合重新组装返回数据
		map.put("pageList", newMapList);
		return map;
	}

	/**
	 * 判断一行数据是否满足查询条件
	 * @param paramJson
	 * @param fieldList
	 * @param maps
	 * @return
	 */
	public static boolean matchesSearchFilter(JSONObject paramJson, Map<String, JmReportDbField> fieldList, Map<String, Object> maps) {
		// A row is kept unless some field rejects it. A row with no entries, or with no searched
		// fields, always matches.
		for (Map.Entry<String, Object> mapValue : maps.entrySet()) {
			Object value = mapValue.getValue();
			String key = mapValue.getKey();
			Object object = paramJson.get(key);
			boolean hasValue = (null!=object && paramJson.containsKey(key));
			// A field is tested only when its parameter is non-null or a "<field>_begin" parameter
			// exists.
			if(hasValue || paramJson.containsKey(key+"_begin")){
				JmReportDbField dbField = fieldList.get(key);
				Object begin = paramJson.get(key+"_begin");
				Object end = paramJson.get(key+"_end");
				// A field that is not enabled for search, or that holds null in the row, never
				// rejects the row.
				if(null == dbField || null == value){
					//未开启查询的字段或值为空，跳过
					continue;
				}
				Integer searchMode = dbField.getSearchMode();
				String widgetType = dbField.getWidgetType();
				String dictCode = dbField.getDictCode();
				
				String strValue = String.valueOf(value);
				String valueOf = String.valueOf(object);
				
				// Without a search mode, the field is matched exactly.
				if(null==searchMode){
					searchMode = 1;
				}
				
				if(OkConvertUtils.isNotEmpty(dictCode)) {
					// 字典的始终按照严格匹配
					boolean strictMode = (1==searchMode || 2==searchMode || 3==searchMode);
					if(strictMode) {
						if (!strValue.equals(valueOf)) {
							return false;
						}
					}
				}else {
					
					// 1、3 严格匹配
					boolean exactMode = (1==searchMode || 3==searchMode);
					if(exactMode) {
						if (!strValue.equals(valueOf)) {
							return false;
						}
					}
					
					// 2 范围查询
					if(2==searchMode){
						String beginStr = String.valueOf(begin);
						String endStr = String.valueOf(end);
						// For any widget other than "number", the range is compared as strings,
						// character by character. Both ends are inclusive.
						if(!"number".equals(widgetType) && (strValue.compareTo(beginStr)<0 || strValue.compareTo(endStr)>0)){
							return false;
						}
						if("number".equals(widgetType)){
							// A "number" widget parses the value and both ends as doubles. Text
							// that is not a number makes Double.valueOf throw.
							Double strNumber = Double.valueOf(strValue);
							Double beginDouble = Double.valueOf(beginStr);
							Double endDouble = Double.valueOf(endStr);
							if(strNumber<beginDouble || strNumber>endDouble){
								return false;
							}
						}
					}
					if(5==searchMode){
						// 模糊匹配，去掉首尾的*
						String likeValue = valueOf;
						// One leading and one trailing "*" are removed, so "*abc*" searches for
						// "abc". A lone "*" is kept as it is.
						if(likeValue.length()>=2 && likeValue.startsWith("*") && likeValue.endsWith("*")){
							likeValue = likeValue.substring(1,likeValue.length()-1);
						}
						if(!strValue.contains(likeValue)){
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * 导入报表
	 */
	@Override
	public Map importExcel(MultipartFile file) throws IOException {
		InputStream exlFile = file.getInputStream();
		Workbook wb = WorkbookFactory.create(exlFile);
		// Only the first sheet is read.
		Sheet sheet = wb.getSheetAt(0);
		Map result = new IdentityHashMap(5);
		//单元格样式信息在返回结果json中cell的style字段中引用
		List mapStyle = new ArrayList();
		//行信息，key:行号
		Map rowMap = new IdentityHashMap(5);
		//合并格子信息
		List mergesList = new ArrayList();
		List arrList = new ArrayList();
		//列宽信息，key：列号
		Map colsMap = new HashMap(5);
		int styleIndex = 0;
		for (Row row : sheet) {
			int rowNumber = row.getRowNum(); //行号
			//行信息：cells和height
			Map rowInfo = new IdentityHashMap(5);
			//行内格子信息，key：列号
			Map cellMap = new IdentityHashMap(5);
			for (Cell cell : row) {
				String format = "";
				Map cellInfo = new IdentityHashMap(5);
				Map colMap = new IdentityHashMap(5);
				if (cell.getCellType() != CellType.BLANK) {
					switch (cell.getCellType()) {
						case STRING:
							if (OkConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())) {
								cellInfo.put("text", cell.getRichStringCellValue().getString());
							}
							break;
						case NUMERIC:
								String dataFormatString = cell.getCellStyle().getDataFormatString();
								// A non-date cell in "General" format is written in plain
								// notation, e.g. 1.0E7 becomes "10000000", and is tagged with the
								// "number" format.
								if(!DateUtil.isCellDateFormatted(cell) && "General".equals(dataFormatString)){
									format = "number";
									BigDecimal bd = new BigDecimal(cell.getNumericCellValue());
									String text = bd.toPlainString();
									cellInfo.put("text", text);
								} else {
									Date dateCellValue = cell.getDateCellValue();
									String dataFormat = "";
									if (OkConvertUtils.isNotEmpty(dataFormatString)) {
										if (OkConvertUtils.isNotEmpty(dateCellValue)) {
											// formatDateCell receives format by value, so a format
											// it picks does not come back to this method.
											dataFormat = formatDateCell(dataFormatString, dateCellValue, format);
										} else {
											dataFormat = "";
										}
									} else {
										dataFormat = cell.getDateCellValue().toString();
									}
									cellInfo.put("text", dataFormat);
								}
							break;
						case BOOLEAN:
							cellInfo.put("text", String.valueOf(cell.getBooleanCellValue()));
							break;
						default:
							break;
					}
					int cellNum = cell.getColumnIndex(); //列号（从零开始）
					//合并单元格
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						// The merge value holds the extra rows and columns of the region. Example:
						// rows 2–4 and columns 1–2 give [2, 1].
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						String s = mergedResult.getEndRow() + "," + mergedResult.getStartRow() + "," + mergedResult.getEndCol() + "," + +mergedResult.getStartCol();
						// Each region gets its "merge" entry only once, on the first cell that
						// reaches this point for it.
						if (!arrList.contains(s)) {
							cellInfo.put("merge", arr);
							arrList.add(s);
						}
					}
					//单元格样式以，后序号表示，用于引用到style字段中
					CellStyle cellStyle = cell.getCellStyle();
					Map style = new HashMap(5);
					//处理XSSFCell样式
					if (cellStyle instanceof XSSFCellStyle) {
						style = buildCellStyleMap((XSSFCellStyle) cellStyle, cell,mergedResult.isMerged());
					}
					//处理HSSFCell样式
					if (cellStyle instanceof HSSFCellStyle) {
						style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell,mergedResult.isMerged(),(HSSFWorkbook) wb);
					}
					if (OkConvertUtils.isNotEmpty(format)) {
						style.put("format", format);
					}
					mapStyle.add(style);
					colMap.put("width", (int) sheet.getColumnWidthInPixels(cellNum));
					colsMap.put(cellNum, colMap);
					// styleIndex is the position of this cell's map in mapStyle. The index is
					// taken before the increment, and both lists must grow together.
					cellInfo.put("style", styleIndex);
					cellMap.put(cellNum, cellInfo);
					styleIndex++;
				} else {
					int cellNum = cell.getColumnIndex(); //第几列
					//合并单元格
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					// A blank cell inside a merge gets no style entry and does not advance
					// styleIndex.
					if (mergedResult.isMerged()) {
						int[] arr= new int[0];
						arr= new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						if (!arrList.contains(arr[0]+","+arr[1])) {
							cellInfo.put("merge", arr);
							arrList.add(arr[0]+","+arr[1]);
						}
					}else{
						//单元格样式以，后序号表示，用于引用到style字段中
						CellStyle cellStyle = cell.getCellStyle();
						Map style = new HashMap(5);
						//处理XSSFCell样式
						if (cellStyle instanceof XSSFCellStyle) {
							style = buildCellStyleMap((XSSFCellStyle) cellStyle, cell,mergedResult.isMerged());
						}
						//处理HSSFCell样式
						if (cellStyle instanceof HSSFCellStyle) {
							style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell,mergedResult.isMerged(),(HSSFWorkbook) wb);
						}
						mapStyle.add(style);
						cellInfo.put("styles", styleIndex);
						cellMap.put(cellNum, cellInfo);
						styleIndex++;
					}
				}
				result.put("styles", mapStyle);
				//行高额外加9.5
				rowInfo.put("cells", cellMap);
				// The height is the row's height in points plus 9.5.
				rowInfo.put("height", row.getHeightInPoints() + 9.5);
			}
			// Rows with no cells are still stored, because rowInfo is an empty map and the check
			// accepts it.
			if (OkConvertUtils.isNotEmpty(rowInfo)) {
				rowMap.put(rowNumber, rowInfo);
			}
			result.put("rows", rowMap);
			result.put("merges", mergesList);
			result.put("cols", colsMap);
		}
		return result;
	}


	@SuppressWarnings({ "unused", "deprecation" })
	private Map<String, Object> buildHssfCellStyle(HSSFCellStyle cellStyle, Cell cell, boolean isMerged,HSSFWorkbook workbook) {
		//样式
		Map cellstyle = new HashMap(5);
		Map border = new HashMap(5);
		Map font = new HashMap(5);
		String fontName = ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontName();
		if (OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name", fontName);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getItalic()) {
			font.put("italic", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getStrikeout()) {
			cellstyle.put("strike", true);
		}
		//获取字体下划线,添加到cellstyle中
		byte underline = ((HSSFCell) cell).getCellStyle().getFont(workbook).getUnderline();
		if (underline > 0) {
			cellstyle.put("underline", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		font.put("size", ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontHeightInPoints());
		// Only THIN borders are recorded. Other border styles still cause the "border" key to be
		// written, but with those sides left out.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			short color = cellStyle.getBottomBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			short color = cellStyle.getRightBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			short color = cellStyle.getTopBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("top", arrs);
		}
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		//未设置合并格子边框
		if (cellStyle.getBorderBottom() == BorderStyle.THIN &&
		    cellStyle.getBorderLeft() == BorderStyle.THIN &&
		    cellStyle.getBorderTop() == BorderStyle.THIN &&
				isMerged) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = getPaletteColorHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderRight() != BorderStyle.NONE||
				cellStyle.getBorderBottom() != BorderStyle.NONE||
				cellStyle.getBorderLeft() != BorderStyle.NONE||
				cellStyle.getBorderTop() != BorderStyle.NONE) {
			cellstyle.put("border", border);
		}
		HSSFFont hssfFont = ((HSSFCell) cell).getCellStyle().getFont(workbook);
		short fontColor = hssfFont.getColor();
		String fontExcelRgb = getPaletteColorHex(fontColor, workbook);
		cellstyle.put("color", fontExcelRgb);
		short backgroundColor = cellStyle.getFillForegroundColor();
		String backExcelRgb = "";
		// Fill color index 64 is written as "#ffffff" and is not looked up in the palette.
		if (64 == backgroundColor) {
			backExcelRgb = "#ffffff";
		} else {
			backExcelRgb = getPaletteColorHex(backgroundColor, workbook);
		}
		cellstyle.put("bgcolor", backExcelRgb);
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * 根据格式转换成需要的日期格式
	 *
	 * @param dataFormatString
	 * @param dateCellValue
	 * @param format
	 * @return
	 */
	private String formatDateCell(String dataFormatString, Date dateCellValue, String format) {
		String dataFormat = "";
		//yyyy"年"m"月"d"日"
		if ("yyyy\"年\"m\"月\"d\"日\";@".equals(dataFormatString)) {
			dataFormat = NumberFormatUtil.formatDate(dateCellValue, "yyyy年MM月dd日");
			format = "date2";
		} else if ("yyyy/m/d;@".equals(dataFormatString)) {
			dataFormat = NumberFormatUtil.formatDate(dateCellValue, "yyyy/MM/dd");
			format = "date";
		} else if ("h:mm:ss;@".equals(dataFormatString)) {
			dataFormat = NumberFormatUtil.formatDate(dateCellValue, "HH:mm:ss");
			format = "time";
		} else if ("yyyy/m/d\\ h:mm:ss".equals(dataFormatString)) {
			dataFormat = NumberFormatUtil.formatDate(dateCellValue, "yyyy/MM/dd HH:mm:ss");
			format = "datetime";
		} else {
			// Any other format is assembled piece by piece. Example: "m/d/yy" gives "yyyy" + "-MM"
			// + "-dd" = "yyyy-MM-dd", and "h:mm" gives " HH:mm".
			if (dataFormatString.contains("y")) {
				format = format + "yyyy";
			}
			if (dataFormatString.contains("m")) {
				int m = NumberFormatUtil.countMatches(dataFormatString, "m");
				// One or three "m" characters are read as a month. Two are taken as minutes by the
				// "mm" step below.
				if (1 == m || 3 == m) {
					if (OkConvertUtils.isNotEmpty(format)) {
						format = format + "-MM";
					} else {
						format = format + "MM";
					}
				}
			}
			if (dataFormatString.contains("d")) {
				format = format + "-dd";
			}
			if (dataFormatString.contains("h")) {
				format = format + " HH";
			}
			if (dataFormatString.contains("mm")) {
				if (OkConvertUtils.isNotEmpty(format)) {
					format = format + ":mm";
				} else {
					format = format + "mm";
				}
			}
			if (dataFormatString.contains("s")) {
				format = format + ":ss";
			}
			dataFormat = NumberFormatUtil.formatDate(dateCellValue, format);
		}
		return dataFormat;
	}


}
