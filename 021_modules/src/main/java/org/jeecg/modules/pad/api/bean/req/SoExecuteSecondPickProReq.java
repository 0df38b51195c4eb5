/*
 * Request for a second pick by order number, listing goods lines by batch, box, goods code and
 * location.
 */
package org.jeecg.modules.pad.api.bean.req;

import java.util.List;

import lombok.Data;

@Data
public class SoExecuteSecondPickProReq {
    private String orderNo;
    private String pickStartTime;
    private List<GoodsInfo> pickList;

    @Data
    public static class GoodsInfo {
        private String batchNo;
        private String boxCode;
        private String goodsCode;
        private String locCode;
        /**
         * qty is an Integer, so a missing quantity stays null, not 0.
         */
        private Integer qty;
    }

}
