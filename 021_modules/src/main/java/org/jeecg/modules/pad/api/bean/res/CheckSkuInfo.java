/*
 * Response bean for one container line: sku, goods name and a Long quantity.
 */
package org.jeecg.modules.pad.api.bean.res;

import lombok.Data;

/** 盘点物料 */
@Data
public class CheckSkuInfo {
    private String containerCode;
    private String sku;
    private String goodsName;
    private Long qty;
}
