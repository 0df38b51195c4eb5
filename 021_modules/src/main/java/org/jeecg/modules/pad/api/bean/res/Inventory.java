/*
 * Lombok @Data holder for box, pallet and sort-area stock totals with a nested goods list; the
 * primitive long totals read zero when never set.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class Inventory {
    /**
     * 库存数量
     */
    private long boxIvnQty;
    /**
     * 目录的商品
     */
    private List<GoodInfo> goods;
    /**
     * 托盘库存数量
     */
    private long palletIvnQty;
    /**上架区数量统计 */
    private long sortAreaQty;
    @Data
    public static class GoodInfo {
        private String batchNo;
        private String boxCode;
        /**
         * Typed Object rather than String, so any value type is accepted here.
         */
        private Object  goodsName;
        private String goodsType;
        private String locCode;
        private String palletCode;
        private long   qty;
        private String sku;
    }
}
