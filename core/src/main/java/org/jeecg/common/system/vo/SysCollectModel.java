package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object a user collected (row of sys_user_collect).
 */
@Data
@NoArgsConstructor
public class SysCollectModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String type;
    private String objectId;
}
