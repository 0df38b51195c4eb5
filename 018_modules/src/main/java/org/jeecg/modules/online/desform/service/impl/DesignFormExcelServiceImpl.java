/*
 * Builds Excel workbooks from designer-form records and imports uploaded workbooks back into a
 * form. Export runs in this order: query the records, select the fields, convert values with
 * DesformDataConverter, write one main sheet (or one per page), then write up to three extra
 * sheets for each selected sub-table key. Those extra sheets hold embedded one-to-many rows, rows
 * fetched from linked forms, and one-to-one fields. Import takes two calls: uploadExcel saves the
 * file, returns a preview and caches the saved path in Redis for an hour; doImportData resolves
 * that key and runs a main importer, then one sub-table importer per mapping. The sheet writers
 * rename and re-key the shared title-column entity in place, and startsWith checks keep them from
 * adding a prefix twice.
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.importer.ImportHandler;
import org.jeecg.modules.online.desform.importer.impl.MainTableImporter;
import org.jeecg.modules.online.desform.importer.impl.SubTableImporter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormExcelService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: Excel导入导出接口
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

    /**
     * Holds the only state shared between uploadExcel and doImportData: an MD5 key of the saved
     * file path mapped to that path, with a one-hour expiry.
     */
    @Autowired
    public RedisTemplate redisTemplate;

    /**
     * Root directory for saved upload copies; it is also passed to the export-entity builders and
     * to both importers along with the saved file.
     */
    @Value(value = "${jeecg.path.upload}")
    private String uploadPath;

    /**
     * Exports every matching record into a single main sheet named after the form; queryExportData
     * throws above 2000 rows, so that is the ceiling here. Each createSheetForMap call appends to
     * wb, so the main sheet comes first, followed for each listed key by its embedded, linked and
     * one-to-one sheets in that order.
     */
    @Override
    public Workbook getDataWorkbook(DesignForm designForm, DesignExportModel exportModel, String username) throws UnsupportedEncodingException {
        XSSFWorkbook wb = new XSSFWorkbook();
        // 获取查询数据
        List<Map<String, Object>> dataList = this.queryExportData(designForm, exportModel, username);
        // A shallow second list over the same row maps: the main sheet is built from this one,
        // while the list object dataList stays as queried and is what the sub-table writers
        // receive.
        List<Map<String, Object>> mainDataList = new ArrayList<>();
        for (Map<String, Object> map : dataList) {
            mainDataList.add(map);
        }
        // 组装主表字段
        DesformWidgetList widgetList = DesformWidgetUtil.parseWidgetList(designForm, false);
        assert widgetList != null;
        // An empty field-key string yields every main widget; otherwise only the listed keys, in
        // the order they are given.
        List<DesformWidget> mainFieldList = this.buildExportFields(exportModel.getFieldKeyString(), widgetList);
        // Map转String
        DesformDataConverter.convertRecords(1, mainDataList, mainFieldList);

        // 转为导出模型
        List<ExcelExportEntity> entityList = DesformWidgetUtil.toExportEntitiesWithPath(mainFieldList, uploadPath);

        // 生成主表sheet 名字为designFormName
        ExcelExportServer server = new ExcelExportServer();
        ExportParams exportParams = new ExportParams();
        exportParams.setSheetName(designForm.getDesformName());
        exportParams.setType(ExcelType.XSSF);
        server.createSheetForMap(wb, exportParams, entityList, mainDataList);

        // 链接表单分成：一对多的外键字段 、和 一对多的外键字段
        DesformWidgetList subTableWidgetList = this.splitLinkWidgets(widgetList.main);


        //解析子表每个子表,并生成每个子表的sheet
        String subTables = exportModel.getSubTables();
        if (oConvertUtils.isNotEmpty(subTables)) {
            // 获取标题字段属性
            ExcelExportEntity titleExportEntity = this.buildTitleEntity(designForm, widgetList);
            // titleField keeps the unprefixed key even after the writers re-key the entity,
            // because row values are still looked up in the main data under this name.
            String titleField = titleExportEntity == null ? null : titleExportEntity.getKey().toString();
            // 遍历子表
            String[] strSubTables = subTables.split(",");
            // Blank entries, as produced by "a,,b" or a trailing comma, are skipped. Each writer
            // returns without adding a sheet when the key is not in the map it reads, so a key
            // usually produces one or two of the three sheets.
            for (String subTable : strSubTables) {
                if (!oConvertUtils.isEmpty(subTable)) {
                    // 子表生成sheet ,sheet名字为子表名
                    this.writeSubTableSheet(designForm, subTable, widgetList, wb, dataList, titleField, titleExportEntity, "");
                    this.writeLinkRecordSheet(designForm, subTable, subTableWidgetList, wb, dataList, titleField, titleExportEntity, "");
                    this.writeSubTableOneSheet(designForm, subTable, widgetList, wb, dataList, titleField, titleExportEntity, "");
                }
            }
        }
        return wb;
    }

    /**
     * 生成workbook
     *
     * @param designForm
     * @param exportModel
     * @param username
     * @return
     */
    @Override
    public Workbook getDataSheetWorkbook(int sheetSize, DesignForm designForm, DesignExportModel exportModel, String username) {
        XSSFWorkbook wb = new XSSFWorkbook();
        DesformWidgetList widgetList = DesformWidgetUtil.parseWidgetList(designForm, false);
        assert widgetList != null;
        List<DesformWidget> exportFieldList = this.buildExportFields(exportModel.getFieldKeyString(), widgetList);
        List<ExcelExportEntity> entityList = DesformWidgetUtil.toExportEntitiesWithPath(exportFieldList, uploadPath);

        // 链接表单分成：一对多的外键字段 、和 一对多的外键字段
        DesformWidgetList subTableWidgetList = this.splitLinkWidgets(widgetList.main);

        // 获取选中的子表
        Set<String> subTableKeys = null;
        // Keys are collected into a set, so a key listed twice still writes its sheets once per
        // page; the set's iteration order decides the order of the sub sheets.
        boolean hasSubTable = false;
        //解析子表每个子表,并生成每个子表的sheet
        if (oConvertUtils.isNotEmpty(exportModel.getSubTables())) {
            // 遍历子表
            for (String subTable : exportModel.getSubTables().split(",")) {
                if (!oConvertUtils.isEmpty(subTable)) {
                    if (subTableKeys == null) {
                        subTableKeys = new HashSet<>();
                    }
                    subTableKeys.add(subTable);
                }
            }
            // Stays false when the string holds only separators, such as ",,", so no row copies
            // are kept and no sub sheets are written.
            hasSubTable = !CollectionUtils.isEmpty(subTableKeys);
        }

        // 获取标题字段属性
        ExcelExportEntity titleExportEntity = this.buildTitleEntity(designForm, widgetList);
        // Resolved once for all pages. The first page's writers prefix the shared entity, and
        // later pages rely on the startsWith checks to leave it as it is.
        String titleField = titleExportEntity == null ? null : titleExportEntity.getKey().toString();

        // 获取listViewId
        String listViewId = exportModel.getListViewId();
        // 获取查询model
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, username);
        // 设置表单字段到查询条件
        List<FieldOption> top5List = DesformQueryUtils.collectFieldOptions(designForm);
        listViewModel.setFieldList(top5List);

        // 处理高级查询
        String superQueryString = exportModel.getSuperQuery();
        // 处理URL传参
        if (oConvertUtils.isNotEmpty(superQueryString) && superQueryString.contains("%")) {
            try {
                superQueryString = URLDecoder.decode(superQueryString, "UTF-8");
            } catch (Exception e) {
                // 解码失败时沿用原字符串
            }
        }
        Map<String, String[]> parameterMap = exportModel.getParameterMap();
        // 1.添加查询参数
        DesformSuperQuery superQuery = null;
        try {
            // If this throws UnsupportedEncodingException, superQuery stays null and is passed as
            // null to every getExportDataPage call below.
            superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
            // 把url参数传过来用于获取变量
            superQuery.setParameterMap(parameterMap);
            // 如果选中数据不为空，接着要处理 noIn 和 in
            String selections = exportModel.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selections)) {
                // Selected record ids narrow the export with an IN condition on _id, added after
                // the parsed query conditions.
                superQuery.add(new SuperQueryItem("string", "_id", selections, QueryRuleEnum.IN));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("处理高级查询条件失败：{}", e.getMessage());
        }
        List<OrderItem> orderList = listViewModel.getOrderList();
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }

        int pageNo = 1;
        boolean hasNext = true;
        while (hasNext) {
            List<Map<String, Object>> dataList = designFormDataService.getExportDataPage(username, designForm, superQuery, pageNo, sheetSize, listViewModel);
            // An empty page ends the loop. This is also how the run ends when the total is an
            // exact multiple of sheetSize, because the previous full page left hasNext true.
            if (dataList.isEmpty()) {
                break;
            }
            List<Map<String, Object>> backDataList = null;
            if (hasSubTable) {
                // Shallow copy of the page, taken before conversion, for the sub-table writers.
                backDataList = new ArrayList<>(dataList);
            }
            // A full page means more rows may follow; a shorter page is the last one.
            hasNext = dataList.size() == sheetSize;
            // Map转String
            DesformDataConverter.convertRecords(1, dataList, exportFieldList);
            ExcelExportServer server = new ExcelExportServer();
            ExportParams exportParams = new ExportParams();
            // A single short first page keeps the plain form name, while a multi-page export
            // numbers every sheet, including page 1. With exactly sheetSize rows in total, the
            // only data sheet is still named Form_1, because hasNext was true when it was written.
            if (hasNext || pageNo > 1) {
                exportParams.setSheetName(designForm.getDesformName() + "_" + pageNo);
            } else {
                exportParams.setSheetName(designForm.getDesformName());
            }
            exportParams.setType(ExcelType.XSSF);
            server.createSheetForMap(wb, exportParams, entityList, dataList);

            //解析子表每个子表,并生成每个子表的sheet
            if (hasSubTable) {
                // Sub sheets carry their page's sheet name, as in Form_2_<linked form name>, so
                // their names differ from page to page.
                String sheetNamePrefix = exportParams.getSheetName() + "_";
                // 遍历子表
                for (String subTable : subTableKeys) {
                    // 子表生成sheet ,sheet名字为子表名
                    this.writeSubTableSheet(designForm, subTable, widgetList, wb, backDataList, titleField, titleExportEntity, sheetNamePrefix);
                    this.writeLinkRecordSheet(designForm, subTable, subTableWidgetList, wb, backDataList, titleField, titleExportEntity, sheetNamePrefix);
                    this.writeSubTableOneSheet(designForm, subTable, widgetList, wb, backDataList, titleField, titleExportEntity, sheetNamePrefix);
                }
            }

            if (hasNext) {
                pageNo++;
            }

        }
        return wb;
    }

    /**
     * First of the two import calls. The file is saved and previewed before anything is cached, so
     * a workbook the reader cannot open throws before a key is issued. The returned fileKey must
     * reach doImportData within one hour, after which the Redis entry expires.
     */
    @Override
    public DesignUploadExcelInfo uploadExcel(MultipartFile multipartFile, String designFormCode) throws IOException {
        String savePath = this.buildSavePath(multipartFile);
        File saveFile = new File(savePath);
        FileCopyUtils.copy(multipartFile.getBytes(), saveFile);
        // 读取实体类
        DesignUploadExcelInfo info = this.readUploadedWorkbook(saveFile);
        // 将文件路径存入redis，有效期1小时
        String redisKey = Md5Util.md5Encode(savePath, "utf-8");
        // The key is the MD5 of the saved path, so uploads get distinct keys whenever their saved
        // paths differ; the millisecond suffix from buildSavePath normally makes them differ.
        redisTemplate.opsForValue().set(redisKey, savePath, 1, TimeUnit.HOURS);
        info.setFileKey(redisKey);

        return info;
    }

    /**
     * An unknown form code, an expired or missing key, or a file gone from disk each return an
     * error Result before any import starts. The converters and widget list are built once from
     * the design JSON and shared by the main importer and every sub-table importer.
     */
    @Override
    public Result<?> doImportData(DesignImportModel importModel) throws Exception {
        String code = importModel.getDesignFormCode();
        DesignForm designForm = designFormService.getByCode(code);
        if (designForm == null) {
            return Result.error("无法导入不存在的表单");
        }
        // 从缓存中读取文件信息
        String fileKey = importModel.getFileKey();
        Object obj = redisTemplate.opsForValue().get(fileKey);
        if (obj == null) {
            return Result.error("上传文件已经失效,请重新操作！");
        }
        // The cached value is the saved path; importSheets opens this file again for every sheet
        // it imports.
        File file = new File(obj.toString());
        if (!file.exists()) {
            return Result.error("文件不存在,请重新操作！");
        }
        // 导入数据
        JSONArray designJsonList = DesformWidgetUtil.getDesignList(designForm);
        Map converters = DesformWidgetUtil.buildConverters(designJsonList);
        DesformWidgetList widgetList = DesformWidgetUtil.buildWidgetList(designJsonList, false);
        assert widgetList != null;
        ImportHandler mainDataHandler = new MainTableImporter(file, uploadPath, designForm, converters, widgetList);
        // 导入主表且需要返回 系统id
        Result mainImportResult = this.importSheets(importModel, mainDataHandler);

        // 导入子表
        Map<String, DesignImportModel> subRelationMap = importModel.getSubRelationMap();
        if (subRelationMap != null && !subRelationMap.isEmpty()) {
            Set<Map.Entry<String, DesignImportModel>> subRelationSet = subRelationMap.entrySet();
            for (Map.Entry<String, DesignImportModel> entry : subRelationSet) {
                String subTableKey = entry.getKey();
                DesignImportModel subModel = entry.getValue();
                // 子表编码
                subModel.setSubTable(true);
                subModel.setSubTableKey(subTableKey);
                // 子表数据处理器（处理数据插入、更新、关联）
                ImportHandler subDataHandler = new SubTableImporter(file, uploadPath, designForm, converters, widgetList);
                Result subImportResult = this.importSheets(subModel, subDataHandler);
                if (subImportResult.isSuccess()) {
                    // 导入子表记录id
                    ((Map) mainImportResult.getResult()).putAll((Map) subImportResult.getResult());
                    if (oConvertUtils.isEmpty(mainImportResult.getMessage())) {
                        mainImportResult.setMessage(subImportResult.getMessage());
                    }
                } else {
                    // A sub import that reports failure is only logged; the remaining sub tables
                    // still run and the main result is returned without its entries.
                    log.error("导入子表失败：{}", subImportResult.getMessage());
                }
            }
        }
        return mainImportResult;
    }

    /**
     * 导入指定 sheets 数据
     *
     * @param importModel
     * @param handler
     * @return
     * @throws Exception
     */
    public Result<Map<String, String>> importSheets(DesignImportModel importModel, ImportHandler handler) throws Exception {
        // Imports each named sheet independently and reopens the file for every sheet. The Result
        // is marked successful whenever no exception escapes; per-sheet outcomes are reported only
        // as lines in the message.
        Set<String> sheetNames = importModel.getSheetNames();
        StringBuilder resultStr = new StringBuilder();
        Result result = new Result();
        result.setResult(new HashMap<>());
        // 每个sheet分别导入
        for (String sheetName : sheetNames) {
            log.info("[表单设计器导入] 正在导入：" + sheetName);
            // get the Excel file data(sheetName)
            ImportParams params = new ImportParams();
            params.setSheetName(sheetName);
            List<Map> importDataList;
            try (FileInputStream inputStream = new FileInputStream(handler.getFile())) {
                importDataList = ExcelImportUtil.importExcel(inputStream, Map.class, params);
            }
            // A sheet the reader cannot parse adds a failure line and is skipped. An empty sheet
            // is skipped without adding any line.
            if (importDataList == null) {
                log.error("[表单设计器导入] 识别模版数据错误");
                resultStr.append("Sheet:").append(sheetName).append(" 识别数据失败！").append("\n");
                continue;
            }
            log.info("[表单设计器导入] 原始数据条数：" + importDataList.size());
            if (importDataList.isEmpty()) {
                continue;
            }
            // 导入前预处理（内置替换值处理、内置附件url处理）
            handler.init(sheetName, (List) importDataList, importModel);
            // 收集导入结果
            handler.handleData((Map<String, String>) result.getResult());

            // 开始导入数据
            log.info("[表单设计器导入] 实际新增数据条数：" + handler.getSaveData().size());
            handler.save();
            log.info("[表单设计器导入] 实际修改数据条数：" + handler.getUpdateData().size());
            resultStr.append("Sheet:").append(sheetName).append(" 导入成功！").append("\n");
        }
        result.setSuccess(true);
        // Drops the trailing newline: two imported sheets A and B give "Sheet:A 导入成功！\nSheet:B
        // 导入成功！", and no lines give an empty message.
        result.setMessage(resultStr.length() > 0 ? resultStr.substring(0, resultStr.length() - 1) : "");
        return result;
    }

    /***
     * 构建标题字段
     * @param designForm
     * @param widgetList
     * @return
     */
    private ExcelExportEntity buildTitleEntity(DesignForm designForm, DesformWidgetList widgetList) {
        // Returns null when there is no form, no design JSON or no titleField in its config; such
        // forms export without a title column. A configured titleField must match a main widget's
        // model, otherwise the empty entity list stops the export with JeecgBootException.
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
        // Only the first widget with a matching model is used.
        for (DesformWidget widget : widgetList.main) {
            if (model.equals(widget.getModel())) {
                list.add(widget);
                break;
            }
        }
        // 转为导出模型
        List<ExcelExportEntity> entityList = DesformWidgetUtil.toExportEntities(list);
        if (CollectionUtils.isEmpty(entityList)) {
            throw new JeecgBootException("【导出失败】获取不到主表单的标题字段..");
        }
        return entityList.get(0);
    }

    /**
     * 根据key从widgetList中取出有效的组件
     *
     * @param fieldKeyString
     * @param widgetList
     * @return
     */
    private List<DesformWidget> buildExportFields(String fieldKeyString, DesformWidgetList widgetList) {
        // 最终导出的字段数据
        List<DesformWidget> exportFieldList = new ArrayList<>();
        // 未指定字段时，导出主表所有字段
        if (oConvertUtils.isEmpty(fieldKeyString)) {
            // Returns the parsed main list itself rather than a copy, so callers hold the same
            // widget objects as widgetList.
            return widgetList.main;
        }
        String[] strFieldKeys = fieldKeyString.split(",");
        for (String key : strFieldKeys) {
            if (oConvertUtils.isEmpty(key)) {
                continue;
            }
            DesformWidget systemWidget;
            // System columns are matched case-insensitively and built fresh, so they need not
            // exist in the form design. For example, "CREATE_TIME" yields a date column titled
            // 创建时间 under the key exactly as written.
            if (key.equalsIgnoreCase("_id")) {
                systemWidget = DesformWidget.getIdWidget();
            } else if ("create_by".equalsIgnoreCase(key)) {
                systemWidget = new DesformWidget("创建人", key, WidgetTypes.SELECT_USER);
            } else if ("update_by".equalsIgnoreCase(key)) {
                systemWidget = new DesformWidget("修改人", key, WidgetTypes.SELECT_USER);
            } else if ("create_time".equalsIgnoreCase(key)) {
                systemWidget = new DesformWidget("创建时间", key, WidgetTypes.DATE);
            } else if ("update_time".equalsIgnoreCase(key)) {
                systemWidget = new DesformWidget("修改时间", key, WidgetTypes.DATE);
            } else {
                systemWidget = null;
            }
            if (systemWidget != null) {
                exportFieldList.add(systemWidget);
                continue;
            }
            // A key such as "addr#city" looks up widget key city in the one-to-one sub table addr,
            // and text after a second '#' is ignored. Keys whose table or widget is not found are
            // dropped without notice.
            boolean isO2O = key.contains("#");
            String realKey;
            List<DesformWidget> list;
            // 处理一对一字段 subTable#fieldKey
            if (isO2O) {
                String[] splitStr = key.split("#");
                String subTableName = splitStr[0];
                String subTableModel = splitStr[1];
                list = widgetList.subOne.get(subTableName);
                realKey = subTableModel;
            } else {
                list = widgetList.main;
                realKey = key;
            }
            if (CollectionUtils.isEmpty(list)) {
                continue;
            }
            DesformWidget widget = list.stream().filter(w -> realKey.equals(w.getKey())).findFirst().orElse(null);
            if (widget != null) {
                // 非子表的关联记录，判断是否也导出记录id
                if (WidgetTypes.LINK_RECORD == widget.getType() && !widget.isSubTable()) {
                    String idKey = key + "_id";
                    // This is a substring test on the whole key string: with
                    // "customer,customer_id", the customer link widget gets groupTitle set on its
                    // options. The flag is set on the shared widget object, so it stays for every
                    // later use of the same parsed list.
                    if (fieldKeyString.contains(idKey)) {
                        widget.getOptions().setGroupTitle(true);
                    }
                }
                exportFieldList.add(widget);
            }
        }
        return exportFieldList;
    }

    /**
     * 查询数据
     *
     * @param designForm
     * @param exportModel
     * @param username
     * @return
     */
    private List<Map<String, Object>> queryExportData(DesignForm designForm, DesignExportModel exportModel, String username) throws UnsupportedEncodingException {
        // 获取listViewId
        String listViewId = exportModel.getListViewId();
        // Unlike the paged export, the super-query string is used here without URL decoding, and
        // the list view's sort is applied as it is, even when it is empty.
        String code = designForm.getDesformCode();
        // 获取查询model
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, listViewId, username);
        // 设置表单字段到查询条件
        List<FieldOption> top5List = DesformQueryUtils.collectFieldOptions(designForm);
        listViewModel.setFieldList(top5List);

        // 处理高级查询
        String superQueryString = exportModel.getSuperQuery();
        Map<String, String[]> parameterMap = exportModel.getParameterMap();
        // 1.添加查询参数
        DesformSuperQuery superQuery = null;
        try {
            superQuery = DesformQueryUtils.parseSuperQueryWithIds(superQueryString, parameterMap);
            // 把url参数传过来用于获取变量
            superQuery.setParameterMap(parameterMap);
            // 如果选中数据不为空，接着要处理 noIn 和 in
            String selections = exportModel.getSelectedIds();
            if (oConvertUtils.isNotEmpty(selections)) {
                superQuery.add(new SuperQueryItem("string", "_id", selections, QueryRuleEnum.IN));
            }
        } catch (UnsupportedEncodingException e) {
            log.error("处理高级查询条件失败", e.getMessage());
        }

        // One page of up to 10000 rows is requested, and any result above 2000 rows aborts the
        // export: 2001 matching rows throw, while 2000 pass.
        Page<DesignFormData> page = new Page<>(1, 10000L);
        page.setOrders(listViewModel.getOrderList());

        Result result = designFormDataService.queryList(code, page, superQuery, username);
        if (!result.isSuccess()) {
            throw new JeecgBootBizTipException("查询数据失败：" + result.getMessage());
        }
        List<DesignFormData> dataList = (List<DesignFormData>) result.getResult();
        if (dataList != null && dataList.size() > 2000) {
            throw new JeecgBootException("数据量大于2000条导出上限，请缩小查询范围！");
        }
        // 处理关联字段
        designFormDataService.queryLinkFieldData(designForm, dataList);
        // 转为List
        List<Map<String, Object>> designFormDataList = new ArrayList<>(dataList.size());
        for (DesignFormData dataItem : dataList) {
            String dataJsonString = dataItem.getDesformDataJson();
            // Records with blank JSON are left out, so the returned list can be shorter than the
            // query result.
            if (StringUtils.isNotBlank(dataJsonString)) {
                designFormDataList.add(JSON.parseObject(dataJsonString).getInnerMap());
            }
        }
        return designFormDataList;
    }

    /**
     * 构建文件保存路径
     *
     * @param multipartFile
     * @return
     */
    private String buildSavePath(MultipartFile multipartFile) {
        // Files go under uploadPath/designFormExcel/<DateUtils.timestamptoStr(null)>/, and the
        // directory is created when missing. The current millisecond count is inserted before the
        // last dot: "data.xlsx" becomes data_<millis>.xlsx, "a.b.xlsx" becomes a.b_<millis>.xlsx,
        // and a name without a dot simply gets the suffix.
        String basePath = uploadPath;
        String bizPath = "designFormExcel";
        String fileName = null;
        String nowDateStr = DateUtils.timestamptoStr(null);
        File file = new File(basePath + File.separator + bizPath + File.separator + nowDateStr + File.separator);
        if (!file.exists()) {
            file.mkdirs();// 创建文件根目录
        }
        String orgName = multipartFile.getOriginalFilename();// 获取文件名
        orgName = CommonUtils.getFileName(orgName);
        if (orgName.indexOf(".") != -1) {
            fileName = orgName.substring(0, orgName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + orgName.substring(orgName.lastIndexOf("."));
        } else {
            fileName = orgName + "_" + System.currentTimeMillis();
        }
        return file.getPath() + File.separator + fileName;
    }

    /**
     * 拆分判断关联记录组件 - 一对多的外键字段 和 一对多的外键字段
     *
     * @param mainFieldList
     * @return
     */
    private DesformWidgetList splitLinkWidgets(List<DesformWidget> mainFieldList) {
        // Keeps a link-record widget only when it is a sub table or a many-record table view, its
        // source form exists and parses, and its showFields is not empty; every other widget is
        // dropped. For each kept widget, sub maps its model to the source-form widgets chosen by
        // buildSubWidgets, and subNames maps it to the source form's name. Each kept widget costs
        // a form lookup by code.
        DesformWidgetList desformWidgetList = new DesformWidgetList();
        Map<String, List<DesformWidget>> sub = new HashMap<>();
        Map<String, String> subNames = new HashMap<>();
        List<DesformWidget> main = new ArrayList<>();
        for (DesformWidget widget : mainFieldList) {
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                Boolean isSubTable = widget.isSubTable();
                DesformOptions options = widget.getOptions();
                // 子表 或 以表格展示的多选关联记录
                boolean isLinkRecordTable = "many".equals(options.getShowMode()) && "table".equals(options.getShowType());
                if (!isSubTable.equals(true) && !isLinkRecordTable) {
                    continue;
                }
                String code = options.getSourceCode();
                String model = widget.getModel();
                // 关联表单
                DesignForm designForm = designFormService.getByCode(code);
                if (designForm == null) {
                    // 关联表单不存在
                    continue;
                }
                DesformWidgetList widgetList = DesformWidgetUtil.parseWidgetList(designForm, false);
                if (widgetList == null) {
                    // 设计表单解析错误
                    continue;
                }
                // 获取子表字段配置字段
                String showFields = options.getShowFields();
                if (oConvertUtils.isEmpty(showFields)) {
                    continue;
                }
                main.add(widget);
                // 解析所有主表字段转得字段
                List<String> fieldList = JSONArray.parseArray(showFields, String.class);
                List<DesformWidget> widgets = this.buildSubWidgets(options.getTwoWayModel(), fieldList, widgetList);
                sub.put(model, widgets);
                subNames.put(model, designForm.getDesformName());
            }
        }
        desformWidgetList.main = main;
        desformWidgetList.sub = sub;
        desformWidgetList.subNames = subNames;
        return desformWidgetList;
    }

    /***
     * 设置子表sheet
     *
     * @param designForm
     * @param model
     * @param widgetList
     * @param wb
     * @param dataList
     * @param titleField 主表标题字段的属性名称
     * @param titleExportEntity 主表标题字段的导出实体
     * @param sheetNamePrefix sheet名前缀
     */
    private void writeSubTableSheet(DesignForm designForm, String model, DesformWidgetList widgetList, XSSFWorkbook wb,
                                    List<Map<String, Object>> dataList, String titleField, ExcelExportEntity titleExportEntity, String sheetNamePrefix) {

        // This is the key the title value is stored under in each sub row. It always carries the
        // form-code prefix, while the value is still read from mainData by the unprefixed
        // titleField. A form without a title field writes its sub rows without that column.
        String titleFieldAfter = titleField;
        // The shared title entity is renamed to <form name>_<title name> and re-keyed to <form
        // code>_<key> in place. The startsWith checks make this idempotent, so later writers and
        // later pages do not stack prefixes. Example with form name 订单, code ord, title name 名称
        // and key title: the column reads 订单_名称 under key ord_title.
        if (titleExportEntity != null) {
            String namePrefix = designForm.getDesformName() + "_";
            // 设置主表的标题字段导出格式:表单名_标题名
            if (!titleExportEntity.getName().startsWith(namePrefix)) {
                titleExportEntity.setName(namePrefix + titleExportEntity.getName());
            }
            // 设置主表的标题字段key的格式:表单编码_key,就能跟key前缀带表单编码，跟子表第一列对应到
            String codePrefix = designForm.getDesformCode() + "_";
            String mainTitleFieldKey = titleExportEntity.getKey().toString();
            if (!mainTitleFieldKey.startsWith(codePrefix)) {
                titleExportEntity.setKey(codePrefix + mainTitleFieldKey);
            }
            if (!titleFieldAfter.startsWith(codePrefix)) {
                if (mainTitleFieldKey.startsWith(codePrefix)) {
                    titleFieldAfter = mainTitleFieldKey;
                } else {
                    titleFieldAfter = codePrefix + mainTitleFieldKey;
                }
            }
        }
        // Here widgetList is the parsed form's own list, so only sub tables defined in the form
        // design produce this sheet.
        List<DesformWidget> subWidgetList = widgetList.sub.get(model);
        if (CollectionUtils.isEmpty(subWidgetList)) {
            // 子表为空
            return;
        }
        String sheetName = sheetNamePrefix + widgetList.subNames.get(model);
        List<ExcelExportEntity> newEntityList = new ArrayList<>();
        // 设置主表标题字段
        if (titleExportEntity != null) {
            newEntityList.add(titleExportEntity);
        }
        List<ExcelExportEntity> subEntityList = DesformWidgetUtil.toExportEntities(subWidgetList);
        newEntityList.addAll(subEntityList);

        // 生成新的带标题字段的数据
        List<Map<String, Object>> newDataList = new ArrayList<>();
        for (Map mainData : dataList) {
            // The value's string form is decoded with oConvertUtils.decodeString and then parsed
            // as a JSON array of row objects. If parsing fails, the error is logged and that main
            // row contributes no sub rows.
            Object subDataObj = mainData.get(model);
            List<Map<String, Object>> subDataList = new ArrayList<>();
            if (!oConvertUtils.isEmpty(subDataObj)) {
                try {
                    // 解码子表数据字符串
                    String str = oConvertUtils.decodeString(subDataObj.toString());
                    JSONArray subDataArray = JSON.parseArray(str);
                    for (int i = 0; i < subDataArray.size(); i++) {
                        subDataList.add(subDataArray.getJSONObject(i).getInnerMap());
                    }
                } catch (Exception e) {
                    // jsonString解析错误
                    log.error("子表数据转换出错", e.getMessage());
                }
            }
            // Conversion runs separately for each main row's sub rows, before the title value is
            // attached.
            DesformDataConverter.convertRecords(1, subDataList, subWidgetList);
            for (Map<String, Object> item : subDataList) {
                Map<String, Object> newData = new HashMap<>();
                // 设置主表标题字段
                newData.put(titleFieldAfter, mainData.get(titleField));
                newData.putAll(item);
                // 添加到新的数据
                newDataList.add(newData);
            }
        }
        ExcelExportServer subServer = new ExcelExportServer();
        ExportParams subExportParams = new ExportParams();
        subExportParams.setSheetName(sheetName);
        subExportParams.setType(ExcelType.XSSF);
        subServer.createSheetForMap(wb, subExportParams, newEntityList, newDataList);

    }

    /***
     * 子表的写一对一字段
     * @param designForm
     * @param model
     * @param widgetList
     * @param wb
     * @param dataList
     * @param titleField 主表标题字段的属性名称
     * @param titleExportEntity 主表标题字段的导出实体
     * @param sheetNamePrefix sheet名前缀
     */
    private void writeSubTableOneSheet(DesignForm designForm, String model, DesformWidgetList widgetList, XSSFWorkbook wb,
                                       List<Map<String, Object>> dataList, String titleField, ExcelExportEntity titleExportEntity, String sheetNamePrefix) {
        // Writes one row per main record that has any non-empty one-to-one field, with the title
        // column first when the form has one. The one-to-one values are read directly from the
        // main row under each widget's model, not from a nested structure.
        List<DesformWidget> subWidgetList = widgetList.subOne.get(model);
        if (CollectionUtils.isEmpty(subWidgetList)) {
            return;
        }
        String sheetName;
        String titleFieldAfter = null;
        List<ExcelExportEntity> entityList = new ArrayList<>();
        if (titleExportEntity != null) {
            String namePrefix = designForm.getDesformName() + "_";
            // 设置主表的标题字段导出格式:表单名_标题名
            if (!titleExportEntity.getName().startsWith(namePrefix)) {
                titleExportEntity.setName(namePrefix + titleExportEntity.getName());
            }
            // 设置主表的标题字段key的格式:表单编码_key,就能跟key前缀带表单编码，跟子表第一列对应到
            String codePrefix = designForm.getDesformCode() + "_";
            String mainTitleFieldKey = titleExportEntity.getKey().toString();
            if (!mainTitleFieldKey.startsWith(codePrefix)) {
                titleExportEntity.setKey(codePrefix + mainTitleFieldKey);
            }
            // Unlike the other writers, the row key is read back from the entity after re-keying,
            // so it is ord_title whether or not an earlier writer already prefixed it.
            titleFieldAfter = titleExportEntity.getKey().toString();
            // 设置主表标题字段
            entityList.add(titleExportEntity);
        }
        entityList.addAll(DesformWidgetUtil.toExportEntitiesWithPath(subWidgetList, uploadPath));

        List<Map<String, Object>> exportDataList = new ArrayList<>();
        for (Map mainData : dataList) {
            Map<String, Object> exportData = new HashMap<>();
            exportData.put(titleFieldAfter, mainData.get(titleField));
            boolean hasSubData = false;
            for (DesformWidget widget : subWidgetList) {
                Object value = mainData.get(widget.getModel());
                exportData.put(widget.getModel(), value);
                hasSubData = hasSubData || oConvertUtils.isNotEmpty(value);
            }
            if (hasSubData) {
                exportDataList.add(exportData);
            }
        }
        // Conversion runs once on the collected rows, after rows without data have already been
        // filtered out.
        DesformDataConverter.convertRecords(1, exportDataList, subWidgetList);
        sheetName = widgetList.subNames.get(model);
        // Falls back to the model when there is no sub name. A name wrapped in '#', such as
        // "#地址#", loses both marks and becomes 地址.
        if (oConvertUtils.isEmpty(sheetName)) {
            sheetName = model;
        } else if (sheetName.startsWith("#") && sheetName.endsWith("#")) {
            sheetName = sheetName.substring(1, sheetName.length() - 1);
        }
        ExportParams exportParams = new ExportParams();
        exportParams.setSheetName(sheetNamePrefix + sheetName);
        exportParams.setType(ExcelType.XSSF);
        new ExcelExportServer().createSheetForMap(wb, exportParams, entityList, exportDataList);
    }

    /***
     * 导出子表中的一对多外链记录
     * @param designForm
     * @param model
     * @param widgetList
     * @param wb
     * @param dataList
     * @param titleField
     * @param titleExportEntity
     * @param sheetNamePrefix
     */
    private void writeLinkRecordSheet(DesignForm designForm, String model, DesformWidgetList widgetList, XSSFWorkbook wb,
                                      List<Map<String, Object>> dataList, String titleField, ExcelExportEntity titleExportEntity, String sheetNamePrefix) {
        // Writes the records of linked forms referenced by the main rows, one sheet per link
        // widget model. Here widgetList comes from splitLinkWidgets, so sub holds source-form
        // widgets and main holds the kept link widgets, and the model must be present in both.
        List<DesformWidget> subWidgetList = widgetList.sub.get(model);
        if (CollectionUtils.isEmpty(subWidgetList)) {
            // 子表为空
            return;
        }
        String sheetName = sheetNamePrefix + widgetList.subNames.get(model);
        // 根据子表，找到对应的 主表 关联记录 组件
        List<DesformWidget> findWid = widgetList.main.stream().filter(i -> i.getModel().equals(model)).collect(Collectors.toList());
        // 正常情况下只能找到一个组件
        if (CollectionUtils.isEmpty(findWid)) {
            return;
        }
        // 获取原字段配置
        DesformWidget mainField = findWid.get(0);
        // 获取一对多关联model，一对多时生效
        String twoWayModel = mainField.getOptions().getTwoWayModel();
        List<ExcelExportEntity> newEntityList = new ArrayList<>();
        List<ExcelExportEntity> subEntityList = DesformWidgetUtil.toExportEntities(subWidgetList);

        // 设置_id字段
        if(subEntityList.size()>0){
            newEntityList.add(new ExcelExportEntity("记录ID", "_id", 30));
            boolean notHasField = true;
            if(titleExportEntity == null){
                // 表单没有标题字段，不导出标题列
            }else if(oConvertUtils.isEmpty(twoWayModel)){
                // 设置主表标题字段
                String namePrefix = designForm.getDesformName() + "_";
                // 设置主表的标题字段导出格式:表单名_标题名
                if (!titleExportEntity.getName().startsWith(namePrefix)) {
                    titleExportEntity.setName(namePrefix + titleExportEntity.getName());
                }
                newEntityList.add(titleExportEntity);
            }else {
                List<ExcelExportEntity> subTableLinkRecordFieldList = subEntityList.stream().filter(i -> i.getKey().equals(twoWayModel)).collect(Collectors.toList());
                if(subTableLinkRecordFieldList!=null&&subTableLinkRecordFieldList.size()>0){
                    notHasField = false;
                }
                // 如果一对多外链记录子表(现在是第一个位置)双向关联的model没有添加到导出字段，则导出主表记录的标题字段
                if(notHasField){
                    newEntityList.add(titleExportEntity);
                }
            }
            // 设置子表导出字段
            newEntityList.addAll(subEntityList);
        }
        // Performs the same in-place rename and re-key as writeSubTableSheet. The entity object is
        // already in newEntityList, so the key change made here is the one the sheet uses, even
        // though it happens after the list was built.
        String titleFieldAfter = titleField;
        if (titleExportEntity != null) {
            String namePrefix = designForm.getDesformName() + "_";
            // 设置主表的标题字段导出格式:表单名_标题名
            if (!titleExportEntity.getName().startsWith(namePrefix)) {
                titleExportEntity.setName(namePrefix + titleExportEntity.getName());
            }
            // 设置主表的标题字段key的格式:表单编码_key,就能跟key前缀带表单编码，跟子表第一列对应到
            String codePrefix = designForm.getDesformCode() + "_";
            String mainTitleFieldKey = titleExportEntity.getKey().toString();
            if (!mainTitleFieldKey.startsWith(codePrefix)) {
                titleExportEntity.setKey(codePrefix + mainTitleFieldKey);
            }
            if (!titleFieldAfter.startsWith(codePrefix)) {
                if (mainTitleFieldKey.startsWith(codePrefix)) {
                    titleFieldAfter = mainTitleFieldKey;
                } else {
                    titleFieldAfter = codePrefix + mainTitleFieldKey;
                }
            }
        }
        // 生成新的带标题字段的数据
        List<Map<String, Object>> newDataList = new ArrayList<>();
        // 将记录id作为集合
        Set<String> idSet = new HashSet<>();
        // 一对多字段的值
        for (Map mainData : dataList) {
            Object subDataObj = mainData.get(model);
            List<Map<String, Object>> subDataList = new ArrayList<>();
            if (oConvertUtils.isNotEmpty(subDataObj)) {
                List<String> idList = null;
                // 处理多选情况
                if (subDataObj instanceof JSONArray || subDataObj.toString().indexOf("[") >= 0) {
                    idList = JSONArray.parseArray(subDataObj.toString(), String.class);
                } else {
                    idList = Arrays.asList(subDataObj.toString().split(","));
                }
                String tableCode = findWid.get(0).getOptions().getSourceCode();
                // Makes one lookup per main row in the source form named by the widget's
                // sourceCode; returned records with blank JSON are skipped.
                List<DesignFormData> dataList2 = designFormDataService.getByIds(tableCode, idList);
                for (DesignFormData dataItem : dataList2) {
                    String dataJsonString = dataItem.getDesformDataJson();
                    if (StringUtils.isNotBlank(dataJsonString)) {
                        subDataList.add(JSON.parseObject(dataJsonString).getInnerMap());
                    }
                }
            }
            DesformDataConverter.convertRecords(1, subDataList, subWidgetList);
            for (Map<String, Object> item : subDataList) {
                // With twoWayModel set, each linked record is written once across all main rows,
                // paired with the title of the first main row that references it. Without it, a
                // record linked from three main rows appears three times, once with each row's
                // title.
                if(oConvertUtils.isNotEmpty(twoWayModel)){
                    String id = item.get("_id").toString();
                    if (idSet.contains(id)) {
                        continue;
                    }
                    idSet.add(id);
                }
                Map<String, Object> newData = new HashMap<>();
                // 设置主表标题字段
                newData.put(titleFieldAfter, mainData.get(titleField));
                newData.putAll(item);
                // 添加到新的数据
                newDataList.add(newData);
            }
        }
        ExcelExportServer subServer = new ExcelExportServer();
        ExportParams subExportParams = new ExportParams();
        subExportParams.setSheetName(sheetName);
        subExportParams.setType(ExcelType.XSSF);
        subServer.createSheetForMap(wb, subExportParams, newEntityList, newDataList);
    }

    /**
     * Only merges confined to one row count; regions spanning several rows are ignored. Example: a
     * region on row 0 over columns 2 to 4 gives [2, 4] for (0, 3), and an unmerged cell gives
     * null. Each call scans every merged region of the sheet.
     */
    private Integer[] findMergedRange(Sheet sheet, int row, int col) {
        List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
        for (CellRangeAddress region : mergedRegions) {
            int firstRow = region.getFirstRow();
            int lastRow = region.getLastRow();
            int firstCol = region.getFirstColumn();
            int lastCol = region.getLastColumn();
            // 当且仅当单元格纵向没有合并，且第一行为row，且第一列不大于col，且最后一列不小于col，则说明单元格为合并行，且合并开始列为firstCol，列结束列为lastCol
            if (firstRow == lastRow && firstRow == row && firstCol <= col && lastCol >= col) {
                return new Integer[]{firstCol, lastCol};
            }
        }
        // 如果row行col列的单元格没有合并，则返回null
        return null;
    }

    /**
     * Builds composite headers from the row below a merged cell: with pre 地址 and cells 省 and 市
     * under the merge, the result is 地址_省 and 地址_市. A missing cell yields pre alone and an
     * unreadable cell yields an empty string, so there is one entry per merged column.
     */
    private List<String> readMergedCells(String pre, Sheet sheet, int rowIndex, Integer[] mergeCols) {
        Row row = sheet.getRow(rowIndex);
        List<String> rowList = new ArrayList<>();
        for (int colIndex = mergeCols[0]; colIndex <= mergeCols[1]; colIndex++) {
            Cell cell = row.getCell(colIndex);
            if (cell == null) {
                rowList.add(pre);
            } else {
                try {
                    // 设置字符串类型取文本就没异常啦
                    cell.setCellType(CellType.STRING);
                    String val = cell.getStringCellValue();
                    rowList.add(pre + "_" + val);
                } catch (Exception e) {
                    // 读取失败时添加空串
                    rowList.add("");
                }
            }
        }
        return rowList;
    }

    /**
     * Adds to the physical cell count the extra width of every merged region in the sheet, not
     * only those in this row. Example: 5 physical cells and one merge over columns 2 to 4 give 5 +
     * 2 = 7, while a single-column region adds nothing.
     */
    private int countRowCells(Row row) {
        int numCells = row.getPhysicalNumberOfCells();
        int numMergedRegions = row.getSheet().getNumMergedRegions();
        for (int i = 0; i < numMergedRegions; i++) {
            CellRangeAddress mergedRegion = row.getSheet().getMergedRegion(i);
            int diff = mergedRegion.getLastColumn() - mergedRegion.getFirstColumn();
            if (diff > 0) {
                numCells += diff;
            }
        }
        return numCells;
    }

    /**
     * Resolves showFields names to source-form main widgets in showFields order, skipping null and
     * unknown names. If twoWayModel is set and not yet included, its widget is appended last:
     * showFields [name, phone] with twoWayModel order gives name, phone, order.
     */
    private List<DesformWidget> buildSubWidgets(String twoWayModel, List<String> fieldList, DesformWidgetList widgetList) {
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
        List<DesformWidget> linkTwoWayFields = mainFieldList.stream().filter(i -> i.getModel().equals(twoWayModel)).collect(Collectors.toList());
        // 双向关联字段未在显示字段中时，补充该字段
        if(linkTwoWayFields.size() == 0 && oConvertUtils.isNotEmpty(twoWayModel)){
            for (DesformWidget widget : list) {
                if (twoWayModel.equals(widget.getModel())) {
                    mainFieldList.add(widget);
                    break;
                }
            }
        }
        return mainFieldList;
    }

    /**
     * 读取已上传的 excel，提取标题和关键信息
     *
     * @param file
     * @return
     * @throws IOException
     */
    private DesignUploadExcelInfo readUploadedWorkbook(File file) throws IOException {
        // Produces a preview of each sheet's first 10 rows at most, keyed by a running row index.
        // A sheet whose first row is missing is left out of the result, and try-with-resources
        // closes the workbook once reading ends.
        try (Workbook workbook = WorkbookFactory.create(file)) {
        int sheetCount = workbook.getNumberOfSheets();
        // 封装excel文件信息

        DesignUploadExcelInfo info = new DesignUploadExcelInfo();
        for (int i = 0; i < sheetCount; i++) {
            Sheet sheet = workbook.getSheetAt(i);
            String sheetName = sheet.getSheetName();
            DesignUploadExcelSheet mySheet = new DesignUploadExcelSheet(sheetName);
            Map<Integer, List<String>> sheetData = new HashMap<>();
            // lastRowNum is zero-based, so adding 1 gives the row count; a sheet of 50 rows is
            // capped at 10, and that cap includes any header row consumed by a merge.
            int rowCount = sheet.getLastRowNum() + 1;
            if (rowCount > 10) {
                rowCount = 10;
            }
            Row firstRow = sheet.getRow(0);
            if (firstRow == null) {
                continue;
            }
            // The column count comes from the first row, widened by merged regions, and is used
            // for every row.
            int colCount = this.countRowCells(firstRow);
            int mergeNextRowIndex = -1;
            int dataIndex = -1;
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                // The row consumed as the lower half of a merged header is skipped and does not
                // advance dataIndex, so later rows shift up by one index.
                if (mergeNextRowIndex == rowIndex) {
                    continue;
                }
                // dataIndex also advances for missing rows, which leaves a gap in the map keys.
                dataIndex++;
                Row row = sheet.getRow(rowIndex);
                if (row == null) {
                    continue;
                }
                List<String> rowList = new ArrayList<>();
                boolean hasMerge = false;
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    Cell cell = row.getCell(colIndex);
                    // Missing cells add nothing, so a row list can be shorter than colCount, and
                    // later values move left into earlier positions.
                    if (cell == null) {
                        // 空单元格直接跳过
                        continue;
                    }

                    Integer[] mergeCols = this.findMergedRange(sheet, rowIndex, colIndex);
                    // Only the first column of a horizontal merge is read; readMergedCells has
                    // already covered the columns after it.
                    if (mergeCols != null && mergeCols[0] < colIndex) {
                        // 此处要直接忽略，因为在上方合并标题已经处理过该值了
                        continue;
                    }

                    if (cell == null) {
                        rowList.add("");
                    } else {
                        String cellText = "";
                        try {
                            // 设置字符串类型取文本就没异常啦
                            cell.setCellType(CellType.STRING);
                            cellText = cell.getStringCellValue();
                        } catch (Exception e) {
                        }
                        if (mergeCols == null) {
                            // 当前合并列，无合并单元格
                            rowList.add(cellText);
                        } else {
                            // 当前单元格 和 下一行单元格合并起来成为 新的标题
                            hasMerge = true;
                            // Worked example: row 0 holds 名称 at column 0 and 地址 merged over
                            // columns 1 to 2, and row 1 holds 省 and 市 beneath it. Row 0 yields
                            // [名称, 地址_省, 地址_市], row 1 is skipped, and the next Excel row is stored
                            // under index 1.
                            List<String> nextRowCells = this.readMergedCells(cellText, sheet, 1 + rowIndex, mergeCols);
                            rowList.addAll(nextRowCells);
                        }
                    }
                }
                if (hasMerge) {
                    // 因为有合并行，所以要跳过下一行的遍历
                    mergeNextRowIndex = rowIndex + 1;
                }
                sheetData.put(dataIndex, rowList);
            }

            // 设置表头和数据
            mySheet.setSheetData(sheetData);
            // 加入list
            info.addSheet(mySheet);
        }
        return info;
        }
    }

    /**
     * 处理关联记录字段内置转换
     *
     * @param val
     * @param list
     * @param widget
     * @return
     */
    private Object resolveLinkValue(Object val, List<JSONObject> list, DesformWidget widget) {
        // Replaces a list of record ids with the titles of the matching records in list, joined by
        // commas; empty ids and ids without a match are dropped. Example: ["a","b"], where only
        // a's record has title X, gives "X". If nothing matches, or the value is not a List, the
        // value comes back unchanged, and null gives null.
        if (val == null) {
            return null;
        }
        if (val instanceof List) {
            String titleField = widget.getOptions().getTitleField();
            List<String> strList = (List<String>) val;
            List<String> textList = new ArrayList<>();
            for (String str : strList) {
                if (oConvertUtils.isEmpty(str)) {
                    continue;
                }
                for (JSONObject json : list) {
                    if (str.equals(json.getString("_id"))) {
                        textList.add(json.getString(titleField));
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
