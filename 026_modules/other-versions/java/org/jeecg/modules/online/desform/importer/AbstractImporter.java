/*
 * Runs a two-step Excel sheet import in which the constructor fixes the per-form environment and
 * init sets the per-sheet inputs. init also fetches the data service from the Spring context.
 * parseData then turns the rows into saveData and updateData, and save persists them. Subclasses
 * read only these shared fields, so calls must run init, then parseData, then save. applyResult is
 * the shared helper that merges one processor's validation errors into the caller's result map, so
 * a single map can collect errors from several sheets.
 */
package org.jeecg.modules.online.desform.importer;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.util.FormDataProcessor;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;

/**
 * Excel 分阶段导入抽象基类。
 *
 * <p>将 excelImport 流程拆成固定两步：
 * <ol>
 *   <li>{@link #parseData} 解析数据</li>
 *   <li>{@link #save}      入库</li>
 * </ol>
 *
 * <p>环境参数（file / uploadPath / designForm / converters / widgetList）统一由构造函数注入，
 * 流程参数（sheetName / importDataList / importModel）统一由 {@link #init} 注入，
 * 子类 {@link #parseData} 仅依赖父类上的字段。
 */
public abstract class AbstractImporter {

    /** 表单数据服务，由 {@link #init} 懒加载 */
    protected IDesignFormDataService dataService;

    // ────────── 构造函数注入的环境参数 ──────────
    protected final File file;
    protected final String uploadPath;
    protected final DesignForm designForm;
    protected final Map<String, FieldConverter> converters;
    protected final DesformWidgetList widgetList;

    // ────────── 由 init() 注入的流程参数 ──────────
    protected String sheetName;
    protected List<Map<String, Object>> importDataList;
    protected DesignImportModel importModel;

    // ────────── 解析结果（parseData 产出，save 消费） ──────────
    protected List<JSONObject> saveData;
    /**
     * Like saveData, this stays null until a subclass fills it during parseData or save.
     */
    protected List<JSONObject> updateData;

    public AbstractImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        this.file = file;
        this.uploadPath = uploadPath;
        this.designForm = designForm;
        this.converters = converters;
        this.widgetList = widgetList;
    }

    /** 是否忽略子表字段 */
    public abstract boolean getIgnoreSub();

    /**
     * 注入本次 sheet 维度的流程参数。
     * 同时确保 dataService 已从 spring 容器取得。
     */
    public void init(String sheetName, List<Map<String, Object>> importDataList, DesignImportModel importModel) {
        this.sheetName = sheetName;
        this.importDataList = importDataList;
        this.importModel = importModel;
        // The service is looked up only once, so the same instance can be re-initialised for
        // several sheets without another container lookup.
        if (this.dataService == null) {
            this.dataService = SpringContextUtils.getBean(IDesignFormDataService.class);
        }
    }

    /** 第 1 步：把 importDataList 解析成 saveData / updateData */
    public abstract void parseData(Map<String, String> result);

    /** 第 2 步：持久化 */
    public abstract void save();

    /**
     * 把 FormDataProcessor 的校验错误写入 result：
     * - 落 temp 文件
     * - 追加 [sheetName]前缀的 title / errorString
     *
     * <p>没有错误信息（返回 null）时不做任何处理。
     *
     * @param result    整次导入的错误汇总 map
     * @param processor 已跑完 processData / updateListByDuplicateBasisField 的 processor
     * @param widgets   当前阶段使用的 widgetList（sub 阶段为 sub[subKey]，主表阶段为完整 widgetList）
     */
    protected void applyResult(Map<String, String> result, FormDataProcessor processor, DesformWidgetList widgets) {
        // A null map means no errors, and nothing is written. Otherwise the entry under key -1 is
        // joined into the title, so a non-null map is expected to carry that key.
        Map<Integer, Set<String>> errors = processor.collectErrors(widgets.main, importModel);
        if (errors == null) {
            return;
        }
        String errorString = DesignFormUtil.formatErrorLines(errors);
        // Writes the formatted error lines to a temp file under uploadPath, using the form name.
        // Each sheet with errors overwrites "path", so the result keeps only the latest file.
        String fileName = DesignFormUtil.writeTempFile(uploadPath, designForm.getDesformName(), errorString);

        String sheetPrefix = "【" + sheetName + "】";
        result.put("path", fileName);

        String title = result.get("title");
        String appendTitle = sheetPrefix + String.join("，", errors.get(-1));
        // The title grows across sheets, for example "【S1】a，b" and then "【S1】a，b；【S2】c".
        result.put("title", oConvertUtils.isEmpty(title) ? appendTitle : title + "；" + appendTitle);

        String prevError = result.get("errorString");
        String appendError = sheetPrefix + errorString;
        // Error text from earlier sheets is kept, and each new sheet's block is joined after it
        // with a blank line between.
        result.put("errorString", oConvertUtils.isEmpty(prevError) ? appendError : prevError + "\r\n \r\n" + appendError);
    }

    // ────────── getters ──────────

    public IDesignFormDataService getDesignFormDataService() {
        return dataService;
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

    /**
     * Null before parseData. The list's contents depend on the subclass, which may replace or
     * append to it.
     */
    public List<JSONObject> getSaveData() {
        return saveData;
    }

    public List<JSONObject> getUpdateData() {
        return updateData;
    }
}
