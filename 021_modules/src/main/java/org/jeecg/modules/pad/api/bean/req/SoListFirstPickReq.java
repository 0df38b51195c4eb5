/*
 * Filter for listing first picks by goods code and a planned-time range held as strings.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class SoListFirstPickReq {
    private String goodsCode;
    private String planTimeStart;
    private String planTimeEnd;
}
