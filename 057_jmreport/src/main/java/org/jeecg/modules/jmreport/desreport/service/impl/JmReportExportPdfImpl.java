/*
 * Turns a report's JSON layout into a PDF and returns the bytes Base64-encoded in a result map.
 * exportPdf parses the JSON and sizes the page from printConfig. computeTableStats then derives
 * the column count, merged ranges and total height. padCells fills gaps in the cell grid, and
 * fillTable walks rows and cells in numeric order, building iText cells with size, style, text and
 * images. Images come from barcodes and QR codes, from snapshots in echartBase, or from
 * fetchImageBytes. A shared "replace" list keeps each layer from being placed twice, and designer
 * widths are divided by 1.43 while heights are multiplied by 2/3 throughout.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.itextpdf.io.image.ImageDataFactory;
import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.font.PdfFontFactory;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfWriter;
import com.itextpdf.layout.Document;
import com.itextpdf.layout.borders.Border;
import com.itextpdf.layout.borders.SolidBorder;
import com.itextpdf.layout.element.Cell;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.element.TabStop;
import com.itextpdf.layout.element.Table;
import com.itextpdf.layout.property.TextAlignment;
import com.itextpdf.layout.property.VerticalAlignment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.GoogleBarCodeUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportPdf;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;

/**
 * Registered as a Spring bean under an explicit name; it holds no state between calls, so every
 * export builds its own document, table and lookup maps.
 */
@Service("jmReportExportPdfImpl")
public class JmReportExportPdfImpl implements IJmReportExportPdf {
	private static final Logger logger = LoggerFactory.getLogger(JmReportExportPdfImpl.class);

	/**
	 * Returns "file" (the Base64 PDF), "success" and "name", or "error" when the header step
	 * throws. Only the content type and Content-Disposition headers are set on the response; the
	 * PDF travels back in the map. echartBase holds maps with "id" and "base64" keys, matched
	 * against virtual layer ids.
	 */
	@Override
	public Map<String, Object> exportPdf(HttpServletResponse response, JimuReport jimuReport, List echartBase) {
		logger.debug("-----导出pdf开始---------");
		// 合并单元格数据
		Object mer = null;
		// 图片数据
		JSONArray imges = null;
		// 条形码
		JSONArray barcodes = null;
		// 二维码
		JSONArray qrcodes = null;
		// 其他组件
		JSONArray chartLists = null;
		// 背景
		JSONObject back_ground = null;
		// The whole PDF is built in memory; doc.close() below flushes into this buffer, so
		// toByteArray must run after the close.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfDocument pdf = new PdfDocument(new PdfWriter(out));

		JSONObject reportJsonObject = JSON.parseObject(jimuReport.getJsonStr());
		JSONObject printConfig = reportJsonObject.getJSONObject("printConfig");
		PageSize pageSize = PageSize.A4;
		// When printConfig is non-empty it must carry numeric width and height in millimetres; for
		// example 210 × 2.8346 gives about 595.3 points. Without printConfig the page stays A4.
		if (null != printConfig && printConfig.size() > 0) {
			//1 毫米等于 2.8346 个点
			float width = (float) (Float.valueOf(printConfig.getString("width")) * 2.8346);
			float height =(float) (Float.valueOf(printConfig.getString("height")) * 2.8346);
			String layout = printConfig.getString("layout");
			pageSize = new PageSize(width, height);
			// rotate() swaps width and height, so a 210 × 297 mm config becomes a wide page.
			if (("landscape").equals(layout)) {
				pageSize = pageSize.rotate();
			}
		}
		Document doc = new Document(pdf, pageSize);
		//处理表格行列
		Map<String, Object> stringObjectMap = computeTableStats(reportJsonObject);
		//根据列数初始化表格
		Table table = new Table(Integer.valueOf(stringObjectMap.get("colNumber").toString()));
		//跨行列纪录
		mer = stringObjectMap.get("rowMap");
		// Styles are stored by their array position as string keys "0", "1", and so on, because
		// each cell's "style" value is looked up as a string. If "styles" is not an array, the map
		// stays empty and styled cells end up borderless.
		Object datas = reportJsonObject.get("styles");
		Map<String, Object> datamap = new HashMap();
		//样式数据（自定义）
		if (datas instanceof JSONArray) {
			JSONArray datajs = reportJsonObject.getJSONArray("styles");
			for (int i = 0; i < datajs.size(); i++) {
				datamap.put(String.valueOf(i), datajs.get(i));
			}
		}
		//图片数据
		if (reportJsonObject.containsKey("imgList")) {
			imges = reportJsonObject.getJSONArray("imgList");
		}
		if (reportJsonObject.containsKey("chartList")) {
			chartLists = reportJsonObject.getJSONArray("chartList");
		}
		if (reportJsonObject.containsKey("barcodeList")) {
			barcodes = reportJsonObject.getJSONArray("barcodeList");
		}
		if (reportJsonObject.containsKey("qrcodeList")) {
			qrcodes = reportJsonObject.getJSONArray("qrcodeList");
		}
		// A background is only used when it is a JSON object; an empty object is ignored further
		// down.
		if (reportJsonObject.containsKey("background") && reportJsonObject.get("background") instanceof JSONObject) {
			back_ground = reportJsonObject.getJSONObject("background");
		}
		//添加占位单元格(excel样式中，当前行中不存在的列在pdf中无法控制定位，pdf中添加空白单元格占位)
		Integer colNumber = Integer.valueOf(stringObjectMap.get("colNumber").toString());
		// Swaps in a copy whose rows and cells are sorted and whose gaps hold blank cells. Without
		// them iText would shift later cells left into the missing columns.
		reportJsonObject = padCells(reportJsonObject, colNumber, mer);
		//表格宽度
		JSONObject cols = (JSONObject) reportJsonObject.get("cols");
		// The table width is the sum of columns 0 to colNumber-1, each at width/1.43 or 100 when
		// the column has no entry.
		table.setWidth(Float.valueOf(sumColumnWidths(0, colNumber - 1, cols).toString()));
		// heightSum is in raw designer units (60 per row without a height), yet fillTable compares
		// it with the page height in points.
		Float hsum = Float.valueOf(stringObjectMap.get("heightSum").toString());
		//填充单元格
		fillTable(table, reportJsonObject, datamap, imges, chartLists, barcodes, qrcodes, echartBase, mer, pageSize.getHeight(), hsum, colNumber);
		//添加页面边距
		applyPageMargins(doc, printConfig, pageSize, Integer.valueOf(stringObjectMap.get("cellNumbers").toString()), cols);
		//背景图片
		if (null != back_ground && back_ground.size() > 0) {
			addBackgroundImage(doc, back_ground, pageSize);
		}
		doc.add(table);
		// Closing the document writes the final PDF bytes into out; after this the document cannot
		// take more content.
		doc.close();
		Map<String, Object> map = new HashMap<>();
		try {
			// The download name is the report name plus a 14-digit timestamp and ".pdf".
			String format = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();
			File file = new File(jimuReport.getName() + format + ".pdf");
			response.setContentType("application/force-download");// 设置强制下载不打开
			// Sends both a plain fileName and an RFC 5987 filename* so that non-ASCII report names
			// survive; URLEncoder turns spaces into '+'.
			response.setHeader("Content-Disposition", "attachment; fileName=" + file.getName() + ";filename*=utf-8''" + URLEncoder.encode(file.getName(), "UTF-8"));
			response.getOutputStream();
			map.put("file", Base64Utils.encodeToString(out.toByteArray()));
			map.put("success", true);
			map.put("name", file.getName());
		} catch (IOException e) {
			e.printStackTrace();
			map.put("error", e.getMessage());
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		logger.debug("--------导出pdf完成--------");
		return map;
	}
	/**
	 * 填充空白单元格
	 * @param reportJsonObject
	 * @param colNumber
	 * @param mer
	 * @return
	 */
	private JSONObject padCells(JSONObject reportJsonObject, Integer colNumber, Object mer) {
		JSONObject rows = (JSONObject) reportJsonObject.get("rows");
		rows = sortByNumericKey(rows);
		JSONObject jsonObject = new JSONObject();
		// putAll makes a shallow copy, so "cols" and the other top-level values are still shared
		// with the caller's object.
		jsonObject.putAll(reportJsonObject);
		JSONObject rowsJsonObject = new JSONObject();
		for (String s : rows.keySet()) {
			JSONObject row = (JSONObject) rows.get(s);
			JSONObject rowJsonObject = new JSONObject();
			JSONObject cells = row.getJSONObject("cells");
			cells = sortByNumericKey(cells);
			rowJsonObject.putAll(row);
			JSONObject cellsJsonObject = new JSONObject();
			cellsJsonObject.putAll(cells);
			for (int i = 0; i < colNumber; i++) {
				//当前列单元格
				JSONObject cellJson = (JSONObject) cells.get(i);
				//添加单元格
				JSONObject emptyCell = new JSONObject();
				// Rows and columns are only padded when no merge covers them. For example, with a
				// [0,2] merge at column 3, columns 4 and 5 get no blank cell.
				if (null == cellJson) {
					//当前行的当前列在mer中不存在，说明不是合并单元格
					Boolean inMergedRange = isInMergedRange(mer, s, i, i);
					//存在为true, 不存在为false
					if (!inMergedRange) {
						emptyCell.put("text", "");
						cellsJsonObject.put(String.valueOf(i), emptyCell);
					}
				}
				//如果单元格列存在，但是没有样式
				if (null != cellJson && cellJson.size() == 0) {
					Boolean inMergedRange = isInMergedRange(mer, s, i, i);
					if (!inMergedRange) {
						emptyCell.put("text", "");
						cellsJsonObject.put(String.valueOf(i), emptyCell);
					}
				}
				rowJsonObject.put("cells", cellsJsonObject);
			}
			rowsJsonObject.put(s, rowJsonObject);
		}

		jsonObject.put("rows", rowsJsonObject);
		return jsonObject;
	}

	/**
	 * 添加页面边距
	 * @param doc
	 * @param printConfig
	 * @param pageSize
	 * @param cellNumbers
	 * @param cols
	 */
	private void applyPageMargins(Document doc, JSONObject printConfig, PageSize pageSize, Integer cellNumbers, JSONObject cols) {
		Object colwidth = 0;
		if (null != cellNumbers) {
			colwidth = sumColumnWidths(0, Integer.parseInt(cellNumbers.toString()) - 1, cols);
		}
		float a4Width = pageSize.getWidth();
		if (null != printConfig && printConfig.size() > 0) {
			Object marginX = printConfig.get("marginX");
			Object marginY = printConfig.get("marginY");
			if (null == marginX) {
				marginX = 0;
			}
			if (null == marginY) {
				marginY = 0;
			}
			//左右边拒
			doc.setLeftMargin(Integer.valueOf(marginX.toString()) * 2.8346f);
			doc.setRightMargin(Integer.valueOf(marginX.toString()) * 2.8346f);
		} else {
			doc.setLeftMargin(0f);
			doc.setRightMargin(0f);
		}
		//上下边拒
		doc.setTopMargin(10f);
		doc.setBottomMargin(0f);
	}

	/**
	 * 处理表格行列(根据最大行最大列 )
	 *
	 * @param jsonObject
	 * @return
	 */
	private Map<String, Object> computeTableStats(JSONObject jsonObject) {
		//所有行
		JSONObject rows = (JSONObject) jsonObject.get("rows");
		Iterator<String> rowsit = rows.keySet().iterator();
		//最大行
		int maxRowIndex = 0;
		//最大列
		int colNumber = 0;
		//行列
		int cellNumbers = 0;
		//固定行
		int colindex = 0;
		//计算行列
		Map<String, Object> map = new HashMap<>();
		//初始化当前行，当前列，上一个跨行单元格，父集合跨行单元格，列集合Map
		Map<String, Object> rowMap = new HashMap<>();
		int flg = 0;
		//纯数据最大列
		Integer idata = 0;
		//高度
		float heightSum = 0;
		while (rowsit.hasNext()) {
			String rowkey = rowsit.next();
			// Row maps carry these bookkeeping keys next to the numeric row keys; they are not
			// rows.
			if ("cells".equals(rowkey) || "isDrag".equals(rowkey) || "len".equals(rowkey)) {
				continue;
			}
			JSONObject rowObject = rows.getJSONObject(rowkey);
			//所有列(排序处理)
			JSONObject cells = rowObject.getJSONObject("cells");
			cells = sortByNumericKey(cells);
			Iterator<String> cellsit = cells.keySet().iterator();
			Object height = rows.getJSONObject(rowkey).get("height");
			if (null != height) {
				heightSum += Float.valueOf(height.toString());
			} else {
				// A row without a height counts as 60 toward heightSum.
				heightSum += 60;
			}
			Map<String, Object> mergeJson = new HashMap<>();
			int cellIndex = 0;
			while (cellsit.hasNext()) {
				String cellkey = cellsit.next();
				//当前行
				if (flg == 0) {
					colindex = Integer.parseInt(cellkey) - colindex;
					flg = 1;
				}
				int d = Integer.parseInt(cellkey);
				JSONObject cellobject = cells.getJSONObject(cellkey);
				//跨行输出
				Object merge = cellobject.get("merge");
				if (null != merge) {
					//merge [1,2]横向合并，[2,1]纵向合并，
					String mer = substringBetween(merge.toString(), "[", "]");
					String[] split = mer.split(",");
					if (Integer.parseInt(split[0]) > 0 || Integer.parseInt(split[1]) > 0) {
						//键：所在列，值:所跨区间
						mergeJson.put(cellkey, merge);
						d = Integer.parseInt(cellkey) + Integer.parseInt(split[1]) + 1;
					}
				}
				if (d > colNumber) {
					//当前行所有单元格的最大值
					colNumber = d;
				}
				// Only cells with non-empty text raise cellIndex, so a row of styled but blank
				// cells adds 0 data columns.
				if (cellobject.size() > 0) {
					Object text = cellobject.get("text");
					if (null != text && StringUtils.isNotEmpty(text.toString())) {
						//实际数据列(列是连续的话，不连续单元格数总和是正确)
						cellIndex = cellIndex + 1;
					}
				}
			}
			if (null != mergeJson && mergeJson.size() > 0) {
				//键：所在行 值：所跨行
				rowMap.put(rowkey, mergeJson);
			}
			if (cellIndex > idata) {
				idata = cellIndex;
			}
		}
		//最大列
		colNumber = colNumber + colindex;
		//纯数据列总数
		cellNumbers = idata + colindex;

		//所有行的最大列小值
		map.put("colNumber", colNumber);
		//纯数据最大列数
		map.put("cellNumbers", cellNumbers);
		//合并单元格数据键：纵坐标 键：横坐标 值：所跨区间
		map.put("rowMap", rowMap);
		//高度
		map.put("heightSum", heightSum);
		return map;
	}

	/**
	 * 填充单元格
	 */
	private void fillTable(Table table, JSONObject jsonObject, Map<String, Object> datamap, JSONArray imges, JSONArray chartLists, JSONArray barcodes, JSONArray qrcodes, List echartBase, Object mer, float height, Float hsum, Integer cks) {
		//所有行
		JSONObject rows = (JSONObject) jsonObject.get("rows");
		//所有列
		JSONObject colArray = (JSONObject) jsonObject.get("cols");
		if (colArray.containsKey("len")) {
			colArray.remove("len");
		}
		JSONObject rows1 = sortByNumericKey(rows);
		Iterator<String> rows2 = rows1.keySet().iterator();
		Integer iy = 0;
		//设置字体
		String FONT = "宋体";
		PdfFont font = null;
		try {
			// 注册系统字体
			PdfFontFactory.registerSystemDirectories();
			font = PdfFontFactory.createRegisteredFont(FONT, "Identity-H");
		} catch (Exception e) {
			e.printStackTrace();
		}
		table.setFont(font);
		table.setBorder(Border.NO_BORDER);
		//虚拟单元格
		List<String> replace = new ArrayList<>();
		//上传跨行单元格
		Map<String, Object> frontMap = new HashMap<>();
		//行高
		float hs = 0;
		while (rows2.hasNext()) {
			String rowkey = rows2.next();
			if ("cells".equals(rowkey) || "isDrag".equals(rowkey) || "len".equals(rowkey)) {
				continue;
			}
			JSONObject rowObject = rows1.getJSONObject(rowkey);
			//设置行高
			Object h = rowObject.get("height");

			if (null != h) {
				//计算行高
				hs = hs + Float.valueOf(h.toString()) * 2 / 3;
			}
			if (null == h) {
				hs = hs + 20;
			}
			//添加空白行(由于是PDF 会有跨间距的排版问题)
			int x = Integer.valueOf(rowkey) - iy;
			//如果是第一行，并且不是1，2，3，4，5。。。
			if (iy == 0 && x > 0) {
				addEmptyRows(x, table, hs);
			}
			iy = Integer.valueOf(rowkey);
			// A first row keyed 0 sets iy to 1, so later rows never meet the iy == 0 test and no
			// padding is added after the first row.
			if (iy == 0) {
				iy = 1;
			}
			JSONObject rowobje = rows1.getJSONObject(rowkey);
			JSONObject cells = rowobje.getJSONObject("cells");
			cells = sortByNumericKey(cells);
			Iterator<String> cellsit = cells.keySet().iterator();
			int rowspan = 0;
			String jinNumber = "";
			while (cellsit.hasNext()) {
				String cellkey = cellsit.next();
				Integer cellnumber = Integer.valueOf(cellkey);
				//listjson 过滤字段
				if ("-1".equals(cellkey)) {
					continue;
				}
				//当前行的当前列
				JSONObject cellobject = cells.getJSONObject(cellkey);
				//跨行输出
				Object merge = cellobject.get("merge");
				Object text = cellobject.get("text");
				//当前列大于表格列时跳过将不再处理
				int numberOfColumns = table.getNumberOfColumns();
				if (cellnumber > table.getNumberOfColumns()) {
					continue;
				}
				//如果单元格的样式为空单元格跳过
				if (cellobject.size() == 0) {
					continue;
				}
				// jinNumber holds "start,end" from the most recent merged cell in this row. For
				// example, [0,2] at column 3 gives "3,6", so columns 4 and 5 are skipped because
				// the colspan already covers them.
				if (!"".equals(jinNumber)) {
					//合并行信息
					String[] split = jinNumber.split(",");
					if (Integer.parseInt(split[0]) < Integer.parseInt(cellkey) && Integer.parseInt(cellkey) < Integer.parseInt(split[1])) {
						continue;
					}
				}
				//获取单元格宽度
				//获取列的JSON
				Object position = 0;
				String ars = String.valueOf(colArray.get(cellkey));
				if (oConvertUtils.isNotEmpty(ars)) {
					JSONObject colJson = JSONObject.parseObject(ars);
					//实际当前列的宽度
					position = colJson.get("width");
				}
				Cell cell = new Cell();
				//合并行，根据合并行索引，合并单元格
				if (oConvertUtils.isNotEmpty(merge)) {
					//行跨度,列跨度[1,2]
					String merStr = substringBetween(merge.toString(), "[", "]");
					String[] split = merStr.split(",");
					if (Integer.parseInt(split[0]) > 0 || Integer.parseInt(split[1]) > 0) {
						//如果列存在跨行
						if (Integer.parseInt(split[1]) > 0) {
							//列合并后的宽度
							position = sumColumnWidths(Integer.parseInt(cellkey), Integer.parseInt(cellkey) + Integer.parseInt(split[1]), colArray);
						}
						//合并当前列后的下一列位置
						int s = Integer.parseInt(cellkey) + Integer.parseInt(split[1]);
						s = s + 1;
						jinNumber = "";
						//合并后：当前列，下一列
						jinNumber = cellkey + "," + s;
						// iText takes total spans, so the extra-span counts from the merge string
						// are raised by one; [1,2] becomes a 2-row by 3-column cell.
						cell = new Cell(Integer.parseInt(split[0]) + 1, Integer.parseInt(split[1]) + 1);
					}
				}
				// 设置单元格的高度和宽度
				setCellSize(cell, cellkey, colArray, cellobject, h, text);
				// 根据单元格样式，对单元格进行格式化
				if (cellobject.containsKey("style")) {
					applyStyle(cell, datamap, cellobject);
				} else {
					cell.setBorder(Border.NO_BORDER);
				}
				//条形码和二维码不需要空格对齐，使用组件显示
				if (cellobject.containsKey("display")) {
					String object = cellobject.getString("display");
					//二维码，条形码，不需要空格对齐
					if ("barcode".equals(object) || "qrcode".equals(object) || "img".equals(object)) {
						Map<String, Object> map = new HashMap<>();
						String style = cellobject.getString("display");
						String string = cellobject.getString("style");
						map.put("style", (JSONObject) datamap.get(cellobject.getString("style")));
						map.put("text", text);
						map.put("display", style);
						map.put("width", position);
						map.put("height", cellobject.get("height"));
						addBarcodeImage(cell, map);
						table.addCell(cell);
						continue;
					}
				}
				//可能包含图片
				addCellContent(text, cellobject, datamap, cell, replace, imges, qrcodes, echartBase, chartLists, barcodes);
				//总高度超出页面高度时保持单元格完整
				if (hsum > height) {
					cell.setKeepTogether(true);
					cell.setKeepWithNext(true);
				}
				table.addCell(cell);
			}
			// A row with no cells becomes one blank row, and the loop moves on without another
			// startNewRow.
			if (null == cells || cells.size() == 0) {
				//行没有添加 单元格
				addEmptyRows(1, table, hs);
				continue;
			}
			//用完一行之后添加一行
			table.startNewRow();
		}
	}
	//合并行信息
	private boolean isInMergedRange(Object mer, String positionKey, Integer c, Integer start) {
		Map<String, Object> datamap = new HashMap<>();
		if (null != mer) {
			//解析 mer，提取每个跨行单元格的起始坐标和合并范围
			for (Map.Entry<String, Object> s : ((Map<String, Object>) mer).entrySet()) {
			//获取每一行的跨行信息
				Map<String, Object> value = (Map<String, Object>) s.getValue();
				String position = s.getKey();
				for (Map.Entry<String, Object> v : value.entrySet()) {
					String key = v.getKey();
					//每列的数据
					Object v1 = v.getValue();
						//合并行信息：行跨度,列跨度
					String string = substringBetween(v1.toString(), "[", "]");
					String[] split = string.split(",");
					//行跨度，列跨度
					String hang = split[0];
					String lie = split[1];
					//结束行
					int hangStart = Integer.parseInt(position) + Integer.parseInt(hang);
					//结束列
					int lieStart = Integer.parseInt(key) + Integer.parseInt(lie);

					//在每次迭代中，检查当前单元格是否落在某个合并单元格的范围内：
					//如果在范围内，则返回 true，表明当前单元格不需要添加。
					//如果遍历结束后未找到匹配项，则返回 false，表明当前单元格可以添加。
					if (Integer.parseInt(position) <= Integer.parseInt(positionKey) && Integer.parseInt(positionKey) <= hangStart
							&& Integer.parseInt(key) <= c && c <= lieStart) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 设置单元格的高度和宽度
	 *
	 * @param cell
	 * @param cellkey    当前列
	 * @param colArray   所有列
	 * @param cellobject 当前列
	 * @param h          行高
	 * @param text       当前列数据
	 */
	public void setCellSize(Cell cell, String cellkey, JSONObject colArray, JSONObject cellobject, Object h, Object text) {
		//获取列宽
		String ars = String.valueOf(colArray.get(cellkey));
		if (oConvertUtils.isNotEmpty(ars)) {
			JSONObject colJson = JSONObject.parseObject(ars);
			// The column's "width" must be an integer string, or Integer.valueOf throws.
			Integer width = Integer.valueOf(colJson.get("width").toString());
			cell.setWidth(Float.valueOf(width)/1.43f);
		} else {
			//赋一个默认宽度
			cell.setWidth(100);
		}
		//虚拟单元格设置为null时
		Object virtual = cellobject.get("virtual");
		Object rendered = cellobject.get("rendered");
		//放大缩小显示
		if (null != rendered && StringUtils.isNotEmpty(rendered.toString())) {
		} else {
			if (null == virtual) {
				if (null != h) {
					cell.setHeight(Float.valueOf(h.toString()) * 2 / 3);
				}
				if (null == h) {
					if (null != text && StringUtils.isNotEmpty(text.toString())) {
						cell.setHeight(20);
					}
				}
			}
		}

	}

	/**
	 * 添加空白行
	 *
	 * @param x
	 * @param table
	 */
	private void addEmptyRows(int x, Table table, float hs) {
		for (int i = 0; i < x; i++) {
			Cell cell = new Cell();
			cell.setHeight((float) hs * 2 / 3);
			cell.setBorder(Border.NO_BORDER);
			table.addCell(cell);
			// 每个空白单元格单独占一行
			table.startNewRow();
		}
	}

	/**
	 * 添加内容
	 *
	 * @param text
	 * @param cellobject 当前列样式
	 * @param datamap    所有列样式
	 * @param cell
	 * @param replace    虚拟单元格
	 * @param images     图片（自定义单元格显示）
	 * @param qrcodes    二维码（自定义单元格显示）
	 * @param echartBase 图片base64
	 * @param chartList  其他组件（自定义显示）
	 */
	private void addCellContent(Object text, JSONObject cellobject, Map<String, Object> datamap, Cell cell, List<String> replace, JSONArray images, JSONArray qrcodes, List echartBase, JSONArray chartList, JSONArray barcodes) {
		//得到当前列的数据，用来判断是否是隐藏单元格
		//文本样式处理
		if (oConvertUtils.isNotEmpty(text) && StringUtils.isNotEmpty(text.toString())) {
			String textInOneCell = cellobject.getString("text");
			String value = "";
			try {
				value = formatCellText(cellobject, datamap, textInOneCell);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The regex keeps only the leading spaces, so "  ab" gives 2 and a tab stop is placed
			// 2 points in.
			int tabWidth = textInOneCell.replaceAll("([ ]*).*", "$1").length();
			Paragraph paragraph = new Paragraph();
			paragraph.add(oConvertUtils.isNotEmpty(value) ? value : textInOneCell);
			if (tabWidth > 0) {
				paragraph.addTabStops(new TabStop(tabWidth));
			}
			cell.add(paragraph);
		}
		//是否包含虚拟单元格{"display":"img ","style":"29","virtual":"layer_58","text":"image"}
		Object virtual = cellobject.get("virtual");
		//如果存在不需要添加虚拟单元格
		if (oConvertUtils.isNotEmpty(virtual) && !replace.contains(virtual)) {
			//查看是否有图片
			if (null != images && images.size() > 0) {
				addImageFromSource(cell, images, cellobject, replace, datamap);
			}
			//添加二维码
			if (null != qrcodes && qrcodes.size() > 0) {
				addLayerImage(cell, qrcodes, cellobject, echartBase, replace);
			}
			//添加其他组件
			if (null != chartList && chartList.size() > 0) {
				addLayerImage(cell, chartList, cellobject, echartBase, replace);
			}
			//添加条形码
			if (null != barcodes && barcodes.size() > 0) {
				addLayerImage(cell, barcodes, cellobject, echartBase, replace);
			}
		}
	}

	/**
	 * 合并行数据添加一个图片快照
	 *
	 * @param cell
	 * @param chartList  图片或二维码数据
	 * @param cellobject 当前单元格信息
	 * @param echartBase 快照数据
	 * @param replace    虚拟单元格
	 */
	private void addLayerImage(Cell cell, JSONArray chartList, JSONObject cellobject, List echartBase, List replace) {
		String lay_id = "";
		Object virtual = cellobject.getString("virtual");
		for (int i = 0; i < chartList.size(); i++) {
			JSONObject chartJson = chartList.getJSONObject(i);
			String height = "";
			String width = "";
			width = String.valueOf(chartJson.get("width"));
			height = String.valueOf(chartJson.get("height"));
			String layers_id = (String) chartJson.get("layer_id");
			String base64 = "";
			for (int n = 0; n < echartBase.size(); n++) {
				Map<String, Object> echarMap = (Map<String, Object>) echartBase.get(n);
				Object idd = echarMap.get("id");
				if (layers_id.equals(idd.toString())) {
					if (virtual.equals(layers_id)) {
						base64 = (String) echarMap.get("base64");
						byte[] bytes = new byte[0];
						byte[] decode = Base64.decode(base64.replace("data:image/png;base64,", ""));
						//添加快照
						Image image = new Image(ImageDataFactory.create(decode));
						image.setWidth(Float.valueOf(width)/1.43f);
						image.setHeight(Float.valueOf(height) * 2 / 3);
						cell.add(image);
						replace.add(idd);
						return;
					}
				}
			}
		}
	}

	/**
	 * 添加图片(自定义显示图片)
	 *
	 * @param cell
	 * @param images     {"col":"4","height":"20px","src":"http://127.0.0.1:8085/jm/images/image.png","width":"50px"}
	 * @param cellobject 当前列
	 * @param replace    虚拟单元格
	 */
	private void addImageFromSource(Cell cell, JSONArray images, JSONObject cellobject, List<String> replace, Map<String, Object> styleMap) {
		String lay_id = "";
		//虚拟单元格
		Object virtual = cellobject.getString("virtual");
		for (int i = 0; i < images.size(); i++) {
			JSONObject imageJson = images.getJSONObject(i);
			lay_id = (String) imageJson.get("layer_id");
			String col = String.valueOf(imageJson.getString("col"));
			Integer i1 = Integer.valueOf(col) - 1;
			String src = String.valueOf(imageJson.getString("src"));
			if (virtual.equals(lay_id) && StringUtils.isNotEmpty(src)) {
				String width = String.valueOf(imageJson.getString("width"));
				String height = String.valueOf(imageJson.getString("height"));
				Object styleId= cellobject.get("style");
				styleMap.get(styleId);
				// The "px" suffix is stripped only when both sizes carry it; "50px" and "20px"
				// become 50 and 20, scaled to about 35 and 13.3 points.
				if (height.contains("px") && width.contains("px")) {
					String substring = height.substring(0, height.lastIndexOf("px"));
					String substring1 = width.substring(0, width.lastIndexOf("px"));
					height = substring;
					width = substring1;
				}
				byte[] bytes = fetchImageBytes(src);
				//添加图片到文档(图片像素过大或者是动态图片，则会渲染失败)
				Image image = new Image(ImageDataFactory.create(bytes));
				image.setWidth(Float.valueOf(width)/1.43f);
				image.setHeight(Float.valueOf(height) * 2 / 3);
				cell.add(image);
				//添加边框
				if(cellobject.containsKey("style")){
					applyBorders(cell,(JSONObject)styleMap.get(cellobject.getString("style")));
				}
				replace.add(lay_id);
				return;
			}
		}
	}

	/**
	 * 解析json数据 并且按数字小的在前面
	 *
	 * @param rows
	 * @return
	 */
	private JSONObject sortByNumericKey(JSONObject rows) {
		if (null == rows) {
			return new JSONObject(true);
		}
		Set<String> keySet = rows.keySet();
		List<Integer> sortedKeys = new ArrayList<>();
		//排除掉所有非数字
		for (String key : keySet) {
			if (oConvertUtils.isNotEmpty(key) && !"NaN".equals(key) && !"len".equals(key)) {
				sortedKeys.add(Integer.parseInt(key));
			}
		}
		Collections.sort(sortedKeys);
		JSONArray sortedKeyArray = new JSONArray();
		JSONObject sortedKeysa = new JSONObject(true);
		for (Integer numKey : sortedKeys) {
			JSONObject valueObject = rows.getJSONObject(String.valueOf(numKey));
			sortedKeyArray.add(valueObject);
			sortedKeysa.put(String.valueOf(numKey), valueObject);
		}
		return sortedKeysa;
	}

	/**
	 * 从指定字符串参数中取出两个标志字符串之间的字符串
	 *
	 * @param str
	 * @param open
	 * @param close
	 * @return
	 */
	public static String substringBetween(String str, String open, String close) {
		int sIdex = str.indexOf(open);
		int sEndex = str.indexOf(close);
		if (sIdex < 0) return "";
		if (sEndex < 0) return "";
		String sub = str.substring(sIdex, sEndex);
		return sub.substring(open.length());
	}

	/**
	 * 缓存json数据获取style(即获取单元格格式)
	 * @param cell
	 * @param datamap
	 * @param cellobject
	 */
	public void applyStyle(Cell cell, Map<String, Object> datamap, JSONObject cellobject) {
		String styleid = cellobject.getString("style");
		if (oConvertUtils.isNotEmpty(styleid)) {
			JSONObject style = (JSONObject) datamap.get(styleid);
			if (null != style) {
				//设置样式和边框
				applyTextStyle(cell, style);
				applyBorders(cell, style);
			} else {
				cell.setBorder(Border.NO_BORDER);
			}
		}
	}

	/**
	 * 设置单元格样式
	 *
	 * @param cell
	 * @param style
	 */
	private void applyTextStyle(Cell cell, JSONObject style) {
		JSONObject font = (JSONObject) style.get("font");
		Object underline = style.get("underline");
		Object strike = style.get("strike");

		if (!style.containsKey("align")) {
			cell.setTextAlignment(TextAlignment.LEFT);

		} else {
			cell.setTextAlignment(TextAlignment.valueOf(style.getString("align").toUpperCase()));
		}
		if (!style.containsKey("valign")) {
			cell.setVerticalAlignment(VerticalAlignment.valueOf("MIDDLE"));

		} else {
			String valign = style.getString("valign").toUpperCase();
			if ("MIDDLE".equals(valign)) {
				valign = "MIDDLE".toUpperCase();
			}
			cell.setVerticalAlignment(VerticalAlignment.valueOf(valign));
		}

		if (style.containsKey("bgcolor")) {
			String bgcolor = style.getString("bgcolor");
			// A "#RRGGBB" colour is read as three hex pairs, so "#ff8000" gives 255, 128 and 0. It
			// needs at least 7 characters.
			if (bgcolor.indexOf("#") != -1) {
				int r = Integer.parseInt(bgcolor.substring(1, 3), 16);
				int g = Integer.parseInt(bgcolor.substring(3, 5), 16);
				int b = Integer.parseInt(bgcolor.substring(5, 7), 16);
				cell.setBackgroundColor(new DeviceRgb(r, g, b));
			}
		}
		if (null != font) {
			if (font.containsKey("italic")) {
				cell.setItalic();
			}
			if (font.containsKey("size")) {
				cell.setFontSize(font.getShort("size"));
			} else {
				cell.setFontSize(10);
			}
			Boolean bold = false;
			if (font.containsKey("bold")) {
				bold = font.getBoolean("bold");
				if (bold) {
					cell.setBold();
				}
			}
		} else {
			cell.setFontSize(10);
		}

		// underline and strike must be Boolean values when present, since they are cast directly.
		if (null != underline && true == (Boolean) underline) {
			//下划线
			cell.setUnderline();
		}

		if (null != strike && true == (Boolean) strike) {
			//添加删除线
			cell.setLineThrough();
		}

		if (null != style && style.containsKey("color")) {
			String color = style.getString("color");
			// Text colours of 6 characters or fewer, such as "#f00", are ignored. Longer ones are
			// read either as "rgb(r,g,b)" with exactly three integers or as "#RRGGBB".
			if (color.length() > 6) {
				if(color.contains("rgb")){
					String replace = color.replace("rgb", "");
					String replace1 = replace.replace("(", "");
					String replace2 = replace1.replace(")", "");
					String[] split = replace2.split(",");
					if(split.length == 3){
						DeviceRgb rgb = new DeviceRgb(Integer.parseInt(split[0]), Integer.parseInt(split[1]),Integer.parseInt(split[2]));
						cell.setFontColor(rgb);
					}
				}else if(color.contains("#")){
					int r = Integer.parseInt(color.substring(1, 3), 16);
					int g = Integer.parseInt(color.substring(3, 5), 16);
					int b = Integer.parseInt(color.substring(5, 7), 16);
					DeviceRgb rgb = new DeviceRgb(r, g, b);
					cell.setFontColor(rgb);
				}
			}
		}



	}

	/**
	 * 设置所有边框为给定的边框样式
	 *
	 * @param cell
	 * @param style
	 */
	private void applyBorders(Cell cell, JSONObject style) {
		if (!style.containsKey("border")) {
			cell.setBorder(Border.NO_BORDER);
			return;
		}
		JSONObject border = style.getJSONObject("border");
		JSONArray right = border.getJSONArray("right");
		JSONArray top = border.getJSONArray("top");
		JSONArray left = border.getJSONArray("left");
		JSONArray bottom = border.getJSONArray("bottom");
		if (null != top && top.size() > 1) {
			cell.setBorderTop(parseBorder(top.get(1).toString()));
		} else {
			cell.setBorderTop(Border.NO_BORDER);
		}
		if (null != bottom && bottom.size() > 1) {
			cell.setBorderBottom(parseBorder(bottom.get(1).toString()));
		} else {
			cell.setBorderBottom(Border.NO_BORDER);
		}
		if (null != left && left.size() > 1) {
			cell.setBorderLeft(parseBorder(left.get(1).toString()));
		} else {
			cell.setBorderLeft(Border.NO_BORDER);
		}
		if (null != right && right.size() > 1) {
			cell.setBorderRight(parseBorder(right.get(1).toString()));
		} else {
			cell.setBorderRight(Border.NO_BORDER);
		}
	}

	/**
	 * 由字符串表示创建边框
	 *
	 * @param styleString 边框颜色字符串
	 */
	public Border parseBorder(String styleString) {
		SolidBorder res = null;
		if(styleString.contains("rgb")){
			String replace = styleString.replace("rgb", "");
			String replace1 = replace.replace("(", "");
			String replace2 = replace1.replace(")", "");
			String[] split = replace2.split(",");
			if(split.length == 3){
				int r = Integer.parseInt(split[0]);
				int g = Integer.parseInt(split[1]);
				int b = Integer.parseInt(split[2]);
				DeviceRgb rgb = new DeviceRgb(r, g, b);
				res = new SolidBorder(rgb, 0.5f);
			}
		}else if (styleString.contains("#")) {
			if(styleString.length() > 6) {
				int r = Integer.parseInt(styleString.substring(1, 3), 16);
				int g = Integer.parseInt(styleString.substring(3, 5), 16);
				int b = Integer.parseInt(styleString.substring(5, 7), 16);
				DeviceRgb rgb = new DeviceRgb(r, g, b);
				res = new SolidBorder(rgb, 0.5f);
			}else{
				int r = Integer.parseInt("00", 16);
				int g = Integer.parseInt("00", 16);
				int b = Integer.parseInt("00", 16);
				DeviceRgb rgb = new DeviceRgb(r, g, b);
				res = new SolidBorder(rgb, 0.5f);
			}

		}
		return res;
	}

	/**
	 * 把日期和时间转为定义的格式
	 *
	 * @param cell
	 * @param json
	 * @return
	 */
	public String formatCellText(JSONObject cell, Map<String, Object> json, String textInOneCell) throws Exception {
		String value = "";
		String style = cell.getString("style");
		JSONObject jsonObject = (JSONObject) json.get(style);
		if (null != jsonObject && null != style && !"null".equals(style)) {
			Object format = jsonObject.get("format");
			if (null != format) {
				SimpleDateFormat simpleDateFormat = ExcelUtil.getFormat(format.toString());
				String text = textInOneCell;
				if (null != simpleDateFormat && ObjectUtil.isNotEmpty(text)) {
					SimpleDateFormat dataFormat = ExcelUtil.getDataFormat(text);
					if (null != dataFormat) {
						Date parse = dataFormat.parse(text);
						try {
							value = simpleDateFormat.format(parse);
							logger.info("日期格式化之后的文本：" + value);
						} catch (Exception e) {
							//如果日期格式不正确就不处理格式化
							logger.info("日期格式不正确：" + e.getMessage());
						}
					}
				}
			}
		}
		return value;
	}



	/**
	 * 根据地址获取图片字节
	 *
	 * @param url
	 */
	public byte[] fetchImageBytes(String url) {
		byte[] imageBytes = null;
		imageBytes = new byte[0];
		// Paths containing "/jmreport/img/" skip the network and are handed to FileUtil.readBytes.
		if (url.contains("/jmreport/img/")) {
			//本系统上传的图片，从上传目录读取
			return FileUtil.readBytes(url);
		}
		URL urlObj = null;
		try {
			//只取公网地址的图片，不访问本机及内网地址
			SsrfFileTypeFilter.checkSsrfHttpUrl(url);
			urlObj = new URL(url);
		} catch (MalformedURLException | RuntimeException e) {
			e.printStackTrace();
			return imageBytes;
		}
		// The branch is a substring test on the whole URL, so any URL containing "https" goes
		// through HttpsUtil. Others use a plain GET with a 50-second connect timeout. Fetch
		// failures are printed and leave an empty array.
		if(url.contains("https")){
			try {
				imageBytes = HttpsUtil.httpGet(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			try {
				HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
				con.setRequestMethod("GET");
				con.setConnectTimeout(50000);
				imageBytes = readAllBytes(con.getInputStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return imageBytes;
	}
	/**
	 * Copies the stream in 1 KB chunks until read returns -1, then closes it.
	 */
	private static byte[] readAllBytes(InputStream inputStream) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			baos.write(buffer, 0, bytesRead);
		}
		inputStream.close();
		return baos.toByteArray();
	}

	/**
	 * 添加二维码，条形码
	 *
	 * @param cell
	 * @param map  配置数据
	 */
	private void addBarcodeImage(Cell cell, Map<String, Object> map) {
		String text = null == map.get("text") ? "" : map.get("text").toString();
		String barcodeType = (String) map.get("display").toString();
		Object width = (Object) map.get("width");
		Object height = (Object) map.get("height");
		if (StringUtils.isNotEmpty(text)) {
			Image barcodeImage = null;
			byte[] bytes = null;
			if (null == width) {
				width = 60;
			}
			if (null == height) {
				height = 20;
			}
			if ("img".equals(barcodeType)) {
				bytes = fetchImageBytes(text);
			} else {
				float score = Float.valueOf(String.valueOf(width));
				float hs = Float.valueOf(String.valueOf(height));
				bytes = GoogleBarCodeUtils.createCodeToFile(text, barcodeType, (int) score, (int) hs);
			}
			File tempFile = null;
			Image image = new Image(ImageDataFactory.create(bytes));
			//设置宽度
			image.setWidth(Float.valueOf(width.toString())/1.43f);
			//设置高度
			image.setHeight(Float.valueOf(height.toString()) * 2 / 3);
			cell.add(image);
		}
	}

	/**
	 * 判断是否存在重复快照
	 *
	 * @param echartBase
	 * @return
	 */
	private boolean hasLayer(List echartBase, JSONObject jsonObject) {
		Object idd = null;
		Object virtual = jsonObject.getString("virtual");
		for (int i = 0; i < echartBase.size(); i++) {
			Map<String, Object> echarMap = (Map<String, Object>) echartBase.get(i);
			idd = echarMap.get("id");
			if (virtual.equals(idd)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 计算列合并后的宽度
	 */
	private Object sumColumnWidths(int startCol, int endCol, JSONObject cols) {
		float totalWidth = 0;
		for (int i = startCol; i <= endCol; i++) {
			JSONObject space = JSONObject.parseObject(String.valueOf(cols.get(Integer.valueOf(i))));
			if (null == space || space.size() == 0) {
				totalWidth = totalWidth + 100;
			} else {
				totalWidth = totalWidth + Integer.parseInt(space.get("width").toString())/1.43f;
			}
		}
		return totalWidth;
	}

	/**
	 * 添加背景图片
	 */
	private void addBackgroundImage(Document doc, JSONObject background, PageSize pageSize) {
		String src = "";
		src = background.getString("path");
		byte[] bytes = fetchImageBytes(src);
		//添加图片到文档
		Image image = new Image(ImageDataFactory.create(bytes));
		image.setFixedPosition(0f, 0f);
		image.scaleAbsolute(pageSize.getWidth(), pageSize.getHeight());
		doc.add(image);
	}
}
