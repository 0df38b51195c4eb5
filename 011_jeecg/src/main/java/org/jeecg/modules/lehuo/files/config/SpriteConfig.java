/*
 * Holds sprite-sheet settings that Spring Boot binds from properties under the "jeocg.sprite"
 * prefix, and the field defaults apply whenever a property is absent. The top level gives a fixed
 * sampling interval in seconds, a grid of 10 columns by 10 rows (so up to 100 thumbnails per
 * sheet) and a 160×90 thumbnail size. The nested dynamic block adds an on/off flag, two lower
 * interval limits, and per-duration-class frame targets with their duration thresholds. Lombok
 * generates the accessors, equality and toString.
 */
package org.jeecg.modules.lehuo.files.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 雪碧图配置类
 * 从配置文件读取雪碧图相关参数,实现可配置化
 */
@Component
@ConfigurationProperties(prefix = "jeocg.sprite")
@Data
@lombok.EqualsAndHashCode
@lombok.ToString
public class SpriteConfig {
    
    /**
     * 截图间隔采样默认值(秒)
     */
    private Integer interval = 10;
    
    /**
     * 雪碧图列数
     */
    private Integer cols = 10;
    
    /**
     * 雪碧图行数
     */
    private Integer rows = 10;
    
    /**
     * 缩略图宽度(像素)
     */
    private Integer thumbWidth = 160;
    
    /**
     * 缩略图高度(像素)
     */
    private Integer thumbHeight = 90;
    
    /**
     * 动态采样配置
     */
    private DynamicConfig dynamic = new DynamicConfig();
    
    /**
     * 动态采样配置内部类
     */
    @Data
    @lombok.EqualsAndHashCode
    @lombok.ToString
    public static class DynamicConfig {
        
        /**
         * 是否启用动态采样
         */
        private Boolean enabled = true;
        
        /**
         * 最小间隔(秒)
         */
        private Double minInterval = 1.0;
        
        /**
         * 极短视频最小间隔(秒)
         */
        private Double veryShortMinInterval = 0.5;
        
        /**
         * 目标帧数配置
         */
        private Targets targets = new Targets();
        
        /**
         * 视频时长阈值配置
         */
        private Thresholds thresholds = new Thresholds();
        
        /**
         * Target frame counts per duration class, using the same three field names as Thresholds;
         * short_ carries an underscore because short is a Java keyword.
         */
        @Data
        @lombok.EqualsAndHashCode
        @lombok.ToString
        public static class Targets {
            
            /**
             * 极短视频目标帧数
             */
            private Integer veryShort = 20;
            
            /**
             * 短视频目标帧数
             */
            private Integer short_ = 30;
            
            /**
             * 中等视频目标帧数
             */
            private Integer medium = 40;
        }
        
        /**
         * Video duration limits in seconds, and the defaults rise in order 30, 120 and 600.
         */
        @Data
        @lombok.EqualsAndHashCode
        @lombok.ToString
        public static class Thresholds {
            
            /**
             * 极短视频阈值(秒)
             */
            private Integer veryShort = 30;
            
            /**
             * 短视频阈值(秒)
             */
            private Integer short_ = 120;
            
            /**
             * 中等视频阈值(秒)
             */
            private Integer medium = 600;
        }
    }
}
