/*
 * Holds a source location, pallet code and target location; Lombok generates accessors and
 * equality from these fields.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class TransferReq {

    /**
     * 从何处
     */
    private String fromLocCode;
    /**
     * 空栈板CD
     */
    private String palletCode;
    /**
     * 至何处
     */
    private String toLocCode;
}
