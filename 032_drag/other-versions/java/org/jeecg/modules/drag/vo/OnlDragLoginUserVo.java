/*
 * Holds a user's name, department, org code and aggregated dictionary fields, with accessors
 * generated by Lombok; the constructor fills only username and orgCode from a user-info map.
 */
package org.jeecg.modules.drag.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.modules.drag.util.DragCommonUtil;
import org.springframework.util.CollectionUtils;

@Data
public class OnlDragLoginUserVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Username
     */
    private String username;

    /**
     * Department ID
     */
    private String departId;

    /**
     * Unit code
     */
    private String orgCode;

    /**
     * Aggregated dictionary fields
     */
    private List<String>  aggregationDictFields;

    public OnlDragLoginUserVo(Map<String, Object> userInfo){
        // A null or empty map leaves every field null; departId and aggregationDictFields are
        // never set here, so they stay null until a setter runs.
        if (!CollectionUtils.isEmpty(userInfo)){
            this.username = DragCommonUtil.getString(userInfo.get("sysUserCode"), null);
            this.orgCode = DragCommonUtil.getString(userInfo.get("sysOrgCode"), null);
        }
    }
}
