/*
 * Serves the multilingual management endpoints under /jmreport/i18n. Through
 * IJimuReportI18nService it pages, saves, deletes, exports and imports translation groups. It
 * lists the configured languages from JimuI18nUtils and reports the status of AI translation tasks
 * through IJimuReportAiTranslateService. Every endpoint except aiStatus requires the admin or
 * lowdeveloper role plus a jmreport:i18n permission. The list, langs and exportXls endpoints use
 * the list permission, save and importXls use the save permission, and delete uses the delete
 * permission. No state is held beyond the two injected services.
 */
package org.jeecg.modules.jmreport.desreport.controller;

import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.annotation.Logical;
import org.jeecg.modules.jmreport.common.annotation.RequiresPermissions;
import org.jeecg.modules.jmreport.common.annotation.RequiresRoles;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.locale.JimuI18nProperties;
import org.jeecg.modules.jmreport.desreport.model.JimuReportI18nGroup;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportAiTranslateService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportI18nService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 多语言管理控制器
 */
@RestController("jimuReportI18nController")
@RequestMapping("/jmreport/i18n")
public class ReportI18nController {

    @Autowired
    private IJimuReportI18nService jimuReportI18nService;

    @Autowired
    private IJimuReportAiTranslateService jimuReportAiTranslateService;

    /**
     * AI 翻译任务状态查询
     */
    @GetMapping("/aiStatus")
    public Result<?> getAiStatus(@RequestParam(name = "taskId", required = true) String taskId) {
        // The payload is only whether the task has finished, sent with an empty message.
        boolean isDone = jimuReportAiTranslateService.isTaskDone(taskId);
        return Result.OK("", isDone);
    }

    /**
     * 多语言分页列表
     */
    @GetMapping("/list")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:list")
    public Result<?> listGroups(@RequestParam(name = "keyword", required = false) String keyword,
                                @RequestParam(name = "scope", required = false) String scope,
                                @RequestParam(name = "reportId", required = false) String reportId,
                                @RequestParam(name = "bizType", required = false) String bizType,
                                @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize) {
        // pageNo and pageSize default to 1 and 10. The four filters are optional and arrive as
        // null when absent, so filtering is left to the service.
        return Result.OK("", jimuReportI18nService.pageGroups(keyword, scope, reportId, bizType, pageNo, pageSize));
    }

    /**
     * 获取多语言语言列表（本地配置 jeecg.jmreport.i18n.langs）
     */
    @GetMapping("/langs")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:list")
    public Result<?> getLangs() {
        // The configured list is copied into a new ArrayList, so the fallback entries below are
        // added to the copy and never to the list JimuI18nUtils returned.
        List<JimuI18nProperties.Lang> langs = new ArrayList<>(JimuI18nUtils.getLangs());
        // When no languages are configured, three built-in ones are offered, in this order: zh-CN,
        // en-US and ja-JP.
        if (langs.isEmpty()) {
            langs.add(new JimuI18nProperties.Lang("zh-CN", "简体中文"));
            langs.add(new JimuI18nProperties.Lang("en-US", "English"));
            langs.add(new JimuI18nProperties.Lang("ja-JP", "日本語"));
        }
        // The enabled and defaultLang values come straight from JimuI18nUtils and are not affected
        // by the fallback list.
        Map<String, Object> result = new HashMap<>(4);
        result.put("enabled", JimuI18nUtils.isEnabled());
        result.put("defaultLang", JimuI18nUtils.getDefaultLang());
        result.put("langs", langs);
        return Result.OK("", result);
    }

    /**
     * 保存或编辑多语言组
     */
    @PostMapping("/save")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:save")
    public Result<?> saveI18nGroup(@RequestBody JimuReportI18nGroup group) {
        jimuReportI18nService.saveGroup(group);
        // The data part is null, so only the localized message is returned.
        return Result.OK(JimuI18nUtils.get("jm.api.saveSuccess2", "保存成功！"), null);
    }

    /**
     * 批量删除多语言组
     */
    @PostMapping("/delete")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:delete")
    public Result<?> deleteGroups(@RequestBody List<JimuReportI18nGroup> groups) {
        // Whole group objects are posted rather than bare ids, and the service decides which
        // fields identify each group.
        jimuReportI18nService.deleteGroups(groups);
        return Result.OK(JimuI18nUtils.get("jm.api.deleteSuccess", "删除成功"), null);
    }

    /**
     * 导出多语言 Excel
     */
    @GetMapping("/exportXls")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:list")
    public void exportXls(@RequestParam(name = "keyword", required = false) String keyword,
                          @RequestParam(name = "scope", required = false) String scope,
                          @RequestParam(name = "reportId", required = false) String reportId,
                          @RequestParam(name = "bizType", required = false) String bizType,
                          HttpServletResponse response) throws IOException {
        // The localized name plus .xlsx is URL-encoded as UTF-8. The + that URLEncoder produces
        // for a space is then turned into %20, because the filename* header form decodes percent
        // escapes and not +. For example, "a b.xlsx" becomes a%20b.xlsx.
        String fileName = URLEncoder.encode(JimuI18nUtils.get("jm.api.i18nXlsFileName", "报表多语言") + ".xlsx", StandardCharsets.UTF_8.name()).replace("+", "%20");
        // The headers are set before the output stream is handed to the service, because headers
        // must precede any body bytes.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + fileName);
        // The service writes the workbook directly into the response stream, using the same four
        // filters as the list endpoint.
        jimuReportI18nService.exportXls(keyword, scope, reportId, bizType, response.getOutputStream());
    }

    /**
     * 导入多语言 Excel
     */
    @PostMapping("/importXls")
    @RequiresRoles(value = {"admin", "lowdeveloper"}, logical = Logical.OR)
    @RequiresPermissions("jmreport:i18n:save")
    public Result<?> importXls(@RequestParam("file") MultipartFile file) throws IOException {
        // Try-with-resources closes the upload stream whether the service returns or throws. An
        // IOException propagates out of the method instead of becoming an error Result.
        try (InputStream in = file.getInputStream()) {
            return Result.OK("", jimuReportI18nService.importXls(in));
        }
    }
}
