/*
 * Request bean pairing a sku code with a warehouse code.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

/** 物料编码查询 */
@Data
public class SkuReq {
    private String sku;
    private String wareCode;
}
