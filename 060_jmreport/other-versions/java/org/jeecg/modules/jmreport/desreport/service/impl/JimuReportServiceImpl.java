/*
 * Serves report data and Excel import and export for reports whose layout is stored as a JSON
 * design. getDataById loads every dataset of a report, merges request parameters with the
 * dataset's stored defaults, binds them into the dataset's SQL or API URL, and runs the query
 * against either the default mapper or a named dynamic data source, returning rows keyed by
 * dataset code. exportAllExcel goes through buildExportWorkbook. That method queries each dataset
 * and substitutes one-row results straight into the template. It then renders either the bare
 * template with buildReportSheet or a data-filled sheet with buildDbSheet and writeGroupedCells.
 * importExcel turns the first sheet of an uploaded workbook into a rows and styles map. POI cell
 * styles created during export are shared per workbook through cellStyleCache.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.RegionUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.mapper.JimuReportMapper;
import org.jeecg.modules.jmreport.desreport.mapper.JmReportDbFieldMapper;
import org.jeecg.modules.jmreport.desreport.mapper.JmReportDbMapper;
import org.jeecg.modules.jmreport.desreport.mapper.JmReportDbParamMapper;
import org.jeecg.modules.jmreport.desreport.model.MergedResult;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.dyndb.DbSourceCache;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.PageSqlBuilder;
import org.jeecg.modules.jmreport.dyndb.vo.DbSourceInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import sun.misc.BASE64Decoder;

/**
 * Registered under an explicit bean name; as a MyBatis-Plus ServiceImpl its baseMapper is also a
 * JimuReportMapper, which queryReportParam uses.
 */
@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl extends ServiceImpl<JimuReportMapper, JimuReport> implements IJimuReportService {
    /**
     * Reads dataset rows by jimu_report_id and also runs ad-hoc SQL through selectListBySql and
     * selectPageBySql against the default database.
     */
    @Autowired
    private JmReportDbMapper reportDbMapper;
    /**
     * Dataset parameters are linked to their dataset through jimu_report_head_id, which holds the
     * dataset id rather than the report id.
     */
    @Autowired
    private JmReportDbParamMapper paramMapper;
    @Autowired
    private JimuReportMapper jimuReportMapper;
    /**
     * Dataset fields are linked through jimu_report_db_id; used here only when copying a report.
     */
    @Autowired
    private JmReportDbFieldMapper jmReportDbFieldMapper;

    // Style indexes by style id, per workbook: a style object refers back to its workbook, which
    // would then never leave the weak map.
    private final Map<XSSFWorkbook, Map<String, Short>> cellStyleCache = Collections.synchronizedMap(new WeakHashMap<XSSFWorkbook, Map<String, Short>>());

    /**
     * 查询报表各数据集的数据
     *
     * @param jimuReportId 报表id
     * @param params       前端传递的参数
     * @param onlyPageData 是否只查询分页数据集
     * @return 数据集编码对应的数据
     */
    @Override
    public Map<String, Object> getDataById(String jimuReportId, JSONObject params, boolean onlyPageData) {
        // The design JSON is read only for its grouping field, which is taken only when both the
        // groupField and isGroup keys are present; the value of isGroup itself is not checked.
        JimuReport design = jimuReportMapper.selectById(jimuReportId);
        String groupField = "";
        if (design != null) {
            JSONObject jsonObj = JSONObject.parseObject(design.getJsonStr());
            if (jsonObj != null && jsonObj.containsKey("groupField") && jsonObj.containsKey("isGroup")) {
                groupField = jsonObj.getString("groupField");
            }
        }

        List<JmReportDb> dbList = reportDbMapper.selectList(new QueryWrapper<JmReportDb>().eq("jimu_report_id", jimuReportId));

        Map<String, Object> mapResult = new HashMap<String, Object>();
        // Returning the empty map early means the caller gets {} for a report without datasets
        // rather than null.
        if (dbList == null) {
            return mapResult;
        }

        // Any non-empty printAll value switches every dataset to a full, unpaged result without
        // total counts.
        String printAll = params.getString("printAll");
        for (JmReportDb db : dbList) {
            // With onlyPageData set, datasets whose isPage is anything but "1" (including null)
            // are skipped entirely.
            if (onlyPageData && !"1".equals(db.getIsPage())) {
                continue;
            }
            String db_dyn_sql = db.getDbDynSql();
            String newUrl = db.getApiUrl();
            // Holds this dataset's stored default parameters; the API branch below reuses and
            // extends the same object within the same loop pass.
            JSONObject newestParameter = new JSONObject();
            if (StringUtils.isNotEmpty(db_dyn_sql)) {
                // Stored defaults are loaded only when the SQL contains a lowercase "where";
                // otherwise only the request parameters are available for binding.
                if (db_dyn_sql.contains("where")) {
                    QueryWrapper<JmReportDbParam> paramQueryWrapper = new QueryWrapper<JmReportDbParam>().eq("jimu_report_head_id", db.getId());
                    List<JmReportDbParam> reportParams = paramMapper.selectList(paramQueryWrapper);

                    if (CollectionUtils.isNotEmpty(reportParams)) {
                        for (JmReportDbParam reportParam : reportParams)
                            newestParameter.put(reportParam.getParamName(), reportParam.getParamValue());
                    }
                }

                //如果报表sql里面定义的参数和前端传递过来的一样，则用前端传递过来的参数替换报表的默认参数值
                JSONObject newParam = new JSONObject();
                // Dropping overridden defaults and then adding request values and the remaining
                // defaults makes the request win: request {name:"a"} with defaults {name:"x",
                // age:"1"} gives {name:"a", age:"1"}.
                for (String key : params.keySet()) {
                    if (newestParameter.containsKey(key)) {
                        newestParameter.remove(key);
                    }
                }

                //把自定义sql的参数和前端传递过来的参数合并
                newParam.putAll(params);
                newParam.putAll(newestParameter);

                //替换${***}参数
                Map<String, String> values = new HashMap<String, String>();
                // Every value is stringified and null or empty becomes "", so an unset parameter
                // still binds as an empty string instead of leaving its placeholder in the SQL.
                for (String key : newParam.keySet()) {
                    String value = newParam.getString(key);
                    //如果value值为空，则用空字符串替换
                    if (StringUtils.isEmpty(value)) value = "";
                    values.put(key, value);
                }
                Map<String, Object> sqlParamsMap = new HashMap<String, Object>();
                // Named-parameter style depends on the dataset: ":name" for a dynamic data source,
                // "#{sqlParamsMap.name}" for the default mapper; sqlParamsMap is filled with the
                // values to bind.
                db_dyn_sql = bindSqlParams(db_dyn_sql, values, sqlParamsMap, StringUtils.isNotEmpty(db.getDbSource()));

                // Grouped reports need rows ordered by the group field so that equal values end up
                // adjacent for later merging.
                if (StringUtils.isNotEmpty(groupField)) {
                    //分组功能
                    String orderBy = "order by";
                    // The check is case-sensitive, so only a lowercase "order by" is extended;
                    // otherwise a new clause is appended.
                    if (!db_dyn_sql.contains(orderBy)) {
                        db_dyn_sql = db_dyn_sql + " " + orderBy + " " + groupField;
                    } else {
                        String orderBys = db_dyn_sql.substring(db_dyn_sql.indexOf(orderBy) + orderBy.length());
                        orderBys = orderBys + "," + groupField;
                        db_dyn_sql = db_dyn_sql.substring(0, db_dyn_sql.indexOf(" " + orderBy + " ")) + " " + orderBy + " " + orderBys;
                    }
                }
                // Looked up before the branch, but only its database type is used, when building
                // dialect-specific paging SQL.
                DbSourceInfo dbSourceInfo = DbSourceCache.getDbSourceInfo(db.getDbSource());
                // Paging defaults to page 1 with 10 rows when the request gives no pageNo or
                // pageSize.
                Integer pageSize2 = oConvertUtils.getInt(params.get("pageSize"), 10);
                Integer pageNo2 = oConvertUtils.getInt(params.get("pageNo"), 1);
                String countDbDynSql = db_dyn_sql;
                if (StringUtils.isNotEmpty(db.getDbSource())) {
                    // In print-all mode on a data source, the result is stored under the dataset's
                    // display name (dbChName), whereas every other branch keys results by dbCode.
                    if (StringUtils.isNotEmpty(printAll)) {
                        //报表配置多数据源打印全部数据
                        String dbChName = db.getDbChName();
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        List<Map<String, Object>> list = DynamicDbUtil.queryList(db.getDbSource(), countDbDynSql, sqlParamsMap);
                        dataMap.put("list", list);
                        mapResult.put(dbChName, dataMap);
                    } else {
                        // A non-paged dataset, or SQL containing "count", is forced to page 1;
                        // pageNo2 is only read by the paged query below.
                        if ("0".equals(db.getIsPage()) || db_dyn_sql.contains("count") || StringUtils.isEmpty(db.getIsPage())) {
                            pageNo2 = 1;
                        }
                        // Wrapping the query as a subselect lets queryCount count any SQL; the
                        // returned map supplies the total and count entries.
                        String dbCountSt = "select * from (" + db_dyn_sql + ") jeecg_rp_temp  where 1=1";
                        Map countObj = (Map) DynamicDbUtil.queryCount(db.getDbSource(), dbCountSt, sqlParamsMap);

                        List<Map<String, Object>> list = null;
                        // Only isPage "1" gets dialect-specific paging SQL; any other value
                        // fetches every row.
                        if ("1".equals(db.getIsPage())) {
                            countDbDynSql = PageSqlBuilder.buildPageSql(dbSourceInfo.getDbType(), db_dyn_sql, pageNo2, pageSize2);
                            list = DynamicDbUtil.queryList(db.getDbSource(), countDbDynSql, sqlParamsMap);
                        } else {
                            list = DynamicDbUtil.queryList(db.getDbSource(), db_dyn_sql, sqlParamsMap);
                        }

                        Map<String, Object> result = new HashMap<String, Object>();
                        String p = db.getDbCode();
                        result.put("list", list);
                        result.put("total", countObj.get("total"));
                        result.put("count", countObj.get("count"));
                        result.put("isPage", db.getIsPage());
                        result.put("dbType", db.getDbType());
                        mapResult.put(p, result);
                    }
                } else {
                    // Default-database branch: the query runs through the mapper, using the
                    // #{sqlParamsMap.*} form produced above.
                    if (StringUtils.isNotEmpty(printAll)) {
                        String p = db.getDbCode();
                        Map<String, Object> list = new HashMap<String, Object>();
                        List<Map<String, Object>> mList = reportDbMapper.selectListBySql(db_dyn_sql, sqlParamsMap);
                        list.put("list", mList);
                        list.put("isPage", db.getIsPage());
                        mapResult.put(p, list);
                    } else {
                        if ("0".equals(db.getIsPage()) || StringUtils.isEmpty(db.getIsPage())) {
                            pageNo2 = 1;
                        }
                        Map<String, Object> list = new HashMap<String, Object>();
                        if ("1".equals(db.getIsPage())) {
                            // MyBatis-Plus paging: total holds the number of pages and count the
                            // number of rows, e.g. 25 rows at size 10 give total 3 and count 25.
                            Page<Map<String, Object>> pageList = new Page<Map<String, Object>>(pageNo2, pageSize2);
                            IPage<Map<String, Object>> resultList = this.reportDbMapper.selectPageBySql(pageList, db_dyn_sql, sqlParamsMap);
                            list.put("list", resultList.getRecords());
                            list.put("total", resultList.getPages());
                            list.put("count", resultList.getTotal());
                        } else {
                            // Unpaged results set total to the row count and leave count unset.
                            List<Map<String, Object>> mList = reportDbMapper.selectListBySql(db_dyn_sql, sqlParamsMap);
                            if (mList != null) {
                                list.put("list", mList);
                                list.put("total", mList.size());
                            }
                        }
                        String p = db.getDbCode();
                        list.put("isPage", db.getIsPage());
                        list.put("dbType", db.getDbType());
                        mapResult.put(p, list);
                    }
                }
            }

            // An API dataset is processed even if SQL was also set; its result is stored under the
            // same dbCode and replaces the SQL result.
            if (StringUtils.isNotEmpty(db.getApiUrl())) {
                // Stored defaults are reloaded only when the URL already has a query string, and
                // they are added to whatever the SQL branch left in newestParameter.
                if (newUrl.contains("?")) {
                    QueryWrapper<JmReportDbParam> paramQueryWrapper = new QueryWrapper<JmReportDbParam>().eq("jimu_report_head_id", db.getId());
                    List<JmReportDbParam> reportParams = paramMapper.selectList(paramQueryWrapper);

                    if (CollectionUtils.isNotEmpty(reportParams)) {
                        for (JmReportDbParam reportParam : reportParams)
                            newestParameter.put(reportParam.getParamName(), reportParam.getParamValue());
                    }
                }

                //如果报表sql里面定义的参数和前端传递过来的一样，则用前端传递过来的参数替换报表的默认参数值
                JSONObject newParam = new JSONObject();
                for (String key : params.keySet()) {
                    if (newestParameter.containsKey(key)) {
                        newestParameter.remove(key);
                    }
                }

                //把自定义sql的参数和前端传递过来的参数合并
                newParam.putAll(params);
                newParam.putAll(newestParameter);

                //替换${***}参数
                for (String key : newParam.keySet()) {
                    String value = newParam.getString(key);
                    //如果value值为空，则用空字符串替换
                    if (StringUtils.isEmpty(value)) value = "";
                    // Only the exact form key='${key}' is rewritten: "?id='${id}'" with id 5
                    // becomes "?id=5"; any other placeholder form stays in the URL as written.
                    newUrl = newUrl.replace(key + "='${" + key + "}'", key + "=" + value);
                }

                // printAll=true and groupField are passed on to the remote API with "&" or "?"
                // chosen by whether a query string already exists.
                if (StringUtils.isNotEmpty(printAll)) {
                    if (newUrl.contains("?")) {
                        newUrl = newUrl + "&printAll=true";
                    } else {
                        newUrl = newUrl + "?printAll=true";
                    }
                }

                if (StringUtils.isNotEmpty(groupField)) {
                    //分组功能
                    if (newUrl.contains("?")) {
                        newUrl = newUrl + "&groupField=" + groupField;
                    } else {
                        newUrl = newUrl + "?groupField=" + groupField;
                    }
                }

                // The entity is mutated because fetchApiData reads the URL from db; the rewritten
                // URL stays on this object for the rest of the request.
                db.setApiUrl(newUrl);
                Map<String, Object> apiMap = fetchApiData(db);

                // Print-all results carry only the list and flags; total and count from the API
                // are dropped.
                if (StringUtils.isNotEmpty(printAll)) {
                    String p = db.getDbCode();
                    Map<String, Object> list = new HashMap<String, Object>();
                    list.put("list", apiMap.get("dataList"));
                    list.put("isPage", db.getIsPage());
                    list.put("dbType", db.getDbType());
                    mapResult.put(p, list);
                } else {
                    Map<String, Object> list = new HashMap<String, Object>();
                    String p = db.getDbCode();
                    list.put("list", apiMap.get("dataList"));
                    list.put("total", apiMap.get("total"));
                    list.put("count", apiMap.get("count"));
                    list.put("isPage", db.getIsPage());
                    list.put("dbType", db.getDbType());
                    mapResult.put(p, list);
                }
            }
        }

        return mapResult;
    }

    /**
     * 导入Excel
     */
    @Override
    public Map importExcel(MultipartFile file) throws IOException {
        // The upload is opened as XSSFWorkbook, so only .xlsx input is readable, and the XSSF
        // casts in buildCellStyleMap rely on it.
        InputStream inputStream = file.getInputStream();

        Workbook workbook = new XSSFWorkbook(inputStream);
        Sheet sheet = workbook.getSheetAt(0);

        // IdentityHashMap compares keys by reference rather than equals, so entries are told apart
        // by key object identity.
        Map<String, Object> mainMap = new IdentityHashMap<String, Object>();

        Map<Integer, Object> stylesMap = new IdentityHashMap<Integer, Object>();  //样式map
        Map<Integer, Object> rowsMap = new IdentityHashMap<Integer, Object>();  //行map
        // Style numbers start at 1 and grow with every styled cell, so each cell gets its own
        // style entry and none are shared.
        int sNum = 0;  //样式key
        // Iterating the sheet visits only rows and cells that physically exist, so gaps in the
        // sheet leave gaps in the row and column keys.
        for (Row row : sheet) {
            int rowNum = row.getRowNum(); //当前行
            Map<String, Object> rMap = new IdentityHashMap<String, Object>();  //行内容map
            Map<Integer, Object> cellsMap = new IdentityHashMap<Integer, Object>();  //列内容map
            for (Cell cell : row) {
                Map<String, Object> cMap = new IdentityHashMap<String, Object>();  //单元格内容map
                if (cell.getCellType() != Cell.CELL_TYPE_BLANK) {
                    switch (cell.getCellType()) {
                        case Cell.CELL_TYPE_NUMERIC:
                            if (DateUtil.isCellDateFormatted(cell)) {
                                // Date-formatted numbers are exported as their displayed text,
                                // while other numbers keep their raw double value.
                                cMap.put("text", new DataFormatter().formatCellValue(cell));
                            } else {
                                cMap.put("text", cell.getNumericCellValue());
                            }
                            break;
                        case Cell.CELL_TYPE_STRING:
                            cMap.put("text", cell.getRichStringCellValue().getString());
                            break;
                        case Cell.CELL_TYPE_BOOLEAN:
                            cMap.put("text", cell.getBooleanCellValue());
                            break;
                        default:
                            break;
                    }
                    int colNum = cell.getColumnIndex(); //当前列
                    // The merge span is stored as differences, e.g. a region over rows 2–4 and
                    // columns 1–2 gives [2,1], the same "[rows,cols]" extra-span form that the
                    // export merge code adds to the start cell.
                    MergedResult mr = findMergedRegion(sheet, rowNum, colNum);
                    if (mr.isMerged()) {  //验证坐标是否在合并单元格中并返回具体合并参数
                        int[] merge = {};
                        cMap.put("merge", new int[]{mr.getEndRow() - mr.getStartRow(), mr.getEndCol() - mr.getStartCol()});
                    }
                    Map<String, Object> aa = buildCellStyleMap(cell, mr.isMerged());  //获取当前单元格的样式
                    sNum++;
                    stylesMap.put(sNum, aa);
                    cMap.put("style", sNum);
                    cellsMap.put(colNum, cMap);
                } else {
                    int colNum = cell.getColumnIndex(); //当前列
                    MergedResult mr = findMergedRegion(sheet, rowNum, colNum);
                    if (mr.isMerged()) {  //验证坐标是否在合并单元格中并返回具体合并参数
                        int[] merge = {};
                        cMap.put("merge", new int[]{mr.getEndRow() - mr.getStartRow(), mr.getEndCol() - mr.getStartCol()});
                    }
                    if (!mr.isMerged()) {
                        Map<String, Object> aa = buildCellStyleMap(cell, mr.isMerged());  //获取当前单元格的样式
                        sNum++;
                        stylesMap.put(sNum, aa);
                        cMap.put("style", sNum);
                        cellsMap.put(colNum, cMap);
                    }
                }

                // The same stylesMap object is put again for every cell; only the last put matters
                // and nothing changes after the first.
                mainMap.put("style", stylesMap);
            }
            rMap.put("cells", cellsMap);
            // Row heights are taken in points, matching the unit the export writes back with
            // setHeightInPoints.
            rMap.put("height", row.getHeightInPoints()); //行高
            rowsMap.put(rowNum, rMap);
            mainMap.put("rows", rowsMap);
        }
        return mainMap;
    }

    /**
     * Converts one cell's POI style into the designer's style map: font size and bold, border
     * sides, centre alignment, font colour and solid background colour.
     */
    private Map<String, Object> buildCellStyleMap(Cell cell, boolean mis) {
        // 获取单元格的样式
        CellStyle style = cell.getCellStyle();
        Map<String, Object> res = new HashMap<String, Object>();

        // 获取单元格的边框信息
        Map<String, Object> border = new HashMap<String, Object>();

        Map<String, Object> font = new HashMap<String, Object>();

        if (((XSSFCell) cell).getCellStyle().getFont().getBold()) {
            font.put("bold", true);
        }
        font.put("size", ((XSSFCell) cell).getCellStyle().getFont().getFontHeightInPoints());


        Object aa[][] = new Object[][]{};

        Object bb[] = {"thin", "#000"};

        String ter[][] = {{"thin", "#000"}};

        // A border value of 1 is POI's thin border; only thin borders are mapped, each to the same
        // ["thin","#000"] pair.
        if (style.getBorderBottom() == 1) {  //底线
            border.put("bottom", ter[0]);
        }
        if (style.getBorderLeft() == 1) {  //左线
            border.put("left", ter[0]);
        }

        if (style.getBorderRight() == 1) {  //右线
            border.put("right", ter[0]);
        }
        if (style.getBorderTop() == 1) {  //顶部
            border.put("top", ter[0]);
        }

        // Alignment code 2 is POI's centre alignment; other alignments are not exported.
        if (style.getAlignment() == 2) {
            res.put("align", "center");
        }

        // A merged cell with bottom, left and top borders is also given a right border.
        if (style.getBorderBottom() == 1 && style.getBorderLeft() == 1 && style.getBorderTop() == 1 && mis) {
            border.put("right", ter[0]);
        }

        // The border key is added whenever any side is non-zero, so a cell with only non-thin
        // borders gets an empty border map.
        if (!(style.getBorderRight() == 0 && style.getBorderBottom() == 0 && style.getBorderLeft() == 0 && style.getBorderTop() == 0)) {
            res.put("border", border);
        }
        XSSFFont f = ((XSSFCell) cell).getCellStyle().getFont();
        XSSFColor xssfColor = f.getXSSFColor();
        if (xssfColor != null) {
            byte[] rgb = xssfColor.getRGB();
            // For byte arguments, %02X prints the unsigned value, so RGB bytes {-1,0,0} become
            // "#FF0000".
            res.put("color", String.format("#%02X%02X%02X", rgb[0], rgb[1], rgb[2]));
        }
        // Fill pattern 1 is POI's solid foreground fill; only that pattern yields a bgcolor.
        if (((XSSFCell) cell).getCellStyle().getFillPattern() == 1) {
            byte[] bgrgb = ((XSSFCell) cell).getCellStyle().getFillForegroundColorColor().getRGB();
            res.put("bgcolor", String.format("#%02X%02X%02X", bgrgb[0], bgrgb[1], bgrgb[2]));
        }

        // 添加字体信息
        res.put("font", font);
        return res;
    }

    /**
     * 导出excel
     */
    @Override
    public Map<String, Object> exportExcel(String jimuReportId, String page, String pageSize, Map<String, String[]> params) throws IOException {

        // Builds a download path and name only: the path is separator, timestamp, separator,
        // report name plus timestamp, ".xlsx"; the two timestamps come from separate Date objects
        // and can differ.
        JimuReport jimuReport = jimuReportMapper.selectOne(new QueryWrapper<JimuReport>().eq("id", jimuReportId));

        JSONObject jsonObject = JSON.parseObject(jimuReport.getJsonStr());

        List<JmReportDb> dbList = reportDbMapper.selectList(new QueryWrapper<JmReportDb>().eq("jimu_report_id", jimuReportId));

        XSSFWorkbook workbook;
        workbook = null;

        String dateStr = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();
        String path = File.separator + dateStr;
        String fileName = jimuReport.getName() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();


        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("path", path + File.separator + fileName + ".xlsx");
        resultMap.put("workbook", workbook);

        return resultMap;
    }

    /**
     * 导出excel
     */
    @Override
    public Map<String, Object> exportAllExcel(String jimuReportId, Map<String, String[]> params, List echartBase) {
        // The whole report is exported without paging, which is why buildExportWorkbook receives
        // null for pageNo and pageSize.
        JimuReport jimuReport = jimuReportMapper.selectOne(new QueryWrapper<JimuReport>().eq("id", jimuReportId));
        JSONObject jsonObject = JSON.parseObject(jimuReport.getJsonStr());
        List<JmReportDb> dbList = reportDbMapper.selectList(new QueryWrapper<JmReportDb>().eq("jimu_report_id", jimuReportId));
        XSSFWorkbook workbook = null;
        workbook = buildExportWorkbook(jsonObject, dbList, null, null, params, jimuReport, echartBase);
        // The file name is the report name followed by a yyyyMMddHHmmss timestamp.
        String fileName = jimuReport.getName() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).toString();

        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("name", fileName + ".xlsx");
        resultMap.put("workbook", workbook);
        return resultMap;
    }

    /**
     * Returns true when the name may be used: unchanged for an existing report, or counted as 0 by
     * the mapper's name query.
     */
    @Override
    public boolean excelQueryName(JimuReport report) {
        boolean result = false; // false表示name重复
        Integer aa = 0;
        // A report with an id is being edited, so keeping its own stored name passes without
        // querying other reports.
        if (StringUtils.isNotEmpty(report.getId())) {
            //---------第二次编辑-------------------
            JimuReport rep = jimuReportMapper.selectById(report.getId());
            // The stored report must exist for this id; only then is its current name compared.
            if (rep.getName() != null) {
                if (rep.getName().equals(report.getName())) { //本名验证
                    result = true;
                } else {
                    aa = jimuReportMapper.excelQueryName(report.getName());
                    if (aa == 0) {
                        result = true;
                    }
                }
            } else {
                aa = jimuReportMapper.excelQueryName(report.getName());
                if (aa == 0) {
                    result = true;
                }
            }
        } else {
            //---------第一次编辑-------------------
            aa = jimuReportMapper.excelQueryName(report.getName());
            if (aa == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 报表复制
     *
     * @param report
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void reportCopy(JimuReport report) {
        // Copies the report row, then every dataset with its fields and parameters, inside one
        // transaction that rolls back on any exception.
        JimuReport rep = jimuReportMapper.selectById(report.getId());
        if (rep != null) {
            // Clearing the id makes insert create a new row; the generated id is read back from
            // rep when the datasets are re-linked.
            rep.setId(null);
            // A random number from 0 to 9998, zero-padded to four digits, e.g. 42 becomes "0042".
            String str4 = String.format("%04d", new Random().nextInt(9999));
            String code = "";
            String name = "";
            // A first copy appends the suffix to the code and "副本"+suffix to the name; a copy of a
            // copy keeps the first 14 characters of the code and the name up to "副本" before adding
            // a new suffix, e.g. "Sales副本0042" becomes "Sales副本1234". Codes shorter than 14
            // characters make substring throw.
            if (rep.getName().indexOf("副本") == -1) {
                code = rep.getCode() + str4;
                name = (rep.getName()) + "副本" + str4;
            } else {
                code = rep.getCode().substring(0, 14) + str4;
                name = rep.getName().substring(0, rep.getName().indexOf("副本")) + "副本" + str4;
            }
            rep.setName(name);
            rep.setCode(code);
            rep.setTemplate(0);
            rep.setCreateBy(report.getCreateBy());
            rep.setCreateTime(report.getCreateTime());
            rep.setUpdateTime(report.getUpdateTime());
            jimuReportMapper.insert(rep);  //保存报表
        }
        //------------查询当前报表的所有数据集
        List<JmReportDb> rdlist = reportDbMapper.selectList(new QueryWrapper<JmReportDb>().eq("jimu_report_id", report.getId()));
        if (rdlist.size() > 0) {  //保存数据集
            for (JmReportDb rd : rdlist) {
                //------------查询当前数据集所有字段
                List<JmReportDbField> rflist = jmReportDbFieldMapper.selectList(new QueryWrapper<JmReportDbField>().eq("jimu_report_db_id", rd.getId()));
                //-----------查询当前数据集所有参数
                List<JmReportDbParam> rplist = paramMapper.selectList(new QueryWrapper<JmReportDbParam>().eq("jimu_report_head_id", rd.getId()));
                //-----------保存数据集
                rd.setId(null);
                rd.setJimuReportId(rep.getId());
                // The insert assigns the new dataset id that the copied fields and parameters are
                // then pointed at.
                reportDbMapper.insert(rd);
                if (rflist.size() > 0) { //保存当前数据集所有字段
                    for (JmReportDbField rf : rflist) {
                        rf.setId(null);
                        rf.setJimuReportDbId(rd.getId());
                        jmReportDbFieldMapper.insert(rf);
                    }
                }
                if (rplist.size() > 0) { //保存当前数据集所有参数
                    for (JmReportDbParam rp : rplist) {
                        rp.setId(null);
                        rp.setJimuReportHeadId(rd.getId());
                        paramMapper.insert(rp);
                    }
                }
            }
        }
    }

    /**
     * 根据报表配置和数据集生成导出的workbook
     *
     * @param jsonObject 报表配置
     * @param dbList     数据集
     * @param pageNo     页码，为空时查询全部
     * @param pageSize   每页条数，为空时查询全部
     * @param params     查询参数
     * @param jimuReport 报表
     * @param echartBase 图表的base64图片
     * @return
     */
    private XSSFWorkbook buildExportWorkbook(JSONObject jsonObject, List<JmReportDb> dbList, String pageNo, String pageSize, Map<String, String[]> params, JimuReport jimuReport, List echartBase) {
        // Rows and cols are the template's row and column maps keyed by index strings; rows are
        // rewritten below as single-row data is substituted.
        JSONObject rows = jsonObject.getJSONObject("rows");
        JSONObject cols = jsonObject.getJSONObject("cols");
        JSONArray imgList = null;
        JSONArray chartList = null;
        if (jsonObject.containsKey("imgList")) {
            imgList = jsonObject.getJSONArray("imgList");
        }
        if (jsonObject.containsKey("chartList")) {
            chartList = jsonObject.getJSONArray("chartList");
        }
        //把图表对应的base64图片放入图表配置
        if (chartList != null && chartList.size() > 0 && echartBase.size() > 0) {
            for (int i = 0; i < chartList.size(); i++) {
                JSONObject chart = chartList.getJSONObject(i);
                String layerId = (String) chart.get("layer_id");
                List chartImages = echartBase;
                String base64 = "";
                for (int j = 0; j < chartImages.size(); j++) {
                    Map chartImage = (Map) chartImages.get(j);
                    if (((String) chartImage.get("id")).equals(layerId)) {
                        base64 = (String) chartImage.get("base64");
                    }
                }
                // Splitting on "base64," drops a data-URL prefix; a string without that marker
                // gives one part and the chart gets no url.
                String[] base64Parts = base64.split("base64,");
                if (base64Parts.length > 1) {
                    chart.put("url", base64Parts[1]);
                }
            }
        }
        // The "len" entries are metadata, not indexes, and are removed because later code parses
        // every key as an integer; cols loses its len only when rows had one.
        if (rows.containsKey("len")) {
            rows.remove("len");
            cols.remove("len");
        }
        if (rows.containsKey("-1")) {
            rows.remove("-1");
        }
        // Styles may be an object keyed by id or an array; an array is keyed by position ("0",
        // "1", …), so style ids act as array indexes.
        Object stylesObj = jsonObject.get("styles");
        Map styles = new HashMap<>();
        if (stylesObj instanceof JSONObject) {
            styles = jsonObject.getJSONObject("styles").getInnerMap();
        } else if (stylesObj instanceof JSONArray) {
            JSONArray stylesArray = jsonObject.getJSONArray("styles");
            for (int i = 0; i < stylesArray.size(); i++) {
                styles.put(String.valueOf(i), stylesArray.get(i));
            }
        }
        XSSFWorkbook wb = new XSSFWorkbook();
        List listData = new ArrayList<>();
        // The first pass queries every dataset: one-row results are substituted into the template,
        // and other results only decide below which sheet builder runs.
        for (JmReportDb db : dbList) {
            if (StringUtils.isNotEmpty(db.getDbDynSql())) {
                Map<String, Object> sqlParamsMap = new HashMap<String, Object>();
                String sql = buildSql(db, params, sqlParamsMap);
                List<Map<String, Object>> dataList;
                if (StringUtils.isNotEmpty(db.getDbSource())) {
                    dataList = DynamicDbUtil.queryList(db.getDbSource(), sql, sqlParamsMap);
                } else {
                    dataList = reportDbMapper.selectListBySql(sql, sqlParamsMap);
                }
                //只有一条数据时直接替换到模版里
                if (dataList.size() == 1) {
                    rows = fillSingleRowData(rows, db, dataList);
                } else {
                    listData.addAll(dataList);
                }
            }
            // For export, API URLs are filled only from stored defaults, not request parameters,
            // and printAll=true is always appended.
            if (StringUtils.isNotEmpty(db.getApiUrl())) {
                String newUrl = db.getApiUrl();
                JSONObject newestParameter = new JSONObject();
                if (newUrl.contains("?")) {
                    QueryWrapper<JmReportDbParam> paramQueryWrapper = new QueryWrapper<JmReportDbParam>().eq("jimu_report_head_id", db.getId());
                    List<JmReportDbParam> reportParams = paramMapper.selectList(paramQueryWrapper);

                    if (CollectionUtils.isNotEmpty(reportParams)) {
                        for (JmReportDbParam reportParam : reportParams)
                            newestParameter.put(reportParam.getParamName(), reportParam.getParamValue());
                    }
                }
                JSONObject newParam = new JSONObject();
                newParam.putAll(newestParameter);

                //替换${***}参数
                for (String key : newParam.keySet()) {
                    String value = newParam.getString(key);
                    //如果value值为空，则用空字符串替换
                    if (StringUtils.isEmpty(value)) value = "";
                    newUrl = newUrl.replace(key + "='${" + key + "}'", key + "=" + value);
                }
                String printAllUrl;
                if (newUrl.contains("?")) {
                    printAllUrl = newUrl + "&printAll=true";
                } else {
                    printAllUrl = newUrl + "?printAll=true";
                }
                db.setApiUrl(printAllUrl);
                List dataList = (List) fetchApiData(db).get("dataList");
                if (dataList.size() == 1) {
                    rows = fillSingleRowData(rows, db, dataList);
                    continue;
                }
                listData.addAll(dataList);
            }
        }
        // listData stays empty when every dataset returned zero or one row; the template is then
        // rendered as a plain sheet with the substituted values.
        if (listData.size() == 0) {
            buildReportSheet(wb, rows, jimuReport, styles, cols, imgList, chartList);
        } else {
            // Second pass: datasets are queried again, paged when pageNo and pageSize are both
            // given; one-row results are left out since they are already in the template.
            Map<String, Object> jsonData = new HashMap<>();
            for (JmReportDb db : dbList) {
                DbSourceInfo dbSourceInfo = DbSourceCache.getDbSourceInfo(db.getDbSource());
                if (pageNo != null && pageSize != null) {
                    if (StringUtils.isNotEmpty(db.getDbDynSql())) {
                        Map<String, Object> sqlParamsMap = new HashMap<String, Object>();
                        String sql = buildSql(db, params, sqlParamsMap);
                        List<Map<String, Object>> dataList;
                        if (StringUtils.isNotEmpty(db.getDbSource())) {
                            String pageSql = PageSqlBuilder.buildPageSql(dbSourceInfo.getDbType(), sql, Integer.parseInt(pageNo), Integer.parseInt(pageSize));
                            dataList = DynamicDbUtil.queryList(db.getDbSource(), pageSql, sqlParamsMap);
                        } else {
                            Page<Map<String, Object>> page = new Page<Map<String, Object>>(Integer.parseInt(pageNo), Integer.parseInt(pageSize));
                            dataList = reportDbMapper.selectPageBySql(page, sql, sqlParamsMap).getRecords();
                        }
                        String dbCode = db.getDbCode();
                        if (dataList.size() != 1) {
                            jsonData.put(dbCode, dataList);
                        }
                    }
                } else if (StringUtils.isNotEmpty(db.getDbDynSql())) {
                    Map<String, Object> sqlParamsMap = new HashMap<String, Object>();
                    String sql = buildSql(db, params, sqlParamsMap);
                    List<Map<String, Object>> dataList;
                    if (StringUtils.isNotEmpty(db.getDbSource())) {
                        dataList = DynamicDbUtil.queryList(db.getDbSource(), sql, sqlParamsMap);
                    } else {
                        dataList = reportDbMapper.selectListBySql(sql, sqlParamsMap);
                    }
                    String dbCode = db.getDbCode();
                    if (dataList.size() != 1) {
                        jsonData.put(dbCode, dataList);
                    }
                }
                if (StringUtils.isNotEmpty(db.getApiUrl())) {
                    List dataList = (List) fetchApiData(db).get("dataList");
                    String dbCode = db.getDbCode();
                    if (dataList.size() != 1) {
                        jsonData.put(dbCode, dataList);
                    }
                }
            }
            // The data sheet is named after the first dataset's display name, whichever datasets
            // supplied data.
            buildDbSheet(jsonData, wb, dbList.get(0), rows, styles, cols, imgList, chartList);
        }
        return wb;
    }

    /**
     * 按数据集生成sheet，把数据填入到对应的单元格里面去
     *
     * @param jsonData     数据集编码对应的数据
     * @param wb           workbook
     * @param jimuReportDb 数据集，名称作为sheet名
     * @param jsonObject   报表行配置
     * @param styles       样式
     * @param cols         列配置
     * @param imgList      图片
     * @param chartList    图表
     * @return
     */
    private XSSFWorkbook buildDbSheet(Map<String, Object> jsonData, XSSFWorkbook wb, JmReportDb jimuReportDb, JSONObject jsonObject, Map styles, JSONObject cols, JSONArray imgList, JSONArray chartList) {

        // In single-dataset mode, count becomes the row after the latest row holding a "#{"
        // placeholder, and rows at or beyond it are split off as tail rows to be written after the
        // data.
        int count = 0;
        JSONObject newSql = new JSONObject(true);
        List<String> rlist = new ArrayList<String>();

        JSONObject obj2 = sortRowsByIndex(jsonObject);

        Iterator iterators = obj2.keySet().iterator();


        // With one dataset, e.g. a placeholder on row 2 and content on rows 3 and 4, count is 3
        // and rows 3 and 4 move to newSql and are removed from the sheet template.
        if (jsonData.size() == 1) {
            while (iterators.hasNext()) {
                String index = (String) iterators.next();
                if (obj2.getJSONObject(index).getJSONObject("cells").toJSONString().contains("\"text\":\"#{"))
                    count = Integer.parseInt(index) + 1;
                if (Integer.parseInt(index) >= count && count != 0) {
                    if (!obj2.getJSONObject(index).isEmpty()) {
                        newSql.put(index, obj2.getJSONObject(index));
                        rlist.add(index);
                    }
                }
            }

            if (count != 0) {
                for (String s : rlist) {
                    obj2.remove(s);
                }
            }
        } else if (jsonData.size() > 1) {
            // With several datasets, rr accumulates the extra rows each placeholder row will grow
            // by (dataset size minus 1), and every later row is shifted by that much.
            int rr = 0;


            Map<String, String> nerwrows = new HashMap<String, String>();
            while (iterators.hasNext()) {
                String index = (String) iterators.next();
                JSONObject cells = obj2.getJSONObject(index).getJSONObject("cells");
                // The mapping is recorded before rr is updated, so a placeholder row keeps its own
                // index: with 5 rows on placeholder row 2, rr becomes 4 and rows 3 and 4 move to 7
                // and 8.
                if (rr != 0) {
                    nerwrows.put(index, String.valueOf(Integer.parseInt(index) + rr));
                }
                if (cells.toJSONString().contains("\"text\":\"#{")) {

                    // The dataset code is read from the serialized cells between the first "#{"
                    // and the first "." in that string.
                    String ccc = substringBetween(cells.toJSONString(), "#{", ".");
                    List m = (List) jsonData.get(ccc);
                    if (m != null)
                        rr = rr + m.size() - 1;
                }
            }

            // After remapping, rows are re-sorted so they are created in ascending index order.
            obj2 = sortRowsByIndex(remapColumns(obj2, nerwrows));
            // Charts and images anchored on shifted rows are moved with them so they stay next to
            // their template content.
            if (chartList != null) {
                for (int i = 0; i < chartList.size(); i++) {
                    JSONObject chart = chartList.getJSONObject(i);
                    String row = chart.getString("row");
                    String newRow = (String) nerwrows.get(row);
                    if (StringUtils.isNotBlank(newRow) && !newRow.equals(row)) {
                        chart.put("row", newRow);
                    }
                }
            }
            if (imgList != null) {
                for (int i = 0; i < imgList.size(); i++) {
                    JSONObject chart = imgList.getJSONObject(i);
                    String row = chart.getString("row");
                    String newRow = (String) nerwrows.get(row);
                    if (StringUtils.isNotBlank(newRow) && !newRow.equals(row)) {
                        chart.put("row", newRow);
                    }
                }
            }
        }
        Sheet sheet = wb.createSheet(jimuReportDb.getDbChName());
        //---------------设置报表列宽----------------
        setColumnWidths(sheet, cols);

        // Maps each dataset code to parallel arrays of field names, template rows, columns, style
        // ids and merge specs; a later row for the same code replaces the earlier entry.
        Map<String, Object> fieldMap = new HashMap();
        // h ends up as the height of the last placeholder row that has one, and becomes the height
        // of every written data row.
        Integer h = 0;

        for (String rKey : obj2.keySet()) {
            JSONObject cells = obj2.getJSONObject(rKey).getJSONObject("cells");
            cells = sortRowsByIndex(cells);
            Iterator iterator = cells.keySet().iterator();
            // Negative row keys are skipped after sorting, so they produce no sheet row.
            if (Integer.parseInt(rKey) < 0) continue;
            Row row = sheet.createRow(Integer.parseInt(rKey));
            if (obj2.getJSONObject(rKey).containsKey("height")) {
                row.setHeightInPoints(obj2.getJSONObject(rKey).getInteger("height"));  //设置导出后行高
            }

            if (cells.toJSONString().contains("\"text\":\"#{")) {
                if (obj2.getJSONObject(rKey).containsKey("height")) {
                    h = obj2.getJSONObject(rKey).getInteger("height");
                }
            }

            // These accumulators restart for each template row, so the arrays describe only the
            // placeholders of that one row.
            String fieldString = "";
            String rowNumsString = "";
            String cellNumsString = "";
            String cellTextStyle = "";
            String mergesString = "";
            Map<String, Object> fileMap = new HashMap<String, Object>();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject jsonObject2 = cells.getJSONObject(key);
                Cell cell = row.createCell(Integer.parseInt(key));
                //------------判断当前单元格是否有值----------------
                if (!jsonObject2.containsKey("text")) {
                    applyCellStyle(jsonObject2, styles, wb, cell);
                    continue;
                }
                String text = jsonObject2.getString("text"); //获取当前单元格的内容

                String styleId = jsonObject2.getString("style");

                // Literal text is written as is; empty text neither sets a value nor applies a
                // style.
                if (!text.contains("#") && "".equals(text) == false) {
                    cell.setCellValue((String) text);    //当前单元格赋值
                    applyCellStyle(jsonObject2, styles, wb, cell);
                    continue;
                } else {
                    if (text.contains("#")) {

                        // "#{sales.amount}" gives "sales.amount", so dataset code "sales" and
                        // field "amount"; text with "#" but no "." after the brace fails on [1].
                        String fromKey = substringBetween(text, "{", "}");
                        String[] fromKeyList = fromKey.split("\\.");
                        String jsonDataKey = fromKeyList[0];
                        String fromField = fromKeyList[1];
                        int rowKey = Integer.parseInt(rKey);
                        int cellKey = Integer.parseInt(key);

                        // Values are kept as comma-joined strings and re-split on each
                        // placeholder, so the arrays stay index-aligned across fields, rows,
                        // columns and styles.
                        fieldString = fieldString + "," + fromField;
                        rowNumsString = rowNumsString + "," + rowKey;
                        cellNumsString = cellNumsString + "," + cellKey;
                        cellTextStyle = cellTextStyle + "," + styleId;
                        fileMap.put("fields", fieldString.substring(1, fieldString.length()).split(","));
                        fileMap.put("rowNums", rowNumsString.substring(1, rowNumsString.length()).split(","));
                        fileMap.put("cellNums", cellNumsString.substring(1, cellNumsString.length()).split(","));
                        fileMap.put("cellTextStyle", cellTextStyle.substring(1, cellTextStyle.length()).split(","));

                        // Merges are stored as "field,[r,c]" entries separated by "*", e.g.
                        // "amount,[0,1]".
                        if (jsonObject2.containsKey("merge")) {
                            mergesString = mergesString + "*" + fromField + "," + jsonObject2.getString("merge");
                            fileMap.put("merges", mergesString.substring(1, mergesString.length()).split("\\*"));
                        }

                        fieldMap.put(jsonDataKey, fileMap);

                    }
                }
            }
        }

        // Template merges are applied first; the first data row relies on them, and
        // writeGroupedCells adds merges only for later rows.
        mergeCells(obj2, sheet, wb, styles);

        writeGroupedCells(fieldMap, jsonData, sheet, wb, newSql, styles, h);
        if (imgList != null)
            this.addImagesByUrl(sheet, wb, imgList);
        if (chartList != null)
            this.addBase64Images(sheet, wb, chartList);

        return wb;
    }

    /**
     * 把数据集的数据逐行写入模版字段所在的单元格，并处理分组合并
     *
     * @param fieldMap  数据集编码对应的字段、行号、列号、样式、合并信息
     * @param jsonData  数据集编码对应的数据
     * @param sheet     工作区域
     * @param wb        workbook
     * @param tailRows  数据行之后的模版行
     * @param styles    样式
     * @param rowHeight 数据行行高
     */
    private void writeGroupedCells(Map<String, Object> fieldMap, Map<String, Object> jsonData, Sheet sheet, XSSFWorkbook wb, JSONObject tailRows, Map styles, Integer rowHeight) {
        // For each dataset code, writes one sheet row per data record starting at the template
        // row, fills the placeholder columns, copies merges and styles, merges equal group values,
        // then appends tail rows.
        for (String dataKey : fieldMap.keySet()) {
            Map<String, Object> fileMap = (Map<String, Object>) fieldMap.get(dataKey);
            String[] rowNums = (String[]) fileMap.get("rowNums");
            List dataList = new ArrayList<>();
            // A code with no data in jsonData leaves an empty list, so nothing is written, yet the
            // tail rows are still placed.
            if (jsonData.get(dataKey) != null) {
                dataList = (List) jsonData.get(dataKey);
            }
            String[] cellNums = (String[]) fileMap.get("cellNums");
            String[] cellTextStyle = (String[]) fileMap.get("cellTextStyle");
            String[] fields = (String[]) fileMap.get("fields");
            String[] merges = (String[]) fileMap.get("merges");
            Map<String, String> mergeMap = new HashMap<String, String>();
            // Splits "amount,[0,1]" into field "amount" and spec "[0,1]" at the ",[" boundary.
            if (merges != null) {
                for (int m = 0; m < merges.length; m++) {
                    String merge = merges[m];
                    String field = merge.substring(0, merge.indexOf(",["));
                    mergeMap.put(field, merge.substring(field.length() + 1, merge.length()));
                }
            }
            boolean hasGroup = false;
            // Any field containing "group" (which includes "groupRight") turns on grouping for the
            // whole dataset.
            for (int f = 0; f < fields.length; f++) {
                if (fields[f].indexOf("group") != -1 || fields[f].indexOf("groupRight") != -1) {
                    hasGroup = true;
                }
            }
            List<Integer> groupSizes = new ArrayList<Integer>();
            if (hasGroup) {
                // Grouping reorders the data so that equal group values are adjacent and supplies
                // the group sizes used for merging below.
                Map<String, Object> groupResult = groupData(fields, dataList);
                dataList = (List) groupResult.get("listData");
                groupSizes = (List<Integer>) groupResult.get("mapGropFe");
            }
            int r;
            // r is declared outside the loop because its final value, the number of rows written,
            // places the tail rows.
            for (r = 0; r < dataList.size(); r++) {
                // Every placeholder field is written on the row of the first placeholder, advanced
                // by r.
                Row row = sheet.getRow(Integer.parseInt(rowNums[0]) + r);
                if (isRowEmpty(row)) {
                    row = sheet.createRow(Integer.parseInt(rowNums[0]) + r);
                }
                // A rowHeight of 0 means the template row had no height and the sheet default is
                // kept.
                if (rowHeight != 0) {
                    row.setHeightInPoints(rowHeight);
                }
                for (int c = 0; c < cellNums.length; c++) {
                    Cell cell = row.createCell(Integer.parseInt(cellNums[c]));
                    // Record keys are lowercased and looked up with the lowercased field name, so
                    // matching ignores case.
                    Map<String, Object> rowData = toLowerCaseKeys((Map) dataList.get(r));
                    String field;
                    // "group(dept)" reads the value of field dept.
                    if (fields[c].indexOf("group") != -1) {
                        field = substringBetween(fields[c], "group(", ")");
                    } else {
                        field = fields[c];
                    }
                    String value;
                    if (rowData.get(field.toLowerCase()) != null) {
                        value = rowData.get(field.toLowerCase()).toString();
                    } else {
                        value = "";
                    }
                    cell.setCellValue(value);
                    // The style id is wrapped as JSON so applyCellStyle can read it; an id of
                    // "null" parses to a null style and is skipped there.
                    JSONObject styleObj = JSONObject.parseObject("{style: " + cellTextStyle[c] + "}");
                    applyCellStyle(styleObj, styles, wb, cell);
                    String merge = mergeMap.get(field);
                    if (StringUtils.isNotEmpty(merge)) {
                        String[] mergeSize = substringBetween(merge, "[", "]").split(",");
                        int rowSpan = Integer.parseInt(mergeSize[0]);
                        int colSpan = Integer.parseInt(mergeSize[1]);
                        int firstRow = Integer.parseInt(rowNums[0]) + r;
                        int lastRow = rowSpan + firstRow;
                        int firstCol = Integer.parseInt(cellNums[c]);
                        int lastCol = colSpan + firstCol;
                        //第一行的合并已由模版处理
                        if (r != 0) {
                            CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
                            sheet.addMergedRegion(region);
                            // Merged data cells whose style has any border get thin borders on all
                            // four sides of the region.
                            if (styleObj.containsKey("style")
                                    && ((JSONObject) styles.get(styleObj.getString("style"))).containsKey("border")) {
                                RegionUtil.setBorderBottom(1, region, sheet, wb);
                                RegionUtil.setBorderLeft(1, region, sheet, wb);
                                RegionUtil.setBorderRight(1, region, sheet, wb);
                                RegionUtil.setBorderTop(1, region, sheet, wb);
                            }
                        }
                    }
                }
            }
            //合并分组列中相同的值
            if (hasGroup) {
                // Columns are taken as the first placeholder column plus the field index, so
                // fields are treated as sitting in adjacent columns.
                String[] groupFields = (String[]) fileMap.get("fields");
                int col = Integer.parseInt(cellNums[0]);
                int start = 0;
                for (int f = 0; f < groupFields.length; f++) {
                    int firstRow = Integer.parseInt(rowNums[0]);
                    if (groupFields[f].indexOf("group") != -1) {
                        substringBetween(groupFields[f], "group(", ")");
                        int sum = 0;
                        int lastRow = 0;
                        // groupSizes lists first-level sizes then sub-level sizes; for 5 rows
                        // grouped as [3,2] then [2,1,2], the first field merges rows 0–2 and 3–4
                        // and stops when the sum reaches 5, and the next group field resumes at
                        // index 2.
                        for (int g = start; g < groupSizes.size(); g++) {
                            int size = groupSizes.get(g);
                            sum += size;
                            if (lastRow == 0) {
                                lastRow = firstRow + size - 1;
                                // Groups of size 1 are not merged, because a one-cell region is
                                // not needed.
                                if (size != 1) {
                                    mergeColumnCells(sheet, firstRow, lastRow, col);
                                }
                            } else {
                                firstRow = lastRow + 1;
                                lastRow += size;
                                if (size != 1) {
                                    mergeColumnCells(sheet, firstRow, lastRow, col);
                                }
                            }
                            if (sum == dataList.size()) {
                                start = g;
                                break;
                            }
                        }
                        start++;
                    }
                    col++;
                }
            }
            // Tail rows go directly after the written data, and only in single-dataset mode.
            if (jsonData.size() == 1) {
                writeTailRows(sheet, tailRows, wb, Integer.parseInt(rowNums[0]) + r, styles);
            }
        }
    }

    private void mergeColumnCells(Sheet sheet, int firstRow, int lastRow, int col) {
        sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, col, col));
    }

    /**
     * 按分组字段依次分组，返回分组后排序的数据和每组的条数
     */
    private Map<String, Object> groupData(String[] fields, List<Map<String, Object>> dataList) {
        // Group fields are taken in column order, and each one splits the groups made by the one
        // before it.
        List<String> groupFields = new ArrayList<String>();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].indexOf("group") != -1) {
                groupFields.add(substringBetween(fields[i], "group(", ")"));
            }
        }
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
        List<Integer> groupSizes = new ArrayList<Integer>();
        boolean first = true;
        for (String groupField : groupFields) {
            if (first) {
                first = false;
                // The first group field splits the full list; its group sizes are recorded first.
                groups = groupByField(dataList, groupField);
                groupSizes = collectGroupSizes(groups, groupSizes);
                continue;
            }
            // Sub-groups are keyed by sub-value plus parent key in a LinkedHashMap, so the parent
            // grouping order is kept while flattening.
            Map<String, List<Map<String, Object>>> subGroups = new LinkedHashMap<String, List<Map<String, Object>>>();
            for (String groupKey : groups.keySet()) {
                Map<String, List<Map<String, Object>>> fieldGroups = groupByField(groups.get(groupKey), groupField);
                groupSizes = collectGroupSizes(fieldGroups, groupSizes);
                for (String subKey : fieldGroups.keySet()) {
                    subGroups.put(subKey + groupKey, fieldGroups.get(subKey));
                }
            }
            groups = subGroups;
        }
        // Flattening in key order produces the reordered rows whose run lengths match groupSizes.
        List<Map<String, Object>> listData = new LinkedList<Map<String, Object>>();
        for (String key : groups.keySet()) {
            listData.addAll(groups.get(key));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        // The result keys "listData" and "mapGropFe" are the ones writeGroupedCells reads back.
        result.put("listData", listData);
        result.put("mapGropFe", groupSizes);
        return result;
    }

    private List<Integer> collectGroupSizes(Map<String, List<Map<String, Object>>> groups, List<Integer> groupSizes) {
        for (String key : groups.keySet()) {
            groupSizes.add(groups.get(key).size());
        }
        return groupSizes;
    }

    /**
     * Field names are looked up as given, without lowercasing; values are compared as strings, so
     * 1 and "1" share a group and all null values form one group.
     */
    private Map<String, List<Map<String, Object>>> groupByField(List<Map<String, Object>> dataList, String field) {
        // A plain HashMap, so group order follows hash order rather than the order of first
        // appearance.
        Map<String, List<Map<String, Object>>> groups = new HashMap<String, List<Map<String, Object>>>();
        for (int i = 0; i < dataList.size(); i++) {
            Object fieldValue = dataList.get(i).get(field);
            String groupKey = fieldValue == null ? null : String.valueOf(fieldValue);
            List<Map<String, Object>> group = groups.get(groupKey);
            if (group == null) {
                List<Map<String, Object>> newGroup = new ArrayList<Map<String, Object>>();
                newGroup.add(dataList.get(i));
                groups.put(groupKey, newGroup);
            } else {
                group.add(dataList.get(i));
            }
        }
        return groups;
    }

    /**
     * 把数据行之后的模版行写到数据之后
     */
    private void writeTailRows(Sheet sheet, JSONObject tailRows, XSSFWorkbook wb, int startRow, Map styles) {
        // Tail rows are written on consecutive rows from startRow in key order, so gaps between
        // template rows are closed.
        int offset = 0;
        for (String rKey : tailRows.keySet()) {
            JSONObject cells = tailRows.getJSONObject(rKey).getJSONObject("cells");
            Row row = sheet.createRow(startRow + offset);
            if (tailRows.getJSONObject(rKey).containsKey("height")) {
                row.setHeightInPoints(tailRows.getJSONObject(rKey).getInteger("height"));
            }
            for (String key : cells.keySet()) {
                Cell cell = row.createCell(Integer.parseInt(key));
                JSONObject cellObj = cells.getJSONObject(key);
                if (!cellObj.containsKey("text")) {
                    applyCellStyle(cellObj, styles, wb, cell);
                } else {
                    cell.setCellValue(cellObj.getString("text"));
                }
                // A tail merge spec "[1,2]" becomes a region starting at the written row, one row
                // down and two columns across, with thin borders on all sides if its style has any
                // border.
                if (cellObj.containsKey("merge")) {
                    String merge = cellObj.getString("merge");
                    String[] mergeSize = substringBetween(merge, "[", "]").split(",");
                    int rowSpan = Integer.parseInt(mergeSize[0]);
                    int colSpan = Integer.parseInt(mergeSize[1]);
                    if (merge != null && !"".equals(merge)) {
                        int firstRow = startRow + offset;
                        int lastRow = rowSpan + firstRow;
                        int firstCol = Integer.parseInt(key);
                        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, colSpan + firstCol);
                        sheet.addMergedRegion(region);
                        if (cellObj.containsKey("style")
                                && ((JSONObject) styles.get(cellObj.getString("style"))).containsKey("border")) {
                            RegionUtil.setBorderBottom(1, region, sheet, wb);
                            RegionUtil.setBorderLeft(1, region, sheet, wb);
                            RegionUtil.setBorderRight(1, region, sheet, wb);
                            RegionUtil.setBorderTop(1, region, sheet, wb);
                        }
                    }
                }
                applyCellStyle(cellObj, styles, wb, cell);
            }
            offset++;
        }
    }

    /**
     * 按报表配置生成sheet，把内容填入到对应的单元格里面去
     *
     * @param wb         workbook
     * @param jsonObject 报表行配置
     * @param jimuReport 报表，名称作为sheet名
     * @param styles     样式
     * @param cols       列配置
     * @param imgList    图片
     * @param chartList  图表
     * @return
     */
    private XSSFWorkbook buildReportSheet(XSSFWorkbook wb, JSONObject jsonObject, JimuReport jimuReport, Map styles, JSONObject cols, JSONArray imgList, JSONArray chartList) {

        // Renders the template as is, apart from the single-row values already substituted; the
        // sheet is named after the report.
        Sheet sheet = wb.createSheet(jimuReport.getName());
        //---------------设置报表列宽----------------
        setColumnWidths(sheet, cols);
        for (String rKey : jsonObject.keySet()) {
            // The row keys are not re-sorted here; rows are created in the template object's key
            // order.
            if ("len".equals(rKey)) continue;
            JSONObject cells = jsonObject.getJSONObject(rKey).getJSONObject("cells");
            Iterator iterator = cells.keySet().iterator();
            if (Integer.parseInt(rKey) < 0) continue;
            Row row = sheet.createRow(Integer.parseInt(rKey));
            if (jsonObject.getJSONObject(rKey).containsKey("height")) {
                row.setHeightInPoints(jsonObject.getJSONObject(rKey).getInteger("height"));  //设置导出后行高
            }

            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject jsonObject2 = cells.getJSONObject(key);
                Cell cell = row.createCell(Integer.parseInt(key));
                //------------判断当前单元格是否有值----------------
                if (!jsonObject2.containsKey("text")) {
                    applyCellStyle(jsonObject2, styles, wb, cell);
                    continue;
                }
                String text = jsonObject2.getString("text"); //获取当前单元格的内容
                cell.setCellValue((String) text);    //当前单元格赋值

                applyCellStyle(jsonObject2, styles, wb, cell);
            }
        }
        mergeCells(jsonObject, sheet, wb, styles);

        if (imgList != null)
            this.addImagesByUrl(sheet, wb, imgList);
        if (chartList != null)
            this.addBase64Images(sheet, wb, chartList);

        return wb;
    }

    /**
     * 根据url添加图片
     *
     * @param sheet
     * @param wb
     * @param imgList
     */
    private void addImagesByUrl(Sheet sheet, XSSFWorkbook wb, JSONArray imgList) {
        // Each image is fetched from its src and anchored at its row and column; any exception
        // stops the remaining images, while those already added stay on the sheet.
        XSSFDrawing ps = (XSSFDrawing) sheet.createDrawingPatriarch();
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int num = 0;
                int num_2 = 0;
                String ss = "";
                String ss2 = "";
                String ss3 = "";
                JSONObject jsonObj = imgList.getJSONObject(i);
                int col = Integer.valueOf(jsonObj.getString("col"));
                int row = Integer.valueOf(jsonObj.getString("row"));
                String width = (String) jsonObj.get("width");
                String height = (String) jsonObj.get("height");
                String url = (String) jsonObj.get("src");
                // A 50-second connect timeout is set on the HTTP GET.
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(50 * 1000);
                InputStream inputStream = conn.getInputStream();
                byte[] byteData = readAllBytes(inputStream);
                // Row and column spans are width/100 and height/25 rounded, e.g. width 300 and
                // height 100 span 3 columns and 4 rows; the raw width and height also become the
                // anchor's end offsets.
                num = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                num_2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                // Pictures are registered as JPEG whatever format the fetched bytes are.
                ps.createPicture(new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col, row, col + num_2, row + num), wb.addPicture(byteData, Workbook.PICTURE_TYPE_JPEG));
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加Base64图片
     *
     * @param sheet
     * @param wb
     * @param imgList
     */
    private void addBase64Images(Sheet sheet, XSSFWorkbook wb, JSONArray imgList) {
        // Same anchoring as addImagesByUrl, but the bytes come from the chart's base64 "url" field
        // filled in buildExportWorkbook.
        XSSFDrawing ps = (XSSFDrawing) sheet.createDrawingPatriarch();
        try {
            for (int i = 0; i < imgList.size(); i++) {
                int num = 0;
                int num_2 = 0;
                String ss = "";
                String ss2 = "";
                String ss3 = "";
                JSONObject jsonObj = imgList.getJSONObject(i);
                int col = Integer.valueOf(jsonObj.getString("col"));
                int row = Integer.valueOf(jsonObj.getString("row"));
                String width = (String) jsonObj.get("width");
                String height = (String) jsonObj.get("height");
                String base64 = (String) jsonObj.get("url");

                BASE64Decoder decoder = new BASE64Decoder();
                byte[] text1 = new byte[]{};
                byte[] bytes = decoder.decodeBuffer(base64);

                num = Integer.parseInt(String.format("%.0f", Float.parseFloat(height) / 25));
                num_2 = Integer.parseInt(String.format("%.0f", Float.parseFloat(width) / 100));
                Picture pn = ps.createPicture(new XSSFClientAnchor(0, 0, Integer.parseInt(width), Integer.parseInt(height), col, row, col + num_2, row + num), wb.addPicture(bytes, Workbook.PICTURE_TYPE_JPEG));
                // resize(1.0) sizes the picture to its own image size, which replaces the
                // bottom-right of the anchor computed above.
                pn.resize(1.0D);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the stream through a 1 KB buffer until read returns -1, then closes the stream.
     */
    private static byte[] readAllBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        while ((rc = inputStream.read(buff)) != -1) {
            byteArrayOutputStream.write(buff, 0, rc);
        }
        inputStream.close();
        byte[] in2b = byteArrayOutputStream.toByteArray();
        return in2b;
    }

    /**
     * 按模版配置合并单元格，并给合并区域加边框
     */
    private void mergeCells(JSONObject rows, Sheet sheet, XSSFWorkbook wb, Map styles) {
        // Applies each template cell's "[rows,cols]" merge spec: "[1,2]" at row 3, column 0 merges
        // rows 3–4 and columns 0–2, and adds thin region borders only for the sides listed in the
        // cell's style.
        for (String rKey : rows.keySet()) {
            if ("len".equals(rKey)) continue;
            JSONObject cells = rows.getJSONObject(rKey).getJSONObject("cells");
            Iterator iterator = cells.keySet().iterator();
            sheet.getRow(Integer.parseInt(rKey));
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                JSONObject cellObj = cells.getJSONObject(key);
                if (!cellObj.containsKey("merge")) {
                    continue;
                }
                String merge = cellObj.getString("merge");
                String[] mergeSize = substringBetween(merge, "[", "]").split(",");
                int rowSpan = Integer.parseInt(mergeSize[0]);
                int colSpan = Integer.parseInt(mergeSize[1]);
                if (merge != null && !"".equals(merge)) {
                    int firstRow = Integer.parseInt(rKey);
                    int lastRow = rowSpan + firstRow;
                    int firstCol = Integer.parseInt(key);
                    CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, colSpan + firstCol);
                    sheet.addMergedRegion(region);
                    if (!cellObj.containsKey("style")) {
                        continue;
                    }
                    // The style id must exist in styles when the merged cell has one, because its
                    // border map is read directly.
                    JSONObject style = (JSONObject) styles.get(cellObj.getString("style"));
                    if (!style.containsKey("border")) {
                        continue;
                    }
                    for (String side : style.getJSONObject("border").keySet()) {
                        switch (side) {
                            case "top":
                                RegionUtil.setBorderTop(1, region, sheet, wb);
                                break;
                            case "left":
                                RegionUtil.setBorderLeft(1, region, sheet, wb);
                                break;
                            case "bottom":
                                RegionUtil.setBorderBottom(1, region, sheet, wb);
                                break;
                            case "right":
                                RegionUtil.setBorderRight(1, region, sheet, wb);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * 按样式id给单元格设置样式
     */
    private void applyCellStyle(JSONObject cellObj, Map styles, XSSFWorkbook wb, Cell cell) {
        // Styles are created once per style id per workbook and then reused by index from
        // cellStyleCache, so cells sharing an id share a single POI style.
        if (cellObj.containsKey("style")) {
            String styleId = cellObj.getString("style");
            if (styleId != null && !"null".equals(styleId)) {
                JSONObject styleObj = (JSONObject) styles.get(styleId);
                Map<String, Short> wbStyles = cellStyleCache.computeIfAbsent(wb, k -> new HashMap<String, Short>());
                Short cachedStyle = wbStyles.get(styleId);
                if (cachedStyle != null) {
                    cell.setCellStyle(wb.getCellStyleAt(cachedStyle));
                    return;
                }
                XSSFCellStyle style = wb.createCellStyle();
                if (styleObj.containsKey("align")) {
                    // The align value must match a HorizontalAlignment name once upper-cased, e.g.
                    // "center"; setting it also centres vertically, unless valign overrides that
                    // below.
                    style.setAlignment(HorizontalAlignment.valueOf(styleObj.getString("align").toUpperCase()));
                    style.setVerticalAlignment(VerticalAlignment.CENTER);
                }
                if (styleObj.containsKey("valign")) {
                    String valign = styleObj.getString("valign").toUpperCase();
                    // The designer's "middle" maps to POI's CENTER; other valign values must match
                    // VerticalAlignment names.
                    if ("MIDDLE".equals(valign)) {
                        valign = "CENTER";
                    }
                    style.setVerticalAlignment(VerticalAlignment.valueOf(valign));
                }
                if (styleObj.containsKey("bgcolor")) {
                    String bgcolor = styleObj.getString("bgcolor");
                    XSSFColor color = new XSSFColor();
                    if (bgcolor.indexOf("#") != -1) {
                        // "#FF8000" is parsed in two-hex-digit pairs into bytes {-1,-128,0}; a
                        // value without "#" leaves the colour with no RGB set.
                        color.setRGB(new byte[]{(byte) Integer.parseInt(bgcolor.substring(1, 3), 16),
                                (byte) Integer.parseInt(bgcolor.substring(3, 5), 16),
                                (byte) Integer.parseInt(bgcolor.substring(5, 7), 16)});
                    }
                    style.setFillForegroundColor(color);
                    style.setFillBackgroundColor(color);
                    style.setFillPattern((short) 9);
                }
                if (styleObj.containsKey("font")) {
                    XSSFFont font = wb.createFont();
                    JSONObject fontObj = (JSONObject) styleObj.get("font");
                    if (fontObj.containsKey("size")) {
                        font.setFontHeightInPoints(fontObj.getShort("size"));
                    }
                    if (fontObj.containsKey("bold")) {
                        font.setBold(fontObj.getBoolean("bold"));
                    }
                    // The font colour is applied only when the style also has a font entry.
                    if (styleObj.containsKey("color")) {
                        String fontColor = styleObj.getString("color");
                        XSSFColor color = new XSSFColor();
                        if (fontColor.indexOf("#") != -1) {
                            color.setRGB(new byte[]{(byte) Integer.parseInt(fontColor.substring(1, 3), 16),
                                    (byte) Integer.parseInt(fontColor.substring(3, 5), 16),
                                    (byte) Integer.parseInt(fontColor.substring(5, 7), 16)});
                        }
                        font.setColor(color);
                    }
                    style.setFont(font);
                }
                if (styleObj.containsKey("border")) {
                    for (String side : styleObj.getJSONObject("border").keySet()) {
                        switch (side) {
                            case "top":
                                style.setBorderTop(BorderStyle.THIN);
                                break;
                            case "left":
                                style.setBorderLeft(BorderStyle.THIN);
                                break;
                            case "bottom":
                                style.setBorderBottom(BorderStyle.THIN);
                                break;
                            case "right":
                                style.setBorderRight(BorderStyle.THIN);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The index is stored only after the style is fully configured, so a cache hit
                // always returns the finished style.
                wbStyles.put(styleId, style.getIndex());
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * 查找坐标所在的合并单元格
     */
    private MergedResult findMergedRegion(Sheet sheet, int row, int column) {
        // Scans all merged regions and returns the first one containing the cell; a cell outside
        // all regions gets a non-merged result with zero bounds.
        int numMergedRegions = sheet.getNumMergedRegions();
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress mergedRegion = sheet.getMergedRegion(i);
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();
            int firstRow = mergedRegion.getFirstRow();
            int lastRow = mergedRegion.getLastRow();
            if (row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn) {
                return new MergedResult(true, firstRow, lastRow, firstColumn, lastColumn);
            }
        }
        return new MergedResult(false, 0, 0, 0, 0);
    }

    /**
     * 截取open和close第一次出现位置之间的内容
     */
    public static String substringBetween(String str, String open, String close) {
        // Uses the first occurrence of each marker independently: ("#{a.b}", "{", "}") gives start
        // 1 and end 5, so "{a.b" is cut to "a.b". If either marker is missing the result is "",
        // and if close comes before open, substring throws.
        int start = str.indexOf(open);
        int end = str.indexOf(close);
        if (start < 0) {
            return "";
        }
        if (end < 0) {
            return "";
        }
        return str.substring(start, end).substring(open.length());
    }

    /**
     * 调用数据集的api接口获取数据
     */
    private Map<String, Object> fetchApiData(JmReportDb db) {
        String body;
        // An apiMethod of "0" means GET; any other value, including null, sends a POST.
        if ("0".equals(db.getApiMethod())) {
            body = HttpUtil.createRequest(Method.GET, db.getApiUrl()).execute().body();
        } else {
            body = HttpUtil.createRequest(Method.POST, db.getApiUrl()).execute().body();
        }
        JSONObject json = JSONObject.parseObject(body);
        String data = "";
        String total = "";
        String count = "";
        // The response must be a JSON object; its data array is converted back to a string and
        // then parsed as a List.
        if (json.containsKey("data")) {
            data = json.get("data").toString();
        }
        // A missing total or count key yields "" and an explicit null yields "0"; both are
        // returned as strings.
        if (json.containsKey("total")) {
            if (json.get("total") != null) {
                total = json.get("total").toString();
            } else {
                total = "0";
            }
        }
        if (json.containsKey("count")) {
            if (json.get("count") != null) {
                count = json.get("count").toString();
            } else {
                count = "0";
            }
        }
        List dataList = (List) JSONArray.parseObject(data, List.class);
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("dataList", dataList);
        result.put("total", total);
        result.put("count", count);
        return result;
    }

    /**
     * 替换数据集sql中的${***}参数，没有传参时使用参数默认值
     * 参数值放入 sqlParamsMap 按命名参数绑定
     */
    private String buildSql(JmReportDb db, Map<String, String[]> params, Map<String, Object> sqlParamsMap) {
        // Newlines are flattened to spaces, and binding runs only when the SQL contains "$".
        String sql = db.getDbDynSql().replace("\n", " ");
        if (sql.contains("$")) {
            List<JmReportDbParam> reportParams = paramMapper.selectList(new QueryWrapper<JmReportDbParam>().eq("jimu_report_head_id", db.getId()));
            Map<String, String> values = new HashMap<String, String>();
            // Multi-valued request parameters are joined with no separator, e.g. ["a","b"] becomes
            // "ab".
            if (params.size() > 0 && !params.isEmpty()) {
                for (String key : params.keySet()) {
                    String value = StringUtils.join(params.get(key));
                    values.put(key, value);
                }
            }
            // Stored defaults fill only names the request did not supply, and a null default
            // becomes "".
            for (JmReportDbParam reportParam : reportParams) {
                if (!values.containsKey(reportParam.getParamName())) {
                    values.put(reportParam.getParamName(), StringUtils.defaultString(reportParam.getParamValue()));
                }
            }
            sql = bindSqlParams(sql, values, sqlParamsMap, StringUtils.isNotEmpty(db.getDbSource()));
        }
        return sql;
    }

    /**
     * Binds the values of the sql's ${name} placeholders as parameters: a quoted
     * text that holds placeholders becomes one parameter with the values in it, a bare placeholder
     * the parameter of its name; :name for a data source, #{sqlParamsMap.name} for the mapper.
     */
    private String bindSqlParams(String sql, Map<String, String> values, Map<String, Object> sqlParamsMap, boolean jdbc) {
        // Example: "where name like '%${name}%' and id = ${id}" with {name:"ab", id:"7"} on a data
        // source becomes "where name like :sql_0 and id = :id" with sql_0 "%ab%", name "ab" and id
        // "7".
        Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(sql);
        StringBuffer bound = new StringBuffer();
        while (literal.find()) {
            // Doubled quotes inside a literal are turned back into single quotes, because the
            // literal's text is bound as one value.
            String text = literal.group(1).replace("''", "'");
            if (text.contains("${")) {
                for (Map.Entry<String, String> value : values.entrySet()) {
                    text = text.replace("${" + value.getKey() + "}", value.getValue());
                }
                // Literal parameter names are numbered by the map's current size, so each literal
                // gets its own sql_N name.
                String name = "sql_" + sqlParamsMap.size();
                sqlParamsMap.put(name, text);
                literal.appendReplacement(bound, jdbc ? ":" + name : "#{sqlParamsMap." + name + "}");
            }
        }
        // Literals without a placeholder are not replaced, and appendTail copies them through
        // unchanged with the rest of the SQL.
        sql = literal.appendTail(bound).toString();
        // Every value is added to the bind map even if its placeholder is absent; placeholders
        // with no value stay in the SQL as written.
        for (Map.Entry<String, String> value : values.entrySet()) {
            sql = sql.replace("${" + value.getKey() + "}", jdbc ? ":" + value.getKey() : "#{sqlParamsMap." + value.getKey() + "}");
            sqlParamsMap.put(value.getKey(), value.getValue());
        }
        return sql;
    }

    /**
     * 按keyMap把旧key的内容移到新key下
     */
    private JSONObject remapColumns(JSONObject json, Map<String, String> keyMap) {
        // All moved entries are collected before any old key is removed, so chained moves such as
        // 3→7 and 7→11 keep both rows.
        JSONObject moved = new JSONObject(true);
        keyMap.forEach((oldKey, newKey) -> moved.put(newKey, json.get(oldKey)));
        keyMap.forEach((oldKey, newKey) -> json.remove(oldKey));
        for (String key : moved.keySet()) {
            json.put(key, moved.get(key));
        }
        return json;
    }

    /**
     * 按数字key从小到大排序
     */
    private JSONObject sortRowsByIndex(JSONObject json) {
        // Every key must parse as an integer, which is why "len" is removed before rows reach this
        // method; the result keeps insertion order.
        List<Integer> indexes = new ArrayList<Integer>();
        for (String key : json.keySet()) {
            indexes.add(Integer.parseInt(key));
        }
        Collections.sort(indexes);
        JSONArray array = new JSONArray();
        JSONObject sorted = new JSONObject(true);
        for (Integer index : indexes) {
            JSONObject item = json.getJSONObject(String.valueOf(index));
            array.add(item);
            sorted.put(String.valueOf(index), item);
        }
        return sorted;
    }

    /**
     * When two keys differ only in case, the one iterated last wins; null or empty input gives an
     * empty map.
     */
    public static Map<String, Object> toLowerCaseKeys(Map<String, Object> map) {
        Map<String, Object> newMap = new HashMap<>();
        if (map == null || map.isEmpty()) {
            return newMap;
        }
        for (String key : map.keySet()) {
            newMap.put(key.toLowerCase(), map.get(key));
        }
        return newMap;
    }

    /**
     * A row with no cells has first and last cell number -1, so the loop is skipped and the row
     * counts as empty.
     */
    public static boolean isRowEmpty(Row row) {
        if (row == null) {
            return true;
        }
        for (int c = row.getFirstCellNum(); c < row.getLastCellNum(); c++) {
            Cell cell = row.getCell(c);
            if (cell != null && cell.getCellType() != Cell.CELL_TYPE_BLANK)
                return false;
        }
        return true;
    }

    /**
     * Designer widths are multiplied by 35 into POI's 1/256-character units, e.g. width 100
     * becomes 3500; each column entry is expected to have a width.
     */
    private void setColumnWidths(Sheet sheet, JSONObject cols) {
        for (String key : cols.keySet()) {
            JSONObject col = (JSONObject) cols.get(key);
            sheet.setColumnWidth(Integer.parseInt(key), 35 * col.getInteger("width"));
        }
    }

    /**
     * 数据集只有一条数据时，直接替换模版中的#{数据集.字段}
     */
    private JSONObject fillSingleRowData(JSONObject rows, JmReportDb db, List<Map<String, Object>> dataList) {
        // Placeholders use the dataset's display name and lowercased field names, e.g. dbChName
        // "order" with record {ID:5} replaces "#{order.id}" with "5" in the serialized rows.
        String json = rows.toJSONString();
        String dbChName = db.getDbChName();
        Map<String, Object> rowData = toLowerCaseKeys(dataList.get(0));
        for (String field : rowData.keySet()) {
            String placeholder = "#{" + dbChName + "." + field + "}";
            String value = "";
            if (rowData.get(field) != null) {
                value = rowData.get(field).toString();
            }
            json = json.replace(placeholder, value);
        }
        return JSONObject.parseObject(json);
    }

    @Override
    public List<JmReportDbParam> queryReportParam(String head_id){
        // Delegates directly to the mapper's own parameter query for the given head id.
        return this.baseMapper.queryReportParam(head_id);
    }
}
