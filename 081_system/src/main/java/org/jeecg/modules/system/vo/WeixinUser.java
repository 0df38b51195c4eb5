package org.jeecg.modules.system.vo;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A member of WeChat Work's member lists; gender is "0", "1" or "2". */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeixinUser {
    private String userid;
    private String name;
    private String gender;
    private String email;
    private String mobile;
    private String position;
    private String[] department;
}
