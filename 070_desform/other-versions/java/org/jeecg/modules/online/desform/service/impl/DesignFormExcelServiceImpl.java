/*
 * Exports a form's records, which are stored in MongoDB, into an .xlsx workbook, and imports
 * spreadsheet rows back as form records in two steps. Export queries the records under the list
 * view's filters and sort, writes one sheet with the selected main fields, then adds one sheet per
 * requested sub-table, each tied to its parent row by the form's title column. Upload writes the
 * file under the upload root, previews up to ten rows of every sheet, and stores the saved path in
 * Redis under an MD5 key for one hour. Import must come after upload and within that hour: it
 * resolves the key back to the file, parses it, maps the rows through the form's widgets, and
 * saves them in one batch.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.convert.data.DesformDataFiller;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormExcelService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformDataImporter;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignExportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelInfo;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelSheet;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.entity.enmus.ExcelType;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.jeecgframework.poi.excel.export.ExcelExportServer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 在线表单 Excel实现类
 * </p>
 */
@Slf4j
@Service("designFormExcelService")
public class DesignFormExcelServiceImpl implements IDesignFormExcelService {

    @Autowired
    private IDesignFormDataService designFormDataService;
    @Autowired
    private IDesignFormService designFormService;
    @Autowired
    private IDesignFormListViewService designFormListViewService;
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * The only state shared across calls: it maps each upload key to its saved file path, written
     * by uploadExcel and read by doImportData.
     */
    @Autowired
    public RedisTemplate redisTemplate;
    /**
     * Root folder for uploads; saveUploadedFile builds every saved path beneath it.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;

    /**
     * 生成数据Workbook
     *
     * @param designForm  表单对象
     * @param model       参数
     * @param currentUser 当前登录用户
     */
    @Override
    public Workbook getDataWorkbook(DesignForm designForm, DesignExportModel model, String currentUser) {
        // Every sheet is appended to this one workbook: the main sheet first, then one sheet per
        // matched sub-table, in the order the sub-tables are requested.
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();

        // Each row is the map parsed from one record's JSON. The same rows are read again below to
        // build the sub-table sheets.
        List<Map<String, Object>> rows = queryExportRows(designForm, model, currentUser);
        // 把rows的内容 保存到一个新的list中
        List<Map<String, Object>> excelRows = new ArrayList<>();
        // The list is new but holds the same map objects as rows, so any change the fill step
        // makes to these maps is also seen when the sub-table loop reads rows.
        for (Map<String, Object> row : rows) {
            excelRows.add(row);
        }

        // main holds the main-table widgets; sub maps each sub-table key to its widgets, and
        // subNames maps the same key to its display name.
        DesformWidgetList formWidgetList = DesformUtil.getWidgetListOf(designForm, false);
        assert formWidgetList != null;
        // 主表字段名内部传递字符串
        String mainTableFields = model.getFieldKeyString();
        // 按主表字段过滤组件
        List<DesformWidget> widgets = filterWidgets(mainTableFields, formWidgetList);
        DesformDataFiller.fill(1, excelRows, widgets);
        // One column per selected widget, in the order filterWidgets returns them.
        List<ExcelExportEntity> excelEntities = DesformUtil.buildExportEntities(widgets);
        ExcelExportServer server = new ExcelExportServer();
        ExportParams params = new ExportParams();
        params.setSheetName(designForm.getDesformName());
        params.setType(ExcelType.XSSF);//在使用.xlsx而不是.xls时必须使用

        server.createSheetForMap(xssfWorkbook, params, excelEntities, excelRows);
        // A comma-separated list of sub-table keys. For example "a,,b" yields sheets for a and b;
        // the empty entry is skipped.
        String subTables = model.getSubTables();
        if (oConvertUtils.isNotEmpty(subTables)) {
            // 构建标题字段列
            ExcelExportEntity titleColumn = buildTitleColumn(designForm, formWidgetList);
            String titleField = titleColumn == null ? null : titleColumn.getKey().toString();
            for (String subTable : subTables.split(",")) {
                if (oConvertUtils.isEmpty(subTable)) {
                    continue;
                }
                // Scans for the requested key, so a name that matches no sub-table produces no
                // sheet.
                for (String key : formWidgetList.sub.keySet()) {
                    if (subTable.equals(key)) {
                        // 子表名字
                        String name = formWidgetList.subNames.get(key);
                        // 子表组件
                        List<DesformWidget> widgetList = formWidgetList.sub.get(key);
                        // excel标题列
                        List<ExcelExportEntity> entityList = new ArrayList<>();
                        if (titleColumn != null) {
                            entityList.add(titleColumn);
                        }
                        List<ExcelExportEntity> entities = DesformUtil.buildExportEntities(widgetList);
                        // A nested column: its header is the sub-table's display name, and its
                        // child columns come from the sub-table widgets, so the list stored under
                        // the key in each row is laid out beneath it.
                        ExcelExportEntity subListExcelEntity = new ExcelExportEntity(name, key);
                        subListExcelEntity.setList(entities);
                        entityList.add(subListExcelEntity);
                        // 子表字段名
                        String subTitleField = key;
                        // excel数据列
                        List<Map<String, Object>> subTableList = new ArrayList<>();
                        // Writes one output row per main record and copies its title value, so
                        // each block of child rows can be traced back to its parent.
                        for (Map<String, Object> row : rows) {
                            Map<String, Object> subTableRow = new HashMap<>();
                            subTableRow.put(titleField, row.get(titleField));
                            Object subTableFieldValue = row.get(subTitleField);
                            List<Map<String, Object>> subTableListRow = new ArrayList<>();
                            if (!oConvertUtils.isEmpty(subTableFieldValue)) {
                                try {
                                    // The sub-table value is stored as a URL-encoded JSON array.
                                    // For example "%5B%7B%22a%22%3A1%7D%5D" decodes to [{"a":1}]
                                    // and yields one child map {a=1}.
                                    JSONArray array = JSON.parseArray(URLDecoder.decode(subTableFieldValue.toString(), "UTF-8"));
                                    for (int i = 0; i < array.size(); i++) {
                                        subTableListRow.add(array.getJSONObject(i).getInnerMap());
                                    }
                                } catch (UnsupportedEncodingException e) {
                                    log.error("子表数据转换出错", e.getMessage());
                                }
                            }
                            // An empty value leaves the child list empty, so the parent still gets
                            // a row, just without child rows.
                            DesformDataFiller.fill(1, subTableListRow, widgetList);
                            subTableRow.put(subTitleField, subTableListRow);
                            subTableList.add(subTableRow);
                        }
                        ExcelExportServer subTableServer = new ExcelExportServer();
                        ExportParams subTableParams = new ExportParams();
                        subTableParams.setSheetName(name);
                        subTableParams.setType(ExcelType.XSSF);
                        subTableServer.createSheetForMap(xssfWorkbook, subTableParams, entityList, subTableList);
                    }
                }
            }
        }

        return xssfWorkbook;
    }


    /**
     * 上传Excel数据文件
     *
     * @throws IOException
     */
    @Override
    public DesignUploadExcelInfo uploadExcel(MultipartFile file, String designFormCode) throws IOException {
        // This step only computes the target path and creates its folders; the bytes are written
        // by the copy on the next line.
        String savePath = this.saveUploadedFile(file);
        File saveFile = new File(savePath);
        FileCopyUtils.copy(file.getBytes(), saveFile);
        // The preview is read from the saved copy on disk, not from the request stream.
        DesignUploadExcelInfo excel = readExcelSheets(saveFile);
        // The path includes a millisecond stamp, so two uploads with the same file name get
        // different paths and therefore different keys.
        String fileKey = Md5Util.md5Encode(savePath, "utf-8");
        // The entry expires after one hour. After that, doImportData finds no path and returns the
        // "file expired" error.
        redisTemplate.opsForValue().set(fileKey, savePath, 1L, TimeUnit.HOURS);
        excel.setFileKey(fileKey);
        return excel;
    }

    @Override
    public Result<?> doImportData(DesignImportModel model) throws Exception {
        // The form must exist before the upload key is even checked.
        String designFormCode = model.getDesignFormCode();
        DesignForm designForm = designFormService.getByCode(designFormCode);
        if (designForm == null) {
            return Result.error("无法导入不存在的表单");
        }

        //获取上传文件对象
        String fileKey = model.getFileKey();
        // Returns null for an unknown key or for one whose hour has passed.
        Object filePath = redisTemplate.opsForValue().get(fileKey);
        if (filePath == null) {
            return Result.error("上传文件已经失效,请重新操作！");
        }
        File file = new File(filePath.toString());
        // The key can still exist in Redis after the file on disk is gone, so the file is checked
        // separately.
        if (!file.exists()) {
            return Result.error("文件不存在,请重新操作！");
        }
        FileInputStream in = new FileInputStream(file);

        ImportParams params = new ImportParams();
        // Uses default import parameters, so each row comes back as a map built from the sheet's
        // header row.
        List<Map<String, Object>> rows = ExcelImportUtil.importExcel(in, Map.class, params);
        if (rows == null) {
            log.error("识别模版数据错误");
            return Result.error("识别模版数据错误！");

        }

        // The form's widget JSON is parsed only once here and then used twice: for per-field
        // converter classes and for the main/sub widget structure.
        JSONArray dataArray = DesformUtil.getFormWidgetArray(designForm);
        Map<String, Class> converMap = DesformUtil.buildConverterMap(dataArray);
        DesformWidgetList widgetList = DesformUtil.parseWidgetList(dataArray, false);
        assert widgetList != null;

        Map<String, Object> relationMap = model.getRelationMap();
        // The relation map comes from the request and goes to the importer. After importRows,
        // importer.rows holds the converted rows that get saved.
        DesformDataImporter importer = new DesformDataImporter(relationMap, true);
        importer.importRows(widgetList, rows, converMap);


        // All imported rows are handed over in a single batch call.
        designFormDataService.saveBatchByImport(designForm, importer.rows);
        return Result.ok("导入成功!");
    }

    // ----------------------------------------------------------------//

    /**
     * 构建数组（一对多主表数据）的标题列
     */
    private ExcelExportEntity buildTitleColumn(DesignForm designForm, DesformWidgetList formWidgetList) {
        // Returns null when the form is null, when its design JSON is blank, or when config names
        // no titleField. In each of these cases the sub-table sheets are built without a title
        // column.
        ExcelExportEntity excelEntity = null;
        if (designForm == null) {
            return excelEntity;
        }
        String desformDesignJson = designForm.getDesformDesignJson();
        if (StringUtils.isBlank(desformDesignJson)) {
            return excelEntity;
        }
        JSONObject designJson = JSON.parseObject(desformDesignJson);
        JSONObject config = designJson.getJSONObject("config");
        String titleField = config.getString("titleField");
        if (oConvertUtils.isEmpty(titleField)) {
            return excelEntity;
        }
        List<DesformWidget> widgetList = new ArrayList<>();
        // Only main-table widgets are searched, matching by model (not by key), and the first
        // match wins.
        for (DesformWidget widget : formWidgetList.main) {
            if (titleField.equals(widget.getModel())) {
                widgetList.add(widget);
                break;
            }
        }
        List<ExcelExportEntity> excelEntities = DesformUtil.buildExportEntities(widgetList);
        // The one entity built for the title widget is reused as the first column of every
        // sub-table sheet.
        excelEntity = excelEntities.get(0);
        return excelEntity;
    }

    /**
     * 过滤组件
     */
    private List<DesformWidget> filterWidgets(String mainTableFields, DesformWidgetList formWidgetList) {
        //过滤主表组件
        List<DesformWidget> widgets = formWidgetList.main;
        List<DesformWidget> temp = new ArrayList<>();
        // If no field list is given, every main widget is exported, in form order.
        if (oConvertUtils.isEmpty(mainTableFields)) {
            return widgets;
        } else {
            // The output follows the order of the requested list, not form order, and matches on
            // widget key. For example "b,a" gives column b, then a; unknown keys are dropped, and
            // a key listed twice gives two columns.
            for (String mainTableField : mainTableFields.split(",")) {
                if (mainTableField == null) continue;
                for (DesformWidget widget : widgets) {
                    if (mainTableField.equals(widget.getKey())) {
                        temp.add(widget);
                        break;
                    }
                }
            }
        }

        return temp;
    }

    /**
     * 查询数据
     */
    private List<Map<String, Object>> queryExportRows(DesignForm designForm, DesignExportModel model, String currentUser) {
        String listViewId = model.getListViewId();
        String desformCode = designForm.getDesformCode();
        // The list view supplies the filters and sort order. Its field list is then replaced by
        // the form's own fields.
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId);
        listViewModel.setFieldList(DesformQueryUtils.getFormFields(designForm));
        String superQuery = model.getSuperQuery();
        Map<String, Object> parameterMap = model.getParameterMap();
        DesformSuperQuery superquery = null;
        try {
            // The parameter map both feeds the query build and is attached to the result. If the
            // build throws, superquery stays null and getQuery receives null.
            superquery = DesformQueryUtils.buildSuperQuery(superQuery, parameterMap);
            superquery.setParameterMap(parameterMap);
            // 指定主键
            String selectedIds = model.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selectedIds)) {
                // Narrows the export to the chosen record ids with an IN rule on the document _id,
                // on top of the other conditions.
                superquery.add(new SuperQueryItem("string", "_id", selectedIds, QueryRuleEnum.IN));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("处理高级查询条件失败", e.getMessage());
        }
        Query query = designFormListViewService.getQuery(currentUser, designForm, superquery, listViewModel);
        // 无查询条件查询所有
        if (query == null) {
            // An empty Query matches every document in the collection.
            query = new Query();
        }
        List<OrderItem> orderList = listViewModel.getOrderList();
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            // With no sort configured, the newest create_time comes first.
            orderList.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.applySort(orderList, query);

        // 查询数据
        List<DesignFormData> datas = mongoTemplate.find(query, Document.class, desformCode)
                .stream().map(c -> {
                    return new DesignFormData(desformCode, c);
                }).collect(Collectors.toList());

        List<Map<String, Object>> rows = new ArrayList<>(datas.size());
        for (DesignFormData data : datas) {
            // 表单数据
            String desformDataJson = data.getDesformDataJson();
            if (StringUtils.isNotBlank(desformDataJson)) {
                rows.add(JSON.parseObject(desformDataJson).getInnerMap());
            }
        }
        return rows;
    }

    /**
     * 生成上传文件的保存路径
     */
    private String saveUploadedFile(MultipartFile file) {
        // 获取文件根目录
        String filePath = uploadPath;
        // 业务目录
        String bizPath = "designFormExcel";
        // 文件分类（按日期）
        String yearMonthPath = DateUtils.timestamptoStr(null);

        // The file goes to uploadPath/designFormExcel/ plus a subfolder named by
        // DateUtils.timestamptoStr(null). Missing folders are created.
        File dir = new File(filePath + File.separator + bizPath + File.separator + yearMonthPath + File.separator);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // 获取文件名
        String saveFileName = CommonUtils.getFileName(file.getOriginalFilename());
        int pointIndex = saveFileName.indexOf(".");
        if (pointIndex != -1) {
            // The stamp goes before the last dot, so "data.v1.xlsx" becomes
            // "data.v1_<millis>.xlsx".
            saveFileName = saveFileName.substring(0, saveFileName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + saveFileName.substring(saveFileName.lastIndexOf("."));
        } else {
            // A name with no dot just gets the stamp appended, e.g. "report" becomes
            // "report_<millis>".
            saveFileName = saveFileName + "_" + System.currentTimeMillis();
        }
        // 返回物理路径
        String savePath = dir.getPath() + File.separator + saveFileName;
        return savePath;
    }

    /**
     * 读取文件的Sheet数据
     *
     * @throws IOException
     */
    private DesignUploadExcelInfo readExcelSheets(File file) throws IOException {
        // The workbook is closed by try-with-resources once the preview has been built.
        try (Workbook workbook = WorkbookFactory.create(file)) {
        int numberOfSheets = workbook.getNumberOfSheets();
        DesignUploadExcelInfo excel = new DesignUploadExcelInfo();
        // 读取多个Sheet
        for (int i = 0; i < numberOfSheets; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            DesignUploadExcelSheet excelSheet = new DesignUploadExcelSheet(sheetName);

            Map<Integer, List<String>> sheetData = new HashMap<>();
            // getLastRowNum is zero-based, so adding one gives the row count, which is then capped
            // at 10 preview rows, header included.
            int lastRowIndex = sheet.getLastRowNum() + 1;
            // 最多读取10行
            if (lastRowIndex > 10) {
                lastRowIndex = 10;
            }
            // 以标题行确定列数
            Row row = sheet.getRow(0);
            // A sheet with no first row is skipped and not added to the result at all.
            if (row == null) {
                continue;
            }
            // The column count is the number of non-empty cells in the header. For example, header
            // cells in columns 0 and 2 give a count of 2, so columns 0 and 1 are read.
            int lastCellIndex = row.getPhysicalNumberOfCells();
            for (int j = 0; j < lastRowIndex; j++) {
                Row loopRow = sheet.getRow(j);
                List<String> lineData = new ArrayList<>();
                for (int k = 0; k < lastCellIndex; k++) {
                    // 空行按空单元格处理
                    Cell cell = loopRow == null ? null : loopRow.getCell(k);
                    if (cell != null) {
                        try {
                            // Forcing the string type reads numbers and other cell types as text.
                            // Any failure turns into "".
                            cell.setCellType(CellType.STRING);
                            lineData.add(cell.getStringCellValue());
                        } catch (Exception e) {
                            lineData.add("");
                        }
                    } else {
                        lineData.add("");
                    }
                }
                // Keyed by zero-based row index, so key 0 is the header row.
                sheetData.put(j, lineData);
            }
            excelSheet.setSheetData(sheetData);
            excel.addSheet(excelSheet);
        }
        return excel;
        }
    }
}
