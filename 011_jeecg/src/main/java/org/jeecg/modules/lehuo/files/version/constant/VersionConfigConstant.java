package org.jeecg.modules.lehuo.files.version.constant;

/**
 * 版本识别配置常量
 * 
 * <p>定义版本识别引擎相关的配置键和默认值</p>
 */
public class VersionConfigConstant {
    
    /**
     * 版本识别引擎类型配置键
     */
    public static final String VERSION_ENGINE_TYPE = "version_engine_type";
    
    /**
     * Java引擎标识
     */
    public static final String ENGINE_JAVA = "java";
    
    /**
     * AI引擎标识
     */
    public static final String ENGINE_AI = "ai";
    
    /**
     * 默认引擎类型
     */
    public static final String ENGINE_DEFAULT = "java";
    
    /**
     * 文件名称相似度阈值（高相似度）
     */
    public static final double NAME_SIMILARITY_HIGH_THRESHOLD = 0.7;
    
    /**
     * 文件名称相似度阈值（低相似度，需结合内容判断）
     */
    public static final double NAME_SIMILARITY_LOW_THRESHOLD = 0.4;
    
    /**
     * 文件内容相似度阈值
     */
    public static final double CONTENT_SIMILARITY_THRESHOLD = 0.7;
}
