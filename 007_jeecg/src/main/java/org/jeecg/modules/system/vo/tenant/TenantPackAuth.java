/*
 * Holds one permission pack authorization's category, name and note, with Lombok-generated
 * accessors.
 */
package org.jeecg.modules.system.vo.tenant;

import lombok.Data;

/**
 * @Desc 权限包的授权信息转换类
 */
@Data
public class TenantPackAuth {
    private String category;
    private String authName;
    private String authNote;
}
