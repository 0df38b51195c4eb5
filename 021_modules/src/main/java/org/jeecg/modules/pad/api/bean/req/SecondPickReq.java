/*
 * Request body for a second sort from one tray box, with its pick start time and a list of goods
 * lines to pick.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

@Data
public class SecondPickReq {
    /**
     * 托盘框码
     */
    private String boxCode;
    /**
     * 拣货开始时间
     */
    private String pickStartTime;

    /**
     * 二次分拣数据
     */
    private List<SecondPickItem> pickList;

    /**
     * One goods line per item, with goods code, batch number and quantity; qty is an Integer, so
     * an absent quantity stays null rather than 0.
     */
    @Data
    public static class SecondPickItem {
        /**
         * 商品代码
         */
        private String goodsCode;
        /**
         * 批次号
         */
        private String batchNo;
        /**
         * 拣货数量
         */
        private Integer qty;
    }

}
