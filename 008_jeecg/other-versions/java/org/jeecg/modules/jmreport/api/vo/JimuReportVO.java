/*
 * Report entry in the open list result, pairing id, name and type with its database parameters.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;

@Data
public class JimuReportVO {
    private String id;
    private String name;
    private String type;
    List<JmReportDbParam> params;
}
