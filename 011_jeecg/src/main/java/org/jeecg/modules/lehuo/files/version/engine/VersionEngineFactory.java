/*
 * Chooses which VersionEngine the module uses. It holds the Java and AI engines in a name-keyed
 * cache, plus one current engine and its type name. At startup, init fills the cache, sets Java as
 * current and then loads the stored type from the config service through refreshEngine.
 * switchEngine writes a new type back to the config before changing the current engine, while
 * getEngine and getCurrentEngineType only read the two fields.
 */
package org.jeecg.modules.lehuo.files.version.engine;

import static org.jeecg.modules.lehuo.files.version.constant.VersionConfigConstant.ENGINE_AI;
import static org.jeecg.modules.lehuo.files.version.constant.VersionConfigConstant.ENGINE_DEFAULT;
import static org.jeecg.modules.lehuo.files.version.constant.VersionConfigConstant.ENGINE_JAVA;
import static org.jeecg.modules.lehuo.files.version.constant.VersionConfigConstant.VERSION_ENGINE_TYPE;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 版本识别引擎工厂
 * 
 * <p>负责管理和切换版本识别引擎，支持：</p>
 * <ul>
 *   <li>动态获取当前引擎</li>
 *   <li>运行时切换引擎</li>
 *   <li>从配置自动加载引擎类型</li>
 * </ul>
 * 
 * <p>使用方式：</p>
 * <pre>
 * // 获取当前引擎
 * VersionEngine engine = factory.getEngine();
 * 
 * // 切换引擎
 * factory.switchEngine("ai");
 * 
 * // 刷新引擎配置
 * factory.refreshEngine();
 * </pre>
 */
@Component
public class VersionEngineFactory {
    
    private static final Logger log = LoggerFactory.getLogger(VersionEngineFactory.class);
    
    @Autowired
    private ICbaConfigService configService;
    
    @Autowired
    private JavaVersionEngine javaVersionEngine;
    
    @Autowired
    private AIVersionEngine aiVersionEngine;
    
    /**
     * 引擎缓存，key为引擎名称，value为引擎实例
     */
    private final Map<String, VersionEngine> engineCache = new ConcurrentHashMap<>();
    
    /**
     * 当前默认引擎
     */
    private VersionEngine defaultEngine;
    
    /**
     * 当前引擎类型
     */
    private String currentEngineType;
    
    /**
     * 初始化引擎工厂
     */
    @PostConstruct
    public void init() {
        // 注册所有引擎
        engineCache.put(ENGINE_JAVA, javaVersionEngine);
        // Both entries must be in place before refreshEngine runs below, because it resolves the
        // configured name only through this cache; a missing entry would send that name to the
        // Java fallback.
        engineCache.put(ENGINE_AI, aiVersionEngine);
        
        // 设置默认引擎
        defaultEngine = javaVersionEngine;
        
        // 从配置加载引擎类型
        refreshEngine();
        
        log.info("版本识别引擎工厂初始化完成，当前引擎: {}", currentEngineType);
    }
    
    /**
     * 刷新引擎配置
     * 
     * <p>从配置中读取引擎类型并切换</p>
     */
    public void refreshEngine() {
        // The cache lookup uses the exact key, so only "java" or "ai" select an engine. A value
        // such as " ai" or "AI" passes the blank check below but is not found, so it ends in the
        // Java fallback.
        String engineType = configService.getConfigValue(VERSION_ENGINE_TYPE, ENGINE_DEFAULT);
        
        if (engineType == null || engineType.trim().isEmpty()) {
            engineType = ENGINE_DEFAULT;
        }
        
        // 切换引擎
        VersionEngine engine = engineCache.get(engineType);
        if (engine != null) {
            currentEngineType = engineType;
            defaultEngine = engine;
            log.info("版本识别引擎已切换为: {}", engineType);
        } else {
            log.warn("未找到引擎: {}, 使用默认引擎: {}", engineType, ENGINE_DEFAULT);
            // Any unknown name, for example "gpt", resets both fields to the Java engine, so
            // getEngine does not return null once init has run.
            currentEngineType = ENGINE_DEFAULT;
            defaultEngine = javaVersionEngine;
        }
    }
    
    /**
     * 获取当前默认引擎
     * 
     * @return 版本识别引擎
     */
    public VersionEngine getEngine() {
        return defaultEngine;
    }
    
    /**
     * 获取当前引擎类型
     * 
     * @return 引擎类型（java/ai）
     */
    public String getCurrentEngineType() {
        return currentEngineType;
    }
    
    /**
     * 切换引擎
     * 
     * <p>切换后会保存到配置</p>
     * 
     * @param engineType 目标引擎类型
     * @return true-切换成功，false-引擎不存在
     */
    public boolean switchEngine(String engineType) {
        // A null engine type makes this ConcurrentHashMap lookup throw NullPointerException
        // instead of returning false.
        VersionEngine engine = engineCache.get(engineType);
        // Inside this branch the config is saved before the fields change, so an exception from
        // saveConfig leaves the current engine and type as they were.
        if (engine != null) {
            // 保存配置
            configService.saveConfig(VERSION_ENGINE_TYPE, engineType);
            
            // 更新引擎
            currentEngineType = engineType;
            defaultEngine = engine;
            
            log.info("版本识别引擎已切换为: {}", engineType);
            return true;
        }
        
        log.warn("切换引擎失败，不支持的引擎类型: {}", engineType);
        return false;
    }
    
    /**
     * 获取所有可用引擎
     * 
     * @return 引擎名称映射
     */
    public Map<String, String> getAvailableEngines() {
        // The map is built fresh on each call from fixed text, in the order java then ai, and it
        // does not read engineCache.
        Map<String, String> engines = new LinkedHashMap<>();
        engines.put(ENGINE_JAVA, "Java原生识别引擎");
        engines.put(ENGINE_AI, "AI智能识别引擎（开发中）");
        return engines;
    }
}
