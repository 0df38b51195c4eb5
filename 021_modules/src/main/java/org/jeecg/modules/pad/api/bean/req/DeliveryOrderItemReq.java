/*
 * Body of listSecondPickPro, selecting one goods code within one delivery order.
 */
package org.jeecg.modules.pad.api.bean.req;

import lombok.Data;

@Data
public class DeliveryOrderItemReq {
    private String orderNo; //出货单号
    private String goodsCode; //货品编号
}
