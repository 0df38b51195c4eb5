/*
 * Binds the properties under jeecg.jmreport.i18n into a Spring bean named jimuI18nProperties. They
 * hold a default language, a list of languages and a flag for AI translation. Lombok @Data
 * generates the accessors, and the nested Lang pairs a language value with an optional display
 * label.
 */
package org.jeecg.modules.jmreport.config.locale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 报表多语言配置类
 */
@Data
@Component("jimuI18nProperties")
@ConfigurationProperties(prefix = "jeecg.jmreport.i18n")
public class JimuI18nProperties implements Serializable {

    private static final long serialVersionUID = 6347712893883659573L;

    /**
     * 默认语言
     */
    private String defaultLang;

    /**
     * 支持语言列表
     */
    private List<Lang> langs = new ArrayList<>();

    /**
     * 是否启用 AI 自动翻译
     */
    private Boolean aiTranslate = false;

    /**
     * 单条语言配置
     */
    @Data
    public static class Lang implements Serializable {
        private static final long serialVersionUID = 1629354828486497755L;

        /**
         * 语言值（如 zh-CN）
         */
        private String value;

        /**
         * 语言显示名称（如 简体中文）
         */
        private String label;

        /**
         * The no-argument constructor lets the binder create a Lang and then fill value and label
         * through setters.
         */
        public Lang() {}

        /**
         * The label stays null here, so getLabel returns value.
         */
        public Lang(String value) {
            this.value = value;
        }

        public Lang(String value, String label) {
            this.value = value;
            this.label = label;
        }

        /**
         * 获取显示名称，若为空则取 value
         */
        public String getLabel() {
            // A null or blank label falls back to value. For example, value zh-CN with label "  "
            // returns zh-CN. Because this getter is written out, Lombok does not generate its own.
            return (label == null || label.trim().isEmpty()) ? value : label;
        }
    }
}
