/*
 * Request bean pairing an order number with a single container code.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 按容器查盘点物料 */
@Data
public class CheckSkuInfoReq {
    private String orderNo;
    private String containerCode;
}
