/*
 * Exposes HTTP GET endpoints under /lehuo/system/check that report tool installation status and
 * read or change OCR settings. The dependency report asks DependencyManager about Tesseract and
 * FFmpeg, adds a default-app entry that always counts as installed, and summarises how many are
 * present. The OCR endpoints read and switch engines through OcrEngineManager, which may be
 * absent. They also read or store settings through the config service, masking stored keys before
 * returning them.
 */
package org.jeecg.modules.lehuo.files.dependency;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.lehuo.files.dependency.vo.DependencyCheckResponse;
import org.jeecg.modules.lehuo.files.ocr.OcrEngineManager;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 系统检查控制器
 * 提供依赖检测相关的 REST API
 *
 */
@RestController
@RequestMapping("/lehuo/system/check")
@Api(tags = "系统检查")
public class SystemCheckController {

    private static final Logger log = LoggerFactory.getLogger(SystemCheckController.class);

    @Autowired
    private DependencyManager dependencyManager;

    @Autowired(required = false)
    private OcrEngineManager ocrEngineManager;

    @Autowired
    private ICbaConfigService configService;

    /**
     * 获取所有第三方依赖的安装状态
     */
    @GetMapping("/dependencies")
    @ApiOperation("获取所有第三方依赖的安装状态")
    public DependencyCheckResponse checkDependencies() {
        // Only three dependencies are reported and AI_MODEL is not among them, so totalCount is 3.
        List<DependencyCheckResponse.DependencyInfo> dependencies = new ArrayList<>();

        // 1. Tesseract OCR
        dependencies.add(buildTesseractInfo());

        // 2. FFmpeg
        dependencies.add(buildFFmpegInfo());

        // 3. 默认文件关联程序（Windows/Mac/Linux 通用）
        dependencies.add(buildDefaultAppInfo());

        // 计算安装状态
        long installedCount = dependencies.stream().filter(DependencyCheckResponse.DependencyInfo::isInstalled).count();
        int totalCount = dependencies.size();

        // The default-app entry is always installed, so installedCount is at least 1 and
        // none_installed cannot occur with these three entries. For example, Tesseract missing and
        // FFmpeg found gives 2 of 3 and partial_installed.
        String overallStatus;
        if (installedCount == totalCount) {
            overallStatus = "all_installed";
        } else if (installedCount > 0) {
            overallStatus = "partial_installed";
        } else {
            overallStatus = "none_installed";
        }

        return DependencyCheckResponse.builder().overallStatus(overallStatus).installedCount((int) installedCount).totalCount(totalCount).dependencies(dependencies).build();
    }

    /**
     * 获取 OCR 引擎状态
     */
    @GetMapping("/ocr")
    @ApiOperation("获取 OCR 引擎状态")
    public Object checkOcrStatus() {
        Map<String, Object> result = new HashMap<>();

        // The manager is injected with required=false, so it is null when no such bean exists; the
        // response then reports available as false with a message.
        if (ocrEngineManager != null) {
            result.put("available", ocrEngineManager.isAvailable());
            result.put("currentEngine", ocrEngineManager.getCurrentEngineName());
            result.put("engineInfo", ocrEngineManager.getCurrentEngineInfo());
            // Each engine becomes a name, description and available map; Map.of rejects null
            // values, so an engine with a null name or description makes this throw a
            // NullPointerException.
            result.put("availableEngines", ocrEngineManager.getAvailableEngines().stream().map(e -> Map.of("name", e.getName(), "description", e.getDescription(), "available", e.isAvailable())).toList());
        } else {
            result.put("available", false);
            result.put("message", "OCR 管理器未初始化");
        }

        // 从配置中获取当前OCR引擎设置
        String configuredEngine = configService.getConfigValue("ocr_engine");
        result.put("configuredEngine", configuredEngine);

        return result;
    }

    /**
     * 切换 OCR 引擎
     */
    @GetMapping("/ocr/switch")
    @ApiOperation("切换 OCR 引擎")
    public Object switchOcrEngine(String engineName) {
        Map<String, Object> result = new HashMap<>();

        if (ocrEngineManager == null) {
            result.put("success", false);
            result.put("message", "OCR 管理器未初始化");
            return result;
        }

        // engineName is bound from the request parameter of the same name; when the switch fails,
        // currentEngine is left out of the response.
        boolean success = ocrEngineManager.switchEngine(engineName);
        result.put("success", success);
        if (success) {
            result.put("message", "已切换到引擎: " + engineName);
            // Read after the switch so the response shows the engine the manager now reports.
            result.put("currentEngine", ocrEngineManager.getCurrentEngineName());
        } else {
            result.put("message", "切换失败，引擎不可用或不存在");
        }

        return result;
    }

    /**
     * 获取当前OCR引擎配置
     */
    @GetMapping("/ocr/config")
    @ApiOperation("获取当前 OCR 引擎配置")
    public Object getOcrConfig() {
        Map<String, Object> result = new HashMap<>();
        // tesseract is passed as the fallback argument for when ocr_engine has no value; both key
        // values are masked rather than returned in full.
        result.put("currentEngine", configService.getConfigValue("ocr_engine", "tesseract"));
        result.put("baiduApiKey", maskString(configService.getConfigValue("baidu_ocr_api_key")));
        result.put("baiduSecretKey", maskString(configService.getConfigValue("baidu_ocr_secret_key")));
        return result;
    }

    /**
     * 保存百度OCR配置
     */
    @GetMapping("/ocr/config/baidu")
    @ApiOperation("保存百度 OCR 配置")
    public Object saveBaiduOcrConfig(String apiKey, String secretKey, String appId) {
        Map<String, Object> result = new HashMap<>();

        // Each value is saved only when non-empty, so omitting a parameter keeps its earlier
        // setting; success is reported as true regardless of which, if any, were saved.
        if (apiKey != null && !apiKey.isEmpty()) {
            configService.saveConfig("baidu_ocr_api_key", apiKey);
        }
        if (secretKey != null && !secretKey.isEmpty()) {
            configService.saveConfig("baidu_ocr_secret_key", secretKey);
        }
        if (appId != null && !appId.isEmpty()) {
            configService.saveConfig("baidu_ocr_app_id", appId);
        }

        result.put("success", true);
        result.put("message", "配置已保存，重启 OCR 引擎后生效");
        return result;
    }

    /**
     * 构建 Tesseract 依赖信息
     */
    private DependencyCheckResponse.DependencyInfo buildTesseractInfo() {
        // Goes through the cached check, so this endpoint keeps showing the first detection result
        // until the cache is cleared.
        boolean installed = dependencyManager.check(Dependency.TESSERACT);

        // The install texts here are written separately from the hints held in the Dependency
        // enum, so editing one does not change the other.
        return DependencyCheckResponse.DependencyInfo.builder().key("tesseract").name("Tesseract OCR").description("图片文字识别引擎，用于识别 PDF、Word、Excel 中图片里的文字").installed(installed).required(false)  // 可选依赖

                .installGuide(DependencyCheckResponse.InstallGuide.builder().windows("""
                        1. 下载安装包：https://github.com/UB-Mannheim/tesseract/wiki
                        2. 安装时勾选 'Additional language data' 中的 'Chinese (Simplified)'
                        3. 安装完成后重启软件""").mac("""
                        打开终端执行：brew install tesseract tesseract-lang
                        如未安装 Homebrew，请访问 https://brew.sh/""").linux("""
                        Ubuntu/Debian：sudo apt install tesseract-ocr tesseract-ocr-chi-sim
                        CentOS/RHEL：sudo yum install tesseract tesseract-langpack-chi-sim""").build()).build();
    }

    /**
     * 构建 FFmpeg 依赖信息
     */
    private DependencyCheckResponse.DependencyInfo buildFFmpegInfo() {
        boolean installed = dependencyManager.check(Dependency.FFMPEG);

        // Marked optional like Tesseract; the Windows text also points to the portable
        // tools/ffmpeg folder that DependencyManager probes.
        return DependencyCheckResponse.DependencyInfo.builder().key("ffmpeg").name("FFmpeg").description("视频处理引擎，用于视频截图、转码、封面生成等功能").installed(installed).required(false)  // 可选依赖

                .installGuide(DependencyCheckResponse.InstallGuide.builder().windows("""
                        1. 下载 FFmpeg：https://ffmpeg.org/download.html
                        2. 将 bin 目录添加到系统 PATH
                        3. 或使用便携版：将 ffmpeg.exe 放到软件 tools/ffmpeg/ 目录""").mac("打开终端执行：brew install ffmpeg").linux("""
                        Ubuntu/Debian：sudo apt install ffmpeg
                        CentOS/RHEL：sudo yum install ffmpeg""").build()).build();
    }

    /**
     * 构建默认应用程序依赖信息
     */
    private DependencyCheckResponse.DependencyInfo buildDefaultAppInfo() {
        // 检测默认应用程序是否可用
        boolean installed = checkDefaultAppAvailable();

        // The only entry marked required; its installed flag comes from checkDefaultAppAvailable
        // rather than from DependencyManager.
        return DependencyCheckResponse.DependencyInfo.builder().key("default_app").name("默认应用程序").description("用于打开各类文件（Word、Excel、PDF、图片等），需要安装 Office、WPS、PDF阅读器等").installed(installed).required(true)  // 核心功能，必须

                .installGuide(DependencyCheckResponse.InstallGuide.builder().windows("请安装 Microsoft Office 或 WPS Office").mac("请安装 Pages/Numbers/Keynote 或 Microsoft Office").linux("请安装 LibreOffice").common("安装后即可双击打开文件").build()).build();
    }

    /**
     * 检测默认应用程序是否可用
     */
    private boolean checkDefaultAppAvailable() {
        // 不做实际检测，始终视为可用
        return true;
    }

    /**
     * 遮蔽敏感字符串（只显示前后两个字符）
     */
    private String maskString(String str) {
        // Null and empty input become an empty string, and values of up to four characters become
        // **** so that no character is shown.
        if (str == null || str.isEmpty()) {
            return "";
        }
        if (str.length() <= 4) {
            return "****";
        }
        // Longer values keep two characters at each end; for example, the eight-character value
        // abcdefgh becomes ab****gh.
        return str.substring(0, 2) + "****" + str.substring(str.length() - 2);
    }
}
