/*
 * Carries three string codes; @Data generates getters, setters, equals, hashCode and toString.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class SoListRestPickReq {
    /**パレットCD*/
    private String palletCode;
    /**集品架CD*/
    private String containerCode;
    /**棚搬出元*/
    private String fromLocCode;
}
