/*
 * Response bean for one stock row: sku, goods name and a Long quantity.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/** 中框理货库存 */
@Data
public class StockGoods {
    private String sku;
    private String goodsName;
    private Long qty;
}
