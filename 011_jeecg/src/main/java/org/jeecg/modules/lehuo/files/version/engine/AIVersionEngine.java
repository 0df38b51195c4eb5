/*
 * Supplies the VersionEngine registered under the "ai" key. Each comparison and grouping call logs
 * a warning and returns a neutral result: false for group membership, 0.0 for both similarity
 * scores, and an empty ordered map for grouping. It keeps no state, so its methods may be called
 * in any order.
 */
package org.jeecg.modules.lehuo.files.version.engine;

import static org.jeecg.modules.lehuo.files.version.constant.VersionConfigConstant.ENGINE_AI;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * AI版本识别引擎
 * 
 * <p>当前为空实现，仅保留接口定义，所有方法记录警告并返回空结果</p>
 */
@Component("aiVersionEngine")
public class AIVersionEngine implements VersionEngine {
    
    private static final Logger log = LoggerFactory.getLogger(AIVersionEngine.class);
    
    @Override
    public String getEngineName() {
        return ENGINE_AI;
    }
    
    @Override
    public boolean isSameVersionGroup(CbaFile file1, CbaFile file2) {
        log.warn("AI引擎尚未实现，降级使用Java引擎");
        // TODO: 实现AI识别逻辑
        // 当前返回false
        return false;
    }
    
    @Override
    public double calculateNameSimilarity(String name1, String name2) {
        log.warn("AI引擎尚未实现，降级使用Java引擎");
        // TODO: 实现名称相似度计算
        return 0.0;
    }
    
    @Override
    public double calculateContentSimilarity(CbaFile file1, CbaFile file2) {
        log.warn("AI引擎尚未实现，降级使用Java引擎");
        // TODO: 实现内容相似度计算
        return 0.0;
    }
    
    /**
     * A new LinkedHashMap is built on each call, so every caller gets its own empty map, which it
     * can fill without affecting later calls.
     */
    @Override
    public Map<String, List<CbaFile>> groupFiles(List<CbaFile> files) {
        log.warn("AI引擎尚未实现，降级使用Java引擎");
        // TODO: 实现AI智能版本分组
        return new LinkedHashMap<>();
    }
}
