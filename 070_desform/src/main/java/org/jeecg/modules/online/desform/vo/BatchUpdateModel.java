/*
 * Describes setting one field to one value across the listed record ids; isUpdate holds only when
 * authType is exactly "update".
 */
package org.jeecg.modules.online.desform.vo;

import java.util.List;

import lombok.Data;

@Data
public class BatchUpdateModel {
    private String field;
    private List<String> idList;
    private Object val;
    private String appId;
    private String designFormCode;
    private String authType;

    public boolean isUpdate() {
        return "update".equals(authType);
    }
}
