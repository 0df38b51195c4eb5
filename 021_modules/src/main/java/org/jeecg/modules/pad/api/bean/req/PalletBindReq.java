/*
 * Request bean pairing one pallet code with a list of box codes.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

/** 托盘绑定 */
@Data
public class PalletBindReq {
    private String palletCode;
    private List<String> boxCodeList;
}
