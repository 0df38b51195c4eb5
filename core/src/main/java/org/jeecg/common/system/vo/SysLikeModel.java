package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A like a user gave an object (row of sys_user_like).
 */
@Data
@NoArgsConstructor
public class SysLikeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String type;
    private String objectId;
}
