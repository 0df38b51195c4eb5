package org.jeecg.modules.online.low.vo;

import lombok.Data;

/**
 * 用户应用关联类
 *
 */
@Data
public class AuthUserApp {

    /**
     * 应用id
     */
    private String appId;

    /**
     * 应用编码
     */
    private String code;

    /**
     * 应用类型(私有应用private, 公开应用public)
     */
    private String type;

}
