/*
 * Request bean for one counted line: order, container, sku and a Long quantity.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 保存盘点物料 */
@Data
public class CheckUpdateSkuReq {
    private String orderNo;
    private String containerCode;
    private String sku;
    private Long qty;
}
