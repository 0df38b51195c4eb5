/*
 * Serializable data holder that Lombok @Data gives getters, setters, equals, hashCode and
 * toString. It groups one i18n key with its report, source text and per-key translations, each
 * holding a text and a translation type.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

@Data
public class JimuReportI18nGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String i18nKey;
    private String reportId;
    private String reportName;
    private String bizType;
    private String remark;
    private String sourceText;
    /**
     * LinkedHashMap keeps entries in the order they were put, and starts empty rather than null.
     */
    private Map<String, LangText> texts = new LinkedHashMap<>();
    /**
     * The previous key and report id are held separately from the current ones.
     */
    private String oldI18nKey;
    private String oldReportId;

    @Data
    public static class LangText implements Serializable {
        private static final long serialVersionUID = 1L;

        private String text;
        private String transType;
    }
}
