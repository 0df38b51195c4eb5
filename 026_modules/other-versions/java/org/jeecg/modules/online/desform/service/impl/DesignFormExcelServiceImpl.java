/*
 * Exports design-form records to XLSX workbooks and imports them back from uploaded Excel files.
 * Export reads the form's widget layout, picks the columns, and fetches rows either in one query
 * with a cap or page by page with one main sheet per page. It converts dictionary values and
 * writes a main sheet, plus optional sheets for sub-tables and linked-record forms whose rows
 * carry the main record's title value when the form has a title field. Import takes two calls in
 * order: uploadExcel saves the file, previews up to ten rows of each sheet and stores the saved
 * path in Redis for one hour under an MD5 key. doImportData resolves that key, then runs a
 * main-table importer followed by one sub-table importer per requested relation. The title export
 * entity is shared by the sheet writers, which prefix its name and key in place.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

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

import org.apache.commons.lang.StringUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.Md5Util;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.query.dict.DictConstants;
import org.jeecg.modules.online.desform.importer.AbstractImporter;
import org.jeecg.modules.online.desform.importer.impl.MainTableImporter;
import org.jeecg.modules.online.desform.importer.impl.SubTableImporter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormExcelService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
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
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

@Service("designFormExcelService")
public class DesignFormExcelServiceImpl implements IDesignFormExcelService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormExcelServiceImpl.class);

    @Autowired
    private IDesignFormDataService designFormDataService;
    @Autowired
    private IDesignFormService designFormService;
    @Autowired
    private IDesignFormListViewService designFormListViewService;
    /**
     * Maps the MD5 file key to the saved upload path; uploadExcel writes each entry with a
     * one-hour expiry and doImportData reads it back.
     */
    @Autowired
    public RedisTemplate redisTemplate;

    /**
     * Root directory under which uploaded Excel files are saved; the same value is passed to
     * DesignFormUtil.buildExportEntities and to both importers.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;

    /**
     * Builds the whole workbook from a single query; queryExportRows throws when more than 2000
     * rows come back, while getDataSheetWorkbook pages instead and has no such cap.
     */
    @Override
    public Workbook getDataWorkbook(DesignForm designForm, DesignExportModel exportModel, String username) throws UnsupportedEncodingException {
        XSSFWorkbook workbook = new XSSFWorkbook();

        // list is a separate list holding the same row maps: dictionary conversion works on list,
        // while data is handed on as its own list to the sub-sheet writers, which read each row's
        // sub-table and title values from it.
        List<Map<String, Object>> data = queryExportRows(designForm, exportModel, username);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> map : data) {
            list.add(map);
        }

        // 组装表单设计json
        DesformWidgetList formWidgetList = DesignFormUtil.parseWidgetList(designForm, false);
        assert formWidgetList != null;
        // 需要导出的字段
        List<DesformWidget> widgetList = selectExportWidgets(exportModel.getFieldKeyString(), formWidgetList);

        // 类型转换器转换数据
        DictConstants.fillDictData(1, list, widgetList);
        // 构建所需的ExcelExportEntity列表
        List<ExcelExportEntity> entityList = DesignFormUtil.buildExportEntities(widgetList, uploadPath);

        // 使用ExecelExportServer直接导出所有数据到Excel
        ExcelExportServer exportServer = new ExcelExportServer();
        ExportParams exportParams = new ExportParams();
        exportParams.setSheetName(designForm.getDesformName());
        exportParams.setType(ExcelType.XSSF);
        // Writes the main sheet, named after the form, with one column per selected widget and one
        // row per record.
        exportServer.createSheetForMap(workbook, exportParams, entityList, list);

        // 如果导出关联数据--> 按子表插入新SHEET
        DesformWidgetList linkWidgetList = groupLinkWidgets(formWidgetList.main);
        String subTables = exportModel.getSubTables();
        if (oConvertUtils.isNotEmpty(subTables)) {
            // 主表标题字段
            ExcelExportEntity titleExportEntity = buildTitleExportEntity(designForm, formWidgetList);
            String titleKey = titleExportEntity == null ? null : titleExportEntity.getKey().toString();
            // Keys come from a comma list such as "items,orders"; blank entries from doubled or
            // trailing commas are skipped. Both writers run for every key, and each writes a sheet
            // only if its own widget map has an entry for that key; the empty prefix gives sheets
            // the related form's plain name.
            String[] strings = subTables.split(",");
            for (String subTable : strings) {
                if (oConvertUtils.isEmpty(subTable)) {
                    continue;
                }
                // 写入子表数据Sheet
                writeSubTableSheet(designForm, subTable, formWidgetList, workbook, data, titleKey, titleExportEntity, "");
                // 写入关联表数据Sheet
                writeLinkedSheet(designForm, subTable, linkWidgetList, workbook, data, titleKey, titleExportEntity, "");
            }
        }

        return workbook;
    }

    /**
     * 分页导出表单数据到Sheet，每个Sheet最多写入sheetSize条数据
     *
     * @param sheetSize 自定义Sheet页大小，可以根据Excel版本自定义数据量；
     * @param designForm 表单对象
     * @param exportModel 导出参数
     * @param username 登录用户名
     * @return
     */
    @Override
    public Workbook getDataSheetWorkbook(int sheetSize, DesignForm designForm, DesignExportModel exportModel, String username) {
        // Each page of sheetSize rows becomes its own main sheet, followed by that page's
        // sub-table and linked sheets, so no main sheet holds more than sheetSize data rows.
        XSSFWorkbook workbook = new XSSFWorkbook();

        // 组装表单设计json
        DesformWidgetList formWidgetList = DesignFormUtil.parseWidgetList(designForm, false);
        assert formWidgetList != null;
        // 需要导出的字段
        List<DesformWidget> widgetList = selectExportWidgets(exportModel.getFieldKeyString(), formWidgetList);
        // 构建所需的ExcelExportEntity列表(配置字段解析)
        List<ExcelExportEntity> entityList = DesignFormUtil.buildExportEntities(widgetList, uploadPath);

        // 处理是否导出关联数据--> 按子表插入新SHEET
        String titleKey = null;
        ExcelExportEntity titleExportEntity = null;
        DesformWidgetList linkWidgetList = groupLinkWidgets(formWidgetList.main);

        boolean isSubTable = false;
        boolean isLinkData = false;
        Set<String> subTableSet = null;

        // Collects distinct non-blank keys; if every entry is blank the set stays null and both
        // flags stay false, so no sub-sheets are written. The two flags always hold the same
        // value.
        if (oConvertUtils.isNotEmpty(exportModel.getSubTables())) {
            // 本参数有值表示需要导出子表数据作为附属Sheet
            String[] subTKeys = exportModel.getSubTables().split(",");
            for (String subTable : subTKeys) {
                if (!oConvertUtils.isEmpty(subTable)) {
                    if (subTableSet == null) {
                        subTableSet = new HashSet<>();
                    }
                    subTableSet.add(subTable);
                }
            }
            isLinkData = !CollectionUtils.isEmpty(subTableSet);
            isSubTable = isLinkData;
        }

        // 主表标题字段
        titleExportEntity = buildTitleExportEntity(designForm, formWidgetList);
        // Computed once before any page; later pages reuse the entity the first page's writers
        // already prefixed, while titleKey keeps the unprefixed key.
        titleKey = titleExportEntity == null ? null : titleExportEntity.getKey().toString();

        // 分页查询数据写入Excel
        String listViewId = exportModel.getListViewId();
        // The list view supplies the sort order; its field list is replaced with fields built from
        // the form itself.
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, username);
        listViewModel.setFieldList(DesformQueryUtils.buildFieldList(designForm));

        String superQueryString = exportModel.getSuperQuery();
        // Only strings containing a percent sign are URL-decoded; a decoding failure leaves the
        // string as it was.
        if (oConvertUtils.isNotEmpty(superQueryString)) {
            // 解码URL编码的查询条件
            if (superQueryString.contains("%")) {
                try {
                    superQueryString = URLDecoder.decode(superQueryString, "UTF-8");
                } catch (Exception e) {}
            }
        }
        Map<String,String[]> parameter = exportModel.getParameterMap();
        // 解析处理合并高级查询条件与普通查询条件
        DesformSuperQuery desformSuperQuery = null;
        try {
            // Merges the advanced query with the plain request parameters; when ids are selected,
            // an IN condition on _id limits the export to them. If parsing throws
            // UnsupportedEncodingException the error is logged and desformSuperQuery may reach the
            // page query as null.
            desformSuperQuery = DesformQueryUtils.parseSuperQuery(superQueryString, parameter);
            desformSuperQuery.setParameterMap(parameter);
            // 处理选择部分数据导出
            String selectedIds = exportModel.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selectedIds)) {
                SuperQueryItem superQueryItem = new SuperQueryItem("string", "_id", selectedIds, QueryRuleEnum.IN);
                desformSuperQuery.add(superQueryItem);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("处理高级查询条件失败：{}", e.getMessage());
        }

        // 排序逻辑
        List<OrderItem> orderList = listViewModel.getOrderList();
        // Without a list-view sort, rows are exported newest first by create_time.
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }

        // 页码从1开始，每个SHEET写入sheetSize条数据
        int pageIndex = 1;
        // flag stays true while the last page came back full; the loop ends on a short page or on
        // an empty one.
        boolean flag = true;

        // 循环查询导出数据
        while (flag) {
            List<Map<String, Object>> list = designFormDataService.getExportDataPage(username, designForm, desformSuperQuery, pageIndex, sheetSize, listViewModel);
            // An empty page ends the loop without writing a sheet: on page 1 this means nothing
            // matched and the workbook has no sheets, on a later page it follows a full final
            // page.
            if (list.isEmpty()) {
                break;
            }

            // data is built only when sub-sheets are wanted and is null otherwise; it never
            // reaches the writers in that case because they run only under isLinkData, which has
            // the same value.
            List<Map<String, Object>> data = null;
            if (isSubTable) {
                data = new ArrayList<>(list);
            }

            // 本次查询数据量等于pageSize，流程多循环一次，避免数据刚好被整除的情况
            flag = (list.size() == sheetSize);
            // 类型转换器转换数据
            DictConstants.fillDictData(1, list, widgetList);

            // 使用ExcelExportServer直接导出所有数据到Excel
            ExcelExportServer exportServer = new ExcelExportServer();
            // Example with sheetSize 1000 and form name X: 2500 rows give sheets X_1, X_2, X_3
            // holding 1000, 1000 and 500 rows; 400 rows give one sheet X; exactly 1000 rows give
            // X_1, because the full page keeps flag true and the next, empty page breaks the loop.
            ExportParams exportParams = new ExportParams();
            // SHEET名称
            if (!flag && pageIndex <= 1) {
                exportParams.setSheetName(designForm.getDesformName());
            } else {
                exportParams.setSheetName(designForm.getDesformName() + "_" + pageIndex);
            }
            exportParams.setType(ExcelType.XSSF);
            exportServer.createSheetForMap(workbook, exportParams, entityList, list);

            // 如果导出关联数据--> 按子表插入新SHEET
            if (isLinkData) {
                // Sub-sheet names start with the page's sheet name, e.g. "X_2_" followed by the
                // related form name, which keeps each page's sub-sheets apart.
                String prefixName = exportParams.getSheetName() + "_";
                // 写入子表数据Sheet
                for (String subTable : subTableSet) {
                    writeSubTableSheet(designForm, subTable, formWidgetList, workbook, data, titleKey, titleExportEntity, prefixName);
                    writeLinkedSheet(designForm, subTable, linkWidgetList, workbook, data, titleKey, titleExportEntity, prefixName);
                }
            }

            // 循环本次查询改变参数
            if (flag) {
                // pageIndex advances only after a full page; once flag turns false the while
                // condition ends the loop after this pass.
                pageIndex++;
            }
        }
        return workbook;
    }

    // ###### 解析Excel数据导入部分 START ######

    /**
     * Excel导入：第一步从Excel获取所有sheet的表单数据和子表数据
     *
     * @param multipartFile
     * @param designFormCode
     * @return
     * @throws IOException
     */
    @Override
    public DesignUploadExcelInfo uploadExcel(MultipartFile multipartFile, String designFormCode) throws IOException {

        // 保存文件到本地
        String uploadFile = buildUploadFilePath(multipartFile);
        // The file is saved under a timestamped name before parsing, because doImportData later
        // reopens it from disk by its path.
        File file = new File(uploadFile);
        FileCopyUtils.copy(multipartFile.getBytes(), file);

        // 解析文件
        DesignUploadExcelInfo designUploadExcelInfo = parseUploadExcel(file);

        // 存入 redis
        String fileKey = Md5Util.md5Encode(uploadFile, "utf-8");
        // The key is the MD5 of the saved path and resolves to that path for one hour; after that
        // doImportData reports the upload as expired. The key is returned in the preview so the
        // client can send it back.
        redisTemplate.opsForValue().set(fileKey, uploadFile, 1, TimeUnit.HOURS);
        designUploadExcelInfo.setFileKey(fileKey);
        return designUploadExcelInfo;
    }

    /**
     * Excel导入：第二步做数据导入
     * @param importModel
     * @return
     * @throws Exception
     */
    @Override
    public Result<?> doImportData(DesignImportModel importModel) throws Exception {
        // Requires an earlier uploadExcel: the form must exist by code and the file key must still
        // resolve to a file on disk; each failed check returns an error Result instead of
        // throwing.
        String formCode = importModel.getDesignFormCode();
        DesignForm form = designFormService.getByCode(formCode);
        if (form == null) {
            return Result.error("无法导入不存在的表单");
        }
        String fileKey = importModel.getFileKey();
        Object fileLoc = redisTemplate.opsForValue().get(fileKey);
        if (fileLoc == null) {
            return Result.error("上传文件已经失效,请重新操作！");
        }
        File file = new File(fileLoc.toString());
        if (!file.exists()) {
            return Result.error("文件不存在,请重新操作！");
        }

        // The converter map and parsed widget list are built once from the form design and shared
        // by the main importer and every sub-table importer.
        JSONArray widgetFieldList = DesignFormUtil.getWidgetList(form);
        Map converterMap = DesignFormUtil.buildConverterMap(widgetFieldList);

        DesformWidgetList widgetList = DesignFormUtil.parseWidgetList(widgetFieldList, false);
        assert widgetList != null;
        // 导入主表数据
        MainTableImporter importer = new MainTableImporter(file, uploadPath, form, converterMap, widgetList);
        // Main-table sheets are imported first; their Result, whose map gathers replacement
        // values, becomes the response that sub-table results are merged into.
        Result<Map<String, String>> importResult = importSheetData(importModel, importer);
        // 需要导入的子表
        Map<String, DesignImportModel> subRelationMap = importModel.getSubRelationMap();
        // Each entry maps a sub-table key to its own import model; the model is flagged as a
        // sub-table and given its key before a fresh importer reads its sheets from the same file.
        if (subRelationMap != null && !subRelationMap.isEmpty()) {
            for (Map.Entry<String, DesignImportModel> ent : subRelationMap.entrySet()) {
                String subTableKey = ent.getKey();
                DesignImportModel subModel = ent.getValue();
                subModel.setSubTable(true);
                subModel.setSubTableKey(subTableKey);
                // 开始导入子表数据
                SubTableImporter subTableImporter = new SubTableImporter(file, uploadPath, form, converterMap, widgetList);
                Result<Map<String, String>> subImportResult = importSheetData(subModel, subTableImporter);
                // On success the sub-table's replacement map is merged in, and its message is used
                // only when the main message is empty; a failed sub-table import is logged and
                // leaves the returned Result unchanged.
                if (subImportResult.isSuccess()) {
                    importResult.getResult().putAll(subImportResult.getResult());
                    if (oConvertUtils.isEmpty(importResult.getMessage())) {
                        importResult.setMessage(subImportResult.getMessage());
                    }
                }else {
                    logger.error("导入子表失败：{}", subImportResult.getMessage());
                }
            }
        }

        return importResult;
    }

    /**
     * 导入SHEET页面数据to数据库<br/>
     *     支持循环导入多个sheet
     */
    public Result<Map<String, String>> importSheetData(DesignImportModel model, AbstractImporter importer) throws Exception {
        // Sheets are imported one after another; replaceVal is a single map passed to parseData
        // for every sheet and returned as the Result's payload.
        Set<String> sheetNames = model.getSheetNames();
        // Example: sheets A and B both imported give "Sheet:A 导入成功！\nSheet:B 导入成功！" once the final
        // newline is dropped; if no sheet adds a line, the message is empty.
        StringBuilder message = new StringBuilder();
        // sheet页是否导入成功
        boolean sheetSuccess = true;
        // 需要替换的字典数据
        Map<String, String> replaceVal = new HashMap<>();
        Result<Map<String, String>> result = new Result<>();
        result.setResult(replaceVal);
        for (String sheetName : sheetNames) {
            logger.info("[表单设计器导入] 正在导入：" + sheetName);
            // A new stream opens on the saved file for each sheet, and ExcelImportUtil reads the
            // named sheet into one map per data row.
            FileInputStream is = new FileInputStream(importer.getFile());
            ImportParams params = new ImportParams();
            params.setSheetName(sheetName);
            List<Map> list = ExcelImportUtil.importExcel(is,Map.class,params);
            // A null read adds a failure line to the message but the loop continues; an empty
            // sheet is skipped without any message line.
            if (list == null) {
                logger.error("[表单设计器导入] 识别模版数据错误");
                message.append("Sheet:").append(sheetName).append(" 识别数据失败！").append("\n");
                continue;
            }
            logger.info("[表单设计器导入] 原始数据条数：" + list.size());
            if (list.isEmpty()) {
                // 空表单数据不需要处理
                continue;
            }
            // The importer must be initialised with the sheet's rows and model before parseData,
            // and save runs only after parsing; the same importer instance is re-initialised for
            // the next sheet.
            importer.init(sheetName, list, model);
            importer.parseData(replaceVal);
            logger.info("[表单设计器导入] 实际新增数据条数：" + importer.getSaveData().size());
            importer.save();
            logger.info("[表单设计器导入] 实际修改数据条数：" + importer.getUpdateData().size());
            message.append("Sheet:").append(sheetName).append(" 导入成功！").append("\n");
        }
        // The Result is marked successful once every sheet has been processed without an exception
        // escaping.
        result.setSuccess(sheetSuccess);
        // 去掉末尾的换行符
        result.setMessage(message.length() > 0 ? message.substring(0, message.length()-1) : "");
        return result;
    }

    // ###### 导入部分 END ######
    // ###### PRIVATE 方法 START #######

    /**
     * 解析主表标题字段Excel字段信息，非法判断等
     */
    private ExcelExportEntity buildTitleExportEntity(DesignForm designForm, DesformWidgetList designFormWidgetList) {
        // Returns null, meaning no title column, when the form or its design JSON is missing or
        // the design's config has no titleField.
        if (designForm == null) {
            return null;
        }
        String json = designForm.getDesformDesignJson();
        if (StringUtil.isBlank(json)) {
            return null;
        }
        // titleField names a widget model and is matched against the models of main widgets; only
        // the first match is used.
        String titleField = JSON.parseObject(json).getJSONObject("config").getString("titleField");
        if (oConvertUtils.isEmpty(titleField)) {
            return null;
        }
        // 查找标题字段对应的组件
        List<DesformWidget> list = new ArrayList<>();
        for (DesformWidget mainWidget : designFormWidgetList.main) {
            if (titleField.equals(mainWidget.getModel())) {
                list.add(mainWidget);
                break;
            }
        }
        // A titleField that matches no main widget leaves the list empty and aborts the export
        // with an exception rather than returning null.
        List<ExcelExportEntity> titleEntity = DesignFormUtil.buildExportEntities(list);
        if (CollectionUtils.isEmpty(titleEntity)) {
            throw new JeecgBootException("【导出失败】获取不到主表单的标题字段..");
        }
        return titleEntity.get(0);
    }

    /**
     * 构建导出字段集合
     *
     * @param fieldKeys
     * @param designFormWidgetList
     * @return
     */
    private List<DesformWidget> selectExportWidgets(String fieldKeys, DesformWidgetList designFormWidgetList) {
        List<DesformWidget> exportFields = new ArrayList<>();
        // A blank key string exports every main widget, returning the parsed main list itself
        // rather than a copy.
        if (oConvertUtils.isEmpty(fieldKeys)) {
            // 没有字段，导出所有字段
            return designFormWidgetList.main;
        }
        String[] keyArray = fieldKeys.split(",");

        for (String key : keyArray) {
            if (oConvertUtils.isEmpty(key)) {
                continue;
            }
            DesformWidget exportField = null;
            List<DesformWidget> widgetList;
            String fieldName;
            // System columns are matched case-insensitively and get synthetic widgets: the id
            // widget, user pickers for creator and updater, and date widgets for the two
            // timestamps.
            if (key.equalsIgnoreCase("_id")) {
                // 特殊处理id字段
                exportField = DesformWidget.getIdWidget();
            } else if ("create_by".equalsIgnoreCase(key)) {
                // 特殊处理 创建人字段
                exportField = new DesformWidget("创建人", key, WidgetTypes.SELECT_USER);
            } else if ("update_by".equalsIgnoreCase(key)) {
                // 特殊处理 修改人字段
                exportField = new DesformWidget("修改人", key, WidgetTypes.SELECT_USER);
            } else if ("create_time".equalsIgnoreCase(key)) {
                // 特殊处理 创建时间字段
                exportField = new DesformWidget("创建时间", key, WidgetTypes.DATE);
            } else if ("update_time".equalsIgnoreCase(key)) {
                // 特殊处理 修改时间
                exportField = new DesformWidget("修改时间", key, WidgetTypes.DATE);
            } else {
                // A key "items#price" looks up key price in the sub-table list subOne["items"];
                // only the first two parts of the split are used, and keys naming an unknown
                // sub-table or field are skipped.
                if (key.contains("#")) {
                    // 子表字段
                    String[] split = key.split("#");
                    String subTableKey = split[0];
                    fieldName = split[1];
                    widgetList = designFormWidgetList.subOne.get(subTableKey);
                } else {
                    // 主表字段
                    fieldName = key;
                    widgetList = designFormWidgetList.main;
                }
                if (CollectionUtils.isEmpty(widgetList)) {
                    continue;
                }
                // Fields are matched on widget key here, while the title and link lookups
                // elsewhere in this class match on model.
                exportField = widgetList.stream().filter(x -> fieldName.equals(x.getKey())).findFirst().orElse(null);
                // The test is a substring check on the whole key string: with fieldKeys
                // "cust,cust_id", key cust finds "cust_id" and the widget's options are switched
                // to grouped title in place, changing the parsed widget itself.
                if (exportField != null && WidgetTypes.LINK_RECORD == exportField.getType() && !exportField.isSubTable()) {
                    // 关联表单同时导出了id字段时设置分行显示
                    if (fieldKeys.contains(key + "_id")) {
                        // 需要设置分行显示
                        exportField.getOptions().setGroupTitle(true);
                    }
                }
            }
            if (exportField != null) {
                exportFields.add(exportField);
            }
        }

        return exportFields;
    }

    /**
     * 查询导出数据
     *
     * @param designForm 表单信息
     * @param model 导出参数
     * @param loginUser 当前登录用户名
     * @return
     */
    private List<Map<String, Object>> queryExportRows(DesignForm designForm, DesignExportModel model, String loginUser) throws UnsupportedEncodingException {
        // Builds the query from the list view's order, the advanced query merged with request
        // parameters, and an _id IN filter when ids are selected.
        String listViewId = model.getListViewId();
        String designFormCode = designForm.getDesformCode();

        // 查询参数
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, loginUser);
        listViewModel.setFieldList(DesformQueryUtils.buildFieldList(designForm));
        String queryParamString = model.getSuperQuery();
        Map<String,String[]> parameter = model.getParameterMap();
        DesformSuperQuery desformSuperQuery = null;
        // 解析处理合并高级查询条件与普通查询条件
        try {
            desformSuperQuery = DesformQueryUtils.parseSuperQuery(queryParamString, parameter);
            desformSuperQuery.setParameterMap(parameter);
            // 处理选择部分数据导出
            String selectedIds = model.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selectedIds)) {
                SuperQueryItem superQueryItem = new SuperQueryItem("string", "_id", selectedIds, QueryRuleEnum.IN);
                desformSuperQuery.add(superQueryItem);
            }
        } catch (UnsupportedEncodingException e) {
            logger.error("处理高级查询条件失败", e.getMessage());
        }
        // 一次最多查询2000条数据导出
        Page page = new Page(1, 10000);
        // Requests page 1 with up to 10000 rows and then rejects any result over 2000 rows, so
        // larger exports fail with the limit message rather than being truncated.
        page.setOrders(listViewModel.getOrderList());
        Result<?> result = designFormDataService.queryList(designFormCode, page, desformSuperQuery, loginUser);
        // A failed query is raised as a business tip exception carrying the service's message.
        if (!result.isSuccess()) {
            throw new JeecgBootBizTipException("查询数据失败：" + result.getMessage());
        }
        List<DesignFormData> dataList = (List<DesignFormData>) result.getResult();
        if (dataList != null && dataList.size() > 2000) {
            throw new JeecgBootException("数据量大于2000条导出上限，请缩小查询范围！");
        }
        // Linked-record fields are filled in on the fetched records before their JSON becomes row
        // maps; records with blank JSON are dropped, so the result can be shorter than dataList.
        designFormDataService.queryLinkFieldData(designForm, dataList);
        List<Map<String, Object>> list = new ArrayList<>(dataList.size());
        for (DesignFormData data : dataList) {
            String json = data.getDesformDataJson();
            if (StringUtil.isNotBlank(json)) {
                list.add(JSON.parseObject(json).getInnerMap());
            }
        }
        return list;
    }

    /**
     * Builds uploadPath/designFormExcel/<string from
     * DateUtils.timestamptoStr(null)>/<name>_<millis><ext> and creates the directories if needed.
     * Example: "report.xlsx" becomes "report_<millis>.xlsx", "a.b.xlsx" becomes
     * "a.b_<millis>.xlsx" because only the last dot splits, and "report" becomes
     * "report_<millis>".
     */
    private String buildUploadFilePath(MultipartFile multipartFile) {
        String bizPath = "designFormExcel";
        String datePath = DateUtils.timestamptoStr(null);
        File file = new File(uploadPath + File.separator + bizPath + File.separator + datePath + File.separator);
        if (!file.exists()) {
            file.mkdirs();
        }
        // 获取文件名
        String orgName = CommonUtils.getFileName(multipartFile.getOriginalFilename());
        String fileName;
        if (orgName.indexOf(".") != -1) {
            fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.lastIndexOf("."));
        } else {
            fileName = orgName + "_" + System.currentTimeMillis();
        }
        return file.getPath() + File.separator + fileName;
    }

    /**
     * 分组主表中的关联子表设置
     *
     * @param mainWidgets 主表组件列表
     * @return
     */
    private DesformWidgetList groupLinkWidgets(List<DesformWidget> mainWidgets) {

        // In the result, main holds only linked-record widgets that produce a sheet, sub maps each
        // one's model to the source-form widgets to export, and subNames maps it to the source
        // form's name; the writers look up both maps with each requested sub-table key.
        DesformWidgetList result = new DesformWidgetList();

        Map<String, List<DesformWidget>> sub = new HashMap<>(10);
        Map<String, String> subNames = new HashMap<>(10);
        List<DesformWidget> mainWidget = new ArrayList<>();

        for (DesformWidget widget : mainWidgets) {
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                Boolean subTable = widget.isSubTable();
                DesformOptions widgetOptions = widget.getOptions();
                // A linked-record widget qualifies if it is a sub-table or shows many records as a
                // table; all other widgets are skipped.
                boolean isAssociate = "many".equals(widgetOptions.getShowMode()) && "table".equals(widgetOptions.getShowType());
                if (!subTable.equals(true) && !isAssociate) {
                    continue;
                }
                String sourceCode = widgetOptions.getSourceCode();
                String model = widget.getModel();
                // 查询设计json
                DesignForm form = designFormService.getByCode(sourceCode);
                if (form == null) {
                    continue;
                }
                DesformWidgetList formWidgetList = DesignFormUtil.parseWidgetList(form, false);
                if (formWidgetList == null) {
                    continue;
                }
                // 获取关联表单选中的字段
                String showFields = widgetOptions.getShowFields();
                if (oConvertUtils.isEmpty(showFields)) {
                    // 没有需要导出的字段
                    continue;
                }
                // "showFields": [ "single_text", "multiple_text" ]
                mainWidget.add(widget);
                // showFields is a JSON array of source-form models; selectWidgetsByModels also
                // forces the two-way model into the selection.
                List<String> modelList = JSONArray.parseArray(showFields, String.class);
                List<DesformWidget> linkWidget = selectWidgetsByModels(widgetOptions.getTwoWayModel(), modelList, formWidgetList);
                sub.put(model, linkWidget);
                subNames.put(model, form.getDesformName());
            }
        }

        result.main = mainWidget;
        result.sub = sub;
        result.subNames = subNames;
        return result;
    }

    /**
     * 将子表数据写入到Sheet
     *
     * @param subTable 子表Key
     * @param designFormWidgetList 表单配置组件列表
     * @param workbook 工作簿
     * @param data 数据
     * @param titleKey 主表 标题字段名称
     * @param titleExportEntity 主表 标题字段信息
     */
    private void writeSubTableSheet(DesignForm designForm,String subTable, DesformWidgetList designFormWidgetList, XSSFWorkbook workbook, List<Map<String, Object>> data, String titleKey, ExcelExportEntity titleExportEntity, String prefixName) {
        // Rows put the title value under the prefixed key so it matches the prefixed column. It is
        // still read from each main row under the unprefixed titleKey. Example: form code "order"
        // and title key "name" give column key "order_name". A form without a title field has no
        // title column.
        String parentTitleKey = titleKey;
        if (titleExportEntity != null) {
            // 标题字段名称和Key加上主表前缀
            String designFormName = designForm.getDesformName() + "_";
            if (!titleExportEntity.getName().startsWith(designFormName)) {
                titleExportEntity.setName(designFormName + titleExportEntity.getName());
            }
            String designFormCode = designForm.getDesformCode() + "_";
            String titleEntityKey = titleExportEntity.getKey().toString();
            if (!titleEntityKey.startsWith(designFormCode)) {
                titleExportEntity.setKey(designFormCode + titleEntityKey);
            }
            // titleEntityKey was read before the key was prefixed, so the first call sets
            // parentTitleKey to the form code plus that raw key; later calls find the prefix
            // already there and reuse the key as is.
            if (!parentTitleKey.startsWith(designFormCode)) {
                parentTitleKey = titleEntityKey.startsWith(designFormCode) ? titleEntityKey : designFormCode + titleEntityKey;
            }
        }

        // Reads the sub map, not subOne; a key with no widgets writes nothing, which lets the
        // caller try every key with both writers.
        List<DesformWidget> widgetList = designFormWidgetList.sub.get(subTable);
        if (!CollectionUtils.isEmpty(widgetList)) {
            // 设置导出字段表头，子表名称
            String sheetName = prefixName + designFormWidgetList.subNames.get(subTable);
            List<ExcelExportEntity> entityList = new ArrayList<>();
            if (titleExportEntity != null) {
                entityList.add(titleExportEntity);
            }
            entityList.addAll(DesignFormUtil.buildExportEntities(widgetList));
            List<Map<String, Object>> mapList = new ArrayList<>();
            // data
            for (Map<String, Object> map : data) {
                // Each main row's sub-table value is decoded and parsed as a JSON array of row
                // objects; a value that fails to parse is logged and adds no rows.
                Object subData = map.get(subTable);
                List<Map<String, Object>> list = new ArrayList<>();
                if (!oConvertUtils.isEmpty(subData)) {
                    try {
                        JSONArray subList = JSON.parseArray(oConvertUtils.decodeString(subData.toString()));
                        for (int j = 0; j < subList.size(); j++) {
                            JSONObject jsonObject = subList.getJSONObject(j);
                            list.add(jsonObject.getInnerMap());
                        }
                    } catch (Exception e) {
                        logger.error("子表数据转换出错", e.getMessage());
                    }
                }
                // Dictionary conversion runs per main row on its child rows only. Each output row
                // starts with the parent's title under the prefixed key, and child fields are
                // added after it, so a child field with the same key replaces the title.
                DictConstants.fillDictData(1, list, widgetList);
                for (Map<String, Object> mp : list) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(parentTitleKey, map.get(titleKey));
                    dataMap.putAll(mp);
                    mapList.add(dataMap);
                }
            }

            // 使用ExecelExportServer直接导出所有数据到Excel,自定义SHEET
            ExcelExportServer exportServer = new ExcelExportServer();
            ExportParams exportParams01 = new ExportParams();
            exportParams01.setSheetName(sheetName);
            exportParams01.setType(ExcelType.XSSF);
            exportServer.createSheetForMap(workbook, exportParams01, entityList, mapList);
        }
    }

    /**
     * Writes one sheet of linked records for the main widget whose model equals subTable, using
     * the maps built by groupLinkWidgets. Each main row's stored ids are fetched from the source
     * form and written beside that main row's title value.
     */
    private void writeLinkedSheet(DesignForm designForm,String subTable, DesformWidgetList designFormWidgetList, XSSFWorkbook workbook, List<Map<String, Object>> data, String titleKey, ExcelExportEntity titleExportEntity, String prefixName) {
        List<DesformWidget> linkList = designFormWidgetList.sub.get(subTable);
        if (!CollectionUtils.isEmpty(linkList)) {
            // 设置导出字段表头，子表名称
            String sheetName = prefixName + designFormWidgetList.subNames.get(subTable);
            // 模型名称
            List<DesformWidget> linkWidget = designFormWidgetList.main.stream().filter(x -> x.getModel().equals(subTable)).collect(Collectors.toList());
            // If no main widget has this model, the method returns without writing a sheet.
            if (CollectionUtils.isEmpty(linkWidget)) {
                return;
            }
            String twoWayModel = linkWidget.get(0).getOptions().getTwoWayModel();
            List<ExcelExportEntity> entityList = new ArrayList<>();
            List<ExcelExportEntity> linkEntityList = DesignFormUtil.buildExportEntities(linkList);
            // Column order is record id, then the main title column if present, then the linked
            // fields; with no exportable linked fields the column list stays empty.
            if (linkEntityList.size() > 0) {
                // 有导入模版，加上行标识
                entityList.add(new ExcelExportEntity("记录ID", "_id", 30));
                // Without a two-way model the title column is added. With one, it is added only
                // when no linked column's key equals the two-way model, so the back-reference is
                // not exported twice.
                if (titleExportEntity == null) {
                    // 表单没有标题字段，不导出标题列
                } else if (oConvertUtils.isEmpty(twoWayModel)) {
                    // 单作用数据,显示关联主表标题字段
                    String designFormName = designForm.getDesformName() + "_";
                    if (!titleExportEntity.getName().startsWith(designFormName)) {
                        titleExportEntity.setName(designFormName + titleExportEntity.getName());
                    }
                    entityList.add(titleExportEntity);
                } else {
                    // 避免关联字段重复
                    boolean add = true;
                    List<ExcelExportEntity> collect1 = linkEntityList.stream().filter(x -> x.getKey().equals(twoWayModel)).collect(Collectors.toList());
                    if (collect1 != null && collect1.size() > 0) {
                        add = false;
                    }
                    if (add) {
                        entityList.add(titleExportEntity);
                    }
                }
                linkEntityList.stream().forEach((x) -> {
                    entityList.add(x);
                });
            }

            // The entity was added to entityList by reference, so the name and key prefixing done
            // here still changes the header written below.
            String parentTitleKey = titleKey;
            if (titleExportEntity != null) {
                String designFormName = designForm.getDesformName() + "_";
                if (!titleExportEntity.getName().startsWith(designFormName)) {
                    titleExportEntity.setName(designFormName + titleExportEntity.getName());
                }
                String designFormCode = designForm.getDesformCode() + "_";
                String titleEntityKey = titleExportEntity.getKey().toString();
                if (!titleEntityKey.startsWith(designFormCode)) {
                    titleExportEntity.setKey(designFormCode + titleEntityKey);
                }
                if (!parentTitleKey.startsWith(designFormCode)) {
                    parentTitleKey = titleEntityKey.startsWith(designFormCode) ? titleEntityKey : designFormCode + titleEntityKey;
                }
            }
            // 处理数据
            List<Map<String, Object>> mapList = new ArrayList<>();
            Set<String> idSet = new HashSet<>();
            for (Map<String, Object> map : data) {
                Object linkData = map.get(subTable);
                List<Map<String, Object>> linkRowList = new ArrayList<>();
                if (oConvertUtils.isNotEmpty(linkData)) {
                    List<String> linkIds = null;
                    // A stored link value is read as a JSON array of ids when it is a JSONArray or
                    // contains '[', and as a comma-separated id list otherwise; e.g. "a,b" gives
                    // ids a and b.
                    if (linkData instanceof JSONArray || linkData.toString().indexOf("[") >= 0) {
                        linkIds = JSONArray.parseArray(linkData.toString(), String.class);
                    } else {
                        linkIds =  Arrays.asList(linkData.toString().split(","));
                    }
                    // 只查询表单直接引用的数据记录，不查询孙表
                    String childDesignFormCode = linkWidget.get(0).getOptions().getSourceCode();
                    // Fetches only the directly referenced records from the widget's source form,
                    // one query per main row.
                    List<DesignFormData> linkList1 = designFormDataService.getByIds(childDesignFormCode, linkIds);
                    for (DesignFormData designFormData : linkList1) {
                        String json = designFormData.getDesformDataJson();
                        if (StringUtil.isNotBlank(json)) {
                            linkRowList.add(JSON.parseObject(json).getInnerMap());
                        }
                    }
                }
                DictConstants.fillDictData(1, linkRowList, linkList);
                for (Map<String, Object> mp : linkRowList) {
                    // 避免双向子表关联数据重复
                    if (oConvertUtils.isNotEmpty(twoWayModel)) {
                        String id = mp.get("_id").toString();
                        if (idSet.contains(id)) {
                            continue;
                        }
                        idSet.add(id);
                    }
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(parentTitleKey, map.get(titleKey));
                    dataMap.putAll(mp);
                    mapList.add(dataMap);
                }
            }

            // 使用ExecelExportServer直接导出所有数据到Excel,自定义SHEET
            ExcelExportServer exportServer = new ExcelExportServer();
            ExportParams exportParams01 = new ExportParams();
            exportParams01.setSheetName(sheetName);
            exportParams01.setType(ExcelType.XSSF);
            exportServer.createSheetForMap(workbook, exportParams01, entityList, mapList);
        }
    }

    /**
     * 查找合并单元格的位置信息
     *
     * @param sheet       sheet
     * @param rowNum      行号
     * @param columnindex 列号
     * @return Integer[]　合并单元格位置信息[列号起始，列号结束]
     */
    private Integer[] findMergedRange(Sheet sheet, int rowNum, int columnindex) {
        // Returns the first merged region that lies on the given row only and covers the column.
        // Example: a region on row 0 spanning columns 2 to 4 gives [2, 4] for column 3; regions
        // spanning several rows are ignored, and null means no single-row merge covers the cell.
        List<CellRangeAddress> listCombineCell = sheet.getMergedRegions(); //所有合并单元格
        int firstC;
        int lastC;
        int firstR;
        int lastR;
        for(CellRangeAddress ca:listCombineCell){
            //获得合并单元格的起始行，结束行，起始列，结束列
            firstR = ca.getFirstRow();
            lastR = ca.getLastRow();
            firstC = ca.getFirstColumn();
            lastC = ca.getLastColumn();
            if (firstR==lastR && firstR==rowNum) {
                if (firstC<=columnindex && lastC>=columnindex) {
                    return new Integer[]{firstC, lastC};
                }
            }
        }
        return null;
    }

    /**
     * 解析一行表头数据
     *
     * @param sheet      sheet
     * @param rowNum     行号
     * @param mergeRange 合并单元格位置信息[列号起始，列号结束]
     * @return List<String> 每个列名数据
     */
    private List<String> readMergedHeaderRow(String prefix, Sheet sheet, int rowNum, Integer[] mergeRange) {
        // Reads the row under a merged caption across the merged columns and prefixes each
        // sub-header with the caption. Example: Address over columns 2–3 with Province and City
        // below gives [Address_Province, Address_City]; a missing cell gives just Address, an
        // unreadable one an empty string. The row must exist.
        List<String> headerRow = new ArrayList<>();
        Row row = sheet.getRow(rowNum);
        for (int i=mergeRange[0]; i<=mergeRange[1]; i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                headerRow.add(prefix);
            } else {
                try {
                    cell.setCellType(CellType.STRING);
                    String currentColumnName = cell.getStringCellValue();
                    headerRow.add(prefix + "_" + currentColumnName);
                } catch (Exception e) {
                    headerRow.add("");
                }
            }
        }
        return headerRow;
    }

    /**
     * 计算一行单元格数量
     * 合并的单元格要加上
     * @param row 行
     * @return 单元格数量
     */
    private int countRowCells(Row row) {
        // Adds the extra columns of every merged region in the whole sheet, not only those on this
        // row. Example: 5 physical cells and one region over columns 1–3 give 5 + 2 = 7.
        int totalCells = row.getPhysicalNumberOfCells();
        int numMergedRegions = row.getSheet().getNumMergedRegions();
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress mergedRegion = row.getSheet().getMergedRegion(i);
            int firstColumn = mergedRegion.getFirstColumn();
            int lastColumn = mergedRegion.getLastColumn();
            int mergeCellSize = lastColumn - firstColumn;
            if (mergeCellSize > 0) {
                totalCells += mergeCellSize;
            }
        }
        return totalCells;
    }

    /**
     * 根据字段写标识符，查询对应的组件设计对象
     *
     * @param titleModel 必须包含的字段名称
     * @param modelList 字段名称列表
     * @param formWidgetList 组件配置信息列表
     * @return
     */
    private List<DesformWidget> selectWidgetsByModels(String titleModel, List<String> modelList, DesformWidgetList formWidgetList) {
        // Keeps the order of modelList, taking the first main widget of the linked form whose
        // model matches each name; null names and names without a widget are skipped.
        List<DesformWidget> source = formWidgetList.main;
        List<DesformWidget> result = new ArrayList<>();
        for (String key : modelList) {
            if (key == null) {
                continue;
            }
            for (DesformWidget w : source) {
                if (key.equals(w.getModel())){
                    result.add(w);
                    break;
                }
            }
        }

        // If titleModel is set and not yet selected, its widget is appended at the end, provided
        // the linked form has a widget with that model.
        List<DesformWidget> collect1 = result.stream().filter(x -> x.getModel().equals(titleModel)).collect(Collectors.toList());
        // 必须包含标题
        if (titleModel != null && collect1.size() == 0) {
            DesformWidget w1;
            for (DesformWidget w : source) {
                if (titleModel.equals(w.getModel())) {
                    w1 = w;
                    result.add(w1);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 解析上传的Excel
     *
     * @param file 模版文件
     */
    private DesignUploadExcelInfo parseUploadExcel(File file) throws IOException {
        // Builds the upload preview: up to the first 10 rows of each sheet, each as a list of cell
        // strings keyed by row position. The workbook is opened from the saved file and closed by
        // try-with-resources.
        try (Workbook workbook = WorkbookFactory.create(file)) {
        // 获取sheet的数量
        int numberOfSheets = workbook.getNumberOfSheets();
        // sheet数据存map
        DesignUploadExcelInfo designFormExcelInfo = new DesignUploadExcelInfo();
        for (int i=0; i<numberOfSheets; i++) {
            Sheet sheetAt = workbook.getSheetAt(i);
            String sheetName = sheetAt.getSheetName();

            DesignUploadExcelSheet designFormExcelSheet = new DesignUploadExcelSheet(sheetName);
            Map<Integer, List<String>> sheetDataMap = new HashMap<>();
            // 最多读取前10行
            int rowNum = sheetAt.getLastRowNum() + 1;
            int maxRowNum = 10;
            rowNum = rowNum > maxRowNum ? maxRowNum : rowNum;
            // A sheet with no first row is left out of the result entirely.
            Row headRow = sheetAt.getRow(0);
            // 首行为空则跳过该sheet
            if (headRow == null) {
                continue;
            }

            // 列数取首行单元格数量（含合并单元格）
            int numberOfCells = countRowCells(headRow);
            // The column count comes from the first row plus merged widths and caps how many cells
            // are read in every previewed row.
            List<String> rowList;
            Row row;
            // 行数递增标识
            int rowRecordIndex = -1;
            // 多行表头标识位置，合并标识记录下一行
            int mergedLineStatus = -1;
            for (int j=0; j<rowNum; j++) {
                // 已与上一行合并的行跳过
                if (mergedLineStatus == j) {
                    continue;
                }
                // Keys count rows as they are written: the row folded into a merged header is
                // skipped, but null rows still advance the index and leave gaps. Example: a merged
                // header on row 0 folds row 1 into key 0, so row 2 becomes key 1.
                rowRecordIndex ++;
                row = sheetAt.getRow(j);
                if (row == null) {
                    continue;
                }
                rowList = new ArrayList<>();
                // 是否多行合并标识
                boolean hasMergeCell = false;
                for (int m=0; m<numberOfCells; m++) {
                    Cell cell = row.getCell(m);
                    // Missing cells add nothing, so later values shift left in the list instead of
                    // keeping their column position.
                    if (cell == null) {
                        continue;
                    }
                    Integer[] mergeRange = findMergedRange(sheetAt, j, m);
                    // Only the first column of a single-row merge is read; the covered columns are
                    // skipped because readMergedHeaderRow builds their values from the next row.
                    if (mergeRange != null) {
                        // 只处理合并的起始单元格
                        if (mergeRange[0] < m) {
                            continue;
                        }
                    }
                    String val="";
                    if (cell != null){
                        try {
                            // Forcing string type turns numeric cells into text; a cell that
                            // cannot be read this way yields an empty string.
                            cell.setCellType(CellType.STRING);
                            val = cell.getStringCellValue();
                        } catch (Exception e) {}
                    }
                    if (mergeRange == null) {
                        rowList.add(val);
                    } else {
                        hasMergeCell = true;
                        // 直接下一行合并的
                        rowList.addAll(readMergedHeaderRow(val, sheetAt,j+1, mergeRange));
                    }
                }
                // 本行进行了合并----跳过下一行
                if (hasMergeCell) {
                    // The next row was already used as sub-headers, so it is marked to be skipped;
                    // it still counts toward the 10-row limit.
                    mergedLineStatus = j + 1;
                }
                sheetDataMap.put(rowRecordIndex, rowList);
            }

            designFormExcelSheet.setSheetData(sheetDataMap);
            designFormExcelInfo.addSheet(designFormExcelSheet);
        }
        return designFormExcelInfo;
        }
    }

    /**
     * 替换Excel数据中的关联记录_id在页面上展示的数据
     *
     * @param recordIds 引用数据
     * @param linkRowList 被引用源表单 需要转换的数据
     * @param widget 关联记录组件
     * @return
     */
    private Object replaceLinkIdsWithTitles(Object recordIds, List<JSONObject> linkRowList, DesformWidget widget) {
        // Turns a list of linked record ids into the linked rows' title values joined by commas.
        // Example: ids [1, 2] with rows whose _id 1 has title North and _id 2 has South give
        // "North,South"; unmatched ids are dropped, and if none match the original list is
        // returned. Non-list values come back unchanged and null gives null.
        if (recordIds == null) {
            return null;
        }
        if(recordIds instanceof List){
            String showField = widget.getOptions().getTitleField();
            List<String> linkIds = (List<String>) recordIds;
            List<String> valueList = new ArrayList<>();
            for (String id : linkIds) {
                if (oConvertUtils.isEmpty(id)) {
                    continue;
                }
                for(JSONObject json : linkRowList){
                    String json_id = json.getString("_id");
                    if (id.equals(json_id)) {
                        String value = json.getString(showField);
                        valueList.add(value);
                        break;
                    }
                }
            }
            if (valueList.size() > 0) {
                return String.join(",", valueList);
            }
        }
        return recordIds;
    }

}
