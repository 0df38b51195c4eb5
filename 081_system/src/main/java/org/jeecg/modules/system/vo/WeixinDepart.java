package org.jeecg.modules.system.vo;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A department of WeChat Work's department list; parentid "0" is the root's parent. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeixinDepart {
    private String id;
    private String name;
    private String name_en;
    private String parentid;
}
