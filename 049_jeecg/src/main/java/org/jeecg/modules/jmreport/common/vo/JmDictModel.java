package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One dictionary entry of a report: the stored value, the text shown for it, its dictionary
 * and its translations.
 */
@Data
@NoArgsConstructor
public class JmDictModel {

    private String value;

    private String text;

    /** The dictionary the entry belongs to. */
    private String dictCode;

    /** The text in each language (JSON), when the entry is translated. */
    private String textI18n;

    public JmDictModel(String value, String text) {
        this.value = value;
        this.text = text;
    }
}
