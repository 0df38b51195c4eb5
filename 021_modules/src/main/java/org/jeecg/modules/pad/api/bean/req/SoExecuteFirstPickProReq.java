/*
 * Request for a first pick that moves boxes from an original pallet to a destination pallet at a
 * station, also carrying the current box code.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

/**
 * orderId is a primitive long, so a request without it reads as 0, never null.
 */
@Data
public class SoExecuteFirstPickProReq {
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
     * 当前箱码编码
     */
    private String currentBoxCode;

    /**
     * Each entry pairs the expected box code with the box code actually scanned.
     */
    @Data
    public static class PickList {
        /**
         * 原来箱码
         */
        private String boxCode;
        /**
         * 实际箱码
         */
        private String realBoxCode;
    }
}
