/*
 * Holds the parameters for a default-value linkage lookup on a form: the target app and form code,
 * the operation, a filter string, pairs of linked fields, sort rules and selection limits, with
 * Lombok generating the accessors.
 */
package org.jeecg.modules.online.desform.vo;

import com.alibaba.fastjson.JSON;
import lombok.Data;

import java.util.List;

@Data
public class ADefValLinkageVo {
    private String appId;
    private String desformCode;
    private DesformOperationEnum operation;

    private String superQueryString;
    private List<LinkageItem> linkages;
    private List<SortItem> sorts;
    private boolean multiple = false; // 是否多选
    private boolean designSubMode = false; // 是否是设计模式
    private Integer maxRecordCount;  // 最大记录数量

    /**
     * Returns null rather than an empty JSON array when sorts is null or empty; otherwise fastjson
     * serializes the whole list.
     */
    public String getSortString() {
        if (sorts == null || sorts.isEmpty()) {
            return null;
        }
        return JSON.toJSONString(sorts);
    }

    @Data
    public static class SortItem {
        private String column;
        private String order;
    }

    @Data
    public static class LinkageItem {
        private String model;
        private String linkModel;
    }
}
