/*
 * Holds the logged-in user's name, department and org code, filled from a user info map.
 */
package org.jeecg.modules.drag.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.modules.drag.util.ValueUtil;
import org.springframework.util.CollectionUtils;

@Data
public class OnlDragLoginUserVo implements Serializable {
    // 序列化ID
    private static final long serialVersionUID = 1L;

    /**
     * 用户名
     */
    private String username;

    /**
     * 所属部门id
     */
    private String departId;

    /**
     * 所属部门编码
     */
    private String orgCode;

    private List<String> aggregationDictFields;

    /**
     * Only username and orgCode are read, from the sysUserCode and sysOrgCode keys, and a null or
     * empty map leaves every field null. departId and aggregationDictFields are filled through the
     * generated setters.
     */
    public OnlDragLoginUserVo(Map<String, Object> userInfo) {
        if (!CollectionUtils.isEmpty(userInfo)) {
            this.username = ValueUtil.getString(userInfo.get("sysUserCode"), null);
            this.orgCode = ValueUtil.getString(userInfo.get("sysOrgCode"), null);
        }
    }
}
