package org.jeecg.modules.system.vo;

import lombok.Data;

/**
 * An organisation as the PKI sign-in service describes it; its id is the local department id.
 */
@Data
public class OrgVo {
    private String id;
    private String orgCode;
}
