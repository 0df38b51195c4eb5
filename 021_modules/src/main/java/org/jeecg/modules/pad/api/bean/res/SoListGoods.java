/*
 * Response bean wrapping a list of nested GoodsInfo rows, each holding a sku, a name and a Long
 * quantity.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

/** 料箱下架: 待出货品 */
@Data
public class SoListGoods {
    private List<GoodsInfo> goodsList;

    @Data
    public static class GoodsInfo {
        private String sku;
        private String goodsName;
        private Long qty;
    }
}
