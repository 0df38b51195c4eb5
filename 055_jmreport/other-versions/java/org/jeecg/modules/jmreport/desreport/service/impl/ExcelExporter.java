/*
 * Turns a designed report, rendered with its data, into an xlsx workbook built with Apache POI.
 * exportExcel wraps an XSSFWorkbook in one SXSSFWorkbook and calls exportSheet once per designer
 * sheet, or once in total. exportSheet sorts the data sources and either renders everything into
 * one sheet (renderReportSheet) or writes one sheet per page of a paged source (exportPagedSource,
 * fetchPageData). Each path ends in writeSheet, which builds styles and writes rows, then adds
 * borders, diagonal headers, pictures, charts, codes, background, watermark and freeze panes. A
 * running sheetKey is passed along so sheet n sits at index n-1. Three ThreadLocal caches are
 * shared by all methods and reset around each export.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.openxml4j.opc.PackagePartName;
import org.apache.poi.openxml4j.opc.PackageRelationship;
import org.apache.poi.openxml4j.opc.TargetMode;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPictureData;
import org.apache.poi.xssf.usermodel.XSSFRelation;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.common.constant.DelFlagConstant;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.CodeImageUtil;
import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportSheet;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.model.DbModel;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportExportExcel;
import org.jeecg.modules.jmreport.desreport.util.FillFormRenderer;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.MergeRegionHelper;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.RequestParamUtil;
import org.jeecg.modules.jmreport.desreport.util.RichTextCss;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecg.modules.jmreport.form.service.IJimuFormService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 报表导出Excel
 */
@Slf4j
@Service("jmReportExportExcelImpl")
public class ExcelExporter implements IJmReportExportExcel {

	/**
	 * Supplies the stored report definition through getById and the report rendered with data
	 * through show. Every export path starts from these two calls.
	 */
	@Autowired
	private JimuReportServiceImpl  jmReportDesignService;
	
	/**
	 * Supplies the rows-per-sheet limit for paged export and the export pattern. An empty pattern
	 * or "fast" writes a streaming sheet; "primary" writes a plain XSSF sheet.
	 */
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	
	/**
	 * Gives the upload directory that readLocalImage resolves local image paths against.
	 */
	@Autowired
	private JmReportUploadConfig jimuReportUploadConfig;

	/**
	 * Lists the report's data-source records. collectDbModels keeps only placeholder codes found
	 * here, and fillDbModelMap loads each kept code again to read its paging flag.
	 */
	@Autowired
	private JimuReportDbDao jimuReportDbDao;

	/**
	 * fillInRender turns a rendered report plus the query parameters into the JSON layout (rows,
	 * cols, styles, media lists) that writeSheet consumes.
	 */
	@Autowired
    private IJimuFormService jimuFormService;

	/**
	 * Passed straight through to FillFormRenderer for cells that carry a fillForm entry.
	 */
	@Autowired
    private IJimuFormApiService apiUrlService;

	/**
	 * Produces base64 chart images for chart entries that arrive without a url, in
	 * renderChartUrls.
	 */
	@Autowired
	private IJimuEchartsRender jimuEchartsRender;

	/**
	 * Decides whether a report has several designer sheets, lists them, and returns one sheet's
	 * JSON by id for collectDbModels.
	 */
	@Autowired
	private IJimuReportSheetService jimuReportSheetService;

	/**
	 * 创建默认的cellstyle的缓存cache
	 */
	private ThreadLocal<Map<String,CellStyle>> styleCache = ThreadLocal.withInitial(() -> new HashMap<>(64));
	/**
	 * 保存小数点单元格的数据格式，注意decimalStyleCache这个map里面放的是style
	 */
	private ThreadLocal<Map<String,CellStyle>> decimalStyleCache = ThreadLocal.withInitial(() -> new HashMap<>(64));

	/**
	 * 缓存每行的高度（pt），【行号->高度】
	 * 如果该行在sheet中取不到，那么可以利用这个map来读取高度
	 */
	private ThreadLocal<Map<Integer,Float>> rowHeightCache = ThreadLocal.withInitial(HashMap::new);


	/**
	 * 导出Excel,如果是分页数据源，那么每页当做一个sheet页，如果是普通的数据，那么直接导出
	 * @param excelConfigId
	 * @param queryParam
	 * @param echartBase
	 * @return
	 */
	@Override
	public Map<String,Object> exportExcel(String excelConfigId, JSONObject queryParam, List echartBase, Boolean bigDataMode, String sheetId) {
		// Starts from empty caches, because a pooled thread may still hold CellStyle objects
		// created for an earlier workbook, and those belong to that workbook only.
		clearCaches();
		// A null flag counts as the normal mode, so later checks can use the primitive value.
		if (null==bigDataMode){
			bigDataMode = false;
		}
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
		// -1 is the SXSSF value for an unlimited window, so every row stays in memory and can be
		// read back later. In big-data mode only the newest 1000 rows stay in memory and older
		// ones go to a temporary file.
		int rowAccessWindowSize = -1;
		if (bigDataMode) {
			rowAccessWindowSize = 1000;
		}
		// The streaming workbook wraps the XSSF one, so sheets created through either object end
		// up in the same file. The arguments ask for compressed temp files and inline strings
		// instead of a shared-strings table.
		SXSSFWorkbook workbook = new SXSSFWorkbook(xssfWorkbook,rowAccessWindowSize,Boolean.TRUE,Boolean.FALSE);
		String name ="";
		// The general style is cached under a name that starts with a letter, so the per-sheet
		// purge of numeric keys below keeps it.
		if(!bigDataMode) {
			 XSSFCellStyle generalStyle = createDefaultCellStyle(workbook);
            styleCache.get().put("generalStyle",generalStyle);
		}
		/** 多 sheet 导出：设计器启用多 sheet 时，把每个 sheet 都作为 Excel 里的一个独立 sheet 导出 */
		JimuReport headReport = jmReportDesignService.getById(excelConfigId);
		// A missing report or a report without the multi-sheet setting takes the single-sheet
		// branch.
		boolean multiSheetExport = headReport != null && jimuReportSheetService.isMultiSheet(headReport);
		if(multiSheetExport) {
			List sheets = jimuReportSheetService.getAllSheets(headReport);
			// Collects every sheet name already given out, so uniqueSheetName can add suffixes
			// that keep names distinct across the whole workbook.
			Set usedNames = new HashSet<>(sheets.size() * 2);
			// sheetKey numbering is 1-based; writeSheet creates the sheet and then fetches it at
			// index sheetKey - 1.
			int startKey = 1;
			for(Object o : sheets) {
				JimuReportSheet s = (JimuReportSheet) o;
				// 清掉 styleCache 里上一个 sheet 残留的数字编号样式
				Map<String, CellStyle> styleCacheMap = styleCache.get();
				if (styleCacheMap != null) {
					// Style keys taken from a sheet's styles list are numbers ("0", "1", ...), and
					// each designer sheet reuses those numbers for different styles. Dropping
					// every key that starts with a digit forces createStyles to rebuild them for
					// this sheet. Named entries such as "generalStyle" stay.
					styleCacheMap.keySet().removeIf(k -> k != null && !k.isEmpty() && Character.isDigit(k.charAt(0)));
				}
				// Decimal-format clones are keyed by "decimals,styleKey", so they are just as
				// specific to one sheet and are dropped here.
				decimalStyleCache.get().clear();
				// 主 sheet id 约定为 "default"，其余后续 sheet 按实际 id 渲染
				String thisSheetId = "default".equals(s.getId()) ? null : s.getId();
				String safeName = uniqueSheetName(s.getSheetName(), usedNames);
				Map r1 = exportSheet(excelConfigId, queryParam, echartBase, xssfWorkbook, workbook, bigDataMode, thisSheetId, startKey, safeName);
				// Continues numbering from where the last designer sheet stopped. A paged source
				// may use several keys, so the next key is read back rather than counted.
				startKey = (Integer) r1.get("sheetKey");
			}
			// In multi-sheet mode the file name comes from the report itself, not from any single
			// sheet.
			name = headReport.getName();
		} else {
			// Passes the caller's sheetId and no forced name, so the single sheet is named
			// "sheet1".
			Map r1 = exportSheet(excelConfigId, queryParam, echartBase, xssfWorkbook, workbook, bigDataMode, sheetId, 1, null);
			name = String.valueOf(r1.get("name"));
		}
		Map map = new HashMap(5);
		// The workbook is returned unwritten; the caller must write it out and dispose of the
		// SXSSF temp files.
		map.put("name", name + ".xlsx");
		map.put("workbook", workbook);
		// Releases the thread's caches after the export as well, so styles tied to this workbook
		// do not outlive it.
		clearCaches();
		return map;
	}

	/**
	 * 导出单个 sheet 的内容，返回 {name, sheetKey}，调用方据此继续累计下一个 sheet 的索引。
	 * forcedSheetName：非空时作为 Excel 里该 sheet 的名字（多 sheet 导出用）；为空则按默认规则 sheet+key。
	 */
	private Map<String, Object> exportSheet(String excelConfigId, JSONObject queryParam, List echartBase,
			XSSFWorkbook xssfWorkbook, SXSSFWorkbook workbook, boolean bigDataMode, String sheetId, int startKey, String forcedSheetName) {
		// The returned map carries dbList, moredbSource, pageCode, upCodeList and downCodeList,
		// built by fillDbModelMap.
		Map dbModelMap = collectDbModels(excelConfigId, sheetId);
		Object dbList = dbModelMap.get("dbList");
		Object moredbSource = dbModelMap.get("moredbSource");

		// Holds the next free sheetKey; each rendering call returns the key after the last sheet
		// it created.
		int i = startKey;
		Map style = new HashMap(5);
		// Running total of rows written; each callee adds its own count before writing.
		int rowSum = 0;
		String name = "";
		// 多数据源
		if (OkConvertUtils.isNotEmpty(dbList)) {
			// 判断是否有分页数据源，如果是普通的数据源还多个的话，那么就按照一个sheet页导出
			boolean source = (Boolean) moredbSource;
			// 分页数据源的代码
			String pageCode = (String) dbModelMap.get("pageCode");
			// 上面的数据源
			List upCodeList = (List) dbModelMap.get("upCodeList");
			// 下面的数据源
			List downCodeList = (List) dbModelMap.get("downCodeList");
			List dbModelList = (List) dbList;
			int codeNum = dbModelList.size();
			// Without a paged source, all sources are rendered together into one sheet, however
			// many there are.
			if (!source) {
				Map map = renderReportSheet(excelConfigId, queryParam, null, name, echartBase, xssfWorkbook, workbook, i, style, rowSum, bigDataMode, sheetId, forcedSheetName);
				name = String.valueOf(map.get("name"));
				i = Integer.valueOf(String.valueOf(map.get("sheetKey")));
			} else {
				log.debug("分页数据源的code：" + pageCode);
				// A paged source splits the export into one sheet per page of pageCode's rows.
				Map map = exportPagedSource(queryParam, excelConfigId, name, echartBase, xssfWorkbook, workbook, style, pageCode, upCodeList, downCodeList, codeNum, rowSum, bigDataMode, sheetId, i, forcedSheetName);
				name = String.valueOf(map.get("name"));
				i = Integer.valueOf(String.valueOf(map.get("sheetKey")));
			}
		} else {
			// 单个数据源
			log.debug("编码不存在，全部导出");
			Map map = renderReportSheet(excelConfigId, queryParam, null, name, echartBase, xssfWorkbook, workbook, i, style, rowSum, bigDataMode, sheetId, forcedSheetName);
			name = String.valueOf(map.get("name"));
			i = Integer.valueOf(String.valueOf(map.get("sheetKey")));
		}
		Map r1 = new HashMap(5);
		r1.put("name", name);
		// The key returned here is the next unused key, not the key of the last sheet written.
		r1.put("sheetKey", i);
		return r1;
	}

	/**
	 * 清理当前线程的缓存
	 */
	private void clearCaches() {
		// Clearing first and then calling remove drops the thread's maps. The next get() builds a
		// new empty map through withInitial.
		decimalStyleCache.get().clear();
		styleCache.get().clear();
		decimalStyleCache.remove();
		styleCache.remove();
		rowHeightCache.remove();
	}

	/**
	 * 生成 Excel 安全且整个工作簿内唯一的 sheet 名称：去掉非法字符、截断到 31 字符、同名加序号。
	 */
	private String uniqueSheetName(String name, Set usedNames) {
		@SuppressWarnings("unchecked")
		Set<String> used = (Set<String>) usedNames;
		// An empty or null name becomes "Sheet" plus one more than the names used so far; with two
		// names taken it becomes "Sheet3".
		String base = (name == null || name.isEmpty()) ? "Sheet" + (used.size() + 1) : name;
		// Replaces the characters Excel rejects in sheet names (\ / : * ? [ ]) with underscores.
		base = base.replaceAll("[\\\\/:*?\\[\\]]", "_");
		// Excel caps sheet names at 31 characters.
		if (base.length() > 31) base = base.substring(0, 31);
		String candidate = base;
		int suffix = 1;
		// Tries suffixes _1, _2, ... until the name is unused; "Sales" taken gives "Sales_1", and
		// if that is taken too, "Sales_2". The base is cut so base plus suffix still fits: a
		// 31-character base with "_1" keeps 29 characters.
		while (used.contains(candidate)) {
			String tail = "_" + suffix;
			// 在 31 字符限制内，给 base 留出给 tail 的空间
			int maxBase = 31 - tail.length();
			String trimmedBase = base.length() > maxBase ? base.substring(0, maxBase) : base;
			candidate = trimmedBase + tail;
			suffix++;
		}
		// Records the chosen name so later calls in the same export avoid it.
		used.add(candidate);
		return candidate;
	}

	/**
	 * 渲染非分页的报表，传入excelId 或者编码
	 * @param excelConfigId
	 * @param queryParam
	 * @param dbCode
	 * @param name
	 * @param echartBase
	 * @param xssfWorkbook
	 * @param workbook
	 * @param i1
	 * @param style
	 * @param rowSum
	 * @param bigDataMode 是否开启了大数据模式
	 * @param sheetId
	 * @return
	 */
	private Map<String, Object> renderReportSheet(String excelConfigId,JSONObject queryParam,String dbCode,String name,List echartBase,XSSFWorkbook xssfWorkbook, SXSSFWorkbook workbook, int i1, Map<String, CellStyle> style, int rowSum, boolean bigDataMode, String sheetId, String forcedSheetName) {
		// This writes into the caller's queryParam object, so every later render in the same
		// export also sees printAll.
		queryParam.put("printAll", true);
		/** 带多 sheet 信息渲染：sheetId 指定要渲染的 sheet */
		Result show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), null, sheetId);
		// The fill-form pass runs on the rendered report, and its result replaces the report's
		// JSON layout before anything reads it.
		JSONObject jsonObject = jimuFormService.fillInRender((JimuReport) show.getResult(), queryParam);
		JimuReport jimuReport = (JimuReport) show.getResult();
		jimuReport.setJsonStrJson(jsonObject);
		name = jimuReport.getName();
		// 多 sheet 导出时以 sheet 名区分
		if (OkConvertUtils.isNotEmpty(jimuReport.getCurrentSheetId())
				&& !"default".equals(jimuReport.getCurrentSheetId())) {
			name = name + "_" + jimuReport.getCurrentSheetName();
		}
		JSONObject excelObject = jimuReport.getJsonStrJson();
		// countRows also strips the "-1" and "len" keys from rows before counting, so the later
		// row loops do not see them.
		int num = countRows(excelObject);
		rowSum = rowSum + num;
		writeSheet(excelObject,echartBase,workbook, xssfWorkbook, i1, style,rowSum,bigDataMode,queryParam,forcedSheetName);
		// The returned key is one past the sheet just written, ready for the next sheet.
		i1 = i1+1;
		Map map = new HashMap<>(5);
		map.put("sheetKey", i1);
		map.put("name", name);
		return map;
	}


	/**
	 * 导出分页的数据源，每页当做一个sheet页导出
	 * @param queryParam
	 * @param excelConfigId
	 * @param name
	 * @param echartBase
	 * @param xssfWorkbook
	 * @param workbook
	 * @param style
	 * @param dbCode
	 * @param upCodeList
	 * @param downCodeList
	 * @param codeNum
	 * @param rowSum
	 * @param bigDataMode
	 * @param sheetId
	 * @param startKey 起始 sheetKey（多 sheet 导出时承接上一个 sheet 的累计索引）
	 * @param forcedSheetName 非空时作为该数据源各页的名字基础
	 * @return
	 */
	private Map<String, Object> exportPagedSource(JSONObject queryParam,String excelConfigId,String name,List echartBase,XSSFWorkbook xssfWorkbook, SXSSFWorkbook workbook, Map<String, CellStyle> style, String dbCode, List<String> upCodeList, List<String> downCodeList, Integer codeNum, int rowSum, boolean bigDataMode, String sheetId, int startKey, String forcedSheetName) {
		//循环标识，是否进入下一页
		boolean pageSizeLoop = true;
		Map map = new HashMap(5);
		new HashMap(5);
		//得到分页数据
		Integer pageSizeNumber = jmBaseConfig.resolveExcelSheetMaxRows();
		// With no parameters, a fresh object is used, so the paging keys set below do not reach
		// the caller's object.
		if(null==queryParam||queryParam.size()==0) {
			queryParam = new JSONObject();
		}
		//循环的页数
		int j = 1;
		// 从 startKey-1 起算，使该数据源第一页的 sheetKey 为 startKey
		int i = startKey - 1;
		boolean lastPage = false;
		while (pageSizeLoop){
			// A missing or zero limit falls back to 60000 rows per sheet.
			if(OkConvertUtils.isEmpty(pageSizeNumber)){
				pageSizeNumber = 60000;
			}
			/** 当配置项为0或者为空时，按6w最大行进行分sheet导出 */
			if(OkConvertUtils.isNotEmpty(pageSizeNumber)&&"0".equals(String.valueOf(pageSizeNumber))){
				pageSizeNumber = 60000;
			}
			log.debug("每页页数：",pageSizeNumber);
			// pageNo and pageSize travel to show inside queryParam.toJSONString(), which is how
			// each render returns a different page.
			queryParam.put("pageNo",j);
			queryParam.put("pageSize",pageSizeNumber);
			Map objectMap = new HashMap(5);
			// Chooses which other sources are rendered with this page: downCodeList until lastPage
			// is set, upCodeList afterwards.
			if (lastPage){
				log.debug("数据源code长度:",upCodeList.size());
				objectMap = fetchPageData(excelConfigId, queryParam, upCodeList, dbCode, pageSizeNumber,sheetId);
			}else {
				log.debug("数据源code长度:",downCodeList.size());
				objectMap = fetchPageData(excelConfigId, queryParam, downCodeList, dbCode, pageSizeNumber,sheetId);
			}
			// countPages divides the paged source's total row count by the page size, rounding up.
			long pageCount = (Long) objectMap.get("pageCount");
			log.debug("总数量：",pageCount);
			// The loop ends after this iteration when there is no data or when this is the final
			// page. For example, 150000 rows at 60000 per page gives pageCount 3, so j = 1 and 2
			// continue and j = 3 stops.
			if(pageCount == 0){
				pageSizeLoop = false;
			}
			if(pageCount == j){
				pageSizeLoop = false;
			}
			// 下一页为最后一页
			if (j==pageCount-1 && downCodeList.size()>0){
				lastPage = true;
			}
			// 必须的最后一页
			boolean flag = pageCount==j|| pageCount==0;
			// When the first page is also the last (i still at startKey - 1) and the report has
			// more than one source, the page is rendered again with a null code list, so all
			// sources land in the single sheet.
			if (flag && i==startKey-1 && codeNum>1){
				// 确保每一页都导出
				log.debug("进入最后一页,或者第一次进入的时候页数为0",i);
				objectMap = fetchPageData(excelConfigId, queryParam, null, dbCode, pageSizeNumber,sheetId);
			}
			JSONObject excelObject = (JSONObject) objectMap.get("excelObject");
			name = (String) objectMap.get("name");
			int num = countRows(excelObject);
			rowSum = rowSum + num;
			// 分页数据源每页一个 sheet：有自定义名用名字，否则走默认 sheet+key
			String pageSheetName = OkConvertUtils.isNotEmpty(forcedSheetName)
					? (j == 1 ? forcedSheetName : forcedSheetName + "_" + j) : null;
			writeSheet(excelObject,echartBase,workbook,xssfWorkbook, i+1, style,rowSum,bigDataMode,queryParam,pageSheetName);
			// Empties the page's JSON after writing, so a finished page is not held while the next
			// one loads.
			excelObject.clear();
			System.gc();
			i = i+1;
			j = j+1;
		}
		map.put("name", name);
		// Reports the key after the last page sheet, matching the convention of renderReportSheet.
		map.put("sheetKey", i + 1);
		return map;
	}

	/**
	 * Renders one page of the report and returns pageCount, the cleaned layout as excelObject, and
	 * the display name. The code list picks which data sources show renders alongside the page.
	 */
	public Map<String, Object> fetchPageData(String excelConfigId, JSONObject queryParam,List<String> codeList,String dbCode, int pageSizeNumber, String sheetId) {
		Map map = new HashMap(5);
		log.debug("数据源集合数据::"+codeList);
		/** 带多 sheet 信息渲染：sheetId 指定要渲染的 sheet */
		Result show = jmReportDesignService.show(excelConfigId, queryParam.toJSONString(), codeList, sheetId);
		JSONObject filledInObject = jimuFormService.fillInRender((JimuReport) show.getResult(), queryParam);
		JimuReport jimuReport = (JimuReport) show.getResult();
		jimuReport.setJsonStrJson(filledInObject);
		// 根据这个数据源的总行数计算页数
		long pageCount = countPages(jimuReport, dbCode, pageSizeNumber);
		JSONObject jsonObject = jimuReport.getJsonStrJson();
		JSONObject rowJson = jsonObject.getJSONObject("rows");
		// Removes the non-row keys "-1" and "len", so consumers that count or iterate rows see
		// only real rows.
		if(rowJson.containsKey("-1")){
			rowJson.remove("-1");
		}
		if(rowJson.containsKey("len")){
			rowJson.remove("len");
		}
		String name = jimuReport.getName();
		// Same naming rule as renderReportSheet: a non-default sheet adds "_sheetName".
		if (OkConvertUtils.isNotEmpty(jimuReport.getCurrentSheetId())
				&& !"default".equals(jimuReport.getCurrentSheetId())) {
			name = name + "_" + jimuReport.getCurrentSheetName();
		}
		JSONObject excelObject = jimuReport.getJsonStrJson();
		map.put("pageCount", pageCount);
		map.put("excelObject", excelObject);
		map.put("name", name);
		return map;
	}

	private long countPages(JimuReport jimuReport, String dbCode, int pageSizeNumber) {
		Map dataList = jimuReport.getDataList();
		// A code missing from the data list yields zero pages, which ends the paging loop after
		// one sheet.
		Object data = dataList.get(dbCode);
		long pageCount = 0;
		if(OkConvertUtils.isNotEmpty(data)){
			ReportDbInfo reportDbInfo = (ReportDbInfo) data;
			// Clears the source's row list in place; the row data is already in the layout JSON.
			// Later readers of this ReportDbInfo see an empty list.
			reportDbInfo.getList().clear();
			long count = reportDbInfo.getCount();
			if(count ==0){
				pageCount = 0;
			}else{
				// Rounds up: 120000 rows at 60000 per page gives 2 pages, and 120001 rows gives 2
				// + 1 = 3.
				if(count%pageSizeNumber == 0){
					pageCount = count/pageSizeNumber;
				}else{
					pageCount = count/pageSizeNumber+1;
				}
			}
		}

		return pageCount;
	}

	/**
	 *
	 * 收集数据库的集合信息，从excel里面的数据源中收集
	 * @param excelConfigId
	 * @param sheetId
	 * @return
	 */
	private Map<String, Object> collectDbModels(String excelConfigId, String sheetId) {
		// The report is loaded again here, separately from exportExcel, so this method also works
		// for a single sheet.
		JimuReport report = jmReportDesignService.getById(excelConfigId);
		// Codes stored for the report; only placeholders that name one of these are counted as
		// data sources.
		List list1 = jimuReportDbDao.selectList(excelConfigId);
		List dbcodeList = new ArrayList();
		for(JmReportDb reportDb:(List<JmReportDb>)list1){
			dbcodeList.add(reportDb.getDbCode());
		}

		List list = new ArrayList<>();
		// With a sheet id, the designer sheet's own JSON is scanned; otherwise the report's main
		// JSON is.
		JSONObject jsonObject = OkConvertUtils.isNotEmpty(sheetId)
				? jimuReportSheetService.getSheetJsonStr(report, sheetId) : report.getJsonStrJson();
		JSONObject rowJson = jsonObject.getJSONObject("rows");
		// Numeric ordering, so row "10" comes after row "2". Sources are then collected in
		// top-to-bottom, left-to-right order.
		rowJson = sortRowsByIndex(rowJson);
		for (Iterator rows = rowJson.keySet().iterator(); rows.hasNext();) {
			String row = (String)rows.next();
			// Skips metadata keys and the "-1" row that share the rows object with real row
			// numbers.
			if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row) || "-1".equals(row)) {
				continue;
			}
			int rowint = Integer.parseInt(row);
			if (rowint < 0) {
				continue;
			}
			JSONObject cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
			cellJson = sortRowsByIndex(cellJson);
			for (Iterator cells = cellJson.keySet().iterator(); cells.hasNext(); ) {
				String cell = (String)cells.next();
				if("-1".equals(cell)){
					continue;
				}
				JSONObject cellTextJson = cellJson.getJSONObject(cell);
				Object text = cellTextJson.get("text");
				// A cell refers to a data source when its text contains a "${" or "#{"
				// placeholder.
				boolean flag = (OkConvertUtils.isNotEmpty(text) && (text.toString().contains("#{") || text.toString().contains("${")));
				if(flag){
					String dbcode = text.toString();
					// Removes the placeholder openers and keeps the text before the first dot.
					// "${orders.amount}" becomes "orders", and in "${a.x}+${b.y}" only "a" counts.
					dbcode = dbcode.replace("${","").replace("#{","");
					if(dbcode.contains(".")){
						dbcode = dbcode.substring(0,dbcode.indexOf("."));
					}
					// Keeps each code once, in first-seen order, and only if it is a stored source
					// of this report. fillDbModelMap uses this order to split sources before and
					// after the paged one.
					if(!list.contains(dbcode) && dbcodeList.contains(dbcode)) {
						list.add(dbcode);
					}
				}
			}
		}
		Map map = new HashMap(5);
		//更新方法
		fillDbModelMap(list, excelConfigId, map);

		return map;
	}

	/**
	 * 填充DB的数据源
	 * @param list
	 * @param excelConfigId
	 * @param map
	 */
	public void fillDbModelMap(List<String> list, String excelConfigId, Map<String, Object> map) {
		List dbList = new ArrayList<>();
		int i = 0;
		boolean moredbSource = false;
		/** 分页的code */
		String pageCode = "";
		List upCodeList = new ArrayList<>();
		List downCodeList = new ArrayList<>();
		for(String dbCode:list){
			// Reads the stored record again to get its paging flag and SQL.
			JmReportDb reportDb = jimuReportDbDao.getReportDb(excelConfigId, dbCode);
			if(null==reportDb){
				list.remove(dbCode);
				continue;
			}
			DbModel dbModel = new DbModel();
			dbModel.setCode(dbCode);
			// Order is the position among the kept codes, starting at 0.
			dbModel.setOrder(i);
			// A source whose SQL converts to a stored-procedure call is never treated as paged,
			// even if isPage is "1".
			boolean isCallProcedure = OkConvertUtils.isNotEmpty(JmReportUtil.toJdbcCallSql(reportDb.getDbDynSql()));
			// isPage "1" marks the paged source. If several qualify, pageCode ends up as the last
			// one, while moredbSource stays true.
			if("1".equals(reportDb.getIsPage()) && !isCallProcedure){
                moredbSource = true;
                pageCode = dbCode;
				dbModel.setPage(true);
			}else{
				dbModel.setPage(false);
			}
			// Non-paged sources seen before the paged one go to upCodeList, and those after it go
			// to downCodeList. Order [a, p, b] with p paged gives up [a], down [b], pageCode p.
			if (moredbSource && !Boolean.TRUE.equals(dbModel.getPage())){
				downCodeList.add(dbCode);
            }else if (!moredbSource && !Boolean.TRUE.equals(dbModel.getPage())){
                upCodeList.add(dbCode);
            }
			dbList.add(dbModel);
			dbModel = null;
			i = i+1;
		}
		// exportSheet reads moredbSource as a Boolean and pageCode as a String, so these value
		// types must stay as they are.
		map.put("moredbSource", moredbSource);
		map.put("downCodeList", downCodeList);
		map.put("upCodeList", upCodeList);
		map.put("pageCode", pageCode);
		map.put("dbList", dbList);
	}

	/**
	 * 创建默认的cellstyle
	 * @param workbook
	 * @return
	 */
	private XSSFCellStyle createDefaultCellStyle(SXSSFWorkbook workbook) {
		// Base style used only outside big-data mode: centred both ways, thin borders on all four
		// sides, wrapped text.
		XSSFCellStyle cellStyles = (XSSFCellStyle)workbook.createCellStyle();
		XSSFFont font =  (XSSFFont) workbook.createFont();
		font.setFontName("宋体");
		cellStyles.setFont(font);
		cellStyles.setAlignment(HorizontalAlignment.CENTER);//水平方向
		cellStyles.setVerticalAlignment(VerticalAlignment.CENTER);//垂直方向
		cellStyles.setBorderTop(BorderStyle.THIN);
		cellStyles.setBorderLeft(BorderStyle.THIN);
		cellStyles.setBorderBottom(BorderStyle.THIN);
		cellStyles.setBorderRight(BorderStyle.THIN);
		cellStyles.setWrapText(true);
		return cellStyles;
	}


	/**
	 * 写单个 sheet：样式、单元格、合并、边框、混合元素（图表等），并 flush SXSSF 行。
	 */
	private SXSSFWorkbook writeSheet(JSONObject jsonObject, List echartBaseList,SXSSFWorkbook workbook, XSSFWorkbook xssfWorkbook,Integer sheetKey, Map<String, CellStyle> style,int rowSum,boolean bigDataMode,JSONObject queryParam,String sheetName){
		JSONArray imgList = null;
		JSONArray chartList = null;
		JSONArray barCodeList = null;
		JSONArray qrcodeList = null;
		JSONObject backgroundList = null;
		// Each media list is optional and stays null when absent; the insert steps further down
		// check for null before using one.
		if(jsonObject.containsKey("imgList")){
			imgList = jsonObject.getJSONArray("imgList");
		}
		if(jsonObject.containsKey("chartList")){
			chartList = jsonObject.getJSONArray("chartList");
		}
		if(jsonObject.containsKey("barcodeList")){
			barCodeList = jsonObject.getJSONArray("barcodeList");
		}
		if(jsonObject.containsKey("qrcodeList")){
			qrcodeList = jsonObject.getJSONArray("qrcodeList");
		}
		if(jsonObject.containsKey("background")){
			Object o = jsonObject.get("background");
			// Only an object-valued background is used; any other value leaves no background
			// image.
			if (o instanceof JSONObject){
				backgroundList = jsonObject.getJSONObject("background");
			}
		}
		JSONObject watermarkObject = null;
		if(jsonObject.containsKey("printConfig")){
			Object o = jsonObject.get("printConfig");
			if (o instanceof JSONObject){
				watermarkObject = jsonObject.getJSONObject("printConfig");
			}
		}
		// Charts get their image from the caller's list only when that list is non-empty;
		// otherwise renderChartUrls renders them below.
		if(chartList != null && chartList.size()>0){
			if(echartBaseList != null && echartBaseList.size()>0){
				for(int i=0;i<chartList.size();i++){
					JSONObject chartObject = chartList.getJSONObject(i);
					String layerId = (String) chartObject.get("layer_id");
					List echartBasedata = echartBaseList;
					String echartBase = "";
					for(int j=0;j<echartBasedata.size();j++){
						Map echartBaseMap = (Map)echartBasedata.get(j);
						// The last entry whose id matches the chart's layer_id wins.
						if(((String)echartBaseMap.get("id")).equals(layerId)){
							echartBase = (String)echartBaseMap.get("base64");
						}
					}
					// Expects a data URL such as "data:image/png;base64,XXXX" and stores only the
					// XXXX part as the chart url.
					String[] imgUrlArr = echartBase.split("base64,");
					chartObject.put("url", imgUrlArr[1]);
				}
			}
		}
		// 如果没有传入echartBaseList，此时重新生成条形码和二维码数据
		if (null == echartBaseList){
			if (!CollectionUtils.isEmpty(barCodeList)){
				echartBaseList = buildBarcodeLayers(echartBaseList, barCodeList);
			}
			if (!CollectionUtils.isEmpty(qrcodeList)){
				echartBaseList = buildQrcodeLayers(echartBaseList, qrcodeList);
			}
		}
        // 把没有url的图表渲染好并填充url，后续插入时只消费 url
        if (!CollectionUtils.isEmpty(chartList)) {
            // Fills url only for charts still without one, so charts given by the caller above are
            // not rendered twice.
            renderChartUrls(chartList, queryParam);
        }

		JSONObject rowJson = jsonObject.getJSONObject("rows");
		JSONObject colsJson = jsonObject.getJSONObject("cols");
		// "len" and "-1" are counters and placeholders, not real columns or rows.
		if(colsJson.containsKey("len")){
			colsJson.remove("len");
		}
		if(rowJson.containsKey("-1")){
			rowJson.remove("-1");
		}
		String name = jsonObject.getString("name");

		Object object = jsonObject.get("styles");
		Map mapstyle = new HashMap(5);
		// An array of styles is keyed by position as "0", "1", ...; cells refer to styles by these
		// strings.
		if(object instanceof JSONArray){
			JSONArray styles = jsonObject.getJSONArray("styles");
			// 顺序读取style，把style放到map里面去
			for(int i=0;i<styles.size();i++){
				mapstyle.put(String.valueOf(i),styles.get(i));
			}
		}
		// The object form is read by positions 1 through size, so its keys start at "1".
		if(object instanceof JSONObject){
			JSONObject newObject = (JSONObject) object;
			for (int i=1;i<=newObject.size();i++){
				mapstyle.put(String.valueOf(i),newObject.get(i));
			}
		}
		Sheet sheet = null;
		/** 有自定义 sheet 名时使用，否则按 sheet+key 命名 */
		String exportExcelPattern = jmBaseConfig.getExportExcelPattern();
		String createSheetName = OkConvertUtils.isNotEmpty(sheetName) ? sheetName : ("sheet" + sheetKey);
		if (OkConvertUtils.isEmpty(exportExcelPattern)||"fast".equals(exportExcelPattern)){
            workbook.createSheet(createSheetName);
            // Relies on sheets being created in key order with no gaps, so that sheetKey n is at
            // index n - 1.
            sheet = workbook.getSheetAt(sheetKey - 1);
        }
        if("primary".equals(exportExcelPattern)){
            xssfWorkbook.createSheet(createSheetName);
            sheet = xssfWorkbook.getSheetAt(sheetKey - 1);
        }
		// Column widths and the default row height must be set before rows are written, because
		// later image and code sizing reads them back.
		setColumnWidths(sheet, colsJson);
		// 19.5 pt, which is 26 px at 4/3 px per pt, is the height used for rows without an
		// explicit height.
		sheet.setDefaultRowHeightInPoints(19.5f);

		Map lineStartMap = new HashMap(5);
		Map styleMap = new HashMap(5);
		Map locationMap = new HashMap(5);
		List codeList = new ArrayList();
        // Row numbers restart with every sheet, so heights cached for the previous sheet would
        // point at the wrong rows.
        rowHeightCache.get().clear();

		Map borderColor = new HashMap(5);

		/**收集带有公式的单元格 */
		Map cellExpMap = collectFormulaTexts(rowJson);

		/** 收集带有虚拟单元格*/
		Map virtualMap= new HashMap(5);

		long startTime = System.currentTimeMillis();

		// 单元合并对象
		Map cellMap = new HashMap(5);

		MergeRegionHelper mergeHelper = new MergeRegionHelper();
		// 大数据模式不开启样式映射
		if(!bigDataMode) {
			// Big-data mode skips style creation, so cells there keep the default style.
			createStyles(mapstyle, workbook, style);
		}
		int cellnum=0;
		// The two row writers differ only in row and cell types; the streaming writer also caches
		// each explicit row height.
		if (sheet instanceof SXSSFSheet){
			cellnum = writeStreamingRows(workbook, rowJson, mapstyle, (SXSSFSheet)sheet, lineStartMap, styleMap, locationMap, codeList, cellExpMap, virtualMap, cellMap, sheetKey, style, rowSum, bigDataMode, cellnum, mergeHelper);
		}
		if (sheet instanceof XSSFSheet){
			cellnum = writeRows(xssfWorkbook, rowJson, mapstyle, (XSSFSheet)sheet, lineStartMap, styleMap, locationMap, codeList, cellExpMap, virtualMap, cellMap, sheetKey, style, rowSum, bigDataMode, cellnum, mergeHelper);
		}

		long endTime = System.currentTimeMillis();
		double seconds = (endTime - startTime) / 1000.0;

		// Border passes read rows back with getRow. Outside big-data mode the SXSSF window is
		// unlimited, so every row written above is still in memory.
		if(!bigDataMode) {
			// 给合并的单元格设置边框，xlsx文件支持合并之后对其合并区域赋框线-单独给合并的单元格设置边框
			applyMergeBorders(rowJson, sheet, workbook, mapstyle, cellMap, borderColor, mergeHelper);
		}
	
		if(!bigDataMode) {
			applyBorderColors(sheet,workbook, borderColor);
		}

		// Runs after the cells hold their text, because it reads each marked cell's value to split
		// it on "|".
		drawLineCells(workbook, sheet, lineStartMap, cellMap, styleMap, locationMap);

		// Pictures go in after the rows exist, because their anchors are measured from real row
		// heights and column widths.
		if (imgList != null) {
			// 图片插入Excel中
			addImages(sheet, xssfWorkbook, imgList, cellMap, virtualMap);
		}
		if (chartList != null) {
			// 图表作为png插入excel
			addChartImages(sheet, workbook, chartList, virtualMap, colsJson, rowJson);
		}
		// 条形码作为png插入excel
		if (barCodeList != null) {
			addBarcodeImages(sheet, workbook, barCodeList, echartBaseList, virtualMap);
		}
		// 二维码作为png插入excel
		if (qrcodeList != null) {
			addBarcodeImages(sheet, workbook, qrcodeList, echartBaseList, virtualMap);
		}
		// 插入背景图片
		if (backgroundList != null) {
			addBackgroundImage(sheet, xssfWorkbook, backgroundList);
		}
		//添加生成的二维码、条形码、HTML富文本图片到指定位置
		if(null != codeList && codeList.size()>0){
			// displayConfig 为条形码等的配置
			JSONObject displayConfig = jsonObject.getJSONObject("displayConfig");
			long codeStartTime = System.currentTimeMillis();
			// Codes queued by writeCell are turned into pictures now that every row height is
			// known.
			addCodeImages(sheet, workbook, codeList, cellMap, virtualMap, displayConfig);
			log.info("导出Excel生成二维码/条形码/图片，数量：{}，耗时：{}ms", codeList.size(), System.currentTimeMillis()-codeStartTime);
		}
		if(null != watermarkObject && watermarkObject.size()>0){
			// cellnum is the highest column index written, which sets how many columns the
			// watermark tiles cover.
			addWatermark(workbook,watermarkObject,cellnum);
		}
		//excel冻结功能
		if (jsonObject.containsKey("freeze")){
			String freeze = jsonObject.getString("freeze");
			if(OkConvertUtils.isNotEmpty(freeze)){
				// "C3" splits into letter "C" (everything from the first non-letter is removed)
				// and number "3" (every non-digit is removed).
				String letter = freeze.replaceAll("[^a-zA-Z].*", "");
				String numberStr = freeze.replaceAll("[^0-9]", "");

				// Both parts become zero-based counts of frozen columns and rows; for "C3" the row
				// count is 2.
				int letterNum = ExcelColumn.toColumnNumber(letter) - 1;
				int number = Integer.parseInt(numberStr) - 1;

				if(number > 0){
					// The frozen rows also repeat on every printed page; for "C3" that is "1:2".
					sheet.setRepeatingRows(CellRangeAddress.valueOf("1:" + number));
				}

				// Frozen columns likewise repeat when printing, over columns 0 to letterNum - 1.
				if(letterNum > 0) {
					sheet.setRepeatingColumns(new CellRangeAddress(0, number, 0, letterNum - 1));
				}
				// Freezes the columns left of letterNum and the rows above number, with the scroll
				// position starting right after them.
				sheet.createFreezePane(letterNum,number,letterNum,number);
			}
		}

		try {
			if (sheet instanceof SXSSFSheet){
				// 将缓存中的行数据写入到io中--必写
				((SXSSFSheet)sheet).flushRows();
			}

			//及时释放对象
			rowJson.clear();
			colsJson.clear();
			System.gc();
			return workbook;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 给导出 Excel 添加水印
	 * @param watermarkObject
	 */
	private void addWatermark(SXSSFWorkbook workbook, JSONObject watermarkObject,int cellnum) {
		// The watermark is drawn only when watermarkShow is present and true.
		if(!watermarkObject.containsKey("watermarkShow")){
			return;
		}
		boolean watermarkShow = watermarkObject.getBoolean("watermarkShow");
		if(!watermarkShow){
			return;
		}
		String watermarkText = watermarkObject.getString("watermarkText");
		if(OkConvertUtils.isEmpty(watermarkText)){
			// A missing or blank text falls back to a fixed label.
			watermarkText = "积木报表";
		}
		String watermarkColor = watermarkObject.getString("watermarkColor");
		Integer fontSize = watermarkObject.getInteger("fontsize");
		Integer rotationAngle = watermarkObject.getInteger("rotationAngle");
		if(null == rotationAngle){
			// A missing angle defaults to -45 degrees.
			rotationAngle = -45;
		}

		ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
		BufferedImage image = NumberFormatUtil.createWatermarkImage(watermarkText,fontSize.intValue(),
			 watermarkColor,rotationAngle.intValue());
		try {
			ImageIO.write(image, "png", byteArrayOut);
			// 只处理本次渲染的sheet(最后一个)
			for(int i=workbook.getNumberOfSheets() - 1; i<workbook.getNumberOfSheets(); i++){
				SXSSFSheet sheet = workbook.getSheetAt(i);
				Drawing drawing = sheet.createDrawingPatriarch();
				// Estimates the sheet's height in rows from the first and last row numbers.
				int row = sheet.getFirstRowNum() + sheet.getLastRowNum();
				// Tiles one picture every 15 rows and 15 columns. A last row of 40 and cellnum 20
				// give 3 × 2 = 6 tiles, anchored at rows 0, 15, 30 and columns 0, 15.
				int YCount = (row)/15 +1;
				int XCount = (cellnum)/15 +1;
				// 从左上角开始渲染
				for (int yCount = 0; yCount < YCount; yCount++){
					for(int xCount =0;xCount< XCount; xCount++){
						int xIndexInteger = xCount * 15;
						int yIndexInteger = yCount * 15;
						ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, xIndexInteger, yIndexInteger, xIndexInteger, yIndexInteger);
						// The PNG bytes are added to the workbook once per tile, and resize() then
						// shows each copy at its natural size.
						Picture pic = drawing.createPicture(anchor,workbook.addPicture(byteArrayOut.toByteArray(), Workbook.PICTURE_TYPE_PNG));
						pic.resize();
					}
				}
			}
		}catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	//缓存excel公式的正则表达式
	private final static Pattern excelFormulaPattern = Pattern.compile("^[=][A-Z]{1,2}[^\\u4e00-\\u9fa5]+$");
	private final static int scale = 2;

	/**
	 * 解析得到excel中设计成公式的单元格-收集带公式的表达式
	 * @param rowJson
	 * @return
	 */
	private Map<String, Object> collectFormulaTexts(JSONObject rowJson) {
		// Key "row,col", value the raw cell text.
		Map mergeMap = new HashMap(5);
		for (Iterator rows = rowJson.keySet().iterator(); rows.hasNext();) {
			String row = (String)rows.next();
			// Skips the metadata keys that share the rows object with row numbers.
			if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row) || "height".equals(row)) {
				continue;
			}
			int rowint = Integer.parseInt(row);
			// 行小于0列不执行操作
			if(rowint < 0){
				continue;
			}
			JSONObject cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
			// 按列号排序
			cellJson = sortRowsByIndex(cellJson);
			for (Iterator cells = cellJson.keySet().iterator(); cells.hasNext(); ) {
				String cell = (String)cells.next();
				if("-1".equals(cell)){
					continue;
				}
				JSONObject cellTextJson = cellJson.getJSONObject(cell);
				if(cellTextJson == null || !cellTextJson.containsKey("text")){
					continue;
				}
				String cellText =  cellTextJson.getString("text");
				if(OkConvertUtils.isEmpty(cellText)|| OkConvertUtils.isEmpty(cellText.trim())){
					continue;
				}
				// Checking the first character before running the regex skips most plain cells
				// cheaply.
				boolean excelFormula = cellText.charAt(0)== '=' && excelFormulaPattern.matcher(cellText).matches();
				//判断是否为EXCEL公式 =B1*B2 类型
				if (NumberFormatUtil.containsFunction(DelFlagConstant.FORMULA_FUNCTION,cellText) || excelFormula) {
					// A cell counts as a formula if it names one of the known functions or matches
					// the Excel-style pattern.
					mergeMap.put(row+","+cell, cellText);
				}
			}
		}
		return mergeMap;
	}

	/**
	 * 给指定的单元格加上边框颜色，遍历borderColor【XSSF】
	 * @param sheet
	 * @param workbook
	 * @param borderColor
	 */
	private void applyBorderColors(Sheet sheet, SXSSFWorkbook workbook, Map<String, JSONObject> borderColor) {
		for (String key:borderColor.keySet()) {
			// The stored value is parsed again from its string form, which accepts both JSON
			// objects and maps.
			JSONObject jsonObject = JSONObject.parseObject(String.valueOf(borderColor.get(key)));
			/** 获取坐标信息，并获取坐标的样式 */
			String[] split = key.split(",");
			if (split.length == 4) {
				int startRow = Integer.valueOf(split[0]);
				int endRow = Integer.valueOf(split[1]);
				int startCol = Integer.valueOf(split[2]);
				int endCol = Integer.valueOf(split[3]);
				/** 根据坐标获取row和cell样式重新设置 */
				for (int i = startRow; i < endRow + 1; i++) {
					Row row = sheet.getRow(i);
					for (int j = startCol; j < endCol + 1; j++) {
						try {
							Cell cell = row.getCell(j);
							if (null != cell) {
								// POI cell styles are workbook-level objects, so colouring this
								// style also recolours every other cell that shares it.
								XSSFCellStyle cellStyle = (XSSFCellStyle) cell.getCellStyle();
								Object top = jsonObject.get("top");
								Object left = jsonObject.get("left");
								Object right = jsonObject.get("right");
								Object bottom = jsonObject.get("bottom");

								if (null != top) {
									XSSFColor color = parseBorderColor(top.toString());
									// A colour is set only when it differs from the current one,
									// which avoids rewriting styles that already match.
									if (!Objects.equals(color, cellStyle.getTopBorderXSSFColor())){
										cellStyle.setTopBorderColor(color);
									}
								}
								if (null != left) {
									XSSFColor color = parseBorderColor(left.toString());
									if (!Objects.equals(color,cellStyle.getLeftBorderXSSFColor())){
										cellStyle.setLeftBorderColor(color);
									}
								}
								if (null != right) {
									XSSFColor color = parseBorderColor(right.toString());
									if (!Objects.equals(color,cellStyle.getRightBorderXSSFColor())){
										cellStyle.setRightBorderColor(color);
									}
								}
								if (null != bottom) {
									XSSFColor color = parseBorderColor(bottom.toString());
									if (!Objects.equals(color,cellStyle.getBottomBorderXSSFColor())){
										cellStyle.setBottomBorderColor(color);
									}
								}
								cell.setCellStyle(cellStyle);
							}
						} catch (NullPointerException e) {
							log.debug("单元格为空",e.getMessage());
						}
					}
				}
			}

		}
	}

	/**
	 * 开始写入sheet
	 * @param workbook
	 * @param rowJson
	 * @param mapstyle
	 * @param sheet
	 * @param lineStartMap
	 * @param styleMap
	 * @param locationMap
	 * @param codeList
	 * @param cellExpMap 公式表达式
	 * @param virtualMap 放的是有虚拟单元格的地址
	 * @param cellMap 放的是合并单元格
	 * @param sheetKey
	 * @param style
	 * @param rowSum
	 * @param bigDataMode 是否启用大数据模式，如果启用大数据模式，那么不会加载style
	 * @return
	 */
	private int writeStreamingRows(SXSSFWorkbook workbook, JSONObject rowJson, Map mapstyle, SXSSFSheet sheet, Map<String, String> lineStartMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap, List<Map<String, Object>> codeList, Map<String, Object> cellExpMap, Map<String, Object> virtualMap, Map<String, String> cellMap, Integer sheetKey, Map<String, CellStyle> style, int rowSum,boolean bigDataMode,int cellNum,MergeRegionHelper mergeHelper) {
		// Sorts numerically so rows are created in ascending order. In big-data mode SXSSF refuses
		// to create a row at or above one it has already flushed.
		rowJson = sortRowsByIndex(rowJson);
		for (Iterator rows = rowJson.keySet().iterator(); rows.hasNext();) {
			String row = (String)rows.next();
			if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row)) {
				continue;
			}
			// Negative row numbers are design-time placeholders and never reach the sheet.
			int rowint = Integer.parseInt(row);
			if(rowint < 0){
				continue;
			}
			SXSSFRow rownum = sheet.createRow(Integer.parseInt(row));
			JSONObject cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
			// 按列号排序
			cellJson = sortRowsByIndex(cellJson);
			boolean isTextWarp = false;
			for (Iterator cells = cellJson.keySet().iterator(); cells.hasNext(); ) {
				String cell = (String)cells.next();
				if("-1".equals(cell)){
					continue;
				}
				// Tracks the highest column index in the sheet, which the watermark uses to size
				// its tiling.
				if(Integer.parseInt(cell) > cellNum){
					cellNum = Integer.parseInt(cell);
				}
				JSONObject cellTextJson = cellJson.getJSONObject(cell);
				if (cellTextJson == null) {
					continue;
				}
				SXSSFCell cellnum = rownum.createCell(Integer.parseInt(cell));
				if (cellTextJson.containsKey("style")&&!bigDataMode) {
					String str = cellTextJson.getString("style");
					// 给单元格对象设置cellstyle对象
					cellnum.setCellStyle(styleCache.get().get(str));
					Object cellStyle = mapstyle.get(str);
					/** 获取自动换行信息 */
					if(null != cellStyle) {
						JSONObject json = JSONObject.parseObject(cellStyle.toString());
						if (json.containsKey("textwrap")) {
							isTextWarp = json.getBoolean("textwrap");
						}
					}
				}
				// Big-data mode has no style flags, so every row is left to default height.
				if(bigDataMode){
					isTextWarp = true;
				}
				writeCell(workbook, cellTextJson, row, cell, sheet, cellnum, mapstyle, cellMap, codeList, lineStartMap, cellExpMap, style, styleMap, locationMap, rownum,virtualMap, bigDataMode,mergeHelper);
			}
			// 设置自动高度
			if (!rowJson.getJSONObject(row).containsKey("height")) {
				if (isTextWarp) {
					// -1 clears any explicit height, leaving the row at the sheet default height.
					rownum.setHeight((short) -1);
				}
			}else{
				Integer rowHeight = rowJson.getJSONObject(row).getInteger("height");
				// 转化为pt:px*3/4
				rownum.setHeightInPoints(rowHeight*3/4);
				// Cached because computeAreaEmu may need this height after the row has been
				// flushed and getRow returns null.
				this.rowHeightCache.get().put(rowint,rownum.getHeightInPoints());
			}
		}
		return cellNum;
	}

	/**
	 * 遍历所有行,为了得到部分样式，必须要把每一行的样式都遍历完
	 */
	private int writeRows(XSSFWorkbook workbook, JSONObject rowJson, Map mapstyle, XSSFSheet sheet, Map<String, String> lineStartMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap, List<Map<String, Object>> codeList, Map<String, Object> cellExpMap, Map<String, Object> virtualMap, Map<String, String> cellMap, Integer sheetKey, Map<String, CellStyle> style, int rowSum,boolean bigDataMode,int cellNum,MergeRegionHelper mergeHelper) {
		rowJson = sortRowsByIndex(rowJson);
		boolean styleBool =true;
		for (Iterator rows = rowJson.keySet().iterator(); rows.hasNext();) {
			String row = (String)rows.next();
			if ("cells".equals(row) || "isDrag".equals(row) || "len".equals(row) ) {
				continue;
			}
			int rowint = Integer.parseInt(row);
			if(rowint < 0){
				continue;
			}
			// The plain XSSF sheet keeps every row, so no height cache is kept here.
			XSSFRow rownum = sheet.createRow(Integer.parseInt(row));
			boolean isTextWarp = false;
			JSONObject cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
			// 按列号排序
			cellJson = sortRowsByIndex(cellJson);
			for (Iterator cells = cellJson.keySet().iterator(); cells.hasNext(); ) {
				String cell = (String)cells.next();
				if("-1".equals(cell)){
					continue;
				}
				if(Integer.parseInt(cell) > cellNum){
					cellNum = Integer.parseInt(cell);
				}
				JSONObject cellTextJson = cellJson.getJSONObject(cell);
				// 如果不存在标识，那么所有的内容都是空的
				if (cellTextJson == null) {
					continue;
				}
				XSSFCell cellnum = rownum.createCell(Integer.parseInt(cell));
				if (cellTextJson.containsKey("style")&&!bigDataMode) {
					String str = cellTextJson.getString("style");
					// 给单元格对象设置cellstyle对象
					cellnum.setCellStyle(styleCache.get().get(str));
					Object cellStyle = mapstyle.get(str);
					/** 获取自动换行信息 */
					if(null != cellStyle) {
						JSONObject json = JSONObject.parseObject(cellStyle.toString());
						if (json.containsKey("textwrap")) {
							isTextWarp = json.getBoolean("textwrap");
						}
					}
				}
				writeCell(workbook, cellTextJson, row, cell, sheet, cellnum, mapstyle, cellMap, codeList, lineStartMap, cellExpMap, style, styleMap, locationMap, rownum,virtualMap, bigDataMode,mergeHelper);
			}
			// 设置自动高度
			if (!rowJson.getJSONObject(row).containsKey("height")) {
				// Same row-height rule as the streaming writer: without an explicit height, a
				// wrapped row falls back to the default.
				if (isTextWarp) {
					rownum.setHeight((short) -1);
				}
			}else{
				Integer rowHeight = rowJson.getJSONObject(row).getInteger("height");
				// 转化为pt:px*3/4
				rownum.setHeightInPoints(rowHeight*3/4);
			}
		}
		return cellNum;
	}

	/**
	 * 给cell赋值
	 * @param workbook
	 * @param cellTextJson
	 * @param row
	 * @param cell
	 * @param sheet
	 * @param cellnum
	 * @param mapstyle
	 * @param cellMap
	 * @param codeList
	 * @param lineStartMap
	 * @param cellExpMap
	 * @param style
	 * @param styleMap
	 * @param locationMap
	 * @param rownum
	 * @param virtualMap 虚拟单元格的位置
	 * @param bigDataMode 是否启用大数据模式
	 */
	private void writeCell(Workbook workbook, JSONObject cellTextJson, String row, String cell, Sheet sheet, Cell cellnum, Map mapstyle, Map cellMap, List codeList, Map lineStartMap, Map cellExpMap, Map<String, CellStyle> style, Map styleMap, Map locationMap, Row rownum,Map virtualMap,Boolean bigDataMode, MergeRegionHelper mergeHelper) {

		// 获取merge格式判断起始行和起始列
		JSONArray cellMerge = cellTextJson.getJSONArray("merge");
		// 把虚拟元素放到virtualMap里面去，等到有元素来的时候，直接从这个map里面拿取对应的行号和列号
		if (cellTextJson.containsKey("virtual")) {
			// The first cell seen with a given virtual id keeps it; images, charts and codes with
			// that layer_id are later placed at this "row,col".
			String virtual = cellTextJson.getString("virtual");
			if (virtualMap.get(virtual) == null) {
				virtualMap.put(virtual, row + "," + cell);
			}
		}
		//整个if主要是进行合并单元格处理
		// 如果merge为null或者为空，那么跳过该操作
		if (cellMerge == null || cellMerge.isEmpty()) {
		} else {
			// 合并之后的新的行数和列数
			int merge1 = cellMerge.getIntValue(0);
			int merge2 = cellMerge.getIntValue(1);

			int startRow = Integer.parseInt(row);
			int endRow = merge1 + startRow;
			int startCol = Integer.parseInt(cell);
			int endCol = merge2 + startCol;

			try {
				CellRangeAddress region = new CellRangeAddress(startRow, endRow, startCol, endCol);
				// 使用合并工具类进行合并
				mergeHelper.addMergedRegion(sheet, region);
			} catch (IllegalStateException ex1) {
				log.warn("单元格合并失败，原因重复单元格或者一个单元格不允许重复合并", ex1.getMessage());
			} catch (IllegalArgumentException ex1) {
				log.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", ex1.getMessage());
			}
			// The end cell is recorded even if the merge failed, and later image and border code
			// sizes the region from it.
			cellMap.put(startRow + "," + startCol, endRow + "," + endCol);
		}

		//视图对象
		if (cellTextJson.containsKey("display")) {
			String text1 = cellTextJson.getString("display");
			//如果是条形码、二维码或者图片，则添加到codeList里
			if ("barcode".equals(text1) || "qrcode".equals(text1) || "img".equals(text1)) {
				Map map = new HashMap(5);
				String display = cellTextJson.getString("display");
				String text = cellTextJson.getString("text");
				String cellStyle = cellTextJson.getString("style");
				String rendered = cellTextJson.getString("rendered");
                String barConfig = cellTextJson.getString("config");
				map.put("style", (JSONObject) mapstyle.get(cellStyle));
				map.put("text", text);
				map.put("display", display);
				map.put("row", cellnum.getRowIndex());
				map.put("cell", cellnum.getColumnIndex());
				map.put("layer_id", rendered);
                map.put("config",barConfig);
                map.put("barcodeText",cellTextJson.getString("barcodeText"));
				// measureCell also blanks the cell. Rows below the current one are not created
				// yet, so they add nothing to the measured height.
				map.put("WidthAndHeight", measureCell(sheet, cellMap, cellnum.getRowIndex(), cellnum.getColumnIndex()));
				codeList.add(map);
				// 置空，防止和二维码的显示出现重叠
				cellTextJson.put("text", " ");
			}
		}
		if (cellTextJson.containsKey("text") && !cellTextJson.containsKey("fillForm")) {
			String cellText = cellTextJson.getString("text");
			// 这里的dataText是进行日期格式化的返回的文本
			String dataText ="";
			try {
				// Big-data mode has no date styles, so dates are written as formatted text.
				// Otherwise a parsed Date is written as a real date value, and the style made by
				// createStyles supplies the display format.
				if (bigDataMode){
					dataText = formatDateText(cellTextJson, mapstyle, cellText);
				}else {
					Date date = parseDateCell(cellTextJson, mapstyle, cellText, workbook, cellnum);
					if(null!=date){
						cellnum.setCellValue(date);
						return ;
					}else {
						dataText = cellText;
					}
				}
			} catch (Exception e1) {
				// A parsing failure is printed and the cell goes on as plain text.
				e1.printStackTrace();
			}
			// 记录带斜线表头的单元格位置
			if(OkConvertUtils.isNotEmpty(cellText) && cellText.contains("|")){
				Object lineStart = cellTextJson.get("lineStart");
				if(null != lineStart){
					// 记录lineStart不为null的位置
					lineStartMap.put(row+","+cell,lineStart.toString());
					String cellStyle = cellTextJson.getString("style");
					// 记录单元格样式
					styleMap.put(row+","+cell, (JSONObject) mapstyle.get(cellStyle));
					List list = new ArrayList();
					list.add(row);
					list.add(cell);
					// locationMap is keyed by row only, so a later diagonal cell in the same row
					// replaces an earlier one.
					locationMap.put(row,list);
				}
			}
			String format = "";
			String cellStyle = cellTextJson.getString("style");
			if(OkConvertUtils.isNotEmpty(cellStyle)) {
				JSONObject json = (JSONObject) mapstyle.get(cellStyle);
				if(json.containsKey("format")){
					format = json.getString("format");
				}
			}
			String display = cellTextJson.getString("display");
			// Cells with neither a style format nor a display mode are written as plain text at
			// the end.
			boolean hasOtherProp = OkConvertUtils.isNotEmpty(format)||OkConvertUtils.isNotEmpty(display);
			if(hasOtherProp){
				// A cell is numeric when its format or display names a number function, or when
				// display is exactly "display".
				boolean isSpecialCell = NumberFormatUtil.containsFunction(JmConst.NUMBER_FUNCTION,format) ||
						NumberFormatUtil.containsFunction(JmConst.NUMBER_FUNCTION,display) || "display".equals(display);

				boolean isNumber = false;
				// An empty numeric cell is shown as 0.
				if(OkConvertUtils.isEmpty(cellText) && isSpecialCell){cellText = "0";}
				isNumber= JmReportUtil.isNumericText(cellText);
				if(OkConvertUtils.isNotEmpty(cellText) && isSpecialCell && isNumber ){
					// Normalises the text through BigDecimal, so "1.5E3" becomes "1500" before any
					// formatting.
					BigDecimal big = new BigDecimal(cellText);
					cellText = big.toPlainString();

					Integer decimal = OkConvertUtils.getInt(cellTextJson.get("decimalPlaces"));
					//如果是百分比
					if ("percent".equals(format)) {
						// Percent multiplies by 100 first: "0.256" becomes "25.6", which is then
						// formatted with the cell's decimal places and written as text.
						BigDecimal bigDecimal = new BigDecimal(cellText);
						cellText = bigDecimal.multiply(new BigDecimal(100)).stripTrailingZeros().toPlainString();
						cellnum.setCellValue(JmReportUtil.formatPercent(cellText, decimal));
					}
					//如果是人民币
					else if ("rmb".equals(format)) {
						// Currency formats are written as text with the symbol in front, so Excel
						// sees them as strings, not numbers.
						cellnum.setCellValue("￥" + JmReportUtil.formatNumberText(cellText, decimal));
					}
					//如果是欧元
					else if ("eur".equals(format)) {
						cellnum.setCellValue("€" + JmReportUtil.formatNumberText(cellText, decimal));
					}
					//如果是美元
					else if ("usd".equals(format)) {
						cellnum.setCellValue("$" + JmReportUtil.formatNumberText(cellText, decimal));
					}
					//默认数值类型(千分位+小数点)
					else {
						//是否需要四舍五入
						Boolean noHalfUp = false;
						if(cellTextJson.containsKey("noHalfUp")){
							noHalfUp = cellTextJson.getBoolean("noHalfUp");
						}
						cellText = JmReportUtil.formatNumberWithRounding(cellText, decimal, noHalfUp);
						cellText = cellText.replace(",", "");
						// Excel keeps 15 significant digits, so longer values are written as text.
						// "1234567890123456" (16 digits, no point) stays exact as a string.
						boolean flag2 = (cellText.contains(".") && cellText.length() > 16) || (!cellText.contains(".") && cellText.length() > 15);
						//值太大了，cellnum.setCellValue 会自动使用科学计数法显示，所以应该转成字符串
						if (flag2) {
							cellnum.setCellValue(cellText);
						}else if(bigDataMode){
							// 这里是大数据模式
							BigDecimal bigDecimal = new BigDecimal(cellText);
							// 如果小数位最后是0，那么转成字符展示
							if(cellText.contains(".") && hasTrailingZeroDecimal(bigDecimal.toPlainString())) {
								cellnum.setCellValue(cellText);
							}else {
								cellnum.setCellValue(Double.parseDouble(cellText));
							}
						} else {
							String numberFormat = buildNumberFormat(cellText, format, decimal);
							//度量值excel格式化
							CellStyle cellStyle1 = styleCache.get().get(cellStyle);
							// Applies the number format to a copy of the style for this decimal
							// count, leaving cells that share the base style unchanged.
							applyDecimalFormat(decimal, cellStyle, workbook, cellStyle1, "0" + numberFormat, cellnum);
							cellnum.setCellValue(Double.parseDouble(cellText));
						}
					}
				}else if("richText".equals(format)||"richText".equals(display)){
					// Rich text is written as an empty cell and queued as an HTML image that fills
					// the cell or its merged region.
					cellnum.setCellValue("");
					//解析html内容，生成图片
					if(OkConvertUtils.isNotEmpty(cellText)&& OkConvertUtils.isNotEmpty(cellText.trim())){
						Map map = new HashMap(5);
						map.put("text",RichTextCss.prepareHtml(cellText));
						map.put("display","richText");
						map.put("style",OkConvertUtils.isNotEmpty(cellStyle)?mapstyle.get(cellStyle):null);
						map.put("row", cellnum.getRowIndex());
						map.put("cell", cellnum.getColumnIndex());
						map.put("WidthAndHeight",measureCell(sheet,cellMap,cellnum.getRowIndex(), cellnum.getColumnIndex()));
						codeList.add(map);
					}
				}else if("base64Img".equals(display)){
					// A base64 picture is drawn over the cell and its merge extent.
					addBase64Image(workbook,sheet,cellText,Integer.valueOf(cell),Integer.valueOf(row),cellMerge);
				}else {
					// Falls back to trimmed text; a null text becomes a space and then trims to
					// empty.
					cellnum.setCellValue(OkConvertUtils.isNotEmpty(dataText)?dataText.trim():OkConvertUtils.getString(cellText," ").trim());
				}
			}else {
				cellnum.setCellValue(OkConvertUtils.isNotEmpty(dataText)?dataText.trim():OkConvertUtils.getString(cellText," ").trim());
			}

		}else if(cellTextJson.containsKey("fillForm")){
			/** 补充填报插件-循环渲染填充到excel */
			String str = cellTextJson.getString("style");
			if(OkConvertUtils.isNotEmpty(str)){
				// Both branches hand the cell to FillFormRenderer; the style key is passed only
				// when the cell has one.
				FillFormRenderer.render(cellTextJson, cellnum, bigDataMode, workbook, str, styleCache.get(),apiUrlService, Integer.valueOf(row), Integer.valueOf(cell),cellMerge,sheet);
			}else{//空样式填充
				FillFormRenderer.render(cellTextJson, cellnum, bigDataMode, workbook, null, styleCache.get(),apiUrlService, Integer.valueOf(row), Integer.valueOf(cell),cellMerge,sheet);
			}
		}
	}

	/**
	 * 对日期类型的单元格进行转换
	 * @param cellTextJson
	 * @param mapstyle
	 * @param text
	 * @param workbook
	 * @param cellnum
	 * @return
	 */
	private Date parseDateCell(JSONObject cellTextJson, Map mapstyle, String text, Workbook workbook, Cell cellnum) {
		String cellStyle = cellTextJson.getString("style");
		JSONObject json = (JSONObject) mapstyle.get(cellStyle);
		// Without a style, or with a style that has no date format, the value is not a date.
		if (null == json || cellStyle == null || "null".equals(cellStyle)) {
			return null;
		}
		Object format = json.get("format");
		if (null == format) {
			return null;
		}
		// An empty result means the style's format is not a date format.
		String formatText = NumberFormatUtil.toExcelDateFormat(format.toString());
		if(OkConvertUtils.isEmpty(formatText)){
			return null;
		}
		if(OkConvertUtils.isNotEmpty(text)&& OkConvertUtils.isNotEmpty(text.trim())){
			/** 日期类型需要数据直接处理 注意：由于日期型excel自身数据格式和展示格式不一致，需要单独处理 */
			Date date = NumberFormatUtil.parseDate(text);
			if(null!=date){
				// 毫秒级时间戳要单独处理
				if(text.length()!=13) {
					return date;
				}
			}
			//正则处理长时间
			Pattern p = RegexPatterns.TIMESTAMP_PATTERN;
			Matcher m1 = p.matcher(text);
			// Text that matches the shared timestamp pattern is read as epoch milliseconds.
			if(m1.find()){
				return new Date(Long.valueOf(text));
			}
			//字符串转日期
			try {
				// Last resort is the legacy Date(String) parser; text it cannot read gives null,
				// and the cell is written as text.
				date =new Date(text);
			} catch (IllegalArgumentException e) {
				log.warn("不合法的参数:"+text);
				date = null;
			}
			return date;
		}
		return null;
	}

	/**
	 * 对度量参数进行格式化处理(货币符号-千分号-小数格式)
	 *
	 * @param cellText      传递参数
	 * @param format        是否是货币符号
	 * @param decimalPlaces 保留几位小数
	 * @return
	 */
	private String buildNumberFormat(String cellText, String format, Object decimalPlaces) {
		String str = "";
		// Currency formats get their symbol and thousands grouping first; NumberFormatUtil then
		// adds the decimal part.
		if ("rmb".equals(format)) {
			str = "￥#,##0";
		}
		if ("usd".equals(format)) {
			str = "$#,##0";
		}
		if ("eur".equals(format)) {
			str = "€#,##0";
		}
		str = NumberFormatUtil.buildDecimalFormat(OkConvertUtils.getInt(decimalPlaces), str, cellText);
		return str;
	}

	/**
	 * 判断单元格是否被合并了，cellnum没有被合并的状态，行数是合并之前的行数
	 * @param rownum
	 * @param cellnum
	 * @param mergeMap
	 * @return
	 */
	private boolean isInMergedRegion(Row rownum, Integer cellnum, Map<String, Object> mergeMap) {
		// getCellRefParts returns the sheet, the 1-based row and the column letters, so row index
		// 2, column 1 gives "B3".
		CellReference cellRef = new CellReference(rownum.getRowNum(), cellnum);
		String[] cellRefParts = cellRef.getCellRefParts();
		String cellCoordinate = cellRefParts[1];
		String cellPortrait = cellRefParts[2];
		String portrait = cellPortrait + cellCoordinate;
		for (Map.Entry entry : mergeMap.entrySet()) {
			String mapValue = String.valueOf(entry.getValue());
			// 源合并的数据
			String copyMapValue = mapValue;
			// Splits a formula into tokens: "=SUM(B3,C4)" gives "", "SUM", "B3", "C4". Function
			// names and empty tokens are then dropped, leaving "B3,C4,".
			String[] split = copyMapValue.split("[^A-Z0-9]");
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < split.length; i++) {
				// 如果是函数或者为空，就continue
				boolean notEmptyAndFunction = NumberFormatUtil.containsFunction(JmConst.JIMUREPORT_FUNCTION, split[i]) || OkConvertUtils.isEmpty(split[i]);
				if(notEmptyAndFunction){
					continue;
				}
				 builder.append(split[i]).append(",");
			}
			String endValue = builder.toString();
			String[] newSplit = endValue.split(",");
			// 如果map中的值不存在逗号，说明肯定不存在合并的情况
			if (mapValue.contains(",")) {
				for (int i = 0; i < newSplit.length; i++) {
					if (portrait.equals(newSplit[i])) {
						return true;
					}
				}
			}
			// A range such as "B2:D5" becomes rows 2–5 and columns B–D, and B3 falls inside.
			// Columns are compared as numbers so that "AA" sorts after "Z".
			if (mapValue.contains(":") && newSplit.length == 2) {
				// 存在区域的情况
				String startCoordinates = newSplit[0];
				String endCoordinates = newSplit[1];
				// 剔除数字，得到列字母
				startCoordinates = startCoordinates.replaceAll("[^a-zA-Z].*", "");
				endCoordinates = endCoordinates.replaceAll("[^a-zA-Z].*", "");
				// 获取得到行
				String startLetter = newSplit[0].replaceAll("[^0-9]", "");
				String endLetter = newSplit[1].replaceAll("[^0-9]", "");

				// 列的验证
				int startNum = ExcelColumn.parseColumnNumber(startCoordinates, startCoordinates.length());
				int endNum = ExcelColumn.parseColumnNumber(endCoordinates, endCoordinates.length());
				// 将列号cellPortrait转为数字，统一单位进行范围比较
				int portraitNums = ExcelColumn.parseColumnNumber(cellPortrait, cellPortrait.length());

				// 行和列的范围比较
				if ((Integer.parseInt(startLetter) <= Integer.parseInt(cellCoordinate)) && Integer.parseInt(cellCoordinate) <= Integer.parseInt(endLetter) && startNum <= portraitNums && portraitNums <= endNum) {
					return true;
				}
			}
		}

		return false;

	}


	private void createStyles(Map<String,JSONObject> mapstyle,Workbook workbook,Map<String, CellStyle> style){
		for (Map.Entry m : mapstyle.entrySet()) {
			// Keys already built for this sheet are reused; exportExcel purges numeric keys
			// between designer sheets.
			CellStyle cellStyle = styleCache.get().get(m.getKey());
			if(null!=cellStyle){
				continue;
			}
			JSONObject json = (JSONObject) m.getValue();
			// Null style entries are skipped and leave their key without a POI style.
			if (	json == null || "null".equals(json)){
				continue;
			}
			XSSFCellStyle cellStyles = (XSSFCellStyle) workbook.createCellStyle();
			if (null != json) {
				/*4.1 对齐处理*/
				if (json == null || !json.containsKey("align")) {
					cellStyles.setAlignment(HorizontalAlignment.LEFT);//水平方向
				} else {
					// The design value is upper-cased into the enum name, so "center" becomes
					// CENTER; a value with no matching constant throws.
					String alignment = json.getString("align").toUpperCase();
					cellStyles.setAlignment(HorizontalAlignment.valueOf(alignment));//水平方向
				}
				if (null == json || !json.containsKey("valign")) {
					cellStyles.setVerticalAlignment(VerticalAlignment.valueOf("center".toUpperCase()));//垂直方向
				} else {
					String alignment = json.getString("valign").toUpperCase();
					// VerticalAlignment has no MIDDLE, so "middle" maps to CENTER.
					if ("middle".toUpperCase().equals(alignment)) {
						alignment = "center".toUpperCase();
					}
					cellStyles.setVerticalAlignment(VerticalAlignment.valueOf(alignment));//垂直方向
				}

				/*4.2 背景处理  判断是否是白色*/
				if (null == json || json.containsKey("bgcolor")) {
					String bgcolor = json.getString("bgcolor");
					bgcolor = bgcolor==null?"":bgcolor.trim();
					// White backgrounds in the BG_WHITE list are not filled, which keeps Excel's
					// own grid lines visible.
					if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
						XSSFColor colorByRgb =this.toXssfColor(bgcolor);
						if(OkConvertUtils.isNotEmpty(colorByRgb)){
							cellStyles.setFillForegroundColor(colorByRgb);
							cellStyles.setFillBackgroundColor(colorByRgb);
							// With the pattern's foreground and background set to the same colour,
							// BIG_SPOTS shows as a solid fill.
							cellStyles.setFillPattern(FillPatternType.BIG_SPOTS);
						}
					}
				}
				/*4.3 字体处理 */
				// 如果没有字体相关的属性，那么就不必设置font
				boolean flag = (null != json && json.containsKey("font")) || json.containsKey("underline") || json.containsKey("strike") || json.containsKey("color");
				if (flag) {
					XSSFFont font = (XSSFFont) workbook.createFont();
					JSONObject jsonFont = (JSONObject) json.get("font");
					Object underline = json.get("underline");
					Object strike = json.get("strike");
					// 设置字体类别
					font.setFontName("宋体");
						/*4.3.1 字体处理详细处理*/
					if (null != jsonFont) {
						if (jsonFont.containsKey("name")) {
							font.setFontName(jsonFont.getString("name"));//字体
						}
						if (jsonFont.containsKey("italic")) {
							Boolean iralic = jsonFont.getBoolean("italic");
							font.setItalic(iralic);//斜体
						}
						if (jsonFont.containsKey("size")) {  //字号处理
							// Font size is taken as whole points.
							font.setFontHeightInPoints(jsonFont.getShort("size"));
						}
						if (jsonFont.containsKey("bold")) {
							Boolean blob = jsonFont.getBoolean("bold");
							font.setBold(blob);//加粗
						}
					}
					if (null != underline) {
						if (json.getBoolean("underline")) {
							font.setUnderline(XSSFFont.U_SINGLE);//下划线
						}
					}
					if (null != strike) {
						Boolean strikeBol = json.getBoolean("strike");
						font.setStrikeout(strikeBol);//中划线
					}
					/*4.3.2 颜色处理*/
					if (null != json && json.containsKey("color")) {
						String bgcolor = json.getString("color");
						XSSFColor colorByRgb =this.toXssfColor(bgcolor);
						font.setColor(colorByRgb);//字体颜色
					}
					cellStyles.setFont(font);
				}
					/*4.4 边框处理*/
				if (json.containsKey("border")) {//{"top":["thin","#00ff00"]
					JSONObject borJson = json.getJSONObject("border");
					JSONArray right = borJson.getJSONArray("right");
					JSONArray top = borJson.getJSONArray("top");
					JSONArray left = borJson.getJSONArray("left");
					JSONArray bottom = borJson.getJSONArray("bottom");
					if(null!=top&&top.size()>1){
						//处理上框线
						String borderStyle = top.get(0).toString();
						cellStyles.setBorderTop(toBorderStyle(borderStyle));
						XSSFColor color = parseBorderColor(top.get(1).toString());
						cellStyles.setTopBorderColor(color);
					}
					if(null!=bottom && bottom.size()>1){
						//处理下框线
						String borderStyle = bottom.get(0).toString();
						cellStyles.setBorderBottom(toBorderStyle(borderStyle));
						XSSFColor color = parseBorderColor(bottom.get(1).toString());
						cellStyles.setBottomBorderColor(color);
					}
					if(null!=left && left.size()>1){
						//左框线
						String borderStyle = left.get(0).toString();
						cellStyles.setBorderLeft(toBorderStyle(borderStyle));
						XSSFColor color = parseBorderColor(left.get(1).toString());
						cellStyles.setLeftBorderColor(color);
					}
					if(null!=right && right.size()>1){
						//处理右框线
						String borderStyle = right.get(0).toString();
						cellStyles.setBorderRight(toBorderStyle(borderStyle));
						XSSFColor color = parseBorderColor(right.get(1).toString());
						cellStyles.setRightBorderColor(color);
					}
				}
				/* 4.5 设置换行 */
				if (json.containsKey("textwrap")) {
					boolean isTextWarp = json.getBoolean("textwrap");
					cellStyles.setWrapText(isTextWarp);
				} else {
					cellStyles.setWrapText(false);
				}

				/** 4.6 适配日期格式化 */
				if (json.containsKey("format")) {
					// A format that maps to a date pattern sets the data format, which
					// parseDateCell's Date values then use for display.
					String format = json.getString("format");
					String formatText = NumberFormatUtil.toExcelDateFormat(format);
					if (OkConvertUtils.isNotEmpty(formatText)) {
						CreationHelper createHelper = workbook.getCreationHelper();
						cellStyles.setDataFormat(createHelper.createDataFormat().getFormat(formatText));
					}
				}
				// Cached under the same key cells use in their "style" field.
				styleCache.get().put((String)m.getKey(),cellStyles);
			}
		}
		// 统一放入一个自动换行的样式
		XSSFCellStyle cellStyles = (XSSFCellStyle) workbook.createCellStyle();
		cellStyles.setWrapText(true);
		styleCache.get().put("textwrap", cellStyles);
	}


	/**
	 * RGB转XSSFColor
	 * @param bgcolor
	 * @return
	 */
	public XSSFColor toXssfColor(String bgcolor){
		XSSFColor xssfColor = new XSSFColor();
		// The helper turns the design colour into "r,g,b", for example "255,0,0", which becomes
		// the three RGB bytes.
		String rgbColor = JmReportUtil.toRgbColor(bgcolor);
		if(OkConvertUtils.isNotEmpty(rgbColor)){
			String[] split = rgbColor.split(",");
			byte[] arr = {(byte) Integer.parseInt(split[0]), (byte) Integer.parseInt(split[1]), (byte) Integer.parseInt(split[2])};
			xssfColor.setRGB(arr);
		}else{
			// A colour that cannot be read gives an XSSFColor with no RGB set instead of null.
			return xssfColor;
		}
		return xssfColor;
	}
	/**
	 * 设置列宽
	 *
	 * @param sheet
	 * @param colsJson
	 */
	private void setColumnWidths(Sheet sheet, JSONObject colsJson) {
		// 设置的列宽
		sheet.setDefaultColumnWidth(12);
		// Widths are in 1/256-character units: a design width of 100 becomes (int) 100.8 = 100, so
		// 3500 units, about 13.7 characters.
		for (String key : colsJson.keySet()) {
			JSONObject value = (JSONObject) colsJson.get(key);
			sheet.setColumnWidth(Integer.parseInt(key), 35 * (int) (value.getInteger("width") + 0.8));
		}
	}

	/**
	 * 根据图片左上角坐标+宽高，按各行/列自身高宽分配到对应单元格，得到 EMU 级别的锚点。
	 *
	 * @param sheet    当前 sheet
	 * @param rowJson  行配置（可能含自定义 height）
	 * @param row      左上角锚点行
	 * @param col      左上角锚点列
	 * @param widthPx  图片宽（px）
	 * @param heightPx 图片高（px）
	 * @return XSSFClientAnchor（坐标单位=EMU）
	 */
	private XSSFClientAnchor computeImageAnchor(Sheet sheet, JSONObject rowJson, int row, int col, int widthPx, int heightPx) {
		// 起始列、剩余宽度
		int endCol = col;
		int remainWidth = widthPx;
		while (true) {
			// Walks right column by column, subtracting each width, until the rest of the image
			// fits inside one column. 150 px from 64 px columns uses 64 + 64 and ends 22 px into
			// the third column.
			int colPx = Math.max(1, Math.round(sheet.getColumnWidthInPixels(endCol)));
			if (remainWidth <= colPx) {
				break;
			}
			remainWidth -= colPx;
			endCol++;
		}
		// 起始行、剩余高度（与列处理对称）
		float defaultRowPx = sheet.getDefaultRowHeightInPoints() * 4.0f / 3.0f;
		int endRow = row;
		int remainHeight = heightPx;
		while (true) {
			float rowPx = defaultRowPx;
			Row r = sheet.getRow(endRow);
			if (r != null) {
				rowPx = r.getHeightInPoints() * 4.0f / 3.0f;
			} else if (rowJson != null && rowJson.get(String.valueOf(endRow)) instanceof JSONObject) {
				Integer h = rowJson.getJSONObject(String.valueOf(endRow)).getInteger("height");
				if (h != null && h > 0) {
					rowPx = h;
				}
			}
			int rowPxInt = Math.max(1, Math.round(rowPx));
			if (remainHeight <= rowPxInt) {
				break;
			}
			remainHeight -= rowPxInt;
			endRow++;
		}
		// dx/dy：按 px × 9525 换算为 EMU
		return new XSSFClientAnchor(0, 0, remainWidth * 9525, remainHeight * 9525, col, row, endCol, endRow);
	}

	/**
	 * 按数字键排序
	 *
	 * @param rowJson
	 * @return
	 */
	private JSONObject sortRowsByIndex(JSONObject rowJson) {
		List list = new ArrayList<>();
		for (Iterator rowI = rowJson.keySet().iterator(); rowI.hasNext(); ) {
			String row = (String)rowI.next();
			try{
				// Keeps only numeric keys. "isDrag" and "height" fail to parse and are logged and
				// dropped, while "-1" is kept, so callers still skip it.
				if( OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row)  && !"len".equals(row) && !row.equals("cells")) {
					list.add(Integer.parseInt(row));
				}
			}catch (Exception e){
				log.error("数值转换异常");
			}

		}
		//重新排序
		Collections.sort(list);
		// 重新生成JsonObject
		JSONObject rowJsonObject = new JSONObject(true);
		for (Integer integer : (List<Integer>)list) {
			JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(integer));
			rowJsonObject.put(String.valueOf(integer),jsonObject);
			jsonObject = null;
		}
		return rowJsonObject;
	}


	/**
	 * 给合并的单元格设置边框，遍历单元格，如果cell样式是border，并且cell是合并的类型，那么需要给cell设置边框
	 * @param rowJson
	 * @param sheet
	 * @param workbook
	 * @param mapstyle
	 * @param cellMap
	 * @param borderColor
	 */
	private void applyMergeBorders(JSONObject rowJson, Sheet sheet, SXSSFWorkbook workbook, Map mapstyle, Map<String, String> cellMap, Map<String, JSONObject> borderColor,MergeRegionHelper mergeHelper) {
		for (Iterator rowI2 = rowJson.keySet().iterator(); rowI2.hasNext();) {
			String row2 = (String)rowI2.next();
			if ("len".equals(row2) || "cells".equals(row2) || "isDrag".equals(row2) || "height".equals(row2)) {
				continue;
			}
			// Iterates the unsorted rows object; order does not matter, because each merge is
			// handled on its own.
			JSONObject cellJson2 = rowJson.getJSONObject(row2).getJSONObject("cells");
			if(null==cellJson2){
				continue;
			}
			for (Iterator cells2 = cellJson2.keySet().iterator(); cells2.hasNext(); ) {
				String cell2 = (String)cells2.next();
				JSONObject cellTextJson2 = cellJson2.getJSONObject(cell2);
				// 说明单元格不存在，或者不存在单元格合并
				if (cellTextJson2 == null || !cellTextJson2.containsKey("merge")) {
					continue;
				}
				JSONArray cellMerge2 = cellTextJson2.getJSONArray("merge");
				// 如果merge为null或者为空，那么跳过该操作
				if (cellMerge2 == null || cellMerge2.isEmpty()) {
					continue;
				}
				int merge1 = cellMerge2.getIntValue(0);
				int merge2 = cellMerge2.getIntValue(1);
				// 存储上右下左框线颜色
				JSONObject jsonObject = new JSONObject();
				int startRow = Integer.parseInt(row2);
				int endRow = merge1 + startRow;
				int startCol = Integer.parseInt(cell2);
				int endCol = merge2 + startCol;
				CellRangeAddress region = null;
				try {
					region = new CellRangeAddress(startRow, endRow, startCol, endCol);
				} catch (IllegalArgumentException ex1) {
					log.warn("合并之后的行数或者列数不予许小于初始合并的行数和列数", ex1.getMessage());
				}
				if (cellTextJson2.containsKey("style") && (null != region)) {
					String cellStyle = cellTextJson2.getString("style");
					JSONObject json = (JSONObject) mapstyle.get(cellStyle);
					if(null != json){
						if(json.containsKey("border")){
							JSONObject borJson = json.getJSONObject("border");
							borJson.keySet().iterator();
							JSONArray right = borJson.getJSONArray("right");
							JSONArray top = borJson.getJSONArray("top");
							if(null!=top && top.size()>1){
								//处理上框线
								String borderStyle = top.get(0).toString();
								try {
									// Borders must be applied to every cell of the merged region,
									// because Excel draws a merged border from the edge cells, not
									// from the top-left cell alone.
									mergeHelper.setBorderTop(toBorderStyle(borderStyle),region,sheet);
								}catch (Exception ep){
									log.warn("合并失败：{}",ep.getMessage());
								}
								// The colours are collected here and applied in a later pass by
								// applyBorderColors.
								jsonObject.put("top",top.get(1).toString());
							}
							if(null!=right && right.size()>1){
								//处理右框线
								String borderStyle = right.get(0).toString();
								try {
									mergeHelper.setBorderRight(toBorderStyle(borderStyle),region,sheet);
								}catch (Exception ep){
									log.warn("合并失败：{}",ep.getMessage());
								}
								jsonObject.put("right",right.get(1).toString());
							}
							JSONArray left = borJson.getJSONArray("left");
							if(null!=left && left.size()>1){
								//左框线
								String borderStyle = left.get(0).toString();
								try {
									mergeHelper.setBorderLeft(toBorderStyle(borderStyle),region,sheet);
								}catch (Exception ep){
									log.warn("合并失败：{}",ep.getMessage());
								}
								jsonObject.put("left",left.get(1).toString());
							}
							JSONArray bottom = borJson.getJSONArray("bottom");
							if(null!=bottom && bottom.size()>1){
								//处理下框线
								String borderStyle = bottom.get(0).toString();
								try {
									mergeHelper.setBorderBottom(toBorderStyle(borderStyle),region,sheet);
								}catch (Exception ep){
									log.warn("合并失败：{}",ep.getMessage());
								}
								jsonObject.put("bottom",bottom.get(1).toString());
							}
						}
					}
					//存储四边颜色
					String s = startRow + "," + endRow + "," + startCol + "," + endCol;
					// The key "startRow,endRow,startCol,endCol" is the format applyBorderColors
					// expects.
					borderColor.put(s, jsonObject);

					//	如果cell有背景色,合并后也需要设置
					Cell cell = sheet.getRow(Integer.parseInt(row2)).getCell(Integer.parseInt(cell2));
					// The fill is written on the cell's current style object, which other cells
					// with the same style share.
					XSSFCellStyle cellStyle1 = (XSSFCellStyle) cell.getCellStyle();
					if(null != json){
						if (json.containsKey("bgcolor")) {
							String bgcolor = json.getString("bgcolor");
							bgcolor = bgcolor==null?"":bgcolor.trim();
							if (!Arrays.asList(JmConst.BG_WHITE).contains(bgcolor)) {
								XSSFColor colorByRgb =this.toXssfColor(bgcolor);
								if(OkConvertUtils.isNotEmpty(colorByRgb)){
									cellStyle1.setFillForegroundColor(colorByRgb);
									cellStyle1.setFillBackgroundColor(colorByRgb);
									cellStyle1.setFillPattern(FillPatternType.BIG_SPOTS);
								}
							}
						}
					}
					cell.setCellStyle(cellStyle1);
				}

			}
		}
	}

	/**
	 * Returns the text between the first strStart and the first strEnd: ("a[b]c", "[", "]") gives
	 * "b". It returns "" if either marker is missing.
	 */
	public static String substringBetween(String str, String strStart, String strEnd) {
		int strStartIndex = str.indexOf(strStart);
		int strEndIndex = str.indexOf(strEnd);
		if(strStartIndex < 0){
			return "";
		}
		if(strEndIndex < 0){
			return "";
		}
		String result =  str.substring(strStartIndex, strEndIndex).substring(strStart.length());
		return result;
	}

	/**
	 * 将图片写入到excel中
	 * @param sheet
	 * @param workbook
	 * @param imgList
	 * @param virtualMap  把虚拟元素放到virtualMap里面去，等到有元素来的时候，直接从这个map里面拿取对应的行号和列号
	 */
	private void addImages(Sheet sheet, XSSFWorkbook workbook, JSONArray imgList, Map<String,String> cellMap, Map<String, Object> virtualMap) {
		Drawing patriarch = sheet.createDrawingPatriarch();
		HttpURLConnection conn = null;
		try {
			for (int g = 0;g < imgList.size(); g++) {
				int row = 0;
				int col = 0;
				String srcImg = "";
				String width = "";
				String height = "";
				JSONObject chartObject = imgList.getJSONObject(g);
				// Positions come as strings and are overridden by the virtual cell position when
				// the image's layer_id has one.
				col = Integer.valueOf(chartObject.getString("col"));
				row = Integer.valueOf(chartObject.getString("row"));
				width = (String) chartObject.get("width");
				height = (String) chartObject.get("height");
				srcImg =  (String) chartObject.get("src");
				String layerId = chartObject.getString("layer_id");
				Object  colspan =  chartObject.get("colspan");
				Object  rowspan =  chartObject.get("rowspan");
				/** 如果存在虚拟位置，那么需要用虚拟坐标去填充 */
				Object rowAndCol = virtualMap.get(layerId);
				if(null != rowAndCol){
					String[] split = String.valueOf(rowAndCol).split(",");
					row = Integer.parseInt(split[0]);
					col= Integer.parseInt(split[1]);
				}
				/** 兼容高宽带px的情况 */
				if(height.contains("px") && width.contains("px")){
					height = height.substring(0,height.lastIndexOf("px"));
					width = width.substring(0,width.lastIndexOf("px"));
				}
				// Sizes may have a fraction; 120.7 truncates to 120.
				BigDecimal widthBigDecimal = new BigDecimal(width);
				int widthInt = widthBigDecimal.intValue();
				BigDecimal heightBigDecimal = new BigDecimal(height);
				int heightInt = heightBigDecimal.intValue();

				byte[] byteData;
				// 统一捕获非法图片路径/网络异常，跳过该图片继续导出
				try {
					// Uploaded images are read from the upload directory, after URL-decoding the
					// path from "/jmreport/img/" on.
					if (srcImg.contains("/jmreport/img/")) {
						//本系统上传的图片，从上传目录读取
						byteData = readLocalImage(URLDecoder.decode(srcImg.substring(srcImg.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
					} else if (srcImg.contains("http")) {
						//只取公网地址的图片，不访问本机及内网地址
						SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
						URL url = new URL(srcImg);
						if (srcImg.contains("https")) {
							byteData = RequestParamUtil.downloadHttps(srcImg);
						} else {
							conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.setConnectTimeout(50 * 1000);
							InputStream inStream = conn.getInputStream();
							byteData = readStream(inStream);
						}
					} else {
						byteData = readLocalImage(srcImg);
					}
				} catch (Exception e) {
					log.warn("Excel导出图片读取失败，跳过该图片：{}，{}", srcImg, e.getMessage());
					continue;
				}
				// 读取到内容为空，跳过该图片
				if (byteData == null || byteData.length == 0) {
					log.warn("Excel导出图片内容为空，跳过该图片：{}", srcImg);
					continue;
				}

				int n = 0;
				// 如果 cellMap 中有值，那么说明存在合并单元格,需要获取合并的结束位置
				String s = cellMap.get(row + "," + col);

				int i = 0;
				// Explicit spans give the end cell directly: row + rowspan and col + colspan.
				if ((null != colspan) && (null != rowspan)) {
					i = row  + Integer.parseInt(rowspan.toString());
					n = col  + Integer.parseInt(colspan.toString());
				} else {
					if (OkConvertUtils.isNotEmpty(s)) {
						String s1 = s.split(",")[0];
						i = Integer.parseInt(s1);
					} else {
						// Without spans or a merge, the image spans height / 25 rows, so 100 px
						// covers 4 rows. findRowSpanEnd overrides this when it finds an end row.
						i = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
					}
					Integer lastRow = findRowSpanEnd(sheet, row, Integer.parseInt(height));
					if (lastRow > 0) {
						i = lastRow;
					}else{
						i = row+i;
					}
					// One column per 100 px, rounded half up by %.0f: 250 px gives 3 columns.
					n = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
					n = col + n;

				}
				Object isBackendImg = chartObject.get("isBackend");
				// A backend image is attached as a background picture to every sheet currently in
				// the workbook, not to this sheet alone.
				boolean backendImg = (null != isBackendImg) && ((Boolean) isBackendImg);
				if(backendImg){
					//把图片放到excel中
					int pictureIdx = workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_PNG);
					XSSFPictureData xssfPictureData = workbook.getAllPictures().get(pictureIdx);
					try {
						// 1.把每个sheet的图片关系设置出来
						for (int j = 0; j < workbook.getNumberOfSheets(); j++) {
							XSSFSheet xssfSheet = workbook.getSheetAt(j);
							PackagePartName ppn = xssfPictureData.getPackagePart().getPartName();
							String relType = XSSFRelation.IMAGES.getRelation();
							// 2 sheet中添加图片关系
							PackageRelationship pr = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
							// 3 worksheet中添加图片
							xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
						}
					}catch (Exception e){
						// If the background attachment fails, the image is placed as a normal
						// picture instead.
						XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, widthInt, heightInt * 3 / 4, col, row, n, i);
						patriarch.createPicture(anchor,workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_JPEG));
					}
				}else {
					XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, widthInt, heightInt * 3 / 4, col, row, n, i);
					patriarch.createPicture(anchor,workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_JPEG));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取本地上传目录中的图片，去掉/jmreport/img前缀部分
	 * @param srcImg
	 * @return
	 */
	private byte[] readLocalImage(String srcImg) {
		// The prefix is removed with or without its leading slash; what is left is joined to the
		// upload directory.
		if(srcImg.startsWith("/jmreport/img")){
			srcImg = srcImg.replaceFirst("/jmreport/img","");
		}else if(srcImg.startsWith("/jmreport/img".substring(1))){
			srcImg = srcImg.replaceFirst("/jmreport/img".substring(1),"");
		}
		String uploadPath = jimuReportUploadConfig.getPath().getUpload();
		File imageDir = new File(uploadPath+File.separator+srcImg);
		Path basePath = new File(uploadPath+File.separator).toPath().toAbsolutePath().normalize();
		Path imagePath = imageDir.toPath().toAbsolutePath().normalize();
		// A path that leaves the upload directory after normalising "." and ".." is refused with
		// null.
		if (!imagePath.startsWith(basePath)) {
			log.warn("图片路径不在上传目录内：{}", srcImg);
			return null;
		}
		try {
			byte[] fileByte = Files.readAllBytes(imagePath);
			return fileByte;
		} catch (IOException e) {
			// A missing or unreadable file gives null; callers treat null as no image.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 将图片写入到excel背景中
	 * @param sheet
	 * @param workbook
	 * @param backgroungList
	 */
	private void addBackgroundImage(Sheet sheet, XSSFWorkbook workbook, JSONObject backgroungList) {
		String srcImg = backgroungList.getString("path");
		// loadImage handles uploaded, remote and local paths in the same way as cell images.
		byte[] byteData = loadImage(srcImg);

		XSSFPictureData xssfPictureData = null;
		int pictureIdx = 0;
		// addPicture fails on null bytes; that exception ends the method without adding a
		// background.
		try{
			pictureIdx = workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_PNG);
			xssfPictureData = workbook.getAllPictures().get(pictureIdx);
		}catch (NullPointerException e) {
			log.debug("数据为空,{}",e.getMessage());
			return ;
		}

		if(xssfPictureData != null){
			XSSFSheet xssfSheet =  null;
			if(sheet instanceof SXSSFSheet){
				// A streaming sheet is backed by an XSSF sheet of the same name, which holds the
				// package part the picture relationship must be added to.
				xssfSheet = workbook.getSheet(sheet.getSheetName());
			}else{
				xssfSheet = (XSSFSheet)sheet;
			}
			if(xssfSheet != null){
				PackagePartName ppn = xssfPictureData.getPackagePart().getPartName();
				String relType = XSSFRelation.IMAGES.getRelation();
				// 2 sheet中添加背景图片关系
				PackageRelationship pr = xssfSheet.getPackagePart().addRelationship(ppn, TargetMode.INTERNAL, relType, null);
				// 3 worksheet中添加图片
				xssfSheet.getCTWorksheet().addNewPicture().setId(pr.getId());
			}
		}
	}

	/**
	 * 将echarts作为Base64图片写入到excel中
	 * @param sheet
	 * @param workbook
	 * @param chartList
	 * @param virtualMap 把虚拟元素放到virtualMap里面去，等到有元素来的时候，直接从这个map里面拿取对应的行号和列号
	 * @param colsJson 列配置
	 * @param rowJson 行配置
	 */
	private void addChartImages(Sheet sheet, SXSSFWorkbook workbook, JSONArray chartList, Map<String, Object> virtualMap, JSONObject colsJson, JSONObject rowJson) {
		Drawing drawing = sheet.createDrawingPatriarch();
		HttpURLConnection conn = null;
		try {
			for (int g = 0;g < chartList.size(); g++) {
				int row = 0;
				int col = 0;
				String srcImg = "";
				String width = "";
				String height = "";

				JSONObject chartObject = chartList.getJSONObject(g);
				col = Integer.valueOf(chartObject.getString("col"));
				row = Integer.valueOf(chartObject.getString("row"));
				width = String.valueOf(chartObject.get("width"));
				height = String.valueOf(chartObject.get("height"));
				// By now url holds bare base64, either stripped from the caller's data URL or
				// filled by renderChartUrls.
				srcImg = (String) chartObject.get("url");
				String layerId = chartObject.getString("layer_id");
				/** 如果存在虚拟位置，那么需要用虚拟坐标去填充 */
				Object rowAndCol = virtualMap.get(layerId);
				if(null != rowAndCol){
					String[] split = String.valueOf(rowAndCol).split(",");
					row = Integer.parseInt(split[0]);
					col= Integer.parseInt(split[1]);
				}
				if (!OkConvertUtils.isEmpty(srcImg)) {
					byte[] imageByte  = new byte[0];
					imageByte = OkConvertUtils.decodeBase64(srcImg);
					byte[] byteData = imageByte;
					int i = 0;
					//行高度
					float resHeight = Float.parseFloat(height);
					int minRow = row;
					// Counts up to 99 existing rows from the chart's row, subtracting each height.
					// It stops at the first missing row.
					for (int j = minRow; j < minRow+99; j++) {
						//累计已存在的行高度
						Row r = sheet.getRow(j);
						if(r==null){
							break;
						}
						i = i + 1;
						resHeight = resHeight - r.getHeightInPoints();
					}
					Object colspan =  chartObject.get("colspan");
					Object rowspan =  chartObject.get("rowspan");

					int n =0;
					// Spans are used only when both are present and at least one of them is
					// non-zero.
					boolean flag = (null != colspan) && (null != rowspan)  &&(0 != Integer.parseInt(colspan.toString()) || 0 != Integer.parseInt(rowspan.toString()));
					/** 有宽高并且没有配置行列就用宽高计算终点 */
					if(flag || OkConvertUtils.isEmpty(width) || OkConvertUtils.isEmpty(height)) {
						if (flag) {
							i = row  + Integer.parseInt(rowspan.toString());
							n = col  + Integer.parseInt(colspan.toString());
						} else {
							// Without spans, the end row adds the leftover height × 3/4 to the
							// rows counted, and the end column adds one column per 100 px of
							// width.
							i = i + Integer.parseInt(String.format("%.0f", resHeight * 3 / 4));
							n = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
							n = col + n;
						}
						//将图表的实际宽高转换到excel的宽高
						int xWidth = 0;
						// Sums the design widths of the spanned columns, counting 100 px for a
						// column without a width.
						for (int k = col; k < n; k++) {
								Object o = colsJson.get(k);
								//取对应的列所占的长度，求总和
								if(OkConvertUtils.isNotEmpty(o)){
									JSONObject value = (JSONObject) o;
									Object newWidth = value.get("width");
									xWidth += Integer.valueOf(String.valueOf(newWidth));
								} else {
									xWidth += 100;
								}
						}
						if(OkConvertUtils.isNotEmpty(width)){
							if(width.contains(".")){
								width = width.substring(0,width.indexOf("."));
							}
						}
						// The spanned width beyond the chart's width pulls the right edge back. A
						// 300 px span for a 250 px chart leaves 50, which becomes 37 pt after ×
						// 3/4.
						if(xWidth> Integer.parseInt(width)){
							xWidth = xWidth-Integer.parseInt(width);
						}else {
							xWidth = 0;
						}

						xWidth = xWidth * 3 / 4;

						int yHeight = 0;
						// Rows without a design height count as 25 px.
						for (int j = minRow; j < i; j++) {
							Object rowJ = rowJson.get(j);
							//取对应的行所占的长度，求总和
							if(OkConvertUtils.isNotEmpty(rowJ)){
								JSONObject rowObject = (JSONObject) rowJ;
								Object rowHeight = rowObject.get("height");
								if(OkConvertUtils.isNotEmpty(rowHeight)){
									yHeight += Integer.parseInt(rowHeight.toString());
								}else {
									//默认25
									yHeight += 25;
								}
							}else {
								//默认25
								yHeight += 25;
							}
						}
						if(OkConvertUtils.isNotEmpty(height)){
							if(height.contains(".")){
								height = height.substring(0,height.indexOf("."));
							}
						}
						if(yHeight> Integer.parseInt(height)){
							yHeight = yHeight-Integer.parseInt(height);
						}else {
							yHeight = 0;
						}
						yHeight = yHeight * 3 / 4;
						// Negative end offsets, at 12700 EMU per point, move the right and bottom
						// edges back inside the end cell.
						XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, -xWidth*12700, -yHeight*12700, col, row, n, i);
						drawing.createPicture(anchor, workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_JPEG));
					}else{
						// 没有配置起始行列，按各行/列真实高宽算 EMU 起终点
						XSSFClientAnchor anchor = computeImageAnchor(sheet, rowJson, row, col, Math.round(Float.parseFloat(width)), Math.round(Float.parseFloat(height)));
						drawing.createPicture(anchor, workbook.addPicture(byteData, XSSFWorkbook.PICTURE_TYPE_JPEG));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将条形码/二维码作为图片写入excel
	 * @param sheet
	 * @param workbook
	 * @param jsonArray
	 * @param echartBaseList
	 * @param virtualMap 把虚拟元素放到virtualMap里面去，等到有元素来的时候，直接从这个map里面拿取对应的行号和列号
	 */
	private void addBarcodeImages(Sheet sheet, Workbook workbook, JSONArray jsonArray, List echartBaseList, Map<String, Object> virtualMap) {
		Drawing patriarch = sheet.createDrawingPatriarch();
		for (int i = 0;i < jsonArray.size(); i++) {
			JSONObject chartObject = jsonArray.getJSONObject(i);
			int row = 0;
			int col = 0;
			String width = "";
			String height = "";
			col = Integer.valueOf(chartObject.getString("col"));
			row = Integer.valueOf(chartObject.getString("row"));
			width = String.valueOf(chartObject.get("width"));
			height = String.valueOf(chartObject.get("height"));
			String layerId = (String) chartObject.get("layer_id");
			String  baseImg= "";
			/** 如果存在虚拟位置，那么需要用虚拟坐标去填充 */
			Object rowAndCol = virtualMap.get(layerId);
			if(null != rowAndCol){
				String[] split = String.valueOf(rowAndCol).split(",");
				row = Integer.parseInt(split[0]);
				col= Integer.parseInt(split[1]);
			}
			// The last list entry with a matching id wins; the data-URL prefix is removed if
			// present.
			for(int j=0;j<echartBaseList.size();j++){
				Map mapList = (Map)echartBaseList.get(j);
				Object id = mapList.get("id");
				if(layerId.equals(id.toString())){
					baseImg = (String) mapList.get("base64");
				}
			}
			byte[] imageByte  = new byte[0];
			imageByte = OkConvertUtils.decodeBase64(baseImg.replace("data:image/png;base64,", ""));
			byte[] byteData = imageByte;
			int p =0;
			int n = 0;
			float resHeight = Float.parseFloat(height);
			Object colspan =  chartObject.get("colspan");
			Object rowspan =  chartObject.get("rowspan");
			// Explicit spans set the end cell; otherwise it is one row per 25 px and one column
			// per 100 px. 120×60 px gives +1 column (1.2 → 1) and +2 rows (2.4 → 2).
			if ((null != colspan) && (null != rowspan)) {
				n = row  + Integer.parseInt(rowspan.toString());
				p = col  + Integer.parseInt(colspan.toString());
			} else {
				n = row  + Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
				p = col  + Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
			}
			// The end offsets are the width and 3/4 of the height, both parsed as whole numbers.
			XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height)*3/4, col, row, p,n);
			patriarch.createPicture(anchor,workbook.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
		}
	}

	/**
	 * 读取网络流图片
	 * @param inStream
	 * @return
	 * @throws Exception
	 */
	private static byte[] readStream(InputStream inStream) throws Exception {
		// Reads in 1 KB chunks until end of stream, then closes the stream.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while( (len=inStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Walks the sheet's existing rows in order, summing heights from startRow on, and returns the
	 * position where the sum comes within 10 pt of startHeight or passes it. With 20 pt rows,
	 * startRow 2 and 50 pt it returns 3. It returns 0 if neither happens. The position counts
	 * iterated rows, so it equals the row index only when no rows are missing.
	 */
	public Integer findRowSpanEnd(Sheet sheet, Integer startRow, float startHeight) {
		int n = 0;
		Double endHeight = 0D;
		for (Row row : sheet) {
			if (startRow <= n) {
				endHeight = endHeight + row.getHeightInPoints();
			}
			if (endHeight != 0D && (startHeight - endHeight <= 10) && (n) > 0) {
				return n;
			}
			if ((endHeight >= startHeight) && (n) > 0) {
				return n;
			}
			n++;
		}
		return 0;
	}

	/**
	 * Walks the existing cells of startRow from startCol on, summing column widths in pixels. It
	 * returns the column where the sum reaches width or leaves less than 30 px, and 0 otherwise.
	 */
	public Integer findColumnSpanEnd(Sheet sheet, Integer startRow, Integer startCol, float width) {

		float endWidth = 0;
		Row row = sheet.getRow(startRow);
		for (Cell cell : row) {
			if (cell.getColumnIndex() >= startCol) {
				float columnWidthInPixels = sheet.getColumnWidthInPixels(cell.getColumnIndex());
				endWidth = endWidth + columnWidthInPixels;
				if (endWidth >= width) {
					return cell.getColumnIndex();
				}
				float v = width - endWidth;
				if (v < 30) {
					return cell.getColumnIndex();
				}
			}
		}

		return 0;
	}

	/**
	 * 对日期进行格式化
	 * @param cellTextJson
	 * @param mapstyle
	 * @param text
	 * @return
	 */
	public String formatDateText(JSONObject cellTextJson, Map mapstyle, String text) throws Exception {
		String cellStyle = cellTextJson.getString("style");
		JSONObject json = (JSONObject) mapstyle.get(cellStyle);
		if (null == json || cellStyle == null || "null".equals(cellStyle)) {
			return "";
		}
		Object format = json.get("format");
		if (null == format) {
			return "";
		}
		// No date pattern for this format means the value is not a date, and "" tells writeCell to
		// fall back to the raw text.
		SimpleDateFormat format1 = NumberFormatUtil.getDateFormat(format.toString());
		if(null!=format1&& OkConvertUtils.isNotEmpty(text)){
			/** 日期类型需要数据直接处理 注意：由于日期型excel自身数据格式和展示格式不一致，需要单独处理 */
			Date date = NumberFormatUtil.parseDate(text);
			//日期解析成功时按格式输出
			if(null!=date&&text.length()!=13){
				try {
					String dateText = format1.format(date);
					log.debug("日期格式化之后的文本："+dateText);
					return dateText;
				} catch (Exception e) {
					log.debug("日期格式不正确："+e.getMessage());
					return "";
				}

			}
			//处理毫秒级时间戳
			String s = JmReportUtil.formatTimestampText(text, format1);
			if(OkConvertUtils.isNotEmpty(s)){
				return s;
			}
			//字符串转日期
			try {
				// Last resort is the legacy Date(String) parser; failure gives "".
				date =new Date(text);
				s = format1.format(date);
			} catch (IllegalArgumentException e) {
				log.debug("不合法的参数:"+e.getMessage());
				s="";
			}
			return s;
		}
		return "";
	}

	/**
	 * 画出有斜线的表头
	 * @param workbook
	 * @param sheet
	 * @param lineStartMap
	 * @param cellMap
	 * @param styleMap
	 * @param locationMap
	 */
	private void drawLineCells(Workbook workbook, Sheet sheet, Map<String, String> lineStartMap, Map<String, String> cellMap, Map<String, JSONObject> styleMap, Map<String, List<String>> locationMap) {
		Set keySet = locationMap.keySet();
		for (String str : (Set<String>) keySet) {
			List list = locationMap.get(str);
			String rownum = (String) list.get(0);
			String cellnum = (String) list.get(1);
			// The row and column come from locationMap, holding at most one diagonal cell per row.
			Cell cell = sheet.getRow(Integer.parseInt(rownum)).getCell(Integer.parseInt(cellnum));
			//保留原有单元格内容
			String cellValueByCell = NumberFormatUtil.getCellText(cell);
			// Re-checks the written text, since date or number handling may have replaced the
			// original "|" text.
			if(cellValueByCell.contains("|")){
				String line = lineStartMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());
				String merge = cellMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());
				JSONObject styleObject = styleMap.get(cell.getRowIndex() + "," + cell.getColumnIndex());

				Row row = sheet.getRow(Integer.parseInt(rownum));
				// Width in px and height in pt are both scaled by 3/4 after truncating to whole
				// numbers.
				int columnWidthInPixels = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex()) * 3 / 4;
				int heightInPoints = (int) row.getHeightInPoints() * 3 / 4;

				if (OkConvertUtils.isNotEmpty(line)) {
					int width = 0;
					int height = 0;
					int endRow = Integer.parseInt(rownum);
					int endCell = Integer.parseInt(cellnum);
					// For a merged cell, adds the heights of the extra rows and widths of the
					// extra columns, and moves the end cell to the merge end.
					if (OkConvertUtils.isNotEmpty(merge)) {
						String[] split = merge.split(",");
						int i1 = Integer.parseInt(split[0]);
						int i2 = Integer.parseInt(split[1]);
						endRow = i1;
						endCell = i2;
						for (int i = row.getRowNum() + 1; i < i1 + 1; i++) {
							Row row1 = sheet.getRow(i);
							if (row1 != null) {
								height += (int) sheet.getRow(i).getHeightInPoints() * 3 / 4;
							}
						}
						for (int i = cell.getColumnIndex() + 1; i < i2 + 1; i++) {
							width = width + (int) sheet.getColumnWidthInPixels(i) * 3 / 4;
						}
					}
					columnWidthInPixels = columnWidthInPixels + width;
					heightInPoints = heightInPoints + height;
					// 先清除原有的单元格内容
					cell.setCellValue("");
					if (sheet instanceof SXSSFSheet){
						try {
							byte[] image = NumberFormatUtil.createSlashHeaderImage(cellValueByCell,line, columnWidthInPixels, heightInPoints, styleObject);
							Drawing patriarch = sheet.createDrawingPatriarch();
							// Streaming sheets get the header as one rendered picture, inset 1 pt
							// (12700 EMU) on each side across the whole region.
							XSSFClientAnchor anchor = new XSSFClientAnchor(12700, 12700, -12700, -12700, Integer.parseInt(cellnum), Integer.parseInt(rownum), endCell + 1, endRow + 1);
							anchor.setAnchorType(ClientAnchor.AnchorType.MOVE_AND_RESIZE);
							patriarch.createPicture(anchor, workbook.addPicture(image, XSSFWorkbook.PICTURE_TYPE_JPEG));
						}catch (IOException r2){
							r2.printStackTrace();
						}
					}
					if (sheet instanceof XSSFSheet){
						try {
							// Plain XSSF sheets get real line shapes, with the parts laid out as
							// padded text in the cell.
							drawCellLines(cellValueByCell, workbook, sheet, columnWidthInPixels, heightInPoints, line, Integer.parseInt(rownum), Integer.parseInt(cellnum), endRow + 1, endCell + 1,styleObject);
						} catch (Exception r2) {
							r2.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 绘制斜线
	 * @param text
	 * @param workbook
	 * @param sheet
	 * @param width
	 * @param height
	 * @param lineType
	 * @param startRow
	 * @param startCell
	 * @param endRow
	 * @param endCell
	 */
	public static void drawCellLines(String text, Workbook workbook, Sheet sheet, int width, int height, String lineType, int startRow, int startCell, int endRow, int endCell,JSONObject styleObject) {
		// Parts are split on "|"; two parts draw one diagonal and three parts draw two.
		String[] split = text.split("\\|");
		int length = split.length;
		Cell cell = sheet.getRow(startRow).getCell(startCell);
		CellStyle cellStyle = cell.getCellStyle();
		cellStyle.setWrapText(true);
		// Changing the cell's font changes it for every cell that shares the same font index.
		Font fontAt = workbook.getFontAt(cellStyle.getFontIndex());
		fontAt.setFontName("Microsoft YaHei");
		fontAt.setFontHeightInPoints((short) 10);
		CreationHelper helper = workbook.getCreationHelper();
		String color = "";
		if(null!=styleObject&&styleObject.containsKey("color")){
			color = styleObject.getString("color");
		}
		if (lineType.equals("lefttop")) {
			String text1 = buildTopLeftText(split, width, height);
			cell.setCellValue(text1);
			Drawing drawing = sheet.createDrawingPatriarch();
			if (split.length == 2) {
				NumberFormatUtil.drawLine(drawing, drawing.createAnchor(0, 0, 0, 0, startCell, startRow, endCell, endRow), lineType,color);
			} else if (split.length == 3) {
				// For three parts, one line ends height / 2.5 points short of the bottom and the
				// other ends width / 4 points short of the right edge.
				NumberFormatUtil.drawLine(drawing, drawing.createAnchor(0, 0, 0, -(int) (height / 2.5) * 12700, startCell, startRow, endCell, endRow), lineType,color);
				NumberFormatUtil.drawLine(drawing, drawing.createAnchor(0, 0, -width / 4 * 12700, 0, startCell, startRow, endCell, endRow), lineType,color);
			}
		} else {
			String text1 = buildBottomRightText(split, width, height);
			cell.setCellValue(text1);
			// Any type other than "lefttop" uses the bottom-right layout, with one fewer line than
			// there are parts.
			drawLineAnchors(sheet, helper, startCell, startRow, endCell, endRow, height, width, length - 1, lineType,color);
		}
		cellStyle.setFont(fontAt);
		cell.setCellStyle(cellStyle);
	}

	/**
	 * 构建左上角文字
	 * @param split
	 * @param width
	 * @param height
	 * @return
	 */
	public static String buildTopLeftText(String[] split, int width, int height) {
		int length = split.length;
		if (length < 1 && length > 3) {
			return "";
		}
		// Pads with spaces so the parts sit in opposite corners. The base is width / 4 spaces,
		// reduced for longer parts and narrower cells.
		int withEmpty = width / 4;
		// For two parts, width 200 and part "AB": 50 − 4 = 46 spaces, then "AB", then height / 20
		// line breaks, then the first part at the bottom left.
		if (length == 2) {
			withEmpty -= split[1].length() * 2;
			if (width < 150) {
				withEmpty -= split[1].length() * 3;
			}
		} else {
			if (width < 186) {
				withEmpty -= split[2].length() * 2;
			}
			if (width < 160) {
				if (split[2].length() == 2) {
					withEmpty -= split[2].length() * 2;
				} else if (split[2].length() > 2) {
					withEmpty -= split[2].length();
				}
			}
			// For three parts, the third part goes top right; the first and second share the
			// bottom line, separated by more padding.
			withEmpty -= split[2].length() * 2;
			if (split[2].length() > 3) {
				withEmpty -= split[2].length();
			}
		}
		String empty = "";
		StringBuilder emptyBuilder = new StringBuilder();
		for (int i = 0; i < withEmpty; i++) {
				emptyBuilder.append(" ");
			}
			int heightEmpty = height / 20;
			if (length == 2) {
				emptyBuilder.append(split[1]);
			} else {
				emptyBuilder.append(split[2]);
			}
			for (int i = 0; i < heightEmpty; i++) {
				emptyBuilder.append("\n");
			}
			if (length == 2) {
				emptyBuilder.append(split[0]);
			}
			empty = emptyBuilder.toString();

			if (length == 3) {
				emptyBuilder.append(split[0]);
				int newLength = width / 4;
				if (width < 270) {
					newLength = newLength - split[0].length() * 2 - split[1].length() * 2;
				}
				if (width < 160) {
					newLength = newLength - split[0].length() - split[1].length();
				}
				newLength = newLength - split[0].length() - split[1].length();
				if (split[0].length() > 3) {
					newLength -= split[0].length();
				}
				if (split[1].length() > 3) {
					if (width > 270) {
						newLength -= split[1].length() * 2;
					} else {
						newLength -= split[1].length();
					}
				}
				StringBuilder newEmptyBuilder = new StringBuilder();
				for (int j = 0; j < newLength; j++) {
					newEmptyBuilder.append(" ");
				}
				empty = emptyBuilder.toString() + newEmptyBuilder.toString() + split[1];
			}
		return empty;
	}

	/**
	 * 构建右下角文案
	 * @param split
	 * @param width
	 * @param height
	 * @return
	 */
	public static String buildBottomRightText(String[] split,int width,int height){
		int length = split.length;
		if(length<1&&length>3){
			return "";
		}
		// Pads so the first part sits top left and the others bottom right. For two parts, width
		// 120 and "AB": 30 − 4 − 6 = 20 spaces before "AB".
		int withEmpty  = width/4;
		if(length == 2){
			withEmpty-=split[1].length()*2;
			if(width<150){
				withEmpty-=split[1].length()*3;
			}
		}else {
			if(width<240){
				if(split[2].length()>3){
					withEmpty-=split[2].length();
				}
				withEmpty-=split[2].length();
			}
			withEmpty-=split[2].length();
		}
		String empty = "";
		int heightEmpty = height/20;
		StringBuilder emptyBuilder = new StringBuilder();
		emptyBuilder.append(split[0]);
		if(length == 2){
			for(int i = 0; i<heightEmpty;i++){
				emptyBuilder.append("\n");
			}
			for(int i =0;i<withEmpty;i++){
				emptyBuilder.append(" ");
			}
			emptyBuilder.append(split[1]);
		}
		empty = emptyBuilder.toString();
		// For three parts, the second part follows the first on the top line, then line breaks and
		// padding put the third at the bottom right.
		if(length == 3){
			int emptyLength = width/4;
			emptyLength = emptyLength -split[0].length()*2-split[1].length()*2;
			if(width<150){
				emptyLength =  emptyLength -split[0].length()*2-split[1].length()*2;
			}
			if(split[1].length()>2){
				if(width<260){
					emptyLength = emptyLength - split[1].length();
				}
				emptyLength = emptyLength - split[1].length();
			}
			if(split[0].length()>3){
				emptyLength = emptyLength - split[0].length();
			}
			String newEmpty = " ";
			StringBuilder newEmptyBuilder = new StringBuilder();
			for(int j = 0; j < emptyLength; j++) {
				newEmptyBuilder.append(" ");
			}
			emptyBuilder.append(newEmptyBuilder.toString()).append(split[1]);
			for(int j = 0; j < heightEmpty; j++) {
				emptyBuilder.append("\n");
			}
			for(int j = 0; j < emptyLength; j++) {
				emptyBuilder.append(" ");
			}
			empty = emptyBuilder.toString()+ split[2];
		}
		return empty;
	}

	/**
	 * 绘制斜线
	 * @param sheet
	 * @param helper
	 * @param startCell
	 * @param startRow
	 * @param endCell
	 * @param endRow
	 * @param height
	 * @param width
	 * @param num
	 * @param lineType
	 */
	public static void drawLineAnchors(Sheet sheet, CreationHelper helper, int startCell, int startRow, int endCell, int endRow, int height, int width, int num, String lineType,String color) {
		// num is parts minus one. One line runs corner to corner across the whole region.
		if (num == 1) {
			Drawing drawing = sheet.createDrawingPatriarch();
			ClientAnchor anchor = helper.createClientAnchor();
			anchor.setCol1(startCell);
			anchor.setRow1(startRow);
			anchor.setCol2(endCell);
			anchor.setRow2(endRow);
			NumberFormatUtil.drawLine(drawing, anchor, lineType,color);
		} else if (num == 2) {
			Drawing drawing = sheet.createDrawingPatriarch();
			ClientAnchor anchor = helper.createClientAnchor();
			anchor.setCol1(startCell);
			anchor.setRow1(startRow);
			anchor.setCol2(endCell);
			anchor.setRow2(endRow);
			// The first of two lines ends width / 4 points short of the right edge, at 12700 EMU
			// per point.
			anchor.setDx2(-width / 4 * 12700);
			NumberFormatUtil.drawLine(drawing, anchor, lineType,color);
			ClientAnchor anchor1 = helper.createClientAnchor();
			Drawing drawing1 = sheet.createDrawingPatriarch();
			anchor1.setCol1(startCell);
			anchor1.setRow1(startRow);
			anchor1.setCol2(endCell);
			anchor1.setRow2(endRow);
			// The second line starts height / 2.5 points below the top, so the two lines fan out
			// from the same corner.
			anchor1.setDy1((int) (height / 2.5) * 12700);
			NumberFormatUtil.drawLine(drawing1, anchor1, lineType,color);
		}
	}

	/**
	 * 将二维码、条形码、图片和富文本作为image写入excel
	 * @param sheet            sheet
	 * @param codeList
	 * @param virtualMap 把虚拟元素放到virtualMap里面去，等到有元素来的时候，直接从这个map里面拿取对应的行号和列号
	 */
	private void addCodeImages(Sheet sheet, SXSSFWorkbook workbook, List<Map<String, Object>> codeList, Map<String, String> cellMap, Map<String, Object> virtualMap, JSONObject displayConfig) {
		//缓存网络image避免重复请求
		Map httpImgMapCache = new HashMap<>();
		Drawing patriarch = sheet.createDrawingPatriarch();
		for (int i = 0; i < codeList.size(); i++) {
			log.debug("第" + i + "个二维码或者条形码");
			Map<String, Object> stringObjectMap = codeList.get(i);
			int row = 0;
			int col = 0;
			col = Integer.valueOf(stringObjectMap.get("cell").toString());
			row = Integer.valueOf(stringObjectMap.get("row").toString());
			String text = stringObjectMap.get("text").toString();

			String display = stringObjectMap.get("display").toString();
			Map widthAndHeight = (Map) stringObjectMap.get("WidthAndHeight");
			Integer width = (Integer) widthAndHeight.get("width");
			// measureCell gives pixel width and point height; the height is scaled by a further
			// 3/4 here.
			Integer height = ((Integer) widthAndHeight.get("height"))*3/4;
			byte[] codeToFile = null;
			// 默认JPEG
			int  pictureType = XSSFWorkbook.PICTURE_TYPE_JPEG;
			XSSFClientAnchor squareAnchor = null;
			String layerId = (String) stringObjectMap.get("layer_id");
			/** 如果存在虚拟位置，那么需要用虚拟坐标去填充 */
			Object rowAndCol = virtualMap.get(layerId);
			if(null != rowAndCol){
				String[] split = String.valueOf(rowAndCol).split(",");
				row = Integer.parseInt(split[0]);
				col= Integer.parseInt(split[1]);
			}
			if (OkConvertUtils.isNotEmpty(text)&& OkConvertUtils.isNotEmpty(text.trim())) {
				if("img".equals(display)){
					if(httpImgMapCache.containsKey(text)){
						codeToFile = (byte[]) httpImgMapCache.get(text);
					}else{
						codeToFile = loadImage(text);
						httpImgMapCache.put(text,codeToFile);
					}
				}else if ("barcode".equals(display)) {
					// 条形码：按合并区域居中生成，失败时按单元格高度生成
					Object config = stringObjectMap.get("config");
					JSONObject barCodeJson = new JSONObject();
					if (null != config) {
						// The cell's config key selects barcode settings from the sheet's
						// displayConfig.
						Object configValue = displayConfig.get(config.toString());
						if (OkConvertUtils.isNotEmpty(configValue)) {
							barCodeJson = JSONObject.parseObject(configValue.toString());
						}
					}
					//条形码下方显示的文本
					Object barcodeText = stringObjectMap.get("barcodeText");
					if (OkConvertUtils.isNotEmpty(barcodeText)) {
						// A separate barcodeText replaces the caption shown under the bars.
						barCodeJson.put("text", barcodeText.toString());
					}
					// First tries a barcode fitted and centred in the merged region. If that gives
					// no anchor, it falls back to an image sized by the cell height.
					int[] barcodeEnd = findMergeEnd(cellMap, row, col);
					byte[][] barcodeImage = new byte[1][];
					squareAnchor = computeBarcodeAnchor(sheet, row, col, barcodeEnd[0], barcodeEnd[1], text, barCodeJson, barcodeImage);
					if (null != squareAnchor) {
						codeToFile = barcodeImage[0];
					} else {
						codeToFile = CodeImageUtil.createBarcodeImage(text, barCodeJson, height, true);
					}
					pictureType = XSSFWorkbook.PICTURE_TYPE_PNG;
				}else if ("richText".equals(display)){
					// html文本打成图片，铺满整个合并单元格
					codeToFile = renderHtmlImage(sheet, cellMap, row, col, text, (JSONObject) stringObjectMap.get("style"));
				}else {
					int codeWidth = width;
					int codeHeight = height;
					if("qrcode".equals(display)){
						// 二维码：按合并单元格实际占用算出的正方形边长计算锚点
						int[] mergeEnd = findMergeEnd(cellMap, row, col);
						int lastRow = mergeEnd[0];
						int lastCol = mergeEnd[1];
						int[] sidePx = new int[1];
						squareAnchor = computeSquareAnchor(sheet, row, col, lastRow, lastCol, sidePx);
						if(null != squareAnchor){
							// The QR image is rendered at twice the square's side in pixels; the
							// anchor, not the image size, fixes how large it appears.
							codeWidth = sidePx[0] * 2;
							codeHeight = codeWidth;
						}
					}
					codeToFile = CodeImageUtil.createCodeImage(text, display, codeWidth, codeHeight, true);
					pictureType = XSSFWorkbook.PICTURE_TYPE_PNG;
				}
				if(null!=codeToFile){
					String s = cellMap.get(row+","+col);
					// Placement order: the centred anchor, then the merged region up to the cell
					// after its end, then the single cell.
					if (null != squareAnchor) {
						patriarch.createPicture(squareAnchor, workbook.addPicture(codeToFile, pictureType));
					} else if(OkConvertUtils.isNotEmpty(s)){
						String[] split = s.split(",");
						XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row, Integer.parseInt(split[1]) + 1, Integer.parseInt(split[0]) + 1);
						patriarch.createPicture(anchor, workbook.addPicture(codeToFile, pictureType));
					}else{
						XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, width, height, col, row, col + 1, row + 1);
						patriarch.createPicture(anchor, workbook.addPicture(codeToFile, pictureType));
					}
				}
			}
		}
	}

	/**
	 * 计算"正方形且水平+垂直居中"的二维码锚点：
	 * 用合并单元格实际宽高做 EMU 级锚定，再取短边放置正方形、四边居中留白。
	 * @param sheet    当前 sheet
	 * @param firstRow 起始行
	 * @param firstCol 起始列
	 * @param lastRow  结束行
	 * @param lastCol  结束列
	 * @param sidePx   输出参数：正方形边长（px），供生成二维码图片使用
	 * @return 正方形锚点；合并区域无效时返回 null
	 */
	private XSSFClientAnchor computeSquareAnchor(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol, int[] sidePx) {
		// Returns null for an empty or inverted region, and the caller then falls back to
		// cell-based placement.
		long[][] areaEmu = computeAreaEmu(sheet, firstRow, firstCol, lastRow, lastCol);
		if (areaEmu == null) {
			return null;
		}
		long[] colEmu = areaEmu[0];
		long[] rowEmu = areaEmu[1];
		long totalWidth = sumSizes(colEmu);
		long totalHeight = sumSizes(rowEmu);
		// Area sizes become whole pixels at 9525 EMU per pixel. CodeImageUtil returns the side and
		// the padding in pixels.
		int[] square = CodeImageUtil.computeSquare((int) (totalWidth / 9525), (int) (totalHeight / 9525));
		if (square == null) {
			return null;
		}
		long side = square[0] * 9525L;
		long padding = square[1] * 9525L;
		sidePx[0] = square[0];
		// The same padding is used on the left and top, which centres the square.
		return buildAnchor(colEmu, rowEmu, firstRow, firstCol, padding, padding, side, side);
	}

	/**
	 * 计算条形码锚点：按合并区域实际宽高把条形码生成为图片（失败返回 null），
	 * 再按条形码实际像素居中放置。
	 * @param barcodeImage 输出参数：生成的条形码图片
	 * @return 条形码锚点；合并区域无效或生成失败时返回 null
	 */
	private XSSFClientAnchor computeBarcodeAnchor(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol,
			String text, JSONObject barCodeJson, byte[][] barcodeImage) {
		long[][] areaEmu = computeAreaEmu(sheet, firstRow, firstCol, lastRow, lastCol);
		if (areaEmu == null) {
			return null;
		}
		long totalWidth = sumSizes(areaEmu[0]);
		long totalHeight = sumSizes(areaEmu[1]);
		int areaWidthPx = (int) (totalWidth / 9525);
		int areaHeightPx = (int) (totalHeight / 9525);
		int[] displaySize = new int[2];
		// The barcode is generated to fit the area; displaySize receives the size it should be
		// shown at.
		byte[] png = CodeImageUtil.createFittedBarcode(text, barCodeJson, areaWidthPx, areaHeightPx, displaySize);
		if (png == null) {
			return null;
		}
		barcodeImage[0] = png;
		long width = displaySize[0] * 9525L;
		long height = displaySize[1] * 9525L;
		// 按条形码实际像素居中放置
		long x = (totalWidth - width) / 2 / 9525 * 9525;
		long y = (totalHeight - height) / 2 / 9525 * 9525;
		return buildAnchor(areaEmu[0], areaEmu[1], firstRow, firstCol, x, y, width, height);
	}

	/**
	 * 取单元格合并区域的结束行列（非合并单元格返回自身坐标）。
	 * @return {lastRow, lastCol}
	 */
	private int[] findMergeEnd(Map<String, String> cellMap, int row, int col) {
		String merge = cellMap.get(row + "," + col);
		if (OkConvertUtils.isNotEmpty(merge)) {
			String[] split = merge.split(",");
			// cellMap values are "endRow,endCol".
			return new int[]{Integer.parseInt(split[0]), Integer.parseInt(split[1])};
		}
		return new int[]{row, col};
	}

	/**
	 * 收集合并区域内每列宽、每行高（EMU），供锚点计算使用。
	 * @return {colEmu[], rowEmu[]}，区域无效时返回 null
	 */
	private long[][] computeAreaEmu(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
		int colCount = lastCol - firstCol + 1;
		int rowCount = lastRow - firstRow + 1;
		// An end before its start gives no area.
		if (colCount <= 0 || rowCount <= 0) {
			return null;
		}
		long[] colEmu = new long[colCount];
		long[] rowEmu = new long[rowCount];
		for (int i = 0; i < colCount; i++) {
			// Columns convert at 9525 EMU per pixel, so a 64 px column is 609600 EMU.
			colEmu[i] = Math.round(sheet.getColumnWidthInPixels(firstCol + i) * 9525.0f);
		}
		Map recordHeights = this.rowHeightCache.get();
		for (int i = 0; i < rowCount; i++) {
			Row r = sheet.getRow(firstRow + i);
			float points;
			if (r != null) {
				points = r.getHeightInPoints();
			} else {
				// A flushed or missing row uses the height cached by the streaming writer, then
				// the sheet default. 19.5 pt is 247650 EMU at 12700 per point.
				Float recorded = (Float) recordHeights.get(firstRow + i);
				points = (recorded != null) ? recorded : sheet.getDefaultRowHeightInPoints();
			}
			rowEmu[i] = Math.round(points * 12700.0f);
		}
		return new long[][]{colEmu, rowEmu};
	}

	private long sumSizes(long[] sizes) {
		long total = 0;
		for (long size : sizes) {
			total += size;
		}
		return total;
	}

	/** 按区域起止位置在行/列间定位，构造两端均为 EMU 级的锚点。 */
	private XSSFClientAnchor buildAnchor(long[] colEmu, long[] rowEmu, int firstRow, int firstCol,
			long x, long y, long width, long height) {
		// The start and end of each axis are located separately, so either corner can fall inside
		// a different row or column.
		int[] fromCol = locateOffset(colEmu, x, false);
		int[] toCol = locateOffset(colEmu, x + width, true);
		int[] fromRow = locateOffset(rowEmu, y, false);
		int[] toRow = locateOffset(rowEmu, y + height, true);
		return new XSSFClientAnchor(fromCol[1], fromRow[1], toCol[1], toRow[1],
				firstCol + fromCol[0], firstRow + fromRow[0],
				firstCol + toCol[0], firstRow + toRow[0]);
	}

	/**
	 * 把位置定位到某个行/列，返回相对坐标 {行/列索引, 行/列内偏移EMU}。
	 * @param isEnd true=终点定位（落在某格边界时归前一格）；false=起点定位（落在某格边界时归后一格）
	 */
	private int[] locateOffset(long[] sizes, long pos, boolean isEnd) {
		long start = 0;
		for (int i = 0; i < sizes.length; i++) {
			long end = start + sizes[i];
			// Sizes [100, 100] and position 100: as a start it is offset 0 in cell 1; as an end it
			// is offset 100 in cell 0. Past the total, it clamps to the end of the last cell.
			if (isEnd ? (pos <= end) : (pos < end)) {
				return new int[]{i, (int) (pos - start)};
			}
			start = end;
		}
		int last = sizes.length - 1;
		return new int[]{last, (int) sizes[last]};
	}

	/** html 文本打成图片，铺满合并单元格（宽高按整个合并区域） */
	private byte[] renderHtmlImage(Sheet sheet, Map<String, String> cellMap, int row, int col, String html, JSONObject styleJson) {
		int endRow = row;
		int endCol = col;
		String merge = cellMap.get(row + "," + col);
		if (OkConvertUtils.isNotEmpty(merge)) {
			String[] split = merge.split(",");
			endRow = Integer.parseInt(split[0]);
			endCol = Integer.parseInt(split[1]);
		}
		// Width sums the pixel widths of every merged column; height sums row points, using the
		// default height for missing rows.
		int width = 0;
		for (int i = col; i <= endCol; i++) {
			width += (int) sheet.getColumnWidthInPixels(i);
		}
		float heightInPoints = 0;
		for (int i = row; i <= endRow; i++) {
			Row r = sheet.getRow(i);
			heightInPoints += (r != null) ? r.getHeightInPoints() : sheet.getDefaultRowHeightInPoints();
		}
		// 点(pt)转像素(px)：1pt = 4/3 px
		int height = Math.round(heightInPoints * 4f / 3f);
		String bodyCss = RichTextCss.buildBodyCss(styleJson);
		boolean textWrap = styleJson != null && styleJson.getBooleanValue("textwrap");
		Row first = sheet.getRow(row);
		// Auto height applies only to a single-row, wrapped cell whose row exists.
		boolean autoHeight = textWrap && (endRow == row) && (first != null);
		byte[] image = RichTextCss.renderImage(html, width, height, bodyCss, autoHeight, this::loadImage);
		// textwrap：内容高于单元格时，把行高撑满
		if (autoHeight && image != null) {
			int imgHeight = RichTextCss.readImageHeight(image);
			if (imgHeight > height) {
				// A taller image grows the row: 60 px becomes 45 pt.
				first.setHeightInPoints(imgHeight * 3f / 4f);
			}
		}
		return image;
	}

	/**
	 * 根据给定url或者本地目录读取文件
	 * @param srcImg
	 * @return
	 */
	public byte[] loadImage(String srcImg){
		URL  url = null;
		byte[] byteData = null;
		// Only the first image path in the text is used.
		srcImg = JmReportUtil.getFirstImagePath(srcImg);
		if (srcImg.contains("/jmreport/img/")) {
			//本系统上传的图片，从上传目录读取
			return readLocalImage(URLDecoder.decode(srcImg.substring(srcImg.indexOf("/jmreport/img/")), StandardCharsets.UTF_8));
		}
		if (srcImg.contains("http")) {
			try {
				//只取公网地址的图片，不访问本机及内网地址
				SsrfFileTypeFilter.checkSsrfHttpUrl(srcImg);
				url = new URL(srcImg);
				if (srcImg.contains("https")) {
					byteData = RequestParamUtil.downloadHttpsImage(srcImg);
					return byteData;
				}
				HttpURLConnection conn = null;
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(50 * 1000);
				String contentType = conn.getContentType();
				InputStream inStream = conn.getInputStream();
				byte[] httpBytes = readStream(inStream);
				// 响应类型为图片时直接返回，否则校验内容是否为图片
				if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
					return httpBytes;
				}
				if (!RequestParamUtil.isImageData(httpBytes)) {
					return null;
				}
				return httpBytes;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		byteData = readLocalImage(srcImg);
		return byteData;
	}

	/**
	 * 圈定表格，计算单元格的高宽
	 * @param sheet
	 * @param cellMap
	 * @param rownum
	 * @param cellnum
	 * @return
	 */
	public Map<String, Integer> measureCell(Sheet sheet, Map<String, String> cellMap, Integer rownum, Integer cellnum) {
		Map map = new HashMap(5);
		String merge = cellMap.get(rownum + "," + cellnum);
		Row row = sheet.getRow(rownum);
		Cell cell = row.getCell(cellnum);
		// Measuring also blanks the cell, which keeps code or image text from showing under the
		// picture.
		cell.setCellValue("");
		int columnWidthInPixels = (int) cell.getSheet().getColumnWidthInPixels(cell.getColumnIndex());
		int heightInPoints = (int) row.getHeightInPoints();
		int width= 0;
		int height  = 0;
		int endRow = rownum;
		int endCell = cellnum;
		if (OkConvertUtils.isNotEmpty(merge)) {
			String[] split = merge.split(",");
			int i1 = Integer.parseInt(split[0]);
			int i2 = Integer.parseInt(split[1]);
			endRow = i1;
			endCell = i2;
			// Only rows that already exist add height; during row writing, rows below the current
			// one do not exist yet.
			for (int i = row.getRowNum() + 1; i < i1 + 1; i++) {
				Row row1 = sheet.getRow(i);
				if (row1 != null) {
					height = height  + (int) sheet.getRow(i).getHeightInPoints();
				}
			}
			for (int i = cell.getColumnIndex() + 1; i < i2 + 1; i++) {
				width =width +  (int) sheet.getColumnWidthInPixels(i);
			}
		}

		columnWidthInPixels = columnWidthInPixels + width;
		heightInPoints = heightInPoints + height;
		// The width is in pixels and the height in points.
		map.put("width", columnWidthInPixels);
		map.put("height", heightInPoints);
		return map;
	}

	//颜色字符串转XSSFColor[xlsx]
	public XSSFColor parseBorderColor(String bgcolor) {
		XSSFColor colorByRgb = this.toXssfColor(bgcolor);
		return colorByRgb;
	}

	/**
	 * 多个地方存在需要应用decimalPlaces的数字格式的代码，简化操作
	 * decimalStyleCache的key是decimal+","+style,避免重复创建,保存的是style
	 * @param decimalPlaces
	 * @param style  对应cellTextJson的style属性
	 */
	public void applyDecimalFormat(Integer decimalPlaces, String style, Workbook workbook, CellStyle cellStyle, String formart, Cell cell) {
		if (OkConvertUtils.isNotEmpty(decimalPlaces)){
			// Each decimal count and style key gets its own clone, keyed for example "2,5", so
			// applying the format does not change other cells sharing style 5.
			String decStr = decimalPlaces.toString()+","+style ;
			CellStyle cloneStyle = null;
			if (!decimalStyleCache.get().containsKey(decStr)){
				cloneStyle = workbook.createCellStyle();
				cloneStyle.cloneStyleFrom(cellStyle);
				decimalStyleCache.get().put(decStr,cloneStyle);
			}else {
				cloneStyle = decimalStyleCache.get().get(decStr);
			}
			applyDataFormat(workbook, cloneStyle, formart, cell);
		}else{
			// Without a decimal count, the format is set on the shared style itself.
			applyDataFormat(workbook, cellStyle, formart, cell);
		}
	}

	/**
	 * 应用样式，对cell进行格式化
	 * @param workbook
	 * @param cellStyle 为空时不处理
	 * @param format 格式
	 * @param cell
	 */
	public void applyDataFormat(Workbook workbook, CellStyle cellStyle, String format, Cell cell) {
		// No style means nothing to format, and the cell keeps its raw value.
		if(null == cellStyle){
			return;
		}
		DataFormat df = workbook.createDataFormat();
		cellStyle.setDataFormat(df.getFormat(format));
		cell.setCellStyle(cellStyle);
	}

	/**
	 * 统计行数
	 * @param excelObject
	 * @return  统计的行数
	 */
	public Integer countRows(JSONObject excelObject) {
		// Removes the non-row keys before counting, and callers rely on this cleanup as well.
		JSONObject rowJson = excelObject.getJSONObject("rows");
		if(rowJson.containsKey("-1")){
			rowJson.remove("-1");
		}
		if(rowJson.containsKey("len")){
			rowJson.remove("len");
		}
		return rowJson.size();

	}

	/**
	 * base64写入excel
	 * @param workbook
	 * @param sheet
	 * @param base4Image
	 * @param col
	 * @param row
	 * @param merge
	 */
	public void addBase64Image(Workbook workbook, Sheet sheet, String base4Image, int col, int row, JSONArray merge) {
		if(OkConvertUtils.isEmpty(base4Image)){
			return;
		}
		int endCol = col;
		int endRow = row;
		/** 如果存在merge，那么就说明有元素在合并单元格中 */
		if(OkConvertUtils.isNotEmpty(merge)){
			// A merge extends the picture to row + merge[0] and column + merge[1].
			endRow = row+merge.getIntValue(0);
			endCol = col+merge.getIntValue(1);
		}
		// Strips PNG or JPEG data-URL prefixes, so bare base64 and data URLs both decode.
		byte[] codeToFile = OkConvertUtils.decodeBase64(base4Image.replace("data:image/png;base64,", "").replace("data:image/jpeg;base64,",""));
		Drawing patriarch = sheet.createDrawingPatriarch();
		// The end cell is exclusive, so the picture covers the whole cell or merged region.
		XSSFClientAnchor anchor = new XSSFClientAnchor(0, 0, 0, 0, col, row, endCol + 1, endRow + 1);
		patriarch.createPicture(anchor, workbook.addPicture(codeToFile, XSSFWorkbook.PICTURE_TYPE_JPEG));
	}



	/**
	 * 默认的边框样式
	 * @param borderStyle
	 * @return
	 */
	private BorderStyle toBorderStyle(String borderStyle) {
		if("thin".equals(borderStyle)){
			return BorderStyle.THIN;
		}
		if("medium".equals(borderStyle)){
			return BorderStyle.MEDIUM;
		}
		if("thick".equals(borderStyle)){
			return BorderStyle.THICK;
		}
		if("dashed".equals(borderStyle)){
			return BorderStyle.DASHED;
		}
		if("dotted".equals(borderStyle)){
			return BorderStyle.DOTTED;
		}
		// Any unrecognised style name is drawn as a thin border.
		return BorderStyle.THIN;
	}

	/**
	 * 仅处理正确的数字情况，判断数字的小数点后面最后一位是否是0
	 * @param numberStr
	 * @return true:说明保留了末尾为0的小数
	 */
	private static boolean hasTrailingZeroDecimal(String numberStr) {
		// 1. 查找小数点的位置
		int dotIndex = numberStr.indexOf('.');
		// "12.50" gives true; "12.5", "12" and "12." give false.
		if (dotIndex == -1) {
			return false; // 没有小数部分
		}

		// 2. 获取小数部分
		String decimalPart = numberStr.substring(dotIndex + 1);
		if (decimalPart.isEmpty()) {
			return false; // 小数部分为空（如"123."）
		}

		// 3. 检查最后一个字符是否为0
		char lastChar = decimalPart.charAt(decimalPart.length() - 1);
		return lastChar == '0';
	}

	private List buildBarcodeLayers(List echartBaseList,JSONArray barCodeArray) {
		// A null or empty list is replaced, so the returned list is never null.
		if(CollectionUtils.isEmpty(echartBaseList)){
			echartBaseList = new ArrayList<>();
		}
		for(int i=0;i<barCodeArray.size();i++){
			JSONObject jsonObject = barCodeArray.getJSONObject(i);
			if (null != jsonObject){
				Object jsonString = jsonObject.get("jsonString");
				if(null!=jsonString){
					String layerId = jsonObject.getString("layer_id");
					JSONObject layer = new JSONObject();
					JSONObject jsonStrObject = JSONObject.parseObject(jsonString.toString());
					// The container size becomes the barcode's width and height before it is
					// generated.
					Integer containerHeight = jsonStrObject.getInteger("containerHeight");
					Integer containerWidth = jsonStrObject.getInteger("containerWidth");
					jsonStrObject.put("width",containerWidth);
					jsonStrObject.put("height",containerHeight);
					byte[] barcodeContents = CodeImageUtil.createBarcode(jsonStrObject.getString("barcodeContent"), jsonStrObject, containerHeight);
					// Stored as bare base64 under the layer's id, the form addBarcodeImages looks
					// up.
					String base64 = Base64.getEncoder().encodeToString(barcodeContents);
					layer.put("id",layerId);
					layer.put("base64",base64);
					echartBaseList.add(layer);
				}
			}
		}
		return echartBaseList;
	}

    /**
     * 按二维码宽高中的较小值重新生成二维码图片，以base64放入列表
     */
    private List buildQrcodeLayers(List echartBaseList, JSONArray qrcodeList) {
		if(CollectionUtils.isEmpty(echartBaseList)){
			echartBaseList = new ArrayList<>();
		}
		for(int i=0;i<qrcodeList.size();i++){
			JSONObject jsonObject = qrcodeList.getJSONObject(i);
			if (null != jsonObject){
				Object jsonString = jsonObject.get("jsonString");
				if(null!=jsonString){
					String layerId = jsonObject.getString("layer_id");
					JSONObject layer = new JSONObject();
					JSONObject jsonStrObject = JSONObject.parseObject(jsonString.toString());
                    int width = jsonStrObject.getInteger("width");
                    int height = jsonStrObject.getInteger("height");
                    float widthPt = 0F;
                    String text = jsonStrObject.getString("text");
                    // The QR code is square, using the smaller of width and height: 120×80 gives
                    // 80×80.
                    if(width > height){
                        width = height;
                    }
                    widthPt = width;
                    byte[] codeToFile = CodeImageUtil.createCode(text, "qrcode", (int)widthPt, (int)widthPt);
                    String base64 = Base64.getEncoder().encodeToString(codeToFile);
					layer.put("id",layerId);
					layer.put("base64",base64);
					echartBaseList.add(layer);
				}
			}
		}
		return echartBaseList;
    }

	/**
	 * 遍历 chartList，对没有 url 的图表调用 ECharts 渲染，
	 * 把渲染结果的 base64 填充到 chart.url；若 url 已有值则跳过。
	 *
	 * @param chartList 含 url/width/height/config/extData/backgroud 的图表数组
	 * @param queryParam 渲染时使用的查询参数
	 */
    private JSONArray renderChartUrls(JSONArray chartList, JSONObject queryParam) {
        for (int i = 0; i < chartList.size(); i++) {
            JSONObject jsonObject = chartList.getJSONObject(i);
            if (null != jsonObject) {
                String url = jsonObject.getString("url");
                // Charts that already have a url are left as they are; the others are rendered
                // with the current query parameters.
                if (OkConvertUtils.isEmpty(url)) {
                    Integer width = jsonObject.getInteger("width");
                    Integer height = jsonObject.getInteger("height");
                    JSONObject config = jsonObject.getJSONObject("config");
                    JSONObject extData = jsonObject.getJSONObject("extData");
                    JSONObject backgroud = jsonObject.getJSONObject("backgroud");
                    JimuEchartsRenderParams renderParams = new JimuEchartsRenderParams();
                    renderParams.setBackground(backgroud);
                    renderParams.setConfig(config);
                    renderParams.setDataConfig(extData);
                    renderParams.setWidth(width);
                    renderParams.setHeight(height);
                    renderParams.setQueryParam(queryParam);
                    String base64 = jimuEchartsRender.render(renderParams);
                    // The rendered base64 is written into the chart entry itself, so
                    // addChartImages reads it from url.
                    jsonObject.put("url", base64);
                }
            }
        }
		return chartList;
	}

}
