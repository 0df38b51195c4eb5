/*
 * Lombok @Data gives this holder getters, setters, equals and toString; it carries box and pallet
 * stock totals beside a list of per-item goods records with location and batch details.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class InternalInventory {
    /**
     * 箱子数量
     */
    private long boxCount;
    /**
     * 库存数量
     */
    private long boxIvnQty;
    /**
     * 目录的商品
     */
    private List<GoodInfo> goods;
    /**
     * 托盘中的箱子数量
     */
    private long palletBoxCount;
    /**
     * 托盘库存数量
     */
    private long palletIvnQty;
    @Data
    public static class GoodInfo {
        private String batchNo;
        private String boxCode;
        private String createTime;
        private String goodsName;
        private String goodsType;
        private String locCode;
        private String palletCode;
        /**
         * A boxed Long, so qty can be null when unset, unlike the primitive long totals above,
         * which read zero.
         */
        private Long   qty;
        private String sku;
        private String wareCode;
    }
}
