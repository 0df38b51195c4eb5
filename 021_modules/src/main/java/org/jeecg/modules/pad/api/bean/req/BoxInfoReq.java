/*
 * Body of listSecondPick, carrying the single box code to look up.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class BoxInfoReq {
    /** 箱货码 */
    private String boxCode;
}
