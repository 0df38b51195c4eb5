/*
 * Carries three status strings; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.pay.vo;

import lombok.Data;

@Data
public class WeChatPayStatusVo {
    private String tradeState;
    private String tradeStateDesc;
    private String returnMsg;
}
