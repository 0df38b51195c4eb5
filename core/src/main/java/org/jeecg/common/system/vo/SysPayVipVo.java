package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the current user holds a paid membership, and which.
 */
@Data
@NoArgsConstructor
public class SysPayVipVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean izVip;
    private String memberType;
}
