package org.jeecg.modules.jmreport.common.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One dictionary entry of a report: the stored value and the text shown for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class JmDictModel {

    private String value;

    private String text;
}
