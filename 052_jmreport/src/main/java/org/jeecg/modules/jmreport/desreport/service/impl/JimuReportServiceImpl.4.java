package org.jeecg.modules.jmreport.desreport.service.impl;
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
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportDateUtil;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Registered under the bean name "jimuReportServiceImpl".
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	@Autowired
	private JimuReportDbFieldDao dbFieldDao;

	/**
	 * 根据数据集的json数据和查询参数构建数据集信息
	 */
	public ReportDbInfo queryJsonDataInfo(JmReportDb reportDb, JSONObject paramJson, String printAll, String dbCode) {
		reportDb.getIsPage();
		Iterator<String> iter = paramJson.keySet().iterator();
		JSONObject requestParam = new JSONObject();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = paramJson.getString(key);
			// 去掉参数名上的数据集编码前缀
			if (key.contains(dbCode)) {
				key = key.replace(dbCode + "__", "");
			}
			requestParam.put(key, value);
		}
		List<JmReportDbField> dbFieldList = dbFieldDao.listByDbId(reportDb.getId());
		Map<String, JmReportDbField> fieldList = new HashMap<>(5);
		if (dbFieldList != null && dbFieldList.size() > 0) {
			for (JmReportDbField dbField : dbFieldList) {
				if (JmConst.DB_SEARCH_1.equals(dbField.getSearchFlag())) {
					fieldList.put(dbField.getFieldName(), dbField);
				}
			}
		}
		ReportDbInfo dbInfo = new ReportDbInfo(reportDb.getIsPage(), reportDb.getIsList(), reportDb.getDbType());
		String jsonData = reportDb.getJsonData();
		JSONObject jsonObject = JSONObject.parseObject(jsonData);
		// The stored JSON must have a "data" array of objects; it is cast to a List without a
		// check.
		Object dataList = jsonObject.get("data");
		// Receives the unstripped paramJson, while filtering below uses the stripped keys.
		prepareJsonData(reportDb, paramJson, (List) dataList);
		Map<String, Object> pageList = filterRows(dataList, requestParam, fieldList);
		dbInfo.setList((List) pageList.get("pageList"));
		return dbInfo;
	}

	/**
	 * Keeps matching rows in their original order under the single key "pageList"; no paging is
	 * applied here.
	 */
	public static Map<String, Object> filterRows(Object dataList, JSONObject paramJson, Map<String,JmReportDbField> fieldList) {
		Map<String, Object> map = new HashMap<>(5);
		List<Map<String,Object>> mapList = (List<Map<String,Object>>) dataList;
		List<Map<String,Object>> newMapList = new ArrayList<>();
		for (Map<String,Object> maps : mapList) {
			boolean flag = true;
			flag = matchesSearch(paramJson, fieldList, maps);
			if (flag) {
				newMapList.add(maps);
			}
		}
		map.put("pageList", newMapList);
		return map;
	}
	/**
	 * Returns false at the first field that contradicts the parameters, and true when none does,
	 * including for an empty row.
	 */
	public static boolean matchesSearch(JSONObject paramJson, Map<String,JmReportDbField> fieldList, Map<String,Object> maps) {
		for (Map.Entry<String, Object> mapValue : maps.entrySet()) {
			Object value = mapValue.getValue();
			String key = mapValue.getKey();
			Object object = paramJson.get(key);
			// A row field is checked only if its parameter is non-null or a "_begin" parameter
			// exists; parameters whose key is absent from the row are ignored.
			boolean flag = null != object && paramJson.containsKey(key);
			if (flag || paramJson.containsKey(key + "_begin")) {
				JmReportDbField dbField = fieldList.get(key);
				Object begin = paramJson.get(key + "_begin");
				Object end = paramJson.get(key + "_end");
				// Fields not flagged for search have no entry in fieldList, so they never reject a
				// row; a null row value is never rejected either.
				if(null != dbField && null != value) {
					Integer searchMode = dbField.getSearchMode();
					String widgetType = dbField.getWidgetType();
					String dictCode = dbField.getDictCode();
					String strValue = String.valueOf(value);
					String valueOf = String.valueOf(object);
					// A field without a search mode is treated as mode 1, an exact string match.
					if(null == searchMode) {
						searchMode = 1;
					}
					if(OkConvertUtils.isNotEmpty(dictCode)) {
						// With a dictionary code, modes 1, 2 and 3 all require an exact string
						// match.
						boolean flag2 = (1 == searchMode || 2 == searchMode || 3 == searchMode);
						if (flag2 && !strValue.equals(valueOf)) {
							return false;
						}
					}else {
						boolean flag3 = (1 == searchMode || 3 == searchMode);
						if (flag3 && !strValue.equals(valueOf)) {
							return false;
						}
						// Mode 2 reads the "_begin" and "_end" parameters; a missing one becomes
						// the string "null", which Double.valueOf rejects with
						// NumberFormatException for number widgets.
						if (2 == searchMode) {
							String beginStr = String.valueOf(begin);
							String endStr = String.valueOf(end);
							if(!"number".equals(widgetType) && beginStr.compareTo(strValue) < 0 && strValue.compareTo(endStr) > 0){
								return false;
							}
							if("number".equals(widgetType)) {
								Double strNumber = Double.valueOf(strValue);
								Double beginDouble = Double.valueOf(beginStr);
								Double endDouble = Double.valueOf(endStr);
								if(beginDouble < strNumber && strNumber > endDouble) {
									return false;
								}
							}
						}
					}
				}
			}
		}
		return true;
	}
	/**
	 * 导入excel并加载到配置json中
	 * @param file
	 * @return
	 */
	@Override
	public Map importExcel(MultipartFile file) throws IOException {
		InputStream exlFile = file.getInputStream();
		Workbook wb = WorkbookFactory.create(exlFile);
		// Only the first sheet is read.
		Sheet sheet = wb.getSheetAt(0);
		Map<Object, Object> map = new IdentityHashMap<>(5);
		List<Map<String, Object>> mapStyle = new ArrayList<>();
		Map<Object, Object> map1 = new IdentityHashMap<>(5);
		List<Object> mergesList = new ArrayList<>();
		List<Object> arrList = new ArrayList<>();
		Map<Object,Object> colsMap = new HashMap<>(5);
		int n = 0;
		for (Row row : sheet)
		{
			int rowNumber = row.getRowNum();
			Map<Object, Object> map2 = new IdentityHashMap<>(5);
			Map<Object, Object> map3 = new IdentityHashMap<>(5);
			for (Cell cell : row)
			{
				String format = "";
				Map<String, Object> map4 = new IdentityHashMap<>(5);
				Map<String, Object> colMap = new IdentityHashMap<>(5);
				if (cell.getCellType()==CellType.BLANK) {
					int cellNum = cell.getColumnIndex();
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						// Blank cells deduplicate by span size only, so two different regions with
						// the same span share one key and only the first gets "merge".
						if (!arrList.contains(arr[0] + "," + arr[1])) {
							map4.put("merge", arr);
							arrList.add(arr[0] + "," + arr[1]);
						}
					}
					//无其他单元格区域情况下，处理样式
					if(!mergedResult.isMerged()){
						CellStyle cellStyle = cell.getCellStyle();
						Map<String, Object> style = new HashMap<>(5);
						if (cellStyle instanceof XSSFCellStyle){
							style = buildXssfCellStyle((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
						}
						if (cellStyle instanceof HSSFCellStyle){
							style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) wb);
						}
						mapStyle.add(style);
						// n is the index of the style just added to mapStyle, so it must grow
						// exactly once per mapStyle.add or every later cell points at the wrong
						// style.
						map4.put("styles", n);
						map3.put(cellNum, map4);
						n ++;
					}
				}else {
					switch (cell.getCellType()) {
						case STRING:
							if (OkConvertUtils.isNotEmpty(cell.getRichStringCellValue().getString())) {
								map4.put("text", cell.getRichStringCellValue().getString());
							}
							break;
						case NUMERIC:
							/**excel中日期格式判断与解析*/
							String dataFormatString = cell.getCellStyle().getDataFormatString();
							// Every numeric cell whose format is not "General" takes the date
							// path, not only cells that POI reports as date-formatted.
							if (DateUtil.isCellDateFormatted(cell) || !"General".equals(dataFormatString)) {
								Date dateCellValue = cell.getDateCellValue();
								String dataFormat = "";
								// A format with a null date yields empty text; an empty format
								// falls back to Date.toString.
								if(OkConvertUtils.isNotEmpty(dataFormatString)) {
									if(OkConvertUtils.isNotEmpty(dateCellValue)) {
										// Strings pass by value, so the format that
										// formatExcelDate picks never reaches this local; only the
										// "number" branch below sets a style format.
										dataFormat = formatExcelDate(dataFormatString, dateCellValue, format);
									} else {
										dataFormat ="";
									}
								} else {
									dataFormat = cell.getDateCellValue().toString();
								}
								map4.put("text", dataFormat);
							} else {
								/**excel中数字的格式判断与解析*/
								format = "number";
								// new BigDecimal(double) prints the exact binary value without
								// exponent, so 1.0E7 becomes "10000000" and 0.1 becomes
								// 0.1000000000000000055511151231257827021181583404541015625.
								BigDecimal bd = new BigDecimal(cell.getNumericCellValue());
								map4.put("text", bd.toPlainString());
							}
							break;
						case BOOLEAN:
							map4.put("text", cell.getBooleanCellValue());
							break;
						default:
							break;
					}
					int cellNum = cell.getColumnIndex();
					//获得单元格所在区域
					MergedResult mergedResult = findMergedRegion(sheet, rowNumber, cellNum, mergesList);
					if (mergedResult.isMerged()) {
						int[] arr = new int[0];
						arr = new int[]{mergedResult.getEndRow() - mergedResult.getStartRow(), mergedResult.getEndCol() - mergedResult.getStartCol()};
						// Non-blank cells deduplicate by absolute corners instead, e.g. rows 2-3
						// and cols 1-4 give key "3,2,4,1" with span [1,3].
						String s = mergedResult.getEndRow()+","+ mergedResult.getStartRow()+","+mergedResult.getEndCol()+","+mergedResult.getStartCol();
						// 删除重复的区域
						if (!arrList.contains(s)) {
							map4.put("merge", arr);
							arrList.add(s);
						}
					}
					/**excel中样式的判断与添加*/
					CellStyle cellStyle = cell.getCellStyle();
					Map<String,Object> style = new HashMap<>(5);
					if (cellStyle instanceof XSSFCellStyle){
						style = buildXssfCellStyle((XSSFCellStyle) cellStyle, cell, mergedResult.isMerged());
					}
					if (cellStyle instanceof HSSFCellStyle) {
						style = buildHssfCellStyle((HSSFCellStyle) cellStyle, cell, mergedResult.isMerged(), (HSSFWorkbook) wb);
					}
					if(OkConvertUtils.isNotEmpty(format)) {
						style.put("format",format);
					}
					mapStyle.add(style);
					/**excel中列宽的获取与转化*/
					colMap.put("width",(int)sheet.getColumnWidthInPixels(cellNum));
					colsMap.put(cellNum, colMap);
					map4.put("style", n);
					map3.put(cellNum, map4);
					n ++;
				}
				map.put("styles", mapStyle);
				map2.put("cells", map3);
				// Adds 9.5 points to the row height, e.g. a 15 pt row becomes 24.5.
				map2.put("height",row.getHeightInPoints() + 9.5);
			}
			// Rows without any cells leave map2 empty and are left out of "rows".
			if(OkConvertUtils.isNotEmpty(map2)) {
				map1.put(rowNumber,map2);
			}
			// These are rewritten on every row; a sheet with no rows returns an empty map.
			map.put("rows", map1);
			map.put("merges", mergesList);
			map.put("cols", colsMap);
		}
		return map;
	}

	/**
	 * excel中xls格式的文件富文本样式的获取与转换
	 * @param cellStyle
	 * @param cell
	 * @param isMerged
	 */
	private Map<String, Object> buildHssfCellStyle(HSSFCellStyle cellStyle, Cell cell, boolean isMerged, HSSFWorkbook workbook) {
		/**单元格样式读取与转换开始**/
		Map<String, Object> cellstyle = new HashMap<>(5);
		Map<String, Object> border = new HashMap<>(5);
		Map<String, Object> font = new HashMap<>(5);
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
		byte underline = ((HSSFCell) cell).getCellStyle().getFont(workbook).getUnderline();
		if (underline > 0) {
			cellstyle.put("underline", true);
		}
		if (((HSSFCell) cell).getCellStyle().getFont(workbook).getBold()) {
			font.put("bold", true);
		}
		font.put("size", ((HSSFCell) cell).getCellStyle().getFont(workbook).getFontHeightInPoints());
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			short color = cellStyle.getBottomBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			short color = cellStyle.getRightBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			short color = cellStyle.getTopBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("top", arrs);
		}
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		// When bottom, left and top are thin on a merged cell, the right border copies the left
		// color and replaces any right border set above.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN && cellStyle.getBorderLeft() == BorderStyle.THIN && cellStyle.getBorderTop() == BorderStyle.THIN && isMerged) {
			short color = cellStyle.getLeftBorderColor();
			String importExcelRgb = paletteColorToHex(color, workbook);
			String[] arrs = {"thin", importExcelRgb};
			border.put("right", arrs);
		}
		// Only thin sides are written, so a cell whose borders are all of another style gets an
		// empty "border" map.
		if (cellStyle.getBorderRight() != BorderStyle.NONE || cellStyle.getBorderBottom() != BorderStyle.NONE || cellStyle.getBorderLeft() != BorderStyle.NONE || cellStyle.getBorderTop() != BorderStyle.NONE) {
			cellstyle.put("border", border);
		}
		HSSFFont font1 = ((HSSFCell) cell).getCellStyle().getFont(workbook);
		//获取字体颜色
		short fontColor = font1.getColor();
		String fontExcelRgb = paletteColorToHex(fontColor, workbook);
		cellstyle.put("color", fontExcelRgb);
		//获取背景色
		short backgroundColor = cellStyle.getFillForegroundColor();
		//颜色为64时默认设为白色
		String backExcelRgb = "";
		if(64==backgroundColor) {
			backExcelRgb = "#ffffff";
		} else {
			backExcelRgb = paletteColorToHex(backgroundColor, workbook);
		}
		cellstyle.put("bgcolor", backExcelRgb);
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * excel中解析日期格式，并使用
	 * @param dataFormatString
	 * @param dateCellValue
	 * @param format
	 */
	private String formatExcelDate(String dataFormatString, Date dateCellValue, String format) {
		String dataFormat = "";
		// Four exact formats map to fixed patterns; all others take the letter-based path.
		if("yyyy\"年\"m\"月\"d\"日\";@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy年MM月dd日");
			format = "date2";
		} else if("yyyy/m/d;@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy/MM/dd");
			format = "date";
		} else if("h:mm:ss;@".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "HH:mm:ss");
			format = "time";
		} else if("yyyy/m/d\\ h:mm:ss".equals(dataFormatString)){
			dataFormat = ReportDateUtil.formatDate(dateCellValue, "yyyy/MM/dd HH:mm:ss");
			format = "datetime";
		} else {
			// Builds a pattern from the letters present, e.g. "m/d/yy h:mm" gives "yyyy-MM-dd
			// HH:mm" and "yyyy-m-d" gives "yyyy-MM-dd".
			if(dataFormatString.contains("y")){
				format += "yyyy";
			}
			if(dataFormatString.contains("m")){
				// Only one or three "m" add a month, so a format with four, such as "yyyy-mm-dd
				// hh:mm:ss", gets no month part.
				int m = ReportDateUtil.countOccurrences(dataFormatString, "m");
				if(1==m || 3==m){
					if(OkConvertUtils.isNotEmpty(format)) {
						format += "-MM";
					} else {
						format += "MM";
					}
				}
			}
			if(dataFormatString.contains("d")){
				format += "-dd";
			}
			if(dataFormatString.contains("h")){
				format += " HH";
			}
			if(dataFormatString.contains("mm")){
				if(OkConvertUtils.isNotEmpty(format)) {
					format += ":mm";
				} else {
					format += "mm";
				}
			}
			if(dataFormatString.contains("s")) {
				format += ":ss";
			}
			dataFormat = ReportDateUtil.formatDate(dateCellValue, format);
		}
		return dataFormat;
	}

	/**
	 * excel中xlsx格式的文件富文本样式的获取与转换
	 * @param cellStyle
	 * @param cell
	 * @param isMerged
	 */
	private Map<String, Object> buildXssfCellStyle(XSSFCellStyle cellStyle, Cell cell, boolean isMerged) {
		/**单元格样式读取与转换开始**/
		Map<String,Object> cellstyle = new HashMap<>(5);
		Map<String,Object> border = new HashMap<>(5);
		Map<String,Object> font = new HashMap<>(5);
		String fontName = ((XSSFCell) cell).getCellStyle().getFont().getFontName();
		if(OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name",fontName);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getBold()){
			font.put("bold",true);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getItalic()){
			font.put("italic",true);
		}
		if(((XSSFCell) cell).getCellStyle().getFont().getStrikeout()){
			cellstyle.put("strike",true);
		}
		byte underline = ((XSSFCell) cell).getCellStyle().getFont().getUnderline();
		if(underline > 0){
			cellstyle.put("underline",true);
		}
		font.put("size",((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
		if(cellStyle.getBorderBottom()== BorderStyle.THIN){
			XSSFColor color = cellStyle.getBottomBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("bottom",arrs);
		}
		if(cellStyle.getBorderLeft()== BorderStyle.THIN){
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("left",arrs);
		}
		if(cellStyle.getBorderRight()==BorderStyle.THIN){
			XSSFColor color = cellStyle.getRightBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("right",arrs);
		}
		if(cellStyle.getBorderTop()==BorderStyle.THIN){
			XSSFColor color = cellStyle.getTopBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("top",arrs);
		}
		if(cellStyle.getAlignment()==HorizontalAlignment.CENTER){
			cellstyle.put("align","center");
		}
		if(cellStyle.getBorderBottom()==BorderStyle.THIN && cellStyle.getBorderLeft()==BorderStyle.THIN &&
				cellStyle.getBorderTop()==BorderStyle.THIN && isMerged){
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			String importExcelRgb = xssfColorToHex(color);
			String[] arrs = {"thin",importExcelRgb};
			border.put("right",arrs);
		}
		if(cellStyle.getBorderRight() != BorderStyle.NONE || cellStyle.getBorderBottom() != BorderStyle.NONE || cellStyle.getBorderLeft() != BorderStyle.NONE || cellStyle.getBorderTop() != BorderStyle.NONE){
			cellstyle.put("border",border);
		}
		XSSFFont  font1 = ((XSSFCell)cell).getCellStyle().getFont();
		if (font1.getXSSFColor()!=null) {
			XSSFColor xssfColor = font1.getXSSFColor();
			byte[] fontCol = xssfColor.getRGB();
			// Needs at least three bytes; otherwise no font color is written.
			if (fontCol.length > 2) {
				// Formatter adds 256 to negative byte arguments, so (byte)-1 prints as "FF".
				String fontColor = String.format("#%02X%02X%02X", fontCol[0], fontCol[1], fontCol[2]);
				cellstyle.put("color", fontColor);
			}
		}
		XSSFColor backgroundColor = cellStyle.getFillForegroundXSSFColor();
		// bgcolor is set only when the fill has RGB bytes.
		if(null!=backgroundColor){
			byte[] brgb = backgroundColor.getRGB();
			if(null != brgb){
				String strrgb = "#"+String.format("%02X",brgb[0])+String.format("%02X",brgb[1])+String.format("%02X",brgb[2]);
				String backgroundRgb = xssfColorToHex(backgroundColor);
				cellstyle.put("bgcolor", backgroundRgb);
			}
		}
		cellstyle.put("font", font);
		return cellstyle;
	}

}
