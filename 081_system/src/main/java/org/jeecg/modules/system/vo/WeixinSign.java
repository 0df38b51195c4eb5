package org.jeecg.modules.system.vo;

import lombok.Data;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/** A check-in record of WeChat Work; checkin_time in epoch seconds. */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeixinSign {
    private String userid;
    private String checkin_type;
    private String exception_type;
    private String location_detail;
    private String notes;
    private String checkin_time;
}
