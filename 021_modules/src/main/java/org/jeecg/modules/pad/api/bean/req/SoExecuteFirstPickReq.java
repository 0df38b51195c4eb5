/*
 * Request for a first pick that moves the listed boxes from an original pallet to a destination
 * pallet for one order at a station.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

@Data
public class SoExecuteFirstPickReq {
    /**
     * 目标托盘编码
     */
    private String destPalletCode;
    /**
     * 订单id
     */
    private long orderId;
    /**
     * 原托盘编码
     */
    private String originalPalletCode;
    /**
     * 拣货明细列表
     */
    private List<PickList> pickList;
    /**
     * 站点
     */
    private String stationCode;

    /**
     * Each entry holds only a box code, with no separate real box code.
     */
    @Data
    public static class PickList {
        /**
         * 箱码
         */
        private String boxCode;
    }
}
