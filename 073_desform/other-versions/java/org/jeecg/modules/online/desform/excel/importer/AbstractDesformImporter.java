/*
 * Imports one parsed spreadsheet sheet into a form's MongoDB collection, keeping the state and
 * lifecycle shared by every importer. A caller constructs an importer with the file, upload path,
 * form, converters and widget layout. It then calls init with the sheet's rows and import
 * settings, doImport to merge the rows and record errors, and persist to write them. Subclasses
 * fill saveData and updateData in doImport and read them back in persist. collectResult folds
 * merge errors into one result map that can span several sheets.
 */
package org.jeecg.modules.online.desform.excel.importer;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.ImportErrorUtil;
import org.jeecg.modules.online.desform.util.RecordMerger;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.springframework.data.mongodb.core.MongoTemplate;

public abstract class AbstractDesformImporter {

    /**
     * Resolved in init from the Spring context only when still null, so an instance built outside
     * Spring has a template before doImport runs.
     */
    protected MongoTemplate mongoTemplate;
    protected IDesignFormDataService designFormDataService;

    protected final File file;
    protected final String uploadPath;
    protected final DesignForm designForm;
    protected final Map<String, FieldConverter> converters;
    protected final DesformWidgetList widgetList;

    protected String sheetName;
    protected List<Map<String, Object>> importDataList;
    protected DesignImportModel importModel;

    /**
     * Left null by this class; subclasses fill it during doImport and read it in persist.
     */
    protected List<JSONObject> saveData;
    protected List<JSONObject> updateData;

    public AbstractDesformImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        this.file = file;
        this.uploadPath = uploadPath;
        this.designForm = designForm;
        this.converters = converters;
        this.widgetList = widgetList;
    }

    /**
     * MainTableImporter returns true and hands the value to its RecordMerger; SubTableImporter
     * returns false.
     */
    public abstract boolean getIgnoreSub();

    /**
     * Must run before doImport and persist. The sheet name labels every error this importer
     * reports, and the services are looked up only when null, so a repeated init keeps the first
     * beans.
     */
    public void init(String sName, List<Map<String, Object>> iDataList, DesignImportModel iModel) {
        this.sheetName = sName;
        this.importDataList = iDataList;
        this.importModel = iModel;

        if (mongoTemplate == null) {
            mongoTemplate = SpringContextUtils.getBean(MongoTemplate.class);
        }
        if (designFormDataService == null) {
            designFormDataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        }
    }

    public abstract void doImport(Map<String, String> importResult);

    public abstract void persist();

    /**
     * Appends this sheet's errors to a result map shared across sheets, and does nothing when the
     * merger returns no error map. The full error text is written to a file under uploadPath, and
     * that file's path overwrites any earlier "path" entry.
     */
    protected void collectResult(Map<String, String> result, RecordMerger merger, DesformWidgetList wl) {
        Map<Integer, List<String>> errorMap = merger.buildErrorMap(wl.main, importModel);
        if (errorMap != null) {
            String errorString = ImportErrorUtil.buildErrorText(errorMap);
            String filePath = ImportErrorUtil.writeErrorFile(
                    uploadPath, designForm.getDesformName(), errorString);
            String errorPrefix = "【" + sheetName + "】";

            result.put("path", filePath);
            String title = result.get("title");
            // The entries under key -1 form the short title. For example, sheet "S1" with
            // ["a","b"] and an existing title "T" gives "T；【S1】a，b".
            String errorTitle = errorPrefix + String.join("，", errorMap.get(-1));
            title = (oConvertUtils.isEmpty(title)) ? errorTitle : title + "；" + errorTitle;
            result.put("title", title);

            String errorText = errorPrefix + errorString;
            String oldErrorString = result.get("errorString");
            // Error text from earlier sheets is kept, and each new block is separated from it by a
            // blank line.
            errorString = (oConvertUtils.isEmpty(oldErrorString))
                    ? errorText : oldErrorString + "\r\n \r\n" + errorText;
            result.put("errorString", errorString);
        }
    }

    public MongoTemplate getMongoTemplate() {
        return mongoTemplate;
    }

    public IDesignFormDataService getDesignFormDataService() {
        return designFormDataService;
    }

    public File getFile() {
        return file;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public DesignForm getDesignForm() {
        return designForm;
    }

    public Map<String, FieldConverter> getConverters() {
        return converters;
    }

    public DesformWidgetList getWidgetList() {
        return widgetList;
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<Map<String, Object>> getImportDataList() {
        return importDataList;
    }

    public DesignImportModel getImportModel() {
        return importModel;
    }

    public List<JSONObject> getSaveData() {
        return saveData;
    }

    public List<JSONObject> getUpdateData() {
        return updateData;
    }

}
