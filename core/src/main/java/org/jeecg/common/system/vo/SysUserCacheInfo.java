package org.jeecg.common.system.vo;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The user data that queries and data rules fill in for #{sysUserCode}, #{sysOrgCode} and the like.
 */
@Data
@NoArgsConstructor
public class SysUserCacheInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sysUserCode;
    private String sysUserName;
    private String sysOrgCode;
    private String sysOrgId;
    private List<String> sysMultiOrgCode;
}
