/*
 * Imports the rows of one spreadsheet sheet into a design form as an abstract base for the
 * main-table and sub-table importers. The constructor fixes the form, converters, widget list and
 * upload path. `init` must run for each sheet before `handleData`: it sets the sheet name, the
 * rows and the import model, and fetches the data service once. `handleData` turns rows into
 * `saveData` (and, for main tables, update rows) and records problems in a caller-supplied error
 * map. `save` then writes them. `appendErrors` merges each sheet's validation result into that
 * shared map, so errors from several sheets accumulate in one place.
 */
package org.jeecg.modules.online.desform.importer;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.util.DesformImportExcelHandler;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;

/**
 * <h1>导入处理器基类</h1>
 */
@Getter
public abstract class ImportHandler {

    /**
     * 动态获取服务实例
     */
    protected IDesignFormDataService designFormDataService;

    protected final File file;

    /**
     * Directory passed to `DesformWidgetUtil.saveTextFile` when a sheet's error report is written.
     */
    protected final String uploadPath;

    protected final DesignForm designForm;

    /**
     * Value converters keyed by field, handed unchanged to the excel handler's `importRows` by
     * both subclasses.
     */
    protected final Map<String, ConvertItem> converters;

    /**
     * 当前sheet页 组件列表对象
     */
    protected final DesformWidgetList widgetList;

    /**
     * These per-sheet fields are set only by `init`; `handleData` and `save` read them, so `init`
     * must be called first for every sheet.
     */
    protected String sheetName;

    protected List<Map<String, Object>> importDataList;

    protected DesignImportModel importModel;

    /**
     * Filled during `handleData`: the main importer stores the handler's new rows here, while the
     * sub importer queues one main-record update object per matched group.
     */
    protected List<JSONObject> saveData;

    protected List<JSONObject> updateData;

    public ImportHandler(File file, String uploadPath, DesignForm designForm, Map<String, ConvertItem> converters, DesformWidgetList widgetList) {
        this.file = file;
        this.uploadPath = uploadPath;
        this.designForm = designForm;
        this.converters = converters;
        this.widgetList = widgetList;
    }

    /**
     * 导入时，是否忽略子表数据
     */
    public abstract boolean getIgnoreSub();

    /**
     * 初始化必要数据
     *
     * @param sheetName      sheet名称
     */
    public void init(String sheetName, List<Map<String, Object>> importDataList, DesignImportModel importModel) {
        this.sheetName = sheetName;
        this.importDataList = importDataList;
        this.importModel = importModel;
        // The service is looked up from the Spring context only on the first `init`; later `init`
        // calls for further sheets reuse the same instance.
        if (designFormDataService == null) {
            designFormDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        }
    }

    /**
     * 处理数据
     * 转换结构树并处理覆盖、重复校验等逻辑
     *
     * @param errorMap 错误列表
     */
    public abstract void handleData(Map<String, String> errorMap);

    /**
     * 保存最终数据
     */
    public abstract void save();

    /**
     * 把校验结果添加到错误列表中
     */
    protected void appendErrors(Map<String, String> errorMap, DesformImportExcelHandler excelHandler, DesformWidgetList widgetList) {
        // 校验
        Map<Integer, List<String>> errors = excelHandler.validateImport(widgetList.main, importModel);

        // A null result means validation produced nothing to report, so the error map is left
        // unchanged.
        if (errors != null) {
            String errorString = DesformWidgetUtil.formatErrors(errors);
            // Each failing sheet writes its own report file and overwrites "path", so after
            // several failing sheets the map points to the last report written.
            String path = DesformWidgetUtil.saveTextFile(
                    uploadPath, designForm.getDesformName(), errorString);
            String errorSheetName =  "【" + sheetName + "】";
            errorMap.put("path", path);
            String existingTitle = errorMap.get("title");
            // The entry under key -1 supplies the summary messages, joined with full-width commas
            // after the bracketed sheet name, e.g. 【Sheet1】msgA，msgB.
            String title = errorSheetName + String.join("，", errors.get(-1));
            // Titles from successive sheets are chained with a full-width semicolon instead of
            // replacing one another.
            if (oConvertUtils.isEmpty(existingTitle)) {
                existingTitle = title;
            } else {
                existingTitle += "；" + title;
            }
            errorMap.put("title", existingTitle);
            errorString = errorSheetName + errorString;
            String existingErrors = errorMap.get("errorString");
            if (oConvertUtils.isEmpty(existingErrors)) {
                existingErrors = errorString;
            } else {
                // Detailed texts from successive sheets are separated by a blank line, each
                // starting with its bracketed sheet name.
                existingErrors += "\r\n \r\n" + errorString;
            }
            errorMap.put("errorString", existingErrors);
        }
    }
}
