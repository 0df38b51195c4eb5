/*
 * Pairs a tray number with the workstation code it belongs to.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class ScanTrayReq {
    /**托盘码*/
    private String trayNo;

    /**工作站号*/
    private String stationCode;
}
