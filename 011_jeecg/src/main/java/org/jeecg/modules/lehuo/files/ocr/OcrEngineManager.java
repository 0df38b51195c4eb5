/*
 * Chooses one OCR engine from the engine beans the container injects and forwards recognition to
 * it, returning an empty string when no engine is usable or the engine throws. init runs once
 * after injection: it indexes the engines by name, tries the name stored under the "ocr_engine"
 * config key, and otherwise takes the first engine in list order that reports itself available.
 * switchEngine changes the choice at runtime and writes the name back to the same key, so a later
 * init starts from it. currentEngine and available are mutable state shared by every query method.
 */
package org.jeecg.modules.lehuo.files.ocr;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OCR 引擎管理器
 * 统一管理多种 OCR 引擎
 */
@Component
public class OcrEngineManager {

    private static final Logger log = LoggerFactory.getLogger(OcrEngineManager.class);

    @Autowired
    private ICbaConfigService configService;

    /**
     * required = false leaves this null when no engine bean exists, which is why init and
     * getAvailableEngines check for null.
     */
    @Autowired(required = false)
    private List<OcrEngine> engines;

    /**
     * Keyed by getName(); if two engines share a name, the later one in the list replaces the
     * earlier entry.
     */
    private Map<String, OcrEngine> engineMap = new HashMap<>();
    private OcrEngine currentEngine;
    /**
     * Set only when an engine is chosen; isAvailable still rechecks the chosen engine on each
     * call.
     */
    private boolean available = false;

    @PostConstruct
    public void init() {
        // 注册所有引擎
        if (engines == null || engines.isEmpty()) {
            log.warn("【OCR管理器】没有注册任何 OCR 引擎");
            return;
        }

        for (OcrEngine engine : engines) {
            engineMap.put(engine.getName(), engine);
            log.info("【OCR管理器】注册引擎: {} - {}", engine.getName(), engine.getDescription());
        }

        // 从配置获取要使用的引擎名称
        String configuredEngine = configService.getConfigValue("ocr_engine");
        // A configured name that is absent or not registered falls through to the default
        // selection below without a warning.
        if (configuredEngine != null && engineMap.containsKey(configuredEngine)) {
            OcrEngine selected = engineMap.get(configuredEngine);
            if (selected.isAvailable()) {
                currentEngine = selected;
                available = true;
                log.info("【OCR管理器】使用配置的引擎: {}", configuredEngine);
            } else {
                log.warn("【OCR管理器】配置的引擎不可用: {}", configuredEngine);
            }
        }

        // 如果配置的引擎不可用，选择第一个可用的引擎
        if (currentEngine == null) {
            // Iterates the injected list rather than engineMap, so the default is the first
            // available engine in injection order.
            for (OcrEngine engine : engines) {
                if (engine.isAvailable()) {
                    currentEngine = engine;
                    available = true;
                    log.info("【OCR管理器】使用默认引擎: {}", engine.getName());
                    break;
                }
            }
        }

        if (currentEngine == null) {
            log.warn("【OCR管理器】没有可用的 OCR 引擎");
            available = false;
        }
    }

    /**
     * 检查 OCR 是否可用
     */
    public boolean isAvailable() {
        // Rechecking currentEngine.isAvailable() means an engine that stops being available after
        // selection makes recognize skip rather than call it.
        return available && currentEngine != null && currentEngine.isAvailable();
    }

    /**
     * 识别图片
     * @param imageFile 图片文件
     * @return 提取的文字
     */
    public String recognize(File imageFile) {
        if (!isAvailable()) {
            log.debug("【OCR管理器】无可用引擎，跳过识别");
            return "";
        }

        try {
            // Exceptions from the engine are caught and logged, so an engine error reaches the
            // caller as an empty string.
            return currentEngine.recognize(imageFile);
        } catch (Exception e) {
            log.error("【OCR管理器】识别失败", e);
            return "";
        }
    }

    /**
     * 切换引擎
     * @param engineName 引擎名称
     * @return 是否切换成功
     */
    public boolean switchEngine(String engineName) {
        if (!engineMap.containsKey(engineName)) {
            log.error("【OCR管理器】引擎不存在: {}", engineName);
            return false;
        }

        OcrEngine newEngine = engineMap.get(engineName);
        if (!newEngine.isAvailable()) {
            log.error("【OCR管理器】引擎不可用: {}", engineName);
            return false;
        }

        currentEngine = newEngine;
        available = true;

        // 保存到配置
        configService.saveConfig("ocr_engine", engineName);
        log.info("【OCR管理器】切换到引擎: {}", engineName);

        return true;
    }

    /**
     * 获取当前引擎信息
     */
    public Map<String, Object> getCurrentEngineInfo() {
        Map<String, Object> info = new HashMap<>();
        // This is the manager's flag, while engineAvailable below is the engine's live status;
        // name, description and engineAvailable are absent when no engine was ever chosen.
        info.put("available", available);

        if (currentEngine != null) {
            info.put("name", currentEngine.getName());
            info.put("description", currentEngine.getDescription());
            info.put("engineAvailable", currentEngine.isAvailable());
        }

        return info;
    }

    /**
     * 获取所有可用引擎列表
     */
    public List<OcrEngine> getAvailableEngines() {
        if (engines == null) {
            return Collections.emptyList();
        }
        // Filters by each engine's status at call time; Stream.toList returns an unmodifiable
        // list.
        return engines.stream().filter(OcrEngine::isAvailable).toList();
    }

    /**
     * 获取当前引擎名称
     */
    public String getCurrentEngineName() {
        return currentEngine != null ? currentEngine.getName() : null;
    }
}
