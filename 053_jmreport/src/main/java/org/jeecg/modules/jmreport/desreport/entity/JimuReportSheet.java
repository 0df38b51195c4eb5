package org.jeecg.modules.jmreport.desreport.entity;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.Date;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * A further sheet of a report (table jimu_report_sheet); the report's own design is its default sheet.
 */
@Data
public class JimuReportSheet {

    private String id;

    private String reportId;

    private String sheetName;

    private Integer sheetOrder;

    /** the sheet's design, as the report's jsonStr */
    private String jsonStr;

    private Date createTime;

    private Date updateTime;

    private String createBy;

    private String updateBy;

    public JSONObject getJsonStrJson() {
        return OkConvertUtils.isEmpty(jsonStr) ? null : JSONObject.parseObject(jsonStr, Feature.OrderedField);
    }

    public void setJsonStrJson(JSONObject jsonStrJson) {
        this.jsonStr = jsonStrJson == null ? null : jsonStrJson.toJSONString();
    }
}
