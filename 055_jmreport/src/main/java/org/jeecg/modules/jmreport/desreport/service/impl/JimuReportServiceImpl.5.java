package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportLinkDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportSheetDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service("jimuReportServiceImpl") 
public class JimuReportServiceImpl implements IJimuReportService {
	
	@Autowired
	private JimuReportDbDao reportDbDao;
	@Autowired
	private JimuReportDbParamDao dbParamDao;
	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;
	@Autowired
	private IJimuReportDictService dictService;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JimuReportLinkDao jimuReportLinkDao;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private JimuReportSheetDao reportSheetDao;


	/**
	 * 返回单元格的字体、对齐方式、边框、字体颜色、背景色等样式MAP
	 *
	 * @param cellStyle
	 * @param cell
	 * @param IsMerged  是否为合并单元格
	 * @return
	 */
	private Map<String, Object> buildCellStyleMap(XSSFCellStyle cellStyle, Cell cell, boolean IsMerged) {
		Map<String, Object> cellstyle = new HashMap<String, Object>(5);
		Map<String, Object> border = new HashMap<String, Object>(5);

		Map<String, Object> font = new HashMap<String, Object>(5);

		String fontName = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getFontName();
		if (OkConvertUtils.isNotEmpty(fontName)) {
			font.put("name", fontName);
		}

		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getBold())) {
			font.put("bold", true);
		}
		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getItalic())) {
			font.put("italic", true);
		}
		if ((((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getStrikeout())) {
			cellstyle.put("strike", true);
		}
		byte Underline = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getUnderline();
		// Any underline style other than none counts as underlined.
		if (Underline > 0) {
			cellstyle.put("underline", true);
		}
		font.put("size", ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());
		String importExcelRgb = "";
		// Only THIN borders are carried over. Each one stores the style name and its colour, with
		// black when no colour is set.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getBottomBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("bottom", arrs);
		}
		if (cellStyle.getBorderLeft() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("left", arrs);
		}
		if (cellStyle.getBorderRight() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getRightBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("right", arrs);
		}
		if (cellStyle.getBorderTop() == BorderStyle.THIN) {
			XSSFColor color = cellStyle.getTopBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("top", arrs);
		}

		//cell的align
		if (cellStyle.getAlignment() == HorizontalAlignment.CENTER) {
			cellstyle.put("align", "center");
		}
		// For a merged cell with thin bottom, left and top edges, a right border is added in the
		// left border's colour. This replaces any thin right border set above.
		if (cellStyle.getBorderBottom() == BorderStyle.THIN
				&& cellStyle.getBorderLeft() == BorderStyle.THIN
				&& cellStyle.getBorderTop() == BorderStyle.THIN
				&& IsMerged) {
			XSSFColor color = cellStyle.getLeftBorderXSSFColor();
			importExcelRgb = toHexColor(color);
			String[] arrs = new String[]{"thin", importExcelRgb};
			border.put("right", arrs);
		}
		// The border map is attached when any side is not NONE. Sides that are not THIN add no
		// entry, so the map can be empty.
		if (!(cellStyle.getBorderRight() == BorderStyle.NONE &&
				cellStyle.getBorderBottom() == BorderStyle.NONE &&
				cellStyle.getBorderLeft() == BorderStyle.NONE &&
				cellStyle.getBorderTop() == BorderStyle.NONE)) {
			cellstyle.put("border", border);
		}

		XSSFFont font1 = ((org.apache.poi.xssf.usermodel.XSSFCell) cell).getCellStyle().getFont();
		if (font1.getXSSFColor() != null) {
			XSSFColor xssfColor = font1.getXSSFColor();
			byte[] fontCol = xssfColor.getRGB();
			// The font colour needs at least three RGB bytes. %02X formats a negative byte as
			// unsigned, so bytes {-1, 0, 127} give "#FF007F".
			if (fontCol.length > 2) {
				String fontColor = String.format("#%02X%02X%02X", fontCol[0], fontCol[1], fontCol[2]);
				cellstyle.put("color", fontColor);
			}
		}
		XSSFColor backgroundColor = cellStyle.getFillForegroundXSSFColor();
		if (null != backgroundColor) {
			byte[] brgb = backgroundColor.getRGB();
			if (null != brgb) {
				String strrgb = "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
				String backgroundRgb = toHexColor(backgroundColor);
				cellstyle.put("bgcolor", backgroundRgb);
			}

		}
		cellstyle.put("font", font);
		return cellstyle;
	}

	/**
	 * 从poi颜色索引到实际颜色
	 *
	 * @param index
	 * @return
	 */
	public String getPaletteColorHex(short index, HSSFWorkbook workbook) {
		// Palette triplet components are 0 to 255, so index entries with a colour give "#RRGGBB".
		// A missing palette entry falls back to black.
		HSSFColor hc = workbook.getCustomPalette().getColor(index);
		if(hc != null){
			short[] colors = hc.getTriplet();
			if( 3 == colors.length ){
				String strrgb = "#" + String.format("%02X", colors[0]) + String.format("%02X", colors[1]) + String.format("%02X", colors[2]);
				return strrgb;
			}
		}
		return "#000000";
	}

	/**
	 * Excel的color转成16进制颜色
	 *
	 * @param xssfcolor
	 * @return
	 */
	public String toHexColor(XSSFColor xssfcolor) {
		// A null colour, or one without RGB bytes, yields "#000000".
		if (xssfcolor != null) {
			byte[] brgb = xssfcolor.getRGB();
			if (null != brgb) {
				String strrgb = "#" + String.format("%02X", brgb[0]) + String.format("%02X", brgb[1]) + String.format("%02X", brgb[2]);
				return strrgb;
			}
			return "#000000";
		} else {
			return "#000000";
		}
	}


	@Override
	public boolean excelQueryName(JimuReport design) {
		boolean bol = false;
		Integer count = 0;
		String tenantId = null;
		// A tenant id is used only in "tenant" mode. In other modes the name count runs with a
		// null tenant.
		if("tenant".equals(jmBaseConfig.getSaasMode())){
			// 租户ID验证（SaaS模式）
			tenantId = OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		// Returns true when the name may be used. An existing report keeping its own name passes,
		// and any other case needs zero reports with that name. An id that matches no record is
		// treated like a new report.
		if (OkConvertUtils.isNotEmpty(design.getId())) {
			JimuReport jimuReport = reportDao.get(design.getId());
			if (null != jimuReport && jimuReport.getName() != null) {
				if (!jimuReport.getName().equals(design.getName())) {
					count = reportDao.getCountByName(design.getName(),tenantId);
					if (count == 0) {
						bol = true;
					}
				} else {
					bol = true;
				}
			} else {
				count = reportDao.getCountByName(design.getName(),tenantId);
				if (count == 0) {
					bol = true;
				}
			}
		} else {
			count = reportDao.getCountByName(design.getName(),tenantId);
			if (count == 0) {
				bol = true;
			}
		}
		return bol;
	}

	/**
	 * 复制报表实际操作方法
	 * */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void reportCopy(JimuReport report) {
		JimuReport jimuReport = reportDao.get(report.getId());
		Set<String> dictCodes = new LinkedHashSet<String>();
		String dictOwnerCreateBy = jimuReport == null ? null : jimuReport.getCreateBy();
		String dictOwnerTenantId = jimuReport == null ? null : jimuReport.getTenantId();
		if (jimuReport != null) {
			jimuReport.setId(String.valueOf(SnowflakeIdWorker.generateId()));

			// This is a random number from 0 to 9998, zero-padded to four digits, so 42 becomes
			// "0042". It is shared by the new code and name suffixes.
			String random = String.format("%04d", (new Random()).nextInt(9999));
			String jimuReportCode = "";
			String jimuReportName = "";
			// On the first copy, the suffixes are appended to the full code and name, for example
			// code "sales" becomes "sales__0042".
			if(jimuReport.getName().indexOf("副本") == -1 && jimuReport.getCode().indexOf("__")==-1) {
				jimuReportCode = jimuReport.getCode() + "__" + random;
				jimuReportName = jimuReport.getName() + "副本" + random;
			}else{
				String reportCode = jimuReport.getCode();
				// Recopies cut the code to 14 characters before adding "__" and four digits, so it
				// never exceeds 20 characters.
				if (reportCode.length() > 14) {
					reportCode = reportCode.substring(0, 14);
				}
				jimuReportCode = reportCode + "__" + random;

				int suffix_index = jimuReport.getName().length();
				// The name is cut at the first "副本" only when that mark is not at position 0, so
				// "销售副本0042" becomes "销售副本1234". Otherwise the whole name keeps the new suffix.
				if(jimuReport.getName().indexOf("副本") > 0) {
					suffix_index = jimuReport.getName().indexOf("副本");
				}
				jimuReportName = jimuReport.getName().substring(0,suffix_index) + "副本" + random;
			}
			if(OkConvertUtils.isNotEmpty(jimuReport.getTemplate())
					&& JmConst.TEMPLATE_FLAG_1.equals(jimuReport.getTemplate())){
				jimuReport.setType(String.valueOf(JmConst.TEMPLATE_FLAG_0));
			}

			// This inserts fresh type-"2" link rows under the new report id and rewrites chart
			// linkIds to point at them.
			JSONObject jsonStr = copyReportLinks(report.getId(), jimuReport.getId(), jimuReport.getJsonStrJson());
			dictCodes.addAll(collectDictCodes(jsonStr));
			jimuReport.setJsonStrJson(jsonStr);

			jimuReport.setName(jimuReportName);
			jimuReport.setCode(jimuReportCode);
			jimuReport.setTemplate(0);
			jimuReport.setCreateBy(report.getCreateBy());
			jimuReport.setCreateTime(report.getCreateTime());
			jimuReport.setViewCount(0L);
			jimuReport.setUpdateTime(null);
			jimuReport.setUpdateBy(null);
			reportDao.insert(jimuReport);
			List<JimuReportSheet> sheets = reportSheetDao.selectByReportId(report.getId());
		    if(sheets!=null&&sheets.size()>0) {
		      for(JimuReportSheet sheet:sheets){
		         JimuReportSheet newSheet = new JimuReportSheet();
		         newSheet.setId(String.valueOf(SnowflakeIdWorker.generateId()));
		         newSheet.setReportId(jimuReport.getId());
		         newSheet.setSheetName(sheet.getSheetName());
		         newSheet.setSheetOrder(sheet.getSheetOrder());
				 // Links are looked up by the sheet's old report id and rebound to the new report
				 // id.
				 JSONObject jsonSheetStr =   copyReportLinks(sheet.getReportId(), jimuReport.getId(), sheet.getJsonStrJson());
				 dictCodes.addAll(collectDictCodes(jsonSheetStr));
		         newSheet.setJsonStrJson(jsonSheetStr);
		         newSheet.setCreateTime(new Date());
		         newSheet.setUpdateTime(new Date());
		         newSheet.setCreateBy(sheet.getCreateBy());
		         newSheet.setUpdateBy(sheet.getUpdateBy());
		         reportSheetDao.insert(newSheet);
		      }
		      jimuReport.setIsMultiSheet(1);
		    }

		}
		// 报表下的数据源一同复制
		JSONObject jsonObject = jimuReport.getJsonStrJson();
		Object chartList = jsonObject.get("chartList");

		List<JmReportDb> jmReportDbList = reportDbDao.selectList(report.getId());
		if (jmReportDbList.size() > 0) {
			for (JmReportDb jimuReportDb : jmReportDbList) {
				List<JmReportDbField> listJrdbf = dbFieldDao.listByDbId(jimuReportDb.getId());

				List<JmReportDbParam> listJrdbp = dbParamDao.list(jimuReportDb.getId());
				listJrdbf.forEach(field -> dictCodes.add(field.getDictCode()));
				listJrdbp.forEach(param -> dictCodes.add(param.getDictCode()));
				// Keep the old dataset id so chart dataId references can be redirected to the new
				// id.
				String oldId = jimuReportDb.getId();
				jimuReportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				jimuReportDb.setJimuReportId(jimuReport.getId());
				// 替换图表中引用的数据集id
				if(OkConvertUtils.isNotEmpty(chartList)){
					// The array is changed in place and returned. Each pass only swaps charts that
					// still hold this dataset's old id.
					JSONArray chartArray = replaceChartDataIds((JSONArray) chartList, oldId, jimuReportDb.getId());
					chartList = chartArray;
				}
				reportDbDao.insert(jimuReportDb);
				if (listJrdbf.size() > 0) {
					for (JmReportDbField jimuReportDbField : listJrdbf) {
						jimuReportDbField.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jimuReportDbField.setJimuReportDbId(jimuReportDb.getId());
						dbFieldDao.insert(jimuReportDbField);
					}
				}
				if (listJrdbp.size() > 0) {
					for (JmReportDbParam jimuReportDbParam : listJrdbp) {
						jimuReportDbParam.setId(String.valueOf(SnowflakeIdWorker.generateId()));
						jimuReportDbParam.setJimuReportHeadId(jimuReportDb.getId());
						dbParamDao.insert(jimuReportDbParam);
					}
				}
			}
		}
		// 复制钻取链接
		copyDrillLinks(report.getId(), jimuReport.getId());
		if (OkConvertUtils.isNotEmpty(chartList)) {
			jsonObject.put("chartList", chartList);
			jimuReport.setJsonStrJson(jsonObject);
			reportDao.update(jimuReport);
		}
		// Dictionaries are copied only in "created" or "tenant" mode. Blank codes are removed
		// first, and the set already drops duplicates.
		if ("created".equals(jmBaseConfig.getSaasMode()) || "tenant".equals(jmBaseConfig.getSaasMode())) {
			dictCodes.removeIf(dictCode -> OkConvertUtils.isEmpty(dictCode));
			for (String dictCode : dictCodes) {
				try {
					dictService.copyDictToCurrentUser(dictOwnerCreateBy, dictOwnerTenantId, dictCode);
				} catch (Exception e) {
					log.warn("复制报表时字典[{}]没能复制给当前用户。原因：{}", dictCode, e.getMessage());
				}
			}
		}

	}

	private JSONObject copyReportLinks(String oldReportId, String newReportId, JSONObject jsStr) {
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("2", oldReportId);
		if (!CollectionUtils.isEmpty(linkList)) {
			// 旧联动id到新联动id的映射
			Map<String,String> idMap = new HashMap<>(linkList.size());
			for (JimuReportLink link : linkList) {
				String oldId = link.getId();
				link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
				link.setReportId(newReportId);
				jimuReportLinkDao.insert(link);
				idMap.put(oldId, link.getId());
			}

			// 修改图表联动id
			if(jsStr.containsKey("chartList")){
				JSONArray jsonArray = jsStr.getJSONArray("chartList");
				for(int i=0;i<jsonArray.size();i++){
					JSONObject chartData = jsonArray.getJSONObject(i);
					if(chartData.containsKey("extData")){
						JSONObject extData = chartData.getJSONObject("extData");
						if(extData.containsKey("linkIds")){
							String oldIds = extData.getString("linkIds");
							if(OkConvertUtils.isNotEmpty(oldIds)){
								String[] parts = oldIds.split(",");
								for(int k=0; k<parts.length; k++){
									String  pid = parts[k].trim();
									// Ids missing from the map are left untouched, including any
									// surrounding spaces.
									String nid = idMap.get(pid);
									if(OkConvertUtils.isNotEmpty(nid)){
										parts[k] = nid;
									}
								}
								String newIds = String.join(",", parts);
								extData.put("linkIds", newIds);
								chartData.put("extData", extData);
								jsonArray.set(i, chartData);
							}
						}
					}
				}
			}
		}
		return jsStr;
	}

	/***
	 * 替换jsonArray中图表选中的数据集id
	 */
	private JSONArray replaceChartDataIds(JSONArray chartArray, String oldId, String newId) {
		int i = 0;
		for(Object chart: chartArray){
			JSONObject charts = (JSONObject) chart;
			// A non-empty "expData" takes precedence over "extData", but a matched id is always
			// written back under "extData".
			Object extData = OkConvertUtils.isNotEmpty(charts.get("expData")) ? charts.get("expData") : charts.get("extData");
			if (OkConvertUtils.isNotEmpty(extData)) {
				JSONObject jsonObject = (JSONObject) extData;
				Object dataId = jsonObject.get("dataId");
				if (OkConvertUtils.isNotEmpty(dataId) && oldId.equals(dataId)) {
					jsonObject.put("dataId", newId);
					charts.put("extData", jsonObject);
					chartArray.set(i, charts);
				}
			}
			i++;
		}
		return chartArray;
	}

	/**
	 * 复制钻取链接
	 *
	 * @param oldReportId
	 * @param newReportId
	 */
	private void copyDrillLinks(String oldReportId, String newReportId) {
		List<JimuReportLink> linkList = jimuReportLinkDao.getLinkData("4", oldReportId);
		if (!OkConvertUtils.isEmptyIterable(linkList)) {
			for (JimuReportLink link : linkList) {
				// Rows are filtered on link type "4" again, even though the query already asked
				// for type "4".
				if("4".equals(link.getLinkType())) {
					link.setId(String.valueOf(SnowflakeIdWorker.generateId()));
					link.setReportId(newReportId);
					jimuReportLinkDao.insert(link);
				}
			}
		}
	}

	/**
	 * 遍历合并单元格
	 *
	 * @param sheet
	 * @param row
	 * @param column
	 * @param mergesList
	 */
	private MergedResult findMergedRegion(Sheet sheet, int row, int column, List<String> mergesList) {
		// This is a linear scan where the first merged region containing the cell wins.
		int sheetMergeCount = sheet.getNumMergedRegions(); // 获得合并单元格数量
		// 遍历合并单元格
		for (int i = 0; i < sheetMergeCount; i++) {
			CellRangeAddress range = sheet.getMergedRegion(i);
			int firstColumn = range.getFirstColumn();
			int lastColumn = range.getLastColumn();
			int firstRow = range.getFirstRow();
			int lastRow = range.getLastRow();
			if (row >= firstRow && row <= lastRow) {
				if (column >= firstColumn && column <= lastColumn) {
					String s = range.formatAsString();
					// Each region is recorded once in the caller's list in A1 form, such as
					// "A1:C2".
					if (!mergesList.contains(s)) {
						mergesList.add(s);
					}
					return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
				}
			}
		}
		// A cell outside every merged region reports false with all bounds zero.
		return new MergedResult(false, 0, 0, 0, 0);
	}
}
