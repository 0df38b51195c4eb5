/*
 * Pairs a box number with the workstation code it belongs to.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class ScanBoxReq {
    /**箱号码*/
    private String boxNo;

    /**工作站号*/
    private String stationCode;
}
