/*
 * Exports design-form records from MongoDB to Excel workbooks and imports uploaded Excel sheets
 * back into the form's collection. Export either loads every matching record at once (more than
 * 2000 is rejected) into one main sheet, or pages through them and writes one main sheet per page.
 * For each requested sub-table key it adds sheets that list embedded sub-table rows or
 * linked-record rows, each tagged with the parent's title-field value. Upload saves the file,
 * previews the first rows of each sheet and stores the saved path in Redis for one hour. Import
 * must follow upload: it finds the path by that key, then converts, validates, inserts and updates
 * rows and syncs two-way linked records.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.excel.converter.ConvertUtil;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormExcelService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformImportExcelHandler;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignExportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelInfo;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelSheet;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.entity.enmus.ExcelType;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.jeecgframework.poi.excel.export.ExcelExportServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Title: DesignFormExcelService实现
 */
@Service("designFormExcelService")
public class DesignFormExcelServiceImpl implements IDesignFormExcelService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormExcelServiceImpl.class);

    @Autowired
    private IDesignFormDataService designFormDataService;

    @Autowired
    private IDesignFormService designFormService;

    @Autowired
    private IDesignFormListViewService designFormListViewService;

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Holds saved upload paths under an MD5 key with a one-hour expiry; uploadExcel writes them
     * and doImportData reads them back.
     */
    @Autowired
    public RedisTemplate redisTemplate;

    // 文件上传根路径
    @Value("${jeecg.path.upload}")
    private String uploadPath;


    /**
     * Single-query export: getAllDataList fetches all matching records, and more than 2000 aborts
     * with an exception. The main sheet is named after the form. Sub-table sheets are built from
     * dataList, and their sheet names have no prefix.
     */
    @Override
    public Workbook getDataWorkbook(DesignForm designForm, DesignExportModel exportModel, String username) {
        XSSFWorkbook wb = new XSSFWorkbook();
        // 一次性查询数据
        List<Map<String, Object>> dataList = getAllDataList(designForm, exportModel, username);
        // A separate list holding the same map objects as dataList. Any in-place change
        // ConvertUtil makes to those maps is therefore also visible through dataList, which the
        // sub-table sheets read.
        List<Map<String, Object>> mainDataList = new ArrayList<>();
        for (Map<String, Object> map: dataList) {
            mainDataList.add(map);
        }

        // Parses the form design into main and sub widget lists; a null result fails the assert
        // only when assertions are enabled.
        DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm, false);
        assert widgetList != null;
        // Picks and orders the exported columns from the comma-separated field key string. An
        // empty string exports every main widget.
        List<DesformWidget> mainFieldList = getMainFieldList(exportModel.getFieldKeyString(), widgetList);
        // 转换显示数据
        ConvertUtil.doConvertDataList(1, mainDataList, mainFieldList);
        // 主表
        List<ExcelExportEntity> entityList = DesformUtils.convertToExportEntity(mainFieldList, uploadPath);
        ExcelExportServer server = new ExcelExportServer();

        ExportParams exportParams = new ExportParams();
        exportParams.setSheetName(designForm.getDesformName());
        exportParams.setType(ExcelType.XSSF);

        // Writes the header and the rows of the main sheet into wb.
        server.createSheetForMap(wb, exportParams, entityList, mainDataList);

        // 仅查子表
        DesformWidgetList subTableWidgetList = getSubTableWidgetList(widgetList.main);

        // 子表数据
        String subTables = exportModel.getSubTables();
        // Sub-table sheets are produced only when a comma list of sub keys is given; empty entries
        // such as those from "a,,b" are skipped.
        if (oConvertUtils.isNotEmpty(subTables)) {
            // The title column is built from config.titleField in the design JSON. Its key is
            // copied into every sub row so each row can be traced back to its parent record.
            ExcelExportEntity titleExportEntity = getTitleExportEntity(designForm, widgetList);
            String titleField = titleExportEntity.getKey().toString();
            // Each key is tried as both an embedded sub table and a linked-record table. Each
            // method writes a sheet only when the key is present in the sub map of its own widget
            // list.
            for (String sub : subTables.split(",")) {
                // 子表
                if (!oConvertUtils.isEmpty(sub)) {
                    createSubTableSheet(designForm, sub, widgetList, wb, dataList, titleField, titleExportEntity, "");
                    createLinkRecordSubTableSheet(designForm, sub, subTableWidgetList, wb, dataList, titleField, titleExportEntity, "");
                }
            }
        }
        return wb;
    }

    /**
     * Paged export in which sheetSize is both the query page size and the number of rows per main
     * sheet. Example: 25 records with sheetSize 10 give pages of 10, 10 and 5, written to sheets
     * Name_1, Name_2 and Name_3. With 7 records there is a single sheet named Name.
     */
    @Override
    public Workbook getDataSheetWorkbook(int sheetSize, DesignForm designForm, DesignExportModel exportModel, String username) {
        XSSFWorkbook wb = new XSSFWorkbook();
        DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm, false);
        assert widgetList != null;
        List<DesformWidget> mainFieldList = getMainFieldList(exportModel.getFieldKeyString(), widgetList);
        // 主表
        List<ExcelExportEntity> entityList = DesformUtils.convertToExportEntity(mainFieldList, uploadPath);
        // 仅查子表
        DesformWidgetList subTableWidgetList = getSubTableWidgetList(widgetList.main);

        // Collects the non-empty sub keys into a set, which also drops duplicates. hasSubTable is
        // true only if at least one key survives.
        boolean hasSubTable = false;
        Set<String> subTableKeys = null;
        if (oConvertUtils.isNotEmpty(exportModel.getSubTables())) {
            for (String subKey : exportModel.getSubTables().split(",")) {
                if (!oConvertUtils.isEmpty(subKey)) {
                    if (subTableKeys == null) {
                        subTableKeys = new HashSet<>();
                    }
                    subTableKeys.add(subKey);
                }
            }
            hasSubTable = !CollectionUtils.isEmpty(subTableKeys);
        }
        // titleField is null when the form has no design JSON or no titleField config.
        ExcelExportEntity titleExportEntity = getTitleExportEntity(designForm, widgetList);
        String titleField = titleExportEntity == null ? null : titleExportEntity.getKey().toString();

        // 查询条件
        String listViewId = exportModel.getListViewId();
        // Loads the saved list view, if one exists, and replaces its field list with the form's
        // top-5 field list before the query is built.
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, username);
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);

        String superQueryString = exportModel.getSuperQuery();
        Map<String, String[]> parameterMap = exportModel.getParameterMap();
        DesformSuperQuery superQuery = null;
        try {
            // An UnsupportedEncodingException is only logged. The query is then built with
            // superQuery as it stood at that point, which is null if parsing itself failed.
            superQuery = DesformQueryUtils.parseSuperQuery(superQueryString, parameterMap);
            superQuery.setParameterMap(parameterMap);

            String selections = exportModel.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selections)) {
                // Selected record ids become an IN filter on _id, so only the checked rows are
                // exported.
                superQuery.add(new SuperQueryItem("string", "_id", selections, QueryRuleEnum.IN));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("处理高级查询条件失败：{}", e.getMessage());
        }

        // Falls back to newest create_time first when the view has no order. Every page query then
        // uses the same ordering, which skip-based paging relies on.
        List<OrderItem> orderList = listViewModel.getOrderList();
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }

        // 循环分页查询数据
        int pageNo = 1;
        boolean hasNext = true;
        while (hasNext) {
            // 查询条件
            Query query = designFormListViewService.getQuery(username, designForm, superQuery, listViewModel);
            if (query == null) {
                query = new Query();
            }
            DesformQueryUtils.withSortByOrders(orderList, query);

            List<Map<String, Object>> dataList = getExportDataPage(query, pageNo, sheetSize, designForm);
            // An empty page ends the loop. This happens when the total is an exact multiple of
            // sheetSize: with 20 records and size 10, page 2 is full, so page 3 is fetched and
            // comes back empty. With no records at all, the workbook has no sheets.
            if (dataList.isEmpty()) {
                break;
            }
            // Copies the list before conversion for the sub-table sheets. The copy holds the same
            // map objects, not copies of them.
            List<Map<String, Object>> backDataList = null;
            if (hasSubTable) {
                backDataList = new ArrayList<>(dataList);
            }

            // 查询数据集合小于每页定义条数,说明是最后一页了
            hasNext = dataList.size() == sheetSize;
            // 转换显示数据
            ConvertUtil.doConvertDataList(1, dataList, mainFieldList);

            // 创建Sheet
            ExcelExportServer server = new ExcelExportServer();
            ExportParams exportParams = new ExportParams();
            // A page number is added whenever there is more than one page. A single short first
            // page keeps the plain form name.
            if (hasNext || pageNo > 1) {
                exportParams.setSheetName(designForm.getDesformName() + "_" + pageNo);
            } else {
                exportParams.setSheetName(designForm.getDesformName());
            }
            exportParams.setType(ExcelType.XSSF);
            // Writes this page's rows as a new main sheet.
            server.createSheetForMap(wb, exportParams, entityList, dataList);

            // 子表数据
            if (hasSubTable) {
                // Sub sheets are prefixed with the page's main sheet name, for example "Orders_2_"
                // plus the sub form name, so the sheets of different pages do not collide.
                String sheetNamePrefix = exportParams.getSheetName() + "_";
                for (String subKey : subTableKeys) {
                    // 子表
                    createSubTableSheet(designForm, subKey, widgetList, wb, backDataList, titleField, titleExportEntity, sheetNamePrefix);
                    createLinkRecordSubTableSheet(designForm, subKey, subTableWidgetList, wb, backDataList, titleField, titleExportEntity, sheetNamePrefix);
                }
            }
            // 还有下一页时页码加1
            if (hasNext) {
                // The page number grows only while more data is expected; the loop ends on a short
                // page or an empty one.
                pageNo++;
            }
        }
        return wb;
    }

    /**
     * Stores the upload on disk, builds a preview of its sheets, and returns that preview with the
     * Redis key that doImportData needs within the next hour.
     */
    @Override
    public DesignUploadExcelInfo uploadExcel(MultipartFile multipartFile, String designFormCode) throws IOException {
        String savePath = getUploadFilePath(multipartFile);
        File saveFile = new File(savePath);
        FileCopyUtils.copy(multipartFile.getBytes(), saveFile);

        DesignUploadExcelInfo info = getExcelData(saveFile);
        // The key is the MD5 of the saved path, and that path includes a millisecond timestamp.
        String redisKey = Md5Util.md5Encode(savePath, "utf-8");
        redisTemplate.opsForValue().set(redisKey, savePath, 1L, TimeUnit.HOURS);
        info.setFileKey(redisKey);
        return info;

    }

    /**
     * Runs after uploadExcel. For each chosen sheet it parses rows, maps and converts them through
     * DesformImportExcelHandler, optionally checks for duplicates, and validates. It then saves
     * the rows the handler marked for insert or update even when the sheet had validation errors.
     * Errors accumulate in the result map under path, title and errorString.
     */
    @Override
    public Result<?> doImportData(DesignImportModel importModel) throws Exception {
        // 根据code找表单
        String code = importModel.getDesignFormCode();
        DesignForm designForm = designFormService.getByCode(code);
        if (designForm == null) {
            return Result.error("无法导入不存在的表单");
        }
        // 取出文件信息
        String fileKey = importModel.getFileKey();
        // Null when the one-hour key has expired or was never issued.
        Object obj = redisTemplate.opsForValue().get(fileKey);
        if (obj == null) {
            return Result.error("上传文件已经失效,请重新操作！");
        }
        File file = new File(obj.toString());
        if (!file.exists()) {
            return Result.error("文件不存在,请重新操作！");
        }
        // 获取要导入的sheet
        Set<String> sheetNames = importModel.getSheetNames();
        StringBuilder resultStr = new StringBuilder();
        Result<Map<String, String>> result = new Result<>();
        for (String sheetName : sheetNames) {
            log.info("[表单设计器导入] 正在导入：" + sheetName);
            // A fresh stream is opened for each sheet because importExcel reads the stream it is
            // given.
            FileInputStream inputStream = new FileInputStream(file);
            ImportParams params = new ImportParams();
            params.setSheetName(sheetName);
            List<Map<String, Object>> importDataList = ExcelImportUtil.importExcel(inputStream, Map.class, params);

            // A null parse result is reported per sheet, and processing moves on to the next
            // sheet.
            if (importDataList == null) {
                log.error("[表单设计器导入] 识别模版数据错误");
                resultStr.append("Sheet:").append(sheetName).append(" 识别数据失败！").append("\n");
                continue;
            }
            log.info("[表单设计器导入] 原始数据条数：" + importDataList.size());
            // An empty sheet is skipped without adding any success line to the message.
            if (importDataList.isEmpty()) {
                continue;
            }
            // 调整下数据顺序,主表字段/子表字段
            JSONArray designJsonList = DesformUtils.getDataList(designForm);
            Map<String, ConvertItem> converters = DesformUtils.getConvertersIfNeed(designJsonList);
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByDataList(designJsonList, false);
            assert widgetList != null;

            Map<String, String> relationMap = importModel.getRelationMap();
            // The handler is built from the import model's relation map. switchData fills
            // handler.saveData and the update list used below.
            DesformImportExcelHandler handler = new DesformImportExcelHandler(relationMap, true);
            handler.switchData(widgetList, importDataList, converters);

            // 数据校验
            if (importModel.getDuplicateCheckStatus()) {
                // Loads the basis field of every record whose del_flag equals DATA_EXIST, so the
                // handler can compare imported values against existing data. The chosen duplicate
                // handling mode is passed along.
                String basicField = importModel.getDuplicateBasisField();
                List<Document> dbDataList = getDbDataList(basicField, designForm.getDesformCode());
                handler.dataCheck(basicField, importModel.getDuplicateDataHandle(), dbDataList);
            }
            // Errors are keyed by integer; the entries under -1 supply the summary text used in
            // the title.
            Map<Integer, List<String>> errors = handler.validateData(widgetList.main, importModel);

            // title and errorString accumulate across sheets, but path is replaced each time, so
            // it names the error file of the last sheet that had errors.
            if (errors != null) {
                String errorString = DesformUtils.getErrorText(errors);

                String path = DesformUtils.generateImportErrorTxt(uploadPath, designForm.getDesformName(), errorString);
                Map<String, String> errorMap = result.getResult();
                if (errorMap == null) {
                    errorMap = new HashMap<>();
                    result.setResult(errorMap);
                }
                String errorSheetName = "【" + sheetName + "】";
                errorMap.put("path", path);
                // 添加errors中的索引为-1的值
                String getTitle = errorMap.get("title");
                // Example: sheet "S1" with -1 entries ["a","b"] gives "【S1】a，b". A later failing
                // sheet is appended after "；".
                String title = errorSheetName + String.join("，", errors.get(-1));
                if(oConvertUtils.isEmpty(getTitle)){
                    getTitle = title;
                } else {
                    getTitle = getTitle + "；" + title;
                }
                errorMap.put("title", getTitle);
                
                errorString = errorSheetName + errorString;
                // 添加错误文件内容
                String getErrorString = errorMap.get("errorString");
                if (oConvertUtils.isEmpty(getErrorString)) {
                    getErrorString = errorString;
                } else {
                    // The error texts of different sheets are separated by a blank line.
                    getErrorString = getErrorString + "\r\n \r\n" + errorString;
                }
                errorMap.put("errorString", getErrorString);
            }

            log.info("[表单设计器导入] 实际新增数据条数：" + handler.saveData.size());
            // Inserts the new rows, then updates the linked records of single-mode two-way link
            // fields for those added rows.
            designFormDataService.saveBatchByImport(designForm, handler.saveData, importModel.getTriggerProcess());
            List<JSONObject> twoWayLinkRecordWidget = getTwoWayLinkRecordWidget(widgetList.main);
            designFormDataService.updateLinkRecordDataForAdd(designForm.getDesformCode(), twoWayLinkRecordWidget, handler.saveData);

            log.info("[表单设计器导入] 实际修改数据条数：" + handler.getUpdateData().size());
            // Applies updates to existing records and syncs their two-way links against the
            // previous values.
            batchUpdate(designForm.getDesformCode(), handler.getUpdateData(), twoWayLinkRecordWidget);
            resultStr.append("Sheet:").append(sheetName).append(" 导入成功！").append("\n");
        }
        result.setSuccess(true);
        // Drops the trailing newline of the last "Sheet:… 导入成功！" line. An empty builder yields an
        // empty message. success is set true once the loop finishes.
        result.setMessage(resultStr.length() > 0 ? resultStr.substring(0, resultStr.length()-1) : "");
        return result;
    }
    
    /**
     * For each row with an _id, reads the current document, sets every non-_id key with
     * updateFirst, and then passes the new and old values to the two-way link sync. Rows with an
     * empty id, with no stored document, or with nothing but _id are skipped.
     */
    private void batchUpdate(String designFormCode, List<JSONObject> updateList, List<JSONObject> twoWayLinkRecordWidget) {
        // JSON数据更新
        if(updateList != null && updateList.size() > 0) {
            for (JSONObject jsonData : updateList) {
                String id = jsonData.getString("_id");
                if (oConvertUtils.isEmpty(id)) {
                    continue;
                }
                Query query = Query.query(Criteria.where("_id").is(id));
                // The old document must be read before the update so the link sync can see which
                // linked records changed.
                JSONObject oldJson = mongoTemplate.findOne(query, JSONObject.class, designFormCode);
                if (oldJson == null) {
                    continue;
                }
                // The Update object is created lazily, so a row that contains only _id never
                // triggers a write.
                Update update = null;
                for (String key : jsonData.keySet()) {
                    if ("_id".equals(key)) {
                        continue;
                    }
                    if (update == null) {
                        update = Update.update(key, jsonData.get(key));
                    } else {
                        update.set(key, jsonData.get(key));
                    }
                }
                if (update != null) {
                    mongoTemplate.updateFirst(query, update, designFormCode);
                    // 处理关联记录(单对单)
                    DesignFormData designFormData = new DesignFormData(designFormCode, jsonData);
                    designFormData.setId(id);
                    DesignFormData oldData = new DesignFormData(designFormCode, oldJson);
                    oldData.setId(id);
                    designFormDataService.updateLinkRecordDataForUpdate(designFormCode, twoWayLinkRecordWidget, designFormData, oldData);
                }
            }
        }
    }

    /**
     * 获取数据库的数据
     */
    private List<Document> getDbDataList(String field, String designFormCode) {
        // Only live records are matched, and the projection keeps just the basis field plus _id,
        // which MongoDB returns by default.
        Query query = new Query(Criteria.where("del_flag").is(DesformConstant.DATA_EXIST));
        query.fields().include(field);
        return mongoTemplate.find(query, Document.class, designFormCode);
    }

    /**
     * Returns an export entity for the main widget whose model equals config.titleField in the
     * design JSON. Returns null when the form is null, the design JSON is blank or titleField is
     * empty.
     */
    private ExcelExportEntity getTitleExportEntity(DesignForm designForm, DesformWidgetList widgetList) {
        if (designForm == null) {
            return null;
        }
        String desJson = designForm.getDesformDesignJson();
        if (StringUtils.isBlank(desJson)) {
            return null;
        }
        JSONObject desformJson = JSON.parseObject(desJson);
        JSONObject config = desformJson.getJSONObject("config");
        String model = config.getString("titleField");
        if (oConvertUtils.isEmpty(model)) {
            return null;
        }
        List<DesformWidget> list = new ArrayList<>();
        for(DesformWidget widget: widgetList.main) {
            if (model.equals(widget.getModel())){
                list.add(widget);
                break;
            }
        }
        List<ExcelExportEntity> entityList = DesformUtils.convertToExportEntity(list);
        return entityList.get(0);
    }

    /**
     * 根据传入的字段显示顺序展示列
     * @param fieldKeyString
     * @param widgetList
     * @return
     */
    private List<DesformWidget> getMainFieldList(String fieldKeyString, DesformWidgetList widgetList) {
        // Keys are matched against widget keys in the order requested, and unknown keys are
        // ignored. create_by, update_by, create_time and update_time get synthetic user or date
        // columns. An _id key in any case puts the id column first. Example: "a,_id,create_time"
        // gives [id, a, create_time].
        List<DesformWidget> list = widgetList.main;
        List<DesformWidget> mainFieldList = new ArrayList<>();
        if (oConvertUtils.isEmpty(fieldKeyString)) {
            // Returns widgetList.main itself, not a copy.
            return list;
        }
        boolean hasId = false;
        for (String key : fieldKeyString.split(",")) {
            if (key == null) {
                continue;
            }
            if (!hasId && key.equalsIgnoreCase("_id")) {
                hasId = true;
            }
            for (DesformWidget widget : list) {
                if (key.equals(widget.getKey())) {
                    if (WidgetTypes.LINK_RECORD == widget.getType() && !widget.isSubTable()) {
                        // 判断关联记录是否拆分显示
                        String idKey = key + "_id";
                        // Uses a substring check on the whole key string, so "owner" is split into
                        // a grouped display when "owner_id" appears anywhere in it. The flag is
                        // set on the shared widget object.
                        if (fieldKeyString.indexOf(idKey) >= 0) {
                            widget.getOptions().setGroupTitle(true);
                        }
                    }
                    mainFieldList.add(widget);
                    break;
                }
            }
            // 主表创建人/修改人
            if ("create_by".equals(key)) {
                mainFieldList.add(new DesformWidget("创建人", key, WidgetTypes.SELECT_USER));
                continue;
            }
            if ("update_by".equals(key)) {
                mainFieldList.add(new DesformWidget("修改人", key, WidgetTypes.SELECT_USER));
                continue;
            }
            // 主表创建时间/修改时间
            if ("create_time".equals(key)) {
                mainFieldList.add(new DesformWidget("创建时间", key, WidgetTypes.DATE));
                continue;
            }
            if ("update_time".equals(key)) {
                mainFieldList.add(new DesformWidget("修改时间", key, WidgetTypes.DATE));
                continue;
            }
        }
        if (hasId) {
            mainFieldList.add(0, DesformWidget.getIdWidget());
        }
        return mainFieldList;
    }

    /**
     * 一次性查询全部
     */
    private List<Map<String, Object>> getAllDataList(DesignForm designForm, DesignExportModel exportModel, String username) {
        // Builds the same query as the paged export (top-5 fields, super query, selected ids,
        // default create_time descending) but fetches every match in one query.
        String listViewId = exportModel.getListViewId();
        String code = designForm.getDesformCode();
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, username);
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);

        String superQueryString = exportModel.getSuperQuery();
        Map<String, String[]> parameterMap = exportModel.getParameterMap();
        DesformSuperQuery superQuery = null;
        try {
            superQuery = DesformQueryUtils.parseSuperQuery(superQueryString, parameterMap);
            superQuery.setParameterMap(parameterMap);

            String selections = exportModel.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selections)) {
                superQuery.add(new SuperQueryItem("string", "_id", selections, QueryRuleEnum.IN));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("处理高级查询条件失败", e.getMessage());
        }
        Query query = designFormListViewService.getQuery(username, designForm, superQuery, listViewModel);
        if (query == null) {
            query = new Query();
        }
        // 加上排序
        List<OrderItem> orderList = listViewModel.getOrderList();
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.withSortByOrders(orderList, query);

        List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, code).stream().map(document -> {
            return new DesignFormData(code, document);
        }).collect(Collectors.toList());

        // The 2000-record limit is checked after the full fetch; exceeding it aborts the export
        // with a JeecgBootException.
        if (dataList != null && dataList.size() > 2000) {
            throw new JeecgBootException("数据量大于2000条导出上限，请缩小查询范围！");
        }
        // 查询关联表获取数据，并赋值给数据
        designFormDataService.queryLinkFieldData(designForm, dataList);
        // 转换数据结构
        List<Map<String, Object>> designFormDataList = new ArrayList<>(dataList.size());
        // Records with blank data JSON are dropped, so the result can be shorter than the query
        // result.
        for (DesignFormData dataItem: dataList) {
            String dataJsonString = dataItem.getDesformDataJson();
            if (StringUtils.isNotBlank(dataJsonString)) {
                designFormDataList.add(JSON.parseObject(dataJsonString).getInnerMap());
            }
        }
        return designFormDataList;
    }

    /**
     * Applies skip and limit to the passed query in place. Example: page 3 with size 500 gives
     * skip 1000 and limit 500. The skip is computed as a long, so a large page number times page
     * size does not overflow int.
     */
    private List<Map<String, Object>> getExportDataPage(Query query, int pageNo, int pageSize, DesignForm designForm) {
        long skip = (long) (pageNo - 1) * pageSize;
        query.skip(skip).limit(pageSize);
        String desformCode = designForm.getDesformCode();
        List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, desformCode).stream().map(document -> {
            return new DesignFormData(desformCode, document);
        }).collect(Collectors.toList());

        // 查询关联表获取数据，并赋值给数据
        designFormDataService.queryLinkFieldData(designForm, dataList);
        // Unlike getAllDataList, this returns each record's getDesformData map instead of parsing
        // its JSON string.
        return dataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
    }

    /**
     * 获取文件保存路径
     *
     * @param multipartFile excel文件
     * @return
     */
    private String getUploadFilePath(MultipartFile multipartFile) {
        // Builds uploadPath/designFormExcel/<dir>/<name>, where <dir> comes from
        // DateUtils.timestamptoStr(null). A millisecond timestamp is inserted before the last dot,
        // so "report.v2.xlsx" becomes "report.v2_<millis>.xlsx". A name without a dot gets the
        // timestamp appended.
        String basePath = uploadPath;
        String bizPath = "designFormExcel";
        String fileName = null;
        String nowDateStr = DateUtils.timestamptoStr(null);
        File file = new File(basePath + File.separator + bizPath + File.separator + nowDateStr + File.separator);
        // 创建目录
        if (!file.exists()) {
            // Creates any missing parent directories before the file is written.
            file.mkdirs();
        }
        // 获取文件名
        String orgName = multipartFile.getOriginalFilename();
        orgName = CommonUtils.getFileName(orgName);
        if (orgName.indexOf(".") != -1) {
            fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.lastIndexOf("."));
        } else {
            fileName = orgName + "_" + System.currentTimeMillis();
        }
        String savePath = file.getPath() + File.separator + fileName;
        return savePath;
    }


    /**
     * 获取子表对象
     * @param mainFieldList
     * @return
     */
    private DesformWidgetList getSubTableWidgetList(List<DesformWidget> mainFieldList) {
        // Keeps the link-record widgets that are sub tables or that show many records as a table,
        // whose source form exists and parses, and that have non-empty showFields. main holds
        // those widgets, sub maps each widget model to the source form's chosen fields, and
        // subNames maps it to the source form name.
        DesformWidgetList desformWidgetList = new DesformWidgetList();
        Map<String, List<DesformWidget>> sub = new HashMap<>();
        Map<String, String> subNames = new HashMap<>();
        List<DesformWidget> main = new ArrayList<>();

        for (DesformWidget widget : mainFieldList) {
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                Boolean isSubTable = widget.isSubTable();
                DesformOptions options = widget.getOptions();
                boolean isLinkRecordTable = "many".equals(options.getShowMode()) && "table".equals(options.getShowType());
                if (isSubTable.equals(true) || isLinkRecordTable) {
                    String code = options.getSourceCode();
                    String model = widget.getModel();
                    // Looks up the source form by code once for each qualifying widget.
                    DesignForm designForm = designFormService.getByCode(code);
                    if (designForm == null) {
                        continue;
                    }
                    DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm, false);
                    if(widgetList == null) {
                        continue;
                    }

                    String showFields = options.getShowFields();
                    if (oConvertUtils.isEmpty(showFields)) {
                        continue;
                    }
                    main.add(widget);
                    // showFields is a JSON array of source-form model names;
                    // getLinkRecordMainFieldList turns it into widgets and adds the two-way field
                    // if it is missing.
                    List<String> fieldList = JSONArray.parseArray(showFields, String.class);
                    List<DesformWidget> widgets = getLinkRecordMainFieldList(options.getTwoWayModel(), fieldList, widgetList);
                    sub.put(model, widgets);
                    subNames.put(model, designForm.getDesformName());
                }
            }
        }
        desformWidgetList.main = main;
        desformWidgetList.sub = sub;
        desformWidgetList.subNames = subNames;
        return desformWidgetList;
    }

    /**
     * 创建子表sheet
     */
    private void createSubTableSheet(
        DesignForm designForm,
        String model,
        DesformWidgetList widgetList,
        XSSFWorkbook wb,
        List<Map<String, Object>> dataList,
        String titleField,
        ExcelExportEntity titleExportEntity,
        String sheetNamePrefix
    ) {
        // Adds the form name prefix to the shared title entity's name, for example "Title" becomes
        // "Orders_Title". The startsWith check stops repeated calls and later pages from adding it
        // twice.
        String namePrefix = designForm.getDesformName() + "_";
        if (!titleExportEntity.getName().startsWith(namePrefix)) {
            titleExportEntity.setName(namePrefix + titleExportEntity.getName());
        }

        // Does nothing unless the model is an embedded sub-table key of this form.
        List<DesformWidget> subWidgetList = widgetList.sub.get(model);
        if (!CollectionUtils.isEmpty(subWidgetList)) {
            String sheetName = sheetNamePrefix + widgetList.subNames.get(model);
            List<ExcelExportEntity> newEntityList = new ArrayList<>();
            newEntityList.add(titleExportEntity);
            List<ExcelExportEntity> subEntityList = DesformUtils.convertToExportEntity(subWidgetList);
            newEntityList.addAll(subEntityList);

            // ******* 转成子表数据列表 ***** //
            List<Map<String, Object>> newDataList = new ArrayList<>();

            for (Map<String, Object> mainData : dataList) {
                // The sub-table value is a URL-encoded JSON array string; it is decoded as UTF-8
                // and each element becomes one row. A parent with 3 sub rows yields 3 sheet rows,
                // and a parent with none yields no rows.
                Object subDataObj = mainData.get(model);
                List<Map<String, Object>> subDataList = new ArrayList<>();
                if (!oConvertUtils.isEmpty(subDataObj)) {
                    try {
                        String str = URLDecoder.decode(subDataObj.toString(), "UTF-8");
                        JSONArray subDataArray = JSON.parseArray(str);
                        for (int i = 0; i < subDataArray.size(); i++) {
                            subDataList.add(subDataArray.getJSONObject(i).getInnerMap());
                        }
                    } catch (UnsupportedEncodingException e) {
                        log.error("子表数据转换出错", e.getMessage());
                    }
                }
                // 转换显示数据
                ConvertUtil.doConvertDataList(1, subDataList, subWidgetList);
                for (Map<String, Object> subMap : subDataList) {
                    Map<String, Object> newData = new HashMap<>();
                    // The parent's title value is put first, so a sub field with the same key
                    // overwrites it.
                    newData.put(titleField, mainData.get(titleField));
                    newData.putAll(subMap);
                    newDataList.add(newData);
                }
            }

            ExcelExportServer subServer = new ExcelExportServer();
            ExportParams subExportParams = new ExportParams();
            subExportParams.setSheetName(sheetName);
            subExportParams.setType(ExcelType.XSSF);
            subServer.createSheetForMap(wb, subExportParams, newEntityList, newDataList);
        }
    }


    /**
     *  创建关联记录子表sheet
     */
    private void createLinkRecordSubTableSheet(
            DesignForm designForm,
            String model,
            DesformWidgetList widgetList,
            XSSFWorkbook wb,
            List<Map<String, Object>> dataList,
            String titleField,
            ExcelExportEntity titleExportEntity,
            String sheetNamePrefix
    ) {
        // Writes a sheet of the linked records for one link-record widget. The columns are 记录ID
        // (_id, width 30), then the title column, then the chosen source fields. With a two-way
        // model, the title column is added only when the source fields lack the two-way field.
        List<DesformWidget> subWidgetList = widgetList.sub.get(model);
        if (!CollectionUtils.isEmpty(subWidgetList)) {
            String sheetName = sheetNamePrefix + widgetList.subNames.get(model);
            List<DesformWidget> findWid = widgetList.main.stream().filter(i-> i.getModel().equals(model)).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(findWid)) {
                return;
            }

            DesformWidget mainField = findWid.get(0);
            String twoWayModel = mainField.getOptions().getTwoWayModel();
            List<ExcelExportEntity> newEntityList = new ArrayList<>();
            List<ExcelExportEntity> subEntityList = DesformUtils.convertToExportEntity(subWidgetList);
            // When no source field converts to a column, the sheet is still created, but with no
            // columns.
            if (subEntityList.size() > 0) {
                newEntityList.add(new ExcelExportEntity("记录ID", "_id", 30));
                if (oConvertUtils.isEmpty(twoWayModel)) {
                    String namePrefix = designForm.getDesformName() + "_";
                    if (!titleExportEntity.getName().startsWith(namePrefix)) {
                        titleExportEntity.setName(namePrefix + titleExportEntity.getName());
                    }
                    newEntityList.add(titleExportEntity);
                } else {
                    boolean notHasField = true;
                    List<ExcelExportEntity> subTableLinkRecordFieldList = subEntityList.stream().filter(i -> i.getKey().equals(twoWayModel)).collect(Collectors.toList());
                    if (subTableLinkRecordFieldList != null && subTableLinkRecordFieldList.size() > 0) {
                        notHasField = false;
                    }
                    if (notHasField) {
                        newEntityList.add(titleExportEntity);
                    }
                }

                newEntityList.addAll(subEntityList);
            }
            // ******* 转成子表数据列表 ***** //
            List<Map<String, Object>> newDataList = new ArrayList<>();
            Set<String> idSet = new HashSet<>();
            for (Map<String, Object> mainData : dataList) {
                Object subDataObj = mainData.get(model);
                List<Map<String, Object>> subDataList = new ArrayList<>();
                if (oConvertUtils.isNotEmpty(subDataObj)) {
                    List<String> idList = null;
                    // 判断是否是单值
                    if (subDataObj instanceof JSONArray || subDataObj.toString().indexOf("[") >= 0) {
                        idList = JSONArray.parseArray(subDataObj.toString(), String.class);
                    } else {
                        idList = Arrays.asList(subDataObj.toString().split(","));
                    }
                    String tableCode = findWid.get(0).getOptions().getSourceCode();
                    // Runs one query against the source collection for each parent record.
                    Query query = Query.query(Criteria.where("_id").in(idList));
                    List<DesignFormData> dataList2 = mongoTemplate.find(query, Document.class, tableCode).stream().map(document -> {
                        return new DesignFormData(tableCode, document);
                    }).collect(Collectors.toList());
                    for (DesignFormData dataItem : dataList2) {
                        String dataJsonString = dataItem.getDesformDataJson();
                        if (StringUtils.isNotBlank(dataJsonString)) {
                            subDataList.add(JSON.parseObject(dataJsonString).getInnerMap());
                        }
                    }
                }
                // 转换显示数据
                ConvertUtil.doConvertDataList(1, subDataList, subWidgetList);
                for (Map<String, Object> subMap : subDataList) {
                    if(oConvertUtils.isNotEmpty(twoWayModel)){
                        // With a two-way link, a linked record shared by several parents is
                        // written only once, tagged with the title of the first parent that
                        // references it.
                        String id = subMap.get("_id").toString();
                        if(idSet.contains(id)){
                            continue;
                        }
                        idSet.add(id);
                    }
                    Map<String, Object> newData = new HashMap<>();
                    newData.put(titleField, mainData.get(titleField));
                    newData.putAll(subMap);
                    newDataList.add(newData);
                }
            }

            ExcelExportServer subServer = new ExcelExportServer();
            ExportParams subExportParams = new ExportParams();
            subExportParams.setSheetName(sheetName);
            subExportParams.setType(ExcelType.XSSF);
            subServer.createSheetForMap(wb, subExportParams, newEntityList, newDataList);
        }


    }
    // 获取单对单关联记录
    private List<JSONObject> getTwoWayLinkRecordWidget(List<DesformWidget> main) {
        // Selects single-mode link-record widgets that have a two-way model and converts each one
        // to a JSONObject for the link-sync calls in designFormDataService.
        List<JSONObject> result = new ArrayList<>();
        for(DesformWidget widget: main){
            if(WidgetTypes.LINK_RECORD == widget.getType()){
                DesformOptions options = widget.getOptions();
                if("single".equals(options.getShowMode())){
                    String twoWay = options.getTwoWayModel();
                    if(oConvertUtils.isNotEmpty(twoWay)){
                        JSONObject obj = (JSONObject) JSONObject.toJSON(widget);
                        result.add(obj);
                    }
                }

            }
        }
        return result;
    }

    /**
     * 判断单元格是否位于同一行内的合并区域，是则返回合并区域的起止列
     *
     * @param sheet
     * @param row
     * @param col
     * @return
     */
    private Integer[] isMergeRowCell(Sheet sheet, int row, int col) {
        // Considers only merged regions that lie within one row. Example: a region on row 0
        // spanning columns 2 to 4 returns [2,4] for column 3. Vertical merges and unmerged cells
        // return null.
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            int firstRow = region.getFirstRow();
            int lastRow = region.getLastRow();
            int firstCol = region.getFirstColumn();
            int lastCol = region.getLastColumn();
            if (firstRow == lastRow) {
                // 直接判断是否在合并单元格内
                if (firstRow == row && firstCol <= col && lastCol >= col) {
                    return new Integer[]{firstCol, lastCol};
                }
            }
        }
        return null;
    }

    /**
     * Builds combined header names from the row below a merged header cell. Example: "Address"
     * merged above "City" and "Zip" gives "Address_City" and "Address_Zip". A missing cell gives
     * just the prefix, and an unreadable cell gives an empty string.
     */
    private List<String> getNextRowCell(String pre, Sheet sheet, int rowIndex, Integer[] mergeCols) {
        Row row = sheet.getRow(rowIndex);
        List<String> rowList = new ArrayList<>();
        String val;
        for (int colIndex = mergeCols[0]; colIndex <= mergeCols[1]; colIndex++) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                rowList.add(pre);
            } else {
                try {
                    // Forcing the cell type to STRING lets numeric and other cells be read as
                    // text.
                    cell.setCellType(CellType.STRING);
                    val = cell.getStringCellValue();
                    rowList.add(pre + "_" + val);
                } catch (Exception e) {
                    rowList.add("");
                }
            }
        }
        return rowList;
    }

    /**
     * 计算存在合并单元格整行长度
     *
     * @param row 行
     * @return 长度
     */
    private int getActualNumberOfCells(Row row) {
        // 物理单元格数
        int numCells = row.getPhysicalNumberOfCells();
        // 合并区域数
        int numMergedRegions = row.getSheet().getNumMergedRegions();
        // Adds the extra width of every merged region in the sheet, whatever its row. Example: 5
        // physical cells and one region over columns 1 to 3 (diff 2) give 7.
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress mergedRegion = row.getSheet().getMergedRegion(i);
            int diff = mergedRegion.getLastColumn() - mergedRegion.getFirstColumn();
            if (diff > 0) {
                numCells = numCells + (diff);
            }
        }
        return numCells;
    }

    /**
     * Matches showFields entries against widget models in the given order. It then appends the
     * source widget for the two-way model when that widget is not already selected, so the link
     * back to the parent can be exported. A null twoWayModel adds nothing.
     */
    private List<DesformWidget> getLinkRecordMainFieldList(String twoWayModel, List<String> fieldList, DesformWidgetList widgetList) {
        List<DesformWidget> list = widgetList.main;
        List<DesformWidget> mainFieldList = new ArrayList<>();
        for (String key : fieldList) {
            if (key == null) {
                continue;
            }
            for (DesformWidget widget : list) {
                if (key.equals(widget.getModel())) {
                    mainFieldList.add(widget);
                    break;
                }
            }
        }
        // 判断子表是否含有双向关联字段
        List<DesformWidget> linkTwoWayFields = mainFieldList.stream().filter(i -> i.getModel().equals(twoWayModel)).collect(Collectors.toList());
        if (linkTwoWayFields.size() == 0 && twoWayModel != null) {
            for(DesformWidget widget: list) {
                if (twoWayModel.equals(widget.getModel())) {
                    mainFieldList.add(widget);
                    break;
                }
            }
        }
        return mainFieldList;
    }

    private DesignUploadExcelInfo getExcelData(File file) throws IOException {
        // Try-with-resources closes the workbook after all sheets are read.
        try (Workbook workbook = WorkbookFactory.create(file)) {
        int sheetCount = workbook.getNumberOfSheets();
        DesignUploadExcelInfo info = new DesignUploadExcelInfo();
        for (int i = 0; i < sheetCount; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            DesignUploadExcelSheet mySheet = new DesignUploadExcelSheet(sheetName);
            Map<Integer, List<String>> sheetData = new HashMap<>();
            int rowCount = sheet.getLastRowNum() + 1;
            // The preview is capped at the first 10 rows of each sheet.
            if (rowCount > 10) {
                rowCount = 10;
            }
            Row temp = sheet.getRow(0);
            // A sheet without a first row is left out of the preview entirely.
            if (temp == null) {
                continue;
            }
            // The column count comes from the first row, widened by the merged regions.
            int colCount = getActualNumberOfCells(temp);
            // mergeNextRowIndex marks the row already folded into the header above it. Example: a
            // merged "Address" on row 0 with City and Zip on row 1 puts "Address_City" and
            // "Address_Zip" in entry 0, skips row 1, and makes row 2 entry 1.
            int mergeNextRowIndex = -1;
            int dataIndex = -1;
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                // 此行已并入上一行的表头
                if (mergeNextRowIndex == rowIndex) {
                    continue;
                }
                // The index is advanced before the null-row check, so a missing row uses up an
                // index without adding an entry.
                dataIndex++;
                Row row = sheet.getRow(rowIndex);
                if (row == null) {
                    continue;
                }
                List<String> rowList = new ArrayList<>();
                boolean hasMerge = false;
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    Cell cell = row.getCell(colIndex);
                    // Empty cells are skipped without any placeholder, so later values move left
                    // in rowList.
                    if (cell == null) {
                        continue;
                    }
                    Integer[] mergeCols = isMergeRowCell(sheet, rowIndex, colIndex);
                    // Only the first column of a merged span is processed, because getNextRowCell
                    // already covers the whole span.
                    if (mergeCols != null && mergeCols[0] < colIndex) {
                        continue;
                    }

                    if (cell == null) {
                        rowList.add("");
                    } else {
                        String cellText = "";
                        try {
                            cell.setCellType(CellType.STRING);
                            cellText = cell.getStringCellValue();
                        } catch (Exception e) {}

                        if (mergeCols == null) {
                            rowList.add(cellText);
                        } else {
                            hasMerge = true;
                            List<String> nextRowCells = getNextRowCell(cellText, sheet, 1 + rowIndex, mergeCols);
                            rowList.addAll(nextRowCells);
                        }
                    }
                }
                // A merge in any previewed row, not only the first, causes the next row to be
                // skipped.
                if (hasMerge) {
                    mergeNextRowIndex = rowIndex + 1;
                }
                sheetData.put(dataIndex, rowList);
            }
            mySheet.setSheetData(sheetData);
            info.addSheet(mySheet);
        }
        return info;
        }
    }

    /**
     * Loads every record of the link's source collection, projecting only the title field plus
     * _id, which MongoDB returns by default.
     */
    private List<JSONObject> getLinkRecordList(DesformWidget widget) {
        String table = widget.getOptions().getSourceCode();
        String titleField = widget.getOptions().getTitleField();
        Query query = new Query();
        query.fields().include(titleField);
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, table);
        return list;
    }

    /**
     * 把关联记录数据转成标题字段的文本
     *
     * @param val
     * @param list
     * @param widget
     * @return
     */
    private Object translateLinkRecord(Object val, List<JSONObject> list, DesformWidget widget) {
        // Turns a list of record ids into their title texts joined by commas, such as ["1","2"]
        // becoming "A,B". Ids that are not found are dropped. If no title is found, or the value
        // is not a List, the original value is returned.
        if (val == null) {
            return null;
        }
        if (val instanceof List) {
            String titleField = widget.getOptions().getTitleField();
            List<String> strList = (List) val;
            List<String> textList = new ArrayList<>();
            for (String str : strList) {
                if (oConvertUtils.isEmpty(str)) {
                    continue;
                }
                for (JSONObject json : list) {
                    if (str.equals(json.getString("_id"))) {
                        String temp = json.getString(titleField);
                        textList.add(temp);
                        break;
                    }
                }
            }
            if (textList.size() > 0) {
                return String.join(",", textList);
            }
        }
        return val;
    }

}
